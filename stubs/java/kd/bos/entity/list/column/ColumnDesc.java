package kd.bos.entity.list.column;

/** Stand-in of the Cosmic platform's ColumnDesc (not Kingdee code): a list column, named by its field key. */
public class ColumnDesc {

    private final String fieldKey;

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
