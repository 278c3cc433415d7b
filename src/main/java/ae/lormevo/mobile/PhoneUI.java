package ae.lormevo.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Base class for phone screens drawn directly on a Canvas: a top bar, a scrolling content band
 * per tab, an optional dock and an optional bottom tab bar.
 */
public abstract class PhoneUI extends View {

  // Nohemi weights, loaded once from assets.
  public static Typeface SB, M, R, L;

  // Palette. The accent is passed in per screen.
  public static final int SURFACE = 0xFF111319, SURFACE2 = 0xFF191C23, SURFACE3 = 0xFF22262F, LINE = 0x14FFFFFF;
  public static final int BG = 0xFF07080B, INK = 0xFFF5F1EA, MUTED = 0xFF9C958A, DIM = 0xFF5D5850, GOOD = 0xFF3DDC97, BAD = 0xFFFF5D5D, GOLD = 0xFFD8B26A;
  protected final int accent;
  protected final float dp;

  protected final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  protected final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  protected final RectF rf = new RectF();
  private final Path ip = new Path();   // reused by icon()
  private final OverScroller scroller;
  private final int touchSlop, minFling, maxFling;
  /**
   * Holds up to 8 tabs. Tab indices must stay in 0..7.
   */
  private final float[] scrolls = new float[8];   // per-tab scroll position
  private float contentH;
  // hit regions are recorded in draw order (topmost last) and hit-tested newest->oldest, so
  // popovers and sheets laid over the content always win the tap. each region knows whether it
  // belongs to the scrolling content band (clipped, scroll-shifted) or to fixed chrome.
  private final ArrayList<Hit> hits = new ArrayList<Hit>();
  private boolean drawingContent;   // true while drawing inside the scrolling content band
  protected float cTop, cBottom;    // the scrolling content band, for consumers that position scroll targets

  protected int tab = 0;
  protected String title;

  private float downX, downY, lastY; private boolean dragging, horizontal, down;
  private VelocityTracker velocityTracker;
  private String flash; private long flashAt;
  private final Runnable tick = new Runnable() { @Override public void run() { invalidate(); } };

  /** Posts a single redraw after `ms`, replacing any pending one. */
  private void schedule(long ms) { removeCallbacks(tick); postDelayed(tick, ms); }

  public PhoneUI(Context c, String title, int accent) {
    super(c);
    this.title = title;
    this.accent = accent;
    dp = c.getResources().getDisplayMetrics().density;
    // Fonts are static: loaded with the first screen's context and shared by every later instance.
    if (SB == null) {
      SB = font(c, "Nohemi-SemiBold");
      M = font(c, "Nohemi-Medium");
      R = font(c, "Nohemi-Regular");
      L = font(c, "Nohemi-Light");
    }
    scroller = new OverScroller(c);
    ViewConfiguration vc = ViewConfiguration.get(c);
    touchSlop = vc.getScaledTouchSlop();
    minFling = vc.getScaledMinimumFlingVelocity();
    maxFling = vc.getScaledMaximumFlingVelocity();
    setBackgroundColor(BG);
    setHapticFeedbackEnabled(true);   // buttons are drawn, so taps trigger feedback manually
  }

  private static Typeface font(Context c, String name) {
    // A missing or unreadable asset falls back to the default typeface.
    try { return Typeface.createFromAsset(c.getAssets(), "fonts/" + name + ".ttf"); }
    catch (Exception e) { return Typeface.DEFAULT; }   // never take the screen down over a font
  }

  /** Switches tab; re-tapping the current one snaps it to its top. */
  public void selectTab(int i) {
    if (i == tab) { scrollTo(0); return; }
    tab = i;
    // A fling still running would keep writing into scrolls[tab] of the newly selected tab, so it
    // is stopped first.
    scroller.forceFinished(true);
    onTab(i);
    invalidate();
  }

  /** Moves the current tab's scroll to `y` in document coordinates, instantly. Subclasses
   *  position off measurements made while drawing -- call this after the layout has been drawn
   *  at least once. */
  public void scrollTo(float y) {
    scroller.forceFinished(true);
    // Only the lower bound is enforced here. Values past the end are pulled back on the next draw.
    scrolls[tab] = Math.max(0f, y);
    invalidate();
  }

  /** Current tab's scroll position (document coordinates; 0 = top). */
  public float scrollY() { return scrolls[tab]; }

  /** Subclass hook: a different tab was selected. */
  protected void onTab(int tab) { }
  /** Subclass hook: paint tab i from (left, top) within width w. Return the y just below its
   *  last content. */
  protected abstract float drawTab(Canvas c, int i, float left, float top, float w);

  /** Tab labels; null = no tab bar. */
  protected String[] tabs() { return null; }
  /** Optional vector icon names (PhoneUI.icon) per tab, index-matched to tabs(). */
  protected String[] tabIcons() { return null; }
  /**
   * Paints a custom icon for tab i centred at (cx, cy) and returns true, or returns false to
   * fall back to the stroked icon() glyph.
   */
  protected boolean tabIcon(Canvas c, int i, float cx, float cy, float size, int color) { return false; }
  /** Pixel height of chrome pinned between the content band and the tab bar (0 = none).
   *  Content scrolls and clips above it. */
  protected float dockHeight() { return 0; }
  /** Paints the dock into [top, top+dockHeight()) — call text()/icon() the same way drawTab does. */
  protected void drawDock(Canvas c, float top, float w) { }

