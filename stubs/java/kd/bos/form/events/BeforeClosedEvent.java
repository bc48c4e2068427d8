package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in of the Cosmic platform's BeforeClosedEvent (not Kingdee code): a form is about to close. */
public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /** The stand-in checks no data change on close. */
    public void setCheckDataChange(boolean checkDataChange) {
    }
}
