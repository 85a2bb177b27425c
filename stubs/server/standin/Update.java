// Stands in for the vendor's update server: version.json announcing a newer version, and the APK file it names (stubs/sampleco-tv-search.apk).
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Exchange;
import standin.StandInServer.Reply;

public final class Update {
    static final String APK = "sampleco-tv-search.apk";
    private static final Set<String> SETTABLE = Set.of("versionCode", "sha256", "apkUrl");
    private static final Map<String, String> SET = new ConcurrentHashMap<>();

    static {
        StandInServer.onReset(SET::clear);
    }

    private Update() {}

    /** GET tzsearch/version.json: 246 / 2.1.34-tvquick, relative apkUrl, apkSha256 (lower-case hex) and apkSize of the file, unless set. */
    static Reply version(Exchange ex) throws IOException, NoSuchAlgorithmException {
        byte[] apk = apk();
        return Reply.json(200, Json.obj("versionCode", Integer.parseInt(SET.getOrDefault("versionCode", "246")),
                "versionName", "2.1.34-tvquick",
                "apkUrl", SET.getOrDefault("apkUrl", "updates/" + APK),
                "apkSha256", SET.getOrDefault("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk))),
                "apkSize", apk.length, "mandatory", false,
                "notes", Json.obj("uk", List.of("Погода для будь-якого міста голосом або текстом", "Швидша перевірка оновлень"),
                        "en", List.of("Weather for any city by voice or text", "Faster update check"))));
    }

    /** GET tzsearch/updates/sampleco-tv-search.apk: the file's bytes. */
    static Reply download(Exchange ex) throws IOException {
        return Reply.of(200, "application/vnd.android.package-archive", apk());
    }

    /**
     * GET _update/set?versionCode=&sha256=&apkUrl= (any of them; apkUrl may be empty): what
     * version.json announces until /_control/reset; answers the resulting version.json.
     */
    static Reply set(Exchange ex) throws IOException, NoSuchAlgorithmException {
        for (String k : ex.query().keySet()) if (!SETTABLE.contains(k)) return Reply.text(400, "unknown parameter " + k + ", settable: " + SETTABLE);
        if (ex.param("versionCode") != null && !ex.param("versionCode").matches("-?\\d{1,9}")) return Reply.text(400, "versionCode must be an integer");
        SET.putAll(ex.query());
        return version(ex);
    }

    private static byte[] apk() throws IOException {
        return Files.readAllBytes(StandIns.stub(APK));
    }
}
