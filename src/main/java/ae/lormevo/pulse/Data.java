/*
 * Keeps the live state for a dashboard: market quotes, a share portfolio priced on two exchanges,
 * weather for fixed coordinates, and news stories grouped into desks. start() runs loop() on one
 * daemon thread, which calls markets() every minute, weather() every 15 minutes and news() every 8
 * minutes, writing into volatile fields and lists that other threads read. Each refresh ends in
 * poke(), which runs onChange on the thread that fetched. wantImage and wantQr queue lazy image
 * and QR downloads on a three-thread pool, and these also poke. Every HTTP call goes through
 * getBytes, which follows redirects by hand and caps the bytes read.
 */
package ae.lormevo.pulse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/** Network + state. Periodic fetches run in a loop on one daemon thread, images and QR codes on a small pool.
    Call poke() after any state change → onChange is notified. */
public class Data {

    /**
     * TAG labels every log line from this class; UA is sent as the User-Agent header on every
     * request made by getBytes.
     */
    static final String TAG = "Pulse", UA = "Mozilla/5.0 (Linux; Android 11; TV) PULSE-TV/1.0";

    /**
     * One market or portfolio price row; markets() writes it on the loop thread, and price stays
     * NaN until a fetch succeeds.
     */
    static class Quote {
        /**
         * digits is the number of decimals for display and prefix is the currency marker; both are
         * set only by q() or hold().
         */
        String sym, name, group; int digits = 2; String prefix = "";
        volatile double price = Double.NaN, prev = Double.NaN;
        /**
         * spark holds the day's closing prices with nulls dropped; markets() swaps in a new array
         * rather than editing it. at is the millis of the last update.
         */
        volatile float[] spark = new float[0]; volatile long at;
        /**
         * Percent change against the previous close, e.g. price 105 and prev 100 give 5.0; a
         * missing or non-positive prev yields 0.
         */
        double pct() { return prev > 0 ? 100 * ((price - prev) / prev) : 0; }
        boolean ok() { return !Double.isNaN(price); }
    }
    /**
     * A share position tracked under two exchange symbols, each with its own Quote filled by
     * markets().
     */
    static class Holding {
        String tick; int qty; double avg; Quote ns, bo; // same ticker on both exchanges → pick whichever quotes
        /**
         * Uses ns whenever it has a price; bo is used only when ns has none and bo does. With
         * neither priced, ns is returned, so ok() is false.
         */
        Quote q() { return ns.ok() || !bo.ok() ? ns : bo; }
        boolean ok() { return q().ok(); }
        double value() { return qty * q().price; }
        double invested() { return qty * avg; }
        double pnl() { return value() - invested(); }
        /**
         * Percent gain on cost; an average price of 0, as ACL is held, gives NaN instead of a
         * division by zero.
         */
        double pnlPct() { return avg > 0 ? pnl() / invested() * 100 : Double.NaN; }
        /**
         * Day change in money: 100 shares moving from 10 to 10.5 give 50; 0 when the previous
         * close is unknown.
         */
        double day() { Quote q = q(); return Double.isNaN(q.prev) ? 0 : qty * (q.price - q.prev); }
    }
    static class Story {
        String title = "", summary = "", link = "", source = "", image = "", desk = "";
        /**
         * lat and lon stay NaN until geo() runs. place is the matched name, or empty when the
         * desk's home was used.
         */
        long time; float lat = Float.NaN, lon = Float.NaN; String place = "";
        /**
         * img and qr are set from pool threads. Each Tried flag is set before its task is queued,
         * so repeat calls return early.
         */
        volatile Bitmap img, qr; volatile boolean imgTried, qrTried;
    }
    /**
     * A news section; news() merges and de-duplicates its feeds, caps the result, and replaces
     * stories under a lock on the list itself.
     */
    static class Desk {
        final String name; final String[][] feeds; // {name,url}
        /**
         * home is {lat, lon}, which geo() uses for stories that name no known place. war makes
         * news() keep only titles matching WAR.
         */
        final float[] home; boolean war;
        final ArrayList<Story> stories = new ArrayList<>();
        volatile long updated;
        Desk(String n, float[] h, String[]... f) { name = n; home = h; feeds = f; }
        /**
         * Returns this so the call can be chained onto the constructor in the desks table.
         */
        Desk warOnly() { war = true; return this; }
    }

    /**
     * quotes holds only rows added by q(). bySym indexes those and the holdings' quotes by symbol
     * so markets() can route each reply; a symbol put twice keeps the last Quote.
     */
    final ArrayList<Quote> quotes = new ArrayList<>();
    final ArrayList<Holding> holdings = new ArrayList<>();
    final HashMap<String, Quote> bySym = new HashMap<>();
    final Desk[] desks;
    /**
     * Merged headline list rebuilt by news(); like Desk.stories, it is swapped under a lock on
     * itself.
     */
    final ArrayList<Story> top = new ArrayList<>();
    /**
     * Filled by weather(): wcode is the service's numeric code and sunset is "HH:mm". marketsAt is
     * set after every markets() pass, even when all batches failed.
     */
    volatile double temp = Double.NaN; volatile int wcode; volatile String sunset = "";
    volatile long marketsAt;

    volatile boolean paused;           // background loop idles while true
    volatile Runnable onChange;        // notified on every state change
    /**
     * Image and QR downloads run on these workers, so they never hold up the refresh loop.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Keyed by final image URL; sizeOf counts decoded bytes, so the 36 MiB limit bounds pixel
     * memory, and the least recently used bitmaps are evicted first.
     */
    private final LruCache<String, Bitmap> imgCache = new LruCache<String, Bitmap>(36 * 1024 * 1024) {
        protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
    };
    /**
     * Cleared by stop(); loop() checks it once per pass.
     */
    private volatile boolean running = true;

