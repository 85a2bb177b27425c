// Stands in for the vendor's AI assistant (ai-search-v24-smart-navigator.php): answers and advisor picks from stubs/catalogue.json, and rating averages.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import standin.StandInServer.Exchange;
import standin.StandInServer.Reply;

public final class Ai {
    private static final int ITEMS = 8;
    /** The titles for a prompt, and the title a "like X" prompt named. */
    record Found(List<Map<String, Object>> titles, Map<String, Object> like) {}
    /** Rating key → {count, sum}. */
    private static final Map<String, double[]> RATINGS = new ConcurrentHashMap<>();
    /** Genre words (stems that start a prompt word) → the movie genre id and its tv counterpart. */
    private static final String[][] GENRES = {
        {"35", "35", "комед смішн смешн comed funny"}, {"27", "27", "жах ужас страшн horror scary"},
        {"18", "18", "драм drama"}, {"878", "10765", "фантаст scifi sci science"}, {"14", "10765", "фентез фэнтез fantas"},
        {"28", "10759", "бойовик боевик екшн экшн action"}, {"12", "10759", "пригод приключ adventur"},
        {"16", "16", "мульт анімац анимац аніме аниме animat cartoon anime"}, {"80", "80", "кримінал криминал crime"},
        {"9648", "9648", "детектив містик мистик mystery detective"}, {"53", "53", "трилер триллер thriller"},
        {"10749", "10749", "романт мелодрам romanc"}, {"10751", "10751", "сімейн семейн дитяч детск family kids children"},
        {"99", "99", "документ documentar"}, {"10752", "10768", "війн воєн войн военн war"}, {"36", "36", "істор истор histor"},
        {"37", "37", "вестерн western"}, {"10402", "10402", "мюзикл музик музык music"},
    };
    private static final Pattern LIKE = Pattern.compile("(?:^| )(?:like|similar to|схож\\S* на|похож\\S* на|на кшталт|вроде) (.+)$");
    private static final Map<String, String[]> TEXT = Map.of(
        "uk", new String[] {"Ось що я підібрала: ", "Схоже на «%s»: ", "На жаль, я нічого не знайшла за запитом «%s».",
            "Раджу подивитися «%s» (%s). %s", " Також варто: "},
        "ru", new String[] {"Вот что я подобрала: ", "Похоже на «%s»: ", "К сожалению, я ничего не нашла по запросу «%s».",
            "Советую посмотреть «%s» (%s). %s", " Также стоит: "},
        "en", new String[] {"Here is what I picked: ", "Similar to \"%s\": ", "Sorry, I found nothing for \"%s\".",
            "I suggest \"%s\" (%s). %s", " Also worth a look: "});

    static {
        StandInServer.onReset(RATINGS::clear);
    }

    private Ai() {}

    /** POST JSON signed as client "ai" (another client: 403 "session capability denied"): a prompt, action "advisor" or action "rate"; the licence fields are not read. */
    static Reply handle(Exchange ex) throws Exception {
        Reply denied = Session.verify(ex);
        if (denied != null) return denied;
        if (!"ai".equals(ex.header("X-TZ-Session-Client"))) return Reply.json(403, Json.obj("ok", false, "error", "session capability denied"));
        Map<String, Object> in = Json.object(ex.text());
        if (in == null) return Reply.json(400, Json.obj("ok", false, "error", "invalid json"));
        String prompt = Json.str(in, "prompt"), action = Json.str(in, "action");
        String lang = language(Json.str(in, "language"), prompt);
        if (action.equals("rate")) return rate(in, prompt);
        Found match = match(prompt);
        List<Map<String, Object>> found = match.titles;
        String[] text = TEXT.get(lang);
        String answer;
        if (action.equals("advisor")) {
            if (found.isEmpty()) found = Tmdb.TITLES.stream().sorted(Tmdb.sort("vote_average.desc")).limit(6).toList();
            Map<String, Object> first = found.get(0);
            answer = String.format(text[3], Tmdb.text(first, "title", lang), year(first), Tmdb.text(first, "overview", lang))
                    + (found.size() > 1 ? text[4] + list(found.subList(1, Math.min(4, found.size())), lang) : "");
        } else if (prompt.isEmpty()) {
            return Reply.json(400, Json.obj("ok", false, "error", "prompt required"));
        } else {
            answer = found.isEmpty() ? String.format(text[2], prompt)
                    : (match.like != null ? String.format(text[1], Tmdb.text(match.like, "title", lang)) : text[0]) + list(found, lang);
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> t : found) items.add(item(t, lang));
        Map<String, Object> reply = Json.obj("ok", true, "answer", answer, "items", items, "_meta", Json.obj("cached", false));
        Object stats = stats("answer:" + keyText(prompt));
        if (stats != null && !action.equals("advisor")) reply.put("ratingStats", stats);
        return Reply.json(200, reply);
    }

