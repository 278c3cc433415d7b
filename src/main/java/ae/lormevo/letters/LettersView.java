/*
 * Runs a whole children's letter game inside one custom view, as a small state machine over four
 * screens (pick, learn, play, party) that onKey and back switch between and onDraw renders. Every
 * frame onDraw paints the cached backdrop, calls the draw method for the current screen, steps and
 * draws the shared particle pool, overlays a fade after each screen change, then schedules the
 * next frame through nextFrame. All layout is in 1920x1080 design units multiplied by scale, and
 * one set of Paint, Path and RectF objects is reused by every drawing helper, so each helper sets
 * the style, colour and shader it needs. Language, current letter index and earned stars are
 * stored in SharedPreferences under "lang", "idx_" plus the alphabet key, and "stars_" plus the
 * key. openLang must run before the learn screen, since it loads the alphabet, index and stars
 * that the later screens read.
 */
package ae.lormevo.letters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Random;

/**
 * The whole game in one view: language pick, letter learning, balloon-pop play
 * and a party screen, all drawn on a 1920x1080 design grid scaled to the view width.
 */
public class LettersView extends View {

    /**
     * ARGB colours; FAINT has 0x99 alpha, and alpha() scales that existing alpha rather than
     * replacing it, so FAINT stays translucent even at full fade.
     */
    static final int INK = 0xFFFFFFFF, GOLD = 0xFFFFD166, SOFT = 0xFFCFC7F2, FAINT = 0x99B9AEE8;
    /**
     * Candy palette of seven colours; many colour picks index it modulo its length, so the colour
     * cycle repeats every seven letters or slots.
     */
    static final int[] CANDY = {0xFFFF6B6B, 0xFFFFC23C, 0xFF3DDC97, 0xFF4CC9F0, 0xFF9B5DE5, 0xFFFF8E4F, 0xFFF15BB5};
    /**
     * Screen ids that onKey, back and onDraw switch on; screenAt is reset at every change.
     */
    static final int PICK = 0, LEARN = 1, PLAY = 2, PARTY = 3;
    /**
     * PICKS and PICK_SAY are parallel to pickSel; the odd indices 1 and 3 are the Arabic entries,
     * which onKey and drawPick detect with i % 2 == 1.
     */
    static final Alphabet[] PICKS = {Alphabet.EN, Alphabet.AR, Alphabet.NUM_EN, Alphabet.NUM_AR};
    static final String[] PICK_SAY = {"English letters", "الحروف العربية", "Numbers", "الأرقام"};

    // counting layout: items per row for the numbers 1..10
    private static final int[][] ROWS = {
            {1}, {2}, {3}, {2, 2}, {3, 2}, {3, 3}, {4, 3}, {4, 4}, {3, 3, 3}, {4, 3, 3}
    };

    // ---- particle pool: parallel primitive arrays, ZERO object allocation ----
    private static final int MAXP = 700;

    /**
     * Only invalidates; the resulting onDraw calls nextFrame, which posts this again, forming a
     * loop of roughly 60 frames a second.
     */
    private final Runnable frameTick = () -> invalidate();
    private boolean shownNow = true;

    /**
     * Collaborators passed in by the constructor; the view only calls say, stop, arabicOk and play
     * on them.
     */
    private final Voice voice;
    private final Sfx sfx;
    private final SharedPreferences prefs;
    /**
     * One generator shared by particle emission, backdrop placement, round choice and cheer
     * selection.
     */
    private final Random rnd = new Random();

    // screen state
    private int screen = PICK;
    /**
     * Time of the last screen change; drives the fade-in wash, pick-card bobbing, the party key
     * lock and the party timers.
     */
    private long screenAt;
    private Alphabet alphabet = Alphabet.EN;
    /**
     * Index of the current letter in alphabet.letters; showLetter saves it under "idx_" plus the
     * alphabet key.
     */
    private int idx;
    /**
     * Indices of letters answered correctly in play; loaded by openLang and rewritten by saveStars
     * whenever a new index is added.
     */
    private final HashSet<Integer> stars = new HashSet<>();
    /**
     * letterAt restarts the learn-screen timeline, bounceAt starts the tile squash and mascot
     * cheer, and sparkled holds the letterAt for which the sparkle already fired so it fires once
     * per letter.
     */
    private long letterAt, bounceAt, sparkled;
    /**
     * streak counts correct picks since startPlay, and five of them lead to the party screen;
     * pickSel indexes PICKS on the pick screen.
     */
    private int streak, pickSel;
    /**
     * target is the letter index to find this round; sel is the highlighted balloon slot, 0 to 2.
     */
    private int target, sel;
    /**
     * Per-balloon slot arrays: the letter index shown, whether it was popped, and when it was last
     * picked wrongly (0 means never).
     */
    private final int[] options = new int[3];
    private final boolean[] popped = new boolean[3];
    private final long[] wrongAt = new long[3];
    /**
     * The current round counts as solved when rightAt > roundAt, since newRound sets rightAt to 0;
     * cheerAt makes the play mascot cheer and lastFrame gives the frame time step.
     */
    private long rightAt, cheerAt, roundAt, lastFrame;
    private long lastFirework;

    /**
     * View width divided by 1920, recomputed in onDraw; every helper multiplies design units by it
     * to get pixels.
     */
    private float scale = 1f;
    /**
     * paint serves text and strokes, fill serves shapes and gradients, emoji serves the picture
     * text; callers set style, colour and shader each time because they are shared.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emoji = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch geometry reused every frame; starPath writes its result into path, so path must be
     * drawn before the next starPath call.
     */
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final Path seg = new Path();

    /**
     * Intro line queued by showLetter for speakLater; speakNow removes the pending callback so the
     * queued line is not spoken later.
     */
    private String speakText;
    // delayed speech of the current letter's intro
    private final Runnable speakLater = () -> {
        // Reads alphabet.arabic when it runs, 650 ms after showLetter, not when it was queued.
        if (speakText != null) LettersView.this.voice.say(speakText, alphabet.arabic);
    };

    // particle pool
    private final float[] px = new float[MAXP], py = new float[MAXP];
    /**
     * Particle velocities in design units per second; y grows downward, so negative pvy means up.
     */
    private final float[] pvx = new float[MAXP], pvy = new float[MAXP];
    /**
     * Remaining life and starting life in seconds, used for fading, plus size in design units.
     */
    private final float[] plife = new float[MAXP], pmax = new float[MAXP], psize = new float[MAXP];
    /**
     * Rotation in degrees for confetti and star particles.
     */
    private final float[] prot = new float[MAXP];
    private final int[] pcol = new int[MAXP];
    private final int[] pkind = new int[MAXP];   // 0 circle, 1 star, 2 confetti
    /**
     * Entries 0 to particleCount-1 are live; emit appends at this index and stepParticles compacts
     * the live ones back to the front.
     */
    private int particleCount;

    /**
     * Twinkle entries hold {x, y, phase, speed}; bubble entries hold {x, y, radius, rise speed,
     * colour}, all in design units.
     */
    private final java.util.ArrayList<float[]> twinkles = new java.util.ArrayList<>();
    private final java.util.ArrayList<float[]> bubbles = new java.util.ArrayList<>();

