/*
 * Shows the pit wall replay full screen with the screen kept on. A Feed supplies the data and asks
 * the WallView to redraw through its onChange callback. postInvalidate lets that callback run on
 * any thread. The callback is set before the feed starts.
 */
package ae.lormevo.pitwall;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

public class MainActivity extends Activity {

    private Feed feed;
    private WallView view;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        feed = new Feed();
        view = new WallView(this, feed);
        feed.onChange = new Runnable() { public void run() { view.postInvalidate(); } };
        setContentView(view);
        feed.start();
    }

    @Override protected void onResume() {
        super.onResume();
        view.setSystemUiVisibility(4102);   // immersive
        view.requestFocus();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Keys go to the view first; only keys it declines fall back to the default Activity
        // handling.
        if (view.onKey(keyCode)) return true;
        return super.onKeyDown(keyCode, e);
    }

    /**
     * Stops the feed's updates once the activity is gone.
     */
    @Override protected void onDestroy() { super.onDestroy(); feed.stop(); }
}
