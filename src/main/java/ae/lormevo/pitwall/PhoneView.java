/*
 * Draws a three-tab phone screen (race replay, championship standings, season calendar) and a
 * driver detail page from one shared Feed, using the drawing and tap helpers inherited from
 * PhoneUI. Each frame, drawTab picks a page; the replay and detail pages call feed.tick and then
 * refresh, which fills a set of row-aligned arrays (order, gaps, gapCol, ages, tyres, outs) that
 * board, mapCard and drawDetail all read by the same row index. Tap callbacks and the dock change
 * the feed's playhead, playing flag and speed, and set dirty so the next refresh recomputes
 * instead of serving its cache. The calendar is fetched once on a background thread into volatile
 * fields that the drawing thread reads. retry swaps in a new Feed, release detaches the current
 * one, and frameMs tells the shell how often to redraw for the current state.
 */
package ae.lormevo.pitwall;

import ae.lormevo.mobile.PhoneUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone layout of the pit wall: a replay of the last race, the championship
 * standings and the season calendar.
 */
public class PhoneView extends PhoneUI {

    /**
     * Unit captions under the four countdown cells in hero, index-aligned with cdV: days, hours,
     * minutes, seconds.
     */
    private static final String[] CD_LABELS = { "days", "hrs", "min", "sec" };
    /**
     * Segment captions; the index is the value stored in seg, where 0 draws drivers() and 1 draws
     * teams().
     */
    private static final String[] SEG = { "Drivers", "Constructors" };
    /**
     * PURPLE marks the fastest-lap holder in board, tiles and the detail grid; YELLOW marks cars
     * in the pit and safety-car states; RAIN colours the wet-weather label.
     */
    static final int PURPLE = 0xFFB138DD, YELLOW = 0xFFFFD12E, RAIN  = 0xFF4AA3FF;

    /** One round of the season calendar. */
    static final class Round {
        /**
         * Round number from the calendar response; also the key used to attach a winner from the
         * results response.
         */
        int    round;
        /**
         * winner holds the driver code, or the family name when the code is empty; both stay null
         * until a result for this round is matched, and a null winner is what drawCalendar treats
         * as not yet run.
         */
        String name, place, winner, winnerName;
        /**
         * Race start in epoch millis from Feed.iso; when the response has no usable time, noon UTC
         * on the race date is used.
         */
        long   start;
        /**
         * True when the round's JSON carries a Sprint entry; round() then appends "Sprint" to the
         * round label.
         */
        boolean sprint;
    }

    /**
     * Not final because retry replaces it; every reader goes through this field, so a swap takes
     * effect on the next frame.
     */
    private Feed  feed;
    /**
     * Installed as the new feed's onChange in retry so feed updates request a redraw;
     * postInvalidate can be called from a thread other than the UI thread.
     */
    private final Runnable poke = new Runnable() {
        public void run() { postInvalidate(); }
    };

    /**
     * Keeps the given feed as is; the only place in this class that sets poke as a feed's onChange
     * is retry.
     */
    public PhoneView(Context ctx, Feed feed, int accent) {
        super(ctx, "Pit wall", accent);
        this.feed = feed;
    }

    /* ============================== lifecycle ============================== */

    private boolean lifePaused, resumePlay;

    /** Stops playback while paused and remembers whether it was playing. */
    public void pauseReplay() {
        // Makes repeated pause calls harmless: without the guard a second call would overwrite
        // resumePlay with the already cleared playing flag and the replay would not restart on
        // resume.
        if (lifePaused) return;
        lifePaused = true; resumePlay = feed.playing; feed.playing = false;
    }

    /**
     * Restores the playing flag saved by pauseReplay, only if a pause is pending, and invalidates
     * so a redraw picks up the new state, since frameMs depends on feed.playing.
     */
    public void resumeReplay() {
        if (!lifePaused) return;
        lifePaused = false; feed.playing = resumePlay; invalidate();
    }

    private boolean released;

    /** Detaches from the feed and stops it; no redraws are requested afterwards. */
    public void release() {
        // The released flag also stops ensureCalendar from starting a load and stops
        // loadCalendar's final postInvalidate, so a calendar load that finishes late does nothing
        // visible.
        released = true; feed.onChange = null; feed.stop();
    }

    /** Replaces the feed with a fresh one and starts it. */
    private void retry() {
        // The old feed is detached before it is stopped so any late change callback from it no
        // longer reaches this view.
        Feed k = feed;
        k.onChange = null; k.stop();
        Feed f = new Feed();
        f.onChange = poke;
        feed = f;
        // Drops everything derived from the old feed: dirty forces the next refresh to recompute,
        // an empty order makes board and mapCard draw nothing stale, and a null raceSub makes
        // subtitle rebuild from the new race title.
        dirty = true; order = Collections.emptyList(); raceSub = null;
        // The feed is started only after onChange and the field are set, so its first change
        // already reaches poke.
        f.start(); invalidate();
    }

    /* ============================== shell ============================== */

    @Override protected String[] tabs() {
        // Tab indices 0, 1 and 2 are used as plain numbers elsewhere: drawTab, subtitle, frameMs,
        // dockHeight and the calendar's one-time scroll (tab == 2).
        return new String[] { "Race", "Standings", "Calendar" };
    }

    @Override protected String[]       tabIcons() {
        // Icon names, index-aligned with tabs().
        return new String[] { "flag", "trophy", "calendar" };
    }

    /**
     * Replay subtitle, built once when the feed first becomes ready and cleared by retry.
     */
    private String raceSub;

    @Override protected String subtitle() {
        // The detail page overrides every tab's subtitle.
        if (detailOpen) return "Driver";
        if (tab == 0) {
            // Built lazily the first time the race tab is shown with a ready feed, so the string
            // is not concatenated on every frame.
            if (feed.ready && raceSub == null) raceSub = "Replay \u00b7 " + feed.raceTitle;
            return feed.ready ? raceSub : "Formula 1";
        }
        if (tab == 1) return "Championship";
        return "Season calendar";
    }

    @Override protected String action() {
        // Restart is offered only on the replay list with a ready feed; null hides the action.
        return (tab == 0 && !detailOpen && feed.ready) ? "Restart" : null;
    }

    @Override protected void onAction() {
        // Seeks 8 s before raceStart so the replay resumes on the grid just before the start, and
        // forces playback on even if it was paused.
        feed.seek(feed.raceStart - 8000);
        feed.playing = true; dirty = true;
        toast("Lights out");
    }

    /**
     * Redraw interval: 400 ms while loading to step the boot lights, 33 ms while the replay plays
     * on the race tab, 1000 ms when paused there so the countdown seconds advance, 250 ms in a
     * playing detail page; 0 for a failed load, a paused detail page and the other tabs.
     */
    @Override protected int frameMs() {
        if (!feed.ready) return feed.error != null ? 0 : 400;
        if (detailOpen)  return feed.playing ? 250 : 0;
        if (tab == 0)    return feed.playing ? 33 : 1000;
        return 0;
    }

    /** Height of the dock; 0 when it is hidden. */
    @Override protected float dockHeight() {
        // The dock appears only on the replay tab once the feed is ready; 76 dp is scaled by the
        // density factor dp.
        return tab == 0 && feed.ready ? dp * 76f : 0f;
    }

    @Override public boolean back() {
        // Back closes the detail page and consumes the event; otherwise false lets the shell
        // handle it.
        if (detailOpen) { closeDetail(); return true; }
        return false;
    }

    @Override public void selectTab(int i) {
        if (detailOpen) {
            // Tapping the current tab while in detail closes it and restores the list scroll;
            // tapping a different tab just drops the detail flag and switches, without restoring
            // the saved scroll.
            if (i == tab) { closeDetail(); return; }
            detailOpen = false;
        }
        super.selectTab(i);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Stores the x of each finger-down because tap callbacks receive no coordinates; the scrub
        // bar in statusCard reads touchX to pick a time.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) touchX = event.getX();
        return super.onTouchEvent(event);
    }

    /* ============================== drivers ============================== */

    private boolean detailOpen;
    // Driver number, or -1 to find the driver by code.
    private int     detailNum = -1;
    /**
     * Used to find the driver when detailNum is -1, and as the code matched against the
     * championship table.
     */
    private String  detailCode;
    /**
     * List scroll position to return to when the detail page closes.
     */
    private float   savedScroll;

    /** Remembers the scroll position so closing the detail restores it. */
    private void openDriver(int num, String code) {
        // savedScroll is captured only when the detail page is not already open, so opening a
        // second driver from inside detail still returns to the original list position.
        detailNum = num; detailCode = code;
        if (!detailOpen) savedScroll = scrollY();
        detailOpen = true; scrollTo(0f);
    }

    /** By code, from a standings row. */
    private void openCode(String code) {
        // A null code is ignored, so a standings row without a code opens nothing.
        if (code == null) return;
        // When the code matches a driver in the feed, opening by number lets drawDetail show the
        // replay section; otherwise -1 makes it match by code and show only the championship part.
        for (Feed.Driver c : feed.list)
            if (code.equals(c.code)) { openDriver(c.num, code); return; }
        openDriver(-1, code);
    }

    private void closeDetail() {
        // Restores the scroll captured when the detail page opened.
        detailOpen = false; scrollTo(savedScroll);
    }

    /**
     * All formatters use English so day and month names do not follow the device locale; times are
     * in the default time zone, e.g. "EEE d MMM, HH:mm" gives "Sun 9 Mar, 15:00".
     */
    private final SimpleDateFormat whenF = new SimpleDateFormat("EEE d MMM, HH:mm", Locale.ENGLISH);
    private final SimpleDateFormat dayF = new SimpleDateFormat("EEE d MMM", Locale.ENGLISH);
    private final SimpleDateFormat ddF = new SimpleDateFormat("d", Locale.ENGLISH);
    private final SimpleDateFormat monF = new SimpleDateFormat("MMM", Locale.ENGLISH);
    private final SimpleDateFormat hmF = new SimpleDateFormat("EEE HH:mm", Locale.ENGLISH);
    private final SimpleDateFormat yrF = new SimpleDateFormat("yyyy", Locale.ENGLISH);
    /**
     * Single Date reused by fmt to avoid an allocation per label; fmt mutates it, so fmt belongs
     * to the drawing thread only.
     */
    private final Date date = new Date();

    /**
     * Every tab triggers ensureCalendar once the feed is ready, so the calendar starts loading in
     * the background before its tab is opened; an open detail page takes precedence over the
     * selected tab.
     */
    @Override protected float drawTab(Canvas c, int tab, float left, float top, float w) {
        long now = System.currentTimeMillis();
        if (feed.ready) ensureCalendar();
        if (detailOpen && feed.ready) return drawDetail(c, left, top, w, now);
        if (tab == 0) return drawRace(c, left, top, w, now);
        if (tab == 1) return drawStandings(c, left, top, w);
        return drawCalendar(c, left, top, w, now);
    }

