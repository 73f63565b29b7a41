/*
 * Screen without a layout. onCreate streams the picture at the static uri_setwall into the system
 * wallpaper, shows a toast on success and finishes at once either way. The caller must set
 * uri_setwall before starting it.
 */
package com.galbenex.naturewallpapers.activities;

import android.app.WallpaperManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galbenex.naturewallpapers.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sets the picture at uri_setwall as the home-screen wallpaper, then finishes.
 */
public class SetWallpaperActivity extends AppCompatActivity {
    public static Uri uri_setwall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream inputStream = getContentResolver().openInputStream(uri_setwall)) {
            // A null crop hint uses the whole picture; FLAG_SYSTEM changes only the home screen.
            WallpaperManager.getInstance(this).setStream(inputStream, null, true,
                    WallpaperManager.FLAG_SYSTEM);
            Toast.makeText(this, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
    }
}
