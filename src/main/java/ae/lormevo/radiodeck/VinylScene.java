/*
 * Renders a full-screen turntable scene onto an Android Canvas each frame, with every position
 * given in a 1920x1080 logical space and multiplied by the current scale. draw is the single entry
 * point. It rebuilds the scale-dependent bitmaps and shaders through build when the scale changes,
 * then eases the record speed, arm angle and arm lift toward targets taken from the Radio state.
 * After that it paints the pieces back to front, ending with the optional station crate. The
 * static deck, record grooves, strobe dots and fallback sleeve are baked once per scale, and the
 * moving parts are drawn live on top. The Paint, RectF, Path and Matrix fields are shared by all
 * drawing methods, which put shader and style back to a plain fill after use.
 */
package ae.lormevo.radiodeck;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The turntable screen: sleeve, now-playing text and VU meters on the left, the deck (plinth,
 * platter, record, tonearm) on the right and the station crate along the bottom. Everything is
 * laid out in a fixed 1920x1080 logical space and multiplied by {@code scale}.
 */
class VinylScene {

    /* logical layout (1920x1080) */
    static final float CX = 1166f, CY = 510f;              // turntable centre
    /**
     * Plinth bounds in logical units; the baked plinth bitmap covers exactly this rectangle, and
     * the record, platter, strobe dots, label and spindle all share the centre CX, CY.
     */
    static final float PL = 716f, PT = 116f, PR = 1856f, PB = 904f; // plinth
    static final float R = 322f;                           // record radius
    /**
     * Pivot of the tonearm; the needle point is ARM units from here, and both the play-angle scan
     * and drawArm measure from it.
     */
    static final float PX = 1676f, PY = 248f;              // tonearm pivot
    static final float PLAT = 346f;                        // platter radius
    static final float ARM = 452f;                         // arm length
    static final float WOOD = 30f;                         // wood border around the metal deck
    static final float LAMP_A = 135f, LR = 112f;           // lamp angle, label radius
    /**
     * Arm angles turn clockwise on screen from straight down, so positive values swing the arm
     * left onto the record and this negative value holds it away on the rest.
     */
    static final float REST = -9f;                         // arm angle on its rest

    private final Ui ui;
    private final VuMeter meterL, meterR;
    /**
     * Starting at -1 means the first draw normally sees a different value and runs build before
     * any cached bitmap or shader is used.
     */
    private float scale = -1f;

    /**
     * Bitmaps baked for the current scale by build; walnutTile and brushTile are made once in the
     * constructor and do not depend on scale.
     */
    private Bitmap plinthBmp, recordBmp, dotsBmp, sleeveFallback, walnutTile, brushTile;
    /**
     * Shaders in screen pixels for the current scale; sheen, tubeG, weightG, labelFallback and
     * spindleG are centred on 0,0 because they are drawn after a canvas translate to their part.
     */
    private Shader shadowG, sheen, lampSpill, tubeG, weightG, labelFallback, spindleG, rimG,
            plateLight, shelfFade;
    /**
     * The scale rimG was built for; platterRim rebuilds the gradient when it differs.
     */
    private float rimS;
    /**
     * artShader wraps the bitmap held in artFor; drawPlatter compares by identity, so the shader
     * is only recreated when radio.art becomes a different Bitmap object.
     */
    private BitmapShader artShader;
    private Bitmap artFor;

    /**
     * Shared paints: p for strokes on the arm and platter, fill for most shapes and shader fills,
     * bmp for bitmaps, whose alpha is set back to 255 after each temporary change.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch objects reused across the drawing methods; each use sets them fully before drawing,
     * so no value carries over from one piece to the next.
     */
    private final RectF rf = new RectF();
    private final Path path = new Path(), tube = new Path();
    private final Matrix m = new Matrix();

    /**
     * recAngle stays in [0, 360) degrees; recSpeed is in degrees per unit of dt and never goes
     * below 0, since it only eases toward 200 or 0.
     */
    private float recAngle, recSpeed, sheenA;
    /**
     * armLift runs from 0, needle down, to 1, fully raised; the arm starts parked and raised.
     */
    private float armAngle = REST, armLift = 1f;
    /**
     * Fractional index the tile strip is centred on; draw sets it to -1 whenever the crate is
     * hidden, so that on reopening drawCrate snaps it to the selection instead of sliding from the
     * old position.
     */
    private float crate = -1f;

