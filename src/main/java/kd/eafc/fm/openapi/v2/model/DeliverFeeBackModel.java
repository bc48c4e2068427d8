/*
 * Carries one delivery feedback request, made of request id, status and message, and prints all
 * three fields in toString.
 */
package kd.eafc.fm.openapi.v2.model;

import java.io.Serializable;

/**
 * 移交反馈请求（POST /deliver/feedback）
 */
public class DeliverFeeBackModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 请求标识（通知接收方时发送的 reqid）
     */
    private String reqid;

    /**
     * 反馈状态
     */
    private String status;

    /**
     * 反馈说明
     */
    private String msg;

    public String getReqid() {
        return reqid;
    }

    public void setReqid(String reqid) {
        this.reqid = reqid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        // Fields are joined as they are, so an unset field prints as null, for example reqid=null.
        return "DeliverFeeBackModel{" + "reqid=" + reqid + ", status=" + status + ", msg=" + msg + "}";
    }
}
