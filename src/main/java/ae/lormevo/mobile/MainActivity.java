/*
 * Builds the home screen as one custom view that draws every element onto a single canvas and
 * handles its own touch and scroll. The activity creates the hub, makes an optional reflective
 * prefetch call, and installs the hub as its content. On each resume it asks for fresh weather and
 * a redraw. Each onDraw lays out the logo, weather chip, clock, next-prayer card, the app tiles
 * and a sticky header, and stores the hit rectangles that onTouchEvent reads through hit(). A tap
 * on a tile or the prayer card starts ModuleActivity with that module's id.
 */
package ae.lormevo.mobile;

import ae.lormevo.home.Logo;
import ae.lormevo.noor.PrayerTimes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Owns a single Hub for its lifetime, which keeps the scroll position, cached prayer table and
 * weather across resumes.
 */
public class MainActivity extends Activity {

    private Hub hub;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The hub is built before the prefetch call, so a slow or failing prefetch cannot leave
        // the activity without its view.
        hub = new Hub(this);
        try {
            // The class is looked up by name at runtime and its static prefetch(Context) is
            // invoked with this activity. Every Throwable is swallowed, so a missing class or a
            // failing call leaves the home screen unaffected.
            Class.forName("ae.lormevo.worldtv.PhoneGlue")
                    .getMethod("prefetch", Context.class)
                    .invoke(null, this);
        } catch (Throwable ignored) {}
        // The colour passed here matches the background the hub sets on itself in its constructor.
        Shell.content(this, hub, 0xFF05060A);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only starts a network request when more than 15 minutes have passed since the last
        // attempt or after a failure; the invalidate then repaints with whatever values are
        // already held.
        hub.weather();            // refresh if stale (throttled internally)
        hub.invalidate();
    }

    /* ==============================================================
       THE HUB — one canvas that renders the entire home screen
       and handles all of its touch input.

       Every frame the tile rectangles are recomputed and cached
       into tile[][]; touch reads that same array, so what is drawn
       is what gets tapped. The whole page scrolls as one surface.
       ============================================================== */
    static class Hub extends View {

        /**
         * Text colours, all fully opaque; the sticky header re-applies their RGB parts under a
         * fading alpha.
         */
        static final int WHITE   = 0xFFFFFFFF;
        static final int INK     = 0xFFF5F6F8;
        static final int MUTED   = 0xFF9A9DA4;
        static final int DIM     = 0xFF55585E;

        /**
         * Tile order on screen follows this array, and index i here is also the row of tile[][]
         * and art[] for the same module.
         */
        final Module[] mods = Modules.all();
        final Bitmap[] art   = new Bitmap[mods.length];
        /**
         * Both paints are shared by every draw helper. Anything that sets a shader on fill resets
         * it to null afterwards, otherwise the next plain fill would reuse the gradient.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint fill  = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF rect  = new RectF();
        /**
         * Screen density, multiplied into every size so layout values read as density-independent
         * pixels.
         */
        final float dp;
        /**
         * Start time for the entrance animation; onDraw turns it into seconds since the view was
         * built.
         */
        final long born = System.currentTimeMillis();

        // fonts
        final Typeface SB, M, L, R;

        // scroll physics
        float scroll, contentH;
        VelocityTracker velocityTracker;
        OverScroller scroller;
        float downX, downY, lastY;
        boolean drag;
        long downAt;
        /**
         * Index into tile[][] of the currently pressed tile, or -1. A drag or cancel resets it so
         * the tile stops drawing shrunk.
         */
        int pressed = -1;                       // tile under finger
        /**
         * Day of year in Dubai that pt was computed for; a new day forces nextPrayer to rebuild
         * the table.
         */
        int ptDay = -1;                         // prayer-table cache key

        // weather (filled on a background thread) and the cached prayer table
        volatile double temp = Double.NaN;
        /**
         * Written by the weather thread and read by onDraw on the UI thread. -1 makes sky() return
         * an empty label.
         */
        volatile int wcode = -1;
        /**
         * Time of the last weather attempt. Set before the request starts so repeated resumes
         * inside the window do not launch extra threads. Zeroed on failure so the next resume
         * retries.
         */
        long weatherAt;
        PrayerTimes pt;
        /**
         * All clock, greeting, backdrop and prayer calculations use this zone, independent of the
         * device's own zone.
         */
        final TimeZone dubaiZone = TimeZone.getTimeZone("Asia/Dubai");

        // click map: hit-rects cached each frame
        final float[][] tile = new float[16][4]; // l,t,r,b ; [15]=next-prayer card
        float stickK;                            // 0 hidden .. 1 shown
        /**
         * Hit rectangle of the sticky header, left/top/right/bottom, filled only while that header
         * is drawn.
         */
        final float[] stickR = new float[4];

        Hub(Context c) {
            super(c);
            dp = c.getResources().getDisplayMetrics().density;
            SB = font(c, "Nohemi-SemiBold");
            M  = font(c, "Nohemi-Medium");
            L  = font(c, "Nohemi-Light");
            R  = font(c, "Nohemi-Regular");
            setBackgroundColor(0xFF05060A);

            for (int i = 0; i < mods.length; i++) {
                // A drawable named t_ plus the module id takes precedence. When none exists,
                // getIdentifier returns 0 and the module's banner resource is decoded instead.
                int r = c.getResources().getIdentifier("t_" + mods[i].id, "drawable", c.getPackageName());
                art[i] = BitmapFactory.decodeResource(c.getResources(), r != 0 ? r : mods[i].banner);
            }
            scroller = new OverScroller(c);
        }

        /**
         * Loads a font from the assets fonts folder and falls back to the default typeface if the
         * asset cannot be loaded, so text still draws.
         */
        static Typeface font(Context c, String s) {
            try { return Typeface.createFromAsset(c.getAssets(), "fonts/" + s + ".ttf"); }
            catch (Exception e) { return Typeface.DEFAULT; }
        }

        /* ---- weather: one keyless call (open-meteo, Dubai) ---- */
        void weather() {
            if (System.currentTimeMillis() - weatherAt < 15 * 60_000) return;
            weatherAt = System.currentTimeMillis();
            new Thread(new Runnable() { public void run() {
                HttpURLConnection p = null;
                try {
                    URL u = new URL("https://api.open-meteo.com/v1/forecast?latitude=25.2048"
                            + "&longitude=55.2708&current=temperature_2m,weather_code&timezone=Asia%2FDubai");
                    p = (HttpURLConnection) u.openConnection();
                    p.setConnectTimeout(8000); p.setReadTimeout(10000);
                    InputStream in = p.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096]; int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    in.close();
                    // Only the current block of the JSON response is read. optDouble and optInt
                    // fill in defaults rather than throwing when a field is absent.
                    JSONObject cur = new JSONObject(bo.toString("UTF-8")).getJSONObject("current");
                    temp = cur.optDouble("temperature_2m");
                    wcode = cur.optInt("weather_code");
                    // postInvalidate is used because this runs off the UI thread, where invalidate
                    // may not be called.
                    postInvalidate();
                } catch (Exception e) { weatherAt = 0; }
                finally { if (p != null) p.disconnect(); }
            }}).start();
        }

        /* ---- prayer times for Dubai, recomputed once per day ---- */
        long[] nextPrayer(long now) {
            java.util.Calendar k = java.util.Calendar.getInstance(dubaiZone);
            k.setTimeInMillis(now);
            int day = k.get(java.util.Calendar.DAY_OF_YEAR);
            // pt is rebuilt at most once per Dubai calendar day, using Dubai's coordinates, zone
            // and the UAE method constant.
            if (pt == null || ptDay != day) {
                pt = new PrayerTimes(k.get(java.util.Calendar.YEAR),
                        k.get(java.util.Calendar.MONTH) + 1, k.get(java.util.Calendar.DAY_OF_MONTH),
                        25.2048, 55.2708, dubaiZone, PrayerTimes.UAE, false);
                ptDay = day;
            }
            // Sunrise is never returned as a next prayer; the first later time wins.
            for (int i = 0; i < 6; i++)
                if (i != PrayerTimes.SUNRISE && pt.at[i] > now)
                    return new long[]{i, pt.at[i]};
            // When every time today has passed, today's Fajr plus 24h stands in for
            // tomorrow's.
            return new long[]{PrayerTimes.FAJR, pt.at[PrayerTimes.FAJR] + 86_400_000L};   // first prayer, one day later
        }

        /* =================== RENDER + LAYOUT =================== */
        @Override protected void onDraw(Canvas c) {
            final int W = getWidth(), H = getHeight();
            final long now = System.currentTimeMillis();
            // Seconds since construction, which drive the tile entrance and the backdrop drift;
            // for example t = 0.3 one third of a second after creation.
            final float t = (now - born) / 1000f;
            final boolean wide = W > H;            // landscape → 3 cols

            // During a fling the scroller supplies the scroll offset, and another animation frame
            // is requested until it reports finished.
            if (scroller.computeScrollOffset()) {
                scroll = scroller.getCurrY();
                postInvalidateOnAnimation();
            }

            backdrop(c, W, H, t);

            final float pad = 20 * dp;
            // Content positions subtract scroll, so the whole page moves as one surface.
            float y = 28 * dp - scroll;

            /* ---------- logo mark ---------- */
            final float mk = 78 * dp / Logo.W;
            // Scaling by 78dp divided by Logo.W draws the logo paths 78dp wide at any density.
            c.save(); c.translate(pad, y); c.scale(mk, mk);
            fill.setColor(0xFFFFFFFF);
            for (Path p : Logo.paths()) c.drawPath(p, fill);
            c.restore();

            /* ---------- weather chip, top-right ---------- */
            if (!Double.isNaN(temp)) {
                // Drawn only once a fetch has succeeded, since temp stays NaN until then. A
                // reading of 31.6 with code 0 reads "32°  Clear".
                String wtxt = Math.round(temp) + "°  " + sky(wcode);
                float ww = measure(wtxt, 13 * dp, M) + 26 * dp;
                rect.set(W - pad - ww, y - 2 * dp, W - pad, y + 28 * dp);
                fill.setColor(0x1AFFFFFF);
                c.drawRoundRect(rect, 15 * dp, 15 * dp, fill);
                text(c, wtxt, (W - pad) - ww / 2f, y + 18 * dp, 13 * dp, M, INK, Paint.Align.CENTER);
            }
            // The header row takes 56dp whether or not the weather chip is shown, so the rest of
            // the layout does not shift when weather arrives.
            y += 56 * dp;

            /* ---------- greeting + live clock ---------- */
            final java.util.TimeZone UAEz = dubaiZone;
            java.text.SimpleDateFormat hm = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.ENGLISH);
            hm.setTimeZone(UAEz);
            java.text.SimpleDateFormat ld = new java.text.SimpleDateFormat("EEEE, d MMMM", java.util.Locale.ENGLISH);
            ld.setTimeZone(UAEz);
            // Greeting thresholds by Dubai hour: 0–4 night, 5–11 morning, 12–16 afternoon, 17–23
            // evening; hour 12 gives "Good afternoon".
            int uh = java.util.Calendar.getInstance(UAEz).get(java.util.Calendar.HOUR_OF_DAY);
            String greet = uh < 5 ? "Good night" : uh < 12 ? "Good morning"
                    : uh < 17 ? "Good afternoon" : "Good evening";
            text(c, greet, pad, y + 14 * dp, 15 * dp, M, WHITE, Paint.Align.LEFT);
            text(c, hm.format(new java.util.Date(now)), pad - 4 * dp, y + 104 * dp, 96 * dp, L, INK, Paint.Align.LEFT);
            text(c, ld.format(new java.util.Date(now)) + "  ·  Dubai", pad, y + 134 * dp, 14 * dp, R, MUTED, Paint.Align.LEFT);

            /* ---------- next-prayer glass card ---------- */
            float cardTop = y + 160 * dp;
            // Adding scroll back cancels the -scroll inside y, so this is a fixed page coordinate
            // (28 + 56 + 110 = 194dp) regardless of scroll.
            float realBottomOfHero = y + 110 * dp + scroll;   // sticky reveal trigger
            final long[] np = nextPrayer(now);
            float ch = 92 * dp, cw = W - pad * 2;
            rect.set(pad, cardTop, pad + cw, cardTop + ch);
            fill.setColor(0xFFFFFFFF);
            // fill's colour is set opaque so the gradient's own alpha values control the
            // translucency.
            fill.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                    0x24FFFFFF, 0x0CFFFFFF, Shader.TileMode.CLAMP));
            c.drawRoundRect(rect, 24 * dp, 24 * dp, fill);
            fill.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1 * dp);
            paint.setColor(0x33FFFFFF);
            c.drawRoundRect(rect, 24 * dp, 24 * dp, paint);
            paint.setStyle(Paint.Style.FILL);
            moon(c, pad + 38 * dp, cardTop + ch / 2f, 13 * dp);
            text(c, "Next prayer", pad + 66 * dp, cardTop + 36 * dp, 12 * dp, M, MUTED, Paint.Align.LEFT);
            java.text.SimpleDateFormat pf = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.ENGLISH);
            pf.setTimeZone(UAEz);
            text(c, PrayerTimes.NAME[(int) np[0]] + "  " + pf.format(new java.util.Date(np[1])),
                    pad + 66 * dp, cardTop + 64 * dp, 22 * dp, SB, INK, Paint.Align.LEFT);
            // Clamped at zero so a prayer time just passed shows 0:00:00 instead of a negative
            // count. For example, 3725 s formats as 1:02:05.
            long sec = Math.max(0, np[1] - now) / 1000;
            text(c, String.format(java.util.Locale.US, "%d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60),
                    pad + cw - 20 * dp, cardTop + 60 * dp, 26 * dp, L, WHITE, Paint.Align.RIGHT);
            // Slot 15 holds the card's rectangle in screen coordinates for this frame, which hit()
            // checks after the tiles.
            tile[15][0] = pad; tile[15][1] = cardTop; tile[15][2] = pad + cw; tile[15][3] = cardTop + ch;

            /* ---------- apps section ---------- */
            float gridTop = cardTop + ch + 30 * dp;
            text(c, "Your apps", pad, gridTop + 14 * dp, 13 * dp, M, MUTED, Paint.Align.LEFT);
            gridTop += 30 * dp;
            // With W = 1080px, dp = 3 and two columns: pad 60, gap 42, tw = (1080 − 120 − 42) / 2
            // = 459px and th ≈ 514px.
            final int cols = wide ? 3 : 2;
            final float gap = 14 * dp;
            final float tw = (W - pad * 2 - gap * (cols - 1)) / cols;
            final float th = tw * 1.12f;
            for (int i = 0; i < mods.length; i++) {
                int col = i % cols, row = i / cols;
                float lx = pad + col * (tw + gap);
                // staggered entrance: settle-in rise
                float rise = Math.max(0f, 1f - (t - i * 0.05f) / 0.45f);
                // Tile i starts moving at t = 0.05·i and lands 0.45 s later with ease-out from
                // squaring. At t = 0.1, tile 2 still sits 40dp low; tile 0 settles at t = 0.45.
                float ty = gridTop + row * (th + gap) + rise * rise * 40 * dp;
                tile[i][0] = lx; tile[i][1] = ty; tile[i][2] = lx + tw; tile[i][3] = ty + th;

                boolean d = (pressed == i);
                c.save();
                // A pressed tile is scaled to 96% about its centre; the hit rectangle stored above
                // keeps its full size.
                if (d) c.scale(0.96f, 0.96f, lx + tw / 2f, ty + th / 2f);
                rect.set(lx, ty, lx + tw, ty + th);
                // artwork scaled to cover the tile, or a plain base when missing
                if (art[i] != null) {
                    BitmapShader bs = new BitmapShader(art[i], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    // Taking the larger ratio makes the bitmap cover the tile and crops the
                    // overflow. A 400×400 bitmap on a 459×514 tile scales by 1.285 and is shifted
                    // left about 27px to centre it.
                    float s = Math.max(th / art[i].getHeight(), tw / art[i].getWidth());
                    Matrix mx = new Matrix(); mx.setScale(s, s);
                    mx.postTranslate(lx + (tw - art[i].getWidth() * s) / 2f, ty + (th - art[i].getHeight() * s) / 2f);
                    bs.setLocalMatrix(mx);
                    fill.setColor(0xFFFFFFFF); fill.setShader(bs);
                    c.drawRoundRect(rect, 22 * dp, 22 * dp, fill); fill.setShader(null);
                } else {
                    fill.setColor(0xFF15161B); c.drawRoundRect(rect, 22 * dp, 22 * dp, fill);
                }
                // bottom legibility shade
                fill.setColor(0xFFFFFFFF);
                // The gradient runs from the tile's middle to its bottom and keeps the title and
                // subtitle readable over bright artwork.
                fill.setShader(new LinearGradient(0, ty + th * 0.45f, 0, ty + th,
                        0x0005060A, 0xF005060A, Shader.TileMode.CLAMP));
                c.drawRoundRect(rect, 22 * dp, 22 * dp, fill); fill.setShader(null);
                // hairline edge
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1 * dp);
                paint.setColor(0x1FFFFFFF);
                c.drawRoundRect(rect, 22 * dp, 22 * dp, paint); paint.setStyle(Paint.Style.FILL);

                // accent dot + type
                fill.setColor(mods[i].accent);
                c.drawCircle(lx + 18 * dp, ty + 18 * dp, 4 * dp, fill);
                text(c, mods[i].title, lx + 14 * dp, ty + th - 34 * dp, 17 * dp, SB, INK, Paint.Align.LEFT);
                ellipsize(c, mods[i].sub, lx + 14 * dp, ty + th - 15 * dp, tw - 28 * dp, 11 * dp, R, MUTED);
                c.restore();
            }

            /* ---------- footer + content height ---------- */
            float ey = gridTop + ((mods.length + cols - 1) / cols) * (th + gap);
            // ey is the bottom of the last tile row, using ceiling division for the row count; 5
            // modules in 2 columns give 3 rows.
            text(c, "Orbit OS  ·  Designed and developed by Orbit", W / 2f, ey + 30 * dp,
                    11 * dp, M, DIM, Paint.Align.CENTER);
            // Adding scroll back makes contentH a fixed page height, which the drag and fling code
            // use to cap scrolling at contentH minus the view height.
            contentH = ey + 70 * dp + scroll;          // full content height (for clamp)

            /* ---------- sticky "now" header (mini next-prayer bar) ---------- */
            float showAt = realBottomOfHero - 40 * dp; // after the hero glides off
            // showAt is 194 − 40 = 154dp, so sk ramps from 0 at scroll 154dp to 1 at 202dp and the
            // header fades and slides in over 48dp of scrolling.
            float sk = clamp((scroll - showAt) / (48 * dp), 0f, 1f);
            stickK = sk;
            if (sk > 0f) {
                float sh = 64 * dp, sy = -12 * dp * (1 - sk);
                // The bar's alpha follows sk so it fades in; setAlpha comes after setColor because
                // setColor replaces the alpha.
                fill.setShader(null); fill.setColor(0xFF05060A); fill.setAlpha((int) (sk * 255));
                c.drawRect(0, 0, W, sh + sy, fill);
                fill.setColor(0xFFFFFFFF); fill.setAlpha((int) (sk * 26));
                c.drawRect(0, sh + sy - 1, W, sh + sy, fill);
                int a = (int) (sk * 255);
                // The text alpha is sk·255 shifted into the top byte of each colour; sk = 0.5
                // gives alpha 127.
                text(c, hm.format(new java.util.Date(now)), pad, sy + 42 * dp, 30 * dp, L, a << 24 | 0xF5F6F8, Paint.Align.LEFT);
                float nx = pad + measure(hm.format(new java.util.Date(now)), 30 * dp, L) + 14 * dp;
                text(c, PrayerTimes.NAME[(int) np[0]] + " " + pf.format(new java.util.Date(np[1])),
                        nx, sy + 30 * dp, 13 * dp, M, a << 24 | 0x9A9DA4, Paint.Align.LEFT);
                text(c, ld.format(new java.util.Date(now)), nx, sy + 47 * dp, 11 * dp, R, a << 24 | 0x55585E, Paint.Align.LEFT);
                // countdown chip
                String cd = String.format(java.util.Locale.US, "%d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60);
                text(c, cd, pad + cw, sy + 41 * dp, 22 * dp, L, a << 24 | 0xFFFFFF, Paint.Align.RIGHT);
                float cdw = measure(cd, 22 * dp, L);
                moon(c, pad + cw - cdw - 18 * dp, sy + 33 * dp, 7 * dp);
                // The hit rectangle always covers the full 64dp, even while the bar is still
                // sliding, and hit() honours it only once sk exceeds 0.5.
                stickR[0] = 0; stickR[1] = 0; stickR[2] = W; stickR[3] = sh;
            }

            // 16ms frames during the entrance animation, then redraw on each clock second
            long ms = now % 1000;
            // After the entrance, the next frame is scheduled 5ms past the next whole second; at
            // now % 1000 = 300 that is a 705ms delay, so the clock ticks on time.
            postInvalidateDelayed(t < 1.2f ? 16 : 1000 - ms + 5);
        }

        /* ---- backdrop: two slowly drifting radial glows, the first
           tinted by the hour in Dubai ---- */
        void backdrop(Canvas c, int W, int H, float t) {
            java.util.Calendar k = java.util.Calendar.getInstance(dubaiZone);
            int hr = k.get(java.util.Calendar.HOUR_OF_DAY);
            // Dubai hour bands: 5–7 dawn, 8–16 day, 17–19 dusk, all other hours night.
            int aura = (hr >= 5 && hr < 8) ? 0x33B8C2CE     // dawn
                    : (hr >= 17 && hr < 20) ? 0x33C8CAD0    // dusk
                    : (hr >= 8 && hr < 17) ? 0x2AAEB6C2     // day
                    : 0x265A5470;                           // night
            // The main glow's centre drifts on slow sine and cosine cycles and moves up at 0.3 of
            // the scroll, so the backdrop shifts slower than the content.
            float gx = W * (0.75f + (float) Math.sin(t / 9f) * 0.08f);
            float gy = H * (0.12f + (float) Math.cos(t / 11f) * 0.04f) - scroll * 0.3f;
            fill.setColor(0xFFFFFFFF);
            fill.setShader(new RadialGradient(gx, gy, W * 1.1f, new int[]{aura, 0x00000000}, null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, W, H, fill);
            // secondary glow, left side
            fill.setShader(new RadialGradient(W * 0.1f, H * 0.55f - scroll * 0.2f, W * 0.9f,
                    new int[]{0x18FFFFFF, 0x00000000}, null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, W, H, fill);
            fill.setShader(null);
        }

        /**
         * Draws a crescent by cutting a smaller, offset circle out of a full circle with a path
         * difference.
         */
        void moon(Canvas c, float cx, float cy, float r) {
            Path a = new Path(), mask = new Path();
            a.addCircle(cx, cy, r, Path.Direction.CW);
            mask.addCircle(cx + r * 0.45f, cy - r * 0.2f, r * 0.85f, Path.Direction.CW);
            a.op(mask, Path.Op.DIFFERENCE);
            fill.setColor(0xFFFFFFFF);
            c.drawPath(a, fill);
        }

        /**
         * Resets the paint's style to fill on every call, because the tile and card code leave it
         * switched between stroke and fill.
         */
        void text(Canvas c, String s, float x, float y, float size, Typeface tf, int col, Paint.Align al) {
            paint.setStyle(Paint.Style.FILL); paint.setTypeface(tf); paint.setTextSize(size);
            paint.setColor(col); paint.setTextAlign(al);
            c.drawText(s, x, y, paint);
        }

        float measure(String s, float size, Typeface tf) {
            paint.setTypeface(tf); paint.setTextSize(size);
            return paint.measureText(s);
        }

        void ellipsize(Canvas c, String s, float x, float y, float maxW, float size, Typeface tf, int col) {
            // Drops two characters per step while the text is wider than maxW, stopping at three
            // characters, then trims trailing space and adds an ellipsis only if anything was cut.
            String out = s;
            while (out.length() > 3 && measure(out, size, tf) > maxW) out = out.substring(0, out.length() - 2);
            if (!out.equals(s)) out = out.trim() + "…";
            text(c, out, x, y, size, tf, col, Paint.Align.LEFT);
        }

        static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

        /* =================== INTERACTION =================== */
        @Override public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch stops any running fling and replaces the velocity tracker, so
                    // leftover movement from an earlier gesture is not counted.
                    scroller.forceFinished(true);
                    if (velocityTracker != null) velocityTracker.recycle();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(e);
                    downX = x; downY = y; lastY = y; drag = false;
                    downAt = System.currentTimeMillis();
                    pressed = hit(x, y);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (velocityTracker != null) velocityTracker.addMovement(e);
                    // Once vertical travel passes 10dp the gesture becomes a drag for the rest of
                    // the touch, and the press highlight is cleared so release will not open a
                    // tile.
                    if (Math.abs(y - downY) > 10 * dp) { drag = true; pressed = -1; }
                    if (drag) {
                        // scroll moves opposite to the finger and is clamped between 0 and the
                        // content height minus the view height, which is 0 when the content fits.
                        float max = Math.max(0, contentH - getHeight());
                        scroll = clamp(scroll - (y - lastY), 0, max);
                        lastY = y; invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (drag) {
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(e);
                            velocityTracker.computeCurrentVelocity(1000);
                            float vy = velocityTracker.getYVelocity();
                            // Velocity is in pixels per second. Flings start only above 300 and
                            // use the negated velocity, since scroll grows as the finger moves up.
                            if (Math.abs(vy) > 300) {
                                scroller.fling(0, (int) scroll, 0, (int) -vy, 0, 0, 0, 
                                        (int) Math.max(0, contentH - getHeight()));
                                postInvalidateOnAnimation();
                            }
                        }
                    }
                    if (velocityTracker != null) { velocityTracker.recycle(); velocityTracker = null; }
                    // A tap is resolved from the release point, not the press point, and only when
                    // the gesture never became a drag.
                    int tap = drag ? -1 : hit(x, y);
                    pressed = -1; invalidate();
                    // Index 15 is reserved for the prayer card and sticky bar, and it opens the
                    // module with id "noor".
                    if (tap == 15) open("noor");          // sticky bar or prayer card → Noor
                    else if (tap >= 0 && tap < mods.length) open(mods[tap].id);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    pressed = -1; invalidate(); return true;
            }
            return super.onTouchEvent(e);
        }

        /**
         * The sticky bar is checked first because it is drawn over the content beneath it. Tiles
         * are checked next and the prayer card last, all against rectangles from the most recent
         * frame.
         */
        int hit(float x, float y) {
            if (stickK > 0.5f && y <= stickR[3]) return 15;
            for (int i = 0; i < mods.length; i++)
                if (x >= tile[i][0] && x <= tile[i][2] && y >= tile[i][1] && y <= tile[i][3]) return i;
            if (tile[15] != null && x >= tile[15][0] && x <= tile[15][2] && y >= tile[15][1] && y <= tile[15][3]) return 15;
            return -1;
        }

        /**
         * Gives haptic feedback and starts ModuleActivity with the chosen id in the "module"
         * extra.
         */
        void open(String id) {
            performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            getContext().startActivity(new Intent(getContext(), ModuleActivity.class).putExtra("module", id));
        }

        /**
         * Maps the weather code from the response to a label: 0 Clear, 1–2 Partly cloudy, 3
         * Overcast, 45 or 48 Fog, 51–67 Rain, 80–82 Showers, 95 and up Thunderstorm, anything else
         * such as 71 Hazy, and a negative code an empty string.
         */
        static String sky(int c) {
            if (c < 0) return "";
            if (c == 0) return "Clear"; if (c <= 2) return "Partly cloudy"; if (c == 3) return "Overcast";
            if (c == 45 || c == 48) return "Fog"; if (c >= 51 && c <= 67) return "Rain";
            if (c >= 80 && c <= 82) return "Showers"; if (c >= 95) return "Thunderstorm";
            return "Hazy";
        }
    }
}
