/*
 * Shows a swipeable full-screen set of wallpaper previews, passed in as a JSON array, with
 * controls to download, set as wallpaper, share, favourite and view size information. start()
 * packs the previews and the start position into the intent; onCreate sets up the window, dialogs
 * and buttons, then initViewPager parses the previews and opens the page. Download and set both go
 * through onDownload/onSet, which check storage and permission, reuse a file already in the album,
 * or run AsyncDownloader, whose onPostExecute routes the file by its saveForCrop flag. Favourite
 * state is read and written on the database's disk executor, with icon updates sent back to the
 * main thread. Info is a two-step chain: a connection reads the file size, then a Volley request
 * fetches width and height for the info dialog.
 */
package com.galbenex.naturewallpapers.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galbenex.naturewallpapers.AdManager;
import com.galbenex.naturewallpapers.R;
import com.galbenex.naturewallpapers.adapter.DetailPagerAdapter;
import com.galbenex.naturewallpapers.database.AppDatabase;
import com.galbenex.naturewallpapers.database.AppExecutors;
import com.galbenex.naturewallpapers.database.Favourite;
import com.galbenex.naturewallpapers.model.VolleySingleton;
import com.galbenex.naturewallpapers.model.entities.Preview;
import com.galbenex.naturewallpapers.model.enums.PREVIEW_TYPE;
import com.galbenex.naturewallpapers.util.PermissionManager;
import com.galbenex.naturewallpapers.util.PrefHelper;
import com.galbenex.naturewallpapers.util.StorageHelper;
import com.galbenex.naturewallpapers.util.Utils;
import com.galbenex.naturewallpapers.util.filters.OrRequestFilter;
import com.galbenex.naturewallpapers.util.filters.POSTRequestFilter;
import com.galbenex.naturewallpapers.util.filters.TagRequestFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class PictureActivity extends AppCompatActivity implements View.OnClickListener, Response.ErrorListener {


    /**
     * Intent extra keys written by start(); PREVIEWS holds the JSON text of a Preview array and
     * CURRENT_POSITION the index of the page to open.
     */
    public static final String ID = "id";
    public static final String PREVIEWS = "previews";
    public static final String CURRENT_POSITION = "current_position";
    private static final String TAG = "PictureActivity";
    private static final String IMAGE_JPEG = "image/jpeg";
    private static final String IMAGE_PNG = "image/png";
    /**
     * Prefix for the request tags added in downloadWithAsync, joined with the image id, so onPause
     * can cancel matching Volley requests.
     */
    private static final String DOWNLOAD = "download";
    private ViewPager viewPager;
    private DetailPagerAdapter adapter;
    private Preview firstItem;
    /**
     * Gains one tag filter per download started; onPause combines the whole list into one
     * OrRequestFilter.
     */
    private ArrayList<RequestQueue.RequestFilter> filters = new ArrayList<>();
    /**
     * The most recent download task; the progress dialog's Cancel button cancels it, which makes
     * doInBackground delete the partial file after its next chunk.
     */
    AsyncDownloader myTask;
    private PrefHelper mPrefHelper;
    Animation myAnim;
    MyBounceInterpolator interpolator;
    /**
     * Both are set by downloadWithAsyncForInfo; imagesize is the formatted byte count that
     * show_Info displays.
     */
    String requestUrl, imagesize;
    RelativeLayout relTopBar, relativeLayout;
    View downloadButton, closeButton, setButton, infoButton, shareButton;
    private Button favouriteButton;
    AppDatabase appDatabase;
    AdManager adManager;
    /**
     * True while the overlay controls are shown; the pager gesture callback only hides them when
     * true and only shows them when false.
     */
    boolean isVisibleButton = true;
    /**
     * Chooses where a set action goes: 0 sends the file to the system chooser through
     * setAsWallpaper, 1 (set by the home-screen option in showDialog) opens SetWallpaperActivity.
     * Each consumer resets it to 0 after use.
     */
    int goTo = 0;
    LinearLayout progressBar;
    ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * The last file found in or downloaded to the album; the Snackbar OPEN action builds its
     * content URI from it, so it must be set before successDownload runs.
     */
    File savedFile;
    ProgressDialog progressDialog;
    private AlertDialog dialog;
    private FrameLayout adContainerView;
    private AdView adView;


    /**
     * Builds the expected file and compares it against the album listing; File.equals compares
     * paths, so a match needs the exact same album path and file name.
     */
    private boolean albumContainsImage(PREVIEW_TYPE type, String id) {
        File album = StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name));
        // The name is a fixed prefix, an underscore and the id, the same form onDownload, onSet
        // and downloadWithAsync build, so a lookup finds what a download saved.
        String imageFileName = String.format("%s_%s", "siriapps_nature", id);
        File imageFile = new File(album, imageFileName);
        List<File> albumFiles = Arrays.asList(album.listFiles());
        return albumFiles.contains(imageFile);
    }

    /**
     * Sets the favourite icon for the page opened from the intent; the page-change listener
     * refreshes the icon only on scroll state changes. Returns early when the start position was
     * out of range and firstItem stayed null.
     */
    private void checkFirstItem() {
        if (firstItem == null) return;
        // The query runs on the disk I/O executor and the drawable swap goes back to the main
        // thread through runOnUiThread, since views may only be touched there.
        AppExecutors.getInstance().diskIO().execute(() -> {
            // Any non-zero result from checkFavourite counts as saved.
            final boolean isFaved = appDatabase.favouriteDao()
                    .checkFavourite(firstItem.getId()) != 0;

            runOnUiThread(() -> {
                if (isFaved)
                    favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            AppCompatResources.getDrawable(this, R.drawable.ic_favorite_32dp), null, null);
                else favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        AppCompatResources.getDrawable(this, R.drawable.ic_favorite_border_32dp), null, null);
            });
        });
    }

    /**
     * Same check as checkFirstItem but for the page the pager shows when the background task runs,
     * since currentItem() is evaluated inside the lambda, not at call time.
     */
    private void checkIfInFavourites() {
        AppExecutors.getInstance().diskIO().execute(() -> {
            final boolean isFaved = appDatabase.favouriteDao()
                    .checkFavourite(currentItem().getId()) != 0;

            runOnUiThread(() -> {
                if (isFaved)
                    favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            AppCompatResources.getDrawable(this, R.drawable.ic_favorite_32dp), null, null);
                else favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        AppCompatResources.getDrawable(this, R.drawable.ic_favorite_border_32dp), null, null);
            });
        });
    }

    /**
     * Damped cosine curve 1 - e^(-t/amplitude)·cos(frequency·t). With amplitude 0.1 and frequency
     * 20 from onCreate, t = 0 gives 0 and t = 0.2 gives 1 - 0.135·cos(4) ≈ 1 - 0.135·(-0.654) ≈
     * 1.088, an overshoot that shrinks as t grows, so the animation bounces before settling at 1.
     */
    class MyBounceInterpolator implements Interpolator {
        private double mAmplitude;
        private double mFrequency;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        @Override
        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) * Math.cos(mFrequency * time) + 1);
        }
    }

    /**
     * Returns the text after the last slash of the current preview's URL; a URL ending in /abc.jpg
     * gives abc.jpg, and a URL with no slash is returned whole because lastIndexOf gives -1. This
     * id feeds file names and download URLs.
     */
    private String currentId() {
        String url = currentItem().getUrl();
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Scales against the 160 dpi baseline using the system display metrics; 24dp at 480 dpi gives
     * round(24 × 3) = 72 px.
     */
    public static int convertDpToPixel(float dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    private Preview currentItem() {

        return adapter.getItem(viewPager.getCurrentItem());
    }

    /**
     * Toggles the current page: when checkFavourite gives 0 it inserts a Favourite stamped with
     * the current time, otherwise it deletes the entry. The check and the write happen together in
     * one disk task.
     */
    private void doFavourite() {
        AppExecutors.getInstance().diskIO().execute(() -> {
            if (appDatabase.favouriteDao()
                    .checkFavourite(currentItem().getId()) == 0) {
                Favourite favourite = new Favourite(
                        currentItem().getId(),
                        currentItem().getUrl(),
                        currentItem().getTags(),
                        System.currentTimeMillis());

                appDatabase.favouriteDao().insertFavourite(favourite);
                runOnUiThread(() -> Toast.makeText(this,
                        R.string.message_favourite_success,
                        Toast.LENGTH_SHORT)
                        .show());
            } else {
                appDatabase.favouriteDao().delFavourite(currentItem().getId());
                runOnUiThread(() -> Toast.makeText(this,
                        R.string.message_favourite_removal,
                        Toast.LENGTH_SHORT)
                        .show());
                // After a removal, FavouritesActivity.gotoPosition drops by one, stopping at 0.
                if (FavouritesActivity.gotoPosition > 0)
                    FavouritesActivity.gotoPosition--;
            }

        });
        // Queued on the disk executor after the toggle task; the icon shows the toggled state only
        // when that task has already been applied by the time this query runs.
        checkIfInFavourites();
    }

    /**
     * Builds PAGES_URL/<type name lowercased>/<id>, so type orsrc and id abc.jpg give
     * PAGES_URL/orsrc/abc.jpg, shows the progress dialog and starts a new AsyncDownloader.
     * saveForCrop true sends the result on to set-as-wallpaper; false reports it through
     * successDownload.
     */
    private void downloadWithAsync(String id, boolean saveForCrop, PREVIEW_TYPE type) {
        String filename = String.format("%s_%s", "siriapps_nature", id);
        progressDialog.show();
        String url = String.format("%s/%s/%s", VolleySingleton.PAGES_URL,
                type.name().toLowerCase(), id);
        myTask = new AsyncDownloader(url, filename, saveForCrop);
        myTask.execute();
        // Records a tag filter of the download prefix plus id for onPause to cancel.
        filters.add(new TagRequestFilter(DOWNLOAD + id));
    }

    /**
     * First step of the info flow: connects to the original-size image only to read its
     * Content-Length, stores the formatted size in imagesize, then posts Info() to the main thread
     * to fetch the dimensions. An IOException is routed to onErrorResponse on the main thread,
     * which hides the spinner and shows a toast.
     */
    private void downloadWithAsyncForInfo(String id) {
        requestUrl = String.format("%s/%s/%s", VolleySingleton.PAGES_URL,
                PREVIEW_TYPE.orsrc.name().toLowerCase(), id);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                URL url = new URL(requestUrl);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                // URLConnection reports -1 when the server sends no length, and that value is what
                // gets formatted.
                int file_size = urlConnection.getContentLength();
                imagesize = Utils.humanReadableByteCount(file_size, true);
                handler.post(this::Info);
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(() -> onErrorResponse(new VolleyError(e)));
            }
        });
        // shutdown lets the already submitted task finish while refusing new ones, so each call
        // uses and releases its own thread.
        executor.shutdown();
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp: 1080 px at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Dismisses the permission explanation dialog when it is showing and clears the field, so a
     * second call does nothing.
     */
    private void hidePopup() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * All six buttons share this activity as click listener and onClick dispatches on view id.
     * Must run before initViewPager, whose gesture callback changes these views' visibility.
     */
    private void initButtons() {
        downloadButton = findViewById(R.id.download_button);
        closeButton = findViewById(R.id.close_button);
        setButton = findViewById(R.id.set_button);
        favouriteButton = findViewById(R.id.favourite_button);
        shareButton = findViewById(R.id.share_button);
        infoButton = findViewById(R.id.info_button);
        closeButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.view_pager);
        // The adapter reports gestures as strings: "long" hides the buttons, the banner container
        // and the top bar; "click" brings them back; any other value does nothing.
        adapter = new DetailPagerAdapter(this, R.layout.activity_wallpaper, scrollMode -> {
            if (isVisibleButton && TextUtils.equals(scrollMode, "long")) {
                // hide the controls
                downloadButton.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.INVISIBLE);
                setButton.setVisibility(View.INVISIBLE);
                favouriteButton.setVisibility(View.INVISIBLE);
                shareButton.setVisibility(View.INVISIBLE);
                infoButton.setVisibility(View.INVISIBLE);
                adContainerView.setVisibility(View.INVISIBLE);
                relTopBar.setVisibility(View.INVISIBLE);
                isVisibleButton = false;
            } else if (!isVisibleButton && TextUtils.equals(scrollMode, "click")) {
                // show the controls again
                downloadButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                setButton.setVisibility(View.VISIBLE);
                favouriteButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                infoButton.setVisibility(View.VISIBLE);
                relTopBar.setVisibility(View.VISIBLE);
                isVisibleButton = true;
                // Only the banner container's minimum height is restored here, as in onCreate; its
                // visibility is changed by onAdLoaded in loadBanner.
                adContainerView.setMinimumHeight((int) getResources().getDimension(R.dimen.buttons_bottom));
            }
        });

        // The PREVIEWS extra is parsed with Gson into a Preview array; requireNonNull throws when
        // the intent carries no extras.
        Type type = new TypeToken<Preview[]>() {
        }.getType();
        Gson gson = new Gson();
        Preview[] previews = gson.fromJson(Objects.requireNonNull(getIntent().getExtras()).getString(PREVIEWS), type);
        // An out-of-range CURRENT_POSITION is swallowed and leaves firstItem null, which
        // checkFirstItem then skips.
        try {
            firstItem = Objects.requireNonNull(previews)[getIntent().getIntExtra(CURRENT_POSITION, 0)];
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        adapter.addItems(previews);
        viewPager.setAdapter(adapter);
        checkFirstItem();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Any scroll state change reads the flag from the top bar, so it stays true only
                // while the controls are shown.
                isVisibleButton = relTopBar.getVisibility() == View.VISIBLE;
                // Refreshes the favourite icon once a swipe settles on a page.
                if (i == ViewPager.SCROLL_STATE_IDLE) {
                    checkIfInFavourites();
                }
            }
        });

        // Moves to the start page only after the adapter holds its items and the listener is
        // attached.
        viewPager.setCurrentItem(getIntent().getIntExtra(CURRENT_POSITION, 0));

    }


    /**
     * Requests an adaptive banner sized to the screen width; the container stays as it is until
     * onAdLoaded makes it visible.
     */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Get the adaptive ad size.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);


        // Registered after loadAd; only onAdLoaded acts, by showing the banner container.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                adContainerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    /**
     * Asks the media scanner to index the path, with PNG and JPEG as the MIME types, so gallery
     * apps see the change. AsyncDownloader also calls it after deleting a cancelled file so the
     * removed path is rescanned.
     */
    private void performScan(String path) {
        MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{IMAGE_PNG, IMAGE_JPEG},
                new MyOnScanCompletedListener());
    }

    /**
     * Exposes the file through a FileProvider content URI, whose authority must match the provider
     * declared for the app, grants read access and sends ACTION_ATTACH_DATA through a chooser
     * titled Set As. The launcher's result callback registered in onCreate does nothing.
     */
    private void setAsWallpaper(File photo) {

        Uri outputFileUri = FileProvider.getUriForFile(this, "com.galbenex.naturewallpapers.fileprovider", photo);
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(outputFileUri, "image/*");
        intent.putExtra("mimeType", "image/*");
        Intent chooserIntent = Intent.createChooser(intent, "Set As");
        activityResultLauncher.launch(chooserIntent);
    }

    /**
     * The home-screen option sets goTo to 1 before onSet, so the image goes to
     * SetWallpaperActivity; the other option leaves goTo at 0 and uses the chooser. If onSet has
     * to download first, goTo stays 1 until AsyncDownloader.onPostExecute reads and resets it.
     */
    private void showDialog(String id) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_layout);
        // Set dialog title
        dialog.setTitle("Apply to");
        LinearLayout txtHomeScreen = dialog.findViewById(R.id.txt_home);
        LinearLayout txtotherScreen = dialog.findViewById(R.id.txt_other);

        txtHomeScreen.setOnClickListener(v -> {
            goTo = 1;
            onSet(id);
            dialog.dismiss();

        });

        txtotherScreen.setOnClickListener(v -> {
            onSet(id);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Keeps the shown dialog in the field so hidePopup can dismiss it later; OK runs the passed
     * listener, which here is always a permission request.
     */
    private void showPermissionExplanation(DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", onClickListener);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
        builder.setView(view);
        this.dialog = builder.show();
    }

    /**
     * Stores only the part of id after its last slash; preview must be the JSON array text
     * initViewPager parses, and position the index of the page to open.
     */
    public static void start(Context context, String id, String preview, int position) {
        Intent intent = new Intent(context, PictureActivity.class);
        intent.putExtra(ID, id.substring(id.lastIndexOf("/") + 1));
        intent.putExtra(PREVIEWS, preview);
        intent.putExtra(CURRENT_POSITION, position);
        context.startActivity(intent);
    }

    /**
     * On success rescans the path if given, shows a Snackbar whose OPEN action views savedFile
     * when storage is writable, and reports the download for the page now shown; on failure only a
     * toast appears. Also dismisses any permission dialog first.
     */
    private void successDownload(boolean success, String resultPath) {
        hidePopup();
        if (success) {
            if (resultPath != null)
                performScan(resultPath);
            if (StorageHelper.isExternalStorageWritable()) {

                Snackbar snackbar = Snackbar
                        .make(relativeLayout, R.string.downloaded, Snackbar.LENGTH_SHORT)
                        .setAction("OPEN", view -> {
                            Uri outputFileUri = FileProvider.getUriForFile(this,
                                    "com.galbenex.naturewallpapers.fileprovider",
                                    savedFile);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            String ext = MimeTypeMap.getFileExtensionFromUrl(outputFileUri.toString());
                            String type = mime.hasExtension(ext) ? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(outputFileUri.toString())) : "*/*";
                            intent.setDataAndType(outputFileUri, type);
                            startActivity(intent);

                        });
                snackbar.setActionTextColor(getResources().getColor(R.color.selected_color));

                View sbView = snackbar.getView();
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.background2_color));
                snackbar.setAnchorView(R.id.view);
                snackbar.show();
            }

            try {
                if (AdManager.mInterstitialAd != null) {

                    InterstitialAd mInterstitialAd = adManager.getAd();
                    if (mInterstitialAd != null && false) {
                        mInterstitialAd.show(this);
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Counts the download both in local preferences and on the server.
            incrementDownloadCount(currentItem().getId());
        } else {
            Toast.makeText(this, R.string.download_canceled, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Second step of the info flow: a GET with action=info and the current preview's id.
     * Invalidating the cache entry with fullExpire true makes Volley fetch from the network
     * instead of serving a cached response.
     */
    void Info() {
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.GET, VolleySingleton.WALLPAPERS_API_URL + "?action=info&id=" + currentItem().getId(), listener, this);
        VolleySingleton.getInstance(this).getCache().invalidate(sr.getCacheKey(), true);
        VolleySingleton.getInstance(this).addToRequestQueue(sr);
    }

    /**
     * Expects a JSON array of objects with width and height; only the last element's values
     * survive the loop, and an empty array leaves both as empty strings. Any parse error is sent
     * to onErrorResponse.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                JSONArray jArray = new JSONArray(response);
                String width = "", height = "";
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    width = jObject.getString("width");
                    height = jObject.getString("height");
                }
                show_Info(width, height);
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                onErrorResponse(new VolleyError(e));
            }
        }
    };

    /**
     * Increments the local counter, cancels queued requests matched by POSTRequestFilter, then
     * posts action=increment and field=loads for the id; the response and error are both ignored.
     */
    void incrementDownloadCount(final int id) {
        mPrefHelper.incrementDownloadCount();
        VolleySingleton.getInstance(this)
                .cancelAll(new POSTRequestFilter());
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST,
                VolleySingleton.WALLPAPERS_API_URL,
                response -> {
                }, error -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "increment");
                params.put("field", "loads");
                params.put("id", String.valueOf(id));

                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Saves the current page in MainActivity.gotoPosition before finishing.
     */
    @Override
    public void onBackPressed() {
        MainActivity.gotoPosition = viewPager.getCurrentItem();
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_button) {
            onClose();
        } else if (v.getId() == R.id.set_button) {
            showDialog(currentId());
        } else if (v.getId() == R.id.download_button) {
            // Cancelling first restarts the bounce even when an earlier tap's animation is still
            // running.
            myAnim.cancel();
            downloadButton.startAnimation(myAnim);
            onDownload(currentId());
        } else if (v.getId() == R.id.favourite_button) {
            doFavourite();
        } else if (v.getId() == R.id.share_button) {
            onShare();
        } else if (v.getId() == R.id.info_button) {
            onInfo(currentId());
        }
    }

    public void onClose() {
        MainActivity.gotoPosition = viewPager.getCurrentItem();
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        appDatabase = AppDatabase.getInstance(this);
        adManager = new AdManager(PictureActivity.this);
        mPrefHelper = PrefHelper.getInstance(this);
        progressBar = findViewById(R.id.llProgressBar);
        adContainerView = findViewById(R.id.linearLayout);

        // Lets content draw behind the system bars: on Android 11 and later through
        // setDecorFitsSystemWindows(false), on older versions through the layout-fullscreen flag.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        adContainerView.setMinimumHeight((int) getResources().getDimension(R.dimen.buttons_bottom));

        myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        // 0.1 and 20 produce the quick damped overshoot worked out in MyBounceInterpolator.
        interpolator = new MyBounceInterpolator(0.1, 20);
        myAnim.setInterpolator(interpolator);

        progressDialog = new ProgressDialog(this, R.style.DialogStyle);
        progressDialog.setMessage("Downloading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back and outside touches do not dismiss the dialog; only Cancel stops the download, by
        // dismissing, toasting and cancelling myTask with interruption allowed.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> {
            progressDialog.dismiss();
            Toast.makeText(PictureActivity.this, R.string.download_canceled, Toast.LENGTH_SHORT).show();
            myTask.cancel(true);
        });

        relTopBar = findViewById(R.id.relTop);

        relativeLayout = findViewById(R.id.relativeLayout);
        int statusBarHeight = 0;

        //Calculate the height of Status Bar
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resId);
        }

        // push the top bar below a status bar taller than 24dp
        if (statusBarHeight > convertDpToPixel(24)) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, statusBarHeight, 0, 0);
            relTopBar.setLayoutParams(lp);
        }
        initButtons();
        initViewPager();

        // Registered during onCreate because the Activity Result API requires launchers to be
        // registered before the activity is started; setAsWallpaper launches the chooser through
        // it.
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                    }
                });
    }

    /**
     * Dismisses a still-showing progress dialog so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Acts only when external storage is writable. With read permission it either reuses the album
     * file, setting savedFile before successDownload, or downloads with saveForCrop false.
     * Otherwise it requests permission with code 1001, after an explanation dialog when one is
     * advised; onRequestPermissionsResult retries onDownload on a grant.
     */
    public void onDownload(String id) {
        if (StorageHelper.isExternalStorageWritable()) {
            if (PermissionManager.storageReadPermissionAllowed(this)) {
                if (albumContainsImage(PREVIEW_TYPE.orsrc, id)) {
                    File album = StorageHelper.getAlbum(this,
                            getResources().getString(R.string.directory_name));
                    String filename = String.format("%s_%s", "siriapps_nature", id);
                    File resultFile = new File(album, filename);
                    savedFile = resultFile;
                    successDownload(true, resultFile.getAbsolutePath());
                } else {
                    downloadWithAsync(id, false, PREVIEW_TYPE.orsrc);
                }
            } else {
                if (PermissionManager.shouldShowExplanation(this)) {
                    showPermissionExplanation((dialog, which) -> PermissionManager.requestWriteStoragePermission(this, 1001));
                } else {
                    PermissionManager.requestWriteStoragePermission(this, 1001);
                }
            }
        }
    }

    /**
     * Shared by Volley failures, the size lookup and info parse errors: hides the spinner, logs
     * the status code when there is a network response, and always shows the bad-connection toast.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        if (error != null) {
            error.printStackTrace();
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                Log.e(TAG, String.format("Error code: %d", networkResponse.statusCode));
            } else {
                Log.e(TAG, "NETWORK RESPONSE IN ERROR IS NULL");
            }
        } else {
            Log.e(TAG, "VOLLEY_ERROR IS NULL");
        }
        Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the spinner that the info listener or onErrorResponse later hides.
     */
    public void onInfo(String id) {
        progressBar.setVisibility(View.VISIBLE);
        downloadWithAsyncForInfo(id);
    }

    /**
     * Cancels every queued Volley request matched by any filter collected so far.
     */
    @Override
    public void onPause() {
        VolleySingleton.getInstance(this)
                .cancelAll(new OrRequestFilter(
                        filters.toArray(new RequestQueue.RequestFilter[]{})));
        super.onPause();
    }

    /**
     * Checks only the first grant result; code 1000 retries onSet and 1001 retries onDownload,
     * both for the page shown now.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1000:
                    onSet(currentId());
                    break;
                case 1001:
                    onDownload(currentId());
                    break;
            }
        }
    }

    /**
     * Follows onDownload but checks write permission and uses request code 1000. When the file
     * exists, goTo picks the chooser or SetWallpaperActivity; otherwise downloadWithAsync with
     * saveForCrop true defers that choice to onPostExecute.
     */
    public void onSet(String id) {
        if (StorageHelper.isExternalStorageWritable()) {
            if (PermissionManager.writePermissionAllowed(this)) {
                if (albumContainsImage(PREVIEW_TYPE.orsrc, id)) {
                    File album = StorageHelper.getAlbum(this,
                            getResources().getString(R.string.directory_name));
                    String filename = String.format("%s_%s", "siriapps_nature", id);
                    File resultFile = new File(album, filename);
                    if (goTo == 0) {
                        setAsWallpaper(resultFile);
                    } else {
                        // The file is handed over through the static uri_setwall field, set before
                        // the activity starts.
                        SetWallpaperActivity.uri_setwall = Uri.fromFile(resultFile);
                        Intent intent = new Intent(PictureActivity.this, SetWallpaperActivity.class);
                        startActivity(intent);
                        goTo = 0;
                    }
                } else {
                    downloadWithAsync(id, true, PREVIEW_TYPE.orsrc);
                }
            } else {
                if (PermissionManager.shouldShowExplanation(this)) {
                    showPermissionExplanation((dialog, which) -> PermissionManager.requestWriteStoragePermission(this, 1000));
                } else {
                    PermissionManager.requestWriteStoragePermission(this, 1000);
                }
            }
        }
    }

    /**
     * Shares the cached copy named after the URL's last segment only when it is non-empty;
     * File.length() is 0 for a missing file, so nothing happens for an uncached image.
     */
    public void onShare() {
        String name = currentItem().getUrl().substring(currentItem()
                .getUrl()
                .lastIndexOf('/') + 1);
        File file = StorageHelper.getCacheImage(this, name);
        if (file.length() > 0) {
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                    "com.galbenex.naturewallpapers.fileprovider", file);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setType(IMAGE_JPEG);
            startActivity(shareIntent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void show_Info(String Width, String Height) {

        final Dialog dialog = new Dialog(PictureActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_info);
        TextView tvRatio = dialog.findViewById(R.id.tvRatio);
        TextView tvSize = dialog.findViewById(R.id.tvSize);
        // Formatted as "<width> x <height> px".
        tvRatio.setText(String.format("%s x %s px", Width, Height));
        // imagesize was filled in by downloadWithAsyncForInfo before Info ran.
        tvSize.setText(imagesize);
        dialog.show();
        // The dialog spans the full width and wraps its height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
    }


    /**
     * Streams the URL into album/fileName on a background thread, publishing byte counts as it
     * goes; onPostExecute routes the finished file by saveForCrop.
     */
    private class AsyncDownloader extends AsyncTask<Void, Long, File> {
        private String url;
        private File album;
        private String fileName;
        private boolean saveForCrop;

        private AsyncDownloader(String url, String name, boolean saveForCrop) {
            this.url = url;
            album = StorageHelper.getAlbum(getApplicationContext(),
                    getResources().getString(R.string.directory_name));
            fileName = name;
            this.saveForCrop = saveForCrop;
        }

        @Override
        protected File doInBackground(Void... voids) {
            // Each task builds its own client with 50-second connect and read timeouts.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(50, TimeUnit.SECONDS)
                    .readTimeout(50, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            okhttp3.Response response;
            try {
                response = okHttpClient.newCall(request).execute();
                // Any status other than 200 returns null, which onPostExecute treats as a failure.
                if (response.code() != 200) return null;
                InputStream inputStream = null;
                BufferedOutputStream outputStream = null;
                File imageFile = new File(album, fileName);
                try {

                    inputStream = response.body().byteStream();

                    byte[] buff = new byte[1024 * 4];
                    long downloaded = 0;
                    // OkHttp gives -1 here when the server sends no length.
                    long target = response.body().contentLength();
                    outputStream = new BufferedOutputStream(new FileOutputStream(imageFile));
                    // Progress travels as (bytes so far, total) pairs, which onProgressUpdate
                    // reads by index.
                    publishProgress(0L, target);
                    while (true) {
                        int bytesRead = inputStream.read(buff);

                        if (bytesRead == -1) {
                            break;
                        }
                        outputStream.write(buff, 0, bytesRead);
                        //write buff
                        downloaded += bytesRead;
                        publishProgress(downloaded, target);
                        // Checked after each 4 KiB chunk is written; the partial file is deleted
                        // and rescanned so the media store drops it, and null is returned.
                        if (isCancelled()) {
                            imageFile.delete();
                            performScan(imageFile.getAbsolutePath());
                            return null;
                        }
                    }
                    outputStream.flush();
                    outputStream.close();
                    return imageFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // a broken transfer leaves no partial file in the album
                    imageFile.delete();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after a failed request or transfer; null marks failure.
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Values are cast to int, so the bar counts bytes: 2,097,152 of 4,194,304 shows half
            // full, with both numbers formatted by humanReadableByteCount in the label.
            progressDialog.setMax(values[1].intValue());
            progressDialog.setProgress(values[0].intValue());
            progressDialog.setProgressNumberFormat(String.format("%s / %s",
                    Utils.humanReadableByteCount(values[0], true),
                    Utils.humanReadableByteCount(values[1], true)));
        }

        @Override
        protected void onPostExecute(File result) {
            // Resets the dialog to 0 of 100 for the next download. AsyncTask calls onCancelled
            // instead of this method after cancel, so a cancelled download is reported only by the
            // Cancel button's own toast.
            if (result != null) {
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setProgressNumberFormat(String.format("%s / %s",
                        Utils.humanReadableByteCount(0, true),
                        Utils.humanReadableByteCount(100, true)));
                savedFile = result;
                StorageHelper.scanFile(PictureActivity.this, result);
                // saveForCrop continues to set-as-wallpaper, reading goTo and resetting it after
                // SetWallpaperActivity starts; otherwise the file is reported through
                // successDownload.
                if (saveForCrop) {
                    progressDialog.dismiss();
                    if (goTo == 0) setAsWallpaper(result);
                    else {
                        SetWallpaperActivity.uri_setwall = Uri.fromFile(result);
                        Intent intent = new Intent(PictureActivity.this, SetWallpaperActivity.class);
                        startActivity(intent);
                        goTo = 0;
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    successDownload(true, result.getAbsolutePath());

                }
            } else {
                progressDialog.dismiss();
                successDownload(false, null);
            }
        }
    }

    /**
     * Passed to every performScan call; scan results are ignored.
     */
    private static class MyOnScanCompletedListener
            implements MediaScannerConnection.OnScanCompletedListener {


        @Override
        public void onScanCompleted(String path, Uri uri) {

        }
    }
}
