// Stands in for the vendor's announcements service (announcements.php) over stubs/announcements.json.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Exchange;
import standin.StandInServer.Reply;

public final class Announcements {
    /** Whether the vendor has published the file's entries: not until /_announcements/publish?on=1, nor after reset. */
    static volatile boolean published;

    static {
        StandInServer.onReset(() -> published = false);
    }

    private Announcements() {}

    /** GET sampleco.example/_announcements/publish?on=1 (on=0 takes them back). */
    static Reply publish(Exchange ex) {
        published = "1".equals(ex.param("on"));
        return Reply.text(200, "published=" + published);
    }

    /**
     * GET tzsearch/announcements.php?appVersion=&language=: {ok, items:[{id, title, text, url}]}, once published the
     * entries whose "versions" name the app version (an entry without "versions" is for every version), with title
     * and text in the language (uk, ru, else en).
     */
    static Reply list(Exchange ex) throws IOException {
        if (!published) return Reply.json(200, Json.obj("ok", true, "items", List.of()));
        Map<String, Object> data = Json.object(Files.readString(StandIns.stub("announcements.json")));
        String version = ex.param("appVersion") == null ? "" : ex.param("appVersion");
        String lang = Tmdb.lang(ex.param("language"));
        List<Object> items = new ArrayList<>();
        for (Object o : (List<?>) data.get("announcements")) {
            Map<String, Object> a = Json.object(Json.write(o));
            if (a.get("versions") instanceof List<?> versions && !versions.contains(version)) continue;
            items.add(Json.obj("id", a.get("id"), "title", Tmdb.text(a, "title", lang), "text", Tmdb.text(a, "text", lang), "url", a.get("url")));
        }
        return Reply.json(200, Json.obj("ok", true, "items", items));
    }
}
