/*
 * Draws a remote-controlled dashboard on a single Android View. It has four screens: a rotating
 * headline wall, a per-desk news screen around a spinning globe, a holdings grid and a Dubai gold
 * screen. A scrolling ticker, a screen chooser and a full-range chart overlay sit on top of these.
 * onKey changes the selection fields (screen, desk, story, hero, tile, picker, chartQ) and
 * persists screen and desk to SharedPreferences. onDraw reads those fields, paints the chosen
 * screen, then the top bar, ticker and any overlay, and schedules its own next repaint. All layout
 * uses 1920-wide design units multiplied by the scale s, and every helper reuses the shared paint,
 * fill, rect and path objects.
 */
package ae.lormevo.pulse;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * PULSE — single-canvas dashboard.
 * Screens: WALL (focal story) · NEWS (wire + globe) · PORTFOLIO · GOLD.
 * Keys: 1/2/3/4 or colour buttons jump; channel up/down cycle; OK acts; MENU or BACK picks a screen.
 */
public class PulseView extends View {

    /**
     * ARGB colours shared by every screen. alphaC rescales their top byte for fades, so each
     * constant's alpha is the most a fade can reach.
     */
    static final int ACC = 0xFF38E1FF;
    static final int BG = 0xFF04060B;
    static final int DIM = 0xFF46505F;
    static final int DOWN = 0xFFFF4D6A;
    static final int GOLD = 0xFFFFC857;
    static final int LINE = 0x1AFFFFFF;
    static final int MUTED = 0xFF8A96A8;
    static final int PANEL = 0xFF0A0F18;
    static final int TEXT = 0xFFF3F6FA;
    static final int UP = 0xFF2EE59D;
    static final int WARC = 0xFFFF3B4E;

    /**
     * data supplies stories, quotes, holdings, portfolio totals and gold prices. globe renders the
     * news sphere. prefs keeps the last screen and desk so the constructor can restore them.
     */
    private final Data data; private final Globe globe; private final SharedPreferences prefs;
    private int screen;                 // 0 Wall 1 News 2 Portfolio 3 Gold
    private int desk;                   // news desk
    /**
     * Grows without bound under DPAD_RIGHT and the 15 s auto-advance; every read takes it modulo
     * the current desk list size.
     */
    private int story;                  // selected story index within desk
    /**
     * While true, onKey routes every key to the chooser and onDraw paints pickerOverlay last,
     * above everything else.
     */
    private boolean picker;             // MENU screen chooser up
    /**
     * Index 0..3 into SCREENS, set to the current screen each time the chooser opens.
     */
    private int pickSel;

    /**
     * Index order matches the screen values, the 1–4 and colour keys, and the icon kinds drawn in
     * the chooser.
     */
    final static String[] SCREENS = {"WALL", "NEWS", "PORTFOLIO", "GOLD"};
    final static String[] SCREEN_SUB = {"Everything at a glance", "Live globe · seven desks",
        "Your holdings, live", "Dubai gold per gram"};

    // Full chart overlay, opened with OK on a holding tile or the gold screen
    private Data.Quote chartQ; private int chartRange; // 0 1d 1 5d 2 1mo 3 1y
    /**
     * chartRange indexes both arrays: RANGES is the argument passed to data.history, and RANGE_LBL
     * is the pill text in the same order.
     */
    final static String[] RANGES = {"1d", "5d", "1mo", "1y"};
    final static String[] RANGE_LBL = {"1 DAY", "5 DAYS", "1 MONTH", "1 YEAR"};
    /**
     * chartData stays null while a fetch is running, which the overlay shows as LOADING. chartFor
     * holds the symbol plus range of the newest request, so the loader thread can drop results for
     * a chart no longer wanted.
     */
    private float[] chartData; private String chartFor = "";

    public PulseView(Context ctx, Data d, Globe g, SharedPreferences p) {
        // Focusable so the view receives remote keys; the background colour matches the backdrop
        // drawn on each frame.
        super(ctx); data = d; globe = g; prefs = p;
        setFocusable(true); setFocusableInTouchMode(true); setBackgroundColor(BG);
        // Both the clock and the date use Dubai time, whatever the device zone is.
        TimeZone dxb = TimeZone.getTimeZone("Asia/Dubai");
        hm.setTimeZone(dxb); dayFmt.setTimeZone(dxb);
        // Restores the last screen and desk; story, hero and tile always start at zero.
        screen = p.getInt("screen", 0); desk = p.getInt("desk", 0);
    }

    /** Schedule the next repaint only if the dashboard is actually visible. */
    void nextFrame(long ms) {
        // Cancelling first keeps at most one tick pending. When the view is hidden or detached
        // nothing is posted, so the repaint loop stops until onWindowVisibilityChanged invalidates
        // again.
        removeCallbacks(frameTick);
        if (getWindowVisibility() == VISIBLE && isAttachedToWindow()) postDelayed(frameTick, ms);
    }
    /**
     * Only invalidates. The repaint it causes reaches onDraw, which calls nextFrame again, and
     * that closes the loop.
     */
    private final Runnable frameTick = new Runnable() { public void run() { invalidate(); } };
    private boolean shownNow = true;
    @Override protected void onWindowVisibilityChanged(int v) { super.onWindowVisibilityChanged(v);
        // Becoming visible restarts the loop with a single invalidate; becoming hidden drops any
        // queued tick.
        shownNow = v == VISIBLE; if (shownNow) invalidate(); else removeCallbacks(frameTick); }
    /**
     * Drops a queued tick so frameTick does not fire after the view has left the window.
     */
    @Override protected void onDetachedFromWindow() { removeCallbacks(frameTick); super.onDetachedFromWindow(); }

    /**
     * Any screen change closes the chooser and stores the new screen, so it comes back on the next
     * launch.
     */
    private void go(int s) { screen = s; picker = false; prefs.edit().putInt("screen", s).apply(); invalidate(); }

    /**
     * Keys are checked in a fixed order: the open chooser takes every key, then the chart overlay,
     * then MENU/BACK opening the chooser, then the number, colour and channel keys, and last the
     * keys for the current screen. True means the key was consumed. False leaves it to the caller;
     * that happens for BACK inside the chooser, for unhandled keys, and for unhandled portfolio
     * keys.
     */
    public boolean onKey(int c) {
        if (picker) {
            switch (c) {
                // Adding 3 modulo 4 steps back one with wrap-around: from 0 it gives 3.
                case KeyEvent.KEYCODE_DPAD_LEFT: pickSel = (pickSel + 3) % 4; return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT: pickSel = (pickSel + 1) % 4; return true;
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: go(pickSel); return true;
                // BACK is not consumed while the chooser is already up, so a second BACK reaches
                // the caller, as the chooser's hint line says.
                case KeyEvent.KEYCODE_BACK: return false;
                case KeyEvent.KEYCODE_MENU: picker = false; return true;
            }
            return true;
        }
        // While a chart is open, left and right change the range and refetch. OK, ENTER or BACK
        // close the chart by clearing chartQ, and all other keys are swallowed.
        if (chartQ != null) { // full chart screen
            switch (c) {
                case KeyEvent.KEYCODE_DPAD_LEFT: chartRange = (chartRange + 3) % 4; loadChart(); return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT: chartRange = (chartRange + 1) % 4; loadChart(); return true;
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_BACK: chartQ = null; return true;
            }
            return true;
        }
        // MENU and BACK both open the chooser with the current screen preselected.
        if (c == KeyEvent.KEYCODE_MENU || c == KeyEvent.KEYCODE_BACK) { picker = true; pickSel = screen; return true; }
        switch (c) {
            case KeyEvent.KEYCODE_1: case KeyEvent.KEYCODE_PROG_RED: go(0); return true;
            case KeyEvent.KEYCODE_2: case KeyEvent.KEYCODE_PROG_GREEN: go(1); return true;
            case KeyEvent.KEYCODE_3: case KeyEvent.KEYCODE_PROG_YELLOW: go(2); return true;
            case KeyEvent.KEYCODE_4: case KeyEvent.KEYCODE_PROG_BLUE: go(3); return true;
            // Steps back with wrap-around, the same as the chooser: from screen 0 it goes to 3.
            case KeyEvent.KEYCODE_CHANNEL_DOWN: go((screen + 3) % 4); return true;
            case KeyEvent.KEYCODE_CHANNEL_UP: go((screen + 1) % 4); return true;
        }
        switch (screen) {
            case 1: { // news: L/R story · up/down desk
                // Resetting storyAt restarts both the 15 s auto-advance and the 450 ms fade-in of
                // the new story.
                if (c == KeyEvent.KEYCODE_DPAD_RIGHT) { story++; storyAt = System.currentTimeMillis(); return true; }
                if (c == KeyEvent.KEYCODE_DPAD_LEFT) { story = Math.max(0, story - 1); storyAt = System.currentTimeMillis(); return true; }
                // Changing desk wraps around data.desks, goes back to the desk's first story and
                // persists the desk.
                if (c == KeyEvent.KEYCODE_DPAD_DOWN) { desk = (desk + 1) % data.desks.length; story = 0; storyAt = System.currentTimeMillis(); prefs.edit().putInt("desk", desk).apply(); return true; }
                if (c == KeyEvent.KEYCODE_DPAD_UP) { desk = (desk + data.desks.length - 1) % data.desks.length; story = 0; storyAt = System.currentTimeMillis(); prefs.edit().putInt("desk", desk).apply(); return true; }
                break;
            }
            case 0: // wall: L/R step the hero story, OK opens it on the news screen
                // hero only grows or clamps at 0; the wall reads it modulo the top list, and
                // heroAt restarts its 12 s timer.
                if (c == KeyEvent.KEYCODE_DPAD_RIGHT) { hero++; heroAt = System.currentTimeMillis(); return true; }
                if (c == KeyEvent.KEYCODE_DPAD_LEFT) { hero = Math.max(0, hero - 1); heroAt = System.currentTimeMillis(); return true; }
                if (c == KeyEvent.KEYCODE_DPAD_CENTER || c == KeyEvent.KEYCODE_ENTER) {
                    // Uses the same hero modulo size that the wall draws, finds the desk by name
                    // and the story's index in it. If no desk name matches, desk and story keep
                    // their old values, but the news screen still opens.
                    List<Data.Story> top = topList();
                    if (!top.isEmpty()) { // lands on the story shown right now
                        Data.Story s = top.get(hero % top.size());
                        for (int i = 0; i < data.desks.length; i++) if (data.desks[i].name.equals(s.desk)) { desk = i; story = indexIn(data.desks[i], s); }
                        storyAt = System.currentTimeMillis(); go(1);
                    }
                    return true;
                }
                break;
            case 2: { // portfolio: tile grid, OK opens full chart
                // The grid has five columns, so up and down step by 5. Example: with 12 holdings
                // and tile 8, DOWN gives min(11, 13) = 11. With no holdings, RIGHT and DOWN give
                // -1, which markets clamps back to 0 on the next draw.
                int size = data.holdings.size();
                if (c == KeyEvent.KEYCODE_DPAD_RIGHT) { tile = Math.min(size - 1, tile + 1); return true; }
                if (c == KeyEvent.KEYCODE_DPAD_LEFT) { tile = Math.max(0, tile - 1); return true; }
                if (c == KeyEvent.KEYCODE_DPAD_DOWN) { tile = Math.min(size - 1, tile + 5); return true; }
                if (c == KeyEvent.KEYCODE_DPAD_UP) { tile = Math.max(0, tile - 5); return true; }
                if (c == KeyEvent.KEYCODE_DPAD_CENTER || c == KeyEvent.KEYCODE_ENTER) {
                    // The tile index is resolved against sortedHoldings, the same order markets
                    // draws, so the chart matches the highlighted tile.
                    List<Data.Holding> ord = sortedHoldings(); if (tile < ord.size()) { chartQ = ord.get(tile).q(); chartRange = 0; loadChart(); }
                    return true;
                }
                return false;
            }
            // OK on the gold screen opens the gold quote at range 2 (1mo), matching the panel's
            // label. The key is consumed even if the quote is missing.
            case 3: if (c == KeyEvent.KEYCODE_DPAD_CENTER || c == KeyEvent.KEYCODE_ENTER) { Data.Quote gq = data.bySym.get("GC=F"); if (gq != null) { chartQ = gq; chartRange = 2; loadChart(); } return true; } break;
        }
        return false;
    }
    /**
     * Locks the same list monitor as deskList, and turns "not found" (-1) into index 0.
     */
    private int indexIn(Data.Desk dk, Data.Story s) {
        synchronized (dk.stories) { return Math.max(0, dk.stories.indexOf(s)); }
    }
    /**
     * Clears chartData and stamps chartFor, then fetches on a new thread. The result is kept only
     * if the stamp still matches. Example: pressing RIGHT twice from 1d stamps "…5d" then "…1mo".
     * When the 5d result arrives, it finds "…1mo" and is dropped.
     */
    private void loadChart() {
        final Data.Quote q = chartQ; final String r = RANGES[chartRange]; chartData = null; chartFor = q.sym + r;
        new Thread(new Runnable() { public void run() { float[] s = data.history(q.sym, r); if ((q.sym + r).equals(chartFor)) { chartData = s; postInvalidate(); } } }).start();
    }
    /**
     * Copies under the list's lock, so drawing iterates a snapshot while the lists may be updated
     * elsewhere.
     */
    private List<Data.Story> topList() { synchronized (data.top) { return new ArrayList<Data.Story>(data.top); } }
    private List<Data.Story> deskList(int i) { synchronized (data.desks[i].stories) { return new ArrayList<Data.Story>(data.desks[i].stories); } }

