/*
 * Runs the radiodeck module inside ModuleActivity under Robolectric on a 360x760dp phone, driving
 * PhoneView with taps and swipes aimed at where it painted each label. put writes directory JSON,
 * stream bytes, song titles and images into a temporary folder and re-serves it. open builds the
 * activity and takes PhoneView and its Radio by reflection, and frame records each text's position
 * for tap. st registers every stream URL with ShadowMediaPlayer. Assertions read Radio fields and
 * the "radio" preferences: station, section, view and recent.
 */
package ae.lormevo.radiodeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.json.JSONArray;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import ae.lormevo.mobile.ModuleActivity;

/** The Radio deck jobs on the phone, opened through ModuleActivity as the hub opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class PhoneTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * H is the directory host and Q the top-stations query; a shelf appends its own parameter, as
     * in &countrycode=AE.
     */
    static final String H = "de1.api.radio-browser.info", Q = "/json/stations/search?hidebroken=true&order=clickcount&reverse=true&limit=40";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the tests read the module's saved choices from and seed its recent
     * list into.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("radio", 0);
    private ActivityController<ModuleActivity> ac;
    private PhoneView pv;
    private Radio radio;
    /**
     * Filled by frame with every bitmap drawn in the last pass.
     */
    private final List<Bitmap> drawn = new ArrayList<>();

    /** A directory entry streaming https://H/s/ID.mp3, registered with the player as the host would. */
    static String st(String id, String name, String more) {
        // Registers the stream URL with the shadow player so that playing this station can
        // prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://" + H + "/s/" + id + ".mp3"), new ShadowMediaPlayer.MediaInfo(-1, 0));
        // more is spliced in unescaped right after url_resolved, so it must be empty or begin with
        // a comma.
        return "{\"stationuuid\":\"" + id + "\",\"name\":\"" + name + "\",\"url_resolved\":\"https://" + H + "/s/" + id + ".mp3\"" + more + "}";
    }

    /** A small PNG of one colour. */
    static byte[] png(int color) {
        // 8x8 in one colour, so any pixel such as (1, 1) identifies the picture once it is
        // decoded.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Writes path/body pairs (text or bytes) into the served folder. */
    static void put(File dir, Object... pairs) throws Exception {
        // Pairs alternate path and body: a byte[] is written raw and anything else is cast to
        // String.
        for (int i = 0; i < pairs.length; i += 2) {
            File f = new File(dir, (String) pairs[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), pairs[i + 1] instanceof byte[] ? (byte[]) pairs[i + 1] : ((String) pairs[i + 1]).getBytes("UTF-8"));
        }
        // Serving again after every batch covers files added mid-test, such as the retry shelf.
        stubs.Outside.serve(dir);
    }

    private void open() throws Exception {
        // The "module" extra tells the hub activity which module to open.
        ac = Robolectric.buildActivity(ModuleActivity.class, new Intent(app, ModuleActivity.class).putExtra("module", "radiodeck")).setup();
        // Content view, then the module's root group, then its first child, which must be the
        // PhoneView.
        pv = (PhoneView) ((ViewGroup) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        radio = (Radio) get(pv, "radio");
    }

    /** A private field of the app's own objects. */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void until(BooleanSupplier ok) throws InterruptedException {
        // Polls up to 300 times, 50 ms apart, running posted main-looper work; the final assert
        // rechecks after the last try.
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertTrue(ok.getAsBoolean());
    }

    /** Draws the screen; returns each text drawn at its last place, and keeps the bitmaps drawn. */
    private Map<String, PointF> frame() {
        // Insertion order keeps the first draw order even when a repeated label gets its later
        // position, which the Recent order check depends on.
        Map<String, PointF> out = new LinkedHashMap<>();
        drawn.clear();
        pv.draw(new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) {
                Paint.Align a = p.getTextAlign();
                // Moves 3 px inside the glyphs from the anchor (right of a left anchor, left of a
                // right one) and 3 px above the baseline; offsets built on a label's y add those 3
                // px back.
                out.put(t, new PointF(a == Paint.Align.LEFT ? x + 3 : a == Paint.Align.RIGHT ? x - 3 : x, y - 3));
            }
            @Override public void drawBitmap(Bitmap b, Rect s, RectF d, Paint p) { drawn.add(b); }
        });
        return out;
    }

    /**
     * Redraws first so the position is current; a label that isn't drawn leaves p null and fails.
     */
    private void tap(String label) { PointF p = frame().get(label); touch(p.x, p.y); }

    private void touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one time and place, so the view sees a plain tap.
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private float dp(float v) { return v * app.getResources().getDisplayMetrics().density; }

    @Test public void shelvesStripOverlaySwipeAndLoadStates() throws Exception {
        put(tmp.getRoot(), H + Q, "[" + st("a", "Alpha", "") + "]");
        open();
        until(() -> frame().containsKey("Alpha"));
        assertTrue(frame().containsKey("Top worldwide \u00b7 1 stations"));
        tap("Shelves");
        Map<String, PointF> f = frame();
        for (Radio.Section s : radio.sections) assertTrue(s.title, f.containsKey(s.title));
        // Every shelf title shows in the overlay, and there are 13 shelves.
        assertEquals(13, radio.sections.size());
        // The loader is held while the picked shelf is on screen, so its skeleton shows.
        CountDownLatch hold = new CountDownLatch(1);
        // Three tasks waiting on hold block the module's executor, so the shelf load queued behind
        // them cannot run yet.
        for (int i = 0; i < 3; i++) ((ExecutorService) get(radio, "ex")).execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        tap("UAE");
        assertTrue(frame().containsKey("Loading the shelf\u2026"));
        hold.countDown();
        // No file exists for the UAE query, so the released load fails and offers a retry; UAE is
        // saved as section 1.
        until(() -> frame().containsKey("No connection"));
        assertEquals(1, prefs.getInt("section", -1));
        put(tmp.getRoot(), H + Q + "&countrycode=AE", "[]");
        tap("Tap to retry");
        until(() -> frame().containsKey("This shelf is empty"));
        // A swipe to the left opens the next shelf.
        long t = SystemClock.uptimeMillis();
        float y = pv.getHeight() / 2f;
        // The swipe moves 200 dp to the left at mid-height, in dp so the distance scales with
        // density.
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, dp(300), y, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, dp(200), y, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, dp(100), y, 0));
        assertEquals("India", pv.subtitle());
        assertEquals(2, prefs.getInt("section", -1));
        tap("Lo-fi");
        assertEquals("Lo-fi", pv.subtitle());
    }

    @Test public void stationRowsShowLogoOrInitialsAndPlayOnTap() throws Exception {
        put(tmp.getRoot(), H + Q, "[" + st("a", "Alpha", ",\"favicon\":\"https://" + H + "/logo/a.png\",\"country\":\"DE\",\"codec\":\"mp3\",\"bitrate\":128") + "," + st("b", "Beta Radio", "") + "]", H + "/logo/a.png", png(0xFFCC0000));
        open();
        // Only Alpha has a favicon, so exactly one bitmap is drawn; its line joins country,
        // bitrate and codec in upper case.
        until(() -> frame().containsKey("DE \u00b7 128 kbps MP3") && drawn.size() == 1);
        assertEquals(0xFFCC0000, drawn.get(0).getPixel(1, 1));
        // Beta Radio has no logo and shows its initials instead.
        assertTrue(frame().containsKey("BR"));
        PointF row = frame().get("Alpha");
        touch(row.x, row.y);
        assertEquals("Alpha", radio.playing.name);
        // Playing saves the station's uuid under "station".
        assertEquals("a", prefs.getString("station", ""));
        until(() -> !radio.buffering);
        // Once buffering ends, a second tap on the playing row leaves the list view, so subtitle
        // is null.
        touch(row.x, row.y);
        assertNull(pv.subtitle());
        pv.back();
        // toggle pauses, and tapping the paused station's row resumes it rather than leaving the
        // list.
        radio.toggle();
        touch(row.x, row.y);
        assertFalse(radio.paused);
    }

    @Test public void continueListeningAndRecentTab() throws Exception {
        put(tmp.getRoot(), H + Q, "[" + st("a", "Alpha", "") + "," + st("b", "Beta", "") + "]");
        open();
        until(() -> frame().containsKey("Beta"));
        tap("Alpha");
        tap("Beta");
        // Alpha then Beta were played; after a full restart only the saved state remains.
        ac.pause().stop().destroy();
        open();
        until(() -> frame().containsKey("Continue listening"));
        // Continue listening resumes Beta, the last station played.
        tap("Continue listening");
        assertEquals("Beta", radio.playing.name);
        tap("Recent");
        List<String> shown = new ArrayList<>(frame().keySet());
        // Recent lists the latest play first.
        assertTrue(shown.indexOf("Beta") < shown.indexOf("Alpha"));
        tap("Clear");
        assertTrue(frame().containsKey("No stations yet"));
        assertEquals("[]", prefs.getString("recent", ""));
    }

    @Test public void dockShowsTheSongAndPausesAndSkips() throws Exception {
        // The .icy file holds the stream's "artist - title"; the dock shows it with an em dash.
        put(tmp.getRoot(), H + Q, "[" + st("a", "Alpha", "") + "," + st("b", "Beta", "") + "]", H + "/s/a.mp3", new byte[3000], H + "/s/a.mp3.icy", "Daft Punk - One More Time");
        open();
        until(() -> frame().containsKey("Beta"));
        tap("Alpha");
        until(() -> frame().containsKey("Daft Punk \u2014 One More Time"));
        // The dock's buttons sit 64 + 34 dp above the bottom; next is 38 dp from the right edge
        // and pause 54 dp left of next.
        float cy = pv.getHeight() - dp(64 + 34), next = pv.getWidth() - dp(38);
        touch(next - dp(54), cy);
        assertTrue(radio.paused);
        assertTrue(frame().containsKey("Paused"));
        touch(next, cy);
        assertEquals("Beta", radio.playing.name);
    }

    @Test public void nowPlayingShowsTheSongAndArtAndSkipsRoundTheQueue() throws Exception {
        // The search term is the song, spaces as +; the result names the 100x100 art, but only the
        // 600x600 file is served, which the blue art check requires.
        put(tmp.getRoot(), H + Q, "[" + st("a", "Alpha", "") + "," + st("b", "Beta", "") + "," + st("c", "Gamma", "") + "]",
            H + "/s/a.mp3", new byte[3000], H + "/s/a.mp3.icy", "Daft Punk - One More Time",
            "itunes.apple.com/search?media=music&entity=song&limit=1&term=Daft+Punk+One+More+Time",
            "{\"results\":[{\"artworkUrl100\":\"https://itunes.apple.com/art/100x100bb.png\"}]}",
            "itunes.apple.com/art/600x600bb.png", png(0xFF0000CC));
        open();
        until(() -> frame().containsKey("Gamma"));
        tap("Now playing");
        // With nothing playing the player only prompts for a station.
        assertTrue(frame().containsKey("Pick a station to start"));
        tap("Cassette");
        // The defaults differ (0 here, 1 below), so each assert proves a value was written rather
        // than defaulted.
        assertEquals(1, prefs.getInt("view", 0));
        tap("Vinyl");
        assertEquals(0, prefs.getInt("view", 1));
        float cx = pv.getWidth() / 2f;
        // play sits above the Browse chip
        touch(cx, frame().get("Browse stations").y - dp(22 + 36));
        assertEquals("Alpha", radio.playing.name);
        until(() -> frame().containsKey("One More Time") && frame().containsKey("Daft Punk") && radio.art != null && radio.art.getPixel(1, 1) == 0xFF0000CC);
        PointF from = frame().get("From the Top worldwide shelf");
        // The controls row sits 13 + 22 + 36 dp above the baseline of the source label; spread is
        // 104 dp unless half the width less 50 dp is smaller.
        float cy = from.y + 3 - dp(13 + 22 + 36), spread = Math.min(dp(104), pv.getWidth() / 2f - dp(16 + 34));
        touch(cx, cy);
        assertTrue(radio.paused);
        touch(cx, cy);
        assertFalse(radio.paused);
        // Previous from Alpha, the first station, wraps round to Gamma, and next from Gamma wraps
        // back to Alpha.
        touch(cx - spread, cy);
        assertEquals("Gamma", radio.playing.name);
        touch(cx + spread, cy);
        assertEquals("Alpha", radio.playing.name);
    }

    @Test public void anEmptyDeckSaysWhyNothingPlays() throws Exception {
        put(tmp.getRoot(), H + Q, "[]");
        open();
        // Waits until the empty top shelf has loaded, so the messages come from an empty list and
        // not an unfinished load.
        until(() -> radio.sections.get(0).loaded);
        tap("Now playing");
        float cx = pv.getWidth() / 2f, cy = frame().get("Browse stations").y - dp(22 + 36);
        touch(cx, cy);
        assertTrue(frame().containsKey("Pick a station first"));
        // Next with no stations is refused with a message and starts nothing.
        touch(cx + Math.min(dp(104), pv.getWidth() / 2f - dp(16 + 34)), cy);
        assertTrue(frame().containsKey("No stations to skip to"));
        assertNull(radio.playing);
    }

    @Test public void backClosesTheOverlayThenGoesToStationsThenOut() throws Exception {
        put(tmp.getRoot(), H + Q, "[" + st("a", "Alpha", "") + "]");
        open();
        until(() -> frame().containsKey("Alpha"));
        tap("Alpha");
        // Stopping the activity stops playback, and starting it again resumes the same station.
        ac.pause().stop();
        assertNull(radio.playing);
        ac.start().resume();
        assertEquals("Alpha", radio.playing.name);
        tap("Shelves");
        // Back first closes the shelves overlay, then leaves the Recent tab for the station list,
        // and only then finishes.
        ac.get().onBackPressed();
        assertFalse(frame().containsKey("Tap to open"));
        tap("Recent");
        ac.get().onBackPressed();
        assertEquals("Top worldwide \u00b7 1 stations", pv.subtitle());
        assertFalse(ac.get().isFinishing());
        ac.get().onBackPressed();
        assertTrue(ac.get().isFinishing());
    }

    @Test public void recentDropsRepeatsAndKeepsTwenty() throws Exception {
        // The first saved entry repeats Alpha's stream URL with an empty uuid and the second
        // repeats uuid "a" with another URL; both count as Alpha.
        JSONArray saved = new JSONArray("[{\"uuid\":\"\",\"name\":\"Old Alpha\",\"url\":\"https://" + H + "/s/a.mp3\"},{\"uuid\":\"a\",\"name\":\"Alpha\",\"url\":\"x\"}]");
        for (int i = 2; i < 25; i++) saved.put(new org.json.JSONObject().put("uuid", "f" + i).put("name", "F" + i).put("url", "u" + i));
        prefs.edit().putString("recent", saved.toString()).commit();
        put(tmp.getRoot(), H + Q, "[" + st("a", "Alpha", "") + "," + st("b", "Beta", "") + "," + st("c", "Gamma", "") + "]");
        open();
        until(() -> frame().containsKey("Gamma"));
        tap("Alpha");
        // 19 means only the first 20 saved entries are kept: both Alpha repeats drop from them,
        // leaving f2..f19, and Alpha goes in front.
        assertEquals(19, new JSONArray(prefs.getString("recent", "")).length());
        tap("Beta");
        tap("Gamma");
        JSONArray r = new JSONArray(prefs.getString("recent", ""));
        // Beta and Gamma push the list past 20, so f19 falls off: Gamma, Beta, Alpha, then f2..f18
        // with f18 last.
        assertEquals(20, r.length());
        assertEquals("c", r.getJSONObject(0).getString("uuid"));
        assertEquals("a", r.getJSONObject(2).getString("uuid"));
        assertEquals("f18", r.getJSONObject(19).getString("uuid"));
    }

    @Test public void skipsFromRecentWalkTheListAsItWasWhenPlayStarted() throws Exception {
        put(tmp.getRoot(), H + Q, "[" + st("a", "Alpha", "") + "," + st("b", "Beta", "") + "," + st("c", "Gamma", "") + "]");
        open();
        until(() -> frame().containsKey("Gamma"));
        tap("Alpha");
        tap("Beta");
        tap("Gamma");
        tap("Recent");
        // Recent reads Gamma, Beta, Alpha when Beta is picked; playing Beta moves it to the front
        // of Recent, yet skips still walk the list as it was.
        tap("Beta");
        tap("Now playing");
        float cx = pv.getWidth() / 2f, cy = frame().get("From your recent stations").y + 3 - dp(13 + 22 + 36);
        float spread = Math.min(dp(104), pv.getWidth() / 2f - dp(16 + 34));
        // Next from Beta goes to Alpha, and the next one wraps to Gamma, the head of the list as
        // it was.
        touch(cx + spread, cy);
        assertEquals("Alpha", radio.playing.name);
        touch(cx + spread, cy);
        assertEquals("Gamma", radio.playing.name);
    }
}
