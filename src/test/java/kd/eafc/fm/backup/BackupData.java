/*
 * Shared fixture and checks for the backup tests. scenario writes the FILES contents under a root
 * and builds a host-run script from DATA plus extra rows and steps. task builds a stored
 * backup-task row to place in that extra data. After a run, taskRow finds a task, and archiveFiles
 * and assertPackages open the zip that a task points at and compare the archive files inside it.
 * The zips are read from the root the scenario wrote to, so both calls must get the same path.
 */
package kd.eafc.fm.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.eafc.fm.HostRun;

/**
 * Archives of one arc org for the backup jobs: stored volumes 700 (FP, two archives, three files),
 * 701 (HT, one archive) and 704 (FP, no archives); 702 is not stored (status 1), 703 lies outside 2024-01..03.
 */
final class BackupData {

    /** Contents of the archives' files in the file service, by file url. */
    static final Map<String, String> FILES = Map.of("eafc/src/a1.pdf", "invoice A content",
            "eafc/src/a2.txt", "extra A2", "eafc/src/b1.pdf", "invoice B pages", "eafc/src/c1.ofd", "contract C");

    /**
     * Table rows as the body of a JSON object. Category 501 sits under 500, and businesses FP and
     * HT sit under 501, while JZ has no category. Archives 800 and 801 belong to volume 700 and
     * 802 to 701. Each fileurl is a FILES key with a leading slash.
     */
    static final String DATA = """
        "bos_user": [{"id": 1001, "name": "Li Lei", "number": "u1001"}, {"id": 1002, "name": "Han Mei", "number": "u1002"}],
        "eafc_arc_org": [{"id": 300, "number": "QZ01", "name": "总部全宗", "eafc_arcnumber": "QZ01", "eafc_general_num": "G01"}],
        "eafc_book_type": [{"id": 400, "number": "KJ", "name": "会计账套", "eafc_unique_code": "KJ01"}],
        "eafc_category": [{"id": 500, "number": "KJDA", "name": "会计档案"},
                          {"id": 501, "number": "QTKJ", "name": "其他会计资料", "eafc_archivetype": 500}],
        "eafc_category_edit": [{"id": 510, "eafc_category": 500, "eafc_category_code": "KJ"},
                               {"id": 511, "eafc_category": 501, "eafc_category_code": "QT"}],
        "eafc_business": [{"id": 600, "number": "FP", "name": "发票", "eafc_category": 501},
                          {"id": 601, "number": "HT", "name": "合同", "eafc_category": 501},
                          {"id": 602, "number": "JZ", "name": "无分类业务"}],
        "eafc_volume": [
          {"id": 700, "eafc_archivenum": "FP-001", "eafc_arcorg": 300, "eafc_eafc_book_type": 400, "eafc_eafc_business": 600,
           "eafc_volume_stauts": "8", "eafc_billdatestart": "2024-02-01", "eafc_billdateend": "2024-02-29", "eafc_year": "2024-01-01"},
          {"id": 701, "eafc_archivenum": "HT-001", "eafc_arcorg": 300, "eafc_eafc_book_type": 400, "eafc_eafc_business": 601,
           "eafc_volume_stauts": "8", "eafc_billdatestart": "2024-03-01", "eafc_billdateend": "2024-03-31", "eafc_year": "2024-01-01"},
          {"id": 702, "eafc_archivenum": "FP-002", "eafc_arcorg": 300, "eafc_eafc_book_type": 400, "eafc_eafc_business": 600,
           "eafc_volume_stauts": "1", "eafc_billdatestart": "2024-02-01", "eafc_billdateend": "2024-02-29"},
          {"id": 703, "eafc_archivenum": "FP-009", "eafc_arcorg": 300, "eafc_eafc_book_type": 400, "eafc_eafc_business": 600,
           "eafc_volume_stauts": "8", "eafc_billdatestart": "2023-05-01", "eafc_billdateend": "2023-05-31"},
          {"id": 704, "eafc_archivenum": "FP-003", "eafc_arcorg": 300, "eafc_eafc_book_type": 400, "eafc_eafc_business": 600,
           "eafc_volume_stauts": "8", "eafc_billdatestart": "2024-01-01", "eafc_billdateend": "2024-01-31"}],
        "eafc_base_bill": [
          {"id": 800, "eafc_archivenum": "FP-0001", "eafc_file_sign": "发票一", "eafc_business": 600, "eafc_arcorg": 300,
           "eafc_book_type": 400, "eafc_volume_relationid": 700, "eafc_entryfile": [
             {"eafc_filename": "a1.pdf", "eafc_fileurl": "/eafc/src/a1.pdf", "eafc_filetype": 1},
             {"eafc_filename": "a2.txt", "eafc_fileurl": "/eafc/src/a2.txt", "eafc_filetype": 2}]},
          {"id": 801, "eafc_archivenum": "FP-0002", "eafc_file_sign": "发票二", "eafc_business": 600, "eafc_arcorg": 300,
           "eafc_book_type": 400, "eafc_volume_relationid": 700, "eafc_entryfile": [
             {"eafc_filename": "b1.pdf", "eafc_fileurl": "/eafc/src/b1.pdf", "eafc_filetype": 1}]},
          {"id": 802, "eafc_archivenum": "HT-0001", "eafc_file_sign": "合同一", "eafc_business": 601, "eafc_arcorg": 300,
           "eafc_book_type": 400, "eafc_volume_relationid": 701, "eafc_entryfile": [
             {"eafc_filename": "c1.ofd", "eafc_fileurl": "/eafc/src/c1.ofd", "eafc_filetype": 1}]}]""";

