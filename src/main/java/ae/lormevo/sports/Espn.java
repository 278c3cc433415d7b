/*
 * Fetches sports scoreboards as JSON over HTTP and turns each event into a Match, keeping one
 * sorted list per sport in public arrays indexed by the sport constants. A single-thread scheduler
 * refreshes all four sports in turn and reschedules itself sooner while anything is live. A
 * three-thread pool serves on-demand tab reloads and lazily built Detail and Squad objects, which
 * are cached by key and handed out before they are filled. Each loader builds into fresh objects
 * and then publishes them, either by replacing a list reference or by swapping content under a
 * lock, and finally runs onChange. Calling start begins the periodic refresh, and release shuts
 * down both executors; later submissions are rejected and the rejection is swallowed.
 */
package ae.lormevo.sports;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Data + refresher for the Sports tab.
 *
 *  Four tabs are kept fresh independently:
 *   • Cricket    — up to 12 cricket competitions ESPN returns, favourites first.
 *   • Football   — Champions League, Premier League, LaLiga, Serie A, UAE Pro League.
 *   • Basketball — NBA only (yesterday, today and tomorrow).
 *   • Tennis     — ATP and WTA; doubles are excluded.
 *
 *  All ESPN calls are read-only and keyless. */
public class Espn {

    /**
     * These values double as indexes into lists, status, loaded and SPORTS. The switch in refresh
     * treats any value other than 0 to 2 as tennis.
     */
    public static final int CRICKET = 0, FOOTBALL = 1, BASKETBALL = 2, TENNIS = 3;
    /**
     * Display names indexed by sport constant, also used to tag log messages.
     */
    public static final String[] SPORTS = {"Cricket", "Football", "Basketball", "Tennis"};

    /** When set, the refresher skips its fetches and checks again shortly. */
    public volatile boolean paused;

    /**
     * Each row is {league slug, display name}. The slug is appended after "soccer/" in scoreboard
     * URLs, and the display name becomes Match.league; the final order on screen still comes from
     * ORDER.
     */
    static final String[][] FOOTBALL_LEAGUES = {
            {"uefa.champions", "Champions League"},
            {"eng.1", "Premier League"},
            {"esp.1", "LaLiga"},
            {"ita.1", "Serie A"},
            {"uae.1", "UAE Pro League"},
    };

    /**
     * Shared base for scoreboard, summary and roster requests, which append a sport/league path,
     * e.g. SITE + "soccer/eng.1/scoreboard".
     */
    private static final String SITE = "https://site.api.espn.com/apis/site/v2/sports/";

    /** Pretty labels for the raw ESPN stat keys we care about. */
    static final Map<String, String> PRETTY = new LinkedHashMap<>();
    static {
        // Flat key/label pairs that are read two at a time, so the array must keep an even length.
        // rosterPlayer keeps only the stats whose raw name appears here.
        String[] k = {
            "appearances", "Apps", "totalGoals", "Goals", "goalAssists", "Assists",
            "saves", "Saves", "cleanSheet", "Clean sheets", "yellowCards", "Yellow", "redCards", "Red",
            "avgPoints", "PPG", "avgRebounds", "RPG", "avgAssists", "APG", "gamesPlayed", "Games",
        };
        // For example, i = 0 maps "appearances" to "Apps" and i = 2 maps "totalGoals" to "Goals".
        // The LinkedHashMap keeps the insertion order.
        for (int i = 0; i < k.length; i += 2) PRETTY.put(k[i], k[i + 1]);
    }
    /** Live matches first, then upcoming, then results; favourites first within each group. */
    static final Comparator<Match> ORDER = new Comparator<Match>() {
        // Rank decides first and date only breaks ties. A finished favourite (rank 4) therefore
        // sorts ahead of a newer finished non-favourite (rank 5).
        @Override public int compare(Match a, Match b) {
            int ba = rank(a), bb = rank(b);
            if (ba != bb) return ba - bb;
            // Equal ranks imply the same state group, so both matches are finished or neither is;
            // a mixed pair never reaches this line.
            if (a.done() && b.done()) return Long.compare(b.date, a.date);   // newest result first
            return Long.compare(a.date, b.date);                             // soonest first
        }
        // Ranks run 0 to 5, with live at 0 and 1, upcoming at 2 and 3, finished at 4 and 5, and
        // the even number for favourites. Any state other than "in" or "post", including the
        // default "pre", counts as upcoming.
        int rank(Match m) {
            if (m.live()) return m.fav ? 0 : 1;
            if (!m.done()) return m.fav ? 2 : 3;             // upcoming, favourites first
            return m.fav ? 4 : 5;                            // past results, favourites first
        }
    };

    /**
     * Every field starts as an empty string, and parsers overwrite only what they find. Tennis
     * reuses Team for a single player, with flag holding the flag image href and sub its alt text.
     * Cricket uses sub for the overs line.
     */
    public static class Team {
        public String id = "", name = "", abbr = "", logo = "", score = "", sub = "", flag = "";
        public boolean winner;
    }

    /**
     * state holds the raw feed value that live() and done() compare exactly. path is the
     * sport/league URL segment; combined with id, it forms the cache keys in detail() and squad()
     * and the summary and roster URLs.
     */
    public static class Match {
        public String id = "", path = "", league = "", state = "pre", detail = "", note = "", venue = "";
        public int sport;                 // CRICKET/FOOTBALL/BASKETBALL/TENNIS
        public long date;
        public boolean fav;               // involves a favourite team or competition
        public String round = "";         // tennis round or cricket match description
        public String category = "";       // tennis grouping name
        public Team a = new Team(), b = new Team();
        public String[] setsA = new String[0], setsB = new String[0];   // tennis set scores

        public boolean live() { return "in".equals(state); }
        public boolean done() { return "post".equals(state); }
        public String title() { return "" + a.name + " v " + b.name; }
    }

    /**
     * stats maps a display label to its value and keeps insertion order, so later puts under the
     * same label overwrite earlier ones in place.
     */
    public static class Player {
        public String id = "", name = "", pos = "", jersey = "", headshot = "", age = "", country = "";
        public boolean captain, keeper, starter;
        public final LinkedHashMap<String, String> stats = new LinkedHashMap<>();  // label -> value
    }

    /**
     * A Detail is returned to callers before it is loaded. loadDetail later fills it under
     * synchronized(this) and sets the volatile flags. While both flags are false, a fetch is in
     * progress or was never submitted.
     */
    public static class Detail {
        public final java.util.ArrayList<Squad> squads = new java.util.ArrayList<>();
        public final java.util.ArrayList<Table> tables = new java.util.ArrayList<>();
        public final java.util.ArrayList<String[]> events = new java.util.ArrayList<>();   // minute, text
        public final java.util.ArrayList<String[]> teamStats = new java.util.ArrayList<>();// label, home, away
        public String note = "";
        public volatile boolean loaded, failed;
    }

