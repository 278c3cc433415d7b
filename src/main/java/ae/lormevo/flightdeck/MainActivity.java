package ae.lormevo.flightdeck;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

/** Full-screen host for the DeckView; this class owns the lifecycle and passes keys on. */
public class MainActivity extends Activity {
    private Feed feed;
    private DeckView deck;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The same "deck" preferences file is opened by the flightdeck PhoneGlue, so both hosts
        // share stored settings.
        feed = new Feed(getSharedPreferences("deck", MODE_PRIVATE));
        deck = new DeckView(this, feed);
        setContentView(deck);
        hideBars();
    }

    private void hideBars() {
        // Immersive sticky: bars reappear on a swipe from the edge, then hide again.
        deck.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override protected void onResume() {
        super.onResume();
        // Flags are cleared while the activity is away, so they are set again on each resume.
        hideBars();                       // re-assert on every resume
        // The feed is started here and stopped in onPause, so it runs only while the activity is
        // in the foreground.
        feed.start(deck);
        deck.resume();
    }

    @Override protected void onPause() {
        // Teardown mirrors onResume in reverse: feed first, then the view.
        feed.stop();
        deck.pause();
        super.onPause();
    }

    /**
     * Keys the deck declines get default handling, so Back still closes the activity.
     */
    @Override public boolean onKeyDown(int code, KeyEvent event) {
        if (deck.onKey(code)) return true;
        return super.onKeyDown(code, event);
    }
}
