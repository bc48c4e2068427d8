/*
 * Groups the coded values of the archive entry's dropdown fields as nested enums, each pairing a
 * stored string code with its display name. Four of the five enums offer getEnumByValue, a linear
 * scan in declaration order that matches the code exactly. DataStauts offers no lookup, so its
 * constants are reached by name and compared through getValue.
 */
package kd.eafc.common.constant.base;

/**
 * 档案条目（eafc_base_bill）常量
 */
public final class EafcBaseBillConstant {

    /**
     * Private and empty, so the class serves only as a namespace for the nested enums.
     */
    private EafcBaseBillConstant() {
    }

    /**
     * 数据状态 eafc_data_stauts（凭证 eafc_voucher 同值）
     */
    public enum DataStauts {
        /** 已归档（在库） */
        VAR_5("5", "已归档"),
        /** 已销毁 */
        VAR_9("9", "已销毁");

        /**
         * The string stored in eafc_data_stauts; 5 and 9 carry the same codes and names as in
         * FpyBehaviorLogConstant.DataStauts.
         */
        private final String value;
        private final String name;

        DataStauts(String value, String name) {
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
     * 密级 eafc_encrypt_type
     */
    public enum EncryptType {
        VAR_1("1", "公开"),
        VAR_2("2", "内部"),
        VAR_3("3", "秘密"),
        VAR_4("4", "机密"),
        VAR_5("5", "绝密");

        private final String value;
        private final String name;

        EncryptType(String value, String name) {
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
        public static EncryptType getEnumByValue(String value) {
            // Null returns here before the scan; the scan alone would also end in null, since
            // String.equals(null) is false.
            if (value == null) {
                return null;
            }
            // values() yields a new array in declaration order on each call, so the cost grows
            // with the number of constants.
            for (EncryptType item : values()) {
                // Exact, case-sensitive string match: "3" returns VAR_3 (秘密), while "03" or " 3"
                // fall through to null.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 归档月份 eafc_arc_month
     */
    public enum ArcMonth {
        /**
         * Month codes have no leading zero: getEnumByValue("1") gives VAR_1, but "01" returns
         * null.
         */
        VAR_1("1", "1月"),
        VAR_2("2", "2月"),
        VAR_3("3", "3月"),
        VAR_4("4", "4月"),
        VAR_5("5", "5月"),
        VAR_6("6", "6月"),
        VAR_7("7", "7月"),
        VAR_8("8", "8月"),
        VAR_9("9", "9月"),
        VAR_10("10", "10月"),
        VAR_11("11", "11月"),
        VAR_12("12", "12月");

        private final String value;
        private final String name;

        ArcMonth(String value, String name) {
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
        public static ArcMonth getEnumByValue(String value) {
            if (value == null) {
                return null;
            }
            for (ArcMonth item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 开放标识 eafc_open_log
     */
    public enum OpenLog {
        /**
         * Codes go 1 open, 2 controlled, 3 not open.
         */
        VAR_1("1", "开放"),
        VAR_2("2", "控制"),
        VAR_3("3", "不开放");

        private final String value;
        private final String name;

        OpenLog(String value, String name) {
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
        public static OpenLog getEnumByValue(String value) {
            if (value == null) {
                return null;
            }
            for (OpenLog item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 实体状态 eafc_entity_status（2、3 表示存在纸质实体）
     */
    public enum EntityStatus {
        /**
         * Codes 2 and 3 both include a paper original, so a paper check must test two values, e.g.
         * getEnumByValue("3") gives VAR_3 (电子和纸质).
         */
        VAR_1("1", "电子"),
        VAR_2("2", "纸质"),
        VAR_3("3", "电子和纸质");

        private final String value;
        private final String name;

        EntityStatus(String value, String name) {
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
        public static EntityStatus getEnumByValue(String value) {
            if (value == null) {
                return null;
            }
            for (EntityStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
