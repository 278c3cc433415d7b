/*
 * Draws a remote-driven, full-screen sports browser on a virtual canvas 1920 units wide, with
 * three modes: a match grid beside a sport rail, a match centre for one match, and a squad page
 * for one team. onKey turns remote keys into changes of mode, focus, sport or scroll target, then
 * invalidates. onDraw scales the canvas and calls ensureLayout, which rebuilds the grid items only
 * when the Espn list, sport or status changes; it then calls the drawer for the current mode.
 * Scroll values ease toward their targets one frame at a time, and each drawer reports whether it
 * still animates, which decides if the next frame comes after 33 ms or at the next minute. Drawing
 * shares a few paints, a RectF and a Calendar, and the txt, wrap and logo helpers set typeface,
 * size and colour on every call.
 */
package ae.lormevo.sports;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen sports grid driven by the remote, with a sport rail, match centre and squad page.
 * Item kinds: 0 hero, 1 card, 2 section divider, 3 day divider.
 */
public class SportsView extends View {
  static final String   ELL    = "\u2026";
  static final String   TABS[]  = { "Summary", "Line-ups", "Player stats" };
  /**
   * Cricket replaces only the second tab label; tabOf maps focus stops onto these three indices
   * for both arrays.
   */
  static final String   TABS_CRICKET[] = { "Summary", "Squads", "Player stats" };
  static final String   SECTIONS[] = { "Live now", "Your teams", "Upcoming", "Results" };
  /**
   * drawTennis takes its set column headers from here, so it labels at most seven columns.
   */
  static final String   SET_LABELS[] = { "Set 1", "Set 2", "Set 3", "Set 4", "Set 5", "Set 6", "Set 7" };
  /**
   * The digit shown on the rail for each sport matches the key 1 to 4 that jumps to it in onKey.
   */
  static final String   NUMS[] = { "1", "2", "3", "4" };
  /**
   * Strings for 0 to 99 are built once, so the rail's per-frame live counts draw without
   * allocating; drawRail shows "99+" for counts of 100 or more.
   */
  static final String   COUNTS[] = new String[100];
  static { for (int n = 0; n < COUNTS.length; n++) COUNTS[n] = String.valueOf(n); }

  // virtual canvas, 1920 wide
  private float s = 1f, H = 1080f;

  // Nohemi family with system fallbacks
  private final Typeface SEMI, REG, MED, LIGHT;

  static final int BG = 0xFF07080B;
  static final int CARD = 0xFF0F1217;        // panel
  static final int CARD_HI = 0xFF161A21;
  static final int TRACK = 0xFF1A1E25;
  static final int MUTED = 0xFF8A93A0;       // secondary text
  static final int DIM = 0xFF4A515C;         // tertiary text
  static final int LINE = 0xFF1C2028;
  static final int LIVE = 0xFFFF4D4D;        // red — live only
  static final int GOLD = 0xFFD8B26A;        // your teams
  static final int SOFT = 0xFFC4CAD3;
  static final int TEXT = 0xFFF2F4F7;
  static final int ACCENT = 0xFF2BE38B;
  static final int BAR_LO = 0xFF3A414C;
  static final int RAIL = 0xFF0A0C10;

  // hero plate
  static final float HERO_H = 340;
  static final float SEC_H = 82;
  static final float DAY_H = 58;
  // cards — 3 columns
  static final float COLS = 3f;
  static final float GAP = 28;
  static final float RAIL_W = 340;
  /**
   * X0 sits 44 units right of the rail edge at RAIL_W, so cards never start under the rail.
   */
  static final float X0 = 384;
  static final float CW = 1476;
  /**
   * Three columns share the content width less two gaps: (1476 - 2 * 28) / 3 = 473.333, so the
   * third card ends exactly at X0 + CW = 1860.
   */
  static final float CARD_W = 473.33334f;
  static final float CARD_H = 212;
  static final float TOP = 56;
  static final float BODY_TOP = 56 + 456;          // 512, top of the detail body
  /**
   * LIST, DETAIL and SQUAD are values of mode; the K_ values are values of Item.kind.
   */
  static final int LIST = 0, DETAIL = 1, SQUAD = 2, K_HERO = 0, K_CARD = 1, K_SEC = 2, K_DAY = 3;

  /**
   * frameTick only invalidates; onDraw posts it again through nextFrame, which keeps the redraw
   * loop going.
   */
  private final Runnable frameTick = new Runnable() {
    @Override public void run() { invalidate(); }
  };

  /**
   * Removing any pending tick first means at most one frame is queued. No tick is posted while the
   * window is hidden or detached, so the loop stops until a later invalidate.
   */
  void nextFrame(long delay) {
    removeCallbacks(frameTick);
    if (getWindowVisibility() == VISIBLE && isAttachedToWindow()) postDelayed(frameTick, delay);
  }

  /**
   * A visible window gets a fresh draw, and onDraw restarts the frame loop; any other visibility
   * drops the pending tick.
   */
  @Override protected void onWindowVisibilityChanged(int v) {
    super.onWindowVisibilityChanged(v);
    if (v == VISIBLE) invalidate(); else removeCallbacks(frameTick);
  }

  /**
   * The pending tick is removed so it cannot fire after the view leaves its window.
   */
  @Override protected void onDetachedFromWindow() {
    removeCallbacks(frameTick);
    super.onDetachedFromWindow();
  }

  /**
   * Source of the per-sport match lists and status strings read on every layout and draw, and of
   * the detail and squad objects whose loaded and failed flags the drawers poll.
   */
  private final Espn espn;
  private boolean railFocus;                                      // left nav owns the remote
  /**
   * Rail index 0 to 3; it also indexes espn.lists, espn.status and the per-sport arrays below.
   */
  private int sport = 0;
  /**
   * The eased list scroll actually drawn; scrollT holds the target it moves toward.
   */
  private float scroll;
  /**
   * focusKey, focusIdx and scrollT keep one slot per sport, so switching sport returns to the item
   * and scroll last used there.
   */
  private final String focusKey[] = new String[4];                // per-sport focused item
  private final int    focusIdx[] = new int[4];
  private final float  scrollT[] = new float[4];
  /**
   * Index into foc of the focused grid item; callers clamp it to foc.size() - 1 before use.
   */
  private int fi;

  // layout
  static final class Item {
    int kind;            // 0 hero, 1 card, 2 section, 3 day
    Espn.Match m;
    String key;
    /**
     * Filled once by fillStrings at layout time, so date and time formatting does not run on each
     * frame.
     */
    String label, status, scoreText, dateLabel, when;
    float x, y, w, h;
    float anchor;        // scroll position when focused (lead-in text included)
    /**
     * row and col drive remote navigation in onKey; statusColor is chosen in fillStrings.
     */
    int row, col, statusColor;
  }

  /**
   * items holds every drawable item in layout order; foc holds only the hero and the cards, also
   * in layout order, and fi indexes foc.
   */
  private final ArrayList<Item> items = new ArrayList<>();
  private final ArrayList<Item> foc = new ArrayList<>();
  /**
   * builtList, builtStatus and builtSport are the inputs of the last layout; ensureLayout skips
   * rebuilding while all three still match.
   */
  private List<Espn.Match> builtList;
  private String builtStatus;
  private int builtSport = -1;
  /**
   * Total height of the laid-out grid, used to clamp scrollT to 0 through contentH - H.
   */
  private float contentH;
  /**
   * lrow, lcol and ly are ensureLayout's cursor: the next card row, column and top y.
   */
  private int lrow, lcol; private float ly; private float pendingAnchor = -1; // lead-in y for next item after a divider
  /**
   * The pixel size the shaders were built for; onDraw rebuilds them when the view size changes.
   */
  private int shW, shH;
  private Shader bgGlow, fadeTop, fadeBot, heroBase, glowGreen, glowRed, glowGold, headBand;

  /**
   * tp draws all text, fp fills shapes, sp strokes outlines (set to STROKE in the constructor) and
   * bp draws bitmaps with filtering.
   */
  private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
  private final Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Reused for every rectangle drawn, so drawing allocates no rects.
   */
  private final RectF r = new RectF();
  /**
   * Holds up to two initials written by initials() and drawn by logo().
   */
  private final char ini[] = new char[2];

  // detail and squad state
  private int mode = LIST;
  /**
   * dm is the open match and det its detail object; detCalled is when det was last requested,
   * which drives the 46 s refresh of live matches.
   */
  private Espn.Match dm; private Espn.Detail det; private long detCalled;
  /**
   * Focus stop in the match centre: 0 is the summary tab, 1 and 2 are the two teams' "Full squad"
   * pills in line-ups, 3 is player stats.
   */
  private int stop;
  /**
   * dScroll eases toward dTarget; dMax is the scroll limit measured on the previous detail draw.
   */
  private float dScroll, dTarget, dMax;
  private float qScroll, qTarget, qMax;
  /**
   * Header texts for the open match, computed by headerStrings when a match opens or is refreshed.
   */
  private String dScore = "", dWhen = "", dTop = "", dStarts = "", dDay = "", dTime = "";
  private Espn.Squad sq; private int sqTeam; // 0 = first team, 1 = second team
  /**
   * Time of the last squad request; drawSquad asks again once 2 s pass with no result.
   */
  private long sqCalled;
  private String[] sqCols = new String[0];
  /**
   * The stat columns in sqCols are cached for one squad object and player count; either changing
   * rebuilds them.
   */
  private Espn.Squad sqColsFor; private int sqColsN = -1;
  private String sqSub = "";
  /**
   * Set by resume and cleared by pause; onDraw schedules frames only while it is true.
   */
  private boolean running;

