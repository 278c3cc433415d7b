/*
 * Draws a four-tab phone screen of news, market quotes and Dubai gold prices from a shared Data
 * object, plus full-page story and quote views that replace the tab content while one is open.
 * Other threads call dataChanged(), which only marks the view dirty; on the next drawTab() the
 * shared story lists are copied under their own locks, and then the open detail or the current tab
 * is drawn top to bottom, each section returning its bottom edge as the next one's top. Taps are
 * registered while drawing, as Runnables that change the story, quote, desk, chart range or tab
 * and then repaint. The Globe is paused whenever the Today tab is not actually on screen. Quote
 * charts and manual retries run on background threads whose results come back through volatile
 * fields and a repaint.
 */
package ae.lormevo.pulse;

import ae.lormevo.mobile.PhoneUI;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Phone UI with four tabs:
 *   Today   live globe, rotating lead story, key numbers, latest stories
 *   News    desk picker and the selected desk's stories
 *   Markets grouped prices with sparklines; tap a row for its chart
 *   Gold    Dubai gold per gram by karat, chart, per tola and spot
 *
 * Tapping a story opens it in place; tapping a quote opens its chart.
 */
public class PhoneView extends PhoneUI {

    /**
     * Tab indices, which must keep the order of the arrays returned by tabs() and tabIcons(),
     * since drawTab(), subtitle() and frameMs() compare tab against these values.
     */
    static final int T_TODAY = 0, T_NEWS = 1, T_MARKETS = 2, T_GOLD = 3;
    /**
     * Market groups in display order. markets() draws one section per entry, matching each quote's
     * group string exactly, so a quote whose group is not listed here never shows on the Markets
     * tab.
     */
    static final String[] GROUPS = {
        "INDICES", "STOCKS", "COMMODITIES", "CURRENCIES", "CRYPTO"
    };
    /**
     * The range field indexes RANGES, RANGE_LBL and rangeWords() together, so all three must keep
     * the same length and order; loadChart() hands RANGES[range] to data.history().
     */
    static final String[] RANGES = { "1d", "5d", "1mo", "1y" };
    static final String[] RANGE_LBL = { "1D", "5D", "1M", "1Y" };
    /**
     * Multiplier from a per-gram price to the "1 tola" rows in tola(). For example, a 24K gram at
     * AED 300 gives 300 × 11.6638 = 3499.14, shown as "AED 3,499".
     */
    static final double TOLA = 11.6638;
    /**
     * Colour for stories whose desk is "WAR", used by deskColor() and by the story dots on the
     * globe; every other desk gets the accent colour or white.
     */
    static final int WAR = 0xFFFF5D5D;

    // Proper nouns the all-caps groups / desks render as acronyms instead of
    // being sentence-cased into "Uae" and "S&p".
    private static final HashSet<String> KEEP = new HashSet<String>(Arrays.asList(
        "UAE", "S&P", "NASDAQ", "FTSE", "TCS", "BNB", "XRP",
        "AED", "INR", "USD", "EUR", "GBP", "JPY", "WTI", "US", "UK"));
    /**
     * Shared empty result returned by lines() for null or empty text, so callers can read its
     * length and loop over it without a null check; callers must not write into it.
     */
    private static final String[] NONE = new String[0];

    /**
     * Source of stories, quotes and gold prices. Its story lists are read only while synchronized
     * on the list itself, as refresh() and newsFailed() do.
     */
    private final Data data;
    /**
     * Only paused and centerLon are written from this class; frame() and project() are read while
     * drawing the Today tab.
     */
    private final Globe globe;
    /**
     * Holds the "desk" key, read in the constructor and written by setDesk().
     */
    private final SharedPreferences prefs;

    /**
     * Volatile because dataChanged() sets it from fetch threads while refresh() clears it on the
     * drawing thread; it starts true so the first frame copies the lists.
     */
    private volatile boolean dirty = true;
    // Snapshots of data.top and each desk's stories, refreshed by refresh().
    private final ArrayList<Data.Story> top = new ArrayList<Data.Story>();
    // One reused list per desk, refilled whenever the data changes.
    private final ArrayList<ArrayList<Data.Story>> deskLists =
        new ArrayList<ArrayList<Data.Story>>();

    // Opened story / quote. Scroll of the list we left is kept so going back
    // lands where you were.
    private Data.Story story;
    /**
     * At most one of story and quote is non-null: openStory() and openQuote() each clear the
     * other, and back() and onTab() clear both.
     */
    private Data.Quote quote;
    /**
     * Index into RANGES for the open quote's chart; openQuote() sets it and the range chips in
     * quoteDetail() change it.
     */
    private int range;
    /**
     * Set only when entering a detail from a list, so chaining from one story to another still
     * returns to the original list position.
     */
    private float savedScroll;

    /**
     * Kept inside 0 .. desks.length - 1 by the clamp in the constructor.
     */
    private int desk;            // news desk shown on the News tab
    /**
     * Always reduced modulo the current story count where it is read, because top can shrink after
     * a refresh.
     */
    private int hero;            // index into top[] for the rotating lead
    /**
     * Start time of the current lead; today() rotates after 12000 ms and heroCard() draws the
     * elapsed share as a progress bar.
     */
    private long heroAt = System.currentTimeMillis();

    // Animation, chart and retry state
    private float lonAnim = 55;  // smoothed centre longitude
    /**
     * Written by the chart thread and read by quoteDetail(); null means still loading, or a failed
     * load when chartFail is set.
     */
    private volatile float[] chart;
    /**
     * Set together with chart when the worker finishes; fewer than two points counts as a failure,
     * because a sparkline needs at least two.
     */
    private volatile boolean chartFail;
    /**
     * Symbol plus range of the newest chart request; a worker whose key no longer matches throws
     * its result away.
     */
    private volatile String chartFor = "";
    private volatile boolean retrying;   // one manual retry in flight
    /**
     * Cache keys for statusLine(). The minute counter starts at -1, which no real time produces,
     * so the first call always builds the line.
     */
    private long statusMin = -1;
    private double statusTemp = -999.0;

    /**
     * Set by setShown(); both updateGlobe() and frameMs() require it before animating.
     */
    private boolean shown = true;
    /**
     * Zero until the first drawTab(), which then uses a fixed 0.016 s step.
     */
    private long lastFrame;

    public PhoneView(Context ctx, Data data, Globe globe,
                     SharedPreferences prefs) {
        super(ctx, "Pulse", 0xFF3FE0FF);
        this.data = data;
        this.globe = globe;
        this.prefs = prefs;
        // Every time shown on screen (clock, dates, update times) goes through fmt, dateFmt and
        // fdate, so setting this zone once covers all of them.
        TimeZone dubai = TimeZone.getTimeZone("Asia/Dubai");
        fmt.setTimeZone(dubai);
        dateFmt.setTimeZone(dubai);
        // Clamps the stored desk in case the desk list changed since it was saved: with seven
        // desks a stored 9 becomes 6 and a negative value becomes 0.
        desk = Math.max(0, Math.min(data.desks.length - 1,
                                    prefs.getInt("desk", 0)));
        // One reusable list per desk, created up front.
        for (int i = 0; i < data.desks.length; i++)
            deskLists.add(new ArrayList<Data.Story>());
        // Runs once at construction so the globe's paused flag matches the first screen before any
        // frame is drawn.
        updateGlobe();
    }

    /**
     * Called by data fetchers from background threads; it only flags the copy as stale and uses
     * postInvalidate(), which Android allows off the UI thread, leaving the copying to refresh()
     * on the next draw.
     */
    void dataChanged() {
        dirty = true;
        postInvalidate();
    }

    /**
     * Lets the owner report whether this view is the one on screen; turning it back on forces a
     * repaint so the globe animation restarts.
     */
    void setShown(boolean on) {
        shown = on;
        updateGlobe();
        if (on) postInvalidate();
    }

    /**
     * True while a story reader or a quote chart is covering the tab content.
     */
    private boolean detail() { return story != null || quote != null; }

    /** Only the visible, un-occluded Today tab needs the globe's CPU. */
    private void updateGlobe() {
        // All four conditions must hold: the owner has shown the view, the window is visible, the
        // Today tab is selected and no detail page covers it. Any one failing pauses the globe.
        boolean want = shown && getWindowVisibility() == VISIBLE
            && tab == T_TODAY && !detail();
        globe.paused = !want;
    }

    /**
     * Window visibility changes (screen off, app sent to the background) can hide the globe
     * without any tab change, so this re-checks it.
     */
    @Override protected void onWindowVisibilityChanged(int vis) {
        super.onWindowVisibilityChanged(vis);
        updateGlobe();
    }

    /**
     * Pauses the globe directly, because after detaching the visibility checks in updateGlobe()
     * can no longer be relied on.
     */
    @Override protected void onDetachedFromWindow() {
        globe.paused = true;
        super.onDetachedFromWindow();
    }

    // ------------------------------------------------------------------
    // Copies the shared story lists once per data change, each under its
    // own lock.

    private void refresh() {
        // Skips the copying entirely on frames where no data has changed, which is most frames
        // while the globe spins.
        if (!dirty) return;
        dirty = false;
        // Each shared list is locked only for the copy; drawing then reads the private lists
        // without holding any lock.
        synchronized (data.top) {
            top.clear();
            top.addAll(data.top);
        }
        // Assumes data.desks has the same length it had in the constructor, since deskLists was
        // sized from it there.
        for (int i = 0; i < data.desks.length; i++) {
            ArrayList<Data.Story> dl = deskLists.get(i);
            synchronized (data.desks[i].stories) {
                dl.clear();
                dl.addAll(data.desks[i].stories);
            }
        }
    }

    // ------------------------------------------------------------------
    // Tabs

    @Override protected String[] tabs() {
        // Order must match tabIcons() and the T_ constants.
        return new String[] { "Today", "News", "Markets", "Gold" };
    }

    @Override protected String[] tabIcons() {
        // One icon name per tab, in the same order as tabs().
        return new String[] { "globe", "news", "chart", "star" };
    }

    @Override protected int frameMs() {
        // Only the Today globe animates; everything else redraws on demand.
        return tab == T_TODAY && !detail() && shown ? 33 : 0;
    }

    /**
     * Switching tabs always closes an open story or quote, then re-evaluates the globe because
     * only the Today tab runs it.
     */
    @Override protected void onTab(int t) {
        story = null; quote = null;
        updateGlobe();
    }

    // Choosing the tab you're already on steps out of any open detail first.
    @Override public void selectTab(int t) {
        if (t == tab && detail()) { back(); return; }
        super.selectTab(t);
    }

