/*
 * Draws a four-tab phone interface over a shared channel library, painting everything on a canvas
 * through the PhoneUI helpers. Every frame, drawTab calls sync. When the library hands over a
 * different channel list object, sync rebuilds the URL map, lowercased names, sections,
 * favourites, recents, counts and search results. Tap handlers are registered as Runnables while
 * drawing. They change view state (query, favourites, the open section per tab, the HD filter) and
 * then invalidate. Favourites persist as newline-joined URLs in SharedPreferences. Playback gets a
 * queue with known-offline channels removed.
 */
package ae.lormevo.worldtv;

import ae.lormevo.mobile.PhoneUI;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Phone UI for World of TV, built on the same Lib as the TV: Home,
 * Browse, Search and Favourites. */
public class PhoneView extends PhoneUI {
    /**
     * Tab indices, in the same order as tabs(). They also index the four-slot open, openList and
     * saved arrays.
     */
    static final int HOME = 0, BROWSE = 1, SEARCH = 2, FAVS = 3;
    static final String APP = "World of TV";
    /**
     * Accent colour, passed to the base class and turned into translucent variants through
     * alpha(ACC, n).
     */
    static final int ACC = 0xFFF5A623;
    /**
     * Cap on search results. Once the cap is reached, the header reads "Top 300 matches" instead
     * of a count.
     */
    static final int MAX_RESULTS = 300;
    /**
     * Shown as pills while the query is empty. Tapping one replaces the whole query with that
     * text.
     */
    static final String[] SUGGEST = {"BBC", "CNN", "Al Jazeera", "Sky", "MBC",
        "NDTV", "Euronews", "France 24", "DW", "Bloomberg"};
    // Letter and digit keys; each one types its own text into the query.
    static final String[] ABC, DIG = {"1", "2", "3", "4", "5", "6", "7", "8",
        "9", "0", "&", "-", "+", "."};

    static {
        // Filled in the static block: 'A' + i gives the single letters "A" through "Z".
        ABC = new String[26];
        for (int i = 0; i < 26; i++) ABC[i] = String.valueOf((char) ('A' + i));
    }

    private final Lib lib;
    private final SharedPreferences prefs;
    /**
     * Rebuilt only inside sync. It resolves stored favourite and recent URLs to channel objects.
     * If two channels share a URL, the later one in the list wins.
     */
    private final HashMap<String, Lib.Ch> byUrl = new HashMap<>();
    // Lowercased names in the same order as allRef: substring search must
    // not call toLowerCase per name per keystroke.
    private String[] lower = {};
    /**
     * The lib.all list seen at the last sync, compared by reference. It stays null until the first
     * frame is drawn.
     */
    private List<Lib.Ch> allRef;
    private List<Lib.Section> secs = new ArrayList<>();
    /**
     * Favourite URLs, newest first. favSet mirrors it for fast contains checks. URLs missing from
     * the current list stay stored here but are left out of favs.
     */
    private final ArrayList<String> favUrls = new ArrayList<>();
    private final HashSet<String> favSet = new HashSet<>();
    private final ArrayList<Lib.Ch> favs = new ArrayList<>();
    /**
     * Channels resolved from lib.recent() through byUrl. Unknown URLs are dropped.
     */
    private final ArrayList<Lib.Ch> recents = new ArrayList<>();
    private final ArrayList<Lib.Ch> results = new ArrayList<>();

    /**
     * Browse tab toggle: false shows categories, true shows countries.
     */
    private boolean countries;
    private String rootSub = "Free live channels", detailSub;
    /**
     * Set by counts(). heroNum is drawn in large type and heroLine under it on the welcome card.
     */
    private String heroNum = "", heroLine = "";
    // A section opens inside its own tab. Each tab keeps its detail page
    // and its scroll position, so back returns to where the tab was.
    private final Lib.Section[] open = new Lib.Section[4];
    /**
     * Each slot holds a copy of the section's channels taken when the section was opened or
     * reopened. Drawing and playback then work on a stable list.
     */
    private final ArrayList<Lib.Ch>[] openList = new ArrayList[4];
    /**
     * Root scroll offset per tab, saved on entering a detail page and restored by back().
     */
    private final float[] saved = new float[4];
    /**
     * Reads the inherited current tab, so each tab has its own detail state.
     */
    private boolean detail() { return open[tab] != null; }

    /**
     * Raw typed text. Search trims and lowercases a copy, so trailing spaces never change the
     * results.
     */
    private final StringBuilder query = new StringBuilder();
    /**
     * The keyboard starts open. digits switches the key set and the key runnables between ABC and
     * DIG.
     */
    private boolean kbOpen = true, digits;

    /**
     * Built once in the constructor, so drawing the keyboard every frame reuses the same runnables
     * instead of allocating new ones.
     */
    private final Runnable[] abcRun = new Runnable[ABC.length];
    private final Runnable[] digRun = new Runnable[DIG.length];
    /**
     * Each key appends its text only while the query is under 40 characters. Presses past that are
     * ignored. Every accepted key re-runs the search.
     */
    private Runnable typer(final String s) {
        return new Runnable() { @Override public void run() {
            if (query.length() < 40) { query.append(s); runSearch(); }
        } };
    }
    /**
     * Switching key sets also changes kbHeight, because digits need fewer rows than letters.
     */
    private final Runnable modeRun = new Runnable() { @Override public void run() {
        digits = !digits; invalidate(); } };
    private final Runnable spaceRun = new Runnable() { @Override public void run() {
        // At most one space in a row, the way keyboards behave.
        if (query.length() > 0 && query.charAt(query.length() - 1) != ' ') {
            query.append(' '); runSearch(); } } };
    /**
     * Removes only the last character. A trailing space may be left behind, which runSearch trims
     * away.
     */
    private final Runnable delRun = new Runnable() { @Override public void run() {
        if (query.length() > 0) { query.setLength(query.length() - 1); runSearch(); } } };
    private final Runnable doneRun = new Runnable() { @Override public void run() {
        kbOpen = false; invalidate(); } };
    /**
     * Empties the query and reopens the keyboard. The repaint comes from runSearch.
     */
    private final Runnable clearRun = new Runnable() { @Override public void run() {
        query.setLength(0); runSearch(); kbOpen = true; } };
    // Tapping the field opens the keyboard, tapping again closes it.
    private final Runnable fieldRun = new Runnable() { @Override public void run() {
        kbOpen = !kbOpen; invalidate(); } };

