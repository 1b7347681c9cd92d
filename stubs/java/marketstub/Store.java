// Part of the stand-in for the market server (see MarketServer): the state the server keeps
// while it runs (users and their gold, tasks, favourites, messages, gift codes and prizes;
// comments, votes, downloads, stock and report counts), seeded from the catalogue.
package marketstub;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps the server's state in memory, seeded from the catalogue's users and comments; nextUser and
 * nextComment start past the highest seeded id, which must parse as an integer. Seeded passwords
 * are stored as md5 hashes, and starting gold goes through gold, opening each seeded user's log.
 * PK votes are copied lazily from the seed votes, one slot per app, and voters turns repeat votes
 * into false. Replies live only in talks, numbered from 100001, so commentsOf lists top-level
 * comments. exchange and nextSerial share one serial; gift 7's third code reads LB7-0003- plus
 * four uppercased hex digits of md5 over gift and user ids.
 */
final class Store {

    static final class User {
        final String id;
        String account;
        String pwd;
        String nick = "";
        String headicon = "";
        String sex = "0";
        String birth = "";
        String phone = "";
        String consigneeAddress = "";
        String consigneeName = "";
        String consigneePhone = "";
        String question = "";
        String answer = "";
        int gold;
        int exp;
        /** memo, flow ("+20" / "-100"), time, flag ("1" in, "0" out); oldest first. */
        final List<String[]> goldLog = new ArrayList<String[]>();
        final Set<String> tasksDone = new HashSet<String>();
        final Set<String> favourites = new LinkedHashSet<String>();
        final Set<String> read = new HashSet<String>();
        final Set<String> deleted = new HashSet<String>();
        final Map<String, String> giftCodes = new HashMap<String, String>();
        /** exchange item id, code, time; oldest first. */
        final List<String[]> prizes = new ArrayList<String[]>();

        User(String id, String account, String pwd) {
            this.id = id;
            this.account = account;
            this.pwd = pwd;
        }
    }

    static final class Comment {
        final String id;
        final String app;
        final String user;
        final String score;
        final String text;
        final String time;
        final Set<String> up = new HashSet<String>();
        final Set<String> down = new HashSet<String>();
        final List<Comment> talks = new ArrayList<Comment>();

        Comment(String id, String app, String user, String score, String text, String time) {
            this.id = id;
            this.app = app;
            this.user = user;
            this.score = score;
            this.text = text;
            this.time = time;
        }
    }

    private final Catalogue cat;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final List<Comment> comments = new ArrayList<Comment>();
    private final Map<String, Integer> downloads = new HashMap<String, Integer>();
    private final Map<String, int[]> votes = new HashMap<String, int[]>();
    private final Map<String, Set<String>> voters = new HashMap<String, Set<String>>();
    private final Map<String, Integer> giftsTaken = new HashMap<String, Integer>();
    private final Map<String, Integer> exchanged = new HashMap<String, Integer>();
    private final Map<String, Integer> counts = new HashMap<String, Integer>();
    /** account to the session handed out by a passed security question. */
    final Map<String, String> sessions = new HashMap<String, String>();
    private int nextUser = 10001;
    private int nextComment = 1;
    private int nextTalk = 100001;
    private int serial = 1;

    Store(Catalogue cat) {
        this.cat = cat;
        for (JSONObject u : cat.list("users")) {
            User user = new User(Json.s(u, "id"), Json.s(u, "account"), md5(Json.s(u, "pwd")));
            user.nick = Json.s(u, "nick");
            user.sex = Json.s(u, "sex");
            user.question = Json.s(u, "question");
            user.answer = Json.s(u, "answer");
            user.exp = u.optInt("exp");
            users.put(user.id, user);
            nextUser = Math.max(nextUser, Integer.parseInt(user.id) + 1);
            gold(user, u.optInt("gold"), "初始金币");
        }
        for (JSONObject c : cat.list("comments")) {
            comments.add(new Comment(Json.s(c, "id"), Json.s(c, "app"), Json.s(c, "user"), Json.s(c, "score"),
                    Json.s(c, "text"), Json.s(c, "time")));
            nextComment = Math.max(nextComment, Integer.parseInt(Json.s(c, "id")) + 1);
        }
    }

    // ---- users

    User user(String id) {
        return users.get(id);
    }

    User byAccount(String account) {
        for (User u : users.values()) {
            if (u.account.equals(account)) {
                return u;
            }
        }
        return null;
    }

    User register(String account, String pwd) {
        User u = new User(String.valueOf(nextUser++), account, pwd);
        u.nick = account;
        users.put(u.id, u);
        return u;
    }

