/*
 * Draws one frame of a cassette-deck screen: a station list on the left, a deck with a cassette
 * that rises out and drops into its bay, and now-playing text below the deck. draw() is the only
 * entry point. It rebuilds every scale-dependent shader and bitmap whenever the scale changes,
 * advances the tape, reel, counter and key animation state from playback flags, then calls
 * drawList, drawDeck (under a canvas translated to the deck origin) and drawWords in that order.
 * Static art is baked once per scale by build(); each frame only draws reels, tape, keys, meters,
 * counter digits, lamps and text over it. Scratch objects (rf, path, m, fill) are shared by most
 * helpers, so their contents never survive a helper call.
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
 * The cassette-deck scene: the station list, the hardware deck with the cassette
 * sliding in and out of its bay, and the now-playing text. Static art is baked
 * into bitmaps once per scale; each frame draws reels, keys, meters and text.
 */
class CassetteScene {

    // ───────── layout: deck space (px at 1184×720) ─────────
    static final float DW = 1184, DH = 720;
    /**
     * Deck origin on screen in unscaled units; draw() translates by these times scale, so
     * everything drawn inside drawDeck uses deck-local coordinates starting at 0,0.
     */
    static final float DX = 680, DY = 150;

    // cassette bay on the deck
    static final float BX = 48, BY = 112, BW = 640, BH = 420;

    // cassette, front-on, and its resting position in the bay
    static final float CW = 560, CH = 352;
    /**
     * Top-left of the cassette shell in deck space; 88 + 560/2 = 368 equals the bay centre 48 +
     * 640/2, so the shell sits horizontally centred in the bay, and bayGlow is centred on the same
     * x.
     */
    static final float CXO = 88, CYO = 152;
    static final int   INK = 0xFF26231F;

    /**
     * HUB_DX is measured from the shell's horizontal centre, giving reel centres at 161 and 399 in
     * shell coordinates; HUB_R is also the empty-reel radius in the wound-radius formula in draw()
     * and the innermost winding ring in buildPack.
     */
    static final float HUB_R = 40, HUB_DX = 119, HUB_Y = 164;   // reels at centre ±119, centre y 164

    // the cassette window opening
    static final float WL = 103, WR = 457, WT = 117, WB = 211, DOOR = 13;

    // the label strip on the cassette
    static final float LBX = 22, LBY = 14, LBW = 516, LBH = 96;

    // transport keys
    static final float KX = 48, KY = 590, KW = 100, KH = 74, KG = 8;

    // meters
    static final float MX = 736, MY = 112, MW = 192, MH = 150, MGAP = 16;

    // the station list
    static final float LX = 96, LW = 504, LTOP = 252, LBOT = 1012, ROW = 58;

    // the tape pack
    static final float PACK_MAX = 128;
    /**
     * Eight-colour palette; stripe() picks one entry from a station name's hash.
     */
    static final int[] STRIPES = {
            0xFFE0592A, 0xFF2A9D8F, 0xFFE9C46A, 0xFFC1121F,
            0xFF3D5A80, 0xFFF4A261, 0xFF6D597A, 0xFF52796F,
    };
    /**
     * Parallel arrays indexed by key slot 0..5; drawDeck treats slot 2 as PLAY, 4 as STOP and 5 as
     * PAUSE, so reordering either array changes which keys animate and light.
     */
    static final int[] KEY_GLYPH = {Ui.G_REC, Ui.G_REW, Ui.G_PLAY, Ui.G_FF, Ui.G_STOP, Ui.G_PAUSE};
    static final String[] KEY_NAME = {"REC", "REW", "PLAY", "F.FWD", "STOP", "PAUSE"};

    /**
     * Picks a palette entry from the name's hash modulo the palette size, so stations with the
     * same name get the same colour.
     */
    static int stripe(Radio.Station s) {
        return STRIPES[Math.abs(s.name.hashCode()) % STRIPES.length];
    }

    /**
     * Negative so that the first draw() call never matches the incoming scale and triggers
     * build().
     */
    private float scale = -1;

    private final Ui ui;
    /**
     * Two meters share the same constructor arguments apart from the channel letter; their faces
     * are baked into deckBmp and their needles drawn per frame.
     */
    private final VuMeter meterL, meterR;

    // bitmaps, baked per scale
    private Bitmap deckBmp, shellBmp, packBmp, hubBmp;
    /**
     * Made once in the constructor at fixed pixel size, independent of scale; paperTile fills
     * labels and brushTile fills the deck body.
     */
    private Bitmap paperTile, brushTile;

    // shaders for the window interior + deck surface (need the scale, so rebuilt)
    private Shader bayGlow, baySpill, bayFloor, doorSmoke, doorSheen, doorEdge;
    /**
     * gloss is moved across the shell each frame through its local matrix; glossStatic and drum
     * are used unchanged.
     */
    private Shader gloss, glossStatic, drum;
    /**
     * Built in build() in deck-local coordinates, drawn first in drawDeck beneath the deck bitmap.
     */
    private Shader deckShadow;

    /**
     * Kept apart from fill so the tape's stroke settings and colours never leak into the shared
     * fill paint used by the rest of the frame.
     */
    private final Paint tapePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared by drawDeck, led, counterDigits, drawCassette, drawList and drawWords; each user sets
     * colour and shader itself and puts the style back to FILL after stroking.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Used for every bitmap blit; drawList changes its alpha for logos and restores it to 255
     * afterwards.
     */
    private final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * rf is a scratch rectangle overwritten by nearly every helper; win holds the bay glass
     * rectangle for the frame in drawDeck.
     */
    private final RectF rf = new RectF(), win = new RectF();
    private final Path path = new Path();
    /**
     * Scratch matrix shared by pack(), hub() and the gloss sweep in drawCassette, each of which
     * resets it before use.
     */
    private final Matrix m = new Matrix();

    // animation state
    private float reelL, reelR;            // stored angle
    /**
     * inDeck is the station whose cassette is shown seated; leaving is the previous one, drawn
     * rising out during the swap animation.
     */
    private Radio.Station inDeck, leaving; // which tape is (visually) in the player
    /**
     * Time of the last tape change, in the same units as now; it starts far in the past, so
     * elapsed time begins large.
     */
    private long swapAt = -100000;
    /**
     * Fraction of tape wound onto the right reel, 0 to 1; it wraps back to 0, so the packs jump
     * back to full-left when it passes 1.
     */
    private float prog = 0.18f;          // how far the tape has wound from left to right
    /**
     * Press amounts in 0..1 that drive how far each key sinks and how brightly it glows.
     */
    private float keyPlay, keyPause, keyStop;
    /**
     * Counter reading kept in 0..1000; counterDigits turns it into three rolling drums.
     */
    private float counter;                 // tape counter, driven by playback
    /**
     * Scratch array reused every frame by counterDigits for the three drum positions.
     */
    private final float[] digitPos = new float[3];
    /**
     * -1 is a "not yet placed" sentinel: the first frame after it snaps the highlight row or the
     * genre dot to its target instead of animating in from -1.
     */
    private float hlY = -1, dotPos = -1;
    /**
     * labelBmp belongs to inDeck and leavingLabel to leaving; during a swap the old label is kept
     * so the rising cassette still shows it.
     */
    private Bitmap labelBmp, leavingLabel;
    /**
     * Station that labelBmp was baked for; a mismatch with inDeck makes draw() bake a new label.
     */
    private Radio.Station labelFor;

    /**
     * Builds the two meters and both scale-independent texture tiles; all scale-dependent art
     * waits for the first draw().
     */
    CassetteScene(Ui ui) {
        this.ui = ui;
        meterL = new VuMeter(ui, "L", 1);
        meterR = new VuMeter(ui, "R", 1);

        // A brushed plate: dark horizontal streaks, wrapped so the tile repeats seamlessly.
        Random r = new Random(7);
        // The fixed seed makes both tiles identical on every run; the same generator continues
        // into paperTile, so the paper grain depends on how many values the brush loop consumes.
        brushTile = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
        {
            Canvas c = new Canvas(brushTile);
            c.drawColor(0xFF222326);
            Paint fib = new Paint();
            for (int y = 0; y < 256; y++) {
                for (int pass = 0; pass < 2; pass++) {
                    // Streak grey is 26..51 with a slightly bluer blue channel, and alpha 40..109,
                    // so each streak is a faint cool-grey line.
                    int v = 26 + r.nextInt(26);
                    fib.setColor(Color.argb(40 + r.nextInt(70), v, v, v + 3));
                    // Streaks start anywhere across the 512-pixel width and run 60..439 pixels, so
                    // many overrun the right edge.
                    float x0 = r.nextInt(512), len = 60 + r.nextInt(380);
                    c.drawLine(x0, y + .5f, x0 + len, y + .5f, fib);
                    // Redrawing the same streak shifted left by the tile width makes any overrun
                    // reappear at the left edge, which is how the tile wraps without a visible
                    // seam.
                    c.drawLine(x0 - 512, y + .5f, x0 - 512 + len, y + .5f, fib);
                }
            }
        }

        // Paper stock: per-pixel grain plus a scatter of short fibres.
        paperTile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        {
            int[] px = new int[256 * 256];
            for (int i = 0; i < px.length; i++) {
                // d is in -7..6; half uses integer division, so for d = -5 the pixel is rgb(236,
                // 228, 207), with blue varying twice as much as red and green.
                int d = r.nextInt(14) - 7;
                int half = d / 2;
                px[i] = Color.rgb(238 + half, 230 + half, 212 + d); // faintly cream
            }
            paperTile.setPixels(px, 0, 256, 0, 0, 256, 256);
            Canvas c = new Canvas(paperTile);
            Paint fleck = new Paint(Paint.ANTI_ALIAS_FLAG);
            fleck.setStyle(Paint.Style.STROKE);
            fleck.setStrokeWidth(0.7f);
            // Seventy low-alpha brown strokes, 4..13 pixels long at random angles, drawn over the
            // grain.
            for (int i = 0; i < 70; i++) {        // pulp fibres
                fleck.setColor(Color.argb(10 + r.nextInt(16), 120, 100, 70));
                float x = r.nextInt(256), y = r.nextInt(256);
                float a = r.nextFloat() * 6.28f, l = 4 + r.nextInt(10);
                c.drawLine(x, y, x + (float) Math.cos(a) * l, y + (float) Math.sin(a) * l, fleck);
            }
        }
    }

