/*
 * Holds the catalogue values of one archived bill as strings and numbers, mostly behind getter and
 * setter pairs. The static toEntity fills a new instance from a bill DynamicObject. It formats
 * dates as strings in fixed patterns and turns the stored codes for encryption, month, openness,
 * entity status and storage period into display names. It copies the name or number of the
 * referenced business, creator, auditor and shelf location. Fields that toEntity never touches,
 * such as the organization fields, the file list, fileTotalCnt and fileMetaDataXmlSM3, keep their
 * Java defaults until a caller uses their setters.
 */
package kd.eafc.fm.model;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.lang3.StringUtils;

public class BaseBillCatalogueEntity {
    /**
     * Left null by toEntity; only setFileMetaDataXmlSM3 gives it a value.
     */
    private String fileMetaDataXmlSM3;
    // 组织编号
    private String arcOrgNumber;
    // 组织名称
    private String arcOrgName;
    // 归档流水号
    private Integer serialNo;
    // 档号
    private String archiveNum;
    // 文件标识
    private String fileSign;
    // 当前业务单据ID
    private String billId;
    // 单据文件
    private List<FileInfoEntity> fileInfoList;
    // 文件数
    private int fileTotalCnt;
    //  当前业务单据关联的地址关系
    private String billRelativeAddress;
    // 责任人员
    private String dutyUser;
    // 时间要素-年度
    private String year;
    // 业务时间
    private String businessDate;
    // 加密属性
    private String encryptType;
    // 电子文件编号
    private String fileNames;
    // 电子档案描述
    private String desc;
    // EEP中档案的创建时间/附件最后提交时间
    private String eepCreateTime;
    // 保管期限
    private String storagePeriod;
    // 卷名
    private String volume;
    // 时间要素-月份
    private String month;
    // 业务号
    private String businessNumber;
    // 业务类型
    private String businessName;
    // 登记人
    private String register;
    // 整理时间
    private String registerTime;
    // 文件编号
    private String fileCode;
    // 主题词
    private String subjectWord;
    // 制单人
    private String creator;
    // 制单时间
    private String createTime;
    // 修改时间
    private String modifyTime;
    // 审核人
    private String auditor;
    // 审核时间
    private String auditTime;
    // 开放状态
    private String openLog;
    // 业务状态
    private String entityStatus;
    // 件数
    private Integer fileCount;
    // 页数
    private Integer pageCount;
    // 箱号
    private String boxNumber;
    // 库位
    private String shelfLocationName;
    // 库位编号
    private String shelfLocationNumber;
    // 组卷方式
    private String combineType;
    // 唯一码
    private String uniqueCode;
    // 档案对象类型
    private String bookTypeName;
    // 登录用户ID
    private String userId;
    // 登录用户姓名
    private String userName;
    // 业务标记
    private String businessTag;
    // 卷内档案件数
    private String volumeArchiveNum;
    // 档案门类编号
    private String categoryNumber;
    // 档案类型编号
    private String archiveTypeNumber;
    // 档案门类类型编号
    private String categoryTypeNumber;
    // 保管期限的英文编号
    private String storagePeriodEnglish;
    // 档案原件所属单位代号
    private String generalOrgNo;
    // 档案原件所属组织名称
    private String generalOrgName;
    // 业务描述
    private String businessDesc;
    // 接收部门
    private String receiverDept;
    // 号证件编号
    private String voucherNum;
    // 档案门类描述
    private String categoryDesc;
    // 档案类型描述
    private String archiveTypeDesc;
    /**
     * Set by toEntity to the clock time at conversion in the pattern yyyy-MM-dd HH:mm:ss, not to
     * any time stored on the bill.
     */
    private String currentTime;

    /**
     * A primitive int, so it reads 0 rather than null when nothing has set it, and toEntity does
     * not set it, unlike the boxed fileCount.
     */
    public int getFileTotalCnt() {
        return fileTotalCnt;
    }

    public void setFileTotalCnt(int fileTotalCnt) {
        this.fileTotalCnt = fileTotalCnt;
    }

    public String getFileMetaDataXmlSM3() {
        return fileMetaDataXmlSM3;
    }

