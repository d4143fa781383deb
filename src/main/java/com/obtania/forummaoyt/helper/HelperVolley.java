package com.obtania.forummaoyt.helper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/**
 * The app's single Volley request queue (HttpURLConnection underneath; answers are delivered on
 * the main thread). The API sends no cache headers, so the queue keeps no cache.
 */
public class HelperVolley {
    private static HelperVolley instance;
    private final RequestQueue requestQueue;

    private HelperVolley() {
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public static synchronized HelperVolley getInstance() {
        if (instance == null) {
            instance = new HelperVolley();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
