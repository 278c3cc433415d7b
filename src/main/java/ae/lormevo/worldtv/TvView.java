/*
 * Draws a TV launcher on a Canvas as a left rail of sections and a five-column grid of the open
 * section's channels, and moves focus in response to remote keys. The onKey and back methods
 * change the shared focus state (rail, inRail, focusCh). onDraw lays out against a 1920-wide
 * reference, opens the first section the first time entries exist, and asks lib to check the
 * channels near the visible rows. Health states in lib.health hide channels in state 3, and
 * otherwise colour the cards and feed the counts shown. Before any section loads, keys only
 * trigger a retry.
 */
package ae.lormevo.worldtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The whole launcher, drawn directly on a Canvas against a 1920-wide reference layout
 * scaled by s. Focus is tracked by hand: the rail row, the focused channel and whether
 * focus is in the rail or the grid.
 */
public class TvView extends View {

    // colour palette
    static final int BG     = 0xFF06080B, CARD = 0xFF10151B, CARD_HI = 0xFF17202A;
    static final int TEXT   = 0xFFF1F3F6, MUTED = 0xFF8A94A0, DIM = 0xFF46515C;
    static final int ACCENT = 0xFFFFB547, OK = 0xFF39E58C;
    static final int COLS = 5;

    private final Lib lib;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rf = new RectF();
    private final Typeface LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private final Typeface MED = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private final Typeface REG = Typeface.create("sans-serif", Typeface.NORMAL);
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    private float s = 1f;           // uniform scale, set from the width at draw time
    private boolean inRail = true;  // focus lives in the rail, else in the grid
    private int rail;               // rail row index
    /**
     * Section whose channels fill cur; it stays null until the first draw that finds real entries.
     */
    private Lib.Section open;
    /**
     * Unfiltered copy of the open section's channels; visible() derives what is drawn and
     * navigated.
     */
    private List<Lib.Ch> cur = new ArrayList<>();
    /**
     * Focus is kept as a channel object, not an index, so it survives changes to which channels
     * visible() returns.
     */
    private Lib.Ch focusCh;
    /**
     * First grid row drawn; drawGrid keeps the focused row within three rows starting here.
     */
    private int gridTopRow;

    public TvView(Context ctx, Lib lib) {
        super(ctx);
        this.lib = lib;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(BG);
        Img.target = this;
    }

    /* ------------------------------------------------------------- rail entries */

    private List<Lib.Section> railEntries() {
        // The SETTINGS row is appended last with key "hd", which onKey and selectRail use to
        // recognise it; its text reflects lib.hdOnly when built.
        List<Lib.Section> s = lib.sections();
        s.add(new Lib.Section("SETTINGS", lib.hdOnly ? "HD and above · ON" : "HD and above · OFF", "hd"));
        return s;
    }

    /**
     * Rebuilding the open section resets focus to its first channel and scrolls to the top.
     */
    public void reload() {
        if (open != null) openSection(open);
        invalidate();
    }

    /**
     * Copying the channel list means later filtering never touches lib's list; the whole section
     * is then passed to lib.check with 40.
     */
    private void openSection(Lib.Section s) {
        open = s;
        cur = new ArrayList<>(lib.channels(s));
        focusCh = cur.isEmpty() ? null : cur.get(0);
        gridTopRow = 0;
        lib.check(cur, 40);
    }

    /**
     * Channels with no health entry yet are kept, so untested channels appear straight away.
     */
    private List<Lib.Ch> visible() {
        List<Lib.Ch> out = new ArrayList<>(cur.size());
        for (Lib.Ch c : cur) {
            Lib.Health h = lib.health.get(c.url);
            if (h == null || h.state != 3) out.add(c);   // channels in state 3 are never shown
        }
        return out;
    }

    /* ----------------------------------------------------------------- input */

    public boolean onKey(int key) {
        List<Lib.Section> entries = railEntries();
        boolean ok = key == KeyEvent.KEYCODE_DPAD_CENTER ||
                key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER;

        // Only the SETTINGS row exists, so the confirm key is consumed and reloads only when the
        // status text mentions a retry.
        if (entries.size() <= 1) {                        // still loading
            if (ok && lib.status.contains("retry")) lib.load();
            return ok;
        }
        // Clamped because the rail can shrink between calls, for example after the HD toggle
        // rebuilds the sections.
        rail = Math.max(0, Math.min(rail, entries.size() - 1));

        if (inRail) {
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (rail > 0) { rail--; selectRail(entries); }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (rail < entries.size() - 1) { rail++; selectRail(entries); }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // An empty section leaves focusCh null, so focus stays in the rail.
                    if (focusCh != null) inRail = false;
                    invalidate();
                    return true;
                default:
                    if (ok) {
                        if ("hd".equals(entries.get(rail).key)) {
                            lib.setHdOnly(!lib.hdOnly);
                            rail = lib.sections().size();   // SETTINGS is last in the new rail
                            // Reopens by key from the rebuilt list, falling back to the old
                            // section object if that key is gone.
                            if (open != null) openSection(findSame(open));
                        } else if (focusCh != null) {
                            inRail = false;
                        }
                        invalidate();
                        return true;
                    }
                    return false;
            }
        }

