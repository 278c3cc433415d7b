/*
 * Draws a phone-sized flight tracker on top of PhoneUI. It has four tabs (a radar, a sorted flight
 * list, arrival and departure boards, and a local clock page with weather, prayer times and
 * rates), plus a flight page and an airport picker that take precedence over the tab index. Feed
 * data reaches the view through the bridge DeckView, whose postInvalidate override sets dirty. The
 * next drawTab call then rebuilds rows, the sorted copy and the board lists from the feed
 * snapshots before anything is drawn. Drawing and hit-testing share state: drawRadar stores each
 * row's screen point and shown flag, and the dish centre and radius, which project, drawPlane and
 * the tap handlers read afterwards.
 */
package ae.lormevo.flightdeck;

import ae.lormevo.mobile.PhoneUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The flight deck laid out for a phone: a radar, the list of flights, the
 * arrival and departure boards and a local clock tab, with an airport picker
 * that changes the airport the feed follows.
 */
public class PhoneView extends PhoneUI {

    private static final String TITLE = "Flight deck";
    /**
     * Display name and zone id for each world clock. The constructor and worldClocks both loop
     * over exactly three entries, so this table, wHm and wDay must stay the same length.
     */
    private static final String[][] WORLD = {
            {"Riyadh",    "Asia/Riyadh"},
            {"Mangalore", "Asia/Kolkata"},
            {"Auckland",  "Pacific/Auckland"},
    };
    /** Tints for Mangalore flights, the ground, high altitude, climbing and descending. */
    private static final int IXE = 0xFFFF3B3B, GROUND = 0xFF55606B, SKY = 0xFFA9CBFF, UP = 0xFFFF7A59, DOWN = 0xFF5BD6FF;

    private final Feed feed;
    private final DeckView bridge;
    /**
     * Cosine of the radar centre latitude, used by project to shrink longitude differences to
     * east-west distance. zone() recomputes it on every draw, so a new centre latitude is picked
     * up even when the time zone has not changed.
     */
    private double cos = Math.cos(Math.toRadians(Feed.CLat));
    /**
     * Written by the bridge's postInvalidate override and by choose. Being volatile makes that
     * write visible to the thread that runs drawTab, which calls refresh whenever the flag is set.
     */
    private volatile boolean dirty = true;
    /**
     * Every plane in the feed snapshot, kept nearest-first by BY_DIST. The radar, the nearest
     * list, find and the selection fallback all rely on this order.
     */
    private final ArrayList<Row> rows = new ArrayList<Row>();
    /**
     * A copy of rows reordered for the Flights tab's chosen sort; resort rebuilds it from rows.
     */
    private final ArrayList<Row> sorted = new ArrayList<Row>();
    /**
     * Rows for the board snapshot, reusing radar rows where the same plane object appears in both.
     */
    private final ArrayList<Row> boardRows = new ArrayList<Row>();
    private final Path path = new Path(), clip = new Path();
    private final Matrix sweepMatrix = new Matrix();
    private final SweepGradient sweepSh;
    private final Paint sweepP = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Four floats per box (left, top, right, bottom), so 64 floats hold 16 boxes; the label pass
     * in drawRadar stops recording boxes at that count.
     */
    private final float[] labelBoxes = new float[64];
    /**
     * The frame's wall-clock time, set once per drawTab; every clock on the page formats this one
     * value so they agree.
     */
    private final Date date = new Date();
    /**
     * Scratch date for other timestamps (board times, prayer times, last position), so formatting
     * them never disturbs the frame time in date.
     */
    private final Date tmpDate = new Date();

    private final SimpleDateFormat uHm = DeckView.fmt("HH:mm", "UTC");
    /**
     * One time and one day formatter per WORLD entry; the constructor fills both arrays.
     */
    private final SimpleDateFormat[] wHm = new SimpleDateFormat[3];
    private final SimpleDateFormat[] wDay = new SimpleDateFormat[3];
    /**
     * Formatters in the followed airport's zone, rebuilt by zone() only when the zone id changes.
     */
    private SimpleDateFormat dHm, dSs, dHms, dDate, dDay;
    /**
     * The zone id the d* formatters were last built for; null until the first zone() call, so that
     * call always builds them.
     */
    private String tzOf;
    /**
     * 0 keeps nearest-first order, 1 sorts by altitude and 2 by ground speed, matching the chip
     * order and the sortRun indices.
     */
    private int sortMode;
    private boolean showDep, picking;
    /**
     * Hex id of the selected plane, compared through same(); refresh falls back to the nearest
     * plane when it is null or no longer present.
     */
    private String selHex;
    /**
     * The plane shown on the flight page. A non-null value makes drawTab draw that page instead of
     * any tab.
     */
    private Feed.Plane detail;
    private boolean running;
    /**
     * Uptime of the last frame interval granted by frameMs, used for its throttle.
     */
    private long lastTick;

    /** The last projected point, and the centre and radius of the radar dish. */
    private float projX, projY, radarCx, radarCy, radarRadius;
    /** The last touch is remembered so a tap can be judged against what is drawn. */
    private float touchX, touchY;
    /** Where the list was scrolled when the detail page opened, so leaving it lands again. */
    private float savedScroll;

    public PhoneView(Context c, Feed feed, int accent) {
        super(c, TITLE, accent);
        this.feed = feed;
        // Builds the zone formatters before anything that draws or formats can read them.
        zone();
        // The bridge is a DeckView whose only change is that postInvalidate marks this view dirty
        // and asks it to redraw, so the feed's updates reach drawTab through refresh.
        bridge = new DeckView(c, feed) {
            @Override public void postInvalidate() { PhoneView.this.dirty = true; PhoneView.this.postInvalidate(); }
        };
        // Positions 0 to 0.78 are transparent, and alpha climbs from 0 at 0.86 to 68 at 1. Only
        // the last 14% of the circle, about 50 degrees, is tinted, which forms the trailing wedge.
        sweepSh = new SweepGradient(0, 0, new int[] {
                0, 0, alpha(accent, 0), alpha(accent, 68)
        }, new float[] { 0f, 0.78f, 0.86f, 1f });
        for (int i = 0; i < 3; i++) {
            wHm[i] = DeckView.fmt("HH:mm", WORLD[i][1]);
            wDay[i] = DeckView.fmt("yyyyMMdd", WORLD[i][1]);
        }
        for (int i = 0; i < 3; i++) {
            // A final copy of the loop index, because the anonymous Runnable cannot capture the
            // changing loop variable.
            final int mode = i;
            // sortRun is declared further down, but Java runs all field initializers before the
            // constructor body, so the array already exists here.
            sortRun[i] = new Runnable() { @Override public void run() { sortMode = mode; resort(); scrollTo(0); } };
        }
    }

    /**
     * The current airport is read from Airport.cur on each call, so every method sees the airport
     * that feed.setAirport most recently left.
     */
    private static Airport airport() { return Airport.cur; }

    /** Build the formatters for the airport in view, so the hero clock is local time. */
    private void zone() {
        // The airport's IANA zone id, as used by the formatters built below.
        String tz = airport().tz;
        cos = Math.cos(Math.toRadians(Feed.CLat));
        // The formatters are built only when the zone changes; cos above is refreshed regardless.
        if (tz.equals(tzOf)) return;
        tzOf = tz;
        dHm = DeckView.fmt("HH:mm", tz);
        dSs = DeckView.fmt("ss", tz);
        dHms = DeckView.fmt("HH:mm:ss", tz);
        dDate = DeckView.fmt("EEEE, d MMMM", tz);
        dDay = DeckView.fmt("yyyyMMdd", tz);
    }

    /** The deck view whose invalidations mark this view dirty. */
    public DeckView bridge() { return bridge; }

    /**
     * Marks the data dirty so the first frame after resuming rebuilds it from the feed. running
     * also gates frameMs and doRetry.
     */
    public void resume() { running = true; dirty = true; invalidate(); }
    /**
     * Clearing running makes frameMs return 0 and doRetry do nothing until resume is called.
     */
    public void pause()  { running = false; }

    // ----- Scaffold callbacks -----

    @Override protected String[] tabs()      { return new String[] { "Radar", "Flights", "Boards", airport().city }; }
    /**
     * Icon names are handed to the scaffold by position, one per entry in tabs().
     */
    @Override protected String[] tabIcons()  { return new String[] { "compass", "plane", "list", "clock" }; }

    /** The radar sweeps, so its tab pulls frames of its own; one second is plenty for a clock. */
    @Override protected int frameMs() {
        // No self-driven frames are requested while paused, on a sub-page or in the picker.
        if (!running || detail != null || picking) return 0;
        // Only the radar (tab 0) and the clock tab (tab 3) animate; the list and the boards redraw
        // only when invalidated.
        if (tab != 0 && tab != 3) return 0;
        long now = SystemClock.uptimeMillis();
        // The radar asks for a 33 ms interval for its sweep, and the clock asks for 1000 ms
        // because its finest unit is seconds.
        int interval = tab == 0 ? 33 : 1000;
        // Throttle: a draw within 60% of the interval since the last tick keeps that tick's
        // deadline. For the radar that is 33 ms (about 30 fps), so a call 15 ms after the last one
        // gets the 18 ms left, since 15 is under the 19.8 ms threshold.
        if (now - lastTick < interval * 0.6f) return (int) (lastTick + interval - now);
        // Only a granted full interval moves lastTick; shortened replies keep the same deadline.
        lastTick = now;
        return interval;
    }

    /**
     * The subtitle follows the same precedence as drawTab: picker first, then the flight page,
     * then the feed status.
     */
    @Override protected String subtitle() {
        if (picking) return "Centre the radar, boards and clock";
        if (detail != null) {
            String airline = airlineOf(detail);
            return airline != null ? airline : "Private / unlisted";
        }
        int n = rows.size();
        // Outside the "Live" status, the feed's own status text is shown as it stands.
        return "Live".equals(feed.status) ? airport().city + " · " + n + " aircraft within 60 nm"
                : feed.status;
    }

    @Override protected String action() {
        // The action button is hidden on both sub-pages, so the picker cannot be reopened from
        // inside one.
        if (detail != null || picking) return null;
        return airport().iata + "  Change";
    }

    @Override protected void onAction() { openPicker(); }

    /**
     * Saves the list position before jumping to the top, so closePicker can return to it.
     */
    private void openPicker() { picking = true; title = "Choose airport"; savedScroll = scrollY(); scrollTo(0); }
    private void closePicker() { picking = false; title = TITLE; scrollTo(savedScroll); }

    /**
     * Picking the airport already in view only closes the picker and restores the scroll position.
     * A new airport also retargets the feed and clears the selection.
     */
    private void choose(Airport a) {
        boolean changed = a != airport();
        picking = false;
        title = TITLE;
        if (!changed) { scrollTo(savedScroll); return; }
        // The feed is switched before zone(), so the formatters and cos are rebuilt for the new
        // airport on this call.
        feed.setAirport(a);
        zone();
        selHex = null;
        // Forces refresh on the next draw, so the distances, board statuses and selection are
        // recomputed for the new airport.
        dirty = true;
        scrollTo(0);
        toast("Now showing " + a.city + " · " + a.iata);
    }

    /** Opens the pinned flight, from the radar rows if it is there, else from the feed's own copy. */
    private void openPinned() {
        // An empty string means nothing is pinned, and the method then returns without a toast.
        String call = feed.pinnedCall();
        if (call.length() == 0) return;
        Feed.Plane plane = null;
        // The live radar row is preferred, since rows is rebuilt from the current snapshot.
        for (Row r : rows) if (call.equals(r.p.call)) { plane = r.p; break; }
        if (plane == null) plane = feed.pinned;
        // feed.pinned is opened only when its callsign matches the pinned one; any other case,
        // including no copy at all, shows a toast saying the flight is being looked for.
        if (plane != null && call.equals(plane.call)) openDetail(plane);
        else toast("Looking for " + call + "…");
    }

    /** Leave whatever sub-page is open. */
    @Override protected void onTab(int i) { if (detail != null) { detail = null; title = TITLE; } if (picking) { picking = false; title = TITLE; } }

    /** Back closes the picker or the flight page, returning to where it was opened from. */
    @Override public boolean back() {
        // The picker is closed before the flight page is checked. Back returns false only when
        // neither is open, leaving the press to the caller.
        if (picking) { closePicker(); return true; }
        if (detail == null) return false;
        closeDetail();
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Only the down position is kept; onRadarTap reads it when the scaffold runs the radar's
        // tap action.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { touchX = e.getX(); touchY = e.getY(); }
        return super.onTouchEvent(e);
    }