    public void setFileMetaDataXmlSM3(String fileMetaDataXmlSM3) {
        this.fileMetaDataXmlSM3 = fileMetaDataXmlSM3;
    }

    public Integer getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(Integer serialNo) {
        this.serialNo = serialNo;
    }

    public String getArchiveNum() {
        return archiveNum;
    }

    public void setArchiveNum(String archiveNum) {
        this.archiveNum = archiveNum;
    }

    public String getFileSign() {
        return fileSign;
    }

    public void setFileSign(String fileSign) {
        this.fileSign = fileSign;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    /**
     * Returns the list reference that was set, not a copy, so changes made through the returned
     * list show in this entity; toEntity leaves it null.
     */
    public List<FileInfoEntity> getFileInfoList() {
        return fileInfoList;
    }

    public void setFileInfoList(List<FileInfoEntity> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }

    public String getBillRelativeAddress() {
        return billRelativeAddress;
    }

    public void setBillRelativeAddress(String billRelativeAddress) {
        this.billRelativeAddress = billRelativeAddress;
    }

    public String getDutyUser() {
        return dutyUser;
    }

    public void setDutyUser(String dutyUser) {
        this.dutyUser = dutyUser;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    /**
     * Holds the display name of the EncryptType entry for the bill's eafc_encrypt_type code, or
     * null when that code was empty.
     */
    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public String getFileNames() {
        return fileNames;
    }

    public void setFileNames(String fileNames) {
        this.fileNames = fileNames;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getArcOrgNumber() {
        return arcOrgNumber;
    }

    public void setArcOrgNumber(String arcOrgNumber) {
        this.arcOrgNumber = arcOrgNumber;
    }

    public String getArcOrgName() {
        return arcOrgName;
    }

    public void setArcOrgName(String arcOrgName) {
        this.arcOrgName = arcOrgName;
    }

    public String getEepCreateTime() {
        return eepCreateTime;
    }

    public void setEepCreateTime(String eepCreateTime) {
        this.eepCreateTime = eepCreateTime;
    }

    /**
     * The mapped storage-period value; getStoragePeriodEnglish further down holds the English code
     * derived from the same stored value.
     */
    public String getStoragePeriod() {
        return storagePeriod;
    }

    public void setStoragePeriod(String storagePeriod) {
        this.storagePeriod = storagePeriod;
    }

    public String getCategoryNumber() {
        return categoryNumber;
    }

    public void setCategoryNumber(String categoryNumber) {
        this.categoryNumber = categoryNumber;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    /**
     * Display name of the ArcMonth entry for eafc_arc_month, or null when the bill had no month
     * code.
     */
    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getBusinessNumber() {
        return businessNumber;
    }

    public void setBusinessNumber(String businessNumber) {
        this.businessNumber = businessNumber;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getRegister() {
        return register;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public String getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(String registerTime) {
        this.registerTime = registerTime;
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getSubjectWord() {
        return subjectWord;
    }

    public void setSubjectWord(String subjectWord) {
        this.subjectWord = subjectWord;
    }

    /**
     * Name of the creator user, or null when the bill has no creator reference; auditor follows
     * the same rule.
     */
    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public String getAuditTime() {
        return auditTime;
    }

    public void setAuditTime(String auditTime) {
        this.auditTime = auditTime;
    }

    public String getEntityStatus() {
        return entityStatus;
    }

    public void setEntityStatus(String entityStatus) {
        this.entityStatus = entityStatus;
    }

    /**
     * Boxed Integer values that toEntity fills through getInt, from eafc_filecount here and
     * eafc_pagecount for pageCount.
     */
    public Integer getFileCount() {
        return fileCount;
    }

    public void setFileCount(Integer fileCount) {
        this.fileCount = fileCount;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public String getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(String boxNumber) {
        this.boxNumber = boxNumber;
    }

    /**
     * The shelf location name and number come from the same eafc_shelf_location_obj reference, so
     * after toEntity they are either both filled or both null.
     */
    public String getShelfLocationName() {
        return shelfLocationName;
    }

    public void setShelfLocationName(String shelfLocationName) {
        this.shelfLocationName = shelfLocationName;
    }

    public String getOpenLog() {
        return openLog;
    }

    public void setOpenLog(String openLog) {
        this.openLog = openLog;
    }

    public String getCombineType() {
        return combineType;
    }

    public void setCombineType(String combineType) {
        this.combineType = combineType;
    }

    /**
     * Like combineType and bookTypeName, the unique code is not read from the bill, and only its
     * setter fills it.
     */
    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getBookTypeName() {
        return bookTypeName;
    }

    public void setBookTypeName(String bookTypeName) {
        this.bookTypeName = bookTypeName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The login user id and name are not taken from the bill by toEntity; they hold only what
     * callers pass to these setters.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getBusinessTag() {
        return businessTag;
    }

    public void setBusinessTag(String businessTag) {
        this.businessTag = businessTag;
    }

    public String getShelfLocationNumber() {
        return shelfLocationNumber;
    }

    public void setShelfLocationNumber(String shelfLocationNumber) {
        this.shelfLocationNumber = shelfLocationNumber;
    }

    public String getVolumeArchiveNum() {
        return volumeArchiveNum;
    }

    public void setVolumeArchiveNum(String volumeArchiveNum) {
        this.volumeArchiveNum = volumeArchiveNum;
    }

    public String getArchiveTypeNumber() {
        return archiveTypeNumber;
    }

    public void setArchiveTypeNumber(String archiveTypeNumber) {
        this.archiveTypeNumber = archiveTypeNumber;
    }

    public String getCategoryTypeNumber() {
        return categoryTypeNumber;
    }

    public void setCategoryTypeNumber(String categoryTypeNumber) {
        this.categoryTypeNumber = categoryTypeNumber;
    }

    /**
     * Can be null even after toEntity set it, because a plain map lookup returns null when the
     * stored period has no entry in PERIOD_MAPPING_MAP.
     */
    public String getStoragePeriodEnglish() {
        return storagePeriodEnglish;
    }

    public void setStoragePeriodEnglish(String storagePeriodEnglish) {
        this.storagePeriodEnglish = storagePeriodEnglish;
    }

    /**
     * The original-unit code and name are not set by toEntity, nor are the business description,
     * receiving department, voucher number or category and archive-type descriptions below.
     */
    public String getGeneralOrgNo() {
        return generalOrgNo;
    }

    public void setGeneralOrgNo(String generalOrgNo) {
        this.generalOrgNo = generalOrgNo;
    }

    public String getGeneralOrgName() {
        return generalOrgName;
    }

    public void setGeneralOrgName(String generalOrgName) {
        this.generalOrgName = generalOrgName;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getBusinessDesc() {
        return businessDesc;
    }

    public void setBusinessDesc(String businessDesc) {
        this.businessDesc = businessDesc;
    }

    public String getReceiverDept() {
        return receiverDept;
    }

    public void setReceiverDept(String receiverDept) {
        this.receiverDept = receiverDept;
    }

    public String getVoucherNum() {
        return voucherNum;
    }

    public void setVoucherNum(String voucherNum) {
        this.voucherNum = voucherNum;
    }

    public String getCategoryDesc() {
        return categoryDesc;
    }

    public void setCategoryDesc(String categoryDesc) {
        this.categoryDesc = categoryDesc;
    }

    public String getArchiveTypeDesc() {
        return archiveTypeDesc;
    }

    public void setArchiveTypeDesc(String archiveTypeDesc) {
        this.archiveTypeDesc = archiveTypeDesc;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * Reads each value by a fixed property name on the bill object, so a renamed bill property
     * must be renamed here too. Each coded field is checked with isNotEmpty before its enum
     * lookup, so an empty code leaves the target field null rather than passing an empty value to
     * getEnumByValue.
     */
    public static BaseBillCatalogueEntity toEntity(DynamicObject dy) {
        BaseBillCatalogueEntity entity = new BaseBillCatalogueEntity();
        entity.setSerialNo(dy.getInt("eafc_volume_serial_no"));
        entity.setArchiveNum(dy.getString("eafc_archivenum"));
        entity.setFileSign(dy.getString("eafc_file_sign"));
        // Appending "" turns the long id into its decimal text, so id 1001 becomes "1001".
        entity.setBillId(dy.getLong("id") + "");
        entity.setDutyUser(dy.getString("eafc_duty_user"));
        // The "yyyy" pattern keeps only the year of the archive-year date, while register, create,
        // modify and audit dates below use "yyyyMMdd".
        entity.setYear(DateUtils.format(dy.getDate("eafc_arc_year"), "yyyy"));
        // Stores the enum entry's name rather than the raw code; month, open log and entity status
        // are resolved the same way from their own enums.
        if (StringUtils.isNotEmpty(dy.getString("eafc_encrypt_type"))) {
            entity.setEncryptType(EafcBaseBillConstant.EncryptType.getEnumByValue(dy.getString("eafc_encrypt_type")).getName());
        }
        entity.setDesc(dy.getString("eafc_desc"));
        if (StringUtils.isNotEmpty(dy.getString("eafc_storage_period"))) {
            // Both storage fields derive from the same raw eafc_storage_period value:
            // DeliverUtil.storagePeriodMapping gives the stored value, and PERIOD_MAPPING_MAP
            // gives the English code.
            entity.setStoragePeriod(DeliverUtil.storagePeriodMapping(dy.getString("eafc_storage_period")));
            entity.setStoragePeriodEnglish(DeliverUtil.PERIOD_MAPPING_MAP.get(dy.getString("eafc_storage_period")));
        }
        entity.setVolume(dy.getString("eafc_volume"));
        if (StringUtils.isNotEmpty(dy.getString("eafc_arc_month"))) {
            entity.setMonth(EafcBaseBillConstant.ArcMonth.getEnumByValue(dy.getString("eafc_arc_month")).getName());
        }
        // Copies the name property of the object referenced by eafc_business.
        entity.setBusinessName(dy.getDynamicObject("eafc_business").getString("name"));
        entity.setRegister(dy.getString("eafc_register"));
        entity.setRegisterTime(DateUtils.format(dy.getDate("eafc_register_time"), "yyyyMMdd"));
        entity.setFileCode(dy.getString("eafc_file_code"));
        entity.setSubjectWord(dy.getString("eafc_subjectword"));
        // Creator and auditor are user references, and a name is copied only when the reference is
        // present.
        if (null != dy.getDynamicObject("creator")) {
            entity.setCreator(dy.getDynamicObject("creator").getString("name"));
        }
        entity.setCreateTime(DateUtils.format(dy.getDate("createtime"), "yyyyMMdd"));
        entity.setModifyTime(DateUtils.format(dy.getDate("modifytime"), "yyyyMMdd"));
        if (null != dy.getDynamicObject("auditor")) {
            entity.setAuditor(dy.getDynamicObject("auditor").getString("name"));
        }
        entity.setAuditTime(DateUtils.format(dy.getDate("auditdate"), "yyyyMMdd"));
        if (StringUtils.isNotEmpty(dy.getString("eafc_open_log"))) {
            entity.setOpenLog(EafcBaseBillConstant.OpenLog.getEnumByValue(dy.getString("eafc_open_log")).getName());
        }
        if (StringUtils.isNotEmpty(dy.getString("eafc_entity_status"))) {
            entity.setEntityStatus(EafcBaseBillConstant.EntityStatus.getEnumByValue(dy.getString("eafc_entity_status")).getName());
        }
        // File and page counts come from getInt on eafc_filecount and eafc_pagecount.
        entity.setFileCount(dy.getInt("eafc_filecount"));
        entity.setPageCount(dy.getInt("eafc_pagecount"));
        entity.setBoxNumber(dy.getString("eafc_box_no"));
        // Name and number are both read from one shelf-location reference, only when that
        // reference exists.
        if (null != dy.getDynamicObject("eafc_shelf_location_obj")) {
            entity.setShelfLocationName(dy.getDynamicObject("eafc_shelf_location_obj").getString("name"));
            entity.setShelfLocationNumber(dy.getDynamicObject("eafc_shelf_location_obj").getString("number"));
        }
        // Stamps the conversion time, so two calls on the same bill give different currentTime
        // values.
        entity.setCurrentTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        return entity;
    }
}
