package kd.bos.bill;

/** Stand-in of the Cosmic platform's OperationStatus (not Kingdee code): the status a form is opened in. */
public enum OperationStatus {
    EDIT
}
