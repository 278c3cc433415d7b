/*
 * Holds one chess position, makes and takes back moves, and answers what the views ask: legal
 * moves, game status, material, captures and the game as move text. Public queries that need
 * legality generate pseudo-legal moves with gen, play each, and keep those that leave the mover's
 * king safe. play pushes a history record and a position key and unplay pops them, so the two
 * always pair up, and repetition checks read the keys that play leaves. search runs
 * iterative-deepening alpha-beta with a quiescence tail on this same board, so each searching
 * thread needs its own Engine.
 */
package ae.lormevo.chess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The rules of chess and the computer player. Square = rank * 8 + file, so 0 is a1 and 63 is h8.
 * Pieces are 1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king, White positive and Black
 * negative. Inside, a move is one int, from | to << 6 | promotion << 12, and every ply keeps one
 * record, so undo, the move text and the captured pieces all read the same history.
 */
public final class Engine {

    /**
     * Laid out by square, so the first sixteen entries are ranks 1 and 2 and the last sixteen
     * ranks 7 and 8.
     */
    private static final int[] START = {
            4, 2, 3, 5, 6, 3, 2, 4, 1, 1, 1, 1, 1, 1, 1, 1,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            -1, -1, -1, -1, -1, -1, -1, -1, -4, -2, -3, -5, -6, -3, -2, -4 };
    /**
     * Centipawns for the search, indexed by piece type.
     */
    private static final int[] VALUE = { 0, 100, 320, 330, 500, 900, 0 };
    /**
     * The usual 1/3/3/5/9 scale for material().
     */
    private static final int[] POINTS = { 0, 1, 3, 3, 5, 9, 0 };
    // Rook directions first (0-3), then bishop directions (4-7); the queen and king use all eight.
    private static final int[] DX = { 1, -1, 0, 0, 1, 1, -1, -1 }, DY = { 0, 0, 1, -1, 1, -1, 1, -1 };
    /**
     * The eight knight jumps, used both to generate knight moves and to find knights that attack a
     * square.
     */
    private static final int[] NX = { 1, 2, 2, 1, -1, -2, -2, -1 }, NY = { 2, 1, -1, -2, -2, -1, 1, 2 };
    /**
     * Castling rights kept after a move touches a square. Bits: 1 White short, 2 White long,
     * 4 Black short, 8 Black long.
     */
    private static final int[] KEEP = new int[64];
    /**
     * Random keys for pieces (index (piece + 6) * 64 + square, zero for an empty square), then 16
     * castling states, 8 en-passant files and the side to move. Filled once, only read after.
     */
    private static final long[] ZOBRIST = new long[13 * 64 + 16 + 8 + 1];
    /**
     * Offsets into ZOBRIST: 13 piece values times 64 squares, then 16 castling states, then 8
     * files.
     */
    private static final int Z_CASTLE = 13 * 64, Z_EP = Z_CASTLE + 16, Z_BLACK = Z_EP + 8;
    /**
     * Deepest full-width search per level, index 0 unused. The budget usually stops Hard first.
     */
    private static final int[] DEPTH = { 0, 2, 4, 32 };
    /**
     * MATE is far above any material total, and INF above any mate score, so a full window holds
     * every result.
     */
    private static final int MATE = 100000, INF = 1000000;

    static {
        // 15 keeps every right; only the king and rook home squares clear bits.
        Arrays.fill(KEEP, 15);
        KEEP[0] = 13; KEEP[4] = 12; KEEP[7] = 14; KEEP[56] = 7; KEEP[60] = 3; KEEP[63] = 11;
        Random r = new Random(0x5EEDL);
        // Index 6 * 64 to 7 * 64 belongs to piece 0, so those keys stay zero and an empty square
        // adds nothing to pieceKey. The fixed seed gives the same keys in every run.
        for (int i = 0; i < ZOBRIST.length; i++) if (i < 6 * 64 || i >= 7 * 64) ZOBRIST[i] = r.nextLong();
    }

