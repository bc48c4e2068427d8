package kd.eafc.fm.appraise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.FormView;
import kd.eafc.fm.HostRun;

/**
 * The appraisal bill (鉴定单) form — a new bill, picking volumes/files, setting plans, commit, browsing a
 * volume, housekeeping.
 */
class AppraiseBillJobTest {

    /** Two arc orgs, two volumes of org 10, two files of org 10. */
    static final String DATA = """
        "bos_user": [{"id": 1001, "name": "Li Lei", "number": "u1001"}],
        "bos_org": [{"id": 100, "name": "Org A"}, {"id": 101, "name": "Org B"}],
        "eafc_arc_org": [{"id": 10, "name": "Arc A", "eafc_orgfield": 100}, {"id": 11, "name": "Arc B", "eafc_orgfield": 101}],
        "eafc_volume": [
          {"id": 501, "eafc_archivenum": "V-1", "eafc_volume_name": "凭证卷一", "eafc_org": 100, "eafc_arcorg": 10,
           "eafc_eafc_storage_period": "1", "eafc_eafc_open_log": "1", "eafc_pagecount": 30, "eafc_filecount": 2,
           "eafc_expire_time": "2024-12-31", "eafc_register_time": "2014-03-05"},
          {"id": 502, "eafc_archivenum": "V-2", "eafc_volume_name": "凭证卷二", "eafc_org": 100, "eafc_arcorg": 10,
           "eafc_eafc_storage_period": "1", "eafc_pagecount": 20, "eafc_filecount": 1,
           "eafc_expire_time": "2024-12-31", "eafc_register_time": "2014-06-20"}],
        "eafc_base_bill": [
          {"id": 601, "eafc_archivenum": "F-1", "eafc_file_sign": "单据一", "org": 100, "eafc_arcorg": 10, "eafc_open_log": "2",
           "eafc_register_time": "2015-01-01", "eafc_fexpire_time": "2025-01-01", "eafc_pagecount": 3},
          {"id": 602, "eafc_archivenum": "F-2", "eafc_file_sign": "单据二", "org": 100, "eafc_arcorg": 10,
           "eafc_register_time": "2015-02-01", "eafc_fexpire_time": "2025-02-01", "eafc_pagecount": 4}]
        """;

    static HostRun run(String steps) {
        return HostRun.run("{\"user\": 1001, \"org\": 100, \"data\": {" + DATA + "}, \"steps\": [" + steps + "]}");
    }

    static JSONObject onlyBill() {
        JSONArray rows = HostRun.stored("eafc_appraise_info");
        // Each test here saves exactly one bill.
        assertEquals(1, rows.size());
        return rows.getJSONObject(0);
    }

    @Test
    void j1NewBillGetsNumberAndNameAndSavesWithDefaults() {
        // The first setplan, with nothing selected, gives a tip and is cancelled. The second, with
        // rows 0 and 1 selected, sets retention 3 on both.
        HostRun run = run("""
            {"open": "eafc_appraise_info"},
            {"set": "eafc_arcorg", "value": 10},
            {"op": "selectdata"}, {"closed": "additem", "data": [501, 502]},
            {"op": "setplan"},
            {"select": [0, 1]}, {"op": "setplan"}, {"set": "eafc_radiogroupfield", "value": "3"},
            {"set": "eafc_storage", "value": "3"}, {"click": "eafc_btn_ok"},
            {"op": "save"}""");
        run.has("tip: 请选择鉴定数据");
        run.has("op: setplan cancelled");
        run.has("op: save ok");
        JSONObject bill = onlyBill();
        JSONObject row = bill.getJSONArray("eafc_entryentity").getJSONObject(1);
        assertEquals("3", row.getString("eafc_storage_period_n"));
        // Retention 3 reads as 永久, and the description carries the far expiry.
        assertEquals("保管期限调整为：永久,档案到期时间调整为:9999-12-31", row.getString("eafc_result_des"));
        // The bill number is JD followed by 8 and then 4 digits. The name is the prefix, 8 digits
        // and the creator's name.
        assertTrue(bill.getString("billno").matches("JD\\d{8}\\d{4}"), bill.getString("billno"));
        assertTrue(bill.getString("eafc_appraise_name").matches("会计档案-保管期限鉴定-\\d{8}-Li Lei"));
        assertEquals("1", bill.getString("eafc_type"));
        assertEquals(1001L, bill.getLongValue("creator"));
        // eafc_filecount is the number of rows, here 2.
        assertEquals(2, bill.getLongValue("eafc_filecount"));
        assertEquals("2", bill.getString("eafc_status"));
    }

