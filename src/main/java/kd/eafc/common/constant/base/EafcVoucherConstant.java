/*
 * Holds only the voucher entity key; the private constructor blocks instantiation.
 */
package kd.eafc.common.constant.base;

/**
 * 会计凭证档案（eafc_voucher）常量
 */
public final class EafcVoucherConstant {

    /**
     * 实体标识
     */
    public static final String DT = "eafc_voucher";

    private EafcVoucherConstant() {
    }
}
