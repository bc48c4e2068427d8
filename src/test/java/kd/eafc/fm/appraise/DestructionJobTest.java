/*
 * Runs destruction bills through the host harness and checks what their operations leave in the
 * stored tables and on disk. Each test calls run, which writes one-character files under the
 * temporary root and starts a scenario as user 1001 in org 100 with the shared DATA rows and the
 * given steps. After the steps end, ids and stored read the tables back. Bill 950 destroys all of
 * volume 502 (dimension "1"), while bill 951 destroys only files 604 and 605 of volume 503
 * (dimension "2"). That lets the tests tell volume-level removal from file-level removal.
 */
package kd.eafc.fm.appraise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.eafc.fm.HostRun;

/**
 * The destruction bill (销毁单) operations — submit/unsubmit, carrying out the destruction of volumes or
 * files (statuses, links, business records, attachment files, serial numbers) and the detail list after audit.
 */
class DestructionJobTest {

    /**
     * A fresh directory for each test, handed to the file service as its root, so files deleted in
     * one test never affect another.
     */
    @TempDir
    Path root;

    /**
     * Table rows as the body of a JSON object, without the braces that run adds. The link tables
     * tie voucher 603 to bills 701 and 702, and bill 701 to invoices 801 and 802 and to receipt
     * 811. Voucher 699 also holds 702, 802 and 811, and the audit test expects exactly those rows
     * to survive destroying volume 502.
     */
    static final String DATA = """
        "bos_user": [{"id": 1001, "name": "Li Lei", "entryentity": [{"dpt": 100}]}],
        "bos_org": [{"id": 100, "name": "Org A"}],
        "eafc_arc_org": [{"id": 10, "name": "Arc A"}],
        "eafc_business": [{"id": 1, "number": "PZ", "eafc_billid": "eafc_voucher"}, {"id": 2, "number": "DY", "eafc_billid": "eafc_bill"},
                          {"id": 3, "number": "FP", "eafc_billid": "eafc_invoice"}, {"id": 4, "number": "HD", "eafc_billid": "eafc_bank_receipt"}],
        "eafc_invoice_type": [{"id": 1, "number": "1"}],
        "eafc_volume": [{"id": 502, "eafc_volume_stauts": "8", "eafc_arcorg": 10, "eafc_filecount": 1, "eafc_pagecount": 20},
                        {"id": 503, "eafc_volume_stauts": "8", "eafc_arcorg": 10, "eafc_filecount": 3, "eafc_pagecount": 30}],
        "eafc_base_bill": [
          {"id": 603, "eafc_business": 1, "eafc_volume_relationid": 502, "eafc_volume": "502", "eafc_data_stauts": "5", "eafc_pagecount": 20},
          {"id": 701, "eafc_business": 2, "eafc_data_stauts": "5"},
          {"id": 702, "eafc_business": 2, "eafc_data_stauts": "5"},
          {"id": 801, "eafc_business": 3, "eafc_data_stauts": "5"},
          {"id": 604, "eafc_business": 2, "eafc_volume_relationid": 503, "eafc_volume": "503", "eafc_data_stauts": "5", "eafc_pagecount": 10, "eafc_file_code": "F4"},
          {"id": 605, "eafc_business": 2, "eafc_volume_relationid": 503, "eafc_volume": "503", "eafc_data_stauts": "5", "eafc_pagecount": 10, "eafc_file_code": "F5"},
          {"id": 606, "eafc_business": 2, "eafc_volume_relationid": 503, "eafc_volume": "503", "eafc_data_stauts": "5", "eafc_pagecount": 10, "eafc_file_code": "F6"},
          {"id": 802, "eafc_business": 3, "eafc_data_stauts": "5"}, {"id": 811, "eafc_business": 4, "eafc_data_stauts": "5"}],
        "eafc_voucher": [{"id": 603, "eafc_entryfile": [{"eafc_filename": "603.pdf", "eafc_fileurl": "/eafc/pz/603.pdf"}]}],
        "eafc_bill": [{"id": 701, "eafc_entryfile": [{"eafc_filename": "701.pdf", "eafc_fileurl": "/eafc/dy/701.pdf"}]},
                      {"id": 702},
                      {"id": 604, "eafc_entryfile": [{"eafc_filename": "604.pdf", "eafc_fileurl": "/eafc/dy/604.pdf"}]},
                      {"id": 605, "eafc_entryfile": [{"eafc_filename": "605.pdf", "eafc_fileurl": "/other/605.pdf"}]},
                      {"id": 606, "eafc_entryfile": [{"eafc_filename": "606.pdf", "eafc_fileurl": "/eafc/dy/606.pdf"}]}],
        "eafc_invoice": [{"id": 801, "invoice_code": "IC1", "invoice_type": 1, "serial_no": "S801", "download_url": "/eafc/fp/801.pdf"},
                         {"id": 802, "invoice_code": "IC2", "invoice_type": 1, "serial_no": "S802"}],
        "eafc_bank_receipt": [{"id": 811}],
        "eafc_invoice_ordinary": [{"id": 901, "serial_no": "S801"}, {"id": 902, "serial_no": "S999"}],
        "eafc_voucher_bill": [{"id": 1, "eafc_voucherid": 603, "eafc_billid": 701}, {"id": 3, "eafc_voucherid": 699, "eafc_billid": 702},
                              {"id": 4, "eafc_voucherid": 603, "eafc_billid": 702}],
        "eafc_bill_invoice": [{"id": 2, "eafc_billid": 701, "eafc_invoiceid": 801}, {"id": 5, "eafc_billid": 701, "eafc_invoiceid": 802}],
        "eafc_bill_bank_receipt": [{"id": 6, "eafc_billid": 701, "eafc_bankreceiptid": 811}],
        "eafc_voucher_invoice": [{"id": 7, "eafc_voucherid": 699, "eafc_invoiceid": 802}],
        "eafc_voucher_bank_receipt": [{"id": 8, "eafc_voucherid": 699, "eafc_bankreceiptid": 811}],
        "eafc_serial_record": [{"id": 11, "eafc_business_number": "PZ", "eafc_archive_id": 603},
          {"id": 12, "eafc_business_number": "DY", "eafc_archive_id": 701}, {"id": 13, "eafc_business_number": "FP", "eafc_archive_id": 801},
          {"id": 14, "eafc_business_number": "DY", "eafc_archive_id": 604}, {"id": 15, "eafc_business_number": "DY", "eafc_archive_id": 606}],
        "eafc_destruction_info": [
          {"id": 950, "billno": "CZ1", "eafc_status": "1", "eafc_dimension": "1", "eafc_appraise_batchnum": "JD1",
           "eafc_entryentity": [{"eafc_relation_fid": "502", "eafc_item_dimension": "1", "eafc_archive_num": "V2", "eafc_item_appraise_batch": "JD1"}]},
          {"id": 951, "billno": "CZ2", "eafc_status": "2", "eafc_dimension": "2", "eafc_operator": 1001,
           "eafc_entryentity": [{"eafc_relation_fid": "604"}, {"eafc_relation_fid": "605"}]}]
        """;

