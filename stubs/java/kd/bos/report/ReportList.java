package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/** Stand-in of the Cosmic platform's ReportList (not Kingdee code): the report grid and the rows it shows. */
public class ReportList extends Control {

    private final List<DynamicObject> rows = new ArrayList<>();

    public ReportList(String key, IFormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The shown rows; {@code getRowData(i)} is row i (0-based, the same base as the link event's row index). */
    public IReportListModel getReportModel() {
        return rowIndex -> rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /** Stand-in runner: the rows the report query returned. */
    public void setRows(List<DynamicObject> data) {
        rows.clear();
        rows.addAll(data);
    }
}
