// Stands in for a NAS on the home network: runs Debian's smbd (and samba-dcerpcd for share listing) on 127.0.0.1:445 with stubs/samba/smb.conf over stubs/media.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public final class Samba {
    /** Share "films" (stubs/media/films) is open to guests; share "family" (stubs/media/family) needs USER/PASSWORD. */
    public static final String USER = "mediauser";
    public static final String PASSWORD = "media-pass";
    /** The port jcifs-ng uses when the smb:// URL names none. */
    public static final int PORT = 445;
    private static final String DCERPCD = "/usr/libexec/samba/samba-dcerpcd";

    private Samba() {}

    /**
     * Starts smbd unless something already listens on 127.0.0.1:445: writes target/samba/smb.conf, gives the
     * samba account of USER (mapped to the unix user root by stubs/samba/users.map) PASSWORD, and stops both
     * daemons when this JVM exits. Needs root and Debian's samba package.
     */
    public static synchronized void ensureSmbd() {
        if (StandIns.listening(PORT)) return;
        try {
            Path run = Path.of("target", "samba").toAbsolutePath();
            Path stubs = Path.of(System.getProperty("standin.dir", "stubs")).toAbsolutePath();
            // Fresh state each start: a new account database, and no sockets left by an earlier run.
            if (Files.exists(run)) try (Stream<Path> old = Files.walk(run)) {
                for (Path f : old.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
            }
            for (String d : List.of("private", "lock", "state", "cache", "run", "ncalrpc")) Files.createDirectories(run.resolve(d));
            Path conf = run.resolve("smb.conf");
            Files.writeString(conf, Files.readString(stubs.resolve("samba/smb.conf"))
                    .replace("@RUN@", run.toString()).replace("@STUBS@", stubs.toString()));
            Process pdbedit = new ProcessBuilder("/usr/bin/pdbedit", "-s", conf.toString(), "-a", "-u", "root", "-t")
                    .redirectErrorStream(true).redirectOutput(run.resolve("pdbedit.log").toFile()).start();
            try (OutputStream in = pdbedit.getOutputStream()) {
                in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
            }
            if (!pdbedit.waitFor(30, TimeUnit.SECONDS) || pdbedit.exitValue() != 0)
                throw new IllegalStateException("pdbedit failed, see " + run.resolve("pdbedit.log"));
            // Without --no-process-group: a Samba daemon ending signals its whole process group. Each one ends on
            // EOF on its stdin, a pipe from this JVM, so it also stops when this JVM is killed.
            Process dcerpcd = start(run.resolve("dcerpcd.log"), DCERPCD, "--foreground", "--libexec-rpcds", "--debug-stdout", "-s", conf.toString());
            Process smbd = start(run.resolve("smbd.log"), "/usr/sbin/smbd", "--foreground", "--debug-stdout", "-s", conf.toString());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                for (Process p : List.of(smbd, dcerpcd)) {
                    p.destroy();
                    try { p.waitFor(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
                }
            }));
            // Ready once smbd accepts and samba-dcerpcd offers the share-listing pipe.
            for (long end = System.currentTimeMillis() + 20_000; !StandIns.listening(PORT) || !Files.exists(run.resolve("ncalrpc/np/srvsvc")); Thread.sleep(100)) {
                if (System.currentTimeMillis() > end || !smbd.isAlive() || !dcerpcd.isAlive()) {
                    smbd.destroy();
                    dcerpcd.destroy();
                    throw new IllegalStateException("smbd did not start on 127.0.0.1:" + PORT + ", see " + run);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start smbd (apt-get install samba)", e);
        }
    }

    private static Process start(Path log, String... cmd) throws IOException {
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start();
    }
}