    Data() {
        // ── markets (change these rows to add/remove) ─────────────
        q("^GSPC", "S&P 500", "INDICES", 2, ""); q("^IXIC", "NASDAQ", "INDICES", 2, "");
        q("^DJI", "DOW JONES", "INDICES", 2, ""); q("^NSEI", "NIFTY 50", "INDICES", 2, "");
        q("^BSESN", "SENSEX", "INDICES", 2, ""); q("^FTSE", "FTSE 100", "INDICES", 2, "");
        q("^N225", "NIKKEI 225", "INDICES", 2, "");
        // Each row is symbol, display name, group, decimals and prefix. markets() matches replies
        // by symbol, so a symbol the service does not know never gets a price.
        q("NVDA", "NVIDIA", "STOCKS", 2, "$"); q("AAPL", "APPLE", "STOCKS", 2, "$");
        q("MSFT", "MICROSOFT", "STOCKS", 2, "$"); q("TSLA", "TESLA", "STOCKS", 2, "$");
        q("AMZN", "AMAZON", "STOCKS", 2, "$"); q("GOOGL", "ALPHABET", "STOCKS", 2, "$");
        q("META", "META", "STOCKS", 2, "$"); q("RELIANCE.NS", "RELIANCE", "STOCKS", 2, "₹");
        q("TCS.NS", "TCS", "STOCKS", 2, "₹"); q("EMAAR.AE", "EMAAR", "STOCKS", 2, "AED ");
        q("GC=F", "GOLD /OZ", "COMMODITIES", 2, "$"); q("SI=F", "SILVER /OZ", "COMMODITIES", 2, "$");
        q("BZ=F", "BRENT", "COMMODITIES", 2, "$"); q("CL=F", "WTI CRUDE", "COMMODITIES", 2, "$");
        q("AEDINR=X", "AED → INR", "CURRENCIES", 3, "₹"); q("USDINR=X", "USD → INR", "CURRENCIES", 3, "₹");
        q("EURUSD=X", "EUR → USD", "CURRENCIES", 4, "$"); q("GBPUSD=X", "GBP → USD", "CURRENCIES", 4, "$");
        q("USDJPY=X", "USD → JPY", "CURRENCIES", 2, "¥");
        q("BTC-USD", "BITCOIN", "CRYPTO", 0, "$"); q("ETH-USD", "ETHEREUM", "CRYPTO", 2, "$");
        q("SOL-USD", "SOLANA", "CRYPTO", 2, "$"); q("XRP-USD", "XRP", "CRYPTO", 4, "$");
        q("BNB-USD", "BNB", "CRYPTO", 2, "$"); q("DOGE-USD", "DOGECOIN", "CRYPTO", 4, "$");

        // ── portfolio: ticker · quantity · avg price (NSE, BSE fallback) ─────
        hold("ACL", 2, 0); hold("BIOGEN", 2163, 0.82); hold("ETERNAL", 14, 67.5); hold("GTLINFRA", 900, 1.6);
        // Each holding is ticker, share count and average buy price; hold() derives both exchange
        // symbols from the ticker.
        hold("IDEA", 702, 6.62); hold("IRFC", 171, 24.06); hold("JPPOWER", 386, 7.22); hold("KOBO", 50, 8.35);
        hold("MRPL", 17, 57.45); hold("PANINDIAC", 1404, 2.33); hold("RTNPOWER", 206, 5.9); hold("SYNCOMF", 70, 19.32);
        hold("TATAPOWER", 19, 238.57); hold("TATASTEEL", 30, 129.21); hold("TMCV", 14, 118.81);
        hold("TMPV", 14, 262.61); hold("TRIDENT", 459, 26.3); hold("VIVIDHA", 4250, 1.61); hold("YESBANK", 55, 13.67);

        // ── news desks (home = globe marker · feed[name,url]). WAR keeps only stories matching WAR. ──
        desks = new Desk[] {
            new Desk("UAE", new float[]{25.2f, 55.27f},
                new String[]{"Gulf News", "https://gulfnews.com/feed"},
                new String[]{"Khaleej Times", "https://www.khaleejtimes.com/stories.rss"},
                new String[]{"The National", "https://www.thenationalnews.com/arc/outboundfeeds/rss/?outputType=xml"}),
            new Desk("INDIA", new float[]{28.61f, 77.21f},
                new String[]{"NDTV", "https://feeds.feedburner.com/ndtvnews-top-stories"},
                new String[]{"The Hindu", "https://www.thehindu.com/news/national/feeder/default.rss"},
                new String[]{"The Hindu · Kerala", "https://www.thehindu.com/news/national/kerala/feeder/default.rss"},
                new String[]{"The Hindu · Karnataka", "https://www.thehindu.com/news/national/karnataka/feeder/default.rss"},
                new String[]{"Times of India", "https://timesofindia.indiatimes.com/rssfeedstopstories.cms"}),
            new Desk("MIDDLE EAST", new float[]{29f, 42f},
                new String[]{"BBC News", "https://feeds.bbci.co.uk/news/world/middle_east/rss.xml"},
                new String[]{"Al Jazeera", "https://www.aljazeera.com/xml/rss/all.xml"}),
            new Desk("WAR", new float[]{31.5f, 34.47f},
                new String[]{"Al Jazeera", "https://www.aljazeera.com/xml/rss/all.xml"},
                new String[]{"BBC News", "https://feeds.bbci.co.uk/news/world/rss.xml"},
                new String[]{"BBC News", "https://feeds.bbci.co.uk/news/world/middle_east/rss.xml"},
                new String[]{"The Guardian", "https://www.theguardian.com/world/rss"}).warOnly(),
            new Desk("WORLD", new float[]{51.5f, -0.12f},
                new String[]{"BBC News", "https://feeds.bbci.co.uk/news/world/rss.xml"},
                new String[]{"The Guardian", "https://www.theguardian.com/world/rss"}),
            new Desk("BUSINESS", new float[]{40.71f, -74.0f},
                new String[]{"BBC Business", "https://feeds.bbci.co.uk/news/business/rss.xml"},
                new String[]{"CNBC", "https://www.cnbc.com/id/100003114/device/rss/rss.html"}),
            new Desk("TECH", new float[]{37.77f, -122.42f},
                new String[]{"BBC Technology", "https://feeds.bbci.co.uk/news/technology/rss.xml"},
                new String[]{"The Verge", "https://www.theverge.com/rss/index.xml"},
                new String[]{"TechCrunch", "https://techcrunch.com/feed/"}),
        };
    }
    // registers a holding under its NSE and BSE symbols
    private void hold(String tk, int qty, double avg) {
        Holding h = new Holding(); h.tick = tk; h.qty = qty; h.avg = avg;
        // Two separate Quotes keep each exchange's price, and Holding.q() chooses between them
        // when read.
        h.ns = new Quote(); h.ns.sym = tk + ".NS"; h.ns.name = tk; h.ns.group = "PORTFOLIO"; h.ns.prefix = "₹";
        h.bo = new Quote(); h.bo.sym = tk + ".BO"; h.bo.name = tk; h.bo.group = "PORTFOLIO"; h.bo.prefix = "₹";
        // These quotes go only into bySym and holdings, never into quotes, so markets() adds them
        // to its symbol list separately.
        bySym.put(h.ns.sym, h.ns); bySym.put(h.bo.sym, h.bo); holdings.add(h);
    }
    /** {current, invested, pnl, dayPnl, prevValue} across holdings with data */
    double[] portfolio() {
        // Holdings without any price are skipped. prev sums only holdings whose previous close is
        // known: holdings worth 100 and 50, with only the first having a previous value of 90,
        // give v=150 and prev=90.
        double v = 0, inv = 0, day = 0, prev = 0;
        for (Holding h : holdings) { if (!h.ok()) continue; v += h.value(); inv += h.invested(); day += h.day();
            Quote q = h.q(); if (!Double.isNaN(q.prev)) prev += h.qty * q.prev; }
        return new double[]{v, inv, v - inv, day, prev};
    }
    /**
     * Adds one market row to both the display list and the symbol index.
     */
    private void q(String s, String n, String g, int d, String pre) {
        Quote x = new Quote(); x.sym = s; x.name = n; x.group = g; x.digits = d; x.prefix = pre;
        quotes.add(x); bySym.put(s, x);
    }

