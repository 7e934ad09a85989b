package com.melvolin.esiatalk.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for the host's TabHost under Robolectric (registered for every run in
 * robolectric.properties): lets TabHost run its own Android code under Robolectric. Robolectric's ShadowTabHost keeps tabs
 * in a list of its own (no indicators in the TabWidget) and calls the tab listener even when the
 * tab does not change, which no device does.
 */
@Implements(TabHost.class)
public class AndroidTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class AndroidTabSpec {
    }
}
