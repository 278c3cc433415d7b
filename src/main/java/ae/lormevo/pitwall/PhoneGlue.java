/*
 * Plugs the pit wall replay into the host's Module lifecycle. create builds a Feed and a
 * PhoneView, then stores the view in the inherited view field. pause, resume, destroy and back act
 * only when that field holds a PhoneView.
 */
package ae.lormevo.pitwall;

import ae.lormevo.mobile.Module;
import android.app.Activity;
import android.view.View;

/**
 * Pit wall module: thin lifecycle glue over Feed and PhoneView.
 */
public class PhoneGlue extends Module {

    private Feed feed;

    public PhoneGlue(int banner) {
        super("pitwall", "Pit wall", "Formula 1 race replay", 0xFFE10600, banner);
    }

    @Override public View create(Activity act) {
        feed = new Feed();
        final PhoneView pv = new PhoneView(act, feed, accent);
        // postInvalidate lets the feed trigger redraws from any thread.
        feed.onChange = new Runnable() { public void run() { pv.postInvalidate(); } };
        feed.start();
        view = pv;
        return pv;
    }

    @Override public void pause()  { if (view instanceof PhoneView) ((PhoneView) view).pauseReplay(); }
    @Override public void resume() { if (view instanceof PhoneView) ((PhoneView) view).resumeReplay(); }

    @Override public void destroy() {
        // When a PhoneView exists, its release handles teardown; the feed is stopped directly only
        // otherwise.
        if (view instanceof PhoneView) ((PhoneView) view).release();
        else if (feed != null) feed.stop();
    }

    @Override public boolean back() {
        // Returns false when there is no PhoneView, so the host handles back itself.
        return view instanceof PhoneView && ((PhoneView) view).back();
    }
}
