package com.obtania.forummaoyt.util;

import com.google.gson.Gson;

/**
 * Maps the JSON that the server sends into the app's beans.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * Maps a JSON object (a JSONObject or its text) into a new instance of cls, field by field
     * under the JSON key names.
     */
    public static <T> T convertJsonToObj(Object json, Class<T> cls) {
        return GSON.fromJson(json.toString(), cls);
    }
}
