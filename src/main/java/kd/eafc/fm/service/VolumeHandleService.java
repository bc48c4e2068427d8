/*
 * Builds the on-disk folder tree for an accounting-archive handover and fills in its catalogue
 * entities. For each catalogue entry it gathers attachment records from platform business data,
 * downloads them from the attachment file service into a per-entry folder, and records each file's
 * path, size, checksum and sequence number back onto the entry. It then renders FreeMarker
 * templates for the entry and volume descriptions, catalogues, notices and registers, and signs
 * some of them through DeliverUtil. Finally it zips the tree under a name drawn from a distributed
 * daily counter. The size, count, combine-type and register methods read the file lists set by the
 * bill-file methods, so those must run first.
 */
package kd.eafc.fm.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.ZipUtils;
import kd.eafc.common.util.file.SM3Util;
import kd.eafc.fm.model.BaseBillCatalogueEntity;
import kd.eafc.fm.model.DeliverBehaviorEntity;
import kd.eafc.fm.model.DeliverBehaviorUserEntity;
import kd.eafc.fm.model.FileInfoEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Holds no per-instance state; everything shared lives in static fields, so instances are
 * interchangeable. Typical order: one of the createBillFile variants per volume, then the volume,
 * catalogue, notice and register writers, then createZipFile or createAsipFileByLiangZiWeiYe over
 * the finished root folder.
 */
