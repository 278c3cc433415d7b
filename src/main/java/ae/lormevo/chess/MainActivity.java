package ae.lormevo.chess;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The whole game is one {@link ChessView}, shown full-screen in immersive mode.
 * {@link #dispatchKeyEvent} hands key presses to the view on the way down and
 * remembers which ones it consumed, so the matching KEY_UP is swallowed too
 * instead of reaching the system unpaired.
 */
public final class MainActivity extends Activity {

    private ChessView view;
    /**
     * Indexed by key code; codes outside 0..511 are never recorded, so their KEY_UP always goes to
     * the default dispatch.
     */
    private final boolean[] consumed = new boolean[512];

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must run before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        view = new ChessView(this);
        // Leaving the game closes the activity.
        view.setOnExit(new Runnable() { @Override public void run() { finish(); } });
        setContentView(view);
        immersive();
        view.requestFocus();
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Re-apply on every focus gain, because dialogs or edge swipes can bring the system bars back.
     */
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) immersive(); }

    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        int code = ev.getKeyCode();
        boolean inRange = code >= 0 && code < consumed.length;
        boolean hit;
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            hit = view != null && view.onRemoteKey(code, ev);
            // Written even when false, so a stale flag from an earlier press of the same key is
            // cleared.
            if (inRange) consumed[code] = hit;
            if (hit) return true;
        } else if (ev.getAction() == KeyEvent.ACTION_UP && inRange && consumed[code]) {
            consumed[code] = false;
            return true;
        }
        return super.dispatchKeyEvent(ev);
    }

    /**
     * Saved before super.onPause so the game state is stored while the activity is still fully
     * live.
     */
    @Override protected void onPause() { if (view != null) view.save(); super.onPause(); }
    @Override protected void onDestroy() {
        if (view != null) view.shutdown();
        super.onDestroy();
    }
}