    // The filled star glyph, built once and filled when needed.
    private final Path star = new Path();

    /**
     * Favourites are stored newline-joined, with a trailing newline. Splitting yields empty
     * pieces, which the length check skips. favSet.add returning false drops duplicates.
     */
    public PhoneView(Context context, Lib lib) {
        super(context, APP, ACC);
        this.lib = lib;
        prefs = context.getSharedPreferences("worldtv_phone", Context.MODE_PRIVATE);
        for (String u : prefs.getString("fav", "").split("\n"))
            if (u.length() > 0 && favSet.add(u)) favUrls.add(u);
        Img.target = this;
        // One typer per key, index-aligned with ABC and DIG, so keyboard() can pair keys[i] with
        // runs[i].
        for (int i = 0; i < ABC.length; i++) abcRun[i] = typer(ABC[i]);
        for (int i = 0; i < DIG.length; i++) digRun[i] = typer(DIG[i]);
        // Five-point star, outer radius 10 and inner 4.2, centred at
        // (12, 12.6) in a 24-unit box.
        for (int i = 0; i < 10; i++) {
            // Ten vertices, pi/5 apart, alternating outer and inner radius, starting at pi/2. For
            // i = 0 this gives x = 12 - 10·cos(pi/2) = 12 and y = 12.6 - 10 = 2.6, which is the
            // top point.
            double a = Math.PI * i / 5.0 + Math.PI / 2;
            float r = i % 2 == 0 ? 10f : 4.2f;
            float x = 12 - (float) (r * Math.cos(a)), y = 12.6f - (float) (r * Math.sin(a));
            if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
        }
        star.close();
    }

    /**
     * Re-reads sections and recents, and rebuilds every open tab's list against them. It does not
     * touch byUrl or the lowercased names; only sync rebuilds those, when the list object itself
     * changes.
     */
    public void refresh() {
        // Before the first load lands there is nothing to resolve; sync()
        // builds the lists once allRef is set.
        if (allRef == null || allRef.isEmpty()) { invalidate(); return; }
        secs = lib.sections();
        resolveRecents();
        for (int i = 0; i < 4; i++) if (open[i] != null) reopen(i);
        invalidate();
    }

    // One pass for the lookup map and the lowered names. Re-run only when
    // the list actually changed, so keystrokes never rebuild it.
    private void sync() {
        List<Lib.Ch> cur = lib.all;
        // A reference comparison. A new list object triggers the full rebuild. Changes made inside
        // the same list are not seen here.
        if (cur != allRef) {
            allRef = cur;
            byUrl.clear();
            lower = new String[cur.size()];
            for (int i = 0; i < cur.size(); i++) {
                Lib.Ch c = cur.get(i);
                byUrl.put(c.url, c);
                lower[i] = c.name.toLowerCase(Locale.US);
            }
            secs = lib.sections();
            resolveFavs();
            resolveRecents();
            counts();
            runSearch();
            for (int i = 0; i < 4; i++) if (open[i] != null) reopen(i);
        } else if (secs.isEmpty() && !cur.isEmpty()) {
            secs = lib.sections();
            counts();
        }
    }

    /**
     * n counts channels that pass the HD filter (720 and above when hdOnly). cs counts country
     * sections that have channels. Example: n = 12345, cs = 80, HD on gives heroNum "12,345",
     * heroLine "free live channels from 80 countries, in HD" and rootSub "12,345 channels · HD and
     * above".
     */
    private void counts() {
        int n = 0, cs = 0;
        if (allRef != null) for (Lib.Ch c : allRef)
            if (!lib.hdOnly || c.q >= 720) n++;
        for (Lib.Section s : secs) if (s.key.startsWith("c:") && s.count > 0) cs++;
        // Two pieces so the card can write the number in large type and
        // run the rest small.
        heroNum = String.format(Locale.US, "%,d", n);
        heroLine = "free live channels" + (cs > 0 ? " from " + cs + " countries" : "")
            + (lib.hdOnly ? ", in HD" : "");
        rootSub = n > 0 ? heroNum + " channels" + (lib.hdOnly ? " \u00b7 HD and above" : "")
            : "Free live channels";
    }

    private void resolveFavs() { favs.clear(); for (String u : favUrls) {
        Lib.Ch c = byUrl.get(u); if (c != null) favs.add(c); } }
    private void resolveRecents() { recents.clear(); for (String u : lib.recent()) {
        Lib.Ch c = byUrl.get(u); if (c != null) recents.add(c); } }

    /**
     * Example: query "bb" against "BBC One" and "Abbey TV". The first name matches at index 0 and
     * goes into results. The second matches at index 1 and goes into later, so it ranks after. The
     * loop stops at the shorter of all and lower, so a list that grew since sync never reads past
     * lower. Truncation keeps the first 300 in that ranked order.
     */
    private void runSearch() {
        results.clear();
        String q = query.toString().trim().toLowerCase(Locale.US);
        List<Lib.Ch> all = allRef;
        if (q.length() > 0 && all != null) {
            // Prefix matches rank above contains matches. Known offline
            // names are skipped so a search never starts on a dead card.
            ArrayList<Lib.Ch> later = new ArrayList<>();
            for (int i = 0; i < all.size() && i < lower.length; i++) {
                Lib.Ch c = all.get(i);
                if (lib.hdOnly && c.q < 720) continue;
                Lib.Health h = lib.health.get(c.url);
                if (h != null && h.state == 3) continue;
                int idx = lower[i].indexOf(q);
                if (idx == 0) results.add(c);
                else if (idx > 0) later.add(c);
            }
            results.addAll(later);
            while (results.size() > MAX_RESULTS) results.remove(results.size() - 1);
        }
        // Clearing checkList makes the next channels() call re-check the visible rows of the new
        // results.
        checkList = null;
        invalidate();
    }

    /**
     * New favourites go to the front. The whole list is rewritten as newline-joined URLs in the
     * format the constructor reads back. apply() writes in the background.
     */
    private void toggleFav(Lib.Ch c) {
        if (favSet.remove(c.url)) { favUrls.remove(c.url); toast("Removed from favourites"); }
        else { favSet.add(c.url); favUrls.add(0, c.url); toast("Added to favourites"); }
        StringBuilder sb = new StringBuilder();
        for (String u : favUrls) sb.append(u).append('\n');
        prefs.edit().putString("fav", sb.toString()).apply();
        resolveFavs();
        invalidate();
    }

