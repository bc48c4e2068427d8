package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/** Stand-in of the Cosmic platform's AbstractReportListDataPlugin (not Kingdee code): a report's data query. */
public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** Stand-in runner: the query parameter of the current query. */
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
