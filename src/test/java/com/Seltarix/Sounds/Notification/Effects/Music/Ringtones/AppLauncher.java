/*
 * Boots the app's launcher screen under Robolectric and reports it both as text and as an image.
 * start does every step in order: it looks up the launcher activity of the app's own package,
 * builds it and brings it up with that launch intent, and advances the main looper's clock so that
 * posted work runs. It then reads the action bar title, the list rows and the now-playing labels.
 * text reads one TextView by id, and texts walks one row's view tree to gather its shown strings.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README.md): launches the app as Android would, under Robolectric, with
 * ServiceHost running its services. It resolves the launcher activity from the manifest, takes it
 * through create, start and resume, lets the main looper run for two seconds, then prints what the
 * screen shows and writes a screenshot to target/screen.png. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        final String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The MAIN/LAUNCHER query is limited to the app's package, so resolveActivity picks the
        // app's own entry activity. Its class name is then set on the same intent, so the activity
        // receives the intent that Android would send.
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        final ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(packageName, launcher.activityInfo.name);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // setup() runs create, start, post-create and resume and makes the window visible, so the
        // views are laid out before they are read and drawn.
        final Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // idleFor moves the main looper's clock two seconds ahead and runs every message that
        // falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows the RecyclerView has laid out, so only the rows on
        // screen are printed, one line each.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title)
                + "  " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                + "  [" + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play") + "]");

        final View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the w360dp-h640dp
        // qualifier of the test configuration.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This walks the tree depth-first. A visible TextView with text adds its string and is not
     * descended, and any ViewGroup has its children visited in order. found is both filled and
     * returned, so one call gives a row's texts in tree order.
     */
    private static List<String> texts(View view, List<String> found) {
        if ((view instanceof TextView) && (view.getVisibility() == View.VISIBLE) && (((TextView) view).getText().length() > 0)) {
            found.add(((TextView) view).getText().toString());
        }
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
