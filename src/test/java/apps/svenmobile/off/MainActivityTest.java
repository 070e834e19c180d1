/*
 * Tests that the app's launcher entry is the menu, that it shows the best score saved under
 * "highscore" in the "off" preferences, and that its Play button starts GameActivity. Each launch
 * builds a new activity, while the preferences written between launches persist.
 */
package apps.svenmobile.off;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Resolves the start screen from the package's launch intent instead of naming a class, so the
     * test also checks the manifest's launcher entry.
     */
    private Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(start, intent).setup().get();
    }

    @Test
    public void theLauncherShowsTheBestScoreAndPlayOpensTheGame() throws Exception {
        Activity menu = launch();
        assertEquals("0", ((TextView) menu.findViewById(R.id.highscore)).getText().toString());

        // The score is read only in onCreate, so the menu must be relaunched to show the new
        // value.
        menu.getSharedPreferences("off", Context.MODE_PRIVATE).edit().putInt("highscore", 7).commit();
        menu = launch();
        assertEquals("7", ((TextView) menu.findViewById(R.id.highscore)).getText().toString());
        menu.findViewById(R.id.playbtn).performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
