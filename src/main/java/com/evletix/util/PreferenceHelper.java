/*
 * Singleton over the app's default SharedPreferences that stores first-run flags, free-form
 * strings, a search history, the user's profile fields and server addresses. It also clears
 * preferences and WebView files. Setters build an Editor and commit synchronously, mostly
 * returning commit's result; getters read with fixed defaults. The instance is always built from
 * MyApp.getInstance(), whatever context is passed, and that context lives in a static field that
 * getPrefs reads. saveUser and loadUser share a fixed key set, and clearCache keeps those keys.
 */
package com.evletix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.evletix.application.MyApp;
import com.evletix.model.PersonInfo;

import java.io.File;
import java.util.Map;
import java.util.Map.Entry;

public class PreferenceHelper{
	private static PreferenceHelper instance;
	/**
	 * Static, and set only by the constructor, so getPrefs needs getInstance to have run first.
	 */
	private static Context appContext ;
	private PreferenceHelper(Context context){
		this.appContext = context;
	}
	/**
	 * synchronized so concurrent first calls still create one instance; the context argument is
	 * not what gets stored.
	 */
	public synchronized static PreferenceHelper getInstance(Context context){
		if(instance == null){
			instance = new PreferenceHelper(MyApp.getInstance());
		}
		
		return instance;
	}
	
	private Editor getEditor(){
		return getPrefs().edit();
	}
	
	private static SharedPreferences getPrefs(){
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	} 
	
	public boolean setFirstEnter(boolean isFirst) {
		final Editor editor = getEditor();
		editor.putBoolean("KEY_FIRST_ENTER", isFirst);
		// commit writes synchronously and returns whether the value was saved.
		return editor.commit();
	}
	
	public boolean setFirstEnterSecondary(boolean isFirst) {
		final Editor editor = getEditor();
		editor.putBoolean("KEY_FIRST_ENTER1", isFirst);
		return editor.commit();
	}

	public boolean isFirstEnter() {
		// An unset key reads true, so this stays true until setFirstEnter(false) is committed.
		return getPrefs().getBoolean("KEY_FIRST_ENTER", true);
	}
	
	public boolean isFirstEnterSecondary() {
		return getPrefs().getBoolean("KEY_FIRST_ENTER1", true);
	}
	public boolean setFirstLauncher(boolean isFirst) {
		final Editor editor = getEditor();
		editor.putBoolean("KEY_FIRST_LAUNCHER", isFirst);
		return editor.commit();
	}

	public boolean isFirstLauncher() {
		return getPrefs().getBoolean("KEY_FIRST_LAUNCHER", true);
	}

	
	/**
	 * This method can only store true; clearCache removes the key, which makes
	 * isShareBeautyChannel read false again.
	 */
	public boolean setShareBeautyChannel() {
		final Editor editor = getEditor();
		editor.putBoolean("SHARE_BEAUTY_CHANNEL", true);
		return editor.commit();
	}
	
	public boolean isShareBeautyChannel() {
		return getPrefs().getBoolean("SHARE_BEAUTY_CHANNEL", false);
	}
	
	public String getValue(String key){
		// A missing key reads as an empty string.
		return getPrefs().getString(key, "");
	}
	
	public void removeValue(String key){
		final Editor editor = getEditor();
		editor.remove(key);
		editor.commit();
	}
	
	public synchronized void putValue(String key,String value){
		final Editor editor = getEditor();
		editor.putString(key, value);
		editor.commit();
	}
	
	public String getValueWithDefault(String key, Context context){
		// A missing key reads as "0" here rather than an empty string.
		return getPrefs().getString(key, "0");
	}
	
	/**
	 * Appends ";" plus the keyword, so entries are separated by ';' and the stored string begins
	 * with one. Blank keywords are skipped, as is any keyword already a substring of the history.
	 * Example: "" then "abc" stores ";abc"; adding "ab" is then skipped because ";abc" contains
	 * it. Returns true only when a write was committed.
	 */
	public  boolean addSearchHistory(String keyword){
		boolean flag = false;
		String history = getPrefs().getString("search_history", "");
		Editor editor = getEditor();
		if(!history.contains(keyword) && keyword.trim().length() > 0){
			editor.putString("search_history", (history+";"+keyword).trim());
			flag = editor.commit();
		}
		return flag;
	}
	
	public String getSearchHistory(){
		return getPrefs().getString("search_history", "");
	}
	public void clearSearchHistory(){
		Editor editor = getEditor();
		// Stores an empty string instead of removing the key.
		editor.putString("search_history", "");
		editor.commit();
	}

