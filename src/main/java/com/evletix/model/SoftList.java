package com.evletix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the index page: one special entry, or a pair of entries.
 */
public class SoftList {

	private boolean enabled; // a special entry ("ifbig" is "1")
	/**
	 * Always starts empty and is never null; with no setter, callers fill it through getItems.
	 */
	private List<SoftDetail> items = new ArrayList<SoftDetail>();

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<SoftDetail> getItems() {
		return items;
	}
}
