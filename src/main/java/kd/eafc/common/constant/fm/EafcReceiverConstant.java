/*
 * Holds the receiver configuration's coded values as nested enums of code and display name; none
 * offers a lookup, so stored codes are compared through getValue.
 */
package kd.eafc.common.constant.fm;

/**
 * 接收方配置（eafc_receiver）常量
 */
public final class EafcReceiverConstant {

    private EafcReceiverConstant() {
    }

    /**
     * 传输方式 eafc_transfer_type
     */
    public enum TransferType {
        /**
         * Codes 1 and 3 each have a named alias (API, CUSTOM_CLASS) that matches only by getValue;
         * SERVER is the sole constant for code 2.
         */
        VAR_1("1", "接口"),
        SERVER("2", "文件服务器"),
        VAR_3("3", "定制化开发"),
        /** 同 VAR_1 */
        API("1", "接口"),
        /** 同 VAR_3 */
        CUSTOM_CLASS("3", "定制化开发");

        private final String value;
        private final String name;

        TransferType(String value, String name) {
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
     * 文件服务器类型 eafc_server_type（1 FTPS、2 FTP、4 SFTP）
     */
    public enum ServerType {
        /**
         * Only FTPS, code 1, is declared.
         */
        VAR_1("1", "FTPS");

        private final String value;
        private final String name;

        ServerType(String value, String name) {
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
