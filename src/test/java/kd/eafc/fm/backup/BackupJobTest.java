/*
 * Drives the backup feature end to end through the host harness: the apply form, the category
 * picker plugin, submit, the backup task run, the stop and restart buttons on the task list, and
 * the backup files list. Each test builds its run with BackupData.scenario, often with extra
 * stored rows. It then checks the printed lines, the form model or the stored tables. In the
 * checks, A is a task not yet run, C a finished one and D a failed or stopped one.
 */
package kd.eafc.fm.backup;

import static kd.eafc.fm.backup.BackupData.scenario;
import static kd.eafc.fm.backup.BackupData.task;
import static kd.eafc.fm.backup.BackupData.taskRow;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Background;
import kd.bos.stub.FormView;
import kd.eafc.fm.HostRun;
import kd.eafc.fm.formplugin.backup.BackupCategoryListPlugin;

/**
 * Backup apply, category picker, submit, the backup task run, stop/restart and the backup files list.
 */
class BackupJobTest {

    /**
     * Today's date in the form used inside generated bill numbers; the numbers made during a run
     * are matched against it.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /**
     * Root for the file service: the archives' files are written here and the packages are read
     * back from here.
     */
    @TempDir
    Path root;

    /** Numbered apply, categories counted and picked (archive and months chosen first, the query closed),
     * the picker (licence refusal, its own handlers). */
    @Test
    void newApplyCountsCategoriesAndTakesThePickedOnes() throws Exception {
        // addfile is tried three times. The first try has no archive. The second has archive, book
        // type and start month but no end month. The third has everything set, and only that one
        // counts categories.
        HostRun run = HostRun.run(scenario(root, "", """
            [{"open": "fpy_backup_apply"},
             {"op": "addfile"},
             {"set": "fpy_general_archive", "value": 300},
             {"set": "fpy_mul_book_type", "value": [400]},
             {"set": "fpy_start_time", "value": "2024-01-01"},
             {"op": "addfile"},
             {"set": "fpy_end_time", "value": "2024-03-01"},
             {"op": "addfile"}]"""));
        run.has("tip: 请先选择备份全宗");
        run.has("tip: 请先选择备份开始月份和结束月份");
        run.hasNot("leak:");
        run.has("licence: 当前租户未获得电子档案产品许可，无法打开此页面。");
        FormView apply = FormView.current();
        String billNo = (String) apply.getModel().getValue("billno");
        // Apply numbers are BF_, today's date and four digits.
        assertTrue(billNo.matches("BF_" + TODAY + "\\d{4}"), billNo);
        // 700+704 are FP, 701 HT; 702 (not stored) and 703 (2023) do not count
        JSONArray categories = HostRun.stored("fpy_backup_category");
        // Categories are stored under the apply's bill number, which the picker filters on below.
        assertEquals(2, categories.size());
        List<Object> pks = new ArrayList<>();
        for (Object o : categories) {
            JSONObject c = (JSONObject) o;
            assertEquals(billNo, c.getString("fpy_billno"));
            assertEquals("FP".equals(c.getString("fpy_category_no")) ? 2 : 1, c.getIntValue("fpy_volume_num"));
            pks.add(c.getLong("id"));
        }

        // The picker plugin is driven directly. A proxy list view answers only the four calls the
        // plugin makes and returns null for anything else. The one-element arrays carry the
        // returned data and the closed flag out of the lambda, which may only capture effectively
        // final locals.
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        Object[] returned = new Object[1];
        boolean[] closed = new boolean[1];
        ListShowParameter param = new ListShowParameter();
        param.setCustomParam("billNo", billNo);
        param.setCustomParam("parentViewId", apply.getPageId());
        BackupCategoryListPlugin picker = new BackupCategoryListPlugin();
        picker.setView((IListView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IListView.class},
                (proxy, m, args) -> switch (m.getName()) {
                    case "getFormShowParameter" -> param;
                    case "getSelectedRows" -> selected;
                    case "returnDataToParent" -> returned[0] = args[0];
                    case "close" -> closed[0] = true;
                    default -> null;
                }));
        // setFilter adds a filter limiting the list to this apply's categories.
        SetFilterEvent filter = new SetFilterEvent(new ArrayList<>(), null);
        picker.setFilter(filter);
        assertEquals("fpy_billno = '" + billNo + "'", filter.getCustomQFilters().get(0).toString());
        // Confirm with nothing selected returns no data to the parent.
        picker.itemClick(new ItemClickEvent(picker, "fpy_confirm"));
        assertNull(returned[0]);
        pks.forEach(pk -> selected.add(new ListSelectedRow(pk)));
        // With both categories selected, confirm returns their pks in selection order and closes
        // the picker.
        picker.itemClick(new ItemClickEvent(picker, "fpy_confirm"));
        assertArrayEquals(pks.toArray(), (Object[]) returned[0]);
        assertTrue(closed[0]);

