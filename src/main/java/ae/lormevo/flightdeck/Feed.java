package ae.lormevo.flightdeck;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data layer: polls radar, routes, the pinned flight, weather, air quality,
 * prayer times, FX and BTC on one background scheduler. If a radar poll
 * fails, the last plane set stays in place. All network I/O stays off the
 * UI thread.
 */
public class Feed {

    /* ---------- models ---------- */

    public static class Plane {
        String hex, call = "", reg = "", type = "";
        double lat, lon, gs, track;
        int alt = -1, vs;
        long at;
        final ArrayList<double[]> trail = new ArrayList<double[]>();

        /** dead-reckoned position, extrapolated from the last fix */
        double[] now(long t) {
            // The extrapolation is capped at 0.02 h (72 s), so a plane whose fixes have stopped
            // drifts at most that far and then stays put instead of flying off the map.
            double dtH = Math.min((t - at) / 3600000.0, 0.02);
            // Converts knots × hours to NM, then NM to degrees of latitude (60 NM per degree);
            // e.g. 450 kt for 0.01 h is 4.5 NM, or 0.075°.
            double dNm = gs * dtH / 60.0;
            double r = Math.toRadians(track);
            // The east component is divided by cos(lat) because a degree of longitude gets shorter
            // away from the equator.
            return new double[]{lat + dNm * Math.cos(r),
                                lon + dNm * Math.sin(r) / Math.cos(Math.toRadians(lat))};
        }
    }

    public static class Route {
        String codes = "", from = "", to = "", origin = "", dest = "", flightNo = "";
        boolean mangalore;
    }

    public static class Weather {
        double temp, wind;
        double vis = -1;          // -1 = not reported
        int hum, code;
        boolean ok;
        String sunrise = "", sunset = "";
    }

    public static class Day {
        /** prayer names; today/tomorrow hold their times as epoch ms */
        static final String[] NAMES = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
        final long[] today = new long[6], tomorrow = new long[6];
        String hijri = "";
        boolean ok;
    }

    public static class Air {
        int aqi = -1;
        double pm10, dust;
        boolean ok;
    }

    public static class Fx {
        double aedInr, inrUsd;        // INR per AED ; USD per INR
        String date = "";             // rates publication date, for daily arrows
        double prevAedInr, prevInrUsd;
        boolean ok;
    }

    /** radar reach in NM: the local ring and the sky-board ring */
    public static final int RANGE_NM = 60, WIDE_NM = 250;

    /** sky board on/off; when on, refreshWide() polls the 250 NM ring */
    public volatile boolean wideBoards;

    /* ---------- live state (written by feed threads, read by UI) ---------- */

