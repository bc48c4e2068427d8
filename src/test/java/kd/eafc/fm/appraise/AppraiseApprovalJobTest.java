package kd.eafc.fm.appraise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.eafc.fm.HostRun;

/**
 * The appraisal operations — the validator's refusals, save bookkeeping, approval that keeps (new retention
 * on volumes and their files) or destroys (a destruction bill), and the detail list written after audit.
 */
class AppraiseApprovalJobTest {

    /**
     * Bill 900 keeps volume 501 and destroys 502. Bill 901 works on files. Bill 902 has no archive
     * org, 903 has no rows, and 904's second row has no result.
     */
    static final String DATA = """
        "bos_user": [{"id": 1001, "name": "Li Lei"}], "bos_org": [{"id": 100, "name": "Org A"}],
        "eafc_arc_org": [{"id": 10, "name": "Arc A", "eafc_orgfield": 100}],
        "eafc_volume": [
          {"id": 501, "eafc_archivenum": "V-1", "eafc_volume_name": "卷一", "eafc_eafc_storage_period": "1",
           "eafc_expire_time": "2024-12-31", "eafc_volume_stauts": "8", "eafc_arcorg": 10, "eafc_filecount": 2},
          {"id": 502, "eafc_archivenum": "V-2", "eafc_volume_name": "卷二", "eafc_eafc_storage_period": "1",
           "eafc_expire_time": "2024-12-31", "eafc_volume_stauts": "8", "eafc_arcorg": 10, "eafc_filecount": 1}],
        "eafc_base_bill": [
          {"id": 601, "eafc_archivenum": "F-1", "eafc_volume_relationid": 501, "eafc_storage_period": "1", "eafc_fexpire_time": "2024-12-31"},
          {"id": 602, "eafc_archivenum": "F-2", "eafc_volume_relationid": 501, "eafc_storage_period": "1", "eafc_fexpire_time": "2024-12-31"},
          {"id": 603, "eafc_archivenum": "F-3", "eafc_volume_relationid": 502, "eafc_storage_period": "1", "eafc_fexpire_time": "2024-12-31"},
          {"id": 604, "eafc_archivenum": "F-4", "eafc_storage_period": "1", "eafc_fexpire_time": "2024-12-31"}],
        "eafc_appraise_info": [
          {"id": 900, "billno": "JD1", "billstatus": "A", "eafc_status": "2", "eafc_dimension": "1", "org": 100,
           "eafc_arcorg": 10, "creator": 1001, "eafc_entryentity": [
             {"eafc_archive_num": "V-1", "eafc_item_dimension": "1", "eafc_relation_fid": "501", "eafc_result": "1",
              "eafc_storage_period_n": "2", "eafc_fexpire_time_n": "2044-03-05", "eafc_item_arcorg": 10},
             {"eafc_archive_num": "V-2", "eafc_item_dimension": "1", "eafc_relation_fid": "502", "eafc_result": "2",
              "eafc_file_page": 20, "eafc_item_arcorg": 10}]},
          {"id": 901, "billno": "JD2", "billstatus": "A", "eafc_status": "2", "eafc_dimension": "2", "org": 100,
           "eafc_arcorg": 10, "eafc_entryentity": [
             {"eafc_archive_num": "F-4", "eafc_item_dimension": "2", "eafc_relation_fid": "604", "eafc_result": "1",
              "eafc_fexpire_time_n": "2031-01-31"},
             {"eafc_archive_num": "F-3", "eafc_item_dimension": "2", "eafc_relation_fid": "603", "eafc_result": "1",
              "eafc_storage_period_n": "3", "eafc_fexpire_time_n": "9999-12-31"}]},
          {"id": 902, "billno": "JD3", "eafc_status": "1", "eafc_dimension": "1"},
          {"id": 903, "billno": "JD4", "eafc_status": "1", "eafc_dimension": "1", "eafc_arcorg": 10},
          {"id": 904, "billno": "JD5", "eafc_status": "1", "eafc_dimension": "1", "eafc_arcorg": 10,
           "eafc_entryentity": [{"eafc_relation_fid": "501", "eafc_result": "1"}, {"eafc_relation_fid": "502"}]}]
        """;

    static HostRun run(String steps) {
        return HostRun.run("{\"user\": 1001, \"org\": 100, \"data\": {" + DATA + "}, \"steps\": [" + steps + "]}");
    }