    /**
     * Titles for a prompt: "like X" / "схоже на X" / "похоже на X" gives X's similar and recommended titles; otherwise
     * titles named in it, titles of a person named in it, and titles that fit its type word, year, genre words and keywords.
     */
    static Found match(String prompt) {
        List<String> words = Tmdb.words(prompt);
        String text = String.join(" ", words);
        Matcher m = LIKE.matcher(text);
        if (m.find()) {
            Map<String, Object> like = Tmdb.TITLES.stream().filter(t -> Tmdb.titleMatches(t, m.group(1)))
                    .min(Comparator.comparingInt(t -> Tmdb.names(t).stream().mapToInt(n -> Tmdb.words(n).size()).min().orElse(99)))
                    .orElse(null);
            if (like != null) {
                Set<Map<String, Object>> out = new LinkedHashSet<>(Tmdb.related(like, "similar"));
                out.addAll(Tmdb.related(like, "recommendations"));
                out.remove(like);
                return new Found(out.stream().limit(ITEMS).toList(), like);
            }
        }
        boolean series = contains(text, "серіал", "сериал", "series", "show");
        boolean movie = !series && contains(text, "фільм", "фильм", "movie", "film");
        String year = words.stream().filter(w -> w.matches("(19|20)\\d\\d")).findFirst().orElse("");
        List<String[]> genres = new ArrayList<>();
        for (String[] g : GENRES)
            if (Tmdb.words(g[2]).stream().anyMatch(s -> words.stream().anyMatch(w -> w.startsWith(s)))) genres.add(g);
        List<String> asked = words.stream().filter(w -> !Tmdb.IGNORED.contains(w)).toList();
        Set<Long> keywords = new LinkedHashSet<>();
        Tmdb.keywords().forEach((id, names) -> {
            if (((Map<?, ?>) names).values().stream().anyMatch(n -> named(String.valueOf(n), asked))) keywords.add(Long.parseLong(id));
        });
        boolean criteria = series || movie || !year.isEmpty() || !genres.isEmpty() || !keywords.isEmpty();
        List<Map<String, Object>> named = new ArrayList<>(), fitting = new ArrayList<>();
        for (Map<String, Object> t : Tmdb.TITLES) {
            boolean tv = "tv".equals(t.get("media_type"));
            List<?> genreIds = (List<?>) t.get("genre_ids"), keywordIds = (List<?>) t.get("keyword_ids");
            boolean fits = !(series && !tv) && !(movie && tv) && String.valueOf(t.get("date")).startsWith(year)
                    && genres.stream().allMatch(g -> genreIds.contains(Long.parseLong(g[tv ? 1 : 0])))
                    && (keywords.isEmpty() || keywords.stream().anyMatch(keywordIds::contains));
            if (Stream.concat(Tmdb.names(t).stream(), people(t).stream()).anyMatch(n -> named(n, asked))) named.add(t);
            if (criteria && fits) fitting.add(t);
        }
        // Titles or people the prompt names come alone: those of them that fit its other words, if any do.
        List<Map<String, Object>> out = named.isEmpty() ? fitting : named.stream().filter(fitting::contains).toList();
        if (out.isEmpty()) out = named;
        return new Found(out.stream().sorted(Comparator.<Map<String, Object>>comparingLong(
                t -> -keywords.stream().filter(((List<?>) t.get("keyword_ids"))::contains).count()).thenComparing(Tmdb.sort(null)))
                .limit(ITEMS).toList(), null);
    }

