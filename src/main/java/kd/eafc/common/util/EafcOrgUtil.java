/*
 * Finds the general organization of an archive organization by reloading eafc_arc_org rows with a
 * fixed field list, following eafc_general_org when it is set.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 档案组织工具。
 */
public final class EafcOrgUtil {

    private static final String ARC_ORG = "eafc_arc_org";
    private static final String FIELDS = "id,number,name,eafc_general_org,eafc_general_num";

    private EafcOrgUtil() {
    }

    /**
     * 档案组织所属的全宗：档案组织的 eafc_general_org（一个 eafc_arc_org）；本身带全宗号且未指向上级全宗时即为自身。
     * 返回的对象带 name、eafc_general_num；找不到返回 null。
     */
    public static DynamicObject queryGeneralOrg(DynamicObject arcOrg) {
        if (arcOrg == null) {
            return null;
        }
        // Reloads by primary key so that eafc_general_org and eafc_general_num are present even
        // when the caller's object lacks them.
        DynamicObject org = load(arcOrg.getPkValue());
        if (org == null) {
            return null;
        }
        DynamicObject general = org.getDynamicObject("eafc_general_org");
        if (general != null) {
            DynamicObject full = load(general.getPkValue());
            // If the referenced organization cannot be loaded, the reference itself is returned,
            // which may carry fewer fields.
            return full != null ? full : general;
        }
        String num = org.getString("eafc_general_num");
        // Without a reference, the organization itself qualifies only when it has a non-blank
        // general number; otherwise the result is null.
        return num != null && !num.trim().isEmpty() ? org : null;
    }

    private static DynamicObject load(Object pk) {
        if (pk == null) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ARC_ORG, FIELDS, new QFilter[] {new QFilter("id", "=", pk)});
        // Takes the first matching row and returns null when there is none.
        return rows != null && rows.length > 0 ? rows[0] : null;
    }
}
