/*
 * Draws and runs the phone screen of a letters game on top of PhoneUI's tab framework. drawTab
 * renders a tile grid for the three learn tabs or the balloon game for the fourth, and drawOverlay
 * paints the full-screen detail view plus one particle pool shared by every screen. Tap areas are
 * declared with Runnables while drawing. Progress lives in SharedPreferences: found letters per
 * alphabet as comma lists, the last shown letter per alphabet (which seeds the first Play round),
 * the numeral script and the Play choice. Speech goes through Voice and sounds through Sfx, both
 * gated by the released flag.
 */
package ae.lormevo.letters;

import ae.lormevo.mobile.PhoneUI;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * The phone layout of the letters app: learn tabs for English, Arabic and numbers,
 * a full-screen detail view for one letter, and a Play tab where the child pops the
 * balloon that carries the named letter.
 */
public class PhoneView extends PhoneUI {
    /** size of the particle pool */
    private static final int MAXP = 260;

    /** shared with the TV layout */
    static final int[] CANDY = LettersView.CANDY;
    /**
     * The order of ALL matters: the constructor fills stars in this order, so
     * stars.get(indexOf(a)) and stars.get(playPick) reach the same set, and playPick indexes ALL,
     * stars and PLAY_CHIPS alike.
     */
    static final Alphabet[] ALL = LettersView.PICKS;
    /**
     * SAY is indexed the same way as ALL, through indexOf in onTab; setNumAr uses the fixed
     * indices 2 and 3 for the two numeral scripts.
     */
    static final String[] SAY = LettersView.PICK_SAY;
    /** backdrop of the picture circle in the detail view */
    static final int CREAM = -2330;

    /**
     * An empty action; drawDetail registers it over the whole screen before it adds its real
     * buttons.
     */
    private static final Runnable NOOP = new Runnable() { public void run() {} };

    private final Voice voice;
    private final Sfx sfx;
    private final SharedPreferences prefs;
    private final Typeface EN_B, AR_X;

    /** the numbers tab shows Arabic-Indic digits */
    private boolean numAr;

    /**
     * Centre-aligned, so the x passed to emojiAt is the middle of the picture; emojiAt centres it
     * vertically with fontMetrics.
     */
    private final Paint emoji = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch objects reused on every frame: fontMetrics by emojiAt, textBounds by glyph and pair,
     * and sparkPath by the balloon string, the balloon tie and every star.
     */
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private final Rect textBounds = new Rect();
    private final Path sparkPath = new Path();

    /** letters found in Play, per alphabet, saved in prefs */
    private final ArrayList<HashSet<Integer>> stars = new ArrayList<HashSet<Integer>>();
    /**
     * One generator feeds distractor choice, the option shuffle, the cheer phrase, fireworks and
     * particle scatter.
     */
    private final Random rnd = new Random();
    /**
     * Set at the start of each drawTab; drawDetail, drawCount, drawPlay, drawParty, mascot and
     * animating read this cached time instead of the clock.
     */
    private long now;

    /* --- the detail view: one letter at a time ----------------- */
    private boolean detail;
    /**
     * detailAlphabet also picks the language speakLater uses, so delayed speech follows the letter
     * that is open.
     */
    private Alphabet detailAlphabet = Alphabet.EN;
    private int detailIndex;
    /**
     * letterAt drives the detail intro, the once-per-letter sparkle and the count timing; bounceAt
     * starts the 0.6 s tile wobble and keeps frames coming for 700 ms.
     */
    private long letterAt, openAt, bounceAt;
    /** index of the last counted picture, so each one clicks once */
    private int lastCountPop = -1;

    /* --- Play: find the named letter among three balloons --------------- */
    private Alphabet playAlphabet = Alphabet.EN;
    /**
     * Index into ALL and PLAY_CHIPS, kept in 0..3 when loaded and stored as "phone_play".
     */
    private int playPick;
    /**
     * Stays false until the first startPlay, which drawPlay triggers lazily when the Play tab is
     * first drawn.
     */
    private boolean playing;
    /**
     * Index into playAlphabet.letters of the letter being asked for; one of options always holds
     * it.
     */
    private int target;
    /**
     * Three letter indices in on-screen slot order; popped, wrongAt, balloonX and balloonY are
     * indexed by the same slot.
     */
    private final int[] options = new int[3];
    private final boolean[] popped = new boolean[3];
    /**
     * Time of the last wrong tap per slot; 0 means none this round, which drawPlay checks before
     * shaking.
     */
    private final long[] wrongAt = new long[3];
    /**
     * Balloon centres as drawn in the last frame, read by choose so the burst starts where the
     * balloon was.
     */
    private final float[] balloonX = new float[3], balloonY = new float[3];
    /**
     * rightAt > roundAt means the current round has been answered; newRound sets rightAt back to
     * 0.
     */
    private long roundAt, rightAt, cheerAt, partyAt;
    /**
     * Counts correct answers since startPlay; wrong taps do not reset it, and reaching 5 turns the
     * next round into the party.
     */
    private int streak;
    /**
     * While party is true, drawPlay shows drawParty and choose ignores taps; startPlay clears it.
     */
    private boolean party;
    private String cheerText = "";

    /** the alphabet a learn tab shows: 0 English, 1 Arabic, 2 numbers in the picked script */
    private Alphabet learnAb(int tab) {
        // Tab 2 shows Arabic-Indic or Western numerals depending on numAr; any other tab below 3
        // resolves the same way.
        return tab == 0 ? Alphabet.EN
            : tab == 1 ? Alphabet.AR
            : numAr ? Alphabet.NUM_AR : Alphabet.NUM_EN;
    }

    /* --- sound and voice ------------------------------------------------- */
    private String speakText;
    /**
     * Set by release and never cleared in this class, so after release no sound, speech or new
     * round starts.
     */
    private boolean released;
    /**
     * Posted 450 ms after a letter is shown; the checks drop the speech if the host was released
     * or the window is not visible when it fires.
     */
    private final Runnable speakLater = new Runnable() {
        public void run() {
            if (speakText != null && !released && shown())
                voice.say(speakText, detailAlphabet.arabic);
        }
    };
    /**
     * Every sound in this class goes through here, so release() silences them all.
     */
    private void playEffect(int id, float volume) { if (!released) sfx.play(id, volume); }
    /** only speak while the view's window is visible */
    private boolean shown() { return getWindowVisibility() == VISIBLE; }

    /** stops the voice and cancels the pending delayed speech */
    void quiet() {
        // Cancelling the posted speech first keeps a pending intro from starting again right after
        // the voice is stopped.
        removeCallbacks(speakLater);
        voice.stop();
    }

    /** the host is going away: no more sounds, and the delayed speech and next round are cancelled */
    void release() {
        // nextRound is cancelled as well, so a pending round or party cannot start after release.
        released = true;
        removeCallbacks(speakLater);
        removeCallbacks(nextRound);
    }

    /* --- particles ------------------------------------------------------- */
    private final float[] particleX = new float[MAXP], particleY = new float[MAXP];
    /**
     * The particle pool is a set of parallel arrays; slots 0..particleCount-1 are live and
     * stepParticles keeps them packed at the front.
     */
    private final float[] particleVelX = new float[MAXP], particleVelY = new float[MAXP],
        particleLife = new float[MAXP], particleMax = new float[MAXP],
        particleSize = new float[MAXP], particleRot = new float[MAXP];
    private final int[] particleColor = new int[MAXP], particleKind = new int[MAXP];
    private int particleCount;
    /**
     * lastFrame holds the previous overlay time for the particle timestep; lastFirework spaces the
     * party fireworks 380 ms apart.
     */
    private long lastFrame, lastFirework;

