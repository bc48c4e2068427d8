package kd.bos.servicehelper.license;

import kd.bos.stub.Out;

/**
 * Stand-in of the Cosmic platform's licence service (not Kingdee code): the stand-in has no licence server,
 * so every product licence check is refused; no setting, key or date changes that.
 */
public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static boolean checkProductLicense(String appId) {
        Out.line("licence", "refused " + appId + ": no product licence on the stand-in platform");
        return false;
    }
}