    /**
     * Squads come from two places. squad() returns them empty and fills them later, while the
     * summary parsers build them already loaded.
     */
    public static class Squad {
        public Team team;
        public final java.util.ArrayList<Player> players = new java.util.ArrayList<>();
        public volatile boolean loaded, failed;
    }

    /** A simple labelled grid: first column is the name/key, the rest are values. */
    public static class Table {
        /**
         * Used for cricket batting and bowling cards and for per-team player grids in football and
         * basketball. Each row has one entry per column.
         */
        public String title = "";
        public String[] cols = new String[0];
        public final java.util.ArrayList<String[]> rows = new java.util.ArrayList<>();
    }

    /**
     * One list per sport constant. refresh replaces the whole reference instead of mutating it, so
     * a reader holding an older list still sees a complete, sorted list. A raw array is used
     * because Java cannot create generic arrays directly.
     */
    public final List<Match>[] lists = new List[]{new ArrayList<Match>(), new ArrayList<Match>(),
            new ArrayList<Match>(), new ArrayList<Match>()};
    /**
     * Holds "Loading…" until the first outcome, then "" when matches exist, "No matches right now"
     * for an empty result, or "No connection" if nothing has loaded yet.
     */
    public final String[] status = {"Loading…", "Loading…", "Loading…", "Loading…"};
    /**
     * Set on the first successful refresh of a sport and never cleared. refresh uses it to decide
     * whether a failure may overwrite status.
     */
    public final boolean[] loaded = new boolean[4];
    /**
     * Detail cache keyed "path#id", guarded by synchronizing on this map; the stamps map below is
     * also touched only inside that block.
     */
    private final Map<String, Detail> details = new HashMap<>();
    /**
     * Squad cache keyed "path@teamId", guarded by its own monitor.
     */
    private final Map<String, Squad> squads = new HashMap<>();
    /**
     * Shared by reload, detail and squad. With three threads, a slow summary or roster request can
     * delay the others.
     */
    private final ExecutorService fetch = Executors.newFixedThreadPool(3);   // reloads, details, squads
    /**
     * Time each detail key was last requested, not when it finished loading. It drives the
     * 45-second refetch of live matches.
     */
    private final Map<String, Long> stamps = new HashMap<>();

    /**
     * Runs on whichever background thread finished work: the scheduler after each sport refresh,
     * or a pool thread after a detail or squad load.
     */
    public volatile Runnable onChange;

    /**
     * Does nothing while a scheduler exists. The first pass runs at once, and the task then
     * reschedules itself instead of using a fixed rate, so the delay can change per pass.
     */
    public void start() {
        if (ex != null) return;
        // The local e is captured by the task so that it can tell whether a stop or a new start
        // has replaced its executor.
        final ScheduledExecutorService e = Executors.newSingleThreadScheduledExecutor();
        ex = e;
        e.schedule(new Runnable() {
            @Override public void run() {
                long next;
                // While paused, nothing is fetched, but the loop keeps polling every 10 seconds so
                // that refreshes resume soon after unpausing.
                if (paused) next = 10;    // quiesced: check again soon, but skip the fetches
                else {
                    // All four sports refresh one after another on this single thread, so the next
                    // delay is counted from the end of the slowest pass.
                    for (int s = 0; s < 4; s++) refresh(s);
                    // anyLive is checked after refreshing, so it sees fresh states: 30 seconds
                    // while any match is live, otherwise 120.
                    next = anyLive() ? 30 : 120;
                }
                // A stale task from a stopped or replaced scheduler exits here instead of running
                // a second loop. The catch covers shutdown landing between this check and
                // schedule, which then throws a rejection.
                if (ex != e || e.isShutdown()) return;
                try { e.schedule(this, next, TimeUnit.SECONDS); } catch (Exception ignore) {}
            }
        }, 0, TimeUnit.SECONDS);
    }

    /** Stops the background scoreboard refresh. */
    public void stop() {
        // ex is cleared before shutdown so that a task still running sees ex != e and stops
        // rescheduling. shutdownNow also interrupts a fetch in flight.
        ScheduledExecutorService old = ex;
        ex = null;
        if (old != null) old.shutdownNow();
    }

    /** Stops scoreboard refresh and the pool used for lazy ESPN fetches. */
    public void release() {
        // After this, the pool rejects new work. reload, detail and squad swallow the rejection,
        // so objects requested later are returned but never filled.
        stop();
        fetch.shutdownNow();
    }

    // ── scoreboard refresh ──────────────────────────────────────────────────────

    private volatile ScheduledExecutorService ex;

    /** Reloads one tab off-thread. */
    public void reload(final int sport) {
        // Runs on the shared pool and can overlap the scheduled refresh of the same sport;
        // whichever finishes last writes lists[sport].
        try { fetch.execute(new Runnable() { @Override public void run() { refresh(sport); } }); }
        catch (Exception ignore) {}
    }

    private boolean anyLive() {
        // Scans every sport's current list; used only to pick the next refresh delay.
        for (List<Match> l : lists) for (Match m : l) if (m.live()) return true;
        return false;
    }

    private void poke() {
        // onChange is read once into a local, so a concurrent change between the null check and
        // the call cannot cause a null dereference.
        Runnable cb = onChange;
        if (cb != null) cb.run();
    }

    /**
     * Builds a fresh list, sorts it and only then publishes it. On an exception, the previous list
     * stays in place.
     */
    private void refresh(int sport) {
        try {
            ArrayList<Match> list = new ArrayList<>();
            switch (sport) {
                case CRICKET: cricket(list); break;
                case FOOTBALL: football(list); break;
                case BASKETBALL: basketball(list); break;
                default: tennis(list); break;
            }
            Collections.sort(list, ORDER);
            lists[sport] = list;
            // An empty status string signals that matches exist.
            status[sport] = list.isEmpty() ? "No matches right now" : "";
            loaded[sport] = true;
        } catch (Exception e) {
            Log.w("Sports", "refresh " + SPORTS[sport] + ": " + e);
            // Only before the first success does a failure change status. Afterwards, the old list
            // and message stay and the failure is only logged.
            if (!loaded[sport]) status[sport] = "No connection";
        }
        // Runs after both success and failure, so listeners hear about every attempt.
        poke();
    }

    // ── cricket ─────────────────────────────────────────────────────────────────

