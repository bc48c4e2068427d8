/*
 * Reads the five archive link tables through QueryServiceHelper in two ways. getArcCollectionData
 * starts from voucher ids and builds a tree: voucher to bills, each bill to its invoices and bank
 * receipts, and voucher to its own bank receipts and invoices. getArchiveRelVoucherMaps goes the
 * other way and maps linked archive ids back to their voucher or bill. Both go through query,
 * which filters one column by an id list and drops zero values; pairs groups the rows one-to-many,
 * and reverse keeps one owner per id.
 */
package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.enumz.ArcBaseRelTypeEnum;

/**
 * 档案关联关系：凭证-单据、凭证-回单、凭证-发票、单据-回单、单据-发票。
 * 关联表（id 为档案 eafc_base_bill 与业务档案共用的主键）：
 * eafc_voucher_bill(eafc_voucherid, eafc_billid)、eafc_voucher_bank_receipt(eafc_voucherid, eafc_bankreceiptid)、
 * eafc_voucher_invoice(eafc_voucherid, eafc_invoiceid)、eafc_bill_bank_receipt(eafc_billid, eafc_bankreceiptid)、
 * eafc_bill_invoice(eafc_billid, eafc_invoiceid)。
 */
public final class BusRelationHelper {

    /**
     * Entity names of the link tables, one per link kind.
     */
    static final String VOUCHER_BILL = "eafc_voucher_bill";
    static final String VOUCHER_BANK = "eafc_voucher_bank_receipt";
    static final String VOUCHER_INVOICE = "eafc_voucher_invoice";
    static final String BILL_BANK = "eafc_bill_bank_receipt";
    static final String BILL_INVOICE = "eafc_bill_invoice";

    /**
     * Column names holding the linked ids, shared by all five tables.
     */
    static final String VOUCHER_ID = "eafc_voucherid";
    static final String BILL_ID = "eafc_billid";
    static final String BANK_ID = "eafc_bankreceiptid";
    static final String INVOICE_ID = "eafc_invoiceid";

    private BusRelationHelper() {
    }

    /**
     * 取档案的关联档案图：按凭证（businessNumber = "PZ"）逐张给出关联的单据（含单据的发票、回单）、回单、发票。
     * 其它业务类型没有下挂关联，返回空结果。两个布尔参数不影响结果。
     */
    public static ArcCollectionDataDto getArcCollectionData(List<Long> ids, String businessNumber,
        boolean withVoucherSelf, boolean withDetail) {
        // An empty DTO, never null, is returned for null or empty ids and for any business type
        // other than "PZ".
        ArcCollectionDataDto result = new ArcCollectionDataDto();
        if (ids == null || ids.isEmpty() || !"PZ".equals(businessNumber)) {
            return result;
        }
        // Drops null ids and duplicates while keeping input order, e.g. [5, null, 5, 7] gives
        // vouchers 5 and 7, which is also the order of the result list.
        Map<Long, ArcVoucherDto> vouchers = new LinkedHashMap<>();
        for (Long id : ids) {
            if (id != null && !vouchers.containsKey(id)) {
                vouchers.put(id, new ArcVoucherDto(id));
            }
        }
        // 凭证-单据
        Map<Long, ArcBillDto> bills = new LinkedHashMap<>();
        // The bills map is shared across vouchers, so a bill linked to two vouchers is one
        // ArcBillDto listed under both, and its invoices and receipts are attached only once.
        Map<Long, List<Long>> voucherBills = pairs(VOUCHER_BILL, VOUCHER_ID, BILL_ID, vouchers.keySet());
        voucherBills.forEach((voucherId, billIds) -> {
            for (Long billId : billIds) {
                vouchers.get(voucherId).getVoucherBills().add(bills.computeIfAbsent(billId, ArcBillDto::new));
            }
        });
        // Skips the two bill-level queries when no voucher has a linked bill.
        if (!bills.isEmpty()) {
            // Invoice and receipt DTOs are created per link and not shared, so an invoice linked
            // to two bills appears as two objects.
            pairs(BILL_INVOICE, BILL_ID, INVOICE_ID, bills.keySet()).forEach((billId, invoiceIds) -> {
                invoiceIds.forEach(i -> bills.get(billId).getBillInvoices().add(new ArcInvoiceDto(i)));
            });
            pairs(BILL_BANK, BILL_ID, BANK_ID, bills.keySet()).forEach((billId, bankIds) -> {
                bankIds.forEach(b -> bills.get(billId).getBillBanks().add(new ArcBankDto(b)));
            });
        }
        // 凭证-回单、凭证-发票
        pairs(VOUCHER_BANK, VOUCHER_ID, BANK_ID, vouchers.keySet()).forEach((voucherId, bankIds) -> {
            bankIds.forEach(b -> vouchers.get(voucherId).getVoucherBanks().add(new ArcBankDto(b)));
        });
        pairs(VOUCHER_INVOICE, VOUCHER_ID, INVOICE_ID, vouchers.keySet()).forEach((voucherId, invoiceIds) -> {
            invoiceIds.forEach(i -> vouchers.get(voucherId).getVoucherInvoices().add(new ArcInvoiceDto(i)));
        });
        result.getVoucherDtoList().addAll(vouchers.values());
        return result;
    }