    // glyph path baked once per letter; contours for trace animation
    private final Path glyphPath = new Path();
    /**
     * Index glyphPath was built for; -1 makes the next drawLearn rebuild it.
     */
    private int glyphFor = -1;
    /**
     * Contours of glyphPath with their lengths and total length, walked by drawLearn to trace the
     * outline progressively.
     */
    private final java.util.ArrayList<Path> contours = new java.util.ArrayList<>();
    private final java.util.ArrayList<Float> lens = new java.util.ArrayList<>();
    private float totalLen;

    // last counting item that already played its pop sound
    private int lastCountPop = -1;

    // ---- cached fonts ----
    private final Typeface EN_B, EN_M, AR_B, AR_X;

    /**
     * Builds the view: keeps collaborators, loads the four fonts, restores the pick selection and
     * scatters backdrop decorations.
     */
    public LettersView(Context c, Voice v, Sfx s, SharedPreferences p) {
        super(c);
        voice = v;
        sfx = s;
        prefs = p;
        // Focusable in both modes so the view can hold focus for remote-control key input.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(0xFF1A1440);

        // Each font falls back to bold sans-serif if its asset fails to load.
        EN_B = font(c, "Nohemi-Bold");
        EN_M = font(c, "Nohemi-Medium");
        AR_B = font(c, "Tajawal-Bold");
        AR_X = font(c, "Tajawal-ExtraBold");

        String lang = p.getString("lang", "en");
        // Maps the saved language key to a PICKS index; any other value, including the default
        // "en", selects 0.
        pickSel = "ar".equals(lang) ? 1 : "num_en".equals(lang) ? 2 : "num_ar".equals(lang) ? 3 : 0;

        // random ambient twinkles and bubbles on the 1920x1080 grid
        for (int i = 0; i < 60; i++)
            twinkles.add(new float[]{rnd.nextFloat() * 1920, rnd.nextFloat() * 1080,
                    rnd.nextFloat() * 6.28f, 1.2f + rnd.nextFloat() * 2.4f});
        // The bubble colour is stored in a float; a colour with FF alpha is an int between -2^24
        // and -1 (0xFFFF6B6B is -38037), which a float holds exactly, so the later (int) cast
        // returns the same colour.
        for (int i = 0; i < 8; i++)
            bubbles.add(new float[]{rnd.nextFloat() * 1920, rnd.nextFloat() * 1080,
                    30 + rnd.nextFloat() * 70, 8 + rnd.nextFloat() * 18, CANDY[i % CANDY.length]});

        // Starts the fade-in wash from this moment.
        screenAt = System.currentTimeMillis();
        // Speaks the game title 900 ms after construction.
        postDelayed(() -> voice.say("Letters", false), 900L);
    }

    // ================= frame pump & input =================

    void nextFrame(long ms) {
        // Removing first keeps at most one frame tick pending, even when onDraw also runs for
        // other invalidations.
        removeCallbacks(frameTick);
        // Only schedules while the window is visible and attached, so the frame loop stops on its
        // own when hidden and onWindowVisibilityChanged restarts it.
        if (getWindowVisibility() == VISIBLE && isAttachedToWindow())
            postDelayed(frameTick, ms);
    }