    /**
     * Builds the found-letter sets from prefs and restores the numeral script, the Play choice and
     * the starting tab from the last saved language.
     */
    public PhoneView(Context context, Voice voice, Sfx sfx,
                     SharedPreferences prefs, String title, int accent) {
        super(context, title, accent);
        this.voice = voice;
        this.sfx = sfx;
        this.prefs = prefs;
        // Each font falls back to a bold default if the asset cannot be loaded, so a missing font
        // file does not stop the view from being built.
        EN_B = load(context, "Nohemi-Bold", SB);
        AR_X = load(context, "Tajawal-ExtraBold", android.graphics.Typeface.DEFAULT_BOLD);
        emoji.setTextAlign(Paint.Align.CENTER);
        emoji.setColor(0xFF000000);
        for (Alphabet a : ALL) {
            HashSet<Integer> set = new HashSet<Integer>();
            // Stored as a comma list such as "3,7,"; splitting gives "3", "7" and an empty piece,
            // the empty pieces are skipped and any piece that does not parse is ignored, so the
            // set becomes {3, 7}.
            for (String s : prefs.getString("stars_" + a.key, "").split(",")) {
                if (s.length() == 0) continue;
                try { set.add(Integer.parseInt(s)); } catch (Exception ignored) {}
            }
            stars.add(set);
        }
        String lastLang = prefs.getString("lang", "en");
        // Without a saved numeral choice, the Arabic numerals are used only if the last language
        // saved was "num_ar".
        numAr = prefs.getBoolean("phone_num_ar", "num_ar".equals(lastLang));
        // Clamped to 0..3 so a stored value out of range cannot index past the Play chips.
        playPick = Math.max(0, Math.min(3, prefs.getInt("phone_play", 0)));
        // Opens on Arabic for "ar", on Numbers for any key starting with "num", and on English
        // otherwise.
        tab = "ar".equals(lastLang) ? 1 : lastLang.startsWith("num") ? 2 : 0;
    }

    /**
     * Loads fonts/<family>.ttf from the app assets; on any failure it returns the fallback, or
     * DEFAULT_BOLD if the fallback is null.
     */
    private static android.graphics.Typeface load(Context context, String family, android.graphics.Typeface fallback) {
        try {
            return android.graphics.Typeface.createFromAsset(context.getAssets(), "fonts/" + family + ".ttf");
        } catch (Exception e) { return fallback == null ? android.graphics.Typeface.DEFAULT_BOLD : fallback; }
    }

    @Override protected String[] tabs() {
        return new String[]{"English", "Arabic", "Numbers", "Play"};
    }
    @Override protected String[] tabIcons() { return new String[]{"book", "globe", "grid", "star"}; }

    /**
     * A learn tab saves its alphabet key as "lang", which the constructor reads back to pick the
     * tab, and speaks its name. The Play tab starts a fresh game if none is running or the chosen
     * alphabet changed; otherwise it repeats the question unless the party is showing.
     */
    @Override protected void onTab(int which) {
        playEffect(Sfx.TAP, 0.5f);
        if (which < 3) {
            Alphabet a = learnAb(which);
            prefs.edit().putString("lang", a.key).apply();
            voice.say(SAY[indexOf(a)], a.arabic);
        } else {
            if (!playing || playAlphabet != ALL[playPick]) startPlay();
            else if (!party) voice.say(playAlphabet.find(playAlphabet.letters[target]), playAlphabet.arabic);
        }
    }

    /**
     * Back first closes the detail view, then on the Play tab during the party starts a new game;
     * in every other case it returns false and the key is left to the caller.
     */
    @Override public boolean back() {
        if (detail) { closeDetail(); return true; }
        if (tab != 3 || !party) return false;
        startPlay();
        return true;
    }

    /**
     * Swipes only page the detail view. For Arabic the direction passes through, otherwise it is
     * negated, so the same gesture moves the opposite way through an RTL alphabet.
     */
    @Override protected boolean onSwipe(int dir) {
        if (!detail) return false;
        step(detailAlphabet.arabic ? dir : -dir);
        return true;
    }

    /**
     * Returns 33 ms only while animating() reports motion, and 0 otherwise.
     */
    @Override protected int frameMs() { return animating() ? 33 : 0; }

    /** whether anything still moves: particles, the detail intro or bounce, or the Play round's motion */
    private boolean animating() {
        if (particleCount > 0) return true;
        if (detail && ((now - letterAt) / 1000f < animEnd() + 0.1f || now - bounceAt < 700))
            return true;
        if (tab == 3 && playing) {
            if (party) return now - partyAt < 4500;
            if (now - roundAt < 800 || now - cheerAt < 1500 || rightAt > roundAt && now - rightAt < 1900)
                return true;
            for (long w : wrongAt) if (now - w < 650) return true;
            return false;
        }
        return false;
    }

    /**
     * For numbers, pictures start at 0.9 s and come 0.62 s apart, plus 0.4 s to settle; the fifth
     * numeral (index 4) runs 5 × 0.62 + 1.3 = 4.4 s. Letters finish when the word has faded in, by
     * 1.1 s.
     */
    private float animEnd() {
        return detailAlphabet.numbers ? (detailIndex + 1) * 0.62f + 0.9f + 0.4f : 1.1f;
    }

    /**
     * An alphabet not in ALL maps to 0, the first entry.
     */
    private static int indexOf(Alphabet a) {
        for (int i = 0; i < ALL.length; i++) if (ALL[i] == a) return i;
        return 0;
    }

    private android.graphics.Typeface typefaceFor(Alphabet a) { return a.arabic ? AR_X : EN_B; }

    /* ==================== grid ==================== */

    @Override protected float drawTab(Canvas canvas, int which, float left, float top, float width) {
        // Refreshes the shared clock before either tab body is drawn.
        now = System.currentTimeMillis();
        if (which == 3) return drawPlay(canvas, left, top, width);
        return drawGrid(canvas, learnAb(which), left, top, width);
    }

    /**
     * Lays out the title, the found count, an optional voice notice, the numeral toggle and the
     * tile grid, and returns the bottom y of the content.
     */
    private float drawGrid(Canvas canvas, final Alphabet a, float left, float top, float width) {
        HashSet<Integer> mine = stars.get(indexOf(a));
        String name = a.numbers ? "Numbers" : a.arabic ? "Arabic letters" : "English letters";
        float y = top + 4 * dp;

        text(canvas, name, left, y + 22 * dp, 22 * dp, SB, INK, Paint.Align.LEFT);
        // Found letters against the size of the alphabet, for example "3 / 28".
        String counted = mine.size() + " / " + a.letters.length;
        float countW = textW(counted, 14 * dp, M) + 44 * dp;
        float right = left + width;
        float countX = right - countW;
        card(canvas, countX, y, right, y + 32 * dp, 16 * dp, SURFACE2);
        star(canvas, countX + 18 * dp, y + 16 * dp, 8 * dp, GOLD);
        text(canvas, counted, right - 14 * dp, y + 21 * dp, 14 * dp, M, INK, Paint.Align.RIGHT);
        y += 40 * dp;
        text(canvas, a.numbers ? "Tap a number to count together" : "Tap a letter to hear it",
            left, y + 13 * dp, 13 * dp, R, MUTED, Paint.Align.LEFT);
        y += 26 * dp;

        // Shown only on the Arabic letters tab while the voice reports no Arabic support; wrapH
        // measures the text so the card fits it.
        if (a.arabic && !voice.arabicOk) {
            String say = "The Arabic voice isn't installed on this phone yet. Add it in Settings, Text-to-speech.";
            float tall = wrapH(say, width - 28 * dp, 13 * dp, R, 18 * dp, 0) + 24 * dp;
            card(canvas, left, y, right, y + tall, 16 * dp, alpha(GOLD, 31));
            wrap(canvas, say, left + 14 * dp, y + 10 * dp, width - 28 * dp, 13 * dp, R, GOLD, 18 * dp, 0);
            y += tall + 14 * dp;
        }

        if (a.numbers) {
            // script toggle for the numerals
            float gx = left;
            // The value chip returns is added to gx, which puts the second chip just after the
            // first.
            gx += chip(canvas, "1 2 3", gx, y, !numAr, new Runnable() {
                public void run() { setNumAr(false); }
            });
            chip(canvas, "\u0661 \u0662 \u0663", gx + 8 * dp, y, numAr, new Runnable() {
                public void run() { setNumAr(true); }
            });
            // Moves y below the chip row before the grid starts.
            y += 34 * dp + 16 * dp;
        }

        // One column per 165 dp for numbers (at least 2) or per 118 dp for letters (at least 3); a
        // 360 dp wide screen gives 3 letter columns and 2 number columns.
        int cols = a.numbers ? Math.max(2, (int) (width / dp / 165)) : Math.max(3, (int) (width / dp / 118));
        float tileGap = 12 * dp;
        float tileW = (width - tileGap * (cols - 1)) / cols;
        float tileH = tileW * (a.numbers ? 0.86f : 1.14f);
        int count = a.letters.length;

        for (int i = 0; i < count; i++) {
            int row = i / cols, col = i % cols;
            // Mirrors the column for Arabic so index 0 sits at the right edge, matching reading
            // order.
            if (a.arabic) col = cols - 1 - col;
            float tileLeft = left + col * (tileW + tileGap);
            float tileTop = y + row * (tileH + tileGap);
            // Tiles wholly above cTop or below cBottom are not drawn, though the row count still
            // includes them.
            if (tileTop > cBottom || tileTop + tileH < cTop) continue;
            drawTile(canvas, a, i, tileLeft, tileTop, tileW, tileH, mine.contains(i));
        }
        // Ceiling division: 28 letters in 3 columns need 10 rows.
        int rows = (count + cols - 1) / cols;
        // Subtracts the gap after the last row so the returned bottom is the edge of the last
        // tile.
        return y + rows * (tileH + tileGap) - tileGap;
    }