    // Dead channels are left out of the queue so next never lands on a
    // channel that is already known to be offline.
    private void play(List<Lib.Ch> where, int i) {
        Lib.Ch c = where.get(i);
        ArrayList<Lib.Ch> queue = new ArrayList<>(where.size());
        int start = 0;
        for (Lib.Ch x : where) {
            Lib.Health h = lib.health.get(x.url);
            if (x == c) { start = queue.size(); queue.add(x); }
            else if (h == null || h.state != 3) queue.add(x);
        }
        MainActivity.launch(getContext(), queue, start);
    }

    private void openSection(Lib.Section sc) {
        if (sc == null) return;
        // Scroll is saved only when leaving the tab's root page. Opening another section from a
        // detail page keeps the original root position.
        int t = tab;
        // Remember where the user was before the page swaps away.
        if (open[t] == null) saved[t] = scrollY();
        open[t] = sc;
        openList[t] = new ArrayList<>(lib.channels(sc));
        // Checks health of the first 40 channels straight away, before any rows are drawn.
        lib.check(openList[t].subList(0, Math.min(40, openList[t].size())), 40);
        checkList = null;
        scrollTo(0);
    }

    /**
     * Swaps the stored section for the one with the same key in the fresh secs, so title and count
     * follow the new data. If no key matches, the old object is kept. Scroll position is left as
     * it is.
     */
    private void reopen(int t) {
        Lib.Section sc = open[t];
        // "recent" is not in secs, so it keeps its own section object.
        if (!"recent".equals(sc.key))
            for (Lib.Section x : secs) if (x.key.equals(sc.key)) { sc = x; break; }
        open[t] = sc;
        openList[t] = new ArrayList<>(lib.channels(sc));
        checkList = null;
    }

    /**
     * Returns null when no section has the key. Callers skip or ignore that case.
     */
    private Lib.Section section(String key) {
        for (Lib.Section s : secs) if (s.key.equals(key)) return s;
        return null;
    }

    /**
     * Closes a detail page first and restores the root scroll. On a narrow Search tab it then
     * closes the keyboard. Returning false leaves the back press to the caller.
     */
    @Override public boolean back() {
        if (detail()) {
            open[tab] = null; openList[tab] = null;
            title = APP; checkList = null;
            scrollTo(saved[tab]);
            return true;
        }
        if (tab == SEARCH && kbOpen && !wide()) { kbOpen = false; invalidate(); return true; }
        return false;
    }

    /**
     * Forces the next channels() call to re-check the newly shown tab's rows.
     */
    @Override protected void onTab(int i) { checkList = null; }
    @Override protected String[] tabs() { return new String[]{"Home", "Browse", "Search", "Favourites"}; }
    @Override protected String[] tabIcons() { return ICONS; }
    private static final String[] ICONS = {"home", "grid", "search", "star"};

    @Override protected String subtitle() { return detail() ? detailSub : rootSub; }
    /**
     * The label names the current quality mode. There is no toggle before channels load or on the
     * recently watched page.
     */
    @Override protected String action() {
        return allRef != null && !allRef.isEmpty() && !(detail() && "recent".equals(open[tab].key))
            ? (lib.hdOnly ? "HD only" : "All quality") : null;
    }
    /**
     * Rebuilds everything that depends on the HD filter: sections, counts, search results and open
     * sections. byUrl is reused because the channel list itself is unchanged.
     */
    @Override protected void onAction() {
        lib.setHdOnly(!lib.hdOnly);
        secs = lib.sections();
        counts();
        runSearch();
        for (int i = 0; i < 4; i++) if (open[i] != null) reopen(i);
        toast(lib.hdOnly ? "Showing HD and above" : "Showing all channels");
    }

    /**
     * Screens at least 600dp wide put the keyboard beside the results instead of docking it.
     */
    private boolean wide() { return getWidth() >= 600 * dp; }
    /**
     * More worked numbers: digits in seven columns take 2 rows, so 20 + 100 + 44 = 164dp. Letters
     * at the five-column minimum take 6 rows, so 20 + 300 + 44 = 364dp.
     */
    private float kbHeight() {
        // Columns are those keyboard() lays out in the docked width. With seven columns letters
        // give 4 rows and digits give 2. Each row is a 44dp key plus a 6dp gap, then come the 44dp
        // bottom row and 20dp of margin, so letters need 264dp there.
        int cols = keyCols(getWidth() - 24 * dp);
        int n = digits ? DIG.length : ABC.length;
        int rows = (n + cols - 1) / cols;
        return 20 * dp + rows * 50 * dp + 44 * dp;
    }
    // On a phone the keyboard is docked at the bottom of the Search tab
    // while it is open.
    @Override protected float dockHeight() {
        // No dock on other tabs, on a detail page, with the keyboard closed, before channels load,
        // or before the view has a width.
        if (tab != SEARCH || detail() || !kbOpen || allRef == null || allRef.isEmpty()
            || getWidth() == 0) return 0;
        if (wide()) return 0; // wide layout draws the keyboard beside the results
        return kbHeight();
    }
    @Override protected void drawDock(Canvas c, float top, float width) {
        // The width here matches the width kbHeight passes to keyCols, so the reserved height fits
        // the rows actually drawn.
        keyboard(c, 12 * dp, top + 10 * dp, width - 24 * dp, true);
    }
    // Between five and seven columns, as many as fit at about 40dp a key with 6dp gaps.
    private int keyCols(float width) {
        float gap = 6 * dp;
        return Math.max(5, Math.min(7, (int) ((width + gap) / (40 * dp + gap))));
    }
    /**
     * Keys stretch to fill the width. Example: 336dp with seven columns gives keys (336 - 36) / 7,
     * about 42.9dp wide. Returns the bottom edge of the bottom row.
     */
    private float keyboard(Canvas c, float l, float top, float width, boolean done) {
        String[] keys = digits ? DIG : ABC;
        Runnable[] runs = digits ? digRun : abcRun;
        float gap = 6 * dp, kh = 44 * dp;
        int cols = keyCols(width);
        float kw = (width - (cols - 1) * gap) / cols;
        int rows = (keys.length + cols - 1) / cols;
        for (int i = 0; i < keys.length; i++) {
            float x = l + (i % cols) * (kw + gap), y = top + (i / cols) * (kh + gap);
            key(c, keys[i], x, y, x + kw, y + kh, 0xFF191C23, 17 * dp, runs[i]);
        }
        // Bottom row: mode, space, delete and, when docked, done. Space
        // takes whatever width is left.
        float by = top + rows * (kh + gap);
        // The mode, delete and done keys share this width: 1.4 letter keys, but never under 64dp.
        float cw = Math.max(1.4f * kw, 64 * dp);
        key(c, digits ? "ABC" : "123", l, by, l + cw, by + kh, 0xFF22262F, 13 * dp, modeRun);
        float spLeft = l + cw + gap;
        // Delete, and Done when docked, are packed against the right edge. Space spans whatever
        // lies between the mode key and delete.
        float delLeft = l + width - (done ? 2 * (cw + gap) : cw + gap);
        key(c, "Space", spLeft, by, delLeft - gap, by + kh, 0xFF191C23, 13 * dp, spaceRun);
        key(c, "Delete", delLeft, by, delLeft + cw, by + kh, 0xFF22262F, 13 * dp, delRun);
        if (done) key(c, "Done", delLeft + cw + gap, by, delLeft + cw + gap + cw, by + kh,
            alpha(ACC, 51), 13 * dp, doneRun);
        return by + kh;
    }
    private void key(Canvas c, String s, float l, float top, float right, float bottom,
        int color, float size, Runnable r) {
        button(c, l, top, right, bottom, 10 * dp, color, r);
        // Offsetting the baseline by 0.36 of the text size puts the glyphs near the vertical
        // centre of the key.
        text(c, s, (l + right) / 2, (top + bottom) / 2 + size * 0.36f,
            size, M, 0xFFF5F1EA, Paint.Align.CENTER);
    }

