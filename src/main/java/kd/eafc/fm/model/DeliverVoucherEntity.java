/*
 * Carries the data of one transferred voucher XML: archive cataloguing values such as fonds,
 * catalogue, year, retention and archive number, descriptive values of the voucher, and two lists,
 * the file data items and the relations between files. Every value is held as set, and nothing is
 * derived or checked. The relation list refers to files by their identifiers. The date getter
 * carries a fastjson format, which applies when fastjson writes the entity; fastjson names each
 * property after its getter.
 */
package kd.eafc.fm.model;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 移交凭证 XML（凭证字号_编号.xml）数据
 */
public class DeliverVoucherEntity {

    /**
     * 聚合层次
     */
    private String faggregationHierarchy;

    /**
     * 全宗名称
     */
    private String fgeneralArchiveName;

    /**
     * 立档单位名称
     */
    private String filingUnitName;

    /**
     * 全宗号
     */
    private String farchiveNo;

    /**
     * 目录号
     */
    private String catalogNo;

    /**
     * 年度
     */
    private String fyear;

    /**
     * 保管期限
     */
    private String fretentionPeriod;

    /**
     * 分类号
     */
    private String ftypeNo;

    /**
     * 案卷号
     */
    private String fcaseNo;

    /**
     * 档号
     */
    private String farchiveNum;

    /**
     * 月份
     */
    private String fmonth;

    /**
     * 币种
     */
    private String fcurrency;

    /**
     * 备注
     */
    private String fremark;

    /**
     * 归档人
     */
    private String farchivist;

    /**
     * 归档日期
     */
    private Date farchiveDate;

    /**
     * 文件编号
     */
    private String ffileNo;

    /**
     * 题名
     */
    private String ffileTitle;

    /**
     * 主题词
     */
    private String ftopic;

    /**
     * 审核人
     */
    private String fauditing;

    /**
     * 密级
     */
    private String fsecretLevel;

    /**
     * 开放标识
     */
    private String fopenSign;

    /**
     * 存储形式（实体状态）
     */
    private String fstorageForm;

    /**
     * 责任者
     */
    private String fpersonResponsible;

    /**
     * 文件组合类型
     */
    private String fileCombinationType;

    /**
     * 件号
     */
    private String fnumber;

    /**
     * 页数
     */
    private String fpage;

    /**
     * 语种
     */
    private String flanguages;

    /**
     * 文件数据（凭证、单据、回单、发票）
     */
    private List<DeliverFileDataEntity> ffileData;

    /**
     * 文件实体关系
     */
    private List<DeliverFileEntityRelation> fileEntityRelation;

    /**
     * With fastjson's default settings, a property whose value is null, such as any string here
     * left unset, is left out of the JSON.
     */
    public String getFaggregationHierarchy() {
        return faggregationHierarchy;
    }

    public void setFaggregationHierarchy(String faggregationHierarchy) {
        this.faggregationHierarchy = faggregationHierarchy;
    }

    public String getFgeneralArchiveName() {
        return fgeneralArchiveName;
    }

    public void setFgeneralArchiveName(String fgeneralArchiveName) {
        this.fgeneralArchiveName = fgeneralArchiveName;
    }

    /**
     * This getter has no f prefix, so fastjson writes the key filingUnitName, unlike most
     * neighbours such as fgeneralArchiveName; renaming a getter changes its JSON key.
     */
    public String getFilingUnitName() {
        return filingUnitName;
    }

    public void setFilingUnitName(String filingUnitName) {
        this.filingUnitName = filingUnitName;
    }

    public String getFarchiveNo() {
        return farchiveNo;
    }

    public void setFarchiveNo(String farchiveNo) {
        this.farchiveNo = farchiveNo;
    }

    /**
     * Like filingUnitName, this getter lacks the f prefix and gives the JSON key catalogNo.
     */
    public String getCatalogNo() {
        return catalogNo;
    }

    public void setCatalogNo(String catalogNo) {
        this.catalogNo = catalogNo;
    }

    /**
     * Year, month, page and item number are text, so leading zeros such as a month of "03" are
     * kept exactly as set, and no range is checked.
     */
    public String getFyear() {
        return fyear;
    }

    public void setFyear(String fyear) {
        this.fyear = fyear;
    }

    public String getFretentionPeriod() {
        return fretentionPeriod;
    }

    public void setFretentionPeriod(String fretentionPeriod) {
        this.fretentionPeriod = fretentionPeriod;
    }

