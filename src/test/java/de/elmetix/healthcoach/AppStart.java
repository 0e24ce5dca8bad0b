package de.elmetix.healthcoach;

import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.user.GuestStartTest;
import com.cydezo.user.ProfileUpdateScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the launcher under Robolectric and prints each screen the app moves to, with a PNG of it under
 * target/screens/. With -Dstart=guest it goes on as a user would: Guest, privacy consent, profile, dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        long quiet = Long.getLong("quietMillis", 8000);
        LaunchChain chain = new LaunchChain(true).start(quiet);
        if ("guest".equals(System.getProperty("start"))) {
            GuestStartTest.continueAsGuest((WelcomeScreenNew) chain.last());
            GuestStartTest.saveProfile((ProfileUpdateScreen) chain.goOn(quiet).last(), "Gina", "Gast");
            chain.goOn(quiet);
        }
        for (int i = 0; i < chain.screens.size(); i++) {
            System.out.println("screen " + chain.screens.get(i).getClass().getName() + " -> " + chain.shots.get(i).getPath());
        }
    }
}
