/*
 * Draws a canvas sports screen from the per-sport match lists, details and squads that the espn
 * object holds. drawTab picks one of four surfaces from the open and full fields: the tab's match
 * list, a match detail with a segment bar, a tennis scorecard, or a team's full squad. openMatch,
 * openFull, closeDetail and closeFull move between them, and back() unwinds them in the reverse
 * order. Anything costly is computed off the paint path and cached: list rows per tab, texts for
 * the open match, event heights, column widths and squad tiles. Each cache is rebuilt when the
 * list or detail object it came from is replaced, when its count or width changes, or when the
 * local day changes. dataChanged bumps a sequence number that the retry buttons compare against,
 * and it schedules a redraw.
 */
package ae.lormevo.sports;

import ae.lormevo.mobile.PhoneUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Touch sports screen: a per-sport list of live matches, favourite teams,
 *  upcoming fixtures grouped by day and results, two columns on wide
 *  screens. Opening a match shows a score header, a sticky segment bar
 *  (summary / line-ups / player stats) and match info; tennis shows one
 *  scorecard with a column per set. A team's full squad opens from the
 *  line-ups as player cards with stat chips. */
public class PhoneView extends PhoneUI {

    private static final String TITLE = "Sports";
    /**
     * The tab index is also the sport index. It indexes espn.lists, espn.status and espn.loaded,
     * and Match.sport indexes SEGS. Every per-tab array below therefore has four slots.
     */
    private static final String[] TABS = Espn.SPORTS;
    /**
     * One icon name per tab, in tab order. listState reuses the tab's entry as the icon of its
     * empty-list card.
     */
    private static final String[] ICONS =
            {"trophy", "globe", "star", "flag"};
    /**
     * Opaque red used for the pulsing dot, the status strip of a live card, the live count and
     * live status texts.
     */
    private static final int LIVE = 0xFFFF4D4D;
    /** Dark ink on the accent colour. */
    private static final int ON_ACCENT = 0xFF0A0A0A;
    private static final float CARD_H = 92; // dp, one match card
    private static final float GAP = 10; // dp, between cards
    /**
     * Segment labels indexed by open.sport; the three columns line up with seg values 0, 1 and 2,
     * which drawDetail maps to summary, lineups and stats. Only the first sport names its middle
     * segment "Squads".
     */
    private static final String[][] SEGS = {
            {"Summary", "Squads", "Player stats"},
            {"Summary", "Line-ups", "Player stats"},
            {"Summary", "Line-ups", "Player stats"},
            {"Summary", "Line-ups", "Player stats"}};

    /**
     * The data source: match lists, load status and loaded flags per sport, plus detail(), squad()
     * and reload() requests.
     */
    private final Espn espn;
    /**
     * Incremented by dataChanged, which uses postInvalidate and so can run off the drawing thread.
     * Being volatile, the increment becomes visible to stateCard, which compares it with retrySeq.
     */
    private volatile int changeSeq;
    // Per tab: cached rows + the data version they came from.
    private final ArrayList<Row>[] rows = new ArrayList[4];
    /**
     * Compared by reference in ensureRows. A new list object from espn triggers a rebuild, while
     * the same object reference is treated as unchanged.
     */
    private final List<Espn.Match>[] rowsFrom = new List[4];
    // The local day the rows were built on; day labels go stale at midnight.
    private final long[] rowsDay = new long[4];
    /**
     * The list subtitle per tab, set by ensureRows. It is null while the list is empty, so
     * subtitle() falls back to the status text.
     */
    private final String[] listSub = new String[4];
    /**
     * subStatus holds the status string that subFor was last built from. Because the check is by
     * reference, a new status string object rebuilds the text.
     */
    private final String[] subStatus = new String[4];
    private final String[] subFor = new String[4];
    /**
     * The time of the last detail request, read by drawDetail's 45-second refetch of a live match.
     */
    private long detCall;
    /** The changeSeq at the last retry press: while no data change has
     *  arrived since, the retry button shows as busy. */
    private int retrySeq = -1;
    /**
     * The detail of the open match. It stays null for tennis, and drawDetail then stops after the
     * segment bar.
     */
    private Espn.Detail det;
    private Espn.Squad full; // the open full-squad page, null when closed
    private Espn.Match open;
    private Row openRow; // the open match's texts, built off the paint path
    private String openTitle; // "A v B" for the header
    private String openSub; // "League · round" for the header
    private String[][] info; // match info rows
    private List<Espn.Match> openFrom; // the list the open match came from
    private int seg; // selected match segment
    private long fullCall; // last squad call, for the polling throttle
    private String fullSub; // subtitle of the full-squad page
    /**
     * listScroll is saved by openMatch and restored by closeDetail, and detailScroll does the same
     * for the full-squad page. segY is the bar's drawn top this frame. segOffset is the scroll
     * value that parks the bar just under the top edge.
     */
    private float listScroll, detailScroll, segY, segOffset;
    private final Runnable absorb = new Runnable() { // swallows taps on the sticky bar
        public void run() {}
    };
    private String noteFor; private float noteW, noteH; // wrapH cache
    private Espn.Team fullTeam;
    /**
     * Retry actions per tab, built once in the constructor so the list's empty and error cards
     * allocate nothing per frame.
     */
    private final Runnable[] retryList = new Runnable[4];
    private final Runnable[] segRun = new Runnable[3]; // segment picks
    private final Runnable[] fullRun = new Runnable[2]; // "Full squad" buttons
    /**
     * Created in the constructor because they are final. Each reads open and fullTeam when tapped,
     * not when it is built.
     */
    private final Runnable retryDetail, retryFull;
    private final Espn.Team[] btnTeam = new Espn.Team[2]; // per-frame squad buttons
    /**
     * evH holds the drawn height of each event and evK its marker kind. evN starts at -1, so the
     * first timeline call always builds them.
     */
    private Espn.Detail evFor; private float evW; private float[] evH = {}; private int evN = -1; private int[] evK = {}; // timeline
    /**
     * Set-number labels for the tennis scorecard. There are seven, matching the cap of seven set
     * columns in makeRow.
     */
    private static final String[] SET_NO =
            {"1", "2", "3", "4", "5", "6", "7"};
    private Espn.Detail colFor; // the detail the column widths belong to
    /**
     * Keyed by object identity, so two tables with equal content keep separate widths. stats()
     * clears the map when a different detail object arrives.
     */
    private final Map<Espn.Table, float[]> colW
            = new IdentityHashMap<>(); // table -> column widths
    /**
     * table() caps its column count at this length. Columns past the 32nd of a table are never
     * considered.
     */
    private final boolean[] colOn = new boolean[32]; // columns shown in the current table
    // Full team screen: player tiles with stat chips, built once per squad.
    private Espn.Squad fullFor; private int fullN = -1;
    /**
     * fSub, fInit and fChips are parallel lists indexed by player position: the subtitle line, the
     * avatar initials, and the flat caption/value pairs of the stat chips.
     */
    private final ArrayList<String> fSub = new ArrayList<>();
    private final ArrayList<String> fInit = new ArrayList<>();
    private final ArrayList<String[]> fChips = new ArrayList<>();
    /**
     * Replaced in ensureRows when the local day changes and the default zone has a different ID.
     * formats() then rebinds both formatters to it.
     */
    private TimeZone tz = TimeZone.getDefault();
    private SimpleDateFormat fTime;
    private SimpleDateFormat fDay;
    /**
     * Reused so formatting allocates no Date. time() and dayLabel() set it just before each format
     * call.
     */
    private final Date date = new Date(); // scratch
    /** Builds the time and day formats from the current locale, the 12/24h
     *  preference and the time zone. */
    private void formats() {
        // The pattern follows the device's 12/24-hour setting. In an English locale, 13:05 becomes
        // "13:05" with the 24-hour setting and "1:05 PM" without it.
        String pat = DateFormat.is24HourFormat(getContext())
                ? "HH:mm" : "h:mm a";
        fTime = new SimpleDateFormat(pat, Locale.getDefault());
        // Weekday, day of month and short month name, used for days beyond yesterday, today and
        // tomorrow.
        fDay = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        // Both formatters use the same zone as dayOf, so the printed time and the day label agree
        // with the day grouping.
        fTime.setTimeZone(tz);
        fDay.setTimeZone(tz);
    }
    /**
     * liveVisible is cleared at the start of each drawTab and set by liveDot. frameMs keeps
     * animating only when a dot was actually painted in the last frame.
     */
    private boolean running = true, liveVisible; // visibility-gated animation

    /**
     * Builds every Runnable that the draw path hands to tap and button once, here. Frames
     * therefore create no closures except the one per row made in makeRow. wake goes straight to
     * the superclass.
     */
    public PhoneView(Context ctx, Espn espn, int wake) {
        super(ctx, TITLE, wake);
        this.espn = espn;
        // Without a medium face, fall back to the regular one.
        if (M == Typeface.DEFAULT && R != Typeface.DEFAULT) M = R;
        formats();
        for (int i = 0; i < 4; i++) {
            final int sid = i;
            // Records changeSeq first: stateCard shows the button as busy while no dataChanged has
            // arrived since this press. It then asks espn to reload that sport.
            retryList[i] = new Runnable() { public void run() {
                retrySeq = changeSeq; espn.reload(sid); invalidate(); } };
        }
        for (int i = 0; i < 3; i++) {
            final int index = i;
            segRun[i] = new Runnable() { public void run() { setSeg(index); } };
        }
        for (int i = 0; i < 2; i++) {
            final int index = i;
            // btnTeam is read when tapped, not when built. lineups and teamBlock refill it every
            // frame, and a slot left null makes the tap do nothing.
            fullRun[i] = new Runnable() { public void run() {
                if (btnTeam[index] != null) openFull(btnTeam[index]); } };
        }
        // Does nothing once no match is open. Otherwise it marks the button busy, replaces det
        // with a fresh request and restarts the 45-second refetch timer.
        retryDetail = new Runnable() { public void run() {
            if (open != null) {
                retrySeq = changeSeq;
                det = espn.detail(open);
                detCall = now(); invalidate();
            } } };
        // Requests the squad again for the open match and team. fullCall restarts the one-second
        // poll of drawFull.
        retryFull = new Runnable() { public void run() {
            if (open != null && fullTeam != null) {
                full = espn.squad(open, fullTeam);
                fullCall = now(); invalidate();
            } } };
    }

    /**
     * Called on new data. The counter ends the busy state of any retry button, and postInvalidate
     * schedules a redraw from whichever thread delivers the change.
     */
    public void dataChanged() {
        changeSeq++; postInvalidate();
    }

    /**
     * With running false, frameMs returns 0 even while live dots are on screen, so the pulse
     * animation stops.
     */
    public void resume() { running = true; invalidate(); }
    public void pause() { running = false; } // pulse stops when
    // unobserved

    private static long now() { return System.currentTimeMillis(); }

    // ================================= list =================================

    protected String[] tabs() { return open == null ? TABS : null; }
    /**
     * Returns null while a match or squad is open, so the tab bar's icons go away together with
     * its labels.
     */
    protected String[] tabIcons() { return open == null ? ICONS : null; }
    /**
     * Paints the tab icon at index it through SportIcons with the shared paint. It returns true,
     * so no other icon drawing is used.
     */
    protected boolean tabIcon(Canvas c, int it, float x, float ty,
                              float sz, int col) {
        SportIcons.draw(c, it, x, ty, sz, col, p); return true;
    }
    /**
     * 33 ms between frames only while resumed and with a live dot painted last frame; 0 otherwise.
     */
    protected int frameMs() {
        return running && liveVisible ? 33 : 0; // ~30fps pulse; idle
        // stops
    }

    /**
     * Picks the first that applies: the squad page subtitle, the open match's league line, the
     * list summary if rows exist, the sport joined with espn's status, or the bare sport name. For
     * example, a tab with one live match yields "<sport> · 1 live now".
     */
    protected String subtitle() {
        if (full != null) return fullSub;
        if (open != null) return openSub;
        int tab = this.tab;
        if (listSub[tab] != null) {
            ArrayList<Row> list = rows[tab];
            if (list != null && !list.isEmpty()) return listSub[tab];
        }
        String status = espn.status[tab];
        if (status != null && status.length() != 0) {
            if (status != subStatus[tab]) { // rebuilt only when the status changes
                subStatus[tab] = status;
                subFor[tab] = TABS[tab] + " · " + status;
            }
            return subFor[tab];
        }
        return TABS[tab];
    }

