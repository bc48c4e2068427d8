/*
 * Keeps an org id and a book type id (null meaning general) and passes both into a new
 * CategoryScheme on each defaultScheme call.
 */
package kd.eafc.common.category;

/**
 * 分类管理入口：按核算组织、账簿类型（可为 null，表示通用）取分类方案。
 */
public class CategoryManagerHelper {

    private final Long orgId;
    private final Long bookTypeId;

    public CategoryManagerHelper(Long orgId, Long bookTypeId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    /** 该上下文下的默认分类方案，永不为 null */
    public CategoryScheme defaultScheme() {
        return new CategoryScheme(orgId, bookTypeId);
    }
}
