/*
 * Runs the monthly expiry task once against volumes and files whose expiry dates are set relative
 * to today, then reads the appraisal bills it stored. The check folds every bill into one summary
 * line of arc org, org, dimension and entries. One list comparison thus covers how items are
 * grouped, which ones are left out, and how the org and level are filled in. A last check looks at
 * the fields copied into one entry row.
 */
package kd.eafc.fm.appraise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.eafc.fm.HostRun;

/**
 * The monthly task creates one appraisal per archive org for the volumes (aggregation level 1) and files
 * (level 2) that expire this month; other months, destroyed archives, voucher-related and unconfigured business
 * types are left out.
 */
class ExpireAutoAppraiseJobTest {

    @Test
    void j16OneAppraisalPerArchiveOrgAndLevel() {
        // Expiry dates are built from today so that they fall in the month the task looks at. mid
        // is the 10th, last is the month's last day, and next is the 1st of the following month,
        // just outside. The MID, LAST and NEXT markers in the data are replaced with these dates.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        String mid = first.plusDays(9).toString();
        String last = first.plusMonths(1).minusDays(1).toString();
        String next = first.plusMonths(1).toString();
        // Of the volumes, only 501 and 502 (arc org 10) and 503 (arc org 11) end up in bills. 504
        // expires next month, 505 has status "9", 506 is business HD, and 507 has no arc org. Of
        // the files, only 601 and 602 end up in bills: 603 has status "9", and 604's business ZB
        // has no category edit row.
        String data = """
            "bos_user": [{"id": 1001, "name": "Li Lei"}], "bos_org": [{"id": 100}, {"id": 101}],
            "eafc_arc_org": [{"id": 10, "eafc_orgfield": 100}, {"id": 11, "eafc_orgfield": 101}],
            "eafc_business": [{"id": 1, "number": "PZ"}, {"id": 2, "number": "DY"}, {"id": 3, "number": "HD"}, {"id": 4, "number": "ZB"}],
            "eafc_category_edit": [{"id": 1, "eafc_business": 1, "eafc_aggregation_level_g": "1"},
              {"id": 2, "eafc_business": 2, "eafc_aggregation_level_g": "2"}, {"id": 3, "eafc_business": 3, "eafc_aggregation_level_g": "1"}],
            "eafc_volume": [
              {"id": 501, "eafc_archivenum": "V1", "eafc_volume_name": "卷1", "eafc_eafc_business": 1, "eafc_volume_stauts": "8",
               "eafc_expire_time": "MID", "eafc_arcorg": 10, "eafc_org": 100, "eafc_register_time": "2016-12-01", "eafc_pagecount": 5},
              {"id": 502, "eafc_archivenum": "V2", "eafc_eafc_business": 1, "eafc_volume_stauts": "8", "eafc_expire_time": "LAST", "eafc_arcorg": 10},
              {"id": 503, "eafc_archivenum": "V3", "eafc_eafc_business": 1, "eafc_volume_stauts": "8", "eafc_expire_time": "MID", "eafc_arcorg": 11},
              {"id": 504, "eafc_archivenum": "V4", "eafc_eafc_business": 1, "eafc_volume_stauts": "8", "eafc_expire_time": "NEXT", "eafc_arcorg": 10},
              {"id": 505, "eafc_archivenum": "V5", "eafc_eafc_business": 1, "eafc_volume_stauts": "9", "eafc_expire_time": "MID", "eafc_arcorg": 10},
              {"id": 506, "eafc_archivenum": "V6", "eafc_eafc_business": 3, "eafc_volume_stauts": "8", "eafc_expire_time": "MID", "eafc_arcorg": 10},
              {"id": 507, "eafc_archivenum": "V7", "eafc_eafc_business": 1, "eafc_volume_stauts": "8", "eafc_expire_time": "MID"}],
            "eafc_base_bill": [
              {"id": 601, "eafc_archivenum": "F1", "eafc_file_sign": "单1", "eafc_business": 2, "eafc_data_stauts": "5", "eafc_fexpire_time": "MID", "eafc_arcorg": 11, "org": 101},
              {"id": 602, "eafc_archivenum": "F2", "eafc_business": 2, "eafc_data_stauts": "5", "eafc_fexpire_time": "LAST", "eafc_arcorg": 11},
              {"id": 603, "eafc_archivenum": "F3", "eafc_business": 2, "eafc_data_stauts": "9", "eafc_fexpire_time": "MID", "eafc_arcorg": 11},
              {"id": 604, "eafc_archivenum": "F4", "eafc_business": 4, "eafc_data_stauts": "5", "eafc_fexpire_time": "MID", "eafc_arcorg": 11}]
            """.replace("MID", mid).replace("LAST", last).replace("NEXT", next);
        // Starts the task by class name with empty params, then waits for its background work.
        HostRun run = HostRun.run("{\"user\": 1001, \"org\": 100, \"data\": {" + data + "}, \"steps\": ["
            + "{\"task\": \"kd.eafc.fm.task.ExpireAutoAppraiseTask\", \"params\": {}}, {\"wait\": 10}]}");
        run.has("task: completed kd.eafc.fm.task.ExpireAutoAppraiseTask");
        JSONArray bills = HostRun.stored("eafc_appraise_info");
        // volume 507 has no archive org: its appraisal is refused on save, and the run goes on
        assertEquals(3, bills.size());
        // Each bill becomes one line, "arcorg/org/dimension: fid=archive number …", so one list
        // check covers grouping, org and every entry.
        List<String> summary = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            JSONObject b = bills.getJSONObject(i);
            // Bill numbers are JD plus twelve digits. Every bill is saved with bill status A,
            // status "2" and type "1", and each entry's result is "2".
            assertTrue(b.getString("billno").matches("JD\\d{12}"));
            assertEquals("A", b.getString("billstatus"));
            assertEquals("2", b.getString("eafc_status"));
            assertEquals("1", b.getString("eafc_type"));
            // The org comes from the arc org's org field (10→100, 11→101). Volume 503 has no org
            // of its own, yet its bill reads 101. The dimension is the business type's aggregation
            // level: PZ gives "1" and DY gives "2".
            StringBuilder sb = new StringBuilder(b.getString("eafc_arcorg") + "/" + b.getString("org") + "/"
                + b.getString("eafc_dimension") + ":");
            for (Object r : b.getJSONArray("eafc_entryentity")) {
                JSONObject row = (JSONObject) r;
                assertEquals("2", row.getString("eafc_result"));
                sb.append(' ').append(row.getString("eafc_relation_fid")).append('=').append(row.getString("eafc_combofield"));
            }
            summary.add(sb.toString());
        }
        // Arc org 11 gets two bills because volume 503 and files 601 and 602 sit at different
        // aggregation levels.
        assertEquals(List.of("10/100/1: 501=V1 502=V2", "11/101/1: 503=V3", "11/101/2: 601=F1 602=F2"), summary);
        // The first bill is arc org 10's, and its first row is volume 501. The volume's name,
        // register time (given a midnight time part) and page count are copied into the row.
        JSONObject row = bills.getJSONObject(0).getJSONArray("eafc_entryentity").getJSONObject(0);
        assertEquals("卷1", row.getString("eafc_file_sign"));
        assertEquals("2016-12-01 00:00:00", row.getString("eafc_archivetime"));
        assertEquals(5, row.getIntValue("eafc_file_page"));
    }
}