    /**
     * Holds only static members, so no instances are made.
     */
    private BackupData() {
    }

    /** A scenario as user 1001 with the archives above, extra data rows and the steps; files under root. */
    static String scenario(Path root, String extraData, String steps) throws IOException {
        // Writes every FILES entry under root, creating parent folders first, so the archives'
        // urls resolve in the file service.
        for (Map.Entry<String, String> f : FILES.entrySet()) {
            Path p = root.resolve(f.getKey());
            Files.createDirectories(p.getParent());
            Files.writeString(p, f.getValue());
        }
        // The root is quoted as JSON so separators and quotes in the path survive. steps must
        // already be a JSON array with its brackets. The comma goes in only when extraData is
        // non-empty, since an empty extraData would otherwise leave a trailing comma.
        return "{\"user\": 1001, \"org\": 100, \"settings\": {\"fileservice.root\": " + com.alibaba.fastjson.JSON.toJSONString(root.toString())
                + "}, \"data\": {" + DATA + (extraData.isEmpty() ? "" : ", " + extraData) + "}, \"steps\": " + steps + "}";
    }

    /** A stored backup task of the apply for the volume with its archives' ids (status A). */
    static String task(long id, String applyNo, long volume, long business, long... bills) {
        // One entry row per archive id, with the id stored as a string in fpy_relation_id. No ids
        // gives an empty entry list, as for a volume without archives.
        JSONArray rows = new JSONArray();
        for (long b : bills) {
            rows.add(new JSONObject().fluentPut("fpy_relation_id", String.valueOf(b)));
        }
        // Arc org 300 and book type 400 match DATA. Unless applyNo is "A", billstatus is the only
        // value written as exactly "A", which lets tests change the status by text replacement.
        return new JSONObject().fluentPut("id", id).fluentPut("fpy_apply_no", applyNo).fluentPut("billno", "BFRW_T" + id)
                .fluentPut("billstatus", "A").fluentPut("creator", 1001).fluentPut("fpy_volume_relationid", volume)
                .fluentPut("eafc_arcorg", 300).fluentPut("eafc_business", business).fluentPut("eafc_book_type", 400)
                .fluentPut("entryentity", rows).toJSONString();
    }

    /** The stored task row with that id. */
    static JSONObject taskRow(long id) {
        // Scans the stored tasks in order and returns the first one with that id.
        for (Object o : HostRun.stored("fpy_backup_task")) {
            if (((JSONObject) o).getLongValue("id") == id) {
                return (JSONObject) o;
            }
        }
        // A missing task fails the test at once instead of returning null.
        throw new AssertionError("no task " + id);
    }

    /** The archive files (under 电子档案/) in the package the file service stores at that address, with contents. */
    static Map<String, String> archiveFiles(Path root, String address) throws IOException {
        // TreeMap keeps names sorted; the Map.equals checks ignore order anyway.
        Map<String, String> files = new TreeMap<>();
        // Addresses start with a slash, which is stripped because resolve with an absolute path
        // would ignore root. Entry names are decoded as UTF-8 because the folder names are
        // Chinese.
        try (ZipFile zip = new ZipFile(root.resolve(address.replaceAll("^/+", "")).toFile(), StandardCharsets.UTF_8)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                // Keeps only files under 電子档案/ as written in the code, that is 电子档案/, and leaves
                // out folder entries and .eep files, so other package content does not affect the
                // comparison.
                if (name.startsWith("电子档案/") && !entry.isDirectory() && !name.endsWith(".eep")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        files.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return files;
    }

    /** Task 700's package holds its two archives' three files; 701's its one. */
    static void assertPackages(Path root, JSONObject task700, JSONObject task701) throws IOException {
        assertEquals(Map.of("电子档案/700/800/a1.pdf", "invoice A content", "电子档案/700/800/a2.txt", "extra A2",
                "电子档案/700/801/b1.pdf", "invoice B pages"), archiveFiles(root, task700.getString("fpy_file_address")));
        assertEquals(Map.of("电子档案/701/802/c1.ofd", "contract C"),
                archiveFiles(root, task701.getString("fpy_file_address")));
    }
}
