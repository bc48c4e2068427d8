/*
 * Runs a scenario JSON against the shared static state of Settings, Out, Store, FormView and
 * Tasks, which run resets before it loads the scenario's user, org, settings and data rows and
 * starts ArchiveReceiver when settings holds receiver.port. Steps then run in order. step
 * dispatches on the first key it finds in a fixed order, so a step holding both "open" and "set"
 * only opens. A StepError prints an "error" line and any other throwable an "exception" line, and
 * DataSets left unclosed after a step print a "leak" line; in each case the next step still runs.
 */
package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * The stand-in of the Cosmic platform's host (not Kingdee code): runs a scenario (JSON, see shared/DESIGN.md "Starting
 * it: the host runner") the way the platform would drive the plug-ins, printing every thing a user would see through
 * {@link Out}. Usage: {@code kd.bos.stub.Host <scenario.json>}. An exception from project code in a step is printed
 * as an "exception" line and the run goes on with the next step.
 */
public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: kd.bos.stub.Host <scenario.json>");
            System.exit(2);
        }
        run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        System.exit(0);
    }

    /** Runs a scenario from a clean state (settings, printed lines, store and pages are reset first). */
    public static void run(String scenarioJson) {
        Settings.clear();
        Out.reset();
        Store.clear();
        FormView.reset();
        Tasks.reset();
        JSONObject scenario = JSON.parseObject(scenarioJson);
        if (scenario.get("user") != null) {
            Settings.put("user", scenario.get("user"));
        }
        if (scenario.get("org") != null) {
            Settings.put("org", scenario.get("org"));
        }
        JSONObject settings = scenario.getJSONObject("settings");
        if (settings != null) {
            for (Map.Entry<String, Object> e : settings.entrySet()) {
                Settings.put(e.getKey(), e.getValue());
            }
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Store.load(e.getKey(), (JSONArray) e.getValue());
            }
        }
        if (settings != null && settings.get("receiver.port") != null) {
            ArchiveReceiver.start();
        }
        JSONArray steps = scenario.getJSONArray("steps");
        if (steps == null) {
            return;
        }
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            try {
                step(step);
            } catch (StepError e) {
                Out.line("error", e.getMessage());
            } catch (Throwable t) {
                Out.line("exception", Fmt.message(t));
            }
            int unclosed = MemoryDataSet.takeUnclosed();
            if (unclosed > 0) {
                Out.line("leak", unclosed + " DataSet not closed");
            }
        }
    }

    private static void step(JSONObject s) throws Throwable {
        if (s.containsKey("open")) {
            open(s);
        } else if (s.containsKey("set")) {
            int row = s.containsKey("row") ? s.getIntValue("row") : -1;
            view().userSet(s.getString("set"), Fmt.java(s.get("value")), row);
        } else if (s.containsKey("select")) {
            select(s);
        } else if (s.containsKey("click")) {
            view().userClick(s.getString("click"));
        } else if (s.containsKey("op")) {
            view().doOperation(s.getString("op"));
        } else if (s.containsKey("confirm")) {
            confirm(s.getString("confirm"), s.getString("result"));
        } else if (s.containsKey("closed")) {
            closed(s.getString("closed"), Fmt.returned(s.get("data")));
        } else if (s.containsKey("hyperlink")) {
            String field = s.getString("hyperlink");
            Control grid = view().gridOf(field);
            if (grid == null) {
                Out.line("error", "no grid shows " + field);
            } else {
                grid.fireHyperLinkClick(field, s.getIntValue("row"));
            }
        } else if (s.containsKey("tab")) {
            // the latest open page that has the tab (a list shown in the tab's container does not hide it)
            Control tab = null;
            for (FormView v : FormView.openViews()) {
                if (v.existingControl(s.getString("tab")) instanceof Tab) {
                    tab = v.existingControl(s.getString("tab"));
                    break;
                }
            }
            if (tab == null) {
                tab = view().getControl(s.getString("tab"));
            }
            ((Tab) tab).select(s.getString("value"));
        } else if (s.containsKey("rowclick")) {
            EntryGrid grid = view().getControl(s.getString("rowclick"));
            grid.fireRowClick(s.getIntValue("row"));
        } else if (s.containsKey("task")) {
            if (s.getBooleanValue("dispatch")) {
                // 经平台调度派发（后台执行），任务号按场景内顺序为 task-1、task-2 …
                JobInfo job = new JobInfo();
                job.setTaskClassname(s.getString("task"));
                job.setParams(params(s.getJSONObject("params")));
                ScheduleServiceHelper.dispatch(job);
            } else {
                Tasks.run(s.getString("task"), params(s.getJSONObject("params")));
            }
        } else if (s.containsKey("wait")) {
            Background.awaitIdle(s.getLongValue("wait"));
        } else if (s.containsKey("mq")) {
            Mq.deliver(s.getString("mq"), body(s.get("body")));
        } else if (s.containsKey("api")) {
            Api.call(s.getString("api"), body(s.get("body")));
        } else if (s.containsKey("print")) {
            print(s);
        } else if (s.containsKey("report")) {
            report(s);
        } else if (s.containsKey("close")) {
            view().close();
        } else if (s.containsKey("dump")) {
            dump(s.get("dump"));
        } else {
            Out.line("error", "unknown step " + s.toJSONString());
        }
    }

    private static FormView view() {
        FormView v = FormView.current();
        if (v == null) {
            throw new StepError("no form is open");
        }
        return v;
    }

    /** open: a list ("list": true), a bill by pk, or a new form; "params" become custom parameters. */
    private static void open(JSONObject s) {
        String id = s.getString("open");
        FormShowParameter p;
        if (s.getBooleanValue("list")) {
            ListShowParameter lp = new ListShowParameter();
            lp.setFormId("bos_list");
            lp.setBillFormId(id);
            p = lp;
        } else if (s.get("pk") != null) {
            BillShowParameter bp = new BillShowParameter();
            bp.setFormId(id);
            bp.setPkId(Fmt.java(s.get("pk")));
            p = bp;
        } else {
            p = new FormShowParameter();
            p.setFormId(id);
        }
        JSONObject params = s.getJSONObject("params");
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                p.setCustomParam(e.getKey(), Fmt.java(e.getValue()));
            }
        }
        FormView.open(p, null);
    }

    /** select: list rows by pk, or (on a form) entry grid rows (0-based) of "entry" (default: the first entry). */
    private static void select(JSONObject s) {
        FormView v = view();
        JSONArray values = s.getJSONArray("select");
        if (v instanceof ListView) {
            Object[] pks = new Object[values.size()];
            for (int i = 0; i < pks.length; i++) {
                pks[i] = Fmt.java(values.get(i));
            }
            ((ListView) v).select(pks);
            return;
        }
        String entry = s.getString("entry");
        if (entry == null && v.getMeta() != null && v.getMeta().entries != null && !v.getMeta().entries.isEmpty()) {
            entry = v.getMeta().entries.keySet().iterator().next();
        }
        if (entry == null) {
            throw new StepError(v.label() + " has no entry to select rows in");
        }
        int[] rows = new int[values.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = values.getIntValue(i);
        }
        EntryGrid grid = v.getControl(entry);
        grid.setSelectRows(rows);
    }

    /**
     * closed: a picker returns data. When the open form is the picker shown with that CloseCallBack action id, it
     * returns the data to its parent and closes (the parent's plug-in gets closedCallBack); otherwise the open form's
     * plug-ins get closedCallBack with the action id and data (a picker that never opened, e.g. from another app).
     */
    private static void closed(String actionId, Object data) {
        FormView v = view();
        CloseCallBack callBack = v.getFormShowParameter().getCloseCallBack();
        if (callBack != null && actionId != null && actionId.equals(callBack.getActionId())) {
            v.returnDataToParent(data);
            v.close();
        } else {
            v.userClosed(actionId, data);
        }
    }

    /** confirm: answers the waiting confirm with that callback id (latest page first). */
    private static void confirm(String callBackId, String result) {
        MessageBoxResult answer = MessageBoxResult.valueOf(result == null ? "Yes" : result);
        for (FormView v : FormView.openViews()) {
            if (v.hasConfirm(callBackId)) {
                v.answerConfirm(callBackId, answer);
                return;
            }
        }
        Out.line("error", "no confirm " + callBackId + " is waiting");
    }

    private static Map<String, Object> params(JSONObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (o != null) {
            for (Map.Entry<String, Object> e : o.entrySet()) {
                map.put(e.getKey(), Fmt.java(e.getValue()));
            }
        }
        return map;
    }

    private static String body(Object body) {
        if (body == null) {
            return "{}";
        }
        return body instanceof String ? (String) body : JSON.toJSONString(body);
    }

    /** dump: one "dump" line per stored row of each named entity. */
    private static void dump(Object what) {
        List<String> entities = new ArrayList<>();
        if (what instanceof JSONArray) {
            for (Object o : (JSONArray) what) {
                entities.add(String.valueOf(o));
            }
        } else {
            entities.add(String.valueOf(what));
        }
        for (String entity : entities) {
            JSONArray rows = Store.dump(entity);
            if (rows == null || rows.isEmpty()) {
                Out.line("dump", entity + " (none)");
                continue;
            }
            for (Object row : rows) {
                Out.line("dump", entity + " " + JSON.toJSONString(row));
            }
        }
    }

    /** print: the print plug-in loads the custom data source of the bill; one "print" line per data row. */
    private static void print(JSONObject s) {
        AbstractPrintPlugin plugin = (AbstractPrintPlugin) Fmt.newInstance(s.getString("print"));
        String ds = s.getString("datasource");
        CustomDataLoadEvent e = new CustomDataLoadEvent(new CustomDataSource(ds, Fmt.java(s.get("pk"))));
        plugin.loadCustomData(e);
        Out.line("print", ds + " rows=" + e.getCustomDataRows().size());
        for (DataRowSet row : e.getCustomDataRows()) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (Map.Entry<String, Field> f : row.getFields().entrySet()) {
                shown.put(f.getKey(), f.getValue() == null ? null : f.getValue().getValue());
            }
            Out.line("print", JSON.toJSONString(Fmt.plain(shown)));
        }
    }

    /**
     * report: opens the report form, builds the query parameter from the step ("filter": field to value (=), list
     * (in) or {"cp": op, "value": v}; "items": [{"field","compare","value"}]; "fast": [{"fields": [...], "value":
     * [...]}]; "sort": "col desc,..."), runs the data plug-in's query, gives the form plug-ins setSortAndFilter and
     * packageData, and prints a "report" line and one "row" line per row.
     */
    private static void report(JSONObject s) throws Throwable {
        String id = s.getString("report");
        Meta meta = Meta.get(id);
        if (meta == null || meta.reportPlugin == null) {
            Out.line("error", "report " + id + " has no data plug-in");
            return;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(id);
        FormView v = FormView.open(p, null);
        if (v == null) {
            return;
        }
        FilterInfo filter = new FilterInfo();
        JSONObject head = s.getJSONObject("filter");
        if (head != null) {
            for (Map.Entry<String, Object> e : head.entrySet()) {
                Object value = Fmt.java(e.getValue());
                if (value instanceof JSONObject) {
                    JSONObject o = (JSONObject) value;
                    filter.getHeadFilters().add(new QFilter(e.getKey(), o.getString("cp"), o.get("value")));
                } else if (value instanceof JSONArray) {
                    filter.getHeadFilters().add(new QFilter(e.getKey(), "in", new ArrayList<>((JSONArray) value)));
                } else {
                    filter.getHeadFilters().add(new QFilter(e.getKey(), "=", value));
                }
            }
        }
        JSONArray items = s.getJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject o = items.getJSONObject(i);
                filter.getFilterItems().add(new FilterItemInfo(o.getString("field"), o.getString("compare"),
                        Fmt.java(o.get("value"))));
            }
        }
        JSONArray fast = s.getJSONArray("fast");
        if (fast != null) {
            FastFilter ff = new FastFilter();
            for (int i = 0; i < fast.size(); i++) {
                JSONObject o = fast.getJSONObject(i);
                Map<String, List<Object>> group = new LinkedHashMap<>();
                group.put("FieldName", new ArrayList<>(o.getJSONArray("fields")));
                group.put("Value", new ArrayList<>(o.getJSONArray("value")));
                ff.getFastFilter().add(group);
            }
            filter.setFastFilter(ff);
        }
        ReportQueryParam param = new ReportQueryParam(filter, s.getString("sort"));
        AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) Fmt.newInstance(meta.reportPlugin);
        dataPlugin.setQueryParam(param);
        DataSet ds = dataPlugin.query(param, null);
        List<String> columns = new ArrayList<>();
        List<Map<String, Object>> rows = read(ds, columns);
        if (ds != null) {
            ds.close();
        }
        List<DynamicObject> rowData = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject o = new DynamicObject();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                o.set(e.getKey(), e.getValue());
            }
            rowData.add(o);
        }
        ReportList grid = v.getControl("reportlistap");
        grid.setRows(rowData);
        List<SortAndFilterEvent> sortAndFilter = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            sortAndFilter.add(new SortAndFilterEvent());
        }
        for (AbstractFormPlugin plugin : v.alive()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).setSortAndFilter(sortAndFilter);
            }
        }
        Out.line("report", id + " rows=" + rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String c : columns) {
                Object[] cell = new Object[] {Fmt.text(rows.get(i).get(c))};
                PackageDataEvent e = new PackageDataEvent(new ReportColumn(c), rowData.get(i), cell);
                for (AbstractFormPlugin plugin : v.alive()) {
                    if (plugin instanceof AbstractReportFormPlugin) {
                        ((AbstractReportFormPlugin) plugin).packageData(e);
                    }
                }
                Object fv = e.getFormatValue();
                shown.put(c, fv instanceof Object[] ? ((Object[]) fv)[0] : fv);
            }
            Out.line("row", JSON.toJSONString(Fmt.plain(shown)));
        }
    }

    /** Reads a DataSet's rows in its column order. */
    private static List<Map<String, Object>> read(DataSet ds, List<String> columns) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (ds == null) {
            return rows;
        }
        if (ds instanceof MemoryDataSet) {
            columns.addAll(((MemoryDataSet) ds).columns());
        }
        while (ds.hasNext()) {
            Row row = ds.next();
            Map<String, Object> map = new LinkedHashMap<>();
            for (String c : columns) {
                map.put(c, row.get(c));
            }
            rows.add(map);
        }
        return rows;
    }

    /** A step the scenario cannot take (not an exception of project code): printed as an "error" line. */
    private static final class StepError extends RuntimeException {

        private static final long serialVersionUID = 1L;

        StepError(String message) {
            super(message);
        }
    }
}
