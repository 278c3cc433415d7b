/*
 * Downloads an M3U channel playlist into a file cache that is reused for a day, parses it into Ch
 * records, and groups them into home-screen Section rows by country and category. Loading runs on
 * one background thread. Stream probes run on an eight-thread pool and write results into the
 * shared concurrent health map. The health results decide which channels channels() returns and,
 * through rank, their order, and save and flush batch them into SharedPreferences. Watch history
 * is a newline-separated URL list in the same preferences. Every change calls poke, which runs
 * onChange on whatever thread made the change, so updates made before onChange is set are not
 * reported.
 */
package ae.lormevo.worldtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Channel list, stream health checks and watch history. Changes are
 * reported through a single Runnable, onChange.
 */
public class Lib {

    /**
     * Mirrors of the same playlist. load tries them in order and stops at the first download that
     * succeeds.
     */
    static final String[] SOURCES = {
        "https://iptv-org.github.io/iptv/index.category.m3u",
        "https://raw.githubusercontent.com/iptv-org/iptv/gh-pages/index.category.m3u"
    };

    // Country codes and display names. Only countries listed here get a
    // section of their own.
    static final String[][] COUNTRY = {
        {"ae","UAE"}, {"in","India"}, {"sa","Saudi Arabia"}, {"gb","United Kingdom"},
        {"us","United States"}, {"qa","Qatar"}, {"kw","Kuwait"}, {"om","Oman"},
        {"bh","Bahrain"}, {"eg","Egypt"}, {"pk","Pakistan"}, {"ph","Philippines"},
        {"fr","France"}, {"de","Germany"}, {"it","Italy"}, {"es","Spain"},
        {"tr","Türkiye"}, {"ca","Canada"}, {"au","Australia"}, {"nz","New Zealand"},
        {"jp","Japan"}, {"kr","South Korea"}, {"cn","China"}, {"br","Brazil"},
        {"mx","Mexico"}, {"ar","Argentina"}, {"ru","Russia"}, {"nl","Netherlands"},
        {"pt","Portugal"}, {"lb","Lebanon"}, {"jo","Jordan"}, {"ma","Morocco"},
        {"za","South Africa"}, {"ng","Nigeria"}, {"bd","Bangladesh"}, {"lk","Sri Lanka"},
        {"np","Nepal"}, {"id","Indonesia"}, {"my","Malaysia"}, {"sg","Singapore"},
        {"th","Thailand"}, {"vn","Vietnam"}, {"gr","Greece"}, {"ie","Ireland"},
        {"se","Sweden"}, {"pl","Poland"}
    };
    /**
     * Maps each code to its display name and is filled once by the static block below.
     * buildSections uses a null lookup to leave out countries that are not listed.
     */
    static final Map<String, String> COUNTRY_NAME = new HashMap<String, String>();
    static {
        for (String[] c : COUNTRY) COUNTRY_NAME.put(c[0], c[1]);
    }

    /**
     * Category rows appear in this order, and only for group-title values that match one of these
     * strings exactly. Any other category gets no row.
     */
    static final String[] CATS = {
        "News", "Sports", "Movies", "Series", "Entertainment", "Kids",
        "Animation", "Music", "Documentary", "Comedy", "Cooking", "Travel",
        "Science", "Business", "Lifestyle", "Culture", "Classic", "Religious", "Weather"
    };

    /**
     * One playlist entry. q is the height parsed from a tag such as "(720p)" in the title, or 0
     * when there is none. referer and agent stay null unless the entry has EXTVLCOPT lines, and
     * open then uses the default User-Agent.
     */
    public static class Ch {
        String name = "", logo = "", cat = "", country = "", url = "";
        int q;
        boolean notLive;
        String referer, agent;
    }

    public static class Health {
        volatile int state; // 0 unknown, 1 checking, 2 alive, 3 dead
        /**
         * Probe time in milliseconds. It is 0 for entries created by markDead.
         */
        volatile int ms;
        /**
         * Time of the last result, used for the 6-hour expiry on load and the 3-hour recheck
         * interval in check. It stays 0 while a probe is running.
         */
        long at;
    }

