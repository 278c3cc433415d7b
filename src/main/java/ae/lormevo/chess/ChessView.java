/*
 * Runs a chess game on a TV screen: remote keys move a cursor and pick moves, an Engine holds the
 * rules and the position, and onDraw paints the board, a side panel and any open overlay. Each key
 * goes through onRemoteKey, which routes it to the open menu, the open promotion choice or the
 * board. A played move goes through applyMove, which re-reads board, status and check from the
 * engine, saves the move text to preferences and, when it is the computer's turn, starts a search.
 * Searches run on one worker thread, each on its own Engine, and return through deliver, where
 * searchGen discards replies that are no longer current.
 */
package ae.lormevo.chess;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chess TV app: the phone module's game played by remote, drawn against a 1920 × 1080
 * reference layout scaled by s. The d-pad moves a cursor square; OK picks one of the side to
 * move's pieces and then one of its targets. MENU, or OK where no piece can be picked, opens new
 * game, undo and board style. The game is kept in the phone's preferences, so either app picks up
 * the other's game.
 */
public final class ChessView extends View {

    private static final int BG = 0xFF07080B, PANEL = 0xFF111319, ROW_HI = 0xFF22262F;
    private static final int TEXT = 0xFFF5F1EA, MUTED = 0xFF9C958A, ACCENT = 0xFF8C7BE8, CHECK = 0xFFFF3355;
    /**
     * Rows 0 to 2 start a game against the computer at that level.
     */
    private static final String[] MENU = { "Vs computer · Easy", "Vs computer · Medium", "Vs computer · Hard",
            "Two players", "Undo", "Board style" };

    /**
     * The view's own engine. It is only read and changed from key handling, the constructor and
     * deliver, never from the worker.
     */
    private final Engine engine = new Engine();
    int[] board;
    private final SharedPreferences prefs;
    // The search runs on the worker; a reply counts only if it carries the current searchGen.
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread, so searches run one at a time in the order they were started; a stale search
     * still runs to its end, and its reply is discarded.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bumped by every new search, new game, undo and shutdown; a search's reply is applied only
     * while this still equals the value the search took.
     */
    private int searchGen;
    boolean thinking;
    private Runnable onExit;

    boolean twoPlayer;              // solo play is always as white
    int level, style;               // level 1 easy to 3 hard; style indexes STYLE_NAMES

    /**
     * Squares are rank * 8 + file, as in Engine, so 12 is rank 1, file 4.
     */
    int cursor = 12;                // e2, by White's king pawn
    int selected = -1;
    /**
     * Indexed by square; true where the selected piece has a legal move. select sets it and
     * clearSelection empties it.
     */
    final boolean[] target = new boolean[64];
    /**
     * True on the targets that promote, so OK there opens the promotion choice instead of moving.
     */
    private final boolean[] promo = new boolean[64];
    int promoTo = -1, promoSel;     // the promotion choice is open while promoTo >= 0
    boolean menu;
    int menuSel;
    int lastFrom = -1, lastTo = -1, checkSq = -1;
    /**
     * The engine's status: 0 play on, 1 checkmate, 2 stalemate, 3 fifty moves, 4 repetition,
     * any other value insufficient material.
     */
    int status;
    String endTitle = "", endSub = "";

