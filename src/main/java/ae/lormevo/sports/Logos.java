package ae.lormevo.sports;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Async team-logo fetcher + bitmap LruCache. Callers pass a URL (from the team object)
 * and get back a Bitmap, or null while it downloads.
 */
public final class Logos {

  /** Run on the worker thread when a logo finishes loading, so the UI can repaint. */
  public static volatile Runnable onLoad;

  private static final LruCache<String, Bitmap> cache =
      new LruCache<String, Bitmap>(12 * 1024 * 1024) {   // 12 MB
        // Sizing entries by bitmap byte count makes the 12 MB limit measure pixel memory, not the
        // number of logos.
        protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
      };
  private static final Set<String> pending = new HashSet<String>();
  // Negative cache: URLs that failed this session, so a dead/404 logo isn't re-tried on
  // every redraw. Memory-only.
  private static final Set<String> failed = new HashSet<String>();
  private static final ExecutorService io = Executors.newFixedThreadPool(3);

  private Logos() {}

  /** NULL while fetching so caller can draw placeholder; calls onLoad when ready. sizePx = target square render size. */
  public static Bitmap get(String url, final int sizePx) {
    if (url == null || url.length() == 0) return null;
    // Request ESPN logos through the ESPN combiner at the target size.
    if (url.contains("espncdn.com/i/") && !url.contains("combiner")) {
      String path = url.replaceFirst("^https?://a\\.espncdn\\.com", "");
      // The size is clamped to at least 64. For example, sizePx 40 requests w=64&h=64, and sizePx
      // 120 requests w=120&h=120.
      url = "https://a.espncdn.com/combiner/i?img=" + path + "&w=" + Math.max(64, sizePx) + "&h=" + Math.max(64, sizePx);
    }
    final String requestUrl = url;
    // Each sizePx gets its own entry, even when the clamped request URL is the same.
    final String key = requestUrl + "|" + sizePx;   // size-aware cache key
    Bitmap hit = cache.get(key);
    if (hit != null) return hit;
    synchronized (pending) {
      // Nothing in this class clears failed, so a key that failed keeps returning null for the
      // life of the process.
      if (pending.contains(key) || failed.contains(key)) return null;
      pending.add(key);
    }
    try {
      io.execute(new Runnable() {
        public void run() {
          Bitmap bmp = null;
          HttpURLConnection c = null;
          try {
            c = (HttpURLConnection) new URL(requestUrl).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            InputStream in = c.getInputStream();
            try { bmp = BitmapFactory.decodeStream(in); } finally { in.close(); }
            // Downscale a large decode to ~sizePx so RAM stays bounded.
            if (bmp != null && Math.max(bmp.getWidth(), bmp.getHeight()) > sizePx * 1.5f) {
              // Example: sizePx 100 and a 400x200 decode gives 400 > 150, so s = 0.25 and the
              // result is 100x50.
              float s = (float) sizePx / Math.max(bmp.getWidth(), bmp.getHeight());
              Bitmap small = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * s)),
                                                     Math.max(1, Math.round(bmp.getHeight() * s)), true);
              // createScaledBitmap can return the same instance, so only recycle the source when a
              // new bitmap was made.
              if (small != bmp) bmp.recycle();
              bmp = small;
            }
          } catch (Exception ignored) {
          } finally {
            if (c != null) c.disconnect();
          }
          synchronized (pending) {
            pending.remove(key);
            if (bmp == null) failed.add(key);   // remember failures to avoid re-try storms
          }
          if (bmp != null) {
            cache.put(key, bmp);
            Runnable cb = onLoad;
            // This runs on an io worker thread, so the callback must not touch views directly.
            if (cb != null) cb.run();
          }
        }
      });
    } catch (Exception e) {
      // If the task could not be queued, drop the pending mark without recording a failure, so a
      // later get() tries again.
      synchronized (pending) { pending.remove(key); }
    }
    return null;
  }
}
