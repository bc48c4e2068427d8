package kd.bos.print.core.data.field;

/** Stand-in of the Cosmic platform's IntegerField (not Kingdee code). */
public class IntegerField extends Field {

    private final Integer value;

    public IntegerField(Integer value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
