/*
 * Tests Feed's refresh steps by calling them directly through reflection rather than through its
 * scheduler, with each network answer first written to a file by PhoneTest.serve. refreshRadar
 * rotates through several position sources and returns the wait before the next poll.
 * refreshRoutes fills the callsign route cache nearest plane first. towardsOrAway chooses which
 * distant planes are worth a route lookup. refreshFx keeps the current and previous day's rates.
 * After each call the test reads the public fields planes, routes, status and fx.
 */
package ae.lormevo.flightdeck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.concurrent.Executors;

/** The feed's rules: source rotation, dead reckoning and trails, the route cache, the inbound/outbound cone, rates. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * A fresh folder for each test, so answers served in one test cannot leak into another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Feed feed = new Feed(RuntimeEnvironment.getApplication().getSharedPreferences("deck", 0));

    @Test public void radarRotatesThroughSourcesAndReportsFailures() throws Exception {
        // Only the second source's path is served, so the first finds no answer and fails.
        File dir = tmp.getRoot();
        // The first source fails and the second answers, so the next poll starts at the third.
        PhoneTest.serve(dir, "api.airplanes.live/v2/point/25.204800/55.270800/60", "{'ac':[{'hex':'a1','lat':25.3,'lon':55.3}]}");
        // The returned number is the wait before the next poll: 30 after an answer here, and 20
        // after every source fails.
        assertEquals(30, (int) ReflectionHelpers.callInstanceMethod(feed, "refreshRadar"));
        // The first source failed and the second answered, so the next poll starts at index 2.
        assertEquals(2, (int) ReflectionHelpers.getField(feed, "source"));
        assertEquals("Live", feed.status);
        // The third answers an "aircraft" list; a plane no longer in the reply drops out.
        PhoneTest.serve(dir, "opendata.adsb.fi/api/v2/lat/25.204800/lon/55.270800/dist/60", "{'aircraft':[{'hex':'a2','lat':25.2,'lon':55.2},{'hex':'g'}]}");
        ReflectionHelpers.callInstanceMethod(feed, "refreshRadar");
        assertEquals(0, (int) ReflectionHelpers.getField(feed, "source"));
        // The entry with no position is ignored, and a1, absent from this reply, is removed.
        assertEquals("[a2]", feed.planes.keySet().toString());
        // All failing: the planes stay, "Live" holds for five minutes, and the retry comes sooner.
        PhoneTest.serve(tmp.newFolder());
        assertEquals(20, (int) ReflectionHelpers.callInstanceMethod(feed, "refreshRadar"));
        assertEquals("Live", feed.status);
        assertEquals("[a2]", feed.planes.keySet().toString());
        // Moving lastUpdate back 301 s puts the last good answer just over five minutes old, which
        // turns the status to Reconnecting.
        feed.lastUpdate -= 301000;
        ReflectionHelpers.callInstanceMethod(feed, "refreshRadar");
        assertEquals("Reconnecting", feed.status);
    }

    @Test public void planesAreDeadReckonedAndKeepShortTrails() throws Exception {
        Feed.Plane p = new Feed.Plane();
        p.lat = 25; p.lon = 55; p.gs = 450; p.track = 90; p.at = 1000;
        // 36 s at 450 kt is 4.5 nm east, a longer stretch of longitude at 25°N.
        assertArrayEquals(new double[] {25, 55 + 0.075 / Math.cos(Math.toRadians(25))}, p.now(37000), 1e-9);
        // Extrapolation stops 72 s after the last fix.
        assertArrayEquals(p.now(73000), p.now(3600000), 0);
        String pos = PhoneTest.POS;
        for (int i = 0; i < 10; i++) {
            // Latitudes 25.00 to 25.09 in 0.01 steps over ten polls, each a new trail point; the
            // cap of eight keeps 25.02 to 25.09.
            PhoneTest.serve(tmp.getRoot(), pos, "{'ac':[{'hex':'a1','lat':" + (25.0 + i / 100.0) + ",'lon':55.3}]}");
            ReflectionHelpers.callInstanceMethod(feed, "refreshRadar");
        }
        Feed.Plane q = feed.planes.get("a1");
        // Eight points at most, the oldest dropped; a move under 0.004° adds none.
        assertEquals(8, q.trail.size());
        assertEquals(25.02, q.trail.get(0)[0], 1e-9);
        // 25.092 is only 0.002° from the last trail point, under the 0.004° step, so the trail is
        // unchanged while the plane's own position still updates.
        PhoneTest.serve(tmp.getRoot(), pos, "{'ac':[{'hex':'a1','lat':25.092,'lon':55.3}]}");
        ReflectionHelpers.callInstanceMethod(feed, "refreshRadar");
        assertEquals(8, q.trail.size());
        assertEquals(25.09, q.trail.get(7)[0], 1e-9);
        assertEquals(25.092, q.lat, 0);
    }

    @Test public void routesAreCachedAndABatchStopsAtAnError() throws Exception {
        String rt = PhoneTest.RT;
        PhoneTest.serve(tmp.getRoot(), PhoneTest.ROUTES);
        // BAD1 answers with text that is not JSON; IGO7 has only an ICAO code and a name for its
        // origin, and a null flight number.
        PhoneTest.serve(tmp.getRoot(), rt + "BAD1", "busy", rt + "IGO7",
            "{'response':{'flightroute':{'origin':{'icao_code':'VOML','name':'Mangaluru International'},'destination':{'iata_code':'DXB','municipality':'Dubai'},'callsign_iata':null}}}");
        // Nearest the runway first: UAE5, an unknown callsign, one whose answer is broken, IGO7 far out.
        String[] calls = {"UAE5", "ZZZ404", "BAD1", "IGO7"};
        for (int i = 0; i < 4; i++) {
            Feed.Plane p = new Feed.Plane();
            // Plane i sits 0.01·i° north of the runway, and IGO7 a whole degree out, which fixes
            // the nearest-first order.
            p.hex = "h" + i; p.call = calls[i]; p.lat = 25.2532 + (i == 3 ? 1 : 0.01 * i); p.lon = 55.3657;
            feed.planes.put(p.hex, p);
        }
        // The batch only runs while the feed is started.
        ReflectionHelpers.setField(feed, "ex", Executors.newSingleThreadScheduledExecutor());
        ReflectionHelpers.callInstanceMethod(feed, "refreshRoutes");
        Feed.Route r = feed.route("UAE5");
        assertEquals("BOM → DXB", r.codes);
        // The flight number comes from callsign_iata, and the places from each end's municipality.
        assertEquals("EK5 Mumbai Dubai", r.flightNo + " " + r.from + " " + r.to);
        // Not published: cached empty, so it is not asked again; the error ends the batch before IGO7.
        assertEquals("", feed.route("ZZZ404").codes);
        assertFalse(feed.routes.containsKey("BAD1") || feed.routes.containsKey("IGO7"));
        // The second run asks BAD1 again; an answer naming no route is also cached as empty, and
        // the batch now reaches IGO7.
        PhoneTest.serve(tmp.getRoot(), rt + "BAD1", "{'response':'unknown callsign'}");
        ReflectionHelpers.callInstanceMethod(feed, "refreshRoutes");
        assertEquals("", feed.route("BAD1").codes);
        Feed.Route ixe = feed.route("IGO7");
        // With no IATA code the origin shows its ICAO code and its name, and a null callsign_iata
        // gives an empty flight number.
        assertEquals("VOML → DXB · Mangaluru International · ", ixe.codes + " · " + ixe.from + " · " + ixe.flightNo);
        feed.stop();
    }

    @Test public void wideRingRoutesOnlyForPlanesHeadingToOrFromTheAirport() {
        // One degree north of Dubai the airport bears 180°.
        assertTrue(cone(180, 9000, -1200));
        // 20° off the bearing to the airport still counts as inbound; 40° at the next line does
        // not.
        assertTrue(cone(200, 9000, 0));
        assertFalse(cone(220, 9000, 0));
        // Climbing while pointed at the airport is not an arrival.
        assertFalse(cone(180, 9000, 1500));
        assertTrue(cone(0, 20000, 1500));
        // Flying away and climbing passes at 20000 ft but not level at 37000 ft.
        assertFalse(cone(0, 37000, 0));
        assertFalse(cone(0, 20000, -1500));
        assertFalse(cone(90, 9000, 0));
        // An altitude of -1 marks a plane on the ground, which passes whatever its track.
        assertTrue(cone(90, -1, 0));
    }

    private static boolean cone(double track, int alt, int vs) {
        Feed.Plane p = new Feed.Plane();
        p.lat = 26.2532; p.lon = 55.3657; p.track = track; p.alt = alt; p.vs = vs;
        // towardsOrAway is private and static; ClassParameter supplies the parameter types for the
        // reflective lookup.
        return ReflectionHelpers.callStaticMethod(Feed.class, "towardsOrAway",
            ClassParameter.from(Feed.Plane.class, p), ClassParameter.from(Airport.class, Airport.byCode("DXB")));
    }

    @Test public void ratesArePerAedAndShiftToPreviousOnANewDay() throws Exception {
        String fx = "open.er-api.com/v6/latest/AED";
        // The rates are per AED; INR to USD is then USD per AED divided by INR per AED.
        PhoneTest.serve(tmp.getRoot(), fx, "{'result':'success','time_last_update_utc':'Thu, 01 May 2025 00:02:31 +0000','rates':{'INR':22.6,'USD':0.2723}}");
        ReflectionHelpers.callInstanceMethod(feed, "refreshFx");
        assertEquals(22.6, feed.fx.aedInr, 0);
        assertEquals(0.2723 / 22.6, feed.fx.inrUsd, 1e-12);
        // The date is the day part of the reply's update time.
        assertEquals("01 May 2025", feed.fx.date);
        // A first answer has no previous day to keep.
        assertEquals(0, feed.fx.prevAedInr, 0);
        PhoneTest.serve(tmp.getRoot(), fx, "{'result':'success','time_last_update_utc':'Fri, 02 May 2025 00:02:31 +0000','rates':{'INR':22.7,'USD':0.2722}}");
        ReflectionHelpers.callInstanceMethod(feed, "refreshFx");
        // An answer for a new day moves the earlier rates into the prev fields.
        assertEquals(22.6, feed.fx.prevAedInr, 1e-5);
        assertEquals(0.2723 / 22.6, feed.fx.prevInrUsd, 1e-8);
        // The same day again keeps the previous rates; a failed answer keeps the last good ones.
        PhoneTest.serve(tmp.getRoot(), fx, "{'result':'success','time_last_update_utc':'Fri, 02 May 2025 12:02:31 +0000','rates':{'INR':22.8,'USD':0.2722}}");
        ReflectionHelpers.callInstanceMethod(feed, "refreshFx");
        assertEquals(22.8, feed.fx.aedInr, 0);
        // A later answer on the same day changes the current rates only.
        assertEquals(22.6, feed.fx.prevAedInr, 1e-5);
        Feed.Fx last = feed.fx;
        PhoneTest.serve(tmp.getRoot(), fx, "{'result':'error'}");
        ReflectionHelpers.callInstanceMethod(feed, "refreshFx");
        // A failed reply keeps the very same Fx object, not a copy of it.
        assertSame(last, feed.fx);
    }
}