    /**
     * Unwinds one level: the squad page first, then the match detail. It returns false on the
     * list, so the caller handles the back press.
     */
    public boolean back() {
        if (full != null) { closeFull(); return true; }
        if (open != null) { closeDetail(); return true; }
        return false;
    }

    // A swipe on the match detail moves between segments; tennis has none.
    protected boolean onSwipe(int dir) {
        // Consumes every swipe while a detail or squad is open, even when the segment cannot move.
        // For a swipe with dir 1 on seg 1 the next segment is 0, and with dir -1 it is 2. Targets
        // outside 0..2 are ignored, and tennis and the squad page never change segment.
        if (open == null) return false;
        if (full == null && open.sport != Espn.TENNIS) {
            int nx = seg - dir;
            if (nx >= 0 && nx < 3) setSeg(nx);
        }
        return true;
    }

    private void openMatch(Espn.Match m) {
        if (m == null) return;
        // The list's scroll position is saved before scrollTo(0), so closeDetail can return to the
        // same spot.
        listScroll = scrollY();
        // openFrom snapshots the list reference that resolveOpen later compares. The segment
        // always resets to Summary and any squad page is dropped.
        open = m; openFrom = espn.lists[m.sport]; seg = 0; full = null;
        openRow = makeRow(m, true); // detail header always shows the date
        // Tennis never asks for a detail, so det stays null and drawTennis works from the row
        // alone.
        det = m.sport == Espn.TENNIS ? null : espn.detail(m); // tennis has no detail
        detCall = now();
        openTexts(m);
        title = openTitle; // first detail frame already names the match
        scrollTo(0);
    }

    /** The detail header's texts and match info rows, computed once per
     *  selection. Tennis uses full names and the category. */
    private void openTexts(Espn.Match m) {
        boolean tennis = m.sport == Espn.TENNIS;
        // Non-tennis titles prefer abbreviations: abbreviations "ARS" and "CHE" give "ARS v CHE".
        // An empty abbreviation falls back to the name, and tennis always shows full names.
        openTitle = (tennis || m.a.abbr.length() == 0
                ? m.a.name : m.a.abbr) + " v "
                + (tennis || m.b.abbr.length() == 0
                ? m.b.name : m.b.abbr);
        // The league alone for most sports, joined with the category for tennis and with the round
        // for cricket; join drops empty parts.
        openSub = join(m.league,
                tennis ? m.category : m.sport == Espn.CRICKET ? m.round : "");
        ArrayList<String[]> info = new ArrayList<>();
        info.add(new String[]{tennis ? "Tournament" : "Competition",
                m.league});
        if (tennis && m.category.length() > 0)
            info.add(new String[]{"Category", m.category});
        if (m.round.length() > 0) info.add(new String[]{"Round", m.round});
        // The label follows the match state, and the value reads like "Today · 19:30". Rows whose
        // field is empty are left out, so the card height varies.
        if (m.date > 0) info.add(new String[]{
                m.done() ? "Played" : m.live() ? "Started" : "Starts",
                dayLabel(m.date) + " · " + time(m.date)});
        if (m.detail.length() > 0) info.add(new String[]{"Status", m.detail});
        if (m.venue.length() > 0) info.add(new String[]{"Venue", m.venue});
        // Stored as an array because infoCard takes a String[][] and is drawn every frame.
        this.info = info.toArray(new String[0][]);
    }

    private void closeDetail() {
        // Dropping det, openRow and full together means the next openMatch rebuilds all of them
        // for the new match.
        open = null; openRow = null; det = null; full = null;
        title = TITLE;
        scrollTo(listScroll);
    }

    private void openFull(Espn.Team team) {
        if (open == null || team == null) return;
        // Saves the detail scroll so closeFull can return to the same place in the line-ups.
        detailScroll = scrollY();
        fullTeam = team; full = espn.squad(open, team); fullCall = now();
        // The team name is the page title, or its abbreviation when the name is empty.
        title = team.name.length() > 0 ? team.name : team.abbr;
        // The page subtitle reads "Match squad · " for cricket and "Full squad · " otherwise,
        // followed by the league.
        fullSub = (open.sport == Espn.CRICKET ? "Match squad · "
                : "Full squad · ") + open.league;
        scrollTo(0);
    }

    private void closeFull() {
        // Restores the match title and the detail's scroll. The detail and the selected segment
        // stay as they were.
        full = null; fullTeam = null; title = openTitle;
        scrollTo(detailScroll);
    }

    /**
     * Re-selecting the current segment is a no-op. If the view is scrolled below the bar, it
     * scrolls back so the bar sits at the top and the new segment starts in view. For example,
     * with segOffset 300 and scrollY 900 it scrolls to 300; otherwise it only redraws.
     */
    private void setSeg(int seg) {
        if (seg == this.seg) return;
        this.seg = seg;
        float y = scrollY();
        if (y > segOffset) scrollTo(segOffset);
        else invalidate();
    }

    /** When the list was re-fetched while a detail is open, rebind to the
     *  same match (same id and path) in the new list; otherwise keep the
     *  current snapshot. */
    private void resolveOpen() {
        // A list that is still the same object means nothing to rebind. Otherwise the new
        // reference is kept even when no match matches, so the search does not repeat every frame,
        // and the old snapshot stays open.
        List<Espn.Match> from = espn.lists[open.sport];
        if (from == openFrom) return;
        openFrom = from;
        for (Espn.Match m : from)
            if (m.id.equals(open.id) && m.path.equals(open.path)) {
                open = m; openRow = makeRow(m, true);
                openTexts(m);
                return;
            }
    }

    // ------------------------------ rows ------------------------------

    private long dayOf(long millis) {
        // Shifts UTC millis by the zone offset at that instant and then counts whole days.
        // floorDiv keeps negative values on the right day. With a +4 h offset, 22:00 UTC on day N
        // becomes 02:00 local and counts as day N+1.
        return Math.floorDiv(millis + tz.getOffset(millis), 86400000L);
    }

    private String time(long millis) {
        date.setTime(millis);
        return fTime.format(date);
    }

    /** Today / Tomorrow / Yesterday, else a weekday with day and month. */
    private String dayLabel(long millis) {
        // The difference in local calendar days, not in 24-hour spans: 23:50 today and 00:10
        // tomorrow differ by one, so the label reads "Tomorrow".
        long diff = dayOf(millis) - dayOf(now());
        if (diff == 0) return "Today";
        if (diff == 1) return "Tomorrow";
        if (diff == -1) return "Yesterday";
        date.setTime(millis);
        return fDay.format(date);
    }

    /**
     * Empty or null parts are dropped without a stray separator: join("League", "") gives
     * "League", and join("League", "R3") gives "League · R3".
     */
    private static String join(String a, String b) {
        if (a == null || a.length() == 0) return b == null ? "" : b;
        if (b == null || b.length() == 0) return a;
        return a + " · " + b;
    }

    /**
     * Rebuilds the tab's rows only when there are none yet, when espn hands over a different list
     * object, or when the local day has changed, since labels such as "Today" go stale at
     * midnight.
     */
    private void ensureRows(int tab) {
        List<Espn.Match> list = espn.lists[tab];
        long day = dayOf(now());
        if (rows[tab] != null && list == rowsFrom[tab]
                && day == rowsDay[tab]) return;
        // The default zone is checked only on a day change. After a switch, day is recomputed
        // under the new zone before it is stored.
        if (day != rowsDay[tab]) { // a new day: pick up a changed time zone
            TimeZone zone = TimeZone.getDefault();
            if (!zone.getID().equals(tz.getID())) {
                tz = zone;
                formats();
                day = dayOf(now());
            }
        }
        // The stamps are written before the rows are built, so this call's inputs are what the
        // next call compares against.
        rowsFrom[tab] = list; rowsDay[tab] = day;
        // Sections: live, your teams, upcoming (by day), results.
        ArrayList<Row> out = new ArrayList<>();
        // Each match lands in exactly one section, by precedence: live first, then favourite, then
        // not finished, then finished. A live favourite therefore appears under "Live now" and not
        // under "Your teams".
        int live = 0, fav = 0, up = 0, done = 0;
        for (int i = 0; i < list.size(); i++) {
            Espn.Match m = list.get(i);
            if (m.live()) live++; else if (m.fav) fav++;
            else if (!m.done()) up++; else done++;
        }
        if (live > 0) {
            out.add(section("Live now", live, true));
            for (int i = 0; i < list.size(); i++)
                if (list.get(i).live()) out.add(makeRow(list.get(i), false));
        }
        if (fav > 0) {
            out.add(section("Your teams", fav, false));
            for (int i = 0; i < list.size(); i++) {
                Espn.Match m = list.get(i);
                // Favourite rows get the date in their status, because that section mixes days.
                if (!m.live() && m.fav) out.add(makeRow(m, true));
            }
        }
        // Day headings follow the list's own order: a new heading appears whenever a match's day
        // key differs from the previous upcoming match. Undated matches share the key
        // Long.MAX_VALUE and group under "Date to be confirmed".
        if (up > 0) {
            out.add(section("Upcoming", up, false));
            long lastDay = Long.MIN_VALUE;
            for (int i = 0; i < list.size(); i++) {
                Espn.Match m = list.get(i);
                if (m.live() || m.fav || m.done()) continue;
                long d = m.date > 0 ? dayOf(m.date) : Long.MAX_VALUE;
                if (d != lastDay) {
                    Row dayRow = new Row();
                    dayRow.kind = 1;
                    dayRow.text = m.date > 0 ? dayLabel(m.date)
                            : "Date to be confirmed";
                    out.add(dayRow);
                    lastDay = d;
                }
                // Upcoming rows show only the time, since the day heading above them already names
                // the day.
                out.add(makeRow(m, false));
            }
        }
        if (done > 0) {
            out.add(section("Results", done, false));
            for (int i = 0; i < list.size(); i++) {
                Espn.Match m = list.get(i);
                if (!m.live() && !m.fav && m.done())
                    out.add(makeRow(m, true));
            }
        }
        rows[tab] = out;
        // The match count includes every section. For example, 12 matches with none live give
        // "<sport> · 12 matches", one match gives "1 match", and 2 live give "2 live now".
        listSub[tab] = list.isEmpty() ? null
                : TABS[tab] + " · " + (live > 0 ? live + " live now"
                : list.size() + (list.size() == 1 ? " match" : " matches"));
    }

    /**
     * kind 0 rows carry a title and a count; the live flag puts the pulsing dot in front of the
     * title.
     */
    private static Row section(String text, int count, boolean live) {
        Row row = new Row();
        row.kind = 0;
        row.text = text;
        row.count = String.valueOf(count);
        row.live = live;
        return row;
    }

    /**
     * Precomputes every string a card needs, so the draw path only measures and paints. The
     * Runnable captures the match so that a tap opens that exact object.
     */
    private Row makeRow(final Espn.Match m, boolean withDate) {
        Row row = new Row();
        row.kind = 2; row.m = m; row.live = m.live();
        row.open = new Runnable() {
            public void run() { openMatch(m); } };
        row.status = status(m, withDate);
        // Tennis joins league, round and category, cricket joins league and round, and other
        // sports show the league alone.
        row.league = m.sport == Espn.TENNIS ? join(join(m.league, m.round), m.category)
                : m.sport == Espn.CRICKET ? join(m.league, m.round) : m.league;
        row.initA = initials(m.a); row.initB = initials(m.b);
        // Fixtures get empty scores, so cardTeam draws no score column for them.
        boolean scored = m.live() || m.done();
        row.scoreA = scored ? m.a.score : "";
        row.scoreB = scored ? m.b.score : "";
        // A cricket side's extra line, prefixed with "· ", appears only once there is a score.
        row.subA = scored && m.sport == Espn.CRICKET && m.a.sub.length() > 0
                ? "· " + m.a.sub : "";
        row.subB = scored && m.sport == Espn.CRICKET && m.b.sub.length() > 0
                ? "· " + m.b.sub : "";
        if (m.sport == Espn.TENNIS) { // up to seven set columns
            // The number of set columns is the longer side's set count, capped at seven. The
            // shorter side is padded with "" entries, which split turns into an empty cell with
            // value -1.
            int n = Math.min(7, Math.max(m.setsA.length, m.setsB.length));
            row.mainA = new String[n]; row.mainB = new String[n];
            row.tbA = new String[n]; row.tbB = new String[n];
            row.valA = new int[n]; row.valB = new int[n];
            for (int i = 0; i < n; i++) {
                split(i < m.setsA.length ? m.setsA[i] : "",
                        row.mainA, row.tbA, row.valA, i);
                split(i < m.setsB.length ? m.setsB[i] : "",
                        row.mainB, row.tbB, row.valB, i);
            }
        }
        return row;
    }

