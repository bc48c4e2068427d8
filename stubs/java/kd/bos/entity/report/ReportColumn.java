package kd.bos.entity.report;

/** Stand-in of the Cosmic platform's ReportColumn (not Kingdee code): a report column, named by its field key. */
public class ReportColumn {

    private final String fieldKey;

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
