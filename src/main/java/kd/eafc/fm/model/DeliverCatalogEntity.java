/*
 * A bean carrying the fields of the package description file: package name, creation date, unit
 * name, year and file count.
 */
package kd.eafc.fm.model;

/**
 * 移交信息包说明文件（说明文件.xml）数据
 */
public class DeliverCatalogEntity {

    /**
     * 信息包名称
     */
    private String ffileName;

    /**
     * 创建日期 yyyy-MM-dd
     */
    private String fcreateTime;

    /**
     * 立档单位名称
     */
    private String forgName;

    /**
     * 年度
     */
    private String fyear;

    /**
     * 文件数量
     */
    private Integer ffileNum;

    public String getFfileName() {
        return ffileName;
    }

    public void setFfileName(String ffileName) {
        this.ffileName = ffileName;
    }

    /**
     * The date is kept as text, so whoever sets it is responsible for the yyyy-MM-dd format.
     */
    public String getFcreateTime() {
        return fcreateTime;
    }

    public void setFcreateTime(String fcreateTime) {
        this.fcreateTime = fcreateTime;
    }

    public String getForgName() {
        return forgName;
    }

    public void setForgName(String forgName) {
        this.forgName = forgName;
    }

    public String getFyear() {
        return fyear;
    }

    public void setFyear(String fyear) {
        this.fyear = fyear;
    }

    /**
     * This is a boxed Integer, so an unset count is null, not 0.
     */
    public Integer getFfileNum() {
        return ffileNum;
    }

    public void setFfileNum(Integer ffileNum) {
        this.ffileNum = ffileNum;
    }
}