  /** Back gesture: return true if the screen consumed it. */
  public boolean back() { return false; }
  /** Optional top-bar action ("＋ New"); null = none. */
  protected String action() { return null; }
  protected void onAction() { }
  /** Optional overlay painted over everything (sheets, popovers). Hit regions registered by the
      overlay are tested first. */
  protected boolean drawOverlay(Canvas c, float w, float h) { return false; }
  /** Optional second line under the title in the bar. */
  protected String subtitle() { return null; }
  /** Return true to consume horizontal swipes (e.g. pager navigation). */
  protected boolean onSwipe(int dir) { return false; }
  /** Redraw interval in ms while this screen is visible; 0 = draws only on invalidate(). */
  protected int frameMs() { return 0; }

  public void toast(String msg) { flash = msg; flashAt = System.currentTimeMillis(); invalidate(); }

  /** Register a clickable region; coordinates are relative to the canvas. */
  public void tap(float l, float t, float r, float b, Runnable run) {
    Hit h = new Hit();
    // Records whether the region was registered inside the scrolling band, for the band check in
    // the tap hit-test.
    h.left = l; h.top = t; h.right = r; h.bottom = b; h.run = run; h.content = drawingContent;
    hits.add(h);
  }
  /** True while the given rect is under the finger — feed it into the bg passed to card()/button(). */
  public boolean pressing(float l, float t, float r, float b) {
    // Content presses only highlight when the touch began inside the band, matching the skip in
    // the tap hit-test.
    return down && !dragging && !horizontal && (!drawingContent || (downY >= cTop && downY <= cBottom)) && downX >= l && downX <= r && downY >= t && downY <= b;
  }

  // ---- draw ----

