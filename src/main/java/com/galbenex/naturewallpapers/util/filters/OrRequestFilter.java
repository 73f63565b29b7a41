package com.galbenex.naturewallpapers.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Matches a request that any of the filters given matches; with none given it matches nothing.
 */
public class OrRequestFilter implements RequestQueue.RequestFilter {
    private final RequestQueue.RequestFilter[] filters;

    public OrRequestFilter(RequestQueue.RequestFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean apply(Request<?> request) {
        for (RequestQueue.RequestFilter filter : filters) {
            if (filter.apply(request)) return true;
        }
        return false;
    }
}