    @Override protected float drawTab(Canvas c, int tab, float l, float y, float width) {
        // Called every frame. It stays cheap because sync only rebuilds when the list reference
        // changes.
        sync();
        title = detail() ? open[tab].title : APP;
        // Until channels exist, every tab shows the same status card.
        if (allRef == null || allRef.isEmpty()) return status(c, l, y, width);
        if (detail()) return drawDetail(c, tab, l, y, width);
        switch (tab) {
            case HOME: return drawHome(c, l, y, width);
            case BROWSE: return drawBrowse(c, l, y, width);
            case SEARCH: return drawSearch(c, l, y, width);
            case FAVS:
            default: return drawFavs(c, l, y, width);
        }
    }

    /**
     * err is chosen when the status text mentions "retry" or "Couldn". Any other non-empty text
     * counts as loading, and that text is shown as the sub line. Null or empty means nothing
     * loaded, shown as "No channels found". Only the error card is tappable.
     */
    private float status(Canvas c, float l, float y, float width) {
        String st = lib.status;
        boolean err = st != null && (st.contains("retry") || st.contains("Couldn"));
        boolean loading = !err && st != null && st.length() > 0;
        float cardY = y + 40 * dp, cardH = 200 * dp;
        // Retrying writes the loading text into lib.status, which is what
        // the next frame paints.
        button(c, l, cardY, l + width, cardY + cardH, 20 * dp, 0xFF111319,
            !err ? null : new Runnable() { @Override public void run() {
                lib.status = "Loading channels\u2026";
                lib.load();
                invalidate(); } });
        float cx = l + width / 2;
        fill.setColor(alpha(ACC, 31));
        c.drawCircle(cx, cardY + 56 * dp, 28 * dp, fill);
        icon(c, err ? "refresh" : "tv", cx, cardY + 56 * dp, 26 * dp, ACC);
        String heading = err ? (st.contains("Couldn") ? "Couldn\u2019t read the channel list" : "No connection")
            : loading ? "Loading channels" : "No channels found";
        String tap = err ? "Tap to try again" : loading ? st : "Try again later";
        text(c, ellip(heading, width - 32 * dp, 18 * dp, SB), cx, cardY + 124 * dp,
            18 * dp, SB, 0xFFF5F1EA, Paint.Align.CENTER);
        text(c, ellip(tap, width - 32 * dp, 13.5f * dp, R), cx, cardY + 150 * dp,
            13.5f * dp, R, err ? ACC : 0xFF9C958A, Paint.Align.CENTER);
        if (loading) text(c, "Free public streams from iptv-org", cx, cardY + 174 * dp,
            12 * dp, R, 0xFF5D5850, Paint.Align.CENTER);
        return cardY + cardH;
    }

    // ======================================================== Home
    private float drawHome(Canvas c, float l, float y, float width) {
        float end = recents.isEmpty() ? heroWelcome(c, l, y, width) : heroContinue(c, l, y, width);
        y = end + 24 * dp;
        if (!favs.isEmpty()) {
            y = head(c, "Favourites", l, y, width, "See all", new Runnable() {
                @Override public void run() { selectTab(FAVS); } });
            y = tiles(c, favs, l, y, width) + 20 * dp;
        }
        if (recents.size() > 1) {
            y = head(c, "Recently watched", l, y, width, "See all", new Runnable() {
                @Override public void run() { openSection(new Lib.Section("FOR YOU", "Recently watched", "recent")); } });
            y = channels(c, recents, l, y, width, 4, false) + 16 * dp;
        }
        ArrayList<Lib.Section> you = null;
        // For you holds only country sections in the "FOR YOU" group that have channels.
        for (Lib.Section s : secs) if ("FOR YOU".equals(s.group) && s.key.startsWith("c:") && s.count > 0) {
            if (you == null) you = new ArrayList<>(2);
            you.add(s);
        }
        if (you != null) {
            y = sectionGrid(c, you, l, head(c, "For you", l, y, width, null, null), width, 99) + 20 * dp;
        }
        ArrayList<Lib.Section> cats = group("CATEGORIES");
        if (!cats.isEmpty()) {
            // At most eight categories here, nine on wider screens; See all
            // opens the full list in Browse.
            y = sectionGrid(c, cats, l, head(c, "Categories", l, y, width, "See all", new Runnable() {
                @Override public void run() { countries = false; selectTab(BROWSE); } }),
                width, width >= 560 * dp ? 9 : 8);
        }
        return y;
    }

