package ae.lormevo.pulse;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Day/night Earth as an orthographic globe: equirectangular day and night plates
 * blended across a smooth terminator with a faint glow along it. The view sits over a
 * chosen longitude and is tipped off the equator by a fixed latitude tilt. The tilt is
 * baked into per-pixel tables, so each frame is table lookups plus the sun's position.
 * Frames are rendered on a background thread into two alternating bitmaps.
 */
public class Globe {

    /**
     * TW must stay a power of two: columns wrap with & (TW - 1), e.g. -5 & 2047 = 2043.
     */
    static final int TW = 2048, TH = 1024;   // equirectangular plate size in px
    /**
     * Marks rays that miss the disc in colOff; real offsets stay within about ±TW/2, so they never
     * collide.
     */
    static final int OUT = Integer.MIN_VALUE;

    private int[] day, night;                 // [TH*TW]
    final int N; final float tilt;
    /**
     * Volatile because the render thread reads it each frame.
     */
    volatile float centerLon = 55f;           // longitude under the globe centre

    // per-ray tables: plate row offset, base column (pre-centre-lon), rotated surface
    // vector (sinLat / cosLat·cosLon — the day/night test), static plate shading.
    private final int[] rowIdx, colOff;
    private final float[] sinLat, cosLat, shade;
    private final int[] out;
    private final float[] cosTab = new float[TW];
    private final Bitmap[] bufs = new Bitmap[2];
    private int cur;
    /**
     * Volatile so readers on other threads see the last finished buffer, and null until the first
     * frame.
     */
    private volatile Bitmap front;
    volatile boolean ready, paused;
    private volatile boolean alive = true;

    Globe(final Resources res, int size, float tiltDeg) {
        N = size; tilt = tiltDeg;
        rowIdx = new int[N * N]; colOff = new int[N * N];
        sinLat = new float[N * N]; cosLat = new float[N * N];
        shade = new float[N * N];
        out = new int[N * N];

        double t = Math.toRadians(tilt), ct = Math.cos(t), st = Math.sin(t);
        for (int j = 0; j < N; j++) for (int i = 0; i < N; i++) {
            int k = j * N + i;
            // Pixel centres mapped to [-1, 1] with y up; with N = 400, i = 0 gives x = -0.9975.
            double x = (i + 0.5) / N * 2 - 1, y = 1 - (j + 0.5) / N * 2;
            double r2 = x * x + y * y;
            if (r2 > 1) { colOff[k] = OUT; continue; }
            // cz is the depth toward the viewer; tipping by the tilt about the x axis gives the
            // surface latitude.
            double cz = Math.sqrt(1 - r2), lat = Math.asin(y * ct + cz * st);
            double lon = Math.atan2(x, cz * ct - y * st);   // relative to centre longitude
            // Clamped because lat = -90° gives (0.5 + 0.5) * TH = TH, one row past the plate.
            rowIdx[k] = Math.min(TH - 1, (int) ((0.5 - lat / Math.PI) * TH));
            colOff[k] = (int) Math.round(lon / (2 * Math.PI) * TW);
            sinLat[k] = (float) Math.sin(lat); cosLat[k] = (float) Math.cos(lat);
            // Goes from 0.55 at the limb to 1.0 at the disc centre.
            shade[k] = (float) (Math.pow(cz, 0.6) * 0.45 + 0.55);
        }

        for (int a = 0; a < TW; a++) cosTab[a] = (float) Math.cos(2 * Math.PI * a / TW);
        bufs[0] = Bitmap.createBitmap(N, N, Bitmap.Config.ARGB_8888);
        bufs[1] = Bitmap.createBitmap(N, N, Bitmap.Config.ARGB_8888);

        // loads both plates, then renders a frame roughly every 70 ms until stopped
        new Thread(new Runnable() { public void run() {
            day = load(res, R.drawable.earth_day);
            night = load(res, R.drawable.earth_night);
            // Stays false if either plate fails to load or stop() ran during loading; then no
            // frame is ever published.
            ready = (day != null && night != null) && alive;
            while (ready && alive) {
                // While paused, polls every 300 ms without rendering.
                if (paused) { try { Thread.sleep(300); } catch (InterruptedException e) { break; } continue; }
                long t0 = System.currentTimeMillis();
                render();
                // Aims for a 70 ms period but always sleeps at least 15 ms, even when a render
                // overruns.
                long dt = 70 - (System.currentTimeMillis() - t0);
                try { Thread.sleep(Math.max(15, dt)); } catch (InterruptedException e) { break; }
            }
        }}, "pulse-globe").start();
    }

