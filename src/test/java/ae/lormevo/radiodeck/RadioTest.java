/*
 * Checks the Radio class directly: reading the station directory with fallback to another mirror,
 * splitting stream titles into artist and title, and discarding cover art found for a title that
 * has already changed. Each test gets a fresh Radio built after App.ctx points at the Robolectric
 * application. It registers responses with put under the temporary folder, starts work on the
 * Radio, then waits on the Radio's public fields until the background work settles before
 * asserting.
 */
package ae.lormevo.radiodeck;

import static ae.lormevo.radiodeck.PhoneTest.H;
import static ae.lormevo.radiodeck.PhoneTest.Q;
import static ae.lormevo.radiodeck.PhoneTest.get;
import static ae.lormevo.radiodeck.PhoneTest.png;
import static ae.lormevo.radiodeck.PhoneTest.put;
import static ae.lormevo.radiodeck.PhoneTest.st;
import static ae.lormevo.radiodeck.PhoneTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/** The rules the Radio deck's directory, song titles and art rest on. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Radio radio;

    /**
     * Runs before every test, so sections, titles and art never carry over from an earlier test;
     * App.ctx is assigned ahead of the constructor.
     */
    @Before public void make() {
        App.ctx = RuntimeEnvironment.getApplication();
        radio = new Radio();
    }

    /** Plays the station streaming https://H/s/ID.mp3. */
    private void play(String id) {
        st(id, id, "");
        Radio.Station s = new Radio.Station();
        s.url = "https://" + H + "/s/" + id + ".mp3";
        radio.play(s);
    }

    @Test public void directoryTrimsSkipsDuplicatesAndHlsAndFallsBackToTheNextMirror() throws Exception {
        // The first mirror answers with text that is not JSON, so the list comes from the second.
        // Of its seven entries, ' Alpha ' is trimmed, the empty name and the empty url_resolved
        // are skipped, and 'ALPHA' repeats Alpha ignoring case. Of the two HLS-coded Gamma entries
        // only the lowercase .m3u8 one survives, and the last Beta, lacking url_resolved, keeps
        // its plain url.
        put(tmp.getRoot(), H + Q, "not json", "nl1.api.radio-browser.info" + Q, "[{\"name\":\" Alpha \",\"url_resolved\":\"u1\"},"
            + "{\"name\":\"\",\"url_resolved\":\"u2\"},{\"name\":\"Beta\",\"url_resolved\":\"\"},{\"name\":\"ALPHA\",\"url_resolved\":\"u3\"},"
            + "{\"name\":\"Gamma\",\"codec\":\"HLS\",\"url_resolved\":\"g.aac\"},{\"name\":\"gamma\",\"codec\":\"hls\",\"url_resolved\":\"g.m3u8\"},"
            + "{\"name\":\"Beta\",\"url\":\"u4\"}]");
        // Both shelves load at once, but responses exist only for the first shelf's query, so the
        // second fails at every mirror.
        Radio.Section top = radio.sections.get(0), uae = radio.sections.get(1);
        radio.load(top);
        radio.load(uae);
        // Both loads finish off the test thread, so the lists are read only after both loading
        // flags have cleared.
        until(() -> !top.loading && !uae.loading);
        List<String> got = new ArrayList<>();
        for (Radio.Station s : top.list) got.add(s.name + " " + s.url);
        assertEquals(List.of("Alpha u1", "gamma g.m3u8", "Beta u4"), got);
        // Every mirror failing leaves the shelf unloaded, to be tried again.
        assertFalse(uae.loaded);
    }

    @Test public void streamTitlesSplitIntoArtistAndTitle() throws Exception {
        put(tmp.getRoot(), H + "/s/a.mp3", new byte[3000], H + "/s/a.mp3.icy", "Daft Punk - One More Time",
            H + "/s/b.mp3", new byte[300], H + "/s/b.mp3.icy", "A - B - C", H + "/s/c.mp3", new byte[300], H + "/s/c.mp3.icy", "Just Words",
            H + "/s/d.mp3", new byte[300]);
        // Titles split at the first ' - ': 'A - B - C' gives artist A and title 'B - C', and a
        // title with no separator leaves the artist empty.
        String[][] cases = {{"a", "Daft Punk", "One More Time"}, {"b", "A", "B - C"}, {"c", "", "Just Words"}};
        for (String[] c : cases) {
            play(c[0]);
            until(() -> radio.title.length() > 0);
            assertEquals(c[1], radio.artist);
            assertEquals(c[2], radio.title);
        }
        // A stream that sends no titles leaves them empty.
        play("d");
        // Joining metaThread for up to five seconds lets the title reader finish, so an empty
        // title afterwards means none came, not none yet.
        until(() -> !radio.buffering);
        ((Thread) get(radio, "metaThread")).join(5000);
        assertEquals("", radio.title);
    }

    @Test public void artForATitleThatHasPassedIsDropped() throws Exception {
        // The search term is the title's words joined with '+'. The hit's 100x100 artwork is
        // served at 600x600, so keeping the old answer would set art.
        String search = "itunes.apple.com/search?media=music&entity=song&limit=1&term=";
        put(tmp.getRoot(), search + "Old+Song", "{\"results\":[{\"artworkUrl100\":\"https://itunes.apple.com/old/100x100bb.png\"}]}",
            "itunes.apple.com/old/600x600bb.png", png(0xFFCC0000), search + "New+Tune", "{\"results\":[]}", H + "/s/a.mp3", new byte[300]);
        play("a");
        until(() -> !radio.buffering);
        // Both searches wait behind the held workers, so the first ends after the second title came.
        ThreadPoolExecutor ex = (ThreadPoolExecutor) get(radio, "ex");
        CountDownLatch hold = new CountDownLatch(1);
        for (int i = 0; i < 3; i++) ex.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        // gotTitle is private and reached by reflection; each call takes the whole 'artist -
        // title' string.
        Method got = Radio.class.getDeclaredMethod("gotTitle", String.class);
        got.setAccessible(true);
        got.invoke(radio, "Old - Song");
        got.invoke(radio, "New - Tune");
        hold.countDown();
        // Completed equals submitted only after the three blockers and both searches have run, so
        // the old search has answered by then; art stays null because its title had moved on, and
        // the new search finds nothing.
        until(() -> ex.getCompletedTaskCount() == ex.getTaskCount());
        assertEquals("Tune", radio.title);
        assertNull(radio.art);
    }
}
