package com.evletix.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the framework's real TabSpec run in place of Robolectric's fake one. */
@Implements(TabHost.TabSpec.class)
public class PassThroughTabSpec {
}
