/*
 * Turns platform data records into file descriptors for delivery, and holds one such descriptor as
 * a plain bean. toEntity maps one attachment record to one entity. toInvoiceEntityList maps one
 * invoice record to a list that always starts with the download-URL file, followed by whichever
 * tax PDF, OFD and XML URLs are present. All invoice-derived entities go through setFileInfo, so
 * they share the record's key, cleaned sign and creation time. Fields such as size, MD5, SM3 and
 * encryption time are never set by these factories and are left for callers to fill through
 * setters.
 */
package kd.eafc.fm.model;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.FileUtils;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 文件信息实体类
 */
public class FileInfoEntity {

    /**
     * Only the three tax-URL builders log, each recording the raw URL and the finished entity as
     * JSON.
     */
    private static Log logger = LogFactory.getLog(FileInfoEntity.class);

    /**
     * 是否凭证关联附件
     */
    private boolean isVoucherFile;

    /**
     * 影像id
     */
    private Long fileId;

    /**
     * 文件类型
     */
    private String fileType;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 文件服务器地址
     */
    private String fileUrl;

    /**
     * 文件hash值
     */
    private String fileHash;

    /**
     * 文件大小： byte
     */
    private Long fileSize;

    /**
     * 文件唯一标识
     */
    private String fileCode;

    /**
     * 文件签名
     */
    private String fileSign;

    /**
     * 国税发票 文件fd
     */
    private String docFileId;

    /**
     * 文件路径
     */
    private String filePath;

    /**
     * 文件md5
     */
    private String fileMd5;

    /**
     * 文件sm3值
     */
    private String fileSm3;

    /**
     * 文件地址
     */
    private String fileAddress;

    /**
     * 文件后缀
     */
    private String fileSuffix;

    /**
     * 文件生成时间yyyy-MM-dd HH:mm:ss
     */
    private String fileCreateTime;

    /**
     * 附件序列号
     */
    private String fileSeqNo;

    /**
     * Filled by toEntity from eafc_file_order; the invoice builders leave it null.
     */
    private Integer fileOrder;

    /**
     * 文件来源
     */
    private String fileSource;

    /**
     * Filled by toEntity from eafc_scan_type; the invoice builders leave it null.
     */
    private String scanType;

    /**
     * 上传文件加密后的时间
     */
    private String encryptionTime;

    /**
     * Under JavaBeans naming this getter and setVoucherFile expose the property as voucherFile, so
     * JSON serialization uses that key rather than isVoucherFile.
     */
    public boolean isVoucherFile() {
        return isVoucherFile;
    }

