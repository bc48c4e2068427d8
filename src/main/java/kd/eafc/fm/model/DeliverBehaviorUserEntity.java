/*
 * A bean describing one person or organisation in the lifecycle records: id, name and type, all
 * strings with plain accessors.
 */
package kd.eafc.fm.model;

/**
 * 移交文件元数据：生命周期记录涉及的机构人员
 */
public class DeliverBehaviorUserEntity {

    /**
     * 机构人员标识
     */
    private String userId;

    /**
     * 机构人员名称
     */
    private String userName;

    /**
     * 机构人员类型
     */
    private String userType;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * userType is free text; no set of allowed values is enforced here.
     */
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
