/*
 * Only the decoding differs from StringRequest: the constructors pass straight through, and cache
 * entries still come from the response headers.
 */
package com.obtania.forummaoyt.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

/**
 * The app's Volley string request: reads every answer as UTF-8, whatever charset the headers name.
 */
public class MyStringObjectRequest extends StringRequest {

    public MyStringObjectRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public MyStringObjectRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // StringRequest would otherwise use the Content-Type charset, or ISO-8859-1 when none is
        // named, which would garble UTF-8 text sent without a charset.
        return Response.success(new String(response.data, StandardCharsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response));
    }
}
