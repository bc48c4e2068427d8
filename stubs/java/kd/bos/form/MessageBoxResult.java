package kd.bos.form;

/** Stand-in of the Cosmic platform's MessageBoxResult (not Kingdee code): the button the user pressed. */
public enum MessageBoxResult {
    Yes,
    No
}
