package ae.lormevo.mobile;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;

/** Small window helpers for the activities. */
final class Shell {
    private Shell() {}

    /** Colour the system bars and show the view full size in a frame of the same colour. */
    static void content(Activity act, View v, int argb) {
        try {
            // Bar colouring is best effort. Any failure is swallowed and the content is still set.
            act.getWindow().setStatusBarColor(argb);
            act.getWindow().setNavigationBarColor(argb);
        } catch (Throwable ignored) { }
        FrameLayout root = new FrameLayout(act);
        root.setBackgroundColor(argb);
        // The frame is padded clear of the system bars, and its own colour fills behind them.
        root.setFitsSystemWindows(true);
        root.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        act.setContentView(root);
    }

    /** On API 33 and later, routes system back to the given action. */
    static void onBack(Activity act, final Runnable back) {
        // Below API 33 nothing is registered here, and back reaches the activity's onBackPressed
        // directly.
        if (Build.VERSION.SDK_INT >= 33) {
            act.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    new OnBackInvokedCallback() {
                        public void onBackInvoked() { back.run(); }
                    });
        }
    }
}
