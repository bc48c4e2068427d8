package kd.bos.entity.report;

/**
 * Stand-in of the Cosmic platform's FilterItemInfo (not Kingdee code): one condition of a report's filter panel:
 * a field, a compare type (in this stand-in the QFilter operator itself, e.g. "=", "like", "&gt;=") and a value.
 */
public class FilterItemInfo {

    private final String propName;
    private final String compareType;
    private final Object value;

    public FilterItemInfo(String propName, String compareType, Object value) {
        this.propName = propName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object getValue() {
        return value;
    }
}