    private void drawTile(Canvas canvas, final Alphabet a, final int idx, float x, float y,
                          float w, float h, boolean starred) {
        // Tile colours cycle through CANDY by index, so index 0 and index CANDY.length share a
        // colour.
        int candy = CANDY[idx % CANDY.length];
        int face = mix(SURFACE2, candy, 0.22f);
        boolean pressed = pressing(x, y, x + w, y + h);
        float r = 22 * dp;
        // While pressed, the tile shrinks by 2 dp on every side, which reads as being pushed in.
        if (pressed) { x += 2 * dp; y += 2 * dp; w -= 4 * dp; h -= 4 * dp; }
        float right = x + w, bottom = y + h;

        // tile face, a soft top highlight and a thin candy rim
        card(canvas, x, y, right, bottom, r, pressed ? lighten(face) : face);
        card(canvas, x + 6 * dp, y + 6 * dp, right - 6 * dp, y + h * 0.44f,
            r - 6 * dp, 0x0DFFFFFF);
        stroke(canvas, x + dp, y + dp, right - dp, bottom - dp, r, alpha(candy, 89), 1.5f * dp);

        final Alphabet.Letter letter = a.letters[idx];
        int ink = mix(candy, 0xFFFFFFFF, 0.18f);
        float centerX = x + w / 2;
        if (a.numbers) {
            glyph(canvas, letter.glyph, centerX, y + h * 0.4f, h * 0.46f, typefaceFor(a), ink);
            String word = letter.word;
            android.graphics.Typeface wordFace = a.arabic ? AR_X : M;
            float wordSize = 14 * dp, chip = 18 * dp;
            // Width of the picture-and-word group: picture, 6 dp gap, then the word, centred as
            // one unit under the numeral.
            float bundle = chip + 6 * dp + textW(word, wordSize, wordFace);
            float bundleLeft = centerX - bundle / 2;
            float wordY = y + h * 0.8f;
            // RTL reading order: the picture sits after the word in the mirror
            float picX = a.arabic ? bundleLeft + bundle - chip / 2 : bundleLeft + chip / 2;
            float textX = a.arabic ? bundleLeft : bundleLeft + chip + 6 * dp;
            emojiAt(canvas, letter.pic, picX, wordY, chip);
            text(canvas, word, textX, wordY + 5 * dp, wordSize, wordFace, INK, Paint.Align.LEFT);
        } else {
            float glyphY = y + h * 0.4f;
            if (a.arabic)
                glyph(canvas, letter.glyph, centerX, glyphY, w * 0.5f, AR_X, ink);
            else
                pair(canvas, letter.glyph, letter.small, centerX, glyphY, w * 0.44f, w * 0.82f, ink);
            emojiAt(canvas, letter.pic, centerX, y + h * 0.8f, w * 0.22f);
        }
        if (starred) {
            // found in Play: a gold star in the top corner
            float sr = 8 * dp;
            // The star goes in the top-left corner for Arabic and in the top-right corner
            // otherwise, the side where reading starts.
            float sx = a.arabic ? x + 16 * dp : right - 16 * dp;
            star(canvas, sx, y + 16 * dp, sr, GOLD);
        }

        // Captures the alphabet and index, so the tap opens the tile's own letter even after the
        // tab changes.
        tap(x, y, right, bottom, new Runnable() {
            public void run() { openDetail(a, idx); }
        });
    }

    /* ==================== numbers script switch ==================== */

    private void setNumAr(boolean ar) {
        // Does nothing if the script is unchanged. Otherwise it also saves "lang" as the new
        // numbers key, so the next launch opens the Numbers tab in the same script.
        if (numAr == ar) return;
        numAr = ar;
        prefs.edit().putBoolean("phone_num_ar", ar).putString("lang", learnAb(2).key).apply();
        playEffect(Sfx.TAP, 0.5f);
        voice.say(SAY[ar ? 3 : 2], ar);
        invalidate();
    }

    /* ==================== detail ==================== */

    private void openDetail(Alphabet a, int idx) {
        // openAt is stamped here; the animation timing used by drawing comes from letterAt, which
        // showLetter sets.
        detailAlphabet = a;
        detailIndex = idx;
        detail = true;
        openAt = System.currentTimeMillis();
        playEffect(Sfx.CHIME, 0.5f);
        showLetter();
    }

    /**
     * Cancels any pending intro before stopping the voice, so it cannot start after the detail
     * view has closed.
     */
    private void closeDetail() {
        detail = false;
        removeCallbacks(speakLater);
        voice.stop();
        playEffect(Sfx.WHOOSH, 0.4f);
        invalidate();
    }

    /**
     * Resets the count clicks, records this letter as the last one seen (startPlay's first
     * target), and speaks its intro after 450 ms; stepping again within that time cancels the
     * older speech, so only the last letter is spoken.
     */
    private void showLetter() {
        letterAt = System.currentTimeMillis();
        lastCountPop = -1;
        prefs.edit().putInt("idx_" + detailAlphabet.key, detailIndex).apply();
        removeCallbacks(speakLater);
        Alphabet a = detailAlphabet;
        speakText = a.intro(a.letters[detailIndex]);
        postDelayed(speakLater, 450);
        invalidate();
    }

    /**
     * Cancels pending delayed speech first, so an intro posted by showLetter cannot talk over this
     * one.
     */
    private void speakNow(String s, boolean ar) {
        removeCallbacks(speakLater);
        if (!released) voice.say(s, ar);
    }

    /** moves by dir; at either end the letter bounces instead */
    private void step(int dir) {
        // Past either end the index stays put and only the wobble and sound play, so detailIndex
        // stays within 0..length-1.
        int next = detailIndex + dir;
        if (next < 0 || next >= detailAlphabet.letters.length) {
            bounceAt = System.currentTimeMillis();
            playEffect(Sfx.BOING, 0.5f);
            invalidate();
            return;
        }
        detailIndex = next;
        showLetter();
        playEffect(Sfx.WHOOSH, 0.5f);
    }

    /**
     * Restarts the tile wobble, sprays 18 sparkles over the tile and speaks the intro at once.
     */
    private void hearIt() {
        bounceAt = System.currentTimeMillis();
        playEffect(Sfx.SPARKLE, 0.7f);
        burst(18);
        Alphabet a = detailAlphabet;
        speakNow(a.intro(a.letters[detailIndex]), a.arabic);
        invalidate();
    }

    /* ==================== overlay ==================== */

    @Override protected boolean drawOverlay(Canvas canvas, float cw, float ch) {
        // The detail view is painted first so the particles land on top of it.
        if (detail) drawDetail(canvas, cw, ch);
        long stamp = System.currentTimeMillis();
        // The first frame, or a gap over 200 ms such as after a pause, uses 33 ms so particles do
        // not jump; a 150 ms gap advances them by 0.15 s.
        float dt = lastFrame == 0 || stamp - lastFrame > 200 ? 0.033f : (stamp - lastFrame) / 1000f;
        lastFrame = stamp;
        stepParticles(dt);
        drawParticles(canvas);
        // Returns detail, so the result is true only while the detail view is open.
        return detail;
    }

