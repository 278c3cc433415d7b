/*
 * Shows the Pulse screen full screen with the screen kept on. Data supplies content and the Globe
 * renders frames on its own thread, and both feed one PulseView. Data redraws the view through its
 * onChange callback. onStart and onStop pause and resume both background loops while the activity
 * is hidden, and onDestroy ends them.
 */
package ae.lormevo.pulse;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class MainActivity extends Activity {

    private Data data;
    private Globe globe;
    private PulseView view;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        data = new Data();
        globe = new Globe(getResources(), 400, 18f);   // 400px globe, 18° tilt
        // Mode 0 is private preferences, stored under the same "pulse" name the phone module uses.
        view = new PulseView(this, data, globe, getSharedPreferences("pulse", 0));
        data.onChange = new Runnable() { public void run() { view.postInvalidate(); } };
        setContentView(view);
        data.start();
    }

    @Override protected void onResume() {
        super.onResume();
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);   // immersive
        view.requestFocus();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (view.onKey(keyCode)) return true;
        return super.onKeyDown(keyCode, e);
    }

    /**
     * Back goes to the view as KEYCODE_BACK first; the activity finishes only if the view declines
     * it.
     */
    @Override public void onBackPressed() { if (!view.onKey(KeyEvent.KEYCODE_BACK)) super.onBackPressed(); }

    @Override protected void onStart() { super.onStart(); data.paused = false; globe.paused = false; }
    /**
     * While paused, the globe thread only sleeps in 300 ms steps and renders nothing.
     */
    @Override protected void onStop() { data.paused = true; globe.paused = true; super.onStop(); }
    /**
     * Globe.stop clears alive and ready, which ends its render loop after the current sleep.
     */
    @Override protected void onDestroy() { data.stop(); globe.stop(); super.onDestroy(); }
}
