/*
 * Draws an analogue level meter for one channel, in two layers. ensure bakes the static dial into
 * a bitmap and builds the needle-layer shaders, and does both again only when zoom times scale
 * changes. update advances a spring toward a 0..1 target, and draw turns the resulting pos into a
 * needle angle over the baked face. All geometry is in units of a 192x150 face multiplied by
 * faceScale. The usual frame is update, then draw, or bakeFace plus draw with blit false.
 */
package ae.lormevo.radiodeck;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * VU meter, one per output channel, anchor-scaled.
 * The face is baked once per scale into a bitmap; the needle is drawn live over it.
 *
 * The needle is driven by a small velocity/damping spring, so the pointer has inertia
 * and settles smoothly toward its target.
 */
final class VuMeter {
    /**
     * Angles are in degrees, clockwise from +x as Android measures them, so the scale runs from
     * -130 (up-left) through -50 (up-right); the pivot x 96 is W/2.
     */
    static final float A0 = -130f, SPAN = 80f, R = 104f;    // pivot (96,170), arc start and sweep
    static final float PY = 170f, W = 192f, H = 150f;       // bitmap pivot + size
    /**
     * Paired with LBL by index; labels at index 5 and above are drawn red.
     */
    static final float[] DB = {0f, .21f, .33f, .44f, .56f, .75f, 1f}; // label positions on the 0..1 scale
    static final String[] LBL = {"20", "10", "7", "5", "3", "0", "3"};

    private final Ui ui;
    private final String ch;
    private final float zoom;
    /** Needle position on the normalized 0..1 meter scale, and its velocity. */
    float pos, vel;

    private Bitmap face;
    /**
     * -1 can never equal a real scale, so the first ensure always bakes.
     */
    private float faceScale = -1f;
    private Shader glow, glass, cap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rf = new RectF();

    VuMeter(Ui ui, String ch, float zoom) { this.ui = ui; this.ch = ch; this.zoom = zoom; }

    /** Integrates the spring-damper toward the normalized meter target. */
    void update(float target, float dt) {
        // Four substeps of semi-implicit Euler (velocity first, then position from the new
        // velocity); stiffness 210 and damping 17 give ω≈14.5 rad/s and a damping ratio of about
        // 0.59, so the needle overshoots slightly before settling.
        final int steps = 4;
        for (int i = 0; i < steps; i++) {
            float h = dt / steps;
            float acc = 210f * (target - pos) - 17f * vel;
            vel += acc * h;
            pos  += vel * h;
        }
        // Only pos is clamped; vel keeps its value, so the needle can press against an end for a
        // moment before returning.
        pos = Math.max(-0.02f, Math.min(1.06f, pos)); // allow slight travel past both ends
    }

    private void ensure(float scale) {
        float s = zoom * scale;
        // Exact float comparison, so any change in scale or zoom rebuilds the shaders and the
        // bitmap.
        if (s == faceScale) return;
        faceScale = s;

        glow = new RadialGradient(96 * s, 130 * s, 119.04f * s,
            new int[]{0xFFFFE6B8, 0x88FFC070, 0x00FFA040}, new float[]{0f, .45f, 1f},
            Shader.TileMode.CLAMP);
        glass = new LinearGradient(0, 7 * s, 134.4f * s, H * s,
            new int[]{0x30FFFFFF, 0x0CFFFFFF, 0x00FFFFFF, 0x00FFFFFF}, new float[]{0f, .3f, .46f, 1f},
            Shader.TileMode.CLAMP);
        cap = new LinearGradient(0, 120 * s, 0, H * s, 0xFF2A2724, 0xFF0B0B0B, Shader.TileMode.CLAMP);

        // The bitmap is 4 units wider and 6 taller than the face to leave room for the drop shadow
        // (±1 at the sides, +3 below); the translate shifts the face inside it.
        face = Bitmap.createBitmap((int) Math.ceil(196 * s), (int) Math.ceil(156 * s),
            Bitmap.Config.ARGB_8888);
        Canvas bc = new Canvas(face);
        bc.translate(2 * s, 1 * s);
        drawFace(bc);
    }