public class VolumeHandleService {
    private static Log logger = LogFactory.getLog(VolumeHandleService.class);
    /**
     * Label written as the combine type when an entry or volume has two or more exported files.
     */
    private static final String COMBINE_FILE = "组合文件";
    /**
     * Label written as the combine type when exactly one file was exported.
     */
    private static final String SINGLE_FILE = "单件";
    /**
     * Name of the subfolder under the base path that receives finished zip and asip packages.
     */
    private static final String TEMP_ZIP_PATH = "TEMP_ZIP";
    /**
     * One attachment file service shared by all calls; createFile reads every download stream from
     * it by file URL.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * Distributed cache region "eafc", used only for the per-day package counter in getZipFileName
     * so names stay unique across nodes.
     */
    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Exports each entry's attachments into volumePath/<billId>/ and writes <billId>.eep beside
     * that folder. volumePath and archivePath are joined by plain string concatenation, so
     * volumePath must end with a separator. Entries whose file list comes back empty keep their
     * folder but get no eep and no fileInfoList.
     */
    public void createBillFile(List<BaseBillCatalogueEntity> baseBillEntityList, String volumePath, String archivePath, Long taskId)
            throws Exception {
        //根据条目id生成文件包
        for (BaseBillCatalogueEntity baseBillEntity : baseBillEntityList) {
            // The entry's folder is keyed by billId, which must also parse as a long a few lines
            // below, or NumberFormatException stops the whole loop.
            String filePath = volumePath + baseBillEntity.getBillId() + File.separator;
            File fileDir = FileUtils.createNewFile(filePath);
            FileUtils.createDir(fileDir);
            //存放文件附件信息的集合
            List<FileInfoEntity> fileInfoEntityList = getFileInfoList(Long.parseLong(baseBillEntity.getBillId()));
            Set<String> fileNameSet = new LinkedHashSet<>();
            List<FileInfoEntity> fileList = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(fileInfoEntityList)) {
                // i counts only files actually exported, so sequence numbers stay contiguous: if
                // the second of three files fails to download, the others get "1" and "2".
                int i = 0;
                //生成文件包中的文件
                for (FileInfoEntity file : fileInfoEntityList) {
                    // 文件名称相同的文件此处跳过，不导出
                    if (fileNameSet.contains(file.getFileName())) {
                        logger.info("文件已存在，fileName={},fileUrl={}", file.getFileName(), file.getFileUrl());
                        continue;
                    }
                    //文件导出
                    String exportFilePath = filePath + file.getFileName();
                    // Rejects names that would resolve outside the entry folder or to the folder
                    // itself; for example "../x.pdf" normalizes to a sibling of the folder and is
                    // skipped with an error log.
                    if (!isInsideDir(filePath, exportFilePath)) {
                        logger.error("文件名称不合法，fileName={},fileUrl={}", file.getFileName(), file.getFileUrl());
                        continue;
                    }
                    File exportFile = FileUtils.createNewFile(exportFilePath);
                    String fileUrl = file.getFileUrl();
                    // createFile swallows download errors and deletes the partial file, so the
                    // exists() check below is the only failure signal here.
                    createFile(fileUrl, exportFile);
                    if (!exportFile.exists()) {
                        // 文件地址或文件本身不存在，记录日志并跳过
                        logger.error("文件不存在，fileUrl={}", fileUrl);
                        continue;
                    }
                    logger.info("获取条目文件成功，地址={}", exportFile.getPath());
                    file.setFilePath(exportFilePath);
                    file.setFileSize(exportFile.length());
                    // Stored relative to archivePath with Unix separators so the address inside
                    // the package does not depend on where the tree sits on this host.
                    file.setFileAddress(DeliverUtil.getUnixRelativePath(exportFilePath, archivePath));
                    file.setFileMd5(DeliverUtil.getMd5ByFile(exportFile));

                    i++;
                    file.setFileSeqNo(i + "");
                    fileList.add(file);
                    fileNameSet.add(file.getFileName());
                }
                logger.info("条目下文件列表信息={}", JSONObject.toJSONString(fileList));
                baseBillEntity.setFileInfoList(fileList);
                // Derived from fileList, not the source list: skipped or failed files do not count
                // toward single versus combined.
                baseBillEntity.setCombineType(getBillCombineType(fileList));
                // Names are joined in export order, for example "a.pdf|b.jpg"; the LinkedHashSet
                // keeps that order.
                baseBillEntity.setFileNames(String.join("|", fileNameSet));
                //生成eep.xml
                String billPath = volumePath + baseBillEntity.getBillId() + ".eep";
                File billFile = FileUtils.createNewFile(billPath);
                baseBillEntity.setBillRelativeAddress(DeliverUtil.getUnixRelativePath(billPath, archivePath));
                // Creation time is taken here, after all downloads, so it reflects when the eep
                // content was assembled.
                baseBillEntity.setEepCreateTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                logger.info("条目eep开始生成，条目id={}， path={}", baseBillEntity.getBillId(), billPath);
                JSONObject paramJson = new JSONObject();
                paramJson.put("data", baseBillEntity);
                // The template sees the whole entry under the key "data", including the
                // fileInfoList and fields set just above, so those setters must run before
                // rendering.
                createFileByTemplate(billFile, paramJson, "bill.ftl");
                if (!billFile.exists()) {
                    throw new KDBizException("条目" + baseBillEntity.getBillId() + "eep文件生成失败");
                }
                //生成条目电子签名文件
                DeliverUtil.updateSignResult(billFile);
                logger.info("任务id：{}, 条目处理成功，条目id={}", taskId, baseBillEntity.getBillId());
            }
        }
    }

    //获取单据上附件列表，记账凭证单独处理
    public List<FileInfoEntity> getFileInfoList(Long billId) {
        // Loads the entry as eafc_base_bill; its eafc_business number decides whether the voucher
        // gathering path is used instead of the entry's own eafc_entryfile rows.
        DynamicObject billObject = BusinessDataServiceHelper.loadSingle(billId, "eafc_base_bill");
        String businessType = billObject.getDynamicObject("eafc_business").getString("number");
        //默认是业务凭证
        if (businessType.equals("PZ")) {
            return getVoucherFileList(billId);
        }
        DynamicObjectCollection fileCollection = billObject.getDynamicObjectCollection("eafc_entryfile");
        if (CollectionUtils.isEmpty(fileCollection)) {
            return new ArrayList<>();
        }
        List<FileInfoEntity> fileList = new ArrayList<>();
        for (DynamicObject fileObject : fileCollection) {
            FileInfoEntity fileEntity = FileInfoEntity.toEntity(fileObject);
            // Attachment rows without a file id are dropped, so every returned entity can be
            // looked up on the file service.
            if (fileEntity.getFileId() != null) {
                fileList.add(fileEntity);
            }
        }
        return fileList;
    }

    //根据凭证id获取关联单据数据
    public ArchiveRelationFileDto getRelationFilesByVoucherIds(List<Long> voucherIds) {
        ArchiveRelationFileDto relationFileDto = new ArchiveRelationFileDto();
        // Asks BusRelationHelper for everything related to the given vouchers under the "PZ" type;
        // the two false flags are passed through as-is.
        ArcCollectionDataDto dataDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false,false);
        List<ArcBaseDto> flagDtoList = dataDto.getFlagVoucherDtoList(false);
        // Sorts each related record into one of three id sets by its runtime DTO class; records of
        // any other class are ignored.
        flagDtoList.stream().forEach(item -> {
            if (item instanceof ArcBillDto) {
                relationFileDto.getBillIds().add(item.getId());
            }else if (item instanceof ArcInvoiceDto) {
                relationFileDto.getInvoiceIds().add(item.getId());
            }else if (item instanceof ArcBankDto) {
                relationFileDto.getBankIds().add(item.getId());
            }
        });
        return relationFileDto;
    }

    //获取记账凭证下直接取附件、关联票据上的附件、银行单据上的附件、凭证单据附件
    public List<FileInfoEntity> getVoucherFileList(Long voucherId) {
        List<Long> voucherIds = Lists.newArrayList(voucherId);
        //获取记账凭证下关联的单据id
        ArchiveRelationFileDto relationFileDto = getRelationFilesByVoucherIds(voucherIds);
        List<FileInfoEntity> resultList = new LinkedList<>();
        //1、记账凭证附件(凭证影像，来自凭证本身附件和凭证单据附件)
        Set<Object> voucherSet = new LinkedHashSet<>();
        voucherSet.add(voucherId);
        // The voucher id is loaded as an eafc_base_bill record so its eafc_entryfile rows can be
        // read like any other entry.
        List<FileInfoEntity> voucherFiles = getFileInfoByBaseBill(voucherSet);
        Map<String, List<FileInfoEntity>> voucherFileGroups = fileGroupByType(voucherFiles);
        List<FileInfoEntity> voucherMainFiles = voucherFileGroups.get("mainFiles");
        // Marks these entries so the final loop can tell them apart after they are mixed with the
        // other groups.
        voucherMainFiles.forEach(fileInfoEntity -> {fileInfoEntity.setVoucherFile(true);});
        mergeFileLists(resultList, voucherMainFiles);
        //2、关联单据附件(核算影像、业务影像)
        Set<Object> billSet = relationFileDto.getBillIds();
        if (CollectionUtils.isNotEmpty(billSet)) {
            // Appends straight into resultList, which is why bill files land between the voucher
            // main files and the invoice files.
            getVoucherBillFiles(billSet, resultList);
        }
        //3、关联票据附件(发票影像、票据附件)
        Set<Object> invoiceSet = relationFileDto.getInvoiceIds();
        List<FileInfoEntity> invoiceFiles = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(invoiceSet)) {
            invoiceFiles = getFileInfoByInvoice(invoiceSet);
        }
        //4、日记账(银行单据)附件(来自银行单据——日记账分录附件和凭证单据附件)
        Set<Object> bankSet = relationFileDto.getBankIds();
        List<FileInfoEntity> bankFiles = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(bankSet)) {
            //反过头来获取银行单据附件
            bankFiles = getFileInfoByBaseBill(bankSet);
        }
        List<FileInfoEntity> voucherScanFiles = voucherFileGroups.get("scanFiles");
        List<FileInfoEntity> voucherAttachmentFiles = voucherFileGroups.get("attachments");
        // mergeFileLists skips empty lists, so groups with no files leave no gap and no null entry
        // in the result.
        mergeFileLists(resultList,invoiceFiles,bankFiles,voucherScanFiles,voucherAttachmentFiles);
        // After this loop fileType no longer means the stored type: "1" is a voucher main file and
        // "2" is any other, for example a bill scan that was itself type "1".
        resultList.forEach(fileInfoEntity -> {
            if (fileInfoEntity.isVoucherFile()){
                fileInfoEntity.setFileType("1");
            }else{
                fileInfoEntity.setFileType("2");
            }
        });

        return resultList;
    }

    /**
     * 获取记账凭证单据上的附件
     *
     * @param billSet
     * @param resultList
     */
    public void getVoucherBillFiles(Set<Object> billSet, List<FileInfoEntity> resultList) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(billSet.toArray(), EntityMetadataCache.getDataEntityType("eafc_bill"));
        if (bills != null && bills.length > 0) {
            List<DynamicObject> billList = Arrays.stream(bills)
                    .sorted(Comparator.comparing(obj -> obj.getString("eafc_billname"), Comparator.nullsLast(Comparator.naturalOrder())))
                    .collect(Collectors.toList());
            for (DynamicObject billObj : billList) {
                //1、获取附修信息
                // 1.1、获取核算影像
                Set<Object> billObjSet = new LinkedHashSet<>();
                // A fresh one-element set per bill keeps each bill's files grouped together
                // instead of mixed across bills.
                billObjSet.add(billObj.getPkValue());
                List<FileInfoEntity> billFiles = getFileInfoByBaseBill(billObjSet);
                Map<String, List<FileInfoEntity>> billFileGroups = fileGroupByType(billFiles);
                List<FileInfoEntity> billMainFiles = billFileGroups.get("mainFiles");
                List<FileInfoEntity> billAttachmentFiles = billFileGroups.get("attachments");
                List<FileInfoEntity> billScanFiles = billFileGroups.get("scanFiles");
                // 1.2、核算附件上银行单据附件
                Set<Object> billBankSet = getBillBankIds(billObj.getPkValue());
                List<FileInfoEntity> billBankFiles = new ArrayList<>();
                // getBillBankIds and getBillInvoiceIds return null when nothing is linked, so the
                // null checks stand in for an emptiness test.
                if (billBankSet != null) {
                    billBankFiles = getFileInfoByBaseBill(billBankSet);
                }
                // 1.3、核算附件上票据附件
                Set<Object> billInvoiceSet = getBillInvoiceIds(billObj.getPkValue());
                List<FileInfoEntity> billInvoiceFiles = new ArrayList<>();
                if (billInvoiceSet != null) {
                    billInvoiceFiles = getFileInfoByInvoice(billInvoiceSet);
                }
                //合并记账凭证单据的附件和影像
                mergeFileLists(resultList,billMainFiles, billInvoiceFiles, billBankFiles, billScanFiles,billAttachmentFiles);
            }
        }
    }

    /**
     * 合并多个文件列表到结果列表，过滤空列表
     *
     * @param result 结果列表
     * @param lists  要合并的列表数组
     */
    public void mergeFileLists(List<FileInfoEntity> result, List<FileInfoEntity>... lists) {
        // Appends lists in argument order; null or empty lists are skipped.
        for (List<FileInfoEntity> list : lists) {
            if (CollectionUtils.isNotEmpty(list)) {
                result.addAll(list);
            }
        }
    }

    /**
     * Returns the bank receipt ids linked to a bill in eafc_bill_bank_receipt, excluding rows
     * whose id is 0, or null when none match. The set is unordered, so bank files follow no
     * guaranteed order.
     */
    public Set<Object> getBillBankIds(Object billId) {
        QFilter[] bankFilter = {
                new QFilter("eafc_billid", "=", billId),
                new QFilter("eafc_bankreceiptid", "!=", 0L)
        };
        DynamicObject[] billBanks = BusinessDataServiceHelper.load("eafc_bill_bank_receipt", "eafc_bankreceiptid", bankFilter);
        if (billBanks != null && billBanks.length > 0) {
            return Arrays.stream(billBanks).map(dynamicObject -> dynamicObject.getLong("eafc_bankreceiptid")).collect(Collectors.toSet());
        }
        return null;
    }

    /**
     * Same lookup as getBillBankIds, against eafc_bill_invoice: null when no non-zero invoice id
     * is linked, otherwise an unordered id set.
     */
    public Set<Object> getBillInvoiceIds(Object billId) {
        QFilter[] invoiceFilter = {
                new QFilter("eafc_billid", "=", billId),
                new QFilter("eafc_invoiceid", "!=", 0L)
        };
        DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice", "eafc_invoiceid", invoiceFilter);
        if (billInvoices != null && billInvoices.length > 0) {
            return Arrays.stream(billInvoices).map(dynamicObject -> dynamicObject.getLong("eafc_invoiceid")).collect(Collectors.toSet());
        }
        return null;
    }

    /**
     * 文件分组：主附修、影像、附件
     *
     * @param fileList
     * @return
     */
    public Map<String, List<FileInfoEntity>> fileGroupByType(List<FileInfoEntity> fileList) {
        List<FileInfoEntity> mainFiles = fileList.stream().filter(file -> file.getFileType() != null && file.getFileType().equals("1")).collect(Collectors.toList());
        List<FileInfoEntity> others = fileList.stream().filter(file -> file.getFileType() == null || !file.getFileType().equals("1")).collect(Collectors.toList());
        List<FileInfoEntity> scanFiles = new ArrayList<>();
        List<FileInfoEntity> attachments = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(others)) {
            Map<Boolean, List<FileInfoEntity>> groupedFiles = others.stream()
                    .collect(Collectors.partitioningBy(file ->
                            "1".equals(file.getFileSource()) || "2".equals(file.getFileSource())
                    ));
            // partitioningBy always creates both the true and false keys, so these gets do not
            // return null even when one side is empty.
            scanFiles = groupedFiles.get(true).stream().sorted(Comparator.comparing(FileInfoEntity::getScanType, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(FileInfoEntity::getFileOrder, Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
            attachments = groupedFiles.get(false);
        }
        Map<String, List<FileInfoEntity>> result = new HashMap<>(4);
        result.put("mainFiles", mainFiles);
        result.put("scanFiles", scanFiles);
        result.put("attachments", attachments);
        return result;
    }

    public List<FileInfoEntity> getFileInfoByBaseBill(Set<Object> baseBillIds) {
        List<FileInfoEntity> fileList = new LinkedList<>();
        // Ids that match no record are silently dropped by the load, and an empty result gives an
        // empty list rather than null.
        DynamicObject[] baseBillArray = BusinessDataServiceHelper.load(baseBillIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        if (baseBillArray == null || baseBillArray.length == 0) {
            return fileList;
        }
        for (DynamicObject baseBillObject : baseBillArray) {
            DynamicObjectCollection fileCollection = baseBillObject.getDynamicObjectCollection("eafc_entryfile");
            if (CollectionUtils.isNotEmpty(fileCollection)) {
                for (DynamicObject fileObject : fileCollection) {
                    FileInfoEntity fileEntity = FileInfoEntity.toEntity(fileObject);
                    if (fileEntity.getFileId() != null) {
                        fileList.add(fileEntity);
                    }
                }
            }
        }
        return fileList;
    }

    public List<FileInfoEntity> getFileInfoByInvoice(Set<Object> invoiceIds) {
        List<FileInfoEntity> fileList = new LinkedList<>();
        // Each invoice can give several file entities through toInvoiceEntityList; only those with
        // a file id are kept.
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(invoiceIds.toArray(), EntityMetadataCache.getDataEntityType(EafcInvoiceConstant.DT));
        if (invoiceArray == null || invoiceArray.length == 0) {
            return fileList;
        }
        for (DynamicObject invoiceObject : invoiceArray) {
            List<FileInfoEntity> fileInfoEntityList = FileInfoEntity.toInvoiceEntityList(invoiceObject);
            if (CollectionUtils.isEmpty(fileInfoEntityList)) {
                continue;
            }
            for (FileInfoEntity fileEntity : fileInfoEntityList) {
                if (Objects.nonNull(fileEntity.getFileId())) {
                    fileList.add(fileEntity);
                }
            }
        }
        return fileList;
    }

    /**
     * 使用freemarker模板生成文件
     *
     * @param file 文件对象
     * @param param 模板参数
     * @param templateName 模板文件名
     */
    public void createFileByTemplate(File file, JSONObject param, String templateName) {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_31);
        cfg.setClassForTemplateLoading(this.getClass(), "/");
        cfg.setDefaultEncoding("UTF-8");
        // The "#" number format prints numbers such as ids without grouping separators, so 1234567
        // is written as 1234567 rather than 1,234,567.
        cfg.setNumberFormat("#");
        Template template = null;
        try {
            template = cfg.getTemplate("templates/volume/" + templateName);
        } catch (IOException e) {
            logger.error("模板文件获取失败", e);
            throw new KDBizException("模板文件不存在");
        }
        // Files.newBufferedWriter defaults to UTF-8 and truncates any existing file, so a re-run
        // overwrites the previous output.
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath())) {
            template.process(param, writer);
        } catch (Exception e) {
            logger.error("生成文件失败", e);
            throw new KDBizException("生成文件失败");
        }
    }

    /**
     * 获取所有文件总大小(kb)
     *
     * @param itemEntityList 条目信息集合
     * @return 文件总大小(kb)
     */
    public Long getAllFileSize(List<BaseBillCatalogueEntity> itemEntityList) {
        if (CollectionUtils.isEmpty(itemEntityList)) {
            return 0L;
        }
        return DeliverUtil.bytesToKb(getCurrentFileSize(itemEntityList));
    }

    /**
     * 获取当前条目集合的总文件大小（btye）
     *
     * @param itemEntityList
     * @return
     */
    public Long getCurrentFileSize(List<BaseBillCatalogueEntity> itemEntityList) {
        if (CollectionUtils.isEmpty(itemEntityList)) {
            return 0L;
        }
        Long allSize = 0L;
        for (BaseBillCatalogueEntity entity : itemEntityList) {
            List<FileInfoEntity> fileInfoList = entity.getFileInfoList();
            if (CollectionUtils.isNotEmpty(fileInfoList)) {
                // Each entry's sizes are summed separately and then added to the running total,
                // starting from 0.
                Long fileSize = fileInfoList.stream().map(FileInfoEntity::getFileSize).reduce(0L, Long::sum);
                allSize += fileSize;
            }
        }
        return allSize;
    }

    /**
     * 获取当前条目集合的总文件个数
     *
     * @param itemEntityList
     * @return
     */
    public Integer getCurrentFileCount(List<BaseBillCatalogueEntity> itemEntityList) {
        if (CollectionUtils.isEmpty(itemEntityList)) {
            return 0;
        }
        Integer count = 0;
        for (BaseBillCatalogueEntity entity : itemEntityList) {
            List<FileInfoEntity> fileInfoList = entity.getFileInfoList();
            if (CollectionUtils.isNotEmpty(fileInfoList)) {
                count += fileInfoList.size();
            }
        }
        return count;
    }

    /**
     * 从文件服务器下载文件
     *
     * @param fileUrl    文件地址
     * @param exportFile 导出文件
     * @throws Exception
     */
    public void createFile(String fileUrl, File exportFile) throws Exception {
        try (BufferedInputStream bin = new BufferedInputStream(fileService.getInputStream(fileUrl));
             BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(exportFile.toPath()))) {

            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = bin.read(buffer)) != -1) {
                bout.write(buffer, 0, len);
            }
        } catch (Exception e) {
            // 文件地址或文件本身不存在：不留下残缺文件，由调用方记录日志并跳过
            logger.error("文件导出失败，fileUrl=" + fileUrl, e);
            // Deleting here keeps a truncated download from looking like a successful export to
            // the caller's exists() check.
            Files.deleteIfExists(exportFile.toPath());
        }
    }

    /**
     * 目录文件夹下文件删除
     *
     * @param dirPath
     */
    public void deleteAll(String dirPath) {
        logger.info("文件删除路径:{}", dirPath);
        try {
            Path deletePath = Paths.get(dirPath);
            if (Files.exists(deletePath)) {
                // Reverse order visits children before their parents, so each folder is already
                // empty when its own delete runs.
                Files.walk(deletePath).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        } catch (Exception e) {
            logger.error("文件删除失败", e);
        }

    }

    /**
     * Compares absolute, normalized paths; the child must lie strictly below dir, so a name that
     * resolves to dir itself is also rejected.
     */
    private static boolean isInsideDir(String dirPath, String childPath) {
        Path dir = Paths.get(dirPath).toAbsolutePath().normalize();
        Path child = Paths.get(childPath).toAbsolutePath().normalize();
        return child.startsWith(dir) && !child.equals(dir);
    }

    /**
     * Empty or null list gives "", one file gives the single label, and two or more give the
     * combined label.
     */
    public String getBillCombineType(List<FileInfoEntity> fileList) {
        if (CollectionUtils.isEmpty(fileList)) {
            return "";
        }
        if (fileList.size() == 1) {
            return SINGLE_FILE;
        }
        return COMBINE_FILE;
    }

    /**
     * Flattens the files of all entries before classifying, so two entries with one file each make
     * a combined volume. Null entries and entries without a file list are skipped.
     */
    public String getVolumeCombineType(List<BaseBillCatalogueEntity> itemEntityList) {
        if (CollectionUtils.isEmpty(itemEntityList)) {
            return "";
        }
        List<FileInfoEntity> fileList = itemEntityList.stream()
                .filter(entity -> entity != null && entity.getFileInfoList() != null)
                .flatMap(entity -> entity.getFileInfoList().stream())
                .collect(Collectors.toList());
        return getBillCombineType(fileList);
    }

    /**
     * 把一个文件夹打包成zip，
     *
     * @param basePath 存放的父路径
     * @param rootPath 被压缩的目录全路径
     * @param appId 压缩包名称前缀
     * @return zip文件
     * @throws Exception
     */
    public File createZipFile(String basePath, String rootPath, String appId) throws Exception {
        String zipDirPath = basePath + TEMP_ZIP_PATH + File.separator;
        File zipDir = FileUtils.createNewFile(zipDirPath);
        FileUtils.createDir(zipDir);
        String zipFileName = getZipFileName(appId);
        String zipFilePath = zipDirPath + zipFileName;
        ZipUtils.zipFiles(rootPath, zipFilePath);
        File zipFile = FileUtils.createNewFile(zipFilePath);
        if (!zipFile.exists()) {
            throw new KDBizException("压缩包生成失败");
        }
        return zipFile;
    }

    /**
     * 生成asip格式的文件
     *
     * @param basePath 存放的父路径
     * @param rootPath 被压缩的目录全路径
     * @param appId 压缩包名称前缀
     * @return asip文件
     * @throws Exception
     */
    public File createAsipFileByLiangZiWeiYe(String basePath, String rootPath, String appId) throws Exception {
        File zipFile = createZipFile(basePath, rootPath, appId);
        String fileName = zipFile.getName();
        // replace swaps every ".zip" in the name, so an appId containing ".zip" would also change.
        File asipFile = new File(zipFile.getParentFile(), fileName.replace(".zip", ".asip"));
        Files.move(zipFile.toPath(), asipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return asipFile;
    }

    /**
     * 获取压缩包名称
     *
     * @return 前缀-日期-当日递增的6位编号.zip
     */
    public String getZipFileName(String appId) {
        String date = DateUtils.getDate("yyyyMMdd");
        // incrBy is atomic across nodes, so concurrent calls on the same day get distinct numbers.
        long incr = CACHE.incrBy("apply:no" + date, 1);
        // The expiry is refreshed on every call, so the key lasts until 24*60*60 after the last
        // package of that day.
        CACHE.expireAfter("apply:no" + date, 24 * 60 * 60);
        // appId is concatenated into the format string itself, so it must not contain '%' or
        // String.format will treat it as a specifier.
        return String.format(appId + "-%s-%06d", date, incr) + ".zip";
    }

    /**
     * 生成案卷eep.xml文件
     *
     * @param volumeFilePath 生成案卷的文件路径
     * @param paramJson      模板参数
     * @param volumeId       案卷id
     */
    public void createVolumeEepFile(String volumeFilePath, JSONObject paramJson, String volumeId) {
        File volumeFile = FileUtils.createNewFile(volumeFilePath);
        createFileByTemplate(volumeFile, paramJson, "volume.ftl");
        if (!volumeFile.exists()) {
            throw new KDBizException("案卷" + volumeId + "eep文件生成失败");
        }
        //生成案卷电子签名文件
        DeliverUtil.updateSignResult(volumeFile);
    }

    /**
     * 生成目录案卷文件
     *
     * @param rootPath  文件根路径
     * @param paramJson 模板参数
     */
    public void createCatalogueFile(String rootPath, JSONObject paramJson) {
        String cataloguePath = rootPath + "目录案卷.xml";
        File catalogueFile = FileUtils.createNewFile(cataloguePath);
        createFileByTemplate(catalogueFile, paramJson, "category.ftl");
        if (!catalogueFile.exists()) {
            throw new KDBizException("目录案卷文件生成失败");
        }
    }

    /**
     * 生成说明文件
     *
     * @param rootPath  文件跟路径
     * @param paramJson 模板参数
     */
    public void createNoticeFile(String rootPath, JSONObject paramJson) {
        String noticePath = rootPath + "说明文件.txt";
        File noticeFile = FileUtils.createNewFile(noticePath);
        createFileByTemplate(noticeFile, paramJson, "notice.ftl");
        if (!noticeFile.exists()) {
            throw new KDBizException("说明文件生成失败");
        }
    }

    /**
     * 生成xml格式的说明文件。
     *
     * @param rootPath  文件跟路径
     * @param paramJson 模板参数
     */
    public void createNoticeFileByLiangZiWeiYe(String rootPath, JSONObject paramJson) {
        String noticePath = rootPath + "说明文件.xml";
        File noticeFile = FileUtils.createNewFile(noticePath);
        createFileByTemplate(noticeFile, paramJson, "notice_liangziweiye.ftl");
        if (!noticeFile.exists()) {
            throw new KDBizException("说明文件生成失败");
        }
    }

    /**
     * 生成带电子签名节点的目录文件。
     *
     * @param rootPath  文件跟路径
     * @param paramJson 模板参数
     */
    public void createCategoryFileByLiangZiWeiYe(String rootPath, JSONObject paramJson) {
        File categoryFile = FileUtils.createNewFile(rootPath + "目录文件.xml");
        createFileByTemplate(categoryFile, paramJson, "category_liangziweiye.ftl");
        if (!categoryFile.exists()) {
            throw new KDBizException("目录文件生成失败");
        }
        // Signature data is taken before the signature element is added, so the hash covers the
        // catalogue content without its own signature block.
        String signatureData = DeliverUtil.getSignatureDataByLiangZiWeiYe(categoryFile);
        SAXReader saxReader = new SAXReader();
        // 禁止加载外部实体
        try {
            // These features stop the parser from fetching external entities or DTDs; if the
            // parser rejects a feature, the failure is only logged and parsing goes on.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            logger.info("目录文件解析器配置失败", e);
        }
        // 解析xml文件
        try {
            Document document = saxReader.read(categoryFile);
            // 获取根节点
            Element root = document.getRootElement();
            Element ruleElement = DocumentHelper.createElement("签名规则");
            ruleElement.setText("SM3");
            Element timeElement = DocumentHelper.createElement("签名时间");
            timeElement.setText(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            Element resultElement = DocumentHelper.createElement("签名结果");
            resultElement.setText(SM3Util.hash(signatureData));
            Element algorithmElement = DocumentHelper.createElement("签名算法标识");
            algorithmElement.setText("SM3");
            // 向父标签中添加子标签
            Element signatureElement = DocumentHelper.createElement("电子签名");
            signatureElement.add(ruleElement);
            signatureElement.add(timeElement);
            signatureElement.add(resultElement);
            signatureElement.add(algorithmElement);
            root.add(signatureElement);

            // 创建写文件方法
            OutputFormat format = OutputFormat.createPrettyPrint();
            XMLWriter writer = null;
            try {
                // The same file is rewritten in place; pretty printing may change whitespace
                // relative to the content the signature data was taken from.
                writer = new XMLWriter(new FileOutputStream(categoryFile), format);
                writer.write(document);
            } catch (IOException e) {
                // A write failure is printed here and not rethrown, so the method returns
                // normally.
                e.printStackTrace();
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    logger.info("目录文件增加节点关闭流失败", e);
                }
            }
        } catch (DocumentException e) {
            logger.info("目录文件增加节点失败", e);
            // Parse failures become KDBizException carrying the parser message.
            throw new KDBizException("目录文件增加节点失败：" + e.getMessage());
        }
    }

    /**
     * 生成条目相关文件。
     *
     * @param rootPath            文件跟路径
     * @param baseBillEntityList  条目信息实体列表
     * @param volumeCatalogueEntity
     * @param taskId              移交归档任务id
     * @throws Exception          异常信息
     */
    public void createBillFileByLiangZiWeiYe(String rootPath, List<BaseBillCatalogueEntity> baseBillEntityList,
                                             VolumeCatalogueEntity volumeCatalogueEntity, Long taskId) throws Exception {
        //根据条目集合生成文件包，
        for (BaseBillCatalogueEntity baseBillEntity : baseBillEntityList) {
            String filePath = rootPath + baseBillEntity.getBillId() + File.separator;
            File fileDir = FileUtils.createNewFile(filePath);
            FileUtils.createDir(fileDir);
            //电子档案文件名称相关信息
            List<FileInfoEntity> fileInfoEntityList = getFileInfoList(Long.parseLong(baseBillEntity.getBillId()));
            Set<String> fileNameSet = new LinkedHashSet<>();
            List<FileInfoEntity> fileList = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(fileInfoEntityList)) {
                // As in createBillFile, only successful exports advance the sequence number and
                // enter fileNameSet.
                int i = 0;
                //生成文件包中的文件
                for (FileInfoEntity file : fileInfoEntityList) {
                    // 文件名称相同的文件此处跳过，不导出
                    if (fileNameSet.contains(file.getFileName())) {
                        logger.info("文件已存在，fileName={},fileUrl={}", file.getFileName(), file.getFileUrl());
                        continue;
                    }
                    //文件导出
                    String exportFilePath = filePath + file.getFileName();
                    if (!isInsideDir(filePath, exportFilePath)) {
                        logger.error("文件名称不合法，fileName={},fileUrl={}", file.getFileName(), file.getFileUrl());
                        continue;
                    }
                    File exportFile = FileUtils.createNewFile(exportFilePath);
                    String fileUrl = file.getFileUrl();
                    createFile(fileUrl, exportFile);
                    if (!exportFile.exists()) {
                        // 文件地址或文件本身不存在，记录日志并跳过
                        logger.error("文件不存在，fileUrl={}", fileUrl);
                        continue;
                    }
                    logger.info("获取条目文件成功，地址={}", exportFile.getPath());
                    file.setFilePath(exportFilePath);
                    file.setFileSize(exportFile.length());
                    // The digest is taken from the downloaded copy, so it matches the bytes
                    // shipped in the package.
                    file.setFileSm3(SM3Util.encryptFile(exportFile));
                    file.setEncryptionTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));

                    i++;
                    file.setFileSeqNo(i + "");
                    String fileSign = file.getFileSign();
                    // Strips only the last extension, for example "报销单.pdf" becomes "报销单"; a sign
                    // without an extension is left unchanged.
                    if (StringUtils.isNotEmpty(fileSign)) {
                        String extension = FilenameUtils.getExtension(fileSign);
                        if (StringUtils.isNotEmpty(extension)) {
                            fileSign = FilenameUtils.removeExtension(fileSign);
                            file.setFileSign(fileSign);
                        }
                    }
                    fileList.add(file);
                    fileNameSet.add(file.getFileName());
                }
                logger.info("条目下文件列表信息={}", JSONObject.toJSONString(fileList));
                baseBillEntity.setFileInfoList(fileList);
                // Counts exported files only, so it equals the number of fileSeqNo values assigned
                // above.
                baseBillEntity.setFileTotalCnt(fileList.size());
                baseBillEntity.setCombineType(getBillCombineType(fileList));
                baseBillEntity.setFileNames(String.join("|", fileNameSet));
                baseBillEntity.setEepCreateTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                //生成文件元数据xml文件
                String fileMetaDataXml = filePath + "文件元数据.xml";
                File fileMetaDataXmlFile = FileUtils.createNewFile(fileMetaDataXml);
                JSONObject paramJson = new JSONObject();
                paramJson.put("data", baseBillEntity);
                paramJson.put("volumeCatalogueEntity", volumeCatalogueEntity);
                // Lifecycle rows and their users go to the template under two separate keys,
                // together with the volume catalogue entity.
                Map<String, Object> behaviorDataMap = getBehaviorData(baseBillEntity);
                paramJson.put("behaviorData", behaviorDataMap.get("behavior"));
                paramJson.put("behaviorUserData", behaviorDataMap.get("behaviorUser"));
                createFileByTemplate(fileMetaDataXmlFile, paramJson, "file_metadata_liangziweiye.ftl");
                if (!fileMetaDataXmlFile.exists()) {
                    throw new KDBizException("文件元数据xml 生成失败：" + baseBillEntity.getBillId());
                }
                //生成条目电子签名文件
                DeliverUtil.updateSignResultByLiangZiWeiYe(fileMetaDataXmlFile);
                baseBillEntity.setFileMetaDataXmlSM3(SM3Util.doDigestToBase64Str(FileUtils.fileToBytes(fileMetaDataXmlFile)));
                logger.info("任务id：{}, 条目处理成功，条目id={}", taskId, baseBillEntity.getBillId());
            }
        }
    }

    /**
     * 获取生命周期数据。
     *
     * @param baseBillEntity 条目实体类
     * @return Map<String, Object>
     */
    private Map<String, Object> getBehaviorData(BaseBillCatalogueEntity baseBillEntity) {
        String billId = baseBillEntity.getBillId();
        QFilter idFilter = new QFilter("eafc_bill_relationid", "=", billId);
        DynamicObject[] behaviors = BusinessDataServiceHelper.load("fpy_behavior_log",
                "id,eafc_behavior_time,eafc_data_stauts,eafc_behavior,eafc_userid,eafc_user_name",
                new QFilter[]{idFilter}, "eafc_behavior_time,eafc_behavior");
        List<DeliverBehaviorEntity> deliverBehaviorEntityList = Lists.newArrayList();
        List<DeliverBehaviorUserEntity> deliverBehaviorUserEntityList = Lists.newArrayList();
        if (behaviors.length > 0) {
            // 计算出用户集合
            int i = 0;
            for (DynamicObject behavior : behaviors) {
                DeliverBehaviorEntity deliverBehaviorEntity = new DeliverBehaviorEntity();
                String date = DateUtils.formatDate(behavior.getDate("eafc_behavior_time"), "yyyy-MM-dd HH:mm:ss");
                String dataStatusValue = behavior.getString("eafc_data_stauts");
                // Unknown status or behavior codes map to no enum and are written as "".
                FpyBehaviorLogConstant.DataStauts dataStatusEnum = FpyBehaviorLogConstant.DataStauts.getEnumByValue(dataStatusValue);
                String bizStatus = "";
                if (Objects.nonNull(dataStatusEnum)) {
                    bizStatus = dataStatusEnum.getName();
                }
                String bizBehaviorValue = behavior.getString("eafc_behavior");
                FpyBehaviorLogConstant.Behavior behaviorEnum = FpyBehaviorLogConstant.Behavior.getEnumByValue(bizBehaviorValue);
                String bizBehavior = "";
                if (Objects.nonNull(behaviorEnum)) {
                    bizBehavior = behaviorEnum.getName();
                }
                String behaviorUserId = behavior.getString("eafc_userid");
                if (StringUtils.isEmpty(behaviorUserId)) {
                    // 生命周期记录未设置用户ID，取 ID 和 用户名作为临时ID 和 用户名
                    behaviorUserId = behavior.getString("id");
                    DeliverBehaviorUserEntity deliverBehaviorUserEntity = new DeliverBehaviorUserEntity();
                    deliverBehaviorUserEntity.setUserId(behaviorUserId);
                    deliverBehaviorUserEntity.setUserName(behavior.getString("eafc_user_name"));
                    deliverBehaviorUserEntityList.add(deliverBehaviorUserEntity);
                }

                // Sequence numbers start at 1 and follow the query's sort order.
                deliverBehaviorEntity.setSeqNo(String.valueOf(++i));
                deliverBehaviorEntity.setBizBehaviorTime(date);
                deliverBehaviorEntity.setBizStatus(bizStatus);
                deliverBehaviorEntity.setBizBehavior(bizBehavior);
                deliverBehaviorEntity.setUserId(behaviorUserId);
                deliverBehaviorEntityList.add(deliverBehaviorEntity);
            }

            Set<String> userIdSet = deliverBehaviorEntityList.stream().map(DeliverBehaviorEntity::getUserId).collect(Collectors.toSet());
            Map<Object, DynamicObject> behaviorUserInfoMap = BusinessDataServiceHelper.loadFromCache("fpy_org_user",
                    "eafc_userid,eafc_user_name,eafc_user_type", new QFilter("eafc_userid", "in", userIdSet).toArray());

            Set<String> addedUserIds = Sets.newHashSet();
            if (behaviorUserInfoMap.size() > 0) {
                for (DynamicObject dynamicObject : behaviorUserInfoMap.values()) {
                    // loadFromCache may return several rows per user id; only the first row seen
                    // is kept.
                    if (addedUserIds.contains(dynamicObject.getString("eafc_userid"))) {
                        continue;
                    }
                    DeliverBehaviorUserEntity deliverBehaviorUserEntity = new DeliverBehaviorUserEntity();
                    deliverBehaviorUserEntity.setUserId(dynamicObject.getString("eafc_userid"));
                    deliverBehaviorUserEntity.setUserName(dynamicObject.getString("eafc_user_name"));
                    deliverBehaviorUserEntity.setUserType(dynamicObject.getString("eafc_user_type"));
                    deliverBehaviorUserEntityList.add(deliverBehaviorUserEntity);
                    addedUserIds.add(deliverBehaviorUserEntity.getUserId());
                }
            }

        } else {
            // 未找到生命周期，使用原有条目信息
            DeliverBehaviorEntity deliverBehaviorEntity = new DeliverBehaviorEntity();
            deliverBehaviorEntity.setSeqNo("1");
            deliverBehaviorEntity.setUserId(baseBillEntity.getUserId());
            deliverBehaviorEntity.setBizBehavior("移交");
            deliverBehaviorEntity.setBizStatus("已归档");
            deliverBehaviorEntity.setBizBehaviorTime(DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            deliverBehaviorEntityList.add(deliverBehaviorEntity);

            DeliverBehaviorUserEntity deliverBehaviorUserEntity = new DeliverBehaviorUserEntity();
            deliverBehaviorUserEntity.setUserId(baseBillEntity.getUserId());
            deliverBehaviorUserEntity.setUserName(baseBillEntity.getUserName());
            deliverBehaviorUserEntityList.add(deliverBehaviorUserEntity);
        }
        Map<String, Object> result = Maps.newHashMap();
        result.put("behavior", deliverBehaviorEntityList);
        result.put("behaviorUser", deliverBehaviorUserEntityList);
        return result;
    }

    /**
     * 生成其他文件
     *
     * @param rootPath  文件跟路径
     * @param paramJson 模板参数
     */
    public void createOtherFile(String rootPath, JSONObject paramJson) {
        String otherPath = rootPath + "其他文件夹" + File.separator;
        File otherDir = FileUtils.createNewFile(otherPath);
        FileUtils.createDir(otherDir);
        String otherFilePath = otherPath + "其他.xml";
        File otherFile = FileUtils.createNewFile(otherFilePath);
        createFileByTemplate(otherFile, paramJson, "other.ftl");
        if (!otherFile.exists()) {
            throw new KDBizException("其他文件生成失败");
        }
    }

    /**
     * 创建电子文件移交接收登记表
     *
     * @param rootPath 文件根路径
     * @param fileAmount 文件个数
     * @param fileSize 文件大小
     */
    public void createReceiveRegisterFile(String rootPath, Integer fileAmount, String fileSize) throws Exception {
        String registerPath = rootPath + "电子文件移交接收登记表.docx";
        String templatePath = "/templates/volume/电子文件移交接收登记表.docx";
        DeliverUtil.handleEditDoc(templatePath, registerPath, fileSize, fileAmount + "", "1");
        File registerFile = FileUtils.createNewFile(registerPath);
        if (!registerFile.exists()) {
            throw new KDBizException("电子文件移交接收登记表生成失败");
        }
    }

    /**
     * 创建电子会计档案登记表
     *
     * @param rootPath 文件根路径
     * @param batchList 批次
     */
    public void createArchiveRegisterFile(String rootPath, List<BaseBillCatalogueEntity> batchList)
        throws Exception {
        if (CollectionUtils.isEmpty(batchList)) {
            return;
        }
        String registerPath = rootPath + "目录文件（电子会计档案登记表）.xlsx";
        String templatePath = "/templates/volume/目录文件（电子会计档案登记表）.xlsx";
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> map;
        int i = 1;
        for (BaseBillCatalogueEntity baseBill : batchList) {
            map = new HashMap<>(8);
            map.put("序号", i + "");
            map.put("档号", baseBill.getArchiveNum());
            map.put("文件号", baseBill.getFileCode());
            map.put("题名", baseBill.getFileSign());
            map.put("形成日期", baseBill.getCreateTime());
            map.put("保管期限", baseBill.getStoragePeriodEnglish());
            List<FileInfoEntity> fileInfoList = baseBill.getFileInfoList();
            // Only the first exported file's name is listed; entries without files get "" for both
            // name and count.
            map.put("电子文件名", CollectionUtils.isEmpty(fileInfoList) ? "" : fileInfoList.get(0).getFileName());
            map.put("数量", CollectionUtils.isEmpty(fileInfoList) ? "" : fileInfoList.size() + "");
            map.put("备注", baseBill.getDesc());
            list.add(map);
            i++;
        }
        // Each row map is keyed by the template's Chinese column headers, so those keys must match
        // the template columns exactly.
        DeliverUtil.fillXlsxFile(registerPath, templatePath, list);
        File registerFile = FileUtils.createNewFile(registerPath);
        if (!registerFile.exists()) {
            throw new KDBizException("目录文件（电子会计档案登记表）生成失败");
        }
    }

}
