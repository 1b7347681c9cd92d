// Part of the stand-in for the market server (see MarketServer): the actions the client posts to
// marketThreeUnion/market and marketThreeDownload/search: version check and app updates, module
// pages, adverts, categories, wallpapers, search, app detail, gifts, comments, download reports,
// topics and PK votes.
package marketstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import marketstub.MarketServer.Refusal;
import marketstub.MarketServer.Request;

final class UnionActions {
    /** The module ids of the module pages (ModuleIds in the client). */
    static final List<String> ADVERT_MODULES = Arrays.asList("1001", "1002", "1003", "1101", "1701");
    static final String SOFT_LIST = "1201";
    static final String TEXT_LIST = "1202";
    static final String TEXT_LINKS = "1203";
    static final String CATEGORY_LIST = "1501";

    private final Catalogue cat;
    private final Store store;

    private UnionActions(MarketServer server) {
        this.cat = server.cat;
        this.store = server.store;
    }

    static void register(MarketServer s) {
        final UnionActions a = new UnionActions(s);
        s.on("versionCheck", "", r -> a.versionCheck(r));
        s.on("checkUpdate", "apklist", r -> a.checkUpdate(r));
        s.on("pageModuleData", "modulelist", r -> a.pageModuleData(r));
        s.on("modulePageData", "productlist", r -> a.modulePageData(r));
        s.on("pageTempletData", "softlist", r -> a.pageTempletData(r));
        s.on("advertiseList", "pslist", r -> a.advertiseList(r));
        s.on("categoryList", "category", r -> a.categoryList(r));
        s.on("categoryAppList", "appList", r -> a.categoryAppList(r));
        s.on("wallPaperCateList", "wpcatelist", r -> a.wallPaperCateList());
        s.on("wallPaperList", "wplist", r -> a.wallPaperList(r));
        s.on("bigSearch", "softlist", r -> a.search(r, false));
        s.on("smallSearch", "softlist", r -> a.search(r, true));
        s.on("searchKey", "searchKeys", r -> a.searchKey(r));
        s.on("searchBoxRecommend", "searchlist", r -> a.searchBoxRecommend(r));
        s.on("softDetail", "activity,security,recomment", r -> a.softDetail(r));
        s.on("giftDetail", "", r -> a.giftDetail(r));
        s.on("getGift", "", r -> a.getGift(r));
        s.on("commentList", "commentlist", r -> a.commentList(r));
        s.on("commentTalkList", "talklist", r -> a.commentTalkList(r));
        s.on("addComment", "", r -> a.addComment(r));
        s.on("addCommentTalk", "", r -> a.addCommentTalk(r));
        s.on("reportSoft", "", r -> a.reportSoft(r));
        s.on("queryDown", "", r -> a.queryDown(r));
        s.on("downReport", "", r -> a.downReport(r));
        s.on("agreementCount", "", r -> a.count("agreementCount" + r.s("Type")));
        s.on("specialList", "special", r -> a.specialList(r));
        s.on("specialAppList", "softlist", r -> a.specialAppList(r));
        s.on("adAppList", "aslist", r -> a.adAppList(r));
        s.on("pkInfoList", "pklist", r -> a.pkList(r, true));
        s.on("pkWinList", "pklist", r -> a.pkList(r, false));
        s.on("pkVote", "pkproductlist", r -> a.pkVote(r));
    }

    // ---- start-up and updates

