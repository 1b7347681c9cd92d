package com.evletix.http;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A market server answer: the text parsed as a JSON object or a JSON array. Text that is
 * neither (null, blank, "null", anything else) is an error. The constructor never throws.
 */
public class JsonWrapper {
    private JSONObject object;
    private JSONArray array;

    public JsonWrapper(String text) {
        if (text == null) {
            return;
        }
        try {
            // nextValue reads only the first value, and any text after it is not checked. The text
            // "null", a number or a string gives neither an object nor an array.
            Object value = new JSONTokener(text).nextValue();
            if (value instanceof JSONObject) {
                object = (JSONObject) value;
            } else if (value instanceof JSONArray) {
                array = (JSONArray) value;
            }
        } catch (Exception e) {
            // not JSON: an error answer
        }
    }

    /** True unless the text is a JSON object. */
    public boolean isError() {
        return object == null;
    }

    /**
     * isFailed, hasError and isInvalid are other names for isError.
     */
    public boolean isFailed() {
        return isError();
    }

    public boolean hasError() {
        return isError();
    }

    public boolean isInvalid() {
        return isError();
    }

    /** True unless the text is a JSON object with at least one member. */
    public boolean isEmpty() {
        return object == null || object.length() == 0;
    }

    /**
     * An array answer is still an error: isArray and isError are both true for it.
     */
    public boolean isArray() {
        return array != null;
    }

    public boolean hasArray() {
        return isArray();
    }

    public JSONObject getJsonObject() {
        return object;
    }

    public JSONObject getObject() {
        return object;
    }

    public JSONObject getData() {
        return object;
    }

    public JSONObject toJsonObject() {
        return object;
    }

    public JSONArray getJsonArray() {
        return array;
    }

    public JSONArray getArray() {
        return array;
    }

    /** The member's value as parsed (a String, JSONObject or JSONArray), or null when absent. */
    public Object get(String key) {
        // This is always null for an array answer or an error.
        if (object == null) {
            return null;
        }
        Object value = object.opt(key);
        // A member holding JSON null reads the same as an absent member.
        return value == JSONObject.NULL ? null : value;
    }

    /** The member's value as text (an object or array as its JSON text), or null when absent. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
