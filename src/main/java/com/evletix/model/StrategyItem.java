/*
 * Holds one strategy guide of an app as three plain strings (title, short description and full
 * content), each set and read through its own accessor pair with no checks.
 */
package com.evletix.model;

/**
 * A game strategy (guide) of an app.
 */
public class StrategyItem {

	private String title;
	private String description;
	private String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