    HostRun run(String steps) throws IOException {
        // Every fileurl in DATA maps to one of these paths under root once its leading slash is
        // dropped, so each deletion shows up as a missing file. other/605.pdf lies outside the
        // eafc folder, which the file-level test relies on.
        for (String f : List.of("eafc/pz/603.pdf", "eafc/dy/701.pdf", "eafc/fp/801.pdf", "eafc/dy/604.pdf", "other/605.pdf",
                "eafc/dy/606.pdf")) {
            // Parent folders must exist before writeString, which does not create them.
            Files.createDirectories(root.resolve(f).getParent());
            Files.writeString(root.resolve(f), "x");
        }
        // User 1001 and org 100 are the values submit is expected to copy into the operator
        // fields. DATA is placed between the data braces.
        return HostRun.run("{\"user\": 1001, \"org\": 100, \"settings\": {\"fileservice.root\": \"" + root + "\"}, \"data\": {"
            + DATA + "}, \"steps\": [" + steps + "]}");
    }

    /**
     * Ids of all rows of the entity, in stored order. Tests compare whole lists, so order matters
     * as well as content.
     */
    static List<Long> ids(String entity) {
        JSONArray rows = HostRun.stored(entity);
        return rows.stream().map(r -> ((JSONObject) r).getLong("id")).collect(Collectors.toList());
    }

    /**
     * Delegates to the row lookup of the approval test class in the same package.
     */
    static JSONObject stored(String entity, long id) {
        return AppraiseApprovalJobTest.stored(entity, id);
    }

    @Test
    void j17SubmitFillsOperatorAndUnsubmitGoesBack() throws IOException {
        // Bill 950 starts at status "1" and 951 at "2". Submit moves 950 forward and unsubmit
        // moves 951 back, each on its own opened form.
        run("""
            {"open": "eafc_destruction_info", "pk": 950}, {"op": "submit"},
            {"open": "eafc_destruction_info", "pk": 951}, {"op": "unsubmit"}""");
        JSONObject submitted = stored("eafc_destruction_info", 950);
        assertEquals("2", submitted.getString("eafc_status"));
        // Submit writes the current user 1001 as creator and operator. It writes org 100 as
        // operator org, which here is both the run's org and the user's department, so either
        // source would give 100.
        assertEquals(1001L, submitted.getLongValue("creator"));
        assertEquals(1001L, submitted.getLongValue("eafc_operator"));
        assertEquals(100L, submitted.getLongValue("eafc_operator_org"));
        assertEquals("1", stored("eafc_destruction_info", 951).getString("eafc_status"));
    }

