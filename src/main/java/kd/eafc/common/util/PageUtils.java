/*
 * Finds the archive organisation row bound to an organisation id. It also stores child page ids in
 * the parent view's page cache under a prefixed key, and looks them up there, so a child page can
 * be reused while it is still open.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 页面工具：子页面 pageId 缓存、行政组织对应的档案组织。
 */
public final class PageUtils {

    private static final String CHILD_PAGE_PREFIX = "eafc_child_page_";

    private PageUtils() {
    }

    /** 行政组织 → 档案组织（eafc_arc_org.eafc_orgfield = orgId），没有返回 null */
    public static DynamicObject getArcorgByOrg(Long orgId) {
        // Zero is treated like null, so no query runs for an unset id.
        if (orgId == null || orgId == 0L) {
            return null;
        }
        DynamicObject[] arcOrgs = BusinessDataServiceHelper.load("eafc_arc_org",
            "id,number,name,eafc_orgfield,eafc_arcnumber", new QFilter[] {new QFilter("eafc_orgfield", "=", orgId)});
        // When several rows match, only the first one returned by the load is used.
        return arcOrgs != null && arcOrgs.length > 0 ? arcOrgs[0] : null;
    }

    /** 父页面缓存中 key 对应的子页面 pageId；子页面已不存在时返回 null */
    public static String getChildPageIdCacheIfExist(IFormView parentView, String key) {
        if (parentView == null) {
            return null;
        }
        String pageId = parentView.getPageCache().get(CHILD_PAGE_PREFIX + key);
        if (pageId == null || pageId.isEmpty()) {
            return null;
        }
        // The cached id is returned only if the parent can still find that view. A closed child
        // yields null, though its stale entry stays in the cache.
        return parentView.getView(pageId) != null ? pageId : null;
    }

    /** 在父页面缓存中记下 key 对应的子页面 pageId */
    public static void putChildPageIdCache(IFormView parentView, String pageId, String key) {
        if (parentView != null && pageId != null) {
            parentView.getPageCache().put(CHILD_PAGE_PREFIX + key, pageId);
        }
    }
}
