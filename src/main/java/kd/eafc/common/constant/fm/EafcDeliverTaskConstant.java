/*
 * Holds the coded values of the transfer task as nested enums of code and display name. Status
 * declares an alias for each of its four codes, two for code 0, and its getEnumByValue returns the
 * VAR_ constant for any known code, so status checks should compare getValue strings.
 */
package kd.eafc.common.constant.fm;

/**
 * 移交任务（eafc_deliver_task）常量
 */
public final class EafcDeliverTaskConstant {

    private EafcDeliverTaskConstant() {
    }

    /**
     * 任务状态 eafc_status
     */
    public enum Status {
        VAR_0("0", "待移交"),
        VAR_1("1", "移交中"),
        VAR_2("2", "移交完成"),
        VAR_3("3", "移交失败"),
        /** 同 VAR_0 */
        PENDING("0", "待移交"),
        /** 同 VAR_0 */
        WAITING("0", "待移交"),
        /** 同 VAR_1 */
        IN_PROGRESS("1", "移交中"),
        /** 同 VAR_2 */
        COMPLETED("2", "移交完成"),
        /** 同 VAR_3 */
        FAILED("3", "移交失败");

        /**
         * Each alias stores the same code and name as its VAR_ counterpart, so getValue cannot
         * tell them apart.
         */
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

        /**
         * 按值查找枚举（同值的别名返回最先声明的一项），找不到返回 null
         */
        public static Status getEnumByValue(String value) {
            if (value == null) {
                return null;
            }
            for (Status item : values()) {
                if (item.value.equals(value)) {
                    // First match wins: getEnumByValue("0") gives VAR_0, so a test like result ==
                    // PENDING or result == WAITING is false for status 0.
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 移交类型 eafc_deliver_type
     */
    public enum DeliverType {
        /**
         * VAR_1 and VOLUME share code 1 (案卷); the same codes appear in
         * EafcDeliverApplyConstant.DeliverType.
         */
        VAR_1("1", "案卷"),
        VAR_2("2", "件"),
        /** 同 VAR_1 */
        VOLUME("1", "案卷");

        private final String value;
        private final String name;

        DeliverType(String value, String name) {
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
     * 移交方式 eafc_deliver_mode
     */
    public enum DeliverMode {
        /**
         * Code 2 is offline transfer, the only mode declared.
         */
        VAR_2("2", "离线移交");

        private final String value;
        private final String name;

        DeliverMode(String value, String name) {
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
