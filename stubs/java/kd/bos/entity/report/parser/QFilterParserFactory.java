package kd.bos.entity.report.parser;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the Cosmic platform's QFilterParserFactory (not Kingdee code). In this stand-in a filter item's compare
 * type is the QFilter operator, so the parser builds {@code new QFilter(field, compareType, value)}.
 */
public final class QFilterParserFactory {

    private QFilterParserFactory() {
    }

    public static IParser createQFilterProcessor(String compareType) {
        return item -> new QFilter(item.getPropName(), compareType, item.getValue());
    }
}
