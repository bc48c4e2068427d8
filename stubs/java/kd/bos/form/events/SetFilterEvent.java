package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the Cosmic platform's SetFilterEvent (not Kingdee code): the filters a list is about to query with:
 * the opener's filters, the main-organisation filter (which a plug-in may remove) and the plug-ins' custom filters.
 */
public class SetFilterEvent {

    private final List<QFilter> qFilters;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;

    public SetFilterEvent(List<QFilter> qFilters, QFilter mainOrgQFilter) {
        this.qFilters = qFilters;
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
