package ae.lormevo.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * One Activity hosts every module. The module is built here, against THIS
 * activity's context, so clicks reach its controls and the OS can attach a
 * soft keyboard to any field in it.
 */
public class ModuleActivity extends Activity {
    private Module m;
    private PhoneHost host;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // byId builds fresh module instances, so this activity owns its own Module. A missing or
        // unknown extra gives null.
        m = Modules.byId(getIntent().getStringExtra("module"));
        if (m == null) { finish(); return; }
        // A module failing to open must not take the whole launcher down with
        // it. Log the error, tell the person, and close this screen.
        try {
            m.create(this);
        } catch (Throwable t) {
            Log.e("LORMEVO", "open " + m.id, t);
            Toast.makeText(this, m.title + " couldn't open. Please try again.",
                    Toast.LENGTH_LONG).show();
            // m is cleared so the lifecycle callbacks below skip a module that failed to build.
            m = null; finish(); return;
        }
        // A module whose view is a PhoneUI fills the window on its own;
        // anything else goes through the generic host and its control bar.
        if (m.view instanceof PhoneUI) {
            Shell.content(this, m.view, 0xFF07080B);
        } else {
            host = new PhoneHost(this, m, new Runnable() { @Override public void run() { finish(); } });
            Shell.content(this, host, 0xFF06070A);
        }

        // System back steps back a level inside the module and only leaves
        // when the module has nothing left to step back from. API 33 routes
        // back through this; older systems use onBackPressed below directly.
        Shell.onBack(this, new Runnable() { @Override public void run() { onBackPressed(); } });
    }

    /**
     * Start and resume run after super, while pause, stop and destroy run before it. The module's
     * active span therefore sits inside the activity's own.
     */
    @Override protected void onStart()   { super.onStart();   if (m != null) m.start(); }
    @Override protected void onStop()    { if (m != null) m.stop();    super.onStop(); }
    @Override protected void onResume()  { super.onResume();  if (m != null) m.resume(); }
    @Override protected void onPause()   { if (m != null) m.pause();   super.onPause(); }
    @Override protected void onDestroy() { if (m != null) m.destroy(); super.onDestroy(); }

    /** The module gets back first. Only step out of the app from its top level. */
    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        boolean handled = false;
        if (host != null) { handled = host.back(); }
        else { handled = m != null && m.view instanceof PhoneUI && ((PhoneUI) m.view).back(); }
        if (!handled) finish();
    }

    /** Hardware and soft keys reach the module too, so keyboard devices work. */
    @Override public boolean onKeyDown(int code, KeyEvent e) {
        // The back key is passed to super so it reaches onBackPressed. Invalidate shows the
        // module's change now instead of on the next tick.
        if (host != null && code != KeyEvent.KEYCODE_BACK && m != null && m.key(code)) {
            host.invalidate();
            return true;
        }
        return super.onKeyDown(code, e);
    }
}
