/*
 * Wraps one MultipartEntity that the caller fills before queueing; Volley then takes both the
 * content type, with its boundary, and the body from that entity. The answer is handed on as text
 * and never becomes a parse error.
 */
package com.obtania.forummaoyt.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A Volley POST that uploads a multipart body (fields and pictures) and answers the response
 * text. The caller fills getMultiPartEntity() before queueing it.
 */
public class MultipartRequest extends Request<String> {

    private final MultipartEntity multiPartEntity = new MultipartEntity();
    private final Response.Listener<String> listener;

    public MultipartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
    }

    public MultipartEntity getMultiPartEntity() {
        return multiPartEntity;
    }

    @Override
    public String getBodyContentType() {
        return multiPartEntity.getContentType();
    }

    @Override
    public byte[] getBody() {
        // Each call builds a fresh array from the parts added so far, followed by the closing
        // boundary.
        return multiPartEntity.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Reached when the Content-Type names a charset Java does not know; the bytes are then
            // decoded in the platform's default charset.
            text = new String(response.data);
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
