/*
 * Builds a snapshot of the organization ids the current user may use, read from bos_org and
 * eafc_arc_org, and keeps it as JSON in the page cache. getInstance first tries the cached JSON
 * and reuses it only when the user id stored in it equals the current request's user. Otherwise it
 * loads both entities and writes the fresh snapshot back under a single key. Both id lists are
 * read-only after construction; getPermOrgIds merges them for filter values, and getArcOrgIds
 * exposes the archive-organization part alone.
 */
package kd.eafc.common.dto.perm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 当前用户的权限快照：有权使用的行政组织（bos_org）和档案组织（eafc_arc_org）。
 * 平台没有更细的组织授权时，用户可使用全部组织。快照按页面缓存，同一页面只读取一次。
 */
public class PermCollection {

    /**
     * 页面缓存键
     */
    private static final String PAGE_CACHE_KEY = "eafc_perm_collection";

    /**
     * 用户主键
     */
    private final Long userId;

    /**
     * 有权的行政组织主键
     */
    private final List<Long> orgIds;

    /**
     * 有权的档案组织主键
     */
    private final List<Long> arcOrgIds;

    /**
     * Wraps the lists as unmodifiable views without copying them; both callers pass lists they
     * have just built and keep no other reference to.
     */
    private PermCollection(Long userId, List<Long> orgIds, List<Long> arcOrgIds) {
        this.userId = userId;
        this.orgIds = Collections.unmodifiableList(orgIds);
        this.arcOrgIds = Collections.unmodifiableList(arcOrgIds);
    }

    /**
     * 取当前页面的权限快照
     *
     * @param pageCache 页面缓存，为 null 时不缓存
     * @param plugin    所在表单插件
     * @param reload    true 时忽略页面缓存重新读取
     * @return 权限快照，不为 null
     */
    public static PermCollection getInstance(IPageCache pageCache, AbstractFormPlugin plugin, boolean reload) {
        // The user id is read on every call so that a cached snapshot left by a different user is
        // detected by comparison instead of being reused.
        long currentUserId = RequestContext.get().getCurrUserId();
        if (pageCache != null && !reload) {
            String cached = pageCache.get(PAGE_CACHE_KEY);
            if (cached != null && !cached.isEmpty()) {
                JSONObject json = JSONObject.parseObject(cached);
                // On a user mismatch the code falls through to a fresh load, and that load then
                // overwrites the cache entry.
                if (json.getLongValue("userId") == currentUserId) {
                    return new PermCollection(currentUserId,
                            json.getJSONArray("orgIds").toJavaList(Long.class),
                            json.getJSONArray("arcOrgIds").toJavaList(Long.class));
                }
            }
        }
        // loadIds passes an empty filter array, so every row of each entity is taken, in the order
        // the load returns them.
        PermCollection perm = new PermCollection(currentUserId, loadIds("bos_org"), loadIds("eafc_arc_org"));
        // With reload true and a cache present, this write replaces the old snapshot, so later
        // calls without reload see the fresh lists.
        if (pageCache != null) {
            JSONObject json = new JSONObject();
            json.put("userId", perm.userId);
            json.put("orgIds", perm.orgIds);
            json.put("arcOrgIds", perm.arcOrgIds);
            pageCache.put(PAGE_CACHE_KEY, json.toJSONString());
        }
        return perm;
    }

    private static List<Long> loadIds(String entity) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", new QFilter[0]);
        List<Long> ids = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * @return 有权的档案组织主键
     */
    public List<Long> getArcOrgIds() {
        return arcOrgIds;
    }

    /**
     * @return 有权的行政组织和档案组织主键（组织类 F7 的 id in 过滤值）
     */
    public List<Long> getPermOrgIds() {
        // The LinkedHashSet keeps first-seen order and drops duplicates: orgIds [1,2] and
        // arcOrgIds [2,3] give [1,2,3], returned as a new mutable list on each call.
        Set<Long> ids = new LinkedHashSet<>(orgIds);
        ids.addAll(arcOrgIds);
        return new ArrayList<>(ids);
    }
}
