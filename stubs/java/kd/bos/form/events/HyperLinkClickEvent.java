package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in of the Cosmic platform's HyperLinkClickEvent (not Kingdee code): a link cell of a grid was clicked. */
public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object grid, String fieldName, int rowIndex) {
        super(grid);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
