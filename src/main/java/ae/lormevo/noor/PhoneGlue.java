/*
 * Fits Noor into the mobile module host. create builds Place, Chime and a PhoneView, and routes
 * Place changes to the view's placeChanged. resume detects the place again and then tells the
 * view. destroy unhooks the callback and releases the chime. pause does nothing.
 */
package ae.lormevo.noor;

import ae.lormevo.mobile.Module;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Noor as a phone module: builds a {@link PhoneView} and forwards the
 * lifecycle to it.
 */
public class PhoneGlue extends Module {

    private Place place;
    private Chime chime;

    public PhoneGlue(int ordinal) {
        // Module id, shown name, subtitle, accent colour and the module's position number.
        super("noor", "Noor", "Prayer times, wudu and salah", 0xffe7c77d, ordinal);
    }

    @Override
    public View create(Activity activity) {
        SharedPreferences prefs =
                activity.getSharedPreferences("noor", Context.MODE_PRIVATE);
        place = new Place(prefs);
        chime = new Chime(activity);
        final PhoneView phone =
                new PhoneView(activity, prefs, place, chime, title, accent);
        place.onChange = new Runnable() {
            public void run() { phone.placeChanged(); }
        };
        // Stored in the inherited view field so resume can reach the PhoneView later.
        view = phone;
        return phone;
    }

    @Override
    public void resume() {
        // re-detect on every return, as the full app does
        if (place != null) place.detect();
        if (view != null) ((PhoneView) view).resumed();
    }

    @Override
    public void destroy() {
        if (place != null) place.onChange = null;
        if (chime != null) chime.release();
    }

    @Override
    public void pause() {
    }
}
