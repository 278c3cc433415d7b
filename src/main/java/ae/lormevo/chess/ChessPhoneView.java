/*
 * Runs a chess game inside a phone shell: each frame draws a turn banner, two capture strips, an
 * 8×8 board and three control buttons, then any open sheet, and registers a tap region for each
 * square. Square taps become moves on a live Engine through applyMove. applyMove snapshots the
 * board first, then sets up the slide, the capture shatter and the castling rook, and step()
 * advances these each frame until the result flow may start. Computer replies are searched on one
 * worker thread, in a fresh Engine rebuilt from the move string, and posted back to the main
 * looper with a generation number so that stale replies are dropped. Piece art, move marks and
 * shadows are rebuilt when the style or square size changes, and preferences keep the moves,
 * level, style and mode.
 */
package ae.lormevo.chess;

import ae.lormevo.mobile.PhoneUI;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Chess for the phone shell. Moves slide, captured pieces shatter, a castle carries its rook, and
 * checkmate cracks and shatters the mated king before the result sheet opens. Starting a game,
 * picking a level, changing the board style and promoting each open their own sheet.
 */
public final class ChessPhoneView extends PhoneUI {

    /**
     * Slide duration. step() and drawBoardLayer divide elapsed time by it to get progress from 0
     * to 1, and startComputer adds it to the minimum reply delay while a slide is still running.
     */
    private static final long ANIM_MS = 220L;
    /**
     * Height of a piece's foot within its square, as a fraction of the square. At sqPx 119 the
     * foot sits 107.1 px below the square's top. drawBoardLayer, startShatter and drawCrack all
     * use it, so shards and cracks line up with the drawn sprite.
     */
    private static final float BASE = 0.9F;
    private static final float KING_H = 1.05F;
    /**
     * Rise of a fully lifted piece in reference pixels. It is multiplied by scale, so it is 14 px
     * at sqPx 119 and about 7 px at sqPx 60.
     */
    private static final float LIFT_PX = 14.0F;
    /**
     * Length of the crack stage. crackP divides by it, so the five crack strokes appear about 112
     * ms apart before the king shatters.
     */
    private static final long CRACK_MS = 560L;
    /**
     * Length of the king shatter. When it ends, step() moves to stage 3 and asks for the result
     * sheet.
     */
    private static final long MATE_SHATTER_MS = 1000L;
    /**
     * Minimum wait between starting a search and showing the computer's reply, so a fast search
     * never answers instantly.
     */
    private static final long MIN_REPLY_MS = 400L;
    /**
     * Stored under "ver". The constructor treats any saved value below this as old preferences and
     * resets the style.
     */
    private static final int PREFS_VERSION = 2;
    /**
     * Index into the four-entry style tables, so the default is the fourth style ("mono" / "Black
     * & white").
     */
    private static final int STYLE_DEFAULT = 3;
    /**
     * Asset folder per style. loadSprite builds paths such as pieces/marble/wq.png from it, with
     * the side letter and a letter from "pnbrqk".
     */
    private static final String[] STYLE_DIR = { "porcelain", "marble", "midnight", "mono" };
    /**
     * Light and dark square colours per style, as packed ARGB ints. labelCol reuses them for the
     * coordinate labels at reduced alpha.
     */
    static final int[] ST_LIGHT = { -724234, -659485, -12959401, -1184273 };
    static final int[] ST_DARK = { -3291686, -2570846, -14472645, -11907497 };
    /**
     * Per-style accent that tints the shatter flash, ring and sparks once their white start has
     * passed.
     */
    private static final int[] ST_ACCENT = { -8699936, -5736417, -5870593, -10656135 };
    /**
     * Per-style tint for the last-move glow, the selection fill, the move dots and the capture
     * ring.
     */
    private static final int[] ST_GLOW = { -8699936, -4684246, -5870593, -6311732 };
    /**
     * Styles with a true entry get a lighter board frame and higher alphas for the glow, dots and
     * ring. Only the third style has it.
     */
    private static final boolean[] ST_DARKUI = { false, false, true, false };
    // Contact shadow strength per style, white then black.
    private static final float[][] M_SHADOW = { { 0.34F, 0.4F }, { 0.32F, 0.38F }, { 0.55F, 0.6F }, { 0.32F, 0.4F } };
    // Drawn-piece palettes per style and side: body gradient, sphere gradient, and the extra colours
    // (outline, line, line shadow, top sheen, foot shade, highlight, texture kind, rim, glow).
    private static final int[][][] M_CYL = { { { -5856340, -2698022, -855566, -1, -1842714, -5132616 },
            { -14808512, -12576886, -9223974, -2571521, -10672446, -14742715 } },
            { { -5396837, -2435894, -658708, -1, -1580327, -4673115 },
            { -11652086, -7050978, -2511278, -3644, -4289492, -11389175 } },
            { { -8029076, -3686739, -1251883, -1558, -2568259, -7305350 },
            { -16514042, -15592935, -14408657, -11184791, -15066589, -16448249 } },
            { { -6380886, -2894117, -920844, -1, -1907480, -5657163 },
            { -16514043, -15724268, -14473941, -7301728, -15132129, -16448250 } } };
    /**
     * Four sphere colours per style and side, matched one to one with SPH_POS. renderPiece uses
     * them for parts whose outline starts with 's'.
     */
    private static final int[][][] M_SPH = { { { -1, -921358, -2829608, -5658960 },
            { -1450753, -7711250, -11789144, -14874046 } },
            { { -1, -790552, -2567739, -5462888 }, { -2864, -1853092, -5867734, -11783671 } },
            { { -1041, -1383728, -3949912, -7963282 }, { -9539964, -13882312, -15461351, -16579836 } },
            { { -1, -986637, -3157288, -6183506 }, { -3880752, -12828857, -15592681, -16645629 } } };
    /**
     * Nine values per style and side, read by renderPiece in this order: outline, line, line
     * shadow, top sheen, foot shade, highlight, texture kind (0 none, 1 veins, 2 brushing), rim
     * light and glow. A zero rim or glow turns that pass off.
     */
    private static final int[][][] M_MISC = { { { -1939710866, -1084467608, -419430401, 1090519039, 944128084, 1509949439,
            0, 0, 0 }, { -871102930, -653261784, -1277772033, 536870911, 1292501022, 1207959551, 0, 0, 0 } },
            { { -1939185582, -1084073910, -419430401, 1090519039, 944784950, 1509949439, 1, 0, 0 },
            { -1086970874, -650369532, -1275072316, 620756991, 1193809920, 1308621542, 2, 0, 0 } },
            { { -1287900120, -867812306, -637535508, 788529151, 1293160458, 1308622847, 0, 0, 0 },
            { -436207616, -436207616, -1934984961, 452984831, 1493172224, 952680191, 0, -5210881, -1935250433 } },
            { { -1722130840, -1084925597, -419430401, 1090519039, 942683196, 1946157055, 0, 0, 0 },
            { -436207616, -436207616, -2130706433, 536870911, 1493172224, 1392508927, 0, -1931023632, 0 } } };
    /**
     * Gradient stop positions for the six body colours in each M_CYL entry.
     */
    private static final float[] CYL_POS = { 0.0F, 0.14F, 0.34F, 0.44F, 0.7F, 1.0F };
    /**
     * Gradient stop positions for the four sphere colours in each M_SPH entry.
     */
    private static final float[] SPH_POS = { 0.0F, 0.3F, 0.72F, 1.0F };
    // Vector outlines in a 100-unit box, one list per piece type. The first letter marks the part:
    // c body, k knight head, s sphere, x engraved line, e dot.
    private static final String[][] PIECES = {{"cM80 95 C80 95 81.28 93.47 81.2 92.5 C81.12 91.53 80.37 90.02 79.5 89.2 C78.63 88.38 76 87.6 76 87.6 L24 87.6 C24 87.6 21.37 88.38 20.5 89.2 C19.63 90.02 18.88 91.53 18.8 92.5 C18.72 93.47 20 95 20 95 Z",
            "cM75 88.5 C75 88.5 76.57 87.02 76.4 86.2 C76.23 85.38 75.23 84.2 74 83.6 C72.77 83 69 82.6 69 82.6 L31 82.6 C31 82.6 27.23 83 26 83.6 C24.77 84.2 23.77 85.38 23.6 86.2 C23.43 87.02 25 88.5 25 88.5 Z",
            "cM69.5 83.5 C69.5 83.5 66.75 80.25 65.5 78 C64.25 75.75 62.92 72.67 62 70 C61.08 67.33 60.42 64 60 62 C59.58 60 59.5 58 59.5 58 L40.5 58 C40.5 58 40.42 60 40 62 C39.58 64 38.92 67.33 38 70 C37.08 72.67 35.75 75.75 34.5 78 C33.25 80.25 30.5 83.5 30.5 83.5 Z",
            "cM62 61 C62 61 66.07 60.17 67 59.6 C67.93 59.03 67.85 58.27 67.6 57.6 C67.35 56.93 66.93 56.03 65.5 55.6 C64.07 55.17 59 55 59 55 L41 55 C41 55 35.93 55.17 34.5 55.6 C33.07 56.03 32.65 56.93 32.4 57.6 C32.15 58.27 32.07 59.03 33 59.6 C33.93 60.17 38 61 38 61 Z",
            "sM63.6 43.2 C63.6 50.71 57.51 56.8 50 56.8 C42.49 56.8 36.4 50.71 36.4 43.2 C36.4 35.69 42.49 29.6 50 29.6 C57.51 29.6 63.6 35.69 63.6 43.2 Z"},
            {"cM82 95 C82 95 83.28 93.47 83.2 92.5 C83.12 91.53 82.37 90.02 81.5 89.2 C80.63 88.38 78 87.6 78 87.6 L22 87.6 C22 87.6 19.37 88.38 18.5 89.2 C17.63 90.02 16.88 91.53 16.8 92.5 C16.72 93.47 18 95 18 95 Z",
            "cM77 88.5 C77 88.5 78.57 87.02 78.4 86.2 C78.23 85.38 77.23 84.2 76 83.6 C74.77 83 71 82.6 71 82.6 L29 82.6 C29 82.6 25.23 83 24 83.6 C22.77 84.2 21.77 85.38 21.6 86.2 C21.43 87.02 23 88.5 23 88.5 Z",
            "kM29.5 84 C27 72 26.5 60 30.5 50 C33.5 42 36.5 35 39.5 28 C40.8 24.5 41 20.5 41.8 16.5 L44.2 8.6 C45.8 11.6 47.4 14.6 49 17 C51 14.4 53.2 12.2 55.6 10.6 L56.4 18.2 C64.5 21 72.5 28 77.2 36.6 C80.4 42.2 83.8 48 84.2 53.2 C84.6 57.4 82 60.4 77.8 60.4 C73.8 60.4 71 58.4 68 57.2 C64.4 56 60.6 56.8 58.4 59.2 C61.4 66 67.4 72.4 71.4 84 Z",
            "xM34.5 52 C36.5 42 39.5 33 43.5 21",
            "eM63.7 29.6 C63.7 30.98 62.58 32.1 61.2 32.1 C59.82 32.1 58.7 30.98 58.7 29.6 C58.7 28.22 59.82 27.1 61.2 27.1 C62.58 27.1 63.7 28.22 63.7 29.6 Z",
            "eM80 50.6 C80 51.37 79.37 52 78.6 52 C77.83 52 77.2 51.37 77.2 50.6 C77.2 49.83 77.83 49.2 78.6 49.2 C79.37 49.2 80 49.83 80 50.6 Z"},
            {"cM81 95 C81 95 82.28 93.47 82.2 92.5 C82.12 91.53 81.37 90.02 80.5 89.2 C79.63 88.38 77 87.6 77 87.6 L23 87.6 C23 87.6 20.37 88.38 19.5 89.2 C18.63 90.02 17.88 91.53 17.8 92.5 C17.72 93.47 19 95 19 95 Z",
            "cM76 88.5 C76 88.5 77.57 87.02 77.4 86.2 C77.23 85.38 76.23 84.2 75 83.6 C73.77 83 70 82.6 70 82.6 L30 82.6 C30 82.6 26.23 83 25 83.6 C23.77 84.2 22.77 85.38 22.6 86.2 C22.43 87.02 24 88.5 24 88.5 Z",
            "cM70 83.5 C70 83.5 66.92 78.92 65.5 76 C64.08 73.08 62.48 69 61.5 66 C60.52 63 59.95 60 59.6 58 C59.25 56 59.4 54 59.4 54 L40.6 54 C40.6 54 40.75 56 40.4 58 C40.05 60 39.48 63 38.5 66 C37.52 69 35.92 73.08 34.5 76 C33.08 78.92 30 83.5 30 83.5 Z",
            "cM63 57.2 C63 57.2 66.63 56.13 67.4 55.4 C68.17 54.67 68.1 53.53 67.6 52.8 C67.1 52.07 65.92 51.37 64.4 51 C62.88 50.63 58.5 50.6 58.5 50.6 L41.5 50.6 C41.5 50.6 37.12 50.63 35.6 51 C34.08 51.37 32.9 52.07 32.4 52.8 C31.9 53.53 31.83 54.67 32.6 55.4 C33.37 56.13 37 57.2 37 57.2 Z",
            "cM60.5 52 C60.5 52 63.78 48.33 64.8 46 C65.82 43.67 66.53 40.75 66.6 38 C66.67 35.25 66.2 32.27 65.2 29.5 C64.2 26.73 62.4 23.72 60.6 21.4 C58.8 19.08 56.17 16.9 54.4 15.6 C52.63 14.3 50 13.6 50 13.6 C50 13.6 47.37 14.3 45.6 15.6 C43.83 16.9 41.2 19.08 39.4 21.4 C37.6 23.72 35.8 26.73 34.8 29.5 C33.8 32.27 33.33 35.25 33.4 38 C33.47 40.75 34.18 43.67 35.2 46 C36.22 48.33 39.5 52 39.5 52 Z",
            "sM54.4 10.2 C54.4 12.63 52.43 14.6 50 14.6 C47.57 14.6 45.6 12.63 45.6 10.2 C45.6 7.77 47.57 5.8 50 5.8 C52.43 5.8 54.4 7.77 54.4 10.2 Z",
            "xM59.6 24.6 L46.6 38.2"},
            {"cM83 95 C83 95 84.28 93.47 84.2 92.5 C84.12 91.53 83.37 90.02 82.5 89.2 C81.63 88.38 79 87.6 79 87.6 L21 87.6 C21 87.6 18.37 88.38 17.5 89.2 C16.63 90.02 15.88 91.53 15.8 92.5 C15.72 93.47 17 95 17 95 Z",
            "cM78 88.5 C78 88.5 79.57 87.02 79.4 86.2 C79.23 85.38 78.23 84.2 77 83.6 C75.77 83 72 82.6 72 82.6 L28 82.6 C28 82.6 24.23 83 23 83.6 C21.77 84.2 20.77 85.38 20.6 86.2 C20.43 87.02 22 88.5 22 88.5 Z",
            "cM73 83.5 C73 83.5 71.17 76.25 70.5 72 C69.83 67.75 69.17 62.33 69 58 C68.83 53.67 69.08 49 69.5 46 C69.92 43 71.5 40 71.5 40 L28.5 40 C28.5 40 30.08 43 30.5 46 C30.92 49 31.17 53.67 31 58 C30.83 62.33 30.17 67.75 29.5 72 C28.83 76.25 27 83.5 27 83.5 Z",
            "cM73 42.5 C73 42.5 75.97 41.45 76.6 40.8 C77.23 40.15 77.23 39.27 76.8 38.6 C76.37 37.93 74 36.8 74 36.8 L26 36.8 C26 36.8 23.63 37.93 23.2 38.6 C22.77 39.27 22.77 40.15 23.4 40.8 C24.03 41.45 27 42.5 27 42.5 Z",
            "cM22.4 38 L21.6 23 L32.8 23 L32.8 29.6 L44.4 29.6 L44.4 23 L55.6 23 L55.6 29.6 L67.2 29.6 L67.2 23 L78.4 23 L77.6 38 Z",
            "xM22.2 31.5 L77.8 31.5"},
            {"cM83 95 C83 95 84.28 93.47 84.2 92.5 C84.12 91.53 83.37 90.02 82.5 89.2 C81.63 88.38 79 87.6 79 87.6 L21 87.6 C21 87.6 18.37 88.38 17.5 89.2 C16.63 90.02 15.88 91.53 15.8 92.5 C15.72 93.47 17 95 17 95 Z",
            "cM78 88.5 C78 88.5 79.57 87.02 79.4 86.2 C79.23 85.38 78.23 84.2 77 83.6 C75.77 83 72 82.6 72 82.6 L28 82.6 C28 82.6 24.23 83 23 83.6 C21.77 84.2 20.77 85.38 20.6 86.2 C20.43 87.02 22 88.5 22 88.5 Z",
            "cM72 83.5 C72 83.5 68.57 78.25 67 75 C65.43 71.75 63.73 67.67 62.6 64 C61.47 60.33 60.67 55.83 60.2 53 C59.73 50.17 59.8 47 59.8 47 L40.2 47 C40.2 47 40.27 50.17 39.8 53 C39.33 55.83 38.53 60.33 37.4 64 C36.27 67.67 34.57 71.75 33 75 C31.43 78.25 28 83.5 28 83.5 Z",
            "cM64.5 50 C64.5 50 68.08 48.9 68.8 48.2 C69.52 47.5 69.47 46.5 68.8 45.8 C68.13 45.1 64.8 44 64.8 44 L35.2 44 C35.2 44 31.87 45.1 31.2 45.8 C30.53 46.5 30.48 47.5 31.2 48.2 C31.92 48.9 35.5 50 35.5 50 Z",
            "cM62.5 45 C62.5 45 64.98 44 65.4 43.4 C65.82 42.8 65.73 41.9 65 41.4 C64.27 40.9 61 40.4 61 40.4 L39 40.4 C39 40.4 35.73 40.9 35 41.4 C34.27 41.9 34.18 42.8 34.6 43.4 C35.02 44 37.5 45 37.5 45 Z",
            "cM38.6 42 C37.2 37 34.5 32 29.6 25.2 L28.2 20 L34.2 26.6 L39.6 19 L44.8 26.4 L50 17.2 L55.2 26.4 L60.4 19 L65.8 26.6 L71.8 20 L70.4 25.2 C65.5 32 62.8 37 61.4 42 Z",
            "sM31.3 18.4 C31.3 20.11 29.91 21.5 28.2 21.5 C26.49 21.5 25.1 20.11 25.1 18.4 C25.1 16.69 26.49 15.3 28.2 15.3 C29.91 15.3 31.3 16.69 31.3 18.4 Z",
            "sM42.8 16.6 C42.8 18.37 41.37 19.8 39.6 19.8 C37.83 19.8 36.4 18.37 36.4 16.6 C36.4 14.83 37.83 13.4 39.6 13.4 C41.37 13.4 42.8 14.83 42.8 16.6 Z",
            "sM63.6 16.6 C63.6 18.37 62.17 19.8 60.4 19.8 C58.63 19.8 57.2 18.37 57.2 16.6 C57.2 14.83 58.63 13.4 60.4 13.4 C62.17 13.4 63.6 14.83 63.6 16.6 Z",
            "sM74.9 18.4 C74.9 20.11 73.51 21.5 71.8 21.5 C70.09 21.5 68.7 20.11 68.7 18.4 C68.7 16.69 70.09 15.3 71.8 15.3 C73.51 15.3 74.9 16.69 74.9 18.4 Z",
            "sM54.4 13.4 C54.4 15.83 52.43 17.8 50 17.8 C47.57 17.8 45.6 15.83 45.6 13.4 C45.6 10.97 47.57 9 50 9 C52.43 9 54.4 10.97 54.4 13.4 Z"},
            {"cM84 95 C84 95 85.28 93.47 85.2 92.5 C85.12 91.53 84.37 90.02 83.5 89.2 C82.63 88.38 80 87.6 80 87.6 L20 87.6 C20 87.6 17.37 88.38 16.5 89.2 C15.63 90.02 14.88 91.53 14.8 92.5 C14.72 93.47 16 95 16 95 Z",
            "cM79 88.5 C79 88.5 80.57 87.02 80.4 86.2 C80.23 85.38 79.23 84.2 78 83.6 C76.77 83 73 82.6 73 82.6 L27 82.6 C27 82.6 23.23 83 22 83.6 C20.77 84.2 19.77 85.38 19.6 86.2 C19.43 87.02 21 88.5 21 88.5 Z",
            "cM73 83.5 C73 83.5 69.57 78.25 68 75 C66.43 71.75 64.77 67.67 63.6 64 C62.43 60.33 61.5 56 61 53 C60.5 50 60.6 46 60.6 46 L39.4 46 C39.4 46 39.5 50 39 53 C38.5 56 37.57 60.33 36.4 64 C35.23 67.67 33.57 71.75 32 75 C30.43 78.25 27 83.5 27 83.5 Z",
            "cM65.5 49 C65.5 49 69.08 47.9 69.8 47.2 C70.52 46.5 70.5 45.5 69.8 44.8 C69.1 44.1 65.6 43 65.6 43 L34.4 43 C34.4 43 30.9 44.1 30.2 44.8 C29.5 45.5 29.48 46.5 30.2 47.2 C30.92 47.9 34.5 49 34.5 49 Z",
            "cM63 44 C63 44 65.57 43 66 42.4 C66.43 41.8 66.33 40.9 65.6 40.4 C64.87 39.9 61.6 39.4 61.6 39.4 L38.4 39.4 C38.4 39.4 35.13 39.9 34.4 40.4 C33.67 40.9 33.57 41.8 34 42.4 C34.43 43 37 44 37 44 Z",
            "cM62 41 C62 41 62.87 37.08 63.8 35 C64.73 32.92 66.47 30.43 67.6 28.5 C68.73 26.57 70.17 24.65 70.6 23.4 C71.03 22.15 70.88 21.63 70.2 21 C69.52 20.37 66.5 19.6 66.5 19.6 L33.5 19.6 C33.5 19.6 30.48 20.37 29.8 21 C29.12 21.63 28.97 22.15 29.4 23.4 C29.83 24.65 31.27 26.57 32.4 28.5 C33.53 30.43 35.27 32.92 36.2 35 C37.13 37.08 38 41 38 41 Z",
            "cM67 21 C67 21 65 18.7 63.4 17.8 C61.8 16.9 59.63 16.07 57.4 15.6 C55.17 15.13 50 15 50 15 C50 15 44.83 15.13 42.6 15.6 C40.37 16.07 38.2 16.9 36.6 17.8 C35 18.7 33 21 33 21 Z",
            "cM46.6 16 L46.3 10.6 L41.4 11.1 L40.8 3.6 L46.3 4.2 L46.6 -0.4 L53.4 -0.4 L53.7 4.2 L59.2 3.6 L58.6 11.1 L53.7 10.6 L53.4 16 Z"}};
    /**
     * Level names indexed by level - 1. Visible in the package.
     */
    static final String[] LEVEL_ITEMS = { "Easy", "Medium", "Hard" };
    /**
     * Subtitles for the level sheet. They describe the THINK_MS budgets of 500, 1200 and 2500 ms.
     */
    private static final String[] LEVEL_VALUES = { "About 0.5 s", "About 1.2 s", "Up to 2.5 s" };
    /**
     * Indexed 1 when White is to move and 0 otherwise.
     */
    static final String[] TURN_TEXT = { "Black to move", "White to move" };
    /**
     * Piece type codes run 1 to 6 in the order of "pnbrqk", so these are the four promotion
     * choices in the order the sheet shows them.
     */
    static final int[] PROMO_TYPES = { 5, 4, 3, 2 }; // queen, rook, bishop, knight
    /**
     * Label of the style button in the control row.
     */
    private static final String[] STYLE_NAMES_SHORT = { "Porcelain", "Marble", "Midnight", "Mono" };

