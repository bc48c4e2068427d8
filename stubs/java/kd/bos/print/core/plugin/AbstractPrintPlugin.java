package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/** Stand-in of the Cosmic platform's AbstractPrintPlugin (not Kingdee code): base of print plug-ins. */
public abstract class AbstractPrintPlugin {

    public void loadCustomData(CustomDataLoadEvent e) {
    }
}