    @Override
    protected void onWindowVisibilityChanged(int v) {
        super.onWindowVisibilityChanged(v);
        shownNow = v == VISIBLE;
        if (shownNow) invalidate();
        else removeCallbacks(frameTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops pending frame and speech callbacks before detaching.
        removeCallbacks(frameTick);
        removeCallbacks(speakLater);
        super.onDetachedFromWindow();
    }

    /**
     * Loads "fonts/<name>.ttf" from assets; any exception returns bold sans-serif instead.
     */
    private static Typeface font(Context c, String name) {
        try {
            return Typeface.createFromAsset(c.getAssets(), "fonts/" + name + ".ttf");
        } catch (Exception e) {
            return Typeface.create("sans-serif", Typeface.BOLD);
        }
    }

    /** Remote/keys; returns whether the key was used. */
    public boolean onKey(int code) {
        long now = System.currentTimeMillis();
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A
                || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_SPACE;
        boolean left = code == KeyEvent.KEYCODE_DPAD_LEFT;
        boolean right = code == KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean up = code == KeyEvent.KEYCODE_DPAD_UP;
        boolean down = code == KeyEvent.KEYCODE_DPAD_DOWN;
        if (!ok && !left && !right && !up && !down) return false;
        switch (screen) {
            case PICK:
                if (ok) openLang(PICKS[pickSel]);
                else if (left || right) {
                    // Clamps without wrapping: at the first or last card the press changes nothing
                    // and plays no sound.
                    int n = Math.max(0, Math.min(PICKS.length - 1, pickSel + (right ? 1 : -1)));
                    if (n != pickSel) {
                        pickSel = n;
                        sfx.play(Sfx.TAP, 0.6f);
                        // Odd indices name the Arabic choices, so they are spoken with the Arabic
                        // flag.
                        voice.say(PICK_SAY[n], n % 2 == 1);
                    }
                }
                return true;
            case LEARN:
                if (left || right) {
                    // In an Arabic alphabet the strip is laid out right to left, so right ^ arabic
                    // reverses the arrows: with idx 3, right goes to 2 and left to 4.
                    int n = Math.max(0, Math.min(alphabet.letters.length - 1, idx + (right ^ alphabet.arabic ? 1 : -1)));
                    if (n != idx) {
                        idx = n;
                        showLetter();
                        sfx.play(Sfx.WHOOSH, 0.5f);
                    } else {
                        bounceAt = now;
                        sfx.play(Sfx.BOING, 0.5f);
                    }
                } else if (ok) {
                    bounceAt = now;
                    sfx.play(Sfx.SPARKLE, 0.7f);
                    burstAtTile(26);
                    // speakNow also cancels any still-pending delayed intro so the intro is not
                    // spoken twice.
                    speakNow(alphabet.intro(cur()));
                } else if (down) startPlay();
                else if (up) {
                    screen = PICK;
                    screenAt = now;
                    voice.stop();
                }
                return true;
            case PLAY:
                // After a correct pick keys are ignored for 1700 ms, just under the 1800 ms before
                // the next round or the party starts.
                if (rightAt > roundAt && now - rightAt < 1700) return true; // lock during celebration
                if (left || right) {
                    int n = sel;
                    // Right adds 1 and left adds 2, which is -1 modulo 3; popped slots are skipped
                    // and the loop stops if it comes back to sel. Example: sel 1, right, slot 2
                    // popped gives 2, then 0.
                    do n = (n + (right ? 1 : 2)) % 3; while (popped[n] && n != sel);
                    if (n != sel) {
                        sel = n;
                        sfx.play(Sfx.TAP, 0.55f);
                    }
                } else if (ok) choose(sel);
                else if (up) backToLearn();
                return true;
            case PARTY:
                // Confirm is ignored for the first 1500 ms, matching when drawParty shows the
                // "Keep learning" hint.
                if (ok && now - screenAt > 1500) backToLearn();
                return true;
        }
        return false;
    }

    /**
     * Handles the back action: play and party return to learn, learn returns to pick, and on pick
     * it returns false so the caller can handle it.
     */
    public boolean back() {
        if (screen == PLAY || screen == PARTY) {
            backToLearn();
            return true;
        }
        if (screen == LEARN) {
            screen = PICK;
            screenAt = System.currentTimeMillis();
            voice.stop();
            return true;
        }
        return false;
    }

    private Alphabet.Letter cur() { return alphabet.letters[idx]; }

    /**
     * Switches to an alphabet: saves the language, restores its saved index clamped to the last
     * letter (a saved 30 with 26 letters gives 25) and reloads its stars.
     */
    private void openLang(Alphabet a) {
        alphabet = a;
        prefs.edit().putString("lang", a.key).apply();
        idx = Math.min(prefs.getInt("idx_" + a.key, 0), a.letters.length - 1);
        stars.clear();
        // The saved list ends with a comma, so split yields empty pieces that the length check
        // skips; unparsable pieces are ignored.
        for (String s : prefs.getString("stars_" + a.key, "").split(","))
            if (s.length() > 0) try { stars.add(Integer.parseInt(s)); } catch (Exception ignored) {}
        screen = LEARN;
        screenAt = System.currentTimeMillis();
        sfx.play(Sfx.CHIME, 0.6f);
        showLetter();
    }

    /**
     * Restarts the learn timeline for the current letter, forces a glyph rebuild, saves the index
     * and queues its intro 650 ms later, replacing any intro still pending.
     */
    private void showLetter() {
        letterAt = System.currentTimeMillis();
        glyphFor = -1;
        prefs.edit().putInt("idx_" + alphabet.key, idx).apply();
        removeCallbacks(speakLater);
        speakText = alphabet.intro(cur());
        postDelayed(speakLater, 650L);
        // Lets the counting animation of the new number play its tap sounds again.
        lastCountPop = -1;
    }

    /**
     * Speaks immediately after cancelling the queued intro so the two do not overlap.
     */
    private void speakNow(String s) {
        removeCallbacks(speakLater);
        voice.say(s, alphabet.arabic);
    }

    private void backToLearn() {
        screen = LEARN;
        screenAt = System.currentTimeMillis();
        showLetter();
    }

    /**
     * Starts play with a fresh streak; the first round targets the letter currently being learned.
     */
    private void startPlay() {
        screen = PLAY;
        screenAt = System.currentTimeMillis();
        streak = 0;
        newRound(idx);
    }

    /**
     * A negative t picks a target within ±3 of idx; decoys come from within ±4 and ±6 of the
     * target and are redrawn until all three differ, which can only finish when the alphabet has
     * at least three letters.
     */
    private void newRound(int t) {
        int n = alphabet.letters.length;
        target = t >= 0 ? t : nearby(idx, 3);
        int a = nearby(target, 4);
        while (a == target) a = nearby(target, 4);
        int b = nearby(target, 6);
        while (b == target || b == a) b = nearby(target, 6);
        int[] o = {target, a, b};
        // Fisher-Yates shuffle over the three slots, so the answer can land in any of them.
        for (int i = 2; i > 0; i--) { // shuffle the three options
            int j = rnd.nextInt(i + 1);
            int tmp = o[i];
            o[i] = o[j];
            o[j] = tmp;
        }
        System.arraycopy(o, 0, options, 0, 3);
        for (int i = 0; i < 3; i++) {
            popped[i] = false;
            wrongAt[i] = 0;
        }
        // Starts with the middle balloon highlighted.
        sel = 1;
        roundAt = System.currentTimeMillis();
        // Zero keeps rightAt <= roundAt, marking the round unsolved for input locks, highlighting
        // and balloon motion.
        rightAt = 0;
        if (n > 0) speakNow(alphabet.find(alphabet.letters[target]));
    }

    /**
     * Draws uniformly in [center-range, center+range] and clamps to the alphabet, so edge indices
     * are favoured: with center 1 and range 4, the raw values -3..0 all become 0, a 4 in 9 chance.
     */
    private int nearby(int center, int range) {
        return Math.max(0, Math.min(alphabet.letters.length - 1, center + rnd.nextInt(range * 2 + 1) - range));
    }

    /**
     * Popped slots are ignored. A right pick pops the balloon, bursts particles, awards a star,
     * cheers and after 1800 ms starts the next round or the party at five in a row; a wrong pick
     * shakes the balloon and repeats the prompt without resetting the streak.
     */
    private void choose(int i) {
        long now = System.currentTimeMillis();
        if (popped[i]) return;
        if (options[i] == target) {
            popped[i] = true;
            rightAt = now;
            cheerAt = now;
            streak++;
            sfx.play(Sfx.POP, 0.9f);
            postDelayed(() -> sfx.play(Sfx.CHIME, 0.7f), 120L);
            float[] c = balloonCenter(i, now);
            emit(c[0], c[1], 70, 2, 900, balloonColor(i));
            emit(c[0], c[1], 24, 1, 600, GOLD);
            // add returns true only for a new index, so prefs are written only when the star set
            // grows.
            if (stars.add(target)) saveStars();
            speakNow(alphabet.cheer(rnd.nextInt(5)));
            postDelayed(() -> {
                // The user may have left play during the 1800 ms wait, in which case nothing
                // happens.
                if (screen != PLAY) return;
                if (streak >= 5) {
                    screen = PARTY;
                    screenAt = System.currentTimeMillis();
                    sfx.play(Sfx.SPARKLE, 0.9f);
                    speakNow(alphabet.bigCheer());
                } else newRound(-1);
            }, 1800L);
        } else {
            wrongAt[i] = now;
            sfx.play(Sfx.BOING, 0.7f);
            speakNow(alphabet.tryAgain() + " " + alphabet.find(alphabet.letters[target]));
        }
    }

    /**
     * Writes the star set as "3,7,"-style text with a trailing comma, in HashSet iteration order,
     * which openLang parses back.
     */
    private void saveStars() {
        StringBuilder b = new StringBuilder();
        for (int s : stars) b.append(s).append(',');
        prefs.edit().putString("stars_" + alphabet.key, b.toString()).apply();
    }

    // ================= particles =================
    private void emit(float x, float y, int n, int kind, float power, int color) {
        for (int i = 0; i < n && particleCount < MAXP; i++) {
            int k = particleCount++;
            double a = rnd.nextDouble() * Math.PI * 2;
            float s = power * (0.35f + rnd.nextFloat() * 0.65f);
            px[k] = x;
            py[k] = y;
            pvx[k] = (float) Math.cos(a) * s;
            // Subtracting 0.35 of power makes bursts lean upward, since screen y grows downward.
            pvy[k] = (float) Math.sin(a) * s - power * 0.35f; // upward bias
            // Life is 0.9 to 1.8 seconds, kept in both plife and pmax so the fade can use the
            // ratio.
            pmax[k] = 0.9f + rnd.nextFloat() * 0.9f;
            plife[k] = pmax[k];
            // Sizes in design units: confetti 10 to 22, stars 12 to 26, circles 5 to 17.
            psize[k] = kind == 2 ? 10 + rnd.nextFloat() * 12 : kind == 1 ? 12 + rnd.nextFloat() * 14 : 5 + rnd.nextFloat() * 8;
            prot[k] = rnd.nextFloat() * 360;
            // Half of confetti pieces take a random candy colour; everything else uses the
            // requested colour.
            pcol[k] = (kind == 2 && rnd.nextBoolean()) ? CANDY[rnd.nextInt(CANDY.length)] : color;
            pkind[k] = kind;
        }
    }

    // moves the living particles and packs them to the front, keeping their order
    private void stepParticles(float dt) {
        int live = 0;
        for (int i = 0; i < particleCount; i++) {
            plife[i] -= dt;
            if (plife[i] <= 0) continue;
            // Gravity of 900 units/s² for confetti and 500 for the rest, then drag; at dt 0.016
            // horizontal speed is multiplied by 0.9808.
            pvy[i] += (pkind[i] == 2 ? 900 : 500) * dt;
            pvx[i] *= (1f - 1.2f * dt);
            pvy[i] *= (1f - 0.6f * dt);
            px[i] += pvx[i] * dt;
            py[i] += pvy[i] * dt;
            prot[i] += 360 * dt;
            // Copies only when a dead particle has opened a gap, so all ten arrays stay aligned
            // per index.
            if (live != i) {
                px[live] = px[i];
                py[live] = py[i];
                pvx[live] = pvx[i];
                pvy[live] = pvy[i];
                plife[live] = plife[i];
                pmax[live] = pmax[i];
                psize[live] = psize[i];
                prot[live] = prot[i];
                pcol[live] = pcol[i];
                pkind[live] = pkind[i];
            }
            live++;
        }
        particleCount = live;
    }

    private void drawParticles(Canvas c) {
        fill.setStyle(Paint.Style.FILL);
        for (int i = 0; i < particleCount; i++) {
            // Fully opaque until life drops below 1/1.6 of its maximum, then fading linearly: life
            // 0.3 of max 1.0 gives alpha factor 0.48.
            float f = Math.min(1, plife[i] / pmax[i] * 1.6f);
            fill.setColor(alpha(pcol[i], f));
            float x = px[i] * scale, y = py[i] * scale, s = psize[i] * scale;
            int kind = pkind[i];
            if (kind == 2) {
                c.save();
                c.rotate(prot[i], x, y);
                // Confetti is a rectangle s wide and 0.6 s tall, rotated about its centre.
                c.drawRect(x - s / 2, y - s * 0.3f, x + s / 2, y + s * 0.3f, fill);
                c.restore();
            } else if (kind == 1) {
                starPath(x, y, s, s * 0.42f, prot[i]);
                c.drawPath(path, fill);
            } else {
                c.drawCircle(x, y, s, fill);
            }
        }
    }

    /** Fills {@link #path} with a 5-point star (caller draws it). */
    private void starPath(float cx, float cy, float ro, float ri, float rot) {
        path.reset();
        double a0 = Math.toRadians(rot) - Math.PI / 2;
        for (int i = 0; i < 10; i++) {
            double a = a0 + i * Math.PI / 5;
            float r = i % 2 == 0 ? ro : ri;
            float x = cx + (float) Math.cos(a) * r, y = cy + (float) Math.sin(a) * r;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
    }

    // ================= frame =================
    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // Before layout the width is 0; this pass returns before nextFrame, so it schedules no
        // tick.
        if (w == 0) return;
        scale = w / 1920f;
        long now = System.currentTimeMillis();
        // The first frame assumes 16 ms, and later steps are capped at 50 ms so a stall does not
        // fling particles or bubbles.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;

        backdrop(c, w, h, now, dt);

        switch (screen) {
            case PICK: drawPick(c, now); break;
            case LEARN: drawLearn(c, now); break;
            case PLAY: drawPlay(c, now); break;
            case PARTY: drawParty(c, now, dt); break;
        }
        stepParticles(dt);
        drawParticles(c);

        // screen crossfade: fade a dark wash away on enter
        float inA = 1 - Math.min(1, (now - screenAt) / 350f);
        if (inA > 0) {
            fill.setColor(alpha(0xFF1A1440, inA));
            c.drawRect(0, 0, w, h, fill);
        }
        nextFrame(16L);
    }

    /**
     * Cached backdrop of the static gradient and glow blobs, rebuilt only when the view size
     * changes.
     */
    private Bitmap sky;

    private void backdrop(Canvas c, int w, int h, long now, float dt) {
        if (sky == null || sky.getWidth() != w || sky.getHeight() != h) {
            if (sky != null) sky.recycle();
            // RGB_565 has no alpha channel, which suits this fully opaque background.
            sky = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas s = new Canvas(sky);
            fill.setColor(INK);
            // The opaque paint colour lets the shader draw at full strength, since the paint's
            // alpha also applies to shaded draws.
            fill.setShader(new LinearGradient(0, 0, w * 0.4f, h,
                    new int[]{0xFF2A1E6E, 0xFF22185A, 0xFF120E35}, null, Shader.TileMode.CLAMP));
            s.drawRect(0, 0, w, h, fill);
            blob(s, w * 0.12f, h * 0.15f, w * 0.35f, 0x40FF6B9E);
            blob(s, w * 0.9f, h * 0.2f, w * 0.3f, 0x384CC9F0);
            blob(s, w * 0.75f, h * 1.05f, w * 0.45f, 0x309B5DE5);
            blob(s, w * 0.2f, h * 1.0f, w * 0.3f, 0x283DDC97);
            // Clears the shader because fill is shared with every later draw.
            fill.setShader(null);
        }
        c.drawBitmap(sky, 0, 0, null);

        double tt = now / 1000.0;
        fill.setStyle(Paint.Style.FILL);
        for (float[] b : bubbles) {
            // Bubbles rise b[3] design units per second; once fully above the top they restart
            // below the bottom at a new random x.
            b[1] -= b[3] * dt;
            if (b[1] < -b[2]) {
                b[1] = 1080 + b[2];
                b[0] = rnd.nextFloat() * 1920;
            }
            // Horizontal sway of ±30 units, phased by the bubble's radius.
            float bx = (b[0] + (float) Math.sin(tt * 0.4 + b[2]) * 30) * scale, by = b[1] * scale;
            fill.setColor(alpha((int) b[4], 0.10f));
            c.drawCircle(bx, by, b[2] * scale, fill);
            fill.setColor(alpha(0xFFFFFFFF, 0.10f));
            c.drawCircle(bx - b[2] * 0.35f * scale, by - b[2] * 0.35f * scale, b[2] * 0.18f * scale, fill);
        }
        for (float[] t : twinkles) {
            // Twinkle opacity swings between 0.25 and 0.80 at each twinkle's own speed and phase.
            float a = 0.25f + 0.55f * (0.5f + 0.5f * (float) Math.sin(tt * t[3] + t[2]));
            fill.setColor(alpha(0xFFFFF4D6, a));
            c.drawCircle(t[0] * scale, t[1] * scale, 2.2f * scale, fill);
        }
    }

    /**
     * Radial glow from col at the centre to the same RGB at zero alpha at radius r.
     */
    private void blob(Canvas c, float cx, float cy, float r, int col) {
        fill.setColor(INK);
        fill.setShader(new RadialGradient(cx, cy, r, new int[]{col, col & 0xFFFFFF},
                null, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, fill);
    }

    // ================= pick screen =================
    private void drawPick(Canvas c, long now) {
        float s = scale;
        float in = (now - screenAt) / 1000f;
        text(c, "Letters", 960, 200, 120, EN_B, INK, Paint.Align.CENTER);
        text(c, "حروف", 960, 300, 96, AR_X, GOLD, Paint.Align.CENTER);

        String[] icons = {"Abc", "أ ب ت", "123", "١٢٣"};
        String[] names = {"Letters", "الحروف", "Numbers", "الأرقام"};
        int[][] grads = {{0xFFFF6B6B, 0xFFFFB347}, {0xFF3DDC97, 0xFF4CC9F0}, {0xFF9B5DE5, 0xFFF15BB5}, {0xFFFFC23C, 0xFFFF8E4F}};
        for (int i = 0; i < 4; i++) {
            boolean on = i == pickSel;
            float cx = 300 + i * 440, cy = 640 + (float) Math.sin(in * 1.6 + i * 1.7) * 10;
            float st = on ? 1.08f : 0.94f;
            float cw = 190 * st, ch = 175 * st;
            // shadow
            fill.setShader(null);
            fill.setColor(0x55000000);
            // Shadow is the card shape shifted by 10 right and 24 down.
            rect.set((cx - cw + 10) * s, (cy - ch + 24) * s, (cx + cw + 10) * s, (cy + ch + 24) * s);
            c.drawRoundRect(rect, 64 * s, 64 * s, fill);
            int c1 = grads[i][0], c2 = grads[i][1];
            rect.set((cx - cw) * s, (cy - ch) * s, (cx + cw) * s, (cy + ch) * s);
            fill.setColor(INK);
            fill.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                    on ? c1 : dim(c1), on ? c2 : dim(c2), Shader.TileMode.CLAMP));
            c.drawRoundRect(rect, 64 * s, 64 * s, fill);
            fill.setShader(null);
            if (on) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(8 * s);
                paint.setColor(INK);
                c.drawRoundRect(rect, 64 * s, 64 * s, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            boolean ar = i % 2 == 1;
            text(c, icons[i], cx, cy + (ar ? 44 : 38) * st, (ar ? 120 : 130) * st,
                    ar ? AR_X : EN_B, INK, Paint.Align.CENTER);
            text(c, names[i], cx, cy + ch + 76, 40, ar ? AR_B : EN_M, on ? INK : FAINT, Paint.Align.CENTER);
        }
        // The mascot looks left for the letter picks and right for the number picks, and cheers
        // for the first 1.5 s and then in alternating 3-second spans.
        mascot(c, 1420, 200, 70, now, pickSel < 2 ? -1 : 1, 0.2f, now - screenAt < 1500
                || (now / 3000) % 2 == 0);
        text(c, "◀ ▶  Choose      OK  Start", 960, 1030, 24, EN_M, FAINT, Paint.Align.CENTER);
    }

    // ================= learn screen =================
    // bakes the current letter into glyphPath, fitted into the tile, and splits it into contours
    private void buildGlyph(float cx, float cy) {
        Alphabet.Letter L = cur();
        glyphPath.reset();
        paint.setTypeface(alphabet.arabic ? AR_X : EN_B);
        paint.setTextSize(420 * scale);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setLetterSpacing(0);
        Path big = new Path();
        // Text path laid out with its baseline at the origin; the transform below recentres it.
        paint.getTextPath(L.glyph, 0, L.glyph.length(), 0, 0, big);
        glyphPath.addPath(big);
        if (!alphabet.arabic && L.small.length() > 0) {
            RectF bb = new RectF();
            big.computeBounds(bb, true);
            Path small = new Path();
            paint.setTextSize(250 * scale);
            // The small form is placed 36 units to the right of the big glyph's bounds.
            paint.getTextPath(L.small, 0, L.small.length(), bb.right + 36 * scale, 0, small);
            glyphPath.addPath(small);
        }
        RectF box = new RectF();
        glyphPath.computeBounds(box, true);
        float k = Math.min(1, Math.min(440 * scale / Math.max(1, box.width()), 420 * scale / Math.max(1, box.height())));
        Matrix m = new Matrix();
        m.postTranslate(-box.centerX(), -box.centerY());
        m.postScale(k, k);
        m.postTranslate(cx * scale, cy * scale);
        glyphPath.transform(m);
        contours.clear();
        lens.clear();
        totalLen = 0;
        PathMeasure pm = new PathMeasure(glyphPath, false);
        // do-while because PathMeasure starts on the first contour; contours of 2 px or less are
        // skipped.
        do {
            float len = pm.getLength();
            if (len > 2) {
                Path part = new Path();
                pm.getSegment(0, len, part, true);
                contours.add(part);
                lens.add(len);
                totalLen += len;
            }
        } while (pm.nextContour());
        glyphFor = idx;
    }

    /**
     * t is seconds since showLetter: tile pops in over 0 to 0.55, picture over 0.35 to 0.95,
     * outline traced over 0.25 to 1.55, fill fades in over 1.35 to 1.75, word over 0.7 to 1.1.
     */
    private void drawLearn(Canvas c, long now) {
        float s = scale;
        Alphabet.Letter L = cur();
        boolean rtl = alphabet.arabic;
        int accent = CANDY[idx % CANDY.length];
        float t = (now - letterAt) / 1000f;
        // The tile sits left and the picture right for left-to-right alphabets, swapped for
        // Arabic.
        float tx = rtl ? 1330 : 590, wx = rtl ? 590 : 1330;

        text(c, alphabet.title(), 80, 96, 40, EN_B, INK, Paint.Align.LEFT);
        float tw = measure(alphabet.title(), 40, EN_B);
        chip(c, alphabet.langName(), 80 + tw + 26, 96, rtl ? AR_B : EN_M, accent);
        starCount(c, 1840, 96, stars.size(), alphabet.letters.length);

        // letter tile: bobs always, bounces on arrows, pops in on letter change
        float bob = (float) Math.sin(now / 700.0) * 10, nod = bounceT(now, 0.08f);
        float ty = 500 + bob;
        float pop = easeOutBack(Math.min(1, t / 0.55f));
        c.save();
        c.translate(tx * s, ty * s);
        // Widening by nod while shrinking height by nod squashes the tile about its own centre.
        c.scale(pop * (1 + nod), pop * (1 - nod));
        c.translate(-tx * s, -ty * s);
        fill.setColor(0x55000000);
        rect.set((tx - 300 + 12) * s, (ty - 300 + 30) * s, (tx + 300 + 12) * s, (ty + 300 + 30) * s);
        c.drawRoundRect(rect, 130 * s, 130 * s, fill);
        rect.set((tx - 300) * s, (ty - 300) * s, (tx + 300) * s, (ty + 300) * s);
        fill.setColor(INK);
        fill.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                lighten(accent), accent, Shader.TileMode.CLAMP));
        c.drawRoundRect(rect, 130 * s, 130 * s, fill);
        fill.setShader(null);
        fill.setColor(0x26FFFFFF);
        rect.set((tx - 270) * s, (ty - 280) * s, (tx + 270) * s, (ty - 120) * s);
        c.drawRoundRect(rect, 90 * s, 90 * s, fill);

