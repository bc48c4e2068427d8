package kd.bos.schedule.api;

/**
 * Stand-in of the Cosmic platform's JobType (not Kingdee code): how a job is scheduled.
 */
public enum JobType {
    REALTIME
}
