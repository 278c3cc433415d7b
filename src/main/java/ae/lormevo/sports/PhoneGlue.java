package ae.lormevo.sports;

import android.app.Activity;
import android.view.View;

import ae.lormevo.mobile.Module;

/**
 * Phone shell of the sports player: hosts a PhoneView over an Espn engine. Polling runs
 * while the tab is started/resumed and is paused on stop/pause.
 */
public class PhoneGlue extends Module {

  private PhoneView pv;
  private Espn espn;

  public PhoneGlue(int banner) {
    super("sports", "Sports", "Live scores, squads and stats", 0xFF2BE38B, banner);
  }

  @Override public View create(Activity act) {
    espn = new Espn();
    pv = new PhoneView(act, espn, accent);
    // Espn change → dataChanged(); logo loads → just repaint.
    espn.onChange = new Runnable() { public void run() { pv.dataChanged(); } };
    // The hook is kept in a field because destroy() compares it by identity before clearing the
    // shared slot.
    logoloadhook = new Runnable() { public void run() { pv.postInvalidate(); } };
    Logos.onLoad = logoloadhook;
    espn.start();
    view = pv;
    return pv;
  }

  private Runnable logoloadhook;   // kept so destroy() can detach it

  /** Tab shown: resume polling + logo repaints. */
  private void run() {
    if (espn == null) return;
    espn.paused = false; espn.start();
    // This reclaims the static Logos slot, since another host may have replaced it while this tab
    // was hidden.
    Logos.onLoad = logoloadhook;
    pv.resume();
  }

  /** Tab hidden: pause polling + repaints. */
  private void hold() {
    if (espn == null) return;
    // This only sets paused. The engine is not released, and Logos.onLoad stays attached.
    espn.paused = true;
    pv.pause();
  }

  @Override public void start()   { run(); }
  @Override public void resume()  { run(); }
  @Override public void stop()    { hold(); }
  @Override public void pause()   { hold(); }

  /** Detaches the callbacks and releases the engine. Idempotent. */
  @Override public void destroy() {
    if (espn == null) return;
    espn.onChange = null;
    // Only clear the slot if it still holds this hook, so another host's hook is not dropped.
    if (Logos.onLoad == logoloadhook) Logos.onLoad = null;
    espn.release();
    // A null engine turns later destroy(), run() and hold() calls into no-ops.
    espn = null;
  }

  /** Lets the view consume Android BACK first. */
  @Override public boolean back() { return pv != null && pv.back(); }
}
