/*
 * Plugs the letters content into the phone tab host. create builds its own Voice, Sfx and a
 * PhoneView that shares the "letters" preferences, and the host's lifecycle calls are forwarded to
 * them. The view, title and accent fields come from the superclass.
 */
package ae.lormevo.letters;

import android.app.Activity;
import android.view.View;

/** The Letters module inside the phone tab host. */
public class PhoneGlue extends ae.lormevo.mobile.Module {
    private Voice voice;
    private Sfx sfx;
    /**
     * The colour is an opaque ARGB value.
     */
    public PhoneGlue(int banner) { super("letters", "Letters", "Letters and numbers for little ones", 0xFFFF6B6B, banner); }

    @Override public View create(Activity a) {
        voice = new Voice(a);
        sfx = new Sfx(a);
        view = new PhoneView(a, voice, sfx,
            a.getSharedPreferences("letters", a.MODE_PRIVATE), title, accent);
        return view;
    }

    @Override public void resume() { if (view != null) view.invalidate(); }
    /**
     * With a view present, quiet() on the view handles silencing; without one, only pending speech
     * is stopped.
     */
    @Override public void stop() { if (view != null) ((PhoneView) view).quiet(); else if (voice != null) voice.stop(); }
    /**
     * Each resource is null-checked because destroy can arrive before create ever ran.
     */
    @Override public void destroy() { if (view != null) ((PhoneView) view).release(); if (voice != null) voice.shutdown(); if (sfx != null) sfx.release(); }
}
