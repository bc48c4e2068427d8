package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** Stand-in of the Cosmic platform's AbstractBasePlugIn (not Kingdee code): base of base-data form plug-ins. */
public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
