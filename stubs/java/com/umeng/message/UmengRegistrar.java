// Stand-in for the Umeng push SDK's UmengRegistrar: asks the PushAgent stand-in for the registration id.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
	public static String getRegistrationId(Context context) {
		return PushAgent.getInstance(context).getRegistrationId();
	}
}
