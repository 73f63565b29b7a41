package com.galbenex.naturewallpapers.model.entities;

/**
 * One wallpaper of the pager, read by Gson from the previews JSON that PictureActivity.start()
 * passes on.
 */
public class Preview {
    private int id;
    private String url;
    private String tags;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTags() {
        return tags;
    }
}
