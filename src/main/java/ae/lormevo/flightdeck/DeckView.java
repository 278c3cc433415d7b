/*
 * Draws a full-screen flight display by hand on a Canvas. It is laid out for a 1920 px wide screen
 * and scaled to the real width. Each onDraw takes the Feed's planes, sorts them nearest the feed
 * centre first, and paints the background, radar, world clocks, status line, Dubai weather panel,
 * prayer strip, rates ticker, arrivals and departures boards, flight card and key hints, ending
 * with a vignette. The sorted list is kept in ordered, and phone taps and remote keys use it to
 * move selectedHex or to pin a callsign through the Feed. While running and visible, each frame
 * posts the next one 50 ms later, and every helper sets the shared Paint fields it needs before
 * use.
 */
package ae.lormevo.flightdeck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The whole screen is drawn by hand with Canvas: radar, arrivals and departures boards,
 * clocks, weather, rates and prayer times.
 */
public class DeckView extends View {

    // ─── Palette ───────────────────────────────────────────────────────────
    static final int BG      = 0xFF05070A;
    /**
     * Marks the selected or pinned plane, the selection ring and box, the next prayer and the
     * Dubai heading.
     */
    static final int ACCENT  = 0xFFFFB547;   // warm amber
    static final int TEAL    = 0xFF2EE6C5;
    static final int SKY     = 0xFFA9CBFF;
    static final int TEXT    = 0xFFEAF0F5, MUTED = 0xFF6E7B88, DIM = 0xFF3A4652, RING = 0xFF18212B;
    /**
     * DEP and ARR colour the flight card's VERTICAL cell once the rate passes +300 or -300 ft/min;
     * between those it stays TEXT.
     */
    static final int DEP = 0xFFFF7A59;   // climbing
    static final int ARR = 0xFF5BD6FF;   // descending
    /**
     * Planes and board rows whose route has mangalore set are drawn in this red, and their radar
     * labels skip the overlap test. It also colours falling rates and the dust alert.
     */
    static final int IXE_RED = 0xFFFF3B3B;
    static final int FIDS_HEAD = 0xFF121A23, FIDS_ROW = 0xFF0C1218, FIDS_ROW2 = 0xFF0A0F14, FIDS_YEL = 0xFFFFD23F;
    /**
     * Only the outer 60 NM ring uses this brighter colour, with a 2 px stroke instead of 1.2 px.
     */
    static final int RING_HI = 0xFF243140;   // 60 NM ring

    /**
     * At now % 6000 = 1500 the sweep stands at 1500 / 6000 × 360 = 90°, pointing east.
     */
    private static final long RADAR_MS = 6000;   // one sweep

    // ─── Airports ──────────────────────────────────────────────────────────
    static final double[][] AIRPORTS = {         // DXB is index 0
        {25.2532, 55.3657}, {24.896, 55.161}, {25.3286, 55.5172}, {24.433, 54.6511}
    };
    /**
     * Runs parallel to AIRPORTS, so index i gives both the position and the code. Index 0 is the
     * reference for the inbound and outbound counts, the departures board and the card's distance.
     */
    static final String[] AIRPORT_CODES = {"DXB", "DWC", "SHJ", "AUH"};

    // Just enough coastline to know where the land is. Approximate by nature.
    static final double[][] COAST = {
        {24.55, 54.40}, {24.70, 54.62}, {24.82, 54.80}, {24.95, 54.95}, {25.03, 55.05},
        {25.09, 55.14}, {25.14, 55.20}, {25.20, 55.25}, {25.25, 55.29}, {25.28, 55.32},
        {25.32, 55.37}, {25.37, 55.43}, {25.44, 55.50}, {25.52, 55.58}, {25.60, 55.68},
        {25.68, 55.78}, {25.78, 55.92}, {25.88, 56.02}
    };

    /**
     * Keyed by the first three characters of a callsign, as drawCard looks it up. HashMap.put
     * overwrites, so a prefix that appears twice keeps the name from its later pair.
     */
    static final Map<String, String> AIRLINES = new HashMap<>();
    static {
        // ICAO prefix, airline name, in pairs
        String[] a = {"UAE", "Emirates", "FDB", "flydubai", "ABY", "Air Arabia", "ETD", "Etihad", "QTR",
                "Qatar Airways", "SVA", "Saudia", "KNE", "flynas", "FAD", "flyadeal", "GFA", "Gulf Air", "OMA",
                "Oman Air", "KAC", "Kuwait Airways", "IGO", "IndiGo", "AIC", "Air India", "AXB", "Air India Express",
                "SEJ", "SpiceJet", "AKJ", "Akasa Air", "THY", "Turkish Airlines", "PGT", "Pegasus", "BAW",
                "British Airways", "VIR", "Virgin Atlantic", "DLH", "Lufthansa", "AFR", "Air France", "KLM", "KLM",
                "SWR", "Swiss", "AUA", "Austrian", "ITY", "ITA Airways", "WZZ", "Wizz Air", "WMT", "Wizz Air", "PIA",
                "PIA", "ALK", "SriLankan", "BBC", "Biman", "RBA", "Royal Brunei", "SIA", "Singapore Airlines", "CPA",
                "Cathay Pacific", "QFA", "Qantas", "ANZ", "Air New Zealand", "MAS", "Malaysia Airlines", "THA", "Thai",
                "GIA", "Garuda", "PAL", "Philippine Airlines", "CES", "China Eastern", "CSN", "China Southern", "CCA",
                "Air China", "KAL", "Korean Air", "JAL", "Japan Airlines", "ANA", "ANA", "AAL", "American", "UAL",
                "United", "DAL", "Delta", "ACA", "Air Canada", "RJA", "Royal Jordanian", "MEA", "Middle East Airlines",
                "MSR", "EgyptAir", "ETH", "Ethiopian", "KQA", "Kenya Airways", "RAM", "Royal Air Maroc", "AFL",
                "Aeroflot", "SDM", "Rossiya", "UZB", "Uzbekistan", "KZR", "Air Astana", "AZG", "Silk Way", "AIZ",
                "Arkia", "ELY", "El Al", "IRA", "Iran Air", "IRM", "Mahan Air", "SAA", "South African", "AEE", "Aegean",
                "CLX", "Cargolux", "FDX", "FedEx", "UPS", "UPS", "GTI", "Atlas Air", "MXY", "Breeze", "NIA", "Nile Air",
                "JZR", "Jazeera Airways", "SAI", "Shaheen Air", "ABQ", "Airblue", "DHX", "DHL Aviation", "BCS",
                "DHL (EAT)", "ADY", "Abu Dhabi Aviation", "MNB", "MNG Airlines", "QFX", "Falcon Aviation", "AXS",
                "Altus", "ETD", "Etihad", "EFC", "Emirates Flight Training", "AEF", "Aerofreight", "SVF",
                "Saudia Cargo", "CKS", "Kalitta", "GEC", "Lufthansa Cargo", "TGW", "Scoot", "VTI", "Vistara", "LNK",
                "Air Link", "HFY", "Hi Fly", "AHY", "Azerbaijan Airlines", "UZB", "Uzbekistan Airways", "SIF",
                "SalamAir", "OMS", "SalamAir", "AXY", "Axis", "JAI", "Jet Airways"};
        // Reads the array two entries at a time, so it must hold an even count; an odd count would
        // throw on a[i + 1].
        for (int i = 0; i < a.length; i += 2) AIRLINES.put(a[i], a[i + 1]);
    }

    // ─── State ─────────────────────────────────────────────────────────────
    private final Feed feed;
    /**
     * Only when this is true does onDraw queue the next frame; resume sets it and pause clears it.
     */
    private boolean running;
    /**
     * Holds the hex of the plane under the cursor. onDraw resets it to the nearest plane whenever
     * it is null or that plane has left the snapshot.
     */
    private String selectedHex;

    /**
     * Set to width / 1920 on every draw, and multiplied into every coordinate, radius and text
     * size.
     */
    private float scale = 1f;            // everything is laid out for a 1920 px wide screen
    // stop the 50 ms frame clock while the window is hidden
    private final Runnable frameTick = new Runnable() { @Override public void run() { invalidate(); } };
    /**
     * Mirrors the window visibility that onWindowVisibilityChanged last reported.
     */
    private boolean shownNow = true;
    /**
     * Removes any pending tick first, so at most one is ever queued. It posts only while the
     * window is visible and attached, so the loop stops by itself and is restarted by the
     * invalidate in onWindowVisibilityChanged.
     */
    void nextFrame(long ms) {
        removeCallbacks(frameTick);
        if (getWindowVisibility() == VISIBLE && isAttachedToWindow()) postDelayed(frameTick, ms);
    }
    /**
     * Becoming visible forces a redraw, which restarts the frame loop; becoming hidden drops the
     * queued tick.
     */
    @Override protected void onWindowVisibilityChanged(int v) { super.onWindowVisibilityChanged(v); shownNow = v == VISIBLE; if (shownNow) invalidate(); else removeCallbacks(frameTick); }
    /**
     * Drops the queued tick before detaching, so the tick does not call invalidate on a detached
     * view.
     */
    @Override protected void onDetachedFromWindow() { removeCallbacks(frameTick); super.onDetachedFromWindow(); }
    /**
     * Replaced on each draw by the freshly sorted snapshot; phoneTap, step and selected all read
     * it.
     */
    private List<Feed.Plane> ordered = new ArrayList<>();   // nearest first; the order the remote steps through

