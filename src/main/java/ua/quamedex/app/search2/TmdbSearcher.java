/*
 * Finds films and series through the TMDB API and turns its JSON into ranked MovieSuggestion and
 * MovieDetails values. The multi-search, keyword-discover and related-title methods page through
 * results, parse each usable item with parseSummary, give it a score and merge it into a
 * caller-supplied LinkedHashMap keyed by "mediaType:id", where a key keeps only its
 * highest-scoring entry. search runs searchMulti on one normalized query, then sorts that map and
 * returns the top six. openTmdbConnection sends TMDB API URLs as a signed POST to a proxy and
 * opens other URLs directly. Every caller reads the body with readStream and passes the status to
 * ServerSession.clearOnAuthFailure before checking it.
 */
package ua.quamedex.app.search2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.quamedex.app.MainActivity;

/**
 * Ranks TMDB search, discover and related results into MovieSuggestion lists. TMDB API calls go
 * through openTmdbConnection, and results are merged into a caller-owned map keyed by "mediaType:id".
 */
public final class TmdbSearcher {
    /**
     * Holds the application context rather than the one passed in, so the searcher and the threads
     * it starts do not keep an Activity alive.
     */
    public final Context appContext;
    /** The user's own TMDB key, URL-encoded, while it is set and switched on; else "" and the proxy adds its key. */
    public final String apiKey() throws UnsupportedEncodingException {
        // The key is read from settings on each call, so a change applies to the next request; it
        // is encoded because callers concatenate it straight into query strings.
        return URLEncoder.encode(MainActivity.getTmdbApiKey(appContext), StandardCharsets.UTF_8.name());
    }

    /**
     * Sets two JVM-wide networking properties that make later connections anywhere in the process
     * prefer IPv4. Each construction sets them again to the same values, then keeps the
     * application context.
     */
    public TmdbSearcher(Context context) {
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        appContext = context.getApplicationContext();
    }

    /**
     * Runs a blocking search for one title and returns at most six suggestions, best first.
     * Network, auth and JSON failures propagate, including the IllegalStateException that
     * searchMulti throws on a non-2xx status.
     */
    public final List<MovieSuggestion> search(String query, String language) throws IOException,
            NoSuchAlgorithmException, JSONException {
        // distinctNames with limit 1 trims the query and drops it when it is null or blank, so an
        // empty list here means there is nothing to search for.
        List<String> queries = distinctNames(Collections.singletonList(query), 1);
        if (queries.isEmpty()) return Collections.emptyList();
        String normalizedQuery = queries.get(0);
        String normalizedLanguage = normalizeLanguage(language);
        // The kind derived from the query text both filters items through allows and adds type and
        // genre bonuses in score.
        ContentKind kind = ContentKind.classify(normalizedQuery);
        // A fresh map for each call; searchMulti fills it with at most one entry per
        // "mediaType:id" key.
        LinkedHashMap<String, CacheEntry2> map = new LinkedHashMap<String, CacheEntry2>();
        searchMulti(normalizedQuery, normalizedLanguage, kind, map);
        ArrayList<CacheEntry2> ranked = new ArrayList<CacheEntry2>(map.values());
        // Sorted by the value FieldExtractor(0) reads from each entry, reversed so the largest
        // comes first. Collections.sort is stable, so ties keep the map's insertion order.
        Collections.sort(ranked, Comparator.comparingDouble(new FieldExtractor(0)).reversed());
        ArrayList<MovieSuggestion> output = new ArrayList<MovieSuggestion>();
        // This always evaluates to 6, so at most six suggestions are returned.
        int limit = Math.max(1, Math.min(10, 6));
        for (CacheEntry2 item : ranked) {
            output.add(item.suggestion);
            if (output.size() >= limit) break;
        }
        return output;
    }

    public final void searchAsync(List<String> queries, String language, final NamedSink callback) {
        // Returns at once. Each call starts its own thread named "tz-tmdb-search", which runs a
        // TmdbSearchTask given the queries, language and callback.
        new Thread(new TmdbSearchTask(this, queries, callback, language, 1), "tz-tmdb-search").start();
    }

