/*
 * Describes one software entry, with its display drawables, and keeps a static registry of entries
 * keyed by id. The synchronized getOrCreate returns the registered record for an id. Otherwise it
 * creates one, registers it and remembers it as lastCreated. compareTo orders records by name. The
 * registry map and lastCreated are static, so every caller shares them. setInstances swaps in the
 * map that later getOrCreate calls read and fill.
 */
package com.evletix.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SoftRecord implements Serializable,Comparable{

	/**
	 * Compares names with String.compareTo, so "Alpha" sorts before "Beta". Anything that is not a
	 * SoftRecord, null included because instanceof is false for null, gives -1. This record's name
	 * must be set, or the call throws NullPointerException.
	 */
	public int compareTo(Object o) {
		return (o instanceof SoftRecord && o != null) ? getName().compareTo(((SoftRecord)o).getName()) : -1;
	}

	private static final long serialVersionUID = -3928832861296252415L;

	private Integer id;
	
	private String name;
	
	private String category;
	
	private String description;
	
	private Drawable icon;
	
	private Drawable banner;
	
	private String packageName;
	
	private SoftItem softItem;
	
	/**
	 * Changes only when getOrCreate builds a new record or setLastCreated is called. A lookup that
	 * finds an existing record leaves it as it was.
	 */
	private static SoftRecord lastCreated = null;
	
	/**
	 * Shared by every caller. Because a HashMap accepts a null key, getOrCreate(null) registers a
	 * record under null.
	 */
	private static Map<Integer,SoftRecord> instances = new HashMap<Integer, SoftRecord>();
	
	String label;
	
	private String tag;

	/**
	 * Example: the first getOrCreate(5) builds a record with id 5, stores it and makes it
	 * lastCreated. A second getOrCreate(5) returns that same object and leaves lastCreated
	 * unchanged.
	 */
	public static synchronized SoftRecord getOrCreate(Integer id) {
		SoftRecord record;
		if(instances.containsKey(id)) {
			record = instances.get(id);
		}else {
			lastCreated = new SoftRecord();
			lastCreated.setId(id);
			instances.put(id, lastCreated);
			record = lastCreated;
		}
		return record;
	}
	/**
	 * Returns the registry map itself, so changes made through it affect later getOrCreate
	 * lookups.
	 */
	public static Map<Integer, SoftRecord> getInstances() {
		return instances;
	}
	
	public static void setInstances(Map<Integer, SoftRecord> instances) {
		SoftRecord.instances = instances;
	}
	public SoftItem getSoftItem() {
		return softItem;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public void setSoftItem(SoftItem softItem) {
		this.softItem = softItem;
	}
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Drawable getBanner() {
		return banner;
	}
	public void setBanner(Drawable banner) {
		this.banner = banner;
	}
	public Drawable getIcon() {
		return icon;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	public static SoftRecord getLastCreated() {
		return lastCreated;
	}
	public static void setLastCreated(SoftRecord lastCreated) {
		SoftRecord.lastCreated = lastCreated;
	}
	public static long getSerialVersionUid() {
		return serialVersionUID;
	}
}
