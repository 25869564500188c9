// Stand-in for Fabric (the crash-reporting service's kit loader, not served by any registry): the
// Crashlytics stand-in needs no start, so this does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
