package ae.lormevo.pulse;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class drawable {
        public static final int t_radiodeck  = 0x7f010010;
        public static final int t_flightdeck = 0x7f01000b;
        public static final int t_pitwall    = 0x7f01000e;
        public static final int t_worldtv    = 0x7f010012;
        public static final int t_pulse      = 0x7f01000f;
        public static final int t_letters    = 0x7f01000c;
        public static final int t_sports     = 0x7f010011;
        public static final int t_noor       = 0x7f01000d;
        public static final int b_chess      = 0x7f010000;
        public static final int b_radiodeck  = 0x7f010006;
        public static final int b_flightdeck = 0x7f010001;
        public static final int b_pitwall    = 0x7f010004;
        public static final int b_worldtv    = 0x7f010008;
        public static final int b_pulse      = 0x7f010005;
        public static final int b_letters    = 0x7f010002;
        public static final int b_sports     = 0x7f010007;
        public static final int b_noor       = 0x7f010003;
        public static final int earth_day   = 0x7f010009;
        public static final int earth_night = 0x7f01000a;
    }
}
