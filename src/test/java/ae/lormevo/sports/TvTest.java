/*
 * Robolectric tests of the TV MainActivity on a 1920 by 1080 px landscape television screen, fed
 * the same DATA as the sports PhoneTest. key() builds the activity on its first call, then sends
 * each key as a down and up pair through the activity, and returns the texts of a drawn frame
 * joined by "|". The tests walk from the sport rail to the grid, the match centre and the squad
 * page: number keys 1 to 4 pick a sport, DPAD keys move focus or tabs, CENTER opens, and BACK
 * steps out one level at a time until the activity finishes.
 */
package ae.lormevo.sports;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The TV app driven by remote keys on the data of PhoneTest, with the texts each frame draws as
 *  the evidence. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class TvTest {

    /**
     * A new empty folder for each test, so files rewritten by one test never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null until the first key() call, which builds it.
     */
    private MainActivity act;
    /**
     * Taken directly as the first child of content, one level shallower than the phone module's
     * view.
     */
    private SportsView view;

    /**
     * Writes only the DATA bodies; unlike the phone test, no logo file is written.
     */
    @Before public void serve() throws Exception {
        for (int i = 0; i < PhoneTest.DATA.length; i += 2) {
            File f = new File(tmp.getRoot(), PhoneTest.DATA[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), PhoneTest.DATA[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        stubs.Outside.serve(tmp.getRoot());
    }

    /** Starts the app on first use, else presses and releases code when it isn't 0; then draws
     *  frames until one shows until (5 s at most) and returns that frame's texts joined by "|". */
    private String key(int code, String until) throws Exception {
        // setup() runs create, start and resume, so the first frame can already draw.
        if (act == null) {
            act = Robolectric.buildActivity(MainActivity.class).setup().get();
            view = (SportsView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        } else if (code != 0) for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            act.dispatchKeyEvent(new KeyEvent(action, code));
        String frame;
        int tries = 0;
        do {
            // 50 ms per round, up to 100 rounds, so about 5 s at most.
            Thread.sleep(50);
            // Runs main-thread work posted by background loads before drawing.
            ShadowLooper.idleMainLooper();
            ArrayList<String> texts = new ArrayList<>();
            // Both text forms are recorded; the range form adds only the substring from start to
            // end.
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override public void drawText(String s, float x, float y, Paint p) { texts.add(s); }
                // Without this override, text drawn from a range would be missing from the frame.
                @Override public void drawText(String s, int start, int end, float x, float y, Paint p) {
                    texts.add(s.substring(start, end));
                }
            });
            // An until of "" matches at once, so key(code, "") sends the key and draws a single
            // frame.
            frame = String.join("|", texts);
        } while (!frame.contains(until) && ++tries < 100);
        return frame;
    }

    @Test public void railCountsLiveMatchesAndNumberKeysPickTheSport() throws Exception {
        // "Tennis|1" is the rail's last pair, so the whole rail has been drawn.
        String rail = key(0, "Tennis|1");
        // Basketball has nothing live, so it shows its number key instead of a count.
        assertTrue(rail, rail.contains("Cricket|1|Football|1|Basketball|3|Tennis|1"));
        // KEYCODE_4 picks the fourth sport; the absence of "India" shows the cricket grid was
        // replaced.
        String tennis = key(KeyEvent.KEYCODE_4, "Carlos Alcaraz");
        assertTrue(tennis, tennis.contains("Carlos Alcaraz") && !tennis.contains("India"));
        String football = key(KeyEvent.KEYCODE_2, "Barcelona");
        assertTrue(football, football.contains("Barcelona") && !football.contains("Carlos Alcaraz"));
    }

    @Test public void gridShowsHeroSectionsDaysAndFocusMoves() throws Exception {
        key(0, "Tennis|1");
        // Key 2 is football: the hero holds f1 with its league name, and the sections below carry
        // their counts.
        String top = key(KeyEvent.KEYCODE_2, "Your teams");
        assertTrue(top, top.contains("Live now|LaLiga|Real Madrid|Barcelona") && top.contains("Live now|1")
                && top.contains("Your teams|1"));
        // Down steps from the hero through one card row per section, scrolling the rest into view.
        key(KeyEvent.KEYCODE_DPAD_DOWN, "");
        key(KeyEvent.KEYCODE_DPAD_DOWN, "");
        // The third press reaches the Upcoming row, where f3 falls on the next day.
        String upcoming = key(KeyEvent.KEYCODE_DPAD_DOWN, "Upcoming|1|Tomorrow");
        assertTrue(upcoming, upcoming.contains("Upcoming|1|Tomorrow"));
        // The fourth press brings the Results row into view.
        String results = key(KeyEvent.KEYCODE_DPAD_DOWN, "Results|1");
        assertTrue(results, results.contains("Results|1"));
        // CENTER opens the focused Results card, f2; the absence of "Barcelona" shows the grid has
        // left the screen.
        String centre = key(KeyEvent.KEYCODE_DPAD_CENTER, "Getafe");
        assertTrue(centre, centre.contains("Sevilla|Getafe") && !centre.contains("Barcelona"));
    }

    @Test public void matchCentreStopsOnSummaryLineupsAndStats() throws Exception {
        key(0, "Tennis|1");
        key(KeyEvent.KEYCODE_2, "Barcelona");
        // CENTER on the grid opens the hero match f1; waiting for "Possession" holds until the
        // boxscore has been drawn.
        String summary = key(KeyEvent.KEYCODE_DPAD_CENTER, "Possession");
        assertTrue(summary, summary.contains("Clasico") && summary.contains("Team stats") && summary.contains("Key events")
                && summary.contains("12|Goal"));
        // RIGHT moves to the lineups tab, which offers the full squad on OK.
        String lineups = key(KeyEvent.KEYCODE_DPAD_RIGHT, "Starting XI");
        assertTrue(lineups, lineups.contains("Starting XI|1|Thibaut Courtois|Substitutes|10|Luka Modric")
                && lineups.contains("OK  Full squad"));
        // This press is not checked; the next RIGHT reaches the player stats.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, "");
        String stats = key(KeyEvent.KEYCODE_DPAD_RIGHT, "|Player|");
        assertTrue(stats, stats.contains("Real Madrid|Player|") && stats.contains("Luka Modric"));
        // Key 1 switches to cricket even from inside the match centre.
        key(KeyEvent.KEYCODE_1, "India");
        key(KeyEvent.KEYCODE_DPAD_CENTER, "Toss");
        String squads = key(KeyEvent.KEYCODE_DPAD_RIGHT, "Playing XI");
        // The TV page draws the keeper badge as lower-case "wk", where the phone draws "WK".
        assertTrue(squads, squads.contains("Rohit Sharma|C") && squads.contains("Rishabh Pant|wk"));
    }

    /** Drawn with real text widths, which are what cut a text short. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void bigScoresFitWholeAndTieBreakSetsShowTheirGames() throws Exception {
        // Replaces basketball with a live game that has no date and scores of 58 and 61, wide
        // enough to be cut short if the layout allowed it.
        Files.write(new File(tmp.getRoot(), PhoneTest.S + "basketball/nba/scoreboard").toPath(), ("{'events':[{'id':'b2',"
                + "'status':{'type':{'state':'in','shortDetail':'Q4'}},'competitions':[{'competitors':["
                + "{'score':'58','team':{'displayName':'Lakers'}},{'score':'61','team':{'displayName':'Celtics'}}]}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        key(0, "Tennis|1");
        // Two spaces either side of the en dash, and the whole string must appear, so neither
        // score was shortened.
        String hero = key(KeyEvent.KEYCODE_3, "Lakers");
        assertTrue(hero, hero.contains("58  \u2013  61"));
        // "‹  Back" marks the match centre, which must also draw the scores whole.
        String centre = key(KeyEvent.KEYCODE_DPAD_CENTER, "\u2039  Back");
        assertTrue(centre, centre.contains("58  \u2013  61"));
        // Back to the grid so the number key picks the sport.
        key(KeyEvent.KEYCODE_BACK, "");
        String tennis = key(KeyEvent.KEYCODE_4, "Carlos Alcaraz");
        // Tie-break sets must show their games 7 and 6 with no ellipsis drawn anywhere on the
        // frame.
        assertTrue(tennis, tennis.contains("7|3") && tennis.contains("6|2") && !tennis.contains("\u2026"));
    }

    @Test public void retryOnOkReloadsListAndMatch() throws Exception {
        File empty = tmp.newFolder();
        // An empty folder served before start, so the first list load fails.
        stubs.Outside.serve(empty);
        String down = key(0, "Press OK to retry");
        assertTrue(down, down.contains("No connection|Press OK to retry"));
        // Restores the data before OK is pressed.
        stubs.Outside.serve(tmp.getRoot());
        // OK on the offline card reloads the list; "Australia" shows the cricket list arrived.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER, "Australia").contains("India"));
        // Empty again, so opening the match next fails.
        stubs.Outside.serve(empty);
        // OK on the list opens c1, whose load fails and draws the retry card.
        String failed = key(KeyEvent.KEYCODE_DPAD_CENTER, "Press OK to retry");
        assertTrue(failed, failed.contains("No connection|Press OK to retry"));
        stubs.Outside.serve(tmp.getRoot());
        // With data back, OK retries the match; the summary note "Toss" appears and the offline
        // text is gone.
        String centre = key(KeyEvent.KEYCODE_DPAD_CENTER, "Toss");
        assertTrue(centre, centre.contains("Toss") && !centre.contains("No connection"));
    }

    @Test public void squadPageSwitchesTeamsAndBackStepsOut() throws Exception {
        key(0, "Tennis|1");
        key(KeyEvent.KEYCODE_2, "Barcelona");
        key(KeyEvent.KEYCODE_DPAD_CENTER, "Possession");
        key(KeyEvent.KEYCODE_DPAD_RIGHT, "Starting XI");
        // CENTER on the lineups tab opens the home team's full squad from teams/86/roster.
        String home = key(KeyEvent.KEYCODE_DPAD_CENTER, "Thibaut Courtois");
        assertTrue(home, home.contains("Real Madrid|Full squad · 1 players|Player"));
        // RIGHT switches to the away team, whose roster file lists Pedri with no position groups.
        String away = key(KeyEvent.KEYCODE_DPAD_RIGHT, "Pedri");
        assertTrue(away, away.contains("Barcelona|Full squad · 1 players|Player"));
        // LEFT returns to the home squad.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT, "Thibaut Courtois").contains("Real Madrid|Full squad"));
        // Each BACK steps out one level: squad, then match centre, then grid, then rail.
        String centre = key(KeyEvent.KEYCODE_BACK, "Starting XI");
        assertTrue(centre, centre.contains("OK  Full squad"));
        String grid = key(KeyEvent.KEYCODE_BACK, "Back  Sports");
        assertTrue(grid, grid.contains("Back  Sports"));
        String rail = key(KeyEvent.KEYCODE_BACK, "OK  Open matches");
        assertTrue(rail, rail.contains("OK  Open matches"));
        // BACK on the rail ends the activity.
        key(KeyEvent.KEYCODE_BACK, "");
        assertTrue(act.isFinishing());
    }
}