    private JSONObject versionCheck(Request r) {
        String device = r.s("deviceid");
        if (device.length() == 0) {
            device = "D" + Store.md5(r.s("imei") + "|" + r.s("imsi") + "|" + r.s("mac") + "|" + r.s("model")).substring(0, 15);
        }
        List<String> titles = Json.strings(cat.data.optJSONArray("titles"));
        JSONObject o = Json.merge(MarketServer.ok(), Json.o("deviceid", device, "cdnsdkused", "0",
                "titleone", titles.get(0), "titletwo", titles.get(1), "titlethird", titles.get(2), "titlefour", titles.get(3),
                "shareurl", cat.page("share", "market") + "?", "pkshare2", cat.page("share", "pk2") + "?",
                "pkshare3", cat.page("share", "pk3") + "?", "gifturl", cat.page("gifts", "all"),
                "sysconf", Json.merge(Json.o("company", Json.s(cat.market, "company")), cat.data.optJSONObject("sysconf"))));
        Store.User u = store.byAccount(r.s("account"));
        if (u != null && u.pwd.equals(r.s("password"))) {
            Json.merge(o, Json.o("userinfo", store.userJson(u), "hasnewmsg", store.hasUnread(u) ? "1" : "0"));
        }
        String version = Json.s(cat.market, "version");
        if (r.s("appstorever").length() > 0 && compareVersions(version, r.s("appstorever")) > 0) {
            Json.put(o, "update", Json.o("update", "1", "tip", "发现新版本 " + version,
                    "productid", Json.s(cat.market, "productid"), "version", version,
                    "versionid", Json.s(cat.market, "versionid"), "apkurl", cat.apk("market-" + version),
                    "marketid", r.s("marketid"), "memo", Json.s(cat.market, "memo"),
                    "softsize", Catalogue.mb(cat.market.optInt("kb")), "softupdatetime", Json.s(cat.market, "date"),
                    "apkname", Json.s(cat.market, "apkname"), "appname", Json.s(cat.market, "appname")));
        }
        return o;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? MarketServer.number(x[i].replaceAll("\\D", "")) : 0)
                    - (i < y.length ? MarketServer.number(y[i].replaceAll("\\D", "")) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** The catalogue apps whose version is newer than the installed one the client lists. */
    private JSONObject checkUpdate(Request r) {
        List<JSONObject> updates = new ArrayList<JSONObject>();
        for (JSONObject installed : Json.objects(r.params.optJSONArray("apklist"))) {
            for (JSONObject app : cat.all("apps")) {
                if (Json.s(app, "pkg").equals(Json.s(installed, "apkname"))
                        && app.optInt("code") > MarketServer.number(Json.s(installed, "versioncode"))) {
                    String id = Json.s(app, "id");
                    updates.add(Json.o("productid", id, "softversion", Json.s(app, "ver"), "apkname", Json.s(app, "pkg"),
                            "iconurl", cat.img("icon", "app" + id), "apksize", Catalogue.mb(app.optInt("kb")),
                            "signmd5", Apk.signMd5(Json.s(app, "pkg")), "markettype", Catalogue.MARKET_TYPE, "downurl", cat.apk(id)));
                }
            }
        }
        return Json.merge(MarketServer.ok(), Json.o("apklist", updates));
    }

    // ---- module pages (home tabs) and template lists

    private JSONObject pageOf(Request r) throws Refusal {
        JSONObject page = cat.data.optJSONObject("pages").optJSONObject(r.s("pageid"));
        if (page == null) {
            throw new Refusal("页面不存在");
        }
        return page;
    }

    /** The page's app list: by score, or newest first. */
    private List<JSONObject> pageApps(JSONObject page) {
        List<JSONObject> apps = cat.all("apps");
        final boolean byDate = "date".equals(Json.s(page, "sort"));
        Collections.sort(apps, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int d = byDate ? Json.s(b, "date").compareTo(Json.s(a, "date")) : b.optInt("score") - a.optInt("score");
                return d != 0 ? d : store.hits(Json.s(b, "id")) - store.hits(Json.s(a, "id"));
            }
        });
        return apps;
    }

    /** The page's groups (one per category), paged over their apps and grouped again. */
    private List<JSONObject> pageGroups(JSONObject page, Request r) {
        List<String[]> entries = new ArrayList<String[]>();
        for (String cateId : Json.strings(page.optJSONArray("groups"))) {
            for (JSONObject app : cat.appsIn(cateId)) {
                entries.add(new String[] {cateId, Json.s(app, "id")});
            }
        }
        Map<String, List<JSONObject>> byGroup = new LinkedHashMap<String, List<JSONObject>>();
        for (String[] e : r.page(entries)) {
            if (!byGroup.containsKey(e[0])) {
                byGroup.put(e[0], new ArrayList<JSONObject>());
            }
            byGroup.get(e[0]).add(cat.soft(cat.get("apps", e[1])));
        }
        List<JSONObject> groups = new ArrayList<JSONObject>();
        for (Map.Entry<String, List<JSONObject>> g : byGroup.entrySet()) {
            groups.add(Json.o("groupname", Json.s(cat.get("categories", g.getKey()), "name"), "groupid", g.getKey(),
                    "groupmore", "更多", "softlist", g.getValue()));
        }
        return groups;
    }

    private List<JSONObject> topCategories() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : cat.children(Catalogue.GAMES)) {
            list.add(cat.category(c, true));
        }
        for (JSONObject c : cat.children("801")) {
            list.add(cat.category(c, true));
        }
        return list;
    }

    private List<JSONObject> moduleData(JSONObject page, String moduleId, Request r) {
        if (ADVERT_MODULES.contains(moduleId)) {
            return cat.ads(r.s("pageid") + "/" + moduleId);
        } else if (SOFT_LIST.equals(moduleId)) {
            return cat.softs(r.page(pageApps(page)));
        } else if (TEXT_LIST.equals(moduleId) || TEXT_LINKS.equals(moduleId)) {
            return pageGroups(page, r);
        } else if (CATEGORY_LIST.equals(moduleId)) {
            return topCategories();
        }
        return new ArrayList<JSONObject>();
    }

    private JSONObject pageModuleData(Request r) throws Refusal {
        JSONObject page = pageOf(r);
        List<JSONObject> modules = new ArrayList<JSONObject>();
        for (String moduleId : Json.strings(page.optJSONArray("modules"))) {
            modules.add(Json.o("moduleid", moduleId, "moduledatalist", moduleData(page, moduleId, r)));
        }
        return Json.merge(MarketServer.ok(), Json.o("pagename", Json.s(page, "name"), "modulelist", modules));
    }

    /** The next pages of one module of a module page. */
    private JSONObject modulePageData(Request r) throws Refusal {
        JSONObject page = pageOf(r);
        String moduleId = r.s("moduleid");
        List<JSONObject> list = Json.strings(page.optJSONArray("modules")).contains(moduleId)
                && !ADVERT_MODULES.contains(moduleId) ? moduleData(page, moduleId, r) : new ArrayList<JSONObject>();
        return Json.merge(MarketServer.ok(), Json.o("productlist", list));
    }

    /** Template lists reached from adverts: templetid names a topic, ad source, category or wallpaper category. */
    private JSONObject pageTempletData(Request r) throws Refusal {
        String type = r.s("entertype");
        String ref = r.id("templetid");
        JSONObject o = MarketServer.ok();
        if ("7".equals(type)) {
            cat.need("categories", ref, "壁纸分类");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject wp : r.page(cat.wallpapersIn(ref))) {
                list.add(cat.wallpaper(wp));
            }
            return Json.merge(o, Json.o("softlist", list));
        } else if ("8".equals(type)) {
            cat.need("categories", ref, "分类");
            List<JSONObject> children = cat.children(ref);
            String selected = r.id("pageid");
            if (cat.get("categories", selected) == null || !children.contains(cat.get("categories", selected))) {
                selected = children.isEmpty() ? ref : Json.s(children.get(0), "id");
            }
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject c : children) {
                JSONObject entry = Json.o("pagename", Json.s(c, "name"), "pageid", Json.s(c, "id"));
                if (Json.s(c, "id").equals(selected)) {
                    Json.put(entry, "productlist", cat.softs(r.page(cat.appsIn(selected))));
                }
                list.add(entry);
            }
            return Json.merge(o, Json.o("softlist", list));
        } else if ("9".equals(type) || "10".equals(type)) {
            cat.need("categories", ref, "分类");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject c : cat.children(ref)) {
                list.add(Json.o("groupname", Json.s(c, "name"), "groupid", Json.s(c, "id"), "groupmore", "更多",
                        "softlist", cat.softs(r.page(cat.appsIn(Json.s(c, "id"))))));
            }
            return Json.merge(o, Json.o("softlist", list));
        }
        JSONObject special = cat.get("specials", ref);
        JSONObject source = cat.data.optJSONObject("adsources").optJSONObject(ref);
        List<JSONObject> apps;
        if (special != null) {
            apps = cat.apps(special.optJSONArray("apps"));
            Json.merge(o, Json.o("memo", Json.s(special, "memo"), "iconurl", cat.img("banner", "special" + ref)));
        } else if (source != null) {
            apps = cat.apps(source.optJSONArray("apps"));
        } else {
            apps = cat.appsIn(Json.s(cat.need("categories", ref, "内容"), "id"));
        }
        return Json.merge(o, Json.o("softlist", cat.softs(r.page(apps))));
    }

    private JSONObject advertiseList(Request r) {
        List<JSONObject> positions = new ArrayList<JSONObject>();
        for (JSONObject p : Json.objects(r.params.optJSONArray("pslist"))) {
            positions.add(Json.o("position", Json.s(p, "position"), "adlist", cat.ads(Json.s(p, "position"))));
        }
        return Json.merge(MarketServer.ok(), Json.o("pslist", positions));
    }

    // ---- categories and wallpapers

    /** depth 0: the category's children with theirs ("chirds"); otherwise its children alone. */
    private JSONObject categoryList(Request r) throws Refusal {
        String cateId = r.id("cateid");
        List<JSONObject> children = new ArrayList<JSONObject>();
        if (cateId.length() == 0) {
            children.add(cat.get("categories", Catalogue.GAMES));
            children.add(cat.get("categories", "801"));
        } else {
            children = cat.children(Json.s(cat.need("categories", cateId, "分类"), "id"));
        }
        boolean deep = MarketServer.number(r.s("depth")) == 0;
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : children) {
            list.add(cat.category(c, deep));
        }
        return Json.merge(MarketServer.ok(), Json.o("category", list));
    }

    private JSONObject categoryAppList(Request r) throws Refusal {
        String cateId = Json.s(cat.need("categories", r.id("cateid"), "分类"), "id");
        return Json.merge(MarketServer.ok(), Json.o("appList", cat.softs(r.page(cat.appsIn(cateId)))));
    }

    private JSONObject wallPaperCateList() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : cat.children(Catalogue.WALLPAPERS)) {
            list.add(cat.wallpaperCategory(c));
        }
        return Json.merge(MarketServer.ok(), Json.o("wpcatelist", list));
    }

    private JSONObject wallPaperList(Request r) throws Refusal {
        String cateId = r.id("wpcateid");
        cateId = cateId.length() == 0 ? Catalogue.WALLPAPERS : Json.s(cat.need("categories", cateId, "壁纸分类"), "id");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject wp : r.page(cat.wallpapersIn(cateId))) {
            list.add(cat.wallpaper(wp));
        }
        return Json.merge(MarketServer.ok(), Json.o("wplist", list));
    }

    // ---- search

    /** Apps whose name holds the keyword; a search (withTags) also takes apps with it as a tag. */
    private List<JSONObject> matches(String keyword, String cateId, boolean withTags) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        String key = keyword.trim().toLowerCase();
        for (JSONObject app : cat.all("apps")) {
            if (key.length() > 0 && (Json.s(app, "name").toLowerCase().contains(key)
                    || withTags && Arrays.asList(Json.s(app, "tags").toLowerCase().split(" ")).contains(key))
                    && (cateId.length() == 0 || cat.inCategory(app, cateId))) {
                list.add(app);
            }
        }
        return cat.byHits(list);
    }

    private JSONObject search(Request r, boolean inCategory) {
        store.countUp(inCategory ? "smallSearch" : "bigSearch");
        String cateId = inCategory && cat.get("categories", r.id("cateid")) != null ? r.id("cateid") : "";
        return Json.merge(MarketServer.ok(), Json.o("softlist", cat.softs(r.page(matches(r.s("keyword"), cateId, true)))));
    }

    /** Suggestions: hot words, then app names, that hold the keyword. */
    private JSONObject searchKey(Request r) {
        String key = r.s("keyword").trim().toLowerCase();
        Set<String> words = new LinkedHashSet<String>();
        for (JSONObject hot : cat.list("hotwords")) {
            if (key.length() > 0 && Json.s(hot, "key").toLowerCase().contains(key)) {
                words.add(Json.s(hot, "key"));
            }
        }
        for (JSONObject app : matches(key, "", false)) {
            words.add(Json.s(app, "name"));
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String word : r.page(new ArrayList<String>(words))) {
            list.add(Json.o("key", word));
        }
        return Json.merge(MarketServer.ok(), Json.o("searchKeys", list));
    }

    private JSONObject searchBoxRecommend(Request r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject hot : r.page(cat.list("hotwords"))) {
            list.add(Json.o("keyword", Json.s(hot, "key"), "des", Json.s(hot, "des")));
        }
        return Json.merge(MarketServer.ok(), Json.o("searchlist", list));
    }

    // ---- app detail, gifts

    private JSONObject softDetail(Request r) throws Refusal {
        JSONObject app = cat.need("apps", r.id("productid"), "应用");
        String id = Json.s(app, "id");
        List<JSONObject> activity = new ArrayList<JSONObject>();
        for (JSONObject ac : cat.all("activities")) {
            if (id.equals(Json.s(ac, "app"))) {
                activity.add(Json.o("type", "0", "memo", Json.s(ac, "memo"), "title", Json.s(ac, "title"),
                        "url", cat.page("activity", Json.s(ac, "id")), "detail", Json.s(ac, "text")));
            }
        }
        for (JSONObject st : cat.all("strategies")) {
            if (id.equals(Json.s(st, "app"))) {
                activity.add(Json.o("type", "1", "memo", Json.s(st, "memo"), "title", Json.s(st, "title"),
                        "url", cat.page("strategy", Json.s(st, "id"))));
            }
        }
        for (JSONObject g : cat.all("gifts")) {
            if (id.equals(Json.s(g, "app"))) {
                activity.add(Json.o("type", "2", "memo", cat.img("icon", "app" + id), "title", Json.s(g, "name"),
                        "url", cat.page("gifts", Json.s(g, "id")), "detail", cat.gift(g, r.user())));
            }
        }
        List<JSONObject> security = new ArrayList<JSONObject>();
        security.add(Json.o("name", "安全", "type", "1", "memo", "已通过安全检测"));
        security.add("1".equals(Json.s(app, "ads")) ? Json.o("name", "有广告", "type", "0", "memo", "应用内含有广告")
                : Json.o("name", "无广告", "type", "1", "memo", "应用内没有广告"));
        security.add(Json.o("name", "官方", "type", "1", "memo", Json.s(app, "author") + " 官方发布"));
        List<JSONObject> related = cat.appsIn(Json.s(cat.get("categories", Json.s(app, "cate")), "parent"));
        related.remove(app);
        return Json.merge(Json.merge(MarketServer.ok(), cat.soft(app)), Json.o("star", Json.s(app, "score"),
                "memo", Json.s(app, "memo"), "imgsurl", cat.screenshots(id), "tags", Json.s(app, "tags"),
                "activity", activity, "security", security,
                "recomment", cat.softs(related.subList(0, Math.min(4, related.size())))));
    }

    private JSONObject giftDetail(Request r) throws Refusal {
        return Json.merge(MarketServer.ok(), cat.gift(cat.need("gifts", r.id("giftid"), "礼包"), r.user()));
    }

    /** A gift code, handed out once per user and gift while the gift lasts; a second try is refused. */
    private JSONObject getGift(Request r) throws Refusal {
        Store.User u = r.needUser();
        JSONObject gift = cat.need("gifts", r.id("giftid"), "礼包");
        if (u.giftCodes.containsKey(Json.s(gift, "id"))) {
            throw new Refusal("您已领取过该礼包");
        }
        if (store.giftsTaken(Json.s(gift, "id")) >= gift.optInt("count")) {
            throw new Refusal("礼包已领完");
        }
        return Json.merge(MarketServer.ok("领取成功"), Json.o("key", store.takeGift(gift, u)));
    }

    // ---- comments

    private JSONObject comment(Store.Comment c, Store.User viewer, boolean talk) {
        String me = viewer == null ? "" : viewer.id;
        return Json.o(talk ? "talkid" : "commentid", c.id, "username", c.user, "score", c.score, "content", c.text,
                "time", c.time, "upnum", c.up.size(), "upstat", c.up.contains(me) ? "1" : "0",
                "downnum", c.down.size(), "downstat", c.down.contains(me) ? "1" : "0",
                "talknum", c.talks.size(), "talkstat", "0");
    }

    private JSONObject commentList(Request r) throws Refusal {
        JSONObject app = cat.need("apps", r.id("productid"), "应用");
        List<Store.Comment> all = store.commentsOf(Json.s(app, "id"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Store.Comment c : r.page(all)) {
            list.add(comment(c, r.user(), false));
        }
        return Json.merge(MarketServer.ok(), Json.o("commentcount", all.size(), "commentlist", list));
    }

    private JSONObject commentTalkList(Request r) throws Refusal {
        Store.Comment c = store.comment(r.id("commentid"));
        if (c == null) {
            throw new Refusal("评论不存在");
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Store.Comment t : r.page(c.talks)) {
            list.add(comment(t, r.user(), true));
        }
        return Json.merge(MarketServer.ok(), Json.o("talklist", list));
    }

    private JSONObject addComment(Request r) throws Refusal {
        Store.User u = r.needUser();
        JSONObject app = cat.need("apps", r.id("productid"), "应用");
        if (r.s("content").trim().length() == 0) {
            throw new Refusal("评论内容不能为空");
        }
        store.addComment(Json.s(app, "id"), u, r.s("score"), r.s("content").trim());
        return MarketServer.ok("评论成功");
    }

    /** type "0" replies, "1" praises, "2" disagrees; a user praises or disagrees once per comment. */
    private JSONObject addCommentTalk(Request r) throws Refusal {
        Store.User u = r.needUser();
        Store.Comment c = store.comment(r.id("commentid"));
        if (c == null) {
            throw new Refusal("评论不存在");
        }
        String type = r.s("type");
        if ("1".equals(type) || "2".equals(type)) {
            if (c.up.contains(u.id) || c.down.contains(u.id)) {
                throw new Refusal("您已经评价过这条评论");
            }
            ("1".equals(type) ? c.up : c.down).add(u.id);
            return Json.merge(MarketServer.ok("1".equals(type) ? "点赞成功" : "已踩"), Json.o("key", ""));
        }
        String text = r.id("content");
        if (text.length() == 0) {
            throw new Refusal("回复内容不能为空");
        }
        store.addTalk(c, u, text);
        return Json.merge(MarketServer.ok("回复成功"), Json.o("key", ""));
    }

    // ---- reports

    private JSONObject reportSoft(Request r) throws Refusal {
        cat.need("apps", r.id("productid"), "应用");
        store.countUp("reportSoft");
        store.countUp("reportSoft " + r.s("reportdesc"));
        return MarketServer.ok("举报成功，我们会尽快处理");
    }

    private JSONObject queryDown(Request r) throws Refusal {
        cat.need("apps", r.id("productid"), "应用");
        store.countUp("queryDown");
        return Json.merge(MarketServer.ok(), Json.o("sessionID", store.nextSerial("DL")));
    }

    /** type "0": downloaded (counts toward the app's hits), "1": installed. */
    private JSONObject downReport(Request r) throws Refusal {
        JSONObject app = cat.need("apps", r.id("productid"), "应用");
        store.countUp("downReport" + r.s("type"));
        if ("0".equals(r.s("type"))) {
            store.download(Json.s(app, "id"));
        }
        return MarketServer.ok();
    }

    private JSONObject count(String key) {
        store.countUp(key);
        return MarketServer.ok();
    }

    // ---- topics, ad sources, PK

    private JSONObject specialList(Request r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject sp : r.page(cat.all("specials"))) {
            list.add(cat.special(sp));
        }
        return Json.merge(MarketServer.ok(), Json.o("special", list));
    }

    private JSONObject specialAppList(Request r) throws Refusal {
        JSONObject sp = cat.need("specials", r.id("sid"), "专题");
        return Json.merge(MarketServer.ok(), Json.o("memo", Json.s(sp, "memo"),
                "softlist", cat.softs(r.page(cat.apps(sp.optJSONArray("apps"))))));
    }

    /** Each requested ad source with its page of apps (paged by the entry's own pageindex/pagesize). */
    private JSONObject adAppList(Request r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject entry : Json.objects(r.params.optJSONArray("aslist"))) {
            String code = Json.s(entry, "adsourcecode");
            JSONObject source = cat.data.optJSONObject("adsources").optJSONObject(code);
            List<JSONObject> apps = source == null ? new ArrayList<JSONObject>() : cat.apps(source.optJSONArray("apps"));
            list.add(Json.o("adsourcecode", code, "softlist", cat.softs(new Request(entry, store).page(apps))));
        }
        return Json.merge(MarketServer.ok(), Json.o("aslist", list));
    }

    /** pkInfoList: the PKs open for votes; pkWinList: every PK, the decided ones first. */
    private JSONObject pkList(Request r, boolean open) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String wanted : open ? new String[] {"1"} : new String[] {"0", "1"}) {
            for (JSONObject pk : cat.all("pks")) {
                if (wanted.equals(Json.s(pk, "open"))) {
                    list.add(cat.pk(pk));
                }
            }
        }
        return Json.merge(MarketServer.ok(), Json.o("pklist", r.page(list)));
    }

    /** One vote per voter (user, else device) and PK while it is open. */
    private JSONObject pkVote(Request r) throws Refusal {
        JSONObject pk = cat.need("pks", r.id("pkid"), "PK");
        if (!"1".equals(Json.s(pk, "open"))) {
            throw new Refusal("PK 已结束");
        }
        String pkId = Json.s(pk, "id");
        int product = -1;
        JSONArray apps = pk.optJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if ((pkId + (i + 1)).equals(r.s("pkproductid"))) {
                product = i;
            }
        }
        if (product < 0) {
            throw new Refusal("参赛应用不存在");
        }
        String voter = r.s("userid").length() > 0 ? "u" + r.s("userid")
                : r.s("deviceid").length() > 0 ? "d" + r.s("deviceid") : "i" + r.s("imei");
        if (!store.vote(pk, product, voter)) {
            throw new Refusal("您已经投过票了");
        }
        JSONObject shown = cat.pk(pk);
        List<JSONObject> counts = new ArrayList<JSONObject>();
        for (JSONObject p : Json.objects(shown.optJSONArray("pkproductlist"))) {
            counts.add(Json.o("pkproductid", Json.s(p, "pkproductid"), "partakenum", Json.s(p, "partakenum")));
        }
        Json.put(shown, "pkproductlist", counts);
        return Json.merge(MarketServer.ok("投票成功"), shown);
    }
}
