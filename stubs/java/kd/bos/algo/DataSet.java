package kd.bos.algo;

/**
 * Stand-in of the Cosmic platform's DataSet (not Kingdee code): a row set read with hasNext/next, with the
 * operations the plug-ins use. The stand-in's implementation is {@link MemoryDataSet}.
 */
public interface DataSet extends AutoCloseable {

    boolean hasNext();

    Row next();

    /** Groups on the columns; add aggregates on the builder, then {@code finish()}. */
    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right, JoinType type);

    /** Rows matching the expression (the syntax of {@code QFilter.toString()}, joined with AND/OR). */
    DataSet where(String expression);

    /** Sorted by the columns ("col", "col asc", "col desc"). */
    DataSet orderBy(String[] fields);

    /** Rows whose column is not null (distinct: distinct values). */
    int count(String field, boolean distinct);

    /** Releases the query behind the set (and the sets it was made from). */
    @Override
    void close();
}
