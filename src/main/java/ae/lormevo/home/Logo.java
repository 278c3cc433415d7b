package ae.lormevo.home;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The logo as two SVG path strings, parsed into {@link Path}s at runtime
 * and drawn directly instead of from a bitmap asset.
 */
public final class Logo {

    /**
     * Units are those of the path coordinates; scale by target height / H to fit.
     */
    public static final float H = 160.58f;          // height of the path data
    /** Canvas width of path data (both glyphs). */
    public static final float W = 463.98f;

    // SVG path data, tokenized at runtime by parse().
    static final String[] D = {
/* @formatter:off */
/*01*/"M66.39,122.84c-15.83,0-28.66-12.83-28.66-28.66,0-6.55,2.2-12.58,5.9-17.41,2.7-3.53,6.21-6.41,10.24-8.38,3.78-1.84,8.03-2.87,12.52-2.87s8.71,1.04,12.49,2.87c4.04,1.96,7.55,4.85,10.26,8.38h41.33c-.78-2.88-1.75-5.67-2.89-8.38-10.07-23.86-33.67-40.61-61.19-40.61S15.25,44.53,5.19,68.39c-1.14,2.71-2.1,5.5-2.88,8.38-1.5,5.550-2.31,11.38-2.31,17.41,0,36.67,29.73,66.4,66.4,66.4,30.95,0,56.96-21.18,64.32-49.84h-40.93c-5.19,7.32-13.73,12.1-23.39,12.1h-.01Z",
/*02*/"M460.99,128.54c-5.44,0-9.39-1.54-11.84-4.63s-3.68-8.01-3.68-14.77v-43.88h18.51c-.64-12.44-1.85-24.72-3.6-36.83h-15V0h-40.3v28.34h-7.42v.09h-30.96l-12.39,36.83-.17.5-.03.1-9.84,29.28-9.84-29.28-.03-.1-.17-.5h0l-12.39-36.83h-59.72V0h-40.31v28.34s-1.31-.1-2.84-.13c-.86-.01-1.79,0-2.59.06-.72.06-2.87.35-2.87.35-3.96.44-7.53,1.42-10.7,2.95-4.45,2.15-8.25,5.21-11.4,9.19-3.15,3.97-5.69,8.79-7.63,14.45-1.94,5.66-3.41,12.01-4.41,19.03V28.19h-40.08v132.39h40.08v-60.83c0-5.83.47-10.88,1.41-15.14s2.56-7.77,4.87-10.54c2.3-2.76,5.41-4.82,9.33-6.16,3.92-1.34,8.85-2.02,14.8-2.02h12.03v43.79c0,16.87,3.74,29.57,11.23,38.1,7.49,8.53,18.57,12.8,33.24,12.8,4.32,0,8.95-.38,13.87-1.13,1.05-.16,2.12-.35,3.21-.55v-30.22c-2.11.29-4.04.45-5.730.45-5.44,0-9.39-1.54-11.84-4.63-2.45-3.09-3.68-8.01-3.68-14.77v-43.88h29.82l31.19,92.74.48,1.43h41.32l.48-1.43,31.18-92.71h8.49v43.79c0,16.87,3.74,29.57,11.23,38.1,7.49,8.53,18.57,12.8,33.24,12.8,2.59,0,5.31-.15,8.12-.42,1.95-10.41,3.49-20.96,4.62-31.64-.45.02-.88.03-1.3.03h.01Z",
/* @formatter:on */
    };

    /**
     * Guarded by the synchronized paths(); the same Path objects go to every caller, so they must
     * not be modified.
     */
    private static Path[] cache;

    /** The two glyph paths, parsed once. */
    public static synchronized Path[] paths() {
        if (cache == null) cache = new Path[] { parse(D[0]), parse(D[1]) };
        return cache;
    }

