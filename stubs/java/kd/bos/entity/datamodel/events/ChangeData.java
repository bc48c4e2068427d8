package kd.bos.entity.datamodel.events;

/** Stand-in of the Cosmic platform's ChangeData (not Kingdee code): one changed value (its new value). */
public class ChangeData {

    private final Object newValue;

    public ChangeData(Object newValue) {
        this.newValue = newValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
