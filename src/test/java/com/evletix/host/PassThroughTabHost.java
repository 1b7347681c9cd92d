/*
 * Makes a TabHost built during layout run the framework's real constructor, so the real TabHost
 * sets up its own state and its tabs can start activities through LocalActivityManager.
 */
package com.evletix.host;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Lets the framework's real TabHost run, so its tab activities start through LocalActivityManager. */
@Implements(TabHost.class)
public class PassThroughTabHost extends ShadowViewGroup {
	/**
	 * Robolectric injects the TabHost being constructed, and the real constructor below is invoked
	 * on that object.
	 */
	@RealObject
	private TabHost real;

	@Implementation
	protected void __constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// Forwards all four arguments unchanged to TabHost's four-argument constructor, so the
		// attributes from the layout still apply.
		Shadow.invokeConstructor(TabHost.class, real,
				ClassParameter.from(Context.class, context),
				ClassParameter.from(AttributeSet.class, attrs),
				ClassParameter.from(int.class, defStyleAttr),
				ClassParameter.from(int.class, defStyleRes));
	}
}
