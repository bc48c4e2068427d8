/*
 * Mutable header of a physical stock-out request: applicant, archive organization, time, type,
 * reason, carrier, manuscript, return flag, the StorageOutItemModel lines and a total. The fields
 * are independent of one another; totalAmount is whatever the caller sets and is never recomputed
 * from itemList.
 */
package kd.eafc.common.model.store;

import java.util.Date;
import java.util.List;

/**
 * 实物出库单（表头）
 */
public class StorageOutModel {

    /**
     * 申请单号
     */
    private String applyNo;

    /**
     * 申请人（bos_user 主键）
     */
    private Long applicant;

    /**
     * 申请档案组织主键
     */
    private Long applyOrg;

    /**
     * 申请时间
     */
    private Date applyTime;

    /**
     * 出库类型
     */
    private String type;

    /**
     * 出库原因
     */
    private String reason;

    /**
     * 载体类型
     */
    private String carrierType;

    /**
     * 稿本
     */
    private String manuscript;

    /**
     * 是否归还
     */
    private String giveBack;

    /**
     * 出库明细
     */
    private List<StorageOutItemModel> itemList;

    /**
     * 出库总数
     */
    private Integer totalAmount;

    public String getApplyNo() {
        return applyNo;
    }

    public void setApplyNo(String applyNo) {
        this.applyNo = applyNo;
    }

    public Long getApplicant() {
        return applicant;
    }

    public void setApplicant(Long applicant) {
        this.applicant = applicant;
    }

    public Long getApplyOrg() {
        return applyOrg;
    }

    public void setApplyOrg(Long applyOrg) {
        this.applyOrg = applyOrg;
    }

    /**
     * Returns the stored Date object itself, so changing it changes this model.
     */
    public Date getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(Date applyTime) {
        this.applyTime = applyTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getCarrierType() {
        return carrierType;
    }

    public void setCarrierType(String carrierType) {
        this.carrierType = carrierType;
    }

    public String getManuscript() {
        return manuscript;
    }

    public void setManuscript(String manuscript) {
        this.manuscript = manuscript;
    }

    /**
     * The return flag is kept as a String and is not interpreted here.
     */
    public String getGiveBack() {
        return giveBack;
    }

    public void setGiveBack(String giveBack) {
        this.giveBack = giveBack;
    }

    public List<StorageOutItemModel> getItemList() {
        return itemList;
    }

    /**
     * The list is kept by reference, not copied: later changes to it change this model's lines,
     * and it stays null until set.
     */
    public void setItemList(List<StorageOutItemModel> itemList) {
        this.itemList = itemList;
    }

    /**
     * May disagree with the item lines, since nothing here ties the two together.
     */
    public Integer getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(Integer totalAmount) {
        this.totalAmount = totalAmount;
    }
}
