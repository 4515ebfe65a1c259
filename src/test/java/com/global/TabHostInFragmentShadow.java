package com.global;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own TabHost keeps its tabs apart and looks for its tab widget in
 * the activity, so a TabHost that a fragment sets up before its view is attached has none. In its
 * place this one (and its TabSpec) lets the framework's TabHost run as it is.
 */
@Implements(TabHost.class)
public class TabHostInFragmentShadow extends ShadowViewGroup {

    /**
     * With no methods here, every TabSpec call runs the framework's own code in place of
     * Robolectric's TabSpec shadow.
     */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