    /**
     * Returns false when nothing is open, leaving the back press to the caller; otherwise closes
     * the detail and restores the list's scroll.
     */
    @Override public boolean back() {
        if (!detail()) return false;
        story = null; quote = null;
        scrollTo(savedScroll);
        updateGlobe();
        invalidate();
        return true;
    }

    /**
     * An open story shows its source and an open quote shows its group; only without a detail does
     * the subtitle depend on the tab.
     */
    @Override protected String subtitle() {
        if (story != null) return story.source;
        if (quote != null) return niceName(quote.group);
        switch (tab) {
            case T_NEWS:    return niceName(data.desks[desk].name) + " desk";
            case T_MARKETS: return marketsLabel();
            case T_GOLD:    return "Dubai \u00b7 AED per gram";
            default:        return "News, markets and gold";
        }
    }

    // ------------------------------------------------------------------
    // Navigation

    private void openStory(Data.Story s) {
        // Records the list's scroll only when leaving a list; opening a story from another story's
        // "More from" section keeps the first saved value.
        if (!detail()) savedScroll = scrollY();
        story = s; quote = null;
        scrollTo(0);
        updateGlobe();
        invalidate();
    }

    /**
     * A missing quote (for example a symbol absent from data.bySym) is ignored, so the key-number
     * tiles and gold rows can pass lookups straight through.
     */
    private void openQuote(Data.Quote q, int range) {
        if (q == null) return;
        if (!detail()) savedScroll = scrollY();
        quote = q; story = null;
        this.range = range;
        scrollTo(0);
        // Starts the fetch for the newly chosen range; this must follow the assignment to range,
        // since loadChart() reads it.
        loadChart();
        updateGlobe();
        invalidate();
    }

    private void loadChart() {
        // Captured into finals so the worker thread uses the quote and range that were current
        // when the request started.
        final Data.Quote q = quote;
        if (q == null) return;
        final String r = RANGES[range];
        final String key = q.sym + r;
        // Clears the previous chart first so quoteDetail() shows "Loading chart…" instead of a
        // stale curve for the new range.
        chart = null;
        chartFail = false;
        chartFor = key;
        new Thread(new Runnable() {
            public void run() {
                float[] h = data.history(q.sym, r);
                // Drops results that arrive after the user has moved on: if 1D and then 5D are
                // chosen quickly, the 1D worker finds chartFor ending in "5d" and discards its
                // data.
                if (key.equals(chartFor)) {
                    chart = h;
                    chartFail = h == null || h.length < 2;
                    postInvalidate();
                }
            }
        }, "pulse-chart").start();
    }