    // ── lifecycle ─────────────────────────────────────────────────────────
    void start() { Thread t = new Thread(this::loop, "pulse-data"); t.setDaemon(true); t.start(); }
    /**
     * The loop thread is not interrupted; it exits at its next running check, after any fetch in
     * progress. shutdownNow interrupts the pool's running and queued tasks.
     */
    void stop() { running = false; io.shutdownNow(); }

    private void loop() {
        // Next due times for markets, weather and news; starting at 0 makes the first pass fetch
        // all three.
        long nm = 0, nw = 0, nn = 0;
        while (running) {
            // While paused, nothing is fetched and the deadlines keep their values, so anything
            // overdue runs on the first pass after unpausing. An interrupt ends the thread.
            if (paused) { try { Thread.sleep(1000); } catch (Exception e) { return; } continue; }
            long now = System.currentTimeMillis();
            // Deadlines count from the time read at the start of the pass, so a long fetch can
            // leave the next fetch already due.
            if (now >= nm) { markets(); nm = now + 60_000; }
            if (now >= nw) { weather(); nw = now + 15 * 60_000; }
            if (now >= nn) { news(); nn = now + 8 * 60_000; }
            // A due fetch or a change to paused is noticed within about 1.5 s.
            try { Thread.sleep(1500); } catch (Exception e) { return; }
        }
    }

    /** batch spark endpoint → price/prev/day-spark for all quotes (NS+BO) */
    private void markets() {
        // Market rows come first, then each holding's two exchange symbols, so every holding takes
        // two slots.
        ArrayList<String> syms = new ArrayList<>();
        for (Quote q : quotes) syms.add(q.sym);
        for (Holding h : holdings) { syms.add(h.ns.sym); syms.add(h.bo.sym); }
        // Ten symbols per request: 70 symbols give requests starting at 0, 10, … 60, seven in all.
        // A failed batch is logged and the others still run.
        for (int i = 0; i < syms.size(); i += 10) {
            StringBuilder s = new StringBuilder();
            // Each symbol is URL-encoded on its own and the symbols are joined with literal
            // commas, so characters such as ^ and = are escaped but the separator is not.
            for (String x : syms.subList(i, Math.min(syms.size(), i + 10))) { if (s.length() > 0) s.append(','); s.append(enc(x)); }
            try {
                JSONArray res = new JSONObject(get("https://query1.finance.yahoo.com/v7/finance/spark?symbols=" + s + "&range=1d&interval=15m", 20000))
                    .getJSONObject("spark").getJSONArray("result");
                for (int j = 0; j < res.length(); j++) {
                    JSONObject it = res.getJSONObject(j);
                    // Replies are matched back by symbol. Unknown symbols and empty responses are
                    // skipped, and those quotes keep their old values.
                    Quote q = bySym.get(it.optString("symbol")); JSONArray resp = it.optJSONArray("response");
                    if (q == null || resp == null || resp.length() == 0) continue;
                    JSONObject r0 = resp.getJSONObject(0), meta = r0.getJSONObject("meta");
                    // A missing price becomes NaN, overwrites the earlier price and makes ok()
                    // false. prev prefers chartPreviousClose and falls back to previousClose.
                    double p = meta.optDouble("regularMarketPrice", Double.NaN);
                    double prev = meta.optDouble("chartPreviousClose", meta.optDouble("previousClose", Double.NaN));
                    JSONArray c = r0.optJSONObject("indicators") != null ? r0.getJSONObject("indicators").optJSONArray("quote") : null;
                    // spark is replaced only when a close series exists; null points are dropped,
                    // so the array can be shorter than the day's interval count.
                    if (c != null && c.length() > 0) {
                        JSONArray cl = c.getJSONObject(0).optJSONArray("close");
                        if (cl != null) { ArrayList<Float> v = new ArrayList<>();
                            for (int k = 0; k < cl.length(); k++) if (!cl.isNull(k)) v.add((float) cl.getDouble(k));
                            float[] a = new float[v.size()]; for (int k = 0; k < a.length; k++) a[k] = v.get(k); q.spark = a; }
                    }
                    q.price = p; q.prev = prev; q.at = System.currentTimeMillis();
                }
            } catch (Exception e) { Log.w(TAG, "markets " + e); }
        }
        // Runs even when every batch failed, so marketsAt marks the last attempt rather than the
        // last success.
        marketsAt = System.currentTimeMillis(); poke();
    }

