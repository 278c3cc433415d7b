/*
 * Drives the TV entry point with remote-control key events under Robolectric, on a 1920×1080
 * television configuration. open() serves FeedTest's race into a temporary folder, starts
 * MainActivity, takes the WallView as the content frame's first child and waits until the wall is
 * drawn in replay mode. It returns the served time so that the standings heading's year can be
 * checked. key() sends each code as a down and up pair to the activity and then calls frame(),
 * which paints the view on a recording Canvas and refills the shared text and dot-colour lists.
 * Every assertion therefore reads the screen left by the last keys.
 */
package ae.lormevo.pitwall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The TV app, driven by the remote's keys, on FeedTest's race. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class TvTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> ac;
    private WallView wv;
    /** What the last frame drew: the texts and the colours of the dots. */
    private final List<String> texts = new ArrayList<>();
    /**
     * Only circles are recorded, by paint colour, which is how the fading trail dots are checked.
     */
    private final List<Integer> dots = new ArrayList<>();

    /** Starts the app on the served race and waits for the wall. */
    private long open() throws Exception {
        long s = FeedTest.serve(tmp.getRoot());
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        // The wall is the content frame's first child; the cast fails if that layout changes.
        wv = (WallView) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0);
        // The condition redraws on every poll, so the wait ends once the replay tag is painted.
        FeedTest.until(() -> frame().contains("\u00b7 REPLAY"));
        return s;
    }

    @After public void close() { if (ac != null) ac.destroy(); }

    private List<String> frame() {
        texts.clear(); dots.clear();
        wv.draw(new Canvas(Bitmap.createBitmap(wv.getWidth(), wv.getHeight(), Bitmap.Config.ARGB_8888)) {
            // Positions are not kept, because keys rather than taps drive the TV, so only the
            // shown text matters.
            @Override public void drawText(String t, float x, float y, Paint p) { texts.add(t); }
            @Override public void drawCircle(float x, float y, float r, Paint p) { dots.add(p.getColor()); }
        });
        return texts;
    }

    /** Presses and releases each key as the remote does, then draws. */
    private List<String> key(int... codes) {
        for (int c : codes) {
            // Keys go to the activity rather than the view, so the activity's own key dispatch is
            // part of what is tested.
            ac.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, c));
            ac.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, c));
        }
        return frame();
    }

    /**
     * Pauses and steps to lap 3, then checks every panel of the wall, the control help line and
     * the trail colours.
     */
    @Test public void wallShowsTheRaceAtTheTimeReplayed() throws Exception {
        open();
        // Paused, then on to lap 3: VER leads, NOR is in the pit lane, LEC a lap down.
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The tower order settles only once lap 3's car data has loaded, so this redraws until all
        // three positions read as expected.
        FeedTest.until(() -> frame().contains("1 VER") && texts.contains("2 LEC") && texts.contains("3 NOR"));
        assertTrue(texts.containsAll(Arrays.asList("PIT WALL", "ABU DHABI GRAND PRIX", "LAP 3", "/ 3", "SAFETY CAR",
            "VER", "VERSTAPPEN", "LEC", "NOR", "LEADER", "IN PIT", "5", "14",
            "P1", "MAX", "RED BULL RACING", "0:29.800", "Hard \u00b7 0L", "FASTEST LAP", "VER  \u00b7  LAP 2", "24\u00b0", "38\u00b0", "DRY",
            "NEXT ON TRACK", "AUSTRALIAN GP", "PRACTICE 1", "DAYS", "01", "RACE CONTROL", "L2", "SAFETY CAR DEPLOYED", "VIRTUAL SAFETY CAR ENDING",
            "\u275a\u275a 1\u00d7", "OK PLAY/PAUSE   \u25c0 \u25b6 LAP   \u25b2 \u25bc DRIVER   CH\u00b1 SPEED   2 STANDINGS   3 LEADERBOARD   0 RESTART")));
        // A trail of fading dots runs behind each car.
        assertTrue(dots.contains(WallView.alpha(0xFF3671C6, 0.4f)));
    }

    /**
     * Key 2 opens standings and key 3 the leaderboard; pressing 3 again returns to the wall, as
     * does 1. Back from standings returns to the wall without finishing, and back on the wall
     * finishes the activity.
     */
    @Test public void numberKeysSwitchScreensAndBackReturnsThenLeaves() throws Exception {
        long s = open();
        // The heading's year comes from the served time s, formatted in the US locale.
        assertTrue(key(KeyEvent.KEYCODE_2).containsAll(Arrays.asList(new SimpleDateFormat("yyyy", Locale.US).format(s) + " WORLD CHAMPIONSHIP",
            "AFTER ROUND 24", "DRIVERS", "Max Verstappen", "RED BULL", "437", "9W", "Oscar Piastri", "CONSTRUCTORS", "MCLAREN", "666 PTS")));
        assertTrue(key(KeyEvent.KEYCODE_3).containsAll(Arrays.asList("LEADERBOARD", "ABU DHABI GRAND PRIX   \u00b7   LAP 1 / 3",
            "MAX VERSTAPPEN", "CHARLES LECLERC", "LANDO NORRIS", "RED BULL RACING")));
        assertTrue(key(KeyEvent.KEYCODE_3).contains("\u00b7 REPLAY"));
        // Opens the leaderboard again so that key 1 can be checked as a way out of it.
        key(KeyEvent.KEYCODE_3);
        assertTrue(key(KeyEvent.KEYCODE_1).contains("\u00b7 REPLAY"));
        key(KeyEvent.KEYCODE_2);
        assertTrue(key(KeyEvent.KEYCODE_BACK).contains("\u00b7 REPLAY"));
        assertFalse(ac.get().isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(ac.get().isFinishing());
    }

    /**
     * ENTER pauses, play/pause resumes, the D-pad steps laps and moves the driver focus, the
     * channel and media keys change speed, and 0 restarts.
     */
    @Test public void keysPlayJumpLapsFocusDriversChangeSpeedAndRestart() throws Exception {
        open();
        assertTrue(key(KeyEvent.KEYCODE_ENTER).containsAll(Arrays.asList("PAUSED", "\u275a\u275a 1\u00d7")));
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE).containsAll(Arrays.asList("PLAY", "\u25b6 1\u00d7")));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT).contains("LAP 2"));
        // Going back from lap 2 to lap 1 shows the grid again.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT).containsAll(Arrays.asList("LAP 1", "GRID")));
        // The driver card follows the focus down and up the tower.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN).containsAll(Arrays.asList("P2", "CHARLES", "LECLERC")));
        // From P2, two downs end on P3 because there are only three cars, and three ups then stop
        // at P1: the focus clamps at both ends.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN).containsAll(Arrays.asList("P3", "LANDO")));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP).containsAll(Arrays.asList("P1", "MAX")));
        // Speed doubles up to 16x and halves down to 1x.
        assertTrue(key(KeyEvent.KEYCODE_CHANNEL_UP).contains("2\u00d7 SPEED"));
        // From 2×, the four keys go 4×, 8×, 16× and stay at 16×; fast forward counts as a speed
        // step, and 16× is the top.
        assertTrue(key(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_UP).containsAll(Arrays.asList("16\u00d7 SPEED", "\u25b6 16\u00d7")));
        assertTrue(key(KeyEvent.KEYCODE_CHANNEL_DOWN).contains("8\u00d7 SPEED"));
        // From 8×, the keys go 4×, 2×, 1× and stay at 1×; rewind counts as a step down.
        assertTrue(key(KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN).containsAll(Arrays.asList("1\u00d7 SPEED", "\u25b6 1\u00d7")));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT).contains("LAP 3"));
        // Restart from lap 3 returns straight to lights out on the grid.
        assertTrue(key(KeyEvent.KEYCODE_0).containsAll(Arrays.asList("LIGHTS OUT", "GRID")));
    }
}
