/*
 * Loads one finished race's timing data from a public F1 REST service and replays it against a
 * movable playhead for a separate view layer. A boot thread fetches the calendar, drivers, laps,
 * stints, pits, positions, race control, results, weather, circuit outline and championship tables
 * in sequence. It then sets ready and starts a loader thread that pulls car locations in 40 s CSV
 * chunks ahead of the playhead and trims them behind it. The view calls tick each frame and seek
 * on user input; both share playhead, the loaded window and a generation counter with the loader.
 * onChange runs on whichever thread changed state, and every network request goes through fetch,
 * which spaces requests process-wide.
 */
package ae.lormevo.pitwall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All data + the replay engine, no Android view code.
 *
 * Source: OpenF1 (openf1.org). Events come from REST; the car positions come from
 * 40 s chunks of the /location endpoint, fetched ahead of the playhead and thrown
 * away behind it, so the whole race is never held in memory at once.
 */
public class Feed {
    /**
     * Log tag used for every logcat line written by this class.
     */
    static final String TAG = "PitWall";
    static final String F1 = "https://api.openf1.org/v1/";
    /**
     * Sent as the User-Agent header on every request made by fetch.
     */
    static final String UA = "PitWall-TV/1.0 (personal Android TV app)";

    /**
     * One calendar session; key is used in every per-session query, and start/end are epoch ms
     * from iso, 0 when the date was missing or unparsable.
     */
    static class Session {
        int key, circuit;
        String name, location;
        String meeting = "";
        long start, end;
    }
    /**
     * Per-driver state: the REST-derived fields are filled once by boot, while the location buffer
     * is written by the loader thread and read by the view under this object's lock.
     */
    static class Driver {
        int num, color = 0xFF888888;
        String code = "", first = "", last = "", team = "", face = "";
        boolean dnf;
        /**
         * Long.MAX_VALUE means never retired, so the t > outAt test in order() stays false for
         * finishers.
         */
        long outAt = Long.MAX_VALUE;      // from when they count as retired
        Bitmap headshot;

        // known events from the REST endpoints
        long[] lapEnd = new long[100];    // wall ms this lap finished (time for gaps/laps)
        float[] lapTime = new float[100]; // seconds, from OpenF1
        /**
         * Highest lap number seen in the lap data; the upper bound for loops over lapEnd and
         * lapTime.
         */
        int lapsDone;
        /**
         * Written by fastestAt for the time it was last called with.
         */
        float best; int bestLap;
        final java.util.ArrayList<Stint> stints = new java.util.ArrayList<>();
        final java.util.ArrayList<long[]> pits = new java.util.ArrayList<>();  // [start,end] ms
        /**
         * Parallel arrays sorted by time in boot: posV[i] is the classified position from posT[i]
         * onward.
         */
        long[] posT = new long[0]; int[] posV = new int[0];

        // location buffer: parallel arrays guarded by this object's lock
        long[] lt = new long[2048];
        /**
         * lt holds epoch ms and is kept strictly increasing; ln is the count of valid entries in
         * all three arrays.
         */
        float[] lx = new float[2048], ly = new float[2048];
        int ln;
        /**
         * Appends one sample only if it is newer than the last one, which keeps lt sorted for the
         * binary search in at(). Full arrays are doubled, e.g. 2048 to 4096, copying the ln valid
         * entries.
         */
        synchronized void addLoc(long t, float x, float y) {
            if (ln > 0 && t <= lt[ln - 1]) return; // dupes / out of order
            if (ln == lt.length) {
                int n = ln * 2;
                long[] a = new long[n]; float[] b = new float[n], c = new float[n];
                System.arraycopy(lt, 0, a, 0, ln);
                System.arraycopy(lx, 0, b, 0, ln);
                System.arraycopy(ly, 0, c, 0, ln);
                lt = a; lx = b; ly = c;
            }
            lt[ln] = t; lx[ln] = x; ly[ln] = y; ln++;
        }
        /**
         * Drops samples older than behindMs but keeps the two just before the cut, so at() still
         * has a segment to interpolate across it. With fewer than four old samples nothing moves;
         * e.g. ln = 100 with 10 old samples gives i = 8, and ln becomes 92.
         */
        synchronized void trim(long behindMs) {
            int i = 0; while (i < ln && lt[i] < behindMs) i++;
            if (i < 4) return;
            i -= 2;
            System.arraycopy(lt, i, lt, 0, ln - i);
            System.arraycopy(lx, i, lx, 0, ln - i);
            System.arraycopy(ly, i, ly, 0, ln - i);
            ln -= i;
        }
        /**
         * Forgets every sample without shrinking the arrays; seek uses this when the window jumps.
         */
        synchronized void clearLoc() { ln = 0; }
        /** linear-interpolated track position, or false if we have none there */
        synchronized boolean at(long t, float[] out) {
            if (ln == 0 || t < lt[0] - 2000 || t > lt[ln - 1] + 3000) return false;
            int lo = 0, hi = ln - 1;
            while (lo < hi) { int mid = (lo + hi + 1) >>> 1; if (lt[mid] <= t) lo = mid; else hi = mid - 1; }
            // Before the first sample or at or after the last there is no following segment, so
            // the nearest sample is returned as is.
            if (lt[lo] > t || lo == ln - 1) {       // just before, or just after, end
                out[0] = lx[lo]; out[1] = ly[lo]; return true;
            }
            // Fraction of the way from sample lo to lo + 1: samples at 1000 and 1200 ms with t =
            // 1050 give f = 0.25.
            float f = (float) (t - lt[lo]) / Math.max(1, lt[lo + 1] - lt[lo]);
            out[0] = lx[lo] + (lx[lo + 1] - lx[lo]) * f;
            out[1] = ly[lo] + (ly[lo + 1] - ly[lo]) * f;
            return true;
        }

