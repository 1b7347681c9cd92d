// Stand-in for the Umeng push SDK's push message class (obfuscated name kept as the app imports it).
package com.umeng.message.a;

public class a_2 {
	/** Custom payload, JSON text. */
	public String r;
	/** Title. */
	public String k;
	/** Notification builder id. */
	public int x;
}
