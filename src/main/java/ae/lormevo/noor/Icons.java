/*
 * Draws a fixed set of stroked line icons by scaling shapes laid out on a 24-unit grid into a
 * square box centred on a given point. A caller passes an icon id to draw, which sets the paint to
 * a rounded stroke and picks the shape. Each grid coordinate goes through the same helpers, which
 * multiply by the scale and add the box's top-left corner. Curved icons are built in one shared
 * Path and reset before each use. forPrayer maps a prayer index from PrayerTimes to one of these
 * ids.
 */
package ae.lormevo.noor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Stroked feature icons, drawn from paths on a 24-unit grid.
 */
final class Icons {

    /**
     * Icon ids that draw switches on and forPrayer returns; an id outside 0..13 reaches the
     * default branch, which draws nothing but still applies and then resets the paint settings.
     */
    static final int SUN = 0, SUNRISE = 1, SUNSET = 2, MOON = 3, MOON_STAR = 4,
            SUN_MEDIUM = 5, DROPLET = 6, MAP_PIN = 7, CLOCK = 8, BELL = 9,
            CALENDAR = 10, SPARKLES = 11, COMPASS = 12, CHECK_CIRCLE = 13;

    /**
     * Shared scratch path reused by every call and by moon, so each shape resets it before
     * building; it keeps the last shape until the next reset.
     */
    private static final Path path = new Path();
    /**
     * Shared scratch rectangle for the calendar outline and for arc bounds, overwritten on each
     * use.
     */
    private static final RectF bounds = new RectF();

