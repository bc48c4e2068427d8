/*
 * Holds the codes of the lifecycle log: the data status a document reaches and the behavior
 * recorded, each enum with an exact-match lookup that returns null for unknown codes.
 */
package kd.eafc.common.constant.fm;

/**
 * 生命周期日志（fpy_behavior_log）常量
 */
public final class FpyBehaviorLogConstant {

    private FpyBehaviorLogConstant() {
    }

    /**
     * 数据状态 eafc_data_stauts（与档案条目同码；DELETE 表示删除该单据的生命周期记录）
     */
    public enum DataStauts {
        /**
         * Codes mix digits and one letter: getEnumByValue("D") gives DELETE, while lowercase "d"
         * gives null.
         */
        VAR_1("1", "已采集"),
        VAR_5("5", "已归档"),
        VAR_9("9", "已销毁"),
        DELETE("D", "已删除");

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

        /**
         * 按值查找枚举（同值的别名返回最先声明的一项），找不到返回 null
         */
        public static DataStauts getEnumByValue(String value) {
            if (value == null) {
                return null;
            }
            // Every code here maps to exactly one constant, so the first match is the only match.
            for (DataStauts item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 行为 eafc_behavior
     */
    public enum Behavior {
        /**
         * Behavior codes run 1 to 8 in declaration order, so getEnumByValue("6") gives DELIVER and
         * "9" gives null.
         */
        CREATE("1", "创建"),
        ARCHIVE("2", "归档"),
        UPDATE("3", "修改"),
        BORROW("4", "借阅"),
        APPRAISE("5", "鉴定"),
        DELIVER("6", "移交"),
        DESTROY("7", "销毁"),
        BACKUP("8", "备份");

        private final String value;
        private final String name;

        Behavior(String value, String name) {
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
        public static Behavior getEnumByValue(String value) {
            if (value == null) {
                return null;
            }
            for (Behavior item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
