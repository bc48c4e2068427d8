/*
 * Holds one catalogue record as a flat, serializable set of mostly string fields, plus two lists
 * and a receiver configuration object that are set only through setters. The static toEntity
 * factory is the one place that fills it from a platform DynamicObject. It copies plain strings,
 * formats dates into fixed text patterns, resolves referenced objects to their names, and turns
 * stored codes into display names through DeliverUtil and the EafcVolumeConstant enums. Fields
 * that toEntity does not touch stay null until a caller sets them. Every other method only stores
 * or returns a value.
 */
package kd.eafc.fm.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 卷内目录
 *
 */

public class VolumeCatalogueEntity implements Serializable {
   /**
    * 载体编号
    */
   private String carrierNumber;
   //导出内容时间范围
   private String currentTime;
   /**
    * 立卷机构代码
    */
   private String arcOrgNumber;

   /**
    * 档案文号
    */
   private String archiveNum;

   /**
    * 案卷题名
    */
   private String volumeName;
   /**
    * 年度
    */
   private String year;


   /**
    * 业务类型
    */
   private String businessNumber;

   /**
    * Filled by toEntity from the name of the referenced business object, while businessNumber
    * beside it is not set there and is left for callers.
    */
   private String businessName;
   /**
    * 保管期限
    */
   private String storagePeriod;

   /**
    * 保管期限 英文
    */
   private String storagePeriodEnglish;

   /**
    * 件数
    */
   private String volume;

   /**
    * Not read from the DynamicObject in toEntity, so it is null unless a caller sets it.
    */
   private String reqId;
   /**
    * 密级
    */
   private String encryptType;

   /**
    * 立卷机构名称
    */
   private String arcOrgName;


   /**
    * Both display strings are copied unchanged from their stored columns in toEntity, with no
    * formatting or null handling.
    */
   private String bookTotalShow;
   /**
    * Filled the same way as bookTotalShow, from its own stored column.
    */
   private String bookShow;
   /**
    * 所附凭证止时间
    */
   private String billDateEnd;
   /**
    * 所附凭证起时间
    */
   private String billDateStart;
   /**
    * 所附凭证号范围
    */
   private String billNumRange;

   /**
    * 卷内文件数量
    */
   private Integer fileCount;

   /**
    * 页数
    */
   private Integer pageCount;

   /**
    * 立卷人
    */
   private String volumeUser;

   /**
    * 立卷时间
    */
   private String volumeTime;

   /**
    * 结束时间
    */
   private String expireTime;

   /**
    * 卷内目录录入人
    */
   private String recordPerson;

   /**
    * 卷内目录录入时间
    */
   private String recordTime;

   /**
    * Declared as Integer but filled in toEntity from getInt, so a record built there always
    * carries an autoboxed value rather than null.
    */
   private Integer boxCount;

   /**
    * 盒号
    */
   private String boxNumber;
   /**
    * 存放地点
    */
   private String shelfLocationName;
   /**
    * 存放地点
    */
   private String shelfLocationNumber;
   /**
    * 描述信息
    */
   private String desc;
   /**
    * 卷内目录id
    */
   private String catalogue;

   /**
    * 月份
    */
   private String month;

   /**
    * 实体状态
    */
   private String entityStatus;

   /**
    * 案卷id
    */
   private String volumeId;

    //交付文件号码
    private String noticeSignCode;

    // 文件相对路径
    private String volumeRelativeAddress;

    // 导出结果信息
    private String status;

    // 异常说明
    private String reason;


    /**
     * Not set in toEntity; it only changes through its setter.
     */
    private String testDesc;

    // 生成时间
    private Date startTime;

    // 执行时长（秒）
    private String executionTime;

    /**
     * Package-private rather than private, so classes in the same package can reach the list
     * directly as well as through its accessors. It starts as null with no default list.
     */
    List<BaseBillCatalogueEntity> itemEntityList;

