/*
 * Draws the phone screen of a prayer-times app on top of PhoneUI, filling its drawTab, drawDock
 * and drawOverlay hooks for four tabs: today's times with a countdown, a Wudu guide, a Salah guide
 * with an animated figure, and a Ramadan page. Each onDraw refreshes the clock, rebuilds times and
 * display strings through ensureTimes when the local day, place or settings change, checks whether
 * a prayer time was just crossed, and then hands drawing to PhoneUI. Taps are registered while
 * drawing as cached Runnables from act, and all of them lead into onAct. That switch changes
 * screen state (settings, pager steps, selected prayer, alert) and saves choices to
 * SharedPreferences. Navigation is a stack of states that back unwinds in a fixed order, and a
 * self-posted tick redraws at animation rate or once per second while the view is shown.
 */
package ae.lormevo.noor;

import ae.lormevo.mobile.PhoneUI;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.icu.util.IslamicCalendar;
import android.icu.util.ULocale;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/** Noor on the phone: local prayer times, Wudu and Salah guides, and Ramadan. */
public class PhoneView extends PhoneUI {

	// Action kinds, see onAct
	private static final int A_SETTINGS = 1;
	/**
	 * A_CITY, A_H12, A_CHIME, A_WUDU, A_PRAYER, A_SALAH and A_FAST read the arg passed to act; the
	 * others ignore it. These values feed the key formula in act.
	 */
	private static final int A_CITY = 2;
	private static final int A_DETECT = 3;
	private static final int A_H12 = 4;
	private static final int A_CHIME = 5;
	private static final int A_PLAY = 6;
	private static final int A_WUDU = 7;
	private static final int A_PRAYER = 8;
	private static final int A_SALAH = 9;
	private static final int A_PREV = 10;
	private static final int A_NEXT = 11;
	private static final int A_FAST = 12;
	private static final int A_ALERT = 13;

	/**
	 * ARGB colours: BODY for step body text and timetable dates, NOTE for a step's note text,
	 * ON_ACCENT for text and icons on accent fills, TEAL for the "Now" badge and the odd last-ten
	 * day marks.
	 */
	static final int BODY = 0xFFD5DAE4;
	static final int NOTE = 0xFFE9D9B0;
	static final int ON_ACCENT = 0xFF0A0A0A;
	static final int TEAL = 0xFF5FD3C4;
	static final Paint.Align LEFT = Paint.Align.LEFT;
	static final Paint.Align RIGHT = Paint.Align.RIGHT;
	static final Paint.Align CENTER = Paint.Align.CENTER;

	/**
	 * The index in TABS and TAB_ICONS is the tab number drawTab switches on: 0 Today, 1 Wudu, 2
	 * Salah, 3 Ramadan.
	 */
	static final String[] TABS = {"Today", "Wudu", "Salah", "Ramadan"};
	static final String[] TAB_ICONS = {"clock", "droplet", "compass", "moon"};
	/**
	 * P_NAME, P_AR, P_TIME, P_NOTE, pSub, pWhen and the rows of Content.RAKAHS share one index
	 * 0..5, with 5 as Friday's Jumu'ah. sPrayer and the A_PRAYER argument use this index, not the
	 * PrayerTimes index that alertFor and the Today list use.
	 */
	static final String[] P_NAME = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha", "Jumu'ah"};
	static final String[] P_AR = {"\u0627\u0644\u0641\u062c\u0631", "\u0627\u0644\u0638\u0647\u0631",
		"\u0627\u0644\u0639\u0635\u0631", "\u0627\u0644\u0645\u063a\u0631\u0628",
		"\u0627\u0644\u0639\u0634\u0627\u0621", "\u0627\u0644\u062c\u0645\u0639\u0629"};
	/** Index into PrayerTimes.at for each entry of P_NAME. */
	static final int[] P_TIME = {PrayerTimes.FAJR, PrayerTimes.DHUHR, PrayerTimes.ASR, PrayerTimes.MAGHRIB, PrayerTimes.ISHA, PrayerTimes.DHUHR};
	/**
	 * An empty note means drawPrayer shows no note line for that prayer.
	 */
	static final String[] P_NOTE = {"", "", "* The sunnah before Asr is optional.", "",
		"* The sunnah before Isha is optional. Then pray 3 rak'ahs of Witr.", "Replaces Dhuhr on Friday."};
	/**
	 * Decimal strings 0 to 31 built once, so step and day numbers are not formatted while drawing.
	 * Callers use NUM[i + 1], which reaches 30 for the last fasting day.
	 */
	static final String[] NUM = new String[32];

	static {
		for (int i = 0; i < NUM.length; i++) NUM[i] = String.valueOf(i);
	}

	/**
	 * Keys used here: "city" (int), "h12" and "chime" (boolean), "fast_" plus the Hijri year (a
	 * string of '0'/'1' flags), and "auto_at", which detectNow removes.
	 */
	private final SharedPreferences prefs;
	private final Place place;
	private final Chime chime;
	/**
	 * AR and ARB fall back to Typeface.DEFAULT_BOLD when the asset cannot be loaded (see font).
	 * QURAN is the system serif face used for Arabic text blocks.
	 */
	private final Typeface AR, ARB, QURAN;

	// Settings
	private int cityIdx;               // -1 = automatic, else Content.CITIES index
	/**
	 * Both are saved by onAct. use12Hour also picks the hour pattern, so a change needs
	 * ensureTimes to run again.
	 */
	private boolean use12Hour, chimeOn;
	/**
	 * Time detection was last started. Once 15 s pass without place.detected, the pill and
	 * Settings switch from a locating message to a retry prompt.
	 */
	private long detectAt;

	// Clock
	private long now;
	/**
	 * Epoch millis of the next local midnight after the last recompute. ensureTimes redoes its
	 * work once the clock passes it, and the Ramadan card and tiles compare times against it to
	 * label them as tomorrow.
	 */
	private long validUntil;
	private PrayerTimes today, tomorrow, yesterday;
	/**
	 * Set by placeChanged, resumed and city or clock changes to force the next ensureTimes. It is
	 * volatile so that a write from another thread, which placeChanged's postInvalidate allows, is
	 * seen by the next draw.
	 */
	private volatile boolean dirty = true;
	/**
	 * Day of week in the place's zone at the last recompute; drawSalahList uses it to outline
	 * Jumu'ah instead of Dhuhr.
	 */
	private boolean friday;
	/**
	 * One Date reused by hm, apm and ensureTimes, so formatting a time allocates no Date. Its
	 * value only has meaning right after setTime.
	 */
	private final Date dObj = new Date();
	private SimpleDateFormat hourMinuteFormat, amPmFormat;
	/**
	 * Null when ICU could not build the Umm al-Qura calendar. In that case hijri returns null and
	 * all Hijri text is hidden.
	 */
	private IslamicCalendar hijriCalendar;

	private String hijriLine;          // "5 Ramadan 1447"
	private String hijriAr;
	private String gregLine;           // "Tuesday 3 March 2026"
	/**
	 * Subtitle on the root screens: the place name, plus the detection status when no city is
	 * chosen.
	 */
	private String rootSub;
	private String footnote;
	private String calcText;

	// Hero card background
	private LinearGradient heroSh;
	/**
	 * Size the cached heroSh gradient was built for; heroBg rebuilds the gradient when either
	 * value differs.
	 */
	private float heroW, heroH;
	private final Matrix heroM = new Matrix();
	private final Path path = new Path();

	// Wudu guide
	private int wStep = -1;
	/**
	 * Scroll position of the Wudu list, saved when the pager opens and restored by back. wStep
	 * above it is -1 on the list, otherwise the index into Content.WUDU.
	 */
	private float wuduRet;
	// Salah guide
	private int sPrayer = -1, sStep = -1;
	private float salahRet, prayerRet;
	/**
	 * Pose of the step shown before the current one, which drawSalahPager blends from. It is null
	 * when the pager opens, so the first step appears without a blend.
	 */
	private float[] prevPose;
	/**
	 * Time the current pager step started. The fade, scale and pose animations all measure seconds
	 * from it.
	 */
	private long stepAt;
	/**
	 * Scratch array for the blended pose, reused every frame; the blend loop copies at most its 18
	 * entries.
	 */
	private final float[] poseBuf = new float[18];

	// Detail strings per prayer
	private final String[] pSub = new String[6];
	/**
	 * pSub holds each P_NAME entry's card subtitle (fard count and time) and pWhen its detail
	 * line. ensureTimes rebuilds both so they follow the 12/24-hour setting.
	 */
	private final String[] pWhen = new String[6];

	// Full-screen alert
	private int alertFor = -1;
	/**
	 * When the alert opened. drawOverlay fades in over the first 500 ms and drops the alert after
	 * 60 s.
	 */
	private long alertAt;
	/**
	 * Redraw request that onDraw posts with a delay from frameDelay; it acts as the view's clock.
	 */
	private final Runnable tick = new Runnable() {
		@Override public void run() { invalidate(); }
	};

	/**
	 * Reads the saved settings, builds SIDX and computes the first day's times, so today is set
	 * before the first draw. tab is the starting tab handed to PhoneUI.
	 */
	public PhoneView(Context c, SharedPreferences p, Place place, Chime chime,
		String title, int tab) {
		super(c, title, tab);
		prefs = p;
		this.place = place;
		this.chime = chime;
		AR = font(c, "Tajawal-Bold");
		ARB = font(c, "Tajawal-ExtraBold");
		QURAN = Typeface.create("serif", Typeface.NORMAL);

		cityIdx = p.getInt("city", -1);
		// A saved index of 10 when there are only 8 cities falls back to -1, automatic location.
		if (cityIdx >= Content.CITIES.length) cityIdx = -1;
		use12Hour = p.getBoolean("h12", false);
		chimeOn = p.getBoolean("chime", true);

		int n = 0;
		// SIDX lists the Content.SALAH steps whose art is not P_TABLE. The pager, the positions list and
		// the step counts all run over it.
		for (Content.Step s : Content.SALAH) if (s.art != Content.P_TABLE) n++;
		// The count comes first so the array has exactly that size; j then fills it with indices
		// into Content.SALAH in order.
		SIDX = new int[n];
		int j = 0;
		for (int k = 0; k < Content.SALAH.length; k++) {
			if (Content.SALAH[k].art != Content.P_TABLE) SIDX[j++] = k;
		}
		// detectAt starts at construction, so the location pill shows the locating text for 15 s
		// before any retry prompt.
		now = System.currentTimeMillis();
		detectAt = now;
		ensureTimes(now);
	}

	/**
	 * Loads fonts/<name>.ttf from the app assets. Any exception, such as a missing file, yields
	 * the default bold face instead of failing the view.
	 */
	static Typeface font(Context c, String name) {
		try { return Typeface.createFromAsset(c.getAssets(), "fonts/" + name + ".ttf"); }
		catch (Exception e) { return Typeface.DEFAULT_BOLD; }
	}

	/* ================================================================ LOCATION */

	/** Called when the detected place changes. */
	void placeChanged() {
		// Only marks the times stale; the recompute happens in the next onDraw through
		// ensureTimes.
		dirty = true;
		postInvalidate();
	}

	void resumed() {
		dirty = true;
		invalidate();
	}

	/**
	 * Each accessor uses the chosen city when cityIdx >= 0 and the detected Place otherwise.
	 * ensureTimes and ensureRamadan call several of them for one computation, so they must all use
	 * the same test.
	 */
	private String placeName() { return cityIdx >= 0 ? Content.CITIES[cityIdx].name : place.name; }
	private TimeZone zone() { return cityIdx >= 0 ? Content.CITIES[cityIdx].zone() : place.zone(); }
	private PrayerTimes.Method method() { return cityIdx >= 0 ? Content.CITIES[cityIdx].method() : place.method(); }
	private double lat() { return cityIdx >= 0 ? Content.CITIES[cityIdx].lat : place.lat; }
	private double lng() { return cityIdx >= 0 ? Content.CITIES[cityIdx].lng : place.lng; }

