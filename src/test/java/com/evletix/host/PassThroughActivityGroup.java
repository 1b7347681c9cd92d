package com.evletix.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Lets the framework's real ActivityGroup run (its current activity is its manager's). */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class PassThroughActivityGroup extends RealActivityParent {
}
