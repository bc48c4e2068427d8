/*
 * Runs two scripts that share the USERS rows. The first lists user 1001's downloads and tries
 * file_download on a row whose file is missing and then on two rows. The second dispatches the
 * export task twice, opens the progress form for each task id, then reads the exported workbook
 * and checks the failure message of the second export.
 */
package kd.eafc.fm.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.eafc.fm.HostRun;

/**
 * 我的下载 (list of the current user's downloads, opening the stored file) and 引出进度 (the export
 * progress form follows a dispatched export task to its end).
 */
class DownloadJobsTest {

    /**
     * Spliced into each test's data through the second %s.
     */
    private static final String USERS = """
        "bos_user": [{"id": 1001, "name": "Li Lei"}, {"id": 1002, "name": "Han Mei"}]""";

    @TempDir
    Path root;

    /** Only my rows are listed; a row whose file is gone opens nothing, a stored one opens its URL. */
    @Test
    void myDownloadsOpenTheStoredFile() throws Exception {
        Files.createDirectories(root.resolve("eafc/dl"));
        Files.writeString(root.resolve("eafc/dl/a.zip"), "zip");
        // Selecting row 12 alone finds no stored file; selecting 11 and 12 together opens 11's
        // file. A single url line in total shows that row 12 never opens anything.
        HostRun run = HostRun.run("""
            {"user": 1001, "settings": {"fileservice.root": "%s"},
             "data": {%s, "eafc_download_mag": [
               {"id": 11, "eafc_opt_user": 1001, "eafc_downloadurl": "/eafc/dl/a.zip"},
               {"id": 12, "eafc_opt_user": 1001, "eafc_downloadurl": "/eafc/dl/gone.zip"},
               {"id": 13, "eafc_opt_user": 1002, "eafc_downloadurl": "/eafc/dl/a.zip"}]},
             "steps": [
               {"open": "eafc_download_mag", "list": true},
               {"select": [12]}, {"op": "file_download"},
               {"select": [11, 12]}, {"op": "file_download"}]}""".formatted(root, USERS));
        // has returns the matching line, so the whole line, including the current-user filter, is
        // compared. Row 13 belongs to user 1002 and must not appear.
        assertEquals("list: eafc_download_mag rows=2 filter=eafc_opt_user.id = 1001",
                run.has("list: eafc_download_mag"));
        run.hasNot("\"id\":13");
        assertEquals(1, run.lines().stream().filter(l -> l.startsWith("url:")).count());
        run.has("url: attachment/download.do?path=/eafc/dl/a.zip");
    }

    /** A running export is followed to its end and its file offered; a failed one shows the export log. */
    @Test
    void exportProgressOffersTheFileOrShowsTheFailure() throws Exception {
        // The row delay and progress interval settings let the form see the export part-way, which
        // the "1/2 行" label needs. Task-2 asks for eafc_size, which the entity lacks.
        HostRun run = HostRun.run("""
            {"user": 1001, "settings": {"fileservice.root": "%s", "export.rowDelay": 50, "progress.interval": 20},
             "data": {%s, "eafc_download_mag": [
               {"id": 11, "billno": "D1", "eafc_opt_user": 1001}, {"id": 12, "billno": "D2", "eafc_opt_user": 1001}]},
             "steps": [
               {"task": "kd.bos.stub.ExportTask", "dispatch": true,
                "params": {"entity": "eafc_download_mag", "fields": "billno"}},
               {"open": "eafc_export_progress", "params": {"PARAM_EXPORT_TASKID": "task-1",
                "PARAM_ENTITY_NAME": "下载管理", "PARAM_ENTITY_NUMBER": "eafc_download_mag"}},
               {"task": "kd.bos.stub.ExportTask", "dispatch": true,
                "params": {"entity": "eafc_download_mag", "fields": "billno,eafc_size"}},
               {"open": "eafc_export_progress", "params": {"PARAM_EXPORT_TASKID": "task-2",
                "PARAM_ENTITY_NAME": "下载管理", "PARAM_ENTITY_NUMBER": "eafc_download_mag"}}]}"""
                .formatted(root, USERS));
        // The label first names the entity and then shows rows done out of the total.
        run.has("label: eafc_listname 正在引出下载管理，完成后将自动下载");
        run.has("label: eafc_listname 正在引出 1/2 行，完成后将自动下载");
        run.has("progress: eafc_progressbarap 99%");
        // The export is written to /export/<entity>/<entity>_<task id>.xlsx under the file-service
        // root.
        String path = "/export/eafc_download_mag/eafc_download_mag_task-1.xlsx";
        run.has("download: attachment/download.do?path=" + path);
        run.has("closed: eafc_export_progress page=page-1");
        try (InputStream in = Files.newInputStream(root.resolve(path.substring(1)));
             Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            // getLastRowNum is zero-based, so 2 means three rows: a header row followed by D1 and
            // D2.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("D2", sheet.getRow(2).getCell(1).getStringCellValue());
        }
        // The failed export reports the missing field, and its page still closes.
        run.has("message: 引出失败：eafc_download_mag 没有字段 eafc_size");
        run.has("closed: eafc_export_progress page=page-2");
        // Only task-1 offers a download; the failed export offers none.
        assertEquals(1, run.lines().stream().filter(l -> l.startsWith("download:")).count());
    }
}