	/**
	 * Resets PersonInfo's cached instance first, then writes each getter under a fixed key.
	 * loadUser reads each key back into the matching setter, so the two methods must change
	 * together.
	 */
	public boolean saveUser(PersonInfo info) {
		PersonInfo.clearInstance();
		
		final Editor editor = getEditor();
		editor.putString("userAccount", info.getUserName());
		editor.putString("pwd", info.getBirthday());
		editor.putString("userId", info.getUserId());
		editor.putString("userName", info.getEmail());
		editor.putString("birth", info.getProvince());
		editor.putString("sex", info.getLevel());
		editor.putString("address", info.getScore());
		editor.putString("gold", info.getFlag());
		editor.putString("exp", info.getStatus());
		
		editor.putString("qq", info.getDeviceId());
		editor.putString("bindingphone", info.getToken());
		editor.putString("pwdquestion", info.getSchool());
		editor.putString("pwdanswer", info.getHobby());
		editor.putString("isprotected", info.getSign());
		editor.putString("headIcon", info.getAvatar());
		editor.putString("hasNewMsg", info.getAddress());
		editor.putString("userPhone", info.getSessionKey());
		
		editor.putString("consigneename", info.getIdCard());
		editor.putString("consigneeaddress", info.getRemark());
		editor.putString("consigneephone", info.getTitle());
		
		return editor.commit();
	}
	
	public PersonInfo loadUser(final Context context) {
		PersonInfo info = new PersonInfo();
		// Without a stored userId every field stays at PersonInfo's defaults. Otherwise missing
		// keys read as an empty string, except isprotected and hasNewMsg, which read "0".
		if(!"".equals(getPrefs().getString("userId", "")) ){
			info.setUserId(getPrefs().getString("userId", ""));
			info.setUserName(getPrefs().getString("userAccount", ""));
			info.setBirthday(getPrefs().getString("pwd", ""));
			info.setEmail(getPrefs().getString("userName", ""));
			info.setProvince(getPrefs().getString("birth", ""));
			info.setLevel(getPrefs().getString("sex", ""));
			info.setScore(getPrefs().getString("address", ""));
			info.setFlag(getPrefs().getString("gold", ""));
			info.setStatus(getPrefs().getString("exp", ""));
			
			info.setDeviceId(getPrefs().getString("qq", ""));
			info.setToken(getPrefs().getString("bindingphone", ""));
			info.setSchool(getPrefs().getString("pwdquestion", ""));
			info.setHobby(getPrefs().getString("pwdanswer", ""));
			info.setSign(getPrefs().getString("isprotected", "0"));
			info.setAvatar(getPrefs().getString("headIcon", ""));
			info.setAddress(getPrefs().getString("hasNewMsg", "0"));
			info.setSessionKey(getPrefs().getString("userPhone", ""));
			info.setIdCard(getPrefs().getString("consigneename",""));
			info.setRemark(getPrefs().getString("consigneeaddress",""));
			info.setTitle(getPrefs().getString("consigneephone",""));
		}
		
		return info;
	}
	
	/**
	 * 获取礼品中心的url
	 * @return
	 */
	public String getGiftUrl() {
		// Falls back to MarketApi.GIFTS_URL when nothing is stored.
		return getPrefs().getString("gifturl", MarketApi.GIFTS_URL);
	}
	
	
	/**
	 * 设置应用商店的地址
	 * @param ip
	 * @param port
	 */
	public boolean setStoreUrl(String ip, String port){
		final Editor editor = getEditor();
		editor.putString("ZmStoreUrl", "http://"+ip+":"+port+"/");
		return editor.commit();
	}
	
	/**
	 * 获取应用商店的url
	 * @return
	 */
	public String getStoreUrl(){
		// Falls back to the built-in store address when setStoreUrl was never called.
		return getPrefs().getString("ZmStoreUrl", "http://store.example/");
	}
	
	/**
	 * 设置userId
	 * @param userId
	 * @return
	 */
	public boolean setUserId(String userId) {
		final Editor editor = getEditor();
		editor.putString("userId", userId);
		return editor.commit();
	}
	
	/**
	 * 设置应用所属公司
	 */
	public boolean setAppCompany(String company) {
		final Editor editor = getEditor();
		editor.putString("app_company", company);
		return editor.commit();
	}
	