    private void drawFace(Canvas c) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float s = faceScale, w = W * s, h = H * s;
        // ui.text scales by ui.s, so it is set to the face scale for the labels and restored at
        // the end; otherwise later UI text would draw at meter scale.
        float savedScale = ui.s;
        ui.s = s;

        // shadow + body + engraved inner stroke
        rf.set(0, 0, w, h);
        p.setColor(0x99000000);
        c.drawRoundRect(rf.left - 1 * s, rf.top, rf.right + 1 * s, rf.bottom + 3 * s, 11 * s, 11 * s, p);
        p.setColor(0xFF0A0A0B);
        c.drawRoundRect(rf, 10 * s, 10 * s, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.2f * s);
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(0, 0, 0, h,
            0x50FFFFFF, 0x0AFFFFFF, Shader.TileMode.CLAMP));
        c.drawRoundRect(rf, 10 * s, 10 * s, p);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);

        RectF win = new RectF(7 * s, 7 * s, w - 7 * s, h - 7 * s);
        p.setColor(0xFF000000);
        // warm backlit dial face, brightest low in the centre
        p.setShader(new RadialGradient(w * 0.5f, h * 0.95f, w * 0.78f,
            new int[]{0xFFFFD48A, 0xFFF4AE58, 0xFFCC7A30, 0xFF7A3F14},
            new float[]{0f, .4f, .75f, 1f},
            Shader.TileMode.CLAMP));
        c.drawRoundRect(win, 5 * s, 5 * s, p);
        p.setShader(null);

        c.save();
        c.clipRect(win);
        float px = w / 2f, py = PY * s;
        float rr = R * s;
        RectF dial = new RectF(px - rr, py - rr, px + rr, py + rr);
        // red over-drive zone + scale arc + ticks + labels
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5f * s);
        p.setColor(0xFFA8261A);
        RectF ov = new RectF(dial);
        ov.inset(-4f * s, -4f * s);
        // The red zone is the last quarter of the sweep, -70° to -50°, drawn wider and 4 units
        // outside the scale arc.
        c.drawArc(ov, A0 + SPAN * 0.75f, SPAN * 0.25f, false, p);
        p.setStrokeWidth(1.2f * s);
        p.setColor(0xE0301A08);
        c.drawArc(dial, A0, SPAN * 0.75f, false, p);
        p.setColor(0xFFA8261A);
        c.drawArc(dial, A0 + SPAN * 0.75f, SPAN * 0.25f, false, p);

        // 21 ticks at steps of 1/20; a tick is major within 0.026 of a label position (f=0.2
        // against 0.21), and red from f=0.75 on.
        for (int i = 0; i <= 20; i++) {
            float f = i / 20f;
            double ang = Math.toRadians(A0 + SPAN * f);
            boolean major = false;
            for (float v : DB) if (Math.abs(v - f) < 0.026f) { major = true; break; }
            float len = major ? 9f : 5f;
            p.setStrokeWidth((major ? 1.5f : 1f) * s);
            p.setColor(f > 0.74f ? 0xFFA8261A : 0xE0301A08);
            c.drawLine(px + (float) Math.cos(ang) * rr, py + (float) Math.sin(ang) * rr,
                   px + (float) Math.cos(ang) * (rr + len * s), py + (float) Math.sin(ang) * (rr + len * s), p);
        }
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < DB.length; i++) {
            double ang = Math.toRadians(A0 + SPAN * DB[i]);
            // Labels sit 17 units beyond the arc, with +3 to centre the baseline on that point.
            ui.text(c, LBL[i], px + (float) Math.cos(ang) * (rr + 17f * s),
                    py + (float) Math.sin(ang) * (rr + 17f * s) + 3f * s, 8.5f, Ui.SEMI,
                    i >= 5 ? 0xFFA8261A : 0xE0301A08, Paint.Align.CENTER, 0f);
        }
        ui.text(c, "VU", px, 98 * s, 17f, Ui.SEMI, 0xD8301A08, Paint.Align.CENTER, 0.12f);
        ui.text(c, ch, 18 * s, 134 * s, 10f, Ui.SEMI, 0xB0301A08, Paint.Align.LEFT, 0f);
        c.restore();

        // inner window dark vignette
        p.setColor(0xFF000000);
        p.setShader(new RadialGradient(px, h * 0.7f, w * 0.7f,
            new int[]{0x00000000, 0x00000000, 0x55000000}, new float[]{0f, 0.7f, 1f},
            Shader.TileMode.CLAMP));
        c.drawRoundRect(win, 5 * s, 5 * s, p);
        p.setShader(null);
        ui.s = savedScale;
    }

    /** Draws only the baked face; the needle is drawn by draw(). */
    void bakeFace(Canvas c, float s, float left, float top) {
        ensure(s);
        // Subtracting the same 2 and 1 units used in ensure's translate puts the face origin at
        // (left, top).
        c.drawBitmap(face, left - 2 * faceScale, top - 1 * faceScale, fill);
    }

    /** Draws the live parts of the meter; blit also draws the baked face first. */
    void draw(Canvas c, float s, float left, float top, boolean blit, float fade) {
        ensure(s);
        // fade 0..1 sets the alpha of the face, glow, cap and glass, and Ui.alpha applies it to
        // the needle colours.
        int a = (int) (255 * fade);
        if (blit) {
            fill.setAlpha(a);
            c.drawBitmap(face, left - 2 * faceScale, top - 1 * faceScale, fill);
            fill.setAlpha(255);
        }

        // needle pivot and tip
        float px = 96 * faceScale, py = PY * faceScale;
        // At 114 units the needle reaches just past the longest ticks (104 + 9).
        float needleR = 114 * faceScale;
        double an = Math.toRadians(A0 + SPAN * pos);
        float tx = px + (float) Math.cos(an) * needleR;
        float ty = py + (float) Math.sin(an) * needleR;

        c.save();
        c.translate(left, top);
        // The same window rectangle as the baked dial (inset 7 from the 192x150 face), so glow,
        // needle and glass stay inside it.
        rf.set(7 * faceScale, 7 * faceScale, 185 * faceScale, 143 * faceScale);
        c.clipRect(rf);

        // backlight glow that brightens with the needle level
        fill.setColor(0xFF000000);
        fill.setShader(glow);
        // Glow alpha runs from 0.16 at pos 0 to 0.50 at pos 1; pos 0.5 at full fade gives 255 *
        // 0.33 ≈ 84.
        fill.setAlpha((int)(a * (0.16f + 0.34f * Math.max(0f, Math.min(1f, pos)))));
        c.drawRect(rf, fill);
        fill.setShader(null); fill.setAlpha(255);

        // needle shadow, then the needle
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2f * faceScale);
        paint.setColor(Ui.alpha(0x2A000000, fade));
        // The shadow is the same line shifted by (4, 5) units and drawn first, so the needle
        // covers it.
        c.drawLine(px + 4 * faceScale, py + 5 * faceScale, tx + 4 * faceScale, ty + 5 * faceScale, paint);
        paint.setStrokeWidth(1.6f * faceScale);
        paint.setColor(Ui.alpha(0xFF1E140C, fade));
        c.drawLine(px, py, tx, ty, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);

        fill.setColor(0xFF000000);
        fill.setShader(cap);
        fill.setAlpha(a);
        // The cap circle spans y 118..170 and is clipped at 143, hiding the needle base below the
        // window.
        c.drawCircle(px, 144 * faceScale, 26 * faceScale, fill);
        fill.setShader(null);
        fill.setColor(Ui.alpha(0x22FFFFFF, fade));
        c.drawRect(px - 20 * faceScale, 124 * faceScale, px + 20 * faceScale, 125 * faceScale, fill);

        // glass reflection
        fill.setColor(0xFF000000);
        fill.setShader(glass);
        fill.setAlpha(a);
        // Drawn last so the reflection lies over the needle and cap.
        c.drawRect(rf, fill);
        fill.setShader(null); fill.setAlpha(255);
        c.restore();
    }
}