    private float s = 1f;
    /**
     * Index 0 of each row stays null; piece types 1 to 6 index the rest directly.
     */
    private final Bitmap[][] art = new Bitmap[2][7];   // white, black; by piece type
    /**
     * -1 never matches a real style or size, so the first onDraw always builds the art.
     */
    private int artStyle = -1, artSize = -1;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF rf = new RectF();
    private final Typeface LIGHT_TF = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private final Typeface MED = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    public ChessView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(BG);
        prefs = context.getSharedPreferences("chess", Context.MODE_PRIVATE);
        // Any stored mode other than 1 means play against the computer.
        twoPlayer = prefs.getInt("mode", 0) == 1;
        level = clamp(prefs.getInt("level", 2), 1, 3);
        // Read as the phone reads it: preferences from before version 2 use the default style.
        style = prefs.getInt("ver", 0) < 2 ? 3 : clamp(prefs.getInt("style", 3), 0, 3);
        // A damaged move text replays only up to its first bad word, so the view opens on the last
        // good position.
        engine.load(prefs.getString("moves", ""));
        int[] last = engine.lastMove();
        if (last != null) { lastFrom = last[0]; lastTo = last[1]; }
        // refresh runs after load so the cached board, status and check square match the loaded
        // game before the first draw.
        refresh();
        // If the stored game stopped with Black to move in a game against the computer, the
        // computer resumes at once.
        startComputer();
    }

    public void setOnExit(Runnable r) { onExit = r; }

    /**
     * The same keys the phone writes, so the phone opens this game as it was left.
     */
    public void save() {
        // apply writes in the background, so save can be called after every move without blocking
        // the key handler.
        prefs.edit().putString("moves", engine.moves()).putInt("level", level).putInt("style", style)
                .putInt("mode", twoPlayer ? 1 : 0).putInt("ver", 2).apply();
    }

    /**
     * searchGen is bumped before the worker is interrupted, so a reply already posted is ignored.
     */
    public void shutdown() { searchGen++; ui.removeCallbacksAndMessages(null); worker.shutdownNow(); }

    // -- keys ---------------------------------------------------------------------------

    /**
     * True for the keys the view acts on. Keys it has no use for go back to the activity.
     */
    public boolean onRemoteKey(int keyCode, KeyEvent ev) {
        boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        int dx = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
        // Up goes toward rank 8, the top of the board.
        int dy = keyCode == KeyEvent.KEYCODE_DPAD_UP ? 1 : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? -1 : 0;
        // BACK is checked before the menu and promotion branches so it can close either one.
        if (keyCode == KeyEvent.KEYCODE_BACK) return back();
        if (menu) {
            // Up gives dy = 1, and subtracting it moves the highlight up the list; clamp stops it
            // at the first and last rows.
            if (dy != 0) menuSel = clamp(menuSel - dy, 0, MENU.length - 1);
            else if (ok) runMenu(menuSel);
            else if (keyCode == KeyEvent.KEYCODE_MENU) menu = false;
            else return false;
        } else if (promoTo >= 0) {
            // Left and right step through the promotion pieces and stop at either end.
            if (dx != 0) promoSel = clamp(promoSel + dx, 0, ChessPhoneView.PROMO_TYPES.length - 1);
            else if (ok) {
                // promoTo is copied before it is cleared because the move needs the target square;
                // selected still holds the pawn's square here.
                int to = promoTo;
                promoTo = -1;
                applyMove(selected, to, ChessPhoneView.PROMO_TYPES[promoSel]);
            } else return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) openMenu();
        else if (dx != 0 || dy != 0) {
            // Rank and file are clamped separately, so the cursor stops at the edge. Example:
            // cursor 12 with UP gives rank 2, file 4, so 20.
            cursor = clamp((cursor >> 3) + dy, 0, 7) * 8 + clamp((cursor & 7) + dx, 0, 7);
        } else if (ok) press();
        else return false;
        // Every handled key redraws; unhandled keys returned false above without a redraw.
        invalidate();
        return true;
    }

    /**
     * The menu or promotion choice closes first, then a selection is cleared, then the game is
     * left.
     */
    private boolean back() {
        // Both overlays close together; at most one is open at a time, since keys reach the board
        // only with neither open.
        if (menu || promoTo >= 0) { menu = false; promoTo = -1; }
        else if (selected >= 0) clearSelection();
        else onExit.run();
        invalidate();
        return true;
    }

    // OK on a target moves there, or opens the promotion choice; on a piece that can move it
    // selects it; anywhere else it opens the menu.
    private void press() {
        // target is only ever true for the selected piece's moves, so this tests for a legal
        // destination.
        if (selected >= 0 && target[cursor]) {
            // The choice starts on the first entry of PROMO_TYPES; the move waits until OK is
            // pressed in the choice.
            if (promo[cursor]) { promoTo = cursor; promoSel = 0; }
            else applyMove(selected, cursor, 0);
            return;
        }
        // Selection is refused once the game has ended or on the computer's turn; select also
        // fails on an empty square, an opponent's piece or a piece with no legal move, and every
        // such case falls through to the menu.
        if (status == 0 && humanTurn() && select(cursor)) return;
        openMenu();
    }

    /**
     * The menu opens on the current game's row.
     */
    private void openMenu() {
        menu = true;
        // Rows 0 to 2 are the three levels, so level 2 opens on row 1; pass and play opens on row
        // 3.
        menuSel = twoPlayer ? 3 : level - 1;
    }

    private void runMenu(int row) {
        // Choosing a level also switches to play against the computer, since newGame(false) clears
        // twoPlayer.
        if (row < 3) { level = row + 1; newGame(false); }
        else if (row == 3) newGame(true);
        else if (row == 4) undo();
        // The style steps on and the menu stays open, so each style can be seen in turn.
        else { style = (style + 1) % 4; save(); return; }
        menu = false;
    }

    // -- game ---------------------------------------------------------------------------

    private boolean humanTurn() { return twoPlayer || engine.whiteToMove(); }

    private void refresh() {
        // board is a copy, so onDraw reads it without touching the engine's own array.
        board = engine.board();
        status = engine.status();
        // checkSq is the king of the side to move, the only side that can be in check after a
        // legal move.
        checkSq = engine.inCheck() ? engine.kingSquare(engine.whiteToMove()) : -1;
        if (status == 0) return;
        // End texts are built only when the game has ended; otherwise endTitle and endSub keep old
        // values, which drawPanel ignores while status is 0.
        String[] end = ChessPhoneView.endText(status, twoPlayer, engine);
        endTitle = end[0]; endSub = end[1];
    }

    private void clearSelection() {
        selected = -1;
        for (int i = 0; i < 64; i++) target[i] = promo[i] = false;
    }

    /**
     * False, with nothing changed, when the piece has no legal move.
     */
    private boolean select(int sq) {
        List<int[]> moves = engine.legalMovesFrom(sq);
        if (moves.isEmpty()) return false;
        clearSelection();
        selected = sq;
        // m[1] is the destination and m[2] the promotion piece, so a pawn reaching the last rank
        // marks its square once per piece and sets promo there.
        for (int[] m : moves) { target[m[1]] = true; promo[m[1]] = m[2] != 0; }
        return true;
    }

    private void applyMove(int from, int to, int promotion) {
        // The engine checks legality, so an illegal from, to and promotion changes nothing here.
        if (!engine.make(from, to, promotion)) return;
        lastFrom = from;
        lastTo = to;
        clearSelection();
        refresh();
        // Every move is saved as it happens, so the stored game is never behind the screen.
        save();
        // After a human move this starts the computer's reply; after the computer's own move
        // startComputer returns at once, since it is the human's turn again.
        startComputer();
    }

    // The search works on its own Engine rebuilt from the move text, so the UI engine stays on
    // the main thread.
    private void startComputer() {
        // Runs only while the game is on and it is the computer's turn, which in solo play is
        // always Black's.
        if (status != 0 || humanTurn()) return;
        thinking = true;
        // The generation, move text, level and budget are all fixed now, so a level change or new
        // game during the search cannot alter what it searches.
        final int gen = ++searchGen;
        final String line = engine.moves();
        final int searchLevel = level;
        // THINK_MS is indexed by level 1 to 3, the same range the constructor clamps level to.
        final long budget = ChessPhoneView.THINK_MS[level];
        worker.execute(new Runnable() {
            @Override public void run() {
                Engine search = new Engine();
                search.load(line);
                final int[] best = search.search(searchLevel, budget);
                // The result is posted back to the main thread, where deliver compares gen with
                // the current searchGen.
                ui.post(new Runnable() { @Override public void run() { deliver(gen, best); } });
            }
        });
    }

    /**
     * Dropped after shutdown, or when a newer game, an undo or a later search bumped searchGen.
     */
    private void deliver(int gen, int[] best) {
        // Nothing is changed for a stale reply, not even thinking, which belongs to whatever
        // replaced this search.
        if (gen != searchGen) return;
        thinking = false;
        applyMove(best[0], best[1], best[2]);
        invalidate();
    }

    private void newGame(boolean two) {
        // Any search still running for the old game becomes stale here.
        searchGen++;
        thinking = false;
        twoPlayer = two;
        engine.reset();
        lastFrom = lastTo = -1;
        clearSelection();
        refresh();
        // No search is started, because White moves first and solo play is always as White.
        save();
    }

    /**
     * Two plies against the computer, so it is your move again; one in pass and play or while the
     * computer is thinking.
     */
    private void undo() {
        // Example: solo at ply 6 with White to move undoes two plies to ply 4, White again. With
        // Black to move, the computer's turn, one ply takes back White's last move.
        int plies = twoPlayer || !humanTurn() ? 1 : 2;
        // With fewer plies than needed nothing changes, not even the running search.
        if (engine.moveCount() < plies) return;
        searchGen++;
        thinking = false;
        for (int i = 0; i < plies; i++) engine.undo();
        int[] last = engine.lastMove();
        // With no move left, the last-move marks are cleared rather than left on stale squares.
        if (last != null) { lastFrom = last[0]; lastTo = last[1]; } else { lastFrom = lastTo = -1; }
        clearSelection();
        refresh();
        save();
        // After undoing one ply in pass and play the computer never starts, since humanTurn is
        // always true there.
        startComputer();
    }

    // -- drawing ------------------------------------------------------------------------

    @Override protected void onDraw(Canvas cv) {
        int w = getWidth(), h = getHeight();
        // A zero width means the view has no size yet, and the scale would be zero.
        if (w == 0) return;
        // The smaller ratio keeps the whole reference layout on screen. Example: 1280 × 720 gives
        // s = 2/3.
        s = Math.min(w / 1920f, h / 1080f);
        // Whole pixels per square, and the board as far from the left edge as from the top.
        int sq = (int) (112 * s);
        // Example: 1920 × 1080 gives sq = 112 and by = (1080 - 896) / 2 = 92; at 1280 × 720, sq =
        // 74 and by = 64.
        int by = (h - sq * 8) / 2, bx = by;
        // Piece bitmaps are rebuilt only when the style or the square size changes, and the old
        // ones are recycled first.
        if (artStyle != style || artSize != sq) {
            for (int side = 0; side < 2; side++) {
                for (int t = 1; t <= 6; t++) {
                    if (art[side][t] != null) art[side][t].recycle();
                    art[side][t] = ChessPhoneView.renderPiece(sq, t, side == 0, style, false, true);
                }
            }
            artStyle = style;
            artSize = sq;
        }

        // A rounded panel 10 × s wider than the board on every side frames it.
        fill(cv, bx - 10 * s, by - 10 * s, bx + sq * 8 + 10 * s, by + sq * 8 + 10 * s, 14 * s, PANEL);
        for (int i = 0; i < 64; i++) {
            // Rank 0 is drawn at the bottom row, so rank 7, Black's home rank, is at the top.
            float x = bx + (i & 7) * sq, y = by + (7 - (i >> 3)) * sq;
            // a1 is a dark square.
            p.setColor(((i >> 3) + (i & 7) & 1) == 0 ? ChessPhoneView.ST_DARK[style] : ChessPhoneView.ST_LIGHT[style]);
            cv.drawRect(x, y, x + sq, y + sq, p);
            // & binds before |, so this keeps ACCENT's colour and puts a lower alpha in front of
            // it; the last-move and selection tints draw over the square colour.
            if (i == lastFrom || i == lastTo) { p.setColor(0x55000000 | ACCENT & 0xFFFFFF); cv.drawRect(x, y, x + sq, y + sq, p); }
            if (i == selected) { p.setColor(0x88000000 | ACCENT & 0xFFFFFF); cv.drawRect(x, y, x + sq, y + sq, p); }
            if (i == checkSq) {
                p.setColor(0xFF000000);
                // The gradient is built per frame only for the check square and removed after,
                // because p is shared by every later draw.
                p.setShader(new RadialGradient(x + sq / 2f, y + sq / 2f, sq * 0.62f,
                        new int[] { 0xA6FF3355, 0x4DFF3355, 0x00FF3355 }, new float[] { 0f, 0.55f, 1f },
                        Shader.TileMode.CLAMP));
                cv.drawRect(x, y, x + sq, y + sq, p);
                p.setShader(null);
            }
            // Positive pieces are White and use art row 0; the absolute value is the piece type.
            if (board[i] != 0) cv.drawBitmap(art[board[i] > 0 ? 0 : 1][Math.abs(board[i])], x, y, bitmapPaint);
            if (target[i]) {
                // A ring round a piece that can be taken, a dot on an empty target.
                p.setColor(0xB0000000 | ACCENT & 0xFFFFFF);
                if (board[i] == 0) cv.drawCircle(x + sq / 2f, y + sq / 2f, sq * 0.14f, p);
                else ring(cv, x + sq / 2f, y + sq / 2f, sq * 0.44f, sq * 0.07f);
            }
        }
        // The cursor is drawn last, so it stays visible over every mark.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(7 * s);
        p.setColor(ACCENT);
        // The cursor frame is inset by 3 × s on each side, and its vertical position uses the same
        // 7 - rank flip as the squares.
        rf.set(bx + (cursor & 7) * sq + 3 * s, by + (7 - (cursor >> 3)) * sq + 3 * s,
                bx + (cursor & 7) * sq + sq - 3 * s, by + (8 - (cursor >> 3)) * sq - 3 * s);
        cv.drawRoundRect(rf, 8 * s, 8 * s, p);
        p.setStyle(Paint.Style.FILL);

        // The side panel starts 80 × s right of the board and level with its top.
        drawPanel(cv, bx + sq * 8 + 80 * s, by);
        // The promotion choice is centred on the board's middle, at four squares in each
        // direction.
        if (promoTo >= 0) drawPromo(cv, bx + sq * 4, by + sq * 4, sq);
        // The menu is drawn last, so its dimming covers the board, the panel and any promotion
        // choice.
        if (menu) drawMenu(cv, w, h);
    }

    private void drawPanel(Canvas cv, float x, float top) {
        text(cv, "CHESS", x, top + 24 * s, 15, MED, ACCENT, Paint.Align.LEFT);
        // LEVEL_ITEMS is read at level - 1, so it follows the menu's row order.
        text(cv, twoPlayer ? "Two players" : "You play white · " + ChessPhoneView.LEVEL_ITEMS[level - 1], x, top + 64 * s, 22, MED,
                MUTED, Paint.Align.LEFT);
        String label = status != 0 ? endTitle
                : twoPlayer ? ChessPhoneView.TURN_TEXT[engine.whiteToMove() ? 1 : 0] : humanTurn() ? "Your move" : "Computer thinking…";
        // The turn or result line is the panel's largest text, at 44 × s.
        text(cv, label, x, top + 150 * s, 44, LIGHT_TF, TEXT, Paint.Align.LEFT);
        if (status != 0) text(cv, endSub, x, top + 196 * s, 22, MED, MUTED, Paint.Align.LEFT);
        else if (checkSq >= 0) text(cv, "Check", x, top + 196 * s, 22, MED, CHECK, Paint.Align.LEFT);
        text(cv, "Board · " + ChessPhoneView.STYLE_NAMES[style], x, top + 260 * s, 18, MED, MUTED, Paint.Align.LEFT);
        String[] hints = { "OK   pick a piece, then its square", "MENU   new game · undo · style", "BACK   step back · exit" };
        for (int i = 0; i < hints.length; i++) {
            // The three hints sit at 800 × s, 836 × s and 872 × s below the board's top.
            text(cv, hints[i], x, top + (800 + i * 36) * s, 15, MED, MUTED, Paint.Align.LEFT);
        }
    }

    // Four pieces in the colour of the side promoting, centred on the board.
    private void drawPromo(Canvas cv, float cx, float cy, int sq) {
        // Four cells with a gap before, between and after them. Example: sq = 112, s = 1 gives
        // cell 134.4 and w = 537.6 + 80 = 617.6.
        float cell = sq * 1.2f, gap = 16 * s, w = cell * 4 + gap * 5;
        fill(cv, cx - w / 2, cy - cell / 2 - 64 * s, cx + w / 2, cy + cell / 2 + gap, 18 * s, PANEL);
        text(cv, "Promote to", cx, cy - cell / 2 - 22 * s, 24, MED, TEXT, Paint.Align.CENTER);
        for (int i = 0; i < ChessPhoneView.PROMO_TYPES.length; i++) {
            float left = cx - w / 2 + gap + i * (cell + gap);
            fill(cv, left, cy - cell / 2, left + cell, cy + cell / 2, 12 * s, i == promoSel ? ROW_HI : BG);
            if (i == promoSel) stroke(cv, left, cy - cell / 2, left + cell, cy + cell / 2, 12 * s, ACCENT);
            rf.set(left + cell * 0.1f, cy - cell * 0.4f, left + cell * 0.9f, cy + cell * 0.4f);
            // The move is not made yet, so the side to move is the side promoting and picks the
            // piece colour.
            cv.drawBitmap(art[engine.whiteToMove() ? 0 : 1][ChessPhoneView.PROMO_TYPES[i]], null, rf, bitmapPaint);
        }
    }

    // The current game's row and the current style are named in the menu.
    private void drawMenu(Canvas cv, int w, int h) {
        p.setColor(0xCC05060A);
        cv.drawRect(0, 0, w, h, p);
        // The panel holds a 96 × s band for the title plus one row per entry, and is centred both
        // ways.
        float rowH = 76 * s, mw = 720 * s, left = (w - mw) / 2, top = (h - rowH * MENU.length - 96 * s) / 2;
        fill(cv, left, top, left + mw, top + rowH * MENU.length + 96 * s, 22 * s, PANEL);
        text(cv, "Menu", left + 32 * s, top + 56 * s, 30, MED, TEXT, Paint.Align.LEFT);
        for (int i = 0; i < MENU.length; i++) {
            float y = top + 80 * s + i * rowH;
            if (i == menuSel) {
                fill(cv, left + 16 * s, y, left + mw - 16 * s, y + rowH - 8 * s, 14 * s, ROW_HI);
                stroke(cv, left + 16 * s, y, left + mw - 16 * s, y + rowH - 8 * s, 14 * s, ACCENT);
            }
            // A level row is current only in solo play at that level; pass and play marks row 3.
            boolean current = i < 3 ? !twoPlayer && level == i + 1 : i == 3 && twoPlayer;
            text(cv, MENU[i], left + 40 * s, y + 46 * s, 24, MED, TEXT, Paint.Align.LEFT);
            // Only the style row always shows a value; Undo never does.
            String right = i == 5 ? ChessPhoneView.STYLE_NAMES[style] : current ? "Playing" : null;
            if (right != null) text(cv, right, left + mw - 40 * s, y + 46 * s, 18, MED, ACCENT, Paint.Align.RIGHT);
        }
    }

    private void fill(Canvas cv, float l, float t, float r, float b, float radius, int color) {
        p.setColor(color);
        rf.set(l, t, r, b);
        cv.drawRoundRect(rf, radius, radius, p);
    }

    private void stroke(Canvas cv, float l, float t, float r, float b, float radius, int color) {
        // Stroke style is set before fill so the same rounded-rect path is outlined, and FILL is
        // restored because p is shared by every draw.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3 * s);
        fill(cv, l, t, r, b, radius, color);
        p.setStyle(Paint.Style.FILL);
    }

    private void ring(Canvas cv, float cx, float cy, float r, float width) {
        // Like stroke, it restores FILL, which every other use of p expects.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        cv.drawCircle(cx, cy, r, p);
        p.setStyle(Paint.Style.FILL);
    }

    private void text(Canvas cv, String t, float x, float y, float size, Typeface tf, int color, Paint.Align align) {
        p.setTypeface(tf);
        p.setTextSize(size * s);
        p.setColor(color);
        p.setTextAlign(align);
        cv.drawText(t, x, y, p);
    }

    /**
     * lo is expected to be no greater than hi; otherwise the result is lo.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