    /** Discovers cricket leagues from the header feed, favourites first, then reads up to 12
     *  league scoreboards. */
    private void cricket(ArrayList<Match> out) throws Exception {
        // This header request is outside any per-league try, so its failure aborts the whole
        // cricket refresh and reaches refresh's catch.
        JSONObject header = new JSONObject(get(
                "https://site.web.api.espn.com/apis/v2/scoreboard/header?sport=cricket&lang=en&region=in"));

        // Entries are {league id, name}; the name falls back to the abbreviation when missing.
        ArrayList<String[]> leagues = new ArrayList<>();
        JSONArray sports = header.optJSONArray("sports");
        for (int s = 0; sports != null && s < sports.length(); s++) {
            JSONArray ls = sports.getJSONObject(s).optJSONArray("leagues");
            for (int i = 0; ls != null && i < ls.length(); i++) {
                JSONObject league = ls.getJSONObject(i);
                String id = league.optString("id");
                leagues.add(new String[]{id,
                        league.optString("name", league.optString("abbreviation"))});
            }
        }
        // Returns -1 when only a is a favourite, so a goes first. Collections.sort is stable, so
        // feed order survives within the favourite and non-favourite groups.
        Collections.sort(leagues, new Comparator<String[]>() {
            @Override public int compare(String[] a, String[] b) {
                return (cricketFav(b[1]) ? 1 : 0) - (cricketFav(a[1]) ? 1 : 0);
            }
        });

        int fetched = 0;
        for (String[] competition : leagues) {
            // The post-increment counts attempts, failed ones included. The checks see 0 to 11 and
            // pass, and the 13th league breaks, so at most 12 boards are requested.
            if (fetched++ >= 12) break;                         // bound the number of ESPN calls
            // Each league fails on its own and is only logged, so one bad board does not drop the
            // others.
            try {
                JSONObject board = new JSONObject(
                        get(SITE + "cricket/" + competition[0] + "/scoreboard"));
                JSONArray events = board.optJSONArray("events");
                for (int i = 0; events != null && i < events.length(); i++) {
                    Match m = scoreboardEvent(events.getJSONObject(i), CRICKET,
                            "cricket/" + competition[0], competition[1]);
                    if (m == null) continue;
                    // A match is a favourite if its competition or either team name matches.
                    m.fav = cricketFav(competition[1]) || cricketFav(m.a.name) || cricketFav(m.b.name);
                    out.add(m);
                }
            } catch (Exception e) {
                Log.w("Sports", "cricket " + competition[1] + ": " + e);
            }
        }
    }

    /**
     * Case-sensitive substring tests. "ICC Men's T20 World Cup" matches twice over, while a
     * lowercase "india" would not match.
     */
    static boolean cricketFav(String s) {
        if (s == null) return false;
        return s.contains("India") || s.contains("Indian Premier League") || s.contains("IPL")
                || s.contains("ICC") || s.contains("World Cup") || s.contains("Champions Trophy")
                || s.contains("Asia Cup");
    }

    // ── football ────────────────────────────────────────────────────────────────

    private void football(ArrayList<Match> out) throws Exception {
        // ok counts leagues that loaded, and last keeps the most recent failure for rethrowing.
        int ok = 0;
        Exception last = null;
        for (String[] lg : FOOTBALL_LEAGUES) {
            try {
                // Keyed by event id, so an event present on both today's board and the next-day
                // board is listed once, and the later copy wins.
                HashMap<String, Match> map = new HashMap<>();
                JSONObject current = new JSONObject(get(SITE + "soccer/" + lg[0] + "/scoreboard"));
                boolean live = addEvents(current, FOOTBALL, "soccer/" + lg[0], lg[1], map);
                // When every event on the current board is finished, or the board is empty, the
                // next calendar day with fixtures is fetched so that upcoming games appear.
                if (!live) {
                    String nextDay = nextCalendarDay(current);
                    if (nextDay != null)
                        addEvents(new JSONObject(get(SITE + "soccer/" + lg[0]
                                + "/scoreboard?dates=" + nextDay)), FOOTBALL, "soccer/" + lg[0], lg[1], map);
                }
                for (Match match : map.values()) {
                    // Case-sensitive test on either side's display name.
                    match.fav = match.a.name.contains("Real Madrid") || match.b.name.contains("Real Madrid");
                    out.add(match);
                }
                ok++;
            } catch (Exception e) {
                last = e;
                Log.w("Sports", "football " + lg[1] + ": " + e);
            }
        }
        // Throws only when every league failed, so refresh publishes partial results otherwise. If
        // the league table were empty, last would stay null and an empty list would be published.
        if (ok == 0 && last != null) throw last;
    }

    // ── basketball ──────────────────────────────────────────────────────────────

    private void basketball(ArrayList<Match> out) throws Exception {
        // Today's board is fetched outside the try, so its failure aborts the tab. Yesterday's and
        // tomorrow's failures are only logged.
        HashMap<String, Match> map = new HashMap<>();
        addEvents(new JSONObject(get(SITE + "basketball/nba/scoreboard")),
                BASKETBALL, "basketball/nba", "NBA", map);
        // Offsets -1 and 1 are US Eastern days. Because the map is keyed by id, games that also
        // appear on today's board collapse into one entry.
        for (int offset : new int[]{-1, 1}) {
            try {
                JSONObject board = new JSONObject(get(SITE + "basketball/nba/scoreboard?dates=" + day(offset)));
                addEvents(board, BASKETBALL, "basketball/nba", "NBA", map);
            } catch (Exception e) { Log.w("Sports", "nba " + offset + ": " + e); }
        }
        out.addAll(map.values());
    }

    /** Adds a scoreboard's events to the map by id; returns whether any of them is not finished. */
    private static boolean addEvents(JSONObject board, int sport, String path, String league,
                                     HashMap<String, Match> map) {
        JSONArray events = board.optJSONArray("events");
        // Becomes true when any parsed event is not finished, which includes "pre" as well as
        // "in".
        boolean live = false;
        for (int i = 0; events != null && i < events.length(); i++) {
            Match match = scoreboardEvent(events.optJSONObject(i), sport, path, league);
            if (match != null) {
                // The same id seen again replaces the earlier Match.
                map.put(match.id, match);
                if (!match.done()) live = true;
            }
        }
        return live;
    }

    /** The first league calendar day more than an hour ahead, as yyyyMMdd in UTC, or null. */
    private static String nextCalendarDay(JSONObject board) {
        // Only the first league's calendar is consulted.
        JSONArray leagues = board.optJSONArray("leagues");
        JSONArray calendar = leagues != null && leagues.length() > 0
                ? leagues.optJSONObject(0).optJSONArray("calendar") : null;
        long now = System.currentTimeMillis();
        for (int i = 0; calendar != null && i < calendar.length(); i++) {
            Object entry = calendar.opt(i);
            // calendar entries are either date strings or objects carrying a startDate
            String value = entry instanceof JSONObject
                    ? ((JSONObject) entry).optString("startDate") : String.valueOf(entry);
            // parseDate gives 0 for unparseable text, which is never more than an hour ahead, so
            // such entries are skipped.
            long when = parseDate(value);
            // With now at 18:00 UTC, an entry at 18:30 is skipped and one at 12:00 the next day is
            // returned, formatted as that day's yyyyMMdd in UTC.
            if (when > now + 3600000L) {               // more than an hour ahead
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                return fmt.format(new Date(when));
            }
        }
        return null;
    }

