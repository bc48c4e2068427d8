package kd.bos.entity.report.parser;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;

/** Stand-in of the Cosmic platform's IParser (not Kingdee code): turns a report filter item into a QFilter. */
public interface IParser {

    QFilter buildQFilterByFilterItem(FilterItemInfo item);
}
