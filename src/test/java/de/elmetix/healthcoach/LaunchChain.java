/*
 * Walks the app from its launcher activity through every activity it goes on to start by itself,
 * and records each one reached. start opens the launcher, then goOn calls follow again and again.
 * follow moves background work and the main looper on in 200 ms slices. As soon as a start that
 * names a class is recorded, follow draws the screen being left and hands the intent to open,
 * which builds, sets up and records the next screen. The walk ends at a screen that starts nothing
 * for quietMillis of looper time.
 */
package de.elmetix.healthcoach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.obbetia.connect.healthmanager.data.DbTestBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does (the manifest's launcher) and follows it from screen to screen: the main
 * looper and the background work run until a screen starts the next one, which is then created from the
 * intent it was given. Each screen reached can be drawn into a PNG.
 */
public class LaunchChain {
    /**
     * The three lists are kept in step by index, so entry i of each belongs to the i-th screen
     * reached; shots fills only when drawScreens is true.
     */
    public final List<Activity> screens = new ArrayList<>();
    public final List<File> shots = new ArrayList<>();
    public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final boolean drawScreens;

    public LaunchChain(boolean drawScreens) {
        this.drawScreens = drawScreens;
    }

    /** Starts the launcher and follows the chain until no new screen comes for quietMillis. */
    public LaunchChain start(long quietMillis) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // as on a phone, where the app keeps its log
        // This gives null when the manifest declares no launcher activity, and open then throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher becomes screens[0] before goOn runs, which is what lets last() find a
        // screen to follow from.
        open(launch);
        return goOn(quietMillis);
    }

    /** Follows the chain on from the last screen (after the user acted on it) until no new screen comes for quietMillis. */
    public LaunchChain goOn(long quietMillis) throws Exception {
        // At least one screen must exist, so start has to come first; last() throws
        // IndexOutOfBoundsException on an empty list.
        Activity current = last();
        while (current != null) {
            current = follow(current, quietMillis);
        }
        return this;
    }

    public Activity last() {
        return screens.get(screens.size() - 1);
    }

    private Activity open(Intent intent) throws Exception {
        // The class is loaded by the name in the intent and must be an Activity, or asSubclass
        // throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the screen through create, start, resume and visible. A screen that starts
        // the next one at once has therefore already recorded that start when this returns, and
        // follow picks it up in its first round.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller.get());
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Lets the background work finish and runs the looper on, until the screen starts another one; null when none
     * comes within quietMillis of the looper's time.
     */
    private Activity follow(Activity current, long quietMillis) throws Exception {
        // quietMillis 5000 gives 25 rounds (quiet 0 to 4800), which is 5 s of looper time.
        // quietMillis 0 gives no round at all, so the screen is drawn and the walk ends at once.
        for (long quiet = 0; quiet < quietMillis; quiet += 200) {
            // Background work is finished first, so whatever it posts to the main looper runs in
            // this round's idle.
            DbTestBase.awaitBackgroundWork();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Starts made from the application context are read first, then the screen's own. A
            // recorded intent that names no class is still taken off the queue, and then skipped.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                // The screen being left is drawn before the next one is created.
                draw(current);
                return open(next);
            }
        }
        draw(current);
        return null;
    }

    private void draw(Activity screen) throws Exception {
        if (drawScreens) {
            // File names count from 1, so the first screen writes 1-<simple class name>.png.
            // Drawing a screen again, on a later goOn after a user action, replaces its entry in
            // shots and its file.
            int index = screens.indexOf(screen);
            File shot = screenshot(screen, index + 1 + "-" + screen.getClass().getSimpleName());
            if (index < shots.size()) shots.set(index, shot); else shots.add(shot);
        }
    }

    /** Draws the screen's window at 480x800 into target/screens/<name>.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        // The size is fixed at 480x800 px whatever display the test sets up, so every shot has the
        // same size.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the directory the test runs in; mkdirs creates it when missing,
        // and a file of the same name is overwritten.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
