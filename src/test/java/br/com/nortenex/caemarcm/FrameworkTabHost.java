package br.com.nortenex.caemarcm;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost code run, as on a device: Robolectric's stand-in for it adds the tab
 * indicators to the TabHost instead of its TabWidget, where the app styles them. Used with
 * {@code @Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})}.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
