/*
 * Checks Engine's rules and its computer player through its public calls. load replays
 * space-separated from-to words, with an optional promotion letter. make plays one move by square
 * numbers and a piece type, and undo takes back one ply. status, board, captured and
 * legalMovesFrom report the result. Squares run from 0 at a1 to 63 at h8, and White's pieces are
 * positive and Black's negative. The tests bear out these status codes: 0 in play, 1 checkmate, 2
 * stalemate, 3 fifty quiet moves, 4 threefold repetition, 5 too little material to mate.
 */
package ae.lormevo.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules of chess and the computer player behind the chess module. */
public class EngineTest {

    /** Castles, takes en passant, promotes to a knight with a capture, and is captured back. */
    private static final String LINE = "e2e4 d7d5 e4e5 f7f5 e5f6 b8c6 f6g7 c8g4 g7h8n d8d7 g1f3 a7a6 f1c4 d5c4 e1g1";

    /** Sam Loyd's ten-move stalemate; the last move, Qc8-e6, leaves Black without a move. */
    private static final String STALEMATE = "e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7"
        + " b8c8 f7g6 c8e6";

    /**
     * Builds a fresh engine with the line replayed; load keeps the moves before the first word it
     * cannot play.
     */
    private static Engine at(String moves) {
        Engine e = new Engine();
        e.load(moves);
        return e;
    }

    /**
     * m[1] is the target square; a promoting pawn lists one entry per piece type for the same
     * target.
     */
    private static boolean canMove(Engine e, int from, int to) {
        for (int[] m : e.legalMovesFrom(from)) if (m[1] == to) return true;
        return false;
    }

    /** Everything the view reads, including every legal move, so castling rights and en passant show. */
    private static String snapshot(Engine e) {
        // Joining every readable value into one string lets the undo test compare whole positions,
        // castling rights and en passant included, with a single assertEquals.
        StringBuilder sb = new StringBuilder(Arrays.toString(e.board())).append(e.whiteToMove()).append(e.captured(true))
            .append(e.captured(false)).append(Arrays.toString(e.lastMove())).append(e.status()).append(e.material());
        for (int sq = 0; sq < 64; sq++) for (int[] m : e.legalMovesFrom(sq)) sb.append(Arrays.toString(m));
        return sb.toString();
    }

    @Test public void castlingNeedsUnmovedKingAndRookAndNoAttackedPassage() {
        String open = "e2e4 e7e5 g1f3 b8c6 f1c4 g8f6";
        Engine e = at(open);
        // 4 to 6 is e1-g1, after which the rook must stand on f1 (5) and h1 (7) must be empty.
        assertTrue(e.make(4, 6, 0));
        int[] b = e.board();
        assertEquals(Arrays.asList(0, 4, 6, 0), Arrays.asList(b[4], b[5], b[6], b[7]));
        // The king went out and came back to the same position, but the castling right is gone.
        assertFalse(canMove(at(open + " e1e2 a7a6 e2e1 a6a5"), 4, 6));
        assertFalse(canMove(at(open + " h1g1 a7a6 g1h1 a6a5"), 4, 6));
        // The bishop on a6 watches f1, which the king would cross; without it the king may castle.
        assertFalse(canMove(at("e2e4 b7b6 g1f3 c8a6 g2g3 e7e6 f1g2 d7d6"), 4, 6));
        assertTrue(canMove(at("e2e4 b7b6 g1f3 e7e6 g2g3 d7d6 f1g2 a7a6"), 4, 6));
    }

    @Test public void enPassantOnlyRightAfterTheDoubleStep() {
        Engine e = at("e2e4 a7a6 e4e5 d7d5");
        // e5 (36) takes on d6 (43), and the pawn that passed on d5 (35) leaves the board.
        assertTrue(e.make(36, 43, 0));
        assertEquals(0, e.board()[35]);
        // captured(true) lists, as unsigned types, what White has taken.
        assertEquals(Arrays.asList(1), e.captured(true));
        assertFalse(canMove(at("e2e4 a7a6 e4e5 d7d5 h2h3 h7h6"), 36, 43));
        assertFalse(canMove(at("e2e4 d7d6 e4e5 d6d5"), 36, 43));
    }

    @Test public void promotionOffersEachPieceForEitherSide() {
        String white = "a2a4 b7b5 a4b5 a7a6 b5a6 c8b7 a6b7 e7e6";
        List<Integer> types = new ArrayList<>();
        // b7 (49) can only take on a8 (56), since the knight on b8 blocks the straight step; the
        // choices come queen first.
        for (int[] m : at(white).legalMovesFrom(49)) { assertEquals(56, m[1]); types.add(m[2]); }
        assertEquals(Arrays.asList(5, 4, 3, 2), types);
        for (int t : new int[] { 5, 4, 3, 2 }) {
            Engine e = at(white);
            assertTrue(e.make(49, 56, t));
            assertEquals(t, e.board()[56]);
        }
        // Type 0 names no piece, so a promoting move is refused.
        assertFalse(at(white).make(49, 56, 0));
        // Black names the piece unsigned too, and takes the bishop on c1 as it promotes.
        Engine e = at("h2h3 b7b5 h3h4 b5b4 a2a3 b4a3 h4h5 a3b2 h5h6");
        // b2 (9) takes on c1 (2). The type is given unsigned and stored negative for Black.
        assertTrue(e.make(9, 2, 2));
        assertEquals(-2, e.board()[2]);
        // Black took a pawn on a3, another on b2 and the bishop on c1, in that order.
        assertEquals(Arrays.asList(1, 1, 3), e.captured(false));
    }

