// Part of the stand-in for the market server (see MarketServer): small helpers that build the
// JSON answers. Every scalar goes out as a JSON string and nothing is ever JSON null.
package marketstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds answer JSON through put and a, which both pass values through value (null to empty
 * string, collections to nested arrays, anything else to text), and reads requests leniently: o
 * drops an odd trailing argument, and objects skips entries that are not objects.
 */
final class Json {
    private Json() {
    }

    /** An object from key/value pairs. */
    static JSONObject o(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            put(o, (String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
        return o;
    }

    /** Copies every member of from into into, replacing what is there. */
    static JSONObject merge(JSONObject into, JSONObject from) {
        for (Iterator<String> it = from.keys(); it.hasNext();) {
            String key = it.next();
            put(into, key, from.opt(key));
        }
        return into;
    }

    static JSONArray a(Collection<?> items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(value(item));
        }
        return array;
    }

    private static Object value(Object v) {
        if (v == null || v == JSONObject.NULL) {
            return "";
        }
        if (v instanceof JSONObject || v instanceof JSONArray || v instanceof String) {
            return v;
        }
        if (v instanceof Collection) {
            return a((Collection<?>) v);
        }
        return String.valueOf(v);
    }

    static String s(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