    @Test
    void j18j19DestroyVolumeWithVoucherAndItsLinkedBillAndInvoice() throws IOException {
        // The wait step gives background work started by audit time to finish before the tables
        // are read.
        HostRun run = run("""
            {"open": "eafc_destruction_info", "pk": 950}, {"op": "audit"}, {"wait": 10}""");
        run.has("op: audit ok");
        JSONObject bill = stored("eafc_destruction_info", 950);
        assertEquals("3", bill.getString("eafc_status"));
        assertTrue(bill.containsKey("eafc_destruction_time"));
        // Volume 502 goes to status "9" and its file count drops from 1 to 0, since its only
        // archive, 603, is destroyed.
        JSONObject volume = stored("eafc_volume", 502);
        assertEquals("9", volume.getString("eafc_volume_stauts"));
        assertEquals(0, volume.getIntValue("eafc_filecount"));
        // the voucher, its bill and the bill's invoice go with their records, files, links and serials;
        // bill 702 is also tied to voucher 699, so it stays, and so do the bill's invoice 802 and receipt 811
        assertEquals(List.of(702L, 604L, 605L, 606L, 802L, 811L), ids("eafc_base_bill").stream().filter(i -> i != 801L).toList());
        assertFalse(ids("eafc_voucher").contains(603L));
        assertFalse(ids("eafc_bill").contains(701L));
        assertEquals(List.of(802L), ids("eafc_invoice"));
        assertEquals(List.of(811L), ids("eafc_bank_receipt"));
        // Ordinary invoice 901 shares serial_no S801 with destroyed invoice 801 and goes with it.
        // 902 (S999) matches nothing and stays.
        assertEquals(List.of(902L), ids("eafc_invoice_ordinary"));
        // Link 1 (603–701) and link 4 (603–702) name the destroyed voucher and go, while link 3
        // (699–702) stays. Both bill–invoice links name bill 701, so that table ends empty.
        assertEquals(List.of(3L), ids("eafc_voucher_bill"));
        assertEquals(List.of(), ids("eafc_bill_invoice"));
        // Serial records 11, 12 and 13 point at destroyed archives 603, 701 and 801. Records 14
        // and 15 point at 604 and 606 of the untouched volume 503.
        assertEquals(List.of(14L, 15L), ids("eafc_serial_record"));
        assertFalse(Files.exists(root.resolve("eafc/pz/603.pdf")));
        assertFalse(Files.exists(root.resolve("eafc/dy/701.pdf")));
        assertFalse(Files.exists(root.resolve("eafc/fp/801.pdf")));
        // 604.pdf belongs to volume 503, which bill 950 does not touch.
        assertTrue(Files.exists(root.resolve("eafc/dy/604.pdf")));
        // One detail row is written per destruction entry. The entry's relation fid 502 and its
        // appraisal batch JD1 are copied into it, with type "2".
        JSONArray details = HostRun.stored("eafc_detail_list");
        assertEquals(1, details.size());
        assertEquals("2", details.getJSONObject(0).getString("eafc_type"));
        assertEquals(502L, details.getJSONObject(0).getLongValue("eafc_relation_fid"));
        assertEquals("JD1", details.getJSONObject(0).getString("eafc_appraise_batch"));
    }

    @Test
    void destroyFilesKeepsAFileOutsideTheArchiveFolderAndRecountsTheVolume() throws IOException {
        // audit1 on bill 951 (dimension "2") destroys the listed files 604 and 605 instead of a
        // whole volume.
        HostRun run = run("""
            {"open": "eafc_destruction_info", "pk": 951}, {"op": "audit1"}, {"wait": 10}""");
        run.has("op: audit1 ok");
        assertEquals("3", stored("eafc_destruction_info", 951).getString("eafc_status"));
        assertFalse(ids("eafc_base_bill").contains(604L));
        assertFalse(ids("eafc_base_bill").contains(605L));
        // 606 is in the same volume but not in the bill's entries, so it stays.
        assertTrue(ids("eafc_bill").contains(606L));
        assertFalse(Files.exists(root.resolve("eafc/dy/604.pdf")));
        // the file service refuses paths outside the archive folder: the record goes, the file stays
        assertTrue(Files.exists(root.resolve("other/605.pdf")));
        // Only serial 14 (archive 604) goes. 605 has no serial record, and 15 belongs to 606,
        // which is kept.
        assertEquals(List.of(11L, 12L, 13L, 15L), ids("eafc_serial_record"));
        // Volume 503 is recounted from what remains: 3 files minus 604 and 605 leaves 1, and 30
        // pages minus 10 and 10 leaves 10. With a file left it keeps status "8", unlike volume 502
        // in the audit test, which went to "9".
        JSONObject volume = stored("eafc_volume", 503);
        assertEquals("8", volume.getString("eafc_volume_stauts"));
        assertEquals(1, volume.getIntValue("eafc_filecount"));
        assertEquals(10, volume.getIntValue("eafc_pagecount"));
        // audit1 writes the detail list as audit does
        assertEquals(2, HostRun.stored("eafc_detail_list").size());
    }
}
