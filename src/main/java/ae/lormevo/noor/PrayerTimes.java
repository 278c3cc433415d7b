package ae.lormevo.noor;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Prayer times, pure sun geometry — no data files, no network.
 *
 * Algorithm: closed-form solar position with a per-method sun angle for
 * Fajr/Isha, the fixed 0.833° horizon for sunrise/Maghrib, and the
 * Shafi'i/Hanafi Asr shadow ratio.
 *
 * Method by country: UAE, Umm al-Qura for Saudi Arabia, Karachi for
 * Pakistan/India/Bangladesh/Afghanistan, Muslim World League otherwise.
 * Per-prayer minute offsets sit in `adj`.
 */
public final class PrayerTimes {
    public static final int FAJR = 0, SUNRISE = 1, DHUHR = 2, ASR = 3,
            MAGHRIB = 4, ISHA = 5;
    /** Named indices for display. */
    public static final String[] NAME = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
    public static final String[] NAME_AR = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    /** Calculation method: twilight angles + optional fixed Isha interval
     *  after Maghrib instead of an Isha angle. */
    public static final class Method {
        final String name;
        final double fajr, isha;
        final int ishaInterval;          // minutes after maghrib; 0 = use the isha angle
        final int[] adj;                 // minutes, per prayer in FAJR..ISHA order

        Method(String name, double fajr, double isha, int ishaInterval, int[] adj) {
            this.name = name; this.fajr = fajr; this.isha = isha;
            this.ishaInterval = ishaInterval; this.adj = adj;
        }
    }

    /** Umm al-Qura: Fajr 18.5°, Isha fixed 90 min after Maghrib. */
    public static final Method UMM_AL_QURA =
            new Method("Umm al-Qura", 18.5, 0, 90, new int[]{0, 0, 0, 0, 0, 0});
    /**
     * Sunrise 3 min earlier; Dhuhr, Asr and Maghrib 3 min later.
     */
    public static final Method UAE = new Method("UAE (Awqaf)", 18.2, 18.2, 0, new int[]{0, -3, 3, 3, 3, 0});
    public static final Method KARACHI = new Method("Karachi", 18.0, 18.0, 0, new int[]{0, 0, 0, 0, 0, 0});
    public static final Method MWL     = new Method("Muslim World League", 18.0, 17.0, 0, new int[]{0, 0, 0, 0, 0, 0});

    /** Calculation method for an ISO country code; Muslim World League when unknown. */
    public static Method forCountry(String cc) {
        if (cc == null) return MWL;
        // Locale.US keeps case mapping locale-independent, so lowercase codes still match; an
        // empty code falls to MWL.
        switch (cc.toUpperCase(Locale.US)) {
            case "AE": return UAE;
            case "SA": return UMM_AL_QURA;
            case "PK": case "IN": case "BD": case "AF": return KARACHI;
            default:   return MWL;
        }
    }

    /** @param hanafi false = Shafi'i Asr (shadow 1×), true = Hanafi (2×). */
    public PrayerTimes(int year, int month, int day, double lat, double lng,
                       TimeZone tz, Method method, boolean hanafi) {
        // local noon Julian day → longitude correction → UT
        Calendar cal = Calendar.getInstance(tz);
        cal.clear();
        cal.set(year, month - 1, day, 12, 0, 0);
        // Offset at local noon of that date, so daylight saving in force that day is included.
        double offH = tz.getOffset(cal.getTimeInMillis()) / 3600000.0;
        // julian gives 0h UT; subtracting lng/360 day shifts to local mean midnight, so event
        // hours below are local mean solar time.
        double localMidnight = julian(year, month, day) - lng / 360.0;

        // Solved twice: each pass starts from the previous pass's event hours.
        double[] prev = {5, 6, 12, 13, 18, 18};
        // Pass one evaluates the sun at rough guesses; pass two re-evaluates it at pass one's
        // event times.
        for (int pass = 0; pass < 2; pass++) {
            double d = localMidnight;
            double fajr = sunAngleTime(d, method.fajr, prev[FAJR] / 24, true, lat);
            double sunrise = sunAngleTime(d, 0.833, prev[SUNRISE] / 24, true, lat);
            double dhuhr = midDay(d, prev[DHUHR] / 24);
            double asr = asrTime(d, hanafi ? 2 : 1, prev[ASR] / 24, lat);
            double maghrib = sunAngleTime(d, 0.833, prev[MAGHRIB] / 24, false, lat);
            // Interval minutes become hours, e.g. 90 → Maghrib + 1.5 h.
            double isha = method.ishaInterval > 0
                    ? maghrib + method.ishaInterval / 60.0
                    : sunAngleTime(d, method.isha, prev[ISHA] / 24, false, lat);
            prev = new double[]{fajr, sunrise, dhuhr, asr, maghrib, isha};
        }

        Calendar day0 = Calendar.getInstance(tz);
        day0.clear();
        day0.set(year, month - 1, day, 0, 0, 0);
        long base = day0.getTimeInMillis();
        long shift = tz.getOffset(base) - tz.getOffset(cal.getTimeInMillis());
        for (int i = 0; i < 6; i++) {
            // raw minutes are kept unrounded; the minute rounding below only
            // affects the instants in `at`.
            double minutes = (prev[i] + offH - lng / 15.0 + method.adj[i] / 60.0) * 60.0;
            rawMin[i] = minutes;
            // Sunrise rounds down, Fajr/Dhuhr/Asr up, the rest to nearest with .5 down: 742.5 →
            // 743 for Dhuhr, 1100.5 → 1100 for Maghrib.
            double rounded = i == SUNRISE ? Math.floor(minutes)
                    : i == FAJR || i == DHUHR || i == ASR
                    ? Math.ceil(minutes) : Math.floor(minutes + 0.49);
            // Minutes count from local midnight of the requested day at the noon offset; shift
            // converts them to elapsed time when the offset at midnight differs.
            at[i] = base + (long) rounded * 60000L + shift;
        }
    }

