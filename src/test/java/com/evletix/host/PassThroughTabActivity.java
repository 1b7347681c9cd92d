package com.evletix.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Lets the framework's real TabActivity run in place of Robolectric's fake one. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class PassThroughTabActivity extends PassThroughActivityGroup {
}
