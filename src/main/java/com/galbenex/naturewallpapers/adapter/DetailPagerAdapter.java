/*
 * Serves ViewPager pages, one ImageView per Preview appended by addItems. instantiateItem shows
 * the picture from its cache file when that file has bytes. Otherwise it downloads the picture on
 * an OkHttp thread into that file and posts the display back through the main-thread handler. Long
 * press and tap only call the listener.
 */
package com.galbenex.naturewallpapers.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.galbenex.naturewallpapers.model.entities.Preview;
import com.galbenex.naturewallpapers.util.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * One page a preview: the layout given, an ImageView, shows the preview's picture, fetched into
 * the cache unless it is there already. A long press on a page reports "long" to the listener,
 * a tap "click".
 */
public class DetailPagerAdapter extends PagerAdapter {

    public interface OnScrollModeListener {
        void onScrollMode(String scrollMode);
    }

    private final Context context;
    private final int layout;
    private final OnScrollModeListener listener;
    private final List<Preview> items = new ArrayList<>();
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * OkHttp runs its callbacks on its own threads, and views may only be touched on the main one,
     * so results are posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DetailPagerAdapter(Context context, int layout, OnScrollModeListener listener) {
        this.context = context;
        this.layout = layout;
        this.listener = listener;
    }

    public void addItems(Preview[] previews) {
        items.addAll(Arrays.asList(previews));
        notifyDataSetChanged();
    }

    public Preview getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so identity is the whole check.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(layout, container, false);
        imageView.setOnLongClickListener(v -> {
            listener.onScrollMode("long");
            // Returning true consumes the long press, so the tap listener does not also fire.
            return true;
        });
        imageView.setOnClickListener(v -> listener.onScrollMode("click"));
        container.addView(imageView);

        String url = items.get(position).getUrl();
        // The URL's last segment names the cache file: .../orsrc/forest.jpg becomes forest.jpg, so
        // URLs ending alike share one file.
        File file = StorageHelper.getCacheImage(context, url.substring(url.lastIndexOf('/') + 1));
        // A missing file also has length 0, so absent and empty files both lead to a download.
        if (file.length() > 0) {
            show(imageView, file);
        } else {
            okHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // Opening the sink creates the file before the status is checked. An
                    // unsuccessful status returns with the file empty, which the length check
                    // above treats as not cached, and skips the post.
                    try (Response r = response; BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        if (!r.isSuccessful()) return;
                        sink.writeAll(r.body().source());
                    } catch (IOException e) {
                        // a broken transfer leaves no part of the picture in the cache
                        file.delete();
                        // Rethrown so OkHttp sees the call as failed; no picture is posted.
                        throw e;
                    }
                    // Runs after the try has closed the sink, so the file is complete when
                    // decoded.
                    handler.post(() -> show(imageView, file));
                }
            });
        }
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    private void show(ImageView imageView, File file) {
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
    }
}