    /**
     * Fills the screen, adds the close, position and speaker row, then the springy tile, the
     * picture circle, the fading word and the two arrows, all timed from letterAt.
     */
    private void drawDetail(Canvas canvas, float cw, float ch) {
        Alphabet a = detailAlphabet;
        Alphabet.Letter letter = a.letters[detailIndex];
        int accent = CANDY[detailIndex % CANDY.length];
        float age = (now - letterAt) / 1000f;
        fill.setShader(null);
        fill.setColor(BG);
        canvas.drawRect(0, 0, cw, ch, fill);
        // Registered before every other tap area on this screen, so it covers whatever the buttons
        // do not.
        tap(0, 0, cw, ch, NOOP);

        // chrome buttons: X top-left, speaker top-right
        float btop = 10 * dp, bsize = 48 * dp, bpad = 12 * dp;
        float bmid = btop + bsize / 2;
        button(canvas, bpad, btop, bpad + bsize, btop + bsize, bsize / 2, SURFACE2, new Runnable() {
            public void run() { closeDetail(); }
        });
        icon(canvas, "close", bpad + bsize / 2, bmid, 22 * dp, INK);

        String pos = (detailIndex + 1) + " of " + a.letters.length;
        text(canvas, pos, cw / 2, bmid + 5 * dp, 15 * dp, M, MUTED, Paint.Align.CENTER);

        button(canvas, cw - bpad - bsize, btop, cw - bpad, btop + bsize, bsize / 2, alpha(accent, 64), new Runnable() {
            public void run() { hearIt(); }
        });
        icon(canvas, "volume", cw - bpad - bsize / 2, bmid, 22 * dp, INK);

        // portrait stacks tile, picture and word; landscape puts tile and picture side by side
        boolean landscape = cw > ch * 1.15f;
        float arrow = 72 * dp, navSize = 36 * dp;
        float wordRowH = 56 * dp;
        float tile, dotR, tileCx, tileCy, picX, picY, wordY, navY, backAt, nextAt;
        if (!landscape) {
            // Portrait: 108 dp is kept at the bottom for the arrows and progress bar, and under is
            // the height left below the top button row.
            float chrome = 108 * dp;
            float under = ch - chrome - arrow;
            // The tile takes at most half of that height and leaves 32 dp margins at the sides.
            tile = Math.min(cw - 64 * dp, under * 0.5f);
            // The picture circle gets the height left after the tile, the word row and 24 dp, at
            // most 31% of the width and never below 48 dp.
            dotR = Math.max(48 * dp, Math.min(cw * 0.31f, (under - tile - wordRowH - 24 * dp) / 2));
            // Any spare height is split above and below, centring the tile, picture and word group
            // vertically.
            float tileTop = arrow + Math.max(0, (under - (tile + 20 * dp + dotR * 2 + wordRowH)) / 2);
            picY = tileTop + tile + 20 * dp + dotR;
            wordY = picY + dotR + 44 * dp;
            navY = ch - chrome / 2;
            backAt = 24 * dp + navSize;
            nextAt = cw - 24 * dp - navSize;
            // The progress bar runs between the two arrows and fills to (detailIndex + 1) /
            // length.
            progress(canvas, backAt + navSize + 20 * dp, navY - 2 * dp, nextAt - navSize - 20 * dp,
                (detailIndex + 1f) / a.letters.length, accent);
            tileCx = cw / 2;
            picX = tileCx;
            tileCy = tileTop + tile / 2;
        } else {
            float edge = 92 * dp;
            float midW = cw - edge * 2;
            float stage = ch - arrow - 16 * dp;
            // Landscape: tile and picture each take half of the width between 92 dp side margins,
            // and the arrows sit centred in those margins.
            tile = Math.min(stage - 8 * dp, midW * 0.5f - 24 * dp);
            float dotRoom = stage - wordRowH;
            dotR = Math.max(40 * dp, Math.min(dotRoom - 8 * dp, midW * 0.5f - 32 * dp) / 2);
            // For Arabic the tile sits in the right half and the picture in the left, the reverse
            // of the English layout.
            tileCx = edge + (a.arabic ? midW * 0.75f : midW * 0.25f);
            tileCy = arrow + stage / 2;
            picX = edge + (a.arabic ? midW * 0.25f : midW * 0.75f);
            picY = arrow + dotRoom / 2;
            wordY = picY + dotR + 42 * dp;
            backAt = edge / 2;
            nextAt = cw - backAt;
            navY = tileCy;
        }
        // Stored for burst, which scatters sparkles over the tile from handlers that run outside
        // drawing.
        tileX = tileCx;
        tileY = tileCy;
        tileSize = tile;

        // the big letter tile springs in, and wobbles when tapped
        fill.setColor(alpha(accent, 26));
        canvas.drawCircle(tileCx, tileCy, tile * 0.72f, fill);
        // The tile grows over 0.5 s; easeOutBack overshoots to about 1.1 before settling at 1.
        float grow = easeOutBack(Math.min(1f, age / 0.5f));
        float sinceBounce = (now - bounceAt) / 1000f;
        // A damped sine of at most 8% for 0.6 s after a bounce; x scales by 1 + spring and y by 1
        // - spring, so the tile squashes and stretches.
        float spring = sinceBounce < 0.6f
            ? (float) (Math.sin(18 * sinceBounce) * Math.exp(-sinceBounce * 6)) * 0.08f : 0;
        canvas.save();
        canvas.translate(tileCx, tileCy);
        // Both scale factors are kept at 0.01 or above, never zero.
        canvas.scale(Math.max(0.01f, (1 + spring) * grow), Math.max(0.01f, grow * (1 - spring)));
        float tileHalf = tile / 2, tr = tile * 0.22f;
        // drop shadow, face and a soft top highlight
        card(canvas, -tileHalf, -tileHalf + 10 * dp, tileHalf, tileHalf + 10 * dp, tr, 0x59000000);
        card(canvas, -tileHalf, -tileHalf, tileHalf, tileHalf, tr, accent);
        card(canvas, -tileHalf + 12 * dp, -tileHalf + 10 * dp, tileHalf - 12 * dp, -tile * 0.1f, tr * 0.8f, 0x29FFFFFF);
        if (a.numbers)
            glyph(canvas, letter.glyph, 0, 0, tile * (letter.glyph.length() > 1 ? 0.5f : 0.6f), typefaceFor(a), 0xFFFFFFFF);
        else if (a.arabic)
            glyph(canvas, letter.glyph, 0, 0, tile * 0.6f, AR_X, 0xFFFFFFFF);
        else
            pair(canvas, letter.glyph, letter.small, 0, 0, tile * 0.58f, tile * 0.84f, 0xFFFFFFFF);
        canvas.restore();
        tap(tileCx - tileHalf, tileCy - tileHalf, tileCx + tileHalf, tileCy + tileHalf, new Runnable() {
            public void run() { hearIt(); }
        });

        // one sparkle burst per shown letter, once it has settled
        if (age > 0.55f && sparkled != letterAt) {
            sparkled = letterAt;
            playEffect(Sfx.SPARKLE, 0.4f);
            burst(12);
        }

        // the picture, or for numbers the counted pictures
        float popIn = easeOutBack(Math.max(0, Math.min(1f, (age - 0.25f) / 0.5f)));
        if (popIn > 0.01f) {
            canvas.save();
            canvas.translate(picX, picY);
            canvas.scale(popIn, popIn);
            fill.setColor(0x40000000);
            canvas.drawCircle(4 * dp, 10 * dp, dotR, fill);
            fill.setColor(CREAM);
            canvas.drawCircle(0, 0, dotR, fill);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(5 * dp);
            p.setColor(accent);
            canvas.drawCircle(0, 0, dotR, p);
            p.setStyle(Paint.Style.FILL);
            // A numeral shows detailIndex + 1 copies of its picture.
            if (a.numbers) drawCount(canvas, detailIndex + 1, letter.pic, age, dotR);
            else emojiAt(canvas, letter.pic, 0, 0, dotR * 1.1f);
            canvas.restore();
        }
        tap(picX - dotR, picY - dotR, picX + dotR, picY + dotR, new Runnable() {
            public void run() { hearIt(); }
        });

        // the word, every letter in ink except the target
        int lit = (int) (Math.max(0, Math.min(1f, (age - 0.6f) / 0.4f)) * 255);
        if (lit > 0) {
            float maxW = landscape ? cw * 0.4f : cw - 48 * dp;
            if (a.arabic)
                text(canvas, letter.word, picX, wordY, fitSize(letter.word, 40 * dp, maxW, AR_X), AR_X, alpha(INK, lit), Paint.Align.CENTER);
            else if (a.numbers)
                text(canvas, letter.word, picX, wordY, fitSize(letter.word, 36 * dp, maxW, EN_B), EN_B, alpha(INK, lit), Paint.Align.CENTER);
            else
                wordWithLetter(canvas, letter.word, letter.glyph, picX, wordY, fitSize(letter.word, 36 * dp, maxW, EN_B), accent, lit);
        }

        // arrows, greyed at the ends
        int dir = a.arabic ? 1 : -1;
        navButton(canvas, backAt, navY, navSize, "back",
            a.arabic ? detailIndex < a.letters.length - 1 : detailIndex > 0, a.arabic, accent, dir);
        navButton(canvas, nextAt, navY, navSize, "chevron",
            a.arabic ? detailIndex > 0 : detailIndex < a.letters.length - 1, !a.arabic, accent, -dir);
    }

