// Stands in for the remote services being reachable: launches the stand-in server and talks to it over HTTPS.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class StandIns {
    /** A reply with status >= 400 from get/post/control. */
    public static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;
        public final String body;

        HttpError(int status, String body) {
            super("HTTP " + status + ": " + body);
            this.status = status;
            this.body = body;
        }
    }

    private StandIns() {}

    public static int port() { return Integer.getInteger("standin.port", 443); }

    /** Starts the server in its own JVM unless something already listens on 127.0.0.1:port. */
    public static synchronized void ensureServer() {
        if (listening()) return;
        try {
            // The class file's folder root: Robolectric's sandbox loader gives the classes no code source.
            Path classes = Path.of(StandInServer.class.getResource("StandInServer.class").toURI()).getParent().getParent();
            Path log = Path.of("target", "standin-server.log").toAbsolutePath();
            Files.createDirectories(log.getParent());
            List<String> cmd = List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", classes.toString(), "-Dstandin.dir=" + stubsDir(classes), "-Dstandin.port=" + port(),
                    "-Dstandin.parent=" + ProcessHandle.current().pid(), "standin.StandInServer");
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start();
            // Stop it with this JVM and wait, so a JVM started right after finds the port free.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                p.destroy();
                try { p.waitFor(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }));
            for (long end = System.currentTimeMillis() + 20_000; !listening(); Thread.sleep(100)) {
                // A dead child with the port still closed means it could not start; see the log.
                if (System.currentTimeMillis() > end || (!p.isAlive() && !listening())) {
                    p.destroy();
                    throw new IllegalStateException("stand-in server did not start on port " + port() + ", see " + log);
                }
            }
        } catch (IOException | InterruptedException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot start stand-in server", e);
        }
    }

    /** GET https://standin.control/_control/<pathAndQuery>, e.g. control("reset") or control("last?route=h/p"). */
    public static String control(String pathAndQuery) {
        String p = pathAndQuery.replaceFirst("^/?(_control/)?", "");
        return get("https://standin.control" + (port() == 443 ? "" : ":" + port()) + "/_control/" + p);
    }

    public static String get(String url) { return call("GET", url, null); }

    /** POSTs body as application/json. */
    public static String post(String url, String body) { return call("POST", url, body); }

    private static String call(String method, String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(30_000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (in != null) in.close();
            if (status >= 400) throw new HttpError(status, text);
            return text;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port()), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Property standin.dir, else ./stubs, else the nearest stubs/ above the compiled classes. */
    private static Path stubsDir(Path classes) {
        String prop = System.getProperty("standin.dir");
        if (prop != null) return Path.of(prop).toAbsolutePath();
        if (Files.exists(Path.of("stubs/standin.p12"))) return Path.of("stubs").toAbsolutePath();
        for (Path d = classes.toAbsolutePath(); d != null; d = d.getParent())
            if (Files.exists(d.resolve("stubs/standin.p12"))) return d.resolve("stubs");
        return Path.of("stubs").toAbsolutePath();
    }
}
