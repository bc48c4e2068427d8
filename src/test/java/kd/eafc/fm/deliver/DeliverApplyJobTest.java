/*
 * Drives the transfer apply form through the host harness against one shared data set. The tests
 * cover new numbers, category counting and picking, the month check, submit and approval, receiver
 * fill-ins and storage-location links. The two licensed lists refuse to open. For those, the tests
 * rebuild the list view by reflection with the parameters the apply passes, then call the list
 * plugins' handlers directly. Results are read back from the rows the harness stored, from its
 * logged lines and from the live form model.
 */
package kd.eafc.fm.deliver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Background;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Meta;
import kd.eafc.fm.HostRun;
import kd.eafc.fm.formplugin.deliver.DeliverBoxListPlugin;
import kd.eafc.fm.formplugin.deliver.DeliverCategoryListPlugin;

/**
 * 移交申请 — number, categories through the picker, date check and counts, fill-ins, storage location,
 * approval creating the transfer tasks.
 */
class DeliverApplyJobTest {

    /** Archive 10 holds stored volumes 501/502 (PZ, Jan/Feb; 502 paper), 503 (ZB, Mar), a destroyed one (504) and
     * one outside the months (505); apply 900 wants PZ and ZB of Jan-Mar but has its months reversed. */
    static final String DATA = """
        "bos_org": [{"id": 100, "name": "档案部"}, {"id": 200, "name": "接收部"}],
        "bos_user": [{"id": 1001, "name": "Li Lei", "phone": "13800000001", "entryentity": [{"dpt": 100}]},
                     {"id": 1002, "name": "Han Mei", "phone": "13900000002", "entryentity": [{"dpt": 200}]},
                     {"id": 1003, "name": "Wang Wu", "phone": "13700000003", "entryentity": [{"dpt": 100}, {"dpt": 200}]}],
        "eafc_arc_org": [{"id": 10, "name": "一号全宗", "number": "A01", "eafc_arcnumber": "QZ01"},
                         {"id": 20, "name": "接收全宗", "number": "A02", "eafc_arcnumber": "QZ02"}],
        "eafc_book_type": [{"id": 31, "number": "ZZ", "name": "总账"}, {"id": 32, "number": "MX", "name": "明细"}],
        "eafc_business": [{"id": 41, "number": "PZ", "name": "凭证"}, {"id": 42, "number": "ZB", "name": "账簿"}],
        "eafc_receiver": [{"id": 71, "eafc_receive_no": "JS_1", "eafc_transfer_type": "2"}],
        "eafc_volume": [
         {"id": 501, "eafc_arcorg": 10, "eafc_volume_stauts": "8", "eafc_eafc_book_type": 31, "eafc_eafc_business": 41, "eafc_billdatestart": "2024-01-01", "eafc_billdateend": "2024-01-31", "eafc_eafc_eafc_entity_status": "1"},
         {"id": 502, "eafc_arcorg": 10, "eafc_volume_stauts": "8", "eafc_eafc_book_type": 31, "eafc_eafc_business": 41, "eafc_billdatestart": "2024-02-01", "eafc_billdateend": "2024-02-29", "eafc_eafc_eafc_entity_status": "2"},
         {"id": 503, "eafc_arcorg": 10, "eafc_volume_stauts": "8", "eafc_eafc_book_type": 31, "eafc_eafc_business": 42, "eafc_billdatestart": "2024-03-01", "eafc_billdateend": "2024-03-31", "eafc_eafc_eafc_entity_status": "1"},
         {"id": 504, "eafc_arcorg": 10, "eafc_volume_stauts": "9", "eafc_eafc_book_type": 31, "eafc_eafc_business": 41, "eafc_billdatestart": "2024-01-01", "eafc_billdateend": "2024-01-31"},
         {"id": 505, "eafc_arcorg": 10, "eafc_volume_stauts": "8", "eafc_eafc_book_type": 31, "eafc_eafc_business": 41, "eafc_billdatestart": "2024-04-01", "eafc_billdateend": "2024-04-30"}],
        "eafc_base_bill": [
         {"id": 601, "eafc_data_stauts": "5", "eafc_volume_relationid": 501, "eafc_archivenum": "B1", "eafc_file_sign": "记-1", "eafc_business": 41, "eafc_arcorg": 10, "eafc_book_type": 31, "eafc_period": "2024-01-01", "eafc_entity_status": "1"},
         {"id": 602, "eafc_volume_relationid": 501, "eafc_archivenum": "B2", "eafc_file_sign": "记-2", "eafc_business": 41, "eafc_arcorg": 10, "eafc_book_type": 31, "eafc_period": "2024-01-01", "eafc_entity_status": "1"},
         {"id": 603, "eafc_data_stauts": "5", "eafc_volume_relationid": 502, "eafc_archivenum": "B3", "eafc_file_sign": "记-3", "eafc_business": 41, "eafc_arcorg": 10, "eafc_book_type": 31, "eafc_period": "2024-02-01", "eafc_entity_status": "2"}],
        "eafc_deliver_apply": [{"id": 900, "eafc_apply_no": "YJSQ_T900", "eafc_status": "1", "eafc_deliver_type": "1",
          "eafc_deliver_mode": "2", "eafc_general_archive": 10, "eafc_mul_book_type": [31], "eafc_start_time": "2024-03-01",
          "eafc_end_time": "2024-01-01", "eafc_creator": 1001, "eafc_deliver_user": 1001, "eafc_description": "年度移交",
          "eafc_receiver": 71, "eafc_entryentity": [
            {"eafc_category_no": "PZ", "eafc_category_name": "凭证", "eafc_box_address": "查看详情"},
            {"eafc_category_no": "ZB", "eafc_category_name": "账簿", "eafc_box_address": "无"}]}]
        """;

