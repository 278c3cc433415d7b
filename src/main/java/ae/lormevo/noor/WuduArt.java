/*
 * Draws animated line illustrations of water washing hands, mouth, nose, face, arms, head, ears
 * and feet, plus a fallback star, onto an Android Canvas centred at the origin. draw picks one
 * routine by step; each routine lays out shapes in design units multiplied by the scale s and
 * animates them with the time t, using sine and fractional remainders so the motion loops. The
 * routines share the caller's paint p and path, plus two static scratch objects, wave and rect,
 * which each one resets or sets before use. Water drops come from drop, either directly or through
 * rain, which spreads a set of falling drops over a rectangle.
 */
package ae.lormevo.noor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class WuduArt {

    /**
     * Colours are packed ARGB; SOFT is the WATER hue at alpha 0x33.
     */
    static final int DARK      = 0xFF2A3346;
    static final int INK       = 0xFFEDE8DE;
    static final int GOLD      = 0xFFE7C77D;
    static final int WATER     = 0xFF7FD8FF;
    static final int SOFT      = 0x337FD8FF;

    /**
     * Scratch geometry shared by all routines; every use resets or sets it first, so no shape
     * carries over between calls.
     */
    private static final Path wave = new Path();
    private static final RectF rect = new RectF();

    // Draws the animated illustration for the given step, centred on the canvas origin.
    static void draw(Canvas c, int step, float s, float t, Paint p, Paint fx, Path path) {
        // Every routine draws outlines only, so stroke style is set once here; the fill style
        // restored at the end is what the caller's paint holds afterwards.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        switch (step) {
            case Content.W_INTENT: intent(c, s, t, p, fx, path); break;
            case Content.W_HANDS: hands(c, s, t, p, fx, path); break;
            case Content.W_MOUTH: profile(c, s, t, p, fx, path, 92, 30); break;
            case Content.W_NOSE: profile(c, s, t, p, fx, path, 104, -8); break;
            case Content.W_FACE: face(c, s, t, p, fx, path, false); break;
            case Content.W_ARMS: arm(c, s, t, p, fx, path); break;
            case Content.W_HEAD: head(c, s, t, p, fx, path); break;
            case Content.W_EARS: face(c, s, t, p, fx, path, true); break;
            case Content.W_FEET: foot(c, s, t, p, fx, path); break;
            // Any step outside the listed constants falls back to the star.
            default: star(c, s, t, p, fx, path); break;
        }
        p.setStyle(Paint.Style.FILL);
    }

    // Outlined water drop; only the alpha of col is used, the hue is always the water colour.
    private static void drop(Canvas c, Path path, Paint p, float x, float y, float s, int col) {
        // The drop is one closed teardrop: two mirrored cubics from the tip 1.9s above the centre
        // down to the round bottom s below it.
        path.reset();
        path.moveTo(x, y - 1.9f * s);
        path.cubicTo(x + .9f * s, y - .6f * s, x + s, y + .2f * s, x, y + s);
        path.cubicTo(x - s, y + .2f * s, x - .9f * s, y - .6f * s, x, y - 1.9f * s);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(.42f * s);
        fill.setStrokeJoin(Paint.Join.ROUND);
        fill.setColor((col >>> 24 << 24) | (WATER & 0x00FFFFFF));
        c.drawPath(path, fill);
    }

    private static void rain(Canvas c, Path path, Paint fx, float s, float t,
                             float x0, float x1, float y0, float y1, int n) {
        for (int i = 0; i < n; i++) {
            // Each drop is offset by .37 of a cycle, so drops fall out of step; phase cycles 0..1
            // as t grows, assuming non-negative t.
            float phase = (t * .9f + i * .37f) % 1f;
            // Multiplying by .618 and keeping the fraction scatters drops across the width:
            // i=0,1,2 give 0, .618 and .236.
            float x = x0 + (x1 - x0) * ((i * .618f) % 1f);
            float y = y0 + (y1 - y0) * phase;
            // sin(phase*PI) is 0 at the top and bottom and 1 midway, so each drop fades in and
            // out; alpha spans 0..255.
            double a = Math.sin(phase * Math.PI);
            // Drops are built in the shared wave path, so the routines call rain only after they
            // have finished drawing wave.
            drop(c, wave, fx, x * s, y * s, 7 * s, (((int) (a * 255)) << 24) | (WATER & 0x00FFFFFF));
        }
    }

    private static void intent(Canvas c, float s, float t, Paint p, Paint fx, Path path) {
        // The scale breathes between .95 and 1.05 about the origin; save and restore keep it off
        // later drawing.
        float pulse = 1 + (float) Math.sin(t * 2.4f) * .05f;
        c.save(); c.scale(pulse, pulse);
        path.reset();
        // The two cubics mirror each other across x=0, running from the bottom point (0, 90s) up
        // to the notch at (0, -67.5s) and back.
        path.moveTo(0, 1.5f * s * 60);
        path.cubicTo(1.5f * s * -110, 1.5f * s * -10,
                1.5f * s * -70, 1.5f * s * -95, 0, 1.5f * s * -45);
        path.cubicTo(1.5f * s * 70, 1.5f * s * -95,
                1.5f * s * 110, 1.5f * s * -10, 0, 1.5f * s * 60);
        p.setColor(GOLD);
        p.setStrokeWidth(4.5f * s);
        c.drawPath(path, p);
        c.restore();
    }

    private static void hands(Canvas c, float s, float t, Paint p, Paint fx, Path path) {
        p.setColor(INK);
        p.setStrokeWidth(4.5f * s);
        // A horizontal pipe and a downward spout ending at y -150.
        c.drawLine(-120 * s, -190 * s, 10 * s, -190 * s, p);
        c.drawLine(10 * s, -190 * s, 10 * s, -150 * s, p);
        p.setColor(0x997FD8FF);
        p.setStrokeWidth(4f * s);
        for (int i = 0; i < 3; i++) {
            // Each of the three dashes is 20 units long and starts 60 units behind the previous
            // one; the remainder by 180 wraps it back to the spout. For example yy=0 spans
            // -140..-120 and yy=179 spans 39..59.
            float yy = (120 * t + i * 60) % 180;
            c.drawLine(10 * s, (-140 + yy) * s, 10 * s, (yy - 120) * s, p);
        }
        rain(c, path, fx, s, t, -60, 80, -140, 150, 9);
        // Both mittens share one sine but with opposite signs, so they rub toward and away from
        // each other by up to 8 units.
        drawMitten(c, s, p, -50 + (float) Math.sin(t * 5f) * 8, 60, -20);
        drawMitten(c, s, p, 70 - (float) Math.sin(t * 5f) * 8, 60, 20);
    }

    private static void drawMitten(Canvas c, float s, Paint p, float cx, float cy, float rot) {
        // Rotation is about the mitten's own centre in scaled coordinates, so rot tilts it in
        // place.
        c.save(); c.rotate(rot, cx * s, cy * s);
        rect.set((cx - 45) * s, (cy - 70) * s, (cx + 45) * s, (cy + 70) * s);
        p.setColor(INK);
        p.setStrokeWidth(4.5f * s);
        c.drawRoundRect(rect, 44 * s, 44 * s, p);
        // Short slanted stroke on the left edge for the thumb; the faint line just below the
        // rounded body marks the cuff.
        c.drawLine((cx - 45) * s, (cy + 20) * s, (cx - 72) * s, (cy - 10) * s, p);
        p.setColor(0x66EDE8DE);
        p.setStrokeWidth(3f * s);
        c.drawLine((cx - 45) * s, (cy + 72) * s, (cx + 45) * s, (cy + 72) * s, p);
        c.restore();
    }

    private static void profile(Canvas c, float s, float t, Paint p, Paint fx, Path path,
                                float faceX, float faceY) {
        p.setColor(INK);
        p.setStrokeWidth(4.5f * s);
        path.reset();
        // The head outline is drawn before the drops because drop resets and reuses path.
        path.moveTo(-40 * s, 170 * s);
        path.lineTo(-40 * s, 110 * s);
        path.cubicTo(-120 * s, 80 * s, -130 * s, -60 * s, -60 * s, -130 * s);
        path.cubicTo(10 * s, -190 * s, 110 * s, -150 * s, 105 * s, -60 * s);
        path.lineTo(122 * s, -20 * s);
        path.lineTo(102 * s, -8 * s);
        path.cubicTo(106 * s, 30 * s, 98 * s, 60 * s, 80 * s, 80 * s);
        path.cubicTo(60 * s, 110 * s, 20 * s, 112 * s, 20 * s, 112 * s);
        path.lineTo(20 * s, 170 * s);
        c.drawPath(path, p);
        for (int i = 0; i < 4; i++) {
            float a = (t * .8f + i * .25f) % 1f;
            // As a goes 0..1 each drop travels from 150 units right of the target point to the
            // target, arcing by sin(a*3)*40, and peaks at alpha 230 midway.
            float x = (faceX + 150 - 150 * a) * s;
            float y = (faceY + (float) Math.sin(a * 3) * 40) * s;
            drop(c, path, fx, x, y, 9 * s, (((int) (230 * Math.sin(a * Math.PI))) << 24) | (WATER & 0x00FFFFFF));
        }
        p.setColor(0x887FD8FF);
        p.setStrokeWidth(3f * s);
        rect.set((faceX - 26) * s, (faceY - 20) * s, (faceX + 14) * s, (faceY + 20) * s);
        // A 250-degree arc around the target point turns 220 degrees per unit of t, wrapped to
        // 0..360.
        c.drawArc(rect, (220 * t) % 360, 250, false, p);
    }

    private static void face(Canvas c, float s, float t, Paint p, Paint fx, Path path, boolean ears) {
        rect.set(-110 * s, -150 * s, 110 * s, 150 * s);
        // fill moves from -150 to 150 every 2 units of t, matching the oval's vertical extent.
        float fill = ((t * .5f) % 1f) * 300 - 150;
        if (!ears) {
            c.save(); path.reset();
            path.addOval(rect, Path.Direction.CW);
            // Clipping to the face oval keeps the sweeping water line inside the face.
            c.clipPath(path);
            p.setColor(0xAA7FD8FF);
            p.setStrokeWidth(4 * s);
            wave.reset();
            wave.moveTo(-120 * s, fill * s);
            wave.quadTo(0, (fill + 18) * s, 120 * s, fill * s);
            c.drawPath(wave, p);
            c.restore();
        }
        p.setColor(INK);
        p.setStrokeWidth(4.5f * s);
        c.drawOval(rect, p);
        p.setColor(0x88EDE8DE);
        p.setStrokeWidth(3f * s);
        rect.set(-100 * s, -150 * s, 100 * s, -40 * s);
        c.drawArc(rect, 200, 140, false, p);
        float earPulse = ears ? (.5f + (float) Math.sin(t * 4) * .5f) : 0f;
        p.setStrokeWidth(4.5f * s);
        // When ears is set, earPulse runs 0..1, so alpha runs 155..255. Otherwise the ears use
        // plain INK.
        p.setColor(ears ? (((int) (155 + earPulse * 100)) << 24) | (WATER & 0x00FFFFFF) : INK);
        rect.set(-140 * s, -30 * s, -100 * s, 40 * s);
        // Start angle 90 with a 180-degree sweep traces the left half-circle and -90 traces the
        // right one, giving an ear on each side.
        c.drawArc(rect, 90, 180, false, p);
        rect.set(100 * s, -30 * s, 140 * s, 40 * s);
        c.drawArc(rect, -90, 180, false, p);
        if (!ears) {
            for (int i = 0; i < 3; i++) {
                float x = (i * 60 - 60) * s;
                // Three drops under the chin at x -60, 0 and 60 bob by ±10 units, each shifted by
                // one radian of phase.
                float y = (175 + (float) Math.sin(t * 3 + i) * 10) * s;
                drop(c, path, fx, x, y, 8 * s, 0xCC7FD8FF);
            }
        }
    }

    private static void arm(Canvas c, float s, float t, Paint p, Paint fx, Path path) {
        path.reset();
        path.moveTo(-230 * s, -18 * s);
        path.cubicTo(-200 * s, -40 * s, -150 * s, -38 * s, -120 * s, -34 * s);
        path.lineTo(170 * s, -46 * s);
        path.cubicTo(215 * s, -46 * s, 215 * s, 46 * s, 170 * s, 46 * s);
        path.lineTo(-120 * s, 30 * s);
        path.cubicTo(-150 * s, 34 * s, -200 * s, 34 * s, -230 * s, 18 * s);
        path.close();
        // sweep runs from -230 to 210 every 1/.45 units of t, covering the arm from the shoulder
        // end to the rounded hand end near x 204.
        float sweep = -230 + (((t * .45f) % 1f) * 440);
        c.save(); c.clipPath(path);
        p.setColor(0xAA7FD8FF);
        p.setStrokeWidth(4 * s);
        wave.reset();
        wave.moveTo(sweep * s, -60 * s);
        // The water front is a vertical stroke bulging 14 units forward, clipped to the arm shape.
        wave.quadTo((sweep + 14) * s, 0, sweep * s, 60 * s);
        c.drawPath(wave, p);
        c.restore();
        // The outline is drawn after the clipped water so it sits on top.
        p.setColor(INK);
        p.setStrokeWidth(4.5f * s);
        c.drawPath(path, p);
        p.setColor(GOLD);
        p.setStrokeWidth(3f * s);
        c.drawCircle(170 * s, 0, 10 * s, p);
        rain(c, path, fx, s, t, -220, 180, 60, 190, 8);
    }

    private static void head(Canvas c, float s, float t, Paint p, Paint fx, Path path) {
        rect.set(-130 * s, -130 * s, 130 * s, 150 * s);
        p.setColor(INK);
        p.setStrokeWidth(4.5f * s);
        c.drawOval(rect, p);
        p.setColor(0x88EDE8DE);
        p.setStrokeWidth(3f * s);
        rect.set(-110 * s, -130 * s, 110 * s, 0);
        c.drawArc(rect, 200, 140, false, p);
        // The mitten is turned 90 degrees and slides across the top of the head between x -70 and
        // 70.
        drawMitten(c, s, p, (float) Math.sin(t * 1.8f) * 70, -150, 90);
        p.setColor(0x887FD8FF);
        p.setStrokeWidth(4 * s);
        c.drawLine(-80 * s, -195 * s, 80 * s, -195 * s, p);
        path.reset();
        // Two short strokes back from the line's right end form an arrowhead pointing right.
        path.moveTo(80 * s, -195 * s);
        path.lineTo(66 * s, -205 * s);
        path.moveTo(80 * s, -195 * s);
        path.lineTo(66 * s, -185 * s);
        c.drawPath(path, p);
    }

    private static void foot(Canvas c, float s, float t, Paint p, Paint fx, Path path) {
        path.reset();
        path.moveTo(-160 * s, -150 * s);
        path.lineTo(-160 * s, 20 * s);
        path.cubicTo(-200 * s, 30 * s, -210 * s, 90 * s, -170 * s, 100 * s);
        path.lineTo(180 * s, 100 * s);
        path.cubicTo(230 * s, 100 * s, 230 * s, 50 * s, 180 * s, 40 * s);
        // The outline stays open at the top of the leg; the clip uses its filled area, which
        // treats it as closed.
        path.cubicTo(60 * s, 20 * s, -40 * s, 0, -80 * s, -40 * s);
        path.lineTo(-80 * s, -150 * s);
        // The water level rises from 100 to -50 every 2.5 units of t.
        float level = 100 - ((t * .4f) % 1f) * 150;
        c.save(); c.clipPath(path);
        p.setColor(0xAA7FD8FF);
        p.setStrokeWidth(4 * s);
        wave.reset();
        wave.moveTo(-240 * s, level * s);
        for (int i = 0; i < 8; i++) {
            float y = level + ((i % 2 == 0) ? -10 : 10);
            // Eight quadratic segments, each 60 units wide and bending alternately 10 up and 10
            // down, carry the ripple from x -240 to 240.
            wave.quadTo((-210 + i * 60) * s, y * s, (-180 + i * 60) * s, level * s);
        }
        c.drawPath(wave, p);
        c.restore();
        p.setColor(INK);
        p.setStrokeWidth(4.5f * s);
        c.drawPath(path, p);
        p.setColor(GOLD);
        p.setStrokeWidth(3f * s);
        c.drawCircle(-120 * s, 10 * s, 9 * s, p);
        rain(c, path, fx, s, t, -200, 200, -220, 90, 7);
    }

    private static void star(Canvas c, float s, float t, Paint p, Paint fx, Path path) {
        c.save(); c.rotate(t * 12);
        p.setColor(GOLD);
        p.setStrokeWidth(4.5f * s);
        for (int i = 0; i < 2; i++) {
            path.reset();
            for (int j = 0; j < 4; j++) {
                // The second square is turned 45 degrees from the first, so the two together make
                // an eight-pointed star of radius 130.
                double a = i * (Math.PI / 4) + j * (Math.PI / 2);
                float x = (float) Math.cos(a) * 130 * s;
                float y = (float) Math.sin(a) * 130 * s;
                if (j == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            c.drawPath(path, p);
        }
        c.restore();
        // The centre circle is drawn after restore and is unaffected by the rotation.
        p.setStrokeWidth(3f * s);
        c.drawCircle(0, 0, 48 * s, p);
    }
}
