/*
 * Runs as a scheduled task that builds an archive hand-over package for one general archive across
 * a range of monthly periods, uploads it as a zip, and tracks progress in an eafc_download_mag
 * record. execute reads the parameters, creates a temporary folder tree named by a UUID, saves the
 * progress record, and then calls generateFile once for each month from the start period through
 * the end period. For each voucher in a month, generateFile makes a folder, downloads the
 * attachments of the voucher, its bills, the bills' invoices, its bank receipts and its own
 * invoices, and renders an XML file from a FreeMarker template. The helper methods share a running
 * businessSort counter, the per-voucher detail and relation lists, and fileNumList, whose size
 * becomes the package's file count. execute then writes a description XML, zips the folder, and
 * uploads the zip; its finally block deletes the temporary tree and marks the record as finished
 * or failed.
 */
package kd.eafc.fm.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.base.EafcVoucherConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.fm.model.DeliverCatalogEntity;
import kd.eafc.fm.model.DeliverFileDataEntity;
import kd.eafc.fm.model.DeliverFileEntityRelation;
import kd.eafc.fm.model.DeliverFileInfoEntity;
import kd.eafc.fm.model.DeliverVoucherEntity;
import kd.eafc.fm.model.DeliverVoucherItemEntity;

/**
 * 档案移交任务
 */
public class DeliverPlanTask extends AbstractTask {
    /**
     * Static so the static helpers zipFile, compressedFile and deleteAll can log through it as
     * well.
     */
    private static final Log log = LogFactory.getLog(DeliverPlanTask.class);

