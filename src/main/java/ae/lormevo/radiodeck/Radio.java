/*
 * Keeps a fixed list of station sections, each a radio-browser query that is loaded on a thread
 * pool by trying the mirrors in turn. Playing a station builds a MediaPlayer; once it is prepared,
 * a Visualizer FFT tap fills bands and a separate thread reads ICY metadata from the same URL. A
 * parsed title starts an iTunes lookup whose cover replaces the station favicon as art, artBlur
 * and artColor. State is published through volatile fields, and then poke runs onChange. metaGen
 * lets stopInternal retire a stale metadata thread, and a static cache serves logos shared by
 * every instance.
 */
package ae.lormevo.radiodeck;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/** Browses radio-browser.info and plays streams with MediaPlayer. */
public class Radio
{
    /**
     * Sent as the User-Agent on every fetch and on the metadata connection.
     */
    static final String UA = "RadioDeck-TV/1.0 (personal Android TV app)";
    /**
     * load tries these mirrors in this order and stops at the first one whose reply parses.
     */
    static final String[] API = {
        "https://de1.api.radio-browser.info",
        "https://nl1.api.radio-browser.info",
        "https://at1.api.radio-browser.info"
    };

    /**
     * The text fields start empty, so string calls in load and elsewhere never meet a null.
     */
    public static class Station
    {
        String uuid;
        String name = "", url = "", favicon = "", country = "", codec = "", tags = "";
        int bitrate;
    }

    /**
     * query is appended to a mirror base URL; loading and loaded guard load against repeated
     * requests.
     */
    public static class Section
    {
        Section(String t, String q) { title = t; query = q; }
        final String title, query;
        List<Station> list = new ArrayList<>();
        boolean loading, loaded;
    }

    public final List<Section> sections = new ArrayList<>();

    // ---- playback state, read by the UI ----
    public volatile Station playing;
    public volatile boolean buffering, paused;
    public volatile String error;
    public volatile String artist = "", title = "";
    public volatile Bitmap art, artBlur;
    /**
     * Default accent used until an image arrives and vivid derives a colour from it.
     */
    public volatile int artColor = 0xFFFFB547;
    /**
     * Written by the Visualizer callback thread; realSpectrum tells whether these values come from
     * a live FFT.
     */
    public final float[] bands = new float[64];   // 0..1, log-ish
    public volatile boolean realSpectrum;
    volatile Runnable onChange;

    // decoded icons keyed by URL
    static final LruCache<String, Bitmap> icons = new LruCache<String, Bitmap>(8 * 1024 * 1024)
    {
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
    };
    /**
     * Also serves as the lock for iconFailed.
     */
    private static final Set<String> iconLoading = new HashSet<>();
    // recently failed URLs and when they failed; not retried for ten minutes
    private static final Map<String, Long> iconFailed = new HashMap<>();
    /**
     * Two daemon threads, so icon downloads never keep the process alive and never queue behind
     * ex.
     */
    private static final ExecutorService ICONS = Executors.newFixedThreadPool(2, new ThreadFactory()
    {
        public Thread newThread(Runnable r) { Thread t = new Thread(r, "radio-icon"); t.setDaemon(true); return t; }
    });

    /**
     * Runs section loads, art lookups and art downloads; release shuts it down, and work submitted
     * after that is rejected.
     */
    private final ExecutorService ex = Executors.newFixedThreadPool(3);
    private MediaPlayer mp;
    private Visualizer vis;
    private volatile Thread metaThread;
    /**
     * A metadata thread keeps the generation it started with and quits once this value moves on.
     */
    private volatile long metaGen;

