/*
 * Stand-in for the vendor SDK's liveness licence: none is ever cached, since the licence server's
 * stand-in always refuses (see com.megvii.licensemanager.Manager).
 */
package com.megvii.livenessdetection;

import android.content.Context;

public class LivenessLicenseManager {

    public LivenessLicenseManager(Context context) {
    }

    /** The cached licence's expiry time, or 0 when there is none. */
    public long checkCachedLicense() {
        return 0;
    }
}