    /** Paint the whole scene: the list on the left, the deck translated into place, the now-playing text. */
    void draw(Canvas ctx, float newScale, long now, float dt, Radio r, Radio.Section sec,
              int cursor, boolean inList, float listAmt, float vuL, float vuR,
              Runnable invalidate, List<Radio.Section> all, int secIdx) {
        // Any change of scale rebuilds every shader and baked bitmap before anything in this frame
        // is drawn.
        if (newScale != scale) build(newScale);

        // playing only needs a station and no pause and drives the keys; moving also requires no
        // buffering and no error and drives the reels, counter and tape progress.
        boolean playing = r.playing != null && !r.paused;
        boolean moving = playing && !r.buffering && r.error == null;

        // a fresh tape has dropped in
        if (r.playing != inDeck) {
            // A change of station starts the swap animation: the old tape becomes leaving, the new
            // one inDeck, and swapAt marks the start time.
            leaving = inDeck;
            inDeck = r.playing;
            swapAt = now;
            // The previous outgoing label is recycled unless it is the same bitmap as the current
            // label; the current label then becomes the outgoing one and the new tape waits for a
            // fresh label below.
            if (leavingLabel != null && leavingLabel != labelBmp) leavingLabel.recycle();
            leavingLabel = labelBmp;
            labelBmp = null;
            labelFor = null;
            // Each station starts at its own wind position from its name hash: hash % 40 gives
            // 0..39, so prog lands in 0.08..0.47.
            if (inDeck != null) prog = .08f + (Math.abs(inDeck.name.hashCode()) % 40) / 100f;
        }
        // The label is baked lazily on the first frame with a tape and no matching label, which
        // also covers the frame after build() clears labels; its group line uses the section
        // passed in on that frame.
        if (inDeck != null && labelFor != inDeck) {
            labelBmp = buildLabel(inDeck, sec.title);
            labelFor = inDeck;
        }

        // reel speed follows the wound radius at a constant tape speed
        if (moving) prog = (prog + dt / 2700f) % 1f;
        // wound equals PACK_MAX² − HUB_R² (16384 − 1600), so at prog 0 the left radius is √(14784
        // + 1600) = 128 = PACK_MAX and the right one is √1600 = 40 = HUB_R.
        float wound = 14784;
        // Radius grows with the square root of the wound fraction, as for a pack whose area grows
        // evenly; at prog 0.18 dL ≈ 117.1 and dR ≈ 65.3.
        float dL = (float) Math.sqrt((1 - prog) * wound + HUB_R * HUB_R);
        float dR = (float) Math.sqrt(prog * wound + HUB_R * HUB_R);
        float speed = moving ? 173f : 0f;
        // Angle step is linear tape speed times dt divided by pack radius, so the smaller pack
        // turns faster; at prog 0.18 the right reel turns about 117.1 / 65.3 ≈ 1.8 times as fast
        // as the left.
        reelL = (reelL + (float) Math.toDegrees(speed * dt / dL)) % 360;
        reelR = (reelR + (float) Math.toDegrees(speed * dt / dR)) % 360;
        // The counter only advances while tape moves and wraps at 1000, matching the three drums
        // that show 000..999.
        counter += moving ? dt * 1.25f : 0;
        if (counter >= 1000) counter -= 1000;

        // deck buttons animate toward their press states and settle
        keyPlay = Ui.approach(keyPlay, playing ? 1 : 0, 16, dt);
        // Each key's press amount is moved toward 1 or 0 with rate 16; PLAY follows playing, PAUSE
        // follows r.paused, and STOP (next line) reads as pressed whenever no station is set.
        keyPause = Ui.approach(keyPause, r.paused ? 1 : 0, 16, dt);
        keyStop = Ui.approach(keyStop, r.playing == null ? 1 : 0, 16, dt);

        // Meters are updated before drawing so the needles drawn in drawDeck reflect this frame's
        // levels.
        meterL.update(vuL, dt);
        meterR.update(vuR, dt);

        // ── the list panel (left) ──
        drawList(ctx, now, dt, r, sec, cursor, inList, listAmt, invalidate, all, secIdx);

        // ── the deck (right) ──
        ctx.save();
        // The deck is drawn in deck-local coordinates; restoring afterwards lets drawWords use
        // screen coordinates again.
        ctx.translate(DX * scale, DY * scale);
        drawDeck(ctx, now, r, dL, dR, moving);
        ctx.restore();
        drawWords(ctx, now, r, invalidate);
    }

    // ═════════════════════════ bake ═════════════════════════

    /** Rebuild every shader and static bitmap at the new scale. */
    private void build(float s) {
        // scale must be assigned before anything below, because newBitmap and every helper size
        // their output from this field.
        scale = s;

        // shelf shadow under the player
        deckShadow = new RadialGradient(592 * s, DH * s, 734.08f * s,
                new int[]{0xCC000000, 0x55000000, 0x00000000}, new float[]{0, .45f, 1},
                Shader.TileMode.CLAMP);

        // warm light inside the bay, its spill onto the deck, and the lit floor
        bayGlow = new RadialGradient(368 * s, 322 * s, 396.8f * s,
                new int[]{0x7AFFA448, 0x3AE07A28, 0x10C0601C, 0x00000000}, new float[]{0, .4f, .75f, 1},
                Shader.TileMode.CLAMP);
        // baySpill covers a rectangle wider than the bay and is drawn by drawDeck only while a
        // station is set.
        baySpill = new RadialGradient(368 * s, 343 * s, 499.19998f * s,
                new int[]{0x1AFFA850, 0x08FFA850, 0x00FFA850}, new float[]{0, .6f, 1}, Shader.TileMode.CLAMP);
        // Transparent at y 462 and growing toward the bay bottom at 532, so only the floor of the
        // bay brightens.
        bayFloor = new LinearGradient(0, 462 * s, 0, (BY + BH) * s, 0x00FFB060, 0x40FFB060, Shader.TileMode.CLAMP);

        // the smoked glass door over the bay
        doorSmoke = new LinearGradient(0, BY * s, 0, (BY + BH) * s, new int[]{0x55000000, 0x22000000, 0x40000000}, new float[]{0, .5f, 1}, Shader.TileMode.CLAMP);
        // Diagonal from the bay's top-left corner; the two alpha bumps near 0 and 0.70 give two
        // separate reflections across the glass.
        doorSheen = new LinearGradient(BX * s, BY * s, 400 * s, (BY + BH) * s,
                new int[]{0x2EFFFFFF, 0x10FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x12FFFFFF, 0x03FFFFFF, 0x00FFFFFF},
                new float[]{0, .26f, .40f, .62f, .70f, .80f, .90f},
                Shader.TileMode.CLAMP);
        // Spans only the glass inside the door frame (BY + DOOR to BY + BH − DOOR), darkening its
        // top and bottom edges.
        doorEdge = new LinearGradient(0, (BY + DOOR) * s, 0, (BY + BH - DOOR) * s,
                new int[]{0x99000000, 0x00000000, 0x00000000, 0x66000000},
                new float[]{0, .12f, .88f, 1},
                Shader.TileMode.CLAMP);
        // A narrow diagonal band defined near the origin; drawCassette slides it across the shell
        // with a local matrix each frame.
        gloss = new LinearGradient(0, 0, 220 * s, -130 * s,
                new int[]{0x00FFFFFF, 0x16FFFFFF, 0x2EFFFFFF, 0x16FFFFFF, 0x00FFFFFF},
                new float[]{0, .35f, .5f, .65f, 1}, Shader.TileMode.CLAMP);
        glossStatic = new LinearGradient(0, 0, 336 * s, CH * s,
                new int[]{0x1CFFFFFF, 0x06FFFFFF, 0x00FFFFFF}, new float[]{0, .4f, 1}, Shader.TileMode.CLAMP);

        // Key gradients run from 0 to KH in key-local coordinates, because drawDeck translates the
        // canvas to each key before drawing it.
        keyUp = new LinearGradient(0, 0, 0, KH * s, new int[]{0xFF4A4B4F, 0xFF2E2F33, 0xFF232427}, new float[]{0, .18f, 1}, Shader.TileMode.CLAMP);
        keyDown = new LinearGradient(0, 0, 0, KH * s, new int[]{0xFF2C2D30, 0xFF1F2023, 0xFF1A1B1D}, new float[]{0, .2f, 1}, Shader.TileMode.CLAMP);
        // Centred at (50, 40.7) in key-local coordinates, the middle of a 100-wide key.
        keyLit = new RadialGradient(50 * s, 40.7f * s, 62 * s,
                new int[]{0x55FFA548, 0x00FFA548}, null, Shader.TileMode.CLAMP);
        // Height 46 matches one counter drum, darkening its top and bottom while leaving the
        // middle clear.
        drum = new LinearGradient(0, 0, 0, 46 * s, new int[]{0xFF000000, 0, 0, 0xFF000000}, new float[]{0, .32f, .68f, 1}, Shader.TileMode.CLAMP);
        // Centred at the origin, so callers translate the canvas to the lamp before drawing with
        // it.
        ledOn = new RadialGradient(0, 0, 13 * s, new int[]{0xAAFFB050, 0x00FFA040}, null, Shader.TileMode.CLAMP);
        // Horizontal in screen x from the list's left edge, fading across the highlight bar in
        // drawList.
        hlFill = new LinearGradient(LX * s, 0, 600 * s, 0,
                new int[]{0x24F2A851, 0x0AF2A851, 0x03F2A851}, new float[]{0, .55f, 1}, Shader.TileMode.CLAMP);

        // Each bake reads the scale field set above; buildDeck also bakes the meter faces into
        // deckBmp.
        buildPack();
        buildHub();
        buildShell();
        buildDeck();

        // Labels were baked at the old scale, so they are dropped here and draw() rebuilds
        // labelBmp for the current tape; an outgoing tape in mid-rise is drawn without its label.
        labelBmp = null;
        labelFor = null;
        leavingLabel = null;
    }

    /**
     * Scale-dependent shaders created in build(); declared here but used in drawDeck and drawList.
     */
    private Shader keyUp, keyDown, keyLit, ledOn, hlFill;

    /**
     * Converts deck units to pixels and rounds up, so the art is never clipped; at scale 0.5 a
     * 516-unit label becomes 258 pixels wide.
     */
    private Bitmap newBitmap(float w, float h) {
        return Bitmap.createBitmap((int) Math.ceil(w * scale), (int) Math.ceil(h * scale),
                Bitmap.Config.ARGB_8888);
    }

