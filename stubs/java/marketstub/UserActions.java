// Part of the stand-in for the market server (see MarketServer): the actions the client posts to
// marketThreeUser/{user,task,exchange,find,pk,plugin,count}: accounts, favourites, messages,
// gold, tasks, the exchange mall, the find (discovery) feed, PK feedback, plugins and counts.
package marketstub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import marketstub.MarketServer.Refusal;
import marketstub.MarketServer.Request;

final class UserActions {
    private final Catalogue cat;
    private final Store store;

    private UserActions(MarketServer server) {
        this.cat = server.cat;
        this.store = server.store;
    }

    static void register(MarketServer s) {
        final UserActions a = new UserActions(s);
        s.on("userRegister", "", r -> a.register(r));
        s.on("userLogin", "", r -> a.login(r));
        s.on("userInfo", "", r -> Json.merge(MarketServer.ok(), a.store.userJson(r.needUser())));
        s.on("modifyInfo", "", r -> a.modifyInfo(r));
        s.on("modifyPwd", "", r -> a.modifyPwd(r));
        s.on("passwardSafe", "", r -> a.passwordSafe(r));
        s.on("resetUserPwd", "", r -> a.resetPwd(r));
        s.on("showMyFavorite", "appList", r -> a.favourites(r));
        s.on("addMyFavorite", "", r -> a.addFavourite(r));
        s.on("deleteMyFavorite", "", r -> a.deleteFavourites(r));
        s.on("personMsgList", "messagelist", r -> a.messages(r));
        s.on("userMessageContent", "", r -> a.message(r));
        s.on("deleteMessage", "", r -> a.deleteMessage(r));
        s.on("goldFlow", "goldList", r -> a.goldFlow(r));
        s.on("taskList", "taskList", r -> a.taskList(r));
        s.on("taskDownList", "softList", r -> a.taskDownList(r));
        s.on("taskreport", "", r -> a.taskReport(r));
        s.on("exchangelist", "exchangelist", r -> a.exchangeList(r));
        s.on("mallexchange", "", r -> a.mallExchange(r));
        s.on("web", "webprizelist", r -> a.prizes(r));
        s.on("findList", "findlist", r -> a.findList(r));
        s.on("indexpage", "indexpage", r -> a.indexPage());
        s.on("strategyList", "strategyList", r -> a.strategyList(r));
        s.on("activityList", "activityList", r -> a.activityList(r));
        s.on("extraword", "extralist", r -> a.extraword(r));
        s.on("newList", "newList", r -> a.newList(r));
        s.on("findwallPaperList", "wplist", r -> a.wallpaperList(r));
        s.on("pictureList", "pictureList", r -> a.pictureList(r));
        s.on("findwallPaperCate", "wpClist", r -> a.wallpaperCategories());
        s.on("pkFeedBack", "", r -> a.pkFeedback(r));
        s.on("pluginList", "allPlugin", r -> a.plugins(r));
        s.on("upflow", "", r -> {
            a.store.countUp(r.s("positioncode"));
            return MarketServer.ok();
        });
    }

    // ---- accounts

    private JSONObject register(Request r) throws Refusal {
        String account = r.s("account").trim();
        if (account.length() == 0 || r.s("pwd").length() == 0) {
            throw new Refusal("账号和密码不能为空");
        }
        if (store.byAccount(account) != null) {
            throw new Refusal("该账号已被注册");
        }
        return Json.merge(MarketServer.ok("注册成功"), store.userJson(store.register(account, r.s("pwd"))));
    }

    /** The client sends md5(password) as pwd. */
    private JSONObject login(Request r) throws Refusal {
        Store.User u = store.byAccount(r.s("account").trim());
        if (u == null || !u.pwd.equals(r.s("pwd"))) {
            throw new Refusal("账号或密码错误");
        }
        return Json.merge(MarketServer.ok("登录成功"), store.userJson(u));
    }

