package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/** Stand-in of the Cosmic platform's PreOpenFormEventArgs (not Kingdee code): a plug-in may refuse to open the form. */
public class PreOpenFormEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;
    private String cancelMessage;

    public PreOpenFormEventArgs(FormShowParameter parameter) {
        super(parameter);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
