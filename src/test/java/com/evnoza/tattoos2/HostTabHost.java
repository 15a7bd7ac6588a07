/*
 * Replaces Robolectric's TabHost and TabSpec shadows with shadows that implement no methods, so
 * TabHost's and TabSpec's own code builds the tabs.
 */
package com.evnoza.tattoos2;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * The device's TabHost, in place of Robolectric's shadows, which add each tab's indicator to the
 * host itself, over the tabs' content, and show every tab's content at once.
 */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class HostTabSpec {
	}
}
