/*
 * Row of the favourites table keyed by the server's wallpaper id, with its URL, tags and a time
 * the caller sets.
 */
package com.galbenex.naturewallpapers.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "favourites")
public class Favourite {
    @PrimaryKey
    public int id;
    public String url;
    public String tags;
    public long time;

    public Favourite(int id, String url, String tags, long time) {
        this.id = id;
        this.url = url;
        this.tags = tags;
        this.time = time;
    }
}