    public Radio()
    {
        // Asks for the 40 most-clicked stations, highest first.
        String lim = "&order=clickcount&reverse=true&limit=40";
        add("Top worldwide", "/json/stations/search?hidebroken=true" + lim);
        add("UAE", "/json/stations/search?hidebroken=true" + lim + "&countrycode=AE");
        add("India", "/json/stations/search?hidebroken=true" + lim + "&countrycode=IN");
        add("Lo-fi", "/json/stations/search?hidebroken=true" + lim + "&tag=lofi");
        add("Chill", "/json/stations/search?hidebroken=true" + lim + "&tag=chillout");
        add("Jazz", "/json/stations/search?hidebroken=true" + lim + "&tag=jazz");
        add("Bollywood", "/json/stations/search?hidebroken=true" + lim + "&tag=bollywood");
        add("Arabic", "/json/stations/search?hidebroken=true" + lim + "&tag=arabic");
        add("Electronic", "/json/stations/search?hidebroken=true" + lim + "&tag=electronic");
        add("Classical", "/json/stations/search?hidebroken=true" + lim + "&tag=classical");
        add("Rock", "/json/stations/search?hidebroken=true" + lim + "&tag=rock");
        add("Hits", "/json/stations/search?hidebroken=true" + lim + "&tag=pop");
        add("Kerala & Karnataka", "/json/stations/search?hidebroken=true" + lim + "&tag=malayalam");
    }
    private void add(String t, String q) { sections.add(new Section(t, q)); }

    /**
     * Reads onChange once into a local, so a concurrent set to null between the check and the call
     * cannot throw.
     */
    void poke() { Runnable r = onChange; if (r != null) r.run(); }

    public void load(final Section s)
    {
        // Returns at once for a loaded or in-flight section; a failed load leaves loaded false, so
        // a later call tries again.
        if (s.loaded || s.loading) return;
        s.loading = true;
        ex.execute(new Runnable()
        {
            public void run()
            {
                // An exception from any mirror is logged and the next mirror is tried; break
                // leaves after the first success.
                for (String api : API)
                {
                    try
                    {
                        String json = new String(fetch(api + s.query, 15000), "UTF-8");
                        JSONArray a = new JSONArray(json);
                        List<Station> out = new ArrayList<>();
                        Set<String> seen = new HashSet<>();
                        for (int i = 0; i < a.length(); i++)
                        {
                            JSONObject o = a.getJSONObject(i);
                            Station st = new Station();
                            st.uuid = o.optString("stationuuid");
                            st.name = o.optString("name").trim();
                            // Prefers url_resolved and falls back to url.
                            st.url = o.optString("url_resolved", o.optString("url"));
                            st.favicon = o.optString("favicon");
                            st.country = o.optString("country");
                            st.codec = o.optString("codec");
                            st.bitrate = o.optInt("bitrate");
                            st.tags = o.optString("tags");
                            // Duplicates are found by lowercase name, so "Radio X" after "radio x"
                            // is dropped; the key is added only after the filters, so a rejected
                            // entry does not block a later one with the same name.
                            String key = st.name.toLowerCase();
                            if (st.url.length() == 0 || st.name.length() == 0) continue;
                            if (seen.contains(key)) continue;
                            // drop HLS entries whose URL isn't an .m3u8 playlist
                            if (st.codec.toUpperCase().contains("HLS") && !st.url.contains(".m3u8")) continue;
                            seen.add(key);
                            out.add(st);
                        }
                        // The list is replaced as a whole rather than changed in place, so a
                        // reader keeps a complete list.
                        s.list = out;
                        s.loaded = true;
                        break;
                    }
                    catch (Exception e)
                    {
                        Log.w("RadioDeck", "load " + s.title + " via " + api + ": " + e);
                    }
                }
                // Cleared whether or not any mirror worked, and the UI is poked either way.
                s.loading = false;
                poke();
            }
        });
    }

    // ---------------------------------------------------------------- playback

