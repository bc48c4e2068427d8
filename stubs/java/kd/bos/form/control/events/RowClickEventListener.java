package kd.bos.form.control.events;

/** Stand-in of the Cosmic platform's RowClickEventListener (not Kingdee code). */
public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent e) {
    }
}