        // grid focus
        List<Lib.Ch> ch = visible();
        // A focus that is null or now filtered out gives -1, which becomes index 0.
        int i = Math.max(0, ch.indexOf(focusCh));
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left from the first column hands focus back to the rail.
                if (i % COLS == 0) inRail = true; else i--;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (i + 1 < ch.size() && (i + 1) % COLS != 0) i++;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (i - COLS >= 0) i -= COLS;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // With no full row below, down jumps to the last channel if a shorter last row
                // exists: 12 channels at i=8 gives 8/5=1 < 11/5=2, so i=11.
                if (i + COLS < ch.size()) i += COLS;
                else if (i / COLS < (ch.size() - 1) / COLS) i = ch.size() - 1;
                break;
            default:
                if (ok && !ch.isEmpty()) {
                    // The player gets a copy of the filtered list plus the index, so its order
                    // matches the grid.
                    MainActivity.launch(getContext(), new ArrayList<>(ch), i);
                    return true;
                }
                return false;
        }
        if (!ch.isEmpty()) focusCh = ch.get(Math.min(i, ch.size() - 1));
        invalidate();
        return true;
    }

    private Lib.Section findSame(Lib.Section s) {
        for (Lib.Section n : lib.sections()) if (n.key.equals(s.key)) return n;
        return s;
    }

    private void selectRail(List<Lib.Section> entries) {
        Lib.Section s = entries.get(rail);
        if (!"hd".equals(s.key)) openSection(s);
        invalidate();
    }

    /**
     * Returns false when focus is already in the rail, letting the caller handle back itself.
     */
    public boolean back() {
        if (!inRail) { inRail = true; invalidate(); return true; }
        return false;
    }

    /* ------------------------------------------------------------------ draw */

    @Override
    protected void onDraw(Canvas cv) {
        int w = getWidth();
        // Width is 0 before layout, when nothing can be scaled.
        if (w == 0) return;
        // A 1280-wide view gives s=0.667, so every reference coordinate shrinks by a third.
        s = w / 1920f;

        // background radial gradient
        fill.setShader(new RadialGradient(1300 * s, 200 * s, 1400 * s,
                new int[] { 0xFF0D141C, BG }, null, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, w, getHeight(), fill);
        fill.setShader(null);

        List<Lib.Section> entries = railEntries();

        // brand and clock
        text(cv, "WORLD OF TV", 64 * s, 72 * s, 15, MED, ACCENT, Paint.Align.LEFT);
        text(cv, clock.format(new Date()), 1856 * s, 76 * s, 30, LIGHT, TEXT, Paint.Align.RIGHT);
        text(cv, "FREE PUBLIC CHANNELS · IPTV-ORG", 1856 * s, 100 * s, 10, MED, DIM, Paint.Align.RIGHT);

        if (entries.size() <= 1) {
            String msg = lib.status.length() > 0 ? lib.status : "Loading…";
            text(cv, msg, 960 * s, 540 * s, 40, LIGHT, TEXT, Paint.Align.CENTER);
            return;
        }
        // First draw with loaded entries opens the first section; warmed makes the extra checks of
        // three fixed section keys happen once.
        if (open == null) {
            openSection(entries.get(0));
            // check a few sections once, on the first open
            if (!warmed) { warmed = true; for (Lib.Section sec : entries) {
                if (sec.key.equals("c:in") || sec.key.equals("k:News")
                        || sec.key.equals("k:Sports")) lib.check(lib.channels(sec), 24);
            } }
        }

        drawRail(cv, entries);
        drawGrid(cv);
    }

    private boolean warmed;

    private void drawRail(Canvas cv, List<Lib.Section> entries) {
        float x = 64 * s, y = 150 * s, rowH = 40 * s, bottom = 1040 * s;
        // Scale cancels out: (1040-150)/40 = 22.25 gives 22 rows, less 3 for group headers, so 19.
        int visibleRows = (int) ((bottom - y) / rowH) - 3;
        // Centres the selected row; rail=30 of 50 entries gives min(21, 31)=21. Fewer than 19
        // entries goes negative and clamps to 0.
        int first = Math.max(0, Math.min(rail - visibleRows / 2, entries.size() - visibleRows));
        String lastGroup = "";
        for (int i = first; i < entries.size() && y < bottom; i++, y += rowH) {
            Lib.Section en = entries.get(i);
            // A header is drawn whenever the group changes, with an extra 14-unit gap except at
            // the top of the list.
            if (!en.group.equals(lastGroup)) {
                lastGroup = en.group;
                y += (i == first ? 0 : 14 * s);
                text(cv, lastGroup, x, y, 11, MED, DIM, Paint.Align.LEFT);
                y += 32 * s;
            }
            boolean on = i == rail;
            if (on) {
                rf.set(x - 18 * s, y - 28 * s, 400 * s, y + 12 * s);
                fill.setColor(inRail ? 0x26FFB547 : 0x14FFFFFF);
                cv.drawRoundRect(rf, 10 * s, 10 * s, fill);
                // The accent bar marks the row only while the rail holds focus.
                if (inRail) { fill.setColor(ACCENT); cv.drawRect(x - 18 * s, y - 24 * s, x - 14 * s, y + 8 * s, fill); }
            }
            text(cv, en.title, x, y, 20, on ? MED : REG, on ? TEXT : MUTED, Paint.Align.LEFT);
            if (en.count > 0)
                text(cv, String.valueOf(en.count), 384 * s, y, 13, MED, on ? ACCENT : DIM, Paint.Align.RIGHT);
        }
    }

    private void drawGrid(Canvas cv) {
        final float left = 470 * s, top0 = 250 * s, cw = 262 * s, ch = 148 * s, gap = 22 * s;
        final float rowH = 236 * s;

        List<Lib.Ch> shown = visible();
        text(cv, open == null ? "" : open.title, left, 160 * s, 46, LIGHT, TEXT, Paint.Align.LEFT);
        // Counts run over all of cur; state 2 counts as verified live and state 1 as still
        // testing.
        int live = 0, unknown = 0;
        for (Lib.Ch c : cur) {
            Lib.Health h = lib.health.get(c.url);
            if (h != null && h.state == 2) live++;
            if (h != null && h.state == 1) unknown++;
        }
        text(cv, shown.size() + " CHANNELS" + (live > 0 ? "   ·   " + live + " VERIFIED LIVE" : "")
                + (unknown > 0 ? "   ·   TESTING " + unknown + "…" : "")
                + (lib.hdOnly ? "   ·   HD AND ABOVE" : ""),
                left, 196 * s, 12, MED, MUTED, Paint.Align.LEFT);

        if (shown.isEmpty()) {
            text(cv, "No working channels here right now.", left, 320 * s, 24, LIGHT, MUTED, Paint.Align.LEFT);
            return;
        }
        // If focus fell out of the shown list, indexOf gives -1, fi becomes 0 and focus moves to
        // the first shown channel.
        int fi = Math.max(0, shown.indexOf(focusCh));
        if (focusCh == null || !shown.contains(focusCh)) focusCh = shown.get(Math.min(fi, shown.size() - 1));

        // keep the focused row on screen
        int row = fi / COLS;
        if (row < gridTopRow) gridTopRow = row;
        if (row > gridTopRow + 2) gridTopRow = row - 2;

        // check up to 30 channels from the top visible row on
        int vStart = gridTopRow * COLS;
        // Thirty channels is six rows from the top visible row, reaching past the three that are
        // drawn.
        lib.check(shown.subList(vStart, Math.min(shown.size(), vStart + 30)), 20);

        for (int i = vStart; i < shown.size(); i++) {
            int r = i / COLS - gridTopRow, col = i % COLS;
            float y = top0 + r * rowH;
            // Rows whose top falls below the 1080 reference height are not drawn.
            if (y > 1080 * s) break;
            Lib.Ch c = shown.get(i);
            boolean on = !inRail && c == focusCh;
            float x = left + col * (cw + gap);
            // The focused card grows 6% about its centre.
            float zoom = on ? 1.06f : 1f, cx = x + cw / 2f, cy = y + ch / 2f;
            rf.set(cx - cw * zoom / 2, cy - ch * zoom / 2, cx + cw * zoom / 2, cy + ch * zoom / 2);
            fill.setColor(on ? CARD_HI : CARD);
            cv.drawRoundRect(rf, 12 * s, 12 * s, fill);
            if (on) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3 * s); p.setColor(ACCENT);
                cv.drawRoundRect(rf, 12 * s, 12 * s, p);
            }

            Bitmap logo = Img.get(c.logo);
            if (logo != null) {
                float fw = 170 * s, fh = 86 * s;
                // Fits the logo in a 170x86 box keeping its aspect: a 400x100 logo at s=1 takes
                // min(0.425, 0.86) and becomes 170x42.5.
                float ratio = Math.min(fw / logo.getWidth(), fh / logo.getHeight());
                float dw = logo.getWidth() * ratio, dh = logo.getHeight() * ratio;
                RectF d = new RectF(cx - dw / 2, cy - dh / 2, cx + dw / 2, cy + dh / 2);
                cv.drawBitmap(logo, null, d, p);
            } else {
                text(cv, initials(c.name), cx, cy + 14 * s, 36, LIGHT, DIM, Paint.Align.CENTER);
            }

            // resolution badge
            String res = c.q >= 2160 ? "4K" : c.q >= 1080 ? "FHD" : c.q >= 720 ? "HD" : "";
            if (res.length() > 0) {
                // Width in reference units: "HD" and "4K" give 34, "FHD" gives 43.
                float bw = 16 + res.length() * 9;
                rf.set(x + cw - bw * s - 10 * s, y + 10 * s, x + cw - 10 * s, y + 32 * s);
                fill.setColor(c.q >= 2160 ? ACCENT : 0x33FFFFFF);
                cv.drawRoundRect(rf, 5 * s, 5 * s, fill);
                text(cv, res, rf.centerX(), y + 26 * s, 11, MED, c.q >= 2160 ? 0xFF111111 : TEXT, Paint.Align.CENTER);
            }
            Lib.Health hh = lib.health.get(c.url);
            // A value of 0 means no dot, for unchecked channels or any state other than 1 or 2.
            int dot = hh == null ? 0 : hh.state == 2 ? OK : hh.state == 1 ? ACCENT : 0;
            if (dot != 0) {
                fill.setColor(dot); cv.drawCircle(x + 18 * s, y + 21 * s, 5 * s, fill);
            }

            String name = c.name;
            while (name.length() > 4 && measure(name, 17, MED) > cw) name = name.substring(0, name.length() - 2);
            if (!name.equals(c.name)) name = name.trim() + "…";
            text(cv, name, x + 2 * s, y + ch + 30 * s, 17, MED, on ? TEXT : 0xFFC9D0D8, Paint.Align.LEFT);
            // Unmapped country codes are shown as the uppercased code.
            String country = Lib.COUNTRY_NAME.containsKey(c.country) ? Lib.COUNTRY_NAME.get(c.country)
                    : c.country.toUpperCase(Locale.US);
            // Sections keyed with "k:" show the country, others the category, plus the latency
            // once a channel is live.
            String meta = (open != null && open.key.startsWith("k:") ? country : c.cat)
                    + (hh != null && hh.state == 2 ? "   ·   " + hh.ms + " MS" : "")
                    + (c.notLive ? "   ·   NOT 24/7" : "");
            text(cv, meta.toUpperCase(Locale.US), x + 2 * s, y + ch + 54 * s, 11, MED, DIM, Paint.Align.LEFT);
        }
    }

    /**
     * Up to three initials from whitespace-separated words; an empty token from leading spaces is
     * skipped, so " BBC World News" gives "BWN".
     */
    static String initials(String name) {
        StringBuilder b = new StringBuilder();
        for (String w : name.split("\\s+"))
            if (w.length() > 0 && b.length() < 3) b.append(Character.toUpperCase(w.charAt(0)));
        return b.toString();
    }

    /**
     * Sizes are in reference units and scaled by s. Spacing and alignment are reset afterwards
     * because p is shared with measure and with bitmap drawing.
     */
    private void text(Canvas cv, String t, float x, float y, float size, Typeface tf, int color, Paint.Align align) {
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(tf); p.setTextSize(size * s); p.setColor(color); p.setTextAlign(align);
        // Text under 16 units gets wider letter spacing.
        p.setLetterSpacing(size < 16 ? 0.1f : 0f);
        cv.drawText(t, x, y, p);
        p.setLetterSpacing(0); p.setTextAlign(Paint.Align.LEFT);
    }

    private float measure(String t, float size, Typeface tf) {
        // Measured at zero letter spacing, the same as the 17-unit names drawn by text().
        p.setTypeface(tf); p.setTextSize(size * s); p.setLetterSpacing(0);
        return p.measureText(t);
    }
}
