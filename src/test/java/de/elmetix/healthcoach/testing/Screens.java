package de.elmetix.healthcoach.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

/** Waits for the screens that start from one another. */
public final class Screens {

    private Screens() {
    }

    /** Lets the main looper and the background tasks run for a moment. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next screen the given one starts, waiting up to 6 s for its background work. */
    public static Intent next(Activity screen) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(screen).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(20);
        }
        return null;
    }
}
