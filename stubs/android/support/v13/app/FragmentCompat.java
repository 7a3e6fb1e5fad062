// Small replacement for support-v13's FragmentCompat (not served): permission requests of framework fragments.
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /** The framework fragment asks itself (API 23+); its onRequestPermissionsResult gets the answer. */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
