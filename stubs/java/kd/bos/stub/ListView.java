package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import com.alibaba.fastjson.JSON;

/**
 * Part of the stand-in of the Cosmic platform (not Kingdee code): the list of an entity ("bos_list"). Its query
 * filter is the opener's ListFilterParameter filters, the main-organisation filter and the plug-ins' custom filters
 * (setFilter). The main-organisation filter the platform applies by default is {@code org = <current org>} when the
 * entity has a header field {@code org} of type ref:bos_org and a current org is set; a plug-in may remove it with
 * {@code setMainOrgQFilter(null)}. Showing the rows prints a "list" line and one "row" line per row: the pk and
 * every header field of the metadata as shown text, after the list plug-ins' packageData.
 */
public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    ListView(String pageId, String formId, String entityId, FormShowParameter param, FormView parent, Meta meta) {
        super(pageId, formId, entityId, param, parent, meta);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The user selected these rows (pks). */
    public void select(Object[] pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(Fmt.pk(pk)));
        }
    }

    @Override
    protected ListSelectedRowCollection selection() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    @Override
    public void updateView() {
        refresh();
    }

    /** Runs a list operation on the selected rows (loaded in full), then shows the rows again. */
    @Override
    protected OperationResult runOperation(String opKey, String type) {
        if ("donothing".equals(type)) {
            if ("refresh".equals(opKey)) {
                refresh();
            }
            return new OperationResult();
        }
        OperationResult result;
        if (selected.isEmpty()) {
            result = new OperationResult();
            result.addErrorInfo("请选择要执行的数据");
            return result;
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(selected.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType(entityId));
        result = Operations.execute(opKey, entityId, objs, OperateOption.create());
        refresh();
        return result;
    }

    /** Queries the rows with the list's filters and prints them. */
    @Override
    public void refresh() {
        if (meta == null) {
            Out.line("list", entityId + " rows=0 (no metadata)");
            return;
        }
        List<QFilter> qFilters = new ArrayList<>();
        if (param instanceof ListShowParameter) {
            ListFilterParameter lfp = ((ListShowParameter) param).getListFilterParameter();
            if (lfp != null) {
                if (lfp.getFilter() != null) {
                    qFilters.add(lfp.getFilter());
                }
                qFilters.addAll(lfp.getQFilters());
            }
        }
        SetFilterEvent event = new SetFilterEvent(qFilters, mainOrgFilter());
        for (AbstractFormPlugin plugin : alive()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        List<QFilter> all = new ArrayList<>(event.getQFilters());
        all.addAll(event.getCustomQFilters());
        if (event.getMainOrgQFilter() != null) {
            all.add(event.getMainOrgQFilter());
        }
        List<String> columns = meta.fields == null ? new ArrayList<>() : new ArrayList<>(meta.fields.keySet());
        columns.remove("id");
        StringBuilder select = new StringBuilder("id");
        for (String c : columns) {
            select.append(',').append(c);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, select.toString(), all.toArray(new QFilter[0]));
        List<String> filterText = new ArrayList<>();
        for (QFilter f : all) {
            filterText.add(String.valueOf(f));
        }
        Out.line("list", entityId + " rows=" + rows.length + (all.isEmpty() ? "" : " filter=" + String.join(" AND ", filterText)));
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("id", Fmt.plain(row.getPkValue()));
            for (String c : columns) {
                String type = meta.fields.get(c);
                Object value = row.get(c);
                String text;
                if (type != null && type.startsWith("mref:") && value instanceof DynamicObjectCollection) {
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject r : (DynamicObjectCollection) value) {
                        ids.add(Fmt.plain(r.get("fbasedataid_id")));
                    }
                    text = Fmt.text(ids);
                } else {
                    text = Fmt.text(value);
                }
                PackageDataEvent e = new PackageDataEvent(new ColumnDesc(c), row, new Object[] {text});
                for (AbstractFormPlugin plugin : alive()) {
                    if (plugin instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) plugin).packageData(e);
                    }
                }
                Object fv = e.getFormatValue();
                shown.put(c, fv instanceof Object[] ? ((Object[]) fv).length == 0 ? null : ((Object[]) fv)[0] : fv);
            }
            Out.line("row", JSON.toJSONString(Fmt.plain(shown)));
        }
    }

    private QFilter mainOrgFilter() {
        String org = Settings.get("org");
        String type = meta.fields == null ? null : meta.fields.get("org");
        if (org == null || org.trim().isEmpty() || !"ref:bos_org".equals(type)) {
            return null;
        }
        return new QFilter("org", "=", Long.parseLong(org.trim()));
    }
}