    /** Adds (or with a negative amount takes) gold and logs it. */
    void gold(User u, int amount, String memo) {
        u.gold += amount;
        u.goldLog.add(new String[] {memo, String.valueOf(Math.abs(amount)), now(), amount >= 0 ? "1" : "0"});
    }

    boolean hasUnread(User u) {
        for (JSONObject m : cat.all("messages")) {
            String id = Json.s(m, "id");
            if (!u.read.contains(id) && !u.deleted.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** The user fields parseUserInfo reads. */
    JSONObject userJson(User u) {
        return Json.o("userid", u.id, "account", u.account, "useraccount", u.account, "userpwd", u.pwd,
                "username", u.nick, "nick", u.nick, "headicon", u.headicon, "userIconpath", u.headicon,
                "gold", u.gold, "exp", u.exp, "hasnewmsg", hasUnread(u) ? "1" : "0", "birth", u.birth, "sex", u.sex,
                "address", u.consigneeAddress, "userphone", u.phone, "question", u.question, "pwdquestion", u.question,
                "haspwdsave", u.question.length() > 0 ? "1" : "0", "consigneeaddress", u.consigneeAddress,
                "consigneename", u.consigneeName, "consigneephone", u.consigneePhone);
    }

    // ---- apps, comments, votes, gifts, stock

    int hits(String appId) {
        Integer n = downloads.get(appId);
        return cat.get("apps", appId).optInt("hits") + (n == null ? 0 : n);
    }

    void download(String appId) {
        Integer n = downloads.get(appId);
        downloads.put(appId, n == null ? 1 : n + 1);
    }

    /** The app's comments, newest first. */
    List<Comment> commentsOf(String appId) {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments) {
            if (c.app.equals(appId)) {
                list.add(c);
            }
        }
        Collections.reverse(list);
        return list;
    }

    Comment comment(String id) {
        for (Comment c : comments) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    Comment addComment(String appId, User u, String score, String text) {
        Comment c = new Comment(String.valueOf(nextComment++), appId, u.nick, score, text, now());
        comments.add(c);
        return c;
    }

    Comment addTalk(Comment to, User u, String text) {
        Comment t = new Comment(String.valueOf(nextTalk++), to.app, u.nick, "", text, now());
        to.talks.add(t);
        return t;
    }

    int[] votes(JSONObject pk) {
        String id = Json.s(pk, "id");
        if (!votes.containsKey(id)) {
            int[] v = new int[pk.optJSONArray("apps").length()];
            for (int i = 0; i < v.length; i++) {
                v[i] = pk.optJSONArray("votes").optInt(i);
            }
            votes.put(id, v);
            voters.put(id, new HashSet<String>());
        }
        return votes.get(id);
    }

    /** Counts one vote of this voter in the PK; false when the voter has voted there before. */
    boolean vote(JSONObject pk, int product, String voter) {
        int[] v = votes(pk);
        if (!voters.get(Json.s(pk, "id")).add(voter)) {
            return false;
        }
        v[product]++;
        return true;
    }

    int giftsTaken(String giftId) {
        Integer n = giftsTaken.get(giftId);
        return n == null ? 0 : n;
    }

    /** Hands out the next code of the gift to the user. */
    String takeGift(JSONObject gift, User u) {
        String id = Json.s(gift, "id");
        int n = giftsTaken(id) + 1;
        giftsTaken.put(id, n);
        String code = "LB" + id + "-" + String.format("%04d", n) + "-" + md5(id + u.id).substring(0, 4).toUpperCase();
        u.giftCodes.put(id, code);
        return code;
    }

    int stockLeft(JSONObject item) {
        Integer n = exchanged.get(Json.s(item, "id"));
        return item.optInt("stock") - (n == null ? 0 : n);
    }

    String exchange(JSONObject item, User u) {
        String id = Json.s(item, "id");
        Integer n = exchanged.get(id);
        exchanged.put(id, n == null ? 1 : n + 1);
        gold(u, -item.optInt("gold"), "兑换" + Json.s(item, "title"));
        String code = "DH" + id + "-" + String.format("%05d", serial++);
        u.prizes.add(new String[] {id, code, now()});
        return code;
    }

    // ---- counts of reports (upflow, downloads, reports ...)

    int count(String key) {
        Integer n = counts.get(key);
        return n == null ? 0 : n;
    }

    int countUp(String key) {
        counts.put(key, count(key) + 1);
        return count(key);
    }

    String nextSerial(String prefix) {
        return prefix + String.format("%06d", serial++);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** MD5 as the client hashes passwords: the low byte of each char, lowercase hex. */
    static String md5(String text) {
        if (text == null || text.length() == 0 || "NULL".equalsIgnoreCase(text)) {
            return "";
        }
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