    /** longer closing history for the quote-detail chart. range: 1d/5d/1mo or longer, interval auto. */
    float[] history(String sym, String range) {
        // Interval is chosen from the range: 1d→5m, 5d→30m, 1mo→1d, any other range→1wk.
        String interval = range.equals("1d") ? "5m" : (range.equals("5d") ? "30m" : (range.equals("1mo") ? "1d" : "1wk"));
        // Blocks the calling thread. Any error, including a missing result or indicators path,
        // returns null; a series made only of nulls returns an empty array.
        try {
            JSONArray res = new JSONObject(get("https://query1.finance.yahoo.com/v8/finance/chart/" + enc(sym)
                + "?range=" + range + "&interval=" + interval, 20000)).getJSONObject("chart").getJSONArray("result");
            JSONArray cl = res.getJSONObject(0).getJSONObject("indicators").getJSONArray("quote")
                .getJSONObject(0).getJSONArray("close");
            ArrayList<Float> v = new ArrayList<>();
            for (int k = 0; k < cl.length(); k++) if (!cl.isNull(k)) v.add((float) cl.getDouble(k));
            float[] a = new float[v.size()]; for (int k = 0; k < a.length; k++) a[k] = v.get(k); return a;
        } catch (Exception e) { Log.w(TAG, "history " + sym + " " + e); return null; }
    }
    /** gold USD per troy ounce (31.1034768 g) → USD per gram → AED, for the given grams. */
    double goldGramAed(double grams) { Quote g = bySym.get("GC=F"); return (g == null || !g.ok()) ? Double.NaN
        : (g.price / 31.1034768) * 3.6725 * grams; }

    private void weather() {
        try {
            // Requests current temperature, weather code and the day's sunset in the Asia/Dubai
            // zone; any failure keeps the previous values.
            JSONObject j = new JSONObject(get("https://api.open-meteo.com/v1/forecast"
                + "?latitude=25.2048&longitude=55.2708&current=temperature_2m,weather_code"
                + "&daily=sunset&timezone=Asia%2FDubai&forecast_days=1", 15000));
            // temp and wcode are stored before sunset is read, so a reply with no daily block
            // still updates them but skips poke. A missing key gives NaN or 0.
            temp = j.getJSONObject("current").optDouble("temperature_2m");
            wcode = j.getJSONObject("current").optInt("weather_code");
            String ss = j.getJSONObject("daily").getJSONArray("sunset").getString(0);
            // The sunset value is a local date-time; dropping its first 11 characters, the date
            // and the T, leaves "HH:mm".
            sunset = ss.substring(11); poke();
        } catch (Exception e) { Log.w(TAG, "wx " + e); }
    }

    // ── news: parse every desk's feeds with the lightweight pull parser ────
    private void news() {
        // Desks are refreshed one after another. A failing feed is logged and drops only that
        // feed.
        for (Desk d : desks) {
            ArrayList<Story> got = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
            for (String[] f : d.feeds) {
                try {
                    // Feed bodies are capped near 400 KB; parse() keeps the items read before a
                    // cut-off tail.
                    byte[] xml = getBytes(f[1], 20000, 400_000);
                    int taken = 0;
                    for (Story s : parse(xml, f[0], d)) {
                        // WAR is searched in the title only.
                        if (d.war && !WAR.matcher(s.title).find()) continue;
                        // The dedup key is the lowercased title with everything but a–z and 0–9
                        // removed, so case and punctuation differences still collide. Keys under
                        // 12 characters are dropped: "Live updates" gives "liveupdates" (11
                        // characters) and is skipped.
                        String k = s.title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
                        if (k.length() < 12 || seen.contains(k)) continue; seen.add(k);
                        // taken counts only kept stories, so filtered and duplicate items do not
                        // use up a feed's 14.
                        got.add(s); if (++taken >= 14) break;   // cap per source
                    }
                } catch (Exception e) { Log.w(TAG, "feed " + f[0] + " " + e); }
            }
            // Newest first; stories with no parsable date have time 0, sort last, and are the
            // first cut by the limit of 30.
            Collections.sort(got, (a, b) -> Long.compare(b.time, a.time));
            while (got.size() > 30) got.remove(got.size() - 1);     // keep the 30 newest
            // geo runs before publishing, so the stored list never holds a story without
            // coordinates.
            for (Story s : got) geo(s, d);
            // Readers that take the same lock see either the whole old set or the whole new one.
            synchronized (d.stories) { d.stories.clear(); d.stories.addAll(got); }
            // Pokes after each desk, so listeners can show desks as they finish.
            d.updated = System.currentTimeMillis(); poke();
        }
        // top stories: first 5 of each desk, newest first
        ArrayList<Story> all = new ArrayList<>();
        // After the sort above, a desk's first five are its five newest.
        for (Desk d : desks) synchronized (d.stories) {
            for (int i = 0; i < Math.min(5, d.stories.size()); i++) all.add(d.stories.get(i)); }
        Collections.sort(all, (a, b) -> Long.compare(b.time, a.time));
        synchronized (top) { top.clear(); top.addAll(all); }
        poke();
    }