    /**
     * Live game state. Only the main thread touches it; each search works on its own Engine loaded
     * from the move string.
     */
    private final Engine engine = new Engine();
    /**
     * Snapshot from engine.board(), replaced by refreshGame. Index 0 is a1. The sign gives the
     * side (positive is White) and the absolute value is the type, 1 to 6.
     */
    private int[] board = new int[64];

    // Engine runs here so think time never stalls the UI. The gen counter lets a result that
    // outlived a newer game, an undo, or shutdown quietly disappear.
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so searches run one at a time in submission order. shutdown() stops it with
     * shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Cleared by shutdown so deliver ignores any reply still queued on the handler.
     */
    private boolean alive = true;
    /**
     * Set by resumed and paused. frameMs returns 0 while this is false, even during an animation.
     */
    private boolean running = true;
    /**
     * Raised by each search, new game, undo and shutdown. deliver applies a reply only if the
     * generation it carries still matches.
     */
    private int searchGen;
    /**
     * True from startComputer until deliver, newGame or doUndo clears it. It blocks square taps
     * and keeps frames coming so the pulsing dots move.
     */
    private boolean thinking;

    /**
     * Saved as "mode" 1 for pass and play and 0 for play against the computer.
     */
    private boolean twoPlayer;
    private boolean humanWhite = true;   // solo play is always as white
    private int level = 2;               // 1 easy, 2 medium, 3 hard
    private int style = STYLE_DEFAULT;

    private int selected = -1;           // square whose moves are spread across the board
    /**
     * Filled by select from the legal moves of the selected square: a destination, whether it
     * takes a piece (ring instead of dot), and whether it opens the promotion sheet.
     */
    private final boolean[] target = new boolean[64];
    private final boolean[] targetCap = new boolean[64];
    private final boolean[] targetPromo = new boolean[64];
    /**
     * Squares that get the last-move glow, or -1 when no move has been made. They are restored
     * from engine.lastMove on load and after undo.
     */
    private int lastFrom = -1, lastTo = -1;
    /**
     * King square of the side to move while it is in check, otherwise -1. refreshGame sets it.
     */
    private int checkSq = -1;
    /**
     * Engine status. 0 means the game goes on. endText reads 1 as checkmate, 2 as stalemate, 3 as
     * the fifty-move rule, 4 as repetition and anything else as insufficient material.
     */
    private int status;
    private boolean gameOver;

    // -- animation that shows what actually happened ------------------------------------
    // Every completed move slides its piece across, a captured piece shatters, and a castle
    // carries the rook along.
    private boolean moveAnim;
    /**
     * Uptime at which the slide began; progress is measured from it.
     */
    private long animStart;
    /**
     * Origin, destination and the moved piece's value taken from the board before the move, so a
     * promoted pawn still slides as a pawn.
     */
    private int animFrom, animTo, animPiece;
    private float moveLift;              // lift the mover still had when the slide began
    private int capPiece, capSq = -1;    // piece taken on capSq (or through a passing pawn)
    private int rookFrom = -1, rookTo = -1; // -1 when this move was not a castle
    private boolean capShattered;        // the capture shatter has already started for this move

    // The lifted piece under the finger. liftSq stays set while the piece hovers and clears once
    // the spring settles back at zero.
    private int liftSq = -1;
    /**
     * True while the lift spring is still moving.
     */
    private boolean liftAnim;
    /**
     * Current lift (it can overshoot past 0 or 1), its velocity, and the rest point: 1 while
     * selected, 0 after release.
     */
    private float lift, liftV, liftTarget;
    /**
     * Time of the last spring step, used to get dt.
     */
    private long lastSpring;

    // Checkmate: the crack grows over the mated king, then the king shatters, then the result sheet.
    private int mateSq = -1;          // square of the mated king
    /**
     * shown() returns empty for this square, so the king's sprite is gone while its shards fly.
     */
    private int mateHidden = -1;      // square the shatter exploded out of (drawn empty)
    private int mateStage;            // 0 idle, 1 crack, 2 shatter, 3 ended
    /**
     * Uptime when the crack began; crackP measures from it.
     */
    private long crackStart;
    /**
     * Slot returned by startShatter for the king. Stage 2 ends when it is null or no longer
     * active.
     */
    private Shatter mateShatter;
    private boolean endPending;       // open the result sheet once nothing else is animating

    // Crack strokes, grown outward on the king sprite's opaque pixels; stroke i appears in step i.
    private final android.graphics.Path[] crack = new android.graphics.Path[5];

    // Two shatter slots, so a capture and the mate shatter can run side by side.
    private static final int MAX_SHARDS = 40;
    /**
     * One explosion. Triangles are stored in sprite pixel space together with the screen position
     * of the sprite's top-left corner. Paths, arrays and paints are allocated once and reused
     * every time the slot runs.
     */
    private static final class Shatter {
        /**
         * Number of spark rays in the blast.
         */
        static final int SPARKS = 18;

