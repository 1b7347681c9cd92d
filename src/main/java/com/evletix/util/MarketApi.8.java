package com.evletix.util;

import android.content.Context;

import com.maa.android.agent.instrumentation.Instrumented;
import com.evletix.activity.RecreationActivity;
import com.evletix.application.MyApp;
import com.evletix.http.JsonWrapper;
import com.evletix.manager.DownloadTask2;
import com.evletix.manager.SoftCache;
import com.evletix.model.ConfigInfo;
import com.evletix.model.PersonInfo;
import com.evletix.model.ServerAddress;
import com.evletix.model.SoftDetail;
import com.evletix.model.SoftItem;
import com.evletix.model.SoftList;
import com.evletix.model.Tag;
import com.evletix.model.Toggle;
import com.evletix.model.UserInfo;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class MarketApi {

	public static final boolean offlineMode = false;
	public static final boolean testMode = false;

	public static final String CHANNEL_CODE_11 = "11";
	public static final String marketCode = "801";

	public static final String CHECK_TYPE_UPDATE = "1";
	public static final String PLATFORM_TYPE = "849";
	public static final String FILES_ROOT_PATH = "/data/data/com.evletix/files/";
	public static final String SYSTEM_DIR = EVLETIX_ROOT_DIR + "system/";

	/**
	 * Loads one page of gold history. Besides returning the entries, it stores the server's
	 * goldtotal in the saved user's flag, so calling it also refreshes the cached gold balance.
	 */
	public List<ServerAddress> getGoldFlows(final Context context,  int pageNo, int pageSize) throws Exception {
		List<ServerAddress> list = new ArrayList<ServerAddress>();
		String remoteUrl = getStoreUrl(context) + "marketThreeUser/task";

		try {
			JSONObject jsonObj = buildBaseParams(context);
			jsonObj.put("pageindex", String.valueOf(pageNo));
			jsonObj.put("pagesize",String.valueOf(pageSize));
			String dataStr = requestFromNetwork(context, remoteUrl,
					"goldFlow", jsonObj);
			Logger.logDebug("datamode", "getUserGold:" + dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);

			if (!wrapper.hasError()) {
	
				// The total is read before goldList, so a response without goldtotal throws and
				// fails the whole call.
				String goldTotal = wrapper.get("goldtotal").toString();
				PersonInfo user = PreferenceHelper.getInstance(context).loadUser(context);
				user.setFlag(goldTotal);
				PreferenceHelper.getInstance(context).saveUser(user);
				wrapper = new JsonWrapper(wrapper.get("goldList").toString());

				if (wrapper.isArray()) {
					JSONArray arr = wrapper.getJsonArray();

					// An entry that fails to parse is dropped silently and the remaining entries
					// are still read.
					for (int i = 0; i < arr.length(); i++) {
						try {
							ServerAddress address = parseGoldFlow(arr
									.getJSONObject(i));
                            address.setIp("0");

							if (address != null) {
								list.add(address);
							}
						} catch (Exception e) {
						}
					}
				}
			}
			return list;
		} catch (JSONException e) {
			Logger.logDebug("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logDebug("网络数据有误");
			throw new Exception(e);
		}
	}

	private ServerAddress parseGoldFlow(JSONObject json) throws JSONException {
		ServerAddress address = new ServerAddress();

		if (!json.isNull("memo")) {
			String memo = json.getString("memo");
			address.setPath(memo);
		}
		if (!json.isNull("goldflow")) {
			String goldflow = json.getString("goldflow");
			address.setProtocol(goldflow);
		}
		if (!json.isNull("datetime")) {
			String datetime = json.getString("datetime");
			address.setQuery(datetime);
		}
		if (!json.isNull("flag")) {
			String flag = json.getString("flag");
			address.setPort(flag);
		}

		return address;
	}

	/**
	 * Fetches the task list and rebuilds MyApp.appStates keyed by task type, so a later task of
	 * the same type replaces an earlier one in the map while both stay in the returned list.
	 */
	public List<ConfigInfo> getTaskList(Context context) throws Exception {
		List<ConfigInfo> list = new ArrayList<ConfigInfo>();
		String remoteUrl = getStoreUrl(context) + "marketThreeUser/task";

		try {
			String dataStr = requestFromNetwork(context, remoteUrl, "taskList",
					buildBaseParams(context));
			Logger.logDebug("datamode", "getUserTaskList:" + dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);

			if (!wrapper.hasError()) {
				wrapper = new JsonWrapper(wrapper.get("taskList").toString());
				// The map is cleared only on a successful response, so an error leaves the
				// previous states in place.
				if(MyApp.appStates!=null)
				MyApp.appStates.clear();
				if (wrapper.isArray()) {
					JSONArray arr = wrapper.getJsonArray();

					for (int i = 0; i < arr.length(); i++) {
						JSONObject json = arr.getJSONObject(i);
						try {
							ConfigInfo info = parseTask(json);
							list.add(info);
							MyApp.appStates.put(info.getMd5(), info);
						} catch (Exception e) {
						}
					}
				}
			}
			return list;
		} catch (JSONException e) {
			Logger.logDebug("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logDebug("网络数据有误");
			throw new Exception(e);
		}
	}

	/**
	 * The server fields are stored in ConfigInfo fields with unrelated names: the type goes into
	 * md5 and the sign into remark. reportTask reads them back under the same mapping.
	 */
	private ConfigInfo parseTask(JSONObject json) throws JSONException {
		ConfigInfo info = new ConfigInfo();

		if (!json.isNull("taskid")) {
			info.setName(json.getString("taskid"));
		}
		if (!json.isNull("taskname")) {
			info.setCode(json.getString("taskname"));
		}
		if (!json.isNull("gold")) {
			info.setType(json.getString("gold"));
		}
		if (!json.isNull("exp")) {
			info.setPath(json.getString("exp"));
		}
		if (!json.isNull("taskmemo")) {
			info.setSize(json.getString("taskmemo"));
		}
		if (!json.isNull("type")) {
			info.setMd5(json.getString("type"));
		}
		if (!json.isNull("taskicon")) {
			info.setUrl(json.getString("taskicon"));
		}
		if (!json.isNull("sign")) {
			info.setRemark(json.getString("sign"));
		}

		return info;
	}

	public List<SoftItem> getTaskDownList(Context context, int pageNo,
			int pageSize) throws Exception {

		List<SoftItem> list = new ArrayList<SoftItem>();
		String remoteUrl = getStoreUrl(context) + "marketThreeUser/task";

		try {
			JSONObject jsonobj = buildBaseParams(context);
			jsonobj.put("pageindex",String.valueOf(pageNo));
			jsonobj.put("pagesize",String.valueOf(pageSize));
			String dataStr = requestFromNetwork(context, remoteUrl,
					"taskDownList", jsonobj);
			Logger.logDebug("datamode", "getTaskDownList:" + dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);

			if (!wrapper.hasError()) {

				wrapper = new JsonWrapper(wrapper.get("softList").toString());

				if (wrapper.isArray()) {
					JSONArray arr = wrapper.getJsonArray();
					// The download flags and counter are reset only for the first page, so later
					// pages add to the counts from earlier ones.
					if (MyApp.itemFlags != null&&0==pageNo) {
						MyApp.itemFlags.clear();
						MyApp.counter = 0;
					}
					for (int i = 0; i < arr.length(); i++) {
						try {

							SoftItem item = parseSoftItem(arr.getJSONObject(i));
							// An item counts as already handled when the cache reports its version
							// as status 5 or already holds its channel; the counter tracks how
							// many such items were seen across the loaded pages.
							if (SoftCache.getInstance(context).isStatus5Id(
									item.getVersion())
									|| SoftCache.containsSoftItem(item
											.getChannel())) {
								MyApp.counter++;
								MyApp.itemFlags.put(item, true);
							} else {
								MyApp.itemFlags.put(item, false);
							}
							list.add(item);
						} catch (Exception e) {
						}
					}
				}
			}
			return list;
		} catch (JSONException e) {
			Logger.logDebug("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logDebug("网络数据有误");
			throw new Exception(e);
		}
	}

	/**
	 * Reports a finished task. The memo depends on the task type: "1" is a download task, "7" a
	 * named task, and any other type is treated as a daily task.
	 */
	public Toggle reportTask(Context context, ConfigInfo task, String success,
			String productid, String totalnum) throws Exception {
		Toggle item = null;
		String remoteUrl = getStoreUrl(context) + "marketThreeUser/task";
		try {
			JSONObject jsonobj = buildBaseParams(context);
			jsonobj.put("taskid", task.getName());
			jsonobj.put("gold", task.getType());
			jsonobj.put("exp", task.getPath());
			jsonobj.put("productid", productid);
			jsonobj.put("totalnum", totalnum);
			
			String memo = "完成每日任务" + task.getCode();
			if("1".equals(task.getMd5()))
				memo = "完成一个下载任务";
			else if("7".equals(task.getMd5()))
				memo = "完成任务" + task.getCode();
		
			jsonobj.put("memo", memo);
			jsonobj.put("type", task.getMd5());
			jsonobj.put("success", success);
			String dataStr = requestFromNetwork(context, remoteUrl,
					"taskreport", jsonobj);
			Logger.logDebug("datamode", "doTaskReport:" + dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);
			// Returns null when the server reports an error; otherwise desc goes into the value
			// and ret into the title.
			if (!wrapper.hasError()) {
				item = new Toggle();
				item.setValue(wrapper.get("desc").toString());
				item.setTitle(wrapper.get("ret").toString());
			}
		} catch (JSONException e) {
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			throw new Exception(e);
		}
		return item;
	}


	/**
	 * Download reporting never throws: any failure is logged to file and the call simply returns.
	 */
	public void reportDownload(Context context, DownloadTask2 task,String type) {

		String remoteUrl = getStoreUrl(context)
				+ "marketThreeDownload/search";
		try {
			JSONObject jsonobj = null;
			jsonobj = buildBaseParams(context);
			jsonobj.put("productid", task.getId());
			jsonobj.put("sessionid", task.getTempPath());
			jsonobj.put("type",type);
			jsonobj.put("markettype", task.getSummary());
			String remoteDataStr = requestFromNetwork(context, remoteUrl,
					"downReport", jsonobj);
			Logger.logDebug("test", "downReport:" + remoteDataStr);

		} catch (JSONException e) {
			FileManager.logException("downreport", e);
			e.printStackTrace();
		} catch (Exception e) {
			FileManager.logException("downreport", e);
			e.printStackTrace();
		}
	}

	public List<UserInfo> getExchangeList(Context context, int pageNo,
			int pageSize) throws Exception {
		List<UserInfo> list = new ArrayList<UserInfo>();
		String remoteUrl = getStoreUrl(context) + "marketThreeUser/exchange";

		try {
			JSONObject jsonObj = buildBaseParams(context);
			jsonObj.put("pageindex", String.valueOf(pageNo));
			jsonObj.put("pagesize",String.valueOf(pageSize));
			String dataStr = requestFromNetwork(context, remoteUrl,
					"exchangelist", jsonObj);
			Logger.logDebug("datamode", "getUserExchangeList:" + dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);

			if (!wrapper.hasError()) {

				wrapper = new JsonWrapper(wrapper.get("exchangelist")
						.toString());
				if (wrapper.isArray()) {
					JSONArray arr = wrapper.getJsonArray();

					for (int i = 0; i < arr.length(); i++) {
						try {
							UserInfo userInfo = parseExchange(arr
									.getJSONObject(i));

							list.add(userInfo);
						} catch (Exception e) {
						}
					}
				}
			}
			return list;
		} catch (JSONException e) {
			Logger.logDebug("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			Logger.logDebug("网络数据有误");
			throw new Exception(e);
		}
	}

	/**
	 * Returns null when the entry has no id, and no other field is read in that case. Each field
	 * is cast to String, so a value of another JSON type throws and the caller skips that entry.
	 */
	private UserInfo parseExchange(JSONObject json) throws JSONException {
		UserInfo userInfo = null;
		if (!json.isNull("id")) {
			String malltid = (String) json.get("id");
			userInfo = new UserInfo();
			userInfo.setNickName(malltid);
		}
		if (userInfo != null) {
			if (!json.isNull("malltitle")) {
				userInfo.setAvatarUrl((String) json.get("malltitle"));
			}
			if (!json.isNull("mallicon")) {
				userInfo.setPhone((String) json.get("mallicon"));
			}
			if (!json.isNull("mallgold")) {
				userInfo.setEmail((String) json.get("mallgold"));
			}
			if (!json.isNull("mallmemo")) {
				userInfo.setAddress((String) json.get("mallmemo"));
			}
			if (!json.isNull("mallexplain")) {
				userInfo.setCity((String) json.get("mallexplain"));
			}
			if (!json.isNull("awardsurplus")) {
				userInfo.setProvince((String) json.get("awardsurplus"));
			}
			if (!json.isNull("status")) {
				userInfo.setCountry((String) json.get("status"));
			}
			if (!json.isNull("exchangetype")) {
				userInfo.setZipCode((String) json.get("exchangetype"));
			}
		}
		return userInfo;
	}

	/**
	 * Returns null on a server error. When ret is not "1" the result is unchecked and carries no
	 * desc or key.
	 */
	public Toggle exchangeMall(Context context, String id,
			String exchangetype,String telephone) throws Exception {
		Toggle item = null;
		String remoteUrl = getStoreUrl(context) + "marketThreeUser/exchange";
		try {
			JSONObject jsonobj = buildBaseParams(context);
			jsonobj.put("mallid", id);
			jsonobj.put("exchangetype", exchangetype);
			jsonobj.put("telephone", telephone);
			String dataStr = requestFromNetwork(context, remoteUrl,
					"mallexchange", jsonobj);
			Logger.logDebug("datamode", "doMallExChange params :"+jsonobj);
			Logger.logDebug("datamode", "doMallExChange:" + dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);
			if (!wrapper.hasError()) {
				item = new Toggle();
				String success = wrapper.get("ret").toString();

				if ("1".equals(success)) {
					item.setChecked(true);
					item.setValue(wrapper.get("desc").toString());
					item.setTitle(wrapper.get("key").toString());
				} else {
					item.setChecked(false);
				}
			}
		} catch (JSONException e) {
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			throw new Exception(e);
		}

		return item;
	}
	
	
	
	/**
	 * Every failure except a JSON one is rethrown with the same generic network message and the
	 * cause is discarded.
	 */
	public void reportUserHabit(Context context,  String msgCode, String appCount,
			 String APPCode,  String type) throws Exception {
		String remoteUrl = getStoreUrl(context)
				+ "marketThreeUser/count";

		try {
			JSONObject jsonObj = buildBaseParams(context);

			jsonObj.put("positioncode", msgCode);
			jsonObj.put("number",appCount);
			jsonObj.put("contentid", APPCode);
			jsonObj.put("markettype", type);

			String dataStr = requestFromNetwork(context, remoteUrl,
					"upflow", jsonObj);
			Logger.logDebug("datamode", "---reportUserhabit--dataStr:"+dataStr);
		} catch (JSONException e2) {
			Logger.logError("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			throw new Exception("网络数据有误");
		}

	}
	
	
	public static final boolean loggingEnabled = true;

	/**
	 * The cache key includes the page index and size, so each page is cached on its own.
	 */
	public List<SoftList> getFindList(Context context,int pageIndex,int pageSize) throws Exception {

		String remoteUrl = getStoreUrl(context) + "marketThreeUser/find";
		List<SoftList> list = new ArrayList<SoftList>();
		JSONObject jsonObj = null;
		StringBuilder postfix = new StringBuilder("");
		jsonObj = buildBaseParams(context);
		// The page values are sent as numbers here, while the other paged requests send them as
		// strings.
		postfix.append("findList" + "&pageIndex=" + pageIndex + "&pageSize="
				+ pageSize);
		jsonObj.put("pageindex", pageIndex);
		jsonObj.put("pagesize", pageSize);

		String dataStr = fetchWithCache(context, remoteUrl, "findList", postfix,
				jsonObj);
		Logger.logDebug("datamode", "---reportUserhabit--dataStr:"+dataStr);
		
	    list = parseFindList(dataStr, context);
		return list;

	}
	
	/**
	 * Builds SoftList groups from the findlist array: a special entry (ifbig "1") becomes a group
	 * of one, any other entry is grouped with the entry after it. Entries that fail to parse are
	 * logged and skipped without stopping the loop.
	 */
	List<SoftList> parseFindList(String findListString, Context context)
			throws Exception {

		List<SoftList> findList = new ArrayList<SoftList>();
		try {
			JsonWrapper wrapper = new JsonWrapper(findListString);
			if (!wrapper.hasError()) { // 没有错误
				SoftList specialProject;
				if (!wrapper.getJsonObject().isNull("ifPk")) {

					// The flag is enabled only when ifPk is exactly "0"; when the key is null the
					// previous value of pkEnabled is kept.
					RecreationActivity.pkEnabled = "0".equals(wrapper
							.getJsonObject().getString("ifPk"));
				}
				wrapper = new JsonWrapper(wrapper.get("findlist").toString());
				if (wrapper.isArray()) {
					JSONArray arr = wrapper.getJsonArray();
					for (int i = 0; i < arr.length(); i++) {
						SoftDetail item;
						SoftDetail first;
						boolean isSpecial;
						JSONObject json;
						try {
							json = arr.getJSONObject(i);
							specialProject = new SoftList();
							isSpecial = false;
							// A missing ifbig counts as non-special, so the entry goes through the
							// pairing branch.
							if (!json.isNull("ifbig")) {
								isSpecial = "1".equals(json.getString("ifbig"));
							}
							specialProject.setEnabled(isSpecial);
							if (isSpecial) { // 专题
								item = parseIndexItem(json);
								if (item != null) {
									specialProject.getItems().add(item);
									findList.add(specialProject);
								}
							} else {
								if ((first = parseIndexItem(json)) != null) {
									// the entry is paired with the one after it
									item = parseIndexItem(arr.getJSONObject(++i));
									if ("1".equals(item.getMd5())) {
										i--;
										continue;
									} else if (item != null) {
										specialProject.getItems().add(first);
										specialProject.getItems().add(item);
										findList.add(specialProject);
									} else {
										// When the partner entry parses to null, the index is
										// advanced again so the pair and the entry after it are
										// all skipped.
										i++;
										continue;
									}
								} else {
									// throws when there is no following entry
									arr.getJSONObject(i + 1);
									if (!json.isNull("ifbig")
											&& !"1".equals(json.getString("ifbig"))) {
										// A null entry whose ifbig is present and not "1" also
										// skips the two entries after it; one with ifbig missing
										// or "1" skips none.
										i += 2;
									}
									continue;
								}
							}
						} catch (Exception e1) {
							if (loggingEnabled)
								e1.printStackTrace();
							continue;
						}

					}
				}
			}
		} catch (JSONException e) {
			Logger.logError("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			throw new Exception("网络数据有误");
		}
		return findList;
	}
	
	/**
	 * The index page is cached under the single key "indexpage", whatever the page contents.
	 */
	public List<SoftDetail> getIndexPage(Context context) throws Exception {

		String remoteUrl = getStoreUrl(context) + "marketThreeUser/find";

		JSONObject jsonObj = null;
		List<SoftDetail> list = new ArrayList<SoftDetail>();
		try {

			StringBuilder postfix = new StringBuilder("");

			jsonObj = buildBaseParams(context);
			postfix.append("indexpage");
			String dataStr = fetchOrCache(context, remoteUrl, "indexpage", postfix,
					jsonObj);
			Logger.logDebug("datamode", "---reportUserhabit--dataStr:"+dataStr);
			JsonWrapper wrapper = new JsonWrapper(dataStr);

			if (!wrapper.hasError()) { // 没有错误

				wrapper = new JsonWrapper(wrapper.get("indexpage")
						.toString());

				if (wrapper.isArray()) {
					JSONArray arr = wrapper.getJsonArray();

					for (int i = 0; i < arr.length(); i++) {
						try {
							SoftDetail item = parseIndexItem(arr
									.getJSONObject(i));
							if (item != null) {
								list.add(item);
							}
						} catch (Exception e1) {
						}
					}
				}
			}
		} catch (JSONException e) {
			Logger.logError("JSON输入参数有误");
			throw new Exception("JSON输入参数有误");
		} catch (Exception e) {
			throw new Exception("网络数据有误");
		}
		return list;
	}

	/**
	 * Maps one index entry onto SoftDetail fields, keyed by enterType, which is stored as the
	 * update time. Returns null when enterType is missing, when any JSON read fails, or when the
	 * type's required content is absent.
	 */
	private SoftDetail parseIndexItem(JSONObject json) {
		SoftDetail item = new SoftDetail();
		Tag tag;
		try {
			if (json.isNull("enterType")) {
				item = null;
			} else {
				item.setUpdateTime(json.getString("enterType"));
				if (!json.isNull("title")) {
					String title = json.getString("title"); // title
					item.setPublisher(title);
				}
				if (!json.isNull("date")) {
					String date = json.getString("date"); // 功能列表时间
					item.setVersion(date);
				}
				if (!json.isNull("pictureurl")) {
					String pictureurl = json.getString("pictureurl"); // pictureurl
					item.setLanguage(pictureurl);
				}
				if (!json.isNull("content")) {
					String content = json.getString("content"); // 标题内容
					item.setPlatform(content);
				}
				if (!json.isNull("memo")) {
					String memo = json.getString("memo"); // 说明内容
					item.setDownloadUrl(memo);
				}
				if (!json.isNull("ifbig")) {
					String ifbig = json.getString("ifbig"); // Big
					item.setMd5(ifbig);

				}
				if (!json.isNull("futitle")) {
					String futitle = json.getString("futitle"); // futitle
					item.setCategory(futitle);
				}
				if (!json.isNull("name")) {
					String name = json.getString("name"); // name
					item.setDetail(name);

				}

				// An F1-1 entry must carry a parsable softitem object, otherwise the whole entry
				// is dropped.
				if ("F1-1".equals(item.getUpdateTime())) {
					SoftItem softItem = parseSoftItem(json.getJSONObject("softitem"));
					if (softItem != null) {
						item.setSoftItem(softItem);
					} else {
						return null; // 没有item项目Item
					}
				} else if ("F5-1".equals(item.getUpdateTime())) {
					if (!json.isNull("icon")) {
						String icon = json.getString("icon");
						item.setSummary(icon);
					}
					if (!json.isNull("name")) {
						String name = json.getString("name");
						item.setDetail(name);
					}
				} else if ("F4-2".equals(item.getUpdateTime())) {
					if (!json.isNull("name")) {
						String name = json.getString("name");
						item.setDetail(name);
					}
					if (!json.isNull("link")) {
						String link = json.getString("link");
						item.setSummary(link);
					}
				} else if ("F6-1".equals(item.getUpdateTime())) {
					if (!json.isNull("name")) {
						String name = json.getString("name");
						item.setDetail(name);
					}
					if (!json.isNull("link")) {
						String link = json.getString("link");
						item.setSummary(link);
					}
				} else if ("F6-2".equals(item.getUpdateTime())) {
					// An F6-2 entry is kept only if newslist is an array with at least one news
					// item that parses; otherwise it returns null.
					if (!json.isNull("newslist")) {
						String newslist = json.getString("newslist");
						JsonWrapper wrapper = new JsonWrapper(newslist);
						if (wrapper.isArray()) {
							JSONArray arr = wrapper.getJsonArray();
							for (int i = 0; i < arr.length(); i++) {
								if ((tag = parseNewsItem(arr.getJSONObject(i))) != null) {
									if (item.getScreenshots() == null) {
										item.setScreenshots(new ArrayList<Tag>());
									}
									item.getScreenshots().add(tag);
								}
							}
							if (item.getScreenshots() == null
									|| item.getScreenshots().size() <= 0) { // 没有一个有效的新闻项目
								return null;
							}
						} else {
							return null;
						}
					} else {
						return null;
					}
				}
			}
		} catch (JSONException e) {
			item = null;
		}
		return item;
	}

	/**
	 * Copies the news fields onto a Tag; returns null only if reading a present field throws a
	 * JSONException.
	 */
	private Tag parseNewsItem(JSONObject json) {
		Tag tag = new Tag();
		try {
			if (!json.isNull("title")) {
				String title = json.getString("title"); // title
				tag.setKey(title);
			}
			if (!json.isNull("imgurl")) {
				String imgurl = json.getString("imgurl"); // imgurl
				tag.setValue(imgurl);
			}
			if (!json.isNull("link")) {
				String link = json.getString("link"); // link
				tag.setColor(link);

			}
			if (!json.isNull("memo")) {
				String memo = json.getString("memo"); // memo
				tag.setLabel(memo);
			}
		} catch (JSONException e) {
			tag = null;
		}
		return tag;
	}

}
