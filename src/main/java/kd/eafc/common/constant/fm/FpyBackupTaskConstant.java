/*
 * Holds the backup task's bill status codes A to D with display names, plus aliases for A, B and
 * D, and a lookup by code.
 */
package kd.eafc.common.constant.fm;

/**
 * 备份任务（fpy_backup_task）常量
 */
public final class FpyBackupTaskConstant {

    private FpyBackupTaskConstant() {
    }

    /**
     * 任务状态 billstatus
     */
    public enum Billstatus {
        VAR_A("A", "待备份"),
        VAR_B("B", "备份中"),
        /**
         * Code C (success) has no alias, so VAR_C is its only constant.
         */
        VAR_C("C", "备份成功"),
        VAR_D("D", "备份失败"),
        /** 同 VAR_A */
        WAITING_BACKUP("A", "待备份"),
        /** 同 VAR_B */
        BACKING_UP("B", "备份中"),
        /** 同 VAR_D */
        BACKUP_FAILED("D", "备份失败");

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

        /**
         * 按值查找枚举（同值的别名返回最先声明的一项），找不到返回 null
         */
        public static Billstatus getEnumByValue(String value) {
            if (value == null) {
                return null;
            }
            // First match wins: "A" returns VAR_A, never WAITING_BACKUP, and lowercase "a" returns
            // null.
            for (Billstatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
