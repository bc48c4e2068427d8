/*
 * Voucher archive holding three insertion-ordered sets of linked bills, bank receipts and
 * invoices; the getters expose the live sets for callers to fill, and same-id entries of one type
 * collapse to one.
 */
package kd.eafc.common.dto.archive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 凭证档案（eafc_voucher），含其关联的单据、回单和发票
 */
public class ArcVoucherDto extends ArcBaseDto {

    /**
     * 凭证关联的单据
     */
    private final Set<ArcBillDto> voucherBills = new LinkedHashSet<>();

    /**
     * 凭证关联的银行回单
     */
    private final Set<ArcBankDto> voucherBanks = new LinkedHashSet<>();

    /**
     * 凭证关联的发票
     */
    private final Set<ArcInvoiceDto> voucherInvoices = new LinkedHashSet<>();

    public ArcVoucherDto(Long id) {
        super(id);
    }

    public Set<ArcBillDto> getVoucherBills() {
        return voucherBills;
    }

    public Set<ArcBankDto> getVoucherBanks() {
        return voucherBanks;
    }

    public Set<ArcInvoiceDto> getVoucherInvoices() {
        return voucherInvoices;
    }
}
