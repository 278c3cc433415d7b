/*
 * Plugs Pulse into the host's Module lifecycle. create builds Data, a 400 px globe tilted 18
 * degrees and a PhoneView, and wires data changes to the view. start and stop also pause and
 * unpause the background work, while resume and pause only toggle whether the view is shown. After
 * destroy, pv is null, so later calls do nothing.
 */
package ae.lormevo.pulse;

import ae.lormevo.mobile.Module;
import android.app.Activity;
import android.view.View;

/**
 * Pulse module: thin lifecycle glue over Data, Globe and PhoneView.
 */
public class PhoneGlue extends Module {

    private Data data;
    private Globe globe;
    private PhoneView pv;

    public PhoneGlue(int banner) {
        super("pulse", "Pulse", "News, markets and gold", 0xFF3FE0FF, banner);
    }

    @Override public View create(Activity act) {
        data = new Data();
        globe = new Globe(act.getResources(), 400, 18f);
        pv = new PhoneView(act, data, globe, act.getSharedPreferences("pulse", 0));
        data.onChange = new Runnable() { public void run() {
            // Reads pv once into a local so a concurrent destroy cannot null it between the check
            // and the call.
            PhoneView v = pv;
            if (v != null) v.dataChanged();
        }};
        data.start();
        view = pv;
        return pv;
    }

    // start()/stop() gate data refreshes and globe rendering; all four toggle the view's shown state
    @Override public void start() {
        if (data != null) data.paused = false;
        PhoneView v = pv; if (v != null) v.setShown(true);
    }
    @Override public void stop() {
        if (data != null) data.paused = true;
        if (globe != null) globe.paused = true;
        PhoneView v = pv; if (v != null) v.setShown(false);
    }
    @Override public void resume() { PhoneView v = pv; if (v != null) v.setShown(true); }
    @Override public void pause()  { PhoneView v = pv; if (v != null) v.setShown(false); }

    @Override public void destroy() {
        // The callback is detached before stopping, so no late change reaches the discarded view.
        if (data != null) { data.onChange = null; data.stop(); }
        if (globe != null) globe.stop();
        // With pv null, back, the visibility calls and any pending callback all become no-ops.
        pv = null;
    }

    /**
     * Returns false before create or after destroy, so the host handles back itself.
     */
    @Override public boolean back() { return pv != null && pv.back(); }
}
