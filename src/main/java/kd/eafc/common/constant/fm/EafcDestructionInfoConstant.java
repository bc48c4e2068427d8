/*
 * Holds the coded values of the destruction form as nested enums of code and display name, without
 * lookup methods, so codes are compared through getValue.
 */
package kd.eafc.common.constant.fm;

/**
 * 销毁单（eafc_destruction_info）常量
 */
public final class EafcDestructionInfoConstant {

    private EafcDestructionInfoConstant() {
    }

    /**
     * 销毁状态 eafc_status（1 暂存、2 已提交、3 已销毁）
     */
    public enum Status {
        VAR_1("1", "暂存"),
        VAR_2("2", "已提交");

        private final String value;
        private final String name;

        Status(String value, String name) {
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

    /**
     * 销毁维度 eafc_dimension
     */
    public enum Dimension {
        /**
         * Same codes as the appraisal form's Dimension, 1 per volume and 2 per item, as a separate
         * type without an alias.
         */
        VAR_1("1", "卷"),
        VAR_2("2", "件");

        private final String value;
        private final String name;

        Dimension(String value, String name) {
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

    /**
     * 单据状态 billstatus
     */
    public enum Billstatus {
        /**
         * Bill status A (暂存) is the same code as the appraisal form's Billstatus VAR_A.
         */
        CREATED("A", "暂存");

        private final String value;
        private final String name;

        Billstatus(String value, String name) {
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
}
