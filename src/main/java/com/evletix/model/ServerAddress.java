package com.evletix.model;

/**
 * A record of the user's gold flow. The parser writes it under other names than the log screen
 * reads (see each field).
 */
public class ServerAddress {

	private String path; // memo, read as getDetail
	private String protocol; // gold amount ("goldflow"), read as getAmount
	private String query; // time ("datetime"), read as getTime
	private String port; // "0" for gold spent ("flag"), read as getType
	private String ip;

	public void setPath(String path) {
		this.path = path;
	}

	public String getDetail() {
		return path;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * The amount is kept as text and not parsed.
	 */
	public String getAmount() {
		return protocol;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getTime() {
		return query;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * Returns the raw flag string; only "0" is given a meaning here (gold spent), and no other
	 * value is checked.
	 */
	public String getType() {
		return port;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
