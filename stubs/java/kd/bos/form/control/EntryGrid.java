package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/** Stand-in of the Cosmic platform's EntryGrid (not Kingdee code): the grid of an entry, with its selected rows. */
public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    /** The selected rows, 0-based model row indexes. */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Stand-in runner: the user selected these rows. */
    public void setSelectRows(int[] rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The current rows of the entry, with {@code seq} = row index + 1. */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = getView().getModel().getEntryEntity(getKey());
        DynamicObject[] data = new DynamicObject[rows == null ? 0 : rows.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = rows.get(i);
            data[i].set("seq", i + 1);
        }
        return new EntryData(data);
    }

    /** Stand-in runner: the user clicked a row (0-based). */
    public void fireRowClick(int row) {
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