        // Built at the unbobbed y 500; the translate by bob that follows moves the cached path
        // with the tile.
        if (glyphFor != idx) buildGlyph(tx, 500);
        c.translate(0, bob * s);
        // trace the outline, then fade in the fill
        float lenP = Math.max(0, Math.min(1, (t - 0.25f) / 1.3f));
        float fillP = Math.max(0, Math.min(1, (t - 1.35f) / 0.4f));
        fill.setColor(alpha(INK, fillP));
        c.drawPath(glyphPath, fill);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(alpha(INK, 1f - fillP * 0.6f));
        paint.setStrokeWidth(9 * s);
        // With totalLen 3000 and lenP 0.5, 1500 units are drawn: whole contours while they fit,
        // then part of the next, whose end becomes the glowing head.
        float budget = lenP * totalLen;
        float hx = -1, hy = -1;
        boolean head = false;
        for (int i = 0; i < contours.size() && budget > 0; i++) {
            float cl = lens.get(i);
            float take = Math.min(cl, budget);
            if (take >= cl) {
                c.drawPath(contours.get(i), paint);
            } else {
                seg.reset();
                PathMeasure pm = new PathMeasure(contours.get(i), false);
                pm.getSegment(0, take, seg, true);
                c.drawPath(seg, paint);
                float[] pos = new float[2];
                pm.getPosTan(take, pos, null);
                hx = pos[0];
                hy = pos[1];
                head = true;
            }
            budget -= take;
        }
        paint.setStyle(Paint.Style.FILL);
        if (head) {
            fill.setColor(0xFFFFF4D6);
            c.drawCircle(hx, hy, 14 * s, fill);
            // One frame in three drops a gold star at the head, dividing by s to get back to
            // design units.
            if (rnd.nextInt(3) == 0) emit(hx / s, hy / s, 1, 1, 120, GOLD);
        }
        c.restore();
        // Fires once per letter when the fill starts appearing.
        if (t > 1.35f && sparkled != letterAt) {
            sparkled = letterAt;
            sfx.play(Sfx.SPARKLE, 0.45f);
            burstAtTile(18);
        }

