/*
 * Tests Noor's phone view, hosted by ModuleActivity, and its TV NoorView under Robolectric:
 * finding the place from two lookup services with fallback, retry and a 20-hour wait; Hijri and
 * Gregorian dates; countdowns; chime alerts; the wudu and salah guides; the Ramadan tab; settings;
 * back navigation; and the PrayerTimes and method rules. A test first sets the clock with at, then
 * writes the services' answers with serve before creating a view, because the view starts its
 * lookup as it opens. settle waits for the noor-locate threads and the main looper. Views are read
 * by drawing them and collecting the drawn texts; tap finds a drawn label and touches just above
 * it, and reflection reaches the Chime's pool and tone id.
 */
package ae.lormevo.noor;

import ae.lormevo.mobile.ModuleActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Noor's phone module (ModuleActivity, module "noor") and TV app (noor.MainActivity), with the
 * stand-in serving the place. The noor package is instrumented so its clock follows
 * SystemClock, which each test sets to a wall time of its own; the tall phone screen keeps every
 * row of a tab in view, so taps need no scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(instrumentedPackages = "ae.lormevo.noor", qualifiers = "w411dp-h2400dp")
public class NoorTest {

    static final String TV = "w1920dp-h1080dp-land-television-mdpi";
    static final TimeZone DUBAI = TimeZone.getTimeZone("Asia/Dubai");
    /**
     * Answers in the shape ipapi.co returns, one per city; KARACHI_IPWHO follows ipwho.is, with a
     * success flag and the time zone nested as an object.
     */
    static final String DUBAI_IPAPI = "{\"city\":\"Dubai\",\"country_code\":\"AE\",\"timezone\":\"Asia/Dubai\","
            + "\"latitude\":25.2048,\"longitude\":55.2708}";
    static final String KARACHI_IPAPI = "{\"city\":\"Karachi\",\"country_code\":\"PK\",\"timezone\":\"Asia/Karachi\","
            + "\"latitude\":24.8607,\"longitude\":67.0011}";
    static final String KARACHI_IPWHO = "{\"success\":true,\"city\":\"Karachi\",\"country_code\":\"PK\","
            + "\"latitude\":24.8607,\"longitude\":67.0011,\"timezone\":{\"id\":\"Asia/Karachi\"}}";
    static final String LONDON_IPAPI = "{\"city\":\"London\",\"country_code\":\"GB\",\"timezone\":\"Europe/London\","
            + "\"latitude\":51.5074,\"longitude\":-0.1278}";

    /**
     * Each serve call takes a new subfolder of this, so answers from an earlier call are gone.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /* ================================================================ PHONE */

    @Test public void phoneFindsThePlaceAndRetriesWhenOffline() throws Exception {
        at(2024, 3, 15, 10, 0);
        // Both services answer 404, so the view shows the default Dubai while it keeps locating.
        serve(null, null);
        PhoneView v = phone();
        assertTrue(text(v).contains("Locating…  showing Dubai"));
        settle();
        // After 15 s without an answer the pill offers a retry, which now reaches ipwho.is.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        serve(null, KARACHI_IPWHO);
        tap(v, "No connection, tap to retry");
        settle();
        assertEquals("Karachi", prefs().getString("auto_name", null));
        assertTrue(text(v).contains("Karachi"));
        // A detected place shows "automatic" in the subtitle.
        assertEquals("Karachi  ·  automatic", v.subtitle());
    }

    @Test public void phoneShowsHijriAndGregorianDates() throws Exception {
        String s = text(phoneAt(2024, 3, 15, 10, 0));
        assertTrue(s.contains("5 Ramadan 1445"));
        assertTrue(s.contains("رمضان"));
        assertTrue(s.contains("Friday 15 March 2024"));
    }

    @Test public void phoneCountsDownToTheNextPrayerAndListsSix() throws Exception {
        String s = text(phoneAt(2024, 3, 15, 10, 0));
        PrayerTimes t = dubai(2024, 3, 15);
        // Dhuhr is next, about 2 h 31 min away.
        assertTrue(s.contains("Next prayer\nDhuhr"));
        // left works out the expected countdown from the same clock the view read when it drew.
        assertTrue(s.contains(left(t.at[PrayerTimes.DHUHR])));
        assertTrue(s.contains("at " + hm(t.at[PrayerTimes.DHUHR], DUBAI)));
        // All six times are listed, sunrise included.
        for (long at : t.at) assertTrue(s.contains(hm(at, DUBAI)));
    }

