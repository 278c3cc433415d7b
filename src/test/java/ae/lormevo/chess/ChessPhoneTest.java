/*
 * Drives the phone chess module end to end under Robolectric. The helper `at` builds
 * ModuleActivity once per test, waits out the computer's turn, taps registered hit areas by name,
 * and reads a private field back by reflection. Each test seeds or reads the "chess"
 * SharedPreferences, then asserts on engine state, sheets and messages. Several tests pause, stop
 * and destroy the activity and clear `phone`, so the next `at` builds a fresh one that restores
 * from the saved moves.
 */
package ae.lormevo.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ae.lormevo.mobile.ModuleActivity;
import ae.lormevo.mobile.PhoneUI;

/**
 * The phone chess module as the hub opens it: ModuleActivity with module "chess", played by taps
 * on the places the view registers for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ChessPhoneTest {

    // Knights and rooks wander for fifty moves each without a capture or a pawn move.
    private static final String FIFTY = "g1h3 g8f6 b1c3 f6d5 c3a4 b8c6 h3g1 c6a5 a1b1 d5b4 a4b6 b4c6 b1a1 a8b8 b6c4 c6d4 c4b6 "
            + "a5c6 b6a4 d4f5 a4c5 f5e3 c5b3 e3d5 g1f3 d5c3 f3g5 c6d4 a1b1 c3b5 g5f3 b8a8 f3g1 h8g8 "
            + "g1f3 b5d6 b3c5 a8b8 c5d3 b8a8 f3g1 d6b5 d3b4 d4f5 b4c6 f5e3 c6d4 b5d6 d4f3 d6f5 g1h3 "
            + "e3c4 h1g1 g8h8 f3d4 c4b6 b1a1 b6a4 g1h1 a4c3 d4c6 c3b1 c6b8 f5e3 h3f4 b1a3 b8c6 e3g4 "
            + "h1g1 a3b5 f4e6 b5d4 c6b4 g4f6 b4d5 d4f5 e6d4 f6g8 d4c6 g8h6 a1b1 f5h4 d5e3 h4g6 c6b4 "
            + "g6f4 b1a1 h6f5 e3d5 f4h3 b4d3 f5d6 d3c5 h3f4 c5d3 f4e6 d3f4 a8b8 g1h1 b8a8";
    // Trades down to a bishop against a bare king.
    private static final String BARE = "g1f3 a7a5 d2d3 b7b5 e2e3 g7g6 a2a3 c7c6 g2g4 g8f6 a3a4 f6g4 a4b5 g4h2 b5c6 h2f3 d1f3 "
            + "d7c6 a1a5 d8d3 f3c6 b8c6 h1h7 d3c2 a5a8 c2b1 a8c8 e8d7 c8c6 d7c6 h7f7 b1c1 e1e2 c1b2 "
            + "e2d3 b2f2 f7f2 f8h6 f2h2 h6e3 h2h8 c6d7 d3e3 d7c7 e3f2 g6g5 h8b8 c7b8 f1e2 g5g4 e2g4 "
            + "e7e6 g4e6";

    /**
     * The same preferences file the module reads and writes. Tests put "moves" and "mode" here
     * before the first `at` to start from a given game.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("chess", Context.MODE_PRIVATE);
    /**
     * Null until the first `at`. Setting it back to null makes the next call build a new activity.
     */
    private ActivityController<ModuleActivity> phone;
    /**
     * The board view is the first child of the module frame inside the content view.
     */
    private ChessPhoneView view;

    /**
     * Opens the module on first use and taps each place once the board has settled: a square
     * ("e2"), a control ("new", "undo", "style") or item n of the open sheet ("0"). Then waits for
     * the computer, draws a frame and returns the view's field named by field (null for none).
     */
    private Object at(String field, String... places) throws Exception {
        // The activity is built only once per test, so taps in later calls continue the same game.
        if (phone == null) {
            phone = Robolectric.buildActivity(ModuleActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    ModuleActivity.class).putExtra("module", "chess")).setup();
            ViewGroup frame = (ViewGroup) ((ViewGroup) phone.get().findViewById(android.R.id.content)).getChildAt(0);
            view = (ChessPhoneView) frame.getChildAt(0);
        }
        // Offscreen canvas at the view's size, so drawing runs the same layout code as on screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        Field thinking = ChessPhoneView.class.getDeclaredField("thinking"), hits = PhoneUI.class.getDeclaredField("hits");
        thinking.setAccessible(true);
        hits.setAccessible(true);
        // Loops one more time than there are taps. The last pass only waits for the computer and
        // draws, so the returned field reflects the final reply.
        for (int n = 0; n <= places.length; n++) {
            // Polls up to 1000 times, 10 ms apart, while the engine is thinking, and runs the main
            // looper so its result is delivered.
            for (int i = 0; i < 1000 && thinking.getBoolean(view); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            }
            // Drawing registers the hit areas that the tap lookup below reads.
            view.draw(canvas);
            if (n == places.length) break;
            // Slides, the mate crack and shatter run out over frames a second apart.
            for (int i = 0; i < 4; i++) { ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); view.draw(canvas); }
            // Squares are registered from a8 along each rank, then the three controls; a sheet's
            // items follow the controls, the bar's back button and the sheet's backdrop.
            String w = places[n];
            // Maps a place name to its hit index. A digit n becomes 5 + n, so "0" gives 5. The
            // controls are 64, 65 and 66. A square counts from a8, so "e2" gives ('8' - '2') * 8 +
            // 4 = 52.
            int hit = w.length() == 1 ? 5 + w.charAt(0) - '0' : w.equals("new") ? 64 : w.equals("undo") ? 65
                    : w.equals("style") ? 66 : ('8' - w.charAt(1)) * 8 + w.charAt(0) - 'a';
            Object h = ((List<?>) hits.get(view)).get(hit);
            float[] r = new float[4];
            int k = 0;
            for (String side : new String[] { "left", "top", "right", "bottom" }) {
                Field f = h.getClass().getDeclaredField(side);
                f.setAccessible(true);
                r[k++] = f.getFloat(h);
            }
            // Taps the centre of the hit rectangle read from its left, top, right and bottom
            // fields.
            float x = (r[0] + r[2]) / 2, y = (r[1] + r[3]) / 2;
            // A down followed by an up at the same point forms a tap.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        }
        if (field == null) return null;
        // getDeclaredField sees only one class's own fields, so the search climbs the superclasses
        // until the name is found.
        for (Class<?> c = view.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(view);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
    }

    @Test public void playsWhiteAgainstTheComputerAtEachLevel() throws Exception {
        for (int level = 0; level < 3; level++) {
            // New game, Vs computer, then the level.
            at(null, "new", "0", "" + level);
            Engine engine = (Engine) at("engine", "e2", "e4");
            // Level item n is saved as n + 1.
            assertEquals(level + 1, prefs.getInt("level", 0));
            // White's e2-e4 plus the computer's reply make 2 moves, and White is to move again.
            assertEquals(2, engine.moveCount());
            assertTrue(engine.whiteToMove());
        }
    }

    @Test public void twoPlayersPassAndPlay() throws Exception {
        Engine engine = (Engine) at("engine", "new", "1", "e2", "e4", "e7", "e5");
        // Item 1 of the new-game sheet is saved as mode 1, two players.
        assertEquals(1, prefs.getInt("mode", 0));
        assertEquals(2, engine.moveCount());
        // The board array counts from a1 = 0, so 36 is e5, holding a black pawn (-1).
        assertEquals(-1, engine.board()[36]);
    }

    @Test public void selectingAPieceShowsItsTargets() throws Exception {
        boolean[] target = (boolean[]) at("target", "g1");
        int n = 0;
        for (boolean t : target) if (t) n++;
        assertEquals(2, n);
        // Counting from a1 = 0, 21 and 23 are f3 and h3, the g1 knight's two moves.
        assertTrue(target[21] && target[23]);
    }

    @Test public void wrongTapsSayWhy() throws Exception {
        // White is in check from the queen on h4.
        prefs.edit().putString("moves", "e2e4 e7e5 f2f4 d8h4").commit();
        // The queen on h4 checks White. e8 holds a black piece, so it is refused.
        assertEquals("Pick one of your white pieces", at("flash", "e8"));
        // a1 holds a white piece that cannot answer the check.
        assertEquals("That piece can't stop the check", at("flash", "a1"));
        // e1 to e3 is not a legal king move.
        assertEquals("That move isn't legal", at("flash", "e1", "e3"));
    }

    @Test public void promotionBySheet() throws Exception {
        prefs.edit().putInt("mode", 1).putString("moves", "h2h4 g7g5 h4g5 h7h6 g5h6 a7a6 h6h7 a6a5").commit();
        // Moving the h7 pawn to g8 opens the promotion sheet, whose overlay value is 4.
        assertEquals(4, at("overlay", "h7", "g8"));
        // Queen, rook, bishop, knight: the rook.
        assertEquals(4, ((int[]) at("board", "1"))[62]);
    }

    @Test public void undoTakesTwoPliesAgainstTheComputerAndOneOtherwise() throws Exception {
        at(null, "e2", "e4");
        // Against the computer, undo removes both White's move and the reply, going from 2 moves
        // to 0.
        assertEquals(0, ((Engine) at("engine", "undo")).moveCount());
        // In two-player mode one undo removes one ply, going from 2 moves to 1.
        assertEquals(1, ((Engine) at("engine", "new", "1", "e2", "e4", "e7", "e5", "undo")).moveCount());
    }

    @Test public void boardStyleBySheet() throws Exception {
        // The style button opens a sheet. Item 0 is saved both on the view and in the preferences.
        assertEquals(0, at("style", "style", "0"));
        assertEquals(0, prefs.getInt("style", -1));
    }

    @Test public void capturesAndMaterialLead() throws Exception {
        prefs.edit().putInt("mode", 1).putString("moves", "e2e4 d7d5").commit();
        // e4 takes the pawn on d5, so White's captures hold one piece, code 1.
        assertArrayEquals(new int[] { 1 }, (int[]) at("capByWhite", "e4", "d5"));
        // One captured pawn gives White a "+1" lead, and Black has no lead string.
        assertEquals("+1", at("whiteLead"));
        assertNull(at("blackLead"));
    }

    @Test public void checkHighlightsTheKing() throws Exception {
        prefs.edit().putInt("mode", 1).putString("moves", "e2e4 d7d5").commit();
        // The bishop on b5 checks the king on e8, which is 60 counting from a1 = 0.
        assertEquals(60, at("checkSq", "f1", "b5"));
        // c7 to c6 blocks the check, and -1 marks no king in check.
        assertEquals(-1, at("checkSq", "c7", "c6"));
    }

    @Test public void finishedGamesOpenTheirResult() throws Exception {
        String[][] games = { { "f2f3 e7e5 g2g4 d8h4", "Checkmate — the computer wins" },
                { "e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6",
                        "Stalemate" },
                { FIFTY, "Draw by the fifty-move rule" },
                { "g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1 f6g8", "Draw by repetition" },
                { BARE, "Draw — insufficient material" } };
        for (String[] game : games) {
            prefs.edit().putString("moves", game[0]).commit();
            // The result sheet opens with the first frame.
            assertEquals(5, at("overlay"));
            assertEquals(game[1], at("endTitle"));
            // The activity is torn down and cleared so the next game loads from freshly seeded
            // preferences.
            phone.pause().stop().destroy();
            phone = null;
        }
    }

    @Test public void leavingAndReturningResumesTheGame() throws Exception {
        at(null, "e2", "e4");
        phone.pause().stop().destroy();
        phone = null;
        // After re-creation, e4 (28 counting from a1 = 0) still holds White's pawn.
        assertEquals(1, ((int[]) at("board"))[28]);
        // The two plies, White's move and the computer's answer, survive leaving and returning.
        assertEquals(2, ((Engine) at("engine")).moveCount());
        phone.pause().stop().destroy();
        phone = null;
        // Left while the computer was to move: it answers on return.
        prefs.edit().putString("moves", "e2e4 e7e5 g1f3").commit();
        // Three plies saved with the computer to move, and the reopened module plays its reply,
        // making 4.
        assertEquals(4, ((Engine) at("engine")).moveCount());
    }
}