    /** The wound tape pack at full size; drawn scaled down to the current radius. */
    private void buildPack() {
        // The pack is baked at its largest radius with a 2-unit margin each side, 260 units
        // square, centred at 130 units; pack() scales it down to the live radius.
        float D = PACK_MAX;
        packBmp = newBitmap((D + 2) * 2, (D + 2) * 2);
        Canvas c = new Canvas(packBmp);
        float cx = (D + 2) * scale, cy = cx;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // the pack body — dark brown oxide
        p.setColor(0xFF000000);
        p.setShader(new RadialGradient(cx, cy, D * scale,
                new int[]{0xFF241710, 0xFF2E1D13, 0xFF3A2618, 0xFF4B321F},
                new float[]{0, .6f, .92f, 1}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, D * scale, p);
        p.setShader(null);

        // winding rings, some light, some dark
        Random r = new Random(11);
        p.setStyle(Paint.Style.STROKE);
        // Rings from the hub radius out to PACK_MAX at random 1.1..2.7-unit spacing; the fixed
        // seed gives the same rings on every bake.
        for (float rr = HUB_R; rr < D; rr += 1.1f + r.nextFloat() * 1.6f) {
            p.setStrokeWidth((.5f + r.nextFloat() * .6f) * scale);
            p.setColor(r.nextBoolean() ? Color.argb(10 + r.nextInt(16), 255, 214, 170)
                    : Color.argb(18 + r.nextInt(20), 0, 0, 0));
            c.drawCircle(cx, cy, rr * scale, p);
        }

        p.setStyle(Paint.Style.FILL);

        // two faint sheen sectors
        p.setColor(0xFF000000);
        // The sweep spans a full turn with two bright sectors, near 0.08 and 0.60, so the pack's
        // rotation shows as moving sheen.
        p.setShader(new SweepGradient(cx, cy,
                new int[]{0x00FFE0C0, 0x16FFE0C0, 0x00FFE0C0, 0x00FFE0C0,
                        0x10FFE0C0, 0x00FFE0C0, 0x00FFE0C0},
                new float[]{0, 0.08f, 0.20f, 0.50f, 0.60f, 0.70f, 1}));
        c.drawCircle(cx, cy, D * scale, p);
        p.setShader(null);

        // outer edge of the pack
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(scale * 1.2f);
        p.setColor(0x40FFD7A8);
        // The rim ring sits 0.6 units inside the body edge.
        c.drawCircle(cx, cy, (D - .6f) * scale, p);
    }

    /** Spindle hub: a ring with a centre hole, grooves, a marker and six drive teeth.
     *  Baked once; rotation comes from drawBitmap(m). */
    private void buildHub() {
        // The hub bitmap is 2·R + 4 = 84 units square with its centre at 42; hub() hard-codes that
        // half-size of 42, so it must change along with HUB_R.
        float R = HUB_R;
        float S = R * 2 + 4;
        hubBmp = newBitmap(S, S);
        Canvas c = new Canvas(hubBmp);
        float cx = S / 2 * scale, cy = cx;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // ring band + cut-out centre
        Path ring = new Path();
        // EVEN_ODD turns the inner circle, at 0.56 of the radius, into a hole in the ring.
        ring.setFillType(Path.FillType.EVEN_ODD);
        ring.addCircle(cx, cy, R * scale, Path.Direction.CW);
        ring.addCircle(cx, cy, (R * .56f) * scale, Path.Direction.CW);
        p.setColor(0xFF000000);
        p.setShader(new RadialGradient(cx - 12 * scale, cy - 12 * scale, 60 * scale,
                new int[]{0xFFF7F3EA, 0xFFE2DBCD, 0xFFB9B1A2}, new float[]{0, .6f, 1}, Shader.TileMode.CLAMP));
        c.drawPath(ring, p);
        p.setShader(null);

        // alignment pip
        p.setColor(0xFF9C9486);
        c.save();
        // The pip sits 28° off vertical so the reel's rotation is visible against the symmetric
        // teeth.
        c.rotate(28, cx, cy);
        c.drawRect(cx - 3 * scale, cy - R * scale, cx + 3 * scale, cy - (R - 8) * scale, p);
        c.restore();

        // grooves + bevel
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1 * scale);
        p.setColor(0x33000000);
        c.drawCircle(cx, cy, (R * .78f) * scale, p);
        p.setColor(0x55FFFFFF);
        c.drawCircle(cx, cy, (R - 1) * scale, p);
        p.setColor(0x66000000);
        c.drawCircle(cx, cy, (R * .56f) * scale, p);

        // six drive teeth
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFE7E1D5);
        // Six teeth at 60° steps, each reaching from 0.33 to 0.58 of the radius, so their outer
        // ends just pass the hole's edge.
        for (int i = 0; i < 6; i++) {
            c.save();
            c.rotate(i * 60, cx, cy);
            rf.set(cx - 3.2f * scale, cy - (R * .58f) * scale, cx + 3.2f * scale, cy - (R * .33f) * scale);
            c.drawRoundRect(rf, 1.5f * scale, 1.5f * scale, p);
            c.restore();
        }
    }

    /** The plastic shell: body with the window and guide slots punched through,
     *  window bezel and ruler, rims, the trapezoid head opening, type, holes, ribs, screws. */
    private void buildShell() {
        // Baked at shell size in shell coordinates; drawCassette blits it at the cassette's
        // translated origin.
        float w = CW, h = CH;
        shellBmp = newBitmap(w, h);
        Canvas c = new Canvas(shellBmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float s = scale;
        float W = w * s, H = h * s, RD = 15 * s;

        // ── outline path with cutouts punched through (EVEN_ODD) ──
        Path outline = new Path();
        // With EVEN_ODD, the window and slot shapes added below are cut out of the body, so the
        // tape and packs drawn beneath show through them.
        outline.setFillType(Path.FillType.EVEN_ODD);
        rf.set(0, 0, W, H);
        outline.addRoundRect(rf, RD, RD, Path.Direction.CW);

        // window opening
        RectF win = new RectF(WL * s, WT * s, WR * s, WB * s);
        // The corner radius is half the window height (94 / 2 = 47), which gives fully rounded
        // ends.
        outline.addRoundRect(win, (WB - WT) / 2f * s, (WB - WT) / 2f * s, Path.Direction.CW);

        // slots (bottom edge)
        for (float[] s2 : new float[][]{{.29f, 20}, {.50f, 38}, {.71f, 20}}) {
            // Slots sit at 29%, 50% and 71% of the width with widths 20, 38 and 20; the first
            // spans 152.4..172.4. They extend one pixel past the bottom edge so they cut through
            // the rim.
            rf.set((s2[0] * w - s2[1] / 2) * s, H - 18 * s, (s2[0] * w + s2[1] / 2) * s, H + 1);
            outline.addRect(rf, Path.Direction.CW);
        }

        // ── body fill: smoked plastic ──
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(0, 0, 0, H, new int[]{0xAE1C1916, 0x8C15120F, 0xA8110F0D},
                new float[]{0, .55f, 1}, Shader.TileMode.CLAMP));
        c.drawPath(outline, p);
        p.setShader(null);

        // faint tint across the window
        p.setColor(0x1E0E0C0A);
        // The body fill skipped the window, so this low-alpha tint is the only plastic colour over
        // it.
        c.drawRoundRect(win, (WB - WT) / 2f * s, (WB - WT) / 2f * s, p);

        // window bezel — outer shadow + lit rim
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.2f * s);
        p.setColor(0x55000000);
        // The shadow ring is 2 units outside the window with a radius 2 units larger, so it
        // follows the window's curve.
        RectF bezel = new RectF(win);
        bezel.inset(-2 * s, -2 * s);
        c.drawRoundRect(bezel, (WB - WT) / 2f * s + 2 * s,
                (WB - WT) / 2f * s + 2 * s, p);
        p.setStrokeWidth(1.1f * s);
        p.setColor(0xFF000000);
        // The rim brightens from top to bottom of the window.
        p.setShader(new LinearGradient(0, win.top, 0, win.bottom, 0x14FFFFFF, 0x44FFFFFF, Shader.TileMode.CLAMP));
        c.drawRoundRect(win, (WB - WT) / 2f * s, (WB - WT) / 2f * s, p);
        p.setShader(null);

        // graduation ruler along the window bottom
        p.setStyle(Paint.Style.FILL);
        // Ten ticks spread evenly from 218 to 342.
        float rx0 = 218 * s, rx1 = 342 * s;
        for (int i = 0; i <= 9; i++) {
            float x = rx0 + (rx1 - rx0) * i / 9;
            p.setColor(0x66FFFFFF);
            // Every third tick is longer, reaching 13 units up instead of 10, and ends 6 units
            // above the window bottom.
            c.drawRect(x - .5f * s, WB * s - (i % 3 == 0 ? 13 : 10) * s, x + .5f * s, WB * s - 6 * s, p);
            // Labels fall on ticks 0, 3, 6 and 9 and read i·5: 0, 15, 30, 45.
            if (i % 3 == 0)
                ui.text(c, String.valueOf(i * 5), x, WB * s - 17 * s, 6.5f, Ui.MONO, 0x88FFFFFF, Paint.Align.CENTER, 0);
        }

        // an inner rim, then a rim light around the outer edge
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.2f * s);
        // Inset 9 units with a 9-unit corner radius.
        rf.set(9 * s, 9 * s, W - 9 * s, H - 9 * s);
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(0, 0, 0, H, new int[]{0x10FFFFFF, 0x06FFFFFF, 0x20FFFFFF},
                null, Shader.TileMode.CLAMP));
        c.drawRoundRect(rf, 9 * s, 9 * s, p);
        p.setStrokeWidth(1.6f * s);
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(0, 0, 0, H, new int[]{0x66FFFFFF, 0x18FFFFFF, 0x0CFFFFFF, 0x2EFFFFFF},
                new float[]{0, .2f, .8f, 1}, Shader.TileMode.CLAMP));
        // Inset by half the 1.6 stroke width, so the rim light stays inside the shell's outline.
        rf.set(.8f * s, .8f * s, W - .8f * s, H - .8f * s);
        c.drawRoundRect(rf, RD, RD, p);
        p.setShader(null);

        // the trapezoid head opening along the bottom edge
        Path trap = new Path();
        // Symmetric about x 280: 84 + 476 and 114.8 + 445.2 both equal the 560 width, with the top
        // edge 62 units above the bottom.
        trap.moveTo(84 * s, H);
        trap.lineTo(114.799995f * s, H - 62 * s);
        trap.lineTo(445.2f * s, H - 62 * s);
        trap.lineTo(476 * s, H);
        trap.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x30000000);
        c.drawPath(trap, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.2f * s);
        p.setColor(0x33FFFFFF);
        c.drawLine(114.799995f * s, H - 62 * s, 445.2f * s, H - 62 * s, p);
        p.setColor(0x18FFFFFF);
        c.drawLine(84 * s, H, 114.799995f * s, H - 62 * s, p);
        c.drawLine(476 * s, H, 445.2f * s, H - 62 * s, p);

        // type: format + length
        p.setStyle(Paint.Style.FILL);
        // Placed at the same height inside the head opening, left- and right-aligned toward its
        // two sides.
        ui.text(c, "TYPE II", 142.8f * s, H - 47 * s, 7f, Ui.SEMI, 0x2CFFFFFF, Paint.Align.LEFT, .4f);
        ui.text(c, "C-90", 417.2f * s, H - 47 * s, 7f, Ui.SEMI, 0x2CFFFFFF, Paint.Align.RIGHT, .4f);

        // guide holes and the small square holes inside the head opening
        for (int i = 0; i < 2; i++) {
            // Guide holes at 162.4 and 397.6, which are 29% and 71% of the width, so they line up
            // with the outer slots.
            float cxx = i == 0 ? 162.4f : 397.59998f;
            p.setColor(0xFF050505);
            c.drawCircle(cxx * s, H - 30 * s, 8 * s, p);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0x26FFFFFF);
            p.setStrokeWidth(1 * s);
            c.drawCircle(cxx * s, H - 30 * s, 8.6f * s, p);
            p.setStyle(Paint.Style.FILL);
            // Square holes at 218.4 and 341.6, 10 units square, level with the guide holes.
            float hx = (i == 0 ? 218.4f : 341.6f) * s;
            rf.set(hx - 5 * s, H - 36 * s, hx + 5 * s, H - 26 * s);
            p.setColor(0xFF070707);
            c.drawRect(rf, p);
        }

        // grip ribs on both sides
        p.setColor(0x16FFFFFF);
        // Seven ribs, 10 units apart from y 134, mirrored on both side edges.
        for (int i = 0; i < 7; i++) {
            float y = (i * 10 + 134) * s;
            c.drawRect(3 * s, y, 7 * s, y + 1.2f * s, p);
            c.drawRect(W - 7 * s, y, W - 3 * s, y + 1.2f * s, p);
        }

        // precision screws
        for (float[] pt : new float[][]{{15, 15}, {545, 15}, {16, 336}, {544, 336}, {280, 306}}) {
            // Screws at the four corners and one at x 280, the shell's horizontal centre.
            screw(c, pt[0] * s, pt[1] * s, 6.2f * s, p);
        }
    }

    /** A cross-head screw: drop shadow, domed head, cross slot. */
    private void screw(Canvas c, float x, float y, float r, Paint p) {
        // Each screw restores the paint's shader to null, style to FILL and cap to BUTT before
        // returning, so the caller's next draw starts from fill.
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x80000000);
        c.drawCircle(x + .8f * scale, y + 1.2f * scale, r + 1 * scale, p);
        p.setColor(0xFF000000);
        p.setShader(new RadialGradient(x - r * .4f, y - r * .5f, r * 1.8f,
                new int[]{0xFFB9B6B0, 0xFF6C6964, 0xFF2D2B29}, new float[]{0, .55f, 1}, Shader.TileMode.CLAMP));
        c.drawCircle(x, y, r, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.3f * scale);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0xCC1C1A18);
        c.drawLine(x - r * .55f, y, x + r * .55f, y, p);
        c.drawLine(x, y - r * .55f, x, y + r * .55f, p);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.FILL);
    }

    // ── label art: printed paper with the station name handwritten ──

    private Bitmap buildLabel(Radio.Station st, String group) {
        // Baked at label size for one station; draw() keeps it in labelBmp until the tape changes
        // or the scale changes.
        Bitmap bmp = newBitmap(LBW, LBH);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float w = LBW * scale, h = LBH * scale;

        rf.set(0, 0, w, h);
        p.setColor(0xFF000000);
        // paperTile repeats across the label at its fixed pixel size, whatever the scale.
        p.setShader(new BitmapShader(paperTile,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        c.drawRoundRect(rf, 7 * scale, 7 * scale, p);

        // a faint darkening toward the edges
        p.setColor(0xFF000000);
        // Transparent out to 60% of the radius, then darkening, centred slightly above the middle.
        p.setShader(new RadialGradient(w / 2, h * .4f, w * .56f,
                new int[]{0x00000000, 0x00000000, 0x305A3A10},
                new float[]{0, .6f, 1}, Shader.TileMode.CLAMP));
        c.drawRoundRect(rf, 7 * scale, 7 * scale, p);
        p.setShader(null);

        c.save();
        Path clip = path;
        clip.reset();
        clip.addRoundRect(rf, 7 * scale, 7 * scale, Path.Direction.CW);
        // Everything printed until the matching restore is clipped to the rounded label, so the
        // full-width colour bands don't poke past the corners.
        c.clipPath(clip);

        // ui.s is set to the current scale before any text or measure call in this method.
        ui.s = scale;
        ui.text(c, "RADIO DECK", 18 * scale, 17 * scale, 8.5f, Ui.SEMI, 0xFF2A2724, Paint.Align.LEFT, .42f);
        ui.text(c, "HIGH POSITION  ·  TYPE II  ·  90 MIN", w - 18 * scale, 17 * scale, 7.5f, Ui.REG,
                0xFF6B655C, Paint.Align.RIGHT, .3f);
        p.setColor(0xFF2A2724);
        c.drawRect(18 * scale, 23 * scale, w - 18 * scale, 23.8f * scale, p);

        // side index tab
        rf.set(18 * scale, 32 * scale, 42 * scale, 56 * scale);
        p.setColor(0xFF2A2724);
        c.drawRoundRect(rf, 4 * scale, 4 * scale, p);
        ui.text(c, "A", rf.centerX(), rf.centerY() + 5.4f * scale, 15f, Ui.SEMI, 0xFFF0E8D6, Paint.Align.CENTER, 0);

        // length — right aligned, bold
        ui.text(c, "C90", w - 18 * scale, 54 * scale, 21f, Ui.SEMI, 0xFF2A2724, Paint.Align.RIGHT, .02f);
        p.setColor(0x506E7A8C);
        c.drawRect(54 * scale, 61 * scale, w - 84 * scale, 61.8f * scale, p);

        // the station name — handwritten, shrunk to fit
        String name = st.name;
        // The name gets the label width minus 150 units (366 units); the size drops from 31 one
        // step at a time, stopping at 20 or once it fits, and fit() below shortens whatever is
        // still too wide at 20.
        float max = w - 150 * scale;
        float size = 31f;
        while (size > 20 && ui.measure(name, size, Ui.HAND, 0) > max) size -= 1f;
        name = ui.fit(name, size, Ui.HAND, 0, max);
        c.save();
        // A slight tilt about a point just left of where the name starts.
        c.rotate(-1.2f, 56 * scale, 58 * scale);
        ui.text(c, name, 58 * scale, 57 * scale, size, Ui.HAND, 0xF01C2A4E, Paint.Align.LEFT, 0);
        c.restore();

        // colour bands + the section name below
        float by = h - 29 * scale;
        // Three bands of different heights start 29 units above the bottom, leaving room below for
        // the section line.
        p.setColor(0xFFE09A3E);
        c.drawRect(0, by, w, by + 7 * scale, p);
        p.setColor(0xFFB04E28);
        c.drawRect(0, by + 9 * scale, w, by + 12.5f * scale, p);
        p.setColor(0xFF2A2724);
        c.drawRect(0, by + 14.5f * scale, w, by + 16 * scale, p);
        // The section title is limited to half the label width so it cannot run into the
        // right-hand caption.
        group = ui.fit(group.toUpperCase(Locale.US), 6.5f, Ui.SEMI, .4f, w * .5f);
        ui.text(c, group, 18 * scale, h - 4.5f * scale, 6.5f, Ui.SEMI, 0xFF6B655C, Paint.Align.LEFT, .4f);
        ui.text(c, "STEREO  ·  SIDE A", w - 18 * scale, h - 4.5f * scale, 6.5f, Ui.SEMI, 0xFF6B655C,
                Paint.Align.RIGHT, .4f);

        // Ends the rounded clip, so the neatline below is drawn unclipped.
        c.restore();

        // neatline
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(scale);
        p.setColor(0x40000000);
        // Inset by half the stroke width so the one-unit line lies fully inside the bitmap.
        rf.set(.5f * scale, .5f * scale, w - .5f * scale, h - .5f * scale);
        c.drawRoundRect(rf, 7 * scale, 7 * scale, p);

        return bmp;
    }

    // ── the hardware: baked deck body ──

    private void buildDeck() {
        // The whole deck body is baked once per scale into one bitmap, which drawDeck blits before
        // the live parts.
        deckBmp = newBitmap(DW, DH);
        Canvas c = new Canvas(deckBmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float W = DW * scale, H = DH * scale, RD = 18 * scale;

        // brushed metal body
        rf.set(0, 0, W, H);
        Matrix mx = new Matrix();
        // The brush tile is scaled by at least 1, so at scales below 1 the streaks keep their
        // pixel size instead of shrinking.
        mx.setScale(Math.max(1, scale), Math.max(1, scale));
        BitmapShader brush = new BitmapShader(
                brushTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        brush.setLocalMatrix(mx);
        p.setColor(0xFF000000);
        p.setShader(brush);
        // The same rounded rect is filled three times: brushed texture, vertical light-to-shadow
        // falloff, then a soft warm glow from above the top-left third.
        c.drawRoundRect(rf, RD, RD, p);
        // vertical falloff: light on top, shadow at bottom
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(0, 0, 0, H,
                new int[]{0x1AFFFFFF, 0x05FFFFFF, 0x00000000, 0x38000000},
                new float[]{0, .18f, .6f, 1}, Shader.TileMode.CLAMP));
        c.drawRoundRect(rf, RD, RD, p);
        p.setColor(0xFF000000);
        p.setShader(new RadialGradient(W * .3f, -H * .1f, W * .8f,
                new int[]{0x12FFF4E0, 0x00FFF4E0}, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(rf, RD, RD, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.5f * scale);
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(0, 0, 0, H,
                new int[]{0x66FFFFFF, 0x10FFFFFF, 0x10FFFFFF, 0x80000000},
                new float[]{0, .08f, .9f, 1}, Shader.TileMode.CLAMP));
        // Inset by half the 1.5-unit stroke so the edge highlight stays inside the body.
        rf.inset(.75f * scale, .75f * scale);
        c.drawRoundRect(rf, RD, RD, p);
        p.setShader(null);

        // side seams
        for (int side = 0; side < 2; side++) {
            float x = (side == 0 ? 24 : DW - 24) * scale;
            p.setColor(0x99000000);
            c.drawLine(x, 10 * scale, x, H - 10 * scale, p);
            p.setColor(0x14FFFFFF);
            c.drawLine(x + 1.2f * scale, 10 * scale, x + 1.2f * scale, H - 10 * scale, p);
        }

        // nameplate + model line
        p.setStyle(Paint.Style.FILL);
        ui.s = scale;
        ui.engraved(c, "RADIO DECK", 56 * scale, 62 * scale, 17f, Ui.SEMI, 0xFFD3CEC5, Paint.Align.LEFT, .55f);
        // The model line starts 22 units after the measured nameplate width, so it follows the
        // nameplate whatever its text width.
        float tw = ui.measure("RADIO DECK", 17f, Ui.SEMI, .55f);
        ui.engraved(c, "RD-77  ·  STEREO CASSETTE DECK", 56 * scale + tw + 22 * scale, 61 * scale, 10f, Ui.REG,
                0xFF8C8882, Paint.Align.LEFT, .38f);
        ui.engraved(c, "MASTER SERIES", W - 56 * scale, 61 * scale, 10f, Ui.SEMI, 0xFF8C8882, Paint.Align.RIGHT, .5f);

        // separator groove
        groove(c, p, 40 * scale, W - 40 * scale, 88 * scale);

        // the cassette door frame
        rf.set(BX * scale, BY * scale, (BX + BW) * scale, (BY + BH) * scale);
        // The shadow extends 2 units to the sides and 4 below the frame.
        p.setColor(0x80000000);
        c.drawRoundRect(rf.left - 2 * scale, rf.top - 1 * scale, rf.right + 2 * scale, rf.bottom + 4 * scale,
                16 * scale, 16 * scale, p); // shadow
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(0, rf.top, 0, rf.bottom,
                new int[]{0xFF3A3B3F, 0xFF2A2B2E, 0xFF1D1E21}, new float[]{0, .3f, 1}, Shader.TileMode.CLAMP));
        c.drawRoundRect(rf, 14 * scale, 14 * scale, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.2f * scale);
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(0, rf.top, 0, rf.bottom, 0x5EFFFFFF, 0x10FFFFFF, Shader.TileMode.CLAMP));
        c.drawRoundRect(rf, 14 * scale, 14 * scale, p);
        p.setShader(null);
        RectF inner = new RectF(rf);
        // The inner line is inset by DOOR, the same inset drawDeck uses to clip the bay interior,
        // so the baked frame edge lines up with the live glass.
        inner.inset(DOOR * scale, DOOR * scale);
        p.setStrokeWidth(2 * scale);
        p.setColor(0xCC000000);
        c.drawRoundRect(inner, 8 * scale, 8 * scale, p);
        p.setStrokeWidth(1 * scale);
        p.setColor(0x24FFFFFF);
        RectF in2 = new RectF(inner);
        // A faint light ring 1.6 units outside the dark inner edge.
        in2.inset(-1.6f * scale, -1.6f * scale);
        c.drawRoundRect(in2, 9 * scale, 9 * scale, p);

        p.setStyle(Paint.Style.FILL);
        // Eject symbol and caption sit just below the bay on the right; the feature line is on the
        // left.
        ui.glyph(c, Ui.G_EJECT, 624 * scale, 554 * scale, 5 * scale, 0xFF8C8882); // eject symbol
        ui.engraved(c, "EJECT", 688 * scale, 558 * scale, 9f, Ui.SEMI, 0xFF8C8882, Paint.Align.RIGHT, .45f);
        ui.engraved(c, "DIRECT LOAD  ·  DOLBY B NR  ·  HX PRO", 48 * scale, 558 * scale, 9f,
                Ui.REG, 0xFF6E6A65, Paint.Align.LEFT, .4f);

        // key well
        rf.set(42 * scale, 584 * scale, 694 * scale, 672 * scale);
        // The well spans 42..694, just enclosing the six keys: 48 + 6·100 + 5·8 = 688.
        p.setColor(0xFF0B0B0C);
        c.drawRoundRect(rf, 10 * scale, 10 * scale, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(scale);
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(0, rf.top, 0, rf.bottom, 0x40000000, 0x1CFFFFFF, Shader.TileMode.CLAMP));
        c.drawRoundRect(rf, 10 * scale, 10 * scale, p);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);

        // key captions under the six transport keys
        for (int i = 0; i < 6; i++) {
            // Caption centres at 98 + i·108, the same spacing drawDeck uses for the keys.
            float cx = (KX + KW / 2 + i * (KW + KG)) * scale;
            ui.engraved(c, KEY_NAME[i], cx, 694 * scale, 8.5f, Ui.SEMI, 0xFF77736D, Paint.Align.CENTER, .45f);
        }

        // ── metering: VU faces + tape counter window ──
        meterL.bakeFace(c, scale, MX * scale, MY * scale);
        // The right face starts at 736 + 192 + 16 = 944.
        meterR.bakeFace(c, scale, (MX + MW + MGAP) * scale, MY * scale);
        // x 936 is the middle of the span from 736 to 1136 that both faces cover.
        ui.engraved(c, "LEVEL  dB", 936 * scale, 284 * scale, 8.5f, Ui.SEMI, 0xFF77736D, Paint.Align.CENTER, .45f);
        ui.engraved(c, "TAPE COUNTER", 736 * scale, 300 * scale, 8.5f, Ui.SEMI, 0xFF8C8882, Paint.Align.LEFT, .45f);
        // The counter window 736..890 encloses the three drums counterDigits draws from 744 (two
        // units of seam overhang included).
        rf.set(736 * scale, 312 * scale, 890 * scale, 370 * scale);
        p.setColor(0xFF070707);
        c.drawRoundRect(rf, 8 * scale, 8 * scale, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(scale);
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(0, rf.top, 0, rf.bottom, 0x66000000, 0x22FFFFFF, Shader.TileMode.CLAMP));
        c.drawRoundRect(rf, 8 * scale, 8 * scale, p);
        p.setShader(null);

        p.setStyle(Paint.Style.FILL);

        // counter RESET button
        float kcx = 926 * scale, kcy = 341 * scale, kr = 13 * scale;
        // The RESET cap is drawn with its drop shadow (noShadow false).
        knobCap(c, p, kcx, kcy, kr, false);
        ui.engraved(c, "RESET", kcx, 374 * scale, 8f, Ui.SEMI, 0xFF77736D, Paint.Align.CENTER, .45f);
        // captions beside the indicator lamps
        String[] tog = {"DOLBY B", "TYPE II", "MPX"};
        // Caption rows at y 319, 341 and 363; drawDeck places their lamps at 316, 338 and 360.
        for (int i = 0; i < 3; i++)
            ui.engraved(c, tog[i], 1010 * scale, (319 + i * 22) * scale, 8.5f, Ui.SEMI, 0xFF8C8882, Paint.Align.LEFT, .42f);
        groove(c, p, 736 * scale, 1136 * scale, 412 * scale);

        // knobs: balance · rec-level · output
        String[] knobLabel = {"BALANCE", "REC LEVEL", "OUTPUT"};
        // Fixed pointer angles; 0 points straight up, negative values turn left.
        float[] ang = {0, -62, 48};
        for (int i = 0; i < 3; i++) {
            // Knobs 148 units apart at x 788, 936 and 1084, with captions 72 units below their
            // centres.
            float x = (788 + i * 148) * scale, y = 492 * scale, r = 44 * scale;
            knob(c, p, x, y, r, ang[i]);
            ui.engraved(c, knobLabel[i], x, y + 72 * scale, 8.5f, Ui.SEMI, 0xFF8C8882, Paint.Align.CENTER, .45f);
        }

        // headphone jack
        p.setColor(0xFF050505);
        // Dark socket with a ring stroke 2 units larger whose sweep gradient gives a metallic
        // ring.
        c.drawCircle(758 * scale, 616 * scale, 11 * scale, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3 * scale);
        p.setColor(0xFF000000);
        p.setShader(new SweepGradient(758 * scale, 616 * scale,
                new int[]{0xFF8E8C88, 0xFF3A3936, 0xFFC9C6C0, 0xFF3A3936, 0xFF8E8C88}, null));
        c.drawCircle(758 * scale, 616 * scale, 13 * scale, p);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        ui.engraved(c, "PHONES", 782 * scale, 620 * scale, 8.5f, Ui.SEMI, 0xFF8C8882, Paint.Align.LEFT, .45f);

        // power switch
        rf.set(1052 * scale, 602 * scale, 1136 * scale, 630 * scale);
        p.setColor(0xCC000000);
        // The switch shadow is the same shape shifted 2..3 units down.
        c.drawRoundRect(rf.left, rf.top + 2 * scale, rf.right, rf.bottom + 3 * scale, 7 * scale, 7 * scale, p);
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(0, rf.top, 0, rf.bottom, 0xFF45464A, 0xFF242528, Shader.TileMode.CLAMP));
        c.drawRoundRect(rf, 7 * scale, 7 * scale, p);
        p.setShader(null);
        p.setColor(0x33FFFFFF);
        c.drawRect(rf.left + 6 * scale, rf.top + 1 * scale, rf.right - 6 * scale, rf.top + 2 * scale, p);
        ui.engraved(c, "POWER", rf.centerX(), rf.centerY() + 3.5f * scale, 8.5f, Ui.SEMI, 0xFFB5B0A8, Paint.Align.CENTER, .45f);
    }

    /**
     * A 1-unit dark line with a 1-unit light line under it, which reads as a cut groove.
     */
    private void groove(Canvas c, Paint p, float x0, float x1, float y) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xAA000000);
        c.drawRect(x0, y, x1, y + scale, p);
        p.setColor(0x16FFFFFF);
        c.drawRect(x0, y + scale, x1, y + 2 * scale, p);
    }

    /** A bevelled metal cap with concentric machining rings; optionally with a drop shadow. */
    private void knobCap(Canvas c, Paint p, float x, float y, float r, boolean noShadow) {
        // knob() passes true because it already draws its own shadow and skirt.
        if (!noShadow) {
            p.setColor(0xAA000000);
            c.drawCircle(x + 1 * scale, y + 3 * scale, r + 1 * scale, p);
        }
        p.setColor(0xFF000000);
        p.setShader(new SweepGradient(x, y,
                new int[]{0xFF7C7D81, 0xFF4A4B4F, 0xFFA9AAAE, 0xFF46474B, 0xFF8A8B8F, 0xFF4C4D51, 0xFF7C7D81}, null));
        c.drawCircle(x, y, r, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(scale * .8f);
        // Rings every 2.2 units from 15% of the radius outward; the modulo test alternates light
        // and dark rings.
        for (float rr = r * .15f; rr < r; rr += 2.2f * scale) {
            p.setColor(rr % (4.4f * scale) < 2.2f * scale ? 0x0EFFFFFF : 0x10000000);
            c.drawCircle(x, y, rr, p);
        }
        p.setStrokeWidth(scale);
        p.setColor(0x55FFFFFF);
        RectF arc = new RectF(x - r, y - r, x + r, y + r);
        // Android arcs run clockwise from 3 o'clock, so the light arc 200..310° lies upper-left
        // and the dark arc 20..130° lower-right.
        c.drawArc(arc, 200, 110, false, p);
        p.setColor(0x66000000);
        c.drawArc(arc, 20, 110, false, p);
        p.setStyle(Paint.Style.FILL);
    }

    /** A machined knob: skirt, knurled ticks, cap, pointer and a scale of dots around it. */
    private void knob(Canvas c, Paint p, float x, float y, float r, float deg) {
        // Drop shadow, a dark skirt 4 units larger, then the gradient body.
        p.setColor(0x99000000);
        c.drawCircle(x + 2 * scale, y + 5 * scale, r + 2 * scale, p);
        p.setColor(0xFF0C0C0D);
        c.drawCircle(x, y, r + 4 * scale, p);
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(x - r, y - r, x + r, y + r, 0xFF6A6B6F, 0xFF1F2023, Shader.TileMode.CLAMP));
        c.drawCircle(x, y, r, p);
        p.setShader(null);

        // 90 knurl ticks, every other one lit from the upper left
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.1f * scale);
        for (int i = 0; i < 90; i++) {
            double t = Math.toRadians(i * 4);
            float cos = (float) Math.cos(t), sin = (float) Math.sin(t);
            // t + 135° makes shade peak at t = 225°, which is upper-left in y-down coordinates, so
            // ticks there are brightest.
            float shade = .5f + .5f * (float) Math.cos(t + Math.toRadians(135)); // key light, upper-left
            // Even ticks are white with alpha 0.08..0.30 depending on shade; odd ticks are a fixed
            // dark line.
            p.setColor(i % 2 == 0 ? Ui.alpha(0xFFFFFFFF, 0.08f + .22f * shade) : 0x88000000);
            float inner = r * .84f;
            c.drawLine(x + cos * inner, y + sin * inner, x + cos * r, y + sin * r, p);
        }
        p.setStyle(Paint.Style.FILL);

        // cap + the pointer
        knobCap(c, p, x, y, r * .8f, true);
        // Subtracting 90° turns the knob's 0° into straight up; the pointer runs from 42% to 70%
        // of the radius.
        double pt = Math.toRadians(deg - 90);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(2.4f * scale);
        p.setColor(0xFFF2A851);
        c.drawLine(x + (float) Math.cos(pt) * r * .42f, y + (float) Math.sin(pt) * r * .42f,
                x + (float) Math.cos(pt) * r * .70f, y + (float) Math.sin(pt) * r * .70f, p);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.FILL);

        // eleven scale dots, centre bright, ends and centre larger
        for (int i = 0; i <= 10; i++) {
            // Dots at i·27 − 225°, from lower-left (i = 0) through straight up (i = 5) to
            // lower-right (i = 10), a 270° scale whose bright centre dot matches the pointer at
            // 0°.
            double t = Math.toRadians(i * 27 - 225);
            p.setColor(i == 5 ? 0xFF9E9A93 : 0xFF5A5752);
            c.drawCircle(x + (float) Math.cos(t) * (r + 12 * scale), y + (float) Math.sin(t) * (r + 12 * scale),
                    (i % 5 == 0 ? 1.8f : 1.1f) * scale, p);
        }
    }

    // ═════════════════════════ per-frame: deck ═════════════════════════

    private void drawDeck(Canvas c, long now, Radio r, float dL, float dR, boolean moving) {
        // Runs with the canvas already translated to the deck origin; dL and dR are pack radii in
        // deck units from draw().
        Paint p = fill;

        // shelf shadow
        p.setColor(0xFF000000);
        p.setShader(deckShadow);
        // The shadow rectangle runs 120 units past each side of the deck and below it.
        c.drawRect(-120 * scale, 360 * scale, DW * scale + 120 * scale, 830 * scale, p);
        p.setShader(null);
        // Baked body drawn after the shadow and before every live element.
        c.drawBitmap(deckBmp, 0, 0, bmp);

        // warm light spilling out of the bay while a tape is loaded
        if (r.playing != null) {
            // Each shader pass first sets an opaque colour, because the paint's alpha scales
            // shader output and setColor resets any alpha left by an earlier pass.
            p.setColor(0xFF000000);
            p.setShader(baySpill);
            c.drawRect(-72 * scale, 22 * scale, 808 * scale, 622 * scale, p);
            p.setShader(null);
        }

        // Recomputed here because only moving is passed in; it controls the PLAY latch and the
        // first indicator lamp.
        boolean playing = r.playing != null && !r.paused;

        // bay interior — clip first so the tape never crosses the door frame
        RectF win = this.win;
        // The glass area is the bay inset by DOOR on all sides, matching the inner edge baked in
        // buildDeck.
        win.set((BX + DOOR) * scale, (BY + DOOR) * scale,
                (BX + BW - DOOR) * scale, (BY + BH - DOOR) * scale);
        c.save();
        Path clip = path;
        clip.reset();
        clip.addRoundRect(win, 8 * scale, 8 * scale, Path.Direction.CW);
        // From here until the restore, cassette and door layers are clipped to the glass, so a
        // rising or dropping tape vanishes at the frame edge.
        c.clipPath(clip);

        p.setColor(0xFF0D0B09);
        c.drawRect(win, p);
        // bay light, dimmer when empty
        float dim = r.playing == null ? 0.55f : 1f;
        p.setColor(0xFF000000);
        p.setShader(bayGlow);
        // The alpha is set after the shader so it survives; with no tape the glow drops to 0.55 of
        // full.
        p.setAlpha((int) (dim * 255));
        c.drawRect(win, p);
        p.setColor(0xFF000000);
        p.setShader(bayFloor);
        c.drawRect(win, p);
        p.setShader(null);
        p.setAlpha(255);
        // the lamp strip along the top of the bay
        p.setColor(Ui.alpha(0xFFFFC27A, dim * 0.22f));
        // The lamp strip stops 30 units short of each side, and its alpha follows the same dim
        // factor.
        c.drawRect(win.left + 30 * scale, win.top + 4 * scale, win.right - 30 * scale,
                win.top + 6 * scale, p);

        // the old tape rises out first, then the new one drops in and settles
        float since = (now - swapAt) / 1000f;
        // Rise time of the outgoing tape in seconds; since is converted from milliseconds above.
        float riseTime = 0.42f;          // s
        // The new tape waits 0.12 s after the old one has cleared before it starts to drop.
        float leaveGap = riseTime + 0.12f;
        // For the first 0.42 s after a swap only the outgoing tape is drawn, lifted up to 422
        // units; at that height its bottom is at 152 − 422 + 352 = 82, above the glass top at 125.
        if (leaving != null && since < riseTime) {
            float t = since / riseTime;
            float y = -Ui.easeIn(t) * 422;
            drawCassette(c, CXO * scale, (CYO + y) * scale, now, leaving, leavingLabel, dL, dR);
        } else if (inDeck != null) {
            // Time into the drop; with an outgoing tape it starts 0.54 s after the swap, otherwise
            // at once.
            float t = since - (leaving != null ? leaveGap : 0);
            float y;
            // Before the drop starts the tape is held 432 units up, so its bottom at 72 stays
            // above the clip and it is not visible.
            if (t < 0) y = -432;
            else if (t < 0.70f) {
                float u = t / .7f;
                // The drop lasts 0.70 s, easing out from 432 units above to the seat.
                y = -(1 - Ui.easeOut(u)) * 432;
                // In the last 28% of the drop a half-sine adds up to 5 units downward: at u = 0.86
                // the phase is 0.5 and the full 5-unit dip applies.
                if (u > .72f)            // small dip after seating
                    y += (float) Math.sin((u - .72f) / .28f * Math.PI) * 5;
            } else y = 0;
            drawCassette(c, CXO * scale, (CYO + y) * scale, now, inDeck, labelBmp, dL, dR);
        } else {
            // Shown only when there is neither a seated tape nor an outgoing tape still rising.
            ui.text(c, "NO TAPE", win.centerX(), win.centerY() + 4 * scale, 11f, Ui.SEMI,
                    0x66FFC27A, Paint.Align.CENTER, .6f);
        }

        // the smoked glass door over whatever is in the bay
        p.setColor(0xFF000000);
        // Three door layers cover the whole glass on top of the tape: smoke, edge darkening, then
        // sheen.
        p.setShader(doorSmoke);
        c.drawRect(win, p);
        p.setColor(0xFF000000);
        p.setShader(doorEdge);
        c.drawRect(win, p);
        p.setColor(0xFF000000);
        p.setShader(doorSheen);
        c.drawRect(win, p);
        p.setShader(null);
        c.restore();

        // Drawn after the clip is restored, so the glint sits on the frame lip rather than under
        // the glass.
        p.setColor(0x38FFFFFF);
        c.drawRect(win.left + 14 * scale, win.top + 1 * scale,
                win.right - 14 * scale, win.top + 2.2f * scale, p); // lip glint along the door top

        // ── the transport keys, each drawn in its own frame ──
        for (int i = 0; i < 6; i++) {
            // Only PLAY, STOP and PAUSE get a press amount; REC, REW and F.FWD always draw fully
            // up.
            float press = i == 2 ? keyPlay : i == 5 ? keyPause : i == 4 ? keyStop : 0;
            float kx = KX + i * (KW + KG);
            c.save();
            // Keys sit 108 units apart; the press amount moves a key down by up to 4 units.
            c.translate((kx) * scale, KY * scale + press * 4 * scale);
            float kw = KW, kh = KH;
            // The height shrinks by the same 4 units the key moved down, so its bottom edge stays
            // at KY + KH: at press 1 it spans 594..664.
            rf.set(0, 0, kw * scale, (kh - press * 4) * scale);
            // ledge
            p.setColor(0xCC000000);
            // The ledge under the key shrinks slightly faster than the key, so it stays mostly
            // hidden when pressed.
            c.drawRoundRect(0, 3 * scale, kw * scale, (kh + 3 - press * 5) * scale, 7 * scale, 7 * scale, p);
            p.setColor(0xFF000000);
            // The gradient switches to the pressed version once the key is more than halfway down.
            p.setShader(press > .5f ? keyDown : keyUp);
            c.drawRoundRect(rf, 7 * scale, 7 * scale, p);
            p.setShader(null);

            // The latch LED shows PLAY while playing and PAUSE while paused.
            boolean latched = (i == 2 && playing && !r.paused) || (i == 5 && r.paused);
            // PLAY glows only while playing, by its press amount; PAUSE glows by its press amount;
            // other keys never glow.
            float lit = i == 2 ? (playing ? keyPlay : 0) : i == 5 ? keyPause : 0;
            if (lit > .01f) {
                p.setColor(0xFF000000);
                p.setShader(keyLit);
                p.setAlpha((int) (lit * 255));
                c.drawRoundRect(rf, 7 * scale, 7 * scale, p);
                p.setShader(null);
                p.setAlpha(255);
            }
            // top highlight
            p.setColor(press > .5f ? 0x14FFFFFF : 0x40FFFFFF);
            c.drawRect(6 * scale, scale, (kw - 6) * scale, 2.2f * scale, p);
            // glyph; REC is always red
            int gc = i == 0 ? 0xFFB7483A : Ui.mix(0xFFB9B5AE, 0xFFFFD69B, lit);
            // The glyph moves up 2 units as the key is pressed, on top of the 4-unit downward
            // shift of the whole key.
            ui.glyph(c, KEY_GLYPH[i], 50 * scale, (37 - press * 2) * scale, 9 * scale, gc);
            // latch LED on PLAY and PAUSE
            if (i == 2 || i == 5) {
                // Only PLAY and PAUSE carry a latch LED, dark unless latched.
                p.setColor(latched ? 0xFFF2A851 : 0xFF3A3530);
                c.drawCircle(50 * scale, 12 * scale, 2.2f * scale, p);
                if (latched) {
                    // The glow gradient is centred at its own origin, so the canvas is moved to
                    // the LED before drawing it.
                    c.save();
                    c.translate(50 * scale, 12 * scale);
                    p.setColor(0xFF000000);
                    p.setShader(ledOn);
                    c.drawCircle(0, 0, 13 * scale, p);
                    p.setShader(null);
                    c.restore();
                }
            }
            c.restore();
        }

        // ── the meters + counter (panel art is baked; needles/digits live) ──
        meterL.draw(c, scale, MX * scale, MY * scale, false, 1);
        // Meters draw their needles over the faces baked into deckBmp at the same positions.
        meterR.draw(c, scale, (MX + MW + MGAP) * scale, MY * scale, false, 1);

        // Drums start 8 units inside the baked counter window at 736, 312.
        counterDigits(c, 744 * scale, 318 * scale, counter);

        // ── indicator lamps beside the captions ──
        led(c, 992 * scale, 316 * scale, playing);
        // Only the top lamp, beside DOLBY B, follows playback; this TYPE II lamp is lit in every
        // case and the MPX lamp below is never lit.
        led(c, 992 * scale, 338 * scale, true);
        led(c, 992 * scale, 360 * scale, false);

        // lamp beside the power switch
        led(c, 1036 * scale, 616 * scale, true);
    }

    /**
     * An indicator lamp of radius 3; when on it adds the 13-unit ledOn halo and a brighter core
     * with a small highlight.
     */
    private void led(Canvas c, float x, float y, boolean on) {
        Paint p = fill;
        if (on) {
            c.save();
            // ledOn is centred at the origin, so the canvas is translated to the lamp for the
            // halo.
            c.translate(x, y);
            p.setColor(0xFF000000);
            p.setShader(ledOn);
            c.drawCircle(0, 0, 13 * scale, p);
            p.setShader(null);
            c.restore();
        }
        // Off lamps keep a dark body and a faint highlight so they still read as lamps.
        p.setColor(on ? 0xFFFFC27A : 0xFF2E2A26);
        c.drawCircle(x, y, 3 * scale, p);
        p.setColor(on ? 0xFFFFF0D8 : 0x22FFFFFF);
        c.drawCircle(x - .8f * scale, y - .8f * scale, 1 * scale, p);
    }

    /** Mechanical roller counter that wraps 999. */
    private void counterDigits(Canvas c, float x, float y, float value) {
        // value counts up; convert to rolling digits
        float[] v = digitPos;
        // Ones drum: its whole part is the digit, and the fraction decides whether it is rolling.
        v[2] = (value % 10);
        float part = v[2] - (float) Math.floor(v[2]);
        // roll over to the next digit near the end of each unit
        float roll = part > .82f ? Ui.ease((part - .82f) / .18f) : 0;
        v[2] = (float) Math.floor(v[2]) + roll;
        // Tens roll only while the ones drum is past 9: at value 129.91 the ones drum is 9 + roll,
        // so tens become 2 + roll, and hundreds stay at 1 because tens are not past 9.
        v[1] = (float) (int) (value / 10 % 10) + (v[2] > 9 ? v[2] - 9 : 0);
        // Hundreds carry the same way from the tens drum, so 199.95 rolls all three drums
        // together.
        v[0] = (float) (int) (value / 100 % 10) + (v[1] > 9 ? v[1] - 9 : 0);

        Paint p = fill;
        for (int i = 0; i < 3; i++) {
            float cx = x + i * 47 * scale;
            c.save();
            c.translate(cx, y);
            rf.set(0, 0, 43 * scale, 46 * scale);
            p.setColor(0xFF121212);
            c.drawRect(rf, p);
            c.clipRect(rf);

            // The visible digit and the one below it; base + 1 wraps 9 to 0.
            int base = (int) Math.floor(v[i]) % 10;
            float f = v[i] - (float) Math.floor(v[i]);
            float h = 40 * scale;
            // The current digit moves up by f·40 units while the next comes in from 40 units
            // below; at f = 0 the next digit sits at 73, outside the 46-unit clip.
            ui.text(c, Ui.num(base), rf.centerX(), 33 * scale - f * h, 26f, Ui.REG,
                    0xFFECE7DD, Paint.Align.CENTER, 0);
            ui.text(c, Ui.num((base + 1) % 10), rf.centerX(), 33 * scale + (1 - f) * h, 26f,
                    Ui.REG, 0xFFECE7DD, Paint.Align.CENTER, 0);

            // drum shading
            p.setColor(0xFF000000);
            // Shading is drawn over the digits inside the same clip, darkening the drum's top and
            // bottom.
            p.setShader(drum);
            c.drawRect(rf, p);
            p.setShader(null);
            c.restore();
        }
        // seam across all three drums
        p.setColor(0x26FFFFFF);
        // Drums are 43 wide and 47 apart, so the last ends at 137; the seam runs from 2 units
        // before the first to 2 past the last.
        c.drawRect(x - 2 * scale, y + 22.5f * scale, x + 139 * scale, y + 23.2f * scale, p);
    }

    // ═════════════════════════ the cassette, front-on ═════════════════════════

    private void drawCassette(Canvas c, float x, float y, long now, Radio.Station st,
                              Bitmap label, float dL, float dR) {
        // Draws one cassette with its top-left at x, y in pixels; the caller clips it to the bay
        // glass.
        c.save();
        c.translate(x, y);
        float s = scale;
        // Reel centres in pixels: 161 and 399 units across, 164 down.
        float ax = (CW / 2 - HUB_DX) * s, ay = HUB_Y * s, bx = (CW / 2 + HUB_DX) * s; // left reel · reel height · right reel
        Paint p = fill;

        // drop shadow
        p.setColor(0x66000000);
        // The shadow is the shell's rectangle shifted 4 right and 10 down.
        c.drawRoundRect(4 * s, 10 * s, 564 * s, 364 * s, 16 * s, 16 * s, p);

        // tape runs from each pack to its guide pin, then along the bottom edge
        float cy = 331 * s, cl = 32 * s, cr = 528 * s, pinR = 7 * s;
        // Each reel's tape leaves its pack at the live radius in pixels and runs to the outer side
        // of its guide roller; the bottom run then joins the two rollers.
        tapeLine(c, ax, ay, dL * s, cl, cy, pinR, true);
        tapeLine(c, bx, ay, dR * s, cr, cy, pinR, false);
        tapePaint.setStyle(Paint.Style.STROKE);
        tapePaint.setStrokeWidth(2.4f * s);
        tapePaint.setColor(0xFF3B2414);
        // The bottom run lies along the lower edge of the rollers, one roller radius below their
        // centres.
        float ty = cy + pinR;
        c.drawLine(cl, ty, cr, ty, tapePaint);
        tapePaint.setStrokeWidth(.8f * s);
        tapePaint.setColor(0x55A87850);
        c.drawLine(cl, ty - .8f * s, cr, ty - .8f * s, tapePaint);
        tapePaint.setStyle(Paint.Style.FILL);

        // pressure pad and its spring
        p.setColor(0xFFB8A27A);
        // Pressure pad centred at x 280, sitting just above the bottom tape run, with its spring
        // bar above.
        c.drawRect(271 * s, ty - 7 * s, 289 * s, ty - 1.2f * s, p);
        p.setColor(0xFF8F8C86);
        c.drawRect(265 * s, ty - 10 * s, 295 * s, ty - 8 * s, p);

        // guide rollers
        for (int side = 0; side < 2; side++) {
            // Rollers are drawn over the tape ends so the joins are hidden.
            float pin = side == 0 ? cl : cr;
            p.setColor(0xFFE6E0D4);
            c.drawCircle(pin, cy, pinR, p);
            p.setColor(0xFF8A8478);
            c.drawCircle(pin, cy, 2.6f * s, p);
        }

        // Packs go under the hubs, and the shell bitmap drawn next covers everything except what
        // shows through its window and cutouts.
        pack(c, ax, ay, dL, reelL);
        pack(c, bx, ay, dR, reelR);
        hub(c, ax, ay, reelL);
        hub(c, bx, ay, reelR);

        // shell over the tape
        c.drawBitmap(shellBmp, 0, 0, bmp);

        // paper label
        if (label != null) c.drawBitmap(label, LBX * s, LBY * s, bmp);

        // gloss: a fixed highlight plus a slow sweep keyed to real time
        rf.set(0, 0, CW * s, CH * s);
        // Shell-sized rect with the shell's corner radius, so the gloss stays on the plastic.
        p.setColor(0xFF000000);
        p.setShader(glossStatic);
        c.drawRoundRect(rf, 15 * s, 15 * s, p);
        // The sweep repeats every 9000 ms of now, whatever the playback state.
        float sweep = (now % 9000) / 9000f;
        // The band moves from −260 to 820 units across as sweep goes 0 → 1; at sweep 0.5 it is at
        // 280, the shell centre.
        m.setTranslate((-260 + sweep * 1080) * s, 176 * s);
        gloss.setLocalMatrix(m);
        p.setColor(0xFF000000);
        p.setShader(gloss);
        c.drawRoundRect(rf, 15 * s, 15 * s, p);
        p.setShader(null);

        c.restore();
    }

    /** A tape run from its tangent point on a reel pack to the outer side of a guide pin. */
    private void tapeLine(Canvas c, float cx, float cy, float radius, float pinX, float pinY, float pinR,
                          boolean left) {
        // The tape ends on the roller's outer side: left of the left roller, right of the right
        // one.
        float ex = pinX + (left ? -pinR : pinR);
        double dx = ex - cx;
        double dy = pinY - cy;
        double d = Math.hypot(dx, dy);
        double toPin = Math.atan2(dy, dx);
        // Half-angle of the tangent from the roller point to the pack circle; the ratio is capped
        // at 1 so acos stays defined, which gives a zero angle if the point falls inside the pack.
        double ph = Math.acos(Math.min(1.0, radius / d));
        // Opposite signs for the two reels pick the tangent on each pack's outer side.
        double ang = left ? toPin + ph : toPin - ph;
        float sx = (float) Math.cos(ang) * radius + cx;
        float sy = cy + (float) Math.sin(ang) * radius;
        tapePaint.setStyle(Paint.Style.STROKE);
        tapePaint.setStrokeWidth(scale * 2.4f);
        tapePaint.setColor(0xFF3B2414);
        c.drawLine(sx, sy, ex, pinY, tapePaint);
        tapePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the full-size baked pack scaled to the live radius and turned by deg around the reel
     * centre.
     */
    private void pack(Canvas c, float x, float y, float radius, float deg) {
        // k = radius / 128, so 128 draws at full size and the empty-reel radius 40 draws at
        // 0.3125, where the pack lies under the hub.
        float k = radius / PACK_MAX;
        float half = (PACK_MAX + 2) * scale;
        // The pack is centred on the origin first, so scaling and rotation both happen about its
        // centre before it is moved to the reel.
        m.setTranslate(-half, -half);
        m.postScale(k, k);
        m.postRotate(deg);
        m.postTranslate(x, y);
        c.drawBitmap(packBmp, m, bmp);
    }

    /**
     * Rotates the baked hub about its centre and places it on the reel.
     */
    private void hub(Canvas c, float x, float y, float deg) {
        // Half of the 84-unit hub bitmap; it must match the size buildHub bakes.
        float s = 42 * scale;
        m.setTranslate(-s, -s);
        m.postRotate(deg);
        m.postTranslate(x, y);
        c.drawBitmap(hubBmp, m, bmp);
    }

    // ═════════════════════════ per-frame: the list side ═════════════════════════

    private float scroll;

    /**
     * Draws in screen coordinates: genre switcher, page dots, caption line, then the scrolling
     * station rows and key hints; amt is the list's focus amount in 0..1.
     */
    private void drawList(Canvas c, long now, float dt, Radio r, Radio.Section sec,
                          int cursor, boolean inList, float amt, Runnable invalidate,
                          List<Radio.Section> all, int secIdx) {
        Ui u = ui;
        float s = scale;
        float x = LX * s, w = LW * s;
        // n must be at least 1, since all.get(secIdx) and the modulo below both need a section.
        int n = all.size();

        // ── genre switcher (top) ──
        float by = 128 * s, hh = 46 * s;
        // A pill-shaped track the full list width; the inner pill is inset 138 units each side for
        // the current genre.
        rf.set(x, by, x + w, by + hh);
        fill.setColor(0x0AFFFFFF);
        c.drawRoundRect(rf, hh / 2, hh / 2, fill);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(s);
        fill.setColor(0x16FFFFFF);
        c.drawRoundRect(rf, hh / 2, hh / 2, fill);
        fill.setStyle(Paint.Style.FILL);

        // pw is the width of each side zone that holds the previous and next genre names.
        float pw = 138 * s;
        rf.set(x + pw, by + 4 * s, x + w - pw, by + hh - 4 * s);
        fill.setColor(0xFF1E1B18);
        c.drawRoundRect(rf, rf.height() / 2, rf.height() / 2, fill);
        fill.setStyle(Paint.Style.STROKE);
        // The inner pill's outline brightens from 0.28 to 0.58 alpha as the list gains focus.
        fill.setColor(Ui.alpha(0xFFF2A851, 0.28f + .3f * amt));
        c.drawRoundRect(rf, rf.height() / 2, rf.height() / 2, fill);
        fill.setStyle(Paint.Style.FILL);

        String label = all.get(secIdx).title.toUpperCase(Locale.US);
        // The title is shortened to fit the inner pill less 30 units of padding.
        label = u.fit(label, 12f, Ui.SEMI, .28f, rf.width() - 30 * s);
        float cy = by + hh / 2;
        u.text(c, label, rf.centerX(), cy + 4.5f * s, 12f, Ui.SEMI,
                0xFFFFD69B, Paint.Align.CENTER, .28f);

        // prev/next peeks in muted type, with chevrons
        String prev = all.get((secIdx - 1 + n) % n).title.toUpperCase(Locale.US);
        // Neighbours wrap: with 5 sections and secIdx 0, the previous one is index 4 via (0 − 1 +
        // 5) % 5.
        String next = all.get((secIdx + 1) % n).title.toUpperCase(Locale.US);
        u.chevron(c, x + 22 * s, cy, 5 * s, 0, 0xFF8E877C, 1.4f * s);
        prev = u.fit(prev, 9.5f, Ui.REG, .25f, pw - 46 * s);
        u.text(c, prev, x + 36 * s, cy + 3.6f * s, 9.5f, Ui.REG, 0xFF8E877C, Paint.Align.LEFT, .25f);
        u.chevron(c, x + w - 22 * s, cy, 5 * s, 1, 0xFF8E877C, 1.4f * s);
        u.text(c, u.fit(next, 9.5f, Ui.REG, .25f, pw - 46 * s), x + w - 36 * s, cy + 3.6f * s,
                9.5f, Ui.REG, 0xFF8E877C, Paint.Align.RIGHT, .25f);

        // dots — the selected one stretches and drifts
        if (dotPos < 0) dotPos = secIdx;
        // The wide marker glides toward the current index with rate 12 instead of jumping.
        dotPos = Ui.approach(dotPos, secIdx, 12, dt);
        // Centres n dots 12 units apart: with 5 dots the first sits 24 units left of the list's
        // centre.
        float dx0 = x + w / 2 - (n - 1) * 12 * s / 2;
        float dyy = by + hh + 20 * s;
        for (int i = 0; i < n; i++) {
            fill.setColor(0x26FFFFFF);
            c.drawCircle(dx0 + i * 12 * s, dyy, 1.8f * s, fill);
        }
        // The marker is 14 units wide, centred on a fractional dot position, so it can sit between
        // dots while moving.
        rf.set(dx0 + dotPos * 12 * s - 7 * s, dyy - 2.2f * s, dx0 + dotPos * 12 * s + 7 * s, dyy + 2.2f * s);
        fill.setColor(0xFFF2A851);
        c.drawRoundRect(rf, 2.2f * s, 2.2f * s, fill);

        // eyebrow
        String eyebrow = sec.loaded ? sec.list.size() + " STATIONS"
                : sec.loading ? "TUNING…" : "OFFLINE";
        // Count when loaded, else a loading or offline note.
        u.text(c, eyebrow, x, 234 * s, 9.5f, Ui.REG, 0xFF55504A, Paint.Align.LEFT, .32f);
        u.text(c, "KBPS", x + w - 4 * s, 234 * s, 9.5f, Ui.REG, 0xFF55504A, Paint.Align.RIGHT, .32f);
        fill.setColor(0x14FFFFFF);
        c.drawRect(x, 244 * s, x + w, 245 * s, fill);

        // ── rows ──
        List<Radio.Station> items = sec.list;
        // With no rows, a message replaces the list and the highlight sentinel is reset, so the
        // next filled list places its highlight directly.
        if (items.isEmpty()) {
            u.text(c, sec.loading ? "Tuning the shelf…" : "Nothing on this shelf",
                    x, 292 * s, 20f, Ui.LIGHT, 0xFF8E877C, Paint.Align.LEFT, 0);
            hlY = -1;
            return;
        }

        // In the list the cursor row is active; otherwise it is the playing row, or row 0 when
        // nothing in this list is playing because indexOf gives −1.
        int active = inList ? cursor : Math.max(0, items.indexOf(r.playing));
        float TH = ROW;
        float visible = 13;
        // Aims to put the active row in the middle of 13 visible rows, clamped to the list: 40
        // rows with active 20 give 14, active 38 gives 27, and lists shorter than 13 stay at 0.
        float want = Math.max(0, Math.min(items.size() - visible, active - visible / 2 + .5f));
        scroll = Ui.approach(scroll, want, 10, dt);
        // The highlight moves toward the active row with rate 18, from its last position or
        // directly from the active row after a reset.
        float hl = hlY < 0 ? active : hlY;
        hl = Ui.approach(hl, active, 18, dt);
        hlY = hl;

        float top = LTOP * s, bot = LBOT * s, th = TH * s;
        c.save();
        // Clipped to the list's vertical band; 760 units divided by 58-unit rows is just over 13
        // rows.
        c.clipRect(0, top - 2 * s, x + w + 40 * s, bot);

        // highlight bar + rail
        float hy = top + (hl - scroll) * th;
        // The bar and rail are drawn only with some focus, and their alpha scales with amt.
        if (amt > .01f) {
            rf.set(x - 10 * s, hy + 3 * s, x + w + 8 * s, hy + th - 3 * s);
            fill.setColor(0xFF000000);
            fill.setShader(hlFill);
            fill.setAlpha((int) (255 * amt));
            c.drawRoundRect(rf, 12 * s, 12 * s, fill);
            fill.setShader(null);
            fill.setAlpha(255);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(s);
            fill.setColor(Ui.alpha(0x66F2A851, amt));
            c.drawRoundRect(rf, 12 * s, 12 * s, fill);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(Ui.alpha(0xFFF2A851, amt));
            // A thin rail just left of the bar, 16 units shorter at each end.
            rf.set(x - 10 * s, hy + 16 * s, x - 7 * s, hy + th - 16 * s);
            c.drawRoundRect(rf, 1.5f * s, 1.5f * s, fill);
        }

        // Draws from the first row at least partly scrolled into view through two rows past the
        // visible count, stopping at the list end.
        int first = Math.max(0, (int) Math.floor(scroll));
        int last = Math.min(items.size(), first + (int) visible + 2);
        for (int i = first; i < last; i++) {
            Radio.Station st = items.get(i);
            float ry = top + (i - scroll) * th;
            float CY = ry + th / 2;
            // Rows fade near the edges: the top fade runs over 1.2 rows and the bottom over 1.4,
            // so a row whose top is 0.7 rows above the bottom draws at 0.5.
            float edgeA = Math.min(1, Math.min((ry + th - top) / (th * 1.2f), (bot - ry) / (th * 1.4f)));
            if (edgeA <= 0) continue;

            boolean isSel = inList && i == active;
            boolean isPlay = st == r.playing;
            float selAmt = isSel ? amt : 0;
            // Other rows dim to 0.62 without focus and rise to full as amt reaches 1.
            float rowA = (.62f + .38f * amt) * edgeA;
            // The playing row, and the selected row while it has focus, keep only the edge fade.
            if (isPlay || selAmt > 0) rowA = edgeA; // the playing and selected rows stay fully legible

            // index — tight left column
            u.text(c, Ui.pad2(i + 1), x + 4 * s, CY + 4 * s, 11f, Ui.MONO,
                    Ui.alpha(isPlay ? 0xFFF2A851 : 0xFF55504A, rowA), Paint.Align.LEFT, 0);

            // logo plate
            float lx = x + 40 * s, sz = 34 * s;
            rf.set(lx, CY - sz / 2, lx + sz, CY + sz / 2);
            // Logos come from Radio.icon, which receives the invalidate callback; without a bitmap
            // the initials plate is drawn instead.
            Bitmap logo = Radio.icon(st.favicon, invalidate);
            if (logo != null) {
                // Rows other than playing or selected draw their logo at 0.82 of the row alpha.
                bmp.setAlpha((int) (255 * rowA * (selAmt > 0 || isPlay ? 1 : .82f)));
                c.drawBitmap(logo, null, rf, bmp);
                bmp.setAlpha(255);
            } else {
                fill.setColor(Ui.alpha(0xFF1C1A18, rowA));
                c.drawRoundRect(rf, 7 * s, 7 * s, fill);
                u.text(c, Ui.initials(st.name), rf.centerX(), CY + 4.5f * s, 12f, Ui.SEMI,
                        Ui.alpha(0xFF8E877C, rowA), Paint.Align.CENTER, .05f);
            }
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(s);
            fill.setColor(Ui.alpha(0x22FFFFFF, rowA));
            c.drawRoundRect(rf, 7 * s, 7 * s, fill);
            fill.setStyle(Paint.Style.FILL);

            // name — nudges right with selection
            int col = isPlay ? 0xFFFFD69B : Ui.mix(0xFFC9C2B6, 0xFFEFE9DF, selAmt);
            // The name shifts right by up to 4 units as selection grows.
            float nx = lx + sz + 18 * s + selAmt * 4 * s;
            // Name width runs to 74 units short of the list edge, leaving room for the right
            // column.
            String nm = u.fit(st.name, 19f, Ui.REG, 0, x + w - 74 * s - nx);
            u.text(c, nm, nx, CY + 6.5f * s, 19f, Ui.REG, Ui.alpha(col, rowA), Paint.Align.LEFT, 0);

            // meta — right column
            if (isPlay) {
                boolean moving = r.playing != null && !r.paused && !r.buffering && r.error == null;
                for (int j = 0; j < 3; j++) {
                    // While tape moves, three bars swing between 5 and 14 units tall, out of phase
                    // by 1.9 radians; otherwise they rest at 3 units.
                    float h = moving ? (5 + 9 * (.5f + .5f * (float) Math.sin(now / 160.0 + j * 1.9))) * s : 3 * s;
                    float bx = x + w - 22 * s + j * 6 * s;
                    fill.setColor(Ui.alpha(0xFFF2A851, rowA));
                    c.drawRect(bx, CY + 7 * s - h, bx + 3 * s, CY + 7 * s, fill);
                }
            } else if (st.bitrate > 0) {
                // Rows not playing show their bitrate when it is positive, otherwise nothing.
                u.text(c, Ui.num(st.bitrate), x + w - 4 * s, CY + 4 * s, 11f, Ui.MONO,
                        Ui.alpha(0xFF55504A, rowA), Paint.Align.RIGHT, 0);
            }

            // divider
            if (i < items.size() - 1) {
                // No divider under the last row.
                fill.setColor(Ui.alpha(0x0FFFFFFF, edgeA));
                c.drawRect(lx, ry + th - .5f * s, x + w, ry + th + .5f * s, fill);
            }
        }
        c.restore();

        // key hints
        if (amt > .02f) {
            // Hints appear only once focus passes 0.02; each keyHint returns the x where the next
            // hint starts.
            u.p.setAlpha(255);
            float hy2 = 1046 * s;
            float hintX = u.keyHint(c, x, hy2, Ui.G_UP, null, "STATIONS", fill, rf);
            hintX = u.keyHint(c, hintX, hy2, Ui.G_RIGHT, null, "GENRE", fill, rf);
            u.keyHint(c, hintX, hy2, Ui.G_PLAY, "OK", "PLAY", fill, rf);
        }
    }

    // ═════════════════════════ per-frame: the now-playing type ═════════════════════════

    private void drawWords(Canvas c, long now, Radio r, Runnable invalidate) {
        // Draws in screen coordinates below the deck: status line, station name, track line,
        // country and format, and logo.
        Radio.Station st = r.playing;
        float s = scale;
        // The name and track line start near the deck's left edge; the facts are right-aligned at
        // right.
        float x = 688 * s, right = 1856 * s;
        float top = 936 * s;

        // Order decides the status: no station, then error, buffering, paused, else playing.
        String status = st == null ? "SELECT A TAPE"
                : r.error != null ? "FINDING A TAPE THAT PLAYS"
                : r.buffering ? "WINDING"
                : r.paused ? "PAUSED" : "NOW PLAYING";
        // While playing normally the dot pulses between 0.55 and 1.0 alpha with |sin|, repeating
        // every π·700 ≈ 2200 ms of now; otherwise it holds at 0.5.
        float alive = st != null && !r.paused && !r.buffering && r.error == null ? 0.55f + .45f * (float) Math.abs(Math.sin(now / 700.0)) : 0.5f;
        fill.setColor(Ui.alpha(0xFFF2A851, alive));
        c.drawCircle(x + 4 * s, top - 4 * s, 3.5f * s, fill);
        ui.text(c, status, x + 18 * s, top, 11f, Ui.SEMI, 0xFFF2A851, Paint.Align.LEFT, .42f);

        // With no station only the status line is drawn.
        if (st == null) return;

        String nm = ui.fit(st.name, 40f, Ui.LIGHT, 0, 744 * s);
        ui.text(c, nm, x - 2 * s, top + 52 * s, 40f, Ui.LIGHT, 0xFFEFE9DF, Paint.Align.LEFT, 0);

        // Artist and title are joined by a dash when both are present; with no title nothing is
        // shown, even if there is an artist.
        String sub = r.title.length() > 0 ? (r.artist.length() > 0 ? r.artist + "  —  " + r.title : r.title) : "";
        if (sub.length() > 0) {
            sub = ui.fit(sub, 17f, Ui.REG, .01f, 744 * s);
            ui.text(c, sub, x, top + 88 * s, 17f, Ui.REG, 0xFFC9C2B6, Paint.Align.LEFT, .01f);
        }

        // facts — right side
        String meta = st.bitrate > 0 ? st.bitrate + " KBPS  " + st.codec.toUpperCase(Locale.US)
                : st.codec.toUpperCase(Locale.US);
        // Country is capped at 340 units; the format line below is trimmed so an empty codec
        // leaves no trailing spaces after the bitrate.
        ui.text(c, ui.fit(st.country.toUpperCase(Locale.US), 10.5f, Ui.REG, .32f, 340 * s), right, top + 46 * s,
                10.5f, Ui.REG, 0xFF8E877C, Paint.Align.RIGHT, .32f);
        ui.text(c, meta.trim(), right, top + 68 * s, 10.5f, Ui.MONO, 0xFF55504A, Paint.Align.RIGHT, .1f);

        // logo to the left of the facts
        Bitmap logo = Radio.icon(st.favicon, invalidate);
        if (logo != null) {
            float sz = 44 * s;
            // The logo's right edge sits 20 units left of the wider of the two fact lines, so it
            // never overlaps either.
            float logoRight = right - Math.max(ui.measure(st.country.toUpperCase(Locale.US), 10.5f, Ui.REG, .32f),
                    ui.measure(meta.trim(), 10.5f, Ui.MONO, .1f)) - 20 * s;
            rf.set(logoRight - sz, top + 26 * s, logoRight, top + 26 * s + sz);
            c.drawBitmap(logo, null, rf, bmp);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(s);
            fill.setColor(0x22FFFFFF);
            c.drawRoundRect(rf, 8 * s, 8 * s, fill);
            fill.setStyle(Paint.Style.FILL);
        }
    }
}
