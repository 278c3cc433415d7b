package ae.lormevo.noor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The wudu figure: a 9-point stick body drawn as a soft drop shadow, the
 * limbs, then the head. {@link #pose(int)} returns one of the 8 phases.
 *
 * Coordinate convention: X right, Y up (flipped to screen space here).
 * Points are local to the figure's own foot origin.
 */
final class Figure {

    /** flat x,y pairs of the 9 points; point 0 is the head */
    private static final float[][] POSES = {
        {0, 94, 0, 86, 0, 82, 1, 66, 2, 51, 0, 52, 0, 26, 0, 3, 9, 0},
        {0, 94, 0, 86, 0, 82, 8, 80, 4, 95, 0, 52, 0, 26, 0, 3, 9, 0},
        {0, 94, 0, 86, 0, 82, 5, 67, 10, 72, 0, 52, 0, 26, 0, 3, 9, 0},
        {44, 57, 36, 56, 31, 55, 17, 42, 4, 30, 0, 52, 1, 27, 0, 3, 9, 0},
        {0, 94, 0, 86, 0, 82, 1, 66, 2, 51, 0, 52, 0, 26, 0, 3, 9, 0},
        {35, 8, 28, 13, 22, 17, 22, 7, 34, 1, -8, 27, 0, 3, -26, 6, -21, 0},
        {1, 56, 0, 48, 0, 44, 8, 28, 19, 16, -2, 14, 22, 3, -6, 3, -12, 0},
        {1, 56, 0, 48, 0, 44, 8, 28, 19, 16, -2, 14, 22, 3, -6, 3, -12, 0},
    };

    static float[] pose(int phase) {
        // Out-of-range phases snap to the nearest end instead of throwing, so -1 draws phase 0 and
        // 9 draws phase 7.
        phase = Math.max(0, Math.min(POSES.length - 1, phase));
        // Copied so a caller can change the returned points without altering the shared table.
        return POSES[phase].clone();
    }

    /**
     * Draws the figure with its origin at (ox, oy) * originScale. When
     * |flow| exceeds 0.05 a marigold arc is drawn around the head, on the
     * side given by the sign of {@code flow}, with alpha from its magnitude.
     */
    static void draw(Canvas canvas, float[] pose, float ox, float oy, float scale,
                     float originScale, Paint fill, Paint accent, float flow) {
        // Only the origin is multiplied by originScale; pose offsets use scale alone.
        float d = originScale;
        float[] x = new float[9];
        float[] y = new float[9];
        for (int i = 0; i < 9; i++) {
            x[i] = ox * d + pose[i * 2] * scale;
            // Subtracted because pose Y points up and canvas Y points down; a head at y 94 with
            // scale 2 lands 188 px above oy * d.
            y[i] = oy * d - pose[i * 2 + 1] * scale;
        }
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeCap(Paint.Cap.ROUND);
        fill.setStrokeJoin(Paint.Join.ROUND);
        fill.setStrokeWidth(1.7f * scale);

        // soft drop shadow of the limbs
        float shadow = -2.4f * scale;
        // Drawn before the solid limbs so they cover it; the shadow sits 2.4 * scale to the left
        // at about 40% opacity.
        fill.setColor(0x66ede8de);
        line(canvas, fill, x[5] + shadow, y[5], x[6] + shadow, y[6]);
        line(canvas, fill, x[6] + shadow, y[6], x[7] + shadow, y[7]);
        line(canvas, fill, x[7] + shadow, y[7], x[8] + shadow, y[8]);
        line(canvas, fill, x[2] + shadow, y[2], x[3] + shadow, y[3]);
        line(canvas, fill, x[3] + shadow, y[3], x[4] + shadow, y[4]);

        fill.setColor(0xffede8de);
        line(canvas, fill, x[5], y[5], x[6], y[6]);
        line(canvas, fill, x[6], y[6], x[7], y[7]);
        line(canvas, fill, x[7], y[7], x[8], y[8]);
        line(canvas, fill, x[5], y[5], x[2], y[2]);
        line(canvas, fill, x[2], y[2], x[1], y[1]);
        line(canvas, fill, x[2], y[2], x[3], y[3]);
        line(canvas, fill, x[3], y[3], x[4], y[4]);

        // Paint is still in STROKE style, so the head is a ring, not a disc.
        canvas.drawCircle(x[0], y[0], 6.6f * scale, fill);      // head

        fill.setColor(0xffe7c77d);                    // marigold joints
        fill.setStrokeWidth(1.7f * scale * 0.8f);
        canvas.drawCircle(x[5], y[5], 1.6f * scale, fill);
        canvas.drawCircle(x[6], y[6], 1.3f * scale, fill);
        // The shared paint is handed back in FILL style.
        fill.setStyle(Paint.Style.FILL);

        if (Math.abs(flow) > 0.05f) {           // the marigold halo
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(1.2f * scale);
            // Alpha follows |flow| capped at 1; flow -0.5 gives alpha 127 and puts the arc on the
            // left.
            fill.setColor(((int) (255 * Math.min(1f, Math.abs(flow))) << 24)
                    | (0xe7c77d));
            // Canvas angles run clockwise from 3 o'clock; -40 with an 80 sweep spans the right
            // side, 140 spans the left.
            canvas.drawArc(new RectF(x[0] - 13 * scale, y[0] - 13 * scale,
                            x[0] + 13 * scale, y[0] + 13 * scale),
                    flow > 0 ? -40 : 140, 80, false, fill);
            fill.setStyle(Paint.Style.FILL);
        }
    }

    private static void line(Canvas c, Paint p, float x1, float y1, float x2, float y2) {
        c.drawLine(x1, y1, x2, y2, p);
    }
}