    /**
     * Sets the shared Date to t and formats it with the given pattern.
     */
    private String fmt(SimpleDateFormat format, long t) {
        date.setTime(t);
        return format.format(date);
    }

    /* ========================== pit wall ========================== */

    private float     touchX;
    /**
     * Set by seeks, restarts and retry to force the next refresh to recompute regardless of its
     * time window.
     */
    private boolean   dirty = true;
    /**
     * Playhead and wall time of the last recompute, compared by refresh to decide whether the
     * cache is still usable.
     */
    private long      cacheT, cacheWall;
    /**
     * Weather at the playhead from feed.weatherAt; tiles shows indexes 0 and 1 as the two
     * temperatures and treats index 2 above 0 as rain; null shows a dash.
     */
    private float[]   wx;
    /**
     * Running order at the last refresh; row i of gaps, gapCol, ages, tyres and outs describes
     * order.get(i).
     */
    private List<Feed.Driver> order = Collections.emptyList();
    /**
     * The parallel arrays are resized together in refresh whenever the row count changes.
     */
    private String[]  gaps = new String[0];
    private int[]     gapCol = new int[0];
    private int[]     ages = new int[0];
    private Feed.Stint[] tyres = new Feed.Stint[0];
    private boolean[] outs = new boolean[0];
    /**
     * status holds the feed's track status code; flagPill and mapCard compare it against RED, SC,
     * VSC, FORMATION and CHEQUERED.
     */
    private String    status = "GREEN", lapNum = "", lapTot = "", dockLap = "";
    private int       lap;
    /**
     * Newest race control message at the last refresh, or null; msgHead is its heading text.
     */
    private Feed.Msg  lastMsg;
    private String    msgHead = "";
    /**
     * Countdown second that cdV was last formatted for; -1 makes the first hero draw format it.
     */
    private long      cdSec  = -1;
    /**
     * Formatted countdown cells: days, then hours, minutes and seconds each passed through
     * WallView.two.
     */
    private final String[] cdV = { "0", "00", "00", "00" };

    /** Recomputes the running order at most every 300 ms of wall time, unless
     *  marked dirty or the playhead moved by 3 s or more. */
    private void refresh(long wall) {
        // Everything below reads the feed at this one playhead value so all rows agree.
        long t = feed.playhead;
        // Example: a refresh at wall 1000 ms with playhead 60 000 is reused at wall 1200 with
        // playhead 61 000 (200 < 300 and 1000 < 3000) but recomputed at wall 1300; a jump of 3 s
        // or more recomputes at once.
        if (!dirty && wall - cacheWall < 300 && Math.abs(t - cacheT) < 3000) return;
        dirty = false; cacheWall = wall; cacheT = t;
        // The feed's running order at t, which becomes the row order for every cached array.
        List<Feed.Driver> o  = feed.order(t);
        // Called for its effect on the feed; the return value is not used here, while fastestBy,
        // fastest and fastestLap are read later by board, tiles and drawDetail.
        feed.fastestAt(t);
        int n = o.size();
        // Arrays are reallocated only when the row count changes; otherwise they are reused, and
        // every slot up to n is overwritten in the loop below.
        if (gaps.length != n) {
            gaps = new String[n]; gapCol = new int[n]; ages = new int[n];
            tyres = new Feed.Stint[n]; outs = new boolean[n];
        }
        // With no rows the leader is null, but the loop then never runs, so gap is never asked
        // for.
        Feed.Driver leader = n > 0 ? o.get(0) : null;
        for (int i = 0; i < n; i++) {
            Feed.Driver d = o.get(i);
            // A car counts as out once the playhead is past its outAt time.
            boolean out = t > d.outAt;
            outs[i] = out;
            // k is the number of laps the driver has completed at t.
            int k = d.lapsAt(t);
            // Precedence: out, then in pit, then the leader row, then a gap to the leader.
            if (out) { gaps[i] = "Out"; gapCol[i] = 0xFF5D5850; }
            else if (d.inPit(t)) { gaps[i] = "In pit"; gapCol[i] = YELLOW; }
            else if (i == 0) { gaps[i] = t < feed.raceStart ? "" : "Leader"; gapCol[i] = 0xFF9C958A; }
            else {
                // The feed's gap text has its lap suffix lowercased: "+1 LAP" becomes "+1 lap" and
                // "+2 LAPS" becomes "+2 laps"; replacing " LAPS" first keeps the plural from
                // turning into "lapS".
                gaps[i] = feed.gap(d, leader, t).replace(" LAPS", " laps").replace(" LAP", " lap");
                gapCol[i] = 0xFFF5F1EA;
            }
            // The stint is looked up for the lap now being driven, k + 1, and at least lap 1, so a
            // car on the grid shows its starting tyre; out cars get none.
            Feed.Stint s = out ? null : d.stintAt(Math.max(1, k + 1));
            tyres[i] = s;
            // Tyre age is the stint's age at fitting plus laps driven on it: a stint fitted at age
            // 3 from lap 10 with k = 14 gives 3 + (15 - 10) = 8.
            ages[i] = s == null ? 0 : s.age + Math.max(0, (k + 1) - s.from);
        }
        order  = o;
        lap    = feed.leaderLap(t);
        status = feed.trackStatus(t);
        // Before raceStart the counter reads "Grid" and the dock "On the grid"; otherwise the
        // leader's lap is shown against the total.
        lapNum = t < feed.raceStart ? "Grid" : String.valueOf(lap);
        lapTot = "/ " + feed.totalLaps;
        dockLap = t < feed.raceStart ? "On the grid" : ("Lap " + lap + "/" + feed.totalLaps);
        wx = feed.weatherAt(t);
        // Only the single newest message is kept for controlCard.
        List<Feed.Msg> ms = feed.recentMsgs(t, 1);
        lastMsg = ms.isEmpty() ? null : ms.get(0);
        // Messages with lap 0 or less get a heading without a lap number.
        msgHead = lastMsg == null ? ""
                : (lastMsg.lap > 0 ? "Race control \u00b7 lap " + lastMsg.lap : "Race control");
        // Built once from the feed's race name and day; retry does not clear it.
        if (raceWhen == null && feed.race != null)
            raceWhen = feed.race.name + " \u00b7 " + fmt(dayF, feed.race.start);
    }

    private String raceWhen;

    /* ------------------------------- hero ------------------------------- */

    private final float[] pt = new float[2];

    /**
     * Loading or failed state is drawn by drawBoot; otherwise the feed is advanced to now and
     * refresh runs before anything reads the cached rows.
     */
    private float drawRace(Canvas c, float x, float y, float w, long now) {
        if (!feed.ready) return drawBoot(c, x, y, w, now);
        feed.tick(now);
        refresh(now);
        // Under 600 dp everything stacks in one column; wider screens put the replay cards on the
        // left and the running order on the right, and the page height is the taller column.
        if (w < dp * 600f) {
            y = hero(c, x, y, w, now);
            y += dp * 20f;
            y = header(c, "Last race replay", x, y, w, null, null);
            y = statusCard(c, x, y, w);
            y += dp * 12f; y = mapCard(c, x, y, w);
            y += dp * 12f; y = tiles(c, x, y, w);
            y += dp * 12f; y = controlCard(c, x, y, w);
            y += dp * 8f;  y = header(c, "Running order", x, y, w, null, null);
            y = board(c, x, y, w);
            return y;
        }
        float gap = dp * 16f, half = (w - gap) / 2f, rx = x + half + gap;
        float yl = hero(c, x, y, half, now);
        yl += dp * 20f;
        yl = header(c, "Last race replay", x, yl, half, null, null);
        yl = statusCard(c, x, yl, half);
        yl += dp * 12f; yl = mapCard(c, x, yl, half);
        yl += dp * 12f; yl = tiles(c, x, yl, half);
        yl += dp * 12f; yl = controlCard(c, x, yl, half);
        float yr = header(c, "Running order", rx, y, half, null, null);
        yr = board(c, rx, yr, half);
        return Math.max(yl, yr);
    }

    /** Loading or error card shown until the feed is ready. */
    private float drawBoot(Canvas c, float x, float y, float w, long now) {
        // Error state is taken from feed.error; it adds a retry button and makes the card 40 dp
        // taller.
        boolean err = feed.error != null;
        float h = dp * (err ? 240 : 200), cx = x + w / 2f;
        card(c, x, y, x + w, y + h, dp * 20f, 0xFF111319);
        text(c, "Pit wall", cx, y + dp * 32f, dp * 12f, M, accent, Paint.Align.CENTER);
        // on counts 0 to 5 in 400 ms steps matching frameMs, lighting that many of the five
        // circles: at now = 2000 ms, (2000 / 400) % 6 = 5 lights all five, and the next step turns
        // them all off. In the error state none are lit.
        int on = (int) ((now / 400) % 6);
        for (int i = 0; i < 5; i++) {
            fill.setShader(null);
            fill.setColor(!err && i < on ? accent : 0xFF22262F);
            c.drawCircle(cx + (i - 2) * dp * 34, y + dp * 78, dp * 11, fill);
        }
        // The feed's own status text is shown while loading when it is non-empty; otherwise a
        // generic loading line.
        text(c, ellip(err ? "No connection" : (feed.status == null || feed.status.length() == 0
                ? "Loading\u2026" : feed.status), w - dp * 32f, dp * 18f, SB),
                cx, y + dp * 136f, dp * 18f, SB, 0xFFF5F1EA, Paint.Align.CENTER);
        text(c, ellip(err ? "Couldn\u2019t reach the F1 data feed" : "Loading the last race and the season",
                w - dp * 32f, dp * 13f, R), cx, y + dp * 162f, dp * 13f, R, 0xFF9C958A, Paint.Align.CENTER);
        if (err) {
            // The same Runnable serves the button and the whole-card tap below, so a tap anywhere
            // on the card retries.
            final Runnable r = new Runnable() { public void run() { retry(); } };
            button(c, cx - dp * 76f, y + dp * 180f, cx + dp * 76f, y + dp * 224f, dp * 22f, accent, r);
            icon(c, "refresh", cx - dp * 44f, y + dp * 202f, dp * 16f, 0xFFF5F1EA);
            text(c, "Tap to retry", cx + dp * 10f, y + dp * 207f, dp * 14f, M, 0xFFF5F1EA, Paint.Align.CENTER);
            tap(x, y, x + w, y + h, r);
        }
        return y + h;
    }