    private static int[] load(Resources res, int id) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false; o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bm = BitmapFactory.decodeResource(res, id, o);
        if (bm == null) return null;
        // Rescaled because every index assumes a TW×TH plate.
        if (bm.getWidth() != TW || bm.getHeight() != TH)
            bm = Bitmap.createScaledBitmap(bm, TW, TH, true);
        int[] px = new int[TW * TH];
        bm.getPixels(px, 0, TW, 0, 0, TW, TH);
        bm.recycle();
        return px;
    }

    Bitmap frame() { return front; }

    static double[] subsolar(long utcMs) {   // {decl°, sub-solar longitude°}
        // d is days since the J2000 epoch, converted from Unix milliseconds through Julian dates.
        double d = utcMs / 86400000.0 + 2440587.5 - 2451545.0;
        double g = Math.toRadians((357.529 + 0.98560028 * d) % 360);
        double q = (280.459 + 0.98564736 * d) % 360;
        double lam = Math.toRadians((q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)) % 360);
        double eps = Math.toRadians(23.439 - 3.6e-7 * d);
        double dec = Math.asin(Math.sin(eps) * Math.sin(lam));
        double ra = Math.atan2(Math.cos(eps) * Math.sin(lam), Math.cos(lam));
        double gmst = (18.697374558 + 24.06570982441908 * d) % 24;
        // Wraps to [-180, 180) as long as ra - gmst·15 stays above -540.
        double lon = (Math.toDegrees(ra) - gmst * 15 + 540) % 360 - 180;
        return new double[]{ Math.toDegrees(dec), lon };
    }

    private void render() {
        double[] s = subsolar(System.currentTimeMillis());
        float sdec = (float) Math.sin(Math.toRadians(s[0])), cdec = (float) Math.cos(Math.toRadians(s[0]));
        // Longitude to plate column: -180 maps to 0, so 55 maps to round(235 / 360 * 2048) = 1337.
        int cc = (int) Math.round((centerLon + 180) / 360 * TW);
        int sd = (int) Math.round((s[1] + 180) / 360 * TW);
        int[] dp = day, np = night, out = this.out;
        for (int k = 0; k < out.length; k++) {
            int co = colOff[k];
            if (co == OUT) { out[k] = 0; continue; }
            int col = (co + cc) & (TW - 1);
            int idx = rowIdx[k] * TW + col;
            // Cosine of the longitude difference to the sub-solar point, read from the table by
            // column difference.
            float cosd = cosTab[(col - sd) & (TW - 1)];
            // cosZ is the cosine of the sun's zenith angle; negative values are night.
            float cosZ = sinLat[k] * sdec + cosLat[k] * cdec * cosd;
            // Linear day fraction across cosZ from -0.12 to 0.12.
            float w = cosZ > .12f ? 1 : (cosZ < -.12f ? 0 : (cosZ + .12f) / .24f);
            w = w * w * (3 - 2 * w);                   // smooth day fraction
            float limb = shade[k];                     // limb darkening (static)
            float ld = limb * (.28f + .72f * Math.max(0, cosZ));
            int dd = dp[idx], nn = np[idx];
            float dr = ld * ((dd >> 16) & 255), dg = ld * ((dd >> 8) & 255), db = ld * (dd & 255);
            // Night lights are boosted 1.6× and clamped per channel.
            float boost = limb * 1.6f;
            float nr = Math.min(255, boost * ((nn >> 16) & 255));
            float ng = Math.min(255, boost * ((nn >> 8) & 255));
            float nb = Math.min(255, boost * (nn & 255));
            int r = (int) (dr * w + nr * (1 - w)), g = (int) (dg * w + ng * (1 - w)), b = (int) (db * w + nb * (1 - w));
            // The glow peaks at w = 0.5, adding 70 red and 22 green.
            if (w > .02f && w < .98f) {                // glow along the terminator
                float rim = 1 - Math.abs(w - .5f) * 2; r += (int) (70 * rim); g += (int) (22 * rim);
            }
            // Clamped because the glow can push channels past 255.
            out[k] = 0xFF000000 | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
        }
        // Fills the buffer that is not front, publishes it, then flips to the other buffer.
        Bitmap bits = bufs[cur];
        bits.setPixels(out, 0, N, 0, 0, N, N);
        front = bits; cur ^= 1;
    }

    /** Projects geo to screen through this tilt + centre; returns depth (+ = facing). */
    float project(float lat, float lon, float cx, float cy, float radius, float[] o) {
        double p = Math.toRadians(lat), l = Math.toRadians(lon - centerLon), t = Math.toRadians(tilt);
        double x = Math.cos(p) * Math.sin(l), y = Math.sin(p), z = Math.cos(p) * Math.cos(l);
        double y2 = Math.cos(t) * y - Math.sin(t) * z;
        double z2 = y * Math.sin(t) + z * Math.cos(t);
        o[0] = cx + (float) x * radius;
        o[1] = cy - (float) y2 * radius;
        return (float) z2;
    }

    /**
     * Clearing ready ends the loop, but only after any current sleep of up to 300 ms.
     */
    void stop() { alive = false; ready = false; }
}
