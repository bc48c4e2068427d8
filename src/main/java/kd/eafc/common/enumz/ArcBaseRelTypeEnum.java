/*
 * Names the five link kinds between vouchers, bills, bank receipts and invoices; BusRelationHelper
 * uses getName as the key of the maps it returns.
 */
package kd.eafc.common.enumz;

/**
 * 档案关联关系类型（PZ 凭证、DY 单据、HD 回单、FP 发票）。
 */
public enum ArcBaseRelTypeEnum {

    /** 凭证-单据 */
    PZ_DY("PZ_DY", "凭证-单据"),
    /** 凭证-回单 */
    PZ_HD("PZ_HD", "凭证-回单"),
    /** 单据-回单 */
    DY_HD("DY_HD", "单据-回单"),
    /** 凭证-发票 */
    PZ_FP("PZ_FP", "凭证-发票"),
    /** 单据-发票 */
    DY_FP("DY_FP", "单据-发票");

    private final String value;
    private final String name;

    /**
     * The value repeats the constant's own name, e.g. PZ_DY has value "PZ_DY", and name holds the
     * display text.
     */
    ArcBaseRelTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