    public final Map<String, Plane> planes = new HashMap<String, Plane>();
    /** sky-board radar: the 250 NM ring, kept apart from the tracked set above */
    public final Map<String, Plane> wide = new HashMap<String, Plane>();
    /**
     * Access-ordered map, so once it holds more than 3000 entries the least recently read route is
     * evicted; only get() refreshes an entry, containsKey() does not.
     */
    public final Map<String, Route> routes = new LinkedHashMap<String, Route>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Route> e) { return size() > 3000; }
    };
    public volatile Weather weather = new Weather();
    public volatile Day day = new Day();
    public volatile Air air = new Air();
    public volatile Fx fx = new Fx();
    public volatile long lastUpdate;
    public volatile String status = "Connecting…";
    public volatile Plane pinned;

    private final SharedPreferences prefs;
    /**
     * Each fetch records gen before its network call and drops its result if gen changed by the
     * time it returns.
     */
    private volatile int gen;                 // bumped on airport switch
    private volatile DeckView view;
    private volatile ScheduledExecutorService ex;
    /**
     * source and backoff are only used on the single scheduler thread, so they take no lock.
     */
    private int source;                       // radar source cursor
    private int backoff = 30;                 // radar retry delay, seconds

    public Feed(SharedPreferences prefs) {
        this.prefs = prefs;
        Airport a = Airport.byCode(prefs.getString("airport", "DXB"));
        // A stored code that Airport.byCode does not know falls back to the first airport in the
        // list.
        use(a == null ? Airport.ALL[0] : a);
    }

    /** makes the airport current and centres the feeds on it */
    private static void use(Airport a) {
        Airport.cur = a;
        CLat = a.lat;
        CLon = a.lon;
    }

    public static volatile double CLat = 25.2048;
    public static volatile double CLon = 55.2708;

    /* ---------- airport runtime switch ---------- */

    public void setAirport(Airport a) {
        if (a == null || a == Airport.cur) return;
        prefs.edit().putString("airport", a.iata).apply();
        // gen is bumped before the centre moves and the maps clear, so any fetch already in flight
        // for the old airport sees the change and drops its result.
        gen++;
        use(a);
        synchronized (this) { planes.clear(); wide.clear(); }
        weather = new Weather();
        air = new Air();
        day = new Day();
        lastUpdate = 0;
        status = "Connecting…";
        poke();
        // Runs on the same single thread as the scheduled polls, so it queues behind whatever poll
        // is running.
        final ScheduledExecutorService e = ex;
        if (e != null && !e.isShutdown()) {
            try {
                e.execute(new Runnable() {
                    @Override public void run() {
                        // refetch everything location-bound right away
                        refreshRadar();
                        refreshWide();
                        refreshWeather();
                        refreshAir();
                        refreshDay();
                    }
                });
            } catch (Exception ignored) {}
        }
    }

    /* ---------- pinned flight ---------- */

    public String pinnedCall() { return prefs.getString("pin", ""); }

    public void setPinned(String call) {
        prefs.edit().putString("pin", call == null ? "" : call).apply();
        if (call == null || call.length() == 0) pinned = null;
        ScheduledExecutorService e = ex;
        if (e != null && !e.isShutdown()) {
            try {
                e.execute(new Runnable() { @Override public void run() { refreshPinned(); } });
            } catch (Exception ignored) {}
        }
    }

    /* ---------- schedulers ---------- */

    public void start(final DeckView v) {
        view = v;
        // A second start() only swaps the view to repaint; the running scheduler is kept.
        if (ex != null) return;
        // One thread runs every feed, so polls never overlap; a long route batch delays radar,
        // weather and the others.
        ScheduledExecutorService e = Executors.newSingleThreadScheduledExecutor();
        ex = e;
        scheduleRadar(e, 0);
        e.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() { refreshWeather(); refreshAir(); }
        }, 0, 15, TimeUnit.MINUTES);
        e.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() { refreshDay(); }
        }, 1, 1800, TimeUnit.SECONDS);
        e.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() { refreshFx(); }
        }, 2, 3600, TimeUnit.SECONDS);
        e.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() { refreshBtc(); }
        }, 2, 120, TimeUnit.SECONDS);
        // routes for callsigns not yet resolved, then the pinned flight
        e.scheduleWithFixedDelay(new Runnable() {
            // Routes run first so a pinned plane found on radar can have its route cached in the
            // same tick.
            @Override public void run() { refreshRoutes(); refreshPinned(); }
        }, 3, 30, TimeUnit.SECONDS);
        // sky board feed; it only does work while the boards toggle is on
        e.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() { refreshWide(); }
        }, 5, 60, TimeUnit.SECONDS);
    }

    public void stop() {
        // shutdownNow interrupts the running task; refreshRoutes returns on that interrupt, and
        // scheduleRadar stops rescheduling once ex no longer matches.
        if (ex != null) { ex.shutdownNow(); ex = null; }
    }

    /* ---------- radar (the one real-time feed) ---------- */

    private void scheduleRadar(final ScheduledExecutorService e, int delaySec) {
        // Ends the radar chain when the executor was stopped or replaced, so an old chain never
        // runs next to a new one.
        if (e != ex || e.isShutdown()) return;
        try {
            e.schedule(new Runnable() {
                @Override public void run() {
                    int next = refreshRadar();
                    scheduleRadar(e, next);
                }
            }, delaySec, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
    }

    /**
     * One radar poll; returns the delay before the next attempt.
     * Backoff only moves on failure, never on a successful empty reply.
     * The plane map is rebuilt from each reply so aircraft that left coverage
     * drop out; planes still in coverage keep their object and trail.
     */
    private int refreshRadar() {
        try {
            int myGen = gen;
            JSONArray ac = radarFromAnySource();
            // Asks for a re-poll after 1 s so the new airport gets planes quickly, and leaves the
            // backoff unchanged.
            if (myGen != gen) return 1;               // airport switched mid-fetch
            long now = System.currentTimeMillis();
            synchronized (this) {
                Map<String, Plane> next = new HashMap<String, Plane>();
                // A null array adds no planes, and the clear below then empties the map.
                for (int i = 0; ac != null && i < ac.length(); i++) {
                    JSONObject o = ac.getJSONObject(i);
                    if (!o.has("lat")) continue;      // no position to draw
                    String hex = o.optString("hex");
                    Plane p = planes.get(hex);
                    if (p == null) { p = new Plane(); p.hex = hex; }
                    fill(p, o, now);
                    next.put(hex, p);
                }
                // Swapped in place inside the lock, so readers of planes never see a half-built
                // set.
                planes.clear();
                planes.putAll(next);
            }
            lastUpdate = now;
            status = "Live";
            // Any successful reply, even one with no aircraft, resets the delay to 30 s.
            backoff = 30;
        } catch (Exception e) {
            long age = System.currentTimeMillis() - lastUpdate;
            // A failure within 5 minutes (300000 ms) of the last good poll still shows "Live"; a
            // failure before any success shows "Reconnecting".
            status = (lastUpdate != 0 && age <= 300000) ? "Live" : "Reconnecting";
            // After a failure the next attempt comes sooner (20 s) than after a success.
            backoff = 20;
        }
        poke();
        return backoff;
    }

    /**
     * Sky-board radar poll — the same source rotation at the wider reach.
     * Deliberately a SEPARATE map from planes. Failures are logged and keep
     * the previous sweep.
     */
    private void refreshWide() {
        // With the boards off, this skips the network call and leaves the last wide sweep in
        // place.
        if (!wideBoards) return;
        try {
            int myGen = gen;
            JSONArray ac = radarFromAnySource(WIDE_NM);
            if (myGen != gen) return;
            long now = System.currentTimeMillis();
            synchronized (this) {
                Map<String, Plane> next = new HashMap<String, Plane>();
                for (int i = 0; ac != null && i < ac.length(); i++) {
                    JSONObject o = ac.getJSONObject(i);
                    if (!o.has("lat")) continue;
                    String hex = o.optString("hex");
                    Plane p = wide.get(hex);
                    if (p == null) { p = new Plane(); p.hex = hex; }
                    fill(p, o, now);
                    next.put(hex, p);
                }
                wide.clear();
                wide.putAll(next);
            }
            poke();
        } catch (Exception e) {
            Log.w("FlightDeck", "wide: " + e.getMessage());
        }
    }

    /** snapshot for the board panels: the 250 NM ring PLUS the tracked set.
     *  Tracked planes win on hex collisions. */
    public synchronized List<Plane> boardSnapshot() {
        // Copied under the lock; putAll of planes last lets tracked planes replace wide entries
        // with the same hex.
        HashMap<String, Plane> m = new HashMap<String, Plane>(wide);
        m.putAll(planes);
        return new ArrayList<Plane>(m.values());
    }

    /** does this aircraft have the airport roughly ahead (inbound, not
     *  climbing) or behind (outbound, not descending, below 36000 ft) —
     *  35 deg cone either way. */
    private static boolean towardsOrAway(Plane p, Airport a) {
        if (p.alt < 0) return true;                            // no baro alt: don't hide
        // Bearing from the plane to the airport, using a flat-earth approximation with longitude
        // scaled by cos(lat), normalised to 0..360.
        double brg = (Math.toDegrees(Math.atan2(
                (a.aLon - p.lon) * Math.cos(Math.toRadians(p.lat)),
                a.aLat - p.lat)) + 360) % 360;
        // Smallest angle between track and bearing, 0..180; e.g. track 350 and bearing 10 give
        // (880 % 360) − 180 = −20, so 20.
        double dIn = Math.abs(((p.track - brg + 540) % 360) - 180);
        double dOut = Math.abs(((p.track - (brg + 180) + 540) % 360) - 180);
        // ±500 ft/min counts as level, so level flight passes both the inbound and the outbound
        // test.
        return (dIn < 35 && p.vs <= 500) || (dOut < 35 && p.vs >= -500 && p.alt < 36000);
    }

    /** open live-position feeds tried in rotation; each answers the same
     *  v2-shaped JSON. A JSONException is an Exception and lands in the
     *  same catch. */
    private static final String[] SOURCES = {
        "https://api.adsb.lol/v2/lat/%f/lon/%f/dist/%d",
        "https://api.airplanes.live/v2/point/%f/%f/%d",
        "https://opendata.adsb.fi/api/v2/lat/%f/lon/%f/dist/%d"
    };

    private JSONArray radarFromAnySource() throws Exception {
        return radarFromAnySource(RANGE_NM);
    }

    /** the feed's reach is governed by the distance parameter, so the wide
     *  board is the same rotation at a wider radius */
    private JSONArray radarFromAnySource(int distNm) throws Exception {
        Exception last = null;
        for (int k = 0; k < SOURCES.length; k++) {
            // Tries every source once per poll, starting at the cursor, before it gives up.
            int idx = (source + k) % SOURCES.length;
            try {
                // Locale.US keeps the decimal point in %f, because some locales would write a
                // comma into the URL.
                String u = String.format(Locale.US, SOURCES[idx], CLat, CLon, distNm);
                JSONObject root = new JSONObject(get(u));
                JSONArray ac = root.optJSONArray("ac");
                if (ac == null) ac = root.optJSONArray("aircraft");
                if (ac == null) throw new Exception("no aircraft list");
                // A success moves the cursor past the source that answered, so polls spread over
                // all feeds.
                source = (idx + 1) % SOURCES.length;     // rotate; next poll starts after this one
                return ac;
            } catch (Exception e) {
                last = e;
                Log.w("FlightDeck", "radar source " + idx + ": " + e.toString());
            }
        }
        // Rethrows the last source's error, so the caller's catch sees a real cause.
        throw last == null ? new Exception("no source") : last;
    }

    private static void fill(Plane p, JSONObject o, long now) {
        String fl = o.optString("flight", "").trim();
        // A blank or missing flight field keeps the callsign already known.
        if (fl.length() > 0) p.call = fl;
        p.reg = o.optString("r", p.reg);
        p.type = o.optString("t", p.type);
        Object alt = o.opt("alt_baro");
        // Any non-numeric altitude, including the string "ground", becomes -1, which towardsOrAway
        // treats as "unknown, keep".
        p.alt = alt instanceof Number ? ((Number) alt).intValue() : -1;   // "ground" -> -1
        p.gs = o.optDouble("gs", 0);
        // Falls back to true_heading, then to the previous track.
        p.track = o.optDouble("track", o.optDouble("true_heading", p.track));
        // Prefers baro_rate, then geom_rate, then 0.
        p.vs = o.optInt("baro_rate", o.optInt("geom_rate", 0));
        double la = o.optDouble("lat"), lo = o.optDouble("lon");
        // add a trail point only after a noticeable move; keep at most 8
        if (p.trail.isEmpty() || Math.abs(p.lat - la) + Math.abs(p.lon - lo) > 0.004) {
            p.trail.add(new double[]{la, lo});
            // Drops the oldest point, so the trail holds at most 8 points.
            if (p.trail.size() > 8) p.trail.remove(0);
        }
        p.lat = la;
        p.lon = lo;
        p.at = now;
    }

    /* ---------- routes (adsbdb: callsign -> route) ---------- */

    private void refreshRoutes() {
        // Queue: tracked planes first (pinned flight at the front), then,
        // with the boards on, wide-ring planes heading to or from the
        // airport. Each group is nearest-first; the batch is capped.
        ArrayList<Plane> todo = new ArrayList<Plane>();
        synchronized (this) {
            for (Plane p : planes.values()) {
                // Callsigns outside 3–8 uppercase letters or digits are never looked up.
                if (p.call.matches("[A-Z0-9]{3,8}") && !routes.containsKey(p.call)) todo.add(p);
            }
        }
        ArrayList<Plane> wideTodo = new ArrayList<Plane>();
        if (wideBoards) {
            Airport a = Airport.cur;
            synchronized (this) {
                for (Plane p : wide.values()) {
                    // Skips wide-ring planes that are also in the tracked set.
                    if (planes.containsKey(p.hex)) continue;            // already queued above
                    if (!p.call.matches("[A-Z0-9]{3,8}") || routes.containsKey(p.call)) continue;
                    if (!towardsOrAway(p, a)) continue;
                    wideTodo.add(p);
                }
            }
        }
        Plane pin = pinned;
        // A pin with a callsign of 2 characters or fewer is not queued.
        if (pin != null && pin.call.length() > 2 && !routes.containsKey(pin.call)) {
            todo.add(0, pin);   // a pin that ALREADY has a route is not re-queried every cycle
        }
        Collections.sort(todo, new Comparator<Plane>() {
            @Override public int compare(Plane a, Plane b) {
                Airport ap = Airport.cur;
                double da = Math.abs(a.lat - ap.aLat) + Math.abs(a.lon - ap.aLon);
                double db = Math.abs(b.lat - ap.aLat) + Math.abs(b.lon - ap.aLon);
                return Double.compare(da, db);
            }
        });
        Collections.sort(wideTodo, new Comparator<Plane>() {
            @Override public int compare(Plane a, Plane b) {
                Airport ap = Airport.cur;
                double da = Math.abs(a.lat - ap.aLat) + Math.abs(a.lon - ap.aLon);
                double db = Math.abs(b.lat - ap.aLat) + Math.abs(b.lon - ap.aLon);
                return Double.compare(da, db);
            }
        });
        todo.addAll(wideTodo);
        // Each pass looks up at most 10 routes, or 18 with the boards on; at 700 ms apiece that
        // holds the scheduler thread for about 7 or 12.6 s plus request time.
        int cap = wideBoards ? 18 : 10;
        // ex != null ends the batch soon after stop().
        for (int i = 0; i < todo.size() && cap-- > 0 && ex != null; i++) {
            Plane p = todo.get(i);
            Route r = new Route();
            try {
                // A 404 or 400 reply arrives as NotFound and is cached below as an empty route.
                JSONObject root = new JSONObject(get("https://api.adsbdb.com/v0/callsign/" + p.call));
                Object resp = root.opt("response");
                if (resp instanceof JSONObject && ((JSONObject) resp).has("flightroute")) {
                    JSONObject fr = ((JSONObject) resp).getJSONObject("flightroute");
                    JSONObject o = fr.optJSONObject("origin");
                    JSONObject d = fr.optJSONObject("destination");
                    if (o != null && d != null) {
                        r.origin = o.optString("iata_code", o.optString("icao_code", ""));
                        r.dest = d.optString("iata_code", d.optString("icao_code", ""));
                        r.from = o.optString("municipality", o.optString("name", ""));
                        r.to = d.optString("municipality", d.optString("name", ""));
                        r.codes = r.origin + " → " + r.dest;
                        r.mangalore = "IXE".equals(r.origin) || "IXE".equals(r.dest);
                    }
                    r.flightNo = fr.optString("callsign_iata", "");
                    // org.json's optString returns the text "null" for a JSON null, so that value
                    // is cleared here.
                    if ("null".equals(r.flightNo)) r.flightNo = "";
                }
            } catch (NotFound nf) {
                // negative entry: callsign not in adsbdb — stored as an empty
                // route so it is not re-queried while cached
            } catch (Exception e) {
                Log.w("FlightDeck", "route " + p.call + ": " + e.getMessage());
                // Rate limits and other errors cache nothing, so those callsigns are tried again
                // next cycle.
                return;     // stop this batch, retry next cycle
            }
            // Negative results are stored too, so unknown callsigns are not re-queried until
            // evicted.
            synchronized (this) { routes.put(p.call, r); }     // includes negatives
            poke();
            // Spaces out requests to adsbdb; an interrupt from stop() ends the batch.
            try { Thread.sleep(700); } catch (InterruptedException e) { return; }
        }
    }

    /* ---------- pinned-flight follow mode ---------- */

    private void refreshPinned() {
        String c = pinnedCall();
        // An empty pin clears pinned, including a plane pinned earlier.
        if (c.length() == 0) { pinned = null; poke(); return; }
        synchronized (this) {
            for (Plane p : planes.values()) {
                // The radar's own object is used, so the pin shares its trail and its updates.
                if (c.equals(p.call)) { pinned = p; poke(); return; }
            }
        }
        try {
            JSONObject root = new JSONObject(get("https://api.adsb.lol/v2/callsign/" + c));
            JSONArray ac = root.optJSONArray("ac");
            if (ac != null && ac.length() > 0 && ac.getJSONObject(0).has("lat")) {
                Plane p = pinned;
                // A different callsign gets a fresh Plane, so the old flight's trail is not
                // reused.
                if (p == null || !c.equals(p.call)) p = new Plane();
                p.hex = ac.getJSONObject(0).optString("hex");
                fill(p, ac.getJSONObject(0), System.currentTimeMillis());
                pinned = p;
            } else if (pinned == null || !c.equals(pinned.call)) {
                // Replaced only when the current pin is for another callsign.
                Plane p = new Plane();     // off-radar: callsign-only; kept if already set
                p.call = c;
                // at = 0 marks a pin with no position fix.
                p.at = 0;
                pinned = p;
            }
        } catch (Exception ignored) {}     // fetch failed: keep the last-good pinned
        poke();
    }

    /* ---------- weather: open-meteo (current snapshot + today's sunrise/sunset) ---------- */

    private void refreshWeather() {
        try {
            int myGen = gen;
            JSONObject root = new JSONObject(get("https://api.open-meteo.com/v1/forecast"
                    + "?latitude=" + CLat + "&longitude=" + CLon
                    + "&current=temperature_2m,relative_humidity_2m,wind_speed_10m,weather_code,visibility"
                    + "&daily=sunrise,sunset&timezone=auto&forecast_days=1"));
            if (myGen != gen) return;
            JSONObject c = root.getJSONObject("current");
            Weather w = new Weather();
            w.temp = c.optDouble("temperature_2m");
            w.hum = c.optInt("relative_humidity_2m");
            w.wind = c.optDouble("wind_speed_10m");
            w.code = c.optInt("weather_code");
            w.vis = c.optDouble("visibility", -1);
            JSONObject d = root.getJSONObject("daily");
            // Drops the date and the 'T' of the ISO local date-time, leaving HH:MM.
            w.sunrise = d.getJSONArray("sunrise").getString(0).substring(11);  // local HH:MM
            w.sunset = d.getJSONArray("sunset").getString(0).substring(11);
            w.ok = true;
            weather = w;
            poke();
        } catch (Exception ignored) {}     // keep previous
    }

    /* ---------- BTC price: CoinGecko ---------- */

    public volatile double btcUsd, btcChg24;

    private void refreshBtc() {
        try {
            JSONObject b = new JSONObject(get("https://api.coingecko.com/api/v3/simple/price"
                    + "?ids=bitcoin&vs_currencies=usd&include_24hr_change=true"))
                    .getJSONObject("bitcoin");
            btcUsd = b.getDouble("usd");
            btcChg24 = b.optDouble("usd_24h_change", 0);
            poke();
        } catch (Exception e) {
            Log.w("FlightDeck", "btc: " + e.getMessage());
        }
    }

    /* ---------- FX: exchangerate-api open endpoint ---------- */

    private void refreshFx() {
        try {
            JSONObject root = new JSONObject(get("https://open.er-api.com/v6/latest/AED"));
            // A non-success reply keeps the previous rates without logging.
            if (!"success".equals(root.optString("result"))) return;
            JSONObject r = root.getJSONObject("rates");
            double aedInr = r.getDouble("INR");               // INR per AED
            // Both rates are per AED, so USD/INR gives USD per INR; e.g. 0.272 / 22.7 ≈ 0.01198.
            double inrUsd = r.getDouble("USD") / r.getDouble("INR");
            String date = root.optString("time_last_update_utc", "");
            // Keeps the 11 characters after the 5-character weekday prefix of the header-style
            // timestamp.
            if (date.length() > 16) date = date.substring(5, 16);  // date part only
            SharedPreferences.Editor ed = prefs.edit();
            // daily arrows: a new date shifts current -> prev
            String storedDate = prefs.getString("fx_date", "");
            // On the first run nothing is shifted, so the previous rates stay 0 until the date
            // changes.
            if (!date.equals(storedDate) && storedDate.length() > 0) {
                ed.putFloat("fx_prev_ai", prefs.getFloat("fx_ai", 0f))
                  .putFloat("fx_prev_iu", prefs.getFloat("fx_iu", 0f));
            }
            ed.putString("fx_date", date)
              .putFloat("fx_ai", (float) aedInr).putFloat("fx_iu", (float) inrUsd).apply();
            Fx f = new Fx();
            f.aedInr = aedInr;
            f.inrUsd = inrUsd;
            f.date = date;
            // apply() updates the in-memory preferences at once, so these reads see the values
            // just written.
            f.prevAedInr = prefs.getFloat("fx_prev_ai", 0f);
            f.prevInrUsd = prefs.getFloat("fx_prev_iu", 0f);
            f.ok = true;
            fx = f;
            poke();
        } catch (Exception e) {
            Log.w("FlightDeck", "fx: " + e.getMessage());
        }
    }

    /* ---------- air quality: open-meteo ---------- */

    private void refreshAir() {
        try {
            int myGen = gen;
            JSONObject root = new JSONObject(get("https://air-quality-api.open-meteo.com/v1/air-quality"
                    + "?latitude=" + CLat + "&longitude=" + CLon
                    + "&current=us_aqi,pm10,dust"));
            if (myGen != gen) return;
            JSONObject c = root.getJSONObject("current");
            Air a = new Air();
            a.aqi = c.optInt("us_aqi", -1);
            a.pm10 = c.optDouble("pm10", 0);
            a.dust = c.optDouble("dust", 0);
            a.ok = true;
            air = a;
            poke();
        } catch (Exception e) {
            Log.w("FlightDeck", "air: " + e.getMessage());
        }
    }

    /* ---------- prayer times: AlAdhan timings endpoint ---------- */

    private void refreshDay() {
        try {
            int myGen = gen;
            // The airport is captured once, so the time zone, method and coordinates all belong to
            // one airport.
            Airport ap = Airport.cur;                 // gen guards against a mid-fetch switch
            TimeZone tz = TimeZone.getTimeZone(ap.tz);
            SimpleDateFormat ds = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            ds.setTimeZone(tz);
            SimpleDateFormat ts = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
            ts.setTimeZone(tz);
            long now = System.currentTimeMillis();
            Day d = new Day();
            for (int off = 0; off < 2; off++) {
                // Dates are formatted in the airport's time zone, not the device's.
                String date = ds.format(new Date(now + off * 86400000L));
                JSONObject root = new JSONObject(get("https://api.aladhan.com/v1/timings/" + date
                        + "?latitude=" + CLat + "&longitude=" + CLon + "&method=" + ap.method));
                JSONObject data = root.getJSONObject("data");
                JSONObject t = data.getJSONObject("timings");
                for (int i = 0; i < 6; i++) {
                    // Only the first five characters, HH:mm, are parsed.
                    String hm = t.getString(Day.NAMES[i]).substring(0, 5);
                    long when = ts.parse(date + " " + hm).getTime();   // tz-aware epoch
                    (off == 0 ? d.today : d.tomorrow)[i] = when;
                }
                if (off == 0) {
                    JSONObject h = data.getJSONObject("date").getJSONObject("hijri");
                    d.hijri = h.optString("day") + " " + h.getJSONObject("month").optString("en")
                            + " " + h.optString("year");
                }
            }
            // Checked only after both days are fetched; one failed day discards both.
            if (myGen != gen) return;
            d.ok = true;
            day = d;
            poke();
        } catch (Exception e) {
            Log.w("FlightDeck", "day: " + e.getMessage());
        }
    }

    /* ---------- plumbing ---------- */

    private void poke() {
        DeckView v = view;
        // postInvalidate can be called from the scheduler thread; the repaint runs on the UI
        // thread.
        if (v != null) v.postInvalidate();
    }

    static class RateLimited extends Exception {}
    static class NotFound extends Exception {}

    private static String get(String url) throws Exception {
        return http(url, null);
    }

    /** GET when postBody == null, else POST with a JSON body. */
    private static String http(String url, String postBody) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Worst case per request is about 18 s (8 s to connect plus 10 s to read), and it
            // blocks the single scheduler thread.
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setRequestProperty("User-Agent", "FlightDeck-TV/1.0 (personal Android TV dashboard)");
            c.setRequestProperty("Accept", "*/*");
            if (postBody != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                // headers must be set before getOutputStream
                c.setRequestProperty("Content-Type", "application/json");
                byte[] b = postBody.getBytes("UTF-8");
                // fixed-length, not chunked
                c.setFixedLengthStreamingMode(b.length);
                OutputStream os = c.getOutputStream();
                try { os.write(b); os.flush(); } finally { os.close(); }
            }
            int code = c.getResponseCode();
            // Separate exception types let callers handle 429 and 400/404 apart from other errors.
            if (code == 429) throw new RateLimited();
            if (code == 404 || code == 400) throw new NotFound();
            if (code >= 400) throw new Exception("HTTP " + code + " " + url);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                in.close();
            }
            String body = out.toString("UTF-8");
            // a 200 with an empty body is already an error — defined failure
            // instead of a JSONException later
            if (body.trim().length() == 0) throw new Exception("empty reply " + code + " " + url);
            return body;
        } finally {
            c.disconnect();
        }
    }

    public synchronized List<Plane> snapshot() {
        return new ArrayList<Plane>(planes.values());
    }

    /**
     * Synchronized because get() on the access-ordered map reorders its entries.
     */
    public synchronized Route route(String call) { return routes.get(call); }
}
