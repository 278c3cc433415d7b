/*
 * Checks Pulse's Data rules directly, with no screen: feed items becoming stories, date and text
 * cleaning, desk filling, place lookup, gold prices, batch quotes, portfolio sums and chart
 * history. Tests that need fetched data write files with Served.put and serve the folder. They
 * then run Data.start(), poll a field until the background load reports done or 300 polls pass,
 * and call stop() before asserting. date, clean, geo, goldGramAed, portfolio and history are
 * called on their own. Every dated fixture is built to equal T, so expected times are T minus
 * whole hours.
 */
package ae.lormevo.pulse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules Pulse's screens rest on: reading feeds and quotes, placing stories, gold and portfolio sums. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Every date fixture below is written to equal this instant.
     */
    static final long T = 1704103200000L;   // Mon, 01 Jan 2024 10:00:00 GMT

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test public void rssAndAtomItemsGiveLinksImagesDatesAndSummaries() throws Exception {
        // The first item tests the choice of image among a description img, a small thumbnail, a
        // larger media:content and a wider video. The second tests a long description, an audio
        // enclosure, an img in content:encoded and two dates.
        Served.put(dir.getRoot(), "feeds.bbci.co.uk/news/world/rss.xml", "<rss><channel><title>BBC</title><link>https://www.bbc.co.uk</link>"
            + "<item><title>Markets rally in London</title><link> https://www.bbc.co.uk/news/1 </link>"
            + "<description><![CDATA[<p>Shares <b>rose</b> <img src='https://ichef.bbci.co.uk/d.jpg'></p>]]></description>"
            + "<media:thumbnail url='https://ichef.bbci.co.uk/t.jpg' width='240'/><media:content url='https://ichef.bbci.co.uk/c.jpg' width='976'/>"
            + "<media:content url='https://ichef.bbci.co.uk/v.mp4' medium='video' width='2000'/><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate></item>"
            + "<item><title>Floods sweep across Kerala</title><link>https://www.bbc.co.uk/news/2</link>"
            + "<description>" + "Rain fell for days. ".repeat(20) + "</description><enclosure url='https://x/a.mp3' type='audio/mpeg'/>"
            + "<content:encoded><![CDATA[<img src='https://ichef.bbci.co.uk/news/240/cpsprodpb/k.jpg'>]]></content:encoded>"
            + "<dc:date>2024-01-01T08:00:00Z</dc:date><updated>2024-01-01T07:00:00Z</updated></item>"
            + "<item><title>Storm warning issued for Sydney</title><link>https://www.bbc.co.uk/news/3</link><description>Storm warning issued for Sydney</description></item>"
            + "<item><title>A story with no link at all</title></item>"
            + "</channel></rss>");
        Served.put(dir.getRoot(), "www.theverge.com/rss/index.xml", "<feed xmlns='http://www.w3.org/2005/Atom'><title>Verge</title>"
            + "<entry><title type='html'>Apple shows a folding phone</title><link rel='alternate' href='https://www.theverge.com/1'/>"
            + "<link rel='enclosure' href='https://www.theverge.com/1.mp3'/><updated>2024-01-02T10:00:00Z</updated><published>2024-01-01T14:00:00+04:00</published>"
            + "<summary>Short.</summary><content type='html'>&lt;p&gt;The long version, told with &lt;img src=\"https://cdn.vox.com/p.jpg\"&gt; care.&lt;/p&gt;</content></entry>"
            + "<entry><title>Google ships a new model</title><link href='https://www.theverge.com/2'/><updated>2024-01-01T09:00:00.000Z</updated></entry></feed>");
        Data d = loaded();
        // desks[4] takes the world feed and desks[6] the tech one. The world feed's four items
        // give three stories, because the item with no link is dropped.
        List<Data.Story> w = d.desks[4].stories, tech = d.desks[6].stories;
        assertEquals(3, w.size());
        Data.Story a = w.get(0), b = w.get(1);
        // The third item's description repeats its title, so its summary is empty; with no date,
        // its time is 0.
        assertEquals("", w.get(2).summary); assertEquals(0, w.get(2).time);
        // The link is trimmed. The image is the 976-wide media:content, chosen over the thumbnail,
        // the description img and the wider video.
        assertEquals("https://www.bbc.co.uk/news/1", a.link); assertEquals("https://ichef.bbci.co.uk/c.jpg", a.image);
        assertEquals("Shares rose", a.summary); assertEquals(T, a.time); assertEquals("BBC News", a.source); assertEquals("WORLD", a.desk);
        // The width segment 240 in the content img path is rewritten to 976. The time is dc:date,
        // two hours before T, not the earlier updated.
        assertEquals("https://ichef.bbci.co.uk/news/976/cpsprodpb/k.jpg", b.image); assertEquals(T - 7200000, b.time);
        // The 400-character description is cut mid-word after 317 characters and ends with an
        // ellipsis.
        assertEquals("Rain fell for days. ".repeat(15) + "Rain fell for day…", b.summary);
        assertEquals(2, tech.size());
        // The alternate link wins over the enclosure; the image is read from the escaped HTML in
        // content.
        assertEquals("https://www.theverge.com/1", tech.get(0).link); assertEquals("https://cdn.vox.com/p.jpg", tech.get(0).image);
        // content beats summary, with its tags and the doubled space dropped. published, 14:00 at
        // +04:00, equals T and is used ahead of updated.
        assertEquals("The long version, told with care.", tech.get(0).summary); assertEquals(T, tech.get(0).time);
        // A link with no rel is taken, a missing image is an empty string, and updated with
        // milliseconds gives T minus one hour.
        assertEquals("https://www.theverge.com/2", tech.get(1).link); assertEquals("", tech.get(1).image); assertEquals(T - 3600000, tech.get(1).time);
    }

    /**
     * Each accepted form equals T: numeric and named zones, no weekday, no seconds, a one-digit
     * day, and ISO with an offset or a fractional Z. Unreadable text gives 0.
     */
    @Test public void datesReadInEachShapeFeedsUse() {
        String[] ok = {"Mon, 01 Jan 2024 10:00:00 +0000", "Mon, 1 Jan 2024 10:00:00 GMT", "Mon, 01 Jan 2024 02:00:00 PST",
            "Mon, 01 Jan 2024 10:00 UTC", "2024-01-01T14:00:00+04:00", "2024-01-01T10:00:00.000Z", "2024-01-01T10:00:00Z",
            "01 Jan 2024 15:30:00 IST", "Mon, 01 Jan 2024 05:00:00 EST", "Mon, 01 Jan 2024 06:00:00 EDT"};
        // The input string is the failure message.
        for (String s : ok) assertEquals(s, T, Data.date(s));
        assertEquals(0, Data.date("yesterday"));
    }

    @Test public void cleanDropsTagsAndDecodesEntities() {
        // Tags and the trailing newline go, and &nbsp; becomes a plain space.
        assertEquals("Hello world", Data.clean("<p>Hello&nbsp;<b>world</b></p>\n"));
        assertEquals("Tom & Jerry say \"hi\", it’s ‘so’ “nice” – a — b < c > d", Data.clean("Tom &amp; Jerry say &quot;hi&quot;, it&#39;s &#8216;so&#8217; &#8220;nice&#8221; &#8211; a &#8212; b &lt; c &gt; d"));
        // The &#169; entity vanishes, and the spaces around it collapse to one.
        assertEquals("x y", Data.clean("x &#169; y"));
        // A bracketed ellipsis entity becomes a bare … joined to the word before it.
        assertEquals("Read on…", Data.clean("Read on [&hellip;]"));
    }

    /**
     * Three tech feeds of 20 dated items each, plus a cross-feed duplicate and a "Hi there!" item.
     * The tech desk must keep 30 stories, newest first, at most 14 from one source, with both
     * extras gone.
     */
    @Test public void desksDropRepeatsKeepFourteenASourceAndTheThirtyNewest() throws Exception {
        // The format fields are the title, the link path, the weekday and day, and the time.
        String item = "<item><title>%s</title><link>https://x/%s</link><pubDate>%s Jan 2024 %s GMT</pubDate></item>";
        String[] path = {"feeds.bbci.co.uk/news/technology/rss.xml", "www.theverge.com/rss/index.xml", "techcrunch.com/feed/index"};
        // The first feed's opening story and the second feed's story differ only in case and
        // punctuation.
        String[] first = {String.format(item, "Same Story, told twice!", "s", "Tue, 02", "23:00:00") + String.format(item, "Hi there!", "h", "Tue, 02", "23:00:00"),
            String.format(item, "same story told twice", "t", "Tue, 02", "23:00:00"), ""};
        for (int f = 0; f < 3; f++) {
            StringBuilder b = new StringBuilder("<rss><channel>" + first[f]);
            // TechCrunch's stories are the oldest
            for (int i = 0; i < 20; i++) b.append(String.format(item, "Tech story number " + f + "-" + i, f + "-" + i, f < 2 ? "Tue, 02" : "Mon, 01", String.format("10:%02d:00", 59 - i)));
            Served.put(dir.getRoot(), path[f], b.append("</channel></rss>").toString());
        }
        // Two items: only the Gaza story should reach desks[3], while desks[2] takes both.
        Served.put(dir.getRoot(), "www.aljazeera.com/xml/rss/all.xml", "<rss><channel>"
            + "<item><title>Ceasefire holds in Gaza for a day</title><link>https://aj/1</link><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate></item>"
            + "<item><title>Cricket final tonight in Doha</title><link>https://aj/2</link><pubDate>Mon, 01 Jan 2024 11:00:00 GMT</pubDate></item></channel></rss>");
        Data d = loaded();
        List<Data.Story> tech = d.desks[6].stories;
        assertEquals(30, tech.size());
        int[] per = new int[3]; long last = Long.MAX_VALUE;
        // Tallies stories per source and checks that times never rise down the list.
        for (Data.Story s : tech) { per[s.source.equals("BBC Technology") ? 0 : s.source.equals("The Verge") ? 1 : 2]++; assertTrue(s.time <= last); last = s.time;
            assertFalse(s.title.startsWith("Hi") || s.title.startsWith("same")); }
        // The first two feeds hit the cap of 14, and the older third feed fills only the remaining
        // 2 of 30.
        assertArrayEquals(new int[] {14, 14, 2}, per);
        // The copy kept is the first feed's spelling, the newest story at 23:00.
        assertEquals("Same Story, told twice!", tech.get(0).title);
        assertEquals(1, d.desks[3].stories.size()); assertEquals("Ceasefire holds in Gaza for a day", d.desks[3].stories.get(0).title);
        assertEquals(2, d.desks[2].stories.size());
        // The top list holds 8 stories, and its first five are the tech desk's newest five.
        assertEquals(8, d.top.size());
        for (int i = 0; i < 5; i++) assertEquals(tech.get(i), d.top.get(i));
    }

    @Test public void placesComeFromTitleThenSummaryElseTheDesk() {
        // The desk's fallback point; its latitude 37.77 is what the case with no match expects.
        Data.Desk desk = new Data.Desk("TECH", new float[] {37.77f, -122.42f});
        // Each case gives title, summary, expected place and expected latitude. The title is
        // searched before the summary. A lowercase dubai in a title does not place the story, so
        // the summary's Sharjah does. Apples matches Apple. With no match the place is empty and
        // the desk's latitude is kept.
        Object[][] cases = {{"Talks in Cairo on Gaza", "", "Gaza", 31.5f}, {"Indian shares rise", "Apples slump in Mumbai", "Mumbai", 19.08f},
            {"Indian shares rise", "Apples slump", "Apple", 37.33f}, {"Trump meets bankers", "", "Washington", 38.9f},
            {"Fed holds rates", "", "Washington", 38.89f}, {"Life in dubai", "Sharjah hosts a fair", "Sharjah", 25.35f}, {"Quiet day", "Nothing", "", 37.77f}};
        for (Object[] c : cases) {
            Data.Story s = new Data.Story(); s.title = (String) c[0]; s.summary = (String) c[1];
            Data.geo(s, desk);
            // Latitudes must match exactly, with a delta of 0.
            assertEquals(c[0] + "", c[2], s.place); assertEquals((float) c[3], s.lat, 0);
        }
    }

    @Test public void goldGramsInDirhamsFromSpot() {
        Data d = new Data();
        // With no spot price set, the gram price is NaN rather than 0.
        assertTrue(Double.isNaN(d.goldGramAed(1)));
        d.bySym.get("GC=F").price = 2400;
        // Each karat scales the 24K gram price by its purity, for example 283.38 × 0.9167 ≈
        // 259.77.
        assertEquals(283.38, d.goldGramAed(1), 0.005); assertEquals(259.77, d.goldGramAed(0.9167), 0.005);
        assertEquals(247.95, d.goldGramAed(0.875), 0.005); assertEquals(212.53, d.goldGramAed(0.75), 0.005);
    }

    @Test public void quotesTakePriceAndPreviousCloseFromTheirBatch() throws Exception {
        // One batch file for the ten listed symbols. Its entries cover a preferred and a fallback
        // previous close, a missing previous close, a missing price, a close series with a null,
        // and a symbol outside the list.
        Served.put(dir.getRoot(), "query1.finance.yahoo.com/v7/finance/spark?symbols=%5EGSPC,%5EIXIC,%5EDJI,%5ENSEI,%5EBSESN,%5EFTSE,%5EN225,NVDA,AAPL,MSFT&range=1d&interval=15m",
            "{spark:{result:[{symbol:'^GSPC',response:[{meta:{regularMarketPrice:105,chartPreviousClose:100,previousClose:90}}]},"
            + "{symbol:'^IXIC',response:[{meta:{regularMarketPrice:190,previousClose:200}}]},{symbol:'^DJI',response:[{meta:{regularMarketPrice:50}}]},"
            + "{symbol:'NVDA',response:[{meta:{}}]},{symbol:'AAPL',response:[{meta:{regularMarketPrice:2},indicators:{quote:[{close:[1,null,2]}]}}]},"
            + "{symbol:'ZZZ',response:[{meta:{regularMarketPrice:1}}]}]}}");
        // start() loads in the background; marketsAt turns non-zero once the batch has been read.
        Data d = new Data(); stubs.Outside.serve(dir.getRoot()); d.start();
        for (int i = 0; i < 300 && d.marketsAt == 0; i++) Thread.sleep(50);
        d.stop();
        Data.Quote sp = d.bySym.get("^GSPC"), nq = d.bySym.get("^IXIC"), dj = d.bySym.get("^DJI");
        // chartPreviousClose 100 wins over previousClose 90, so the change is (105 − 100) / 100 =
        // 5%.
        assertEquals(100, sp.prev, 0); assertEquals(5, sp.pct(), 1e-9);
        // Without chartPreviousClose, previousClose 200 is used: (190 − 200) / 200 = −5%.
        assertEquals(200, nq.prev, 0); assertEquals(-5, nq.pct(), 1e-9);
        // With no previous close, prev stays NaN and pct() reports 0, yet the quote is still ok
        // because it has a price.
        assertTrue(Double.isNaN(dj.prev)); assertEquals(0, dj.pct(), 0); assertTrue(dj.ok());
        // A quote with no price is not ok, and neither is a symbol the batch left out; TSLA is in
        // bySym without being served.
        assertFalse(d.bySym.get("NVDA").ok()); assertFalse(d.bySym.get("TSLA").ok());
        // The spark keeps the closes in order, with the null dropped.
        assertArrayEquals(new float[] {1, 2}, d.bySym.get("AAPL").spark, 0);
        // A symbol that bySym does not already hold is ignored.
        assertFalse(d.bySym.containsKey("ZZZ"));
    }

    @Test public void portfolioSumsPricedHoldingsPreferringNseThenBse() {
        Data d = new Data();
        set(d, "IDEA.NS", 7.5, 7.4); set(d, "IDEA.BO", 9, 9);       // 702 @ 6.62
        set(d, "ETERNAL.BO", 300, Double.NaN);                        // 14 @ 67.5, no NSE price
        set(d, "ACL.NS", 10, 9);                                      // 2 @ 0
        // The five values are value, cost, gain, day change and previous value. Value: 702×7.5 +
        // 14×300 + 2×10 = 9485, using the NSE price over the BSE one. Cost: 702×6.62 + 14×67.5 +
        // 2×0 = 5592.24. Gain: 9485 − 5592.24 = 3892.76. Day: 702×0.1 + 2×1 = 72.2, with ETERNAL
        // skipped for its NaN close. Previous: 702×7.4 + 2×9 = 5212.8.
        double[] p = d.portfolio();
        assertArrayEquals(new double[] {9485, 5592.24, 3892.76, 72.2, 5212.8}, p, 1e-6);
        // pnlPct is NaN for the holding bought at 0.
        for (Data.Holding h : d.holdings) if (h.tick.equals("ACL")) assertTrue(Double.isNaN(h.pnlPct()));
    }

    @Test public void chartRangesAskTheirInterval() throws Exception {
        // Each range is paired with the interval its request must carry; a file exists only at
        // that exact URL.
        String[][] r = {{"1d", "5m"}, {"5d", "30m"}, {"1mo", "1d"}, {"1y", "1wk"}};
        for (int i = 0; i < 4; i++) Served.put(dir.getRoot(), "query1.finance.yahoo.com/v8/finance/chart/GC%3DF?range=" + r[i][0] + "&interval=" + r[i][1],
            "{chart:{result:[{indicators:{quote:[{close:[" + i + ",null," + (i + 10) + "]}]}}]}}");
        stubs.Outside.serve(dir.getRoot());
        Data d = new Data();
        // history() returns the closes straight away here, without start().
        for (int i = 0; i < 4; i++) assertArrayEquals(new float[] {i, i + 10}, d.history("GC=F", r[i][0]), 0);
        // With no file for silver, the result is null, not an empty array.
        assertNull(d.history("SI=F", "1d"));
    }

    /**
     * Overwrites price and previous close on a quote that bySym already holds; a symbol it lacks
     * throws NullPointerException.
     */
    private static void set(Data d, String sym, double price, double prev) { Data.Quote q = d.bySym.get(sym); q.price = price; q.prev = prev; }

    /** A Data that has read every desk's feeds from the stand-in. */
    private Data loaded() throws Exception {
        stubs.Outside.serve(dir.getRoot());
        Data d = new Data(); d.start();
        // Polls up to 300 times, 50 ms apart, until desks[6] records an update time; stop() then
        // ends the background load before the data is read.
        for (int i = 0; i < 300 && d.desks[6].updated == 0; i++) Thread.sleep(50);
        d.stop();
        return d;
    }
}