    /** Draws an icon centred on (cx, cy) within a size box, as a stroke. */
    static void draw(Canvas c, int icon, float cx, float cy, float size,
                     float stroke, int color, Paint p) {
        // For example, a size of 48 gives s = 2, so the grid span 0..24 covers 48 pixels.
        float s = size / 24f;           // icon paths are authored on a 24px grid
        // Top-left corner of the box, so grid point (12,12) lands on (cx, cy); with cx = 100 and
        // size = 48, x = 76 and 76 + 12 * 2 = 100.
        float x = cx - size / 2f, y = cy - size / 2f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(stroke);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
        // The caller's Paint may carry a shader from other drawing; clearing it makes the plain
        // colour show.
        p.setShader(null);
        switch (icon) {
            case SUN:
                sun(c, x, y, s, 12, 12, 4, 2, 4, p);
                break;
            case SUNRISE:
                // An upward arrow with its tip at (12,2) above a horizon line at y=22; SUNSET uses
                // the same rays and horizon but its arrow tip sits at (12,10), pointing down.
                line(c, x, y, s, 12, 2, 12, 9, p);
                line(c, x, y, s, 8, 6, 12, 2, p);
                line(c, x, y, s, 12, 2, 16, 6, p);
                line(c, x, y, s, 4.22f, 10.22f, 5.64f, 11.64f, p);
                line(c, x, y, s, 2, 18, 4, 18, p);
                line(c, x, y, s, 20, 18, 22, 18, p);
                line(c, x, y, s, 19.78f, 10.22f, 18.36f, 11.64f, p);
                line(c, x, y, s, 22, 22, 2, 22, p);
                // With screen y pointing down, a 180-degree start and a 180-degree sweep trace the
                // upper half of the circle at (12,18), the sun half above the horizon.
                arc(c, x, y, s, 12, 18, 4, 180, 180, p);
                break;
            case SUNSET:
                line(c, x, y, s, 12, 10, 12, 2, p);
                line(c, x, y, s, 16, 6, 12, 10, p);
                line(c, x, y, s, 12, 10, 8, 6, p);
                line(c, x, y, s, 4.22f, 10.22f, 5.64f, 11.64f, p);
                line(c, x, y, s, 2, 18, 4, 18, p);
                line(c, x, y, s, 20, 18, 22, 18, p);
                line(c, x, y, s, 19.78f, 10.22f, 18.36f, 11.64f, p);
                line(c, x, y, s, 22, 22, 2, 22, p);
                arc(c, x, y, s, 12, 18, 4, 180, 180, p);
                break;
            case MOON:
                moon(c, x, y, s, p);
                break;
            case MOON_STAR:
                moon(c, x, y, s, p);
                // A small plus centred at (20,5) beside the crescent, reused by SPARKLES.
                line(c, x, y, s, 20, 3, 20, 7, p);
                line(c, x, y, s, 22, 5, 18, 5, p);
                break;
            case SUN_MEDIUM:
                // Same disc as SUN, but the rays start 3.5 units beyond the radius and run only
                // 1.5 units, so they are shorter and sit farther out than SUN's gap of 2 and
                // length of 4.
                sun(c, x, y, s, 12, 12, 4, 3.5f, 1.5f, p);
                break;
            case DROPLET:
                path.reset();
                path.moveTo(x + 12 * s, y + 2.7f * s);
                // The first and last curves use the tip (12,2.7) as their own control point, which
                // keeps a sharp point at the top before the body swells to x 5..19 and closes at
                // the bottom y=22.
                path.cubicTo(x + 12 * s, y + 2.7f * s, x + 5 * s, y + 10 * s, x + 5 * s, y + 15 * s);
                path.cubicTo(x + 5 * s, y + 19 * s, x + 8 * s, y + 22 * s, x + 12 * s, y + 22 * s);
                path.cubicTo(x + 16 * s, y + 22 * s, x + 19 * s, y + 19 * s, x + 19 * s, y + 15 * s);
                path.cubicTo(x + 19 * s, y + 10 * s, x + 12 * s, y + 2.7f * s, x + 12 * s, y + 2.7f * s);
                c.drawPath(path, p);
                break;
            case MAP_PIN:
                path.reset();
                path.moveTo(x + 20 * s, y + 10 * s);
                // The outline starts on the right side at (20,10), runs down to the point at
                // (12,22), back up the left side, and then over the rounded top to where it
                // started.
                path.cubicTo(x + 20 * s, y + 16 * s, x + 12 * s, y + 22 * s, x + 12 * s, y + 22 * s);
                path.cubicTo(x + 12 * s, y + 22 * s, x + 4 * s, y + 16 * s, x + 4 * s, y + 10 * s);
                path.cubicTo(x + 4 * s, y + 5.6f * s, x + 7.6f * s, y + 2 * s, x + 12 * s, y + 2 * s);
                path.cubicTo(x + 16.4f * s, y + 2 * s, x + 20 * s, y + 5.6f * s, x + 20 * s, y + 10 * s);
                c.drawPath(path, p);
                stroke(c, x, y, s, 12, 10, 3, p);  // the pin's dot
                break;
            case CLOCK:
                stroke(c, x, y, s, 12, 12, 10, p);
                line(c, x, y, s, 12, 6, 12, 12, p);
                line(c, x, y, s, 12, 12, 16, 14, p);
                break;
            case BELL:
                path.reset();
                path.moveTo(x + 6 * s, y + 8 * s);
                path.cubicTo(x + 6 * s, y + 4.7f * s, x + 8.7f * s, y + 2 * s, x + 12 * s, y + 2 * s);
                path.cubicTo(x + 15.3f * s, y + 2 * s, x + 18 * s, y + 4.7f * s, x + 18 * s, y + 8 * s);
                path.cubicTo(x + 18 * s, y + 15 * s, x + 21 * s, y + 17 * s, x + 21 * s, y + 17 * s);
                path.lineTo(x + 3 * s, y + 17 * s);
                path.cubicTo(x + 3 * s, y + 17 * s, x + 6 * s, y + 15 * s, x + 6 * s, y + 8 * s);
                c.drawPath(path, p);
                // The clapper needs its own reset because the bell body has already been drawn
                // from the same path.
                path.reset();
                path.moveTo(x + 10.3f * s, y + 21 * s);
                path.quadTo(x + 12 * s, y + 22.5f * s, x + 13.7f * s, y + 21 * s);
                c.drawPath(path, p);
                break;
            case CALENDAR:
                bounds.set(x + 3 * s, y + 4 * s, x + 21 * s, y + 22 * s);
                c.drawRoundRect(bounds, 2 * s, 2 * s, p);
                line(c, x, y, s, 16, 2, 16, 6, p);
                line(c, x, y, s, 8, 2, 8, 6, p);
                line(c, x, y, s, 3, 10, 21, 10, p);
                break;
            case SPARKLES:
                path.reset();
                path.moveTo(x + 12 * s, y + 3 * s);
                // Each quadratic bends toward the centre (12,11), so the four tips at top, right,
                // bottom and left give a four-point star.
                path.quadTo(x + 13 * s, y + 10 * s, x + 20 * s, y + 11 * s);
                path.quadTo(x + 13 * s, y + 12 * s, x + 12 * s, y + 19 * s);
                path.quadTo(x + 11 * s, y + 12 * s, x + 4 * s, y + 11 * s);
                path.quadTo(x + 11 * s, y + 10 * s, x + 12 * s, y + 3 * s);
                c.drawPath(path, p);
                line(c, x, y, s, 20, 3, 20, 7, p);
                line(c, x, y, s, 22, 5, 18, 5, p);
                line(c, x, y, s, 4, 17, 4, 19, p);
                line(c, x, y, s, 5, 18, 3, 18, p);
                break;
            case COMPASS:
                stroke(c, x, y, s, 12, 12, 10, p);
                path.reset();
                // The four needle points are symmetric about (12,12), for example 16.24 + 7.76 =
                // 24, so the diamond stays centred in the ring.
                path.moveTo(x + 16.24f * s, y + 7.76f * s);
                path.lineTo(x + 14.12f * s, y + 14.12f * s);
                path.lineTo(x + 7.76f * s, y + 16.24f * s);
                path.lineTo(x + 9.88f * s, y + 9.88f * s);
                path.close();
                c.drawPath(path, p);
                break;
            case CHECK_CIRCLE:
                stroke(c, x, y, s, 12, 12, 10, p);
                path.reset();
                path.moveTo(x + 9 * s, y + 12 * s);
                path.lineTo(x + 11 * s, y + 14 * s);
                path.lineTo(x + 15 * s, y + 10 * s);
                c.drawPath(path, p);
                break;
            default:
                break;
        }
        // Only the style goes back to FILL; stroke width, cap, join and colour stay as this call
        // set them.
        p.setStyle(Paint.Style.FILL);
    }

