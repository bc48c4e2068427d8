package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in of the Cosmic platform's AbstractBillPlugIn (not Kingdee code): base of bill form plug-ins. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