    @Override protected void onDraw(Canvas c) {
        int W = getWidth(), H = getHeight();
        // A zero width happens before layout; returning here also skips nextFrame, so drawing
        // resumes only on the next invalidate.
        if (W == 0) return;
        // Design width is 1920. A 1280-wide view gives s ≈ 0.667, so the 64-unit backdrop grid
        // falls about 42.7 px apart.
        s = W / 1920f;
        long now = System.currentTimeMillis();
        // Seconds since the previous frame: 0.016 on the first frame, and capped at 0.1 so a stall
        // does not make the ticker or globe jump. Example: a 250 ms gap yields 0.1.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (now - lastFrame) / 1000f); lastFrame = now;

        // Paint order matters: the backdrop first, then the screen, then the top bar and ticker,
        // and the overlays last so they cover both.
        backdrop(c, W, H, now);
        if (screen == 0) wall(c, now);
        else if (screen == 1) news(c, now, dt);
        else if (screen == 2) markets(c, now);
        else gold(c, now);
        topBar(c, now);
        ticker(c, now, dt);
        if (chartQ != null) chartOverlay(c, now);
        if (picker) pickerOverlay(c, now);
        // frame clock: ~30 fps normally, ~50 fps on the news globe and while the picker is up
        long frame = 33;
        if (screen == 1 || picker) frame = 20;
        nextFrame(frame);
    }

    // ---------- furniture ----------
    private void backdrop(Canvas c, int W, int H, long now) {
        // vignette
        fill.setShader(new RadialGradient(W * 0.3f, H * 0.55f, W * 0.8f,
                new int[] {0xFF0A1424, BG}, null, Shader.TileMode.CLAMP));
        // The shader is cleared straight after use because fill is reused for plain colours
        // everywhere.
        c.drawRect(0, 0, W, H, fill); fill.setShader(null);
        // faint grid
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(0x08FFFFFF);
        // Faint grid lines every 64 design units in both directions.
        for (float x = 0; x < W; x += 64 * s) c.drawLine(x, 0, x, H, paint);
        for (float y = 0; y < H; y += 64 * s) c.drawLine(0, y, W, y, paint);
    }

