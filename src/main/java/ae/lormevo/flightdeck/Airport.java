/*
 * Holds a fixed table of airports, each a record of final fields: code, names, group label,
 * time-zone ID, coordinates and a method number. Most entries are built through fromPoint, which
 * reuses one coordinate pair as the second reference point; only DXB passes a distinct second
 * pair. GROUPS gives the group labels in the order the table is laid out, byCode looks an entry up
 * by code, and cur holds the shared selection, volatile so a change made on one thread is seen by
 * readers on others.
 */
package ae.lormevo.flightdeck;

/**
 * An airport with its reference coordinates and time zone.
 */
public final class Airport {
    /**
     * Lookup key for byCode, which compares with case-sensitive String.equals, so callers must use
     * the same upper-case form as the table.
     */
    public final String iata;
    public final String name;
    public final String city;
    /**
     * Every entry in ALL uses one of the four labels in GROUPS, spelled exactly the same.
     */
    public final String group;
    /**
     * Time-zone region ID; several airports share one, for example all eight India entries use
     * Asia/Kolkata.
     */
    public final String tz;
    /** Map/board coordinate. */
    public final double lat, lon;
    /** Second reference point; the same as lat/lon unless given separately. */
    public final double aLat, aLon;
    /**
     * Stored as passed and not interpreted here; the values in ALL range from 1 to 16.
     */
    public final int method;
    /**
     * Package-private, so code outside this package cannot add airports; arguments are copied
     * without checks.
     */
    Airport(String iata, String name, String city, String group, String tz,
                   double lat, double lon, double aLat, double aLon, int method) {
        this.iata = iata; this.name = name; this.city = city; this.group = group; this.tz = tz;
        this.lat = lat; this.lon = lon; this.aLat = aLat; this.aLon = aLon; this.method = method;
    }

    /**
     * For airports with one known point: DWC's 24.896, 55.161 ends up in both lat/lon and
     * aLat/aLon.
     */
    static Airport fromPoint(String iata, String name, String city, String group, String tz,
                             double lat, double lon, int method) {
        return new Airport(iata, name, city, group, tz, lat, lon, lat, lon, method);
    }

    /**
     * 25 entries laid out group by group in GROUPS order (5 UAE, 6 Gulf, 8 India, 6 World); ALL[0]
     * is also the initial value of cur.
     */
    public static final Airport[] ALL = {
        // UAE; the first entry is the default selection.
        new Airport("DXB", "Dubai International", "Dubai", "UAE", "Asia/Dubai",
                25.20480, 55.27080, 25.25320, 55.36570, 16),
        fromPoint("DWC", "Al Maktoum International", "Dubai South", "UAE", "Asia/Dubai",
                24.89600, 55.16100, 16),
        fromPoint("AUH", "Zayed International", "Abu Dhabi", "UAE", "Asia/Dubai",
                24.43300, 54.65110, 16),
        fromPoint("SHJ", "Sharjah International", "Sharjah", "UAE", "Asia/Dubai",
                25.32860, 55.51720, 16),
        fromPoint("RKT", "Ras Al Khaimah International", "RAK", "UAE", "Asia/Dubai",
                25.61350, 55.93880, 16),
        // Gulf / Arabian Peninsula
        fromPoint("DOH", "Hamad International", "Doha", "Gulf", "Asia/Qatar",
                25.27310, 51.60810, 10),
        fromPoint("BAH", "Bahrain International", "Bahrain", "Gulf", "Asia/Bahrain",
                26.27080, 50.63360, 8),
        fromPoint("KWI", "Kuwait International", "Kuwait", "Gulf", "Asia/Kuwait",
                29.22660, 47.96890, 9),
        fromPoint("MCT", "Muscat International", "Muscat", "Gulf", "Asia/Muscat",
                23.59330, 58.28440, 8),
        fromPoint("RUH", "King Khalid International", "Riyadh", "Gulf", "Asia/Riyadh",
                24.95760, 46.69880, 4),
        fromPoint("JED", "King Abdulaziz International", "Jeddah", "Gulf", "Asia/Riyadh",
                21.67960, 39.15650, 4),
        // India
        fromPoint("IXE", "Mangaluru International", "Mangalore", "India", "Asia/Kolkata",
                12.96130, 74.89010, 1),
        fromPoint("BOM", "Chhatrapati Shivaji Maharaj International", "Mumbai", "India", "Asia/Kolkata",
                19.08960, 72.86560, 1),
        fromPoint("DEL", "Indira Gandhi International", "Delhi", "India", "Asia/Kolkata",
                28.55620, 77.10000, 1),
        fromPoint("BLR", "Kempegowda International", "Bengaluru", "India", "Asia/Kolkata",
                13.19860, 77.70660, 1),
        fromPoint("COK", "Cochin International", "Kochi", "India", "Asia/Kolkata",
                10.15200, 76.40190, 1),
        fromPoint("CCJ", "Calicut International", "Kozhikode", "India", "Asia/Kolkata",
                11.13680, 75.95530, 1),
        fromPoint("MAA", "Chennai International", "Chennai", "India", "Asia/Kolkata",
                12.99410, 80.17090, 1),
        fromPoint("HYD", "Rajiv Gandhi International", "Hyderabad", "India", "Asia/Kolkata",
                17.24030, 78.42940, 1),
        // World
        fromPoint("LHR", "London Heathrow", "London", "World", "Europe/London",
                51.47000, -0.45430, 3),
        fromPoint("CDG", "Paris Charles de Gaulle", "Paris", "World", "Europe/Paris",
                49.00970, 2.54790, 3),
        fromPoint("IST", "Istanbul Airport", "Istanbul", "World", "Europe/Istanbul",
                41.27530, 28.75190, 13),
        fromPoint("CAI", "Cairo International", "Cairo", "World", "Africa/Cairo",
                30.12190, 31.40560, 5),
        fromPoint("JFK", "John F. Kennedy International", "New York", "World", "America/New_York",
                40.64130, -73.77810, 2),
        fromPoint("SIN", "Singapore Changi", "Singapore", "World", "Asia/Singapore",
                1.36440, 103.99150, 11),
    };

    /** Airport groups, in order. */
    public static final String[] GROUPS = {"UAE", "Gulf", "India", "World"};

    /** The currently selected airport. */
    public static volatile Airport cur = ALL[0];

    /**
     * Linear scan returning the first matching entry, or null when none matches, including a null
     * code since String.equals then returns false; byCode("DOH") returns ALL[5].
     */
    public static Airport byCode(String code) {
        for (Airport a : ALL) if (a.iata.equals(code)) return a;
        return null;
    }
}
