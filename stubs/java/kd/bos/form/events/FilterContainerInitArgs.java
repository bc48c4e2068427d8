package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in of the Cosmic platform's FilterContainerInitArgs (not Kingdee code): a list's filter panel is set up. */
public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public FilterContainerInitArgs(Object source) {
        super(source);
    }
}
