/*
 * Holds one Volley RequestQueue, created lazily on the application context, and passes adding,
 * cache reads and filtered cancels through to it.
 */
package com.galbenex.naturewallpapers.model;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley RequestQueue, and the server's URLs. The server's address is the system
 * property "wallpapers.server", by default the stub server on this machine.
 */
public class VolleySingleton {
    /**
     * Read once when the class initializes, so the property must be set before anything first
     * touches this class; later changes are not seen.
     */
    public static final String SERVER_URL = System.getProperty("wallpapers.server", "http://localhost:8080");
    public static final String PAGES_URL = SERVER_URL + "/wallpapers";
    public static final String WALLPAPERS_API_URL = SERVER_URL + "/api";

    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public Cache getCache() {
        return requestQueue.getCache();
    }

    /**
     * Cancels each queued request the filter matches, such as an OrRequestFilter of tag filters.
     */
    public void cancelAll(RequestQueue.RequestFilter filter) {
        requestQueue.cancelAll(filter);
    }
}
