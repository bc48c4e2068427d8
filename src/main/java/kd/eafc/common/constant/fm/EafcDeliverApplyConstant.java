/*
 * Holds the coded values of the transfer application form as nested enums of code and display
 * name; none has a lookup method, so stored codes are compared through getValue.
 */
package kd.eafc.common.constant.fm;

/**
 * 移交申请（eafc_deliver_apply）常量
 */
public final class EafcDeliverApplyConstant {

    private EafcDeliverApplyConstant() {
    }

    /**
     * 申请状态 eafc_status
     */
    public enum Status {
        /**
         * Codes 1 to 3 go from pending through applied to archived.
         */
        STATUS_1("1", "待申请"),
        STATUS_2("2", "已申请"),
        STATUS_3("3", "已归档");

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
     * 是否含实物档案 eafc_contain_entity（1 否、2 是）
     */
    public enum ContainEntity {
        YES("2", "是");

        private final String value;
        private final String name;

        ContainEntity(String value, String name) {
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
     * 移交类型 eafc_deliver_type（与 EafcDeliverTaskConstant.DeliverType 同值）
     */
    public enum DeliverType {
        /**
         * Codes equal those of EafcDeliverTaskConstant.DeliverType (1 volume, 2 item), but the
         * types differ, so values cross over only as strings.
         */
        VOLUME("1", "案卷"),
        BASE_BILL("2", "件");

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
}