    /**
     * Greys the icon when the move is not possible, but still registers the tap; step then bounces
     * at the end. The tap area reaches 8 dp past the circle.
     */
    private void navButton(Canvas canvas, float cx, float cy, float radius, String ico,
                           boolean on, boolean useAccent, int accent, final int dir) {
        float left = cx - radius, top = cy - radius, right = cx + radius, bottom = cy + radius;
        boolean pressed = pressing(left, top, right, bottom);
        int body = on && useAccent ? accent : SURFACE2;
        fill.setShader(null);
        fill.setColor(pressed ? lighten(body) : body);
        canvas.drawCircle(cx, cy, pressed ? radius * 0.94f : radius, fill);
        icon(canvas, ico, cx, cy, 30 * dp, on ? INK : DIM);
        tap(left - 8 * dp, top - 8 * dp,
            right + 8 * dp, bottom + 8 * dp, new Runnable() {
                public void run() { step(dir); }
            });
    }

    /**
     * The letterAt value that has already had its settle sparkle.
     */
    private long sparkled;

    /* --- sparkles around the big tile -------- */

    private void burst(int count) {
        for (int i = 0; i < count; i++)
            emit(tileX + (rnd.nextFloat() - 0.5f) * tileSize, tileY + (rnd.nextFloat() - 0.5f) * tileSize,
                1, 1, 160, i % 2 == 0 ? GOLD : 0xFFFFFFFF);
    }

    /**
     * Centre and size of the big tile from the last drawDetail frame.
     */
    private float tileX, tileY, tileSize;

    /**
     * Lays out n pictures using ROWS (n kept within 1..10), each line centred, and reveals them
     * one by one. The picture size steps down as n grows: for n = 5 it is 100 × size / 230.
     */
    private void drawCount(Canvas canvas, int n, String picture, float age, float size) {
        int[] row = ROWS[Math.max(0, Math.min(9, n - 1))];
        float dot = (n <= 2 ? 150 : n <= 4 ? 118 : n <= 6 ? 100 : 82) * (size / 230f);
        float dx = dot * 1.08f, dy = dot * 1.1f;
        float rowsY = -(row.length - 1) * dy / 2, gap = 0.62f;
        float shown = age - 0.9f;
        // pictures appear one after another, 0.62 s apart
        int visible = (int) Math.max(0.0, Math.floor(shown / gap) + 1.0);
        int index = 0;
        for (int ri = 0; ri < row.length; ri++) {
            float rowX = -(row[ri] - 1) * dx / 2;
            for (int i = 0; i < row[ri]; i++, index++) {
                // Pictures not yet due end the whole drawing, since later lines are later in the
                // order.
                if (index >= visible) return;
                float popIn = easeOutBack(Math.max(0, Math.min(1f, (shown - index * gap) / 0.35f)));
                if (popIn > 0.02f)
                    emojiAt(canvas, picture, rowX + i * dx, rowsY + ri * dy, dot * popIn);
                // one click per picture as it lands
                if (index == visible - 1 && lastCountPop != index) {
                    lastCountPop = index;
                    playEffect(Sfx.TAP, 0.5f);
                }
            }
        }
    }

    /* ==================== Play ==================== */

    private static final String[] PLAY_CHIPS = {"A B C", "أ ب ت", "1 2 3", "١ ٢ ٣"};

    /**
     * Entry n - 1 gives the pictures per line for a count of n; each entry adds up to n, for
     * example {3, 2} for 5.
     */
    private static final int[][] ROWS = {
        {1}, {2}, {3}, {2, 2}, {3, 2}, {3, 3}, {4, 3}, {4, 4}, {3, 3, 3}, {4, 3, 3}
    };

    /**
     * Tapping the active chip mid-round only repeats the question; any other tap switches
     * alphabet, saves the choice and restarts.
     */
    private void pickPlay(int which) {
        if (which == playPick && playing && !party) {
            voice.say(playAlphabet.find(playAlphabet.letters[target]), playAlphabet.arabic);
            return;
        }
        playPick = which;
        prefs.edit().putInt("phone_play", which).apply();
        startPlay();
    }

    /**
     * The first target is the letter last opened in the detail view for this alphabet (default 0),
     * capped at the last index; the streak and the party are reset.
     */
    private void startPlay() {
        removeCallbacks(nextRound);
        playAlphabet = ALL[playPick];
        // Capped only from above, so the index saved by showLetter is used as it stands.
        int last = Math.min(prefs.getInt("idx_" + playAlphabet.key, 0), playAlphabet.letters.length - 1);
        streak = 0;
        party = false;
        playing = true;
        newRound(last);
    }

    /**
     * A negative picked moves the target up to 3 places from the previous one; the distractors
     * come from within 4 and 6 places, so the choices look alike.
     */
    private void newRound(int picked) {
        target = picked >= 0 ? picked : nearby(target, 3);
        int one = nearby(target, 4);
        while (one == target) one = nearby(target, 4);
        int two = nearby(target, 6);
        while (two == target || two == one) two = nearby(target, 6);
        int[] v = {target, one, two};
        // A Fisher-Yates shuffle over three entries, so the answer can land in any slot.
        for (int i = 2; i > 0; i--) {              // shuffle the three options
            int j = rnd.nextInt(i + 1), tmp = v[i]; v[i] = v[j]; v[j] = tmp;
        }
        System.arraycopy(v, 0, options, 0, 3);
        // Clearing wrongAt to 0 stops shakes from the previous round carrying over.
        for (int i = 0; i < 3; i++) { popped[i] = false; wrongAt[i] = 0; }
        roundAt = System.currentTimeMillis();
        rightAt = 0;
        // Only speaks while the window is visible, so a round started in the background stays
        // silent.
        if (shown()) speakNow(playAlphabet.find(playAlphabet.letters[target]), playAlphabet.arabic);
        invalidate();
    }

    /** a distractor from the neighbourhood: confusions live next to the answer */
    private int nearby(int center, int radius) {
        return Math.max(0, Math.min(playAlphabet.letters.length - 1,
            center + rnd.nextInt(radius * 2 + 1) - radius));
    }

    /**
     * Runs 1800 ms after a correct answer: a fifth straight correct answer starts the party,
     * otherwise a nearby letter becomes the next target.
     */
    private final Runnable nextRound = new Runnable() {
        public void run() {
            if (!playing || released) return;
            if (streak >= 5) {
                party = true;
                partyAt = System.currentTimeMillis();
                lastFirework = 0;
                playEffect(Sfx.SPARKLE, 0.9f);
                if (shown()) speakNow(playAlphabet.bigCheer(), playAlphabet.arabic);
                invalidate();
            } else {
                newRound(-1);
            }
        }
    };

