/*
 * Runs the app as a standalone full-screen activity. It creates one Voice, one Sfx and a
 * LettersView that shares the "letters" preferences, then forwards key and back events to the
 * view, falling back to default handling when the view does not take them. Speech stops when the
 * activity stops, and the speech engine and sound pool are released when it is destroyed.
 */
package ae.lormevo.letters;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/** Letters and Numbers for little ones — Arabic, English, and numbers.
 *  Hosts the letters view full screen. */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

    private Voice voice;
    private Sfx sfx;
    private LettersView view;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the display awake while this activity's window is visible.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        voice = new Voice(this);
        sfx = new Sfx(this);
        view = new LettersView(this, voice, sfx, getSharedPreferences("letters", MODE_PRIVATE));
        setContentView(view);
    }

    @Override protected void onResume() { super.onResume();
        // Applied again on each resume so the status and navigation bars are hidden once more when
        // the user returns.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        view.requestFocus(); }
    /**
     * A true result from the view consumes the key; otherwise the default activity handling runs.
     */
    @Override public boolean onKeyDown(int key, KeyEvent e) { if (view.onKey(key)) return true; return super.onKeyDown(key, e); }
    /**
     * The activity's default back handling runs only when the view's back() returns false.
     */
    @Override public void onBackPressed() { if (!view.back()) super.onBackPressed(); }
    @Override protected void onStop() { voice.stop(); super.onStop(); }
    /**
     * Both native resources are freed before the superclass tears the activity down.
     */
    @Override protected void onDestroy() { voice.shutdown(); sfx.release(); super.onDestroy(); }
}
