package com.evletix.model;

/**
 * The text to share: a subject, the text for most targets and the text for Bluetooth.
 */
public class ShareData {

	/**
	 * Plain public fields with no defaults; any of them is null until set.
	 */
	public String tag; // subject
	public String title; // text
	public String content; // text for Bluetooth
}
