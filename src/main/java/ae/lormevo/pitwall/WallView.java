/*
 * Draws every screen of a pit-wall race replay onto one Canvas, reading race state from a Feed
 * whose playhead is ticked at the start of each frame. onDraw blits a cached backdrop, picks the
 * boot, wall, championship or leaderboard screen from the screen field, then posts its own next
 * frame. Remote keys and phone taps only change fields such as screen, focus, Feed's playing flag
 * and speed, or the seek position, and the next frame reads them. Layout is written in a 1920-wide
 * design space and multiplied by scale, which is recomputed from the view width every frame. Two
 * shared Paint objects and a shared RectF are reused by every draw helper, so each helper sets the
 * style, colour or shader it needs before drawing.
 */
package ae.lormevo.pitwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Renders the whole pit wall to one Canvas, driven by the feed's playhead.
 *
 * Three screens, all the same clock:
 *   0  WALL          – tower + live map + driver card + cards + race control + transport
 *   1  CHAMPIONSHIP  – driver & constructor standings
 *   2  LEADERBOARD   – the full-width timing table
 */
public class WallView extends View {

    // ------------------------------------------------------------------ palette / type
    static final int BG = 0xFF07080A, PANEL = 0xFF101216, LINE = 0x1FFFFFFF;
    static final int TEXT = 0xFFF2F3F5, MUTED = 0xFF8C949E, DIM = 0xFF4A515A;
    /**
     * PURPLE marks the fastest lap. YELLOW marks pit and caution states. RED marks DNF tags and
     * the red flag, as well as section titles.
     */
    static final int GREEN = 0xFF2ECC71, RED = 0xFFE10600, YELLOW = 0xFFFFD12E, PURPLE = 0xFFB138DD;

    /**
     * Source of all race data and the playhead. The view reads it every frame and changes its
     * playing flag, its speed and its seek position from the key handlers.
     */
    private final Feed feed;
    /**
     * paint is used for strokes and text, and fill for solid and gradient fills. Each use sets its
     * own style, colour or shader first. fill's shader is cleared after each gradient so that
     * later solid fills are not tinted by it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fill  = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch rectangle shared by most draw calls; its contents only hold until the next helper
     * sets it.
     */
    private final RectF rect  = new RectF();
    /**
     * Scratch two-element point for the map's per-car calls and for toScreen. toScreen can convert
     * it in place because gx and gy are passed by value before out[0] is written.
     */
    private final float[] pt  = new float[2];

    /**
     * Created once per view. measure must be given the same typeface and size as the matching text
     * call, or strings placed from its width will not line up.
     */
    private final Typeface LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private final Typeface REG   = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface MED   = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private final Typeface BOLD  = Typeface.create("sans-serif", Typeface.BOLD);
    private final Typeface BLACK = Typeface.create("sans-serif-black", Typeface.NORMAL);
    private final Typeface COND  = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    private final Typeface MONO  = Typeface.create("monospace", Typeface.NORMAL);

    /**
     * SimpleDateFormat is not thread-safe, so each view keeps its own instances. The constructor
     * switches clock and day to the Asia/Dubai zone, while year stays in the device's default
     * zone.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    private final SimpleDateFormat day   = new SimpleDateFormat("EEE d MMM · HH:mm", Locale.ENGLISH);
    private final SimpleDateFormat year  = new SimpleDateFormat("yyyy", Locale.US);

    private int screen = 0;                 // 0 wall, 1 championship, 2 leaderboard
    /**
     * Design-to-pixel factor, width / 1920, set at the top of onDraw; every coordinate and text
     * size is multiplied by it. Example: a 1280-wide view gives 0.6667, so the tower's x of 48
     * lands at 32 px.
     */
    private float scale = 1f;
    private int focus = 0;                  // focused row by position
    /**
     * Car number of the focused row, re-derived on each wall frame so the highlight follows a car
     * when positions change. A key or tap sets it to -1, so the next frame keeps the index it was
     * given and then adopts whichever car sits at that index.
     */
    private int focusNum = -1;
    private boolean focusPinned;
    /**
     * Time of the last remote key press. drawTransport shows the key hint for 8 seconds after it.
     * It starts at construction time, so the hint also shows right after launch.
     */
    private long lastKey = System.currentTimeMillis();
    /**
     * Toast text and the time it was set. onDraw shows it for 1.4 s, fading over the final 0.5 s.
     */
    private String toast = "";
    private long toastAt = 0;

    // track map geometry: the fit the path was built with
    private Path trackPath, nextPath;
    /**
     * The rotation (cos, sin), uniform scale and offset used to fit trackPath. toScreen reuses
     * them so that cars, the start line and corner labels land on the drawn ribbon.
     */
    private float mapScale, mapOx, mapOy, mapCos, mapSin;
    /**
     * Starts at -1, so the first frame that has track data always builds the paths. A resize
     * changes getWidth and triggers a rebuild.
     */
    private int pathFor = -1;               // canvas width the path was fitted for

    // One Runnable re-posts the frame and is cancelled the moment the view
    // leaves the window, so nothing ticks while it is hidden.
    private final Runnable frameTick = new Runnable() {
        // Only invalidates. The following onDraw schedules the next tick through nextFrame, which
        // keeps the loop going.
        @Override public void run() { invalidate(); }
    };
    private boolean shownNow = true;
    /**
     * Held in RGB_565, which has no alpha channel, and drawn as the opaque bottom layer under
     * everything else.
     */
    private Bitmap backdrop;                // everything static, rendered once

    /**
     * Keeps at most one repaint pending: removing the old callback first means calling this from
     * every onDraw never stacks ticks. Nothing is posted when the window is hidden or the view is
     * detached, so drawing stops until onWindowVisibilityChanged invalidates again.
     */
    void nextFrame(long delayMs) {
        removeCallbacks(frameTick);
        if (getWindowVisibility() != View.VISIBLE || !isAttachedToWindow()) return;
        postDelayed(frameTick, delayMs);
    }

    /**
     * Restarts the frame loop by invalidating when the window becomes visible, and drops the
     * pending tick otherwise. The loop resumes from there because every onDraw calls nextFrame.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        shownNow = visibility == View.VISIBLE;
        if (shownNow) invalidate(); else removeCallbacks(frameTick);
    }
    /**
     * Drops the pending tick before detaching so the Runnable does not fire on a view that has
     * left its window.
     */
    @Override protected void onDetachedFromWindow() {
        removeCallbacks(frameTick);
        super.onDetachedFromWindow();
    }

    /**
     * Makes the view focusable, also in touch mode, so it can take key focus. The background
     * colour is painted under onDraw. Header and next-race times are formatted in Asia/Dubai to
     * match the GST labels drawn beside them.
     */
    public WallView(Context ctx, Feed feed) {
        super(ctx);
        this.feed = feed;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(BG);
        TimeZone gst = TimeZone.getTimeZone("Asia/Dubai");
        clock.setTimeZone(gst); day.setTimeZone(gst);
    }

    // ================================================================= phone layout

    /** Content rects for the scroll/zoom window on a small screen, grouped in rows. */
    public float[][][] phoneRows() {
        // Rects are left, top, right, bottom in the 1920 by 1080 design space. Championship and
        // leaderboard split into the left and right halves, one per row. The wall gives the
        // header, then the map, then the tower beside the right column.
        if (screen != 0) return new float[][][] {
            {{0, 0, 960, 1080}},
            {{960, 0, 1920, 1080}},
        };
        return new float[][][] {
            {{0, 0, 1100, 130}},               // the header row
            {{520, 150, 1390, 900}},           // live map
            {{40, 140, 530, 1080},             // tower
             {1390, 140, 1900, 1080}},         // right column
        };
    }

    /** A tap on the tower selects that driver's row. */
    public boolean phoneTap(float x, float y) {
        // Taps are in design space and only count on the wall within the tower's x range 48 to
        // 520. Rows start at 182 (the tower's 168 + 14) and are 39.5 tall. Example: y = 300 gives
        // (300 - 182) / 39.5 = 2.99, truncated to row 2. The cast truncates toward zero, so y
        // between about 142.5 and 182 also gives row 0; only negative results are rejected.
        if (screen != 0 || x < 48 || x > 520) return false;
        int row = (int) ((y - 182) / 39.5f);
        if (row < 0 || row >= feed.list.size()) return false;
        focus = row; focusPinned = true; focusNum = -1;   // a finger pins it by position now
        // Invalidates right away instead of waiting for the next scheduled frame.
        invalidate(); return true;
    }