  @Override protected void onDraw(Canvas c) {
    int w = getWidth(), h = getHeight();
    // Nothing can be laid out before the view has a width.
    if (w == 0) return;
    // Advances a running fling before drawing, so the frame uses the new position. The next frame
    // is requested while it runs.
    if (scroller.computeScrollOffset()) { scrolls[tab] = scroller.getCurrY(); postInvalidateOnAnimation(); }
    // Hit regions are rebuilt on every draw, so a tap always resolves against the most recently
    // drawn frame.
    hits.clear();

    String[] ts = tabs();
    float bar = 56 * dp, bot = ts != null ? 64 * dp : 0, dock = dockHeight();
    cTop = bar; cBottom = h - bot - dock;
    float left = 16 * dp;
    float pad = left;
    // The content band is clipped between the top bar and the dock/tab bar; each tab keeps its
    // own scroll position.
    c.save();
    c.clipRect(0, cTop, w, cBottom);
    drawingContent = true;
    // Content is drawn shifted up by the tab's scroll. The 8dp is top padding inside the band.
    float end = drawTab(c, tab, left, cTop + 8*dp - scrolls[tab], w - left - pad);
    drawingContent = false;
    c.restore();
    // Document height of the tab. drawTab started at cTop + 8dp - scroll, so end + scroll - cTop
    // is the drawn extent, plus a 24dp bottom margin. With dp = 3, cTop = 168, scroll = 300 and
    // end = 900, contentH = 900 + 300 - 168 + 72 = 1104.
    contentH = end + scrolls[tab] - cTop + 24 * dp;
    float maxScroll = Math.max(0, contentH - (cBottom - cTop));
    // Pulls the scroll back when content got shorter than the old position. This waits for the
    // scroller to finish so a fling's overscroll bounce is not cut off mid-flight.
    if (scrolls[tab] > maxScroll && scroller.isFinished()) { scrolls[tab] = maxScroll; postInvalidateOnAnimation(); }

    if (maxScroll > 0) {   // subtle scroll indicator
      // Thumb height is proportional to the visible fraction, with a 24dp minimum. A 600px band
      // over 1800px of content gives a 200px thumb.
      float frac = (cBottom - cTop) / contentH, thumbH = Math.max(24 * dp, (cBottom - cTop) * frac);
      // Maps scroll 0..maxScroll onto the track left over after the thumb.
      float thumbY = cTop + ((cBottom - cTop) - thumbH) * (scrolls[tab] / maxScroll);
      fill.setColor(0x33FFFFFF);
      rf.set(w - 3.5f * dp, thumbY, w - 1.5f * dp, thumbY + thumbH);
      c.drawRoundRect(rf, dp, dp, fill);
    }

    // Opaque top bar; a hairline appears under it once the content scrolls.
    fill.setColor(BG);
    c.drawRect(0, 0, w, bar, fill);
    if (scrolls[tab] > 2) {
      fill.setColor(LINE);
      c.drawRect(0, bar - 1, w, bar, fill);
    }
    if (pressing(0, 0, 56 * dp, bar)) { fill.setColor(LINE); c.drawCircle(28 * dp, bar / 2, 20 * dp, fill); }
    icon(c, "back", 28 * dp, bar / 2, 22 * dp, INK);   // one vector back arrow, carried by every bar
    // The fallback back() finishes the host, so the view's context must be an Activity.
    tap(0, 0, 56 * dp, bar, new Runnable() { @Override public void run() { if (!back()) ((Activity) getContext()).finish(); } });
    String sub = subtitle(), act = action();
    // The pill is its text plus 28dp of padding.
    float actW = act == null ? 0 : textW(act, 13 * dp, M) + 28*dp;
    if (sub == null) {   // single-line title
      // The title gets the width left after the 60dp inset, the action pill and margins.
      text(c, ellip(title, w - 72*dp - actW - 16*dp, 19 * dp, SB), 60*dp, bar/2 + 7*dp, 19 * dp, SB, INK, Align.LEFT);
    } else {
      text(c, ellip(title, w - 72*dp - actW - 16*dp, 17 * dp, SB), 60*dp, bar/2 + 1*dp, 17 * dp, SB, INK, Align.LEFT);
      text(c, ellip(sub, w - 72*dp - actW - 16*dp, 11.5f * dp, R), 60*dp, bar/2 + 17*dp, 11.5f * dp, R, MUTED, Align.LEFT);
    }
    if (act != null) {   // top-bar action pill
      rf.set(w - 12*dp - actW, bar/2 - 16*dp, w - 12*dp, bar/2 + 16*dp);
      fill.setColor(pressing(rf.left, rf.top, rf.right, rf.bottom) ? SURFACE3 : SURFACE2);
      c.drawRoundRect(rf, 16*dp, 16*dp, fill);
      text(c, act, rf.centerX(), rf.centerY() + 4.5f*dp, 13 * dp, M, INK, Align.CENTER);
      tap(rf.left, rf.top, rf.right, rf.bottom, new Runnable() { @Override public void run() { onAction(); } });
    }

    if (dock > 0) {
      // Pinned chrome between scroll area and tab bar -- solid, so scrolled content can never show through.
      fill.setColor(SURFACE); c.drawRect(0, cBottom, w, cBottom + dock, fill);
      fill.setColor(LINE); c.drawRect(0, cBottom, w, cBottom + 1, fill);
      drawDock(c, cBottom, w);
    }

    if (ts != null) { // bottom tab bar
      fill.setColor(0xFF0B0C10); c.drawRect(0, h - bot, w, h, fill);
      fill.setColor(LINE); c.drawRect(0, h - bot, w, h - bot + 1, fill);
      String[] tis = tabIcons();
      float tw = w / (float) ts.length;
      for (int i = 0; i < ts.length; i++) {
        float cx = tw * i + tw / 2;
        boolean active = i == tab;
        if (active) {
          rf.set(cx - 28*dp, h - bot + 8*dp, cx + 28*dp, h - bot + 36*dp);
          // Uses the accent's RGB with alpha 0x26 as the active tab's highlight pill.
          fill.setColor((accent & 0xFFFFFF) | 0x26000000);
          c.drawRoundRect(rf, 14*dp, 14*dp, fill);
        }
        int col = active ? INK : MUTED;
        final int ti = i;
        // When tabIcons() is non-null, it must have at least as many entries as tabs(). A null
        // entry falls back to a text-only tab.
        if (tis == null || tis[i] == null) {
          text(c, ts[i], cx, h - bot + 38*dp, 14 * dp, active ? SB : M, col, Align.CENTER);
        } else { // icon above a small label
          if (!tabIcon(c, i, cx, h - bot + 22*dp, 20 * dp, active ? accent : MUTED)) icon(c, tis[i], cx, h - bot + 22*dp, 20 * dp, active ? accent : MUTED);
          text(c, ts[i], cx, h - bot + 53*dp, 11 * dp, M, col, Align.CENTER);
        }
        // Each tab's tap column spans its full width slice and the whole bar height.
        final float cl = tw * i, ct = h - bot, cr = tw * (i + 1);
        tap(cl, ct, cr, h, new Runnable() { @Override public void run() { selectTab(ti); } });
      }
    }

    // The overlay is drawn after all chrome, so its regions are registered last and hit-tested
    // first.
    drawOverlay(c, w, h);

    if (flash != null) {
      // The toast stays up for 2200ms. While it shows, a 100ms redraw is kept pending so it
      // disappears close to its deadline.
      if (System.currentTimeMillis() - flashAt < 2200) {
        float pw = textW(flash, 14 * dp, M) + 36 * dp;
        // The toast sits 60dp above the content band's bottom, so it clears the dock and the tab
        // bar.
        float ft = cBottom - 60 * dp;
        rf.set(w / 2f - pw / 2, ft, w / 2f + pw / 2, ft + 40 * dp);
        fill.setColor(0xF0262A33);
        c.drawRoundRect(rf, 20 * dp, 20 * dp, fill);
        text(c, flash, w / 2f, ft + 25 * dp, 14 * dp, M, INK, Align.CENTER);
        schedule(100);
      } else flash = null;
    }
    int ms = frameMs();
    // The frame tick is only scheduled when no toast tick is pending and the window is visible.
    // Otherwise the loop stops until onWindowVisibilityChanged invalidates again.
    if (flash == null && ms > 0 && getWindowVisibility() == VISIBLE) schedule(ms);
  }