        /**
         * Set by startShatter. step() clears it once dur has passed since start.
         */
        boolean active;
        long start;
        long dur;
        /**
         * Screen position of the sprite's top-left corner; shard coordinates are added to it.
         */
        float originX, originY;
        /**
         * Number of triangles filled in this run, never more than MAX_SHARDS.
         */
        int shardCount;
        /**
         * The capture cut of 4 slices by 5 bands makes 40 triangles and the mate cut of 3 by 6
         * makes 36, so both fit in MAX_SHARDS.
         */
        final android.graphics.Path[] path = new android.graphics.Path[MAX_SHARDS];
        /**
         * Each triangle's centroid in sprite pixels. It is the pivot for rotation and the start
         * point of its flight.
         */
        final float[] shardCenterX = new float[MAX_SHARDS];
        final float[] shardCenterY = new float[MAX_SHARDS];
        /**
         * Launch velocity in screen pixels per millisecond.
         */
        final float[] shardVelX = new float[MAX_SHARDS];
        final float[] shardVelY = new float[MAX_SHARDS];
        /**
         * Spin rate in degrees per millisecond, since canvas.rotate takes degrees.
         */
        final float[] rot = new float[MAX_SHARDS];
        /**
         * fill and edge are given the same BitmapShader of the sprite, so each triangle shows the
         * pixels it covered.
         */
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The blast drawn under the shards: a flash, a ring and a table of spark rays.
        float blastX, blastY, blastRadius;
        /**
         * Per-ray direction in radians, reach in pixels, and trail length as a fraction of the
         * reach.
         */
        final float[] sparkAngle = new float[SPARKS];
        final float[] sparkSpeed = new float[SPARKS];
        final float[] sparkLength = new float[SPARKS];
        final Paint flash = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint spark = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Creates every path once and sets the stroke styles. The edge filter multiplies by white
         * and adds a fixed amount to each channel.
         */
        Shatter() {
            for (int i = 0; i < path.length; i++) path[i] = new android.graphics.Path();
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeJoin(Paint.Join.ROUND);
            // Lightens the texture along each fragment's outline.
            edge.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x00707070));
            ring.setStyle(Paint.Style.STROKE);
            spark.setStyle(Paint.Style.STROKE);
            spark.setStrokeCap(Paint.Cap.ROUND);
        }
    }
    /**
     * The two slots startShatter picks from.
     */
    private final Shatter[] shatters = { new Shatter(), new Shatter() };
    /**
     * Shared random source for shatter cuts, velocities, sparks and crack shapes.
     */
    private final java.util.Random fx = new java.util.Random();

    private int overlay;             // 0 none, 1 players, 2 level, 3 style, 4 promotion, 5 over
    /**
     * Start of the 170 ms fade-in that drawOverlay and overlayAnim both measure.
     */
    private long overlayStart;
    /**
     * Destination of the pending promotion, or -1. closeOverlay resets it.
     */
    private int promoTo = -1;
    /**
     * Result text from endText, shown on the banner and on the result sheet.
     */
    private String endTitle = "", endSub = "";

    private int[] capByWhite = new int[0];   // captures White made, shown on White's strip
    private int[] capByBlack = new int[0];
    private String whiteLead, blackLead;     // material lead, drawn at the right of the leading side's strip

    /**
     * Square size in pixels. It is -1 until the first drawTab, and maybeOpenEnd waits until it is
     * positive.
     */
    private int sqPx = -1;
    /**
     * Board origin and side length, stored so that taps, shatter origins and crack placement use
     * the same layout as drawing.
     */
    private int bx, by, boardPx;
    /**
     * sqPx / 119, so art sizes given in reference pixels grow and shrink with the board.
     */
    private float scale = 1f;

    private final Bitmap[] shadowBmp = new Bitmap[2];     // white, black
    // Board sprites per side and type; index 1 is the knight facing the other way.
    private final Bitmap[][][] pieceBmp = new Bitmap[2][7][2];
    private final float[][] pieceAnchor = new float[2][7];          // foot row, from the sprite's top
    private final RectF[][][] pieceBounds = new RectF[2][7][2];     // opaque extent, source pixels
    // Icons for the capture strips and the promotion sheet, rebuilt per style.
    private final Bitmap[][] pieceIcon = new Bitmap[2][7];
    /**
     * Style and square size the current art was built for. -1 forces buildArt on the next frame.
     */
    private int builtStyle = -1, builtSize = -1;
    // Shared paints and rects, so drawing a frame allocates none.
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint squarePaint = new Paint();
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint crackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF scratchRect = new RectF();
    private final RectF pieceRect = new RectF();
    private final RectF shadowRect = new RectF();
    private final android.graphics.Path clipPath = new android.graphics.Path();
    /**
     * Width the banner gradient was built for; a new width rebuilds it.
     */
    private float bannerGlowW = -1f;
    /**
     * One tap handler per square, handed to tap() each frame.
     */
    private final Runnable[] sqTap = new Runnable[64];
    /**
     * Built lazily and cleared when the size or style changes, so they match the current sqPx.
     */
    private Shader bannerGlow, checkGlow;
    /**
     * Last-move glow, move dot and capture ring, rebuilt by buildMarks.
     */
    private Bitmap glowBmp, dotBmp, ringBmp;

    /**
     * The "chess" preference file, holding moves, level, style, mode and ver.
     */
    private final SharedPreferences prefs;

    /**
     * Restores the saved game and settings. Then it either queues the result flow for a finished
     * game or starts the computer if it is to move.
     */
    public ChessPhoneView(Context context, int size) {
        super(context, "Chess", size);
        crackPaint.setStyle(Paint.Style.STROKE);
        crackPaint.setStrokeCap(Paint.Cap.ROUND);
        crackPaint.setStrokeJoin(Paint.Join.ROUND);
        for (int i = 0; i < crack.length; i++) crack[i] = new android.graphics.Path();
        // One runnable per square, made once, so drawing allocates no tap handlers.
        for (int i = 0; i < 64; i++) {
            final int sq = i;
            sqTap[i] = new Runnable() { @Override public void run() { onTapSquare(sq); } };
        }
        prefs = context.getSharedPreferences("chess", Context.MODE_PRIVATE);
        // Mode 1 is pass and play; anything else is play against the computer.
        twoPlayer = prefs.getInt("mode", 0) == 1;
        // Clamped to 1..3 so that LEVEL_ITEMS[level - 1] and THINK_MS[level] stay in range.
        level = clamp(prefs.getInt("level", 2), 1, 3);
        // Missing version reads as 0, which counts as older than PREFS_VERSION.
        int saved = prefs.getInt("ver", 0);
        // Preferences from before version 2 fall back to the default style.
        style = saved < PREFS_VERSION ? STYLE_DEFAULT : clamp(prefs.getInt("style", STYLE_DEFAULT), 0, 3);
        if (saved < PREFS_VERSION) prefs.edit().putInt("ver", PREFS_VERSION).putInt("style", style).apply();
        // Solo play is fixed to White no matter what was saved.
        humanWhite = true;
        // A game that ended while away resumes at its finished position and the result sheet opens.
        engine.load(prefs.getString("moves", ""));
        // null when the move list is empty, so the last-move glow stays off.
        int[] last = engine.lastMove();
        if (last != null) { lastFrom = last[0]; lastTo = last[1]; }
        // Fills board, status, gameOver and the strips from the loaded moves.
        refreshGame();
        // Stage 3 skips the crack, so maybeOpenEnd goes straight to openEnd. Because sqPx is still
        // -1 here, endPending holds until drawTab's first layout.
        if (gameOver) { endPending = true; mateStage = 3; }
        else if (!humanTurn()) startComputer();
    }

    /**
     * Writes the full move list and settings asynchronously through apply(). Called after every
     * move, new game, undo, style change, pause and shutdown.
     */
    public void save() {
        prefs.edit().putString("moves", engine.moves()).putInt("level", level).putInt("style", style)
                .putInt("mode", twoPlayer ? 1 : 0).putInt("ver", PREFS_VERSION).apply();
    }

    /**
     * Resuming only restarts frames; any search keeps its generation and can still deliver.
     */
    public void resumed() { running = true; invalidate(); }
    /**
     * Pausing stops frames and persists the game.
     */
    public void paused() { running = false; save(); }
    /**
     * The generation bump and alive flag come before the callbacks are removed, so a reply that is
     * already running cannot apply a move afterwards.
     */
    public void shutdown() { alive = false; searchGen++; save(); ui.removeCallbacksAndMessages(null); worker.shutdownNow(); }
    /**
     * In pass and play it names the side to move; in solo it names the level.
     */
    @Override protected String subtitle() { return twoPlayer ? "Two players · " + TURN_TEXT[engine.whiteToMove() ? 1 : 0] : "You play white · " + LEVEL_ITEMS[level - 1]; }

    /**
     * Returns 16 ms while the view is running and something animates, otherwise 0.
     */
    @Override protected int frameMs() { return running && animating() ? 16 : 0; }
    /**
     * Back closes an open sheet first, then drops the selection. Returning false leaves the key to
     * the shell.
     */
    @Override public boolean back() {
        if (overlay != OV_NONE) { closeOverlay(); return true; }
        if (selected >= 0) { clearSelection(); invalidate(); return true; }
        return false;
    }

    /**
     * thinking counts as animating so the banner's dots keep pulsing. The crack and king-shatter
     * stages count even before their shatter slot is active.
     */
    private boolean animating() {
        return moveAnim || liftAnim || thinking || overlayAnim() || mateStage == 1
                || mateStage == 2 || shatters[0].active || shatters[1].active;
    }
    /**
     * True during the 170 ms fade that drawOverlay draws.
     */
    private boolean overlayAnim() { return overlay != OV_NONE && SystemClock.uptimeMillis() - overlayStart < 170; }

    // -- drawing -----------------------------------------------------------------------

    @Override
    protected float drawTab(Canvas canvas, int tab, float x, float y, float w) {
        // Advances the animation state before anything is drawn, so this frame shows the same time
        // everywhere. It then lays out the banner, Black's strip, the board, White's strip and the
        // controls from top to bottom, and returns the bottom y.
        long now = SystemClock.uptimeMillis();
        step(now);

        // The square size is the width over 8, rounded down. For example, w 952 gives 119 px and
        // scale 1.0, and w 500 gives 62 px and scale about 0.521.
        int px = (int) (w / 8f);
        if (px < 1) px = 1;
        if (px != sqPx) {
            sqPx = px;
            scale = px / 119f;
            // Forces the art and the check glow to be rebuilt at the new square size.
            builtSize = -1;
            checkGlow = null;
            maybeOpenEnd(); // the first layout releases a result held back until the board had a size
        }
        // Art is rebuilt whenever the style or the square size changes.
        if (builtStyle != style || builtSize != sqPx) { buildArt(); builtStyle = style; builtSize = sqPx; }
        if (checkGlow == null) {
            checkGlow = new RadialGradient(0, 0, sqPx * 0.62f,
                    new int[] { 0xA6FF3355, 0x4DFF3355, 0x00FF3355 },
                    new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP);
        }

        // The board is centred in the width. The remainder from rounding is split on both sides: w
        // 500 gives a 496 px board and bx = x + 2.
        boardPx = sqPx * 8;
        bx = (int) (x + (w - boardPx) / 2f);
        // turnBanner returns its bottom edge; the strips follow 10 dp below it.
        y = turnBanner(canvas, x, y, w) + dp * 10;

        y = sideStrip(canvas, x, y, w, false); // Black's strip above the board
        y += dp * 8;
        by = (int) y;
        // by is set just before, because drawBoard, taps, shatters and cracks all place things
        // from bx and by.
        drawBoard(canvas, now);
        y += boardPx + dp * 10;

        y = sideStrip(canvas, x, y, w, true);
        y += dp * 12;
        // The controls row's bottom becomes the height this tab used.
        return controls(canvas, x, y, w);
    }

    /**
     * Advances the slide, spring, shatter slots and mate stages from the frame time. It changes
     * only state; nothing is drawn here.
     */
    private void step(long now) {
        if (moveAnim) {
            float t = (now - animStart) / (float) ANIM_MS;
            // The captured piece shatters once the mover is most of the way there.
            if (capPiece != 0 && !capShattered && t >= 0.6f) {
                // A 4×5 grid gives 40 shards at power 1.6, lasting CAPTURE_MS.
                startShatter(capPiece, capSq, 4, 5, 1.6f, CAPTURE_MS);
                capShattered = true;
            }
            // The slide ends on the first frame at or past ANIM_MS, so its length depends on frame
            // timing as well as ANIM_MS.
            if (t >= 1f) finishMoveAnim();
        }
        if (liftAnim) stepSpring(now);
        // A slot turns inactive on the first step after its duration, which lets the next
        // startShatter reuse it.
        for (Shatter sh : shatters) if (sh.active && now - sh.start >= sh.dur) sh.active = false;

        // The crack grows over CRACK_MS, then the king shatters; when that is over the game ends.
        if (mateStage == 1 && now - crackStart >= CRACK_MS) {
            mateStage = 2;
            // A 3×6 grid gives 36 shards at power 1.7. mateHidden hides the king's sprite, so only
            // its shards remain.
            mateShatter = startShatter(board[mateSq], mateSq, 3, 6, 1.7f, MATE_SHATTER_MS);
            mateHidden = mateSq;
        }
        // A null slot means startShatter refused, and the stage then ends in the same step.
        if (mateStage == 2 && (mateShatter == null || !mateShatter.active)) {
            mateStage = 3;
            mateShatter = null;
            maybeOpenEnd();
        }
    }

    /**
     * A damped spring with k 170 and damping 14. Its natural frequency is about 13 rad/s and its
     * damping ratio about 0.54, so the piece overshoots a little before it settles. dt is capped
     * at 50 ms so a long pause between frames cannot push it far off.
     */
    private void stepSpring(long now) {
        float dt = Math.min(0.05f, (now - lastSpring) / 1000f);
        lastSpring = now;
        final float k = 170f, dampC = 14f;
        // Semi-implicit Euler: velocity first, then position.
        liftV += (k * (liftTarget - lift) - dampC * liftV) * dt;
        lift += liftV * dt;
        // Settles only when both the distance to the target and the velocity are tiny, then snaps
        // exactly to the target.
        if (Math.abs(liftTarget - lift) < 0.003f && Math.abs(liftV) < 0.02f) {
            lift = liftTarget;
            liftV = 0;
            liftAnim = false;
            // liftSq is kept while the piece sinks and is cleared only once it rests at 0.
            if (lift == 0) liftSq = -1;
        }
    }

    /**
     * In pass and play every turn is human. In solo play it compares the side to move with the
     * human's colour.
     */
    private boolean humanTurn() {
        return twoPlayer || engine.whiteToMove() == humanWhite;
    }

    /**
     * Copies the engine's board, status, check square, captures and material lead into fields for
     * drawing. It also fills the result text when the game has ended.
     */
    private void refreshGame() {
        board = engine.board();
        status = engine.status();
        gameOver = status != 0;
        // When the game is live again, for example after undo, any mate state is cleared.
        if (!gameOver) { mateStage = 0; mateSq = -1; mateHidden = -1; }
        // Only the side to move can be in check, so its king gets the red glow.
        checkSq = engine.inCheck() ? engine.kingSquare(engine.whiteToMove()) : -1;

        capByWhite = sortedCaps(engine.captured(true));
        capByBlack = sortedCaps(engine.captured(false));
        // The sign of the material balance picks the strip: +3 shows "+3" on White's strip, and -2
        // shows "+2" on Black's.
        int lead = engine.material();
        whiteLead = lead > 0 ? "+" + lead : null;
        blackLead = lead < 0 ? "+" + (-lead) : null;

        if (gameOver) { String[] end = endText(status, twoPlayer, engine); endTitle = end[0]; endSub = end[1]; }
    }

    /** The result sheet's title and line for a finished game; the TV app words its result the same. */
    static String[] endText(int status, boolean twoPlayer, Engine engine) {
        String endTitle, endSub;
        // Credit the mate to whoever delivered it: Black to move means White's move just mated.
        boolean whiteWon = !engine.whiteToMove();
        // Plies are turned into full moves rounded up. A four-ply mate gives (4 + 1) / 2 = 2
        // moves, and a five-ply mate gives 3.
        int moves = (engine.moveCount() + 1) / 2;
        // Status codes as in refreshGame. Every status other than 1 to 4 takes the
        // insufficient-material wording.
        switch (status) {
            case 1: // checkmate
                endTitle = twoPlayer ? whiteWon ? "Checkmate — White wins" : "Checkmate — Black wins"
                        : whiteWon ? "Checkmate — you win" : "Checkmate — the computer wins";
                endSub = (whiteWon ? "White" : "Black") + " wins in " + moves + (moves == 1 ? " move" : " moves");
                break;
            case 2: endTitle = "Stalemate"; endSub = "No legal moves left — the game is drawn"; break;
            case 3: endTitle = "Draw by the fifty-move rule"; endSub = "Fifty moves without a capture or a pawn move"; break;
            case 4: endTitle = "Draw by repetition"; endSub = "The same position came up three times"; break;
            default: endTitle = "Draw — insufficient material"; endSub = "Neither side can force checkmate"; break;
        }
        return new String[]{ endTitle, endSub };
    }

    /**
     * Sorts the given list in place from high to low and copies it into an int array, so higher
     * values come first in the strip.
     */
    private static int[] sortedCaps(java.util.List<Integer> caps) {
        java.util.Collections.sort(caps, java.util.Collections.reverseOrder());
        int[] out = new int[caps.size()];
        for (int i = 0; i < out.length; i++) out[i] = caps.get(i);
        return out;
    }

    /**
     * Unmarks every target. A lifted piece keeps liftSq and springs back to 0 instead of dropping
     * at once.
     */
    private void clearSelection() {
        selected = -1;
        for (int i = 0; i < 64; i++) target[i] = targetCap[i] = targetPromo[i] = false;
        if (liftSq >= 0) { liftTarget = 0; liftAnim = true; lastSpring = SystemClock.uptimeMillis(); }
    }

    /**
     * Returns false and leaves any current selection untouched when the square has no legal moves.
     */
    private boolean select(int sq) {
        // In each move array, index 1 is the destination and a non-zero index 2 marks a promotion.
        java.util.List<int[]> moves = engine.legalMovesFrom(sq);
        if (moves.isEmpty()) return false;
        clearSelection();
        selected = sq;
        for (int[] m : moves) {
            target[m[1]] = true;
            // A plain capture lands on an occupied square; en passant lands on an empty one, so it
            // needs the pawn-moving-diagonally test.
            if (board[m[1]] != 0 || (Math.abs(board[sq]) == 1 && (m[1] & 7) != (sq & 7))) targetCap[m[1]] = true;
            if (m[2] != 0) targetPromo[m[1]] = true;
        }
        // The lift starts at rest at 0 and springs toward 1.
        liftSq = sq;
        lift = 0;
        liftV = 0;
        liftTarget = 1;
        liftAnim = true;
        lastSpring = SystemClock.uptimeMillis();
        invalidate();
        return true;
    }

    /**
     * Makes a move on the engine and sets up its animation. It returns false and changes nothing
     * when the engine refuses the move. After the move it saves, and then either queues the end of
     * the game or starts the computer's reply.
     */
    private boolean applyMove(int from, int to, int promotion) {
        // The pre-move board is kept because refreshGame replaces board. The moved piece, the
        // captured piece and the en passant victim are read from this copy.
        int[] before = board;
        if (!engine.make(from, to, promotion)) return false;

        // The lifted height is carried into the slide only if this piece was the lifted one, so a
        // computer move starts at 0.
        moveLift = liftSq == from ? Math.max(0, lift) : 0;
        liftSq = -1;
        lift = 0; liftV = 0; liftAnim = false;
        // liftSq is cleared first, so clearSelection starts no spring on the square being left.
        clearSelection();

        animPiece = before[from];
        animFrom = from;
        animTo = to;
        capPiece = 0;
        capSq = -1;
        rookFrom = rookTo = -1;
        capShattered = false;

        int onTarget = before[to];
        // An occupied destination is a normal capture. A pawn changing file onto an empty square
        // is en passant.
        if (onTarget != 0) { capPiece = onTarget; capSq = to; }
        else if (Math.abs(animPiece) == 1 && (from & 7) != (to & 7)) {
            // En passant: the captured pawn stands behind the target square.
            capSq = animPiece > 0 ? to - 8 : to + 8;
            capPiece = before[capSq];
        }
        // A king moving two files is castling. From e1 (4) to g1 (6) the rook goes from h1 (7) to
        // f1 (5); to c1 (2) it goes from a1 (0) to d1 (3).
        if (Math.abs(animPiece) == 6 && Math.abs(to - from) == 2) {
            boolean kingSide = (to & 7) == 6;
            rookFrom = (from & ~7) + (kingSide ? 7 : 0);
            rookTo = (from & ~7) + (kingSide ? 5 : 3);
        }
        lastFrom = from;
        lastTo = to;
        // Called only after the capture and rook data were read from the pre-move snapshot.
        refreshGame();

        animStart = SystemClock.uptimeMillis();
        moveAnim = true;
        // Saved after every move, so a restart resumes at this position.
        save();
        // The result is not opened now; finishMoveAnim hands it to maybeOpenEnd once the slide has
        // landed.
        if (gameOver) endPending = true;
        else if (!humanTurn()) startComputer();
        invalidate();
        return true;
    }

    // The slide ends: the piece settles on its square and the end of the game may follow.
    private void finishMoveAnim() {
        // If no frame landed past the threshold, start the capture shatter now.
        if (capPiece != 0 && !capShattered) {
            startShatter(capPiece, capSq, 4, 5, 1.6f, CAPTURE_MS);
            capShattered = true;
        }
        // Clears the slide's capture and rook data, so shown() goes back to drawing the engine
        // board as it is.
        moveAnim = false;
        moveLift = 0;
        capPiece = 0;
        capSq = -1;
        rookFrom = rookTo = -1;
        // Lets a pending end of game start now that the slide has finished.
        maybeOpenEnd();
    }

    /**
     * Starts the result flow only when an end is pending, no slide runs, no sheet is open and the
     * board has a size. Checkmate first starts the crack, and step() calls this again after the
     * shatter; other results open the sheet directly. closeOverlay and the first layout call it
     * too.
     */
    private void maybeOpenEnd() {
        if (!endPending || moveAnim || overlay != OV_NONE || sqPx <= 0) return;
        if (status == 1 && mateStage == 0) {
            // Checkmate: crack the mated king before the result sheet.
            startCrack(engine.kingSquare(engine.whiteToMove()));
            return;
        }
        // Waits while the crack or the king shatter is still running.
        if (mateStage == 1 || mateStage == 2) return;
        openEnd();
    }

    // -- engine -------------------------------------------------------------------------

    private void startComputer() {
        // Does nothing when the game is over or a human is to move.
        if (gameOver || humanTurn()) return;
        thinking = true;
        // Generation taken for this search; deliver drops the reply if any later action has raised
        // searchGen.
        final int gen = ++searchGen;
        // The worker gets the move string and replays it into its own Engine, so it never reads
        // the live engine.
        final String line = engine.moves();
        final int searchLevel = level;
        // Budget for the current level: 500, 1200 or 2500 ms.
        final long budget = THINK_MS[level];
        // Show the thinking state for at least 400 ms after the slide, so the reply never
        // lands instantly.
        final long started = SystemClock.uptimeMillis();
        // Example: during a slide the minimum is 400 + 220 = 620 ms. A 300 ms search is then held
        // back another 320 ms.
        final long minAfter = MIN_REPLY_MS + (moveAnim ? ANIM_MS : 0);
        try {
            worker.execute(new Runnable() {
                @Override public void run() {
                    Engine search = new Engine();
                    search.load(line);
                    final int[] best = search.search(searchLevel, budget);
                    // Time still owed after the search, or 0 when the search was already slower
                    // than the minimum.
                    long held = Math.max(0, minAfter - (SystemClock.uptimeMillis() - started));
                    ui.postDelayed(new Runnable() {
                        @Override public void run() { deliver(gen, best); }
                    }, held);
                }
            });
        } catch (Exception e) {
            // A rejected task must not leave the board locked in the thinking state.
            thinking = false;
        }
        invalidate();
    }

    /**
     * Runs on the main thread. A reply after shutdown or from an outdated generation is dropped.
     * If there is no move or the engine refuses it, the view is refreshed and redrawn without a
     * move.
     */
    private void deliver(int gen, int[] best) {
        if (!alive || gen != searchGen) return;
        thinking = false;
        if (best == null || !applyMove(best[0], best[1], best[2])) {
            refreshGame();
            invalidate();
        }
    }

    /**
     * Starts a fresh game in the chosen mode. The generation bump drops any pending search reply.
     * Level and style stay as they are.
     */
    private void newGame(boolean two) {
        searchGen++;
        thinking = false;
        twoPlayer = two;
        humanWhite = true;
        engine.reset();
        moveAnim = false;
        capPiece = 0;
        capSq = -1;
        rookFrom = rookTo = -1;
        clearSelection();
        resetEffects();
        lastFrom = lastTo = -1;
        endPending = false;
        refreshGame();
        save();
        if (!humanTurn()) startComputer();
        invalidate();
    }

    /**
     * Takes back moves and restarts the computer if it is then to move. It also cancels a running
     * search and any slide or effects.
     */
    private void doUndo() {
        // One ply in pass and play or while the computer is to move; otherwise two, so it is
        // your turn again.
        int plies = twoPlayer || !humanTurn() ? 1 : 2;
        if (engine.moveCount() < plies) { toast("Nothing to undo"); return; }
        // Raising the generation makes the in-flight search's reply vanish in deliver.
        if (thinking) { searchGen++; thinking = false; }
        if (moveAnim) { moveAnim = false; capPiece = 0; capSq = -1; rookFrom = rookTo = -1; }
        for (int i = 0; i < plies; i++) engine.undo();
        clearSelection();
        resetEffects();
        endPending = false;
        int[] last = engine.lastMove();
        // Without any moves left, the last-move glow turns off.
        if (last != null) { lastFrom = last[0]; lastTo = last[1]; } else { lastFrom = lastTo = -1; }
        refreshGame();
        save();
        // After undoing one ply in solo play the computer may be to move, so a new search starts.
        if (!gameOver && !humanTurn()) startComputer();
        invalidate();
    }

    /**
     * Stops the lift, both shatter slots and the mate stages at once, without easing them out.
     */
    private void resetEffects() {
        liftSq = -1; lift = 0; liftV = 0; liftAnim = false; moveLift = 0;
        for (Shatter sh : shatters) sh.active = false;
        mateShatter = null;
        mateStage = 0; mateSq = -1; mateHidden = -1;
    }

    /**
     * Ignores a repeat of the current style. builtStyle -1 and a null checkGlow make the next
     * frame rebuild all art for the new style.
     */
    private void setStyle(int s) {
        if (s == style) return;
        style = clamp(s, 0, 3);
        builtStyle = -1;
        checkGlow = null;
        save();
        invalidate();
    }

    // -- input --------------------------------------------------------------------------

    private void onTapSquare(int sq) {
        // After the game ends, any square tap reopens the result sheet.
        if (gameOver) { openEnd(); return; }
        // The board registers no square taps during a slide anyway (see drawBoardLayer). This
        // guard covers any tap still delivered.
        if (moveAnim) return;
        if (!humanTurn() || thinking) { toast("The computer is thinking"); return; }
        // 1 stands for White and 0 for Black. In solo play it is always the human's colour, not
        // the side to move.
        int whoToMove = twoPlayer ? (engine.whiteToMove() ? 1 : 0) : (humanWhite ? 1 : 0);
        int piece = board[sq];
        // A piece belongs to the mover when its sign matches: positive for White.
        boolean ours = piece != 0 && (piece > 0) == (whoToMove == 1);

        if (selected >= 0) {
            if (sq == selected) { clearSelection(); invalidate(); return; }
            if (target[sq]) {
                // The selection stays while the sheet is open, because the sheet's tap reads
                // selected as the move's origin.
                if (targetPromo[sq]) openPromo(sq);
                else applyMove(selected, sq, 0);
                return;
            }
            if (ours) { select(sq); return; } // tapping another own piece selects it instead
            clearSelection();
            toast("That move isn't legal");
            invalidate();
            return;
        }
        // With no selection, tapping your own piece selects it. If it has no moves, the message
        // tells you whether that is because of check.
        if (ours) { if (!select(sq)) toast(engine.inCheck() ? "That piece can't stop the check" : "That piece has no legal moves"); return; }

        // An empty square or an enemy piece only gets a hint toast.
        if (twoPlayer) toast(TURN_TEXT[whoToMove]);
        else if (piece != 0) toast("Pick one of your white pieces");
    }

    // -- board --------------------------------------------------------------------------

    // Square 0 is a1 and 63 is h8; screen row 0 is rank 8.
    private int colOf(int sq) { return sq & 7; }
    /**
     * Example: a1 (0) is on screen row 7 at the bottom, and h8 (63) is on row 0.
     */
    private int rowOf(int sq) { return 7 - (sq >> 3); } // 0 = row 8
    /**
     * Inverse of colOf and rowOf: col 4, row 7 gives 0 * 8 + 4 = 4, which is e1.
     */
    private int sqAt(int col, int row) { return (7 - row) * 8 + col; }

    /**
     * Draws the frame, the 64 squares clipped to a rounded board, and the coordinate labels, then
     * the layer with marks and pieces.
     */
    private void drawBoard(Canvas canvas, long now) {
        // A 7-unit frame around the board with 10-unit corners, both scaled with the square size.
        final float MARGIN = 7 * scale, RADIUS = 10 * scale;
        final boolean dark = ST_DARKUI[style];

        squarePaint.setStyle(Paint.Style.FILL);
        squarePaint.setColor(dark ? 0xFF161922 : 0xFF111319);
        scratchRect.set(bx - MARGIN, by - MARGIN, bx + boardPx + MARGIN, by + boardPx + MARGIN);
        canvas.drawRoundRect(scratchRect, RADIUS, RADIUS, squarePaint);

        // The clip is saved and restored so only the squares get rounded corners.
        canvas.save();
        clipPath.reset();
        scratchRect.set(bx, by, bx + boardPx, by + boardPx);
        clipPath.addRoundRect(scratchRect, scale * 6, scale * 6, android.graphics.Path.Direction.CW);
        canvas.clipPath(clipPath);
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // Squares where row + col is even are light, so a8 at row 0, col 0 is light.
                squarePaint.setColor(((row + col) & 1) == 0 ? ST_LIGHT[style] : ST_DARK[style]);
                canvas.drawRect(bx + col * sqPx, by + row * sqPx,
                        bx + (col + 1) * sqPx, by + (row + 1) * sqPx, squarePaint);
            }
        }
        canvas.restore();

        // File letters go in the bottom-right corner of each bottom-row square, and rank numbers
        // in the top-left of each square in the first file.
        float labelPx = 9.5f * dp;
        for (int i = 0; i < 8; i++) {
            // True when the bottom-row square of file i is light. For b1 (i 1), 8 is even, so its
            // label takes the dark colour.
            boolean darkN = ((i + 7) & 1) == 0;
            text(canvas, "" + (char) ('a' + i), bx + i * sqPx + sqPx - scale * 4, by + boardPx - scale * 4,
                    labelPx, R, labelCol(darkN), Paint.Align.RIGHT);
            // True when the first-file square on row i is light. For a8 (i 0) the label takes the
            // dark colour.
            boolean darkE = (i & 1) == 0;
            text(canvas, "" + (8 - i), bx + scale * 4, by + i * sqPx + labelPx + scale * 3,
                    labelPx, R, labelCol(darkE), Paint.Align.LEFT);
        }
        drawBoardLayer(canvas, now);
    }

    // Labels take the other square colour at 60 percent alpha.
    private int labelCol(boolean darkSq) {
        // Alpha 0x99 is 153 out of 255.
        int base = darkSq ? ST_DARK[style] : ST_LIGHT[style];
        int a = 0x99;
        return (a << 24) | (base & 0xFFFFFF);
    }

    /**
     * The piece to draw on a square from the board, with exceptions. The engine board already
     * holds the mover and the castling rook at their destinations, so those squares stay empty
     * during the slide. A captured piece, including an en passant pawn, is drawn from capPiece
     * until its shatter starts.
     */
    private int shown(int sq) {
        if (sq == mateHidden) return 0; // the shatter has taken the mated piece
        if (moveAnim) {
            if (sq == capSq && !capShattered && capPiece != 0) return capPiece;
            if (sq == animTo || sq == rookTo) return 0; // present only in the animation
        }
        return board[sq];
    }

    /**
     * Draws the marks under the pieces, then every shadow, then the pieces from the top row down,
     * then the sliding pieces, crack, shatters and move targets. Last, it registers the square
     * taps.
     */
    private void drawBoardLayer(Canvas canvas, long now) {
        boolean dark = ST_DARKUI[style];

        // Last move, check, and the selected origin layer under everything the user acts on.
        if (lastFrom >= 0 && glowBmp != null) {
            // glowBmp is one square in size and is drawn at the top-left of each square.
            canvas.drawBitmap(glowBmp, bx + colOf(lastFrom) * sqPx, by + rowOf(lastFrom) * sqPx, null);
            canvas.drawBitmap(glowBmp, bx + colOf(lastTo) * sqPx, by + rowOf(lastTo) * sqPx, null);
        }
        if (selected >= 0) fillSquare(canvas, selected, glowA(dark ? 0x59 : 0x3D));
        // The red check glow is skipped once the mated king's square is hidden by its shatter.
        if (checkSq >= 0 && checkSq != mateHidden) {
            canvas.save();
            canvas.translate(bx + colOf(checkSq) * sqPx + sqPx / 2f,
                    by + rowOf(checkSq) * sqPx + sqPx / 2f);
            glowPaint.setColor(0xFF000000);
            glowPaint.setShader(checkGlow);
            canvas.drawCircle(0, 0, sqPx * 0.62f, glowPaint);
            glowPaint.setShader(null);
            canvas.restore();
        }

        // Eased slide progress. Halfway through (110 ms), t 0.5 gives 1 - 0.125 = 0.875.
        float f = moveAnim ? ease(Math.min(1f, (now - animStart) / (float) ANIM_MS)) : 1f;
        float cy = sqPx * BASE, cx = sqPx / 2f;
        float liftPx = scale * LIFT_PX; // how far a fully lifted piece rises
        // The spring may overshoot below 0; the drawing never goes below resting height.
        float liftAmt = Math.max(0, this.lift);

        // Every contact shadow first: a piece beside a mover must never paint over the mover.
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int sq = sqAt(col, row);
                int p = shown(sq);
                if (p == 0) continue;
                // The lifted piece's shadow grows to 1.3 times its size and fades to 55 percent
                // strength at full lift.
                float a = sq == liftSq ? liftAmt : 0, grownP = 1 + 0.3f * a, hazeP = 1 - 0.45f * Math.min(1f, a);
                drawShadow(canvas, p, bx + col * sqPx + cx, by + row * sqPx + cy, grownP, hazeP);
            }
        }

        // The rook slides only during a castle, and only when the board shows it on its
        // destination.
        boolean castling = moveAnim && rookFrom >= 0 && board[rookTo] != 0;
        float travelerX = 0, travelerY = 0, rookX = 0, rookY = 0;
        if (moveAnim) {
            // The slider's foot point is interpolated between the two squares' foot points by f.
            travelerX = bx + colOf(animFrom) * sqPx + cx + (colOf(animTo) - colOf(animFrom)) * f * sqPx;
            travelerY = by + rowOf(animFrom) * sqPx + cy + (rowOf(animTo) - rowOf(animFrom)) * f * sqPx;
            // The slider's leftover lift sinks to zero as f reaches 1.
            float trLift = moveLift * (1 - f);
            drawShadow(canvas, animPiece, travelerX, travelerY, 1 + 0.3f * trLift, 1 - 0.45f * trLift);
            if (castling) {
                rookX = bx + colOf(rookFrom) * sqPx + cx + (colOf(rookTo) - colOf(rookFrom)) * f * sqPx;
                rookY = by + rowOf(rookFrom) * sqPx + cy + (rowOf(rookTo) - rowOf(rookFrom)) * f * sqPx;
                drawShadow(canvas, board[rookTo], rookX, rookY, 1, 1);
            }
        }

        // The mated king shakes harder as the crack grows.
        float shakePx = 0;
        // A sine at 0.12 rad per ms repeats about every 52 ms. Its amplitude grows with crack
        // progress up to 2.6 reference pixels.
        if (mateStage == 1) shakePx = (float) Math.sin(now * 0.12) * 2.6f * scale * crackP(now);

        // Rows are drawn from the top of the screen down, so nearer pieces overlap the heads of
        // pieces behind them.
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int sq = sqAt(col, row);
                int p = shown(sq);
                if (p == 0) continue;
                // A fully lifted piece is drawn 4.5 percent larger and higher by liftPx; only the
                // mated king shakes.
                float a = sq == liftSq ? liftAmt : 0, grownP = 1 + 0.045f * a, shakeP =
                        (mateStage == 1 && sq == mateSq) ? shakePx : 0;
                drawPieceAt(canvas, p, bx + col * sqPx + cx + shakeP, by + row * sqPx + cy - liftPx * a, col, grownP);
            }
        }

        if (moveAnim) {
            // The rook is drawn before the king, so the king ends up on top of it.
            if (castling) drawPieceAt(canvas, board[rookTo], rookX, rookY, colOf(rookTo), 1);
            // The mover sinks from its lifted height as it slides.
            float trLift = moveLift * (1 - f), trP = 1 + 0.045f * trLift;
            drawPieceAt(canvas, animPiece, travelerX, travelerY - liftPx * trLift, colOf(animTo), trP);
        }

        // The crack goes over the king and under the shatters.
        if (mateStage == 1) drawCrack(canvas, now, shakePx);
        drawShatters(canvas, now);

        // Dots and rings are drawn above the pieces, so a ring can frame a piece that may be
        // taken.
        if (selected >= 0 && dotBmp != null) {
            for (int sq = 0; sq < 64; sq++) {
                if (!target[sq]) continue;
                float sx = bx + colOf(sq) * sqPx + sqPx / 2f;
                float sy = by + rowOf(sq) * sqPx + sqPx / 2f;
                if (targetCap[sq]) canvas.drawBitmap(ringBmp, sx - ringBmp.getWidth() / 2f, sy - ringBmp.getHeight() / 2f, null);
                else canvas.drawBitmap(dotBmp, sx - dotBmp.getWidth() / 2f, sy - dotBmp.getHeight() / 2f, null);
            }
        }
        // Square taps are registered each frame, only while no sheet is open and no slide is
        // running.
        if (overlay == OV_NONE && !moveAnim) {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    int sq = sqAt(col, row);
                    tap(bx + col * sqPx, by + row * sqPx, bx + (col + 1) * sqPx, by + (row + 1) * sqPx, sqTap[sq]);
                }
            }
        }
    }

    /**
     * The square is clamped to 0..63 before its position is worked out.
     */
    private void fillSquare(Canvas canvas, int sq, int color) {
        sq = clamp(sq, 0, 63);
        float left = bx + colOf(sq) * sqPx, top = by + rowOf(sq) * sqPx;
        squarePaint.setColor(color);
        canvas.drawRect(left, top, left + sqPx, top + sqPx, squarePaint);
    }

    // Sprites are anchored by their foot row, so scaled draws grow upward from the foot. Knights on
    // the right half of the board use the mirrored sprite.
    private void drawPieceAt(Canvas canvas, int piece, float cx, float cy, int col, float grow) {
        // Side 0 is White. The type is the absolute piece value, from 1 to 6.
        int type = Math.abs(piece), side = piece > 0 ? 0 : 1;
        Bitmap bmp = pieceBmp[side][type][type == 2 && col >= 4 ? 1 : 0];
        if (bmp == null) return;
        float foot = pieceAnchor[side][type];
        float hw = bmp.getWidth() / 2f;
        // At grow 1 the bitmap is drawn unscaled, without a destination rect.
        if (grow == 1) { canvas.drawBitmap(bmp, cx - hw, cy - foot, bitmapPaint); return; }
        // Scaling happens around the foot. With foot 100, height 120 and grow 1.045, the rect
        // spans cy - 104.5 to cy + 20.9, and the foot stays at cy.
        pieceRect.set(cx - hw * grow, cy - foot * grow,
                cx + hw * grow, cy + (bmp.getHeight() - foot) * grow);
        canvas.drawBitmap(bmp, null, pieceRect, bitmapPaint);
    }

    // One of two pre-rendered contact shadows, one per side; no blur runs at frame time.
    private void drawShadow(Canvas canvas, int piece, float cx, float cy, float grow, float haze) {
        // The side's shadow is picked by the piece's sign.
        Bitmap bmp = shadowBmp[piece > 0 ? 0 : 1];
        if (bmp == null || haze <= 0) return;
        float hw = bmp.getWidth() / 2f * grow, hh = bmp.getHeight() / 2f * grow;
        shadowRect.set(cx - hw, cy - hh, cx + hw, cy + hh);
        // haze 1 is full strength; lifting lowers it to 0.55.
        shadowPaint.setAlpha(Math.round(Math.min(1f, haze) * 255));
        canvas.drawBitmap(bmp, null, shadowRect, shadowPaint);
    }

    // The shatter: the piece's opaque area is cut on a jittered grid into triangles that share one
    // texture shader of the sprite, fly outward from a point low on the body and spin under gravity.
    // Returns the slot, or null when nothing was torn.
    private Shatter startShatter(int piece, int sq, int slices, int bands, float power, long dur) {
        // Returns null for an empty square, a missing square or a board without a size.
        if (piece == 0 || sq < 0 || sqPx <= 0) return null;
        int type = Math.abs(piece), side = piece > 0 ? 0 : 1;
        // The same knight-variant rule as drawPieceAt, so the shards match the sprite that was on
        // screen.
        int variant = type == 2 && colOf(sq) >= 4 ? 1 : 0;
        Bitmap bmp = pieceBmp[side][type][variant];
        RectF opaque = pieceBounds[side][type][variant];
        if (bmp == null || opaque == null) return null;

        // Take a free slot, otherwise reuse the one that started first.
        Shatter sh = !shatters[0].active ? shatters[0] :
                !shatters[1].active ? shatters[1] :
                shatters[0].start <= shatters[1].start ? shatters[0] : shatters[1];

        // Top-left of the sprite where it stands on its square.
        sh.originX = bx + colOf(sq) * sqPx + sqPx / 2f - bmp.getWidth() / 2f;
        // With originX this matches where drawPieceAt puts the sprite at grow 1.
        sh.originY = by + rowOf(sq) * sqPx + sqPx * BASE - pieceAnchor[side][type];

        // A 4×5 cut has 5×6 = 30 grid points, 20 cells and 40 triangles.
        int columns = slices + 1, rows = bands + 1;
        float[] px = new float[columns * rows], py = new float[columns * rows];
        // The grid covers only the sprite's opaque bounds, so no shard is cut from empty margin.
        float cellW = opaque.width() / slices, bandH = opaque.height() / bands;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                float x = opaque.left + col * cellW, y = opaque.top + row * bandH;
                // Interior crossings jitter so the cut is irregular; the rim stays put.
                if (col > 0 && col < slices) x += (fx.nextFloat() - 0.5f) * cellW * 0.7f;
                if (row > 0 && row < bands) y += (fx.nextFloat() - 0.5f) * bandH * 0.7f;
                px[row * columns + col] = x;
                py[row * columns + col] = y;
            }
        }

        sh.shardCount = 0;
        // The blast point in sprite pixels: centred in width and 60 percent down the opaque
        // height.
        float cx = opaque.centerX(), cy = opaque.top + opaque.height() * 0.6f; // blast under the belly
        for (int row = 0; row < bands; row++) {
            for (int col = 0; col < slices; col++) {
                // Corners of the cell: a top-left, b top-right, c bottom-left, d bottom-right.
                int a = row * columns + col, b = a + 1, c = a + columns, d = c + 1;
                boolean flip = fx.nextBoolean(); // vary the diagonal that splits each cell
                if (flip) { shard(sh, px, py, a, b, d, cx, cy, power); shard(sh, px, py, a, d, c, cx, cy, power); }
                else { shard(sh, px, py, a, b, c, cx, cy, power); shard(sh, px, py, b, d, c, cx, cy, power); }
            }
        }

        // The shader is in sprite pixel space. Since each shard is drawn translated so its sprite
        // coordinates land in place, the texture moves with it.
        BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        sh.fill.setShader(shader);
        sh.edge.setShader(shader);
        sh.edge.setStrokeWidth(Math.max(1f, scale * 1.4f));
        // The blast sits over the lower part of the piece.
        sh.blastX = sh.originX + cx;
        sh.blastY = sh.originY + opaque.top + opaque.height() * 0.55f;
        // Example: opaque bounds 60 × 90 at power 1.6 give max(60, 72) × 1.15 = 82.8 px.
        sh.blastRadius = Math.max(opaque.width(), opaque.height() * 0.8f) * (0.75f + power * 0.25f);
        for (int i = 0; i < Shatter.SPARKS; i++) {
            // Rays are evenly spaced around the circle, each jittered by up to ±0.25 rad.
            sh.sparkAngle[i] = (float) (i * Math.PI * 2 / Shatter.SPARKS + (fx.nextFloat() - 0.5f) * 0.5f);
            sh.sparkSpeed[i] = sh.blastRadius * (1.1f + 0.9f * fx.nextFloat());
            sh.sparkLength[i] = 0.10f + 0.12f * fx.nextFloat();
        }
        // The flash fades from white through the accent to a transparent accent.
        int accent = ST_ACCENT[style] & 0xFFFFFF;
        // The gradient has unit radius; drawBlast scales the canvas by the flash radius.
        sh.flash.setShader(new RadialGradient(0, 0, 1f, new int[] { 0xFFFFFFFF, 0xC0000000 | accent, accent },
                new float[] { 0f, 0.35f, 1f }, Shader.TileMode.CLAMP));
        sh.ring.setColor(0xFFFFFFFF);
        sh.spark.setColor(0xFFFFFFFF);

        // The start time is taken after the cut is built, so the run's elapsed time starts at 0.
        sh.start = SystemClock.uptimeMillis();
        sh.dur = dur;
        sh.active = true;
        invalidate();
        return sh;
    }

    // Adds one triangle shard. It flies outward from the blast point, with an upward kick and a
    // little sideways scatter, and spins at a random rate.
    private void shard(Shatter sh, float[] px, float[] py, int a, int b, int c, float cx, float cy, float power) {
        // Triangles beyond the cap are quietly dropped.
        if (sh.shardCount >= MAX_SHARDS) return;
        int shard = sh.shardCount++;
        android.graphics.Path t = sh.path[shard];
        t.reset();
        t.moveTo(px[a], py[a]);
        t.lineTo(px[b], py[b]);
        t.lineTo(px[c], py[c]);
        t.close();

        float centroidX = (px[a] + px[b] + px[c]) / 3f, centroidY = (py[a] + py[b] + py[c]) / 3f;
        float outX = centroidX - cx, outY = centroidY - cy;
        // A shard centred on the blast point flies straight up.
        float length = (float) Math.sqrt(outX * outX + outY * outY);
        // A shard centred on the blast point would give a zero direction. It is sent straight up
        // instead of dividing by zero.
        if (length < 0.001f) { outX = 0; outY = -1; length = 1; }
        outX /= length; outY /= length;
        // Speed in pixels per ms. At power 1.6 and scale 1 it ranges from 0.352 to 0.864.
        float speed = (0.22f + 0.32f * fx.nextFloat()) * power * scale;
        sh.shardCenterX[shard] = centroidX; sh.shardCenterY[shard] = centroidY;
        sh.shardVelX[shard] = outX * speed + (fx.nextFloat() - 0.5f) * 0.08f * scale * power;
        // The vertical part is cut to 70 percent and then kicked upward, so most shards rise
        // before gravity pulls them down.
        sh.shardVelY[shard] = outY * speed * 0.7f - (0.18f + 0.28f * fx.nextFloat()) * power * scale;
        // Spin in degrees per ms, from -0.45 to +0.45 times power.
        sh.rot[shard] = (fx.nextFloat() - 0.5f) * 0.9f * power;
    }

    /**
     * Shard positions come from elapsed time in closed form, not stepwise, so dropped frames do
     * not change a shard's path.
     */
    private void drawShatters(Canvas canvas, long now) {
        // Gravity scaled with board size.
        final float GRAV = 0.0024f * scale; // pixels per ms squared
        for (Shatter sh : shatters) {
            if (!sh.active) continue;
            float af = now - sh.start;
            if (af >= sh.dur) continue;
            float t = af / sh.dur;
            // Hold solid for the first 40 percent, then fade out.
            float alpha = t < 0.4f ? 1f : 1f - (t - 0.4f) / 0.6f;
            int a255 = Math.round(alpha * 255);
            // Black with the wanted alpha, so the bitmap shader shows through at that opacity.
            sh.fill.setColor(0xFF000000);
            sh.fill.setAlpha(a255);
            sh.edge.setColor(0xFF000000);
            sh.edge.setAlpha(Math.round(a255 * 0.8f));

            drawBlast(canvas, sh, af);
            for (int i = 0; i < sh.shardCount; i++) {
                canvas.save();
                // Ballistic path. With a vertical speed of -0.5 px/ms at scale 1, after 400 ms the
                // shard is at -200 + 0.5 × 0.0024 × 160000 = -8 px, nearly back at its start
                // height.
                canvas.translate(sh.originX + sh.shardCenterX[i] + sh.shardVelX[i] * af,
                        sh.originY + sh.shardCenterY[i] + sh.shardVelY[i] * af + 0.5f * GRAV * af * af);
                canvas.rotate(sh.rot[i] * af);
                // Rotating before moving back by the centroid makes the shard spin about its own
                // centre.
                canvas.translate(-sh.shardCenterX[i], -sh.shardCenterY[i]);
                canvas.drawPath(sh.path[i], sh.fill);
                canvas.drawPath(sh.path[i], sh.edge);
                canvas.restore();
            }
        }
    }

    // Three overlapping effects under the shards: a flash for 260 ms, an expanding ring for 480 ms
    // and spark streaks for 520 ms, white at first and then in the style accent.
    private void drawBlast(Canvas canvas, Shatter sh, float af) {
        // Alpha is added to the accent per effect below.
        int accent = ST_ACCENT[style] & 0xFFFFFF;

        if (af < 260f) {
            // The flash fades in over 70 ms, then out over the next 190 ms.
            float alpha = af < 70f ? af / 70f : 1f - (af - 70f) / 190f;
            // The flash radius grows from 0.55 to 1.15 times blastRadius during the first 120 ms.
            float radius = sh.blastRadius * (0.55f + 0.6f * Math.min(1f, af / 120f));
            canvas.save();
            canvas.translate(sh.blastX, sh.blastY);
            canvas.scale(radius, radius);
            sh.flash.setAlpha(Math.round(alpha * 255));
            canvas.drawCircle(0, 0, 1f, sh.flash);
            canvas.restore();
        }

        if (af < 480f) {
            // The ring's radius eases out from 0.3 to 1.8 times blastRadius, while its width and
            // alpha shrink with q.
            float p = af / 480f, q = 1f - p, eased = 1f - q * q * q;
            sh.ring.setStrokeWidth(Math.max(1f, 7f * q * scale));
            // White for the first quarter (120 ms), then the accent, with alpha falling from 230
            // to 0.
            sh.ring.setColor((p < 0.25f ? 0xFFFFFF : accent) | (Math.round(q * 230) << 24));
            canvas.drawCircle(sh.blastX, sh.blastY, sh.blastRadius * (0.3f + 1.5f * eased), sh.ring);
        }

        if (af < 520f) {
            float p = af / 520f, q = 1f - p, eased = 1f - q * q;
            sh.spark.setStrokeWidth(Math.max(1f, 2.6f * scale * q));
            // Sparks are white for the first 30 percent (156 ms), then accent-coloured.
            sh.spark.setColor((Math.round(q * 255) << 24) | (p < 0.3f ? 0xFFFFFF : accent));
            for (int i = 0; i < Shatter.SPARKS; i++) {
                float far = sh.sparkSpeed[i] * eased;
                // The trailing end follows the tip by a share of the reach that shrinks over time.
                // It never goes back past the centre.
                float near = Math.max(0, far - sh.sparkSpeed[i] * sh.sparkLength[i] * (1f - 0.6f * p));
                float cos = (float) Math.cos(sh.sparkAngle[i]), sin = (float) Math.sin(sh.sparkAngle[i]);
                // A downward sag that grows with the square of time. The far end takes all of it
                // and the near end 60 percent.
                float drop = scale * 0.0009f * af * af * 0.3f;
                canvas.drawLine(sh.blastX + cos * near, sh.blastY + near * sin + drop * 0.6f,
                        sh.blastX + cos * far, drop + (sh.blastY + sin * far), sh.spark);
            }
        }
    }

    /**
     * Crack progress from 0 to 1, capped once CRACK_MS has passed.
     */
    private float crackP(long now) {
        return Math.min(1f, (now - crackStart) / (float) CRACK_MS);
    }

    // Starts the mate crack on the king at kingSq: seven rays of short segments from a point near
    // the middle of the sprite, each stopping where it would leave the opaque pixels, with the odd
    // side branch. Without a king there, the game ends at once.
    private void startCrack(int kingSq) {
        // Only an occupied square gets a crack; otherwise the end goes straight on at the bottom
        // of this method.
        if (kingSq >= 0 && board[kingSq] != 0) {
            int side = board[kingSq] > 0 ? 0 : 1;
            // The crack always uses the unmirrored king sprite; drawCrack places it the same way.
            Bitmap bmp = pieceBmp[side][6][0];
            RectF opaque = pieceBounds[side][6][0];
            mateSq = kingSq;
            mateStage = 1;
            crackStart = SystemClock.uptimeMillis();
            for (Path path : crack) path.reset();
            if (bmp != null && opaque != null) {
                float startX = opaque.centerX() + (fx.nextFloat() - 0.5f) * opaque.width() * 0.2f;
                // Start point near the horizontal middle, 38 to 53 percent down the opaque height.
                float startY = opaque.top + opaque.height() * (fx.nextFloat() * 0.15f + 0.38f);
                // Segments are 7.5 percent of the opaque height, times a random 0.8 to 1.5.
                float segment = opaque.height() * 0.075f;
                for (int ray = 0; ray < 7; ray++) {
                    double angle = ray * Math.PI * 2 / 7 + (fx.nextFloat() - 0.5f) * 0.6f;
                    float x = startX, y = startY;
                    // Step n of every ray goes into crack[n], so drawCrack reveals the crack
                    // outward one ring of segments at a time.
                    for (int step = 0; step < crack.length; step++) {
                        float len = (fx.nextFloat() * 0.7f + 0.8f) * segment;
                        float nx = (float) Math.cos(angle) * len + x;
                        float ny = (float) Math.sin(angle) * len + y;
                        // A ray stops as soon as the segment's end or middle would land on a
                        // mostly transparent pixel, so cracks stay on the body.
                        if (!opaque(bmp, nx, ny) || !opaque(bmp, (x + nx) / 2f, (y + ny) / 2f)) break;
                        crack[step].moveTo(x, y);
                        crack[step].lineTo(nx, ny);
                        if (step > 0 && fx.nextFloat() < 0.4f) {
                            double branch = (fx.nextBoolean() ? 0.9 : -0.9) + angle;
                            float bxEnd = (float) Math.cos(branch) * len * 0.6f + nx;
                            float byEnd = (float) Math.sin(branch) * len * 0.6f + ny;
                            if (opaque(bmp, bxEnd, byEnd)) {
                                // A branch goes into the next step's stroke (the last stroke at
                                // most), so it shows slightly after its parent segment.
                                Path path = crack[Math.min(crack.length - 1, step + 1)];
                                path.moveTo(nx, ny);
                                path.lineTo(bxEnd, byEnd);
                            }
                        }
                        // The ray wanders by up to ±0.35 rad after each segment.
                        angle += (fx.nextFloat() - 0.5f) * 0.7f;
                        x = nx;
                        y = ny;
                    }
                }
            }
            invalidate();
            return;
        }
        // Without a king the stages are skipped, and maybeOpenEnd opens the result sheet.
        mateStage = 3;
        maybeOpenEnd();
    }

    /**
     * Points outside the bitmap count as transparent. Inside, alpha must be above 160.
     */
    private static boolean opaque(Bitmap bmp, float x, float y) {
        int ix = (int) x, iy = (int) y;
        return ix >= 0 && iy >= 0 && ix < bmp.getWidth() && iy < bmp.getHeight()
                && bmp.getPixel(ix, iy) >>> 24 > 160;
    }

    // Draws the revealed crack strokes over the mated king: a faint offset pass, then the crack.
    private void drawCrack(Canvas canvas, long now, float shake) {
        // Draws nothing if the mated square is empty or the king sprite is missing.
        if (mateSq < 0 || board[mateSq] == 0) return;
        int side = board[mateSq] > 0 ? 0 : 1;
        Bitmap bmp = pieceBmp[side][6][0];
        if (bmp == null) return;
        // The number of strokes shown grows with progress. At 0.5 it is 2 + 1 = 3, and at the
        // start one stroke already shows.
        int count = Math.min(crack.length, (int) (crackP(now) * crack.length) + 1);
        // The same top-left as startShatter, plus the current shake, so the crack moves with the
        // king.
        float left = bx + colOf(mateSq) * sqPx + sqPx / 2f - bmp.getWidth() / 2f + shake;
        float top = by + rowOf(mateSq) * sqPx + sqPx * BASE - pieceAnchor[side][6];
        canvas.save();
        canvas.translate(left, top);
        crackPaint.setStrokeWidth(Math.max(1f, scale * 1.1f));
        crackPaint.setColor(side == 0 ? 0x99FFFFFF : 0x40FFFFFF);
        // A thin light pass offset down-right by 0.9 units, then the darker main pass without
        // offset.
        canvas.translate(scale * 0.9f, scale * 0.9f);
        for (int i = 0; i < count; i++) canvas.drawPath(crack[i], crackPaint);
        canvas.translate(scale * -0.9f, scale * -0.9f);
        crackPaint.setStrokeWidth(Math.max(1f, scale * 1.8f));
        crackPaint.setColor(side == 0 ? 0xC03A3542 : 0xB3E2DCEE);
        for (int i = 0; i < count; i++) canvas.drawPath(crack[i], crackPaint);
        canvas.restore();
    }

    // -- chrome -------------------------------------------------------------------------

    private float turnBanner(Canvas canvas, float x, float y, float w) {
        // Draws the top card: a radial accent glow, a disc for the side to move, the turn or
        // result text, and pulsing dots while the computer thinks. Returns the bottom edge.
        float h = dp * 52;
        int whiteToMove = engine.whiteToMove() ? 1 : 0;
        // The result title after the game ends. Otherwise the side to move in pass and play, or
        // whose turn it is in solo play.
        String label = gameOver ? endTitle
                : twoPlayer ? TURN_TEXT[whiteToMove] : humanTurn() ? "Your move" : "Computer thinking";
        float right = x + w, bottom = y + h;
        card(canvas, x, y, right, bottom, dp * 16, 0xFF111319);
        // The gradient depends only on the width, so it is rebuilt only when the width changes.
        if (bannerGlow == null || bannerGlowW != w) {
            bannerGlow = new RadialGradient(0, 0, w * 0.5f, new int[] { alpha(accent, 64), 0 }, null,
                    Shader.TileMode.CLAMP);
            bannerGlowW = w;
        }
        canvas.save();
        clipPath.reset();
        scratchRect.set(x, y, right, bottom);
        clipPath.addRoundRect(scratchRect, dp * 16, dp * 16, Path.Direction.CW);
        canvas.clipPath(clipPath);
        float halfW = w / 2f, midX = x + halfW, halfH = h / 2f, midY = y + halfH;
        canvas.translate(midX, midY);
        glowPaint.setStyle(Paint.Style.FILL);
        glowPaint.setShader(bannerGlow);
        glowPaint.setColor(0xFF000000);
        // In the translated frame this covers the whole card from its centre out.
        canvas.drawRect(-w / 2f, -h / 2f, halfW, halfH, glowPaint);
        glowPaint.setShader(null);
        canvas.restore();

        float dotX = x + dp * 22;
        if (!gameOver) {
            // Side-to-move disc.
            squarePaint.setStyle(Paint.Style.FILL);
            squarePaint.setColor(whiteToMove != 0 ? 0xFFF2F0EC : 0xFF17181C);
            canvas.drawCircle(dotX, midY, dp * 8, squarePaint);
            stroke(canvas, dotX - dp * 8, midY - dp * 8, dotX + dp * 8, midY + dp * 8, dp * 8, 0x14FFFFFF, dp * 1);
        }
        // The text is narrower when the disc and dots take room on the left.
        String shownLabel = ellip(label, w - (gameOver ? 32 : 56) * dp, dp * 17, SB);
        text(canvas, shownLabel, gameOver ? midX : x + dp * 40, midY + dp * 6, dp * 17, SB, 0xFFF5F1EA,
                gameOver ? Paint.Align.CENTER : Paint.Align.LEFT);
        // The dots appear only in solo play while it is not your turn.
        if (!gameOver && !twoPlayer && !humanTurn()) {
            // Three pulsing dots while the computer thinks.
            long now = SystemClock.uptimeMillis();
            float dotsX = x + dp * 40 + textW(shownLabel, dp * 17, SB) + dp * 8;
            for (int i = 0; i < 3; i++) {
                // Each dot's alpha swings between 0.4 and 1.0. A 0.9 rad phase step between dots
                // makes the pulse travel along them.
                float a = (float) ((Math.sin(now / 240.0 - i * 0.9) * 0.5 + 0.5) * 0.6f + 0.4f);
                squarePaint.setColor(alpha(accent, Math.round(a * 255)));
                canvas.drawCircle(dotsX + i * 7 * dp, midY + dp * 1, dp * 2.4f, squarePaint);
            }
        }
        return bottom;
    }

    // A side's name, the pieces it has captured, and its material lead.
    private float sideStrip(Canvas canvas, float x, float y, float w, boolean whiteSide) {
        // Draws one 30 dp row: the side's name, its captures as overlapping icons, and the lead on
        // the right. Returns the row's bottom.
        float h = dp * 30;
        int[] caps = whiteSide ? capByWhite : capByBlack;
        String name = twoPlayer ? whiteSide ? "White" : "Black" : whiteSide ? "You" : "Computer";
        String lead = whiteSide ? whiteLead : blackLead;
        text(canvas, name, x + dp * 2, y + dp * 20, dp * 12.5f, M, 0xFF9C958A, Paint.Align.LEFT);
        float ix = x + textW(name, dp * 12.5f, M) + dp * 12;
        float iconH = dp * 20;
        for (int i = 0; i < caps.length; i++) {
            // White's captures are drawn with side-1 icons, and Black's with side-0 icons. The
            // value is clamped to a valid type.
            Bitmap icon = pieceIcon[whiteSide ? 1 : 0][clamp(caps[i], 1, 6)];
            if (icon == null) continue;
            float iw = icon.getWidth() * iconH / icon.getHeight();
            float right = ix + iw;
            // Icons stop before the 36 dp kept on the right for the lead.
            if (right > x + w - dp * 36) break;
            float top = y + (h - iconH) / 2f;
            pieceRect.set(ix, top, right, top + iconH);
            canvas.drawBitmap(icon, null, pieceRect, bitmapPaint);
            // Each icon starts 62 percent of an icon width after the last.
            ix += iw * 0.62f; // icons overlap
        }
        if (lead != null) {
            text(canvas, lead, x + w - dp * 2, y + dp * 20, dp * 13, SB, 0xFFD8B26A, Paint.Align.RIGHT);
        }
        return y + h;
    }

    /**
     * Three equal buttons with two 10 dp gaps. For a 340 dp width each is (340 - 20) / 3 ≈ 106.7
     * dp.
     */
    private float controls(Canvas canvas, float x, float y, float w) {
        float h = dp * 50, gap = dp * 10;
        float bw = (w - gap * 2) / 3f;
        controlButton(canvas, x, y, bw, h, "refresh", "New game", new Runnable() {
            @Override public void run() { openPlayers(); }
        });
        controlButton(canvas, x + bw + gap, y, bw, h, "back", "Undo", new Runnable() {
            @Override public void run() { doUndo(); }
        });
        controlButton(canvas, x + (gap + bw) * 2, y, bw, h, "layers", STYLE_NAMES_SHORT[style], new Runnable() {
            @Override public void run() { openStyle(); }
        });
        return y + h;
    }

    /**
     * The icon sits just left of the centred label and the label is nudged right by 10 dp, so the
     * pair looks centred. The tap region covers the whole card.
     */
    private void controlButton(Canvas canvas, float x, float y, float w, float h, String iconName, String label,
            Runnable action) {
        float right = x + w, bottom = y + h;
        // Tells whether a press is held inside the card, which darkens or lightens the fill.
        boolean pressed = pressing(x, y, right, bottom);
        card(canvas, x, y, right, bottom, dp * 14, pressed ? 0xFF22262F : 0xFF191C23);
        float cx = x + w / 2f;
        float iconX = cx - textW(label, dp * 12, M) / 2f - dp * 9;
        float cy = y + h / 2f;
        icon(canvas, iconName, iconX, cy, dp * 16, 0xFFF5F1EA);
        text(canvas, label, cx + dp * 10, cy + dp * 4.5f, dp * 12, M, 0xFFF5F1EA, Paint.Align.CENTER);
        tap(x, y, right, bottom, action);
    }

    // -- overlays ------------------------------------------------------------------------

    private static final int OV_NONE = 0, OV_PLAYERS = 1, OV_LEVEL = 2, OV_STYLE = 3, OV_PROMO = 4, OV_END = 5;
    /**
     * Full style names for the style sheet; visible in the package.
     */
    static final String[] STYLE_NAMES = { "Porcelain & violet", "Marble & gold", "Midnight", "Black & white" };
    /**
     * One subtitle per style, in style index order.
     */
    private static final String[] STYLE_SUB = {
            "White porcelain, metallic violet", "Veined marble, brushed gold",
            "Ivory and black, neon rim light", "Gloss porcelain and black lacquer" };

    /**
     * Opens the mode choice. Choosing solo moves on to the level sheet.
     */
    private void openPlayers() {
        overlay = OV_PLAYERS;
        overlayStart = SystemClock.uptimeMillis();
        invalidate();
    }

    private void openStyle() {
        overlay = OV_STYLE;
        overlayStart = SystemClock.uptimeMillis();
        invalidate();
    }

    private void openPromo(int to) {
        promoTo = to;
        overlay = OV_PROMO;
        overlayStart = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Clears endPending so the sheet opens only once per pending end.
     */
    private void openEnd() {
        endPending = false;
        overlay = OV_END;
        overlayStart = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Calling maybeOpenEnd after closing lets a result that was held back behind this sheet open
     * now.
     */
    private void closeOverlay() {
        overlay = OV_NONE;
        promoTo = -1;
        invalidate();
        maybeOpenEnd();
    }

    /**
     * Draws the open sheet over a dimming scrim and registers its taps. Returns false when no
     * sheet is open.
     */
    @Override
    protected boolean drawOverlay(Canvas canvas, float w, float h) {
        if (overlay == OV_NONE) return false;
        // Fades in over 170 ms; the scrim reaches alpha 204, about 80 percent.
        float fade = Math.min(1f, (SystemClock.uptimeMillis() - overlayStart) / 170f);
        squarePaint.setStyle(Paint.Style.FILL);
        squarePaint.setColor(alpha(0xFF05060A, Math.round(fade * 204)));
        canvas.drawRect(0, 0, w, h, squarePaint);
        // Tapping outside closes the sheet, except for promotion and the result.
        tap(0, 0, w, h, new Runnable() {
            @Override public void run() {
                if (overlay != OV_END && overlay != OV_PROMO) closeOverlay();
            }
        });
        // At most 420 dp wide, with at least 16 dp of margin on each side.
        float sheetW = Math.min(w - dp * 32, dp * 420);
        float sx = (w - sheetW) / 2f;

        switch (overlay) {
            case OV_PLAYERS: {
                String[] names = { "Vs computer", "Two players" };
                String[] subs = { "You play white · pick a level", "Pass and play · White first" };
                // A 72 dp header plus rows 64 dp tall spaced 74 dp apart.
                float sheetH = dp * 72 + 148 * dp;
                float top = (h - sheetH) / 2f;
                sheet(canvas, sx, top, sheetW, sheetH, "New game", "Choose who plays");
                float rowY = top + dp * 72;
                for (int i = 0; i < 2; i++) {
                    final int k = i;
                    row(canvas, sx + dp * 16, rowY, sx + sheetW - dp * 16, dp * 64, names[i], subs[i], false,
                            new Runnable() {
                        @Override public void run() {
                            // Solo play goes through the level sheet; the game starts only after a
                            // level is picked.
                            if (k == 0) {
                                overlay = OV_LEVEL;
                                overlayStart = SystemClock.uptimeMillis();
                                invalidate();
                            } else {
                                closeOverlay();
                                // The sheet is closed before the new game starts.
                                newGame(true);
                            }
                        }
                    });
                    rowY += dp * 74;
                }
                break;
            }
            case OV_LEVEL: {
                float sheetH = dp * 72 + dp * 222;
                float top = (h - sheetH) / 2f;
                sheet(canvas, sx, top, sheetW, sheetH, "Level", "How strong the computer plays");
                float rowY = top + dp * 72;
                for (int i = 0; i < 3; i++) {
                    final int k = i;
                    row(canvas, sx + dp * 16, rowY, sx + sheetW - dp * 16, dp * 64, LEVEL_ITEMS[i], LEVEL_VALUES[i],
                            level - 1 == i, new Runnable() {
                        @Override public void run() {
                            // Picking a level always starts a new solo game.
                            level = k + 1;
                            closeOverlay();
                            newGame(false);
                        }
                    });
                    rowY += dp * 74;
                }
                break;
            }
            case OV_STYLE: {
                float sheetH = dp * 72 + dp * 296;
                float top = (h - sheetH) / 2f;
                sheet(canvas, sx, top, sheetW, sheetH, "Board style", "Changes the board and pieces");
                float rowY = top + dp * 72;
                for (int i = 0; i < 4; i++) {
                    final int k = i;
                    row(canvas, sx + dp * 16, rowY, sx + sheetW - dp * 16, dp * 64, STYLE_NAMES[i], STYLE_SUB[i],
                            style == i, new Runnable() {
                        @Override public void run() {
                            // setStyle is done before closing, so the new art is built for the
                            // next frame.
                            setStyle(k);
                            closeOverlay();
                        }
                    });
                    rowY += dp * 74;
                }
                break;
            }
            case OV_PROMO: {
                float sheetH = dp * 72 + dp * 120;
                float top = (h - sheetH) / 2f;
                sheet(canvas, sx, top, sheetW, sheetH, "Promote", "Choose a piece");
                // The promoting pawn belongs to the side to move, which picks the icon colour.
                int side = !engine.whiteToMove() ? 1 : 0;
                // Four cells between 16 dp margins with three 8 dp gaps.
                float cellW = (sheetW - dp * 32 - dp * 24) / 4f;
                float cellTop = top + dp * 84;
                float cellH = dp * 96;
                for (int i = 0; i < 4; i++) {
                    final int type = PROMO_TYPES[i];
                    float left = sx + dp * 16 + i * (dp * 8 + cellW);
                    float right = left + cellW;
                    float bottom = cellTop + cellH;
                    boolean pressed = pressing(left, cellTop, right, bottom);
                    card(canvas, left, cellTop, right, bottom, dp * 12, pressed ? 0xFF22262F : 0xFF191C23);
                    Bitmap icon = pieceIcon[side][type];
                    if (icon != null) {
                        float ih = cellH - dp * 16;
                        float iw = icon.getWidth() * ih / icon.getHeight();
                        float il = left + (cellW - iw) / 2f;
                        pieceRect.set(il, cellTop + dp * 8, il + iw, cellTop + dp * 8 + ih);
                        canvas.drawBitmap(icon, null, pieceRect, bitmapPaint);
                    }
                    tap(left, cellTop, right, bottom, new Runnable() {
                        @Override public void run() {
                            // Origin and destination are read before closeOverlay, which resets
                            // promoTo to -1.
                            int from = selected;
                            int to = promoTo;
                            closeOverlay();
                            // The engine gets the chosen type as the promotion.
                            applyMove(from, to, type);
                        }
                    });
                }
                break;
            }
            case OV_END: {
                // The result sheet has a fixed height, with two buttons 62 dp up from its bottom.
                float sheetH = dp * 196;
                float top = (h - sheetH) / 2f;
                sheet(canvas, sx, top, sheetW, sheetH, endTitle, endSub);
                float btnTop = top + sheetH - dp * 62;
                float btnW = (sheetW - dp * 32 - dp * 10) / 2f;
                float left1 = sx + dp * 16, right1 = left1 + btnW;
                boolean pressed1 = pressing(left1, btnTop, right1, btnTop + dp * 46);
                card(canvas, left1, btnTop, right1, btnTop + dp * 46, dp * 23, pressed1 ? lighten(accent) : accent);
                text(canvas, "New game", left1 + btnW / 2f, btnTop + dp * 28, dp * 14, SB, 0xFF0A0A0A,
                        Paint.Align.CENTER);
                tap(left1, btnTop, right1, btnTop + dp * 46, new Runnable() {
                    // Opens the mode choice instead of starting a game at once.
                    @Override public void run() { openPlayers(); }
                });
                float left2 = right1 + dp * 10, right2 = left2 + btnW;
                boolean pressed2 = pressing(left2, btnTop, right2, btnTop + dp * 46);
                card(canvas, left2, btnTop, right2, btnTop + dp * 46, dp * 23, pressed2 ? 0xFF22262F : 0xFF191C23);
                text(canvas, "Review board", left2 + btnW / 2f, btnTop + dp * 28, dp * 14, SB, 0xFFF5F1EA,
                        Paint.Align.CENTER);
                tap(left2, btnTop, right2, btnTop + dp * 46, new Runnable() {
                    // Closes the sheet to look at the final position. A square tap brings it back.
                    @Override public void run() { closeOverlay(); }
                });
                break;
            }
        }
        return true;
    }

    /**
     * Draws a rounded card with a title and an optional subtitle, both shortened to fit.
     */
    private void sheet(Canvas canvas, float x, float y, float w, float h, String title, String sub) {
        float right = x + w, bottom = y + h;
        card(canvas, x, y, right, bottom, dp * 22, 0xFF111319);
        stroke(canvas, x, y, right, bottom, dp * 22, 0x14FFFFFF, dp * 1);
        text(canvas, ellip(title, w - dp * 32, dp * 19, SB), x + dp * 20, y + dp * 34, dp * 19, SB,
                0xFFF5F1EA, Paint.Align.LEFT);
        if (sub != null) {
            text(canvas, ellip(sub, w - dp * 32, dp * 13, R), x + dp * 20, y + dp * 54, dp * 13, R,
                    0xFF9C958A, Paint.Align.LEFT);
        }
    }

    /**
     * Draws a tappable option card. The chosen option gets an accent fill, border and check mark,
     * and the text is shortened to leave room for the mark.
     */
    private void row(Canvas canvas, float left, float top, float right, float h, String title, String sub,
            boolean chosen, Runnable action) {
        float bottom = top + h;
        boolean pressed = pressing(left, top, right, bottom);
        card(canvas, left, top, right, bottom, dp * 14, chosen ? alpha(accent, 48) : pressed ? 0xFF22262F : 0xFF191C23);
        if (chosen) stroke(canvas, left, top, right, bottom, dp * 14, alpha(accent, 204), dp * 1.5f);
        float width = right - left;
        String shownTitle = ellip(title, width - dp * 60, dp * 15, SB);
        float cy = top + h / 2f;
        // With a subtitle the title sits 4 dp above the centre; without one, 5 dp below it.
        text(canvas, shownTitle, left + dp * 16, cy - (sub != null ? 4 : -5) * dp, dp * 15, SB, 0xFFF5F1EA,
                Paint.Align.LEFT);
        if (sub != null) {
            text(canvas, ellip(sub, width - dp * 60, dp * 12, R), left + dp * 16, cy + dp * 14, dp * 12, R,
                    0xFF9C958A, Paint.Align.LEFT);
        }
        if (chosen) icon(canvas, "check", right - dp * 24, cy, dp * 18, accent);
        tap(left, top, right, bottom, action);
    }

    // -- art ----------------------------------------------------------------------------

    private void buildArt() {
        // Pieces are rebuilt before marks, and both use the current sqPx and style.
        buildPieces();
        buildMarks();
    }

    // Loads the style's sprite for a piece from assets, or null when there is none.
    private Bitmap loadSprite(int styleIndex, boolean white, int type) {
        // Any error while opening or decoding gives null, which makes buildPieces draw the piece
        // from vectors.
        InputStream stream = null;
        try {
            stream = getContext().getAssets().open("pieces/" + STYLE_DIR[styleIndex] + "/" + (white ? 'w' : 'b')
                    + "pnbrqk".charAt(type - 1) + ".png");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decoded as ARGB_8888 so alpha reads and scaling keep full colour.
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Halves the bitmap while it stays at least the target size, then scales to the exact size.
    // Always returns a new bitmap, never the source.
    private static Bitmap scaleSprite(Bitmap source, int w, int h) {
        // Example: from 512 down to 100, halving gives 256 and then 128, stops before 64, and one
        // last scale takes 128 to 100.
        int tw = Math.max(1, w), th = Math.max(1, h);
        Bitmap current = source;
        while (current.getWidth() / 2 >= tw && current.getHeight() / 2 >= th) {
            Bitmap half = Bitmap.createScaledBitmap(current, current.getWidth() / 2, current.getHeight() / 2, true);
            if (current != source) current.recycle();
            current = half;
        }
        if (current.getWidth() == tw && current.getHeight() == th) {
            // A same-size source is copied, so the caller can recycle it without losing the
            // result.
            return current == source ? current.copy(Bitmap.Config.ARGB_8888, false) : current;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(current, tw, th, true);
        // Intermediate halves are recycled; the source is left to the caller.
        if (current != source && current != scaled) current.recycle();
        return scaled;
    }

    /**
     * Flips horizontally into a new bitmap, giving the knight facing the other way.
     */
    private static Bitmap mirror(Bitmap bmp) {
        Matrix matrix = new Matrix();
        matrix.setScale(-1f, 1f);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    /**
     * Makes a capture-strip and promotion icon of the given height from a sprite, or draws one
     * from vectors with a shadow when there is no sprite.
     */
    private Bitmap iconFrom(Bitmap sprite, int size, int styleIndex, boolean white, int type) {
        int h = Math.max(8, size);
        if (sprite == null) return renderPiece(h, type, white, styleIndex, false, true);
        // The sprite is scaled to about 1.032 times the icon height (h / 0.96875).
        float k = h / (sprite.getHeight() * 0.96875f);
        Bitmap scaled = scaleSprite(sprite, Math.round(sprite.getWidth() * k), h);
        Bitmap out = Bitmap.createBitmap(Math.max(1, scaled.getWidth()), h, Bitmap.Config.ARGB_8888);
        // The row at 97.5 percent of the scaled sprite's height lands on the icon's bottom edge;
        // rows below are cut off.
        new Canvas(out).drawBitmap(scaled, 0, h - scaled.getHeight() * 0.975f, bitmapPaint);
        scaled.recycle();
        return out;
    }

    // Board sprites come from the style's assets; without them the piece is drawn from vectors.
    private void buildPieces() {
        // Icons are 92 percent of a square, but never under 16 px.
        int iconPx = Math.max(16, Math.round(sqPx * 0.92f));
        for (int side = 0; side < 2; side++) {
            for (int type = 1; type <= 6; type++) {
                boolean white = side == 0;
                // Old bitmaps are recycled. A shared slot (non-knights use one bitmap twice) is
                // recycled only once, thanks to the isRecycled check.
                recycle(pieceBmp[side][type][0]);
                recycle(pieceBmp[side][type][1]);
                recycle(pieceIcon[side][type]);
                pieceIcon[side][type] = null;
                pieceBmp[side][type][1] = null;
                pieceBmp[side][type][0] = null;
                Bitmap sprite = loadSprite(style, white, type);
                if (sprite != null) {
                    // Scales so that 92.8125 percent of the sprite's height equals 1.05 squares.
                    // Example: sqPx 119 and a 640 px sprite give k ≈ 0.2104 and about 135 px of
                    // height.
                    float k = sqPx * 1.05f / (sprite.getHeight() * 0.928125f);
                    Bitmap scaled = scaleSprite(sprite, Math.round(sprite.getWidth() * k),
                            Math.round(sprite.getHeight() * k));
                    // The foot sits at 95.3125 percent of the sprite's height. In that example it
                    // is about 128.3 px from the top.
                    pieceAnchor[side][type] = sprite.getHeight() * 0.953125f * k;
                    pieceBmp[side][type][0] = scaled;
                    pieceBmp[side][type][1] = type == 2 ? mirror(scaled) : scaled;
                } else {
                    // The vector art is one square in size. Its foot anchor of 0.94 matches
                    // renderPiece placing outline y 95 at 94 percent.
                    Bitmap drawn = renderPiece(sqPx, type, white, style, false, false);
                    pieceAnchor[side][type] = sqPx * 0.94f;
                    pieceBmp[side][type][0] = drawn;
                    pieceBmp[side][type][1] = type == 2 ? renderPiece(sqPx, type, white, style, true, false) : drawn;
                }
                // The opaque bounds are measured once here and reused by every shatter and crack
                // until the next build.
                pieceBounds[side][type][0] = opaqueBounds(pieceBmp[side][type][0]);
                pieceBounds[side][type][1] = type == 2 ? opaqueBounds(pieceBmp[side][type][1]) : pieceBounds[side][type][0];
                pieceIcon[side][type] = iconFrom(sprite, iconPx, style, white, type);
                // The scaled bitmaps are separate copies, so the loaded sprite can be freed.
                if (sprite != null) sprite.recycle();
            }
        }
    }

    /**
     * Accepts null and bitmaps that are already recycled.
     */
    private static void recycle(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) bmp.recycle();
    }

    // Bounds of the pixels with alpha above 40; the whole bitmap when there are none.
    private static RectF opaqueBounds(Bitmap bmp) {
        // Scans every pixel once. Bounds are in source pixels, with right and bottom exclusive.
        int width = bmp.getWidth(), height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        int minX = width, maxX = -1, minY = height, maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] >>> 24 > 40) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        // Example: opaque pixels from x 10 to 49 give a width of 40 (10 to 50).
        return maxX < 0 ? new RectF(0, 0, width, height) : new RectF(minX, minY, maxX + 1, maxY + 1);
    }

    // Last-move glow, move dot, capture ring and the two contact shadows for the current style.
    private void buildMarks() {
        // Draws the last-move glow, move dot, capture ring and both contact shadows at the current
        // square size and style, freeing the previous ones.
        int size = sqPx;
        boolean dark = ST_DARKUI[style];
        int glow = ST_GLOW[style] & 0xFFFFFF;
        int deep = darker(glow);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        recycle(glowBmp);
        recycle(dotBmp);
        recycle(ringBmp);

        glowBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas glowCanvas = new Canvas(glowBmp);
        paint.setColor(0xFF000000);
        float f = size, half = f / 2f;
        // A radial tint reaching 72 percent of the square, so it still shows faintly at the
        // corners; the dark UI uses stronger alphas.
        paint.setShader(new RadialGradient(half, half, f * 0.72f,
                new int[] { (dark ? 92 : 74) << 24 | glow, (dark ? 51 : 38) << 24 | glow, (dark ? 26 : 16) << 24 | glow },
                new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
        glowCanvas.drawRect(0, 0, f, f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, scale * 1.6f));
        paint.setColor((dark ? 102 : 82) << 24 | glow);
        glowCanvas.drawRoundRect(new RectF(scale * 4, scale * 4, f - scale * 4, f - scale * 4),
                scale * 12, scale * 12, paint);

        // The dot bitmap is 42 percent of a square and at least 8 px; the dot's radius is 13
        // percent of a square.
        int dotSize = Math.max(8, Math.round(f * 0.42f));
        dotBmp = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
        Canvas dotCanvas = new Canvas(dotBmp);
        float dc = dotSize / 2f, dr = f * 0.13f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        // A soft drop shadow below the dot, offset by 40 percent of its radius.
        float drop = 0.4f * dr, dropY = dc + drop, dropR = dr * 1.5f;
        paint.setShader(new RadialGradient(dc, dropY, dropR, new int[] { dark ? 0x66000000 : 0x33101020, 0 }, null,
                Shader.TileMode.CLAMP));
        dotCanvas.drawCircle(dc, dropY, dropR, paint);
        // The dimmed glow colour at high alpha, used as the outer stop for both the dot and the
        // ring.
        int rim = deep | 0xE6000000;
        paint.setShader(new RadialGradient(dc - 0.35f * dr, dc - drop, dr * 1.6f,
                new int[] { 0xF2FFFFFF, 0xB8000000 | glow, rim }, new float[] { 0f, 0.45f, 1f }, Shader.TileMode.CLAMP));
        dotCanvas.drawCircle(dc, dc, dr, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, scale * 1.2f));
        paint.setColor(0xB3FFFFFF);
        dotCanvas.drawCircle(dc, dc, dr - scale * 0.6f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xD9FFFFFF);
        // A small highlight oval in the upper left of the dot.
        dotCanvas.drawOval(new RectF(dc - 0.58f * dr, dc - 0.72f * dr, dc - dr * 0.06f, dc - dr * 0.36f), paint);

        ringBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas ringCanvas = new Canvas(ringBmp);
        // The ring is 43 percent of a square in radius and 6 percent in width. A soft halo at 2.2
        // times the width is drawn first.
        float ringR = f * 0.43f, ringW = f * 0.06f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f * ringW);
        paint.setColor((dark ? 56 : 38) << 24 | glow);
        ringCanvas.drawCircle(half, half, ringR, paint);
        paint.setStrokeWidth(ringW);
        paint.setColor(0xFF000000);
        paint.setShader(new LinearGradient(0, 0, f, f, new int[] { 0xF2FFFFFF, glow | 0xCC000000, rim },
                new float[] { 0f, 0.45f, 1f }, Shader.TileMode.CLAMP));
        ringCanvas.drawCircle(half, half, ringR, paint);
        paint.setShader(null);
        paint.setStrokeWidth(Math.max(1f, scale));
        paint.setColor(0x99FFFFFF);
        ringCanvas.drawCircle(half, half, ringR - ringW / 2f + scale * 0.5f, paint);

        // The shadow ellipse is 86 percent by 26 percent of a square, with minimums of 8 and 4 px.
        int shadowW = Math.max(8, Math.round(f * 0.86f));
        int shadowH = Math.max(4, Math.round(f * 0.26f));
        for (int side = 0; side < 2; side++) {
            recycle(shadowBmp[side]);
            float strength = M_SHADOW[style][side];
            shadowBmp[side] = Bitmap.createBitmap(shadowW, shadowH, Bitmap.Config.ARGB_8888);
            Canvas shadowCanvas = new Canvas(shadowBmp[side]);
            float fw = shadowW;
            // A round gradient squashed into an ellipse.
            shadowCanvas.scale(1f, shadowH / fw);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF000000);
            // The gradient is built as a circle of radius r and squashed into an ellipse by the
            // canvas scale.
            float r = fw / 2f;
            paint.setShader(new RadialGradient(r, r, r,
                    new int[] { shadowCol(strength), shadowCol(strength * 0.45f), shadowCol(0f) },
                    new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
            shadowCanvas.drawRect(0, 0, fw, fw, paint);
            paint.setShader(null);
        }
    }

    // Each channel at 60 percent.
    private static int darker(int color) {
        // Example: a channel of 200 becomes 120. The alpha byte comes out as zero, so callers OR
        // in their own.
        int r = (color >> 16 & 0xFF) * 6 / 10;
        int g = (color >> 8 & 0xFF) * 6 / 10;
        return (color & 0xFF) * 6 / 10 | (r << 16 | g << 8);
    }

    /**
     * Replaces the alpha of the style's glow colour, so a of 0x3D gives a faint fill.
     */
    private int glowA(int a) {
        return a << 24 | ST_GLOW[style] & 0xFFFFFF;
    }

    // Draws a piece from its vector outline with the style's palette: shaded parts, an optional
    // marble or stripe texture, sheen and highlight, engraved lines, rim light, glow and, for
    // icons, a contact shadow.
    static Bitmap renderPiece(int size, int type, boolean white, int styleIndex, boolean mirrored, boolean withShadow) {
        // Draws a piece from its outlines. It fills and outlines each body part, then adds texture
        // and sheen on top of them only. After that come the engraved lines and dots, then rim
        // light and glow. Icons also get a contact shadow. Bitmaps are at least 8 px square.
        int px = Math.max(8, size);
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int side = !white ? 1 : 0;
        int[] cyl = M_CYL[styleIndex][side];
        int[] sph = M_SPH[styleIndex][side];
        int[] misc = M_MISC[styleIndex][side];
        int outline = misc[0];
        int line = misc[1];
        int lineShadow = misc[2];
        int topSheen = misc[3];
        int footShade = misc[4];
        int highlight = misc[5];
        int texture = misc[6];
        int rimLight = misc[7];
        int glow = misc[8];
        float f = px;
        // Outline units are scaled to 95 percent of the height and 6 percent wider, centred
        // across, with y 95 at 94 percent. At 119 px: sy ≈ 1.1305, sx ≈ 1.1983, ox ≈ -0.42 and oy
        // ≈ 4.46.
        float sy = 0.95f * f / 100f;
        float sx = sy * 1.06f;
        float ox = (f - sx * 100f) / 2f;
        float oy = 0.94f * f - 95f * sy;
        Matrix matrix = new Matrix();
        // Mirroring flips the 100-unit box around its middle before scaling, so the piece stays
        // centred.
        if (mirrored) {
            matrix.setScale(-1f, 1f);
            matrix.postTranslate(100f, 0f);
        }
        matrix.postScale(sx, sy);
        matrix.postTranslate(ox, oy);
        String[] parts = PIECES[type - 1];
        int count = parts.length;
        Path[] paths = new Path[count];
        for (int i = 0; i < count; i++) {
            // Index 1 skips the part's kind letter.
            paths[i] = parsePath(parts[i], 1);
            paths[i].transform(matrix);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        RectF bounds = new RectF();
        for (int i = 0; i < count; i++) {
            char kind = parts[i].charAt(0);
            // Lines and dots are drawn after the shading, on top of it.
            if (kind == 'x' || kind == 'e') continue;
            paths[i].computeBounds(bounds, true);
            Shader shader;
            if (kind == 's') {
                float r = bounds.width() / 2f;
                float gx = bounds.centerX() - 0.38f * r;
                float gy = bounds.centerY() - 0.42f * r;
                // The sphere's gradient centre moves up-left, and it reaches 1.45 radii so the
                // shading spreads past the edge.
                shader = new RadialGradient(gx, gy, Math.max(0.5f, r * 1.45f), sph, SPH_POS, Shader.TileMode.CLAMP);
            } else if (kind == 'k') {
                float inset = bounds.height() * 0.2f;
                // The knight's head gets a diagonal gradient inset 20 percent from its top and
                // bottom.
                shader = new LinearGradient(bounds.left, bounds.top + inset, bounds.right, bounds.bottom - inset, cyl,
                        CYL_POS, Shader.TileMode.CLAMP);
            } else {
                // Other bodies get a horizontal gradient across their own width, which reads as a
                // rounded surface.
                shader = new LinearGradient(bounds.left, 0f, bounds.right, 0f, cyl, CYL_POS, Shader.TileMode.CLAMP);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF000000);
            paint.setShader(shader);
            canvas.drawPath(paths[i], paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(0.9f * sy);
            paint.setColor(outline);
            canvas.drawPath(paths[i], paint);
        }

        paint.setStyle(Paint.Style.FILL);
        // SRC_ATOP keeps the texture, sheen and highlight inside pixels the parts have already
        // painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        if (texture == 1) {
            // Marble veins, seeded per piece type so they stay the same on every build.
            Random random = new Random(type * 31 + 7);
            Paint veinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            veinPaint.setStyle(Paint.Style.STROKE);
            veinPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            for (int v = 0; v < 5; v++) {
                Path vein = new Path();
                // Veins start in the top 30 units of the outline box and run down in six curved
                // steps of 12 to 22 units.
                float x = random.nextFloat() * 100f;
                float y = random.nextFloat() * 30f;
                vein.moveTo(x, y);
                for (int s = 0; s < 6; s++) {
                    float nx = x + (random.nextFloat() - 0.5f) * 30f;
                    float ny = y + 12f + random.nextFloat() * 10f;
                    vein.quadTo(x + (random.nextFloat() - 0.5f) * 20f, (y + ny) / 2f, nx, ny);
                    y = ny;
                    x = nx;
                }
                vein.transform(matrix);
                veinPaint.setStrokeWidth((random.nextFloat() * 0.5f + 0.35f) * sy);
                // Vein alpha is 10 to 24 percent, so 25 to 61 out of 255.
                veinPaint.setColor((int) ((random.nextFloat() * 0.14f + 0.1f) * 255f) << 24 | 0x82786E);
                canvas.drawPath(vein, veinPaint);
            }
        } else if (texture == 2) {
            // Fine horizontal brushing.
            for (float t = 0f; t < 100f; t += 1.3f) {
                // A stripe every 1.3 units, half a unit tall. Its tint depends on floor(7.3 × t)
                // mod 3.
                paint.setColor((int) Math.floor(7.3f * t) % 3 == 0 ? 0x12FFF0C8 : 0x0D3C2800);
                canvas.drawRect(0f, oy + t * sy, f, oy + (t + 0.5f) * sy, paint);
            }
        }
        paint.setColor(0xFF000000);
        // A vertical wash over the outline box: top sheen fading out by 45 percent, clear until 78
        // percent, then foot shade.
        paint.setShader(new LinearGradient(0f, oy, 0f, oy + 100f * sy, new int[] { topSheen, 0x00FFFFFF, 0, footShade },
                new float[] { 0f, 0.45f, 0.78f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, f, f, paint);
        // A highlight centred at outline point (36, 30), fading to transparent over 34 units.
        paint.setShader(new RadialGradient(ox + 36f * sx, oy + 30f * sy, sy * 34f, highlight, highlight & 0xFFFFFF,
                Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, f, f, paint);
        paint.setShader(null);
        // The mode is reset so the lines and dots can draw outside the shaded area too.
        paint.setXfermode(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < count; i++) {
            char kind = parts[i].charAt(0);
            if (kind == 'x') {
                canvas.save();
                // The line's shadow copy is offset 0.7 units down-right and drawn thinner under
                // the line.
                float d = 0.7f * sy;
                canvas.translate(d, d);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.1f * sy);
                paint.setColor(lineShadow);
                canvas.drawPath(paths[i], paint);
                canvas.restore();
                paint.setStrokeWidth(1.7f * sy);
                paint.setColor(line);
                canvas.drawPath(paths[i], paint);
            } else if (kind == 'e') {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(line);
                canvas.drawPath(paths[i], paint);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        // For each offset the silhouette is filled in the rim colour, then a copy shifted by the
        // offset is cut out. Only a thin edge on the opposite side remains. The second pass is at
        // 45 percent strength.
        if (rimLight != 0) {
            // Rim light: the silhouette minus a shifted copy of itself, once per side.
            Bitmap rimBmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas rimCanvas = new Canvas(rimBmp);
            Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            PorterDuffXfermode cut = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
            float[][] offsets = { { -2f, 1.2f, 1f }, { 2f, 1.2f, 0.45f } };
            for (int j = 0; j < 2; j++) {
                float[] o = offsets[j];
                rimBmp.eraseColor(0);
                rimPaint.setXfermode(null);
                rimPaint.setColor(rimLight);
                // The rim colour's own alpha, scaled by the pass strength.
                rimPaint.setAlpha(Math.round((rimLight >>> 24) * o[2]));
                for (int i = 0; i < count; i++) if (solid(parts[i])) rimCanvas.drawPath(paths[i], rimPaint);
                rimPaint.setXfermode(cut);
                rimPaint.setAlpha(255);
                rimCanvas.save();
                rimCanvas.translate(o[0] * sx, o[1] * sy);
                for (int i = 0; i < count; i++) if (solid(parts[i])) rimCanvas.drawPath(paths[i], rimPaint);
                rimCanvas.restore();
                canvas.drawBitmap(rimBmp, 0f, 0f, null);
            }
            rimBmp.recycle();
        }
        if (glow != 0) {
            // Soft glow behind the silhouette.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            paint.setColor(glow);
            // The blur radius is 4 percent of the bitmap size, at least 1 px.
            paint.setMaskFilter(new BlurMaskFilter(Math.max(1f, 0.04f * f), BlurMaskFilter.Blur.NORMAL));
            for (int i = 0; i < count; i++) if (solid(parts[i])) canvas.drawPath(paths[i], paint);
            paint.setMaskFilter(null);
            paint.setXfermode(null);
        }
        // An elliptical shadow centred under the foot at outline y 94.2, drawn behind the piece.
        if (withShadow) {
            float strength = M_SHADOW[styleIndex][side];
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.save();
            canvas.translate(ox + sx * 50f, oy + 94.2f * sy);
            // Squashes the circle to 20 percent of its width, after correcting for sx and sy.
            canvas.scale(1f, sy * 0.2f / sx);
            float r = 40f * sx;
            paint.setColor(0xFF000000);
            paint.setShader(new RadialGradient(0f, 0f, r,
                    new int[] { shadowCol(strength), shadowCol(strength * 0.45f), shadowCol(0f) },
                    new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
            canvas.drawRect(-r, -r, r, r, paint);
            paint.setShader(null);
            canvas.restore();
            paint.setXfermode(null);
        }
        return bitmap;
    }

    /**
     * Lines ('x') and dots ('e') are details, not part of the silhouette used for rim and glow.
     */
    private static boolean solid(String part) {
        char kind = part.charAt(0);
        return kind != 'x' && kind != 'e';
    }

    /**
     * Alpha is a times 255, rounded: 0.34 gives 87. The colour is always the same near-black.
     */
    private static int shadowCol(float a) {
        return Math.round(a * 255f) << 24 | 0x100C18;
    }

    // Parses the M, L, C, Q and Z commands of an SVG path, from index start on.
    private static Path parsePath(String s, int start) {
        // Parses M, L, C and Q commands and closes on Z. After M, further pairs are taken as L, as
        // in SVG. Numbers may have a leading minus and a decimal point; a missing number reads as
        // 0.
        Path path = new Path();
        float[] args = new float[6];
        int length = s.length();
        int i = start;
        char cmd = 'M';
        while (i < length) {
            char ch = s.charAt(i);
            if (ch == ' ' || ch == ',') {
                i++;
                continue;
            }
            if (Character.isLetter(ch)) {
                i++;
                if (ch == 'Z' || ch == 'z') path.close();
                cmd = ch;
                continue;
            }
            // C takes six numbers, Q four, and M and L two.
            int needed = cmd == 'C' ? 6 : cmd == 'Q' ? 4 : 2;
            for (int k = 0; k < needed; k++) {
                while (i < length && (s.charAt(i) == ' ' || s.charAt(i) == ',')) i++;
                // Only a minus directly before the digits is read as the sign.
                int end = i < length && s.charAt(i) == '-' ? i + 1 : i;
                while (end < length && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.')) end++;
                args[k] = end > i ? Float.parseFloat(s.substring(i, end)) : 0f;
                i = end;
            }
            if (cmd == 'M') {
                path.moveTo(args[0], args[1]);
                // Later pairs without a command letter become lines.
                cmd = 'L';
            } else if (cmd == 'L') {
                path.lineTo(args[0], args[1]);
            } else if (cmd == 'C') {
                path.cubicTo(args[0], args[1], args[2], args[3], args[4], args[5]);
            } else if (cmd == 'Q') {
                path.quadTo(args[0], args[1], args[2], args[3]);
            }
        }
        return path;
    }

    /**
     * Keeps v within lo..hi.
     */
    private static int clamp(int v, int lo, int hi) {
        if (v < lo) v = lo;
        else if (v > hi) v = hi;
        return v;
    }

    // Cubic ease-out.
    private static float ease(float t) {
        // Fast at first, slowing to a stop: t 0.5 gives 0.875.
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /**
     * A capture's shatter, including the blast, lasts 760 ms.
     */
    private static final long CAPTURE_MS = 760;   // capture shatter

    // Think time per level in ms; index 0 is unused.
    static final long[] THINK_MS = { 0, 500, 1200, 2500 };
}
