/*
 * Holds one receiver's delivery settings and builds them from a platform record through toEntity,
 * which copies each value as it stands with no checks, defaults or trimming. The settings cover
 * the receiver's identity, the transfer method, server connection details, the upload, merge, auth
 * and notice endpoints, app credentials, and whether and how large to split transfer packages.
 * Four fields, request method, org number, org name and receiving department, are not read by
 * toEntity and stay null unless a caller sets them. Apart from toEntity, every member is a getter
 * or setter.
 */
package kd.eafc.fm.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <p>
 * 接收方配置信息
 * </p>
 */
public class ReceiverConfigEntity {
    /**
     * *接收方编号
     */
    private String receiveNo;

    /**
     * *接收方名称
     */
    private String receiveName;

    /**
     * *传输方式
     */
    private String transferType;

    /**
     * *接收方案
     */
    private String receptionPlan;

    /**
     * *服务器类型
     */
    private String serverType;

    /**
     * *服务器名称
     */
    private String serverName;

    /**
     * 服务器地址
     */
    private String serverAddress;

    /**
     * 端口号
     */
    private String port;

    /**
     * 用户名称
     */
    private String account;

    /**
     * *加密秘钥
     */
    private String secretKey;

    /**
     * 文件上传接口
     */
    private String deliverApi;

    /**
     * 文件合并接口
     */
    private String mergeApi;

    /**
     * 认证接口
     */
    private String authApi;

    /**
     * *目录路径
     */
    private String dirPath;

    /**
     * *通知标志
     */
    private String noticeFlag;

    /**
     * 通知接口
     */
    private String noticeUrl;

    /**
     * 请求方式
     */
    private String requestMethod;

    /**
     * appid
     */
    private String appId;

    /**
     * apptoken
     */
    private String appToken;

    /**
     * 是否拆分传输包
     */
    private String splitFlag;

    /**
     * 传输包最大值
     */
    private Integer splitFileSize;

    /**
     * Not filled by toEntity; stays null unless a caller uses setOrgNumber.
     */
    private String orgNumber;

    /**
     * Not filled by toEntity; stays null unless a caller uses setOrgName.
     */
    private String orgName;

    /**
     * 接收部门
     */
    private String receiverDept;

    /**
     * 自定义实现类
     */
    private String customizeClass;

    /**
     * Holds a class name as text only; this class never loads or checks it.
     */
    public String getCustomizeClass() {
        return customizeClass;
    }

    public void setCustomizeClass(String customizeClass) {
        this.customizeClass = customizeClass;
    }

    public String getReceiveNo() {
        return receiveNo;
    }

    public void setReceiveNo(String receiveNo) {
        this.receiveNo = receiveNo;
    }

    public String getReceiveName() {
        return receiveName;
    }

    public void setReceiveName(String receiveName) {
        this.receiveName = receiveName;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public String getReceptionPlan() {
        return receptionPlan;
    }

    public void setReceptionPlan(String receptionPlan) {
        this.receptionPlan = receptionPlan;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * The port is kept as text, exactly as read from eafc_port, so callers that need a number must
     * parse it.
     */
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getDeliverApi() {
        return deliverApi;
    }

    public void setDeliverApi(String deliverApi) {
        this.deliverApi = deliverApi;
    }

    public String getMergeApi() {
        return mergeApi;
    }

    public void setMergeApi(String mergeApi) {
        this.mergeApi = mergeApi;
    }

    public String getAuthApi() {
        return authApi;
    }

    public void setAuthApi(String authApi) {
        this.authApi = authApi;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public String getNoticeUrl() {
        return noticeUrl;
    }

    public void setNoticeUrl(String noticeUrl) {
        this.noticeUrl = noticeUrl;
    }

    /**
     * toEntity does not set the request method, so this returns null for any entity built from a
     * record until setRequestMethod is called.
     */
    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    /**
     * The flag is kept as raw text from eafc_split_flag; this class does not interpret its values.
     */
    public String getSplitFlag() {
        return splitFlag;
    }

    public void setSplitFlag(String splitFlag) {
        this.splitFlag = splitFlag;
    }

    /**
     * Filled from eafc_split_num, whose key differs from the field name; it holds the value of the
     * package size limit field.
     */
    public Integer getSplitFileSize() {
        return splitFileSize;
    }

    public void setSplitFileSize(Integer splitFileSize) {
        this.splitFileSize = splitFileSize;
    }

    public String getNoticeFlag() {
        return noticeFlag;
    }

    public void setNoticeFlag(String noticeFlag) {
        this.noticeFlag = noticeFlag;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /**
     * Not filled by toEntity; stays null unless a caller uses setReceiverDept.
     */
    public String getReceiverDept() {
        return receiverDept;
    }

    public void setReceiverDept(String receiverDept) {
        this.receiverDept = receiverDept;
    }

    /**
     * Copies 21 properties from the record, one setter each, and does not fill requestMethod,
     * orgNumber, orgName or receiverDept.
     */
    public static ReceiverConfigEntity toEntity(DynamicObject dy) {
        ReceiverConfigEntity entity = new ReceiverConfigEntity();
        entity.setReceiveNo(dy.getString("eafc_receive_no"));
        entity.setReceiveName(dy.getString("eafc_receive_name"));
        entity.setTransferType(dy.getString("eafc_transfer_type"));
        entity.setServerType(dy.getString("eafc_server_type"));
        entity.setServerName(dy.getString("eafc_server_name"));
        entity.setServerAddress(dy.getString("eafc_server_address"));
        entity.setPort(dy.getString("eafc_port"));
        entity.setAccount(dy.getString("eafc_account"));
        // The key is copied as stored, with no decoding or transformation in this class.
        entity.setSecretKey(dy.getString("eafc_secret_key"));
        entity.setDeliverApi(dy.getString("eafc_deliver_api"));
        entity.setMergeApi(dy.getString("eafc_merge_api"));
        entity.setAuthApi(dy.getString("eafc_auth_api"));
        entity.setSplitFlag(dy.getString("eafc_split_flag"));
        // The only numeric read; every other property is read as a string.
        entity.setSplitFileSize(dy.getInt("eafc_split_num"));
        entity.setNoticeFlag(dy.getString("eafc_notice_flag"));
        entity.setNoticeUrl(dy.getString("eafc_notice_url"));
        entity.setAppId(dy.getString("eafc_app_id"));
        entity.setAppToken(dy.getString("eafc_app_token"));
        entity.setDirPath(dy.getString("eafc_dir_path"));
        // The reception plan is read near the end, but setter order has no effect because each
        // setter writes its own field.
        entity.setReceptionPlan(dy.getString("eafc_reception_plan"));
        // The class name is copied as text; resolving or loading it is left to code outside this
        // class.
        entity.setCustomizeClass(dy.getString("eafc_customize_class"));
        return entity;
    }

}