    /**
     * A minimal SVG path-data parser covering the commands these two paths use
     * (M/m, C/c, S/s, H/h, V/v, L/l, Z/z), in both absolute and relative forms.
     * This is NOT a general SVG path parser (no arcs, no "Q/q" or "T/t" curves).
     */
    static Path parse(String d) {
        // Commas and spaces are never matched, so they only separate tokens; a '-' also starts a
        // new number, e.g. "28.66-12.83" gives "28.66" and "-12.83".
        ArrayList<String> toks = new ArrayList<>();
        Matcher m = TOKEN_PATTERN.matcher(d);
        while (m.find()) toks.add(m.group());

        Path p = new Path();
        int i = 0;
        float cx = 0, cy = 0;                     // current point
        float sx = 0, sy = 0;                     // start of current subpath (for Z)
        float prevC2x = 0, prevC2y = 0;           // last cubic's 2nd control point (for S)
        boolean lastWasCubic = false;
        // Starting as 'M' means data that opens with a bare number is read as a moveto.
        char lastCmd = 'M';

        while (i < toks.size()) {
            String t = toks.get(i);
            // A number token keeps lastCmd, giving SVG's implicit repetition of the previous
            // command.
            if (Character.isLetter(t.charAt(0))) {
                lastCmd = t.charAt(0);
                i++;
                // Z takes no numbers, so it skips the switch entirely.
                if (lastCmd == 'Z' || lastCmd == 'z') {
                    p.close();
                    // Per SVG, the current point returns to the subpath start, and later relative
                    // commands measure from there.
                    cx = sx; cy = sy; lastWasCubic = false;
                    continue;
                }
            }
            // Case of the current command decides relative versus absolute for each coordinate
            // group.
            boolean rel = Character.isLowerCase(lastCmd);
            switch (Character.toUpperCase(lastCmd)) {
                case 'M': {
                    float x = next(toks, i++), y = next(toks, i++);
                    if (rel) { x += cx; y += cy; }
                    p.moveTo(x, y);
                    cx = x; cy = y; sx = cx; sy = cy; lastWasCubic = false;
                    // After a moveto, further coordinate pairs are linetos of the same relativity.
                    lastCmd = rel ? 'l' : 'L';    // subsequent coord pairs are implicit linetos
                    break;
                }
                case 'L': {
                    float x = next(toks, i++), y = next(toks, i++);
                    if (rel) { x += cx; y += cy; }
                    p.lineTo(x, y);
                    cx = x; cy = y; lastWasCubic = false;
                    break;
                }
                // H moves only x; cy is kept.
                case 'H': {
                    float x = next(toks, i++);
                    if (rel) x += cx;
                    p.lineTo(x, cy);
                    cx = x; lastWasCubic = false;
                    break;
                }
                // V moves only y; cx is kept.
                case 'V': {
                    float y = next(toks, i++);
                    if (rel) y += cy;
                    p.lineTo(cx, y);
                    cy = y; lastWasCubic = false;
                    break;
                }
                case 'C': {
                    float c1x = next(toks, i++), c1y = next(toks, i++);
                    float c2x = next(toks, i++), c2y = next(toks, i++);
                    float x = next(toks, i++), y = next(toks, i++);
                    // All relative points offset from the point before this segment, not from each
                    // other.
                    if (rel) { c1x += cx; c1y += cy; c2x += cx; c2y += cy; x += cx; y += cy; }
                    p.cubicTo(c1x, c1y, c2x, c2y, x, y);
                    // Remembered so a following S can reflect it.
                    prevC2x = c2x; prevC2y = c2y;
                    cx = x; cy = y; lastWasCubic = true;
                    break;
                }
                case 'S': {
                    float c2x = next(toks, i++), c2y = next(toks, i++);
                    float x = next(toks, i++), y = next(toks, i++);
                    if (rel) { c2x += cx; c2y += cy; x += cx; y += cy; }
                    float c1x = cx, c1y = cy;
                    // The first control point mirrors the previous one about the current point,
                    // e.g. cx=10, prevC2x=7 gives c1x=13. After a non-cubic it is the current
                    // point itself.
                    if (lastWasCubic) { c1x = 2 * cx - prevC2x; c1y = 2 * cy - prevC2y; }
                    p.cubicTo(c1x, c1y, c2x, c2y, x, y);
                    prevC2x = c2x; prevC2y = c2y;
                    cx = x; cy = y; lastWasCubic = true;
                    break;
                }
                default:
                    // Unsupported command: skip one token and keep going.
                    i++;
                    break;
            }
        }
        return p;
    }

    /**
     * Throws IndexOutOfBoundsException if the data ends partway through a command's coordinates.
     */
    private static float next(ArrayList<String> toks, int i) {
        return Float.parseFloat(toks.get(i));
    }

    // Matches a path command letter OR a numeric token (including negatives,
    // decimals, and exponents); compiled once.
    private static final Pattern TOKEN_PATTERN = Pattern
            .compile("[MmCcSsHhVvLlZz]|-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE]-?\\d+)?");
}