        // Handing the picked pks to the apply as the picker's close result fills its entries. A
        // second close with a pk already there adds no row, so two rows remain.
        apply.userClosed("addItem", returned[0]);
        apply.userClosed("addItem", new Object[] {pks.get(0)});
        JSONArray rows = new JSONArray();
        apply.getModel().getEntryEntity("fpy_entryentity").forEach(r -> rows.add(r.getString("fpy_category_no")
                + "/" + r.getString("fpy_category_name") + "/" + r.get("fpy_volume_num")));
        // Sorted because entry order is not asserted; each row reads number/name/volume count.
        assertEquals(List.of("FP/发票/2", "HT/合同/1"), rows.stream().sorted().toList());
        // the user submits the new apply: its creator (the current user) runs the backup
        apply.doOperation("submit");
        Background.awaitIdle(60);
        JSONArray tasks = HostRun.stored("fpy_backup_task");
        // Three tasks, one per stored in-range volume of FP and HT. 700 and 701 end at "C"; 704,
        // which has no archives, ends at "D".
        assertEquals(List.of("C", "C", "D"), tasks.stream().map(t -> ((JSONObject) t).getString("billstatus")).sorted().toList());
        assertEquals(1001L, tasks.getJSONObject(0).getLongValue("creator"));
    }

    /** The dates are checked on save and submit; changing a condition clears the picked rows, also once saved. */
    @Test
    void startAfterEndIsRefusedAndConditionsClearRows() throws Exception {
        // Categories 41 and 42 are given as stored rows so the steps can hand them to the apply
        // without the picker.
        HostRun run = HostRun.run(scenario(root, """
            "fpy_backup_category": [{"id": 41, "fpy_category_no": "FP", "fpy_category_name": "发票", "fpy_volume_num": 2},
                                    {"id": 42, "fpy_category_no": "HT", "fpy_category_name": "合同", "fpy_volume_num": 1}]""", """
            [{"open": "fpy_backup_apply"},
             {"click": "fpy_general_archive"},
             {"set": "fpy_general_archive", "value": 300},
             {"click": "fpy_mul_book_type"},
             {"set": "fpy_start_time", "value": "2024-04-01"},
             {"set": "fpy_end_time", "value": "2024-03-01"},
             {"closed": "addItem", "data": [41, 42]},
             {"op": "save"},
             {"op": "submit"},
             {"set": "fpy_start_time", "value": "2024-03-01"},
             {"closed": "addItem", "data": [41, 42]},
             {"op": "save"},
             {"set": "fpy_general_archive", "value": 300},
             {"op": "save"},
             {"op": "submit"}]"""));
        // Clicking each field prints its lookup filter, limited to the ids present in DATA.
        run.has("f7: fpy_general_archive filter=[id in (300)]");
        run.has("f7: fpy_mul_book_type filter=[id in (400)]");
        // With the start month after the end month, both save and submit print the tip and are
        // cancelled.
        assertEquals(2, run.lines().stream().filter(l -> l.equals("tip: 移交档案开始月份不能晚于结束月份")).count());
        run.has("op: save cancelled");
        run.has("op: submit cancelled");
        // Once the start month is fixed, save succeeds. Setting the arc org again, even to the
        // same 300, clears the picked rows, and the later save stores the apply without them.
        run.has("op: save ok");
        JSONArray stored = HostRun.stored("fpy_backup_apply");
        assertEquals(1, stored.size());
        // A missing entry list counts as zero rows.
        assertEquals(0, stored.getJSONObject(0).getJSONArray("fpy_entryentity") == null ? 0
                : stored.getJSONObject(0).getJSONArray("fpy_entryentity").size());
        // No task is created in this run.
        assertTrue(HostRun.stored("fpy_backup_task").isEmpty());
    }

    /** Submit → one task per stored volume of the picked categories, dispatched and run. */
    @Test
    void submitCreatesTasksAndDispatchesTheBackup() throws Exception {
        // Apply 90 is stored with its conditions and two category rows already set, so submit goes
        // straight to task creation.
        HostRun run = HostRun.run(scenario(root, """
            "fpy_backup_apply": [{"id": 90, "billno": "BF_T46", "billstatus": "A", "creator": 1001,
              "fpy_general_archive": 300, "fpy_mul_book_type": [400], "fpy_start_time": "2024-01-01",
              "fpy_end_time": "2024-03-01", "fpy_entryentity": [{"fpy_category_no": "FP"}, {"fpy_category_no": "HT"}]}]""", """
            [{"open": "fpy_backup_apply", "pk": 90},
             {"op": "submit"},
             {"wait": 60}]"""));
        // Submit dispatches the task class as a job of fpy_backup_task, and the wait step lets it
        // complete.
        assertTrue(run.has("task: dispatch kd.eafc.fm.task.BackupApplyTask").contains("job=fpy_backup_task app=eafc_fm"));
        run.has("op: submit ok");
        run.has("task: completed kd.eafc.fm.task.BackupApplyTask");
        JSONArray tasks = HostRun.stored("fpy_backup_task");
        assertEquals(3, tasks.size());
        JSONObject t700 = null;
        JSONObject t701 = null;
        for (Object o : tasks) {
            JSONObject t = (JSONObject) o;
            assertEquals("BF_T46", t.getString("fpy_apply_no"));
            // Task numbers are BFRW_, today's date and six digits. Each task keeps the apply
            // number and the apply's creator.
            assertTrue(t.getString("billno").matches("BFRW_" + TODAY + "\\d{6}"), t.getString("billno"));
            assertEquals(1001L, t.getLongValue("creator"));
            // Tasks are told apart by volume id; 704 has no archives, so its task is "D".
            switch (t.getIntValue("fpy_volume_relationid")) {
                case 700 -> t700 = t;
                case 701 -> t701 = t;
                default -> assertEquals("D", t.getString("billstatus")); // 704: no archives
            }
        }
        // Volume 700's task lists its archives 800 and 801 in that order and carries the volume's
        // business, 600.
        assertEquals(List.of("800", "801"), t700.getJSONArray("entryentity").stream()
                .map(r -> ((JSONObject) r).getString("fpy_relation_id")).toList());
        assertEquals(600L, t700.getLongValue("eafc_business"));
        assertEquals("C", t700.getString("billstatus"));
        assertEquals("C", t701.getString("billstatus"));
        BackupData.assertPackages(root, t700, t701);
    }

    /** The task run packs each volume, stores it through the file service and records it; 704 fails. */
    @Test
    void backupRunStoresPackagesAndMarksTasks() throws Exception {
        // Four tasks are stored before the run: 901–903 for apply BF_T47 and 904 for another
        // apply. Running the task with billNo BF_T47 must therefore leave 904 at "A".
        HostRun run = HostRun.run(scenario(root, "\"fpy_backup_task\": [" + task(901, "BF_T47", 700, 600, 800, 801)
                + ", " + task(902, "BF_T47", 701, 601, 802) + ", " + task(903, "BF_T47", 704, 600)
                + ", " + task(904, "BF_OTHER47", 701, 601, 802) + "]", """
            [{"task": "kd.eafc.fm.task.BackupApplyTask", "params": {"billNo": "BF_T47"}}]"""));
        run.has("task: completed kd.eafc.fm.task.BackupApplyTask");
        JSONObject t1 = taskRow(901);
        JSONObject t2 = taskRow(902);
        assertEquals("C", t1.getString("billstatus"));
        assertEquals("C", t2.getString("billstatus"));
        // Package names are BF-, today's date, six digits and .zip.
        assertTrue(t1.getString("fpy_file_name").matches("BF-" + TODAY + "-\\d{6}\\.zip"));
        BackupData.assertPackages(root, t1, t2);
        // Size is reported in kilobytes rounded up, so 1024 bytes gives 1kb and 1025 gives 2kb.
        // substring(1) drops the address's leading slash.
        long kb = (java.nio.file.Files.size(root.resolve(t1.getString("fpy_file_address").substring(1))) + 1023) / 1024;
        assertEquals(kb + "kb", t1.getString("fpy_file_size"));
        // Task 903's volume 704 has no archives. It fails with a reason naming the volume and gets
        // no file address.
        JSONObject empty = taskRow(903);
        assertEquals("D", empty.getString("billstatus"));
        assertTrue(empty.getString("fpy_reason").contains("案卷704下没有条目，无需处理"), empty.getString("fpy_reason"));
        assertNull(empty.get("fpy_file_address"));
        assertEquals("A", taskRow(904).getString("billstatus"));
        // One download record per packed task, and its billno is the task id, so "901" maps to t1
        // and the other record to t2. Each record names the apply and the task number, points at
        // that task's package and belongs to user 1001.
        JSONArray mags = HostRun.stored("eafc_download_mag");
        assertEquals(2, mags.size());
        for (Object o : mags) {
            JSONObject mag = (JSONObject) o;
            JSONObject t = "901".equals(mag.getString("billno")) ? t1 : t2;
            assertEquals("档案备份_BF_T47_" + t.getString("billno"), mag.getString("eafc_name"));
            assertEquals(t.getString("fpy_file_address"), mag.getString("eafc_downloadurl"));
            assertEquals(1001L, mag.getLongValue("eafc_opt_user"));
            assertEquals("2", mag.getString("eafc_taskstatus"));
        }
    }

    /** Stop takes one unfinished task and fails every waiting/running task of its apply. */
    @Test
    void stopFailsTheApplysUnfinishedTasks() throws Exception {
        // 911 becomes "B" and 913 becomes "C" by replacing the only quoted "A" in each row. 912
        // stays "A", and 914 belongs to another apply.
        String t = task(911, "BF_T48", 700, 600, 800).replace("\"A\"", "\"B\"") + ", " + task(912, "BF_T48", 701, 601, 802)
                + ", " + task(913, "BF_T48", 704, 600).replace("\"A\"", "\"C\"") + ", " + task(914, "BF_X48", 701, 601);
        // Stop is clicked with no row, with two rows and with a finished row, and each is refused
        // with a tip. It is then clicked with task 911 and confirmed. The task run afterwards
        // shows that stopped tasks are not packed.
        HostRun run = HostRun.run(scenario(root, "\"fpy_backup_task\": [" + t + "]", """
            [{"open": "fpy_backup_task", "list": true},
             {"click": "fpy_stop"},
             {"select": [911, 912]},
             {"click": "fpy_stop"},
             {"select": [913]},
             {"click": "fpy_stop"},
             {"select": [911]},
             {"click": "fpy_stop"},
             {"confirm": "stop", "result": "Yes"},
             {"task": "kd.eafc.fm.task.BackupApplyTask", "params": {"billNo": "BF_T48"}}]"""));
        run.has("tip: 请选择一条数据");
        run.has("tip: 只允许选择一条数据");
        run.has("tip: 任务已执行完成，无需停止");
        run.has("confirm: 该执行会将相同申请单的所有待备份/备份中的任务停止，是否继续执行？");
        run.has("success: 执行成功");
        // Both unfinished tasks of BF_T48 fail with the stop reason, not only the selected 911.
        for (long id : new long[] {911, 912}) {
            assertEquals("D", taskRow(id).getString("billstatus"));
            assertEquals("备份任务终止", taskRow(id).getString("fpy_reason"));
        }
        // The finished task and the other apply's task are untouched, and no download record is
        // stored.
        assertEquals("C", taskRow(913).getString("billstatus"));
        assertEquals("A", taskRow(914).getString("billstatus"));
        assertTrue(HostRun.stored("eafc_download_mag").isEmpty());
    }

    /** Restart takes a failed task and runs every failed task of its apply again. */
    @Test
    void restartRunsTheFailedTasksAgain() throws Exception {
        // 921 and 922 start failed and 923 finished. All three get a stop reason inserted before
        // their creator key, so the restart has a reason to clear.
        String t = task(921, "BF_T49", 700, 600, 800, 801).replace("\"A\"", "\"D\"") + ", "
                + task(922, "BF_T49", 701, 601, 802).replace("\"A\"", "\"D\"") + ", "
                + task(923, "BF_T49", 704, 600).replace("\"A\"", "\"C\"");
        HostRun run = HostRun.run(scenario(root, "\"fpy_backup_task\": [" + t.replace("\"creator\"",
                "\"fpy_reason\": \"备份任务终止\", \"creator\"") + "]", """
            [{"open": "fpy_backup_task", "list": true},
             {"select": [923]},
             {"click": "fpy_restart"},
             {"select": [921]},
             {"click": "fpy_restart"},
             {"confirm": "restart", "result": "Yes"},
             {"wait": 60}]"""));
        // Selecting finished task 923 is refused. Selecting failed task 921 and confirming
        // restarts every failed task of its apply.
        run.has("tip: 无备份失败的数据，无需重新执行");
        run.has("confirm: 该执行会将相同申请单的所有备份失败的任务重新执行，是否继续执行？");
        assertTrue(run.has("task: dispatch kd.eafc.fm.task.BackupApplyTask").contains("job=fpy_backup_task"));
        run.has("task: completed kd.eafc.fm.task.BackupApplyTask");
        JSONObject t1 = taskRow(921);
        JSONObject t2 = taskRow(922);
        assertEquals("C", t1.getString("billstatus"));
        assertEquals("C", t2.getString("billstatus"));
        // The old reason is cleared, whether it reads back as null or as empty.
        assertTrue(t1.getString("fpy_reason") == null || t1.getString("fpy_reason").isEmpty());
        BackupData.assertPackages(root, t1, t2);
        // 923 is not run again: it is still "C" with no package address.
        assertEquals("C", taskRow(923).getString("billstatus"));
        assertNull(taskRow(923).get("fpy_file_address"));
    }

    /** The backup files list opens in a new tab with the current user's rows only. */
    @Test
    void backupFilesListShowsTheUsersFiles() throws Exception {
        // Download records 31 and 32 belong to user 1001, and 33 to user 1002.
        HostRun run = HostRun.run(scenario(root, """
            "eafc_download_mag": [{"id": 31, "eafc_name": "档案备份_BF_1_BFRW_1", "eafc_opt_user": 1001},
                                  {"id": 32, "eafc_name": "档案备份_BF_1_BFRW_2", "eafc_opt_user": 1001},
                                  {"id": 33, "eafc_name": "档案备份_BF_2_BFRW_3", "eafc_opt_user": 1002}]""", """
            [{"open": "fpy_backup_task", "list": true},
             {"click": "fpy_download_view"}]"""));
        run.has("form: bos_list eafc_download_mag");
        // has returns the matched line, which names the page type the list opens in.
        assertTrue(run.has("form: bos_list eafc_download_mag").contains("MainNewTabPage"));
        // Two rows: the list is filtered to the current user 1001, so record 33 is absent.
        assertTrue(run.has("list: eafc_download_mag rows=2").contains("eafc_opt_user = 1001"));
        run.has("档案备份_BF_1_BFRW_2");
        run.hasNot("档案备份_BF_2_BFRW_3");
    }
}
