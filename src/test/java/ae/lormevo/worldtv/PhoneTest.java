/*
 * Robolectric tests of World of TV on the phone, opened through ModuleActivity with the "worldtv"
 * extra, as the hub opens it. serve() writes a channel list of more than 100,000 bytes plus files
 * for the live streams. open() builds the activity and waits on the Lib published in
 * MainActivity.current. frame() records where each text was drawn, so tap() can touch a label by
 * its text. Preferences for health, recent and favourites are written before open() to set up
 * history; @After tears the activity down so Lib's background checks stop.
 */
package ae.lormevo.worldtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ae.lormevo.mobile.ModuleActivity;
import stubs.Outside;

/** The phone jobs of World of TV, opened through ModuleActivity as the hub opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PhoneTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * LIST is a host-and-path under the served folder; S carries a scheme because it is the stream
     * URL written into the list, and its path part is reused for the stream files.
     */
    static final String LIST = "iptv-org.github.io/iptv/index.category.m3u", S = "https://iptv-org.github.io/s/";
    /** tvg-id, group-title, title, stream: streams under live/ answer "#EXTM3U", the others 404. */
    static final String[][] CH = {
        {"RadioBBC.gb", "News", "Radio BBC Arabic (720p)", "live/rba"},
        {"BBCNews.gb", "News", "BBC News (1080p)", "live/bbc"},
        {"BBCWorld.gb", "News", "BBC World (720p)", "live/bbcw"},
        {"AbuDhabiSports.ae@HD", "Sports", "Abu Dhabi Sports (1080p)", "live/ads"},
        {"DubaiOne.ae", "Entertainment", "Dubai One (720p)", "dead/d1"},
        {"NDTV.in", "News", "NDTV 24x7 (1080p)", "live/ndtv"},
        {"IndiaToday.in", "News", "India Today (720p) [Not 24/7]", "live/it"},
        {"Gloob.br", "Kids", "Gloob (480p)", "live/gloob"}};

    /**
     * Writes the channel list to path, with dead filler channels taking it past 100,000 bytes, and
     * the live streams, and serves the folder. Returns the number of channels.
     */
    static int serve(File dir, String path) throws Exception {
        // Starts with the header line that every M3U list needs.
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        int n = 0;
        // Keeps adding channels until the text reaches 100,000 characters, so n is the exact
        // channel count; the first eight come from CH.
        for (; b.length() < 100000; n++) {
            // Filler channels are from the US, sit under Music at 720p and point at dead/ streams,
            // which have no file.
            String[] c = n < CH.length ? CH[n] : new String[]{"Filler" + n + ".us", "Music", "Filler " + n + " (720p)", "dead/f" + n};
            // Each channel is one EXTINF line with an empty logo, followed by its stream URL.
            b.append("#EXTINF:-1 tvg-id=\"").append(c[0]).append("\" tvg-logo=\"\" group-title=\"").append(c[1])
                .append("\",").append(c[2]).append('\n').append(S).append(c[3]).append(".m3u8\n");
        }
        List<String[]> files = new ArrayList<>();
        files.add(new String[]{path, b.toString()});
        // Only CH streams under live/ get a file holding a playlist header.
        for (String[] c : CH) if (c[3].startsWith("live/")) files.add(new String[]{"iptv-org.github.io/s/" + c[3] + ".m3u8", "#EXTM3U\n"});
        for (String[] f : files) {
            File to = new File(dir, f[0]);
            to.getParentFile().mkdirs();
            Files.write(to.toPath(), f[1].getBytes("UTF-8"));
        }
        Outside.serve(dir);
        // Tests compare this count with lib.all and the subtitle text.
        return n;
    }

    /**
     * Polls for up to 300 rounds of 50 ms, about 15 s, running main-looper work each round; the
     * final assertTrue makes a timeout fail the test.
     */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertTrue(ok.getAsBoolean());
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ModuleActivity> ac;

    // Stops the module's Lib, so its health checks don't run on into later tests.
    @After public void close() { if (ac != null) ac.pause().stop().destroy(); }
    /**
     * The module's PhoneView, set by open() and read by frame() and touch().
     */
    private PhoneView pv;

    /** Opens World of TV as the hub does and waits for the channel list and its sections, or for the offline card. */
    private Lib open() throws Exception {
        // setup() runs create, start and resume; the controller is kept so close() and the tests
        // can pause, stop and destroy it.
        ac = Robolectric.buildActivity(ModuleActivity.class,
            new Intent(app, ModuleActivity.class).putExtra("module", "worldtv")).setup();
        pv = (PhoneView) ((ViewGroup) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Read after setup, when the activity has published its Lib.
        Lib lib = MainActivity.current;
        // && binds tighter than ||, so this waits for a loaded list with an empty status, or for a
        // status that offers a retry.
        until(() -> !lib.all.isEmpty() && lib.status.isEmpty() || lib.status.contains("retry"));
        return lib;
    }

    /** Draws the screen and returns each text drawn, in drawing order, at the last place it went. */
    private Map<String, PointF> frame() {
        // A LinkedHashMap keeps the order in which each text was first drawn, while a text drawn
        // again moves its point to the later place.
        final Map<String, PointF> out = new LinkedHashMap<>();
        pv.draw(new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) {
                Paint.Align a = p.getTextAlign();
                // Moves the point 3 px into the text from its anchor and 3 px above the baseline,
                // so a touch lands on the glyphs: left-aligned text shifts right, right-aligned
                // text shifts left, and centred text keeps its x.
                out.put(t, new PointF(a == Paint.Align.LEFT ? x + 3 : a == Paint.Align.RIGHT ? x - 3 : x, y - 3));
            }
        });
        return out;
    }

    /**
     * Throws a NullPointerException if the label was not drawn on the current frame.
     */
    private void tap(String label) { PointF p = frame().get(label); touch(p.x, p.y); }

    private void touch(float x, float y) {
        // Down and up share one time, so the pair reads as a tap rather than a press and hold.
        long t = SystemClock.uptimeMillis();
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test public void downloadsTheListFromTheMirrorWhenTheFirstSourceIsShort() throws Exception {
        // The full list is served only at the second address.
        int n = serve(tmp.getRoot(), "raw.githubusercontent.com/iptv-org/iptv/gh-pages/index.category.m3u");
        // The first address answers with a header alone, so the module must turn to the second
        // one.
        Files.write(tmp.newFolder("iptv-org.github.io", "iptv").toPath().resolve("index.category.m3u"), "#EXTM3U\n".getBytes());
        Lib lib = open();
        frame();
        assertEquals(n, lib.all.size());
        // n - 1 because Gloob at 480p is the only channel below HD; every other CH entry and all
        // fillers are 720p or more; %,d groups thousands with commas.
        assertEquals(String.format(Locale.US, "%,d channels \u00b7 HD and above", n - 1), pv.subtitle());
        // The downloaded list is kept in the app's files folder at full size.
        assertTrue(new File(app.getFilesDir(), "index.m3u").length() >= 100000);
    }

    @Test public void offlineCardRetries() throws Exception {
        // Serves the empty temporary root before any file exists, so the download fails and the
        // offline card is drawn.
        Outside.serve(tmp.getRoot());
        Lib lib = open();
        assertTrue(frame().keySet().containsAll(Arrays.asList("No connection", "Tap to try again")));
        // The list is written and served again before the retry tap.
        int n = serve(tmp.getRoot(), LIST);
        tap("Tap to try again");
        // Waits for the whole list and a cleared status.
        until(() -> lib.all.size() == n && lib.status.isEmpty());
        assertTrue(frame().containsKey("For you"));
    }

    @Test public void homeShowsHistoryFavouritesForYouAndCategories() throws Exception {
        serve(tmp.getRoot(), LIST);
        // The recent list in "health" and the favourites in "worldtv_phone" are newline-separated
        // stream URLs written before open().
        app.getSharedPreferences("health", 0).edit().putString("recent", S + "live/bbc.m3u8\n" + S + "live/ndtv.m3u8\n").commit();
        app.getSharedPreferences("worldtv_phone", 0).edit().putString("fav", S + "live/ads.m3u8\n").commit();
        open();
        // BBC News is expected under "Continue watching", NDTV under "Recently watched", and the
        // UAE and India country rows sit under "For you".
        assertTrue(frame().keySet().containsAll(Arrays.asList("Continue watching", "BBC News", "Favourites",
            "Recently watched", "NDTV 24x7", "For you", "UAE", "India", "Categories", "News", "Music")));
    }

    @Test public void browsesByCategoryAndCountry() throws Exception {
        serve(tmp.getRoot(), LIST);
        open();
        tap("Browse");
        // News holds five CH channels, all at 720p or more: Radio BBC Arabic, BBC News, BBC World,
        // NDTV and India Today.
        tap("News");
        frame();
        assertTrue(pv.subtitle(), pv.subtitle().startsWith("5 channels"));
        // Back returns to Browse, where the Countries tab can be chosen.
        ac.get().onBackPressed();
        tap("Countries");
        tap("United Kingdom");
        frame();
        // The three .gb channels make up the United Kingdom.
        assertTrue(pv.subtitle(), pv.subtitle().startsWith("3 channels"));
    }

    @Test public void sectionPageChecksStreamHealth() throws Exception {
        serve(tmp.getRoot(), LIST);
        Lib lib = open();
        // The UAE page holds Abu Dhabi Sports, which is live, and Dubai One, which has no stream
        // file.
        tap("UAE");
        Lib.Health[] h = new Lib.Health[2];
        // The array lets the lambda record both entries; the wait ends only when both checks have
        // landed with states 2 and 3.
        until(() -> (h[0] = lib.health.get(S + "live/ads.m3u8")) != null && h[0].state == 2
            && (h[1] = lib.health.get(S + "dead/d1.m3u8")) != null && h[1].state == 3);
        frame();
        // The dead channel leaves the page once its check lands.
        assertEquals("1 channel \u00b7 1 live", pv.subtitle());
    }

    @Test public void searchTypesOnTheDrawnKeyboardAndListsPrefixMatchesFirst() throws Exception {
        serve(tmp.getRoot(), LIST);
        // A state of 3 stamped now is fresh, so BBC World is treated as dead and is not checked
        // again.
        app.getSharedPreferences("health", 0).edit()
            .putString("h:" + S + "live/bbcw.m3u8", "3,0," + System.currentTimeMillis()).commit();
        open();
        tap("Search");
        // Each tap touches a key drawn on the screen keyboard, typing "BBC".
        for (String k : new String[]{"B", "B", "C"}) tap(k);
        List<String> shown = new ArrayList<>(frame().keySet());
        // BBC World is known dead, Radio BBC Arabic matches only inside its name.
        assertTrue(shown.contains("2 channels"));
        assertFalse(shown.contains("BBC World"));
        assertTrue(shown.indexOf("BBC News") < shown.indexOf("Radio BBC Arabic"));
    }

    @Test @Config(qualifiers = "w300dp-h1400dp")
    public void narrowPhoneKeyboardShowsItsBottomRow() throws Exception {
        serve(tmp.getRoot(), LIST);
        open();
        tap("Search");
        // B, X, Delete leaves "B", then B and C make "BBC"; reaching Delete and the others shows
        // the keyboard's bottom rows fit on a 300 dp screen.
        for (String k : new String[]{"B", "X", "Delete", "B", "C"}) tap(k);
        assertTrue(frame().containsKey("BBC News"));
    }

    @Test public void starKeepsAChannelInFavourites() throws Exception {
        serve(tmp.getRoot(), LIST);
        open();
        tap("India");
        // The star sits 40 dp from the right edge on the NDTV row; 40 is multiplied by the
        // density, so the touch is in pixels.
        touch(pv.getWidth() - 40 * app.getResources().getDisplayMetrics().density, frame().get("NDTV 24x7").y);
        // A single favourite is stored as its URL followed by a newline.
        assertEquals(S + "live/ndtv.m3u8\n", app.getSharedPreferences("worldtv_phone", 0).getString("fav", ""));
        tap("Favourites");
        assertTrue(frame().keySet().containsAll(Arrays.asList("1 saved channel", "NDTV 24x7")));
    }

    @Test public void hdToggleShowsEveryQuality() throws Exception {
        int n = serve(tmp.getRoot(), LIST);
        Lib lib = open();
        tap("HD only");
        assertFalse(lib.hdOnly);
        // The setting is stored in "health" under "hd", whose default read here is true.
        assertFalse(app.getSharedPreferences("health", 0).getBoolean("hd", true));
        // With every quality shown, the subtitle counts all n channels, Gloob included, and drops
        // the HD suffix.
        assertEquals(String.format(Locale.US, "%,d channels", n), pv.subtitle());
        assertTrue(frame().containsKey("All quality"));
    }

    @Test public void playsAChannelStepsThroughItsQueueAndRemembersIt() throws Exception {
        serve(tmp.getRoot(), LIST);
        Lib lib = open();
        String ndtv = S + "live/ndtv.m3u8", it = S + "live/it.m3u8";
        // The media info gives each stream a duration of 100000 ms and no preparation delay, so
        // the shadow player can prepare them.
        for (String u : new String[]{ndtv, it})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u), new ShadowMediaPlayer.MediaInfo(100000, 0));
        tap("India");
        tap("NDTV 24x7");
        // Builds the player from the intent the India row started.
        MainActivity player = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Each step is a key and the stream expected after it; 0 sends no key and checks the first
        // stream, and the two-channel queue wraps, so each key swaps between NDTV and India Today.
        for (Object[] step : new Object[][]{{0, ndtv}, {KeyEvent.KEYCODE_DPAD_UP, it},
                {KeyEvent.KEYCODE_CHANNEL_DOWN, ndtv}, {KeyEvent.KEYCODE_MEDIA_PREVIOUS, it}}) {
            // Only ACTION_DOWN is sent.
            if ((int) step[0] != 0) player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, (int) step[0]));
            ShadowLooper.idleMainLooper();
            // The player's MediaPlayer must be set to the expected stream and running.
            assertEquals(DataSource.toDataSource((String) step[1]), shadowOf(player.mp).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mp).getState());
        }
        // Most recent first: India Today, then NDTV.
        assertEquals(Arrays.asList(it, ndtv), lib.recent());
        // Pauses and resumes the module before going back, and the home page then draws the new
        // history.
        ac.pause().resume();
        ac.get().onBackPressed();
        assertTrue(frame().keySet().containsAll(Arrays.asList("Continue watching", "India Today", "Recently watched")));
    }

    @Test public void hubPrefetchesTheList() throws Exception {
        serve(tmp.getRoot(), LIST);
        // Starts only the hub's own MainActivity, not the module.
        Robolectric.buildActivity(ae.lormevo.mobile.MainActivity.class).setup();
        File f = new File(app.getFilesDir(), "index.m3u");
        // The hub alone must write the full list into the files folder.
        until(() -> f.length() >= 100000);
    }
}
