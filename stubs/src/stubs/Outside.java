/*
 * Serves the app's outside HTTPS calls from files under a data folder, with one server per JVM
 * that later serve() calls only repoint.
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** A local stand-in for the outside servers the app calls, serving the data it is given.
    GET https://HOST/PATH?QUERY answers with the file DATA/HOST/PATH?QUERY (query as sent, still encoded),
    else DATA/HOST/PATH, else 404; a PATH ending in "/" names the file "index" in that folder.
    Two answers are computed as the real service does: api.qrserver.com/v1/create-qr-code/ draws the QR,
    and a stream asked with Icy-MetaData: 1 whose file has a sibling FILE.icy ("Artist - Title")
    comes back with that title interleaved every META bytes. */
public class Outside {

    /** Audio bytes between ICY metadata blocks (fewer when the stream file is shorter). */
    static final int META = 1024;

    /** System property holding the data folder: each Robolectric sandbox loads this class anew, and
        all of them must find and repoint the one server of the JVM. */
    static final String DATA = "stubs.Outside.data";

    /** Starts the server once per JVM on port 443 of the address the hosts file gives; later calls
        only point it at another data folder. The key store is the test JVM's trust store. */
    public static void serve(File data) {
        synchronized (System.getProperties()) {
            if (System.getProperty(DATA) == null) start();
            System.setProperty(DATA, data.getPath());
        }
    }

    static void start() {
        try {
            char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), pw), pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address()), 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "outside"); t.setDaemon(true); return t; }));
            s.createContext("/", Outside::answer);
            // The dispatcher thread takes its daemon flag from the thread that starts it.
            Thread t = new Thread(s::start); t.setDaemon(true); t.start(); t.join();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public static void main(String[] a) throws InterruptedException {
        serve(new File(a[0]));
        Thread.currentThread().join();
    }

    /** The address on the first line of the hosts file that isn't a comment; 127.0.0.1 without one. */
    static String address() throws Exception {
        String f = System.getProperty("jdk.net.hosts.file");
        if (f != null) for (String l : Files.readAllLines(new File(f).toPath())) {
            l = l.trim();
            if (l.length() > 0 && !l.startsWith("#")) return l.split("\\s+")[0];
        }
        return "127.0.0.1";
    }

    static void answer(HttpExchange x) {
        try {
            String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = x.getRequestURI().getRawPath(), q = x.getRequestURI().getRawQuery();
            if (host.equals("api.qrserver.com") && path.equals("/v1/create-qr-code/")) { send(x, "image/png", qr(params(q))); return; }
            if (path.endsWith("/")) path += "index";
            File data = new File(System.getProperty(DATA)), f = new File(data, host + path + (q == null ? "" : "?" + q));
            if (q == null || !f.isFile()) f = new File(data, host + path);
            if (!f.isFile()) { x.sendResponseHeaders(404, -1); return; }
            byte[] b = Files.readAllBytes(f.toPath());
            File icy = new File(f.getPath() + ".icy");
            if ("1".equals(x.getRequestHeaders().getFirst("Icy-MetaData")) && icy.isFile()) {
                int n = Math.max(1, Math.min(META, b.length));
                x.getResponseHeaders().set("icy-metaint", String.valueOf(n));
                b = icy(b, n, new String(Files.readAllBytes(icy.toPath()), StandardCharsets.UTF_8).trim());
            }
            send(x, type(path), b);
        } catch (Exception e) { e.printStackTrace(); } finally { x.close(); }
    }

    static void send(HttpExchange x, String type, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    /** The stream with one block after every n bytes: a length byte L, then L*16 bytes holding
        StreamTitle='title'; padded with zeros. */
    static byte[] icy(byte[] b, int n, String title) {
        byte[] t = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int len = (t.length + 15) / 16;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + n <= b.length; i += n) {
            out.write(b, i, n);
            out.write(len); out.write(t, 0, t.length); out.write(new byte[len * 16 - t.length], 0, len * 16 - t.length);
        }
        out.write(b, b.length - b.length % n, b.length % n);
        return out.toByteArray();
    }

    /** qrserver's create-qr-code: data at size WxH in color on bgcolor (hex RRGGBB or r-g-b); no
        quiet zone, as the app asks margin=0. */
    static byte[] qr(Map<String, String> p) throws Exception {
        String[] wh = p.getOrDefault("size", "200x200").split("x");
        // Only size, color, bgcolor and data are read, and the reply is always PNG. The real
        // create-qr-code service also takes format (svg, jpg and others), ecc and qzone, which
        // this stub ignores.
        BitMatrix m = new QRCodeWriter().encode(p.get("data"), BarcodeFormat.QR_CODE, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]),
            Map.of(EncodeHintType.MARGIN, 0, EncodeHintType.CHARACTER_SET, "UTF-8"));
        int fg = rgb(p.getOrDefault("color", "000000")), bg = rgb(p.getOrDefault("bgcolor", "FFFFFF"));
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? fg : bg);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static int rgb(String s) {
        if (!s.contains("-")) return Integer.parseInt(s, 16);
        String[] c = s.split("-");
        return Integer.parseInt(c[0]) << 16 | Integer.parseInt(c[1]) << 8 | Integer.parseInt(c[2]);
    }

    static Map<String, String> params(String q) {
        Map<String, String> p = new HashMap<>();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    static String type(String name) {
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase()) {
            case "json": return "application/json";
            case "xml": case "rss": return "application/xml";
            case "html": return "text/html";
            case "csv": return "text/csv";
            case "m3u": case "m3u8": return "audio/x-mpegurl";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "svg": return "image/svg+xml";
            case "mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }
}
