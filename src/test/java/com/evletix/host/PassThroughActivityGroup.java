package com.evletix.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Lets the framework's real ActivityGroup run, its children attached to it (see PassThroughActivityParent). */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class PassThroughActivityGroup extends PassThroughActivityParent {
}
