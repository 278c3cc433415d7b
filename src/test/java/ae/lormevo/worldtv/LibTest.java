/*
 * Tests of Lib's rules without any screen: M3U parsing, sections and their counts under the HD
 * filter, channel ranking by health and quality, and stream health checks kept in the "health"
 * SharedPreferences. Tests fill lib.all, lib.health and the recent list directly, then read
 * sections() and channels(). The health test serves files from a temporary folder, waits on
 * background checks with the worldtv PhoneTest.until helper, and builds a second Lib to show that
 * flush() persisted the results.
 */
package ae.lormevo.worldtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Outside;

/** The rules under World of TV's jobs: parsing, sections and ranking, and stream health. */
@RunWith(RobolectricTestRunner.class)
public class LibTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets only url, country, category and quality; every other field keeps its default, so
     * notLive is false unless set.
     */
    private static Lib.Ch ch(String url, String country, String cat, int q) {
        Lib.Ch c = new Lib.Ch();
        c.url = url; c.country = country; c.cat = cat; c.q = q;
        return c;
    }

    @Test public void parseReadsTitlesTagsCountryAndHeadersAndDropsRepeats() throws Exception {
        // Five entries: Sony, a geo-blocked Geo, Plain, Again (which repeats Sony's URL) and an
        // rtmp stream.
        List<Lib.Ch> l = Lib.parse(new ByteArrayInputStream((
            "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"SonyTV.qa@SD\" tvg-logo=\"https://x/l.png\" group-title=\"Movies;Series\",Sony TV (1080p) [Not 24/7]\n"
            + "#EXTVLCOPT:http-referrer=https://sony.example/?a=b\n"
            + "#EXTVLCOPT:http-user-agent=Mozilla/5.0\n"
            + "https://s/sony.m3u8\n"
            + "#EXTINF:-1 tvg-id=\"Geo.us\" group-title=\"News\",Geo (720p) [Geo-blocked]\n"
            + "https://s/geo.m3u8\n"
            + "#EXTINF:-1 tvg-id=\"NoDot\" group-title=\"News, World\",Plain, Simple\n"
            + "https://s/plain.m3u8\n"
            + "#EXTINF:-1 tvg-id=\"Again.gb\",Again (720p)\n"
            + "https://s/sony.m3u8\n"
            + "#EXTINF:-1,Rtmp\n"
            + "rtmp://s/r\n").getBytes("UTF-8")));
        // Only Sony and Plain are kept; Geo, the repeat of Sony's URL and the rtmp entry are all
        // dropped.
        assertEquals(2, l.size());
        Lib.Ch a = l.get(0), b = l.get(1);
        // Trace for Sony: "Sony TV (1080p) [Not 24/7]" gives name "Sony TV", quality 1080 and
        // notLive true; tvg-id "SonyTV.qa@SD" gives country "qa"; group-title is kept whole with
        // its semicolon; the two EXTVLCOPT lines before the URL fill referer and agent.
        assertEquals(Arrays.asList("Sony TV", "1080", "true", "qa", "Movies;Series", "https://x/l.png",
            "https://sony.example/?a=b", "Mozilla/5.0"),
            Arrays.asList(a.name, "" + a.q, "" + a.notLive, a.country, a.cat, a.logo, a.referer, a.agent));
        // Trace for Plain: a tvg-id with no dot gives country "", a title with no quality gives 0,
        // the comma inside the title survives, and no EXTVLCOPT lines leave referer and agent
        // null.
        assertEquals(Arrays.asList("Plain, Simple", "0", "false", "", "News, World", null, null),
            Arrays.asList(b.name, "" + b.q, "" + b.notLive, b.country, b.cat, b.referer, b.agent));
    }

    @Test public void sectionsGroupChannelsAndChannelsRankByHealthAndQuality() {
        Lib lib = new Lib(app);
        // Five UK news channels and one UAE channel; n4 is the only 2160 one.
        Lib.Ch n1 = ch("u1", "ae", "News", 1080), n2 = ch("u2", "gb", "News", 720), n3 = ch("u3", "gb", "News", 720),
            n4 = ch("u4", "gb", "News", 2160), n5 = ch("u5", "gb", "News", 720), n6 = ch("u6", "gb", "News", 720);
        n3.notLive = true;
        List<Lib.Ch> all = new ArrayList<>(Arrays.asList(n1, n2, n3, n4, n5, n6,
            ch("s1", "us", "Sports", 720), ch("s2", "us", "Sports", 720), ch("s3", "us", "Sports", 720),
            ch("k1", "br", "Kids", 480), ch("x1", "xx", "Undefined", 1080)));
        // Set directly, so no download is involved.
        lib.all = all;
        // Puts n6 in the recent list, which the "recent" section reads.
        lib.watched(n6);
        lib.buildSections(all);
        List<String> keys = new ArrayList<>(), counts = new ArrayList<>();
        for (Lib.Section s : lib.sections()) { keys.add(s.key); counts.add(s.key + "=" + s.count); }
        // With HD-only on, News counts all 6 and gb counts n2 to n6, while Kids and Brazil at 480
        // are absent; c:in is listed with a count of 0 even though no channel is from India.
        assertEquals(Arrays.asList("c:ae=1", "c:in=0", "recent=1", "k:News=6", "k:Sports=3", "c:gb=5", "c:us=3"), counts);
        // Turning HD-only off brings in the 480 channels, adding k:Kids and c:br.
        lib.setHdOnly(false);
        keys.clear();
        for (Lib.Section s : lib.sections()) keys.add(s.key);
        assertEquals(Arrays.asList("c:ae", "c:in", "recent", "k:News", "k:Sports", "k:Kids", "c:gb", "c:us", "c:br"), keys);

        // Checked live streams first, fastest first and not-24/7 behind; then unchecked by quality.
        int[][] h = {{2, 500}, {2, 100}, {3, 0}};
        Lib.Ch[] checked = {n2, n3, n5};
        for (int i = 0; i < 3; i++) {
            Lib.Health x = new Lib.Health();
            x.state = h[i][0]; x.ms = h[i][1];
            lib.health.put(checked[i].url, x);
        }
        // Index 3 is k:News: n2 at 500 ms comes before n3 at 100 ms because n3 is not 24/7; then
        // n4, n1 and n6 follow by quality (2160, 1080, 720), and n5, with state 3, is left out.
        assertEquals(Arrays.asList(n2, n3, n4, n1, n6), lib.channels(lib.sections().get(3)));
        // Index 2 is recent, holding only n6.
        assertEquals(Arrays.asList(n6), lib.channels(lib.sections().get(2)));
    }

    @Test public void healthChecksReadTheStreamAndAreKeptSixHours() throws Exception {
        String s = "https://iptv-org.github.io/h/";
        // The files answer with a playlist header, an HTML page and, for seg.ts, two fixed bytes;
        // gone.m3u8 has no file.
        for (String[] f : new String[][]{{"live.m3u8", "#EXTM3U\n"}, {"page.m3u8", "<html>"}, {"seg.ts", "\u0047\u0040"}}) {
            File to = new File(tmp.getRoot(), "iptv-org.github.io/h/" + f[0]);
            to.getParentFile().mkdirs();
            Files.write(to.toPath(), f[1].getBytes("UTF-8"));
        }
        Outside.serve(tmp.getRoot());
        long now = System.currentTimeMillis();
        SharedPreferences prefs = app.getSharedPreferences("health", 0);
        // Stored values are "state,ms,time": fresh was stamped now, old 7 hours ago, and bad has
        // no time.
        prefs.edit().putString("h:" + s + "fresh.m3u8", "2,5," + now).putString("h:" + s + "old.m3u8", "2,5," + (now - 7 * 3600000L))
            .putString("h:" + s + "bad.m3u8", "2,5").commit();
        Lib lib = new Lib(app);
        // Building a Lib drops the 7-hour entry, past the six-hour limit, and the entry with no
        // time.
        assertFalse(prefs.contains("h:" + s + "old.m3u8") || prefs.contains("h:" + s + "bad.m3u8"));

        List<Lib.Ch> list = new ArrayList<>();
        for (String u : new String[]{"fresh.m3u8", "live.m3u8", "page.m3u8", "seg.ts", "gone.m3u8", "over.m3u8"})
            list.add(ch(s + u, "", "", 720));
        // Fresh results are not checked again and do not count against the budget of 4.
        lib.check(list, 4);
        PhoneTest.until(() -> {
            // Waits until indexes 1 to 4 all have a state of 2 or more.
            for (Lib.Ch c : list.subList(1, 5)) if (lib.health.get(c.url).state < 2) return false;
            return true;
        });
        // fresh keeps its stored 2, live and seg.ts pass with 2, and the HTML page and the missing
        // file both end at 3.
        int[] want = {2, 2, 3, 2, 3};
        for (int i = 0; i < 5; i++) assertEquals(list.get(i).url, want[i], lib.health.get(list.get(i).url).state);
        // The stored ms of 5 survives, showing fresh was not checked again.
        assertEquals(5, lib.health.get(s + "fresh.m3u8").ms);
        // over.m3u8 never got a check, so it has no entry.
        assertNull(lib.health.get(s + "over.m3u8"));

        lib.flush();
        // A new Lib reads the flushed page result back from preferences.
        assertEquals(3, new Lib(app).health.get(s + "page.m3u8").state);
    }
}