    static JSONObject stored(String entity, long id) {
        JSONArray rows = HostRun.stored(entity);
        for (int i = 0; i < rows.size(); i++) {
            // Null when no row has the id.
            if (rows.getJSONObject(i).getLongValue("id") == id) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void j8ValidatorRefusesMissingOrgRowsOrPlans() {
        // Each bill breaks a different check: 902 lacks the archive org, 903 has no rows (checked
        // on submit), and 904 has a row without a plan.
        HostRun run = run("""
            {"open": "eafc_appraise_info", "pk": 902}, {"op": "save"},
            {"open": "eafc_appraise_info", "pk": 903}, {"op": "submit"},
            {"open": "eafc_appraise_info", "pk": 904}, {"op": "save"}""");
        run.has("op: save failed: 请选择归档组织");
        run.has("op: submit failed: 请选择需要鉴定的数据");
        run.has("op: save failed: 存在未设置方案的鉴定数据");
        // A refused operation leaves all three bills at status 1.
        for (long id = 902; id <= 904; id++) {
            assertEquals("1", stored("eafc_appraise_info", id).getString("eafc_status"));
        }
    }

    @Test
    void j9SaveCountsRowsAndMarksSubmitted() {
        // Giving row 1 the missing result lets save pass. eafc_filecount becomes the row count, 2,
        // and status goes to 2.
        HostRun run = run("""
            {"open": "eafc_appraise_info", "pk": 904},
            {"set": "eafc_result", "row": 1, "value": "2"},
            {"op": "save"}""");
        run.has("op: save ok");
        JSONObject bill = stored("eafc_appraise_info", 904);
        assertEquals(2, bill.getIntValue("eafc_filecount"));
        assertEquals("2", bill.getString("eafc_status"));
    }

    @Test
    void j10j11ApprovalKeepsOneVolumeAndDestroysTheOther() {
        // Audit is followed by a wait step, and only then are the stores read.
        HostRun run = run("""
            {"open": "eafc_appraise_info", "pk": 900}, {"op": "audit"}, {"wait": 10}""");
        run.has("op: audit ok");
        JSONObject bill = stored("eafc_appraise_info", 900);
        // After audit the bill is at billstatus C and status 3, and it has an approval time.
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("3", bill.getString("eafc_status"));
        assertTrue(bill.containsKey("eafc_approval_time"));
        // keep: the volume and its two files get the new retention and expiry; the other volume is untouched
        JSONObject kept = stored("eafc_volume", 501);
        assertEquals("2", kept.getString("eafc_eafc_storage_period"));
        // Stored dates come back with a " 00:00:00" time part.
        assertEquals("2044-03-05 00:00:00", kept.getString("eafc_expire_time"));
        assertEquals("2044-03-05 00:00:00", stored("eafc_base_bill", 602).getString("eafc_fexpire_time"));
        assertEquals("2", stored("eafc_base_bill", 601).getString("eafc_storage_period"));
        // Volume 502 is destroyed rather than kept, so its retention stays 1 and its file 603
        // keeps the old expiry.
        assertEquals("1", stored("eafc_volume", 502).getString("eafc_eafc_storage_period"));
        assertEquals("2024-12-31 00:00:00", stored("eafc_base_bill", 603).getString("eafc_fexpire_time"));
        // destroy: one destruction bill with the destroyed row
        JSONArray destructions = HostRun.stored("eafc_destruction_info");
        assertEquals(1, destructions.size());
        JSONObject d = destructions.getJSONObject(0);
        // The destruction bill number is CZ followed by 12 digits, and it doubles as the batch
        // number.
        assertTrue(d.getString("billno").matches("CZ\\d{12}"), d.getString("billno"));
        assertEquals(d.getString("billno"), d.getString("eafc_batchnum"));
        assertEquals("1", d.getString("eafc_status"));
        assertEquals("A", d.getString("billstatus"));
        // Links back to the appraisal bill's number, archive org 10 and creator 1001.
        assertEquals("JD1", d.getString("eafc_appraise_batchnum"));
        // Only the row with result 2 is carried over, with its page count of 20.
        assertEquals(1, d.getIntValue("eafc_item_count"));
        assertEquals(10L, d.getLongValue("eafc_arcorg"));
        assertEquals(1001L, d.getLongValue("creator"));
        assertTrue(d.getString("eafc_destruction_name").startsWith("会计档案-销毁-"));
        JSONObject row = d.getJSONArray("eafc_entryentity").getJSONObject(0);
        assertEquals("502", row.getString("eafc_relation_fid"));
        assertEquals(20, row.getIntValue("eafc_file_page"));
        assertEquals("JD1", row.getString("eafc_item_appraise_batch"));
        // volume snapshots for the batch, and the detail list (one row per appraised row)
        assertEquals(2, HostRun.stored("eafc_volume_backlog").size());
        JSONArray details = HostRun.stored("eafc_detail_list");
        assertEquals(2, details.size());
        assertEquals("2", details.getJSONObject(1).getString("eafc_result"));
        assertEquals("JD1", details.getJSONObject(0).getString("eafc_appraise_batch"));
    }

    @Test
    void approvalOfFilesKeepsThemAndWritesNoDetailListForApprovalOp() {
        // F-4 has only a new expiry, so its retention stays 1. F-3 gets retention 3. With no
        // destroy rows no destruction bill is made, and the approval op writes no snapshots or
        // details.
        HostRun run = run("""
            {"open": "eafc_appraise_info", "pk": 901}, {"op": "approval"}, {"wait": 10}""");
        run.has("op: approval ok");
        assertEquals("3", stored("eafc_appraise_info", 901).getString("eafc_status"));
        JSONObject f4 = stored("eafc_base_bill", 604);
        assertEquals("2031-01-31 00:00:00", f4.getString("eafc_fexpire_time"));
        assertEquals("1", f4.getString("eafc_storage_period"));
        assertEquals("3", stored("eafc_base_bill", 603).getString("eafc_storage_period"));
        assertEquals(0, HostRun.stored("eafc_destruction_info").size());
        assertEquals(0, HostRun.stored("eafc_volume_backlog").size());
        assertEquals(0, HostRun.stored("eafc_detail_list").size());
    }
}
