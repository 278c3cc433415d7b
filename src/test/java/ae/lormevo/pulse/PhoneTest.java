/*
 * Opens the Pulse phone module through ModuleActivity on feeds that Served writes into a temporary
 * folder, and checks what each screen paints. frame() is the only way tests see and touch the
 * view. It redraws on a recording Canvas until an expected text appears, returns the painted texts
 * one per line with [image] for each picture, and can then tap the first on-screen occurrence of a
 * label. Tests chain frame calls, each waiting for the screen the previous tap should produce.
 * start() must run before any frame call, and close() also serves mid-test to check what survives
 * a new activity.
 */
package ae.lormevo.pulse;

import static ae.lormevo.pulse.Served.LEAD;
import static ae.lormevo.pulse.Served.LINK;
import static ae.lormevo.pulse.Served.NEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ae.lormevo.mobile.ModuleActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.Predicate;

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

/** The Pulse phone module as the hub opens it, on data the stand-in serves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class PhoneTest {

    /**
     * Holds each test's feed files; Served.all fills it, and the market tests add chart files to
     * it afterwards.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private ActivityController<ModuleActivity> ac;
    private PhoneView pv;

    /**
     * Also called mid-test before a second start(). ac must be set, so every test calls start()
     * first.
     */
    @After public void close() { ac.pause().stop().destroy(); }

    /**
     * Walks the Today screen: status line, globe, rotating lead, key numbers and latest list,
     * opening a story and each key number's market group.
     */
    @Test public void todayShowsStatusGlobeLeadKeyNumbersAndLatest() throws Exception {
        Served.all(dir.getRoot()); start();
        String f = frame("sunset", null);
        // Only the shape of the status line is fixed: weekday, day and month, Dubai time, then the
        // temperature and sunset from the served data.
        assertTrue(f, f.matches("(?s)\\w{3} \\d{1,2} \\w{3} · Dubai \\d\\d:\\d\\d · 31° · sunset 18:05\n.*"));
        f = frame(LEAD, null);
        assertTrue(f, f.contains("Live globe\n3 stories\n") && f.contains("\nGaza\nWar\nBBC News · ") && f.contains("\n1 of 3\n"));
        // the globe turns from Dubai (55.27°E) toward Gaza (34.47°E), the lead's pinned place
        Globe g = (Globe) field("globe").get(pv);
        // Ten redraws 50 ms apart give the globe time to turn; the check asks only that it has
        // left Dubai's longitude and not passed Gaza's.
        for (int i = 0; i < 10; i++) { Thread.sleep(50); frame(null, null); }
        assertTrue(g.centerLon < 45 && g.centerLon > 34);
        // f is still the frame read before the globe turned; the key numbers sit under the lead.
        assertTrue(f, f.contains("Gold 24K per gram\nAED 283.38\n+0.84%\nAED to INR\n₹23.100\n+0.43%\nBitcoin\n$65,000\n-1.52%\nS&P 500\n5,200.00\n+0.97%"));
        assertTrue(f, f.contains("Latest\nAll news\nWorld\n · BBC News · ") && f.contains(NEXT));
        // the lead moves on after 12 s
        field("heroAt").setLong(pv, System.currentTimeMillis() - 12001);
        assertTrue(frame("2 of 3", null).contains("\nWorld\nBBC News"));
        // Tapping the lead's title opens the story, whose source becomes the subtitle.
        frame(null, LEAD); assertEquals("BBC News", pv.subtitle());
        // Goes back to the list and scrolls far past the end so the last rows are drawn, then taps
        // the next story.
        ac.get().onBackPressed(); pv.scrollTo(1e6f); frame(null, null); frame(null, NEXT);
        assertTrue(frame(null, null).contains(NEXT + "\nNo summary from the publisher"));
        // Each key number opens its own market group, checked by the subtitle, with a back press
        // in between.
        ac.get().onBackPressed(); frame(null, "AED to INR"); assertEquals("Currencies", pv.subtitle());
        ac.get().onBackPressed(); frame(null, "Bitcoin"); assertEquals("Crypto", pv.subtitle());
        ac.get().onBackPressed(); frame(null, "S&P 500"); assertEquals("Indices", pv.subtitle());
        ac.get().onBackPressed(); frame(null, "Gold 24K per gram"); assertEquals("Dubai · AED per gram", pv.subtitle());
    }

    /**
     * Starts with an empty folder, so both tabs show the no-connection card. Once the feeds are
     * written, one Try again loads them.
     */
    @Test public void todayAndNewsSayNoConnectionUntilTryAgainLoads() throws Exception {
        stubs.Outside.serve(dir.newFolder());
        start();
        // Tapping News shows the same card on that tab.
        frame("No connection\nPulse couldn’t reach the news desks.\nTry again\n", "News");
        frame("No connection\nPulse couldn’t reach the news desks.\nTry again\n", null);
        Served.all(dir.getRoot());
        frame(null, "Try again");
        // News now shows a desk with no stories; tapping Today then waits for the lead to load
        // there too.
        frame("No stories right now", "Today");
        frame(LEAD, null);
    }

    /**
     * Checks the desk chips and an empty desk, picks World, restarts the activity to see World
     * kept, and checks both stories' images.
     */
    @Test public void newsDesksSavedWithImagesAndEmptyStates() throws Exception {
        Served.all(dir.getRoot()); start();
        frame(LEAD, "News");
        String f = frame("No stories right now", null);
        // The chips in their order, followed by the empty state of the desk that opens first.
        assertTrue(f, f.contains("UAE\nIndia\nMiddle East\nWar\nWorld\nBusiness\nTech\nNo stories right now"));
        frame(null, "World");
        // A full teardown and a new activity; the desk chosen before must be the one that opens.
        close(); start();
        frame(LEAD, "News");
        assertEquals("World desk", pv.subtitle());
        // the lead's image comes from its enclosure, the next story's from its page's og:image
        frame("\n" + NEXT + "\n[image]\n", null);
        // Waits for the lead's row with its image, then checks both rows and the desk header in
        // that same frame.
        f = frame("[image]\nWorld\nBBC News · ", null);
        assertTrue(f, f.contains("2 stories · updated ") && f.contains(LEAD + "\nTalks in Cairo went on late.\n") && f.contains("\n" + NEXT + "\n[image]\n"));
    }

    @Test public void storyReaderOpensSharesAndShowsMoreFromTheDesk() throws Exception {
        Served.all(dir.getRoot()); start();
        // News, then World, then the lead's title, which opens the reader.
        frame(LEAD, "News"); frame(null, "World"); frame(LEAD, LEAD);
        String f = frame("[image]", null);
        assertTrue(f, f.contains("[image]\nWorld\n") && f.contains(" ago · Gaza\n" + LEAD + "\nTalks in Cairo went on late.\nRead full story\nShare\nOpens on feeds.bbci.co.uk\nMore from World\n"));
        // Robolectric records started activities instead of launching them, so the view intent can
        // be read back.
        frame(null, "Read full story");
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction()); assertEquals(LINK, i.getDataString());
        frame(null, "Share");
        i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Share wraps an ACTION_SEND in a chooser, so the inner intent is read from EXTRA_INTENT.
        Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, i.getAction()); assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(LEAD + "\n" + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
        // A story listed under More from World opens in the same reader, with the no-summary text.
        frame(null, NEXT);
        assertTrue(frame(null, null).contains(NEXT + "\nNo summary from the publisher. Read the full story below.\n"));
    }

    @Test public void marketsListQuotesAndTheDetailChartsEachRange() throws Exception {
        Served.all(dir.getRoot()); start();
        // Two chart files for the index are written after Served.all. The 1d closes include a
        // null, which must not reach High or Low.
        Served.put(dir.getRoot(), "query1.finance.yahoo.com/v8/finance/chart/%5EGSPC?range=1d&interval=5m", "{chart:{result:[{indicators:{quote:[{close:[5150,5220,null,5200]}]}}]}}");
        Served.put(dir.getRoot(), "query1.finance.yahoo.com/v8/finance/chart/%5EGSPC?range=1y&interval=1wk", "{chart:{result:[{indicators:{quote:[{close:[4000,5300]}]}}]}}");
        frame("sunset", "Markets");
        String f = frame("S&P 500", null);
        for (String g : new String[] {"Indices", "Stocks", "Commodities", "Currencies", "Crypto"}) assertTrue(f, f.contains("\n" + g + "\n"));
        assertTrue(f, f.contains("S&P 500\nGSPC\n5,200.00\n+0.97%\n") && f.contains("Gold /oz\nGC futures\n$2,400.00\n+0.84%\n"));
        frame(null, "S&P 500");
        f = frame("High ", null);
        // High and Low come from the 1d closes, with the null skipped. The change is 5,200 − 5,150
        // = +50, and 50 / 5,150 ≈ 0.97%.
        assertTrue(f, f.contains("Indices\nS&P 500\n5,200.00\n+50.00  (+0.97%) today\n1D\n5D\n1M\n1Y\nHigh 5,220.00\nLow 5,150.00\n+0.97% over the day\nPrevious close\n5,150.00\n"));
        frame(null, "1Y");
        // The 1y closes give (5,300 − 4,000) / 4,000 = +32.50%.
        assertTrue(frame("High 5,300.00", null).contains("Low 4,000.00\n+32.50% over a year\n"));
        frame(null, "5D");
        // No 5d file is written, so that range shows the retry text.
        frame("Couldn’t load the chart. Tap to retry", null);
    }

    @Test public void goldShowsKaratsTolaSpotAndTheMonthChart() throws Exception {
        Served.all(dir.getRoot()); start();
        Served.put(dir.getRoot(), "query1.finance.yahoo.com/v8/finance/chart/GC%3DF?range=1mo&interval=1d", "{chart:{result:[{indicators:{quote:[{close:[2300,2450,2400]}]}}]}}");
        frame("sunset", "Gold");
        String f = frame("283.38", null);
        // Each karat row scales the 24K gram price by its purity: 283.38 × 0.75 ≈ 212.53 for 18K,
        // as RulesTest also checks.
        assertTrue(f, f.contains("24K · per gram\n283.38\nAED\n+0.84% today\n22K\n259.77\n21K\n247.95\n18K\n212.53\nGold today\n1 month\n"));
        assertTrue(f, f.contains("1 tola 24K\nAED 3,305\n1 tola 22K\nAED 3,030\nSpot\nGold /oz\nGC futures\n$2,400.00\n+0.84%\nSilver /oz\nSI futures\n$30.00\n+3.45%\n"));
        frame(null, "1 month");
        // The month closes span 2,300 to 2,450, and (2,400 − 2,300) / 2,300 ≈ +4.35%. The previous
        // close matches a +0.84% day: 2,400 / 1.0084 ≈ 2,380.
        assertTrue(frame("High $2,450.00", null).contains("Low $2,300.00\n+4.35% over a month\nPrevious close\n$2,380.00\n24K per gram\nAED 283.38\n22K per gram\nAED 259.77\n"));
    }

    /**
     * Scrolls the market list to its end, opens a detail, and expects back to restore the exact
     * list scroll.
     */
    @Test public void backClosesTheDetailAndRestoresTheListScroll() throws Exception {
        Served.all(dir.getRoot()); start();
        frame("sunset", "Markets"); frame(null, null);
        // Redraws after the scroll so that scrollY holds the clamped bottom of the list.
        pv.scrollTo(1e6f); frame(null, null);
        float y = pv.scrollY();
        frame(null, "Bitcoin");
        // A detail opens at its top, with scrollY at 0.
        assertEquals("Crypto", pv.subtitle()); assertEquals(0, pv.scrollY(), 0);
        ac.get().onBackPressed();
        assertTrue(frame(null, null).contains("Prices may be delayed. Tap any row for its chart."));
        // y > 0 shows the list really scrolled, so the equality that follows means something.
        assertTrue(y > 0); assertEquals(y, pv.scrollY(), 0);
    }

    private void start() {
        // The extra names the module; setup() runs create, start and resume so the view is laid
        // out.
        ac = Robolectric.buildActivity(ModuleActivity.class, new Intent(RuntimeEnvironment.getApplication(), ModuleActivity.class).putExtra("module", "pulse")).setup();
        // The module view is the first child of the content frame's first child.
        pv = (PhoneView) ((ViewGroup) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /**
     * Opens a private field of PhoneView for reading or writing; it throws if the name is absent.
     */
    private static Field field(String name) throws Exception { Field f = PhoneView.class.getDeclaredField(name); f.setAccessible(true); return f; }

    /** Draws the screen as the display does until it shows `until` (a few seconds at most), and
        returns what it painted, a line per text and "[image]" per picture; with `tap`, then taps
        the first text on screen that reads just that. */
    private String frame(String until, String tap) throws Exception {
        ArrayList<Object[]> seen = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        // Always makes one pass, and more only while until is given and still absent, up to 300
        // passes 50 ms apart.
        for (int n = 0; n < 300 && (n == 0 || until != null && b.indexOf(until) < 0); n++) {
            // Idling the main looper runs posted work, such as finished loads, before the next
            // draw.
            if (n > 0) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
            // Each pass starts empty, so seen and b describe only the latest frame.
            seen.clear(); b.setLength(0);
            pv.draw(new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override public void drawText(String t, float x, float y, Paint p) { seen.add(new Object[] {t, x, y, p.getTextAlign()}); }
                // Pictures are round rects filled by a BitmapShader. Their y of −1 keeps the tap
                // search from ever picking them.
                @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) { if (p.getShader() instanceof BitmapShader) seen.add(new Object[] {"[image]", 0f, -1f, null}); }
            });
            for (Object[] s : seen) b.append(s[0]).append('\n');
        }
        // On failure the message includes the whole last frame.
        assertTrue("no " + until + " in\n" + b, until == null || b.indexOf(until) >= 0);
        if (tap != null) {
            Object[] hit = null;
            // the first on screen, in the scrolling band between the bars if it is there
            float dp = pv.getResources().getDisplayMetrics().density, h = pv.getHeight();
            // The band holds baselines between 56 dp from the top and 64 dp from the bottom, the
            // area between the bars.
            Predicate<Object[]> band = s -> (float) s[2] > 56 * dp && (float) s[2] < h - 64 * dp;
            // Only baselines inside the view count. The first match is kept unless it lies outside
            // the band and a later one lies inside, so a label in the scrolling list wins over the
            // same label on a bar.
            for (Object[] s : seen) if (s[0].equals(tap) && (float) s[2] > 0 && (float) s[2] < h && (hit == null || !band.test(hit) && band.test(s))) hit = s;
            assertTrue("no " + tap + " in\n" + b, hit != null);
            // The touch goes 4 px into the text from its anchor (centred text keeps x) and 4 px
            // above the baseline.
            float x = (float) hit[1] + (hit[3] == Paint.Align.LEFT ? 4 : hit[3] == Paint.Align.RIGHT ? -4 : 0), y = (float) hit[2] - 4;
            pv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            // The up event comes 10 ms after the down, at the same point.
            pv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        }
        return b.toString();
    }
}
