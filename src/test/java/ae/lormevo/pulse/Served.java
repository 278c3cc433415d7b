/*
 * Writes the canned responses the Pulse tests read into a folder, one file per host and path, then
 * passes that folder to stubs.Outside.serve. all lays down weather, six quotes, a two-story world
 * feed, the second story's page and both pictures; tests also call put directly afterwards to add
 * paths such as chart ranges.
 */
package ae.lormevo.pulse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** What the stand-in serves the Pulse screens in their tests: Dubai's weather, a few quotes, one
    BBC world feed (the WORLD and WAR desks read it) with two stories, their pictures and a page. */
final class Served {

    /**
     * LEAD and NEXT are the feed titles the TV assertions look for; LINK holds a literal & that
     * the feed escapes, so the QR check shows it comes back whole.
     */
    static final String LEAD = "Strikes on Gaza as truce talks stall", NEXT = "Dubai opens a new metro line",
        LINK = "https://feeds.bbci.co.uk/news/a1?at=1&src=rss";

    static void all(File root) throws Exception {
        put(root, "api.open-meteo.com/v1/forecast", "{current:{temperature_2m:31.4,weather_code:0},daily:{sunset:['2026-01-01T18:05']}}");
        // A change is price against chartPreviousClose: gold 2400 vs 2380 gives +0.84%, bitcoin
        // 65000 vs 66000 gives -1.5%; silver carries only previousClose.
        put(root, "query1.finance.yahoo.com/v7/finance/spark", "{spark:{result:["
            + "{symbol:'GC=F',response:[{meta:{regularMarketPrice:2400,chartPreviousClose:2380},indicators:{quote:[{close:[2380,null,2400]}]}}]},"
            + "{symbol:'SI=F',response:[{meta:{regularMarketPrice:30,previousClose:29}}]},"
            + "{symbol:'AEDINR=X',response:[{meta:{regularMarketPrice:23.1,chartPreviousClose:23}}]},"
            + "{symbol:'BTC-USD',response:[{meta:{regularMarketPrice:65000,chartPreviousClose:66000}}]},"
            + "{symbol:'^GSPC',response:[{meta:{regularMarketPrice:5200,chartPreviousClose:5150}}]},"
            + "{symbol:'IDEA.NS',response:[{meta:{regularMarketPrice:7.5,chartPreviousClose:7.4}}]}]}}");
        // Only the first item has a description and an enclosure picture, so the second story's
        // picture can only come from its page.
        put(root, "feeds.bbci.co.uk/news/world/rss.xml", "<rss><channel>"
            + "<item><title>" + LEAD + "</title><link>" + LINK.replace("&", "&amp;") + "</link>"
            + "<description>Talks in Cairo went on late.</description><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url='https://ichef.bbci.co.uk/a1.png' type='image/png'/></item>"
            + "<item><title>" + NEXT + "</title><link>https://feeds.bbci.co.uk/news/a2</link>"
            + "<pubDate>Mon, 01 Jan 2024 09:00:00 GMT</pubDate></item></channel></rss>");
        put(root, "feeds.bbci.co.uk/news/a2", "<meta property='og:image' content='https://ichef.bbci.co.uk/a2.png'>");
        // An empty body just creates the file, which ImageIO overwrites with a black PNG; the
        // sizes differ (400x200, 300x200) so frames can tell the pictures apart.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", put(root, "ichef.bbci.co.uk/a1.png", ""));
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", put(root, "ichef.bbci.co.uk/a2.png", ""));
        stubs.Outside.serve(root);
    }

    /**
     * The path may hold '?' and '&', which become part of the file name; the written File is
     * returned so an image can be written over it.
     */
    static File put(File root, String path, String body) throws Exception {
        File f = new File(root, path); f.getParentFile().mkdirs();
        return Files.write(f.toPath(), body.getBytes("UTF-8")).toFile();
    }
}