	/**
	 * 获取应用所属公司
	 */
	public String getAppCompany() {
		return getPrefs().getString("app_company", "");
	}
	
	
	/**
	 * 设置请求签名
	 */
	public boolean setReqSign(String reqSign) {
		final Editor editor = getEditor();
		editor.putString("req_sign", reqSign);
		return editor.commit();
	}
	
	/**
	 * 获取请求签名
	 */
	public String getReqSign() {
		return getPrefs().getString("req_sign", "");
	}
	
	/**
	 * 清除缓存
	 */
	public boolean clearCache() {
		Editor editor = getEditor();
		// Removes every key not in the keep list: the first-launch flag, the profile keys, the
		// update and version keys. A commit follows each removal.
		Map<String, ?> allValues = getPrefs().getAll();
		if(allValues != null){
			for(Entry<String, ?> entry : allValues.entrySet()){
				if(!entry.getKey().equals("KEY_FIRST_LAUNCHER")
						&& !entry.getKey().equals("userId")
						&& !entry.getKey().equals("userAccount")
						&& !entry.getKey().equals("pwd")
						&& !entry.getKey().equals("userName")
						&& !entry.getKey().equals("birth")
						&& !entry.getKey().equals("sex")
						&& !entry.getKey().equals("address")
						&& !entry.getKey().equals("zmMoney")
						&& !entry.getKey().equals("zmScore")
						&& !entry.getKey().equals("gold")
						&& !entry.getKey().equals("exp")
						&& !entry.getKey().equals("qq")
						&& !entry.getKey().equals("bindingphone")
						&& !entry.getKey().equals("pwdquestion")
						&& !entry.getKey().equals("pwdanswer")
						&& !entry.getKey().equals("isprotected")
						&& !entry.getKey().equals("headIcon")
						&& !entry.getKey().equals("hasNewMsg")
						&& !entry.getKey().equals("userPhone")
						&& !entry.getKey().equals("consigneename")
						&& !entry.getKey().equals("consigneeaddress")
						&& !entry.getKey().equals("consigneephone")
						&& !entry.getKey().equals("updatestatus")
						&& !entry.getKey().equals("updatetip")
						&& !entry.getKey().equals("updatememo")
						&& !entry.getKey().equals("updatesoftID")
						&& !entry.getKey().equals("updatenewversion")
						&& !entry.getKey().equals("updatenewversioncode")
						&& !entry.getKey().equals("versioncheck_status")
						&& !entry.getKey().equals("updateapkurl")
						&& !entry.getKey().equals("appstore_version")){
					editor.remove(entry.getKey());
					editor.commit();
				}
			}
		}
		
		// Deletes top-level entries of the app's cache and databases directories whose names
		// contain "webview"; the method returns true whatever the removals or deletes did.
		File cacheFile = new File("/data/data/com.evletix/cache");
		if(cacheFile.exists() && cacheFile.isDirectory()){
        	File[] cacheFiles = cacheFile.listFiles();
        	for (File file : cacheFiles) {
				if(file.getName().indexOf("webview") != -1){
					file.delete();
				}
			}
        }
        
        //清除WebView相关的数据库文件
        File WebviewCacheFile = new File("/data/data/com.evletix/databases");
        if(WebviewCacheFile.exists() && WebviewCacheFile.isDirectory()){
        	File[] Wfiles = WebviewCacheFile.listFiles();
        	for (File file : Wfiles) {
				if(file.getName().indexOf("webview") != -1){
					file.delete();
				}
			}
        }
        
		return true;
	}
	
	/**
	 * 设置lastTimeFlag
	 */
	public boolean setLastTimeFlag(String lastTimeFlag) {
		final Editor editor = getEditor();
		editor.putString("lastTimeFlag", lastTimeFlag);
		return editor.commit();
	}
	
	/**
	 * 获取lastTimeFlag
	 * @return lastTimeFlag
	 */
	public String getLastTimeFlag() {
		// A missing key reads as "0".
		return getPrefs().getString("lastTimeFlag", "0");
	}
	
	
	/**
	 * 设置 spaceTimeFlag
	 */
	public boolean setSpaceTimeFlag(String lastTimeFlag) {
		final Editor editor = getEditor();
		// Stores the argument under spaceTimeFlag, despite the parameter's name.
		editor.putString("spaceTimeFlag", lastTimeFlag);
		return editor.commit();
	}
	
	/**
	 * 获取 spaceTimeFlag
	 */
	public String getSpaceTimeFlag() {
		// A missing key reads as "24".
		return getPrefs().getString("spaceTimeFlag", "24");
	}
}
