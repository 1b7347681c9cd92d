package com.evletix.util;

/**
 * Module ids of the market server's page modules. They are the same codes as EventCodes, under
 * which the list fragments read the parsed module map.
 */
public class ModuleIds {
	/** Banner ads (gallery). */
	public static final String ADVERT_BANNER = EventCodes.code1001;
	/** The four head-image ads. */
	public static final String ADVERT_IMAGES = EventCodes.code1002;
	/**
	 * Every id is equal to its EventCodes code. Changing a code there changes the module id here
	 * too.
	 */
	public static final String ADVERT_EXTRA = EventCodes.code1003;
	/** The four column ads, image and caption. */
	public static final String ADVERT_ICONS = EventCodes.code1101;
	public static final String ADVERT_LIST = EventCodes.code1701;
	/** A flat app list. */
	public static final String SOFT_LIST = EventCodes.code1201;
	/** Grouped app lists. */
	public static final String TEXT_LIST = EventCodes.code1202;
	public static final String TEXT_LINKS = EventCodes.code1203;
	public static final String CATEGORY_LIST = EventCodes.code1501;
	/** The apps of a category page (page template type 8). */
	public static final String CATEGORY_APPS = EventCodes.code801;
}
