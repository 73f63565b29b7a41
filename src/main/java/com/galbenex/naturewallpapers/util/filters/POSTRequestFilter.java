/*
 * Volley request filter that is true only for requests whose method is POST, for passing to
 * cancelAll.
 */
package com.galbenex.naturewallpapers.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Matches the POST requests.
 */
public class POSTRequestFilter implements RequestQueue.RequestFilter {
    @Override
    public boolean apply(Request<?> request) {
        return request.getMethod() == Request.Method.POST;
    }
}