    // ----- State -----

    private void openDetail(Feed.Plane p) {
        // A null plane is ignored.
        if (p == null) return;
        // The scroll position is saved only when coming from a list, so opening a flight from
        // another flight's page still returns to the original list.
        if (detail == null) savedScroll = scrollY();
        detail = p;
        title = callOf(p);
        scrollTo(0);
    }

    private void closeDetail() { detail = null; title = TITLE; scrollTo(savedScroll); }

    /**
     * Three cases. An unpinned plane with a callsign becomes pinned, replacing any earlier pin.
     * The pinned plane is unpinned. A plane without a callsign gets only a toast.
     */
    private void togglePin(Feed.Plane p) {
        String pinned = feed.pinnedCall();
        if (p.call.length() > 0 && !p.call.equals(pinned)) {
            feed.setPinned(p.call);
            toast("Pinned " + p.call);
        } else if (pinned.length() > 0 && p.call.equals(pinned)) {
            feed.setPinned(null);
            toast("Unpinned " + pinned);
        } else {
            toast("No callsign to pin yet");
        }
        invalidate();
    }

    /**
     * Restarting the feed with the bridge reattaches its callbacks to this view; it is skipped
     * while paused.
     */
    private void doRetry() {
        if (!running) return;
        feed.stop();
        feed.start(bridge);
        toast("Retrying…");
    }

