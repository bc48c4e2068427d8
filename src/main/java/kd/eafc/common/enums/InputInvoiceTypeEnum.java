/*
 * Maps invoice type codes "1" to "4" to a display name and to one of two nested holder classes
 * whose DT constant names the business entity. Electronic and paper types of the same kind share a
 * holder class. getEntityClazz is meant to feed ConvertFieldUtil.getDataEntity, which reads that
 * DT field.
 */
package kd.eafc.common.enums;

/**
 * 进项发票类型。每种类型对应一个业务发票实体类，实体类的静态常量 DT 为业务发票实体标识
 * （ConvertFieldUtil.getDataEntity 据此得到实体标识）。
 */
public enum InputInvoiceTypeEnum {

    /** 增值税电子普通发票 */
    ELECTRONIC_ORDINARY("1", "增值税电子普通发票", OrdinaryInvoice.class),
    /** 增值税电子专用发票 */
    ELECTRONIC_SPECIAL("2", "增值税电子专用发票", SpecialInvoice.class),
    /** 增值税普通发票 */
    PAPER_ORDINARY("3", "增值税普通发票", OrdinaryInvoice.class),
    /** 增值税专用发票 */
    PAPER_SPECIAL("4", "增值税专用发票", SpecialInvoice.class);

    /**
     * Code matched exactly by getByType, so case and surrounding spaces matter.
     */
    private final String type;
    private final String name;
    private final Class<?> entityClazz;

    InputInvoiceTypeEnum(String type, String name, Class<?> entityClazz) {
        this.type = type;
        this.name = name;
        this.entityClazz = entityClazz;
    }

    public String getName() {
        return name;
    }

    /**
     * @return 该类型的业务发票实体类
     */
    public Class<?> getEntityClazz() {
        return entityClazz;
    }

    /**
     * 按发票类型编码取枚举
     *
     * @param type 发票类型编码（eafc_invoice.invoice_type.number）
     * @return 对应枚举
     * @throws IllegalArgumentException 未知的发票类型编码
     */
    public static InputInvoiceTypeEnum getByType(String type) {
        // Linear scan over the four constants, e.g. "4" gives PAPER_SPECIAL, whose class
        // SpecialInvoice resolves to "eafc_invoice_special"; null or an unknown code such as "5"
        // reaches the throw below.
        for (InputInvoiceTypeEnum item : values()) {
            if (item.type.equals(type)) {
                return item;
            }
        }
        throw new IllegalArgumentException("未知的发票类型编码：" + type);
    }

    /**
     * 普通发票业务实体
     */
    public static final class OrdinaryInvoice {
        /** 实体标识 */
        public static final String DT = "eafc_invoice_ordinary";

        /**
         * Private constructor: the class only carries its DT constant and is never instantiated.
         */
        private OrdinaryInvoice() {
        }
    }

    /**
     * 专用发票业务实体
     */
    public static final class SpecialInvoice {
        /** 实体标识 */
        public static final String DT = "eafc_invoice_special";

        private SpecialInvoice() {
        }
    }
}
