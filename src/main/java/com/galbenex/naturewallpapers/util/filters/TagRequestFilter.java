/*
 * Volley request filter comparing its tag with each request's tag through Objects.equals, so a
 * null tag matches untagged requests.
 */
package com.galbenex.naturewallpapers.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.util.Objects;

/**
 * Matches the requests whose tag equals the one given.
 */
public class TagRequestFilter implements RequestQueue.RequestFilter {
    private final Object tag;

    public TagRequestFilter(Object tag) {
        this.tag = tag;
    }

    @Override
    public boolean apply(Request<?> request) {
        return Objects.equals(tag, request.getTag());
    }
}
