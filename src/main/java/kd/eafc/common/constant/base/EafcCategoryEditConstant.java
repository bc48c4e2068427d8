/*
 * Holds only the entity key of the category edit form; the private constructor blocks
 * instantiation.
 */
package kd.eafc.common.constant.base;

/**
 * 档案分类编辑（eafc_category_edit）常量
 */
public final class EafcCategoryEditConstant {

    /**
     * 实体标识
     */
    public static final String DT = "eafc_category_edit";

    private EafcCategoryEditConstant() {
    }
}