	/**
	 * Recomputes yesterday's, today's and tomorrow's times and every cached display string in the
	 * place's time zone. It returns at once unless dirty is set, nothing has been computed yet, or
	 * at has reached validUntil, so calling it every frame costs little.
	 */
	private void ensureTimes(long at) {
		if (!dirty && today != null && at < validUntil) return;
		dirty = false;
		TimeZone tz = zone();
		Calendar c = Calendar.getInstance(tz);
		c.setTimeInMillis(at);
		today = day(c, 0);
		tomorrow = day(c, 1);
		yesterday = day(c, -1);

		// Valid until the next local midnight
		Calendar m = (Calendar) c.clone();
		// Truncate to today's 00:00 and add a day: at 15:20 local time the cache stays valid until
		// 00:00 of the next day. Calendar.add on DATE keeps the wall time, so this holds across a
		// DST change.
		m.set(Calendar.HOUR_OF_DAY, 0);
		m.set(Calendar.MINUTE, 0);
		m.set(Calendar.SECOND, 0);
		m.set(Calendar.MILLISECOND, 0);
		m.add(Calendar.DATE, 1);
		validUntil = m.getTimeInMillis();

		// Day of week in the place's zone, not the phone's.
		friday = c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;

		// The formatters are rebuilt on every recompute so that a change of use12Hour or of time
		// zone reaches hm and apm. At 21:05, "h:mm" gives 9:05 and "HH:mm" gives 21:05.
		hourMinuteFormat = new SimpleDateFormat(use12Hour ? "h:mm" : "HH:mm", Locale.ENGLISH);
		hourMinuteFormat.setTimeZone(tz);
		amPmFormat = new SimpleDateFormat("a", Locale.ENGLISH);
		amPmFormat.setTimeZone(tz);
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.ENGLISH);
		sdf.setTimeZone(tz);
		dObj.setTime(at);
		gregLine = sdf.format(dObj);

		// The ICU calendar needs its own TimeZone, built from the java.util zone's ID. Any
		// Throwable, errors included, leaves hijriCalendar null.
		try {
			hijriCalendar = new IslamicCalendar(android.icu.util.TimeZone.getTimeZone(tz.getID()), ULocale.ENGLISH);
			// Umm al-Qura calculation
			hijriCalendar.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
		} catch (Throwable ignore) { hijriCalendar = null; }
		// hijri returns a 0-based month, which indexes NoorView's name tables directly. A null
		// result leaves both strings null, and dateBlock then draws the Gregorian line alone.
		int[] hd = hijri(at);
		hijriLine = hd == null ? null : hd[2] + " " + NoorView.HIJRI_EN[hd[1]] + " " + hd[0];
		hijriAr = hd == null ? null : NoorView.HIJRI_AR[hd[1]];

		// Home strings
		StringBuilder sb = new StringBuilder(placeName());
		// The detection status appears only in automatic mode; a chosen city shows its name alone.
		if (cityIdx < 0) sb.append(place.detected ? "  ·  automatic" : "  ·  locating…");
		rootSub = sb.toString();

		// Index 5, Jumu'ah, takes Dhuhr's time through P_TIME and is described as a Friday prayer
		// rather than a time today.
		for (int i = 0; i < 6; i++) {
			long t = today.at[P_TIME[i]];
			if (i == 5) {
				pSub[i] = Content.RAKAHS[i][2] + " fard  ·  Fridays";
				pWhen[i] = "Fridays, in place of Dhuhr  ·  " + hmFull(t);
			} else {
				pSub[i] = Content.RAKAHS[i][2] + " fard  ·  " + hmFull(t);
				pWhen[i] = "Today at " + hmFull(t);
			}
		}
		footnote = "Calculated on your phone with the " + method().name
			+ " method, Asr standard. Times may differ by a minute from your local mosque.";
		calcText = method().name + " method for " + placeName()
			+ ". Asr uses the standard time. Times are calculated on your phone, so they work offline.";