    private float heroContinue(Canvas c, float l, float y, float width) {
        float h = 124 * dp;
        heroCard(c, l, y, width, h, new Runnable() {
            // Plays the whole recents list from its first entry. The emptiness check covers
            // recents changing between drawing and the tap.
            @Override public void run() { if (!recents.isEmpty()) play(recents, 0); } });
        Lib.Ch ch = recents.get(0);
        float size = 76 * dp, left = l + 16 * dp, top = y + (h - size) / 2;
        card(c, left, top, left + size, top + size, 16 * dp, 0xFF22262F);
        logo(c, ch, left, top, size, size, 22 * dp);
        left += size + 14 * dp;
        // Leaves room on the right for the 48dp play badge and its margins.
        float right = l + width - 16 * dp - 48 * dp - 12 * dp;
        text(c, "Continue watching", left, y + 40 * dp, 12.5f * dp, M, 0xFFD8B26A, Paint.Align.LEFT);
        text(c, ellip(ch.name, right - left, 20 * dp, SB), left, y + 68 * dp,
            20 * dp, SB, 0xFFF5F1EA, Paint.Align.LEFT);
        text(c, ellip(meta(ch), right - left, 13 * dp, R), left, y + 90 * dp,
            13 * dp, R, 0xFF9C958A, Paint.Align.LEFT);
        // Play badge on the right of the card.
        float d = 48 * dp, cx = l + width - 16 * dp - d / 2, cy = y + h / 2;
        fill.setColor(ACC); c.drawCircle(cx, cy, d / 2, fill);
        icon(c, "play", cx + 1.5f * dp, cy, 20 * dp, 0xFF0A0A0A);
        return y + h;
    }

    /**
     * Offers pills for up to three category sections. A key that is not present is skipped. The
     * first pill that would overflow the card ends the row.
     */
    private float heroWelcome(Canvas c, float l, float y, float width) {
        float h = 176 * dp;
        heroCard(c, l, y, width, h, null);
        // Small label, then the number in large type, then a muted sub line.
        text(c, "Watch the world, live", l + 20 * dp, y + 36 * dp, 12.5f * dp, M, 0xFFD8B26A, Paint.Align.LEFT);
        text(c, heroNum, l + 20 * dp, y + 86 * dp, 46 * dp, SB, 0xFFF5F1EA, Paint.Align.LEFT);
        text(c, ellip(heroLine, width - 40 * dp, 14 * dp, R), l + 20 * dp, y + 112 * dp,
            14 * dp, R, 0xFF9C958A, Paint.Align.LEFT);
        float x = l + 20 * dp;
        float py = y + 128 * dp;
        for (String k : new String[]{"k:News", "k:Sports", "k:Movies"}) {
            Lib.Section s = section(k);
            if (s == null) continue;
            float w = textW(s.title, 13 * dp, M) + 28 * dp;
            if (x + w > l + width - 20 * dp) break;
            x += pill(c, s.title, x, py, false, new Runnable() {
                @Override public void run() { openSection(s); } }) + 8 * dp;
        }
        return y + h;
    }

    // The hero is a button; an accent wash and an outline are painted over
    // its body.
    private void heroCard(Canvas c, float l, float y, float width, float h, Runnable r) {
        float right = l + width, bottom = y + h;
        button(c, l, y, right, bottom, 22 * dp, 0xFF111319, r);
        // Accent wash fading out across the card, rebuilt when the width changes.
        if (heroShader == null || heroW != width) {
            heroW = width;
            heroShader = new LinearGradient(0, 0, width, 0,
                alpha(ACC, 46), alpha(ACC, 0), Shader.TileMode.CLAMP);
        }
        c.save();
        c.translate(l, y);
        fill.setColor(0xFFFFFFFF);
        fill.setShader(heroShader);
        rf.set(0, 0, width, h);
        c.drawRoundRect(rf, 22 * dp, 22 * dp, fill);
        fill.setShader(null);
        c.restore();
        stroke(c, l, y, right, bottom, 22 * dp, alpha(ACC, 38), 1 * dp);
    }
    private LinearGradient heroShader;
    private float heroW;

    /**
     * A single row of tiles, as many as fit with at least four. Example: 360dp gives (370 / 94) =
     * 3, raised to 4. Each tile is (360 - 30) / 4 = 82.5dp wide and 76dp tall, the height cap. The
     * name under a tile gets its own tap area.
     */
    private float tiles(Canvas c, final List<Lib.Ch> list, float l, float y, float width) {
        float gap = 10 * dp;
        int cols = Math.max(4, (int) ((width + gap) / (84 * dp + gap)));
        float w = (width - (cols - 1) * gap) / cols, h = Math.min(w, 76 * dp);
        for (int i = 0; i < Math.min(cols, list.size()); i++) {
            final Lib.Ch ch = list.get(i);
            final int k = i;
            float x = l + i * (w + gap), right = x + w, bottom = y + h;
            button(c, x, y, right, bottom, 16 * dp, 0xFF111319, new Runnable() {
                @Override public void run() { play(list, k); } });
            logo(c, ch, x, y, w, h, 18 * dp);
            text(c, ellip(ch.name, w, 12 * dp, M), x + w / 2, bottom + 18 * dp,
                12 * dp, M, 0xFF9C958A, Paint.Align.CENTER);
            tap(x, bottom, right, bottom + 26 * dp, new Runnable() {
                @Override public void run() { play(list, k); } });
        }
        return y + h + 26 * dp;
    }

    // ======================================================== Browse
    private float drawBrowse(Canvas c, float l, float y, float width) {
        float x = l;
        x += pill(c, "Categories", x, y, !countries, new Runnable() {
            @Override public void run() { if (countries) { countries = false; scrollTo(0); } } }) + 8 * dp;
        pill(c, "Countries", x, y, countries, new Runnable() {
            @Override public void run() { if (!countries) { countries = true; scrollTo(0); } } });
        y += 34 * dp + 18 * dp;
        // Countries are every "c:" section with channels. Categories come from the "CATEGORIES"
        // group.
        ArrayList<Lib.Section> list = countries ? new ArrayList<Lib.Section>() : group("CATEGORIES");
        if (countries) for (Lib.Section s : secs) if (s.key.startsWith("c:") && s.count > 0) list.add(s);
        if (list.isEmpty()) {
            text(c, lib.hdOnly ? "Nothing in HD here yet. Try \u201cAll quality\u201d." : "Nothing here yet.",
                l, y + 20 * dp, 14 * dp, R, 0xFF9C958A, Paint.Align.LEFT);
            return y + 40 * dp;
        }
        return sectionGrid(c, list, l, y, width, Integer.MAX_VALUE);
    }

    /**
     * Keeps only sections in the group that have at least one channel.
     */
    private ArrayList<Lib.Section> group(String g) {
        ArrayList<Lib.Section> out = new ArrayList<>();
        for (Lib.Section s : secs) if (g.equals(s.group) && s.count > 0) out.add(s);
        return out;
    }

