// Stand-in for the Umeng push SDK's push message class.
package com.umeng.message.entity;

public class UMessage {
	/** Custom payload, JSON text. */
	public String custom;
	/** Title. */
	public String title;
	/** Notification builder id. */
	public int builder_id;
}
