package com.galbenex.naturewallpapers;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.galbenex.naturewallpapers.activities.PictureActivity;
import com.galbenex.naturewallpapers.adapter.DetailPagerAdapter;
import com.galbenex.naturewallpapers.model.entities.Preview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * The start: opens PictureActivity in Robolectric as the app's list screen does, on the previews
 * of a JSON file (-Dpreviews, by default stubs/server/previews.json) at a position (-Dposition,
 * by default 0), against the stub server, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    /** Opens the screen from a list screen, on a device whose storage is mounted. */
    public static PictureActivity open(String previews, int position) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        PictureActivity.start(list, "wallpapers/" + position, previews, position);
        return Robolectric.buildActivity(PictureActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** The page in view. */
    public static ImageView shownPage(PictureActivity screen) {
        ViewPager pager = screen.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return (ImageView) pager.getChildAt(i);
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most; whether it holds. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** Whether the favourite button shows the filled icon. */
    public static boolean favourite(PictureActivity screen) {
        Button button = screen.findViewById(R.id.favourite_button);
        return shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId() == R.drawable.ic_favorite_32dp;
    }

    @Test
    public void start() throws Exception {
        PictureActivity screen = open(Files.readString(Path.of(System.getProperty("previews", "stubs/server/previews.json"))),
                Integer.getInteger("position", 0));
        idleUntil(() -> shownPage(screen).getDrawable() != null);
        ViewPager pager = screen.findViewById(R.id.view_pager);
        Preview preview = ((DetailPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        System.out.printf("PictureActivity: page %d of %d, %s (tags %s)%n", pager.getCurrentItem() + 1,
                pager.getAdapter().getCount(), preview.getUrl(), preview.getTags());
        BitmapDrawable picture = (BitmapDrawable) shownPage(screen).getDrawable();
        System.out.println(picture == null ? "picture: not loaded (is the stub server running?)"
                : "picture: " + picture.getBitmap().getWidth() + " x " + picture.getBitmap().getHeight() + " px");
        StringBuilder controls = new StringBuilder("controls:");
        for (int id : new int[]{R.id.close_button, R.id.info_button, R.id.download_button, R.id.set_button,
                R.id.favourite_button, R.id.share_button}) {
            Button button = screen.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) controls.append(" [").append(button.getText()).append(']');
        }
        System.out.println(controls);
        System.out.println("favourite: " + (favourite(screen) ? "yes" : "no"));
    }
}