    /**
     * Not populated in toEntity; it only holds whatever object is handed to the setter.
     */
    private ReceiverConfigEntity receiverConfigEntity;

    /**
     * Package-private like itemEntityList, and likewise null until a list is assigned.
     */
    List<TaskFileEntity> taskFileEntities;

    //生单时间
    private String eepCreateTime;

    //外部流程单业务类型编号
    private String combineType;
    //---------外部流程单生成字段---------------
    //申请人id
    private String userId;
    //申请人名称
    private String userName;
    //申请人部门
    private String userDeptName;
    //预约单号
    private String applyNo;
    //activity id
    private Long taskId;
    //收集单任务编号
    private String taskNo;
    /**
     * This field and the size and count fields below are filled only through setters; the two
     * sizes are kept as text rather than numbers.
     */
    private String deliverMode;
    private String totalFileSize;
    private String currentFileSize;
    /**
     * Boxed Integer, so an unset count reads as null rather than zero.
     */
    private Integer currentFileCount;
    /**
     * Boxed Integer that stays null until set, unlike the counts toEntity fills from getInt.
     */
    private Integer batchNumber;

    /**
     * Not derived from any other field here; it holds whatever the caller supplies.
     */
    private String uniqueCode;

    /**
     * Not set in toEntity.
     */
    private String bookTypeName;

    /**
     * This organisation number and the name below are set only through setters and are separate
     * from arcOrgNumber and arcOrgName.
     */
    private String generalOrgNo;

    private String generalOrgName;

    /**
     * Kept as a string, so any date format is decided by whoever sets it.
     */
    private String deliverDate;

    /**
     * The three type and category numbers here are set only through their setters.
     */
    private String categoryNumber;

    private String archiveTypeNumber;

    private String categoryTypeNumber;

    // 接收部门
    private String receiverDept;
    // 审核人
    private String examinerName;
    // 来源类别
    private String categoryDesc;
    // 归档文件类别
    private String archiveTypeDesc;

    // 单据编号
    private String fileName;
    // 来源系统
    private String fileAddress;
    // 数据类型
    private String outputType;

    /**
     * All accessors from here on store or return the field reference as is. Lists and the Date
     * returned are the same objects held by the entity, so changing them through a caller changes
     * this entity too.
     */
    public String getCarrierNumber() {
        return carrierNumber;
    }

