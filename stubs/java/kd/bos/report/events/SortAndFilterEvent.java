package kd.bos.report.events;

/** Stand-in of the Cosmic platform's SortAndFilterEvent (not Kingdee code): one report column's sort/filter switch. */
public class SortAndFilterEvent {

    private final String columnName;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }
}
