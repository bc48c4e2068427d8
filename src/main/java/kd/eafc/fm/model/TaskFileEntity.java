/*
 * Records the result of one batch of a transfer task: the archive file's name, size and address,
 * the recipient's response to the notice, and the request id, as a serializable bean.
 */
package kd.eafc.fm.model;

import java.io.Serializable;

/**
 * 移交任务一个批次的结果文件
 */
public class TaskFileEntity implements Serializable {

    /**
     * Fixed at 1, so Java serialization accepts stored objects of this class across compatible
     * changes; an incompatible field change needs a new value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 文件大小，如 12kb
     */
    private String fileSize;

    /**
     * 压缩包名称
     */
    private String fileName;

    /**
     * 上传路径或下载标识
     */
    private String fileAddress;

    /**
     * 通知接收方的响应
     */
    private String response;

    /**
     * 请求标识
     */
    private String reqId;

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }
}
