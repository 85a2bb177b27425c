// Stands in for the vendor's TMDB proxy (tmdb-proxy.php) over stubs/catalogue.json, and for image.tmdb.org's posters (one placeholder PNG).
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import standin.StandInServer.Exchange;
import standin.StandInServer.Reply;

public final class Tmdb {
    static final Map<String, Object> DATA = Json.object(new String(file("catalogue.json"), java.nio.charset.StandardCharsets.UTF_8));
    @SuppressWarnings("unchecked")
    static final List<Map<String, Object>> TITLES = (List<Map<String, Object>>) DATA.get("titles");
    private static final byte[] POSTER = file("poster.png");
    private static final int PAGE = 20;
    /** Words a title search passes over: articles, prepositions and the type words the app leaves in queries. */
    static final Set<String> IGNORED = Set.copyOf(words("the a an of and or in on to for with about по про на в у і й и та з із с со до "
            + "film films movie movies series show фільм фільми фильм фильмы серіал серіали сериал сериалы мультфільм мультфильм мультик мультики"));

    private Tmdb() {}

    /** POST JSON {"url":"https://api.themoviedb.org/3/...", device fields}, signed as client "tmdb": answers TMDB's JSON for the URL. */
    static Reply proxy(Exchange ex) throws Exception {
        Reply denied = Session.verify(ex);
        if (denied != null) return denied;
        Map<String, Object> in = Json.object(ex.text());
        String url = in == null ? "" : String.valueOf(in.get("url"));
        if (!url.startsWith("https://api.themoviedb.org/3/")) return Reply.json(400, Json.obj("ok", false, "error", "url must be a TMDB API URL"));
        URI uri;
        try { uri = URI.create(url); } catch (IllegalArgumentException e) { return Reply.json(400, Json.obj("ok", false, "error", "bad url")); }
        return api(uri.getPath().substring("/3/".length()), StandInServer.parseQuery(uri.getRawQuery()));
    }

    /** Every poster and backdrop size and path. */
    static Reply image(Exchange ex) { return Reply.of(200, "image/png", POSTER); }

    static Reply api(String path, Map<String, String> q) {
        String lang = lang(q.get("language"));
        int page = Math.max(1, (int) number(q.get("page"), 1));
        String[] p = path.split("/");
        if (path.equals("search/multi")) {
            // search/multi here gives only catalogue titles, matched by the word-prefix rule of
            // titleMatches and ordered by popularity, whereas TMDB's multi search also returns
            // people.
            return page(TITLES.stream().filter(t -> titleMatches(t, q.get("query"))).sorted(sort(null)).toList(),
                    page, t -> summary(t, lang, true));
        }
        if (path.equals("search/keyword")) {
            List<String> want = words(q.get("query"));
            List<Map.Entry<String, Object>> found = keywords().entrySet().stream()
                    .filter(k -> !want.isEmpty() && ((Map<?, ?>) k.getValue()).values().stream().anyMatch(n -> allMatch(want, words((String) n))))
                    .toList();
            return page(found, page, k -> Json.obj("id", Long.parseLong(k.getKey()), "name", ((Map<?, ?>) k.getValue()).get("en")));
        }
        if (p.length == 2 && p[0].equals("discover") && (p[1].equals("movie") || p[1].equals("tv"))) {
            return page(TITLES.stream().filter(t -> p[1].equals(t.get("media_type")) && discoverAllows(t, q))
                    .sorted(sort(q.get("sort_by"))).toList(), page, t -> summary(t, lang, false));
        }
        Map<String, Object> t = p.length >= 2 && (p[0].equals("movie") || p[0].equals("tv")) ? find(p[0], p[1]) : null;
        if (t != null && p.length == 2) return Reply.json(200, details(t, lang, String.valueOf(q.get("append_to_response"))));
        if (t != null && p.length == 3 && (p[2].equals("similar") || p[2].equals("recommendations"))) {
            return page(related(t, p[2]), page, r -> summary(r, lang, p[2].equals("recommendations")));
        }
        return Reply.json(404, Json.obj("success", false, "status_code", 34,
                "status_message", "The resource you requested could not be found."));
    }

    /** A search/discover/related list item: TMDB's movie or tv summary shape. */
    static Map<String, Object> summary(Map<String, Object> t, String lang, boolean withMediaType) {
        boolean tv = "tv".equals(t.get("media_type"));
        Map<String, Object> m = Json.obj("adult", false, "backdrop_path", t.get("backdrop_path"), "genre_ids", t.get("genre_ids"), "id", t.get("id"),
                "original_language", t.get("original_language"), tv ? "original_name" : "original_title", t.get("original_title"),
                "overview", text(t, "overview", lang), "popularity", t.get("popularity"), "poster_path", t.get("poster_path"),
                tv ? "first_air_date" : "release_date", t.get("date"), tv ? "name" : "title", text(t, "title", lang),
                "vote_average", t.get("vote_average"), "vote_count", t.get("vote_count"));
        if (withMediaType) m.put("media_type", t.get("media_type"));
        return m;
    }

