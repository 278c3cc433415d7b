/*
 * Robolectric tests that open the sports module through ModuleActivity on a 411 by 891 px portrait
 * screen and judge it only by the strings each drawn frame contains. Before each test, serve()
 * writes DATA into a fresh temporary folder, one file per host-and-path, and hands the folder to
 * stubs.Outside. tap() builds the activity on its first call and keeps the view for every later
 * call, so each test begins with tap(-1, 0, ...). Later taps hit fixed coordinates: the tab bar 30
 * px above the bottom edge, the first card at (200, 148), the page tabs and (28, 28) to step back.
 * Bodies rewritten during a test are read by later fetches.
 */
package ae.lormevo.sports;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ae.lormevo.mobile.ModuleActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The phone module as the hub opens it, driven by taps (in dp; mdpi makes dp = px) on the drawn
 *  frames, with the texts each frame draws as the evidence. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-mdpi")
public class PhoneTest {

    /**
     * Truncated to whole seconds so the ISO text built into DATA has no fraction; every match time
     * is an offset from it, for example f3 at T + 86400 s, which the football tab shows under
     * "Upcoming|1|Tomorrow".
     */
    static final Instant T = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    /**
     * No scheme, because serve() turns each path into a file path under the temporary folder;
     * TvTest and liveMatchDetailRefreshes build their paths from it too.
     */
    static final String S = "site.api.espn.com/apis/site/v2/sports/";
    /** Path and body pairs for the stand-in: each sport with live, favourite, upcoming and
     *  finished matches, the summaries and rosters the match pages read. */
    static final String[] DATA = {
        "site.web.api.espn.com/apis/v2/scoreboard/header",
        "{'sports':[{'leagues':[{'id':'8048','name':'Indian Premier League'}]}]}",
        S + "cricket/8048/scoreboard", "{'events':["
            + "{'id':'c1','date':'" + T.minusSeconds(7200) + "','status':{'type':{'state':'in'}},'competitions':[{'competitors':["
            + "{'team':{'id':'1','displayName':'India','abbreviation':'IND','logo':'https://a.espncdn.com/i/teamlogos/ind.png'},"
            + "'linescores':[{'runs':245,'wickets':6,'overs':42.3}]},"
            + "{'team':{'id':'2','displayName':'Australia','abbreviation':'AUS'},'linescores':[{'runs':0,'wickets':0,'overs':0}]}]}]},"
            + "{'id':'c2','date':'" + T.plusSeconds(86400) + "','status':{'type':{'state':'pre'}},'competitions':[{'competitors':["
            + "{'team':{'displayName':'Mumbai'}},{'team':{'displayName':'Chennai'}}]}]}]}",
        S + "cricket/8048/summary", "{'notes':[{'text':'Toss'}],'rosters':[{'team':{'id':'1','displayName':'India'},'roster':["
            + "{'athlete':{'displayName':'Rohit Sharma'},'captain':true},{'athlete':{'displayName':'Rishabh Pant'},'keeper':true},"
            + "{'athlete':{'displayName':'Shubman Gill'},'starter':false}]}]}",
        S + "soccer/esp.1/scoreboard", "{'events':["
            + "{'id':'f1','date':'" + T.minusSeconds(1800) + "','status':{'type':{'state':'in','shortDetail':'HT'}},'competitions':[{"
            + "'venue':{'fullName':'Bernabeu'},'notes':[{'text':'Clasico'}],'competitors':["
            + "{'score':'1','team':{'id':'86','displayName':'Real Madrid','abbreviation':'RMA'}},"
            + "{'score':'0','team':{'id':'83','displayName':'Barcelona','abbreviation':'BAR'}}]}]},"
            + "{'id':'f2','date':'" + T.minusSeconds(86400) + "','status':{'type':{'state':'post','shortDetail':'FT'}},'competitions':[{'competitors':["
            + "{'score':'2','winner':true,'team':{'displayName':'Sevilla'}},{'score':'1','team':{'displayName':'Getafe'}}]}]},"
            + "{'id':'f3','date':'" + T.plusSeconds(86400) + "','status':{'type':{'state':'pre'}},'competitions':[{'competitors':["
            + "{'team':{'displayName':'Arsenal'}},{'team':{'displayName':'Chelsea'}}]}]},"
            + "{'id':'f4','date':'" + T.plusSeconds(172800) + "','status':{'type':{'state':'pre'}},'competitions':[{'competitors':["
            + "{'team':{'displayName':'Real Madrid'}},{'team':{'displayName':'Girona'}}]}]}]}",
        S + "soccer/esp.1/summary", "{'rosters':[{'team':{'id':'86','displayName':'Real Madrid'},'roster':["
            + "{'athlete':{'displayName':'Thibaut Courtois'},'jersey':'1','starter':true},"
            + "{'athlete':{'displayName':'Luka Modric'},'jersey':'10','stats':[{'name':'appearances','value':1}]}]}],"
            + "'keyEvents':[{'clock':{'displayValue':'12'},'text':'Goal'}],"
            + "'boxscore':{'teams':[{'statistics':[{'label':'Possession','displayValue':'55'}]},"
            + "{'statistics':[{'label':'Possession','displayValue':'45'}]}]}}",
        S + "soccer/esp.1/teams/86/roster",
        "{'athletes':[{'position':'Goalkeepers','items':[{'displayName':'Thibaut Courtois','jersey':'1','age':32}]}]}",
        S + "soccer/esp.1/teams/83/roster", "{'athletes':[{'displayName':'Pedri','jersey':'8'}]}",
        S + "basketball/nba/scoreboard", "{'events':[{'id':'b1','date':'" + T.minusSeconds(10800) + "',"
            + "'status':{'type':{'state':'post','shortDetail':'Final'}},'competitions':[{'competitors':["
            + "{'score':'110','winner':true,'team':{'displayName':'Lakers'}},{'score':'100','team':{'displayName':'Celtics'}}]}]}]}",
        S + "tennis/atp/scoreboard", "{'events':[{'name':'Wimbledon','groupings':[{'grouping':{'displayName':'Singles'},"
            + "'competitions':[{'id':'t1','date':'" + T.minusSeconds(3600) + "','status':{'type':{'state':'in','shortDetail':'Set 2'}},"
            + "'round':{'displayName':'Final'},'competitors':["
            + "{'athlete':{'displayName':'Carlos Alcaraz'},'linescores':[{'value':7,'tiebreak':5},{'value':3}]},"
            + "{'athlete':{'displayName':'Jannik Sinner'},'linescores':[{'value':6,'tiebreak':7},{'value':2}]}]}]}]}]}",
    };

