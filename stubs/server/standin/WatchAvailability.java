// Stands in for the vendor's watch-availability cache (watch-availability.php): deep links per title and app, from the catalogue and from launches the app stores.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Exchange;
import standin.StandInServer.Reply;

public final class WatchAvailability {
    /** Title key → package → the item the app stored. */
    private static final Map<String, Map<String, Map<String, Object>>> STORED = new ConcurrentHashMap<>();

    static {
        StandInServer.onReset(STORED::clear);
    }

    private WatchAvailability() {}

    /**
     * POST JSON signed as client "watch-cache". mode "get" (tmdbId, mediaType, title, originalTitle, year, language,
     * packages[]) answers {ok, items:[{packageName, title, subtitle, query, launchIntentUri, intentDataId, extraData}],
     * _meta:{cached}} for the listed packages; any other mode stores the launch the app sends (the same title fields
     * plus "item": WatchAvailabilityClient.toJson) for later gets.
     */
    static Reply handle(Exchange ex) throws Exception {
        Reply denied = Session.verify(ex);
        if (denied != null) return denied;
        Map<String, Object> in = Json.object(ex.text());
        if (in == null) return Reply.json(400, Json.obj("ok", false, "error", "invalid json"));
        Map<String, Object> title = title(in);
        String key = title != null ? title.get("media_type") + ":" + title.get("id")
                : "title:" + String.join(" ", Tmdb.words(Json.str(in, "title"))) + ":" + Json.str(in, "year");
        Map<String, Map<String, Object>> stored = STORED.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        if ("get".equals(in.get("mode"))) {
            Map<?, ?> links = title == null ? Map.of() : (Map<?, ?>) title.get("watch");
            String name = title == null ? Json.str(in, "title") : Tmdb.text(title, "title", Tmdb.lang(Json.str(in, "language")));
            List<Object> items = new ArrayList<>();
            boolean cached = false;
            for (Object p : in.get("packages") instanceof List<?> l ? l : List.of()) {
                Map<String, Object> kept = stored.get(String.valueOf(p));
                cached |= kept != null;
                if (kept != null) items.add(kept);
                else if (links.get(p) != null) items.add(Json.obj("packageName", p, "title", name, "subtitle", "", "query", name,
                        "launchIntentUri", links.get(p) + "#Intent;action=android.intent.action.VIEW;package=" + p + ";end",
                        "intentDataId", "", "extraData", ""));
            }
            return Reply.json(200, Json.obj("ok", true, "items", items, "_meta", Json.obj("cached", cached)));
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> item = in.get("item") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        if (Json.str(item, "packageName").isEmpty() || Json.str(item, "launchIntentUri").isEmpty())
            return Reply.json(400, Json.obj("ok", false, "error", "packageName and launchIntentUri required"));
        stored.put(Json.str(item, "packageName"), item);
        return Reply.json(200, Json.obj("ok", true, "stored", stored.size()));
    }

    /** The catalogue title by tmdbId and mediaType, else by an exact title name and year. */
    private static Map<String, Object> title(Map<String, Object> in) {
        if (!Json.str(in, "tmdbId").isEmpty()) return Tmdb.find(Json.str(in, "mediaType"), Json.str(in, "tmdbId"));
        for (Map<String, Object> t : Tmdb.TITLES) {
            boolean named = Tmdb.names(t).stream().anyMatch(n -> Tmdb.words(n).equals(Tmdb.words(Json.str(in, "title")))
                    || Tmdb.words(n).equals(Tmdb.words(Json.str(in, "originalTitle"))));
            if (named && String.valueOf(t.get("date")).startsWith(Json.str(in, "year"))) return t;
        }
        return null;
    }
}
