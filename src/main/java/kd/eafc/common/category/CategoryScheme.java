/*
 * Picks, for a business-type or category id, the one eafc_category_edit row that best fits the
 * organization and book-type context given at construction. findRow loads every row that
 * references the id and scores the row's org and book type against the context. Any row with a
 * mismatch is dropped, and the row with the highest total is kept. getManagementStandard turns
 * that row into an aggregation level and a catalogue number, using level 0 when no row is found.
 * getCategoryDyObjByBusId looks by business type first, then by category, and returns a new empty
 * object when both lookups fail.
 */
package kd.eafc.common.category;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;

/**
 * 分类方案：某一上下文（核算组织、账簿类型）下适用的分类明细（eafc_category_edit）。
 * 明细行的 eafc_org / eafc_book_type 为空表示通用；与上下文相同的行优先于通用行。
 */
public class CategoryScheme {

    private static final Log log = LogFactory.getLog(CategoryScheme.class);

    /**
     * Loaded for every candidate row; eafc_org and eafc_book_type must stay in the list because
     * findRow scores on them.
     */
    static final String FIELDS = "id,eafc_business,eafc_category,eafc_category_code,eafc_category_description,"
        + "eafc_storage_period,eafc_encrypt_type,eafc_aggregation_level_g,eafc_catalogue_num,eafc_org,eafc_book_type";

    private final Long orgId;
    private final Long bookTypeId;

    /**
     * A null id means that part of the context is unspecified, so any row's value for it scores 1.
     */
    CategoryScheme(Long orgId, Long bookTypeId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    /** 业务类型的管理标准；未配置时聚合层次为 0 */
    public ManagementStandard getManagementStandard(Long businessTypeId) {
        DynamicObject row = findRow("eafc_business", businessTypeId);
        if (row == null) {
            log.info("业务类型未配置分类明细，businessTypeId={}", businessTypeId);
            return new ManagementStandard(0, null);
        }
        return new ManagementStandard(parseInt(row.getString("eafc_aggregation_level_g")),
            row.getString("eafc_catalogue_num"));
    }

    /**
     * 业务类型（或档案门类 eafc_category）对应的分类明细行；先按业务类型找，再按门类找。
     * 未配置时返回一个空行（各字段读出为 null），并记日志。
     */
    public DynamicObject getCategoryDyObjByBusId(Long businessTypeId) {
        DynamicObject row = findRow("eafc_business", businessTypeId);
        if (row == null) {
            row = findRow("eafc_category", businessTypeId);
        }
        if (row == null) {
            log.info("未找到分类明细，id={}", businessTypeId);
            return BusinessDataServiceHelper.newDynamicObject(EafcCategoryEditConstant.DT);
        }
        return row;
    }

    private DynamicObject findRow(String refField, Long id) {
        // A null or 0 id returns null without running a query, which callers treat as "not
        // configured".
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(EafcCategoryEditConstant.DT, FIELDS,
            new QFilter[] {new QFilter(refField, "=", id)});
        DynamicObject best = null;
        int bestScore = -1;
        for (DynamicObject row : rows) {
            // Example: a row whose org equals the context org (2) and whose book type is empty (1)
            // totals 3 and beats a fully generic row (1+1=2). A row with a different org scores -1
            // and is skipped even when its book type matches.
            int score = score(row.getDynamicObject("eafc_org"), orgId);
            int bookScore = score(row.getDynamicObject("eafc_book_type"), bookTypeId);
            if (score < 0 || bookScore < 0) {
                continue;
            }
            // The comparison is strict, so among rows with equal totals the first one in load
            // order is kept.
            if (score + bookScore > bestScore) {
                best = row;
                bestScore = score + bookScore;
            }
        }
        return best;
    }

    /** 2 = 与上下文相同，1 = 通用（空）或上下文未指定，-1 = 不适用 */
    private static int score(DynamicObject ref, Long contextId) {
        if (ref == null) {
            return 1;
        }
        // With no context id, a filled reference is accepted at the same weight as an empty one.
        if (contextId == null) {
            return 1;
        }
        Object pk = ref.getPkValue();
        // The ids are compared as text, so a Long context id matches a primary key of another
        // numeric type with the same digits; a null key counts as a mismatch.
        return pk != null && String.valueOf(contextId).equals(String.valueOf(pk)) ? 2 : -1;
    }

    private static Integer parseInt(String s) {
        // Blank or non-numeric text yields 0, the same aggregation level used when no row is
        // configured.
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