    /* The session in progress or the next one with a countdown, or an
       end-of-season note when there is none. */
    private float hero(Canvas c, float x, float y, float w, long now) {
        // A session running now takes precedence over the next scheduled one; with neither, a
        // shorter end-of-season card is drawn.
        Feed.Session ses = feed.liveNow != null ? feed.liveNow : feed.next;
        float h = dp * (ses == null ? 132 : 196);
        card(c, x, y, x + w, y + h, dp * 22f, 0xFF111319);
        // Gradient slot 0 is reserved for this card; see gradCard.
        gradCard(c, 0, x, y, w, h, dp * 22f, alpha(accent, 92));
        stroke(c, x, y, x + w, y + h, dp * 22f, alpha(accent, 58), dp);
        float pad = dp * 18f;
        if (ses == null) {
            text(c, "Season", x + pad, y + dp * 30f, dp * 12f, M, accent, Paint.Align.LEFT);
            text(c, "Season complete", x + pad, y + dp * 66f, dp * 22f, SB, 0xFFF5F1EA, Paint.Align.LEFT);
            text(c, "The calendar resumes next year", x + pad, y + dp * 92f, dp * 13f, R, 0xFF9C958A, Paint.Align.LEFT);
            return y + h;
        }
        boolean live = ses == feed.liveNow;
        float trW = dp * 96f, trH = dp * 72f;
        if (live) {
            // The live dot alternates between full and dimmed accent each wall-clock second.
            boolean on = (now / 1000) % 2 == 0;
            fill.setShader(null); fill.setColor(on ? accent : alpha(accent, 102));
            c.drawCircle(x + pad + dp * 4, y + dp * 26f, dp * 4, fill);
            text(c, "Live now", x + pad + dp * 14f, y + dp * 30f, dp * 12f, M, accent, Paint.Align.LEFT);
        } else text(c, "Next on track", x + pad, y + dp * 30f, dp * 12f, M, accent, Paint.Align.LEFT);
        // The next circuit's outline is shown only for an upcoming session, when outline data
        // exists and the card is wider than 280 dp; the title width then shrinks by the outline's
        // 96 dp plus 8 dp.
        boolean trOk = !live && feed.nextX != null && w > dp * 280f;
        float tw = w - pad * 2f - (trOk ? trW + dp * 8f : 0f);
        // The meeting name wraps to at most two lines.
        wrap(c, ses.meeting, x + pad, y + dp * 38f, tw, dp * 20f, SB, 0xFFF5F1EA, dp * 24f, 2);
        text(c, ellip(ses.name + " \u00b7 " + fmt(whenF, ses.start), w - pad * 2f, dp * 13f, R),
                x + pad, y + dp * 108f, dp * 13f, R, 0xFF9C958A, Paint.Align.LEFT);
        if (trOk) {
            // build reuses the cached path while the outline array and box size are unchanged.
            build(nextTr, feed.nextX, feed.nextY, feed.nextRot, trW, trH);
            c.save(); c.translate(x + w - pad - trW, y + dp * 20f);
            p.setShader(null); p.setStyle(Paint.Style.STROKE);
            p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(dp * 2.2f); p.setColor(alpha(accent, 217));
            c.drawPath(nextTr.path, p); p.setStyle(Paint.Style.FILL);
            c.restore();
        }
        if (live) {
            text(c, "In progress", x + pad, y + dp * 160f, dp * 30f, SB, 0xFFF5F1EA, Paint.Align.LEFT);
            text(c, ellip("The replay lands here soon after it ends", w - pad * 2f, dp * 12f, R),
                    x + pad, y + dp * 182f, dp * 12f, R, 0xFF9C958A, Paint.Align.LEFT);
            return y + h;
        }
        // Seconds until the session, clamped at 0; 93 784 s splits into 1 day, 2 h, 3 min and 4 s
        // before formatting.
        long s = Math.max(0, ses.start - now) / 1000;
        // The cells are reformatted only when the second changes, not on every frame.
        if (s != cdSec) {
            cdSec = s;
            cdV[0] = String.valueOf(s / 86400); cdV[1] = WallView.two((s / 3600) % 24);
            cdV[2] = WallView.two((s / 60) % 60); cdV[3] = WallView.two(s % 60);
        }
        // Each of the four cells is at most 80 dp wide, or a quarter of the inner width on narrow
        // cards.
        float cellW = Math.min(dp * 80f, (w - pad * 2f) / 4f);
        for (int i = 0; i < 4; i++) {
            float cx = x + pad + i * cellW;
            text(c, cdV[i], cx, y + dp * 160f, dp * 38f, i == 3 ? L : SB,
                    i == 3 ? 0xFF9C958A : 0xFFF5F1EA, Paint.Align.LEFT);
            text(c, CD_LABELS[i], cx + dp, y + dp * 180f, dp * 12f, M, 0xFF5D5850, Paint.Align.LEFT);
        }
        return y + h;
    }

    /* Lap counter, track status and a scrub bar for the replay. */
    private float statusCard(Canvas c, float x, float y, float w) {
        // Fixed 140 dp card: title and date top left, lap counter top right, flag pill, a speed or
        // buffering note, and the scrub bar along the bottom.
        float h = dp * 140f;
        card(c, x, y, x + w, y + h, dp * 20f, 0xFF111319);
        float p = dp * 16f, right = x + w - p;
        // The lap total sits at the right edge, the lap number right-aligned left of it, and nw
        // reserves both widths plus 16 dp so the title and date are ellipsized into the remaining
        // space.
        text(c, lapTot, right, y + dp * 60f, dp * 14f, M, 0xFF9C958A, Paint.Align.RIGHT);
        float tw = textW(lapTot, dp * 14f, M) + dp * 6f;
        text(c, "Lap", right - tw, y + dp * 24f, dp * 12f, M, 0xFF5D5850, Paint.Align.RIGHT);
        text(c, lapNum, right - tw, y + dp * 60f, dp * 36f, SB, 0xFFF5F1EA, Paint.Align.RIGHT);
        float nw = tw + textW(lapNum, dp * 36f, SB) + dp * 16f;
        text(c, ellip(feed.raceTitle, w - p * 2f - nw, dp * 17f, SB), x + p, y + dp * 32f, dp * 17f, SB, 0xFFF5F1EA, Paint.Align.LEFT);
        text(c, ellip(raceWhen, w - p * 2f - nw, dp * 12f, R), x + p, y + dp * 52f, dp * 12f, R, 0xFF9C958A, Paint.Align.LEFT);
        flagPill(c, status, x + dp * 16f, y + dp * 70f);
        // A buffering note while playing wins over the speed note; at 1× neither is shown.
        if (feed.buffering && feed.playing)
            text(c, "Buffering\u2026", right, y + dp * 89f, dp * 12f, R, 0xFF9C958A, Paint.Align.RIGHT);
        else if (feed.speed > 1)
            text(c, feed.speed == 2 ? "2\u00d7 speed" : feed.speed == 4 ? "4\u00d7 speed" : feed.speed == 8 ? "8\u00d7 speed" : "16\u00d7 speed", right, y + dp * 89f, dp * 12f, M, 0xFFD8B26A, Paint.Align.RIGHT);
        // Playhead position as a 0..1 fraction of the race; Math.max(1L, ...) avoids division by
        // zero when raceEnd equals raceStart.
        float frac = Math.max(0f, Math.min(1f, (float) (feed.playhead - feed.raceStart)
                / Math.max(1L, feed.raceEnd - feed.raceStart)));
        float bx0 = x + dp * 16f, bx1 = x + w - dp * 16f, by = y + dp * 116f;
        progress(c, bx0, by, bx1, frac, accent);
        float bx = bx0 + frac * (bx1 - bx0);
        fill.setShader(null); fill.setColor(0xFFF5F1EA);
        // The knob grows from 6 dp to 8 dp while the lower band is pressed.
        c.drawCircle(bx, by + dp * 2, pressing(x, y + dp * 94, x + w, y + h) ? dp * 8 : dp * 6, fill);
        // A tap on the lower band maps touchX across the bar's width to a time: a touch at the
        // bar's midpoint gives f = 0.5 and seeks halfway between raceStart and raceEnd.
        tap(x, y + dp * 94, x + w, y + h, new Runnable() { public void run() {
            float f = Math.max(0f, Math.min(1f, (touchX - (x + dp * 16f)) / Math.max(1f, w - dp * 32f)));
            feed.seek(feed.raceStart + (long) (f * (feed.raceEnd - feed.raceStart)));
            dirty = true;
        } });
        return y + h;
    }

    /**
     * Any status other than the five listed, including the initial GREEN, falls through to "Track
     * clear".
     */
    private void flagPill(Canvas c, String s, float x, float y) {
        int dot; String t;
        if      ("RED".equals(s))        { dot = 0xFFFF5D5D; t = "Red flag"; }
        else if ("SC".equals(s))         { dot = YELLOW; t = "Safety car"; }
        else if ("VSC".equals(s))        { dot = YELLOW; t = "Virtual safety car"; }
        else if ("FORMATION".equals(s))  { dot = 0xFF9C958A; t = "Pre-race"; }
        else if ("CHEQUERED".equals(s))  { dot = 0xFFF5F1EA; t = "Chequered flag"; }
        else                             { dot = 0xFF3DDC97; t = "Track clear"; }
        // Pill width is the label width plus 38 dp for the dot and padding; its corner radius is
        // half its height, giving round ends.
        float pw = textW(t, dp * 12f, M) + dp * 38f, ph = dp * 28f;
        card(c, x, y, x + pw, y + ph, ph / 2f, alpha(dot, 41));
        fill.setColor(dot);
        c.drawCircle(x + dp * 14f, y + ph / 2f, dp * 4f, fill);
        text(c, t, x + dp * 26f, y + dp * 18.5f, dp * 12f, M, dot, Paint.Align.LEFT);
    }