    /**
     * Ignores taps on popped balloons, during the party and after the round is answered, so one
     * round can only be won once.
     */
    private void choose(final int i) {
        long stamp = System.currentTimeMillis();
        if (popped[i] || party || rightAt > roundAt) return;
        if (options[i] == target) {
            popped[i] = true;
            rightAt = cheerAt = stamp;
            // The streak grows only here; a wrong tap leaves it as it was.
            streak++;
            cheerText = playAlphabet.cheer(rnd.nextInt(5));
            playEffect(Sfx.POP, 0.9f);
            // The chime follows the pop by 120 ms, so the two sounds are heard apart.
            postDelayed(new Runnable() { public void run() { playEffect(Sfx.CHIME, 0.7f); } }, 120);
            emit(balloonX[i], balloonY[i], 60, 2, 520, balloonColor(i));
            emit(balloonX[i], balloonY[i], 20, 1, 360, GOLD);
            HashSet<Integer> set = stars.get(playPick);
            // Saves only when the letter is newly found, since set.add returns false for a
            // duplicate.
            if (set.add(target)) saveStars(playAlphabet, set);
            speakNow(cheerText, playAlphabet.arabic);
            // Removes any earlier post before scheduling, so only one nextRound is pending.
            removeCallbacks(nextRound);
            postDelayed(nextRound, 1800);
        } else {
            wrongAt[i] = stamp;
            playEffect(Sfx.BOING, 0.7f);
            // A wrong tap shakes that balloon and asks again, prefixed by the alphabet's try-again
            // phrase.
            speakNow(playAlphabet.tryAgain() + " " + playAlphabet.find(playAlphabet.letters[target]), playAlphabet.arabic);
        }
        invalidate();
    }

    /**
     * Writes "n," for each index, so {3, 7} is saved as "3,7," (order as the set iterates); the
     * constructor skips the empty piece after the last comma.
     */
    private void saveStars(Alphabet a, HashSet<Integer> set) {
        StringBuilder sb = new StringBuilder();
        for (int n : set) sb.append(n).append(',');
        prefs.edit().putString("stars_" + a.key, sb.toString()).apply();
    }

    /**
     * The colour depends on both the letter and the slot, so the same letter can show in different
     * colours.
     */
    private int balloonColor(int i) {
        return CANDY[(options[i] + i * 2) % CANDY.length];
    }

    /**
     * Draws the alphabet chips, then either the party or the round: the ask button, five streak
     * markers, three balloons, the cheer and the mascot; returns the bottom y.
     */
    private float drawPlay(Canvas canvas, float left, float top, float width) {
        // The first draw of the Play tab starts a game, which also speaks the first question.
        if (!playing) startPlay();
        float x = left;
        for (int i = 0; i < 4; i++) {
            final int which = i;
            x += chip(canvas, PLAY_CHIPS[i], x, top, i == playPick, new Runnable() {
                public void run() { pickPlay(which); }
            }) + 8 * dp;
        }
        float y = top + 34 * dp + 16 * dp;
        // During the party the ask, markers and balloons are replaced by the celebration.
        if (party) return drawParty(canvas, left, y, width);
        final Alphabet a = playAlphabet;
        boolean ar = a.arabic;
        final Alphabet.Letter target_ = a.letters[target];
        int accent = CANDY[target % CANDY.length];

        // the ask: a wide button that repeats the question, with the word and the target letter
        float askH = 104 * dp;
        float right = left + width;
        button(canvas, left, y, right, y + askH, 28 * dp, SURFACE, new Runnable() {
            public void run() { speakNow(playAlphabet.find(playAlphabet.letters[target]), playAlphabet.arabic); }
        });
        float cy = y + askH / 2;
        float cueR = 38 * dp;
        // RTL: the letter sits left of the word and the speaker moves to the left edge
        float cueX;
        String cueWord = ar ? "\u0623\u064A\u0646" : "Find";
        float labelSize = 30 * dp;
        android.graphics.Typeface labelFace = ar ? AR_X : EN_B;
        float labelW = textW(cueWord, labelSize, labelFace);
        // The group is the cue circle, 16 dp and the label, centred in the width minus 56 dp for
        // the speaker; in Arabic it shifts right by 56 dp because the speaker moves to the left
        // edge.
        float cluster = cueR + 16 * dp + labelW + cueR, clusterX = left + (width - 56 * dp - cluster) / 2 + (ar ? 56 * dp : 0);
        float labelX;
        if (ar) { cueX = clusterX + cueR; labelX = clusterX + cluster - labelW; }
        else { labelX = clusterX; cueX = clusterX + labelW + 16 * dp + cueR; }
        text(canvas, cueWord, labelX, cy + labelSize * 0.36f, labelSize, labelFace, INK, Paint.Align.LEFT);
        // the letter cue wobbles for the first 800 ms of a round
        float pulse = now - roundAt < 800 ? 1 + 0.08f * (float) Math.sin((now - roundAt) / 80.0) * (1 - (now - roundAt) / 800f) : 1;
        fill.setShader(null);
        fill.setColor(accent);
        canvas.drawCircle(cueX, cy, cueR * pulse, fill);
        glyph(canvas, target_.glyph, cueX, cy, cueR * (target_.glyph.length() > 1 ? 0.95f : 1.2f), typefaceFor(a), 0xFFFFFFFF);
        float sx = ar ? left + 32 * dp : right - 32 * dp;
        fill.setColor(SURFACE3);
        canvas.drawCircle(sx, cy, 20 * dp, fill);
        icon(canvas, "volume", sx, cy, 20 * dp, INK);
        y += askH + 16 * dp;

        // five streak markers
        float sealW = 22 * dp, sealH = 26 * dp, sealGap = 10 * dp;
        // Five markers, one per correct answer toward the party, filled while i < streak.
        float sealsW = 5 * sealW + 4 * sealGap;
        float sx0 = left + (width - sealsW) / 2;
        for (int i = 0; i < 5; i++) {
            fill.setColor(i < streak ? CANDY[i % CANDY.length] : SURFACE3);
            float sealX = sx0 + i * (sealW + sealGap);
            rf.set(sealX, y, sealX + sealW, y + sealH);
            canvas.drawOval(rf, fill);
        }
        y += sealH + 18 * dp;

        // three balloons
        float ropeGap = 10 * dp;
        // Three balloons share the width less two 10 dp gaps, capped at 150 dp each, with height
        // 1.18 times width.
        float bw = Math.min((width - ropeGap * 2) / 3, 150 * dp), bh = bw * 1.18f;
        float bx0 = left + (width - (bw * 3 + ropeGap * 2)) / 2;
        float rise = easeOutBack(Math.min(1f, (now - roundAt) / 700f));
        boolean answered = rightAt > roundAt;
        for (int i = 0; i < 3; i++) {
            float bx = bx0 + i * (bw + ropeGap) + bw / 2, by = y + bh / 2;
            // A wrong tap shakes the balloon sideways for 600 ms by up to 10 dp, fading linearly.
            if (wrongAt[i] > 0 && now - wrongAt[i] < 600) {
                float f = (now - wrongAt[i]) / 600f;
                bx += 10 * dp * (float) Math.sin(f * 40) * (1 - f);
            }
            // After the correct pop, the other balloons fly up quadratically: 500 dp after one
            // second, 125 dp after half a second.
            if (answered && !popped[i]) by -= 500 * dp * (float) Math.pow((now - rightAt) / 1000.0, 2);
            by += (1 - rise) * (cBottom - y + bh);   // rising from below the screen
            // Stored even for popped balloons, but choose reads only the slot that was tapped.
            balloonX[i] = bx;
            balloonY[i] = by;
            if (!popped[i]) {
                int color = balloonColor(i);
                String glyphChar = a.letters[options[i]].glyph;
                drawBalloon(canvas, bx, by, bw, bh, color, glyphChar, typefaceFor(a),
                    wrongAt[i] > 0 && now - wrongAt[i] < 600);
                // Taps are registered only before the answer, and the area includes 48 dp below
                // for the string.
                if (!answered) {
                    final int which = i;
                    tap(bx - bw / 2, by - bh / 2, bx + bw / 2, by + bh / 2 + 48 * dp, new Runnable() {
                        public void run() { choose(which); }
                    });
                }
            }
        }
        // The cheer is shown for 1800 ms, the same delay as the next round.
        if (answered && now - rightAt < 1800) {
            float pop = easeOutBack(Math.min(1f, (now - rightAt) / 400f));
            canvas.save();
            canvas.translate(left + width / 2, y + bh * 0.45f);
            canvas.scale(Math.max(.01f, pop), Math.max(.01f, pop));
            text(canvas, cheerText, 0, 14 * dp, 40 * dp, typefaceFor(a), GOLD, Paint.Align.CENTER);
            canvas.restore();
        }
        float mascotTop = y + bh + 64 * dp;
        // The mascot is happy for 1400 ms after each correct answer.
        mascot(canvas, left + width / 2, mascotTop + 30 * dp, 30 * dp, now - cheerAt < 1400);
        return mascotTop + 76 * dp;
    }