    /** Keeps each field the request carries. */
    private JSONObject modifyInfo(Request r) throws Refusal {
        Store.User u = r.needUser();
        if (r.params.has("headicon")) {
            u.headicon = r.s("headicon");
        }
        if (r.params.has("nick")) {
            u.nick = r.s("nick");
        }
        if (r.params.has("sex")) {
            u.sex = r.s("sex");
        }
        if (r.params.has("birth")) {
            u.birth = r.s("birth");
        }
        if (r.params.has("userphone")) {
            u.phone = r.s("userphone");
        }
        if (r.params.has("consigneeaddress")) {
            u.consigneeAddress = r.s("consigneeaddress");
        }
        if (r.params.has("consigneename")) {
            u.consigneeName = r.s("consigneename");
        }
        if (r.params.has("consigneephone")) {
            u.consigneePhone = r.s("consigneephone");
        }
        return MarketServer.ok("修改成功");
    }

    private Store.User account(String account) throws Refusal {
        Store.User u = store.byAccount(account.trim());
        if (u == null) {
            throw new Refusal("账号不存在");
        }
        return u;
    }

    /** oldpwd and newpwd are MD5 digests. */
    private JSONObject modifyPwd(Request r) throws Refusal {
        Store.User u = account(r.s("account"));
        if (!u.pwd.equals(r.s("oldpwd"))) {
            throw new Refusal("原密码错误");
        }
        if (r.s("newpwd").length() == 0) {
            throw new Refusal("新密码不能为空");
        }
        u.pwd = r.s("newpwd");
        return MarketServer.ok("密码修改成功");
    }

    /** type "0" sets the security question and answer; any other type checks them and hands out a session. */
    private JSONObject passwordSafe(Request r) throws Refusal {
        Store.User u = account(r.s("account"));
        if ("0".equals(r.s("type"))) {
            if (r.s("question").length() == 0 || r.s("answer").trim().length() == 0) {
                throw new Refusal("密保问题和答案不能为空");
            }
            u.question = r.s("question");
            u.answer = r.s("answer").trim();
            return MarketServer.ok("密保设置成功");
        }
        if (u.question.length() == 0) {
            throw new Refusal("该账号未设置密保");
        }
        if (!u.question.equals(r.s("question")) || !u.answer.equals(r.s("answer").trim())) {
            throw new Refusal("密保问题或答案错误");
        }
        String session = store.nextSerial("S") + Store.md5(u.id + u.pwd).substring(0, 8);
        store.sessions.put(u.account, session);
        return Json.merge(MarketServer.ok("验证成功"), Json.o("session", session));
    }

    private JSONObject resetPwd(Request r) throws Refusal {
        Store.User u = account(r.s("useraccount"));
        String session = store.sessions.get(u.account);
        if (session == null || !session.equals(r.s("session"))) {
            throw new Refusal("验证已失效，请重新回答密保问题");
        }
        if (r.s("password").length() == 0) {
            throw new Refusal("新密码不能为空");
        }
        store.sessions.remove(u.account);
        u.pwd = r.s("password");
        return MarketServer.ok("密码重置成功");
    }

    // ---- favourites and messages

    private JSONObject favourites(Request r) throws Refusal {
        List<JSONObject> apps = new ArrayList<JSONObject>();
        for (String id : r.needUser().favourites) {
            apps.add(0, cat.get("apps", id));
        }
        return Json.merge(MarketServer.ok(), Json.o("appList", cat.softs(r.page(apps))));
    }

    private JSONObject addFavourite(Request r) throws Refusal {
        Store.User u = r.needUser();
        String id = Json.s(cat.need("apps", r.id("softid"), "应用"), "id");
        if (!u.favourites.add(id)) {
            throw new Refusal("已收藏过该应用");
        }
        return MarketServer.ok("收藏成功");
    }

    private JSONObject deleteFavourites(Request r) throws Refusal {
        Store.User u = r.needUser();
        int removed = 0;
        for (JSONObject item : Json.objects(r.params.optJSONArray("list"))) {
            removed += u.favourites.remove(Json.s(item, "softid")) ? 1 : 0;
        }
        return MarketServer.ok("已删除 " + removed + " 个收藏");
    }

