/*
 * Robolectric tests drive GameActivity on the main looper, stepping its clock in milliseconds to
 * check when the torch lights, darkens and relights, and how taps, pausing and leaving change
 * score, lives and dialogs. The helpers read the activity's private camera field by reflection and
 * its params field directly, tap the turnoff view and click the pause menu item. start() must run
 * before any helper that reads game, and some tests build a second activity whose shared
 * preferences carry over from the first.
 */
package apps.svenmobile.off;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Each test gets a fresh controller, and setup() in start() runs it through resume before any
     * check.
     */
    private final ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class);
    private GameActivity game;

    private void start() {
        game = controller.setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowCamera camera() {
        return shadowOf((Camera) ReflectionHelpers.getField(game, "camera"));
    }

    /**
     * Counts as lit only with torch flash mode and a running preview, so either one alone reads as
     * dark.
     */
    private boolean lit() {
        return Camera.Parameters.FLASH_MODE_TORCH.equals(game.params.getFlashMode()) && camera().isPreviewing();
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private void tap() {
        game.findViewById(R.id.turnoff).performClick();
    }

    private void pause() {
        shadowOf(game).clickMenuItem(R.id.action_pause);
    }

    /** Steps the clock until the torch relights, and returns the time that took. */
    private long relight() {
        // Stepping one millisecond at a time makes the returned count the relight delay in
        // milliseconds; the cap of 2000 ends the loop and returns 2000 if the torch never
        // relights.
        long waited = 0;
        while (!lit() && waited < 2000) {
            idle(1);
            waited++;
        }
        return waited;
    }

    private void assertGameOver(String score) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(score, ((TextView) dialog.findViewById(R.id.score)).getText().toString());
        assertEquals("0", text(R.id.lives));
        // Waiting 2000 ms, longer than any relight delay allowed below (at most 1499), checks that
        // no relight is still pending.
        idle(2000);
        assertFalse(lit());
    }

    /**
     * Reads the family name recorded by Robolectric's typeface shadow, so the check can match the
     * asset file name.
     */
    private static String fontOf(TextView view) {
        return ((ShadowTypeface) Shadow.extract(view.getTypeface())).getFontDescription().getFamilyName();
    }

    @Test
    public void opensFullScreenAndLightsTheTorchAfterOneSecond() {
        long started = SystemClock.uptimeMillis();
        start();
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, game.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertTrue(((Toolbar) game.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_pause).isVisible());
        for (int id : new int[] {R.id.offtxt, R.id.current_score, R.id.lives}) {
            assertTrue(fontOf(game.findViewById(id)).contains("font.ttf"));
        }
        assertEquals("1", text(R.id.lives));
        // Measured from before setup, so that exactly 999 ms have passed however much time setup
        // used: dark at 999, lit at 1000.
        idle(started + 999 - SystemClock.uptimeMillis());
        assertFalse(lit());
        idle(1);
        assertTrue(lit());
    }

    @Test
    public void tapsWhileLitScoreAndTheTorchRelightsAfterARandomDelay() {
        start();
        idle(1000);
        // Forty rounds reach past 25 so both delay ranges are checked.
        for (int score = 1; score <= 40; score++) {
            tap();
            assertEquals(String.valueOf(score), text(R.id.current_score));
            assertFalse(lit());
            long delay = relight();
            // Scores up to 25 allow 100..1499 ms, higher scores 100..999 ms; a delay of 1200 at
            // score 26 fails.
            assertTrue("delay " + delay, delay >= 100 && delay <= (score > 25 ? 999 : 1499));
            // 399 ms stays inside the tap window, since waiting 400 ms after a relight ends the
            // game in the next test.
            idle(399);
        }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aMissEndsTheGameAndSavesOnlyABetterScore() {
        start();
        idle(1000);
        tap();
        relight();
        // No tap within 400 ms of the relight counts as a miss and ends the game at score 1.
        idle(400);
        assertGameOver("1");
        assertFalse(camera().isPreviewing());
        assertFalse(game.findViewById(R.id.turnoff).isClickable());
        assertEquals(1, game.getSharedPreferences("off", Context.MODE_PRIVATE).getInt("highscore", 0));

        // A stored best of 5 beats the new score of 1, so it must stay 5.
        game.getSharedPreferences("off", Context.MODE_PRIVATE).edit().putInt("highscore", 5).commit();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle(1000);
        tap();
        relight();
        idle(400);
        assertGameOver("1");
        assertEquals(5, game.getSharedPreferences("off", Context.MODE_PRIVATE).getInt("highscore", 0));
    }

    @Test
    public void aTapInTheDarkEndsTheGameAndCancelsTheRelight() {
        start();
        // A tap before the first light at 1000 ms ends the game with score 0.
        tap();
        assertGameOver("0");
        assertFalse(game.findViewById(R.id.turnoff).isClickable());

        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle(1000);
        tap();
        // Pausing and resuming right after a scored tap, then tapping at once, lands the tap in
        // the dark, and assertGameOver then checks that neither the old relight nor the one from
        // resume fires.
        pause();
        ShadowDialog.getLatestDialog().findViewById(R.id.resume).performClick();
        tap();
        assertGameOver("1");
    }

    @Test
    public void gameOverButtonsOpenTheMenuAndTheStorePage() {
        start();
        tap();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.continuebtn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        dialog.findViewById(R.id.sharebtn).performClick();
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertEquals("market://details?id=apps.svenmobile.off", share.getDataString());
    }

    @Test
    public void pauseDarkensTheTorchAndResumeRelightsItASecondLater() {
        start();
        idle(1000);
        tap();
        pause();
        assertFalse(lit());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A second pause while paused must not open another dialog.
        pause();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        idle(2000);
        assertFalse(lit());

        ShadowDialog.getLatestDialog().findViewById(R.id.resume).performClick();
        // Pausing 500 ms after resume, before the one-second relight, must cancel it, so the torch
        // stays dark.
        idle(500);
        pause();
        idle(2000);
        assertFalse(lit());

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.resume).performClick();
        // Resume relights exactly 1000 ms later: dark at 999, lit at 1000.
        idle(999);
        assertFalse(lit());
        idle(1);
        assertTrue(lit());
        dialog.findViewById(R.id.main_menu).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingReleasesTheCameraAndCloses() {
        start();
        idle(1000);
        tap();
        pause();
        ShadowDialog.getLatestDialog().findViewById(R.id.resume).performClick();
        // Runs onPause, after which the camera must be released and the activity finishing.
        controller.pause();
        assertTrue(camera().isReleased());
        assertTrue(game.isFinishing());
        idle(2000);
        // Only the flash mode is read, since the released camera's preview state no longer shows
        // whether a relight fired.
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(game.params.getFlashMode()));
    }

    /**
     * Shadow that makes Camera.open throw, standing for a device where the camera can't be opened.
     */
    @Implements(Camera.class)
    public static class ShadowMissingCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("no camera");
        }
    }

    @Test
    @Config(shadows = ShadowMissingCamera.class)
    public void withoutACameraAToastAsksForThePermissionAndTheScreenCloses() {
        // Only create() runs, as the activity finishes during onCreate.
        game = controller.create().get();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("camera permission"));
        assertTrue(game.isFinishing());
        // params stays null when the camera fails to open.
        assertNull(game.params);
    }
}
