/*
 * Lists every launcher module and finds one by id; each call to all() constructs a new instance of
 * every module, so byId hands back a fresh Module rather than a shared one.
 */
package ae.lormevo.mobile;

/**
 * Module registry. To add a module: write a Module subclass that wraps its view,
 * then list it here.
 */
final class Modules {

    /**
     * Modules come back in the order they are added below.
     */
    static Module[] all() {
        java.util.List<Module> l = new java.util.ArrayList<Module>();
        l.add(new ae.lormevo.noor.PhoneGlue(R.drawable.b_noor));
        l.add(new ae.lormevo.sports.PhoneGlue(R.drawable.b_sports));
	    l.add(new ae.lormevo.chess.PhoneGlue(R.drawable.b_chess));
	    l.add(new ae.lormevo.pulse.PhoneGlue(R.drawable.b_pulse));
	    l.add(new ae.lormevo.radiodeck.PhoneGlue(R.drawable.b_radiodeck));
	    l.add(new ae.lormevo.worldtv.PhoneGlue(R.drawable.b_worldtv));
	    l.add(new ae.lormevo.flightdeck.PhoneGlue(R.drawable.b_flightdeck));
	    l.add(new ae.lormevo.pitwall.PhoneGlue(R.drawable.b_pitwall));
	    l.add(new ae.lormevo.letters.PhoneGlue(R.drawable.b_letters));
        return l.toArray(new Module[0]);
    }

    /**
     * Returns null when no id matches, including for a null id, since equals(null) is false.
     */
    static Module byId(String id) {
        for (Module m : all()) if (m.id.equals(id)) return m;
        return null;
    }
}