    /** "6(5)" -> ("6", "5"); "6-4" -> ("6-4", ""). Parsed once here, not
     *  per frame. */
    private static void split(String s, String[] main, String[] tb,
                              int[] val, int i) {
        // For "7(5)": open is 1 and close is 3, giving main "7", tie-break "5" and value 7. For
        // "6" there is no bracket, giving main "6", tie-break "" and value 6. A missing ")" takes
        // the rest of the string, and a "(" in first position is treated as no bracket.
        if (s == null) s = "";
        int open = s.indexOf('('), close;
        if (open > 0) {
            close = s.indexOf(')', open);
            main[i] = s.substring(0, open);
            tb[i] = s.substring(open + 1, close > open ? close : s.length());
        } else { main[i] = s; tb[i] = ""; }
        // The -1 fallback marks a cell as not a number. The set-won checks require both sides to
        // be 0 or more, so such a cell never counts as a won set.
        val[i] = (int) num(main[i], -1);
    }

    /**
     * A live match shows its detail text or "Live". A finished one shows "Final" or its detail,
     * plus the day when dated. An undated fixture shows its detail or "Time to be confirmed".
     * Other fixtures show the time, with the day in front when withDate is set.
     */
    private String status(Espn.Match m, boolean withDate) {
        if (m.live())
            return m.detail.length() > 0 ? m.detail : "Live";
        if (m.done()) {
            String text = m.detail.length() > 0 ? m.detail : "Final";
            return m.date > 0 ? text + " · " + dayLabel(m.date) : text;
        }
        if (m.date <= 0)
            return m.detail.length() > 0 ? m.detail : "Time to be confirmed";
        return withDate ? dayLabel(m.date) + " · " + time(m.date) : time(m.date);
    }

    /** A short abbreviation as is, else initials of the name. */
    private static String initials(Espn.Team team) {
        // An abbreviation is kept if it is one to four characters long with no space or dot, such
        // as "ARS". Otherwise the initials come from the name.
        String abbr = team.abbr;
        if (abbr != null && abbr.length() > 0 && abbr.length() <= 4
                && abbr.indexOf(' ') < 0 && abbr.indexOf('.') < 0) return abbr;
        return initials(team.name);
    }

    /** First letters of the first and last word, or the first two letters
     *  of a single word. */
    private static String initials(String name) {
        // Uses the first letter of the first word and of the last word, uppercased: "Manchester
        // United FC" gives "MF". A single word gives its first two letters, so "Arsenal" gives
        // "AR", and blank names give "".
        if (name == null) return "";
        String s = name.trim();
        if (s.length() == 0) return "";
        int space = s.lastIndexOf(' ');
        if (space < 0)
            return s.substring(0, Math.min(2, s.length())).toUpperCase(Locale.US);
        return ("" + s.charAt(0) + s.charAt(space + 1)).toUpperCase(Locale.US);
    }

