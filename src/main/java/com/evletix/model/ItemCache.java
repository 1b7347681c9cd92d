package com.evletix.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A comment or a reply. The parser writes the server's names, the screens read other names for the
 * same slots (see each field). One comment is kept per id (see obtain), and equality follows that
 * id.
 */
public class ItemCache {

	/**
	 * Keyed by the Integer given to obtain, which is separate from the id field. Nothing here
	 * removes entries.
	 */
	private static Map<Integer, ItemCache> cache = new HashMap<Integer, ItemCache>();

	private String id; // "commentid"/"talkid", read as getName
	private String description; // user name, set as setUserName
	private String tag; // score, set as setScore
	private String remark; // content, set as setContent
	private String note; // time, set as setTime
	private String label; // up votes, set as setUpNum
	private String color; // "1" when voted up, set as setUpStat
	private String extra; // down votes, set as setDownNum
	private String type; // "1" when voted down, set as setDownStat
	private String path; // replies, set as setTalkNum
	private String talkStat;

	/**
	 * Hands out one comment per id; the same id always gives the same object.
	 */
	public static synchronized ItemCache obtain(Integer key) {
		ItemCache item = cache.get(key);
		if (item == null) {
			// A new comment has no id until setId is called, and until then it equals only itself.
			item = new ItemCache();
			cache.put(key, item);
		}
		return item;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the comment id.
	 */
	public String getName() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUserName(String userName) {
		this.description = userName;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setScore(String score) {
		this.tag = score;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setContent(String content) {
		this.remark = content;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setTime(String time) {
		this.note = time;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setUpNum(String upNum) {
		this.label = upNum;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setUpStat(String upStat) {
		this.color = upStat;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setDownNum(String downNum) {
		this.extra = downNum;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDownStat(String downStat) {
		this.type = downStat;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTalkNum(String talkNum) {
		this.path = talkNum;
	}

	/**
	 * Only ever written here; this class has no getter for it.
	 */
	public void setTalkStat(String talkStat) {
		this.talkStat = talkStat;
	}

	// comments without an id (the user's own, before a reload) are equal only to themselves
	@Override
	public boolean equals(Object o) {
		// Two distinct objects with the same id are equal even when they sit under different cache
		// keys.
		if (this == o) {
			return true;
		}
		return id != null && o instanceof ItemCache && id.equals(((ItemCache) o).id);
	}

	/**
	 * Kept in line with equals: the same id gives the same hash, and a comment without an id uses
	 * its identity hash. Changing the id with setId while the comment is in a HashSet or is a map
	 * key loses it there.
	 */
	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}
}