    // Run a Data fetch method off the UI thread, then repaint. Whatever it
    // produces shows up via dataChanged() like any other tick. Used by the
    // "Try again" buttons.
    private void retry(final String method) {
        // Only one retry runs at a time; further taps while one is in flight do nothing.
        if (retrying) return;
        retrying = true;
        toast("Trying again\u2026");
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Looks up a no-argument method on Data by the given name, such as "news" or
                    // "markets" from retryButton(), and makes it callable even if it is not
                    // public.
                    Method m = Data.class.getDeclaredMethod(method);
                    m.setAccessible(true);
                    m.invoke(data);
                } catch (Exception e) {
                } finally {
                    retrying = false;
                    dataChanged();
                }
            }
        }, "pulse-retry").start();
    }

    // ------------------------------------------------------------------
    // Intents: read a story, share it.

    private void openLink(String url) {
        // Any failure to start the viewer, including having no app that handles the link, ends in
        // the toast rather than a crash.
        try {
            getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            toast("No browser found");
        }
    }

    private void share(Data.Story s) {
        try {
            // Shares the title as the subject and title plus link as the body, through the system
            // chooser.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, s.title);
            i.putExtra(Intent.EXTRA_TEXT, s.title + "\n" + s.link);
            getContext().startActivity(
                Intent.createChooser(i, "Share story"));
        } catch (Exception e) {
            toast("Can't share right now");
        }
    }

    // ------------------------------------------------------------------
    // Content

    @Override protected float drawTab(Canvas canvas, int tab, float x,
                                      float y, float w) {
        // refresh() must come first so every section below draws from the same snapshot of the
        // story lists.
        refresh();
        updateGlobe();

        long now = System.currentTimeMillis();
        // Seconds since the last frame, capped at 0.1 so a long pause does not make the globe
        // jump: a 2000 ms gap becomes 0.1, while a normal 33 ms frame gives 0.033.
        float dt = lastFrame == 0 ? 0.016f
                                  : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;

        // Reads the fields into locals once, so the choice between detail and tab is made on a
        // single consistent value during this frame.
        Data.Story s = story;
        if (s != null) return storyDetail(canvas, x, y, w, s, now);
        Data.Quote q = quote;
        if (q != null) return quoteDetail(canvas, x, y, w, q);

        switch (tab) {
            case T_NEWS:    return news(canvas, x, y, w, now);
            case T_MARKETS: return markets(canvas, x, y, w);
            case T_GOLD:    return gold(canvas, x, y, w);
            default:        return today(canvas, x, y, w, now, dt);
        }
    }

    // Wide windows (landscape, or a big screen) get a second column, so the
    // page isn't a phone list floating in acres of black.
    private boolean wide(float w) { return w >= dp * 560; }

    // ------------------------------------------------------------------
    // Today

    private float today(Canvas c, float x, float y, float w, long now,
                        float dt) {
        // Advances the lead every 12 seconds; with 5 stories and hero at 4 the next index wraps to
        // 0.
        int n = top.size();
        if (n > 0 && now - heroAt > 12000) {
            hero = (hero + 1) % n;
            heroAt = now;
        }
        Data.Story lead = n == 0 ? null : top.get(hero % n);

        // Runs every frame, before drawing, so globeCard() draws the globe at the updated centre
        // longitude.
        spinGlobe(lead, dt);

        text(c, statusLine(now), x, y + 14 * dp, 13 * dp, M, 0xFF9C958A,
             Paint.Align.LEFT);
        y += 30 * dp;

        // Wide: globe and lead story on the left, key numbers and latest on
        // the right.
        if (wide(w)) {
            // Two equal columns with a 16-unit gutter; the left column holds the globe and lead
            // card, the right one the key numbers and latest list, and the page ends at whichever
            // column is taller.
            float cw = (w - 16 * dp) / 2;
            float rx = x + cw + 16 * dp;
            float gb = globeCard(c, x, y, cw, lead, now);
            float hb = heroCard(c, x, gb + 12 * dp, cw, lead, n, now);
            // The right column starts 6 units higher to line its header up with the top of the
            // globe card on the left.
            float kb = keyNumbers(c, rx, y - 6 * dp, cw);
            return Math.max(hb, latest(c, rx, kb + 12 * dp, cw, now));
        }

        // Narrow: globe, lead story, key numbers, latest.
        y = globeCard(c, x, y, w, lead, now) + 12 * dp;
        y = heroCard(c, x, y, w, lead, n, now);
        y += 22 * dp;
        y = keyNumbers(c, x, y, w);
        y += 22 * dp;
        return latest(c, x, y, w, now);
    }

    // Spin toward the lead story's longitude so the day's biggest story is
    // facing you. Shortest way round, smoothed, with an idle drift once there.
    private void spinGlobe(Data.Story lead, float dt) {
        // Falls back to 55.27, Dubai's longitude and the same value used for the Dubai marker,
        // when there is no lead or it has no coordinates.
        float want = (lead == null || Float.isNaN(lead.lon)) ? 55.27f
                                                             : lead.lon;
        // Signed shortest angle from the current centre to the target, in -180..180. With want
        // 55.27 and lonAnim -170, (55.27 + 170 + 540) % 360 - 180 gives -134.73, so the globe
        // turns 134.73 degrees one way rather than 225.27 the other.
        float d = ((want - lonAnim + 540) % 360) - 180;
        // Moves a share of the remaining angle that grows with frame time: at 33 ms that is 1.8 ×
        // 0.033 ≈ 6% per frame, capped at the whole gap for long frames.
        lonAnim += d * Math.min(1, 1.8f * dt);
        if (Math.abs(d) < 0.5f) lonAnim += dt * 1.2f;   // idle drift
        // Wraps the result back into -180..180 so the value never grows without bound while
        // drifting.
        lonAnim = ((lonAnim + 540) % 360) - 180;
        globe.centerLon = lonAnim;
    }

    private String statusLine(long now) {
        // The minute number is one of the cache keys, so the date and clock text is rebuilt at
        // most once a minute unless the temperature changes.
        long m = now / 60000;
        if (m == statusMin && statusTemp == data.temp) return status;
        statusMin = m;
        statusTemp = data.temp;
        fdate.setTime(now);
        StringBuilder s = new StringBuilder(dateFmt.format(fdate));
        s.append(" \u00b7 Dubai ").append(fmt.format(fdate));
        // A missing temperature (NaN) leaves the degrees part out instead of printing a number.
        if (!Double.isNaN(data.temp))
            s.append(" \u00b7 ").append(Math.round(data.temp)).append('\u00b0');
        String sunset = data.sunset;
        if (sunset != null && sunset.length() > 0)
            s.append(" \u00b7 sunset ").append(sunset);
        status = s.toString();
        return status;
    }
    /**
     * Last built status line, returned while neither the minute nor the temperature has changed.
     */
    private String status = "";

    // A square-ish globe panel with stories floating on the night sky.
    private float globeCard(Canvas c, float x, float y, float w,
                            Data.Story lead, long now) {
        // Globe diameter is 62% of the card width but no more than 220 units; the card adds 44
        // units for the caption strip.
        float gw = Math.min(w * 0.62f, 220 * dp);
        float card = gw + 44 * dp;

        // The whole card opens the lead story, so it only highlights and takes taps when there is
        // a lead.
        boolean hi = lead != null && pressing(x, y, x + w, y + card);
        card(c, x, y, x + w, y + card, 20 * dp, hi ? 0xFF191C23 : 0xFF111319);
        if (lead != null) tap(x, y, x + w, y + card,
            new Runnable() { public void run() { openStory(lead); } });

        // Caption strip
        fill.setColor(accent);
        c.drawCircle(x + 20 * dp, y + 22 * dp, 3.5f * dp, fill);
        text(c, "Live globe", x + 30 * dp, y + 26.5f * dp, 12 * dp, M,
             0xFF9C958A, Paint.Align.LEFT);
        if (!top.isEmpty())
            text(c, top.size() + " stories", x + w - 16 * dp, y + 26.5f * dp,
                 12 * dp, M, 0xFF5D5850, Paint.Align.RIGHT);

        float cx = x + w / 2, cy = y + card / 2 + 6 * dp;
        float r = gw / 2;
        // The gradient is rebuilt only when the radius changes. Its colour stops are transparent
        // out to 0.80 of 1.2r, peak at 0.84 × 1.2r ≈ 1.01r and fade out by 1.2r, leaving a thin
        // halo just outside the globe's rim.
        if (glow == null || glowR != r) {
            glowR = r;
            glow = new RadialGradient(0, 0, r * 1.2f,
                new int[] { 0, 0, alpha(accent, 85), 0 },
                new float[] { 0, 0.80f, 0.84f, 1f }, Shader.TileMode.CLAMP);
        }
        // Drawn in translated coordinates because the gradient was built around the origin;
        // save/restore undoes the shift before the globe is drawn.
        c.save();
        c.translate(cx, cy);
        fill.setColor(0xFFFFFFFF);
        fill.setShader(glow);
        c.drawCircle(0, 0, r * 1.2f, fill);
        // The shader is removed straight after use because fill is shared with every other drawing
        // call.
        fill.setShader(null);
        c.restore();

        // The spinning globe itself.
        Bitmap gf = globe.frame();
        // Until the globe produces its first frame, a plain disc with a waiting message takes its
        // place.
        if (gf != null) {
            fill.setShader(null);
            fill.setColor(0xFFFFFFFF);
            rf.set(cx - r, cy - r, cx + r, cy + r);
            c.drawBitmap(gf, null, rf, fill);
        } else {
            fill.setColor(0xFF0B1730);
            c.drawCircle(cx, cy, r, fill);
            text(c, "Waking the globe\u2026", cx, cy + 4 * dp, 12 * dp, M,
                 0xFF9C958A, Paint.Align.CENTER);
        }

        // Rim ring.
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.2f * dp);
        p.setColor(alpha(accent, 85));
        c.drawCircle(cx, cy, r, p);
        p.setStyle(Paint.Style.FILL);

        // Every story with coordinates lights up where it happened.
        for (int i = 0; i < top.size(); i++) {
            Data.Story s = top.get(i);
            // The lead is skipped here because it gets its own ring and label below; stories with
            // NaN latitude have no position.
            if (s == lead || Float.isNaN(s.lat)) continue;
            float face = globe.project(s.lat, s.lon, cx, cy, r, pt);
            // A face value at or below 0.05 is treated as hidden; visible dots get alpha (face ×
            // 0.5 + 0.3) × 255, so 204 facing the viewer and about 89 at face 0.1.
            if (face <= 0.05f) continue;
            int col = "WAR".equals(s.desk) ? WAR : 0xFFFFFFFF;
            fill.setColor(alpha(col, (int) ((face * 0.5f + 0.3f) * 255)));
            c.drawCircle(pt[0], pt[1], 2.4f * dp, fill);
        }

        // Dubai's own marker.
        float dubai = globe.project(25.2f, 55.27f, cx, cy, r, pt2);
        if (dubai > 0) {
            fill.setColor(0xFFD8B26A);
            c.drawCircle(pt2[0], pt2[1], 3.2f * dp, fill);
        }

        if (lead != null && !Float.isNaN(lead.lat)) {
            float face = globe.project(lead.lat, lead.lon, cx, cy, r, pt);
            int col = deskColor(lead.desk);

            // Arc from Dubai.
            if (face > 0 && dubai > 0
                    && Math.abs(pt[0] - pt2[0]) + Math.abs(pt[1] - pt2[1])
                       > 14 * dp) {
                float mx = (pt[0] + pt2[0]) / 2, my = (pt[1] + pt2[1]) / 2;
                // The control point sits outward from the globe centre through the chord's
                // midpoint, by 35% of the chord length, so the arc bows away from the globe's
                // middle.
                float bulge = (float) Math.hypot(pt[0] - pt2[0],
                                                 pt[1] - pt2[1]) * 0.35f;
                float dx = mx - cx, dy = my - cy;
                float dl = (float) Math.hypot(dx, dy);
                // Midpoint at the centre: bulge straight up.
                if (dl < 1) { dx = 0; dy = -1; dl = 1; }
                arc.reset();
                arc.moveTo(pt2[0], pt2[1]);
                arc.quadTo(mx + dx / dl * bulge, my + dy / dl * bulge,
                           pt[0], pt[1]);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1.6f * dp);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(alpha(0xFFD8B26A, 187));
                c.drawPath(arc, p);
                p.setStyle(Paint.Style.FILL);
            }

            // Pulsing ring on the lead story.
            if (face > 0) {
                // A 1600 ms cycle: the ring grows from 6 to 28 units while its alpha falls from
                // 255 to 0.
                float t = (now % 1600) / 1600f;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2f * dp);
                p.setColor(alpha(col, (int) ((1 - t) * 255)));
                c.drawCircle(pt[0], pt[1], (6 + t * 22) * dp, p);
                p.setStyle(Paint.Style.FILL);
                fill.setColor(col);
                c.drawCircle(pt[0], pt[1], 5 * dp, fill);
                fill.setColor(0xFFFFFFFF);
                c.drawCircle(pt[0], pt[1], 2f * dp, fill);

                if (lead.place.length() > 0) {
                    float lw = textW(lead.place, 12 * dp, M) + 20 * dp;
                    float px = pt[0] + 12 * dp;
                    // The label goes right of the point; if it would pass the card's right edge it
                    // flips to the left side, and is then clamped so it never starts left of the
                    // card.
                    if (px + lw > x + w - 8 * dp) px = pt[0] - 12 * dp - lw;
                    px = Math.max(x + 8 * dp, px);
                    card(c, px, pt[1] - 28 * dp, px + lw, pt[1] - 4 * dp,
                         12 * dp, 0xE6080C14);
                    stroke(c, px, pt[1] - 28 * dp, px + lw, pt[1] - 4 * dp,
                         12 * dp, alpha(col, 170), 1 * dp);
                    text(c, lead.place, px + lw / 2, pt[1] - 12 * dp, 12 * dp, M,
                         0xFFF5F1EA, Paint.Align.CENTER);
                }
            }
        }
        return y + card;
    }

    // The rotating lead story, with a progress bar to the next one.
    private float heroCard(Canvas c, float x, float y, float w,
                           Data.Story lead, int n, long now) {
        float pad = 16 * dp;
        if (lead == null) {
            // A failed fetch answers fast; a pending one doesn't. Say so,
            // instead of sitting on "Gathering" while nothing is happening.
            boolean noNet = newsFailed();
            // The taller failure card leaves room for the retry button at 76 units down, which is
            // 44 units tall.
            float ch = noNet ? 132 : 96;
            card(c, x, y, x + w, y + ch * dp, 18 * dp, 0xFF111319);
            text(c, noNet ? "No connection"
                          : "Gathering the world\u2019s news\u2026",
                 x + pad, y + 36 * dp, 17 * dp, SB, 0xFFF5F1EA, Paint.Align.LEFT);
            text(c, noNet ? "Pulse couldn\u2019t reach the news desks."
                          : "Seven desks, straight from the publishers.",
                 x + pad, y + 60 * dp, 13 * dp, R, 0xFF9C958A, Paint.Align.LEFT);
            if (noNet) retryButton(c, x + pad, y + 76 * dp, "news");
            return y + ch * dp;
        }

        float tw = w - pad * 2;
        // Title capped at three lines. Card height: the title starts 44 units down, the progress
        // row sits 25 units per line plus 26 below that, and 28 more close the card; two lines
        // give 44 + 50 + 26 + 28 = 148.
        String[] ls = lines(lead.title, tw, 19 * dp, SB, 3);
        float th = 44 * dp;
        float th2 = th + ls.length * 25 * dp + 26 * dp;
        float card = th2 + 28 * dp;

        button(c, x, y, x + w, y + card, 18 * dp, 0xFF111319,
            new Runnable() { public void run() { openStory(lead); } });

        String d = niceName(lead.desk);
        float bw = pill(c, d, x + pad, y + 14 * dp, deskColor(lead.desk));
        text(c, ellip(meta(lead, now), tw - bw - 10 * dp, 12 * dp, R),
             x + pad + bw + 10 * dp, y + 29.5f * dp, 12 * dp, R, 0xFF9C958A,
             Paint.Align.LEFT);

        drawLines(c, ls, x + pad, y + th, 19 * dp, SB, 0xFFF5F1EA,
                  25 * dp);

        float barx = x + pad, cntx = x + w - pad - 56 * dp, bary = y + th2;
        // Share of the 12 second period already shown, capped at 1: 6000 ms in gives a half-filled
        // bar.
        float t = Math.min(1, (now - heroAt) / 12000f);
        progress(c, barx, bary, cntx - 64 * dp, t, deskColor(lead.desk));
        // Counts from 1; hero % n keeps the count valid even if top shrank since hero was set.
        text(c, (hero % n + 1) + " of " + n,
             cntx, bary + 5 * dp, 12 * dp, M, 0xFF9C958A,
             Paint.Align.RIGHT);

        float bx = x + w - pad - 22 * dp, by = y + th2 + 2 * dp;
        fill.setColor(pressing(bx - 22 * dp, by - 22 * dp,
                               bx + 22 * dp, by + 22 * dp)
                          ? 0xFF22262F : 0xFF191C23);
        c.drawCircle(bx, by, 20 * dp, fill);
        icon(c, "chevron", bx + 1 * dp, by, 18 * dp, 0xFFF5F1EA);
        // The chevron skips to the next lead at once and restarts its 12 second timer.
        tap(bx - 22 * dp, by - 22 * dp, bx + 22 * dp, by + 22 * dp,
            new Runnable() {
                public void run() {
                    int m = top.size();
                    if (m > 0) {
                        hero = (hero + 1) % m;
                        heroAt = System.currentTimeMillis();
                    }
                }
            });
        return y + card;
    }

    // Four numbers at a glance: gold, the rupee, bitcoin and the S&P 500.
    private float keyNumbers(Canvas c, float x, float y, float w) {
        y = header(c, "Key numbers", x, y, w, "Markets", new Runnable() {
            public void run() { selectTab(T_MARKETS); }
        });

        float gap = 12 * dp, ch = 92 * dp;
        // The gold tile's value comes from data.goldGramAed(1.0), not from the quote; the quote is
        // still passed for its change figure and sparkline.
        Data.Quote gold = data.bySym.get("GC=F");
        double aed1 = data.goldGramAed(1.0);
        // The em dash stands in until a gold price can be computed.
        String gv = Double.isNaN(aed1) ? "\u2014" : goldStr(aed1, gold);

        float tw = (w - gap) / 2;
        keyTile(c, x, y, x + tw, y + ch, "Gold 24K per gram", gv,
                gold, 0xFFD8B26A,
                new Runnable() { public void run() { selectTab(T_GOLD); } });
        // Tiles with no Runnable of their own open the quote's chart at range 0 when tapped, as
        // set up in keyTile().
        keyTile(c, x + tw + gap, y, x + w, y + ch, "AED to INR", null,
                data.bySym.get("AEDINR=X"), 0, null);

        y += ch + gap;
        Data.Quote btc = data.bySym.get("BTC-USD");
        keyTile(c, x, y, x + tw, y + ch, "Bitcoin", null, btc, 0, null);
        keyTile(c, x + tw + gap, y, x + w, y + ch, "S&P 500", null,
                data.bySym.get("^GSPC"), 0, null);
        return y + ch;
    }

    private String goldStr(double aed1, Data.Quote gold) {
        // The formatted string is rebuilt only when the gold quote's time changes; a missing quote
        // uses 0 as its key.
        long at = gold == null ? 0 : gold.at;
        if (at != goldCacheAt) {
            goldCacheAt = at;
            goldCache = String.format(Locale.US, "AED %.2f", aed1);
        }
        return goldCache;
    }
    private long goldCacheAt = -1;
    private String goldCache = "";

    private void keyTile(Canvas c, float x, float y, float x2, float y2,
                         String label, final String big,
                         final Data.Quote q, int accent,
                         Runnable go) {
        // Default tap action: the quote's 1D chart. A tile with neither a Runnable nor a quote
        // gets no tap action.
        if (go == null && q != null)
            go = new Runnable() { public void run() {
                openQuote(q, 0); } };
        button(c, x, y, x2, y2, 16 * dp, 0xFF111319, go);

        float pad = 14 * dp, iw = x2 - x - pad * 2;
        text(c, ellip(label, iw, 12 * dp, M), x + pad, y + 24 * dp,
             12 * dp, M, 0xFF9C958A, Paint.Align.LEFT);

        boolean has = q != null && q.ok();
        // An explicit value wins; otherwise the formatted price, or an em dash when the quote is
        // missing or not ok.
        String v = big != null ? big : (has ? qs(q)[0] : "\u2014");
        float vs = 20 * dp;
        while (vs > 14 * dp && textW(v, vs, M) > iw) vs -= 1 * dp;
        text(c, v, x + pad, y + 52 * dp, vs, M,
             has || big != null ? 0xFFF5F1EA : 0xFF5D5850, Paint.Align.LEFT);

        if (has) {
            boolean up = q.pct() >= 0;
            int col = up ? 0xFF3DDC97 : 0xFFFF5D5D;
            text(c, qs(q)[1], x + pad, y + 76 * dp, 12 * dp, SB, col,
                 Paint.Align.LEFT);
            // The sparkline takes the right half of the tile, tinted gold for the gold tile and by
            // the day's direction for the rest.
            spark(c, q.spark, q.prev,
                  x + (x2 - x) * 0.52f, y + 60 * dp,
                  x2 - pad, y + 80 * dp, accent != 0 ? accent : col,
                  1.5f * dp, false);
        }
    }

    // The next few top stories after the lead, as a compact list.
    private float latest(Canvas c, float x, float y, float w, long now) {
        int total = top.size();
        // With fewer than two stories there is nothing beyond the lead, so the whole section,
        // header included, is left out.
        if (total < 2) return y;
        y = header(c, "Latest", x, y, w, "All news", new Runnable() {
            public void run() { selectTab(T_NEWS); } });

        // Rows for the top stories following, hero is excluded
        int n = Math.min(4, total - 1);
        float iw = w - 16 * dp * 2;
        // The heights are summed before drawing so the background card can be painted under all
        // rows in one go.
        float th = 0;
        for (int i = 1; i <= n; i++)
            th += compactH(top.get((hero + i) % total), iw);
        card(c, x, y, x + w, y + th, 18 * dp, 0xFF111319);

        for (int i = 1; i <= n; i++)
            y = compactRow(c, x, y, w, top.get((hero + i) % total),
                           now, i < n);
        return y;
    }

    private float compactH(Data.Story s, float iw) {
        int l = lines(s.title, iw, 15 * dp, M, 2).length;
        // Must stay in step with the height compactRow() computes, otherwise the background card
        // and the rows drawn on it would not line up.
        return 14 * dp + 18 * dp + l * 20 * dp + 14 * dp;
    }

    // A compact headline row: source line, clamped title, divider.
    private float compactRow(Canvas c, float x, float y, float w,
                             final Data.Story s, long now, boolean divider) {
        float pad = 16 * dp;
        int tl = lines(s.title, w - pad * 2, 15 * dp, M, 2).length;
        float h = 14 * dp + 18 * dp + tl * 20 * dp + 14 * dp;

        // The pressed highlight is inset 4 units so it sits inside the shared background card.
        if (pressing(x, y, x + w, y + h))
            card(c, x + 4 * dp, y + 4 * dp, x + w - 4 * dp, y + h - 4 * dp,
                 14 * dp, 0xFF191C23);
        tap(x, y, x + w, y + h, new Runnable() {
            public void run() { openStory(s); } });

        String d = niceName(s.desk);
        text(c, d, x + pad, y + 14 * dp + 12 * dp, 12 * dp, SB,
             deskColor(s.desk), Paint.Align.LEFT);
        float dw = textW(d, 12 * dp, SB);
        // Source and age follow the desk name, ellipsized into whatever width the desk name
        // leaves.
        text(c, ellip(" \u00b7 " + s.source + agoPart(s, now),
                  w - pad * 2 - dw, 12 * dp, R),
             x + pad + dw, y + 14 * dp + 12 * dp, 12 * dp, R, 0xFF9C958A,
             Paint.Align.LEFT);
        drawLines(c, lines(s.title, w - pad * 2, 15 * dp, M, 2),
                  x + pad, y + 34 * dp, 15 * dp, M, 0xFFF5F1EA,
                  20 * dp);

        if (divider) {
            fill.setColor(0x14FFFFFF);
            c.drawRect(x + pad, y + h - 1, x + w - pad, y + h, fill);
        }
        return y + h;
    }

    // ------------------------------------------------------------------
    // News

    private float news(Canvas c, float x, float y, float w, long now) {
        // Desk chips, wrapping onto further rows when they don't fit.
        float cx = x, cy = y;
        // Chips are laid out left to right; a chip that would cross the right edge starts a new
        // 44-unit row, unless it is already first on its row, so an over-wide chip cannot wrap
        // forever.
        for (int i = 0; i < data.desks.length; i++) {
            String n = niceName(data.desks[i].name);
            float bw = textW(n, 13 * dp, M) + 28 * dp;
            if (cx + bw > x + w && cx > x) {
                cx = x;
                cy += 44 * dp;
            }
            chip(c, n, cx, cy + 5 * dp, i == desk, null);
            final int k = i;
            tap(cx, cy, cx + bw, cy + 44 * dp,
                new Runnable() { public void run() { setDesk(k); } });
            cx += bw + 8 * dp;
        }
        // Content starts 52 units below the last chip row, the row's 44-unit height plus a gap.
        y = cy + 52 * dp;

        Data.Desk d = data.desks[desk];
        ArrayList<Data.Story> ds = deskLists.get(desk);
        if (ds.isEmpty()) {
            // A desk counts as offline only after its own first fetch and when every desk came
            // back empty; a desk that fetched nothing while others have stories gets the "no
            // stories" text instead.
            boolean noNet = d.updated > 0 && newsFailed();
            float ch = noNet ? 132 : 96;
            card(c, x, y, x + w, y + ch * dp, 18 * dp, 0xFF111319);
            String msg = d.updated == 0
                ? "Gathering " + niceName(d.name) + " stories\u2026"
                : noNet ? "No connection"
                : d.war ? "No conflict headlines right now"
                : "No stories right now";
            text(c, msg, x + 16 * dp, y + 36 * dp, 17 * dp, SB, 0xFFF5F1EA,
                 Paint.Align.LEFT);
            text(c, d.updated == 0 ? "Straight from the publishers\u2019 feeds."
                    : noNet ? "Pulse couldn\u2019t reach the news desks."
                    : "Pulse checks again every few minutes.",
                 x + 16 * dp, y + 60 * dp, 13 * dp, R, 0xFF9C958A,
                 Paint.Align.LEFT);
            if (noNet)
                retryButton(c, x + 16 * dp, y + 76 * dp, "news");
            return y + ch * dp;
        }

        // The desk's last update time, in Dubai time through fmt.
        fdate.setTime(d.updated);
        text(c, ds.size() + " stories \u00b7 updated " + fmt.format(fdate),
             x, y + 4 * dp, 12 * dp, R, 0xFF9C958A, Paint.Align.LEFT);
        y += 20 * dp;

        // The desk's first story leads, big; the rest follow as rows.
        y = leadStory(c, x, y, w, ds.get(0), now) + 8 * dp;

        // Narrow layout: a single column with a divider after every row but the last.
        if (!wide(w)) {
            for (int i = 1; i < ds.size(); i++)
                y = storyRow(c, x, y, w, ds.get(i), now,
                             i < ds.size() - 1);
            return y;
        }

        // Wide: the following stories run in two columns, so a desk page
        // isn't mostly empty screen. Rows keep their order, just wrap.
        float gap = 16 * dp, cw = (w - gap) / 2;
        // Stories are taken two at a time, left then right, and both cells of a pair share the
        // taller height so the dividers stay level; an odd last story fills only the left cell.
        for (int i = 1; i < ds.size(); i += 2) {
            Data.Story a = ds.get(i);
            Data.Story b = i + 1 < ds.size() ? ds.get(i + 1) : null;
            float ah = storyRowH(a, cw);
            float bh = b == null ? 0 : storyRowH(b, cw);
            float h = Math.max(ah, bh);
            boolean more = i + 2 < ds.size();
            storyRow(c, x, y, cw, a, now, more, h);
            if (b != null)
                storyRow(c, x + cw + gap, y, cw, b, now, more, h);
            y += h;
        }
        return y;
    }

    private void setDesk(int d) {
        // Tapping the current desk just scrolls back to the top; a new desk is stored under "desk"
        // so the constructor restores it next time.
        if (d == desk) { scrollTo(0); return; }
        desk = d;
        prefs.edit().putInt("desk", d).apply();
        scrollTo(0);
        invalidate();
    }

    // Roughly on screen, with some margin: images are only requested for
    // rows near the viewport.
    private boolean visible(float top, float bot) {
        // Image requests start 480 units below the visible area but only 240 above it, so pictures
        // further down load before they scroll into view.
        return bot > cTop - 240 * dp && top < cBottom + 480 * dp;
    }

    private float leadStory(Canvas c, float x, float y, float w,
                            final Data.Story s, long now) {
        // The image is capped (higher when wide) so it doesn't dominate.
        float iw = w * 0.56f, ih = wide(w) ? 300 : 230;
        // Image height is 56% of the width, capped at 230 units, or 300 when the layout is wide.
        float img = Math.min(iw, ih * dp);
        float pad = 0;
        String[] title = lines(s.title, w - pad * 2, 20 * dp, SB, 3);
        String[] sum = lines(s.summary, w - pad * 2, 14 * dp, R, 2);
        // Total height is worked out before drawing so the pressed background and the tap area
        // cover the whole block; it must match the steps that advance y below.
        float h = 16 * dp + img + 22 * dp + 10 * dp
                + title.length * 26 * dp
                + (sum.length > 0 ? 6 * dp + sum.length * 20 * dp : 0)
                + 16 * dp;

        if (pressing(x, y, x + w, y + h))
            card(c, x - 6 * dp, y - 6 * dp, x + w + 6 * dp, y + h,
                 20 * dp, 0xFF111319);
        tap(x, y, x + w, y + h, new Runnable() {
            public void run() { openStory(s); } });
        // Image loading is asked for only when the block is near the viewport.
        if (visible(y, y + h)) data.wantImage(s);

        storyImage(c, s, x, y, x + w, y + img, 18 * dp);
        y += img + 16 * dp;

        float px = x + pad, pwid = w - pad * 2;
        float bw = pill(c, niceName(s.desk), px, y, deskColor(s.desk));
        text(c, ellip(meta(s, now), pwid - bw - 10 * dp, 12 * dp, R),
             px + bw + 10 * dp, y + 15.5f * dp, 12 * dp, R, 0xFF9C958A,
             Paint.Align.LEFT);
        y += 32 * dp;
        y = drawLines(c, title, px, y, 20 * dp, SB, 0xFFF5F1EA, 26 * dp);
        if (sum.length > 0) {
            y += 6 * dp;
            y = drawLines(c, sum, px, y, 14 * dp, R, 0xFF9C958A, 20 * dp);
        }
        return y + 16 * dp;
    }

    // Height of one headline row, which depends on how many lines the title
    // wraps to — so it has to be computed before anything is drawn.
    private float storyRowH(Data.Story s, float w) {
        float iw = 76 * dp, gap = 14 * dp;
        // The title gets the width left after the 76-unit square thumbnail and a 14-unit gap.
        float tw = w - iw - gap;
        int tl = lines(s.title, tw, 15 * dp, M, 3).length;
        float th = 18 * dp + 6 * dp + tl * 20 * dp;
        // Row height is the taller of the thumbnail and the text, plus 28 units of padding. One
        // title line gives 18 + 6 + 20 = 44, so the thumbnail's 76 wins and the row is 104; three
        // lines give 84 and a 112-unit row.
        return Math.max(iw, th) + 28 * dp;
    }

    // A headline row: title and source on the left, thumbnail on the right.
    private float storyRow(Canvas c, float x, float y, float w,
                           final Data.Story s, long now, boolean divider) {
        // Narrow lists measure each row by itself; the wide layout calls the overload below with a
        // height shared by both columns.
        float h = storyRowH(s, w);
        storyRow(c, x, y, w, s, now, divider, h);
        return y + h;
    }

    private void storyRow(Canvas c, float x, float y, float w,
                          final Data.Story s, long now, boolean divider,
                          float h) {
        float iw = 76 * dp, gap = 14 * dp;
        float tw = w - iw - gap;

        if (pressing(x, y, x + w, y + h))
            card(c, x - 8 * dp, y + 4 * dp, x + w + 8 * dp, y + h - 4 * dp,
                 14 * dp, 0xFF111319);
        tap(x, y, x + w, y + h, new Runnable() {
            public void run() { openStory(s); } });
        if (visible(y, y + h)) data.wantImage(s);

        text(c, ellip(s.source + agoPart(s, now), tw, 12 * dp, R), x,
             y + 14 * dp + 12 * dp, 12 * dp, R, 0xFF9C958A, Paint.Align.LEFT);
        drawLines(c, lines(s.title, tw, 15 * dp, M, 3),
                  x, y + 14 * dp + 18 * dp, 15 * dp, M, 0xFFF5F1EA, 20 * dp);

        storyImage(c, s, x + w - iw, y + 14 * dp,
                   x + w, y + 14 * dp + iw, 12 * dp);

        if (divider) {
            fill.setColor(0x14FFFFFF);
            c.drawRect(x, y + h - 1, x + w, y + h, fill);
        }
    }

    // The story's photo, or a quiet placeholder until it arrives.
    private void storyImage(Canvas c, Data.Story s,
                            float x, float y, float x2, float y2, float r) {
        // Read once into a local, so the null check and the drawing use the same bitmap even if a
        // loader thread sets it in between.
        Bitmap img = s.img;
        if (img != null)
            image(c, img, x, y, x2, y2, r);
        else {
            card(c, x, y, x2, y2, r, 0xFF191C23);
            // Placeholder icon size is 36% of the box's shorter side, but no more than 28 units.
            float sz = Math.min(28 * dp,
                                Math.min(x2 - x, y2 - y) * 0.36f);
            icon(c, "globe", (x + x2) / 2, (y + y2) / 2, sz, 0xFF5D5850);
        }
    }

    // Full-page reader: hero image, the FULL summary (no line cap), and two
    // big actions — open the real article, or share it.
    private float storyDetail(Canvas c, float x, float y, float w,
                              final Data.Story s, long now) {
        // The reader asks for the image on every frame, without the visibility check the list rows
        // use.
        data.wantImage(s);

        float pad = 0;
        float ih = Math.min(0.56f * w, 300 * dp);
        storyImage(c, s, x, y, x + w, y + ih, 18 * dp);
        y += ih + 18 * dp;

        float px = x + pad, pwid = w - pad * 2;
        float bw = pill(c, niceName(s.desk), px, y, deskColor(s.desk));
        text(c, ellip(s.source + agoPart(s, now)
                      + (s.place.length() > 0 ? " \u00b7 " + s.place : ""),
                  pwid - bw - 10 * dp, 12 * dp, R),
             px + bw + 10 * dp, y + 15.5f * dp, 12 * dp, R, 0xFF9C958A,
             Paint.Align.LEFT);
        y += 36 * dp;

        // A max of 0 means no line limit, so the reader shows the full title and summary.
        y = drawLines(c, lines(s.title, pwid, 22 * dp, SB, 0), px, y, 22 * dp,
                      SB, 0xFFF5F1EA, 29 * dp);
        y += 10 * dp;

        if (s.summary.length() > 0)
            y = drawLines(c, lines(s.summary, pwid, 15 * dp, R, 0),
                          px, y, 15 * dp, R, 0xFFD9D3C9, 23 * dp);
        else {
            text(c, "No summary from the publisher. Read the full story below.",
                 px, y + 15 * dp, 14 * dp, R, 0xFF9C958A, Paint.Align.LEFT);
            y += 22 * dp;
        }
        y += 20 * dp;

        // The main button takes 62% of the width left after the gap; Share gets the rest.
        float bh = 50 * dp, gap = 12 * dp, bw1 = (pwid - gap) * 0.62f;
        button(c, px, y, px + bw1, y + bh, bh / 2, accent,
            new Runnable() { public void run() { openLink(s.link); } });
        text(c, "Read full story", px + bw1 / 2, y + bh / 2 + 5 * dp, 15 * dp, SB,
             0xFF071014, Paint.Align.CENTER);

        button(c, px + bw1 + gap, y, x + w, y + bh, bh / 2, 0xFF191C23,
            new Runnable() { public void run() { share(s); } });
        text(c, "Share", px + bw1 + gap + (pwid - bw1 - gap) / 2,
             y + bh / 2 + 5 * dp, 15 * dp, M, 0xFFF5F1EA, Paint.Align.CENTER);
        y += bh + 10 * dp;

        text(c, "Opens on " + host(s.link), px, y + 12 * dp, 12 * dp, R,
             0xFF5D5850, Paint.Align.LEFT);
        y += 34 * dp;

        // Keep going: a few more stories from the same desk, so reading a
        // headline doesn't end in a dead stop.
        int di = deskIndex(s.desk);
        if (di >= 0) {
            ArrayList<Data.Story> ds = deskLists.get(di);
            // Suggestions start just after this story in its desk list and wrap round. With 5
            // stories and this one at index 3, they are indices 4, 0 and 1. A story not in the
            // list (indexOf gives -1) starts from index 1.
            int at = ds.indexOf(s);
            float rw = w - 32 * dp;
            ArrayList<Data.Story> more = new ArrayList<Data.Story>(3);
            // Walks at most size - 1 steps, so no entry is visited twice, and the identity check
            // leaves out the story being read.
            for (int i = 1; i < ds.size() && more.size() < 3; i++) {
                Data.Story m = ds.get((Math.max(0, at) + i) % ds.size());
                if (m != s) more.add(m);
            }
            if (!more.isEmpty()) {
                y = header(c, "More from " + niceName(s.desk), x, y, w,
                           null, null);
                float th = 0;
                for (Data.Story m : more) th += compactH(m, rw);
                card(c, x, y, x + w, y + th, 18 * dp, 0xFF111319);
                for (int i = 0; i < more.size(); i++)
                    y = compactRow(c, x, y, w, more.get(i), now,
                                   i < more.size() - 1);
            }
        }
        return y;
    }

    private int deskIndex(String id) {
        // Linear search by exact name; -1 when no desk matches.
        for (int i = 0; i < data.desks.length; i++)
            if (data.desks[i].name.equals(id)) return i;
        return -1;
    }

    private static String host(String url) {
        try {
            String h = Uri.parse(url).getHost();
            if (h != null)
                return h.startsWith("www.") ? h.substring(4) : h;
        } catch (Exception e) {}
        return "the publisher\u2019s site";
    }

    // ------------------------------------------------------------------
    // Markets

    private float markets(Canvas c, float x, float y, float w) {
        boolean have = false;
        // The page has content once any single quote is ok; until then it shows the loading or
        // offline card.
        for (Data.Quote q : data.quotes) if (q.ok()) { have = true; break; }
        if (!have) {
            // Don't claim "Loading" forever when the fetch has already failed.
            boolean noNet = data.marketsAt > 0;
            float ch = noNet ? 132 : 96;
            card(c, x, y, x + w, y + ch * dp, 18 * dp, 0xFF111319);
            text(c, noNet ? "No connection" : "Loading markets\u2026",
                 x + 16 * dp, y + 36 * dp, 17 * dp, SB, 0xFFF5F1EA,
                 Paint.Align.LEFT);
            text(c, noNet ? "Pulse couldn\u2019t reach market prices."
                          : "Indices, stocks, currencies and crypto.",
                 x + 16 * dp, y + 60 * dp, 13 * dp, R, 0xFF9C958A,
                 Paint.Align.LEFT);
            if (noNet)
                retryButton(c, x + 16 * dp, y + 76 * dp, "markets");
            return y + ch * dp;
        }

        text(c, "Prices may be delayed. Tap any row for its chart.",
             x, y + 6 * dp, 12 * dp, R, 0xFF9C958A, Paint.Align.LEFT);
        y += 22 * dp;
        if (!wide(w)) {
            for (String g : GROUPS)
                y = section(c, x, y, w, g) + 10 * dp;
            return y;
        }

        // Wide: two columns; each group goes to whichever column is
        // currently shorter.
        float gapv = 16 * dp, cw = (w - gapv) / 2;
        // Each group goes to whichever column currently ends higher, with ties going left, so the
        // two columns stay close in length.
        float yl = y, yr = y;
        for (String g : GROUPS) {
            if (yl <= yr) yl = section(c, x, yl, cw, g) + 10 * dp;
            else yr = section(c, x + cw + gapv, yr, cw, g) + 10 * dp;
        }
        return Math.max(yl, yr);
    }

    private float section(Canvas c, float ax, float y, float w, String group) {
        // Quotes in the group are counted first, because the background card needs the full height
        // before the rows are drawn; empty groups draw nothing, not even a header.
        int n = 0;
        for (Data.Quote q : data.quotes)
            if (group.equals(q.group)) n++;
        if (n == 0) return y;

        y = header(c, niceName(group), ax, y, w, null, null);
        float row = 64 * dp;
        card(c, ax, y, ax + w, y + n * row, 18 * dp, 0xFF111319);
        int i = 0;
        for (Data.Quote q : data.quotes) {
            if (!group.equals(q.group)) continue;
            // The last row in the group gets no divider.
            boolean div = i < n - 1;
            quoteRow(c, ax, y + i * row, w, row, q, div);
            i++;
        }
        return y + n * row;
    }

    private void quoteRow(Canvas c, float ax, float ry, float w, float rh,
                          final Data.Quote q, boolean div) {
        float pad = 14 * dp;
        if (pressing(ax, ry, ax + w, ry + rh))
            card(c, ax + 4 * dp, ry + 4 * dp, ax + w - 4 * dp,
                 ry + rh - 4 * dp, 14 * dp, 0xFF191C23);
        tap(ax, ry, ax + w, ry + rh, new Runnable() {
            public void run() { openQuote(q, 0); } });

        // Columns are laid out from the right: a 104-unit value column, then an 8-unit gap and a
        // 56-unit sparkline. The name takes whatever is left, which is more when the row is too
        // narrow for a sparkline.
        float vw = 104 * dp, sw = 56 * dp;
        // Sparklines appear only in rows at least 300 units wide.
        boolean spark = w >= 300 * dp;
        float vx2 = ax + w - pad, vx = vx2 - vw;
        float sx2 = vx - 8 * dp, sx = sx2 - sw;
        float nw = spark ? (sx - 10 * dp) - (ax + pad) : (vx - 8 * dp) - (ax + pad);

        text(c, ellip(niceName(q.name), nw, 15 * dp, M), ax + pad, ry + 28 * dp,
             15 * dp, M, 0xFFF5F1EA, Paint.Align.LEFT);
        text(c, ellip(symLabel(q.sym), nw, 12 * dp, R), ax + pad, ry + 47 * dp,
             12 * dp, R, 0xFF5D5850, Paint.Align.LEFT);

        // A quote that is not ok shows a dash in place of the price and change.
        if (!q.ok()) {
            text(c, "\u2014", vx2, ry + 38 * dp, 15 * dp, R, 0xFF5D5850,
                 Paint.Align.RIGHT);
        } else {
            boolean up = q.pct() >= 0;
            int col = up ? 0xFF3DDC97 : 0xFFFF5D5D;
            String[] fs = qs(q);
            text(c, ellip(fs[0], vw, 15 * dp, R), vx2, ry + 28 * dp,
                 15 * dp, R, 0xFFF5F1EA, Paint.Align.RIGHT);
            // A pill behind the change reads from across a room.
            float pw = textW(fs[1], 12 * dp, SB) + 14 * dp;
            // The change pill is sized to its text plus 14 units and anchored to the right edge.
            card(c, vx2 - pw, ry + 35 * dp, vx2, ry + 53 * dp, 9 * dp,
                 alpha(col, 36));
            text(c, fs[1], vx2 - pw / 2, ry + 48 * dp, 12 * dp, SB, col,
                 Paint.Align.CENTER);
            if (spark)
                spark(c, q.spark, q.prev, sx, ry + 18 * dp, sx2, ry + 46 * dp,
                      col, 1.5f * dp, false);
        }

        if (div) {
            fill.setColor(0x14FFFFFF);
            c.drawRect(ax + pad, ry + rh - 1, ax + w - pad, ry + rh, fill);
        }
    }

    private static String symLabel(String sym) {
        String s = sym;
        // Turns symbols into readable labels: "^GSPC" becomes "GSPC", "AEDINR=X" becomes "AED /
        // INR", "GC=F" becomes "GC futures", and "BTC-USD" becomes "BTC / USD".
        if (s.startsWith("^")) s = s.substring(1);
        // For "=X" pairs the second code is the characters from index 3 up to index 6 or to just
        // before "=X", whichever comes first.
        if (s.endsWith("=X")) return s.substring(0, 3) + " / "
                + s.substring(3, Math.min(6, s.length() - 2));
        if (s.endsWith("=F")) return s.substring(0, s.length() - 2) + " futures";
        if (s.endsWith("-USD")) return s.substring(0, s.length() - 4) + " / USD";
        if (s.endsWith(".NS")) return s.substring(0, s.length() - 3) + " \u00b7 NSE";
        if (s.endsWith(".AE")) return s.substring(0, s.length() - 3) + " \u00b7 DFM";
        return s;
    }

    private float quoteDetail(Canvas c, float x, float y, float w,
                              final Data.Quote q) {
        boolean ok = q.ok();
        // A quote that is not ok also gets the down colour, which only tints text that is drawn
        // when the quote is ok.
        int col = ok && q.pct() >= 0 ? 0xFF3DDC97 : 0xFFFF5D5D;
        boolean gold = "GC=F".equals(q.sym);

        text(c, niceName(q.group), x, y + 16 * dp, 13 * dp, M,
             gold ? 0xFFD8B26A : accent, Paint.Align.LEFT);
        text(c, ellip(niceName(q.name), w, 22 * dp, SB), x, y + 46 * dp,
             22 * dp, SB, 0xFFF5F1EA, Paint.Align.LEFT);

        float ps = 44 * dp;
        String v = ok ? qs(q)[0] : "\u2014";
        while (ps > 26 * dp && textW(v, ps, L) > w) ps -= 2 * dp;
        text(c, v, x, y + 58 * dp + ps, ps, L, 0xFFF5F1EA, Paint.Align.LEFT);
        float sub = y + 58 * dp + ps + 12 * dp;

        if (ok && !Double.isNaN(q.prev)) {
            double d = q.price - q.prev;
            // The sign is added by hand in front of the absolute change, so a drop of 1.5 reads
            // "-" plus the formatted 1.5.
            text(c, (d >= 0 ? "+" : "-") + PulseView.fmtNum(q, Math.abs(d))
                    + "  (" + qs(q)[1] + ") today",
                 x, sub + 14 * dp, 14 * dp, M, col, Paint.Align.LEFT);
        } else {
            text(c, ok ? "" : "Waiting for a price",
                 x, sub + 14 * dp, 14 * dp, M, 0xFF9C958A, Paint.Align.LEFT);
        }
        y = sub + 34 * dp;

        // Range chips
        float cx = x;
        for (int i = 0; i < RANGES.length; i++) {
            float bw = textW(RANGE_LBL[i], 13 * dp, M) + 28 * dp;
            chip(c, RANGE_LBL[i], cx, y + 5 * dp, i == range, null);
            final int k = i;
            // Each chip's tap area reaches 4 units past its edges on both sides; tapping the range
            // already shown does nothing.
            tap(cx - 4 * dp, y, cx + bw + 4 * dp, y + 44 * dp, new Runnable() {
                public void run() {
                    if (range != k) {
                        range = k;
                        loadChart();
                        invalidate();
                    }
                }
            });
            cx += bw + 8 * dp;
        }
        y += 52 * dp;

        // The chart itself, full width, axis-light: just the curve and its
        // range. Gold's is gold.
        float ch = Math.max(180 * dp, Math.min(280 * dp, w * 0.62f));
        card(c, x, y, x + w, y + ch, 18 * dp, 0xFF111319);

        float[] chart = this.chart;
        String note = null;
        if (chart != null && chart.length > 1) {
            float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            for (float v2 : chart) {
                lo = Math.min(lo, v2);
                hi = Math.max(hi, v2);
            }
            boolean up2 = chart[chart.length - 1] >= chart[0];
            // Passing NaN as the reference turns off the previous-close baseline, which only means
            // something for the intraday sparkline.
            spark(c, chart, Double.NaN, x + 16 * dp, y + 36 * dp,
                  x + w - 16 * dp, y + ch - 36 * dp,
                  gold ? 0xFFD8B26A : (up2 ? 0xFF3DDC97 : 0xFFFF5D5D),
                  2.2f * dp, true);
            text(c, "High " + PulseView.fmtNum(q, hi), x + w - 16 * dp,
                 y + 24 * dp, 12 * dp, R, 0xFF9C958A, Paint.Align.RIGHT);
            text(c, "Low " + PulseView.fmtNum(q, lo), x + w - 16 * dp,
                 y + ch - 14 * dp, 12 * dp, R, 0xFF9C958A, Paint.Align.RIGHT);
            // Percent change from the first point to the last: 100 to 103 gives +3.00%. A first
            // value of 0 shows 0 instead of dividing by zero.
            double delta = chart[0] != 0
                ? (chart[chart.length - 1] - chart[0]) / chart[0] * 100f : 0;
            text(c, String.format(Locale.US, "%+.2f%% over %s",
                                  delta, rangeWords(range)),
                 x + 16 * dp, y + 24 * dp, 12 * dp, SB,
                 up2 ? 0xFF3DDC97 : 0xFFFF5D5D, Paint.Align.LEFT);
        } else {
            if (chartFail) {
                note = "Couldn\u2019t load the chart. Tap to retry";
                // The whole chart card retries the load when tapped, but only after a failure.
                tap(x, y, x + w, y + ch, new Runnable() {
                    public void run() { loadChart(); invalidate(); } });
            } else
                note = "Loading chart\u2026";
        }
        if (note != null)
            text(c, note, x + w / 2, y + ch / 2 + 5 * dp, 14 * dp, M,
                 0xFF9C958A, Paint.Align.CENTER);
        y += ch + 20 * dp;

        // Details
        ArrayList<String[]> rs = new ArrayList<String[]>(4);
        if (!Double.isNaN(q.prev))
            rs.add(new String[] { "Previous close", PulseView.fmtNum(q, q.prev) });
        if (gold) {
            // The 22K row uses the 0.9167 fraction, the same value karats() and tola() pass for
            // 22K.
            double g24 = data.goldGramAed(1.0), g22 = data.goldGramAed(0.9167);
            if (!Double.isNaN(g24)) {
                rs.add(new String[] { "24K per gram",
                       String.format(Locale.US, "AED %.2f", g24) });
                rs.add(new String[] { "22K per gram",
                       String.format(Locale.US, "AED %.2f", g22) });
            }
        }
        if (q.at > 0) {
            fdate.setTime(q.at);
            rs.add(new String[] { "Updated", fmt.format(fdate) + " Dubai time" });
        }
        return factRows(c, x, y, w, rs);
    }

    private float factRows(Canvas c, float x, float y, float w,
                           ArrayList<String[]> rs) {
        // With no rows nothing is drawn, not even an empty card.
        if (rs.isEmpty()) return y;
        float row = 52 * dp;
        card(c, x, y, x + w, y + rs.size() * row, 18 * dp, 0xFF111319);
        for (int i = 0; i < rs.size(); i++) {
            float ry = y + i * row;
            text(c, rs.get(i)[0], x + 16 * dp, ry + 31 * dp, 14 * dp, R,
                 0xFF9C958A, Paint.Align.LEFT);
            text(c, rs.get(i)[1], x + w - 16 * dp, ry + 31 * dp, 15 * dp, M,
                 0xFFF5F1EA, Paint.Align.RIGHT);
            if (i < rs.size() - 1) {
                fill.setColor(0x14FFFFFF);
                c.drawRect(x + 16 * dp, ry + row - 1,
                           x + w - 16 * dp, ry + row, fill);
            }
        }
        return y + rs.size() * row;
    }

    // ------------------------------------------------------------------
    // Gold

    private float gold(Canvas c, float x, float y, float w) {
        Data.Quote xau = data.bySym.get("GC=F");
        Data.Quote ag = data.bySym.get("SI=F");
        double g24 = data.goldGramAed(1.0);

        // The offline card appears only after a market fetch has finished without a gold price;
        // before that the page draws with dashes.
        if (Double.isNaN(g24) && data.marketsAt > 0) {
            float ch = 132 * dp;
            card(c, x, y, x + w, y + ch, 18 * dp, 0xFF111319);
            text(c, "No connection", x + 16 * dp, y + 36 * dp, 17 * dp, SB,
                 0xFFF5F1EA, Paint.Align.LEFT);
            text(c, "Pulse couldn\u2019t reach the gold price.",
                 x + 16 * dp, y + 60 * dp, 13 * dp, R, 0xFF9C958A,
                 Paint.Align.LEFT);
            retryButton(c, x + 16 * dp, y + 76 * dp, "markets");
            return y + ch;
        }

        if (wide(w)) {
            float gap = 16 * dp, cw = (w - gap) / 2;
            // Wide layout: hero, karats and tola down the left; chart, spot rows and footnote down
            // the right.
            float yl = karats(c, x, goldHero(c, x, y, cw, xau, g24)
                                   + 12 * dp, cw) + 20 * dp;
            yl = tola(c, x, yl, cw, g24);
            float yr = goldChart(c, x + cw + gap, y, cw, xau);
            yr = spot(c, x + cw + gap, yr + 20 * dp, cw, xau, ag)
                + 14 * dp;
            yr = footnote(c, x + cw + gap, yr, cw);
            return Math.max(yl, yr);
        }

        y = goldHero(c, x, y, w, xau, g24) + 12 * dp;

        // The three working karats.
        y = karats(c, x, y, w);
        y += 20 * dp;

        y = goldChart(c, x, y, w, xau);
        y += 20 * dp;

        y = tola(c, x, y, w, g24);
        y += 20 * dp;

        y = spot(c, x, y, w, xau, ag) + 14 * dp;

        y = footnote(c, x, y, w);
        return y;
    }

    private float goldHero(Canvas c, float x, float y, float w,
                           Data.Quote q, double g24) {
        float ch = 150 * dp;
        card(c, x, y, x + w, y + ch, 22 * dp, 0xFF111319);

        // The glow is rebuilt only when the card width changes.
        if (goldGlow == null || goldGlowW != w) {
            goldGlowW = w;
            goldGlow = new RadialGradient(0, 0, w * 0.7f, 0x33D8B26A,
                0x00D8B26A, Shader.TileMode.CLAMP);
        }
        c.save();
        // The gradient is centred at 15% across and 20% down the card; the rectangle is offset
        // back by the same amounts so it covers the card exactly.
        c.translate(x + w * 0.15f, y + ch * 0.2f);
        fill.setColor(0xFFFFFFFF);
        fill.setShader(goldGlow);
        rf.set(-w * 0.15f, -ch * 0.2f, w * 0.85f, ch * 0.8f);
        c.drawRoundRect(rf, 22 * dp, 22 * dp, fill);
        fill.setShader(null);
        c.restore();

        text(c, "24K \u00b7 per gram", x + 18 * dp, y + 30 * dp, 13 * dp, M,
             0xFFD8B26A, Paint.Align.LEFT);

        String big = Double.isNaN(g24) ? "\u2014"
                                       : String.format(Locale.US, "%.2f", g24);
        float bs = 52 * dp;
        // Shrinks the large number two units at a time, down to 30, keeping 60 units free for the
        // "AED" label beside it.
        while (bs > 30 * dp &&
               textW(big, bs, L) + 60 * dp > w - 36 * dp) bs -= 2 * dp;
        text(c, big, x + 16 * dp, y + 34 * dp + bs, bs, L, 0xFFF5F1EA,
             Paint.Align.LEFT);
        if (!Double.isNaN(g24))
            text(c, "AED", x + 16 * dp + textW(big, bs, L) + 8 * dp,
                 y + 34 * dp + bs, 15 * dp, M, 0xFF9C958A, Paint.Align.LEFT);

        if (q != null && q.ok()) {
            boolean up = q.pct() >= 0;
            text(c, qs(q)[1] + " today", x + 18 * dp, y + ch - 18 * dp,
                 13 * dp, SB, up ? 0xFF3DDC97 : 0xFFFF5D5D, Paint.Align.LEFT);
        } else {
            text(c, "Loading gold price\u2026", x + 18 * dp, y + ch - 18 * dp,
                 13 * dp, R, 0xFF9C958A, Paint.Align.LEFT);
        }
        return y + ch;
    }

    private float karats(Canvas c, float x, float y, float w) {
        // Fractions passed to goldGramAed() for the boxes labelled 22K, 21K and 18K, in the same
        // order as the names below.
        double[] ks = { 0.9167, 0.875, 0.75 };
        String[] name = { "22K", "21K", "18K" };
        float gap = 10 * dp;
        // Three equal boxes with two 10-unit gaps between them.
        float bw = (w - gap * 2) / 3;
        float bh = 84 * dp;
        for (int i = 0; i < 3; i++) {
            float bx = x + i * (bw + gap);
            card(c, bx, y, bx + bw, y + bh, 16 * dp, 0xFF111319);
            stroke(c, bx, y, bx + bw, y + bh, 16 * dp,
                   alpha(0xFFD8B26A, 48), 1 * dp);
            text(c, name[i], bx + 14 * dp, y + 28 * dp, 13 * dp, SB,
                 0xFFD8B26A, Paint.Align.LEFT);
            double v = data.goldGramAed(ks[i]);
            String s = Double.isNaN(v) ? "\u2014"
                       : String.format(Locale.US, "%.2f", v);
            float ss = 22 * dp;
            while (ss > 14 * dp && textW(s, ss, R) > bw - 28 * dp) ss -= 1 * dp;
            text(c, s, bx + 14 * dp, y + 64 * dp, ss, R, 0xFFF5F1EA,
                 Paint.Align.LEFT);
        }
        return y + bh;
    }

    private float goldChart(Canvas c, float x, float y, float w,
                            final Data.Quote g) {
        // The header link opens the chart at range 2, the one-month entry in RANGES, while tapping
        // the card itself opens the 1D chart.
        y = header(c, "Gold today", x, y, w, "1 month",
                   new Runnable() { public void run() { openQuote(g, 2); } });
        float ch = 170 * dp;
        // With no gold quote the card gets no tap action.
        button(c, x, y, x + w, y + ch, 18 * dp, 0xFF111319, g == null ? null
            : new Runnable() { public void run() { openQuote(g, 0); } });
        if (g != null && g.spark != null && g.spark.length > 1)
            spark(c, g.spark, g.prev, x + 16 * dp, y + 20 * dp,
                  x + w - 16 * dp, y + ch - 20 * dp, 0xFFD8B26A,
                  2 * dp, true);
        else
            text(c, g != null && g.ok() ? "No intraday data yet" : "Loading\u2026",
                 x + w / 2, y + ch / 2 + 5 * dp, 13 * dp, M, 0xFF9C958A,
                 Paint.Align.CENTER);
        return y + ch;
    }

    private float tola(Canvas c, float x, float y, float w, double g24) {
        y = header(c, "Per tola", x, y, w, null, null);
        double g22 = data.goldGramAed(0.9167);
        ArrayList<String[]> rs = new ArrayList<String[]>(2);
        // "%,.0f" rounds to whole dirhams with thousands separators.
        rs.add(new String[] { "1 tola 24K",
            Double.isNaN(g24) ? "\u2014"
                : String.format(Locale.US, "AED %,.0f", g24 * TOLA) });
        rs.add(new String[] { "1 tola 22K",
            Double.isNaN(g22) ? "\u2014"
                : String.format(Locale.US, "AED %,.0f", g22 * TOLA) });
        return factRows(c, x, y, w, rs);
    }

    private float spot(Canvas c, float x, float y, float w,
                       Data.Quote xau, Data.Quote xag) {
        y = header(c, "Spot", x, y, w, null, null);
        float row = 64 * dp;
        // Space for two rows is always reserved, so a missing quote leaves a blank slot rather
        // than shifting the layout.
        card(c, x, y, x + w, y + row * 2, 18 * dp, 0xFF111319);
        if (xau != null) quoteRow(c, x, y, w, row, xau, true);
        if (xag != null) quoteRow(c, x, y + row, w, row, xag, false);
        return y + row * 2;
    }

    private float footnote(Canvas c, float x, float y, float w) {
        return drawLines(c, lines("Estimated from spot gold and the dirham " +
                                  "peg. Jewellers add making charges.",
                                  w, 12 * dp, R, 0), x, y,
                         12 * dp, R, 0xFF5D5850, 18 * dp);
    }

    // True when every desk has finished a fetch and none came back with
    // stories.
    private boolean newsFailed() {
        // With no desks at all the loop is skipped and this returns true.
        for (Data.Desk d : data.desks) {
            if (d.updated == 0) return false;   // still fetching
            synchronized (d.stories) {
                if (!d.stories.isEmpty()) return false;
            }
        }
        return true;
    }

    private void retryButton(Canvas c, float x, float y, final String what) {
        // The label reads the shared flag, so it shows "Trying…" until the retry thread finishes
        // and repaints.
        String lbl = retrying ? "Trying\u2026" : "Try again";
        float bw = textW(lbl, 14 * dp, M) + 32 * dp;
        float bh = 44 * dp;
        button(c, x, y, x + bw, y + bh, bh / 2, 0xFF22262F,
            new Runnable() { public void run() { retry(what); } });
        text(c, lbl, x + bw / 2, y + bh / 2 + 5 * dp, 14 * dp, M, 0xFFF5F1EA,
             Paint.Align.CENTER);
    }

    // ------------------------------------------------------------------
    // Shared bits

    private int deskColor(String desk) {
        return "WAR".equals(desk) ? WAR : accent;
    }

    /** Tinted label; returns the pill's width so callers can step past it. */
    private float pill(Canvas c, String text, float x, float y, int col) {
        // Width is the text plus 18 units of padding; callers add their own gap after it.
        float bw = textW(text, 11 * dp, SB) + 18 * dp;
        card(c, x, y, x + bw, y + 22 * dp, 11 * dp, alpha(col, 46));
        text(c, text, x + bw / 2, y + 15 * dp, 11 * dp, SB, col,
             Paint.Align.CENTER);
        return bw;
    }

    // Sentence-cases all-caps feed names word by word, leaving known
    // acronyms alone; results are cached.
    private final HashMap<String, String> nice = new HashMap<String, String>();
    private String niceName(String s) {
        if (s == null) return "";
        // Results are cached for the life of the view, keyed by the raw feed string.
        String hit = nice.get(s);
        if (hit != null) return hit;

        StringBuilder b = new StringBuilder();
        for (String w : s.split(" ")) {
            if (b.length() > 0) b.append(' ');
            // Known acronyms, one-character words and words that start with neither a letter nor
            // "/" are kept exactly as given: "UAE MARKETS" becomes "UAE Markets" and "A" stays
            // "A".
            if (KEEP.contains(w) || w.length() <= 1
                || !(Character.isLetter(w.charAt(0)) || w.startsWith("/"))) {
                b.append(w);
            } else if (w.startsWith("/")) {
                // A word starting with "/" is lowercased whole, including its first character.
                b.append(w.toLowerCase(Locale.US));
            } else {
                b.append(w.charAt(0))
                 .append(w.substring(1).toLowerCase(Locale.US));
            }
        }
        nice.put(s, hit = b.toString());
        return hit;
    }

    private String meta(Data.Story s, long now) {
        return s.source + agoPart(s, now);
    }

    private static String agoPart(Data.Story s, long now) {
        String a = PulseView.ago(s.time, now);
        // An empty age string leaves out the separator as well, so no trailing dot appears.
        return a.length() == 0 ? "" : " \u00b7 " + a;
    }

    // Subtitle for the Markets tab, rebuilt only when the fetch time changes.
    private String marketsLabel() {
        long at = data.marketsAt;
        if (at != marketsLblAt) {
            marketsLblAt = at;
            // A zero or negative time means no market fetch has finished yet.
            if (at <= 0) marketsLbl = "Loading prices\u2026";
            else {
                fdate.setTime(at);
                marketsLbl = "Updated " + fmt.format(fdate) + " Dubai time";
            }
        }
        return marketsLbl;
    }
    private long marketsLblAt = -1;
    private String marketsLbl = "";

    // Formatted price and change per quote, rebuilt only when the quote
    // updates.
    private String[] qs(Data.Quote q) {
        // Two maps keyed by the quote object: one holds the price and change strings, the other
        // the quote time they were built from. A mismatch or a missing entry rebuilds both.
        String[] hit = qfmt.get(q);
        Long at = qfmtAt.get(q);
        if (hit == null || at == null || at != q.at) {
            hit = new String[] { PulseView.fmt(q),
                                 String.format(Locale.US, "%+.2f%%", q.pct()) };
            qfmt.put(q, hit);
            qfmtAt.put(q, q.at);
        }
        return hit;
    }
    private final HashMap<Data.Quote, String[]> qfmt =
        new HashMap<Data.Quote, String[]>();
    private final HashMap<Data.Quote, Long> qfmtAt =
        new HashMap<Data.Quote, Long>();

    private static String rangeWords(int r) {
        // Indices must match RANGES; anything above 2 reads as a year.
        return r == 0 ? "the day" : r == 1 ? "5 days" : r == 2 ? "a month"
                                                               : "a year";
    }

    // ------------------------------------------------------------------
    // Reused drawing scratch and formatters

    private final Path sp = new Path(), area = new Path(), arc = new Path();
    /**
     * Projection outputs: pt for story points, pt2 for the Dubai marker, which stays valid while
     * pt is reused.
     */
    private final float[] pt = new float[2];
    private final float[] pt2 = new float[2];
    private final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("EEE d MMM", Locale.ENGLISH);
    /**
     * One Date reused for every formatting call by setting its time first; only the drawing thread
     * uses it.
     */
    private final Date fdate = new Date();
    private RadialGradient goldGlow;
    private float goldGlowW;

    /**
     * One cached line layout. Entries for the same text with different width, size, typeface or
     * line cap are chained through next.
     */
    private static final class Lines {
        float w, size; Typeface tf; int max; String[] lines; Lines next;
    }
    private final HashMap<String, Lines> lineCache =
        new HashMap<String, Lines>();
    private RadialGradient glow;
    private float glowR;

    /**
     * Sparkline from (ax, ay) to (bx, by), with an optional baseline at ref
     * and an optional filled area under the curve.
     */
    private void spark(Canvas c, float[] ys, double ref, float ax, float ay,
                       float bx, float by, int col, float sw, boolean area) {
        if (ys == null || ys.length < 2) return;
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        // The baseline is drawn only for a real, positive reference value, and it is folded into
        // the range so it always lies inside the box.
        boolean line = !Double.isNaN(ref) && ref > 0;
        for (float v : ys) { lo = Math.min(lo, v); hi = Math.max(hi, v); }
        if (line) {
            lo = Math.min(lo, (float) ref);
            hi = Math.max(hi, (float) ref);
        }
        // A flat series is widened by 1 each way, so the scale never divides by zero and the line
        // sits in the middle.
        if (hi - lo < 1e-9f) { hi += 1; lo -= 1; }

        float w = bx - ax, h = by - ay;
        sp.reset();
        for (int i = 0; i < ys.length; i++) {
            float px = ax + i * w / (ys.length - 1);
            // Maps lo to the bottom edge and hi to the top: with lo 10, hi 20 and a value of 15
            // the point lands halfway up.
            float py = by - (ys[i] - lo) * h / (hi - lo);
            if (i == 0) sp.moveTo(px, py); else sp.lineTo(px, py);
        }
        if (area) {
            // The fill copies the line's path and closes it along the bottom edge of the box.
            this.area.set(sp);
            this.area.lineTo(bx, by);
            this.area.lineTo(ax, by);
            this.area.close();
            fill.setShader(null);
            fill.setColor(alpha(col, 28));
            c.drawPath(this.area, fill);
        }
        p.setShader(null);
        if (line) {
            // Previous-close baseline.
            float ry = by - h * ((float) ref - lo) / (hi - lo);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1 * dp);
            p.setColor(0x26FFFFFF);
            c.drawLine(ax, ry, bx, ry, p);
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(sw);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(col);
        c.drawPath(sp, p);
        // Leaves the shared paint in fill style, which other drawing code expects.
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Word-wraps s to width w on spaces, at most max lines (0 = no limit),
     * the last one ellipsized; results are cached per text.
     */
    private String[] lines(String s, float w, float size, Typeface tf, int max) {
        if (s == null || s.length() == 0) return NONE;
        Lines head = lineCache.get(s), hit = head;
        // Walks the chain for this text looking for a layout with the same width, size, typeface
        // and line cap.
        while (hit != null && (hit.w != w || hit.size != size
                               || hit.tf != tf || hit.max != max))
            hit = hit.next;
        if (hit != null) return hit.lines;
        ArrayList<String> out = new ArrayList<String>();
        String[] words = s.split(" ");
        StringBuilder line = new StringBuilder();
        // Greedy wrap. With a max of 2 and three words of which only two fit per line, the first
        // two form line one; when the cap is reached, the current line and every remaining word
        // are joined and ellipsized as the last line.
        for (int i = 0; i < words.length; i++) {
            // Empty pieces from repeated spaces are skipped.
            if (words[i].length() == 0) continue;
            String t = line.length() == 0 ? words[i]
                : line + " " + words[i];
            // A single word wider than the whole line still goes on a line by itself and is
            // ellipsized at the end instead of being split.
            if (textW(t, size, tf) > w && line.length() > 0) {
                if (max > 0 && out.size() == max - 1) {
                    StringBuilder rest = new StringBuilder(line);
                    for (int j = i; j < words.length; j++)
                        rest.append(' ').append(words[j]);
                    out.add(ellip(rest.toString(), w, size, tf));
                    line.setLength(0);
                    break;
                }
                out.add(line.toString());
                line = new StringBuilder(words[i]);
            } else {
                line = new StringBuilder(t);
            }
        }
        if (line.length() > 0)
            out.add(textW(line.toString(), size, tf) > w
                ? ellip(line.toString(), w, size, tf) : line.toString());
        String[] result = out.toArray(new String[0]);
        // Once more than 400 texts are cached the whole cache is dropped, and head is reset so the
        // new entry does not link to a removed chain.
        if (lineCache.size() > 400) { lineCache.clear(); head = null; }
        Lines e = new Lines();
        e.w = w; e.size = size; e.tf = tf; e.max = max; e.lines = result;
        // New layouts go to the front of the chain for their text.
        e.next = head;
        lineCache.put(s, e);
        return result;
    }

    private float drawLines(Canvas c, String[] lines, float lx, float ty,
                            float size, Typeface tf, int col, float lh) {
        // Each line's baseline sits one font size below its top; the return value is the top plus
        // one line height per line, so callers can continue from there.
        for (int i = 0; i < lines.length; i++)
            text(c, lines[i], lx, ty + size + i * lh, size, tf, col,
                 Paint.Align.LEFT);
        return ty + lines.length * lh;
    }

}
