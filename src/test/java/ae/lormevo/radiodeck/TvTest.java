/*
 * Drives MainActivity on a 1920x1080 landscape television configuration with remote key events. It
 * checks which station plays, which scene is saved, what text is drawn, and how auto-skip treats
 * failing or silent streams. open builds the activity, reads its private view and radio fields,
 * then pumps the main looper until something plays. key sends a down and up pair through the
 * activity, and frame draws the RadioView onto an offscreen canvas whose drawText records strings
 * instead of painting. The app's 'radio' preferences show what is saved across restarts.
 */
package ae.lormevo.radiodeck;

import static ae.lormevo.radiodeck.PhoneTest.H;
import static ae.lormevo.radiodeck.PhoneTest.Q;
import static ae.lormevo.radiodeck.PhoneTest.get;
import static ae.lormevo.radiodeck.PhoneTest.put;
import static ae.lormevo.radiodeck.PhoneTest.st;
import static ae.lormevo.radiodeck.PhoneTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.KeyEvent;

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

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The Radio deck TV app, driven with remote keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class TvTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The app's own preferences: 'view' holds the scene index, 0 for vinyl and 1 for cassette, and
     * 'station' holds the id last played.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("radio", 0);
    private ActivityController<MainActivity> ac;
    private RadioView view;
    private Radio radio;

    /** Starts the app and waits until it plays. */
    private void open() throws Exception {
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        view = (RadioView) get(ac.get(), "view");
        radio = (Radio) get(ac.get(), "radio");
        // Up to 200 rounds of a 50 ms sleep plus 100 ms of looper time allow about ten seconds of
        // sleep for the directory load and the start of playback; a test that never plays fails
        // later on a null playing.
        for (int i = 0; i < 200 && radio.playing == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); }
    }

    private void key(int code) {
        // A full press, down then up, as a remote sends it.
        ac.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ac.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Draws one frame and returns the texts on it. */
    private Set<String> frame() {
        Set<String> out = new HashSet<>();
        // Overriding drawText collects every string drawn, so a frame's text can be checked
        // without reading pixels; the bitmap matches the configured screen size.
        view.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { out.add(t); }
        });
        return out;
    }

    /**
     * An array of three st entries for a/Alpha, b/Beta and c/Gamma in that order; the skip tests
     * rely on this order to wrap round.
     */
    private String three() {
        return "[" + st("a", "Alpha", "") + "," + st("b", "Beta", "") + "," + st("c", "Gamma", "") + "]";
    }

    @Test public void opensTheSavedShelfAndStationElseTheFirst() throws Exception {
        // The second shelf's query is the first one with &countrycode=AE appended, so each shelf
        // gets its own list.
        put(tmp.getRoot(), H + Q, three(), H + Q + "&countrycode=AE", "[" + st("d", "Delta", "") + "," + st("e", "Echo", "") + "]");
        open();
        assertEquals("Alpha", radio.playing.name);
        // After DPAD_DOWN selects the second shelf, CHANNEL_UP plays Echo, the entry after Delta,
        // so the channel keys step through the shelf now shown.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        until(() -> radio.sections.get(1).loaded);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Echo", radio.playing.name);
        // A full teardown and a new activity must read back the saved shelf and station: Echo
        // plays again and is drawn, not Alpha from the first shelf.
        ac.pause().stop().destroy();
        open();
        assertEquals("Echo", radio.playing.name);
        assertTrue(frame().contains("Echo"));
    }

    @Test public void keysSwitchVinylAndCassette() throws Exception {
        put(tmp.getRoot(), H + Q, three(), H + "/s/a.mp3", new byte[3000], H + "/s/a.mp3.icy", "Daft Punk - One More Time");
        open();
        // The stream title is drawn as artist, two spaces, an em dash, two spaces, then title; the
        // vinyl scene shows no station count.
        until(() -> frame().contains("Daft Punk  \u2014  One More Time"));
        assertFalse(frame().contains("3 STATIONS"));
        // Digits and the red and green programme keys pick the scene. 2 and green store 1, 1 and
        // red store 0, each saved to 'view' at once.
        key(KeyEvent.KEYCODE_2);
        assertEquals(1, prefs.getInt("view", 0));
        // The cassette scene lists the shelf beside the deck.
        assertTrue(frame().contains("3 STATIONS"));
        key(KeyEvent.KEYCODE_PROG_RED);
        assertEquals(0, prefs.getInt("view", 1));
        key(KeyEvent.KEYCODE_PROG_GREEN);
        assertEquals(1, prefs.getInt("view", 0));
        key(KeyEvent.KEYCODE_1);
        assertEquals(0, prefs.getInt("view", 1));
    }

    @Test public void browsesTheCrateAndTheListByDpad() throws Exception {
        put(tmp.getRoot(), H + Q, three(), H + Q + "&countrycode=AE", "[" + st("d", "Delta", "") + "]");
        open();
        // The first DPAD_RIGHT opens the crate with focus on index 0, the second moves to Beta,
        // and CENTER plays it; CENTER on the playing station pauses it.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, get(view, "focus"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Beta", radio.playing.name);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(radio.paused);
        // DPAD_DOWN switches the crate to the second shelf; once it has loaded, CENTER plays its
        // first entry, Delta.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        until(() -> radio.sections.get(1).loaded);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Delta", radio.playing.name);
        // In the cassette list left and right change the shelf, up and down walk it.
        key(KeyEvent.KEYCODE_2);
        // From the second shelf LEFT returns to the first, DOWN moves from Alpha to Beta, and
        // ENTER plays the focused entry as CENTER does.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals("Beta", radio.playing.name);
    }

    @Test public void mediaAndChannelKeysSkipRoundTheShelf() throws Exception {
        put(tmp.getRoot(), H + Q, three());
        open();
        // From Alpha, PREVIOUS wraps to the last station, Gamma, and NEXT wraps back; the channel
        // keys wrap the same way.
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Gamma", radio.playing.name);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Alpha", radio.playing.name);
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("Gamma", radio.playing.name);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Alpha", radio.playing.name);
        ShadowLooper.idleMainLooper();   // the stream starts
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(radio.paused);
    }

    @Test public void aDeadStationIsSkipped() throws Exception {
        put(tmp.getRoot(), H + Q, three());
        // Alpha's address gets a 60 s media item that raises an IO error 10 ms in, so it fails
        // soon after open.
        ShadowMediaPlayer.MediaInfo dead = new ShadowMediaPlayer.MediaInfo(60000, 0);
        dead.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://" + H + "/s/a.mp3"), dead);
        open();
        // 100 ms of looper time passes the 10 ms error, which sets the error text shown to the
        // user.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("This station isn\u2019t answering", radio.error);
        frame();
        // Backdating watchedAt by 2600 ms, just past the error wait that the next test bounds
        // between 2400 and 2600 ms, makes the next frame skip to Beta and save 'b' as the station.
        Field at = RadioView.class.getDeclaredField("watchedAt");
        at.setAccessible(true);
        at.setLong(view, System.currentTimeMillis() - 2600);
        frame();
        assertEquals("Beta", radio.playing.name);
        assertEquals("b", prefs.getString("station", ""));
    }

    @Test public void autoSkipWaitsLongerForSilenceThanForAnErrorAndStopsAfterARound() throws Exception {
        put(tmp.getRoot(), H + Q, three());
        // Opening Alpha and Gamma throws, an error; Beta gets media info with -1 values and plays
        // the silent station, neither failing nor sounding.
        for (String id : new String[]{"a", "c"}) ShadowMediaPlayer.addException(DataSource.toDataSource("https://" + H + "/s/" + id + ".mp3"), new IOException("gone"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://" + H + "/s/b.mp3"), new ShadowMediaPlayer.MediaInfo(-1, -1));
        open();
        String[] plays = {"Alpha", "Alpha", "Beta", "Beta", "Gamma", "Alpha", "Alpha"};
        // Each step backdates watchedAt, then draws twice. Alpha fails: 2400 ms keeps it and 2600
        // ms skips to Beta. Beta is silent: 14900 ms keeps it and 15100 ms skips to Gamma. Gamma
        // fails, and 2600 ms skips round to Alpha. With the whole shelf tried once, 2600 ms no
        // longer skips, and Alpha stays.
        long[] after = {0, 2400, 2600, 14900, 15100, 2600, 2600};
        Field at = RadioView.class.getDeclaredField("watchedAt");
        at.setAccessible(true);
        for (int i = 0; i < plays.length; i++) {
            at.setLong(view, System.currentTimeMillis() - after[i]);
            // The first frame may skip; the second starts the clock on whatever plays then.
            frame();
            frame();
            assertEquals(plays[i], radio.playing.name);
        }
    }

    @Test public void vuMetersFollowThePlayback() throws Exception {
        put(tmp.getRoot(), H + Q, three());
        open();
        // Idling the looper starts playback. Two frames 40 ms apart let the left meter rise above
        // zero, and after MEDIA_PAUSE another 40 ms and a frame must show it lower.
        ShadowLooper.idleMainLooper();
        frame();
        Thread.sleep(40);
        frame();
        float up = (Float) get(view, "vuLevelLeft");
        assertTrue(up > 0);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        Thread.sleep(40);
        frame();
        assertTrue((Float) get(view, "vuLevelLeft") < up);
    }

    @Test public void backClosesTheBrowserThenLeaves() throws Exception {
        put(tmp.getRoot(), H + Q, three());
        open();
        // DPAD_RIGHT opens the browser. The first BACK closes it and resets lastKey to 0 without
        // finishing the activity; only the second BACK finishes it.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(ac.get().isFinishing());
        assertEquals(0L, get(view, "lastKey"));
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(ac.get().isFinishing());
    }
}
