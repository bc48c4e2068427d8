/*
 * Splices the DATA fragment into {"data": {...}} for two runs of the task monitor. The first opens
 * the monitor form, switches tabs and checks each tab's status filter and which toolbar buttons
 * are hidden. The second checks stop's selection rules and its confirmation, then reruns on data
 * where task 951 is already stopped to check restart. It compares stored tasks, the apply's config
 * close flag and the cache key deliver_close_TK2.
 */
package kd.eafc.fm.deliver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.fm.HostRun;

/**
 * The transfer task monitor — tabs by task status, stop and restart of one apply's transfer.
 */
class DeliverTaskJobTest {

    /** Apply TK2: a pending, a running and a finished task; apply TK3 (another transfer): one running task. The tasks'
     * volumes are gone, so a restarted transfer finds nothing to send. */
    static final String DATA = """
        "eafc_receiver": [{"id": 71, "eafc_transfer_type": "2"}],
        "eafc_deliver_apply": [{"id": 902, "eafc_apply_no": "TK2", "eafc_receiver": 71}, {"id": 903, "eafc_apply_no": "TK3", "eafc_receiver": 71}],
        "eafc_deliver_config": [{"id": 961, "eafc_apply_no": "TK2"}, {"id": 962, "eafc_apply_no": "TK3"}],
        "eafc_deliver_task": [{"id": 951, "eafc_apply_no": "TK2", "eafc_status": "0", "eafc_volume_relationid": 7001},
          {"id": 952, "eafc_apply_no": "TK2", "eafc_status": "1", "eafc_volume_relationid": 7002},
          {"id": 955, "eafc_apply_no": "TK2", "eafc_status": "2"},
          {"id": 956, "eafc_apply_no": "TK3", "eafc_status": "1"}]""";

    /**
     * Renders each task as id:status:reason joined by spaces, with an empty reason when it is
     * null, so 955 with status 2 becomes "955:2:". The final trim drops the trailing space.
     */
    static String state(JSONArray tasks) {
        StringBuilder b = new StringBuilder();
        for (Object o : tasks) {
            JSONObject t = (JSONObject) o;
            b.append(t.get("id")).append(':').append(t.getString("eafc_status")).append(':')
                .append(t.getString("eafc_reason") == null ? "" : t.getString("eafc_reason")).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    void monitorTabsShowTasksByStatus() {
        HostRun run = HostRun.run("{\"data\": {" + DATA + "}, \"steps\": [{\"open\": \"eafc_deliver_task_data\"},"
            + "{\"tab\": \"eafc_tabap\", \"value\": \"eafc_tabpageap1\"},"
            + "{\"tab\": \"eafc_tabap\", \"value\": \"eafc_tabpageap11\"}, {\"close\": true}]}");
        // The fourth log line is the list shown on opening. Status '1' matches 952 of TK2 and 956
        // of TK3, so rows=2 across both applies.
        assertEquals("list: eafc_deliver_task rows=2 filter=eafc_status = '1'", run.lines().get(3), "the first tab's list shows on opening");
        run.has("visible: eafc_bar_restart=false");
        // The two tab switches list status '2' (only 955) and status '3' (none, since no task
        // starts stopped), each hiding different buttons.
        run.has("list: eafc_deliver_task rows=1 filter=eafc_status = '2'");
        run.has("visible: eafc_bar_stop,eafc_bar_restart=false");
        run.has("list: eafc_deliver_task rows=0 filter=eafc_status = '3'");
        run.has("visible: eafc_bar_stop=false");
        run.has("closed: eafc_deliver_task_data");
    }

    @Test
    void stopThenRestartOneApply() {
        // The stop button is clicked with no row, with two rows and with finished task 955;
        // restart is tried on 955; then running 952 is stopped, first declined and then confirmed.
        HostRun run = HostRun.run("{\"data\": {" + DATA + "}, \"steps\": [{\"open\": \"eafc_deliver_task\", \"list\": true},"
            + """
              {"click": "eafc_bar_stop"},
              {"select": [951, 952]}, {"click": "eafc_bar_stop"},
              {"select": [955]}, {"click": "eafc_bar_stop"}, {"click": "eafc_bar_restart"},
              {"select": [952]}, {"click": "eafc_bar_stop"}, {"confirm": "stop", "result": "No"}, {"dump": "eafc_deliver_config"},
              {"click": "eafc_bar_stop"}, {"confirm": "stop", "result": "Yes"}, {"dump": "eafc_deliver_task"}]}""");
        run.has("tip: 请选择一条数据");
        run.has("tip: 只允许选择一条数据");
        run.has("tip: 任务已执行完成，无需停止");
        run.has("tip: 无移交失败的数据，无需重新执行");
        // After the declined confirmation config 961 has no eafc_close_flag, so answering No
        // changes nothing.
        run.has("dump: eafc_deliver_config {\"id\":961,\"eafc_apply_no\":\"TK2\"}");
        run.has("success: 执行成功");
        // Stopping 952 stops its whole apply TK2: pending 951 and running 952 both become status 3
        // with reason 移交任务终止, while finished 955 and TK3's 956 keep their state.
        assertEquals("951:3:移交任务终止 952:3:移交任务终止 955:2: 956:1:", state(HostRun.stored("eafc_deliver_task")));
        // Only TK2's config (index 0) is flagged "1"; TK3's stays unset. The cache key is
        // deliver_close_ plus the apply number.
        assertEquals("1", HostRun.stored("eafc_deliver_config").getJSONObject(0).getString("eafc_close_flag"));
        assertEquals(null, HostRun.stored("eafc_deliver_config").getJSONObject(1).getString("eafc_close_flag"));
        assertEquals("1", CacheHelper.get(CacheDbEnum.EAFC, "deliver_close_TK2"));

        // The replace turns task 951 into a stopped task (status 3 with the stop reason) before
        // the data is loaded; 952 stays running.
        run = HostRun.run("{\"data\": {" + DATA.replace("\"0\", \"eafc_volume_relationid\": 7001",
            "\"3\", \"eafc_reason\": \"移交任务终止\", \"eafc_volume_relationid\": 7001") + "}, \"steps\": ["
            + """
              {"open": "eafc_deliver_task", "list": true}, {"select": [952]}, {"click": "eafc_bar_restart"},
              {"select": [951]}, {"click": "eafc_bar_restart"}, {"confirm": "restart", "result": "Yes"}, {"wait": 20}]}""");
        // Restart on running 952 finds no failed task. Restart on stopped 951 asks first, because
        // it reruns every failed task of the same apply.
        run.has("tip: 无移交失败的数据，无需重新执行");
        run.has("confirm: 该执行会将相同申请单的所有移交失败的任务重新执行，是否继续执行？");
        // Task 951 is back to pending "0" with its reason cleared, and the other tasks are
        // unchanged.
        assertEquals("951:0: 952:1: 955:2: 956:1:", state(HostRun.stored("eafc_deliver_task")));
        // Restart sets the close flag to "2" in both the config row and the cache.
        assertEquals("2", HostRun.stored("eafc_deliver_config").getJSONObject(0).getString("eafc_close_flag"));
        assertEquals("2", CacheHelper.get(CacheDbEnum.EAFC, "deliver_close_TK2"));
        assertTrue(run.lines().stream().noneMatch(l -> l.startsWith("task: dispatch")), "restart runs without the scheduler");
    }
}
