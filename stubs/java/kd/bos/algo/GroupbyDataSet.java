package kd.bos.algo;

/** Stand-in of the Cosmic platform's GroupbyDataSet (not Kingdee code): the group-by builder. */
public interface GroupbyDataSet {

    /** Adds an Integer column with the row count of each group. */
    GroupbyDataSet count(String alias);

    /** One row per distinct key, in first-seen order. */
    DataSet finish();
}