    /** action "rate": kind "item" rates one title (key "item:<mediaType>:<tmdbId>"), else the answer to the prompt (key "answer:<prompt>"). */
    private static Reply rate(Map<String, Object> in, String prompt) {
        double rating = Tmdb.number(in.get("rating"), Double.NaN);
        if (Double.isNaN(rating)) return Reply.json(400, Json.obj("ok", false, "error", "rating required"));
        String media = !Json.str(in, "mediaType").isEmpty() ? Json.str(in, "mediaType") : "series".equalsIgnoreCase(Json.str(in, "type")) ? "tv" : "movie";
        String key = !"item".equals(Json.str(in, "kind")) ? "answer:" + keyText(prompt)
                : "item:" + media + ":" + (!Json.str(in, "tmdbId").isEmpty() ? Json.str(in, "tmdbId") : keyText(Json.str(in, "title")));
        RATINGS.compute(key, (k, v) -> v == null ? new double[] {1, rating} : new double[] {v[0] + 1, v[1] + rating});
        return Reply.json(200, Json.obj("ok", true, "ratingStats", stats(key)));
    }

    /** One item in the shape SearchResultParser reads. */
    private static Map<String, Object> item(Map<String, Object> t, String lang) {
        boolean tv = "tv".equals(t.get("media_type"));
        List<String> genres = new ArrayList<>();
        for (Object g : (List<?>) t.get("genre_ids")) if (genres.size() < 3) genres.add(Tmdb.genreName(g, lang));
        Map<String, Object> item = Json.obj("title", Tmdb.text(t, "title", lang), "originalTitle", t.get("original_title"), "year", year(t),
                "type", tv ? "series" : "movie", "overview", Tmdb.text(t, "overview", lang),
                "posterUrl", "https://image.tmdb.org/t/p/w342" + t.get("poster_path"), "searchQuery", Tmdb.text(t, "title", lang),
                "tmdbId", String.valueOf(t.get("id")), "mediaType", t.get("media_type"), "genres", String.join(", ", genres),
                "tmdbQuery", t.get("original_title"), "voteAverage", t.get("vote_average"));
        Object stats = stats("item:" + t.get("media_type") + ":" + t.get("id"));
        if (stats != null) item.put("ratingStats", stats);
        return item;
    }

    private static Object stats(String key) {
        double[] v = RATINGS.get(key);
        return v == null ? null : Json.obj("key", key, "count", (long) v[0], "average", v[1] / v[0]);
    }

    /** Every word of the name (less articles and prepositions) is matched by a word of the prompt (given less those). */
    private static boolean named(String name, List<String> words) {
        List<String> want = Tmdb.words(name).stream().filter(w -> !Tmdb.IGNORED.contains(w)).toList();
        return !want.isEmpty() && want.stream().allMatch(n -> words.stream().anyMatch(w -> Tmdb.wordMatch(w, n)));
    }

    private static List<String> people(Map<String, Object> t) {
        List<String> out = new ArrayList<>();
        for (String list : new String[] {"cast", "crew"})
            if (t.get(list) != null) for (Object p : (List<?>) t.get(list)) out.add(String.valueOf(((Map<?, ?>) p).get("name")));
        if (t.get("created_by") != null) for (Object p : (List<?>) t.get("created_by")) out.add(String.valueOf(p));
        return out;
    }

    /** The request's language (uk/ru/en by prefix); "auto" or empty reads the prompt's letters. */
    private static String language(String requested, String prompt) {
        String r = requested.toLowerCase(Locale.ROOT);
        if (r.startsWith("uk") || r.startsWith("ru") || r.startsWith("en")) return r.substring(0, 2);
        if (prompt.matches("(?s).*[іїєґІЇЄҐ].*")) return "uk";
        if (prompt.matches("(?s).*[ыэъёЫЭЪЁ].*")) return "ru";
        return prompt.matches("(?s).*\\p{IsCyrillic}.*") ? "uk" : "en";
    }

    /** The app's TmdbSearcher.normalize: lower case, every run of non letters/digits one space, trimmed. */
    static String keyText(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{Nd}]+", " ").trim();
    }

    private static String list(List<Map<String, Object>> titles, String lang) {
        List<String> parts = new ArrayList<>();
        for (Map<String, Object> t : titles) parts.add(Tmdb.text(t, "title", lang) + " (" + year(t) + ")");
        return String.join(", ", parts) + ".";
    }

    private static String year(Map<String, Object> t) { return String.valueOf(t.get("date")).substring(0, 4); }

    private static boolean contains(String text, String... parts) {
        for (String p : parts) if (text.contains(Tmdb.words(p).get(0))) return true;
        return false;
    }
}
