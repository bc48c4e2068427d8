/*
 * Holds the coded values of the appraisal form as nested enums pairing a string code with a
 * display name. Billstatus and Dimension each declare an alias that shares a code with another
 * constant. Only StoragePeriodN offers getEnumByValue, so the other enums are matched against a
 * stored code through getValue.
 */
package kd.eafc.common.constant.fm;

/**
 * 鉴定单（eafc_appraise_info）常量
 */
public final class EafcAppraiseInfoConstant {

    /**
     * Private and empty; the class only hosts enums.
     */
    private EafcAppraiseInfoConstant() {
    }

    /**
     * 单据状态 billstatus
     */
    public enum Billstatus {
        VAR_A("A", "暂存"),
        VAR_B("B", "已提交"),
        /**
         * VAR_C and APPROVED both carry code C; a record in status C matches either through
         * getValue, but the two constants are not equal to each other.
         */
        VAR_C("C", "已审核"),
        /** 已审核（同 VAR_C） */
        APPROVED("C", "已审核");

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

    /**
     * 鉴定状态 eafc_status（1 暂存、2 已提交、3 已审批、4 作废）
     */
    public enum Status {
        /**
         * Code 2 is the only constant declared, so comparisons against Status cover the submitted
         * state alone.
         */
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
     * 鉴定类型 eafc_type
     */
    public enum Type {
        VAR_1("1", "保管期限鉴定");

        private final String value;
        private final String name;

        Type(String value, String name) {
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
     * 鉴定维度 eafc_dimension / eafc_item_dimension
     */
    public enum Dimension {
        /**
         * VAR_1 and VOLUME share code 1 (卷); code 2 means per item.
         */
        VAR_1("1", "卷"),
        VAR_2("2", "件"),
        /** 按卷（同 VAR_1） */
        VOLUME("1", "卷");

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
     * 鉴定结果 eafc_result（1 延期保管、2 销毁）
     */
    public enum Result {
        VAR_2("2", "销毁");

        private final String value;
        private final String name;

        Result(String value, String name) {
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
     * 新保管期限 eafc_storage_period_n
     */
    public enum StoragePeriodN {
        /**
         * Codes and names match EafcVolumeConstant.EafcStoragePeriod, so getValue of one equals
         * getValue of the other for the same period.
         */
        VAR_1("1", "10年"),
        VAR_2("2", "30年"),
        VAR_3("3", "永久");

        private final String value;
        private final String name;

        StoragePeriodN(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * 按值查找枚举（同值的别名返回最先声明的一项），找不到返回 null
         */
        public static StoragePeriodN getEnumByValue(String value) {
            if (value == null) {
                return null;
            }
            // Scans in declaration order with exact matching: "2" gives VAR_2 (30年), and any code
            // outside 1 to 3 gives null.
            for (StoragePeriodN item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
