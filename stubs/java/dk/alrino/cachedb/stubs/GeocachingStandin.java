// Stand-in for the geocaching service's cache lookup that "add cache" calls (the service's sign-in is not rebuilt):
// GET https://api.groundspeak.com/v1/geocaches/<code> answers with stubs/data/geocaches/<code>.json, the fields that
// GsakWriter.importCache reads, and a session cookie; an unknown code gets 404. Served by MapServerStandin.
package dk.alrino.cachedb.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

final class GeocachingStandin {
    static final String PATH = "/v1/geocaches/";

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String code = ex.getRequestURI().getPath().substring(PATH.length());
            File file = new File("stubs/data/geocaches", code + ".json");
            if (!code.matches("GC[0-9A-Z]+") || !file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Set-Cookie", "gspkauth=standin-session; Path=/; Secure; HttpOnly");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        }
    }

    private GeocachingStandin() {}
}
