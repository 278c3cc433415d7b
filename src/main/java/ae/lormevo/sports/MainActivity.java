/*
 * Hosts a SportsView over an Espn engine and routes one repaint runnable from both data updates
 * and logo loads to that view. onResume restarts polling and the view, onPause stops both, and
 * onDestroy detaches the callbacks before releasing the engine.
 */
package ae.lormevo.sports;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class MainActivity extends Activity {

  private SportsView view;
  private Espn espn;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    espn = new Espn();
    view = new SportsView(this, espn);
    // Refresh on live(data) updates AND on logo loads (so real logos swap in).
    Runnable repaint = new Runnable() { public void run() {
      // postInvalidate is used because Logos runs onLoad on its download worker thread, not the UI
      // thread.
      View vw = view; if (vw != null) vw.postInvalidate();
    }};
    espn.onChange = repaint;
    // Logos.onLoad is a single static slot, so this replaces any hook set by another screen.
    Logos.onLoad = repaint;
    setContentView(view);
    hideBars();
  }

  private void hideBars() {
    view.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  @Override protected void onResume() { super.onResume(); hideBars(); espn.paused = false; espn.start(); view.resume(); }
  @Override protected void onPause()  { espn.stop(); view.pause(); super.onPause(); }
  @Override protected void onDestroy(){
    espn.onChange = null; Logos.onLoad = null;   // drop callbacks before tearing down
    espn.release(); super.onDestroy();
  }

  @Override public boolean onKeyDown(int code, KeyEvent ev) {
    // The view gets each key first; unhandled keys fall through to default Activity handling.
    if (view.onKey(code)) return true;
    return super.onKeyDown(code, ev);
  }
}
