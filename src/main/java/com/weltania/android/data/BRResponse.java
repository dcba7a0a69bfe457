/*
 * A server reply parsed straight from JSON text; the constructor throws JSONException on invalid
 * input.
 */
package com.weltania.android.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BRResponse extends JSONObject {

    public static final int success = 1;

    public BRResponse(String json) throws JSONException {
        super(json);
    }

    public boolean isSuccess() {
        // optInt gives 0 for a missing or non-numeric code, so such replies count as failures.
        return optInt("code") == success;
    }

    public String getMsg() {
        return optString("msg");
    }

    public JSONObject getData() {
        return optJSONObject("data");
    }

    /**
     * Reads the same "data" key as getData; each returns null when the key holds the other type.
     */
    public JSONArray getArray() {
        return optJSONArray("data");
    }

}
