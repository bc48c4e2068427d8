package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Out;

/**
 * Stand-in of the Cosmic platform's BasedataEdit (not Kingdee code): a base-data field. {@link #click()} opens its
 * picker: the before-F7 listeners run and an "f7" line shows the picker's filters; the user's choice then comes in
 * as a "set" step on the field.
 */
public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void click() {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, new ListShowParameter());
        for (BeforeF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(e);
        }
        Out.line("f7", getKey() + " filter=" + e.getCustomQFilters());
    }

    /** Stand-in runner: the user clicked the field's button, which opens its picker. */
    @Override
    public boolean fireClick() {
        super.fireClick();
        click();
        return true;
    }
}
