/*
 * Collects the primary keys of archives linked to a volume or voucher into four sets, one per
 * archive kind, each de-duplicated and kept in insertion order. There are no setters: callers fill
 * the sets by adding to the live instances the getters return.
 */
package kd.eafc.common.dto.archive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 案卷或凭证关联的档案文件主键集合
 */
public class ArchiveRelationFileDto {

    /**
     * 单据档案（eafc_bill）主键
     */
    private final Set<Object> billIds = new LinkedHashSet<>();

    /**
     * 发票档案（eafc_invoice）主键
     */
    private final Set<Object> invoiceIds = new LinkedHashSet<>();

    /**
     * 银行回单档案（eafc_bank_receipt）主键
     */
    private final Set<Object> bankIds = new LinkedHashSet<>();

    /**
     * 卷内档案条目（eafc_base_bill）主键：凭证或其他业务类型的条目
     */
    private final Set<Object> voucherOrOtherIds = new LinkedHashSet<>();

    /**
     * Returns the field itself, so additions or removals through it change this object.
     */
    public Set<Object> getBillIds() {
        return billIds;
    }

    public Set<Object> getInvoiceIds() {
        return invoiceIds;
    }

    public Set<Object> getBankIds() {
        return bankIds;
    }

    public Set<Object> getVoucherOrOtherIds() {
        return voucherOrOtherIds;
    }
}
