/*
 * Draws the three TV screens of the prayer app: Today's prayer times, and the Wudu and Salah step
 * guides. Every frame runs in onDraw. It refreshes `now`, lets ensureTimes rebuild the cached days
 * only when needed, checks for a crossed prayer time, then draws on a 1920-wide grid and posts
 * `tick` to come back again. onKey and back change only `screen`, `step`, `stepAt` and `prevPose`.
 * Those four fields are the whole shared state that drawGuide animates from. ensureTimes must run
 * before hm, nextIndex or checkAlert, because they read `today` and `timeFormat`.
 */
package ae.lormevo.noor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.icu.util.IslamicCalendar;
import android.icu.util.ULocale;
import android.view.KeyEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Noor on the TV: Today's prayer times, the Wudu guide and the Salah guide, drawn on a 1920x1080
 * design grid scaled to the view width. UP/DOWN or OK moves between the three screens, LEFT/RIGHT
 * steps a guide, BACK returns to Today.
 */
public class NoorView extends View {

    /** Hijri month names by ICU's 0-based month: 0 Muharram, 8 Ramadan, 11 Dhu al-Hijjah. */
    static final String[] HIJRI_EN = {"Muharram", "Safar", "Rabi' al-Awwal", "Rabi' al-Thani",
            "Jumada al-Ula", "Jumada al-Akhirah", "Rajab", "Sha'ban", "Ramadan", "Shawwal",
            "Dhu al-Qa'dah", "Dhu al-Hijjah"};
    /**
     * Parallel to HIJRI_EN: the same ICU month index picks the Arabic name.
     */
    static final String[] HIJRI_AR = {"محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى",
            "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};

    /**
     * Screen ids must stay 0, 1, 2 in this order, because onKey cycles them with modulo 3.
     */
    static final int TODAY = 0, WUDU = 1, SALAH = 2;
    /**
     * ARGB colours. GOLD is taken from WuduArt so the guide art and the UI accents use one value.
     */
    static final int BG = 0xFF07080B, CARD = 0xFF111319, INK = 0xFFF5F1EA, MUTED = 0xFF9C958A,
            DIM = 0xFF5D5850, GOLD = WuduArt.GOLD;

    /** Decelerating ease over 0..1 (cubic). */
    static float easeOut(float t) {
        // Worked example: t = 0.5 gives u = 0.5 and a result of 1 - 0.125 = 0.875, so most of the
        // motion happens early.
        float u = 1 - t;
        return 1 - u * u * u;
    }

    /** S-shaped ease over 0..1 (smoothstep): slow at both ends, 0.5 at the middle. */
    static float easeInOut(float t) {
        // Worked example: t = 0.25 gives 0.0625 * 2.5 = 0.15625, and t = 0.5 gives exactly 0.5.
        return t * t * (3 - 2 * t);
    }

    private final SharedPreferences prefs;
    private final Place place;
    private final Chime chime;
    private final Typeface SB, R, L, AR, QURAN;
    /**
     * One paint shared by text, para, Icons and the figure code. text resets style and shader
     * before each use so settings from the other users do not carry over.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Path and rect are reused by every frame instead of being allocated per draw.
     */
    private final Path path = new Path();
    private final RectF rf = new RectF();

    int screen = TODAY;
    /**
     * Index into Content.WUDU or Content.SALAH for the open guide. It is always reset to 0 by
     * open.
     */
    int step;
    /**
     * Time the current step began. drawGuide measures every step animation from it, and frameDelay
     * uses it to decide how long fast frames last.
     */
    private long stepAt;
    /**
     * Pose of the step just left, or null. With null, drawGuide tweens a pose to itself, so the
     * figure appears without motion.
     */
    private float[] prevPose;
    /**
     * Holds the interpolated pose. The tween loop runs over its 18 entries, so Figure.pose arrays
     * must have at least that many.
     */
    private final float[] poseBuf = new float[18];

    // Today: rebuilt on a new day, a moved place or a changed clock format
    PrayerTimes today, tomorrow;
    /**
     * Local midnight after the last rebuild. Once `now` reaches it, ensureTimes computes the new
     * day.
     */
    private long validUntil;
    /**
     * Snapshot of the place as it was at the last rebuild. ensureTimes compares against it to
     * notice a moved place.
     */
    private String tz;
    private double lat, lng;
    boolean use12Hour;
    String hijriLine, hijriAr, gregLine;
    /**
     * Built only in ensureTimes, in 12- or 24-hour form. hm fails until it exists.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Scratch Date reused by hm and the date line to avoid allocating one per formatted time.
     */
    private final Date dObj = new Date();

    // Per frame
    private long now;
    String clock;
    /**
     * 0..5 indexes today's times. 6 means every time today has passed.
     */
    int next;

    // Alert
    int alertFor = -1;
    /**
     * lastChecked stays 0 until the first check. checkAlert treats 0 as "no previous check" and
     * fires nothing on it.
     */
    private long alertAt, lastChecked;

    /**
     * Each run invalidates the view. onDraw then posts the runnable again, which keeps a
     * self-renewing frame loop while the view is visible.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { invalidate(); }
    };

    public NoorView(Activity a, SharedPreferences prefs, Place place, Chime chime) {
        super(a);
        this.prefs = prefs;
        this.place = place;
        this.chime = chime;
        // Fonts are loaded once here and reused by every draw.
        SB = PhoneView.font(a, "Nohemi-SemiBold");
        R = PhoneView.font(a, "Nohemi-Regular");
        L = PhoneView.font(a, "Nohemi-Light");
        AR = PhoneView.font(a, "Tajawal-Bold");
        // Serif face for the Arabic verse text in the guides.
        QURAN = Typeface.create("serif", Typeface.NORMAL);
        // The view must be focusable to take remote key events.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(BG);
    }

    /** Remote keys; returns whether the key was used. BACK is left to the activity. */
    public boolean onKey(int code) {
        // open and move stamp `stepAt` with `now`, so it must be current before the switch.
        now = System.currentTimeMillis();
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Cycles forward with wrap-around. For example, SALAH (2) goes to (2 + 1) % 3 = 0,
                // which is Today.
                open((screen + 1) % 3);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Adding 2 steps back by one and keeps the value non-negative. For example, TODAY
                // (0) goes to 2, which is SALAH.
                open((screen + 2) % 3);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Returning false leaves LEFT and RIGHT on Today to the activity.
                if (screen == TODAY) return false;
                move(code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                break;
            default:
                return false;
        }
        // Redraw at once so the change shows without waiting for the next tick.
        invalidate();
        return true;
    }

    /** Closes a guide; false on Today, so the activity finishes. */
    public boolean back() {
        // Returning false tells the caller nothing was consumed, so the activity can finish.
        if (screen == TODAY) return false;
        open(TODAY);
        invalidate();
        return true;
    }

    private void open(int s) {
        screen = s;
        step = 0;
        stepAt = now;
        // Clearing the pose stops the first Salah step from tweening out of a figure left over
        // from an earlier visit.
        prevPose = null;
    }

    private void move(int dir) {
        // Step count of the open guide. Only WUDU and SALAH reach here, because onKey returns
        // early on Today.
        int n = screen == WUDU ? Content.WUDU.length : Content.SALAH.length;
        // Stops at either end.
        int s = Math.max(0, Math.min(n - 1, step + dir));
        // At an end the move is dropped without touching stepAt. For example, step 0 with dir -1
        // clamps back to 0, so the current step's animation is not restarted.
        if (s == step) return;
        // The outgoing pose is kept so the figure can tween from it to the new one.
        if (screen == SALAH) prevPose = Figure.pose(Content.SALAH[step].art);
        step = s;
        stepAt = now;
    }

    /* ============================================================== TIMES */

    private void ensureTimes() {
        // Clock format preference, 24-hour unless set.
        boolean h12 = prefs.getBoolean("h12", false);
        // MainActivity only invalidates on a place change, so the view compares for itself.
        if (today != null && now < validUntil && h12 == use12Hour && place.tz.equals(tz)
                && place.lat == lat && place.lng == lng) return;
        // The rest of this method rebuilds everything that depends on the day, the place or the
        // clock format.
        use12Hour = h12;
        tz = place.tz;
        lat = place.lat;
        lng = place.lng;
        TimeZone zone = place.zone();
        // A calendar in the place's own zone, so "today" and midnight are local to the place, not
        // to the device.
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(now);
        today = day(c, 0);
        tomorrow = day(c, 1);

        // Valid until the next local midnight
        Calendar m = (Calendar) c.clone();
        m.set(Calendar.HOUR_OF_DAY, 0);
        m.set(Calendar.MINUTE, 0);
        m.set(Calendar.SECOND, 0);
        m.set(Calendar.MILLISECOND, 0);
        m.add(Calendar.DATE, 1);
        validUntil = m.getTimeInMillis();

        // The format is rebuilt here, so a changed h12 setting shows on the next frame after the
        // comparison above fails.
        timeFormat = new SimpleDateFormat(use12Hour ? "h:mm a" : "HH:mm", Locale.ENGLISH);
        timeFormat.setTimeZone(zone);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.ENGLISH);
        sdf.setTimeZone(zone);
        dObj.setTime(now);
        gregLine = sdf.format(dObj);

        // Umm al-Qura, as on the phone; without ICU only the Gregorian line shows.
        try {
            // The Hijri date uses the place's time zone, so it follows the place's day boundary,
            // like the Gregorian line.
            IslamicCalendar h = new IslamicCalendar(android.icu.util.TimeZone.getTimeZone(tz), ULocale.ENGLISH);
            h.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
            h.setTimeInMillis(now);
            // The Hijri month is 0-based and indexes HIJRI_EN directly.
            hijriLine = h.get(Calendar.DATE) + " " + HIJRI_EN[h.get(Calendar.MONTH)] + " " + h.get(Calendar.YEAR);
            hijriAr = HIJRI_AR[h.get(Calendar.MONTH)];
        } catch (Throwable t) { hijriLine = null; hijriAr = null; }
    }