    @Test
    void j1OpenerPassesItemsAndDimension() {
        // Opener params pre-fill the rows and lock the dimension. Clicking a row opens the volume
        // tree.
        HostRun run = run("""
            {"open": "eafc_appraise_info", "params": {"additems": [501, 502], "eafc_dimension": "1"}},
            {"rowclick": "eafc_entryentity", "row": 1}, {"close": true},
            {"op": "save"}""");
        run.has("enable: eafc_dimension=false");
        run.has("form: eafc_voucher_tree_dyform");
        // the pre-filled rows reach the validator, which wants the archive org first
        run.has("op: save failed: 请选择归档组织");
    }

    @Test
    void j2PickVolumesThenFilesIsRefused() {
        // Picking before an archive org is set gives a tip. With the org set, the volume list
        // opens modal. Adding files to a volume bill is then refused, so only the two volume rows
        // remain.
        HostRun run = run("""
            {"open": "eafc_appraise_info"},
            {"op": "selectdata"},
            {"set": "eafc_arcorg", "value": 10},
            {"op": "selectdata"},
            {"closed": "additem", "data": [501, 502]},
            {"closed": "addFileitem", "data": [601]},
            {"select": [0, 1]}, {"op": "setplan"}, {"set": "eafc_radiogroupfield", "value": "2"}, {"click": "eafc_btn_ok"},
            {"op": "save"}""");
        run.has("tip: 请选择归档组织");
        run.has("form: bos_list eafc_volume_layout");
        assertTrue(run.has("form: bos_list eafc_volume_layout").contains("Modal"));
        run.has("tip: 已存在鉴定维度为卷的鉴定数据");
        JSONArray rows = onlyBill().getJSONArray("eafc_entryentity");
        assertEquals(2, rows.size());
        JSONObject first = rows.getJSONObject(0);
        assertEquals("V-1", first.getString("eafc_archive_num"));
        assertEquals("凭证卷一", first.getString("eafc_file_sign"));
        assertEquals("501", first.getString("eafc_relation_fid"));
        // combofield 1, the page count and the item org are copied from the volume.
        assertEquals("1", first.getString("eafc_combofield"));
        assertEquals(30, first.getIntValue("eafc_file_page"));
        assertEquals("2014-03-05 00:00:00", first.getString("eafc_archivetime"));
        assertEquals("2024-12-31 00:00:00", first.getString("eafc_fexpire_time"));
        assertEquals(10L, first.getLongValue("eafc_item_arcorg"));
    }

    @Test
    void j2FilesComeFromBaseBills() {
        HostRun run = run("""
            {"open": "eafc_appraise_info"},
            {"set": "eafc_dimension", "value": "2"},
            {"set": "eafc_arcorg", "value": 10},
            {"op": "selectdata"},
            {"closed": "addFileitem", "data": [601, 602]},
            {"select": [0, 1]}, {"op": "setplan"}, {"set": "eafc_radiogroupfield", "value": "1"}, {"click": "eafc_btn_ok"},
            {"op": "save"},
            {"op": "selectdata"}""");
        run.has("form: bos_list eafc_file_search_appraise");
        // the second picker leaves out the rows already chosen
        run.has("AND id not in (601, 602))");
        JSONObject row = onlyBill().getJSONArray("eafc_entryentity").getJSONObject(0);
        assertEquals("F-1", row.getString("eafc_archive_num"));
        assertEquals("2", row.getString("eafc_item_dimension"));
        assertEquals("2", row.getString("eafc_combofield"));
        // Plan 1 on the plan form becomes result 2 on the row. The description starts with a space
        // and must match exactly.
        assertEquals("2", row.getString("eafc_result"));
        assertEquals(" 档案销毁", row.getString("eafc_result_des"));
    }

    @Test
    void j3RetentionAndExpiryAndDestroyPlans() {
        // Row 0 gets its plan through setplan and row 1 through setplans.
        run("""
            {"open": "eafc_appraise_info"},
            {"set": "eafc_arcorg", "value": 10},
            {"op": "selectdata"}, {"closed": "additem", "data": [501, 502]},
            {"select": [0]}, {"op": "setplan"},
            {"set": "eafc_radiogroupfield", "value": "3"}, {"set": "eafc_storage", "value": "2"}, {"click": "eafc_btn_ok"},
            {"select": [1]}, {"op": "setplans"},
            {"set": "eafc_radiogroupfield", "value": "4"}, {"set": "eafc_expire_time", "value": "2030-06-30"},
            {"click": "eafc_btn_ok"},
            {"op": "save"}""");
        JSONArray rows = onlyBill().getJSONArray("eafc_entryentity");
        JSONObject r0 = rows.getJSONObject(0);
        assertEquals("1", r0.getString("eafc_result"));
        assertEquals("2", r0.getString("eafc_storage_period_n"));
        // Retention 2 reads as 30年, and the expiry is the volume's register time moved on by 30
        // years.
        assertEquals("2044-03-05 00:00:00", r0.getString("eafc_fexpire_time_n"));
        assertEquals("保管期限调整为：30年,档案到期时间调整为:2044-03-05", r0.getString("eafc_result_des"));
        JSONObject r1 = rows.getJSONObject(1);
        assertEquals("1", r1.getString("eafc_result"));
        assertEquals("2030-06-30 00:00:00", r1.getString("eafc_fexpire_time_n"));
        // Plan 4 sets only the expiry, so eafc_storage_period_n stays unset.
        assertNull(r1.get("eafc_storage_period_n"));
        assertEquals(" 调整档案到期时间为：2030-06-30", r1.getString("eafc_result_des"));
    }

