package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Stand-in of the Cosmic platform's ConfirmCallBackListener (not Kingdee code): which plug-in hears a confirm answer. */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