    /**
     * Textures and playAngle depend only on constants, so they are computed once here; everything
     * scale-dependent waits for build.
     */
    VinylScene(Ui ui) {
        this.ui = ui;
        // Both meters get the same 0.7 argument; only the "L" and "R" labels differ.
        this.meterL = new VuMeter(ui, "L", 0.7f);
        this.meterR = new VuMeter(ui, "R", 0.7f);
        // shared wood-grain + brushed-aluminium texture tiles (512-px, seamless)
        Random r = new Random(5);
        // The fixed seed makes the walnut and brushed textures come out identical on every run and
        // for every instance.
        walnutTile = Bitmap.createBitmap(512, 128, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(walnutTile);
        c.drawColor(0xFF2B1A10);
        Paint wp = new Paint(Paint.ANTI_ALIAS_FLAG);
        wp.setStyle(Paint.Style.STROKE);
        // 46 grain lines: every third is a light streak and the rest are dark, each with its own
        // random alpha, width, height, phase and amplitude.
        for (int i = 0; i < 46; i++) {
            wp.setColor(i % 3 == 0 ? Color.argb(30 + r.nextInt(30), 120, 76, 44) : Color.argb(40 + r.nextInt(60), 12, 6, 2));
            wp.setStrokeWidth(0.6f + r.nextFloat() * 2.2f);
            Path pp = new Path();
            // y0 lies in [0, 128), the phase in [0, 6) and the amplitude is 1 to 4 px.
            float y0 = r.nextInt(128), ph = r.nextFloat() * 6f, amp = 1 + r.nextInt(4);
            pp.moveTo(-8, y0);
            // Lines run from x -8 to 520 so they cover both tile edges; the main wave's period is
            // exactly 512 px, the tile width.
            for (int x = 0; x <= 520; x += 16)
                pp.lineTo(x, y0 + (float) Math.sin(x / 512.0 * Math.PI * 2 + ph) * amp
                        + (float) Math.sin(x / 90.0 + i) * 0.8f);
            c.drawPath(pp, wp);
        }
        brushTile = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
        Canvas cc = new Canvas(brushTile);
        cc.drawColor(0xFF1C1D20);
        Paint bp = new Paint();
        // Two horizontal streaks per pixel row, grey 22 to 45 with a slight blue lift, alpha 36 to
        // 95 and length 60 to 439 px.
        for (int y = 0; y < 256; y++)
            for (int k = 0; k < 2; k++) {
                int v = 22 + r.nextInt(24);
                bp.setColor(Color.argb(36 + r.nextInt(60), v, v, v + 3));
                float x = r.nextInt(512), len = 60 + r.nextInt(380);
                cc.drawLine(x, y + 0.5f, x + len, y + 0.5f, bp);
                // A streak starting at x 500 with length 100 ends at 600, past the edge; the copy
                // shifted by -512 covers x -12 to 88, so the overflow reappears at the left.
                cc.drawLine(x - 512, y + 0.5f, x - 512 + len, y + 0.5f, bp); // wrap for tiling
            }
        // play angle: the first arm angle at which the needle sits inside 90 % of the record radius,
        // found by scanning the arm's trajectory so it tracks the layout constants
        for (float a = REST; a < 40f; a += 0.1f) {
            // The needle point for angle a is the pivot plus ARM turned a degrees clockwise from
            // straight down, the same rotation drawArm applies. With the constants shown, the
            // first hit comes at roughly 33 degrees, where the needle is about 289 units from the
            // centre against a limit of 289.8.
            double rad = Math.toRadians(a);
            double nx = PX - Math.sin(rad) * ARM, ny = PY + Math.cos(rad) * ARM;
            if (Math.hypot(nx - CX, ny - CY) < 0.9f * R) { playAngle = a; break; }
        }
        if (Float.isNaN(playAngle)) playAngle = 22f; // fallback if the constants ever change
    }

    /**
     * This field initializer runs before the constructor body despite its position, so the scan
     * above starts from NaN and the NaN test catches a scan that found nothing.
     */
    private float playAngle = Float.NaN;
    /**
     * Cache for the two-line station name: wrapFor and wrapS record the station and scale that
     * wrap1 and wrap2 were computed for.
     */
    private Radio.Station wrapFor; private String wrap1 = "", wrap2 = ""; private float wrapS = 0;

    /**
     * now is read as milliseconds (modulo 600000 for a 10-minute cycle), and dt is the time step
     * that all easing below multiplies.
     */
    void draw(Canvas canvas, float s, long now, float dt, Radio radio, Radio.Section section,
              int target, boolean stationsOpen, float crateFade, float vuL, float vuR,
              Runnable relayout, String sectHeader, String crateSub) {
        // Rebuilds every scale-dependent cache before use and also clears the lazily built
        // shaders.
        if (s != scale) build(s);
        // play needs a station that is not paused; spinning additionally needs no buffering and no
        // error, and it is what lets the arm come down.
        boolean play = radio.playing != null && !radio.paused;
        boolean spinning = play && !radio.buffering && radio.error == null;

        // ---- animation state
        float targetSpeed = play ? 200f : 0f;
        // Exponential easing: each frame closes min(1, dt * rate) of the remaining gap, at rate
        // 1.6 spinning up and 0.7 coasting down. With dt 0.016 from rest, the first step adds 200
        // * 0.0256 = 5.12; the min keeps a long frame from overshooting.
        recSpeed += (targetSpeed - recSpeed) * Math.min(1f, dt * (play ? 1.6f : 0.7f));
        // The modulo keeps recAngle below 360, so the value stays small however long the record
        // turns.
        recAngle = (recAngle + recSpeed * dt) % 360f;
        // The sheen turns at 3 % of the record speed, 6 per unit of dt at full speed.
        sheenA = (sheenA + recSpeed * dt * 0.03f) % 360f;
        // while playing, the needle creeps up to 6 degrees further in over each 10-minute cycle
        float targetArm = play ? playAngle + Math.min(6f, (now % 600000) / 100000f) : REST;
        armAngle += (targetArm - armAngle) * Math.min(1f, dt * 1.6f);
        // Within 0.6 degrees of its target the arm counts as parked.
        boolean armParked = Math.abs(armAngle - targetArm) < 0.6f;
        // the arm is lifted while it swings or cues, and lowered once on the record or on its rest
        float targetLift = play ? (!spinning || !armParked ? 1f : 0f)
                : (Math.abs(armAngle - REST) < 0.6f ? 0f : 1f);
        // While playing, the lift target stays 1 until audio flows and the arm has parked; when
        // stopped, the arm comes down only within 0.6 degrees of REST. Lift eases at twice the
        // swing rate (3.2 against 1.6).
        armLift += (targetLift - armLift) * Math.min(1f, dt * 3.2f);
        // Meters advance before any drawing, so drawWords paints this frame's levels.
        meterL.update(vuL, dt);
        meterR.update(vuR, dt);

        // ---- the sleeve (left gutter) + now-playing words + VU + favicon
        drawSleeve(canvas, radio);
        // From here the scene paints back to front: sleeve and text, plinth shadow, baked plinth,
        // controls, platter and record, the arm over the record, the pitch knob, then the crate
        // over everything.
        drawWords(canvas, now, radio, relayout, crateFade);
        // ---- the turntable chassis
        fill.setColor(0xFF000000); fill.setShader(shadowG);
        // Opaque black makes the shadowG alphas show unchanged, since paint alpha still applies
        // with a shader. The shadow spreads 120 units beyond the plinth on the sides and bottom
        // but starts 200 below its top.
        canvas.drawRect((PL - 120) * scale, (PT + 200) * scale, (PR + 120) * scale, (PB + 120) * scale, fill); fill.setShader(null);
        // plinthBmp is in plinth-local coordinates, so it is placed at PL, PT.
        canvas.drawBitmap(plinthBmp, PL * scale, PT * scale, bmp);
        drawControls(canvas, now, radio, play);
        drawPlatter(canvas, now, radio, play);
        drawArm(canvas, now);
        drawPitch(canvas);
        // ---- crate overlay: station browser drawn over the bottom of the screen
        if (crateFade > 0.01f) drawCrate(canvas, now, dt, radio, section, target, crateFade, relayout, sectHeader, crateSub);
        else crate = -1f;
    }

    // ------------------------------------------------------------------ caches

    private void build(float s) {
        // scale must be set first, because newBitmap and every build method read the field rather
        // than s.
        scale = s;
        // The shadow is centred on the middle of the plinth's bottom edge, dark at the centre and
        // clear at 706.8 units.
        shadowG = new RadialGradient((PL + (PR - PL) / 2f) * s, PB * s, 706.8f * s,
                new int[]{0xCC000000, 0x55000000, 0}, new float[]{0, 0.45f, 1}, Shader.TileMode.CLAMP);
        // Two bright wedges about half a turn apart (0.06 to 0.20 and 0.56 to 0.70 of the sweep);
        // drawPlatter rotates the canvas to spin them.
        sheen = new SweepGradient(0, 0, new int[]{0x00FFFFFF, 0x12FFF6E8, 0x40FFF6E8, 0x12FFF6E8,
                0x00FFFFFF, 0x00FFFFFF, 0x0CFFF6E8, 0x2EFFF6E8, 0x0CFFF6E8, 0x00FFFFFF, 0x00FFFFFF},
                new float[]{0, 0.06f, 0.10f, 0.14f, 0.20f, 0.50f, 0.56f, 0.60f, 0.64f, 0.70f, 1});
        double lr = Math.toRadians(LAMP_A);
        // The lamp sits 372 units from the turntable centre at 135 degrees, down and to the left
        // on screen; at scale 1 that is about (903, 773), and the glow reaches LR + 98 = 210
        // units.
        float lampX = CX * s + (float) Math.cos(lr) * 372f * s, lampY = CY * s + (float) Math.sin(lr) * 372f * s;
        lampSpill = new RadialGradient(lampX, lampY, (LR + 98) * s,
                new int[]{0x66FF9A3A, 0x22FF8A2A, 0x00FF8A2A}, new float[]{0, 0.4f, 1}, Shader.TileMode.CLAMP);
        // tubeG spans the 13-unit tube width across x in arm-local space; weightG does the same
        // across the 52-unit counterweight.
        tubeG = new LinearGradient(-6.5f * s, 0, 6.5f * s, 0,
                new int[]{0xFF5C5D61, 0xFFE9E9EC, 0xFFB8B9BD, 0xFF6A6B6F, 0xFF3A3B3E},
                new float[]{0, 0.3f, 0.5f, 0.8f, 1}, Shader.TileMode.CLAMP);
        weightG = new LinearGradient(-26 * s, 0, 26 * s, 0,
                new int[]{0xFF2E2F33, 0xFF9C9DA2, 0xFFD9DADD, 0xFF6E6F73, 0xFF26272A},
                new float[]{0, 0.28f, 0.42f, 0.7f, 1}, Shader.TileMode.CLAMP);
        labelFallback = new RadialGradient(0, 0, LR * s, new int[]{0xFF2B2117, 0xFF1C150E, 0xFF120E09},
                new float[]{0, 0.7f, 1}, Shader.TileMode.CLAMP);
        // The spindle highlight is offset 3 units up and left of its centre.
        spindleG = new RadialGradient(-3 * s, -3 * s, 12 * s, new int[]{0xFFFFFFFF, 0xFFB8B9BD, 0xFF4A4B4F},
                new float[]{0, 0.4f, 1}, Shader.TileMode.CLAMP);
        // Vertical fade over y 740 to 870, from clear to nearly opaque, used by drawCrate.
        shelfFade = new LinearGradient(0, 740 * s, 0, 870 * s, 0x00070707, 0xF5070707, Shader.TileMode.CLAMP);
        // Shaders built lazily elsewhere are dropped so their builders recreate them on next use.
        artShader = null; artFor = null; plateLight = null; rimG = null;
        // buildPlinth draws with the constructor's walnutTile and brushTile.
        buildPlinth(); buildRecord(); buildDots(); buildSleeveFallback();
    }

    /**
     * Rounding up keeps a fractional scaled size covered: 1140 by 788 units at scale 0.75 gives
     * 855 by 591 px.
     */
    private Bitmap newBitmap(float w, float h) {
        return Bitmap.createBitmap((int) Math.ceil(w * scale), (int) Math.ceil(h * scale), Bitmap.Config.ARGB_8888);
    }

    /**
     * Bakes the static deck into one bitmap: walnut cabinet, brushed-metal top, platter well,
     * tonearm base and rest, CUE lever, ANTI-SKATE and POWER dials, engraved labels, nameplate
     * and pitch scale. Only redrawn when the scale changes.
     */
    private void buildPlinth() {
        // All coordinates below are relative to the plinth's top-left corner: screen x minus 716
        // and y minus 116.
        plinthBmp = newBitmap(PR - PL, PB - PT);
        Canvas c = new Canvas(plinthBmp);
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float W = (PR - PL) * scale, H = (PB - PT) * scale;
        ui.s = scale;
        rf.set(0, 0, W, H);

        // ---- walnut cabinet
        Matrix wm = new Matrix();
        // Grain is magnified 1.6 times and never shrinks below that at scales under 1; MIRROR
        // flips alternate tiles so their edges meet.
        wm.setScale(Math.max(1, scale) * 1.6f, Math.max(1, scale) * 1.6f);
        BitmapShader ws = new BitmapShader(walnutTile, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        ws.setLocalMatrix(wm);
        pt.setColor(0xFF000000); pt.setShader(ws);
        c.drawRoundRect(rf, 24 * scale, 24 * scale, pt);
        pt.setColor(0xFF000000);
        // Warm light at the top, fading to darker at the bottom, over the wood.
        pt.setShader(new LinearGradient(0, 0, 0, H, new int[]{0x22FFE0C0, 0x00000000, 0x55000000},
                new float[]{0, 0.3f, 1}, Shader.TileMode.CLAMP));
        c.drawRoundRect(rf, 24 * scale, 24 * scale, pt);
        // A 1.5-unit rim stroke inset by half its width, so the whole stroke stays inside the
        // bitmap.
        pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(1.5f * scale); pt.setColor(0xFF000000);
        pt.setShader(new LinearGradient(0, 0, 0, H, new int[]{0x55FFE6CC, 0x10FFFFFF, 0x66000000},
                new float[]{0, 0.1f, 1}, Shader.TileMode.CLAMP));
        RectF rim = new RectF(rf); rim.inset(0.75f * scale, 0.75f * scale);
        c.drawRoundRect(rim, 24 * scale, 24 * scale, pt);
        pt.setShader(null); pt.setStyle(Paint.Style.FILL);

        // ---- brushed top deck inside the wood border
        RectF deck = new RectF(WOOD * scale, WOOD * scale, W - WOOD * scale, H - WOOD * scale);
        // A dark outline 1.5 units larger (2 at the bottom) under the deck, which is inset WOOD on
        // every side.
        pt.setColor(0xCC000000);
        c.drawRoundRect(deck.left - 1.5f * scale, deck.top - 1.5f * scale, deck.right + 1.5f * scale, deck.bottom + 2 * scale, 13 * scale, 13 * scale, pt);
        // The brushed texture is drawn at natural size and only magnified above scale 1; REPEAT
        // relies on the wrapped streaks of brushTile.
        Matrix mtx = new Matrix(); mtx.setScale(Math.max(1, scale), Math.max(1, scale));
        BitmapShader bs = new BitmapShader(brushTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bs.setLocalMatrix(mtx);
        pt.setColor(0xFF000000); pt.setShader(bs);
        c.drawRoundRect(deck, 12 * scale, 12 * scale, pt);
        pt.setColor(0xFF000000);
        pt.setShader(new LinearGradient(0, deck.top, 0, deck.bottom, new int[]{0x16FFFFFF, 0x00000000, 0x30000000},
                new float[]{0, 0.4f, 1}, Shader.TileMode.CLAMP));
        c.drawRoundRect(deck, 12 * scale, 12 * scale, pt);
        pt.setColor(0xFF000000);
        // A faint warm glow from a point 30 % along the deck's top edge.
        pt.setShader(new RadialGradient(deck.left + deck.width() * 0.3f, deck.top, deck.width() * 0.7f,
                0x10FFF0DC, 0x00FFF0DC, Shader.TileMode.CLAMP));
        c.drawRoundRect(deck, 12 * scale, 12 * scale, pt);
        pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(1.2f * scale); pt.setColor(0xFF000000);
        pt.setShader(new LinearGradient(0, deck.top, 0, deck.bottom, 0x40FFFFFF, 0x10FFFFFF, Shader.TileMode.CLAMP));
        c.drawRoundRect(deck, 12 * scale, 12 * scale, pt);
        pt.setShader(null); pt.setStyle(Paint.Style.FILL);

        // ---- dark well under the platter
        float ax = (CX - PL) * scale, ay = (CY - PT) * scale;
        pt.setColor(0xFF000000);
        // Platter centre in local units is (450, 394). The stop 0.91935486 is 342 / 372, so the
        // well is solid out to 342 units and fades to clear at 372, just past the platter's 346.
        pt.setShader(new RadialGradient(ax, ay + 6 * scale, 372 * scale,
                new int[]{0xEE000000, 0xEE000000, 0x00000000}, new float[]{0, 0.91935486f, 1}, Shader.TileMode.CLAMP));
        c.drawCircle(ax, ay + 6 * scale, 372 * scale, pt); pt.setShader(null);

        // ---- tonearm base under the pivot: knurled ring, dark core and a tick scale
        float swx = 960 * scale, swy = 132 * scale;
        // The base at (960, 132) local is (1676, 248) on screen, the tonearm pivot PX, PY, so the
        // drawn arm turns on it.
        pt.setColor(0xAA000000); c.drawCircle(swx + 3 * scale, swy + 6 * scale, 66 * scale, pt);
        pt.setColor(0xFF000000); pt.setShader(new SweepGradient(swx, swy, new int[]{0xFF6C6D71, 0xFF2A2B2E,
                0xFFB5B6BA, 0xFF2E2F33, 0xFF8C8D91, 0xFF2A2B2E, 0xFF6C6D71}, null));
        c.drawCircle(swx, swy, 64 * scale, pt); pt.setShader(null);
        // Rings every 2.4 units from 44 to just under 64.
        pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(0.8f * scale);
        // concentric machining rings
        for (float ring = 44 * scale; ring < 64 * scale; ring += 2.4f * scale) { pt.setColor(0x12FFFFFF); c.drawCircle(swx, swy, ring, pt); }
        pt.setStyle(Paint.Style.FILL); pt.setColor(0xFF0C0C0D);
        c.drawCircle(swx, swy, 42 * scale, pt);
        pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(scale); pt.setColor(0x33FFFFFF);
        c.drawCircle(swx, swy, 42.5f * scale, pt); pt.setStyle(Paint.Style.FILL);
        // tick marks, the middle one highlighted
        for (int i = 0; i < 9; i++) {
            // Nine ticks from -60 to 0 degrees in 7.5-degree steps (0 points right). Even ticks
            // reach 61 instead of 58, and the fifth, at -30, is amber.
            double ang = Math.toRadians(-60 + i * 7.5);
            pt.setColor(i == 4 ? 0xFFF2A851 : 0x88FFFFFF);
            float r0 = 54 * scale, r1 = (i % 2 == 0 ? 61 : 58) * scale;
            pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(scale);
            c.drawLine(swx + r0 * (float) Math.cos(ang), swy + r0 * (float) Math.sin(ang),
                    swx + r1 * (float) Math.cos(ang), swy + r1 * (float) Math.sin(ang), pt);
        }
        pt.setStyle(Paint.Style.FILL);

        // ---- arm rest, halfway along the parked arm
        float pvx = ((float) (Math.sin(Math.toRadians(-REST)) * ARM * 0.5) + 960) * scale;
        // sin(9) is about 0.156 and cos(9) about 0.988, so the rest sits about 35 units right of
        // and 223 below the base centre, half the arm length along the parked arm.
        float pvy = ((float) (Math.cos(Math.toRadians(REST)) * ARM * 0.5) + 132) * scale;
        pt.setColor(0x99000000); c.drawCircle(pvx + 2 * scale, pvy + 4 * scale, 15 * scale, pt); // ambient shadow
        pt.setColor(0xFF000000);
        pt.setShader(new RadialGradient(pvx - 4 * scale, pvy - 4 * scale, 18 * scale,
                0xFF5A5B5F, 0xFF151618, Shader.TileMode.CLAMP));
        c.drawCircle(pvx, pvy, 14 * scale, pt); pt.setShader(null);
        pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(3 * scale); pt.setStrokeCap(Paint.Cap.ROUND); pt.setColor(0xFF8C8D91);
        // A highlight arc from 200 to 340 degrees, across the top of the rest.
        c.drawArc(new RectF(pvx - 13 * scale, pvy - 13 * scale, pvx + 13 * scale, pvy + 13 * scale), 200, 140, false, pt);
        pt.setStrokeCap(Paint.Cap.BUTT); pt.setStyle(Paint.Style.FILL);

        // ---- CUE lever slot
        float lgx = 1036 * scale, lgy = 236 * scale;
        // The slot at (1036, 236) local is (1752, 352) on screen, the same point drawArm uses as
        // the CUE lever pivot (PX + 76, PY + 104).
        rf.set(lgx - 9 * scale, lgy - 12 * scale, lgx + 9 * scale, lgy + 30 * scale);
        pt.setColor(0x99000000); c.drawRoundRect(rf.left + scale, rf.top + 2 * scale, rf.right + scale, rf.bottom + 3 * scale, 6 * scale, 6 * scale, pt);
        pt.setColor(0xFF161618); c.drawRoundRect(rf, 6 * scale, 6 * scale, pt);
        pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(scale); pt.setColor(0x30FFFFFF);
        c.drawRoundRect(rf, 6 * scale, 6 * scale, pt); pt.setStyle(Paint.Style.FILL);
        ui.engraved(c, "CUE", lgx, lgy + 48 * scale, 7.5f, Ui.SEMI, 0xFF85817A, Paint.Align.CENTER, 0.45f);

        float adx = 874 * scale, ady = 166 * scale;
        // ANTI-SKATE dial, pointer at 30 degrees.
        dial(c, pt, adx, ady, 17 * scale, 30f);
        ui.engraved(c, "ANTI-SKATE", adx, ady + 34 * scale, 7.5f, Ui.SEMI, 0xFF85817A, Paint.Align.CENTER, 0.4f);

        // ---- POWER dial
        float pdx = 92 * scale, pdy = 92 * scale;
        // The POWER pointer at 45 degrees points toward the ON label at (+30, -30); the dial's
        // screen position (808, 208) is reused by drawControls to place the lamp.
        dial(c, pt, pdx, pdy, 26 * scale, 45f);
        ui.engraved(c, "OFF", pdx - 30 * scale, pdy - 30 * scale, 7.5f, Ui.SEMI, 0xFF6E6A65, Paint.Align.CENTER, 0.4f);
        ui.engraved(c, "ON", pdx + 30 * scale, pdy - 30 * scale, 7.5f, Ui.SEMI, 0xFF85817A, Paint.Align.CENTER, 0.4f);
        ui.engraved(c, "POWER", pdx, pdy + 46 * scale, 7.5f, Ui.SEMI, 0xFF85817A, Paint.Align.CENTER, 0.45f);

        // ---- labels for the START·STOP key and the 33/45 keys drawn in drawControls
        float d1x = 56 * scale, d1y = 738 * scale;
        // (56, 738) local is (772, 854) on screen, the key origin in drawControls; the labels at
        // +22 and +82 sit under the 33 and 45 key centres.
        ui.engraved(c, "START · STOP", d1x + 58 * scale, d1y + 2 * scale, 7.5f, Ui.SEMI, 0xFF85817A, Paint.Align.CENTER, 0.4f);
        ui.engraved(c, "33", d1x + 22 * scale, d1y - 76 * scale, 7.5f, Ui.SEMI, 0xFF85817A, Paint.Align.CENTER, 0.3f);
        ui.engraved(c, "45", d1x + 82 * scale, d1y - 76 * scale, 7.5f, Ui.SEMI, 0xFF85817A, Paint.Align.CENTER, 0.3f);

        // ---- nameplate, bottom right
        ui.engraved(c, "RADIO DECK", W - 150 * scale, H - 52 * scale, 11f, Ui.SEMI, 0xFFB9B4AC, Paint.Align.RIGHT, 0.5f);
        ui.engraved(c, "RD-1  ·  QUARTZ DIRECT DRIVE", W - 150 * scale, H - 70 * scale, 7.5f, Ui.REG, 0xFF77736D, Paint.Align.RIGHT, 0.38f);

        // ---- pitch scale: slot, ticks and +8 / 0 / −8 labels
        float pfx = 1066 * scale, pfy = 626 * scale, pfe = 708 * scale;
        // The slot runs from 742 to 824 at x 1782 on screen, the column and range in which
        // drawPitch centres its knob.
        rf.set(pfx - 4 * scale, pfy, pfx + 4 * scale, pfe);
        pt.setColor(0xFF060606); c.drawRoundRect(rf, 4 * scale, 4 * scale, pt);
        pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(scale); pt.setColor(0x1CFFFFFF);
        c.drawRoundRect(rf.left - scale, rf.top - scale, rf.right + scale, rf.bottom + 1.5f * scale, 5 * scale, 5 * scale, pt);
        pt.setStyle(Paint.Style.FILL);
        String[] pl = {"+8", "0", "−8"};
        // Nine ticks 10.25 units apart; i = 0, 4 and 8 get longer ticks and the labels +8, 0 and
        // −8 through pl[i / 4], and the middle one is amber.
        for (int i = 0; i <= 8; i++) {
            float ty = pfy + (pfe - pfy) * i / 8f;
            pt.setColor(i == 4 ? 0xFFF2A851 : 0x66FFFFFF);
            c.drawRect(pfx - 24 * scale, ty - 0.5f * scale, pfx - (i % 4 == 0 ? 12 : 16) * scale, ty + 0.5f * scale, pt);
            if (i % 4 == 0) {
                ui.engraved(c, pl[i / 4], pfx - 30 * scale, ty + 3 * scale, 7.5f, Ui.SEMI,
                        i == 4 ? 0xFFF2A851 : 0xFF77736D, Paint.Align.RIGHT, 0.1f);
            }
        }
        ui.engraved(c, "PITCH", pfx, pfe + 22 * scale, 7.5f, Ui.SEMI, 0xFF85817A, Paint.Align.CENTER, 0.45f);
    }

    /** A round metal dial: drop shadow, metallic face, light and dark rim arcs and a pointer at {@code ptr} degrees. */
    private void dial(Canvas c, Paint pt, float cx, float cy, float r, float ptr) {
        pt.setColor(0x99000000); c.drawCircle(cx + 2 * scale, cy + 4 * scale, r + scale, pt);  // shadow
        pt.setColor(0xFF000000);
        pt.setShader(new SweepGradient(cx, cy, new int[]{0xFF7C7D81, 0xFF3E3F43, 0xFFA9AAAE, 0xFF3A3B3F,
                0xFF8A8B8F, 0xFF404145, 0xFF7C7D81}, null));
        c.drawCircle(cx, cy, r, pt); pt.setShader(null);                                        // face
        pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(scale); pt.setColor(0x44FFFFFF);     // rim light
        // A light arc from 200 to 310 degrees (upper left) and a dark arc from 20 to 130 (lower
        // right) give light from the top left.
        c.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 200, 110, false, pt);
        pt.setColor(0x77000000); c.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 20, 110, false, pt);
        // Subtracting 90 makes 0 point straight up, with positive values turning clockwise, so 45
        // points up and to the right.
        double ang = Math.toRadians(ptr - 90);                                                  // pointer
        pt.setStrokeCap(Paint.Cap.ROUND); pt.setStrokeWidth(2.2f * scale); pt.setColor(0xFFF2A851);
        // The pointer runs from 35 % to 78 % of the radius.
        c.drawLine(cx + (float) Math.cos(ang) * r * 0.35f, cy + (float) Math.sin(ang) * r * 0.35f,
                cx + (float) Math.cos(ang) * r * 0.78f, cy + (float) Math.sin(ang) * r * 0.78f, pt);
        pt.setStrokeCap(Paint.Cap.BUTT); pt.setStyle(Paint.Style.FILL);
    }

    /**
     * The bitmap is 648 units square around (324, 324), so the 322-unit record leaves a 2-unit
     * margin. The grooves are circles, so drawPlatter never rotates this bitmap.
     */
    private void buildRecord() {
        recordBmp = newBitmap(648f, 648f);
        Canvas c = new Canvas(recordBmp);
        Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cx = 324 * scale, cy = 324 * scale;
        pp.setColor(0xFF000000);
        pp.setShader(new RadialGradient(cx, cy, R * scale, new int[]{0xFF101011, 0xFF0B0B0C, 0xFF0E0E0F, 0xFF151516},
                new float[]{0, 0.5f, 0.95f, 1}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, R * scale, pp); pp.setShader(null);
        // grooves with varied opacity; the gaps between tracks stay almost invisible
        Random r = new Random(9);
        pp.setStyle(Paint.Style.STROKE);
        float[] gaps = {148, 182, 224, 258, 290};
        // About 117 rings from radius 130 to just under 316, 1.6 units apart; the fixed seed picks
        // one in three to be brighter, the same way on each rebuild.
        for (float rad = 130; rad < 316; rad += 1.6f) {
            boolean nearGap = false;
            // Rings within 2.4 units of a track gap are nearly transparent, so the gap line drawn
            // next stands out.
            for (float gap : gaps) if (Math.abs(rad - gap) < 2.4f) nearGap = true;
            pp.setStrokeWidth(0.8f * scale);
            pp.setColor(nearGap ? 0x03FFFFFF : (r.nextInt(3) == 0 ? 0x16FFFFFF : 0x09FFFFFF));
            c.drawCircle(cx, cy, rad * scale, pp);
        }
        // track gaps: a light line with a dark line just outside it
        for (float gap : gaps) {
            // Each gap is a light 2.2-unit ring with a dark ring 1.6 units outside it.
            pp.setStrokeWidth(2.2f * scale); pp.setColor(0x14FFFFFF); c.drawCircle(cx, cy, gap * scale, pp);
            pp.setStrokeWidth(1.2f * scale); pp.setColor(0xAA000000); c.drawCircle(cx, cy, (gap + 1.6f) * scale, pp);
        }
        pp.setStrokeWidth(3 * scale); pp.setColor(0x1CFFFFFF); c.drawCircle(cx, cy, 319.5f * scale, pp); // rim catch-light
        pp.setStrokeWidth(scale); pp.setColor(0x33FFFFFF); c.drawCircle(cx, cy, 321.5f * scale, pp);
        // A thin ring at 128 marks the inner edge of the grooves, outside the 112-unit label.
        pp.setStrokeWidth(scale); pp.setColor(0x14FFFFFF); c.drawCircle(cx, cy, 128 * scale, pp);
        pp.setStyle(Paint.Style.FILL);
    }

    private void buildDots() {
        // 696 units square around (348, 348), just larger than the 346-unit platter.
        dotsBmp = newBitmap(348 * 2, 348 * 2);
        Canvas c = new Canvas(dotsBmp);
        Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cx = 348 * scale, cy = 348 * scale;
        // two rings of strobe dots on the platter rim
        for (int ring = 0; ring < 2; ring++) {
            // The outer ring has 90 dots every 4 degrees and the inner one 75 dots every 4.8
            // degrees, both inside the platter edge.
            int count = ring == 0 ? 90 : 75;
            float orad = (ring == 0 ? 340.5f : 333.5f) * scale;
            for (int i = 0; i < count; i++) {
                double a = Math.toRadians(i * 360.0 / count);
                pp.setColor(0xFFCFCFD2); c.drawCircle(cx + orad * (float) Math.cos(a), cy + orad * (float) Math.sin(a), 1.9f * scale, pp);
            }
        }
    }

    private void buildSleeveFallback() {
        sleeveFallback = newBitmap(360, 360);
        Canvas c = new Canvas(sleeveFallback);
        Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
        float W = 360 * scale;
        pp.setColor(0xFF000000); pp.setShader(new LinearGradient(0, 0, W, W, 0xFF1D1914, 0xFF0D0B09, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, W, pp); pp.setShader(null);
        pp.setStyle(Paint.Style.STROKE); pp.setStrokeWidth(scale);
        // Nine rings from radius 34 to 170 in steps of 17, centred at 44 % of the height, with
        // alpha arguments falling from 0.5 to 0.14.
        for (int i = 0; i < 9; i++) {
            pp.setColor(Ui.alpha(0xFFF2A851, 0.5f - i * 0.045f));
            c.drawCircle(W / 2f, W * 0.44f, (34 + i * 17) * scale, pp);
        }
        pp.setStyle(Paint.Style.FILL);
        ui.s = scale;
        ui.text(c, "RADIO DECK", W / 2f, W - 44 * scale, 11f, Ui.SEMI, 0xFFF2A851, Paint.Align.CENTER, 0.5f);
    }

    // ------------------------------------------------------------------ pieces

    private void drawSleeve(Canvas c, Radio radio) {
        // album sleeve in the left gutter with stepped shadows and a glass highlight
        float W = 360 * scale;
        // The sleeve is 360 units square with its corner at (110, 150).
        float x0 = 110 * scale, y0 = 150 * scale;
        // Four translucent copies shifted from (6, 12) out to (21, 30) units overlap, so the
        // shadow is darkest next to the sleeve.
        for (int i = 0; i < 4; i++) {                       // stepped shadows (no blur)
            fill.setColor(0x24000000);
            rf.set(x0 + (6 + i * 5) * scale, y0 + (12 + i * 6) * scale, x0 + W + (6 + i * 5) * scale, y0 + W + (12 + i * 6) * scale);
            c.drawRoundRect(rf, 6 * scale, 6 * scale, fill);
        }
        rf.set(x0, y0, x0 + W, y0 + W);
        // Without art the baked fallback is shown; either bitmap is scaled to fill the square
        // whatever its aspect ratio.
        Bitmap art = radio.art != null ? radio.art : sleeveFallback;
        c.drawBitmap(art, null, rf, bmp);
        // plate-glass highlight, built once per scale
        if (plateLight == null) {
            // build sets plateLight back to null, so the gradient follows the sleeve position at a
            // new scale.
            plateLight = new LinearGradient(x0, y0, x0 + W, y0 + W, new int[]{0x26FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x10FFFFFF},
                    new float[]{0, 0.38f, 0.78f, 1}, Shader.TileMode.CLAMP);
        }
        fill.setColor(0xFF000000); fill.setShader(plateLight);
        c.drawRect(rf, fill); fill.setShader(null);
        fill.setStyle(Paint.Style.STROKE); fill.setStrokeWidth(scale); fill.setColor(0x2EFFFFFF);
        c.drawRect(rf, fill); fill.setStyle(Paint.Style.FILL);
    }

    private void drawWords(Canvas canvas, long now, Radio radio, Runnable relayout, float crateFade) {
        // The text column starts at x 110 and is 520 units wide; ty is the running baseline, moved
        // down as each line is placed.
        float lx = 110 * scale, ty = 572 * scale, tw = 520 * scale;
        Radio.Station st = radio.playing;
        // The first matching state wins: no station, then error, then buffering, then paused.
        String status = st == null ? "SELECT A STATION" :
                radio.error != null ? "FINDING A STATION THAT ANSWERS" :
                radio.buffering ? "CUEING THE RECORD" :
                radio.paused ? "PAUSED" : "NOW PLAYING";
        boolean dot = st != null && !radio.paused && !radio.buffering && radio.error == null;
        // While audio flows, the dot pulses between 0.55 and 1.0 with a period of 700π ms, about
        // 2.2 s; otherwise it stays at 0.5.
        float pulse = dot ? (0.55f + 0.45f * (float) Math.abs(Math.sin(now / 700.0))) : 0.5f;
        fill.setColor(Ui.alpha(0xFFF2A851, pulse));
        canvas.drawCircle(lx + 4 * scale, ty - 4 * scale, 3.5f * scale, fill);
        ui.text(canvas, status, lx + 18 * scale, ty, 11f, Ui.SEMI, 0xFFF2A851, Paint.Align.LEFT, 0.42f);

        if (st != null) {
            // 46pt station name, wrapped to two lines (cached until the station or scale changes)
            if (wrapFor != st || wrapS != scale) {
                // Words fill the first line while the trial line measures within tw. After the
                // first word that does not fit, every later word goes to the second line even if
                // it would fit the first, which keeps word order. A first word wider than tw on
                // its own lands on the second line and leaves the first empty.
                String[] words = st.name.split("\\s+");
                StringBuilder l1 = new StringBuilder(), l2 = new StringBuilder();
                for (String w : words) {
                    StringBuilder target = l2.length() == 0 && ui.measure(new StringBuilder(l1).append(l1.length() > 0 ? " " : "").append(w).toString(),
                            46f, Ui.LIGHT, 0) <= tw ? l1 : l2;
                    if (target.length() > 0) target.append(' ');
                    target.append(w);
                }
                wrap1 = ui.fit(l1.toString(), 46f, Ui.LIGHT, 0, tw);
                wrap2 = ui.fit(l2.toString(), 46f, Ui.LIGHT, 0, tw);
                // Recording station and scale lets later frames reuse wrap1 and wrap2 without
                // measuring again.
                wrapFor = st; wrapS = scale;
            }
            ty += 58 * scale;
            ui.text(canvas, wrap1, lx - 3 * scale, ty, 46f, Ui.LIGHT, 0xFFEFE9DF, Paint.Align.LEFT, 0);
            // The second line appears only when the name overflowed, 52 units below the first.
            if (wrap2.length() > 0) { ty += 52 * scale; ui.text(canvas, wrap2, lx - 3 * scale, ty, 46f, Ui.LIGHT, 0xFFEFE9DF, Paint.Align.LEFT, 0); }

            // now playing line
            String np = (radio.title.length() > 0) ? (radio.artist.length() > 0 ? radio.artist + "  —  " + radio.title : radio.title) : "";
            // np is "artist — title" when both are set, the title alone when the artist is empty,
            // and empty when the title is empty even if an artist is known.
            if (np.length() > 0) {
                ty += 40 * scale;
                ui.text(canvas, ui.fit(np, 18f, Ui.REG, 0.01f, tw), lx, ty, 18f, Ui.REG, 0xFFC9C2B6, Paint.Align.LEFT, 0.01f);
            }
            // station meta
            ty += 40 * scale;
            // A hairline 520 units wide, 17 to 18 units above the new baseline.
            fill.setColor(0x14FFFFFF);
            canvas.drawRect(lx, ty - 18 * scale, lx + tw, ty - 17 * scale, fill); // hairline

            ty += 14 * scale;
            float metaX = lx;
            // The icon can be null, in which case no image is drawn and the meta text keeps the
            // full width.
            Bitmap favicon = Radio.icon(st.favicon, relayout);
            if (favicon != null) {
                rf.set(lx, ty - 20 * scale, lx + 28 * scale, ty + 8 * scale);
                canvas.drawBitmap(favicon, null, rf, bmp);
                // With an icon, the meta text starts 42 units to the right and its fit width
                // shrinks by the same amount.
                metaX += 42 * scale;
            }
            // Bitrate 128 and codec "mp3" give "128 KBPS  MP3"; with bitrate 0 only the codec is
            // used; trim drops the trailing spaces left when the codec is empty.
            String kb = st.bitrate > 0 ? st.bitrate + " KBPS  " + st.codec.toUpperCase(Locale.US) : st.codec.toUpperCase(Locale.US);
            String info = (st.country + "   ·   " + kb.trim()).toUpperCase(Locale.US);
            ui.text(canvas, ui.fit(info, 10.5f, Ui.REG, 0.3f, tw - (metaX - lx)), metaX, ty - 2 * scale, 10.5f, Ui.REG, 0xFF8E877C, Paint.Align.LEFT, 0.3f);
        }

        // ---- VU meters below the words; they fade out as the crate opens
        float meterFade = 1f - crateFade;
        if (meterFade > 0.01f) {
            // Meters sit at y 790 or 34 units below the last text line, whichever is lower, so a
            // two-line name or a now-playing line pushes them down.
            float by = Math.max(790 * scale, ty + 34 * scale);
            meterL.draw(canvas, scale, lx, by, true, meterFade);
            // The right meter is 148.4 units to the right of the left one.
            meterR.draw(canvas, scale, lx + 148.4f * scale, by, true, meterFade);
        }
    }

    /** START·STOP key (pressed while playing), the 33/45 keys and the power lamp. */
    private void drawControls(Canvas c, long now, Radio radio, boolean play) {
        // (772, 854) is the origin of the keys, matching the labels baked into the plinth; the
        // START·STOP key is 100 by 40 units.
        float k0x = 772 * scale, k0y = 854 * scale;                // START·STOP
        rf.set(k0x + 8 * scale, k0y - 58 * scale, k0x + 108 * scale, k0y - 18 * scale);
        float kp = play ? 1f : 0f;
        fill.setColor(0xCC000000);
        // The shadow stays put while the key face drops 2 units when playing, so a pressed key
        // sits closer to its shadow.
        c.drawRoundRect(rf.left, rf.top + 3 * scale, rf.right, rf.bottom + 4 * scale, 6 * scale, 6 * scale, fill);
        rf.offset(0, 2 * kp * scale);
        fill.setColor(play ? 0xFF28292C : 0xFF34353A);
        c.drawRoundRect(rf, 6 * scale, 6 * scale, fill);
        fill.setColor(play ? 0x18FFFFFF : 0x3CFFFFFF);
        // The top highlight strip dims while the key is pressed.
        c.drawRect(rf.left + 6 * scale, rf.top + scale, rf.right - 6 * scale, rf.top + 2.2f * scale, fill);
        ui.glyph(c, Ui.G_PLAY, rf.centerX() - 10 * scale, rf.centerY(), 6 * scale, play ? 0xFFFFD69B : 0xFFB9B5AE);
        ui.glyph(c, Ui.G_PAUSE, rf.centerX() + 12 * scale, rf.centerY(), 6 * scale, play ? 0xFFFFD69B : 0xFFB9B5AE);

        // 33/45 keys, 33 selected
        for (int i = 0; i < 2; i++) {
            // Both keys are 44 by 26 units and 108 above the origin; the 33 key is darker with an
            // amber dot, while the 45 key's dot is unlit.
            float kx = k0x + (i == 0 ? 22 : 82) * scale, ky = k0y - 108 * scale;
            rf.set(kx - 22 * scale, ky - 13 * scale, kx + 22 * scale, ky + 13 * scale);
            fill.setColor(0xCC000000);
            c.drawRoundRect(rf.left, rf.top + 2 * scale, rf.right, rf.bottom + 3 * scale, 5 * scale, 5 * scale, fill);
            fill.setColor(i == 0 ? 0xFF2A2B2E : 0xFF34353A);
            c.drawRoundRect(rf, 5 * scale, 5 * scale, fill);
            fill.setColor(i == 0 ? 0xFFF2A851 : 0xFF3A3530);
            c.drawCircle(kx, ky, 2.4f * scale, fill);
        }

        // power lamp beside the POWER dial, lit while a station is chosen
        float lampX = 808 * scale, lampY = 208 * scale;
        // The lamp sits at (842, 230), up and to the right of the POWER dial; it follows
        // radio.playing only, so it stays lit while paused.
        fill.setColor(radio.playing == null ? 0xFF3A3530 : 0xFFF2A851);
        c.drawCircle(lampX + 34 * scale, lampY + 22 * scale, 2.6f * scale, fill);
    }

    private void drawPlatter(Canvas c, long now, Radio radio, boolean play) {
        float cx = CX * scale, cy = CY * scale;
        // soft light pool on the deck, on the lamp side
        fill.setColor(0xFF000000); fill.setShader(lampSpill);
        // The glow is painted onto the deck around the lamp first; the same shader is drawn again
        // over the platter after the rim and dots.
        c.drawRect(680 * scale, 570 * scale, 1206 * scale, 1016 * scale, fill);
        fill.setShader(null);
        // aluminium rim — a shader is not itself draw colour, so black is set first
        fill.setColor(0xFF000000); fill.setShader(platterRim());
        c.drawCircle(cx, cy, PLAT * scale, fill);
        fill.setShader(null);

        // ---- strobe dots on the rim
        float dotAngle = recAngle % 4f;
        // For the 90-dot ring, 4 degrees apart, turning by recAngle modulo 4 gives the same dot
        // positions as turning by recAngle. The matrix moves the bitmap centre (348, 348) to the
        // origin, rotates it, then moves it onto the turntable centre.
        m.setTranslate(-348 * scale, -348 * scale); m.postRotate(dotAngle);
        m.postTranslate(cx, cy);
        // Alpha 110 of 255 dims the dots; it is reset because bmp also draws the record, sleeve
        // and icons.
        bmp.setAlpha(110); c.drawBitmap(dotsBmp, m, bmp); bmp.setAlpha(255);
        // lamp light over the platter
        fill.setColor(0xFF000000); fill.setShader(lampSpill); fill.setAlpha(255);
        c.drawCircle(cx, cy, PLAT * scale, fill); fill.setShader(null);

        // ---- lamp, outboard at 135°
        double ia = Math.toRadians(LAMP_A);
        // The lamp is 370 units out at 135 degrees; its core and glint are bright only while a
        // station is selected.
        float ix = cx + (float) Math.cos(ia) * 370 * scale, iy = cy + (float) Math.sin(ia) * 370 * scale;
        fill.setColor(0xAA000000); c.drawCircle(ix + 1.5f * scale, iy + 3.5f * scale, 15 * scale, fill);
        fill.setColor(0xFF1A1A1C); c.drawCircle(ix, iy, 14 * scale, fill);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f * scale); p.setColor(0x40FFFFFF);
        c.drawCircle(ix, iy, 14 * scale, p); p.setStyle(Paint.Style.FILL);
        fill.setColor(radio.playing != null ? 0xFFFFB45C : 0xFF4A3420); c.drawCircle(ix, iy, 7 * scale, fill);
        fill.setColor(radio.playing != null ? 0xCCFFF0D8 : 0x22FFFFFF); c.drawCircle(ix - 2 * scale, iy - 2 * scale, 2.2f * scale, fill); // glint

        // ---- the record
        fill.setColor(0xFF0A0A0B); c.drawCircle(cx, cy, (R + 7) * scale, fill);   // mat around the LP
        // The record, sheen and label shift up to 0.6 units left and right once per revolution,
        // while the ground shadow stays at the true centre.
        float wobble = (float) Math.sin(Math.toRadians(recAngle)) * 0.6f;          // slight wobble
        float drawX = cx + wobble * scale, drawY = cy;
        fill.setColor(0x88000000); c.drawCircle(cx + 2 * scale, cy + 5 * scale, R * scale, fill); // ground shadow
        // The record bitmap is drawn unrotated; only the sheen and label show rotation.
        c.drawBitmap(recordBmp, drawX - 324 * scale, drawY - 324 * scale, bmp);
        // rotating specular wedge across the grooves
        c.save(); c.translate(drawX, drawY); c.rotate(-38f + sheenA);
        // The wedge starts at -38 degrees and turns with sheenA, clipped to 3 units inside the
        // record edge.
        fill.setColor(0xFF000000); fill.setShader(sheen); c.drawCircle(0, 0, (R - 3) * scale, fill); fill.setShader(null);
        c.restore();

        // ---- label: the station art, or a plain printed label when there is none
        float lblR = LR * scale;
        Bitmap art = radio.art;
        c.save(); c.translate(drawX, drawY);
        if (art != null) {
            if (artFor != art) { artShader = new BitmapShader(art, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP); artFor = art; }
            // The shorter side of the art fills the label diameter: 300x200 art at scale 1 gives
            // 224 / 200 = 1.12, and the longer side runs past the circle, which crops it.
            float sf = (lblR * 2) / Math.min(art.getWidth(), art.getHeight());
            // The steps run in order: centre the image on the origin, scale it, then turn it with
            // the record; the canvas is already at the record centre.
            m.reset(); m.postTranslate(-art.getWidth() / 2f, -art.getHeight() / 2f); m.postScale(sf, sf); m.postRotate(recAngle);
            artShader.setLocalMatrix(m);
            fill.setColor(0xFF000000); fill.setShader(artShader);
            c.drawCircle(0, 0, lblR, fill); fill.setShader(null);
        } else {
            fill.setColor(0xFF000000); fill.setShader(labelFallback);
            c.drawCircle(0, 0, lblR, fill); fill.setShader(null);
            // The fallback label's text turns with the record by rotating the canvas inside its
            // own save and restore.
            c.save(); c.rotate(recAngle);
            ui.text(c, "RADIO DECK", 0, -54 * scale, 12f, Ui.SEMI, 0xFFF2A851, Paint.Align.CENTER, 0.42f);
            // The replace yields "STEREO  ·  33 1/3".
            ui.text(c, "STEREO  ·  33⅓".replace("⅓", " 1/3"), 0, 66 * scale, 8.5f, Ui.REG, Ui.alpha(0xFFF2A851, 0.7f), Paint.Align.CENTER, 0.3f);
            c.restore();
        }
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.6f * scale); p.setColor(0x66000000);
        c.drawCircle(0, 0, lblR, p);                                 // shadow at the label edge
        p.setStrokeWidth(scale); p.setColor(0x22FFFFFF); c.drawCircle(0, 0, lblR - 1.5f * scale, p);
        p.setStyle(Paint.Style.FILL);
        // The spindle shadow is shifted down and to the right of the spindle.
        fill.setColor(0x88000000); c.drawCircle(1.5f * scale, 2.5f * scale, 9 * scale, fill);  // spindle shadow
        fill.setColor(0xFF000000); fill.setShader(spindleG); c.drawCircle(0, 0, 8 * scale, fill); fill.setShader(null);
        c.restore();
    }

    private Shader platterRim() {
        // Built on first use and kept until the scale changes; it is centred in screen coordinates
        // because the rim is drawn without a translate.
        if (rimG == null || rimS != scale) {
            rimS = scale;
            rimG = new SweepGradient(CX * scale, CY * scale, new int[]{0xFF4A4B4F, 0xFF8E8F93, 0xFF3A3B3E,
                    0xFFB9BABE, 0xFF404145, 0xFF7A7B7F, 0xFF34353A, 0xFF9A9B9F, 0xFF4A4B4F}, null);
        }
        return rimG;
    }

    private void drawArm(Canvas c, long now) {
        float dx = PX * scale, dy = PY * scale, lift = armLift, armLen = ARM * scale;
        // cue lever handle; it swings as the arm lifts
        p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeWidth(5 * scale); p.setColor(0xFF2E2F33);
        // The lever pivot (PX + 76, PY + 104) is the CUE slot baked into the plinth; the handle
        // end moves from (-22, +18) lowered to (-8, +14) units fully lifted.
        float lvx = dx + 76 * scale, lvy = dy + 104 * scale;
        c.drawLine(lvx, lvy, lvx - 22 * scale + 14 * scale * lift, 18 * scale + lvy - 4 * scale * lift, p);
        p.setStrokeCap(Paint.Cap.BUTT); p.setStyle(Paint.Style.FILL);
        fill.setColor(0xFF9A9B9F); c.drawCircle(lvx - 22 * scale + 14 * scale * lift, lvy + 18 * scale - 4 * scale * lift, 5 * scale, fill);

        // S-bent tube from behind the pivot to the headshell
        tube.reset();
        // Arm-local space: the origin is the pivot and the arm points along +y before armAngle
        // turns it. The tube starts 40 units behind the pivot, runs straight to 60 % of ARM, then
        // bends 26 units left to the headshell at 84 %.
        tube.moveTo(0, -40 * scale); tube.lineTo(0, 0.6f * armLen);
        float bendY = armLen * 0.72f, headX = -26 * scale, headY = armLen * 0.84f;
        tube.cubicTo(0, bendY, headX, bendY, headX, headY);
        double tail = armLen - headY;
        // headAng tilts the headshell so its tip returns to x 0 at y ARM, the needle point. At
        // scale 1 the tail is 452 - 379.68 = 72.32, headAng = atan2(26, 72.32), about 19.8
        // degrees, and the headshell length is about 76.9.
        float headAng = (float) Math.toDegrees(Math.atan2(26 * scale, tail));

        // pass 0 draws the shadow, offset further the higher the arm is lifted
        for (int pass = 0; pass < 2; pass++) {
            // Lowered, the shadow sits (10, 16) units away at alpha 0.42; fully lifted, it sits
            // (36, 46) away at 0.24.
            boolean shadow = pass == 0;
            c.save();
            // The shadow offset is applied before the pivot translate and rotate, so it stays
            // screen-aligned at any arm angle.
            if (shadow) c.translate((10 + 26 * lift) * scale, (16 + 30 * lift) * scale);
            c.translate(dx, dy); c.rotate(armAngle);

            int sh = Ui.alpha(0xFF000000, 0.42f - 0.18f * lift);
            // counterweight behind the pivot
            rf.set(-25 * scale, -104 * scale, 25 * scale, -48 * scale);
            // The counterweight is 50 by 56 units behind the pivot; the shadow pass fills it flat,
            // and the real pass adds the gradient and six dark grooves 3 units apart.
            if (shadow) { fill.setColor(sh); c.drawRoundRect(rf, 7 * scale, 7 * scale, fill); }
            else {
                fill.setColor(0xFF000000); fill.setShader(weightG); c.drawRoundRect(rf, 7 * scale, 7 * scale, fill); fill.setShader(null);
                fill.setColor(0x33000000);
                for (int g = 0; g < 6; g++)
                    c.drawRect(rf.left + 2 * scale, rf.top + (g * 3 + 4) * scale, rf.right - 2 * scale, rf.top + (g * 3 + 5) * scale, fill);
                // scale ring with its centre mark and ticks
                fill.setColor(0xFF141416);
                c.drawRect(rf.left - scale, -62 * scale, rf.right + scale, -54 * scale, fill);
                fill.setColor(0xFFF2A851);
                c.drawRect(-0.8f * scale, -62 * scale, 0.8f * scale, -54 * scale, fill);
                fill.setColor(0x55FFFFFF);
                // Six ticks 6 units apart on either side of the amber centre mark; t = 0 is
                // skipped because the mark is there.
                for (int t = -3; t <= 3; t++) {
                    if (t != 0) {
                        float tx = t * 6;
                        c.drawRect(tx * scale - 0.4f * scale, -61 * scale, tx * scale + 0.4f * scale, -56 * scale, fill);
                    }
                }
            }

            // tube
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            // The shadow pass strokes the same path in one flat colour; the real pass adds the
            // gradient and a thin edge line.
            if (shadow) { p.setStrokeWidth(12 * scale); p.setColor(sh); c.drawPath(tube, p); }
            else {
                p.setStrokeWidth(12 * scale); p.setColor(0xFF000000); p.setShader(tubeG); c.drawPath(tube, p); p.setShader(null);
                p.setStrokeWidth(scale); p.setColor(0x44000000); c.drawPath(tube, p);  // edge line
            }
            p.setStyle(Paint.Style.FILL); p.setStrokeCap(Paint.Cap.BUTT); p.setStrokeJoin(Paint.Join.MITER);

            // headshell at the end of the tube
            c.save(); c.translate(headX, headY); c.rotate(-headAng);
            // The canvas now sits at the tube end, turned by -headAng, so the headshell's +y axis
            // points at the needle point and len reaches it.
            float len = (float) Math.hypot(26 * scale, tail);
            path.reset();
            path.moveTo(-9 * scale, -6 * scale); path.lineTo(9 * scale, -6 * scale);
            // The outline is 18 units wide at its root, widens to 34 at 42 % of len and ends 12
            // units beyond the needle point.
            path.lineTo(17 * scale, len * 0.42f); path.lineTo(15 * scale, len + 12 * scale); path.lineTo(-15 * scale, len + 12 * scale); path.lineTo(-17 * scale, len * 0.42f);
            path.close();
            if (shadow) { fill.setColor(sh); c.drawPath(path, fill); }
            else {
                fill.setColor(0xFF121214); c.drawPath(path, fill);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(scale); p.setColor(0x55FFFFFF); c.drawPath(path, p); p.setStyle(Paint.Style.FILL);
                // cartridge
                rf.set(-12 * scale, len * 0.48f, 12 * scale, len + 6 * scale);
                // The cartridge runs from 48 % of len to 6 units past it, with an amber band and
                // two screw heads.
                fill.setColor(0xFF1E1F22); c.drawRoundRect(rf, 3 * scale, 3 * scale, fill);
                fill.setColor(0xFFF2A851); c.drawRect(rf.left, rf.top + 6 * scale, rf.right, rf.top + 9 * scale, fill);
                fill.setColor(0x30FFFFFF); c.drawRect(rf.left + scale, rf.top + scale, rf.left + 3 * scale, rf.bottom - scale, fill);
                fill.setColor(0xFFB9BABE); c.drawCircle(-7 * scale, len * 0.4f, 1.8f * scale, fill);
                c.drawCircle(7 * scale, len * 0.4f, 1.8f * scale, fill);
                // finger lift
                p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeWidth(3.2f * scale); p.setColor(0xFFCFD0D3);
                c.drawLine(15 * scale, len * 0.62f, 40 * scale, len * 0.56f, p); p.setStrokeCap(Paint.Cap.BUTT); p.setStyle(Paint.Style.FILL);
            }
            c.restore();
            // pivot collar over the tube root
            if (!shadow) {
                // The collar is drawn only in the real pass, over the tube root.
                rf.set(-20 * scale, -26 * scale, 20 * scale, 26 * scale);
                fill.setColor(0xFF161618); c.drawRoundRect(rf, 8 * scale, 8 * scale, fill);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(scale); p.setColor(0x40FFFFFF);
                c.drawRoundRect(rf, 8 * scale, 8 * scale, p); p.setStyle(Paint.Style.FILL);
            }
            c.restore();
        }
        // pivot bearing cap (drawn last, over tube root)
        c.save(); c.translate(dx, dy);
        // The bearing cap reuses spindleG scaled 1.9 times, giving a radius of 15.2 units, and the
        // canvas scale enlarges the gradient with it.
        fill.setColor(0xFF000000); fill.setShader(spindleG); c.save(); c.scale(1.9f, 1.9f);
        c.drawCircle(0, 0, 8 * scale, fill); c.restore(); fill.setShader(null);
        c.restore();
    }

    /** Pitch slider knob at the centre of the pitch scale, with its indicator dot. */
    private void drawPitch(Canvas c) {
        // fy is midway between 742 and 824, which is 783, the "0" mark of the baked pitch scale,
        // so the knob rests at zero pitch.
        float fx = 1782 * scale, fy = (742 * scale + 824 * scale) / 2f;
        rf.set(fx - 18 * scale, fy - 11 * scale, fx + 18 * scale, fy + 11 * scale);
        fill.setColor(0xCC000000);
        c.drawRoundRect(rf.left, rf.top + 3 * scale, rf.right, rf.bottom + 5 * scale, 5 * scale, 5 * scale, fill);
        fill.setColor(0xFF3A3B3F);
        c.drawRoundRect(rf, 5 * scale, 5 * scale, fill);
        fill.setColor(0x40FFFFFF);
        c.drawRect(rf.left + 4 * scale, rf.top + scale, rf.right - 4 * scale, rf.top + 2.2f * scale, fill);
        fill.setColor(0xFF0E0E10);                               // centre groove
        c.drawRect(rf.left + 3 * scale, fy - scale, rf.right - 3 * scale, fy + scale, fill);
        // Amber indicator dot 27 units to the right of the knob.
        fill.setColor(0xFFF2A851); c.drawCircle(fx + 27 * scale, fy, 2.6f * scale, fill);
    }

    // ------------------------------------------------------------------ crate

    /** Station browser: section header on the left, a strip of station tiles centred on the selection, and key hints. */
    private void drawCrate(Canvas c, long now, float dt, Radio radio, Radio.Section sect, int targetIdx,
                           float fade, Runnable relayout, String header, String sub) {
        // Integer alpha 0 to 255, used where paint alpha is set directly.
        int a = (int) (fade * 255);
        // shelf fade + dark band along the bottom
        fill.setColor(0xFF000000); fill.setShader(shelfFade); fill.setAlpha(a);
        // setAlpha comes after setColor, so the shelf gradient is faded by the crate fade.
        c.drawRect(0, 740 * scale, 1920 * scale, 870 * scale, fill);
        fill.setShader(null);
        fill.setColor(Ui.alpha(0xF5070707, fade));
        // A solid band from 870 to the bottom under the gradient, then a hairline at 856.
        c.drawRect(0, 870 * scale, 1920 * scale, 1080 * scale, fill);
        fill.setColor(Ui.alpha(0x14FFFFFF, fade));
        c.drawRect(110 * scale, 856 * scale, 1856 * scale, 857 * scale, fill);

        // section header
        float hR = 110 * scale;
        ui.chevron(c, hR + 5 * scale, 888 * scale, 5 * scale, 2, Ui.alpha(0xFF8E877C, fade), 1.4f * scale);
        ui.text(c, header.toUpperCase(Locale.US), hR + 20 * scale, 892 * scale, 9.5f, Ui.REG, Ui.alpha(0xFF8E877C, fade), Paint.Align.LEFT, 0.3f);
        ui.text(c, ui.fit(sect.title, 34f, Ui.LIGHT, 0, 380 * scale), hR - 2 * scale, 944 * scale, 34f, Ui.LIGHT, Ui.alpha(0xFFEFE9DF, fade), Paint.Align.LEFT, 0);
        // loaded is checked first, so a section that is both loaded and loading shows its station
        // count.
        String meta = sect.loaded ? sect.list.size() + " STATIONS" : sect.loading ? "TUNING…" : "OFFLINE";
        ui.text(c, meta, hR, 972 * scale, 10f, Ui.SEMI, Ui.alpha(0xFFF2A851, fade), Paint.Align.LEFT, 0.35f);
        ui.chevron(c, hR + 5 * scale, 1008 * scale, 5 * scale, 3, Ui.alpha(0xFF8E877C, fade), 1.4f * scale);
        ui.text(c, sub.toUpperCase(Locale.US), hR + 20 * scale, 1012 * scale, 9.5f, Ui.REG, Ui.alpha(0xFF8E877C, fade), Paint.Align.LEFT, 0.3f);

        List<Radio.Station> list = sect.list;
        if (!list.isEmpty()) {
            // After a reset (-1) the index jumps straight to targetIdx before the Ui.approach
            // step, so reopening starts on the selection.
            if (crate < 0) crate = targetIdx;
            crate = Ui.approach(crate, targetIdx, 12f, dt);

            // midX 640 is the centre of the focused tile; tiles are 96 units with centres 124
            // apart.
            float midX = 640 * scale, midY = 926 * scale, step = 124 * scale, tile = 96 * scale;
            c.save();
            // The clip keeps tiles to the right of x 560 and below y 842.
            c.clipRect(560 * scale, 842 * scale, 1920 * scale, 1080 * scale);
            // Draws at most 12 tiles starting one before the current index; crate 5.4 gives idx 4
            // to 15.
            int first = Math.max(0, (int) Math.floor(crate) - 1);
            for (int idx = first; idx < Math.min(list.size(), first + 12); idx++) {
                // Neighbours are pushed 22 units further out, scaled by their distance up to one
                // step. With crate 3.0, idx 4 lands at 640 + 124 + 22 = 786 and idx 2 at 494, left
                // of the clip.
                float off = idx - crate;
                // tiles beside the selection are pushed apart a little
                float x = midX + off * step + (off > 0 ? 22 * scale : off < 0 ? -22 * scale : 0) * Math.min(1f, Math.abs(off));
                // focus is 1 at the centre and 0 from one step away.
                float focus = Math.max(0f, 1f - Math.abs(off));
                // The focused tile grows to 1.28 times, 96 to 122.88 units.
                float size = tile * (focus * 0.28f + 1f);
                // fade out towards the clip edges
                float vis = Math.min(1f, Math.min((x - 560 * scale) / (80 * scale), (1920 * scale - x) / (220 * scale)));
                // vis fades tiles over 80 units after the left clip edge and over 220 before the
                // right edge; the idx 2 tile at 494 gets (494 - 560) / 80, below 0, and is
                // skipped.
                if (!(vis <= 0f)) {
                    // Unfocused tiles draw at 42 % of the fade, the focused one at the full fade.
                    float ta = vis * fade * (0.58f * focus + 0.42f);
                    Radio.Station station = list.get(idx);
                    float half = size / 2f;
                    rf.set(x - half, midY - half, x + half, midY + half);
                    fill.setColor(Ui.alpha(0x99000000, ta));
                    c.drawRoundRect(rf.left + 3 * scale, rf.top + 6 * scale, rf.right + 3 * scale, rf.bottom + 8 * scale, 12 * scale, 12 * scale, fill);
                    fill.setColor(Ui.alpha(0xFF1A1816, ta));
                    c.drawRoundRect(rf, 12 * scale, 12 * scale, fill);
                    Bitmap icon = Radio.icon(station.favicon, relayout);
                    if (icon != null) {
                        bmp.setAlpha((int) (ta * 255));
                        c.drawBitmap(icon, null, rf, bmp);
                        bmp.setAlpha(255);
                    } else {
                        // Dividing by scale gives the same logical units as the literal sizes used
                        // elsewhere, at 28 % of the tile: about 26.9 for a plain tile and 34.4
                        // focused.
                        ui.text(c, Ui.initials(station.name), x, midY + 0.11f * size, size / scale * 0.28f,
                                Ui.LIGHT, Ui.alpha(0xFFFFD69B, ta), Paint.Align.CENTER, 0.04f);
                    }
                    fill.setStyle(Paint.Style.STROKE); fill.setStrokeWidth(scale);
                    fill.setColor(Ui.alpha(0x26FFFFFF, ta));
                    c.drawRoundRect(rf, 12 * scale, 12 * scale, fill);
                    fill.setStyle(Paint.Style.FILL);
                    // focus ring around the selected tile
                    if (focus > 0.02f) {
                        // The focus ring sits 7 units outside the tile, with its corner radius
                        // grown from 12 to 17 to match.
                        rf.inset(-7 * scale, -7 * scale);
                        fill.setStyle(Paint.Style.STROKE); fill.setStrokeWidth(2 * scale);
                        fill.setColor(Ui.alpha(0xFFF2A851, fade * focus));
                        c.drawRoundRect(rf, 17 * scale, 17 * scale, fill);
                        fill.setStyle(Paint.Style.FILL);
                    }
                    // dot under the station that is playing
                    if (station == radio.playing) {
                        // Identity comparison with radio.playing marks the station that is
                        // playing.
                        fill.setColor(Ui.alpha(0xFFF2A851, ta));
                        c.drawCircle(x, rf.bottom + 22 * scale, 3 * scale, fill);
                    }
                }
            }
            c.restore();

            // name and status of the selected station
            Radio.Station sel = list.get(Math.min(targetIdx, list.size() - 1));
            // targetIdx past the end is clamped to the last station. tx = 640 - 61.44 lines the
            // text up with the left edge of the focused tile, whose half-width is 96 × 1.28 / 2.
            float tx = midX - tile * 0.64f;
            ui.text(c, ui.fit(sel.name, 18f, Ui.REG, 0, 560 * scale), tx, 1018 * scale, 18f,
                    Ui.REG, Ui.alpha(0xFFEFE9DF, fade), Paint.Align.LEFT, 0);
            // "ON THE PLATTER" when the selection is the playing station, otherwise "OK TO PLAY",
            // followed by its country.
            String state = (sel == radio.playing ? "ON THE PLATTER" : "OK TO PLAY")
                    + "   ·   " + sel.country.toUpperCase(Locale.US);
            ui.text(c, ui.fit(state, 9.5f, Ui.SEMI, 0.32f, 560 * scale), tx, 1042 * scale, 9.5f, Ui.SEMI,
                    Ui.alpha(0xFFF2A851, fade), Paint.Align.LEFT, 0.32f);
        }

        // ---- key hints
        ui.p.setAlpha(a);
        float kx = 1400 * scale;
        // Each hint's return value becomes the x where the next hint starts, so the three run in
        // order from x 1400.
        kx = ui.keyHint(c, kx, 1046 * scale, Ui.G_RIGHT, null, "STATIONS", fill, rf);
        kx = ui.keyHint(c, kx, 1046 * scale, Ui.G_UP, null, "GENRE", fill, rf);
        ui.keyHint(c, kx, 1046 * scale, Ui.G_PLAY, "OK", "PLAY", fill, rf);
    }
}
