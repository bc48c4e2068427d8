package kd.bos.form.control.events;

/** Stand-in of the Cosmic platform's ProgresssListener (not Kingdee code; three "s" as in the platform). */
public interface ProgresssListener {

    void onProgress(ProgressEvent e);
}