    private final int[] b = new int[64];
    private boolean white;
    /**
     * wk and bk are kept by put; half is the halfmove clock; ep is the en-passant target square,
     * or -1.
     */
    private int castle, ep, half, ply, wk, bk;
    /**
     * The pieces' share of the position key, kept up by put.
     */
    private long pieceKey;
    /**
     * Three ints per ply: the move, the piece it took, and the castling rights, en-passant square
     * and halfmove clock from before it.
     */
    private int[] hist = new int[3 * 256];
    /**
     * The position key after each ply; keys[0] is the start.
     */
    private long[] keys = new long[256];
    // Search state. Each instance has its own, so the UI engine and a worker's engine never share.
    private long deadline;
    /**
     * root is the ply the search started at; ply - root indexes lists.
     */
    private int nodes, root;
    private boolean stop;
    /**
     * One move list per ply below the root, so the search allocates nothing per node. A line is
     * at most 32 full plies plus captures and promotions, well under 128.
     */
    private int[][] lists;

    public Engine() { reset(); }

    public void reset() {
        // put XORs out whatever stood on each square, so pieceKey stays right even when reset
        // follows a played game.
        for (int sq = 0; sq < 64; sq++) put(sq, START[sq]);
        white = true;
        castle = 15;
        ep = -1;
        half = ply = 0;
        // keys[0] is set here and never again, since repeats looks back no further than the
        // halfmove clock.
        keys[0] = key();
    }

    /**
     * A copy, so callers cannot change the engine's board.
     */
    public int[] board() { return b.clone(); }
    public boolean whiteToMove() { return white; }
    public boolean inCheck() { return attacked(white ? wk : bk, !white); }
    public int kingSquare(boolean white) { return white ? wk : bk; }
    public int moveCount() { return ply; }

    /**
     * {from, to} of the last move, or null before the first.
     */
    public int[] lastMove() {
        if (ply == 0) return null;
        // A move keeps from in bits 0 to 5 and to in bits 6 to 11.
        int m = hist[3 * (ply - 1)];
        return new int[] { m & 63, m >> 6 & 63 };
    }

    /**
     * A fresh list of the piece types the side has taken. White moves on the even plies.
     */
    public List<Integer> captured(boolean byWhite) {
        List<Integer> out = new ArrayList<>();
        // Entry 3i + 1 is the piece taken on ply i; White's plies are the even ones because every
        // game starts from START with White to move.
        for (int i = byWhite ? 0 : 1; i < ply; i += 2) if (hist[3 * i + 1] != 0) out.add(Math.abs(hist[3 * i + 1]));
        return out;
    }

    /**
     * White's material minus Black's, in pawns.
     */
    public int material() {
        int s = 0;
        // Kings are worth 0, so only the other pieces count.
        for (int p : b) s += p > 0 ? POINTS[p] : -POINTS[-p];
        return s;
    }

    /**
     * 0 play on, 1 checkmate, 2 stalemate, 3 fifty-move rule, 4 threefold repetition, 5
     * insufficient material. A mate or stalemate on the same move outranks the draws.
     */
    public int status() {
        // The list only counts moves here; 256 is more than any position's legal moves.
        if (legal(new int[256]) == 0) return inCheck() ? 1 : 2;
        if (half >= 100) return 3;
        if (repeats() >= 2) return 4;
        return insufficient() ? 5 : 0;
    }

    /**
     * Each entry is {from, to, promotion}; a promotion comes once per piece, 5, 4, 3 and 2.
     */
    public List<int[]> legalMovesFrom(int sq) {
        List<int[]> out = new ArrayList<>();
        int[] list = new int[256];
        for (int i = 0, n = legal(list); i < n; i++) {
            // The move's bits above 12 are the promotion type, 0 for an ordinary move.
            if ((list[i] & 63) == sq) out.add(new int[] { sq, list[i] >> 6 & 63, list[i] >> 12 });
        }
        return out;
    }