    @Test public void phoneAlertsWithTheChimeAtPrayerTime() throws Exception {
        PrayerTimes t = dubai(2024, 3, 15);
        // Starts 5 s before Dhuhr; one draw at that time, then 6 s more, lets the next draw cross
        // the prayer time.
        SystemClock.setCurrentTimeMillis(t.at[PrayerTimes.DHUHR] - 5000);
        serve(DUBAI_IPAPI, null);
        PhoneView v = phone();
        ShadowSoundPool pool = pool(v);
        draw(v);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertTrue(text(v).contains("It's time for\nDhuhr"));
        assertTrue(pool.wasPathPlayed(wav()));
        // Bytes 8 to 15 of a RIFF WAV header read "WAVE" followed by "fmt ", so the cached tone is
        // a well-formed WAV file.
        assertEquals("WAVEfmt ", new String(Files.readAllBytes(new File(wav()).toPath()), 8, 8, StandardCharsets.US_ASCII));
    }

    @Test public void phoneStepsThroughWudu() throws Exception {
        PhoneView v = phoneAt(2024, 3, 15, 10, 0);
        // Tab 1 is the wudu tab.
        v.selectTab(1);
        tap(v, "Start step-by-step");
        assertEquals("Step 1 of 10", v.subtitle());
        tap(v, "Next");
        assertEquals("Step 2 of 10", v.subtitle());
        // Back closes the pager; tapping a step's title opens the pager at that step, here 9 of
        // 10.
        v.back();
        tap(v, "Wash the feet");
        assertEquals("Step 9 of 10", v.subtitle());
        // Next moves to step 10, the last one.
        tap(v, "Next");
        // The last step's button is Done, which closes the pager.
        tap(v, "Done");
        assertTrue(v.subtitle().startsWith("Dubai"));
        assertTrue(text(v).contains("The steps"));
    }

    @Test public void phoneOpensAPrayerAndStepsItsPositions() throws Exception {
        PhoneView v = phoneAt(2024, 3, 15, 10, 0);
        v.selectTab(2);
        tap(v, "Dhuhr");
        // The subtitle gives Dhuhr's fard rak'ah count and its time on this day.
        assertEquals("4 fard  ·  12:31", v.subtitle());
        assertTrue(text(v).contains("Positions"));
        tap(v, "Start step-by-step");
        assertEquals("Step 1 of 13", v.subtitle());
        tap(v, "Next");
        assertEquals("Step 2 of 13", v.subtitle());
        // Step 2 shows the second position's title, index 1 of Content.SALAH.
        assertTrue(text(v).contains(Content.SALAH[1].title));
    }

    @Test public void phoneRamadanTabShowsDaysFastsAndTimetable() throws Exception {
        PhoneView v = phoneAt(2024, 3, 15, 12, 0);
        v.selectTab(3);
        String s = text(v);
        assertTrue(s.contains("Ramadan 1445"));
        assertTrue(s.contains("Day 5 of 30"));
        // The iftar countdown runs to today's Maghrib.
        assertTrue(s.contains("Iftar in") && s.contains(left(dubai(2024, 3, 15).at[PrayerTimes.MAGHRIB])));
        // The timetable's first and last rows bound a 30-day month.
        assertTrue(s.contains("Mon 11 Mar") && s.contains("Tue 9 Apr"));
        tap(v, "3");
        // fast_1445 holds one 0 or 1 per day; tapping day 3 sets index 2, so it begins with "001".
        assertEquals("001", prefs().getString("fast_1445", "").substring(0, 3));
        assertTrue(text(v).contains("Day 3 marked as fasted"));
        assertTrue(text(v).contains("1 kept"));
    }

    @Test public void phoneSettingsStoreClockChimeAndCity() throws Exception {
        at(2024, 3, 15, 10, 0);
        serve(LONDON_IPAPI, null);
        PhoneView v = phone();
        settle();
        ShadowSoundPool pool = pool(v);
        // onAction opens settings.
        v.onAction();
        tap(v, "12-hour");
        tap(v, "Off");
        tap(v, "Play it");
        tap(v, "Sharjah");
        assertTrue(prefs().getBoolean("h12", false));
        assertFalse(prefs().getBoolean("chime", true));
        assertTrue(pool.wasPathPlayed(wav()));
        // Sharjah is stored as city index 2.
        assertEquals(2, prefs().getInt("city", -1));
        // Detect again asks the services once more, past the 20-hour wait.
        serve(KARACHI_IPAPI, null);
        tap(v, "Automatic");
        tap(v, "Detect again");
        settle();
        assertEquals("Karachi", prefs().getString("auto_name", null));
        // Choosing Automatic stores -1 as the city.
        assertEquals(-1, prefs().getInt("city", 0));
    }