    /** NBA days are keyed to US Eastern time, not device-local time. */
    private static String day(int addDays) {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe and this
        // runs on scheduler and pool threads.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        // The long literal makes the multiplication long. Offset -1 subtracts 24 hours and formats
        // the result as an Eastern-time date.
        return fmt.format(new Date(System.currentTimeMillis() + addDays * 86400000L));
    }

    // ── tennis ──────────────────────────────────────────────────────────────────

    private void tennis(ArrayList<Match> out) throws Exception {
        // Each slug forms the URL and path, and uppercased it is the fallback tournament name.
        String[] tours = {"atp", "wta"};
        int ok = 0;
        Exception last = null;
        for (String t : tours) {
            try {
                JSONObject board = new JSONObject(get(SITE + "tennis/" + t + "/scoreboard"));
                JSONArray events = board.optJSONArray("events");
                for (int e = 0; events != null && e < events.length(); e++) {
                    JSONObject tourney = events.getJSONObject(e);
                    // The tournament name becomes each match's league.
                    String tour = tourney.optString("name", t.toUpperCase(Locale.US));
                    JSONArray groupings = tourney.optJSONArray("groupings");
                    for (int g = 0; groupings != null && g < groupings.length(); g++) {
                        JSONObject grouping = groupings.getJSONObject(g);
                        String category = grouping.optJSONObject("grouping") != null
                                ? grouping.optJSONObject("grouping").optString("displayName") : "";
                        // The check is case-insensitive, so a grouping named "Men's Doubles" or
                        // "doubles" is skipped entirely.
                        if (category.toLowerCase(Locale.US).contains("doubles")) continue;
                        JSONArray comps = grouping.optJSONArray("competitions");
                        int kept = 0;
                        // At most 80 matches kept per grouping. Matches rejected by tennisMatch do
                        // not count toward the limit.
                        for (int i = 0; comps != null && i < comps.length() && kept < 80; i++) {
                            Match match = tennisMatch(comps.getJSONObject(i), t, tour, category);
                            if (match != null) {
                                out.add(match);
                                kept++;
                            }
                        }
                    }
                }
                // Same policy as football: throw only if both tours failed.
                ok++;
            } catch (Exception e) {
                last = e;
                Log.w("Sports", "tennis " + t + ": " + e);
            }
        }
        if (ok == 0 && last != null) throw last;
    }

    /**
     * The second parameter receives the tour slug and builds path. The third receives the
     * tournament name and is stored as league.
     */
    private static Match tennisMatch(JSONObject comp, String tour, String league, String category) {
        JSONArray competitors = comp.optJSONArray("competitors");
        // Fewer than two competitors yields null, and the caller skips it.
        if (competitors == null || competitors.length() < 2) return null;
        Match m = new Match();
        m.sport = TENNIS;
        m.path = "tennis/" + tour;
        m.id = comp.optString("id");
        m.league = league;
        m.category = category;
        // Falls back to startDate when date is absent, and gives 0 when neither parses.
        m.date = parseDate(comp.optString("date", comp.optString("startDate")));
        status(m, comp.optJSONObject("status"));
        JSONObject round = comp.optJSONObject("round");
        if (round != null) m.round = round.optString("displayName");
        m.note = firstNote(comp);
        for (int c = 0; c < 2; c++) {
            JSONObject competitor = competitors.optJSONObject(c);
            // The first competitor becomes a and the second b. Unlike team sports, there is no
            // home/away reordering.
            Team t = c == 0 ? m.a : m.b;
            JSONObject athlete = competitor.optJSONObject("athlete");
            if (athlete != null) {
                t.id = athlete.optString("id");
                // The name falls back to shortName, and the abbreviation falls back to the name.
                t.name = athlete.optString("displayName", athlete.optString("shortName"));
                t.abbr = athlete.optString("shortName", t.name);
                JSONObject flag = athlete.optJSONObject("flag");
                if (flag != null) { t.flag = flag.optString("href"); t.sub = flag.optString("alt"); }
            } else {
                // Without an athlete object, an unnamed side reads "TBD".
                t.name = competitor.optString("displayName", "TBD");
                t.abbr = t.name;
            }
            t.winner = competitor.optBoolean("winner");
            JSONArray lines = competitor.optJSONArray("linescores");
            String[] sets = new String[lines == null ? 0 : lines.length()];
            for (int s = 0; s < sets.length; s++) {
                JSONObject line = lines.optJSONObject(s);
                String value = num(line.opt("value"));
                // A set value of 7 with tiebreak 5 becomes "7(5)". num turns 6.0 into "6".
                if (line.has("tiebreak")) value += "(" + num(line.opt("tiebreak")) + ")";
                sets[s] = value;
            }
            if (c == 0) m.setsA = sets; else m.setsB = sets;
            // score shows only the latest set; sets {"6","3","7(5)"} give "7(5)", and no sets give
            // "".
            t.score = sets.length > 0 ? sets[sets.length - 1] : "";
        }
        // Returns null only when both names are empty. A "TBD" side keeps the match.
        if (m.a.name.length() == 0 && m.b.name.length() == 0) return null;
        return m;
    }

    // ── scoreboard parsing and match details ────────────────────────────────────

    private static Match scoreboardEvent(JSONObject event, int sport, String path, String league) {
        // Only the first competition of an event is read.
        JSONArray competitions = event.optJSONArray("competitions");
        if (competitions == null || competitions.length() == 0) return null;
        JSONObject comp = competitions.optJSONObject(0);
        JSONArray competitors = comp.optJSONArray("competitors");
        if (competitors == null || competitors.length() < 2) return null;
        Match m = new Match();
        m.sport = sport;
        m.path = path;
        m.league = league;
        m.id = event.optString("id");
        m.date = parseDate(event.optString("date"));
        // Event-level status wins, and the competition's status is used only when the event has
        // none.
        status(m, event.optJSONObject("status") != null ? event.optJSONObject("status") : comp.optJSONObject("status"));
        JSONObject venue = comp.optJSONObject("venue");
        if (venue != null) m.venue = venue.optString("fullName");
        m.note = firstNote(comp);
        // Falls back to the event description when the competition has no note.
        if (m.note.length() == 0) m.note = event.optString("description", "");
        // For cricket, round takes the competition description first, then the event's.
        if (sport == CRICKET) m.round = comp.optString("description", event.optString("description", ""));
        JSONObject home = competitors.optJSONObject(0), away = competitors.optJSONObject(1);
        // Swaps only when both flags confirm the feed listed away before home, so side a is the
        // home team. Cricket keeps feed order.
        if (sport != CRICKET && "away".equals(home.optString("homeAway")) && "home".equals(away.optString("homeAway"))) {
            JSONObject swap = home; home = away; away = swap;   // home side first, except in cricket
        }
        team(m.a, home, sport);
        team(m.b, away, sport);
        return m;
    }