        /**
         * Linear scan to the last position entry at or before t; 99 when none exists yet, which
         * makes such drivers sort last in order().
         */
        int posAt(long t) {
            int p = 99;
            for (int i = 0; i < posT.length && posT[i] <= t; i++) p = posV[i];
            return p;
        }
        /**
         * Highest lap whose recorded end is known and at or before t; a lap with lapEnd 0 is
         * skipped without ending the scan, so one missing lap does not hide later ones.
         */
        int lapsAt(long t) {
            int l = 0;
            for (int i = 1; i <= lapsDone; i++) if (lapEnd[i] > 0 && lapEnd[i] <= t) l = i;
            return l;
        }
        /**
         * Both ends of each pit window are inclusive.
         */
        boolean inPit(long t) {
            for (long[] s : pits) if (t >= s[0] && t <= s[1]) return true;
            return false;
        }
        /**
         * Counts stops that began at or before t, including one still in progress.
         */
        int stops(long t) {
            int n = 0;
            for (long[] s : pits) if (s[0] <= t) n++;
            return n;
        }
        /**
         * Picks the stint with the latest start lap not after lap. If none qualifies, e.g. lap 0
         * before the first stint, it falls back to the first stint in the list; null only when
         * there are no stints.
         */
        Stint stintAt(int lap) {
            Stint s = null;
            for (Stint x : stints) if (lap >= x.from && (s == null || x.from >= s.from)) s = x;
            return s != null ? s : stints.isEmpty() ? null : stints.get(0);
        }
    }
    static class Stint { int from, to, age; String compound; }
    /**
     * One row of either championship table; share is points relative to the table's first row, so
     * the leader gets 1.
     */
    static class Standing { int color = 0xFF888888; String code, name, team, points, wins; float share; }
    /**
     * Race-control message: t is epoch ms, and flag is empty when the feed has null.
     */
    static class Msg { long t; String cat, flag, text; int lap; }

    // ===== timeline & data =====
    long raceStart, raceEnd;
    /**
     * race is the replayed session, next the earliest future session and liveNow a session running
     * now; all are set by boot.
     */
    Session next, race, liveNow;
    int totalLaps;
    /**
     * Each entry is {x, y, corner number} in the circuit's raw coordinates.
     */
    float[][] corners;
    /**
     * Keyed by car number for REST and CSV lookups; list holds the same drivers in API order and
     * is what the helpers iterate.
     */
    final HashMap<Integer, Driver> drivers = new HashMap<>();
    final java.util.ArrayList<Driver> list = new java.util.ArrayList<>();
    /**
     * Kept in the order the API returned them; trackStatus and recentMsgs treat that order as time
     * order.
     */
    final java.util.ArrayList<Msg> msgs = new java.util.ArrayList<>();

    // weather samples across the replay
    long[] wT = new long[0];
    /**
     * Parallel with wT; all stay empty until boot loads weather.
     */
    float[] wAir = new float[0], wTrack = new float[0], wRain = new float[0];

    // fastest lap so far
    int fastestLap; Driver fastestBy; float fastest;
    String raceTitle = "";
    final java.util.ArrayList<Standing> wdc = new java.util.ArrayList<>();
    final java.util.ArrayList<Standing> wcc = new java.util.ArrayList<>();
    String standingsRound = "";

    /**
     * Read by the view thread; status becomes empty once boot finishes or fails, and error is set
     * only when boot fails.
     */
    volatile String status = "Building the pit wall…", error;
    volatile boolean ready, buffering;
    /**
     * Set by stop; ends the loader loop and the headshot thread.
     */
    private volatile boolean dead;
    /**
     * Runs on the thread that calls poke, which can be the boot, loader or headshot thread.
     */
    volatile Runnable onChange;       // poked on any state change

    // ===== replay =====
    volatile boolean playing = true;
    volatile int speed = 1;
    /**
     * Replay time in epoch ms, written by boot, tick and seek and read by the loader.
     */
    volatile long playhead;
    /**
     * Previous wall value passed to tick; 0 means no previous tick, so the first tick advances by
     * nothing.
     */
    private long lastWall;

    /**
     * Locations held cover about loadedFrom to loadedUntil; the loader advances loadedUntil one
     * chunk at a time.
     */
    private volatile long loadedFrom, loadedUntil;
    /**
     * The loader compares the value it captured before a fetch with the current one to discard a
     * chunk that a seek made stale.
     */
    private volatile int gen;                       // bump on seek so the loader resets
    private Thread loader;
    /**
     * Time of the last request, static so the throttle in fetch spans every instance and thread.
     */
    private static long lastReq;

    // =====================================================================
    //  boot — fetch everything but locations, prime positions, start loader
    // =====================================================================
    void start() {
        // Returns at once; all network work runs on a background thread, with progress reported
        // through status and poke.
        new Thread(new Runnable() { @Override public void run() { boot(); } }, "pitwall-boot").start();
    }

