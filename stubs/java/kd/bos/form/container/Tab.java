package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * Stand-in of the Cosmic platform's Tab (not Kingdee code). {@link #activeTab} on a tab that is not the current one
 * selects it, as a user's selection ({@link #select}, the runner's "tab" step) does: tabSelected fires.
 */
public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        if (!tabKey.equals(currentTab)) {
            select(tabKey);
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Stand-in runner: the user selected a tab page. */
    public void select(String tabKey) {
        this.currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