    /** Epoch millis for each prayer, in FAJR..ISHA order. */
    public final long[] at = new long[6];

    /** Raw event instants in local-day minutes (no rounding). */
    public final double[] rawMin = new double[6];

    // ---- astronomical core (degrees via radian trig) -------------------------

    private static double julian(int y, int m, int d) {
        // January and February count as months 13 and 14 of the previous year.
        if (m <= 2) { y -= 1; m += 12; }
        double a = Math.floor(y / 100.0);
        double b = 2 - a + Math.floor(a / 4.0);
        // e.g. 2000-01-01 gives 2451544.5, midnight UT.
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
    }

    /** Sun declination (degrees) and equation of time (hours) at julian day d. */
    private static double[] sun(double d) {
        // Days since the J2000.0 epoch; g is mean anomaly, q mean longitude, L ecliptic longitude,
        // e obliquity.
        double n = d - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * n);
        double q = fixAngle(280.459 + 0.98564736 * n);
        double L = fixAngle(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g));
        double e = 23.439 - 0.00000036 * n;
        double dec = darcsin(dsin(e) * dsin(L));
        double RA = darctan2(dcos(e) * dsin(L), dcos(L)) / 15.0;
        // Can land near ±24 h when q and RA straddle the wrap; midDay's fixHour absorbs that.
        double eqt = q / 15.0 - fixHour(RA);
        return new double[]{dec, eqt};
    }

    private static double midDay(double d, double time) {
        return fixHour(12 - sun(d + time)[1]);
    }

    private static double sunAngleTime(double d, double angle, double time,
                                       boolean before, double lat) {
        double decl = sun(d + time)[0];
        // Hour angle tf is in hours; a clamped ±1 collapses the event onto noon (tf 0) or noon ±
        // 12 h.
        double noon = midDay(d, time);
        // clamped so acos stays defined where the sun never reaches the angle
        double tf = darccos(Math.max(-1.0, Math.min(1.0, (-dsin(angle) - dsin(decl) * dsin(lat))
                / (dcos(decl) * dcos(lat))))) / 15.0;
        return noon + (before ? -tf : tf);
    }

    private static double asrTime(double d, int shadow, double time, double lat) {
        double decl = sun(d + time)[0];
        // Sun altitude where a shadow equals shadow × height plus the noon shadow; negated because
        // sunAngleTime takes depression below the horizon.
        double angle = -darccot(shadow + dtan(Math.abs(lat - decl)));
        return sunAngleTime(d, angle, time, false, lat);
    }

    // ---- degree-trig helpers -------------------------------------------------

    private static double dsin(double x) { return Math.sin(Math.toRadians(x)); }
    private static double dcos(double x) { return Math.cos(Math.toRadians(x)); }
    private static double dtan(double x) { return Math.tan(Math.toRadians(x)); }
    private static double darcsin(double x) { return Math.toDegrees(Math.asin(x)); }
    private static double darccos(double x) { return Math.toDegrees(Math.acos(x)); }
    private static double darctan2(double y, double x) { return Math.toDegrees(Math.atan2(y, x)); }
    private static double darccot(double x) { return Math.toDegrees(Math.atan(1 / x)); }
    /**
     * Result always lies in [0, 360).
     */
    private static double fixAngle(double a) { a -= 360 * Math.floor(a / 360); return a < 0 ? a + 360 : a; }
    private static double fixHour(double a) { a -= 24 * Math.floor(a / 24); return a < 0 ? a + 24 : a; }
}
