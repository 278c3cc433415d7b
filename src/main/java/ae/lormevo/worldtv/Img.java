package ae.lormevo.worldtv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tiny async bitmap loader + LRU cache. Images are decoded with an inSampleSize so the
 * cached bitmaps stay small.
 */
public final class Img {

  // Redraw hook: invalidated whenever a load finishes.
  static volatile View target;

  // ~16MB cap.
  private static final LruCache<String,Bitmap> cache =
      new LruCache<String,Bitmap>(16 * 1024 * 1024) {
        // Byte-count sizing makes the 16 MB cap measure pixel memory.
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
      };
  // URLs in flight, and when each URL last failed.
  private static final Set<String> loading = new HashSet<String>();
  private static final Map<String,Long> failed = new HashMap<String,Long>();
  private static final long FAIL_TTL_MS = 10 * 60 * 1000L;
  private static final ExecutorService ex = Executors.newFixedThreadPool(3);

  /** Returns the cached bitmap for url, or null (and starts an async load that redraws via target). */
  static Bitmap get(final String url) {
    if (url == null || url.length() == 0) return null;
    Bitmap hit = cache.get(url);
    if (hit != null) return hit;
    synchronized (loading) {
      Long f = failed.get(url);
      // Failures expire after FAIL_TTL_MS (10 minutes), after which the URL is fetched again.
      if (f != null && System.currentTimeMillis() - f.longValue() < FAIL_TTL_MS) return null;  // tried recently & failed → skip
      // add() returns false when the URL is already present, which both checks and claims it
      // atomically under the lock.
      if (!loading.add(url)) return null;   // already in flight
    }
    ex.execute(new Runnable() { public void run() {
      HttpURLConnection c = null; Bitmap b = null;
      try {
        try {
          c = (HttpURLConnection) new URL(url).openConnection();
          c.setConnectTimeout(6000); c.setReadTimeout(8000);
          c.setRequestProperty("User-Agent","WorldOfTV/1.0 (Android TV)");
          InputStream in = c.getInputStream();
          ByteArrayOutputStream buf = new ByteArrayOutputStream();
          try {
            byte[] tmp = new byte[16384]; int n;
            while ((n = in.read(tmp)) > 0 && buf.size() < 3 * 1024 * 1024) buf.write(tmp, 0, n);   // cap 3MB (defends decode OOM)
          } finally { in.close(); }
          // Nulling c keeps the catch blocks from disconnecting a second time.
          c.disconnect(); c = null;
          byte[] data = buf.toByteArray();
          BitmapFactory.Options bo = new BitmapFactory.Options(); bo.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(data, 0, data.length, bo);
          int s = 1;  // subsample to keep decoded bitmap small
          while (bo.outWidth / (s * 2) >= 256 && bo.outHeight / (s * 2) >= 128) s *= 2;
          BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
          b = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
          // A null decode is thrown so it lands in the failed memo, the same as a network error.
          if (b == null) throw new Exception("decode");   // route to the failed-memo path so we don't re-fetch forever
          cache.put(url, b);   // memory-only
        } catch (Exception e) {
          if (c != null) c.disconnect();   // close the socket on failure too
          synchronized (loading) { failed.put(url, System.currentTimeMillis()); }  // memo so we don't re-try this URL for a while
        } catch (Error err) {
          if (c != null) c.disconnect();
          throw err;
        }
      } finally {
        synchronized (loading) { loading.remove(url); }
        // The target redraws after every finished load, including failures.
        View t = target; if (t != null) t.postInvalidate();
      }
    } });
    return null;
  }
}
