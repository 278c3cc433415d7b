/*
 * Drives MainActivity under Robolectric at a 1920x1080 TV configuration with remote key presses,
 * and checks the dashboard by reading what PulseView paints. Each test writes the served files
 * into a fresh temporary folder before start builds the activity and takes its root view. key
 * sends a full press, and frame repaints into a recording Canvas, polling the main looper until an
 * expected string appears. Saved state is checked in the "pulse" preferences under "screen" and
 * "desk", and private fields are reached by reflection.
 */
package ae.lormevo.pulse;

import static ae.lormevo.pulse.Served.LEAD;
import static ae.lormevo.pulse.Served.NEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.InvertedLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The Pulse TV dashboard driven by remote keys, on data the stand-in serves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class TvTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private ActivityController<MainActivity> ac;
    private PulseView view;

    /**
     * Runs after every test on whatever ac holds, so a test that closes and restarts the activity
     * leaves the second one for this to tear down.
     */
    @After public void close() { ac.pause().stop().destroy(); }

    @Test public void pickerAndKeysChooseTheScreenAndKeepIt() throws Exception {
        Served.all(dir.getRoot()); start();
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(frame(null).contains("CHOOSE YOUR SCREEN\n1\nWALL\n"));
        // Right, right, left nets one step from the first entry, so OK saves screen index 1.
        key(KeyEvent.KEYCODE_DPAD_RIGHT); key(KeyEvent.KEYCODE_DPAD_RIGHT); key(KeyEvent.KEYCODE_DPAD_LEFT); key(KeyEvent.KEYCODE_DPAD_CENTER);
        SharedPreferences prefs = ac.get().getSharedPreferences("pulse", 0);
        assertEquals(1, prefs.getInt("screen", -1));
        // Each pair is a key and the screen index saved after it: digits pick directly, blue and
        // green pick 3 and 1, and channel down from 0 wraps to 3, so the four screens form a ring.
        int[][] keys = {{KeyEvent.KEYCODE_3, 2}, {KeyEvent.KEYCODE_1, 0}, {KeyEvent.KEYCODE_PROG_BLUE, 3}, {KeyEvent.KEYCODE_PROG_GREEN, 1},
            {KeyEvent.KEYCODE_CHANNEL_UP, 2}, {KeyEvent.KEYCODE_CHANNEL_DOWN, 1}, {KeyEvent.KEYCODE_CHANNEL_DOWN, 0}, {KeyEvent.KEYCODE_CHANNEL_DOWN, 3}};
        for (int[] k : keys) { key(k[0]); assertEquals(k[1], prefs.getInt("screen", -1)); }
        // The first back only shows a prompt; only a second back finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(frame(null).contains("BACK AGAIN TO EXIT") && !ac.get().isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(ac.get().isFinishing());
        // Restarting reads the saved screen 3, which the gold header confirms.
        close(); start();
        assertTrue(frame(null).contains("DUBAI GOLD  ·  PER GRAM  ·  AED"));
    }

    @Test public void tickerRunsHeadlinesWithQuotes() throws Exception {
        Served.all(dir.getRoot()); start();
        // Waiting for the lead headline means the feeds have loaded before the ticker is forced to
        // rebuild.
        frame(LEAD);
        // rebuilt every 30 s, so the headlines that came after the quotes flow in
        field(PulseView.class, "tickBuilt").setLong(view, 0);
        String f = frame(null);
        // The lead shows under both WAR and WORLD because both desks read the one feed; the gold
        // change is (2400-2380)/2380 = 0.84%.
        assertTrue(f, f.contains("\n●  WAR  \n" + LEAD + "          \n●  WORLD  \n" + LEAD + "          \nGOLD 24K  \nAED 283.38/g  \n▲0.84%          \n●  WORLD  \n" + NEXT));
    }

    @Test public void wallStepsTheTopStoriesAndOpensOneOnNews() throws Exception {
        Served.all(dir.getRoot()); start();
        String f = frame("[400x200]");
        assertTrue(f, f.contains("[400x200]\n●  WAR\n" + LEAD + "\nBBC NEWS   ·   ") && f.contains(" AGO   ·   GAZA\n1 / 3     ◀ ▶  ·  OK TO OPEN\n"));
        // AED to INR is 23.1 vs 23 = +0.4%, bitcoin 65000 vs 66000 = -1.5%, and the portfolio day
        // gain is 702 shares × (7.50 - 7.40) = ₹70.20, or 1.35%.
        assertTrue(f, f.contains("KEY NUMBERS\nGOLD 24K / g\n▲0.8%\nAED 283.38\nAED → INR\n▲0.4%\n₹23.100\nBITCOIN\n▼1.5%\n$65,000\nMY PORTFOLIO · TODAY\n▲1.35%\n+₹70.20\nLATEST\n"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT); key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(frame(null).contains(NEXT + "\n"));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(frame(null).contains("2 / 3 "));
        // OK on the second story switches to screen 1 and saves it, opening the news view at 1 / 2
        // on the lead.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        f = frame(null);
        assertEquals(1, ac.get().getSharedPreferences("pulse", 0).getInt("screen", -1));
        assertTrue(f, f.contains("\n1 / 2\n") && f.contains("\n" + LEAD + "\n"));
    }

    @Test public void newsTurnsDesksAndStoriesWithTheGlobeQrAndHotZones() throws Exception {
        Served.all(dir.getRoot()); start();
        frame(LEAD);
        // Key 2 selects screen 1; the first desk has no feed served, so it reports no stories.
        key(KeyEvent.KEYCODE_2);
        assertTrue(frame("[400x400]").contains("UAE\nINDIA\nMIDDLE EAST\nWAR\nWORLD\nBUSINESS\nTECH\nNo stories right now\n"));
        // Three downs move from desk 0 to desk 3, WAR, which is saved as "desk".
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(3, ac.get().getSharedPreferences("pulse", 0).getInt("desk", -1));
        String f = frame("[360x360]");
        assertTrue(f, f.contains("[400x400]\nGAZA\n") && f.contains("HOT ZONES\nGAZA & ISRAEL\n1\n") && f.contains("\n" + LEAD + "\nTalks in Cairo went on late.\n[360x360]\nSCAN TO READ\n"));
        Bitmap qr = ((Data) field(MainActivity.class, "data").get(ac.get())).desks[3].stories.get(0).qr;
        int[] px = new int[360 * 360]; qr.getPixels(px, 0, 360, 0, 0, 360, 360);
        // The luminance is inverted because the code is drawn light on dark, and PURE_BARCODE
        // works because the bitmap holds only the code; the decoded text must equal LINK with its
        // & intact.
        assertEquals(Served.LINK, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new InvertedLuminanceSource(new RGBLuminanceSource(360, 360, px)))),
            Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
        // One more down leaves the desk at 3 and steps into its stories instead.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(frame(null).contains("\n1 / 2\n"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        f = frame(null);
        assertTrue(f, f.contains("\n2 / 2\n") && f.contains("\n" + NEXT + "\n"));
        // Left returns to the first story and up leaves the stories for the hot zones, still on
        // desk 3.
        key(KeyEvent.KEYCODE_DPAD_LEFT); key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(frame(null).contains("HOT ZONES"));
        assertEquals(3, ac.get().getSharedPreferences("pulse", 0).getInt("desk", -1));
    }

    @Test public void portfolioTotalsTilesAndTheChartOverRanges() throws Exception {
        Served.all(dir.getRoot());
        String chart = "query1.finance.yahoo.com/v8/finance/chart/IDEA.NS?range=";
        // The null close is skipped, so this day range shows a high of 7.60 and a low of 7.30.
        Served.put(dir.getRoot(), chart + "1d&interval=5m", "{chart:{result:[{indicators:{quote:[{close:[7.4,7.6,null,7.3]}]}}]}}");
        Served.put(dir.getRoot(), chart + "5d&interval=30m", "{chart:{result:[{indicators:{quote:[{close:[7,8]}]}}]}}");
        Served.put(dir.getRoot(), chart + "1y&interval=1wk", "{chart:{result:[{indicators:{quote:[{close:[9,5]}]}}]}}");
        start();
        // Key 3 selects screen 2, the portfolio; the wait is for the current value.
        key(KeyEvent.KEYCODE_3);
        String f = frame("₹5,265.00");
        // Value is 702 × 7.50 = 5,265.00; less 4,647.24 invested gives 617.76, which is 13.29% of
        // it, and 4,647.24 / 702 = 6.62 average; ACL has no quote, so it shows NO PRICE.
        assertTrue(f, f.contains("CURRENT VALUE\n₹5,265.00\nINVESTED\n₹4,647.24\nTOTAL P&L\n+₹617.76\n+13.29%\nDAY'S P&L\n+₹70.20\n+1.35%\n"
            + "IDEA\nQTY 702  ·  AVG 6.62\n₹7.50\n+1.35%\n+₹617.76\n+13.29%\nACL\nQTY 2  ·  AVG 0.00\nNO PRICE\n"));
        // Right then left lands back on the first tile before OK opens its chart on the 1 DAY
        // range.
        key(KeyEvent.KEYCODE_DPAD_RIGHT); key(KeyEvent.KEYCODE_DPAD_LEFT); key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(frame("HIGH").contains("PORTFOLIO\nIDEA\n₹7.50\n▲ 1.35%  TODAY\n1 YEAR\n1 MONTH\n5 DAYS\n1 DAY\nHIGH  ₹7.60\nLOW  ₹7.30\n"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(frame("HIGH").contains("HIGH  ₹8.00\nLOW  ₹7.00\n"));
        // Two lefts from 5 DAYS reach 1 YEAR, whose served closes 9 and 5 give the high and low.
        key(KeyEvent.KEYCODE_DPAD_LEFT); key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(frame("HIGH").contains("HIGH  ₹9.00\nLOW  ₹5.00\n"));
        // Back closes only the chart and leaves the portfolio tiles.
        key(KeyEvent.KEYCODE_BACK);
        f = frame(null);
        assertTrue(f, f.contains("CURRENT VALUE") && !f.contains("HIGH"));
    }

    @Test public void goldScreenPerGramTolaSpotAndTheMonthChart() throws Exception {
        Served.all(dir.getRoot());
        // GC%3DF is GC=F percent-encoded; the month series gives a high of 2450 and a low of 2300.
        Served.put(dir.getRoot(), "query1.finance.yahoo.com/v8/finance/chart/GC%3DF?range=1mo&interval=1d", "{chart:{result:[{indicators:{quote:[{close:[2300,2450,2400]}]}}]}}");
        start();
        // Blue selects the gold screen, index 3.
        key(KeyEvent.KEYCODE_PROG_BLUE);
        assertTrue(frame("283.38").contains("DUBAI GOLD  ·  PER GRAM  ·  AED\n24K\n283.38\n▲ 0.84%  TODAY\n22K\n259.77\n21K\n247.95\n18K\n212.53\n"
            + "1 TOLA 24K\nAED 3,305\n1 TOLA 22K\nAED 3,030\nSPOT GOLD\n$2,400.00 /oz\nSILVER\n$30.00 /oz\n"));
        // Enter opens the gold month chart from this screen.
        key(KeyEvent.KEYCODE_ENTER);
        String f = frame("HIGH");
        assertTrue(f, f.contains("COMMODITIES\nGOLD /OZ\n$2,400.00\n▲ 0.84%  TODAY\n") && f.contains("HIGH  $2,450.00\nLOW  $2,300.00\n"));
    }

    private void start() {
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity's content view holds the PulseView as its first child.
        view = (PulseView) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Field field(Class<?> c, String name) throws Exception { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }

    /**
     * A full press, down then up, goes through the activity's dispatch as a remote key would.
     */
    private void key(int code) {
        ac.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ac.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Draws the screen as the TV does until it shows `until` (a few seconds at most), and returns
        what it painted: a line per text, "[WxH]" per bitmap. */
    private String frame(String until) throws Exception {
        StringBuilder b = new StringBuilder();
        // The first pass always draws; later passes only run while until is set and still missing,
        // up to 300 passes.
        for (int n = 0; n < 300 && (n == 0 || until != null && b.indexOf(until) < 0); n++) {
            // Sleeping lets background loads finish, and idling the main looper runs what they
            // posted before the redraw.
            if (n > 0) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
            // Cleared each pass, so only the last frame's text is returned.
            b.setLength(0);
            // Only drawText and this drawBitmap overload are recorded; every other draw goes to
            // the real bitmap and is ignored.
            view.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)) {
                @Override public void drawText(String t, float x, float y, Paint p) { b.append(t).append('\n'); }
                @Override public void drawBitmap(Bitmap bm, Rect s, RectF d, Paint p) { b.append("[" + bm.getWidth() + "x" + bm.getHeight() + "]\n"); }
            });
        }
        // On failure the message includes the last frame painted.
        assertTrue("no " + until + " in\n" + b, until == null || b.indexOf(until) >= 0);
        return b.toString();
    }
}
