package kd.bos.orm.query;

/** Stand-in of the Cosmic platform's QCP (not Kingdee code): compare-operator constants for QFilter. */
public final class QCP {

    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