    /**
     * The file-service root sits under the system temp directory. Backslashes are turned into
     * slashes because the path is pasted inside a JSON string, where a backslash would start an
     * escape.
     */
    static HostRun run(String steps) {
        String files = System.getProperty("java.io.tmpdir").replace('\\', '/') + "/deliver-apply-files";
        // Current user 1001 and org 100 are fixed for every run. The caller's steps are spliced
        // into the steps array.
        return HostRun.run("{\"user\": 1001, \"org\": 100, \"settings\": {\"fileservice.root\": \"" + files
            + "\"}, \"data\": {" + DATA + "}, \"steps\": [" + steps + "]}");
    }

    /**
     * Loads only the id field of rows matching all the filters. The tests need just the primary
     * keys.
     */
    static DynamicObject[] load(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters);
    }

    @Test
    void newAppliesAreNumberedFromOneDailySequence() {
        // Two new applies are opened and saved, with the first form closed in between.
        HostRun run = run("""
            {"open": "eafc_deliver_apply"}, {"op": "save"}, {"close": true},
            {"open": "eafc_deliver_apply"}, {"op": "save"}""");
        // A freshly opened apply shows its save and submit buttons.
        run.has("visible: eafc_bar_save,eafc_bar_submit=true");
        JSONArray stored = HostRun.stored("eafc_deliver_apply");
        // Index 0 is apply 900 from the data, so index 2 is the second new apply.
        JSONObject second = stored.getJSONObject(2);
        String no = second.getString("eafc_apply_no");
        // The number is YJSQ_, an 8-digit day and a 4-digit sequence, and the bill number mirrors
        // it.
        assertTrue(no.matches("YJSQ_\\d{8}\\d{4}"), no);
        assertEquals(no, second.getString("eafc_billno"));
        assertEquals("1", second.getString("eafc_status"));
        // "YJSQ_" plus 8 digits is 13 characters, so the tail is the sequence. If the second apply
        // ends 0007, the first must carry the same prefix ending 0006.
        long n = Long.parseLong(no.substring(13));
        assertEquals(no.substring(0, 13) + String.format("%04d", n - 1), stored.getJSONObject(1).getString("eafc_apply_no"));
    }

    /** Addfile summarises and counts the categories; the picker (a licensed list) refuses to open, so its own
     * handlers are driven for the selection, which comes back into the apply's rows; approved, the apply's creator
     * (the current user) becomes the transfer config's. */
    @Test
    void categoriesArePickedIntoRows() throws Exception {
        // Addfile is tried three times. The first try has no archive, the second has a start month
        // but no end, and only the third has all it needs.
        HostRun run = run("""
            {"open": "eafc_deliver_apply"}, {"op": "addfile"}, {"set": "eafc_deliver_type", "value": "1"},
            {"set": "eafc_general_archive", "value": 10}, {"set": "eafc_mul_book_type", "value": [31]},
            {"set": "eafc_start_time", "value": "2024-01-01"}, {"op": "addfile"}, {"set": "eafc_end_time", "value": "2024-03-01"},
            {"op": "addfile"}""");
        run.has("tip: 请先选择移交全宗");
        run.has("tip: 请先选择移交开始月份和结束月份");
        FormView apply = FormView.current();
        String applyNo = (String) apply.getModel().getValue("eafc_apply_no");
        // The third addfile tries to open the category picker, and the licence check refuses it.
        run.has("licence: 当前租户未获得电子档案产品许可，无法打开此页面。 (bos_list eafc_deliver_category params=");
        JSONArray cats = HostRun.stored("eafc_deliver_category");
        assertEquals(2, cats.size());
        for (Object o : cats) {
            JSONObject c = (JSONObject) o;
            assertEquals(applyNo, c.getString("eafc_apply_no"));
            // For PZ, volumes 501 and 502 count while 504 (status 9) and 505 (April) do not,
            // giving 2 volumes. ZB's single volume 503 holds no archive rows, so its file count is
            // 0.
            assertEquals("PZ".equals(c.getString("eafc_category_no")) ? "2 2 2" : "1 1 0", c.getString("eafc_contain_entity")
                + " " + c.getString("eafc_volume_num") + " " + c.getString("eafc_file_num"));
        }

        // Rebuilds the show parameter the apply would have given the picker. The close callback
        // routes the selection to the apply's first plugin under "addDeliverItem".
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("eafc_deliver_category");
        p.setCustomParam("selectdata", "selectdata");
        p.setCustomParam("parentViewId", apply.getPageId());
        p.setCustomParam("applyNo", applyNo);
        AbstractFormPlugin applyPlugin = apply.getPlugins().get(0);
        p.setCloseCallBack(new CloseCallBack(applyPlugin, "addDeliverItem"));
        ListView picker = listView(p, apply, "eafc_deliver_category");
        DeliverCategoryListPlugin plugin = new DeliverCategoryListPlugin();
        plugin.setView(picker);

        // The plugin adds its own QFilters to the event. Loading with them must find both
        // categories of this apply.
        SetFilterEvent filter = new SetFilterEvent(new ArrayList<>(), null);
        plugin.setFilter(filter);
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : load("eafc_deliver_category", filter.getCustomQFilters().toArray(new QFilter[0]))) {
            pks.add(o.getPkValue());
        }
        assertEquals(2, pks.size());
        // Confirming with no selection adds no rows to the apply.
        plugin.itemClick(new ItemClickEvent(picker, "eafc_bar_confirm"));
        assertEquals(0, apply.getModel().getEntryEntity("eafc_entryentity").size(), "nothing selected, nothing added");
        // With both keys selected, confirm closes the picker.
        picker.select(pks.toArray());
        plugin.itemClick(new ItemClickEvent(picker, "eafc_bar_confirm"));
        assertTrue(FormView.isClosed(picker));
        // the same categories picked again are not added twice
        apply.userClosed("addDeliverItem", pks.toArray());
        // Rows are flattened and sorted, so the check does not depend on entry order.
        String rows = apply.getModel().getEntryEntity("eafc_entryentity").stream()
            .map(r -> r.getString("eafc_category_no") + ":" + r.getString("eafc_box_address") + ":" + r.get("eafc_volume_num")
                + ":" + r.get("eafc_file_num")).sorted().collect(Collectors.joining(","));
        assertEquals("PZ:查看详情:2:2,ZB:无:1:0", rows);

        apply.doOperation("save");
        apply.doOperation("submit");
        apply.doOperation("audit");
        // Approval work runs in the background, so the test waits up to 30 before reading the
        // config.
        Background.awaitIdle(30);
        assertEquals(1001L, HostRun.stored("eafc_deliver_config").getJSONObject(0).getLongValue("eafc_creater"));
    }

    /**
     * ListView's constructor is not reachable by a plain call, so it is opened by reflection. It
     * takes view name, form id, entity, show parameter, parent view and metadata.
     */
    static ListView listView(FormShowParameter p, FormView parent, String entity) throws Exception {
        Constructor<ListView> c = ListView.class.getDeclaredConstructor(String.class, String.class, String.class,
            FormShowParameter.class, FormView.class, Meta.class);
        c.setAccessible(true);
        return c.newInstance("picker", "bos_list", entity, p, parent, Meta.get(entity));
    }

    /** Reversed months are refused; submit recounts the stored volumes per category; approval creates one
     * task per volume with its archive rows, the config, the detail list, and dispatches the transfer job. */
    @Test
    void submitCountsAndApprovalCreatesTasks() {
        // Apply 900 has start March and end January, so the first save is refused. The months are
        // then corrected to January–March before submit and audit, and the run waits for
        // background work.
        HostRun run = run("""
            {"open": "eafc_deliver_apply", "pk": 900}, {"op": "save"},
            {"set": "eafc_start_time", "value": "2024-01-01"}, {"set": "eafc_end_time", "value": "2024-03-01"},
            {"op": "submit"}, {"op": "audit"}, {"wait": 30}""");
        run.has("tip: 移交档案开始月份不能晚于结束月份");
        run.has("op: save cancelled");
        run.has("op: submit ok");
        // After submit, the save and submit buttons are hidden.
        run.has("visible: eafc_bar_save,eafc_bar_submit=false");
        run.has("op: audit ok");
        // Audit dispatches the transfer job with the apply number and deliver type as parameters.
        // The middle part of the line is not checked.
        assertTrue(run.has("task: dispatch kd.eafc.fm.task.DeliverApplyTask (").endsWith(") job=eafc_deliver_apply_task "
            + "app=eafc_fm params={\"applyNo\":\"YJSQ_T900\",\"deliverType\":\"1\"}"));
        JSONObject apply = HostRun.stored("eafc_deliver_apply").getJSONObject(0);
        // Status becomes 3 after approval, and submit has recounted each row's volumes: 2 for PZ
        // and 1 for ZB.
        assertEquals("3", apply.getString("eafc_status"));
        JSONArray rows = apply.getJSONArray("eafc_entryentity");
        assertEquals(2, rows.getJSONObject(0).getIntValue("eafc_volume_num"));
        assertEquals(1, rows.getJSONObject(1).getIntValue("eafc_volume_num"));

        JSONArray tasks = HostRun.stored("eafc_deliver_task");
        // One task per stored volume, in order 501, 502, 503. Each task copies the apply's type,
        // mode, archive, deliver user, description and book type.
        assertEquals(3, tasks.size());
        String taskNos = "";
        for (int i = 0; i < 3; i++) {
            JSONObject t = tasks.getJSONObject(i);
            assertEquals(501L + i, t.getLongValue("eafc_volume_relationid"));
            assertEquals("YJSQ_T900", t.getString("eafc_apply_no"));
            assertEquals("1|2|10|1001|年度移交|31", t.getString("eafc_deliver_type") + "|" + t.getString("eafc_deliver_mode")
                + "|" + t.get("eafc_arcorg") + "|" + t.get("eafc_deliver_user") + "|" + t.getString("eafc_description")
                + "|" + t.get("eafc_book_type"));
            // The first two tasks come from PZ volumes, business 41, and the third from ZB,
            // business 42.
            assertEquals(i < 2 ? 41 : 42, t.getIntValue("eafc_business"));
            assertTrue(t.getString("eafc_task_no").matches("YJRW_\\d{14}"));
            taskNos += t.getString("eafc_task_no");
        }
        // The three task numbers are joined, split on the YJRW_ prefix and the empty piece
        // dropped. Three distinct pieces must remain, so no two tasks share a number.
        assertEquals(3, java.util.Arrays.stream(taskNos.split("YJRW_")).filter(s -> !s.isEmpty()).distinct().count());
        JSONArray items = tasks.getJSONObject(0).getJSONArray("eafc_entryentity");
        // The task for volume 501 holds its two archive rows 601 and 602, with their number, sign,
        // business, archive, book type and entity status.
        assertEquals("601 B1 记-1 41 10 31 1,602 B2 记-2 41 10 31 1", items.stream().map(o -> {
            JSONObject r = (JSONObject) o;
            return r.getString("eafc_relation_id") + " " + r.getString("eafc_archivenum") + " " + r.getString("eafc_file_sign")
                + " " + r.get("eafc_business_type") + " " + r.get("eafc_arcorg_bill") + " " + r.get("eafc_book_type_bill")
                + " " + r.getString("eafc_entity_status");
        }).collect(Collectors.joining(",")));
        // Volume 502 contributes B3, and volume 503 has no archive rows.
        assertEquals("B3", tasks.getJSONObject(1).getJSONArray("eafc_entryentity").getJSONObject(0).getString("eafc_archivenum"));
        assertEquals(0, tasks.getJSONObject(2).getJSONArray("eafc_entryentity").size());

        JSONObject config = HostRun.stored("eafc_deliver_config").getJSONObject(0);
        // The config records execute count 20, 2 sleep seconds and creator 1001.
        assertEquals("YJSQ_T900 20 2 1001", config.getString("eafc_apply_no") + " " + config.getString("eafc_execute_count")
            + " " + config.getString("eafc_sleep_seconds") + " " + config.get("eafc_creater"));
        assertEquals(4, HostRun.stored("eafc_detail_list").size());
    }

    /** User/receiver fill-ins, the text fields' buttons open the hidden pickers, permission filters, and a
     * change of book types clears the rows. */
    @Test
    void receiverFillInsAndPickers() {
        // The steps set the deliver user, pick two recipients in turn and set a receiver org. They
        // click the five text fields, widen the book types, save, and only then change the
        // department.
        HostRun run = run("""
            {"open": "eafc_deliver_apply", "pk": 900},
            {"set": "eafc_deliver_user", "value": 1002},
            {"set": "eafc_recipient_select", "value": 1002},
            {"set": "eafc_recipient_select", "value": 1003},
            {"set": "eafc_org_select", "value": 20},
            {"click": "eafc_recipient"}, {"click": "eafc_receiver_org"}, {"click": "eafc_receiver_dept"},
            {"click": "eafc_general_archive"}, {"click": "eafc_mul_book_type"},
            {"set": "eafc_mul_book_type", "value": [31, 32]},
            {"set": "eafc_start_time", "value": "2024-01-01"}, {"op": "save"},
            {"set": "eafc_dept_select", "value": 100}""");
        // Clicking a receiver text field opens the matching hidden picker.
        run.has("f7: eafc_recipient_select");
        run.has("f7: eafc_org_select");
        run.has("f7: eafc_dept_select");
        // The archive and book-type pickers open with permission filters on id.
        run.has("f7: eafc_general_archive filter=[id in (100, 200, 10, 20)]");
        run.has("f7: eafc_mul_book_type filter=[id in (31)]");
        JSONObject a = HostRun.stored("eafc_deliver_apply").getJSONObject(0);
        // Choosing deliver user 1002 fills in that user's phone.
        assertEquals("13900000002", a.getString("eafc_deliver_phone"));
        // 1003 belongs to two departments: the department stays the one of 1002
        assertEquals("Wang Wu|13700000003|接收部", a.getString("eafc_recipient") + "|" + a.getString("eafc_receiver_phone")
            + "|" + a.getString("eafc_receiver_dept"));
        // Receiver org 20 fills in its name and archive number.
        assertEquals("接收全宗|QZ02", a.getString("eafc_receiver_org") + "|" + a.getString("eafc_receiver_org_code"));
        // Changing book types to 31 and 32 cleared both category rows before the save.
        assertEquals(0, a.getJSONArray("eafc_entryentity").size());
        // The department changed after the save shows 档案部 in the form but not in the stored row.
        assertEquals("档案部", FormView.current().getModel().getValue("eafc_receiver_dept"));
    }

    /** Only a category holding paper archives links to its storage location list (a licensed list: refused,
     * then its filter driven directly with the parameters the apply gave it). */
    @Test
    void storageLocationOfACategory() throws Exception {
        // Box layouts 81–84 are added to the data. The link on row 1 (ZB, 无) is clicked first,
        // then the link on row 0 (PZ, 查看详情).
        HostRun run = HostRun.run("{\"data\": {" + DATA + ", \"eafc_deliver_box_layout\": ["
            + "{\"id\": 81, \"eafc_arcorg\": 10, \"eafc_book_type\": 31, \"eafc_business\": 41},"
            + "{\"id\": 82, \"eafc_arcorg\": 10, \"eafc_book_type\": 32, \"eafc_business\": 41},"
            + "{\"id\": 83, \"eafc_arcorg\": 20, \"eafc_book_type\": 31, \"eafc_business\": 41},"
            + "{\"id\": 84, \"eafc_arcorg\": 10, \"eafc_book_type\": 31, \"eafc_business\": 42}]}, \"steps\": ["
            + "{\"open\": \"eafc_deliver_apply\", \"pk\": 900}, {\"hyperlink\": \"eafc_box_address\", \"row\": 1},"
            + "{\"hyperlink\": \"eafc_box_address\", \"row\": 0}]}");
        String refused = run.has("licence: 当前租户未获得电子档案产品许可");
        // Row 0's link opens the PZ storage list with archive 10, book types [31] and number PZ,
        // and the licence check refuses it.
        assertTrue(refused.endsWith("(bos_list eafc_deliver_box_layout \"凭证-实物存放位置\" params={\"selectdata\":\"selectdata\","
            + "\"parentViewId\":\"page-1\",\"arcorg\":10,\"bookTypeIds\":[31],\"number\":\"PZ\"})"), refused);
        // Only one refusal is logged, so the ZB row's link opened nothing.
        assertEquals(1, run.lines().stream().filter(l -> l.startsWith("licence: 当前")).count(), "row 2 (无) links nowhere");

        // Rebuilds the parameters the apply logged and runs the box plugin's filter directly.
        ListShowParameter p = new ListShowParameter();
        p.setCustomParam("selectdata", "selectdata");
        p.setCustomParam("arcorg", 10L);
        p.setCustomParam("bookTypeIds", List.of(31L));
        p.setCustomParam("number", "PZ");
        DeliverBoxListPlugin plugin = new DeliverBoxListPlugin();
        plugin.setView(listView(p, FormView.current(), "eafc_deliver_box_layout"));
        SetFilterEvent filter = new SetFilterEvent(new ArrayList<>(), null);
        plugin.setFilter(filter);
        DynamicObject[] boxes = load("eafc_deliver_box_layout", filter.getCustomQFilters().toArray(new QFilter[0]));
        // Only 81 matches archive 10, book type 31 and business PZ. 82 differs in book type, 83 in
        // archive and 84 in business.
        assertEquals(1, boxes.length);
        assertEquals(81L, boxes[0].getPkValue());
    }
}
