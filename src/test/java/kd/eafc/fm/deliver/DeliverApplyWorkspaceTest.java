package kd.eafc.fm.deliver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.eafc.fm.HostRun;

/**
 * The transfer apply workspace — one tab per apply status, each embedding the apply list filtered by that
 * status with its toolbar cut to what the status allows, the first one on opening; closing the list closes the workspace.
 */
class DeliverApplyWorkspaceTest {

    @Test
    void tabsShowAppliesByStatus() {
        HostRun run = HostRun.run("""
            {"data": {"eafc_deliver_apply": [
               {"id": 901, "eafc_apply_no": "W1", "eafc_status": "1"}, {"id": 902, "eafc_apply_no": "W2", "eafc_status": "2"},
               {"id": 903, "eafc_apply_no": "W3", "eafc_status": "2"}, {"id": 904, "eafc_apply_no": "W4", "eafc_status": "3"}]},
             "steps": [
               {"open": "eafc_deliver_data"},
               {"tab": "eafc_tabap", "value": "eafc_tabpageap1"},
               {"tab": "eafc_tabap", "value": "eafc_tabpageap11"},
               {"tab": "eafc_tabap", "value": "eafc_tabpageap1"},
               {"close": true}]}""");
        // Each status hides its own set of toolbar items, so these three lines are three different
        // tabs' toolbars.
        run.has("visible: eafc_bar_audit,eafc_bar_unsubmit,eafc_bar_viewflowchart=false");
        run.has("visible: eafc_bar_new,eafc_bar_submit,eafc_bar_delete=false");
        run.has("visible: eafc_bar_new,eafc_bar_submit,eafc_bar_delete,eafc_bar_audit,eafc_bar_unsubmit=false");
        assertEquals(3, run.lines().stream().filter(l -> l.startsWith("form: bos_list eafc_deliver_apply")).count(),
            "a tab selected again refreshes its list instead of opening another");
        // Only applies 902 and 903 carry status '2', so this list line reads rows=2; it is
        // expected exactly twice.
        assertEquals(2, run.lines().stream().filter(l -> l.equals("list: eafc_deliver_apply rows=2 filter=eafc_status = '2'")).count());
        assertEquals("list: eafc_deliver_apply rows=1 filter=eafc_status = '1'", run.lines().get(3), "the first tab's list shows on opening");
        // Apply 904 has status '3' and must show up as a row on one of the tabs.
        run.has("row: {\"id\":904,\"eafc_apply_no\":\"W4\",\"eafc_status\":\"3\"");
        run.has("returned: close");
        // Closing the embedded list closes the workspace page as well.
        run.has("closed: eafc_deliver_data page=page-1");
    }
}