    /** forgiving pull-parser: works on RSS 2.0 and Atom */
    private List<Story> parse(byte[] xml, String src, Desk d) throws Exception {
        ArrayList<Story> out = new ArrayList<>();
        XmlPullParser p = Xml.newPullParser();
        // With namespace processing off, getName() keeps the prefix, which is why
        // "content:encoded" and "media:content" are compared as literal strings.
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding leaves the parser to detect it from the document.
        p.setInput(new java.io.ByteArrayInputStream(xml), null);
        // cur is the item being built and is null outside one; imgW is the width of the chosen
        // media image and is reset for each item.
        Story cur = null; int ev = p.getEventType(); int imgW = -1;
        try {
            while (ev != XmlPullParser.END_DOCUMENT) {
                if (ev == XmlPullParser.START_TAG) {
                    String n = p.getName();
                    // Both RSS item and Atom entry start a story. Tags outside one, such as the
                    // channel title, are ignored because cur is null.
                    if (n.equals("item") || n.equals("entry")) { cur = new Story(); cur.source = src; cur.desk = d.name; imgW = -1; }
                    else if (cur != null) {
                        // text() leaves the parser on the field's end tag, so the main loop never
                        // sees END_TAG for fields it has read.
                        if (n.equals("title")) cur.title = clean(text(p));
                        else if (n.equals("link")) {
                            // Atom links carry href, and only rel absent or "alternate" is taken,
                            // so self and enclosure links are skipped. RSS gives the URL as
                            // element text.
                            String href = p.getAttributeValue(null, "href");
                            if (href != null) { String rel = p.getAttributeValue(null, "rel"); if (rel == null || rel.equals("alternate")) cur.link = href; }
                            else cur.link = text(p).trim();
                        } else if (n.equals("description") || n.equals("summary") || n.equals("content:encoded") || n.equals("content")) {
                            String h = text(p); // also find an image inside the description
                            // The first img src in any body field is used only if no image is set
                            // yet.
                            if (cur.image.length() == 0) { Matcher m = IMG.matcher(h); if (m.find()) cur.image = m.group(1); }
                            // By operator precedence, description and summary always compete,
                            // while the content fields compete only while the summary so far is
                            // under 40 characters. The inner check keeps the longer text: a
                            // 30-character description gives way to a 200-character
                            // content:encoded, a 60-character one does not.
                            String plain = clean(h); if (plain.length() > cur.summary.length() && cur.summary.length() < 40 || n.equals("description") || n.equals("summary")) {
                                if (plain.length() > cur.summary.length()) cur.summary = plain; }
                        } else if (n.equals("pubDate") || n.equals("published") || n.equals("updated") || n.equals("dc:date")) {
                            // pubDate and published override whenever they parse; updated and
                            // dc:date only fill an empty time. Dates that fail to parse (0) are
                            // ignored.
                            long t = date(text(p).trim()); if (t > 0 && (cur.time == 0 || n.equals("pubDate") || n.equals("published"))) cur.time = t;
                        } else if (n.equals("media:content") || n.equals("media:thumbnail") || n.equals("enclosure")) {
                            String u = p.getAttributeValue(null, "url"), ty = p.getAttributeValue(null, "type"), me = p.getAttributeValue(null, "medium");
                            // Media is accepted when its type and medium are absent or say image.
                            // A missing or non-numeric width counts as 0.
                            if (u != null && (ty == null || ty.startsWith("image")) && (me == null || me.equals("image"))) {
                                int w = 0; try { w = Integer.parseInt(p.getAttributeValue(null, "width")); } catch (Exception e) {}
                                // The widest image wins. Because imgW starts at -1, a media tag
                                // with no width (0) still replaces an image taken from body HTML.
                                if (w > imgW || cur.image.length() == 0) { cur.image = u; imgW = w; }
                            }
                        }
                    }
                } else if (ev == XmlPullParser.END_TAG) {
                    String n = p.getName();
                    if ((n.equals("item") || n.equals("entry")) && cur != null) {
                        // Items without both a title and a link are discarded.
                        if (cur.title.length() > 0 && cur.link.length() > 0) {
                            // For this one image host, the size segment of the path is rewritten
                            // to 976, e.g. "/240/cpsprodpb" becomes "/976/cpsprodpb", which asks
                            // for a larger rendition.
                            if (cur.image.contains("ichef.bbci.co.uk"))
                                cur.image = cur.image.replaceAll("/(\\d{2,3})/cpsprodpb", "/976/cpsprodpb").replace("/standard/240/", "/standard/976/");
                            // The text is cut to 317 characters, trimmed and given an ellipsis, so
                            // the summary ends at no more than 318 characters.
                            if (cur.summary.length() > 320) cur.summary = cur.summary.substring(0, 317).trim() + "…";
                            // A summary that only repeats the title is dropped.
                            if (cur.summary.equalsIgnoreCase(cur.title)) cur.summary = "";
                            out.add(cur);
                        }
                        // Reset even for discarded items, so their later tags find no story to
                        // write into.
                        cur = null;
                    }
                }
                ev = p.next();
            }
        } catch (Exception e) { if (out.isEmpty()) throw e; } // keep what parsed before a truncated tail
        return out;
    }
    private static String text(XmlPullParser p) throws Exception { // read to matching end tag
        // Must be called right after a START_TAG. depth starts at 1 for that tag, and nested tags
        // raise it, so text inside child elements is joined in and reading stops on the matching
        // end tag.
        StringBuilder b = new StringBuilder(); int depth = 1;
        while (depth > 0) { int t = p.next();
            if (t == XmlPullParser.TEXT || t == XmlPullParser.CDSECT) b.append(p.getText());
            else if (t == XmlPullParser.START_TAG) depth++;
            else if (t == XmlPullParser.END_TAG) depth--;
            else if (t == XmlPullParser.END_DOCUMENT) break; }
        return b.toString();
    }
    static String clean(String s) {
        // Tags are stripped before entities are decoded, so escaped markup such as &lt;b&gt;
        // survives as literal "<b>". &amp; is decoded first, so "&amp;lt;" ends as "<". Unlisted
        // numeric entities become spaces.
        s = s.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&")
            .replace("&quot;", "\"").replace("&#39;", "’").replace("&apos;", "’").replace("&#8217;","’")
            .replace("&#8216;","‘").replace("&#8220;","“").replace("&#8221;","”").replace("&#8211;","–")
            .replace("&#8212;","—").replace("&lt;", "<").replace("&gt;", ">").replace("&hellip;", "…")
            .replaceAll("&#(\\d+);", " ").replaceAll("\\s+", " ").trim();
        // A teaser ending in "[…]" gets a plain trailing ellipsis instead.
        if (s.endsWith("[…]")) s = s.substring(0, s.length() - 3).trim() + "…";
        return s;
    }
    /**
     * Captures the first quoted img src; the match ignores case, and unquoted src values are not
     * found.
     */
    static final Pattern IMG = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Whole-word, case-insensitive filter: \b on both sides lets "wars" match through its own
     * alternative, while "warm" does not match "war".
     */
    static final Pattern WAR = Pattern.compile("\\b(war|wars|warfare|air ?strikes?|strikes? on|missiles?|rockets?|drones?|cease-?fire|truce|troops|soldiers|military|army|shelling|bomb(s|ing|ed)?|invasion|offensive|militants?|militias?|rebels?|hostages?|front ?line|artillery|airstrike|killed in|genocide|Hamas|Hezbollah|Houthis?|IDF|Gaza|West Bank|Ukrain\\w*|Kyiv|Kremlin|Sudan\\w*|RSF|Darfur|Yemen\\w*|Lebanon|Syria\\w*|Kashmir|Myanmar|Somalia|al-Shabab|Sahel|Congo|M23)\\b", Pattern.CASE_INSENSITIVE);

