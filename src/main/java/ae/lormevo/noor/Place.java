package ae.lormevo.noor;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Derived location — source of both the clock's time zone and the prayer-time
 * location.  Starts from a Dubai fallback, then asks two free no-key
 * geolocation HTTP endpoints.  The result is cached in preferences so every
 * later boot starts from the last detected place.
 */
final class Place {
    /**
     * Dubai fallback, used until a cached or detected place replaces it.
     */
    String name = "Dubai";
    String country = "AE";      // ISO code — picks the calculation method
    String tz = "Asia/Dubai";
    double lat = 25.2048;
    double lng = 55.2708;

    volatile Runnable onChange;     // invoked on the detection thread after a successful save

    private final SharedPreferences prefs;

    Place(SharedPreferences p) {
        prefs = p;
        if (p.contains("auto_name")) {
            name = p.getString("auto_name", name);
            country = p.getString("auto_cc", country);
            tz = p.getString("auto_tz", tz);
            // SharedPreferences stores no doubles, so coordinates round-trip exactly as their raw
            // long bits.
            lat = Double.longBitsToDouble(p.getLong("auto_lat", Double.doubleToLongBits(lat)));
            lng = Double.longBitsToDouble(p.getLong("auto_lng", Double.doubleToLongBits(lng)));
            detected = true;
        }
    }

    TimeZone zone() { return TimeZone.getTimeZone(tz); }

    /** Calculation method for the current country. */
    PrayerTimes.Method method() { return PrayerTimes.forCountry(country); }

    /** True once real detection (cache or network) has saved a location,
     *  as opposed to the Dubai fallback. */
    boolean detected;

    /** Re-detect at most once every 20 hours, and only in the background. */
    void detect() {
        // auto_at is written only by save, so a failed lookup leaves it old and the next call
        // tries again.
        long at = prefs.getLong("auto_at", 0);
        // 20 h is 72,000,000 ms; a missing timestamp of 0 always passes.
        if (System.currentTimeMillis() - at < 20L * 3600 * 1000) return;
        new Thread(() -> {
            try {
                // First endpoint: a usable answer needs latitude and a non-empty city, and
                // returning here skips the second.
                JSONObject j = new JSONObject(get("https://ipapi.co/json/"));
                if (j.has("latitude") && j.optString("city", "").length() > 0) {
                    save(j.optString("city"), j.optString("country_code"),
                         j.optString("timezone"), j.optDouble("latitude"),
                         j.optDouble("longitude"));
                    return;
                }
            } catch (Exception ignored) {}
            try {
                // Second endpoint, reached when the first throws, errors or lacks a city.
                JSONObject j = new JSONObject(get("https://ipwho.is/"));
                if (j.optBoolean("success") && j.optString("city", "").length() > 0) {
                    // This service nests the zone id inside a timezone object.
                    JSONObject tzo = j.optJSONObject("timezone");
                    save(j.optString("city"), j.optString("country_code"),
                         tzo != null ? tzo.optString("id") : "Asia/Dubai",
                         j.optDouble("latitude"), j.optDouble("longitude"));
                }
            } catch (Exception ignored) {}
        }, "noor-locate").start();
    }

    private void save(String name, String cc, String tz, double lat, double lng) {
        // optDouble yields NaN for a missing key, so this rejects answers without coordinates; an
        // empty zone id is refused too.
        if (Double.isNaN(lat) || Double.isNaN(lng) || tz == null || tz.length() == 0) return;
        this.name = name; this.country = cc; this.tz = tz; this.lat = lat; this.lng = lng;
        detected = true;
        // apply() persists in the background; the fields above are already live.
        prefs.edit().putString("auto_name", name).putString("auto_cc", cc)
             .putString("auto_tz", tz)
             .putLong("auto_lat", Double.doubleToLongBits(lat))
             .putLong("auto_lng", Double.doubleToLongBits(lng))
             .putLong("auto_at", System.currentTimeMillis()).apply();
        // Read once so a concurrent reset to null cannot land between the check and the call.
        Runnable r = onChange;
        if (r != null) r.run();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setRequestProperty("User-Agent", "Noor-TV/1.0");
            // Error statuses throw, so detect falls through to the next endpoint or gives up.
            if (c.getResponseCode() >= 400) throw new Exception("HTTP " + c.getResponseCode());
            InputStream in = c.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                return out.toString("UTF-8");
            } finally { in.close(); }
        } finally { c.disconnect(); }
    }
}
