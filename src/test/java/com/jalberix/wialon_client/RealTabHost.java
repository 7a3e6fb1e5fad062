package com.jalberix.wialon_client;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: TabHost and its TabSpec run their own code. Robolectric's default TabHost shadow looks the TabWidget up through the
 * activity, which a fragment's view not yet attached doesn't reach.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
