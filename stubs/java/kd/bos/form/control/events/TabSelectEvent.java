package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the Cosmic platform's TabSelectEvent (not Kingdee code): a tab page was selected. */
public class TabSelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String tabKey;

    public TabSelectEvent(Object tab, String tabKey) {
        super(tab);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
