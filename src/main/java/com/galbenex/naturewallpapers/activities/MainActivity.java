package com.galbenex.naturewallpapers.activities;

/**
 * The wallpaper list screen lies outside this project; only the position that PictureActivity
 * hands back to it is here.
 */
public class MainActivity {
    public static int gotoPosition = 0;
}