    @Test public void checkmateAndStalemateEndTheGame() {
        Engine mate = at("f2f3 e7e5 g2g4 d8h4");
        assertEquals(1, mate.status());
        assertTrue(mate.inCheck());
        assertEquals(4, mate.kingSquare(true));
        // There is no legal move, so search returns null.
        assertNull(mate.search(1, 500));
        Engine stale = at(STALEMATE);
        assertEquals(2, stale.status());
        assertFalse(stale.inCheck());
    }

    @Test public void fiftyQuietMovesDrawAndUndoTakesTheClockBack() {
        Engine e = at("e2e4 e7e5");
        Set<String> seen = new HashSet<>();
        // 100 plies of piece moves to squares never seen before: no capture, pawn move or repetition.
        for (int ply = 0; ply < 100; ply++) {
            assertEquals(0, e.status());
            String to = null;
            for (int sq = 0; sq < 64 && to == null; sq++) {
                for (int[] m : e.legalMovesFrom(sq)) {
                    // Pawn moves and captures would reset the fifty-move count.
                    if (Math.abs(e.board()[sq]) == 1 || e.board()[m[1]] != 0) continue;
                    e.make(m[0], m[1], 0);
                    if (seen.add(Arrays.toString(e.board()) + e.whiteToMove())) { to = "found"; break; }
                    e.undo();
                }
            }
            assertEquals("found", to);
        }
        assertEquals(3, e.status());
        // Undoing the hundredth quiet ply puts the count back below the limit.
        e.undo();
        assertEquals(0, e.status());
    }

    @Test public void thirdRepetitionDrawsAndAnUnusableEnPassantDoesNotCount() {
        // The first time round, after e4, Black could in theory take en passant on e3; no pawn can, so it
        // is the same position as the two that follow.
        Engine e = at("e2e4 g8f6 g1f3 f6g8 f3g1 g8f6 g1f3 f6g8");
        assertEquals(0, e.status());
        // The knight returns from f3 (21) to g1 (6), making the third occurrence of the position.
        assertTrue(e.make(21, 6, 0));
        assertEquals(4, e.status());
    }

    @Test public void bareKingsAndALoneMinorPieceCannotMate() {
        // The last move, the knight taking the rook on h8, leaves king and knight against king.
        Engine e = at("g1h3 e7e6 b2b4 f8b4 g2g4 b4d2 d1d2 d8f6 d2d7 c8d7 f2f4 f6f4 c1f4 f7f5 f4c7 f5g4 c7b8 a8b8 e1f2 g4h3"
            + " f1h3 g8e7 h3e6 d7e6 h1g1 e6a2 g1g7 a2b1 a1b1 b8c8 g7h7 h8h7 b1b7 c8c2 b7a7 c2e2 f2e2 h7h2 e2e1 e7g6"
            + " a7a5 h2h8 a5a8 e8d7 a8h8 g6h8");
        // 46 plies were played; a stopped load would show fewer.
        assertEquals(46, e.moveCount());
        assertEquals(5, e.status());
        e.undo();
        assertEquals(0, e.status());
    }

    @Test public void loadReplaysMovesAndUndoRestoresEveryPly() {
        String[] words = LINE.split(" ");
        List<String> forward = new ArrayList<>();
        // Snapshots are taken after every prefix, the empty one included, so index i is the
        // position after i plies.
        for (int i = 0; i <= words.length; i++) forward.add(snapshot(at(String.join(" ", Arrays.copyOf(words, i)))));
        Engine e = at(LINE);
        assertEquals(LINE, e.moves());
        // Castling is reported as the king's move, e1 to g1.
        assertArrayEquals(new int[] { 4, 6 }, e.lastMove());
        // Walks back one ply at a time, comparing each position with the one reached going
        // forward.
        for (int i = words.length; i >= 0; i--) { assertEquals(forward.get(i), snapshot(e)); e.undo(); }
        // A refused move changes nothing.
        assertFalse(e.make(4, 6, 0));
        // e2-e4 (12 to 28) is not a promotion, so naming a queen makes it illegal.
        assertFalse(e.make(12, 28, 5));
        assertEquals(forward.get(0), snapshot(e));
        // A stale or damaged game keeps the moves before the first bad word.
        assertEquals("e2e4 d7d5", at("e2e4 d7d5 e4e6 g1f3").moves());
        assertEquals("e2e4", at("e2e4 zz9 e7e5").moves());
        assertEquals(forward.get(0), snapshot(at("")));
    }

    @Test public void searchTakesAFreeQueenAtEveryLevelMatesAndShunsStalemate() {
        for (int level = 1; level <= 3; level++) {
            // The knight on f3 (21) takes the queen on g5 (38) at all three levels, with 0 for no
            // promotion.
            assertArrayEquals(new int[] { 21, 38, 0 }, at("g1f3 e7e5 e2e3 d8g5").search(level, 300));
        }
        // Black's Qd8-h4 (59 to 31) mates at once.
        assertArrayEquals(new int[] { 59, 31, 0 }, at("f2f3 e7e5 g2g4").search(1, 500));
        // Far ahead, White must not take the draw that Qe6 gives.
        int[] m = at(STALEMATE.substring(0, STALEMATE.lastIndexOf(' '))).search(1, 500);
        // 58 to 44 is Qc8-e6, the stalemating move.
        assertFalse(m[0] == 58 && m[1] == 44);
    }

    @Test public void searchStopsPromptlyWhenInterruptedWithALegalMove() {
        Engine e = new Engine();
        long start = System.currentTimeMillis();
        // With the interrupt flag set before the call, the search must still return a legal move
        // at once and leave the flag set.
        Thread.currentThread().interrupt();
        // A minute is allowed, but the assertion below wants the reply within one second.
        int[] m = e.search(3, 60000);
        assertTrue(Thread.interrupted());
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertTrue(e.make(m[0], m[1], m[2]));
    }
}
