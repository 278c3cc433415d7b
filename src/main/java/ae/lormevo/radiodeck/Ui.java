/*
 * Provides the app's shared drawing kit: a colour palette, lazily loaded typefaces, colour and
 * easing maths, cached number strings, and one Paint and one Path that text, measuring, ellipsis
 * fitting, glyphs, chevrons and key hints all reuse. Call loadFonts before drawing, because the
 * typeface fields it fills are passed into the text calls. Every instance call sets the Paint
 * properties it needs and resets some of them afterwards, because the same Paint carries state
 * from one call to the next. The field s scales sp sizes and pixel offsets on every instance draw.
 */
package ae.lormevo.radiodeck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.LinkedHashMap;
import java.util.Map;

/** Shared theme, fonts, animation helpers, caches and the hand-drawn glyph kit. */
final class Ui {

    // -- palette ---------------------------------------------------------------
    static final int BG       = 0xFF070707;   // deep black
    static final int TEXT     = 0xFFEFE9DF;   // warm paper white
    static final int SOFT     = 0xFFC9C2B6;
    static final int MUTED    = 0xFF8E877C;
    static final int DIM      = 0xFF55504A;
    static final int FAINT    = 0xFF34312E;
    static final int HAIR     = 0x14FFFFFF;
    static final int AMBER_LO = 0xFF9A5A1E;
    static final int AMBER    = 0xFFF2A851;   // warm amber
    static final int AMBER_HI = 0xFFFFD69B;

    // -- fonts (loaded once) ---------------------------------------------------
    static Typeface LIGHT, REG, SEMI, MONO, HAND;

    /**
     * Returns early once LIGHT is set, so only the first Context loads the fonts and later calls
     * keep those typefaces.
     */
    static void loadFonts(Context c) {
        if (LIGHT != null) return;
        LIGHT = font(c, "fonts/Nohemi-Light.ttf",       "sans-serif-light");
        REG   = font(c, "fonts/Nohemi-Regular.ttf",     "sans-serif");
        SEMI  = font(c, "fonts/Nohemi-SemiBold.ttf",    "sans-serif-medium");
        MONO  = font(c, "fonts/DMMono-Regular.ttf",     "monospace");
        HAND  = font(c, "fonts/NothingYouCouldDo-Regular.ttf", "casual");
    }

    /**
     * Any exception from loading the asset falls back to a system family, so each typeface field
     * ends up non-null.
     */
    private static Typeface font(Context c, String asset, String fallback) {
        try { return Typeface.createFromAsset(c.getAssets(), asset); }
        catch (Exception e) { return Typeface.create(fallback, Typeface.NORMAL); }
    }

    // -- drawing ---------------------------------------------------------------
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reset by glyph and chevron before each shape, and appended to by tri, so it holds only the
     * shape being drawn.
     */
    private final Path path = new Path();
    /**
     * Scale multiplier for sizes given in sp and for pixel offsets; VuMeter swaps it while baking
     * its face.
     */
    float s = 1f;

    // -- shared helpers (hot path) ---------------------------------------------

    static int alpha(int color, float a) {
        // Scales the colour's existing alpha by a, clamped to 0..1, and keeps RGB;
        // alpha(0xFF1E140C, 0.5f) gives alpha 127 (0x7F).
        return ((int) (Math.max(0f, Math.min(1f, a)) * (color >>> 24)) << 24) | (color & 0x00FFFFFF);
    }

    static int mix(int c1, int c2, float t) {
        // Clamping t keeps each channel between its two endpoints, so the masked channels never
        // spill into their neighbours.
        t = Math.max(0f, Math.min(1f, t));
        int r = lerpChannel(c1, c2, t, 0), g = lerpChannel(c1, c2, t, 8),
            b = lerpChannel(c1, c2, t, 16), al = lerpChannel(c1, c2, t, 24);
        return r | g | b | al;
    }

