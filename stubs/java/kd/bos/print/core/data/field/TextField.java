package kd.bos.print.core.data.field;

/** Stand-in of the Cosmic platform's TextField (not Kingdee code). */
public class TextField extends Field {

    private final String value;

    public TextField(String value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
