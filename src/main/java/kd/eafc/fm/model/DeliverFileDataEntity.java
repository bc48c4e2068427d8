/*
 * A bean for one file entry in the hand-over voucher XML. A single class carries the field groups
 * for vouchers, bills, bank slips and invoices side by side. Nothing ties ftype to which group is
 * filled, so unused fields stay null. Each private field has a plain getter and setter, and three
 * Date getters carry fastjson format annotations. The two lists hold attachment entries and
 * voucher lines, and the getters return the stored references.
 */
package kd.eafc.fm.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 移交凭证 XML 中的一份文件数据：凭证、单据、银行回单或发票
 */
public class DeliverFileDataEntity {

    /**
     * 文件标识
     */
    private String fileIdentifier;

    /**
     * 文件类型
     */
    private String ftype;

    /**
     * 排序号
     */
    private String fsort;

    /**
     * 盒号
     */
    private String fboxNo;

    /**
     * 业务组织
     */
    private String fbusinessOrg;

    /**
     * 账簿类型
     */
    private String fbookType;

    /**
     * 交易流水号
     */
    private String ftradeId;

    /**
     * 回单编号
     */
    private String ftradeNumber;

    /**
     * 交易日期
     */
    private String ftradeDate;

    /**
     * 币种
     */
    private String fcurrency;

    /**
     * 交易类型
     */
    private String ftradeType;

    /**
     * 交易金额
     */
    private BigDecimal amount;

    /**
     * 付款账号
     */
    private String fpaymentAccount;

    /**
     * 付款银行
     */
    private String fpaymentBank;

    /**
     * 收款账号
     */
    private String fpayeeAccount;

    /**
     * 收款银行
     */
    private String fpayeeBank;

    /**
     * 摘要
     */
    private String fdesc;

    /**
     * 附件文件
     */
    private List<DeliverFileInfoEntity> fileInfos;

    /**
     * 期间
     */
    private String fperiod;

    /**
     * 单据类型
     */
    private String fbillType;

    /**
     * 单据编号
     */
    private String fbillNo;

    /**
     * 单据日期
     */
    private Date fbillDate;

    /**
     * 单据金额
     */
    private BigDecimal fbillAmount;

    /**
     * 制单人
     */
    private String fcreater;

    /**
     * 发票类型
     */
    private String finvoiceType;

    /**
     * 发票流水号
     */
    private String fserialNo;

    /**
     * 发票代码
     */
    private String finvoiceCode;

    /**
     * 发票号码
     */
    private String finvoiceNo;

    /**
     * 开票日期
     */
    private Date finvoiceDate;

    /**
     * 销方税号
     */
    private String fsalerTaxNo;

    /**
     * 销方名称
     */
    private String fsalerName;

    /**
     * 购方税号
     */
    private String fbuyerTaxNo;

    /**
     * 购方名称
     */
    private String fbuyerName;

    /**
     * 价税合计
     */
    private BigDecimal ftotalAmount;

    /**
     * 不含税金额
     */
    private BigDecimal finvoiceAmount;

    /**
     * 税额
     */
    private BigDecimal ftaxAmount;

    /**
     * 凭证字
     */
    private String fvoucherType;

    /**
     * 凭证号
     */
    private String fvoucherCode;

    /**
     * 审核人
     */
    private String fauditing;

    /**
     * 记账日期
     */
    private Date faccountDate;

    /**
     * 凭证摘要
     */
    private String fdescription;

    /**
     * 凭证分录
     */
    private List<DeliverVoucherItemEntity> voucherItems;

    /**
     * The JSON property name comes from the getter, so this one reads fileIdentifier, while most
     * others keep their f prefix, such as ftype.
     */
    public String getFileIdentifier() {
        return fileIdentifier;
    }

    public void setFileIdentifier(String fileIdentifier) {
        this.fileIdentifier = fileIdentifier;
    }

    /**
     * ftype is free text; the class does not restrict its values.
     */
    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    /**
     * fsort is text, so when compared as strings "10" sorts before "2"; it must be converted
     * before ordering numerically.
     */
    public String getFsort() {
        return fsort;
    }

    public void setFsort(String fsort) {
        this.fsort = fsort;
    }

    public String getFboxNo() {
        return fboxNo;
    }