  /**
   * Both formats use English month and day names regardless of the device locale.
   */
  private final SimpleDateFormat dayFmt = new SimpleDateFormat("EEE d MMM", Locale.ENGLISH);
  private final SimpleDateFormat dateFmt = new SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH);
  /**
   * The 12 or 24 hour choice is read once, in the constructor.
   */
  private SimpleDateFormat timeFmt; // set from device 12/24h format
  /**
   * Shared by dayKey, dayLabel, time and the rail clock, so date work allocates nothing per call.
   */
  private final Calendar cal = Calendar.getInstance();
  private final Date date = new Date();
  /**
   * Scratch list reused by ensureLayout to gather each section's matches.
   */
  private final ArrayList<Espn.Match> tmp = new ArrayList<>();

  /**
   * Builds the typefaces and time format and makes the view focusable so it can receive remote
   * keys.
   */
  public SportsView(Context c, Espn e) {
    super(c);
    espn = e;
    setFocusable(true);
    setFocusableInTouchMode(true);
    setBackgroundColor(BG);
    // Each typeface falls back when its asset fails to load; MED and LIGHT fall back to REG, which
    // may itself be the system fallback.
    SEMI = font(c, "fonts/Nohemi-SemiBold.ttf", Typeface.create("sans-serif-medium", Typeface.BOLD));
    REG = font(c, "fonts/Nohemi-Regular.ttf", Typeface.create("sans-serif", Typeface.NORMAL));
    MED = font(c, "fonts/Nohemi-Medium.ttf", REG);
    LIGHT = font(c, "fonts/Nohemi-Light.ttf", REG);
    timeFmt = new SimpleDateFormat(DateFormat.is24HourFormat(c) ? "HH:mm" : "h:mm a", Locale.ENGLISH);
    // Every outline in the view is drawn with sp, so only its colour and width change between
    // uses.
    sp.setStyle(Paint.Style.STROKE);
  }
  /**
   * Any exception while loading the asset returns the given fallback instead.
   */
  private static Typeface font(Context c, String asset, Typeface fb) {
    try { return Typeface.createFromAsset(c.getAssets(), asset); } catch (Exception x) { return fb; }
  }

  /**
   * Setting running before invalidate lets the coming onDraw restart the frame loop.
   */
  public void resume() { running = true; requestFocus(); invalidate(); }
  /**
   * Clearing running and the pending tick stops the loop; the next onDraw will not post a new
   * frame.
   */
  public void pause() { running = false; removeCallbacks(frameTick); }

  // ─── remote ───
  public boolean onKey(int keyCode) {
    // Digit keys 1 to 4, on the main row or the numpad, map to sport 0 to 3; for example KEYCODE_3
    // - KEYCODE_1 gives 2.
    int sport_ = -1;
    if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_4) sport_ = keyCode - KeyEvent.KEYCODE_1;
    if (keyCode >= KeyEvent.KEYCODE_NUMPAD_1 && keyCode <= KeyEvent.KEYCODE_NUMPAD_4) sport_ = keyCode - KeyEvent.KEYCODE_NUMPAD_1;
    // A sport key works from any mode: it drops the open match, detail and squad and returns to
    // the grid.
    if (sport_ >= 0) { mode = LIST; dm = null; det = null; sq = null; setSport(sport_); return true; }

    // Back and Escape act the same, as do the four confirm keys; channel keys page like page up
    // and down.
    boolean bk = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE;
    boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    boolean up = keyCode == KeyEvent.KEYCODE_DPAD_UP;
    boolean dn = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
    boolean lf = keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
    boolean rt = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    boolean pu = keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP;
    boolean pd = keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN;
    // Any other key returns false, so the caller can handle it.
    if (!(bk || ok || up || dn || lf || rt || pu || pd)) return false;

    // ─── squad grid ───
    if (mode == SQUAD) {
      // Back returns to the match centre; up and down move qTarget by 156, pages by 620, clamped
      // to the last measured qMax; left or right switches to the other team; OK retries only a
      // failed squad.
      if (bk) { mode = DETAIL; sq = null; }
      else if (up || dn || pu || pd) qTarget = clamp(qTarget + (up ? -156 : dn ? 156 : pu ? -620 : 620), 0, qMax);
      else if (lf || rt) openSquad(1 - sqTeam);
      else if (ok && sq != null && sq.failed) { sq = espn.squad(dm, team(sqTeam)); sqCalled = now(); }
      // Squad mode always consumes handled keys and redraws.
      invalidate(); return true;
    }
    
    // ─── match detail ───
    if (mode == DETAIL) {
      // Tennis has no tabs, so left and right do nothing there.
      boolean tennis = dm.sport == Espn.TENNIS;
      if (bk) { mode = LIST; dm = null; det = null; }
      else if (up || dn || pu || pd) dTarget = clamp(dTarget + (up ? -160 : dn ? 160 : pu ? -560 : 560), 0, dMax);
      else if ((lf || rt) && !tennis) {
        // Left and right step through stops 0 to 3 and stop at the ends, so a right press on stop
        // 3 stays on 3.
        int ns = Math.max(0, Math.min(3, stop + (lf ? -1 : 1)));
        // Scroll resets only when the tab changes: moving from stop 1 to 2 stays in line-ups and
        // keeps the scroll.
        if (tabOf(ns) != tabOf(stop)) { dTarget = 0; dScroll = 0; }
        stop = ns;
      } else if (ok) {
        // OK retries the detail request only when it failed with nothing loaded; otherwise, on
        // stop 1 or 2, it opens that team's squad.
        if (det != null && det.failed && !det.loaded) {
          det = espn.detail(dm); detCalled = now();
        } else if (stop == 1 || stop == 2) openSquad(stop - 1);
      }
      invalidate(); return true;
    }
    
    // ─── sport tabs rail ───
    boolean onRail = railFocus || foc.isEmpty();
    // On the rail, Back is returned unhandled so the caller can leave; from the grid it only moves
    // focus to the rail.
    if (bk) {
      if (onRail) return false;
      railFocus = true; invalidate(); return true;
    }
    if (onRail) {
      // Up and down move between sports; they stop at sport 0 and 3.
      if (up || dn) {
        railFocus = true;
        if (up && sport > 0) setSport(sport - 1);
        else if (dn && sport < 3) setSport(sport + 1);
      } else if (rt || ok) {
        // Right or OK enters the grid when it has items; with an empty grid, OK asks espn to
        // reload this sport, which the empty view offers as "Press OK to retry".
        if (!foc.isEmpty()) { railFocus = false; ensureVisible(); }
        else if (ok) espn.reload(sport);
      }
      invalidate(); return true;
    }
    // ─── match grid ───
    if (fi >= foc.size()) fi = foc.size() - 1;
    // foc is not empty here, because an empty foc sends all keys to the rail branch above.
    Item cur = foc.get(fi);
    if (ok) { openDetail(cur.m); invalidate(); return true; }
    // Left and right look only in the same row for the adjacent column; with nothing to the left,
    // focus moves to the rail, and with nothing to the right it stays put.
    if (lf || rt) {
      int want = cur.col + (lf ? -1 : 1);
      int tgt = -1;
      for (int i = 0; i < foc.size(); i++) if (foc.get(i).row == cur.row && foc.get(i).col == want) { tgt = i; break; }
      if (tgt >= 0) setFocus(tgt);
      else if (lf) railFocus = true; // nothing to the left of hero/edge column
    } else {
      // Up and down aim one row away and the page keys three. Rows are skipped where none exist,
      // because only rows present in foc are candidates.
      int trow = cur.row + (up || pu ? -1 : 1);
      if (pu || pd) trow = cur.row + (pu ? -3 : 3);
      // The horizontal centre of the current item, used to choose the nearest item in the target
      // row.
      float cx = cur.x + cur.w / 2;
      // farthest focusable row within reach
      int nrow = -1;
      // Picks the farthest existing row within reach. For example, from row 2 with page down and
      // rows 3 to 9 present, trow is 5 and nrow becomes 5; with only rows 3 and 4, nrow is 4.
      for (int i = 0; i < foc.size(); i++) {
        int rr = foc.get(i).row;
        if (up || pu) { if (rr < cur.row && rr >= trow && (nrow < 0 || rr < nrow)) nrow = rr; }
        else if (rr > cur.row && rr <= trow && (nrow < 0 || rr > nrow)) nrow = rr;
      }
      int best = -1; float bd = Float.MAX_VALUE;
      // In the chosen row the item whose centre is closest to cx wins, so moving from the
      // full-width hero lands on the middle card.
      if (nrow >= 0) for (int i = 0; i < foc.size(); i++) {
        Item cand = foc.get(i);
        if (cand.row != nrow) continue;
        float d = Math.abs(cand.x + cand.w / 2 - cx);
        if (d < bd) { bd = d; best = i; }
      }
      if (best >= 0) setFocus(best);
    }
    invalidate(); return true;
  }

  /**
   * Choosing the current sport again only redraws.
   */
  private void setSport(int s) {
    if (s == sport) { invalidate(); return; }
    sport = s;
    // The list jumps to the new sport's saved target without easing; ensureLayout then rebuilds
    // for the new sport on the next draw.
    scroll = scrollT[sport];
    invalidate();
  }

  /**
   * Records the focus by key and by index for the current sport, so ensureLayout can restore it
   * after a rebuild.
   */
  private void setFocus(int idx) {
    fi = idx;
    Item it = foc.get(idx);
    focusKey[sport] = it.key; focusIdx[sport] = idx;
    ensureVisible();
  }

  /**
   * Changes only the scroll target; drawList eases scroll toward it on the following frames.
   */
  private void ensureVisible() {
    if (foc.isEmpty()) return;
    Item it = foc.get(Math.min(fi, foc.size() - 1));
    float target = scrollT[sport];
    // Scrolling up to the anchor keeps a section or day header above the first row of cards in
    // view.
    if (it.anchor < target) target = it.anchor; // show section lead-in above
    // If the item's bottom plus a 48 margin passes the viewport, scroll just enough: y 1200 and h
    // 212 with H 1080 give a target of 380.
    if (it.y + it.h + 48 > H + target) target = it.y + it.h + 48 - H;
    // The target stays between 0 and contentH - H, and is 0 when the content is shorter than the
    // screen.
    scrollT[sport] = clamp(target, 0, Math.max(0, contentH - H));
  }

  /**
   * Side 0 is the match's first team and side 1 the second.
   */
  private Espn.Team team(int which) { return which == 0 ? dm.a : dm.b; }

  /**
   * Opens the match centre for m, starting a detail request and resetting focus to the summary tab
   * and the scroll to the top.
   */
  private void openDetail(Espn.Match m) {
    if (m == null) return;
    mode = DETAIL;
    dm = m;
    det = espn.detail(m);
    detCalled = now();
    stop = 0; dTarget = 0; dScroll = 0;
    headerStrings();
  }

  /**
   * The day, time, score and top-line strings are computed here so the detail header does not
   * format them on each frame.
   */
  private void headerStrings() {
    dScore = dm.a.score + "  \u2013  " + dm.b.score;
    dDay = dayLabel(dm.date);
    dTime = time(dm.date);
    dWhen = dDay + " \u00b7 " + dTime;
    dStarts = "Starts " + dWhen;
    String top = dm.league;
    // The round, and for tennis the category, are appended with a middle dot only when present.
    if (dm.round.length() > 0) top += " \u00b7 " + dm.round;
    if (dm.sport == Espn.TENNIS && dm.category.length() > 0) top += " \u00b7 " + dm.category;
    dTop = top;
  }

  /**
   * Tennis has no squad page, so this returns without changing mode for tennis or with no open
   * match.
   */
  private void openSquad(int which) {
    if (dm == null || dm.sport == Espn.TENNIS) return;
    sqTeam = which;
    sq = espn.squad(dm, team(which));
    sqCalled = now();
    // Clearing sqColsFor forces drawSquad to rebuild its stat columns for the new squad.
    mode = SQUAD; qTarget = 0; qScroll = 0; sqColsFor = null;
  }

  // ═══════════ layout ═══════════
  private void ensureLayout() {
    // Rebuilds the grid items for the current sport: a hero plate, then up to four sections of
    // three-column cards, with day dividers inside the upcoming section.
    List<Espn.Match> ms = espn.lists[sport];
    String st = espn.status[sport];
    // The list is compared by reference and the status by value, so a rebuild follows when espn
    // stores a new list object or a new status string.
    if (ms == builtList && sport == builtSport && st.equals(builtStatus)) return;
    builtList = ms; builtSport = sport; builtStatus = st;
    // Clearing both lists and resetting the cursor means each rebuild starts from an empty layout
    // at TOP.
    items.clear(); foc.clear(); ly = TOP; lrow = 0; lcol = 0; pendingAnchor = -1;

    // hero
    Espn.Match hero = null;
    // The hero is the first live match, else the first favourite not yet done, else the first
    // match not done; with only finished matches there is no hero.
    for (int i = 0; i < ms.size() && hero == null; i++) if (ms.get(i).live()) hero = ms.get(i);
    for (int i = 0; i < ms.size() && hero == null; i++) if (ms.get(i).fav && !ms.get(i).done()) hero = ms.get(i);
    for (int i = 0; i < ms.size() && hero == null; i++) if (!ms.get(i).done()) hero = ms.get(i);
    if (hero != null) {
      Item h = new Item();
      // Keys are prefixed H for the hero and C for cards, so the same match appearing in both
      // places keeps two distinct focus keys.
      h.kind = K_HERO; h.m = hero; h.key = "H" + hero.id;
      h.x = X0; h.y = ly; h.w = CW; h.h = HERO_H; h.anchor = 0; h.row = lrow++; h.col = 0;
      fillStrings(h, hero, false);
      items.add(h); foc.add(h);
      // The hero always takes row 0; the 52 added below it is the gap before the first section.
      ly += HERO_H + 52;
    }

    // Section 0 takes live matches, 1 favourites that aren't live (finished ones included), 2
    // other matches not yet done, and 3 other finished ones.
    for (int sec = 0; sec < 4; sec++) {
      tmp.clear();
      for (int i = 0; i < ms.size(); i++) {
        Espn.Match m = ms.get(i);
        boolean in;
        if (sec == 0) in = m.live();
        else if (sec == 1) in = m.fav && !m.live();
        else if (sec == 2) in = !m.fav && !m.live() && !m.done();
        else in = !m.fav && m.done();
        if (in) tmp.add(m);
      }
      if (tmp.isEmpty()) continue;
      // At most 90 upcoming cards and 60 in every other section are laid out.
      int max = sec == 3 ? 60 : (sec == 2 ? 90 : 60);
      Item sc = new Item();
      // The header count shows every match in the section, even when the cards below are capped.
      sc.kind = K_SEC; sc.label = SECTIONS[sec]; sc.status = String.valueOf(tmp.size());
      sc.row = sec; sc.x = X0; sc.y = ly; sc.w = CW; sc.h = SEC_H;
      items.add(sc);
      // The first cards after a header anchor 24 above it, so focusing them scrolls the header
      // into view.
      pendingAnchor = ly - 24; ly += SEC_H;
      int lastDay = Integer.MIN_VALUE;
      for (int i = 0; i < tmp.size(); i++) {
        Espn.Match m = tmp.get(i);
        if (i >= max) break;
        if (sec == 2) { // day divider inside upcoming
          // dayKey groups upcoming matches by calendar day; a divider is inserted whenever the day
          // changes between consecutive matches.
          int day = dayKey(m.date);
          if (day != lastDay) {
            // Ending the row first makes each day's cards start in column 0 under their divider.
            endRow();
            Item dv = new Item();
            dv.kind = K_DAY; dv.label = dayLabel(m.date);
            dv.x = X0; dv.y = ly; dv.w = CW; dv.h = DAY_H;
            items.add(dv);
            // Only a divider not directly under a section header sets the anchor; the first day
            // keeps the section header's anchor.
            if (pendingAnchor < 0) pendingAnchor = ly - 24;
            ly += DAY_H; lastDay = day;
          }
        }
        Item cd = new Item();
        cd.kind = K_CARD; cd.m = m; cd.key = "C" + m.id;
        // Column 2, for example, starts at 384 + 2 * (473.333 + 28) = 1386.67.
        cd.x = X0 + lcol * (CARD_W + GAP); cd.y = ly;
        cd.w = CARD_W; cd.h = CARD_H; cd.row = lrow; cd.col = lcol;
        // Cards in the first row after a header anchor on it; later cards anchor 40 above their
        // own top.
        cd.anchor = pendingAnchor >= 0 ? pendingAnchor : (ly - 40);
        fillStrings(cd, m, sec == 2);
        items.add(cd); foc.add(cd);
        // After the third card, endRow moves the cursor to a new row.
        if (++lcol >= (int) COLS) endRow();
      }
      // The last partial row is closed; endRow does nothing if the section ended on a full row.
      endRow();
      ly += SEC_H - 52; // gap after section
    }
    // The 60 added leaves bottom room below the last section when scrolled to the end.
    contentH = ly + 60;

    // restore/clamp focus
    fi = -1;
    // Focus is restored by exact key first, so the same item stays focused after a data refresh.
    String saved = focusKey[sport];
    if (saved != null) for (int i = 0; i < foc.size(); i++) if (saved.equals(foc.get(i).key)) { fi = i; break; }
    // Failing that, the key without its H or C prefix is matched against match ids, so a match
    // that moved between hero and card keeps focus.
    if (fi < 0 && saved != null && saved.length() > 1) for (int i = 0; i < foc.size(); i++)
      if (foc.get(i).m != null && saved.substring(1).equals(foc.get(i).m.id)) { fi = i; break; }
    // Finally the saved index is clamped to the new size; with an empty foc this gives 0, which
    // the guards below and in onKey handle.
    if (fi < 0) fi = Math.max(0, Math.min(focusIdx[sport], foc.size() - 1));
    if (!foc.isEmpty()) { focusKey[sport] = foc.get(fi).key; focusIdx[sport] = fi; }
    ensureVisible();

    // pick up the refreshed copy of the open match
    if (dm != null && dm.sport == sport) {
      // A rebuilt list may hold a new object for the open match; matching id and path swaps it in
      // and refreshes the header strings.
      for (int i = 0; i < ms.size(); i++) if (ms.get(i).id.equals(dm.id) && ms.get(i).path.equals(dm.path)) {
        dm = ms.get(i); headerStrings(); break;
      }
    }
  }

  /**
   * Advances only when the row holds cards, so calling it twice in a row adds no empty row.
   */
  private void endRow() { if (lcol > 0) { ly += CARD_H + GAP; lrow++; lcol = 0; pendingAnchor = -1; } }

  /**
   * Precomputes an item's label, status and date texts from its match.
   */
  private void fillStrings(Item it, Espn.Match m, boolean upcoming) {
    String lab = m.league;
    // Cricket and tennis add the round to the league, or show the round alone when the league is
    // empty.
    if ((m.sport == Espn.CRICKET || m.sport == Espn.TENNIS) && m.round.length() > 0)
      lab = lab.length() > 0 ? lab + " \u00b7 " + m.round : m.round;
    it.label = lab;
    // Live shows the match detail or "Live" in red; finished shows the detail or "Result" plus the
    // day in muted grey.
    if (m.live()) {
      it.status = m.detail.length() > 0 ? m.detail : "Live"; it.statusColor = LIVE;
    } else if (m.done()) {
      it.status = (m.detail.length() > 0 ? m.detail : "Result") + " \u00b7 " + dayLabel(m.date);
      it.statusColor = MUTED;
    } else {
      String dl = m.detail.toLowerCase(Locale.US);
      // A not-started match whose detail mentions postponement, cancellation, delay, suspension or
      // abandonment shows that detail in gold instead of a start time.
      if (dl.contains("postp") || dl.contains("cancel") || dl.contains("delay") || dl.contains("suspend") || dl.contains("abandon")) {
        it.status = m.detail; it.statusColor = GOLD;
      } else {
        // Cards in the upcoming section show only the time, because a day divider above them
        // carries the day.
        it.status = upcoming ? time(m.date) : dayLabel(m.date) + " \u00b7 " + time(m.date);
        it.statusColor = m.fav ? GOLD : SOFT;
      }
    }
    it.scoreText = m.a.score + "  \u2013  " + m.b.score;
    it.dateLabel = dayLabel(m.date);
    it.when = time(m.date);
  }

  /**
   * Year times 1000 plus day of year gives one number per calendar day in the device time zone;
   * day of year never exceeds 366, so keys cannot collide.
   */
  private int dayKey(long ms) {
    date.setTime(ms); cal.setTime(date);
    return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
  }

  /**
   * Times of 0 or less give an empty label.
   */
  private String dayLabel(long ms) {
    if (ms <= 0) return "";
    int day = dayKey(ms);
    long now = System.currentTimeMillis();
    if (day == dayKey(now)) return "Today";
    // Tomorrow and yesterday are found by comparing day keys with now shifted by 24 hours.
    if (day == dayKey(now + 86400000L)) return "Tomorrow";
    if (day == dayKey(now - 86400000L)) return "Yesterday";
    date.setTime(ms);
    return dayFmt.format(date);
  }
  /**
   * Formats with timeFmt; times of 0 or less give an empty string.
   */
  private String time(long ms) {
    if (ms <= 0) return "";
    date.setTime(ms);
    return timeFmt.format(date);
  }

  // ════════════════ drawing ════════════════
  @Override protected void onDraw(Canvas canvas) {
    // Nothing is drawn until the view has a size.
    int vw = getWidth(), vh = getHeight();
    if (vw == 0 || vh == 0) return;
    // s maps virtual units to pixels and H is the screen height in virtual units: a 1280 x 720
    // view gives s = 0.667 and H = 1080, a 1920 x 1200 view H = 1200.
    s = vw / 1920f; H = vh / s;
    // Shaders depend on H and are rebuilt only when the pixel size changes.
    if (vw != shW || vh != shH) buildShaders(vw, vh);
    long now = System.currentTimeMillis();

    // Layout runs before any drawing, so every drawer sees items for the current sport and data.
    ensureLayout();
    
    // After scaling, all drawing uses the 1920-wide virtual coordinates.
    canvas.save(); canvas.scale(s, s);
    fp.setColor(BG); canvas.drawRect(0, 0, 1920, H, fp);
    fp.setColor(0xFF000000);
    fp.setShader(bgGlow);
    canvas.drawRect(0, 0, 1920, H, fp); fp.setShader(null);
    
    boolean anim;
    // Detail and squad need an open match; without one, mode falls back to the list.
    if (mode == LIST) anim = drawList(canvas, now);
    else if (mode == DETAIL && dm != null) anim = drawDetail(canvas, now);
    else if (mode == SQUAD && dm != null) anim = drawSquad(canvas, now);
    else { mode = LIST; anim = drawList(canvas, now); }
    canvas.restore();
    // Animating drawers get about 30 frames a second; otherwise the next frame lands 50 ms past
    // the next minute boundary for the clock. For example, now % 60000 = 12000 gives a delay of
    // 48050 ms.
    if (running) {
      if (anim) nextFrame(33);
      else nextFrame(60000 - (now % 60000) + 50); // next minute tick for the clock
    }
  }

  /**
   * Builds all gradients in virtual coordinates; fadeBot uses H, which onDraw sets before calling
   * this.
   */
  private void buildShaders(int vw, int vh) {
    shW = vw; shH = vh;
    bgGlow = new RadialGradient(1500, -120, 1300, new int[] { 0x142BE38B, 0 }, null, Shader.TileMode.CLAMP);
    fadeTop = new LinearGradient(0, 0, 0, 44, new int[] { BG, 0x0007080B }, null, Shader.TileMode.CLAMP);
    fadeBot = new LinearGradient(0, H - 90, 0, H, new int[] { 0x0007080B, BG }, null, Shader.TileMode.CLAMP);
    heroBase = new LinearGradient(0, 0, CW, HERO_H, new int[] { 0xFF141920, 0xFF0B0D11 }, null, Shader.TileMode.CLAMP);
    // The three glow gradients centre on the origin, which drawHero translates to the hero's
    // top-left corner.
    glowGreen = new RadialGradient(0, 0, 820, new int[] { 0x302BE38B, 0x002BE38B }, null, Shader.TileMode.CLAMP);
    glowRed = new RadialGradient(0, 0, 820, new int[] { 0x34FF4D4D, 0x00FF4D4D }, null, Shader.TileMode.CLAMP);
    glowGold = new RadialGradient(0, 0, 820, new int[] { 0x30D8B26A, 0x00D8B26A }, null, Shader.TileMode.CLAMP);
    headBand = new LinearGradient(0, 0, 0, 440, new int[] { 0xFF10141A, BG }, null, Shader.TileMode.CLAMP);
  }

  /**
   * Draws the grid, the fades and the rail, and returns true while scrolling eases or a visible
   * live match needs its pulse.
   */
  private boolean drawList(Canvas canvas, long now) {
    boolean anim = false;
    float st = scrollT[sport];
    // Each frame closes 28% of the remaining distance, so 100 units left becomes 72; within 0.6 it
    // snaps to the target and stops animating.
    if (Math.abs(st - scroll) > 0.6f) { scroll += (st - scroll) * 0.28f; anim = true; } else scroll = st;

    boolean onRail = railFocus || foc.isEmpty();
    // No grid item is highlighted while the rail has focus.
    Item focused = onRail ? null : foc.get(Math.min(fi, foc.size() - 1));
    // Clipping to the right of the rail keeps scrolled cards from drawing over it.
    canvas.save(); canvas.clipRect(RAIL_W + 1, 0, 1920, H); canvas.translate(0, -scroll);
    for (int i = 0; i < items.size(); i++) {
      Item it = items.get(i);
      // Items fully above or below the viewport, with small margins, are skipped.
      if (it.y - scroll > H + 20 || it.y + it.h - scroll < -40) continue;
      // The focused item is drawn last so its enlarged frame overlaps its neighbours.
      if (it == focused) continue;
      if (it.m != null && it.m.live()) anim = true;
      drawItem(canvas, it, now, false);
    }
    if (focused != null) {
      if (focused.m != null && focused.m.live()) anim = true;
      drawItem(canvas, focused, now, true);
    }
    canvas.restore();

    // An empty grid shows the loading skeleton or a status message instead.
    if (foc.isEmpty()) drawEmpty(canvas);

    fp.setColor(0xFF000000);
    // Fades at the top and bottom edges blend scrolled cards into the background.
    fp.setShader(fadeTop); canvas.drawRect(RAIL_W + 1, 0, 1920, 44, fp);
    fp.setShader(fadeBot); canvas.drawRect(RAIL_W + 1, H - 90, 1920, H, fp);
    fp.setShader(null);

    // The rail is drawn last so it sits above the grid layer.
    drawRail(canvas, now, onRail);
    return anim;
  }

  /**
   * Heroes and cards have their own drawers; section and day dividers are drawn inline.
   */
  private void drawItem(Canvas canvas, Item it, long now, boolean isFocus) {
    switch (it.kind) {
      case K_HERO: drawHero(canvas, it, now, isFocus); break;
      case K_CARD: drawCard(canvas, it, now, isFocus); break;
      case K_SEC: {
        float x = it.x, y = it.y + 46;
        // Live sections get a pulsing dot and favourites a gold dot, each shifting the title
        // right.
        if ("Live now".equals(it.label)) { pulse(canvas, x + 10, y - 11, 8, now); x += 32; }
        else if ("Your teams".equals(it.label)) { fp.setColor(GOLD); canvas.drawCircle(x + 9, y - 11, 7, fp); x += 30; }
        float w = txt(canvas, it.label, x, y, 34, SEMI, TEXT, 0, 0);
        txt(canvas, it.status, x + w + 16, y, 24, REG, MUTED, 0, 0);
        break;
      }
      case K_DAY: {
        float y = it.y + 36;
        float w = txt(canvas, it.label, it.x, y, 26, MED, SOFT, 0, 0);
        fp.setColor(LINE);
        // The rule runs from 24 past the day label to the item's right edge.
        canvas.drawRect(it.x + w + 24, y - 9, it.x + it.w, y - 7, fp);
        break;
      }
    }
  }

  /**
   * Draws one match card; a focused card is scaled 6% about its centre and gets a soft outer glow
   * plus an accent border.
   */
  private void drawCard(Canvas canvas, Item it, long now, boolean isFoc) {
    Espn.Match m = it.m;
    canvas.save();
    if (isFoc) canvas.scale(1.06f, 1.06f, it.x + it.w / 2, it.y + it.h / 2);
    r.set(it.x, it.y, it.x + it.w, it.y + it.h);
    if (isFoc) {
      // The 18-wide halo is drawn on the rect grown by 8 on each side, then the rect is restored
      // for the card body.
      sp.setColor(0x2E2BE38B); sp.setStrokeWidth(18);
      r.inset(-8, -8); canvas.drawRoundRect(r, 30, 30, sp); r.inset(8, 8);
    }
    fp.setColor(isFoc ? CARD_HI : CARD);
    canvas.drawRoundRect(r, 22, 22, fp);
    if (isFoc) { sp.setColor(ACCENT); sp.setStrokeWidth(4); canvas.drawRoundRect(r, 22, 22, sp); }
    else if (m.live()) { sp.setColor(0x55FF4D4D); sp.setStrokeWidth(1.5f); canvas.drawRoundRect(r, 22, 22, sp); }

    float px = it.x + 28, rx = it.x + it.w - 28, ty = it.y + 48;
    tp.setTypeface(SEMI); tp.setTextSize(22);
    // The status width, capped at 230 like its draw, tells the league label how much room is left.
    float stW = Math.min(tp.measureText(it.status), 230);
    txt(canvas, it.status, rx, ty, 22, SEMI, it.statusColor, 2, 230);
    // The pulse sits 16 left of the status text and widens the reserved space by 26.
    if (m.live()) { pulse(canvas, rx - stW - 16, ty - 8, 6, now); stW += 26; }
    float lx = px;
    if (m.fav) { fp.setColor(GOLD); canvas.drawCircle(px + 5, ty - 8, 5, fp); lx = px + 18; }
    // The label fills from its left edge to 20 short of the status, truncating with an ellipsis.
    txt(canvas, it.label, lx, ty, 22, REG, MUTED, 0, (rx - stW - 20) - lx);

    // The two team rows sit at 112 and 172 below the card top.
    cardTeam(canvas, m, m.a, 0, it.x, it.y + 112, it.w);
    cardTeam(canvas, m, m.b, 1, it.x, it.y + 172, it.w);
    canvas.restore();
  }

  /**
   * Draws one team row: logo or flag, then the score at the right, then the name in the space that
   * remains.
   */
  private void cardTeam(Canvas canvas, Espn.Match m, Espn.Team t, int idx, float ox, float y, float w) {
    float px = ox + 28, rx = ox + w - 28;
    logo(canvas, m.sport == Espn.TENNIS ? t.flag : t.logo, t.name, px + 24, y, 48, m.sport == Espn.TENNIS);
    Espn.Team other = idx == 0 ? m.b : m.a;
    // The name and score dim only for the side that lost a finished match; a draw or a match still
    // running keeps both bright.
    boolean active = t.winner || !m.done() || !other.winner;
    int col = active ? TEXT : MUTED;
    Typeface f = t.winner ? SEMI : MED;
    float maxRight = rx;
    if (m.sport == Espn.TENNIS) {
      String[] mine = idx == 0 ? m.setsA : m.setsB;
      String[] theirs = idx == 0 ? m.setsB : m.setsA;
      // Tennis shows up to five sets right to left, 46 apart, so the newest set is nearest the
      // name.
      int n = Math.min(mine.length, 5);
      float x = maxRight;
      for (int i = n - 1; i >= 0; i--) {
        // A set counts as won when its leading game number beats the opponent's.
        boolean won = i < theirs.length && lead(mine[i]) > lead(theirs[i]);
        txt(canvas, games(mine[i]), x, y + 11, 30, won ? SEMI : REG, won ? TEXT : MUTED, 2, 44);
        x -= 46;
      }
      maxRight = rx - n * 46;
    } else if (m.sport == Espn.CRICKET) {
      if (t.sub.length() > 0) {
        // Cricket draws the sub-line at the far right, then the score to its left, and the name's
        // space shrinks by both plus a 12 gap.
        float subW = txt(canvas, t.sub, maxRight, y + 11, 20, REG, MUTED, 2, 90);
        float scoreW = txt(canvas, t.score, maxRight - subW - 12, y + 11, 32, SEMI, col, 2, 170);
        maxRight -= subW + 12 + scoreW;
      } else {
        float scoreW = txt(canvas, t.score, maxRight, y + 11, 32, SEMI, col, 2, 170);
        maxRight -= scoreW;
      }
    } else if (!m.state.equals("pre")) {
      // Other sports show a score only once the match has left the pre state.
      float scoreW = txt(canvas, t.score, maxRight, y + 11, 36, SEMI, col, 2, 120);
      maxRight -= scoreW;
    }
    // The name starts 64 right of the logo and ends 20 short of whatever the scores took.
    float nx = px + 64, maxW = maxRight - 20 - nx;
    String name = t.name;
    tp.setTypeface(f); tp.setTextSize(30);
    // When the full name overflows and a shorter abbreviation exists, the abbreviation is drawn
    // instead.
    if (tp.measureText(name) > maxW && t.abbr.length() > 0 && t.abbr.length() < t.name.length()) name = t.abbr;
    // The width is kept at least 1, because txt draws nothing for a negative width.
    txt(canvas, name, nx, y + 11, 30, f, col, 0, Math.max(1, maxW));
  }

  /**
   * Draws the wide hero plate in local coordinates: the canvas is translated to the item's corner,
   * and a focused plate grows 2%.
   */
  private void drawHero(Canvas canvas, Item it, long now, boolean isFoc) {
    Espn.Match m = it.m;
    canvas.save(); canvas.translate(it.x, it.y);
    if (isFoc) canvas.scale(1.02f, 1.02f, it.w / 2, it.h / 2);
    r.set(0, 0, it.w, it.h);
    if (isFoc) {
      sp.setColor(0x2E2BE38B); sp.setStrokeWidth(18);
      r.inset(-8, -8); canvas.drawRoundRect(r, 36, 36, sp); r.inset(8, 8);
    }
    fp.setColor(0xFF000000);
    fp.setShader(heroBase); canvas.drawRoundRect(r, 28, 28, fp);
    // The glow is red for live, gold for a favourite and green otherwise, layered over the base
    // gradient.
    fp.setShader(m.live() ? glowRed : (m.fav ? glowGold : glowGreen));
    canvas.drawRoundRect(r, 28, 28, fp); fp.setShader(null);
    sp.setColor(isFoc ? ACCENT : LINE); sp.setStrokeWidth(isFoc ? 4f : 1.5f);
    canvas.drawRoundRect(r, 28, 28, sp);

    // kicker
    float cx;
    // The kicker text's width sets cx, so the league label always follows it with a 22 gap.
    if (m.live()) {
      pulse(canvas, 60, 60, 8, now);
      cx = 82 + txt(canvas, "Live now", 82, 70, 28, SEMI, LIVE, 0, 0);
    } else if (m.fav) {
      cx = txt(canvas, "Your teams \u00b7 Next up", 52, 70, 28, SEMI, GOLD, 0, 0) + 52;
    } else {
      cx = txt(canvas, "Next up", 52, 70, 28, SEMI, ACCENT, 0, 0) + 52;
    }
    txt(canvas, it.label, cx + 22, 70, 26, REG, MUTED, 0, it.w - cx - 22 - 60);

    boolean tennis = m.sport == Espn.TENNIS;
    // logos
    logo(canvas, tennis ? m.a.flag : m.a.logo, m.a.name, 132, 182, 124, tennis);
    logo(canvas, tennis ? m.b.flag : m.b.logo, m.b.name, it.w - 132, 182, 124, tennis);

    // cricket and tennis show a score line under each name
    boolean bigNames = m.sport == Espn.CRICKET || tennis;
    // Cricket and tennis raise the names to leave room for a score line beneath each.
    float ny = bigNames ? 176 : 198;
    txt(canvas, m.a.name, 228, ny, 46, m.a.winner ? SEMI : MED, TEXT, 0, 440);
    txt(canvas, m.b.name, it.w - 228, ny, 46, m.b.winner ? SEMI : MED, TEXT, 2, 440);
    if (bigNames) {
      scoreLine(canvas, m, m.a, 0, 228, 238, 40, 0);
      scoreLine(canvas, m, m.b, 1, it.w - 228, 238, 40, 2);
    }

    float cxx = it.w / 2;
    // Football-style matches in progress or finished show a centred score, shrunk by fit to stay
    // whole within 360.
    if (!bigNames && !m.state.equals("pre")) {
      txt(canvas, it.scoreText, cxx, 216, fit(it.scoreText, 96, SEMI, 360), SEMI, TEXT, 1, 360);
      txt(canvas, it.status, cxx, 278, 30, SEMI, it.statusColor, 1, 360);
    } else if (m.state.equals("pre")) {
      txt(canvas, it.when, cxx, 204, 72, LIGHT, TEXT, 1, 360);
      txt(canvas, it.dateLabel, cxx, 254, 28, MED, m.fav ? GOLD : SOFT, 1, 360);
    } else {
      // scores sit beside the names; the centre shows the status only
      txt(canvas, it.status, cxx, 194, 32, SEMI, it.statusColor, 1, 360);
    }

    // The venue is limited to 60% of the plate so it doesn't run into the right-aligned hint.
    txt(canvas, m.venue, 52, it.h - 34, 24, REG, MUTED, 0, it.w * 0.6f);
    txt(canvas, "OK  Match centre", it.w - 52, it.h - 34, 24, MED, isFoc ? ACCENT : DIM, 2, 0);
    canvas.restore();
  }

  // per-side score: set columns for tennis, score plus sub-line otherwise
  private void scoreLine(Canvas canvas, Espn.Match m, Espn.Team t, int idx, float x, float y, float size, int align) {
    // Tennis draws set columns 1.5 times the text size apart: size 40 gives a 60 step.
    if (m.sport == Espn.TENNIS) {
      String[] mine = idx == 0 ? m.setsA : m.setsB;
      String[] theirs = idx == 0 ? m.setsB : m.setsA;
      int n = Math.min(mine.length, 5);
      float step = size * 1.5f;
      for (int i = 0; i < n; i++) {
        // On the right side columns are mirrored from x, so set 1 is still the leftmost and the
        // last set ends at x.
        int k = align == 2 ? (n - 1 - i) : i;
        boolean won = i < theirs.length && lead(mine[i]) > lead(theirs[i]);
        txt(canvas, games(mine[i]), x + (align == 2 ? -k * step - step / 2 : k * step + step / 2), y,
            size, won ? SEMI : REG, won ? TEXT : MUTED, 1, step);
      }
      return;
    }
    // Non-tennis sides with no score draw nothing.
    if (t.score.length() == 0) return;
    // measure for right-alignment across two runs
    tp.setTypeface(SEMI); tp.setTextSize(size);
    float sw = tp.measureText(t.score);
    tp.setTypeface(REG); tp.setTextSize(size * 0.6f);
    float aw = t.sub.length() > 0 ? tp.measureText(t.sub) + 14 : 0;
    // Score and sub-line are measured together so a right-aligned pair ends exactly at x.
    float left = align == 2 ? x - sw - aw : x;
    // A finished match's losing score drops to SOFT.
    txt(canvas, t.score, left, y, size, SEMI, !t.winner && m.done() ? SOFT : TEXT, 0, 0);
    if (aw > 0) txt(canvas, t.sub, left + sw + 14, y, size * 0.6f, REG, MUTED, 0, 0);
  }

  /**
   * Chooses between a loading skeleton, a connection error and an empty message from this sport's
   * status string.
   */
  private void drawEmpty(Canvas canvas) {
    String st = espn.status[sport];
    if (st.length() == 0) st = "No matches right now";
    float cx = X0 + CW / 2, cy = H / 2;
    // A status starting with "Loading" draws six placeholder cards in two rows of three, laid out
    // like real cards.
    if (st.startsWith("Loading")) {
      for (int i = 0; i < 6; i++) {
        // i % 3 gives the column and i / 3 the row, so i = 4 sits in column 1 of row 1.
        float x = X0 + (i % 3) * (CARD_W + GAP), y = TOP + 40 + (i / 3) * (CARD_H + 28);
        r.set(x, y, x + CARD_W, y + CARD_H);
        fp.setColor(CARD); canvas.drawRoundRect(r, 22, 22, fp);
        fp.setColor(TRACK);
        r.set(x + 28, y + 34, x + 200, y + 50); canvas.drawRoundRect(r, 8, 8, fp);
        canvas.drawCircle(x + 52, y + 112, 24, fp); canvas.drawCircle(x + 52, y + 172, 24, fp);
        r.set(x + 92, y + 102, x + 300, y + 122); canvas.drawRoundRect(r, 10, 10, fp);
        r.set(x + 92, y + 162, x + 270, y + 182); canvas.drawRoundRect(r, 10, 10, fp);
      }
      txt(canvas, st, X0 + CW / 2, 656, 32, MED, MUTED, 1, 0);
      return;
    }
    // A status starting with "No connection" shows a retry prompt, answered by OK in onKey's rail
    // branch.
    boolean error = st.startsWith("No connection");
    txt(canvas, error ? "No connection" : st, cx, cy - 10, 44, SEMI, TEXT, 1, 0);
    txt(canvas, error ? "Press OK to retry" : "Check back soon, or switch sport on the left", cx, cy + 46, 28, REG, error ? ACCENT : MUTED, 1, 0);
  }

  // ─── rail ───
  private void drawRail(Canvas canvas, long now, boolean focused) {
    // Draws the sport rail, the live counts and the clock; when focused is true the selected sport
    // gets an accent border.
    fp.setColor(RAIL);
    canvas.drawRect(0, 0, RAIL_W, H, fp);
    fp.setColor(LINE); canvas.drawRect(RAIL_W, 0, RAIL_W + 1, H, fp);

    // Letter spacing is set just for the small caps title and reset right after, because tp is
    // shared by all text.
    tp.setLetterSpacing(0.24f);
    txt(canvas, "ACME", 48, 92, 20, SEMI, MUTED, 0, 0);
    tp.setLetterSpacing(0);
    txt(canvas, "Sports", 48, 146, 48, SEMI, TEXT, 0, 0);
    fp.setColor(ACCENT); canvas.drawCircle(52, 176, 4, fp);
    fp.setColor(ACCENT); canvas.drawRect(64, 175, 112, 177, fp);

    for (int i = 0; i < 4; i++) {
      // Sport rows are 96 apart starting at 250, so sport 3 sits at 538.
      float y = 250 + i * 96;
      boolean sel = i == sport;
      r.set(28, y, RAIL_W - 28, y + 76);
      if (sel) {
        fp.setColor(focused ? CARD_HI : 0xFF101318);
        canvas.drawRoundRect(r, 18, 18, fp);
        if (focused) { sp.setColor(ACCENT); sp.setStrokeWidth(3); canvas.drawRoundRect(r, 18, 18, sp); }
        fp.setColor(ACCENT);
        r.set(28, y + 22, 34, y + 54); canvas.drawRoundRect(r, 3, 3, fp);
      }
      SportIcons.draw(canvas, i, 72, y + 38, 34, sel ? ACCENT : MUTED, sp);
      txt(canvas, Espn.SPORTS[i], 104, y + 49, 28, sel ? SEMI : REG, sel ? TEXT : MUTED, 0, 158);

      List<Espn.Match> ms = espn.lists[i];
      int liveN = 0;
      // Live matches are counted on every rail draw; a sport with any live match shows a red dot
      // and count instead of its key number.
      for (int k = 0; k < ms.size(); k++) if (ms.get(k).live()) liveN++;
      if (liveN > 0) {
        fp.setColor(LIVE); canvas.drawCircle(276, y + 40, 6, fp);
        txt(canvas, liveN < COUNTS.length ? COUNTS[liveN] : "99+", 292, y + 48, 22, SEMI, LIVE, 0, 0);
      } else {
        txt(canvas, NUMS[i], RAIL_W - 50, y + 48, 22, REG, DIM, 1, 0);
      }
    }

    long min = now / 60000; // clock text only changes once a minute
    // Formatting runs only when the minute changes, and clockMin's start value of -1 forces the
    // first format.
    if (min != clockMin) {
      clockMin = min;
      date.setTime(now);
      clockTime = timeFmt.format(date);
      clockDate = dateFmt.format(date);
    }
    txt(canvas, clockTime, 48, H - 132, 56, LIGHT, TEXT, 0, 0);
    txt(canvas, clockDate, 48, H - 92, 22, REG, MUTED, 0, RAIL_W - 70);
    txt(canvas, focused ? "OK  Open matches" : "Back  Sports", 48, H - 48, 20, REG, DIM, 0, RAIL_W - 70);
  }
  private long clockMin = -1;
  private String clockTime = "";
  private String clockDate = "";

  // ════════════════ match centre ════════════════
  private boolean drawDetail(Canvas canvas, long now) {
    // Draws the match centre and returns true while the match is live or the scroll is easing.
    Espn.Match m = dm;
    boolean anim = m.live();
    // A live match asks espn for a new detail object every 46 s.
    if (m.live() && now() - detCalled > 46000) { det = espn.detail(m); detCalled = now(); }
    // Each frame closes 30% of the remaining scroll distance and snaps when within 0.6.
    if (Math.abs(dTarget - dScroll) > 0.6f) { dScroll += (dTarget - dScroll) * 0.30f; anim = true; } else dScroll = dTarget;

    // header band
    fp.setColor(0xFF000000);
    fp.setShader(headBand); canvas.drawRect(0, 0, 1920, 440, fp); fp.setShader(null);
    detailHeader(canvas, m, now);
    boolean tennis = m.sport == Espn.TENNIS;
    // Tennis has no tab strip, so its body starts higher, at 430 instead of BODY_TOP.
    float top = tennis ? 430 : BODY_TOP;
    if (!tennis) drawTabs(canvas);

    // The body is clipped 10 above its top so scrolled content stays out of the header.
    canvas.save(); canvas.clipRect(0, top - 10, 1920, H);
    canvas.translate(0, -dScroll);
    float endY;
    if (tennis) endY = drawTennis(canvas, m, det, top);
    else if (det == null || !(det.loaded || det.failed)) endY = message(canvas, top, "Loading match centre\u2026", null);
    else if (det.failed && !det.loaded) endY = message(canvas, top, "No connection", "Press OK to retry");
    else {
      // Drawing locks det so its lists are read under the same monitor as any other code that
      // holds it.
      synchronized (det) {
        switch (tabOf(stop)) {
          case 0: endY = drawSummary(canvas, m, det, top); break;
          case 1: endY = drawLineups(canvas, m, det, top); break;
          default: endY = drawTables(canvas, det, top);
        }
      }
    }
    canvas.restore();

    // Scroll is limited to the body's height past the visible area plus an 80 margin, measured on
    // this frame and used by the next keys.
    dMax = Math.max(0, endY - (H - top) + 80);
    if (dTarget > dMax) dTarget = dMax;

    fp.setColor(0xFF000000); fp.setShader(fadeBot); canvas.drawRect(0, H - 90, 1920, H, fp); fp.setShader(null);
    String hint = tennis ? "Up / down  Scroll       Back  Matches"
        : (stop == 1 || stop == 2 ? "Left / right  Sections       Up / down  Scroll       OK  Full squad       Back  Matches"
        : "Left / right  Sections       Up / down  Scroll       Back  Matches");
    txt(canvas, hint, 960, H - 34, 22, REG, MUTED, 1, 0);
    // The small dot appears while more content lies below the scroll position.
    if (dScroll < dMax - 4) { fp.setColor(DIM); canvas.drawCircle(1800, H - 42, 4, fp); }
    return anim;
  }

  /**
   * Draws the shared header: back hint, competition line, live or favourite badge, both logos and
   * names, and a centre block chosen by sport and state.
   */
  private void detailHeader(Canvas canvas, Espn.Match m, long now) {
    txt(canvas, "\u2039  Back", 96, 72, 24, MED, MUTED, 0, 0);
    txt(canvas, dTop, 960, 72, 26, MED, SOFT, 1, 1200);
    if (m.live()) {
      float w = txt(canvas, m.detail.length() > 0 ? m.detail : "Live", 1824, 72, 26, SEMI, LIVE, 2, 300);
      pulse(canvas, 1824 - w - 18, 63, 7, now);
    }
    else if (m.fav) { txt(canvas, "Your teams", 1824, 72, 24, SEMI, GOLD, 2, 0); }

    boolean tennis = m.sport == Espn.TENNIS;
    boolean bigNames = m.sport == Espn.CRICKET || tennis;
    logo(canvas, tennis ? m.a.flag : m.a.logo, m.a.name, 500, 196, 140, tennis);
    logo(canvas, tennis ? m.b.flag : m.b.logo, m.b.name, 1420, 196, 140, tennis);
    // In a finished match the losing side's name drops to SOFT.
    txt(canvas, m.a.name, 500, 326, 42, m.a.winner ? SEMI : MED,
        m.done() && m.b.winner ? SOFT : TEXT, 1, 560);
    txt(canvas, m.b.name, 1420, 326, 42, m.b.winner ? SEMI : MED,
        m.done() && m.a.winner ? SOFT : TEXT, 1, 560);

    // Cricket centres each side's score under its name; tennis instead shows sub-lines when either
    // side has one.
    if (m.sport == Espn.CRICKET) {
      centreScore(canvas, m.a, 500, 384);
      centreScore(canvas, m.b, 1420, 384);
    } else if (tennis && m.a.sub.length() + m.b.sub.length() > 0) {
      // tennis sub-lines under the flags
      txt(canvas, m.a.sub, 500, 372, 24, REG, MUTED, 1, 500);
      txt(canvas, m.b.sub, 1420, 372, 24, REG, MUTED, 1, 500);
    }
    // Not started shows the kick-off time and day; football-style in play or finished shows the
    // score; cricket and tennis show live state or the result detail.
    if (m.state.equals("pre")) {
      txt(canvas, dTime, 960, 220, 84, LIGHT, TEXT, 1, 520);
      txt(canvas, dDay, 960, 272, 28, MED, m.fav ? GOLD : SOFT, 1, 520);
    } else if (!bigNames) {
      txt(canvas, dScore, 960, 236, fit(dScore, 120, SEMI, 560), SEMI, TEXT, 1, 560);
      // In a live match the centre shows only the score, since the top-right badge already carries
      // the status.
      txt(canvas, m.live() ? "" : m.detail, 960, 300, 30, MED, MUTED, 1, 520);
    } else {
      txt(canvas, m.live() ? "Live" : m.detail, 960, 210, 34, SEMI, m.live() ? LIVE : SOFT, 1, 420);
      if (!m.live()) txt(canvas, dDay, 960, 256, 26, REG, MUTED, 1, 420);
    }
  }

  /**
   * The score and its sub-line are measured together so the pair is centred on cx.
   */
  private void centreScore(Canvas canvas, Espn.Team t, float cx, float y) {
    if (t.score.length() == 0) return;
    tp.setTypeface(SEMI); tp.setTextSize(40);
    float sw = tp.measureText(t.score);
    tp.setTypeface(REG); tp.setTextSize(24);
    float aw = t.sub.length() > 0 ? tp.measureText(t.sub) + 14 : 0;
    float left = cx - (sw + aw) / 2;
    txt(canvas, t.score, left, y, 40, SEMI, TEXT, 0, 0);
    if (aw > 0) txt(canvas, t.sub, left + sw + 14, y, 24, REG, MUTED, 0, 0);
  }

  /**
   * Draws the three tabs with the one for the current stop selected; tab widths come from text
   * width plus an 84 gap.
   */
  private void drawTabs(Canvas canvas) {
    String tabs[] = dm.sport == Espn.CRICKET ? TABS_CRICKET : TABS;
    int me = tabOf(stop);
    fp.setColor(LINE); canvas.drawRect(120, 492, 1920 - 120, 494, fp);
    float x = 120;
    for (int i = 0; i < 3; i++) {
      boolean sel = i == me;
      tp.setTypeface(sel ? SEMI : REG); tp.setTextSize(32);
      float w = tp.measureText(tabs[i]);
      if (sel) {
        r.set(x - 22, 422, x + w + 22, 482);
        fp.setColor(CARD_HI); canvas.drawRoundRect(r, 30, 30, fp);
        // The line-ups tab gets no accent outline, because its focus sits on a Full squad pill.
        if (i != 1) { sp.setColor(ACCENT); sp.setStrokeWidth(3); canvas.drawRoundRect(r, 30, 30, sp); }
        fp.setColor(ACCENT);
        canvas.drawRect(x, 489, x + w, 494, fp);
      }
      txt(canvas, tabs[i], x, 466, 32, sel ? SEMI : REG, sel ? TEXT : MUTED, 0, 0);
      x += w + 84;
    }
  }

  /**
   * Draws a centred message with an optional accent line and returns a fixed body height of 300.
   */
  private float message(Canvas canvas, float top, String a, String b) {
    txt(canvas, a, 960, top + 160, 40, SEMI, a.startsWith("Loading") ? MUTED : TEXT, 1, 0);
    if (b != null) txt(canvas, b, 960, top + 214, 28, REG, ACCENT, 1, 0);
    return 300;
  }

  /**
   * Draws the summary tab: a note or start line, the venue, team stat bars on the left and a
   * timeline of key events on the right. Returns the height used.
   */
  private float drawSummary(Canvas canvas, Espn.Match m, Espn.Detail d, float top) {
    float y = top + 66, pad = 120, cw = 1680;
    // The detail's note wins over the match note; a not-started match without either shows the
    // start line.
    String note = d.note.length() > 0 ? d.note : m.note;
    if (note.length() > 0) {
      y += wrap(canvas, note, pad, y, 36, SEMI, TEXT, cw, 48, 2, true) + 14;
    } else if (m.state.equals("pre")) {
      txt(canvas, dStarts, pad, y, 34, SEMI, TEXT, 0, cw);
      y += 62;
    }
    if (m.venue.length() > 0) { txt(canvas, m.venue, pad, y - 6, 26, REG, MUTED, 0, cw); y += 44; }

    // team stats comparison (left column)
    float ty = y + 30;
    txt(canvas, "Team stats", pad, ty, 30, SEMI, TEXT, 0, 0);
    float sy = ty + 54;
    if (d.teamStats.isEmpty()) {
      txt(canvas, m.state.equals("pre") ? "Available once the match starts" : "No team stats for this match", pad, sy, 26, REG, MUTED, 0, cw - 940);
      sy += 50;
    } else {
      for (int i = 0; i < d.teamStats.size(); i++) {
        String row[] = d.teamStats.get(i);
        if (row == null || row.length < 3) continue;
        // num takes the first number in each value, so "54%" compares as 54 and "1.5 km" as 1.5.
        float va = num(row[1]), vb = num(row[2]);
        txt(canvas, row[1], pad, sy, 30, SEMI, va >= vb ? TEXT : SOFT, 0, 160);
        txt(canvas, row[2], 880, sy, 30, SEMI, vb >= va ? TEXT : SOFT, 2, 160);
        txt(canvas, row[0], 500, sy - 2, 24, REG, MUTED, 1, 420);
        float by = sy + 20, lw = 760;
        fp.setColor(TRACK); r.set(pad, by, pad + lw, by + 8); canvas.drawRoundRect(r, 4, 4, fp);
        float total = va + vb;
        if (total > 0) {
          // bars grow outwards from the centre of the track
          fp.setColor(va >= vb ? ACCENT : BAR_LO);
          // The bars grow outward from the track centre, each at most 376 long: 60 against 40
          // gives 225.6 to the left and 150.4 to the right.
          r.set(496 - va * 376 / total, by, 496, by + 8); canvas.drawRoundRect(r, 4, 4, fp);
          fp.setColor(vb >= va ? ACCENT : BAR_LO);
          r.set(504, by, 504 + 376 * vb / total, by + 8); canvas.drawRoundRect(r, 4, 4, fp);
        }
        sy += 86;
      }
    }

    // events timeline (right column)
    float rx = 1000, ey = ty + 54, right = 800;
    txt(canvas, "Key events", rx, ty, 30, SEMI, TEXT, 0, 0);
    // A non-empty timeline gets a spine whose length comes from eventsHeight, so the spine is
    // known before the events are drawn.
    if (d.events.isEmpty()) {
      txt(canvas, m.state.equals("pre") ? "Nothing yet \u2014 the match hasn't started" : "No key events listed", rx, ey, 26, REG, MUTED, 0, right);
      ey += 50;
    } else {
      // spine
      fp.setColor(LINE); canvas.drawRect(rx + 100, ey - 20, rx + 102, ey + eventsHeight(d) - 40, fp);
    }
    // At most 80 events are laid out.
    int n = Math.min(d.events.size(), 80);
    for (int i = 0; i < n; i++) {
      String ev[] = d.events.get(i);
      if (ev == null || ev.length < 2) continue;
      float h;
      // Events near the viewport are drawn; the rest are only measured through wrap, so the total
      // height stays right.
      if (ey - dScroll < H + 60 && ey - dScroll > top - 200) {
        txt(canvas, ev[0], rx + 80, ey, 26, SEMI, ACCENT, 2, 90);
        fp.setColor(ACCENT); canvas.drawCircle(rx + 101, ey - 9, 5, fp);
        h = wrap(canvas, ev[1], rx + 132, ey, 28, REG, SOFT, right - 132, 38, 3, true);
      } else {
        h = wrap(canvas, ev[1], rx + 132, ey, 28, REG, SOFT, right - 132, 38, 3, false);
      }
      // Each event takes at least one 38 line plus a 22 gap.
      ey += Math.max(38, h) + 22;
    }
    // The taller of the two columns sets the scroll extent.
    return Math.max(sy, ey) - top;
  }

  /**
   * Measures the events column without drawing, using the same cap, skips, width (800 - 132) and
   * spacing as drawSummary; both must change together.
   */
  private float eventsHeight(Espn.Detail d) {
    float h = 0;
    int n = Math.min(d.events.size(), 80);
    for (int i = 0; i < n; i++) {
      String ev[] = d.events.get(i);
      if (ev == null || ev.length < 2) continue;
      h += Math.max(38, wrap(null, ev[1], 0, 0, 28, REG, SOFT, 800 - 132, 38, 3, false)) + 22;
    }
    return h;
  }

  // squad of a team from the loaded lineup (matched by team id, else by position)
  private Espn.Squad matchSquad(Espn.Detail d, int side) {
    // A squad whose team id matches wins; failing that the squad at the same index as the side is
    // used, or null if there is none.
    Espn.Team t = team(side);
    for (int i = 0; i < d.squads.size(); i++) {
      Espn.Squad s = d.squads.get(i);
      if (s.team != null && t.id.length() > 0 && t.id.equals(s.team.id)) return s;
    }
    return d.squads.size() > side ? d.squads.get(side) : null;
  }

  /**
   * Draws both teams' line-ups side by side, each headed by a Full squad pill that lights up when
   * focus stop side + 1 is on it.
   */
  private float drawLineups(Canvas canvas, Espn.Match m, Espn.Detail d, float top) {
    float endY = 0;
    for (int side = 0; side < 2; side++) {
      float x0 = side == 0 ? 120 : 1000, right = side == 0 ? 900 : 1800;
      float y = top + 70;
      Espn.Team t = team(side);
      // Stop 1 highlights the first team's pill and stop 2 the second's.
      boolean full = stop == side + 1;
      // team header with pill button
      logo(canvas, t.logo, t.name, x0 + 28, y - 12, 56, false);
      tp.setTypeface(SEMI); tp.setTextSize(26);
      // The pill is sized from its label plus 56, and the team name's width leaves room for it.
      float pill = tp.measureText("Full squad") + 56;
      txt(canvas, t.name, x0 + 76, y, 34, SEMI, TEXT, 0, right - x0 - 76 - pill - 24);
      r.set(right - pill, y - 40, right, y + 14);
      fp.setColor(full ? ACCENT : CARD_HI); canvas.drawRoundRect(r, 27, 27, fp);
      if (full) { sp.setColor(0x402BE38B); sp.setStrokeWidth(10); r.inset(-6, -6); canvas.drawRoundRect(r, 33, 33, sp); r.inset(6, 6); }
      txt(canvas, "Full squad", right - pill / 2, y - 4, 26, SEMI, full ? BG : SOFT, 1, 0);
      // rule under header
      y += 40;
      fp.setColor(full ? ACCENT : LINE); canvas.drawRect(x0, y, right, y + (full ? 3 : 2), fp);
      y += 52;

      // A team without a squad or players shows a message and still adds to endY, so the column
      // divider has height.
      Espn.Squad ms = matchSquad(d, side);
      if (ms == null || ms.players.isEmpty()) {
        txt(canvas, m.state.equals("pre") ? "Line-up not announced yet" : "No line-up for this match", x0, y, 26, REG, MUTED, 0, right - x0);
        endY = Math.max(endY, y + 50);
        continue;
      }
      synchronized (ms) {
        // Players are split into two lists only when some but not all are starters; otherwise all
        // are drawn once under one heading.
        int starters = 0; for (int i = 0; i < ms.players.size(); i++) if (ms.players.get(i).starter) starters++;
        boolean split = starters > 0 && starters < ms.players.size();
        String l1 = m.sport == Espn.CRICKET ? "Playing XI" : (m.sport == Espn.BASKETBALL ? "Starters" : "Starting XI");
        String l2 = m.sport == Espn.CRICKET ? "Others" : (m.sport == Espn.BASKETBALL ? "Bench" : "Substitutes");
        // With no starters at all the heading falls back to "Squad".
        if (starters <= 0) l1 = "Squad";
        txt(canvas, l1, x0, y, 24, SEMI, ACCENT, 0, 0); y += 46;
        for (int pass = 0; pass < (split ? 2 : 1); pass++) {
          if (pass == 1) {
            y += 18;
            txt(canvas, l2, x0, y, 24, SEMI, MUTED, 0, 0); y += 46;
          }
          for (int i = 0; i < ms.players.size(); i++) {
            Espn.Player p = ms.players.get(i);
            // Pass 0 keeps starters and pass 1 the rest.
            if (split && p.starter != (pass == 0)) continue;
            // Rows outside the viewport are skipped but still advance y by 56, so the height stays
            // right.
            if (y - dScroll > top - 60 && y - dScroll < H + 60) playerRow(canvas, p, m.sport, x0, right, y);
            y += 56;
          }
        }
      }
      endY = Math.max(endY, y);
    }
    // faint divider between the two columns
    fp.setColor(LINE); canvas.drawRect(950, top + 30, 951, top + (endY - top), fp);
    // endY is the deeper column, returned relative to the body top.
    return endY - top;
  }

  /**
   * Draws one line-up row: jersey right-aligned before the name, position at the right edge, then
   * captain and keeper badges after the name.
   */
  private void playerRow(Canvas canvas, Espn.Player p, int sport_, float x0, float right, float y) {
    txt(canvas, p.jersey, x0 + 44, y, 26, MED, DIM, 2, 60);
    float px = x0 + 68;
    float maxW = right - x0 - 68;
    float w = 0;
    if (p.pos.length() > 0) {
      w = txt(canvas, p.pos, right, y, 24, REG, MUTED, 2, 160) + 20;
    }
    // Space for the position, captain badge and cricket keeper badge is taken from the name first,
    // so badges never overlap it.
    maxW -= w;
    if (p.captain) { maxW -= 40; }
    if (p.keeper && sport_ == Espn.CRICKET) { maxW -= 54; }
    w = txt(canvas, p.name, px, y, 30, MED, TEXT, 0, maxW) + 14;
    px += w;
    if (p.captain) {
      fp.setColor(GOLD); canvas.drawCircle(px + 13, y - 10, 14, fp);
      txt(canvas, "C", px + 13, y - 1, 18, SEMI, BG, 1, 0); px += 40;
    }
    if (p.keeper && sport_ == Espn.CRICKET) {
      r.set(px, y - 25, px + 44, y + 5); sp.setColor(SOFT); sp.setStrokeWidth(1.5f); canvas.drawRoundRect(r, 8, 8, sp);
      txt(canvas, "wk", px + 22, y - 3, 18, SEMI, SOFT, 1, 0);
    }
  }

  /**
   * Draws each stat table as a title, a header row and striped rows, and returns the total height.
   */
  private float drawTables(Canvas canvas, Espn.Detail d, float top) {
    float y = top + 66, pad = 120, cw = 1680;
    if (d.tables.isEmpty()) {
      txt(canvas, dm.state.equals("pre") ? "Player stats appear once the match starts" : "No player stats for this match", pad, y, 28, REG, MUTED, 0, 1680);
      return 120;
    }
    for (int t = 0; t < d.tables.size(); t++) {
      Espn.Table tb = d.tables.get(t);
      int n = tb.cols.length;
      if (n == 0) continue;
      fp.setColor(ACCENT);
      r.set(pad, y - 26, pad + 6, y + 2); canvas.drawRoundRect(r, 3, 3, fp);
      txt(canvas, tb.title, pad + 20, y, 30, SEMI, TEXT, 0, 1660);
      y += 50;
      // The name column is the width left after 150 per stat column, clamped to 380 to 560: 8
      // columns give 560 and stats 160 wide; 16 columns give 380 and about 86.7.
      float name = n > 1 ? Math.min(560, Math.max(380, cw - (n - 1) * 150)) : cw;
      float coln = n > 1 ? Math.min(170, (cw - name) / (n - 1)) : 0;
      // Stat columns narrower than 92 use size 24 text instead of 28.
      float fontc = coln < 92 ? 24 : 28;
      for (int c = 0; c < n; c++) {
        // Column 0 is the left-aligned name; column c ends 12 short of pad + name + c * coln.
        if (c == 0) txt(canvas, tb.cols[0], pad + 20, y, 22, SEMI, MUTED, 0, name - 40);
        else txt(canvas, tb.cols[c], pad + name + c * coln - 12, y, 22, SEMI, MUTED, 2, coln - 14);
      }
      y += 20; fp.setColor(LINE); canvas.drawRect(pad, y, pad + cw, y + 2, fp);
      y += 10;
      for (int i = 0; i < tb.rows.size(); i++) {
        String r0[] = tb.rows.get(i);
        // Off-screen rows are skipped but still advance y by 54; odd rows get a faint stripe.
        if (y - dScroll > top - 80 && y - dScroll < H + 80 && r0 != null) {
          if ((i & 1) == 1) { fp.setColor(0x0AFFFFFF); r.set(pad, y, pad + cw, y + 54); canvas.drawRoundRect(r, 10, 10, fp); }
          float yy = y + 37;
          for (int c = 0; c < n && c < r0.length; c++) {
            if (c == 0) txt(canvas, r0[0], pad + 20, yy, 28, MED, TEXT, 0, name - 40);
            else txt(canvas, r0[c], pad + name + c * coln - 12, yy, fontc, c == 1 ? SEMI : REG, c == 1 ? TEXT : SOFT, 2, coln - 14);
          }
        }
        y += 54;
      }
      y += 64;
    }
    return y - top;
  }

  // tennis: score card with two player rows, then match facts
  private float drawTennis(Canvas canvas, Espn.Match m, Espn.Detail d, float top) {
    // Draws the tennis score card with one row per player and set columns on the right, then
    // league, state, note and venue below.
    float y = top + 40, pad = 120, cw = 1680;
    int cols = Math.max(m.setsA.length, m.setsB.length);
    // Set columns are 150 wide and end at 1700: three sets give hx 1250 and column centres at
    // 1325, 1475 and 1625.
    float hx = 1700 - Math.max(cols, 1) * 150;
    // score card
    r.set(pad + 100, y, 1700, y + 330);
    fp.setColor(CARD); canvas.drawRoundRect(r, 26, 26, fp);
    sp.setColor(LINE); sp.setStrokeWidth(1.5f); canvas.drawRoundRect(r, 26, 26, sp);
    // column headers
    for (int s = 0; s < cols && s < SET_LABELS.length; s++)
      txt(canvas, SET_LABELS[s], hx + s * 150 + 75, y + 62, 24, MED, MUTED, 1, 150);
    if (cols == 0) txt(canvas, m.state.equals("pre") ? "Not started" : "No set scores", 1650, y + 62, 24, MED, MUTED, 2, 0);
    // rows
    for (int side = 0; side < 2; side++) {
      Espn.Team t = team(side);
      String[] mine = side == 0 ? m.setsA : m.setsB, theirs = side == 0 ? m.setsB : m.setsA;
      float ry = y + 150 + side * 120;
      if (side == 1) { fp.setColor(LINE); canvas.drawRect(260, ry - 60, 1660, ry - 58, fp); }
      logo(canvas, t.flag, t.name, pad + 180, ry, 64, true);
      // Only the loser of a finished match is dimmed.
      boolean loser = m.done() && !t.winner;
      float nameW = hx - 220 - 200;
      txt(canvas, t.name, pad + 240, ry + 6, 46, t.winner ? SEMI : MED, loser ? SOFT : TEXT, 0, nameW);
      if (t.sub.length() > 0) txt(canvas, t.sub, pad + 240, ry + 44, 24, REG, MUTED, 0, nameW);
      if (t.winner) { fp.setColor(ACCENT); canvas.drawCircle(pad + 134, ry, 7, fp); }
      for (int s = 0; s < mine.length; s++) {
        // A set is drawn bold when its leading game number beats the opponent's.
        boolean won = s < theirs.length && lead(mine[s]) > lead(theirs[s]);
        txt(canvas, mine[s], hx + s * 150 + 75, ry + 26, 72, won ? SEMI : LIGHT,
            won ? TEXT : MUTED, 1, 150);
      }
    }
    y += 400;
    // match facts
    txt(canvas, dTop, pad + 100, y, 30, MED, SOFT, 0, cw - 200);
    y += 52;
    if (m.live()) txt(canvas, m.detail.length() > 0 ? m.detail : "Live", pad + 100, y, 30, SEMI, LIVE, 0, cw - 200);
    else if (m.state.equals("pre")) txt(canvas, dWhen, pad + 100, y, 30, SEMI, TEXT, 0, cw - 200);
    y += 56;
    // The note comes from det when one exists, which may be null here since tennis is drawn before
    // any detail check.
    String note = d != null && d.note.length() > 0 ? d.note : m.note;
    if (note.length() > 0) y += wrap(canvas, note, pad + 100, y, 32, REG, TEXT, cw - 200, 44, 3, true);
    if (m.venue.length() > 0) { y += 20; txt(canvas, m.venue, pad + 100, y, 26, REG, MUTED, 0, cw - 200); y += 40; }
    return y - top;
  }

  // ════════════════ squad page ════════════════
  private boolean drawSquad(Canvas canvas, long now) {
    // Draws one team's full squad, requesting it again if missing or still pending after 2 s, and
    // returns true while the scroll eases.
    Espn.Team t = team(sqTeam);
    if (sq == null || (!sq.loaded && !sq.failed && now() - sqCalled > 2000)) { sq = espn.squad(dm, t); sqCalled = now(); }
    boolean anim = false;
    if (Math.abs(qTarget - qScroll) > 0.6f) { qScroll += (qTarget - qScroll) * 0.30f; anim = true; } else qScroll = qTarget;

    fp.setColor(0xFF000000);
    fp.setShader(headBand); canvas.drawRect(0, 0, 1920, 440, fp); fp.setShader(null);
    txt(canvas, "\u2039  Back", 96, 72, 24, MED, MUTED, 0, 0);
    txt(canvas, dm.title(), 960, 72, 24, MED, MUTED, 1, 1100);

    logo(canvas, t.logo, t.name, 180, 176, 116, false);
    txt(canvas, t.name, 268, 176, 54, SEMI, TEXT, 0, 1100);
    if (sq == null || !(sq.loaded || sq.failed)) {
      txt(canvas, "Full squad", 268, 222, 28, REG, MUTED, 0, 0);
      message(canvas, 300, "Loading squad\u2026", null);
      qMax = 0;
    } else if (sq.failed && !sq.loaded) {
      txt(canvas, "Full squad", 268, 222, 28, REG, MUTED, 0, 0);
      message(canvas, 300, "No connection", "Press OK to retry");
      qMax = 0;
    } else {
    synchronized (sq) {
    // Stat columns are rebuilt only when the squad object or its player count changes.
    if (sqColsFor != sq || sqColsN != sq.players.size()) {
      sqColsFor = sq; sqColsN = sq.players.size();
      // stat columns come from the first player that has any stats
      ArrayList<String> keys = new ArrayList<>();
      // The first player with any stats supplies up to six column keys, in the order of that
      // player's map.
      for (int i = 0; i < sq.players.size() && keys.isEmpty(); i++) {
        Espn.Player pp = sq.players.get(i);
        for (String k : pp.stats.keySet()) { if (keys.size() < 6) keys.add(k); }
      }
      sqCols = keys.toArray(new String[0]);
      sqSub = "Full squad \u00b7 " + sq.players.size() + " players" + (sqCols.length > 0 ? " \u00b7 Season stats" : "");
    }
    txt(canvas, sqSub, 268, 222, 28, REG, MUTED, 0, 1100);
    if (sq.players.isEmpty()) {
      message(canvas, 300, "No squad listed", null);
      qMax = 0;
    } else {
    // Stat columns are 140 wide and end at 1800, so six give statsL 960, with position at 660 and
    // jersey ending at 900.
    float px = 200, colw = 140, statsL = 1800 - sqCols.length * colw;
    txt(canvas, "Player", px, 308, 22, SEMI, MUTED, 0, 0);
    txt(canvas, "Pos", statsL - 300, 308, 22, SEMI, MUTED, 0, 0);
    txt(canvas, "No.", statsL - 60, 308, 22, SEMI, MUTED, 2, 0);
    for (int i = 0; i < sqCols.length; i++) {
      txt(canvas, sqCols[i], statsL + (i + 1) * colw - 10, 308, 22, SEMI, MUTED, 2, colw - 12);
    }
    fp.setColor(LINE); canvas.drawRect(120, 328, 1920 - 120, 330, fp);

    canvas.save(); canvas.clipRect(0, 340, 1920, H); canvas.translate(0, -qScroll);
    float y = 340, row = 78;
    for (int i = 0; i < sq.players.size(); i++) {
      Espn.Player p = sq.players.get(i);
      // Rows scrolled above 250 or below the screen are skipped but still advance y.
      if (y - qScroll > 250 && y - qScroll < H + 10) {
        if ((i & 1) == 1) { fp.setColor(0x0AFFFFFF); r.set(120, y, 1920 - 120, y + row - 2); canvas.drawRoundRect(r, 12, 12, fp); }
        float cy = y + row / 2;
        logo(canvas, p.headshot, p.name, 120 + 40, cy, 52, false);
        float w = txt(canvas, p.name, px, cy + 10, 30, MED, TEXT, 0, (statsL - 300) - px - 70);
        float nx = px + w + 26;
        if (p.captain) { fp.setColor(GOLD); canvas.drawCircle(nx, cy, 13, fp);
          txt(canvas, "C", nx, cy + 7, 17, SEMI, BG, 1, 0); }
        txt(canvas, p.pos, statsL - 300, cy + 9, 26, REG, SOFT, 0, 220);
        txt(canvas, p.jersey, statsL - 60, cy + 9, 26, MED, MUTED, 2, 80);
        for (int j = 0; j < sqCols.length; j++) {
          String v = p.stats.get(sqCols[j]);
          txt(canvas, v != null ? v : "\u2013", statsL + (j + 1) * colw - 10, cy + 10, 28,
              j == 0 ? SEMI : REG, j == 0 ? TEXT : SOFT, 2, colw - 12);
        }
      }
      y += row;
    }
    canvas.restore();
    // The scroll limit is the list's height past the visible area below 340, plus 90.
    qMax = Math.max(0, y - 340 - (H - 340) + 90);
    }
    }
    }
    // A target past a smaller new limit is pulled back at once.
    if (qTarget > qMax) qTarget = qMax;

    fp.setColor(0xFF000000); fp.setShader(fadeBot); canvas.drawRect(0, H - 90, 1920, H, fp); fp.setShader(null);
    txt(canvas, "Left / right  Other team       Up / down  Scroll       Back  Match centre", 960, H - 34, 22, REG, MUTED, 1, 0);
    return anim;
  }

  // ════════════════ primitives ════════════════
  private float txt(Canvas canvas, String t, float x, float y, float size, Typeface f, int color, int align, float maxW) {
    // Null or empty text or a negative width draws nothing and returns 0.
    if (t == null || t.length() == 0 || maxW < 0) return 0;
    tp.setTypeface(f); tp.setTextSize(size); tp.setColor(color); tp.setTextAlign(Paint.Align.LEFT);
    int end = t.length();
    float w = tp.measureText(t);
    boolean cut = false;
    if (maxW > 0 && w > maxW) {
      float ellipsisW = tp.measureText(ELL);
      // The cut leaves room for the ellipsis, and trailing spaces are dropped so the ellipsis
      // follows the last visible character.
      end = tp.breakText(t, true, Math.max(0, maxW - ellipsisW), null);
      while (end > 0 && t.charAt(end - 1) == ' ') end--;
      w = tp.measureText(t, 0, end);
      cut = true;
    }
    // The returned width includes the ellipsis, so callers can place items right after it.
    if (cut) w += tp.measureText(ELL);
    // Alignment is applied by hand, because the paint always stays left-aligned.
    if (align == 1) x -= w / 2; else if (align == 2) x -= w;
    if (end > 0) canvas.drawText(t, 0, end, x, y, tp);
    if (cut) canvas.drawText(ELL, x + (end > 0 ? tp.measureText(t, 0, end) : 0), y, tp);
    return w;
  }

  /**
   * Wraps text into at most maxLines lines of height line and returns lines times line; with draw
   * false or a null canvas it only measures.
   */
  private float wrap(Canvas canvas, String t, float x, float y, float size, Typeface f, int color, float maxW, float line, int maxLines, boolean draw) {
    if (t == null || t.length() == 0) return 0;
    tp.setTypeface(f); tp.setTextSize(size); tp.setColor(color); tp.setTextAlign(Paint.Align.LEFT);
    int start = 0, len = t.length(), ln = 0;
    while (start < len && ln < maxLines) {
      while (start < len && t.charAt(start) == ' ') start++;
      if (start >= len) break;
      // breakText returns a count from start, and at least one character is taken so the loop
      // always advances.
      int end = tp.breakText(t, start, len, true, maxW, null);
      if (end < 1) end = 1;
      end += start;
      if (end < len) {
        // On the last allowed line with text left over, the line is cut to leave room for an
        // ellipsis and the loop ends.
        if (ln == maxLines - 1) {
          float ellipsisW = tp.measureText(ELL);
          int cut = Math.max(1, tp.breakText(t, start, len, true, Math.max(0, maxW - ellipsisW), null));
          if (draw && canvas != null) {
            canvas.drawText(t, start, start + cut, x, y + ln * line, tp);
            canvas.drawText(ELL, x + tp.measureText(t, start, start + cut), y + ln * line, tp);
          }
          ln++;
          break;
        }
        // A break in the middle of a word moves back to the last space after start; a single word
        // longer than the line is broken where it overflows.
        if (t.charAt(end) != ' ') {
          int sp = t.lastIndexOf(' ', end);
          if (sp > start) end = sp;
        }
      }
      if (draw && canvas != null) canvas.drawText(t, start, end, x, y + ln * line, tp);
      start = end; ln++;
    }
    // Two full lines at line height 48 return 96.
    return ln * line;
  }

  private void logo(Canvas canvas, String url, String name, float cx, float cy, float sz, boolean flag) {
    // The bitmap is requested at pixel size s times sz, at least 32, so logos stay sharp after
    // scaling.
    Bitmap b = url != null && url.length() > 0 ? Logos.get(url, Math.max(32, (int) (s * sz))) : null;
    if (b != null && b.getWidth() > 0 && b.getHeight() > 0) {
      // The bitmap is fitted inside a square of side sz, keeping its aspect ratio.
      float bw = b.getWidth(), bh = b.getHeight(), sc = sz / Math.max(bw, bh);
      r.set(cx - bw * sc / 2, cy - bh * sc / 2, cx + bw * sc / 2, cy + bh * sc / 2);
      canvas.drawBitmap(b, null, r, bp);
      return;
    }
    // With no bitmap a circle with the name's initials stands in.
    fp.setColor(0xFF1A1F27); canvas.drawCircle(cx, cy, sz / 2, fp);
    sp.setColor(LINE); sp.setStrokeWidth(1.5f); canvas.drawCircle(cx, cy, sz / 2, sp);
    int n = initials(name);
    if (n == 0) return;
    tp.setTypeface(SEMI); tp.setTextSize(sz * 0.36f);
    tp.setColor(MUTED); tp.setTextAlign(Paint.Align.CENTER);
    canvas.drawText(ini, 0, n, cx, cy + sz * 0.13f, tp);
    tp.setTextAlign(Paint.Align.LEFT);
  }

  /**
   * Writes the first letter of the first word and the first letter of the last word into ini;
   * "Alpha Beta-Gamma" gives "AG", since spaces, dots and hyphens all split words.
   */
  private int initials(String name) {
    if (name == null) return 0;
    int n = 0, second = -1, len = name.length();
    boolean word = true;
    for (int i = 0; i < len; i++) {
      char c = name.charAt(i);
      if (c == ' ' || c == '.' || c == '-') { word = true; continue; }
      if (word && Character.isLetterOrDigit(c)) {
        if (n == 0) { ini[0] = Character.toUpperCase(c); n = 1; } else second = i;
      }
      word = false;
    }
    // The second initial is the start of the last word, because second is overwritten at each new
    // word.
    if (second >= 0) { ini[1] = Character.toUpperCase(name.charAt(second)); n = 2; }
    return n;
  }

  /**
   * Draws a solid dot with a halo that grows from 1 to 2.4 times its radius over 1400 ms.
   */
  private void pulse(Canvas canvas, float x, float y, float r_, long now) {
    float ph = (now % 1400) / 1400f;
    fp.setColor(LIVE); canvas.drawCircle(x, y, r_, fp);
    // The halo alpha falls from 110 to 0 over the cycle, with LIVE's colour.
    fp.setColor(((int) ((1f - ph) * 110) << 24) | 0xFF4D4D);
    canvas.drawCircle(x, y, r_ * (1f + ph * 1.4f), fp);
  }

  /** The largest whole size up to size at which t fits maxW, so a score is drawn whole. */
  private float fit(String t, float size, Typeface f, float maxW) {
    tp.setTypeface(f); tp.setTextSize(size);
    // An estimate from one measurement: a width of 480 at size 96 with maxW 360 gives 72.
    float s = Math.min(size, (float) Math.floor(size * maxW / tp.measureText(t)));
    // Width does not grow in step with size, so step down from the estimate until it fits.
    while (s > 1) { tp.setTextSize(s); if (tp.measureText(t) <= maxW) break; s--; }
    return s;
  }

  /** A set's games without its tie-break note: "7(5)" gives "7". */
  private static String games(String s) {
    // Text that does not start with a digit is returned unchanged.
    return lead(s) < 0 ? s : String.valueOf(lead(s));
  }

  /**
   * Reads the leading digits as an int; null or text without a leading digit gives -1.
   */
  private static int lead(String s) {
    if (s == null) return -1;
    int n = 0, i = 0;
    boolean any = false;
    while (i < s.length() && Character.isDigit(s.charAt(i))) { n = n * 10 + (s.charAt(i) - '0'); i++; any = true; }
    return any ? n : -1;
  }

  /**
   * Reads the first decimal number found in the text, skipping any leading non-digits: "a12" gives
   * 12, "3/5" gives 3, and text with no digits gives 0.
   */
  private static float num(String s) {
    if (s == null) return 0;
    float r_ = 0, frac = 0; boolean dot = false, any = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= '0' && c <= '9') {
        if (dot) { frac = frac == 0 ? 0.1f : frac * 0.1f; r_ += (c - '0') * frac; }
        else r_ = r_ * 10 + (c - '0');
        any = true;
      } else if (c == '.' && any && !dot) dot = true;
      else if (any) break;
    }
    return r_;
  }

  private static long now() { return System.currentTimeMillis(); }
  /**
   * Limits v to the range a to b.
   */
  private static float clamp(float v, float a, float b) { return v < a ? a : v > b ? b : v; }
  /**
   * Focus stop 0 is tab 0, stops 1 and 2 are tab 1, and stop 3 is tab 2.
   */
  private int tabOf(int stop_) { return stop_ == 0 ? 0 : (stop_ <= 2 ? 1 : 2); }
}
