package kd.bos.algo;

/** Stand-in of the Cosmic platform's JoinDataSet (not Kingdee code): the join builder. */
public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /** Columns of either side by name, or expressions ("case when ... end as x"). */
    JoinDataSet select(String[] fields);

    DataSet finish();
}
