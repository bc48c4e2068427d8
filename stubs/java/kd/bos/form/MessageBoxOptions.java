package kd.bos.form;

/** Stand-in of the Cosmic platform's MessageBoxOptions (not Kingdee code): the buttons of a message box. */
public enum MessageBoxOptions {
    YesNo
}