    /** Leading number of a text ("54%", "1,204", "7.2 ov"), ignoring
     *  thousands commas; the fallback when there is no digit. */
    private static float num(String s, float fallback) {
        // Skips leading spaces and reads digits, one decimal point, and commas before the point.
        // "1,204" gives 1204, "54%" gives 54 and "7.2 ov" gives 7.2. A leading '-' stops the scan
        // at once with no digit read, so "-3" returns the fallback.
        if (s == null) return fallback;
        int n = s.length(), i = 0;
        while (i < n && s.charAt(i) == ' ') i++;
        float value = 0, scale = 0;
        boolean frac = false, any = false;
        for (; i < n; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                if (frac) { scale /= 10; value += (c - '0') * scale; }
                else value = value * 10 + (c - '0');
                any = true;
            } else if (c == '.' && !frac) {
                scale = 1; frac = true;
            } else if (c != ',' || frac) break;
        }
        return any ? value : fallback;
    }

    // ------------------------------ drawing ------------------------------

    protected float drawTab(Canvas canvas, int tab, float left, float top,
                            float w) {
        // Cleared each frame. Only a liveDot call during this draw turns the animation frame rate
        // back on.
        liveVisible = false;
        if (open != null) {
            resolveOpen(); // rebind before any of the three draws below
            if (full != null) return drawFull(canvas, left, top, w);
            return open.sport == Espn.TENNIS
                    ? drawTennis(canvas, left, top, w)
                    : drawDetail(canvas, left, top, w);
        }
        return drawList(canvas, tab, left, top, w);
    }

    // ------------------------------- list -------------------------------

    private float drawList(Canvas canvas, int tab, float left, float top,
                           float w) {
        // ensureRows must run first: it guarantees that rows[tab] is non-null before the isEmpty
        // check below.
        ensureRows(tab);
        ArrayList<Row> rs = rows[tab];
        if (rs.isEmpty())
            return listState(canvas, tab, left, top, w);
        boolean two = w >= 560 * dp; // wide screens pair adjacent match
        float gap = GAP * dp; // cards into two columns
        // colW is the width of one card. With two columns, the gap between them is subtracted once
        // before halving.
        float colW = two ? (w - gap) / 2 : w;
        float card = CARD_H * dp;
        for (int i = 0; i < rs.size(); i++) {
            Row row = rs.get(i);
            // kind 0 is a section header, kind 1 a day heading, and anything else a match card.
            if (row.kind == 0) {
                top = sectionHeader(canvas, row, left, top, w, i == 0);
            } else if (row.kind == 1) {
                // Day headings are painted only when their 30-unit band overlaps the visible
                // range, but they always advance top, so the layout stays the same on and off
                // screen.
                if (top + 30 * dp > cTop && top < cBottom)
                    text(canvas, row.text, left + 2 * dp, top + 20 * dp,
                            13 * dp, M, MUTED, Paint.Align.LEFT);
                top += 30 * dp;
            } else if (two) {
                matchCard(canvas, row, left, top, colW);
                if (i + 1 < rs.size() && rs.get(i + 1).kind == 2) {
                    matchCard(canvas, rs.get(i + 1), left + colW + gap, top, colW);
                    i++;
                }
                top += card + gap;
            } else {
                matchCard(canvas, row, left, top, colW);
                top += card + gap;
            }
        }
        return top;
    }

    private float sectionHeader(Canvas canvas, Row sec, float left, float top,
                                float w, boolean first) {
        // The first section sits flush at the top, and later ones get extra space above them.
        if (!first) top += 14 * dp;
        float base = top + 24 * dp;
        if (base + 8 * dp > cTop && top < cBottom) {
            float x = left + 2 * dp;
            if (sec.live) { // pulsing red dot before the title
                liveDot(canvas, x + 5 * dp, base - 6 * dp, 4.5f * dp);
                x += 18 * dp;
            } else if ("Your teams".equals(sec.text)) {
                icon(canvas, "star", x + 7 * dp, base - 6 * dp, 15 * dp,
                        GOLD); x += 22 * dp;
            }
            text(canvas, sec.text, x, base, 18 * dp, SB, INK, Paint.Align.LEFT);
            // The count sits just after the measured title, in red for the live section and muted
            // otherwise.
            text(canvas, sec.count, x + textW(sec.text, 18 * dp, SB) + 8 * dp,
                    base, 13 * dp, M, sec.live ? LIVE : MUTED, Paint.Align.LEFT);
        }
        return top + 38 * dp;
    }

    private void liveDot(Canvas canvas, float cx, float cy, float radius) {
        // p runs from 0 to 1 every 1400 ms of uptime. The ring grows from the dot's own radius to
        // 2.6 times it while its alpha falls from 112 to 0; at p = 0.5 the radius is 1.8 times and
        // the alpha 56. The solid dot is painted on top.
        liveVisible = true; // pulse: a ring that grows and fades every 1.4 s
        float p = (SystemClock.uptimeMillis() % 1400) / 1400f;
        fill.setShader(null);
        fill.setColor(alpha(LIVE, (int) ((1 - p) * 112)));
        canvas.drawCircle(cx, cy, radius * (1 + 1.6f * p), fill);
        fill.setColor(LIVE);
        canvas.drawCircle(cx, cy, radius, fill);
    }

    private void matchCard(Canvas canvas, Row row, float left, float top,
                           float w) {
        final float h = CARD_H * dp;
        // Cards entirely outside the visible band return before any tap area is registered, so
        // off-screen cards take no taps.
        if (top > cBottom || top + h < cTop) return; // off-screen
        final Espn.Match m = row.m;
        float right = left + w;
        boolean pressed = pressing(left, top, right, top + h);
        card(canvas, left, top, right, top + h, 18 * dp,
                pressed ? SURFACE2 : SURFACE);
        if (m.live()) // left status strip
            card(canvas, left, top + 18 * dp,
                    left + 3 * dp, top + h - 18 * dp, 1.5f * dp, LIVE);
        tap(left, top, right, top + h, row.open);
        float pad = 14 * dp;
        float x = left + pad, endX = right - pad;
        float y = top + 24 * dp; // top row: status (right) + league (left)
        // Live status is red, finished status muted, and fixture times in ink. Only finished
        // matches use the regular face.
        int statusColor = m.live() ? LIVE : m.done() ? MUTED : INK;
        Typeface statusFace = !m.live() && m.done() ? R : SB;
        // Status may take up to 46% of the card's width. The league gets what remains to its left,
        // after the live dot and the favourite star.
        String statusText = ellip(row.status, w * 0.46f, 12 * dp, statusFace);
        float sw = textW(statusText, 12 * dp, statusFace);
        text(canvas, statusText, endX, y, 12 * dp, statusFace,
                statusColor, Paint.Align.RIGHT);
        float leagueRight = endX - sw;
        if (m.live()) {
            liveDot(canvas, leagueRight - 8 * dp, y - 4 * dp, 3.5f * dp);
            leagueRight -= 16 * dp;
        }
        float leagueLeft = x;
        if (m.fav) {
            icon(canvas, "star", x + 5.5f * dp, y - 4 * dp, 11 * dp, GOLD);
            leagueLeft += 16 * dp;
        }
        String leagueText = ellip(row.league,
                leagueRight - 10 * dp - leagueLeft, 11.5f * dp, R);
        text(canvas, leagueText, leagueLeft, y, 11.5f * dp, R, MUTED, Paint.Align.LEFT);
        // The two team lines sit at fixed offsets of 50 and 75 from the card top, inside the
        // card's fixed height.
        cardTeam(canvas, row, m.a, true, x, endX, top + 50 * dp);
        cardTeam(canvas, row, m.b, false, x, endX, top + 75 * dp);
    }

    private void cardTeam(Canvas canvas, Row row, Espn.Team team, boolean first,
                          float x, float endX, float y) {
        Espn.Match m = row.m;
        boolean tennis = m.sport == Espn.TENNIS;
        boolean done = m.done();
        // Tennis draws a flag box; other sports draw a round logo. Both fall back to the
        // precomputed initials.
        float cx = x + 11 * dp;
        if (tennis) flag(canvas, team, first ? row.initA : row.initB,
                cx, y, 22 * dp, 15 * dp);
        else logo(canvas, team.logo, first ? row.initA : row.initB,
                cx, y, 22 * dp);
        float nameLeft = x + 22 * dp + 10 * dp;
        float ty = y + 5.5f * dp;
        boolean won = done && team.winner;
        // A side counts as lost only if the other side is flagged winner. A finished match without
        // a winner, such as a draw, dims neither side.
        boolean lost = done && !team.winner && (m.a.winner || m.b.winner);
        float rt = endX; // right edge left over for the name
        if (tennis) {
            String[] ms = first ? row.mainA : row.mainB;
            String[] tb = first ? row.tbA : row.tbB;
            int[] vs = first ? row.valA : row.valB;
            int[] opp = first ? row.valB : row.valA;
            // Sets are laid out from the right edge leftward, so the last set sits at the edge. rt
            // ends up as the right limit for the name.
            int count = ms.length; // set columns from the right, current set last
            float colW = 22 * dp;
            for (int i = count - 1; i >= 0; i--) {
                float sx = rt - colW / 2;
                boolean current = m.live() && i == count - 1;
                // Both values must be numbers for a set to count as won. During a live match the
                // last column is drawn in the accent colour instead.
                boolean setWon = vs[i] >= 0 && opp[i] >= 0 && vs[i] > opp[i];
                int col = current ? accent
                        : setWon ? INK : MUTED;
                text(canvas, ms[i], sx, ty, 15 * dp, setWon || current ? SB : R,
                        col, Paint.Align.CENTER);
                if (tb[i].length() > 0) // tie-break points, small and raised
                    text(canvas, tb[i], sx
                            + textW(ms[i], 15 * dp, SB) / 2 + 0.5f * dp,
                            ty - 7 * dp, 9 * dp, R, MUTED, Paint.Align.LEFT);
                rt -= colW;
            }
            if (count > 0) rt -= 6 * dp; // a gap before the name
        } else {
            // The cricket extra line goes at the far right, then the score to its left; each
            // placed item moves rt left by its width plus a gap.
            String score = first ? row.scoreA : row.scoreB;
            String sub = first ? row.subA : row.subB;
            if (sub.length() > 0) {
                text(canvas, sub, rt, ty, 12 * dp, R, MUTED, Paint.Align.RIGHT);
                rt -= textW(sub, 12 * dp, R) + 5 * dp;
            }
            if (score.length() > 0) {
                Typeface face = lost ? R : SB;
                text(canvas, score, rt, ty, 16 * dp, face,
                        lost ? MUTED : INK, Paint.Align.RIGHT);
                rt -= textW(score, 16 * dp, face) + 10 * dp;
            }
        }
        // The winner's name is bold and the loser's regular. All other names, including both sides
        // of fixtures and draws, use the medium face.
        Typeface nameFace = won ? SB : lost ? R : M;
        // The name keeps a minimum width even when the scores fill the card.
        String name = ellip(team.name, Math.max(24 * dp, rt - nameLeft),
                15 * dp, nameFace);
        text(canvas, name, nameLeft, ty, 15 * dp, nameFace,
                lost ? MUTED : INK, Paint.Align.LEFT);
    }

    private float listState(Canvas canvas, int tab, float left, float top,
                            float w) {
        // Checked in this order: an exact "No connection" status shows the error card with retry,
        // a sport not yet loaded shows the loading card, and a loaded empty list shows the empty
        // card, also with retry.
        if ("No connection".equals(espn.status[tab]))
            return stateCard(canvas, left, top, w, "refresh", BAD,
                    "No connection",
                    "ESPN isn't answering. Check your internet.",
                    retryList[tab]);
        if (!espn.loaded[tab])
            return stateCard(canvas, left, top, w, "clock", MUTED, LOADING[tab],
                    "Live scores, fixtures and results", null);
        return stateCard(canvas, left, top, w, ICONS[tab], MUTED,
                "No matches right now", "Check back closer to match day",
                retryList[tab]);
    }

    private static final String[] LOADING = {
            "Loading cricket…", "Loading football…", "Loading basketball…",
            "Loading tennis…"};

    /** A centred icon + title + hint card, optionally with a Try again
     *  button — the shape of the no-data, error and loading states. */
    private float stateCard(Canvas canvas, float left, float top, float w,
                            String icon, int iconColor, String title,
                            String hint, Runnable retry) {
        // The card is 178 units tall with a retry button and 120 without. The returned top always
        // advances by the full height, even when the card is off screen.
        float h = (retry != null ? 178 : 120) * dp;
        if (top < cBottom && top + h > cTop) {
            card(canvas, left, top, left + w, top + h, 20 * dp, SURFACE);
            float cx = left + w / 2;
            icon(canvas, icon, cx, top + 32 * dp, 22 * dp, iconColor);
            text(canvas, ellip(title, w - 32 * dp, 15 * dp, SB), cx,
                    top + 68 * dp, 15 * dp, SB, INK, Paint.Align.CENTER);
            text(canvas, ellip(hint, w - 32 * dp, 13 * dp, R), cx,
                    top + 92 * dp, 13 * dp, R, MUTED, Paint.Align.CENTER);
            if (retry != null) {
                boolean busy = retrySeq == changeSeq; // no data change since the press
                float bw = 156 * dp;
                float bx = cx - bw / 2, by = top + 112 * dp;
                // While busy the button is grey and is given no action, so repeated taps trigger
                // no further reloads.
                button(canvas, bx, by, bx + bw, by + 48 * dp, 24 * dp,
                        busy ? SURFACE2 : accent, busy ? null : retry);
                text(canvas, busy ? "Retrying…" : "Try again", cx,
                        by + 29 * dp, 14 * dp, SB, busy ? MUTED : ON_ACCENT,
                        Paint.Align.CENTER);
            }
        }
        return top + h + 12 * dp;
    }

    /** A one-line hint card with an info icon. */
    private float note(Canvas canvas, float left, float top, float w,
                       String text) {
        // A fixed-height card; text wider than the space is ellipsized, not wrapped.
        float h = 64 * dp;
        if (top < cBottom && top + h > cTop) {
            card(canvas, left, top, left + w, top + h, 18 * dp, SURFACE);
            float x = left + 26 * dp, cy = top + h / 2;
            icon(canvas, "info", x, cy, 18 * dp, MUTED);
            text(canvas, ellip(text, w - 64 * dp, 13.5f * dp, R),
                    left + 46 * dp, cy + 5 * dp, 13.5f * dp, R,
                    MUTED, Paint.Align.LEFT);
        }
        return top + h + 12 * dp;
    }

    /** A section heading; only drawn when on screen. */
    private float subHead(Canvas canvas, String text, float left, float top,
                          float w) {
        if (top + 40 * dp > cTop && top < cBottom)
            text(canvas, ellip(text, w, 16 * dp, SB), left + 2 * dp,
                    top + 26 * dp, 16 * dp, SB, INK, Paint.Align.LEFT);
        return top + 38 * dp;
    }

    /** A wrapped note under a small caption. */
    private float noteCard(Canvas canvas, String text, String label,
                           float left, float top, float w) {
        float tw = w - 32 * dp; // wrapped height cached per text and width
        if (!text.equals(noteFor) || tw != noteW) {
            noteFor = text; noteW = tw;
            noteH = wrapH(text, tw, 14.5f * dp, M, 21 * dp, 0);
        }
        // The card's height is the wrapped text height plus the top band for the caption and the
        // bottom padding.
        float h = noteH + 24 * dp + 28 * dp;
        if (top < cBottom && top + h > cTop) {
            card(canvas, left, top, left + w, top + h, 18 * dp, SURFACE);
            text(canvas, label, left + 16 * dp, top + 26 * dp, 11.5f * dp, R,
                    accent, Paint.Align.LEFT);
            wrap(canvas, text, left + 16 * dp, top + 34 * dp, tw, 14.5f * dp,
                    M, INK, 21 * dp, 0);
        }
        return top + h + 14 * dp;
    }

    /** Loading or no-connection card for the detail content, with a retry
     *  button when the load failed. */
    private float detailState(Canvas canvas, Espn.Detail d, float left,
                              float top, float w) {
        // A failed detail gets the retry card. A detail that has neither loaded nor failed counts
        // as loading and gets no button.
        if (d.failed)
            return stateCard(canvas, left, top, w, "refresh", BAD,
                    "No connection", "Couldn't load this match from ESPN", retryDetail);
        return stateCard(canvas, left, top, w, "clock", MUTED, "Loading match…",
                "Line-ups, events and player stats", null);
    }

    private void logo(Canvas canvas, String url, String fallback,
                      float cx, float cy, float box) {
        // Requests a bitmap at least 64 pixels, or 1.5 times the box: a 48-unit box asks for 72.
        Bitmap bitmap = url == null || url.length() == 0 ? null
                : Logos.get(url, Math.max(64, (int) (box * 1.5f)));
        if (bitmap == null || bitmap.isRecycled()) { // no usable image:
            disc(canvas, fallback, cx, cy, box / 2); // initials instead
            return;
        }
        float tw = bitmap.getWidth(), th = bitmap.getHeight();
        // Scales by the smaller ratio so the whole image fits the box. A 120x60 image in a 48 box
        // scales by 0.4 to 48x24, centred on the point.
        float scale = Math.min(box / tw, box / th); // the logo's own
        float bw = tw * scale, bh = th * scale; // aspect, never cropped
        rf.set(cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2);
        fill.setShader(null); fill.setColor(0xFFFFFFFF);
        canvas.drawBitmap(bitmap, null, rf, fill);
    }

    /** A flag fitted inside a w x h box; no flag falls back to the
     *  initials disc. */
    private void flag(Canvas canvas, Espn.Team team, String fallback,
                      float cx, float cy, float w, float h) {
        // Flags are always requested at 64, whatever the box size.
        Bitmap bitmap = team.flag.length() == 0 ? null
                : Logos.get(team.flag, 64);
        if (bitmap == null || bitmap.isRecycled()) {
            // The fallback disc uses the smaller of the box width and 1.4 times its height as its
            // diameter: a 22x15 box gives min(22, 21) / 2 = 10.5.
            disc(canvas, fallback, cx, cy, Math.min(w, h * 1.4f) / 2);
            return;
        }
        float scale = Math.min(w / bitmap.getWidth(),
                h / bitmap.getHeight()); // the flag's own aspect, never cropped
        image(canvas, bitmap, cx - bitmap.getWidth() * scale / 2,
                cy - bitmap.getHeight() * scale / 2,
                cx + bitmap.getWidth() * scale / 2,
                cy + bitmap.getHeight() * scale / 2, 2.5f * dp);
    }

    /** Circular player avatar for the full squad page. */
    private void avatar(Canvas canvas, String url, String fallback,
                        float cx, float cy, float box) {
        Bitmap bitmap = url == null || url.length() == 0 ? null
                : Logos.get(url, Math.max(64, (int) (box * 1.5f)));
        if (bitmap == null || bitmap.isRecycled()) {
            disc(canvas, fallback, cx, cy, box / 2);
            return;
        }
        float half = box / 2;
        // a dark disc under the round image
        float l = cx - half, t = cy - half, r = cx + half, b = cy + half;
        // A disc in the third surface colour is drawn first, then the image clipped with a corner
        // radius of half the box, which makes it round.
        card(canvas, l, t, r, b, half, SURFACE3);
        image(canvas, bitmap, l, t, r, b, half);
    }

    /** A dark disc with initials, the stand-in for a missing image. */
    private void disc(Canvas canvas, String fallback, float cx, float cy,
                      float radius) {
        fill.setShader(null); fill.setColor(SURFACE3);
        canvas.drawCircle(cx, cy, radius, fill);
        if (fallback == null || fallback.length() == 0) return;
        // Initials of three or more characters shrink to 0.62 of the radius, against 0.78 for two.
        // The baseline drops by 0.36 of the text size so the glyphs sit about centred.
        float size = radius * (fallback.length() > 2 ? 0.62f : 0.78f);
        text(canvas, fallback, cx, cy + size * 0.36f, size, SB,
                MUTED, Paint.Align.CENTER);
    }

    // ------------------------------ detail -----------------------------

    /** The match surface: score header, a segment bar that sticks under
     *  the top edge once scrolled past, and the selected segment's
     *  content. A live match refetches its detail every 45 s. */
    private float drawDetail(Canvas canvas, float left, float top, float w) {
        Espn.Match m = open;
        long now = now();
        // Refetches only a detail that has loaded, for a match that is live, once 45 s have passed
        // since the last request. Loading and failed details are left to the retry button.
        if (det != null && m.live() && det.loaded
                && now - detCall > 45000) {
            det = espn.detail(m); detCall = now;
        }
        float y = top;
        y = scoreHeader(canvas, m, left, y, w);
        segY = y;
        // segOffset is the scroll value that puts the bar 8 units below the top edge. For example,
        // with the bar drawn at 400, the top edge at 100 and scrollY 0, it is 292 plus the 8
        // units.
        segOffset = y - (cTop + 8 * dp) + scrollY(); // scroll that brings the bar to the top
        segBar(canvas, left, y, w); y += 44 * dp + 16 * dp;
        Espn.Detail d = det;
        if (d == null) return y;
        // The segment is drawn while holding the detail's monitor, so code that also locks it
        // cannot change the detail's lists in the middle of a frame.
        synchronized (d) {
            y = seg == 0 ? summary(canvas, m, d, left, y, w)
                    : seg == 1 ? lineups(canvas, m, d, left, y, w)
                    : stats(canvas, m, d, left, y, w);
        }
        // Painted after the content, so the plate covers whatever scrolled under it. The bar then
        // repeats in the same place, pinned 6 units below the top edge.
        if (segY < cTop + 4 * dp) { // scrolled past: repaint the bar on a
            fill.setShader(null); fill.setColor(BG); // plate at the top
            canvas.drawRect(left - 16 * dp, cTop, left + w + 16 * dp,
                    cTop + 56 * dp, fill);
            fill.setColor(LINE);
            canvas.drawRect(left - 16 * dp, cTop + 56 * dp - 1f,
                    left + w + 16 * dp, cTop + 56 * dp, fill);
            tap(left - 16 * dp, cTop, left + w + 16 * dp, cTop
                    + 56 * dp, absorb); // taps on the plate do nothing
            segBar(canvas, left, cTop + 6 * dp, w);
        }
        return y;
    }

    /** Segment bar: pill track, accent pill on the active segment, faint
     *  pressed state. */
    private void segBar(Canvas canvas, float left, float y, float w) {
        // Three equal segments across the track, inside a 4-unit inset on each side. The active
        // one gets an accent pill, and a pressed inactive one a faint pill.
        float h = 44 * dp, seg = (w - 8 * dp) / 3;
        card(canvas, left, y, left + w, y + h, h / 2, SURFACE);
        String[] labels = SEGS[open.sport];
        for (int i = 0; i < 3; i++) {
            float sx = left + 4 * dp + i * seg;
            boolean on = i == this.seg;
            if (on)
                card(canvas, sx, y + 4 * dp, sx + seg, y + h - 4 * dp,
                        (h - 8 * dp) / 2, accent);
            else if (pressing(sx, y, sx + seg, y + h))
                card(canvas, sx, y + 4 * dp, sx + seg, y + h - 4 * dp,
                        (h - 8 * dp) / 2, SURFACE3);
            text(canvas, ellip(labels[i], seg - 12 * dp, 13.5f * dp,
                            on ? SB : M), sx + seg / 2, y + h / 2 + 5 * dp,
                    13.5f * dp, on ? SB : M, on ? ON_ACCENT : INK, Paint.Align.CENTER);
            // Each segment's tap area is the full track height of its third, not just the pill.
            tap(sx, y, sx + seg, y + h, segRun[i]);
        }
    }

    /** Fixtures show the start time between the logos; cricket shows "v"
     *  with each side's score under its name; other sports centre the
     *  score. */
    private float scoreHeader(Canvas canvas, Espn.Match m, float left,
                              float top, float w) {
        // Cricket gets the taller header with scores under the names.
        boolean fixture = !m.live() && !m.done(), cricket = m.sport == Espn.CRICKET;
        // Cricket's header is 176 units tall so that a score and an extra line fit under each
        // name; other sports use 148.
        float h = (cricket ? 176 : 148) * dp;
        // Off screen it only advances top, by the same height plus a gap, so the layout below
        // stays the same.
        if (top > cBottom || top + h < cTop) return top + h + 14 * dp;
        Row row = openRow;
        card(canvas, left, top, left + w, top + h, 22 * dp, SURFACE);
        float y = top + 30 * dp;
        int headerColor = m.live() ? LIVE
                : m.done() ? MUTED : INK;
        String headerStatus = ellip(row.status, w - 60 * dp, 12.5f * dp, SB);
        float headerWidth = textW(headerStatus, 12.5f * dp, SB);
        if (m.live()) {
            float cx = left + w / 2;
            float gap = headerWidth / 2 + 4 * dp;
            liveDot(canvas, cx - gap, y - 4.5f * dp, 4 * dp);
            text(canvas, headerStatus, cx + 8 * dp, y, 12.5f * dp, SB,
                    headerColor, Paint.Align.CENTER);
        } else
            text(canvas, headerStatus, left + w / 2, y, 12.5f * dp, SB,
                    headerColor, Paint.Align.CENTER);
        // Each side column takes 34% of the width, and the middle keeps the rest minus 8 units for
        // the time or the score.
        float colX = w * 0.34f, logo = 48 * dp;
        float lx = left + colX / 2, rx = left + w - colX / 2;
        float ly = top + 74 * dp;
        // A side is dimmed only in a finished match where one side is flagged winner and this side
        // is not.
        boolean done = m.done(), decided = done && (m.a.winner
                || m.b.winner);
        for (int side = 0; side < 2; side++) {
            Espn.Team t = side == 0 ? m.a : m.b;
            float cx = side == 0 ? lx : rx;
            logo(canvas, t.logo, side == 0 ? row.initA : row.initB,
                    cx, ly, logo);
            boolean dim = done && decided && !t.winner;
            Typeface face = done && t.winner ? SB : M;
            String name = t.name.length() > 0 ? t.name : t.abbr;
            // A name too wide for its column switches to the abbreviation when there is one. The
            // result is still ellipsized in case it does not fit either.
            if (textW(name, 14 * dp, face) > colX - 10 * dp
                    && t.abbr.length() > 0)
                name = t.abbr;
            name = ellip(name, colX - 10 * dp, 14 * dp, face);
            text(canvas, name, cx, top + 122 * dp, 14 * dp, face,
                    dim ? MUTED : INK, Paint.Align.CENTER);
            if (cricket) {
                String score = side == 0 ? row.scoreA : row.scoreB;
                if (score.length() > 0)
                    text(canvas, ellip(score, colX - 8 * dp, 17 * dp, SB), cx,
                            top + 147 * dp, 17 * dp, SB,
                            dim ? MUTED : INK, Paint.Align.CENTER);
                if (score.length() > 0 && t.sub.length() > 0)
                    text(canvas, t.sub, cx, top + 164 * dp, 11.5f * dp, R,
                            MUTED, Paint.Align.CENTER);
            }
        }
        float midX = left + w / 2, midW = w - 2 * colX - 8 * dp;
        if (fixture) {
            if (m.date > 0) {
                text(canvas, ellip(time(m.date), midW, 22 * dp, SB), midX, ly + 4 * dp,
                        22 * dp, SB, INK, Paint.Align.CENTER);
                text(canvas, ellip(dayLabel(m.date), midW, 11.5f * dp, R),
                        midX, ly + 24 * dp, 11.5f * dp, R, MUTED, Paint.Align.CENTER);
            } else
                text(canvas, "v", midX, ly + 6 * dp, 18 * dp, M, MUTED, Paint.Align.CENTER);
        } else if (cricket)
            // cricket scores sit under the team names
            text(canvas, "v", midX, ly + 6 * dp, 18 * dp, M, MUTED, Paint.Align.CENTER);
        else {
            // An empty score shows as "0", so a live match without a reported score still reads "0
            // – 0".
            String sa = row.scoreA.length() > 0 ? row.scoreA : "0",
                    sb = row.scoreB.length() > 0 ? row.scoreB : "0";
            float size = 32 * dp, sep = 12 * dp;
            float need = textW(sa, size, SB) + textW(sb, size, SB)
                    + 2 * sep + textW("–", size, L);
            // Scales the whole score down in proportion to fit, with a floor of 16 units. For
            // example, needing 150 with 100 available gives a size of 32 × 100 / 150, about 21.3
            // units.
            if (need > midW) // shrink the score to fit between the logos
                size = Math.max(16 * dp, size * midW / need);
            boolean da = done && decided && !m.a.winner;
            boolean db = done && decided && !m.b.winner;
            int ca = m.live() || !da ? INK : MUTED,
                    cb = m.live() || !db ? INK : MUTED;
            // dw is half the dash plus the gap, so each score aligns to a point just beside the
            // centred dash.
            float sbs = ly + size * 0.36f, dw = textW("–", size, L)
                    / 2 + sep;
            text(canvas, sa, midX - dw, sbs, size, SB, ca, Paint.Align.RIGHT);
            text(canvas, "–", midX, sbs, size, L, DIM, Paint.Align.CENTER);
            text(canvas, sb, midX + dw, sbs, size, SB, cb,
                    Paint.Align.LEFT);
        }
        return top + h + 14 * dp;
    }

    /** Summary segment: note or result, key events, team stats and match
     *  info. */
    private float summary(Canvas canvas, Espn.Match m, Espn.Detail d,
                          float left, float top, float w) {
        // A loaded detail's note takes precedence over the match's own note. The caption says
        // "Result" once the match is done.
        String note = d.loaded && d.note.length() > 0 ? d.note : m.note;
        if (note != null && note.length() > 0)
            top = noteCard(canvas, note, m.done() ? "Result" : "Match note",
                    left, top, w);
        // Events and stats come only from a loaded detail. Match info is drawn in every case,
        // since it comes from the match itself.
        if (!d.loaded) {
            top = detailState(canvas, d, left, top, w);
        } else {
            boolean any = false;
            if (!d.events.isEmpty()) {
                top = timeline(canvas, d, left, subHead(canvas, "Key events",
                        left, top, w), w);
                any = true;
            }
            if (!d.teamStats.isEmpty()) {
                top = teamStats(canvas, m, d, left, subHead(canvas, "Team stats",
                        left, top, w), w);
                any = true;
            }
            if (!any && (note == null || note.length() == 0)) // a note card
                // already fills the summary
                top = note(canvas, left, top, w, !m.live() && !m.done()
                        ? "Events and stats appear once play starts"
                        : "No match summary from ESPN yet");
        }
        top = subHead(canvas, "Match info", left, top, w);
        return infoCard(canvas, info, left, top, w);
    }

    /** Key events on a vertical spine: minute, marker and wrapped text.
     *  Heights and marker kinds are cached per detail, count and width. */
    private float timeline(Canvas canvas, Espn.Detail d, float left,
                           float top, float w) {
        // The heights and marker kinds are rebuilt when the detail object, its event count or the
        // text width changes, so wrapping is measured once and not per frame.
        int n = d.events.size();
        float tw = w - 16 * dp - 76 * dp;
        if (evFor != d || evN != n || evW != tw) {
            evFor = d; evN = n; evW = tw;
            evH = new float[n]; evK = new int[n];
            for (int i = 0; i < n; i++) {
                String text = d.events.get(i)[1];
                String lower = text.toLowerCase(Locale.US);
                // Each event takes its wrapped text height, at least 20 units, plus 18 units of
                // spacing.
                evH[i] = Math.max(20 * dp, wrapH(text, tw, 13.5f * dp, R,
                        19 * dp, 3)) + 18 * dp;
                // 1 goal, 2 yellow card, 3 red card, 4 substitution, 0 other
                evK[i] = lower.contains("red card") || lower.contains("second yellow") ? 3
                        : lower.contains("yellow") ? 2
                        : lower.contains("goal") && !lower.contains("goal kick") ? 1
                        : lower.contains("substitution") ? 4 : 0;
            }
        }
        // The card height is the top padding, every cached event height and the bottom padding. It
        // must equal the sum the drawing loop walks through below.
        float h = 12 * dp;
        for (int i = 0; i < n; i++) h += evH[i];
        h += 6 * dp;
        if (top > cBottom || top + h < cTop) return top + h + 14 * dp;
        card(canvas, left, top, left + w, top + h, 18 * dp, SURFACE);
        float y = top + 12 * dp;
        float spine = left + 62 * dp;
        fill.setShader(null); fill.setColor(LINE);
        canvas.drawRect(spine - 0.5f * dp, top + 20 * dp, spine + 0.5f * dp,
                top + h - 20 * dp, fill);
        for (int i = 0; i < n; i++) {
            float next = y + evH[i];
            // Each event is painted only if its band overlaps the visible range, but y always
            // advances, so events further down stay in place.
            if (next > cTop && y < cBottom) {
                String[] ev = d.events.get(i);
                int kind = evK[i];
                text(canvas, ellip(ev[0], 40 * dp, 12.5f * dp, SB),
                        left + 14 * dp, y + 18.5f * dp, 12.5f * dp, SB,
                        kind == 1 ? accent : MUTED, Paint.Align.LEFT);
                float cy = y + 14 * dp;
                fill.setShader(null);
                // Goals, substitutions and other events get a dot on the spine; yellow and red
                // cards get a small upright rectangle.
                if (kind != 2 && kind != 3) { // dot on the spine
                    fill.setColor(SURFACE);
                    canvas.drawCircle(spine, cy, 6 * dp, fill);
                    fill.setColor(kind == 1 ? accent
                            : kind == 4 ? MUTED : DIM);
                    canvas.drawCircle(spine, cy, kind == 1 ? 5 * dp : 3.5f * dp, fill);
                } else { // a card
                    fill.setColor(kind == 2 ? 0xFFF2C94C : 0xFFFF5D5D);
                    rf.set(spine - 3.5f * dp, cy - 5 * dp, spine + 3.5f * dp,
                            cy + 5 * dp);
                    canvas.drawRoundRect(rf, 1.5f * dp, 1.5f * dp, fill);
                }
                wrap(canvas, ev[1], left + 76 * dp, y + 5 * dp, tw, 13.5f * dp,
                        kind == 1 ? M : R,
                        kind == 1 ? INK : alpha(INK, 208), 19 * dp, 3);
            }
            y = next;
        }
        return top + h + 14 * dp;
    }

    /** Team stats as two values per row with bars growing from the
     *  centre toward each side; the leader's bar takes the accent. */
    private float teamStats(Canvas canvas, Espn.Match m, Espn.Detail d,
                            float left, float top, float w) {
        // One 52-unit row per stat under a 48-unit header with the two teams' logos and names.
        int rows = d.teamStats.size();
        float row = 52 * dp, head = 48 * dp, h = head + rows * row
                + 8 * dp;
        if (top > cBottom || top + h < cTop) return top + h + 14 * dp;
        card(canvas, left, top, left + w, top + h, 18 * dp, SURFACE);
        Row or = openRow;
        float pad = 16 * dp;
        logo(canvas, m.a.logo, or.initA, left + pad
                + 11 * dp, top + 26 * dp, 22 * dp);
        String na = m.a.abbr.length() > 0 ? m.a.abbr
                : m.a.name;
        text(canvas, ellip(na, w / 2 - 60 * dp, 13 * dp, SB),
                left + pad + 30 * dp, top + 31 * dp, 13 * dp, SB,
                INK, Paint.Align.LEFT);
        logo(canvas, m.b.logo, or.initB, left + w - pad
                - 11 * dp, top + 26 * dp, 22 * dp);
        text(canvas, ellip(m.b.abbr.length() > 0
                        ? m.b.abbr : m.b.name,
                w / 2 - 60 * dp, 13 * dp, SB),
                left + w - pad - 30 * dp, top + 31 * dp, 13 * dp,
                SB, INK, Paint.Align.RIGHT);
        float mid = left + w / 2, barMax = w / 2 - pad - 3 * dp;
        float barH = 6 * dp;
        for (int i = 0; i < rows; i++) {
            float y = top + head + i * row;
            if (y + row < cTop || y > cBottom) continue; // off-screen
            String[] r = d.teamStats.get(i);
            // Values go through num with a fallback of 0. For "54%" against "46%", the bars fill
            // 0.54 and 0.46 of barMax.
            float va = num(r[1], 0), vb = num(r[2], 0), tot = va + vb;
            text(canvas, ellip(r[1], w * 0.22f, 14 * dp, SB),
                    left + pad, y + 20 * dp, 14 * dp, SB,
                    va >= vb ? INK : MUTED, Paint.Align.LEFT);
            text(canvas, ellip(r[2], w * 0.22f, 14 * dp, SB),
                    left + w - pad, y + 20 * dp, 14 * dp, SB,
                    vb >= va ? INK : MUTED, Paint.Align.RIGHT);
            text(canvas, ellip(r[0], w * 0.5f, 12.5f * dp, R), mid,
                    y + 19 * dp, 12.5f * dp, R, MUTED,
                    Paint.Align.CENTER);
            float by = y + 31 * dp;
            card(canvas, mid - 3 * dp - barMax, by, mid - 3 * dp,
                    by + barH, barH / 2, SURFACE3);
            card(canvas, mid + 3 * dp, by, mid + 3 * dp + barMax,
                    by + barH, barH / 2, SURFACE3);
            // Without this check, two zero values would divide by zero. With it, they leave only
            // the grey tracks.
            if (tot > 0) {
                float fa = va / tot * barMax, fb = vb / tot * barMax;
                if (fa > 0) card(canvas, mid - 3 * dp - fa, by,
                        mid - 3 * dp, by + barH, barH / 2,
                        va >= vb ? accent : alpha(INK, 102));
                if (fb > 0) card(canvas, mid + 3 * dp, by,
                        mid + 3 * dp + fb, by + barH, barH / 2,
                        vb >= va ? accent : alpha(INK, 102));
            }
        }
        return top + h + 14 * dp;
    }

    private float infoCard(Canvas canvas, String[][] rows,
                           float left, float top, float w) {
        // An empty info array returns top unchanged, with no gap, so nothing is reserved.
        if (rows == null || rows.length == 0) return top;
        float row = 46 * dp, h = row * rows.length;
        if (top > cBottom || top + h < cTop) return top + h + 14 * dp;
        card(canvas, left, top, left + w, top + h, 18 * dp, SURFACE);
        float pad = 16 * dp;
        for (int i = 0; i < rows.length; i++) {
            float y = top + i * row;
            if (i > 0) { // 1px hairline, 16 inset
                fill.setShader(null); fill.setColor(LINE);
                canvas.drawRect(left + pad, y, left + w - pad, y + 1, fill);
            }
            text(canvas, rows[i][0], left + pad, y + 28 * dp, 13 * dp, R,
                    MUTED, Paint.Align.LEFT);
            float kw = textW(rows[i][0], 13 * dp, R);
            // The value is right-aligned and ellipsized to the width left after the label and a
            // 16-unit gap.
            text(canvas, ellip(rows[i][1], w - 2 * pad - kw - 16 * dp,
                            13.5f * dp, M), left + w - pad, y + 28 * dp,
                    13.5f * dp, M, INK, Paint.Align.RIGHT);
        }
        return top + h + 14 * dp;
    }

    /** Line-ups segment: one block per squad, side by side on wide
     *  screens. Without line-ups, non-cricket matches offer buttons to the
     *  teams' full squads. */
    private float lineups(Canvas canvas, Espn.Match m, Espn.Detail d,
                          float left, float top, float w) {
        // The button slots are not cleared here, so while the detail loads they keep whatever was
        // set in the last frame.
        if (!d.loaded) return detailState(canvas, d, left, top, w);
        // Both slots are cleared each frame before being refilled, so a "Full squad" tap never
        // reaches a team that is no longer drawn.
        btnTeam[1] = null; btnTeam[0] = null;
        // Only the first two squads are drawn, whatever the detail holds.
        int n = Math.min(2, d.squads.size());
        if (n == 0) {
            boolean cricket = m.sport == Espn.CRICKET;
            top = note(canvas, left, top, w, m.done()
                    ? "No line-ups published for this match"
                    : cricket ? "Squads appear closer to the toss"
                    : "Line-ups usually appear an hour before start");
            // Cricket offers no full-squad buttons when there are no line-ups; only the note
            // shows.
            if (!cricket) {
                top = subHead(canvas, "Full squads", left, top, w);
                for (int i = 0; i < 2; i++) {
                    final Espn.Team t = i == 0 ? m.a : m.b;
                    btnTeam[i] = t;
                    float h = 64 * dp;
                    if (top < cBottom && top + h > cTop) {
                        button(canvas, left, top, left + w, top + h, 18 * dp,
                                SURFACE, fullRun[i]);
                        logo(canvas, t.logo, i == 0 ? openRow.initA
                                        : openRow.initB, left + 32 * dp,
                                top + h / 2, 30 * dp);
                        text(canvas, ellip(t.name, w - 110 * dp, 15 * dp, SB),
                                left + 26 * dp + 32 * dp,
                                top + h / 2 + 5 * dp, 15 * dp, SB, INK,
                                Paint.Align.LEFT);
                        icon(canvas, "chevron", left + w - 24 * dp,
                                top + h / 2, 18 * dp, MUTED);
                    }
                    top += h + 10 * dp;
                }
            }
            return top;
        }
        // Side-by-side only on wide screens and only with two squads. Each block's height is
        // returned independently.
        if (w >= 560 * dp && n == 2) {
            float gap = 12 * dp, half = (w - gap) / 2;
            float a = teamBlock(canvas, m, d.squads.get(0), 0,
                    left, top, half);
            float b = teamBlock(canvas, m, d.squads.get(1), 1,
                    left + half + gap, top, half);
            return Math.max(a, b); // continue below the taller column
        }
        for (int i = 0; i < n; i++)
            top = teamBlock(canvas, m, d.squads.get(i), i, left, top, w);
        return top;
    }

    /** Resolves a squad's team to the match's own team objects, by id then
     *  by name; otherwise the squad's team itself. */
    private Espn.Team matchTeam(Espn.Match m, Espn.Team t) {
        // Matches by id first and then by exact name, so the line-up's side can use the open
        // match's own team object and its precomputed initials.
        if (t == null) return null;
        if (t.id.length() > 0) {
            if (t.id.equals(m.a.id)) return m.a;
            if (t.id.equals(m.b.id)) return m.b;
        }
        if (t.name.length() > 0) {
            if (t.name.equals(m.a.name)) return m.a;
            if (t.name.equals(m.b.name)) return m.b;
        }
        return t;
    }

    /** One team side: header with the full-squad button, then starters and
     *  the rest, each player with captain/WK badges. */
    private float teamBlock(Canvas canvas, Espn.Match m, Espn.Squad sq,
                            int team, float left, float top, float w) {
        // A squad without a team falls back to the match side in the same position.
        Espn.Team side = matchTeam(m, sq.team);
        if (side == null) // fall back to the match's team in this position
            side = team == 0 ? m.a : m.b;
        btnTeam[team] = side;
        ArrayList<Espn.Player> ps = sq.players;
        // Players split into starters and the rest by the starter flag, in list order. Both groups
        // reuse the single list.
        int starters = 0, subs = 0;
        for (int i = 0; i < ps.size(); i++)
            if (ps.get(i).starter) starters++; else subs++;
        float head = 68 * dp, ht = 34 * dp, row = 46 * dp;
        // The block's height is known before drawing. For example, 11 starters and 7 others give
        // 68 + 34 + 506 + 34 + 322 + 8 = 972 units.
        float block = head
                + (starters > 0 ? ht + starters * row : 0)
                + (subs > 0 ? ht + subs * row : 0) + 8 * dp;
        // An empty squad gets a short block with a single hint line instead of the group sections.
        if (ps.isEmpty()) block = head + 44 * dp; // hint state is shorter
        if (top > cBottom || top + block < cTop) return top + block
                + 14 * dp; // off-screen
        card(canvas, left, top, left + w, top + block, 20 * dp, SURFACE);
        float pad = 14 * dp;
        // Uses the open match's cached initials when the side is one of its team objects;
        // otherwise initials are computed for the side each frame.
        String fb = side == m.a ? openRow.initA
                : side == m.b ? openRow.initB
                        : initials(side);
        logo(canvas, side.logo, fb, left + pad + 16 * dp,
                top + 34 * dp, 32 * dp);
        float bw = textW("Full squad", 13 * dp, SB) + 28 * dp;
        float by = top + 16 * dp;
        float bx = left + w - pad - bw;
        // The pressed and tap areas reach from 6 units before the pill to the card's right edge,
        // and from 8 to 60 units below the top, which is larger than the pill itself.
        boolean press = pressing(bx - 6 * dp, top + 8 * dp,
                left + w, top + 60 * dp);
        card(canvas, bx, by, bx + bw, by + 36 * dp, 18 * dp,
                press ? SURFACE3 : SURFACE2);
        text(canvas, "Full squad", bx + bw / 2, by + 23 * dp,
                13 * dp, SB, accent, Paint.Align.CENTER);
        tap(bx - 6 * dp, top + 8 * dp, left + w, top + 60 * dp,
                fullRun[team]);
        text(canvas, ellip(side.name.length() > 0 ? side.name
                : side.abbr, bx - 12 * dp - (left + pad + 42 * dp),
                        16 * dp, SB), left + pad + 42 * dp,
                top + 40 * dp, 16 * dp, SB, INK, Paint.Align.LEFT);
        float y = top + head;
        if (ps.isEmpty()) {
            text(canvas, "No players listed yet", left + pad,
                    y + 22 * dp, 13 * dp, R, MUTED, Paint.Align.LEFT);
            return top + block + 14 * dp;
        }
        for (int group = 0; group < 2; group++) {
            boolean starting = group == 0;
            if ((starting ? starters : subs) == 0) continue;
            // Group headings depend on the sport: football uses "Starting XI"/"Substitutes",
            // cricket "Playing XI"/"Others", and the rest "Starters"/"Bench".
            String head2 = starting ? (m.sport == Espn.FOOTBALL ? "Starting XI"
                    : m.sport == Espn.CRICKET ? "Playing XI" : "Starters")
                    : (m.sport == Espn.FOOTBALL ? "Substitutes"
                    : m.sport == Espn.CRICKET ? "Others" : "Bench");
            float sectionH = ht, rowY = y + sectionH;
            // The heading is skipped when off screen, but rowY already accounts for its height, so
            // player rows line up the same either way.
            if (!(y + sectionH <= cTop || y >= cBottom))
            text(canvas, head2, left + pad, y + 23 * dp,
                    12 * dp, M, accent, Paint.Align.LEFT);
            for (int i = 0; i < ps.size(); i++) {
                Espn.Player p = ps.get(i);
                if (p.starter != starting) continue;
                float rTop = rowY;
                rowY += row;
                if (rowY <= cTop || rTop >= cBottom) continue; // off-screen
                playerLine(canvas, p, left + pad, rTop,
                        w - 2 * pad, row);
            }
            y = rowY;
        }
        return top + block + 14 * dp;
    }

    /** One player line: jersey number, name with badges, position. */
    private void playerLine(Canvas canvas, Espn.Player p, float left,
                            float top, float w, float row) {
        fill.setShader(null); fill.setColor(LINE);
        canvas.drawRect(left, top, left + w, top + 1, fill); // hairline
        // Text baselines sit 5 units below the row's middle.
        float cy = top + row / 2, y = cy + 5 * dp;
        if (p.jersey.length() > 0)
            text(canvas, p.jersey, left + 22 * dp, y, 13 * dp, SB,
                    MUTED, Paint.Align.RIGHT);
        float nx = left + 34 * dp;
        String pos = p.pos.length() > 0
                ? ellip(p.pos, w * 0.32f, 12 * dp, R) : "";
        float pw
                = pos.length() > 0 ? textW(pos, 12 * dp, R) + 12 * dp : 0;
        if (pos.length() > 0)
            text(canvas, pos, left + w, y, 12 * dp, R,
                    MUTED, Paint.Align.RIGHT);
        float badges = (p.captain ? 24 * dp : 0) // room kept for badges
                + (p.keeper ? 32 * dp : 0);
        String name = ellip(p.name, left + w - pw - nx - badges,
                14.5f * dp, M);
        text(canvas, name, nx, y, 14.5f * dp, M, INK, Paint.Align.LEFT);
        float bx = nx + textW(name, 14.5f * dp, M) + 8 * dp;
        if (p.captain) {
            badge(canvas, "C", bx, cy, GOLD);
            bx += 24 * dp;
        }
        if (p.keeper) badge(canvas, "WK", bx, cy, MUTED);
    }

    /** Pill badge for the captain/WK markers. */
    private void badge(Canvas canvas, String text, float x, float cy,
                       int color) {
        // Badge width is the text plus 10 units, with a minimum of 18, so "C" stays round and "WK"
        // widens.
        float tw = textW(text, 10.5f * dp, SB),
                bw = Math.max(18 * dp, tw + 10 * dp), h = 18 * dp;
        card(canvas, x, cy - h / 2, x + bw, cy + h / 2, h / 2,
                alpha(color, 46));
        text(canvas, text, x + bw / 2, cy + 4 * dp, 10.5f * dp, SB,
                color, Paint.Align.CENTER);
    }

    private float stats(Canvas canvas, Espn.Match m, Espn.Detail d,
                        float left, float top, float w) {
        if (!d.loaded) return detailState(canvas, d, left, top, w);
        // With no tables, a note explains whether stats come once play starts or there are none
        // for this match.
        if (d.tables.isEmpty()) return note(canvas, left, top, w,
                !m.live() && !m.done()
                        ? "Player stats appear once play starts"
                        : "No player stats from ESPN for this match");
        if (colFor != d) { // new detail: drop the cached widths
            colW.clear();
            colFor = d;
        }
        for (int i = 0; i < d.tables.size(); i++) {
            Espn.Table t = d.tables.get(i);
            top = table(canvas, m, t, left, subHead(canvas, t.title,
                    left, top, w), w);
        }
        return top;
    }

    /**
     * Column 0, the name, keeps width 0 here. Each other column fits its header or its widest cell
     * plus 12 units, and is never narrower than 30. The widths are measured once per table object
     * and cached.
     */
    private float[] widths(Espn.Table t) {
        float[] cached = colW.get(t);
        if (cached != null) return cached;
        float[] fit = new float[t.cols.length];
        for (int i = 1; i < t.cols.length; i++) {
            float need = textW(t.cols[i], 11.5f * dp, M);
            for (int r = 0; r < t.rows.size(); r++) {
                String[] row = t.rows.get(r);
                if (i < row.length) need = Math.max(need,
                        textW(row[i], 13.5f * dp, SB));
            }
            fit[i] = Math.max(30 * dp, need + 12 * dp);
        }
        colW.put(t, fit);
        return fit;
    }

    /** A column's position in the sport's priority list; 100 when it is
     *  not listed. */
    private static int rank(String col, String[] prio) {
        for (int i = 0; i < prio.length; i++)
            if (prio[i].equals(col)) return i;
        return 100;
    }

    private float table(Canvas canvas, Espn.Match m, Espn.Table t,
                        float left, float top, float w) {
        // n caps the column count at the length of colOn. Rows shorter than n simply leave their
        // cells empty below.
        int n = Math.min(t.cols.length, colOn.length);
        float row = 42 * dp, ht = 36 * dp, pad = 12 * dp;
        float h = ht + t.rows.size() * row + 6 * dp;
        float[] fit = widths(t);
        boolean wide = w >= 560 * dp;
        // Basketball and football use their own lists. For everything else, a table whose first
        // header is "Bowler" uses the bowling list and any other uses the batting list.
        String[] prio = m.sport == Espn.BASKETBALL ? PRIO_NBA : m.sport == Espn.FOOTBALL
                ? PRIO_FOOT : n > 0 && t.cols[0].equals("Bowler")
                ? PRIO_BOWL : PRIO_BAT;
        // Spend the width (less the name column) on the highest-priority
        // columns, at most five on narrow screens; one column always gets in.
        float budget = w - 2 * pad - (wide ? 140 * dp : 104 * dp);
        for (int i = 0; i < n; i++) colOn[i] = false;
        float used = 0;
        int picked = 0;
        // Greedy selection: each pass takes the unpicked column with the lowest key, rank × 32
        // plus its index. The sport's priorities come first, and unlisted columns follow in their
        // original order. For headers Name, MIN, PTS and REB under the basketball list, PTS (key
        // 2), REB (35) and MIN (97) are picked in that order.
        for (;;) {
            int best = Integer.MAX_VALUE, at = -1;
            for (int i = 1; i < n; i++)
                if (!colOn[i]) {
                    int r = rank(t.cols[i], prio) * 32 + i;
                    if (r < best) { best = r; at = i; }
                }
            if (at < 0) break;
            // Narrow screens stop at five columns, even when more would fit.
            if (!wide && picked >= 5) break;
            float cw = fit[at];
            // The first column is taken even when it alone exceeds the budget. Later columns stop
            // at the first one that would overflow.
            if (used + cw > budget && picked > 0) break;
            colOn[at] = true;
            used += cw;
            picked++;
        }
        // Counts against n - 1 because the name column is always shown.
        boolean clipped = picked < n - 1; // some columns left out
        if (clipped) h += 30 * dp; // the key-columns line
        if (top > cBottom || top + h < cTop) return top + h + 14 * dp;
        card(canvas, left, top, left + w, top + h, 18 * dp, SURFACE);
        // Columns paint from the right; the name column truncates to
        // whatever's left.
        float x = left + w - pad, nameW = w - 2 * pad - used - 8 * dp;
        // Headers and cells both step right to left by the same widths from fit, so the values
        // line up under their headers.
        float cy = top + 24 * dp;
        for (int i = n - 1; i >= 1; i--) {
            if (!colOn[i]) continue;
            text(canvas, t.cols[i], x, cy, 11.5f * dp, M, MUTED, Paint.Align.RIGHT);
            x -= fit[i];
        }
        if (n > 0) text(canvas, t.cols[0], left + pad, cy, 11.5f * dp, M,
                MUTED, Paint.Align.LEFT);
        // Of the shown columns, the one ranked first in the sport's list is bold in full ink; the
        // others are regular at reduced alpha.
        int keyCol = -1; // the top-priority column is drawn bold
        for (int i = 1; i < n; i++)
            if (colOn[i] && rank(t.cols[i], prio) == 0) keyCol = i;
        for (int r = 0; r < t.rows.size(); r++) {
            // Rows are culled one by one against the visible range while keeping their fixed
            // 42-unit slots.
            float ry = top + ht + r * row, mid = ry + row / 2 + 5 * dp;
            if (ry + row < cTop || ry > cBottom) continue; // off-screen
            String[] rw = t.rows.get(r);
            if (r % 2 == 0) // zebra stripes
                card(canvas, left + 6 * dp, ry, left + w - 6 * dp,
                        ry + row, 10 * dp, 0x08FFFFFF);
            if (rw.length > 0) text(canvas, ellip(rw[0], nameW, 13.5f * dp, M),
                    left + pad, mid, 13.5f * dp, M, INK, Paint.Align.LEFT);
            float cx = left + w - pad;
            for (int i = n - 1; i >= 1; i--) {
                if (!colOn[i]) continue;
                if (i < rw.length) text(canvas, rw[i], cx, mid, 13.5f * dp,
                        i == keyCol ? SB : R,
                        i == keyCol ? INK : alpha(INK, 184),
                        Paint.Align.RIGHT);
                cx -= fit[i];
            }
        }
        // This hint fills the extra 30 units that were added to h when columns were left out.
        if (clipped) text(canvas, "Key columns · widen the screen for all",
                left + pad, top + ht + t.rows.size() * row + 20 * dp,
                11.5f * dp, R, DIM, Paint.Align.LEFT);
        return top + h + 14 * dp;
    }

    // Column priorities per sport (cricket splits batting and bowling).
    private static final String[] PRIO_NBA =
            {"PTS", "REB", "AST", "MIN", "FG", "3PT", "STL", "BLK", "TO"};
    private static final String[] PRIO_FOOT = {"G", "A", "SoT", "Sh", "YC", "RC"};
    private static final String[] PRIO_BAT = {"R", "B", "SR", "4s", "6s"};
    private static final String[] PRIO_BOWL = {"W", "R", "O", "Econ", "M"};

    /** Full squad page: a team header card, then one player card each,
     *  paired on wide screens. */
    private float drawFull(Canvas canvas, float left, float top, float w) {
        Espn.Match m = open;
        Espn.Team team = fullTeam;
        // Only a cricket squad that has not loaded is re-requested, at most once per second; other
        // sports wait for the data to arrive or for a retry.
        long now = now(); // cricket squads are polled until loaded
        if (m.sport == Espn.CRICKET && !full.loaded && now - fullCall > 1000) {
            full = espn.squad(m, team); fullCall = now;
        }
        Espn.Squad sq = full; float head = 84 * dp, y = top + head;
        // The header card is painted only when visible, but y already sits below it either way.
        if (!(top >= cBottom || top + head <= cTop)) {
        card(canvas, left, top, left + w, top + head, 22 * dp, SURFACE);
        String fb = team == m.a ? openRow.initA
                : team == m.b ? openRow.initB : initials(team);
        logo(canvas, team.logo, fb, left + 42 * dp, top + head / 2, 44 * dp);
        text(canvas, ellip(team.name.length() > 0 ? team.name : team.abbr,
                        w - 96 * dp, 18 * dp, SB), left + 78 * dp, top + 38 * dp,
                18 * dp, SB, INK, Paint.Align.LEFT);
        String sub = m.sport == Espn.CRICKET ? "Match squad · figures from this match"
                : "Season squad · " + m.league;
        text(canvas, ellip(sq.loaded ? sq.players.size() + " players · " + sub
                        : sub, w - 96 * dp, 12.5f * dp, R), left + 78 * dp,
                top + 60 * dp, 12.5f * dp, R, MUTED, Paint.Align.LEFT);
        }
        y += 16 * dp;
        // The squad is read while holding its monitor, so its players list and flags stay
        // consistent through the frame.
        synchronized (sq) {
            if (!sq.loaded) {
                if (sq.failed)
                    return stateCard(canvas, left, y, w, "refresh",
                            BAD, "No connection",
                            "Couldn't load the squad from ESPN", retryFull);
                return stateCard(canvas, left, y, w, "clock", MUTED,
                        "Loading squad…", "Players and season stats", null);
            }
            ArrayList<Espn.Player> ps = sq.players;
            if (ps.isEmpty()) return note(canvas, left, y, w,
                    "No squad listed for this team");
            // Tiles are rebuilt when a different squad object arrives or its player count changes.
            // Every index used below needs the parallel lists to match the players list.
            if (fullFor != sq || fullN != ps.size()) buildFull(sq);
            boolean two = w >= 560 * dp;
            float gap = 10 * dp, col = two ? (w - gap) / 2 : w;
            // On wide screens players go in pairs, and each pair shares the taller of the two card
            // heights, so the rows stay even.
            for (int i = 0; i < ps.size(); i += two ? 2 : 1) {
                float ht = playerH(i, col); // a pair shares the taller height
                if (two && i + 1 < ps.size())
                    ht = Math.max(ht, playerH(i + 1, col));
                playerCard(canvas, ps.get(i), i, left, y, col, ht);
                if (two && i + 1 < ps.size()) playerCard(canvas,
                        ps.get(i + 1), i + 1, left + col + gap, y, col, ht);
                y += ht + gap;
            }
        }
        return y;
    }

    /**
     * Fills the three parallel lists in player order. Empty fields and an age of "0" are left out
     * of the subtitle, which reads like "#10 · Forward · 27 yrs · <country>".
     */
    private void buildFull(Espn.Squad sq) {
        fullFor = sq; fullN = sq.players.size();
        fSub.clear(); fInit.clear(); fChips.clear();
        for (int i = 0; i < sq.players.size(); i++) {
            Espn.Player p = sq.players.get(i);
            StringBuilder sub = new StringBuilder();
            if (p.jersey.length() > 0) sub.append('#').append(p.jersey);
            if (p.pos.length() > 0)
                sub.append(sub.length() > 0 ? " · " : "").append(p.pos);
            if (p.age.length() > 0 && !"0".equals(p.age))
                sub.append(sub.length() > 0 ? " · " : "").append(p.age).append(" yrs");
            if (p.country.length() > 0)
                sub.append(sub.length() > 0 ? " · " : "").append(p.country);
            fSub.add(sub.toString());
            fInit.add(initials(p.name));
            ArrayList<String> chips = new ArrayList<>();
            // Chips follow the iteration order of the stats map, and values that are empty or just
            // "-" are skipped. Each chip adds two entries, caption then value.
            for (Map.Entry<String, String> e : p.stats.entrySet()) {
                String v = e.getValue();
                if (v == null || v.length() == 0 || "-".equals(v)) continue;
                chips.add(e.getKey()); // caption, value
                chips.add(v);
            }
            fChips.add(chips.toArray(new String[0]));
        }
    }

    /** Width of one stat chip; heights and drawing use the same measure. */
    private float chipW(String k, String v) {
        // The shared measure for the caption, a 5-unit gap, the bold value and 20 units of
        // padding; chipLines and playerCard must size chips identically.
        return textW(k, 11.5f * dp, R) + 5 * dp
                + textW(v, 12 * dp, SB) + 20 * dp;
    }

    /**
     * Counts how many rows the chips wrap into, using the same rule as playerCard: a chip starts a
     * new row when it would overflow and is not first on its row. Each chip is capped at the full
     * width, so one chip too wide for any row still takes a single row.
     */
    private int chipLines(String[] chips, float tw) {
        if (chips.length == 0) return 0;
        int lines = 1;
        float x = 0;
        for (int i = 0; i + 1 < chips.length; i += 2) {
            float cw = Math.min(tw, chipW(chips[i], chips[i + 1]));
            if (x > 0 && x + cw > tw) { lines++; x = 0; }
            x += cw + 6 * dp;
        }
        return lines;
    }

    /** Player card height: base plus chip rows. */
    private float playerH(int i, float colW) {
        // The base card of 68 units, plus 32 per chip row and a 4-unit margin when there are
        // chips.
        int lines = chipLines(fChips.get(i), colW - 28 * dp);
        return 68 * dp + (lines > 0 ? lines * 32 * dp + 4 * dp : 0);
    }

    /**
     * Off-screen cards return at once, but the caller still advances by ht, so the layout stays
     * the same.
     */
    private void playerCard(Canvas canvas, Espn.Player p, int i,
                            float left, float top, float w, float ht) {
        if (top > cBottom || top + ht < cTop) return;
        card(canvas, left, top, left + w, top + ht, 18 * dp, SURFACE);
        float pad = 14 * dp;
        String fb = fInit.get(i);
        avatar(canvas, p.headshot, fb, left + pad + 20 * dp,
                top + 34 * dp, 40 * dp);
        float nx = left + pad + 52 * dp;
        float nameW = left + w - pad - nx;
        float badges = (p.captain ? 24 * dp : 0)
                + (p.keeper ? 32 * dp : 0);
        String name = ellip(p.name, nameW - badges, 15 * dp, SB);
        text(canvas, name, nx, top + 30 * dp, 15 * dp, SB, INK, Paint.Align.LEFT);
        float bx = nx + textW(name, 15 * dp, SB) + 8 * dp;
        if (p.captain) {
            badge(canvas, "C", bx, top + 25 * dp, GOLD);
            bx += 24 * dp;
        }
        if (p.keeper) badge(canvas, "WK", bx, top + 25 * dp, MUTED);
        if (fSub.get(i).length() > 0)
            text(canvas, ellip(fSub.get(i), nameW, 12.5f * dp, R), nx,
                    top + 50 * dp, 12.5f * dp, R, MUTED, Paint.Align.LEFT);
        String[] chips = fChips.get(i);
        float cx = left + pad, cy = top + 68 * dp, tw = w - 2 * pad;
        for (int g = 0; g + 1 < chips.length; g += 2) {
            float cw = Math.min(tw, chipW(chips[g], chips[g + 1]));
            // The same wrap test as chipLines, relative to the card's left padding. The height
            // from playerH then matches the rows drawn here.
            if (cx > left + pad && cx + cw > left + pad + tw) {
                cx = left + pad;
                cy += 32 * dp;
            }
            card(canvas, cx, cy, cx + cw, cy + 26 * dp, 13 * dp, SURFACE2);
            text(canvas, chips[g], cx + 10 * dp, cy + 17.5f * dp, 11.5f * dp, R,
                    MUTED, Paint.Align.LEFT);
            // The value is ellipsized to the chip's width minus its caption and padding, which
            // matters only for a chip capped at the full width.
            text(canvas, ellip(chips[g + 1], cw - textW(chips[g], 11.5f * dp, R)
                            - 25 * dp, 12 * dp, SB), cx + 10 * dp
                            + textW(chips[g], 11.5f * dp, R) + 5 * dp,
                    cy + 17.5f * dp, 12 * dp, SB, INK, Paint.Align.LEFT);
            cx += cw + 6 * dp;
        }
    }

    // ============================== tennis ==============================

    /** Tennis: one scorecard with a column per set, then the match note
     *  and match info. */
    private float drawTennis(Canvas canvas, float left, float top, float w) {
        Espn.Match m = open;
        Row row = openRow;
        // The number of set columns comes from the open row, where makeRow capped it at seven.
        int sets = row.mainA.length;
        // Two 58-unit player rows under a 78-unit header band that holds the status line and the
        // set numbers.
        float row2 = 58 * dp, head = 56 * dp + 22 * dp, h = head + row2 * 2 + 14 * dp;
        if (top < cBottom && top + h > cTop) {
            card(canvas, left, top, left + w, top + h, 22 * dp, SURFACE);
            float y = top + 30 * dp;
            int tennisColor = m.live() ? LIVE
                    : m.done() ? MUTED : INK;
            String tennisStatus = ellip(join(m.round, row.status),
                    w - 60 * dp, 12.5f * dp, SB);
            if (m.live()) {
                liveDot(canvas, left + 20 * dp, y - 4.5f * dp, 4 * dp);
                text(canvas, tennisStatus, left + 32 * dp, y, 12.5f * dp,
                        SB, tennisColor, Paint.Align.LEFT);
            } else
                text(canvas, tennisStatus, left + 16 * dp, y, 12.5f * dp,
                        SB, tennisColor, Paint.Align.LEFT);
            // More than five sets narrows each column from 40 to 32 units, so seven sets still
            // leave room for names.
            float pad = 16 * dp, colW = sets > 5 ? 32 * dp : 40 * dp;
            float rx = left + w - pad, lx = rx - sets * colW;
            float hy = top + 64 * dp;
            // The highlight covers the rightmost column from the set-number row down through both
            // players.
            if (m.live() && sets > 0) // highlight the set in progress
                card(canvas, rx - colW + 3 * dp, hy - 16 * dp,
                        rx - 3 * dp, hy + 10 * dp + row2 * 2,
                        12 * dp, alpha(accent, 28));
            for (int i = 0; i < sets; i++) // set numbers
                text(canvas, SET_NO[i], lx + i * colW + colW / 2, hy,
                        11 * dp, M, DIM, Paint.Align.CENTER);
            // A fixture with no sets and a known start shows its time right-aligned where the
            // scores would go.
            if (sets == 0 && !m.live() && !m.done() && m.date > 0)
                // A start time instead of an empty scorecard.
                text(canvas, time(m.date), rx, hy + row2, 22 * dp, SB,
                        INK, Paint.Align.RIGHT);
            // As in cardTeam, a side is dimmed only when the other side is flagged winner.
            boolean decided = m.a.winner || m.b.winner;
            for (int s = 0; s < 2; s++) {
                Espn.Team t = s == 0 ? m.a : m.b;
                float ty = hy + 10 * dp + s * row2, cy = ty + row2 / 2;
                if (s == 1) {
                    fill.setShader(null); fill.setColor(LINE);
                    canvas.drawRect(left + pad, ty, lx - 8 * dp, ty + 1, fill);
                }
                flag(canvas, t, s == 0 ? row.initA : row.initB,
                        left + pad + 14 * dp, cy, 28 * dp, 20 * dp);
                boolean won = decided && t.winner;
                boolean lost = decided && !t.winner;
                // With sets, the name ends 10 units before the first set column; without them, 70
                // units before the right edge, which leaves room for the start time.
                float nx = left + pad + 38 * dp,
                        nRight = sets > 0 ? lx - 10 * dp : rx - 70 * dp,
                        nw = nRight - nx;
                Typeface nf = won ? SB : M;
                // The winner's name gives up 22 units so the check mark after it stays inside the
                // row.
                String name = ellip(t.name, nw - (won ? 22 * dp : 0), 16 * dp, nf);
                // With an extra line, the name rises a little so both lines sit around the row's
                // middle.
                text(canvas, name, nx, t.sub.length() > 0
                                ? cy - 2 * dp : cy + 5 * dp, 16 * dp, nf,
                                lost ? MUTED : INK, Paint.Align.LEFT);
                if (won) { // a check after the winner's name
                    float nwReal = Math.min(textW(t.name, 16 * dp, nf),
                            nw - 22 * dp);
                    icon(canvas, "check", nx + nwReal + 12 * dp, cy - 7 * dp,
                            14 * dp, accent);
                }
                if (t.sub.length() > 0)
                    text(canvas, ellip(t.sub, nw, 11.5f * dp, R), nx,
                            cy + 15 * dp, 11.5f * dp, R, MUTED, Paint.Align.LEFT);
                String[] ms = s == 0 ? row.mainA : row.mainB;
                String[] tb = s == 0 ? row.tbA : row.tbB;
                int[] vs = s == 0 ? row.valA : row.valB;
                int[] op = s == 0 ? row.valB : row.valA;
                for (int i = 0; i < sets; i++) {
                    float cxs = lx + i * colW + colW / 2;
                    boolean setWon = vs[i] >= 0 && op[i] >= 0 && vs[i] > op[i];
                    boolean cur = m.live() && i == sets - 1;
                    // Sets that were not won use the L face, except the live current set, which is
                    // bold in accent.
                    Typeface f = setWon || cur ? SB : L;
                    text(canvas, ms[i], cxs, cy + 8 * dp, 22 * dp, f,
                            cur ? accent : setWon ? INK : MUTED, Paint.Align.CENTER);
                    if (tb[i].length() > 0) // tie-break points, top-right
                        text(canvas, tb[i], cxs + textW(ms[i], 22 * dp, f) / 2 + dp,
                                cy - 4 * dp, 10 * dp, R, MUTED, Paint.Align.LEFT);
                }
            }
        }
        top += h + 14 * dp;
        // Tennis has no detail object, so only the match's own note appears here.
        String note = m.note;
        if (note != null && note.length() > 0)
            top = noteCard(canvas, note, m.done() ? "Result"
                    : "Match note", left, top, w);
        top = subHead(canvas, "Match info", left, top, w);
        return infoCard(canvas, info, left, top, w);
    }

    // ----------------------------------------------------------------------

    static final class Row { // one list entry, built once per dataset
        int kind; // 0 section, 1 day group, 2 match
        /**
         * Section rows set text, count and live; day rows set only text. Match rows set everything
         * else, and the tennis arrays only when the sport is tennis.
         */
        String text, count, league, status, scoreA, scoreB, subA, subB;
        String initA, initB;
        Espn.Match m;
        Runnable open;
        boolean live;
        String[] mainA, mainB, tbA, tbB; // tennis sets: games and tie-break points
        int[] valA, valB; // games per set; -1 when not a number
    }
}
