/*
 * Runs the app full screen with the display kept on, hosting a NoorView. onCreate builds Place and
 * Chime over the "noor" preferences and makes Place changes redraw the view. Each resume detects
 * the place again, hides the system bars and refocuses the view. Keys and back go to the view
 * first. Destroy detaches the callback and releases the chime.
 */
package ae.lormevo.noor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class MainActivity extends Activity {

    private NoorView view;
    private Place place;
    private Chime chime;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences prefs = getSharedPreferences("noor", MODE_PRIVATE);
        place = new Place(prefs);
        chime = new Chime(this);
        view = new NoorView(this, prefs, place, chime);
        place.onChange = new Runnable() {
            // postInvalidate works from any thread, so the callback does not depend on which
            // thread Place uses.
            public void run() { view.postInvalidate(); }
        };
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        place.detect();
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        view.requestFocus();
        view.invalidate();
    }

    /** Keys go to the view first; unhandled ones fall through to the activity. */
    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // The view's boolean result decides whether the activity's default handling still runs.
        return view.onKey(code) || super.onKeyDown(code, event);
    }

    @Override
    public void onBackPressed() {
        // back() returns true when the view used the press itself, so the activity only closes
        // when it returns false.
        if (!view.back()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the callback first keeps a detection that finishes late from redrawing a
        // destroyed view.
        place.onChange = null;
        chime.release();
        super.onDestroy();
    }
}
