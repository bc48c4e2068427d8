package kd.bos.report.events;

/** Stand-in of the Cosmic platform's SortAndFilterEvent (not Kingdee code): one report column's sort/filter switch. */
public class SortAndFilterEvent {
}