    /**
     * Queries the multi-search endpoint for the title and merges movie and tv hits, scored by
     * score, into output.
     */
    public final void searchMulti(String title, String language, ContentKind kind, LinkedHashMap<String, CacheEntry2> output)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // At most two pages are fetched. A missing or empty results array ends the loop early, so
        // an empty first page skips the second request.
        for (int page = 1; page <= 2; page++) {
            HttpURLConnection connection = null;
            try {
                connection = openTmdbConnection("https://api.themoviedb.org/3/search/multi?api_key="
                    + apiKey() + "&language=" + URLEncoder.encode(language, StandardCharsets.UTF_8.name())
                    + "&include_adult=false&page=" + page
                    + "&query=" + URLEncoder.encode(title, StandardCharsets.UTF_8.name()));
                int responseCode = connection.getResponseCode();
                // On an error status the body comes from the error stream, so clearOnAuthFailure
                // can inspect the server's message; readStream turns a null stream into "".
                String body = readStream(responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream());
                ServerSession.clearOnAuthFailure(appContext, responseCode, body);
                // The session check runs before the status check, so an auth failure still clears
                // it. The exception then ends the method, but entries already merged from page 1
                // stay in the caller's map.
                if (responseCode < 200 || responseCode >= 300) throw new IllegalStateException("HTTP " + responseCode);
                JSONArray results = new JSONObject(body).optJSONArray("results");
                if (results == null || results.length() == 0) break;
                for (int i = 0; i < results.length(); i += 1) {
                    JSONObject item = results.optJSONObject(i);
                    if (item == null) continue;
                        String mediaType = item.optString("media_type", "");
                        // Only "movie" and "tv" items are kept; every other media_type is skipped.
                        if (!"movie".equals(mediaType) && !"tv".equals(mediaType)) continue;
                        // allows receives the whole item as well as its type, so it can reject an
                        // item by its content.
                        if (!kind.allows(mediaType, item)) continue;
                        MovieSuggestion suggestion = parseSummary(item, mediaType, title);
                        // parseSummary returns null when the item has no display title.
                        if (suggestion == null) continue;
                        String key = mediaType + ":" + suggestion.tmdbId;
                        double itemScore = score(item, suggestion, kind, title);
                        CacheEntry2 existing = output.get(key);
                        // When the same key appears on both pages, the higher score wins. A put on
                        // an existing LinkedHashMap key keeps that key's original position.
                        if (existing == null || itemScore > existing.value) output.put(key, new CacheEntry2(suggestion, itemScore));
                    }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    /**
     * Looks up TMDB keyword ids for the query's keywords, runs discover for movies, series or both
     * with those ids, and repeats discover without keywords when that strict pass added fewer than
     * six new entries.
     */
    public final void searchByKeywords(SearchQuery query, String language, ContentKind kind, LinkedHashMap<String, CacheEntry2> output)
            throws IOException, NoSuchAlgorithmException, JSONException {
        ArrayList<Integer> keywordIds = new ArrayList<Integer>();
        for (String keyword : query.keywords) {
            // At most eight distinct keyword ids are collected across all keywords; once eight are
            // held, the remaining keywords are not looked up.
            if (keywordIds.size() >= 8) break;
            HttpURLConnection connection = null;
            try {
                connection = openTmdbConnection("https://api.themoviedb.org/3/search/keyword?api_key=" + apiKey()
                    + "&language=" + URLEncoder.encode(language, StandardCharsets.UTF_8.name())
                    + "&page=1&query=" + URLEncoder.encode(keyword, StandardCharsets.UTF_8.name()));
                int code = connection.getResponseCode();
                String body = readStream(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
                ServerSession.clearOnAuthFailure(appContext, code, body);
                // A non-2xx status skips only this keyword. Through the catch below, any
                // exception, including bad JSON, does the same.
                if (code < 200 || code >= 300) continue;
                JSONArray results = new JSONObject(body).optJSONArray("results");
                if (results == null) continue;
                for (int i = 0; i < results.length() && keywordIds.size() < 8; i += 1) {
                    JSONObject item = results.optJSONObject(i);
                    if (item == null) continue;
                    int id = item.optInt("id", -1);
                    if (id > 0 && !keywordIds.contains(id)) keywordIds.add(id);
                }
            } catch (Exception ignored) {
                // a failed keyword lookup is skipped
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // Trace: with no preference and kind.series false, movies are wanted. preferTv alone turns
        // movies off, while preferMovie turns them back on even when kind.series is set. With both
        // preferMovie and preferTv true, neither flag holds and discover is never called.
        boolean wantsMovies = !query.preferTv && (!kind.series || query.preferMovie);
        boolean wantsSeries = !query.preferMovie && (!kind.movie || query.preferTv);
        // Only new keys raise the map size, so a higher score that replaces an existing entry does
        // not count as added.
        int before = output.size();
        if (wantsMovies) fetchDiscover("movie", query, language, keywordIds, kind, output);
        if (wantsSeries) fetchDiscover("tv", query, language, keywordIds, kind, output);
        // Example: the strict pass adds 4 new keys, so discover runs again with an empty id list,
        // still filtered by year and genres. If no keyword ids were found, the strict pass already
        // ran without keywords and is not repeated.
        if (!keywordIds.isEmpty() && output.size() - before < 6) {
            TzDiagnosticsUtil.appendDiagnosticLog(appContext, "tmdb_discover_relaxed query=" + clip(query.title)
                + " strict_added=" + (output.size() - before));
            if (wantsMovies) fetchDiscover("movie", query, language, Collections.emptyList(), kind, output);
            if (wantsSeries) fetchDiscover("tv", query, language, Collections.emptyList(), kind, output);
        }
    }

    /**
     * Calls the discover endpoint for one media type, filtered by year, genres and keyword ids and
     * sorted by popularity, for up to two pages. It adds a discover boost on top of score before
     * merging into output.
     */
    public final void fetchDiscover(String mediaType, SearchQuery query, String language, List<Integer> keywordIds, ContentKind kind,
            LinkedHashMap<String, CacheEntry2> output) throws IOException, NoSuchAlgorithmException, JSONException {
        String title = query.title;
        String genres = query.genres;
        int year = query.year;
        for (int page = 1; page <= 2; page++) {
            HttpURLConnection connection = null;
            try {
                // Any mediaType other than "tv" uses the movie endpoint.
                AuthKeyStore builder = new AuthKeyStore("tv".equals(mediaType)
                    ? "https://api.themoviedb.org/3/discover/tv"
                    : "https://api.themoviedb.org/3/discover/movie");
                builder.addEncodedParam("api_key", apiKey());
                builder.addEncodedParam("language", language);
                builder.addEncodedParam("include_adult", "false");
                builder.addEncodedParam("sort_by", "popularity.desc");
                builder.addEncodedParam("page", String.valueOf(page));
                // A year filter lowers the minimum vote count from 40 to 20.
                builder.addEncodedParam("vote_count.gte", year > 0 ? "20" : "40");
                // A year of 0 or less means no date filter. A year such as 1999 becomes the range
                // 1999-01-01 to 1999-12-31 on the date field that matches the media type.
                if (year > 0) {
                    if ("tv".equals(mediaType)) {
                        builder.addEncodedParam("first_air_date.gte", year + "-01-01");
                        builder.addEncodedParam("first_air_date.lte", year + "-12-31");
                    } else {
                        builder.addEncodedParam("primary_release_date.gte", year + "-01-01");
                        builder.addEncodedParam("primary_release_date.lte", year + "-12-31");
                    }
                }
                if (!TextUtils.isEmpty(genres)) builder.addEncodedParam("with_genres", genres);
                // Ids are joined with '|' and null or non-positive ids are skipped; for example
                // [12, 0, 45] gives "12|45".
                if (!keywordIds.isEmpty()) {
                    StringBuilder keywords = new StringBuilder();
                    for (Integer keywordId : keywordIds) {
                        if (keywordId == null || keywordId <= 0) continue;
                        if (keywords.length() > 0) keywords.append('|');
                        keywords.append(keywordId);
                    }
                    builder.addEncodedParam("with_keywords", keywords.toString());
                }
                // Reads back the parameter strings and base URL held by the builder and joins them
                // as base?p1&p2.
                ArrayList params = (ArrayList) builder.storage;
                String url = (String) builder.context;
                if (!params.isEmpty()) url = url + "?" + TextUtils.join("&", params);
                connection = openTmdbConnection(url);
                int code = connection.getResponseCode();
                String body = readStream(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
                ServerSession.clearOnAuthFailure(appContext, code, body);
                // On an error status the method logs and returns without writing the summary log
                // below, and entries from an earlier page stay in output.
                if (code < 200 || code >= 300) {
                    TzDiagnosticsUtil.appendDiagnosticLog(appContext, "tmdb_discover_http_error code=" + code + " media=" + mediaType + " query=" + clip(title));
                    return;
                }
                JSONArray results = new JSONObject(body).optJSONArray("results");
                // An empty page ends paging but still reaches the summary log.
                if (results == null || results.length() == 0) break;
                for (int i = 0; i < results.length(); i += 1) {
                    JSONObject item = results.optJSONObject(i);
                    if (item == null || !kind.allows(mediaType, item)) continue;
                    MovieSuggestion suggestion = parseSummary(item, mediaType, title);
                    if (suggestion == null) continue;
                    String detectedType = suggestion.type;
                    String key = mediaType + ":" + suggestion.tmdbId;
                    double itemScore = score(item, suggestion, kind, title);
                    // Example: score gives 5200, the year 2010 was requested and matches, and
                    // preferMovie is set for a movie. The boost is 4000 + 800, so the total is
                    // 10000. Without the year match, the base boost would be 1800.
                    double boost = year > 0 && String.valueOf(year).equals(suggestion.year) ? 4000.0 : 1800.0;
                    if (query.preferMovie && "movie".equalsIgnoreCase(detectedType)) boost += 800.0;
                    if (query.preferTv && "series".equalsIgnoreCase(detectedType)) boost += 800.0;
                    double total = itemScore + boost;
                    CacheEntry2 existing = output.get(key);
                    // Entries are compared by boosted total, so an item already placed by another
                    // pass is replaced only when this total is higher.
                    if (existing == null || total > existing.value) output.put(key, new CacheEntry2(suggestion, total));
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // The candidates count covers the whole shared map, including entries added by earlier
        // calls.
        TzDiagnosticsUtil.appendDiagnosticLog(appContext, "tmdb_discover_done media=" + mediaType + " year=" + year
            + " genres=" + genres + " keywords=" + keywordIds.size()
            + " candidates=" + output.size() + " query=" + clip(title));
    }

    /**
     * Builds a MovieSuggestion from one list item. For "tv" it reads name, original_name and
     * first_air_date, and for anything else title, original_title and release_date. It returns
     * null when the display title is blank.
     */
    public static MovieSuggestion parseSummary(JSONObject item, String mediaType, String query) {
        String title = trimOrEmpty("tv".equals(mediaType) ? item.optString("name", "") : item.optString("title", ""));
        if (TextUtils.isEmpty(title)) return null;
        String originalTitle = trimOrEmpty("tv".equals(mediaType) ? item.optString("original_name", "") : item.optString("original_title", ""));
        String fullYear = trimOrEmpty("tv".equals(mediaType) ? item.optString("first_air_date", "") : item.optString("release_date", ""));
        // The year is the first four characters of the date, e.g. "2014-11-05" gives "2014"; a
        // shorter or missing date gives "".
        String year = fullYear.length() >= 4 ? fullYear.substring(0, 4) : "";
        JSONArray genreIds = item.optJSONArray("genre_ids");
        String genres;
        if (genreIds == null) {
            genres = "";
        } else {
            StringBuilder output = new StringBuilder();
            // Only the first three genre_ids are examined. Ids not in the table still count toward
            // the three but add no name, so fewer than three names may result.
            for (int i = 0; i < genreIds.length() && i < 3; i += 1) {
                String name;
                // Maps TMDB numeric genre ids, for both movies and tv, to display names; an
                // unknown or non-numeric entry yields "".
                switch (genreIds.optInt(i, -1)) {
                    case 28: name = "Action"; break;
                    case 12: name = "Adventure"; break;
                    case 16: name = "Animation"; break;
                    case 35: name = "Comedy"; break;
                    case 80: name = "Crime"; break;
                    case 99: name = "Documentary"; break;
                    case 18: name = "Drama"; break;
                    case 10751: name = "Family"; break;
                    case 14: name = "Fantasy"; break;
                    case 36: name = "History"; break;
                    case 27: name = "Horror"; break;
                    case 10402: name = "Music"; break;
                    case 9648: name = "Mystery"; break;
                    case 10749: name = "Romance"; break;
                    case 878: name = "Sci-Fi"; break;
                    case 10770: name = "TV Movie"; break;
                    case 53: name = "Thriller"; break;
                    case 10752: name = "War"; break;
                    case 37: name = "Western"; break;
                    case 10759: name = "Action & Adventure"; break;
                    case 10762: name = "Kids"; break;
                    case 10763: name = "News"; break;
                    case 10764: name = "Reality"; break;
                    case 10765: name = "Sci-Fi & Fantasy"; break;
                    case 10766: name = "Soap"; break;
                    case 10767: name = "Talk"; break;
                    case 10768: name = "War & Politics"; break;
                    default: name = "";
                }
                if (!TextUtils.isEmpty(name)) {
                    if (output.length() > 0) output.append(", ");
                    output.append(name);
                }
            }
            genres = output.toString();
        }
        String poster = BinaryCodec.buildImageUrl(item.optString("poster_path", ""));
        double rating = item.optDouble("vote_average", 0.0);
        // Rating text appears only when vote_average is positive. Locale.US keeps a dot separator
        // and one decimal, so 7.46 renders as 7.5.
        String status = rating > 0 ? String.format(Locale.US, "IMDb %.1f/10", rating) : "";
        // The type becomes "series" for "tv" and "movie" for anything else, and a missing id
        // becomes "0" through optInt.
        return new MovieSuggestion(title, originalTitle, year, "tv".equals(mediaType) ? "series" : "movie", item.optString("overview", ""), poster, title, String.valueOf(item.optInt("id")), mediaType, genres, query, status);
    }

    /**
     * Builds a MovieDetails from a full detail object that may carry credits, images, videos and
     * reviews. Title, year, poster, genres and overview are taken from fallback when the object
     * lacks them.
     */
    public static MovieDetails parseDetails(JSONObject item, String mediaType, MovieSuggestion fallback) {
        JSONArray genreArray = item.optJSONArray("genres");
        StringBuilder genres = new StringBuilder();
        if (genreArray != null) {
            for (int i = 0; i < genreArray.length(); i += 1) {
                JSONObject genre = genreArray.optJSONObject(i);
                if (genre == null) continue;
                String value = trimOrEmpty(genre.optString("name", ""));
                if (TextUtils.isEmpty(value)) continue;
                if (genres.length() > 0) genres.append(", ");
                genres.append(value);
            }
        }
        JSONArray cast = item.optJSONObject("credits") == null ? null : item.optJSONObject("credits").optJSONArray("cast");
        StringBuilder castNames = new StringBuilder();
        if (cast != null) {
            // Only the first eight cast entries are examined, and null or nameless entries still
            // use up a slot.
            for (int i = 0; i < cast.length() && i < 8; i += 1) {
                JSONObject member = cast.optJSONObject(i);
                if (member == null) continue;
                String name = trimOrEmpty(member.optString("name", ""));
                if (TextUtils.isEmpty(name)) continue;
                if (castNames.length() > 0) castNames.append(", ");
                castNames.append(name);
            }
        }
        // optString falls back only when the key is missing; a present empty value stays empty.
        String title = trimOrEmpty("tv".equals(mediaType) ? item.optString("name", fallback.title) : item.optString("title", fallback.title));
        String originalTitle = trimOrEmpty("tv".equals(mediaType) ? item.optString("original_name", fallback.originalTitle) : item.optString("original_title", fallback.originalTitle));
        String fullDate = trimOrEmpty("tv".equals(mediaType) ? item.optString("first_air_date", fallback.year) : item.optString("release_date", fallback.year));
        // When the date is shorter than four characters the fallback year is used, while fullDate
        // is still passed on unchanged as the release date.
        String year = fullDate.length() >= 4 ? fullDate.substring(0, 4) : fallback.year;
        String poster = BinaryCodec.buildImageUrl(item.optString("poster_path", ""));
        if (TextUtils.isEmpty(poster)) poster = fallback.posterUrl;
        String backdrop = BinaryCodec.buildImageUrl(item.optString("backdrop_path", ""));
        // Without a backdrop_path, the first entry of images.backdrops is tried; if its file_path
        // is empty, the backdrop stays as computed above.
        if (TextUtils.isEmpty(backdrop)) {
            JSONObject images = item.optJSONObject("images");
            JSONArray backdrops = images == null ? null : images.optJSONArray("backdrops");
            if (backdrops != null && backdrops.length() > 0) {
                String path = backdrops.optJSONObject(0) == null ? "" : backdrops.optJSONObject(0).optString("file_path", "");
                if (!TextUtils.isEmpty(path)) backdrop = BinaryCodec.buildImageUrl(path);
            }
        }

        String duration;
        // For tv, the available parts are joined with " · ": 3 seasons, 24 episodes and
        // episode_run_time [45] give "3 seasons · 24 episodes · 45 min". Zero values are left out,
        // and with no parts the result is "". Movies use runtime alone, so 118 gives "118 min".
        if ("tv".equals(mediaType)) {
            int seasons = item.optInt("number_of_seasons", 0);
            int episodes = item.optInt("number_of_episodes", 0);
            JSONArray runtimes = item.optJSONArray("episode_run_time");
            String runtime = runtimes != null && runtimes.length() > 0 && runtimes.optInt(0, 0) > 0
                ? runtimes.optInt(0) + " min" : "";
            ArrayList<String> parts = new ArrayList<String>();
            if (seasons > 0) parts.add(seasons + " seasons");
            if (episodes > 0) parts.add(episodes + " episodes");
            if (!TextUtils.isEmpty(runtime)) parts.add(runtime);
            duration = TextUtils.join(" · ", parts);
        } else {
            int runtime = item.optInt("runtime", 0);
            duration = runtime > 0 ? runtime + " min" : "";
        }

        JSONArray videos = item.optJSONObject("videos") == null ? null : item.optJSONObject("videos").optJSONArray("results");
        String trailer = "";
        // Only YouTube videos with a key are used. The first of type "Trailer" wins and ends the
        // loop; otherwise the first YouTube video of any type is kept.
        if (videos != null) {
            for (int i = 0; i < videos.length(); i += 1) {
                JSONObject video = videos.optJSONObject(i);
                if (video == null || !"YouTube".equalsIgnoreCase(video.optString("site", ""))) continue;
                String key = trimOrEmpty(video.optString("key", ""));
                if (TextUtils.isEmpty(key)) continue;
                String candidate = "https://www.youtube.com/watch?v=" + key;
                if ("Trailer".equalsIgnoreCase(video.optString("type", ""))) {
                    trailer = candidate;
                    break;
                }
                if (TextUtils.isEmpty(trailer)) trailer = candidate;
            }
        }

        JSONObject credits = item.optJSONObject("credits");
        double rating = item.optDouble("vote_average", 0.0);
        int votes = item.optInt("vote_count", 0);
        // A rating of 7.8 with 1203 votes ends in "7.8/10 · 1203 votes". The vote part is dropped
        // when the count is zero, and the whole text is "" when the average is not positive.
        String ratingText = rating > 0
            ? String.format(Locale.US, "IMDb %.1f/10", rating)
                + (votes > 0 ? " · " + votes + " votes" : "")
            : "";
        // Crew matching Director or Creator by job or department is used first. For tv with no
        // match, up to four created_by names are used.
        String director = crewNames(credits, "Director", "Creator");
        if (TextUtils.isEmpty(director) && "tv".equals(mediaType)) {
            director = joinNames(item.optJSONArray("created_by"), 4);
        }
        JSONArray reviewResults = item.optJSONObject("reviews") == null ? null : item.optJSONObject("reviews").optJSONArray("results");
        String reviews = "";
        // At most two non-empty reviews are kept, each whitespace-collapsed to single spaces.
        // Content over 240 characters is cut to 237 plus "...", each review is prefixed "author: "
        // when an author exists, and reviews are separated by a blank line.
        if (reviewResults != null && reviewResults.length() != 0) {
            ArrayList<String> parts = new ArrayList<String>();
            for (int i = 0; i < reviewResults.length() && parts.size() < 2; i += 1) {
                JSONObject review = reviewResults.optJSONObject(i);
                if (review == null) continue;
                String author = trimOrEmpty(review.optString("author", ""));
                String content = trimOrEmpty(review.optString("content", ""))
                    .replace("\r", " ").replace("\n", " ").trim().replaceAll("\\s+", " ");
                if (TextUtils.isEmpty(content)) continue;
                if (content.length() > 240) content = content.substring(0, 237).trim() + "...";
                parts.add((TextUtils.isEmpty(author) ? "" : author + ": ") + content);
            }
            reviews = TextUtils.join("\n\n", parts);
        }
        return new MovieDetails(
            title,
            originalTitle,
            year,
            mediaType,
            genres.length() == 0 ? fallback.genres : genres.toString(),
            item.optString("overview", fallback.overview),
            poster,
            backdrop,
            castNames.toString(),
            director,
            crewNames(credits, "Writer", "Screenplay", "Story", "Teleplay"),
            joinNames(item.optJSONArray("production_countries"), 3),
            joinNames(item.optJSONArray("production_companies"), 3),
            fullDate,
            formatMoney(item.optLong("budget", 0)),
            formatMoney(item.optLong("revenue", 0)),
            reviews,
            fallback.tmdbId,
            item.optString("tagline", ""),
            item.optString("status", ""),
            duration,
            ratingText,
            item.optString("homepage", ""),
            trailer
        );
    }

    /**
     * Fetches a related list for one title, where relation is the path segment after the id, such
     * as "recommendations", for up to three pages. It merges every item except the source, using a
     * fixed base plus popularity instead of score.
     */
    public final void addRelated(String mediaType, String id, String relation, String language, LinkedHashMap<String, CacheEntry2> output,
            MovieSuggestion source) throws IOException, NoSuchAlgorithmException, JSONException {
        Context context = appContext;
        for (int page = 1; page <= 3; page++) {
            HttpURLConnection connection = null;
            try {
                connection = openTmdbConnection("https://api.themoviedb.org/3/"
                    + ("tv".equals(mediaType) ? "tv/" : "movie/")
                    + id + "/" + relation + "?api_key=" + apiKey()
                    + "&language=" + URLEncoder.encode(language, StandardCharsets.UTF_8.name())
                    + "&page=" + page);
                int code = connection.getResponseCode();
                String body = readStream(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
                ServerSession.clearOnAuthFailure(context, code, body);
                // An error status logs and ends the method, and entries from earlier pages stay in
                // output.
                if (code < 200 || code >= 300) {
                    TzDiagnosticsUtil.appendDiagnosticLog(context, "tmdb_related_http_error code=" + code + " relation=" + relation + " media=" + mediaType + " id=" + id);
                    return;
                }
                JSONArray results = new JSONObject(body).optJSONArray("results");
                // An empty page ends the method, so later pages are not requested.
                if (results == null || results.length() == 0) return;
                for (int i = 0; i < results.length(); i += 1) {
                    JSONObject item = results.optJSONObject(i);
                    if (item == null) continue;
                    MovieSuggestion suggestion = parseSummary(item, mediaType, source.title);
                    // isSameTitle drops the source itself and any item sharing its normalized
                    // title or original title.
                    if (suggestion == null || isSameTitle(source, suggestion)) continue;
                    String key = mediaType + ":" + suggestion.tmdbId;
                    // The base is 3000 for "recommendations" and 1500 for any other relation, plus
                    // popularity; a recommendation with popularity 42.5 scores 3042.5.
                    double boost = ("recommendations".equals(relation) ? 3000.0 : 1500.0) + item.optDouble("popularity", 0.0);
                    CacheEntry2 existing = output.get(key);
                    if (existing == null || boost > existing.value) output.put(key, new CacheEntry2(suggestion, boost));
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    /**
     * Matches prefixes without regard to case: "uk" or "UK_ua" give "uk-UA", and "ru..." gives
     * "ru-RU". Null, empty and every other value, including "auto", give "en-US".
     */
    public static String normalizeLanguage(String value) {
        String input = TextUtils.isEmpty(value) ? "auto" : value.toLowerCase(Locale.ROOT);
        if (input.startsWith("uk")) return "uk-UA";
        if (input.startsWith("ru")) return "ru-RU";
        return "en-US";
    }

    /**
     * Trims each value and keeps the first occurrence of each non-empty string, compared
     * case-sensitively. limit is clamped to 1..50, so 0 keeps one value and 100 keeps at most
     * fifty; a null list gives an empty list.
     */
    public static ArrayList<String> distinctNames(List<String> values, int limit) {
        ArrayList<String> output = new ArrayList<String>();
        if (values == null) return output;
        int max = Math.max(1, Math.min(50, limit));
        for (String value : values) {
            String clean = trimOrEmpty(value);
            if (!TextUtils.isEmpty(clean) && !output.contains(clean)) output.add(clean);
            if (output.size() >= max) break;
        }
        return output;
    }

    /**
     * Joins up to limit distinct trimmed "name" fields with ", ". Null or nameless entries do not
     * count toward the limit, and a null array gives "".
     */
    public static String joinNames(JSONArray source, int limit) {
        if (source == null) return "";
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < source.length() && names.size() < limit; i += 1) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            String name = trimOrEmpty(item.optString("name", ""));
            if (!TextUtils.isEmpty(name) && !names.contains(name)) names.add(name);
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Scans crew in order and collects up to six distinct names whose job or department equals any
     * of jobs, ignoring case. Missing credits or crew give "".
     */
    public static String crewNames(JSONObject credits, String... jobs) {
        JSONArray crew = credits == null ? null : credits.optJSONArray("crew");
        if (crew == null) return "";
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < crew.length() && names.size() < 6; i += 1) {
            JSONObject item = crew.optJSONObject(i);
            if (item == null) continue;
            String job = trimOrEmpty(item.optString("job", ""));
            String department = trimOrEmpty(item.optString("department", ""));
            boolean matches = false;
            for (String candidate : jobs) {
                if (candidate.equalsIgnoreCase(job) || candidate.equalsIgnoreCase(department)
                    || ("Creator".equalsIgnoreCase(candidate) && "Creator".equalsIgnoreCase(job))) {
                    matches = true;
                    break;
                }
            }
            String name = trimOrEmpty(item.optString("name", ""));
            if (matches && !TextUtils.isEmpty(name) && !names.contains(name)) names.add(name);
        }
        return TextUtils.join(", ", names);
    }

    /**
     * 1500000000 gives "$1.5B", 2340000 gives "$2.3M", 950 gives "$950", and zero or negative
     * gives "".
     */
    public static String formatMoney(long value) {
        if (value <= 0) return "";
        if (value >= 1_000_000_000L) return String.format(Locale.US, "$%.1fB", value / 1_000_000_000.0);
        if (value >= 1_000_000L) return String.format(Locale.US, "$%.1fM", value / 1_000_000.0);
        return "$" + value;
    }

    /**
     * Fills only the fields a suggestion carries: title, original title, year, type, genres,
     * overview, poster and id. Every detail-only field is "".
     */
    public static MovieDetails toCard(MovieSuggestion suggestion) {
        return new MovieDetails(
            suggestion.title,
            suggestion.originalTitle,
            suggestion.year,
            suggestion.type,
            suggestion.genres,
            suggestion.overview,
            suggestion.posterUrl,
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            suggestion.tmdbId,
            "",
            "",
            "",
            "",
            "",
            ""
        );
    }

    /**
     * Non-numeric entries read as -1 and never match. In the parseSummary table, 16 is Animation
     * and 35 is Comedy, the ids score checks.
     */
    public static boolean hasGenre(JSONObject item, int id) {
        JSONArray ids = item.optJSONArray("genre_ids");
        if (ids == null) return false;
        for (int i = 0; i < ids.length(); i += 1) if (ids.optInt(i, -1) == id) return true;
        return false;
    }

    /**
     * Starts from popularity and adds bonuses. The title match compares normalized strings and
     * takes only the first that holds: exact display title 5000, exact original title 4500,
     * display title containing the query 2500.
     */
    public static double score(JSONObject item, MovieSuggestion suggestion, ContentKind kind, String title) {
        double score = item.optDouble("popularity", 0.0);
        String query = normalize(title);
        String candidate = normalize(suggestion.title);
        String original = normalize(suggestion.originalTitle);
        if (!TextUtils.isEmpty(query) && query.equals(candidate)) score += 5000.0;
        else if (!TextUtils.isEmpty(query) && query.equals(original)) score += 4500.0;
        else if (!TextUtils.isEmpty(query) && candidate.contains(query)) score += 2500.0;
        // Each type bonus of 1200 applies only when the kind flag is set and the suggestion's type
        // matches it.
        if (kind.movie && "movie".equalsIgnoreCase(suggestion.type)) score += 1200.0;
        if (kind.series && "series".equalsIgnoreCase(suggestion.type)) score += 1200.0;
        if (kind.animated && hasGenre(item, 16)) score += 1400.0;
        // When DeviceProfile.containsAny finds one of these comedy stems in the normalized query,
        // comedies get 2500 and all other items lose 6000. Items whose original_language is one of
        // the five listed codes lose another 1800.
        if (DeviceProfile.containsAny(query, "комеди", "комеді", "смешн", "смішн", "funny", "comedy")) {
            score += hasGenre(item, 35) ? 2500.0 : -6000.0;
            String lang = item.optString("original_language", "");
            if ("hi".equals(lang) || "ta".equals(lang) || "te".equals(lang)
                || "ml".equals(lang) || "kn".equals(lang)) score -= 1800.0;
        }
        // Newer titles gain a tenth per year after 1900, e.g. 2009 adds 10.9, and a non-numeric
        // year adds nothing. Trace: query "up", title "Up", popularity 50, year 2009, kind.movie
        // set: 50 + 5000 + 1200 + 10.9 = 6260.9.
        if (!TextUtils.isEmpty(suggestion.year)) {
            try {
                score += Math.max(0, Integer.parseInt(suggestion.year) - 1900) / 10.0;
            } catch (NumberFormatException ignored) {
                // ignore
            }
        }
        return score;
    }

    /**
     * Lowercases with the root locale and turns every char that is not a letter or digit into a
     * space, then collapses spaces and trims. "Spider-Man: No Way Home" becomes "spider man no way
     * home", and null gives "".
     */
    public static String normalize(String value) {
        if (value == null) return "";
        String lowered = value.toLowerCase(Locale.ROOT);
        StringBuilder normalized = new StringBuilder(lowered.length());
        for (int i = 0; i < lowered.length(); i += 1) {
            char c = lowered.charAt(i);
            if (Character.isLetterOrDigit(c)) normalized.append(c);
            else normalized.append(' ');
        }
        return normalized.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * True for equal non-empty trimmed ids, equal non-empty normalized display titles, or equal
     * non-empty normalized original titles. A display title is never compared with an original
     * title.
     */
    public static boolean isSameTitle(MovieSuggestion first, MovieSuggestion second) {
        String firstId = trimOrEmpty(first.tmdbId);
        String secondId = trimOrEmpty(second.tmdbId);
        if (!TextUtils.isEmpty(firstId) && firstId.equals(secondId)) return true;
        String firstTitle = normalize(first.title);
        String firstOriginal = normalize(first.originalTitle);
        String secondTitle = normalize(second.title);
        String secondOriginal = normalize(second.originalTitle);
        return (!TextUtils.isEmpty(firstTitle) && firstTitle.equals(secondTitle))
            || (!TextUtils.isEmpty(firstOriginal) && firstOriginal.equals(secondOriginal));
    }

    public final HttpURLConnection openTmdbConnection(String url) throws IOException, NoSuchAlgorithmException, JSONException {
        // Only URLs with the TMDB v3 API prefix take this branch. The full URL, including api_key,
        // travels inside the JSON body instead of being requested directly.
        if (!TextUtils.isEmpty(url) && url.startsWith("https://api.themoviedb.org/3/")) {
            // Besides the URL, the body carries the stable device id, app version name and code,
            // and the detected device profile's name and code.
            JSONObject request = new JSONObject()
                .put("url", url)
                .put("deviceId", TzDiagnosticsUtil.stableDeviceId(appContext))
                .put("appVersion", "2.1.33-tvquick")
                .put("appVersionCode", 245)
                .put("profile", DeviceProfile.detectProfile(appContext).displayName)
                .put("profileCode", DeviceProfile.getProfileCode(DeviceProfile.detectProfile(appContext).profileId));
            byte[] payload = request.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = AiAdvisorHelper.openConnection("https://media-proxy.example/tzsearch/tmdb-proxy.php");
            // Both branches allow 12 s to connect and 25 s per read, and the calling thread blocks
            // for that long.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(25000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Example-TV-Search/2.1.33-tvquick ("
                + Build.MANUFACTURER + " " + Build.MODEL + ")");
            // signRequest receives the same payload bytes that are written below, so the body must
            // not be rebuilt between these steps. The signing result goes to
            // ensureServerAuthorized under the "tmdb" name.
            TzDiagnosticsUtil.ensureServerAuthorized("tmdb",
                ServerSession.signRequest(appContext, connection, payload, "tmdb"));
            AiAdvisorHelper.prepareConnection(connection);
            // The body is written and its stream closed here, so callers get a connection that
            // only needs its status and response read.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            return connection;
        }
        // Any other URL is opened as a plain GET with the same timeouts and headers, with no body
        // and no signing.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(25000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "Example-TV-Search/2.1.33-tvquick ("
            + Build.MANUFACTURER + " " + Build.MODEL + ")");
        return connection;
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks and decodes it as UTF-8.
     * try-with-resources closes the stream, and null gives "".
     */
    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream input = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            int count;
            while ((count = input.read(data)) != -1) {
                buffer.write(data, 0, count);
            }
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Prepares values for diagnostic log lines: line breaks become spaces, the text is trimmed,
     * and anything over 140 characters keeps its first 140 plus "...".
     */
    public static String clip(String value) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() > 140 ? clean.substring(0, 140) + "..." : clean;
    }

    /**
     * Falls back to the exception's simple class name, such as "SocketTimeoutException", when the
     * message is null or empty; otherwise the message is returned unchanged.
     */
    public static String errorMessage(Exception error) {
        String message = error.getMessage();
        return TextUtils.isEmpty(message) ? error.getClass().getSimpleName() : String.format(Locale.US, "%s", message);
    }
}
