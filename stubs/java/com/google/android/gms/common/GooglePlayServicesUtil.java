// Stand-in for Google Play services' availability check: this device has no Play services, so it
// answers SERVICE_MISSING and SmartLocation falls back to the platform location provider.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static final int SERVICE_MISSING = 1;

    public static int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
