/*
 * Runs a full-screen activity that owns one Radio and the RadioView drawing it, keeps the screen
 * on and offers key presses to the view before the default handling. Lifecycle calls map onto the
 * view's suspend and unsuspend, and destroy releases the radio.
 */
package ae.lormevo.radiodeck;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class MainActivity extends Activity
{
    private Radio radio;
    private RadioView view;

    @Override protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        // Set before anything can play, because Radio passes this context to MediaPlayer when
        // opening a stream.
        App.ctx = getApplicationContext();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        radio = new Radio();
        view = new RadioView(this, radio, getSharedPreferences("radio", MODE_PRIVATE));
        setContentView(view);
        // Radio changes its state on background threads, so the redraw is posted rather than drawn
        // in place.
        radio.onChange = new Runnable() { public void run() { view.postInvalidate(); } };
        view.start();
    }

    @Override protected void onResume()
    {
        super.onResume();
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        view.requestFocus();
    }

    @Override public boolean onKeyDown(int k, KeyEvent e)
    {
        if (view.onKey(k)) return true;
        return super.onKeyDown(k, e);
    }

    @Override protected void onStart() { super.onStart(); view.unsuspend(); }
    @Override protected void onStop() { view.suspend(); super.onStop(); }
    @Override protected void onDestroy() { radio.release(); super.onDestroy(); }
}
