/*
 * Adds an optional Cookie header on top of the JSON request, set through setCookie before the
 * request is queued; the other headers of the base request are kept.
 */
package com.obtania.forummaoyt.util;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's Volley JSON request (GET, or POST of a JSON body) that can carry the user-centre cookie.
 */
public class MyJsonObjectRequest extends JsonObjectRequest {
    private String cookie;

    /**
     * With no method named, JsonObjectRequest sends GET for a null body and POST otherwise, so
     * this form is always GET and the next one depends on jsonRequest.
     */
    public MyJsonObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, null, listener, errorListener);
    }

    public MyJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    public MyJsonObjectRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, null, listener, errorListener);
    }

    public MyJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /** Sends this Cookie header ("a=b;c=d", as cached under UC_COOKIE); null or "" sends none. */
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The base headers are copied into a new map so the Cookie can be added whatever kind of
        // map the base returns; a Cookie entry from the base is replaced.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        if (!TextUtils.isEmpty(cookie)) {
            headers.put("Cookie", cookie);
        }
        return headers;
    }
}
