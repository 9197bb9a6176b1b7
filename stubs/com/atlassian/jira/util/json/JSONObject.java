// Stand-in for Jira's JSONObject, handing on to org.json.
package com.atlassian.jira.util.json;

public class JSONObject {
    private final org.json.JSONObject json;

    public JSONObject(String source) throws JSONException {
        try {
            this.json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public Object get(String key) throws JSONException {
        try {
            return json.get(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** The value as text, whatever its JSON type. */
    public String getString(String key) throws JSONException {
        return get(key).toString();
    }

    public boolean getBoolean(String key) throws JSONException {
        try {
            return json.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean isNull(String key) {
        return json.isNull(key);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