    public void play(final Station st)
    {
        // The previous player and metadata thread are torn down before any field is reset for the
        // new station.
        stopInternal();
        playing = st;
        buffering = true; paused = false; error = null;
        // Clears the previous song's text and art, so none of it shows during buffering.
        artist = ""; title = ""; art = null; artBlur = null;
        try
        {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setDataSource(App.ctx, Uri.parse(st.url));
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                // Playback starts first; the visualizer then attaches to this player's audio
                // session, and the metadata reader begins.
                public void onPrepared(MediaPlayer p)
                {
                    Log.w("RadioDeck", "prepared " + st.name);
                    buffering = false;
                    p.start();
                    startVisualizer(p);
                    startMeta(st);
                    poke();
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                public boolean onError(MediaPlayer p, int w, int x)
                {
                    Log.w("RadioDeck", "error " + w + "/" + x + " " + st.name + " " + st.url);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call a completion listener.
                    buffering = false; error = "This station isn\u2019t answering"; poke(); return true;
                }
            });
            mp.setOnInfoListener(new MediaPlayer.OnInfoListener()
            {
                public boolean onInfo(MediaPlayer p, int w, int x)
                {
                    if (w == MediaPlayer.MEDIA_INFO_BUFFERING_START) buffering = true;
                    if (w == MediaPlayer.MEDIA_INFO_BUFFERING_END) buffering = false;
                    poke(); return false;
                }
            });
            Log.w("RadioDeck", "play " + st.name + " " + st.url);
            // Returns at once; the outcome arrives through the prepared, error or info listeners
            // above.
            mp.prepareAsync();
        }
        catch (Exception e)
        {
            // If setup threw partway, mp may still hold a player, which the next stopInternal
            // releases.
            buffering = false; error = "Can\u2019t play this station";
        }
        // The favicon is fetched as fallback art even when setup failed, and song art found later
        // wins over it.
        loadArtFrom(st.favicon, true);
        poke();
    }

    public void toggle()
    {
        // Does nothing while no player exists.
        if (mp == null) return;
        try
        {
            // paused flips only after the player call returns; if it throws, the flag stays as it
            // was.
            if (paused) { mp.start(); paused = false; }
            else { mp.pause(); paused = true; }
        }
        catch (Exception ignored) {}
        poke();
    }

    public void stop()
    {
        stopInternal();
        playing = null; poke();
    }

    private void stopInternal()
    {
        // The generation is bumped first, so the old reader stops at its next check even if the
        // interrupt does not unblock a socket read.
        metaGen++;
        if (metaThread != null) metaThread.interrupt();
        // The visualizer is released before the player whose session it listens to.
        if (vis != null) { try { vis.setEnabled(false); vis.release(); } catch (Exception ignored) {} vis = null; }
        if (mp != null) { try { mp.reset(); mp.release(); } catch (Exception ignored) {} mp = null; }
        // bands keep their last values; this flag marks them as no longer live.
        realSpectrum = false;
    }

    public void release()
    {
        stopInternal();
        // Interrupts running tasks; the pool cannot be reused afterwards.
        ex.shutdownNow();
    }

    // ----------------------------------------------------------- spectrum tap

    private void startVisualizer(MediaPlayer p)
    {
        try
        {
            // Throws if the session cannot be tapped, for example without the record-audio
            // permission; the catch then leaves realSpectrum false.
            vis = new Visualizer(p.getAudioSessionId());
            // Uses the largest capture size allowed, but at most 512.
            vis.setCaptureSize(Visualizer.getCaptureSizeRange()[1] < 512 ? Visualizer.getCaptureSizeRange()[1] : 512);
            vis.setDataCaptureListener(new Visualizer.OnDataCaptureListener()
            {
                public void onWaveFormDataCapture(Visualizer v, byte[] w, int sr) {}
                public void onFftDataCapture(Visualizer v, byte[] fft, int sr)
                {
                    // fft is interleaved re,im; log-spaced bins; skip DC
                    int n = fft.length / 2;
                    for (int b = 0; b < bands.length; b++)
                    {
                        // Band b covers bins n^(b/64) up to n^((b+1)/64). With n = 256, band 0
                        // gives lo 1 and hi 1, raised to 2, so it holds bin 1 alone; band 63
                        // covers about bins 234 to 255; bin 0 is never read.
                        int lo = (int) Math.pow(n, (double) b / bands.length);
                        int hi = (int) Math.pow(n, (double) (b + 1) / bands.length);
                        if (hi <= lo) hi = lo + 1;
                        float mag = 0;
                        for (int i = lo; i < hi && i < n; i++)
                        {
                            float re = fft[i * 2], im = fft[i * 2 + 1];
                            float m = (float) Math.hypot(re, im);
                            if (m > mag) mag = m;
                        }
                        // Each signed byte pair gives at most about 181, and log10(182)/2.1 is
                        // about 1.08, clamped to 1; a magnitude of 10 maps to about 0.50.
                        float v2 = (float) Math.min(1, Math.log10(1 + mag) / 2.1);
                        // Smooths the bars: from 0, a steady input of 1 gives 0.45, then about
                        // 0.75.
                        bands[b] = bands[b] * 0.55f + v2 * 0.45f;
                    }
                    realSpectrum = true;
                }
            }, Math.min(Visualizer.getMaxCaptureRate(), 20000), false, true);
            vis.setEnabled(true);
        }
        catch (Exception e)
        {
            realSpectrum = false;
            Log.w("RadioDeck", "visualizer: " + e);
        }
    }

    // ------------------------------------------------ now-playing from the stream

    private void startMeta(final Station st)
    {
        // stopInternal already bumped metaGen; the pre-increment gives this thread a fresh value
        // of its own.
        final long gen = ++metaGen;
        metaThread = new Thread(new Runnable()
        {
            public void run()
            {
                HttpURLConnection c = null;
                try
                {
                    // A second connection to the stream, separate from MediaPlayer's, that asks
                    // the server to interleave ICY metadata.
                    c = (HttpURLConnection) new URL(st.url).openConnection();
                    c.setRequestProperty("Icy-MetaData", "1");
                    c.setRequestProperty("User-Agent", UA);
                    c.setConnectTimeout(8000); c.setReadTimeout(20000);
                    // icy-metaint is the count of audio bytes between metadata blocks; without it
                    // no titles can be read, and the thread ends.
                    int meta = c.getHeaderFieldInt("icy-metaint", 0);
                    if (meta <= 0) return;             // station doesn't push titles
                    InputStream in = c.getInputStream();
                    byte[] buf = new byte[8192];
                    while (gen == metaGen && !Thread.interrupted())
                    {
                        // The audio bytes are read and thrown away, up to 8192 at a time.
                        int n = meta;
                        while (n > 0)
                        {
                            int r = in.read(buf, 0, Math.min(buf.length, n));
                            if (r < 0) return;
                            n -= r;
                        }
                        int lenByte = in.read();
                        if (lenByte < 0) return;
                        // The length byte counts 16-byte units: 3 means 48 bytes, and 0 means no
                        // update this interval.
                        int len = lenByte * 16;
                        if (len == 0) continue;
                        byte[] mb = new byte[len];
                        int off = 0;
                        while (off < len)
                        {
                            int r = in.read(mb, off, len - off);
                            if (r < 0) return;
                            off += r;
                        }
                        String s = new String(mb, "UTF-8");
                        int i = s.indexOf("StreamTitle='");
                        if (i < 0) continue;
                        int j = s.indexOf("';", i);
                        if (j <= i) j = s.length();
                        // 13 is the length of "StreamTitle='", so "StreamTitle='A - B';" yields "A
                        // - B"; without a closing quote the rest of the block is used.
                        final String t = s.substring(i + 13, j).trim();
                        // Checked again because a stop may have happened while the block was being
                        // read; gotTitle then runs on this thread.
                        if (gen == metaGen) gotTitle(t);
                    }
                }
                catch (Exception ignored) {}
                finally { if (c != null) c.disconnect(); }
            }
        });
        metaThread.start();
    }

    private void gotTitle(String raw)
    {
        String a = "", t = raw;
        // Splits at the first " - ": "Artist - Song" gives artist and title, while a string
        // starting with " - " stays whole as the title.
        int dash = raw.indexOf(" - ");
        if (dash > 0) { a = raw.substring(0, dash).trim(); t = raw.substring(dash + 3).trim(); }
        // A title repeated in a later block is ignored, so it neither redraws nor starts another
        // lookup.
        if (t.equals(this.title) && a.equals(this.artist)) return;
        this.artist = a; this.title = t;
        poke();
        // Titles of one character or none start no art lookup.
        if (t.length() > 1) lookupArt(a, t);
    }

    /** Looks up album art for the current song via the iTunes Search API. */
    private void lookupArt(final String a, final String t)
    {
        ex.execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Trimmed, so an empty artist leaves just the title as the search term.
                    String q = URLEncoder.encode((a + " " + t).trim(), "UTF-8");
                    String url = "https://itunes.apple.com/search?media=music&entity=song&limit=1&term=" + q;
                    JSONObject o = new JSONObject(new String(fetch(url, 8000), "UTF-8"));
                    JSONArray r = o.optJSONArray("results");
                    if (r == null || r.length() == 0) return;
                    String art = r.getJSONObject(0).optString("artworkUrl100", "");
                    if (art.length() == 0) return;
                    // Dropped if the song changed while the request was in flight.
                    if (!t.equals(Radio.this.title)) return;
                    // Swaps the size token in the artwork URL to ask for a 600px image; a URL
                    // without that token is used unchanged.
                    loadArtFrom(art.replace("100x100bb", "600x600bb"), false);
                }
                catch (Exception ignored) {}
            }
        });
    }

    private void loadArtFrom(final String url, final boolean fallback)
    {
        // URLs shorter than 8 characters, an empty favicon included, are skipped.
        if (url == null || url.length() < 8) return;
        // The station is captured at submit time; if another one is playing when the decode ends,
        // the image is discarded.
        final Station st = playing;
        ex.execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    byte[] b = fetch(url, 8000);
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(b, 0, b.length, o);
                    int samp = 1;
                    while (o.outWidth / (samp * 2) >= 600) samp *= 2;
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = samp;
                    Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length, o2);
                    if (bmp == null || st != playing) return;
                    // The favicon never replaces art that is already set, while song art always
                    // replaces the favicon.
                    if (fallback && art != null) return; // song art already won
                    art = bmp;
                    // A filtered scale down to one pixel gives a rough average colour of the
                    // image.
                    Bitmap one = Bitmap.createScaledBitmap(bmp, 1, 1, true);
                    artColor = vivid(one.getPixel(0, 0));
                    artBlur = Bitmap.createScaledBitmap(bmp, 24, 24, true);
                    poke();
                }
                catch (Exception ignored) {}
            }
        });
    }

    /** Boosts a colour's saturation and brightness. */
    static int vivid(int rgb)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(rgb, hsv);
        // Saturation is multiplied by 1.6 and clamped to 0.55–1, and brightness is raised to at
        // least 0.85: an input of saturation 0.2 and brightness 0.5 becomes 0.55 and 0.85.
        hsv[1] = Math.max(0.55f, Math.min(1f, hsv[1] * 1.6f));
        hsv[2] = Math.max(0.85f, hsv[2]);
        // pale bright colours are pushed to orange
        if (hsv[1] < 0.6f && hsv[2] > 0.9f) hsv[0] = 36;
        // The orange push applies only when the input saturation was below 0.375 and the input
        // brightness was above 0.9.
        return Color.HSVToColor(hsv);
    }

    /** Downloads a URL's body, stopping once about 4 MB have been read. */
    static byte[] fetch(String url, int timeout) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
        c.setRequestProperty("User-Agent", UA);
        c.setInstanceFollowRedirects(true);
        try
        {
            int code = c.getResponseCode();
            // Status codes of 400 and above throw, which load counts as a mirror failure.
            if (code >= 400) throw new Exception("HTTP " + code);
            InputStream in = c.getInputStream();
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) > 0 && out.size() < 4 * 1024 * 1024) out.write(buf, 0, n);
                return out.toByteArray();
            }
            finally { in.close(); }
        }
        finally { c.disconnect(); }
    }

    /**
     * Never blocks: returns a cached bitmap or null, and on a miss starts one background load.
     * done runs on an icon thread after that load, whether it worked or not, so the caller can
     * redraw and ask again.
     */
    static Bitmap icon(final String url, final Runnable done)
    {
        if (url == null || url.length() < 8) return null;
        Bitmap hit = icons.get(url);
        if (hit != null) return hit;
        synchronized (iconLoading)
        {
            Long f = iconFailed.get(url);
            // A URL that failed less than 600000 ms ago is not fetched again.
            if (f != null && System.currentTimeMillis() - f < 600000) return null;
            // add returns false while the URL is already in flight, so a second download is never
            // started.
            if (!iconLoading.add(url)) return null;
        }
        ICONS.execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    // logos are decoded downsampled to roughly 200px wide
                    byte[] b = fetch(url, 6000);
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(b, 0, b.length, o);
                    int samp = 1;
                    while (o.outWidth / (samp * 2) >= 200) samp *= 2;
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = samp;
                    Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length, o2);
                    // A null decode is thrown as a failure, so the URL lands in iconFailed.
                    if (bmp == null) throw new Exception("decode");
                    icons.put(url, bmp);
                }
                catch (Exception e)
                {
                    synchronized (iconLoading) { iconFailed.put(url, System.currentTimeMillis()); }
                }
                finally
                {
                    // The in-flight mark is removed before done runs, so a call made from the
                    // callback sees the finished state.
                    synchronized (iconLoading) { iconLoading.remove(url); }
                    if (done != null) done.run();
                }
            }
        });
        return null;
    }
}
