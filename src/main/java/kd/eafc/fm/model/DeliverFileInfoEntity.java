/*
 * Describes one attachment of a transferred file (type, format, name, size, digest and relative
 * path) as a mutable bean that keeps each value exactly as set.
 */
package kd.eafc.fm.model;

/**
 * 移交文件的一个附件
 */
public class DeliverFileInfoEntity {

    /**
     * 附件类型
     */
    private Integer ffileType;

    /**
     * 文件格式（大写扩展名）
     */
    private String ffileFormat;

    /**
     * 文件名
     */
    private String ffileName;

    /**
     * 文件大小
     */
    private String ffileSize;

    /**
     * 文件摘要
     */
    private String fmd5;

    /**
     * 文件相对路径
     */
    private String ffilePath;

    public Integer getFfileType() {
        return ffileType;
    }

    public void setFfileType(Integer ffileType) {
        this.ffileType = ffileType;
    }

    public String getFfileFormat() {
        return ffileFormat;
    }

    /**
     * Stored as given: nothing here upper-cases the extension, so a caller must already pass it in
     * capitals.
     */
    public void setFfileFormat(String ffileFormat) {
        this.ffileFormat = ffileFormat;
    }

    public String getFfileName() {
        return ffileName;
    }

    public void setFfileName(String ffileName) {
        this.ffileName = ffileName;
    }

    public String getFfileSize() {
        return ffileSize;
    }

    /**
     * The size is kept as text, so any unit or number format is whatever the caller wrote.
     */
    public void setFfileSize(String ffileSize) {
        this.ffileSize = ffileSize;
    }

    public String getFmd5() {
        return fmd5;
    }

    public void setFmd5(String fmd5) {
        this.fmd5 = fmd5;
    }

    public String getFfilePath() {
        return ffilePath;
    }

    public void setFfilePath(String ffilePath) {
        this.ffilePath = ffilePath;
    }
}