    /** a balloon: string, body, tie, highlight and its letter */
    private void drawBalloon(Canvas canvas, float bx, float by, float bw, float bh,
                             int color, String glyphChar, android.graphics.Typeface typeface, boolean wronged) {
        // The string is a cubic curve that swings 10 dp each way over 48 dp below the balloon; the
        // pressed test covers the same area as the tap.
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2 * dp);
        p.setColor(0x80FFFFFF);
        sparkPath.reset();
        sparkPath.moveTo(bx, by + bh / 2);
        sparkPath.cubicTo(bx + 10 * dp, by + bh / 2 + 16 * dp, bx - 10 * dp, by + bh / 2 + 32 * dp, bx + 4 * dp, by + bh / 2 + 48 * dp);
        canvas.drawPath(sparkPath, p);
        p.setStyle(Paint.Style.FILL);
        boolean pressed = pressing(bx - bw / 2, by - bh / 2, bx + bw / 2, by + bh / 2 + 48 * dp);
        float scale = pressed ? 0.94f : 1;
        fill.setShader(null);
        fill.setColor(pressed ? lighten(color) : color);
        rf.set(bx - bw / 2 * scale, by - bh / 2 * scale, bx + bw / 2 * scale, by + bh / 2 * scale);
        canvas.drawOval(rf, fill);
        // tie
        sparkPath.reset();
        sparkPath.moveTo(bx - 7 * dp, by + bh / 2 + 6 * dp);
        sparkPath.lineTo(bx + 7 * dp, by + bh / 2 + 6 * dp);
        sparkPath.lineTo(bx, by + bh / 2 - 2 * dp);
        sparkPath.close();
        fill.setColor(color);
        canvas.drawPath(sparkPath, fill);
        // highlight
        fill.setColor(0x55FFFFFF);
        rf.set(bx - 0.34f * bw, by - 0.36f * bh, bx - 0.16f * bw, by - 0.12f * bh);
        canvas.drawOval(rf, fill);
        // Glyphs longer than one character are drawn smaller; during a shake the letter is
        // slightly translucent.
        glyph(canvas, glyphChar, bx, by, bw * (glyphChar.length() > 1 ? 0.42f : 0.56f), typeface,
            wronged ? 0xCCFFFFFF : 0xFFFFFFFF);
    }

    /**
     * Launches a firework every 380 ms for the first 4 seconds at a random point in the middle 80%
     * of the width, then shows the big cheer, five stars, the happy mascot and a Play again button
     * that calls startPlay.
     */
    private float drawParty(Canvas canvas, float left, float top, float width) {
        float age = (now - partyAt) / 1000f;
        if (now - partyAt < 4000 && now - lastFirework > 380) {
            lastFirework = now;
            float fx = left + (rnd.nextFloat() * 0.8f + 0.1f) * width;
            float fy = top + 40 * dp + rnd.nextFloat() * 180 * dp;
            emit(fx, fy, 50, rnd.nextBoolean() ? 2 : 1, 420, CANDY[rnd.nextInt(CANDY.length)]);
            playEffect(Sfx.POP, 0.35f);
        }
        float pop = easeOutBack(Math.min(1f, age / 0.7f));
        boolean ar = playAlphabet.arabic;
        float y = top + 24 * dp;
        float midX = left + width / 2;
        canvas.save();
        canvas.translate(midX, y + 40 * dp);
        canvas.scale(Math.max(.01f, pop), Math.max(.01f, pop));
        text(canvas, ar ? "أحسنت!" : "Amazing!", 0, 18 * dp, 52 * dp, ar ? AR_X : EN_B, GOLD, Paint.Align.CENTER);
        canvas.restore();
        y += 92 * dp;
        for (int i = 0; i < 5; i++)
            star(canvas, midX + (i - 2) * 50 * dp, y + 20 * dp, 20 * dp * pop, GOLD);
        y += 60 * dp;
        mascot(canvas, midX, y + 44 * dp, 44 * dp, true);
        y += 124 * dp;
        float bw = Math.min(width, 280 * dp);
        button(canvas, left + (width - bw) / 2, y, left + (width + bw) / 2, y + 60 * dp, 30 * dp, accent, new Runnable() {
            public void run() { startPlay(); }
        });
        text(canvas, ar ? "العب مرة أخرى" : "Play again", midX, y + 37 * dp, 19 * dp, ar ? AR_X : SB, 0xFF0A0A0A, Paint.Align.CENTER);
        return y + 60 * dp;
    }

    /** the mascot: a round face with ears and cheeks; when happy it bounces, smiles and closes its eyes */
    private void mascot(Canvas canvas, float mx, float my, float r, boolean happy) {
        // The mascot bounces only while animating() is true, so it stands still once frames stop.
        float bounce = happy && animating() ? Math.abs((float) Math.sin(now / 1000.0 * 7)) * r * 0.35f : 0;
        fill.setShader(null);
        fill.setColor(0x40000000);
        rf.set(mx - r * 0.8f, my + r * 0.95f, mx + r * 0.8f, my + r * 1.12f);
        canvas.drawOval(rf, fill);        // ground shadow
        float top = my - bounce;
        // ears
        fill.setColor(0xFFFFB627);
        canvas.drawCircle(mx - r * 0.55f, top - r * 0.85f, r * 0.18f, fill);
        canvas.drawCircle(mx + r * 0.55f, top - r * 0.85f, r * 0.18f, fill);
        // body
        fill.setColor(0xFFFFC94D);
        rf.set(mx - r, top - r * 0.92f, mx + r, top + r);
        canvas.drawOval(rf, fill);
        // highlight
        fill.setColor(0x40FFFFFF);
        rf.set(mx - r * 0.6f, top - r * 0.75f, mx - r * 0.1f, top - r * 0.4f);
        canvas.drawOval(rf, fill);
        // cheek blushes
        fill.setColor(0x66FF6B6B);
        canvas.drawCircle(mx - r * 0.55f, top + r * 0.2f, r * 0.16f, fill);
        canvas.drawCircle(mx + r * 0.55f, top + r * 0.2f, r * 0.16f, fill);
        // eyes
        for (int s = -1; s <= 1; s += 2) {
            float ex = mx + s * r * 0.32f, ey = top - 0.12f * r;
            if (happy) {
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(0.09f * r);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(0xFF3A2410);
                rf.set(ex - 0.15f * r, ey - 0.12f * r, ex + 0.15f * r, ey + 0.12f * r);
                canvas.drawArc(rf, 200, 140, false, p);
                p.setStyle(Paint.Style.FILL);
            } else {
                fill.setColor(0xFFFFFFFF);
                canvas.drawCircle(ex, ey, 0.2f * r, fill);
                fill.setColor(0xFF3A2410);
                canvas.drawCircle(ex, ey, 0.11f * r, fill);
                fill.setColor(0xFFFFFFFF);
                canvas.drawCircle(ex - 0.04f * r, ey - 0.04f * r, 0.035f * r, fill);
            }
        }
        // mouth
        rf.set(mx - 0.22f * r, top + 0.05f * r, mx + 0.22f * r, top + r * (happy ? 0.45f : 0.35f));
        if (happy) {
            fill.setColor(0xFF7A2E1A);
            canvas.drawArc(rf, 0, 180, true, fill);
        } else {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(0.08f * r);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(0xFF3A2410);
            canvas.drawArc(rf, 20, 140, false, p);
            p.setStyle(Paint.Style.FILL);
        }
    }

    /* ==================== particles ==================== */

    private void emit(float fx, float fy, int n, int kind, float speed, int color) {
        speed *= dp;
        for (int i = 0; i < n && particleCount < MAXP; i++) {
            int slot = particleCount++;
            double angle = rnd.nextDouble() * Math.PI * 2;
            float s = speed * (0.35f + rnd.nextFloat() * 0.65f);
            particleX[slot] = fx;
            particleY[slot] = fy;
            particleVelX[slot] = (float) Math.cos(angle) * s;
            particleVelY[slot] = (float) Math.sin(angle) * s - speed * 0.35f;
            particleLife[slot] = particleMax[slot] = 0.8f + rnd.nextFloat() * 0.8f;
            particleSize[slot] = (kind == 2 || kind == 1 ? 6 + rnd.nextFloat() * 6 : 3 + rnd.nextFloat() * 3) * dp;
            particleRot[slot] = rnd.nextFloat() * 360;
            particleColor[slot] = kind == 2 && rnd.nextBoolean() ? CANDY[rnd.nextInt(CANDY.length)] : color;
            particleKind[slot] = kind;
        }
        invalidate();
    }

    /**
     * Ages and moves each particle with gravity and drag, and compacts the survivors to the front
     * in their original order, so particleCount drops as they die.
     */
    private void stepParticles(float dt) {
        int write = 0;
        for (int i = 0; i < particleCount; i++) {
            particleLife[i] -= dt;
            if (particleLife[i] <= 0) continue;
            // Gravity is 560 dp/s² for confetti and 320 dp/s² for every other kind.
            float gravity = (particleKind[i] == 2 ? 560 : 320) * dp;   // confetti falls faster than sparks
            particleVelY[i] += gravity * dt;
            particleVelX[i] *= 1 - dt * 1.2f;
            particleVelY[i] *= 1 - dt * 0.6f;
            particleX[i] += particleVelX[i] * dt;
            particleY[i] += particleVelY[i] * dt;
            particleRot[i] += 360 * dt;
            if (write != i) {
                particleX[write] = particleX[i]; particleY[write] = particleY[i];
                particleVelX[write] = particleVelX[i]; particleVelY[write] = particleVelY[i];
                particleLife[write] = particleLife[i]; particleMax[write] = particleMax[i];
                particleSize[write] = particleSize[i]; particleRot[write] = particleRot[i];
                particleColor[write] = particleColor[i]; particleKind[write] = particleKind[i];
            }
            write++;
        }
        particleCount = write;
    }

    private void drawParticles(Canvas canvas) {
        fill.setShader(null);
        fill.setStyle(Paint.Style.FILL);
        for (int i = 0; i < particleCount; i++) {
            // Fully opaque until 62.5% of the life is gone (1 / 1.6), then fading linearly; at
            // life/max 0.3 the alpha is 0.48, or 122 of 255.
            float alpha = Math.min(1f, particleLife[i] / particleMax[i] * 1.6f);
            int a = (int) (alpha * 255);
            float x = particleX[i], y = particleY[i], s = particleSize[i];
            if (particleKind[i] == 2) {
                fill.setColor(alpha(particleColor[i], a));
                canvas.save();
                canvas.rotate(particleRot[i], x, y);
                canvas.drawRect(x - s / 2, y - s * 0.3f, x + s / 2, y + s * 0.3f, fill);
                canvas.restore();
            } else if (particleKind[i] == 1) {
                starRot(canvas, x, y, s, particleRot[i], alpha(particleColor[i], a));
            } else {
                fill.setColor(alpha(particleColor[i], a));
                canvas.drawCircle(x, y, s, fill);
            }
        }
    }

    /* ==================== glyphs ==================== */

    private void glyph(Canvas canvas, String str, float cx, float cy, float size, android.graphics.Typeface typeface, int color) {
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(typeface);
        p.setTextSize(size);
        p.setTextAlign(Paint.Align.LEFT);
        p.setColor(color);
        p.getTextBounds(str, 0, str.length(), textBounds);
        canvas.drawText(str, cx - (textBounds.left + textBounds.right) / 2f,
            cy - (textBounds.top + textBounds.bottom) / 2f, p);
    }

    /** capital and small letter side by side, shrunk once if the pair is too wide */
    private void pair(Canvas canvas, String big, String small, float cx, float cy, float size, float maxW, int color) {
        // With no small form it draws the capital alone. Otherwise the first attempt measures and,
        // if too wide, scales the size once by maxW / total; a 300 px pair with maxW 240 becomes
        // 0.8 times the size. The second attempt draws whatever the width.
        if (small == null || small.length() == 0) { glyph(canvas, big, cx, cy, size, EN_B, color); return; }
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(EN_B);
        p.setTextAlign(Paint.Align.LEFT);
        p.setColor(color);
        for (int attempt = 0; attempt < 2; attempt++) {
            p.setTextSize(size);
            p.getTextBounds(big, 0, big.length(), textBounds);
            int bigLeft = textBounds.left, bigRight = textBounds.right, bigTop = textBounds.top, bigBottom = textBounds.bottom;
            p.setTextSize(size * 0.72f);
            p.getTextBounds(small, 0, small.length(), textBounds);
            float gap = size * 0.08f;
            float total = (bigRight - bigLeft) + gap + (textBounds.right - textBounds.left);
            if (total > maxW && attempt == 0) { size *= maxW / total; continue; }
            float bx = cx - total / 2, by = cy - (bigTop + bigBottom) / 2f;
            p.setTextSize(size);
            canvas.drawText(big, bx - bigLeft, by, p);
            p.setTextSize(size * 0.72f);
            canvas.drawText(small, bx + (bigRight - bigLeft) + gap - textBounds.left, by, p);
            return;
        }
    }

    /** mixed word: the matching letter coloured, the rest ink */
    private void wordWithLetter(Canvas canvas, String word, String letter, float cx, float cy,
                                float size, int color, int alpha) {
        // Draws one character at a time, adding each width, so characters matching the letter in
        // either case are coloured and the rest are in ink.
        float x = cx - textW(word, size, EN_B) / 2;
        for (int i = 0; i < word.length(); i++) {
            String ch = word.substring(i, i + 1);
            int c = ch.equalsIgnoreCase(letter) ? color : INK;
            text(canvas, ch, x, cy, size, EN_B, alpha(c, alpha), Paint.Align.LEFT);
            x += textW(ch, size, EN_B);
        }
    }

    /**
     * Offsetting by half of ascent + descent puts the picture's vertical middle at cy.
     */
    private void emojiAt(Canvas canvas, String e, float cx, float cy, float size) {
        emoji.setTextSize(size);
        emoji.getFontMetrics(fontMetrics);
        canvas.drawText(e, cx, cy - (fontMetrics.ascent + fontMetrics.descent) / 2, emoji);
    }

    /**
     * Only shrinks: a 36 dp word measuring 300 px with maxW 240 is drawn at 28.8 dp.
     */
    private float fitSize(String str, float size, float maxW, android.graphics.Typeface typeface) {
        float w = textW(str, size, typeface);
        return w > maxW ? size * maxW / w : size;
    }

    private void star(Canvas canvas, float cx, float cy, float size, int color) {
        starRot(canvas, cx, cy, size, 0, color);
    }

    /**
     * Ten points alternate between the full radius and 0.44 of it, starting straight up and turned
     * by rot degrees.
     */
    private void starRot(Canvas canvas, float cx, float cy, float size, float rot, int color) {
        sparkPath.reset();
        double base = Math.toRadians(rot) - Math.PI / 2;
        for (int i = 0; i < 10; i++) {
            double a = base + i * Math.PI / 5;
            float rr = i % 2 == 0 ? size : size * 0.44f;
            float px = cx + (float) Math.cos(a) * rr, py = cy + (float) Math.sin(a) * rr;
            if (i == 0) sparkPath.moveTo(px, py); else sparkPath.lineTo(px, py);
        }
        sparkPath.close();
        fill.setShader(null);
        fill.setColor(color);
        canvas.drawPath(sparkPath, fill);
    }

    /* ==================== math ==================== */

    static float easeOutBack(float t) {
        // Maps 0 to 0 and 1 to 1 but overshoots to about 1.1 near t = 0.58 before settling, which
        // gives the springy pop-ins.
        float s = 1.70158f;
        return 1 + (s + 1) * (float) Math.pow(t - 1, 3) + s * (float) Math.pow(t - 1, 2);
    }

    /**
     * Blends each colour channel linearly and forces full opacity; at t = 0.22 the result keeps
     * 78% of a's channels.
     */
    static int mix(int a, int b, float t) {
        int r = (int) ((a >> 16 & 0xFF) * (1 - t) + (b >> 16 & 0xFF) * t);
        int g = (int) ((a >> 8 & 0xFF) * (1 - t) + (b >> 8 & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

}
