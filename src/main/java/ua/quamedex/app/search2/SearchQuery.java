package ua.quamedex.app.search2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A typed query read for TMDB discover (TmdbSearchTask): a year (a word from 1900 to next year), the
 * genre words in uk/ru/en as TMDB genre ids, a preference for series or films when a type word names
 * one, and the other words, which are the title and the keywords. Type words (ContentKind's) are left
 * out of the title.
 */
public final class SearchQuery {
    /**
     * Film genre id, series genre id, then word stems. TMDB numbers some series genres apart (10759
     * Action & Adventure, 10765 Sci-Fi & Fantasy, 10768 War & Politics); animation is ContentKind's.
     */
    private static final String[][] GENRES = {
        {"28", "10759", "бойовик", "боевик", "action"},
        {"12", "10759", "пригод", "приключен", "adventur"},
        {"35", "35", "комеді", "комеди", "comed"},
        {"80", "80", "кримінал", "криминал", "crime", "criminal"},
        {"99", "99", "документальн", "documentar"},
        {"10749", "10749", "мелодрам", "романтичн", "romance", "romantic"},
        {"18", "18", "драм", "drama"},
        {"10751", "10751", "сімейн", "семейн", "family"},
        {"14", "10765", "фентез", "фэнтез", "fantasy"},
        {"878", "10765", "фантаст", "scifi", "sci"},
        {"36", "36", "історичн", "историческ", "histor"},
        {"27", "27", "жах", "ужас", "horror"},
        {"10402", "10402", "музичн", "музыкальн", "music"},
        {"9648", "9648", "детектив", "mystery", "detective"},
        {"53", "53", "трилер", "триллер", "thriller"},
        {"37", "37", "вестерн", "western"},
        {"10752", "10768", "військов", "воєнн", "военн"},
    };
    private static final String[] TYPE_WORDS = {"мульт", "аниме", "cartoon", "animation", "animated",
        "сериал", "серіал", "series", "show", "фильм", "фільм", "movie", "film"};

    public final String title;
    public final List<String> keywords;
    /** Genre ids for discover's with_genres: words joined by "," (all), a word's film and series ids by "|". */
    public final String genres;
    public final int year;
    public final boolean preferTv;
    public final boolean preferMovie;

    public SearchQuery(String query) {
        String text = TmdbSearcher.normalize(query);
        preferTv = DeviceProfile.containsAny(text, "серіал", "сериал", "series");
        preferMovie = !preferTv && DeviceProfile.containsAny(text, "фільм", "фильм", "movie", "film");
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int foundYear = 0;
        ArrayList<String> genreIds = new ArrayList<>();
        ArrayList<String> titleWords = new ArrayList<>();
        for (String word : TextUtils.isEmpty(text) ? new String[0] : text.split(" ")) {
            if (word.matches("\\d{4}") && Integer.parseInt(word) >= 1900 && Integer.parseInt(word) <= thisYear + 1) {
                foundYear = Integer.parseInt(word);
                continue;
            }
            String[] genre = genreOf(word);
            if (genre != null) {
                String ids = genre[0].equals(genre[1]) ? genre[0] : genre[0] + "|" + genre[1];
                if (!genreIds.contains(ids)) genreIds.add(ids);
            } else if (!DeviceProfile.containsAny(word, TYPE_WORDS)) {
                titleWords.add(word);
            }
        }
        year = foundYear;
        genres = TextUtils.join(",", genreIds);
        title = TextUtils.join(" ", titleWords);
        keywords = titleWords;
    }

    private static String[] genreOf(String word) {
        for (String[] genre : GENRES) {
            for (int i = 2; i < genre.length; i++) if (word.startsWith(genre[i])) return genre;
        }
        return null;
    }
}
