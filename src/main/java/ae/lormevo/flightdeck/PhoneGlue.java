/*
 * Hosts a PhoneView as a module with its own Feed, read from the "deck" preferences and switched
 * to wide boards before the view is built. resume starts the feed against the view's bridge, pause
 * stops both, and back defers to the view.
 */
package ae.lormevo.flightdeck;

import android.app.Activity;
import android.view.View;

import ae.lormevo.mobile.Module;

/** Module glue that hosts a PhoneView with its own Feed. */
public class PhoneGlue extends Module {
    private PhoneView pv;
    private Feed feed;

    public PhoneGlue(int banner) {
        super("flightdeck", "Flight deck",
                "Live radar and airport boards", 0xFF2EE6C5, banner);
    }

    @Override public View create(Activity a) {
        feed = new Feed(a.getSharedPreferences("deck", Activity.MODE_PRIVATE));
        feed.wideBoards = true;
        pv = new PhoneView(a, feed, accent);
        view = pv;
        return view;
    }

    /**
     * Checking feed also guards pv, since create sets both together.
     */
    @Override public void resume() {
        if (feed != null) { feed.start(pv.bridge()); pv.resume(); }
    }
    @Override public void pause() {
        if (feed != null) { feed.stop(); pv.pause(); }
    }
    @Override public void destroy() {
        if (feed != null) feed.stop();
    }
    @Override public boolean back() { return pv != null && pv.back(); }
}