    /**
     * p draws strokes and all text, f draws fills and the full-screen shaders, and arc carries
     * only the sweep shader. Because they are shared, every helper sets style, colour and shader
     * before drawing.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint f = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for the coastline and then for each aircraft chevron; each use begins with reset().
     */
    private final Path path = new Path();
    /**
     * Holds the sweep rotation on every frame.
     */
    private final Matrix M = new Matrix();
    private final RectF rr = new RectF();
    // Reused every frame.
    private final ArrayList<Object[]> labels = new ArrayList<>();
    /**
     * Boxes of labels already drawn this frame, which later labels are tested against.
     */
    private final ArrayList<RectF> placed = new ArrayList<>();
    /**
     * These depend on cx, cy, rad and the view size, so buildShaders makes them again when the
     * width changes.
     */
    private Shader sweepShader, bgShader, vignette;
    /**
     * The width the shaders were last built for; zero until the first draw.
     */
    private int lastW;

    /**
     * Font families are looked up by name once at construction, so no frame creates a Typeface.
     */
    private final Typeface LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private final Typeface THIN  = Typeface.create("sans-serif-thin", Typeface.NORMAL);
    private final Typeface REG   = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface MED   = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private final Typeface COND  = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    private final Typeface MONO  = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);

    /**
     * Focusable so the view can take key events; resume also requests focus.
     */
    public DeckView(Context c, Feed feed) {
        super(c); this.feed = feed;
        setFocusable(true); setFocusableInTouchMode(true);
        setBackgroundColor(BG);
    }

    // a formatter fixed to one time zone
    static SimpleDateFormat fmt(String pattern, String zone) {
        // Locale.ENGLISH keeps day and month names in English whatever the device language is.
        SimpleDateFormat s = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // Each formatter carries its own zone, so the same instant prints as each city's local
        // time.
        s.setTimeZone(TimeZone.getTimeZone(zone));
        return s;
    }
    private final SimpleDateFormat dubaiTime  = fmt("HH:mm", "Asia/Dubai");
    private final SimpleDateFormat dubaiSec   = fmt("ss", "Asia/Dubai");
    private final SimpleDateFormat dubaiDate  = fmt("EEEE  ·  d MMMM yyyy", "Asia/Dubai");
    /**
     * Fixed-width digits compare as strings in date order; drawCornerClocks relies on this to find
     * the +1 and −1 day marks.
     */
    private final SimpleDateFormat dubaiDay   = fmt("yyyyMMdd", "Asia/Dubai");

    /**
     * Each entry is {label, time-zone id}. The three formatter arrays below are sized to match it.
     */
    private static final String[][] CLOCKS = { {"RIYADH", "Asia/Riyadh"}, {"MANGALORE", "Asia/Kolkata"}, {"AUCKLAND", "Pacific/Auckland"} };
    private final SimpleDateFormat[] clockTime = new SimpleDateFormat[3];
    private final SimpleDateFormat[] clockDay  = new SimpleDateFormat[3];
    private final SimpleDateFormat[] clockHour = new SimpleDateFormat[3];
    { for (int i = 0; i < 3; i++) {
        // An instance initializer that fills the three formatters for each clock when the view is
        // built.
        clockTime[i] = fmt("HH:mm", CLOCKS[i][1]);
        clockDay[i]  = fmt("yyyyMMdd", CLOCKS[i][1]);
        // "H" gives the hour without padding, which is parsed to an int to choose the day or night
        // dot.
        clockHour[i] = fmt("H", CLOCKS[i][1]);
    }}

    // remember the last status for every plane so a change is seen once and animated
    private final HashMap<String, String> lastStatus = new HashMap<>();
    /**
     * Holds the time of the last status change per plane hex; a flip animation runs for 450 ms
     * after it.
     */
    private final HashMap<String, Long> flipAt = new HashMap<>();

    /**
     * Formats the estimated times on both boards in Dubai time.
     */
    private final SimpleDateFormat hhmm = fmt("HH:mm", "Asia/Dubai");
    private final SimpleDateFormat prayerFmt = fmt("HH:mm", "Asia/Dubai");

    /**
     * Sets running before invalidate, so the draw that follows starts the 50 ms loop again.
     */
    public void resume() { running = true; requestFocus(); invalidate(); }
    /**
     * Clears running and drops the queued tick; a draw already under way will not queue another
     * one.
     */
    public void pause()  { running = false; removeCallbacks(frameTick); }

    // ─── geometry ──────────────────────────────────────────────────────────
    private float cx() { return 620 * scale; }
    private float cy() { return 560 * scale; }
    /**
     * The scope radius, which stands for 60 NM. cx, cy and rad are scaled with the screen, so at
     * scale 1 the centre is at (620, 560) and the radius is 440 px.
     */
    private float rad() { return 440 * scale; }

    /** Feed's centre point in the middle of the scope, north up; the ring is 60 NM out. */
    private float[] project(double lat, double lon) {
        // Flat projection: one degree of latitude is 60 NM, and longitude is shrunk by the cosine
        // of the centre latitude. Example at scale 1: a point 0.5° north of centre has dy = 30 NM
        // and lands at y = 560 − 30 / 60 × 440 = 340.
        double dx =  (lon - Feed.CLon) * 60 * Math.cos(Math.toRadians(Feed.CLat));
        double dy =  (lat - Feed.CLat) * 60;               // nm, north positive
        return new float[] { (float) (cx() + dx / 60 * rad()), (float) (cy() - dy / 60 * rad()) };
    }

    /**
     * The same flat approximation, using the cosine of the mean latitude. Two points 0.5° of
     * latitude apart on one meridian are 30 NM apart.
     */
    static double distNm(double lat1, double lon1, double lat2, double lon2) {
        double dy = (lat2 - lat1) * 60;
        double dx = (lon2 - lon1) * 60 * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.sqrt(dx * dx + dy * dy);
    }

    // ─── phone touch ───────────────────────────────────────────────────────
    /** Tap on the radar selects the nearest plane within reach. On TV the D-pad drives it instead. */
    public boolean phoneTap(float x, float y) {
        // bd begins at the reach limit of 70 px, so only a plane closer than that can win, and
        // among those the nearest one does.
        Feed.Plane best = null; float bd = 70;
        // Projects at scale 1, so x and y must be given in 1920-wide layout coordinates. scale is
        // restored afterwards, before anything else draws with it.
        float oldScale = scale; scale = 1f;                // taps use base geometry
        for (Feed.Plane pl : ordered) {
            float[] xy = project(pl.lat, pl.lon);
            float d = (float) Math.hypot(xy[0] - x, xy[1] - y);
            if (d < bd) { bd = d; best = pl; }
        }
        scale = oldScale;
        if (best == null) return false;
        // A tap on the plane that is already selected goes to togglePin; any other plane in reach
        // only becomes the selection.
        if (best.hex.equals(selectedHex)) togglePin();     // tap the selected plane again to pin / unpin it
        else selectedHex = best.hex;
        invalidate(); return true;
    }

    // ─── remote control ────────────────────────────────────────────────────
    // Select / Enter pins or unpins the selected flight.
    // The D-pad and channel keys step through the planes in order of distance.
    public boolean onKey(int key) {
        // Right, Down and Channel Down move to the next farther plane; Left, Up and Channel Up
        // move back.
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: togglePin(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN: step(1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:   step(-1); return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: step(1); return true;
            case KeyEvent.KEYCODE_CHANNEL_UP: step(-1); return true;
        }
        // Keys not listed here, such as Back, return false so the caller can handle them.
        return false;
    }

    /**
     * Moves the selection d places through ordered, the nearest-first list, wrapping at both ends.
     */
    private void step(int d) {
        List<Feed.Plane> list = ordered;
        if (list.isEmpty()) return;
        // Stays -1 when nothing in the list matches selectedHex.
        int idx = -1;
        for (int i = 0; i < list.size(); i++) if (list.get(i).hex.equals(selectedHex)) idx = i;
        // Adding size keeps the sum non-negative before the modulo. With size 5: idx 0 and d = −1
        // gives 4, the last plane; idx −1 and d = 1 gives 0; idx −1 and d = −1 gives 3.
        int n = (idx + d + list.size()) % list.size();
        selectedHex = list.get(n).hex;
        invalidate();
    }

    /**
     * Pins the selected plane's callsign. If that callsign is already pinned, or there is no
     * selection or no callsign, it unpins instead.
     */
    private void togglePin() {
        Feed.Plane sel = selected();
        String pinned = feed.pinnedCall();
        // Pinning goes by callsign, not hex, so a plane without a callsign can be selected but
        // never pinned.
        if (sel != null && sel.call.length() > 0 && !sel.call.equals(pinned)) feed.setPinned(sel.call);
        else feed.setPinned(null);
        invalidate();
    }

    /**
     * Linear search of this frame's ordered list; returns null when selectedHex is null or that
     * plane is gone.
     */
    private Feed.Plane selected() {
        for (Feed.Plane pl : ordered) if (pl.hex.equals(selectedHex)) return pl;
        return null;
    }

    // ─── drawing ───────────────────────────────────────────────────────────
    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the whole screen in a fixed order, so later layers cover earlier ones and the
        // vignette covers all of them.
        int W = getWidth(), H = getHeight();
        // Width is zero before the first layout, so nothing is drawn and no frame is queued.
        if (W == 0) return;
        // A 1280 px wide view gives 1280 / 1920 ≈ 0.667, and every coordinate below is multiplied
        // by it.
        scale = W / 1920f;
        // Rebuilt here, after scale is set, because the gradients are placed at cx, cy and rad.
        if (W != lastW) buildShaders(W, H);
        long now = System.currentTimeMillis();

        // background
        f.setShader(bgShader);
        canvas.drawRect(0, 0, W, H, f);
        f.setShader(null);

        // Sorted in place, nearest the feed centre first.
        List<Feed.Plane> planes = feed.snapshot();
        // nearest first — that is the order the remote walks through
        Collections.sort(planes, new Comparator<Feed.Plane>() {
            // Both distances are computed again on every comparison; the result matches the list
            // step and phoneTap walk through.
            public int compare(Feed.Plane a, Feed.Plane b) {
                return Double.compare(distNm(Feed.CLat, Feed.CLon, a.lat, a.lon),
                                      distNm(Feed.CLat, Feed.CLon, b.lat, b.lon));
            }
        });
        // From now on this sorted snapshot is what taps, keys and the card read.
        ordered = planes;
        // Falls back to the nearest plane so that something is always selected when any plane
        // exists.
        if ((selectedHex == null || selected() == null) && !planes.isEmpty()) selectedHex = planes.get(0).hex;

        drawRadar(canvas, now, planes);
        drawCornerClocks(canvas, now);

        // arriving / departing near DXB: below 14000 ft, within 30 NM
        int inb = 0, outb = 0;
        // Counts only airborne planes below 14000 ft and within 30 NM of DXB. A plane is inbound
        // below −300 ft/min and outbound above +300; planes in between are in neither count.
        for (Feed.Plane pl : planes) {
            double dg = distNm(AIRPORTS[0][0], AIRPORTS[0][1], pl.lat, pl.lon);
            if (pl.alt < 0 || pl.alt >= 14000 || dg >= 30) continue;
            if (pl.vs < -300) inb++; else if (pl.vs > 300) outb++;
        }
        drawStatus(canvas, now, planes.size(), inb, outb);
        drawDubai(canvas, now);
        drawDayStrip(canvas, now);
        drawTicker(canvas, now);
        // Each board returns the y of its bottom edge, so the departures board and the card stack
        // below whatever height the board above took.
        float b = drawBoard(canvas, now, planes, 0, 250 * scale, 5, "DUBAI INTERNATIONAL", false);
        b = drawBoard(canvas, now, planes, 0, b + 16 * scale, 5, "DUBAI INTERNATIONAL", true);
        drawCard(canvas, now, b + 46 * scale);
        drawHints(canvas);

        // vignette
        f.setShader(vignette);
        // The vignette is transparent out to 60% of its radius and darkens to 0x99 black at W ×
        // 0.75, dimming the corners over everything drawn.
        canvas.drawRect(0, 0, W, H, f);
        f.setShader(null);

        // next frame in 50 ms while running
        if (running) nextFrame(50);
    }

    /**
     * Records the width first, so onDraw skips this until the width changes again.
     */
    private void buildShaders(int W, int H) {
        lastW = W;
        // A faint glow centred on the radar, fading to BG at 900 px at scale 1.
        bgShader = new RadialGradient(cx(), cy(), 900 * scale,
                new int[] { 0xFF0B1118, BG }, null, Shader.TileMode.CLAMP);
        vignette = new RadialGradient(W / 2f, H / 2f, W * 0.75f,
                new int[] { 0x00000000, 0x00000000, 0x99000000 }, new float[] { 0, 0.6f, 1 }, Shader.TileMode.CLAMP);
        // Transparent over the first 80% of the turn, then rising to 0x33 teal at 360°, so a short
        // glow trails behind the leading edge.
        sweepShader = new SweepGradient(cx(), cy(),
                new int[] { 0x00000000, 0x00000000, 0x002EE6C5, 0x332EE6C5 },
                new float[] { 0, 0.80f, 0.86f, 1f });
    }

    // ─── radar ─────────────────────────────────────────────────────────────
    private void drawRadar(Canvas c, long now, List<Feed.Plane> planes) {
        // X and Y are the scope centre and R is 60 NM in pixels.
        float X = cx(), Y = cy(), R = rad();

        // sweep
        float ang = (now % RADAR_MS) / (float) RADAR_MS * 360f;
        // SweepGradient begins at the positive x axis (east); rotating by ang − 90 puts the
        // leading edge at ang degrees clockwise from north.
        M.setRotate(ang - 90, X, Y);
        sweepShader.setLocalMatrix(M);
        arc.setShader(sweepShader);
        c.drawCircle(X, Y, R, arc);

        // rings
        p.setStyle(Paint.Style.STROKE);
        // Ring radius is nm / 60 × R: at scale 1 the 20 NM ring is 146.7 px and the 60 NM ring is
        // the full 440 px.
        for (int nm : new int[] { 10, 20, 40, 60 }) {
            p.setColor(nm == 60 ? RING_HI : RING);
            p.setStrokeWidth((nm == 60 ? 2f : 1.2f) * scale);
            c.drawCircle(X, Y, nm / 60f * R, p);
        }
        p.setColor(RING); p.setStrokeWidth(1f * scale);
        // Crosshair through the centre, spanning the 60 NM diameter.
        c.drawLine(X - R, Y, X + R, Y, p);
        c.drawLine(X, Y - R, X, Y + R, p);

        // bearings
        for (int d = 0; d < 360; d += 5) {
            double a = Math.toRadians(d);
            // A tick every 5°, 16 px long on multiples of 30° and 7 px otherwise. Bearings go
            // clockwise from north, as sin gives x and −cos gives y.
            float r1 = R, r2 = d % 30 == 0 ? R - 16 * scale : R - 7 * scale;
            p.setColor(d % 30 == 0 ? MUTED : DIM);
            c.drawLine((float)(X + Math.sin(a) * r1), (float)(Y - Math.cos(a) * r1),
                       (float)(X + Math.sin(a) * r2), (float)(Y - Math.cos(a) * r2), p);
        }
        p.setStyle(Paint.Style.FILL);
        // Drawn just outside the top of the outer ring.
        text(c, "N", X, Y - R - 14 * scale, 18, MED, MUTED, Paint.Align.CENTER);
        // Ring labels sit to the right of the vertical line, just inside each ring.
        for (int nm : new int[] { 20, 40, 60 })
            text(c, nm + " NM", X + 6 * scale, Y - nm / 60f * R + 18 * scale, 13, COND, DIM, Paint.Align.LEFT);

        // coastline
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.6f * scale); p.setColor(0xFF2A3A33);
        // One open polyline through the COAST points in order, projected like everything else.
        path.reset();
        for (int i = 0; i < COAST.length; i++) {
            float[] xy = project(COAST[i][0], COAST[i][1]);
            if (i == 0) path.moveTo(xy[0], xy[1]); else path.lineTo(xy[0], xy[1]);
        }
        // Clips to the scope's square bounds so coast and sea label stay inside it; save and
        // restore keep the clip off later drawing.
        c.save(); c.clipRect(X - R, Y - R, X + R, Y + R);
        c.drawPath(path, p);
        text(c, "ARABIAN GULF", X - 230 * scale, Y - 150 * scale, 14, COND, 0xFF22303A, Paint.Align.CENTER);
        c.restore();

        // airports
        for (int i = 0; i < AIRPORTS.length; i++) {
            float[] xy = project(AIRPORTS[i][0], AIRPORTS[i][1]);
            // Airports that project outside the 60 NM circle are skipped.
            if (Math.hypot(xy[0] - X, xy[1] - Y) > R) continue;
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f * scale); p.setColor(MUTED);
            rr.set(xy[0] - 6 * scale, xy[1] - 6 * scale, xy[0] + 6 * scale, xy[1] + 6 * scale);
            c.drawRect(rr, p);
            text(c, AIRPORT_CODES[i], xy[0] + 11 * scale, xy[1] + 5 * scale, 14, MED, MUTED, Paint.Align.LEFT);
        }

        // aircraft
        String pinned = feed.pinnedCall();
        for (Feed.Plane pl : planes) {
            // The chevron is placed at pl.now(now), read as [lat, lon], while the trail and the
            // label list use the stored fields.
            double[] ll = pl.now(now);
            float[] xy = project(ll[0], ll[1]);
            // Planes beyond R + 4 px are left out, and so get no trail, label or ring; the 4 px
            // margin lets chevrons on the edge still show.
            if (Math.hypot(xy[0] - X, xy[1] - Y) > R + 4 * scale) continue;

            boolean sel = pl.hex.equals(selectedHex);
            // An empty pinned callsign means nothing is pinned.
            boolean pin = pinned.length() > 0 && pinned.equals(pl.call);
            Feed.Route rt = feed.route(pl.call);
            boolean mang = rt != null && rt.mangalore;
            // Colour priority: Mangalore red first, then amber for selected or pinned, otherwise
            // the altitude shade.
            int col = mang ? IXE_RED : (sel || pin) ? ACCENT : altColor(pl.alt);

            // trail
            if (pl.trail.size() > 1) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.4f * scale);
                for (int i = 1; i < pl.trail.size(); i++) {
                    float[] a = project(pl.trail.get(i - 1)[0], pl.trail.get(i - 1)[1]);
                    float[] b = project(pl.trail.get(i)[0], pl.trail.get(i)[1]);
                    // Alpha rises toward the newest segment. With 10 points, segment 1 gets 30 +
                    // 120 × 1 / 10 = 42 and segment 9 gets 138.
                    int alpha = 30 + (120 * i / pl.trail.size());
                    // Puts the computed alpha into the top byte of the plane's colour, keeping its
                    // RGB.
                    p.setColor((alpha << 24) | (col & 0x00FFFFFF));
                    c.drawLine(a[0], a[1], b[0], b[1], p);
                }
            }

            // velocity vector — where it will be in a minute
            double th = Math.toRadians(pl.track);
            // A ground speed of 300 kt is 5 NM per minute, so at scale 1 the vector is 5 / 60 ×
            // 440 ≈ 36.7 px.
            float vlen = (float) ((pl.gs / 60.0 / 60.0) * R);   // nm flown in one minute, as a fraction of the 60 NM radius
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f * scale); p.setColor((col & 0x00FFFFFF) | (110 << 24));
            c.drawLine(xy[0], xy[1], (float)(xy[0] + Math.sin(th) * vlen), (float)(xy[1] - Math.cos(th) * vlen), p);

            // the aircraft itself: a chevron rotated to its track
            c.save(); c.rotate((float) pl.track, xy[0], xy[1]);
            path.reset();
            // The selected plane's chevron is drawn at 11 px, the others at 8 px, before scale.
            float s = (sel ? 11 : 8) * scale;
            // The chevron is built pointing north and turned by the canvas rotation above; its
            // notched tail is at 0.35 s behind the centre.
            path.moveTo(xy[0], xy[1] - s);
            path.lineTo(xy[0] + s * 0.7f, xy[1] + s * 0.8f);
            path.lineTo(xy[0],           xy[1] + s * 0.35f);
            path.lineTo(xy[0] - s * 0.7f, xy[1] + s * 0.8f);
            path.close();
            f.setColor(col); f.setStyle(Paint.Style.FILL);
            c.drawPath(path, f);
            // Undoes the rotation before the ring and label math, which use screen axes.
            c.restore();

            // selection ring
            if (sel) {
                // Swings between 0 and 1 about every 1.9 s (2π × 300 ms).
                float pulse = (float)(0.5 + 0.5 * Math.sin(now / 300.0));
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f * scale);
                // Alpha runs from 90 to 210 in step with the radius, which runs from 20 to 24 px.
                p.setColor((ACCENT & 0x00FFFFFF) | ((int)(90 + 120 * pulse) << 24));
                c.drawCircle(xy[0], xy[1], (20 + pulse * 4) * scale, p);
            }
            // selected, pinned and Mangalore planes go first so their labels are placed first
            if (sel || pin || mang) labels.add(0, new Object[]{pl, xy, col, sel});
            else labels.add(new Object[]{pl, xy, col, sel});
        }
        // place labels, skipping any that would overlap one already placed;
        // selected and Mangalore labels are always drawn
        placed.clear();
        // Labels are placed in list order, and the selected, pinned and Mangalore entries were put
        // at the front. A label that overlaps an earlier box is dropped unless it is the selection
        // or Mangalore red; those are placed anyway and still block later labels.
        for (Object[] o : labels) {
            Feed.Plane pl = (Feed.Plane) o[0]; float[] xy = (float[]) o[1];
            int col = (Integer) o[2]; boolean sel = (Boolean) o[3];
            // Falls back to the upper-case hex when there is no callsign.
            String call = pl.call.length() > 0 ? pl.call : pl.hex.toUpperCase(Locale.US);
            // Box width uses the measured callsign width, with at least 40 px, so a short callsign
            // still covers the altitude line beneath it.
            float lw = measure(call, sel ? 17 : 13, sel ? MED : COND) + 4 * scale;
            RectF box = new RectF(xy[0] + 12 * scale, xy[1] - 18 * scale, xy[0] + 14 * scale + Math.max(lw, 40 * scale), xy[1] + 16 * scale);
            boolean clash = false;
            if (!sel && col != IXE_RED) for (RectF q : placed) if (RectF.intersects(q, box)) { clash = true; break; }
            if (clash) continue;
            placed.add(box);
            // Flight level in hundreds of feet, padded to three digits: 35000 ft gives "350" and
            // 800 ft gives "008". Negative altitude means on the ground.
            String alt = pl.alt < 0 ? "GND" : String.format(Locale.US, "%03d", pl.alt / 100);
            if (sel) {                                   // box the current selection
                f.setColor(0xCC05070A);
                c.drawRoundRect(box.left - 4 * scale, box.top - 2 * scale, box.right + 4 * scale, box.bottom + 2 * scale, 4 * scale, 4 * scale, f);
            }
            // Red labels stay red, the selection is full TEXT, and the rest are TEXT at 0xAA
            // alpha.
            text(c, call, xy[0] + 14 * scale, xy[1] - 4 * scale, sel ? 17 : 13, sel ? MED : COND, col == IXE_RED ? IXE_RED : (sel ? TEXT : (0xAA << 24) | (TEXT & 0x00FFFFFF)), Paint.Align.LEFT);
            // The arrow uses the same ±300 ft/min limits as the inbound and outbound counts.
            text(c, alt + (pl.vs > 300 ? " ↑" : pl.vs < -300 ? " ↓" : ""), xy[0] + 14 * scale, xy[1] + 13 * scale, 12, MONO, ((col & 0x00FFFFFF) | (0xC8 << 24)), Paint.Align.LEFT);
        }
        // Emptied here so the next frame's aircraft pass starts with no entries.
        labels.clear();

        // centre dot
        f.setColor(TEAL);
        // The feed centre, drawn last so it sits on top of everything else in the scope.
        c.drawCircle(X, Y, 3 * scale, f);
    }

    /**
     * Ground is a fixed grey; otherwise the colour blends from TEAL at 0 ft to SKY at 38000 ft and
     * above.
     */
    private static int altColor(int alt) {
        if (alt < 0) return 0xFF55606B;
        // Capped at 1, so anything above FL380 gets the same SKY as the legend's right end.
        float t = Math.min(alt / 38000f, 1f);
        return lerp(TEAL, SKY, t);
    }

    // ─── the clocks of the world ───────────────────────────────────────────
    private void drawCornerClocks(Canvas c, long now) {
        // Each clock's date is compared with Dubai's, not with the device's own date.
        Date d = new Date(now);
        String today = dubaiDay.format(d);
        float x = 64 * scale, y = 78 * scale;
        text(c, "WORLD", x, y - 34 * scale, 13, MED, DIM, Paint.Align.LEFT);
        for (int i = 0; i < 3; i++) {
            float cy2 = y + i * 64 * scale;
            // Dot colour: hours 6 to 17 local are day (ACCENT), the rest night (blue).
            int hr = Integer.parseInt(clockHour[i].format(d));
            boolean day = hr >= 6 && hr < 18;
            f.setColor(day ? ACCENT : 0xFF5B6CFF);
            c.drawCircle(x + 5 * scale, cy2 - 9 * scale, 4 * scale, f);
            text(c, CLOCKS[i][0], x + 20 * scale, cy2 - 2 * scale, 14, MED, MUTED, Paint.Align.LEFT);
            String day2 = clockDay[i].format(d);
            // A later yyyyMMdd string means that city is already on tomorrow, so "+1" is shown; an
            // earlier one shows "−1".
            String diff = day2.compareTo(today) > 0 ? "  +1" : day2.compareTo(today) < 0 ? "  \u22121" : "";
            text(c, clockTime[i].format(d), x + 20 * scale, cy2 + 28 * scale, 30, LIGHT, TEXT, Paint.Align.LEFT);
            if (diff.length() > 0) {
                // Places the day mark just right of the time, measured at the same size and
                // typeface.
                float tw = measure(clockTime[i].format(d), 30, LIGHT);
                text(c, diff.trim(), x + 26 * scale + tw, cy2 + 14 * scale, 13, MED, ACCENT, Paint.Align.LEFT);
            }
        }
    }

    private void drawStatus(Canvas c, long now, int n, int inb, int outb) {
        float x = 64 * scale, y = 1030 * scale;
        // Only the exact status text "Live" gets the pulsing teal dot; any other status is a solid
        // DEP-coloured dot.
        boolean live = "Live".equals(feed.status);
        float pulse = (float)(0.5 + 0.5 * Math.sin(now / 400.0));
        // Alpha runs from 120 to 255 over about 2.5 s (2π × 400 ms).
        f.setColor(live ? (TEAL & 0x00FFFFFF) | (((int)(120 + 135 * pulse)) << 24) : DEP);
        c.drawCircle(x + 5 * scale, y - 6 * scale, 5 * scale, f);
        // lastUpdate of 0 means no update yet, so the age part is left off; the max stops a
        // negative age when lastUpdate is ahead of now.
        String age = feed.lastUpdate == 0 ? "" : "  ·  " + Math.max(0, (now - feed.lastUpdate) / 1000) + "s ago";
        text(c, feed.status.toUpperCase(Locale.US) + "  ·  " + n + " AIRCRAFT  ·  " + inb + " ARRIVING  ·  " + outb + " DEPARTING" + age,
                x + 20 * scale, y, 14, MED, MUTED, Paint.Align.LEFT);
        // altitude key
        float kx = 820 * scale, kw = 140 * scale;
        // The legend gradient is cached and rebuilt only when scale changes, since its ends are
        // scaled positions.
        if (legendG == null || legendS != scale) { legendG = new LinearGradient(kx, 0, kx + kw, 0, TEAL, SKY, Shader.TileMode.CLAMP); legendS = scale; }
        f.setShader(legendG);
        rr.set(kx, y - 9 * scale, kx + kw, y - 5 * scale); c.drawRoundRect(rr, 2 * scale, 2 * scale, f); f.setShader(null);
        text(c, "FL380", kx + kw + 8 * scale, y - 2 * scale, 12, COND, DIM, Paint.Align.LEFT);
        f.setColor(IXE_RED);
        c.drawCircle(kx + kw + 66 * scale, y - 7 * scale, 5 * scale, f);
        text(c, "MANGALORE", kx + kw + 76 * scale, y - 2 * scale, 12, MED, IXE_RED, Paint.Align.LEFT);
    }

    // ─── the Dubai panel, top right ─────────────────────────────────────────
    private void drawDubai(Canvas c, long now) {
        Date d = new Date(now);
        float x = 1180 * scale, y = 66 * scale;
        text(c, "DUBAI", x, y, 14, MED, ACCENT, Paint.Align.LEFT);
        String time = dubaiTime.format(d);
        // Drawn 5 px left of the panel edge, so the big thin digits line up with the heading
        // above.
        text(c, time, x - 5 * scale, y + 104 * scale, 112, THIN, TEXT, Paint.Align.LEFT);
        float tw = measure(time, 112, THIN);
        // Seconds go just right of the measured hours and minutes, on the same baseline.
        text(c, dubaiSec.format(d), x + tw + 6 * scale, y + 104 * scale, 32, LIGHT, MUTED, Paint.Align.LEFT);
        text(c, dubaiDate.format(d).toUpperCase(Locale.US), x, y + 140 * scale, 14, MED, MUTED, Paint.Align.LEFT);

        Feed.Weather w = feed.weather;
        // Without weather the right column stays empty. Air quality is skipped too, because the
        // dust test also reads w.vis.
        if (!w.ok) return;
        text(c, Math.round(w.temp) + "°", 1860 * scale, y + 84 * scale, 56, THIN, TEXT, Paint.Align.RIGHT);
        text(c, sky(w.code).toUpperCase(Locale.US), 1860 * scale, y + 112 * scale, 13, MED, TEXT, Paint.Align.RIGHT);
        text(c, "HUM " + w.hum + "%  ·  WIND " + Math.round(w.wind) + " KM/H", 1860 * scale, y + 132 * scale, 12, MED, MUTED, Paint.Align.RIGHT);
        text(c, "☀ " + w.sunrise + "   ☾ " + w.sunset, 1860 * scale, y + 150 * scale, 12, MED, MUTED, Paint.Align.RIGHT);
        Feed.Air a = feed.air;
        if (!a.ok) return;
        // dust alert on heavy dust or visibility under 3 km
        boolean dust = a.dust > 150 || (w.vis >= 0 && w.vis < 3000);
        // 10000 or more shows whole kilometres; below that, one decimal. 5400 m gives round(54) /
        // 10.0 = "5.4 KM", and 12000 m gives "12 KM".
        String vis = w.vis >= 0 ? "  ·  VIS " + (w.vis >= 10000 ? Math.round(w.vis / 1000) + "" : Math.round(w.vis / 100) / 10.0 + "") + " KM" : "";
        text(c, dust ? "⚠  DUST ALERT  ·  DUST " + Math.round(a.dust) + " µG" + vis : "AQI " + a.aqi + "  ·  " + aqiWord(a.aqi) + vis,
                1860 * scale, y + 170 * scale, 12, MED, dust ? IXE_RED : aqiColor(a.aqi), Paint.Align.RIGHT);
    }

    // ─── arrivals / departures boards ──────────────────────────────────────
    static class Arr { Feed.Plane p; Feed.Route r; double dist; int eta; String status; int scol; }

    /**
     * Builds one board's arrival rows, keeping only planes whose known route ends at that board's
     * airport.
     */
    private List<Arr> arrivals(List<Feed.Plane> planes, int board) {
        List<Arr> out = new ArrayList<>();
        String code = AIRPORT_CODES[board];
        for (Feed.Plane pl : planes) {
            Feed.Route r = feed.route(pl.call);
            if (r == null || !code.equals(r.dest)) continue;       // only flights we KNOW land here
            Arr a = new Arr(); a.p = pl; a.r = r;
            double dn = distNm(AIRPORTS[board][0], AIRPORTS[board][1], pl.lat, pl.lon);
            // Distance in km (1 NM = 1.852 km); the status limits below are in km.
            a.dist = dn * 1.852;
            // Speed is floored at 140 kt, so slow or stopped planes never give a zero divisor or a
            // huge ETA.
            double gs = Math.max(pl.gs, 140) * 1.852;
            // Minutes to go, plus 3 while airborne. For example, 50 km at 250 kt (463 km/h) gives
            // 50 / 463 × 60 + 3 ≈ 9.5, which rounds to 10.
            a.eta = (int) Math.round((a.dist / gs) * 60 + (pl.alt > 0 ? 3 : 0));
            // on the ground, or below 300 ft within 6 km, counts as landed
            if (pl.alt < 0 || (pl.alt < 300 && a.dist < 6)) { a.status = "LANDED"; a.scol = 0xFF39E58C; a.eta = 0; }
            else if (a.dist < 8 && pl.alt < 2500)           { a.status = "LANDING"; a.scol = ACCENT; }
            else if (a.dist < 25 && pl.alt < 6000)          { a.status = "FINAL";   a.scol = ACCENT; }
            else if (a.dist < 90)                           { a.status = "APPROACH"; a.scol = TEXT; }
            else                                            { a.status = "EN ROUTE"; a.scol = MUTED; }
            // The status chain is tested top down and the first match wins: a plane 20 km out at
            // 4000 ft is FINAL, and one 60 km out at 10000 ft is APPROACH.
            out.add(a);
        }
        Collections.sort(out, new Comparator<Arr>() {
            // LANDED rows sink to the bottom; the rest run by ascending ETA, so the next arrival
            // comes first.
            public int compare(Arr a, Arr b) { boolean al = "LANDED".equals(a.status), bl = "LANDED".equals(b.status); if (al != bl) return al ? 1 : -1; return a.eta - b.eta; }
        });
        return out;
    }

    /** Flights whose route starts at DXB: on the ground, taking off, or already departed. */
    private List<Arr> departures(List<Feed.Plane> planes, long now) {
        // Here eta means minutes since departure: −1 on the ground, 0 at take-off, and positive
        // once departed.
        List<Arr> out = new ArrayList<>();
        for (Feed.Plane pl : planes) {
            Feed.Route r = feed.route(pl.call);
            // Only routes whose origin is exactly "DXB" are kept, whatever board index drawBoard
            // was given.
            if (r == null || !"DXB".equals(r.origin)) continue;
            Arr a = new Arr(); a.p = pl; a.r = r;
            a.dist = distNm(AIRPORTS[0][0], AIRPORTS[0][1], pl.lat, pl.lon) * 1.852;
            // On the ground within 8 km: faster than 8 kt is TAXIING, otherwise ON STAND. Below
            // 5000 ft within 20 km is TAKE-OFF. Everything else is DEPARTED, with minutes out as
            // distance over speed (floored at 250 kt) plus 2.
            if (pl.alt < 0 && a.dist < 8)      { a.status = pl.gs > 8 ? "TAXIING" : "ON STAND"; a.scol = pl.gs > 8 ? ACCENT : MUTED; a.eta = -1; }
            else if (pl.alt < 5000 && a.dist < 20) { a.status = "TAKE-OFF"; a.scol = 0xFF39E58C; a.eta = 0; }
            else { double gs = Math.max(pl.gs, 250) * 1.852; a.eta = (int) Math.round((a.dist / gs) * 60 + 2); a.status = "DEPARTED"; a.scol = 0xFF39E58C; }
            out.add(a);
        }
        Collections.sort(out, new Comparator<Arr>() {
            // Ascending eta puts planes on the ground first, then take-offs, then the longest-gone
            // last.
            public int compare(Arr a, Arr b) { return a.eta - b.eta; }
        });
        return out;
    }

    private float drawBoard(Canvas c, long now, List<Feed.Plane> planes, int board, float y, int rows, String airport, boolean dep) {
        // Each row's stride is 38 px, and the painted row is 4 px shorter, which leaves the gap.
        float x = 1180 * scale, x2 = 1860 * scale, rowH = 38 * scale;
        // board picks the airport for arrivals only.
        List<Arr> list = dep ? departures(planes, now) : arrivals(planes, board);

        // header
        f.setColor(FIDS_HEAD);
        rr.set(x, y, x2, y + 34 * scale); c.drawRoundRect(rr, 4 * scale, 4 * scale, f);
        text(c, dep ? "DEPARTURES" : "ARRIVALS", x + 14 * scale, y + 23 * scale, 15, MED, FIDS_YEL, Paint.Align.LEFT);
        text(c, AIRPORT_CODES[board] + "  ·  " + airport, x + (dep ? 160 : 130) * scale, y + 23 * scale, 13, MED, MUTED, Paint.Align.LEFT);
        text(c, list.size() + (dep ? " OUTBOUND" : " INBOUND"), x2 - 14 * scale, y + 23 * scale, 12, MED, DIM, Paint.Align.RIGHT);
        // Moves below the 34 px header bar, then below the column titles.
        y += 40 * scale;
        text(c, "TIME",   x + 14 * scale,  y + 12 * scale, 11, MED, DIM, Paint.Align.LEFT);
        text(c, "FLIGHT", x + 100 * scale, y + 12 * scale, 11, MED, DIM, Paint.Align.LEFT);
        text(c, dep ? "TO" : "FROM", x + 240 * scale, y + 12 * scale, 11, MED, DIM, Paint.Align.LEFT);
        text(c, "STATUS", x2 - 14 * scale, y + 12 * scale, 11, MED, DIM, Paint.Align.RIGHT);
        y += 20 * scale;

        // With no rows, shows Loading… before the first update and Matching routes… after it.
        if (list.isEmpty()) {
            text(c, feed.lastUpdate == 0 ? "Loading…" : "Matching routes…", x + 14 * scale, y + 26 * scale, 18, LIGHT, DIM, Paint.Align.LEFT);
            // Still reserves the full row height, so the layout below does not jump when rows
            // appear.
            return y + rows * rowH;
        }
        // All row backgrounds are painted even when there are fewer flights, so the board keeps
        // its size.
        for (int i = 0; i < rows; i++) {
            float ry = y + i * rowH;
            f.setColor(i % 2 == 0 ? FIDS_ROW : FIDS_ROW2);
            rr.set(x, ry, x2, ry + rowH - 4 * scale); c.drawRoundRect(rr, 3 * scale, 3 * scale, f);
            if (i >= list.size()) continue;
            Arr a = list.get(i);
            boolean mang = a.r.mangalore;
            int fc = mang ? IXE_RED : FIDS_YEL;        // every flight yellow, Mangalore red
            // A Mangalore row gets a red tint over its background and a 4 px red bar at its left
            // edge.
            if (mang) { f.setColor(0x33FF3B3B); c.drawRoundRect(rr, 3 * scale, 3 * scale, f); f.setColor(IXE_RED); c.drawRect(x, ry, x + 4 * scale, ry + rowH - 4 * scale, f); }
            float ty = ry + 25 * scale;
            // Departures show now minus eta minutes, an estimated time out; arrivals show now plus
            // eta. LANDED and on-stand rows show "--:--".
            String time = dep
                ? (a.eta < 0 ? "--:--" : hhmm.format(new Date(now - a.eta * 60000L)))   // time OUT for departures
                : ("LANDED".equals(a.status) ? "--:--" : hhmm.format(new Date(now + a.eta * 60000L)));
            text(c, time, x + 14 * scale, ty, 20, MONO, fc, Paint.Align.LEFT);
            // Uses the published flight number when there is one, otherwise the callsign.
            text(c, a.r.flightNo.length() > 0 ? a.r.flightNo : a.p.call, x + 100 * scale, ty, 20, MONO, fc, Paint.Align.LEFT);
            // origin or destination, whichever this board is about
            String other = dep ? (a.r.to.length() > 0 ? a.r.to : a.r.dest) : (a.r.from.length() > 0 ? a.r.from : a.r.origin);
            // Prefers the city name and falls back to the airport code on the route.
            String city = other.toUpperCase(Locale.US);
            // Names longer than 17 characters are cut to 16 plus an ellipsis, keeping the STATUS
            // column clear.
            if (city.length() > 17) city = city.substring(0, 16) + "…";
            text(c, city, x + 240 * scale, ty, 18, COND, mang ? IXE_RED : TEXT, Paint.Align.LEFT);
            // detect every status change once and animate it as a flip
            String key = a.p.hex;
            // Keyed by plane hex, so the same plane on both boards shares one entry.
            String prev = lastStatus.get(key);
            if (prev == null || !prev.equals(a.status)) {
                // Both maps are wiped once past 400 entries, so they cannot grow without bound;
                // after a wipe every plane's next status is a first sighting.
                if (lastStatus.size() > 400) { lastStatus.clear(); flipAt.clear(); }
                lastStatus.put(key, a.status);
                // A first sighting is stored without a flip, so statuses do not all animate when
                // the board first fills.
                if (prev != null) flipAt.put(key, now);
            }
            Long ft = flipAt.get(key);
            // 1 − elapsed × 2 / 450, made positive, runs 1 → 0 → 1 over 450 ms: at 225 ms it is 0,
            // clamped below to 0.05.
            float flip = (ft != null && now - ft < 450) ? Math.abs(1f - (now - ft) * 2 / 450f) : 1f;   // squash 1→0→1
            // Arrival statuses other than LANDED carry the ETA in minutes, such as "FINAL  7'".
            String st = dep ? a.status : a.status + ("LANDED".equals(a.status) ? "" : "  " + a.eta + "'");
            // LANDING and TAKE-OFF blink at 500 ms intervals, to a faded 0x78 alpha.
            boolean af = ("LANDING".equals(a.status) || "TAKE-OFF".equals(a.status)) && (now / 500) % 2 == 0;
            c.save();
            // Squashes vertically about the row's middle at the right edge, so the text flips in
            // place.
            c.scale(1f, Math.max(0.05f, flip), x2, ry + (rowH - 4 * scale) / 2f);
            text(c, st, x2 - 14 * scale, ty, 17, MED, af ? (a.scol & 0x00FFFFFF) | (0x78 << 24) : (mang ? IXE_RED : a.scol), Paint.Align.RIGHT);
            c.restore();
        }
        return y + rows * rowH;
    }

    // ─── the selected / pinned flight card ─────────────────────────────────
    private void drawCard(Canvas c, long now, float y) {
        // Shares its columns with the boards so the card lines up under them.
        float x = 1180 * scale, x2 = 1860 * scale;
        String pin = feed.pinnedCall();
        // The selection comes first; the pinned plane from the Feed is shown only when nothing is
        // selected.
        Feed.Plane p = selected();                    // what the remote is pointing at
        if (p == null) p = feed.pinned;
        // With neither a selection nor a pinned plane, the card is only a waiting line.
        if (p == null) { text(c, "Scanning the sky over Dubai…", x, y + 40 * scale, 24, LIGHT, MUTED, Paint.Align.LEFT); return; }

        Feed.Route r = feed.route(p.call);
        boolean mang = r != null && r.mangalore;
        // The label reads PINNED only when the card's plane is the pinned callsign; selecting
        // another plane shows it as SELECTED or MANGALORE.
        boolean pinned = pin.length() > 0 && pin.equals(p.call);
        // one card, two jobs: what you are steering at, and what you have fixed on
        f.setColor(RING); c.drawRect(x, y - 18 * scale, x2, y - 17 * scale, f);
        String label = pinned ? "●  PINNED FLIGHT" : mang ? "●  MANGALORE FLIGHT" : "SELECTED FLIGHT";
        text(c, label, x, y, 12, MED, mang ? IXE_RED : pinned ? ACCENT : DIM, Paint.Align.LEFT);

        // Shown large; the upper-case hex stands in when there is no callsign.
        String call = p.call.length() > 0 ? p.call : p.hex.toUpperCase(Locale.US);
        text(c, call, x - 2 * scale, y + 52 * scale, 50, LIGHT, mang ? IXE_RED : TEXT, Paint.Align.LEFT);

        // route, big, on the right
        if (r != null && r.codes.length() > 0) {
            // The route codes are set right-aligned in large type, with city names under them.
            text(c, r.codes, x2, y + 50 * scale, 38, LIGHT, mang ? IXE_RED : ACCENT, Paint.Align.RIGHT);
            text(c, (r.from + "  →  " + r.to).toUpperCase(Locale.US),
                 x2, y + 76 * scale, 12, MED, MUTED, Paint.Align.RIGHT);
        } else {
            // A null route reads as still loading; a route with empty codes reads as not
            // published.
            text(c, r == null ? "Route loading…" : "Route not published", x2, y + 46 * scale, 18, LIGHT, DIM, Paint.Align.RIGHT);
        }

        // Callsigns under three characters, or with a prefix not in AIRLINES, show as Private /
        // unlisted.
        String airline = p.call.length() >= 3 ? AIRLINES.get(p.call.substring(0, 3)) : null;
        double dg = distNm(AIRPORTS[0][0], AIRPORTS[0][1], p.lat, p.lon);
        // Joins the flight number, airline, type, registration and distance from DXB, leaving out
        // each empty part. The distance is shown only when p.at is non-zero.
        String sub = (r != null && r.flightNo.length() > 0 ? r.flightNo + "  ·  " : "")
                + (airline == null ? "Private / unlisted" : airline)
                + (p.type.length() > 0 ? "  ·  " + p.type : "")
                + (p.reg.length() > 0 ? "  ·  " + p.reg : "")
                + (p.at != 0 ? "  ·  " + Math.round(dg * 1.852) + " km from DXB" : "");
        text(c, sub, x, y + 80 * scale, 15, REG, MUTED, Paint.Align.LEFT);

        // altitude, speed, heading and vertical rate; under 100 ft/min reads as level
        String[][] cells = { {"ALTITUDE",  p.alt < 0 ? "GROUND" : "FL" + String.format(Locale.US, "%03d", p.alt / 100)},
                             {"SPEED",     Math.round(p.gs) + " KT"},
                             {"HEADING",   Math.round(p.track) + "°"},
                             {"VERTICAL",  Math.abs(p.vs) < 100 ? "LEVEL" : (p.vs > 0 ? "↑ " : "↓ ") + String.format(Locale.US, "%,d", Math.abs(p.vs))} };
        // Four fixed 170 px columns from the left edge of the card.
        float cw = 170 * scale;
        for (int i = 0; i < 4; i++) {
            float cx2 = x + i * cw;
            text(c, cells[i][0], cx2, y + 112 * scale, 11, MED, DIM, Paint.Align.LEFT);
            // Only the VERTICAL cell changes colour, using the same ±300 ft/min limits as the
            // radar arrows.
            int vc = (i == 3) ? (p.vs > 300 ? DEP : p.vs < -300 ? ARR : TEXT) : TEXT;
            text(c, cells[i][1], cx2, y + 144 * scale, 26, LIGHT, vc, Paint.Align.LEFT);
        }
    }

    private void drawHints(Canvas c) {
        String pin = feed.pinnedCall();
        // The OK action reads PIN / UNPIN while something is pinned, otherwise PIN.
        String h = "◀ ▶  BROWSE      OK  " + (pin.length() > 0 ? "PIN / UNPIN" : "PIN") + "      BACK  EXIT";
        text(c, h, 1860 * scale, 1030 * scale, 12, MED, DIM, Paint.Align.RIGHT);
    }

    // ─── rates ticker ──────────────────────────────────────────────────────
    private void drawTicker(Canvas c, long now) {
        // Draws a pill of rate segments that scrolls left forever, tiled so the strip never shows
        // a gap.
        Feed.Fx fx = feed.fx;
        float L = 300 * scale, R = 1100 * scale, T = 30 * scale, B = 64 * scale, cy = 53 * scale;

        // a pill behind the rates
        f.setColor(0xFF0B1118); rr.set(L, T, R, B);
        c.drawRoundRect(rr, 17 * scale, 17 * scale, f);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1 * scale); p.setColor(RING);
        c.drawRoundRect(rr, 17 * scale, 17 * scale, p);

        // Until the exchange rates arrive only a centred placeholder is shown; the BTC figures
        // wait with them.
        if (!fx.ok) { text(c, "LOADING RATES…", (L + R) / 2, cy, 13, MED, DIM, Paint.Align.CENTER); return; }

        // each rate carries its daily change: green up, red down, grey level
        String p1 = pct(fx.aedInr, fx.prevAedInr), p2 = pct(fx.inrUsd, fx.prevInrUsd);
        // The arrow that pct puts in the string picks the colour: green up, red down, grey level
        // or empty.
        int d1 = p1.contains("▲") ? 0xFF39E58C : p1.contains("▼") ? IXE_RED : MUTED;
        int d2 = p2.contains("▲") ? 0xFF39E58C : p2.contains("▼") ? IXE_RED : MUTED;

        // BTC with its 24h change
        double bu = feed.btcUsd, bc = feed.btcChg24;
        // A price of zero or less shows a dash, and its change is left out.
        String bp = bu > 0 ? "$" + String.format(Locale.US, "%,.0f", bu) : "—";
        String bd = bu > 0 ? (bc >= 0 ? "  ▲ " : "  ▼ ") + String.format(Locale.US, "%.2f%% 24H", Math.abs(bc)) : "";
        // A change of exactly zero counts as up and is green.
        int db = bc >= 0 ? 0xFF39E58C : IXE_RED;

        String sep = "        ◆        ";
        // text, colour, typeface and size per segment, so the percentage can carry its own colour
        String[] s = {
            "AED → INR   ", String.format(Locale.US, "%.4f", fx.aedInr), p1,      sep,
            "INR → USD   ", String.format(Locale.US, "%.6f", fx.inrUsd), p2,      sep,
            "BTC → USD   ", bp, bd,                                               sep,
            "1 AED = " + String.format(Locale.US, "%.2f", fx.aedInr) + " ₹   ·   100 ₹ = $"
                + String.format(Locale.US, "%.2f", fx.inrUsd * 100),              sep,
            "FX DAILY · EXCHANGERATE-API · BTC · COINGECKO · " + fx.date.toUpperCase(Locale.US), sep };
        // s, col, tf and sz are parallel arrays of 16 entries; segment i is drawn with col[i],
        // tf[i] and sz[i], so all four must stay the same length.
        int[] col = { MUTED, TEXT, d1, DIM, MUTED, TEXT, d2, DIM, ACCENT, TEXT, db, DIM, MUTED, DIM, DIM, DIM };
        Typeface[] tf = { MED, REG, MED, REG, MED, REG, MED, REG, MED, REG, MED, REG, MED, REG, MED, REG };
        float[] sz = { 13, 20, 13, 10, 13, 20, 13, 10, 13, 20, 13, 10, 13, 10, 11, 10 };

        // A measuring pass with draw false gives the width of one full cycle of segments.
        float w = drawSegs(c, s, col, tf, sz, 0, 0, false);
        // Moves 45 px per second at scale 1, wrapped by the cycle width, so the offset stays in
        // [0, w).
        float scroll = (float)(now / 1000.0 * 45 * scale % w);
        c.save(); c.clipRect(L + 18 * scale, T, R - 18 * scale, B);
        float x = L + 18 * scale - scroll;
        // Starts one cycle left by the scroll offset and repeats the cycle until the clip's right
        // side is covered.
        while (x < R) { drawSegs(c, s, col, tf, sz, x, cy, true); x += w; }
        c.restore();
    }

    // draws (or only measures) every segment at its own size, colour and typeface; returns the end x
    private float drawSegs(Canvas c, String[] s, int[] col, Typeface[] tf, float[] sz, float x, float y, boolean draw) {
        // Measuring uses the same letter spacing text() applies, 0.08 below size 20, so the width
        // matches what is drawn.
        for (int i = 0; i < s.length; i++) {
            if (draw) text(c, s[i], x, y, sz[i], tf[i], col[i], Paint.Align.LEFT);
            // Set after text(), because text() resets letter spacing to 0 once it has drawn.
            p.setLetterSpacing(sz[i] < 20 ? 0.08f : 0f);
            p.setTypeface(tf[i]); p.setTextSize(sz[i] * scale);
            x += p.measureText(s[i]);
            p.setLetterSpacing(0f);
        }
        return x;
    }

    // percent change against the previous value: an up or down triangle, or a
    // grey square when there is no move at all
    private static String pct(double now, double prev) {
        // A missing or non-positive previous value gives an empty string, and the caller then
        // shows grey.
        if (prev <= 0) return "";
        double p = (now - prev) / prev * 100;
        // Moves under 0.005% would print as 0.00%, so they are shown as level. Example: 100 →
        // 100.5 gives "  ▲ 0.50%".
        if (Math.abs(p) < 0.005) return "  ■ 0.00%";
        return (p > 0 ? "  ▲ " : "  ▼ ") + String.format(Locale.US, "%.2f%%", Math.abs(p));
    }

    /**
     * The altitude legend's gradient and the scale it was built at; drawStatus compares the two
     * each frame.
     */
    private LinearGradient legendG; private float legendS;

    // ─── today's prayer times ──────────────────────────────────────────────
    private void drawDayStrip(Canvas c, long now) {
        // Uses the six entries of Day.NAMES and of the today and tomorrow arrays, each holding
        // millisecond times.
        Feed.Day day = feed.day;
        float x = 64 * scale, y = 770 * scale;
        text(c, "PRAYER  ·  DUBAI", x, y, 13, MED, DIM, Paint.Align.LEFT);
        if (!day.ok) { text(c, "Loading…", x, y + 30 * scale, 16, LIGHT, DIM, Paint.Align.LEFT); return; }

        text(c, day.hijri.toUpperCase(Locale.US), x, y + 20 * scale, 11, COND, DIM, Paint.Align.LEFT);

        // which of today's times is still ahead — that one is the countdown
        int next = -1; long nextAt = 0;
        // The first time still ahead of now becomes the highlighted one and the countdown target.
        for (int i = 0; i < 6; i++) if (day.today[i] > now) { next = i; nextAt = day.today[i]; break; }
        boolean tmr = false;
        // When every time today has passed, the list switches to tomorrow and counts down to its
        // first entry.
        if (next < 0) { next = 0; nextAt = day.tomorrow[0]; tmr = true; }

        float ry = y + 52 * scale;
        for (int i = 0; i < 6; i++) {
            long t = tmr ? day.tomorrow[i] : day.today[i];
            boolean hit = (i == next);
            // Times before now are dimmed only on today's list; on tomorrow's list none are past.
            boolean past = !tmr && t <= now;
            int col = hit ? ACCENT : past ? DIM : TEXT;
            if (hit) { f.setColor(ACCENT); c.drawCircle(x + 4 * scale, ry - 6 * scale, 4 * scale, f); }
            text(c, Feed.Day.NAMES[i].toUpperCase(Locale.US), x + 16 * scale, ry, 12, MED, hit ? ACCENT : past ? DIM : MUTED, Paint.Align.LEFT);
            text(c, prayerFmt.format(new Date(t)), x + 170 * scale, ry, 19, hit ? REG : LIGHT, col, Paint.Align.RIGHT);
            ry += 27 * scale;
        }
        // countdown to the next prayer
        long mins = Math.max(0, nextAt - now) / 60000;
        // 95 minutes gives "1H 35M" and 42 gives "42 MIN"; the max keeps the count from going
        // below zero.
        String cd = (mins >= 60 ? (mins / 60) + "H " + String.format(Locale.US, "%02d", mins % 60) + "M" : mins + " MIN");
        text(c, Feed.Day.NAMES[next].toUpperCase(Locale.US) + (tmr ? " TOMORROW" : "") + " IN " + cd,
             x + 16 * scale, ry + 6 * scale, 12, MED, ACCENT, Paint.Align.LEFT);
    }

    // ─── paint helpers ─────────────────────────────────────────────────────
    private void text(Canvas c, String s, float x, float y, float size, Typeface tf, int col, Paint.Align a) {
        // Sets every text setting on the shared paint, since strokes and measurements elsewhere
        // change it. Sizes under 20 get 0.08 em letter spacing.
        p.setStyle(Paint.Style.FILL); p.setTypeface(tf); p.setTextSize(size * scale);
        p.setColor(col); p.setTextAlign(a); p.setLetterSpacing(size < 20 ? 0.08f : 0f);
        c.drawText(s, x, y, p);
        // Reset so the next user of p does not inherit the spacing.
        p.setLetterSpacing(0f);
    }
    private float measure(String s, float size, Typeface tf) {
        // Measures with letter spacing 0, whatever the size.
        p.setTypeface(tf); p.setTextSize(size * scale); p.setLetterSpacing(0f);
        return p.measureText(s);
    }

    /**
     * Blends each RGB channel separately and forces full alpha. Example: TEAL to SKY at t = 0.5
     * gives red 46 + (169 − 46) × 0.5 = 107.5, which truncates to 107.
     */
    static int lerp(int a, int b, float t) {
        int ra = (a >> 16) & 0xFF, ga = (a >> 8) & 0xFF, ba = a & 0xFF;
        int rb = (b >> 16) & 0xFF, gb = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000 | ((int)(ra + (rb - ra) * t) << 16) | ((int)(ga + (gb - ga) * t) << 8) | (int)(ba + (bb - ba) * t);
    }

    /**
     * Replaces the alpha byte after clamping the new value to 0…255.
     */
    static int withAlpha(int col, int a) { return (col & 0x00FFFFFF) | (Math.max(0, Math.min(255, a)) << 24); }
    /**
     * Bands: up to 50 teal, up to 100 plain text, up to 150 amber, above that red.
     */
    static int aqiColor(int a) { return a <= 50 ? TEAL : a <= 100 ? TEXT : a <= 150 ? ACCENT : IXE_RED; }
    /**
     * A negative index means no reading. The bands are 50, 100, 150 and 200, with VERY UNHEALTHY
     * above 200.
     */
    static String aqiWord(int a) {
        if (a < 0) return "AIR —";
        if (a <= 50) return "GOOD AIR"; if (a <= 100) return "MODERATE";
        if (a <= 150) return "SENSITIVE GROUPS"; if (a <= 200) return "UNHEALTHY"; return "VERY UNHEALTHY";
    }
    /**
     * Maps numeric weather codes to words by range, checked in ascending order: 45 gives Haze /
     * fog, 61 gives Rain, and anything above 82 gives Thunderstorm.
     */
    static String sky(int code) {
        if (code == 0) return "Clear sky";
        if (code <= 2) return "Partly cloudy";
        if (code == 3) return "Overcast";
        if (code <= 48) return "Haze / fog";
        if (code <= 57) return "Drizzle";
        if (code <= 67) return "Rain";
        if (code <= 77) return "Snow";
        if (code <= 82) return "Showers";
        return "Thunderstorm";
    }
}