    public void setFboxNo(String fboxNo) {
        this.fboxNo = fboxNo;
    }

    /**
     * The business organisation is held as a String, not as a reference object.
     */
    public String getFbusinessOrg() {
        return fbusinessOrg;
    }

    public void setFbusinessOrg(String fbusinessOrg) {
        this.fbusinessOrg = fbusinessOrg;
    }

    public String getFbookType() {
        return fbookType;
    }

    public void setFbookType(String fbookType) {
        this.fbookType = fbookType;
    }

    public String getFtradeId() {
        return ftradeId;
    }

    public void setFtradeId(String ftradeId) {
        this.ftradeId = ftradeId;
    }

    public String getFtradeNumber() {
        return ftradeNumber;
    }

    public void setFtradeNumber(String ftradeNumber) {
        this.ftradeNumber = ftradeNumber;
    }

    /**
     * The trade date is a String taken as given, unlike the bill, invoice and account dates, which
     * are Date values formatted on output.
     */
    public String getFtradeDate() {
        return ftradeDate;
    }

    public void setFtradeDate(String ftradeDate) {
        this.ftradeDate = ftradeDate;
    }

    public String getFcurrency() {
        return fcurrency;
    }

    public void setFcurrency(String fcurrency) {
        this.fcurrency = fcurrency;
    }

    public String getFtradeType() {
        return ftradeType;
    }

    public void setFtradeType(String ftradeType) {
        this.ftradeType = ftradeType;
    }

    /**
     * Unlike the other amounts, this getter has no f prefix, so its JSON name is amount.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getFpaymentAccount() {
        return fpaymentAccount;
    }

    public void setFpaymentAccount(String fpaymentAccount) {
        this.fpaymentAccount = fpaymentAccount;
    }

    public String getFpaymentBank() {
        return fpaymentBank;
    }

    public void setFpaymentBank(String fpaymentBank) {
        this.fpaymentBank = fpaymentBank;
    }

    public String getFpayeeAccount() {
        return fpayeeAccount;
    }

    public void setFpayeeAccount(String fpayeeAccount) {
        this.fpayeeAccount = fpayeeAccount;
    }

    public String getFpayeeBank() {
        return fpayeeBank;
    }

    public void setFpayeeBank(String fpayeeBank) {
        this.fpayeeBank = fpayeeBank;
    }

    /**
     * fdesc and fdescription are separate fields, the first listed among the bank slip fields and
     * the second as the voucher summary, so filling one does not fill the other.
     */
    public String getFdesc() {
        return fdesc;
    }

    public void setFdesc(String fdesc) {
        this.fdesc = fdesc;
    }

    /**
     * Returns the list held by this object, not a copy, so adding to it changes this entry; it is
     * null until set.
     */
    public List<DeliverFileInfoEntity> getFileInfos() {
        return fileInfos;
    }

    public void setFileInfos(List<DeliverFileInfoEntity> fileInfos) {
        this.fileInfos = fileInfos;
    }

    /**
     * The period is text, and nothing here checks it against the dates.
     */
    public String getFperiod() {
        return fperiod;
    }

    public void setFperiod(String fperiod) {
        this.fperiod = fperiod;
    }

    public String getFbillType() {
        return fbillType;
    }

    public void setFbillType(String fbillType) {
        this.fbillType = fbillType;
    }

    public String getFbillNo() {
        return fbillNo;
    }

    public void setFbillNo(String fbillNo) {
        this.fbillNo = fbillNo;
    }

    /**
     * fastjson writes this Date with the yyyy-MM-dd pattern, so any time of day is dropped from
     * the output.
     */
    @JSONField(format = "yyyy-MM-dd")
    public Date getFbillDate() {
        return fbillDate;
    }

    /**
     * Any time of day in the stored Date is kept in memory; only the JSON output is cut to the
     * day.
     */
    public void setFbillDate(Date fbillDate) {
        this.fbillDate = fbillDate;
    }

    /**
     * BigDecimal keeps exact decimal amounts; null means no bill amount was set.
     */
    public BigDecimal getFbillAmount() {
        return fbillAmount;
    }

    public void setFbillAmount(BigDecimal fbillAmount) {
        this.fbillAmount = fbillAmount;
    }

    /**
     * The creator is stored as text, not as a user reference, and fauditing is held the same way.
     */
    public String getFcreater() {
        return fcreater;
    }

