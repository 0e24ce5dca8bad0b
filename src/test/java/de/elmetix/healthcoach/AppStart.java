package de.elmetix.healthcoach;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the launcher under Robolectric and prints each screen the app moves to, with a PNG of it under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        LaunchChain chain = new LaunchChain(true).start(Long.getLong("quietMillis", 8000));
        for (int i = 0; i < chain.screens.size(); i++) {
            System.out.println("screen " + chain.screens.get(i).getClass().getName() + " -> " + chain.shots.get(i).getPath());
        }
    }
}
