// Stand-in for firebase-common's FirebaseApp: there is no default app until initializeApp is called, and
// getInstance() throws IllegalStateException until then, as the real one does with no google_app_id configured.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null)
            sDefault = new FirebaseApp();
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        return sDefault;
    }
}