    public void setCarrierNumber(String carrierNumber) {
        this.carrierNumber = carrierNumber;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public String getArcOrgNumber() {
        return arcOrgNumber;
    }

    public void setArcOrgNumber(String arcOrgNumber) {
        this.arcOrgNumber = arcOrgNumber;
    }

    public String getArchiveNum() {
        return archiveNum;
    }

    public void setArchiveNum(String archiveNum) {
        this.archiveNum = archiveNum;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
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

    public String getStoragePeriod() {
        return storagePeriod;
    }

    public void setStoragePeriod(String storagePeriod) {
        this.storagePeriod = storagePeriod;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public String getArcOrgName() {
        return arcOrgName;
    }

    public void setArcOrgName(String arcOrgName) {
        this.arcOrgName = arcOrgName;
    }

    public String getBookTotalShow() {
        return bookTotalShow;
    }

    public void setBookTotalShow(String bookTotalShow) {
        this.bookTotalShow = bookTotalShow;
    }

    public String getBookShow() {
        return bookShow;
    }

    public void setBookShow(String bookShow) {
        this.bookShow = bookShow;
    }

    public String getBillDateEnd() {
        return billDateEnd;
    }

    public void setBillDateEnd(String billDateEnd) {
        this.billDateEnd = billDateEnd;
    }

    public String getBillDateStart() {
        return billDateStart;
    }

    public void setBillDateStart(String billDateStart) {
        this.billDateStart = billDateStart;
    }

    public String getBillNumRange() {
        return billNumRange;
    }

    public void setBillNumRange(String billNumRange) {
        this.billNumRange = billNumRange;
    }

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

    public String getVolumeUser() {
        return volumeUser;
    }

    public void setVolumeUser(String volumeUser) {
        this.volumeUser = volumeUser;
    }

    public String getVolumeTime() {
        return volumeTime;
    }

    public void setVolumeTime(String volumeTime) {
        this.volumeTime = volumeTime;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public String getRecordPerson() {
        return recordPerson;
    }

    public void setRecordPerson(String recordPerson) {
        this.recordPerson = recordPerson;
    }

    public String getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    public Integer getBoxCount() {
        return boxCount;
    }

    public void setBoxCount(Integer boxCount) {
        this.boxCount = boxCount;
    }

    public String getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(String boxNumber) {
        this.boxNumber = boxNumber;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCatalogue() {
        return catalogue;
    }

    public void setCatalogue(String catalogue) {
        this.catalogue = catalogue;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    /**
     * Returns the held list itself, which may be null if it was never set.
     */
    public List<BaseBillCatalogueEntity> getItemEntityList() {
        return itemEntityList;
    }

    public void setItemEntityList(List<BaseBillCatalogueEntity> itemEntityList) {
        this.itemEntityList = itemEntityList;
    }

    public ReceiverConfigEntity getReceiverConfigEntity() {
        return receiverConfigEntity;
    }

    public void setReceiverConfigEntity(ReceiverConfigEntity receiverConfigEntity) {
        this.receiverConfigEntity = receiverConfigEntity;
    }

    public String getTestDesc() {
        return testDesc;
    }

    public void setTestDesc(String testDesc) {
        this.testDesc = testDesc;
    }

    /**
     * Unlike most time fields, which toEntity stores as formatted text, this one keeps a
     * java.util.Date.
     */
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * A string, so the number of seconds is stored as text.
     */
    public String getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(String executionTime) {
        this.executionTime = executionTime;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNoticeSignCode() {
        return noticeSignCode;
    }

    public void setNoticeSignCode(String noticeSignCode) {
        this.noticeSignCode = noticeSignCode;
    }

    public String getVolumeRelativeAddress() {
        return volumeRelativeAddress;
    }

    public void setVolumeRelativeAddress(String volumeRelativeAddress) {
        this.volumeRelativeAddress = volumeRelativeAddress;
    }

    /**
     * Returns the held list directly, null when nothing was assigned.
     */
    public List<TaskFileEntity> getTaskFileEntities() {
        return taskFileEntities;
    }

    public void setTaskFileEntities(List<TaskFileEntity> taskFileEntities) {
        this.taskFileEntities = taskFileEntities;
    }

    public String getEepCreateTime() {
        return eepCreateTime;
    }

    public void setEepCreateTime(String eepCreateTime) {
        this.eepCreateTime = eepCreateTime;
    }

    public String getCombineType() {
        return combineType;
    }

    public void setCombineType(String combineType) {
        this.combineType = combineType;
    }

    public String getShelfLocationName() {
        return shelfLocationName;
    }

    public void setShelfLocationName(String shelfLocationName) {
        this.shelfLocationName = shelfLocationName;
    }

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

    public String getApplyNo() {
        return applyNo;
    }

    public void setApplyNo(String applyNo) {
        this.applyNo = applyNo;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    public String getDeliverMode() {
        return deliverMode;
    }

    public void setDeliverMode(String deliverMode) {
        this.deliverMode = deliverMode;
    }

    public String getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(String totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public String getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(String currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public Integer getCurrentFileCount() {
        return currentFileCount;
    }

    public void setCurrentFileCount(Integer currentFileCount) {
        this.currentFileCount = currentFileCount;
    }

    public Integer getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(Integer batchNumber) {
        this.batchNumber = batchNumber;
    }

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

    public String getUserDeptName() {
        return userDeptName;
    }

    public void setUserDeptName(String userDeptName) {
        this.userDeptName = userDeptName;
    }

    public String getDeliverDate() {
        return deliverDate;
    }

    public void setDeliverDate(String deliverDate) {
        this.deliverDate = deliverDate;
    }

    public String getEntityStatus() {
        return entityStatus;
    }

    public void setEntityStatus(String entityStatus) {
        this.entityStatus = entityStatus;
    }

    public String getShelfLocationNumber() {
        return shelfLocationNumber;
    }

    public void setShelfLocationNumber(String shelfLocationNumber) {
        this.shelfLocationNumber = shelfLocationNumber;
    }

    public String getCategoryNumber() {
        return categoryNumber;
    }

    public void setCategoryNumber(String categoryNumber) {
        this.categoryNumber = categoryNumber;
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

    public String getStoragePeriodEnglish() {
        return storagePeriodEnglish;
    }

    public void setStoragePeriodEnglish(String storagePeriodEnglish) {
        this.storagePeriodEnglish = storagePeriodEnglish;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    /**
     * The businessDesc field is declared after its accessors, which Java allows anywhere in the
     * class body.
     */
    public String getBusinessDesc() {
        return businessDesc;
    }

    public void setBusinessDesc(String businessDesc) {
        this.businessDesc = businessDesc;
    }

    /**
     * Not filled in toEntity; it is set only through setBusinessDesc.
     */
    private String businessDesc;

    public String getReceiverDept() {
        return receiverDept;
    }

    public void setReceiverDept(String receiverDept) {
        this.receiverDept = receiverDept;
    }

    public String getExaminerName() {
        return examinerName;
    }

    public void setExaminerName(String examinerName) {
        this.examinerName = examinerName;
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

    /**
     * Builds a new entity from one DynamicObject row. It reads columns by their stored keys,
     * formats dates through DateUtils, and maps codes to names. Optional references and codes are
     * guarded so that a blank value leaves the target field null. Fields with no matching read
     * here, such as carrierNumber, arcOrgNumber, fileCount, reqId and the two lists, come back
     * null.
     */
    public static VolumeCatalogueEntity toEntity(DynamicObject dy) {
        VolumeCatalogueEntity entity = new VolumeCatalogueEntity();
        entity.setArchiveNum(dy.getString("eafc_archivenum"));
        entity.setVolumeName(dy.getString("eafc_volume_name"));
        // The "yyyy" pattern keeps only the four-digit year of the stored date, so month and day
        // are dropped from year.
        entity.setYear(DateUtils.format(dy.getDate("eafc_year"), "yyyy"));
        // The business reference is dereferenced without the null check used for shelf location
        // and examiner. A row without it makes this line throw NullPointerException before any
        // later field is set.
        entity.setBusinessName(dy.getDynamicObject("eafc_eafc_business").getString("name"));
        // StringUtils.isNotEmpty is false for both null and "", so a blank storage period code
        // skips both mappings and leaves storagePeriod and storagePeriodEnglish null.
        if (StringUtils.isNotEmpty(dy.getString("eafc_eafc_storage_period"))) {
            // The Chinese display value comes from DeliverUtil.storagePeriodMapping, and the
            // English value on the next line comes from a lookup in DeliverUtil.PERIOD_MAPPING_MAP
            // using the same raw code.
            entity.setStoragePeriod(DeliverUtil.storagePeriodMapping(dy.getString("eafc_eafc_storage_period")));
            // The English value is looked up separately from the mapping above, so the two fields
            // can differ in whether they resolve for a given code.
            entity.setStoragePeriodEnglish(DeliverUtil.PERIOD_MAPPING_MAP.get(dy.getString("eafc_eafc_storage_period")));
        }
        // Copied as the raw stored string without any conversion.
        entity.setVolume(dy.getString("eafc_eafc_volume"));
        // The encryption code is resolved only when non-blank; otherwise encryptType stays null.
        if (StringUtils.isNotEmpty(dy.getString("eafc_eafc_encrypt_type"))) {
            // Converts the stored code to its enum constant and stores that constant's name, not
            // the code itself.
            entity.setEncryptType(EafcVolumeConstant.EafcEncryptType.getEnumByValue(dy.getString("eafc_eafc_encrypt_type")).getName());
        }

        // Copied straight from the stored column, with no formatting.
        entity.setBookTotalShow(dy.getString("eafc_book_total_show"));
        entity.setBookShow(dy.getString("eafc_book_show"));
        // Both bill dates use the "yyyyMMdd" pattern, giving eight digits with no separators, as
        // do the volume, expire and record times below.
        entity.setBillDateEnd(DateUtils.format(dy.getDate("eafc_billdateend"), "yyyyMMdd"));
        entity.setBillDateStart(DateUtils.format(dy.getDate("eafc_billdatestart"), "yyyyMMdd"));
        entity.setBillNumRange(dy.getString("eafc_billnumrange"));
        // getInt returns a primitive, which is boxed into the Integer field.
        entity.setPageCount(dy.getInt("eafc_pagecount"));
        entity.setVolumeUser(dy.getString("eafc_volume_user"));
        // Formatted to the same eight-digit "yyyyMMdd" text as the bill dates.
        entity.setVolumeTime(DateUtils.format(dy.getDate("eafc_volume_time"), "yyyyMMdd"));
        entity.setExpireTime(DateUtils.format(dy.getDate("eafc_expire_time"), "yyyyMMdd"));
        entity.setRecordPerson(dy.getString("eafc_record_person"));
        entity.setRecordTime(DateUtils.format(dy.getDate("eafc_record_time"), "yyyyMMdd"));
        // Boxed from getInt like pageCount.
        entity.setBoxCount(dy.getInt("eafc_boxcount"));
        entity.setBoxNumber(dy.getString("eafc_boxnumber"));

        // Description and catalogue id are copied as plain strings.
        entity.setDesc(dy.getString("eafc_eafc_desc"));
        entity.setCatalogue(dy.getString("eafc_catalogue"));
        // As with the other code fields, a blank month code leaves month null instead of calling
        // the enum lookup.
        if (StringUtils.isNotEmpty(dy.getString("eafc_month"))) {
            // Stores the name of the Month enum constant matched by the stored value.
            entity.setMonth(EafcVolumeConstant.Month.getEnumByValue(dy.getString("eafc_month")).getName());
        }
        // The numeric primary key is turned into its decimal text by concatenating with an empty
        // string, so volumeId holds the id as digits.
        entity.setVolumeId(dy.getLong("id") + "");
        // The shelf location reference is optional. When it is null, both shelfLocationName and
        // shelfLocationNumber stay null, and when present both come from the same referenced
        // object.
        if (null != dy.getDynamicObject("eafc_shelf_location_obj")) {
            entity.setShelfLocationName(dy.getDynamicObject("eafc_shelf_location_obj").getString("name"));
            entity.setShelfLocationNumber(dy.getDynamicObject("eafc_shelf_location_obj").getString("number"));
        }

        // 实体状态
        if (StringUtils.isNotEmpty(dy.getString("eafc_eafc_eafc_entity_status"))) {
            // Stores the display name of the matched entity status enum, only reached when the
            // stored code is non-empty.
            entity.setEntityStatus(EafcVolumeConstant.EafcEafcEntityStatus.getEnumByValue(dy.getString("eafc_eafc_eafc_entity_status")).getName());
        }
        // 审核人
        if (dy.getDynamicObject("fpy_examiner") != null) {
            // The examiner's name is taken only when the fpy_examiner reference exists; otherwise
            // examinerName stays null.
            entity.setExaminerName(dy.getDynamicObject("fpy_examiner").getString("name"));
        }

        // Returns the entity with only the fields mapped above filled in. Callers needing the
        // remaining fields must set them afterwards.
        return entity;
    }

}
