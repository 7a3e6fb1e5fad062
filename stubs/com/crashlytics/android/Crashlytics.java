// Stand-in for Crashlytics (Fabric kit): keeps the user name it is given and reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static volatile String sUserName;

    public static void setUserName(String name) {
        sUserName = name;
    }

    public static String getUserName() {
        return sUserName;
    }
}
