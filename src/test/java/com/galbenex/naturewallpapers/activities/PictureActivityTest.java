/*
 * Robolectric tests of the picture screen against a stub wallpaper server, started once for the
 * class on a free port. Most tests open PictureActivity through StartScreen.open on the shipped
 * previews pointed at that server, plus a fourth at position 3 that the server lacks. They then
 * press controls, swipe and wait on the main looper for background work. State that outlives a
 * test (the server, helper caches, the list screens' positions) is rebuilt or set where a test
 * depends on it.
 */
package com.galbenex.naturewallpapers.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.galbenex.naturewallpapers.R;
import com.galbenex.naturewallpapers.StartScreen;
import com.galbenex.naturewallpapers.adapter.DetailPagerAdapter;
import com.galbenex.naturewallpapers.database.AppDatabase;
import com.galbenex.naturewallpapers.util.PrefHelper;
import com.galbenex.naturewallpapers.util.Utils;
import com.galbenex.naturewallpapers.util.filters.OrRequestFilter;
import com.galbenex.naturewallpapers.util.filters.POSTRequestFilter;
import com.galbenex.naturewallpapers.util.filters.TagRequestFilter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import stubserver.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {
    /**
     * Static so it outlives single tests; the offline test replaces it after stopping it.
     */
    private static WallpaperServer server;
    private static String previews;

    @BeforeClass
    public static void startServer() throws Exception {
        // no kept connection, so that a stopped server refuses the next one
        System.setProperty("http.keepAlive", "false");
        // Port 0 lets the system choose a free port, read back through port().
        server = new WallpaperServer(0);
        String address = "http://localhost:" + server.port();
        // Must happen before VolleySingleton is first loaded, since its URLs are fixed at class
        // initialization.
        System.setProperty("wallpapers.server", address);
        // the shipped previews, at this server, and a fourth that the server lacks
        previews = Files.readString(WallpaperServer.PREVIEWS).replace("http://localhost:8080", address)
                .replaceFirst("]\\s*$", ", {\"id\": 99, \"url\": \"" + address
                        + "/wallpapers/orsrc/missing.jpg\", \"tags\": \"none\"}]");
    }

    /**
     * Robolectric's application for the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheFoldersOfTheTestBefore() throws Exception {
        // A device keeps its folders; Robolectric gives each test new ones, which these caches miss.
        Field prefHelper = PrefHelper.class.getDeclaredField("instance");
        prefHelper.setAccessible(true);
        // Nulling the static instance makes the next getInstance build on this test's context.
        prefHelper.set(null, null);
        // FileProvider keeps its resolved path roots in this static map; clearing it makes the
        // next URI use this test's folders.
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
    }

    private PictureActivity open(int position) {
        return StartScreen.open(previews, position);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // idleUntil gives up after ten seconds and reports false, which fails the test here.
        assertTrue(StartScreen.idleUntil(condition));
    }

    private static void click(PictureActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted, so the assertions see its effects.
        shadowOf(getMainLooper()).idle();
    }

    private static int shownWidth(PictureActivity activity) {
        ImageView page = StartScreen.shownPage(activity);
        // Gives -1 while no page sits at the scroll position or the page has no bitmap yet.
        // forest.jpg is 64 wide, lake.jpg 48 and mountain.jpg 80.
        return page != null && page.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() : -1;
    }

    private static void swipe(PictureActivity activity, int pages) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.beginFakeDrag();
        // Dragging by a negative width moves the content left, to the next page: pages 1 goes
        // forward one, -1 goes back one.
        pager.fakeDragBy(-pages * pager.getWidth());
        pager.endFakeDrag();
        shadowOf(getMainLooper()).idle();
    }

    private static File album(String name) {
        // Where the screen saves downloads: Pictures/NatureWallpapers/siriapps_nature_ plus the
        // file name.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "NatureWallpapers/siriapps_nature_" + name);
    }

    private void grantStorage() {
        // Granted up front, so download and set go ahead without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static HttpServer http() throws Exception {
        // Reaches the stub server's private HttpServer to stop it or add a handler.
        Field field = WallpaperServer.class.getDeclaredField("server");
        field.setAccessible(true);
        return (HttpServer) field.get(server);
    }

    private static boolean progressShown() {
        // The screen shows a ProgressDialog while it fetches a picture.
        return ShadowDialog.getLatestDialog() instanceof ProgressDialog;
    }

    @Test
    public void opensAtThePositionShowsEachPictureAndHidesControlsOnLongPress() throws Exception {
        // Opening at 1 must select page 1 at once, before its picture has loaded.
        PictureActivity activity = open(1);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        waitFor(() -> shownWidth(activity) == 48); // lake.jpg
        swipe(activity, 1);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        waitFor(() -> shownWidth(activity) == 80); // mountain.jpg

        // The long press reaches the screen through the adapter's listener as "long".
        StartScreen.shownPage(activity).performLongClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.download_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relTop).getVisibility());
        // The tap lands on a different page than the long press, yet it restores the controls.
        swipe(activity, -1);
        StartScreen.shownPage(activity).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relTop).getVisibility());
    }

    @Test
    public void closeAndBackLeaveTheShownPageInMainActivity() {
        PictureActivity closed = open(2);
        click(closed, R.id.close_button);
        assertTrue(closed.isFinishing());
        // Closing hands the shown position back to the list screen.
        assertEquals(2, MainActivity.gotoPosition);

        // Opening at 0 and pressing back must overwrite the 2 left by the first screen.
        PictureActivity left = open(0);
        left.onBackPressed();
        assertTrue(left.isFinishing());
        assertEquals(0, MainActivity.gotoPosition);
    }

    @Test
    public void favouriteTogglesTheStoredPreview() throws Exception {
        // Preset to 1, so the 0 found after removal shows the screen wrote it.
        FavouritesActivity.gotoPosition = 1;
        PictureActivity activity = open(0);
        // The favourite state arrives asynchronously, so the test polls for the empty icon.
        waitFor(() -> !StartScreen.favourite(activity));

        click(activity, R.id.favourite_button);
        waitFor(() -> StartScreen.favourite(activity));
        assertEquals(app.getString(R.string.message_favourite_success), ShadowToast.getTextOfLatestToast());
        // Reads the stored row through Room's open helper on a pool thread; a row only counts when
        // its time is above 0.
        String stored = CompletableFuture.supplyAsync(() -> {
            try (android.database.Cursor row = AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase()
                    .query("SELECT url, tags, time FROM favourites WHERE id = ?", new Object[]{1})) {
                return row.moveToFirst() && row.getLong(2) > 0 ? row.getString(0) + " " + row.getString(1) : null;
            }
        }).get();
        assertEquals("http://localhost:" + server.port() + "/wallpapers/orsrc/forest.jpg forest,trees", stored);

        // a page swiped to shows its own state
        swipe(activity, 1);
        // Page 1 is not stored, and returning to page 0 brings the filled icon back.
        waitFor(() -> !StartScreen.favourite(activity));
        swipe(activity, -1);
        waitFor(() -> StartScreen.favourite(activity));

        click(activity, R.id.favourite_button);
        waitFor(() -> !StartScreen.favourite(activity));
        assertEquals(app.getString(R.string.message_favourite_removal), ShadowToast.getTextOfLatestToast());
        assertEquals(0, FavouritesActivity.gotoPosition);

        // Two quick taps add the favourite and remove it again. The wait expects four toasts in
        // all, two from before, and checks that the icon ends empty.
        click(activity, R.id.favourite_button);
        click(activity, R.id.favourite_button);
        waitFor(() -> ShadowToast.shownToastCount() == 4 && !StartScreen.favourite(activity));
        assertEquals(0, FavouritesActivity.gotoPosition);
    }

    @Test
    public void downloadSavesCountsAndOpensThePicture() throws Exception {
        grantStorage();
        PictureActivity activity = open(0);
        // The stub server's count for id 1 before the tap. Every download tap, even one that
        // reuses the saved file, must raise it by one.
        int serverCount = server.loads(1);

        click(activity, R.id.download_button);
        assertTrue(progressShown());
        // The snackbar's text view exists only once the snackbar shows.
        waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.downloaded),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // The saved file must match the server's bytes exactly.
        assertArrayEquals(Files.readAllBytes(WallpaperServer.PICTURES.resolve("forest.jpg")),
                Files.readAllBytes(album("forest.jpg").toPath()));
        waitFor(() -> server.loads(1) == serverCount + 1);
        // Preferences are fresh for each test, so one download reads as 1.
        assertEquals(1, app.getSharedPreferences(PrefHelper.PREFS_NAME, 0).getInt(PrefHelper.DOWNLOAD_COUNT, 0));

        // The snackbar action opens the saved picture through the app's FileProvider authority.
        activity.findViewById(R.id.snackbar_action).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.galbenex.naturewallpapers.fileprovider", view.getData().getAuthority());

        // the file in the album is reused: no second download
        ShadowDialog.reset();
        click(activity, R.id.download_button);
        assertFalse(progressShown());
        // The server still counts this tap, one more than after the first download.
        waitFor(() -> server.loads(1) == serverCount + 2);
    }

    @Test
    public void downloadAsksForStorageAndRetriesWhenGranted() throws Exception {
        // With a rationale wanted, the tap shows an explanation dialog and asks for nothing until
        // its positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        PictureActivity activity = open(1);
        click(activity, R.id.download_button);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The request carries code 1001, which the screen expects back in
        // onRequestPermissionsResult.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        grantStorage();
        // Robolectric does not answer a permission request, so the result is delivered by hand
        // after granting.
        activity.onRequestPermissionsResult(1001, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The granted result retries the download of lake.jpg, the picture at position 1.
        waitFor(() -> album("lake.jpg").length() > 0 && activity.findViewById(R.id.snackbar_text) != null);
    }

    @Test
    public void setAppliesThePictureToTheHomeScreenOrThroughTheChooser() throws Exception {
        grantStorage();
        PictureActivity activity = open(2);
        click(activity, R.id.set_button);
        // txt_home is the home-screen choice of the set dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_home).performClick();
        assertTrue(progressShown());
        // The picture is fetched first; SetWallpaperActivity starts only afterwards.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetWallpaperActivity.class.getName(), home.getComponent().getClassName());
        // Building it runs onCreate, which sets the wallpaper and finishes at once.
        assertTrue(Robolectric.buildActivity(SetWallpaperActivity.class, home).setup().get().isFinishing());
        // 80 px is mountain.jpg, the picture at position 2.
        assertEquals(80, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertEquals(app.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.set_button);
        // txt_other hands the picture to other apps through a chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_other).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("com.galbenex.naturewallpapers.fileprovider", attach.getData().getAuthority());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((attach.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareSendsTheCachedPicture() throws Exception {
        PictureActivity activity = open(0);
        // Share sends the pager's cache file, so the test waits until the page has shown it.
        waitFor(() -> shownWidth(activity) == 64); // forest.jpg, now in the cache
        click(activity, R.id.share_button);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galbenex.naturewallpapers.fileprovider", stream.getAuthority());
    }

    @Test
    public void infoShowsDimensionsAndSize() throws Exception {
        PictureActivity activity = open(1);
        click(activity, R.id.info_button);
        // The progress bar shows while the picture is measured.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llProgressBar).getVisibility());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("48 x 72 px", ((TextView) info.findViewById(R.id.tvRatio)).getText().toString());
        // The size text is the file's byte count in units of 1000.
        assertEquals(Utils.humanReadableByteCount(Files.size(WallpaperServer.PICTURES.resolve("lake.jpg")), true),
                ((TextView) info.findViewById(R.id.tvSize)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.llProgressBar).getVisibility());

        // offline: the bar goes and the connection is reported bad
        int port = server.port();
        // Stops at once; with keep-alive off, the next connection is refused rather than reused.
        http().stop(0);
        try {
            ShadowToast.reset();
            click(activity, R.id.info_button);
            waitFor(() -> app.getString(R.string.bad_connection).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, activity.findViewById(R.id.llProgressBar).getVisibility());
        } finally {
            // Back on the same port, so the previews and the server property stay valid for later
            // tests.
            server = new WallpaperServer(port);
        }
    }

    @Test
    public void aPictureTheServerLacksIsNeitherSharedDownloadedNorDescribed() throws Exception {
        grantStorage();
        PictureActivity activity = open(3);
        click(activity, R.id.share_button);
        // The pager could not cache the picture, so share starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, R.id.download_button);
        waitFor(() -> app.getString(R.string.download_canceled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed download leaves no file in the album.
        assertFalse(album("missing.jpg").exists());

        ShadowDialog.reset();
        click(activity, R.id.info_button);
        waitFor(() -> app.getString(R.string.bad_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.llProgressBar).getVisibility());
        // No info dialog opens for a picture that cannot be fetched.
        assertNull(ShadowDialog.getLatestDialog());

        // the connection drops after 10 of 1000 bytes
        http().createContext("/wallpapers/orsrc/missing.jpg", exchange -> {
            // The header promises 1000 bytes, but only 10 arrive before the exchange closes, so
            // the client's read ends early.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        click(activity, R.id.download_button);
        waitFor(() -> app.getString(R.string.download_canceled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The cut transfer leaves no partial file in the album.
        assertFalse(album("missing.jpg").exists());

        // nor in the pager's cache, so there is still nothing to share
        PictureActivity reopened = open(3);
        // The adapter's private client lets the test wait for the reopened page's own fetch, which
        // meets the same cut transfer.
        Field client = DetailPagerAdapter.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        OkHttpClient pages = (OkHttpClient) client.get(((ViewPager) reopened.findViewById(R.id.view_pager)).getAdapter());
        // Only after that call ends has the adapter deleted its partial cache file, so share
        // checks the final state.
        waitFor(() -> pages.dispatcher().runningCallsCount() == 0);
        click(reopened, R.id.share_button);
        assertNull(shadowOf(reopened).getNextStartedActivity());
    }

    @Test
    public void requestFiltersAndByteCounts() {
        StringRequest get = new StringRequest(Request.Method.GET, "http://localhost/", r -> { }, e -> { });
        StringRequest post = new StringRequest(Request.Method.POST, "http://localhost/", r -> { }, e -> { });
        get.setTag("download1");
        // An OrRequestFilter with no filters matches nothing.
        assertFalse(new OrRequestFilter().apply(get));
        assertTrue(new OrRequestFilter(new TagRequestFilter("download2"), new TagRequestFilter("download1")).apply(get));
        assertFalse(new OrRequestFilter(new TagRequestFilter("download2")).apply(get));
        assertTrue(new POSTRequestFilter().apply(post));
        assertFalse(new POSTRequestFilter().apply(get));

        // 999 is below one unit of 1000, so it stays in bytes.
        assertEquals("999 B", Utils.humanReadableByteCount(999, true));
        assertEquals("1.5 kB", Utils.humanReadableByteCount(1500, true));
        // 1536 / 1024 = 1.5, and exponent 1 gives the K and the i.
        assertEquals("1.5 KiB", Utils.humanReadableByteCount(1536, false));
    }
}
