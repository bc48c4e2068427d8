/*
 * Collects the coded values of volume fields as nested enums of a string code and a display name.
 * Four enums offer getEnumByValue, an exact-match scan in declaration order that returns null when
 * nothing matches. VolumeStauts has no lookup and declares two constants for code 8, so callers
 * should compare its codes through getValue rather than by constant identity.
 */
package kd.eafc.common.constant.collect;

/**
 * 案卷（eafc_volume）常量
 */
public final class EafcVolumeConstant {

    /**
     * Private and empty; the class is only a namespace for its enums.
     */
    private EafcVolumeConstant() {
    }

    /**
     * 密级 eafc_eafc_encrypt_type
     */
    public enum EafcEncryptType {
        /**
         * Same codes and names as EafcBaseBillConstant.EncryptType, but a separate type, so values
         * pass between them only as strings via getValue.
         */
        VAR_1("1", "公开"),
        VAR_2("2", "内部"),
        VAR_3("3", "秘密"),
        VAR_4("4", "机密"),
        VAR_5("5", "绝密");

        private final String value;
        private final String name;

        EafcEncryptType(String value, String name) {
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
        public static EafcEncryptType getEnumByValue(String value) {
            if (value == null) {
                return null;
            }
            for (EafcEncryptType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 保管期限 eafc_eafc_storage_period
     */
    public enum EafcStoragePeriod {
        /**
         * Ordered by retention length: 1 is 10 years, 2 is 30 years, 3 is permanent; the same
         * codes appear in EafcAppraiseInfoConstant.StoragePeriodN.
         */
        VAR_1("1", "10年"),
        VAR_2("2", "30年"),
        VAR_3("3", "永久");

        private final String value;
        private final String name;

        EafcStoragePeriod(String value, String name) {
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
        public static EafcStoragePeriod getEnumByValue(String value) {
            if (value == null) {
                return null;
            }
            // A value outside 1 to 3, such as "4", finds no match and yields null.
            for (EafcStoragePeriod item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 月份 eafc_month
     */
    public enum Month {
        /**
         * Codes are the plain month numbers as strings, so "12" gives VAR_12 and "012" gives null.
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

        Month(String value, String name) {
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
        public static Month getEnumByValue(String value) {
            if (value == null) {
                return null;
            }
            for (Month item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 实体状态 eafc_eafc_eafc_entity_status（2、3 表示存在纸质实体）
     */
    public enum EafcEafcEntityStatus {
        /**
         * Codes 2 and 3 both mean a paper original exists; an electronic-only volume has code 1.
         */
        VAR_1("1", "电子"),
        VAR_2("2", "纸质"),
        VAR_3("3", "电子和纸质");

        private final String value;
        private final String name;

        EafcEafcEntityStatus(String value, String name) {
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
        public static EafcEafcEntityStatus getEnumByValue(String value) {
            if (value == null) {
                return null;
            }
            for (EafcEafcEntityStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 案卷状态 eafc_volume_stauts
     */
    public enum VolumeStauts {
        /** 已入库：可移交、备份、鉴定 */
        VAR_8("8", "已入库"),
        /** 已入库（同 VAR_8） */
        STORED("8", "已入库"),
        /** 已销毁 */
        VAR_9("9", "已销毁");

        /**
         * VAR_8 and STORED share code 8 and name, yet are distinct constants: VAR_8 == STORED is
         * false and so is equals, so status checks should compare getValue strings.
         */
        private final String value;
        private final String name;

        VolumeStauts(String value, String name) {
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