    /**
     * The steps run in order because later ones read earlier results: the results step and the
     * raceEnd fallback need lapEnd, and standings needs driver colours. Any uncaught exception
     * sets error and leaves ready false, so the loader never starts.
     */
    private void boot() {
        try {
            long now = System.currentTimeMillis();
            // Year comes from the device clock in the default time zone.
            int year = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.US).format(now));

            status = "Reading the calendar…"; poke();
            JSONArray sessions = getArr(F1 + "sessions?year=" + year);
            // Early in a season, when no sessions are listed yet, the previous year's calendar is
            // used.
            if (sessions.length() == 0) sessions = getArr(F1 + "sessions?year=" + (year - 1));
            JSONArray meetings = getArr(F1 + "meetings?year=" + year);
            HashMap<Integer, String> meetingName = new HashMap<>();
            for (int i = 0; i < meetings.length(); i++) {
                JSONObject m = meetings.getJSONObject(i);
                meetingName.put(m.optInt("meeting_key"), m.optString("meeting_name"));
            }

            ArrayList<Session> all = new ArrayList<>();
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject o = sessions.getJSONObject(i);
                // Cancelled sessions are skipped, so they can never be chosen as race or next.
                if (o.optBoolean("is_cancelled")) continue;
                Session s = new Session();
                s.key = o.optInt("session_key");
                s.circuit = o.optInt("circuit_key");
                s.name = o.optString("session_name");
                s.location = o.optString("location");
                String mn = meetingName.get(o.optInt("meeting_key"));
                s.meeting = mn != null ? mn : s.location + " Grand Prix";
                s.start = iso(o.optString("date_start"));
                s.end = iso(o.optString("date_end"));
                all.add(s);
            }
            // A single pass picks the latest-starting Race or Sprint that ended more than 45 min
            // ago and the earliest upcoming session; if several sessions are in progress, the last
            // one wins liveNow.
            for (Session s : all) {
                // a race only counts once it ended at least 45 minutes ago
                if ((s.name.equals("Race") || s.name.equals("Sprint"))
                        && s.end + 45 * 60 * 1000 < now
                        && (race == null || s.start > race.start)) race = s;
                if (s.start > now && (next == null || s.start < next.start)) next = s;
                if (s.start <= now && s.end >= now) liveNow = s;
            }
            // Thrown into the catch below, so this becomes a boot failure with an error message.
            if (race == null) throw new Exception("no finished race this season yet");
            raceTitle = race.meeting;
            // one logcat line showing which race is replayed and what comes next
            Log.w(TAG, "replay " + race.key + " " + race.meeting + "  next " + (next != null ? next.meeting + " " + next.name : "-"));

            status = "Drivers…"; poke();
            JSONArray ds = getArr(F1 + "drivers?session_key=" + race.key);
            for (int i = 0; i < ds.length(); i++) {
                JSONObject o = ds.getJSONObject(i);
                Driver d = new Driver();
                d.num = o.optInt("driver_number");
                d.code = o.optString("name_acronym");
                d.first = o.optString("first_name");
                d.last = o.optString("last_name");
                d.team = o.optString("team_name");
                d.face = o.optString("headshot_url", "");
                // The colour string gets a '#' prefix; an unparsable value keeps the grey default.
                try { d.color = Color.parseColor("#" + o.optString("team_colour", "888888")); }
                catch (Exception ignored) {}
                drivers.put(d.num, d); list.add(d);
            }

            status = "Lap times…"; poke();
            JSONArray J = getArr(F1 + "laps?session_key=" + race.key);
            for (int i = 0; i < J.length(); i++) {
                JSONObject o = J.getJSONObject(i);
                Driver d = drivers.get(o.optInt("driver_number"));
                if (d == null) continue;
                int lap = o.optInt("lap_number");
                // Lap numbers outside 1 to 99 are dropped because the per-lap arrays hold 100
                // entries.
                if (lap <= 0 || lap >= d.lapEnd.length) continue;
                long t0 = iso(o.optString("date_start", "")); // start of this lap (ms); 0 if missing or unparsable
                double dur = o.isNull("lap_duration") ? 0 : o.optDouble("lap_duration", 0); // null lap_duration counts as 0
                // End of lap = start + duration, e.g. start T and 92.345 s give T + 92345.
                if (t0 > 0 && dur > 0) d.lapEnd[lap] = t0 + (long) (dur * 1000);
                // A lap with no duration gets its end from the next lap's start, but only while
                // still 0, so an end computed from a duration wins whichever record comes first.
                if (t0 > 0 && lap > 1 && d.lapEnd[lap - 1] == 0) d.lapEnd[lap - 1] = t0; // backfill the previous lap's end
                // raceStart becomes the earliest lap-1 start across all drivers.
                if (t0 > 0 && lap == 1 && (raceStart == 0 || t0 < raceStart)) raceStart = t0;
                // A missing duration is stored as 0, which fastestAt ignores.
                d.lapTime[lap] = (float) dur;
                d.lapsDone = Math.max(d.lapsDone, lap);
                totalLaps = Math.max(totalLaps, lap);
            }

            status = "Pit stops & tyres…"; poke();
            JSONArray T = getArr(F1 + "stints?session_key=" + race.key);
            for (int i = 0; i < T.length(); i++) {
                JSONObject o = T.getJSONObject(i);
                Driver d = drivers.get(o.optInt("driver_number"));
                if (d == null) continue;
                Stint s = new Stint();
                s.from = o.optInt("lap_start"); s.to = o.optInt("lap_end");
                s.age = o.optInt("tyre_age_at_start");
                s.compound = o.optString("compound", "");
                d.stints.add(s);
            }
            JSONArray P = getArr(F1 + "pit?session_key=" + race.key);
            for (int i = 0; i < P.length(); i++) {
                JSONObject o = P.getJSONObject(i);
                Driver d = drivers.get(o.optInt("driver_number"));
                if (d == null) continue;
                // The pit window starts at the pit event time; a null lane_duration is taken as 22
                // s, and 24.5 s gives {t0, t0 + 24500}.
                long t0 = iso(o.optString("date")), dur = o.isNull("lane_duration") ? 22000 : (long)(o.optDouble("lane_duration", 22) * 1000);
                // Pits with an unparsable date are dropped.
                if (t0 > 0) d.pits.add(new long[]{t0, t0 + dur});
            }

            JSONArray PO = getArr(F1 + "position?session_key=" + race.key);
            HashMap<Integer, ArrayList<long[]>> posBy = new HashMap<>();
            for (int i = 0; i < PO.length(); i++) {
                JSONObject o = PO.getJSONObject(i);
                int num = o.optInt("driver_number");
                ArrayList<long[]> a = posBy.get(num);
                if (a == null) posBy.put(num, a = new ArrayList<>());
                // Position entries are grouped per car number with their times converted to epoch
                // ms.
                a.add(new long[]{iso(o.optString("date")), o.optInt("position")});
            }
            // time-sorted position history per driver
            for (Driver d : list) {
                ArrayList<long[]> a = posBy.get(d.num); if (a == null) continue;
                // Sorted ascending because posAt stops at the first later entry.
                Collections.sort(a, new Comparator<long[]>() { @Override public int compare(long[] x, long[] y) { return x[0] < y[0] ? -1 : x[0] > y[0] ? 1 : 0; } });
                d.posT = new long[a.size()]; d.posV = new int[a.size()];
                for (int i = 0; i < a.size(); i++) { d.posT[i] = a.get(i)[0]; d.posV[i] = (int) a.get(i)[1]; }
            }

            status = "Race control…"; poke();
            JSONArray RC = getArr(F1 + "race_control?session_key=" + race.key);
            for (int i = 0; i < RC.length(); i++) {
                JSONObject o = RC.getJSONObject(i);
                Msg m = new Msg();
                m.t = iso(o.optString("date"));
                m.cat = o.optString("category"); m.flag = o.isNull("flag") ? "" : o.optString("flag");
                m.text = o.optString("message"); m.lap = o.optInt("lap_number");
                msgs.add(m);
                // raceEnd becomes the latest chequered-flag time.
                if ("CHEQUERED".equals(m.flag) && m.t > raceEnd) raceEnd = m.t;
            }
            JSONArray SR = getArr(F1 + "session_result?session_key=" + race.key);
            for (int i = 0; i < SR.length(); i++) {
                JSONObject o = SR.getJSONObject(i);
                Driver d = drivers.get(o.optInt("driver_number"));
                // Only drivers flagged as did-not-finish, did-not-start or disqualified are
                // marked.
                if (d == null || !(o.optBoolean("dnf") || o.optBoolean("dns") || o.optBoolean("dsq"))) continue;
                d.dnf = true;
                int done = o.optInt("number_of_laps");   // laps completed
                long t0 = done > 0 && done < d.lapEnd.length ? d.lapEnd[done] : 0;
                // Retirement counts from 45 s after the last completed lap: 30 laps with
                // lapEnd[30] = T gives T + 45000, and with no lap data raceStart + 45 s.
                d.outAt = (t0 > 0 ? t0 : raceStart) + 45000;
            }
            // A weather failure is only logged; the replay continues with whatever arrays are set.
            try {
                JSONArray W = getArr(F1 + "weather?session_key=" + race.key);
                int n = W.length();
                wT = new long[n];
                wAir = new float[n]; wTrack = new float[n]; wRain = new float[n];
                for (int i = 0; i < n; i++) {
                    JSONObject o = W.getJSONObject(i);
                    wT[i] = iso(o.optString("date"));
                    wAir[i] = (float) o.optDouble("air_temperature");
                    wTrack[i] = (float) o.optDouble("track_temperature");
                    wRain[i] = (float) o.optDouble("rainfall", 0);
                }
            } catch (Exception weatherError) {
                Log.w(TAG, "weather " + weatherError);
            }

            // Fallback chain: lap-1 start, else session start; chequered flag, else latest lap
            // end, else session end; then 60 s padding past the finish.
            if (raceStart == 0) raceStart = race.start;
            if (raceEnd == 0) for (Driver d : list) for (int l = 1; l <= d.lapsDone; l++) raceEnd = Math.max(raceEnd, d.lapEnd[l]);
            if (raceEnd == 0) raceEnd = race.end;
            raceEnd += 60000;

            status = "Circuit…"; poke();
            try {
                float[][] r = circuit(race.circuit, year);
                // circuit() leaves the corners in cornersTmp as a side effect, so they are copied
                // here before the next call overwrites them; on failure trackX stays null.
                trackX = r[0]; trackY = r[1]; trackRot = r[2][0]; corners = cornersTmp;
            } catch (Exception e) { Log.w(TAG, "circuit " + e); }
            if (next != null) try {
                // When the next race uses the same circuit, the outline is reused without another
                // request.
                if (next.circuit == race.circuit) { nextX = trackX; nextY = trackY; nextRot = trackRot; }
                else { float[][] r = circuit(next.circuit, year); nextX = r[0]; nextY = r[1]; nextRot = r[2][0]; }
            } catch (Exception e) { Log.w(TAG, "next circuit " + e); }

            // headshots trickle in; the first frames never wait for them
            new Thread(new Runnable() { @Override public void run() {
                // Iterates a copy of list and stops early once stop has been called.
                for (Driver d : new ArrayList<>(list)) {
                    if (dead) return;
                    if (d.face.length() == 0) continue;
                    try {
                        byte[] b = fetch(d.face.replace("1col", "3col"), 15000);
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length, o);
                        // Wide images are scaled to 360 px width keeping aspect, e.g. 720×800
                        // becomes 360×400.
                        if (bmp != null && bmp.getWidth() > 360) bmp = Bitmap.createScaledBitmap(bmp, 360, bmp.getHeight() * 360 / bmp.getWidth(), true);
                        d.headshot = bmp;
                        // Each arriving headshot pokes so the view can redraw.
                        poke();
                    }
                    catch (Exception e) { Log.w(TAG, "face " + d.code + " " + e); }
                } } }, "pitwall-faces").start();

            // Runs synchronously before ready, so it delays the first frame; its failures are
            // swallowed inside.
            standings();
            playhead = raceStart - 8000;        // start 8 s before the race start
            // An empty window at the playhead makes the loader's first chunk start there.
            loadedFrom = loadedUntil = playhead;
            lastWall = 0;
            // ready is set before the loader runs, so tick reports buffering until the first chunk
            // arrives.
            ready = true; status = ""; poke();
            loader = new Thread(new Runnable() { @Override public void run() { loadLoop(); } }, "pitwall-loc");
            loader.start();
        } catch (Exception e) { Log.w(TAG, "boot", e); error = "Couldn’t reach the F1 data feed"; status = ""; poke(); }
    }

    // =====================================================================
    //  circuit — track outline and corners from multiviewer, one request per
    //  circuit; the map is drawn locally from it.
    // =====================================================================
    float[] trackX, trackY, nextX, nextY;
    float trackRot, nextRot;           // rotation from the circuit data; coordinates stay raw
    private float[][] cornersTmp;
    private float[][] circuit(int id, int year) throws Exception {
        // Fetches one circuit outline by id and year with a 15 s read timeout.
        String js = new String(fetch("https://api.multiviewer.app/api/v1/circuits/" + id + "/" + year, 15000), "UTF-8");
        JSONObject o = new JSONObject(js);
        JSONArray ax = o.getJSONArray("x"), ay = o.getJSONArray("y");
        // x and y are read pairwise for as many points as x has.
        float[] x = new float[ax.length()], y = new float[ay.length()];
        for (int i = 0; i < x.length; i++) { x[i] = (float) ax.getDouble(i); y[i] = (float) ay.getDouble(i); }
        JSONArray ca = o.optJSONArray("corners");
        // Corners are optional; when the key is missing the result is an empty array.
        float[][] cs = new float[ca != null ? ca.length() : 0][];
        for (int i = 0; i < cs.length; i++) {
            JSONObject c = ca.getJSONObject(i);
            JSONObject tp = c.getJSONObject("trackPosition");
            cs[i] = new float[]{(float) tp.getDouble("x"), (float) tp.getDouble("y"), c.optInt("number")};
        }
        cornersTmp = cs;
        // Rotation is returned as a one-element third row, 0 when absent.
        return new float[][]{x, y, {(float) o.optDouble("rotation", 0)}};
    }

    // =====================================================================
    //  standings — WHO LEADS THE WDC AND WCC.
    //  Ergast-compatible API, one request per table.
    //  Failure is silent: the race works without it, only this panel stays empty.
    // =====================================================================
    private void standings() {
        try {
            // Only the first standings list of the driver table is read.
            JSONObject t = new JSONObject(new String(fetch("https://api.jolpi.ca/ergast/f1/current/driverstandings.json", 15000), "UTF-8"))
                .getJSONObject("MRData").getJSONObject("StandingsTable").getJSONArray("StandingsLists").getJSONObject(0);
            standingsRound = t.optString("round");
            JSONArray dr = t.getJSONArray("DriverStandings");
            HashMap<String, Integer> teamColor = new HashMap<>();
            float max = 1;
            for (int i = 0; i < dr.length(); i++) {
                JSONObject x = dr.getJSONObject(i);
                JSONObject d = x.getJSONObject("Driver");
                Standing s = new Standing();
                s.code = d.optString("code"); s.name = d.optString("givenName") + " " + d.optString("familyName");
                JSONArray c = x.optJSONArray("Constructors"); String ctor = "";
                // The last constructor listed is taken as the driver's team.
                if (c != null && c.length() > 0) { s.team = c.getJSONObject(c.length() - 1).optString("name");
                    ctor = c.getJSONObject(c.length() - 1).optString("constructorId"); }
                s.points = x.optString("points"); s.wins = x.optString("wins");
                // Colour comes from the replayed race's driver with the same code and is
                // remembered per constructor id for the constructors table.
                for (Driver dd : list) if (dd.code.equals(s.code)) { s.color = dd.color; if (ctor.length() > 0) teamColor.put(ctor, dd.color); }
                // share is relative to the first row, with max at least 1 to avoid dividing by
                // zero; a leader on 400 and a driver on 200 give 0.5.
                if (i == 0) max = Math.max(1, Float.parseFloat(s.points));
                s.share = Float.parseFloat(s.points) / max;
                wdc.add(s);
            }
            JSONArray ct = new JSONObject(new String(fetch("https://api.jolpi.ca/ergast/f1/current/constructorstandings.json", 15000), "UTF-8"))
                .getJSONObject("MRData").getJSONObject("StandingsTable").getJSONArray("StandingsLists").getJSONObject(0).getJSONArray("ConstructorStandings");
            for (int i = 0; i < ct.length(); i++) {
                JSONObject x = ct.getJSONObject(i);
                JSONObject c = x.getJSONObject("Constructor");
                Standing s = new Standing();
                s.name = c.optString("name"); s.points = x.optString("points"); s.wins = x.optString("wins");
                // Constructors with no matched driver keep the grey default.
                Integer col = teamColor.get(c.optString("constructorId")); if (col != null) s.color = col;
                // max is reset from this table's own leader.
                if (i == 0) max = Math.max(1, Float.parseFloat(s.points));
                s.share = Float.parseFloat(s.points) / max;
                wcc.add(s);
            }
        } catch (Exception e) { Log.w(TAG, "standings " + e); }
    }

    // =====================================================================
    //  REPLAY TICK — advances the playhead by the elapsed wall time
    // =====================================================================
    void tick(long wall) {
        if (!ready) return;
        if (lastWall == 0) lastWall = wall;
        // Wall time per tick is capped at 250 ms, so a long pause counts as 250 ms; a 16 ms frame
        // at speed 4 moves 64 ms of race.
        long real = Math.min(250, wall - lastWall);        // clamp: never leap on resume/stutter
        lastWall = wall;
        // Buffering means less than 1.5 s of locations ahead with more still to load; the playhead
        // waits instead of running past the data.
        buffering = playhead + 1500 > loadedUntil && loadedUntil < raceEnd;
        if (!playing || buffering) return;
        playhead += real * speed;
        // The playhead stops exactly at raceEnd and playback switches off.
        if (playhead >= raceEnd) { playhead = raceEnd; playing = false; }
    }

    /** Seek anywhere in the race. If the target lies outside the loaded location
     *  window the buffer is dropped and the loader refills from there; laps and
     *  positions are already loaded and available immediately. */
    void seek(long t) {
        // Target is clamped to between 30 s before the start and raceEnd.
        t = Math.max(raceStart - 30000, Math.min(raceEnd, t));
        synchronized (this) {
            // A target inside the held window keeps the buffer; only the playhead moves.
            if (t < loadedFrom || t > loadedUntil) {
                // jumped outside what we hold: drop the buffer, the loader refills
                // behind us.
                gen++;
                for (Driver d : list) d.clearLoc();
                // The window restarts 1 s before the target, so the first new chunk covers it
                // while tick reports buffering.
                loadedFrom = loadedUntil = t - 1000;
            }
        }
        playhead = t;
        // Wakes the loader from its idle wait so it fetches at once.
        synchronized (this) { notifyAll(); }
    }

    public void stop() {
        // dead is set first so both loops exit; the interrupt breaks a sleep or wait, and
        // notifyAll wakes an idle loader.
        dead = true;
        Thread l = loader; if (l != null) l.interrupt();
        synchronized (this) { notifyAll(); }
    }

    private void loadLoop() {
        while (!dead) {
            // A failed fetch or parse is logged and retried after 3 s with loadedUntil unchanged,
            // so the same chunk is requested again; an interrupt from stop ends the thread.
            try {
                long ph = playhead;
                // Fetches only while the window ends less than 80 s ahead of the playhead and
                // before raceEnd; otherwise it idles.
                if (loadedUntil < raceEnd && loadedUntil < ph + 80000) {
                    final int myGen = gen;
                    // Queries dates strictly after a − 1 and strictly before b, so a sample at a
                    // is included and b is left for the next chunk.
                    long a = loadedUntil, b = a + CHUNK;
                    String csv = new String(fetch(F1 + "location?session_key=" + race.key
                        + "&date%3E" + q(a - 1) + "&date%3C" + q(b) + "&csv=true", 30000), "UTF-8");
                    // If a seek bumped gen during the fetch, the chunk is discarded and the next
                    // pass starts from the new window.
                    if (myGen != gen || dead) continue;          // user seeked while this was in flight
                    // Rechecked under the same lock seek uses, so a seek cannot slip in between
                    // the check and the parse; loadedUntil advances only together with a parsed
                    // chunk.
                    synchronized (this) { if (myGen == gen) { parseLoc(csv); loadedUntil = b; } else continue; }
                    // throw away what's already behind us; a seek back past it refetches
                    long cut = playhead - 4000;
                    for (Driver d : list) d.trim(cut);
                    // loadedFrom only ever moves forward here.
                    loadedFrom = Math.max(loadedFrom, cut);
                    poke();
                } else {
                    synchronized (this) { wait(400); }           // caught up — idle politely
                }
            } catch (InterruptedException quit) { return; }
            catch (Exception e) { Log.w(TAG, "location " + e); try { Thread.sleep(3000); } catch (InterruptedException q) { return; } }
        }
    }

    /**
     * Length in ms of each location request.
     */
    static final long CHUNK = 40000;

    /**
     * The first non-empty line is a header whose column names set the indices used for every later
     * row.
     */
    private void parseLoc(String csv) {
        int date = -1, drv = -1, x = -1, y = -1, n = csv.length(), i = 0, line = 0;
        while (i < n) {
            int e = csv.indexOf('\n', i); if (e < 0) e = n;
            String ln = csv.substring(i, e).trim(); i = e + 1;
            if (ln.length() == 0) continue;
            String[] c = ln.split(",");
            if (line++ == 0) {
                for (int k = 0; k < c.length; k++) {
                    String h = c[k].trim();
                    if (h.equals("date")) date = k; else if (h.equals("driver_number")) drv = k;
                    else if (h.equals("x")) x = k; else if (h.equals("y")) y = k;
                }
                continue;
            }
            // A row is skipped when there is no date column or it has too few fields.
            if (date < 0 || c.length <= Math.max(Math.max(date, drv), Math.max(x, y))) continue;
            // bad rows are skipped
            try {
                // Missing columns or unparsable numbers throw, and the catch drops just that row.
                Driver d = drivers.get(Integer.parseInt(c[drv].trim()));
                if (d == null) continue;
                float px = Float.parseFloat(c[x]), py = Float.parseFloat(c[y]);
                // A position of exactly (0, 0) is treated as no fix.
                if (px == 0 && py == 0) continue;
                // addLoc drops times not newer than the driver's last sample, so repeated boundary
                // samples are not stored twice.
                d.addLoc(iso(c[date]), px, py);
            } catch (Exception ignored) {}
        }
    }

    // =====================================================================
    //  models & serving helpers (views and labels)
    // =====================================================================
    List<Driver> order(long t) {
        // Sort key is the position at t plus 100 once retired: P3 retired becomes 103, behind
        // every running car, and no position data gives 99; Collections.sort keeps list order for
        // equal keys.
        final java.util.ArrayList<Driver> s = new java.util.ArrayList<>(list);
        final HashMap<Driver, Integer> key = new HashMap<>();
        for (Driver d : s) key.put(d, d.posAt(t) + (t > d.outAt ? 100 : 0)); // retired cars sort behind running ones
        Collections.sort(s, new Comparator<Driver>() { @Override public int compare(Driver a, Driver b) { return key.get(a) - key.get(b); } });
        return s;
    }

    /**
     * Lap in progress = most laps completed by any driver + 1, capped at totalLaps: 12 completed
     * shows 13, and 57 of 57 shows 57.
     */
    int leaderLap(long t) { int r = 0; for (Driver d : list) r = Math.max(r, d.lapsAt(t)); return Math.min(totalLaps, r + 1); }

    /**
     * Compares when both cars crossed the end of d's latest completed lap; empty for the same car,
     * no lap completed, or the car ahead's lap end unknown or still after t.
     */
    String gap(Driver d, Driver ahead, long t) {
        if (d == ahead) return "";
        int l = d.lapsAt(t); if (l == 0) return "";
        long th = d.lapEnd[l], ta = ahead.lapEnd[l];
        if (ta == 0 || ta > t) return "";
        // how many more laps had the car ahead finished when this one finished lap l?
        int lapsDown = 0;
        // Counts the ahead car's later laps finished by th, stopping at the first unknown end.
        for (int k = l + 1; k < ahead.lapEnd.length && ahead.lapEnd[k] > 0 && ahead.lapEnd[k] <= th; k++) lapsDown++;
        if (lapsDown > 0) return "+" + lapsDown + (lapsDown == 1 ? " LAP" : " LAPS");
        // A 1234 ms difference gives "+1.234".
        return String.format(Locale.US, "+%.3f", (th - ta) / 1000f);
    }

    /**
     * Writes each driver's best and bestLap and the overall fastest fields for time t; call it
     * before reading them.
     */
    void fastestAt(long t) {
        fastest = 0; fastestBy = null; fastestLap = 0;
        for (Driver d : list) {
            // reset then recompute so it UPDATES as the race unfolds
            float best = 0; int bl = 0;
            // lap 1 is not counted
            for (int l = 2; l <= d.lapsDone; l++) if (d.lapEnd[l] != 0 && d.lapEnd[l] <= t && d.lapTime[l] > 0 && (best == 0 || d.lapTime[l] < best)) { best = d.lapTime[l]; bl = l; }
            d.best = best; d.bestLap = bl;
            // Only a strictly faster lap replaces the current fastest, so a tie keeps the driver
            // earlier in list.
            if (best > 0 && (fastest == 0 || best < fastest)) { fastest = best; fastestLap = bl; fastestBy = d; }
        }
    }

    /** current real-world status from race control up to time t */
    String trackStatus(long t) {
        // Replays messages up to t over a default of FORMATION before the start and GREEN after.
        String st = t < raceStart ? "FORMATION" : "GREEN";
        for (Msg m : msgs) {
            // Stops at the first later message, so msgs must be in time order.
            if (m.t > t) break;
            String u = m.text.toUpperCase(Locale.US);
            if ("SafetyCar".equals(m.cat)) {
                // A deployment mentioning VIRTUAL or starting with VSC gives VSC, any other gives
                // SC; ENDING or IN THIS LAP returns to GREEN.
                if (u.contains("DEPLOYED")) st = u.contains("VIRTUAL") || u.startsWith("VSC") ? "VSC" : "SC";
                else if (u.contains("ENDING") || u.contains("IN THIS LAP")) st = "GREEN";
            } else if ("Flag".equals(m.cat)) {
                // Red and chequered flags override anything, while a green flag neither clears SC
                // or VSC nor applies before raceStart.
                if ("RED".equals(m.flag)) st = "RED";
                else if ("CHEQUERED".equals(m.flag)) st = "CHEQUERED";
                else if ("GREEN".equals(m.flag) && !st.equals("VSC") && !st.equals("SC") && t >= raceStart) st = "GREEN";
            }
        }
        return st;
    }

    /**
     * Newest first, at most n messages, only from the last 15 minutes before t.
     */
    List<Msg> recentMsgs(long t, int n) {
        ArrayList<Msg> out = new ArrayList<>();
        for (int i = msgs.size() - 1; i >= 0 && out.size() < n; i--) {
            Msg m = msgs.get(i);
            if (m.t <= t && m.t > t - 15 * 60 * 1000) out.add(m);
        }
        return out;
    }

    float[] weatherAt(long t) {
        if (wT.length == 0) return null;
        // Uses the last sample at or before t; when t precedes every sample the first sample is
        // used.
        int i = 0; for (int k = 0; k < wT.length; k++) if (wT[k] <= t) i = k;
        // Returned as {air, track, rain}.
        return new float[]{ wAir[i], wTrack[i], wRain[i] };
    }

    /**
     * Reads the volatile once into a local so a concurrent clear cannot make it null between check
     * and call.
     */
    void poke() { Runnable r = onChange; if (r != null) r.run(); }

    // =====================================================================
    //  net & time helpers
    // =====================================================================
    static final SimpleDateFormat QF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    static { QF.setTimeZone(TimeZone.getTimeZone("UTC")); }
    /**
     * SimpleDateFormat is not thread-safe, so the shared instance is used under the class lock;
     * output is UTC with milliseconds and no zone suffix.
     */
    static synchronized String q(long ms) { return QF.format(ms); }

    /**
     * Parses fixed character positions into epoch ms; null, shorter than 19 characters or
     * unparsable input gives 0.
     */
    static long iso(String s) {
        try {
            if (s == null || s.length() < 19) return 0;
            int y = Integer.parseInt(s.substring(0, 4)), mo = Integer.parseInt(s.substring(5, 7)),
                d = Integer.parseInt(s.substring(8, 10)), h = Integer.parseInt(s.substring(11, 13)),
                mi = Integer.parseInt(s.substring(14, 16)), se = Integer.parseInt(s.substring(17, 19));
            int ms = 0, i = 19;
            // Only the first three fraction digits count and shorter fractions are padded: ".5"
            // gives 500 and ".123456" gives 123.
            if (i < s.length() && s.charAt(i) == '.') { i++; int p = 0; while (i < s.length() && Character.isDigit(s.charAt(i))) { if (p < 3) ms = ms * 10 + (s.charAt(i) - '0'); p++; i++; } while (p++ < 3) ms *= 10; }
            long off = 0;
            // A ±hh:mm offset is subtracted to reach UTC, so "+02:00" subtracts 7200000; any other
            // suffix is treated as UTC.
            if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-') && s.length() >= i + 6)
                off = (s.charAt(i) == '-' ? -1 : 1) * (Integer.parseInt(s.substring(i + 1, i + 3)) * 3600000L + Integer.parseInt(s.substring(i + 4, i + 6)) * 60000L);
            // days since the epoch from a civil date (400-year eras)
            int yy = mo <= 2 ? y - 1 : y;
            // January and February count as months of the previous year so the leap day falls at
            // the end, and negative years are floor-divided into eras.
            long era = (yy >= 0 ? yy : yy - 399) / 400, yoe = yy - 400L * era;
            long days = era * 146097L + 365L * yoe + yoe / 4 - yoe / 100 + (153 * (mo + (mo > 2 ? -3 : 9)) + 2) / 5 + d - 1 - 719468L;
            return days * 86400000L + h * 3600000L + mi * 60000L + se * 1000L + ms - off;
        } catch (Exception e) { return 0; }
    }

    /**
     * Expects a top-level JSON array; any other body throws.
     */
    static JSONArray getArr(String url) throws Exception {
        return new JSONArray(new String(fetch(url, 30000), "UTF-8"));
    }

    /** Process-wide throttle (one request per 450 ms) with up to three
     *  backed-off retries on HTTP 429. */
    static byte[] fetch(String url, int readTimeout) throws Exception {
        // Under the class lock each request waits until 450 ms after the previous one from any
        // thread, e.g. a request 200 ms after the last sleeps 250 ms; other callers queue on the
        // lock meanwhile.
        synchronized (Feed.class) {
            long wait = lastReq + 450 - System.currentTimeMillis();   // ~2.2 req/s
            if (wait > 0) Thread.sleep(wait);
            lastReq = System.currentTimeMillis();
        }
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(readTimeout);
            c.setRequestProperty("User-Agent", UA);
            int code = c.getResponseCode();
            // HTTP 429 is retried after 2.5, 5 and 7.5 s; a fourth 429 falls through to the error
            // below.
            if (code == 429 && attempt < 3) { c.disconnect(); Thread.sleep(2500 * (attempt + 1)); continue; }
            if (code >= 400) { c.disconnect(); throw new Exception("HTTP " + code + " " + url); }
            // Reads the whole body into memory; the connection is disconnected on every path.
            try { InputStream in = c.getInputStream(); try {
                ByteArrayOutputStream b = new ByteArrayOutputStream(65536); byte[] p = new byte[32768]; int k;
                while ((k = in.read(p)) > 0) b.write(p, 0, k); return b.toByteArray();
            } finally { in.close(); } }
            finally { c.disconnect(); }
        }
    }
}
