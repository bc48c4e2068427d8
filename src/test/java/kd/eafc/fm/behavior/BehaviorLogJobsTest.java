/*
 * Sends behaviour-log messages through the host harness's message queue and checks the rows kept
 * in fpy_behavior_log. It covers insert, update, ignore and delete by relation id. A second test
 * opens two lists and compares their row counts. This shows one list loses the main-org filter
 * while the other keeps it.
 */
package kd.eafc.fm.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.eafc.fm.HostRun;

/**
 * Behaviour (lifecycle) log messages kept in fpy_behavior_log, and the test list without the main-org filter.
 */
class BehaviorLogJobsTest {

    /**
     * Builds one behaviour message for archive org 7 and executor 1001. The day argument becomes
     * the day of March 2024 at 10:00, so "03" gives "2024-03-03 10:00:00".
     */
    private static String log(String unique, long relation, String behavior, String status, String day) {
        return """
            {"arcorgId": 7, "eafc_arcorg": 7, "eafc_bill_uniqueid": "%s", "eafc_bill_relationid": %d,
             "eafc_behavior": "%s", "eafc_data_stauts": "%s", "eafc_behavior_time": "2024-03-%s 10:00:00",
             "eafc_executor_user": 1001}""".formatted(unique, relation, behavior, status, day);
    }

    /** New logs are inserted, a repeated "create" is ignored, another behaviour updates, "D" deletes. */
    @Test
    void behaviourMessagesInsertUpdateAndDelete() {
        // Three queue steps run in order. The first inserts U1's create (behaviour 1), U2's create
        // and U1's behaviour 2 with status 5. The second repeats U1's create with status 5 and
        // updates U1's behaviour 2 to status 9 on the 3rd. The third deletes by relation 502,
        // which removes U2.
        HostRun.run("""
            {"user": 1001, "org": 100,
             "data": {"bos_org": [{"id": 100}],
               "bos_user": [{"id": 1001, "name": "Li Lei", "entryentity": [{"dpt": 100}]}],
               "eafc_arc_org": [{"id": 7, "name": "HQ archive", "eafc_orgfield": 100}]},
             "steps": [
               {"mq": "eafc.fm.behavior_log", "body": [%s, %s, %s]},
               {"mq": "eafc.fm.behavior_log", "body": [%s, %s]},
               {"mq": "eafc.fm.behavior_log", "body": [{"eafc_data_stauts": "D", "eafc_bill_relationid": 502}]}]}"""
                .formatted(log("U1", 501, "1", "1", "01"), log("U2", 502, "1", "1", "01"),
                        log("U1", 501, "2", "5", "02"), log("U1", 501, "1", "5", "03"),
                        log("U1", 501, "2", "9", "03")));
        JSONArray rows = HostRun.stored("fpy_behavior_log");
        assertEquals(2, rows.size());
        // The first row is U1's create, which keeps status 1 and the 1st because the repeated
        // create was ignored. It also carries executor archive org 7, a field the message does not
        // send by that name.
        JSONObject created = rows.getJSONObject(0);
        assertEquals("1", created.getString("eafc_data_stauts"));
        assertEquals("2024-03-01 10:00:00", created.getString("eafc_behavior_time"));
        assertEquals(7L, created.getLongValue("eafc_executor_arcorg"));
        // U1's behaviour 2 row took the second message's status 9 and time.
        JSONObject archived = rows.getJSONObject(1);
        assertEquals("U1", archived.getString("eafc_bill_uniqueid"));
        assertEquals("9", archived.getString("eafc_data_stauts"));
        assertEquals("2024-03-03 10:00:00", archived.getString("eafc_behavior_time"));
    }

    /** The test list shows other orgs' rows; a list that keeps the platform's main-org filter does not. */
    @Test
    void testListDropsTheMainOrgFilter() {
        HostRun run = HostRun.run("""
            {"user": 1001, "org": 100,
             "data": {"bos_org": [{"id": 100}, {"id": 200}],
               "eafc_authcontrol_test01": [{"id": 1, "org": 100}, {"id": 2, "org": 200}, {"id": 3}],
               "eafc_appraise_info": [{"id": 31, "org": 100}, {"id": 32, "org": 200}]},
             "steps": [
               {"open": "eafc_authcontrol_test01", "list": true},
               {"open": "eafc_appraise_info", "list": true}]}""");
        // All three rows are listed, including id 3 with no org, so no org filter applies.
        assertEquals("list: eafc_authcontrol_test01 rows=3", run.has("list: eafc_authcontrol_test01"));
        // The row of org 200 must appear among the listed rows.
        run.has("row: {\"id\":2,\"org\":\"200\"}");
        // This list keeps the filter on the current org 100, so only id 31 of the two rows is
        // shown.
        assertEquals("list: eafc_appraise_info rows=1 filter=org = 100", run.has("list: eafc_appraise_info"));
    }
}
