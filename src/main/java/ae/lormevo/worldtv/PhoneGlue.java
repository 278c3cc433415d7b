/*
 * Plugs World of TV into the phone hub as a Module. create builds a Lib and a PhoneView, routes
 * the Lib's change signal to the view, and starts the load. resume points the static image target
 * and the player's Lib back at this instance. pause and stop write out pending health results, and
 * destroy detaches the signal before stopping the Lib. prefetch is a separate static path that
 * fills the channel-list cache before any module is created.
 */
package ae.lormevo.worldtv;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import java.io.File;

import ae.lormevo.mobile.Module;

/**
 * World of TV as a phone module: a PhoneView over its own Lib. Constructing it does no work; the
 * Lib is built in create().
 */
public class PhoneGlue extends Module {

    /**
     * Both stay null until create. Every other lifecycle method checks for that first.
     */
    private Lib lib;
    private PhoneView pv;

    public PhoneGlue(int banner) {
        // Module id "worldtv", the app name, a tagline, the accent and the banner resource passed
        // in.
        super("worldtv", PhoneView.APP, "Free live TV from around the world", PhoneView.ACC, banner);
    }

    @Override public View create(Activity act) {
        lib = new Lib(act);
        pv = new PhoneView(act, lib);
        // Built once and reused, so each posted change refreshes the same view.
        final Runnable refresh = new Runnable() { public void run() { pv.refresh(); } };
        // Lib calls this from its worker threads, so the refresh is posted to the UI thread.
        lib.onChange = new Runnable() { public void run() { pv.post(refresh); } };
        // Started only after onChange is set, so the first results already reach the view.
        lib.load();
        view = pv;
        return pv;
    }

    /**
     * Img.target and the player's Lib are single static slots, so the module takes both back
     * whenever it returns to the front.
     */
    @Override public void resume() {
        // Called before create, there is nothing to take back.
        if (pv == null) return;
        Img.target = pv;
        MainActivity.current = lib;
        pv.refresh();
    }

    // Health results are saved in batches of 25, so what is pending is written on the way out.
    @Override public void pause() { if (lib != null) lib.flush(); }
    @Override public void stop() { if (lib != null) lib.flush(); }

    @Override public void destroy() {
        if (lib == null) return;
        // Detached first, so a late load or probe posts nothing to the discarded view.
        lib.onChange = null;
        lib.flush();
        // Stopped only after the flush, so results still pending are written first.
        lib.stop();
    }

    /**
     * Warms the channel list when the hub opens: on a thread of its own, the list is downloaded
     * into filesDir/index.m3u when that is missing or older than a day. The download goes through
     * a file of its own and is renamed into place, so it never shares index.m3u.tmp with a
     * Lib.load running meanwhile.
     */
    public static void prefetch(Context ctx) {
        // Resolved on the calling thread. The worker only needs the File.
        final File dir = ctx.getFilesDir();
        new Thread(new Runnable() { public void run() {
            // One prefetch at a time: a hub created again meanwhile waits here and then finds the
            // list fresh.
            synchronized (PhoneGlue.class) {
                File cache = new File(dir, "index.m3u"), pre = new File(dir, "prefetch.m3u");
                // A cache last modified at most 86,400,000 ms ago, which is 24 hours, counts as
                // fresh.
                if (cache.exists() && System.currentTimeMillis() - cache.lastModified() <= 86400000L) return;
                for (String src : Lib.SOURCES) {
                    // Sources are tried in order, and the first download that succeeds is moved
                    // into place. If every source throws, only warnings are logged and the cache
                    // is left as it was.
                    try { Lib.download(src, pre); pre.renameTo(cache); return; }
                    catch (Exception x) { Log.w("WorldOfTV", "prefetch " + src, x); }
                }
            }
        } }, "worldtv-prefetch").start();
    }
}