    /**
     * Cloning keeps the caller's calendar at today. add() handles month and year ends, and the
     * month gets +1 because Calendar months are 0-based.
     */
    private PrayerTimes day(Calendar today, int offset) {
        Calendar d = (Calendar) today.clone();
        d.add(Calendar.DATE, offset);
        return new PrayerTimes(d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DATE),
                lat, lng, d.getTimeZone(), place.method(), false);
    }

    /** Index of the next time in today's six; 6 once Isha has passed, meaning tomorrow's Fajr. */
    private int nextIndex() {
        // Returns the first of today's six times still in the future, including the sunrise slot.
        for (int i = 0; i < 6; i++) if (today.at[i] > now) return i;
        return 6;
    }

    /**
     * Formats a moment with the current timeFormat in the place's zone.
     */
    private String hm(long at) { dObj.setTime(at); return timeFormat.format(dObj); }

    /** As on the phone: a prayer time crossed between two checks raises the alert. */
    private void checkAlert() {
        // Runs at most once per 900 ms. A later call extends the same window, so no crossing is
        // lost between checks.
        long since = now - lastChecked;
        if (since < 900) return;
        long prev = lastChecked;
        lastChecked = now;
        // The first check only records a starting point, so times already past when the view opens
        // raise no alert.
        if (prev == 0) return;
        for (int i = 0; i < 6; i++) {
            if (i == PrayerTimes.SUNRISE) continue;
            long t = today.at[i];
            // Fires only for a time inside (prev, now] and less than two minutes old. Example:
            // prev 12:29:59.5, Dhuhr 12:30:00, now 12:30:00.5 fires. A crossing first seen three
            // minutes late, such as after the view was hidden, does not fire. If two times cross
            // in one window, the later index wins.
            if (prev < t && now >= t && now - t < 120_000) {
                alertFor = i;
                alertAt = now;
                // Chime is on unless turned off in the preferences.
                if (prefs.getBoolean("chime", true)) chime.play();
            }
        }
    }

    /* =============================================================== DRAW */

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth();
        // Width is 0 before layout, and the grid scale would be 0.
        if (w == 0) return;
        now = System.currentTimeMillis();
        // Order matters: ensureTimes must run first, because checkAlert, nextIndex and hm read the
        // data it builds.
        ensureTimes();
        checkAlert();
        next = nextIndex();
        clock = hm(now);
        c.save();
        // One factor for both axes scales the 1920x1080 grid. Example: 1280 px wide gives about
        // 0.667, so design y 1080 lands at 720.
        c.scale(w / 1920f, w / 1920f);
        if (screen == TODAY) drawToday(c);
        else drawGuide(c);
        // The alert shows for half a minute over whichever screen is open.
        if (alertFor >= 0 && now - alertAt < 30_000) {
            card(c, 560, 40, 1360, 150, 55, 0xF0262A33);
            Icons.draw(c, Icons.forPrayer(alertFor), 640, 95, 56, 3, GOLD, p);
            text(c, "It's time for " + PrayerTimes.NAME[alertFor], 700, 110, 44, SB, INK, Paint.Align.LEFT);
            text(c, PrayerTimes.NAME_AR[alertFor], 1300, 110, 44, AR, GOLD, Paint.Align.RIGHT);
        }
        c.restore();
        // Removing the pending tick first leaves at most one queued. Nothing is posted while
        // hidden or detached; onWindowVisibilityChanged starts the loop again.
        removeCallbacks(tick);
        if (getWindowVisibility() == VISIBLE && isAttachedToWindow()) postDelayed(tick, frameDelay());
    }

    /** Fast frames while a guide animates, otherwise just after the next second. */
    private long frameDelay() {
        // Wudu art animates continuously, so it always gets about 30 frames per second.
        if (screen == WUDU) return 33;
        // Salah runs fast for 1.5 s after a step change, which covers the 0.7 s tween. The salam
        // step runs fast for as long as it is shown, because its turn never stops.
        if (screen == SALAH && (now - stepAt < 1500 || Content.SALAH[step].art == Content.P_SALAM)) return 33;
        // Lands 5 ms after the next whole second so the clock shows the new minute promptly.
        // Example: now % 1000 = 300 gives 705 ms.
        return 1000 - (now % 1000) + 5;
    }

    private void drawToday(Canvas c) {
        Icons.draw(c, Icons.MAP_PIN, 138, 130, 36, 3, place.detected ? GOLD : MUTED, p);
        // Until the place is detected, the pin is muted and the label says which place is shown
        // meanwhile.
        text(c, place.detected ? place.name : "Locating…  showing " + place.name, 170, 143, 36, R, MUTED, Paint.Align.LEFT);
        text(c, clock, 112, 360, 190, L, INK, Paint.Align.LEFT);
        if (hijriLine != null) {
            text(c, hijriLine, 120, 470, 48, SB, INK, Paint.Align.LEFT);
            text(c, hijriAr, 900, 470, 48, AR, GOLD, Paint.Align.RIGHT);
        }
        text(c, gregLine, 120, 530, 34, R, MUTED, Paint.Align.LEFT);

        // Next prayer; after Isha, tomorrow's Fajr
        int n = next == 6 ? PrayerTimes.FAJR : next;
        // After Isha the card counts down to tomorrow's Fajr, so `n` and `at` switch together.
        long at = next == 6 ? tomorrow.at[PrayerTimes.FAJR] : today.at[n];
        card(c, 120, 610, 900, 940, 36, CARD);
        // next == 1 gets the sunrise wording, and next == 6 gets the tomorrow wording.
        text(c, next == 1 ? "Sunrise in" : next == 6 ? "Next prayer, tomorrow" : "Next prayer", 170, 680, 30, R, MUTED, Paint.Align.LEFT);
        Icons.draw(c, Icons.forPrayer(n), 192, 742, 48, 3, GOLD, p);
        text(c, PrayerTimes.NAME[n], 240, 760, 52, SB, INK, Paint.Align.LEFT);
        text(c, PrayerTimes.NAME_AR[n], 850, 760, 50, AR, GOLD, Paint.Align.RIGHT);
        text(c, PhoneView.countdown(at - now), 166, 870, 96, L, INK, Paint.Align.LEFT);
        text(c, "at " + hm(at), 850, 870, 34, R, MUTED, Paint.Align.RIGHT);

        // The six times
        for (int i = 0; i < 6; i++) {
            // Rows sit 136 apart and are 120 tall. Row 5 spans 800..920.
            float y = 120 + i * 136;
            boolean hl = i == n;
            card(c, 1020, y, 1800, y + 120, 30, hl ? 0x28E7C77D : CARD);
            int col = hl ? GOLD : i == PrayerTimes.SUNRISE ? DIM : MUTED;
            Icons.draw(c, Icons.forPrayer(i), 1080, y + 60, 40, 3, col, p);
            text(c, PrayerTimes.NAME[i], 1130, y + 74, 40, hl ? SB : R, INK, Paint.Align.LEFT);
            text(c, PrayerTimes.NAME_AR[i], 1480, y + 74, 36, AR, col, Paint.Align.RIGHT);
            text(c, hm(hl && next == 6 ? tomorrow.at[PrayerTimes.FAJR] : today.at[i]), 1760, y + 78, 48, hl ? SB : L, INK, Paint.Align.RIGHT);
        }
        text(c, "▼  Wudu guide      ▲  Salah guide", 960, 1040, 28, R, DIM, Paint.Align.CENTER);
    }

    private void drawGuide(Canvas c) {
        boolean wudu = screen == WUDU;
        Content.Step s = wudu ? Content.WUDU[step] : Content.SALAH[step];
        int total = wudu ? Content.WUDU.length : Content.SALAH.length;
        float t = (now - stepAt) / 1000f;
        text(c, wudu ? "Wudu" : "Salah", 120, 110, 52, SB, INK, Paint.Align.LEFT);
        text(c, wudu ? "الوضوء" : "الصلاة", 900, 110, 48, AR, GOLD, Paint.Align.RIGHT);
        text(c, "Step " + (step + 1) + " of " + total, 1800, 110, 32, R, MUTED, Paint.Align.RIGHT);
        // One segment per step, the current one in gold
        float sw = (1680 - 8 * (total - 1)) / (float) total;
        for (int i = 0; i < total; i++) {
            float x = 120 + i * (sw + 8);
            // Gold for the current step, faded gold for steps done, dark for steps to come.
            card(c, x, 150, x + sw, 158, 4, i == step ? GOLD : i < step ? 0x70E7C77D : 0xFF22262F);
        }

        card(c, 120, 200, 900, 980, 40, CARD);
        c.save();
        // Clipping keeps the art and the figure inside the card's rectangle.
        c.clipRect(120, 200, 900, 980);
        if (wudu) {
            // The art grows from 92% to full size over the first half second of a step.
            c.translate(510, 590);
            // Scale example: t = 0 gives 1.44 * 0.92 = 1.3248, and from t = 0.5 on it stays 1.44.
            WuduArt.draw(c, s.art, 1.44f * (0.92f + 0.08f * easeOut(Math.min(1f, t / 0.5f))), t, p, fill, path);
        } else if (s.art == Content.P_TABLE) {
            rakahs(c);
        } else {
            // Tweens from the previous step's pose over 0.7 s.
            float k = easeInOut(Math.min(1f, t / 0.7f));
            float[] a = Figure.pose(s.art), b = prevPose != null ? prevPose : a;
            // Linear blend per entry from the old pose b to the new pose a by k. With no previous
            // pose, b equals a and nothing moves.
            for (int i = 0; i < poseBuf.length; i++) poseBuf[i] = b[i] + (a[i] - b[i]) * k;
            // The salam turns right, then left.
            float flow = s.art == Content.P_SALAM ? (float) Math.sin(Math.max(0, t - 0.8f) * 1.4f) : 0;
            Figure.draw(c, poseBuf, 454, 920, 7, 1f, p, fill, flow);
        }
        c.restore();
        if (s.times != null) {
            // Gold badge in the art card's top-right corner showing the step's repeat count.
            card(c, 760, 230, 870, 286, 28, GOLD);
            text(c, s.times, 815, 268, 28, SB, BG, Paint.Align.CENTER);
        }

        // Each para returns the y under its text, so the blocks stack without overlap. A null
        // field is skipped without taking space.
        float y = para(c, s.title, 980, 200, 820, 56, SB, INK, Paint.Align.LEFT) + 10;
        y = para(c, s.body, 980, y, 820, 32, R, 0xFFD5DAE4, Paint.Align.LEFT) + 24;
        if (s.arabic != null) {
            // Longer Arabic text gets a smaller size. Example: 250 characters give 30, 120 give
            // 36, 60 give 48.
            float size = s.arabic.length() > 200 ? 30 : s.arabic.length() > 90 ? 36 : 48;
            // Right-aligned at x 1800 so it fills the same 980..1800 column as the left-aligned
            // blocks.
            y = para(c, s.arabic, 1800, y, 820, size, QURAN, INK, Paint.Align.RIGHT) + 16;
        }
        y = para(c, s.roman, 980, y, 820, 28, L, GOLD, Paint.Align.LEFT) + 8;
        y = para(c, s.meaning, 980, y, 820, 26, R, MUTED, Paint.Align.LEFT) + 16;
        para(c, s.note, 980, y, 820, 26, R, 0xFFE9D9B0, Paint.Align.LEFT);
        text(c, "◀ ▶  Steps      ▲ ▼  " + (wudu ? "Today, Salah" : "Wudu, Today") + "      BACK  Today",
                960, 1040, 28, R, DIM, Paint.Align.CENTER);
    }

    /** The rak'ah table of the salah guide's last step. */
    private void rakahs(Canvas c) {
        text(c, "Before", 560, 290, 28, R, MUTED, Paint.Align.CENTER);
        text(c, "Fard", 680, 290, 28, SB, GOLD, Paint.Align.CENTER);
        text(c, "After", 800, 290, 28, R, MUTED, Paint.Align.CENTER);
        for (int i = 0; i < Content.RAKAHS.length; i++) {
            String[] r = Content.RAKAHS[i];
            // Rows are 106 apart, starting at 330.
            float y = 330 + i * 106;
            // A 1-unit-high card works as a faint divider line above each row.
            card(c, 160, y, 860, y + 1, 0, 0x14FFFFFF);
            // Row layout: r[0] is the name, r[4] is the small caption under it, and r[1..3] fill
            // the Before, Fard and After columns.
            text(c, r[0], 170, y + 56, 36, SB, INK, Paint.Align.LEFT);
            text(c, r[4], 170, y + 90, 22, R, DIM, Paint.Align.LEFT);
            text(c, r[1], 560, y + 66, 40, L, INK, Paint.Align.CENTER);
            text(c, r[2], 680, y + 66, 40, SB, GOLD, Paint.Align.CENTER);
            text(c, r[3], 800, y + 66, 40, L, INK, Paint.Align.CENTER);
        }
    }

    /* ============================================================ HELPERS */

    private void text(Canvas c, String s, float x, float y, float size, Typeface tf, int col, Paint.Align a) {
        // Resets everything other code may have set on the shared paint before drawing.
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setTypeface(tf);
        p.setTextSize(size);
        p.setColor(col);
        p.setTextAlign(a);
        c.drawText(s, x, y, p);
    }

    /** Word-wraps s into width w below y; returns the y under the last line. A null s takes no space. */
    private float para(Canvas c, String s, float x, float y, float w, float size, Typeface tf, int col, Paint.Align a) {
        if (s == null) return y;
        // Typeface and size are set before measuring, so measureText matches what text will draw.
        p.setTypeface(tf);
        p.setTextSize(size);
        String line = "";
        // Splits on single spaces. A word wider than w still gets a line of its own, because the
        // first word on a line is never tested.
        for (String word : s.split(" ")) {
            String longer = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && p.measureText(longer) > w) {
                text(c, line, x, y + size, size, tf, col, a);
                // Line height is 1.45 times the text size. Example: size 32 advances 46.4.
                y += size * 1.45f;
                longer = word;
            }
            line = longer;
        }
        text(c, line, x, y + size, size, tf, col, a);
        // An empty string still draws one empty line and takes its height.
        return y + size * 1.45f;
    }

    private void card(Canvas c, float l, float t, float r, float b, float radius, int bg) {
        fill.setStyle(Paint.Style.FILL);
        fill.setShader(null);
        fill.setColor(bg);
        rf.set(l, t, r, b);
        c.drawRoundRect(rf, radius, radius, fill);
    }

    @Override
    protected void onWindowVisibilityChanged(int v) {
        super.onWindowVisibilityChanged(v);
        // Invalidating restarts the frame loop that onDraw stopped posting while hidden.
        if (v == VISIBLE) invalidate();
        else removeCallbacks(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending tick so a detached view is not kept alive by the handler queue.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
