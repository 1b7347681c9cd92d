/*
 * Holds the descriptive text of one software listing: title, description, link, author, date,
 * size, version, category, tags, language, price, icon and screenshot. Every field is a String
 * with a plain getter and setter. Nothing is validated or converted, so size, date and price stay
 * in whatever text form the caller supplies. Unset fields read as null. A fixed serialVersionUID
 * lets instances pass through Java serialization.
 */
package com.evletix.model;

import java.io.Serializable;

/**
 * @category 软件信息实体类
 */
public class AppInfo2  implements Serializable {

	/**
	 * 序列化版本id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 标题
	 */
	private String title;
	/**
	 * 描述
	 */
	private String description;
	/**
	 * 链接URL
	 */
	private String url;
	/**
	 * 作者
	 */
	private String author;
	/**
	 * 发布日期
	 */
	private String date;
	/**
	 * 软件大小
	 */
	private String size;
	/**
	 * 软件版本
	 */
	private String version;
	/**
	 * 软件分类
	 */
	private String category;
	/**
	 * 软件标签
	 */
	private String tags;
	/**
	 * 语言
	 */
	private String language;
	/**
	 * 价格
	 */
	private String price;
	
	/** 应用小图标 */
	private String icon;
	
	/** 应用截图 */
	private String screenshot;

	    public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Icon and screenshot are kept as strings here, unlike SoftRecord, which holds its images as
	 * Drawable objects.
	 */
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getScreenshot() {
		return screenshot;
	}

	public void setScreenshot(String screenshot) {
		this.screenshot = screenshot;
	}

	
	
}
