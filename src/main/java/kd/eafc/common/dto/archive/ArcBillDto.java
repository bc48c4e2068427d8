/*
 * Bill archive whose linked invoices and bank receipts sit in insertion-ordered sets; the getters
 * return the live sets, which callers fill, and duplicates by id are dropped.
 */
package kd.eafc.common.dto.archive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 单据档案（eafc_bill），含其关联的发票和回单
 */
public class ArcBillDto extends ArcBaseDto {

    /**
     * 单据关联的发票
     */
    private final Set<ArcInvoiceDto> billInvoices = new LinkedHashSet<>();

    /**
     * 单据关联的银行回单
     */
    private final Set<ArcBankDto> billBanks = new LinkedHashSet<>();

    public ArcBillDto(Long id) {
        super(id);
    }

    public Set<ArcInvoiceDto> getBillInvoices() {
        return billInvoices;
    }

    public Set<ArcBankDto> getBillBanks() {
        return billBanks;
    }
}