    /**
     * Two, three or four columns by width. Height covers all n cards even though only visible ones
     * are drawn. Example: five cards in two columns make 3 rows, so 3 × 78 - 10 = 224dp.
     */
    private float sectionGrid(Canvas c, List<Lib.Section> list, float l, float y,
        float width, int max) {
        float gap = 10 * dp, th = 68 * dp;
        int cols = width >= 760 * dp ? 4 : width >= 520 * dp ? 3 : 2;
        float tw = (width - (cols - 1) * gap) / cols;
        int n = Math.min(max, list.size());
        int shown = (n + cols - 1) / cols;
        for (int i = 0; i < n; i++) {
            float x = l + (i % cols) * (tw + gap), ty = y + (i / cols) * (th + gap);
            // Only cards on screen are drawn.
            if (ty > cBottom || ty + th < cTop) continue;
            sectionCard(c, list.get(i), x, ty, x + tw, ty + th);
        }
        return y + shown * (th + gap) - (shown > 0 ? gap : 0);
    }

    private void sectionCard(Canvas c, final Lib.Section s, float l, float top, float right, float bottom) {
        button(c, l, top, right, bottom, 16 * dp, 0xFF111319, new Runnable() {
            @Override public void run() { openSection(s); } });
        float cy = (top + bottom) / 2;
        float bx = l + 14 * dp + 18 * dp;
        fill.setColor(alpha(ACC, 31));
        c.drawCircle(bx, cy, 18 * dp, fill);
        // Country cards show the key after "c:", uppercased: "c:fr" shows "FR". Other sections get
        // an icon from catIcon.
        if (s.key.startsWith("c:"))
            text(c, s.key.substring(2).toUpperCase(Locale.US), bx, cy + 4.5f * dp,
                12.5f * dp, SB, ACC, Paint.Align.CENTER);
        else icon(c, catIcon(s.title), bx, cy, 18 * dp, ACC);
        float x = bx + 18 * dp + 12 * dp, w = right - 10 * dp - x;
        text(c, ellip(s.title, w, 15 * dp, M), x, cy - 1 * dp, 15 * dp, M, 0xFFF5F1EA, Paint.Align.LEFT);
        text(c, s.count == 1 ? "1 channel" : s.count + " channels", x, cy + 17 * dp,
            12 * dp, R, 0xFF9C958A, Paint.Align.LEFT);
    }

    // Icon name for a category title; anything unknown gets the globe.
    static String catIcon(String title) {
        switch (title) {
            case "Documentary": case "Culture": return "book";
            case "Religious": return "moon";
            case "Movies": case "Series": case "Classic": return "tv";
            case "Sports": return "trophy";
            case "Travel": return "plane";
            case "Cooking": return "droplet";
            case "Weather": case "Animation": case "Kids": return "sun";
            case "Business": return "chart";
            case "Science": return "compass";
            case "News": return "news";
            case "Music": return "music";
            case "Entertainment": return "star";
            case "Lifestyle": case "Comedy": return "heart";
            default: return "globe";
        }
    }

    // ======================================================== Section
    private float drawDetail(Canvas c, final int tab, float l, float y, float width) {
        if (openList[tab] == null) openList[tab] = new ArrayList<>();
        final List<Lib.Ch> list = openList[tab];
        int live = 0, testing = 0;
        for (Lib.Ch ch : list) {
            Lib.Health h = lib.health.get(ch.url);
            if (h == null) continue;
            if (h.state == 2) live++;
            else if (h.state == 1) testing++;
        }
        detailSub = (list.size() == 1 ? "1 channel" : list.size() + " channels")
            + (live > 0 ? " \u00b7 " + live + " live" : "")
            + (testing > 0 ? " \u00b7 testing " + testing : "");
        if (list.isEmpty()) {
            float top = y + 24 * dp;
            card(c, l, top, l + width, top + 132 * dp, 20 * dp, 0xFF111319);
            float cx = l + width / 2;
            text(c, "No working channels here right now", cx, top + 52 * dp,
                15 * dp, M, 0xFFF5F1EA, Paint.Align.CENTER);
            // With the HD filter on, an empty section offers to turn the filter off, except on the
            // recently watched page.
            if (lib.hdOnly && !"recent".equals(open[tab].key))
                pill(c, "Show all quality", cx - (textW("Show all quality", 13 * dp, M) + 28 * dp) / 2,
                    top + 72 * dp, true, new Runnable() { @Override public void run() { onAction(); } });
            return top + 132 * dp;
        }
        return channels(c, list, l, y, width, Integer.MAX_VALUE, true);
    }

    // ======================================================== Search
    // Phone: field on top, keyboard docked at the bottom.
    // Wide screens: field and keyboard on the left, results on the right.
    private float drawSearch(Canvas c, float l, float y, float width) {
        // On wide screens the columns are drawn side by side. The returned bottom is the taller of
        // the two.
        if (wide()) {
            float gap = 20 * dp;
            float half = (width - gap) / 2;
            return Math.max(keyboard(c, l, field(c, l, y, half) + 12 * dp, half, false),
                searchBody(c, l + half + gap, y, width - half - gap));
        }
        return searchBody(c, l, field(c, l, y, width) + 16 * dp, width);
    }

