package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the Cosmic platform's RowClickEvent (not Kingdee code): an entry grid row (0-based) was clicked. */
public class RowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int row;

    public RowClickEvent(Object grid, int row) {
        super(grid);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