    private static void sun(Canvas c, float x, float y, float s, float cx, float cy,
                            float r, float inner, float length, Paint p) {
        stroke(c, x, y, s, cx, cy, r, p);
        // Eight rays at 45-degree steps starting at angle 0, which points right; for SUN, with
        // r=4, inner=2 and length=4, the first ray runs from (18,12) to (22,12).
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI / 4 * i;
            float r1 = r + inner, r2 = r1 + length;
            line(c, x, y, s, cx + r1 * (float) Math.cos(angle),
                    cy + r1 * (float) Math.sin(angle),
                    cx + r2 * (float) Math.cos(angle),
                    cy + r2 * (float) Math.sin(angle), p);
        }
    }

    /**
     * The inner edge bulges left from (12,3) to (12,15.5), a curve runs to (21,12.8), and the
     * outer edge sweeps back around the left side to the start, leaving a crescent.
     */
    private static void moon(Canvas c, float x, float y, float s, Paint p) {
        path.reset();                   // crescent moon
        path.moveTo(x + 12 * s, y + 3 * s);
        path.cubicTo(x + 8.5f * s, y + 6.5f * s, x + 8.5f * s, y + 12 * s,
                x + 12 * s, y + 15.5f * s);
        path.cubicTo(x + 15 * s, y + 18.5f * s, x + 19 * s, y + 18.5f * s,
                x + 21 * s, y + 12.8f * s);
        path.cubicTo(x + 20.6f * s, y + 17.9f * s, x + 16.5f * s, y + 22 * s,
                x + 12 * s, y + 22 * s);
        path.cubicTo(x + 6.5f * s, y + 22 * s, x + 2 * s, y + 17.5f * s,
                x + 2 * s, y + 12 * s);
        path.cubicTo(x + 2 * s, y + 7 * s, x + 6.5f * s, y + 3 * s,
                x + 12 * s, y + 3 * s);
        c.drawPath(path, p);
    }

    private static void line(Canvas c, float x, float y, float s, float x1, float y1,
                             float x2, float y2, Paint p) {
        c.drawLine(x + x1 * s, y + y1 * s, x + x2 * s, y + y2 * s, p);
    }

    private static void stroke(Canvas c, float x, float y, float s, float cx, float cy,
                               float r, Paint p) {
        c.drawCircle(x + cx * s, y + cy * s, r * s, p);
    }

    private static void arc(Canvas c, float x, float y, float s, float cx, float cy,
                            float r, float start, float sweep, Paint p) {
        // A square of side 2r around the grid centre, scaled and shifted like the points, because
        // drawArc takes bounds and not a centre.
        bounds.set(x + (cx - r) * s, y + (cy - r) * s, x + (cx + r) * s, y + (cy + r) * s);
        c.drawArc(bounds, start, sweep, false, p);
    }

    /** Which icon a prayer index carries. */
    static int forPrayer(int prayer) {
        // Every prayer index not listed falls to the plain moon.
        switch (prayer) {
            case PrayerTimes.FAJR:
                return MOON_STAR;
            case PrayerTimes.SUNRISE:
                return SUNRISE;
            case PrayerTimes.DHUHR:
                return SUN;
            case PrayerTimes.ASR:
                return SUN_MEDIUM;
            case PrayerTimes.MAGHRIB:
                return SUNSET;
            default:
                return MOON;
        }
    }
}