    /**
     * One home-screen row. key says what it lists: "c:" plus a country code, "k:" plus a category,
     * or "recent". channels() splits the key after its first two characters.
     */
    public static class Section {
        String group, title, key;
        int count;
        Section(String g, String t, String k) { group = g; title = t; key = k; }
    }

    private final Context ctx;
    private final SharedPreferences prefs;
    /**
     * Runs playlist loading one task at a time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Runs up to eight stream probes at once.
     */
    private final ExecutorService checker = Executors.newFixedThreadPool(8);

    /**
     * load replaces the whole list rather than changing it in place, so a reader iterating it
     * keeps a consistent list.
     */
    public volatile List<Ch> all = new ArrayList<Ch>();
    /**
     * Guarded by its own monitor. Read it through sections(), which returns a copy.
     */
    public final List<Section> sections = new ArrayList<Section>();
    /**
     * Keyed by stream URL and shared between the probe threads and the callers, hence concurrent.
     */
    public final Map<String, Health> health = new ConcurrentHashMap<String, Health>();
    public volatile String status = "Loading channels…";
    public volatile boolean hdOnly = true;
    volatile Runnable onChange;

    public Lib(Context c) {
        ctx = c;
        prefs = c.getSharedPreferences("health", 0);
        hdOnly = prefs.getBoolean("hd", true);
        long now = System.currentTimeMillis();
        // Load stored health entries and drop the ones older than 6 hours
        // or unreadable.
        SharedPreferences.Editor ed = prefs.edit();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // Health entries are stored as "h:" plus the URL, with the value "state,ms,at". Other
            // keys such as "hd" and "recent" are skipped.
            if (!e.getKey().startsWith("h:")) continue;
            if (!(e.getValue() instanceof String)) { ed.remove(e.getKey()); continue; }
            String[] p = ((String) e.getValue()).split(",");
            long at;
            // A value with fewer than three fields throws here and is removed along with the
            // unparseable ones.
            try { at = Long.parseLong(p[2]); } catch (Exception x) { ed.remove(e.getKey()); continue; }
            if (now - at > 6 * 3600000L) { ed.remove(e.getKey()); continue; }
            Health h = new Health();
            h.state = Integer.parseInt(p[0]);
            h.ms = Integer.parseInt(p[1]);
            h.at = at;
            // Strip the "h:" prefix so the map is keyed by the bare URL, which is what channels
            // and rank look up.
            health.put(e.getKey().substring(2), h);
        }
        // All removals are committed in one asynchronous apply.
        ed.apply();
    }

    public void setHdOnly(boolean b) {
        hdOnly = b;
        prefs.edit().putBoolean("hd", b).apply();
        // Row counts are rebuilt on the calling thread because passes() depends on hdOnly. Lists
        // already returned by channels() keep their old filter.
        buildSections(all);
        poke();
    }

    public void load() {
        io.execute(new Runnable() {
            public void run() {
                File cache = new File(ctx.getFilesDir(), "index.m3u");
                try {
                    // A cache younger than 24 hours (86400000 ms) is reused, and an absent or
                    // older one triggers a download.
                    if (!cache.exists() || System.currentTimeMillis() - cache.lastModified() > 86400000L) {
                        status = "Downloading the channel list…";
                        poke();
                        Exception last = null;
                        for (String src : SOURCES) {
                            // Success clears last, so an earlier mirror's failure does not fail
                            // the whole load.
                            try { download(src, cache, Lib.this); last = null; break; }
                            catch (Exception x) { last = x; Log.w("WorldOfTV", "download " + src, x); }
                        }
                        // The last failure is rethrown only when every source failed.
                        if (last != null) throw last;
                    }
                } catch (Exception ex) {
                    // A failed download falls back to a stale cache if one exists. Only when there
                    // is no cache at all does loading stop with the offline status.
                    if (!cache.exists()) { status = "Offline · press OK to retry"; poke(); return; }
                }
                try {
                    // parse closes the stream once it reaches the end.
                    List<Ch> list = parse(new FileInputStream(cache));
                    // Published before buildSections, so rows built from the new list are looked
                    // up against it.
                    all = list;
                    buildSections(list);
                    status = "";
                } catch (Exception ex) {
                    Log.w("WorldOfTV", "parse", ex);
                    status = "Couldn’t read the channel list";
                }
                poke();
            }
        });
    }

    /**
     * Matches lowercase key="value" attributes of an #EXTINF line, such as group-title="News".
     */
    static final Pattern ATTR = Pattern.compile("([a-z-]+)=\"([^\"]*)\"");
    /**
     * Matches a 3- or 4-digit resolution tag such as "(1080p)" and captures 1080.
     */
    static final Pattern Q = Pattern.compile("\\((\\d{3,4})p\\)");

    static List<Ch> parse(InputStream in) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"), 65536);
        List<Ch> out = new ArrayList<Ch>(13000);
        // Dedupe by URL.
        java.util.HashMap<String, Boolean> seen = new java.util.HashMap<String, Boolean>();
        String line;
        Ch cur = null;
        // Each entry is an #EXTINF header, then optional #EXTVLCOPT lines, then the stream URL.
        // cur carries the entry across these lines and is reset to null after the URL, so stray
        // lines are ignored.
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                cur = new Ch();
                Matcher m = ATTR.matcher(line);
                String tvg = "";
                while (m.find()) {
                    String k = m.group(1), v = m.group(2);
                    if ("tvg-id".equals(k)) tvg = v;
                    else if ("tvg-logo".equals(k)) cur.logo = v;
                    else if ("group-title".equals(k)) cur.cat = v;
                }
                // The title starts after the last quote-comma pair, the comma after the final
                // quoted attribute. Without one it starts after the last comma, or at 0 when there
                // is no comma, since -1 + 1 is 0.
                int comma = line.lastIndexOf("\",");
                comma = comma >= 0 ? comma + 2 : line.lastIndexOf(',') + 1;
                String t = line.substring(comma);
                // Skip geo-blocked entries.
                if (t.contains("[Geo-blocked]")) { cur = null; continue; }
                cur.notLive = t.contains("[Not 24/7]");
                Matcher qm = Q.matcher(t);
                if (qm.find()) cur.q = Integer.parseInt(qm.group(1));
                // Example: "Test (1080p) [Not 24/7]" gives q 1080, notLive true and the name
                // "Test".
                cur.name = t.replaceAll("\\s*\\(\\d{3,4}p\\)", "")
                            .replaceAll("\\s*\\[[^\\]]*\\]", "").trim();
                // tvg-id is "SonyTV.qa@SD" or "ABCNews.us" — the country
                // code is the suffix before any @.
                int at = tvg.indexOf('@'); if (at > 0) tvg = tvg.substring(0, at);
                // "ABCNews.us" gives "us". A tvg-id with no dot, or with its dot first, gives an
                // empty country.
                int dot = tvg.lastIndexOf('.');
                cur.country = dot > 0 ? tvg.substring(dot + 1).toLowerCase(Locale.US) : "";
            } else if (line.startsWith("#EXTVLCOPT") && cur != null) {
                // The value is everything after the first '=' on the line.
                if (line.contains("http-referrer=")) cur.referer = line.substring(line.indexOf('=') + 1);
                if (line.contains("http-user-agent=")) cur.agent = line.substring(line.indexOf('=') + 1);
            } else if (line.length() > 0 && !line.startsWith("#") && cur != null) {
                cur.url = line;
                // URLs that do not start with http are dropped. A repeated URL is also dropped, so
                // the first entry for it keeps its attributes.
                if (!seen.containsKey(cur.url) && cur.url.startsWith("http")) {
                    out.add(cur); seen.put(cur.url, true);
                }
                cur = null;
            }
        }
        r.close();
        return out;
    }

    /**
     * With hdOnly on, channels with no parsed resolution (q 0) are hidden along with anything
     * below 720p.
     */
    private boolean passes(Ch c) { return !hdOnly || c.q >= 720; }

    /** Split the flat channel list into the home-screen rows. */
    void buildSections(List<Ch> list) {
        // Only channels that pass the HD filter are counted, so counts change with hdOnly.
        Map<String, Integer> byCountry = new HashMap<String, Integer>();
        Map<String, Integer> byCat = new HashMap<String, Integer>();
        for (Ch c : list) {
            if (!passes(c)) continue;
            Integer n = byCountry.get(c.country);
            byCountry.put(c.country, n == null ? 1 : n + 1);
            n = byCat.get(c.cat);
            byCat.put(c.cat, n == null ? 1 : n + 1);
        }
        ArrayList<Section> out = new ArrayList<Section>();
        // The two FOR YOU country rows are added even when their count is 0.
        for (String code : new String[]{"ae", "in"}) {
            Section s = new Section("FOR YOU", COUNTRY_NAME.get(code), "c:" + code);
            s.count = byCountry.containsKey(code) ? byCountry.get(code) : 0;
            out.add(s);
        }
        Section recent = new Section("FOR YOU", "Recently watched", "recent");
        // The count is the stored history length, without checking that those URLs are still in
        // the list.
        recent.count = recent().size();
        out.add(recent);
        for (String cat : CATS) {
            Integer n = byCat.get(cat);
            if (n == null || n == 0) continue;
            Section s = new Section("CATEGORIES", cat, "k:" + cat);
            s.count = n;
            out.add(s);
        }
        // The remaining countries are listed by channel count, largest first.
        ArrayList<Map.Entry<String, Integer>> cs = new ArrayList<Map.Entry<String, Integer>>(byCountry.entrySet());
        Collections.sort(cs, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue() - a.getValue();
            }
        });
        for (Map.Entry<String, Integer> e : cs) {
            String name = COUNTRY_NAME.get(e.getKey());
            // Unlisted codes, including the empty code, are skipped, and ae and in already have
            // rows above.
            if (name == null || "ae".equals(e.getKey()) || "in".equals(e.getKey())) continue;
            Section s = new Section("COUNTRIES", name, "c:" + e.getKey());
            s.count = e.getValue();
            out.add(s);
        }
        // Replace the list under the lock so sections() never sees it
        // half-rebuilt.
        synchronized (sections) { sections.clear(); sections.addAll(out); }
    }

    public List<Section> sections() {
        synchronized (sections) { return new ArrayList<Section>(sections); }
    }

    public List<Ch> channels(Section s) {
        ArrayList<Ch> out = new ArrayList<Ch>();
        // The recent row keeps history order, newest first, and skips the HD filter and the dead
        // check. URLs no longer in the list are dropped.
        if ("recent".equals(s.key)) {
            for (String url : recent())
                for (Ch c : all) if (c.url.equals(url)) { out.add(c); break; }
            return out;
        }
        // For example, key "c:ae" gives kind "c:" and val "ae".
        String kind = s.key.substring(0, 2), val = s.key.substring(2);
        for (Ch c : all) {
            if (!passes(c)) continue;
            if ("c:".equals(kind) && !val.equals(c.country)) continue;
            if ("k:".equals(kind) && !val.equals(c.cat)) continue;
            Health h = health.get(c.url);
            if (h != null && h.state == 3) continue; // hide channels known to be dead
            out.add(c);
        }
        // Sorted once at call time, so later health results change the order only on the next
        // call.
        Collections.sort(out, new Comparator<Ch>() {
            public int compare(Ch a, Ch b) { return rank(a) - rank(b); }
        });
        return out;
    }

    /** Lower = shown first. Checked working streams rank ahead of unchecked ones. */
    int rank(Ch c) {
        Health h = health.get(c.url);
        // Resolution bonus: -500 for 2160p and up, -200 for 1080p and up.
        int r = c.q >= 2160 ? -500 : (c.q >= 1080 ? -200 : 0);
        // A stream confirmed alive scores by probe time, capped at 4000 ms. For example, a 1080p
        // stream that answered in 800 ms scores 600.
        if (h != null && h.state == 2) return r + Math.min(h.ms, 4000) + (c.notLive ? 3000 : 0);
        // Unchecked, checking and dead streams score at least 19500, above any alive stream, which
        // scores at most 7000.
        return 20000 + (c.notLive ? 3000 : 0) + r;
    }

    /** Kick off background reachability checks for up to budget channels. */
    public void check(final List<Ch> list, int budget) {
        final long now = System.currentTimeMillis();
        int started = 0;
        for (final Ch c : list) {
            // budget counts only probes actually started. Skipped channels do not use it up.
            if (started >= budget) break;
            Health h = health.get(c.url);
            if (h != null) {
                // Skip channels already being probed and ones checked in the last 3 hours.
                if (h.state == 1) continue;
                if (now - h.at < 3 * 3600000L) continue;
            }
            // The placeholder goes into the map before the probe is queued, so a second check call
            // skips this URL.
            final Health nh = new Health();
            nh.state = 1;
            health.put(c.url, nh);
            started++;
            checker.execute(new Runnable() {
                public void run() {
                    long t = System.currentTimeMillis();
                    boolean live = false;
                    try {
                        // The 3500 ms timeout applies to the connect and to each read separately.
                        HttpURLConnection cn = open(c, c.url, 3500);
                        try {
                            if (cn.getResponseCode() < 400) {
                                byte[] b = new byte[512];
                                InputStream is = cn.getInputStream();
                                try {
                                    // Only the first read is inspected, at most 512 bytes.
                                    int got = is.read(b);
                                    String head = got > 0 ? new String(b, 0, got, "UTF-8") : "";
                                    // The stream counts as live if the head looks like an HLS
                                    // playlist, or if the URL looks like a DASH manifest or a
                                    // transport stream.
                                    live = head.contains("#EXTM3U") || head.contains("#EXT-X")
                                            || c.url.contains(".mpd") || c.url.endsWith(".ts");
                                } finally { is.close(); }
                            }
                        } finally { cn.disconnect(); }
                    } catch (Exception x) {
                        // a failure before the probe was read leaves live false
                    }
                    nh.ms = (int) (System.currentTimeMillis() - t);
                    // For example, a playlist that answers in 3200 ms is stored as dead.
                    if (live && nh.ms > 3000) live = false; // too slow counts as dead
                    nh.state = live ? 2 : 3;
                    nh.at = System.currentTimeMillis();
                    // Queued for storage. It reaches preferences only when 25 entries are pending
                    // or flush is called.
                    save(c.url, "" + nh.state + "," + nh.ms + "," + nh.at);
                    poke();
                }
            });
        }
    }

    /** Mark a channel as dead and store that. */
    public void markDead(Ch c) {
        // Stored with ms 0. It does not call poke.
        Health h = new Health();
        h.state = 3;
        h.at = System.currentTimeMillis();
        health.put(c.url, h);
        save(c.url, "3,0," + h.at);
    }

    /**
     * Health writes waiting to be batched, keyed by the full preference key. A later result for
     * the same URL replaces the earlier one.
     */
    private final HashMap<String, String> pending = new HashMap<String, String>();

    private void save(String url, String v) {
        synchronized (pending) {
            pending.put("h:" + url, v);
            // Below 25 entries the write is only queued. The 25th calls flush outside the lock,
            // and flush takes the lock again itself.
            if (pending.size() < 25) return;
        }
        flush();
    }

    public void flush() {
        // Write all pending health entries in one batch.
        SharedPreferences.Editor ed = prefs.edit();
        synchronized (pending) {
            // With nothing pending it returns without touching preferences.
            if (pending.isEmpty()) return;
            for (Map.Entry<String, String> e : pending.entrySet())
                ed.putString(e.getKey(), e.getValue());
            pending.clear();
        }
        // apply runs after the lock is released, because the editor already holds the values.
        ed.apply();
    }

    public List<String> recent() {
        String s = prefs.getString("recent", "");
        ArrayList<String> out = new ArrayList<String>();
        // URLs are stored each followed by a newline. Empty pieces are skipped, so a missing key
        // gives an empty list.
        for (String u : s.split("\n")) if (u.length() > 0) out.add(u);
        return out;
    }

    public void watched(Ch c) {
        List<String> r = recent();
        // Moving the URL to the front keeps each URL once. Watching B with history [A,B,C] gives
        // [B,A,C].
        r.remove(c.url);
        r.add(0, c.url);
        StringBuilder sb = new StringBuilder();
        // Only the 30 newest URLs are kept.
        for (int i = 0; i < Math.min(30, r.size()); i++) sb.append(r.get(i)).append('\n');
        prefs.edit().putString("recent", sb.toString()).apply();
    }

    /**
     * Builds the request without connecting. The first call that needs the response, such as
     * getResponseCode, sends it.
     */
    static HttpURLConnection open(Ch c, String url, int timeout) throws Exception {
        HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
        cn.setConnectTimeout(timeout);
        cn.setReadTimeout(timeout);
        cn.setInstanceFollowRedirects(true);
        cn.setRequestProperty("User-Agent",
            c.agent != null ? c.agent : "WorldOfTV/1.0 (Android TV)");
        if (c.referer != null) cn.setRequestProperty("Referer", c.referer);
        return cn;
    }

    /**
     * Overload without progress reporting.
     */
    static void download(String src, File out) throws Exception { download(src, out, null); }
    static void download(String src, File out, Lib w) throws Exception {
        HttpURLConnection cn = (HttpURLConnection) new URL(src).openConnection();
        cn.setConnectTimeout(15000);
        cn.setReadTimeout(60000);
        cn.setRequestProperty("User-Agent", "WorldOfTV/1.0 (Android TV)");
        long t = System.currentTimeMillis();
        // The download goes to a sibling .tmp file that is renamed only once complete, so a failed
        // download never replaces the existing cache.
        File tmp = new File(out.getPath() + ".tmp");
        try {
            if (cn.getResponseCode() >= 400) throw new Exception("HTTP " + cn.getResponseCode());
            InputStream in = cn.getInputStream();
            try {
                FileOutputStream fos = new FileOutputStream(tmp);
                try {
                    byte[] b = new byte[65536];
                    int n;
                    long got = 0, shown = 0;
                    while ((n = in.read(b)) > 0) {
                        fos.write(b, 0, n); got += n;
                        // Report progress every 256 KB.
                        if (w != null && got - shown > 256 * 1024) {
                            shown = got;
                            // Example: 3 MB received shows "3.0 MB", since 3145728 / 1048576 is
                            // 3.0.
                            w.status = String.format(Locale.US,
                                "Downloading the channel list… %.1f MB", got / 1048576f);
                            w.poke();
                        }
                    }
                } finally { fos.close(); }
            } finally { in.close(); }
            Log.i("WorldOfTV", "downloaded " + (tmp.length() / 1024) + " KB in "
                + (System.currentTimeMillis() - t) + " ms");
            // Anything under 100000 bytes counts as a failed download.
            if (tmp.length() < 100000) throw new Exception("short download " + tmp.length());
        } catch (Throwable e) {
            cn.disconnect();
            tmp.delete();
            throw e;
        }
        cn.disconnect();
        // Remove the old cache so the finished file can take its name.
        if (out.exists()) out.delete();
        if (!tmp.renameTo(out)) throw new Exception("rename");
    }

    /**
     * onChange is read once into a local, so a change to the field between the null check and the
     * run cannot cause a null call.
     */
    void poke() { Runnable r = onChange; if (r != null) r.run(); }

    /**
     * shutdownNow interrupts running work. Pending health entries are written only if flush is
     * called.
     */
    public void stop() { checker.shutdownNow(); io.shutdownNow(); }
}
