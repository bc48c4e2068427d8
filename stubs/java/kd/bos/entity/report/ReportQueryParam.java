package kd.bos.entity.report;

/** Stand-in of the Cosmic platform's ReportQueryParam (not Kingdee code): a report query's filter and sort. */
public class ReportQueryParam {

    private final FilterInfo filter;
    private final String sortInfo;

    public ReportQueryParam(FilterInfo filter, String sortInfo) {
        this.filter = filter;
        this.sortInfo = sortInfo;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public String getSortInfo() {
        return sortInfo;
    }
}
