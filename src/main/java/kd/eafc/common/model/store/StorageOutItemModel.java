/*
 * Plain mutable holder for one line of a physical stock-out form: the related volume or archive
 * id, location, archive number, box data, titles and piece count. Every accessor only stores or
 * returns its field, with no validation or conversion.
 */
package kd.eafc.common.model.store;

/**
 * 实物出库单明细
 */
public class StorageOutItemModel {

    /**
     * 库存状态
     */
    private String storageStatus;

    /**
     * 关联的案卷或档案条目主键
     */
    private Long relatedId;

    /**
     * 存放位置主键
     */
    private Long locationObj;

    /**
     * 档号
     */
    private String archiveNum;

    /**
     * 档案盒名称
     */
    private String boxName;

    /**
     * 盒号
     */
    private String boxNo;

    /**
     * 案卷题名
     */
    private String volumeName;

    /**
     * 件数
     */
    private Integer billAmount;

    /**
     * 文件题名
     */
    private String fileSign;

    public String getStorageStatus() {
        return storageStatus;
    }

    public void setStorageStatus(String storageStatus) {
        this.storageStatus = storageStatus;
    }

    /**
     * Boxed Long, so the value is null until set, and callers that unbox it must check for null
     * first.
     */
    public Long getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(Long relatedId) {
        this.relatedId = relatedId;
    }

    /**
     * Holds a location primary key as a Long, not a loaded location object.
     */
    public Long getLocationObj() {
        return locationObj;
    }

    public void setLocationObj(Long locationObj) {
        this.locationObj = locationObj;
    }

    public String getArchiveNum() {
        return archiveNum;
    }

    public void setArchiveNum(String archiveNum) {
        this.archiveNum = archiveNum;
    }

    public String getBoxName() {
        return boxName;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public String getBoxNo() {
        return boxNo;
    }

    public void setBoxNo(String boxNo) {
        this.boxNo = boxNo;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    /**
     * Integer, so an unset piece count is null rather than 0; StorageOutModel's total is stored
     * separately and is not summed from these values.
     */
    public Integer getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(Integer billAmount) {
        this.billAmount = billAmount;
    }

    public String getFileSign() {
        return fileSign;
    }

    public void setFileSign(String fileSign) {
        this.fileSign = fileSign;
    }
}
