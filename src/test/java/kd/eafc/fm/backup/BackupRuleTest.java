/*
 * Runs the backup apply task through the host harness on two error paths, then reads back what it
 * stored. Each test writes a scenario under a temporary root and runs it. It then checks task
 * status, failure reason, the archive files packed for each task and the eafc_download_mag rows.
 */
package kd.eafc.fm.backup;

import static kd.eafc.fm.backup.BackupData.scenario;
import static kd.eafc.fm.backup.BackupData.task;
import static kd.eafc.fm.backup.BackupData.taskRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.eafc.fm.HostRun;

/**
 * Error paths of the backup run.
 */
class BackupRuleTest {

    /**
     * JUnit gives each test a fresh directory, which holds the scenario's source files and the
     * packages built from them.
     */
    @TempDir
    Path root;

    /** A failure outside the volumes (a business with no category) fails every waiting task of the apply (S1). */
    @Test
    void runFailureMarksTheApplysTasksFailed() throws Exception {
        HostRun.run(scenario(root, "\"fpy_backup_task\": [" + task(931, "BF_R1", 700, 600, 800) + ", "
                + task(932, "BF_R1", 704, 602) + ", " + task(933, "BF_R1X", 701, 601, 802) + "]", """
            [{"task": "kd.eafc.fm.task.BackupApplyTask", "params": {"billNo": "BF_R1"}}]"""));
        // Both tasks of apply BF_R1 must end in status D, with a reason that mentions getPkValue.
        // The actual reason is passed as the assertion message so a mismatch shows it.
        for (long id : new long[] {931, 932}) {
            assertEquals("D", taskRow(id).getString("billstatus"));
            assertTrue(taskRow(id).getString("fpy_reason").contains("getPkValue"), taskRow(id).getString("fpy_reason"));
        }
        // Task 933 belongs to apply BF_R1X, so it stays waiting in A. No download record is stored
        // for the failed run.
        assertEquals("A", taskRow(933).getString("billstatus"));
        assertTrue(HostRun.stored("eafc_download_mag").isEmpty());
    }

    /** An archive file missing from the file service is left out of its volume's package; the volumes are backed up. */
    @Test
    void missingArchiveFileIsLeftOutOfItsVolume() throws Exception {
        String json = scenario(root, "\"fpy_backup_task\": [" + task(941, "BF_R2", 700, 600, 800, 801) + ", "
                + task(942, "BF_R2", 701, 601, 802) + "]", """
            [{"task": "kd.eafc.fm.task.BackupApplyTask", "params": {"billNo": "BF_R2"}}]""");
        // The scenario files are written first, and c1.ofd is deleted before the run, so the file
        // service no longer has it.
        Files.delete(root.resolve("eafc/src/c1.ofd"));
        HostRun.run(json);
        // Task 942 still completes, and its package comes out empty once c1.ofd is gone.
        assertEquals("C", taskRow(942).getString("billstatus"));
        assertEquals(Map.of(), BackupData.archiveFiles(root, taskRow(942).getString("fpy_file_address")));
        assertEquals("C", taskRow(941).getString("billstatus"));
        assertEquals(Map.of("电子档案/700/800/a1.pdf", "invoice A content", "电子档案/700/800/a2.txt", "extra A2",
                "电子档案/700/801/b1.pdf", "invoice B pages"),
                BackupData.archiveFiles(root, taskRow(941).getString("fpy_file_address")));
        // Two download records are stored, matching the two completed tasks.
        assertEquals(2, HostRun.stored("eafc_download_mag").size());
    }
}