    private void topBar(Canvas c, long now) {
        float pad = 56 * s, y = 68 * s;
        // brand mark: oscilloscope trace
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3 * s); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(ACC);
        path.reset(); float bx = pad;
        // Draws a small zigzag pulse as the brand mark, left of the PULSE word.
        path.moveTo(bx, y - 10 * s); path.lineTo(bx + 10 * s, y - 10 * s); path.lineTo(bx + 16 * s, y - 26 * s); path.lineTo(bx + 24 * s, y + 4 * s); path.lineTo(bx + 30 * s, y - 10 * s); path.lineTo(bx + 40 * s, y - 10 * s);
        c.drawPath(path, paint);
        text(c, "PULSE", pad + 54 * s, y, 30, BOLD, TEXT, Paint.Align.LEFT, 0.28f);
        // screen indicator
        float x = 380 * s;
        // Each label starts after the previous one's measured width plus a 54-unit gap; the active
        // screen gets a 3-unit accent underline of its own width.
        for (int i = 0; i < 4; i++) {
            boolean on = i == screen;
            String lab = (i + 1) + "  " + SCREENS[i];
            text(c, lab, x, y - 2*s, 14, MED, on ? TEXT : DIM, Paint.Align.LEFT, 0.25f);
            float w = measure(lab, 14, MED, 0.25f);
            if (on) { fill.setColor(ACC); rect.set(x, y + 14*s, x + w, y + 17*s); c.drawRect(rect, fill); }
            x += w + 54 * s;
        }
        // clock + temp
        String okTemp = Double.isNaN(data.temp) ? "" : "DUBAI  " + (Math.round(data.temp)) + "°";
        // The clock is right-aligned at 1864. The date and temperature are right-aligned just left
        // of it, offset by the clock's measured width plus 24 units.
        text(c, hm.format(new Date(now)), 1864 * s, y + 2 * s, 34, LIGHT, TEXT, Paint.Align.RIGHT, 0.02f);
        float tw = measure(hm.format(new Date(now)), 34, LIGHT, 0.02f);
        text(c, dayFmt.format(new Date(now)).toUpperCase(Locale.US), 1864 * s - tw - 24 * s, y - 14 * s, 11, MED, MUTED, Paint.Align.RIGHT, 0.2f);
        text(c, okTemp, 1864 * s - tw - 24 * s, y + 4 * s, 11, MED, ACC, Paint.Align.RIGHT, 0.2f);
        // hairline
        fill.setColor(LINE); c.drawRect(pad, 104 * s, 1864 * s, 105 * s, fill);
    }

    // ---------- ticker ----------
    private final ArrayList<Object[]> tick = new ArrayList<Object[]>(); // (string, color, font)
    /**
     * tickX is the scroll offset (zero or negative), tickW is the width of one full strip and
     * tickBuilt is the time of the last rebuild.
     */
    private float tickX; private float tickW; private long tickBuilt;
    /**
     * Each entry starts as {string, colour, typeface}. After measuring, slot 2 is replaced by
     * {typeface, width}, which is the shape ticker() casts to.
     */
    private void buildTicker(long now) {
        tick.clear();
        // headlines, with a market quote woven in every other item
        List<Data.Story> top = topList();
        // Quote symbols looked up in data.bySym and cycled through between headlines.
        String[] mix = {"GC=F", "AEDINR=X", "BTC-USD", "^GSPC", "BZ=F", "^NSEI"};
        int qi = 0;
        for (int i = 0; i < Math.min(12, top.size()); i++) {
            Data.Story st = top.get(i);
            tick.add(new Object[] {"●  " + st.desk + "  ", deskColor(st.desk), BOLD});
            tick.add(new Object[] {st.title + "          ", TEXT, REG});
            // A quote follows every second headline (i = 1, 3, 5…). With 12 headlines that inserts
            // six quotes, each symbol once. addQuote skips missing quotes, so fewer may appear.
            if (i % 2 == 1) addQuote(mix[qi++ % mix.length]);
        }
        // With no headlines at all, the strip holds only the available quotes.
        if (top.isEmpty()) for (String sym : mix) { Data.Quote q = data.bySym.get(sym); if (q != null && q.ok()) addQuote(sym); }
        // Widths are measured once per rebuild at size 17, the same size ticker() draws at.
        tickW = 0; for (Object[] t : tick) { float w = measure((String) t[0], 17, (Typeface) t[2], 0.02f); t[2] = new Object[] {t[2], w}; tickW += w; }
        tickBuilt = now;
    }
    private void addQuote(String sym) {
        // Missing or not-ok quotes add nothing. The gold symbol shows a per-gram AED price when
        // one can be computed; otherwise every quote shows its name and formatted price.
        Data.Quote q = data.bySym.get(sym); if (q == null || !q.ok()) return;
        boolean up = q.pct() >= 0;
        if (sym.equals("GC=F") && !Double.isNaN(data.goldGramAed(1))) {
            tick.add(new Object[] {"GOLD 24K  ", GOLD, MED});
            tick.add(new Object[] {String.format(Locale.US, "AED %.2f/g  ", data.goldGramAed(1)), 0xFFC9D2DE, REG});
        } else { tick.add(new Object[] {q.name + "  ", GOLD, MED}); tick.add(new Object[] {fmt(q) + "  ", 0xFFC9D2DE, REG}); }
        // The arrow and colour follow the sign of the day change, with zero counted as up.
        tick.add(new Object[] {(up ? "▲" : "▼") + String.format(Locale.US, "%.2f%%", Math.abs(q.pct())) + "          ", up ? UP : DOWN, BOLD});
    }
    private void ticker(Canvas c, long now, float dt) {
        float y = 1022 * s;
        fill.setColor(0xF0060A12); c.drawRect(0, y, getWidth(), getHeight(), fill);
        fill.setColor(0x33FFFFFF); c.drawRect(0, y, getWidth(), y + 1, fill);
        // LIVE tag
        rect.set(0, y, 150 * s, getHeight()); fill.setColor(ACC); c.drawRect(rect, fill);
        text(c, "LIVE", 75 * s, y + 37 * s, 16, BOLD, BG, Paint.Align.CENTER, 0.30f);
        // Rebuilt every 30 s, and on every frame while the strip is empty.
        if (now - tickBuilt > 30000 || tick.isEmpty()) buildTicker(now);
        if (tickW <= 0) return;
        // Moves 110 design units per second: at s = 1 and dt = 0.033 that is about 3.6 px a frame.
        // Once a full strip has passed, it jumps back by tickW so the loop is seamless.
        tickX -= 110 * dt * s; if (tickX < -tickW) tickX += tickW;
        // Clipped to the right of the LIVE tag, so text scrolls under it rather than over it.
        c.save(); c.clipRect(150 * s, y, getWidth(), getHeight());
        float x = 170 * s + tickX;
        // Repeats the strip up to three times until the right edge is passed, filling the gap
        // after the wrap. Items entirely off screen only advance x.
        for (int rep = 0; rep < 3 && x < getWidth(); rep++)
            for (Object[] t : tick) {
                Object[] fw = (Object[]) t[2];
                float w = (Float) fw[1];
                if (x + w > 150 * s && x < getWidth()) text(c, (String) t[0], x, y + 37 * s, 17, (Typeface) fw[0], (Integer) t[1], Paint.Align.LEFT, 0.02f);
                x += w;
            }
        c.restore();
    }
    /**
     * Only the "WAR" desk gets the warning colour; every other desk uses the accent.
     */
    private int deskColor(String d) { return "WAR".equals(d) ? WARC : ACC; }

    // ---------- SCREEN 1 — WALL ----------
    private int hero; private long heroAt = System.currentTimeMillis();
    private void wall(Canvas c, long now) {
        List<Data.Story> top = topList(); int W = getWidth(), H = getHeight();
        // With no stories yet, shows a placeholder and the key numbers at a fixed panel position.
        if (top.isEmpty()) { text(c, "Gathering the world’s news…", 96*s, 560*s, 44, LIGHT, MUTED, Paint.Align.LEFT, 0); keyNumbers(c, now); return; }
        // Advances the hero story every 12 s without input.
        if (now - heroAt > 12000) { hero++; heroAt = now; }
        // Requests images for the shown story and the next one, so the next image may already be
        // loaded when the hero changes.
        Data.Story st = top.get(hero % top.size()); data.wantImage(st); data.wantImage(top.get((hero + 1) % top.size()));
        float prog = Math.min(1f, (now - heroAt) / 12000f); // ken-burns clock
        float kb = Math.min(1f, (now - heroAt) / 700f);             // reveal-in
        // Zooms from 1 to 1.07 over the 12 s and pans up to 30 units, alternating direction with
        // hero parity. Example: at 6 s, prog is 0.5, giving a scale of 1.035 and a 15-unit shift.
        c.save(); float z = 1f + 0.07f * prog;
        c.translate((hero % 2 == 0 ? -1 : 1) * 30 * s * prog, 0);
        c.scale(z, z, W * 0.5f, H * 0.45f);
        rect.set(0, 0, W, H); storyImage(c, st, rect, 0, kb);
        c.restore();
        // cinematic grade: heavy left wash + bottom and top vignettes (cached to stop per-frame shader churn)
        if (gradeA == null || gradeW != W) { gradeW = W;
            gradeA = new LinearGradient(0,0,W*0.8f,0, new int[]{0xF2040710,0x99040710,0x00040710}, new float[]{0f,0.45f,1f}, Shader.TileMode.CLAMP);
            gradeB = new LinearGradient(0,H*0.45f,0,H, 0x00040710, 0xFA040710, Shader.TileMode.CLAMP);
            gradeC = new LinearGradient(0,0,0,200*s, 0xE6040710, 0x00040710, Shader.TileMode.CLAMP);
        }
        fill.setShader(gradeA); c.drawRect(0,0,W,H,fill);
        fill.setShader(gradeB); c.drawRect(0,H*0.45f,W,H,fill);
        fill.setShader(gradeC); c.drawRect(0,0,W,200*s,fill);
        fill.setShader(null);
        // hero text
        float lx = 96 * s, ty = 690 * s;
        int dcol = deskColor(st.desk);
        // Titles over 70 characters are raised 66 units, so a three-line title ends roughly where
        // a shorter one would.
        float titleY = ty - (st.title.length() > 70 ? 66*s : 0);
        chip(c, ("WAR".equals(st.desk) ? "●  " : "") + st.desk, lx, titleY - 70*s, dcol);
        // The title fades in with kb. wrap returns its last baseline, from which the meta line and
        // progress bar are stacked.
        float after = wrap(c, st.title, lx, titleY, 1180*s, 58, MED, alphaC(TEXT, kb), 3, 70*s, false);
        text(c, (st.source + "   ·   " + ago(st.time, now) + (st.place.length()>0 ? "   ·   " + st.place : "")).toUpperCase(Locale.US), lx, after + 56*s, 14, MED, 0xFFC4CEDA, Paint.Align.LEFT, 0.22f);
        // progress bar
        fill.setColor(0x33FFFFFF); rect.set(lx, after + 86*s, lx+360*s, after + 89*s); c.drawRect(rect, fill);
        // The filled part grows with prog, reaching 360 units when the 12 s hero timer rolls over.
        fill.setColor(dcol); rect.set(lx, after + 86*s, lx+360*s*prog, after + 89*s); c.drawRect(rect, fill);
        text(c, (hero % top.size() + 1) + " / " + top.size() + "     ◀ ▶  ·  OK TO OPEN", lx + 380*s, after + 92*s, 11, MED, MUTED, Paint.Align.LEFT, 0.22f);
        // key numbers panel
        float px = 1424*s, pw = 440*s, py = 136*s;
        rect.set(px, py, px + pw, py + 868*s); fill.setColor(0xB3060A14); c.drawRoundRect(rect, 22*s, 22*s, fill);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1*s); paint.setColor(0x1FFFFFFF); c.drawRoundRect(rect, 22*s, 22*s, paint);
        // The key numbers fill the top of the right panel; the LATEST list starts 300 units below
        // the panel top.
        keyNumbersIn(c, px + 28*s, py + 44*s, pw - 56*s);
        // latest list: the next six stories, the first one brighter
        float lyT = py + 300*s;
        text(c, "LATEST", px + 28*s, lyT, 11, BOLD, ACC, Paint.Align.LEFT, 0.30f);
        for (int i = 1; i <= 6; i++) {
            // Indices wrap modulo the list, so with fewer than seven stories the entries repeat
            // and can include the hero itself.
            Data.Story n = top.get((hero + i) % top.size());
            float iy = lyT + 34*s + (i - 1) * 88 * s;
            text(c, n.desk + "   ·   " + ago(n.time, now).toUpperCase(Locale.US), px + 28*s, iy, 10, BOLD, deskColor(n.desk), Paint.Align.LEFT, 0.22f);
            wrap(c, n.title, px + 28*s, iy + 28*s, pw - 56*s, 17, REG, i == 1 ? TEXT : 0xFFC4CEDA, 2, 23*s, false);
        }
    }
    /**
     * Fixed position used only by the empty-wall placeholder.
     */
    private void keyNumbers(Canvas c, long now) {
        float px = 1452*s, py = 180*s, pw = 384*s;
        keyNumbersIn(c, px, py, pw);
    }
    /**
     * Four rows 54 units apart. Slot 1 is either a preformatted value, null (format the quote), or
     * "PF" for the portfolio row. Slot 2 is the quote used for the change arrow.
     */
    private void keyNumbersIn(Canvas c, float px, float py, float pw) {
        text(c, "KEY NUMBERS", px, py, 11, BOLD, GOLD, Paint.Align.LEFT, 0.30f);
        Data.Quote gold = data.bySym.get("GC=F"), inr = data.bySym.get("AEDINR=X"), btc = data.bySym.get("BTC-USD");
        double g24 = data.goldGramAed(1);
        Object[][] rows = {
            {"GOLD 24K / g", Double.isNaN(g24) ? "—" : String.format(Locale.US, "AED %.2f", g24), gold},
            {"AED → INR", null, inr}, {"BITCOIN", null, btc}, {"MY PORTFOLIO · TODAY", "PF", null}};
        for (int i = 0; i < 4; i++) {
            float ry = py + 46*s + i * 54 * s;
            Data.Quote q = (Data.Quote) rows[i][2];
            String valS = rows[i][1] != null ? (String) rows[i][1] : (q != null && q.ok() ? fmt(q) : "—");
            // The portfolio row shows the day change and its percent of the day base. Example:
            // p[3] = 1500 and p[4] = 100000 give ▲1.50% beside +₹1,500.00. Nothing invested (p[1]
            // ≤ 0) shows a dash.
            if ("PF".equals(rows[i][1])) {
                double[] p = data.portfolio(); // 0 cur, 1 inv, 2 unreal, 3 day, 4 dayBase
                boolean up = p[3] >= 0;
                text(c, (String) rows[i][0], px, ry, 12, MED, MUTED, Paint.Align.LEFT, 0.18f);
                if (p[1] <= 0) text(c, "—", px + pw, ry + 1*s, 21, LIGHT, TEXT, Paint.Align.RIGHT, 0);
                else {
                    String pc = (up ? "▲" : "▼") + String.format(Locale.US, "%.2f%%", Math.abs(p[4] > 0 ? p[3] / p[4] * 100 : 0));
                    text(c, pc, px + pw, ry, 12, BOLD, up ? UP : DOWN, Paint.Align.RIGHT, 0);
                    String amt = rupees(p[3], true);
                    float pcW = measure(pc, 12, BOLD, 0);
                    text(c, amt, px + pw - pcW - 14*s, ry + 1*s, 21, LIGHT, up ? UP : DOWN, Paint.Align.RIGHT, 0);
                }
            } else {
                text(c, (String) rows[i][0], px, ry, 12, MED, MUTED, Paint.Align.LEFT, 0.18f);
                float pctw = 0;
                if (q != null && q.ok()) {
                    boolean up = q.pct() >= 0;
                    String pc = (up ? "▲" : "▼") + String.format(Locale.US, "%.1f%%", Math.abs(q.pct()));
                    text(c, pc, px + pw, ry, 12, BOLD, up ? UP : DOWN, Paint.Align.RIGHT, 0);
                    // The value is shifted left by the arrow's width plus 14 units so the two
                    // never overlap.
                    pctw = measure(pc, 12, BOLD, 0) + 14*s;
                }
                text(c, valS, px + pw - pctw, ry + 1*s, 21, LIGHT, TEXT, Paint.Align.RIGHT, 0);
                // Separators go under the first three rows only.
                if (i < 3) { fill.setColor(0x14FFFFFF); c.drawRect(px, ry + 18*s, px + pw, ry + 19*s, fill); }
            }
        }
    }

    // ---------- SCREEN 2 — NEWS ----------
    private long storyAt = System.currentTimeMillis();
    /**
     * Degrees in [-180, 180). It starts at 55, close to the 55.27 longitude of the Dubai pin.
     */
    private float lonAnim = 55; // globe easing toward the story, lon only
    /**
     * The wall's three shades, cached together with the width they were built for.
     */
    private float gradeW; private LinearGradient gradeA, gradeB, gradeC; // cached backdrop shaders

    /** Groups raw place tags into conflict zone names. */
    static String zone(String p) {
        // An empty place stays empty, so hotZones skips it. Unlisted places are uppercased and
        // each forms its own zone. Example: "Kyiv" and "Moscow" both count toward "UKRAINE &
        // RUSSIA".
        switch (p) {
            case "": return "";
            case "Tel Aviv": case "West Bank": case "Gaza": case "Jerusalem": case "Israel": return "GAZA & ISRAEL";
            case "Iran": case "Tehran": return "IRAN";
            case "Ukraine": case "Kyiv": case "Russia": case "Moscow": case "Kremlin": return "UKRAINE & RUSSIA";
            case "Red Sea": case "Yemen": case "Houthi": return "YEMEN & RED SEA";
            case "Sudan": return "SUDAN";
            case "Lebanon": case "Beirut": return "LEBANON";
            case "Syria": case "Damascus": return "SYRIA";
        }
        return p.toUpperCase(Locale.US);
    }
    /** Hot zones: places with the most live reports on this desk, summed across sub-locations of one conflict. */
    private void hotZones(Canvas c, List<Data.Story> src, long now) {
        // LinkedHashMap keeps the first-seen order, and the stable sort keeps that order among
        // zones with equal counts.
        LinkedHashMap<String, Integer> w = new LinkedHashMap<String, Integer>();
        for (Data.Story sy : src) { String z = zone(sy.place); if (z.length() == 0) continue; w.put(z, (w.containsKey(z) ? w.get(z) : 0) + 1); }
        ArrayList<Map.Entry<String, Integer>> ord = new ArrayList<Map.Entry<String, Integer>>(w.entrySet());
        // Sorts by count, highest first.
        Collections.sort(ord, new Comparator<Map.Entry<String, Integer>>() { public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) { return b.getValue() - a.getValue(); } });
        float hx = 90 * s, hy = 990 * s;
        // The dot toggles between full and dimmed colour every 700 ms.
        boolean blink = (now / 700) % 2 == 0;
        fill.setColor(blink ? WARC : alphaC(WARC, 0.4f)); c.drawCircle(hx, hy - 5*s, 5*s, fill);
        text(c, "HOT ZONES", hx + 16*s, hy, 11, BOLD, WARC, Paint.Align.LEFT, 0.30f);
        float x = hx + measure("HOT ZONES", 11, BOLD, 0.30f) + 40*s;
        // Shows at most five zones and stops at the first one that would pass 900 units, before
        // the story column that begins at 960.
        for (int i = 0; i < Math.min(5, ord.size()); i++) {
            float zoneW = measure(ord.get(i).getKey() + "  " + ord.get(i).getValue(), 11, BOLD, 0.20f);
            if (x + zoneW > 900*s) break;
            text(c, ord.get(i).getKey(), x, hy, 11, MED, TEXT, Paint.Align.LEFT, 0.20f);
            text(c, String.valueOf(ord.get(i).getValue()), x + measure(ord.get(i).getKey() + "  ", 11, MED, 0.20f), hy, 11, BOLD, WARC, Paint.Align.LEFT, 0.20f);
            x += zoneW + 30*s;
        }
    }
    /**
     * area is scratch for the sparkline fill, grads caches fill gradients by box and colour, and
     * pt and gpt receive projected points.
     */
    private final Path area = new Path();
    private final HashMap<String, LinearGradient> grads = new HashMap<String, LinearGradient>();
    private final float[] pt = new float[2], gpt = new float[2];

    private void news(Canvas c, long now, float dt) {
        Data.Desk dk = data.desks[desk];
        int dcol = deskColor(dk.name);
        // One snapshot per frame, so the list cannot change size between the modulo and the get
        // calls below.
        List<Data.Story> src = deskList(desk);

        // ----- globe -----
        float cx = 470 * s, cy = 562 * s, R = 380 * s;
        Data.Story live = null;
        if (!src.isEmpty()) {
            // Advances to the desk's next story every 15 s without input.
            if (now - storyAt > 15000) { story++; storyAt = now; }
            live = src.get(story % src.size());
        }
        // The globe turns toward the live story's longitude, or to the desk's home longitude when
        // there is no story or it has none.
        float want = (live != null && !Float.isNaN(live.lon)) ? live.lon : dk.home[1];
        // The shortest signed turn, in [-180, 180). Example: want 170 with lonAnim -170 gives (880
        // % 360) - 180 = -20, so the globe turns 20° across the date line rather than 340° the
        // other way.
        float diff = ((want - lonAnim + 540) % 360) - 180;
        // Closes the fraction min(1, 1.8·dt) of the gap each frame, about 3.6% at 20 ms. Once
        // within 0.5°, it drifts 1.2° per second instead.
        lonAnim += diff * Math.min(1f, 1.8f * dt);
        if (Math.abs(diff) < 0.5f) lonAnim += 1.2f * dt; // idle auto-rotate
        lonAnim = ((lonAnim + 540) % 360) - 180;
        // Written before frame() and the project() calls below in the same draw.
        globe.centerLon = lonAnim;

        // A thin glow ring just outside the globe, from 80% to 100% of 1.22 R.
        fill.setShader(new RadialGradient(cx, cy, R*1.22f, new int[]{0x00000000,0x00000000,0x6638E1FF,0x00000000}, new float[]{0f,0.8f,0.84f,1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, R*1.22f, fill); fill.setShader(null);
        // frame() may return null; a dark disc and a waiting message stand in until a bitmap
        // exists.
        Bitmap gf = globe.frame();
        if (gf != null) { rect.set(cx - R, cy - R, cx + R, cy + R); c.drawBitmap(gf, null, rect, fill); }
        else { fill.setColor(0xFF0B1730); c.drawCircle(cx, cy, R, fill); text(c, "WAKING THE GLOBE…", cx, cy, 14, MED, MUTED, Paint.Align.CENTER, 0.30f); }

        // orbit rings + scanline
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2 * s); paint.setColor(0x5538E1FF);
        c.drawCircle(cx, cy, R, paint);
        // The orbit ring is rotated -16° and squashed to 0.24 height. The stroke width is divided
        // by 0.24 to offset the squash, then halved.
        c.save(); c.translate(cx, cy); c.rotate(-16); c.scale(1f, 0.24f);
        paint.setStrokeWidth(2 * s / 0.24f * 0.5f); paint.setColor(0x3338E1FF);
        rect.set(-R*1.12f, -R*1.12f, R*1.12f, R*1.12f); c.drawOval(rect, paint);
        paint.setColor(0xCC38E1FF);
        // The sweep's start angle advances 1° every 40 ms, drawing a 40° arc.
        c.drawArc(rect, (now / 40f) % 360, 40, false, paint); // rotating sweep
        c.restore();

        // hazard dots across the desk + a bright arc to the live one
        for (int i = 0; i < src.size(); i++) {
            // Stories without coordinates are skipped, and the live story is drawn later as the
            // beacon. A visibility of 0.05 or less, near or past the globe's edge, hides the dot.
            Data.Story sy = src.get(i); if (Float.isNaN(sy.lat)) continue;
            if (sy == live) continue;
            float vis = globe.project(sy.lat, sy.lon, cx, cy, R, pt);
            if (vis <= 0.05f) continue;
            // War desks draw pulsing red halos, phase-shifted by index so the dots do not pulse in
            // step.
            if (dk.war) { float pls = (float)(0.5 + 0.5*Math.sin(now/300.0 + i));
                fill.setColor(alphaC(WARC, pls*0.18f*vis)); c.drawCircle(pt[0], pt[1], (10+8*pls)*s, fill);
                fill.setColor(alphaC(WARC, 0.5f + 0.4f*vis)); c.drawCircle(pt[0], pt[1], 4.5f*s, fill);
            } else { fill.setColor(alphaC(0xFFFFFFFF, 0.25f + 0.5f*vis)); c.drawCircle(pt[0], pt[1], 4*s, fill); }
        }
        // arc from Dubai to the live story
        float gv = globe.project(25.2f, 55.27f, cx, cy, R, gpt);
        if (live != null && !Float.isNaN(live.lat)) {
            float lv = globe.project(live.lat, live.lon, cx, cy, R, pt);
            // Dubai gold pin (only while the origin faces us)
            if (gv > 0) { fill.setColor(GOLD); c.drawCircle(gpt[0], gpt[1], 5*s, fill); }
            // The arc is drawn only when both ends face the viewer and lie more than 20 units
            // apart (x plus y distance).
            if (lv > 0 && gv > 0 && Math.abs(pt[0]-gpt[0]) + Math.abs(pt[1]-gpt[1]) > 20*s) {
                float mx = (pt[0]+gpt[0])/2, my = (pt[1]+gpt[1])/2;
                float bend = (float) Math.hypot(pt[0]-gpt[0], pt[1]-gpt[1]) * 0.35f;
                // Bows the arc outward from the globe centre by 35% of the chord. A midpoint
                // within 1 px of the centre bows straight up instead.
                float nx = mx - cx, ny = my - cy, nl = (float) Math.hypot(nx, ny); if (nl < 1) { nx = 0; ny = -1; nl = 1; }
                mx += nx/nl*bend; my += ny/nl*bend;
                path.reset(); path.moveTo(gpt[0], gpt[1]); path.quadTo(mx, my, pt[0], pt[1]);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.5f*s); paint.setColor(0xCCFFC857);
                // The dash phase moves with time, so dashes march along the arc; 18 units is one
                // dash plus one gap.
                paint.setPathEffect(new DashPathEffect(new float[]{10*s, 8*s}, -(now/30f) % 18 * s));
                c.drawPath(path, paint); paint.setPathEffect(null);
            }
            if (lv > 0) { // pulsing beacon
                // Over each 1.6 s, ph runs from 0 to 1: the ring grows from 10 to 50 units while
                // its alpha falls from full to none.
                float ph = now % 1600 / 1600f;
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3*s); paint.setColor(alphaC(dcol, 1 - ph));
                c.drawCircle(pt[0], pt[1], (10 + 40*ph) * s, paint);
                fill.setColor(dcol); c.drawCircle(pt[0], pt[1], 8*s, fill); fill.setColor(0xFFFFFFFF); c.drawCircle(pt[0], pt[1], 3.5f*s, fill);
                if (live.place.length() > 0) {
                    String lab = live.place.toUpperCase(Locale.US);
                    float lw = measure(lab, 12, BOLD, 0.2f);
                    // The place label box sits above and to the right of the beacon, sized to the
                    // measured text plus 24 units.
                    rect.set(pt[0] + 16*s, pt[1] - 34*s, pt[0] + 16*s + lw + 24*s, pt[1] - 6*s);
                    fill.setColor(0xE6081220); c.drawRoundRect(rect, 6*s, 6*s, fill);
                    paint.setStrokeWidth(1.5f*s); paint.setColor(dcol); c.drawRoundRect(rect, 6*s, 6*s, paint);
                    text(c, lab, rect.left + 12*s, rect.bottom - 9*s, 12, BOLD, TEXT, Paint.Align.LEFT, 0.2f);
                }
            }
        }

        // ----- desk tabs -----
        float tx = 960*s, ty = 164*s;
        // Each tab is its text width plus 32 units. The active tab is filled with the desk colour;
        // the others are outlined.
        for (int i = 0; i < data.desks.length; i++) {
            boolean on = i == desk;
            String nm = data.desks[i].name;
            float w = measure(nm, 13, on ? BOLD : MED, 0.2f) + 32*s;
            rect.set(tx, ty - 26*s, tx + w, ty + 12*s);
            if (on) { fill.setColor(deskColor(nm)); c.drawRoundRect(rect, 19*s, 19*s, fill); }
            else { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f*s); paint.setColor(0x33FFFFFF); c.drawRoundRect(rect, 19*s, 19*s, paint); }
            text(c, nm, tx + 16*s, ty - 2*s, 13, on ? BOLD : MED, on ? BG : MUTED, Paint.Align.LEFT, 0.2f);
            tx += w + 12*s;
        }

        if (dk.war) hotZones(c, src, now);
        // The message tells a desk that has never updated apart from one that is simply empty.
        if (live == null) { text(c, dk.updated == 0 ? "Gathering " + dk.name + " stories…" : "No stories right now", 960*s, 420*s, 32, LIGHT, MUTED, Paint.Align.LEFT, 0); return; }
        // Asks data for the live story's image and QR code, and preloads images for the next two
        // stories.
        data.wantImage(live); data.wantQr(live);
        for (int i = 1; i <= 2; i++) data.wantImage(src.get((story + i) % src.size()));

        // ----- main story -----
        float mx = 960*s, my = 200*s, mw = 904*s, mh = 400*s;
        // The story fades in over 450 ms from storyAt.
        float fadeIn = Math.min(1f, (now - storyAt) / 450f);
        rect.set(mx, my, mx + mw, my + mh);
        storyImage(c, live, rect, 18*s, fadeIn);
        // Darkens the bottom 45% of the image so the source line on it stays readable.
        fill.setShader(new LinearGradient(0, my + mh*0.55f, 0, my + mh, 0x00000000, 0xCC040710, Shader.TileMode.CLAMP));
        c.drawRoundRect(rect, 18*s, 18*s, fill); fill.setShader(null);
        chip(c, (story % src.size() + 1) + " / " + src.size(), mx + 24*s, my + 34*s, 0xCC040710);
        text(c, (live.source + "   ·   " + ago(live.time, now)).toUpperCase(Locale.US), mx + 24*s, my + mh - 22*s, 12, MED, 0xFFD8E0EA, Paint.Align.LEFT, 0.2f);
        // The title width leaves 200 units for the QR card; the summary starts below the title's
        // last baseline.
        float after = wrap(c, live.title, mx, my + mh + 56*s, mw - 200*s, 36, MED, alphaC(TEXT, fadeIn), 3, 46*s, true);
        if (live.summary.length() > 0) wrap(c, live.summary, mx, after + 46*s, mw - 200*s, 18, LIGHT, alphaC(0xFFB9C4D2, fadeIn), 3, 27*s, false);
        // QR card; the code shows once it has been made
        {
            float qx = mx + mw - 160*s, qy = my + mh + 28*s;
            rect.set(qx, qy, qx+160*s, qy+160*s); fill.setColor(0xFF0B1020); c.drawRoundRect(rect, 12*s, 12*s, fill);
            // The QR bitmap is drawn, inset 14 units, only once it exists; until then the card
            // stays blank.
            if (live.qr != null) { rect.inset(14*s, 14*s); c.drawBitmap(live.qr, null, rect, fill); }
            text(c, "SCAN TO READ", qx + 80*s, qy + 184*s, 10, MED, ACC, Paint.Align.CENTER, 0.3f);
        }
        // up next
        float ny = 900*s;
        text(c, "UP NEXT", mx, ny, 10, MED, DIM, Paint.Align.LEFT, 0.30f);
        text(c, "▲ ▼ DESK   ◀ ▶ STORY", mx + mw, ny, 10, MED, DIM, Paint.Align.RIGHT, 0.2f);
        for (int i = 1; i <= 2; i++) {
            Data.Story n = src.get((story + i) % src.size());
            // Titles longer than 64 characters are cut to 63, trimmed and given an ellipsis.
            String tt = n.title.length() > 64 ? n.title.substring(0, 63).trim() + "…" : n.title;
            text(c, tt, mx + (i - 1) * 460*s, ny + 34*s, 16, REG, MUTED, Paint.Align.LEFT, 0);
        }
    }

    /**
     * Sorts a copy by P&L, highest first. Holdings without a price get -1e12, so they sink to the
     * end. Both the grid and OK rely on this same order.
     */
    private List<Data.Holding> sortedHoldings() {
        ArrayList<Data.Holding> ord = new ArrayList<Data.Holding>(data.holdings);
        Collections.sort(ord, new Comparator<Data.Holding>() { public int compare(Data.Holding a, Data.Holding b) {
            double pa = a.ok() ? a.pnl() : -1e12, pb = b.ok() ? b.pnl() : -1e12; return Double.compare(pb, pa); }});
        return ord;
    }

    // ---------- SCREEN 3 — PORTFOLIO ----------
    private int tile; // selected holding in the sorted grid

    static String rupees(double v, boolean sign) {
        // Example: -1234.5 gives "-₹1,234.50". With sign set, a positive value gets a leading "+".
        String s = String.format(Locale.US, "\u20B9%,.2f", Math.abs(v));
        return (v < 0 ? "-" : sign ? "+" : "") + s;
    }
    private void markets(Canvas c, long now) {
        double[] p = data.portfolio();
        // hero cards
        String[] lab = {"CURRENT VALUE", "INVESTED", "TOTAL P&L", "DAY'S P&L"};
        // The four cards share 1808 units minus three 16-unit gaps.
        float cx = 56*s, cy = 128*s, cw = (1808*s - 3*16*s) / 4f, ch = 116*s;
        for (int i = 0; i < 4; i++) {
            float x = cx + i * (cw + 16*s);
            rect.set(x, cy, x+cw, cy+ch); fill.setColor(PANEL); c.drawRoundRect(rect, 14*s, 14*s, fill);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1*s); paint.setColor(0x14FFFFFF); c.drawRoundRect(rect, 14*s, 14*s, paint);
            text(c, lab[i], x + 24*s, cy + 36*s, 11, MED, MUTED, Paint.Align.LEFT, 0.25f);
            String main = "—", sub = ""; int col = TEXT;
            // When nothing is invested (p[1] ≤ 0), every card shows a dash.
            if (p[1] <= 0) { main = "—"; sub = ""; col = TEXT; }
            else if (i == 0) { main = rupees(p[0], false); sub = ""; }
            else if (i == 1) { main = rupees(p[1], false); sub = ""; }
            else if (i == 2) { main = rupees(p[2], true); col = p[2] >= 0 ? UP : DOWN; sub = String.format(Locale.US, "%+.2f%%", p[2] / p[1] * 100); }
            else { main = rupees(p[3], true); col = p[3] >= 0 ? UP : DOWN; sub = p[4] > 0 ? String.format(Locale.US, "%+.2f%%", p[3] / p[4] * 100) : ""; }
            text(c, main, x + 24*s, cy + 88*s, 36, LIGHT, col, Paint.Align.LEFT, 0);
            if (sub.length() > 0) text(c, sub, x + cw - 24*s, cy + 36*s, 14, BOLD, col, Paint.Align.RIGHT, 0);
        }
        // holding tiles, sorted best→worst
        List<Data.Holding> sorted = sortedHoldings();
        // Re-clamps tile on every draw in case the holdings list has shrunk; an empty list gives
        // 0.
        tile = Math.max(0, Math.min(tile, sorted.size() - 1));
        // Five columns. Column is i % 5 and row is i / 5: i = 7 lands in column 2, row 1.
        float gy = cy + ch + 20*s, gw = (1808*s - 4*16*s) / 5f, gh = 166*s, gap = 12*s;
        for (int i = 0; i < sorted.size(); i++) {
            float gx = cx + (i % 5) * (gw + 16*s);
            float ry = gy + (i / 5) * (gh + gap);
            holdingTile(c, sorted.get(i), gx, ry, gw, gh, i == tile);
        }
        // The hint ends with the last market update time in Dubai time, or a dash before the first
        // update.
        String hint = "BEST FIRST   ·   ◀ ▶ ▲ ▼ SELECT   ·   OK FULL CHART   ·   UPDATED "
            + (data.marketsAt > 0 ? hm.format(new Date(data.marketsAt)) : "—");
        text(c, hint, 1864*s, 1006*s, 10, MED, DIM, Paint.Align.RIGHT, 0.2f);
    }

    private void holdingTile(Canvas c, Data.Holding h, float x, float y, float w, float h2, boolean on) {
        rect.set(x, y, x+w, y+h2); fill.setColor(on ? 0xFF13223A : PANEL); c.drawRoundRect(rect, 14*s, 14*s, fill);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth((on ? 2.5f : 1)*s); paint.setColor(on ? ACC : 0x14FFFFFF); c.drawRoundRect(rect, 14*s, 14*s, paint);
        text(c, h.tick, x + 20*s, y + 34*s, 16, BOLD, TEXT, Paint.Align.LEFT, 0.06f);
        text(c, "QTY " + (h.qty) + "  ·  AVG " + String.format(Locale.US, "%.2f", h.avg), x + 20*s, y + 56*s, 10, MED, DIM, Paint.Align.LEFT, 0.15f);
        // Without a price, the tile shows only ticker, quantity and average.
        if (!h.ok()) { text(c, "NO PRICE", x + w - 20*s, y + 34*s, 11, MED, DIM, Paint.Align.RIGHT, 0.2f); return; }
        Data.Quote q = h.q(); boolean up = q.pct() >= 0;
        text(c, String.format(Locale.US, "\u20B9%,.2f", q.price), x + w - 20*s, y + 32*s, 16, LIGHT, TEXT, Paint.Align.RIGHT, 0);
        text(c, String.format(Locale.US, "%+.2f%%", q.pct()), x + w - 20*s, y + 54*s, 11, BOLD, up ? UP : DOWN, Paint.Align.RIGHT, 0);
        // P&L needs a positive average cost; otherwise the tile shows N/A.
        if (h.avg > 0) {
            boolean pg = h.pnl() >= 0; int col = pg ? UP : DOWN;
            text(c, rupees(h.pnl(), true), x + 20*s, y + 98*s, 26, LIGHT, col, Paint.Align.LEFT, 0);
            text(c, String.format(Locale.US, "%+.2f%%", h.pnlPct()), x + w - 20*s, y + 98*s, 14, BOLD, col, Paint.Align.RIGHT, 0);
        } else text(c, "N/A", x + 20*s, y + 98*s, 26, LIGHT, DIM, Paint.Align.LEFT, 0);
        // intraday sparkline
        rect.set(x + 18*s, y + 112*s, x + w - 18*s, y + h2 - 12*s);
        // Intraday sparkline, with a dashed line at the previous close when one is known.
        spark(c, q.spark, q.prev, rect, up ? UP : DOWN, 1.8f*s);
    }

    // ---------- SCREEN 4 — GOLD (dubai quotable price from spot) ----------
    private void gold(Canvas c, long now) {
        Data.Quote g = data.bySym.get("GC=F"), sv = data.bySym.get("SI=F");
        float x = 56*s, y = 140*s;
        fill.setShader(new RadialGradient(420*s, 420*s, 640*s, new int[]{0x33FFC857, 0x00000000}, null, Shader.TileMode.CLAMP));
        c.drawRect(0,0,getWidth(),getHeight(),fill); fill.setShader(null);
        text(c, "DUBAI GOLD  ·  PER GRAM  ·  AED", x, y + 30*s, 14, MED, GOLD, Paint.Align.LEFT, 0.30f);
        // The 24K price per gram in AED. NaN shows as a dash here, and NaN flows through the
        // products below.
        double gram = data.goldGramAed(1);
        boolean up = g != null && g.ok() && g.pct() >= 0;
        text(c, "24K", x, y + 110*s, 22, BOLD, GOLD, Paint.Align.LEFT, 0.2f);
        text(c, Double.isNaN(gram) ? "—" : String.format(Locale.US, "%.2f", gram), x - 8*s, y + 290*s, 190, THIN, TEXT, Paint.Align.LEFT, -0.02f);
        if (g != null && g.ok()) {
            String ch = (up ? "▲ " : "▼ ") + String.format(Locale.US, "%.2f%%  TODAY", Math.abs(g.pct()));
            text(c, ch, x + 4*s, y + 342*s, 16, BOLD, up ? UP : DOWN, Paint.Align.LEFT, 0.15f);
        }
        // Each karat price is the 24K gram price multiplied by its purity fraction.
        double[] purity = {0.9167, 0.875, 0.75}; String[] km = {"22K", "21K", "18K"};
        float cw = 280*s, ch2 = 130*s, cgap = 20*s;
        for (int i = 0; i < 3; i++) {
            float bx = x + i * (cw + cgap), by = y + 400*s;
            rect.set(bx, by, bx+cw, by+ch2); fill.setColor(PANEL); c.drawRoundRect(rect, 14*s, 14*s, fill);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1*s); paint.setColor(0x33FFC857); c.drawRoundRect(rect, 14*s, 14*s, paint);
            text(c, km[i], bx + 22*s, by + 38*s, 14, BOLD, GOLD, Paint.Align.LEFT, 0.2f);
            double v = data.goldGramAed(purity[i]);
            text(c, Double.isNaN(v) ? "—" : String.format(Locale.US, "%.2f", v), bx + 22*s, by + 100*s, 44, LIGHT, TEXT, Paint.Align.LEFT, 0);
        }
        float ey = y + 590*s;
        // Grams per tola, multiplied by the gram price for the tola rows. A NaN gram price keeps
        // the product NaN, so the dash check still works.
        double tola = 11.6638;
        String[][] other = {
            {"1 TOLA 24K", Double.isNaN(gram * tola) ? "—" : String.format(Locale.US, "AED %,.0f", gram * tola)},
            {"1 TOLA 22K", Double.isNaN(data.goldGramAed(purity[0]) * tola) ? "—" : String.format(Locale.US, "AED %,.0f", data.goldGramAed(purity[0]) * tola)},
            {"SPOT GOLD", g != null && g.ok() ? String.format(Locale.US, "$%,.2f /oz", g.price) : "—"},
            {"SILVER", sv != null && sv.ok() ? String.format(Locale.US, "$%,.2f /oz", sv.price) : "—"}};
        for (int i = 0; i < 4; i++) {
            float iy = ey + i * 52 * s;
            text(c, other[i][0], x, iy, 12, MED, MUTED, Paint.Align.LEFT, 0.25f);
            text(c, other[i][1], x + 880*s, iy + 2*s, 24, LIGHT, TEXT, Paint.Align.RIGHT, 0);
            fill.setColor(0x1AFFFFFF); c.drawRect(x, iy + 18*s, x + 880*s, iy + 19*s, fill);
        }
        text(c, "Spot-based estimate. Jewellers add making charges.", x, ey + 222*s, 12, LIGHT, DIM, Paint.Align.LEFT, 0);
        // right: today's gold sparkline + other quotes
        float rx = 1000*s, ry = 160*s, rw = 864*s;
        rect.set(rx, ry, rx+rw, ry+600*s); fill.setColor(PANEL); c.drawRoundRect(rect, 18*s, 18*s, fill);
        text(c, "GOLD  ·  TODAY", rx + 28*s, ry + 44*s, 13, MED, GOLD, Paint.Align.LEFT, 0.30f);
        text(c, "OK  ·  1 MONTH CHART", rx + rw - 28*s, ry + 44*s, 11, MED, DIM, Paint.Align.RIGHT, 0.2f);
        // The sparkline is drawn whenever the gold quote exists, even if it is not ok.
        if (g != null) {
            rect.set(rx + 28*s, ry + 80*s, rx + rw - 28*s, ry + 600*s - 40*s);
            spark(c, g.spark, g.prev, rect, GOLD, 3*s);
        }
        // Three small tiles spread evenly across the panel width under the chart.
        String[] smalls = {"BZ=F", "AEDINR=X", "BTC-USD"};
        for (int i = 0; i < 3; i++) {
            Data.Quote q = data.bySym.get(smalls[i]);
            float w2 = (rw - 2*20*s) / 3f, hx2 = rx + i * (w2 + 20*s), hy2 = ry + 600*s + 24*s;
            quoteTile(c, q, hx2, hy2, w2, 190*s, false, now);
        }
    }

    /** Accent colour for a quote group. */
    static int groupColor(String g) { switch (g) { case "STOCKS": return 0xFF8F7CFF; case "INDICES": return ACC; case "CURRENCIES": return UP; case "COMMODITIES": return GOLD; default: return 0xFFFF8A3D; } }

    /**
     * A null quote leaves an empty framed tile, and a not-ok quote shows a dash. big switches to
     * the highlighted fill and border.
     */
    private void quoteTile(Canvas c, Data.Quote q, float x, float y, float w, float h, boolean big, long now) {
        rect.set(x, y, x+w, y+h); fill.setColor(big ? 0xFF13223A : PANEL); c.drawRoundRect(rect, 14*s, 14*s, fill);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth((big ? 2.5f : 1)*s); paint.setColor(big ? ACC : 0x14FFFFFF); c.drawRoundRect(rect, 14*s, 14*s, paint);
        if (q == null) return;
        text(c, q.name, x + 20*s, y + 32*s, 12, MED, MUTED, Paint.Align.LEFT, 0.2f);
        if (!q.ok()) { text(c, "—", x + 20*s, y + 80*s, 28, LIGHT, DIM, Paint.Align.LEFT, 0); return; }
        boolean up = q.pct() >= 0; int col = up ? UP : DOWN;
        String ps = fmt(q);
        // The price size drops by 2 from 30, down to a floor of 18, until it fits the tile width
        // minus 40 units.
        float fs = 30;
        while (fs > 18 && measure(ps, fs, LIGHT, 0) > w - 40*s) fs -= 2;
        text(c, ps, x + 20*s, y + 76*s, fs, LIGHT, TEXT, Paint.Align.LEFT, 0);
        String ch = (up ? "▲ " : "▼ ") + String.format(Locale.US, "%.2f%%", Math.abs(q.pct()));
        text(c, ch, x + w - 18*s, y + 32*s, 13, BOLD, col, Paint.Align.RIGHT, 0);
        rect.set(x + 18*s, y + 92*s, x + w - 18*s, y + h - 14*s);
        spark(c, q.spark, q.prev, rect, col, 2*s);
    }

    // ---------- shared draw helpers ----------
    private DashPathEffect dash; private float dashS;
    private void spark(Canvas c, float[] pts, double prev, RectF box, int col, float sw) {
        // At least two points are needed to draw a line.
        if (pts == null || pts.length < 2) return;
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (float p : pts) { lo = Math.min(lo, p); hi = Math.max(hi, p); }
        // The previous close joins the range, so its dashed line always falls inside the box.
        if (!Double.isNaN(prev) && prev > 0) { lo = Math.min(lo, (float) prev); hi = Math.max(hi, (float) prev); }
        // A flat series is padded by ±1 to avoid dividing by zero; its line then sits mid-box.
        if (hi - lo < 1e-9) { hi += 1; lo -= 1; }
        path.reset();
        for (int i = 0; i < pts.length; i++) {
            // Points are spread evenly: 5 points in a 400-wide box fall every 100 px.
            float x = box.left + box.width() * i / (pts.length - 1);
            float yy = box.bottom - box.height() * (pts[i] - lo) / (hi - lo);
            if (i == 0) path.moveTo(x, yy); else path.lineTo(x, yy);
        }
        // The fill area is the line closed down to the box's bottom corners, shaded with a fading
        // gradient.
        area.set(path); area.lineTo(box.right, box.bottom); area.lineTo(box.left, box.bottom); area.close();
        // The gradient depends only on top, bottom and colour, so it is cached by those. The cache
        // is cleared entirely once it passes 64 entries.
        String key = box.top + "|" + box.bottom + "|" + col;
        LinearGradient g = grads.get(key);
        if (g == null) { if (grads.size() > 64) grads.clear();
            g = new LinearGradient(0, box.top, 0, box.bottom, alphaC(col, 0.28f), alphaC(col, 0f), Shader.TileMode.CLAMP);
            grads.put(key, g); }
        fill.setShader(g); c.drawPath(area, fill); fill.setShader(null);
        if (!Double.isNaN(prev) && prev > 0) {
            // dashed line at the previous close
            float py = box.bottom - box.height() * ((float) prev - lo) / (hi - lo);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1*s); paint.setColor(0x33FFFFFF);
            // The dash effect is rebuilt only when the scale changes.
            if (dash == null || dashS != s) { dash = new DashPathEffect(new float[]{4*s, 4*s}, 0); dashS = s; }
            paint.setPathEffect(dash); c.drawLine(box.left, py, box.right, py, paint); paint.setPathEffect(null);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(sw); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(col);
        c.drawPath(path, paint);
    }

    private void storyImage(Canvas c, Data.Story st, RectF box, float radius, float fadeIn) {
        Bitmap bm = st.img;
        c.save();
        path.reset(); path.addRoundRect(box, radius, radius, Path.Direction.CW);
        // Clips to the rounded box so both the image and the placeholder respect the corner
        // radius.
        c.clipPath(path);
        if (bm != null) {
            // centre-crop the bitmap to the box's aspect ratio
            float ba = (float) bm.getWidth() / bm.getHeight(), da = box.width() / box.height();
            int sw = bm.getWidth(), sh = bm.getHeight(), sx = 0, sy = 0;
            // Centre crop. Example: a 1600×900 bitmap into a 904×400 box. The bitmap is relatively
            // taller (1.78 < 2.26), so sh = (int)(1600/2.26) = 707 and sy = (900-707)/2 = 96.
            if (ba > da) { sw = (int) (sh * da); sx = (bm.getWidth() - sw) / 2; } else { sh = (int) (sw / da); sy = (bm.getHeight() - sh) / 2; }
            // The fade uses fill's alpha, which is restored to 255 right after the draw.
            fill.setAlpha((int)(255 * fadeIn));
            Rect src = new Rect(sx, sy, sw + sx, sh + sy);
            c.drawBitmap(bm, src, box, fill); fill.setAlpha(255);
        } else {
            // With no image, shows a gradient and a wireframe globe; the source name appears only
            // on boxes wider than 300 units.
            fill.setShader(new LinearGradient(box.left, box.top, box.right, box.bottom, 0xFF0E2140, 0xFF060A14, Shader.TileMode.CLAMP));
            c.drawRect(box, fill); fill.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f * s); paint.setColor(0x2238E1FF);
            float ccx = box.centerX(), ccy = box.centerY(), rr = Math.min(box.width(), box.height()) * 0.32f;
            c.drawCircle(ccx, ccy, rr, paint);
            rect.set(ccx - rr*0.45f, ccy - rr, ccx + rr*0.45f, ccy + rr); c.drawOval(rect, paint);
            c.drawLine(ccx - rr, ccy, ccx + rr, ccy, paint);
            if (box.width() > 300*s) text(c, st.source.toUpperCase(Locale.US), ccx, ccy + rr + 30*s, 12, MED, 0x6638E1FF, Paint.Align.CENTER, 0.3f);
        }
        c.restore();
    }

    private void chip(Canvas c, String t, float x, float y, int bg) {
        float w = measure(t, 11, BOLD, 0.25f);
        rect.set(x, y - 20*s, x + w + 24*s, y + 8*s); fill.setColor(bg); c.drawRoundRect(rect, 14*s, 14*s, fill);
        // Text is drawn dark on an accent chip and light on any other background.
        text(c, t, x + 12*s, y - 1*s, 11, BOLD, bg == ACC ? BG : TEXT, Paint.Align.LEFT, 0.25f);
    }

    /** Word-wraps into at most maxLines lines and returns the last line's baseline. */
    private float wrap(Canvas c, String t, float x, float y, float maxW, float sz, Typeface tf, int color, int maxLines, float lh, boolean shadow) {
        // Greedy wrap: words are added while the line fits, and a new line starts when one
        // overflows.
        ArrayList<String> lines = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (String wd : t.split("\\s+")) {
            String tryS = cur.length() == 0 ? wd : cur + " " + wd;
            // A line breaks only when it already holds a word, so a single word wider than maxW
            // stays alone on a too-wide line.
            if (measure(tryS, sz, tf, 0) > maxW && cur.length() > 0) {
                lines.add(cur.toString()); cur = new StringBuilder(wd);
                // Stops once maxLines are full; the word left in cur then triggers the ellipsis
                // below.
                if (lines.size() == maxLines) break;
            } else cur = new StringBuilder(tryS);
        }
        if (lines.size() < maxLines && cur.length() > 0) lines.add(cur.toString());
        else if (lines.size() == maxLines && cur.length() > 0) {
            // Strips one trailing , . ; or : before the ellipsis: "Markets rally," becomes
            // "Markets rally…".
            lines.set(maxLines - 1, lines.get(maxLines - 1).replaceAll("[,.;:]?$", "") + "…");
        }
        for (int i = 0; i < lines.size(); i++) text(c, lines.get(i), x, y + i * lh, sz, tf, color, Paint.Align.LEFT, 0);
        // Three lines at y = 690 with lh = 70 return 830. When no line is drawn, the result is y -
        // lh.
        return y + (lines.size() - 1) * lh;
    }

    /**
     * Scales the colour's own alpha by a, clamped to [0, 1]: opaque with a = 0.4 gives alpha 102.
     */
    static int alphaC(int c, float a) { int A = (int)((c >>> 24) * Math.max(0, Math.min(1, a))); return (c & 0xFFFFFF) | (A << 24); }

    static String fmt(Data.Quote q) {
        return fmtNum(q, q.price);
    }
    static String fmtNum(Data.Quote q, double v) {
        // Uses the quote's decimal count with grouping separators, and puts the quote's prefix in
        // front.
        String pat = q.digits == 0 ? "%,.0f" : "%,." + q.digits + "f";
        return q.prefix + String.format(Locale.US, pat, v);
    }
    static String ago(long t, long now) {
        if (t <= 0) return "";
        // Clamped at zero, so future timestamps read "just now".
        long m = Math.max(0, (now - t) / 60000);
        if (m < 1) return "just now"; if (m < 60) return m + " min ago";
        long h = m / 60; if (h < 24) return h + (h == 1 ? " hour ago" : " hours ago");
        // Whole days from whole hours: 50 hours gives "2d ago".
        return (h / 24) + "d ago";
    }

    // ---------- screen picker overlay ----------
    private void pickerOverlay(Canvas c, long now) {
        // Dims the whole view behind the chooser.
        fill.setColor(0xE6020409); c.drawRect(0, 0, getWidth(), getHeight(), fill);
        text(c, "CHOOSE YOUR SCREEN", 960*s, 300*s, 14, MED, ACC, Paint.Align.CENTER, 0.40f);
        // Four cards and three gaps, centred on x = 960.
        float cw = 360*s, ch = 300*s, gap = 36*s, x0 = 960*s - (4*cw + 3*gap)/2;
        for (int i = 0; i < 4; i++) {
            boolean on = i == pickSel;
            // The selected card is raised 12 units.
            float bx = x0 + i * (cw + gap), by = 360*s - (on ? 12*s : 0);
            rect.set(bx, by, bx+cw, by+ch);
            fill.setColor(on ? 0xFF0F1D33 : PANEL); c.drawRoundRect(rect, 22*s, 22*s, fill);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth((on ? 3 : 1)*s); paint.setColor(on ? ACC : 0x22FFFFFF);
            c.drawRoundRect(rect, 22*s, 22*s, paint);
            text(c, String.valueOf(i + 1), bx + 24*s, by + 40*s, 14, BOLD, DIM, Paint.Align.LEFT, 0);
            icon(c, i, bx + cw/2, by + 110*s, on ? ACC : MUTED, now);
            text(c, SCREENS[i], bx + cw/2, by + 214*s, 26, on ? BOLD : MED, on ? TEXT : MUTED, Paint.Align.CENTER, 0.25f);
            text(c, SCREEN_SUB[i].toUpperCase(Locale.US), bx + cw/2, by + 250*s, 10, MED, on ? ACC : DIM, Paint.Align.CENTER, 0.2f);
        }
        text(c, "◀ ▶ CHOOSE   ·   OK OPEN   ·   BACK AGAIN TO EXIT", 960*s, 760*s, 12, MED, DIM, Paint.Align.CENTER, 0.25f);
    }

    /**
     * Kind follows the screen index: 0 grid, 1 globe, 2 trend line, 3 gold bar.
     */
    private void icon(Canvas c, int kind, float cx, float cy, int col, long now) {
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3*s); paint.setColor(col); paint.setStrokeJoin(Paint.Join.ROUND);
        if (kind == 0) { // grid
            for (int i = 0; i < 4; i++) { rect.set(cx - 50*s + (i%2)*54*s, cy - 40*s + (i/2)*44*s, cx - 4*s + (i%2)*54*s, cy - 4*s + (i/2)*44*s); c.drawRoundRect(rect, 6*s, 6*s, paint); }
        } else if (kind == 1) { // globe
            c.drawCircle(cx, cy, 46*s, paint); rect.set(cx - 20*s, cy - 46*s, cx + 20*s, cy + 46*s); c.drawOval(rect, paint);
            c.drawLine(cx - 46*s, cy, cx + 46*s, cy, paint);
        } else if (kind == 2) { // trend chart
            path.reset(); path.moveTo(cx - 56*s, cy + 30*s); path.lineTo(cx - 24*s, cy - 4*s); path.lineTo(cx, cy + 14*s); path.lineTo(cx + 26*s, cy - 26*s); path.lineTo(cx + 56*s, cy - 36*s);
            c.drawPath(path, paint);
        } else { // gold bar
            path.reset(); path.moveTo(cx - 52*s, cy + 30*s); path.lineTo(cx - 30*s, cy - 10*s); path.lineTo(cx + 30*s, cy - 10*s); path.lineTo(cx + 52*s, cy + 30*s); path.close();
            c.drawPath(path, paint);
            path.reset(); path.moveTo(cx - 26*s, cy - 10*s); path.lineTo(cx - 12*s, cy - 40*s); path.lineTo(cx + 12*s, cy - 40*s); path.lineTo(cx + 26*s, cy - 10*s); c.drawPath(path, paint);
        }
    }

    // ---------- FULL CHART — one quote over a chosen range ----------
    private void chartOverlay(Canvas c, long now) {
        // Repaints the backdrop over the whole view, so the chart fully covers the screen, top bar
        // and ticker beneath it.
        backdrop(c, getWidth(), getHeight(), now);
        Data.Quote q = chartQ;
        boolean up = q.pct() >= 0;
        float x = 96*s, y = 150*s;
        text(c, q.group, x, y, 13, MED, groupColor(q.group), Paint.Align.LEFT, 0.30f);
        text(c, q.name, x, y + 64*s, 52, BOLD, TEXT, Paint.Align.LEFT, 0.04f);
        text(c, q.ok() ? fmt(q) : "—", x, y + 150*s, 72, THIN, TEXT, Paint.Align.LEFT, 0);
        if (q.ok()) text(c, (up ? "▲ " : "▼ ") + String.format(Locale.US, "%.2f%%  TODAY", Math.abs(q.pct())), x + 4*s, y + 194*s, 18, BOLD, up ? UP : DOWN, Paint.Align.LEFT, 0.10f);
        // range pills
        float px = 1824*s;
        // Pills are laid out right to left from 1824, so 1 YEAR ends up rightmost.
        for (int i = 3; i >= 0; i--) {
            boolean on = i == chartRange;
            float w = measure(RANGE_LBL[i], 13, BOLD, 0.2f) + 36*s;
            rect.set(px - w, 186*s, px, 226*s);
            if (on) { fill.setColor(ACC); c.drawRoundRect(rect, 20*s, 20*s, fill); }
            text(c, RANGE_LBL[i], px - w/2, 212*s, 13, BOLD, on ? BG : MUTED, Paint.Align.CENTER, 0.2f);
            px -= w + 10*s;
        }
        // chart area
        rect.set(x, 400*s, 1824*s, 960*s);
        if (chartData == null) text(c, "LOADING…", 960*s, 680*s, 14, MED, MUTED, Paint.Align.CENTER, 0.30f);
        else {
            // The colour follows the fetched range: up when the last point is at or above the
            // first.
            boolean upc = chartData.length > 1 && chartData[chartData.length - 1] >= chartData[0];
            // A NaN previous close suppresses the close line and keeps the range to the fetched
            // data only.
            spark(c, chartData, Double.NaN, rect, upc ? UP : DOWN, 3.5f*s);
            float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            for (float v : chartData) { lo = Math.min(lo, v); hi = Math.max(hi, v); }
            // High and low are taken from the same points as the curve, formatted with the quote's
            // digits and prefix.
            text(c, "HIGH  " + fmtNum(q, hi), 1824*s, 384*s, 12, MED, MUTED, Paint.Align.RIGHT, 0.2f);
            text(c, "LOW  " + fmtNum(q, lo), 1824*s, 990*s, 12, MED, MUTED, Paint.Align.RIGHT, 0.2f);
        }
        text(c, "◀ ▶ RANGE   ·   BACK TO CLOSE", x, 990*s, 11, MED, DIM, Paint.Align.LEFT, 0.2f);
    }

    // ---------- text ----------
    private float s = 1;
    /**
     * Zero until the first frame, which makes onDraw use its default dt.
     */
    private long lastFrame;
    /**
     * paint draws strokes and all text; fill draws solid shapes and shaders. Every helper shares
     * them, so each one sets style, colour and width before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final Typeface THIN = Typeface.create("sans-serif-thin", Typeface.NORMAL), LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL), REG = Typeface.create("sans-serif", Typeface.NORMAL), MED = Typeface.create("sans-serif-medium", Typeface.NORMAL), BOLD = Typeface.create("sans-serif", Typeface.BOLD), COND = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    /**
     * Locale is fixed to English so day and month names do not follow the device language; the
     * zones are set in the constructor.
     */
    private final SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.ENGLISH), dayFmt = new SimpleDateFormat("EEE d MMM", Locale.ENGLISH);

    private void text(Canvas c, String t, float x, float y, float sz, Typeface tf, int color, Paint.Align a, float ls) {
        // Null or empty strings draw nothing, which several callers use for optional values.
        if (t == null || t.length() == 0) return;
        // Stroke drawing may have left a shader, dash or stroke style on the shared paint, so text
        // clears them first.
        paint.setShader(null);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(tf); paint.setTextSize(sz * s); paint.setColor(color); paint.setTextAlign(a); paint.setLetterSpacing(ls);
        // Letter spacing and alignment are put back so later measure and stroke calls start from
        // defaults.
        c.drawText(t, x, y, paint); paint.setLetterSpacing(0); paint.setTextAlign(Paint.Align.LEFT);
    }
    private float measure(String t, float sz, Typeface tf, float ls) {
        // Sizes are in design units scaled by s, so widths come back in pixels. This also changes
        // typeface and size on the shared paint.
        paint.setTypeface(tf); paint.setTextSize(sz * s); paint.setLetterSpacing(ls); float w = paint.measureText(t); paint.setLetterSpacing(0); return w;
    }
}
