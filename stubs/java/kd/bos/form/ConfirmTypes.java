package kd.bos.form;

/** Stand-in of the Cosmic platform's ConfirmTypes (not Kingdee code): the kind of a confirm box. */
public enum ConfirmTypes {
    Default
}
