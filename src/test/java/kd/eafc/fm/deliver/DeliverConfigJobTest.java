/*
 * Saves two transfer configs through a scripted host run, then reads the limits back through
 * DeliverUtil, keyed by each config's apply number.
 */
package kd.eafc.fm.deliver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.eafc.fm.HostRun;
import kd.eafc.fm.utils.DeliverUtil;

/**
 * Tuning a running transfer — the saved settings reach the cache the transfer reads; blank ones are left out.
 */
class DeliverConfigJobTest {

    @Test
    void savedSettingsReachTheRunningTransfer() {
        // Config 961 starts at count 20 and sleep 2 under apply CF1, and is edited to count 5, a
        // blank sleep and close flag 1. Config 962 has no apply number.
        HostRun run = HostRun.run("""
            {"data": {"eafc_deliver_config": [{"id": 961, "eafc_apply_no": "CF1", "eafc_execute_count": "20", "eafc_sleep_seconds": "2"},
                                              {"id": 962, "eafc_execute_count": "20"}]},
             "steps": [
               {"open": "eafc_deliver_config", "pk": 961},
               {"set": "eafc_execute_count", "value": "5"}, {"set": "eafc_sleep_seconds", "value": " "},
               {"set": "eafc_close_flag", "value": "1"}, {"op": "save"},
               {"open": "eafc_deliver_config", "pk": 962}, {"set": "eafc_execute_count", "value": "7"}, {"op": "save"}]}""");
        // Both saves pass, including the one whose sleep is a single space.
        assertEquals(2, run.lines().stream().filter(l -> l.equals("op: save ok")).count());
        assertEquals("5", HostRun.stored("eafc_deliver_config").getJSONObject(0).getString("eafc_execute_count"));
        assertEquals(5, DeliverUtil.getMaxCount("CF1"));
        assertEquals(true, DeliverUtil.isClosed("CF1"));
        assertEquals(2, DeliverUtil.getSleepSeconds("CF1"), "a blank sleep is not pushed: the default stays");
        // Config 962 saved count 7, so reading 20 under the key "null" shows nothing went out for
        // it.
        assertEquals(20, DeliverUtil.getMaxCount("null"), "a config without apply pushes nothing");
    }
}
