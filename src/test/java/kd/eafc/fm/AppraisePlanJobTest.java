package kd.eafc.fm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * 鉴定方案 — the plan form checks its input and hands the chosen plan back to its opener.
 */
class AppraisePlanJobTest {

    /**
     * The first OK comes before any plan is chosen and the second before a retention is set, so
     * each tip appears once before the form returns anything.
     */
    @Test
    void planWithRetentionIsReturnedAndFormCloses() {
        HostRun run = HostRun.run("""
            {"user": 1001, "org": 100,
             "steps": [
               {"open": "eafc_appraise_plan"},
               {"click": "eafc_btn_ok"},
               {"set": "eafc_radiogroupfield", "value": "3"},
               {"click": "eafc_btn_ok"},
               {"set": "eafc_storage", "value": "2"},
               {"click": "eafc_btn_ok"}
             ]}""");
        run.has("tip: 请选择鉴定方案");
        run.has("tip: 请选择保管期限");
        String returned = run.has("returned:");
        // Only the chosen values go back to the opener: the retention under eafc_storage and the
        // radio value as planResult.
        assertEquals("returned: {\"eafc_storage\":\"2\",\"planResult\":\"3\"}", returned);
        run.has("closed: eafc_appraise_plan");
    }

    @Test
    void expiryPlanNeedsADate() {
        // Plan 4 needs an expiry date, so the first OK is refused with a tip and only the second
        // closes the form.
        HostRun run = HostRun.run("""
            {"steps": [
               {"open": "eafc_appraise_plan"},
               {"set": "eafc_radiogroupfield", "value": "4"},
               {"click": "eafc_btn_ok"},
               {"set": "eafc_expire_time", "value": "2030-12-31"},
               {"click": "eafc_btn_ok"}
             ]}""");
        run.has("tip: 请选择到期时间");
        run.has("\"planResult\":\"4\"");
        run.has("closed: eafc_appraise_plan");
    }

    @Test
    void savingThePlanReturnsItsId() {
        HostRun run = HostRun.run("""
            {"steps": [
               {"open": "eafc_appraise_plan"},
               {"set": "eafc_radiogroupfield", "value": "1"},
               {"op": "save"}
             ]}""");
        run.has("\"planResult\":\"1\"");
        // Saving from the plan form stores a row and hides the operation's message.
        run.has("op: save ok (message hidden)");
        assertEquals(1, HostRun.stored("eafc_appraise_plan").size());
    }
}
