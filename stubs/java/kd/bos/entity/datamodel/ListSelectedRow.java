package kd.bos.entity.datamodel;

/** Stand-in of the Cosmic platform's ListSelectedRow (not Kingdee code): one selected list row (its pk). */
public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