    /** feed dates come in many shapes (RFC 822 style and ISO 8601) */
    static final String[] DF = {
        "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEE, dd MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMM yyyy HH:mm:ss Z" };
    static long date(String s) {
        // Only these zone names are turned into numeric offsets, which the Z patterns can read.
        s = s.replace("GMT", "+0000").replace("UTC", "+0000").replace(" IST", " +0530").replace(" EDT", " -0400").replace(" EST", " -0500");
        // Patterns are tried in array order, and the first that parses wins.
        for (String f : DF) try { SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.ENGLISH);
            // A pattern with a literal 'Z' reads no zone, so UTC is set; patterns with XXX read
            // the offset themselves.
            if (f.endsWith("'Z'")) sdf.setTimeZone(TimeZone.getTimeZone("UTC")); return sdf.parse(s).getTime(); } catch (Exception e) {}
        // 0 means no pattern fitted; parse() treats it as no date.
        return 0;
    }

    /** locate a story on the globe: first known place name found in its text.
        [token, lat, lon] — the first matching entry in list order wins. */
    static final Object[][] PLACES = {
        // ── UAE / GCC ──
        {"Dubai",25.2f,55.27f},{"Abu Dhabi",24.45f,54.38f},{"Sharjah",25.35f,55.39f},{"Ajman",25.4f,55.5f},
        {"Ras Al Khaimah",25.79f,55.94f},{"Fujairah",25.12f,56.33f},{"UAE",24.4f,54.5f},{"Emirati",24.4f,54.5f},
        // ── India (city-level around Mangaluru, then state/national) ──
        {"Mangaluru",12.91f,74.86f},{"Mangalore",12.91f,74.86f},{"Udupi",13.34f,74.74f},{"Kochi",9.93f,76.27f},{"Thiruvananthapuram",8.52f,76.94f},{"Kozhikode",11.26f,75.78f},{"Kerala",10.5f,76.3f},
        {"Bengaluru",12.97f,77.59f},{"Bangalore",12.97f,77.59f},{"Mysuru",12.3f,76.64f},{"Karnataka",14.5f,75.9f},
        {"Mumbai",19.08f,72.88f},{"Delhi",28.61f,77.21f},{"Chennai",13.08f,80.27f},{"Kolkata",22.57f,88.36f},
        {"Hyderabad",17.39f,78.49f},{"Pune",18.52f,73.86f},{"Ahmedabad",23.02f,72.57f},{"Goa",15.3f,74.12f},
        {"Kashmir",34.08f,74.8f},{"Bihar",25.6f,85.1f},{"Uttar Pradesh",26.85f,80.95f},{"Tamil Nadu",11.1f,78.66f},
        {"Maharashtra",19.75f,75.71f},{"Gujarat",22.26f,71.19f},{"India",22f,79f},
        // ── South / West Asia ──
        {"Pakistan",30.4f,69.3f},{"Islamabad",33.68f,73.05f},{"Karachi",24.86f,67f},{"Bangladesh",23.7f,90.4f},
        {"Sri Lanka",7.87f,80.77f},{"Nepal",28.39f,84.12f},{"Afghanistan",33.9f,67.7f},{"Kabul",34.53f,69.17f},
        // ── Middle East ──
        {"Saudi",24.71f,46.68f},{"Riyadh",24.71f,46.68f},{"Jeddah",21.49f,39.19f},{"Mecca",21.39f,39.86f},
        {"Qatar",25.29f,51.53f},{"Doha",25.29f,51.53f},{"Oman",23.59f,58.41f},{"Muscat",23.59f,58.41f},
        {"Bahrain",26.07f,50.56f},{"Kuwait",29.37f,47.98f},{"Iran",35.69f,51.39f},{"Tehran",35.69f,51.39f},
        {"Iraq",33.31f,44.36f},{"Baghdad",33.31f,44.36f},{"Syria",33.51f,36.28f},{"Damascus",33.51f,36.28f},
        {"Lebanon",33.89f,35.5f},{"Beirut",33.89f,35.5f},{"Gaza",31.5f,34.47f},{"West Bank",31.95f,35.3f},
        {"Israel",31.77f,35.21f},{"Jerusalem",31.77f,35.21f},{"Tel Aviv",32.08f,34.78f},{"Jordan",31.95f,35.93f},
        {"Egypt",30.04f,31.24f},{"Cairo",30.04f,31.24f},{"Yemen",15.37f,44.19f},{"Houthi",15.37f,44.19f},
        {"Red Sea",20f,38.5f},{"Turkey",39.93f,32.86f},{"Turkiye",39.93f,32.86f},{"Istanbul",41.01f,28.98f},
        {"Sudan",15.5f,32.56f},{"Libya",32.89f,13.19f},
        // ── Europe / Russia ──
        {"Ukraine",50.45f,30.52f},{"Kyiv",50.45f,30.52f},{"Russia",55.76f,37.62f},{"Moscow",55.76f,37.62f},
        {"Kremlin",55.75f,37.62f},{"UK",51.5f,-0.12f},{"Britain",51.5f,-0.12f},{"London",51.5f,-0.12f},
        {"Scotland",55.95f,-3.19f},{"Ireland",53.35f,-6.26f},{"France",48.86f,2.35f},{"Paris",48.86f,2.35f},
        {"Germany",52.52f,13.4f},{"Berlin",52.52f,13.4f},{"Italy",41.9f,12.5f},{"Rome",41.9f,12.5f},
        {"Spain",40.42f,-3.7f},{"Madrid",40.42f,-3.7f},{"Poland",52.23f,21.01f},{"Netherlands",52.37f,4.9f},
        {"Brussels",50.85f,4.35f},{"EU",50.85f,4.35f},{"Greece",37.98f,23.73f},{"Sweden",59.33f,18.07f},
        {"Norway",59.91f,10.75f},{"Switzerland",46.95f,7.45f},
        // ── Americas ──
        {"Washington",38.9f,-77.04f},{"White House",38.9f,-77.04f},{"Trump",38.9f,-77.04f},{"Congress",38.89f,-77.01f},{"New York",40.71f,-74f},{"Wall Street",40.71f,-74.01f},
        {"California",36.78f,-119.42f},{"Silicon Valley",37.39f,-122.08f},{"San Francisco",37.77f,-122.42f},
        {"Los Angeles",34.05f,-118.24f},{"Texas",31f,-99.9f},{"Florida",27.66f,-81.5f},{"Chicago",41.88f,-87.63f},
        {"US",39.8f,-98.6f},{"America",39.8f,-98.6f},{"Canada",45.42f,-75.7f},{"Mexico",19.43f,-99.13f},
        {"Brazil",-15.79f,-47.88f},{"Argentina",-34.6f,-58.38f},{"Venezuela",10.48f,-66.9f},{"Colombia",4.71f,-74.07f},
        {"Chile",-33.45f,-70.67f},{"Peru",-12.05f,-77.04f},{"Cuba",23.11f,-82.37f},{"Haiti",18.59f,-72.31f},
        // ── Asia-Pacific ──
        {"China",39.9f,116.4f},{"Beijing",39.9f,116.4f},{"Shanghai",31.23f,121.47f},{"Hong Kong",22.32f,114.17f},
        {"Taiwan",25.03f,121.57f},{"Japan",35.68f,139.69f},{"Tokyo",35.68f,139.69f},
        {"North Korea",39.02f,125.75f},{"South Korea",37.57f,126.98f},{"Seoul",37.57f,126.98f},{"Korea",37.57f,126.98f},
        {"Philippines",14.6f,120.98f},{"Vietnam",21.03f,105.85f},{"Thailand",13.76f,100.5f},{"Myanmar",19.76f,96.08f},
        {"Malaysia",3.14f,101.69f},{"Singapore",1.35f,103.82f},{"Indonesia",-6.2f,106.85f},
        {"Australia",-35.28f,149.13f},{"Sydney",-33.87f,151.21f},{"New Zealand",-41.29f,174.78f},
        // ── Africa ──
        {"Nigeria",9.08f,7.4f},{"Kenya",-1.29f,36.82f},{"Ethiopia",9.03f,38.74f},{"South Africa",-25.75f,28.19f},
        {"Congo",-4.32f,15.31f},{"Somalia",2.05f,45.32f},{"Morocco",34.02f,-6.84f},{"Algeria",36.75f,3.06f},{"Tunisia",36.8f,10.18f},
        // ── Tech / finance brands (US firms) ──
        {"Nvidia",37.37f,-121.96f},{"Apple",37.33f,-122.01f},{"Google",37.42f,-122.08f},{"Microsoft",47.64f,-122.13f},
        {"Amazon",47.62f,-122.34f},{"OpenAI",37.77f,-122.42f},{"Tesla",30.22f,-97.62f},{"Meta",37.48f,-122.15f},
        {"Fed ",38.89f,-77.05f}};
    static void geo(Story s, Desk d) { // title first, then summary; a place must stand as a whole word (plural 's' allowed)
        // Padding with spaces gives a name at either end of the text neighbours to test. The title
        // is searched fully before the summary, and within each text PLACES order decides, not
        // position: a title naming Delhi and then Dubai maps to Dubai, which is listed first.
        for (String f : new String[] { " " + s.title + " ", " " + s.summary + " " })
            for (Object[] pl : PLACES) { String name = (String) pl[0]; int i = f.indexOf(name);
                if (i < 0) continue;
                char before = i > 0 ? f.charAt(i - 1) : ' ';
                char after = i + name.length() < f.length() ? f.charAt(i + name.length()) : ' ';
                // A letter before the name rejects the match, e.g. "US" inside "BUS".
                if (Character.isLetter(before)) continue;
                // A letter after the name rejects the match unless it is 's' or the name ends in a
                // space: "Iranian" does not match Iran, while "Koreas" matches Korea.
                if (Character.isLetter(after) && (!name.endsWith(" ") && after != 's')) continue;
                s.lat = (float) pl[1]; s.lon = (float) pl[2]; s.place = name.trim();
                if (s.place.equals("Trump") || s.place.equals("Congress")) s.place = "Washington";
                // The PLACES entry is "Fed " with a trailing space; trim() makes it "Fed" before
                // this relabel.
                if (s.place.equals("Fed")) s.place = "Washington"; return; }
        s.lat = d.home[0]; s.lon = d.home[1]; s.place = ""; // no place named → this desk's region
    }

    // ── networking helpers ────────────────────────────────────────────────
    void wantImage(Story s) { if (s.imgTried) return; s.imgTried = true;
        // The flag is already set, so a failed attempt is never retried for this story.
        io.execute(() -> { try {
            // Costs an extra page download when the feed gave no image; an empty result means none
            // was found.
            String u = s.image; if (u.length() == 0) u = ogImage(s.link);     // fall back to the article's hero image
            // URLs that start with "//" get an https scheme.
            if (u == null || u.length() == 0) return; if (u.startsWith("//")) u = "https:" + u;
            Bitmap b = imgCache.get(u);
            // Downloads up to about 4 MB. The first decode reads only the bounds, to choose a
            // sample size before any pixels are allocated.
            if (b == null) { byte[] bs = getBytes(u, 15000, 4_000_000);
                BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bs, 0, bs.length, o); int sc = 1;
                while (o.outWidth / (2 * sc) >= 1500) sc *= 2;
                // sc doubles until width/(2·sc) falls below 1500: a 4000 px wide image gets sc 2
                // and decodes at 2000 px, while a 2999 px image stays at 1.
                o = new BitmapFactory.Options(); o.inSampleSize = sc;
                b = BitmapFactory.decodeByteArray(bs, 0, bs.length, o);
                // Undecodable data returns quietly, with nothing cached.
                if (b == null) return; imgCache.put(u, b); }
            // Images under 200 px wide stay in the cache but are not assigned to the story.
            if (b.getWidth() < 200) return; s.img = b; poke();
        } catch (Exception e) { Log.w(TAG, "img " + e.getMessage()); } });
    }
    /** pull the article page's og:image — the hero when the feed gives none */
    private String ogImage(String page) {
        // Only the first 150 KB of the page is searched, so the og:image tag must appear within
        // it.
        try { String html = new String(getBytes(page, 12000, 150_000), "UTF-8");
            // Tries property-before-content, then the reverse attribute order. URLs containing
            // "logo" are rejected, and &amp; is unescaped because the value comes from HTML.
            Matcher m = Pattern.compile("property=[\"']og:image[\"'][^>]*content=[\"']([^\"']+)").matcher(html);
            if (m.find() && !m.group(1).contains("logo")) return m.group(1).replace("&amp;", "&");
            m = Pattern.compile("content=[\"']([^\"']+)[\"'][^>]*property=[\"']og:image").matcher(html);
            if (m.find() && !m.group(1).contains("logo")) return m.group(1).replace("&amp;", "&");
        } catch (Exception e) {} return "";
    }
    /** QR for a story's own URL — the phone scans it, the article opens there */
    void wantQr(Story s) { if (s.qrTried) return; s.qrTried = true;
        io.execute(() -> { try {
            // The story link is URL-encoded into the data parameter, so the code opens that exact
            // URL.
            byte[] bs = getBytes("https://api.qrserver.com/v1/create-qr-code/?size=360x360&margin=0&color=FFFFFF&bgcolor=0B1020&data="
                + URLEncoder.encode(s.link, "UTF-8"), 15000, 400_000);
            // decodeByteArray returns null for data it cannot read; qr is then left null and poke
            // still runs.
            s.qr = BitmapFactory.decodeByteArray(bs, 0, bs.length); poke();
        } catch (Exception e) { Log.w(TAG, "qr " + e.getMessage()); } });
    }
    /**
     * onChange is read once into a local, so a concurrent change cannot null it between the check
     * and the call. The callback runs on whichever thread poked: the loop thread or a pool worker.
     */
    void poke() { Runnable r = onChange; if (r != null) r.run(); }
    /**
     * Falls back to the raw string if encoding throws.
     */
    static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }
    /**
     * The body is decoded as UTF-8 whatever charset the server declares, and reading is capped
     * near 8 MB.
     */
    static String get(String u, int timeout) throws Exception { return new String(getBytes(u, timeout, 8_000_000), "UTF-8"); }
    static byte[] getBytes(String u, int timeout, int cap) throws Exception {
        // At most four requests. The connection follows same-protocol redirects itself; redirects
        // it does not follow, such as between http and https, arrive here as 3xx with a Location,
        // which is resolved against the current URL.
        for (int redirects = 0; redirects < 4; redirects++) {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(12000); c.setReadTimeout(timeout); c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", UA); c.setRequestProperty("Accept", "*/*");
            try { int code = c.getResponseCode();
                // A 3xx without a Location falls through, and its body is returned like a success.
                if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                    u = new URL(new URL(u), c.getHeaderField("Location")).toString(); continue; }
                // Status 400 and above fails before any body is read.
                if (code >= 400) throw new Exception("HTTP " + code);
                try (java.io.InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream(65536)) {
                    // Reading stops once cap bytes are held, but the last chunk is written whole,
                    // so the result can exceed cap by up to one 32 KB buffer.
                    byte[] buf = new byte[32768]; int n; while ((n = in.read(buf)) > 0 && out.size() < cap) out.write(buf, 0, n);
                    // disconnect in finally runs on every exit from the attempt, including the
                    // redirect continue.
                    return out.toByteArray(); } } finally { c.disconnect(); }
        } throw new Exception("too many redirects");
    }
}
