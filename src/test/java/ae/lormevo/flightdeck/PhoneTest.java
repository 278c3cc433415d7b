/*
 * Runs the Flight deck's phone screen inside ModuleActivity under Robolectric, feeding it network
 * answers written as files in a temporary folder. It then checks what PhoneView draws and how it
 * reacts to taps and back presses. frame() records every drawText call, so taps go to wherever a
 * label was last drawn rather than to fixed points. Most tests serve fixtures, call open() to wait
 * for the first radar reply, tap, and then read PhoneView and Feed fields by reflection. The rule
 * tests at the end put planes, routes or prayer times straight into the Feed. serve, POS, RT and
 * ROUTES are shared with FeedTest.
 */
package ae.lormevo.flightdeck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ae.lormevo.mobile.ModuleActivity;
import stubs.Outside;

/** The phone jobs of the Flight deck, opened through ModuleActivity as the hub opens it, and the rules they draw. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PhoneTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Single quotes stand for double ones in the fixtures. */
    static final String POS = "api.adsb.lol/v2/lat/25.204800/lon/55.270800/dist/60", RT = "api.adsbdb.com/v0/callsign/";
    /** Around Dubai, nearest first: Air India taxiing out, an Emirates arrival, a Mangalore flight high up. */
    static final String AC = "{'ac':[{'hex':'800002','lat':25.255,'lon':55.36,'flight':'AIC9','t':'B788','alt_baro':'ground','gs':12,'track':90},"
        + "{'hex':'896001','lat':25.4,'lon':55.6,'flight':'UAE5    ','r':'A6-EDA','t':'A388','alt_baro':4000,'gs':250,'track':225,'baro_rate':-800},"
        + "{'hex':'800001','lat':24.9,'lon':55.9,'flight':'IGO7','alt_baro':30000,'gs':240,'true_heading':300,'geom_rate':-1500}]}";
    /**
     * Path and body alternate, as serve expects.
     */
    static final String[] ROUTES = {
        RT + "UAE5", "{'response':{'flightroute':{'callsign_iata':'EK5','origin':{'iata_code':'BOM','municipality':'Mumbai'},'destination':{'iata_code':'DXB','municipality':'Dubai'}}}}",
        RT + "AIC9", "{'response':{'flightroute':{'callsign_iata':'AI9','origin':{'iata_code':'DXB','municipality':'Dubai'},'destination':{'iata_code':'DEL','municipality':'Delhi'}}}}"};
    /**
     * The prayer requests are keyed by the day in Dubai's zone, so today's and tomorrow's paths
     * match those the app builds.
     */
    static final SimpleDateFormat DAY = DeckView.fmt("dd-MM-yyyy", "Asia/Dubai");
    /**
     * Isha carries a zone suffix that the city card leaves out, showing just 20:10.
     */
    static final String PRAYER = "{'data':{'timings':{'Fajr':'04:20','Sunrise':'05:42','Dhuhr':'12:18','Asr':'15:40','Maghrib':'18:51','Isha':'20:10 (+04)'},"
        + "'date':{'hijri':{'day':'3','month':{'en':'Shawwal'},'year':'1446'}}}}";
    /** Weather with a dusty air reading, prayer times for today and tomorrow, the rates and Bitcoin. */
    static final String[] CITY = {
        "api.open-meteo.com/v1/forecast", "{'current':{'temperature_2m':31.4,'relative_humidity_2m':48,'wind_speed_10m':14.2,'weather_code':1,'visibility':8000},"
            + "'daily':{'sunrise':['2025-05-01T05:42'],'sunset':['2025-05-01T18:51']}}",
        "air-quality-api.open-meteo.com/v1/air-quality", "{'current':{'us_aqi':72,'pm10':60.1,'dust':180}}",
        "api.aladhan.com/v1/timings/" + DAY.format(new Date()), PRAYER,
        "api.aladhan.com/v1/timings/" + DAY.format(new Date(System.currentTimeMillis() + 86400000L)), PRAYER,
        "open.er-api.com/v6/latest/AED", "{'result':'success','time_last_update_utc':'Thu, 01 May 2025 00:02:31 +0000','rates':{'INR':23.0,'USD':0.2723}}",
        "api.coingecko.com/api/v3/simple/price", "{'bitcoin':{'usd':94321.5,'usd_24h_change':-1.234}}"};

    /** Writes each path with the body after it under dir, and points the stand-in there. */
    static void serve(File dir, String... pathBody) throws Exception {
        // Entries are taken in path, body pairs; an odd count would run past the array's end.
        for (int i = 0; i < pathBody.length; i += 2) {
            File f = new File(dir, pathBody[i]);
            // Request paths hold slashes, so their folders must exist before the write.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), pathBody[i + 1].replace('\'', '"').getBytes("UTF-8"));
        }
        // The folder given last is the one answers come from, which FeedTest's all-failing case
        // relies on.
        Outside.serve(dir);
    }

    static void until(BooleanSupplier ok) throws InterruptedException {
        // Up to 240 rounds of 50 ms, about 12 s. Idling the main looper runs the work that
        // background results post back; the final assert reports a timeout.
        for (int i = 0; i < 240 && !ok.getAsBoolean(); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertTrue(ok.getAsBoolean());
    }

    /** Draws the view and returns each text drawn, in drawing order, at the last place it went. */
    static Map<String, PointF> frame(View v) {
        final Map<String, PointF> out = new LinkedHashMap<>();
        // The bitmap takes the view's current size, so the view must already be laid out with a
        // non-zero size.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) {
                Paint.Align a = p.getTextAlign();
                // The point is moved 3 px into the text from its anchor and 3 px above the
                // baseline, so a tap lands on the glyphs. Putting an existing key updates its
                // point but keeps its first place in the order.
                out.put(t, new PointF(a == Paint.Align.LEFT ? x + 3 : a == Paint.Align.RIGHT ? x - 3 : x, y - 3));
            }
        });
        return out;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ModuleActivity> ac;
    private PhoneView pv;
    private Feed feed;

    /** Opens the Flight deck as the hub does and waits for the first radar answer. */
    private void open() throws Exception {
        // The "module" extra chooses the Flight deck, as the hub's launch does.
        ac = Robolectric.buildActivity(ModuleActivity.class, new Intent(app, ModuleActivity.class).putExtra("module", "flightdeck")).setup();
        // The module's container is the content frame's first child, and PhoneView is its first
        // child.
        pv = (PhoneView) ((ViewGroup) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        feed = ReflectionHelpers.getField(pv, "feed");
        // The status starts with "Connecting" until the first radar result, good or failed.
        until(() -> !feed.status.startsWith("Connecting"));
    }

    /**
     * ac stays null when a test fails before opening, so there is nothing to tear down.
     */
    @After public void close() { if (ac != null) ac.pause().stop().destroy(); }

    /**
     * The label must appear in a fresh frame; otherwise get returns null and the tap throws.
     */
    private void tap(String label) { PointF p = frame(pv).get(label); tap(p.x, p.y); }

    /**
     * A down and an up at the same time and place make a tap.
     */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Rows are the radar's planes, nearest first, each with its drawn position sx, sy.
     */
    private List<PhoneView.Row> rows() { return ReflectionHelpers.getField(pv, "rows"); }

    @Test public void radarDrawsThePlanesAroundTheAirport() throws Exception {
        serve(tmp.getRoot(), POS, AC);
        open();
        Map<String, PointF> f = frame(pv);
        assertEquals("Dubai · 3 aircraft within 60 nm", pv.subtitle());
        assertTrue(f.keySet().containsAll(Arrays.asList("N", "20 nm", "40 nm", "DXB", "SHJ", "UAE5", "IGO7",
            "Altitude", "Selected", "Mangalore", "Selected flight", "Nearest flights")));
        // All three planes lie within 60 nm, so each row is drawn on the radar.
        for (PhoneView.Row r : rows()) assertTrue(r.shown);
        // The nearest plane starts selected.
        assertEquals("800002", ReflectionHelpers.getField(pv, "selHex"));
    }

    @Test public void tapSelectsAPlaneAndTapAgainOpensItsPage() throws Exception {
        serve(tmp.getRoot(), POS, AC);
        open();
        // Drawing first fills in the rows' screen positions.
        frame(pv);
        // The second nearest plane is UAE5.
        PhoneView.Row uae = rows().get(1);
        tap(uae.sx, uae.sy);
        assertEquals("896001", ReflectionHelpers.getField(pv, "selHex"));
        assertNull(ReflectionHelpers.getField(pv, "detail"));
        frame(pv);
        tap(uae.sx, uae.sy);
        // A second tap on the already selected plane opens its page.
        assertSame(uae.p, ReflectionHelpers.getField(pv, "detail"));
    }

    @Test public void selectedCardPinsUnpinsAndOpensDetails() throws Exception {
        serve(tmp.getRoot(), POS, AC);
        open();
        // The nearest plane, AIC9, starts selected, so its callsign is the one pinned.
        tap("Pin flight");
        assertEquals("AIC9", app.getSharedPreferences("deck", 0).getString("pin", ""));
        Map<String, PointF> f = frame(pv);
        assertTrue(f.keySet().containsAll(Arrays.asList("Pinned flight", "Unpin", "Pinned AIC9")));
        tap("Unpin");
        // Unpinning stores an empty string rather than removing the key.
        assertEquals("", app.getSharedPreferences("deck", 0).getString("pin", null));
        tap("Details");
        assertSame(rows().get(0).p, ReflectionHelpers.getField(pv, "detail"));
    }

    @Test public void aPinnedFlightGoneFromTheRadarOpensFromItsHeader() throws Exception {
        app.getSharedPreferences("deck", 0).edit().putString("pin", "ETD1").commit();
        // ETD1 is not in the radar reply, so it can only come from the callsign lookup served
        // here.
        serve(tmp.getRoot(), POS, AC, "api.adsb.lol/v2/callsign/ETD1",
            "{'ac':[{'hex':'896100','lat':24.5,'lon':54.7,'flight':'ETD1','alt_baro':3000,'gs':200,'track':90}]}");
        open();
        until(() -> feed.pinned != null);
        assertTrue(frame(pv).containsKey("Pinned · ETD1"));
        tap("Open");
        assertSame(feed.pinned, ReflectionHelpers.getField(pv, "detail"));
    }

    @Test public void nearestFlightsLeadToTheFlightsTabAndItsSorts() throws Exception {
        serve(tmp.getRoot(), POS, AC);
        open();
        // Default order is nearest first; Highest sorts by altitude (30000, 4000, ground) and
        // Fastest by ground speed (250, 240, 12).
        String[] taps = {"See all", "Highest", "Fastest"}, orders = {"[AIC9, UAE5, IGO7]", "[IGO7, UAE5, AIC9]", "[UAE5, IGO7, AIC9]"};
        for (int i = 0; i < 3; i++) {
            tap(taps[i]);
            List<String> shown = new ArrayList<>(frame(pv).keySet());
            // retainAll keeps the drawing order, so the list reads top to bottom.
            shown.retainAll(Arrays.asList("AIC9", "UAE5", "IGO7"));
            assertEquals(orders[i], shown.toString());
        }
    }

    @Test public void boardsListArrivalsAndDeparturesWithStatuses() throws Exception {
        serve(tmp.getRoot(), POS, AC);
        serve(tmp.getRoot(), ROUTES);
        open();
        // Routes arrive from a background batch after the radar reply.
        until(() -> feed.route("UAE5") != null && feed.route("AIC9") != null);
        tap("Boards");
        Map<String, PointF> f = frame(pv);
        assertTrue(f.keySet().containsAll(Arrays.asList("Arrivals  1", "EK5", "Mumbai · BOM", "Approach", "In 7 min")));
        tap("Departures  1");
        // AIC9 leaves Dubai and is on the ground moving at 12 kt.
        assertTrue(frame(pv).keySet().containsAll(Arrays.asList("AI9", "Delhi · DEL", "Taxiing", "At the gate", "--:--")));
    }

    @Test public void cityTabShowsClockWeatherPrayerRatesAndKeepsTicking() throws Exception {
        serve(tmp.getRoot(), POS, AC);
        serve(tmp.getRoot(), CITY);
        open();
        // Waits until every city source has answered.
        until(() -> feed.weather.ok && feed.air.ok && feed.day.ok && feed.fx.ok && feed.btcUsd > 0);
        // On screen, so frames are drawn and ticks posted as on a device; the radar runs a while.
        pv.getViewRootImpl().dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        tap("Dubai");
        Map<String, PointF> f = frame(pv);
        assertTrue(f.keySet().containsAll(Arrays.asList("Dubai · DXB", "Riyadh", "Mangalore", "Auckland",
            "Humidity", "48%", "Wind", "14 km/h", "Visibility", "8.0 km", "Dust alert", "Dust 180 µg/m³", "Sunset", "18:51",
            "Prayer times", "3 Shawwal 1446", "Fajr", "04:20", "Isha", "20:10",
            "AED to INR", "23.0000", "INR to USD", "0.011839", "Bitcoin", "$94,322", "-1.23%")));
        // The clock keeps its one-second tick after leaving the radar.
        long t = ReflectionHelpers.getField(pv, "lastTick");
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // 2.5 s of looper time must move the tick on at least twice.
        assertTrue((long) ReflectionHelpers.getField(pv, "lastTick") >= t + 2000);
    }

    @Test public void flightPageShowsThePlaneAndPinsIt() throws Exception {
        serve(tmp.getRoot(), POS, AC);
        open();
        tap("UAE5");
        Map<String, PointF> f = frame(pv);
        assertTrue(f.keySet().containsAll(Arrays.asList("Registration", "A6-EDA", "Aircraft type", "A388", "ICAO address", "896001",
            "From DXB", "Last position", "Altitude", "4,000 ft", "Vertical rate", "-800 fpm", "Pin this flight", "Show on radar")));
        tap("Pin this flight");
        assertEquals("UAE5", app.getSharedPreferences("deck", 0).getString("pin", ""));
        // Leaving the page selects the same plane on the radar.
        tap("Show on radar");
        assertNull(ReflectionHelpers.getField(pv, "detail"));
        assertEquals("896001", ReflectionHelpers.getField(pv, "selHex"));
    }

    @Test public void pickerMovesEveryFeedToTheChosenAirportAndKeepsIt() throws Exception {
        // The Abu Dhabi request carries its own coordinates, so it is answered only once the feed
        // has moved.
        serve(tmp.getRoot(), POS, AC, "api.adsb.lol/v2/lat/24.433000/lon/54.651100/dist/60",
            "{'ac':[{'hex':'896100','lat':24.5,'lon':54.7,'flight':'ETD1','alt_baro':3000,'gs':200,'track':90}]}");
        open();
        // The airport's code and Change are one label, two spaces apart.
        tap("DXB  Change");
        tap("Abu Dhabi");
        assertTrue(frame(pv).keySet().containsAll(Arrays.asList("AUH  Change", "Now showing Abu Dhabi · AUH", "Abu Dhabi")));
        assertEquals("AUH", app.getSharedPreferences("deck", 0).getString("airport", ""));
        until(() -> "Live".equals(feed.status) && feed.planes.containsKey("896100"));
        frame(pv);
        assertEquals("Abu Dhabi · 1 aircraft within 60 nm", pv.subtitle());
        // A new start reads the stored airport.
        new Feed(app.getSharedPreferences("deck", 0));
        assertEquals("AUH", Airport.cur.iata);
        assertEquals(24.433, Feed.CLat, 0);
    }

    @Test public void connectingThenNoConnectionThenTryAgainFindsQuietSkies() throws Exception {
        serve(tmp.getRoot());
        // Stops short of resume, so the first frame can be checked while the status is still
        // Connecting.
        ac = Robolectric.buildActivity(ModuleActivity.class, new Intent(app, ModuleActivity.class).putExtra("module", "flightdeck")).create().start().visible();
        pv = (PhoneView) ((ViewGroup) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        feed = ReflectionHelpers.getField(pv, "feed");
        assertTrue(frame(pv).containsKey("Connecting to the radar…"));
        ac.resume();
        until(() -> "Reconnecting".equals(feed.status));
        assertTrue(frame(pv).containsKey("No connection"));
        // An empty radar reply is a success with no planes.
        serve(tmp.getRoot(), POS, "{'ac':[]}");
        tap("Try again");
        // lastUpdate is set by a good answer even when it lists no aircraft.
        until(() -> feed.lastUpdate != 0);
        assertTrue(frame(pv).containsKey("Quiet skies"));
    }

    @Test public void backStepsOutOfThePickerAndThePageThenLeaves() throws Exception {
        serve(tmp.getRoot(), POS, AC);
        open();
        tap("DXB  Change");
        // Each back press leaves one level: the picker, then the flight page, and only then the
        // activity.
        ac.get().onBackPressed();
        assertFalse((boolean) ReflectionHelpers.getField(pv, "picking"));
        tap("Details");
        ac.get().onBackPressed();
        assertNull(ReflectionHelpers.getField(pv, "detail"));
        assertFalse(ac.get().isFinishing());
        ac.get().onBackPressed();
        assertTrue(ac.get().isFinishing());
    }

    // ----- Rules -----

    @Test public void boardsGiveEachFlightItsStatusAndMinutes() throws Exception {
        // An empty folder makes every poll fail, and a failed poll keeps the planes, so the ones
        // added by hand below survive.
        serve(tmp.getRoot());
        open();
        Feed.Route in = new Feed.Route(), out = new Feed.Route();
        in.origin = "BOM"; in.dest = "DXB"; out.origin = "DXB"; out.dest = "DEL";
        // Call, km due north of the runway, altitude (-1 on the ground), ground speed.
        Object[][] ps = { {"A1", 20, -1, 0}, {"A2", 2, -1, 0}, {"A3", 7, 2000, 140}, {"A4", 20, 5000, 140}, {"A5", 80, 20000, 400},
            {"A6", 300, 35000, 480}, {"D1", 1, -1, 15}, {"D2", 1, -1, 0}, {"D3", 10, 3000, 160}, {"D4", 150, 25000, 450} };
        // Fills both maps while holding the feed's monitor, so code that synchronizes on the feed
        // sees all ten planes at once.
        synchronized (feed) {
            for (Object[] o : ps) {
                Feed.Plane p = new Feed.Plane();
                p.hex = p.call = (String) o[0];
                // One degree of latitude is taken as 111.12 km, so o[1] is kilometres north of the
                // runway.
                p.lat = 25.2532 + (int) o[1] / 111.12;
                p.lon = 55.3657;
                p.alt = (int) o[2];
                p.gs = (int) o[3];
                feed.planes.put(p.hex, p);
                // Calls starting with A fly in from Bombay and the others leave for Delhi.
                feed.routes.put(p.call, p.call.startsWith("A") ? in : out);
            }
        }
        pv.bridge().postInvalidate();
        tap("Boards");
        List<PhoneView.Board> arrs = ReflectionHelpers.getField(pv, "arrs"), deps = ReflectionHelpers.getField(pv, "deps");
        Map<String, String> got = new TreeMap<>();
        List<String> order = new ArrayList<>();
        for (PhoneView.Board b : arrs) { got.put(b.r.p.call, b.status + " " + b.min); order.add(b.r.p.call); }
        for (PhoneView.Board b : deps) { got.put(b.r.p.call, b.status + " " + b.min); order.add(b.r.p.call); }
        // Planes still at their origin show 100000 minutes and departures still on the ground show
        // -1.
        assertEquals("{A1=At origin 100000, A2=Landed 0, A3=Landing 5, A4=Final 8, A5=Approach 9, A6=En route 23, "
            + "D1=Taxiing -1, D2=On stand -1, D3=Take-off 0, D4=Departed 13}", got.toString());
        // Still to land by minutes, then not yet departed, then landed; departures from the gate outwards.
        assertEquals(Arrays.asList("A3", "A4", "A5", "A6", "A1", "A2"), order.subList(0, 6));
        // D1 and D2, on the ground, take the two places before these.
        assertEquals(Arrays.asList("D3", "D4"), order.subList(8, 10));
        assertTrue(frame(pv).keySet().containsAll(Arrays.asList("In 5 min", "Not departed yet", "On the ground")));
        // The tab label carries the count of four departures.
        tap("Departures  4");
        assertTrue(frame(pv).keySet().containsAll(Arrays.asList("At the gate", "Just now", "13 min ago")));
    }

    @Test public void prayerCardCountsDownToTheNextTime() throws Exception {
        serve(tmp.getRoot());
        open();
        long now = System.currentTimeMillis();
        Feed.Day d = new Feed.Day();
        // Minutes from now for the six prayer times in order, plus 30 s so the countdown comes out
        // whole: Asr, fourth, at +65 min shows as 1h 5m.
        long[] offs = {-300, -240, -120, 65, 180, 240};
        // Tomorrow's Fajr is 420 min ahead, which is 7h 0m.
        for (int i = 0; i < 6; i++) { d.today[i] = now + offs[i] * 60000 + 30000; d.tomorrow[i] = now + (420 + i * 60) * 60000L + 30000; }
        d.hijri = "3 Shawwal 1446";
        d.ok = true;
        feed.day = d;
        tap("Dubai");
        assertTrue(frame(pv).containsKey("Asr in 1h 5m"));
        // Once the day's last time has passed, tomorrow's first is next.
        for (int i = 0; i < 6; i++) d.today[i] = now - (6 - i) * 60000;
        assertTrue(frame(pv).containsKey("Fajr tomorrow in 7h 0m"));
    }

    @Test public void radarProjectsAroundTheNewCentreAfterAnAirportChange() throws Exception {
        // The stored airport is COK, and the picker then moves to Delhi, whose coordinates the
        // served path carries.
        app.getSharedPreferences("deck", 0).edit().putString("airport", "COK").commit();
        serve(tmp.getRoot(), "api.adsb.lol/v2/lat/28.556200/lon/77.100000/dist/60",
            "{'ac':[{'hex':'a1','lat':28.5562,'lon':77.6,'flight':'AIC1','gs':0,'track':0},{'hex':'a2','lat':28.5562,'lon':77.1,'flight':'IGO2','gs':450,'track':90}]}");
        open();
        tap("COK  Change");
        tap("Delhi");
        until(() -> feed.planes.size() == 2);
        // Moves a2's fix 36 s into the past, so dead reckoning carries it 4.5 nm east of the
        // centre.
        feed.planes.get("a2").at -= 36000;
        frame(pv);
        float cx = ReflectionHelpers.getField(pv, "radarCx"), cy = ReflectionHelpers.getField(pv, "radarCy");
        // The radar's radius covers 60 nm, so this is pixels per nautical mile.
        float px = (float) ReflectionHelpers.getField(pv, "radarRadius") / 60;
        // Half a degree east at 28.56°N is 26.4 nm; 36 s at 450 kt is 4.5 nm.
        for (PhoneView.Row r : rows()) {
            // Half a degree is 30 nm of latitude, shortened by the cosine of the latitude when
            // measured east.
            double nm = r.p.hex.equals("a1") ? 30 * Math.cos(Math.toRadians(28.5562)) : 4.5;
            assertArrayEquals(new float[] {(float) (cx + nm * px), cy}, new float[] {r.sx, r.sy}, 0.3f);
        }
    }
}
