package com.galbenex.naturewallpapers.activities;

/**
 * The favourites screen lies outside this project; only the position that PictureActivity
 * keeps in step with it is here.
 */
public class FavouritesActivity {
    public static int gotoPosition = 0;
}
