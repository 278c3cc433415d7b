/*
 * Drives the Letters TV activity under Robolectric with simulated remote key presses, then checks
 * what it speaks, draws, plays and saves. open builds the activity and marks its speech engine
 * ready. press sends key down/up pairs. frame records every drawText call of one draw, and focus,
 * pop and win build on those records to answer the game's rounds. Filtering, time advance and
 * sound checks come from PhoneTest's static helpers. Every test must call open before anything
 * else, because act, view and tts are set only there; preferences written before open decide which
 * set the app starts on.
 */
package ae.lormevo.letters;

import static ae.lormevo.letters.PhoneTest.Drawn;
import static ae.lormevo.letters.PhoneTest.balloons;
import static ae.lormevo.letters.PhoneTest.field;
import static ae.lormevo.letters.PhoneTest.idle;
import static ae.lormevo.letters.PhoneTest.last;
import static ae.lormevo.letters.PhoneTest.played;
import static ae.lormevo.letters.PhoneTest.sounds;
import static ae.lormevo.letters.PhoneTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** The TV app of Letters, driven by remote keys, and the rules its rounds follow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class TvTest {

    static final int OK = KeyEvent.KEYCODE_DPAD_CENTER, LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT,
        UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN, BACK = KeyEvent.KEYCODE_BACK;
    /**
     * The two hint lines identify the screen: a frame containing LEARN is the learn screen, and
     * one containing PICK is the set picker.
     */
    static final String LEARN = "◀ ▶  Letters      OK  Hear it again      ▼  Play balloon pop", PICK = "◀ ▶  Choose      OK  Start";

    /**
     * The same "letters" file the app writes, as the "lang" check after picking shows; tests seed
     * "lang" and "stars_en" here before open and read them back afterwards.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("letters", 0);
    private MainActivity act;
    private LettersView view;
    private ShadowTextToSpeech tts;

    /** Starts the TV app with a voice that speaks English and Arabic. */
    private void open() {
        // Both locales are registered before the activity is built, so the engine it creates
        // reports English and Arabic as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (LettersView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow of the newest engine is the activity's own; onInit is invoked by hand with
        // SUCCESS, and idle(900) then runs before the first screen is read.
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(900);
    }

    /** Presses and lets go of each key in turn, as the remote does. */
    private void press(int... keys) {
        for (int k : keys) {
            // Each key goes through dispatchKeyEvent as a down followed by an up, the pair a
            // remote produces.
            act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
    }

    /** Draws the screen and returns the texts drawn, in order. */
    private List<Drawn> frame() {
        List<Drawn> out = new ArrayList<>();
        // The anonymous Canvas overrides drawText to record the text, position and paint without
        // calling super; the bitmap matches the view's size, so recorded coordinates are view
        // pixels.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { out.add(new Drawn(t, x, y, p)); }
        });
        return out;
    }

    /** The balloon in focus, 0 to 2 from the left: the one drawn biggest. */
    private int focus(List<Drawn> b) {
        int at = 0;
        // Only a strictly bigger size moves the index, so ties keep the leftmost; with sizes 40,
        // 60, 60 the result is 1.
        for (int i = 1; i < b.size(); i++) if (b.get(i).size > b.get(at).size) at = i;
        return at;
    }

    /** Moves the focus to the balloon with glyph g and pops it. */
    private void pop(String g) {
        List<Drawn> b = balloons(frame(), Alphabet.EN);
        // The number of RIGHT presses is the distance from the focus to the glyph, moving right
        // and wrapping over three balloons; adding 3 keeps the value non-negative before the
        // modulo. Example: glyph at 0 with focus at 2 gives (0 - 2 + 3) % 3 = 1 press, the wrap
        // from 2 to 0 that the play test checks.
        for (int i = (texts(b).indexOf(g) - focus(b) + 3) % 3; i > 0; i--) press(RIGHT);
        press(OK);
    }

    /** Pops the asked-for balloon n times, a round after another. */
    private void win(int n) {
        for (int i = 0; i < n; i++) {
            List<Drawn> f = frame();
            // The asked-for glyph is the text drawn immediately after "Find"; idle(1800) lets the
            // next round come up before the next frame is read.
            pop(f.get(texts(f).indexOf("Find") + 1).text);
            idle(1800);
        }
    }

    @Test public void pickScreenChoosesASet() {
        open();
        // At start the app speaks "Letters"; RIGHT moves to the Arabic set and speaks its name.
        assertEquals("Letters", tts.getLastSpokenText());
        press(RIGHT);
        assertEquals("الحروف العربية", tts.getLastSpokenText());
        press(LEFT, LEFT);
        // After two LEFTs only one new line has been spoken, "English letters": the second LEFT is
        // at the leftmost choice and neither wraps nor repeats.
        assertEquals(Arrays.asList("Letters", "الحروف العربية", "English letters"), tts.getSpokenTextList());
        press(OK);
        assertEquals("en", prefs.getString("lang", null));
        List<String> f = texts(frame());
        // The learn screen shows the title, the set name, progress 0 / 26, and the first letter
        // with its picture and word.
        assertTrue(f.containsAll(Arrays.asList("Letters", "English", "0 / 26", "🍎", "A", "p", "l", "e", LEARN)));
        // The letter's line is spoken after a delay; 650 ms covers it.
        idle(650);
        assertEquals("A. Apple!", tts.getLastSpokenText());
    }

    @Test public void learnScreenStepsRepeatsCountsAndMovesOn() throws Exception {
        // The app is seeded with the num_en set, so OK goes straight into Numbers.
        prefs.edit().putString("lang", "num_en").commit();
        open();
        press(OK, RIGHT);
        idle(650);
        assertEquals("two! one, two.", tts.getLastSpokenText());
        // A real sleep, unlike idle, also moves System.currentTimeMillis, which the view compares
        // against (the party test pushes screenAt back against it).
        Thread.sleep(1600);
        List<Drawn> f = frame();
        assertTrue(texts(f).containsAll(Arrays.asList("Numbers", "Two")));
        // The number two is shown as two copies of its picture.
        assertEquals(2, Collections.frequency(texts(f), "🐟"));
        // the strip under the tile marks the number shown
        assertEquals(34f * view.getWidth() / 1920, last(f, "2").size, 0.01f);
        int said = tts.getSpokenTextList().size();
        // OK adds exactly one utterance, and it repeats the current item's line.
        press(OK);
        assertEquals(said + 1, tts.getSpokenTextList().size());
        assertEquals("two! one, two.", tts.getLastSpokenText());
        // DOWN opens the game, which asks for the item on the learn screen; one UP returns to
        // learn and a second returns to the picker.
        press(DOWN);
        assertEquals("Find two!", tts.getLastSpokenText());
        press(UP);
        assertTrue(texts(frame()).contains(LEARN));
        press(UP);
        assertTrue(texts(frame()).contains(PICK));
    }

    @Test public void playCyclesTheBalloonsAndPops() throws Exception {
        open();
        // field reads the view's "sfx" object by reflection, and sounds gives the SoundPool shadow
        // used to check which effects played.
        ShadowSoundPool pool = sounds(field(view, "sfx"));
        press(OK, DOWN);
        assertEquals("Find A!", tts.getLastSpokenText());
        List<Drawn> b = balloons(frame(), Alphabet.EN);
        assertEquals(3, b.size());
        // Focus starts on the middle balloon. RIGHT goes 1 to 2, RIGHT again wraps 2 to 0, and
        // LEFT wraps 0 back to 2.
        assertEquals(1, focus(b));
        press(RIGHT);
        assertEquals(2, focus(balloons(frame(), Alphabet.EN)));
        press(RIGHT);
        assertEquals(0, focus(balloons(frame(), Alphabet.EN)));
        press(LEFT);
        assertEquals(2, focus(balloons(frame(), Alphabet.EN)));

        // Takes whichever of the first two balloons is not A, so the popped balloon is always a
        // wrong one.
        String wrong = texts(b).get(texts(b).indexOf("A") == 0 ? 1 : 0);
        pop(wrong);
        assertEquals("Try again! Find A!", tts.getLastSpokenText());
        assertTrue(played(pool, Sfx.BOING));
        // Clearing the pool's record means the POP and CHIME checks see only sounds from the right
        // pick.
        pool.clearPlayed();
        pop("A");
        assertTrue(played(pool, Sfx.POP));
        // The chime follows the pop after a short delay, which 150 ms covers.
        idle(150);
        assertTrue(played(pool, Sfx.CHIME));
        assertTrue(Arrays.asList("Yay!", "Great job!", "Well done!", "Super!", "You did it!").contains(tts.getLastSpokenText()));
        // stars_en keeps comma-terminated letter indices; A has index 0, so one earned star reads
        // "0,".
        assertEquals("0,", prefs.getString("stars_en", null));
        assertFalse(texts(balloons(frame(), Alphabet.EN)).contains("A"));
    }

    @Test public void fiveRightPicksThrowAPartyThatEnds() throws Exception {
        open();
        press(OK, DOWN);
        // Four right picks in a row show no party; the fifth one does.
        win(4);
        assertFalse(texts(frame()).contains("Amazing!"));
        win(1);
        assertTrue(texts(frame()).contains("Amazing!"));
        assertEquals("Amazing! You are a star!", tts.getLastSpokenText());
        // OK pressed just after the party appears does not close it; after 1.6 s of real time, OK
        // returns to the learn screen.
        press(OK);
        assertTrue(texts(frame()).contains("Amazing!"));
        Thread.sleep(1600);
        press(OK);
        assertTrue(texts(frame()).contains(LEARN));

        // left alone, the party ends by itself after nine seconds
        press(DOWN);
        win(5);
        // screenAt is pushed 9.1 s into the past by reflection, just over the nine-second limit,
        // without waiting that long.
        java.lang.reflect.Field at = LettersView.class.getDeclaredField("screenAt");
        at.setAccessible(true);
        at.setLong(view, System.currentTimeMillis() - 9100);
        // The first draw lets the view see that the time has passed; the second frame reads the
        // screen it switched to.
        frame();
        assertTrue(texts(frame()).contains(LEARN));
    }

    @Test public void backStepsOut() {
        open();
        // BACK steps from the game to learn and then to the picker; only a third BACK finishes the
        // activity.
        press(OK, DOWN, BACK);
        assertTrue(texts(frame()).contains(LEARN));
        press(BACK);
        assertTrue(texts(frame()).contains(PICK));
        assertFalse(act.isFinishing());
        press(BACK);
        assertTrue(act.isFinishing());
    }

    @Test public void everyRoundOffersThreeDifferentLettersNearTheTarget() {
        open();
        press(OK, DOWN);
        for (int round = 0; round < 10; round++) {
            // At round 5, BACK and DOWN start a new game, which once again asks first for the
            // letter on the learn screen.
            if (round == 5) press(BACK, DOWN);
            List<Drawn> f = frame();
            String target = f.get(texts(f).indexOf("Find") + 1).text;
            List<String> b = texts(balloons(f, Alphabet.EN));
            // The set of the three balloon glyphs has size 3, so no glyph repeats.
            assertEquals(3, new HashSet<>(b).size());
            assertTrue(b.contains(target));
            // t is the target's position counted from A, with A as 0.
            int t = target.charAt(0) - 'A';
            // the learn screen shows A: the first round asks for it, the next ones for a letter near it
            assertTrue(round % 5 == 0 ? t == 0 : t <= 3);
            // Every balloon's letter lies within six places of the target, on either side.
            for (String g : b) assertTrue(Math.abs(g.charAt(0) - 'A' - t) <= 6);
            pop(target);
            idle(1800);
        }
    }

    @Test public void aNewGameStartsTheStreakAgain() {
        open();
        press(OK, DOWN);
        win(4);
        // UP and DOWN leave the game and start a new one; the four wins before and the four after
        // do not add up to five, so the streak restarts.
        press(UP, DOWN);
        win(4);
        assertFalse(texts(frame()).contains("Amazing!"));
        win(1);
        assertTrue(texts(frame()).contains("Amazing!"));
    }

    @Test public void starsAreSavedAndReadBack() {
        // The seeded value mixes valid indices with "x" and an empty entry; only 5 and 7 count, so
        // the screen shows 2 / 26.
        prefs.edit().putString("stars_en", "5,x,,7,").commit();
        open();
        press(OK);
        assertTrue(texts(frame()).contains("2 / 26"));
        press(DOWN);
        win(1);
        String saved = prefs.getString("stars_en", null);
        // The order of the saved entries is not fixed, so the check compares sets: winning A adds
        // 0 to 5 and 7, and reopening shows 3 / 26.
        assertEquals(new HashSet<>(Arrays.asList("0", "5", "7")), new HashSet<>(Arrays.asList(saved.split(","))));
        open();
        press(OK);
        assertTrue(texts(frame()).contains("3 / 26"));
    }

    @Test public void arabicLearnStepsRunRightToLeft() {
        prefs.edit().putString("lang", "ar").commit();
        open();
        press(OK);
        idle(650);
        // With "ar" seeded, OK opens the Arabic set and speaks its first letter's line.
        assertEquals("ألف. أرنب", tts.getLastSpokenText());
        // the first letter sits at the right end: RIGHT only bounces, LEFT steps on
        int said = tts.getSpokenTextList().size();
        press(RIGHT);
        idle(650);
        // The spoken count is unchanged after RIGHT, so that press spoke nothing.
        assertEquals(said, tts.getSpokenTextList().size());
        press(LEFT);
        idle(650);
        assertEquals("باء. بطة", tts.getLastSpokenText());
        press(RIGHT);
        idle(650);
        assertEquals("ألف. أرنب", tts.getLastSpokenText());
        // The first letter's glyph is drawn to the right of the second's, so the strip runs right
        // to left.
        assertTrue(last(frame(), "ا").x > last(frame(), "ب").x);
    }
}
