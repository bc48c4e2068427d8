/*
 * Holds the coded values of the physical outbound form: carrier type, outbound type and return
 * flag, each a code with a display name and no lookup method.
 */
package kd.eafc.common.constant.store;

/**
 * 实物出库单常量
 */
public final class FpyStorageOutConstant {

    private FpyStorageOutConstant() {
    }

    /**
     * 出库载体类型
     */
    public enum FpyCarrierType {
        /**
         * Carrier codes 1 volume and 2 item use the same codes as the transfer type enums in
         * EafcDeliverTaskConstant and EafcDeliverApplyConstant.
         */
        VOLUME_CARRIER("1", "案卷"),
        BILL_CARRIER("2", "件");

        private final String value;
        private final String name;

        FpyCarrierType(String value, String name) {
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
     * 出库类型
     */
    public enum FpyStoreType {
        /**
         * Code 2 marks outbound for transfer.
         */
        DELIVER("2", "移交");

        private final String value;
        private final String name;

        FpyStoreType(String value, String name) {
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
     * 是否归还
     */
    public enum FpyGiveback {
        /**
         * Code 0 means the item is not returned.
         */
        NO_GIVEBACK("0", "不归还");

        private final String value;
        private final String name;

        FpyGiveback(String value, String name) {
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