    public void setVoucherFile(boolean voucherFile) {
        isVoucherFile = voucherFile;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getFileSign() {
        return fileSign;
    }

    public void setFileSign(String fileSign) {
        this.fileSign = fileSign;
    }

    public String getDocFileId() {
        return docFileId;
    }

    public void setDocFileId(String docFileId) {
        this.docFileId = docFileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getFileSm3() {
        return fileSm3;
    }

    public void setFileSm3(String fileSm3) {
        this.fileSm3 = fileSm3;
    }

    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public String getFileCreateTime() {
        return fileCreateTime;
    }

    public void setFileCreateTime(String fileCreateTime) {
        this.fileCreateTime = fileCreateTime;
    }

    public String getFileSeqNo() {
        return fileSeqNo;
    }

    public void setFileSeqNo(String fileSeqNo) {
        this.fileSeqNo = fileSeqNo;
    }

    public Integer getFileOrder() {
        return fileOrder;
    }

    public void setFileOrder(Integer fileOrder) {
        this.fileOrder = fileOrder;
    }

    public String getFileSource() {
        return fileSource;
    }

    public void setFileSource(String fileSource) {
        this.fileSource = fileSource;
    }

    public String getScanType() {
        return scanType;
    }

    public void setScanType(String scanType) {
        this.scanType = scanType;
    }

    public String getEncryptionTime() {
        return encryptionTime;
    }

    public void setEncryptionTime(String encryptionTime) {
        this.encryptionTime = encryptionTime;
    }

    /**
     * Builds one attachment entity from a record with eafc_ prefixed properties, cleaning the name
     * and sign and deriving the suffix from the cleaned name.
     */
    public static FileInfoEntity toEntity(DynamicObject dy) {
        FileInfoEntity entity = new FileInfoEntity();
        // The primary key must be a Long; any other type fails this cast with ClassCastException.
        entity.setFileId((Long) dy.getPkValue());
        entity.setFileType(dy.getString("eafc_filetype"));

        String fileName = dy.getString("eafc_filename");
        // A blank stored name falls back to the name extracted from the resolved eafc_fileurl
        // path.
        if (StringUtils.isBlank(fileName)) {
            String path = FileUtils.getRealPath(dy.getString("eafc_fileurl"));
            fileName = DeliverUtil.extractFileName(path);
        }
        // Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
        // pipe, single quote and ampersand, so a stored name such as a/b:c.pdf becomes abc.pdf.
        String resultName = fileName.replaceAll("[\\\\/:*?\"<>|'&]", "");
        entity.setFileName(resultName);

        // The suffix is taken after cleaning, so it matches the stored name; for abc.pdf it is
        // pdf, and a name without a dot gives an empty suffix.
        entity.setFileSuffix(FilenameUtils.getExtension(resultName));
        entity.setFileUrl(dy.getString("eafc_fileurl"));
        entity.setFileHash(dy.getString("eafc_filehash"));
        entity.setFileCode(dy.getString("eafc_code"));
        // A null or blank sign is stored as it is; only non-blank values get the same character
        // stripping as the name.
        String fileSign = dy.getString("eafc_sign");
        if(StringUtils.isNotBlank(fileSign)){
            fileSign = fileSign.replaceAll("[\\\\/:*?\"<>|'&]", "");
        }
        entity.setFileSign(fileSign);
        entity.setDocFileId(dy.getString("eafc_doc_filefd"));
        // The date is formatted to the yyyy-MM-dd HH:mm:ss text form held by fileCreateTime.
        entity.setFileCreateTime(DateUtils.format(dy.getDate("eafc_file_createtime"), "yyyy-MM-dd HH:mm:ss"));
        entity.setFileOrder(dy.getInt("eafc_file_order"));
        entity.setFileSource(dy.getString("eafc_file_source"));
        entity.setScanType(dy.getString("eafc_scan_type"));
        return entity;
    }

    /**
     * The download-URL entity is always added first, then PDF, OFD and XML in that fixed order,
     * each only when its URL is present, so the list holds one to four entries.
     */
    public static List<FileInfoEntity> toInvoiceEntityList(DynamicObject dy){
        List<FileInfoEntity> fileInfoEntityList = Lists.newArrayListWithExpectedSize(4);
        // Added without a check, so an invoice with no download URL still contributes an entity.
        fileInfoEntityList.add(getFileByDownloadUrl(dy));
        FileInfoEntity pdfFileInfoEntity = getFileByTaxPdfUrl(dy);
        if (Objects.nonNull(pdfFileInfoEntity)) {
            fileInfoEntityList.add(pdfFileInfoEntity);
        }
        FileInfoEntity ofdFileInfoEntity = getFileByTaxOfdUrl(dy);
        if (Objects.nonNull(ofdFileInfoEntity)) {
            fileInfoEntityList.add(ofdFileInfoEntity);
        }
        FileInfoEntity xmlFileInfoEntity = getFileByTaxXmlUrl(dy);
        if (Objects.nonNull(xmlFileInfoEntity)) {
            fileInfoEntityList.add(xmlFileInfoEntity);
        }
        return fileInfoEntityList;
    }

    /**
     * A PDF, OFD or XML entity takes its name only from its URL, never from a name field, and gets
     * no suffix, type or hash.
     */
    private static FileInfoEntity getFileByTaxPdfUrl(DynamicObject dy) {

        String taxPdfUrl = dy.getString("eafc_tax_pdf_url");
        // isEmpty rather than isBlank, so a whitespace-only URL still produces an entity.
        if(StringUtils.isEmpty(taxPdfUrl)){
            return null;
        }
        logger.info("获取到税局数电票PDF地址：{}", taxPdfUrl);
        FileInfoEntity entity = new FileInfoEntity();
        entity.setFileUrl(taxPdfUrl);

        String path = FileUtils.getRealPath(taxPdfUrl);
        String fileName = DeliverUtil.extractFileName(path);

        setFileInfo(dy, entity, fileName);
        logger.info("最终税务局数电票PDF 文件对象: {}", JSONObject.toJSONString(entity));
        return entity;
    }

    /**
     * Same steps as the PDF builder, reading eafc_tax_ofd_url instead.
     */
    private static FileInfoEntity getFileByTaxOfdUrl(DynamicObject dy) {

        String taxOfdUrl = dy.getString("eafc_tax_ofd_url");
        if(StringUtils.isEmpty(taxOfdUrl)){
            return null;
        }
        logger.info("获取到税局数电票OFD地址：{}", taxOfdUrl);
        FileInfoEntity entity = new FileInfoEntity();
        entity.setFileUrl(taxOfdUrl);

        String path = FileUtils.getRealPath(taxOfdUrl);
        String fileName = DeliverUtil.extractFileName(path);

        setFileInfo(dy, entity, fileName);
        logger.info("最终税局数电票OFD 文件对象: {}", JSONObject.toJSONString(entity));
        return entity;
    }

    /**
     * Same steps as the PDF builder, reading eafc_tax_xml_url instead.
     */
    private static FileInfoEntity getFileByTaxXmlUrl(DynamicObject dy) {

        String taxXmlUrl = dy.getString("eafc_tax_xml_url");
        if(StringUtils.isEmpty(taxXmlUrl)){
            return null;
        }
        logger.info("获取到税局数电票XML地址：{}", taxXmlUrl);
        FileInfoEntity entity = new FileInfoEntity();
        entity.setFileUrl(taxXmlUrl);

        String path = FileUtils.getRealPath(taxXmlUrl);
        String fileName = DeliverUtil.extractFileName(path);

        setFileInfo(dy, entity, fileName);
        logger.info("最终税局数电票XML地址 文件对象: {}", JSONObject.toJSONString(entity));
        return entity;
    }

    /**
     * Reads download_url and file_name, which carry no eafc_ prefix, unlike toEntity's properties.
     */
    private static FileInfoEntity getFileByDownloadUrl(DynamicObject dy) {
        FileInfoEntity entity = new FileInfoEntity();
        entity.setFileUrl(dy.getString("download_url"));
        // A blank file_name falls back to the name extracted from the download URL, as toEntity
        // does for its own URL.
        String fileName = dy.getString("file_name");
        if (StringUtils.isBlank(fileName)) {
            String path = FileUtils.getRealPath(dy.getString("download_url"));
            fileName = DeliverUtil.extractFileName(path);
        }

        setFileInfo(dy, entity, fileName);
        return entity;
    }

    /**
     * Shared finishing step for invoice entities; the sign comes from eafc_file_sign and the time
     * from createtime, not the eafc_sign and eafc_file_createtime keys used by toEntity.
     */
    private static void setFileInfo(DynamicObject dy, FileInfoEntity entity, String fileName) {
        entity.setFileId((Long) dy.getPkValue());

        String resultName = fileName.replaceAll("[\\\\/:*?\"<>|'&]", "");
        entity.setFileName(resultName);
        // Only non-blank signs are stripped of the path and markup characters; null or blank stays
        // unchanged.
        String fileSign = dy.getString("eafc_file_sign");
        if(StringUtils.isNotBlank(fileSign)){
            fileSign = fileSign.replaceAll("[\\\\/:*?\"<>|'&]", "");
        }
        entity.setFileSign(fileSign);
        // Formatted the same way as in toEntity, so both paths yield yyyy-MM-dd HH:mm:ss text.
        entity.setFileCreateTime(DateUtils.format(dy.getDate("createtime"), "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Returns only the download-URL file and skips the tax PDF, OFD and XML variants that
     * toInvoiceEntityList adds.
     */
    public static FileInfoEntity toInvoiceEntity(DynamicObject dy){
        return getFileByDownloadUrl(dy);
    }

}