    /** movie/{id} or tv/{id}, with the parts append_to_response names. */
    static Map<String, Object> details(Map<String, Object> t, String lang, String append) {
        boolean tv = "tv".equals(t.get("media_type"));
        Map<String, Object> m = summary(t, lang, false);
        m.remove("genre_ids");
        List<Object> genres = new ArrayList<>();
        for (Object g : (List<?>) t.get("genre_ids")) genres.add(Json.obj("id", g, "name", genreName(g, lang)));
        List<Object> countries = new ArrayList<>();
        for (Object c : (List<?>) t.get("countries")) countries.add(Json.obj("name", c));
        // homepage and tagline are always empty strings and production_companies always an empty
        // list, where TMDB gives the title's real values.
        m.putAll(Json.obj("genres", genres, "homepage", "", "production_companies", List.of(), "production_countries", countries,
                "status", t.get("status"), "tagline", ""));
        if (tv) {
            List<Object> creators = new ArrayList<>();
            for (Object c : (List<?>) t.get("created_by")) creators.add(Json.obj("name", c));
            m.putAll(Json.obj("created_by", creators, "number_of_seasons", t.get("seasons"), "number_of_episodes", t.get("episodes"),
                    "episode_run_time", t.get("episode_run_time")));
        } else {
            m.put("runtime", t.get("runtime"));
        }
        List<String> parts = List.of(append.split(","));
        if (parts.contains("credits")) {
            List<Object> cast = new ArrayList<>(), crew = new ArrayList<>();
            for (Object c : (List<?>) t.get("cast")) {
                Map<?, ?> a = (Map<?, ?>) c;
                cast.add(Json.obj("name", a.get("name"), "character", a.get("character"), "order", cast.size()));
            }
            for (Object c : tv ? List.of() : (List<?>) t.get("crew")) {
                Map<?, ?> a = (Map<?, ?>) c;
                // The crew department comes from the job alone, Directing for Director and Writing
                // for any other job, and TV titles get no crew at all.
                crew.add(Json.obj("name", a.get("name"), "job", a.get("job"), "department", "Director".equals(a.get("job")) ? "Directing" : "Writing"));
            }
            m.put("credits", Json.obj("cast", cast, "crew", crew));
        }
        if (parts.contains("videos")) {
            // videos always holds exactly one YouTube trailer built from the catalogue's trailer
            // key, even when the title has no such key.
            m.put("videos", Json.obj("results", List.of(Json.obj("site", "YouTube", "key", t.get("trailer"), "type", "Trailer",
                    "name", text(t, "title", "en") + " Trailer"))));
        }
        if (parts.contains("images")) {
            m.put("images", Json.obj("backdrops", List.of(Json.obj("file_path", t.get("backdrop_path"))),
                    "posters", List.of(Json.obj("file_path", t.get("poster_path")))));
        }
        if (parts.contains("reviews")) {
            List<Object> reviews = t.get("review") == null ? List.of() : List.of(t.get("review"));
            m.put("reviews", Json.obj("page", 1, "results", reviews, "total_pages", 1, "total_results", reviews.size()));
        }
        return m;
    }

    private static boolean discoverAllows(Map<String, Object> t, Map<String, String> q) {
        String date = String.valueOf(t.get("date"));
        for (Map.Entry<String, String> e : q.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (v.isEmpty()) continue;
            boolean ok = switch (k) {
                case "primary_release_date.gte", "first_air_date.gte" -> date.compareTo(v) >= 0;
                case "primary_release_date.lte", "first_air_date.lte" -> date.compareTo(v) <= 0;
                case "with_genres" -> idsMatch((List<?>) t.get("genre_ids"), v);
                case "with_keywords" -> idsMatch((List<?>) t.get("keyword_ids"), v);
                case "vote_count.gte" -> number(t.get("vote_count"), 0) >= number(v, 0);
                // Discover parameters other than these date, genre, keyword and vote-count filters
                // are accepted and ignored, where TMDB applies them.
                default -> true;
            };
            if (!ok) return false;
        }
        return true;
    }