    private static void team(Team t, JSONObject c, int sport) {
        JSONObject team = c.optJSONObject("team");
        if (team != null) {
            t.id = team.optString("id");
            // The display name falls back to name, the abbreviation to the name, and an empty logo
            // below to the first entry in logos.
            t.name = team.optString("displayName", team.optString("name"));
            t.abbr = team.optString("abbreviation", t.name);
            t.logo = team.optString("logo");
            if (t.logo.length() == 0) {
                JSONArray logos = team.optJSONArray("logos");
                if (logos != null && logos.length() > 0) t.logo = logos.optJSONObject(0).optString("href");
            }
        }
        t.winner = c.optBoolean("winner");
        // the score is either an object with a displayValue or a plain value
        Object score = c.opt("score");
        // An object score yields its displayValue, a missing one yields "", and anything else is
        // stringified.
        t.score = score instanceof JSONObject ? ((JSONObject) score).optString("displayValue")
                : (score == null ? "" : String.valueOf(score));
        if (sport == CRICKET) {
            // build the score from the innings lines, e.g. "245/6 & 120"
            JSONArray lines = c.optJSONArray("linescores");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; lines != null && i < lines.length(); i++) {
                JSONObject ln = lines.optJSONObject(i);
                if (ln == null) continue;
                String runs = num(ln.opt("runs"));
                String wk = num(ln.opt("wickets"));
                String ov = num(ln.opt("overs"));
                // An innings is empty when runs, overs and wickets are each missing or "0". Such
                // innings are skipped so that one not yet batted adds nothing.
                boolean empty = (runs.length() == 0 || runs.equals("0"))
                        && (ov.length() == 0 || ov.equals("0"))
                        && (wk.length() == 0 || wk.equals("0"));
                if (runs.length() == 0 || empty) continue;
                if (sb.length() > 0) sb.append(" & ");
                sb.append(runs);
                // "10" wickets are omitted, so all out shows runs only. Innings (245, 6, 50) and
                // (120, 10, 35.2) give "245/6 & 120", with sub "35.2 ov".
                if (wk.length() > 0 && !wk.equals("10")) sb.append('/').append(wk);
                // the last innings with overs sets the overs line
                if (ov.length() > 0 && !ov.equals("0")) t.sub = ov + " ov";
            }
            // The generic score is replaced only when at least one innings contributed.
            if (sb.length() > 0) t.score = sb.toString();
            // drop leading innings that read as 0/0
            while (t.score.startsWith("0/0 & ")) t.score = t.score.substring(6);
        }
    }

    private static void status(Match m, JSONObject status) {
        // With no status object, the Match keeps its defaults: state "pre" and an empty detail.
        if (status == null) return;
        JSONObject type = status.optJSONObject("type");
        if (type != null) {
            // Prefers shortDetail, then detail. summary below fills detail only if it is still
            // empty.
            m.state = type.optString("state", "pre");
            m.detail = type.optString("shortDetail", type.optString("detail", ""));
        }
        String summary = status.optString("summary", "");
        if (summary.length() > 0 && m.detail.length() == 0) m.detail = summary;
    }

    /** Text (or headline) of the first note, or an empty string. */
    private static String firstNote(JSONObject source) {
        // Returns "" for missing or empty notes or a non-object first entry; the text falls back
        // to headline.
        JSONArray notes = source.optJSONArray("notes");
        if (notes == null || notes.length() <= 0) return "";
        JSONObject note = notes.optJSONObject(0);
        return note != null ? note.optString("text", note.optString("headline", "")) : "";
    }

    public Detail detail(final Match m) {
        // The path prefix keeps equal event ids from different leagues apart.
        final String key = m.path + "#" + m.id;
        final Detail out;
        synchronized (details) {
            Detail d = details.get(key);
            // transient failures must be retryable, and live detail must refresh as play changes
            if (d != null && (d.loaded || !d.failed)
                    && (!m.live() || !d.loaded
                        || System.currentTimeMillis() - stamp(key) <= 45000)) return d;
            // The same object is reused on refetch, so callers already holding it see the new
            // content when it lands.
            out = d != null ? d : new Detail();
            details.put(key, out);
            stamps.put(key, System.currentTimeMillis());
        }
        // If the pool has shut down, the rejection is swallowed and out is returned unfilled.
        try { fetch.execute(new Runnable() { @Override public void run() { loadDetail(m, out); } }); }
        catch (Exception ignore) {}
        return out;
    }

    private long stamp(String key) {
        Long value = stamps.get(key);
        return value == null ? 0 : value;
    }

    private void loadDetail(Match m, Detail out) {
        try {
            // Everything is parsed into a scratch Detail first, so a parse exception leaves out
            // untouched.
            Detail d = new Detail();
            if (m.sport == TENNIS) {
                // Tennis needs no network call, yet its Detail still ends up loaded.
                d.note = m.note;   // tennis has no summary fetch
            } else {
                JSONObject sum = new JSONObject(get(SITE + m.path + "/summary?event=" + m.id));
                if (m.sport == CRICKET) cricketDetail(sum, d);
                else if (m.sport == FOOTBALL) footballDetail(sum, d);
                else basketballDetail(sum, d);
                // The match's own note is the fallback when the summary gave none.
                if (d.note.length() == 0) d.note = m.note;
            }
            synchronized (out) {            // swap content in so a half-built detail never paints
                out.squads.clear(); out.squads.addAll(d.squads);
                out.tables.clear(); out.tables.addAll(d.tables);
                out.events.clear(); out.events.addAll(d.events);
                out.teamStats.clear(); out.teamStats.addAll(d.teamStats);
                out.note = d.note;
                // loaded is set last within the block, and failed is cleared so that an earlier
                // failure does not linger.
                out.loaded = true;
                out.failed = false;
            }
        } catch (Exception e) {
            Log.w("Sports", "detail " + m.id + ": " + e);
            // A later failure leaves the earlier content and the loaded flag in place, so a live
            // match whose refetch fails keeps its last data.
            out.failed = true;
        }
        // Runs after success and failure alike.
        poke();
    }

    private static void cricketDetail(JSONObject sum, Detail d) {
        JSONArray notes = sum.optJSONArray("notes");
        // Takes the first non-empty note. Series notes do not stop the scan, so [series "X",
        // result "Y"] ends with "Y", while a first non-series note ends it at once.
        if (notes != null) for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.optJSONObject(i);
            if (n == null || n.optString("text").length() <= 0) continue;
            d.note = n.optString("text");
            if (!"seriesnote".equals(n.optString("type"))) break;
        }
        JSONArray rosters = sum.optJSONArray("rosters");
        // One Squad per roster entry, always marked loaded. Batting and bowling tables are added
        // only when they have rows.
        for (int i = 0; rosters != null && i < rosters.length(); i++) {
            JSONObject r = rosters.optJSONObject(i);
            Squad sq = new Squad();
            sq.team = new Team();
            JSONObject team = r.optJSONObject("team");
            if (team != null) {
                sq.team.id = team.optString("id");
                sq.team.name = team.optString("displayName");
                sq.team.abbr = team.optString("abbreviation", sq.team.name);
            }
            sq.team.winner = r.optBoolean("winner");
            Table bat = new Table(), bowl = new Table();
            bat.title = sq.team.name + " batting";
            bat.cols = new String[]{"Batter", "R", "B", "4s", "6s", "SR"};
            bowl.title = sq.team.name + " bowling";
            bowl.cols = new String[]{"Bowler", "O", "M", "R", "W", "Econ"};

            JSONArray roster = r.optJSONArray("roster");
            for (int p = 0; roster != null && p < roster.length(); p++) {
                JSONObject pl = roster.optJSONObject(p);
                Player player = new Player();
                JSONObject athlete = pl.optJSONObject("athlete");
                if (athlete != null) {
                    player.id = athlete.optString("id");
                    player.name = athlete.optString("displayName", athlete.optString("fullName"));
                    JSONObject headshot = athlete.optJSONObject("headshot");
                    if (headshot != null) player.headshot = headshot.optString("href");
                    // The first entry of the athlete's style array supplies country, through its
                    // description.
                    JSONArray countries = athlete.optJSONArray("style");
                    if (countries != null && countries.length() > 0) {
                        JSONObject country = countries.optJSONObject(0);
                        if (country != null) player.country = country.optString("description");
                    }
                }
                JSONObject pos = pl.optJSONObject("position");
                if (pos != null) player.pos = pos.optString("name", pos.optString("abbreviation"));
                player.captain = pl.optBoolean("captain");
                player.keeper = pl.optBoolean("keeper");
                // starter defaults to true when absent, unlike football and basketball.
                player.starter = pl.optBoolean("starter", true);

                // per-innings figures are nested one level down in the player's linescores
                JSONArray flat = pl.optJSONArray("linescores");
                // Figures sit two levels down: outer segments, then innings. stats() flattens each
                // innings' categories into a name-to-value map.
                for (int seg = 0; flat != null && seg < flat.length(); seg++) {
                    JSONObject s = flat.optJSONObject(seg);
                    JSONArray splits = s == null ? null : s.optJSONArray("linescores");
                    for (int inn = 0; splits != null && inn < splits.length(); inn++) {
                        JSONObject line = splits.optJSONObject(inn);
                        JSONObject st = line == null ? null : line.optJSONObject("statistics");
                        Map<String, String> m = stats(st);
                        // A batting row needs ballsFaced present and not "0", which excludes
                        // players who did not bat. Runs and Balls are overwritten per innings, so
                        // the last innings wins.
                        if (m.containsKey("ballsFaced") && !"0".equals(m.get("ballsFaced"))) {
                            bat.rows.add(new String[]{player.name, statOrDash(m, "runs"), statOrDash(m, "ballsFaced"),
                                    statOrDash(m, "fours"), statOrDash(m, "sixes"), statOrDash(m, "strikeRate")});
                            player.stats.put("Runs", statOrDash(m, "runs"));
                            player.stats.put("Balls", statOrDash(m, "ballsFaced"));
                        }
                        // A bowling row needs overs and conceded present and overs not "0".
                        if (m.containsKey("overs") && m.containsKey("conceded") && !"0".equals(m.get("overs"))) {
                            bowl.rows.add(new String[]{player.name, statOrDash(m, "overs"), statOrDash(m, "maidens"),
                                    statOrDash(m, "conceded"), statOrDash(m, "wickets"), statOrDash(m, "economyRate")});
                            player.stats.put("Wickets", statOrDash(m, "wickets"));
                            player.stats.put("Overs", statOrDash(m, "overs"));
                        }
                    }
                }
                sq.players.add(player);
            }
            sq.loaded = true;
            d.squads.add(sq);
            if (!bat.rows.isEmpty()) d.tables.add(bat);
            if (!bowl.rows.isEmpty()) d.tables.add(bowl);
        }
    }

    private static void footballDetail(JSONObject sum, Detail d) {
        JSONArray rosters = sum.optJSONArray("rosters");
        for (int i = 0; rosters != null && i < rosters.length(); i++) {
            JSONObject r = rosters.optJSONObject(i);
            JSONArray roster = r.optJSONArray("roster");
            // Rosters without a roster array produce no Squad at all.
            if (roster == null) continue;
            Squad sq = new Squad();
            sq.team = new Team();
            JSONObject team = r.optJSONObject("team");
            if (team != null) {
                sq.team.id = team.optString("id");
                sq.team.name = team.optString("displayName");
                sq.team.abbr = team.optString("abbreviation", sq.team.name);
            }
            Table stats = new Table();
            stats.title = sq.team.name;
            stats.cols = new String[]{"Player", "G", "A", "Sh", "SoT", "YC", "RC"};
            for (int p = 0; p < roster.length(); p++) {
                JSONObject pl = roster.optJSONObject(p);
                Player player = new Player();
                JSONObject athlete = pl.optJSONObject("athlete");
                if (athlete != null) {
                    player.id = athlete.optString("id");
                    player.name = athlete.optString("displayName");
                }
                player.jersey = pl.optString("jersey", "");
                // Defaults to false here.
                player.starter = pl.optBoolean("starter");
                JSONObject pos = pl.optJSONObject("position");
                if (pos != null) player.pos = pos.optString("abbreviation", pos.optString("name"));
                JSONArray plStats = pl.optJSONArray("stats");
                Map<String, String> m = new HashMap<>();
                for (int k = 0; plStats != null && k < plStats.length(); k++) {
                    JSONObject st = plStats.optJSONObject(k);
                    // Prefers displayValue, then num of the raw value. Later stats with the same
                    // name overwrite earlier ones.
                    if (st != null) m.put(st.optString("name"), st.optString("displayValue", num(st.opt("value"))));
                }
                // && binds tighter than ||, so a row is added for starters or for players whose
                // appearances is present and not "0". statOrDash would give "-" for a missing key,
                // so containsKey is what excludes those. A substitute with appearances "1" gets a
                // row.
                if (player.starter || !"0".equals(statOrDash(m, "appearances")) && m.containsKey("appearances"))
                    stats.rows.add(new String[]{player.name, statOrDash(m, "totalGoals"), statOrDash(m, "goalAssists"),
                            statOrDash(m, "totalShots"), statOrDash(m, "shotsOnTarget"),
                            statOrDash(m, "yellowCards"), statOrDash(m, "redCards")});
                // Raw stat names are copied as they are, without PRETTY relabelling.
                for (Map.Entry<String, String> kv : m.entrySet()) player.stats.put(kv.getKey(), kv.getValue());
                sq.players.add(player);
            }
            sq.loaded = true;
            d.squads.add(sq);
            if (!stats.rows.isEmpty()) d.tables.add(stats);
        }
        JSONArray keyEvents = sum.optJSONArray("keyEvents");
        for (int i = 0; keyEvents != null && i < keyEvents.length(); i++) {
            JSONObject e = keyEvents.optJSONObject(i);
            if (e == null) continue;
            // The clock falls back to "" and the text to the event type's text. Events without
            // text are dropped.
            String clock = e.optJSONObject("clock") != null ? e.optJSONObject("clock").optString("displayValue") : "";
            String text = e.optString("text", e.optJSONObject("type") != null
                    ? e.optJSONObject("type").optString("text") : "");
            if (text.length() > 0) d.events.add(new String[]{clock, text});
        }
        teamStats(sum, d);
    }

    private static void basketballDetail(JSONObject sum, Detail d) {
        JSONArray groups = sum.optJSONObject("boxscore") == null ? null
                : sum.optJSONObject("boxscore").optJSONArray("players");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            Squad sq = new Squad();
            sq.team = new Team();
            JSONObject team = g.optJSONObject("team");
            if (team != null) {
                sq.team.id = team.optString("id");
                sq.team.name = team.optString("displayName");
                sq.team.abbr = team.optString("abbreviation", sq.team.name);
            }
            JSONArray sections = g.optJSONArray("statistics");
            // Only the first statistics section is used. A group without one is skipped before any
            // Squad is added.
            JSONObject seg = sections == null || sections.length() == 0 ? null : sections.optJSONObject(0);
            if (seg == null) continue;
            JSONArray labels = seg.optJSONArray("labels");
            // keep the columns that matter and map them by label, not index
            String[] wanted = {"MIN", "PTS", "REB", "AST", "STL", "BLK", "FG", "3PT", "TO"};
            ArrayList<Integer> idx = new ArrayList<>();
            ArrayList<String> cols = new ArrayList<>();
            cols.add("Player");
            // The outer loop runs over wanted, so columns follow wanted's order, and labels absent
            // from the feed simply drop out. idx keeps each kept label's original position for
            // reading values.
            for (String w : wanted) for (int j = 0; labels != null && j < labels.length(); j++)
                if (w.equals(labels.optString(j))) { idx.add(j); cols.add(w); }
            Table stats = new Table();
            stats.title = sq.team.name;
            stats.cols = cols.toArray(new String[0]);
            JSONArray athletes = seg.optJSONArray("athletes");
            for (int p = 0; athletes != null && p < athletes.length(); p++) {
                JSONObject a = athletes.optJSONObject(p);
                Player player = new Player();
                JSONObject athlete = a.optJSONObject("athlete");
                if (athlete != null) {
                    player.id = athlete.optString("id");
                    player.name = athlete.optString("displayName");
                    player.jersey = athlete.optString("jersey", "");
                    JSONObject pos = athlete.optJSONObject("position");
                    if (pos != null) player.pos = pos.optString("abbreviation");
                    JSONObject headshot = athlete.optJSONObject("headshot");
                    if (headshot != null) player.headshot = headshot.optString("href");
                }
                player.starter = a.optBoolean("starter");
                JSONArray values = a.optJSONArray("stats");
                String[] row = new String[cols.size()];
                row[0] = player.name;
                for (int c = 0; c < idx.size(); c++) {
                    // optString with "" covers a stats array shorter than the labels.
                    String v = values == null ? "" : values.optString(idx.get(c), "");
                    row[c + 1] = v;
                    player.stats.put(cols.get(c + 1), v);
                }
                // A player with an empty or missing stats array is listed in the squad but gets no
                // table row.
                if (values != null && values.length() > 0) stats.rows.add(row);
                sq.players.add(player);
            }
            sq.loaded = true;
            d.squads.add(sq);
            if (!stats.rows.isEmpty()) d.tables.add(stats);
        }
        teamStats(sum, d);
    }

    /** Up to 14 team stats, home column then away. */
    private static void teamStats(JSONObject sum, Detail d) {
        JSONArray teams = sum.optJSONObject("boxscore") == null ? null
                : sum.optJSONObject("boxscore").optJSONArray("teams");
        // Fewer than two teams means no team stats.
        if (teams == null || teams.length() < 2) return;
        JSONArray homeStats = teams.optJSONObject(0).optJSONArray("statistics");
        JSONArray awayStats = teams.optJSONObject(1).optJSONArray("statistics");
        // Swaps only when both flags confirm the away side came first, keeping the home column
        // first.
        if ("away".equals(teams.optJSONObject(0).optString("homeAway"))
                && "home".equals(teams.optJSONObject(1).optString("homeAway"))) {
            JSONArray swap = homeStats; homeStats = awayStats; awayStats = swap;
        }
        // Stops at the shorter array or at 14 rows, whichever comes first. Rows are paired by
        // index, not by name.
        for (int i = 0; homeStats != null && awayStats != null
                && i < homeStats.length() && i < awayStats.length() && d.teamStats.size() < 14; i++) {
            JSONObject h = homeStats.optJSONObject(i), a = awayStats.optJSONObject(i);
            if (h == null || a == null) continue;
            // prefer the label, fall back to the internal name
            String label = h.optString("label", h.optString("name"));
            // Skips unlabelled stats and "Goal Difference".
            if (label.length() == 0 || label.equals("Goal Difference")) continue;
            d.teamStats.add(new String[]{label, h.optString("displayValue"), a.optString("displayValue")});
        }
    }

    // ── squads ──────────────────────────────────────────────────────────────────

    public Squad squad(final Match m, final Team t) {
        // Keyed by league path and team id, so the same team id under another league is cached
        // separately.
        final String key = m.path + "@" + t.id;
        final Squad out;
        synchronized (squads) {
            Squad s = squads.get(key);
            // A cached squad is returned while loaded or in flight. A failed one is replaced by a
            // fresh object and refetched.
            if (s != null && !s.failed) return s;
            out = new Squad();
            out.team = t;
            squads.put(key, out);
        }
        // Cricket, tennis and teams without an id skip the roster request and copy players from
        // the match Detail instead.
        if (m.sport == CRICKET || m.sport == TENNIS || t.id.length() == 0) {
            // no roster fetch for these — fall back to whatever the match summary holds
            final Detail d = detail(m);
            if (d.loaded) for (Squad s : d.squads)
                if (s.team != null && t.id.equals(s.team.id)) out.players.addAll(s.players);
            out.loaded = d.loaded;
            out.failed = d.failed;
            if (!d.loaded) synchronized (squads) { squads.remove(key); }   // allow a retry
            return out;
        }
        try { fetch.execute(new Runnable() { @Override public void run() {
            try {
                JSONObject roster = new JSONObject(get(SITE + m.path + "/teams/" + t.id + "/roster"));
                ArrayList<Player> list = new ArrayList<>();
                JSONArray athletes = roster.optJSONArray("athletes");
                for (int i = 0; athletes != null && i < athletes.length(); i++) {
                    JSONObject e = athletes.optJSONObject(i);
                    if (e == null) continue;
                    // Entries carrying items are groups whose players sit inside items. Other
                    // entries are players themselves.
                    if (e.has("items")) {           // grouped entries carry their players in items
                        JSONArray items = e.optJSONArray("items");
                        for (int j = 0; items != null && j < items.length(); j++)
                            list.add(rosterPlayer(items.optJSONObject(j)));
                    } else list.add(rosterPlayer(e));
                }
                // Publishes the list and sets loaded under out's lock, in one step.
                synchronized (out) { out.players.clear(); out.players.addAll(list); out.loaded = true; }
            } catch (Exception e) {
                Log.w("Sports", "squad " + t.name + ": " + e);
                // A failed squad is replaced with a new one on the next squad() call.
                out.failed = true;
            }
            poke();
        }});
        } catch (Exception ignore) {}
        return out;
    }

    private static Player rosterPlayer(JSONObject a) {
        Player p = new Player();
        // A null entry yields an empty Player, so the list never holds null.
        if (a == null) return p;
        p.id = a.optString("id");
        p.name = a.optString("displayName", a.optString("fullName"));
        p.jersey = a.optString("jersey", "");
        JSONObject pos = a.optJSONObject("position");
        if (pos != null) p.pos = pos.optString("abbreviation", pos.optString("name"));
        // Age is filled only when the key exists; optInt gives 0 for a non-numeric value.
        p.age = a.has("age") ? String.valueOf(a.optInt("age")) : "";
        p.country = a.optString("citizenship", "");
        JSONObject headshot = a.optJSONObject("headshot");
        if (headshot != null) p.headshot = headshot.optString("href");
        // keep only the stats that have a pretty label
        JSONObject ss = a.optJSONObject("statistics");
        JSONObject split = ss == null ? null : ss.optJSONObject("splits");
        JSONArray cats = split == null ? null : split.optJSONArray("categories");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONArray st = cats.optJSONObject(i) == null ? null : cats.optJSONObject(i).optJSONArray("stats");
            for (int j = 0; st != null && j < st.length(); j++) {
                JSONObject s = st.optJSONObject(j);
                if (s == null) continue;
                // Only stats named in PRETTY survive, stored under their label, e.g. "totalGoals"
                // becomes "Goals".
                String key = PRETTY.get(s.optString("name"));
                if (key != null) p.stats.put(key, s.optString("displayValue", num(s.opt("value"))));
            }
        }
        return p;
    }

    // ── helpers ─────────────────────────────────────────────────────────────────

    private static Map<String, String> stats(JSONObject sec) {
        // Flattens every category's stats into one map. A later stat with the same name overwrites
        // an earlier one.
        HashMap<String, String> m = new HashMap<>();
        if (sec == null) return m;
        JSONArray cats = sec.optJSONArray("categories");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONArray st = cats.optJSONObject(i) == null ? null : cats.optJSONObject(i).optJSONArray("stats");
            for (int j = 0; st != null && j < st.length(); j++) {
                JSONObject s = st.optJSONObject(j);
                if (s != null) m.put(s.optString("name"), s.optString("displayValue", num(s.opt("value"))));
            }
        }
        return m;
    }

    private static String statOrDash(Map<String, String> m, String key) {
        String v = m.get(key);
        // Missing keys read as "-", which the tables show directly.
        return v == null ? "-" : v;
    }

    static String num(Object o) {
        // Null and JSON null both become "". Whole numbers lose their fraction, so 6.0 gives "6"
        // and 35.2 stays "35.2"; non-numbers are stringified.
        if (o == null || o == JSONObject.NULL) return "";
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        return String.valueOf(o);
    }

    /**
     * Patterns are tried from minute precision up to milliseconds. Each expects a literal trailing
     * Z and reads it as UTC.
     */
    private static final SimpleDateFormat[] ISO = {
            fmtUtc("yyyy-MM-dd'T'HH:mm'Z'"), fmtUtc("yyyy-MM-dd'T'HH:mm:ss'Z'"),
            fmtUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
    };

    private static SimpleDateFormat fmtUtc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static long parseDate(String s) {
        if (s == null || s.length() == 0) return 0;
        // Each shared formatter is locked while parsing, because SimpleDateFormat is not
        // thread-safe and this runs on several threads. A value like "…T18:30:00Z" fails the first
        // pattern at ":" and matches the second.
        for (SimpleDateFormat f : ISO) synchronized (f) {
            try { return f.parse(s).getTime(); } catch (Exception ignore) {}
        }
        // 0 means unknown. It also orders such matches first among those sorted soonest-first.
        return 0;
    }

    /** Plain keyless GET. Callers run off the UI thread. */
    static String get(String url) throws Exception {
        HttpURLConnection hc = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and read limits keep a stalled request from holding a scheduler or pool
            // thread indefinitely.
            hc.setConnectTimeout(9000);
            hc.setReadTimeout(15000);
            hc.setRequestProperty("User-Agent", "LORMEVO-Sports/1.0 (personal)");
            int code = hc.getResponseCode();
            // An error status becomes an exception, so callers treat it like a network failure.
            if (code >= 400) throw new Exception("HTTP " + code);
            InputStream in = hc.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                byte[] c = new byte[16384]; int n;
                while ((n = in.read(c)) > 0) buf.write(c, 0, n);
            } finally { in.close(); }
            // Decoded as UTF-8 whatever charset the response declares.
            return buf.toString("UTF-8");
        } finally { hc.disconnect(); }
    }
}
