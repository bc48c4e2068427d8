package kd.bos.print.core.data.field;

/** Stand-in of the Cosmic platform's print Field (not Kingdee code): one value of a print data row. */
public abstract class Field {

    public abstract Object getValue();
}
