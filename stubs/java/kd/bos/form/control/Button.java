package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/** Stand-in of the Cosmic platform's Button (not Kingdee code). */
public class Button extends Control {

    public Button(String key, IFormView view) {
        super(key, view);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }
}
