// Part of the stand-in for the market server (see MarketServer): the catalogue read from
// catalogue.json beside this class, the URLs of the files and pages the server serves, and the
// JSON shapes of its items as the client's parsers read them.
package marketstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalogue {
    /** The market type the client sends by default (MyApp.defaultUpdateType). */
    static final String MARKET_TYPE = "7";
    static final String GAMES = "802";
    static final String WALLPAPERS = "849";

    final JSONObject data;
    JSONObject market;
    private final Map<String, Map<String, JSONObject>> sections = new LinkedHashMap<String, Map<String, JSONObject>>();
    Store store;
    /** "127.0.0.1:PORT", set once the server listens. */
    String host = "127.0.0.1";

    private Catalogue(JSONObject data) {
        this.data = data;
        this.market = data.optJSONObject("market");
        for (String name : new String[] {"categories", "apps", "specials", "extras", "activities", "pictures",
                "strategies", "news", "wallpapers", "gifts", "pks", "tasks", "exchange", "messages"}) {
            Map<String, JSONObject> byId = new LinkedHashMap<String, JSONObject>();
            for (JSONObject o : Json.objects(data.optJSONArray(name))) {
                byId.put(Json.s(o, "id"), o);
            }
            sections.put(name, byId);
        }
    }

    static Catalogue load() throws IOException {
        InputStream in = Catalogue.class.getResourceAsStream("/marketstub/catalogue.json");
        if (in == null) {
            throw new IOException("marketstub/catalogue.json is not on the classpath");
        }
        try {
            return new Catalogue(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("marketstub/catalogue.json: " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    JSONObject get(String section, String id) {
        return sections.get(section).get(id);
    }

    /** The item, or a refusal naming what is missing. */
    JSONObject need(String section, String id, String what) throws MarketServer.Refusal {
        JSONObject o = get(section, id);
        if (o == null) {
            throw new MarketServer.Refusal(what + "不存在");
        }
        return o;
    }

    List<JSONObject> all(String section) {
        return new ArrayList<JSONObject>(sections.get(section).values());
    }

    List<JSONObject> list(String key) {
        return Json.objects(data.optJSONArray(key));
    }

    // ---- categories

    List<JSONObject> children(String cateId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : all("categories")) {
            if (cateId.equals(Json.s(c, "parent"))) {
                list.add(c);
            }
        }
        return list;
    }

    /** Whether the category is the item's own one or one above it. */
    boolean inCategory(JSONObject item, String cateId) {
        for (String c = Json.s(item, "cate"); c.length() > 0; c = Json.s(get("categories", c), "parent")) {
            if (c.equals(cateId)) {
                return true;
            }
            if (get("categories", c) == null) {
                break;
            }
        }
        return false;
    }

    List<JSONObject> appsIn(String cateId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject app : all("apps")) {
            if (inCategory(app, cateId)) {
                list.add(app);
            }
        }
        return byHits(list);
    }

    List<JSONObject> apps(JSONArray ids) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String id : Json.strings(ids)) {
            JSONObject app = get("apps", id);
            if (app != null) {
                list.add(app);
            }
        }
        return list;
    }

    List<JSONObject> byHits(List<JSONObject> apps) {
        Collections.sort(apps, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return store.hits(Json.s(b, "id")) - store.hits(Json.s(a, "id"));
            }
        });
        return apps;
    }

    List<JSONObject> wallpapersIn(String cateId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject wp : all("wallpapers")) {
            if (inCategory(wp, cateId)) {
                list.add(wp);
            }
        }
        return list;
    }

    /** A size in KB as the client writes sizes, in MB: "0.31M". */
    static String mb(int kb) {
        return String.format(java.util.Locale.US, "%.2fM", kb / 1024.0);
    }

    // ---- URLs: files and pages on this server

    /** An image URL without its scheme; the client adds "http://" itself in places. */
    String img(String kind, String name) {
        return host + "/files/img/" + kind + "/" + name + ".png";
    }

    String apk(String name) {
        return "http://" + host + "/files/apk/" + name + ".apk";
    }

    String page(String kind, String id) {
        return "http://" + host + "/page/" + kind + "/" + id + ".html";
    }

    String screenshots(String appId) {
        return img("shot", "app" + appId + "_1") + "," + img("shot", "app" + appId + "_2") + ","
                + img("shot", "app" + appId + "_3");
    }

    // ---- shapes

    JSONObject soft(JSONObject app) {
        String id = Json.s(app, "id");
        String name = Json.s(app, "name");
        return Json.o("productid", id, "softname", name, "showname", name, "markettype", MARKET_TYPE,
                "size", Catalogue.mb(app.optInt("kb")), "score", Json.s(app, "score"), "isother", "0",
                "hits", store.hits(id), "commentcount", store.commentsOf(id).size(),
                "version", Json.s(app, "ver"), "versioncode", Json.s(app, "code"), "author", Json.s(app, "author"),
                "updatetime", Json.s(app, "date"), "apkname", Json.s(app, "pkg"), "features", Json.s(app, "tags"),
                "iconurl", img("icon", "app" + id), "noveliconimg", "", "downurl", apk(id),
                "isplugin", "1".equals(Json.s(app, "plugin")) ? "1" : "0", "imgsurl", screenshots(id),
                "memo", Json.s(app, "memo"), "officalurl", page("app", id), "shortmemo", Json.s(app, "memo"),
                "enterparam", "", "producttype", inCategory(app, GAMES) ? "1" : "2",
                "catename", Json.s(get("categories", Json.s(app, "cate")), "name"));
    }

    List<JSONObject> softs(List<JSONObject> apps) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject app : apps) {
            list.add(soft(app));
        }
        return list;
    }

    List<JSONObject> ads(String position) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject ad : list("ads")) {
            if (position.equals(Json.s(ad, "pos"))) {
                list.add(ad(ad, list.size() + 1));
            }
        }
        return list;
    }

    JSONObject ad(JSONObject ad, int sequence) {
        String type = Json.s(ad, "type");
        String ref = Json.s(ad, "ref");
        JSONObject o = new JSONObject();
        if ("1".equals(type)) {
            Json.merge(o, soft(get("apps", ref)));
        }
        Json.merge(o, Json.o("id", Json.s(ad, "id"), "psid", Json.s(ad, "pos"), "name", Json.s(ad, "name"),
                "adimgurl", img("banner", "ad" + Json.s(ad, "id")), "imgurl", img("banner", "ad" + Json.s(ad, "id")),
                "listformat", "1", "param", "", "bgcolor", "#FFFFFF", "sequence", sequence, "templetid", ref,
                "entermarkettype", MARKET_TYPE, "type", type));
        if ("2".equals(type)) {
            Json.put(o, "adsourcecode", ref);
        } else if ("3".equals(type)) {
            JSONObject sp = get("specials", ref);
            Json.merge(o, Json.o("specialname", Json.s(sp, "title"), "specialid", ref, "memo", Json.s(sp, "memo"),
                    "iconurl", img("banner", "special" + ref)));
        } else if ("4".equals(type) || "5".equals(type)) {
            Json.put(o, "param", get("news", ref) != null ? page("news", ref) : page("activity", ref));
        } else if ("6".equals(type)) {
            Json.merge(o, Json.o("cateid", ref, "catename", Json.s(get("categories", ref), "name")));
        } else if ("7".equals(type)) {
            Json.merge(o, Json.o("wpcateid", ref, "wpcatename", Json.s(get("categories", ref), "name")));
        }
        return o;
    }

    JSONObject category(JSONObject c, boolean withChildren) {
        String id = Json.s(c, "id");
        JSONObject o = Json.o("cateid", id, "id", id, "name", Json.s(c, "name"), "icon", img("icon", "cat" + id),
                "memo", Json.s(c, "memo"), "color", Json.s(c, "color"));
        if (withChildren) {
            List<JSONObject> chirds = new ArrayList<JSONObject>();
            for (JSONObject child : children(id)) {
                String cid = Json.s(child, "id");
                chirds.add(Json.o("cateid", cid, "id", cid, "name", Json.s(child, "name"), "icon", img("icon", "cat" + cid)));
            }
            Json.put(o, "chirds", chirds);
        }
        return o;
    }

    JSONObject wallpaperCategory(JSONObject c) {
        String id = Json.s(c, "id");
        return Json.o("wpcateid", id, "wpcatename", Json.s(c, "name"), "wpcateiconurl", img("wall", "wpc" + id),
                "wptotalnum", wallpapersIn(id).size(), "id", id, "name", Json.s(c, "name"), "icon", img("wall", "wpc" + id));
    }

    /** A wallpaper as parseWallPaper reads it (wpid is an integer string). */
    JSONObject wallpaper(JSONObject wp) {
        String id = Json.s(wp, "id");
        return Json.o("wpid", id, "wpname", Json.s(wp, "name"), "wpiconurl", img("wall", "wp" + id + "_s"),
                "wpimgurl", img("wall", "wp" + id + "_m"), "wpdownurl", img("wall", "wp" + id), "wptype", "0");
    }

    /** A wallpaper as a find-list item (parseItem). */
    JSONObject wallpaperItem(JSONObject wp) {
        String id = Json.s(wp, "id");
        return Json.merge(wallpaper(wp), Json.o("id", id, "name", Json.s(wp, "name"), "title", Json.s(wp, "name"),
                "wpsmallIconUrl", img("wall", "wp" + id + "_s"), "wpbiglIconUrl", img("wall", "wp" + id + "_m"),
                "iconurl", img("wall", "wp" + id + "_s")));
    }

    JSONObject special(JSONObject sp) {
        String id = Json.s(sp, "id");
        List<JSONObject> apps = apps(sp.optJSONArray("apps"));
        return Json.o("sid", id, "id", id, "title", Json.s(sp, "title"), "extraname", Json.s(sp, "title"),
                "memo", Json.s(sp, "memo"), "extradesc", Json.s(sp, "memo"), "iconurl", img("banner", "special" + id),
                "time", Json.s(sp, "date"), "new", "1", "displaytype", "1", "url", Json.s(sp, "memo"),
                "softlist", softs(apps.subList(0, Math.min(3, apps.size()))));
    }

    JSONObject extra(JSONObject ex) {
        String id = Json.s(ex, "id");
        return Json.o("id", id, "extraid", id, "title", Json.s(ex, "title"), "extraname", Json.s(ex, "title"),
                "content", Json.s(ex, "text"), "url", Json.s(ex, "text"), "iconurl", img("pic", "extra" + id),
                "displaytype", "2", "softlist", softs(apps(ex.optJSONArray("apps"))));
    }

    JSONObject strategy(JSONObject st) {
        String id = Json.s(st, "id");
        JSONObject app = get("apps", Json.s(st, "app"));
        return Json.o("id", id, "sid", id, "title", Json.s(st, "title"), "memo", Json.s(st, "memo"),
                "url", page("strategy", id), "link", page("strategy", id), "iconurl", img("icon", "app" + Json.s(app, "id")),
                "icon", img("pic", "strategy" + id), "name", Json.s(app, "name"), "author", Json.s(app, "author"),
                "time", Json.s(app, "date"));
    }

    JSONObject activity(JSONObject ac) {
        String id = Json.s(ac, "id");
        JSONObject o = new JSONObject();
        JSONObject app = get("apps", Json.s(ac, "app"));
        if (app != null) {
            Json.merge(o, soft(app));
        }
        return Json.merge(o, Json.o("id", id, "sid", id, "title", Json.s(ac, "title"), "memo", Json.s(ac, "memo"),
                "url", page("activity", id), "link", page("activity", id), "iconurl", img("banner", "activity" + id),
                "icon", img("banner", "activity" + id), "isown", app != null ? "1" : "0"));
    }

    JSONObject newsItem(JSONObject n) {
        String id = Json.s(n, "id");
        return Json.o("id", id, "sid", id, "title", Json.s(n, "title"), "memo", Json.s(n, "memo"),
                "time", Json.s(n, "date"), "iconurl", img("pic", "news" + id), "url", page("news", id),
                "link", page("news", id));
    }

    List<JSONObject> pictureItems(JSONObject set) {
        String id = Json.s(set, "id");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 1; i <= set.optInt("count"); i++) {
            list.add(Json.o("id", id + "-" + i, "title", Json.s(set, "title") + " 第" + i + "话",
                    "author", Json.s(set, "author"), "iconurl", img("pic", "pic" + id + "_" + i),
                    "wpimgurl", img("pic", "pic" + id + "_" + i), "url", page("picture", id), "link", page("picture", id)));
        }
        return list;
    }

    /** A gift with this user's state: getstat is the user's code once taken, "2" when none are left, else "0". */
    JSONObject gift(JSONObject g, Store.User user) {
        String id = Json.s(g, "id");
        String code = user == null ? null : user.giftCodes.get(id);
        int left = g.optInt("count") - store.giftsTaken(id);
        return Json.o("gid", id, "name", Json.s(g, "name"), "starttime", Json.s(g, "start"),
                "endtime", Json.s(g, "end"), "giftdetail", Json.s(g, "detail"), "usedmethod", Json.s(g, "usage"),
                "getstat", code != null ? code : left <= 0 ? "2" : "0", "countnum", g.optInt("count"),
                "havenum", left, "productid", Json.s(g, "app"));
    }

    /** A PK group: type is the number of its products, as the client checks. */
    JSONObject pk(JSONObject pk) {
        String id = Json.s(pk, "id");
        List<JSONObject> apps = apps(pk.optJSONArray("apps"));
        List<JSONObject> products = new ArrayList<JSONObject>();
        StringBuilder names = new StringBuilder();
        int[] votes = store.votes(pk);
        for (int i = 0; i < apps.size(); i++) {
            JSONObject app = apps.get(i);
            products.add(Json.merge(soft(app), Json.o("pkproductid", id + (i + 1), "pkmallid", Json.s(app, "id"),
                    "partakenum", votes[i], "pkclientname", Json.s(app, "name"), "mallname", "")));
            names.append(i > 0 ? "|" : "").append(Json.s(app, "name"));
        }
        return Json.o("pkid", id, "title", Json.s(pk, "title"), "type", apps.size(), "startdate", Json.s(pk, "start"),
                "enddate", Json.s(pk, "end"), "commentsurl", page("pk", id), "commentstext", Json.s(pk, "text"),
                "lunbolist", names.toString(), "pkproductlist", products);
    }

    /** A find/feed entry (parseIndexItem); index is its place in the feed. */
    JSONObject feedEntry(JSONObject f, int index) {
        String type = Json.s(f, "type");
        String ref = Json.s(f, "ref");
        String big = "1".equals(Json.s(f, "big")) ? "1" : "0";
        JSONObject o = Json.o("enterType", type, "title", Json.s(f, "title"), "ifbig", big, "memo", Json.s(f, "memo"),
                "date", Json.s(market, "date"), "pictureurl", img("1".equals(big) ? "banner" : "pic", "feed" + index),
                "content", ref, "futitle", Json.s(f, "memo"), "name", Json.s(f, "title"));
        if ("F1-1".equals(type)) {
            JSONObject app = get("apps", ref);
            Json.merge(o, Json.o("softitem", soft(app), "name", Json.s(app, "name")));
            if (Json.s(f, "memo").length() == 0) {
                Json.put(o, "memo", Json.s(app, "memo"));
            }
        } else if ("F5-1".equals(type)) {
            JSONObject st = get("strategies", ref);
            Json.merge(o, Json.o("content", page("strategy", ref), "memo", Json.s(st, "memo"),
                    "icon", img("icon", "app" + Json.s(st, "app")), "name", Json.s(st, "title")));
        } else if ("F3-1".equals(type)) {
            Json.merge(o, Json.o("content", page("activity", ref), "memo", Json.s(get("activities", ref), "memo"),
                    "name", Json.s(get("activities", ref), "title")));
        } else if ("F4-2".equals(type) || "F6-1".equals(type)) {
            boolean news = "F6-1".equals(type);
            JSONObject item = get(news ? "news" : "pictures", ref);
            String link = page(news ? "news" : "picture", ref);
            Json.merge(o, Json.o("content", link, "link", link, "name", Json.s(item, "title"), "memo", Json.s(item, "memo")));
        } else if ("F6-2".equals(type)) {
            List<JSONObject> newslist = new ArrayList<JSONObject>();
            for (String id : Json.strings(f.optJSONArray("refs"))) {
                JSONObject n = get("news", id);
                newslist.add(Json.o("title", Json.s(n, "title"), "imgurl", img("pic", "news" + id),
                        "link", page("news", id), "memo", Json.s(n, "memo")));
            }
            Json.put(o, "newslist", newslist);
        } else if ("F8-1".equals(type)) {
            Json.put(o, "content", page("feed", String.valueOf(index)));
        } else if ("F4-1".equals(type)) {
            Json.put(o, "memo", Json.s(get("pictures", ref), "memo"));
        }
        return o;
    }

    // ---- web pages named by the data (strategies, news, activities, PK comments, messages ...)

    /** The page's title and text, or null for an unknown page. */
    String[] pageText(String kind, String id) {
        JSONObject o;
        if ("strategy".equals(kind) && (o = get("strategies", id)) != null) {
            return new String[] {Json.s(o, "title"), Json.s(o, "memo") + "\n" + Json.s(o, "text")};
        } else if ("news".equals(kind) && (o = get("news", id)) != null) {
            return new String[] {Json.s(o, "title"), Json.s(o, "date") + "\n" + Json.s(o, "text")};
        } else if ("activity".equals(kind) && (o = get("activities", id)) != null) {
            return new String[] {Json.s(o, "title"), Json.s(o, "memo") + "\n" + Json.s(o, "text")};
        } else if ("msg".equals(kind) && (o = get("messages", id)) != null) {
            return new String[] {Json.s(o, "title"), Json.s(o, "text")};
        } else if ("picture".equals(kind) && (o = get("pictures", id)) != null) {
            return new String[] {Json.s(o, "title"), Json.s(o, "author") + "\n" + Json.s(o, "memo")};
        } else if ("app".equals(kind) && (o = get("apps", id)) != null) {
            return new String[] {Json.s(o, "name"), Json.s(o, "author") + "\n" + Json.s(o, "memo")};
        } else if ("gifts".equals(kind) && (o = get("gifts", id)) != null) {
            return new String[] {Json.s(o, "name"), Json.s(o, "detail") + "\n" + Json.s(o, "usage")};
        } else if ("pk".equals(kind) && (o = get("pks", id)) != null) {
            StringBuilder text = new StringBuilder(Json.s(o, "text"));
            List<JSONObject> apps = apps(o.optJSONArray("apps"));
            int[] votes = store.votes(o);
            for (int i = 0; i < apps.size(); i++) {
                text.append("\n").append(Json.s(apps.get(i), "name")).append("：").append(votes[i]).append(" 票");
            }
            return new String[] {Json.s(o, "title"), text.toString()};
        } else if ("feed".equals(kind) && id.matches("\\d+") && Integer.parseInt(id) < list("feed").size()) {
            o = list("feed").get(Integer.parseInt(id));
            return new String[] {Json.s(o, "title"), Json.s(o, "memo")};
        } else if ("share".equals(kind) || "gifts".equals(kind) && "all".equals(id)) {
            StringBuilder text = new StringBuilder();
            for (JSONObject item : all("share".equals(kind) ? "apps" : "gifts")) {
                text.append(Json.s(item, "name")).append("\n");
            }
            return new String[] {Json.s(market, "appname"), text.toString()};
        }
        return null;
    }
}