    private void onRadarTap() {
        // A tap counts only within 32 dp of a plane drawn this frame. Among those, the nearest
        // wins, because best shrinks to each closer distance.
        float best = dp * 32f;
        Row near = null;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (!r.shown) continue;
            float dd = (float) Math.hypot(r.sx - touchX, r.sy - touchY);
            if (dd < best) { best = dd; near = r; }
        }
        if (near == null) return;
        // The first tap on a plane selects it, and a second tap on the already selected plane
        // opens its page.
        if (same(near.p.hex, selHex)) openDetail(near.p);
        else { selHex = near.p.hex; invalidate(); }
    }

    /**
     * Held as fields so the same Runnable objects are handed to the scaffold every frame.
     */
    private final Runnable radarTap = new Runnable() { @Override public void run() { onRadarTap(); } };
    private final Runnable toFlights = new Runnable() { @Override public void run() { selectTab(1); } };
    private final Runnable toPinned = new Runnable() { @Override public void run() { openPinned(); } };

    // ----- Derived data, rebuilt when the feed marks the view dirty -----

    /** One flight, with the few numbers every list needs worked out once. */
    static final class Row {
        /**
         * The plane object from the feed snapshot; board rows match radar rows by this reference.
         */
        Feed.Plane p;
        /**
         * The route looked up by callsign, or null when the plane has no callsign or the feed
         * returns none.
         */
        Feed.Route route;
        /**
         * Distance in nautical miles from the radar centre (Feed.CLat, Feed.CLon), the key for
         * BY_DIST.
         */
        double nm;
        /**
         * Distance from the followed airport in kilometres: nautical miles times 1.852.
         */
        double airportKm;
        String airline;
        /**
         * Screen position from drawRadar's last pass; read for hit-testing and labels.
         */
        float sx, sy;
        /**
         * True only if this frame's radar pass placed the plane within the dish. drawTab clears it
         * first, so other tabs leave every row hidden.
         */
        boolean shown;
        /**
         * Opens this row's flight page; built once per refresh and passed to button() by
         * flightRow, selCard and boardRow.
         */
        Runnable open;
    }

    private final ArrayList<Board> arrs = new ArrayList<Board>();
    private final ArrayList<Board> deps = new ArrayList<Board>();
    static final class Board {
        /**
         * min is minutes: to landing for arrivals, since take-off for departures, with -1 and
         * 100000 used as markers. col is both the tint and, for arrivals, the landed marker that
         * BY_ARR tests.
         */
        String status; int min, col;
        Row r;
    }

    /** Nearest first. */
    private static final Comparator<Row> BY_DIST = new Comparator<Row>() {
        // Ascending distance; equal distances keep snapshot order because Collections.sort is
        // stable.
        public int compare(Row a, Row b) { return Double.compare(a.nm, b.nm); }
    };

    private void refresh() {
        // Cleared before reading the feed, so an invalidation that arrives during the rebuild sets
        // it again and is not lost.
        dirty = false;
        // Works from the feed's snapshot list rather than live state, so one rebuild sees one
        // consistent set of planes.
        List<Feed.Plane> snap = feed.snapshot();
        rows.clear();
        for (final Feed.Plane p : snap) {
            Row r = new Row();
            final Row fr = r;
            r.p = p;
            // An empty callsign skips the route lookup, leaving route null; the lists show that as
            // "Route loading…" or no route.
            r.route = p.call.length() > 0 ? feed.route(p.call) : null;
            r.nm = DeckView.distNm(Feed.CLat, Feed.CLon, p.lat, p.lon);
            // DeckView.distNm returns nautical miles; 1.852 converts to kilometres, so 10 nm
            // becomes 18.52 km.
            r.airportKm = DeckView.distNm(airport().aLat, airport().aLon, p.lat, p.lon) * 1.852;
            r.airline = airlineOf(p);
            // fr gives the Runnable a final reference to this row.
            r.open = new Runnable() { @Override public void run() { openDetail(fr.p); } };
            rows.add(r);
        }
        // rows must be nearest-first before resort copies it, because sort mode 0 relies on the
        // copy keeping that order.
        Collections.sort(rows, BY_DIST);
        resort();

        // Board rows reuse the radar row when the same plane is in both snapshots.
        boardRows.clear();
        // The board snapshot can hold planes outside the radar snapshot, since the boards cover up
        // to 250 nm and the radar 60.
        for (final Feed.Plane p : feed.boardSnapshot()) {
            Row r = null;
            // Matched by reference, not by hex, so a row is reused only when both snapshots hold
            // the very same Plane object.
            for (int i = 0; i < rows.size(); i++) if (rows.get(i).p == p) { r = rows.get(i); break; }
            if (r == null) {
                r = new Row();
                r.p = p;
                r.route = p.call.length() > 0 ? feed.route(p.call) : null;
                r.nm = DeckView.distNm(Feed.CLat, Feed.CLon, p.lat, p.lon);
                r.airportKm = DeckView.distNm(airport().aLat, airport().aLon, p.lat, p.lon) * 1.852;
                r.airline = airlineOf(p);
                // This Runnable captures p directly, because this row is not in rows and find
                // would not reach it.
                r.open = new Runnable() { @Override public void run() { openDetail(p); } };
            }
            boardRows.add(r);
        }
        // Boards are derived from boardRows, so they are rebuilt only after that list is complete.
        buildBoards();

        // The nearest flight is pre-selected when the selection is gone.
        if (selHex == null || find(selHex) == null) selHex = rows.isEmpty() ? null : rows.get(0).p.hex;
    }

    /**
     * Mode 0 needs no sort, because rows is already nearest-first; modes 1 and 2 re-sort the copy,
     * and rows itself is never reordered.
     */
    private void resort() {
        sorted.clear();
        sorted.addAll(rows);
        if (sortMode == 1) Collections.sort(sorted, BY_ALT);
        else if (sortMode == 2) Collections.sort(sorted, BY_SPEED);
        invalidate();
    }

    private static final Comparator<Row> BY_ALT = new Comparator<Row>() {
        // Descending altitude; ground traffic with negative altitude sorts last.
        public int compare(Row a, Row b) { return b.p.alt - a.p.alt; }
    };
    private static final Comparator<Row> BY_SPEED = new Comparator<Row>() {
        // Descending ground speed.
        public int compare(Row a, Row b) { return Double.compare(b.p.gs, a.p.gs); }
    };

    /**
     * Each row with a route is classified against the airport's IATA code. The destination side
     * goes to arrs, the origin side to deps, and a route with both ends at this code lands in
     * both.
     */
    private void buildBoards() {
        arrs.clear();
        deps.clear();
        String code = airport().iata;
        for (Row r : boardRows) {
            Feed.Route rt = r.route;
            Feed.Plane p = r.p;
            // Without a route the plane's role at this airport is unknown, so it is left off both
            // boards.
            if (rt == null) continue;

            if (code.equals(rt.dest)) {
                Board a = new Board();
                a.r = r;
                // Minutes to landing, estimated from the distance and the ground speed.
                double gsKmh = Math.max(p.gs, 140) * 1.852;
                // Speed has a floor of 140 kt, which avoids division by zero and huge estimates
                // for slow traffic; 3 minutes are added while airborne. For example, 50 km at 300
                // kt (555.6 km/h) is 5.4 minutes, plus 3, which rounds to 8.
                a.min = (int) Math.round(r.airportKm / gsKmh * 60 + (p.alt > 0 ? 3 : 0));
                // The checks run in order, so the first match wins. On the ground but 8 km or more
                // away means still at the origin, and 100000 pushes it after every real estimate.
                if (p.alt < 0 && r.airportKm >= 8) {
                    a.status = "At origin"; a.col = 0xFF5D5850; a.min = 100000;
                } else if (p.alt < 0 || (p.alt < 300 && r.airportKm < 6)) {
                    // A ground plane within 8 km, or one below 300 ft within 6 km, counts as
                    // landed, with 0 minutes.
                    a.status = "Landed"; a.col = 0xFF3DDC97; a.min = 0;
                } else if (r.airportKm < 8 && p.alt < 2500) {
                    a.status = "Landing"; a.col = 0xFFD8B26A;
                } else if (r.airportKm < 25 && p.alt < 6000) {
                    a.status = "Final"; a.col = 0xFFD8B26A;
                } else if (r.airportKm < 90) {
                    a.status = "Approach"; a.col = 0xFFF5F1EA;
                } else {
                    a.status = "En route"; a.col = 0xFF9C958A;
                }
                arrs.add(a);
            }
            // Departures use the same altitude and distance readings, but min counts minutes
            // already flown.
            if (code.equals(rt.origin)) {
                Board d = new Board();
                d.r = r;
                // On the ground within 8 km: a ground speed above 8 kt reads as taxiing, otherwise
                // on stand. Both take -1, so they sort ahead of every airborne departure.
                if (p.alt < 0 && r.airportKm < 8) {
                    if (p.gs > 8) { d.status = "Taxiing"; d.col = 0xFFD8B26A; }
                    else { d.status = "On stand"; d.col = 0xFF9C958A; }
                    d.min = -1;
                } else if (p.alt < 5000 && r.airportKm < 20) {
                    d.status = "Take-off"; d.col = 0xFF3DDC97; d.min = 0;
                } else {
                    double gsKmh = Math.max(p.gs, 250) * 1.852;
                    // The elapsed time uses a 250 kt floor plus 2 minutes. For example, 100 km at
                    // 400 kt (740.8 km/h) is 8.1 minutes, plus 2, which rounds to 10.
                    d.min = (int) Math.round(r.airportKm / gsKmh * 60 + 2);
                    d.status = "Departed"; d.col = 0xFF3DDC97;
                }
                deps.add(d);
            }
        }
        // Sorted after both lists are complete, since BY_ARR depends on the final col values.
        Collections.sort(arrs, BY_ARR);
        Collections.sort(deps, BY_DEP);
    }

    /** Flights still to land first, landed ones after, each by minutes. */
    private static final Comparator<Board> BY_ARR = new Comparator<Board>() {
        public int compare(Board a, Board b) {
            // Among arrivals, only the "Landed" branch uses this green, so the colour serves as
            // the landed flag.
            boolean aDown = a.col == 0xFF3DDC97, bDown = b.col == 0xFF3DDC97;
            if (aDown != bDown) return aDown ? 1 : -1;
            // Int subtraction is safe for these small minute values, including the 100000 marker.
            return a.min - b.min;
        }
    };
    private static final Comparator<Board> BY_DEP = new Comparator<Board>() {
        // Ascending, so -1 (at the gate) comes first, then 0, then the longest-flying last.
        public int compare(Board a, Board b) { return a.min - b.min; }
    };

    /**
     * A linear scan of rows by hex; null hex gives null. It finds only radar rows, not board-only
     * rows.
     */
    private Row find(String hex) {
        if (hex == null) return null;
        for (int i = 0; i < rows.size(); i++) if (hex.equals(rows.get(i).p.hex)) return rows.get(i);
        return null;
    }

    /**
     * Null never matches, not even another null, so a plane without a hex cannot be the selection.
     */
    private static boolean same(String a, String b) { return a != null && a.equals(b); }

    // ----- Strings -----

    private static String callOf(Feed.Plane p) {
        // Falls back from callsign to the upper-cased hex, then to "Unknown".
        return p.call.length() > 0 ? p.call : (p.hex != null ? p.hex.toUpperCase(Locale.US) : "Unknown");
    }

    private static String airlineOf(Feed.Plane p) {
        // The first three callsign characters are the lookup key into DeckView.AIRLINES. A
        // callsign shorter than three characters, or a key that is not present, gives null, which
        // callers show as "Private / unlisted".
        return p.call.length() >= 3 ? DeckView.AIRLINES.get(p.call.substring(0, 3)) : null;
    }

    private static String altText(int alt) {
        // A negative altitude is this file's marker for a plane on the ground.
        if (alt < 0) return "Ground";
        // From 18000 ft it shows a flight level in hundreds of feet, padded to three digits: 35000
        // gives FL350 and 18000 gives FL180. Below that, 12500 gives "12,500 ft".
        if (alt >= 18000) return "FL" + String.format(Locale.US, "%03d", alt / 100);
        return String.format(Locale.US, "%,d ft", alt);
    }

    private static String vsText(int vs) {
        // Rates under 100 ft/min read as level; otherwise the sign is written out, so -1500 gives
        // "-1,500".
        if (Math.abs(vs) < 100) return "Level";
        return (vs > 0 ? "+" : "-") + String.format(Locale.US, "%,d", Math.abs(vs));
    }

    private int altColor(int alt) {
        if (alt < 0) return GROUND;
        // Blends from the accent at sea level to SKY at 38000 ft and above; 19000 ft is the
        // halfway mix.
        return DeckView.lerp(accent, SKY, Math.min(1f, alt / 38000f));
    }

    private int planeCol(Feed.Plane p, Feed.Route rt, boolean sel, String pinned) {
        // Precedence: a Mangalore route wins over selection or pin, which wins over the altitude
        // tint.
        if (rt != null && rt.mangalore) return IXE;
        if (sel || (pinned.length() > 0 && pinned.equals(p.call))) return 0xFFD8B26A;
        return altColor(p.alt);
    }

    // ----- Text and geometry -----

    private void textLeft(Canvas c, String s, float x, float y, float size, Typeface tf, int col) { text(c, s, x, y, size, tf, col, Paint.Align.LEFT); }
    /**
     * All three helpers route through the scaffold's text() with only the alignment changed.
     */
    private void textRight(Canvas c, String s, float x, float y, float size, Typeface tf, int col) { text(c, s, x, y, size, tf, col, Paint.Align.RIGHT); }
    private void textCentre(Canvas c, String s, float x, float y, float size, Typeface tf, int col) { text(c, s, x, y, size, tf, col, Paint.Align.CENTER); }

    /** A filled triangle pointing along a heading. */
    private void glyph(Canvas c, float sx, float sy, float heading, float size, int col) {
        // Rotating the canvas around the glyph's own point lets the path be built pointing north,
        // with screen-up as heading 0.
        c.save();
        c.rotate(heading, sx, sy);
        path.reset();
        // The nose is size above the point, the rear corners 0.7 size to each side and 0.8 size
        // below, and a notch sits 0.35 size below, forming an arrowhead rather than a plain
        // triangle.
        path.moveTo(sx, sy - size);
        path.lineTo(sx + size * 0.7f, sy + size * 0.8f);
        path.lineTo(sx, sy + size * 0.35f);
        path.lineTo(sx - size * 0.7f, sy + size * 0.8f);
        path.close();
        // fill is shared with the rest of the page, so its shader and style are reset before use.
        fill.setShader(null);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(col);
        c.drawPath(path, fill);
        c.restore();
    }

    /** The width a route label needs, so a caller can decide whether it fits. */
    private float routeW(String from, String to, float size, Typeface tf) {
        // Matches route()'s layout exactly: origin, a 0.3 gap, an arrow one size long, another 0.3
        // gap, then the destination, giving 1.6 size of fixed width.
        return textW(from, size, tf) + textW(to, size, tf) + size * 1.6f;
    }

    /** Origin, a drawn arrow, destination. Drawn rather than typed, so it never depends on the font. */
    private float route(Canvas c, String from, String to, float x, float y, float size, Typeface tf, int col) {
        textLeft(c, from, x, y, size, tf, col);
        // The arrow begins 0.3 size after the origin text and is raised 0.36 size above the text
        // baseline.
        float ax = x + textW(from, size, tf) + size * 0.3f;
        float ay = y - size * 0.36f;
        this.p.setShader(null);
        this.p.setStyle(Paint.Style.STROKE);
        // The stroke scales with text size but never falls below 1.2 dp.
        this.p.setStrokeWidth(Math.max(dp * 1.2f, 0.08f * size));
        this.p.setStrokeCap(Paint.Cap.ROUND);
        this.p.setColor(col);
        c.drawLine(ax, ay, ax + size, ay, this.p);
        // Two barbs, 0.28 size back and 0.24 size to each side, form the arrowhead at the right
        // end.
        c.drawLine(ax + size, ay, ax + size - size * 0.28f, ay - size * 0.24f, this.p);
        c.drawLine(ax + size, ay, ax + size - size * 0.28f, ay + size * 0.24f, this.p);
        // The shared paint is returned to FILL, because later text and shapes draw with it.
        this.p.setStyle(Paint.Style.FILL);
        float bx = ax + size + size * 0.3f;
        textLeft(c, to, bx, y, size, tf, col);
        // Returns the right edge of the destination text, so a caller can continue the line after
        // it.
        return bx + textW(to, size, tf);
    }

    private static boolean hasRoute(Feed.Route rt) {
        // A route with an empty origin or destination is treated as not published.
        return rt != null && rt.origin.length() > 0 && rt.dest.length() > 0;
    }

    // ----- Small components -----

    /** A card for an empty, connecting or offline list, with a retry button when offline. */
    private float stateCard(Canvas c, float x, float y, float w, String head, String msg, boolean offline) {
        // The offline card is 56 dp taller to make room for the retry button.
        float h = (offline ? 172 : 116) * dp;
        card(c, x, y, x + w, y + h, 20 * dp, 0xFF111319);
        String ic = offline ? "refresh" : "plane";
        icon(c, ic, x + w / 2, y + 30 * dp, 22 * dp, offline ? 0xFFFF5D5D : 0xFF9C958A);
        textCentre(c, head, x + w / 2, y + 64 * dp, 15 * dp, SB, 0xFFF5F1EA);
        textCentre(c, ellip(msg, w - 32 * dp, 13 * dp, R), x + w / 2, y + 88 * dp, 13 * dp, R, 0xFF9C958A);
        if (offline) {
            float bw = 148 * dp;
            button(c, x + (w - bw) / 2, y + 106 * dp, x + (w + bw) / 2, y + 154 * dp, 24 * dp, accent, retry);
            textCentre(c, "Try again", x + w / 2, y + 135 * dp, 14 * dp, SB, 0xFF0A0A0A);
        }
        // Returns the next free y with a 12 dp gap, the convention every card drawer here follows.
        return y + h + 12 * dp;
    }

    private int state() {
        // Codes: 0 has rows; 2 is the feed reconnecting; 1 has never had an update (lastUpdate
        // still 0); 3 is connected but empty.
        if (!rows.isEmpty()) return 0;
        if ("Reconnecting".equals(feed.status)) return 2;
        if (feed.lastUpdate == 0) return 1;
        return 3;
    }

    private final Runnable retry = new Runnable() { @Override public void run() { doRetry(); } };

    /** The state card appropriate to where the feed stands, for a list that has no rows. */
    private float stateFor(Canvas c, float x, float y, float w) {
        // The default branch covers both 0 and 3, so a list that is empty while the radar has rows
        // still reads "Quiet skies".
        switch (state()) {
            case 1: return stateCard(c, x, y, w, "Connecting to the radar…", "Live ADS-B data around " + airport().city, false);
            case 2: return stateCard(c, x, y, w, "No connection", "The radar networks are not answering", true);
            default: return stateCard(c, x, y, w, "Quiet skies", "No aircraft within 60 nm right now", false);
        }
    }

    // ----- Page -----

    @Override protected float drawTab(Canvas canvas, int i, float x, float y, float w) {
        // Runs before any branch, so the picker, flight page and every tab see the current
        // airport's zone and freshly rebuilt data.
        zone();
        if (dirty) refresh();
        long now = System.currentTimeMillis();
        // The picker returns before date is set, since it shows no clock.
        if (picking) return drawPicker(canvas, x, y, w);
        date.setTime(now);
        // Cleared on every draw so radar taps only count planes this frame actually placed in the
        // dish; on other tabs nothing is tappable through onRadarTap.
        for (int k = 0; k < rows.size(); k++) rows.get(k).shown = false;
        if (detail != null) return drawDetail(canvas, x, y, w, now);
        switch (i) {
            case 0:  return drawRadarTab(canvas, x, y, w, now);
            case 1:  return drawFlightsTab(canvas, x, y, w);
            case 2:  return drawBoardsTab(canvas, x, y, w, now);
            default: return drawClockTab(canvas, x, y, w, now);
        }
    }

    // ----- Radar tab -----

    /** Wide enough, the radar sits beside the list so both read at once. */
    private float drawRadarTab(Canvas c, float x, float y, float w, long now) {
        // At 560 dp or more, the dish and the side column share the width.
        if (w >= 560 * dp) {
            float gap = 16 * dp;
            // The dish takes 52% of the width, limited by the content height less 24 dp but never
            // under 220 dp. With w = 800 dp and 600 dp of height, min(416, 576) gives 416 dp.
            float r = Math.max(220 * dp, Math.min(w * 0.52f, cBottom - cTop - 24 * dp));
            drawRadar(c, x, y, r, now);
            float by = legend(c, x, y + r + 10 * dp, r);
            float sx = x + r + gap, sw = w - r - gap;
            float a = clockStrip(c, sx, y, sw);
            float b = selCard(c, sx, a, sw);
            // The taller of the two columns decides where the page ends.
            return Math.max(by, nearest(c, sx, b, sw, 6));
        }
        // Narrow: the clock strip, a square dish the full width, the legend, the selected-plane
        // card and five nearest flights stack vertically.
        float ty = clockStrip(c, x, y, w);
        drawRadar(c, x, ty, w, now);
        float by = ty + w + 10 * dp;
        by = legend(c, x, by, w);
        by = selCard(c, x, by, w);
        return nearest(c, x, by, w, 5);
    }

    /** Local time, UTC and the weather for whichever airport is being followed. */
    private float clockStrip(Canvas c, float x, float y, float w) {
        float h = 68 * dp;
        card(c, x, y, x + w, y + h, 20 * dp, 0xFF111319);
        // Three columns: 40% for local time, 28% for UTC, and the remainder for weather.
        float col = w * .40f, col2 = w * .28f;

        textLeft(c, ellip(airport().city, col - 24 * dp, 11.5f * dp, M), x + 16 * dp, y + 25 * dp, 11.5f * dp, M, accent);
        String local = dHm.format(date);
        textLeft(c, local, x + 16 * dp, y + 52 * dp, 23 * dp, SB, 0xFFF5F1EA);
        // The seconds are drawn small just after the hour and minute text, positioned by its
        // measured width.
        textLeft(c, ":" + dSs.format(date), x + 17 * dp + textW(local, 23 * dp, SB), y + 52 * dp, 13 * dp, M, 0xFF9C958A);

        fill.setShader(null);
        fill.setColor(0x14FFFFFF);
        c.drawRect(x + col, y + 16 * dp, x + col + 1, y + h - 16 * dp, fill);
        c.drawRect(x + col + col2, y + 16 * dp, x + col + col2 + 1, y + h - 16 * dp, fill);
        textLeft(c, "UTC", x + col + 14 * dp, y + 25 * dp, 11.5f * dp, M, 0xFF9C958A);
        textLeft(c, uHm.format(date), x + col + 14 * dp, y + 52 * dp, 19 * dp, M, 0xFFF5F1EA);

        Feed.Weather wx = feed.weather;
        // The weather column's width, less the 30 dp of padding, limits the ellipsized sky text.
        float rc = w - col - col2 - 30 * dp;
        if (wx.ok) {
            textRight(c, ellip(DeckView.sky(wx.code), rc, 11.5f * dp, M), x + w - 16 * dp, y + 25 * dp, 11.5f * dp, M, 0xFF9C958A);
            textRight(c, Math.round(wx.temp) + "°", x + w - 16 * dp, y + 52 * dp, 23 * dp, L, 0xFFF5F1EA);
        } else {
            textRight(c, "Weather", x + w - 16 * dp, y + 25 * dp, 11.5f * dp, M, 0xFF9C958A);
            textRight(c, "--", x + w - 16 * dp, y + 52 * dp, 19 * dp, L, 0xFF5D5850);
        }
        return y + h + 12 * dp;
    }

    /** Latitude and longitude to radar pixels, left in projX and projY. */
    private void project(double lat, double lon) {
        // Pixels per nautical mile, with the dish radius standing for 60 nm.
        double nm = radarRadius / 60f;
        // Degrees are converted to nautical miles at 60 per degree; longitude is shrunk by cos and
        // y is flipped so north is up. With a 300 px radius (5 px per nm), 0.1 degrees north is 6
        // nm, which is 30 px above the centre.
        projX = (float) (radarCx + (lon - Feed.CLon) * 60.0 * cos * nm);
        projY = (float) (radarCy - (lat - Feed.CLat) * 60.0 * nm);
    }

    /** The radar dish: a sweeping arm and echoes where aircraft stand. */
    private void drawRadar(Canvas canvas, float x, float y, float size, long now) {
        float right = x + size;
        card(canvas, x, y, right, y + size, 24 * dp, 0xFF111319);
        float cx = x + size / 2f, cy = y + size / 2f;
        // A 22 dp margin inside the card leaves room for the N, S, E and W letters outside the
        // ring.
        float r = size / 2f - 22 * dp;
        // Stored for project() and drawPlane(), which are called after this point and use these
        // fields instead of parameters.
        radarCx = cx;
        radarCy = cy;
        radarRadius = r;

        fill.setShader(null);
        fill.setColor(0xFF0A0E13);
        canvas.drawCircle(cx, cy, r, fill);

        // The trailing wedge of the sweep, oriented by rotating the shader rather than the canvas.
        float rot = (now % 6000) / 6000f * 360f;
        // One turn every 6000 ms; at 1500 ms, rot is 90, so the arm points east. SweepGradient
        // starts at the positive x axis, so rotating it by rot - 90 brings its bright end under
        // the arm at bearing rot, with the 50 degree wedge trailing behind.
        sweepMatrix.setRotate(rot - 90);
        sweepMatrix.postTranslate(cx, cy);
        sweepSh.setLocalMatrix(sweepMatrix);
        // Opaque white, so the paint's own alpha does not dim the shader's colours.
        sweepP.setColor(0xFFFFFFFF);
        sweepP.setShader(sweepSh);
        canvas.drawCircle(cx, cy, r, sweepP);
        // Cleared so the shader matrix is not left in use on the next paint user.
        sweepP.setShader(null);

        // The sweeping arm itself.
        double arm = Math.toRadians(rot);
        // The arm angle is a compass bearing, so x uses sine and y uses minus cosine.
        this.p.setShader(null);
        this.p.setStyle(Paint.Style.STROKE);
        this.p.setStrokeCap(Paint.Cap.ROUND);
        this.p.setStrokeWidth(1.2f * dp);
        this.p.setColor(alpha(accent, 112));
        canvas.drawLine(cx, cy, (float) (cx + Math.sin(arm) * r), (float) (cy - Math.cos(arm) * r), this.p);

        // Range rings, the compass axes and the bearings.
        this.p.setStrokeWidth(1f * dp);
        // A cross through the centre, then rings at 10, 20, 40 and 60 nm; 30 and 50 are skipped,
        // and the 60 nm rim is drawn brighter.
        this.p.setColor(0xFF161D26);
        canvas.drawLine(cx - r, cy, cx + r, cy, this.p);
        canvas.drawLine(cx, cy - r, cx, cy + r, this.p);
        for (int i = 10; i <= 60; i += 10) {
            if (i == 30 || i == 50) continue;
            this.p.setColor(i == 60 ? 0xFF2A3440 : 0xFF1A222C);
            canvas.drawCircle(cx, cy, i * r / 60f, this.p);
        }
        // A tick every 10 degrees around the rim, with the ones on multiples of 30 drawn longer
        // and brighter.
        for (int deg = 0; deg < 360; deg += 10) {
            double da = Math.toRadians(deg);
            boolean major = deg % 30 == 0;
            float len = (major ? 7f : 3.5f) * dp;
            float sa = (float) Math.sin(da), ca = (float) Math.cos(da);
            this.p.setColor(major ? 0xFF5D5850 : 0xFF2A3038);
            canvas.drawLine(cx + sa * r, cy - ca * r, cx + sa * (r - len), cy - ca * (r - len), this.p);
        }
        this.p.setStyle(Paint.Style.FILL);
        textCentre(canvas, "N", cx, cy - r - 7 * dp, 11 * dp, SB, 0xFF9C958A);
        textCentre(canvas, "S", cx, cy + r + 16 * dp, 11 * dp, M, 0xFF5D5850);
        textCentre(canvas, "E", cx + r + 11 * dp, cy + 4 * dp, 11 * dp, M, 0xFF5D5850);
        textCentre(canvas, "W", cx - r - 11 * dp, cy + 4 * dp, 11 * dp, M, 0xFF5D5850);
        // The text sits just inside the 20 nm and 40 nm rings, the rings that carry labels.
        textLeft(canvas, "20 nm", cx + 4 * dp, 12 * dp + (cy - 20f * r / 60f), 9.5f * dp, R, 0xFF5D5850);
        textLeft(canvas, "40 nm", cx + 4 * dp, 12 * dp + (cy - 40f * r / 60f), 9.5f * dp, R, 0xFF5D5850);

        // The coastline only when the centre is near Dubai.
        boolean near = DeckView.distNm(Feed.CLat, Feed.CLon, 25.2048, 55.2708) < 150;
        // The clip keeps the coastline and its label inside the dish; save and restore undo the
        // clip afterwards.
        if (near) {
            canvas.save();
            clip.reset();
            clip.addCircle(cx, cy, r, Path.Direction.CW);
            canvas.clipPath(clip);
            path.reset();
            // DeckView.COAST holds latitude and longitude pairs, joined into one open path in
            // array order.
            for (int i = 0; i < DeckView.COAST.length; i++) {
                project(DeckView.COAST[i][0], DeckView.COAST[i][1]);
                if (i == 0) path.moveTo(projX, projY); else path.lineTo(projX, projY);
            }
            this.p.setStyle(Paint.Style.STROKE);
            this.p.setStrokeWidth(1.4f * dp);
            this.p.setColor(0xFF24352E);
            canvas.drawPath(path, this.p);
            this.p.setStyle(Paint.Style.FILL);
            // The sea label is placed at a fixed coordinate projected like every other point.
            project(25.62, 54.95);
            textCentre(canvas, "Arabian Gulf", projX, projY, 10 * dp, R, 0xFF2A3843);
            canvas.restore();
        }

        // Airport markers are shown only when they fall more than 6 dp inside the rim; the
        // followed airport is drawn in the accent colour.
        for (int i = 0; i < Airport.ALL.length; i++) {
            Airport a = Airport.ALL[i];
            project(a.aLat, a.aLon);
            if (Math.hypot(projX - cx, projY - cy) > r - 6 * dp) continue;
            boolean us = a == airport();
            int col = us ? accent : 0xFF6E7B88;
            stroke(canvas, projX - 3.5f * dp, projY - 3.5f * dp, projX + 3.5f * dp, projY + 3.5f * dp, 1 * dp, col, 1.2f * dp);
            textLeft(canvas, a.iata, projX + 7 * dp, projY + 3.5f * dp, 9.5f * dp, M, col);
        }

        // Read once and passed down, so every plane this frame is coloured against the same pin.
        String pinned = feed.pinnedCall();
        Row sel = null;
        // Planes up to 3 dp outside the rim are still drawn and tappable.
        float reach = r + 3 * dp;
        for (int i = 0; i < rows.size(); i++) {
            Row rw = rows.get(i);
            Feed.Plane p = rw.p;
            double lat = p.lat, lon = p.lon;
            // Without a report time (at not positive), the reported position is used as it stands.
            if (p.at > 0) {
                // Extrapolate between reports so the dot moves smoothly across the frame.
                double dt = Math.min((now - p.at) / 3600000.0, 0.02);
                // Knots times hours gives nautical miles, and one nautical mile of latitude is
                // 1/60 of a degree; dt is capped at 0.02 h, which is 72 s. At 480 kt and 30 s, dt
                // is 0.00833 h, giving 4 nm or about 0.067 degrees.
                double dnm = p.gs * dt / 60.0;
                double hd = Math.toRadians(p.track);
                lat += Math.cos(hd) * dnm;
                // East-west movement in degrees is divided by the cosine of the plane's latitude,
                // because longitude degrees shrink away from the equator.
                lon += dnm * Math.sin(hd) / Math.cos(Math.toRadians(p.lat));
            }
            project(lat, lon);
            rw.sx = projX;
            rw.sy = projY;
            // Each row's screen point is saved here for hit-testing and labels, even for planes
            // outside the dish.
            rw.shown = Math.hypot(projX - cx, projY - cy) <= reach;
            // The selection is drawn only if it is visible; otherwise sel stays null and no label
            // card is drawn.
            if (rw.shown && same(p.hex, selHex)) sel = rw;
        }

        // Farthest first, so nearer planes are drawn on top; the selection last of all.
        for (int i = rows.size() - 1; i >= 0; i--) {
            // rows is nearest-first, so walking it backwards paints the farthest first.
            Row rw = rows.get(i);
            if (!rw.shown || rw == sel) continue;
            drawPlane(canvas, rw, false, pinned);
        }
        if (sel != null) drawPlane(canvas, sel, true, pinned);

        // Callsign labels skip any spot that overlaps a label already placed.
        int labels = 0;
        // The selected plane's card is drawn first and its box recorded first, so callsign labels
        // avoid it.
        if (sel != null) {
            Feed.Plane p = sel.p;
            String tc = callOf(p);
            String tv = altText(p.alt);
            float tw = Math.max(textW(tc, 13 * dp, SB), textW(tv, 10.5f * dp, M)) + 16 * dp;
            float th = 36 * dp;
            // The card starts 16 dp right of the plane and is centred on it vertically.
            float tx = sel.sx + 16 * dp;
            // Flips to the left of the plane when the card would pass the dish card's right edge.
            if (tx + tw > right - 6 * dp) tx = sel.sx - 16 * dp - tw;
            float ty = sel.sy - th / 2;
            card(canvas, tx, ty, tx + tw, ty + th, 10 * dp, 0xE6191C23);
            textLeft(canvas, tc, tx + 8 * dp, ty + 16 * dp, 13 * dp, SB, 0xFFF5F1EA);
            textLeft(canvas, tv, tx + 8 * dp, ty + 30 * dp, 10.5f * dp, M, planeCol(p, sel.route, true, pinned));
            labelBoxes[labels * 4] = tx;
            labelBoxes[labels * 4 + 1] = ty;
            labelBoxes[labels * 4 + 2] = tx + tw;
            labelBoxes[labels * 4 + 3] = ty + th;
            labels++;
        }
        // Counts callsign labels drawn, separately from the boxes recorded in labels.
        int labelled = 0;
        // At most 8 callsign labels, taken nearest-first, so the closest traffic is labelled when
        // the dish is crowded.
        for (int i = 0; i < rows.size() && labelled < 8; i++) {
            Row rw = rows.get(i);
            if (!rw.shown || rw == sel || rw.p.call.length() == 0) continue;
            float lw = textW(rw.p.call, 10 * dp, M);
            float lx = rw.sx + 8 * dp, ly = rw.sy - 13 * dp;
            float rx2 = lx + lw + 4 * dp, ry2 = rw.sy + 1 * dp;
            // Labels that would cross the dish's right, left or top edge are skipped rather than
            // clipped.
            if (rx2 > cx + r || lx < cx - r || ly < cy - r) continue;
            boolean hit = false;
            for (int bi = 0; bi < labels; bi++) {
                float ax = labelBoxes[bi * 4], ay = labelBoxes[bi * 4 + 1];
                float bx = labelBoxes[bi * 4 + 2], by = labelBoxes[bi * 4 + 3];
                // The standard rectangle-overlap test: the two boxes overlap only if they overlap
                // on both axes.
                if (lx < bx && rx2 > ax && ly < by && ry2 > ay) { hit = true; break; }
            }
            if (hit) continue;
            labelled++;
            // Once 16 boxes are recorded, later labels are still drawn but no longer block others.
            if (labels < 16) {
                labelBoxes[labels * 4] = lx;
                labelBoxes[labels * 4 + 1] = ly;
                labelBoxes[labels * 4 + 2] = rx2;
                labelBoxes[labels * 4 + 3] = ry2;
                labels++;
            }
            boolean mangalore = rw.route != null && rw.route.mangalore;
            // Non-Mangalore callsigns use a translucent off-white so they stay behind the planes
            // visually.
            textLeft(canvas, rw.p.call, lx, rw.sy - 3 * dp, 10 * dp, M, mangalore ? IXE : alpha(0xFFF5F1EA, 168));
        }

        fill.setColor(accent);
        canvas.drawCircle(cx, cy, 2.5f * dp, fill);
        // The whole dish square is one tap target; onRadarTap picks the plane from the stored
        // touch point.
        tap(cx - r, cy - r, cx + r, cy + r, radarTap);
    }

    /** The trail, a line along the ground track, the selection ring and the plane itself. */
    private void drawPlane(Canvas canvas, Row rw, boolean sel, String pinned) {
        Feed.Plane p = rw.p;
        // The colour is computed once, and the trail, the track line, the glyph and the selected
        // label text all share it.
        int col = planeCol(p, rw.route, sel, pinned);
        this.p.setShader(null);
        this.p.setStyle(Paint.Style.STROKE);
        this.p.setStrokeCap(Paint.Cap.ROUND);
        this.p.setStrokeWidth(1.2f * dp);
        // The trail may change while it is drawn; a failed read only skips it for this frame.
        try {
            // The trail is a list of latitude and longitude pairs, projected and joined segment by
            // segment.
            ArrayList<double[]> tr = p.trail;
            int n = tr.size();
            if (n > 1) {
                project(tr.get(0)[0], tr.get(0)[1]);
                float px = projX, py = projY;
                for (int i = 1; i < n; i++) {
                    double[] pt = tr.get(i);
                    project(pt[0], pt[1]);
                    // Alpha grows with the index from 24 upwards. With n = 10, segment 1 gets 35
                    // and segment 9 gets 123.
                    this.p.setColor(alpha(col, i * 110 / n + 24));
                    canvas.drawLine(px, py, projX, projY, this.p);
                    px = projX; py = projY;
                }
            }
        } catch (RuntimeException ignore) {}

        double a = Math.toRadians(p.track);
        // The track line shows one minute of travel: gs/60 nm at radarRadius/60 px per nm. At 420
        // kt that is 7 nm, which is 35 px on a 300 px radius.
        float len = (float) (p.gs / 60.0 / 60.0 * radarRadius);
        this.p.setColor(alpha(col, 110));
        canvas.drawLine(rw.sx, rw.sy, (float) (rw.sx + Math.sin(a) * len), (float) (rw.sy - Math.cos(a) * len), this.p);
        this.p.setStyle(Paint.Style.FILL);

        if (sel) {
            // A pulsing ring around the selected plane.
            float pulse = (float) (Math.sin(SystemClock.uptimeMillis() / 300.0) * 0.5 + 0.5);
            // The sine of uptime over 300 ms, remapped to 0 to 1, repeats about every 1885 ms; the
            // ring's alpha swings from 90 to 210 and its radius from 13 to 16 dp.
            fill.setShader(null);
            fill.setColor(alpha(0xFFD8B26A, 34));
            canvas.drawCircle(rw.sx, rw.sy, 15 * dp, fill);
            this.p.setStyle(Paint.Style.STROKE);
            this.p.setStrokeWidth(1.4f * dp);
            this.p.setColor(alpha(0xFFD8B26A, (int) (120f * pulse) + 90));
            canvas.drawCircle(rw.sx, rw.sy, (pulse * 3 + 13) * dp, this.p);
            this.p.setStyle(Paint.Style.FILL);
        }
        // The selected plane's glyph is drawn larger (8.5 dp against 6) and last, so it sits on
        // top of its ring.
        glyph(canvas, rw.sx, rw.sy, (float) p.track, (sel ? 8.5f : 6) * dp, col);
    }

    /** The key to the colours drawn above, because the screen cannot label itself. */
    private float legend(Canvas c, float x, float y, float w) {
        float ly = y + 10 * dp, lx = x + 6 * dp;
        fill.setShader(null);
        for (int i = 0; i < 5; i++) {
            // The first dot is the ground colour; the other four sample altColor at 2000, 14000,
            // 26000 and 38000 ft, the last being full SKY.
            fill.setColor(i == 0 ? GROUND : altColor((i - 1) * 12000 + 2000));
            c.drawCircle(lx + i * 9 * dp, ly, 3 * dp, fill);
        }
        // The text starts just past the five dots, which span 36 dp plus a 10 dp gap.
        float tx = lx + (36 * dp + 10 * dp);
        textLeft(c, "Altitude", tx, ly + 4 * dp, 12 * dp, R, 0xFF9C958A);
        tx += textW("Altitude", 12 * dp, R) + 18 * dp;
        fill.setColor(0xFFD8B26A);
        c.drawCircle(tx, ly, 3.5f * dp, fill);
        textLeft(c, "Selected", tx + 9 * dp, ly + 4 * dp, 12 * dp, R, 0xFF9C958A);
        tx += textW("Selected", 12 * dp, R) + 27 * dp;
        // The Mangalore key is drawn only if 70 dp remain before the right edge.
        if (70 * dp + tx <= x + w) {
            fill.setColor(IXE);
            c.drawCircle(tx, ly, 3.5f * dp, fill);
            textLeft(c, "Mangalore", tx + 9 * dp, ly + 4 * dp, 12 * dp, R, 0xFF9C958A);
        }
        return y + 32 * dp;
    }

    /** The aircraft under the last tap, given a card to itself. */
    private float selCard(Canvas c, float x, float y, float w) {
        // With no selected plane in rows, the card gives way to the state card for the feed's
        // condition.
        Row r = find(selHex);
        if (r == null) return stateFor(c, x, y, w);
        Feed.Plane p = r.p;
        // A plane counts as pinned only if it has a callsign equal to the feed's pinned one.
        boolean tracked = p.call.length() > 0 && p.call.equals(feed.pinnedCall());
        boolean mangalore = r.route != null && r.route.mangalore;
        float h = 206 * dp, pad = 16 * dp;
        card(c, x, y, x + w, y + h, 20 * dp, 0xFF111319);
        textLeft(c, tracked ? "Pinned flight" : mangalore ? "Mangalore flight" : "Selected flight",
                x + pad, y + 26 * dp, 12 * dp, M, tracked ? 0xFFD8B26A : mangalore ? IXE : 0xFF9C958A);
        if (hasRoute(r.route)) {
            // The route is measured first so it can be right-aligned against the padding.
            float rw2 = routeW(r.route.origin, r.route.dest, 15 * dp, SB);
            route(c, r.route.origin, r.route.dest, x + w - pad - rw2, y + 26 * dp, 15 * dp, SB, mangalore ? IXE : accent);
        } else {
            textRight(c, r.route == null ? "Route loading…" : "Route not published",
                    x + w - pad, y + 26 * dp, 12 * dp, R, 0xFF5D5850);
        }
        textLeft(c, ellip(callOf(p), w - pad * 2, 22 * dp, SB), x + pad, y + 56 * dp, 22 * dp, SB, 0xFFF5F1EA);
        StringBuilder sb = new StringBuilder();
        // Joins the flight number (when the route has one), the airline or its fallback, the type
        // if known, and the distance from the airport.
        if (r.route != null && r.route.flightNo.length() > 0) sb.append(r.route.flightNo).append(" · ");
        sb.append(r.airline != null ? r.airline : "Private / unlisted");
        if (p.type.length() > 0) sb.append(" · ").append(p.type);
        sb.append(" · ").append(Math.round(r.airportKm)).append(" km from ").append(airport().iata);
        textLeft(c, ellip(sb.toString(), w - pad * 2, 12.5f * dp, R), x + pad, y + 78 * dp, 12.5f * dp, R, 0xFF9C958A);
        // Four equal metric columns across the inner width.
        float mw = (w - pad * 2) / 4f, my = y + 100 * dp;
        metric(c, "Altitude", altText(p.alt), x + pad, my, mw, 0xFFF5F1EA);
        metric(c, "Speed", Math.round(p.gs) + " kt", x + pad + mw, my, mw, 0xFFF5F1EA);
        metric(c, "Heading", Math.round(p.track) + "°", x + pad + mw * 2, my, mw, 0xFFF5F1EA);
        metric(c, "Vertical", vsText(p.vs), x + pad + mw * 3, my, mw, vsCol(p.vs));
        // Two buttons split the inner width with a 10 dp gap between them, 60 dp above the card's
        // bottom.
        float by = y + h - 60 * dp, bw = (w - pad * 2 - 10 * dp) / 2f;
        button(c, x + pad, by, x + pad + bw, by + 44 * dp, 22 * dp, tracked ? 0xFF22262F : 0xFF191C23, pinSel);
        textCentre(c, tracked ? "Unpin" : "Pin flight", x + pad + bw / 2, by + 27 * dp, 14 * dp, M, tracked ? 0xFFD8B26A : 0xFFF5F1EA);
        button(c, x + pad + bw + 10 * dp, by, x + pad + bw + 10 * dp + bw, by + 44 * dp, 22 * dp, accent, r.open);
        textCentre(c, "Details", x + pad + bw + 10 * dp + bw / 2, by + 27 * dp, 14 * dp, SB, 0xFF0A0A0A);
        return y + h + 12 * dp;
    }

    /**
     * Resolves the selection when tapped rather than when drawn, so it acts on whatever is
     * selected at that moment.
     */
    private final Runnable pinSel = new Runnable() { @Override public void run() { Row r = find(selHex); if (r != null) togglePin(r.p); } };

    private void metric(Canvas c, String label, String value, float x, float y, float w, int valCol) {
        textLeft(c, label, x, y + 12 * dp, 11 * dp, R, 0xFF5D5850);
        // The value shrinks from 17 dp in 1 dp steps, stopping at 12 dp, until it fits the column
        // less 6 dp; a value that still does not fit is drawn at 12 dp.
        float size = 17 * dp;
        while (size > 12 * dp && textW(value, size, SB) > w - 6 * dp) size -= 1 * dp;
        textLeft(c, value, x, y + 36 * dp, size, SB, valCol);
    }

    // ----- The scrolling flight list -----

    /** The first few flights by distance, under a header that links to the full list. */
    private float nearest(Canvas canvas, float x, float y, float w, int limit) {
        // While a flight is pinned, its header opens it, on the radar or not.
        if (feed.pinnedCall().length() > 0) y = header(canvas, "Pinned · " + feed.pinnedCall(), x, y + 4 * dp, w, "Open", toPinned);
        // With no planes, only the pinned header (if any) is drawn.
        if (rows.isEmpty()) return y;
        float ny = header(canvas, "Nearest flights", x, y + 4 * dp, w, "See all", toFlights);
        // Takes the first limit rows, which are nearest-first whatever the Flights tab's sort.
        for (int i = 0; i < rows.size() && i < limit; i++) ny = flightRow(canvas, rows.get(i), x, ny, w);
        return ny;
    }

    /** One tappable flight: heading glyph, callsign, route, altitude, speed and distance. */
    private float flightRow(Canvas canvas, Row rw, float x, float y, float w) {
        Feed.Plane p = rw.p;
        float h = 64 * dp;
        button(canvas, x, y, x + w, y + h, 18 * dp, 0xFF111319, rw.open);
        // Never drawn as selected, so only the pin or Mangalore route changes the tint here.
        int col = planeCol(p, rw.route, false, feed.pinnedCall());
        fill.setShader(null);
        fill.setColor(alpha(col, 34));
        canvas.drawCircle(x + 32 * dp, y + h / 2, 19 * dp, fill);
        glyph(canvas, x + 32 * dp, y + h / 2, (float) p.track, 7.5f * dp, col);
        float rightEdge = x + w - 16 * dp;
        String topR = altText(p.alt);
        String botR = Math.round(p.gs) + " kt · " + Math.round(rw.nm) + " nm";
        textRight(canvas, topR, rightEdge, y + 28 * dp, 14 * dp, SB, 0xFFF5F1EA);
        textRight(canvas, botR, rightEdge, y + 47 * dp, 12 * dp, R, 0xFF9C958A);
        // The right column is measured first, and the callsign and route get whatever width is
        // left.
        float rightW = Math.max(textW(topR, 14 * dp, SB), textW(botR, 12 * dp, R));
        float tx = x + 64 * dp, maxW = rightEdge - rightW - 12 * dp - tx;
        String call = ellip(callOf(p), maxW, 15 * dp, SB);
        textLeft(canvas, call, tx, y + 28 * dp, 15 * dp, SB, 0xFFF5F1EA);
        float cw = textW(call, 15 * dp, SB);
        // The route is drawn only when it fits beside the ellipsized callsign; otherwise it is
        // left off.
        if (hasRoute(rw.route) && cw + 10 * dp + routeW(rw.route.origin, rw.route.dest, 11.5f * dp, M) <= maxW)
            route(canvas, rw.route.origin, rw.route.dest, tx + cw + 10 * dp, y + 27.5f * dp, 11.5f * dp, M,
                    rw.route.mangalore ? IXE : accent);
        textLeft(canvas, ellip((rw.airline != null ? rw.airline : "Private / unlisted")
                        + (p.type.length() > 0 ? " · " + p.type : ""), maxW, 12.5f * dp, R),
                tx, y + 47 * dp, 12.5f * dp, R, 0xFF9C958A);
        return y + h + 8 * dp;
    }

    private float drawFlightsTab(Canvas canvas, float x, float y, float w) {
        String[] st = { "Nearest", "Highest", "Fastest" };
        float cx = x;
        // Each chip advances x by the value chip() returns plus an 8 dp gap, and carries its
        // sortRun entry.
        for (int i = 0; i < 3; i++) { cx += chip(canvas, st[i], cx, y, sortMode == i, sortRun[i]) + 8 * dp; }
        float ny = y + (34 * dp + 16 * dp);
        if (rows.isEmpty()) return stateFor(canvas, x, ny, w);
        // Two columns from 560 dp wide, one otherwise.
        int cols = w >= 560 * dp ? 2 : 1;
        float gap = 10 * dp, cellW = (w - gap * (cols - 1)) / cols;
        float rh = 72 * dp;
        textLeft(canvas, rows.size() + " aircraft within 60 nm of " + airport().city, x, ny + 12 * dp, 13 * dp, R, 0xFF9C958A);
        ny += 26 * dp;
        // Rows outside the visible band only reserve their height.
        for (int i = 0; i < sorted.size(); i += cols) {
            float rowY = ny;
            for (int cix = 0; cix < cols && i + cix < sorted.size(); cix++) {
                float bottom = rowY + rh;
                // Cells outside the band from cTop to cBottom return their bottom without drawing,
                // so ny still advances. Drawn cells return their own bottom plus 8 dp, so with two
                // columns ny ends on the last cell in the row.
                ny = (rowY > cBottom || bottom < cTop) ? bottom : flightRow(canvas, sorted.get(i + cix), x + cix * (cellW + gap), rowY, cellW);
            }
        }
        return ny;
    }

    /**
     * Filled by the constructor; index i sets sortMode to i.
     */
    private final Runnable[] sortRun = new Runnable[3];

    // ----- Arrivals and departures, one page -----

    private final Runnable segArr = new Runnable() { @Override public void run() { showDep = false; scrollTo(0); } };
    private final Runnable segDep = new Runnable() { @Override public void run() { showDep = true; scrollTo(0); } };

    /** A switch between arrivals and departures, then the board for the one chosen. */
    private float drawBoardsTab(Canvas canvas, float x, float y, float w, long now) {
        // A pill-shaped segmented control; the active half is filled with the accent colour.
        float seg = 48 * dp;
        card(canvas, x, y, x + w, y + seg, seg / 2, 0xFF191C23);
        float by = y + 4 * dp;
        float bw = (w - 8 * dp) / 2;
        for (int i = 0; i < 2; i++) {
            float bx = x + 4 * dp + i * bw;
            // Half 0 is arrivals and half 1 is departures; on is true for the half that matches
            // showDep.
            boolean on = showDep == (i == 1);
            if (on) card(canvas, bx, by, bx + bw, by + seg - 8 * dp, (seg - 8 * dp) / 2, accent);
            else if (pressing(bx, y, bx + bw, y + seg)) card(canvas, bx, by, bx + bw, by + seg - 8 * dp, (seg - 8 * dp) / 2, 0xFF22262F);
            int count = (i == 0 ? arrs : deps).size();
            textCentre(canvas, (i == 0 ? "Arrivals" : "Departures") + (count > 0 ? "  " + count : ""),
                    bx + bw / 2, 5 * dp + (y + seg / 2), 14 * dp, on ? SB : M, on ? 0xFF0A0A0A : 0xFFF5F1EA);
            // Each half is a separate tap target spanning the control's full height.
            tap(bx, y, bx + bw, y + seg, i == 0 ? segArr : segDep);
        }
        y += seg + 16 * dp;
        textLeft(canvas, ellip(airport().name + " · " + airport().iata, w * .55f, 13 * dp, M), x, y + 12 * dp, 13 * dp, M, 0xFF9C958A);
        textRight(canvas, (showDep ? "Since take-off" : "Estimated landing") + " · 250 nm", x + w, y + 12 * dp, 12 * dp, R, 0xFF5D5850);
        y += 26 * dp;
        ArrayList<Board> bd = showDep ? deps : arrs;
        // No routed rows for this side: if the board snapshot is empty too, the feed state card is
        // shown; otherwise routes are still being matched.
        if (bd.isEmpty()) return boardRows.isEmpty() ? stateFor(canvas, x, y, w)
                : stateCard(canvas, x, y, w, "Matching routes…", (showDep ? "Departures from " : "Flights inbound to ") + airport().iata
                        + " within 250 nm appear as routes are found", false);

        boolean two = w >= 560 * dp;
        int cols = two ? 2 : 1;
        float gap = 10 * dp, cw = (w - gap * (cols - 1)) / cols;
        for (int i = 0; i < bd.size(); i += cols) {
            float rowY = y;
            for (int c = 0; c < cols && i + c < bd.size(); c++)
                rowY = boardRow(canvas, bd.get(i + c), x + c * (cw + gap), y, cw, now);
            y = rowY;
        }
        return y;
    }

    private float boardRow(Canvas canvas, Board b, float x, float y, float w, long now) {
        float h = 64 * dp;
        // Off-screen rows reserve the same 72 dp (64 plus 8) without drawing.
        if (y > cBottom || y + h < cTop) return y + h + 8 * dp;
        Feed.Route rt = b.r.route;
        // buildBoards only adds rows with a route, so rt is set here.
        boolean m = rt.mangalore;
        button(canvas, x, y, x + w, y + h, 18 * dp, 0xFF111319, b.r.open);
        // A thin coloured stripe on the left edge marks Mangalore flights.
        if (m) card(canvas, x, y + 14 * dp, x + 3 * dp, y + h - 14 * dp, 1.5f * dp, IXE);
        String t, st;
        if (showDep) {
            // The departure time is now minus the elapsed minutes; at the gate (-1) it shows
            // dashes.
            t = b.min >= 0 ? hhmmAt(now - b.min * 60000L) : "--:--";
            st = b.min < 0 ? "At the gate" : b.min == 0 ? "Just now" : b.min + " min ago";
        } else {
            // 100000 is the at-origin marker from buildBoards.
            boolean unknown = b.min >= 100000;
            t = b.col == 0xFF3DDC97 || unknown ? "--:--" : hhmmAt(now + b.min * 60000L);
            // Landed arrivals read "On the ground". Otherwise, 85 minutes reads "In 1 h 25 min"
            // and 12 reads "In 12 min".
            st = unknown ? "Not departed yet"
                    : b.col == 0xFF3DDC97 ? "On the ground"
                    : (b.min >= 60 ? "In " + (b.min / 60) + " h " + (b.min % 60) : "In " + b.min) + " min";
        }
        textLeft(canvas, t, x + 16 * dp, y + 29 * dp, 17 * dp, SB, m ? IXE : 0xFFD8B26A);
        textLeft(canvas, st, x + 16 * dp, y + 48 * dp, 11.5f * dp, R, 0xFF5D5850);
        // The status pill is sized to its text plus 22 dp and pinned 14 dp from the right edge.
        float sw = textW(b.status, 12 * dp, M) + 22 * dp;
        float sx2 = x + w - 14 * dp - sw;
        card(canvas, sx2, y + h / 2 - 14 * dp, sx2 + sw, y + h / 2 + 14 * dp, 14 * dp, alpha(b.col, 34));
        textCentre(canvas, b.status, sx2 + sw / 2, y + h / 2 + 4.5f * dp, 12 * dp, M, b.col);
        // The middle text starts 92 dp in and stops 10 dp before the pill.
        float tx = x + 92 * dp, mx = sx2 - 10 * dp - tx;
        textLeft(canvas, ellip(rt.flightNo.length() > 0 ? rt.flightNo : callOf(b.r.p), mx, 15 * dp, SB), tx, y + 29 * dp, 15 * dp, SB, 0xFFF5F1EA);
        // The far end of the trip is shown by name when the route has one, else by code; the code
        // is appended only if it differs from that text.
        String other = showDep ? (rt.to.length() > 0 ? rt.to : rt.dest) : (rt.from.length() > 0 ? rt.from : rt.origin);
        String code = showDep ? rt.dest : rt.origin;
        textLeft(canvas, ellip(other + (code.length() > 0 && !code.equals(other) ? " · " + code : ""), mx, 12.5f * dp, R),
                tx, y + 48 * dp, 12.5f * dp, R, m ? IXE : 0xFF9C958A);
        return y + h + 8 * dp;
    }

    /**
     * Uses tmpDate so the frame's date is untouched; formats in the airport's zone.
     */
    private String hhmmAt(long t) { tmpDate.setTime(t); return dHm.format(tmpDate); }

    // ----- Airport picker -----

    private Runnable[] pickRun;

    /**
     * Every airport the deck knows about, grouped, with the one in view marked.
     * Two columns where the width allows, because this is a long list and halving
     * it halves the scrolling.
     */
    private float drawPicker(Canvas c, float x, float y, float w) {
        // Built once, lazily; entry i opens Airport.ALL[i], so the indices in the loop below line
        // up.
        if (pickRun == null) {
            pickRun = new Runnable[Airport.ALL.length];
            for (int i = 0; i < pickRun.length; i++) { final Airport a = Airport.ALL[i]; pickRun[i] = new Runnable() { @Override public void run() { choose(a); } }; }
        }
        y = wrap(c, "Pick the airport to follow. Flights, boards, weather and prayer times switch to it.",
                x, y, w, 13 * dp, R, 0xFF9C958A, 19 * dp, 0);
        y += 8 * dp;
        int cols = w >= 560 * dp ? 2 : 1;
        float gap = 10 * dp, cw = (w - gap * (cols - 1)) / cols, rh = 64 * dp;
        // Airports are listed group by group in GROUPS order, and an airport whose group is absent
        // from GROUPS is not shown.
        for (String g : Airport.GROUPS) {
            y = header(c, g, x, y + 6 * dp, w, null, null);
            int placed = 0;
            for (int i = 0; i < Airport.ALL.length; i++) {
                Airport a = Airport.ALL[i];
                if (!a.group.equals(g)) continue;
                // Cells fill left to right, then down, counted within the group.
                float cx = x + placed % cols * (cw + gap);
                float cy = y + placed / cols * (rh + gap);
                placed++;
                // Off-screen cells are still counted in placed, so the group's height stays right.
                if (cy > cBottom || cy + rh < cTop) continue;
                boolean us = a == airport();
                button(c, cx, cy, cx + cw, cy + rh, 18 * dp, us ? alpha(accent, 34) : 0xFF111319, pickRun[i]);
                if (us) stroke(c, cx, cy, cx + cw, cy + rh, 18 * dp, alpha(accent, 153), 1.2f * dp);
                card(c, cx + 10 * dp, cy + 12 * dp, cx + 10 * dp + 54 * dp, cy + rh - 12 * dp, 12 * dp, us ? accent : 0xFF22262F);
                textCentre(c, a.iata, cx + 10 * dp + 27 * dp, cy + rh / 2 + 5.5f * dp, 15 * dp, SB, us ? 0xFF0A0A0A : 0xFFF5F1EA);
                float tx = cx + 10 * dp + 54 * dp + 14 * dp;
                // The followed airport's text is kept 24 dp shorter to leave room for the check
                // icon.
                float mw = cw - (tx - cx) - (us ? 40 : 16) * dp;
                textLeft(c, ellip(a.city, mw, 15 * dp, SB), tx, cy + 28 * dp, 15 * dp, SB, 0xFFF5F1EA);
                textLeft(c, ellip(a.name, mw, 12 * dp, R), tx, cy + 47 * dp, 12 * dp, R, 0xFF9C958A);
                if (us) icon(c, "check", cx + cw - 22 * dp, cy + rh / 2, 18 * dp, accent);
            }
            // Rounds the row count up. Five airports in two columns make three rows of 74 dp each.
            y += (placed + cols - 1) / cols * (rh + gap) + 6 * dp;
        }
        return y;
    }

    // ----- The local time tab -----

    private float drawClockTab(Canvas canvas, float x, float y, float w, long now) {
        // Wide, the cards read as two columns: empty space beside a card is wasted height.
        if (w >= 560 * dp) {
            // Wide: the clock, world clocks and weather go in the left column, prayer times and
            // rates in the right.
            float gap = 16 * dp, cw = (w - gap) / 2;
            float left = heroClock(canvas, x, y, cw);
            left = worldClocks(canvas, x, left, cw);
            left = weatherCard(canvas, x, left, cw);
            float right = prayerCard(canvas, x + cw + gap, y, cw, now);
            right = ratesCard(canvas, x + cw + gap, right, cw);
            return Math.max(left, right);
        }
        float ny = heroClock(canvas, x, y, w);
        ny = worldClocks(canvas, x, ny, w);
        ny = weatherCard(canvas, x, ny, w);
        ny = prayerCard(canvas, x, ny, w, now);
        ny = ratesCard(canvas, x, ny, w);
        return ny;
    }

    /** The clock tab's own hero: time, date, and where the clock is reading. */
    private float heroClock(Canvas c, float x, float y, float w) {
        float h = 156 * dp;
        card(c, x, y, x + w, y + h, 24 * dp, 0xFF111319);
        textLeft(c, airport().city + " · " + airport().iata, x + 20 * dp, y + 30 * dp, 12.5f * dp, M, accent);
        textRight(c, "UTC " + uHm.format(date), x + w - 20 * dp, y + 30 * dp, 12.5f * dp, M, 0xFF9C958A);
        // Hours and minutes are large; the seconds follow at 22 dp, placed by the measured width
        // of the big text.
        String big = dHm.format(date);
        textLeft(c, big, x + 18 * dp, y + 98 * dp, 56 * dp, L, 0xFFF5F1EA);
        textLeft(c, dSs.format(date), x + 24 * dp + textW(big, 56 * dp, L), y + 98 * dp, 22 * dp, L, 0xFF9C958A);
        textLeft(c, dDate.format(date), x + 20 * dp, y + 130 * dp, 14 * dp, R, 0xFF9C958A);
        return y + h + 12 * dp;
    }

    /** Riyadh, Mangalore and Auckland, each with its own date so a crossing is unmistakable. */
    private float worldClocks(Canvas c, float x, float y, float w) {
        float gap = 8 * dp;
        float cw = (w - gap * 2) / 3, h = 84 * dp;
        // yyyyMMdd strings compare in the same order as the dates they name, so compareTo gives
        // the day offset's sign.
        String today = dDay.format(date);
        for (int i = 0; i < 3; i++) {
            float cx = x + i * (cw + gap);
            card(c, cx, y, cx + cw, y + h, 18 * dp, 0xFF111319);
            textLeft(c, ellip(WORLD[i][0], cw - 24 * dp, 12 * dp, M), cx + 12 * dp, y + 24 * dp, 12 * dp, M, 0xFF9C958A);
            textLeft(c, wHm[i].format(date), cx + 12 * dp, y + 52 * dp, 21 * dp, SB, 0xFFF5F1EA);
            // A zone that is ahead is already on a later date string. If the airport is on
            // 20240101 and another zone is on 20240102, d is positive and the label reads
            // "Tomorrow".
            int d = wDay[i].format(date).compareTo(today);
            textLeft(c, d > 0 ? "Tomorrow" : d < 0 ? "Yesterday" : "Today",
                    cx + 12 * dp, y + 70 * dp, 11.5f * dp, R, d == 0 ? 0xFF5D5850 : 0xFFD8B26A);
        }
        return y + h + 12 * dp;
    }

    /** A label, a value, and an optional rule, the shape every data card below shares. */
    private float keyValue(Canvas c, String k, String v, float x, float y, float w, int col, boolean rule) {
        // The value is ellipsized to the width left after the key and a 16 dp gap, then
        // right-aligned.
        textLeft(c, k, x, y + 26 * dp, 13.5f * dp, R, 0xFF9C958A);
        String vv = ellip(v, w - textW(k, 13.5f * dp, R) - 16 * dp, 14 * dp, M);
        textRight(c, vv, x + w, y + 26 * dp, 14 * dp, M, col);
        // A 1 px rule at the bottom of the 40 dp row.
        if (rule) { fill.setShader(null); fill.setColor(0x14FFFFFF); c.drawRect(x, y + 40 * dp - 1, x + w, y + 40 * dp, fill); }
        return y + 40 * dp;
    }

    private float weatherCard(Canvas c, float x, float y, float w) {
        Feed.Weather wx = feed.weather;
        Feed.Air air = feed.air;
        float pad = 18 * dp;
        // Until the feed reports weather, a short loading card is drawn instead.
        if (!wx.ok) {
            card(c, x, y, x + w, y + 84 * dp, 20 * dp, 0xFF111319);
            textLeft(c, "Weather", x + pad, y + 32 * dp, 17 * dp, SB, 0xFFF5F1EA);
            textLeft(c, "Loading " + airport().city + " weather…", x + pad, y + 58 * dp, 13 * dp, R, 0xFF9C958A);
            return y + 96 * dp;
        }
        // A dust alert needs air data, plus either dust above 150 or a known visibility under 3000
        // m.
        boolean dust = air.ok && (air.dust > 150 || wx.vis >= 0 && wx.vis < 3000);
        // Four fixed rows (humidity, wind, sunrise, sunset), plus air quality and visibility when
        // each is available.
        int rows = 4 + (air.ok ? 1 : 0) + (wx.vis >= 0 ? 1 : 0);
        // 104 dp of header, 40 dp per row and 8 dp of padding: with all six rows the card is 352
        // dp.
        float h = 104 * dp + rows * 40 * dp + 8 * dp;
        card(c, x, y, x + w, y + h, 20 * dp, 0xFF111319);
        textLeft(c, "Weather", x + pad, y + 30 * dp, 13 * dp, M, 0xFF9C958A);
        float tx = x + pad;
        String ts = Math.round(wx.temp) + "°";
        textLeft(c, ts, tx - 2 * dp, y + 84 * dp, 48 * dp, L, 0xFFF5F1EA);
        float tw = textW(ts, 48 * dp, L);
        textLeft(c, ellip(DeckView.sky(wx.code), x + w - pad - (tx + tw + 12 * dp), 15 * dp, M), tx + tw + 12 * dp, y + 64 * dp, 15 * dp, M, 0xFFF5F1EA);
        if (dust) textLeft(c, "Dust alert", tx + tw + 12 * dp, y + 84 * dp, 13 * dp, M, 0xFFFF5D5D);

        float vy = y + 100 * dp, iw = w - pad * 2;
        vy = keyValue(c, "Humidity", wx.hum + "%", tx, vy, iw, 0xFFF5F1EA, true);
        vy = keyValue(c, "Wind", Math.round(wx.wind) + " km/h", tx, vy, iw, 0xFFF5F1EA, true);
        // A negative visibility means unknown. Values of 10000 or more round to whole km; 4500
        // becomes 4.5 km through tenths.
        if (wx.vis >= 0)
            vy = keyValue(c, "Visibility", wx.vis >= 10000 ? Math.round(wx.vis / 1000) + " km" : (Math.round(wx.vis / 100) / 10.0) + " km", tx, vy, iw, 0xFFF5F1EA, true);
        // With a dust alert the dust level replaces the AQI and is tinted red.
        if (air.ok)
            vy = keyValue(c, "Air quality", dust ? "Dust " + Math.round(air.dust) + " µg/m³" : "AQI " + air.aqi + " · " + aqiWord(air.aqi),
                    tx, vy, iw, dust ? 0xFFFF5D5D : aqiCol(air.aqi), true);
        vy = keyValue(c, "Sunrise", wx.sunrise, tx, vy, iw, 0xFFF5F1EA, true);
        // The last row takes no rule under it, and its return value is not needed.
        keyValue(c, "Sunset", wx.sunset, tx, vy, iw, 0xFFF5F1EA, false);
        return y + h + 12 * dp;
    }

    private int aqiCol(int aqi) {
        // Same breakpoints as aqiWord, with the top two bands sharing red.
        return aqi <= 50 ? 0xFF3DDC97 : aqi <= 100 ? 0xFFF5F1EA : aqi <= 150 ? 0xFFD8B26A : 0xFFFF5D5D;
    }

    /** The six times of the day, with the next one highlighted and a countdown to it. */
    private float prayerCard(Canvas c, float x, float y, float w, long now) {
        Feed.Day d = feed.day;
        float pad = 18 * dp;
        // Until the day's times arrive, a loading card is drawn instead.
        if (!d.ok) {
            card(c, x, y, x + w, y + 84 * dp, 20 * dp, 0xFF111319);
            textLeft(c, "Prayer times", x + pad, y + 32 * dp, 17 * dp, SB, 0xFFF5F1EA);
            textLeft(c, "Loading…", x + pad, y + 58 * dp, 13 * dp, R, 0xFF9C958A);
            return y + 96 * dp;
        }
        int next = -1;
        // The next prayer is the first of today's six times still after now.
        for (int i = 0; i < 6; i++) if (d.today[i] > now) { next = i; break; }
        boolean tomorrow = next < 0;
        // If all six have passed, the countdown and the list switch to tomorrow, starting from its
        // first time.
        long nextAt = tomorrow ? d.tomorrow[0] : d.today[next];
        if (tomorrow) next = 0;

        // The header takes 92 dp, six rows take 240 dp and 8 dp of padding follow.
        float h = 92 * dp + 240 * dp + 8 * dp;
        card(c, x, y, x + w, y + h, 20 * dp, 0xFF111319);
        textLeft(c, "Prayer times", x + pad, y + 30 * dp, 13 * dp, M, 0xFF9C958A);
        textRight(c, ellip(d.hijri, w / 2 - pad, 12 * dp, R), x + w - pad, y + 30 * dp, 12 * dp, R, 0xFF5D5850);

        // Whole minutes, never negative: 95 minutes reads "1h 35m" and 40 reads "40 min".
        long mins = Math.max(0, nextAt - now) / 60000;
        String in = mins >= 60 ? (mins / 60 + "h " + mins % 60 + "m") : (mins + " min");
        textLeft(c, ellip(Feed.Day.NAMES[next] + (tomorrow ? " tomorrow" : "") + " in " + in, w - pad * 2, 20 * dp, SB),
                x + pad, y + 66 * dp, 20 * dp, SB, 0xFFD8B26A);

        float vy = y + 84 * dp, iw = w - pad * 2;
        for (int i = 0; i < 6; i++) {
            long t = tomorrow ? d.tomorrow[i] : d.today[i];
            // Passed times are dimmed only on today's list; tomorrow's are all ahead.
            boolean isNext = i == next, passed = !tomorrow && t <= now;
            if (isNext) card(c, x + 8 * dp, vy + 4 * dp, x + w - 8 * dp, vy + 38 * dp, 12 * dp, alpha(0xFFD8B26A, 24));
            vy = keyValue(c, Feed.Day.NAMES[i], hhmmAt(t), x + pad, vy, iw,
                    isNext ? 0xFFD8B26A : passed ? 0xFF5D5850 : 0xFFF5F1EA, false);
        }
        return y + h + 12 * dp;
    }

    // ----- Currency and crypto, one card -----

    private float ratesCard(Canvas c, float x, float y, float w) {
        Feed.Fx fx = feed.fx;
        float pad = 18 * dp;
        // Until rates arrive, a loading card is drawn instead.
        if (!fx.ok) {
            card(c, x, y, x + w, y + 84 * dp, 20 * dp, 0xFF111319);
            textLeft(c, "Rates", x + pad, y + 32 * dp, 17 * dp, SB, 0xFFF5F1EA);
            textLeft(c, "Loading rates…", x + pad, y + 58 * dp, 13 * dp, R, 0xFF9C958A);
            return y + 96 * dp;
        }
        // A 44 dp header, three rate rows of 56 dp and 10 dp of padding.
        float h = 44 * dp + 168 * dp + 10 * dp;
        card(c, x, y, x + w, y + h, 20 * dp, 0xFF111319);
        textLeft(c, "Rates", x + pad, y + 30 * dp, 13 * dp, M, 0xFF9C958A);
        textRight(c, fx.date, x + w - pad, y + 30 * dp, 12 * dp, R, 0xFF5D5850);

        float vy = y + 44 * dp, tx = x + pad, iw = w - pad * 2;
        // Four decimals for AED to INR and six for INR to USD, since the second is a small
        // fraction.
        vy = rate(c, "AED to INR", String.format(Locale.US, "%.4f", fx.aedInr), pctChange(fx.aedInr, fx.prevAedInr), tx, vy, iw, true);
        vy = rate(c, "INR to USD", String.format(Locale.US, "%.6f", fx.inrUsd), pctChange(fx.inrUsd, fx.prevInrUsd), tx, vy, iw, true);
        // Without a Bitcoin price no 24-hour change is shown either.
        double btc = feed.btcUsd;
        // A Bitcoin price of 0 or less counts as missing; the row then shows "--" and NaN hides
        // the change.
        rate(c, "Bitcoin", btc > 0 ? "$" + String.format(Locale.US, "%,.0f", btc) : "--",
                btc > 0 ? feed.btcChg24 : Double.NaN, tx, vy, iw, false);
        return y + h + 12 * dp;
    }

    /** One rate line: the pair, the value and, when known, a tinted percentage change. */
    private float rate(Canvas c, String pair, String value, double chg, float x, float y, float w, boolean rule) {
        textLeft(c, pair, x, y + 33 * dp, 14 * dp, R, 0xFF9C958A);
        float rx = x + w;
        if (!Double.isNaN(chg)) {
            // The sign is written explicitly and the magnitude to two places: 3.6 against 3.5 is
            // 2.857, shown as "+2.86%".
            String pct = (chg >= 0 ? "+" : "-") + String.format(Locale.US, "%.2f%%", Math.abs(chg));
            // Changes under 0.005 percent are grey, so a rounded "+0.00%" is not tinted as a rise.
            int col = Math.abs(chg) < 0.005 ? 0xFF9C958A : chg > 0 ? 0xFF3DDC97 : 0xFFFF5D5D;
            float pw = textW(pct, 12 * dp, M) + 16 * dp;
            card(c, rx - pw, y + 17 * dp, rx, y + 41 * dp, 12 * dp, alpha(col, 32));
            textCentre(c, pct, rx - pw / 2, y + 33.5f * dp, 12 * dp, M, col);
            // The value is right-aligned to the left of the pill, with 10 dp between them.
            rx -= pw + 10 * dp;
        }
        textRight(c, value, rx, y + 34 * dp, 17 * dp, SB, 0xFFF5F1EA);
        if (rule) {
            fill.setShader(null);
            fill.setColor(0x14FFFFFF);
            c.drawRect(x, y + 56 * dp - 1, x + w, y + 56 * dp, fill);
        }
        return y + 56 * dp;
    }

    // ----- The flight page -----

    private float drawDetail(Canvas canvas, float x, float y, float w, long now) {
        // Captured as final so the button Runnables below keep this plane even if detail changes
        // later.
        final Feed.Plane p = detail;
        // A row exists only while the plane is in the radar snapshot, which decides the heading
        // text and the "Show on radar" button.
        Row r = find(p.hex);
        // The route is fetched fresh from the feed, so the page updates as soon as a route
        // arrives.
        Feed.Route rt = p.call.length() > 0 ? feed.route(p.call) : null;
        boolean tracked = p.call.length() > 0 && p.call.equals(feed.pinnedCall());
        boolean mangalore = rt != null && rt.mangalore;
        // A positive report time counts as having a position; it gates the metric tiles, the
        // distance and the last-position time.
        boolean airborne = p.at > 0;
        float pad = 20 * dp;
        // The card grows by 28 dp to fit the large origin and destination codes.
        float h = hasRoute(rt) ? 168 * dp : 140 * dp;
        card(canvas, x, y, x + w, y + h, 24 * dp, 0xFF111319);
        // The first match wins: pinned, then Mangalore, then live distance, then airborne outside
        // the radar, then not tracked.
        String head = tracked ? "Pinned flight"
                : mangalore ? "Mangalore flight"
                : r != null ? "Live · " + Math.round(r.nm) + " nm from " + airport().city
                : airborne ? "Outside the radar" : "Not tracked right now";
        textLeft(canvas, head, x + pad, y + 30 * dp, 12.5f * dp, M,
                tracked ? 0xFFD8B26A : mangalore ? IXE : accent);
        if (hasRoute(rt)) {
            int rc = mangalore ? IXE : 0xFFF5F1EA;
            textLeft(canvas, rt.origin, x + pad, y + 84 * dp, 36 * dp, SB, rc);
            textRight(canvas, rt.dest, x + w - pad, y + 84 * dp, 36 * dp, SB, rc);
            float fx = x + pad + textW(rt.origin, 36 * dp, SB) + 14 * dp;
            float fx2 = x + w - pad - textW(rt.dest, 36 * dp, SB) - 14 * dp;
            float ay = y + 71 * dp;
            // The line and plane icon between the codes are drawn only when more than 40 dp
            // separate them.
            if (fx2 - fx > 40 * dp) {
                fill.setShader(null);
                fill.setColor(0xFF22262F);
                canvas.drawRect(fx, ay - 0.75f * dp, fx2, ay + 0.75f * dp, fill);
                float mid = (fx + fx2) / 2;
                fill.setColor(0xFF111319);
                canvas.drawCircle(mid, ay, 16 * dp, fill);
                // The plane icon is turned a quarter so it lies along the route line.
                canvas.save();
                // The icon is turned 90 degrees so it lies along the route line.
                canvas.rotate(90, mid, ay);
                icon(canvas, "plane", mid, ay, 20 * dp, mangalore ? IXE : accent);
                canvas.restore();
            }
            float ncw = w / 2 - pad - 6 * dp;
            textLeft(canvas, ellip(rt.from, ncw, 13 * dp, R), x + pad, y + 106 * dp, 13 * dp, R, 0xFF9C958A);
            textRight(canvas, ellip(rt.to, ncw, 13 * dp, R), x + w - pad, y + 106 * dp, 13 * dp, R, 0xFF9C958A);
        } else {
            textLeft(canvas, ellip(callOf(p), w - pad * 2, 32 * dp, SB), x + pad, y + 76 * dp, 32 * dp, SB, 0xFFF5F1EA);
            textLeft(canvas, rt == null ? (p.call.length() > 0 ? "Route loading…" : "No callsign broadcast") : "Route not published",
                    x + pad, y + 98 * dp, 13 * dp, R, 0xFF9C958A);
        }
        // The divider position follows whichever header layout was drawn.
        float ay = y + (hasRoute(rt) ? 124 : 96) * dp;
        fill.setShader(null);
        fill.setColor(0x14FFFFFF);
        // A 1 px divider 8 dp below the header.
        canvas.drawRect(x + pad, ay + 8 * dp, x + w - pad, 8 * dp + ay + 1, fill);
        String airline = airlineOf(p);
        StringBuilder sb = new StringBuilder();
        sb.append((rt != null && rt.flightNo.length() > 0 ? rt.flightNo : callOf(p))).append(" · ");
        sb.append(airline != null ? airline : "Private / unlisted");
        if (p.type.length() > 0) sb.append(" · ").append(p.type);
        textLeft(canvas, ellip(sb.toString(), w - pad * 2, 13 * dp, R), x + pad, ay + 32 * dp, 13 * dp, R, 0xFF9C958A);

        float ny = y + (h + 12 * dp);
        if (airborne) {
            // Four tiles in a row on a wide screen, two by two otherwise.
            boolean two = w >= 560 * dp;
            // Four tiles in one row from 560 dp wide, two by two otherwise.
            int cols = two ? 4 : 2;
            float gap = 10 * dp;
            float mw = (w - gap * (cols - 1)) / cols;
            float mh = 84 * dp;
            String[] k = { "Altitude", "Speed", "Heading", "Vertical rate" };
            String[] sv = { altText(p.alt), Math.round(p.gs) + " kt", Math.round(p.track) + "°",
                    vsText(p.vs) + (Math.abs(p.vs) < 100 ? "" : " fpm") };
            for (int i = 0; i < k.length; i++) {
                float cx = x + (i % cols) * (mw + gap);
                float cy = ny + (i / cols) * (mh + gap);
                card(canvas, cx, cy, cx + mw, cy + mh, 18 * dp, 0xFF111319);
                textLeft(canvas, k[i], cx + 16 * dp, cy + 28 * dp, 12 * dp, R, 0xFF9C958A);
                // Each value shrinks from 24 dp in 1 dp steps, stopping at 14 dp, until it fits
                // the tile less 28 dp.
                float fs = 24 * dp;
                while (fs > 14 * dp && textW(sv[i], fs, SB) > mw - 28 * dp) fs -= dp;
                textLeft(canvas, sv[i], cx + 16 * dp, cy + 64 * dp, fs, SB, i == 3 ? vsCol(p.vs) : 0xFFF5F1EA);
            }
            // Rounds the tile rows up: 4 tiles in 2 columns make 2 rows, in 4 columns 1.
            ny += ((k.length + cols - 1) / cols) * (mh + gap) + 2 * dp;
        } else {
            ny = stateCard(canvas, x, ny, w, "Waiting for a position", "This flight is not broadcasting near " + airport().city, false);
        }
        // The details card holds five fixed rows.
        float infoH = 200 * dp;
        // Five 40 dp rows make up the 200 dp body, plus 16 dp of padding.
        card(canvas, x, ny, x + w, ny + infoH + 16 * dp, 20 * dp, 0xFF111319);
        float iy = ny + 8 * dp, iw = w - 32 * dp;
        iy = keyValue(canvas, "Registration", p.reg.length() > 0 ? p.reg : "Unknown", x + 16 * dp, iy, iw, 0xFFF5F1EA, true);
        iy = keyValue(canvas, "Aircraft type", p.type.length() > 0 ? p.type : "Unknown", x + 16 * dp, iy, iw, 0xFFF5F1EA, true);
        iy = keyValue(canvas, "ICAO address", p.hex != null ? p.hex.toUpperCase(Locale.US) : "--", x + 16 * dp, iy, iw, 0xFFF5F1EA, true);
        double airportKm = DeckView.distNm(airport().aLat, airport().aLon, p.lat, p.lon) * 1.852;
        iy = keyValue(canvas, "From " + airport().iata, airborne ? Math.round(airportKm) + " km" : "--", x + 16 * dp, iy, iw, 0xFFF5F1EA, true);
        // tmpDate is set even when there is no report time; in that case the time is not shown.
        tmpDate.setTime(p.at);
        keyValue(canvas, "Last position", airborne ? dHms.format(tmpDate) : "--", x + 16 * dp, iy, iw, 0xFFF5F1EA, false);
        ny += infoH + 28 * dp;

        float bh = 52 * dp, br = bh / 2;
        // A new Runnable is made every frame for the plane captured above.
        button(canvas, x, ny, x + w, ny + bh, br, tracked ? 0xFF191C23 : accent, new Runnable() {
            @Override public void run() { togglePin(p); } });
        textCentre(canvas, tracked ? "Unpin flight" : "Pin this flight",
                x + w / 2, ny + br + 5 * dp, 15 * dp, SB, tracked ? 0xFFD8B26A : 0xFF0A0A0A);
        ny += bh + 10 * dp;
        if (r != null) {
            button(canvas, x, ny, x + w, ny + bh, br, 0xFF191C23, new Runnable() {
                // Selects this plane on the radar, leaves the page (restoring the saved scroll),
                // switches to tab 0 and scrolls to the top so the dish is in view.
                @Override public void run() { selHex = p.hex; closeDetail(); selectTab(0); scrollTo(0); } });
            textCentre(canvas, "Show on radar", x + w / 2, br + ny + 5 * dp, 15 * dp, M, 0xFFF5F1EA);
            ny += bh + 10 * dp;
        }
        return ny;
    }

    // ----- Small derivations -----

    /** Climbing, descending or level tint for a vertical rate in feet per minute. */
    private static int vsCol(int vs) { return vs > 300 ? UP : vs < -300 ? DOWN : 0xFFF5F1EA; }

    /** The AQI band as a word rather than an opaque number. */
    private static String aqiWord(int aqi) {
        // A negative AQI means no value; the other bands are read up from the lowest.
        if (aqi < 0) return "--";
        if (aqi <= 50) return "Good";
        if (aqi <= 100) return "Moderate";
        if (aqi <= 150) return "Sensitive groups";
        if (aqi <= 200) return "Unhealthy";
        return "Very unhealthy";
    }

    /** The change since the previous close, or NaN where no previous close is held. */
    private static double pctChange(double now, double prev) {
        // No previous value (0 or less) gives NaN, which rate() reads as no change to show; 110
        // against 100 gives 10.0.
        return prev <= 0 ? Double.NaN : (now - prev) / prev * 100.0;
    }
}