    // ===================================================================== remote

    /** @return true if the key was consumed. */
    public boolean onKey(int code) {
        // Every press, consumed or not, refreshes the key-hint timer, including presses while the
        // feed is still loading. No key is consumed until the feed is ready.
        lastKey = System.currentTimeMillis();
        if (!feed.ready) return false;
        switch (code) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                feed.playing = !feed.playing;
                say(feed.playing ? "PLAY" : "PAUSED"); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                jumpLap(-1); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                jumpLap(1); return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up and down move focus by position, clamped to the field, and clear focusNum.
                // The next frame then adopts the car at the new index rather than snapping back to
                // the previous car.
                focus = Math.max(0, focus - 1); focusPinned = true; focusNum = -1; return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // With an empty list, size - 1 is -1 and focus becomes -1. drawWall and
                // drawLeaderboard clamp it back to 0 before using it.
                focus = Math.min(feed.list.size() - 1, focus + 1); focusPinned = true; focusNum = -1; return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // Doubles up to a cap of 16; the halving branch below floors at 1.
                feed.speed = Math.min(16, feed.speed * 2);
                say(feed.speed + "× SPEED"); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                feed.speed = Math.max(1, feed.speed / 2);
                say(feed.speed + "× SPEED"); return true;
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                // Key 3 toggles between the leaderboard and the wall. Pressed from the
                // championship screen, it goes to the leaderboard.
                screen = screen == 2 ? 0 : 2; return true;
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_PROG_RED:
                screen = 0; return true;
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_PROG_GREEN:
                screen = 1; return true;
            case KeyEvent.KEYCODE_0:
                // Seeks 8 seconds before feed.raceStart, so the replay restarts a little ahead of
                // the start rather than exactly on it.
                feed.seek(feed.raceStart - 8000);     // lights out
                say("LIGHTS OUT"); return true;
            case KeyEvent.KEYCODE_BACK:
                // Back first leaves a secondary screen. On the wall it is not consumed, so the
                // caller can apply its own handling.
                if (screen != 0) { screen = 0; return true; }
                return false;
            default:
                return false;
        }
    }

    /**
     * Moves the playhead one lap in dir, with the target lap clamped to 1 to totalLaps. Lap 1
     * seeks 3 s before raceStart. Any other lap seeks 400 ms past the leader's lapEnd entry at
     * target - 1. Example: on lap 12 going right, the target is 13 and the seek goes to
     * lead.lapEnd[12] + 400.
     */
    private void jumpLap(int dir) {
        int lap = feed.leaderLap(feed.playhead);
        int target = Math.max(1, Math.min(feed.totalLaps, lap + dir));
        // seek to just after the leader crossed the line into the target lap
        Feed.Driver lead = feed.order(feed.playhead).get(0);
        long to = target <= 1 ? feed.raceStart - 3000
                              : lead.lapEnd[target - 1] + 400;
        // When the leader has no end time for that lap, lapEnd gives 0 and to is exactly 400,
        // which this check catches. The view then steps a fixed 95 s in dir.
        if (to <= 400) to = feed.playhead + dir * 95_000L;     // fallback: ~1 lap
        feed.seek(to);
        say("LAP " + target);
    }

    /**
     * Only records the text and the time; onDraw renders it and decides when it fades.
     */
    private void say(String s) { toast = s; toastAt = System.currentTimeMillis(); }

    // ======================================================================= draw

    @Override protected void onDraw(Canvas c) {
        // Nothing is drawn until layout gives the view a width, which also keeps scale from being
        // zero.
        int W = getWidth(), H = getHeight(); if (W == 0) return;
        scale = W / 1920f;
        long now = System.currentTimeMillis();
        // Feed is ticked with the wall-clock time before any draw reads it, so everything drawn in
        // a frame uses the state after that tick.
        feed.tick(now);

        drawBackdrop(c, W, H);

        // The boot screen covers both loading and error states. The screen field has no effect
        // until feed.ready is set.
        if (!feed.ready) drawBoot(c, now);
        else if (screen == 1) drawChampionship(c, now);
        else if (screen == 2) drawLeaderboard(c, now);
        else drawWall(c, now);

        // toast
        if (now - toastAt < 1400 && toast.length() > 0) {
            // Fade factor stays at 1 until 900 ms, then falls linearly to 0 at 1400 ms. Example:
            // 1150 ms after say gives 1 - 250 / 500 = 0.5.
            float a = 1f - Math.max(0, (now - toastAt - 900) / 500f);
            // A pill 340 wide and 90 tall in design units, centred on x = 960.
            rect.set(scale * 960 - scale * 170, scale * 470, scale * 960 + scale * 170, scale * 560);
            fill.setColor(alpha(0xE6101216, a));
            c.drawRoundRect(rect, scale * 16, scale * 16, fill);
            text(c, toast, scale * 960, scale * 528, 30, BOLD, alpha(TEXT, a), Paint.Align.CENTER);
        }
        // Repaint at ~30fps while playing, slower while paused or loading.
        nextFrame((feed.ready && feed.playing) ? 33 : 120);
    }

    private void drawBackdrop(Canvas c, int W, int H) {
        // Racing wallpaper: a dark radial glow with diagonal speed-line streaks.
        // It is all static, so it is baked once per size and blitted; every frame
        // after this costs a single drawBitmap.
        if (backdrop == null || backdrop.getWidth() != W || backdrop.getHeight() != H) {
            // The old bitmap is recycled before it is replaced, so its pixel memory is freed at
            // once instead of waiting for garbage collection.
            if (backdrop != null) backdrop.recycle();
            backdrop = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
            paintBackdrop(new Canvas(backdrop), W, H);
        }
        // A null Paint draws the bitmap unmodified.
        c.drawBitmap(backdrop, 0, 0, null);
    }

    /**
     * Fills with a radial gradient centred a little right of and above the middle, fading to BG at
     * 70% of the width. It then strokes faint 45-degree lines.
     */
    private void paintBackdrop(Canvas c, int W, int H) {
        fill.setShader(new RadialGradient(
            W * 0.55f, H * 0.45f, W * 0.7f, new int[] { 0xFF12151A, BG }, null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, fill);
        fill.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1);
        paint.setColor(0x07FFFFFF);
        // Lines run from (x, H) to (x + H, 0) every 14 design units. Starting x at -H lets lines
        // that begin off the left edge still cross the lower-left corner. The step uses scale,
        // which onDraw sets earlier for the same size.
        for (float x = -H; x < W; x += scale * 14) c.drawLine(x, H, x + H, 0, paint);
    }

    // ---------------------------------------------------------------- boot / loading
    private void drawBoot(Canvas c, long now) {
        text(c, "PIT WALL", scale * 960, scale * 470, 18, BOLD, RED, Paint.Align.CENTER);
        // The feed's error text replaces its status whenever an error is set.
        String msg = feed.error != null ? feed.error : feed.status;
        text(c, msg, scale * 960, scale * 540, 40, LIGHT, TEXT, Paint.Align.CENTER);
        // five-dot spinner
        int a = (int) ((now / 400) % 6);
        // a cycles 0 to 5, advancing every 400 ms, and lights the first a dots. At 0 none are lit,
        // which gives a pause before the sweep restarts. While an error is set, every dot stays
        // dark.
        for (int i = 0; i < 5; i++) {
            fill.setColor(i < a && feed.error == null ? RED : 0xFF22262C);
            // Dots sit 56 units apart, centred on x = 960: i = 0 is at 848 and i = 4 at 1072.
            c.drawCircle(scale * (960 + (i - 2) * 56), scale * 620, scale * 18, fill);
        }
        if (feed.error != null)
            text(c, "Check the box’s internet, then reopen the app",
                scale * 960, scale * 700, 20, REG, MUTED, Paint.Align.CENTER);
    }

    // ====================================================================== WALL

    private void drawWall(Canvas c, long now) {
        // Every panel in the frame reads this same playhead t.
        long t = feed.playhead;
        List<Feed.Driver> order = feed.order(t);
        if (order.isEmpty()) { drawBoot(c, now); return; }
        Feed.Driver leader = order.get(0);
        // Runs before any panel reads feed.fastestBy, feed.fastest or feed.fastestLap; its return
        // value is not used here.
        feed.fastestAt(t);

        // keep the same CAR focused even as rows reorder under it
        if (focusNum >= 0) for (int i = 0; i < order.size(); i++)
            if (order.get(i).num == focusNum) focus = i;
        // Clamping covers an index left stale after the field shrinks or pushed past the end by a
        // key. focusNum is then set to the car actually shown, so later frames track that car.
        focus = Math.max(0, Math.min(order.size() - 1, focus));
        Feed.Driver focused = order.get(focus);
        focusNum = focused.num;

        String flag = feed.trackStatus(t);
        int lap = feed.leaderLap(t);

        // ---- header
        text(c, "PIT WALL", scale * 56, scale * 64, 14, BOLD, RED, Paint.Align.LEFT);
        // Header strings are placed by measuring the previous string with the same size and
        // typeface, so each one follows the last whatever its length.
        float w1 = measure("PIT WALL", 14, BOLD) + scale * 56;
        text(c, "· REPLAY", w1 + scale * 10, scale * 64, 14, MED, MUTED, Paint.Align.LEFT);

        text(c, feed.raceTitle.toUpperCase(Locale.US), scale * 56, scale * 112, 40, BLACK, TEXT, Paint.Align.LEFT);
        float w2 = scale * 56 + measure(feed.raceTitle.toUpperCase(Locale.US), 40, BLACK) + scale * 24;
        text(c, feed.race.name.toUpperCase(Locale.US) + "  ·  " + day.format(new Date(feed.race.start)).toUpperCase(Locale.US) + " GST",
            w2, scale * 110, 14, MED, MUTED, Paint.Align.LEFT);

        text(c, clock.format(new Date(now)), scale * 1864, scale * 70, 26, LIGHT, TEXT, Paint.Align.RIGHT);
        // Before raceStart the lap counter reads GRID instead of a lap number.
        String lapTxt = t < feed.raceStart ? "GRID" : ("LAP " + lap);
        text(c, "/ " + feed.totalLaps, scale * 1864, scale * 114, 22, LIGHT, MUTED, Paint.Align.RIGHT);
        float lw = measure("/ " + feed.totalLaps, 22, LIGHT);
        text(c, lapTxt, scale * 1864 - lw - scale * 10, scale * 116, 40, BLACK, TEXT, Paint.Align.RIGHT);
        float lx = scale * 1864 - lw - scale * 10 - measure(lapTxt, 40, BLACK);
        // The header is a right-aligned chain: the total ends at 1864, the lap label ends 10 units
        // left of the total, and the flag pill's right edge sits 28 units left of the lap label.
        flagPill(c, flag, lx - scale * 28, scale * 86, now);

        // ---- tower
        drawTower(c, order, leader, t, now);

        // ---- map
        drawMap(c, order, focused, t, now, flag);

        // ---- driver card
        drawDriverCard(c, focused, order, leader, t);

        // ---- right column: fastest + weather + next
        drawSideCards(c, t, now);

        // ---- bottom: race control + transport
        drawRaceControl(c, t);
        drawTransport(c, t);
    }

    /**
     * Maps a track status code to a colour and label; any unlisted code shows TRACK CLEAR in
     * green. The pill grows leftward from right to fit the label plus 52 units for the dot and
     * padding. SC, VSC and RED blink, doubling the fill opacity for 500 ms out of every second.
     */
    private void flagPill(Canvas c, String flag, float right, float y, long now) {
        int color; String tag;
        switch (flag) {
            case "SC":         color = YELLOW; tag = "SAFETY CAR"; break;
            case "VSC":        color = YELLOW; tag = "VIRTUAL SAFETY CAR"; break;
            case "RED":        color = RED;    tag = "RED FLAG"; break;
            case "CHEQUERED":  color = 0xFFFFFFFF; tag = "CHEQUERED FLAG"; break;
            case "FORMATION":  color = MUTED;  tag = "PRE-RACE"; break;
            default:           color = GREEN;  tag = "TRACK CLEAR"; break;
        }
        float tw = measure(tag, 13, BOLD);
        rect.set(right - tw - scale * 52, y - scale * 20, right, y + scale * 20);
        boolean pulse = (flag.equals("SC") || flag.equals("VSC") || flag.equals("RED")) && (now / 500) % 2 == 0;
        fill.setColor(alpha(color, pulse ? 0.32f : 0.16f));
        c.drawRoundRect(rect, scale * 20, scale * 20, fill);
        fill.setColor(color);
        c.drawCircle(rect.left + scale * 20, y, scale * 6, fill);
        // A white status colour draws its label in TEXT, so only the dot stays pure white.
        text(c, tag, rect.left + scale * 36, y + scale * 5, 13, BOLD, color == 0xFFFFFFFF ? TEXT : color, Paint.Align.LEFT);
    }

    // ------------------------------------------------------------------- tower
    private void drawTower(Canvas c, List<Feed.Driver> order, Feed.Driver leader, long t, long now) {
        // Row geometry has to agree with phoneTap: rows start at y0 + 14 = 182 and are 39.5 tall.
        float x = scale * 48, w = scale * 472, y0 = scale * 168, rowH = scale * 39.5f;
        // panel
        rect.set(x, y0 - scale * 18, x + w, y0 + order.size() * rowH + scale * 10);
        fill.setColor(0xB30C0E11);
        c.drawRoundRect(rect, scale * 18, scale * 18, fill);

        // column headers
        text(c, "POS", x + scale * 18, y0 + scale * 4, 10, MED, DIM, Paint.Align.LEFT);
        text(c, "GAP", x + w - scale * 120, y0 + scale * 4, 10, MED, DIM, Paint.Align.RIGHT);
        text(c, "TYRE", x + w - scale * 22, y0 + scale * 4, 10, MED, DIM, Paint.Align.RIGHT);

        float top = y0 + scale * 14;
        for (int i = 0; i < order.size(); i++) {
            Feed.Driver d = order.get(i);
            float ry = top + i * rowH;
            boolean isFocus = i == focus;
            // A car counts as out once t passes its outAt. Out rows are greyed, show a dash for
            // position and OUT for gap, and skip the tyre and fastest-lap marks.
            boolean out = t > d.outAt;
            float midY = ry + rowH / 2;

            if (isFocus) {           // focused row: team-coloured bar
                rect.set(x + scale * 6, ry + scale * 2, x + w - scale * 6, ry + rowH - scale * 2);
                // An opaque white colour lets the shader's own alpha through unchanged, because
                // Paint alpha multiplies a shader's output. The gradient fades the team colour
                // from 55% to 8%, left to right.
                fill.setColor(0xFFFFFFFF);
                fill.setShader(new LinearGradient(rect.left, 0, rect.right, 0,
                    alpha(d.color, 0.55f), alpha(d.color, 0.08f), Shader.TileMode.CLAMP));
                c.drawRoundRect(rect, scale * 10, scale * 10, fill);
                fill.setShader(null);
            }

            // position
            int posCol = out ? DIM : (i < 3 ? TEXT : MUTED);
            text(c, out ? "–" : String.valueOf(i + 1), x + scale * 34, midY + scale * 7, 19, BOLD, posCol, Paint.Align.RIGHT);

            // team bar
            fill.setColor(out ? DIM : d.color);
            rect.set(x + scale * 48, midY - scale * 12, x + scale * 53, midY + scale * 12);
            c.drawRoundRect(rect, scale * 3, scale * 3, fill);

            // code + name
            text(c, d.code, x + scale * 66, midY + scale * 7, 19, BOLD, out ? DIM : TEXT, Paint.Align.LEFT);
            text(c, d.last.toUpperCase(Locale.US), x + scale * 124, midY + scale * 6, 12, MED, out ? DIM : MUTED, Paint.Align.LEFT);

            // gap column
            String gap;  int gc;
            // Gap priority: retired, then in pit, then leader, then the computed gap. The leader's
            // cell is blank before raceStart, and text skips empty strings.
            if (out) { gap = "OUT"; gc = DIM; }
            else if (d.inPit(t)) { gap = "IN PIT"; gc = YELLOW; }
            else if (i == 0) { gap = t < feed.raceStart ? "" : "LEADER"; gc = MUTED; }
            else { gap = feed.gap(d, leader, t); gc = TEXT; }
            // Gaps starting with + use the monospace face so their digits line up down the column.
            text(c, gap, x + w - scale * 120, midY + scale * 7, 16, gap.startsWith("+") ? MONO : MED, gc, Paint.Align.RIGHT);

            // tyre
            Feed.Stint st = d.stintAt(Math.max(1, d.lapsAt(t) + 1));
            // The stint is looked up at lapsAt(t) + 1, never below 1. Tyre age is the stint's
            // starting age plus the laps since its from lap. Example: with lapsAt(t) = 14, from =
            // 10 and age = 2, the tower shows 2 + max(0, 15 - 10) = 7.
            if (st != null && !out) {
                int age = st.age + Math.max(0, d.lapsAt(t) + 1 - st.from);
                tyre(c, x + w - scale * 84, midY, scale * 12, st.compound);
                text(c, String.valueOf(age), x + w - scale * 22, midY + scale * 6, 13, MED, MUTED, Paint.Align.RIGHT);
            }

            // fastest-lap purple dot
            if (feed.fastestBy == d && !out) {
                // Reference comparison: only the Driver object that feed.fastestBy points at gets
                // the dot.
                fill.setColor(PURPLE);
                c.drawCircle(x + scale * 112, midY - scale * 10, scale * 4, fill);
            }
            // row divider
            if (i < order.size() - 1) {
                // No divider is drawn under the last row.
                fill.setColor(LINE);
                // The divider is one pixel tall at any scale, centred on the row boundary.
                c.drawRect(x + scale * 18, ry + rowH - 0.5f, x + w - scale * 18, ry + rowH + 0.5f, fill);
            }
        }
    }

    /**
     * Maps a compound name to its colour. Matching is exact and case-sensitive; null or unknown
     * names fall back to DIM.
     */
    static int tyreColor(String comp) {
        if (comp == null) return DIM;
        switch (comp) {
            case "SOFT":         return 0xFFE8002D;
            case "MEDIUM":       return YELLOW;
            case "HARD":         return 0xFFF0F0EC;
            case "INTERMEDIATE": return 0xFF43B02A;
            case "WET":          return 0xFF0067AD;
            default:             return DIM;
        }
    }

    /**
     * Draws a dark disc, a coloured ring at 78% of r, and the compound's first letter, or ? for a
     * null or empty name. The letter size is divided by scale because text multiplies by scale
     * again, so the letter stays proportional to r.
     */
    private void tyre(Canvas c, float cx, float cy, float r, String comp) {
        int col = tyreColor(comp);
        fill.setColor(0xFF1A1D22);
        c.drawCircle(cx, cy, r, fill);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(r * 0.32f); paint.setColor(col);
        c.drawCircle(cx, cy, r * 0.78f, paint);
        text(c, comp == null || comp.length() == 0 ? "?" : comp.substring(0, 1),
            cx, cy + r * 0.38f, r * 0.95f / scale, BOLD, col, Paint.Align.CENTER);
    }

    // -------------------------------------------------------------------- map
    private void buildPath(float[] xs, float[] ys, float rot, RectF box, boolean primary) {
        // Rotates the points by rot degrees, flips y, and fits them uniformly into box, centred.
        // sc is the smaller of the two axis scales, so the whole outline fits without distortion.
        // Example: extents of 800 by 400 in an 820 by 670 box give sx = 1.025 and sy = 1.675, so
        // sc = 1.025 and the shape is centred vertically.
        double ang = Math.toRadians(rot);
        float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
        // rotate + extents
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < xs.length; i++) {
            float rx = xs[i] * cs - ys[i] * sn;
            // y is negated after rotation because screen y grows downward.
            float ry = -(xs[i] * sn + ys[i] * cs);
            minX = Math.min(minX, rx); maxX = Math.max(maxX, rx);
            minY = Math.min(minY, ry); maxY = Math.max(maxY, ry);
        }
        float sx = box.width() / (maxX - minX), sy = box.height() / (maxY - minY);
        float sc = Math.min(sx, sy);
        // These offsets put the centre of the rotated extents at the box centre.
        float ox = box.centerX() - ((minX + maxX) / 2) * sc;
        float oy = box.centerY() - ((minY + maxY) / 2) * sc;

        Path p = new Path();
        for (int i = 0; i < xs.length; i++) {
            float rx = xs[i] * cs - ys[i] * sn, ry = -(xs[i] * sn + ys[i] * cs);
            float px = ox + rx * sc, py = oy + ry * sc;
            if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
        }
        // Closes the path, joining the last sample back to the first.
        p.close();
        // Only the primary path stores its fit, so toScreen always maps into the main map and
        // never into the small next-race outline.
        if (primary) {
            trackPath = p; mapScale = sc; mapOx = ox; mapOy = oy; mapCos = cs; mapSin = sn;
        } else nextPath = p;
    }

    /** Screen position of geometry point (gx,gy) using the same fit the path was built with. */
    private void toScreen(float gx, float gy, float[] out) {
        // Applies the same rotation, y flip, scale and offset as the primary fit in buildPath. It
        // is only meaningful after trackPath has been built.
        out[0] = mapOx + (gx * mapCos - gy * mapSin) * mapScale;
        out[1] = mapOy + (-(gx * mapSin + gy * mapCos)) * mapScale;
    }

    private void drawMap(Canvas c, List<Feed.Driver> order, Feed.Driver focused, long t, long now, String flag) {
        // The map area is 820 by 670 design units.
        RectF box = new RectF(scale * 600, scale * 190, scale * 1420, scale * 860);
        // Paths are rebuilt only when track data exists and the width differs from the one they
        // were fitted for. The next-race outline is rebuilt at the same time into a small box
        // inside the right column's lower card.
        if (feed.trackX != null && pathFor != getWidth()) {
            buildPath(feed.trackX, feed.trackY, feed.trackRot, box, true);
            pathFor = getWidth();
            if (feed.nextX != null)
                buildPath(feed.nextX, feed.nextY, feed.nextRot,
                    new RectF(scale * 1716, scale * 800, scale * 1852, scale * 904), false);
        }
        // If no track path has been built, a placeholder replaces the whole map, cars included.
        if (trackPath == null) {
            text(c, "Track map unavailable", box.centerX(), box.centerY(), 22, LIGHT, MUTED, Paint.Align.CENTER);
            return;
        }
        // track ribbon — caution states tint the whole ribbon
        int road = flag.equals("SC") || flag.equals("VSC") ? YELLOW : flag.equals("RED") ? RED : 0xFFFFFFFF;
        // The ribbon is three strokes of the same path: a wide faint halo, a 12-unit dark road,
        // and a thin centre line. Caution colours get stronger alpha on the halo and on the line.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(scale * 26); paint.setColor(alpha(road, road == 0xFFFFFFFF ? 0.035f : 0.10f));
        c.drawPath(trackPath, paint);
        paint.setStrokeWidth(scale * 12); paint.setColor(0xFF1E2228);
        c.drawPath(trackPath, paint);
        paint.setStrokeWidth(scale * 3); paint.setColor(alpha(road, road == 0xFFFFFFFF ? 0.38f : 0.75f));
        c.drawPath(trackPath, paint);
        // start/finish bar at sample 0 of this geometry
        if (feed.trackX.length > 1) {
            // The bar is 28 units long, centred on sample 0 and perpendicular to the step from
            // sample 0 to sample 1. len falls back to 1 when the two samples coincide, which
            // avoids dividing by zero.
            float[] a = new float[2], b = new float[2];
            toScreen(feed.trackX[0], feed.trackY[0], a);
            toScreen(feed.trackX[1], feed.trackY[1], b);
            float dx = b[0] - a[0], dy = b[1] - a[1], len = (float) Math.hypot(dx, dy);
            if (len == 0) len = 1; dx /= len; dy /= len;
            paint.setStrokeWidth(scale * 4); paint.setColor(0xFFFFFFFF); paint.setStrokeCap(Paint.Cap.BUTT);
            c.drawLine(a[0] - dy * 14 * scale, a[1] + dx * 14 * scale, a[0] + dy * 14 * scale, a[1] - dx * 14 * scale, paint);
            // Round caps are restored because later stroke calls share this paint.
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        // corner numbers, pushed outward from the map box centre
        if (feed.corners != null) for (float[] cn : feed.corners) {
            // Each corner entry is read as x, y and a number. The label is pushed 26 units outward
            // along the line from the box centre so it sits off the ribbon.
            toScreen(cn[0], cn[1], pt);
            float dxn = pt[0] - box.centerX(), dyn = pt[1] - box.centerY(), dl = (float) Math.hypot(dxn, dyn);
            if (dl == 0) dl = 1;
            text(c, String.valueOf((int) cn[2]), pt[0] + dxn / dl * 26 * scale, pt[1] + dyn / dl * 26 * scale + scale * 4, 11, MED, DIM, Paint.Align.CENTER);
        }

        // cars: positions interpolated at the playhead
        // trails: four fading dots astern of every car
        for (int i = order.size() - 1; i >= 0; i--) {          // leader drawn last = on top
            Feed.Driver d = order.get(i);
            // Retired cars are skipped entirely, trail included.
            if (t > d.outAt) continue;
            boolean isFocus = d == focused;
            // Trail dots sample 640, 480, 320 and 160 ms before t, oldest first, with alpha rising
            // from 0.10 to 0.40 toward the car. A false return skips only that one dot.
            for (int tb = 4; tb >= 1; tb--) {
                if (!d.at(t - tb * 160L, pt)) continue;
                toScreen(pt[0], pt[1], pt);
                fill.setColor(alpha(d.color, 0.10f * (5 - tb)));
                c.drawCircle(pt[0], pt[1], (isFocus ? 7 : 5) * scale, fill);
            }
            // When the call at t returns false the car itself is not drawn, even if some trail
            // dots were.
            if (!d.at(t, pt)) continue;
            toScreen(pt[0], pt[1], pt);
            float r = (isFocus ? 13 : 9) * scale;
            if (isFocus) {
                // The pulse swings between 0 and 1 with a period of about 1.13 s, that is 2π × 180
                // ms.
                float pulse = (float) (0.5 + 0.5 * Math.sin(now / 180.0));
                fill.setColor(alpha(d.color, 0.25f + 0.2f * pulse));
                // The focus halo radius grows from 2r to 2.5r with the pulse.
                c.drawCircle(pt[0], pt[1], r * (2f + pulse * 0.5f), fill);
            }
            fill.setColor(d.color);
            c.drawCircle(pt[0], pt[1], r, fill);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth((isFocus ? 3 : 1.5f) * scale);
            paint.setColor(isFocus ? 0xFFFFFFFF : 0x99000000);
            c.drawCircle(pt[0], pt[1], r, paint);
            if (i < 3 || isFocus) {                 // label top-3 + focused
                // The label uses the row position i + 1 and sits just right of the dot.
                String lab = (i + 1) + " " + d.code;
                float lw = measure(lab, 12, BOLD);
                rect.set(pt[0] + r + scale * 6, pt[1] - scale * 13, pt[0] + r + scale * 6 + lw + scale * 16, pt[1] + scale * 13);
                fill.setColor(isFocus ? d.color : 0xE60C0E11);
                c.drawRoundRect(rect, scale * 6, scale * 6, fill);
                text(c, lab, rect.left + scale * 8, pt[1] + scale * 5, 12, BOLD, isFocus ? 0xFFFFFFFF : TEXT, Paint.Align.LEFT);
            }
        }
        // Shown only while the feed reports buffering during playback.
        if (feed.buffering && feed.playing)
            text(c, "LOADING CAR POSITIONS…", box.centerX(), box.bottom + scale * 18, 12, MED, MUTED, Paint.Align.CENTER);
    }

    // ------------------------------------------------------------ driver card
    private void drawDriverCard(Canvas c, Feed.Driver d, List<Feed.Driver> order, Feed.Driver leader, long t) {
        // Card for the focused car: a gradient from its team colour to the panel shade, a number
        // watermark, an optional photo, a name block, then a 2 by 3 grid of stats.
        float x = scale * 1480, y = scale * 150, w = scale * 392, h = scale * 418;
        rect.set(x, y, x + w, y + h);
        fill.setShader(new LinearGradient(x, y, x + w, y + h,
            alpha(d.color, 0.55f), 0xFF0C0E11, Shader.TileMode.CLAMP));
        c.drawRoundRect(rect, scale * 20, scale * 20, fill);
        fill.setShader(null);

        // big number watermark (painted behind the photo)
        text(c, String.valueOf(d.num), x + w - scale * 20, y + scale * 170, 150, BLACK, 0x22FFFFFF, Paint.Align.RIGHT);

        // photo — drawn along the TOP edge of the card, clipped to its upper band
        if (d.headshot != null) {
            float ph = scale * 230;                                   // displayed height
            // Width keeps the headshot's aspect ratio at a 230-unit height. The photo is
            // right-aligned and clipped to the card's top 236 units.
            float pw = ph * d.headshot.getWidth() / d.headshot.getHeight();
            // save and restore limit the clip to the photo alone.
            c.save();
            c.clipRect(x, y, x + w, y + scale * 236);
            rect.set(x + w - pw - scale * 6, y + scale * 6, x + w - scale * 6, y + scale * 6 + ph);
            c.drawBitmap(d.headshot, null, rect, fill);
            c.restore();
            // fade the photo out across its lower band; the gradient is vertical,
            // spanning exactly that band
            fill.setShader(new LinearGradient(0, y + scale * 160, 0, y + scale * 236,
                0x00000000, 0xCC0C0E11, Shader.TileMode.CLAMP));
            // The rectangle reaches one unit past the gradient's end, and CLAMP extends the end
            // colour over that unit.
            c.drawRect(x, y + scale * 160, x + w, y + scale * 237, fill);
            fill.setShader(null);
        }

        // position stamp
        int pos = order.indexOf(d) + 1;
        // Position comes from the car's index in the current order.
        text(c, "P" + pos, x + scale * 26, y + scale * 70, 54, BLACK, TEXT, Paint.Align.LEFT);
        text(c, d.first.toUpperCase(Locale.US), x + scale * 26, y + scale * 112, 15, MED, 0xCCFFFFFF, Paint.Align.LEFT);
        text(c, d.last.toUpperCase(Locale.US), x + scale * 26, y + scale * 148, 30, BLACK, TEXT, Paint.Align.LEFT);
        text(c, d.team.toUpperCase(Locale.US), x + scale * 26, y + scale * 176, 12, MED, 0xB3FFFFFF, Paint.Align.LEFT);

        // 2x3 stats
        int lapsDone = d.lapsAt(t);
        // LAST LAP reads lapTime at the completed-lap count. With no laps done it is 0, which
        // lapStr prints as a dash.
        float last = lapsDone > 0 ? d.lapTime[lapsDone] : 0;
        Feed.Stint st = d.stintAt(Math.max(1, lapsDone + 1));
        String[] k = { "GAP", "LAST LAP", "BEST LAP", "TYRE", "STOPS", "LAPS" };
        // Unlike the tower, this gap never shows IN PIT.
        String out = t > d.outAt ? "OUT" : (d == leader ? "LEADER" : feed.gap(d, leader, t));
        // An empty gap string from feed.gap falls back to a dash.
        String[] v = { out.length() == 0 ? "—" : out, lapStr(last),
            d.best > 0 ? lapStr(d.best) : "—",
            st != null ? cap(st.compound) + " · " + (st.age + Math.max(0, lapsDone + 1 - st.from)) + "L" : "—",
            String.valueOf(d.stops(t)), String.valueOf(lapsDone) };
        // Cells fill left to right, then down: column i % 2 at 190-unit spacing, row i / 2 at
        // 58-unit spacing. Example: i = 3 (TYRE) lands at x + 216, y + 320.
        for (int i = 0; i < 6; i++) {
            float sx = x + scale * 26 + (i % 2) * scale * 190, sy = y + scale * 262 + (i / 2) * scale * 58;
            text(c, k[i], sx, sy, 10, MED, MUTED, Paint.Align.LEFT);
            // BEST LAP turns purple when this car holds the fastest lap.
            boolean purple = i == 2 && feed.fastestBy == d;
            text(c, v[i], sx, sy + scale * 26, 22, (i == 1 || i == 2) ? MONO : MED,
                purple ? PURPLE : TEXT, Paint.Align.LEFT);
        }
    }

    // ---------------------------------------------------------- side column
    private void drawSideCards(Canvas c, long t, long now) {
        // fastest lap
        float x = scale * 1480, w = scale * 392, y0 = scale * 586;
        // The right column stacks three cards below the driver card: fastest lap, weather, and a
        // larger card for a live session or the next race.
        rect.set(x, y0, x + w, y0 + scale * 92);
        fill.setColor(0xB30C0E11); c.drawRoundRect(rect, scale * 16, scale * 16, fill);
        fill.setColor(PURPLE); rect.set(x, y0 + scale * 18, x + scale * 5, y0 + scale * 74); c.drawRect(rect, fill);
        text(c, "FASTEST LAP", x + scale * 24, y0 + scale * 32, 10, MED, MUTED, Paint.Align.LEFT);
        // With no fastestBy set, the card shows only a dim dash.
        if (feed.fastestBy != null) {
            text(c, lapStr(feed.fastest), x + scale * 24, y0 + scale * 70, 28, MONO, PURPLE, Paint.Align.LEFT);
            text(c, feed.fastestBy.code + "  ·  LAP " + feed.fastestLap, x + w - scale * 20, y0 + scale * 66, 14, BOLD, TEXT, Paint.Align.RIGHT);
        } else text(c, "—", x + scale * 24, y0 + scale * 70, 28, MONO, DIM, Paint.Align.LEFT);

        // weather
        float[] wx = feed.weatherAt(t);
        float y = scale * 690;
        rect.set(x, y, x + w, y + scale * 72);
        fill.setColor(0xB30C0E11); c.drawRoundRect(rect, scale * 16, scale * 16, fill);
        // wx is read as air, track and rain values; any positive rain value shows WET. A null
        // array leaves the card as an empty panel.
        if (wx != null) {
            text(c, "AIR", x + scale * 24, y + scale * 30, 10, MED, MUTED, Paint.Align.LEFT);
            // Temperatures are rounded to whole degrees.
            text(c, Math.round(wx[0]) + "°", x + scale * 24, y + scale * 58, 22, MED, TEXT, Paint.Align.LEFT);
            text(c, "TRACK", x + scale * 130, y + scale * 30, 10, MED, MUTED, Paint.Align.LEFT);
            text(c, Math.round(wx[1]) + "°", x + scale * 130, y + scale * 58, 22, MED, 0xFFFF8A3D, Paint.Align.LEFT);
            text(c, "RAIN", x + scale * 250, y + scale * 30, 10, MED, MUTED, Paint.Align.LEFT);
            text(c, wx[2] > 0 ? "WET" : "DRY", x + scale * 250, y + scale * 58, 22, MED, wx[2] > 0 ? 0xFF4AA3FF : TEXT, Paint.Align.LEFT);
        }

        // big lower card: live now or next race
        float ny = scale * 782, nh = scale * 258;
        rect.set(x, ny, x + w, ny + nh);
        fill.setShader(new LinearGradient(x, ny, x + w, ny + nh, 0xFF1A0B0B, 0xFF0C0E11, Shader.TileMode.CLAMP));
        c.drawRoundRect(rect, scale * 20, scale * 20, fill);
        fill.setShader(null);
        // A thin translucent red outline is stroked over the gradient.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(scale * 1.5f); paint.setColor(0x40E10600);
        c.drawRoundRect(rect, scale * 20, scale * 20, paint);

        // A live session takes priority over the next-race countdown.
        if (feed.liveNow != null) {
            text(c, "● LIVE NOW", x + scale * 24, ny + scale * 36, 12, BOLD, RED, Paint.Align.LEFT);
            text(c, feed.liveNow.meeting.toUpperCase(Locale.US), x + scale * 24, ny + scale * 70, 18, BOLD, TEXT, Paint.Align.LEFT);
            text(c, feed.liveNow.name.toUpperCase(Locale.US), x + scale * 24, ny + scale * 96, 13, MED, MUTED, Paint.Align.LEFT);
            text(c, "Replay lands here soon after it ends", x + scale * 24, ny + scale * 230, 13, REG, MUTED, Paint.Align.LEFT);
        } else if (feed.next != null) {
            text(c, "NEXT ON TRACK", x + scale * 24, ny + scale * 36, 10, MED, RED, Paint.Align.LEFT);
            // Meeting names are shortened by replacing GRAND PRIX with GP.
            text(c, feed.next.meeting.toUpperCase(Locale.US).replace(" GRAND PRIX", " GP"),
                x + scale * 24, ny + scale * 66, 18, BOLD, TEXT, Paint.Align.LEFT);
            text(c, feed.next.name.toUpperCase(Locale.US), x + scale * 24, ny + scale * 90, 12, MED, MUTED, Paint.Align.LEFT);
            text(c, day.format(new Date(feed.next.start)).toUpperCase(Locale.US) + " GST",
                x + scale * 24, ny + scale * 112, 12, MED, MUTED, Paint.Align.LEFT);
            long left = Math.max(0, feed.next.start - now);
            // The countdown is clamped at zero once the start has passed. Example: 90,061,000 ms
            // left gives 1 day, 1 h, 1 min, 1 s.
            long d = left / 86_400_000, h = left / 3_600_000 % 24, m = left / 60_000 % 60, s = left / 1000 % 60;
            // Days are not padded; hours, minutes and seconds always get two digits from two().
            String[] u = { String.valueOf(d), two(h), two(m), two(s) };
            String[] ul = { "DAYS", "HRS", "MIN", "SEC" };
            for (int i = 0; i < 4; i++) {
                // Countdown columns are 66 units apart.
                float cx = x + scale * 24 + i * scale * 66;
                text(c, u[i], cx, ny + scale * 200, 34, i == 3 ? LIGHT : BOLD, TEXT, Paint.Align.LEFT);
                text(c, ul[i], cx + scale * 2, ny + scale * 226, 9, MED, DIM, Paint.Align.LEFT);
            }
            // the next race's circuit, tiny, bottom-right of the card
            if (nextPath != null) {
                // nextPath is only built together with the main track path, when next-race
                // geometry was present at that build.
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(scale * 3); paint.setColor(0xCCE10600);
                c.drawPath(nextPath, paint);
            }
        }
    }

    // --------------------------------------------------------- race control
    private void drawRaceControl(Canvas c, long t) {
        float x = scale * 600, y = scale * 912;
        text(c, "RACE CONTROL", x, y, 10, MED, RED, Paint.Align.LEFT);
        // Up to three recent messages, as of the playhead.
        List<Feed.Msg> ms = feed.recentMsgs(t, 3);
        for (int i = 0; i < ms.size(); i++) {
            // Opacity falls with age: 100%, 60% and 35%.
            float a = i == 0 ? 1f : i == 1 ? 0.6f : 0.35f;
            Feed.Msg m = ms.get(i);
            // Text longer than 70 characters is cut to 69 plus an ellipsis.
            String txt = m.text.length() > 70 ? m.text.substring(0, 69) + "…" : m.text;
            text(c, "L" + m.lap, x, y + scale * (34 + i * 32), 13, MONO, alpha(MUTED, a), Paint.Align.LEFT);
            text(c, txt, x + scale * 52, y + scale * (34 + i * 32), 16, i == 0 ? MED : REG,
                alpha(TEXT, a), Paint.Align.LEFT);
        }
    }

    // ------------------------------------------------------------- transport
    private void drawTransport(Canvas c, long t) {
        float x = scale * 600, w = scale * 820, y = scale * 1040;
        // p is race progress from 0 to 1 across raceStart to raceEnd, clamped. The denominator is
        // at least 1, so equal start and end times never divide by zero. Example: halfway between
        // them, p = 0.5 and the red bar is 410 units long.
        float p = Math.max(0, Math.min(1, (float) (t - feed.raceStart) / Math.max(1, feed.raceEnd - feed.raceStart)));
        fill.setColor(0x1AFFFFFF); rect.set(x, y - scale * 2, x + w, y + scale * 2); c.drawRoundRect(rect, scale * 2, scale * 2, fill);
        fill.setColor(RED); rect.set(x, y - scale * 2, x + w * p, y + scale * 2); c.drawRoundRect(rect, scale * 2, scale * 2, fill);
        // speed badge
        text(c, (feed.playing ? "▶ " : "❚❚ ") + feed.speed + "×", x + w, y - scale * 14, 12, BOLD, feed.playing ? TEXT : YELLOW, Paint.Align.RIGHT);
        // controls hint while a key was just hit
        if (System.currentTimeMillis() - lastKey < 8000)
            text(c, "OK PLAY/PAUSE   ◀ ▶ LAP   ▲ ▼ DRIVER   CH± SPEED   2 STANDINGS   3 LEADERBOARD   0 RESTART",
                x, y - scale * 14, 10, MED, DIM, Paint.Align.LEFT);
    }

    // ============================================================ CHAMPIONSHIP
    private void drawChampionship(Canvas c, long now) {
        // Does not read the playhead; standings come from feed.wdc and feed.wcc as loaded. The
        // season year comes from the race start in the default time zone.
        text(c, "PIT WALL", scale * 56, scale * 64, 14, BOLD, RED, Paint.Align.LEFT);
        String y = year.format(new Date(feed.race.start));
        text(c, y + " WORLD CHAMPIONSHIP", scale * 56, scale * 112, 40, BLACK, TEXT, Paint.Align.LEFT);
        // The subtitle is empty when no round is known, and text then draws nothing.
        String sub = feed.standingsRound.length() > 0 ? "AFTER ROUND " + feed.standingsRound : "";
        text(c, sub, scale * 56 + measure(y + " WORLD CHAMPIONSHIP", 40, BLACK) + scale * 24, scale * 110, 14, MED, MUTED, Paint.Align.LEFT);
        text(c, clock.format(new Date(now)), scale * 1864, scale * 70, 26, LIGHT, TEXT, Paint.Align.RIGHT);

        // Without driver standings the whole screen shows a message, even if constructor standings
        // exist.
        if (feed.wdc.isEmpty()) {
            text(c, "Standings unavailable right now", scale * 960, scale * 540, 30, LIGHT, MUTED, Paint.Align.CENTER);
            return;
        }

        // drivers — left column
        float x = scale * 56, y0 = scale * 170, rowH = scale * 38, barW = scale * 620;
        text(c, "DRIVERS", x, y0, 12, BOLD, MUTED, Paint.Align.LEFT);
        float top = y0 + scale * 20;
        // At most 22 driver rows are drawn.
        for (int i = 0; i < Math.min(22, feed.wdc.size()); i++) {
            Feed.Standing s = feed.wdc.get(i);
            float ry = top + i * rowH, mid = ry + rowH / 2;
            text(c, String.valueOf(i + 1), x + scale * 26, mid + scale * 7, 18, BOLD, i < 3 ? TEXT : MUTED, Paint.Align.RIGHT);
            fill.setColor(s.color);
            rect.set(x + scale * 40, mid - scale * 11, x + scale * 45, mid + scale * 11);
            c.drawRoundRect(rect, scale * 2, scale * 2, fill);
            text(c, s.name, x + scale * 58, mid + scale * 7, 18, i == 0 ? BOLD : MED, TEXT, Paint.Align.LEFT);
            text(c, s.team == null ? "" : s.team.toUpperCase(Locale.US), x + scale * 260, mid + scale * 6, 10, MED, DIM, Paint.Align.LEFT);
            // share bar
            float bx = scale * 420;
            // The bar length is s.share times 620 units, and the points sit 12 units past its end.
            // Example: a share of 0.5 gives a 310-unit bar.
            rect.set(bx, mid - scale * 8, bx + barW * s.share, mid + scale * 8);
            // rect.right + 1 keeps the gradient's two end points apart when the bar has zero
            // width.
            fill.setShader(new LinearGradient(rect.left, 0, rect.right + 1, 0,
                alpha(s.color, 0.25f), s.color, Shader.TileMode.CLAMP));
            c.drawRoundRect(rect, scale * 8, scale * 8, fill);
            fill.setShader(null);
            text(c, s.points, bx + barW * s.share + scale * 12, mid + scale * 7, 18, BOLD, TEXT, Paint.Align.LEFT);
            // Wins show only when the string is not "0".
            if (!"0".equals(s.wins))
                text(c, s.wins + "W", scale * 1160, mid + scale * 6, 12, MED, MUTED, Paint.Align.RIGHT);
        }

        // constructors — right column
        x = scale * 1240; rowH = scale * 66; barW = scale * 420;
        text(c, "CONSTRUCTORS", x, y0, 12, BOLD, MUTED, Paint.Align.LEFT);
        top = y0 + scale * 20;
        for (int i = 0; i < Math.min(12, feed.wcc.size()); i++) {
            Feed.Standing s = feed.wcc.get(i);
            float ry = top + i * rowH;
            text(c, String.valueOf(i + 1), x + scale * 22, ry + scale * 30, 18, BOLD, i < 3 ? TEXT : MUTED, Paint.Align.RIGHT);
            text(c, s.name.toUpperCase(Locale.US), x + scale * 40, ry + scale * 28, 15, BOLD, TEXT, Paint.Align.LEFT);
            // Points right-align at the full bar length, so they stay put whatever the share.
            text(c, s.points + " PTS", x + scale * 40 + barW + scale * 160, ry + scale * 28, 15, BOLD, TEXT, Paint.Align.RIGHT);
            rect.set(x + scale * 40, ry + scale * 40, x + scale * 40 + (scale * 160 + barW) * s.share, ry + scale * 50);
            fill.setColor(s.color);
            c.drawRoundRect(rect, scale * 5, scale * 5, fill);
        }
        // Key hint for returning to the wall screen.
        text(c, "1  PIT WALL", scale * 1864, scale * 1050, 11, MED, DIM, Paint.Align.RIGHT);
    }

    // ============================================================== LEADERBOARD
    private void drawLeaderboard(Canvas c, long now) {
        long t = feed.playhead;
        List<Feed.Driver> order = feed.order(t);
        if (order.isEmpty()) { drawBoot(c, now); return; }
        feed.fastestAt(t);
        Feed.Driver leader = order.get(0);
        // Focus tracking matches drawWall, but focusNum is not refreshed here. After a key clears
        // it, the highlight stays on the index instead of following a car.
        if (focusNum >= 0) for (int i = 0; i < order.size(); i++)
            if (order.get(i).num == focusNum) focus = i;
        focus = Math.max(0, Math.min(order.size() - 1, focus));

        // header bar
        text(c, "PIT WALL", scale * 56, scale * 64, 14, BOLD, RED, Paint.Align.LEFT);
        text(c, "LEADERBOARD", scale * 56, scale * 112, 40, BLACK, TEXT, Paint.Align.LEFT);
        // The lap shown is at least 1, so it reads LAP 1 before the start as well.
        String status = feed.raceTitle.toUpperCase(Locale.US) + "   ·   LAP " + Math.max(1, feed.leaderLap(t)) + " / " + feed.totalLaps;
        text(c, status, scale * 56 + measure("LEADERBOARD", 40, BLACK) + scale * 28, scale * 110, 14, MED, MUTED, Paint.Align.LEFT);
        text(c, clock.format(new Date(now)), scale * 1864, scale * 70, 26, LIGHT, TEXT, Paint.Align.RIGHT);
        String flag = feed.trackStatus(t);
        // The raw status code is shown: green for GREEN, TEXT for CHEQUERED, and yellow for every
        // other code.
        if (flag.length() > 0) text(c, flag, scale * 1864, scale * 108, 14, BOLD,
            "GREEN".equals(flag) ? GREEN : "CHEQUERED".equals(flag) ? TEXT : YELLOW, Paint.Align.RIGHT);

        // table header
        float x = scale * 56, w = scale * (1864 - 56), y0 = scale * 168;
        // hdr, hx and rt run in parallel: header text, its design-space x, and whether it
        // right-aligns on that x. The row cells below use matching x positions.
        String[] hdr  = { "POS", "+/-", "DRIVER", "TEAM", "LAPS", "GAP", "INT", "LAST LAP", "BEST", "TYRE", "PITS" };
        float[] hx    = { 96, 150, 196, 560, 900, 1060, 1210, 1360, 1500, 1640, 1700 };
        boolean[] rt  = { true, true, false, false, true, true, true, true, true, true, true };
        for (int i = 0; i < hdr.length; i++)
            text(c, hdr[i], scale * hx[i], y0, 11, MED, DIM, rt[i] ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // rows fill the visible band at any field size
        float rowH = Math.min(42, 860f / Math.max(1, order.size())) * scale;
        float top = y0 + scale * 16;
        rect.set(x, top - scale * 4, x + w, top + order.size() * rowH + scale * 6);
        fill.setColor(0xB30C0E11); c.drawRoundRect(rect, scale * 18, scale * 18, fill);

        // Holds the car one place ahead, for the interval column.
        Feed.Driver prev = null;
        for (int i = 0; i < order.size(); i++) {
            Feed.Driver d = order.get(i);
            float ry = top + i * rowH, mid = ry + rowH / 2, tx = mid + scale * 6;
            boolean focusRow = i == focus;
            // Pit status is only checked for cars still running.
            boolean out = t > d.outAt, pit = !out && d.inPit(t);

            if (focusRow) {
                rect.set(x + scale * 6, ry + scale * 2, x + w - scale * 6, ry + rowH - scale * 2);
                fill.setColor(0xFFFFFFFF);
                fill.setShader(new LinearGradient(rect.left, 0, rect.right, 0, alpha(d.color, 0.5f), alpha(d.color, 0.04f), Shader.TileMode.CLAMP));
                c.drawRoundRect(rect, scale * 10, scale * 10, fill);
                fill.setShader(null);
            }
            int laps = d.lapsAt(t);
            // position
            String posTxt;
            int posCol = out ? DIM : TEXT;
            posTxt = out ? "–" : String.valueOf(i + 1);
            text(c, posTxt, scale * 96, tx + scale * 1, 19, BOLD, posCol, Paint.Align.RIGHT);
            // places gained or lost against posV[0]
            if (d.posV.length > 0 && d.posV[0] > 0 && !out && t > feed.raceStart) {
                // Example: posV[0] = 8 while in 5th gives ▲3 in green. A zero or missing value
                // hides the arrow, and so does any time before the start.
                int delta = d.posV[0] - (i + 1);
                String dt = delta > 0 ? "▲" + delta : delta < 0 ? "▼" + (-delta) : "–";
                text(c, dt, scale * 150, tx, 14, BOLD, delta > 0 ? GREEN : delta < 0 ? RED : DIM, Paint.Align.RIGHT);
            }
            // team bar + code + name
            fill.setColor(out ? DIM : d.color);
            // The team bar's height is 60% of the row.
            rect.set(scale * 176, mid - rowH * 0.3f, scale * 181, mid + rowH * 0.3f);
            c.drawRoundRect(rect, scale * 3, scale * 3, fill);
            text(c, d.code, scale * 196, tx, 19, BOLD, out ? DIM : TEXT, Paint.Align.LEFT);
            text(c, (d.first + " " + d.last).toUpperCase(Locale.US), scale * 258, tx - scale * 1, 13, MED, out ? DIM : MUTED, Paint.Align.LEFT);
            text(c, d.team.toUpperCase(Locale.US), scale * 560, tx - scale * 1, 13, MED, out ? DIM : MUTED, Paint.Align.LEFT);
            text(c, String.valueOf(laps), scale * 900, tx, 16, MED, out ? DIM : TEXT, Paint.Align.RIGHT);
            // gap + interval
            String gap; int gc;
            if (out) { gap = "OUT"; gc = DIM; }
            else if (pit) { gap = "IN PIT"; gc = YELLOW; }
            else if (i == 0) { gap = t < feed.raceStart ? "" : "LEADER"; gc = MUTED; }
            else { gap = feed.gap(d, leader, t); gc = TEXT; }
            // interval to the car AHEAD by completed lap
            String intv = "";
            // The interval is taken at the lap this car has completed: the time between the car
            // ahead and this car reaching that lap's end. Both end times must be present and the
            // car ahead's must be at or before t. Results outside 0 to 120 s are dropped. Example:
            // 3,601,200 and 3,602,950 give +1.750.
            if (!out && prev != null && laps > 0 && prev.lapEnd[laps] > 0 && prev.lapEnd[laps] <= t && d.lapEnd[laps] > 0) {
                float s = (d.lapEnd[laps] - prev.lapEnd[laps]) / 1000f;
                if (s >= 0 && s < 120) intv = String.format(Locale.US, "+%.3f", s);
            }
            text(c, gap, scale * 1060, tx, 16, gap.startsWith("+") ? MONO : MED, gc, Paint.Align.RIGHT);
            text(c, intv, scale * 1210, tx, 16, MONO, MUTED, Paint.Align.RIGHT);
            // last lap green when it is the personal best; best purple when it is the fastest lap
            float last = laps > 0 && laps < d.lapTime.length ? d.lapTime[laps] : 0;
            // Personal best is a float comparison within 0.0005 s, finer than the three decimals
            // lapStr prints.
            boolean personalBest = last > 0 && d.best > 0 && Math.abs(last - d.best) < 0.0005f;
            text(c, lapStr(last), scale * 1360, tx, 16, MONO, out ? DIM : personalBest ? GREEN : TEXT, Paint.Align.RIGHT);
            boolean purpleB = feed.fastestBy == d;
            // Best lap is purple for the fastest-lap holder and muted otherwise.
            text(c, lapStr(d.best), scale * 1500, tx, 16, MONO, out ? DIM : purpleB ? PURPLE : MUTED, Paint.Align.RIGHT);
            // tyre + age
            Feed.Stint st = d.stintAt(Math.max(1, laps + 1));
            // Same stint and tyre-age rule as the tower, using this row's completed laps.
            if (st != null && !out) {
                int age = st.age + Math.max(0, laps + 1 - st.from);
                tyre(c, scale * 1600, mid, scale * 12, st.compound);
                text(c, String.valueOf(age), scale * 1640, tx, 14, MED, MUTED, Paint.Align.RIGHT);
            }
            // pits done so far
            int stops = 0; for (long[] p2 : d.pits) if (p2[0] <= t) stops++;
            // Stops counts the d.pits entries whose first value is at or before t.
            text(c, String.valueOf(stops), scale * 1700, tx, 16, MED, out ? DIM : TEXT, Paint.Align.RIGHT);
            // status tags far right
            if (out) text(c, "DNF", scale * 1858, tx, 13, BOLD, RED, Paint.Align.RIGHT);
            else if (pit) text(c, "PIT", scale * 1858, tx, 13, BOLD, YELLOW, Paint.Align.RIGHT);

            if (i < order.size() - 1) {
                // No divider is drawn under the last row.
                fill.setColor(LINE);
                c.drawRect(x + scale * 18, ry + rowH - 0.5f, x + w - scale * 18, ry + rowH + 0.5f, fill);
            }
            // prev is set for every row, retired or not.
            prev = d;
        }

        // legend + keys
        text(c, "OK PLAY/PAUSE   ◀ ▶ LAP   ▲ ▼ DRIVER   1 PIT WALL   2 STANDINGS   3 BACK   ·   GREEN = PERSONAL BEST   PURPLE = FASTEST LAP",
            scale * 56, scale * 1060, 10, MED, DIM, Paint.Align.LEFT);
    }

    // ================================================================== helpers

    static String two(long n) { return n < 10 ? "0" + n : String.valueOf(n); }
    /**
     * Capitalises only the first letter and lowercases the rest; null or empty gives a dash.
     * Example: SOFT becomes Soft.
     */
    static String cap(String s) { return s == null || s.length() == 0 ? "—" : s.charAt(0) + s.substring(1).toLowerCase(Locale.US); }
    /**
     * Formats seconds as m:ss.sss; zero or negative gives a dash. Example: 92.456 gives m = 1 and
     * 1:32.456. %06.3f pads 5.1 to 05.100.
     */
    static String lapStr(float s) {
        if (s <= 0) return "—";
        int m = (int) (s / 60);
        return String.format(Locale.US, "%d:%06.3f", m, s - m * 60);
    }
    /**
     * Scales the colour's existing alpha by a, clamped to 0..1, and keeps the RGB. >>> avoids sign
     * extension when reading the top byte. Example: an opaque colour with a = 0.5 gets alpha 127,
     * since 255 × 0.5 truncates.
     */
    static int alpha(int color, float a) {
        a = Math.max(0, Math.min(1, a));
        return (((int) (((color >>> 24) & 0xff) * a)) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Skips null or empty strings. Size is in design units times scale, and sizes of 14 or less
     * get 0.12 em letter spacing. Spacing and alignment are reset afterwards so later uses of
     * paint do not inherit them.
     */
    private void text(Canvas c, String s, float x, float y, float sizeSp, Typeface tf, int color, Paint.Align al) {
        if (s == null || s.length() == 0) return;
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setTypeface(tf);
        paint.setTextSize(sizeSp * scale); paint.setColor(color); paint.setTextAlign(al);
        paint.setLetterSpacing(sizeSp <= 14 ? 0.12f : 0f);
        c.drawText(s, x, y, paint);
        paint.setLetterSpacing(0f); paint.setTextAlign(Paint.Align.LEFT);
    }
    /**
     * Must mirror text's size and spacing rules, because callers place neighbouring strings from
     * this width. The typeface and size it sets are left on paint.
     */
    private float measure(String s, float sizeSp, Typeface tf) {
        paint.setTypeface(tf); paint.setTextSize(sizeSp * scale);
        paint.setLetterSpacing(sizeSp <= 14 ? 0.12f : 0f);
        float m = paint.measureText(s);
        paint.setLetterSpacing(0f);
        return m;
    }
}
