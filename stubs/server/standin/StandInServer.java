// Stands in for every remote HTTPS service the app calls: one local server that dispatches on host + path.
// Key/trust store re-made from /work/main with:
// keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 7305 -startdate -1d -dname CN=standin -ext SAN=dns:localhost,dns:standin.control,dns:tvsearch.example,dns:tv-search.example,dns:service.example,dns:search.example,dns:sampleco.example,dns:media-proxy.example,dns:brightwave.example,dns:api.themoviedb.org,dns:image.tmdb.org,dns:nominatim.openstreetmap.org,dns:ipwho.is,dns:ipapi.co,dns:geocoding-api.open-meteo.com,dns:api.open-meteo.com,ip:127.0.0.1 -keystore stubs/standin.p12 -storetype PKCS12 -storepass standin -keypass standin
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** One endpoint: computes the reply from the request. */
    @FunctionalInterface
    public interface Route {
        Reply handle(Exchange ex) throws Exception;
    }

    /** The request as a route sees it; host is lower-case without port, query values are decoded (first wins). */
    public record Exchange(String method, String host, String path, Map<String, String> query,
                           Map<String, List<String>> headers, byte[] body) {
        public String text() { return new String(body, StandardCharsets.UTF_8); }
        public String param(String name) { return query.get(name); }
        /** First value of a header, case-insensitive. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }
    }

    /** What a route answers. */
    public record Reply(int status, String type, byte[] body) {
        public static Reply of(int status, String type, byte[] body) { return new Reply(status, type, body); }
        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
        public static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Routes keyed "host/path"; a key ending in "/*" serves every path below that prefix. */
    static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> FORCED = new ConcurrentHashMap<>();
    private static final Map<String, Reply> KEPT = new ConcurrentHashMap<>();
    private static final List<Runnable> RESET_HOOKS = new CopyOnWriteArrayList<>();

    static {
        route("brightwave.example/tzsearch/diagnostics.php", Diagnostics::report);
        route("brightwave.example/tzsearch/usage.php", Diagnostics::usage);
        route("ipapi.co/json/", Weather::ipapi);
        route("ipwho.is/", Weather::ipwho);
        route("nominatim.openstreetmap.org/reverse", Weather::reverse);
        route("nominatim.openstreetmap.org/search", Weather::search);
        route("geocoding-api.open-meteo.com/v1/search", Weather::geocode);
        route("api.open-meteo.com/v1/forecast", Weather::forecast);
        route("sampleco.example/tzsearch/version.json", Update::version);
        route("sampleco.example/tzsearch/updates/" + Update.APK, Update::download);
        route("sampleco.example/_update/set", Update::set);
        route("sampleco.example/tzsearch/announcements.php", Announcements::list);
        route("sampleco.example/_announcements/publish", Announcements::publish);
        route("sampleco.example/tzsearch/license.php", License::activate);
        route("tvsearch.example/search/session.php", Session::session);
        route("tvsearch.example/_session/hold", Session::hold);
        route("media-proxy.example/tzsearch/tmdb-proxy.php", Tmdb::proxy);
        route("image.tmdb.org/t/p/*", Tmdb::image);
        route("sampleco.example/tzsearch/watch-availability.php", WatchAvailability::handle);
        route("tv-search.example/api/ai-search-v24-smart-navigator.php", Ai::handle);
        route("service.example/tvsearch/ai-search-v24-smart-navigator.php", Ai::handle);
        route("search.example/ai-search-v24-smart-navigator.php", Ai::handle);
    }

    private StandInServer() {}

    public static void route(String key, Route r) { ROUTES.put(key, r); }

    /** Registers per-endpoint state clearing, run by /_control/reset. */
    public static void onReset(Runnable hook) { RESET_HOOKS.add(hook); }

    public static void main(String[] args) throws Exception {
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(StandIns.stub("standin.p12").toFile())) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", StandIns.PORT), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.createContext("/", StandInServer::serve);
        server.start();
        StandIns.exitWithParent();
        System.out.println("standin: listening on 127.0.0.1:" + StandIns.PORT + " with " + ROUTES.size() + " routes");
    }

    private static void serve(HttpExchange he) throws IOException {
        long t0 = System.nanoTime();
        Reply reply;
        String host = hostOf(he.getRequestHeaders().getFirst("Host"));
        String path = he.getRequestURI().getPath();
        String rawQuery = he.getRequestURI().getRawQuery();
        try {
            byte[] body;
            try (InputStream in = he.getRequestBody()) { body = in.readAllBytes(); }
            Exchange ex = new Exchange(he.getRequestMethod(), host, path, parseQuery(rawQuery),
                    he.getRequestHeaders(), body);
            reply = path.startsWith("/_control/") ? control(ex) : dispatch(ex);
        } catch (Throwable t) {
            reply = Reply.json(500, Map.of("ok", false, "error", String.valueOf(t)));
            t.printStackTrace();
        }
        if (reply.type() != null) he.getResponseHeaders().set("Content-Type", reply.type());
        boolean empty = reply.body() == null || reply.body().length == 0;
        he.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
        try (OutputStream out = he.getResponseBody()) { if (!empty) out.write(reply.body()); }
        System.out.printf("%s %s %s%s%s -> %d (%d B, %d ms)%n", LocalTime.now().truncatedTo(ChronoUnit.MILLIS), he.getRequestMethod(), host, path,
                rawQuery == null ? "" : "?" + rawQuery, reply.status(),
                reply.body() == null ? 0 : reply.body().length, (System.nanoTime() - t0) / 1_000_000);
    }

    private static Reply dispatch(Exchange ex) throws Exception {
        String key = ex.host() + ex.path();
        String routeKey = ROUTES.containsKey(key) ? key : null;
        for (int i = key.lastIndexOf('/'); routeKey == null && i > 0; i = key.lastIndexOf('/', i - 1))
            if (ROUTES.containsKey(key.substring(0, i) + "/*")) routeKey = key.substring(0, i) + "/*";
        // Keep bodies of requests that carry one, under the concrete key and the matched wildcard key.
        if (!ex.method().equals("GET")) {
            Reply kept = Reply.of(200, ex.header("Content-Type"), ex.body());
            KEPT.put(key, kept);
            if (routeKey != null) KEPT.put(routeKey, kept);
        }
        Integer forced = FORCED.getOrDefault(key, routeKey == null ? null : FORCED.get(routeKey));
        if (forced != null) return Reply.json(forced, Map.of("ok", false, "error", "forced " + forced));
        if (routeKey == null) return Reply.json(404, Map.of("ok", false, "error", "no route " + key));
        return ROUTES.get(routeKey).handle(ex);
    }

    /** /_control/fail?route=host/path&status=N, /_control/last?route=host/path, /_control/reset. */
    private static Reply control(Exchange ex) {
        String route = ex.param("route");
        switch (ex.path()) {
            case "/_control/fail": {
                if (route == null || ex.param("status") == null) return Reply.text(400, "need route and status");
                FORCED.put(route, Integer.parseInt(ex.param("status")));
                return Reply.text(200, "ok");
            }
            case "/_control/last": {
                Reply kept = route == null ? null : KEPT.get(route);
                return kept != null ? kept : Reply.text(404, "nothing received for " + route);
            }
            case "/_control/reset":
                FORCED.clear();
                KEPT.clear();
                RESET_HOOKS.forEach(Runnable::run);
                return Reply.text(200, "ok");
            default:
                return Reply.text(404, "unknown control " + ex.path());
        }
    }

    private static String hostOf(String header) {
        if (header == null || header.isEmpty()) return "localhost";
        String h = header.trim().toLowerCase();
        int colon = h.lastIndexOf(':');
        return colon > h.lastIndexOf(']') ? h.substring(0, colon) : h;
    }

    /** Decodes a=b&c=d (query string or form body); the first value of a name wins. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            m.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
