/*
 * Robolectric tests that drive MainActivity with remote-control keys in a TV-sized landscape
 * configuration, and drive the player it starts. open() serves PhoneTest.LIST from the temporary
 * folder, builds the activity and waits until the Lib in MainActivity.current has sections, while
 * keys() sends each code to tv as a down/up pair. The rail tests read their results from the
 * started Intent, MainActivity.handoff, Lib fields and shared preferences. The player tests skip
 * open(): they set MainActivity.current themselves and register ShadowMediaPlayer media for every
 * URL before MainActivity.launch, so each channel has a known duration or failure.
 */
package ae.lormevo.worldtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The TV app, driven by remote keys, and the player it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class TvTest {

    /**
     * A fresh folder per test, handed to PhoneTest.serve as the data root, so one test's served
     * files never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Activities started from this application are read back with
     * shadowOf(app).getNextStartedActivity().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity that keys() dispatches to: the rail after open(), or the player where a test
     * assigns it.
     */
    private MainActivity tv;
    /**
     * Only open() sets this, so close() has nothing to tear down after the player tests.
     */
    private ActivityController<MainActivity> launcher;

    // Stops the launcher's Lib, so its health checks don't run on into later tests.
    @After public void close() { if (launcher != null) launcher.pause().stop().destroy(); }

    /** Opens the TV app on the served list and waits for its rail. */
    private Lib open() throws Exception {
        PhoneTest.serve(tmp.getRoot(), PhoneTest.LIST);
        // setup() runs the activity through create, start and resume before the rail is inspected.
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        tv = launcher.get();
        // Held in a local so the lambda below reads this fixed Lib rather than the static field.
        Lib lib = MainActivity.current;
        // Returns once at least one section exists; the tests index sections and count DOWN
        // presses from this point.
        PhoneTest.until(() -> !lib.sections().isEmpty());
        return lib;
    }

    private void keys(int... codes) {
        for (int c : codes) {
            tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, c));
            tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, c));
        }
    }

    @Test public void okPlaysTheFocusedCardOfTheRailSection() throws Exception {
        Lib lib = open();
        // Down to India, into its grid, one card right.
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        // The player is MainActivity again, started with an "index" extra, while the channels
        // travel through the static MainActivity.handoff.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // Index 1 is the second card, reached by the one RIGHT after entering the grid; handoff
        // holds that section's two channels.
        assertEquals(1, i.getIntExtra("index", -1));
        assertEquals("c:in", lib.sections().get(1).key);
        assertEquals(2, MainActivity.handoff.size());
        assertEquals("India Today", MainActivity.handoff.get(1).name);
    }

    @Test public void hdSettingTogglesAndKeepsItsRow() throws Exception {
        Lib lib = open();
        // One DOWN per section moves focus past the last section onto the settings row: with three
        // sections, focus goes 0, 1, 2, then 3.
        for (int n = lib.sections().size(); n > 0; n--) keys(KeyEvent.KEYCODE_DPAD_DOWN);
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(lib.hdOnly);
        // getBoolean defaults to true here, so reading false proves the toggle wrote "hd" to the
        // "health" preferences.
        assertFalse(app.getSharedPreferences("health", 0).getBoolean("hd", true));
        // Kids and Brazil join the rail; OK again still lands on SETTINGS.
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(lib.hdOnly);
    }

    @Test public void backLeavesTheGridThenTheApp() throws Exception {
        open();
        // DOWN and RIGHT put focus inside a grid, so the first BACK must only leave the grid and
        // keep the activity open.
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BACK);
        assertFalse(tv.isFinishing());
        keys(KeyEvent.KEYCODE_BACK);
        assertTrue(tv.isFinishing());
    }

    @Test public void aStreamThatFailsIsMarkedDeadAndSkipped() throws Exception {
        // Set directly, with launcher left null, so this test works without the served list.
        Lib lib = MainActivity.current = new Lib(app);
        Lib.Ch dead = new Lib.Ch(), live = new Lib.Ch();
        dead.url = PhoneTest.S + "dead/x.m3u8";
        live.url = PhoneTest.S + "live/y.m3u8";
        // Duration 100000 ms with no preparation delay; the error below is scheduled 1 ms into
        // playback.
        ShadowMediaPlayer.MediaInfo fails = new ShadowMediaPlayer.MediaInfo(100000, 0);
        fails.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dead.url), fails);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live.url), new ShadowMediaPlayer.MediaInfo(100000, 0));

        MainActivity.launch(app, Arrays.asList(dead, live), 0);
        Intent i = shadowOf(app).getNextStartedActivity();
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from an application
        // context rather than from an activity.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        MainActivity p = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // Advancing the main looper 10 ms gets past the 1 ms error offset, so the failure and the
        // move to the next channel both happen before the checks.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals(3, lib.health.get(dead.url).state);
        // The player's MediaPlayer now holds the second URL, showing the failed channel was
        // skipped.
        assertEquals(DataSource.toDataSource(live.url), shadowOf(p.mp).getDataSource());

        // With nothing left that plays, the player closes.
        MainActivity.launch(app, Collections.singletonList(dead), 0);
        p = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Idling again lets the lone channel fail, leaving the player nothing else to try.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertTrue(p.isFinishing());
    }

    @Test public void aRecreatedPlayerGoesOnWithItsChannel() {
        MainActivity.current = new Lib(app);
        Lib.Ch a = new Lib.Ch(), b = new Lib.Ch();
        a.url = PhoneTest.S + "live/a.m3u8";
        b.url = PhoneTest.S + "live/b.m3u8";
        for (Lib.Ch c : Arrays.asList(a, b))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.url), new ShadowMediaPlayer.MediaInfo(100000, 0));
        MainActivity.launch(app, Arrays.asList(a, b), 0);
        ActivityController<MainActivity> player =
                Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Points keys() at the player, so UP below changes its channel.
        tv = player.get();
        // UP moves from channel a to channel b.
        keys(KeyEvent.KEYCODE_DPAD_UP);
        // recreate() destroys this instance and builds a new one from the same intent, whose index
        // is still 0. The assertion expects b, so the current channel has to survive the
        // recreation.
        player.recreate();
        assertEquals(DataSource.toDataSource(b.url), shadowOf(player.get().mp).getDataSource());
    }
}
