// Stand-in for the map server https://download.mapsforge.org/maps/v5/ (Apache directory listings, .map files), the
// news file https://notices.example/cachedb/push.txt and GeocachingStandin's cache lookup: an HTTPS server on
// 127.0.0.1:443. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts it through
// -Djavax.net.ssl.trustStore=target/standin/standin.p12.
package dk.alrino.cachedb.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MapServerStandin {
    public static final String MAPS = "/maps/v5/";
    public static final String NEWS = "/cachedb/push.txt";
    private static final char[] PASS = "changeit".toCharArray();
    private static final DateTimeFormatter LISTING_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private final File maps;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "map-server-standin");
        t.setDaemon(true);
        return t;
    });
    private volatile String news;

    private MapServerStandin(File maps, HttpsServer server) {
        this.maps = maps;
        this.server = server;
    }

    /**
     * Serves mapsDir as /maps/v5/ and stubs/data/push.txt as the news file until {@link #stop()}. Key store: the
     * javax.net.ssl.trustStore file (the same PKCS12 holds the key pair), else target/standin/standin.p12.
     */
    public static MapServerStandin start(File mapsDir) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/standin/standin.p12"))) {
                ks.load(in, PASS);
            }
            // Robolectric puts Conscrypt first; a SunJSSE server then fails its handshakes (STANDIN-NOTES §1 pitfall 1).
            String provider = Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE";
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", provider);
            kmf.init(ks, PASS);
            SSLContext ctx = SSLContext.getInstance("TLS", provider);
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ctx));
            MapServerStandin standin = new MapServerStandin(mapsDir, server);
            server.setExecutor(standin.executor);
            server.createContext("/", standin::handle);
            server.createContext(GeocachingStandin.PATH, GeocachingStandin::handle);
            server.start();
            return standin;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Serves text as the news file instead of stubs/data/push.txt; null goes back to the file. */
    public void news(String text) {
        news = text;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Writes the sample tree below root with {@link MapFileWriter}: europe/denmark.map, europe/germany/bayern.map,
     * europe/germany/berlin.map and north-america/mexico.map, with fixed modification times.
     */
    public static void populate(File root) throws IOException {
        map(root, "europe/denmark.map", 54.5, 8.0, 57.8, 12.7, "2024-04-20T10:10:00Z");
        map(root, "europe/germany/bayern.map", 47.27, 8.97, 50.56, 13.84, "2024-04-21T03:15:00Z");
        map(root, "europe/germany/berlin.map", 52.33, 13.08, 52.68, 13.77, "2024-04-21T02:58:00Z");
        map(root, "north-america/mexico.map", 14.5, -118.4, 32.7, -86.7, "2024-04-22T06:40:00Z");
        // Folders last, since writing a file changes its folder's time.
        new File(root, "europe/germany").setLastModified(Instant.parse("2024-04-25T08:30:00Z").toEpochMilli());
        new File(root, "europe").setLastModified(Instant.parse("2024-04-25T08:37:00Z").toEpochMilli());
        new File(root, "north-america").setLastModified(Instant.parse("2024-04-25T08:40:00Z").toEpochMilli());
    }

    private static void map(File root, String path, double minLat, double minLon, double maxLat, double maxLon, String date) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        MapFileWriter.write(file, minLat, minLon, maxLat, maxLon, Instant.parse(date).toEpochMilli());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            if (host.equals("notices.example") && path.equals(NEWS)) {
                String text = news;
                File file = new File("stubs/data/push.txt");
                if (text == null && !file.isFile()) send(ex, 404, "text/plain", new byte[0], 0);
                else send(ex, 200, "text/plain; charset=utf-8", text != null ? text.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file.toPath()), 0);
                return;
            }
            File file = host.equals("download.mapsforge.org") && path.startsWith(MAPS) ? new File(maps, path.substring(MAPS.length())) : null;
            // A directory requested without its trailing slash falls through to the 404 branch
            // here, while Apache with its default DirectorySlash setting answers with a redirect
            // to the slash-terminated URL.
            if (file != null && file.isDirectory() && path.endsWith("/")) {
                send(ex, 200, "text/html;charset=UTF-8", listing(path, file).getBytes(StandardCharsets.UTF_8), 0);
            } else if (file != null && file.isFile()) {
                ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
                // Any Range header is ignored and the whole file is always sent with status 200,
                // unlike Apache, which answers a satisfiable byte range with 206 and only that
                // part.
                send(ex, 200, "application/octet-stream", null, file.length());
                if (!ex.getRequestMethod().equals("HEAD")) {
                    try (OutputStream out = ex.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
            } else {
                send(ex, 404, "text/html", "<html><body><h1>Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8), 0);
            }
        } finally {
            ex.close();
        }
    }

    // A body of null sends only the headers with the given length; HEAD never gets a body.
    private static void send(HttpExchange ex, int status, String type, byte[] body, long length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        long size = body != null ? body.length : length;
        if (ex.getRequestMethod().equals("HEAD")) {
            // The JDK server drops a Content-Length given for HEAD; set by hand (STANDIN-NOTES §1 pitfall 6).
            ex.getResponseHeaders().set("Content-Length", Long.toString(size));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, size == 0 ? -1 : size);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Apache httpd mod_autoindex, FancyIndexing HTMLTable, sorted by name. */
    private static String listing(String path, File dir) {
        String title = path.substring(0, path.length() - 1);
        String parent = title.substring(0, title.lastIndexOf('/') + 1);
        StringBuilder html = new StringBuilder("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">\n<html>\n <head>\n  <title>Index of ")
                .append(title).append("</title>\n </head>\n <body>\n<h1>Index of ").append(title).append("</h1>\n  <table>\n")
                .append("   <tr><th valign=\"top\"><img src=\"/icons/blank.gif\" alt=\"[ICO]\"></th><th><a href=\"?C=N;O=D\">Name</a></th>")
                .append("<th><a href=\"?C=M;O=A\">Last modified</a></th><th><a href=\"?C=S;O=A\">Size</a></th>")
                .append("<th><a href=\"?C=D;O=A\">Description</a></th></tr>\n   <tr><th colspan=\"5\"><hr></th></tr>\n")
                .append("<tr><td valign=\"top\"><img src=\"/icons/back.gif\" alt=\"[PARENTDIR]\"></td><td><a href=\"").append(parent)
                .append("\">Parent Directory</a></td><td>&nbsp;</td><td align=\"right\">  - </td><td>&nbsp;</td></tr>\n");
        File[] files = dir.listFiles();
        // The order is always by name ascending, because the C= and O= query arguments in the
        // column header links are never read, whereas mod_autoindex re-sorts the listing by them.
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName() + (f.isDirectory() ? "/" : "");
            html.append("<tr><td valign=\"top\"><img src=\"/icons/").append(f.isDirectory() ? "folder.gif\" alt=\"[DIR]\"" : "unknown.gif\" alt=\"[   ]\"")
                    .append("></td><td><a href=\"").append(name).append("\">").append(name).append("</a></td><td align=\"right\">")
                    .append(LISTING_DATE.format(Instant.ofEpochMilli(f.lastModified()))).append("  </td><td align=\"right\">")
                    .append(f.isDirectory() ? "  - " : size(f.length())).append("</td><td>&nbsp;</td></tr>\n");
        }
        return html.append("   <tr><th colspan=\"5\"><hr></th></tr>\n</table>\n</body></html>\n").toString();
    }

    /** Size as Apache prints it (apr_strfsize): "980 ", "1.2K", " 12K", "212M". */
    static String size(long size) {
        if (size < 973) return String.format(Locale.ROOT, "%3d ", size);
        String units = "KMGTPE";
        for (int unit = 0; ; unit++) {
            long remain = size & 1023;
            size >>= 10;
            if (size >= 973) continue;
            if (size < 9 || (size == 9 && remain < 973)) {
                remain = (remain * 5 + 256) / 512;
                if (remain >= 10) { size++; remain = 0; }
                return size + "." + remain + units.charAt(unit);
            }
            if (remain >= 512) size++;
            return String.format(Locale.ROOT, "%3d%c", size, units.charAt(unit));
        }
    }
}
