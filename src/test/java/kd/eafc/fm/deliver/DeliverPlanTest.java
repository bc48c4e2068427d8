/*
 * Each test sends HostRun a JSON script made from DATA and then reads back the log lines and the
 * stored tables. DATA's two %s slots take the temporary file-service and download roots, and DATA
 * ends in an open "steps" array that each test fills and closes. The first test puts six
 * attachments in the file service and calls the op with no rows, then two rows, then one row. It
 * then unzips the uploaded package to check its folders, its per-voucher XML and its description
 * file, and that only the run's own working folder is removed. The second test uses a plan whose
 * archive lacks a book type and expects the download row to end failed.
 */
package kd.eafc.fm.deliver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.eafc.fm.HostRun;

/**
 * List op "test" on 移交方案 runs exactly one selected plan as the job eafm_deliver_plan_task.
 * DeliverPlanTask builds the 电子档案移交信息包 of the plan's months (vouchers with their bills, the bills'
 * invoices, bank receipts and voucher invoices, files taken from the file service), zips and uploads it and
 * finishes its eafc_download_mag row.
 */
class DeliverPlanTest {

    /**
     * A fresh directory for each test; "fs" under it is the file-service root and "dl" is the
     * download root.
     */
    @TempDir
    Path root;

    @Test
    void testOpRunsOneSelectedPlanIntoAnUploadedPackage() throws IOException {
        // These are the six files that vouchers 200 and 201, bill 210, invoices 220 and 221 and
        // bank receipt 230 point at. gone.pdf of deleted voucher 202 is deliberately not written.
        for (String f : new String[] {"v1.pdf", "bl1.pdf", "inv1.pdf", "bk1.pdf", "v2.pdf", "inv2.pdf"}) {
            // createDirectories succeeds when the folder already exists, so repeating it on each
            // pass is harmless.
            Files.createDirectories(root.resolve("fs/eafc/pl"));
            Files.writeString(root.resolve("fs/eafc/pl").resolve(f), "content of " + f);
        }
        // another transfer's working files in the shared download folder
        Path other = Files.createDirectories(root.resolve("dl/DELIVER_DOWNLOAD/other-run"));
        // The file gets known content so the end of the test can prove that the run neither
        // deleted nor rewrote another transfer's work.
        Files.writeString(other.resolve("part.xml"), "in use");
        // The first op has nothing selected, the second has plans 400 and 401, and only the third
        // (plan 400 alone) may dispatch. The wait gives the asynchronous task time to finish
        // before the assertions read its results.
        HostRun run = HostRun.run(DATA.formatted(root.resolve("fs"), root.resolve("dl")) + """
              {"open": "eafc_deliver_info", "list": true},
              {"op": "test"},
              {"select": [400, 401]},
              {"op": "test"},
              {"select": [400]},
              {"op": "test"},
              {"wait": 60}
             ]}""");
        run.has("tip: 请选择数据！");
        run.has("tip: 最多只能选择一条数据！");
        // The parameters carry the plan id 400, the org 100 taken from DATA's "org", and user 1001
        // as a string.
        run.has("task: dispatch kd.eafc.fm.task.DeliverPlanTask (task-1) job=eafm_deliver_plan_task app=eafc_fm "
            + "params={\"formId\":\"eafc_deliver_info\",\"deliverPlanId\":400,\"forgId\":100,\"optUserId\":\"1001\"}");
        // A single dispatch line shows that the two rejected attempts started no job.
        assertEquals(1, run.lines().stream().filter(l -> l.startsWith("task: dispatch")).count());
        // The only download row is the one the dispatched run created, and its billno is the task
        // id.
        JSONArray mags = HostRun.stored("eafc_download_mag");
        assertEquals(1, mags.size());
        JSONObject mag = mags.getJSONObject(0);
        assertEquals("task-1", mag.getString("billno"));
        assertEquals("100%", mag.getString("eafc_taskprocess"));
        // Status "2" with 文件已生成 is the finished state; the failure test below expects "3" with
        // 文件生成失败 instead.
        assertEquals("2", mag.getString("eafc_taskstatus"));
        assertEquals("文件已生成", mag.getString("eafc_des_status"));
        String url = mag.getString("eafc_downloadurl");
        // The upload lands under /eafc/VOUCHER_DOWNLOAD/ and is named after the row's eafc_name.
        // The leading slash is cut on the next line so the URL resolves against the file-service
        // root.
        assertTrue(url.startsWith("/eafc/VOUCHER_DOWNLOAD/") && url.endsWith("/" + mag.getString("eafc_name") + ".zip"), url);
        // unzip gives entry name to content, which lets the test compare folders and files
        // together.
        Map<String, String> zip = DeliverEngineTest.unzip(root.resolve("fs").resolve(url.substring(1)));
        // Folders follow archive number G001 / year / 会计档案 / 凭证类 / month / voucher type_number.
        // January holds voucher 200 (记 0001) and February holds voucher 201 (记 0002).
        String jan = "G001/2024/会计档案/凭证类/01/记_0001/";
        String feb = "G001/2024/会计档案/凭证类/02/记_0002/";
        Map<String, String> files = new TreeMap<>();
        // The XML descriptors are left out here so the map compares only the attachments fetched
        // from the file service.
        zip.forEach((k, v) -> {
            if (!k.endsWith(".xml")) {
                files.put(k, v);
            }
        });
        // January gets voucher 200's own file, bill 210 through link 240, invoice 220 through the
        // bill (link 241) and receipt 230 through link 242. Link 243 to receipt 0 adds nothing.
        // February gets voucher 201's file and its voucher invoice 221. No gone.pdf means deleted
        // voucher 202 was skipped. Map equality compares contents, so TreeMap against Map.of
        // works.
        assertEquals(Map.of(jan + "v1.pdf", "content of v1.pdf", jan + "bl1.pdf", "content of bl1.pdf",
            jan + "inv1.pdf", "content of inv1.pdf", jan + "bk1.pdf", "content of bk1.pdf",
            feb + "v2.pdf", "content of v2.pdf", feb + "inv2.pdf", "content of inv2.pdf"), files);
        String xml = zip.get(jan + "记_0001.xml");
        // The coded values in DATA must appear as captions, for example category 84's storage
        // period "2" as 30年 and its code PZ01 as 类别号.
        for (String s : new String[] {"<聚合层次>件</聚合层次>", "<保管期限>30年</保管期限>", "<类别号>PZ01</类别号>",
            "<开放标识>控制</开放标识>", "<类型>业务单据</类型>", "<类型>银行回单</类型>", "<凭证号>0001</凭证号>"}) {
            assertTrue(xml.contains(s), s + " in " + xml);
        }
        // Splitting with limit -1 gives one more piece than there are matches, so 2 means exactly
        // one 发票 entry: invoice 220 reached through the bill.
        assertEquals(2, xml.split("<类型>发票</类型>", -1).length, xml);
        // The count of 6 equals the six attachments checked above.
        assertTrue(zip.get("说明文件.xml").contains("<文件数量>6</文件数量>"), zip.get("说明文件.xml"));
        // voucher 203 (another business type, same month) is filed under its own category
        String other203 = zip.get("G001/2024/会计档案/凭证类/01/收_0009/收_0009.xml");
        // Category 85 of business 42 gives PZ02, and its storage period "3" is shown as 永久.
        // Voucher 203 has no files, yet it still gets its own XML in the same month.
        assertTrue(other203.contains("<类别号>PZ02</类别号>") && other203.contains("<保管期限>永久</保管期限>"), other203);
        // the run removes its own working folder and leaves the other's
        try (Stream<Path> left = Files.list(root.resolve("dl/DELIVER_DOWNLOAD"))) {
            // List.of(other) requires other-run to be the only entry left in the shared folder.
            assertEquals(List.of(other), left.toList());
        }
        assertEquals("in use", Files.readString(other.resolve("part.xml")));
    }

