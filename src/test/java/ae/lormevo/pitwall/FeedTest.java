/*
 * Tests Feed by writing race data into a temporary folder as files named by request path, passing
 * that folder to Outside.serve, then booting a Feed and waiting until it reports ready or an
 * error. serve builds those files and a car-location CSV, put turns each "@seconds" marker into a
 * time relative to the race start, and until polls while running the Robolectric main looper. race
 * boots one Feed into static fields shared by the tests that only read it, and stop ends that Feed
 * after the class. Tests that move the playhead or need different sessions serve their own folder
 * and stop their own Feed.
 */
package ae.lormevo.pitwall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Outside;

/**
 * The rules Feed's jobs rest on, on a race the stand-in serves: a three-lap race two days back
 * (VER leads; LEC loses a lap on lap 1 and retires; NOR pits on lap 2) and a practice in three
 * days. The race is booted once for the rules that only read it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * The class-level folder lives for the whole class, so the shared Feed's files stay in place
     * across tests; tmp is created fresh for each test.
     */
    @ClassRule public static TemporaryFolder shared = new TemporaryFolder();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * S, f and the three drivers stay unset until race() runs, so every test that reads them must
     * call race() first, whatever order the tests run in.
     */
    static long S;
    static Feed f;
    static Feed.Driver ver, nor, lec;

    /** Times in the race files are written "@seconds" from the race start S. */
    static final String[][] RACE = {
        {"api.openf1.org/v1/sessions", "[{\"session_key\":9,\"circuit_key\":7,\"meeting_key\":1,\"session_name\":\"Race\",\"location\":\"Yas Island\",\"date_start\":\"@-600\",\"date_end\":\"@7200\"},"
            + "{\"session_key\":10,\"circuit_key\":8,\"meeting_key\":2,\"session_name\":\"Practice 1\",\"location\":\"Melbourne\",\"date_start\":\"@439200\",\"date_end\":\"@442800\"}]"},
        {"api.openf1.org/v1/meetings", "[{\"meeting_key\":1,\"meeting_name\":\"Abu Dhabi Grand Prix\"},{\"meeting_key\":2,\"meeting_name\":\"Australian Grand Prix\"}]"},
        {"api.openf1.org/v1/drivers", "[{\"driver_number\":1,\"name_acronym\":\"VER\",\"first_name\":\"Max\",\"last_name\":\"Verstappen\",\"team_name\":\"Red Bull Racing\",\"team_colour\":\"3671C6\",\"headshot_url\":\"https://api.openf1.org/ver/1col/image.png\"},"
            + "{\"driver_number\":4,\"name_acronym\":\"NOR\",\"first_name\":\"Lando\",\"last_name\":\"Norris\",\"team_name\":\"McLaren\",\"team_colour\":\"FF8000\"},"
            + "{\"driver_number\":16,\"name_acronym\":\"LEC\",\"first_name\":\"Charles\",\"last_name\":\"Leclerc\",\"team_name\":\"Ferrari\",\"team_colour\":\"E8002D\"}]"},
        {"api.openf1.org/v1/laps", "[" + String.join(",", lap(1, 1, 0, "28.9"), lap(1, 2, 28.9, "29.8"), lap(1, 3, 58.7, "30.1"),
            lap(4, 1, 0.2, "null"), lap(4, 2, 31.2, "29.5"), lap(4, 3, 60.7, "30.0"), lap(16, 1, 0.4, "60.0"), lap(16, 2, 60.4, "null")) + "]"},
        {"api.openf1.org/v1/stints", "[{\"driver_number\":1,\"lap_start\":1,\"lap_end\":2,\"compound\":\"MEDIUM\",\"tyre_age_at_start\":0},{\"driver_number\":1,\"lap_start\":3,\"lap_end\":3,\"compound\":\"HARD\",\"tyre_age_at_start\":0},"
            + "{\"driver_number\":4,\"lap_start\":1,\"lap_end\":3,\"compound\":\"SOFT\",\"tyre_age_at_start\":2},{\"driver_number\":16,\"lap_start\":1,\"lap_end\":2,\"compound\":\"MEDIUM\",\"tyre_age_at_start\":0}]"},
        {"api.openf1.org/v1/pit", "[{\"driver_number\":4,\"date\":\"@56\",\"lane_duration\":20.0}]"},
        {"api.openf1.org/v1/position", "[{\"driver_number\":1,\"date\":\"@-60\",\"position\":1},{\"driver_number\":16,\"date\":\"@-60\",\"position\":2},{\"driver_number\":4,\"date\":\"@-60\",\"position\":3}]"},
        {"api.openf1.org/v1/race_control", "[" + String.join(",", msg(-120, "Flag", "GREEN", "GREEN LIGHT - PIT EXIT OPEN", 1), msg(35, "SafetyCar", null, "VIRTUAL SAFETY CAR DEPLOYED", 2),
            msg(45, "SafetyCar", null, "VIRTUAL SAFETY CAR ENDING", 2), msg(55, "SafetyCar", null, "SAFETY CAR DEPLOYED", 2), msg(65, "Flag", "GREEN", "TRACK CLEAR", 3),
            msg(70, "SafetyCar", null, "SAFETY CAR IN THIS LAP", 3), msg(75, "Flag", "RED", "RED FLAG", 3), msg(80, "Flag", "GREEN", "GREEN LIGHT - PIT EXIT OPEN", 3),
            msg(91, "Flag", "CHEQUERED", "CHEQUERED FLAG", 3)) + "]"},
        {"api.openf1.org/v1/session_result", "[{\"driver_number\":16,\"dnf\":true,\"number_of_laps\":1},{\"driver_number\":1,\"dnf\":false}]"},
        {"api.openf1.org/v1/weather", "[{\"date\":\"@-300\",\"air_temperature\":24.1,\"track_temperature\":38.4,\"rainfall\":0},{\"date\":\"@60\",\"air_temperature\":23.6,\"track_temperature\":36.2,\"rainfall\":1}]"},
        {"api.multiviewer.app/api/v1/circuits/7/Y", "{\"x\":[0,1000,1000,0],\"y\":[0,0,500,500],\"rotation\":90,\"corners\":[{\"number\":5,\"trackPosition\":{\"x\":1000,\"y\":0}},{\"number\":14,\"trackPosition\":{\"x\":1000,\"y\":500}}]}"},
        {"api.multiviewer.app/api/v1/circuits/8/Y", "{\"x\":[0,500,250],\"y\":[0,0,400],\"rotation\":0,\"corners\":[]}"},
        {"api.jolpi.ca/ergast/f1/current/driverstandings.json", "{\"MRData\":{\"StandingsTable\":{\"StandingsLists\":[{\"round\":\"24\",\"DriverStandings\":["
            + standing("VER", "Max", "Verstappen", "437", "9", "red_bull", "Red Bull") + "," + standing("NOR", "Lando", "Norris", "374", "4", "mclaren", "McLaren") + ","
            + standing("PIA", "Oscar", "Piastri", "292", "2", "mclaren", "McLaren") + "]}]}}}"},
        {"api.jolpi.ca/ergast/f1/current/constructorstandings.json", "{\"MRData\":{\"StandingsTable\":{\"StandingsLists\":[{\"round\":\"24\",\"ConstructorStandings\":["
            + "{\"points\":\"666\",\"wins\":\"6\",\"Constructor\":{\"constructorId\":\"mclaren\",\"name\":\"McLaren\"}},{\"points\":\"589\",\"wins\":\"9\",\"Constructor\":{\"constructorId\":\"red_bull\",\"name\":\"Red Bull\"}}]}]}}}"},
        {"api.jolpi.ca/ergast/f1/current.json", "{\"MRData\":{\"RaceTable\":{\"season\":\"Y\",\"Races\":["
            + "{\"round\":\"1\",\"raceName\":\"Bahrain Grand Prix\",\"date\":\"@-1728000D\",\"time\":\"@-1728000T\",\"Circuit\":{\"Location\":{\"locality\":\"Sakhir\",\"country\":\"Bahrain\"}}},"
            + "{\"round\":\"2\",\"raceName\":\"Australian Grand Prix\",\"date\":\"@439200D\",\"time\":\"@439200T\",\"Sprint\":{},\"Circuit\":{\"Location\":{\"locality\":\"Melbourne\",\"country\":\"Australia\"}}},"
            + "{\"round\":\"3\",\"raceName\":\"Japanese Grand Prix\",\"date\":\"@2592000D\",\"Circuit\":{\"Location\":{\"locality\":\"Suzuka\",\"country\":\"Japan\"}}}]}}}"},
        {"api.jolpi.ca/ergast/f1/current/results/1.json", "{\"MRData\":{\"RaceTable\":{\"Races\":[{\"round\":\"1\",\"Results\":[{\"Driver\":{\"code\":\"VER\",\"familyName\":\"Verstappen\"}}]}]}}}"},
    };

    /**
     * The lap's start is a "@" marker in seconds, and dur is spliced in unquoted, so passing
     * "null" writes a JSON null for a lap with no time.
     */
    static String lap(int num, int lap, double start, String dur) {
        return "{\"driver_number\":" + num + ",\"lap_number\":" + lap + ",\"date_start\":\"@" + start + "\",\"lap_duration\":" + dur + "}";
    }

    /**
     * A null flag is written as a JSON null rather than as a quoted string, matching the SafetyCar
     * messages, which carry no flag.
     */
    static String msg(int at, String cat, String flag, String text, int lap) {
        return "{\"date\":\"@" + at + "\",\"category\":\"" + cat + "\",\"flag\":" + (flag == null ? "null" : "\"" + flag + "\"")
            + ",\"message\":\"" + text + "\",\"lap_number\":" + lap + "}";
    }

    /**
     * Points and wins are written as quoted strings, the way the standings JSON carries them.
     */
    static String standing(String code, String given, String family, String pts, String wins, String id, String team) {
        return "{\"points\":\"" + pts + "\",\"wins\":\"" + wins + "\",\"Driver\":{\"code\":\"" + code + "\",\"givenName\":\"" + given
            + "\",\"familyName\":\"" + family + "\"},\"Constructors\":[{\"constructorId\":\"" + id + "\",\"name\":\"" + team + "\"}]}";
    }

    /**
     * Writes the race into dir and serves it, with the race start two days before now; returns
     * the start. The car locations, every 2 s from 10 s before the start, run along x and sit at
     * y 100, 200 and 300; their CSV columns are in OpenF1's order, with a fix-less row among them.
     */
    static long serve(File dir) throws Exception {
        // Dividing by 1000 and multiplying back drops the milliseconds, so every "@" offset lands
        // on an exact time; for example, now 1,000,001,234 becomes 1,000,001,000, and two days
        // (172,800,000 ms) are then subtracted.
        long now = System.currentTimeMillis(), s = now / 1000 * 1000 - 2 * 86400000L;
        StringBuilder csv = new StringBuilder("date,driver_number,meeting_key,session_key,x,y,z\n");
        // There are 81 timestamps from -10 s to 150 s, three rows each; a car at k seconds has x =
        // 10k, and y is 100 for car 1, 200 for car 4 and 300 for car 16, so any interpolated point
        // can be checked by hand.
        for (int k = -10; k <= 150; k += 2) {
            for (int n : new int[]{1, 4, 16}) csv.append("@").append(k).append(",").append(n).append(",1,9,").append(k * 10).append(",").append(n == 1 ? 100 : n == 4 ? 200 : 300).append(",0\n");
            // After the rows at 0 s, car 1 gets a row at 1 s with x, y and z all zero; if Feed
            // kept it, VER would read (0, 0) at 1 s instead of the interpolated (10, 100).
            if (k == 0) csv.append("@1,1,1,9,0,0,0\n");
        }
        // The year replaces "/Y" in the circuit paths and the quoted "Y" season value.
        String y = new SimpleDateFormat("yyyy", Locale.US).format(now);
        for (String[] p : RACE) put(dir, p[0].replace("/Y", "/" + y), p[1].replace("\"Y\"", "\"" + y + "\""), s);
        put(dir, "api.openf1.org/v1/location", csv.toString(), s);
        // All files, including the location CSV, are written before Outside.serve is called.
        Outside.serve(dir);
        return s;
    }

    /** Writes text to dir/path with each "@seconds" turned into the time that far from s (D: its date, T: its time). */
    static void put(File dir, String path, String text, long s) throws Exception {
        // Group 1 holds the signed seconds, possibly with a fraction, such as "58.7" or "-600";
        // group 2 holds an optional D or T suffix.
        Matcher m = Pattern.compile("@(-?[\\d.]+)([DT]?)").matcher(text);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            // The seconds become rounded milliseconds added to s; for example "@58.7" gives s +
            // 58700 before Feed.q formats it.
            String q = Feed.q(s + Math.round(Double.parseDouble(m.group(1)) * 1000));
            // D keeps the first 10 characters of the formatted time, and T keeps characters 11 to
            // 18 with "Z" appended, for the separate date and time fields of the season schedule.
            m.appendReplacement(b, m.group(2).equals("D") ? q.substring(0, 10) : m.group(2).equals("T") ? q.substring(11, 19) + "Z" : q);
        }
        File to = new File(dir, path);
        // mkdirs creates the nested folders that the path's slashes imply; a path like
        // "sessions?year=…" becomes a single file name.
        to.getParentFile().mkdirs();
        // appendTail adds the text after the last marker; without it the end of every file would
        // be lost.
        Files.write(to.toPath(), m.appendTail(b).toString().getBytes("UTF-8"));
    }

    /**
     * Polls up to 400 times at 50 ms each, about 20 s in all, and idles the main looper each time
     * so work posted to the main thread runs. The final assert fails the test if the condition
     * never held.
     */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertTrue(ok.getAsBoolean());
    }

    /**
     * Returns as soon as the Feed is ready or has an error, without asserting that there was no
     * error; a failed boot shows up in the later assertions.
     */
    static Feed boot() throws InterruptedException {
        Feed f = new Feed();
        f.start();
        until(() -> f.ready || f.error != null);
        return f;
    }

    /** Boots the shared race the first time a rule asks for it. */
    static void race() throws Exception {
        // This guard makes the shared race boot only once per class, whichever test reaches it
        // first.
        if (f != null) return;
        S = serve(shared.getRoot());
        f = boot();
        ver = f.drivers.get(1); nor = f.drivers.get(4); lec = f.drivers.get(16);
    }

    /**
     * Only the shared Feed is stopped here; tests that boot their own Feed stop it themselves.
     */
    @AfterClass public static void stop() { if (f != null) f.stop(); }

    @Test public void lapEndsAndRaceStartAndEnd() throws Exception {
        race();
        assertEquals(S, f.raceStart);
        // The chequered flag at 91 s plus the minute after it.
        assertEquals(S + 151000, f.raceEnd);
        assertEquals(S - 8000, f.playhead);
        assertEquals(3, f.totalLaps);
        // VER's lap 3 starts at 58.7 s and lasts 30.1 s, so it ends 88.8 s after S.
        assertEquals(S + 88800, ver.lapEnd[3]);
        // NOR's first lap has no time: its end is the start of his second.
        assertEquals(S + 31200, nor.lapEnd[1]);
        assertEquals(0, nor.lapTime[1], 0);
        assertEquals(0, lec.lapEnd[2]);
        assertEquals(2, lec.lapsDone);
        assertEquals(S + 60400 + 45000, lec.outAt);
        assertEquals(Long.MAX_VALUE, ver.outAt);
    }

    /**
     * At 62 s NOR has ended lap 2 at 31.2 + 29.5 = 60.7 s and VER at 28.9 + 29.8 = 58.7 s, which
     * gives "+2.000"; LEC has ended only lap 1, which gives "+1 LAP".
     */
    @Test public void orderGapsAndLeaderLapAtATime() throws Exception {
        race();
        assertEquals(Arrays.asList(ver, lec, nor), f.order(S + 62000));
        // Once retired LEC falls behind NOR.
        assertEquals(Arrays.asList(ver, nor, lec), f.order(S + 110000));
        // At 10 s neither car has ended lap 1, so there is no gap to show, just as there is none
        // between a car and itself.
        assertEquals("", f.gap(nor, ver, S + 10000));
        assertEquals("", f.gap(ver, ver, S + 62000));
        assertEquals("+1 LAP", f.gap(lec, ver, S + 62000));
        assertEquals("+2.000", f.gap(nor, ver, S + 62000));
        // VER has run lap 2, but the car ahead has not ended it yet.
        assertEquals("", f.gap(ver, nor, S + 60000));
        assertEquals(1, f.leaderLap(S - 1000));
        // VER ends lap 2 at 58.7 s, so one second later the leader is on lap 3; before the start
        // the leader counts as on lap 1.
        assertEquals(3, f.leaderLap(S + 59000));
        assertEquals(3, f.leaderLap(S + 150000));
    }

    /**
     * At 30 s only VER's 28.9 s first lap has ended, and it is not counted, so no one holds the
     * fastest lap. At 59 s VER's 29.8 s second lap holds it, and at 61 s NOR's 29.5 s second lap,
     * ended at 60.7 s, takes it over. VER's best stays 29.8 because his quicker first lap is
     * ignored.
     */
    @Test public void fastestLapCountsFromLapTwo() throws Exception {
        race();
        f.fastestAt(S + 30000);
        assertNull(f.fastestBy);
        f.fastestAt(S + 59000);
        assertSame(ver, f.fastestBy);
        assertEquals(29.8f, f.fastest, 0.001f);
        f.fastestAt(S + 61000);
        assertSame(nor, f.fastestBy);
        assertEquals(2, f.fastestLap);
        assertEquals(29.8f, ver.best, 0.001f);
    }

    @Test public void trackStatusFollowsRaceControl() throws Exception {
        race();
        String[] at = new String[9];
        // Each time in seconds falls just after one message. At -1 s the race has not started,
        // giving FORMATION. At 40 s the virtual safety car deployed at 35 s applies, and at 50 s
        // the one ending at 45 s has cleared. At 66 s SC holds despite the green flag at 65 s, and
        // only "SAFETY CAR IN THIS LAP" at 70 s brings back GREEN. Then come RED at 75 s, GREEN at
        // 80 s and CHEQUERED at 91 s.
        long[] t = {-1, 40, 50, 60, 66, 72, 77, 82, 95};
        for (int i = 0; i < t.length; i++) at[i] = f.trackStatus(S + t[i] * 1000);
        assertEquals(Arrays.asList("FORMATION", "VSC", "GREEN", "SC", "SC", "GREEN", "RED", "GREEN", "CHEQUERED"), Arrays.asList(at));
        // The two newest messages at or before 62 s come newest first: the safety car at 55 s,
        // then the virtual safety car ending at 45 s.
        List<Feed.Msg> recent = f.recentMsgs(S + 62000, 2);
        assertEquals("SAFETY CAR DEPLOYED", recent.get(0).text);
        assertEquals("VIRTUAL SAFETY CAR ENDING", recent.get(1).text);
    }

    @Test public void parsesIsoTimes() {
        // A time with no zone is read as UTC. A one-digit fraction ".5" is 500 ms, and six digits
        // are cut to milliseconds. An offset is subtracted, so noon at +02:00 is 10:00 UTC. A date
        // alone, text that is not a time, and null all give 0.
        assertEquals(Instant.parse("2024-03-01T12:00:00Z").toEpochMilli(), Feed.iso("2024-03-01T12:00:00"));
        assertEquals(Instant.parse("2024-03-01T12:00:00.500Z").toEpochMilli(), Feed.iso("2024-03-01T12:00:00.5Z"));
        assertEquals(Instant.parse("2023-12-31T23:59:59.123Z").toEpochMilli(), Feed.iso("2023-12-31T23:59:59.123456+00:00"));
        assertEquals(Instant.parse("2024-02-29T10:00:00Z").toEpochMilli(), Feed.iso("2024-02-29T12:00:00+02:00"));
        assertEquals(Instant.parse("2024-06-01T05:30:00Z").toEpochMilli(), Feed.iso("2024-06-01T00:00:00-05:30"));
        assertEquals(0, Feed.iso("2024-03-01"));
        assertEquals(0, Feed.iso("not a time at all!!"));
        assertEquals(0, Feed.iso(null));
    }

    @Test public void choosesTheLastFinishedRaceAndTheNextSession() throws Exception {
        File dir = tmp.getRoot();
        // Here now is s plus two days, which is the current time with its milliseconds dropped.
        long s = serve(dir), now = s + 2 * 86400000L;
        String y = new SimpleDateFormat("yyyy", Locale.US).format(System.currentTimeMillis());
        // This year has none yet, so last year's are read.
        put(dir, "api.openf1.org/v1/sessions?year=" + y, "[]", s);
        // Last year's sessions are written relative to now rather than s, so their offsets count
        // from the present. Session 6 spans now, session 8 starts a day ahead and session 7 two
        // days ahead, and session 4 is marked cancelled.
        put(dir, "api.openf1.org/v1/sessions?year=" + (Integer.parseInt(y) - 1), "[" + String.join(",", session(1, "Race", 1, -259200, -252000), session(2, "Sprint", 2, -86400, -82800),
            session(3, "Race", 2, -7200, -1800), session(4, "Race", 2, -14400, -7200).replace("{", "{\"is_cancelled\":true,"),
            session(5, "Qualifying", 2, -5400, -3600), session(6, "Practice 2", 3, -600, 3000), session(7, "Practice 3", 3, 172800, 176400),
            session(8, "Qualifying", 3, 86400, 90000)) + "]", now);
        // The Feed is stopped straight after boot, because only the sessions it chose are checked.
        Feed f = boot();
        f.stop();
        assertEquals(2, f.race.key);
        assertEquals("Australian Grand Prix", f.raceTitle);
        // Session 8 is chosen as next over session 7, though listed after it, because it starts
        // sooner.
        assertEquals(8, f.next.key);
        assertEquals(6, f.liveNow.key);
        assertEquals("Lusail Grand Prix", f.liveNow.meeting);
        assertEquals(now - 86400000L, f.race.start);
    }

    /**
     * Every session shares circuit 7 and one location; only the key, name, meeting and the "@"
     * start and end vary.
     */
    static String session(int key, String name, int meeting, int start, int end) {
        return "{\"session_key\":" + key + ",\"circuit_key\":7,\"meeting_key\":" + meeting + ",\"session_name\":\"" + name
            + "\",\"location\":\"Lusail\",\"date_start\":\"@" + start + "\",\"date_end\":\"@" + end + "\"}";
    }

    @Test public void readsLocationsByHeaderAndTicksAndSeeks() throws Exception {
        long s = serve(tmp.getRoot());
        Feed f = boot();
        Feed.Driver ver = f.drivers.get(1), lec = f.drivers.get(16);
        float[] p = new float[2];
        // ln is checked on both drivers, so the assertions below run only once locations for each
        // of them have loaded.
        until(() -> ver.ln > 0 && lec.ln > 0);
        // The fix-less row at 1 s is dropped, so VER is between his rows at 0 and 2 s.
        assertTrue(ver.at(s + 1000, p));
        assertArrayEquals(new float[]{10, 100}, p, 0.01f);
        assertTrue(lec.at(s + 1500, p));
        assertArrayEquals(new float[]{15, 300}, p, 0.01f);

        // Into lap 2 inside the loaded window: the loader fills ahead and drops what lies 4 s
        // behind, so the seek back to the grid must load it again.
        f.seek(s + 30000);
        until(() -> ver.lt[0] > s + 20000);
        f.seek(s - 8000);
        until(() -> ver.at(s - 8000, p));
        // At -8 s, x is 10 × -8 = -80.
        assertArrayEquals(new float[]{-80, 100}, p, 0.01f);

        // Each tick moves the playhead by the wall time since the last, at most 250 ms, times the
        // speed; paused or short of locations it stays.
        long w = System.currentTimeMillis();
        // Ticking at the same wall time until buffering clears keeps the playhead still, so the
        // next tick's step is measured from a known point.
        until(() -> { f.tick(w); return !f.buffering; });
        long t = f.playhead;
        f.tick(w + 100);
        assertEquals(t + 100, f.playhead);
        f.speed = 4;
        // The 1900 ms since the last tick are capped at 250 ms and multiplied by speed 4, so the
        // playhead gains 1000 ms: 100 + 1000 = 1100 in all.
        f.tick(w + 2000);
        assertEquals(t + 1100, f.playhead);
        f.playing = false;
        f.tick(w + 2100);
        assertEquals(t + 1100, f.playhead);

        // A seek is held between 30 s before the start and the end, where playback stops.
        f.seek(0);
        assertEquals(s - 30000, f.playhead);
        f.seek(Long.MAX_VALUE);
        assertEquals(s + 151000, f.playhead);
        f.seek(s + 151000 - 100);
        f.playing = true;
        // Speed is still 4, so the tick 100 ms later would move 400 ms from 100 ms before the end;
        // the playhead stops at the end instead, and playing turns false.
        until(() -> { f.tick(w + 2100); return !f.buffering; });
        f.tick(w + 2200);
        assertEquals(s + 151000, f.playhead);
        assertFalse(f.playing);
        // This Feed belongs only to this test, so it is stopped here rather than in stop().
        f.stop();
    }
}
