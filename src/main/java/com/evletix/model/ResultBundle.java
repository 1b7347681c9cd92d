/*
 * Holds an app's detail text in plain string fields and its related apps, gifts, keywords and
 * strategies in lists that grow through the add methods and are read back through the getters.
 */
package com.evletix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail of an app beside its SoftItem: description, activity, tags, and the gifts, keywords,
 * strategies and apps that go with it.
 */
public class ResultBundle {

	private String desc; // description
	private String url; // activity memo
	private String icon; // activity title
	private String link; // activity url
	private String tag; // activity detail
	private String title;
	private String remark; // tags
	/**
	 * Each list starts empty rather than null, so readers can loop over it even when nothing was
	 * added.
	 */
	private List<SoftItem> softs = new ArrayList<SoftItem>();
	private List<GiftItem> gifts = new ArrayList<GiftItem>();
	private List<String> keywords = new ArrayList<String>();
	private List<StrategyItem> strategies = new ArrayList<StrategyItem>();

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Returns the list itself rather than a copy, so later additions show through it and changes
	 * made to it change this bundle.
	 */
	public List<SoftItem> getSofts() {
		return softs;
	}

	/**
	 * Appends in call order with no duplicate check, so adding one SoftItem twice lists it twice.
	 */
	public void addSoft(SoftItem soft) {
		softs.add(soft);
	}

	public List<GiftItem> getGifts() {
		return gifts;
	}

	public void addGift(GiftItem gift) {
		gifts.add(gift);
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	public List<StrategyItem> getStrategies() {
		return strategies;
	}

	public void addStrategy(StrategyItem strategy) {
		strategies.add(strategy);
	}
}
