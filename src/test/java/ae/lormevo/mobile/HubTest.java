/*
 * Tests the launcher hub and ModuleActivity under Robolectric: the greeting, clock, date and
 * prayer countdown text; the weather chip's fetch, failure and 15-minute reuse; tiles and the
 * prayer card opening modules; drag scrolling; the sky code bands; nextPrayer; and how modules are
 * hosted or fail. at sets SystemClock to a Dubai wall time, and hub digs the Hub view out of the
 * activity. texts draws the hub on a recording canvas and joins the drawn strings one per line.
 * touch and tap send motion events and run the main looper after each, so started activities can
 * be checked with assertOpened.
 */
package ae.lormevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ae.lormevo.noor.PrayerTimes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

/** The launcher's hub, started as the phone starts it; the hub reads Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ae.lormevo.mobile")
public class HubTest {

    /**
     * A fresh folder per test, holding the files served to the hub.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static final TimeZone DUBAI = TimeZone.getTimeZone("Asia/Dubai");
    /**
     * The forecast answer is written at this path under the served folder.
     */
    static final String FORECAST = "api.open-meteo.com/v1/forecast";

    @Test public void greetsByTheDubaiHourWithClockDateAndNextPrayer() {
        at(2026, 3, 10, 9, 30);
        MainActivity.Hub hub = hub(Robolectric.buildActivity(MainActivity.class).setup());
        long now = ShadowSystem.currentTimeMillis();
        String shown = texts(hub);
        // The greeting takes the hour from the JDK's own clock, which Robolectric leaves alone.
        int h = Calendar.getInstance(DUBAI).get(Calendar.HOUR_OF_DAY);
        // Same bands as the hub: before 5 night, before 12 morning, before 17 afternoon, otherwise
        // evening; an hour of 9 gives "Good morning".
        String greet = h < 5 ? "Good night" : h < 12 ? "Good morning" : h < 17 ? "Good afternoon" : "Good evening";
        // The clock and date come from Robolectric's time, so they read 09:30 on the set day, with
        // Dubai after the date.
        assertTrue(shown, shown.contains(greet + "\n09:30\nTuesday, 10 March  ·  Dubai\n"));
        PrayerTimes pt = new PrayerTimes(2026, 3, 10, 25.2048, 55.2708, DUBAI, PrayerTimes.UAE, false);
        // The countdown is the seconds left split as h:mm:ss; for example 9000 s gives 2:30:00.
        long left = (pt.at[PrayerTimes.DHUHR] - now) / 1000;   // Dhuhr is next at half past nine
        assertTrue(shown, shown.contains("Next prayer\nDhuhr  " + hm(pt.at[PrayerTimes.DHUHR]) + "\n"
                + String.format("%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60) + "\n"));
    }

    @Test public void weatherChipShowsWhatLoadedAndRetriesAfterAFailure() throws Exception {
        at(2026, 3, 10, 9, 30);
        // The folder is served empty, so the first forecast request fails.
        stubs.Outside.serve(tmp.getRoot());
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.Hub hub = hub(ac);
        // Polls for up to 750 × 20 ms = 15 s until the failed attempt leaves weatherAt at 0.
        for (int i = 0; i < 750 && hub.weatherAt != 0; i++) Thread.sleep(20);
        assertEquals(0, hub.weatherAt);             // nothing served: the next resume tries again
        assertFalse(texts(hub).contains("°"));

        File f = new File(tmp.getRoot(), FORECAST);
        f.getParentFile().mkdirs();
        // With this answer, 31.4 is shown as 31° and code 0 as Clear once pause and resume trigger
        // a new fetch.
        Files.write(f.toPath(), "{\"current\":{\"temperature_2m\":31.4,\"weather_code\":0}}".getBytes());
        ac.pause().resume();
        for (int i = 0; i < 750 && Double.isNaN(hub.temp); i++) Thread.sleep(20);
        assertTrue(texts(hub).contains("31°  Clear"));

        Files.write(f.toPath(), "{\"current\":{\"temperature_2m\":20,\"weather_code\":3}}".getBytes());
        // Moves 14 minutes on; resuming here keeps the old stamp and the old reading.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 14 * 60_000);
        long stamped = hub.weatherAt;
        ac.pause().resume();
        assertEquals(stamped, hub.weatherAt);       // within 15 minutes no second call
        // Two more minutes make 16 in total, past the 15-minute window, so the next resume fetches
        // code 3, shown as Overcast.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 2 * 60_000);
        ac.pause().resume();
        for (int i = 0; i < 750 && hub.temp != 20; i++) Thread.sleep(20);
        assertTrue(texts(hub).contains("20°  Overcast"));
    }

    @Test public void tilesOpenTheirModulesAndThePrayerCardOpensNoor() {
        at(2026, 3, 10, 9, 30);
        MainActivity.Hub hub = hub(Robolectric.buildActivity(MainActivity.class).setup());
        // The hub is drawn once before its tile rectangles are used for taps.
        texts(hub);
        assertEquals(9, hub.mods.length);
        for (int i = 0; i < hub.mods.length; i++) {
            // Every module has artwork, and a failure message names the module's id.
            assertTrue(hub.mods[i].id, hub.art[i] != null);
            tap(hub, hub.tile[i]);
            assertOpened(hub.mods[i].id);
        }
        // tile[15] is the prayer card, which opens "noor".
        tap(hub, hub.tile[15]);
        assertOpened("noor");
    }

    @Test public void dragScrollsWithoutOpeningAndTheStickyBarOpensNoor() {
        at(2026, 3, 10, 9, 30);
        MainActivity.Hub hub = hub(Robolectric.buildActivity(MainActivity.class).setup());
        texts(hub);
        float[] r = hub.tile[0];
        // The drag starts at the centre of the first tile.
        float x = (r[0] + r[2]) / 2, y = (r[1] + r[3]) / 2;
        touch(hub, MotionEvent.ACTION_DOWN, x, y);
        // Moving 300 dp in two steps before lifting scrolls by 300 dp (within 1 px) and opens
        // nothing, because the gesture was a drag.
        touch(hub, MotionEvent.ACTION_MOVE, x, y - 150 * hub.dp);
        touch(hub, MotionEvent.ACTION_MOVE, x, y - 300 * hub.dp);
        touch(hub, MotionEvent.ACTION_UP, x, y - 300 * hub.dp);
        assertEquals(300 * hub.dp, hub.scroll, 1);
        assertNull(shadowOf(app()).getNextStartedActivity());

        String shown = texts(hub);                  // past the hero the bar shows clock, prayer and countdown
        // stickK is exactly 1 once the scroll is past the hero.
        assertEquals(1f, hub.stickK, 0f);
        assertTrue(shown, shown.contains("09:30\nDhuhr "));
        // A tap in the top 40 dp strip across the full width hits the sticky bar.
        tap(hub, new float[]{ 0, 0, hub.getWidth(), 40 * hub.dp });
        assertOpened("noor");
    }

    @Test public void hubRules() {
        // A negative code gives an empty string.
        assertEquals("", MainActivity.Hub.sky(-1));
        String[] bands = { "Clear", "Partly cloudy", "Partly cloudy", "Overcast", "Fog", "Fog", "Rain", "Rain",
                "Showers", "Showers", "Thunderstorm", "Thunderstorm", "Hazy", "Hazy" };
        int[] codes = { 0, 1, 2, 3, 45, 48, 51, 67, 80, 82, 95, 99, 71, 4 };
        // 1 and 2 share a band, as do 45 and 48, 51 and 67, 80 and 82, and 95 and 99; 71 and 4
        // both fall to Hazy.
        for (int i = 0; i < codes.length; i++) assertEquals("code " + codes[i], bands[i], MainActivity.Hub.sky(codes[i]));

        at(2026, 3, 10, 5, 0);
        MainActivity.Hub hub = hub(Robolectric.buildActivity(MainActivity.class).setup());
        PrayerTimes pt = new PrayerTimes(2026, 3, 10, 25.2048, 55.2708, DUBAI, PrayerTimes.UAE, false);
        // nextPrayer returns {prayer index, time in ms}.
        long[] np = hub.nextPrayer(pt.at[PrayerTimes.FAJR] + 60_000);     // after Fajr, sunrise is skipped
        assertEquals(PrayerTimes.DHUHR, np[0]);
        assertEquals(pt.at[PrayerTimes.DHUHR], np[1]);
        np = hub.nextPrayer(pt.at[PrayerTimes.ISHA] + 60_000);            // after Isha, Fajr a day on
        assertEquals(PrayerTimes.FAJR, np[0]);
        // Tomorrow's Fajr is estimated as today's Fajr plus 86,400,000 ms.
        assertEquals(pt.at[PrayerTimes.FAJR] + 86_400_000L, np[1]);
    }

    @Test public void moduleActivityHostsTheModuleAndStepsBackThroughIt() {
        Intent open = new Intent(app(), ModuleActivity.class);
        // An unknown module id finishes the activity, and so does an intent with no "module" extra
        // at all.
        assertTrue(Robolectric.buildActivity(ModuleActivity.class, open.putExtra("module", "nope")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ModuleActivity.class, new Intent(app(), ModuleActivity.class)).setup().get().isFinishing());

        ActivityController<ModuleActivity> ac = Robolectric.buildActivity(ModuleActivity.class,
                new Intent(app(), ModuleActivity.class).putExtra("module", "chess")).setup();
        ModuleActivity act = ac.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        // The module's PhoneUI is the first child of the activity's root layout.
        assertTrue(root.getChildAt(0) instanceof PhoneUI);
        ac.pause();                                 // the module saves its game when the activity pauses
        assertTrue(act.getSharedPreferences("chess", 0).contains("moves"));
        // Back at the module's top level finishes the activity.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    /** A module that can't open: its glue throws from create(). */
    @Implements(ae.lormevo.chess.PhoneGlue.class)
    public static class Broken {
        /**
         * This replacement for create applies only when ae.lormevo.chess is instrumented, as the
         * test below configures.
         */
        @Implementation protected android.view.View create(android.app.Activity a) { throw new IllegalStateException("no board"); }
    }

    @Test @Config(instrumentedPackages = { "ae.lormevo.mobile", "ae.lormevo.chess" }, shadows = Broken.class)
    public void aModuleThatCantOpenSaysSoAndCloses() {
        ModuleActivity act = Robolectric.buildActivity(ModuleActivity.class,
                new Intent(app(), ModuleActivity.class).putExtra("module", "chess")).setup().get();
        // The toast names the module as Chess.
        assertEquals("Chess couldn't open. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Sets Robolectric's clock to the given Dubai wall time. */
    static void at(int y, int mo, int d, int h, int mi) {
        Calendar k = Calendar.getInstance(DUBAI);
        // clear drops seconds and milliseconds taken from the current time, so the clock lands
        // exactly on the given minute.
        k.clear();
        // Calendar months start at 0, hence mo - 1.
        k.set(y, mo - 1, d, h, mi);
        SystemClock.setCurrentTimeMillis(k.getTimeInMillis());
    }

    static String hm(long at) {
        // Hours and minutes on a 24-hour clock in Dubai's zone, with English formatting.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.ENGLISH);
        f.setTimeZone(DUBAI);
        return f.format(new java.util.Date(at));
    }

    static MainActivity.Hub hub(ActivityController<MainActivity> ac) {
        ViewGroup root = (ViewGroup) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0);
        // The Hub is the first child of the layout that ModuleActivity and MainActivity place
        // under the content frame.
        return (MainActivity.Hub) root.getChildAt(0);
    }

    /** Draws the hub once and returns the texts it drew, a line each. */
    static String texts(MainActivity.Hub hub) {
        // A 1×1 bitmap is enough because only the canvas shadow's text history is read, never
        // pixels.
        Canvas c = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        hub.draw(c);
        ShadowLegacyCanvas s = Shadow.extract(c);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.getTextHistoryCount(); i++) sb.append(s.getDrawnTextEvent(i).text).append('\n');
        return sb.toString();
    }

    static void touch(MainActivity.Hub hub, int action, float x, float y) {
        // Down time and event time are the same instant; idling the main looper after each event
        // runs posted work, such as starting an activity, before the next check.
        long t = SystemClock.uptimeMillis();
        hub.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static void tap(MainActivity.Hub hub, float[] r) {
        // r is {left, top, right, bottom}; the tap lands at its centre.
        touch(hub, MotionEvent.ACTION_DOWN, (r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
        touch(hub, MotionEvent.ACTION_UP, (r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
    }

    static void assertOpened(String id) {
        // getNextStartedActivity removes the intent it returns, so each check after a tap sees
        // only that tap's intent.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(ModuleActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getStringExtra("module"));
    }
}
