/*
 * Tests the phone screens of Letters, opened through ModuleActivity with the "letters" module
 * extra, as the hub does, on a tall 360dp screen. open() finds the PhoneView, marks the window
 * visible and completes text-to-speech init by hand. frame() draws into a Canvas that records
 * every text and counts gold paths instead of painting. tap() and touch() send touches at the
 * recorded text positions. Tests seed the "letters" preferences before open() and assert on drawn
 * texts, spoken text, saved preferences and the sound pool's shadow. The static helpers are
 * package-visible so RulesTest can wait on an Sfx too.
 */
package ae.lormevo.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.SoundPool;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewRootImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ae.lormevo.mobile.ModuleActivity;

/** The phone jobs of Letters, opened through ModuleActivity as the hub opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PhoneTest {

    /** One text drawn: where, how big and in which colour. */
    static final class Drawn {
        /**
         * Size and colour are copied out of the Paint at the call, so later changes to a reused
         * Paint don't alter the record.
         */
        final String text; final float x, y, size; final int color;
        Drawn(String t, float x, float y, Paint p) { text = t; this.x = x; this.y = y; size = p.getTextSize(); color = p.getColor(); }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the view reads; tests write to it with commit() before open() so
     * the screen starts from that state.
     */
    final SharedPreferences prefs = app.getSharedPreferences("letters", 0);
    private ActivityController<ModuleActivity> ac;
    private PhoneView pv;
    private ShadowTextToSpeech tts;
    /**
     * Reset and filled by each frame() call.
     */
    private int stars;

    /** Opens Letters as the hub does, shows its window and readies a voice that speaks English, and Arabic if ar. */
    private void open(boolean ar) {
        // Availability is registered before the activity is built; leaving Arabic out is how a
        // test gets the missing-voice warning.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        if (ar) ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        ac = Robolectric.buildActivity(ModuleActivity.class,
            new Intent(app, ModuleActivity.class).putExtra("module", "letters")).setup();
        // Content view, then its first child, then that child's first child: this depends on how
        // ModuleActivity nests the module's view.
        pv = (PhoneView) ((ViewGroup) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Robolectric's window manager never reports the app window visible, and the view speaks only while it is.
        ((ViewRootImpl) ac.get().getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow never calls the init listener itself, so it is called with SUCCESS here;
        // otherwise nothing would be spoken.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Runs the work that init and setup posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Draws the screen and returns the texts drawn, in order; counts the gold stars drawn. */
    private List<Drawn> frame() {
        List<Drawn> out = new ArrayList<>();
        stars = 0;
        // The bitmap matches the view's size so drawing bounds are real. Only the drawText(String,
        // float, float, Paint) overload is recorded, so text drawn by another overload is missing
        // from the list.
        pv.draw(new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { out.add(new Drawn(t, x, y, p)); }
            // Any path drawn in PhoneView.GOLD counts as one star, whatever its shape.
            @Override public void drawPath(Path path, Paint p) { if (p.getColor() == PhoneView.GOLD) stars++; }
        });
        return out;
    }

    /** The balloons: the set's glyphs drawn after "Find" and its letter. */
    static List<Drawn> balloons(List<Drawn> f, Alphabet a) {
        List<Drawn> out = new ArrayList<>();
        // Skips "Find" and the asked-for letter drawn right after it. If "Find" is at index 5,
        // balloons are searched from index 7 onward and kept only when their text is one of the
        // set's glyphs.
        for (Drawn d : f.subList(texts(f).indexOf("Find") + 2, f.size()))
            for (Alphabet.Letter l : a.letters) if (l.glyph.equals(d.text)) out.add(d);
        return out;
    }

    static List<String> texts(List<Drawn> f) { List<String> s = new ArrayList<>(); for (Drawn d : f) s.add(d.text); return s; }

    /** The last place text was drawn. */
    static Drawn last(List<Drawn> f, String text) { Drawn at = null; for (Drawn d : f) if (d.text.equals(text)) at = d; return at; }

    private void tap(String text) { tap(last(frame(), text)); }

    /**
     * y is the text baseline, so 3 px right and 3 px up lands inside the glyph; the same x for the
     * lift makes it a tap.
     */
    private void tap(Drawn d) { touch(d.x + 3, d.y - 3, d.x + 3); }

    /** A press at (x, y) lifted at (toX, y): a tap, or a swipe when toX is far enough off. */
    private void touch(float x, float y, float toX) {
        long t = SystemClock.uptimeMillis();
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A move is sent only for a swipe. The move and lift are stamped 50 and 100 ms after the
        // press.
        if (toX != x) pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Pops the asked-for balloon n times, a round after another. */
    private void win(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Thread.sleep(250);   // the balloons rise in first
            List<Drawn> f = frame();
            // The asked-for text is drawn right after "Find". Its last drawn place is the balloon,
            // since the prompt is drawn earlier.
            tap(last(f, f.get(texts(f).indexOf("Find") + 1).text));
            // Gives the round's pop and the next round time to run on the looper clock before the
            // next frame.
            idle(1800);
        }
    }

    /** Lets the main looper's clock run on by ms. */
    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    static Object field(Object o, String name) {
        // Looks only at fields declared on the object's own class, not its superclasses.
        // Reflection failures become AssertionError so the test fails with the cause.
        try { Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(o); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** The pool of an Sfx, once it has loaded its WAVs. */
    static ShadowSoundPool sounds(Object sfx) throws InterruptedException {
        // Polls real time for up to 300 × 50 ms, 15 s, since the WAVs load off the main thread;
        // the assertion after it fails if they never do.
        for (int i = 0; i < 300 && !(Boolean) field(sfx, "ready"); i++) Thread.sleep(50);
        assertTrue((Boolean) field(sfx, "ready"));
        return shadowOf((SoundPool) field(sfx, "pool"));
    }

    static boolean played(ShadowSoundPool pool, int which) {
        // The files live in sfx2 under the cache directory, named by the sound's number, as
        // RulesTest checks.
        return pool.wasPathPlayed(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sfx2/" + which + ".wav").getPath());
    }

    @Test public void opensOnTheSavedLanguageAndSwitchesTabs() {
        prefs.edit().putString("lang", "ar").commit();
        open(true);
        assertTrue(texts(frame()).contains("Arabic letters"));
        tap("Numbers");
        assertTrue(texts(frame()).contains("Tap a number to count together"));
        // Switching tabs saves the new set and speaks the tab's name.
        assertEquals("num_en", prefs.getString("lang", null));
        assertEquals("Numbers", tts.getLastSpokenText());
    }

    @Test public void gridCountsFoundLettersAndRunsArabicRightToLeft() {
        // stars_ar is a comma-ended list of found indices; "0,2," marks two letters found, giving
        // "2 / 28".
        prefs.edit().putString("lang", "ar").putString("stars_ar", "0,2,").commit();
        open(true);
        List<Drawn> f = frame();
        assertTrue(texts(f).contains("2 / 28"));
        // the count's own star and one on each found tile
        assertEquals(3, stars);
        // Right to left: alif, the first letter, sits to the right of ba.
        assertTrue(last(f, "ا").x > last(f, "ب").x);
    }

    @Test public void warnsWhenTheArabicVoiceIsMissing() {
        open(false);
        tap("Arabic");
        boolean warned = false;
        // Only the start of the warning is fixed, so it is matched by prefix.
        for (String t : texts(frame())) warned |= t.startsWith("The Arabic voice isn't installed");
        assertTrue(warned);
    }

    @Test public void numeralScriptToggleIsSaved() {
        prefs.edit().putString("lang", "num_en").commit();
        open(false);
        assertTrue(texts(frame()).contains("3"));
        // The numeral toggle switches the set to num_ar, speaks its name and saves the choice
        // under phone_num_ar.
        tap("١ ٢ ٣");
        assertTrue(texts(frame()).contains("٣"));
        assertEquals("الأرقام", tts.getLastSpokenText());
        assertTrue(prefs.getBoolean("phone_num_ar", false));
        assertEquals("num_ar", prefs.getString("lang", null));
        // A second open() on fresh activity state still shows Arabic numerals, read back from the
        // saved preferences.
        open(false);
        assertTrue(texts(frame()).contains("٣"));
    }

    @Test public void detailShowsTheLetterSpeaksItAndSteps() throws Exception {
        open(false);
        float dp = pv.getResources().getDisplayMetrics().density, w = pv.getWidth(), h = pv.getHeight();
        tap("B");
        assertTrue(texts(frame()).contains("2 of 26"));
        // The intro is delayed, so nothing is spoken at the tap and it comes only once the looper
        // runs 500 ms.
        assertTrue(tts.getSpokenTextList().isEmpty());
        idle(500);
        assertEquals("B. Bear!", tts.getLastSpokenText());
        // A real-time wait, not a looper idle, before the picture and the spelled word are
        // checked.
        Thread.sleep(700);
        assertTrue(texts(frame()).containsAll(Arrays.asList("🐻", "B", "e", "a", "r")));
        // Lower right, 60dp in and 54dp up, steps forward to C.
        touch(w - 60 * dp, h - 54 * dp, w - 60 * dp);
        assertTrue(texts(frame()).contains("3 of 26"));
        // A leftward swipe of 200dp also steps forward, to D; the lower-left press then steps back
        // to C.
        touch(w / 2, h / 2, w / 2 - 200 * dp);
        assertTrue(texts(frame()).contains("4 of 26"));
        touch(60 * dp, h - 54 * dp, 60 * dp);
        assertTrue(texts(frame()).contains("3 of 26"));
        // the speaker says it at once, and the steps' pending intros are dropped
        touch(w - 36 * dp, 34 * dp, w - 36 * dp);
        idle(500);
        // Only two intros were spoken: B from the first tap and C from the speaker. The intros
        // queued by the three steps never played.
        assertEquals(Arrays.asList("B. Bear!", "C. Cat!"), tts.getSpokenTextList());
    }

    @Test public void arabicDetailSwipesTheOtherWay() {
        prefs.edit().putString("lang", "ar").commit();
        open(true);
        float dp = pv.getResources().getDisplayMetrics().density, w = pv.getWidth(), h = pv.getHeight();
        tap("ب");
        // In Arabic a leftward swipe steps back, from ba to the first letter; the rightward swipe
        // steps forward again.
        touch(w / 2, h / 2, w / 2 - 200 * dp);
        assertTrue(texts(frame()).contains("1 of 28"));
        idle(500);
        assertEquals("ألف. أرنب", tts.getLastSpokenText());
        assertEquals("ar", tts.getCurrentLanguage().getLanguage());
        touch(w / 2, h / 2, w / 2 + 200 * dp);
        assertTrue(texts(frame()).contains("2 of 28"));
    }

    @Test public void numberDetailCountsItsPictures() throws Exception {
        prefs.edit().putString("lang", "num_en").commit();
        open(false);
        tap("2");
        idle(500);
        assertEquals("two! one, two.", tts.getLastSpokenText());
        // The counted pictures appear over time, so a real-time wait comes before counting them.
        Thread.sleep(1700);
        // the tile's own picture and two counted ones
        assertEquals(3, Collections.frequency(texts(frame()), "🐟"));
    }

    @Test public void playAsksForALetterAndPopsTheRightBalloon() throws Exception {
        // Index 2 of the numbers set is preset; play first asks for a letter, and choosing "1 2 3"
        // saves 2 as phone_play and asks for the third number.
        prefs.edit().putInt("idx_num_en", 2).commit();
        open(false);
        ShadowSoundPool pool = sounds(field(pv, "sfx"));
        tap("Play");
        assertEquals("Find A!", tts.getLastSpokenText());
        tap("1 2 3");
        assertEquals(2, prefs.getInt("phone_play", 0));
        assertEquals("Find three!", tts.getLastSpokenText());
        Thread.sleep(400);
        List<Drawn> b = balloons(frame(), Alphabet.NUM_EN);
        // Three different balloons are up, so one is right and at least two are wrong.
        assertEquals(3, new HashSet<>(texts(b)).size());
        // The wrong one is whichever of the first two balloons isn't the right one.
        Drawn right = last(b, "3"), wrong = b.get(b.get(0) == right ? 1 : 0);

        tap(wrong);
        assertEquals("Try again! Find three!", tts.getLastSpokenText());
        assertTrue(played(pool, Sfx.BOING));
        // After the miss that balloon is drawn in 0xCCFFFFFF.
        assertEquals(0xCCFFFFFF, last(frame(), wrong.text).color);

        tap(right);
        assertTrue(played(pool, Sfx.POP));
        // The chime follows the pop only after 150 ms of looper time.
        idle(150);
        assertTrue(played(pool, Sfx.CHIME));
        assertTrue(Arrays.asList("Yay!", "Great job!", "Well done!", "Super!", "You did it!").contains(tts.getLastSpokenText()));
        // The found number's index, 2, is saved as a star.
        assertEquals("2,", prefs.getString("stars_num_en", null));
        assertFalse(texts(balloons(frame(), Alphabet.NUM_EN)).contains("3"));
    }

    @Test public void fiveInAStreakThrowsAPartyToPlayAgain() throws Exception {
        open(false);
        tap("Play");
        // Four wins in a row bring no party; the fifth brings it, with its message spoken.
        win(4);
        assertFalse(texts(frame()).contains("Play again"));
        win(1);
        assertTrue(texts(frame()).containsAll(Arrays.asList("Amazing!", "Play again")));
        assertEquals("Amazing! You are a star!", tts.getLastSpokenText());
        tap("Play again");
        assertFalse(texts(frame()).contains("Play again"));
        // Play again starts a fresh round from A.
        assertEquals("Find A!", tts.getLastSpokenText());
    }

    @Test public void backClosesTheDetailRestartsAfterThePartyElseLeaves() throws Exception {
        open(false);
        tap("B");
        // The first back closes the detail and stays in the app.
        ac.get().onBackPressed();
        assertFalse(texts(frame()).contains("2 of 26"));
        tap("Play");
        win(5);
        // After the party, back starts play again instead of leaving; only the next back finishes
        // the activity.
        ac.get().onBackPressed();
        assertFalse(texts(frame()).contains("Play again"));
        assertEquals("Find B!", tts.getLastSpokenText());
        assertFalse(ac.get().isFinishing());
        ac.get().onBackPressed();
        assertTrue(ac.get().isFinishing());
    }
}
