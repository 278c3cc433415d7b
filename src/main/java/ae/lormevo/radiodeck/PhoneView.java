/*
 * Draws and drives a small-screen radio player built on PhoneUI. It offers a shelf browser, a
 * recent-stations list and a now-playing page whose visual is either a turntable (VinylPort) or a
 * cassette deck (CassettePort). Taps and swipes go through pick, step and togglePlay, which start
 * or toggle playback on the shared Radio, push the station onto the recent list and persist the
 * shelf, view mode and history in SharedPreferences. The list the skip buttons walk is held in
 * queue: either a shelf's own list object or a snapshot of recent. On the now page each frame
 * measures its elapsed time, turns the playback state into meter levels and hands both to the
 * active deck. The deck's busy flag keeps frameMs asking for a frame every 33 ms until its
 * animation settles.
 */
package ae.lormevo.radiodeck;

import ae.lormevo.mobile.PhoneUI;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small-screen interface: three tabs (stations, recent, now playing), a
 * shelves overlay, and a "Now playing" page that shows the station on a
 * turntable or in a cassette deck.
 */
public class PhoneView extends PhoneUI {
    /**
     * Tab titles and their icon names, index for index. Tab 0 is the shelf browser, 1 the recent
     * list and 2 the now page, and drawTab, subtitle, action and onSwipe all branch on these
     * indexes.
     */
    private static final String[] TABS = {"Stations", "Recent", "Now playing"};
    private static final String[] ICONS = {"radio", "clock", "music"};
    /**
     * Heights of the three bars in the equalizer mark drawn by bars, left to right, multiplied by
     * dp when drawn.
     */
    private static final float[] BAR_H = {10f, 16f, 7f};
    /**
     * Cap on the recent list, enforced both while loading it from prefs and after every addRecent.
     */
    private static final int MAX_RECENT = 20;

    // glyph color on accent-filled controls
    private static final int ON_ACCENT = 0xFF0A0A0A;

    private final Radio radio;
    private final SharedPreferences prefs;
    private final Ui ui;
    private final VinylPort vinyl;
    private final CassettePort cassette;

    /**
     * Now-page visual: 0 for the turntable, 1 for the cassette deck. setMode persists it under
     * "view".
     */
    private int mode;

    /**
     * Newest first, with the newest entry at index 0. addRecent removes duplicates by same on
     * insert, and the whole list is saved as JSON under "recent" after each change.
     */
    private final ArrayList<Radio.Station> recent = new ArrayList<Radio.Station>();
    /**
     * Either a shelf's list object itself or a copy of recent; drawOverlay and controls tell the
     * two apart by reference.
     */
    private List<Radio.Station> queue;   // the list the skips walk through
    /**
     * Index into radio.sections of the shelf shown on tab 0. It is clamped when restored and
     * persisted under "section".
     */
    private int section;
    /**
     * Shelves whose load was asked for in this session. drawStations uses it to tell a shelf never
     * requested from one whose request has finished.
     */
    private final HashSet<Radio.Section> requested = new HashSet<Radio.Section>();
    /**
     * True while the shelves sheet covers the page. back, the close button, the dimmed area and
     * any tile clear it, and frameMs stops animating while it is set.
     */
    private boolean shelvesOpen;

    /**
     * Restores state before the first draw. The saved shelf index is clamped into 0..size-1, so a
     * saved 7 with 5 shelves becomes 4, and any saved view other than 1 falls back to the
     * turntable. Fonts are loaded before the Ui and both decks are created, and the recent list is
     * parsed last.
     */
    public PhoneView(Context context, Radio radio, SharedPreferences prefs, int accent) {
        super(context, "Radio deck", accent);
        this.radio = radio;
        this.prefs = prefs;
        Ui.loadFonts(context);
        ui = new Ui();
        vinyl = new VinylPort(ui);
        cassette = new CassettePort(ui);
        section = Math.max(0, Math.min(prefs.getInt("section", 0), radio.sections.size() - 1));
        mode = prefs.getInt("view", 0) == 1 ? 1 : 0;
        loadRecent();
    }

    /**
     * Goes through setSection, so the remembered shelf is marked requested, its load starts and
     * the scroll resets, just as after a user choice.
     */
    public void start() {
        setSection(section);    // default shelf loads on open
    }

    /**
     * The station that suspend stopped, kept so unsuspend can restart it; null when nothing was
     * cut off.
     */
    private Radio.Station suspended;

    /**
     * Acts only if something is actually sounding. A paused or idle radio is left alone and
     * nothing is remembered, so the next unsuspend will not start anything.
     */
    public void suspend() {
        if (radio.playing != null && !radio.paused) {
            suspended = radio.playing;
            radio.stop();
        }
    }

    /**
     * Clears the remembered station before calling play, so a second unsuspend without a new
     * suspend does nothing.
     */
    public void unsuspend() {
        if (suspended != null) {
            Radio.Station station = suspended;
            suspended = null;
            radio.play(station);
        }
    }

    @Override protected String[] tabs() { return TABS; }
    @Override protected String[] tabIcons() { return ICONS; }

    /**
     * Header line under the title. On tab 0 it is the shelf name, plus its count once loaded, for
     * example "Jazz · 42 stations". The recent tab gets fixed text and the now page gets none.
     */
    @Override protected String subtitle() {
        if (tab == 0) {
            Radio.Section shelf = radio.sections.get(section);
            if (!shelf.loaded) return shelf.title;
            return shelf.title + " · " + shelf.list.size() + " stations";
        }
        if (tab == 1) return "Recently played";
        return null;
    }

    /**
     * Only the stations tab offers a header action; onAction opens the shelves sheet.
     */
    @Override protected String action() {
        return tab == 0 ? "Shelves" : null;
    }

    @Override protected void onAction() {
        shelvesOpen = true;
        invalidate();
    }

    /**
     * Returns the delay to the next frame: 33 ms on the now page with the sheet closed, either
     * while a stream plays without pause or error or while visBusy is set; otherwise 0. The &&
     * chain binds before the ||, so visBusy alone keeps frames coming after playback stops until
     * the deck has settled.
     */
    @Override protected int frameMs() {
        return tab == 2 && !shelvesOpen
                && (radio.playing != null && !radio.paused && radio.error == null || visBusy) ? 33 : 0;
    }

    /**
     * The mini player dock takes 68*dp whenever a station is loaded, except on the now page, which
     * has its own controls.
     */
    @Override protected float dockHeight() {
        return radio.playing != null && tab != 2 ? 68 * dp : 0;
    }

    /**
     * Handles horizontal swipes. On tab 0, direction 1 moves to the previous shelf and -1 to the
     * next, wrapping around: with 5 shelves, section 0 and direction 1 give (0-1+5)%5 = 4. On the
     * now page a swipe skips stations. Any other tab returns false and leaves the swipe to the
     * caller.
     */
    @Override protected boolean onSwipe(int direction) {
        if (tab == 0) {
            // one swipe, one shelf; the strip centers the choice
            int n = radio.sections.size();
            setSection((section - direction + n) % n);
            return true;
        }
        if (tab == 2) {
            step(direction < 0 ? 1 : -1);   // finger left, next station
            return true;
        }
        return false;
    }

    // the drawing reports whether either deck wants another frame
    private boolean visBusy;

    /**
     * Keeps only one delayed redraw pending: the earlier tick is removed before the new one is
     * posted, so repeated calls do not stack up frames.
     */
    @Override public void postInvalidateDelayed(long ms) {
        removeCallbacks(tick);
        postDelayed(tick, ms);
    }

    /**
     * Posted with postDelayed, so it runs on the view's main thread and can call invalidate
     * directly.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { invalidate(); }
    };

    // asks for a redraw from any thread
    private final Runnable redraw = new Runnable() {
        @Override public void run() { postInvalidate(); }
    };

    /**
     * Drops a pending tick so no delayed frame fires after the view has left its window.
     */
    @Override protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /**
     * Back is handled in steps. It first closes the shelves sheet, then returns to the stations
     * tab, and otherwise returns false so the caller handles back itself.
     */
    @Override public boolean back() {
        if (shelvesOpen) {
            shelvesOpen = false;
            invalidate();
            return true;
        }
        if (tab != 0) {
            selectTab(0);
            return true;
        }
        return false;
    }

    /**
     * Dispatches by tab index, and any index other than 0 or 1 draws the now page. Each drawer
     * returns the bottom edge of what it drew.
     */
    @Override protected float drawTab(Canvas canvas, int tab, float x, float y, float w) {
        if (tab == 0) return drawStations(canvas, x, y, w);
        if (tab == 1) return drawRecent(canvas, x, y, w);
        return drawNow(canvas, x, y, w);
    }

    /**
     * Switches shelf. It marks the shelf requested, starts radio.load, persists the index and
     * scrolls back to the top so the new list starts at its first row. queue is not touched, so
     * skips keep walking the list they came from.
     */
    private void setSection(int index) {
        section = index;
        Radio.Section shelf = radio.sections.get(index);
        requested.add(shelf);
        radio.load(shelf);
        prefs.edit().putInt("section", index).apply();
        scrollTo(0);
    }

    /**
     * Used by the retry card. It re-adds the shelf to requested, which changes nothing if it is
     * already there, and loads it again.
     */
    private void retry(Radio.Section shelf) {
        requested.add(shelf);
        radio.load(shelf);
        invalidate();
    }

    /**
     * Stores the visual mode and redraws; the constructor reads the value back on the next start.
     */
    private void setMode(int value) {
        mode = value;
        prefs.edit().putInt("view", value).apply();
        invalidate();
    }

    // ----------------------------------------------------------------- data

    private final RectF tmpRect = new RectF();

    /**
     * Identity rule for stations. A non-empty uuid on the first argument decides by uuid,
     * otherwise the stream url decides. Null on either side never matches, so isOn is false when
     * nothing is loaded.
     */
    static boolean same(Radio.Station a, Radio.Station b) {
        if (a == null || b == null) return false;
        if (a == b) return true;
        if (a.uuid != null && a.uuid.length() > 0) return a.uuid.equals(b.uuid);
        return a.url.equals(b.url);
    }

    /**
     * True for the loaded station whatever its state: playing, paused, buffering or failed.
     */
    private boolean isOn(Radio.Station station) {
        return same(radio.playing, station);
    }

    /**
     * A tap on a station row. The loaded station is never restarted from scratch unless its stream
     * failed. Any other station makes the page it was tapped in the queue and then starts playing.
     */
    private void pick(Radio.Station station, List<Radio.Station> page) {
        if (isOn(station)) {
            // a tap on the playing row reopens a stream that gave up,
            // resumes it, or opens the full view
            if (radio.error != null) radio.play(radio.playing);
            else if (radio.paused) radio.toggle();
            else selectTab(2);
            return;
        }
        // Compared by reference. Only the recent field itself is copied, because playNow's
        // addRecent reorders recent and the copy keeps the skip order the user saw. A shelf list
        // is used as is, so drawOverlay and controls can recognise it.
        queue = page == recent ? new ArrayList<Radio.Station>(recent) : page;
        playNow(station);
    }

    /**
     * Starts a station and records it. recent is updated and saved, and the station's uuid and the
     * current shelf index are written together.
     */
    private void playNow(Radio.Station station) {
        radio.play(station);
        addRecent(station);
        prefs.edit().putString("station", station.uuid)
            .putInt("section", section).apply();
        invalidate();
    }

    /**
     * Main play button. With nothing loaded it starts the newest recent station, else the first
     * station of the open shelf, else it shows a toast. Either start also sets queue to the list
     * it came from. With a station loaded it replays the stream after an error and otherwise
     * toggles pause.
     */
    private void togglePlay() {
        if (radio.playing == null) {
            if (!recent.isEmpty()) {
                queue = new ArrayList<Radio.Station>(recent);
                playNow(recent.get(0));
            } else {
                List<Radio.Station> list = radio.sections.get(section).list;
                if (!list.isEmpty()) {
                    queue = list;
                    playNow(list.get(0));
                } else {
                    toast("Pick a station first");
                }
            }
            return;
        }
        if (radio.error != null) radio.play(radio.playing);
        else radio.toggle();
        invalidate();
    }

    // skip to the previous(dir -1) or next(dir 1) station of the queue
    private void step(int dir) {
        // Skips within queue, falling back to the open shelf when queue is null or empty. The
        // loaded station is found with same. If it is not in the list, dir 1 starts at the first
        // entry and -1 at the last. Otherwise the index wraps: for size 10, at 9 with dir 1 gives
        // (9+1+10)%10 = 0, and at 0 with dir -1 gives 9. The list used becomes the queue.
        List<Radio.Station> list = queue != null && !queue.isEmpty()
                ? queue : radio.sections.get(section).list;
        if (list.isEmpty()) {
            toast("No stations to skip to");
            return;
        }
        int size = list.size();
        int at = -1;
        for (int i = 0; i < size; i++) {
            if (same(list.get(i), radio.playing)) {
                at = i;
                break;
            }
        }
        int next = at < 0 ? (dir > 0 ? 0 : size - 1) : (at + dir + size) % size;
        queue = list;
        playNow(list.get(next));
    }