    private static int lerpChannel(int c1, int c2, float t, int shift) {
        int v1 = (c1 >>> shift) & 0xFF, v2 = (c2 >>> shift) & 0xFF;
        // Rounds by adding 0.5 before truncating: 0x00 toward 0xFF at t=0.5 gives 128 (0x80);
        // masking before the shift lets alpha land in the top byte.
        return ((int) (v1 + (v2 - v1) * t + 0.5f) & 0xFF) << shift;
    }

    /**
     * Returns at most two upper-cased first characters, taking only words that start with a letter
     * or digit. name must not be null. Whitespace-only input gives "".
     */
    static String initials(String name) {
        // Splitting on runs of whitespace can yield an empty leading token, which the length check
        // skips; "-x radio one" gives "RO".
        StringBuilder sb = new StringBuilder();
        for (String w : name.split("\\s+"))
            if (w.length() > 0 && sb.length() < 2 && Character.isLetterOrDigit(w.charAt(0)))
                sb.append(Character.toUpperCase(w.charAt(0)));
        return sb.toString();
    }

    // -- easing / animation curves ----------------------------------------------

    /** smoothstep: the app's standard ease-in-out */
    static float ease(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Zero slope at both ends; t=0.25 gives 0.0625 * 2.5 = 0.15625.
        return t * t * (3f - 2f * t);
    }

    /** cubic ease-out */
    static float easeOut(float t) {
        float u = 1f - Math.max(0f, Math.min(1f, t));
        // t=0.5 gives u=0.5 and 1 - 0.125 = 0.875, so most of the motion happens early.
        return 1f - u * u * u;
    }

    /** cubic ease-in */
    static float easeIn(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * t;
    }

    /** framerate-independent exponential smoothing toward target */
    static float approach(float v, float target, float lambda, float dt) {
        // Closes the fraction 1 - e^(-lambda*dt) of the gap, so two frames of dt land where one
        // frame of 2*dt would; lambda=10, dt=0.016 closes about 14.8%, and dt=0 returns v.
        return v + (target - v) * (1f - (float) Math.exp(-lambda * dt));
    }

    // ---- text ---------------------------------------------------------------

