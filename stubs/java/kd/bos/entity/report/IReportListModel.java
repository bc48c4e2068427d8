package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in of the Cosmic platform's IReportListModel (not Kingdee code): the rows of a report grid. */
public interface IReportListModel {

    DynamicObject getRowData(int rowIndex);
}
