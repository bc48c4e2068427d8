/*
 * Holds only the invoice entity key; the private constructor blocks instantiation.
 */
package kd.eafc.common.constant.base;

/**
 * 档案发票（eafc_invoice）常量
 */
public final class EafcInvoiceConstant {

    /**
     * 实体标识
     */
    public static final String DT = "eafc_invoice";

    private EafcInvoiceConstant() {
    }
}
