/*
 * Posts three feedback reports through the OpenAPI step of a host run. It then checks the replies,
 * the single message-center line, and which stored task file row received the report. The seeded
 * rows make the caller user 1001 but the applicant 1002, so the recipient check can tell them
 * apart.
 */
package kd.eafc.fm.deliver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.eafc.fm.HostRun;

/**
 * The receiving archive system reports back through OpenAPI POST /deliver/feedback (route registered in
 * openapi.properties): the report is stored on the task's file row with that reqid and the applicant is told.
 */
class DeliverFeedbackTest {

    @Test
    void feedbackIsStoredOnItsFileRowAndTheApplicantIsTold() {
        // Calls in order: no reqid, an unknown reqid R9, and R2, which belongs to task 100's
        // second file row.
        HostRun run = HostRun.run("""
            {"user": 1001,
             "data": {
              "bos_user": [{"id": 1001, "name": "Li Lei"}, {"id": 1002, "name": "Han Mei"}],
              "eafc_receiver": [{"id": 70, "eafc_receive_name": "City Archive"}],
              "eafc_deliver_apply": [{"id": 90, "eafc_apply_no": "YJSQ_1", "eafc_deliver_user": 1002, "eafc_receiver": 70}],
              "eafc_deliver_task": [
               {"id": 100, "eafc_apply_no": "YJSQ_1", "eafc_task_no": "YJRW_1", "eafc_status": "2",
                "eafc_entryentity_file": [{"id": 501, "eafc_req_id": "R1"}, {"id": 502, "eafc_req_id": "R2"}]},
               {"id": 101, "eafc_apply_no": "YJSQ_1", "eafc_task_no": "YJRW_2", "eafc_status": "2",
                "eafc_entryentity_file": [{"id": 503, "eafc_req_id": "R3"}]}]},
             "steps": [
              {"api": "/deliver/feedback", "body": {"status": "1", "msg": "no id"}},
              {"api": "/deliver/feedback", "body": {"reqid": "R9", "status": "1"}},
              {"api": "/deliver/feedback", "body": {"reqid": "R2", "status": "1", "msg": "received 2 files"}},
              {"wait": 10}
             ]}""");
        // Replies follow the call order: 1001 for the missing reqid, 1002 for the unknown one,
        // success for R2.
        run.has("api: {\"errorCode\":\"1001\",\"message\":\"必填参数为空\",\"status\":false}");
        run.has("api: {\"errorCode\":\"1002\",\"message\":\"reqid错误，未找到对应数据\",\"status\":false}");
        run.has("api: {\"errorCode\":\"0\",\"message\":\"\",\"status\":true}");
        String msg = run.has("msgcenter:");
        // Only the accepted report sends a message.
        assertEquals(1, run.lines().stream().filter(l -> l.startsWith("msgcenter:")).count());
        // The text names apply YJSQ_1, the receiver of apply 90, and task YJRW_1, the task holding
        // R2.
        assertEquals("移交申请单：YJSQ_1，City Archive已完成接收，任务单号：YJRW_1，可到档案云-档案管理-档案移交-移交任务监控中查看接收详情！",
            JSONObject.parseObject(msg.substring("msgcenter: ".length())).getString("content"));
        // Sent to the apply's deliver user, not to the calling user 1001.
        run.has("\"userIds\":[1002]");
        // The file rows of every task, flattened and keyed by id.
        Map<Long, JSONObject> files = HostRun.stored("eafc_deliver_task").stream()
            .flatMap(t -> ((JSONObject) t).getJSONArray("eafc_entryentity_file").stream()).map(o -> (JSONObject) o)
            .collect(Collectors.toMap(f -> f.getLong("id"), f -> f));
        // The whole report body is stored as JSON on row 502.
        JSONObject tag = JSONObject.parseObject(files.get(502L).getString("eafc_feedback_detail_tag"));
        assertEquals(Map.of("reqid", "R2", "status", "1", "msg", "received 2 files"), tag.getInnerMap());
        // Row 501 sits on the same task and row 503 on another; neither is touched.
        assertNull(files.get(501L).get("eafc_feedback_detail_tag"));
        assertNull(files.get(503L).get("eafc_feedback_detail_tag"));
    }
}
