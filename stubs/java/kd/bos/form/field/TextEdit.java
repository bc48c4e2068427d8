package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

/** Stand-in of the Cosmic platform's TextEdit (not Kingdee code): a text field, maybe with a button. */
public class TextEdit extends Control {

    public TextEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addButtonClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }
}
