package ae.lormevo.mobile;

import android.app.Activity;
import android.view.View;

/**
 * The contract the launcher needs to run a LORMEVO module on a phone. Every
 * module is built against a real Activity and then shown either by itself
 * (when its view is a PhoneUI) or inside the generic PhoneHost.
 */
public abstract class Module {

    public final String id, title, sub;
    public final int accent, banner;

    /** The lifted module view. Built once against the Activity context. */
    public View view;

    public Module(String id, String title, String sub, int accent, int banner) {
        this.id = id; this.title = title; this.sub = sub; this.accent = accent; this.banner = banner;
    }

    /** Build the view. Called once on the UI thread with the real Activity. */
    public abstract View create(Activity act);

    public void start() {}
    public void resume() {}
    public void pause() {}
    public void stop() {}
    public void destroy() {}

    /**
     * The five bottom-bar controls, in order: left, up, OK, down, right.
     * Modules may name them themselves.
     */
    public String[] labels() {
        return new String[]{ "◀", "▲", "OK", "▼", "▶" };
    }

    /** Android KeyEvent codes behind labels(), index for index. */
    public int[] keys() {
        // pressControl indexes this array with a position taken from labels(), so it must have at
        // least as many entries as labels().
        return new int[]{ android.view.KeyEvent.KEYCODE_DPAD_LEFT,
                android.view.KeyEvent.KEYCODE_DPAD_UP,
                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                android.view.KeyEvent.KEYCODE_DPAD_DOWN,
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT };
    }

    /**
     * How to arrange the content on a phone. Each row is a list of panels laid
     * out left to right, and the rows are stacked top to bottom and scrolled.
     * Panels inside a row scale together to fill the row. By default the left
     * half of the view sits above the right half.
     */
    public float[][][] rows() {
        // Each default row holds one panel, so each half of the 1920-wide canvas is scaled to the
        // full host width. On a 1080px-wide screen both halves scale by 1080/960 = 1.125 and are
        // 1215px tall.
        return new float[][][]{
                { { 0, 0, 960, PhoneHost.DH } },
                { { 960, 0, PhoneHost.DW, PhoneHost.DH } }
        };
    }

    /** The module's own layout for a phone, falling back to rows(). */
    public float[][][] layout() {
        try {
            // getMethod finds only public methods. A missing method, a null result or a result
            // that fails the cast all fall back to rows().
            Object r = view.getClass().getMethod("phoneRows").invoke(view);
            if (r != null) return (float[][][]) r;
        } catch (Exception ignored) { }
        return rows();
    }

    /** Feed a d-pad key into the module through its onKey(int) method. */
    public boolean key(int keyCode) {
        try {
            Object r = view.getClass()
                    .getMethod("onKey", int.class).invoke(view, keyCode);
            // Any non-Boolean or null result counts as not handled. An exception thrown inside
            // onKey is caught here and also gives false.
            return r instanceof Boolean && (Boolean) r;
        } catch (Exception e) { return false; }
    }

    /** Tap in the module's own pixel space. Modules expose phoneTap(x, y). */
    public boolean tap(float x, float y) {
        try {
            Object r = view.getClass()
                    .getMethod("phoneTap", float.class, float.class).invoke(view, x, y);
            return r instanceof Boolean && (Boolean) r;
        } catch (Exception e) { return false; }
    }

    /** Steps back through the view's back() method; without one, sends a back key. */
    public boolean back() {
        try {
            // Any failure, including an exception thrown by back() itself, falls through to a back
            // key. If that is not handled either, the activity finishes.
            Object r = view.getClass().getMethod("back").invoke(view);
            return r instanceof Boolean && (Boolean) r;
        } catch (Exception e) { return key(android.view.KeyEvent.KEYCODE_BACK); }
    }
}