    /** TMDB's list filter: "a,b" needs every id, "a|b" any of them, "a|b,c" c and a or b. */
    private static boolean idsMatch(List<?> have, String ids) {
        for (String group : ids.split(",")) {
            if (group.isBlank()) continue;
            boolean in = false;
            for (String id : group.split("\\|")) in |= !id.isBlank() && have.contains(Long.parseLong(id.trim()));
            if (!in) return false;
        }
        return true;
    }

    /** Highest first: sort_by popularity.desc (the app's, and the default), or vote_average.desc (Ai's advisor). */
    static Comparator<Map<String, Object>> sort(String sortBy) {
        String field = sortBy == null ? "popularity" : sortBy.replaceFirst("\\.desc$", "");
        Comparator<Map<String, Object>> c = switch (field) {
            case "vote_average" -> Comparator.comparingDouble(t -> number(t.get(field), 0));
            default -> Comparator.comparingDouble(t -> number(t.get("popularity"), 0));
        };
        return c.reversed();
    }

    private static <T> Reply page(List<T> all, int page, Function<T, Object> shape) {
        int from = Math.min(all.size(), (page - 1) * PAGE);
        List<Object> results = new ArrayList<>();
        for (T t : all.subList(from, Math.min(all.size(), from + PAGE))) results.add(shape.apply(t));
        return Reply.json(200, Json.obj("page", page, "results", results, "total_pages", (all.size() + PAGE - 1) / PAGE,
                "total_results", all.size()));
    }

    // ---- catalogue helpers, shared with Ai ----

    static Map<String, Object> find(String mediaType, Object id) {
        for (Map<String, Object> t : TITLES)
            if (t.get("media_type").equals(mediaType) && String.valueOf(t.get("id")).equals(String.valueOf(id).trim())) return t;
        return null;
    }

    /** The titles a title lists under "similar" or "recommendations". */
    static List<Map<String, Object>> related(Map<String, Object> t, String relation) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : (List<?>) t.get(relation)) {
            Map<String, Object> r = find((String) t.get("media_type"), id);
            if (r != null) out.add(r);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> keywords() { return (Map<String, Object>) DATA.get("keywords"); }

    /** "uk-UA" → uk, "ru-RU" → ru, anything else → en. */
    static String lang(String language) {
        String l = language == null ? "" : language.toLowerCase();
        return l.startsWith("uk") ? "uk" : l.startsWith("ru") ? "ru" : "en";
    }

    /** A per-language field ("title", "overview") in lang, falling back to en. */
    static String text(Map<String, Object> t, String field, String lang) {
        Map<?, ?> m = (Map<?, ?>) t.get(field);
        Object v = m.get(lang);
        return String.valueOf(v != null ? v : m.get("en"));
    }

    static String genreName(Object id, String lang) {
        Map<?, ?> g = (Map<?, ?>) ((Map<?, ?>) DATA.get("genres")).get(String.valueOf(id));
        return g == null ? "" : String.valueOf(g.get(lang));
    }

    /** Title search: every significant query word matches a word of one of the title's names (any language or the original). */
    static boolean titleMatches(Map<String, Object> t, String query) {
        List<String> all = words(query), want = all.stream().filter(w -> !IGNORED.contains(w)).toList();
        if (want.isEmpty()) want = all;
        for (String name : names(t)) if (allMatch(want, words(name))) return true;
        return false;
    }

    static List<String> names(Map<String, Object> t) {
        List<String> out = new ArrayList<>();
        for (Object v : ((Map<?, ?>) t.get("title")).values()) out.add(String.valueOf(v));
        out.add(String.valueOf(t.get("original_title")));
        return out;
    }

    static boolean allMatch(Collection<String> want, List<String> have) {
        return !want.isEmpty() && want.stream().allMatch(w -> have.stream().anyMatch(h -> wordMatch(w, h)));
    }

    /** A query word matches a text word that starts with it, less its last letter (5 letters) or two (6 and more); numbers match whole. */
    static boolean wordMatch(String q, String w) {
        if (q.chars().allMatch(Character::isDigit)) return q.equals(w);
        return w.startsWith(q.length() <= 4 ? q : q.substring(0, q.length() - (q.length() == 5 ? 1 : 2)));
    }

    /** Lower-case words without accents or punctuation ("Ёжик-2" → ["ежик", "2"]). */
    static List<String> words(String s) {
        if (s == null) return List.of();
        String n = Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return n.isEmpty() ? List.of() : List.of(n.split(" "));
    }

    static double number(Object v, double fallback) {
        if (v instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(String.valueOf(v)); } catch (NumberFormatException e) { return fallback; }
    }

    private static byte[] file(String name) {
        try {
            return Files.readAllBytes(StandIns.stub(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
