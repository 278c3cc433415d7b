/*
 * Hosts a ChessPhoneView as a module: create builds it with the accent colour and stores it as
 * both cv and view, and each later lifecycle or back call reaches the view only while cv is set.
 */
package ae.lormevo.chess;

import android.app.Activity;
import android.view.View;

import ae.lormevo.mobile.Module;

/**
 * Module glue that hosts a {@link ChessPhoneView} and forwards lifecycle and
 * back-button calls to it.
 */
public class PhoneGlue extends Module {
    private ChessPhoneView cv;

    public PhoneGlue(int order) {
        super("chess", "Chess", "Play chess — 3D pieces, two players", 0xFF8C7BE8, order);
    }

    @Override public View create(Activity a) { cv = new ChessPhoneView(a, accent); view = cv; return view; }
    @Override public void start()   {}
    @Override public void resume()  { if (cv != null) cv.resumed(); }
    @Override public void pause()   { if (cv != null) cv.paused(); }
    @Override public void stop()    { if (cv != null) cv.paused(); }
    /**
     * Clearing cv after shutdown turns any later resume, pause, stop or back into a no-op, with
     * back reporting false.
     */
    @Override public void destroy() { if (cv != null) { cv.shutdown(); cv = null; } }
    @Override public boolean back() { return cv != null && cv.back(); }
}
