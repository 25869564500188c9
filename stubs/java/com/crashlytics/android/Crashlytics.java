// Stand-in for Crashlytics (Fabric's crash-reporting service, not served by any registry):
// it keeps the user it is given and writes reported exceptions to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static Crashlytics instance;
    private static String userIdentifier;
    private static String userEmail;
    private static String userName;

    public final Core core = new Core();

    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static class Core {
        public void logException(Throwable throwable) {
            Log.e(TAG, "user " + userIdentifier + " <" + userEmail + "> " + userName, throwable);
        }
    }
}