    private JSONObject messages(Request r) throws Refusal {
        Store.User u = r.needUser();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : cat.all("messages")) {
            String id = Json.s(m, "id");
            if (!u.deleted.contains(id)) {
                boolean text = "0".equals(Json.s(m, "type"));
                list.add(0, Json.o("msgid", id, "time", Json.s(m, "time"), "title", Json.s(m, "title"),
                        "msgdesc", text ? Json.s(m, "text") : cat.page("msg", id), "read", u.read.contains(id) ? "1" : "0",
                        "msgtype", Json.s(m, "type")));
            }
        }
        return Json.merge(MarketServer.ok(), Json.o("messagelist", r.page(list)));
    }

    private JSONObject userMessage(Request r, Store.User u) throws Refusal {
        JSONObject m = cat.get("messages", r.id("messageid"));
        if (m == null || u.deleted.contains(Json.s(m, "id"))) {
            throw new Refusal("消息不存在");
        }
        return m;
    }

    /** The message's text; it is read from now on. */
    private JSONObject message(Request r) throws Refusal {
        Store.User u = r.needUser();
        JSONObject m = userMessage(r, u);
        u.read.add(Json.s(m, "id"));
        return Json.merge(MarketServer.ok(), Json.o("messageid", Json.s(m, "id"), "title", Json.s(m, "title"),
                "content", Json.s(m, "text")));
    }

    private JSONObject deleteMessage(Request r) throws Refusal {
        Store.User u = r.needUser();
        u.deleted.add(Json.s(userMessage(r, u), "id"));
        return Json.merge(MarketServer.ok("删除成功"), Json.o("key", ""));
    }

    // ---- gold, tasks, exchange

    private JSONObject goldFlow(Request r) throws Refusal {
        Store.User u = r.needUser();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String[] g : u.goldLog) {
            list.add(0, Json.o("memo", g[0], "goldflow", g[1], "datetime", g[2], "flag", g[3]));
        }
        return Json.merge(MarketServer.ok(), Json.o("goldtotal", u.gold, "goldList", r.page(list)));
    }

    /** Every task, with sign "1" where this user has done it (all "0" without a user). */
    private JSONObject taskList(Request r) throws Refusal {
        Store.User u = r.s("userid").length() > 0 ? r.needUser() : null;
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject t : cat.all("tasks")) {
            String id = Json.s(t, "id");
            list.add(Json.o("taskid", id, "taskname", Json.s(t, "name"), "gold", t.optInt("gold"), "exp", t.optInt("exp"),
                    "taskmemo", Json.s(t, "memo"), "type", Json.s(t, "type"), "taskicon", cat.img("icon", "task" + id),
                    "sign", u != null && u.tasksDone.contains(id) ? "1" : "0"));
        }
        return Json.merge(MarketServer.ok(), Json.o("taskList", list));
    }

    private JSONObject task(Request r) throws Refusal {
        JSONObject t = cat.get("tasks", r.s("taskid"));
        for (JSONObject each : cat.all("tasks")) {
            if (t == null && Json.s(each, "type").equals(r.s("type"))) {
                t = each;
            }
        }
        if (t == null) {
            throw new Refusal("任务不存在");
        }
        return t;
    }

    /** The apps of the download task (type "1"). */
    private JSONObject taskDownList(Request r) throws Refusal {
        JSONObject download = null;
        for (JSONObject t : cat.all("tasks")) {
            if ("1".equals(Json.s(t, "type"))) {
                download = t;
            }
        }
        List<JSONObject> apps = download == null ? new ArrayList<JSONObject>() : cat.apps(download.optJSONArray("apps"));
        return Json.merge(MarketServer.ok(), Json.o("softList", cat.softs(r.page(apps))));
    }

    /** Credits the task's gold and exp (from the catalogue) once per user, and logs it. */
    private JSONObject taskReport(Request r) throws Refusal {
        Store.User u = r.needUser();
        store.countUp("taskreport");
        JSONObject t = task(r);
        String id = Json.s(t, "id");
        if (u.tasksDone.contains(id)) {
            throw new Refusal("该任务已完成");
        }
        if ("0".equals(r.s("success"))) {
            throw new Refusal("任务尚未完成");
        }
        u.tasksDone.add(id);
        u.exp += t.optInt("exp");
        store.gold(u, t.optInt("gold"), r.s("memo").length() > 0 ? r.s("memo") : "完成任务" + Json.s(t, "name"));
        return MarketServer.ok("完成任务，获得 " + t.optInt("gold") + " 金币");
    }

    /** status: "1" this user has exchanged it, "2" none left, "0" open. */
    private JSONObject exchangeList(Request r) {
        Store.User u = r.user();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject item : r.page(cat.all("exchange"))) {
            String id = Json.s(item, "id");
            boolean mine = false;
            for (String[] p : u == null ? Collections.<String[]>emptyList() : u.prizes) {
                mine |= p[0].equals(id);
            }
            int left = store.stockLeft(item);
            list.add(Json.o("id", id, "malltitle", Json.s(item, "title"), "mallicon", cat.img("icon", "mall" + id),
                    "mallgold", item.optInt("gold"), "mallmemo", Json.s(item, "memo"), "mallexplain", Json.s(item, "explain"),
                    "awardsurplus", left, "status", mine ? "1" : left <= 0 ? "2" : "0", "exchangetype", Json.s(item, "type")));
        }
        return Json.merge(MarketServer.ok(), Json.o("exchangelist", list));
    }

    /** Refused when the stock is gone or the gold is short; else takes the gold and hands out a code. */
    private JSONObject mallExchange(Request r) throws Refusal {
        Store.User u = r.needUser();
        JSONObject item = cat.need("exchange", r.id("mallid"), "礼品");
        if (store.stockLeft(item) <= 0) {
            throw new Refusal("礼品已兑换完");
        }
        if (u.gold < item.optInt("gold")) {
            throw new Refusal("金币不足");
        }
        if ("1".equals(Json.s(item, "type")) && r.s("telephone").trim().length() < 11) {
            throw new Refusal("请填写正确的联系方式");
        }
        return Json.merge(MarketServer.ok("兑换成功"), Json.o("key", store.exchange(item, u)));
    }

    /** What the user has won in the mall, newest first; prizeid narrows it to one item. */
    private JSONObject prizes(Request r) throws Refusal {
        Store.User u = r.needUser();
        String only = r.id("prizeid");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String[] p : u.prizes) {
            JSONObject item = cat.get("exchange", p[0]);
            if (only.length() == 0 || only.equals(p[0])) {
                list.add(0, Json.o("id", p[0], "malltitle", Json.s(item, "title"), "key", p[1], "type", Json.s(item, "type"),
                        "mallmemo", Json.s(item, "memo"), "mallexplain", Json.s(item, "explain"), "lqtime", p[2],
                        "mallicon", cat.img("icon", "mall" + p[0])));
            }
        }
        return Json.merge(MarketServer.ok(), Json.o("webprizelist", r.page(list)));
    }

    // ---- find (discovery)

    /**
     * The feed in rows as the client pairs it: a big entry alone, other entries two by two (an
     * entry left without a partner is not shown). Pages hold whole rows, up to pagesize entries.
     */
    private JSONObject findList(Request r) {
        List<List<JSONObject>> rows = new ArrayList<List<JSONObject>>();
        List<JSONObject> pair = new ArrayList<JSONObject>();
        List<JSONObject> feed = cat.list("feed");
        for (int i = 0; i < feed.size(); i++) {
            JSONObject entry = cat.feedEntry(feed.get(i), i);
            if ("1".equals(Json.s(entry, "ifbig"))) {
                rows.add(Collections.singletonList(entry));
            } else {
                pair.add(entry);
                if (pair.size() == 2) {
                    rows.add(pair);
                    pair = new ArrayList<JSONObject>();
                }
            }
        }
        int size = MarketServer.number(r.s("pagesize"));
        List<List<JSONObject>> pages = new ArrayList<List<JSONObject>>();
        List<JSONObject> page = new ArrayList<JSONObject>();
        for (List<JSONObject> row : rows) {
            if (size > 0 && !page.isEmpty() && page.size() + row.size() > size) {
                pages.add(page);
                page = new ArrayList<JSONObject>();
            }
            page.addAll(row);
        }
        pages.add(page);
        int index = Math.max(0, MarketServer.number(r.s("pageindex")));
        boolean pkOpen = false;
        for (JSONObject pk : cat.all("pks")) {
            pkOpen |= "1".equals(Json.s(pk, "open"));
        }
        return Json.merge(MarketServer.ok(), Json.o("ifPk", pkOpen ? "0" : "1",
                "findlist", index < pages.size() ? pages.get(index) : Collections.emptyList()));
    }

    private JSONObject indexPage() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        List<JSONObject> feed = cat.list("feed");
        for (int i = 0; i < feed.size(); i++) {
            list.add(cat.feedEntry(feed.get(i), i));
        }
        return Json.merge(MarketServer.ok(), Json.o("indexpage", list));
    }

    /** The strategies of the app the request names (wpcateid / extraid), or all of them. */
    private JSONObject strategyList(Request r) throws Refusal {
        String app = r.id("extraid");
        if (app.length() > 0) {
            cat.need("apps", app, "应用");
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject st : cat.all("strategies")) {
            if (app.length() == 0 || app.equals(Json.s(st, "app"))) {
                list.add(cat.strategy(st));
            }
        }
        return Json.merge(MarketServer.ok(), Json.o("strategyList", r.page(list)));
    }

    private JSONObject activityList(Request r) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject ac : r.page(cat.all("activities"))) {
            list.add(cat.activity(ac));
        }
        return Json.merge(MarketServer.ok(), Json.o("activityList", list));
    }

    private JSONObject extraword(Request r) throws Refusal {
        String id = r.id("extraid");
        List<JSONObject> extras = id.length() == 0 ? cat.all("extras")
                : Collections.singletonList(cat.need("extras", id, "内容"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject ex : r.page(extras)) {
            list.add(cat.extra(ex));
        }
        return Json.merge(MarketServer.ok(), Json.o("extralist", list));
    }

    private JSONObject newList(Request r) {
        List<JSONObject> news = cat.all("news");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject n : r.page(news)) {
            list.add(cat.newsItem(n));
        }
        String first = Json.s(news.get(0), "id");
        return Json.merge(MarketServer.ok(), Json.o("newList", list, "bigUrl", cat.img("banner", "news" + first),
                "link", cat.page("news", first)));
    }

    private JSONObject wallpaperList(Request r) throws Refusal {
        String cateId = r.id("wpcateid");
        cateId = cateId.length() == 0 ? Catalogue.WALLPAPERS : Json.s(cat.need("categories", cateId, "壁纸分类"), "id");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject wp : r.page(cat.wallpapersIn(cateId))) {
            list.add(cat.wallpaperItem(wp));
        }
        return Json.merge(MarketServer.ok(), Json.o("wplist", list));
    }

    /** The pictures of one set (extraid; the first set when none is named). */
    private JSONObject pictureList(Request r) throws Refusal {
        String id = r.id("extraid");
        JSONObject set = id.length() == 0 ? cat.all("pictures").get(0) : cat.need("pictures", id, "图集");
        String setId = Json.s(set, "id");
        return Json.merge(MarketServer.ok(), Json.o("pictureList", r.page(cat.pictureItems(set)),
                "bigurl", cat.img("banner", "pic" + setId), "title", Json.s(set, "title"), "author", Json.s(set, "author"),
                "memo", Json.s(set, "memo"), "link", cat.page("picture", setId)));
    }

    private JSONObject wallpaperCategories() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : cat.children(Catalogue.WALLPAPERS)) {
            list.add(cat.wallpaperCategory(c));
        }
        return Json.merge(MarketServer.ok(), Json.o("wpClist", list));
    }

    // ---- PK feedback, plugins

    private JSONObject pkFeedback(Request r) throws Refusal {
        if (r.s("content").trim().length() == 0) {
            throw new Refusal("反馈内容不能为空");
        }
        store.countUp("pkFeedBack");
        return MarketServer.ok("感谢您的反馈");
    }

    private JSONObject plugins(Request r) {
        List<JSONObject> apps = new ArrayList<JSONObject>();
        for (JSONObject app : cat.all("apps")) {
            if ("1".equals(Json.s(app, "plugin"))) {
                apps.add(app);
            }
        }
        List<JSONObject> plugins = cat.softs(r.page(apps));
        for (JSONObject plugin : plugins) {
            Json.put(plugin, "markettype", "200"); // the client starts a market type 200 app by its action
        }
        return Json.merge(MarketServer.ok(), Json.o("allPlugin", plugins));
    }
}
