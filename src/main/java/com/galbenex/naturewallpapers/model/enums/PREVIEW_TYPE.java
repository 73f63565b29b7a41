package com.galbenex.naturewallpapers.model.enums;

/**
 * Picture types on the server; the lower-case name is the URL path segment.
 */
public enum PREVIEW_TYPE {
    orsrc
}
