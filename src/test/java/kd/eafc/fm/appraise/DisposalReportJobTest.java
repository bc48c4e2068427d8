/*
 * Runs the appraisal-disposal report through the host harness and reads its printed "row: " lines.
 * The fixture has two approved appraisals (status "3") with three entries between them, and one
 * unapproved appraisal. A destruction bill is joined to JD1 by its appraisal batch. Each test can
 * therefore predict which archive numbers come back and in what order.
 */
package kd.eafc.fm.appraise;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.eafc.fm.HostRun;

/**
 * The appraisal-disposal report — approved appraisals joined with their destruction bills, head filters
 * (archive org by name, page counts as numbers), filter items, fast filter, sort — and its drill-down links.
 */
class DisposalReportJobTest {

    /**
     * JD3 has status "2" and so yields no row. Only JD1 has a destruction bill, CZ1, linked
     * through eafc_appraise_batchnum.
     */
    static final String DATA = """
        "bos_user": [{"id": 1001, "name": "Li Lei"}], "bos_org": [{"id": 100}],
        "eafc_arc_org": [{"id": 10, "name": "Arc A"}, {"id": 11, "name": "Arc B"}],
        "eafc_appraise_info": [
          {"id": 1, "billno": "JD1", "eafc_status": "3", "eafc_type": "1", "eafc_arcorg": 10, "creator": 1001, "eafc_entryentity": [
            {"eafc_archive_num": "A1", "eafc_result": "2", "eafc_file_page": 20}, {"eafc_archive_num": "A2", "eafc_result": "1", "eafc_file_page": 5}]},
          {"id": 2, "billno": "JD2", "eafc_status": "3", "eafc_type": "1", "eafc_arcorg": 11, "eafc_entryentity": [
            {"eafc_archive_num": "B1", "eafc_result": "1", "eafc_file_page": 7}]},
          {"id": 3, "billno": "JD3", "eafc_status": "2", "eafc_arcorg": 10, "eafc_entryentity": [{"eafc_archive_num": "C1", "eafc_result": "2"}]}],
        "eafc_destruction_info": [{"id": 9, "billno": "CZ1", "eafc_batchnum": "CZ1", "eafc_status": "2", "eafc_appraise_batchnum": "JD1",
          "eafc_operator": 1001, "eafc_destruction_time": "2024-02-01"}]
        """;

    static HostRun run(String steps) {
        return HostRun.run("{\"user\": 1001, \"org\": 100, \"data\": {" + DATA + "}, \"steps\": [" + steps + "]}");
    }

    /**
     * Keeps only the report's row lines, in printed order, across every report step of the run.
     */
    static List<String> rows(HostRun run) {
        return run.lines().stream().filter(l -> l.startsWith("row: ")).collect(Collectors.toList());
    }

    @Test
    void j20ApprovedAppraisalsWithTheirDestruction() {
        HostRun run = run("""
            {"report": "eafc_disposal_fr_report"}""");
        run.has("report: eafc_disposal_fr_report rows=3");
        List<String> rows = rows(run);
        // sorted by disposal result then batch: destruction status "2" first, no destruction defaults to "3"
        assertEquals(List.of("A1", "A2", "B1"), rows.stream().map(r -> r.replaceAll(".*\"eafc_archive_num\":\"(\\w+)\".*", "$1")).toList());
        // Row 0 is A1. It carries both bills' ids, CZ1 as disposal batch, user names resolved for
        // operator and creator, and CZ1's status "2" as disposal result.
        String a1 = rows.get(0);
        for (String part : List.of("\"eafc_appraise_fid\":\"1\"", "\"eafc_disposal_batch\":\"CZ1\"", "\"eafc_disposal_fid\":\"9\"",
            "\"eafc_operator\":\"Li Lei\"", "\"creator\":\"Li Lei\"", "\"eafc_disposal_result\":\"2\"")) {
            assertEquals(true, a1.contains(part), a1);
        }
        assertEquals(true, rows.get(2).contains("\"eafc_disposal_result\":\"3\""), rows.get(2));
    }

    @Test
    void j20FiltersNarrowTheRows() {
        // Three reports run in one go and give four rows in all. Arc A with at least 10 pages
        // keeps A1 (20 pages) and drops A2 (5 pages), which a text comparison of "5" with "10"
        // would keep. The fast filter on "B" keeps B1. Result "1" keeps A2 and B1, sorted
        // descending as B1, A2.
        HostRun run = run("""
            {"report": "eafc_disposal_fr_report", "filter": {"eafc_arcorg": "Arc A", "eafc_file_page": {"cp": ">=", "value": "10"}}},
            {"report": "eafc_disposal_fr_report", "fast": [{"fields": ["eafc_archive_num"], "value": ["B"]}]},
            {"report": "eafc_disposal_fr_report", "items": [{"field": "eafc_result", "compare": "=", "value": "1"}],
             "sort": "eafc_archive_num desc"}""");
        List<String> rows = rows(run);
        assertEquals(4, rows.size());
        assertEquals(true, rows.get(0).contains("\"eafc_archive_num\":\"A1\""));
        assertEquals(true, rows.get(1).contains("\"eafc_archive_num\":\"B1\""));
        assertEquals(true, rows.get(2).contains("\"eafc_archive_num\":\"B1\""));
        assertEquals(true, rows.get(3).contains("\"eafc_archive_num\":\"A2\""));
    }

    @Test
    void j21HidesConfigureAndDrillsToBothBills() {
        // The report runs again before the second link so that the row index points into a fresh
        // result. Row 0 is A1, whose disposal batch opens destruction bill 9. Row 2 is B1, whose
        // appraisal batch opens JD2 (id 2).
        HostRun run = run("""
            {"report": "eafc_disposal_fr_report"},
            {"hyperlink": "eafc_disposal_batch", "row": 0},
            {"report": "eafc_disposal_fr_report"},
            {"hyperlink": "eafc_appraise_batch", "row": 2}""");
        run.has("visible: configurereport=false");
        // has returns the matched line, which also names the page the form opens in.
        assertEquals(true, run.has("form: eafc_destruction_info pk=9 ").contains("MainNewTabPage"));
        assertEquals(true, run.has("form: eafc_appraise_info pk=2 ").contains("MainNewTabPage"));
    }
}