    @Test
    void j4CommitOnlyFromSaved() {
        // Bill 901 is already at status 3, and bill 900 is at status 1.
        String bills = """
            "eafc_appraise_info": [{"id": 900, "billno": "JD1", "eafc_status": "1", "eafc_dimension": "1"},
                                   {"id": 901, "billno": "JD2", "eafc_status": "3", "eafc_dimension": "1"}]""";
        HostRun run = HostRun.run("{\"user\": 1001, \"data\": {" + DATA + "," + bills + "}, \"steps\": ["
            + "{\"open\": \"eafc_appraise_info\", \"pk\": 901}, {\"op\": \"commit\"},"
            + "{\"open\": \"eafc_appraise_info\", \"pk\": 900}, {\"op\": \"commit\"}, {\"op\": \"commit\"}]}");
        // Both messages must appear. Bill 901 stays at 3 and bill 900 ends at 2.
        run.has("message: 单据已提交审批，请勿重复提交");
        run.has("message: 请先保存数据");
        JSONArray rows = HostRun.stored("eafc_appraise_info");
        // Index 0 is bill 900 only while the store keeps rows in DATA order.
        assertEquals("2", rows.getJSONObject(0).getString("eafc_status"));
        assertEquals("3", rows.getJSONObject(1).getString("eafc_status"));
        // the committed bill's form shows the stored status
        assertEquals("2", FormView.current().getModel().getValue("eafc_status"));
    }

    @Test
    void j5RowClickShowsVolumeTreeOnlyForVolumes() {
        String bills = """
            "eafc_appraise_info": [{"id": 900, "billno": "JD1", "eafc_dimension": "1", "eafc_entryentity": [
                {"eafc_relation_fid": "501"}, {"eafc_relation_fid": "502"}]},
              {"id": 901, "billno": "JD2", "eafc_dimension": "2", "eafc_entryentity": [{"eafc_relation_fid": "601"}]}]""";
        // A row click on the files bill (dimension 2) opens no tree. On the volume bill it does,
        // inside a container, so exactly one tree form line is printed.
        HostRun run = HostRun.run("{\"user\": 1001, \"data\": {" + DATA + "," + bills + "}, \"steps\": ["
            + "{\"open\": \"eafc_appraise_info\", \"pk\": 901}, {\"rowclick\": \"eafc_entryentity\", \"row\": 0},"
            + "{\"open\": \"eafc_appraise_info\", \"pk\": 900}, {\"rowclick\": \"eafc_entryentity\", \"row\": 1}]}");
        assertEquals(1, run.lines().stream().filter(l -> l.startsWith("form: eafc_voucher_tree_dyform")).count());
        assertTrue(run.has("form: eafc_voucher_tree_dyform").contains("InContainer"));
    }

    @Test
    void j6RenameClearRowsAndOrgPicker() {
        // Changing the archive org after picking clears the rows, so save fails for lack of data.
        HostRun run = run("""
            {"open": "eafc_appraise_info"},
            {"set": "eafc_type", "value": "2"},
            {"set": "eafc_arcorg", "value": 10},
            {"op": "selectdata"}, {"closed": "additem", "data": [501]},
            {"set": "eafc_arcorg", "value": 11},
            {"click": "org"},
            {"op": "save"}""");
        // The org F7 filter starts with orgs 100 and 101. Further ids may follow, since the
        // closing bracket is not matched.
        assertTrue(run.has("f7: org filter=").contains("id in (100, 101"));
        run.has("op: save failed: 请选择需要鉴定的数据");
        run.hasNot("op: save ok");
        // A refused save must still print no exception.
        assertTrue(run.lines().stream().noneMatch(l -> l.contains("exception")), String.join("\n", run.lines()));
    }
}