    /**
     * 给定单据、回单、发票当前的关联：键为 ArcBaseRelTypeEnum.getName()，值为"被关联档案 id → 所属凭证或单据 id"。
     */
    public static Map<String, Map<Long, Long>> getArchiveRelVoucherMaps(Set<Long> billIds, Set<Long> bankReceiptIds,
        Set<Long> invoiceIds) {
        // A key is present only when its input set is non-empty: bill ids give PZ_DY; bank receipt
        // ids give PZ_HD and DY_HD; invoice ids give PZ_FP and DY_FP. Callers must handle missing
        // keys.
        Map<String, Map<Long, Long>> result = new HashMap<>();
        if (billIds != null && !billIds.isEmpty()) {
            result.put(ArcBaseRelTypeEnum.PZ_DY.getName(), reverse(VOUCHER_BILL, BILL_ID, VOUCHER_ID, billIds));
        }
        if (bankReceiptIds != null && !bankReceiptIds.isEmpty()) {
            result.put(ArcBaseRelTypeEnum.PZ_HD.getName(), reverse(VOUCHER_BANK, BANK_ID, VOUCHER_ID, bankReceiptIds));
            result.put(ArcBaseRelTypeEnum.DY_HD.getName(), reverse(BILL_BANK, BANK_ID, BILL_ID, bankReceiptIds));
        }
        if (invoiceIds != null && !invoiceIds.isEmpty()) {
            result.put(ArcBaseRelTypeEnum.PZ_FP.getName(), reverse(VOUCHER_INVOICE, INVOICE_ID, VOUCHER_ID, invoiceIds));
            result.put(ArcBaseRelTypeEnum.DY_FP.getName(), reverse(BILL_INVOICE, INVOICE_ID, BILL_ID, invoiceIds));
        }
        return result;
    }

    /** 关联表中 keyField in keys 的行：keyField → [valueField...]，忽略 0 值 */
    private static Map<Long, List<Long>> pairs(String entity, String keyField, String valueField, Collection<Long> keys) {
        // Rows with zero on either side are skipped and a repeated pair is kept once, e.g. rows
        // (1,10), (1,10), (1,11), (2,0) give {1: [10, 11]}.
        Map<Long, List<Long>> map = new LinkedHashMap<>();
        for (DynamicObject row : query(entity, keyField, valueField, keys)) {
            long k = row.getLong(keyField);
            long v = row.getLong(valueField);
            if (k != 0L && v != 0L) {
                List<Long> list = map.computeIfAbsent(k, x -> new ArrayList<>());
                if (!list.contains(v)) {
                    list.add(v);
                }
            }
        }
        return map;
    }

    /** 关联表中 keyField in keys 的行：keyField → valueField（一对多时取先出现的） */
    private static Map<Long, Long> reverse(String entity, String keyField, String valueField, Collection<Long> keys) {
        // putIfAbsent keeps the first row seen for a key, e.g. invoice 10 linked to vouchers 1 and
        // 2 maps to whichever of the two the query returns first.
        Map<Long, Long> map = new HashMap<>();
        for (DynamicObject row : query(entity, keyField, valueField, keys)) {
            long k = row.getLong(keyField);
            long v = row.getLong(valueField);
            if (k != 0L && v != 0L) {
                map.putIfAbsent(k, v);
            }
        }
        return map;
    }

    private static DynamicObjectCollection query(String entity, String keyField, String valueField, Collection<Long> keys) {
        // The key collection is copied into a list for the "in" filter; the second filter already
        // drops zero values at the query, and the callers check for zero again.
        return QueryServiceHelper.query(entity, keyField + "," + valueField,
            new QFilter[] {new QFilter(keyField, "in", new ArrayList<>(keys)), new QFilter(valueField, "!=", 0L)});
    }
}