  @Override public boolean onTouchEvent(MotionEvent e) {
    float x = e.getX(), y = e.getY();
    if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
    velocityTracker.addMovement(e);
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        scroller.forceFinished(true);
        // A new touch stops any fling, so the finger catches the scroll.
        downX = x; downY = y; lastY = y; dragging = false; horizontal = false; down = true;
        invalidate();   // for the press highlight
        return true;
      case MotionEvent.ACTION_MOVE:
        float adx = x - downX, ady = y - downY;
        if (!dragging && !horizontal) {
          // A vertical drag needs movement past the slop that dominates the horizontal movement.
          // Only a press that began inside the band turns into a drag. A horizontal swipe needs
          // twice the slop and 1.5× dominance.
          if (Math.abs(ady) > touchSlop && Math.abs(ady) > Math.abs(adx))
            dragging = downY > cTop && downY < cBottom;   // only inside the content band scrolls
          else if (Math.abs(adx) > touchSlop * 2 && Math.abs(adx) > Math.abs(ady) * 1.5f) horizontal = true;
          if (dragging || horizontal) invalidate();   // drop the press
        }
        if (dragging) {
          float maxScroll = Math.max(0f, contentH - (cBottom - cTop));
          // Moving the finger down lowers the scroll. A drag is clamped to 0..maxScroll with no
          // overscroll.
          scrolls[tab] = Math.max(0, Math.min(maxScroll, scrolls[tab] - (y - lastY)));
          invalidate();
        }
        lastY = y;
        return true;
      case MotionEvent.ACTION_UP:
        down = false;
        float dx = x - downX;
        if (dragging) {
          // Velocity is in pixels per second, capped at the system maximum fling speed.
          velocityTracker.computeCurrentVelocity(1000, maxFling);
          float vy = velocityTracker.getYVelocity();
          if (Math.abs(vy) > minFling) {
            float maxScroll = Math.max(0f, contentH - (cBottom - cTop));
            // Velocity is negated because scroll grows opposite to the finger. The range is
            // 0..maxScroll, with up to 40dp of overscroll at either end.
            scroller.fling(0, (int) scrolls[tab], 0, (int) -vy, 0, 0, 0, (int) maxScroll, 0, (int) (40 * dp));
            postInvalidateOnAnimation();
          }
        } else if (horizontal) {
          float thr = dp * 60;   // minimum swipe distance
          // Needs at least 60dp of travel and a start inside the content band. Swipes on the bars
          // do nothing.
          if (Math.abs(dx) > thr && downY > cTop && downY < cBottom) {
            int towards = dx < 0 ? -1 : 1;
            if (!onSwipe(towards)) {
              String[] ts = tabs();
              if (ts != null) {
                // dx < 0 gives towards = -1, so nt = tab + 1. Out-of-range targets are ignored.
                int nt = tab - towards;   // default: swipe left goes to the next tab
                if (nt >= 0 && nt < ts.length) selectTab(nt);
              }
            }
          }
        } else {
          // Topmost-first, so an overlay beats whatever it left uncovered.
          for (int i = hits.size() - 1; i >= 0; i--) {
            Hit r = hits.get(i);
            // Content regions are skipped when the press lands outside the band. The clip hides
            // them there, but their rects can still lie under the bars.
            if (r.content && (downY < cTop || downY > cBottom)) continue;   // offscreen content doesn't exist
            if (downX >= r.left && downX <= r.right && downY >= r.top && downY <= r.bottom)
              { performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); r.run.run(); break; }
          }
        }
        // The tracker is recycled after every gesture and obtained again on the next event.
        velocityTracker.recycle(); velocityTracker = null;
        dragging = false; horizontal = false;
        invalidate();   // drop the press highlight
        return true;
      case MotionEvent.ACTION_CANCEL:
        down = false; dragging = false; horizontal = false;
        if (velocityTracker != null) { velocityTracker.recycle(); velocityTracker = null; }
        invalidate();
        return true;
    }
    return super.onTouchEvent(e);
  }

  /**
   * Drops any pending tick so no redraw is posted after detaching.
   */
  @Override protected void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }

  @Override protected void onWindowVisibilityChanged(int v) {
    super.onWindowVisibilityChanged(v);
    if (v == VISIBLE) invalidate();   // back on screen -> resume the tick loop immediately
  }

  // ---- draw helpers ----

  public void text(Canvas c, String s, float x, float y, float size, Typeface tf, int color, Align align) {
    if (s == null) return;
    p.setStyle(Paint.Style.FILL);
    p.setShader(null);
    p.setTypeface(tf);
    p.setTextSize(size);
    p.setColor(color);
    p.setTextAlign(align);
    c.drawText(s, x, y, p);
  }

  public float textW(String s, float size, Typeface tf) {
    p.setTypeface(tf); p.setTextSize(size);
    return s == null ? 0 : p.measureText(s);
  }

  public String ellip(String s, float maxW, float size, Typeface tf) {
    if (s == null) return "";
    if (textW(s, size, tf) <= maxW) return s;
    int n = s.length();
    int lo = 0;   // binary-search the longest prefix that still fits with an ellipsis
    while (lo < n) {
      // Rounding mid up guarantees lo = mid always advances. The invariant is that a prefix of
      // length lo fits with the ellipsis and anything longer than n does not.
      int mid = (lo + n + 1) / 2;
      if (textW(s.substring(0, mid) + "…", size, tf) <= maxW) lo = mid; else n = mid - 1;
    }
    // If no prefix fits, lo stays 0 and only the ellipsis is returned. The trim drops a trailing
    // space before the ellipsis.
    return s.substring(0, lo).trim() + "…";
  }

  /** Word-wraps into lines up to maxW, lineH apart; returns the y after the last line. */
  public float wrap(Canvas c, String s, float x, float y, float maxW, float size, Typeface tf, int color, float lineH, int maxLines) {
    if (s == null || s.length() == 0) return y;
    String[] words = s.split(" ");
    StringBuilder line = new StringBuilder();
    int lines = 0;
    for (int i = 0; i < words.length; i++) {
      String t = line.length() == 0 ? words[i] : line + " " + words[i];
      // A single word wider than maxW is never split. It is placed alone on its line because the
      // line was empty.
      if (textW(t, size, tf) > maxW && line.length() > 0) {
        lines++;
        // Once maxLines breaks have happened, the current line plus all remaining words go onto
        // one ellipsized line.
        if (maxLines > 0 && lines == maxLines) {   // last allowed line truncates with an ellipsis
          StringBuilder rest = new StringBuilder(line);
          for (int k = i; k < words.length; k++) rest.append(' ').append(words[k]);
          text(c, ellip(rest.toString(), maxW, size, tf), x, y + size, size, tf, color, Align.LEFT);
          return y + lineH;
        }
        text(c, line.toString(), x, y + size, size, tf, color, Align.LEFT);
        y += lineH;
        line = new StringBuilder(words[i]);
      } else {
        line = new StringBuilder(t);
      }
    }
    if (line.length() > 0) { text(c, line.toString(), x, y + size, size, tf, color, Align.LEFT); y += lineH; }
    return y;
  }

  /** Measures a wrap() without drawing. */
  public float wrapH(String s, float maxW, float size, Typeface tf, float lineH, int maxLines) {
    if (s == null || s.length() == 0) return 0;
    int n = 1; StringBuilder line = new StringBuilder();
    for (String w : s.split(" ")) {
      String t = line.length() == 0 ? w : line + " " + w;
      // Uses the same break rule as wrap(), so the height matches what wrap() draws for the same
      // arguments.
      if (textW(t, size, tf) > maxW && line.length() > 0) { n++; line = new StringBuilder(w); }
      else line = new StringBuilder(t);
    }
    if (maxLines > 0) n = Math.min(n, maxLines);
    return n * lineH;
  }

  /** Flat rounded rect. */
  public void card(Canvas c, float l, float t, float r, float b, float radius, int bg) {
    fill.setShader(null);
    fill.setColor(bg);
    rf.set(l, t, r, b);
    c.drawRoundRect(rf, radius, radius, fill);
  }

  /** Tappable card: draws with the press highlight (lightened fill) and registers the hit region.
   *  Pass onClick = null to draw it without registering a tap. */
  public void button(Canvas c, float l, float t, float r, float b, float radius, int bg, Runnable onClick) {
    card(c, l, t, r, b, radius, pressing(l, t, r, b) ? lighten(bg) : bg);
    if (onClick != null) tap(l, t, r, b, onClick);
  }

  /** Stroked rounded rect in a palette color (outlines — chips, capsules); leaves the paint in FILL style. */
  public void stroke(Canvas c, float l, float t, float r, float b, float radius, int color, float w) {
    p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w); p.setColor(color);
    rf.set(l, t, r, b); c.drawRoundRect(rf, radius, radius, p); p.setStyle(Paint.Style.FILL);
  }

  public static int lighten(int c) {
    // Adds 18 to each RGB channel, capped at 255, and keeps alpha. For example 0xFF191C23 becomes
    // 0xFF2B2E35.
    int a = c >>> 24, r = Math.min(255, ((c >> 16) & 0xFF) + 18), g = Math.min(255, ((c >> 8) & 0xFF) + 18), b = Math.min(255, (c & 0xFF) + 18);
    return (a << 24) | (r << 16) | (g << 8) | b;
  }

  /** Replaces the alpha byte of color c with a. */
  public static int alpha(int c, int a) {
    // Only the low 8 bits of a end up in the alpha byte.
    return (c & 0xFFFFFF) | (a << 24);
  }

  /** Selectable chip (pill) with a label.
   *  Returns the chip width for callers that flow chips. */
  public float chip(Canvas c, String label, float x, float y, boolean active, Runnable onClick) {
    float w = textW(label, 13 * dp, M) + 28 * dp, h = 34 * dp;
    float l = x, t = y, r = x + w, b = y + h;
    boolean pressed = pressing(l, t, r, b);
    // An active chip always shows the accent and ignores the press highlight.
    card(c, l, t, r, b, h / 2, active ? accent : (pressed ? SURFACE3 : SURFACE2));
    text(c, label, (l + r) / 2, (t + b) / 2 + 4.5f * dp, 13 * dp, M, active ? 0xFF0A0A0A : INK, Align.CENTER);
    if (onClick != null) tap(l, t, r, b, onClick);
    return w;
  }

  /** Section header row: title, optional right-aligned link. */
  public float header(Canvas c, String s, float x, float y, float w, String link, Runnable onLink) {
    text(c, s, x, y + 20*dp, 17 * dp, SB, INK, Align.LEFT);
    if (link != null) {
      float lw = textW(link, 13*dp, M);
      text(c, link, x + w, y + 20*dp, 13 * dp, M, accent, Align.RIGHT);
      // The link's tap area extends 12dp left of its text and is 30dp tall.
      if (onLink != null) tap(x + w - lw - 12*dp, y, x + w, y + 30*dp, onLink);
    }
    return y + 34 * dp;
  }

  /** Cover-cropped bitmap clipped to a rounded rect. Null bitmap paints a solid tint card.
   *  Each call builds a shader and a matrix. */
  public void image(Canvas c, Bitmap art, float l, float t, float r, float b, float radius) {
    if (art == null) { card(c, l, t, r, b, radius, SURFACE2); return; }
    BitmapShader sh = new BitmapShader(art, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    float w = r - l, h = b - t;
    // Cover scaling picks the larger ratio so the rect is fully filled and the overflow is
    // centred. A 200×100 bitmap in a 100×100 rect gets scale 1 and an x offset of -50.
    float scale = Math.max(w / art.getWidth(), h / art.getHeight());
    Matrix m = new Matrix();
    m.setScale(scale, scale);
    m.postTranslate(l + (w - art.getWidth() * scale) / 2, t + (h - art.getHeight() * scale) / 2);
    sh.setLocalMatrix(m);
    fill.setColor(0xFFFFFFFF);
    fill.setShader(sh);
    rf.set(l, t, r, b);
    c.drawRoundRect(rf, radius, radius, fill);
    fill.setShader(null);
  }

  /** Soft vertical scrim for text legibility over art: fades from transparent at the top to
   *  `color` at the bottom. */
  public void shade(Canvas c, float l, float t, float r, float b, float radius, int color) {
    fill.setColor(0xFFFFFFFF);
    // The top stop is the same color with zero alpha, so the fade never shifts hue.
    fill.setShader(new LinearGradient(0, t, 0, b, (color & 0x00FFFFFF), color, Shader.TileMode.CLAMP));
    rf.set(l, t, r, b);
    c.drawRoundRect(rf, radius, radius, fill);
    fill.setShader(null);
  }

  /** Minimal progress bar (4dp). */
  public void progress(Canvas c, float l, float t, float r, float frac, int color) {
    float h = 4 * dp; float b = t + h, rad = h / 2;
    card(c, l, t, r, b, rad, SURFACE3);
    // frac is clamped to 0..1, so out-of-range values draw an empty or full bar.
    card(c, l, t, l + (r - l) * Math.max(0, Math.min(1, frac)), b, rad, color);
  }

  public void icon(Canvas c, String id, float cx, float cy, float size, int color) {
    // Glyphs are authored on a 24-unit grid. The stroke width of 2 is in grid units, so it scales
    // with size.
    float s = size / 24f;
    c.save();
    c.translate(cx - s*12, cy - s*12);
    c.scale(s, s);
    p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setColor(color);
    Path ip = this.ip; ip.reset();
    switch (id) {
      case "music": ip.moveTo(9, 18); ip.lineTo(9, 5); ip.lineTo(21, 3); ip.lineTo(21, 16); c.drawCircle(6, 18, 3, p); c.drawCircle(18, 16, 3, p); break;
      case "radio": // signal
        c.drawCircle(12, 12, 2, p);
        ip.moveTo(16.24f, 7.76f); ip.cubicTo(18.6f, 10.1f, 18.6f, 13.9f, 16.24f, 16.24f);
        ip.moveTo(7.76f, 16.24f); ip.cubicTo(5.4f, 13.9f, 5.4f, 10.1f, 7.76f, 7.76f);
        ip.moveTo(19.07f, 4.93f); ip.cubicTo(23.0f, 8.8f, 23.0f, 15.2f, 19.07f, 19.07f);
        ip.moveTo(4.93f, 19.07f); ip.cubicTo(1.0f, 15.2f, 1.0f, 8.8f, 4.93f, 4.93f);
        break;
      case "home":
        ip.moveTo(3, 10); ip.lineTo(12, 3); ip.lineTo(21, 10); ip.lineTo(21, 20); ip.lineTo(15, 20); ip.lineTo(15, 14); ip.lineTo(9, 14); ip.lineTo(9, 20); ip.lineTo(3, 20); ip.close(); break;
      case "chevron": ip.moveTo(9, 18); ip.lineTo(15, 12); ip.lineTo(9, 6); break;
      case "chart": ip.moveTo(3, 3); ip.lineTo(3, 21); ip.lineTo(21, 21); ip.moveTo(7, 16); ip.lineTo(11, 11); ip.lineTo(14, 14); ip.lineTo(20, 7); break;
      case "search": c.drawCircle(11, 11, 7, p); ip.moveTo(21, 21); ip.lineTo(16.65f, 16.65f); break;
      case "clock": c.drawCircle(12, 12, 10, p); ip.moveTo(12, 6); ip.lineTo(12, 12); ip.lineTo(16, 14); break;
      case "close": ip.moveTo(18, 6); ip.lineTo(6, 18); ip.moveTo(6, 6); ip.lineTo(18, 18); break;
      case "settings":
        c.drawCircle(12, 12, 3, p);
        c.drawCircle(12, 12, 8, p);
        for (int k = 0; k < 6; k++) { double a = k * Math.PI / 3; ip.moveTo(12 + (float) Math.cos(a) * 8, 12 + (float) Math.sin(a) * 8); ip.lineTo(12 + (float) Math.cos(a) * 10.5f, 12 + (float) Math.sin(a) * 10.5f); }
        break;
      case "back": ip.moveTo(15, 18); ip.lineTo(9, 12); ip.lineTo(15, 6); break;
      // Play is the one glyph filled as well as stroked.
      case "play": ip.moveTo(7, 4); ip.lineTo(20, 12); ip.lineTo(7, 20); ip.close(); p.setStyle(Paint.Style.FILL_AND_STROKE); break;
      case "pause": c.drawRect(6, 4, 9, 20, p); c.drawRect(15, 4, 18, 20, p); break;
      case "prev": ip.moveTo(19, 20); ip.lineTo(9, 12); ip.lineTo(19, 4); ip.close(); ip.moveTo(5, 19); ip.lineTo(5, 5); break;
      case "next": ip.moveTo(5, 4); ip.lineTo(15, 12); ip.lineTo(5, 20); ip.close(); ip.moveTo(19, 5); ip.lineTo(19, 19); break;
      case "refresh": ip.addArc(new RectF(3, 3, 21, 21), -60, 300); ip.moveTo(21, 3); ip.lineTo(21, 8); ip.lineTo(16, 8); break;
      case "plus": ip.moveTo(12, 5); ip.lineTo(12, 19); ip.moveTo(5, 12); ip.lineTo(19, 12); break;
      case "check": ip.moveTo(20, 6); ip.lineTo(9, 17); ip.lineTo(4, 12); break;
      case "user": c.drawCircle(12, 7, 4, p); ip.moveTo(4, 21); ip.cubicTo(4, 16.5f, 7.6f, 14, 12, 14); ip.cubicTo(16.4f, 14, 20, 16.5f, 20, 21); break;
      case "calendar": rf.set(3, 4, 21, 22); c.drawRoundRect(rf, 2, 2, p); ip.moveTo(16, 2); ip.lineTo(16, 6); ip.moveTo(8, 2); ip.lineTo(8, 6); ip.moveTo(3, 10); ip.lineTo(21, 10); break;
      case "globe": c.drawCircle(12, 12, 10, p); ip.moveTo(2, 12); ip.lineTo(22, 12); c.drawOval(new RectF(8, 2, 16, 22), p); break;
      case "trophy": ip.moveTo(6, 4); ip.lineTo(18, 4); ip.lineTo(18, 9); ip.cubicTo(18, 12.5f, 15.5f, 15, 12, 15); ip.cubicTo(8.5f, 15, 6, 12.5f, 6, 9); ip.close(); ip.moveTo(6, 6); ip.lineTo(3, 6); ip.cubicTo(3, 9, 4.5f, 10, 6, 10); ip.moveTo(18, 6); ip.lineTo(21, 6); ip.cubicTo(21, 9, 19.5f, 10, 18, 10); ip.moveTo(12, 15); ip.lineTo(12, 19); ip.moveTo(8, 21); ip.lineTo(16, 21); ip.moveTo(9, 19); ip.lineTo(15, 19); break;
      case "volume": // speaker with two sound waves
        ip.moveTo(11, 5); ip.lineTo(6, 9); ip.lineTo(2, 9); ip.lineTo(2, 15); ip.lineTo(6, 15); ip.lineTo(11, 19); ip.close();
        ip.moveTo(15.5f, 8.5f); ip.cubicTo(17.5f, 10.5f, 17.5f, 13.5f, 15.5f, 15.5f);
        ip.moveTo(19, 5); ip.cubicTo(22.9f, 8.9f, 22.9f, 15.1f, 19, 19);
        break;
      case "car": // side profile: cabin, body, wheels
        ip.moveTo(5, 17); ip.lineTo(3, 17); ip.lineTo(3, 12); ip.lineTo(6, 7); ip.lineTo(18, 7); ip.lineTo(21, 12); ip.lineTo(21, 17); ip.lineTo(19, 17);
        ip.moveTo(9, 17); ip.lineTo(15, 17); ip.moveTo(3, 12); ip.lineTo(21, 12);
        c.drawCircle(7, 17, 2, p); c.drawCircle(17, 17, 2, p);
        break;
      case "layers": // isometric stack of three planes
        ip.moveTo(12, 2); ip.lineTo(22, 7); ip.lineTo(12, 12); ip.lineTo(2, 7); ip.close();
        ip.moveTo(2, 12); ip.lineTo(12, 17); ip.lineTo(22, 12);
        ip.moveTo(2, 17); ip.lineTo(12, 22); ip.lineTo(22, 17);
        break;
      case "tv": rf.set(2, 7, 22, 20); c.drawRoundRect(rf, 2, 2, p); ip.moveTo(17, 2); ip.lineTo(12, 7); ip.lineTo(7, 2); break;
      case "news": rf.set(3, 3, 21, 21); c.drawRoundRect(rf, 2, 2, p); ip.moveTo(7, 8); ip.lineTo(17, 8); ip.moveTo(7, 12); ip.lineTo(17, 12); ip.moveTo(7, 16); ip.lineTo(13, 16); break;
      case "map": c.drawCircle(12, 10, 3, p); ip.moveTo(12, 22); ip.cubicTo(6, 16, 4, 13, 4, 10); ip.cubicTo(4, 5.5f, 7.6f, 2, 12, 2); ip.cubicTo(16.4f, 2, 20, 5.5f, 20, 10); ip.cubicTo(20, 13, 18, 16, 12, 22); break;
      case "sun": c.drawCircle(12, 12, 4, p); for (int k = 0; k < 8; k++) { double a = k * Math.PI / 4; ip.moveTo(12 + (float) Math.cos(a) * 7, 12 + (float) Math.sin(a) * 7); ip.lineTo(12 + (float) Math.cos(a) * 9.5f, 12 + (float) Math.sin(a) * 9.5f); } break;
      case "heart":
        ip.moveTo(12, 20); ip.cubicTo(4, 14, 2, 10, 4.5f, 6.5f); ip.cubicTo(7, 3.5f, 10.5f, 4.5f, 12, 7.5f);
        ip.cubicTo(13.5f, 4.5f, 17, 3.5f, 19.5f, 6.5f); ip.cubicTo(22, 10, 20, 14, 12, 20); break;
      case "star": // 5-point; outer radius 10, inner 4.2 around (12, 12.6)
        for (int k = 0; k < 10; k++) { double a = Math.PI / 2 + k * Math.PI / 5; float r = k % 2 == 0 ? 10f : 4.2f; float sx = 12 - (float) (Math.cos(a) * r), sy = 12.6f - (float) (Math.sin(a) * r); if (k == 0) ip.moveTo(sx, sy); else ip.lineTo(sx, sy); }
        ip.close();
        break;
      case "flag": ip.moveTo(4, 22); ip.lineTo(4, 3); ip.cubicTo(8, 1, 12, 5, 16, 3); ip.lineTo(20, 3); ip.lineTo(20, 14); ip.cubicTo(16, 16, 12, 12, 8, 14); ip.lineTo(4, 15); break;
      case "info": c.drawCircle(12, 12, 10, p); ip.moveTo(12, 16); ip.lineTo(12, 12); c.drawPoint(12, 8, p); break;
      case "moon": ip.moveTo(12, 3); ip.cubicTo(7, 3, 3, 7, 3, 12); ip.cubicTo(3, 17, 7, 21, 12, 21); ip.cubicTo(16.5f, 21, 20, 18, 21, 13.8f); ip.cubicTo(16, 16, 9.5f, 12, 12, 3); break;
      case "droplet": ip.moveTo(12, 2.7f); ip.lineTo(17.7f, 8.4f); ip.cubicTo(20.8f, 11.5f, 20.8f, 16.6f, 17.7f, 19.7f); ip.cubicTo(14.5f, 22.8f, 9.5f, 22.8f, 6.3f, 19.7f); ip.cubicTo(3.2f, 16.6f, 3.2f, 11.5f, 6.3f, 8.4f); ip.close(); break;
      case "compass": c.drawCircle(12, 12, 10, p); ip.moveTo(16.2f, 7.8f); ip.lineTo(14.1f, 14.1f); ip.lineTo(7.8f, 16.2f); ip.lineTo(9.9f, 9.9f); ip.close(); break;
      case "book": ip.moveTo(4, 19.5f); ip.cubicTo(4, 18, 5, 17, 6.5f, 17); ip.lineTo(20, 17); ip.lineTo(20, 2); ip.lineTo(6.5f, 2); ip.cubicTo(5, 2, 4, 3, 4, 4.5f); ip.lineTo(4, 19.5f); ip.cubicTo(4, 21, 5, 22, 6.5f, 22); ip.lineTo(20, 22); ip.lineTo(20, 17); break;
      case "plane": ip.moveTo(12, 2); ip.lineTo(13.5f, 9); ip.lineTo(21, 13); ip.lineTo(21, 15); ip.lineTo(13.5f, 13); ip.lineTo(13, 19); ip.lineTo(15.5f, 21); ip.lineTo(15.5f, 22); ip.lineTo(12, 21); ip.lineTo(8.5f, 22); ip.lineTo(8.5f, 21); ip.lineTo(11, 19); ip.lineTo(10.5f, 13); ip.lineTo(3, 15); ip.lineTo(3, 13); ip.lineTo(10.5f, 9); ip.close(); break;
      case "bell": ip.moveTo(6, 8); ip.cubicTo(6, 4.7f, 8.7f, 2, 12, 2); ip.cubicTo(15.3f, 2, 18, 4.7f, 18, 8); ip.cubicTo(18, 15, 21, 17, 21, 17); ip.lineTo(3, 17); ip.cubicTo(3, 17, 6, 15, 6, 8); ip.moveTo(10.3f, 21); ip.cubicTo(11, 22.3f, 13, 22.3f, 13.7f, 21); break;
      case "list": for (int k = 0; k < 3; k++) { ip.moveTo(8, 6 + k * 6); ip.lineTo(21, 6 + k * 6); c.drawPoint(3.5f, 6 + k * 6, p); } break;
      case "grid": c.drawRect(3, 3, 10, 10, p); c.drawRect(14, 3, 21, 10, p); c.drawRect(14, 14, 21, 21, p); c.drawRect(3, 14, 10, 21, p); break;
      // Unknown ids draw a plain circle.
      default: c.drawCircle(12, 12, 9, p); break;
    }
    c.drawPath(ip, p);
    // p is shared with text() and stroke(), so it is returned to FILL before leaving.
    p.setStyle(Paint.Style.FILL);
    c.restore();
  }

  private static final class Hit { float left, top, right, bottom; boolean content; Runnable run; }
}