    /* Track outline tinted by the track status, with a dot per running car and
       codes for the top three. */
    private float mapCard(Canvas c, float x, float y, float w) {
        // Map height is two thirds of the width, capped at 300 dp.
        float h = Math.min(w * 0.66f, dp * 300f);
        card(c, x, y, x + w, y + h, dp * 20f, 0xFF111319);
        // Without outline data the card still takes its height and shows a note.
        if (feed.trackX == null) {
            text(c, "Track map unavailable", x + w / 2f, y + h / 2f + dp * 5f, dp * 13f, R, 0xFF9C958A, Paint.Align.CENTER);
            return y + h;
        }
        float pad = dp * 18f;
        // The outline is fitted into the card less 18 dp padding on each side and 8 dp more at the
        // bottom for the buffering note.
        build(mainTr, feed.trackX, feed.trackY, feed.trackRot, w - pad * 2f, h - pad * 2f - dp * 8f);
        c.save(); c.translate(x + pad, y + pad);
        // Under a safety car or virtual safety car the line is tinted YELLOW, under a red flag
        // red, and otherwise white drawn faintly.
        int ink = "SC".equals(status) || "VSC".equals(status) ? YELLOW : "RED".equals(status) ? 0xFFFF5D5D : 0xFFFFFFFF;
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        // Two passes: a wide dark base stroke, then a thin tinted line over it.
        p.setStrokeWidth(dp * 9f); p.setColor(0xFF1E2228);
        c.drawPath(mainTr.path, p);
        p.setStrokeWidth(dp * 1.6f); p.setColor(alpha(ink, ink == 0xFFFFFFFF ? 90 : 192));
        c.drawPath(mainTr.path, p);
        p.setStyle(Paint.Style.FILL);
        long t = feed.playhead;
        // Drawn from last to first so the leader's dot ends up on top where cars overlap.
        for (int i = order.size() - 1; i >= 0; i--) {
            Feed.Driver d = order.get(i);
            // Retired cars and cars without a position are not drawn.
            if ((i < outs.length && outs[i]) || !d.at(t, pt)) continue;
            // Converts the car position with the same rotation, scale and offset as the outline so
            // dots land on the track.
            toLocal(mainTr, pt);
            fill.setShader(null); fill.setColor(d.color);
            c.drawCircle(pt[0], pt[1], dp * 5.5f, fill);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp * 1.2f);
            p.setColor(0xAA000000);
            c.drawCircle(pt[0], pt[1], dp * 5.5f, p);
            p.setStyle(Paint.Style.FILL);
            // Only the top three rows get a code label, to avoid clutter.
            if (i < 3) text(c, d.code, pt[0] + dp * 9f, pt[1] + dp * 4f, dp * 12f, SB, 0xFFF5F1EA, Paint.Align.LEFT);
        }
        c.restore();
        if (feed.buffering && feed.playing)
            text(c, "Loading car positions\u2026", x + w / 2f, y + h - dp * 12f, dp * 12f, R,
                    0xFF9C958A, Paint.Align.CENTER);
        return y + h;
    }

    /* ----------------------------- positions ----------------------------- */

    /* Running order; tapping a row opens that driver. */
    private float board(Canvas c, float x, float y, float w) {
        // n is clamped to both lengths so a replaced order list cannot index past the cached
        // arrays.
        int n = Math.min(order.size(), gaps.length);
        if (n == 0) {
            card(c, x, y, x + w, y + dp * 72f, dp * 18f, 0xFF111319);
            text(c, "No timing data for this race", x + w / 2f, y + dp * 41f, dp * 14f, R, 0xFF9C958A, Paint.Align.CENTER);
            return y + dp * 72f;
        }
        float row = dp * 56f;
        card(c, x, y, x + w, y + dp * 8 + n * row, dp * 20f, 0xFF111319);
        final long t = feed.playhead;
        // The right side reserves 52 dp for the gap text and 72 dp more, and the name line is
        // ellipsized to what remains after the 60 dp left column.
        float teamRight = x + w - dp * 52 - dp * 72;
        float nameW = teamRight - (x + dp * 60);
        for (int i = 0; i < n; i++) {
            float ry1 = y + dp * 4 + i * row, ymid = ry1 + row / 2f, ry2 = ry1 + row;
            // Rows wholly outside the visible band cTop..cBottom are skipped, but the card and
            // returned height still count them, so layout does not change while scrolling.
            if (ry1 > cBottom || ry2 < cTop) continue;
            final Feed.Driver d = order.get(i);
            final boolean out = outs[i];
            if (pressing(x, ry1, x + w, ry2))
                card(c, x + dp * 4, ry1, x + w - dp * 4, ry2, dp * 14f, 0xFF22262F);
            // Each visible row registers its own tap, capturing that row's driver.
            tap(x, ry1, x + w, ry2, new Runnable() { public void run() { openDriver(d.num, d.code); } });
            // Out cars show an en dash instead of a position and are drawn in the muted colour
            // throughout.
            text(c, out ? "\u2013" : String.valueOf(i + 1), x + dp * 34, ymid + dp * 6, dp * 17f, SB,
                    out ? 0xFF5D5850 : (i < 3 ? 0xFFF5F1EA : 0xFF9C958A), Paint.Align.RIGHT);
            card(c, x + dp * 44, ymid - dp * 14, x + dp * 48, ymid + dp * 14, dp * 2f, out ? 0xFF5D5850 : d.color);
            text(c, d.code, x + dp * 60, ymid - dp * 1, dp * 15f, SB, out ? 0xFF5D5850 : 0xFFF5F1EA, Paint.Align.LEFT);
            // A PURPLE dot just after the code marks the current fastest-lap holder while still
            // running.
            if (feed.fastestBy == d && !out) {
                fill.setColor(PURPLE);
                c.drawCircle(x + dp * 66 + textW(d.code, dp * 15f, SB), ymid - dp * 6, dp * 3.5f, fill);
            }
            text(c, ellip(d.last + " \u00b7 " + d.team, nameW, dp * 12f, R), x + dp * 60, ymid + dp * 17, dp * 12f, R, out ? 0xFF5D5850 : 0xFF9C958A, Paint.Align.LEFT);
            text(c, gaps[i], x + w - dp * 52, ymid + dp * 5, dp * 14f, M, gapCol[i], Paint.Align.RIGHT);
            if (tyres[i] != null) tyre(c, x + w - dp * 28, ymid, dp * 12f, tyres[i].compound);
            // A hairline separates rows; none after the last.
            if (i < n - 1) {
                fill.setColor(0x14FFFFFF);
                c.drawRect(x + dp * 60, ry2 - 1, x + w - dp * 16, ry2, fill);
            }
        }
        return y + dp * 8 + n * row;
    }

    /**
     * The ring colour comes from WallView.tyreColor and the letter is the compound's first
     * character, or "?" when the compound is null or empty.
     */
    private void tyre(Canvas c, float cx, float cy, float r, String compound) {
        int ring = WallView.tyreColor(compound);
        fill.setShader(null); fill.setColor(0xFF1A1D22);
        c.drawCircle(cx, cy, r, fill);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(r * 0.3f);
        p.setColor(ring); c.drawCircle(cx, cy, r * 0.78f, p);
        p.setStyle(Paint.Style.FILL);
        text(c, compound == null || compound.length() == 0 ? "?" : compound.substring(0, 1),
                cx, cy + r * 0.36f, r * 0.95f, SB, ring, Paint.Align.CENTER);
    }

    /* ----------------------------- side columns ----------------------------- */

    /** Fastest lap and weather tiles side by side. */
    private float tiles(Canvas c, float x, float y, float w) {
        // Two equal tiles 12 dp apart.
        float h = dp * 88f, half = (w - dp * 12f) / 2f;
        final Feed.Driver bf = feed.fastestBy;
        // The fastest-lap tile is tappable only when there is a fastest driver; it then opens that
        // driver's detail.
        button(c, x, y, x + half, y + h, dp * 18f, 0xFF111319, bf == null ? null
                : new Runnable() { public void run() { openDriver(bf.num, bf.code); } });
        // Thin PURPLE bar down the tile's left edge.
        fill.setColor(PURPLE); rf.set(x, y + dp * 18f, x + dp * 3f, y + h - dp * 18f);
        c.drawRoundRect(rf, dp * 1.5f, dp * 1.5f, fill);
        text(c, "Fastest lap", x + dp * 16f, y + dp * 26f, dp * 12f, M, 0xFF9C958A, Paint.Align.LEFT);
        if (bf != null) {
            text(c, WallView.lapStr(feed.fastest), x + dp * 16f, y + dp * 54f, dp * 20f, SB, PURPLE, Paint.Align.LEFT);
            text(c, ellip(bf.code + " \u00b7 lap " + feed.fastestLap, half - dp * 28f, dp * 12f, R), x + dp * 16f, y + dp * 74f, dp * 12f, R, 0xFF9C958A, Paint.Align.LEFT);
        } else text(c, "\u2014", x + dp * 16f, y + dp * 54f, dp * 20f, SB, 0xFF5D5850, Paint.Align.LEFT);
        // Moves x to the second tile.
        x += half + dp * 12f;
        card(c, x, y, x + half, y + h, dp * 18f, 0xFF111319);
        text(c, "Air \u00b7 track", x + dp * 16f, y + dp * 26f, dp * 12f, M, 0xFF9C958A, Paint.Align.LEFT);
        if (wx != null) {
            text(c, Math.round(wx[0]) + "\u00b0 \u00b7 " + Math.round(wx[1]) + "\u00b0",
                    x + dp * 16f, y + dp * 54f, dp * 20f, SB, 0xFFF5F1EA, Paint.Align.LEFT);
            text(c, wx[2] > 0 ? "Rain" : "Dry", x + dp * 16f, y + dp * 74f, dp * 12f, M, wx[2] > 0 ? RAIN : 0xFF9C958A, Paint.Align.LEFT);
        } else text(c, "\u2014", x + dp * 16f, y + dp * 54f, dp * 20f, SB, 0xFF5D5850, Paint.Align.LEFT);
        return y + h;
    }

    /** Latest race control message; takes no space when there is none. */
    private float controlCard(Canvas c, float x, float y, float w) {
        // The field is read once into a local for the rest of the method.
        Feed.Msg lastMsg = this.lastMsg;
        if (lastMsg == null || lastMsg.text == null) return y;
        // Card height grows with the wrapped text, up to three lines.
        float h = dp * 46f + wrapH(lastMsg.text, w - dp * 32f, dp * 14f, R, dp * 20f, 3);
        card(c, x, y, x + w, y + h, dp * 18f, 0xFF111319);
        text(c, msgHead, x + dp * 16f, y + dp * 26f, dp * 12f, M, accent, Paint.Align.LEFT);
        wrap(c, lastMsg.text, x + dp * 16f, y + dp * 34f, w - dp * 32f, dp * 14f, R, 0xFFF5F1EA, dp * 20f, 3);
        // The 12 dp gap after the card is added only when a card is drawn; with no message, y
        // comes back unchanged.
        return y + h + dp * 12f;
    }

    /* ============================ dock ============================ */

    /** Replay transport: lap jumps, play/pause and playback speed. */
    @Override protected void drawDock(Canvas c, float y, float w) {
        // Nothing is drawn until the feed is ready.
        if (!feed.ready) return;
        // Thin bar along the top edge showing progress through the race.
        float done = (float) (feed.playhead - feed.raceStart)
                / Math.max(1L, feed.raceEnd - feed.raceStart);
        // Strip width is the clamped race fraction of the full width.
        card(c, 0, y, w * Math.max(0f, Math.min(1f, done)), y + dp * 2, 0, accent);
        float cy = y + dp * 40, cx = w / 2f;
        // Previous and next buttons step one leader lap through jumpLap.
        button(c, cx - dp * 82, cy - dp * 22, cx - dp * 38, cy + dp * 22, dp * 14f, 0xFF191C23, new Runnable() { public void run() { jumpLap(-1); } });
        icon(c, "prev", cx - dp * 60, cy, dp * 18f, 0xFFF5F1EA);
        // Play/pause circle; the tap area reaches 30 dp from centre, a little wider than the 27 dp
        // circle.
        boolean held = pressing(cx - dp * 28, cy - dp * 28, cx + dp * 28, cy + dp * 28);
        fill.setShader(null); fill.setColor(held ? lighten(accent) : accent);
        c.drawCircle(cx, cy, dp * 27, fill);
        // The play icon is nudged 1.5 dp right so the triangle looks centred.
        icon(c, feed.playing ? "pause" : "play", cx + (feed.playing ? 0 : dp * 1.5f), cy, feed.playing ? dp * 22f : dp * 20f, 0xFFF5F1EA);
        tap(cx - dp * 30, cy - dp * 30, cx + dp * 30, cy + dp * 30, new Runnable() { public void run() { playPause(); } });
        button(c, cx + dp * 38, cy - dp * 22, cx + dp * 82, cy + dp * 22, dp * 14f, 0xFF191C23, new Runnable() { public void run() { jumpLap(1); } });
        icon(c, "next", cx + dp * 60, cy, dp * 18f, 0xFFF5F1EA);
        // Width left of the previous button for the lap and state labels.
        float tw = cx - dp * 82 - dp * 16 - dp * 8;
        text(c, ellip(dockLap, tw, dp * 14f, SB), dp * 16f, cy - dp * 1f, dp * 14f, SB, 0xFFF5F1EA, Paint.Align.LEFT);
        // Buffering while playing, then replaying, then finished once the playhead has reached
        // raceEnd, otherwise paused.
        text(c, ellip(feed.buffering && feed.playing ? "Buffering\u2026"
                : feed.playing ? "Replaying"
                : feed.playhead >= feed.raceEnd ? "Finished" : "Paused", tw, dp * 12f, R), dp * 16f, cy + dp * 16f, dp * 12f, R, 0xFF9C958A, Paint.Align.LEFT);
        String sp = feed.speed + "\u00d7";
        float sw = Math.max(dp * 52f, textW(sp, dp * 14f, SB) + dp * 24f), sx = w - dp * 16 - sw;
        boolean sh = pressing(sx, cy - dp * 22, sx + sw, cy + dp * 22);
        card(c, sx, cy - dp * 17, sx + sw, cy + dp * 17, dp * 17f, sh ? 0xFF22262F : 0xFF191C23);
        text(c, sp, sx + sw / 2, cy + dp * 5, dp * 14f, SB, feed.speed > 1 ? 0xFFD8B26A : 0xFFF5F1EA, Paint.Align.CENTER);
        tap(sx, cy - dp * 22, sx + sw, cy + dp * 22, new Runnable() { public void run() {
            // Each tap doubles the speed, 1 → 2 → 4 → 8 → 16, and the tap after 16 returns to 1.
            feed.speed = feed.speed >= 16 ? 1 : feed.speed * 2;
            toast(feed.speed + "\u00d7 speed");
        } });
    }

    /**
     * At or past the end, play restarts from 8 s before the start the same way as the Restart
     * action; otherwise it toggles playback.
     */
    private void playPause() {
        if (!feed.ready) return;
        if (feed.playhead >= feed.raceEnd) {
            feed.seek(feed.raceStart - 8000);
            feed.playing = true;
            dirty = true;
            return;
        }
        feed.playing = !feed.playing;
    }

    /**
     * Seeks to the start of the leader's next or previous lap; d is +1 or -1.
     */
    private void jumpLap(int d) {
        if (!feed.ready || feed.totalLaps <= 0) return;
        List<Feed.Driver> o = feed.order(feed.playhead);
        if (o.isEmpty()) return;
        // Target lap clamped to 1..totalLaps: a leader on lap 12 with d = -1 gives 11, which seeks
        // to leader.lapEnd[10] + 400.
        int l = Math.max(1, Math.min(feed.totalLaps, feed.leaderLap(feed.playhead) + d));
        Feed.Driver leader = o.get(0);
        // Lap 1 goes back to the grid; otherwise just past the leader's end of
        // the previous lap. Without a usable lap end, step by 95 s instead.
        long to = l <= 1 ? feed.raceStart - 3000 : leader.lapEnd[l - 1] + 400;
        // A target of 400 or less means the lap end was 0, so the seek falls back to ±95 s:
        // playhead 1 000 000 with d = +1 seeks to 1 095 000.
        if (to <= 400) to = feed.playhead + (long) d * 95_000;
        feed.seek(to);
        dirty = true;
        toast("Lap " + l);
    }

    /* ============================ standings ============================ */

    private int seg;

    /**
     * Until the feed is ready this tab shows either the retry card (on error) or a loading
     * message; if both tables are empty an unavailable message follows.
     */
    private float drawStandings(Canvas c, float x, float y, float w) {
        if (!feed.ready)
            return feed.error != null ? drawBoot(c, x, y, w, System.currentTimeMillis())
                    : message(c, x, y, w, "Loading standings\u2026", "Reading the championship tables");
        if (feed.wdc.isEmpty() && feed.wcc.isEmpty())
            return message(c, x, y, w, "Standings unavailable", "They usually appear soon after each race");
        // Caption such as "After round 5 · <year> season"; the round part is omitted when
        // standingsRound is empty, and the year comes from the replayed race's start.
        String meta = (feed.standingsRound.length() > 0 ? "After round " + feed.standingsRound + " \u00b7 " : "") + fmt(yrF, feed.race.start) + " season";
        // Narrow screens show one table at a time behind the segmented switch; wide screens show
        // both side by side.
        if (w < dp * 600f) {
            y = segmented(c, x, y, w) + dp * 14f;
            text(c, meta, x, y + dp * 12f, dp * 12f, R, 0xFF9C958A, Paint.Align.LEFT);
            y += dp * 26f;
            return seg == 0 ? drivers(c, x, y, w) : teams(c, x, y, w);
        }
        text(c, meta, x, y + dp * 12f, dp * 12f, R, 0xFF9C958A, Paint.Align.LEFT);
        y += dp * 24f;
        float gap = dp * 16f, half = (w - gap) / 2f, rx = x + half + gap;
        float yl = header(c, "Drivers", x, y, half, null, null);
        yl = drivers(c, x, yl, half);
        float yr = header(c, "Constructors", rx, y, half, null, null);
        yr = teams(c, rx, yr, half);
        return Math.max(yl, yr);
    }

    /**
     * Two equal halves inside a pill; the selected half is filled with the accent colour and a
     * pressed one is highlighted.
     */
    private float segmented(Canvas c, float x, float y, float w) {
        float h = dp * 44f, segW = (w - dp * 8f) / 2f;
        card(c, x, y, x + w, y + h, h / 2f, 0xFF191C23);
        for (int i = 0; i < 2; i++) {
            float sx = x + dp * 4 + i * segW;
            final int k = i;
            boolean on = seg == i;
            if (on) card(c, sx, y + dp * 4, sx + segW, y + h - dp * 4, (h - dp * 8) / 2f, accent);
            else if (pressing(sx, y, sx + segW, y + h)) card(c, sx, y + dp * 4, sx + segW, y + h - dp * 4, (h - dp * 8) / 2f, 0xFF22262F);
            text(c, SEG[i], sx + segW / 2, y + h / 2 + dp * 5, dp * 14f, on ? SB : M, on ? 0xFFF5F1EA : 0xFF9C958A, Paint.Align.CENTER);
            // Switching segments scrolls back to the top, and only when the choice actually
            // changes.
            tap(sx, y, sx + segW, y + h, new Runnable() { public void run() { if (seg != k) { seg = k; scrollTo(0f); } } });
        }
        return y + h;
    }

    /**
     * The leader gets a large card; rows for positions 2..n follow in a separate card.
     */
    private float drivers(Canvas c, float x, float y, float w) {
        int n = feed.wdc.size();
        if (n == 0) return message(c, x, y, w, "Driver standings unavailable", "Try again after the next race");
        final Feed.Standing ld = feed.wdc.get(0);
        float leadH = dp * 140f;
        boolean held = pressing(x, y, x + w, y + leadH);
        card(c, x, y, x + w, y + leadH, dp * 22f, held ? 0xFF191C23 : 0xFF111319);
        // Gradient slot 1 is reserved for this card, tinted with the leader's team colour.
        gradCard(c, 1, x, y, w, leadH, dp * 22f, alpha(ld.color, 140));
        tap(x, y, x + w, y + leadH, new Runnable() { public void run() { openCode(ld.code); } });
        float p = dp * 18f;
        text(c, "Championship leader", x + p, y + dp * 30f, dp * 12f, M, 0xCCFFFFFF, Paint.Align.LEFT);
        text(c, ellip(ld.name, w * 0.6f, dp * 22f, SB), x + p, y + dp * 64f, dp * 22f, SB, 0xFFF5F1EA, Paint.Align.LEFT);
        text(c, ellip(ld.team, w * 0.6f, dp * 13f, R), x + p, y + dp * 86f, dp * 13f, R, 0xB3FFFFFF, Paint.Align.LEFT);
        text(c, winsLabel(ld.wins), x + p, y + dp * 120f, dp * 12f, M, 0xFFD8B26A, Paint.Align.LEFT);
        text(c, ld.points, x + w - p, y + dp * 96f, dp * 48f, SB, 0xFFF5F1EA, Paint.Align.RIGHT);
        text(c, "points", x + w - p, y + dp * 120f, dp * 12f, M, 0xB3FFFFFF, Paint.Align.RIGHT);
        y += leadH + dp * 12f;
        // With a single entry there are no rows to draw.
        if (n == 1) return y;
        // lead holds the leader's points, the reference for every "−n" under a row.
        float row = dp * 60f, rh = dp * 8f + (n - 1) * row, lead = num(ld.points);
        card(c, x, y, x + w, y + rh, dp * 20f, 0xFF111319);
        // Name width leaves 60 dp on the left and 80 dp on the right for points.
        float nameW = x + w - dp * 16f - dp * 64f - (x + dp * 60);
        for (int i = 1; i < n; i++) {
            float ry1 = y + dp * 4 + (i - 1) * row, ymid = ry1 + row / 2f, ry2 = ry1 + row;
            if (ry1 > cBottom || ry2 < cTop) continue;
            final Feed.Standing s = feed.wdc.get(i);
            if (pressing(x, ry1, x + w, ry2))
                card(c, x + dp * 4, ry1, x + w - dp * 4, ry2, dp * 14f, 0xFF22262F);
            tap(x, ry1, x + w, ry2, new Runnable() { public void run() { openCode(s.code); } });
            text(c, String.valueOf(i + 1), x + dp * 34, ymid + dp * 6, dp * 16f, SB, i < 3 ? 0xFFF5F1EA : 0xFF9C958A, Paint.Align.RIGHT);
            card(c, x + dp * 44, ymid - dp * 14, x + dp * 48, ymid + dp * 14, dp * 2f, s.color);
            text(c, ellip(s.name, nameW, dp * 15f, M), x + dp * 60, ymid - dp * 1, dp * 15f, M, 0xFFF5F1EA, Paint.Align.LEFT);
            text(c, ellip(s.team, nameW, dp * 12f, R), x + dp * 60, ymid + dp * 17, dp * 12f, R, 0xFF9C958A, Paint.Align.LEFT);
            text(c, s.points, x + w - dp * 16, ymid - dp * 1, dp * 15f, SB, 0xFFF5F1EA, Paint.Align.RIGHT);
            // Points gap to the leader from behind(), e.g. "−18.5".
            text(c, behind(lead, s.points), x + w - dp * 16, ymid + dp * 17, dp * 12f, R, 0xFF5D5850, Paint.Align.RIGHT);
            if (i < n - 1) {
                fill.setColor(0x14FFFFFF);
                c.drawRect(x + dp * 60, ry2 - 1, x + w - dp * 16, ry2, fill);
            }
        }
        return y + rh;
    }

    /**
     * Each constructor row has its name and points, then a bar of its share of the total.
     */
    private float teams(Canvas c, float x, float y, float w) {
        int n = feed.wcc.size();
        if (n == 0) return message(c, x, y, w, "Constructor standings unavailable", "Try again after the next race");
        float row = dp * 74f, rh = dp * 8f + n * row;
        card(c, x, y, x + w, y + rh, dp * 20f, 0xFF111319);
        float nameX = x + dp * 50;
        float barX0 = nameX, barX1 = x + w - dp * 16f;
        for (int i = 0; i < n; i++) {
            float ry1 = y + dp * 4 + i * row, ry2 = ry1 + row;
            if (ry1 > cBottom || ry2 < cTop) continue;
            Feed.Standing s = feed.wcc.get(i);
            text(c, String.valueOf(i + 1), x + dp * 34, ry1 + dp * 31, dp * 16f, SB, i < 3 ? 0xFFF5F1EA : 0xFF9C958A, Paint.Align.RIGHT);
            float tw = textW(s.points, dp * 15f, SB);
            text(c, ellip(s.name, barX1 - barX0 - tw - dp * 12f, dp * 15f, SB), nameX, ry1 + dp * 30f, dp * 15f, SB, 0xFFF5F1EA, Paint.Align.LEFT);
            text(c, s.points, barX1, ry1 + dp * 30f, dp * 15f, SB, 0xFFF5F1EA, Paint.Align.RIGHT);
            card(c, barX0, ry1 + dp * 40, barX1, ry1 + dp * 46, dp * 3f, 0xFF22262F);
            // share is clamped to 0..1 and the bar is at least 6 dp, so a team with no points
            // still shows a stub.
            card(c, barX0, ry1 + dp * 40, barX0 + Math.max(dp * 6, Math.max(0f, Math.min(1f, s.share)) * (barX1 - barX0)), ry1 + dp * 46, dp * 3f, s.color);
            text(c, winsLabel(s.wins), barX0, ry1 + dp * 64f, dp * 12f, R, 0xFF9C958A, Paint.Align.LEFT);
            if (i < n - 1) {
                fill.setColor(0x14FFFFFF);
                c.drawRect(barX0, ry2 - 1, barX1, ry2, fill);
            }
        }
        return y + rh;
    }

    private static String winsLabel(String w) {
        // Null, empty and "0" all read as no wins.
        if (w == null || w.length() == 0 || "0".equals(w)) return "No wins yet";
        return "1".equals(w) ? "1 win" : w + " wins";
    }

    /**
     * Unparseable or null text counts as 0 points.
     */
    private static float num(String s) {
        try { return Float.parseFloat(s); } catch (Exception e) { return 0f; }
    }

    /**
     * Leader 250 and "231.5" gives "−18.5"; "200" gives "−50" without decimals; equal or higher
     * points give "Level". The minus sign is U+2212.
     */
    private static String behind(float leader, String pts) {
        float d = leader - num(pts);
        if (d <= 0) return "Level";
        return d == (int) d ? "\u2212" + (int) d : String.format(Locale.US, "\u2212%.1f", d);
    }

    /* ========================== season calendar ========================== */

    private volatile ArrayList<Round> rounds;
    /**
     * Season year from the calendar response, empty until loaded.
     */
    private volatile String    season = "";
    /**
     * Set while a load thread runs so ensureCalendar does not start a second one.
     */
    private volatile boolean   calLoading;
    /**
     * Set when the calendar fetch fails; it blocks automatic reloads until the retry card clears
     * it.
     */
    private volatile String    calError;
    /**
     * Ensures the automatic scroll to the next round happens only once.
     */
    private boolean            calScrolled;

    /**
     * Starts at most one load: not once rounds exist, while loading, after an error, or after
     * release.
     */
    private void ensureCalendar() {
        if (rounds != null || calLoading || calError != null || released) return;
        calLoading = true;
        // The network calls run on their own named thread; results reach the drawing thread
        // through the volatile fields.
        new Thread(new Runnable() { public void run() { loadCalendar(); } }, "pitwall-calendar").start();
    }

    private void loadCalendar() {
        try {
            JSONObject t = new JSONObject(new String(
                    Feed.fetch("https://api.jolpi.ca/ergast/f1/current.json", 15000), "UTF-8"))
                    .getJSONObject("MRData").getJSONObject("RaceTable");
            JSONArray rs = t.getJSONArray("Races");
            ArrayList<Round> next = new ArrayList<Round>();
            for (int i = 0; i < rs.length(); i++) {
                JSONObject r = rs.getJSONObject(i);
                Round ro = new Round();
                // optInt gives 0 when the round number is missing.
                ro.round = r.optInt("round");
                ro.name  = r.optString("raceName");
                JSONObject circuit = r.optJSONObject("Circuit");
                JSONObject loc = circuit != null ? circuit.optJSONObject("Location") : null;
                // Place reads "locality, country", or empty when the location object is missing.
                ro.place = loc != null ? loc.optString("locality") + ", " + loc.optString("country") : "";
                String tm = r.optString("time", "");
                // A time shorter than 8 characters is replaced by noon UTC so the parsed start
                // still falls on the race date.
                if (tm.length() < 8) tm = "12:00:00Z";
                ro.start = Feed.iso(r.optString("date") + "T" + tm);
                // Only the presence of the Sprint key matters.
                ro.sprint = r.has("Sprint");
                next.add(ro);
            }
            // Winners of the rounds already run, keyed by round number. A
            // failure here still leaves the calendar itself.
            try {
                // Second request for first-place results of the rounds already run.
                JSONArray done = new JSONObject(new String(Feed.fetch(
                        "https://api.jolpi.ca/ergast/f1/current/results/1.json?limit=100", 15000),
                        "UTF-8")).getJSONObject("MRData").getJSONObject("RaceTable").getJSONArray("Races");
                HashMap<Integer, JSONObject> win = new HashMap<Integer, JSONObject>();
                for (int i = 0; i < done.length(); i++) {
                    JSONObject r = done.getJSONObject(i);
                    JSONArray res = r.optJSONArray("Results");
                    // Only the first result of each round is kept, keyed by round number.
                    if (res != null && res.length() > 0) win.put(r.optInt("round"), res.getJSONObject(0));
                }
                for (Round ro : next) {
                    JSONObject r = win.get(ro.round);
                    if (r == null) continue;
                    JSONObject d = r.optJSONObject("Driver");
                    if (d == null) continue;
                    ro.winner     = d.optString("code", "");
                    ro.winnerName = d.optString("familyName", "");
                    // Falls back to the family name when the response has no driver code.
                    if (ro.winner.length() == 0) ro.winner = ro.winnerName;
                }
            } catch (Exception missed) { Log.w("PitWall", "winners " + missed); }
            // season is written before rounds; a non-null rounds is what tells drawCalendar the
            // load finished.
            season = t.optString("season", "");
            rounds = next;
        } catch (Exception e) {
            Log.w("PitWall", "calendar " + e);
            // The drawn card shows this error; a tap there clears it and reloads.
            calError = "No connection";
        } finally {
            // calLoading is cleared on both success and failure, and a redraw is requested unless
            // the view was released.
            calLoading = false;
            if (!released) postInvalidate();
        }
    }

    /**
     * Finds a driver colour by code among the replay's drivers, with the muted colour when none
     * matches or the feed is not ready.
     */
    private int colorFor(String code) {
        if (code == null || !feed.ready) return 0xFF5D5850;
        for (Feed.Driver d : feed.list) if (code.equals(d.code)) return d.color;
        return 0xFF5D5850;
    }

    private float drawCalendar(Canvas c, float x, float y, float w, long now) {
        // Reads the volatile field once so the whole frame uses one list.
        ArrayList<Round> rounds = this.rounds;
        if (rounds == null) {
            // The retry card appears when the calendar failed, or when the feed itself failed
            // before becoming ready.
            if (calError != null || (feed.error != null && !feed.ready)) {
                float bh = dp * 150f, cx = x + w / 2f;
                button(c, x, y, x + w, y + bh, dp * 20f, 0xFF111319, new Runnable() { public void run() {
                    // A failed feed is retried first, then the calendar error is cleared and
                    // loading restarts.
                    if (!feed.ready && feed.error != null) retry();
                    calError = null; ensureCalendar(); invalidate();
                } });
                icon(c, "refresh", cx, y + dp * 40f, dp * 22f, accent);
                text(c, "No connection", cx, y + dp * 86f, dp * 17f, SB, 0xFFF5F1EA, Paint.Align.CENTER);
                text(c, "Tap to retry", cx, y + dp * 110f, dp * 13f, R, 0xFF9C958A, Paint.Align.CENTER);
                return y + bh;
            }
            // drawTab calls ensureCalendar only once the feed is ready, so this starts the load
            // independently of the feed when needed.
            if (!feed.ready && !calLoading) ensureCalendar();
            return message(c, x, y, w, "Loading the calendar\u2026", "Season rounds and winners");
        }
        if (rounds.isEmpty()) return message(c, x, y, w, "No rounds published yet", "Check back closer to the season");
        // next is the first round without a winner whose start plus 3 h is still ahead: a race
        // started 2 h ago without a result stays next, one started 4 h ago counts as past. When
        // none qualifies, next equals the size and every round draws as past.
        int next = rounds.size();
        for (int i = 0; i < rounds.size(); i++)
            if (rounds.get(i).winner == null && rounds.get(i).start + 3L * 3600000 > now) { next = i; break; }
        float y0 = y;
        y = header(c, season.length() > 0 ? season + " season" : "Season", x, y, w, rounds.size() + " rounds", null);
        final int cols = w >= dp * 600f ? 2 : 1;
        float gap = dp * 10f, h = dp * 76f, cw = (w - (cols - 1) * gap) / cols;
        // Scroll the next round into view once, on first showing the tab.
        if (!calScrolled && tab == 2) {
            // The row before the next round is scrolled to the top, so the next round appears
            // second: next = 7 with one column gives row 6, an offset of the header height plus 6
            // × 86 dp.
            calScrolled = true;
            int row = Math.max(0, next - 1) / cols;
            if (row > 0 && next < rounds.size()) scrollTo((y - y0) + row * (h + gap));
        }
        // Number of rows, rounding up for an odd count in two columns.
        int total = (rounds.size() + cols - 1) / cols;
        for (int i = 0; i < rounds.size(); i++) {
            float x1 = x + (i % cols) * (cw + gap), y1 = y + (i / cols) * (h + gap);
            // Cards wholly outside the visible band are skipped; the returned height still covers
            // them.
            if (y1 > cBottom || y1 + h < cTop) continue;
            // Rounds before next are drawn as past (-1), next as 0 and the rest as later (1).
            round(c, rounds.get(i), x1, y1, cw, h, i < next ? -1 : (i == next ? 0 : 1), now);
        }
        return y + total * (h + gap) - gap;
    }

    /* state: -1 past, 0 next, 1 later. */
    private void round(Canvas c, Round r, float x, float y, float w, float h, int state, long now) {
        // The next round gets a lighter card and an accent outline.
        boolean past = state < 0, soon = state == 0;
        card(c, x, y, x + w, y + h, dp * 18f, soon ? 0xFF191C23 : 0xFF111319);
        if (soon) stroke(c, x, y, x + w, y + h, dp * 18f, alpha(accent, 128), dp * 1.2f);
        float col = x + dp * 36;
        // Day of month above the month abbreviation in a 72 dp date column, followed by a hairline
        // divider.
        text(c, fmt(ddF, r.start), col, y + dp * 40f, dp * 22f, SB, past ? 0xFF9C958A : 0xFFF5F1EA, Paint.Align.CENTER);
        text(c, fmt(monF, r.start), col, y + dp * 58f, dp * 12f, M, past ? 0xFF5D5850 : (soon ? accent : 0xFF9C958A), Paint.Align.CENTER);
        fill.setColor(0x14FFFFFF);
        c.drawRect(x + dp * 72, y + dp * 16, x + dp * 72 + 1, y + h - dp * 16, fill);
        float tx = x + dp * 86, p = dp * 16f, nameW = x + w - p - dp * 84 - tx;
        // Label reads "Round 4" or "Round 4 · Sprint".
        text(c, r.sprint ? "Round " + r.round + " \u00b7 Sprint" : "Round " + r.round, tx, y + dp * 24f, dp * 12f, M, 0xFF5D5850, Paint.Align.LEFT);
        text(c, ellip(r.name, nameW, dp * 15f, SB), tx, y + dp * 45f, dp * 15f, SB, past ? 0xFF9C958A : 0xFFF5F1EA, Paint.Align.LEFT);
        text(c, ellip(r.place, nameW, dp * 12f, R), tx, y + dp * 63f, dp * 12f, R, 0xFF9C958A, Paint.Align.LEFT);
        float rx = x + w - p;
        // A known winner takes precedence over the next or past states; it shows the code with a
        // trophy and an underline in that driver's replay colour.
        if (r.winner != null) {
            text(c, "Winner", rx, y + dp * 24f, dp * 12f, M, 0xFF5D5850, Paint.Align.RIGHT);
            float tw = textW(r.winner, dp * 15f, SB);
            text(c, r.winner, rx, y + dp * 46f, dp * 15f, SB, 0xFFF5F1EA, Paint.Align.RIGHT);
            icon(c, "trophy", rx - tw - dp * 12f, y + dp * 41f, dp * 15f, 0xFFD8B26A);
            card(c, rx - tw, y + dp * 53f, rx, y + dp * 56f, dp * 1.5f, colorFor(r.winner));
        } else if (soon) {
            float bw = textW("Next", dp * 12f, M) + dp * 24f;
            card(c, rx - bw, y + dp * 14f, rx, y + dp * 40f, dp * 13f, accent);
            text(c, "Next", rx - bw / 2, y + dp * 31f, dp * 12f, M, 0xFFF5F1EA, Paint.Align.CENTER);
            // Time until the start: 1 800 000 ms reads "In 30 min", 5 400 000 ms "In 1 h", 200 000
            // 000 ms "In 2 days"; at or past the start, still within the 3 h window, it reads
            // "Race weekend".
            long d = r.start - now;
            String span = d <= 0 ? "Race weekend"
                    : d < 3600000 ? ("In " + Math.max(1, d / 60000) + " min")
                    : d < 86400000 ? ("In " + d / 3600000 + " h")
                    : ("In " + d / 86400000 + " days");
            text(c, span, rx, y + dp * 60f, dp * 12f, R, 0xFF9C958A, Paint.Align.RIGHT);
        } else if (past) text(c, "Done", rx, y + dp * 45f, dp * 13f, R, 0xFF5D5850, Paint.Align.RIGHT);
        else text(c, fmt(hmF, r.start), rx, y + dp * 45f, dp * 12f, R, 0xFF9C958A, Paint.Align.RIGHT);
    }

    /* =========================== driver detail =========================== */

    private float drawDetail(Canvas c, float x, float y, float w, long now) {
        // Looks the driver up by number when one was given, otherwise by code.
        Feed.Driver d = null;
        for (Feed.Driver f : feed.list)
            if (detailNum >= 0 ? f.num == detailNum : f.code.equals(detailCode)) { d = f; break; }
        String code = d != null ? d.code : detailCode;
        // ch is the 1-based championship position, or -1 when the code is not in the table.
        Feed.Standing st = null; int ch = -1;
        for (int i = 0; i < feed.wdc.size(); i++)
            if (code != null && code.equals(feed.wdc.get(i).code)) {
                st = feed.wdc.get(i); ch = i + 1; break;
            }
        // When neither a replay driver nor a standings row matches, the detail page closes itself
        // and draws nothing this frame.
        if (d == null && st == null) { detailOpen = false; return y; }
        // Advances the feed and refreshes the cached rows so k and the arrays below describe the
        // current playhead.
        feed.tick(now); refresh(now);
        long t = feed.playhead;
        // k is this driver's row in the cached order, or -1 when absent.
        int k = d != null ? order.indexOf(d) : -1;
        boolean out = k >= 0 && k < outs.length && outs[k];
        int col = d != null ? d.color : st.color;
        boolean twoCol = w >= dp * 600f;
        float p = dp * 18f;

        // Hero
        float heroH = dp * 212f, rad = dp * 22f;
        card(c, x, y, x + w, y + heroH, rad, 0xFF111319);
        gradCard(c, 2, x, y, w, heroH, rad, alpha(col, 179));
        c.save();
        // Clips to the rounded card so the large number and headshot do not spill past its
        // corners.
        rf.set(x, y, x + w, y + heroH); clipP.reset();
        clipP.addRoundRect(rf, rad, rad, Path.Direction.CW);
        c.clipPath(clipP);
        if (d != null)
            text(c, String.valueOf(d.num), x + w - dp * 14f, y + dp * 112f, dp * 110f, SB, 0x1FFFFFFF, Paint.Align.RIGHT);
        Bitmap hs = d != null ? d.headshot : null;
        if (hs != null && hs.getHeight() > 0) {
            // Headshot height is the smaller of the card height less 14 dp and the height that
            // makes its width 0.46 of the card: a square image on a 400 px card gets 184 px each
            // way when that fits.
            float th = Math.min(heroH - dp * 14f, 0.46f * w * hs.getHeight() / hs.getWidth());
            float tw = hs.getWidth() * th / hs.getHeight();
            rf.set(x + w - tw - dp * 6f, y + heroH - th, x + w - dp * 6f, y + heroH);
            fill.setShader(null); fill.setColor(0xFFFFFFFF);
            c.drawBitmap(hs, null, rf, fill);
        }
        c.restore();
        String first, last;
        if (d != null) { first = d.first; last = d.last; }
        else {
            // For a standings-only entry the name is split at the first space; without one, the
            // whole name is the last name.
            int sp0 = st.name.indexOf(' ');
            first = sp0 > 0 ? st.name.substring(0, sp0) : "";
            last  = sp0 > 0 ? st.name.substring(sp0 + 1) : st.name;
        }
        float tw = w * 0.56f;
        // live means the driver is in the running order and not out.
        boolean live = k >= 0 && !out;
        text(c, live ? "Running position" : ch > 0 ? "Championship" : "Replay", x + p, y + dp * 30f, dp * 12f, M, 0xCCFFFFFF, Paint.Align.LEFT);
        // Shows the running position when live, else the championship position, else "Out" or a
        // dash.
        text(c, live ? "P" + (k + 1) : ch > 0 ? "P" + ch : (out ? "Out" : "\u2014"),
                x + p, y + dp * 80f, dp * 44f, SB, 0xFFF5F1EA, Paint.Align.LEFT);
        text(c, ellip(first, tw, dp * 14f, M), x + p, y + dp * 120f, dp * 14f, M, 0xCCFFFFFF, Paint.Align.LEFT);
        text(c, ellip(last, tw, dp * 24f, SB), x + p, y + dp * 148f, dp * 24f, SB, 0xFFF5F1EA, Paint.Align.LEFT);
        text(c, ellip(d != null ? d.team : st.team, tw, dp * 13f, R), x + p, y + dp * 170f, dp * 13f, R, 0xB3FFFFFF, Paint.Align.LEFT);
        if (d != null) text(c, "#" + d.num + " \u00b7 " + d.code, x + p, y + dp * 194f, dp * 12f, M, 0x99FFFFFF, Paint.Align.LEFT);
        float yy = y + heroH + dp * 20f;

        // The replay section is drawn only for a driver present in the feed.
        if (d != null) {
            yy = header(c, t < feed.raceStart ? "Replay \u00b7 on the grid"
                            : "Replay \u00b7 lap " + lap + " of " + feed.totalLaps,
                    x, yy, w, null, null);
            int done = d.lapsAt(t);
            // Lap time at index done, or 0 when no laps are done or the index is out of range.
            float lapT = done > 0 && done < d.lapTime.length ? d.lapTime[done] : 0;
            Feed.Stint st2 = out ? null : d.stintAt(Math.max(1, done + 1));
            int age = st2 == null ? 0 : st2.age + Math.max(0, (done + 1) - st2.from);
            // The cached gap text for this row, or a dash when the driver has no row or the text
            // is empty (the leader before the start).
            String g = k < 0 || gaps[k].length() == 0 ? "\u2014" : gaps[k];
            String[] rl = { "Gap to leader", "Last lap", "Best lap", "Tyre", "Pit stops", "Laps" };
            String[] rv = { g, WallView.lapStr(lapT), d.best > 0 ? WallView.lapStr(d.best) : "\u2014",
                    st2 != null ? (WallView.cap(st2.compound) + " \u00b7 " + age + (age == 1 ? " lap" : " laps")) : "\u2014",
                    String.valueOf(d.stops(t)), done + " / " + feed.totalLaps };
            int[] rc = { k >= 0 ? gapCol[k] : 0xFFF5F1EA, 0xFFF5F1EA, feed.fastestBy == d ? PURPLE : 0xFFF5F1EA,
                    st2 != null ? WallView.tyreColor(st2.compound) : 0xFFF5F1EA, 0xFFF5F1EA, 0xFFF5F1EA };
            if (rc[0] == 0xFF9C958A) rc[0] = 0xFFF5F1EA; // the leader's muted gap colour reads as plain text here
            // Six cells: three columns on wide screens, two on narrow ones.
            yy = grid(c, x, yy, w, twoCol ? 3 : 2, rl, rv, rc) + dp * 20f;
            // One strip across the race distance, a segment per stint.
            if (!d.stints.isEmpty() && feed.totalLaps > 0) {
                yy = header(c, "Tyre strategy", x, yy, w, null, null);
                float th = dp * 92f, r2 = dp * 18f, bx0 = x + dp * 16f, bx1 = bx0 + (w - dp * 32f);
                card(c, x, yy, x + w, yy + th, r2, 0xFF111319);
                float by = yy + dp * 22f, seg = dp * 24f;
                card(c, bx0, by, bx1, by + seg, dp * 8f, 0xFF22262F);
                float tot = feed.totalLaps;
                // An open stint (to of 0 or less) is drawn up to the laps the driver has
                // completed, at least lap 1.
                int lastLap = Math.max(1, d.lapsDone);
                for (Feed.Stint s : d.stints) {
                    // Segments run from the stint's first lap, at least 1, to its last lap.
                    int a = Math.max(1, s.from), z = s.to > 0 ? s.to : lastLap;
                    // With 50 laps, a stint over laps 1 to 20 spans 0 to 0.4 of the strip, and one
                    // from lap 21 starts at 0.4.
                    float l = bx0 + (a - 1) / tot * (bx1 - bx0);
                    float rr = bx0 + Math.min(1f, z / tot) * (bx1 - bx0);
                    // Segments narrower than 2 dp are skipped; a compound letter is drawn only on
                    // those wider than 22 dp.
                    if (rr - l < dp * 2f) continue;
                    int cc = WallView.tyreColor(s.compound);
                    card(c, l + dp, by, rr - dp, by + seg, dp * 8f, alpha(cc, 217));
                    if (rr - l > dp * 22f && s.compound != null && s.compound.length() > 0)
                        text(c, s.compound.substring(0, 1), (l + rr) / 2, by + dp * 17f, dp * 12f, SB, 0xFF0A0A0A, Paint.Align.CENTER);
                }
                // White marker at the driver's completed-lap fraction.
                float at = bx0 + Math.min(1f, done / tot) * (bx1 - bx0);
                card(c, at - dp, by - dp * 6, at + dp, by + seg + dp * 6, dp, 0xFFF5F1EA);
                text(c, "Lap 1", bx0, yy + dp * 70f, dp * 12f, R, 0xFF5D5850, Paint.Align.LEFT);
                text(c, "Lap " + feed.totalLaps, bx1, yy + dp * 70f, dp * 12f, R, 0xFF5D5850, Paint.Align.RIGHT);
                // Stops counted as stints minus one, never below zero.
                int stops = Math.max(0, d.stints.size() - 1);
                text(c, stops == 1 ? "1 stop" : stops + " stops", bx0 + (bx1 - bx0) / 2, yy + dp * 70f, dp * 12f, M, 0xFF9C958A, Paint.Align.CENTER);
                yy += th + dp * 20f;
            }
        }

        // The championship section appears whenever the code matched a standings row, with or
        // without replay data.
        if (st != null) {
            yy = header(c, "Championship", x, yy, w, null, null);
            // Leader points from the first table row, compared against this driver's in behind().
            float lead = feed.wdc.isEmpty() ? 0f : num(feed.wdc.get(0).points);
            String[] rl = { "Position", "Points", "Wins", "Behind leader" };
            String[] rv = { "P" + ch, st.points, st.wins != null ? st.wins : "0",
                    ch == 1 ? "Leader" : behind(lead, st.points) };
            yy = grid(c, x, yy, w, twoCol ? 4 : 2, rl, rv,
                    new int[] { ch == 1 ? 0xFFD8B26A : 0xFFF5F1EA, 0xFFF5F1EA, 0xFFF5F1EA, 0xFFF5F1EA });
        }
        return yy;
    }

    /**
     * Lays labelled value cards out row by row; returns the bottom of the last row without a
     * trailing gap, e.g. six cells in two columns give three rows.
     */
    private float grid(Canvas c, float x, float y, float w, int cols, String[] l, String[] v, int[] col) {
        float gap = dp * 10f, h = dp * 74f, cw = (w - (cols - 1) * gap) / cols;
        for (int i = 0; i < l.length; i++) {
            float x1 = x + (i % cols) * (cw + gap), y1 = y + (i / cols) * (h + gap), p = dp * 14f;
            card(c, x1, y1, x1 + cw, y1 + h, dp * 16f, 0xFF111319);
            text(c, ellip(l[i], cw - p * 2f, dp * 12f, M), x1 + p, y1 + dp * 26f, dp * 12f, M, 0xFF9C958A, Paint.Align.LEFT);
            text(c, ellip(v[i], cw - p * 2f, dp * 18f, SB), x1 + p, y1 + dp * 54f, dp * 18f, SB, col[i], Paint.Align.LEFT);
        }
        return y + ((l.length + cols - 1) / cols) * (h + gap) - gap;
    }

    /**
     * Fixed 120 dp card with a title and a subtitle, both ellipsized to the width.
     */
    private float message(Canvas c, float x, float y, float w, String t, String m) {
        float h = dp * 120f;
        card(c, x, y, x + w, y + h, dp * 20f, 0xFF111319);
        text(c, ellip(t, w - dp * 32f, dp * 17f, SB), x + w / 2, y + dp * 56f, dp * 17f, SB, 0xFFF5F1EA, Paint.Align.CENTER);
        text(c, ellip(m, w - dp * 32f, dp * 13f, R), x + w / 2, y + dp * 80f, dp * 13f, R, 0xFF9C958A, Paint.Align.CENTER);
        return y + h;
    }

    /* ----------------------------- plumbing ----------------------------- */

    /** Diagonal tint gradients, cached per slot and rebuilt when the size or
     *  tint changes. */
    private final LinearGradient[] gs = new LinearGradient[4];
    /**
     * Size and tint each slot's gradient was built for; a change in any of them rebuilds that
     * slot's shader.
     */
    private final float[] gsW = new float[4], gsH = new float[4];
    private final int[] gsC = new int[4];
    /**
     * Reused path for the rounded clip in drawDetail.
     */
    private final Path clipP = new Path();

    /**
     * The gradient fades from the tint to the same colour with alpha 0 along a diagonal; drawing
     * in coordinates translated to the card keeps the cached shader valid wherever the card sits.
     * Slots 0, 1 and 2 belong to hero, the standings leader card and the detail hero.
     */
    private void gradCard(Canvas c, int slot, float x, float y, float w, float h, float r, int tint) {
        if (gs[slot] == null || gsW[slot] != w || gsH[slot] != h || gsC[slot] != tint) {
            gs[slot] = new LinearGradient(0, 0, w * 0.9f, h, tint, tint & 0x00FFFFFF, Shader.TileMode.CLAMP);
            gsW[slot] = w; gsH[slot] = h; gsC[slot] = tint;
        }
        c.save(); c.translate(x, y);
        fill.setColor(0xFFFFFFFF); fill.setShader(gs[slot]);
        rf.set(0, 0, w, h); c.drawRoundRect(rf, r, r, fill); fill.setShader(null);
        c.restore();
    }

    /** A track outline projected into a box, cached with its transform. */
    private static final class Track {
        /**
         * src is compared by reference; bw and bh are the box size the path was fitted to.
         */
        float[] src; float bw, bh;
        final Path path = new Path();
        /**
         * Scale, offset and rotation terms kept so toLocal can map car positions the same way.
         */
        float sc, ox, oy, cos, sin;
    }

    /**
     * Separate caches so the hero outline and the map outline do not rebuild each other on every
     * frame.
     */
    private final Track mainTr = new Track(), nextTr = new Track();

    /** Rotates the outline, then scales and centres it into bw by bh. Nothing
     *  is rebuilt while the source and box are unchanged. */
    private void build(Track tr, float[] sx, float[] sy, float rot, float bw, float bh) {
        // The cache key is the sx array reference and the box size.
        if (tr.src == sx && tr.bw == bw && tr.bh == bh) return;
        tr.src = sx; tr.bw = bw; tr.bh = bh; tr.path.reset();
        // With fewer than two points the path stays empty, and it is not rebuilt until the inputs
        // change.
        if (sx == null || sy == null || sx.length < 2) return;
        final double a = Math.toRadians(rot);
        final float cosA = (float) Math.cos(a), sinA = (float) Math.sin(a);
        final int n = Math.min(sx.length, sy.length);
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE;
        float y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float px = sx[i], py = sy[i];
            float rx = px * cosA - py * sinA;
            // The y result is negated so that increasing source y points up on screen, where
            // Canvas y grows downwards.
            float ry = -(px * sinA + py * cosA);
            x0 = Math.min(x0, rx); x1 = Math.max(x1, rx);
            y0 = Math.min(y0, ry); y1 = Math.max(y1, ry);
        }
        // A uniform scale fits the tighter axis: extent 2000 × 1000 into 300 × 200 gives min(0.15,
        // 0.2) = 0.15, filling the width with the height centred at 150. Math.max(1f, ...) avoids
        // dividing by a zero extent.
        float sc = Math.min(bw / Math.max(1f, x1 - x0), bh / Math.max(1f, y1 - y0));
        tr.sc = sc; tr.cos = cosA; tr.sin = sinA;
        // Offsets put the centre of the rotated bounding box at the centre of the box.
        tr.ox = bw / 2 - (x0 + x1) / 2 * sc;
        tr.oy = bh / 2 - (y0 + y1) / 2 * sc;
        for (int i = 0; i < n; i++) {
            float px = sx[i], py = sy[i];
            float rx = px * cosA - py * sinA;
            float ry = -(px * sinA + py * cosA);
            float ax = tr.ox + rx * sc, ay = tr.oy + ry * sc;
            if (i == 0) tr.path.moveTo(ax, ay); else tr.path.lineTo(ax, ay);
        }
        // Closes the loop back to the first point.
        tr.path.close();
    }

    /** Maps a track coordinate through the same transform as the outline. */
    private static void toLocal(Track tr, float[] p) {
        // Same rotation and flip as build, then the stored scale and offset; the result is in the
        // box's coordinates, so the caller draws it on the translated canvas.
        float rx = p[0] * tr.cos - p[1] * tr.sin;
        float ry = -(p[0] * tr.sin + p[1] * tr.cos);
        p[0] = tr.ox + rx * tr.sc;
        p[1] = tr.oy + ry * tr.sc;
    }
}
