package com.evletix.model;

/**
 * A daily task of the user. The server fields are kept under other names (see MarketApi.parseTask);
 * the comment on each field gives the server key and the other names.
 */
public class ConfigInfo {

	private String name; // task id ("taskid"), also read as getId
	private String code; // task name ("taskname")
	private String type; // gold ("gold")
	private String path; // experience ("exp")
	private String size; // task memo ("taskmemo")
	private String md5; // task type ("type")
	private String url; // task icon ("taskicon")
	private String remark; // done flag ("sign"), also read as getIconUrl, getState and getStatus

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Same slot as getName, the task id.
	 */
	public String getId() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * The icon goes into url, which has no getter here.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * getIconUrl, getState and getStatus all return the done flag, not the icon.
	 */
	public String getIconUrl() {
		return remark;
	}

	public String getState() {
		return remark;
	}

	public String getStatus() {
		return remark;
	}
}
