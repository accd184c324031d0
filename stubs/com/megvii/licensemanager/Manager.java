/*
 * Stand-in for the vendor SDK's licence manager, which asks the vendor's licence server for the
 * licences of the registered SDK parts. That server can't be had, and its stand-in refuses every
 * request, so no licence is ever cached.
 */
package com.megvii.licensemanager;

import android.content.Context;

public class Manager {

    public Manager(Context context) {
    }

    public void registerLicenseManager(Object licenseManager) {
    }

    /** Asks for the licences of this device; the licence server always refuses. */
    public void takeLicenseFromNetwork(String uuid) {
    }
}
