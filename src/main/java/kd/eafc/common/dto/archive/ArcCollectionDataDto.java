/*
 * Collects one ArcVoucherDto per voucher and flattens the whole tree of vouchers, bills, invoices
 * and bank receipts into one list via getFlagVoucherDtoList.
 */
package kd.eafc.common.dto.archive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 档案关联数据集合：每张凭证一项，含其关联的单据、回单、发票
 */
public class ArcCollectionDataDto {

    /**
     * 凭证及其关联数据
     */
    private final List<ArcVoucherDto> voucherDtoList = new ArrayList<>();

    public List<ArcVoucherDto> getVoucherDtoList() {
        return voucherDtoList;
    }

    /**
     * 把凭证关联的档案平铺为一个列表（去重）：凭证下的单据、单据关联的发票和回单、凭证下的回单和发票。
     *
     * @param containVoucher 是否把凭证本身也放在列表里（放在各自关联数据之前）
     * @return 平铺后的列表，不为 null
     */
    public List<ArcBaseDto> getFlagVoucherDtoList(boolean containVoucher) {
        // The LinkedHashSet drops repeats by class and id, keeping first position: if vouchers 1
        // and 2 both link bill 7, bill 7 appears once, where voucher 1 placed it.
        Set<ArcBaseDto> result = new LinkedHashSet<>();
        for (ArcVoucherDto voucher : voucherDtoList) {
            if (containVoucher) {
                result.add(voucher);
            }
            for (ArcBillDto bill : voucher.getVoucherBills()) {
                result.add(bill);
                result.addAll(bill.getBillInvoices());
                result.addAll(bill.getBillBanks());
            }
            result.addAll(voucher.getVoucherBanks());
            result.addAll(voucher.getVoucherInvoices());
        }
        // Adding to or removing from the returned list does not change the DTO sets.
        return new ArrayList<>(result);
    }
}
