package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the Cosmic platform's ProgressEvent (not Kingdee code): one poll of a progress bar (0-100). */
public class ProgressEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private int progress;

    public ProgressEvent(Object source, int progress) {
        super(source);
        this.progress = progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
