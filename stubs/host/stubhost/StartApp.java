package stubhost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.Db;

/**
 * The README's start command: starts the replacement server with a few sample neighbours and
 * items, launches the manifest's launcher activity under Robolectric and follows the screens it
 * opens by itself, printing each screen's texts and saving a picture of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Host.startServer();
        Db.seed();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int i = 1; screen != null && i <= 5; i++) {
            Host.idle(500);
            show(screen, i);
            screen = Host.waitForNext(screen, 10000);
        }
    }

    private static void show(Activity screen, int number) throws Exception {
        File png = new File(System.getProperty("screens.dir", "target/screens"),
                number + "-" + screen.getClass().getSimpleName() + ".png");
        Host.screenshot(screen, png);
        System.out.println("Screen " + number + ": " + screen.getClass().getName());
        System.out.println("  texts: " + Host.visibleTexts(screen));
        System.out.println("  picture: " + png.getAbsolutePath());
    }
}
