/*
 * Drives the chess TV app under Robolectric the way a remote does, sending d-pad, OK, Enter, menu
 * and back presses to MainActivity and then reading ChessView's public fields and the "chess"
 * preferences. Every test goes through at(), which builds the activity on its first call, steers
 * the cursor, presses keys, waits for any computer reply and draws a frame. Because the activity
 * is built lazily, a test can seed preferences before its first at() call. Squares count rank by
 * rank from 0 at a1, so sq & 7 is the file and a larger index lies further up the board: e2 is 12
 * and e4 is 28.
 */
package ae.lormevo.chess;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static android.view.KeyEvent.KEYCODE_MENU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The chess TV app played by remote: key events go through MainActivity.dispatchKeyEvent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class ChessTvTest {

    /**
     * The tests select with both this key and KEYCODE_ENTER, and both must pick a square.
     */
    private static final int OK = KEYCODE_DPAD_CENTER;
    /**
     * This is the same file the app saves to, so writes made before the first at() call are read
     * when the activity is set up.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("chess", Context.MODE_PRIVATE);
    /**
     * Null until the first at() call; savedGameResumes sets it back to null to force a fresh
     * activity.
     */
    private ActivityController<MainActivity> tv;
    private ChessView view;

    /**
     * Opens the app on first use, steps the cursor to square sq by d-pad (-1 leaves it), presses
     * the keys there, waits for the computer's reply and draws a frame.
     */
    private void at(int sq, int... keys) throws InterruptedException {
        if (tv == null) {
            tv = Robolectric.buildActivity(MainActivity.class).setup();
            // The ChessView is the first child of the activity's content frame.
            view = (ChessView) ((ViewGroup) tv.get().findViewById(android.R.id.content)).getChildAt(0);
        }
        // The loop runs while keys remain or the cursor is short of sq, so all cursor moves come
        // before the first key.
        for (int i = 0; i < keys.length || sq >= 0 && view.cursor != sq; ) {
            int c = view.cursor, code;
            if (sq >= 0 && c != sq) {
                // Files are matched first, then ranks; from e1 (4) to e4 (28) the files agree, so
                // UP is pressed three times.
                code = (sq & 7) > (c & 7) ? KEYCODE_DPAD_RIGHT : (sq & 7) < (c & 7) ? KEYCODE_DPAD_LEFT
                        : sq > c ? KEYCODE_DPAD_UP : KEYCODE_DPAD_DOWN;
            } else { sq = -1; code = keys[i++]; }
            tv.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            tv.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // At most 1000 rounds of 10 ms. Idling the main looper lets a reply that is posted back to
        // the main thread land and clear thinking.
        for (int i = 0; i < 1000 && view.thinking; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); }
        // Drawing a full 1920×1080 frame runs the paint code, so an exception in drawing fails the
        // test.
        view.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
    }

    @Test public void playsWhiteAgainstTheComputer() throws Exception {
        at(12, OK);
        assertEquals(12, view.selected);
        // 20 and 28 are e3 and e4, the pawn's one- and two-square steps.
        assertTrue(view.target[20] && view.target[28]);
        at(28, KEYCODE_ENTER);
        // e4 stands, and the last move shown is Black's reply.
        assertEquals(1, view.board[28]);
        // Black's pieces are negative on the board.
        assertTrue(view.board[view.lastTo] < 0);
        Engine saved = new Engine();
        saved.load(prefs.getString("moves", ""));
        // Two plies are saved: e4 and the computer's reply.
        assertEquals(2, saved.moveCount());
    }

    @Test public void twoPlayersPlayToMate() throws Exception {
        // The menu opens on the current game, Medium; two rows down is Two players.
        at(-1, KEYCODE_MENU, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, OK);
        assertTrue(view.twoPlayer);
        at(13, OK); at(21, OK);    // f3
        at(52, OK); at(36, OK);    // e5, Black by the same remote
        at(14, OK); at(30, OK);    // g4
        at(59, OK); at(31, OK);    // Qh4 mate
        assertFalse(view.thinking);
        // Status 1 is checkmate, as in EngineTest.
        assertEquals(1, view.status);
        // 4 is e1, White's king.
        assertEquals(4, view.checkSq);
        assertEquals("Checkmate — Black wins", view.endTitle);
        // Nothing can be picked after the end, so OK opens the menu.
        at(12, OK);
        assertTrue(view.menu);
    }

    @Test public void promotesByKeys() throws Exception {
        // Mode 1 is the two-player game, as savedGameResumes shows. The saved line walks White's
        // h-pawn to h7 (55), from where it takes on g8 (62).
        prefs.edit().putInt("mode", 1).putString("moves", "h2h4 g7g5 h4g5 h7h6 g5h6 a7a6 h6h7 a6a5").commit();
        at(55, OK);
        at(62, OK);
        // promoTo holds the square while the piece choice is open.
        assertEquals(62, view.promoTo);
        // The first press steps the choice from queen to rook, and OK confirms it.
        at(-1, KEYCODE_DPAD_RIGHT, OK);   // queen, then rook
        assertEquals(-1, view.promoTo);
        // 4 is a rook.
        assertEquals(4, view.board[62]);
    }

    @Test public void undoTakesBackTheMoveAndTheReply() throws Exception {
        at(12, OK);
        at(28, OK);
        // The third row down is undo. Against the computer it takes back both plies, so e2 holds
        // the pawn again.
        at(-1, KEYCODE_MENU, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, OK);
        assertEquals(1, view.board[12]);
        assertEquals(0, view.board[28]);
        assertEquals(-1, view.lastTo);
        // The saved move list is emptied along with the board.
        assertEquals("", prefs.getString("moves", null));
    }

    @Test public void newGameAtALevel() throws Exception {
        at(12, OK);
        at(28, OK);
        // The menu opens on the current game, Medium; one row up is Easy.
        at(-1, KEYCODE_MENU, KEYCODE_DPAD_UP, OK);
        assertFalse(view.menu);
        assertEquals(1, view.level);
        assertEquals(1, prefs.getInt("level", 0));
        assertEquals(0, view.board[28]);
        assertEquals(-1, view.lastTo);
    }

    @Test public void styleStepsOnInTheMenu() throws Exception {
        // The fourth row steps the style. OK leaves the menu open and stores the new style at
        // once.
        at(-1, KEYCODE_MENU, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, OK);
        assertTrue(view.menu);
        assertEquals(0, view.style);
        assertEquals(0, prefs.getInt("style", -1));
    }

    @Test public void savedGameResumes() throws Exception {
        prefs.edit().putInt("mode", 1).commit();
        at(12, OK);
        at(28, OK);
        // Runs the full teardown; at(-1) then builds a new activity, which must restore the mode,
        // the board and the last move from the preferences.
        tv.pause().stop().destroy();
        tv = null;
        at(-1);
        assertTrue(view.twoPlayer);
        assertEquals(1, view.board[28]);
        assertEquals(28, view.lastTo);
    }

    @Test public void backStepsOutThenLeaves() throws Exception {
        // Back with a piece selected only drops the selection; with the menu open it only closes
        // the menu; only with neither does it finish the activity.
        at(12, OK, KEYCODE_BACK);
        assertEquals(-1, view.selected);
        at(-1, KEYCODE_MENU, KEYCODE_BACK);
        assertFalse(view.menu);
        assertFalse(tv.get().isFinishing());
        at(-1, KEYCODE_BACK);
        assertTrue(tv.get().isFinishing());
    }
}
