package com.evletix.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's activity shadow answers getParent() from a field of its own, so an activity that a
 * TabActivity hosts (attached to it by the framework's LocalActivityManager) gets null; this one
 * answers with the parent the framework attached.
 */
@Implements(Activity.class)
public class PassThroughActivityParent extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		// mParent is the framework's own field, set when LocalActivityManager attaches a child; it
		// is not public, so it is read reflectively.
		Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
		// Activities the framework never attached keep the shadow's answer.
		return parent != null ? parent : super.getParent();
	}
}