    private float field(Canvas c, float l, float y, float width) {
        float h = 52 * dp;
        // On a phone the field is a button that opens and closes the
        // keyboard. On a wide screen the keyboard is always there, so
        // tapping does nothing. The accent ring shows only while the
        // keyboard is up.
        boolean phone = !wide();
        // With a null runnable the field still draws as a button but does nothing when tapped.
        button(c, l, y, l + width, y + h, 16 * dp, 0xFF191C23, phone ? fieldRun : null);
        if (kbOpen || !phone)
            stroke(c, l, y, l + width, y + h, 16 * dp, alpha(ACC, 102), 1.2f * dp);
        // Search icon, then the query or a placeholder.
        float cx = l + 26 * dp, cy = y + h / 2;
        icon(c, "search", cx, cy, 20 * dp, 0xFF9C958A);
        float left = l + 48 * dp, maxW = width - 48 * dp - 52 * dp;
        String q = query.toString();
        if (q.length() == 0)
            text(c, "Channel name", left, cy + 5.5f * dp, 16 * dp, R, 0xFF5D5850, Paint.Align.LEFT);
        else {
            // Keep the end of the query in view as it grows.
            while (q.length() > 1 && textW(q, 16 * dp, M) > maxW) q = q.substring(1);
            text(c, q, left, cy + 5.5f * dp, 16 * dp, M, 0xFFF5F1EA, Paint.Align.LEFT);
            left += textW(q, 16 * dp, M) + 2 * dp;
        }
        // Caret while the keyboard is up.
        if (kbOpen || !phone)
            card(c, left, cy - 11 * dp, left + 2 * dp, cy + 11 * dp, 1 * dp, ACC);
        // The clear button takes the right 52dp of the field. It gets a pressed circle while held.
        if (query.length() > 0) {
            float bx = l + width - 26 * dp;
            if (pressing(l + width - 52 * dp, y, l + width, y + h)) {
                fill.setColor(0xFF22262F);
                c.drawCircle(bx, cy, 18 * dp, fill);
            }
            icon(c, "close", bx, cy, 18 * dp, 0xFF9C958A);
            tap(l + width - 52 * dp, y, l + width, y + h, clearRun);
        }
        return y + h;
    }

    /**
     * The query is trimmed but not lowercased here, so the header repeats the text as typed.
     */
    private float searchBody(Canvas c, float l, float y, float width) {
        String q = query.toString().trim();
        if (q.length() == 0) {
            // Suggestions while the query is empty.
            text(c, "Popular searches", l, y + 16 * dp, 13 * dp, M, 0xFF9C958A, Paint.Align.LEFT);
            float x = l, py = y + 30 * dp;
            for (final String s : SUGGEST) {
                float w = textW(s, 13 * dp, M) + 28 * dp;
                // Wraps to a new row only when the pill is not already first on its row. A pill
                // wider than the column therefore stays put instead of looping.
                if (x > l && x + w > l + width) { x = l; py += 44 * dp; }
                x += pill(c, s, x, py, false, new Runnable() {
                    @Override public void run() { query.setLength(0); query.append(s); runSearch(); } }) + 8 * dp;
            }
            return py + 34 * dp;
        }
        // results.size() can only reach MAX_RESULTS through truncation, so ">=" means the cap was
        // hit.
        String n = results.isEmpty() ? "No channels match \u201c" + q + "\u201d"
            : results.size() >= MAX_RESULTS ? "Top " + MAX_RESULTS + " matches"
            : results.size() == 1 ? "1 channel" : results.size() + " channels";
        text(c, ellip(n, width, 13 * dp, M), l, y + 16 * dp, 13 * dp, M, 0xFF9C958A, Paint.Align.LEFT);
        float y2 = y + 30 * dp;
        if (results.isEmpty()) {
            if (lib.hdOnly) {
                pill(c, "Search all quality", l, y2, true, new Runnable() { @Override public void run() { onAction(); } });
                y2 += 34 * dp;
            }
            return y2;
        }
        return channels(c, results, l, y2, width, Integer.MAX_VALUE, true);
    }

    // ======================================================== Favourites
    private float drawFavs(Canvas c, float l, float y, float width) {
        // The empty state points the user to Browse, where favourites are added from channel rows.
        if (favs.isEmpty()) {
            float top = y + 24 * dp, h = 232 * dp, cx = l + width / 2;
            card(c, l, top, l + width, top + h, 20 * dp, 0xFF111319);
            fill.setColor(alpha(0xFFD8B26A, 31));
            c.drawCircle(cx, top + 56 * dp, 28 * dp, fill);
            starIcon(c, cx, top + 56 * dp, 26 * dp, true, 0xFFD8B26A);
            text(c, "No favourites yet", cx, top + 120 * dp, 18 * dp, SB, 0xFFF5F1EA, Paint.Align.CENTER);
            text(c, ellip("Tap the star on any channel to keep it here", width - 32 * dp, 13.5f * dp, R),
                cx, top + 146 * dp, 13.5f * dp, R, 0xFF9C958A, Paint.Align.CENTER);
            pill(c, "Browse channels", cx - (textW("Browse channels", 13 * dp, M) + 28 * dp) / 2,
                top + 172 * dp, true, new Runnable() { @Override public void run() { selectTab(BROWSE); } });
            return top + h;
        }
        text(c, favs.size() == 1 ? "1 saved channel" : favs.size() + " saved channels",
            l, y + 16 * dp, 13 * dp, M, 0xFF9C958A, Paint.Align.LEFT);
        return channels(c, favs, l, y + 30 * dp, width, Integer.MAX_VALUE, true);
    }

    // ======================================================== Channel rows
    private List<Lib.Ch> checkList;
    private int checkFrom = -1;
    // Rows go two columns wide on wide screens. Only rows on screen are
    // drawn, and the visible stretch plus a few rows ahead get checked.
    private float channels(Canvas c, List<Lib.Ch> list, float l, float y, float width,
        int max, boolean live) {
        // Only visible rows are drawn. Example: step 76, y = 100, cTop = 500 and cBottom = 1300
        // give first = 400 / 76 = 5 and stop = 1200 / 76 + 1 = 16. When cTop is above y the
        // quotient is negative and Math.max clamps it to 0.
        int count = Math.min(max, list.size());
        int cols = width >= 560 * dp ? 2 : 1;
        float gap = 10 * dp, h = 68 * dp, step = h + 8 * dp;
        float w = (width - (cols - 1) * gap) / cols;
        int rows = (count + cols - 1) / cols;
        int first = Math.max(0, (int) ((cTop - y) / step));
        int stop = Math.min(rows, (int) ((cBottom - y) / step) + 1);
        for (int row = first; row < stop; row++) for (int col = 0; col < cols; col++) {
            int i = row * cols + col;
            if (i < count) row(c, list, i, l + col * (w + gap), y + row * step, w, h);
        }
        if (live && count > 0) {
            // The start is clamped to count - 1 so subList gets a valid index. The end covers six
            // rows past stop, capped at count and never below the start.
            int f = Math.min(count - 1, first * cols);
            if (list != checkList || f != checkFrom) {
                checkList = list; checkFrom = f;
                lib.check(list.subList(f, Math.max(f, Math.min(count, (stop + 6) * cols))), 24);
            }
        }
        // Total height of all rows, not just the drawn ones, minus the trailing 8dp gap.
        return y + rows * step - (rows > 0 ? 8 * dp : 0);
    }

