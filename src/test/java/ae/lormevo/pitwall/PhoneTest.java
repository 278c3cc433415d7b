/*
 * Drives the phone module of Pit wall end to end under Robolectric on FeedTest's served race. Each
 * test has FeedTest write the race into a temporary folder, opens ModuleActivity with the
 * "pitwall" extra, finds the PhoneView two levels under the content frame, and then alternates
 * taps with redraws. Every redraw goes through frame(), which paints the view onto a recording
 * Canvas and refills the shared lists of texts, text positions, path colours and bitmaps. tap()
 * and scrub() read those positions, so a label must have been drawn in the latest frame before it
 * can be tapped. open() comes first in each test, and close() destroys whatever activity the test
 * left open.
 */
package ae.lormevo.pitwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import ae.lormevo.mobile.ModuleActivity;
import ae.lormevo.mobile.PhoneUI;

/** The phone jobs of Pit wall, opened through ModuleActivity as the hub opens it, on FeedTest's race. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PhoneTest {

    /**
     * Root of the served files. Each test fills its own copy; the calendar test moves one file out
     * of it to make that fetch fail.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Pixels per dp under this configuration; dock() and scrub() use it to turn their dp offsets
     * into touch coordinates.
     */
    private final float dp = app.getResources().getDisplayMetrics().density;
    private ActivityController<ModuleActivity> ac;
    private PhoneView pv;

    /** What the last frame drew: the texts in order, where each went last, the path colours and the bitmaps. */
    private final List<String> texts = new ArrayList<>();
    /**
     * Keyed by text, so a label drawn twice (a car's code on the map and again in the running
     * order) keeps only its last position, and tap() hits that one.
     */
    private final Map<String, PointF> at = new HashMap<>();
    /**
     * Only each path's paint colour is kept, which is enough to check that an outline was drawn in
     * a given colour.
     */
    private final List<Integer> paths = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();

    /** Opens Pit wall as the hub does and waits for the replay, or for the offline card. */
    private void open() throws Exception {
        // The extra names the module to open. setup() takes the activity through create, start and
        // resume, so the view is laid out before it is drawn.
        ac = Robolectric.buildActivity(ModuleActivity.class, new Intent(app, ModuleActivity.class).putExtra("module", "pitwall")).setup();
        // The view is the first child of the first child of the content frame; the cast fails if
        // that nesting changes.
        pv = (PhoneView) ((ViewGroup) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Either end state is accepted, so the offline test can use the same opener. The condition
        // calls frame(), so every poll redraws.
        FeedTest.until(() -> frame().contains("No connection") || pv.subtitle().startsWith("Replay"));
        // One more draw so the lists hold the screen that the test asserts on.
        frame();
    }

    /**
     * ac is still null if open() failed before building the activity, hence the check.
     */
    @After public void close() { if (ac != null) ac.destroy(); }

    private List<String> frame() {
        texts.clear(); at.clear(); paths.clear(); bitmaps.clear();
        // A real ARGB bitmap of the view's size backs the canvas, so draw calls that are not
        // overridden still work; only text, paths and bitmaps are recorded.
        pv.draw(new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) {
                Paint.Align a = p.getTextAlign();
                texts.add(t);
                // The stored point is moved 3 px into the text from its anchor (rightward for
                // left-aligned text, leftward for right-aligned text) and 3 px above the baseline,
                // so a touch lands on the glyphs. Centred text keeps its x.
                at.put(t, new PointF(a == Paint.Align.LEFT ? x + 3 : a == Paint.Align.RIGHT ? x - 3 : x, y - 3));
            }
            @Override public void drawPath(Path path, Paint p) { paths.add(p.getColor()); }
            @Override public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) { bitmaps.add(b); }
        });
        return texts;
    }

    /**
     * Throws NullPointerException if the label was not drawn in the last frame.
     */
    private void tap(String label) { PointF p = at.get(label); touch(p.x, p.y); }

    /** Touches x, y and draws the result. */
    private void touch(float x, float y) {
        // Down and up share one timestamp and one point, so the view receives a tap with no
        // movement.
        long t = SystemClock.uptimeMillis();
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Redraws so that the recorded lists show the screen after the tap.
        frame();
    }

    /** Taps the dock's previous lap (-1), play (0) or next lap (1) button, 100 dp above the bottom. */
    private void dock(int button) { touch(pv.getWidth() / 2f + button * 60 * dp, pv.getHeight() - 100 * dp); }

    /** Taps the status card's scrub bar at fraction f of the race; the bar runs 16 dp in from the card. */
    private void scrub(float f) { touch(32 * dp + f * (pv.getWidth() - 64 * dp), at.get("Lap").y + 3 + 94 * dp); }

    /**
     * Only the empty folder is served at first, so the opener stops on the offline card. The race
     * is then served, and a tap on retry must reach the replay without reopening the activity.
     */
    @Test public void offlineCardRetries() throws Exception {
        stubs.Outside.serve(tmp.getRoot());
        open();
        assertTrue(texts.containsAll(Arrays.asList("No connection", "Tap to retry")));
        FeedTest.serve(tmp.getRoot());
        tap("Tap to retry");
        FeedTest.until(() -> pv.subtitle().startsWith("Replay"));
        assertEquals("Replay \u00b7 Abu Dhabi Grand Prix", pv.subtitle());
    }

    /**
     * Reads the hero card from two session lists. With a race under way and a practice still
     * ahead, it shows the live session. With only the running race listed, it reports the season
     * as over.
     */
    @Test public void heroShowsTheLiveSessionOrTheSeasonsEnd() throws Exception {
        // The value serve() returns is passed back to put() with each rewritten sessions file.
        long s = FeedTest.serve(tmp.getRoot());
        String race = FeedTest.session(9, "Race", 1, -600, 7200);
        FeedTest.put(tmp.getRoot(), "api.openf1.org/v1/sessions", "[" + race + "," + FeedTest.session(10, "Practice 1", 2, 172200, 176400) + "]", s);
        open();
        assertTrue(texts.containsAll(Arrays.asList("Live now", "In progress")));
        // Destroyed before the list is rewritten, so the second open() builds a new activity;
        // close() later destroys that one.
        ac.destroy();
        FeedTest.put(tmp.getRoot(), "api.openf1.org/v1/sessions", "[" + race + "]", s);
        open();
        assertTrue(frame().containsAll(Arrays.asList("Season complete", "The calendar resumes next year")));
    }

    /**
     * Checks the race tab before play and again after scrubbing into the last lap, where timing,
     * weather, race control, tyre letters and gaps all follow the scrubbed point.
     */
    @Test public void raceTabShowsTheReplayAtAnyPointOfTheRace() throws Exception {
        FeedTest.serve(tmp.getRoot());
        open();
        // The practice in 3 days and 2 hours, with its circuit's outline in the accent.
        assertTrue(texts.containsAll(Arrays.asList("Next on track", "days", "01", "hrs", "Grid", "/ 3", "Pre-race", "On the grid")));
        // PhoneUI.alpha applies alpha 217 to the colour; the assertion needs one path drawn in
        // exactly that colour.
        assertTrue(paths.contains(PhoneUI.alpha(0xFFE10600, 217)));
        // Pauses first, so the asserted frame reads Paused and the position stays where scrub()
        // put it.
        dock(0);
        // This fraction places the scrub in lap 3 of 3, where the lap-2 safety car message is
        // still shown.
        scrub(62 / 151f);
        assertTrue(texts.containsAll(Arrays.asList("Lap 3/3", "Paused", "Safety car", "0:29.500", "NOR \u00b7 lap 2", "24\u00b0 \u00b7 36\u00b0", "Rain",
            "Race control \u00b7 lap 2", "SAFETY CAR DEPLOYED", "Leader", "+1 lap", "In pit", "H", "M", "S")));
        // Each car is on the map, once its locations are in, and in the running order, in that order.
        FeedTest.until(() -> Collections.frequency(frame(), "VER") == 2 && Collections.frequency(texts, "LEC") == 2 && Collections.frequency(texts, "NOR") == 2);
        // lastIndexOf picks each code's second drawing, the running-order row, so this checks the
        // order VER, LEC, NOR.
        assertTrue(texts.lastIndexOf("VER") < texts.lastIndexOf("LEC") && texts.lastIndexOf("LEC") < texts.lastIndexOf("NOR"));
    }

    /**
     * Steps through the dock and speed controls from the start of the replay. Each tap redraws, so
     * every assertion reads the screen just after its tap.
     */
    @Test public void dockStepsLapsPausesPlaysAndSpeedsUp() throws Exception {
        FeedTest.serve(tmp.getRoot());
        open();
        dock(0);
        assertTrue(texts.containsAll(Arrays.asList("On the grid", "Paused")));
        // Next lap from the grid goes to lap 2, a second tap goes to 3, and previous lap brings it
        // back to 2.
        dock(1);
        assertTrue(texts.contains("Lap 2/3"));
        dock(1);
        assertTrue(texts.contains("Lap 3/3"));
        dock(-1);
        assertTrue(texts.contains("Lap 2/3"));
        // Each pair is the speed label to tap and the label that must follow it: doubling from 1×
        // up to 16×, then wrapping back to 1×.
        for (String[] sp : new String[][]{{"1\u00d7", "2\u00d7"}, {"2\u00d7", "4\u00d7"}, {"4\u00d7", "8\u00d7"}, {"8\u00d7", "16\u00d7"}, {"16\u00d7", "1\u00d7"}}) {
            tap(sp[0]);
            // The expected label doubles as the failure message.
            assertTrue(sp[1], texts.contains(sp[1]));
        }
        // Scrubbing to fraction 1 lands on the finish, where the flag shows and one car is listed
        // as out.
        scrub(1);
        assertTrue(texts.containsAll(Arrays.asList("Finished", "Chequered flag", "Out")));
        // Play at the end starts again from the grid.
        dock(0);
        assertTrue(texts.contains("On the grid"));
        // Playback resumes from the grid; until() redraws until the playing state is painted.
        FeedTest.until(() -> frame().contains("Replaying"));
    }

    /**
     * Once the cars have appeared and the replay has moved to lap 2, Restart must put the screen
     * back on the grid and bring VER back onto both the map and the order.
     */
    @Test public void restartGoesBackToTheGridWithTheCars() throws Exception {
        FeedTest.serve(tmp.getRoot());
        open();
        // VER drawn twice means its locations have loaded.
        FeedTest.until(() -> Collections.frequency(frame(), "VER") == 2);
        dock(1);
        // Time for the loader to fill ahead of lap 2 and drop what lies behind.
        Thread.sleep(2000);
        // Restart is a drawn label, so it is tapped at its last recorded position.
        tap("Restart");
        assertTrue(texts.containsAll(Arrays.asList("On the grid", "Lights out")));
        FeedTest.until(() -> Collections.frequency(frame(), "VER") == 2);
    }

    /**
     * Opens the Standings tab, checks the drivers and constructors lists, then opens a driver page
     * from the list.
     */
    @Test public void standingsShowDriversAndConstructors() throws Exception {
        long s = FeedTest.serve(tmp.getRoot());
        open();
        tap("Standings");
        assertEquals("Championship", pv.subtitle());
        // The season heading uses the year of the served time s, formatted in the US locale.
        assertTrue(texts.containsAll(Arrays.asList("After round 24 \u00b7 " + new SimpleDateFormat("yyyy", Locale.US).format(s) + " season",
            "Championship leader", "Max Verstappen", "Red Bull", "9 wins", "437", "Lando Norris", "374", "\u221263", "Oscar Piastri", "\u2212145")));
        tap("Constructors");
        assertTrue(texts.containsAll(Arrays.asList("McLaren", "666", "6 wins", "Red Bull", "589", "9 wins")));
        // Returns to the drivers list, so the name tapped next is drawn and has a position.
        tap("Drivers");
        // A driver who is not in the replay opens on his championship.
        tap("Oscar Piastri");
        assertEquals("Driver", pv.subtitle());
        // Redraws before checking, so the assertion reads the driver page rather than the list.
        assertTrue(frame().containsAll(Arrays.asList("P3", "Oscar", "Piastri", "McLaren", "Position", "292", "Wins", "2", "Behind leader", "\u2212145")));
    }

    /**
     * Moves the calendar file away so its fetch fails, checks the retry card, restores the file
     * and retries, then reads the loaded rounds.
     */
    @Test public void calendarListsRoundsWinnersAndTheNextRoundAndRetries() throws Exception {
        long s = FeedTest.serve(tmp.getRoot());
        // away sits at the folder root, outside the host path, so moving the file there takes it
        // out of what is served.
        File cal = new File(tmp.getRoot(), "api.jolpi.ca/ergast/f1/current.json"), away = new File(tmp.getRoot(), "current.json");
        // renameTo reports failure with false; asserting it stops the test from going on with the
        // file still in place.
        assertTrue(cal.renameTo(away));
        open();
        tap("Calendar");
        FeedTest.until(() -> frame().contains("Tap to retry"));
        assertTrue(away.renameTo(cal));
        // The retry runs on the same screen, with no reopen of the activity.
        tap("Tap to retry");
        FeedTest.until(() -> frame().contains("Bahrain Grand Prix"));
        assertTrue(texts.containsAll(Arrays.asList(new SimpleDateFormat("yyyy", Locale.US).format(s) + " season", "3 rounds",
            "Round 1", "Winner", "VER", "Round 2 \u00b7 Sprint", "Australian Grand Prix", "Next", "In 3 days", "Round 3", "Japanese Grand Prix", "Suzuka, Japan")));
    }

    /**
     * Writes a 40×50 portrait where the driver image is fetched from, steps the replay to lap 3,
     * opens VER's page and checks its stats. It then presses back twice: once to return to the
     * race and once to leave.
     */
    @Test public void driverPageShowsStatsStrategyAndChampionshipAndBackLeaves() throws Exception {
        FeedTest.serve(tmp.getRoot());
        File face = new File(tmp.getRoot(), "api.openf1.org/ver/3col/image.png");
        face.getParentFile().mkdirs();
        // A blank RGB image is enough; its 40 px width identifies it when it is drawn.
        ImageIO.write(new BufferedImage(40, 50, BufferedImage.TYPE_INT_RGB), "png", face);
        open();
        // A pause followed by two next-lap taps reaches lap 3 of 3, which the page then reports.
        dock(0);
        dock(1);
        dock(1);
        tap("VER");
        assertEquals("Driver", pv.subtitle());
        assertTrue(texts.containsAll(Arrays.asList("Running position", "P1", "Max", "Verstappen", "Red Bull Racing", "#1 \u00b7 VER",
            "Replay \u00b7 lap 3 of 3", "Gap to leader", "Leader", "Last lap", "0:29.800", "Best lap", "Hard \u00b7 0 laps", "Pit stops", "0", "2 / 3",
            "Tyre strategy", "1 stop", "Championship", "Position", "437", "9", "Behind leader")));
        // The portrait arrives after the page first draws, so this redraws until exactly one
        // bitmap, 40 px wide, has been drawn.
        FeedTest.until(() -> { frame(); return bitmaps.size() == 1 && bitmaps.get(0).getWidth() == 40; });
        // The first back closes the driver page and restores the race subtitle; the second back
        // finishes the activity.
        ac.get().onBackPressed();
        frame();
        assertEquals("Replay \u00b7 Abu Dhabi Grand Prix", pv.subtitle());
        ac.get().onBackPressed();
        assertTrue(ac.get().isFinishing());
    }
}
