package ae.lormevo.mobile;

/** Resource ids used by the launcher shell. */
public final class R {
    public static final class mipmap  { public static final int ic_launcher = 0x7f020000; }
    public static final class drawable {
        public static final int earth_day = 0x7f010000 + 9;
        public static final int earth_night = 0x7f010000 + 10;
        public static final int b_chess = 0x7f010000;
        public static final int b_flightdeck = 0x7f010000 + 1;
        public static final int b_letters = 0x7f010000 + 2;
        public static final int b_noor = 0x7f010000 + 3;
	    public static final int b_pitwall = 0x7f010000 + 4;
	    public static final int b_pulse = 0x7f010000 + 5;
	    public static final int b_radiodeck = 0x7f010000 + 6;
	    public static final int b_sports = 0x7f010000 + 7;
	    public static final int b_worldtv = 0x7f010000 + 8;
	    public static final int t_flightdeck = 0x7f010000 + 11;
	    public static final int t_letters = 0x7f010000 + 12;
	    public static final int t_noor = 0x7f010000 + 13;
	    public static final int t_pitwall = 0x7f010000 + 14;
	    public static final int t_pulse = 0x7f010000 + 15;
	    public static final int t_radiodeck = 0x7f010000 + 16;
	    public static final int t_sports = 0x7f010000 + 17;
	    public static final int t_worldtv = 0x7f010000 + 18;
    }
}