        // picture balloon
        float picY = 450 + (float) Math.sin(now / 800.0 + 1) * 12;
        float bp = easeOutBack(Math.max(0, Math.min(1, (t - 0.35f) / 0.6f)));
        c.save();
        c.translate(wx * s, picY * s);
        c.scale(bp, bp);
        fill.setColor(0x40000000);
        c.drawCircle(10 * s, 26 * s, 230 * s, fill);
        fill.setColor(INK);
        fill.setShader(new RadialGradient(-60 * s, -80 * s, 300 * s, 0xFFFFFBF2, 0xFFF4E6CF, Shader.TileMode.CLAMP));
        c.drawCircle(0, 0, 230 * s, fill);
        fill.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10 * s);
        paint.setColor(accent);
        c.drawCircle(0, 0, 230 * s, paint);
        paint.setStyle(Paint.Style.FILL);
        // Rocks the picture ±4 degrees.
        c.rotate((float) Math.sin(now / 260.0) * 4);
        // Number alphabets show idx + 1 copies of the picture instead of one large one.
        if (alphabet.numbers) drawCount(c, idx + 1, L.pic, t);
        else {
            emoji.setTextSize(250 * s);
            emoji.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = emoji.getFontMetrics();
            // Shifting by -(ascent + descent)/2 centres the glyph vertically on the balloon.
            c.drawText(L.pic, 0, -(fm.ascent + fm.descent) / 2, emoji);
        }
        c.restore();

        float wf = Math.max(0, Math.min(1, (t - 0.7f) / 0.4f));
        if (rtl) text(c, L.word, wx, 820, 104, AR_X, alpha(INK, wf), Paint.Align.CENTER);
        else if (alphabet.numbers) text(c, L.word, wx, 820, 100, EN_B, alpha(INK, wf), Paint.Align.CENTER);
        else wordWithLetter(c, L.word, L.glyph, wx, 820, 100, accent, wf);

        // The mascot cheers for 900 ms after a bounce.
        mascot(c, rtl ? tx - 250 : tx + 250, ty - 290, 62, now, rtl ? -1 : 1, 0.3f, now - bounceAt < 900);

        int n = alphabet.letters.length;
        // Letters are spaced 1720/n apart and centred on 960: with 26 letters the spacing is about
        // 66.15 and the first sits at about 133; Arabic mirrors the positions.
        float spacing = 1720f / n, sx0 = 960 - (n - 1) * spacing / 2f;
        for (int i = 0; i < n; i++) {
            float x = rtl ? 1920 - sx0 - i * spacing : sx0 + i * spacing;
            boolean on = i == idx;
            if (on) {
                fill.setColor(accent);
                c.drawCircle(x * s, 976 * s, 28 * s, fill);
            }
            text(c, alphabet.letters[i].glyph, x, 990 + (rtl ? 4 : 0), on ? 34 : 28,
                    rtl ? AR_B : EN_B, on ? INK : stars.contains(i) ? SOFT : FAINT, Paint.Align.CENTER);
            if (stars.contains(i)) {
                fill.setColor(GOLD);
                starPath(x * s, (990 - 56) * s, 9 * s, 4 * s, 0);
                c.drawPath(path, fill);
            }
        }

        // Adds a note to the hint when the voice reports no Arabic support.
        String hint = rtl && !voice.arabicOk
                ? "Arabic voice isn't installed on this TV yet  ·  ◀ ▶  Letters      OK  Hear it again      ▼  Play balloon pop"
                : "◀ ▶  Letters      OK  Hear it again      ▼  Play balloon pop";
        text(c, hint, 960, 1052, 22, EN_M, FAINT, Paint.Align.CENTER);
    }

    /**
     * Layout index is clamped to 0..9, so counts above 10 use the 10 layout. reveal = floor((t -
     * 0.9)/0.62) + 1: at t 2.2 it is 3, at t 0.5 it is 0.
     */
    private void drawCount(Canvas c, int n, String e, float t) {
        int[] row = ROWS[Math.max(0, Math.min(9, n - 1))];
        float sz = n <= 2 ? 150 : n <= 4 ? 118 : n <= 6 ? 100 : 82;
        float gx = sz * 1.08f, gy = sz * 1.1f;
        float y0 = -(row.length - 1) * gy / 2;
        emoji.setTextAlign(Paint.Align.CENTER);
        // staggered pop-in, one count every 0.62s after the reveal
        int shown = 0;
        float lt = t - 0.9f;
        int reveal = (int) Math.max(0, Math.floor(lt / 0.62f) + 1);
        for (int r = 0; r < row.length; r++) {
            float x0 = -(row[r] - 1) * gx / 2;
            for (int g = 0; g < row[r]; g++) {
                // Returning stops drawing at the first item not yet revealed, which ends both
                // loops.
                if (shown >= reveal) return;
                float grow = lt - shown * 0.62f;
                float pop = easeOutBack(Math.min(1, grow / 0.35f));
                emoji.setTextSize(sz * scale * pop);
                Paint.FontMetrics fm = emoji.getFontMetrics();
                c.drawText(e, (x0 + g * gx) * scale, (y0 + r * gy) * scale - (fm.ascent + fm.descent) / 2, emoji);
                // Taps once for the newest item during its first 50 ms; lastCountPop stops repeats
                // on later frames.
                if (grow < 0.05f && shown == reveal - 1 && lastCountPop != shown) {
                    lastCountPop = shown;
                    sfx.play(Sfx.TAP, 0.5f);
                }
                shown++;
            }
        }
    }

    /**
     * Scatters n single star particles within ±260 units of the tile centre, alternating gold and
     * white.
     */
    private void burstAtTile(int n) {
        float tx = alphabet.arabic ? 1330 : 590;
        for (int i = 0; i < n; i++)
            emit(tx + (rnd.nextFloat() - 0.5f) * 520, 500 + (rnd.nextFloat() - 0.5f) * 520, 1, 1, 260,
                    i % 2 == 0 ? GOLD : INK);
    }

    /** Draws the word one character at a time, lighting up those that match the letter. */
    private void wordWithLetter(Canvas c, String word, String letter, float cx, float top,
                                float size, int accent, float f) {
        float x = cx - measure(word, size, EN_B) / 2;
        for (int i = 0; i < word.length(); i++) {
            String ch = word.substring(i, i + 1);
            boolean hit = ch.equalsIgnoreCase(letter);
            text(c, ch, x, top, size, EN_B, alpha(hit ? accent : INK, f), Paint.Align.LEFT);
            x += measure(ch, size, EN_B);
        }
    }

    // ================= play screen =================
    private float[] balloonCenter(int i, long now) {
        float cx = 480 + i * 480, bc = 600 + (float) Math.sin(now / 900.0 + i * 2.1) * 24;
        long wa = wrongAt[i];
        // A wrong pick shakes the balloon by sin(40k)·22·(1-k), fading to nothing over 600 ms.
        if (wa > 0 && now - wa < 600) {
            float k = (now - wa) / 600f;
            cx += (float) Math.sin(k * 40) * 22 * (1 - k);
        }
        // Balloons left after a solved round rise 600·seconds² units: 600 after one second.
        if (rightAt > roundAt && !popped[i])              // the others float away after a right pick
            bc -= (float) Math.pow((now - rightAt) / 1000.0, 2) * 600;
        // For 700 ms after roundAt balloons rise from 700 units below; easeOutBack overshoots
        // slightly before settling.
        bc += (1 - easeOutBack(Math.min(1, (now - roundAt) / 700f))) * 700; // rise in
        return new float[]{cx, bc};
    }

    /**
     * Colour from the letter index plus twice the slot, modulo seven: letter 5 in slot 2 gives (5
     * + 4) % 7 = 2.
     */
    private int balloonColor(int i) {
        return CANDY[(options[i] + i * 2) % CANDY.length];
    }

    /**
     * Draws the prompt bubble, five streak dots and the unpopped balloons, each with string, knot,
     * highlight and letter; the highlighted balloon is enlarged and gets a glow and pointer.
     */
    private void drawPlay(Canvas c, long now) {
        float s = scale;
        boolean rtl = alphabet.arabic;
        Alphabet.Letter target = alphabet.letters[this.target];
        rect.set(700 * s, 90 * s, 1220 * s, 250 * s);
        fill.setColor(0x33FFFFFF);
        c.drawRoundRect(rect, 80 * s, 80 * s, fill);
        text(c, rtl ? "أين" : "Find", rtl ? 1060 : 860, 196, 64, rtl ? AR_X : EN_B, INK, Paint.Align.CENTER);
        int accent = CANDY[this.target % CANDY.length];
        float pulse = 1 + (float) Math.sin(now / 220.0) * 0.05f;
        float tx = rtl ? 870 : 1050;
        fill.setColor(accent);
        c.drawCircle(tx * s, 170 * s, 66 * pulse * s, fill);
        text(c, target.glyph, tx, 200 + (rtl ? 6 : 0), 92, rtl ? AR_X : EN_B, INK, Paint.Align.CENTER);
        // streak progress
        for (int i = 0; i < 5; i++) {
            float x = 1600 + i * 54;
            fill.setColor(i < streak ? CANDY[i % CANDY.length] : 0x33FFFFFF);
            rect.set((x - 16) * s, 150 * s, (x + 16) * s, 192 * s);
            c.drawOval(rect, fill);
        }

        for (int i = 0; i < 3; i++) {
            if (popped[i]) continue;
            float[] p = balloonCenter(i, now);
            float bx = p[0], by = p[1];
            // Highlighting is only shown while the round is unsolved.
            boolean hot = i == sel && rightAt <= roundAt;
            float wob = hot ? 1.1f + (float) Math.sin(now / 160.0) * 0.02f : 0.95f;
            int col = balloonColor(i);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3 * s);
            paint.setColor(0x99FFFFFF);
            path.reset();
            path.moveTo(bx * s, (by + 180 * wob) * s);
            path.cubicTo((bx + 30) * s, (by + 260) * s, (bx - 30) * s, (by + 340) * s, (bx + 10) * s, (by + 430) * s);
            c.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);

            if (hot) {
                fill.setColor(INK);
                fill.setShader(new RadialGradient(bx * s, by * s, 240 * s, alpha(col, 0.55f),
                        col & 0xFFFFFF, Shader.TileMode.CLAMP));
                c.drawCircle(bx * s, by * s, 240 * s, fill);
                fill.setShader(null);
            }
            // Balloon body is 300 by 350 units, scaled by wob.
            rect.set((bx - 150 * wob) * s, (by - 175 * wob) * s, (bx + 150 * wob) * s, (by + 175 * wob) * s);
            fill.setColor(INK);
            fill.setShader(new RadialGradient((bx - 50 * wob) * s, (by - 70 * wob) * s, 260 * wob * s,
                    lighten(col), col, Shader.TileMode.CLAMP));
            c.drawOval(rect, fill);
            fill.setShader(null);
            // Knot triangle at the balloon's bottom.
            path.reset();
            path.moveTo((bx - 16) * s, (by + 186 * wob) * s);
            path.lineTo((bx + 16) * s, (by + 186 * wob) * s);
            path.lineTo(bx * s, (by + 170 * wob) * s);
            path.close();
            fill.setColor(col);
            c.drawPath(path, fill);
            fill.setColor(0x55FFFFFF);
            rect.set((bx - 105 * wob) * s, (by - 135 * wob) * s, (bx - 55 * wob) * s, (by - 60 * wob) * s);
            c.drawOval(rect, fill);
            text(c, alphabet.letters[options[i]].glyph, bx, by + (rtl ? 70 : 62) * wob,
                    190 * wob, rtl ? AR_X : EN_B, INK, Paint.Align.CENTER);
            // Pointer arrow under the highlighted balloon's string.
            if (hot) {
                fill.setColor(INK);
                path.reset();
                path.moveTo((bx - 22) * s, (by + 500) * s);
                path.lineTo((bx + 22) * s, (by + 500) * s);
                path.lineTo(bx * s, (by + 470) * s);
                path.close();
                c.drawPath(path, fill);
            }
        }
        // sel - 1 gives -1, 0 or 1, so the mascot looks toward the highlighted balloon.
        mascot(c, 150, 930, 86, now, sel - 1, -0.2f, now - cheerAt < 1400);
        text(c, "◀ ▶  Pick a balloon      OK  Pop it      ▲  Back to letters", 960, 1052, 22, EN_M, FAINT, Paint.Align.CENTER);
    }

    // ================= party screen =================
    private void drawParty(Canvas c, long now, float dt) {
        float s = scale;
        float t = (now - screenAt) / 1000f;
        if (now - lastFirework > 380 && t < 6) {
            lastFirework = now;
            float x = 300 + rnd.nextFloat() * 1320, y = 200 + rnd.nextFloat() * 380;
            emit(x, y, 60, rnd.nextBoolean() ? 2 : 1, 700, CANDY[rnd.nextInt(CANDY.length)]);
            sfx.play(Sfx.POP, 0.35f);
        }
        float in = easeOutBack(Math.min(1, t / 0.7f));
        c.save();
        c.translate(960 * s, 420 * s);
        c.scale(in, in);
        if (alphabet.arabic) text(c, "أحسنت!", 0, 60, 200, AR_X, GOLD, Paint.Align.CENTER);
        else text(c, "Amazing!", 0, 60, 190, EN_B, GOLD, Paint.Align.CENTER);
        c.restore();
        for (int i = 0; i < 5; i++) {
            float y = 640 + (float) Math.sin(now / 300.0 + i) * 14;
            fill.setColor(GOLD);
            starPath((960 + (i - 2) * 120) * s, y * s, 46 * s * in, 20 * s * in, (float) Math.sin(now / 500.0 + i) * 12);
            c.drawPath(path, fill);
        }
        mascot(c, 960, 860, 100, now, 0, 0, true);
        if (t > 1.5f) text(c, "OK  Keep learning", 960, 1052, 24, EN_M, FAINT, Paint.Align.CENTER);
        if (t > 9f) backToLearn();
    }

    // ================= mascot =================
    private void mascot(Canvas c, float cx, float cy, float r, long now, float lookX, float lookY, boolean cheer) {
        float s = scale;
        double tt = now / 1000.0;
        float bob = cheer ? (float) Math.abs(Math.sin(tt * 7)) * r * 0.35f : (float) Math.sin(tt * 2) * r * 0.04f;
        // shadow stays on the ground
        fill.setColor(0x40000000);
        rect.set((cx - r * 0.8f) * s, (cy + r * 0.95f) * s, (cx + r * 0.8f) * s, (cy + r * 1.12f) * s);
        c.drawOval(rect, fill);
        cy -= bob;
        // body
        fill.setColor(INK);
        fill.setShader(new RadialGradient((cx - r * 0.35f) * s, (cy - r * 0.45f) * s, r * 1.4f * s,
                0xFFFFE08A, 0xFFFFB627, Shader.TileMode.CLAMP));
        rect.set((cx - r) * s, (cy - r * 0.92f) * s, (cx + r) * s, (cy + r) * s);
        c.drawOval(rect, fill);
        fill.setShader(null);
        fill.setColor(0xFFFFB627);
        c.drawCircle((cx - r * 0.55f) * s, (cy - r * 0.85f) * s, r * 0.18f * s, fill);
        c.drawCircle((cx + r * 0.55f) * s, (cy - r * 0.85f) * s, r * 0.18f * s, fill);
        fill.setColor(0x66FF6B6B);
        c.drawCircle((cx - r * 0.55f) * s, (cy + r * 0.2f) * s, r * 0.16f * s, fill);
        c.drawCircle((cx + r * 0.55f) * s, (cy + r * 0.2f) * s, r * 0.16f * s, fill);
        // eyes: blink every 4.2s, pupils follow lookX/lookY
        boolean blink = (now % 4200) < 140;
        for (int side = -1; side <= 1; side += 2) {
            float ex = cx + side * r * 0.32f, ey = cy - r * 0.12f;
            if (blink || cheer) {
                // closed arc
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(0.09f * r * s);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(0xFF3A2410);
                rect.set((ex - 0.15f * r) * s, (ey - 0.12f * r) * s, (ex + 0.15f * r) * s, (ey + 0.12f * r) * s);
                // Cheering draws the upper arc from 200° to 340°; a blink draws the lower half
                // from 0° to 180°.
                c.drawArc(rect, cheer ? 200 : 0, cheer ? 140 : 180, false, paint);
                paint.setStyle(Paint.Style.FILL);
            } else {
                fill.setColor(INK);
                c.drawCircle(ex * s, ey * s, 0.2f * r * s, fill);
                fill.setColor(0xFF3A2410);
                // Pupils shift 0.07r in the look direction, with a small highlight up and left.
                c.drawCircle((ex + lookX * 0.07f * r) * s, (ey + lookY * 0.07f * r) * s, 0.11f * r * s, fill);
                fill.setColor(INK);
                c.drawCircle((ex + lookX * 0.07f * r - 0.04f * r) * s, (ey + lookY * 0.07f * r - 0.04f * r) * s, 0.035f * r * s, fill);
            }
        }
        // mouth
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.08f * r * s);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF3A2410);
        // Cheering draws a deeper filled half-circle mouth; otherwise a thin smile stroke.
        rect.set((cx - 0.22f * r) * s, (cy + 0.05f * r) * s, (cx + 0.22f * r) * s, (cy + (cheer ? 0.45f : 0.35f) * r) * s);
        if (cheer) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF7A2E1A);
            c.drawArc(rect, 0, 180, true, paint);
        } else c.drawArc(rect, 20, 140, false, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    // ================= small helpers =================
    private void chip(Canvas c, String text, float x, float top, Typeface tf, int col) {
        float s = scale;
        float w = measure(text, 24, tf) + 40;
        rect.set(x * s, (top - 34) * s, (x + w) * s, (top + 10) * s);
        fill.setColor(alpha(col, 0.9f));
        c.drawRoundRect(rect, 22 * s, 22 * s, fill);
        text(c, text, x + w / 2, top - 3, 24, tf, INK, Paint.Align.CENTER);
    }

    /**
     * Right-aligns "a / b" at rightX and puts a gold star to its left.
     */
    private void starCount(Canvas c, float rightX, float y, int a, int b) {
        float s = scale;
        String t = a + " / " + b;
        float w = measure(t, 34, EN_B);
        text(c, t, rightX, y, 34, EN_B, INK, Paint.Align.RIGHT);
        fill.setColor(GOLD);
        starPath((rightX - w - 34) * s, (y - 12) * s, 22 * s, 10 * s, 0);
        c.drawPath(path, fill);
    }

    /**
     * Every position and size argument is in design units and is multiplied by scale here.
     */
    private void text(Canvas c, String s, float x, float y, float size, Typeface tf, int col, Paint.Align a) {
        float k = scale;
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(tf);
        paint.setTextSize(size * k);
        paint.setColor(col);
        paint.setTextAlign(a);
        paint.setLetterSpacing(0);
        c.drawText(s, x * k, y * k, paint);
    }

    /**
     * Divides by scale so the width comes back in design units, whatever the view size.
     */
    private float measure(String s, float size, Typeface tf) {
        paint.setTypeface(tf);
        paint.setTextSize(size * scale);
        paint.setLetterSpacing(0);
        return paint.measureText(s) / scale;
    }

    /**
     * Multiplies the colour's own alpha by a clamped to 0..1: FAINT's 153 at 0.5 becomes 76.
     */
    static int alpha(int c, float a) {
        return (c & 0x00FFFFFF) | ((int) (((c >>> 24) * Math.max(0, Math.min(1, a)))) << 24);
    }

    /**
     * Moves each channel a third of the way to 255 and forces full alpha: 0x6B (107) becomes 107 +
     * 148/3 = 156.
     */
    static int lighten(int c) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        return 0xFF000000 | ((r + (255 - r) / 3) << 16) | ((g + (255 - g) / 3) << 8) | (b + (255 - b) / 3);
    }
    /**
     * Keeps 60% of each channel with full alpha: 0xFF becomes 153.
     */
    static int dim(int c) {
        int r = ((c >> 16) & 0xFF) * 6 / 10, g = ((c >> 8) & 0xFF) * 6 / 10, b = (c & 0xFF) * 6 / 10;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // damped squash for the letter tile after a bounce
    private float bounceT(long now, float amp) {
        float k = (now - bounceAt) / 1000f;
        if (k >= 0.6f) return 0;
        return (float) (Math.sin(k * 18) * Math.exp(-k * 6)) * amp;
    }

    /**
     * Maps 0 to 0 and 1 to 1, overshooting between: at 0.6 it gives about 1.099.
     */
    static float easeOutBack(float f) {
        double c = 1.70158, x = f - 1;
        return (float) (1 + (c + 1) * Math.pow(x, 3) + c * Math.pow(x, 2));
    }
}
