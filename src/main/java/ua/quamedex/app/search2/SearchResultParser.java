/*
 * Converts a JSON array of suggestion objects into MovieSuggestion entries and chooses a display
 * rating for each one through a chain of fallback fields. Any rating statistics in an item are
 * written to the app's private "ai_rating_stats" preferences. Static helpers read a response
 * stream as UTF-8, build a retry message that includes an HTTP code, and count the suggestions
 * that have posters. The only state is the application context captured at construction, which
 * saveRatingStats needs.
 */
package ua.quamedex.app.search2;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.quamedex.app.MainActivity;

public final class SearchResultParser {
    /**
     * Application context rather than the activity itself; only used for preference writes.
     */
    public final Context appContext;

    public SearchResultParser(MainActivity activity) {
        appContext = activity.getApplicationContext();
    }

    // Counts the suggestions that carry a poster URL.
    public static int countWithPoster(ArrayList<MovieSuggestion> suggestions) {
        int count = 0;
        for (MovieSuggestion suggestion : suggestions) {
            if (suggestion != null && !TextUtils.isEmpty(suggestion.posterUrl)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the whole stream in 8 KB chunks and decodes it as UTF-8, returning an empty string for
     * null; try-with-resources also closes the caller's stream.
     */
    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static String unavailableMessage(int httpCode) {
        return "STEFANIA temporarily unavailable (HTTP " + httpCode + "). Please retry.";
    }

    /**
     * A null array yields an empty list, and entries that are not JSON objects are skipped.
     */
    public final ArrayList<MovieSuggestion> parseResults(JSONArray array) {
        ArrayList<MovieSuggestion> results = new ArrayList<>();
        if (array == null) {
            return results;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String posterUrl = item.optString("posterUrl", "");
            String displayRating = item.optString("imdbRating", "");
            if (TextUtils.isEmpty(displayRating)) {
                displayRating = item.optString("rating", "");
            }
            // Last fallback: a positive voteAverage, or vote_average, is formatted in US locale,
            // for example 8.0 becomes "IMDb 8.0/10"; otherwise the rating stays empty.
            if (TextUtils.isEmpty(displayRating)) {
                double voteAvg = item.optDouble("voteAverage", item.optDouble("vote_average", 0.0));
                if (voteAvg > 0) {
                    displayRating = String.format(Locale.US, "IMDb %.1f/10", voteAvg);
                }
            }
            // Called only for its side effect of storing the stats; the returned value is ignored.
            saveRatingStats(item.optJSONObject("ratingStats"));
            results.add(new MovieSuggestion(
                    item.optString("title", ""),
                    item.optString("originalTitle", ""),
                    item.optString("year", ""),
                    item.optString("type", ""),
                    item.optString("overview", ""),
                    posterUrl,
                    item.optString("searchQuery", ""),
                    item.optString("tmdbId", ""),
                    item.optString("mediaType", ""),
                    item.optString("genres", ""),
                    item.optString("tmdbQuery", ""),
                    displayRating
            ));
        }
        return results;
    }

    public final RatingStats saveRatingStats(JSONObject ratingStatsJson) {
        if (ratingStatsJson == null) {
            return new RatingStats(false, 0.0, 0);
        }
        String key = ratingStatsJson.optString("key", "");
        int count = ratingStatsJson.optInt("count", 0);
        double average = ratingStatsJson.optDouble("average", 0.0);
        // Stores only when the key is non-empty, count > 0 and average > 0; the negated <= test
        // also rejects NaN. The average is narrowed to float, and apply() writes asynchronously.
        if (!TextUtils.isEmpty(key) && count > 0 && !(average <= 0.0)) {
            appContext.getSharedPreferences("ai_rating_stats", Context.MODE_PRIVATE)
                    .edit()
                    .putFloat(BinaryCodec.join("avg_", key), (float) average)
                    .putInt("count_" + key, count)
                    .apply();
            return new RatingStats(true, average, count);
        }
        return new RatingStats(false, 0.0, 0);
    }

}
