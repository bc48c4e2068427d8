/*
 * A bean holding one lifecycle entry of a handed-over file: order number, time, status, action and
 * the acting person's id, all as strings with plain getters and setters.
 */
package kd.eafc.fm.model;

/**
 * 移交文件元数据：生命周期（业务行为）记录
 */
public class DeliverBehaviorEntity {

    /**
     * 序号
     */
    private String seqNo;

    /**
     * 行为时间 yyyy-MM-dd HH:mm:ss
     */
    private String bizBehaviorTime;

    /**
     * 业务状态
     */
    private String bizStatus;

    /**
     * 业务行为
     */
    private String bizBehavior;

    /**
     * 机构人员标识
     */
    private String userId;

    public String getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(String seqNo) {
        this.seqNo = seqNo;
    }

    /**
     * The time is stored as text, so nothing here checks the yyyy-MM-dd HH:mm:ss format named
     * above.
     */
    public String getBizBehaviorTime() {
        return bizBehaviorTime;
    }

    public void setBizBehaviorTime(String bizBehaviorTime) {
        this.bizBehaviorTime = bizBehaviorTime;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public String getBizBehavior() {
        return bizBehavior;
    }

    public void setBizBehavior(String bizBehavior) {
        this.bizBehavior = bizBehavior;
    }

    /**
     * Going by the two field comments, this carries the same kind of id as
     * DeliverBehaviorUserEntity.userId.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
