package kd.eafc.fm.appraise;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.eafc.fm.HostRun;

/**
 * The appraisal list (submit, void, creator fill-in, "N卷/件" column, toolbar per tab), the tabbed
 * workspace, and the opinion sheet's print data.
 */
class AppraiseListJobTest {

    /**
     * Bill 1 has no creator, two archive times and a row without one. Bill 2 is a files bill.
     * Bills 3 and 4 are at status 3.
     */
    static final String DATA = """
        "bos_user": [{"id": 1001, "name": "Li Lei"}], "bos_org": [{"id": 100, "name": "Org A"}],
        "eafc_appraise_info": [
          {"id": 1, "billno": "JD1", "billstatus": "A", "eafc_status": "1", "eafc_dimension": "1", "eafc_filecount": 2, "org": 100,
           "eafc_entryentity": [{"eafc_archivetime": "2015-05-01"}, {"eafc_archivetime": "2013-02-03"}, {"eafc_archive_num": "x"}]},
          {"id": 2, "billno": "JD2", "billstatus": "A", "eafc_status": "1", "eafc_dimension": "2", "eafc_filecount": 3, "org": 100, "creator": 1001},
          {"id": 3, "billno": "JD3", "billstatus": "C", "eafc_status": "3", "eafc_dimension": "2", "eafc_filecount": 1, "org": 100},
          {"id": 4, "billno": "JD4", "billstatus": "C", "eafc_status": "3", "eafc_dimension": "1", "eafc_filecount": 5, "org": 100}]
        """;

    static HostRun run(String steps) {
        return HostRun.run("{\"user\": 1001, \"org\": 100, \"data\": {" + DATA + "}, \"steps\": [" + steps + "]}");
    }

    static String status(long id) {
        return AppraiseApprovalJobTest.stored("eafc_appraise_info", id).getString("eafc_status");
    }

    @Test
    void j12SubmitAndVoidFromTheList() {
        // Submit, appraisesubmit and void all run against list selections. Only bills at status 3
        // end up voided, at status 4.
        HostRun run = run("""
            {"open": "eafc_appraise_info", "list": true},
            {"select": [1, 2]}, {"op": "submit"},
            {"op": "appraisesubmit"},
            {"select": [2]}, {"op": "appraisesubmit"},
            {"select": [1, 3]}, {"op": "cancel"},
            {"select": [3, 4]}, {"op": "cancel"}""");
        // submit itself is refused by the validator (no archive org), but the missing creator was filled first
        run.has("op: submit failed: 请选择归档组织; 请选择归档组织");
        // The creator is filled in before the validator refuses the submit.
        assertEquals(1001L, AppraiseApprovalJobTest.stored("eafc_appraise_info", 1).getLongValue("creator"));
        run.has("tip: 不是已保存的单据，不能提交");
        run.has("tip: 存在未完成的数据，不能作废");
        assertEquals("2", status(1));
        assertEquals("2", status(2));
        assertEquals("4", status(3));
        assertEquals("4", status(4));
        // A createtime of 19 characters matches yyyy-MM-dd HH:mm:ss. Bill 3 was only voided and
        // has none.
        assertEquals(19, AppraiseApprovalJobTest.stored("eafc_appraise_info", 1).getString("createtime").length());
        assertEquals(null, AppraiseApprovalJobTest.stored("eafc_appraise_info", 3).getString("createtime"));
    }

    @Test
    void j13CountColumnToolbarAndCloseSignal() {
        // Opened with billstatus B, the list hides new, submit and delete. The count column adds 卷
        // for dimension 1 and 件 for dimension 2.
        HostRun run = run("""
            {"open": "eafc_appraise_info", "list": true, "params": {"billstatus": "B"}}, {"close": true}""");
        run.has("visible: tblnew,eafc_tblsubmit,tbldel=false");
        assertEquals(true, run.has("\"billno\":\"JD1\"").contains("\"eafc_filecount\":\"2卷\""));
        assertEquals(true, run.has("\"billno\":\"JD2\"").contains("\"eafc_filecount\":\"3件\""));
        // Closing the list hands "close" back to its opener.
        run.has("returned: close");
    }

    @Test
    void j14TabsShowListsByBillStatusAndCloseTogether() {
        // Selecting the second tab twice prints the C-filtered list line twice.
        HostRun run = run("""
            {"open": "fpy_appraise_tab"},
            {"tab": "fpy_tabap", "value": "fpy_tabpageap2"},
            {"tab": "fpy_tabap", "value": "fpy_tabpageap2"},
            {"close": true}""");
        run.has("visible: tblnew,eafc_tblsubmit,eafc_tblaudit,tbldel,eafc_tblunsubmit=false");
        run.has("visible: eafc_tblaudit,fpy_baritemap,eafc_tblunsubmit=false");
        assertEquals(2, run.lines().stream().filter(l -> l.startsWith("list: eafc_appraise_info rows=2 filter=billstatus = 'C'")).count());
        assertEquals(2, run.lines().stream().filter(l -> l.startsWith("form: bos_list eafc_appraise_info")).count());
        // On opening, the first tab's list must be the fourth printed line.
        assertEquals("list: eafc_appraise_info rows=2 filter=billstatus = 'A' AND org = 100", run.lines().get(3), "the first tab's list shows on opening");
        run.has("closed: fpy_appraise_tab");
    }

    @Test
    void j15PrintArchiveTimeRange() {
        // The range runs from the earliest to the latest archive time, skipping the row without
        // one.
        HostRun run = run("""
            {"print": "kd.eafc.fm.formplugin.AppraiseOpinionPrintPlugin", "datasource": "dateRange", "pk": 1},
            {"print": "kd.eafc.fm.formplugin.AppraiseOpinionPrintPlugin", "datasource": "dateRange", "pk": 3},
            {"print": "kd.eafc.fm.formplugin.AppraiseOpinionPrintPlugin", "datasource": "other", "pk": 1}""");
        run.has("print: {\"date_range\":\"2013-02-03 至 2015-05-01\"}");
        // Exactly one dateRange print yields one row, and bill 3 has no entry rows.
        assertEquals(1, run.lines().stream().filter(l -> l.equals("print: dateRange rows=1")).count());
        // A data source other than dateRange yields no rows.
        run.has("print: other rows=0");
    }
}
