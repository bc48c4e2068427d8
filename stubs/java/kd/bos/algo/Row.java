package kd.bos.algo;

/** Stand-in of the Cosmic platform's Row (not Kingdee code): one row of a DataSet. */
public interface Row {

    /** The column value (null when absent). */
    Object get(String field);

    /** The value as text (String.valueOf), or null. */
    String getString(String field);

    /** The value as an Integer, or null. */
    Integer getInteger(String field);
}
