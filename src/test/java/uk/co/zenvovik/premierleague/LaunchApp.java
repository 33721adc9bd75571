package uk.co.zenvovik.premierleague;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import uk.co.zenvovik.premierleague.ui.SplashActivity;

/**
 * The start command (not a test: Surefire's default includes skip it):
 * {@code mvn -q test -Dtest=LaunchApp}. Starts the stand-in game server and the app from its
 * launcher activity as Android would, lets it settle, then prints the screen's view tree and saves
 * the screen as target/launch-screen.png. It neither logs in nor clicks anything.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppHost host = AppHost.start();
        try {
            host.launch();
            host.waitFor("the splash screen to end", () -> !(host.front() instanceof SplashActivity));
            host.settle();
            System.out.println("Screen in front:");
            System.out.println(host.viewTree());
            System.out.println("Saved " + host.screenshot("launch-screen"));
        } finally {
            host.stop();
        }
    }
}
