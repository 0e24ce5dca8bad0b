/*
 * Runs the app launcher as a test and logs each screen reached with the path of its screenshot. It
 * starts a local cloud server first, unless a setting already names one. With the start property
 * set to "guest", it drives the welcome and profile screens and lets the chain advance after each
 * step. Screens and screenshots are kept in parallel lists that are printed at the end.
 */
package de.elmetix.healthcoach;

import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.user.GuestStartTest;
import com.cydezo.user.ProfileUpdateScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import vendor.cloud.CloudServer;

/**
 * The README's start command: `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the launcher under Robolectric and prints each screen the app moves to, with a PNG of it under
 * target/screens/. With -Dstart=guest it goes on as a user would: Guest, privacy consent, profile, dashboard.
 * The app talks to the replacement cloud (stubs/vendor/cloud), started here unless -Dhealthcoach.cloud names one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The quiet period is in milliseconds, 8000 unless -DquietMillis overrides it, and every
        // chain step waits this long.
        long quiet = Long.getLong("quietMillis", 8000);
        CloudServer cloud = null;
        if (System.getProperty(CloudServer.SETTING) == null) {
            cloud = CloudServer.start(0);
            System.setProperty(CloudServer.SETTING, cloud.setting());
        }
        // Prints only the first space-separated token of the cloud setting.
        System.out.println("cloud " + System.getProperty(CloudServer.SETTING).split(" ")[0]);
        LaunchChain chain = new LaunchChain(true).start(quiet);
        if ("guest".equals(System.getProperty("start"))) {
            // The last screen must be a WelcomeScreenNew here, or the cast throws.
            GuestStartTest.continueAsGuest((WelcomeScreenNew) chain.last());
            GuestStartTest.saveProfile((ProfileUpdateScreen) chain.goOn(quiet).last(), "Gina", "Gast");
            chain.goOn(quiet);
        }
        for (int i = 0; i < chain.screens.size(); i++) {
            // screens and shots share an index, so the i-th screenshot belongs to the i-th screen.
            System.out.println("screen " + chain.screens.get(i).getClass().getName() + " -> " + chain.shots.get(i).getPath());
        }
        // Only a server started by this test is stopped and its property cleared; a cloud named
        // from outside is left alone.
        if (cloud != null) {
            cloud.stop();
            System.clearProperty(CloudServer.SETTING);
        }
    }
}