		// Ramadan data depends on the same zone, place and formats. It is marked stale here and
		// rebuilt lazily by drawRamadan.
		rReady = false;
	}

	/**
	 * Builds PrayerTimes for the date offset from today's local date. An offset of -1 on the 1st
	 * of a month gives the previous month's last day, because Calendar.add rolls months. The month
	 * is made 1-based for PrayerTimes.
	 */
	private PrayerTimes day(Calendar today, int offset) {
		Calendar d = (Calendar) today.clone();
		d.add(Calendar.DATE, offset);
		return new PrayerTimes(d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DATE),
			lat(), lng(), zone(), method(), false);
	}

	/**
	 * Index into today.at of the first time still ahead, sunrise included. A result of 6 means
	 * every time today has passed and the next one is tomorrow's Fajr.
	 */
	private int nextIndex() {
		for (int i = 0; i < 6; i++) if (today.at[i] > now) return i;
		return 6;
	}

	/**
	 * Turns nextIndex's result into epoch millis, mapping 6 to tomorrow's Fajr.
	 */
	private long nextTime(int idx) {
		return idx < 6 ? today.at[idx] : tomorrow.at[PrayerTimes.FAJR];
	}

	/**
	 * Index into today.at of the prayer in progress, which timesList marks with the "Now" badge.
	 */
	private int currentPrayer() {
		int cur = -1;
		// Picks the latest time already passed and skips sunrise.
		for (int i = 0; i < 6; i++) if (i != PrayerTimes.SUNRISE && today.at[i] <= now) cur = i;
		// Before today's Fajr nothing has passed yet, so Isha still counts as current, carried
		// over from the night before.
		if (cur == -1 && now < today.at[PrayerTimes.FAJR]) cur = PrayerTimes.ISHA;
		return cur;
	}

	/**
	 * Both share dObj and the formatters from ensureTimes, so they show times in the place's zone,
	 * not the phone's.
	 */
	private String hm(long at) { dObj.setTime(at); return hourMinuteFormat.format(dObj); }
	private String apm(long at) { dObj.setTime(at); return amPmFormat.format(dObj); }

	/**
	 * In 12-hour mode the marker is appended, as in "9:05 PM"; in 24-hour mode the result is just
	 * "21:05".
	 */
	private String hmFull(long at) { return use12Hour ? hm(at) + " " + apm(at) : hm(at); }

	/**
	 * Formats a duration as h:mm:ss with unpadded hours: 3,725,000 ms is 3725 s, which gives
	 * "1:02:05". Negative input, as when a time has just passed, shows 0:00:00.
	 */
	static String countdown(long ms) {
		ms = Math.max(0, ms) / 1000;
		long h = ms / 3600, m = ms / 60 % 60, s = ms % 60;
		return h + (m < 10 ? ":0" : ":") + m + (s < 10 ? ":0" : ":") + s;
	}

	/** Hijri {year, month 0-based, day} via ICU's Umm al-Qura calendar. */
	private int[] hijri(long at) {
		// Reuses the calendar built by ensureTimes, so every caller sees the same zone and Umm
		// al-Qura rules. The java.util.Calendar field numbers passed in match ICU's YEAR, MONTH
		// and DATE fields, and the month comes back 0-based. Errors yield null, as a missing
		// calendar does.
		IslamicCalendar c = hijriCalendar;
		if (c == null) return null;
		try {
			c.setTimeInMillis(at);
			return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) };
		} catch (Throwable t) { return null; }
	}

	/* ============================================================ RAMADAN */

	private int rYear, ramadanDay;
	/**
	 * Epoch millis of noon on the first day of the Ramadan shown, or 0 when none was found.
	 * drawRamadan uses 0 to show the unavailable message and skip the timetable.
	 */
	private long rStart;
	/**
	 * 29 or 30 once ensureRamadan has probed the month; the arrays below are sized for 30.
	 */
	private int rDays = 30;
	private String rTitle, rBegins, rExpected, rKey;
	/**
	 * Per-day date labels, filled only for indices 0 to rDays - 1, like the Fajr and Maghrib time
	 * arrays below.
	 */
	private final String[] rDate = new String[30];
	private final String[] suhoorTimes = new String[30], iftarTimes = new String[30];
	/**
	 * Set false by ensureTimes so the next Ramadan draw recomputes with the current zone and
	 * format.
	 */
	private boolean rReady;

	/**
	 * Finds the current or next Ramadan by stepping the Hijri calendar day by day, then fills the
	 * header strings and the timetable. ramadanDay ends up 1-based inside the month and 0 before
	 * it. rYear stays 0 when no Hijri date could be read.
	 */
	private void ensureRamadan() {
		if (rReady) return;
		rReady = true;
		rStart = 0; ramadanDay = 0; rYear = 0; rDays = 30;
		TimeZone tz = zone();
		Calendar a = Calendar.getInstance(tz);
		a.setTimeInMillis(now);
		// Anchoring at local noon keeps the date arithmetic away from midnight and DST shifts. It
		// also makes the span between two such noons close to a whole number of days.
		a.set(Calendar.HOUR_OF_DAY, 12);
		a.set(Calendar.MINUTE, 0);
		a.set(Calendar.SECOND, 0);
		a.set(Calendar.MILLISECOND, 0);

		int[] hd = hijri(a.getTimeInMillis());
		if (hd != null) {
			// Month index 8 is Ramadan. On day 5, first is a minus 4 days, which is the noon of
			// day 1.
			if (hd[1] == 8) {                       // inside Ramadan
				ramadanDay = hd[2];
				Calendar first = (Calendar) a.clone();
				first.add(Calendar.DATE, -(hd[2] - 1));
				rStart = first.getTimeInMillis();
				rYear = hd[0];
			} else {                                // before Ramadan: find the next one
				Calendar c = (Calendar) a.clone();
				rYear = hd[0];
				// Walks forward from tomorrow for up to 399 days until a day reads 1 Ramadan,
				// which is more than a Hijri year. If none is found, rStart stays 0.
				for (int i = 1; i < 400; i++) {
					c.add(Calendar.DATE, 1);
					int[] h = hijri(c.getTimeInMillis());
					if (h != null && h[1] == 8 && h[2] == 1) {
						rStart = c.getTimeInMillis();
						rYear = h[0];
						break;
					}
				}
			}
			if (rStart > 0) {
				// The fast is 29 or 30 days depending on the month's length
				Calendar probe = Calendar.getInstance(tz);
				probe.setTimeInMillis(rStart);
				// Day 1 plus 29 days is day 30 when the month has 30 days. Otherwise it is the
				// first day of the next month, whose index is not 8. A null reading counts as 30.
				probe.add(Calendar.DATE, 29);
				int[] end = hijri(probe.getTimeInMillis());
				rDays = end != null && end[1] != 8 ? 29 : 30;

				// PrayerTimes are computed for each fasting day at the place. hm keeps the user's
				// 12/24-hour pattern, but without AM/PM.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM", Locale.ENGLISH);
				sdf.setTimeZone(tz);
				Calendar c = Calendar.getInstance(tz);
				c.setTimeInMillis(rStart);
				for (int i = 0; i < rDays; i++) {
					PrayerTimes t = new PrayerTimes(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DATE), lat(), lng(), tz, method(), false);
					rDate[i] = sdf.format(c.getTime());
					suhoorTimes[i] = hm(t.at[PrayerTimes.FAJR]);
					iftarTimes[i] = hm(t.at[PrayerTimes.MAGHRIB]);
					c.add(Calendar.DATE, 1);
				}

				// Both ends are at noon, so a 23- or 25-hour DST day still rounds to a whole
				// count: ten days is 864,000,000 ms plus or minus an hour, which rounds to 10. A
				// start found by the search is at least one day ahead, so the smallest count shown
				// is 1, "Begins tomorrow".
				long days = Math.max(0, Math.round((rStart - a.getTimeInMillis()) / 86400000d));
				rBegins = days <= 1 ? "Begins tomorrow" : "Begins in " + days + " days";
				SimpleDateFormat es = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.ENGLISH);
				es.setTimeZone(tz);
				rExpected = "Expected " + es.format(new Date(rStart)) + ", subject to the moon sighting.";
			}
		}

		rTitle = rYear > 0 ? "Ramadan " + rYear : "Ramadan";
		// Fasting marks are stored per Hijri year, so each Ramadan starts with an empty grid. With
		// no Hijri date the key is "fast_0".
		rKey = "fast_" + rYear;
	}

	/**
	 * Flips day i (0-based) in the stored flag string. Only days already begun can change: on day
	 * 5, indices 0 to 4 are accepted and index 5 and later are ignored.
	 */
	private void toggleFast(int i) {
		if (ramadanDay <= 0 || i >= ramadanDay) return;   // only days up to today
		if (i < 0 || i >= 30) return;
		// A missing or short string is padded with '0' to 30 characters so setCharAt stays in
		// range.
		StringBuilder sb = new StringBuilder(prefs.getString(rKey, ""));
		while (sb.length() < 30) sb.append('0');
		boolean on = sb.charAt(i) != '1';
		sb.setCharAt(i, on ? '1' : '0');
		prefs.edit().putString(rKey, sb.toString()).apply();
		// Marking a day shows a toast; unmarking is silent.
		if (on) toast("Day " + (i + 1) + " marked as fasted");
	}

	/* ============================================================== ACTIONS */

	private final SparseArray<Runnable> acts = new SparseArray<Runnable>();

	/**
	 * Returns one cached Runnable per (what, arg) pair, so drawing can register taps every frame
	 * without creating new objects after the first.
	 */
	private Runnable act(final int what, final int arg) {
		// A_CITY with arg -1 gives key 2099, and with arg 5 gives 2105. Keys stay distinct while
		// arg lies between -100 and 899.
		int key = what * 1000 + arg + 100;
		Runnable r = acts.get(key);
		if (r == null) {
			r = new Runnable() { @Override public void run() { onAct(what, arg); } };
			acts.put(key, r);
		}
		return r;
	}

	/**
	 * Single entry point for every tap and for the header action. Each case changes screen state
	 * or settings, and the final invalidate redraws with the change.
	 */
	private void onAct(int what, int arg) {
		// Refreshed first so stepAt and detectAt start from the moment of the tap, not the last
		// frame.
		now = System.currentTimeMillis();
		switch (what) {
		case A_SETTINGS:
			// Saves the scroll position for back, then retitles and scrolls to the top of the
			// settings page.
			settingsRet = scrollY();
			settingsOpen = true;
			restoreTitle();
			scrollTo(0);
			break;
		case A_CITY: setCity(arg); break;
		case A_DETECT: detectNow(); break;
		case A_H12:
			// Acts only on a real change. dirty makes ensureTimes rebuild the formatters and every
			// time string on the next draw.
			if (use12Hour != (arg == 1)) {
				use12Hour = arg == 1;
				prefs.edit().putBoolean("h12", use12Hour).apply();
				dirty = true;
			}
			break;
		case A_CHIME:
			// Turning the chime on plays it once as a preview.
			if (chimeOn != (arg == 1)) {
				chimeOn = arg == 1;
				prefs.edit().putBoolean("chime", chimeOn).apply();
				if (chimeOn) chime.play();
			}
			break;
		case A_PLAY: chime.play(); break;
		case A_WUDU:
			// arg is the step tapped, or 0 from the Start button. stepAt restarts the art and text
			// animations.
			wuduRet = scrollY();
			wStep = arg;
			stepAt = now;
			restoreTitle();
			scrollTo(0);
			break;
		case A_PRAYER:
			prayerRet = scrollY();
			// arg is a P_NAME index; the detail page replaces the Salah list until back.
			sPrayer = arg;
			restoreTitle();
			scrollTo(0);
			break;
		case A_SALAH:
			salahRet = scrollY();
			// prevPose is cleared so the chosen step appears in its own pose, without blending
			// from an older one.
			sStep = arg;
			prevPose = null;
			stepAt = now;
			restoreTitle();
			scrollTo(0);
			break;
		case A_PREV: step(-1, false); break;
		case A_NEXT: step(1, true); break;
		case A_FAST: toggleFast(arg); break;
		case A_ALERT: alertFor = -1; break;
		default: break;
		}
		invalidate();
	}

	/**
	 * Stores a chosen city index, or -1 for automatic, and marks the times stale. Picking
	 * automatic before any place has been detected starts detection instead of showing a toast.
	 */
	private void setCity(int idx) {
		if (idx != cityIdx) {
			cityIdx = idx;
			prefs.edit().putInt("city", cityIdx).apply();
			dirty = true;
		}
		if (idx >= 0 || place.detected) toast("Prayer times for " + placeName());
		else detectNow();
	}

	/**
	 * Removing "auto_at" and restarting detectAt gives the new attempt a fresh 15 s before the
	 * retry prompt shows again.
	 */
	private void detectNow() {
		prefs.edit().remove("auto_at").apply();
		detectAt = System.currentTimeMillis();
		place.detect();
		toast("Finding your location…");
	}

	/**
	 * Moves the open pager by dir. Past the last step, doneAtEnd (the Next button) closes the
	 * pager through back. A swipe, or Previous at the first step, does nothing at either end.
	 */
	private void step(int dir, boolean doneAtEnd) {
		if (tab == 1 && wStep >= 0) {
			int s = wStep + dir;
			if (s >= Content.WUDU.length) { if (doneAtEnd) back(); return; }
			if (s < 0) return;
			wStep = s;
		} else if (tab == 2 && sStep >= 0) {
			int s = sStep + dir;
			if (s >= SIDX.length) { if (doneAtEnd) back(); return; }
			if (s < 0) return;
			// The outgoing pose is captured before sStep changes so that drawSalahPager can blend
			// from it.
			prevPose = pose(sStep);
			sStep = s;
		} else return;
		stepAt = System.currentTimeMillis();
		scrollTo(0);
	}

	/**
	 * Pose array for pager position i, looked up through SIDX; the P_TABLE art maps to the
	 * arms-down standing pose.
	 */
	private float[] pose(int i) {
		int art = Content.SALAH[SIDX[i]].art;
		return Figure.pose(art == Content.P_TABLE ? Content.P_STAND_ARMS_DOWN : art);
	}

	/* ============================================================== NAVIGATION */

	private boolean settingsOpen;
	private float settingsRet;

	/**
	 * Each predicate is true only for the screen actually on top: settings hides the pagers and
	 * the detail page, and each one needs its own tab selected.
	 */
	private boolean wuduPager() { return !settingsOpen && tab == 1 && wStep >= 0; }
	private boolean salahPager() { return !settingsOpen && tab == 2 && sStep >= 0; }
	private boolean prayerDetail() { return !settingsOpen && tab == 2 && sStep < 0 && sPrayer >= 0; }

	/**
	 * Derives the header title with the same precedence that the draw methods and back use. The
	 * Salah pager shows the prayer's name when it was opened from that prayer's detail page.
	 */
	private void restoreTitle() {
		title = settingsOpen ? "Settings"
			: wuduPager() ? "Wudu"
			: salahPager() ? (sPrayer >= 0 ? P_NAME[sPrayer] : "Salah")
			: prayerDetail() ? P_NAME[sPrayer] : "Noor";
	}

	/**
	 * Unwinds one level per call in a fixed order: alert, settings, Wudu pager, Salah pager,
	 * prayer detail, then any tab other than Today back to Today. false means nothing was left to
	 * close.
	 */
	@Override public boolean back() {
		if (alertFor >= 0) { alertFor = -1; invalidate(); return true; }
		if (settingsOpen) { settingsOpen = false; restoreTitle(); scrollTo(settingsRet); return true; }
		if (tab == 1 && wStep >= 0) { wStep = -1; restoreTitle(); scrollTo(wuduRet); return true; }
		if (tab == 2 && sStep >= 0) { sStep = -1; restoreTitle(); scrollTo(salahRet); return true; }
		if (tab == 2 && sPrayer >= 0) { sPrayer = -1; restoreTitle(); scrollTo(prayerRet); return true; }
		if (tab != 0) { selectTab(0); return true; }
		return false;
	}

	/**
	 * No tab list is returned while settings or a pager covers the screen.
	 */
	@Override protected String[] tabs() { return settingsOpen || wuduPager() || salahPager() ? null : TABS; }
	@Override protected String[] tabIcons() { return TAB_ICONS; }
	@Override protected void onTab(int t) { restoreTitle(); }

	/**
	 * The Settings action is offered only on each tab's root screen.
	 */
	@Override protected String action() {
		return settingsOpen || wuduPager() || salahPager() || prayerDetail() ? null : "Settings";
	}

	@Override protected void onAction() { onAct(A_SETTINGS, 0); }

	/**
	 * The pagers show "Step k of n" and the detail page its rak'ah and time line; other screens
	 * show the place line.
	 */
	@Override protected String subtitle() {
		if (settingsOpen) return null;
		if (wuduPager()) return "Step " + (wStep + 1) + " of " + Content.WUDU.length;
		if (salahPager()) return "Step " + (sStep + 1) + " of " + SIDX.length;
		if (prayerDetail()) return pSub[sPrayer];
		return rootSub;
	}

	/**
	 * The swipe direction is inverted before stepping, so dir 1 moves to the previous step.
	 * Outside the pagers, the swipe is consumed only in settings.
	 */
	@Override protected boolean onSwipe(int dir) {
		if (wuduPager() || salahPager()) { step(-dir, false); invalidate(); return true; }
		return settingsOpen;
	}

	/**
	 * Reserves room for the Previous and Next buttons that drawDock draws, and is 0 in exactly the
	 * cases where drawDock draws nothing.
	 */
	@Override protected float dockHeight() { return wuduPager() || salahPager() ? 76f * dp : 0; }

	/* =================================================================== DRAW */

	@Override protected void onDraw(Canvas canvas) {
		// Each frame refreshes now and the times and checks for a crossed prayer time before
		// PhoneUI draws.
		now = System.currentTimeMillis();
		ensureTimes(now);
		checkAlert();
		super.onDraw(canvas);
		// Cancelling before posting keeps only one tick pending. Posting only while the view is
		// visible and attached stops a hidden screen from redrawing.
		removeCallbacks(tick);
		if (getWindowVisibility() == VISIBLE && isAttachedToWindow())
			postDelayed(tick, frameDelay());
	}

	/** Fast frames while something animates, otherwise wake just after the next second. */
	private long frameDelay() {
		// 33 ms is about 30 frames a second. The 700 ms window outlasts the alert's 500 ms fade,
		// and the Wudu pager animates as long as it is open.
		if (alertFor >= 0 && now - alertAt < 700) return 33;
		if (wuduPager()) return 33;
		// The salam step keeps fast frames for as long as it is shown, because its head turn never
		// stops.
		if (salahPager() && (now - stepAt < 1500 || Content.SALAH[SIDX[sStep]].art == Content.P_SALAM)) return 33;
		// With now % 1000 = 250 this waits 755 ms, landing 5 ms after the next whole second so
		// countdowns tick on time.
		return 1000 - (now % 1000) + 5;
	}

	@Override protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// A hidden window stops the clock, and onDraw restarts it on the next draw.
		if (visibility != VISIBLE) removeCallbacks(tick);
	}

	@Override protected void onDetachedFromWindow() {
		removeCallbacks(tick);
		super.onDetachedFromWindow();
	}

	/** Show the full-screen alert when a prayer time is crossed. */
	private long lastChecked;
	/**
	 * Runs at most about once every 900 ms and looks for a prayer time that fell between the
	 * previous check and now. The 2-minute limit keeps a time long past, for example after a long
	 * gap between draws, from opening the alert late.
	 */
	private void checkAlert() {
		long since = now - lastChecked;
		if (since < 900) return;
		long prev = lastChecked;
		lastChecked = now;
		// The first check only records the time, so opening the app never alerts for a time
		// already passed.
		if (prev == 0 || today == null) return;
		for (int i = 0; i < 6; i++) {
			if (i == PrayerTimes.SUNRISE) continue; // sunrise isn't a prayer
			long t = today.at[i];
			// With prev = t - 500 ms and now = t + 600 ms, all three tests pass and the alert
			// opens for i, a PrayerTimes index.
			if (prev < t && now >= t && now - t < 120_000) {
				alertFor = i;
				alertAt = now;
				if (chimeOn) chime.play();
			}
		}
	}

	/**
	 * Routes each tab to its screen. Settings covers every tab, and inside Wudu and Salah a chosen
	 * step or prayer selects the pager or detail page over the list.
	 */
	@Override protected float drawTab(Canvas c, int tab, float left, float top, float w) {
		if (today == null) {
			drawScaledText(c, "Loading…", left, top + 24 * dp, 15, M, 0xFF9C958A, LEFT);
			return top + 40 * dp;
		}
		if (settingsOpen) return drawSettings(c, left, top, w);
		switch (tab) {
		case 1:
			return wStep >= 0 ? drawWuduPager(c, left, top, w) : drawWuduList(c, left, top, w);
		case 2:
			return sStep >= 0 ? drawSalahPager(c, left, top, w)
				: sPrayer >= 0 ? drawPrayer(c, left, top, w) : drawSalahList(c, left, top, w);
		case 0:
		default:
			return drawToday(c, left, top, w);
		case 3:
			return drawRamadan(c, left, top, w);
		}
	}

	/* ------------------------------------------------------------ Today */

	private float drawToday(Canvas c, float left, float top, float w) {
		// At 600 dp or wider, the prayer list moves into a right column beside the date and hero
		// card; below that width everything stacks.
		boolean wide = w >= 600 * dp;
		float gap = 16 * dp;
		float col = wide ? (w - gap) / 2 : w;
		float y = top;

		y = dateBlock(c, left, y, col);
		y += 16 * dp;

		float heroBottom = hero(c, left, y, col);

		float cursor = heroBottom + 24 * dp;
		// In two columns the list starts at the top, and the footnote goes under whichever column
		// ends lower.
		float listTop = wide ? top : cursor;
		float listBottom = timesList(c, wide ? left + col + gap : left, listTop, col);
		cursor = wide ? Math.max(heroBottom, listBottom) : listBottom;
		cursor += 16 * dp;
		cursor = para(c, footnote, left, cursor, w, 12f, R, 0xFF5D5850, 17 * dp);
		return cursor;
	}

	/**
	 * Draws the Hijri and Gregorian date lines with the location pill below them, and returns the
	 * pill's bottom.
	 */
	private float dateBlock(Canvas c, float left, float y, float w) {
		float bottom = y;
		if (hijriLine != null) {
			drawScaledText(c, hijriLine, left, y + 20 * dp, 17, SB, 0xFFF5F1EA, LEFT);
			if (hijriAr != null) {
				// The Arabic month is drawn at the right edge only if both names and a 16 dp gap
				// fit in the width.
				float neededW = scaledTextWidth(hijriLine, 17, SB) + scaledTextWidth(hijriAr, 18, AR) + 16 * dp;
				if (neededW < w) drawScaledText(c, hijriAr, left + w, y + 20 * dp, 18, AR, accent, RIGHT);
			}
			drawScaledText(c, gregLine, left, y + 41 * dp, 13, R, 0xFF9C958A, LEFT);
			bottom = y + 56 * dp;
		} else {
			drawScaledText(c, gregLine, left, y + 20 * dp, 17, SB, 0xFFF5F1EA, LEFT);
			bottom = y + 34 * dp;
		}

		// Location pill: opens Settings, or retries detection if it failed
		String label;
		boolean bad = false;
		// Shows the chosen city first, then the detected place. After 15 s without a detection it
		// shows a red retry prompt, and before that the current place name with a locating note.
		if (cityIdx >= 0) label = Content.CITIES[cityIdx].name;
		else if (place.detected) label = place.name;
		else if (now - detectAt > 15000) { label = "No connection, tap to retry"; bad = true; }
		else label = "Locating…  showing " + place.name;

		float pillH = 36 * dp;
		// Padding is 48 dp without the chevron and 66 dp with it, and the pill is capped at the
		// width; the label is ellipsized to the same room.
		float pillW = Math.min(w, scaledTextWidth(label, 13, M) + (bad ? 48 : 66) * dp);
		boolean pressed = pressing(left, bottom - 4 * dp, left + pillW, bottom + pillH + 4 * dp);
		card(c, left, bottom, left + pillW, bottom + pillH, pillH / 2, pressed ? 0xFF22262F : 0xFF191C23);
		float icx = left + 20 * dp, icy = bottom + pillH / 2;
		Icons.draw(c, Icons.MAP_PIN, icx, icy, 16 * dp, 1.8f * dp, bad ? 0xFFFF5D5D : accent, p);
		drawScaledText(c, ellip(label, pillW - (bad ? 48 : 66) * dp + 2 * dp, 13 * dp, M),
			left + 34 * dp, icy + 4.5f * dp, 13, M, 0xFFF5F1EA, LEFT);
		if (!bad) icon(c, "chevron", left + pillW - 20 * dp, icy, 14 * dp, 0xFF9C958A);
		// The touch area reaches 4 dp above and below the pill. On failure a tap retries
		// detection; otherwise it opens Settings.
		tap(left, bottom - 4 * dp, left + pillW, bottom + pillH + 4 * dp,
			act(bad ? A_DETECT : A_SETTINGS, 0));
		return bottom + pillH;
	}

	/**
	 * The next-time card shows a label, the name in both scripts, a countdown, the clock time and
	 * a progress bar from the previous time to the next one.
	 */
	private float hero(Canvas c, float left, float y, float w) {
		float h = 214 * dp;
		heroBg(c, left, y, left + w, y + h);

		int next = nextIndex();
		// After Isha nextIndex is 6, so tomorrow's Fajr supplies the name and icon.
		int nameI = next == 6 ? PrayerTimes.FAJR : next;
		long at = nextTime(next);

		// The previous time, where the progress bar starts
		long prevAt;
		String prevName;
		// Before Fajr the bar starts at yesterday's Isha and after Isha at today's Isha. Otherwise
		// it starts at the entry just before next in today's times.
		if (next == PrayerTimes.FAJR) { prevAt = yesterday.at[PrayerTimes.ISHA]; prevName = PrayerTimes.NAME[PrayerTimes.ISHA]; }
		else if (next == 6) { prevAt = today.at[PrayerTimes.ISHA]; prevName = PrayerTimes.NAME[PrayerTimes.ISHA]; }
		else { prevAt = today.at[next - 1]; prevName = PrayerTimes.NAME[next - 1]; }

		String label = next == PrayerTimes.SUNRISE ? "Sunrise in" : next == 6 ? "Next prayer, tomorrow" : "Next prayer";
		drawScaledText(c, label, left + 20 * dp, y + 32 * dp, 12.5f, M, 0xFF9C958A, LEFT);

		Icons.draw(c, Icons.forPrayer(nameI), left + 34 * dp, y + 62 * dp, 26 * dp, 2 * dp, accent, p);
		drawScaledText(c, PrayerTimes.NAME[nameI], left + 56 * dp, y + 72 * dp, 28, SB, 0xFFF5F1EA, LEFT);
		drawScaledText(c, PrayerTimes.NAME_AR[nameI], left + w - 20 * dp, y + 71 * dp, 26, ARB, accent, RIGHT);

		drawScaledText(c, countdown(at - now), left + 18 * dp, y + 138 * dp, 50, L, 0xFFF5F1EA, LEFT);
		drawScaledText(c, "at " + hmFull(at), left + 20 * dp, y + 162 * dp, 14, R, 0xFF9C958A, LEFT);

		// Progress between the two times
		float py = y + 178 * dp;
		// Fraction of the interval already gone: previous 12:00, next 15:30 and now 13:45 give 105
		// / 210 = 0.5. Math.max keeps the divisor at least 1 ms.
		progress(c, left + 20 * dp, py, left + w - 20 * dp,
			(float) (now - prevAt) / Math.max(1, at - prevAt), accent);
		drawScaledText(c, prevName + "  " + hm(prevAt), left + 20 * dp, py + 23 * dp, 11.5f, M, 0xFF5D5850, LEFT);
		drawScaledText(c, PrayerTimes.NAME[nameI] + "  " + hm(at), left + w - 20 * dp, py + 23 * dp,
			11.5f, M, 0xFF5D5850, RIGHT);
		return y + h;
	}

	/**
	 * Card background shared by the Today hero and the Ramadan card. It draws a base fill, an
	 * accent gradient from the top-left, a faint star toward the right and an accent border.
	 */
	private void heroBg(Canvas c, float l, float t, float r, float b) {
		float radius = 22 * dp;
		float w = r - l, h = b - t;
		card(c, l, t, r, b, radius, 0xFF191C23);

		// The gradient is built in card-local coordinates and kept while the size holds, so moving
		// between the 214 dp hero and the 176 dp Ramadan card rebuilds it.
		if (heroSh == null || w != heroW || h != heroH) {
			heroW = w; heroH = h;
			heroSh = new LinearGradient(0, 0, w, h,
				new int[] {alpha(accent, 54), alpha(accent, 10), 0},
				new float[] {0, 0.55f, 1f}, Shader.TileMode.CLAMP);
		}
		// The local matrix moves the cached gradient to this card's position, so one shader serves
		// any placement.
		heroM.setTranslate(l, t);
		heroSh.setLocalMatrix(heroM);
		fill.setColor(-1);
		fill.setShader(heroSh);
		rf.set(l, t, r, b);
		c.drawRoundRect(rf, radius, radius, fill);
		fill.setShader(null);

		// A faint eight-pointed star: two squares, one turned by 45 degrees
		float size = Math.min(56 * dp, h * 0.32f);
		// The star sits 18 dp in from the right edge, a little below the middle. Its radius is 56
		// dp, or less on a short card.
		float ox = r - size - 18 * dp, oy = t + h * 0.56f;
		p.setShader(null);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1.2f * dp);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setColor(alpha(accent, 42));
		for (int k = 0; k < 2; k++) {
			path.reset();
			for (int i = 0; i < 4; i++) {
				// k = 0 puts the four corners at 0, 90, 180 and 270 degrees; k = 1 adds 45 degrees
				// to draw the second square.
				double a = k * (Math.PI / 4) + i * (Math.PI / 2);
				float x = ox + (float) Math.cos(a) * size, y = oy + (float) Math.sin(a) * size;
				if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
			}
			path.close();
			c.drawPath(path, p);
		}
		c.drawCircle(ox, oy, size * 0.24f, p);
		p.setStyle(Paint.Style.FILL);
		stroke(c, l, t, r, b, radius, alpha(accent, 58), 1 * dp);
	}

	/**
	 * Six rows in today.at order, sunrise included, with the next time highlighted and the current
	 * prayer badged.
	 */
	private float timesList(Canvas c, float left, float t, float w) {
		float y = header(c, "Prayer times", left, t, w, null, null);
		int nextI = nextIndex();
		int nowI = currentPrayer();
		int showI = nextI == 6 ? PrayerTimes.FAJR : nextI;
		float rowH = 58 * dp;

		card(c, left, y, left + w, y + 6 * rowH, 18 * dp, 0xFF111319);

		for (int i = 0; i < 6; i++) {
			float ry = y + i * rowH;
			float mid = ry + rowH / 2;
			boolean next = i == showI;
			// The current prayer gets "Now" only when it is not also the highlighted row.
			boolean nowRow = i == nowI && !next;
			boolean sunrise = i == PrayerTimes.SUNRISE;

			if (next) {
				float pl = left + 6 * dp, pr = left + w - 6 * dp;
				card(c, pl, ry + 5 * dp, pr, ry + rowH - 5 * dp, 13 * dp, alpha(accent, 34));
				card(c, left + 6 * dp, ry + 17 * dp, left + 9 * dp, ry + rowH - 17 * dp, 1.5f * dp, accent);
			} else if (i > 0 && i - 1 != showI) {
				card(c, left + 52 * dp, ry, left + w - 16 * dp, ry + 1, 0, 0x14FFFFFF);
			}

			int col = sunrise ? 0xFF9C958A : 0xFFF5F1EA;
			Icons.draw(c, Icons.forPrayer(i), left + 28 * dp, mid, 20 * dp, 1.8f * dp,
				next ? accent : sunrise ? 0xFF5D5850 : 0xFF9C958A, p);
			drawScaledText(c, PrayerTimes.NAME[i], left + 52 * dp, mid + 5 * dp, 15,
				next ? SB : M, col, LEFT);

			// Badge
			if (next || nowRow) {
				String badge = next ? (nextI == 6 ? "Tomorrow" : "Next") : "Now";
				float bx = left + 52 * dp + scaledTextWidth(PrayerTimes.NAME[i], 15, next ? SB : M) + 8 * dp;
				float bw = scaledTextWidth(badge, 10.5f, SB) + 14 * dp;
				card(c, bx, mid - 9 * dp, bx + bw, mid + 9 * dp, 9 * dp,
					next ? accent : alpha(TEAL, 46));
				drawScaledText(c, badge, bx + bw / 2, mid + 3.7f * dp, 10.5f, SB,
					next ? ON_ACCENT : TEAL, CENTER);
			}

			// After Isha the Fajr row shows tomorrow's time, alongside the "Tomorrow" badge.
			long at = nextI == 6 && i == PrayerTimes.FAJR ? tomorrow.at[PrayerTimes.FAJR] : today.at[i];
			float rx = left + w - 16 * dp;
			if (use12Hour) {
				String ap = apm(at);
				drawScaledText(c, ap, rx, mid + 6 * dp, 11.5f, M, 0xFF9C958A, RIGHT);
				rx -= scaledTextWidth(ap, 11.5f, M) + 4 * dp;
			}
			drawScaledText(c, hm(at), rx, mid + 7 * dp, 21, L, col, RIGHT);
			// The Arabic name sits 112 dp from the right edge in 12-hour mode and 92 dp otherwise,
			// leaving room for the AM/PM marker.
			drawScaledText(c, PrayerTimes.NAME_AR[i], left + w - (use12Hour ? 112 : 92) * dp,
				mid + 6 * dp, 16, AR, next ? accent : 0xFF9C958A, RIGHT);
		}
		return y + 6 * rowH;
	}

	/* ------------------------------------------------------------- Wudu */

	private float drawWuduList(Canvas c, float left, float top, float w) {
		// Intro text, a start button, then a grid of step cards; each card opens the pager at its
		// step.
		float y = top;
		y = titleRow(c, "Wudu", "\u0627\u0644\u0648\u0636\u0648\u0621", left, y, w);
		y += 2 * dp;
		y = para(c, "Ten steps to purify yourself before prayer. "
			+ "Tap a step, or follow them all in order.", left, y, w, 14, R, 0xFF9C958A, 21 * dp);
		y += 16 * dp;

		y = bigButton(c, "Start step-by-step", left, y, w, act(A_WUDU, 0));
		y += 26 * dp;

		y = header(c, "The steps", left, y, w, null, null);

		final int n = Content.WUDU.length;
		// 4 columns from 600 dp, 3 from 420 dp, else 2. The art area is 0.74 of the cell width.
		int cols = w >= 600 * dp ? 4 : w >= 420 * dp ? 3 : 2;
		float gap = 12 * dp;
		float cellW = (w - gap * (cols - 1)) / cols;
		float artH = cellW * 0.74f;
		float cellH = artH + 64 * dp;

		for (int i = 0; i < n; i++) {
			float cx = left + (i % cols) * (cellW + gap);
			float cy = y + (i / cols) * (cellH + gap);
			// Cells wholly outside cTop..cBottom are skipped, and so are their tap targets.
			if (cy > cBottom || cy + cellH < cTop) continue;

			Content.Step s = Content.WUDU[i];
			button(c, cx, cy, cx + cellW, cy + cellH, 18 * dp, 0xFF111319, act(A_WUDU, i));

			// Art
			float scale = Math.min(cellW / 520f, artH / 440f);
			// The art is scaled to fit a 520 by 440 unit box in the cell and drawn at a fixed time
			// of 0.35 s, giving a still frame.
			c.save();
			c.clipRect(cx, cy, cx + cellW, cy + artH);
			c.translate(cx + cellW / 2, cy + artH / 2 + 6 * dp);
			p.setShader(null);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(1 * dp);
			p.setColor(alpha(accent, 34));
			c.drawCircle(0, -6 * dp, artH * 0.42f, p);
			WuduArt.draw(c, s.art, scale, 0.35f, p, fill, path);
			c.restore();

			// Step number badge
			card(c, cx + 10 * dp, cy + 10 * dp, cx + 34 * dp, cy + 34 * dp, 12 * dp, 0xFF22262F);
			drawScaledText(c, NUM[i + 1], cx + 22 * dp, cy + 26 * dp, 11.5f, SB, 0xFFF5F1EA, CENTER);

			if (s.times != null) badge(c, s.times, cx + cellW - 10 * dp, cy + 10 * dp);

			drawScaledText(c, ellip(s.title, cellW - 28 * dp, 14.5f * dp, SB), cx + 14 * dp,
				cy + artH + 26 * dp, 14.5f, SB, 0xFFF5F1EA, LEFT);
			drawScaledText(c, ellip(s.body, cellW - 28 * dp, 12 * dp, R), cx + 14 * dp,
				cy + artH + 46 * dp, 12, R, 0xFF9C958A, LEFT);
		}
		// Height of ceil(n / cols) rows without the trailing gap: 10 steps in 3 columns give 4
		// rows.
		return y + ((n + cols - 1) / cols) * (cellH + gap) - gap;
	}

	/**
	 * One Wudu step: progress segments, the animated art card, and its text beside the art on wide
	 * screens or below it otherwise.
	 */
	private float drawWuduPager(Canvas c, float left, float top, float w) {
		Content.Step s = Content.WUDU[wStep];
		// Seconds since the step opened; they drive the art animation, the scale-in and the text
		// fade.
		float cst = (now - stepAt) / 1000f;
		float y = top;

		y = segments(c, left, y, w, wStep, Content.WUDU.length);
		y += 14 * dp;

		boolean wide = w >= 600 * dp;
		float artW = wide ? w * 0.46f : w;
		// Wide screens size the art to the free height minus 60 dp, clamped to 200..360 dp. Narrow
		// screens use 0.82 of the width, up to 300 dp.
		float artH = wide ? Math.max(200 * dp, Math.min(360 * dp, cBottom - cTop - 60 * dp)) : Math.min(w * 0.82f, 300 * dp);
		card(c, left, y, left + artW, y + artH, 24 * dp, 0xFF111319);

		float ox = left + artW / 2, oy = y + artH / 2;
		// Two faint rings behind the art
		float ground = Math.min(artW, artH) * 0.42f;
		p.setShader(null);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1.2f * dp);
		p.setColor(alpha(accent, 51));
		c.drawCircle(ox, oy, ground, p);
		p.setColor(alpha(accent, 26));
		c.drawCircle(ox, oy, ground + 9 * dp, p);
		p.setStyle(Paint.Style.FILL);

		// The scale eases from 0.92 to 1 over the first half second.
		float k = NoorView.easeOut(Math.min(1f, cst / 0.5f));
		float scale = Math.min(artW / 540f, artH / 470f) * (0.92f + 0.08f * k);
		c.save();
		c.clipRect(left, y, left + artW, y + artH);
		c.translate(ox, oy);
		WuduArt.draw(c, s.art, scale, cst, p, fill, path);
		c.restore();

		if (s.times != null) badge(c, s.times, left + artW - 14 * dp, y + 14 * dp);

		float ty = wide ? y : y + artH + 22 * dp;
		float tx = wide ? left + artW + 20 * dp : left;
		float tw = wide ? w - artW - 20 * dp : w;
		float textBottom = stepText(c, s, tx, ty, tw, cst);
		// Returns whichever ends lower, the text or the art card.
		return Math.max(textBottom, y + artH);
	}

	/* ------------------------------------------------------- Salah guide */

	private final int[] SIDX;

	/**
	 * Prayer cards, a walkthrough button and a rak'ah table; the cards and table rows open the
	 * prayer's detail page.
	 */
	private float drawSalahList(Canvas c, float left, float top, float w) {
		float y = top;
		y = titleRow(c, "Salah", "\u0627\u0644\u0635\u0644\u0627\u0629", left, y, w);
		y += 2 * dp;
		y = para(c, "Pick a prayer to see its rak'ahs, then follow each position with its Arabic, "
			+ "transliteration and meaning.", left, y, w, 14, R, 0xFF9C958A, 21 * dp);
		y += 20 * dp;
		y = header(c, "Choose a prayer", left, y, w, null, null);

		int cols = w >= 600 * dp ? 3 : 2;
		int nextI = nextIndex();
		int show = nextI == 6 ? PrayerTimes.FAJR : nextI;
		int match = -1;
		// Turns the next time into a card index by matching P_TIME over the five daily prayers.
		// When the next time is sunrise, no entry matches and no card is outlined.
		for (int i = 0; i < 5; i++) if (P_TIME[i] == show) match = i;
		// On Friday the Dhuhr card's outline moves to Jumu'ah.
		if (match == 1 && friday) match = 5;
		float gap = 12 * dp;
		float cellW = (w - gap * (cols - 1)) / cols;
		float cellH = 108 * dp;

		for (int i = 0; i < 6; i++) {
			float cx = left + (i % cols) * (cellW + gap);
			float cy = y + (i / cols) * (cellH + gap);
			boolean hl = i == match;

			button(c, cx, cy, cx + cellW, cy + cellH, 18 * dp, 0xFF111319, act(A_PRAYER, i));
			if (hl) stroke(c, cx, cy, cx + cellW, cy + cellH, 18 * dp, accent, 1.5f * dp);

			Icons.draw(c, Icons.forPrayer(P_TIME[i]), cx + 28 * dp, cy + 30 * dp, 22 * dp, 1.8f * dp,
				hl ? accent : 0xFF9C958A, p);
			drawScaledText(c, P_AR[i], cx + cellW - 16 * dp, cy + 36 * dp, 18, AR,
				hl ? accent : 0xFF9C958A, RIGHT);
			drawScaledText(c, ellip(P_NAME[i], cellW - 32 * dp, 18 * dp, SB), cx + 16 * dp,
				cy + 72 * dp, 18, SB, 0xFFF5F1EA, LEFT);
			drawScaledText(c, ellip(pSub[i], cellW - 32 * dp, 12.5f * dp, R), cx + 16 * dp,
				cy + 93 * dp, 12.5f, R, hl ? accent : 0xFF9C958A, LEFT);
		}

		// Full walkthrough of the prayer
		float walkY = y + ((6 + cols - 1) / cols) * (cellH + gap) - gap + 16 * dp;
		// walkY sits 16 dp below the card grid, computed as for the Wudu grid. The button opens
		// the pager at position 0 with no prayer chosen.
		float wh = 74 * dp;
		button(c, left, walkY, left + w, walkY + wh, 18 * dp, 0xFF111319, act(A_SALAH, 0));
		card(c, left + 14 * dp, walkY + 15 * dp, left + 58 * dp, walkY + wh - 15 * dp, 22 * dp,
			alpha(accent, 34));
		Icons.draw(c, Icons.COMPASS, left + 36 * dp, walkY + wh / 2, 22 * dp, 1.8f * dp, accent, p);
		drawScaledText(c, ellip("How to pray, step by step", w - 110 * dp, 15.5f * dp, SB),
			left + 72 * dp, walkY + wh / 2 - 3 * dp, 15.5f, SB, 0xFFF5F1EA, LEFT);
		drawScaledText(c, ellip(SIDX.length + " positions with Arabic and meaning", w - 110 * dp, 12.5f * dp, R),
			left + 72 * dp, walkY + wh / 2 + 16 * dp, 12.5f, R, 0xFF9C958A, LEFT);
		icon(c, "chevron", left + w - 22 * dp, walkY + wh / 2, 18 * dp, 0xFF9C958A);

		float ry = header(c, "Rak'ahs at a glance", left, walkY + wh + 26 * dp, w, null, null);

		// A one-glance rak'ah reference
		float rh = 38 * dp, rr = 54 * dp;
		// The before, fard and after columns are centred at 53, 71 and 88 percent of the width.
		float cA = w * 0.53f, cF = w * 0.71f, cM = w * 0.88f;   // before / fard / after
		float rt = ry + rh;
		float rb = rt + Content.RAKAHS.length * rr;
		card(c, left, ry, left + w, rb, 18 * dp, 0xFF111319);
		drawScaledText(c, "Prayer", left + 16 * dp, ry + 24 * dp, 11.5f, M, 0xFF9C958A, LEFT);
		drawScaledText(c, "Before", left + cA, ry + 24 * dp, 11.5f, M, 0xFF9C958A, CENTER);
		drawScaledText(c, "Fard", left + cF, ry + 24 * dp, 11.5f, M, accent, CENTER);
		drawScaledText(c, "After", left + cM, ry + 24 * dp, 11.5f, M, 0xFF9C958A, CENTER);
		for (int i = 0; i < Content.RAKAHS.length; i++) {
			String[] r = Content.RAKAHS[i];
			float yy = rt + i * rr;
			card(c, left + 16 * dp, yy, left + w - 16 * dp, yy + 1, 0, 0x14FFFFFF);
			if (pressing(left, yy, left + w, yy + rr))
				card(c, left + 4 * dp, yy + 3 * dp, left + w - 4 * dp, yy + rr - 3 * dp, 12 * dp, 0x0DFFFFFF);
			// Row i of Content.RAKAHS opens detail index i, so the table's order has to match
			// P_NAME.
			tap(left, yy, left + w, yy + rr, act(A_PRAYER, i));

			// r[0] is the prayer name and r[1] to r[3] the before, fard and after counts. r[4] is
			// an optional note, and when present the name moves up to make room.
			boolean hasNote = r[4].length() > 0;
			drawScaledText(c, r[0], left + 16 * dp, yy + (hasNote ? 25 : 32) * dp, 15, M, 0xFFF5F1EA, LEFT);
			if (hasNote) drawScaledText(c, ellip(r[4], cA - 44 * dp, 11 * dp, R),
				left + 16 * dp, yy + 42 * dp, 11, R, 0xFF5D5850, LEFT);
			drawScaledText(c, r[1], left + cA, yy + 33 * dp, 17, L, 0xFFF5F1EA, CENTER);
			drawScaledText(c, r[2], left + cF, yy + 33 * dp, 17, SB, accent, CENTER);
			drawScaledText(c, r[3], left + cM, yy + 33 * dp, 17, L, 0xFFF5F1EA, CENTER);
		}
		return para(c, "Fard prayers are obligatory. Sunnah prayers follow the Prophet's practice \ufdfa. "
			+ "Some sunnah counts vary between schools.", left, rb + 14 * dp,
			w, 12, R, 0xFF5D5850, 17 * dp);
	}

	/**
	 * Detail page for sPrayer: names, when it is prayed, three rak'ah tiles, its note, and a list
	 * of positions that opens the pager at the chosen one.
	 */
	private float drawPrayer(Canvas c, float left, float top, float w) {
		int i = sPrayer;
		String[] r = Content.RAKAHS[i];
		float y = top;
		drawScaledText(c, P_NAME[i], left, y + 32 * dp, 30, SB, 0xFFF5F1EA, LEFT);
		drawScaledText(c, P_AR[i], left + w, y + 32 * dp, 30, ARB, accent, RIGHT);
		y += 46 * dp;
		Icons.draw(c, Icons.forPrayer(P_TIME[i]), left + 9 * dp, y + 9 * dp, 18 * dp, 1.6f * dp, 0xFF9C958A, p);
		drawScaledText(c, ellip(pWhen[i], w - 28 * dp, 14 * dp, R), left + 26 * dp, y + 14 * dp,
			14, R, 0xFF9C958A, LEFT);
		y += 34 * dp;

		// Before / fard / after
		float g = 10 * dp;
		float tw = (w - g * 2) / 3, th = 98 * dp;
		for (int k = 0; k < 3; k++) {
			float tx = left + k * (tw + g);
			boolean fard = k == 1;
			card(c, tx, y, tx + tw, y + th, 18 * dp, fard ? alpha(accent, 34) : 0xFF111319);
			if (fard) stroke(c, tx, y, tx + tw, y + th, 18 * dp, alpha(accent, 153), 1.2f * dp);
			// Tile k shows r[k + 1] with labels TILE1[k] and TILE2[k]; the middle tile, fard, is
			// tinted and outlined.
			drawScaledText(c, r[k + 1], tx + tw / 2, y + 46 * dp, 30, fard ? SB : L,
				fard ? accent : 0xFFF5F1EA, CENTER);
			drawScaledText(c, TILE1[k], tx + tw / 2, y + 70 * dp, 12, M,
				fard ? 0xFFF5F1EA : 0xFF9C958A, CENTER);
			drawScaledText(c, TILE2[k], tx + tw / 2, y + 86 * dp, 12, R, 0xFF5D5850, CENTER);
		}
		y += th + 12 * dp;

		if (P_NOTE[i].length() > 0) {
			y = para(c, P_NOTE[i], left, y, w, 13, M, accent, 19 * dp) + 6 * dp;
		}
		y += 8 * dp;

		// Positions
		y = bigButton(c, "Start step-by-step", left, y, w, act(A_SALAH, 0));
		y += 26 * dp;
		y = header(c, "Positions", left, y, w, null, null);

		float rh = 64 * dp;
		float bt = y + SIDX.length * rh;
		card(c, left, y, left + w, bt, 18 * dp, 0xFF111319);
		for (int k = 0; k < SIDX.length; k++) {
			float ry = y + k * rh, mid = ry + rh / 2;
			if (ry > cBottom || ry + rh < cTop) continue;
			Content.Step s = Content.SALAH[SIDX[k]];

			if (k > 0) card(c, left + 56 * dp, ry, left + w - 16 * dp, ry + 1, 0, 0x14FFFFFF);
			if (pressing(left, ry, left + w, ry + rh))
				card(c, left + 4 * dp, ry + 3 * dp, left + w - 4 * dp, ry + rh - 3 * dp, 14 * dp, 0x0DFFFFFF);
			// Tapping position k opens the pager at step k. sPrayer stays set, so the pager is
			// titled with this prayer.
			tap(left, ry, left + w, ry + rh, act(A_SALAH, k));

			card(c, left + 16 * dp, mid - 14 * dp, left + 44 * dp, mid + 14 * dp, 14 * dp, 0xFF22262F);
			drawScaledText(c, NUM[k + 1], left + 30 * dp, mid + 4.2f * dp, 12, SB, 0xFFF5F1EA, CENTER);

			// Room kept at the right for the repeat label and chevron, or the chevron alone, so
			// the title and subtitle ellipsize before reaching them.
			float reserved = s.times != null ? scaledTextWidth(s.times, 12.5f, SB) + 46 * dp : 40 * dp;
			drawScaledText(c, ellip(s.title, w - 60 * dp - reserved, 15 * dp, M), left + 56 * dp,
				mid - 2 * dp, 15, M, 0xFFF5F1EA, LEFT);
			drawScaledText(c, ellip(s.roman != null ? s.roman : s.body, w - 60 * dp - reserved, 12 * dp, R),
				left + 56 * dp, mid + 16 * dp, 12, R, 0xFF9C958A, LEFT);
			if (s.times != null)
				drawScaledText(c, s.times, left + w - 38 * dp, mid + 4.5f * dp, 12.5f, SB, accent, RIGHT);
			icon(c, "chevron", left + w - 20 * dp, mid, 16 * dp, 0xFF5D5850);
		}
		return bt;
	}

	private static final String[] TILE1 = {"Sunnah", "Fard", "Sunnah"};
	private static final String[] TILE2 = {"before", "obligatory", "after"};

	/**
	 * One Salah position: a figure on a mat blending from the previous pose, a Qibla arrow
	 * pointing right, the repeat badge and the step text.
	 */
	private float drawSalahPager(Canvas c, float left, float top, float w) {
		Content.Step s = Content.SALAH[SIDX[sStep]];
		float cst = (now - stepAt) / 1000f;
		float y = top;

		y = segments(c, left, y, w, sStep, SIDX.length);
		y += 14 * dp;

		boolean wide = w >= 600 * dp;
		float artW = wide ? w * 0.46f : w;
		float artH = wide ? Math.max(200 * dp, Math.min(360 * dp, cBottom - cTop - 60 * dp)) : Math.min(w * 0.78f, 280 * dp);
		card(c, left, y, left + artW, y + artH, 24 * dp, 0xFF111319);

		// Prayer mat under the figure
		float floor = y + artH - 38 * dp;
		// sc maps figure units to pixels so that about 100 units of height and 92 of width fit.
		// The origin is shifted 8 units left of centre.
		float sc = Math.min((artH - 80 * dp) / 100f, artW / 92f);
		float ox = left + artW / 2 - 8 * sc;
		mat(c, ox, floor, sc);

		// Blends over the first 0.7 s as poseBuf = b + (a - b) * k; at k = 0.5, a value going from
		// 10 to 30 is 20.
		float k = NoorView.easeInOut(Math.min(1f, cst / 0.7f));
		float[] a = pose(sStep), b = prevPose != null ? prevPose : a;
		for (int i = 0; i < a.length && i < poseBuf.length; i++) poseBuf[i] = b[i] + (a[i] - b[i]) * k;

		// The head turn starts 0.8 s into the step and then oscillates without end.
		float flow = s.art == Content.P_SALAM ? (float) Math.sin(Math.max(0, cst - 0.8f) * 1.4f) : 0;
		c.save();
		c.clipRect(left, y, left + artW, y + artH);
		Figure.draw(c, poseBuf, ox, floor, sc, 1f, p, fill, flow);
		c.restore();

		// Qibla label with an arrow
		Icons.draw(c, Icons.COMPASS, left + 26 * dp, y + 26 * dp, 16 * dp, 1.6f * dp, accent, p);
		drawScaledText(c, "Qibla", left + 40 * dp, y + 30.5f * dp, 12.5f, M, accent, LEFT);
		// The arrow starts 6 dp after the label: a 22 dp line with a 6 dp-deep head at its right
		// end.
		float qx = left + 46 * dp + scaledTextWidth("Qibla", 12.5f, M), qy = y + 26 * dp;
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1.6f * dp);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setColor(accent);
		c.drawLine(qx, qy, qx + 22 * dp, qy, p);
		path.reset();
		path.moveTo(qx + 16 * dp, qy - 5 * dp);
		path.lineTo(qx + 22 * dp, qy);
		path.lineTo(qx + 16 * dp, qy + 5 * dp);
		c.drawPath(path, p);
		p.setStyle(Paint.Style.FILL);

		if (s.times != null) badge(c, s.times, left + artW - 14 * dp, y + 14 * dp);

		float ty = wide ? y : y + artH + 22 * dp;
		float tx = wide ? left + artW + 20 * dp : left;
		float tw = wide ? w - artW - 20 * dp : w;
		float textBottom = stepText(c, s, tx, ty, tw, cst);
		return Math.max(textBottom, y + artH);
	}

	/** The prayer mat. */
	private void mat(Canvas c, float ox, float oy, float sc) {
		// Draws the mat as a 69-unit-wide band at the floor line with a small arch near its right
		// end. The stroke width follows sc but never drops below 1.2 dp.
		p.setShader(null);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(Math.max(1.2f * dp, 0.34f * sc));
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setColor(alpha(accent, 153));
		rf.set(ox - 30 * sc, oy - 1 * sc, ox + 39 * sc, oy + 2.8f * sc);
		c.drawRoundRect(rf, 1.25f * sc, 1.25f * sc, p);
		float fx = ox + 35 * sc, fy = oy;
		path.reset();
		path.moveTo(fx - 1.9f * sc, fy + 1.9f * sc);
		path.lineTo(fx - 1.9f * sc, fy + 0.3f * sc);
		path.quadTo(fx, fy - 1.25f * sc, fx + 1.9f * sc, fy + 0.3f * sc);
		path.lineTo(fx + 1.9f * sc, fy + 1.9f * sc);
		c.drawPath(path, p);
		p.setStyle(Paint.Style.FILL);
	}

	/**
	 * Draws total equal bars with 4 dp gaps: finished steps in faded accent, the current one in
	 * accent and later ones grey.
	 */
	private float segments(Canvas c, float left, float y, float w, int cur, int total) {
		float gap = 4 * dp;
		float sw = (w - gap * (total - 1)) / total, h = 4 * dp;
		for (int i = 0; i < total; i++) {
			float x = left + i * (sw + gap);
			card(c, x, y, x + sw, y + h, 2 * dp,
				i == cur ? accent : i < cur ? alpha(accent, 112) : 0xFF22262F);
		}
		return y + h;
	}

	/**
	 * Title, body, an optional Arabic block and an optional note card, all fading in over 0.35 s:
	 * at 0.175 s, k is 0.5 and the alpha is 127.
	 */
	private float stepText(Canvas c, Content.Step s, float left, float y, float w, float cst) {
		float k = Math.min(1f, cst / 0.35f);
		int a = (int) (255 * k);
		float lh = 28 * dp;
		float bottom = para(c, s.title, left, y, w, 22, SB, alpha(0xFFF5F1EA, a), lh) + 8 * dp;
		bottom = para(c, s.body, left, bottom, w, 15, R, alpha(BODY, a), lh - 6 * dp) + 16 * dp;

		if (s.arabic != null) {
			bottom = arabicBlock(c, s.arabic, s.roman, s.meaning, left, bottom, w, a) + 10 * dp;
		}
		if (s.note != null) {
			float h = textH(s.note, w - 56 * dp, 13, R, 19 * dp) + 26 * dp;
			card(c, left, bottom, left + w, bottom + h, 14 * dp, alpha(accent, (int) (k * 26)));
			icon(c, "info", left + 22 * dp, bottom + 22 * dp, 16 * dp, alpha(accent, a));
			para(c, s.note, left + 42 * dp, bottom + 13 * dp, w - 56 * dp, 13, R, alpha(NOTE, a), 19 * dp);
			bottom += h + 8 * dp;
		}
		return bottom;
	}

	/**
	 * Right-aligned Arabic on a card with an accent stripe, followed by the transliteration and
	 * the quoted meaning; returns the bottom.
	 */
	private float arabicBlock(Canvas c, String ar, String roman, String meaning,
		float left, float y, float w, int a) {
		// Longer text gets a smaller size: 60 characters is over 30 but not over 90, which gives
		// 27.
		float size = ar.length() > 200 ? 21 : ar.length() > 90 ? 24 : ar.length() > 30 ? 27 : 34;
		float pad = 18 * dp;
		float lh = size * dp * 1.85f;
		String[] ls = lines(ar, w - 2 * pad, size * dp, QURAN);
		// Two pads, plus a first-line box of 1.75 times the size, plus the line steps: size 34
		// with 2 lines gives 36 + 59.5 + 62.9 = 158.4 dp.
		float h = 2 * pad + size * dp * 1.75f + (ls.length - 1) * lh;
		card(c, left, y, left + w, y + h, 18 * dp, 0xFF191C23);
		card(c, left + w - 3 * dp, y + 18 * dp, left + w, y + h - 18 * dp, 1.5f * dp,
			alpha(accent, a * 153 / 255));

		float base = y + pad + size * dp * 1.2f;
		for (int i = 0; i < ls.length; i++) {
			float yy = base + i * lh;
			// Lines far outside cTop..cBottom are not drawn; the height above already counts them.
			if (yy - lh > cBottom || yy + lh < cTop) continue;
			drawScaledText(c, ls[i], left + w - pad, yy, size, QURAN,
				alpha(0xFFF5F1EA, a), RIGHT);
		}
		float bottom = y + h + 12 * dp;
		if (roman != null) {
			bottom = para(c, roman, left, bottom, w, 14, L,
				alpha(accent, a), 20 * dp) + 6 * dp;
		}
		if (meaning != null) {
			bottom = para(c, quoted(meaning), left, bottom, w, 14, R,
				alpha(0xFF9C958A, a), 21 * dp);
		}
		return bottom;
	}

	private final HashMap<String, String> quotes = new HashMap<String, String>();
	/**
	 * Memoizes the curly-quoted form per meaning so each frame reuses one String.
	 */
	private String quoted(String s) {
		String q = quotes.get(s);
		if (q == null) { q = "“" + s + "”"; quotes.put(s, q); }
		return q;
	}

	private void badge(Canvas c, String text, float rightEdge, float y) {
		float tw = scaledTextWidth(text, 12, SB) + 20 * dp;
		float h = 24 * dp;
		card(c, rightEdge - tw, y, rightEdge, y + h, h / 2, accent);
		drawScaledText(c, text, rightEdge - tw / 2, y + h / 2 + 4.2f * dp, 12, SB, ON_ACCENT, CENTER);
	}

	/* ----------------------------------------------------------- Dock */

	@Override protected void drawDock(Canvas c, float y, float w) {
		// Only the pagers have a dock. n is the 0-based step and total is the step count.
		int n;
		int total;
		if (wuduPager()) { n = wStep; total = Content.WUDU.length; }
		else if (salahPager()) { n = sStep; total = SIDX.length; }
		else return;

		float usable = Math.min(w - 32 * dp, 480 * dp);
		float x = (w - usable) / 2;
		float g = 12 * dp, bw = (usable - g) / 2, bh = 48 * dp, by = y + 14 * dp;

		// On the first step, Previous is a plain card with no tap target. On the last step, Next
		// reads Done and closes the pager through step.
		boolean back = n > 0, next = n < total - 1;
		if (back) button(c, x, by, x + bw, by + bh, bh / 2, 0xFF191C23, act(A_PREV, 0));
		else card(c, x, by, x + bw, by + bh, bh / 2, 0xFF111319);
		int backCol = back ? 0xFFF5F1EA : 0xFF5D5850;
		icon(c, "back", x + 24 * dp, by + bh / 2, 18 * dp, backCol);
		drawScaledText(c, "Previous", x + bw / 2 + 8 * dp, by + bh / 2 + 5 * dp, 15, M,
			backCol, CENTER);

		float nx = x + bw + g;
		button(c, nx, by, nx + bw, by + bh, bh / 2, accent, act(A_NEXT, 0));
		drawScaledText(c, next ? "Next" : "Done", nx + bw / 2 - 8 * dp, by + bh / 2 + 5 * dp, 15, SB,
			ON_ACCENT, CENTER);
		icon(c, next ? "chevron" : "check", nx + bw - 24 * dp, by + bh / 2, 18 * dp, ON_ACCENT);
	}

	/* ------------------------------------------------------- Ramadan */

	private float drawRamadan(Canvas c, float left, float top, float w) {
		// Computes the Ramadan data on the first draw after any recompute. It then lays out the
		// header, countdown card, tiles, fasts grid, dua and timetable.
		ensureRamadan();
		boolean wide = w >= 600 * dp;
		float gap = 16 * dp;
		float col = wide ? (w - gap) / 2 : w;
		float y = top;

		// Header
		drawScaledText(c, rTitle, left, y + 30 * dp, 26, SB, 0xFFF5F1EA, LEFT);
		if (scaledTextWidth(rTitle, 26, SB)
			+ scaledTextWidth("\u0631\u0645\u0636\u0627\u0646 \u0643\u0631\u064a\u0645", 22, ARB) + 16 * dp < col)
			drawScaledText(c, "\u0631\u0645\u0636\u0627\u0646 \u0643\u0631\u064a\u0645", left + col, y + 30 * dp,
				22, ARB, accent, RIGHT);
		y += 44 * dp;

		// Three header cases: no Ramadan found, a day count during Ramadan, or the days until it
		// begins with the expected date.
		if (rStart == 0) {
			y = para(c, "Ramadan dates aren't available from this phone's calendar. "
				+ "Today's suhoor and iftar times are below.", left, y, col, 13, R, 0xFF9C958A, 19 * dp) + 4 * dp;
		} else if (ramadanDay > 0) {
			drawScaledText(c, "Day " + ramadanDay + " of " + rDays, left, y + 16 * dp, 15, M, accent, LEFT);
			y += 26 * dp;
		} else {
			drawScaledText(c, rBegins, left, y + 16 * dp, 15, M, accent, LEFT);
			y += 26 * dp;
			y = para(c, rExpected, left, y, col, 12.5f, R, 0xFF9C958A, 18 * dp);
		}
		y += 14 * dp;

		// Next suhoor / iftar
		long suhoorEnd = today.at[PrayerTimes.FAJR] > now ? today.at[PrayerTimes.FAJR] : tomorrow.at[PrayerTimes.FAJR];
		long iftar = today.at[PrayerTimes.MAGHRIB] > now ? today.at[PrayerTimes.MAGHRIB] : tomorrow.at[PrayerTimes.MAGHRIB];
		// fast is true between Fajr and Maghrib. At 10:00, Fajr has passed so suhoorEnd is
		// tomorrow's, and today's Maghrib at 18:10 comes earlier, so the card counts down to
		// iftar. At 20:00 both are tomorrow and Fajr comes first.
		boolean fast = iftar < suhoorEnd;
		long at = fast ? iftar : suhoorEnd;

		float cardH = 176 * dp;
		heroBg(c, left, y, left + col, y + cardH);
		drawScaledText(c, ramadanDay > 0 ? "Today's fast" : "For a voluntary fast",
			left + 20 * dp, y + 30 * dp, 12.5f, M, 0xFF9C958A, LEFT);
		Icons.draw(c, fast ? Icons.SUNSET : Icons.MOON_STAR, left + 33 * dp, y + 58 * dp, 24 * dp, 2 * dp, accent, p);
		drawScaledText(c, fast ? "Iftar in" : "Suhoor ends in", left + 54 * dp, y + 67 * dp, 24, SB,
			0xFFF5F1EA, LEFT);
		drawScaledText(c, fast ? "\u0627\u0644\u0625\u0641\u0637\u0627\u0631" : "\u0627\u0644\u0625\u0645\u0633\u0627\u0643",
			left + col - 20 * dp, y + 66 * dp, 22, ARB, accent, RIGHT);
		drawScaledText(c, countdown(at - now), left + 18 * dp, y + 126 * dp, 46, L, 0xFFF5F1EA, LEFT);
		// A time at or after the next local midnight is labelled tomorrow.
		drawScaledText(c, "at " + hmFull(at) + (at >= validUntil ? ", tomorrow" : ", today"),
			left + 20 * dp, y + 154 * dp, 14, R, 0xFF9C958A, LEFT);
		y += cardH + 12 * dp;

		// Suhoor & iftar tiles
		float g = 12 * dp, th = 78 * dp;
		float tw = (col - g) / 2;
		tile(c, left, y, tw, th, Icons.MOON_STAR, "Suhoor ends", suhoorEnd, !fast);
		tile(c, left + tw + g, y, tw, th, Icons.SUNSET, "Iftar", iftar, fast);
		y += th + 26 * dp;

		// Days grid, only while Ramadan is under way
		if (ramadanDay > 0) {
			y = fastsGrid(c, left, y, col) + 26 * dp;
		}

		// Dua at iftar
		String duaAr = "\u0630\u064e\u0647\u064e\u0628\u064e \u0627\u0644\u0638\u064e\u0651\u0645\u064e\u0623\u064f \u0648\u064e\u0627\u0628\u0652\u062a\u064e\u0644\u064e\u0651\u062a\u0650 \u0627\u0644\u0652\u0639\u064f\u0631\u064f\u0648\u0642\u064f \u0648\u064e\u062b\u064e\u0628\u064e\u062a\u064e \u0627\u0644\u0652\u0623\u064e\u062c\u0652\u0631\u064f \u0625\u0650\u0646\u0652 \u0634\u064e\u0627\u0621\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u064f";
		// The header is drawn first, as an argument, and its bottom is where the dua block starts;
		// alpha 255 draws the block fully opaque.
		y = arabicBlock(c, duaAr, "Dhahaba al-zama'u, wabtallat al-'uruq, wa thabata al-ajru in sha Allah",
			"The thirst is gone, the veins are moist, and the reward is certain, if Allah wills.",
			left, header(c, "Dua at iftar", left, y, col, null, null), col, 255);

		// Timetable
		if (rStart > 0) {
			// On wide screens the timetable takes the right column from the top; otherwise it
			// follows below.
			float ty = wide ? top : y + 26 * dp;
			float tx = wide ? left + col + gap : left;
			float bottom = timetable(c, tx, ty, col);
			return wide ? Math.max(y, bottom) : bottom;
		}
		return y;
	}

	/**
	 * Small time card with an icon, label, time, AM/PM in 12-hour mode, and "tmrw" when the time
	 * is past the next midnight and there is room.
	 */
	private void tile(Canvas c, float x, float y, float w, float h, int art, String label, long at, boolean next) {
		card(c, x, y, x + w, y + h, 18 * dp, 0xFF111319);
		if (next) stroke(c, x, y, x + w, y + h, 18 * dp, alpha(accent, 102), 1 * dp);
		Icons.draw(c, art, x + 24 * dp, y + 25 * dp, 16 * dp, 1.6f * dp, next ? accent : 0xFF9C958A, p);
		drawScaledText(c, ellip(label, w - 52 * dp, 12.5f * dp, M), x + 40 * dp, y + 29.5f * dp,
			12.5f, M, 0xFF9C958A, LEFT);
		String hm_ = hm(at);
		drawScaledText(c, hm_, x + 16 * dp, y + 62 * dp, 22, L, 0xFFF5F1EA, LEFT);
		float tx = x + 20 * dp + scaledTextWidth(hm_, 22, L);
		if (use12Hour) {
			String ap = apm(at);
			drawScaledText(c, ap, tx, y + 62 * dp, 11.5f, M, 0xFF9C958A, LEFT);
			tx += scaledTextWidth(ap, 11.5f, M) + 4 * dp;
		}
		// tx is where the time text ends; "tmrw" is skipped when it would run into it.
		if (at >= validUntil && tx + scaledTextWidth("tmrw", 11.5f, R) < x + w - 12 * dp)
			drawScaledText(c, "tmrw", x + w - 14 * dp, y + 62 * dp, 11.5f, R, 0xFF5D5850, RIGHT);
	}

	/**
	 * Round day markers for the month, headed by the count of marked days. Days already begun are
	 * tappable to toggle their mark.
	 */
	private float fastsGrid(Canvas c, float left, float y, float w) {
		String s = prefs.getString(rKey, "");
		int done = 0;
		// Counts '1' flags among the first rDays characters only.
		for (int i = 0; i < s.length() && i < rDays; i++) if (s.charAt(i) == '1') done++;
		y = header(c, "My fasts", left, y, w, done + " kept", null);

		// 10 columns from 480 dp, else 6, so a 30-day month takes 3 or 5 rows.
		int cols = w >= 480 * dp ? 10 : 6;
		float cw = w / cols, rh = 52 * dp, r = Math.min(cw, rh) / 2 - 5 * dp;
		for (int i = 0; i < rDays; i++) {
			float cx = left + (i % cols + 0.5f) * cw, cy = y + (i / cols) * rh + rh / 2;
			boolean fasted = i < s.length() && s.charAt(i) == '1';
			// past covers days up to and including today. isToday uses ramadanDay - 1 because
			// ramadanDay is 1-based.
			boolean past = i < ramadanDay;
			boolean isToday = i == ramadanDay - 1;
			// i from 20 with i + 1 odd gives days 21, 23, 25, 27 and 29.
			boolean oddLastTen = i >= 20 && (i + 1) % 2 == 1;
			boolean pressed = past && pressing(cx - cw / 2, cy - rh / 2, cx + cw / 2, cy + rh / 2);

			fill.setShader(null);
			fill.setColor(fasted ? (pressed ? lighten(accent) : accent)
				: (past ? (pressed ? lighten(0xFF22262F) : 0xFF22262F) : 0xFF111319));
			c.drawCircle(cx, cy, r, fill);
			if (isToday) {
				p.setShader(null);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(2 * dp);
				p.setColor(0xFFF5F1EA);
				c.drawCircle(cx, cy, r + 3 * dp, p);
				p.setStyle(Paint.Style.FILL);
			}
			if (oddLastTen) {   // teal marks the odd nights of the last ten: Laylat al-Qadr
				fill.setColor(TEAL);
				c.drawCircle(cx + 0.74f * r, cy - 0.74f * r, 3 * dp, fill);
			}
			drawScaledText(c, NUM[i + 1], cx, cy + 4.5f * dp, 13, SB,
				fasted ? ON_ACCENT : past ? 0xFFF5F1EA : 0xFF5D5850, CENTER);
			// Only past days get a tap target, in line with the check in toggleFast.
			if (past) tap(cx - cw / 2, cy - rh / 2, cx + cw / 2, cy + rh / 2, act(A_FAST, i));
		}
		return para(c, "Tap a day to mark it fasted. Teal dots mark the odd nights of the last ten: seek Laylat al-Qadr.",
			left, y + (((rDays + cols - 1) / cols) * rh + 8 * dp), w, 12, R, 0xFF9C958A, 17 * dp);
	}

	/**
	 * Day, date, suhoor and iftar for each day of the month. Today is highlighted during Ramadan,
	 * and the odd last-ten day numbers are shown in teal.
	 */
	private float timetable(Canvas c, float left, float y, float w) {
		y = header(c, "Timetable", left, y, w,
			ellip(placeName(), w * 0.5f, 13 * dp, M), null);
		float rh = 42 * dp;
		float suhoor = left + w - 96 * dp, iftar = left + w - 16 * dp;
		// A 36 dp header row plus one 42 dp row per day.
		float bottom = y + 36 * dp + rDays * rh;
		card(c, left, y, left + w, bottom, 18 * dp, 0xFF111319);
		drawScaledText(c, "Day", left + 16 * dp, y + 23 * dp, 11.5f, M, 0xFF9C958A, LEFT);
		drawScaledText(c, "Date", left + 56 * dp, y + 23 * dp, 11.5f, M, 0xFF9C958A, LEFT);
		drawScaledText(c, "Suhoor", suhoor, y + 23 * dp, 11.5f, M, 0xFF9C958A, RIGHT);
		drawScaledText(c, "Iftar", iftar, y + 23 * dp, 11.5f, M, accent, RIGHT);
		y += 36 * dp;

		for (int i = 0; i < rDays; i++) {
			float ry = y + i * rh, mid = ry + rh / 2;
			if (ry > cBottom || ry + rh < cTop) continue;
			boolean isToday = ramadanDay > 0 && i == ramadanDay - 1;
			boolean ten = i >= 20 && (i + 1) % 2 == 1;
			if (isToday) card(c, left + 6 * dp, ry + 3 * dp, left + w - 6 * dp, ry + rh - 3 * dp, 12 * dp, alpha(accent, 34));
			else card(c, left + 16 * dp, ry, left + w - 16 * dp, ry + 1, 0, 0x14FFFFFF);

			drawScaledText(c, NUM[i + 1], left + 16 * dp, mid + 5 * dp, 14, SB, ten ? TEAL : 0xFFF5F1EA, LEFT);
			drawScaledText(c, rDate[i], left + 56 * dp, mid + 5 * dp, 13, R, isToday ? 0xFFF5F1EA : BODY, LEFT);
			drawScaledText(c, suhoorTimes[i], suhoor, mid + 5 * dp, 16, L, 0xFFF5F1EA, RIGHT);
			drawScaledText(c, iftarTimes[i], iftar, mid + 5 * dp, 16, L, accent, RIGHT);
		}
		return y + rDays * rh;
	}

	/* ----------------------------------------------------------- Settings */

	private float drawSettings(Canvas c, float left, float top, float w) {
		// Clock-format chips, chime chips, automatic location with its status, a city list grouped
		// by country, and the calculation note.
		float y = top;
		y = header(c, "Clock", left, y, w, null, null);
		float cx = left;
		// chip's return value advances cx, so each chip starts 8 dp after the previous one.
		cx += chip(c, "24-hour", cx, y, !use12Hour, act(A_H12, 0)) + 8 * dp;
		chip(c, "12-hour", cx, y, use12Hour, act(A_H12, 1));
		y += 34 * dp + 26 * dp;

		y = header(c, "Prayer-time chime", left, y, w, null, null);
		y -= 4 * dp;
		y = para(c, "A soft bell when each prayer begins, while Noor is open.", left, y, w,
			13, R, 0xFF9C958A, 19 * dp) + 10 * dp;
		cx = left;
		cx += chip(c, "On", cx, y, chimeOn, act(A_CHIME, 1)) + 8 * dp;
		cx += chip(c, "Off", cx, y, !chimeOn, act(A_CHIME, 0)) + 8 * dp;
		chip(c, "Play it", cx, y, false, act(A_PLAY, 0));
		y += 34 * dp + 26 * dp;

		y = header(c, "Location", left, y, w, null, null);
		float ah = 62 * dp;
		boolean auto = cityIdx < 0;
		// Shows the detected name with the country when known. After 15 s without a place it shows
		// a retry hint, and before that a searching message.
		String autoStatus = place.detected ? place.name + (place.country != null && place.country.length() > 0
			? ", " + place.country : "")
			: now - detectAt > 15000 ? "No connection. Tap “Detect again” to retry." : "Finding your location…";
		// The Automatic row sends -1, which setCity treats as automatic location.
		button(c, left, y, left + w, y + ah, 18 * dp, 0xFF111319, act(A_CITY, -1));
		Icons.draw(c, Icons.MAP_PIN, left + 28 * dp, y + ah / 2, 20 * dp, 1.8f * dp, auto ? accent : 0xFF9C958A, p);
		drawScaledText(c, "Automatic", left + 54 * dp, y + ah / 2 - 3 * dp, 15, M, 0xFFF5F1EA, LEFT);
		drawScaledText(c, ellip(autoStatus, w - 100 * dp, 12.5f * dp, R), left + 54 * dp, y + ah / 2 + 16 * dp,
			12.5f, R, 0xFF9C958A, LEFT);
		if (auto) icon(c, "check", left + w - 26 * dp, y + ah / 2, 20 * dp, accent);
		y += ah + 10 * dp;

		chip(c, "Detect again", left, y, false, act(A_DETECT, 0));
		y += 34 * dp + 8 * dp;
		y = para(c, "Automatic uses your internet connection's location. Pick a city if it looks wrong.",
			left, y, w, 12, R, 0xFF5D5850, 17 * dp) + 14 * dp;

		// Cities, grouped by country
		final float row = 52 * dp;
		// Groups consecutive cities with the same country under one heading, so a country that
		// appears in two separate runs gets two headings.
		for (int i = 0; i < Content.CITIES.length; ) {
			String country = Content.CITIES[i].country;
			int j = i;
			while (j < Content.CITIES.length && Content.CITIES[j].country.equals(country)) j++;
			drawScaledText(c, country, left + 4 * dp, y + 14 * dp, 12.5f, M, 0xFF9C958A, LEFT);
			y += 24 * dp;
			float gt = y, gb = y + (j - i) * row;
			card(c, left, gt, left + w, gb, 18 * dp, 0xFF111319);
			for (int k = i; k < j; k++) {
				float ry = y + (k - i) * row, mid = ry + row / 2;
				if (k > i) card(c, left + 16 * dp, ry, left + w - 16 * dp, ry + 1, 0, 0x14FFFFFF);
				// Separators are drawn before the visibility check; off-screen rows skip only
				// their text and tap target.
				if (ry > cBottom || ry + row < cTop) continue;
				boolean sel = k == cityIdx;
				if (pressing(left, ry, left + w, ry + row))
					card(c, left + 4 * dp, ry + 3 * dp, left + w - 4 * dp, ry + row - 3 * dp, 14 * dp, 0x0DFFFFFF);
				tap(left, ry, left + w, ry + row, act(A_CITY, k));
				drawScaledText(c, Content.CITIES[k].name, left + 16 * dp, mid + 5 * dp, 15,
					sel ? SB : M, sel ? accent : 0xFFF5F1EA, LEFT);
				if (sel) icon(c, "check", left + w - 26 * dp, mid, 20 * dp, accent);
			}
			y = gb + 16 * dp;
			i = j;
		}

		y = header(c, "Calculation", left, y + 10 * dp, w, null, null);
		y -= 4 * dp;
		return para(c, calcText, left, y, w, 13, R, 0xFF9C958A, 19 * dp);
	}

	/* --------------------------------------------------------- Alert overlay */

	@Override protected boolean drawOverlay(Canvas c, float w, float h) {
		// Full-screen alert for alertFor, a PrayerTimes index; returns false when no alert is
		// showing.
		if (alertFor < 0) return false;
		long t = now - alertAt;
		if (t > 60_000) { alertFor = -1; return false; }        // linger a minute, then hush
		// Fades in over 500 ms. The scrim stops at alpha 242 of 255, so the screen behind stays
		// faintly visible.
		float k = Math.min(1f, t / 500f);
		int a = (int) (255 * k);

		fill.setShader(null);
		fill.setColor(alpha(0xFF07080B, (int) (k * 242)));
		c.drawRect(0, 0, w, h, fill);

		float cx = w / 2, cy = h * 0.42f;
		Icons.draw(c, Icons.forPrayer(alertFor), cx, cy - 80 * dp, 76 * dp, 3 * dp, alpha(accent, a), p);
		drawScaledText(c, "It's time for", cx, cy + 8 * dp, 15, R, alpha(0xFF9C958A, a), CENTER);
		drawScaledText(c, PrayerTimes.NAME[alertFor], cx, cy + 62 * dp, 44, SB,
			alpha(0xFFF5F1EA, a), CENTER);
		drawScaledText(c, PrayerTimes.NAME_AR[alertFor], cx, cy + 116 * dp, 36, ARB,
			alpha(accent, a), CENTER);
		drawScaledText(c, "Tap anywhere to close", cx, h - 48 * dp, 12.5f, M,
			alpha(0xFF5D5850, a), CENTER);
		// One target covers the whole screen, so any tap closes the alert.
		tap(0, 0, w, h, act(A_ALERT, 0));
		return true;
	}

	/* ================================================================ HELPERS */

	/* Text helpers that take their size in dp. */
	private void drawScaledText(Canvas c, String s, float x, float y, float size, Typeface tf, int color, Paint.Align align) {
		// size is in dp and is converted to pixels here before PhoneUI's text and textW are
		// called.
		text(c, s, x, y, size * dp, tf, color, align);
	}

	private float scaledTextWidth(String s, float size, Typeface tf) {
		return textW(s, size * dp, tf);
	}

	private float titleRow(Canvas c, String en, String ar, float left, float y, float w) {
		drawScaledText(c, en, left, y + 30 * dp, 28, SB, 0xFFF5F1EA, LEFT);
		drawScaledText(c, ar, left + w, y + 30 * dp, 26, ARB, accent, RIGHT);
		return y + 44 * dp;
	}

	private float bigButton(Canvas c, String s, float left, float y, float w, Runnable act) {
		float h = 52 * dp, bw = Math.min(w, 420 * dp);
		button(c, left, y, left + bw, y + h, h / 2, accent, act);
		// Centres the label together with the 26 dp icon area within the button width.
		float x = left + (bw - scaledTextWidth(s, 15, SB) - 26 * dp) / 2;
		icon(c, "play", x + 8 * dp, y + h / 2, 14 * dp, ON_ACCENT);
		drawScaledText(c, s, x + 26 * dp, y + h / 2 + 5 * dp, 15, SB, ON_ACCENT, LEFT);
		return y + h;
	}

	private static final class Lines {
		String[] items;
		float width, size;
		Typeface tf;
	}

	/** Word-wrapped lines with one space between words, cached per string. */
	private String[] lines(String s, float w, float size, Typeface tf) {
		// A cache hit needs the same width, size and face. Any difference re-wraps the text and
		// replaces the entry.
		Lines hit = lineCache.get(s);
		if (hit != null && hit.width == w && hit.size == size && hit.tf == tf) return hit.items;
		// The whole cache is dropped once it holds more than 200 strings.
		if (lineCache.size() > 200) lineCache.clear();

		ArrayList<String> out = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (String word : s.split("\\s+")) {
			if (word.length() == 0) continue;
			String next = line.length() == 0 ? word : line + " " + word;
			// Greedy wrap: a word starts a new line when adding it would exceed w, and a single
			// word wider than w still gets its own unbroken line. With room for "a b" but not "a b
			// c", the result is "a b" then "c".
			if (line.length() > 0 && textW(next, size, tf) > w) {
				out.add(line.toString());
				line.setLength(0);
				line.append(word);
			} else {
				line.setLength(0);
				line.append(next);
			}
		}
		if (line.length() > 0) out.add(line.toString());
		hit = new Lines();
		hit.width = w; hit.size = size; hit.tf = tf;
		hit.items = out.toArray(new String[0]);
		lineCache.put(s, hit);
		return hit.items;
	}

	/**
	 * Keyed by the text only, so it holds one wrap per string.
	 */
	private final HashMap<String, Lines> lineCache = new HashMap<String, Lines>();

	/**
	 * Draws word-wrapped text and returns y plus one line height per line; null or empty text
	 * takes no space.
	 */
	private float para(Canvas c, String s, float left, float y, float w, float size, Typeface tf, int color, float lh) {
		if (s == null || s.length() == 0) return y;
		String[] ls = lines(s, w, size * dp, tf);
		for (int i = 0; i < ls.length; i++) {
			// The first baseline is one font size below y, and later lines follow lh apart.
			float yy = y + size * dp + i * lh;
			if (yy - lh > cBottom || yy + lh < cTop) continue;
			drawScaledText(c, ls[i], left, yy, size, tf, color, LEFT);
		}
		return y + ls.length * lh;
	}

	/**
	 * Height that para would use for the same text, width and line height, without drawing.
	 */
	private float textH(String s, float w, float size, Typeface tf, float lh) {
		return lines(s, w, size * dp, tf).length * lh;
	}
}
