package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Stand-in of the Cosmic platform's Control (not Kingdee code): a control of a page, known by its key. It keeps the
 * listeners plug-ins register; the stand-in runner fires them ({@link #fireClick()}, {@link #fireHyperLinkClick}).
 */
public class Control {

    private final String key;
    private final IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** Stand-in runner: the user clicked this control; true when someone listened. */
    public boolean fireClick() {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
        return !clickListeners.isEmpty();
    }

    /** Stand-in runner: the user clicked a link cell of this grid. */
    public boolean fireHyperLinkClick(String fieldName, int rowIndex) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex));
        }
        return !hyperListeners.isEmpty();
    }

    public boolean hasHyperLinkListeners() {
        return !hyperListeners.isEmpty();
    }
}
