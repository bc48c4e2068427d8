package kd.bos.form;

/** Stand-in of the Cosmic platform's ShowType (not Kingdee code): how a shown form is placed. */
public enum ShowType {
    MainNewTabPage,
    InContainer,
    Modal
}
