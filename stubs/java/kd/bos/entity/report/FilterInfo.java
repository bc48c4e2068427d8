/*
 * Keeps three filter lists, each starting empty, and a fast filter that stays null until set.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in of the Cosmic platform's FilterInfo (not Kingdee code): a report query's filters. */
public class FilterInfo {

    private final List<QFilter> headFilters = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private FastFilter fastFilter;

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public FastFilter getFastFilter() {
        return fastFilter;
    }

    public void setFastFilter(FastFilter fastFilter) {
        this.fastFilter = fastFilter;
    }
}
