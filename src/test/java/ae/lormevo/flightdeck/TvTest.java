/*
 * Tests the TV deck in a 1920×1080 landscape television configuration by driving MainActivity with
 * remote key events and reading back what the deck draws. Each test calls open(), which serves the
 * canned position and aircraft data into the temporary folder, builds the activity and pulls its
 * private deck and feed out by reflection. It then waits for three planes and draws one frame,
 * whose map is keyed by drawn text. Tests serve any extra responses before open() and afterwards
 * may change feed state and draw again. close() runs after every test to take the activity down.
 */
package ae.lormevo.flightdeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.PointF;
import android.view.KeyEvent;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

/** The TV deck, driven by remote keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class TvTest {

    /**
     * A fresh folder per test; its root is where every served response is put, so responses never
     * leak between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null when a test fails before open(), which is why close() checks it.
     */
    private ActivityController<MainActivity> ac;
    private DeckView deck;
    private Feed feed;

    /** Opens the TV app on the served planes and draws the deck once. */
    private Map<String, PointF> open() throws Exception {
        PhoneTest.serve(tmp.getRoot(), PhoneTest.POS, PhoneTest.AC);
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        // deck and feed are private fields of MainActivity read by name, so renaming them there
        // breaks every test here.
        deck = ReflectionHelpers.getField(ac.get(), "deck");
        feed = ReflectionHelpers.getField(ac.get(), "feed");
        // Waits for the three planes that later assertions count, such as "3 AIRCRAFT" and the
        // three-step selection order.
        PhoneTest.until(() -> feed.planes.size() == 3);
        return PhoneTest.frame(deck);
    }

    /**
     * Pause, stop and destroy in lifecycle order.
     */
    @After public void close() { if (ac != null) ac.pause().stop().destroy(); }

    private void keys(int... codes) {
        for (int c : codes) {
            // A down and an up are sent for each code so a handler acting on either edge sees one
            // whole press.
            ac.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, c));
            ac.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, c));
        }
    }

    @Test public void deckShowsRadarClocksStatusCityRatesBoardsAndCard() throws Exception {
        // Routes, city data and an air-quality body are all served before open() so the feeds find
        // them on their first request.
        PhoneTest.serve(tmp.getRoot(), PhoneTest.ROUTES);
        PhoneTest.serve(tmp.getRoot(), PhoneTest.CITY);
        PhoneTest.serve(tmp.getRoot(), "air-quality-api.open-meteo.com/v1/air-quality", "{'current':{'us_aqi':72,'pm10':60.1,'dust':40}}");
        open();
        // The feeds load asynchronously and the deck draws only what has arrived, so the test
        // waits for every one before taking the frame it checks.
        PhoneTest.until(() -> feed.route("UAE5") != null && feed.route("AIC9") != null && feed.air.ok && feed.day.ok && feed.fx.ok && feed.btcUsd > 0);
        Map<String, PointF> f = PhoneTest.frame(deck);
        assertTrue(f.keySet().containsAll(Arrays.asList("UAE5", "IGO7", "040 ↓", "300 ↓", "RIYADH", "MANGALORE", "AUCKLAND",
            "DUBAI", "31°", "HUM 48%  ·  WIND 14 KM/H", "☀ 05:42   ☾ 18:51", "AQI 72  ·  MODERATE  ·  VIS 8.0 KM",
            "PRAYER  ·  DUBAI", "3 SHAWWAL 1446", "FAJR", "04:20", "ISHA", "20:10",
            "AED → INR   ", "23.0000", "0.011839", "$94,322", "  ▼ 1.23% 24H",
            "ARRIVALS", "EK5", "MUMBAI", "APPROACH  7'", "DEPARTURES", "AI9", "DELHI", "TAXIING",
            "SELECTED FLIGHT", "AIC9", "DXB → DEL", "GROUND")));
        // The age in seconds depends on timing, so it is matched as a pattern rather than a fixed
        // text.
        assertTrue(f.keySet().stream().anyMatch(s -> s.matches("LIVE  ·  3 AIRCRAFT  ·  1 ARRIVING  ·  0 DEPARTING  ·  \\d+s ago")));
        // A status change flips its board row.
        feed.planes.get("800002").gs = 0;
        // A fresh draw is what picks up the changed ground speed.
        assertTrue(PhoneTest.frame(deck).containsKey("ON STAND"));
        // flipAt is keyed by the plane's hex code, so an entry for 800002 shows its row began a
        // flip.
        assertTrue(((Map<?, ?>) ReflectionHelpers.getField(deck, "flipAt")).containsKey("800002"));
    }

    @Test public void visibilityFromTenKilometresIsWholeKilometres() throws Exception {
        PhoneTest.serve(tmp.getRoot(), PhoneTest.CITY);
        // The second serve replaces the city body with its "8000" changed to "12000". Visibility
        // that the first test shows as "VIS 8.0 KM" then appears here as "VIS 12 KM", whole
        // kilometres with no decimal.
        PhoneTest.serve(tmp.getRoot(), PhoneTest.CITY[0], PhoneTest.CITY[1].replace("8000", "12000"));
        open();
        PhoneTest.until(() -> feed.weather.ok && feed.air.ok);
        assertTrue(PhoneTest.frame(deck).containsKey("⚠  DUST ALERT  ·  DUST 180 µG  ·  VIS 12 KM"));
    }

    @Test public void okPinsAndUnpinsTheSelectedFlight() throws Exception {
        open();
        // The first selection is the nearest plane, AIC9, so one OK pins it under "pin" in the
        // "deck" preferences.
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("AIC9", app.getSharedPreferences("deck", 0).getString("pin", ""));
        assertTrue(PhoneTest.frame(deck).keySet().containsAll(Arrays.asList("●  PINNED FLIGHT", "◀ ▶  BROWSE      OK  PIN / UNPIN      BACK  EXIT")));
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        // Null as the default means a removed key would fail; the second OK must leave an empty
        // string.
        assertEquals("", app.getSharedPreferences("deck", 0).getString("pin", null));
    }

    @Test public void arrowsAndChannelKeysStepThroughThePlanesByDistance() throws Exception {
        open();
        String[] seen = new String[5];
        // The seen sequence shows RIGHT landing on the nearest plane, channel down and dpad down
        // moving one farther, and channel up and dpad up one nearer.
        int[] codes = {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP};
        for (int i = 0; i < 5; i++) { keys(codes[i]); seen[i] = ReflectionHelpers.getField(deck, "selectedHex"); }
        // Nearest first: AIC9, UAE5, IGO7; stepping wraps at either end.
        assertEquals(Arrays.asList("896001", "800001", "800002", "800001", "896001"), Arrays.asList(seen));
    }

    @Test public void backLeavesTheApp() throws Exception {
        open();
        keys(KeyEvent.KEYCODE_BACK);
        // BACK finishes the activity rather than only changing the deck.
        assertTrue(ac.get().isFinishing());
    }
}
