package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the Cosmic platform's ClickListener (not Kingdee code). */
public interface ClickListener {

    void click(EventObject e);
}