    /**
     * Operating user, loaded in execute from the optUserId parameter and stored on the progress
     * record. It stays null if no user has that id, and the log call that reads its primary key
     * then throws into execute's catch block.
     */
    private DynamicObject userOptDyObj;
    /**
     * Taken from the forgId parameter; in this code it is only written to a log line.
     */
    private Long orgId;
    /**
     * Shared attachment file service. It reads every source attachment by URL and also receives
     * the finished zip upload.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * Local working directory. Each run creates its own UUID-named subfolder here, so concurrent
     * runs do not write into the same tree.
     */
    private final String APP_NUMBERPATH = FileUtils.getDownLoadDir("DELIVER_DOWNLOAD");
    /**
     * Prefix of the upload path on the file server; a fresh UUID and the zip file name are
     * appended to it for each upload.
     */
    private final String fileserver_save_path = EafcUtil.getInvoiceDir("VOUCHER_DOWNLOAD");
    /**
     * Id of the progress record saved in execute; the finally block reloads the record by this id
     * to write the final status.
     */
    private Long downMagId;
    /**
     * Appended both when the zip is written and when it is located again for upload, so the two
     * names always match.
     */
    private static final String ZIP_FILE_SUFFIX = ".zip";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String errMsg = null;
        String uploadId = null;
        // Starts true and is cleared only in the catch block; the finally block uses it to choose
        // between the success fields and the failure fields.
        AtomicBoolean downloadAtom = new AtomicBoolean(true);
        // Declared outside the try block so finally can delete whatever was created. It stays null
        // if the failure happened before the path was assigned, and then nothing is deleted.
        String rootDirPath = null;
        try{
            // step1 读取参数
            Long userOptIdLong = Long.parseLong(map.get("optUserId") + "");
            // The cast requires forgId to already be a Long. optUserId, in contrast, is parsed
            // from its string form, so any numeric or string value is accepted there.
            this.orgId = (Long) map.get("forgId");

            // Only id, name and number are loaded, because the user object is just stored as a
            // reference and logged.
            DynamicObject[] userObjs = BusinessDataServiceHelper.load("bos_user","id,name,number", new QFilter("id", "=", userOptIdLong).toArray());
            if (userObjs != null && userObjs.length > 0) {
                userOptDyObj = userObjs[0];
            }
            log.info("进入导出方法, 组织id :{} ,用户pk: {}", this.orgId, userOptDyObj.getPkValue());

            Object deliverPlanId = map.get("deliverPlanId");
            // formId names the entity type of the plan. The plan supplies the period bounds and
            // the archive reference read below.
            DynamicObject deliverPlanObject = BusinessDataServiceHelper.loadSingle(deliverPlanId, map.get("formId") + "");

            // Both bounds are reduced to yyyy-MM so that YearMonth.parse can read them later; the
            // day of month is dropped on purpose, so a whole month is always covered.
            String fperiodStart = DateUtils.format(deliverPlanObject.getDate("eafc_period_start"), "yyyy-MM");
            String fperiodEnd = DateUtils.format(deliverPlanObject.getDate("eafc_period_end"), "yyyy-MM");
            // Only the archive's id is read through the reference; the full general archive is
            // then loaded to get its number, its org and its book type.
            Object generalArchiveId = deliverPlanObject.get("eafc_deliver_archive.id");
            DynamicObject eafcGeneralArchiveBase = BusinessDataServiceHelper.loadSingle(generalArchiveId, "eafc_general_archive_base");
            Object generalNo = eafcGeneralArchiveBase.get("number");
            DynamicObject eafcOrg = eafcGeneralArchiveBase.getDynamicObject("eafc_org");
            DynamicObject eafcBooktype = eafcGeneralArchiveBase.getDynamicObject("eafc_booktype");

            Date date = new Date();
            String nowDateStr = DateUtils.formatDate(date, "yyyy-MM-dd");
            // Gives the milliseconds since midnight UTC, because getTime counts from the UTC epoch
            // and is taken modulo 86,400,000. For example, 13:00:00.500 UTC gives 46,800,500, and
            // this value makes package names unique within a day.
            long dayTime = date.getTime() % (24 * 60 * 60 * 1000);

            // 1.生成uuid目录
            String uuid = UUID.randomUUID().toString();
            // A random UUID per run keeps the temporary trees of parallel runs apart, and the
            // finally block deletes the whole tree.
            rootDirPath = APP_NUMBERPATH + File.separator + uuid;
            File rootDir = FileUtils.createNewFile(rootDirPath);
            mkdir(rootDir);

            // 2. 电子档案移交信息包_当天日期_当天毫秒值
            String zipFileName = "电子档案移交信息包_" + nowDateStr + "_" + dayTime;
            // This folder becomes the content of the zip and has the same base name as the zip
            // file.
            String deliverDirPath = rootDirPath + File.separator + zipFileName;
            File deliverDir = FileUtils.createNewFile(deliverDirPath);
            mkdir(deliverDir);

            // 3. 通用档案编号文件夹
            String generalNoDirPath = deliverDirPath + File.separator + generalNo;
            // Every voucher folder is created below this archive-number folder.
            File generalNoDir = FileUtils.createNewFile(generalNoDirPath);
            mkdir(generalNoDir);
            
            // 相对路径
            String relativePath = zipFileName + File.separator + generalNo;

            // 创建打包任务
            DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject("eafc_download_mag");
            // taskId is the scheduler task id inherited from AbstractTask; it links the progress
            // record to this run.
            magDyObj.set("billno", taskId);
            magDyObj.set("eafc_name", zipFileName);
            magDyObj.set("createtime", new Date());
            magDyObj.set("modifytime", new Date());
            magDyObj.set("eafc_opt_user", userOptDyObj);
            // A new record starts at 0% with status "1"; the finally block later sets 100% and
            // status "2" on success or "3" on failure.
            magDyObj.set("eafc_taskprocess", "0%");
            magDyObj.set("eafc_taskstatus", "1");
            magDyObj.set("eafc_operation_time", 1);
            magDyObj.set("eafc_des_status", "文件生成中");
            // Saved before any files are built so that the record exists for the finally block to
            // update, and so that its generated id can be read next.
            SaveServiceHelper.save(new DynamicObject[] {magDyObj});
            
            // Read only after the save, because the id is assigned when the record is saved.
            downMagId = magDyObj.getLong("id");

            // 4. 获取期间范围,并根据每个期属循环.
            CategoryManagerHelper helper = new CategoryManagerHelper(eafcOrg.getLong("id"), eafcBooktype.getLong("id"));
            // Default category scheme for this org and book type. generateFile uses it to look up
            // category settings by each voucher's business type.
            CategoryScheme categoryScheme = helper.defaultScheme();

            YearMonth periodStart = YearMonth.parse(fperiodStart);
            YearMonth periodEnd = YearMonth.parse(fperiodEnd);

            // The set removes repeated years across months, and the list grows by one entry for
            // each attachment file written to disk.
            Set<String> fyear = new HashSet<>();
            List<String> fileNumList = new ArrayList<>();
            // compareTo below 1 means the start is not after the end, so the end month is
            // included. When start equals end there is one call; when start is after end there are
            // none, and the package then holds only the description file.
            while(periodStart.compareTo(periodEnd) < 1){
                generateFile(eafcGeneralArchiveBase, generalNo, eafcOrg, eafcBooktype, generalNoDirPath, relativePath, categoryScheme, periodStart, fyear, fileNumList);
                periodStart = periodStart.plusMonths(1);
            }

            // 5. 生成说明文档
            DeliverCatalogEntity deliverCatalogEntity = new DeliverCatalogEntity();
            deliverCatalogEntity.setFfileName(zipFileName);
            deliverCatalogEntity.setFcreateTime(nowDateStr);
            deliverCatalogEntity.setForgName(eafcOrg.getString("name"));
            // HashSet.toString gives a bracketed, comma-separated list, for example "[a, b]" for
            // two years, in no guaranteed order.
            deliverCatalogEntity.setFyear(fyear.toString());
            // Counts the attachment files copied, not the vouchers, because only the file-copy
            // paths call fileAdd.
            deliverCatalogEntity.setFfileNum(fileNumList.size());

            JSONObject catalogJson = new JSONObject();
            List<DeliverCatalogEntity> datas = new ArrayList<>();
            datas.add(deliverCatalogEntity);
            catalogJson.put("data",datas);
            // Written at the top of the delivery folder, so it sits at the root of the zip next to
            // the year folders.
            createXml(deliverDirPath + File.separator, catalogJson, "deliver_category.ftl", "说明文件.xml");

            // 6.生成zip包 (传文件打包信息)
            zipFile(deliverDirPath,rootDirPath, zipFileName, true);

            // Points at the zip just written, using the same name and suffix that zipFile built.
            File zipFile = FileUtils.createNewFile(rootDirPath + File.separator + zipFileName + ZIP_FILE_SUFFIX);

            // 获取文件流
            try (InputStream zipIn = Files.newInputStream(zipFile.toPath())){
                // A fresh UUID segment gives each upload its own path, even when two packages
                // share a file name.
                String attachmentUrl = fileserver_save_path + UUID.randomUUID().toString() + "/" + zipFile.getName();
                FileItem fileItem = new FileItem(zipFile.getName(), attachmentUrl, zipIn);
                fileItem.setCreateNewFileWhenExists(true);
                // The returned id is stored later as eafc_downloadurl on the progress record.
                uploadId = fileService.upload(fileItem);
            }
        }catch (Throwable e){
            // Catching Throwable also records errors as a failed record instead of letting them
            // escape the task; only the message is kept for the record.
            log.error("移交任务执行失败, exp:{}", e);
            downloadAtom.set(false);
            errMsg = e.getMessage();
        }finally {
            // 删除临时文件
            if (rootDirPath != null) {
                // Runs on both success and failure. The upload stream was already closed by
                // try-with-resources, so the zip is no longer in use when it is deleted.
                deleteAll(rootDirPath);
            }
            try{
                // A failure while updating the record is only logged, so the task still ends
                // normally after cleanup.
                DynamicObject downloadMag = BusinessDataServiceHelper.loadSingle(downMagId, "eafc_download_mag");
                downloadMag.set("eafc_taskprocess", "100%");
                downloadMag.set("modifytime", new Date());
                // Success stores the upload id, and failure stores the error message; both
                // branches set 100% because the run has ended either way.
                if(downloadAtom.get()){
                    downloadMag.set("eafc_downloadurl", uploadId);
                    downloadMag.set("eafc_taskstatus", "2");
                    downloadMag.set("eafc_des_status", "文件已生成");
                }else {
                    downloadMag.set("eafc_errmsg", errMsg);
                    downloadMag.set("eafc_taskstatus", "3");
                    downloadMag.set("eafc_des_status", "文件生成失败");
                }
                SaveServiceHelper.save(new DynamicObject[] {downloadMag});
            }catch (Exception e){
                // The full stack text is logged at info level.
                log.info(EafcUtil.collectExceptionStackMsg(e));
            }
        }
        
    }

    /**
     * 生成文件
     * @param eafcGeneralArchiveBase 通用档案
     * @param generalNo 通用档案编号
     * @param eafcOrg 业务组织
     * @param eafcBooktype 帐簿类型
     * @param generalNoDirPath 通用档案的路径
     * @param relativePath 相对路径
     * @param categoryScheme 类别方案
     * @param periodStart 开始期间
     * @param fyear 年份
     * @param fileNumList 文件总数
     */
    private void generateFile(DynamicObject eafcGeneralArchiveBase, Object generalNo, DynamicObject eafcOrg, DynamicObject eafcBooktype, String generalNoDirPath, String relativePath, CategoryScheme categoryScheme, YearMonth periodStart, Set<String> fyear, List<String> fileNumList) {
        // YearMonth.toString yields yyyy-MM, so the split gives the year at index 0 and the
        // two-digit month at index 1.
        String period = periodStart.toString();
        log.info("开始执行移交方案, 组织名称:{}, 期属:{}", eafcOrg.getString("name"), period);

        // 5. 通过期间获取日期范围
        String[] split = period.split("-");
        // Adds the year to execute's shared set; months of the same year add it only once.
        fyear.add(split[0]);

        // Range runs from the first day through the last day of the month, so each voucher period
        // falls into exactly one loop pass.
        Date fperiodStart = DateUtils.stringToDate(period + "-01","yyyy-MM-dd");
        Date fperiodEnd = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(period, "yyyy-MM"));

        // Selects vouchers of this month, org and book type, and leaves out those whose data
        // status is 9.
        QFilter qFilter = new QFilter("eafc_period", ">=", fperiodStart)
                .and("eafc_period", "<=", fperiodEnd)
                .and("org", "=", eafcOrg.get("id"))
                .and("eafc_book_type", "=", eafcBooktype.get("id"))
                .and("eafc_data_stauts", "!=", 9);

        // 6. 通过筛选条件获取会计凭证
        DynamicObject[] voucherArray = BusinessDataServiceHelper.load(EafcVoucherConstant.DT, EafcUtil.getAllFieldSql(EafcVoucherConstant.DT), qFilter.toArray());

        // These category values are cached across vouchers. They are recomputed only when the
        // business id changes or when the aggregation level is still empty.
        String aggregLevelStr = null;
        String catalogueNum = null;
        String storagePeriod = null;
        String categoryCode = null;
        String encryptType = null;
        long businessId = 0L;

        for (DynamicObject voucherObj : voucherArray){
            // 1. 获取聚合层级（按凭证的业务类型）
            if(StringUtils.isEmpty(aggregLevelStr) || businessId != voucherObj.getLong("eafc_business.id")){
                businessId = voucherObj.getLong("eafc_business.id");
                // 获取分类字段
                DynamicObject entry = categoryScheme.getCategoryDyObjByBusId(voucherObj.getLong("eafc_business.id"));
                // 获取类别号
                categoryCode = entry.getString("eafc_category_code");

                ManagementStandard manager = categoryScheme.getManagementStandard(voucherObj.getLong("eafc_business.id"));
                // The display text of each combo value is stored, not the raw value, so the XML
                // shows readable labels.
                aggregLevelStr = EafcUtil.getComboItemProp(EafcCategoryEditConstant.DT, "eafc_aggregation_level_g", manager.getAggregLevel() + "");
                // 获取保管年限
                storagePeriod = EafcUtil.getComboItemProp(EafcCategoryEditConstant.DT, "eafc_storage_period", entry.getString("eafc_storage_period") + "");
                // 密级
                encryptType = EafcUtil.getComboItemProp(EafcCategoryEditConstant.DT, "eafc_encrypt_type", entry.getString("eafc_encrypt_type") + "");
                // 目录号
                catalogueNum = manager.getCatalogueNum();

                log.info("聚合层次:{}, 所属目录:{}, 保管年限:{}, 类别号:{}, 密级:{}", aggregLevelStr, catalogueNum, storagePeriod, categoryCode, encryptType);
            }
            // A voucher whose business type has no aggregation level is skipped: it gets no
            // folder, no XML and no file count, and only a log line is written.
            if(StringUtils.isEmpty(aggregLevelStr)){
                log.info("聚合层级为空,请检查系统配置.");
            }else {
                // 组装DTO
                DeliverVoucherEntity deliverVoucherEntity = new DeliverVoucherEntity();
                deliverVoucherEntity.setFaggregationHierarchy(aggregLevelStr);
                deliverVoucherEntity.setFgeneralArchiveName(eafcGeneralArchiveBase.getString("name"));
                deliverVoucherEntity.setFilingUnitName(eafcOrg.getString("name"));
                // Appending an empty string converts the archive number to text whatever its
                // stored type.
                deliverVoucherEntity.setFarchiveNo(generalNo + "");
                deliverVoucherEntity.setCatalogNo(catalogueNum);
                deliverVoucherEntity.setFyear(split[0]);
                deliverVoucherEntity.setFretentionPeriod(storagePeriod);
                deliverVoucherEntity.setFtypeNo(categoryCode);
                // 案卷号
                deliverVoucherEntity.setFcaseNo(voucherObj.getString("eafc_volume"));
                // 档号
                deliverVoucherEntity.setFarchiveNum(voucherObj.getString("eafc_archivenum"));
                // 月份
                deliverVoucherEntity.setFmonth(split[1]);

                // 币别
                deliverVoucherEntity.setFcurrency(voucherObj.getString("eafc_currencyfield.name"));
                // 摘要
                deliverVoucherEntity.setFremark(voucherObj.getString("eafc_desc"));
                // 归档人
                deliverVoucherEntity.setFarchivist(voucherObj.getString("eafc_register"));
                // 归档日期
                deliverVoucherEntity.setFarchiveDate(voucherObj.getDate("eafc_register_time"));
                // 文件编号
                deliverVoucherEntity.setFfileNo(voucherObj.getString("eafc_file_code"));
                // 文件名称
                deliverVoucherEntity.setFfileTitle(voucherObj.getString("eafc_file_sign"));
                // 主题词
                deliverVoucherEntity.setFtopic(voucherObj.getString("eafc_subjectword"));
                // 审核人
                deliverVoucherEntity.setFauditing(voucherObj.getString("eafc_auditing"));
                // 密级
                deliverVoucherEntity.setFsecretLevel(encryptType);
                // 开放标识
                String fopenSign = EafcUtil.getComboItemProp(EafcVoucherConstant.DT, "eafc_open_log", voucherObj.getString("eafc_open_log"));
                deliverVoucherEntity.setFopenSign(fopenSign);
                // 存储形式
                deliverVoucherEntity.setFstorageForm(voucherObj.getString("eafc_entity_status"));
                // 责任者
                deliverVoucherEntity.setFpersonResponsible(voucherObj.getString("eafc_duty_user"));
                // 卷内文件组合方式
                String fileCombinationType = EafcUtil.getComboItemProp(EafcVoucherConstant.DT, "eafc_file_way", voucherObj.getString("eafc_file_way"));
                deliverVoucherEntity.setFileCombinationType(fileCombinationType);

                // 件数
                deliverVoucherEntity.setFnumber(voucherObj.getString("eafc_filecount"));
                // 本案卷文件页数
                deliverVoucherEntity.setFpage(voucherObj.getString("eafc_pagecount"));
                // 语种
                deliverVoucherEntity.setFlanguages("中文");

                // 7. 生成会计档案的明细信息
                List<DeliverFileEntityRelation> fileEntityRelation = new ArrayList<>();
                List<DeliverFileDataEntity> ffileData = new ArrayList<>();

                String vouchernum = voucherObj.getString("eafc_vouchernum");  // 凭证编号
                String voucherType = voucherObj.getString("eafc_voucher_type"); // 凭证字号
                // This name serves as both the voucher folder name and the XML file name.
                String voucherSign = voucherType + "_" + vouchernum;
                // 创建会计档案文件夹: 年/会计档案/凭证类/月/凭证字号_凭证编号
                String voucherPath = split[0] + File.separator + "会计档案" + File.separator + "凭证类" + File.separator + split[1] + File.separator + voucherSign;
                String voucherAbsolutePath = generalNoDirPath + File.separator + voucherPath + File.separator;
                File voucherDir = FileUtils.createNewFile(voucherAbsolutePath);
                mkdir(voucherDir);

                // This path is relative to the working root and starts with the package name; it
                // is stored in every file entry of this voucher.
                String voucherRelativePath = relativePath + File.separator + voucherPath + File.separator;

                log.info("文件夹绝对路径: {}, 相对路径:{}", voucherAbsolutePath, voucherRelativePath);

                try {
                    // Starts at 1 because the voucher row always has sort "1"; each helper
                    // increments the counter before using it. For example, two bills where the
                    // first has one invoice, plus one receipt and one voucher invoice, give: bill
                    // 2, invoice 3, bill 4, receipt 5, voucher invoice 6.
                    int businessSort = 1;

                    // 7.1 会计凭证
                    ffileData.add(voucherInfo(voucherObj, eafcOrg, eafcBooktype, period, voucherRelativePath, voucherAbsolutePath, fileNumList));
                    // 7.2 会计凭证单据
                    businessSort = billInfo(eafcOrg, eafcBooktype, period, voucherObj, ffileData, voucherAbsolutePath, voucherRelativePath, businessSort, fileEntityRelation, fileNumList);
                    // 7.3 银行回单
                    businessSort = bankInfo(eafcOrg, eafcBooktype, voucherObj, ffileData, voucherAbsolutePath, voucherRelativePath, businessSort, fileEntityRelation, fileNumList);
                    // 7.4 凭证发票
                    businessSort = voucherInvoiceInfo(eafcOrg, eafcBooktype, voucherObj, ffileData, voucherAbsolutePath, voucherRelativePath, businessSort, fileEntityRelation, fileNumList);

                    // Attached only after all four helpers finish, because each of them appends to
                    // these lists.
                    deliverVoucherEntity.setFfileData(ffileData);
                    deliverVoucherEntity.setFileEntityRelation(fileEntityRelation);
                    // 7.5 生成XML
                    JSONObject voucherJson = new JSONObject();
                    List<DeliverVoucherEntity> datas = new ArrayList<>();
                    datas.add(deliverVoucherEntity);
                    voucherJson.put("data",datas);
                    // The voucher's XML is written into its own folder, beside the attachments
                    // downloaded for it.
                    createXml(voucherAbsolutePath, voucherJson, "deliver_voucher.ftl", voucherSign + ".xml");
                }catch (Exception e){
                    log.info("生成文件失败. exp:{}", e);
                    // The rethrow is not caught inside generateFile, so one failing voucher stops
                    // the month loop and the run is marked failed through execute's catch block.
                    throw new KDBizException("生成文件失败：" + voucherSign + "，" + e.getMessage());
                }
            }
        }
    }

    /**
     * 计算数量
     * @param fileNumList 文件数量
     */
    private void fileAdd(List<String> fileNumList) {
        // Only the size of the list is ever read, so each call counts one file and the stored
        // value does not matter.
        fileNumList.add("success");
    }

    /**
     * 凭证：银行回单
     * @param eafcOrg 业务组织
     * @param eafcBooktype 账簿类型
     * @param voucherObj 凭证对象
     * @param ffileData 明细
     * @param voucherAbsolutePath 会计凭证的绝对路径
     * @param voucherRelativePath 会计凭证的相对路径
     * @param businessSort DTO排序
     * @param fileEntityRelation 文件关系
     * @param fileNumList 文件总数
     */
    private int bankInfo(DynamicObject eafcOrg, DynamicObject eafcBooktype, DynamicObject voucherObj, List<DeliverFileDataEntity> ffileData, String voucherAbsolutePath, String voucherRelativePath, int businessSort, List<DeliverFileEntityRelation> fileEntityRelation, List<String> fileNumList) throws Exception {
        // Uses a two-step lookup: the link table gives the receipt ids for this voucher, then the
        // full receipt records are loaded with their file entries.
        log.info("获取凭证回单");
        // 获取银行回单List
        QFilter[] bankFilter = new QFilter[]{
                new QFilter("eafc_voucherid", "=", voucherObj.get("id")),
                new QFilter("eafc_bankreceiptid", "!=", 0)
        };
        // Link rows whose receipt id is 0 are excluded, so they never produce a detail row.
        DynamicObjectCollection bankListCollect = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid", bankFilter);

        // The ids are collected as strings for the in-filter on the receipt entity.
        Object[] eafcBankreceiptids = bankListCollect.stream().map(dynamicObject -> dynamicObject.getString("eafc_bankreceiptid")).toArray();
        QFilter[] bankFileFilter = new QFilter[]{
                new QFilter("id", "in", eafcBankreceiptids)
        };
        DynamicObject[] voucherbankArray = BusinessDataServiceHelper.load("eafc_bank_receipt", EafcUtil.getAllFieldSql("eafc_bank_receipt"), bankFileFilter);

        // If there are no receipts, the sort number comes back unchanged, so the next helper
        // continues from the same value.
        if(voucherbankArray == null || voucherbankArray.length == 0){
            return businessSort;
        }

        log.info("获取到的凭证:{} 下的回单数量为:{}", voucherObj.get("id"), voucherbankArray.length);

        for (DynamicObject voucherBankInfo : voucherbankArray){
            // Incremented before use, so the first receipt takes the number after the last one
            // used by billInfo.
            businessSort++;
            log.info("回单ID:{}", voucherBankInfo.getString("id"));

            DeliverFileDataEntity bankInfo = new DeliverFileDataEntity();
            bankInfo.setFileIdentifier(voucherBankInfo.getString("id"));
            bankInfo.setFtype("银行回单");
            bankInfo.setFsort(businessSort + "");
            bankInfo.setFboxNo(voucherBankInfo.getString("eafc_box_no"));
            bankInfo.setFbusinessOrg(eafcOrg.getString("name"));
            bankInfo.setFbookType(eafcBooktype.getString("name"));
            bankInfo.setFtradeId(voucherBankInfo.getString("eafc_tradeid"));
            bankInfo.setFtradeNumber(voucherBankInfo.getString("eafc_bank_no"));
            bankInfo.setFtradeDate(voucherBankInfo.getString("eafc_tradedate"));
            bankInfo.setFcurrency(voucherBankInfo.getString("eafc_currencyfield"));
            bankInfo.setFtradeType(voucherBankInfo.getString("eafc_tradetype"));
            bankInfo.setAmount(voucherBankInfo.getBigDecimal("eafc_amount"));
            bankInfo.setFpaymentAccount(voucherBankInfo.getString("eafc_paymentaccount"));
            bankInfo.setFpaymentBank(voucherBankInfo.getString("eafc_paymentbank"));
            bankInfo.setFpayeeAccount(voucherBankInfo.getString("eafc_payeeaccount"));
            bankInfo.setFpayeeBank(voucherBankInfo.getString("eafc_payeebank"));
            bankInfo.setFdesc(voucherBankInfo.getString("eafc_desc"));

            // 下载回单文件
            DynamicObjectCollection bankFileArray = voucherBankInfo.getDynamicObjectCollection("eafc_entryfile");
            if(bankFileArray != null && bankFileArray.size() > 0){
                List<DeliverFileInfoEntity> fileInfos = new ArrayList<>();
                for (DynamicObject fileInfo : bankFileArray){
                    DeliverFileInfoEntity bankFileInfo = new DeliverFileInfoEntity();
                    bankFileInfo.setFfileType(fileInfo.getInt("eafc_filetype"));
                    // 文件名称xxx.pdf
                    String fileName = fileInfo.getString("eafc_filename");
                    // The format is the text after the last dot, in upper case: "a.b.pdf" gives
                    // "PDF". A name with no dot has lastIndexOf equal to -1, so the whole name is
                    // upper-cased.
                    bankFileInfo.setFfileFormat(fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase());
                    bankFileInfo.setFfileName(fileName);
                    // Size and hash are copied from the stored file entry, not computed from the
                    // downloaded bytes.
                    bankFileInfo.setFfileSize(fileInfo.getString("eafc_decimalfield"));
                    bankFileInfo.setFmd5(fileInfo.getString("eafc_filehash"));
                    // All files of a voucher share the voucher's relative folder, because they are
                    // copied into that folder.
                    bankFileInfo.setFfilePath(voucherRelativePath);
                    // 绝对路径下载回单文件
                    File exportFile = resolveExportFile(voucherAbsolutePath, fileName);
                    // 获取文件流
                    String fileUrl = fileInfo.getString("eafc_fileurl");
                    // Copies in 8 KB chunks. Files.newOutputStream truncates an existing file by
                    // default, so a second file with the same name in the same voucher folder
                    // replaces the first.
                    try(BufferedInputStream bin = new BufferedInputStream(fileService.getInputStream(fileUrl))){
                        try(BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(exportFile.toPath()))){
                            // 循环读取文件,并进行写入
                            byte[] buffer = new byte[8192];
                            // 读取长度
                            int len = 0;
                            while ((len = bin.read(buffer)) != -1) {
                                bout.write(buffer, 0, len);
                            }
                        }
                    }
                    fileInfos.add(bankFileInfo);
                    // 回单文件计数
                    fileAdd(fileNumList);
                }
                bankInfo.setFileInfos(fileInfos);
            }

            // 凭证对回单的关系
            DeliverFileEntityRelation relation = new DeliverFileEntityRelation();
            // The relation points from the voucher to the receipt; bill-to-invoice relations are
            // written by billInvoice instead.
            relation.setFileIdentifier(voucherObj.getString("id"));
            relation.setAssociatedFileIdentifier(voucherBankInfo.getString("id"));
            relation.setFrelationType("关联");
            relation.setFrelationDesc("记账凭证-银行回单");
            fileEntityRelation.add(relation);

            // Added after its file entries are built, so the order of ffileData follows the
            // businessSort numbers.
            ffileData.add(bankInfo);
        }
        return businessSort;
    }


    /**
     * 凭证：单据
     * @param eafcOrg 业务组织
     * @param eafcBooktype 账簿类型
     * @param period 期属
     * @param voucherObj 凭证对象
     * @param ffileData 明细
     * @param voucherAbsolutePath 会计凭证的绝对路径
     * @param voucherRelativePath 会计凭证的相对路径
     * @param businessSort DTO排序
     * @param fileEntityRelation 文件关系
     * @param fileNumList 文件总数
     */
    private int billInfo(DynamicObject eafcOrg, DynamicObject eafcBooktype, String period, DynamicObject voucherObj, List<DeliverFileDataEntity> ffileData, String voucherAbsolutePath, String voucherRelativePath, int businessSort,  List<DeliverFileEntityRelation> fileEntityRelation, List<String> fileNumList) throws Exception{
        // Follows the same two-step lookup as bankInfo, but on the bill link table, and after each
        // bill it also adds that bill's invoices.
        log.info("获取凭证单据");
        // 获取单据List
        QFilter[] billFilter = new QFilter[]{
                new QFilter("eafc_voucherid", "=", voucherObj.get("id")),
                new QFilter("eafc_billid", "!=", 0)
        };
        // Link rows whose bill id is 0 are excluded.
        DynamicObjectCollection billListCollect = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid", billFilter);

        Object[] eafcBillids = billListCollect.stream().map(dynamicObject -> dynamicObject.getString("eafc_billid")).toArray();
        QFilter[] billFileFilter = new QFilter[]{
                new QFilter("id", "in", eafcBillids)
        };
        DynamicObject[] voucherBillArray = BusinessDataServiceHelper.load("eafc_bill", EafcUtil.getAllFieldSql("eafc_bill"), billFileFilter);

        // If there are no bills, the sort number comes back unchanged.
        if(voucherBillArray == null || voucherBillArray.length == 0){
            return businessSort;
        }

        log.info("获取到的凭证:{} 下的单据数量为:{}", voucherObj.get("id"), voucherBillArray.length);

        for (DynamicObject voucherBillInfo : voucherBillArray){
            // The first bill gets 2, because the voucher row holds 1 and billInfo is the first
            // helper called.
            businessSort++;
            log.info("单据ID:{}", voucherBillInfo.getString("id"));

            DeliverFileDataEntity billInfo = new DeliverFileDataEntity();
            billInfo.setFileIdentifier(voucherBillInfo.getString("id"));
            billInfo.setFtype("业务单据");
            billInfo.setFsort(businessSort + "");
            billInfo.setFboxNo(voucherBillInfo.getString("eafc_box_no"));
            billInfo.setFbusinessOrg(eafcOrg.getString("name"));
            billInfo.setFbookType(eafcBooktype.getString("name"));
            // Bills carry the period, which receipts and invoices do not set.
            billInfo.setFperiod(period);
            billInfo.setFbillType(voucherBillInfo.getString("eafc_billname"));
            billInfo.setFbillNo(voucherBillInfo.getString("eafc_billno"));
            billInfo.setFbillDate(voucherBillInfo.getDate("eafc_billtime"));
            billInfo.setFbillAmount(voucherBillInfo.getBigDecimal("eafc_amount"));
            billInfo.setFcreater(voucherBillInfo.getString("eafc_creater"));

            // 下载单据文件
            DynamicObjectCollection billFileArray = voucherBillInfo.getDynamicObjectCollection("eafc_entryfile");
            if(billFileArray != null && billFileArray.size() > 0){
                List<DeliverFileInfoEntity> fileInfos = new ArrayList<>();
                for (DynamicObject fileInfo : billFileArray){
                    DeliverFileInfoEntity billFileInfo = new DeliverFileInfoEntity();
                    billFileInfo.setFfileType(fileInfo.getInt("eafc_filetype"));
                    // 文件名称xxx.pdf
                    String fileName = fileInfo.getString("eafc_filename");
                    // Format extraction works as in bankInfo: the upper-cased text after the last
                    // dot.
                    billFileInfo.setFfileFormat(fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase());
                    billFileInfo.setFfileName(fileName);
                    billFileInfo.setFfileSize(fileInfo.getString("eafc_decimalfield"));
                    billFileInfo.setFmd5(fileInfo.getString("eafc_filehash"));
                    billFileInfo.setFfilePath(voucherRelativePath);
                    // 绝对路径下载单据文件
                    File exportFile = resolveExportFile(voucherAbsolutePath, fileName);
                    // 获取文件流
                    String fileUrl = fileInfo.getString("eafc_fileurl");
                    // The copy replaces any same-named file already written in this voucher
                    // folder.
                    try(BufferedInputStream bin = new BufferedInputStream(fileService.getInputStream(fileUrl))){
                        try(BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(exportFile.toPath()))){
                            // 循环读取文件,并进行写入
                            byte[] buffer = new byte[8192];
                            // 读取长度
                            int len = 0;
                            while ((len = bin.read(buffer)) != -1) {
                                bout.write(buffer, 0, len);
                            }
                        }
                    }
                    fileInfos.add(billFileInfo);
                    // 单据文件计数
                    fileAdd(fileNumList);
                }
                billInfo.setFileInfos(fileInfos);
            }

            // 凭证对单据的关系
            DeliverFileEntityRelation relation = new DeliverFileEntityRelation();
            // The relation records the voucher as the source and the bill as the associated file.
            relation.setFileIdentifier(voucherObj.getString("id"));
            relation.setAssociatedFileIdentifier(voucherBillInfo.getString("id"));
            relation.setFrelationType("关联");
            relation.setFrelationDesc("记账凭证-业务单据");
            fileEntityRelation.add(relation);

            ffileData.add(billInfo);

            // 单据关联发票
            businessSort = billInvoice(eafcOrg, eafcBooktype, voucherBillInfo, ffileData, voucherAbsolutePath, voucherRelativePath, businessSort, fileEntityRelation, fileNumList);
        }

        // The returned value also includes the numbers used by the invoices of every bill.
        return businessSort;
    }

    /**
     * 单据：发票
     * @param eafcOrg 业务组织
     * @param eafcBooktype 账簿类型
     * @param voucherBillInfo 单据信息
     * @param ffileData 明细
     * @param voucherAbsolutePath 当前绝对路径
     * @param voucherRelativePath 当前相对路径
     * @param businessSort DTO排序
     * @param fileEntityRelation 文件关系
     * @param fileNumList 文件总数
     */
    private int billInvoice(DynamicObject eafcOrg, DynamicObject eafcBooktype, DynamicObject voucherBillInfo, List<DeliverFileDataEntity> ffileData, String voucherAbsolutePath, String voucherRelativePath, int businessSort,  List<DeliverFileEntityRelation> fileEntityRelation , List<String> fileNumList) throws Exception{
        // 单据的发票集合
        log.info("查询单据发票");
        // The in-filter gets a single id string, so only invoices linked to this one bill are
        // selected; zero invoice ids are excluded.
        QFilter[] billInvoiceFilter = new QFilter[]{
              new QFilter("eafc_billid", "in", voucherBillInfo.getString("id")),
              new QFilter("eafc_invoiceid", "!=", 0)
        };

        // The link table gives the invoice ids, and the full invoice records are loaded next.
        DynamicObjectCollection billInvoiceListCollect = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", billInvoiceFilter);

        Object[] billInvoiceIds = billInvoiceListCollect.stream().map(dynamicObject -> dynamicObject.getString("eafc_invoiceid")).toArray();
        QFilter[] billInvoiceFileFilter = new QFilter[]{
                new QFilter("id", "in", billInvoiceIds)
        };
        DynamicObject[] billInvoiceArray = BusinessDataServiceHelper.load(EafcInvoiceConstant.DT, EafcUtil.getAllFieldSql(EafcInvoiceConstant.DT), billInvoiceFileFilter);
        // A bill with no invoices returns the sort number unchanged.
        if(billInvoiceArray == null || billInvoiceArray.length == 0){
            return businessSort;
        }
        log.info("获取到的单据:{} 下的发票数量为:{}", voucherBillInfo.get("id"), billInvoiceArray.length);

        for (DynamicObject billInvoiceInfo : billInvoiceArray){
            // Each invoice takes the next number after its bill or after the previous invoice.
            businessSort++;
            log.info("发票ID:{}", billInvoiceInfo.getString("id"));
            DeliverFileDataEntity invoiceInfo = new DeliverFileDataEntity();
            invoiceInfo.setFileIdentifier(billInvoiceInfo.getString("id"));
            invoiceInfo.setFtype("发票");
            invoiceInfo.setFsort(businessSort + "");
            invoiceInfo.setFbusinessOrg(eafcOrg.getString("name"));
            invoiceInfo.setFbookType(eafcBooktype.getString("name"));

            // Reads the name through the invoice type reference, not the reference id.
            invoiceInfo.setFinvoiceType(billInvoiceInfo.getString("invoice_type.name"));
            invoiceInfo.setFserialNo(billInvoiceInfo.getString("serial_no"));
            invoiceInfo.setFinvoiceCode(billInvoiceInfo.getString("invoice_code"));
            invoiceInfo.setFinvoiceNo(billInvoiceInfo.getString("invoice_no"));
            invoiceInfo.setFinvoiceDate(billInvoiceInfo.getDate("invoice_date"));
            invoiceInfo.setFsalerTaxNo(billInvoiceInfo.getString("saler_tax_no"));
            invoiceInfo.setFsalerName(billInvoiceInfo.getString("saler_name"));
            invoiceInfo.setFbuyerTaxNo(billInvoiceInfo.getString("buyer_tax_no"));
            invoiceInfo.setFbuyerName(billInvoiceInfo.getString("buyer_name"));
            invoiceInfo.setFtotalAmount(billInvoiceInfo.getBigDecimal("total_amount"));
            invoiceInfo.setFinvoiceAmount(billInvoiceInfo.getBigDecimal("invoice_amount"));
            invoiceInfo.setFtaxAmount(billInvoiceInfo.getBigDecimal("total_tax_amount"));

            // 发票附件
            DeliverFileInfoEntity invoiceFileInfo = new DeliverFileInfoEntity();
            // 固定为附件
            invoiceFileInfo.setFfileType(1);
            // The file name comes from the invoice record itself, not from a file entry collection
            // as with bills and receipts.
            String fileName = billInvoiceInfo.getString("file_name");
            invoiceFileInfo.setFfileFormat(fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase());
            invoiceFileInfo.setFfileName(fileName);
            // 相对路径
            invoiceFileInfo.setFfilePath(voucherRelativePath);
            // 绝对路径下载发票文件
            File exportFile = resolveExportFile(voucherAbsolutePath, fileName);
            // 获取文件流
            String fileUrl = billInvoiceInfo.getString("download_url");
            // The md5 field receives the result of FileUtils.getSha256 on a fresh stream, and the
            // size comes from a second full read; the copy below opens a third stream, so each
            // invoice file is fetched three times.
            invoiceFileInfo.setFmd5(FileUtils.getSha256(fileService.getInputStream(fileUrl)));
            invoiceFileInfo.setFfileSize(FileUtils.getByte(fileService.getInputStream(fileUrl)).length + "");

            // The copy goes into the voucher folder, even though the invoice belongs to a bill.
            try(BufferedInputStream bin = new BufferedInputStream(fileService.getInputStream(fileUrl))){
                try(BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(exportFile.toPath()))){
                    // 循环读取文件,并进行写入
                    byte[] buffer = new byte[8192];
                    // 读取长度
                    int len = 0;
                    while ((len = bin.read(buffer)) != -1) {
                        bout.write(buffer, 0, len);
                    }
                }
            }

            // 发票文件计数
            fileAdd(fileNumList);

            // Each invoice row always has exactly one file entry.
            List<DeliverFileInfoEntity> fileInfos = new ArrayList<>();
            fileInfos.add(invoiceFileInfo);
            invoiceInfo.setFileInfos(fileInfos);

            // 单据对发票的关系
            DeliverFileEntityRelation relation = new DeliverFileEntityRelation();
            // Unlike the other helpers, the relation's source is the bill, not the voucher.
            relation.setFileIdentifier(voucherBillInfo.getString("id"));
            relation.setAssociatedFileIdentifier(billInvoiceInfo.getString("id"));
            relation.setFrelationType("关联");
            relation.setFrelationDesc("业务单据-发票");
            fileEntityRelation.add(relation);

            // Appended after its bill's row, which billInfo added before calling this method.
            ffileData.add(invoiceInfo);
        }

        return businessSort;
    }

    /**
     * 凭证：发票
     * @param eafcOrg 业务组织
     * @param eafcBooktype 账簿类型
     * @param voucherObj 凭证对象
     * @param ffileData 明细
     * @param voucherAbsolutePath 会计凭证的绝对路径
     * @param voucherRelativePath 会计凭证的相对路径
     * @param businessSort DTO排序
     * @param fileEntityRelation 文件关系
     * @param fileNumList 文件总数
     */
    private int voucherInvoiceInfo(DynamicObject eafcOrg, DynamicObject eafcBooktype, DynamicObject voucherObj, List<DeliverFileDataEntity> ffileData, String voucherAbsolutePath, String voucherRelativePath, int businessSort,  List<DeliverFileEntityRelation> fileEntityRelation, List<String> fileNumList) throws Exception{
        // 凭证的发票集合
        log.info("查询凭证发票");
        // Invoices linked directly to the voucher, with zero ids excluded. These are separate from
        // the bill invoices that billInvoice handles.
        QFilter[] voucherInvoiceFilter = new QFilter[]{
                new QFilter("eafc_voucherid", "=", voucherObj.get("id")),
                new QFilter("eafc_invoiceid", "!=", 0)
        };

        DynamicObjectCollection voucherInvoiceListCollect = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", voucherInvoiceFilter);

        // The ids are collected as strings for the in-filter on the invoice entity.
        Object[] voucherInvoiceids = voucherInvoiceListCollect.stream().map(dynamicObject -> dynamicObject.getString("eafc_invoiceid")).toArray();
        QFilter[] voucherInvoiceFileFilter = new QFilter[]{
                new QFilter("id", "in", voucherInvoiceids)
        };
        DynamicObject[] voucherInvoiceArray = BusinessDataServiceHelper.load(EafcInvoiceConstant.DT, EafcUtil.getAllFieldSql(EafcInvoiceConstant.DT), voucherInvoiceFileFilter);

        // No invoices means the sort number comes back unchanged, and the last number used stays
        // as it was.
        if(voucherInvoiceArray == null || voucherInvoiceArray.length == 0){
            return businessSort;
        }

        log.info("获取到的凭证:{} 下的发票数量为:{}", voucherObj.get("id"), voucherInvoiceArray.length);

        for (DynamicObject voucherInvoiceInfo : voucherInvoiceArray){
            // Voucher invoices are numbered last, after all bills, bill invoices and receipts.
            businessSort++;
            log.info("发票ID:{}", voucherInvoiceInfo.getString("id"));
            DeliverFileDataEntity invoiceInfo = new DeliverFileDataEntity();
            invoiceInfo.setFileIdentifier(voucherInvoiceInfo.getString("id"));
            invoiceInfo.setFtype("发票");
            invoiceInfo.setFsort(businessSort + "");
            invoiceInfo.setFbusinessOrg(eafcOrg.getString("name"));
            invoiceInfo.setFbookType(eafcBooktype.getString("name"));

            // Field mapping is the same as in billInvoice, so the XML template can render both
            // kinds of invoice alike.
            invoiceInfo.setFinvoiceType(voucherInvoiceInfo.getString("invoice_type.name"));
            invoiceInfo.setFserialNo(voucherInvoiceInfo.getString("serial_no"));
            invoiceInfo.setFinvoiceCode(voucherInvoiceInfo.getString("invoice_code"));
            invoiceInfo.setFinvoiceNo(voucherInvoiceInfo.getString("invoice_no"));
            invoiceInfo.setFinvoiceDate(voucherInvoiceInfo.getDate("invoice_date"));
            invoiceInfo.setFsalerTaxNo(voucherInvoiceInfo.getString("saler_tax_no"));
            invoiceInfo.setFsalerName(voucherInvoiceInfo.getString("saler_name"));
            invoiceInfo.setFbuyerTaxNo(voucherInvoiceInfo.getString("buyer_tax_no"));
            invoiceInfo.setFbuyerName(voucherInvoiceInfo.getString("buyer_name"));
            invoiceInfo.setFtotalAmount(voucherInvoiceInfo.getBigDecimal("total_amount"));
            invoiceInfo.setFinvoiceAmount(voucherInvoiceInfo.getBigDecimal("invoice_amount"));
            invoiceInfo.setFtaxAmount(voucherInvoiceInfo.getBigDecimal("total_tax_amount"));

            // 发票附件
            DeliverFileInfoEntity invoiceFileInfo = new DeliverFileInfoEntity();
            // 固定为附件
            invoiceFileInfo.setFfileType(1);
            // As in billInvoice, the name and URL come from the invoice record, and the file type
            // is fixed at 1.
            String fileName = voucherInvoiceInfo.getString("file_name");
            invoiceFileInfo.setFfileFormat(fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase());
            invoiceFileInfo.setFfileName(fileName);
            // 相对路径
            invoiceFileInfo.setFfilePath(voucherRelativePath);
            // 绝对路径下载发票文件
            File exportFile = resolveExportFile(voucherAbsolutePath, fileName);
            // 获取文件流
            String fileUrl = voucherInvoiceInfo.getString("download_url");
            // Hash and size are computed from two separate downloads, then a third stream does the
            // copy.
            invoiceFileInfo.setFmd5(FileUtils.getSha256(fileService.getInputStream(fileUrl)));
            invoiceFileInfo.setFfileSize(FileUtils.getByte(fileService.getInputStream(fileUrl)).length + "");

            // A file with the same name already in the voucher folder is replaced.
            try(BufferedInputStream bin = new BufferedInputStream(fileService.getInputStream(fileUrl))){
                try(BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(exportFile.toPath()))){
                    // 循环读取文件,并进行写入
                    byte[] buffer = new byte[8192];
                    // 读取长度
                    int len = 0;
                    while ((len = bin.read(buffer)) != -1) {
                        bout.write(buffer, 0, len);
                    }
                }
            }

            // 发票文件计数
            fileAdd(fileNumList);

            List<DeliverFileInfoEntity> fileInfos = new ArrayList<>();
            fileInfos.add(invoiceFileInfo);
            invoiceInfo.setFileInfos(fileInfos);

            // 凭证对发票的关系
            DeliverFileEntityRelation relation = new DeliverFileEntityRelation();
            // The relation goes from the voucher to the invoice.
            relation.setFileIdentifier(voucherObj.getString("id"));
            relation.setAssociatedFileIdentifier(voucherInvoiceInfo.getString("id"));
            relation.setFrelationType("关联");
            relation.setFrelationDesc("记账凭证-发票");
            fileEntityRelation.add(relation);

            ffileData.add(invoiceInfo);
        }
        return businessSort;
    }

    /**
     * 凭证
     * @param voucherObj 会计凭证库的对象
     * @param eafcOrg 业务组织
     * @param eafcBooktype 账簿类型
     * @param period 期属
     * @param voucherRelativePath 会计凭证的相对路径
     * @param voucherAbsolutePath 会计凭证的绝对路径
     * @param fileNumList 文件总数
     * @return 凭证明细
     */
    private DeliverFileDataEntity voucherInfo(DynamicObject voucherObj, DynamicObject eafcOrg, DynamicObject eafcBooktype, String period, String voucherRelativePath, String voucherAbsolutePath, List<String> fileNumList) throws Exception{
        // Builds the voucher's own detail row, with its line items and its attachments copied into
        // the voucher folder.
        log.info("凭证ID:{}", voucherObj.getString("id"));
        DeliverFileDataEntity voucherInfo = new DeliverFileDataEntity();
        voucherInfo.setFileIdentifier(voucherObj.getString("id"));
        voucherInfo.setFtype("记账凭证");
        // The sort is always "1", which is why generateFile starts businessSort at 1 and the
        // helpers increment before use.
        voucherInfo.setFsort("1");

        voucherInfo.setFboxNo(voucherObj.getString("eafc_box_no"));
        voucherInfo.setFbusinessOrg(eafcOrg.getString("name"));
        voucherInfo.setFbookType(eafcBooktype.getString("name"));
        voucherInfo.setFperiod(period);
        voucherInfo.setFvoucherType(voucherObj.getString("eafc_voucher_type"));
        voucherInfo.setFvoucherCode(voucherObj.getString("eafc_vouchernum"));
        voucherInfo.setFcreater(voucherObj.getString("eafc_creater"));
        voucherInfo.setFauditing(voucherObj.getString("eafc_auditing"));
        voucherInfo.setFaccountDate(voucherObj.getDate("eafc_account_date"));
        voucherInfo.setFdescription(voucherObj.getString("eafc_desc"));

        // 明细
        DynamicObjectCollection entryEntityCollection = voucherObj.getDynamicObjectCollection("eafc_entryentity");
        if(entryEntityCollection != null && entryEntityCollection.size() > 0){
            List<DeliverVoucherItemEntity> voucherItems = new ArrayList<>();
            // The index loop gives 1-based item numbers in collection order: the first entry
            // becomes item 1.
            for (int i = 0 ; i < entryEntityCollection.size(); i ++){
                DynamicObject itemInfo = entryEntityCollection.get(i);
                DeliverVoucherItemEntity voucherItem = new DeliverVoucherItemEntity();
                voucherItem.setFitemNo(i+1);
                voucherItem.setFdesc(itemInfo.getString("eafc_abstract"));
                voucherItem.setFaccountCode(itemInfo.getString("eafc_account_code"));
                voucherItem.setFaccountName(itemInfo.getString("eafc_account_name"));
                voucherItem.setFaccountDimensions(itemInfo.getString("eafc_account_dimensions"));
                voucherItem.setFdebitOriginalAmount(itemInfo.getBigDecimal("eafc_debit"));
                voucherItem.setFcreditOriginalAmount(itemInfo.getBigDecimal("eafc_credit"));

                voucherItems.add(voucherItem);
            }

            // Set only when entries exist; a voucher without entries leaves the item list unset
            // rather than setting an empty list.
            voucherInfo.setVoucherItems(voucherItems);
        }

        // 会计凭证的附件
        DynamicObjectCollection entryFiles = voucherObj.getDynamicObjectCollection("eafc_entryfile");
        if(entryFiles != null && entryFiles.size() > 0){
            List<DeliverFileInfoEntity> fileInfos = new ArrayList<>();
            for (DynamicObject voucherFile : entryFiles){
                DeliverFileInfoEntity deliverFileInfoEntity = new DeliverFileInfoEntity();
                deliverFileInfoEntity.setFfileType(voucherFile.getInt("eafc_filetype"));
                // 文件名称xxx.pdf
                String fileName = voucherFile.getString("eafc_filename");
                // The format is the upper-cased text after the last dot of the file name.
                deliverFileInfoEntity.setFfileFormat(fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase());
                deliverFileInfoEntity.setFfileName(fileName);
                deliverFileInfoEntity.setFfileSize(voucherFile.getString("eafc_decimalfield"));
                deliverFileInfoEntity.setFmd5(voucherFile.getString("eafc_filehash"));
                deliverFileInfoEntity.setFfilePath(voucherRelativePath);

                // 绝对路径下载凭证文件
                File exportFile = resolveExportFile(voucherAbsolutePath, fileName);
                // 获取文件流
                String fileUrl = voucherFile.getString("eafc_fileurl");
                // Same 8 KB copy as in the other helpers; a file with the same name already in
                // this folder is overwritten.
                try(BufferedInputStream bin = new BufferedInputStream(fileService.getInputStream(fileUrl))){
                    try(BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(exportFile.toPath()))){
                        // 循环读取文件,并进行写入
                        byte[] buffer = new byte[8192];
                        // 读取长度
                        int len = 0;
                        while ((len = bin.read(buffer)) != -1) {
                            bout.write(buffer, 0, len);
                        }
                    }
                }

                fileInfos.add(deliverFileInfoEntity);
                // Counted after each completed copy, the same as bill and receipt files.
                fileAdd(fileNumList);
            }

            // As with the items, the file list is left unset when the voucher has no attachments.
            voucherInfo.setFileInfos(fileInfos);
        }
        return voucherInfo;
    }

    /**
     * 创建文件夹
     * @param file 文件夹
     */
    public static void mkdir(File file) {
        // An existing path is left as it is. The result of mkdirs is ignored, so a folder that
        // cannot be created only shows up later, when a file is written into it.
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 在指定目录下定位文件, 文件必须位于该目录内
     * @param baseDir 目录路径(以分隔符结尾)
     * @param fileName 文件名
     * @return 文件
     */
    private static File resolveExportFile(String baseDir, String fileName) throws IOException {
        // baseDir must end with a separator, because fileName is appended without adding one.
        File base = FileUtils.createNewFile(baseDir);
        File target = FileUtils.createNewFile(baseDir + fileName);
        String basePath = base.getCanonicalPath();
        // Canonical paths resolve ".." and links, so a name like "../x.pdf" lands outside the base
        // and is rejected, while "a.pdf" is accepted.
        String targetPath = target.getCanonicalPath();
        // Adding the separator stops a sibling such as "V_10" from passing the prefix test for the
        // base "V_1".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.startsWith(prefix)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }
    /**
     * 根据模板和参数生成xml文件
     *
     * @param rootPath 文件输出的地址
     * @param params   需要的参数
     * @param templateName 模板名称
     * @param fileName 文件名
     */
    public void createXml(String rootPath, JSONObject params, String templateName, String fileName) throws IOException, TemplateException {
         // 通过Configuration创建Template对象
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_23);
        // Templates are looked up on the classpath under templates/, relative to the root.
        cfg.setClassForTemplateLoading(this.getClass(), "/");
        Template template = cfg.getTemplate("templates/" + templateName);

        // Uses the same containment check as the attachments, so rootPath must end with a
        // separator.
        File xmlFile = resolveExportFile(rootPath, fileName);

        // 创建输出文件
        try (BufferedWriter writer = Files.newBufferedWriter(xmlFile.toPath())){
            // 转义&,保证生成的xml合法
            params = JSON.parseObject(JSON.toJSONString(params).replaceAll("&", "&amp;"));
            // 将数据模型和模板结合生成输出流
            template.process(params, writer);
        }
    }

    /**
     * Names the zip after the source folder and writes it into targetPath, creating that directory
     * first if it is missing.
     */
    public static void zipFile(String resourcePath, String targetPath, boolean mkdirLocalPathDir) {
        File resourcesFile = FileUtils.createNewFile(resourcePath);
        File targetFile = FileUtils.createNewFile(targetPath);
        //目标
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }
        String targetName = resourcesFile.getName() + ZIP_FILE_SUFFIX;

        // The output stream is opened before the zip stream, and the try-with-resources blocks
        // close them in reverse order, which finishes the zip before the file closes.
        try (OutputStream outputStream = Files.newOutputStream(Paths.get(targetPath + "//" + targetName))){
            try(ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(outputStream))){
                compressedFile(out, resourcesFile, "", mkdirLocalPathDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a wrapped one from compressedFile, is rethrown as a business
            // exception carrying the message.
            throw new KDBizException("生成压缩包失败：" + e.getMessage());
        }

    }

    /**
     * This is the overload execute uses: the zip name comes from fileName instead of the source
     * folder name.
     */
    public static void zipFile(String resourcePath, String targetPath, String fileName, boolean mkdirLocalPathDir) {
        File resourcesFile = FileUtils.createNewFile(resourcePath);
        File targetFile = FileUtils.createNewFile(targetPath);
        //目标
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }
        String targetName = fileName + ZIP_FILE_SUFFIX;

        // Entries are written by compressedFile with an empty starting path, so the paths in the
        // zip are relative to the source folder.
        try (OutputStream outputStream = Files.newOutputStream(Paths.get(targetPath + File.separator + targetName))){
            try(ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(outputStream))){
                compressedFile(out, resourcesFile, "", mkdirLocalPathDir);
            }
        } catch (Exception e) {
            log.error("zipFile Error! exp :{}", e);
            // The exception is logged before it is wrapped, so the cause stays in the log while
            // callers only see the message.
            throw new KDBizException("生成压缩包失败：" + e.getMessage());
        }

    }

    /**
     * Walks the tree recursively, with dir as the entry path. With the flag true, the root adds
     * the entry "/" and keeps an empty prefix, so a tree with a subfolder G holding f.xml gives
     * the entries "/", "G/" and "G/f.xml".
     */
    private static void compressedFile(ZipOutputStream out, File file, String dir, boolean mkdirLocalPathDir) {
        InputStream fis = null;
        try {
            if (file.isDirectory()) {
                //得到文件夹下面的所有文件
                File[] files = file.listFiles();
                //把文件夹放到压缩包中
                if (mkdirLocalPathDir) {
                    out.putNextEntry(new ZipEntry(dir + "/"));
                    // Only non-empty paths get a trailing slash, so top-level children get plain
                    // names rather than names starting with a slash.
                    dir = dir.length() == 0 ? "" : dir + "/";
                }
                //递归文件夹里面的所有文件
                for (int i = 0; i < files.length; i++) {
                    // The child's name is joined to the current prefix, so the entry path follows
                    // the folder structure below the source folder.
                    compressedFile(out, files[i], dir + files[i].getName(), mkdirLocalPathDir);
                }
            } else {
                //读取文件
                fis = Files.newInputStream(file.toPath());
                //创建标识文件
                out.putNextEntry(new ZipEntry(dir));

                int j = 0;
                // Copies in 1 KB chunks until read returns -1; the loop condition stops on any
                // count not above zero.
                byte[] buffer = new byte[1024];
                //读到内存
                while ((j = fis.read(buffer)) > 0) {
                    out.write(buffer, 0, j);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The wrapped message keeps only the path; zipFile then wraps this exception again.
            throw new KDBizException("压缩文件失败：" + file.getPath());
        } finally {
            // Directories leave fis null, so only file branches close a stream here.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Deletes depth first, because File.delete cannot remove a folder that is not empty; the
     * children are removed before the folder itself.
     */
    public static void deleteAll(String dirpath) {
        // 递归删除目录下的所有文件及目录本身
        log.info("delete file begin. deletePath :{}", dirpath);
        File path = FileUtils.createNewFile(dirpath);
        try {
            // A missing path returns at once, so the cleanup can run after a failure that happened
            // before the tree was fully built.
            if (!path.exists()) {
                return;
            }
            if (path.isFile()) {
                // The result of delete is ignored, so a file that cannot be removed stays without
                // any notice.
                path.delete();
                return;
            }
            // Each child is deleted through its absolute path, and the recursion handles both
            // files and folders.
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteAll(files[i].getAbsolutePath());
            }
            path.delete();
        } catch (Exception e) {
            // Failures are only logged and not rethrown, so a cleanup error never changes the
            // task's final status.
            log.info("文件删除失败", e);
        }
    }
}
