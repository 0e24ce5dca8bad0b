/*
 * Checks the first start of the app after DbTestBase.freshProcess. LaunchChain follows the
 * launcher with a 5 s quiet wait and no drawing, and the screens it reaches must be exactly the
 * two splash screens and then the welcome screen.
 */
package de.elmetix.healthcoach;

import static org.junit.Assert.assertEquals;

import com.cydezo.appLaunch.InitialSplashScreen;
import com.cydezo.appLaunch.SplashScreen;
import com.cydezo.appLaunch.WelcomeScreenNew;

import com.obbetia.connect.healthmanager.data.DbTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void freshProcess() throws Exception {
        DbTestBase.freshProcess();
    }

    /** On an empty database the launcher leads through the splash screen to the welcome screen. */
    @Test
    public void launcherReachesWelcomeOnEmptyDatabase() throws Exception {
        LaunchChain chain = new LaunchChain(false).start(5000);
        // Classes are compared in order, so an extra, missing or reordered screen fails the test.
        assertEquals(Arrays.asList(InitialSplashScreen.class, SplashScreen.class, WelcomeScreenNew.class),
                Arrays.asList(chain.screens.stream().map(Object::getClass).toArray()));
    }
}