    /**
     * A new empty folder for each test, so a body rewritten in one test never reaches the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null until the first tap(); after that it holds the PhoneView found two levels below the
     * activity's content view.
     */
    private PhoneView view;

    /**
     * Runs before each test, so every test starts on the full DATA set.
     */
    @Before public void serve() throws Exception {
        // Even indexes are paths and odd indexes are bodies, so the loop steps by two and reads i
        // + 1 as the body.
        for (int i = 0; i < DATA.length; i += 2) {
            // The path is resolved under the root, so the host becomes the first directory, for
            // example root/site.api.espn.com/apis/....
            File f = new File(tmp.getRoot(), DATA[i]);
            // Creates the host and path directories; the result is ignored, so a directory that
            // already exists is fine.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), DATA[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        File logo = new File(tmp.getRoot(), "a.espncdn.com/combiner/i");   // every logo the combiner serves
        logo.getParentFile().mkdirs();
        // The decoded bytes are written raw, so the logo file holds binary content rather than
        // UTF-8 text.
        Files.write(logo.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGM4IScHAAK2AQU0pnWqAAAAAElFTkSuQmCC"));
        // Called only after every file is on disk; noConnectionThenTryAgainShowsNoMatches calls it
        // again with an empty folder to swap the source.
        stubs.Outside.serve(tmp.getRoot());
    }

    /** Starts the module on first use, else taps (x, y) on the last frame when x >= 0; then draws
     *  frames until one shows until (5 s at most) and returns that frame's texts joined by "|". */
    private String tap(float x, float y, String until) throws Exception {
        // The first call builds the activity with the "sports" extra and runs setup() (create,
        // start, resume), ignoring x and y; the cast assumes the module's view is the first child
        // of the first child of content.
        if (view == null) view = (PhoneView) ((ViewGroup) ((ViewGroup) Robolectric.buildActivity(ModuleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ModuleActivity.class).putExtra("module", "sports"))
                .setup().get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        else if (x >= 0) for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        // Text of the latest frame; it is returned even when until never shows, so a failing
        // assertion prints what was drawn.
        String frame;
        // Caps the wait at 100 rounds of 50 ms, about 5 s.
        int tries = 0;
        do {
            // The pause lets background loads finish before main-thread work is run.
            Thread.sleep(50);
            // Runs the work posted to the main looper, such as loaded data being handed to the
            // view, before the frame is drawn.
            ShadowLooper.idleMainLooper();
            ArrayList<String> texts = new ArrayList<>();
            // Draws into a throwaway bitmap the size of the view; the Canvas subclass records only
            // the drawText(String, float, float, Paint) form, so text drawn through any other form
            // is missing from the frame.
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override public void drawText(String s, float x, float y, Paint p) { texts.add(s); }
            });
            // Joining with "|" lets assertions check neighbours in drawing order; for example
            // "Live now|1" means the count was drawn straight after the heading.
            frame = String.join("|", texts);
        } while (!frame.contains(until) && ++tries < 100);
        // An until of "" matches the first frame, so tap(-1, 0, "") just redraws once without
        // touching.
        return frame;
    }

    /**
     * The four tabs split 411 px into about 103 px each, giving centres near 51, 154, 257 and 360;
     * cricket is the tab that opens first.
     */
    @Test public void eachTabListsLiveFavouriteUpcomingAndResults() throws Exception {
        // x = -1 matters only after the first call; here the call starts the module and waits for
        // the cricket list.
        String cricket = tap(-1, 0, "Your teams");
        // Cricket has one live match, c1, and the assertion expects it in both "Live now" and
        // "Your teams".
        assertTrue(cricket, cricket.contains("Live now|1") && cricket.contains("Your teams|1|"));
        // A y of 30 px above the bottom edge is used for every tab tap in this class.
        float tabs = view.getHeight() - 30;
        // The football data holds one live match (f1), one finished (f2) and two upcoming (f3,
        // f4); the assertion expects a count of 1 under each heading.
        String football = tap(154, tabs, "Results");
        assertTrue(football, football.contains("Live now|1") && football.contains("Your teams|1")
                && football.contains("Upcoming|1|Tomorrow") && football.contains("Results|1"));
        // b1 is the only basketball event and its state is "post", so it lands under Results.
        String basketball = tap(257, tabs, "Results");
        assertTrue(basketball, basketball.contains("Results|1") && basketball.contains("Lakers"));
        // The tennis match sits inside events, then groupings, then competitions; its "in" state
        // should count it as live.
        String tennis = tap(360, tabs, "Live now");
        assertTrue(tennis, tennis.contains("Live now|1") && tennis.contains("Carlos Alcaraz"));
    }

    @Test public void cardsShowLogosOrInitialsScoresOversAndSets() throws Exception {
        // India's logo replaces its initials once loaded; Australia has none and keeps "AUS".
        String cricket = tap(-1, 0, "Indian Premier League|· 42.3 ov|245/6|India|AUS|Australia");
        assertTrue(cricket, cricket.contains("Indian Premier League|· 42.3 ov|245/6|India|AUS|Australia"));
        // Sets are drawn from the right: the second set, then the first with its tie-break.
        String tennis = tap(360, view.getHeight() - 30, "Carlos Alcaraz");
        // Alcaraz's linescores [{7, tiebreak 5}, {3}] are drawn as 3, 7, 5 before the name, and
        // Sinner's [{6, tiebreak 7}, {2}] as 2, 6, 7.
        assertTrue(tennis, tennis.contains("3|7|5|Carlos Alcaraz") && tennis.contains("2|6|7|Jannik Sinner"));
    }

    @Test public void noConnectionThenTryAgainShowsNoMatches() throws Exception {
        // A second, empty folder served before the module starts, so the first load finds nothing.
        File empty = tmp.newFolder();
        stubs.Outside.serve(empty);
        String down = tap(-1, 0, "No connection");
        assertTrue(down, down.contains("No connection|ESPN isn't answering. Check your internet.|Try again"));
        // Only the header and an empty cricket scoreboard, reusing DATA[0] and DATA[1]; the other
        // sports' scoreboards stay absent.
        String[] quiet = {DATA[0], DATA[1], S + "cricket/8048/scoreboard", "{'events':[]}"};
        // Written into the folder already being served, after the failure has been drawn.
        for (int i = 0; i < quiet.length; i += 2) {
            File f = new File(empty, quiet[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), quiet[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // The tap at (205, 200) presses Try again; the reload now reaches the files but finds no
        // events, so the empty-state card replaces the offline card.
        String none = tap(205, 200, "No matches right now");
        assertTrue(none, none.contains("No matches right now|Check back closer to match day|Try again"));
    }

    @Test public void matchPageShowsSummaryLineupsBadgesAndStats() throws Exception {
        // Waiting for "Live now" makes sure the cricket list is drawn before the football tab is
        // tapped.
        tap(-1, 0, "Live now");
        tap(154, view.getHeight() - 30, "Live now");
        // (200, 148) is the first card, f1, whose summary holds the key events, the boxscore and
        // the match note; f1's venue and note come from the scoreboard competition.
        String summary = tap(200, 148, "Key events");
        assertTrue(summary, summary.contains("1|–|0") && summary.contains("Match note|Clasico")
                && summary.contains("Key events|12|Goal") && summary.contains("Team stats")
                && summary.contains("Possession") && summary.contains("Venue|Bernabeu"));
        // (205, 248) is the lineups tab on the football page; Courtois has starter true and is
        // drawn under "Starting XI", and Modric, with no starter field, is drawn under
        // "Substitutes".
        String lineups = tap(205, 248, "Starting XI");
        assertTrue(lineups, lineups.contains("Starting XI|1|Thibaut Courtois|Substitutes|10|Luka Modric"));
        // (329, 248) is the player stats tab; waiting on "|Player|" holds until the table header
        // is drawn between other texts.
        String stats = tap(329, 248, "|Player|");
        assertTrue(stats, stats.contains("Real Madrid|") && stats.contains("|Player|Thibaut Courtois")
                && stats.contains("Luka Modric"));
        // Cricket: the squads carry the captain and wicket-keeper badges.
        tap(28, 28, "Live now");
        // (51, 250-ish) is the cricket tab; "245/6" shows c1's card has been drawn again.
        tap(51, view.getHeight() - 30, "245/6");
        tap(200, 148, "Match note|Toss");
        // (205, 276) is the squads tab on the cricket page, lower than on football; captain true
        // draws "C", keeper true draws "WK", and starter false puts Gill under "Others".
        String squads = tap(205, 276, "Playing XI");
        assertTrue(squads, squads.contains("Rohit Sharma|C") && squads.contains("Rishabh Pant|WK")
                && squads.contains("Others|Shubman Gill"));
    }

    @Test public void fullSquadPageAndBackToMatchAndList() throws Exception {
        tap(-1, 0, "Live now");
        tap(154, view.getHeight() - 30, "Live now");
        tap(200, 148, "Key events");
        tap(205, 248, "Starting XI");
        // (385, 310) opens the full squad, read from teams/86/roster; "1 players" is the expected
        // count text, with no singular form.
        String squad = tap(385, 310, "1 players");
        // "#1 · 32 yrs" is built from the roster item's jersey and age.
        assertTrue(squad, squad.contains("Real Madrid|Full squad · LaLiga")
                && squad.contains("1 players · Season squad · LaLiga") && squad.contains("Thibaut Courtois|#1 · 32 yrs"));
        // One step back returns to the match page with its lineups tab still chosen.
        String match = tap(28, 28, "Starting XI");
        assertTrue(match, match.contains("RMA v BAR") && match.contains("Starting XI"));
        // A second step back reaches the list, whose first text is the "Live now" heading and
        // whose header counts football's one live match.
        String list = tap(28, 28, "Results");
        assertTrue(list, list.startsWith("Live now|1|") && list.contains("Sports|Football · 1 live now"));
    }

    @Test public void tennisMatchPageShowsSetsAndInfo() throws Exception {
        tap(-1, 0, "Live now");
        tap(360, view.getHeight() - 30, "Live now");
        // The first tennis card opens the match page, which waits for its "Match info" block.
        String page = tap(200, 148, "Match info");
        // "Final · Set 2" joins the round name and the status shortDetail; here the sets run left
        // to right, 7 with tie-break 5, then 3, after the initials "CA".
        assertTrue(page, page.contains("Final · Set 2") && page.contains("1|2|CA|Carlos Alcaraz|7|5|3")
                && page.contains("Round|Final") && page.contains("Carlos Alcaraz v Jannik Sinner"));
    }

    @Test public void liveMatchDetailRefreshes() throws Exception {
        tap(-1, 0, "Live now");
        tap(154, view.getHeight() - 30, "Live now");
        // The match page must show the first summary before the file is rewritten.
        tap(200, 148, "Key events|12|Goal");
        File summary = new File(tmp.getRoot(), S + "soccer/esp.1/summary");
        // The new body has only keyEvents, so a refetch would show "50|Penalty" in place of
        // "12|Goal".
        Files.write(summary.toPath(), "{'keyEvents':[{'clock':{'displayValue':'50'},'text':'Penalty'}]}".getBytes(StandardCharsets.UTF_8));
        // A redraw with no touch; the changed file must not be read yet.
        assertFalse(tap(-1, 0, "").contains("Penalty"));
        // 45 s on: the view's last call and the engine's stamp are both made old.
        Field call = PhoneView.class.getDeclaredField("detCall"), espn = PhoneView.class.getDeclaredField("espn"),
                stamps = Espn.class.getDeclaredField("stamps");
        for (Field f : new Field[]{call, espn, stamps}) f.setAccessible(true);
        // 46000 ms back is just over the 45 s the comment above names, so the next check sees the
        // last call as old.
        call.setLong(view, System.currentTimeMillis() - 46000);
        ((Map<?, ?>) stamps.get(espn.get(view))).clear();
        // Waits up to 5 s for the refetched summary to be drawn.
        String later = tap(-1, 0, "Penalty");
        assertTrue(later, later.contains("Key events|50|Penalty"));
    }
}
