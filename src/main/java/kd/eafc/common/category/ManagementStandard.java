/*
 * Immutable holder of a business type's aggregation level and catalogue number; the constructor
 * maps a null level to 0, e.g. new ManagementStandard(null, "x") reports 0.
 */
package kd.eafc.common.category;

/**
 * 业务类型的管理标准：聚合层次（1 案卷级，2 件级，0 未配置）与目录号。
 */
public class ManagementStandard {

    private final Integer aggregLevel;
    private final String catalogueNum;

    public ManagementStandard(Integer aggregLevel, String catalogueNum) {
        this.aggregLevel = aggregLevel == null ? Integer.valueOf(0) : aggregLevel;
        this.catalogueNum = catalogueNum;
    }

    /** 聚合层次：1 案卷，2 件；未配置为 0（永不为 null） */
    public Integer getAggregLevel() {
        return aggregLevel;
    }

    /** 目录号 */
    public String getCatalogueNum() {
        return catalogueNum;
    }
}
