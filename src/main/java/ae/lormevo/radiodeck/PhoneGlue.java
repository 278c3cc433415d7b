/*
 * Adapts the radio to a host Module. create builds a Radio and a PhoneView for the host activity,
 * and the start, stop, destroy and back hooks pass through to them, each guarded for the case
 * where create has not run yet.
 */
package ae.lormevo.radiodeck;

import android.app.Activity;
import android.view.View;

import ae.lormevo.mobile.Module;

public class PhoneGlue extends Module
{
    private Radio radio;
    private PhoneView pv;

    public PhoneGlue(int accent)
    {
        super("radiodeck", "Radio deck", "Vinyl and cassette radio", 0xFFF5B041, accent);
    }

    @Override public View create(Activity host)
    {
        App.ctx = host.getApplicationContext();
        radio = new Radio();
        pv = new PhoneView(host, radio, host.getSharedPreferences("radio", Activity.MODE_PRIVATE), accent);
        radio.onChange = new Runnable() { public void run() { pv.postInvalidate(); } };
        pv.start();
        view = pv;
        return pv;
    }

    @Override public void start() { if (pv != null) pv.unsuspend(); }
    @Override public void stop() { if (pv != null) pv.suspend(); }

    @Override public void destroy()
    {
        // onChange is cleared first so that late callbacks from worker threads stop posting
        // redraws to a view that is going away.
        if (radio != null) { radio.onChange = null; radio.release(); }
    }

    @Override public boolean back() { return pv != null && pv.back(); }
}