    @Test public void phoneBackStepsOutLevelByLevel() throws Exception {
        PhoneView v = phoneAt(2024, 3, 15, 10, 0);
        ModuleActivity act = (ModuleActivity) v.getContext();
        v.onAction();
        // The settings screen has no subtitle; back from it returns to the prayer times.
        assertNull(v.subtitle());
        act.onBackPressed();
        assertTrue(text(v).contains("Prayer times"));
        v.selectTab(1);
        tap(v, "Start step-by-step");
        act.onBackPressed();
        // Back from the wudu pager goes to the steps list, then to prayer times, and only then
        // finishes the activity.
        assertTrue(text(v).contains("The steps"));
        act.onBackPressed();
        assertTrue(text(v).contains("Prayer times"));
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    /* =================================================================== TV */

    @Test @Config(qualifiers = TV)
    public void tvTodayFollowsThePlaceTheClockFormatAndTheDay() throws Exception {
        TimeZone karachi = TimeZone.getTimeZone("Asia/Karachi");
        at(2024, 1, 1, 9, 0);   // 10:00 in Karachi
        serve(KARACHI_IPAPI, null);
        MainActivity act = tv();
        NoorView v = view(act);
        settle();
        String s = text(v);
        assertTrue(s.contains("Karachi"));
        assertEquals("10:00", v.clock);
        assertEquals("19 Jumada al-Akhirah 1445", v.hijriLine);
        assertEquals("Monday 1 January 2024", v.gregLine);
        // Karachi's method is chosen because the country code is PK.
        long[] want = new PrayerTimes(2024, 1, 1, 24.8607, 67.0011, karachi, PrayerTimes.KARACHI, false).at;
        for (int i = 0; i < 6; i++) assertEquals(want[i], v.today.at[i]);
        assertTrue(s.contains("Next prayer\nDhuhr") && s.contains(left(want[PrayerTimes.DHUHR])));

        // The h12 setting takes effect on the next draw, which the clock then shows with AM.
        prefs().edit().putBoolean("h12", true).apply();
        draw(v);
        assertEquals("10:00 AM", v.clock);
        // Past midnight the view moves to the new day by itself.
        ShadowSystemClock.advanceBy(Duration.ofHours(14));
        draw(v);
        assertEquals("Tuesday 2 January 2024", v.gregLine);
        assertEquals(new PrayerTimes(2024, 1, 2, 24.8607, 67.0011, karachi, PrayerTimes.KARACHI, false).at[PrayerTimes.FAJR],
                v.today.at[PrayerTimes.FAJR]);
    }

    @Test @Config(qualifiers = TV)
    public void tvAlertsAtPrayersNotSunriseAndChimesWhenOn() throws Exception {
        PrayerTimes t = dubai(2024, 3, 15);
        // Starts 5 s before sunrise; crossing it raises no alert, so alertFor stays -1.
        SystemClock.setCurrentTimeMillis(t.at[PrayerTimes.SUNRISE] - 5000);
        serve(DUBAI_IPAPI, null);
        MainActivity act = tv();
        NoorView v = view(act);
        ShadowSoundPool pool = pool(act);
        draw(v);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        draw(v);
        assertEquals(-1, v.alertFor);
        crossing(v, t.at[PrayerTimes.DHUHR]);
        assertEquals(PrayerTimes.DHUHR, v.alertFor);
        assertTrue(text(v).contains("It's time for Dhuhr"));
        // Crossing Dhuhr raises the alert and plays the tone once.
        assertEquals(1, pool.getPathPlaybacks(wav()).size());
        prefs().edit().putBoolean("chime", false).apply();
        crossing(v, t.at[PrayerTimes.ASR]);
        assertEquals(PrayerTimes.ASR, v.alertFor);
        // With the chime off, Asr still raises the alert, but the playback count stays at 1.
        assertEquals(1, pool.getPathPlaybacks(wav()).size());
    }

    @Test @Config(qualifiers = TV)
    public void tvGuidesStepByKeysAndBackReturnsToToday() throws Exception {
        at(2024, 3, 15, 10, 0);
        serve(DUBAI_IPAPI, null);
        MainActivity act = tv();
        NoorView v = view(act);
        // DOWN moves from today to wudu; LEFT at step 1 stays there, so three RIGHTs reach step 4,
        // index 3.
        key(act, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(NoorView.WUDU, v.screen);
        key(act, KeyEvent.KEYCODE_DPAD_LEFT);
        for (int i = 0; i < 3; i++) key(act, KeyEvent.KEYCODE_DPAD_RIGHT);
        String s = text(v);
        assertTrue(s.contains("Step 4 of 10") && s.contains(Content.WUDU[3].title));

        key(act, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(NoorView.SALAH, v.screen);
        // Past the salam comes the rak'ah table, and the guide stops there.
        for (int i = 0; i < 20; i++) key(act, KeyEvent.KEYCODE_DPAD_RIGHT);
        s = text(v);
        assertTrue(s.contains("Step 14 of 14") && s.contains("Jumu'ah") && s.contains("Fard"));

        // CENTER returns to today and UP goes back to the guide; from the guide, back returns to
        // today, and from today it finishes the activity.
        key(act, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(NoorView.TODAY, v.screen);
        key(act, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(NoorView.SALAH, v.screen);
        act.onBackPressed();
        assertEquals(NoorView.TODAY, v.screen);
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    /* ================================================================ RULES */

    @Test public void prayerTimesMatchTheUmmAlQuraTimetableForMakkah() {
        TimeZone riyadh = TimeZone.getTimeZone("Asia/Riyadh");
        PrayerTimes t = new PrayerTimes(2024, 6, 21, 21.4225, 39.8262, riyadh, PrayerTimes.UMM_AL_QURA, false);
        // Makkah, 21 June 2024: Fajr 04:11, sunrise 05:39, Dhuhr 12:22, Asr 15:42, Maghrib 19:06,
        // Isha 20:36.
        String[] known = {"04:11", "05:39", "12:22", "15:42", "19:06", "20:36"};
        for (int i = 0; i < 6; i++) {
            long diff = t.at[i] - time(2024, 6, 21, known[i], riyadh);
            // Each time must be within 60,000 ms of the listed one; a failure reports the minutes
            // off.
            assertTrue(PrayerTimes.NAME[i] + " off by " + diff / 60000 + " min", Math.abs(diff) <= 60000);
        }
    }

    @Test public void prayerTimesKeepTheClockOnTheDayDaylightSavingStarts() {
        TimeZone london = TimeZone.getTimeZone("Europe/London");
        // Clocks go forward at 01:00 on 29 March 2026, before every prayer, so each stays within
        // a few minutes of the next day's time on the clock.
        PrayerTimes t = new PrayerTimes(2026, 3, 29, 51.5074, -0.1278, london, PrayerTimes.MWL, false);
        PrayerTimes next = new PrayerTimes(2026, 3, 30, 51.5074, -0.1278, london, PrayerTimes.MWL, false);
        for (int i = 0; i < 6; i++) {
            // Tomorrow's time minus 86,400,000 ms must be within five minutes of today's time.
            long diff = next.at[i] - 86400000L - t.at[i];
            assertTrue(PrayerTimes.NAME[i] + " off by " + diff / 60000 + " min", Math.abs(diff) <= 5 * 60000);
        }
    }

    @Test public void methodFollowsTheCountry() {
        assertEquals(PrayerTimes.UAE, PrayerTimes.forCountry("AE"));
        // Codes match in either case, and both an empty code and null fall back to MWL.
        assertEquals(PrayerTimes.UMM_AL_QURA, PrayerTimes.forCountry("sa"));
        for (String cc : new String[]{"PK", "IN", "BD", "AF"}) assertEquals(PrayerTimes.KARACHI, PrayerTimes.forCountry(cc));
        for (String cc : new String[]{"GB", "", null}) assertEquals(PrayerTimes.MWL, PrayerTimes.forCountry(cc));
    }

    @Test public void placeFallsBackToIpwhoAndWaitsTwentyHours() throws Exception {
        at(2024, 3, 15, 10, 0);
        SharedPreferences p = prefs();
        Place place = new Place(p);
        // Before any lookup the place is the default Dubai, and it is not marked as detected.
        assertEquals("Dubai", place.name);
        assertFalse(place.detected);
        // ipapi.co answers without a city, so ipwho.is is asked.
        serve("{\"latitude\":1.0}", KARACHI_IPWHO);
        place.detect();
        settle();
        assertEquals("Karachi", place.name);
        assertEquals("Asia/Karachi", place.tz);
        // The method follows the detected country, PK.
        assertEquals(PrayerTimes.KARACHI, place.method());
        // Within 20 hours nothing is asked.
        serve(LONDON_IPAPI, null);
        // Nineteen hours is inside the wait, so London is not asked for; one more hour makes 20,
        // and London is taken.
        ShadowSystemClock.advanceBy(Duration.ofHours(19));
        place.detect();
        settle();
        assertEquals("Karachi", place.name);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        place.detect();
        settle();
        assertEquals("London", place.name);
        // A new start begins from the saved place.
        Place again = new Place(p);
        // The detected place is stored, so a new Place starts from it with its longitude.
        assertTrue(again.detected);
        assertEquals(-0.1278, again.lng, 0);
    }

    @Test @Config(qualifiers = TV)
    public void nextPrayerAfterIshaIsTomorrowsFajr() throws Exception {
        at(2024, 3, 15, 20, 30);
        serve(DUBAI_IPAPI, null);
        NoorView v = view(tv());
        String s = text(v);
        // 20:30 is after Isha; index 6, one past the day's six times, stands for tomorrow's Fajr.
        assertEquals(6, v.next);
        assertTrue(s.contains("Next prayer, tomorrow\nFajr"));
        assertTrue(s.contains("at " + hm(dubai(2024, 3, 16).at[PrayerTimes.FAJR], DUBAI)));
    }

    @Test public void ramadanStartAndLengthFollowTheUmmAlQuraCalendar() throws Exception {
        // Ramadan 1444 began on 23 March 2023 and had 29 days; 1445 began on 11 March 2024 with 30.
        PhoneView v = phoneAt(2023, 3, 10, 12, 0);
        v.selectTab(3);
        String s = text(v);
        // The start is counted in days from today, and a Thursday start is marked as expected.
        assertTrue(s.contains("Begins in 13 days"));
        assertTrue(s.contains("Expected Thursday 23 March 2023, subject to the moon sighting."));
        // A 29-day month ends on Thu 20 Apr with no 30th row.
        assertTrue(s.contains("Thu 20 Apr") && !s.contains("Fri 21 Apr"));

        v = phoneAt(2024, 3, 1, 12, 0);
        v.selectTab(3);
        s = text(v);
        assertTrue(s.contains("Ramadan 1445") && s.contains("Begins in 10 days"));
        assertTrue(s.contains("Tue 9 Apr"));
    }

    @Test public void fastsToggleOnlyUpToToday() throws Exception {
        PhoneView v = phoneAt(2024, 3, 15, 12, 0);
        v.selectTab(3);
        tap(v, "5");
        tap(v, "2");
        tap(v, "2");
        tap(v, "8");
        // Tapping 5 sets day 5, tapping 2 twice sets and then clears day 2, and day 8 is after
        // today and is ignored, so only index 4 holds 1.
        assertEquals("0000100000", prefs().getString("fast_1445", "").substring(0, 10));
    }

    /* ============================================================== HELPERS */

    /** Sets the clock to a Dubai wall time. */
    static void at(int y, int mo, int d, int h, int mi) {
        // The hour and minute are formatted as HH:mm so that time can read them back.
        SystemClock.setCurrentTimeMillis(time(y, mo, d, String.format(Locale.US, "%02d:%02d", h, mi), DUBAI));
    }

    static long time(int y, int mo, int d, String hm, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.clear();
        // The month is made zero-based, and the hour and minute are read from the HH:mm string.
        c.set(y, mo - 1, d, Integer.parseInt(hm.substring(0, 2)), Integer.parseInt(hm.substring(3)));
        return c.getTimeInMillis();
    }

    static PrayerTimes dubai(int y, int mo, int d) {
        return new PrayerTimes(y, mo, d, 25.2048, 55.2708, DUBAI, PrayerTimes.UAE, false);
    }

    static String hm(long at, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        f.setTimeZone(tz);
        return f.format(new Date(at));
    }

    /** The countdown to a time as drawn now. */
    static String left(long at) {
        // Now is SystemClock.uptimeMillis, the same value crossing moves from; 9060 s left gives
        // "2:31:00".
        long s = (at - SystemClock.uptimeMillis()) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** Serves the two place services' answers; null answers 404. */
    void serve(String ipapi, String ipwho) throws Exception {
        File d = folder.newFolder();
        // Answers are stored as files named index under a host/path layout; a missing file means
        // the service answers 404.
        if (ipapi != null) write(new File(d, "ipapi.co/json/index"), ipapi);
        if (ipwho != null) write(new File(d, "ipwho.is/index"), ipwho);
        stubs.Outside.serve(d);
    }

    static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("noor", Context.MODE_PRIVATE);
    }

    PhoneView phoneAt(int y, int mo, int d, int h, int mi) throws Exception {
        at(y, mo, d, h, mi);
        serve(DUBAI_IPAPI, null);
        PhoneView v = phone();
        // The place lookup is allowed to finish before the view is returned, so it shows Dubai.
        settle();
        return v;
    }

    static PhoneView phone() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ModuleActivity.class).putExtra("module", "noor");
        Activity a = Robolectric.buildActivity(ModuleActivity.class, i).setup().get();
        ViewGroup content = a.findViewById(android.R.id.content);
        // The PhoneView is the first child of the layout ModuleActivity places under the content
        // frame.
        return (PhoneView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static MainActivity tv() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static NoorView view(Activity a) {
        return (NoorView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void key(Activity a, int code) {
        // Only onKeyDown is called; no key-up is sent.
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** Draws once just before and once just after a time, as the once-a-second redraw would. */
    static void crossing(View v, long at) {
        // Moves to 3 s before the time and draws, then 4 s more and draws again, so the two draws
        // fall either side of the moment.
        ShadowSystemClock.advanceBy(Duration.ofMillis(at - 3000 - SystemClock.uptimeMillis()));
        draw(v);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        draw(v);
    }

    /** Waits for the place lookups to finish and the main looper to catch up. */
    static void settle() throws InterruptedException {
        // Joins every thread named noor-locate for up to 20 s each, then runs whatever they posted
        // to the main thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("noor-locate")) t.join(20000);
        ShadowLooper.idleMainLooper();
    }

    static void until(BooleanSupplier ok) throws InterruptedException {
        // Polls for up to 600 × 25 ms = 15 s, then asserts one last time.
        for (int i = 0; i < 600 && !ok.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(ok.getAsBoolean());
    }

    /** The chime's SoundPool record, once its tone has loaded; owner holds the Chime in "chime". */
    static ShadowSoundPool pool(Object owner) throws Exception {
        // Reflection reads the owner's "chime" field, then the Chime's private id and pool.
        Field f = owner.getClass().getDeclaredField("chime"), id = Chime.class.getDeclaredField("id"),
                pool = Chime.class.getDeclaredField("pool");
        f.setAccessible(true);
        id.setAccessible(true);
        pool.setAccessible(true);
        Chime chime = (Chime) f.get(owner);
        until(() -> { try { return id.getInt(chime) >= 0; } catch (IllegalAccessException e) { return false; } });
        return Shadows.shadowOf((SoundPool) pool.get(chime));
    }

    static String wav() {
        // The cache path where the chime's tone file is written, used to check playbacks.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "chime1.wav").getPath();
    }

    /** Draws v once and returns the texts it drew, in order. */
    static List<ShadowCanvas.TextHistoryEvent> draw(View v) {
        // A 1×1 bitmap is enough because only the text history is read.
        Canvas c = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        v.draw(c);
        ShadowLegacyCanvas s = Shadow.extract(c);
        List<ShadowCanvas.TextHistoryEvent> out = new ArrayList<>();
        for (int i = 0; i < s.getTextHistoryCount(); i++) out.add(s.getDrawnTextEvent(i));
        return out;
    }

    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        for (ShadowCanvas.TextHistoryEvent e : draw(v)) sb.append(e.text).append('\n');
        return sb.toString();
    }

    /** Taps the first drawn text equal to label, just above its anchor point. */
    static void tap(View v, String label) {
        for (ShadowCanvas.TextHistoryEvent e : draw(v)) {
            if (!e.text.equals(label)) continue;
            // The touch goes 3 px above the text's anchor, inside the glyphs rather than on their
            // baseline.
            float x = e.x, y = e.y - 3;
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        // The test fails when no drawn text equals the label.
        fail("nothing drawn reads " + label);
    }
}
