package com.galbenex.naturewallpapers.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

public class StorageHelper {

    /**
     * The album folder under the public Pictures folder, created when missing.
     */
    public static File getAlbum(Context context, String name) {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        album.mkdirs();
        return album;
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Where the pager keeps the picture of a page, by the last segment of its URL.
     */
    public static File getCacheImage(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