    /**
     * Reads the JSON array written by saveRecent, up to MAX_RECENT entries. Missing keys come back
     * as empty strings or 0 through optString and optInt, and entries without a url or name are
     * dropped. A malformed array or entry stops the reading but keeps whatever was already added.
     */
    private void loadRecent() {
        try {
            JSONArray array = new JSONArray(prefs.getString("recent", "[]"));
            for (int i = 0; i < array.length() && recent.size() < MAX_RECENT; i++) {
                JSONObject o = array.getJSONObject(i);
                Radio.Station station = new Radio.Station();
                station.uuid = o.optString("uuid");
                station.name = o.optString("name");
                station.url = o.optString("url");
                station.favicon = o.optString("favicon");
                station.country = o.optString("country");
                station.codec = o.optString("codec");
                station.tags = o.optString("tags");
                station.bitrate = o.optInt("bitrate");
                if (station.url.length() > 0 && station.name.length() > 0) recent.add(station);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes recent as an array of flat objects with the same keys loadRecent reads, storing a
     * null uuid as an empty string. Any failure skips the write, leaving the previously saved
     * value in prefs.
     */
    private void saveRecent() {
        try {
            JSONArray array = new JSONArray();
            for (Radio.Station station : recent) {
                JSONObject o = new JSONObject();
                o.put("uuid", station.uuid == null ? "" : station.uuid);
                o.put("name", station.name);
                o.put("url", station.url);
                o.put("favicon", station.favicon);
                o.put("country", station.country);
                o.put("codec", station.codec);
                o.put("tags", station.tags);
                o.put("bitrate", station.bitrate);
                array.put(o);
            }
            prefs.edit().putString("recent", array.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Moves a station to the front. Every entry that matches by same is removed first, walking
     * backwards so removals do not shift indexes still to be checked. The list is then trimmed to
     * MAX_RECENT and saved.
     */
    private void addRecent(Radio.Station station) {
        for (int i = recent.size() - 1; i >= 0; i--) {
            if (same(recent.get(i), station)) recent.remove(i);
        }
        recent.add(0, station);
        while (recent.size() > MAX_RECENT) recent.remove(recent.size() - 1);
        saveRecent();
    }

    // ----------------------------------------------------------------- page

    private float drawStations(Canvas canvas, float x, float y, float w) {
        // Draws the shelf strip, the optional continue row and then one of four bodies: loading
        // placeholders, a retry card, an empty-shelf card or the station list. Returns the bottom
        // edge.
        y = drawShelfStrip(canvas, y) + 16 * dp;

        final Radio.Section shelf = radio.sections.get(section);

        // The continue row appears only when nothing is loaded and there is history to resume.
        if (radio.playing == null && !recent.isEmpty()) {
            y = drawContinue(canvas, x, y, w) + 20 * dp;
        }

        // Placeholders show while the list is empty and either a load is running or the shelf was
        // never requested. Once a request has finished with no stations, this check fails and the
        // retry or empty card shows instead.
        if (shelf.list.isEmpty() && (shelf.loading || !requested.contains(shelf))) {
            if (!requested.contains(shelf)) {    // direct tab switch: kick the load
                requested.add(shelf);
                radio.load(shelf);
            }
            text(canvas, "Loading the shelf…", x, y + 14 * dp, 13 * dp, M, 0xFF9C958A, Paint.Align.LEFT);
            y += 28 * dp;
            // Five skeleton rows at a 76*dp pitch, each a 68*dp card with an icon square and two
            // text bars; the return value accounts for all five.
            for (int i = 0; i < 5; i++) {
                float top = y + i * 76 * dp;
                card(canvas, x, top, x + w, top + 68 * dp, 16 * dp, 0xFF111319);
                card(canvas, x + 12 * dp, top + 12 * dp, x + 56 * dp, top + 56 * dp, 12 * dp, 0xFF191C23);
                card(canvas, x + 68 * dp, top + 20 * dp, x + 68 * dp + w * 0.45f, top + 31 * dp, 5 * dp, 0xFF191C23);
                card(canvas, x + 68 * dp, top + 40 * dp, x + 68 * dp + w * 0.28f, top + 49 * dp, 4 * dp, 0xFF191C23);
            }
            return y + 5 * 76 * dp;
        }

        // Any shelf that gets past the placeholder check without being marked loaded shows the
        // retry card, whatever its list holds. The whole card calls retry.
        if (!shelf.loaded) {
            float bottom = y + 132 * dp;
            button(canvas, x, y, x + w, bottom, 18 * dp, 0xFF111319, new Runnable() { public void run() {
                retry(shelf);
            }});
            icon(canvas, "refresh", x + w / 2, y + 36 * dp, 26 * dp, 0xFF9C958A);
            text(canvas, "No connection", x + w / 2, y + 80 * dp, 17 * dp,
                SB, 0xFFF5F1EA, Paint.Align.CENTER);
            text(canvas, "Tap to retry", x + w / 2, y + 104 * dp, 13 * dp,
                M, accent, Paint.Align.CENTER);
            return bottom;
        }

        // The shelf is loaded but has no stations.
        if (shelf.list.isEmpty()) {
            float bottom = y + 120 * dp;
            card(canvas, x, y, x + w, bottom, 18 * dp, 0xFF111319);
            text(canvas, "This shelf is empty", x + w / 2, y + 52 * dp, 17 * dp,
                SB, 0xFFF5F1EA, Paint.Align.CENTER);
            text(canvas, "Swipe or pick another shelf", x + w / 2, y + 78 * dp, 13 * dp,
                R, 0xFF9C958A, Paint.Align.CENTER);
            return bottom;
        }

        // The shelf's own list is passed as both the rows and the page, so a tap makes that very
        // list the queue.
        return drawList(canvas, shelf.list, shelf.list, x, y, w);
    }

    // the horizontal shelf selector; returns the bottom edge
    private float drawShelfStrip(Canvas canvas, float y) {
        // Makes two passes over the same chip widths. The first records each chip's left edge in
        // edges[i] and the selected chip's right edge in the spare slot edges[count]. The second
        // draws only the chips that intersect the view.
        int count = radio.sections.size();
        float gap = 8 * dp, end = 16 * dp;
        float x = end;
        float[] edges = new float[count + 1];
        for (int i = 0; i < count; i++) {
            float width = textW(radio.sections.get(i).title, 13 * dp, M) + 28 * dp;
            edges[i] = x;
            if (i == section) edges[count] = x + width;
            x += width + gap;
        }
        // Full strip width: the trailing gap is replaced by the end padding.
        float total = x + end - gap;
        float viewW = getWidth();
        // Scroll offset that centers the selected chip, clamped to 0..total-viewW, so a strip
        // narrower than the view gets 0. Example: a view of 400, a strip of 1000 and a chip from
        // 600 to 700 give min(600, 650-200) = 450.
        float offset = Math.max(0, Math.min(total - viewW,
                (edges[section] + edges[count]) / 2 - viewW / 2));
        float cx = end - offset;
        for (int i = 0; i < count; i++) {
            String title = radio.sections.get(i).title;
            float width = textW(title, 13 * dp, M) + 28 * dp;
            // Chips lying fully beyond either edge get neither drawing nor a tap target.
            if (cx + width > 0 && cx < viewW) {
                chip(canvas, title, cx, y, i == section, null);
                final int index = i;
                // The touch area is widened by half a gap on each side and runs from 5*dp above to
                // 39*dp below the chip's top, so the gaps between chips still hit a chip.
                tap(cx - gap / 2, y - 5 * dp, cx + width + gap / 2, y + 39 * dp, new Runnable() {
                    public void run() {
                        // Tapping the current chip does nothing, which avoids a reload and a
                        // scroll reset.
                        if (index != section) setSection(index);
                    }
                });
            }
            cx += width + gap;
        }
        return y + 34 * dp;
    }

    // a quiet continue row for when nothing is on the deck
    private float drawContinue(Canvas canvas, float x, float y, float w) {
        // Always the newest recent entry; drawStations only calls this when recent is non-empty.
        final Radio.Station st = recent.get(0);
        float h = 76 * dp;
        button(canvas, x, y, x + w, y + h, 18 * dp, 0xFF191C23, new Runnable() {
            public void run() {
                // Same snapshot rule as pick, because playNow reorders recent.
                queue = new ArrayList<Radio.Station>(recent);
                playNow(st);
            }
        });
        tile(canvas, st, x + 14 * dp, y + 14 * dp, 48 * dp);
        // The title leaves 76*dp on the left for the tile and 68*dp on the right for the play
        // circle.
        float tx = x + 76 * dp, tw = w - 76 * dp - 68 * dp;
        text(canvas, "Continue listening", tx, y + 32 * dp, 12 * dp,
            M, 0xFFD8B26A, Paint.Align.LEFT);
        text(canvas, ellip(st.name, tw, 16 * dp, SB), tx, y + 54 * dp,
            16 * dp, SB, 0xFFF5F1EA, Paint.Align.LEFT);
        float cx = x + w - 38 * dp;
        fill.setShader(null);
        fill.setColor(accent);
        canvas.drawCircle(cx, y + h / 2, 22 * dp, fill);
        icon(canvas, "play", cx + 1.5f * dp, y + h / 2, 18 * dp, ON_ACCENT);
        return y + h;
    }

    private float drawRecent(Canvas canvas, float x, float y, float w) {
        // Empty state: a card whose chip switches to the stations tab.
        if (recent.isEmpty()) {
            float bottom = y + 220 * dp;
            card(canvas, x, y, x + w, bottom, 20 * dp, 0xFF111319);
            icon(canvas, "clock", x + w / 2, y + 48 * dp, 30 * dp, 0xFF9C958A);
            text(canvas, "No stations yet", x + w / 2, y + 98 * dp, 17 * dp,
                SB, 0xFFF5F1EA, Paint.Align.CENTER);
            text(canvas, "Stations you play show up here.", x + w / 2, y + 122 * dp,
                13 * dp, R, 0xFF9C958A, Paint.Align.CENTER);
            float chipW = textW("Browse stations", 13 * dp, M) + 28 * dp;
            float chipX = x + (w - chipW) / 2;
            // The chip's tap area runs from 5*dp above to 39*dp below its top, so it is taller
            // than the drawn chip.
            chip(canvas, "Browse stations", chipX, y + 150 * dp, true, null);
            tap(chipX, y + 145 * dp, chipX + chipW, y + 189 * dp, browseRun);
            return bottom;
        }
        // Clear empties both the list and its saved JSON but leaves queue as it is.
        y = header(canvas, "Recently played", x, y, w, "Clear", new Runnable() {
            public void run() {
                recent.clear();
                saveRecent();
                invalidate();
            }
        });
        return drawList(canvas, recent, recent, x, y, w);
    }

    private final Runnable browseRun = new Runnable() {
        public void run() { selectTab(0); }
    };

    // a grid when the page is wide, a single list when it is narrow
    private float drawList(Canvas canvas, List<Radio.Station> list, List<Radio.Station> page,
            float x, float y, float w) {
        // Uses two columns once the page reaches 560*dp, else one. Rows sit on a fixed grid of
        // 68*dp plus an 8*dp gutter, and rows wholly outside cTop..cBottom are skipped but still
        // take their space. The return is the bottom of the last row: 5 stations in 2 columns make
        // (5+1)/2 = 3 rows, and the trailing gutter is subtracted.
        int cols = w >= 560 * dp ? 2 : 1;
        float gap = 10 * dp, rowH = 68 * dp, gutter = 8 * dp;
        float cellW = (w - gap * (cols - 1)) / cols;
        int n = list.size();
        for (int i = 0; i < n; i++) {
            float cx = x + (i % cols) * (cellW + gap);
            float cy = y + (i / cols) * (rowH + gutter);
            if (cy > cBottom || cy + rowH < cTop) continue;
            stationRow(canvas, list.get(i), page, cx, cy, cellW, rowH);
        }
        return y + ((n + cols - 1) / cols) * (rowH + gutter) - gutter;
    }

    /**
     * One station card; tapping anywhere on it calls pick with the page it belongs to. The loaded
     * station shows its state phrase instead of its details, in red on error. Its right-hand mark
     * is chosen in order: refresh on error, three dots while buffering, pause when paused, else
     * the equalizer bars. Every other row gets a plain play circle.
     */
    private void stationRow(Canvas canvas, final Radio.Station st,
            final List<Radio.Station> page, float x, float y, float w, float h) {
        boolean on = isOn(st);
        // the active row gets a lighter surface and an accent outline
        button(canvas, x, y, x + w, y + h, 16 * dp, on ? 0xFF1C1912 : 0xFF111319,
            new Runnable() { public void run() { pick(st, page); }});
        if (on) stroke(canvas, x, y, x + w, y + h, 16 * dp, alpha(accent, 112), 1.5f * dp);
        tile(canvas, st, x + 12 * dp, y + 12 * dp, 44 * dp);

        // The text starts after the 44*dp tile and leaves 52*dp on the right for the indicator.
        float tx = x + 68 * dp, tw = w - 68 * dp - 52 * dp;
        text(canvas, ellip(st.name, tw, 15 * dp, M), tx, y + 30 * dp,
            15 * dp, M, 0xFFF5F1EA, Paint.Align.LEFT);
        text(canvas, ellip(on ? stateText() : meta(st), tw, 12.5f * dp, R), tx, y + 50 * dp,
            12.5f * dp, R, on ? (radio.error != null ? 0xFFFF5D5D : 0xFFD8B26A) : 0xFF9C958A, Paint.Align.LEFT);

        // indicator: play affordance, an equalizer mark, or a state mark
        float cx = x + w - 30 * dp, cy = y + h / 2;
        if (on) {
            if (radio.error != null) {
                icon(canvas, "refresh", cx, cy, 18 * dp, 0xFFFF5D5D);
            } else if (radio.buffering) {
                fill.setColor(accent);
                // Buffering mark: three accent dots 7*dp apart around the indicator center.
                for (int i = -1; i <= 1; i++) canvas.drawCircle(cx + i * 7 * dp, cy, 2.2f * dp, fill);
            } else if (radio.paused) {
                icon(canvas, "pause", cx, cy, 16 * dp, 0xFF9C958A);
            } else {
                bars(canvas, cx, cy);
            }
        } else {
            fill.setShader(null);
            fill.setColor(0xFF191C23);
            canvas.drawCircle(cx, cy, 17 * dp, fill);
            icon(canvas, "play", cx + dp, cy, 13 * dp, 0xFFF5F1EA);
        }
    }

    // a three-bar equalizer mark of fixed heights
    private void bars(Canvas canvas, float cx, float cy) {
        // All bars share a baseline 8*dp below cy and grow upward by their BAR_H height, spaced
        // 6*dp apart around cx.
        float step = 6 * dp, width = 3.2f * dp;
        for (int i = 0; i < 3; i++) {
            float x = cx + (i - 1) * step;
            float h = BAR_H[i] * dp;
            card(canvas, x - width / 2, cy + 8 * dp - h, x + width / 2, cy + 8 * dp, width / 2, accent);
        }
    }

    // a drawn station tile: the icon when the feed has one, a stripe and
    // the station's own initials when it does not
    private void tile(Canvas canvas, Radio.Station st, float x, float y, float size) {
        Bitmap art = Radio.icon(st.favicon, redraw);
        // A null or zero-sized icon falls through to the initials tile, so layout never depends on
        // the icon arriving.
        if (art != null && art.getWidth() > 0 && art.getHeight() > 0) {
            card(canvas, x, y, x + size, y + size, 12 * dp, 0xFF15130F);
            // fit the whole icon inside a small inset
            float inset = 4 * dp, room = size - inset * 2;
            // Uniform scale that fits the longer side into the inset square. For a 128x64 icon in
            // a 44 tile the room is 36, so the scale is min(36/128, 36/64) = 0.28125 and the icon
            // draws 36 by 18, centered.
            float scale = Math.min(room / art.getWidth(), room / art.getHeight());
            float w = art.getWidth() * scale, h = art.getHeight() * scale;
            tmpRect.set(x + (size - w) / 2, y + (size - h) / 2, x + (size + w) / 2, y + (size + h) / 2);
            fill.setShader(null);
            fill.setColor(0xFFFFFFFF);    // the artwork owns its colors
            canvas.drawBitmap(art, null, tmpRect, fill);
        } else {
            // The fallback tint is CassetteScene.stripe for the station. The card uses it at alpha
            // 0x38 and the initials use it lightened twice. The initials' baseline sits 13 percent
            // of the size below the center.
            int stripe = CassetteScene.stripe(st);
            card(canvas, x, y, x + size, y + size, 12 * dp, alpha(stripe, 0x38));
            text(canvas, Ui.initials(st.name), x + size / 2, y + size / 2 + size * 0.13f,
                size * 0.36f, SB, lighten(lighten(stripe)), Paint.Align.CENTER);
        }
    }

    // ----------------------------------------------------------------- dock

    private static String meta(Radio.Station st) {
        // Builds a short description from whichever fields are present: the country, then " · 128
        // kbps", then the codec upper-cased after a space, for example "FR · 128 kbps MP3". With
        // none of them it returns "Live radio".
        StringBuilder sb = new StringBuilder();
        if (st.country != null && st.country.length() > 0) sb.append(st.country);
        if (st.bitrate > 0) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(st.bitrate).append(" kbps");
        }
        if (st.codec != null && st.codec.length() > 0) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(st.codec.toUpperCase(Locale.US));
        }
        return sb.length() == 0 ? "Live radio" : sb.toString();
    }

    /**
     * Gives one phrase per state, checked in priority order: nothing loaded, error, buffering,
     * paused, playing.
     */
    private String stateText() {
        if (radio.playing == null) return "Nothing on the deck";
        if (radio.error != null) return "This station isn’t answering";
        if (radio.buffering) return "Tuning in…";
        if (radio.paused) return "Paused";
        return "Now playing";
    }

    /**
     * The mini player shown below tabs other than the now page. The whole strip opens the now
     * page, the play circle toggles and the next circle skips. The play and next targets are
     * registered after the strip-wide one and overlap it. The pressed highlight covers only the
     * label area, left of the play button.
     */
    @Override protected void drawDock(Canvas canvas, float top, float w) {
        final Radio.Station st = radio.playing;
        if (st == null) return;
        float h = 68 * dp;

        // Buttons are laid out from the right edge: next is centered 38*dp in, play sits 54*dp to
        // its left, and the label ends 26*dp before the play center.
        float nextCx = w - 16 * dp - 22 * dp, playCx = nextCx - 54 * dp;
        float cy = top + h / 2;
        float labelEnd = playCx - 26 * dp;
        if (pressing(0, top, labelEnd, top + h)) {
            fill.setShader(null);
            fill.setColor(0xFF191C23);
            canvas.drawRect(0, top + 1, w, top + h, fill);
        }
        tap(0, top, w, top + h, openNowRun);
        tile(canvas, st, 12 * dp, top + 12 * dp, 44 * dp);
        float tx = 68 * dp, tw = playCx - 30 * dp - tx;
        text(canvas, ellip(st.name, tw, 14.5f * dp, M), tx, top + 29 * dp,
            14.5f * dp, M, 0xFFF5F1EA, Paint.Align.LEFT);
        // Subtitle priority: a state phrase on error, buffering or pause; otherwise the stream
        // metadata as "artist — title" or just the title; otherwise the station's meta line.
        String sub = radio.error != null || radio.buffering || radio.paused
                ? stateText()
                : radio.title.length() > 0
                        ? (radio.artist.length() > 0 ? radio.artist + " — " + radio.title : radio.title)
                        : meta(st);
        text(canvas, ellip(sub, tw, 12.5f * dp, R), tx, top + 48 * dp,
            12.5f * dp, R, radio.error != null ? 0xFFFF5D5D : 0xFF9C958A, Paint.Align.LEFT);

        boolean held = pressing(playCx - 24 * dp, top + 10 * dp, playCx + 24 * dp, top + h - 10 * dp);
        fill.setShader(null);
        fill.setColor(held ? lighten(accent) : accent);
        canvas.drawCircle(playCx, cy, 22 * dp, fill);
        // Pause shows only while playing without error. The play glyph is nudged 1.5*dp right.
        boolean showPause = !radio.paused && radio.error == null;
        icon(canvas, showPause ? "pause" : "play", playCx + (showPause ? 0 : 1.5f * dp),
            cy, 18 * dp, ON_ACCENT);
        tap(playCx - 26 * dp, top + 8 * dp, playCx + 26 * dp, top + h - 8 * dp, toggleRun);

        boolean on = pressing(nextCx - 24 * dp, top + 10 * dp, nextCx + 24 * dp, top + h - 10 * dp);
        fill.setColor(on ? 0xFF22262F : 0xFF191C23);
        canvas.drawCircle(nextCx, cy, 22 * dp, fill);
        icon(canvas, "next", nextCx, cy, 17 * dp, 0xFFF5F1EA);
        // The next target runs to the view's right edge rather than stopping at the circle.
        tap(nextCx - 26 * dp, top + 8 * dp, w, top + h - 8 * dp, nextRun);
    }

    private final Runnable openNowRun = new Runnable() {
        public void run() { selectTab(2); }
    };

    // --------------------------------------------------------------- shelves

    @Override protected boolean drawOverlay(Canvas canvas, float w, float h) {
        // Returns false when the sheet is closed, so nothing is drawn over the page. When open it
        // dims the whole view, where a tap closes the sheet, and draws a bottom sheet of shelf
        // tiles.
        if (!shelvesOpen) return false;
        fill.setShader(null);
        fill.setColor(0xB3000000);
        canvas.drawRect(0, 0, w, h, fill);
        tap(0, 0, w, h, closeShelvesRun);

        final int n = radio.sections.size();
        float tileH = 56 * dp, gap = 8 * dp, pad = 16 * dp;
        // more columns on wider screens; add columns until every shelf fits
        int cols = w >= 720 * dp ? 4 : w >= 480 * dp ? 3 : 2;
        float panelH;
        while (true) {
            // Example: 14 shelves at 400*dp width start with 2 columns, which makes 7 rows and a
            // 72+7*64-8+24 = 536*dp panel. On a 500*dp view that exceeds 460, so 3 columns give 5
            // rows and 408*dp, which fits. Six columns is the hard cap even if the panel still
            // overflows.
            int rows = (n + cols - 1) / cols;
            panelH = 72 * dp + rows * (tileH + gap) - gap + 24 * dp;
            if (panelH <= h - 40 * dp || cols >= 6) break;
            cols++;
        }
        // The sheet is anchored at the bottom but starts no higher than 24*dp from the top; when
        // it is taller than that allows, the lower tiles run off screen.
        float panelTop = Math.max(24 * dp, h - panelH);
        // The card runs 24*dp past the bottom, its corner radius, so only the top corners appear
        // rounded.
        card(canvas, 0, panelTop, w, h + 24 * dp, 24 * dp, 0xFF111319);
        tap(0, panelTop, w, h, noop);    // the panel swallows stray taps
        fill.setColor(0xFF22262F);
        // Grab handle: a 36 by 4 bar centered near the top of the sheet.
        tmpRect.set(w / 2 - 18 * dp, panelTop + 8 * dp, w / 2 + 18 * dp, panelTop + 12 * dp);
        canvas.drawRoundRect(tmpRect, 2 * dp, 2 * dp, fill);

        text(canvas, "Shelves", pad, panelTop + 44 * dp, 19 * dp, SB, 0xFFF5F1EA, Paint.Align.LEFT);
        float cx = w - 34 * dp, cy = panelTop + 38 * dp;
        if (pressing(cx - 22 * dp, cy - 22 * dp, cx + 22 * dp, cy + 22 * dp)) {
            fill.setColor(0xFF22262F);
            canvas.drawCircle(cx, cy, 20 * dp, fill);
        }
        icon(canvas, "close", cx, cy, 20 * dp, 0xFF9C958A);
        tap(cx - 24 * dp, cy - 24 * dp, cx + 24 * dp, cy + 24 * dp, closeShelvesRun);

        float cellW = (w - pad * 2 - gap * (cols - 1)) / cols;
        float base = panelTop + 64 * dp;
        for (int i = 0; i < n; i++) {
            final Radio.Section shelf = radio.sections.get(i);
            float x = pad + (i % cols) * (cellW + gap);
            float y = base + (i / cols) * (tileH + gap);
            boolean here = i == section;
            final int index = i;
            // A tile closes the sheet, but it switches shelf only when it is a different one, so
            // the current shelf is not reloaded or scrolled.
            button(canvas, x, y, x + cellW, y + tileH, 14 * dp,
                here ? 0xFF231E14 : 0xFF191C23, new Runnable() { public void run() {
                    shelvesOpen = false;
                    if (index != section) setSection(index);
                    invalidate();
                }});
            // the open shelf is outlined in the accent
            if (here) stroke(canvas, x, y, x + cellW, y + tileH, 14 * dp, alpha(accent, 0x90), 1.5f * dp);
            // A dot marks the shelf whose own list is the queue while a station is loaded; a queue
            // copied from recent never matches a shelf. The title gives up 14*dp to make room for
            // the dot.
            boolean playingHere = queue != null && queue == shelf.list && radio.playing != null;
            float nameW = cellW - 28 * dp - (playingHere ? 14 * dp : 0);
            text(canvas, ellip(shelf.title, nameW, 14 * dp, M), x + 14 * dp, y + 25 * dp,
                14 * dp, M, 0xFFF5F1EA, Paint.Align.LEFT);
            // Status line: the count when loaded, Loading… while loading, otherwise an invitation
            // to open.
            text(canvas, shelf.loaded ? shelf.list.size() + " stations"
                    : shelf.loading ? "Loading…" : "Tap to open", x + 14 * dp, y + 43 * dp,
                12 * dp, R, 0xFF9C958A, Paint.Align.LEFT);
            if (playingHere) {
                fill.setShader(null);
                fill.setColor(0xFFD8B26A);
                canvas.drawCircle(x + cellW - 16 * dp, y + 20 * dp, 4 * dp, fill);
            }
        }
        return true;
    }

    private final Runnable closeShelvesRun = new Runnable() {
        public void run() { shelvesOpen = false; invalidate(); }
    };
    private final Runnable noop = new Runnable() { public void run() {} };

    // -------------------------------------------------------------- now page

    private long lastFrame;

    /**
     * Draws the now page. dt is the time in seconds since the previous now-page frame, 0 on the
     * very first one and capped at 0.05, so a long gap between frames does not make the animations
     * jump. live means sound is actually flowing and is stricter than the decks' spinning flag:
     * buffering and errors count as not live.
     */
    private float drawNow(Canvas canvas, float x, float y, float w) {
        long now = SystemClock.uptimeMillis();
        float dt = lastFrame == 0 ? 0
                : Math.min(0.05f, (now - lastFrame) / 1000f);    // clamp stalls
        lastFrame = now;
        boolean live = radio.playing != null && !radio.paused
                && !radio.buffering && radio.error == null;
        levels(live);
        float workH = cBottom - cTop;
        // Lays the visual and the controls side by side when the view is more than 1.25 times
        // wider than the work area is tall and the page is at least 520*dp wide; otherwise it
        // stacks them.
        boolean wide = getWidth() > workH * 1.25f && w >= 520 * dp;

        if (wide) {
            // The visual width is capped at 48 percent of the page and by the height. The
            // turntable is square, while the cassette deck is ASPECT high per unit of width, so
            // its width is the height divided by 0.9. It never drops below 180*dp. The page bottom
            // is the lower of the visual and the control column.
            float vis = Math.min(0.48f * w,
                    mode == 0 ? workH - 24 * dp : (workH - 24 * dp) / CassettePort.ASPECT);
            float visW = Math.max(180 * dp, vis);
            y += 4 * dp;
            float vh = drawVisual(canvas, x, y, visW, now, dt, live);
            float cx = x + visW + 24 * dp, cw = w - visW - 24 * dp;
            float py = segmented(canvas, cx, y, cw) + 18 * dp;
            py = info(canvas, cx, py, cw) + 14 * dp;
            py = controls(canvas, cx, py, cw, now);
            return Math.max(y + vh, py);
        }

        float py = y + 4 * dp;
        py = segmented(canvas, x, py, w) + 20 * dp;
        // Stacked visual: at most the page width and 380*dp, shrinking with the work height minus
        // 330*dp but never below 220*dp. The cassette is then made 18 percent wider, still within
        // the page.
        float vis = Math.min(Math.min(w, 380 * dp), Math.max(220 * dp, workH - 330 * dp));
        if (mode != 0) vis = Math.min(w, vis * 1.18f);
        float vh = drawVisual(canvas, x + (w - vis) / 2, py, vis, now, dt, live);
        py += vh + 22 * dp;
        py = info(canvas, x, py, w);
        py += 14 * dp;
        return controls(canvas, x, py, w, now);
    }

    // low and mid band averages feed the two meters; silence reads 0
    private void levels(boolean live) {
        // When not live both meters fall to 0, so the needles rest during pauses, buffering and
        // errors.
        if (!live) {
            vuRight = 0;
            vuLeft = 0;
            return;
        }
        float[] bands = radio.bands;
        float left = 0, right = 0;
        int ln = 0, rn = 0, count = bands.length;
        // The first 28 percent of the bands feed the left meter and the next 42 percent the right;
        // the top 30 percent are not used. With 16 bands, indexes 0..4 go left and 5..11 go right.
        for (int i = 0; i < count; i++) {
            float pos = i;
            if (pos < count * 0.28f) { left += bands[i]; ln++; }
            else if (pos < count * 0.70f) { right += bands[i]; rn++; }
        }
        if (ln > 0) left /= ln;
        if (rn > 0) right /= rn;
        // Each average is boosted and lifted by 0.08 so a quiet stream still moves the needle,
        // then capped at 1.05. A left average of 0.5 reads 0.5*1.25+0.08 = 0.705.
        vuLeft = Math.min(1.05f, left * 1.25f + 0.08f);
        vuRight = Math.min(1.05f, right * 1.6f + 0.08f);
    }

    private float vuLeft, vuRight;

    /**
     * A two-cell pill, at most 260*dp wide and centered. The selected cell is filled with the
     * accent and dark text, and the other darkens while pressed. Each cell calls setMode. Returns
     * the bottom edge.
     */
    private float segmented(Canvas canvas, float x, float y, float w) {
        float h = 44 * dp, sw = Math.min(w, 260 * dp), sx = x + (w - sw) / 2;
        float cell = sw / 2;
        card(canvas, sx, y, sx + sw, y + h, h / 2, 0xFF191C23);
        for (int i = 0; i < 2; i++) {
            float cx = sx + i * cell;
            boolean sel = mode == i;
            if (sel) card(canvas, cx + 4 * dp, y + 4 * dp, cx + cell - 4 * dp, y + h - 4 * dp, (h - 8 * dp) / 2, accent);
            else if (pressing(cx, y, cx + cell, y + h))
                card(canvas, cx + 4 * dp, y + 4 * dp, cx + cell - 4 * dp, y + h - 4 * dp, (h - 8 * dp) / 2, 0xFF22262F);
            text(canvas, i == 0 ? "Vinyl" : "Cassette", cx + cell / 2, y + h / 2 + 5 * dp,
                14 * dp, sel ? SB : M, sel ? ON_ACCENT : 0xFF9C958A, Paint.Align.CENTER);
            tap(cx, y, cx + cell, y + h, i == 0 ? vinylRun : cassetteRun);
        }
        return y + h;
    }

    private final Runnable vinylRun = new Runnable() {
        public void run() { setMode(0); }
    };
    private final Runnable cassetteRun = new Runnable() {
        public void run() { setMode(1); }
    };

    /**
     * Draws the active deck with the canvas translated so the deck works from its own origin, and
     * copies the deck's busy flag into visBusy for frameMs. spinning (loaded and not paused)
     * drives motion, while live drives the parts that need sound. The whole visual toggles
     * playback when tapped. Returns its height: w for the turntable and 0.9 w for the cassette.
     */
    private float drawVisual(Canvas canvas, float x, float y, float w, long now, float dt, boolean live) {
        boolean spinning = radio.playing != null && !radio.paused;
        float visH;
        canvas.save();
        canvas.translate(x, y);
        if (mode == 0) {
            visH = w;
            vinyl.draw(canvas, w, now, dt, spinning, live, radio);
            visBusy = vinyl.busy;
        } else {
            visH = w * CassettePort.ASPECT;
            // The cassette label prints the open shelf's title; the bounds check gives an empty
            // string for an index past the end.
            String title = section < radio.sections.size()
                ? radio.sections.get(section).title : "";
            cassette.draw(canvas, w, now, dt, spinning, live, radio, title, vuLeft, vuRight, redraw);
            visBusy = cassette.busy;
        }
        canvas.restore();
        tap(x, y, x + w, y + visH, toggleRun);
        return visH;
    }

    // text layout is cached so a title redrawn every frame is not
    // re-split and re-measured each time
    private String titleLine1 = "", titleLine2 = "";
    private String lineName = "", lineMeta = "";
    private Radio.Station lineOf;
    // last input, width key and result per call site
    private final String[] fcIn = new String[8];
    private final String[] fcOut = new String[8];
    private final float[] fcKey = new float[8];
    private String fromText;
    private List<Radio.Station> fromOf;

    // the same text for the same width and size is answered from the cache
    private String fit(int slot, String in, float w, float size, Typeface font) {
        // Per-slot memo for ellip: in info, slot 1 holds the artist line and slot 2 the station
        // line. Width and size are folded into one float key, w*31+size, and the stored result is
        // returned when both the text and the key are unchanged, so a steady frame does no
        // measuring. Null text is treated as an empty string.
        if (in == null) in = "";
        float key = w * 31 + size;
        if (in.equals(fcIn[slot]) && key == fcKey[slot]) return fcOut[slot];
        fcIn[slot] = in;
        fcKey[slot] = key;
        fcOut[slot] = ellip(in, w, size, font);
        return fcOut[slot];
    }

    // two lines when the title is long, so it never shrinks to nothing
    private String tSrc = null;
    private float titleKey;

    /**
     * Splits a title over two centered lines and returns at once when title and key match the last
     * call. If the title fits, line two is empty. Otherwise words go greedily onto line one until
     * the next one would overflow; the first word is always taken even if it alone is too wide,
     * and the line is then ellipsized. All remaining words go to line two, ellipsized too, so at
     * most two lines ever show.
     */
    private void splitTitle(String title, float maxW, float size) {
        float key = maxW * 31 + size;
        if (title.equals(tSrc) && key == titleKey) return;
        tSrc = title;
        titleKey = key;
        if (textW(title, size, SB) <= maxW) {
            titleLine1 = title;
            titleLine2 = "";
            return;
        }
        String[] words = title.split(" ");
        StringBuilder line1 = new StringBuilder();
        int i = 0;
        for (; i < words.length; i++) {
            String next = line1.length() == 0 ? words[i] : line1 + " " + words[i];
            if (textW(next, size, SB) > maxW && line1.length() > 0) break;
            line1.setLength(0);
            line1.append(next);
        }
        titleLine1 = ellip(line1.toString(), maxW, size, SB);
        StringBuilder line2 = new StringBuilder();
        for (; i < words.length; i++) {
            if (line2.length() > 0) line2.append(' ');
            line2.append(words[i]);
        }
        titleLine2 = ellip(line2.toString(), maxW, size, SB);
    }

    /**
     * Draws the status, title and detail lines, centered. With nothing loaded it shows a prompt.
     * Otherwise the stream title, or the station name when there is none, is split over up to two
     * 27*dp lines. Then come the artist, if any, and a small line: the station name and country
     * while a stream title is shown, otherwise the station's meta. Returns the bottom edge.
     */
    private float info(Canvas canvas, float x, float y, float w) {
        Radio.Station st = radio.playing;
        String state = stateText();
        text(canvas, state, x + w / 2, y + 13 * dp, 12.5f * dp, M,
            radio.error != null && st != null ? 0xFFFF5D5D : 0xFFD8B26A, Paint.Align.CENTER);
        y += 24 * dp;
        float size = 21 * dp, line = 27 * dp;
        if (st == null) {
            text(canvas, "Pick a station to start", x + w / 2, y + size, size, SB, 0xFFF5F1EA, Paint.Align.CENTER);
            text(canvas, "Tap play to resume, or browse the shelves", x + w / 2, y + line + 4 * dp + 14 * dp,
                13 * dp, R, 0xFF9C958A, Paint.Align.CENTER);
            return y + line + 4 * dp + 22 * dp;
        }

        splitTitle(radio.title.length() > 0 ? radio.title : st.name, w, size);
        text(canvas, titleLine1, x + w / 2, y + size, size, SB, 0xFFF5F1EA, Paint.Align.CENTER);
        y += line;
        if (titleLine2.length() > 0) {
            text(canvas, titleLine2, x + w / 2, y + size, size, SB, 0xFFF5F1EA, Paint.Align.CENTER);
            y += line;
        }
        if (radio.artist.length() > 0) {
            text(canvas, fit(1, radio.artist, w, 15 * dp, R),
                x + w / 2, y + 16 * dp, 15 * dp, R, alpha(0xFFF5F1EA, 204), Paint.Align.CENTER);
            y += 24 * dp;
        }
        // The name and meta strings are rebuilt only when the loaded station object changes by
        // reference.
        if (st != lineOf) {
            lineOf = st;
            lineName = st.name + (st.country.length() > 0 ? " · " + st.country : "");
            lineMeta = meta(st);
        }
        text(canvas, fit(2, radio.title.length() > 0 ? lineName : lineMeta, w, 12.5f * dp, R),
            x + w / 2, y + 14 * dp, 12.5f * dp, R, 0xFF9C958A, Paint.Align.CENTER);
        return y + 22 * dp;
    }

    /**
     * Draws the big play button in the middle with skip buttons on either side, up to 104*dp away
     * and pulled in on narrow pages to stay 34*dp inside the page. Below them comes a line naming
     * the queue while a station plays without error. Otherwise a chip is shown: Browse stations
     * with nothing loaded, Try the next station after an error.
     */
    private float controls(Canvas canvas, float x, float y, float w, long now) {
        float cx = x + w / 2, cy = y + 42 * dp;
        float spread = Math.min(104 * dp, w / 2 - 34 * dp);
        // the main play button: accent fill, dark glyph
        float r = 36 * dp;
        boolean held = pressing(cx - r, cy - r, cx + r, cy + r);
        fill.setShader(null);
        fill.setColor(held ? lighten(accent) : accent);
        canvas.drawCircle(cx, cy, r, fill);
        boolean playing = radio.playing != null && !radio.paused && radio.error == null;
        // Glyph choice: pause while playing without error, refresh when the loaded station failed,
        // play otherwise. Non-pause glyphs are shifted 2*dp right.
        String glyph = playing ? "pause"
                : radio.error != null && radio.playing != null ? "refresh" : "play";
        icon(canvas, glyph, cx + (playing ? 0 : 2 * dp), cy, 28 * dp, ON_ACCENT);
        tap(cx - r - 4 * dp, cy - r - 4 * dp, cx + r + 4 * dp, cy + r + 4 * dp, toggleRun);

        // a spinning arc while the stream buffers
        if (radio.playing != null && radio.buffering && radio.error == null && !radio.paused) {
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.5f * dp);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(0xFFD8B26A);
            tmpRect.set(cx - r - 6 * dp, cy - r - 6 * dp, cx + r + 6 * dp, cy + r + 6 * dp);
            // The 80-degree arc starts at now/3 degrees, so it turns one degree every 3 ms and
            // completes a lap in 1.08 s.
            canvas.drawArc(tmpRect, now / 3 % 360, 80, false, p);
            p.setStyle(Paint.Style.FILL);
        }

        // skip buttons
        float sr = 28 * dp;
        for (int i = 0; i < 2; i++) {
            float bx = i == 0 ? cx - spread : cx + spread;
            boolean on = pressing(bx - sr, cy - sr, bx + sr, cy + sr);
            fill.setColor(on ? 0xFF22262F : 0xFF191C23);
            canvas.drawCircle(bx, cy, sr, fill);
            icon(canvas, i == 0 ? "prev" : "next", bx, cy, 22 * dp, 0xFFF5F1EA);
            tap(bx - sr - 4 * dp, cy - sr - 4 * dp, bx + sr + 4 * dp, cy + sr + 4 * dp,
                i == 0 ? prevRun : nextRun);
        }

        y = cy + r + 22 * dp;
        if (radio.playing != null && radio.error == null) {
            // name the list the skips walk, so the queue is never invisible
            if (queue != fromOf) {
                // Recomputed only when queue changes by reference. A shelf whose list is the queue
                // is named; any other non-null queue is a recent snapshot; a null queue shows no
                // line.
                fromOf = queue;
                fromText = null;
                if (queue != null) {
                    for (Radio.Section shelf : radio.sections) {
                        if (shelf.list == queue) {
                            fromText = "From the " + shelf.title + " shelf";
                            break;
                        }
                    }
                    if (fromText == null) fromText = "From your recent stations";
                }
            }
            if (fromText != null) {
                text(canvas, fromText, cx, y + 13 * dp, 12.5f * dp, R, 0xFF5D5850, Paint.Align.CENTER);
                y += 20 * dp;
            }
            return y;
        }

        String label = radio.playing == null ? "Browse stations" : "Try the next station";
        float chipW = textW(label, 13 * dp, M) + 28 * dp;
        chip(canvas, label, cx - chipW / 2, y, true, null);
        tap(cx - chipW / 2, y - 5 * dp, cx + chipW / 2, y + 39 * dp,
            radio.playing == null ? browseRun : nextRun);
        return y + 34 * dp;
    }

    /**
     * Field runnables: the same three objects are handed to tap on every frame and are shared by
     * the dock and the now page.
     */
    private final Runnable nextRun = new Runnable() { public void run() { step(1); } };
    private final Runnable prevRun = new Runnable() { public void run() { step(-1); } };
    private final Runnable toggleRun = new Runnable() { public void run() { togglePlay(); } };

    // ------------------------------------------------------- the vinyl deck

    /** The turntable, drawn on a 1000-unit square scaled to the view. */
    private static final class VinylPort {
        /**
         * draw sets scale to w / D on each frame and rebuilds every baked plate whenever that
         * value changes.
         */
        static final float D = 1000f;              // canvas edge
        static final float CX = 500f, CY = 560f;   // spindle
        static final float PX = 862f, PY = 150f;   // tonearm pivot
        static final float ARM = 660f;             // arm length
        static final float REST = -9f;             // arm angle at rest
        static final float R = 348f;               // record edge
        static final float PLAT = 372f;            // platter edge
        static final float LR = 120f;              // label
        static final float WOOD = 34f;             // plinth border around the well
        static final float LAMP_A = 125f;          // lamp position around the platter

        // painted plates, baked per scale
        private Bitmap plinthBmp, recordBmp, dotsBmp;
        /**
         * The art bitmap that artShader was made from. It is compared by reference so the shader
         * is rebuilt only when radio.art is a different object.
         */
        private Bitmap artFor;
        private BitmapShader artShader;
        /**
         * Set by draw while anything still moves; copied into visBusy to keep frames coming.
         */
        boolean busy;

        // live state
        private float armAngle = REST, armLift = 1f;
        /**
         * recAngle is the record's rotation in degrees, wrapped below 360, and recSpeed is its
         * speed in degrees per second. armAngle above is the arm's rotation about the pivot, and
         * armLift runs from 0 (resting on the record) to 1 (fully raised).
         */
        private float recAngle, recSpeed;
        private float sheenA;
        /**
         * The arm angle that puts the stylus on the record, found in the constructor; NaN until
         * then.
         */
        private float playAngle = Float.NaN;

        private final Ui ui;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF rect = new RectF();
        private final Path tube = new Path(), poly = new Path();
        private final Matrix matrix = new Matrix();
        private final Bitmap walnutTile, brushTile;
        private Shader shadowG, sheen, lampSpill, labelFallback, spindleG, rimG;
        /**
         * -1 forces a build on the first draw, since any real width gives a positive scale.
         */
        private float scale = -1;

        VinylPort(Ui ui) {
            this.ui = ui;
            // A fixed seed, so the generated wood and metal textures look the same on every run.
            Random rnd = new Random(5);

            // walnut grain: long lazy streaks on dark ground, tiled by mirroring
            int tw = 512, th = 128;
            walnutTile = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(walnutTile);
            canvas.drawColor(0xFF2B1A10);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            // Draws 46 wavy strokes at random heights: every third is a faint light streak and the
            // rest are dark. Each is one slow sine across the tile plus a small ripple, sampled
            // every 16 px from just past the left edge to just past the right.
            for (int i = 0; i < 46; i++) {
                paint.setColor(i % 3 == 0
                    ? Color.argb(30 + rnd.nextInt(30), 120, 76, 44)
                    : Color.argb(40 + rnd.nextInt(60), 12, 6, 2));
                paint.setStrokeWidth(0.6f + rnd.nextFloat() * 2.2f);
                Path path = new Path();
                float y = rnd.nextInt(th), phase = rnd.nextFloat() * 6f, amp = 1 + rnd.nextInt(4);
                path.moveTo(-8, y);
                for (int x = 0; x <= tw + 8; x += 16) {
                    path.lineTo(x, (float) Math.sin(x / (double) tw * Math.PI * 2 + phase) * amp + y
                        + (float) Math.sin(x / 90.0 + i) * 0.8f);
                }
                canvas.drawPath(path, paint);
            }

            // brushed metal for the well: dense faint horizontal strokes,
            // wrapped at the tile edge so the tile repeats seamlessly
            int btw = 512, bth = 256;
            brushTile = Bitmap.createBitmap(btw, bth, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(brushTile);
            canvas.drawColor(0xFF1C1D20);
            Paint brush = new Paint();
            // Draws two strokes per pixel row. Each is drawn again shifted one tile width left, so
            // a stroke running past the right edge reappears at the left and the tile repeats
            // without a seam.
            for (int row = 0; row < bth; row++) {
                for (int k = 0; k < 2; k++) {
                    int g = 22 + rnd.nextInt(24);
                    brush.setColor(Color.argb(36 + rnd.nextInt(60), g, g, g + 3));
                    float sx = rnd.nextInt(btw), len = 60 + rnd.nextInt(380);
                    canvas.drawLine(sx, row + .5f, sx + len, row + .5f, brush);
                    canvas.drawLine(sx - btw, row + .5f, sx - btw + len, row + .5f, brush);
                }
            }

            // the playing angle: the first one past rest whose stylus lands
            // within 90 percent of the record radius
            for (float degrees = REST; degrees < 40f; degrees += 0.1f) {
                double t = Math.toRadians(degrees);
                // The stylus tip at angle t: the tube points along +y and canvas rotation is
                // clockwise, so the tip sits at PX - sin(t)*ARM, PY + cos(t)*ARM. 313.19998 is 0.9
                // * R (348). At rest (-9 degrees) the tip is about 524 units from the spindle;
                // with these constants the search stops a little past 13 degrees.
                if (Math.hypot(PX - Math.sin(t) * ARM - CX, Math.cos(t) * ARM + PY - CY) < 313.19998f) {
                    playAngle = degrees;
                    break;
                }
            }
            // Fallback if no angle in the searched range reaches the record.
            if (Float.isNaN(playAngle)) playAngle = 16f;
        }

        /**
         * Per-frame step. It rebuilds the baked plates if the width changed, advances the record
         * and arm by dt and sets busy. It then paints the desk shadow, the plinth bitmap, the
         * lamps, the platter and record, and finally the arm on top.
         */
        void draw(Canvas canvas, float w, long now, float dt, boolean spinning, boolean live, Radio radio) {
            float s = w / D;
            if (s != scale) build(s);
            ui.s = scale;

            // the record spins up and coasts down on its own inertia
            recSpeed += ((spinning ? 200f : 0f) - recSpeed) * Math.min(1f, (spinning ? 1.6f : 0.7f) * dt);
            // The speed eases toward 200 degrees per second, which is 33 1/3 turns a minute, at
            // rate 1.6 per second when starting and 0.7 when stopping. At 33 ms frames the first
            // step from rest is 200*1.6*0.033 ≈ 10.6. The tail below 0.5 is cut to zero so busy
            // can clear.
            if (recSpeed < 0.5f && !spinning) recSpeed = 0;
            recAngle = (recAngle + recSpeed * dt) % 360f;
            // The sheen turns at 3 percent of the record's speed.
            sheenA = (sheenA + recSpeed * dt * 0.03f) % 360f;

            // the tonearm swings over, lowers once the sound is live, and
            // lifts again on the way back to rest
            float target = spinning ? playAngle : REST;
            // The arm eases toward its target at rate 1.6 per second; being within 0.6 degrees
            // counts as arrived.
            armAngle += (target - armAngle) * Math.min(1f, 1.6f * dt);
            boolean armThere = Math.abs(armAngle - target) < 0.6f;
            // Lowered (0) only when spinning, live and arrived, or when stopped and back at rest;
            // otherwise raised (1). So the arm lifts, swings over, hovers through buffering and
            // drops once sound starts.
            float liftTarget = (spinning ? live && armThere : Math.abs(armAngle - REST) < 0.6f) ? 0 : 1;
            armLift += (liftTarget - armLift) * Math.min(1f, dt * 3.2f);
            // busy stays true until the record has nearly stopped and the arm and lift are within
            // small tolerances of their targets.
            busy = recSpeed > 0.6f || Math.abs(armAngle - target) > 0.4f || Math.abs(armLift - liftTarget) > 0.02f;

            // the shadow on the desk
            fill.setColor(0xFF000000);
            fill.setShader(shadowG);
            // The desk shadow reaches 12 percent past each side and runs from 0.55 w down to 1.12
            // w, so it spills outside the deck's square.
            canvas.drawRect(w * -0.12f, w * 0.55f, w * 1.12f, w + 0.12f * w, fill);
            fill.setShader(null);

            canvas.drawBitmap(plinthBmp, 0, 0, bmp);
            drawControls(canvas, radio, spinning);
            drawPlatter(canvas, radio, spinning);
            drawArm(canvas);
        }

        // --------------------------------------------------------- baking

        // a fresh bitmap sized in design units at the current scale
        private Bitmap newBitmap(float wN, float hN) {
            // Rounded up so a plate covers its full scaled size; for example, 1000 units at scale
            // 0.3427 give 343 px.
            return Bitmap.createBitmap(
                (int) Math.ceil(wN * scale), (int) Math.ceil(hN * scale),
                Bitmap.Config.ARGB_8888);
        }

        /**
         * Recreates every shader that holds absolute coordinates and rebakes the plinth, record
         * and dots at scale s. draw calls it whenever w / D differs from the last scale, so each
         * resize costs one full rebake.
         */
        private void build(float s) {
            scale = s;
            float cx = CX * s, cy = CY * s;
            shadowG = new RadialGradient(CX * s, D * s, 620f * s,
                new int[]{0xCC000000, 0x55000000, 0x00000000},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            sheen = new SweepGradient(0, 0, new int[]{
                0x00FFFFFF, 0x12FFF6E8, 0x40FFF6E8, 0x12FFF6E8, 0x00FFFFFF,
                0x00FFFFFF, 0x0CFFF6E8, 0x2EFFF6E8, 0x0CFFF6E8, 0x00FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.06f, 0.10f, 0.14f, 0.20f, 0.50f, 0.56f, 0.60f, 0.64f, 0.70f, 1f});
            double lamp = Math.toRadians(LAMP_A);
            // The lamp spill is centered 398 units from the spindle at LAMP_A degrees, where
            // drawPlatter places the lamp, with a 230-unit warm falloff.
            lampSpill = new RadialGradient(
                cx + (float) Math.cos(lamp) * 398 * s,
                cy + (float) Math.sin(lamp) * 398 * s,
                230 * s,
                new int[]{0x66FF9A3A, 0x22FF8A2A, 0x00FF8A2A},
                new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP);
            labelFallback = new RadialGradient(cx, cy, LR * s,
                new int[]{0xFF2B2117, 0xFF1C150E, 0xFF120E09},
                new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP);
            spindleG = new RadialGradient(cx - 3 * s, cy - 3 * s, 12 * s,
                new int[]{0xFFFFFFFF, 0xFFB8B9BD, 0xFF4A4B4F},
                new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP);
            rimG = new SweepGradient(cx, cy, new int[]{
                0xFF4A4B4F, 0xFF8E8F93, 0xFF3A3B3E, 0xFFB9BABE, 0xFF404145,
                0xFF7A7B7F, 0xFF34353A, 0xFF9A9B9F, 0xFF4A4B4F}, null);
            // the label shader is rebuilt for the current art on the next frame
            artShader = null;
            artFor = null;
            // the plates are only valid at the scale they were built for,
            // so return their storage before rebaking at the new size
            recycle(plinthBmp); recycle(recordBmp); recycle(dotsBmp);
            buildPlinth(); buildRecord(); buildDots();
        }

        private static void recycle(Bitmap b) {
            if (b != null && !b.isRecycled()) b.recycle();
        }

        /**
         * Bakes everything on the plinth that never moves: the walnut body with its highlight and
         * edge strokes, the brushed metal well, the platter's shadow, the pivot housing with its
         * scale ticks, the arm rest and the engraved legends.
         */
        private void buildPlinth() {
            plinthBmp = newBitmap(D, D);
            Canvas cc = new Canvas(plinthBmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            float s = scale;
            float w = s * D, h = D * s;
            ui.s = s;

            // walnut body
            rect.set(0, 0, w, h);
            Matrix m = new Matrix();
            // The wood texture is magnified 1.6 times, and by 1.6*s once s exceeds 1, so the grain
            // grows on large views but keeps its size on small ones.
            m.setScale(Math.max(1, s) * 1.6f, Math.max(1, s) * 1.6f);
            BitmapShader walnut = new BitmapShader(walnutTile, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
            walnut.setLocalMatrix(m);
            p.setColor(0xFF000000);
            p.setShader(walnut);
            cc.drawRoundRect(rect, 30 * s, 30 * s, p);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0x22FFE0C0, 0, 0x55000000}, new float[]{0, 0.3f, 1}, Shader.TileMode.CLAMP));
            cc.drawRoundRect(rect, 30 * s, 30 * s, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.5f * s);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0x55FFE6CC, 0x10FFFFFF, 0x66000000}, new float[]{0, 0.1f, 1}, Shader.TileMode.CLAMP));
            RectF edge = new RectF(rect);
            edge.inset(0.75f * s, 0.75f * s);
            cc.drawRoundRect(edge, 30 * s, 30 * s, p);
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);

            // the well
            RectF well = new RectF(WOOD * s, WOOD * s, w - WOOD * s, h - WOOD * s);
            p.setColor(0xCC000000);
            cc.drawRoundRect(well.left - 1.5f * s, well.top - 1.5f * s,
                well.right + 1.5f * s, well.bottom + 2 * s, 16 * s, 16 * s, p);
            Matrix wm = new Matrix();
            wm.setScale(Math.max(1, s), Math.max(1, s));
            BitmapShader brushShader = new BitmapShader(brushTile,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            brushShader.setLocalMatrix(wm);
            p.setColor(0xFF000000);
            p.setShader(brushShader);
            cc.drawRoundRect(well, 15 * s, 15 * s, p);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, well.top, 0, well.bottom,
                new int[]{0x16FFFFFF, 0, 0x30000000}, new float[]{0, 0.4f, 1}, Shader.TileMode.CLAMP));
            cc.drawRoundRect(well, 15 * s, 15 * s, p);
            p.setColor(0xFF000000);
            p.setShader(new RadialGradient(well.left + well.width() * 0.3f, well.top, well.width() * 0.7f,
                0x10FFF0DC, 0x00FFF0DC, Shader.TileMode.CLAMP));
            cc.drawRoundRect(well, 15 * s, 15 * s, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.2f * s);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, well.top, 0, well.bottom, 0x40FFFFFF, 0x10FFFFFF,
                Shader.TileMode.CLAMP));
            cc.drawRoundRect(well, 15 * s, 15 * s, p);
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);

            // the dark shadow the platter throws into the well
            float cx = CX * s, cy = CY * s;
            p.setColor(0xFF000000);
            // Opaque out to 92.46 percent of 398, that is 368 units, just inside the 372-unit
            // platter edge, then fading to clear at 398; the whole shadow is offset 6 units down.
            p.setShader(new RadialGradient(cx, cy + 6 * s, 398 * s,
                new int[]{0xEE000000, 0xEE000000, 0x00000000},
                new float[]{0f, 0.92462313f, 1f}, Shader.TileMode.CLAMP));
            cc.drawCircle(cx, cy + 6 * s, 398 * s, p);
            p.setShader(null);

            // tonearm pivot housing
            float px = PX * s, py = PY * s;
            p.setColor(0xAA000000);
            cc.drawCircle(px + 3 * s, py + 6 * s, 66 * s, p);
            p.setColor(0xFF000000);
            p.setShader(new SweepGradient(px, py, new int[]{
                0xFF6C6D71, 0xFF2A2B2E, 0xFFB5B6BA, 0xFF2E2F33, 0xFF8C8D91, 0xFF2A2B2E, 0xFF6C6D71}, null));
            cc.drawCircle(px, py, 64 * s, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(0.8f * s);
            // Fine concentric rings on the housing, every 2.4 units from 44 to 64.
            for (float ring = 44 * s; ring < 64 * s; ring += 2.4f * s) {
                p.setColor(0x12FFFFFF);
                cc.drawCircle(px, py, ring, p);
            }
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF0C0C0D);
            cc.drawCircle(px, py, 42 * s, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1 * s);
            p.setColor(0x33FFFFFF);
            cc.drawCircle(px, py, 42.5f * s, p);
            p.setStyle(Paint.Style.FILL);
            // scale ticks around the pivot
            for (int t = 0; t < 9; t++) {
                // Nine ticks from -60 to 0 degrees in 7.5-degree steps. The fifth, at -30, is
                // amber, and ticks with even t are longer.
                double angle = Math.toRadians(t * 7.5 + -60);
                p.setColor(t == 4 ? 0xFFF2A851 : 0x88FFFFFF);
                float r0 = 54 * s, r1 = (t % 2 == 0 ? 61 : 58) * s;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1 * s);
                cc.drawLine((float) Math.cos(angle) * r0 + px, py + (float) Math.sin(angle) * r0,
                            (float) Math.cos(angle) * r1 + px, py + (float) Math.sin(angle) * r1, p);
            }
            p.setStyle(Paint.Style.FILL);
            // arm rest knob, halfway along the resting arm
            float wx = ((float) (Math.sin(Math.toRadians(-REST)) * ARM * 0.5) + PX) * s;
            // The rest knob sits at half the arm length along the rest angle, with the same sin
            // and cos form as the stylus search: about (913.6, 476) before scaling.
            float wy = ((float) (Math.cos(Math.toRadians(REST)) * ARM * 0.5) + PY) * s;
            p.setColor(0x99000000);
            cc.drawCircle(wx + 2 * s, wy + 4 * s, 15 * s, p);
            p.setColor(0xFF000000);
            p.setShader(new RadialGradient(wx - 4 * s, wy - 4 * s, 18 * s,
                0xFF5A5B5F, 0xFF151618, Shader.TileMode.CLAMP));
            cc.drawCircle(wx, wy, 14 * s, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3 * s);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(0xFF8C8D91);
            cc.drawArc(new RectF(wx - 13 * s, wy - 13 * s, wx + 13 * s, wy + 13 * s), 200, 140, false, p);
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setStyle(Paint.Style.FILL);

            // brand and legends
            ui.engraved(cc, "RADIO DECK", w - 60 * s, h - 58 * s, 15, Ui.SEMI, 0xFFB9B4AC, Paint.Align.RIGHT, 0.5f);
            ui.engraved(cc, "RD-1  ·  QUARTZ DIRECT DRIVE", w - 60 * s, h - 78 * s, 9, Ui.REG, 0xFF77736D, Paint.Align.RIGHT, 0.38f);
            ui.engraved(cc, "33", 78 * s, 98 * s, 11, Ui.SEMI, 0xFF85817A, Paint.Align.CENTER, 0.3f);
            ui.engraved(cc, "45", 130 * s, 98 * s, 11, Ui.SEMI, 0xFF85817A, Paint.Align.CENTER, 0.3f);
            ui.engraved(cc, "START · STOP", 144 * s, h - 62 * s, 9, Ui.SEMI, 0xFF85817A, Paint.Align.CENTER, 0.4f);
        }

        /**
         * Bakes a 700-unit square plate centered at 350 that holds the disc out to R, its grooves,
         * five track gaps, the rim and the ring around the label. It is drawn unrotated each
         * frame, since concentric circles look the same at any angle; only the label, dots and
         * sheen turn.
         */
        private void buildRecord() {
            recordBmp = newBitmap(700, 700);
            Canvas cc = new Canvas(recordBmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            float s = scale;
            float c = s * 350;

            // black ground
            p.setColor(0xFF000000);
            p.setShader(new RadialGradient(c, c, R * s,
                new int[]{0xFF101011, 0xFF0B0B0C, 0xFF0E0E0F, 0xFF151516},
                new float[]{0, 0.5f, 0.95f, 1}, Shader.TileMode.CLAMP));
            cc.drawCircle(c, c, R * s, p);
            p.setShader(null);

            // grooves, fainter where they meet the gaps between tracks
            Random rnd = new Random(9);
            p.setStyle(Paint.Style.STROKE);
            float[] gaps = {160.08f, 196.62f, 241.86f, 278.4f, 313.19998f};
            // Seeded with 9 so the pattern of brighter grooves is the same on every build. Grooves
            // are drawn every 1.7 units from 139.488 to 341.04, and any within 2.6 of a gap radius
            // are nearly invisible so the gap stands out.
            for (float rr = 139.488f; rr < 341.04f; rr += 1.7f) {
                boolean nearGap = false;
                for (int k = 0; k < 5; k++) {
                    if (Math.abs(rr - gaps[k]) < 2.6f) nearGap = true;
                }
                p.setStrokeWidth(0.8f * s);
                p.setColor(nearGap ? 0x03FFFFFF : rnd.nextInt(3) == 0 ? 0x16FFFFFF : 0x09FFFFFF);
                cc.drawCircle(c, c, s * rr, p);
            }

            // the gaps between tracks: a bright line over a dark one
            for (int k = 0; k < 5; k++) {
                float rr = gaps[k];
                p.setStrokeWidth(2.2f * s);
                p.setColor(0x14FFFFFF);
                cc.drawCircle(c, c, rr * s, p);
                p.setStrokeWidth(1.2f * s);
                p.setColor(0xAA000000);
                // The dark line sits 1.6 units outside the bright one.
                cc.drawCircle(c, c, (rr + 1.6f) * s, p);
            }

            // the rim
            p.setStrokeWidth(3 * s);
            p.setColor(0x1CFFFFFF);
            cc.drawCircle(c, c, 345.5f * s, p);
            p.setStrokeWidth(1 * s);
            p.setColor(0x33FFFFFF);
            cc.drawCircle(c, c, 347.5f * s, p);

            // the ring just outside the label
            p.setStrokeWidth(1 * s);
            p.setColor(0x14FFFFFF);
            cc.drawCircle(c, c, 136 * s, p);
            p.setStyle(Paint.Style.FILL);
        }

        // the strobe dots on the platter rim, two rings
        private void buildDots() {
            // 748 units square, centered at 374, just wider than the outer ring at 366.5 plus the
            // 1.9-unit dot radius.
            dotsBmp = newBitmap(748, 748);
            Canvas cc = new Canvas(dotsBmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            float s = scale;
            float c = 374 * s;
            for (int ring = 0; ring < 2; ring++) {
                // The outer ring has 90 dots 4 degrees apart; the inner has 75 dots 4.8 degrees
                // apart.
                int n = ring == 0 ? 90 : 75;
                float rr = (ring == 0 ? 366.5f : 359.5f) * s;
                for (int i = 0; i < n; i++) {
                    double t = Math.toRadians(i * 360.0 / n);
                    p.setColor(0xFFCFCFD2);
                    cc.drawCircle((float) Math.cos(t) * rr + c,
                                  (float) Math.sin(t) * rr + c, 1.9f * s, p);
                }
            }
        }

        // --------------------------------------------------------- live parts

        // the lamps by the speed and start legends: 33 lit while spinning,
        // 45 always dark, start lit while a station is on
        private void drawControls(Canvas canvas, Radio radio, boolean spinning) {
            float s = scale;
            fill.setShader(null);
            // Lamp positions match the legends baked in buildPlinth, 20 units above their text: 33
            // at x 78, 45 at x 130, and the start lamp at x 144 above START · STOP.
            fill.setColor(spinning ? 0xFFF2A851 : 0xFF3A3530);
            canvas.drawCircle(78 * s, 78 * s, 2.6f * s, fill);
            fill.setColor(0xFF3A3530);
            canvas.drawCircle(130 * s, 78 * s, 2.6f * s, fill);
            fill.setColor(radio.playing == null ? 0xFF3A3530 : 0xFFF2A851);
            canvas.drawCircle(144 * s, D * s - 82 * s, 2.6f * s, fill);
        }

        /**
         * Paints back to front, and the order matters: desk spill, metal rim, strobe dots at alpha
         * 110, the spill again across the platter, the lamp, the mat, the record with its shadow,
         * the sheen, the label and the spindle. Everything from the sheen on is drawn in a frame
         * translated to the record center rx, cy.
         */
        private void drawPlatter(Canvas canvas, Radio radio, boolean spinning) {
            float s = scale;
            float cx = CX * s, cy = CY * s;

            // warm light from the lamp on the plinth
            fill.setColor(0xFF000000);
            fill.setShader(lampSpill);
            canvas.drawRect(-12 * s, 620 * s, 540 * s, 1092 * s, fill);
            fill.setShader(null);

            fill.setColor(0xFF000000);
            fill.setShader(rimG);
            canvas.drawCircle(cx, cy, PLAT * s, fill);
            fill.setShader(null);

            // strobe dots; turning modulo 4 degrees they seem to stand still
            float ringAngle = recAngle % 4f;
            float half = 374 * s;
            // Centers the dots bitmap on the origin, rotates it and places it on the spindle. The
            // 90-dot ring looks identical after every 4 degrees, so recAngle % 4 shows that ring
            // as recAngle would while keeping the angle small.
            matrix.setTranslate(-half, -half);
            matrix.postRotate(ringAngle);
            matrix.postTranslate(cx, cy);
            bmp.setAlpha(110);
            canvas.drawBitmap(dotsBmp, matrix, bmp);
            bmp.setAlpha(255);

            fill.setColor(0xFF000000);
            fill.setShader(lampSpill);
            canvas.drawCircle(cx, cy, PLAT * s, fill);
            fill.setShader(null);

            // the lamp
            double lamp = Math.toRadians(LAMP_A);
            float dx = (float) Math.cos(lamp) * 396 * s + cx;
            float dy = (float) Math.sin(lamp) * 396 * s + cy;
            fill.setColor(0xAA000000);
            canvas.drawCircle(1.5f * s + dx, 3.5f * s + dy, 15 * s, fill);
            fill.setColor(0xFF1A1A1C);
            canvas.drawCircle(dx, dy, 14 * s, fill);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f * s);
            paint.setColor(0x40FFFFFF);
            canvas.drawCircle(dx, dy, 14 * s, paint);
            paint.setStyle(Paint.Style.FILL);
            // The lamp is lit whenever a station is loaded, paused or not.
            fill.setColor(radio.playing != null ? 0xFFFFB45C : 0xFF4A3420);
            canvas.drawCircle(dx, dy, 7 * s, fill);
            fill.setColor(radio.playing != null ? 0xCCFFF0D8 : 0x22FFFFFF);
            canvas.drawCircle(dx - 2 * s, dy - 2 * s, 2.2f * s, fill);

            // mat under the record
            fill.setColor(0xFF0A0A0B);
            canvas.drawCircle(cx, cy, 355 * s, fill);

            // record, with a slight wobble as it turns
            float wob = (float) Math.sin(Math.toRadians(recAngle)) * 0.6f * s;
            // The record shifts sideways by up to 0.6 units with the sine of its angle, once per
            // turn; its shadow stays fixed 2 units right and 5 down.
            fill.setColor(0x88000000);
            canvas.drawCircle(2 * s + cx, 5 * s + cy, R * s, fill);
            float rx = cx + wob;
            // recordBmp is 700 units square, so its corner is 350 units up and left of the wobbled
            // center.
            canvas.drawBitmap(recordBmp, rx - 350 * s, cy - 350 * s, bmp);

            // sheen sweeping slowly over the grooves
            canvas.save();
            canvas.translate(rx, cy);
            // The sheen is a sweep gradient centered on the origin, so rotating the canvas turns
            // its two bright wedges; -38 degrees is their position when the sheen angle is 0.
            canvas.rotate(sheenA + -38f);
            fill.setColor(0xFF000000);
            fill.setShader(sheen);
            canvas.drawCircle(0, 0, 345 * s, fill);
            fill.setShader(null);
            canvas.restore();

            // label: the track's artwork, or the printed idle label
            float lr = LR * s;
            Bitmap art = radio.art;
            canvas.save();
            canvas.translate(rx, cy);
            if (art != null && art.getWidth() > 0 && art.getHeight() > 0) {
                // The shader wraps the art bitmap itself, so it is rebuilt only when radio.art is
                // a different object.
                if (artFor != art) {
                    artShader = new BitmapShader(art, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    artFor = art;
                }
                // Cover fit: the shorter side spans the label's diameter and the circle clips the
                // rest. At s = 1 a 300x200 image gets fit = 240/200 = 1.2 and draws 360 by 240.
                // The matrix centers the image on the origin, scales it, then turns it with the
                // record.
                float fit = lr * 2 / Math.min(art.getWidth(), art.getHeight());
                matrix.reset();
                matrix.postTranslate(-art.getWidth() / 2f, -art.getHeight() / 2f);
                matrix.postScale(fit, fit);
                matrix.postRotate(recAngle);
                artShader.setLocalMatrix(matrix);
                fill.setColor(0xFF000000);
                fill.setShader(artShader);
                canvas.drawCircle(0, 0, lr, fill);
                fill.setShader(null);
            } else {
                fill.setColor(0xFF000000);
                fill.setShader(labelFallback);
                canvas.save();
                // labelFallback was built around the absolute spindle point. Undoing the
                // translation and drawing at cx, cy puts the circle back on the label, since the
                // net shift is only the wobble.
                canvas.translate(-cx, -cy);
                canvas.drawCircle(cx, cy, lr, fill);
                canvas.restore();
                fill.setShader(null);
                // the print spins with the disc
                canvas.save();
                canvas.rotate(recAngle);
                // The printed lines sit 54 units above and 66 below the center and rotate with the
                // disc.
                ui.text(canvas, "RADIO DECK", 0, -54 * s, 12, Ui.SEMI, 0xFFF2A851, Paint.Align.CENTER, 0.42f);
                ui.text(canvas, "STEREO  ·  33 1/3", 0, 66 * s, 8.5f, Ui.REG, Ui.alpha(0xFFF2A851, 0.7f), Paint.Align.CENTER, 0.3f);
                canvas.restore();
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f * s);
            paint.setColor(0x66000000);
            canvas.drawCircle(0, 0, lr, paint);
            paint.setStrokeWidth(1 * s);
            paint.setColor(0x22FFFFFF);
            canvas.drawCircle(0, 0, lr - 1.5f * s, paint);
            paint.setStyle(Paint.Style.FILL);

            // spindle
            fill.setColor(0x88000000);
            canvas.drawCircle(1.5f * s, 2.5f * s, 9 * s, fill);
            fill.setColor(0xFF000000);
            fill.setShader(spindleG);
            canvas.save();
            // spindleG also uses absolute coordinates. Shifting by -cx - wob, -cy cancels the
            // record-center translation, because rx = cx + wob, so drawing at rx, cy lands on the
            // record center in the coordinates the gradient was built in.
            canvas.translate(-cx - wob, -cy);
            canvas.drawCircle(rx, cy, 8 * s, fill);
            canvas.restore();
            fill.setShader(null);
            canvas.restore();
        }

        /**
         * Draws the arm in pivot space: the canvas is moved to the pivot and rotated by armAngle,
         * so the tube runs along +y. A first pass paints a flat shadow, offset down and right by
         * an amount that grows with lift; the second paints the metal. The pivot cap goes on last,
         * unrotated, above both passes.
         */
        private void drawArm(Canvas canvas) {
            float s = scale;
            float px = PX * s, py = PY * s;
            float lift = armLift;

            // cue lever, moving with the lift
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(5 * s);
            paint.setColor(0xFF2E2F33);
            float lx = px + 76 * s, ly = py + 104 * s;
            // The lever tip slides 14 units right and 4 units up as lift goes from 0 to 1.
            canvas.drawLine(lx, ly, lx - 22 * s + 14 * s * lift, 18 * s + ly - 4 * s * lift, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
            fill.setColor(0xFF9A9B9F);
            canvas.drawCircle(lx - 22 * s + 14 * s * lift, ly + 18 * s - 4 * s * lift, 5 * s, fill);

            // the arm tube in pivot space: straight down, then bending to the headshell
            float headX = -37.95f * s, headY = 554.39996f * s;
            // The tube starts behind the pivot at -59.4, runs straight to 396, then curves 37.95
            // units sideways to the headshell at 554.4.
            tube.reset();
            tube.moveTo(0, -59.4f * s);
            tube.lineTo(0, 396.00003f * s);
            tube.cubicTo(0, 475.2f * s, headX, 475.2f * s, headX, headY);
            // headAngle is atan2(37.95, 105.6), about 19.8 degrees; the headshell is turned by it
            // before the cartridge is drawn.
            float headAngle = (float) Math.toDegrees(Math.atan2(37.95f, 105.60004f));
            float barHalf = 36.3f * s;
            LinearGradient tubeG = new LinearGradient(-9.57f * s, 0, 9.57f * s, 0,
                new int[]{0xFF5C5D61, 0xFFE9E9EC, 0xFFB8B9BD, 0xFF6A6B6F, 0xFF3A3B3E},
                new float[]{0, 0.3f, 0.5f, 0.8f, 1f}, Shader.TileMode.CLAMP);
            LinearGradient barG = new LinearGradient(-barHalf, 0, barHalf, 0,
                new int[]{0xFF2E2F33, 0xFF9C9DA2, 0xFFD9DADD, 0xFF6E6F73, 0xFF26272A},
                new float[]{0, 0.28f, 0.42f, 0.7f, 1f}, Shader.TileMode.CLAMP);
            // first pass: the shadow, offset further the higher the arm is lifted
            for (int pass = 0; pass < 2; pass++) {
                boolean shadow = pass == 0;
                canvas.save();
                // Shadow offset: 14.5 right and 23.1 down when lowered, growing to 52.5 and 66.7
                // when fully lifted. It is applied before the pivot move, so it follows screen
                // directions rather than the arm.
                if (shadow) canvas.translate((37.95f * lift + 14.5199995f) * s, s * (43.56f * lift + 23.1f));
                canvas.translate(px, py);
                canvas.rotate(armAngle);
                // Shadow alpha runs from 0.42 when lowered to 0.24 when lifted, so a raised arm
                // throws a fainter shadow.
                int shade = Ui.alpha(0xFF000000, 0.42f - 0.18f * lift);

                // counterweight
                rect.set(-barHalf, -151.8f * s, barHalf, -69.96f * s);
                if (shadow) {
                    fill.setColor(shade);
                    canvas.drawRoundRect(rect, 9.9f * s, 9.9f * s, fill);
                } else {
                    fill.setColor(0xFF000000);
                    fill.setShader(barG);
                    canvas.drawRoundRect(rect, 9.9f * s, 9.9f * s, fill);
                    fill.setShader(null);
                    fill.setColor(0x33000000);
                    // Six thin dark grooves across the counterweight, three units apart, starting
                    // four units below its top.
                    for (int k = 0; k < 6; k++) {
                        int row = k * 3;
                        canvas.drawRect(rect.left + 2 * s, (row + 4) * s + rect.top,
                            rect.right - 2 * s, rect.top + (row + 5) * s, fill);
                    }
                    fill.setColor(0xFFF2A851);
                    canvas.drawRect(-0.8f * s, -90.42f * s, 0.8f * s, -79.2f * s, fill);
                }

                // tube
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                if (shadow) {
                    paint.setStrokeWidth(17.49f * s);
                    paint.setColor(shade);
                    canvas.drawPath(tube, paint);
                } else {
                    paint.setStrokeWidth(17.49f * s);
                    paint.setColor(0xFF000000);
                    paint.setShader(tubeG);
                    canvas.drawPath(tube, paint);
                    paint.setShader(null);
                    paint.setStrokeWidth(1 * s);
                    paint.setColor(0x44000000);
                    canvas.drawPath(tube, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setStrokeJoin(Paint.Join.MITER);

                // headshell with cartridge
                canvas.save();
                canvas.translate(headX, headY);
                canvas.rotate(-headAngle);
                // len is hypot(37.95, 105.6), about 112.2 units before scaling, and the headshell
                // and cartridge shapes are proportioned from it.
                float len = (float) Math.hypot(37.95f, 105.60004f) * s;
                poly.reset();
                poly.moveTo(-13.2f * s, -8.58f * s);
                poly.lineTo(13.2f * s, -8.58f * s);
                poly.lineTo(24.816f * s, 0.42f * len);
                poly.lineTo(21.78f * s, 17.49f * s + len);
                poly.lineTo(-21.78f * s, 17.49f * s + len);
                poly.lineTo(-24.816f * s, 0.42f * len);
                poly.close();
                if (shadow) {
                    fill.setColor(shade);
                    canvas.drawPath(poly, fill);
                } else {
                    fill.setColor(0xFF121214);
                    canvas.drawPath(poly, fill);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1 * s);
                    paint.setColor(0x55FFFFFF);
                    canvas.drawPath(poly, paint);
                    paint.setStyle(Paint.Style.FILL);
                    // cartridge body
                    rect.set(-17.49f * s, 0.48f * len, 17.49f * s, 8.58f * s + len);
                    fill.setColor(0xFF1E1F22);
                    canvas.drawRoundRect(rect, 3 * s, 3 * s, fill);
                    fill.setColor(0xFFF2A851);
                    canvas.drawRect(rect.left, rect.top + 6 * s, rect.right, rect.top + 9 * s, fill);
                    // screws
                    fill.setColor(0xFFB9BABE);
                    canvas.drawCircle(-9.9f * s, 0.4f * len, 1.8f * s, fill);
                    canvas.drawCircle(9.9f * s, 0.4f * len, 1.8f * s, fill);
                    // finger lift
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStrokeWidth(3.2f * s);
                    paint.setColor(0xFFCFD0D3);
                    canvas.drawLine(21.78f * s, 0.62f * len, 58.079998f * s, 0.56f * len, paint);
                    paint.setStrokeCap(Paint.Cap.BUTT);
                    paint.setStyle(Paint.Style.FILL);
                }
                canvas.restore();

                // bearing block at the pivot
                if (!shadow) {
                    rect.set(-29.039999f * s, -37.95f * s, 29.039999f * s, 37.95f * s);
                    fill.setColor(0xFF161618);
                    canvas.drawRoundRect(rect, 8 * s, 8 * s, fill);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1 * s);
                    paint.setColor(0x40FFFFFF);
                    canvas.drawRoundRect(rect, 8 * s, 8 * s, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                canvas.restore();
            }

            // pivot cap
            canvas.save();
            canvas.translate(px, py);
            fill.setColor(0xFF000000);
            fill.setShader(new RadialGradient(-3 * s, -3 * s, 16 * s,
                new int[]{0xFFFFFFFF, 0xFFB8B9BD, 0xFF4A4B4F}, new float[]{0, 0.4f, 1}, Shader.TileMode.CLAMP));
            canvas.drawCircle(0, 0, 15 * s, fill);
            fill.setShader(null);
            canvas.restore();
        }
    }

    // --------------------------------------------------- tape cassette view

    /**
     * The cassette deck, drawn on a 1000 x 900 canvas scaled to the view.
     * Static parts are baked into bitmaps once per scale; each frame only
     * blits them and turns the reels.
     */
    private static final class CassettePort {
        /**
         * All constants here are in design units. draw sets scale to w / D, and the deck plate is
         * D by DH, so the drawn height is ASPECT times the width.
         */
        static final float D = 1000f;                                    // canvas width
        static final float DH = 900f;                                    // canvas height
        static final float ASPECT = 0.9f;                                // height to width
        static final float BX = 60f, BY = 66f, BW = 880f, BH = 548f;     // cassette bay
        static final float DOOR = 17f;                                   // door frame inset
        static final float Z = 1.3f;
        static final float F = 1.3214285f;
        static final float CXO = 130f, CYO = 112f;                       // cassette position
        static final float CW = 740f, CH = 465.14285f;                   // cassette shell
        static final float WL = 136.75f, WT = 154.71428f;                // reel window
        static final float WR = 603.25f, WB = 278.7143f;
        static final float HUB_Y = 216.71428f, HUB_DX = 157.25f;         // reels, shell units
        static final float HUB_R = 52.85714f, PACK_MAX = 169.14285f;
        static final float LBX = 29.071428f, LBY = 18.5f;                // label
        static final float LBW = 681.8571f, LBH = 126.85714f;
        static final float MX = 150f, MY = 648f;                         // level meters
        static final float MW = 249.59999f, MH = 195f, MGAP = 26f;
        static final float CCX = 701.19995f, CCY = 672f, CCW = 300f;     // tape counter

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF rect = new RectF(), win = new RectF();
        private final Path path = new Path();
        private final Matrix matrix = new Matrix();
        private final Ui ui;
        boolean busy;

        private final Bitmap brushTile, paperTile;
        private final VuMeter meterL, meterR;
        private Shader bayGlow, bayFloor, doorSheen, doorSmoke, doorEdge, glossStatic, drum,
            ledOn;

        // baked plates
        private Bitmap packBmp, hubBmp, shellBmp, deckBmp, labelBmp;
        private float scale = -1;
        private Shader gloss, baySpill;
        /**
         * inDeck is the station last seen as radio.playing, labelFor the station labelBmp was
         * drawn for, and leaving the one being lifted out during a swap; all are compared by
         * reference.
         */
        private Radio.Station inDeck, labelFor, leaving;
        private Bitmap leavingLabel;
        /**
         * Uptime in milliseconds of the last swap. The large negative start keeps the swap
         * animation and the busy window from firing before any swap.
         */
        private long swapAt = -100_000;
        /**
         * prog is the fraction of tape wound onto the right reel, from 0 to 1. reelL and reelR are
         * reel angles in degrees, and counter is the tape counter value, kept below 1000.
         */
        private float prog = 0.18f, reelL, reelR, counter;
        /**
         * Scratch drum positions for counterDigits: hundreds, tens and ones.
         */
        private final float[] digitPos = new float[3];

        CassettePort(Ui ui) {
            this.ui = ui;
            meterL = new VuMeter(ui, "L", 1.3f);
            meterR = new VuMeter(ui, "R", 1.3f);

            // brushed metal for the deck face
            Random rnd = new Random(7);
            // Seed 7, set on the line above, keeps the metal and paper textures identical across
            // runs.
            int tw = 512, th = 256;
            brushTile = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(brushTile);
            canvas.drawColor(0xFF222326);
            Paint b = new Paint();
            for (int y = 0; y < th; y++) {
                for (int k = 0; k < 2; k++) {
                    int g = 26 + rnd.nextInt(26);
                    b.setColor(Color.argb(40 + rnd.nextInt(70), g, g, g + 3));
                    float x = rnd.nextInt(tw), len = 60 + rnd.nextInt(380);
                    canvas.drawLine(x, y + .5f, x + len, y + .5f, b);
                    canvas.drawLine(x - tw, y + .5f, x - tw + len, y + .5f, b);
                }
            }

            // label paper: warm white with per-pixel grain and a few fibers
            paperTile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            int[] px = new int[256 * 256];
            // Each pixel gets a random offset from -7 to 6, applied at half strength to red and
            // green and in full to blue, around a warm off-white.
            for (int i = 0; i < px.length; i++) {
                int v = rnd.nextInt(14) - 7;
                px[i] = Color.rgb(238 + v / 2, 230 + v / 2, 212 + v);
            }
            paperTile.setPixels(px, 0, 256, 0, 0, 256, 256);
            canvas = new Canvas(paperTile);
            Paint fiber = new Paint(Paint.ANTI_ALIAS_FLAG);
            fiber.setStyle(Paint.Style.STROKE);
            fiber.setStrokeWidth(0.7f);
            for (int i = 0; i < 70; i++) {
                fiber.setColor(Color.argb(10 + rnd.nextInt(16), 120, 100, 70));
                float fx = rnd.nextInt(256), fy = rnd.nextInt(256);
                float t = rnd.nextFloat() * 6.28f, l = 4 + rnd.nextInt(10);
                canvas.drawLine(fx, fy, fx + l * (float) Math.cos(t), fy + l * (float) Math.sin(t), fiber);
            }
        }

        /**
         * Per frame it rebuilds the plates on a width change, detects a station change and starts
         * the swap, makes the label, advances tape, reels, counter and meters by dt, computes
         * busy, then paints the deck. section is the shelf title printed on the label.
         */
        void draw(Canvas canvas, float w, long now, float dt, boolean spinning, boolean live,
                  Radio radio, String section, float vuLeftIn, float vuRightIn, Runnable redraw) {
            float s = w / D;
            if (s != scale) build(s);
            ui.s = scale;

            // A different station, or none, swaps cassettes, compared by reference. The current
            // label moves to leavingLabel for the outgoing shell, and the bitmap it replaces is
            // recycled unless it is still labelBmp. The new cassette starts at a tape position of
            // 8 to 47 percent taken from its name's hash.
            if (radio.playing != inDeck) {
                leaving = inDeck;            // the old cassette leaves with its label
                inDeck = radio.playing;
                swapAt = now;
                if (leavingLabel != null && leavingLabel != labelBmp && !leavingLabel.isRecycled()) leavingLabel.recycle();
                leavingLabel = labelBmp;
                labelBmp = null;
                labelFor = null;
                if (inDeck != null) prog = (Math.abs(inDeck.name.hashCode()) % 40) / 100f + 0.08f;
            }
            // The label is built lazily, once per station and again after build clears labelFor.
            if (inDeck != null && labelFor != inDeck) {
                labelBmp = buildLabel(inDeck, section);
                labelFor = inDeck;
            }

            // tape moves from the left pack to the right one; each pack's
            // radius follows from its share of the wound area
            if (live) prog = (prog + dt / 2700f) % 1f;
            // The constants are PACK_MAX² - HUB_R² and HUB_R², so each pack's area is its share of
            // the tape plus the bare hub. prog 0 puts the left pack at PACK_MAX (169.1) and the
            // right at HUB_R (52.9); prog 0.5 gives both sqrt(15701.6) ≈ 125.3. prog advances only
            // while live and crosses the whole tape in 2700 s, that is 45 minutes.
            float radL = (float) Math.sqrt((1 - prog) * 25815.428f + 2793.8772f);
            float radR = (float) Math.sqrt(prog * 25815.428f + 2793.8772f);
            // constant tape speed, so the smaller pack turns faster
            float v = live ? 228.60713f : 0;
            // Angular speed is tape speed over radius, v/rad radians per second. At the hub radius
            // a reel turns about 248 degrees a second, and at a full pack about 77.
            reelL = (reelL + (float) Math.toDegrees(v * dt / radL)) % 360f;
            reelR = (reelR + (float) Math.toDegrees(v * dt / radR)) % 360f;
            // The counter runs at 1.25 counts a second while live and wraps back below 1000.
            counter += live ? 1.25f * dt : 0;
            if (counter >= 1000f) counter -= 1000f;

            meterL.update(vuLeftIn, dt);
            meterR.update(vuRightIn, dt);
            // busy also covers the 1.4 s swap animation and either meter whose pos or vel is still
            // above a small threshold, so frames continue after playback stops until the meters
            // settle.
            busy = live || now - swapAt < 1400 || Math.abs(meterL.pos) > 0.02f
                || Math.abs(meterR.pos) > 0.02f || Math.abs(meterL.vel) > 0.05f
                || Math.abs(meterR.vel) > 0.05f;
            drawDeck(canvas, now, radio, radL, radR, spinning, redraw);
        }

        // ----------------------------------------------------------- baking

        private Bitmap newBitmap(float wN, float hN) {
            return Bitmap.createBitmap((int) Math.ceil(wN * scale), (int) Math.ceil(hN * scale),
                Bitmap.Config.ARGB_8888);
        }

        private static void recycle(Bitmap b) {
            if (b != null && !b.isRecycled()) b.recycle();
        }

        /**
         * Recreates every shader built in scaled coordinates and rebakes the pack, hub, shell and
         * deck. Every label, including that of a cassette still leaving, is recycled and dropped.
         * The current label is rebuilt on the next draw, while a leaving cassette is drawn without
         * one.
         */
        private void build(float s) {
            scale = s;
            baySpill = new RadialGradient(500 * s, 367.4f * s, 686.39996f * s,
                new int[]{0x1AFFA850, 0x08FFA850, 0x00FFA850},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
            bayGlow = new RadialGradient(500 * s, 340 * s, 545.6f * s,
                new int[]{0x7AFFA448, 0x3AE07A28, 0x10C0601C, 0x00000000},
                new float[]{0f, 0.4f, 0.75f, 1f}, Shader.TileMode.CLAMP);
            bayFloor = new LinearGradient(0, 544 * s, 0, 614 * s, 0x00FFB060, 0x40FFB060, Shader.TileMode.CLAMP);
            doorSmoke = new LinearGradient(0, BY * s, 0, (BY + BH) * s,
                new int[]{0x55000000, 0x22000000, 0x40000000}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
            doorSheen = new LinearGradient(BX * s, BY * s, 544 * s, (BY + BH) * s,
                new int[]{0x2EFFFFFF, 0x10FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x12FFFFFF, 0x03FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.26f, 0.40f, 0.62f, 0.70f, 0.80f, 0.90f}, Shader.TileMode.CLAMP);
            doorEdge = new LinearGradient(0, 83 * s, 0, 597 * s,
                new int[]{0x99000000, 0x00000000, 0x00000000, 0x66000000},
                new float[]{0f, 0.12f, 0.88f, 1f}, Shader.TileMode.CLAMP);
            gloss = new LinearGradient(0, 0, 220 * s, -130 * s,
                new int[]{0x00FFFFFF, 0x16FFFFFF, 0x2EFFFFFF, 0x16FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.35f, 0.5f, 0.65f, 1f}, Shader.TileMode.CLAMP);
            glossStatic = new LinearGradient(0, 0, 444.00003f * s, CH * s,
                new int[]{0x1CFFFFFF, 0x06FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP);
            drum = new LinearGradient(0, 0, 0, 46 * s,
                new int[]{0xFF000000, 0x00000000, 0x00000000, 0xFF000000},
                new float[]{0f, 0.32f, 0.68f, 1f}, Shader.TileMode.CLAMP);
            ledOn = new RadialGradient(0, 0, 13 * s, new int[]{0xAAFFB050, 0x00FFA040}, null, Shader.TileMode.CLAMP);
            recycle(deckBmp); recycle(shellBmp); recycle(packBmp); recycle(hubBmp); recycle(labelBmp);
            recycle(leavingLabel);
            buildPack(); buildHub(); buildShell(); buildDeck();
            labelBmp = null;
            labelFor = null;
            leavingLabel = null;
        }

        // a full pack of tape; drawn scaled down to the current pack radius
        private void buildPack() {
            // 342.29 units is twice the 171.14 center, which leaves a two-unit margin around
            // PACK_MAX.
            packBmp = newBitmap(342.2857f, 342.2857f);
            Canvas cc = new Canvas(packBmp);
            float s = scale;
            float c = 171.14285f * s;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFF000000);
            p.setShader(new RadialGradient(c, c, PACK_MAX * s,
                new int[]{0xFF241710, 0xFF2E1D13, 0xFF3A2618, 0xFF4B321F},
                new float[]{0f, 0.6f, 0.92f, 1f}, Shader.TileMode.CLAMP));
            cc.drawCircle(c, c, PACK_MAX * s, p);
            p.setShader(null);

            // winding layers, some lighter and some darker
            Random rnd = new Random(11);
            p.setStyle(Paint.Style.STROKE);
            // Rings run from the hub radius outward at random steps of 1.1 to 2.7 units, each
            // randomly light or dark, seeded with 11 so every build matches.
            for (float rr = HUB_R; rr < PACK_MAX; rr += rnd.nextFloat() * 1.6f + 1.1f) {
                p.setStrokeWidth((rnd.nextFloat() * 0.6f + 0.5f) * s);
                p.setColor(rnd.nextBoolean() ? Color.argb(10 + rnd.nextInt(16), 255, 214, 170)
                                             : Color.argb(18 + rnd.nextInt(20), 0, 0, 0));
                cc.drawCircle(c, c, s * rr, p);
            }

            // glints that turn with the reel
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF000000);
            p.setShader(new SweepGradient(c, c, new int[]{
                0x00FFE0C0, 0x16FFE0C0, 0x00FFE0C0, 0x00FFE0C0,
                0x10FFE0C0, 0x00FFE0C0, 0x00FFE0C0}, new float[]{0f, 0.08f, 0.20f, 0.50f, 0.60f, 0.70f, 1f}));
            cc.drawCircle(c, c, PACK_MAX * s, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.2f * s);
            p.setColor(0x40FFD7A8);
            cc.drawCircle(c, c, 168.54285f * s, p);
        }

        /**
         * Bakes a 109.7-unit plate centered at 54.86: an even-odd ring between HUB_R and 29.6, one
         * notch at 28 degrees so rotation shows, edge rings, and six teeth at 60-degree steps
         * pointing into the hole.
         */
        private void buildHub() {
            hubBmp = newBitmap(109.71428f, 109.71428f);
            Canvas cc = new Canvas(hubBmp);
            float s = scale;
            float c = 54.85714f * s;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // the hub ring
            Path ring = new Path();
            ring.setFillType(Path.FillType.EVEN_ODD);
            ring.addCircle(c, c, HUB_R * s, Path.Direction.CW);
            ring.addCircle(c, c, 29.599998f * s, Path.Direction.CW);
            p.setColor(0xFF000000);
            p.setShader(new RadialGradient(c - 15.857142f * s, c - 15.857142f * s, 79.285706f * s,
                new int[]{0xFFF7F3EA, 0xFFE2DBCD, 0xFFB9B1A2}, new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
            cc.drawPath(ring, p);
            p.setShader(null);
            // one notch, so the turning shows
            p.setColor(0xFF9C9486);
            cc.save();
            cc.rotate(28, c, c);
            cc.drawRect(c - 3 * s, c - HUB_R * s, c + 3 * s, c - 42.285713f * s, p);
            cc.restore();
            // edge rings
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1 * s);
            p.setColor(0x33000000);
            cc.drawCircle(c, c, 41.22857f * s, p);
            p.setColor(0x55FFFFFF);
            cc.drawCircle(c, c, 51.85714f * s, p);
            p.setColor(0x66000000);
            cc.drawCircle(c, c, 29.599998f * s, p);
            p.setStyle(Paint.Style.FILL);
            // six teeth pointing into the hole
            p.setColor(0xFFE7E1D5);
            for (int i = 0; i < 6; i++) {
                cc.save();
                cc.rotate(i * 60, c, c);
                rect.set(c - 3.2f * s, c - 30.65714f * s, 3.2f * s + c, c - 17.442856f * s);
                cc.drawRoundRect(rect, 1.5f * s, 1.5f * s, p);
                cc.restore();
            }
        }

        /**
         * The shell is one even-odd path, so the reel window and the three bottom notches are
         * holes through which the reels and tape drawn earlier show. The body is a translucent
         * dark gradient.
         */
        private void buildShell() {
            shellBmp = newBitmap(CW, CH);
            Canvas cc = new Canvas(shellBmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            float s = scale;
            // the shell body with the reel window and the notches cut out
            Path shell = new Path();
            shell.setFillType(Path.FillType.EVEN_ODD);
            float cw = CW * s, ch = CH * s, rr = 15 * s;
            rect.set(0, 0, cw, ch);
            shell.addRoundRect(rect, rr, rr, Path.Direction.CW);
            RectF window = new RectF(WL * s, WT * s, WR * s, WB * s);
            float apex = 62.000008f * s;
            shell.addRoundRect(window, apex, apex, Path.Direction.CW);
            // Notches sit at 29, 50 and 71 percent of the width; the middle one is 38 units wide
            // and the others 20. Each runs one pixel past the bottom so no sliver of shell remains
            // below it.
            float[] notches = {0.29f, 0.5f, 0.71f};
            for (int i = 0; i < 3; i++) {
                float nx = notches[i];
                float w = nx == 0.5f ? 38f : 20f;
                rect.set((nx * CW - w / 2) * s, ch - 18 * s, (nx * CW + w / 2) * s, 1 + ch);
                shell.addRect(rect, Path.Direction.CW);
            }
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, 0, 0, ch, new int[]{0xAE1C1916, 0x8C15120F, 0xA8110F0D},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            cc.drawPath(shell, p);
            p.setShader(null);
            // the window pane
            p.setColor(0x1E0E0C0A);
            cc.drawRoundRect(window, apex, apex, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.2f * s);
            p.setColor(0x55000000);
            RectF around = new RectF(window);
            around.inset(-2 * s, -2 * s);
            cc.drawRoundRect(around, apex + 2 * s, 2 * s + apex, p);
            p.setStrokeWidth(1.1f * s);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, window.top, 0, window.bottom, 0x14FFFFFF, 0x44FFFFFF, Shader.TileMode.CLAMP));
            cc.drawRoundRect(window, apex, apex, p);
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            // length scale along the window floor
            float left = 308 * s, right = 432 * s;
            // Ten ticks from x 308 to 432. Every third one (0, 3, 6, 9) is longer and labeled 0,
            // 15, 30 and 45.
            for (int i = 0; i <= 9; i++) {
                float x = left + (right - left) * i / 9f;
                p.setColor(0x66FFFFFF);
                float tick = i % 3 == 0 ? 13 : 10;
                cc.drawRect(x - 0.5f * s, window.bottom - tick * s, 0.5f * s + x, window.bottom - 6 * s, p);
                if (i % 3 == 0)
                    ui.text(cc, String.valueOf(i * 5), x, window.bottom - 17 * s, 6.5f, Ui.MONO, 0x88FFFFFF, Paint.Align.CENTER, 0);
            }
            // rim highlights
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.2f * s);
            rect.set(9 * s, 9 * s, cw - 9 * s, ch - 9 * s);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, 0, 0, ch, new int[]{0x10FFFFFF, 0x06FFFFFF, 0x20FFFFFF}, null,
                Shader.TileMode.CLAMP));
            cc.drawRoundRect(rect, 9 * s, 9 * s, p);
            p.setStrokeWidth(1.6f * s);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, 0, 0, ch,
                new int[]{0x66FFFFFF, 0x18FFFFFF, 0x0CFFFFFF, 0x2EFFFFFF}, new float[]{0f, 0.2f, 0.8f, 1f},
                Shader.TileMode.CLAMP));
            rect.set(0.8f * s, 0.8f * s, cw - 0.8f * s, ch - 0.8f * s);
            cc.drawRoundRect(rect, rr, rr, p);
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            // screws
            float[][] screws = {{15, 15}, {725, 15}, {16, 449.14285f}, {724, 449.14285f}, {370, 419.14285f}};
            for (int i = 0; i < 5; i++) {
                float[] sc = screws[i];
                screw(cc, sc[0] * s, sc[1] * s, 6.2f * s, p);
            }
        }

        /**
         * Draws a shadow disc offset down and right, a shaded head lit from the upper left, and a
         * cross slot whose arms reach 55 percent of the radius. p is left in fill style with no
         * shader, ready for the next screw.
         */
        private void screw(Canvas cc, float x, float y, float r, Paint p) {
            float s = scale;
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x80000000);
            cc.drawCircle(0.8f * s + x, 1.2f * s + y, 1 * s + r, p);
            p.setColor(0xFF000000);
            p.setShader(new RadialGradient(x - 0.4f * r, y - 0.5f * r, r * 1.8f,
                new int[]{0xFFB9B6B0, 0xFF6C6964, 0xFF2D2B29}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            cc.drawCircle(x, y, r, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.3f * s);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(0xCC1C1A18);
            float arm = r * 0.55f;
            cc.drawLine(x - arm, y, x + arm, y, p);
            cc.drawLine(x, y - arm, x, y + arm, p);
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setStyle(Paint.Style.FILL);
        }

        // the paper label, with the station's name handwritten on it
        private Bitmap buildLabel(Radio.Station st, String section) {
            // Returns a new bitmap that draw keeps as labelBmp; it is later recycled through
            // leavingLabel or by build.
            Bitmap bitmap = newBitmap(LBW, LBH);
            Canvas cc = new Canvas(bitmap);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            float s = scale;

            // paper with darkened edges
            float w = LBW * s, h = LBH * s;
            rect.set(0, 0, w, h);
            p.setColor(0xFF000000);
            p.setShader(new BitmapShader(paperTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            cc.drawRoundRect(rect, 7 * s, 7 * s, p);
            p.setColor(0xFF000000);
            p.setShader(new RadialGradient(w / 2, h * 0.4f, w * 0.56f,
                new int[]{0x00000000, 0x00000000, 0x305A3A10},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
            cc.drawRoundRect(rect, 7 * s, 7 * s, p);
            p.setShader(null);
            // Everything printed on the paper is clipped to the label's rounded corners; the outer
            // edge stroke is drawn after the clip is removed.
            cc.save();
            path.reset();
            path.addRoundRect(rect, 7 * s, 7 * s, Path.Direction.CW);
            cc.clipPath(path);

            // printed header and its rule
            ui.s = s;
            ui.text(cc, "RADIO DECK", 18 * s, 17 * s, 8.5f, Ui.SEMI, 0xFF2A2724, Paint.Align.LEFT, 0.42f);
            ui.text(cc, "HIGH POSITION  ·  TYPE II  ·  90 MIN", w - 18 * s, 17 * s, 7.5f, Ui.REG, 0xFF6B655C, Paint.Align.RIGHT, 0.30f);
            p.setColor(0xFF2A2724);
            cc.drawRect(18 * s, 23 * s, w - 18 * s, 23.8f * s, p);

            // side mark
            rect.set(18 * s, 32 * s, 42 * s, 56 * s);
            p.setColor(0xFF2A2724);
            cc.drawRoundRect(rect, 4 * s, 4 * s, p);
            ui.text(cc, "A", rect.centerX(), rect.centerY() + 5.4f * s, 15f, Ui.SEMI, 0xFFF0E8D6, Paint.Align.CENTER, 0);

            // tape length and the writing line
            ui.text(cc, "C90", w - 18 * s, 54 * s, 21f, Ui.SEMI, 0xFF2A2724, Paint.Align.RIGHT, 0.02f);
            p.setColor(0x506E7A8C);
            cc.drawRect(54 * s, 61 * s, w - 84 * s, 61.8f * s, p);

            // the station's name, shrunk to fit and then ellipsized
            String name = st.name;
            // The name starts at size 31 and shrinks one step at a time while it is wider than the
            // space, stopping at 20; anything that still overflows is shortened by ui.fit. maxW
            // keeps 150 units of the label width free.
            float maxW = w - 150 * s, size = 31f;
            while (size > 20 && ui.measure(name, size, Ui.HAND, 0) > maxW) size -= 1;
            String fitted = ui.fit(name, size, Ui.HAND, 0, maxW);
            cc.save();
            cc.rotate(-1.2f, 56 * s, 58 * s);   // written by hand, a little crooked
            ui.text(cc, fitted, 58 * s, 57 * s, size, Ui.HAND, 0xF01C2A4E, Paint.Align.LEFT, 0);
            cc.restore();

            // color bands and the footer
            float by = h - 29 * s;
            // Two color bands and a thin rule start 29 units above the bottom, followed by a
            // footer with the shelf name, upper-cased and capped at half the label width.
            p.setColor(0xFFE09A3E);
            cc.drawRect(0, by, w, by + 7 * s, p);
            p.setColor(0xFFB04E28);
            cc.drawRect(0, 9 * s + by, w, by + 12.5f * s, p);
            p.setColor(0xFF2A2724);
            cc.drawRect(0, by + 14.5f * s, w, by + 16 * s, p);
            String genre = ui.fit(section == null ? "" : section.toUpperCase(Locale.US),
                6.5f, Ui.SEMI, 0.4f, w * 0.5f);
            ui.text(cc, genre, 18 * s, h - 4.5f * s, 6.5f, Ui.SEMI, 0xFF6B655C, Paint.Align.LEFT, 0.4f);
            ui.text(cc, "STEREO  ·  SIDE A", w - 18 * s, h - 4.5f * s, 6.5f, Ui.SEMI, 0xFF6B655C, Paint.Align.RIGHT, 0.4f);
            cc.restore();

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1 * s);
            p.setColor(0x40000000);
            rect.set(0.5f * s, 0.5f * s, w - 0.5f * s, h - 0.5f * s);
            cc.drawRoundRect(rect, 7 * s, 7 * s, p);
            return bitmap;
        }

        /**
         * Bakes the deck face once per scale: the brushed body with shading and edge, the engraved
         * brand, the door with its window frame, the eject legend, both meter faces, and the
         * counter window with its switch legends.
         */
        private void buildDeck() {
            deckBmp = newBitmap(D, DH);
            Canvas cc = new Canvas(deckBmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            float s = scale;

            // brushed body with soft shading
            float w = D * s, h = DH * s, rr = 22 * s;
            rect.set(0, 0, w, h);
            Matrix wm = new Matrix();
            wm.setScale(Math.max(1, s), Math.max(1, s));
            Shader brush = new BitmapShader(brushTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            brush.setLocalMatrix(wm);
            p.setColor(0xFF000000);
            p.setShader(brush);
            cc.drawRoundRect(rect, rr, rr, p);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0x1AFFFFFF, 0x05FFFFFF, 0, 0x38000000},
                new float[]{0f, 0.18f, 0.6f, 1f}, Shader.TileMode.CLAMP));
            cc.drawRoundRect(rect, rr, rr, p);
            p.setColor(0xFF000000);
            p.setShader(new RadialGradient(w * 0.3f, 0.1f * -h, w * 0.8f,
                new int[]{0x12FFF4E0, 0x00FFF4E0}, null, Shader.TileMode.CLAMP));
            cc.drawRoundRect(rect, rr, rr, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.5f * s);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0x66FFFFFF, 0x10FFFFFF, 0x10FFFFFF, 0x80000000},
                new float[]{0f, 0.08f, 0.9f, 1f}, Shader.TileMode.CLAMP));
            rect.inset(0.75f * s, 0.75f * s);
            cc.drawRoundRect(rect, rr, rr, p);
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);

            // brand, model and series
            ui.s = s;
            ui.engraved(cc, "RADIO DECK", 48 * s, 48 * s, 15, Ui.SEMI, 0xFFD3CEC5, Paint.Align.LEFT, 0.55f);
            // The model line starts 20 units after the measured brand text.
            float brand = ui.measure("RADIO DECK", 15, Ui.SEMI, 0.55f);
            ui.engraved(cc, "RD-77  ·  STEREO CASSETTE DECK", 48 * s + brand + 20 * s, 47 * s, 9, Ui.REG, 0xFF8C8882, Paint.Align.LEFT, 0.38f);
            ui.engraved(cc, "MASTER SERIES", w - 48 * s, 47 * s, 9, Ui.SEMI, 0xFF8C8882, Paint.Align.RIGHT, 0.5f);

            // the cassette door
            rect.set(BX * s, BY * s, (BX + BW) * s, (BY + BH) * s);
            p.setColor(0x80000000);
            cc.drawRoundRect(rect.left - 2 * s, rect.top - 1 * s, rect.right + 2 * s, rect.bottom + 4 * s, 16 * s, 16 * s, p);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                new int[]{0xFF3A3B3F, 0xFF2A2B2E, 0xFF1D1E21}, new float[]{0, 0.3f, 1}, Shader.TileMode.CLAMP));
            cc.drawRoundRect(rect, 14 * s, 14 * s, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.2f * s);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, rect.top, 0, rect.bottom, 0x5EFFFFFF, 0x10FFFFFF, Shader.TileMode.CLAMP));
            cc.drawRoundRect(rect, 14 * s, 14 * s, p);
            p.setShader(null);
            // inner window frame
            RectF inner = new RectF(rect);
            inner.inset(DOOR * s, DOOR * s);
            p.setStrokeWidth(2f * s);
            p.setColor(0xCC000000);
            cc.drawRoundRect(inner, 8 * s, 8 * s, p);
            p.setStrokeWidth(1 * s);
            p.setColor(0x24FFFFFF);
            RectF halo = new RectF(inner);
            halo.inset(-1.6f * s, -1.6f * s);
            cc.drawRoundRect(halo, 9 * s, 9 * s, p);
            p.setStyle(Paint.Style.FILL);

            ui.glyph(cc, Ui.G_EJECT, 876 * s, 638 * s, 5 * s, 0xFF8C8882);
            ui.engraved(cc, "EJECT", 940 * s, 642 * s, 9, Ui.SEMI, 0xFF8C8882, Paint.Align.RIGHT, 0.45f);
            ui.engraved(cc, "DIRECT LOAD  ·  DOLBY B NR  ·  HX PRO", 60 * s, 642 * s, 9, Ui.REG, 0xFF6E6A65, Paint.Align.LEFT, 0.4f);

            // the two meter faces; the needles are drawn live
            meterL.bakeFace(cc, s, MX * s, MY * s);
            // The right meter face sits one meter width plus MGAP to the right of the left one:
            // 150 + 249.6 + 26 = 425.6.
            meterR.bakeFace(cc, s, 425.59998f * s, MY * s);
            ui.engraved(cc, "LEVEL  dB", 412.59998f * s, 867 * s, 8.5f, Ui.SEMI, 0xFF77736D, Paint.Align.CENTER, 0.45f);

            // the tape counter window and its switch legends
            ui.engraved(cc, "TAPE COUNTER", CCX * s, 658 * s, 8.5f, Ui.SEMI, 0xFF8C8882, Paint.Align.LEFT, 0.45f);
            rect.set(CCX * s, CCY * s, 1001.19995f * s, 742 * s);
            p.setColor(0xFF070707);
            cc.drawRoundRect(rect, 8 * s, 8 * s, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1 * s);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, rect.top, 0, rect.bottom, 0x66000000, 0x22FFFFFF, Shader.TileMode.CLAMP));
            cc.drawRoundRect(rect, 8 * s, 8 * s, p);
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            String[] keys = {"DOLBY B", "TYPE II", "MPX"};
            for (int i = 0; i < 3; i++)
                ui.engraved(cc, keys[i], 1031.2f * s, (i * 24 + 680) * s, 8.5f, Ui.SEMI, 0xFF8C8882, Paint.Align.LEFT, 0.42f);
            ui.engraved(cc, "POWER", 940 * s, 860 * s, 8.5f, Ui.SEMI, 0xFFB5B0A8, Paint.Align.RIGHT, 0.45f);
        }

        /**
         * Draws a small lamp. When on, a 13-unit radial glow sits under a bright core with a
         * highlight; when off, there is a dark core with a faint highlight. ledOn is centered on
         * its own origin, hence the translate.
         */
        private void led(Canvas cc, float cx, float cy, boolean on) {
            float s = scale;
            if (on) {
                cc.save();
                cc.translate(cx, cy);
                fill.setColor(0xFF000000);
                fill.setShader(ledOn);
                cc.drawCircle(0, 0, 13 * s, fill);
                fill.setShader(null);
                cc.restore();
            }
            fill.setColor(on ? 0xFFFFC27A : 0xFF2E2A26);
            cc.drawCircle(cx, cy, 3 * s, fill);
            fill.setColor(on ? 0xFFFFF0D8 : 0x22FFFFFF);
            cc.drawCircle(cx - 0.8f * s, cy - 0.8f * s, 1 * s, fill);
        }

        // --------------------------------------------------------- live parts

        // three rolling drums; the ones drum rolls over during the last 18
        // percent of each count and carries into the tens and hundreds
        private void counterDigits(Canvas cc, float x, float y, float value) {
            // Example: 129.9 gives ones 9.9 and frac 0.9, so roll = ease(0.08/0.18) and onesPos
            // runs past 9. The excess becomes carry, which moves the tens drum from 2 toward 3 by
            // the same amount. The hundreds take the carry only when tens is 9, as at 199.9.
            float s = scale;
            float ones = value % 10f;
            float frac = ones - (float) Math.floor(ones);
            float roll = frac > 0.82f ? Ui.ease((frac - 0.82f) / 0.18f) : 0f;
            float onesPos = (float) Math.floor(ones) + roll;
            digitPos[2] = onesPos;
            float carry = onesPos > 9 ? onesPos - 9 : 0f;
            int tens = (int) (value / 10f) % 10;
            digitPos[1] = tens + carry;
            digitPos[0] = (int) (value / 100f) % 10 + (tens != 9 ? 0f : carry);
            for (int i = 0; i < 3; i++) {
                float dx = x + i * 47 * s;
                cc.save();
                cc.translate(dx, y);
                rect.set(0, 0, 43 * s, 46 * s);
                fill.setColor(0xFF121212);
                cc.drawRect(rect, fill);
                cc.clipRect(rect);
                // Each drum draws its digit plus the next digit one slot lower, both raised by the
                // fraction, so 3.25 shows the 3 a quarter slot up with the 4 rising in. The drum
                // gradient darkens the top and bottom.
                int digit = (int) Math.floor(digitPos[i]) % 10;
                float sub = digitPos[i] - (float) Math.floor(digitPos[i]);
                float slot = 40 * s;   // one numeral slot
                ui.text(cc, Ui.num(digit), rect.centerX(), 33 * s - sub * slot, 26,
                    Ui.REG, 0xFFECE7DD, Paint.Align.CENTER, 0);
                ui.text(cc, Ui.num((digit + 1) % 10), rect.centerX(), (1 - sub) * slot + 33 * s, 26,
                    Ui.REG, 0xFFECE7DD, Paint.Align.CENTER, 0);
                fill.setColor(0xFF000000);
                fill.setShader(drum);
                cc.drawRect(rect, fill);
                fill.setShader(null);
                cc.restore();
            }
            fill.setColor(0x26FFFFFF);
            cc.drawRect(x - 2 * s, 22.5f * s + y, x + 139 * s, y + 23.2f * s, fill);
        }

        /**
         * Paints the deck bitmap, plus a warm spill while a station is loaded, then the bay
         * clipped to its window. Inside the clip come the glow (at 55 percent with no station),
         * the cassette or cassettes for the current swap stage, and the door glass layers over
         * them. Meters, counter and lamps are drawn on top, outside the clip.
         */
        private void drawDeck(Canvas cc, long now, Radio radio, float radL, float radR, boolean spinning,
                              Runnable redraw) {
            float s = scale;
            cc.drawBitmap(deckBmp, 0, 0, bmp);

            if (radio.playing != null) {
                fill.setColor(0xFF000000);
                fill.setShader(baySpill);
                cc.drawRect(-60 * s, -24 * s, 1060 * s, 704 * s, fill);
                fill.setShader(null);
            }

            // the bay and the cassette inside it
            win.set(77 * s, 83 * s, 923 * s, 597 * s);
            // The window is the door rectangle BX, BY, BW, BH inset by DOOR on every side: 60+17 =
            // 77, 66+17 = 83, 940-17 = 923 and 614-17 = 597.
            cc.save();
            path.reset();
            path.addRoundRect(win, 8 * s, 8 * s, Path.Direction.CW);
            cc.clipPath(path);
            fill.setColor(0xFF0D0B09);
            cc.drawRect(win, fill);
            // glow scales the bay light to 55 percent with nothing loaded and also sets the alpha
            // of the thin line along the window top.
            float glow = radio.playing == null ? 0.55f : 1f;
            fill.setColor(0xFF000000);
            fill.setShader(bayGlow);
            fill.setAlpha((int) (255 * glow));
            cc.drawRect(win, fill);
            fill.setColor(0xFF000000);
            fill.setShader(bayFloor);
            cc.drawRect(win, fill);
            fill.setShader(null);
            fill.setAlpha(255);
            fill.setColor(Ui.alpha(0xFFFFC27A, glow * 0.22f));
            cc.drawRect(win.left + 30 * s, win.top + 4 * s, win.right - 30 * s, win.top + 6 * s, fill);

            // the old cassette lifts out, then the new one drops in with a
            // small bounce
            float t = (now - swapAt) / 1000f;
            Radio.Station leaving = this.leaving;
            // Swap timeline in seconds since swapAt. The outgoing cassette rises 535 units with
            // ease-in over 0.42 s. The new one waits above the window until 0.54 s if something
            // left, or starts at once otherwise, then falls 545 units over 0.7 s with ease-out.
            // After 72 percent of the fall it dips up to 5 units on a half sine. With neither
            // cassette the bay reads NO TAPE.
            if (leaving != null && t < 0.42f) {
                float drop = -Ui.easeIn(t / 0.42f) * 535.1428f;
                drawCassette(cc, CXO * s, (drop + CYO) * s, now, leaving, leavingLabel, radL, radR);
            } else if (inDeck != null) {
                float t2 = t - (leaving != null ? 0.53999996f : 0f);
                float drop = 0;
                if (t2 < 0) {
                    drop = -545.1428f;
                } else if (t2 < 0.7f) {
                    float u = t2 / 0.7f;
                    float fall = -(1 - Ui.easeOut(u)) * 545.1428f;
                    drop = u > 0.72f ? fall + (float) Math.sin((u - 0.72f) / 0.28f * Math.PI) * 5 : fall;
                }
                drawCassette(cc, CXO * s, (drop + CYO) * s, now, inDeck, labelBmp, radL, radR);
            } else {
                ui.text(cc, "NO TAPE", win.centerX(), 4 * s + win.centerY(), 11, Ui.SEMI, 0x66FFC27A, Paint.Align.CENTER, 0.6f);
            }

            // the door glass over it: smoke, edge shading, sheen
            fill.setColor(0xFF000000);
            fill.setShader(doorSmoke);
            cc.drawRect(win, fill);
            fill.setColor(0xFF000000);
            fill.setShader(doorEdge);
            cc.drawRect(win, fill);
            fill.setColor(0xFF000000);
            fill.setShader(doorSheen);
            cc.drawRect(win, fill);
            fill.setShader(null);
            cc.restore();
            fill.setColor(0x38FFFFFF);
            cc.drawRect(win.left + 14 * s, win.top + 1 * s, win.right - 14 * s, 2.2f * s + win.top, fill);

            // both meters
            meterL.draw(cc, s, MX * s, MY * s, false, 1f);
            meterR.draw(cc, s, 425.59998f * s, MY * s, false, 1f);

            // tape counter and the switch lamps
            counterDigits(cc, 719.19995f * s, 684 * s, counter);
            // Switch lamps beside the legends: the first is lit while spinning, the second is
            // always lit and the third is always dark.
            led(cc, 1015.19995f * s, 677 * s, spinning);
            led(cc, 1015.19995f * s, 701 * s, true);
            led(cc, 1015.19995f * s, 725 * s, false);

            // power lamp
            led(cc, 850 * s, 856 * s, radio.playing != null);
        }

        /**
         * Draws one cassette at ax, ay. In order it paints the shadow, the tape from each pack
         * around its guide and along the bottom, the packs and hubs, then the shell over them,
         * with its holes letting them show. The label follows if it exists and is not recycled,
         * then a fixed gloss and a moving glint.
         */
        private void drawCassette(Canvas cc, float ax, float ay, long now, Radio.Station station,
                                  Bitmap label, float radL, float radR) {
            cc.save();
            cc.translate(ax, ay);
            float s = scale;
            float hubY = HUB_Y * s;
            // Hub centers sit HUB_DX either side of the shell's middle: 370 ± 157.25 gives 212.75
            // and 527.25.
            float hubXL = (CW / 2 - HUB_DX) * s;
            float hubXR = (CW / 2 + HUB_DX) * s;

            // drop shadow under the shell
            fill.setColor(0x66000000);
            cc.drawRoundRect(4 * s, 10 * s, 744 * s, 477.14285f * s, 16 * s, 16 * s, fill);

            // tape running from each pack around its guide roller
            float guideY = 444.14285f * s;
            float guideL = 32 * s, guideR = 708 * s, guideRad = 7 * s;
            tapeLine(cc, hubXL, hubY, radL * s, guideL, guideY, guideRad, true);
            tapeLine(cc, hubXR, hubY, radR * s, guideR, guideY, guideRad, false);

            // the tape along the bottom edge, with the pressure pad
            float tapeY = guideY + guideRad;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.4f * s);
            paint.setColor(0xFF3B2414);
            cc.drawLine(guideL, tapeY, guideR, tapeY, paint);
            paint.setStrokeWidth(0.8f * s);
            paint.setColor(0x55A87850);
            cc.drawLine(guideL, tapeY - 0.8f * s, guideR, tapeY - 0.8f * s, paint);
            paint.setStyle(Paint.Style.FILL);
            fill.setColor(0xFFB8A27A);
            cc.drawRect(361 * s, tapeY - 7 * s, 379 * s, tapeY - 1.2f * s, fill);
            fill.setColor(0xFF8F8C86);
            cc.drawRect(355 * s, tapeY - 10 * s, 385 * s, tapeY - 8 * s, fill);

            // guide rollers
            for (int i = 0; i < 2; i++) {
                float gx = i == 0 ? guideL : guideR;
                fill.setColor(0xFFE6E0D4);
                cc.drawCircle(gx, guideY, guideRad, fill);
                fill.setColor(0xFF8A8478);
                cc.drawCircle(gx, guideY, 2.6f * s, fill);
            }

            // the packs, then the hubs on top
            pack(cc, hubXL, hubY, radL, reelL);
            pack(cc, hubXR, hubY, radR, reelR);
            hub(cc, hubXL, hubY, reelL);
            hub(cc, hubXR, hubY, reelR);

            // shell, label and gloss
            cc.drawBitmap(shellBmp, 0, 0, bmp);
            if (label != null && !label.isRecycled())
                cc.drawBitmap(label, LBX * s, LBY * s, bmp);

            rect.set(0, 0, CW * s, CH * s);
            fill.setColor(0xFF000000);
            fill.setShader(glossStatic);
            cc.drawRoundRect(rect, 15 * s, 15 * s, fill);
            // a glint sweeping across every nine seconds
            float phase = now % 9000 / 9000f;
            // Over each nine-second cycle the glint gradient moves from x -260 to 1000, sweeping
            // fully across the 740-unit shell.
            matrix.setTranslate((phase * 1260 + -260) * s, 232.57143f * s);
            gloss.setLocalMatrix(matrix);
            fill.setColor(0xFF000000);
            fill.setShader(gloss);
            cc.drawRoundRect(rect, 15 * s, 15 * s, fill);
            fill.setShader(null);
            cc.restore();
        }

        // the tape from the tangent point on a pack to the outer side of its guide
        private void tapeLine(Canvas cc, float hx, float hy, float rad, float gx, float gy, float gr, boolean left) {
            // Finds where a line from the guide's outer side touches the pack. With d the distance
            // from the hub to that point and a its direction, the tangent point lies acos(rad/d)
            // to one side of a: added for the left reel, subtracted for the right. Capping rad/d
            // at 1 keeps acos defined if the point falls inside the pack.
            float tx = gx + (left ? -gr : gr);
            double dx = tx - hx;
            double dy = gy - hy;
            double d = Math.hypot(dx, dy);
            double a = Math.atan2(dy, dx);
            double off = Math.acos(Math.min(1.0, rad / d));
            double ang = left ? a + off : a - off;
            float px = (float) Math.cos(ang) * rad + hx, py = hy + (float) Math.sin(ang) * rad;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.4f * scale);
            paint.setColor(0xFF3B2414);
            cc.drawLine(px, py, tx, gy, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        private void pack(Canvas cc, float x, float y, float rad, float angle) {
            // Example: a pack radius of 100 gives k ≈ 0.591. The matrix centers the bitmap on the
            // origin, shrinks it, turns it with the reel and moves it to the hub.
            float k = rad / PACK_MAX;   // the full-pack bitmap shrunk to this radius
            float half = 171.14285f * scale;
            matrix.setTranslate(-half, -half);
            matrix.postScale(k, k);
            matrix.postRotate(angle);
            matrix.postTranslate(x, y);
            cc.drawBitmap(packBmp, matrix, bmp);
        }

        /**
         * The hub plate is not scaled, only rotated about its center and placed on the hub point,
         * over the pack drawn first.
         */
        private void hub(Canvas cc, float x, float y, float angle) {
            float half = 54.85714f * scale;
            matrix.setTranslate(-half, -half);
            matrix.postRotate(angle);
            matrix.postTranslate(x, y);
            cc.drawBitmap(hubBmp, matrix, bmp);
        }
    }
}
