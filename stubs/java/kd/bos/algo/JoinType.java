package kd.bos.algo;

/** Stand-in of the Cosmic platform's JoinType (not Kingdee code). */
public enum JoinType {
    LEFT
}
