package com.evletix.model;

import android.content.Context;

import com.evletix.application.MyApp;
import com.evletix.download.UserAccountStore;
import com.evletix.util.PreferenceHelper;

/**
 * The logged-in user. The current one is kept as a single instance loaded from the preferences
 * (PreferenceHelper.saveUser clears it, so the next getInstance reads the saved values). Several
 * slots are written and read under other names; the comment on each field gives the preference
 * key it is saved under and the other names.
 */
public class PersonInfo {

	private static PersonInfo instance;

	private String userId; // "userId"
	private String userName; // "userAccount": setAccount, getAccount
	private String birthday; // "pwd": setPassword, getPassword
	private String email; // "userName": setNick, getNickname
	private String province; // "birth": setBirth
	private String level; // "sex": setSex
	private String score; // "address"
	private String flag; // "gold": getCoinNum
	private String status; // "exp"
	private String deviceId; // "qq"
	private String token; // "bindingphone"
	private String school; // "pwdquestion": setQuestion
	private String hobby; // "pwdanswer": setAnswer
	private String sign; // "isprotected": setHasSecurity
	private String avatar; // "headIcon": setHeadIcon
	private String address; // "hasNewMsg": setHasNewMsg, getNewMsgFlag
	private String sessionKey; // "userPhone": setUserPhone
	private String idCard; // "consigneename": setConsigneeName
	private String remark; // "consigneeaddress": setConsigneeAddress
	private String title; // "consigneephone": setConsigneePhone

	/**
	 * Loads from the preferences only while no instance is held. Later calls return the same
	 * object until clearInstance or saveUser drops it, so changes to it are seen by every caller.
	 */
	public static synchronized PersonInfo getInstance(Context context) {
		if (instance == null) {
			instance = PreferenceHelper.getInstance(context).loadUser(context);
		}
		return instance;
	}

	/**
	 * Loads the saved user at start. With no saved login, the account that UserAccountStore keeps
	 * on the SD card is restored and saved again.
	 */
	public static synchronized void loadInstance() {
		Context context = MyApp.getInstance();
		PreferenceHelper helper = PreferenceHelper.getInstance(context);
		PersonInfo info = helper.loadUser(context);
		String stored = UserAccountStore.readUserAccount();
		// A login in the preferences always wins; the card copy is used only when no user id was
		// loaded.
		if (info.getUserId() == null && stored != null) {
			// same order as UserAccountStore.saveUserAccount writes
			String[] v = stored.split(",", -1);
			// Any other count is ignored, including a record with a comma inside a value (a
			// nickname "a,b" gives 16 parts); an id that is empty or the text "null" also means no
			// account.
			if (v.length == 15 && !"".equals(v[0]) && !"null".equals(v[0])) {
				// Several setters fill alias slots: v[2] is read back by getPassword, v[3] by
				// getNickname, v[8] by getCoinNum, v[10] by getNewMsgFlag.
				info.setUserId(v[0]);
				info.setUserName(v[1]);
				info.setBirthday(v[2]);
				info.setEmail(v[3]);
				info.setSign(v[4]);
				info.setLevel(v[5]);
				info.setSchool(v[6]);
				info.setHobby(v[7]);
				info.setFlag(v[8]);
				info.setStatus(v[9]);
				info.setAddress(v[10]);
				info.setSessionKey(v[11]);
				info.setIdCard(v[12]);
				info.setTitle(v[13]);
				info.setRemark(v[14]);
				// saveUser clears the held instance, so instance is assigned only after it;
				// assigning first would leave the next getInstance to reload.
				helper.saveUser(info);
			}
		}
		// Runs whether or not anything was restored, replacing any instance loaded earlier.
		instance = info;
	}

	public static synchronized void clearInstance() {
		instance = null;
	}

	// true when the other user is missing or has another user id
	public boolean isDifferentUser(PersonInfo other) {
		if (other == null) {
			return true;
		}
		// Two users without an id count as the same; no field but the id is compared.
		return userId == null ? other.userId != null : !userId.equals(other.userId);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAccount() {
		return userName;
	}

	public void setAccount(String account) {
		this.userName = account;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getPassword() {
		return birthday;
	}

	public void setPassword(String password) {
		this.birthday = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNickname() {
		return email;
	}

	public void setNick(String nick) {
		this.email = nick;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setBirth(String birth) {
		this.province = birth;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setSex(String sex) {
		this.level = sex;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getCoinNum() {
		return flag;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public void setQuestion(String question) {
		this.school = question;
	}

	public String getHobby() {
		return hobby;
	}

	public void setHobby(String hobby) {
		this.hobby = hobby;
	}

	public void setAnswer(String answer) {
		this.hobby = answer;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setHasSecurity(String hasSecurity) {
		this.sign = hasSecurity;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setHeadIcon(String headIcon) {
		this.avatar = headIcon;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getNewMsgFlag() {
		return address;
	}

	public void setHasNewMsg(String hasNewMsg) {
		this.address = hasNewMsg;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setUserPhone(String userPhone) {
		this.sessionKey = userPhone;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public void setConsigneeName(String consigneeName) {
		this.idCard = consigneeName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setConsigneeAddress(String consigneeAddress) {
		this.remark = consigneeAddress;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setConsigneePhone(String consigneePhone) {
		this.title = consigneePhone;
	}
}
