/*
 * Holds one entry line of a voucher: item number, summary, account code and name, accounting
 * dimensions, and debit and credit amounts in the original currency, each stored as set.
 */
package kd.eafc.fm.model;

import java.math.BigDecimal;

/**
 * 凭证分录
 */
public class DeliverVoucherItemEntity {

    /**
     * 分录号
     */
    private Integer fitemNo;

    /**
     * 摘要
     */
    private String fdesc;

    /**
     * 科目编码
     */
    private String faccountCode;

    /**
     * 科目名称
     */
    private String faccountName;

    /**
     * 核算维度
     */
    private String faccountDimensions;

    /**
     * 借方原币金额
     */
    private BigDecimal fdebitOriginalAmount;

    /**
     * 贷方原币金额
     */
    private BigDecimal fcreditOriginalAmount;

    /**
     * This is an Integer, so it is null until set, and unboxing it to int at that point throws
     * NullPointerException.
     */
    public Integer getFitemNo() {
        return fitemNo;
    }

    public void setFitemNo(Integer fitemNo) {
        this.fitemNo = fitemNo;
    }

    public String getFdesc() {
        return fdesc;
    }

    public void setFdesc(String fdesc) {
        this.fdesc = fdesc;
    }

    public String getFaccountCode() {
        return faccountCode;
    }

    public void setFaccountCode(String faccountCode) {
        this.faccountCode = faccountCode;
    }

    public String getFaccountName() {
        return faccountName;
    }

    public void setFaccountName(String faccountName) {
        this.faccountName = faccountName;
    }

    public String getFaccountDimensions() {
        return faccountDimensions;
    }

    public void setFaccountDimensions(String faccountDimensions) {
        this.faccountDimensions = faccountDimensions;
    }

    /**
     * Amounts are BigDecimal, so equals also compares scale: 1.0 and 1.00 differ by equals, but
     * compareTo gives 0; compare amounts with compareTo.
     */
    public BigDecimal getFdebitOriginalAmount() {
        return fdebitOriginalAmount;
    }

    public void setFdebitOriginalAmount(BigDecimal fdebitOriginalAmount) {
        this.fdebitOriginalAmount = fdebitOriginalAmount;
    }

    /**
     * Debit and credit are separate fields. Either may be null, and nothing here requires that
     * only one of them is set.
     */
    public BigDecimal getFcreditOriginalAmount() {
        return fcreditOriginalAmount;
    }

    public void setFcreditOriginalAmount(BigDecimal fcreditOriginalAmount) {
        this.fcreditOriginalAmount = fcreditOriginalAmount;
    }
}
