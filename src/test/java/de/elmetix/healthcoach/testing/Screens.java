package de.elmetix.healthcoach.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obbetia.connect.healthmanager.data.DbTestBase;

/** Waits for the screens that start from one another. */
public final class Screens {

    private Screens() {
    }

    /** Lets the background tasks finish and the main looper run, a few rounds. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            DbTestBase.awaitBackgroundWork();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next screen the given one starts, after its background work (up to 30 rounds of it). */
    public static Intent next(Activity screen) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            DbTestBase.awaitBackgroundWork();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(screen).getNextStartedActivity();
            if (intent != null) return intent;
        }
        return null;
    }
}
