package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Stand-in of the Cosmic platform's CloseCallBack (not Kingdee code): which plug-in hears that a shown form closed. */
public class CloseCallBack {

    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
