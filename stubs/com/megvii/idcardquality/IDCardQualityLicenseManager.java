/*
 * Stand-in for the vendor SDK's ID-card licence: none is ever cached, since the licence server's
 * stand-in always refuses (see com.megvii.licensemanager.Manager).
 */
package com.megvii.idcardquality;

import android.content.Context;

public class IDCardQualityLicenseManager {

    public IDCardQualityLicenseManager(Context context) {
    }

    /** The cached licence's expiry time, or 0 when there is none. */
    public long checkCachedLicense() {
        return 0;
    }
}