    @Test
    void planWhoseArchiveHasNoBookTypeEndsFailed() {
        // Plan 402 points at archive 301, which has no eafc_booktype.
        HostRun.run(DATA.formatted(root.resolve("fs"), root.resolve("dl")) + """
              {"open": "eafc_deliver_info", "list": true},
              {"select": [402]},
              {"op": "test"},
              {"wait": 60}
             ]}""");
        JSONObject mag = HostRun.stored("eafc_download_mag").getJSONObject(0);
        assertEquals("3", mag.getString("eafc_taskstatus"));
        assertEquals("文件生成失败", mag.getString("eafc_des_status"));
        // Progress still reads 100% on failure, so the row reports that the run ended and not that
        // it stalled.
        assertEquals("100%", mag.getString("eafc_taskprocess"));
        assertNull(mag.get("eafc_downloadurl"));
        // The error message is expected to name the missing field eafcBooktype.
        assertTrue(mag.getString("eafc_errmsg").contains("eafcBooktype"), mag.getString("eafc_errmsg"));
    }

    /** Plans 400 (Jan–Feb 2024) and 401 on archive 300, plan 402 on archive 301 (no book type). Voucher 202 is deleted
     * (status 9), voucher 200 also has a bank-receipt link with no receipt (id 0): both are left out. */
    private static final String DATA = """
        {"user": 1001, "org": 100,
         "settings": {"fileservice.root": "%s", "eafc.download.root": "%s"},
         "data": {
          "bos_user": [{"id": 1001, "name": "Li Lei", "number": "u1001"}],
          "bos_org": [{"id": 100, "number": "O100", "name": "Org Hundred"}],
          "eafc_book_type": [{"id": 20, "number": "BT1", "name": "Main Book"}],
          "eafc_business": [{"id": 41, "number": "PZ", "name": "Voucher"}, {"id": 42, "number": "PZ2", "name": "Receipt voucher"}],
          "eafc_category_edit": [{"id": 84, "eafc_business": 41, "eafc_category_code": "PZ01", "eafc_aggregation_level_g": "2",
            "eafc_storage_period": "2", "eafc_encrypt_type": "2", "eafc_catalogue_num": "ML01"},
            {"id": 85, "eafc_business": 42, "eafc_category_code": "PZ02", "eafc_aggregation_level_g": "2", "eafc_storage_period": "3"}],
          "eafc_general_archive_base": [{"id": 300, "number": "G001", "name": "General One", "eafc_org": 100, "eafc_booktype": 20},
            {"id": 301, "number": "G002", "name": "General Two", "eafc_org": 100}],
          "eafc_deliver_info": [{"id": 400, "eafc_period_start": "2024-01-01", "eafc_period_end": "2024-02-01", "eafc_deliver_archive": 300},
            {"id": 401, "eafc_period_start": "2024-01-01", "eafc_period_end": "2024-01-01", "eafc_deliver_archive": 300},
            {"id": 402, "eafc_period_start": "2024-01-01", "eafc_period_end": "2024-01-01", "eafc_deliver_archive": 301}],
          "eafc_voucher": [
           {"id": 200, "org": 100, "eafc_book_type": 20, "eafc_business": 41, "eafc_period": "2024-01-15", "eafc_data_stauts": "1",
            "eafc_voucher_type": "记", "eafc_vouchernum": "0001", "eafc_archivenum": "G001-2024-PZ-0001", "eafc_open_log": "2",
            "eafc_entryentity": [{"eafc_abstract": "pay rent", "eafc_account_code": "6602", "eafc_debit": 100, "eafc_credit": 0}],
            "eafc_entryfile": [{"eafc_filetype": 1, "eafc_filename": "v1.pdf", "eafc_fileurl": "/eafc/pl/v1.pdf"}]},
           {"id": 203, "org": 100, "eafc_book_type": 20, "eafc_business": 42, "eafc_period": "2024-01-20", "eafc_data_stauts": "1",
            "eafc_voucher_type": "收", "eafc_vouchernum": "0009"},
           {"id": 201, "org": 100, "eafc_book_type": 20, "eafc_business": 41, "eafc_period": "2024-02-10", "eafc_data_stauts": "1",
            "eafc_voucher_type": "记", "eafc_vouchernum": "0002",
            "eafc_entryfile": [{"eafc_filetype": 1, "eafc_filename": "v2.pdf", "eafc_fileurl": "/eafc/pl/v2.pdf"}]},
           {"id": 202, "org": 100, "eafc_book_type": 20, "eafc_business": 41, "eafc_period": "2024-02-11", "eafc_data_stauts": "9",
            "eafc_voucher_type": "记", "eafc_vouchernum": "0003",
            "eafc_entryfile": [{"eafc_filetype": 1, "eafc_filename": "gone.pdf", "eafc_fileurl": "/eafc/pl/gone.pdf"}]}],
          "eafc_bill": [{"id": 210, "eafc_billname": "Expense", "eafc_billno": "BX001", "eafc_amount": 100,
            "eafc_entryfile": [{"eafc_filetype": 2, "eafc_filename": "bl1.pdf", "eafc_fileurl": "/eafc/pl/bl1.pdf"}]}],
          "eafc_invoice": [{"id": 220, "invoice_no": "INV1", "file_name": "inv1.pdf", "download_url": "/eafc/pl/inv1.pdf"},
            {"id": 221, "invoice_no": "INV2", "file_name": "inv2.pdf", "download_url": "/eafc/pl/inv2.pdf"}],
          "eafc_bank_receipt": [{"id": 230, "eafc_bank_no": "BK1",
            "eafc_entryfile": [{"eafc_filetype": 3, "eafc_filename": "bk1.pdf", "eafc_fileurl": "/eafc/pl/bk1.pdf"}]}],
          "eafc_voucher_bill": [{"id": 240, "eafc_voucherid": 200, "eafc_billid": 210}],
          "eafc_bill_invoice": [{"id": 241, "eafc_billid": 210, "eafc_invoiceid": 220}],
          "eafc_voucher_bank_receipt": [{"id": 242, "eafc_voucherid": 200, "eafc_bankreceiptid": 230},
            {"id": 243, "eafc_voucherid": 200, "eafc_bankreceiptid": 0}],
          "eafc_voucher_invoice": [{"id": 244, "eafc_voucherid": 201, "eafc_invoiceid": 221}]},
         "steps": [
        """;
}