    public void setFcreater(String fcreater) {
        this.fcreater = fcreater;
    }

    public String getFinvoiceType() {
        return finvoiceType;
    }

    public void setFinvoiceType(String finvoiceType) {
        this.finvoiceType = finvoiceType;
    }

    /**
     * The serial number, invoice code and invoice number are separate String fields, so each can
     * be filled independently.
     */
    public String getFserialNo() {
        return fserialNo;
    }

    public void setFserialNo(String fserialNo) {
        this.fserialNo = fserialNo;
    }

    public String getFinvoiceCode() {
        return finvoiceCode;
    }

    public void setFinvoiceCode(String finvoiceCode) {
        this.finvoiceCode = finvoiceCode;
    }

    public String getFinvoiceNo() {
        return finvoiceNo;
    }

    public void setFinvoiceNo(String finvoiceNo) {
        this.finvoiceNo = finvoiceNo;
    }

    /**
     * Output uses the same day-only format as the bill date.
     */
    @JSONField(format = "yyyy-MM-dd")
    public Date getFinvoiceDate() {
        return finvoiceDate;
    }

    public void setFinvoiceDate(Date finvoiceDate) {
        this.finvoiceDate = finvoiceDate;
    }

    /**
     * Tax numbers are Strings, so any letters and leading zeros in them are kept.
     */
    public String getFsalerTaxNo() {
        return fsalerTaxNo;
    }

    public void setFsalerTaxNo(String fsalerTaxNo) {
        this.fsalerTaxNo = fsalerTaxNo;
    }

    public String getFsalerName() {
        return fsalerName;
    }

    public void setFsalerName(String fsalerName) {
        this.fsalerName = fsalerName;
    }

    public String getFbuyerTaxNo() {
        return fbuyerTaxNo;
    }

    public void setFbuyerTaxNo(String fbuyerTaxNo) {
        this.fbuyerTaxNo = fbuyerTaxNo;
    }

    public String getFbuyerName() {
        return fbuyerName;
    }

    public void setFbuyerName(String fbuyerName) {
        this.fbuyerName = fbuyerName;
    }

    /**
     * The total, the amount before tax and the tax are three independent fields; nothing here
     * checks that the total equals the other two.
     */
    public BigDecimal getFtotalAmount() {
        return ftotalAmount;
    }

    public void setFtotalAmount(BigDecimal ftotalAmount) {
        this.ftotalAmount = ftotalAmount;
    }

    public BigDecimal getFinvoiceAmount() {
        return finvoiceAmount;
    }

    public void setFinvoiceAmount(BigDecimal finvoiceAmount) {
        this.finvoiceAmount = finvoiceAmount;
    }

    public BigDecimal getFtaxAmount() {
        return ftaxAmount;
    }

    public void setFtaxAmount(BigDecimal ftaxAmount) {
        this.ftaxAmount = ftaxAmount;
    }

    /**
     * Voucher type and code are both text, so a code like "0012" keeps its leading zeros.
     */
    public String getFvoucherType() {
        return fvoucherType;
    }

    public void setFvoucherType(String fvoucherType) {
        this.fvoucherType = fvoucherType;
    }

    public String getFvoucherCode() {
        return fvoucherCode;
    }

    public void setFvoucherCode(String fvoucherCode) {
        this.fvoucherCode = fvoucherCode;
    }

    public String getFauditing() {
        return fauditing;
    }

    public void setFauditing(String fauditing) {
        this.fauditing = fauditing;
    }

    /**
     * The account date is also written as a day only.
     */
    @JSONField(format = "yyyy-MM-dd")
    public Date getFaccountDate() {
        return faccountDate;
    }

    public void setFaccountDate(Date faccountDate) {
        this.faccountDate = faccountDate;
    }

    public String getFdescription() {
        return fdescription;
    }

    public void setFdescription(String fdescription) {
        this.fdescription = fdescription;
    }

    /**
     * Like the attachment list, this returns the stored reference, which is null until set.
     */
    public List<DeliverVoucherItemEntity> getVoucherItems() {
        return voucherItems;
    }

    public void setVoucherItems(List<DeliverVoucherItemEntity> voucherItems) {
        this.voucherItems = voucherItems;
    }
}