    /**
     * Plays the move if it is legal. promotion is an unsigned type for either side, 0 for none.
     */
    public boolean make(int from, int to, int promotion) {
        int[] list = new int[256];
        for (int i = 0, n = legal(list); i < n; i++) {
            int m = list[i];
            // A move without promotion only matches with promotion 0, and a promoting pawn only
            // with one of 2 to 5.
            if (m == (from | to << 6 | promotion << 12)) {
                play(m);
                return true;
            }
        }
        return false;
    }

    public void undo() { if (ply > 0) unplay(); }

    /**
     * The game as coordinate moves, for example "e2e4 e7e5 e1g1 a7a8q".
     */
    public String moves() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ply; i++) {
            int m = hist[3 * i];
            if (i > 0) sb.append(' ');
            sb.append(name(m & 63)).append(name(m >> 6 & 63));
            // Types 2 to 5 map to the letters n, b, r and q.
            if (m >> 12 != 0) sb.append("nbrq".charAt((m >> 12) - 2));
        }
        return sb.toString();
    }

    /**
     * Replays moves() text from the start. The first word that is not a legal move ends the
     * replay, so a stale or damaged game keeps the moves before it.
     */
    public void load(String text) {
        reset();
        // For empty text, trim and split give one empty word, shorter than 4, so the replay stops
        // on the start position.
        for (String w : text.trim().split("\\s+")) {
            if (w.length() < 4 || w.length() > 5) return;
            // A letter outside nbrq gives indexOf -1, so promo 1, which is rejected below.
            int promo = w.length() == 5 ? "nbrq".indexOf(w.charAt(4)) + 2 : 0;
            // A bad square gives -1, and -1 ORed into the move word matches no legal move, so make
            // refuses it.
            if (promo == 1 || !make(square(w, 0), square(w, 2), promo)) return;
        }
    }

    /**
     * Iterative deepening up to the level's depth, until budgetMs is spent or the thread is
     * interrupted. Returns {from, to, promotion}, or null when there is no legal move.
     */
    public int[] search(int level, long budgetMs) {
        int[] list = new int[256];
        int n = legal(list);
        if (n == 0) return null;
        deadline = System.currentTimeMillis() + budgetMs;
        nodes = 0;
        stop = false;
        root = ply;
        // Allocated on the first search and kept, 128 lists of 256 moves.
        if (lists == null) lists = new int[128][256];
        // The first legal move is the fallback if even depth 1 is cut short.
        int best = list[0], max = DEPTH[level];
        for (int depth = 1; depth <= max && !stop; depth++) {
            // The last depth's best goes first, so a search cut short still has it to fall back on.
            sort(list, n, best);
            int alpha = -INF;
            for (int i = 0; i < n; i++) {
                play(list[i]);
                // Each root move gets a fresh window from the best score so far, negated for the
                // opponent.
                int score = -alphaBeta(depth - 1, -INF, -alpha);
                unplay();
                // A move whose search was cut short returns 0, which is not a real score, so it is
                // dropped; best keeps the last move fully searched.
                if (stop) break;
                if (score > alpha) { alpha = score; best = list[i]; }
            }
            // A forced mate needs no deeper look.
            if (alpha > MATE - 1000) break;
        }
        return new int[] { best & 63, best >> 6 & 63, best >> 12 };
    }

    // -- search -------------------------------------------------------------------------

    private int alphaBeta(int depth, int alpha, int beta) {
        // After a stop every caller also returns 0, and the root discards it.
        if (tick()) return 0;
        // A repeated position inside the search counts as the draw it leads to.
        if (half >= 100 || repeats() > 0) return 0;
        if (depth <= 0) return quiesce(alpha, beta);
        // Each ply below the root has its own list, so a child's gen cannot overwrite the list its
        // parent is still walking.
        int[] list = lists[ply - root];
        int n = gen(list, false), legal = 0;
        sort(list, n, 0);
        for (int i = 0; i < n; i++) {
            play(list[i]);
            // play flipped white, so the mover's king is the other side's, tested against the side
            // now to move.
            if (attacked(white ? bk : wk, white)) { unplay(); continue; }
            legal++;
            int score = -alphaBeta(depth - 1, -beta, -alpha);
            unplay();
            if (stop) return 0;
            if (score >= beta) return score;
            if (score > alpha) alpha = score;
        }
        // Mated sooner scores lower, so the search takes the quickest mate and delays its own.
        if (legal == 0) return inCheck() ? ply - root - MATE : 0;
        return alpha;
    }

    /**
     * Captures and queen promotions only, until the position is quiet.
     */
    private int quiesce(int alpha, int beta) {
        if (tick()) return 0;
        int stand = eval();
        // Standing pat: the side to move may decline every capture, so the static score is a
        // floor.
        if (stand >= beta) return stand;
        if (stand > alpha) alpha = stand;
        int[] list = lists[ply - root];
        int n = gen(list, true);
        sort(list, n, 0);
        for (int i = 0; i < n; i++) {
            play(list[i]);
            // Same test as in alphaBeta: the move is dropped if the mover's king is left attacked.
            if (attacked(white ? bk : wk, white)) { unplay(); continue; }
            int score = -quiesce(-beta, -alpha);
            unplay();
            if (stop) return 0;
            if (score >= beta) return score;
            if (score > alpha) alpha = score;
        }
        return alpha;
    }

    /**
     * Looks at the clock and the interrupt flag every 1024 nodes. True once the search must stop.
     */
    private boolean tick() {
        // nodes & 1023 is 0 once in 1024 calls, which keeps the clock read off most nodes.
        if ((++nodes & 1023) == 0 && (System.currentTimeMillis() > deadline || Thread.currentThread().isInterrupted())) stop = true;
        return stop;
    }

    /**
     * Best first: the given move, then captures of the biggest piece by the smallest, then quiet
     * moves. The score rides in the high bits so a plain sort orders the list.
     */
    private void sort(int[] list, int n, int first) {
        for (int i = 0; i < n; i++) {
            int m = list[i];
            // Victim × 8 minus attacker, plus 8 per promotion type. Example: pawn takes queen is
            // 39, queen takes pawn 3, a quiet knight move -2; the first move scores 1000, above
            // all.
            int v = m == first ? 1000 : Math.abs(b[m >> 6 & 63]) * 8 - Math.abs(b[m & 63]) + (m >> 12) * 8;
            // A move fits in 15 bits, and 2000 - v stays positive, so an ascending sort puts the
            // highest v first.
            list[i] = (2000 - v) << 16 | m;
        }
        Arrays.sort(list, 0, n);
        // The mask strips the score and leaves the move word.
        for (int i = 0; i < n; i++) list[i] &= 0xFFFF;
    }

    /**
     * Material plus a light positional sense, from the side to move's point of view. Knights and
     * bishops like the centre, pawns like to advance, rooks like the seventh rank, and the king
     * keeps home until the queens are gone.
     */
    private int eval() {
        boolean queens = false;
        // Checks for a queen of either colour, which decides how the king is scored.
        for (int p : b) if (p == 5 || p == -5) queens = true;
        int s = 0;
        for (int sq = 0; sq < 64; sq++) {
            int p = b[sq];
            if (p == 0) continue;
            // rank counts from the piece's own side, so 6 is the seventh rank for White and Black
            // alike.
            int t = Math.abs(p), f = sq & 7, rank = p > 0 ? sq >> 3 : 7 - (sq >> 3);
            // 0 on the rim corners up to 12 on the four centre squares.
            int centre = 14 - Math.abs(2 * f - 7) - Math.abs(2 * (sq >> 3) - 7);
            int v = VALUE[t];
            // Example: a White pawn on e4 has rank 3, so 100 + 18 + 12 = 130.
            if (t == 1) v += rank * 6 + ((f == 3 || f == 4) && rank >= 3 ? 12 : 0);
            else if (t == 2) v += centre * 3;
            else if (t == 3) v += centre * 2;
            else if (t == 4) v += rank == 6 ? 20 : 0;
            else if (t == 5) v += centre;
            else v += queens ? -rank * 15 + (f <= 2 || f >= 6 ? 15 : 0) : centre * 3;
            s += p > 0 ? v : -v;
        }
        // s is from White's side; negating it for Black is what the negamax in alphaBeta and
        // quiesce needs.
        return white ? s : -s;
    }

    // -- rules --------------------------------------------------------------------------

    /**
     * Fills out with the legal moves and returns how many.
     */
    private int legal(int[] out) {
        // Its own array, so a caller's list is never used for scratch.
        int[] all = new int[256];
        int n = gen(all, false), k = 0;
        for (int i = 0; i < n; i++) {
            play(all[i]);
            // After play the mover is !white, so this is the mover's king against the side now to
            // move.
            if (!attacked(white ? bk : wk, white)) out[k++] = all[i];
            unplay();
        }
        return k;
    }

    /**
     * Moves that obey how the pieces move but may leave the own king attacked. noisy keeps only
     * captures and queen promotions.
     */
    private int gen(int[] out, boolean noisy) {
        int n = 0, side = white ? 1 : -1;
        for (int sq = 0; sq < 64; sq++) {
            // Own pieces come out positive.
            int p = b[sq] * side, f = sq & 7, r = sq >> 3;
            if (p <= 0) continue;
            if (p == 1) {
                int fwd = sq + 8 * side;
                // A pawn never stands on its own last rank, so fwd is always on the board.
                boolean last = fwd >> 3 == (white ? 7 : 0);
                // In noisy mode a push counts only when it promotes.
                if (b[fwd] == 0 && (!noisy || last)) {
                    n = pawn(out, n, sq, fwd, last, noisy);
                    // The double step needs both squares empty, and is only tried from the pawn's
                    // start rank.
                    if (!noisy && r == (white ? 1 : 6) && b[fwd + 8 * side] == 0) out[n++] = sq | (fwd + 8 * side) << 6;
                }
                for (int df = -1; df <= 1; df += 2) {
                    if (f + df < 0 || f + df > 7) continue;
                    // The en-passant square is empty, so it is matched by square rather than by an
                    // enemy piece.
                    if (b[fwd + df] * side < 0 || fwd + df == ep) n = pawn(out, n, sq, fwd + df, last, noisy);
                }
            } else if (p == 2 || p == 6) {
                for (int d = 0; d < 8; d++) {
                    int x = f + (p == 2 ? NX[d] : DX[d]), y = r + (p == 2 ? NY[d] : DY[d]), to = y * 8 + x;
                    if (x < 0 || x > 7 || y < 0 || y > 7) continue;
                    // && binds before ||, so it is an enemy piece, or an empty square when not
                    // noisy.
                    if (b[to] * side < 0 || b[to] == 0 && !noisy) out[n++] = sq | to << 6;
                }
            } else {
                // Bishops take directions 4 to 7, rooks 0 to 3 and queens all eight.
                for (int d = p == 3 ? 4 : 0; d < (p == 4 ? 4 : 8); d++) {
                    for (int x = f + DX[d], y = r + DY[d]; x >= 0 && x < 8 && y >= 0 && y < 8; x += DX[d], y += DY[d]) {
                        int to = y * 8 + x;
                        // An empty square extends the ray; the first occupied square ends it, and
                        // is taken if it is an enemy.
                        if (b[to] == 0) { if (!noisy) out[n++] = sq | to << 6; continue; }
                        if (b[to] * side < 0) out[n++] = sq | to << 6;
                        break;
                    }
                }
            }
        }
        // Castling: the king may not start in check or pass through an attacked square; landing
        // in check is caught like any other move.
        int home = white ? 4 : 60, k = white ? 1 : 4;
        if (!noisy && (castle & k) != 0 && b[home + 1] == 0 && b[home + 2] == 0
                && !attacked(home, !white) && !attacked(home + 1, !white)) out[n++] = home | (home + 2) << 6;
        // The long side needs three empty squares between king and rook, but only the king's start
        // and the square it crosses are tested for attack.
        if (!noisy && (castle & 2 * k) != 0 && b[home - 1] == 0 && b[home - 2] == 0 && b[home - 3] == 0
                && !attacked(home, !white) && !attacked(home - 1, !white)) out[n++] = home | (home - 2) << 6;
        return n;
    }

    /**
     * A pawn move, or on the last rank one move per promotion piece (the queen alone when noisy).
     */
    private static int pawn(int[] out, int n, int from, int to, boolean last, boolean noisy) {
        if (!last) { out[n++] = from | to << 6; return n; }
        // Types 5 down to 2, queen first; noisy stops after the queen.
        for (int t = 5; t >= (noisy ? 5 : 2); t--) out[n++] = from | to << 6 | t << 12;
        return n;
    }

    private boolean attacked(int sq, boolean byWhite) {
        int side = byWhite ? 1 : -1, f = sq & 7, r = sq >> 3;
        // A pawn attacks from one rank behind the square, seen from its own side.
        int pr = r - side;
        // Example: for White attackers on e4, White pawns on d3 or f3 are checked.
        if (pr >= 0 && pr < 8 && (f > 0 && b[pr * 8 + f - 1] == side || f < 7 && b[pr * 8 + f + 1] == side)) return true;
        for (int d = 0; d < 8; d++) {
            int x = f + NX[d], y = r + NY[d];
            // The same loop index reads the knight jumps and the eight step directions.
            if (x >= 0 && x < 8 && y >= 0 && y < 8 && b[y * 8 + x] == 2 * side) return true;
            x = f + DX[d];
            y = r + DY[d];
            // A king attacks only the adjacent square, the first step along each direction.
            if (x >= 0 && x < 8 && y >= 0 && y < 8 && b[y * 8 + x] == 6 * side) return true;
            for (; x >= 0 && x < 8 && y >= 0 && y < 8; x += DX[d], y += DY[d]) {
                int p = b[y * 8 + x] * side;
                if (p == 0) continue;
                // Rook directions 0 to 3 match rooks, bishop directions 4 to 7 bishops; queens
                // match both, and any other first piece blocks the ray.
                if (p == 5 || p == (d < 4 ? 4 : 3)) return true;
                break;
            }
        }
        return false;
    }

    private void play(int m) {
        // hist holds three ints per key, so both grow together and stay in step.
        if (ply + 1 >= keys.length) { hist = Arrays.copyOf(hist, hist.length * 2); keys = Arrays.copyOf(keys, keys.length * 2); }
        int from = m & 63, to = m >> 6 & 63, promo = m >> 12, p = b[from];
        // En passant: the pawn taken stands behind the square the capturing pawn lands on.
        int capSq = (p == 1 || p == -1) && to == ep ? to - 8 * p : to, cap = b[capSq];
        hist[3 * ply] = m;
        hist[3 * ply + 1] = cap;
        // Castling in 4 bits, ep + 1 in 7 bits, the halfmove clock from bit 11; ep + 1 keeps -1 as
        // 0.
        hist[3 * ply + 2] = castle | (ep + 1) << 4 | half << 11;
        put(capSq, 0);
        put(from, 0);
        put(to, promo == 0 ? p : p > 0 ? promo : -promo);
        // Castling is the king moving two files; the rook lands on the square the king crossed.
        if ((p == 6 || p == -6) && Math.abs(to - from) == 2) {
            // Example: e1 to g1 takes the rook from h1, 7, to f1, 5; e1 to c1 takes it from a1, 0,
            // to d1, 3.
            int rf = to > from ? to + 1 : to - 2;
            put((from + to) / 2, b[rf]);
            put(rf, 0);
        }
        // Moving from or onto a home square clears its rights. Example: a move from a1 ANDs with
        // 13, dropping White long.
        castle &= KEEP[from] & KEEP[to];
        // Example: e2e4, 12 to 28, leaves ep on e3, 20.
        ep = (p == 1 || p == -1) && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
        half = p == 1 || p == -1 || cap != 0 ? 0 : half + 1;
        white = !white;
        // The key is taken after every field has changed, so it covers the position the next side
        // faces.
        keys[++ply] = key();
    }

    private void unplay() {
        // The state from before the move is restored first, so ep is the en-passant square the
        // move could have used.
        int m = hist[3 * --ply], from = m & 63, to = m >> 6 & 63, state = hist[3 * ply + 2];
        white = !white;
        castle = state & 15;
        ep = (state >> 4 & 127) - 1;
        half = state >>> 11;
        // A promoted piece goes back as a pawn of the side that moved, which white names again
        // after the flip.
        int p = m >> 12 != 0 ? (white ? 1 : -1) : b[to];
        if ((p == 6 || p == -6) && Math.abs(to - from) == 2) {
            int rf = to > from ? to + 1 : to - 2;
            // The rook returns from the crossed square to its corner, the reverse of play.
            put(rf, b[(from + to) / 2]);
            put((from + to) / 2, 0);
        }
        put(to, 0);
        put(from, p);
        // An en-passant capture restores the taken pawn behind the target, otherwise onto the
        // target; an empty captured value puts 0.
        put((p == 1 || p == -1) && to == ep ? to - 8 * p : to, hist[3 * ply + 1]);
    }

    private void put(int sq, int p) {
        // The old piece's key is XORed out and the new one in, so pieceKey always matches the
        // board.
        pieceKey ^= ZOBRIST[(b[sq] + 6) * 64 + sq] ^ ZOBRIST[(p + 6) * 64 + sq];
        b[sq] = p;
        if (p == 6) wk = sq;
        else if (p == -6) bk = sq;
    }

    /**
     * The position key. An en-passant square counts only when a pawn stands ready to take there,
     * so a double step nobody can answer does not make a position new.
     */
    private long key() {
        // The castling state, 0 to 15, indexes its own key, and only Black to move adds the side
        // key.
        long k = pieceKey ^ ZOBRIST[Z_CASTLE + castle] ^ (white ? 0 : ZOBRIST[Z_BLACK]);
        if (ep >= 0) {
            // beside is the rank of the pawn that double-stepped, where the side to move's pawns
            // would have to stand.
            int pawn = white ? 1 : -1, beside = ep - 8 * pawn, f = ep & 7;
            if (f > 0 && b[beside - 1] == pawn || f < 7 && b[beside + 1] == pawn) k ^= ZOBRIST[Z_EP + f];
        }
        return k;
    }

    /**
     * How often the current position came up before, looking back only as far as the last
     * capture or pawn move.
     */
    private int repeats() {
        int n = 0;
        // Only plies with the same side to move are compared. Example: half = 4, ply = 10 checks
        // keys[8] and keys[6].
        for (int i = ply - 2; i >= ply - half; i -= 2) if (keys[i] == keys[ply]) n++;
        return n;
    }

    /**
     * No pawn, rook or queen, and at most one knight or bishop, or only bishops all on one colour.
     */
    private boolean insufficient() {
        int minors = 0, knights = 0, colours = 0;
        for (int sq = 0; sq < 64; sq++) {
            int t = Math.abs(b[sq]);
            if (t == 1 || t == 4 || t == 5) return false;
            if (t == 2) knights++;
            // sq + rank has the same parity as file + rank, so the bit marks the bishop's square
            // colour; both bits set means bishops on both colours.
            if (t == 3) colours |= 1 << ((sq + (sq >> 3)) & 1);
            if (t == 2 || t == 3) minors++;
        }
        // Kings alone, a lone minor piece, or bishops only, all on one colour.
        return minors <= 1 || knights == 0 && colours != 3;
    }

    /**
     * Example: 12 gives "e2".
     */
    private static String name(int sq) { return "" + (char) ('a' + (sq & 7)) + (char) ('1' + (sq >> 3)); }

    /**
     * The square named at w[i], or -1 when it is not one.
     */
    private static int square(String w, int i) {
        int f = w.charAt(i) - 'a', r = w.charAt(i + 1) - '1';
        // Example: "e2e4" at 0 gives file 4, rank 1, so 12.
        return f < 0 || f > 7 || r < 0 || r > 7 ? -1 : r * 8 + f;
    }
}
