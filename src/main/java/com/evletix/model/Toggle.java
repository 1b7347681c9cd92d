package com.evletix.model;

/**
 * The result of a user call (login, register, password, exchange, task report) or a search hint.
 * The calls write a success flag and a message under other names than the screens read them:
 * success is also checked, the message is also desc and value.
 */
public class Toggle {

	/**
	 * One flag sits behind two accessor pairs: setSuccess is read back by isChecked. Renaming one
	 * side changes both.
	 */
	private boolean checked; // setSuccess, isSuccess
	/**
	 * setValue and setDesc overwrite each other. getValue and getMessage return whichever ran
	 * last.
	 */
	private String value; // message: setDesc, getMessage
	private String title;
	private String subtitle; // search keyword, read as getKeyword
	private String session; // read as getToken

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isSuccess() {
		return checked;
	}

	public void setSuccess(boolean success) {
		this.checked = success;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMessage() {
		return value;
	}

	public void setDesc(String desc) {
		this.value = desc;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getKeyword() {
		return subtitle;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getToken() {
		return session;
	}
}