    public String getFtypeNo() {
        return ftypeNo;
    }

    public void setFtypeNo(String ftypeNo) {
        this.ftypeNo = ftypeNo;
    }

    public String getFcaseNo() {
        return fcaseNo;
    }

    public void setFcaseNo(String fcaseNo) {
        this.fcaseNo = fcaseNo;
    }

    public String getFarchiveNum() {
        return farchiveNum;
    }

    public void setFarchiveNum(String farchiveNum) {
        this.farchiveNum = farchiveNum;
    }

    public String getFmonth() {
        return fmonth;
    }

    public void setFmonth(String fmonth) {
        this.fmonth = fmonth;
    }

    public String getFcurrency() {
        return fcurrency;
    }

    public void setFcurrency(String fcurrency) {
        this.fcurrency = fcurrency;
    }

    public String getFremark() {
        return fremark;
    }

    public void setFremark(String fremark) {
        this.fremark = fremark;
    }

    public String getFarchivist() {
        return farchivist;
    }

    public void setFarchivist(String farchivist) {
        this.farchivist = farchivist;
    }

    /**
     * fastjson writes this date with the pattern yyyy-MM-dd, so any time of day is dropped from
     * the output; the annotation sits on the getter, so it governs writing.
     */
    @JSONField(format = "yyyy-MM-dd")
    public Date getFarchiveDate() {
        return farchiveDate;
    }

    /**
     * The Date object is stored as passed, not copied, so a caller that later changes it also
     * changes this entity's value.
     */
    public void setFarchiveDate(Date farchiveDate) {
        this.farchiveDate = farchiveDate;
    }

    public String getFfileNo() {
        return ffileNo;
    }

    public void setFfileNo(String ffileNo) {
        this.ffileNo = ffileNo;
    }

    public String getFfileTitle() {
        return ffileTitle;
    }

    public void setFfileTitle(String ffileTitle) {
        this.ffileTitle = ffileTitle;
    }

    public String getFtopic() {
        return ftopic;
    }

    public void setFtopic(String ftopic) {
        this.ftopic = ftopic;
    }

    public String getFauditing() {
        return fauditing;
    }

    public void setFauditing(String fauditing) {
        this.fauditing = fauditing;
    }

    /**
     * Secret level, open sign and storage form are free text; no set of allowed values is enforced
     * here.
     */
    public String getFsecretLevel() {
        return fsecretLevel;
    }

    public void setFsecretLevel(String fsecretLevel) {
        this.fsecretLevel = fsecretLevel;
    }

    public String getFopenSign() {
        return fopenSign;
    }

    public void setFopenSign(String fopenSign) {
        this.fopenSign = fopenSign;
    }

    public String getFstorageForm() {
        return fstorageForm;
    }

    public void setFstorageForm(String fstorageForm) {
        this.fstorageForm = fstorageForm;
    }

    public String getFpersonResponsible() {
        return fpersonResponsible;
    }

    public void setFpersonResponsible(String fpersonResponsible) {
        this.fpersonResponsible = fpersonResponsible;
    }

    /**
     * Another getter without the f prefix, so the JSON key is fileCombinationType.
     */
    public String getFileCombinationType() {
        return fileCombinationType;
    }

    public void setFileCombinationType(String fileCombinationType) {
        this.fileCombinationType = fileCombinationType;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFpage() {
        return fpage;
    }

    public void setFpage(String fpage) {
        this.fpage = fpage;
    }

    public String getFlanguages() {
        return flanguages;
    }

    public void setFlanguages(String flanguages) {
        this.flanguages = flanguages;
    }

    /**
     * Returns the stored list itself, so a caller that adds items changes this entity; the list is
     * null until set.
     */
    public List<DeliverFileDataEntity> getFfileData() {
        return ffileData;
    }

    /**
     * The list is kept by reference, not copied; an empty list and null stay distinct values.
     */
    public void setFfileData(List<DeliverFileDataEntity> ffileData) {
        this.ffileData = ffileData;
    }

    /**
     * Gives the JSON key fileEntityRelation, without the f prefix. Each item links two files by
     * identifier, and nothing here checks that those identifiers match items in ffileData.
     */
    public List<DeliverFileEntityRelation> getFileEntityRelation() {
        return fileEntityRelation;
    }

    public void setFileEntityRelation(List<DeliverFileEntityRelation> fileEntityRelation) {
        this.fileEntityRelation = fileEntityRelation;
    }
}
