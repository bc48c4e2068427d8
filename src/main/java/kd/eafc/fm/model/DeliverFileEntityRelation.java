/*
 * Holds one link between two transferred files, from the file named by fileIdentifier to the one
 * named by associatedFileIdentifier, as a plain bean of four strings with getters and setters.
 */
package kd.eafc.fm.model;

/**
 * 移交文件之间的关系
 */
public class DeliverFileEntityRelation {

    /**
     * 文件标识
     */
    private String fileIdentifier;

    /**
     * 关联文件标识
     */
    private String associatedFileIdentifier;

    /**
     * 关系类型
     */
    private String frelationType;

    /**
     * 关系描述，如 记账凭证-银行回单
     */
    private String frelationDesc;

    public String getFileIdentifier() {
        return fileIdentifier;
    }

    public void setFileIdentifier(String fileIdentifier) {
        this.fileIdentifier = fileIdentifier;
    }

    public String getAssociatedFileIdentifier() {
        return associatedFileIdentifier;
    }

    /**
     * Stored as given: nothing here checks that the two identifiers differ or that they name files
     * that exist.
     */
    public void setAssociatedFileIdentifier(String associatedFileIdentifier) {
        this.associatedFileIdentifier = associatedFileIdentifier;
    }

    public String getFrelationType() {
        return frelationType;
    }

    public void setFrelationType(String frelationType) {
        this.frelationType = frelationType;
    }

    public String getFrelationDesc() {
        return frelationDesc;
    }

    public void setFrelationDesc(String frelationDesc) {
        this.frelationDesc = frelationDesc;
    }
}
