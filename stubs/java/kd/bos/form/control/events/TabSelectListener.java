package kd.bos.form.control.events;

/** Stand-in of the Cosmic platform's TabSelectListener (not Kingdee code). */
public interface TabSelectListener {

    void tabSelected(TabSelectEvent e);
}
