// Stands in for the remote services being reachable: launches the stand-in server and talks to it over HTTPS.
package standin;

import java.io.IOException;
import java.io.InputStream;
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
    /** A reply with status >= 400 from get/control. */
    public static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        HttpError(int status, String body) {
            super("HTTP " + status + ": " + body);
        }
    }

    /** The port of HTTPS, which the app's URLs name by leaving it out. */
    public static final int PORT = 443;

    private StandIns() {}

    /** Starts the server in its own JVM unless something already listens on 127.0.0.1:443. */
    public static void ensureServer() {
        launch(StandInServer.class, PORT, "standin-server.log");
    }

    /**
     * Starts main's class in its own JVM unless something already listens on 127.0.0.1:port, with the
     * stubs folder (standin.dir) and this JVM's pid (standin.parent); logs to target/log, stops it with
     * this JVM, and waits until it listens.
     */
    static synchronized void launch(Class<?> main, int port, String log) {
        if (listening(port)) return;
        try {
            // The class file's folder root: Robolectric's sandbox loader gives the classes no code source.
            Path classes = Path.of(main.getResource(main.getSimpleName() + ".class").toURI()).getParent().getParent();
            Path logFile = Path.of("target", log).toAbsolutePath();
            Files.createDirectories(logFile.getParent());
            List<String> cmd = List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", classes.toString(), "-Dstandin.dir=" + stubsDir(classes),
                    "-Dstandin.parent=" + ProcessHandle.current().pid(), main.getName());
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile())).start();
            // Stop it with this JVM and wait, so a JVM started right after finds the port free.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                p.destroy();
                try { p.waitFor(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }));
            for (long end = System.currentTimeMillis() + 20_000; !listening(port); Thread.sleep(100)) {
                // A dead child with the port still closed means it could not start; see the log.
                if (System.currentTimeMillis() > end || (!p.isAlive() && !listening(port))) {
                    p.destroy();
                    throw new IllegalStateException(main.getSimpleName() + " did not start on port " + port + ", see " + logFile);
                }
            }
        } catch (IOException | InterruptedException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot start " + main.getSimpleName(), e);
        }
    }

    /** In a launched stand-in: exits with the JVM that launched it, even if that one dies without running its shutdown hooks. */
    static void exitWithParent() {
        String parent = System.getProperty("standin.parent");
        if (parent != null) ProcessHandle.of(Long.parseLong(parent))
                .ifPresentOrElse(h -> h.onExit().thenRun(() -> System.exit(0)), () -> System.exit(0));
    }

    /** GET https://standin.control/_control/<pathAndQuery>, e.g. control("reset") or control("last?route=h/p"). */
    public static String control(String pathAndQuery) {
        return get("https://standin.control/_control/" + pathAndQuery);
    }

    public static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(30_000);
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

    static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** In a launched stand-in: a file of the stubs folder the launcher named (standin.dir). */
    static Path stub(String name) { return Path.of(System.getProperty("standin.dir", "stubs"), name); }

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
