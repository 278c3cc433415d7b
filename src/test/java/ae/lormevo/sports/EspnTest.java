/*
 * Exercises the Espn sports engine: the order of matches, scoreboard parsing for cricket, tennis
 * and football, date parsing, and the per-sport match summaries with their refetch timing. Tests
 * that need data write each path and body pair as a file under the temporary folder and pass that
 * folder to stubs.Outside.serve. They then call reload or detail and block on the changed
 * semaphore, which the engine's onChange releases once for each report. The bodies are written as
 * single-quoted JSON, and the assertions show the engine reads them.
 */
package ae.lormevo.sports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the sports jobs rest on, read from data the stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class EspnTest {

    static final String S = PhoneTest.S;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Espn espn = new Espn();
    /**
     * Starts with no permits and gains one per onChange report, so a timed tryAcquire counts
     * reports and fails when the engine stays quiet.
     */
    private final Semaphore changed = new Semaphore(0);

    /** Serves the path and body pairs, reloads sport and waits for the engine to report back. */
    private List<Espn.Match> load(int sport, String... files) throws Exception {
        // Each file is named by its request path, query string included; parent folders are made
        // first because paths nest.
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(tmp.getRoot(), files[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        stubs.Outside.serve(tmp.getRoot());
        // The callback is set before reload so the first report is not missed; no report within
        // five seconds fails the test.
        espn.onChange = changed::release;
        espn.reload(sport);
        assertTrue(changed.tryAcquire(5, TimeUnit.SECONDS));
        // The sport's list as it stands after the first report.
        return espn.lists[sport];
    }

    @Test public void ordersLiveThenUpcomingThenResultsFavouritesFirst() {
        // Each spec reads 'state date [fav]', and the id keeps the whole spec so the sorted order
        // can be read back by id.
        ArrayList<Espn.Match> list = new ArrayList<>();
        for (String s : new String[]{"post 1", "pre 5", "in 0", "post 3 fav", "pre 9 fav", "in 0 fav", "pre 4", "post 6"}) {
            Espn.Match m = new Espn.Match();
            String[] p = s.split(" ");
            m.id = s; m.state = p[0]; m.date = Long.parseLong(p[1]); m.fav = p.length > 2;
            list.add(m);
        }
        Collections.sort(list, Espn.ORDER);
        String[] ids = new String[list.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = list.get(i).id;
        // Live comes first, then upcoming, then finished, with favourites leading each group
        // whatever their date. Upcoming runs by date ascending (4 before 5) and finished by date
        // descending (6 before 1).
        assertArrayEquals(new String[]{"in 0 fav", "in 0", "pre 9 fav", "pre 4", "pre 5", "post 3 fav", "post 6", "post 1"}, ids);
    }

    @Test public void cricketScoreJoinsInningsAndDropsPlaceholders() throws Exception {
        // The body at PhoneTest.DATA[0] names league 9 County, and the cricket board is read from
        // the path built with that id.
        List<Espn.Match> l = load(Espn.CRICKET, PhoneTest.DATA[0], "{'sports':[{'leagues':[{'id':'9','abbreviation':'County'}]}]}",
                S + "cricket/9/scoreboard", "{'events':["
                + "{'id':'a','status':{'type':{'state':'in'}},'competitions':[{'competitors':["
                + "{'score':'x','linescores':[{'runs':245,'wickets':6,'overs':42.3}]},{'linescores':[{'runs':0,'wickets':0,'overs':0}]}]}]},"
                + "{'id':'b','status':{'type':{'state':'post'}},'competitions':[{'competitors':["
                + "{'linescores':[{'runs':120,'wickets':10,'overs':19.4},{'runs':80,'wickets':2,'overs':10}]},"
                + "{'linescores':[{'runs':0,'wickets':0,'overs':3},{'runs':150,'wickets':3}]}]}]}]}");
        // In match a the innings 245 for 6 in 42.3 overs wins over the plain score 'x', and the
        // other side's 0, 0, 0 innings counts as not yet batted. In match b 120 for 10 shows only
        // 120, joined by ' & ' to 80/2. The other side drops its leading 0/0 innings of 3 overs,
        // leaving 150/3, which has no overs.
        assertEquals("County", l.get(0).league);
        assertEquals("245/6", l.get(0).a.score);             // the innings, not the plain score
        assertEquals("42.3 ov", l.get(0).a.sub);
        assertEquals("", l.get(0).b.score);                  // yet to bat
        assertEquals("120 & 80/2", l.get(1).a.score);        // all out shows runs only
        assertEquals("10 ov", l.get(1).a.sub);               // the last innings with overs
        assertEquals("150/3", l.get(1).b.score);             // a leading 0/0 innings is dropped
    }

    @Test public void tennisSetsCarryTiebreaksAndDoublesAreLeftOut() throws Exception {
        // Only the Singles grouping gives a match; the competition under Mixed Doubles is left
        // out.
        List<Espn.Match> l = load(Espn.TENNIS, S + "tennis/atp/scoreboard", "{'events':[{'name':'Open','groupings':["
                + "{'grouping':{'displayName':'Singles'},'competitions':[{'id':'s','competitors':["
                + "{'athlete':{'displayName':'A'},'linescores':[{'value':7,'tiebreak':5},{'value':6.0}]},"
                + "{'athlete':{'displayName':'B'},'linescores':[{'value':6,'tiebreak':7},{'value':4}]}]}]},"
                + "{'grouping':{'displayName':'Mixed Doubles'},'competitions':[{'id':'d','competitors':["
                + "{'athlete':{'displayName':'C'}},{'athlete':{'displayName':'D'}}]}]}]}]}");
        assertEquals(1, l.size());
        // A set with a tiebreak reads games then tiebreak in brackets, so 7 with 5 gives '7(5)';
        // 6.0 prints as '6', and a.score reads 6, matching the last set's games.
        assertArrayEquals(new String[]{"7(5)", "6"}, l.get(0).setsA);
        assertArrayEquals(new String[]{"6(7)", "4"}, l.get(0).setsB);
        assertEquals("6", l.get(0).a.score);
        assertEquals("Open", l.get(0).league);
    }

    @Test public void datesParseInMinutesSecondsOrMillisElseZero() {
        // Minute, second and fractional forms are all read. Adding :15 moves the result by 15000
        // ms and .250 adds another 250 ms, while an empty or unreadable string gives 0 rather than
        // throwing.
        assertEquals(1714588200000L, Espn.parseDate("2024-05-01T18:30Z"));
        assertEquals(1714588215000L, Espn.parseDate("2024-05-01T18:30:15Z"));
        assertEquals(1714588215250L, Espn.parseDate("2024-05-01T18:30:15.250Z"));
        assertEquals(0, Espn.parseDate(""));
        assertEquals(0, Espn.parseDate("soon"));
    }

    @Test public void finishedBoardFetchesTheNextCalendarDayMoreThanAnHourAhead() throws Exception {
        Instant now = PhoneTest.T;
        // day formats now plus 172800 s, two days, as yyyyMMdd in UTC, the query the following
        // boards are served under.
        String day = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC).format(now.plusSeconds(172800));
        // A minimal event: an id, a state and two empty competitors.
        String ended = "{'id':'%s','status':{'type':{'state':'%s'}},'competitions':[{'competitors':[{},{}]}]}";
        List<Espn.Match> l = load(Espn.FOOTBALL,
                // Yesterday and half an hour ahead are passed over; the day after tomorrow is read.
                S + "soccer/esp.1/scoreboard", "{'leagues':[{'calendar':['" + now.minusSeconds(86400) + "',{'startDate':'"
                        + now.plusSeconds(1800) + "'},'" + now.plusSeconds(172800) + "']}],'events':["
                        + String.format(ended, "done", "post") + "]}",
                S + "soccer/esp.1/scoreboard?dates=" + day, "{'events':[" + String.format(ended, "next", "pre") + "]}",
                // A board with a match still to play keeps to itself.
                S + "soccer/eng.1/scoreboard", "{'leagues':[{'calendar':['" + now.plusSeconds(172800) + "']}],'events':["
                        + String.format(ended, "soon", "pre") + "]}",
                S + "soccer/eng.1/scoreboard?dates=" + day, "{'events':[" + String.format(ended, "skipped", "pre") + "]}");
        // Sorting the ids drops the list's own order so only membership is checked; the absence of
        // 'skipped' shows eng.1's dated board was never read.
        ArrayList<String> ids = new ArrayList<>();
        for (Espn.Match m : l) ids.add(m.id);
        Collections.sort(ids);
        assertEquals(List.of("done", "next", "soon"), ids);
    }

    @Test public void summariesParsePerSport() throws Exception {
        // Only the summaries are served; the basketball board the load asks for is missing.
        load(Espn.BASKETBALL,
                S + "cricket/9/summary", "{'notes':[{'type':'seriesnote','text':'Series level'},{'text':'India won'}],"
                        + "'rosters':[{'team':{'id':'1','displayName':'India'},'roster':["
                        + "{'athlete':{'displayName':'Rohit'},'captain':true,'linescores':[{'linescores':[{'statistics':{'categories':[{'stats':["
                        + "{'name':'runs','value':80},{'name':'ballsFaced','value':60},{'name':'strikeRate','displayValue':'133.33'}]}]}}]}]},"
                        + "{'athlete':{'displayName':'Pant'},'keeper':true,'starter':false},"
                        + "{'athlete':{'displayName':'Bumrah'},'linescores':[{'linescores':[{'statistics':{'categories':[{'stats':["
                        + "{'name':'overs','value':4},{'name':'conceded','value':20},{'name':'wickets','value':3},"
                        + "{'name':'ballsFaced','value':0}]}]}}]}]}]}]}",
                S + "soccer/esp.1/summary", "{'rosters':[{'team':{'id':'86','displayName':'Real Madrid'},'roster':["
                        + "{'athlete':{'displayName':'Courtois'},'starter':true},"
                        + "{'athlete':{'displayName':'Modric'},'stats':[{'name':'appearances','value':1},{'name':'totalGoals','value':1}]},"
                        + "{'athlete':{'displayName':'Lunin'},'stats':[{'name':'appearances','value':0}]}]}],"
                        + "'keyEvents':[{'clock':{'displayValue':'12'},'text':'Goal'},{'type':{'text':'Yellow Card'}},{}],"
                        + "'boxscore':{'teams':[{'homeAway':'away','statistics':[{'label':'Possession','displayValue':'45'},"
                        + "{'label':'Goal Difference','displayValue':'-1'},{'name':'shots','displayValue':'3'}]},"
                        + "{'homeAway':'home','statistics':[{'label':'Possession','displayValue':'55'},"
                        + "{'label':'Goal Difference','displayValue':'1'},{'name':'shots','displayValue':'9'}]}]}}",
                S + "basketball/nba/summary", "{'boxscore':{'players':[{'team':{'id':'13','displayName':'Lakers'},'statistics':[{"
                        + "'labels':['MIN','FG','PTS','REB'],'athletes':[{'athlete':{'displayName':'LeBron'},'starter':true,"
                        + "'stats':['35','10-20','30','8']},{'athlete':{'displayName':'Bronny'}}]}]}]}}");
        // paths ties sport indices 0, 1 and 2 to cricket, football and basketball. detail returns
        // its Detail at once and the fetch reports through onChange, so each call waits for one
        // permit before the next.
        Espn.Detail[] d = new Espn.Detail[3];
        String[] paths = {"cricket/9", "soccer/esp.1", "basketball/nba"};
        for (int sport = 0; sport < 3; sport++) {
            Espn.Match m = new Espn.Match();
            m.sport = sport; m.path = paths[sport]; m.id = "1"; m.state = "post";
            d[sport] = espn.detail(m);
            assertTrue(changed.tryAcquire(5, TimeUnit.SECONDS));
        }
        Espn.Detail cricket = d[0], football = d[1], nba = d[2];
        assertEquals("India won", cricket.note);
        List<Espn.Player> india = cricket.squads.get(0).players;
        // A player with no starter field counts as a starter, as Rohit does, while Pant's explicit
        // false holds, and the captain and keeper flags are read as given.
        assertTrue(india.get(0).captain && !india.get(0).keeper && india.get(0).starter);
        assertTrue(india.get(1).keeper && !india.get(1).captain && !india.get(1).starter);
        // A batting row is name, runs, balls, two '-' columns, then strike rate from displayValue.
        // Bumrah's 0 balls faced earns no batting row, so the table has one row.
        assertArrayEquals(new String[]{"Rohit", "80", "60", "-", "-", "133.33"}, cricket.tables.get(0).rows.get(0));
        // Bowling tables are titled with the team name plus ' bowling'. Bumrah's row is 4 overs, a
        // '-' column, 20 conceded, 3 wickets and a final '-'.
        assertEquals("India bowling", cricket.tables.get(1).title);
        assertArrayEquals(new String[]{"Bumrah", "4", "-", "20", "3", "-"}, cricket.tables.get(1).rows.get(0));
        assertEquals(1, cricket.tables.get(0).rows.size());

        List<String[]> rows = football.tables.get(0).rows;
        // Courtois starts and Modric has one appearance, giving two rows; Lunin, with zero
        // appearances, gets none.
        assertEquals(2, rows.size());                        // the unused substitute gets no row
        assertArrayEquals(new String[]{"Modric", "1", "-", "-", "-", "-", "-"}, rows.get(1));
        // Key events become clock and text pairs. A missing clock gives '' and a missing text
        // falls back to type.text, while an event with neither is dropped, leaving two.
        assertArrayEquals(new String[]{"12", "Goal"}, football.events.get(0));
        assertArrayEquals(new String[]{"", "Yellow Card"}, football.events.get(1));
        assertEquals(2, football.events.size());
        // Each team stat is label, home value, away value, even though away is listed first. 'Goal
        // Difference' is left out, and a stat with no label uses its name, 'shots'.
        assertArrayEquals(new String[]{"Possession", "55", "45"}, football.teamStats.get(0));   // home first
        assertArrayEquals(new String[]{"shots", "9", "3"}, football.teamStats.get(1));
        assertEquals(2, football.teamStats.size());

        // The columns become Player, MIN, PTS, REB, FG, and each row follows that order. Bronny
        // has no stats, so he gets no row but stays in the squad of two.
        assertArrayEquals(new String[]{"Player", "MIN", "PTS", "REB", "FG"}, nba.tables.get(0).cols);
        assertArrayEquals(new String[]{"LeBron", "35", "30", "8", "10-20"}, nba.tables.get(0).rows.get(0));
        assertEquals(1, nba.tables.get(0).rows.size());
        assertEquals(2, nba.squads.get(0).players.size());
    }

    @Test public void liveDetailIsFetchedAgainOnlyAfter45Seconds() throws Exception {
        String summary = S + "soccer/esp.1/summary";
        // Only the summary file is served; the basketball board this load asks for is missing, and
        // its report is taken here.
        load(Espn.BASKETBALL, summary, "{'keyEvents':[{'text':'Goal'}]}");
        Espn.Match m = new Espn.Match();
        m.sport = Espn.FOOTBALL; m.path = "soccer/esp.1"; m.id = "1"; m.state = "in";
        Espn.Detail d = espn.detail(m);
        assertTrue(changed.tryAcquire(5, TimeUnit.SECONDS));
        // Rewriting the served file changes what a refetch returns, so the event text shows
        // whether a fetch happened.
        Files.write(new File(tmp.getRoot(), summary).toPath(), "{'keyEvents':[{'text':'Penalty'}]}".getBytes(StandardCharsets.UTF_8));
        assertSame(d, espn.detail(m));
        assertFalse(changed.tryAcquire(300, TimeUnit.MILLISECONDS));   // fresh: no fetch
        // stamps is private and reached by reflection; emptying it makes the live detail due for a
        // fetch again.
        Field stamps = Espn.class.getDeclaredField("stamps");
        stamps.setAccessible(true);
        ((Map<?, ?>) stamps.get(espn)).clear();                          // 45 s on
        assertSame(d, espn.detail(m));
        // The refetch fills the same Detail in place, so the earlier reference now reads
        // 'Penalty'.
        assertTrue(changed.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals("Penalty", d.events.get(0)[1]);
        // A finished match keeps its first answer however old.
        m.state = "post";
        ((Map<?, ?>) stamps.get(espn)).clear();
        // With state post, a cleared stamp still brings no fetch: no report comes within 300 ms.
        espn.detail(m);
        assertFalse(changed.tryAcquire(300, TimeUnit.MILLISECONDS));
    }
}