    /**
     * Tapping the row plays from index i within the given list. The star has its own target on the
     * right. Dot colours follow the health state: 2 green, 1 amber, 3 red, and any other state
     * shows no dot.
     */
    private void row(Canvas c, final List<Lib.Ch> list, final int i, float l, float y, float width, float h) {
        final Lib.Ch ch = list.get(i);
        Lib.Health health = lib.health.get(ch.url);
        boolean dead = health != null && health.state == 3;
        float right = l + width;
        button(c, l, y, right, y + h, 16 * dp, 0xFF111319, new Runnable() {
            @Override public void run() { play(list, i); } });
        float size = 48 * dp, left = l + 10 * dp, top = y + (h - size) / 2;
        card(c, left, top, left + size, top + size, 12 * dp, 0xFF22262F);
        logo(c, ch, left, top, size, size, 15 * dp);
        if (health != null) {
            int dot = health.state == 2 ? 0xFF3DCC97
                : health.state == 1 ? 0xFFD8B26A
                : health.state == 3 ? 0xFFFF5D5D : 0;
            if (dot != 0) {
                fill.setColor(0xFF111319); c.drawCircle(left + size - 3 * dp, top + 3 * dp, 5.5f * dp, fill);
                fill.setColor(dot); c.drawCircle(left + size - 3 * dp, top + 3 * dp, 3.5f * dp, fill);
            }
        }
        float x = left + size + 12 * dp;
        float starArea = 48 * dp, w = right - starArea - 2 * dp - x;
        text(c, ellip(ch.name, w, 15 * dp, M), x, y + h / 2 - 2 * dp,
            15 * dp, M, dead ? 0xFF9C958A : 0xFFF5F1EA, Paint.Align.LEFT);
        text(c, ellip(dead ? "Offline right now" : meta(ch), w, 12.5f * dp, R),
            x, y + h / 2 + 16 * dp, 12.5f * dp, R, dead ? 0xFFFF5D5D : 0xFF9C958A, Paint.Align.LEFT);
        // Star: its own press circle and target so it reads as its own
        // button, not one smeared across the whole row.
        final boolean fav = favSet.contains(ch.url);
        float sx = right - starArea - 2 * dp, sy = y, sr = sx + starArea;
        if (pressing(sx, sy, sr, y + h)) {
            fill.setColor(0xFF22262F);
            c.drawCircle(sx + starArea / 2, y + h / 2, 20 * dp, fill);
        }
        starIcon(c, sx + starArea / 2, y + h / 2, 20 * dp, fav, fav ? 0xFFD8B26A : 0xFF5D5850);
        // The star's tap area reaches 2dp past the row's right edge.
        tap(sx, sy, sr + 2 * dp, y + h, new Runnable() {
            @Override public void run() { toggleFav(ch); } });
    }

    /**
     * Joins quality, categories, country and a not-24/7 flag with middle dots, skipping empty
     * parts. Example: q = 1080, cat "News;Business", a country code "xx" missing from COUNTRY_NAME
     * gives "FHD · News, Business · XX".
     */
    private String meta(Lib.Ch ch) {
        String res = ch.q >= 2160 ? "4K" : ch.q >= 1080 ? "FHD" : ch.q >= 720 ? "HD" : "";
        String country = Lib.COUNTRY_NAME.get(ch.country);
        if (country == null) country = ch.country.toUpperCase(Locale.US);
        StringBuilder sb = new StringBuilder(48);
        if (res.length() > 0) sb.append(res);
        if (ch.cat.length() > 0 && !"Undefined".equals(ch.cat)) {
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(ch.cat.replace(";", ", "));
        }
        if (country.length() > 0) {
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(country);
        }
        if (ch.notLive) {
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append("Not 24/7");
        }
        return sb.toString();
    }

    // Channel logo fitted inside the tile with padding, or the channel's
    // initials while there is no bitmap.
    private final RectF logoRect = new RectF();

    /**
     * The padding is 14% of the shorter side on each side. The bitmap is scaled to fit with its
     * aspect ratio kept and then centred. Example: a 76×76 tile and a 200×100 bitmap give pad
     * 21.28, scale 54.72 / 200 = 0.2736, and a 54.72×27.36 draw.
     */
    private void logo(Canvas c, Lib.Ch ch, float l, float t, float w, float h, float ts) {
        Bitmap b = Img.get(ch.logo);
        if (b == null || b.getWidth() <= 0 || b.getHeight() <= 0) {
            text(c, TvView.initials(ch.name), l + w / 2, t + h / 2 + ts * 0.36f,
                ts, SB, 0xFF5D5850, Paint.Align.CENTER);
            return;
        }
        float pad = Math.min(w, h) * 0.14f * 2;
        float s = Math.min((w - pad) / b.getWidth(), (h - pad) / b.getHeight());
        float dw = b.getWidth() * s, dh = b.getHeight() * s;
        logoRect.set(l + (w - dw) / 2, t + (h - dh) / 2, l + (w + dw) / 2, t + (h + dh) / 2);
        p.setShader(null); p.setColor(0xFFFFFFFF);
        c.drawBitmap(b, null, logoRect, p);
    }

    // ======================================================== Shared bits
    private void starIcon(Canvas c, float cx, float cy, float size, boolean on, int color) {
        if (!on) { icon(c, "star", cx, cy, size, color); return; }
        float s = size / 24f;
        c.save();
        c.translate(cx - 12 * s, cy - 12 * s);
        c.scale(s, s);
        fill.setShader(null); fill.setColor(color); c.drawPath(star, fill);
        c.restore();
    }

    /**
     * The header is drawn without a runnable. The action's tap area is added by hand around the
     * action text at the right edge, slightly larger than the text.
     */
    private float head(Canvas c, String t, float l, float y, float width,
        String action, final Runnable r) {
        float next = header(c, t, l, y, width, action, null);
        if (action != null && r != null) {
            float w = textW(action, 13 * dp, M), right = l + width;
            tap(right - w - 20 * dp, y - 7 * dp, right + 8 * dp, y + 37 * dp, r);
        }
        return next;
    }

    /**
     * Returns the chip width so callers can lay pills out left to right.
     */
    private float pill(Canvas c, String t, float l, float y, boolean on, Runnable r) {
        float w = chip(c, t, l, y, on, null);
        // The tap area reaches a little past the chip on each side.
        if (r != null) tap(l - 2 * dp, y - 5 * dp, l + w + 2 * dp, y + 39 * dp, r);
        return w;
    }
}
