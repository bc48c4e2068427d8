package kd.bos.form.control.events;

/** Stand-in of the Cosmic platform's ItemClickListener (not Kingdee code). */
public interface ItemClickListener {

    void itemClick(ItemClickEvent e);
}
