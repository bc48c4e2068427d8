package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the Cosmic platform's PackageDataEvent (not Kingdee code): one grid cell about to be shown. The source
 * is the column (a list ColumnDesc or a ReportColumn); the format value is an Object[] holding the shown text.
 */
public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}
