package kd.eafc.common.constant.base;

/**
 * 档案发票（eafc_invoice）常量
 */
public final class EafcInvoiceConstant {

    /**
     * 实体标识（DestructionOpPlugin 以字面量 "eafc_invoice" 加载待删除发票）
     */
    public static final String DT = "eafc_invoice";

    private EafcInvoiceConstant() {
    }
}