    /** truncated-string measurement results so long names don't re-measure */
    private final LinkedHashMap<String, String> fits = new LinkedHashMap<String, String>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 400;
        }
    };

    /**
     * Null or empty strings draw nothing; letter spacing and alignment go back to defaults
     * afterwards because measure and other callers share p.
     */
    void text(Canvas c, String s, float x, float y, float sizeSp, Typeface f, int color,
              Paint.Align align, float trackingEm) {
        if (s == null || s.length() == 0) return;
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(f);
        p.setTextSize(sizeSp * this.s);
        p.setColor(color);
        p.setTextAlign(align);
        p.setLetterSpacing(trackingEm);
        c.drawText(s, x, y, p);
        p.setLetterSpacing(0f);
        p.setTextAlign(Paint.Align.LEFT);
    }

    /** Engraved text: dark copy just above, light copy just below, then the text itself. */
    void engraved(Canvas c, String s, float x, float y, float sizeSp, Typeface f, int color,
                  Paint.Align align, float trackingEm) {
        // Offsets are multiplied by the scale so the engraving stays proportional at any size.
        text(c, s, x, y - 1f * this.s, sizeSp, f, 0x99000000, align, trackingEm);
        text(c, s, x, y + 0.8f * this.s, sizeSp, f, HAIR, align, trackingEm);
        text(c, s, x, y, sizeSp, f, color, align, trackingEm);
    }

    /**
     * Sets the same typeface, size and tracking that text uses, so widths match what is drawn;
     * tracking is reset so it doesn't leak into later calls.
     */
    float measure(String s, float sizeSp, Typeface f, float trackingEm) {
        if (s == null || s.length() == 0) return 0f;
        p.setTypeface(f);
        p.setTextSize(sizeSp * this.s);
        p.setLetterSpacing(trackingEm);
        float w = p.measureText(s);
        p.setLetterSpacing(0f);
        return w;
    }

    /** Truncates with an ellipsis to fit maxW (tracking-aware). */
    String fit(String s, float sizeSp, Typeface f, float trackingEm, float maxW) {
        if (s == null) return "";
        // Size is keyed to tenths, tracking to hundredths and width to whole pixels, so maxW 100.2
        // and 100.9 share one entry; identityHashCode separates Typeface instances.
        String key = s + "|" + (int)(sizeSp * 10) + "|" + (int)(trackingEm * 100)
                + "|" + (int) maxW + "|" + System.identityHashCode(f);
        String hit = fits.get(key);
        if (hit != null) return hit;
        String result = s;
        if (measure(s, sizeSp, f, trackingEm) > maxW) {
            // Binary search for the longest prefix whose trimmed text plus ellipsis fits; lo
            // starts at 1, so at least one character is kept even when nothing fits.
            int lo = 1, hi = s.length();
            while (lo < hi) {
                // Rounding mid up ensures that lo = mid always makes progress when hi = lo + 1, so
                // the loop ends.
                int mid = (lo + hi + 1) / 2;
                if (measure(s.substring(0, mid).trim() + "\u2026", sizeSp, f, trackingEm) <= maxW) lo = mid;
                else hi = mid - 1;
            }
            // trim drops a trailing space so the ellipsis sits against the last visible character.
            result = s.substring(0, lo).trim() + "\u2026";
        }
        // Strings that already fit are cached too, so repeated calls skip measuring entirely.
        fits.put(key, result);
        return result;
    }

    /* Small-integer strings are cached so the hot path doesn't allocate. */
    private static final String[] NUMS = new String[1000];
    private static final String[] PAD = new String[100];
    static String num(int v) {
        if (v >= 0 && v < NUMS.length) {
            String s = NUMS[v];
            if (s == null) NUMS[v] = s = String.valueOf(v);
            return s;
        }
        return String.valueOf(v);
    }
    static String pad2(int v) {
        if (v < 0 || v >= PAD.length) return String.valueOf(v);
        String s = PAD[v];
        if (s == null) PAD[v] = s = (v < 10 ? "0" : "") + v;
        return s;
    }

    // ---- glyphs -------------------------------------------------------------

    static final int G_PLAY = 0, G_PAUSE = 1, G_STOP = 2, G_FF = 3, G_REW = 4, G_REC = 5,
                     G_LEFT = 6, G_RIGHT = 7, G_UP = 8, G_DOWN = 9, G_EJECT = 10;

    /**
     * The parameter s shadows the scale field, so callers pass an already scaled size (keyHint
     * passes 5*s); an unknown kind draws an empty path.
     */
    void glyph(Canvas c, int kind, float cx, float cy, float s, int color) {
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        path.reset();
        switch (kind) {
            // tri spans 1.2*s, so starting at cx - 0.62*s puts the apex at cx + 0.58*s, roughly
            // centring the triangle.
            case G_PLAY:  tri(cx - s * 0.62f, cy, s, 1); break;
            // Two left-pointing triangles, each 0.96*s wide; the first runs from cx + 0.95*s to
            // about cx, the second from cx - 0.05*s to about cx - 1.01*s.
            case G_REW:   tri(cx + s * 0.95f, cy, s * 0.8f, -1); tri(cx - s * 0.05f, cy, s * 0.8f, -1); break;
            case G_LEFT:  tri(cx + s * 0.50f, cy, s, -1); break;
            case G_FF:    tri(cx - s * 0.95f, cy, s * 0.8f, 1); tri(cx + s * 0.05f, cy, s * 0.8f, 1); break;
            case G_RIGHT: tri(cx - s * 0.50f, cy, s, 1); break;
            case G_UP:
                path.moveTo(cx - s, cy + s * 0.5f); path.lineTo(cx + s, cy + s * 0.5f);
                path.lineTo(cx, cy - s * 0.6f); path.close(); break;
            case G_DOWN:
                path.moveTo(cx - s, cy - s * 0.5f); path.lineTo(cx + s, cy - s * 0.5f);
                path.lineTo(cx, cy + s * 0.6f); path.close(); break;
            case G_PAUSE:
                path.addRect(cx - s * 0.72f, cy - s * 0.8f, cx - s * 0.22f, cy + s * 0.8f, Path.Direction.CW);
                path.addRect(cx + s * 0.22f, cy - s * 0.8f, cx + s * 0.72f, cy + s * 0.8f, Path.Direction.CW);
                break;
            case G_STOP:  path.addRect(cx - s * 0.72f, cy - s * 0.72f, cx + s * 0.72f, cy + s * 0.72f, Path.Direction.CW); break;
            case G_REC:   path.addCircle(cx, cy, s * 0.62f, Path.Direction.CW); break;
            case G_EJECT:
                path.moveTo(cx - s, cy + s * 0.15f); path.lineTo(cx + s, cy + s * 0.15f);
                path.lineTo(cx, cy - s * 0.85f); path.close();
                path.addRect(cx - s, cy + s * 0.45f, cx + s, cy + s * 0.8f, Path.Direction.CW);
                break;
        }
        c.drawPath(path, p);
    }

    /**
     * Vertical base at x spanning cy ± 0.82*s, apex 1.2*s away; dir 1 points right and -1 points
     * left.
     */
    private void tri(float x, float cy, float s, int dir) {
        path.moveTo(x, cy - s * 0.82f); path.lineTo(x, cy + s * 0.82f);
        path.lineTo(x + dir * s * 1.2f, cy); path.close();
    }

    /** Stroked chevron: dir 0/1 point left/right, 2 points up, anything else down. */
    void chevron(Canvas c, float cx, float cy, float s, int dir, int color, float stroke) {
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(stroke);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
        path.reset();
        // sd flips which side the apex is on: the apex sits at cx + sd*s/2 while both arms end at
        // cx - sd*s/2.
        if (dir == 0 || dir == 1) {
            float sd = dir == 0 ? -1f : 1f;
            path.moveTo(cx - sd * s * 0.5f, cy - s); path.lineTo(cx + sd * s * 0.5f, cy);
            path.lineTo(cx - sd * s * 0.5f, cy + s);
        } else {
            float sd = dir == 2 ? -1f : 1f;
            path.moveTo(cx - s, cy - sd * s * 0.5f); path.lineTo(cx, cy + sd * s * 0.5f);
            path.lineTo(cx + s, cy - sd * s * 0.5f);
        }
        c.drawPath(path, p);
        // Restores fill, butt cap and miter join so later draws with p don't inherit the stroke
        // setup; stroke width stays as set.
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStrokeJoin(Paint.Join.MITER);
    }

    /** Bordered key tag (text or glyph) followed by its label; returns the x after the label. */
    float keyHint(Canvas c, float x, float cy, int glyphKind, String key, String label, Paint fillPaint, RectF tmp) {
        // The keycap is at least a square of side h; text keys widen to the text width plus 12*s
        // of padding.
        float h = 22f * s, w = h;
        if (key != null) w = Math.max(h, measure(key, 10f, SEMI, 0.10f) + 12f * s);
        /* outline-only keycap */
        tmp.set(x, cy - h / 2f, x + w, cy + h / 2f);
        // Caller-owned paint and rect are reused, and the paint's style goes back to FILL after
        // the outline.
        fillPaint.setShader(null);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(1f * s);
        fillPaint.setColor(0x33FFFFFF);
        c.drawRoundRect(tmp, 6f * s, 6f * s, fillPaint);
        fillPaint.setStyle(Paint.Style.FILL);
        if (key != null)
            text(c, key, tmp.centerX(), cy + 3.6f * s, 10f, SEMI, SOFT, Paint.Align.CENTER, 0.10f);
        else
            glyph(c, glyphKind, tmp.centerX(), cy, 5f * s, SOFT);
        float lx = tmp.right + 9f * s;
        text(c, label, lx, cy + 3.6f * s, 10f, REG, MUTED, Paint.Align.LEFT, 0.28f);
        // Adds a 26*s gap after the label so the next keyHint can be chained from the returned x.
        return lx + measure(label, 10f, REG, 0.28f) + 26f * s;
    }
}
