/*
 * Runs one background or UI job picked by an integer kind, and carries the job's inputs in four
 * untyped fields that run() casts to the types that job needs. Kinds 0, 1, 10, 11, 12 and the
 * default open HTTP connections and block until the reply arrives. Each of them logs elapsed time
 * to the diagnostic log and reports through the callback object it was given. Kind 2 fetches
 * announcements through a helper. Kinds 3 to 9 forward their objects to MainActivity or update its
 * state. The weather job posts its outcome back through the activity's main handler.
 */
package ua.quamedex.app.search2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.quamedex.app.MainActivity;

/**
 * Packs a job into a Runnable. A caller must pass objects whose runtime types match the casts for
 * the chosen kind, or run() fails with ClassCastException.
 */
public final class NetworkTask implements Runnable {
    // Selects which job run() performs; the meaning of the other fields depends on it.
    public final int kind;
    /**
     * Owner per kind: SearchResultParser for 0 and 1, Context for 2, MainActivity for 3 to 6,
     * StatusReporter for 7, AuthKeyManager for 8, LocalMediaTmdbCallback for 9, TmdbSearcher for
     * 10 and 11, WatchAvailabilityClient for 12, and WeatherService otherwise.
     */
    public final Object owner;
    /**
     * Mostly a String (prompt, app version, language, query or message text). It is an
     * AppBackgroundUi for kinds 3 and 4 and a MovieSuggestion for kinds 8 and 12.
     */
    public final Object first;
    /**
     * Holds the language for kinds 0, 1, 2 and the default. Otherwise it holds a dialog, source
     * type, suggestion, list or AtomicBoolean, depending on kind.
     */
    public final Object second;
    /**
     * The destination for results in the fetch jobs. For kinds 3 to 9 it is instead a pass-through
     * value such as a Runnable, SourceConfig, dialog, list, TimeoutTask or LocalMediaItem.
     */
    public final Object callback;

    /**
     * The three constructors differ only in argument order, and the String-typed parameter lets
     * overload resolution tell them apart. All three fill the same fields, so which one was used
     * does not change what run() does.
     */
    public NetworkTask(Object owner, Object first, Object second, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.callback = callback;
    }

    public NetworkTask(Object owner, Object second, Object callback, String first, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.second = second;
        this.callback = callback;
        this.first = first;
    }

    public NetworkTask(Object owner, Object second, String first, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.second = second;
        this.first = first;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Any kind outside 0 to 12, negative values included, falls through to the weather fetch.
        switch (this.kind) {
            case 0:
                requestAssistant();
                break;
            case 1:
                requestAdvisor();
                break;
            case 2:
                fetchAnnouncements();
                break;
            case 3:
                // Kinds 3 to 6 only cast and forward. The field-to-parameter order differs per
                // case; for example, kind 5 passes second before first.
                MainActivity.confirmBackgroundUi((MainActivity) this.owner, (AppBackgroundUi) this.first,
                        (AlertDialog) this.second, (Runnable) this.callback);
                break;
            case 4:
                MainActivity.applySourceSelection((MainActivity) this.owner, (AppBackgroundUi) this.first,
                        (SourceType) this.second, (SourceConfig) this.callback);
                break;
            case 5:
                MainActivity.openAppForQuery((MainActivity) this.owner, (SearchSuggestion) this.second,
                        (String) this.first, (AlertDialog) this.callback);
                break;
            case 6:
                MainActivity.applyDialogList((MainActivity) this.owner, (AlertDialog) this.second,
                        (List) this.callback, (String) this.first);
                break;
            case 7:
                handleInternalAdbFailure();
                break;
            case 8:
                handleMovieSaved();
                break;
            case 9:
                handleMediaIdentification();
                break;
            case 10:
                fetchRecommendations();
                break;
            case 11:
                fetchTmdbDetails();
                break;
            case 12:
                fetchWatchCache();
                break;
            default:
                fetchWeather();
                break;
        }
    }

    /**
     * Posts the prompt as a signed JSON request to the AI search endpoint. On success it hands the
     * answer text and parsed suggestions to onResults; any failure goes to onError with a fixed
     * retry message or a status-based message.
     */
    private void requestAssistant() {
        String prompt = (String) this.first;
        String requestedLanguage = (String) this.second;
        SearchListener listener = (SearchListener) this.callback;
        SearchResultParser searchResultParser = (SearchResultParser) this.owner;
        Context context = searchResultParser.appContext;
        long startedAt = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("prompt", prompt);
            // A null or empty language is sent as "auto".
            body.put("language", TextUtils.isEmpty(requestedLanguage) ? "auto" : requestedLanguage);
            body.put("appVersion", "2.1.33-tvquick");
            body.put("appVersionCode", 245);
            body.put("deviceId", TzDiagnosticsUtil.stableDeviceId(context));
            body.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("profile", DeviceProfile.detectProfile(context).displayName);
            // Each license value is read from the feature_gate preferences and added only when
            // non-empty, so a device without stored license data simply omits those keys.
            SharedPreferences licensePrefs = context.getSharedPreferences("feature_gate", 0);
            String email = licensePrefs.getString("license_email", "");
            String key = licensePrefs.getString("license_key", "");
            String token = licensePrefs.getString("license_token", "");
            if (!TextUtils.isEmpty(email)) {
                body.put("licenseEmail", email);
            }
            if (!TextUtils.isEmpty(key)) {
                body.put("licenseKey", key);
            }
            if (!TextUtils.isEmpty(token)) {
                body.put("licenseToken", token);
            }
            // The body is serialized once so that the same bytes are both signed and written.
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            connection = AiAdvisorHelper.openConnection("https://tv-search.example/api/ai-search-v24-smart-navigator.php");
            // The connect timeout is 12 seconds and the read timeout 45 seconds; the advisor
            // request below allows 50 seconds for reading.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(45000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ExampleVendor-TV-Search/2.1.33-tvquick");
            // Signing and prepareConnection happen before getOutputStream because
            // HttpURLConnection rejects header changes once it is connected. signRequest receives
            // the exact body bytes, and its outcome is passed to ensureServerAuthorized with the
            // "ai" tag.
            TzDiagnosticsUtil.ensureServerAuthorized("ai", ServerSession.signRequest(context, connection, data, "ai"));
            AiAdvisorHelper.prepareConnection(connection);
            OutputStream output = connection.getOutputStream();
            // If the write fails, the stream is closed and any close failure is attached as
            // suppressed to the write error. That error is then rethrown to the outer catch.
            try {
                output.write(data);
            } catch (Throwable writeFailure) {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable closeFailure) {
                        writeFailure.addSuppressed(closeFailure);
                    }
                }
                throw writeFailure;
            }
            // Closing the stream completes the request body before getResponseCode waits for the
            // reply.
            output.close();
            int status = connection.getResponseCode();
            // A 2xx status reads the normal stream and any other status reads the error stream;
            // for example, 401 reads getErrorStream.
            String rawResponse = SearchResultParser.readStream(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            // This runs before JSON parsing, so auth-failure handling still happens when the error
            // body is not valid JSON.
            ServerSession.clearOnAuthFailure(context, status, rawResponse);
            JSONObject responseJson = new JSONObject(rawResponse);
            // Success needs both a 2xx status and "ok": true. A 200 reply with no "ok" key counts
            // as an error, and its message is derived from the status alone.
            if (status < 200 || status >= 300 || !responseJson.optBoolean("ok", false)) {
                TzDiagnosticsUtil.appendDiagnosticLog(context, "ai_http_error elapsed_ms=" + (System.currentTimeMillis() - startedAt) + " code=" + status + " message=" + SearchResultParser.unavailableMessage(status));
                listener.onError(SearchResultParser.unavailableMessage(status));
                return;
            }
            ArrayList<MovieSuggestion> parsedResults = searchResultParser.parseResults(responseJson.optJSONArray("items"));
            int posters = SearchResultParser.countWithPoster(parsedResults);
            JSONObject meta = responseJson.optJSONObject("_meta");
            searchResultParser.saveRatingStats(responseJson.optJSONObject("ratingStats"));
            StringBuilder sb = new StringBuilder();
            sb.append("ai_http_done elapsed_ms=").append(System.currentTimeMillis() - startedAt);
            sb.append(" count=").append(parsedResults.size());
            sb.append(" posters=").append(posters);
            // When _meta is absent, cached logs false and server_ms logs -1.
            sb.append(" cached=").append(meta != null && meta.optBoolean("cached", false));
            sb.append(" server_ms=").append(meta != null ? meta.optInt("elapsedMs", -1) : -1);
            TzDiagnosticsUtil.appendDiagnosticLog(context, sb.toString());
            listener.onResults(responseJson.optString("answer", ""), parsedResults);
        } catch (Exception e) {
            TzDiagnosticsUtil.appendDiagnosticLog(context, "ai_http_exception elapsed_ms=" + (System.currentTimeMillis() - startedAt) + " message=" + "STEFANIA temporarily unavailable. Please retry.");
            listener.onError("STEFANIA temporarily unavailable. Please retry.");
        } finally {
            // Disconnect runs on every path, including the early return after an error reply.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Follows the same signed POST flow as requestAssistant, but with action "advisor". It differs
     * in four ways: a null prompt is sent as "", no license keys are added, the read timeout is 50
     * seconds, and results go to AiAnswerCallback.onAnswer.
     */
    private void requestAdvisor() {
        String language = (String) this.second;
        AiAnswerCallback callback = (AiAnswerCallback) this.callback;
        SearchResultParser searchResultParser = (SearchResultParser) this.owner;
        Context context = searchResultParser.appContext;
        long startedAt = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("action", "advisor");
            String prompt = (String) this.first;
            body.put("prompt", prompt == null ? "" : prompt);
            body.put("language", TextUtils.isEmpty(language) ? "auto" : language);
            body.put("appVersion", "2.1.33-tvquick");
            body.put("appVersionCode", 245);
            body.put("deviceId", TzDiagnosticsUtil.stableDeviceId(context));
            body.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("profile", DeviceProfile.detectProfile(context).displayName);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            connection = AiAdvisorHelper.openConnection("https://tv-search.example/api/ai-search-v24-smart-navigator.php");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(50000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ExampleVendor-TV-Search/2.1.33-tvquick");
            TzDiagnosticsUtil.ensureServerAuthorized("ai", ServerSession.signRequest(context, connection, data, "ai"));
            AiAdvisorHelper.prepareConnection(connection);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(data);
            } catch (Throwable writeFailure) {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable closeFailure) {
                        writeFailure.addSuppressed(closeFailure);
                    }
                }
                throw writeFailure;
            }
            output.close();
            int status = connection.getResponseCode();
            String raw = SearchResultParser.readStream(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            ServerSession.clearOnAuthFailure(context, status, raw);
            JSONObject jsonResponse = new JSONObject(raw);
            if (status < 200 || status >= 300 || !jsonResponse.optBoolean("ok", false)) {
                String message = SearchResultParser.unavailableMessage(status);
                TzDiagnosticsUtil.appendDiagnosticLog(context, "ai_advisor_error elapsed_ms=" + (System.currentTimeMillis() - startedAt) + " code=" + status + " message=" + message);
                callback.onError(message);
                return;
            }
            String answer = jsonResponse.optString("answer", "");
            ArrayList<MovieSuggestion> results = searchResultParser.parseResults(jsonResponse.optJSONArray("items"));
            // len is the length of the answer text; count and posters describe the parsed items.
            TzDiagnosticsUtil.appendDiagnosticLog(context, "ai_advisor_done elapsed_ms=" + (System.currentTimeMillis() - startedAt) + " len=" + answer.length() + " count=" + results.size() + " posters=" + SearchResultParser.countWithPoster(results));
            callback.onAnswer(answer, results);
        } catch (Exception e) {
            TzDiagnosticsUtil.appendDiagnosticLog(context, "ai_advisor_exception elapsed_ms=" + (System.currentTimeMillis() - startedAt) + " message=" + "STEFANIA temporarily unavailable. Please retry.");
            callback.onError("STEFANIA temporarily unavailable. Please retry.");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Fetches announcements for the given version and language, then callback.kind selects the
     * handler: 0 shows them and any other value refreshes them. On an exception only a log line is
     * written, and neither MainActivity method is called.
     */
    private void fetchAnnouncements() {
        Context context = (Context) this.owner;
        String appVersion = (String) this.first;
        String language = (String) this.second;
        ProviderAnnouncementCallback callback = (ProviderAnnouncementCallback) this.callback;
        try {
            ArrayList items = AiAdvisorHelper.fetchAnnouncements(context, appVersion, language);
            switch (callback.kind) {
                case 0:
                    MainActivity.showAnnouncements((MainActivity) callback.activity, items);
                    break;
                default:
                    MainActivity.refreshAnnouncements((MainActivity) callback.activity, items);
                    break;
            }
        } catch (Exception e) {
            TzDiagnosticsUtil.appendDiagnosticLog(context, "announcements_error " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * Reads what the query asks for (week, tomorrow, place), settles on a place, fetches the
     * forecast and logs how the place was chosen. It then posts an ActivityTask to the activity's
     * main handler: kind 4 with the report on success, or kind 5 with an error message. The
     * generation and label read from the callback before the request travel with either result.
     */
    private void fetchWeather() {
        String language = (String) this.second;
        WeatherService weatherService = (WeatherService) this.owner;
        long startedAt = System.currentTimeMillis();
        String query = (String) this.first;
        InputSource2 callback = (InputSource2) this.callback;
        String label = (String) callback.label;
        int generation = callback.generation;
        MainActivity activity = (MainActivity) callback.activity;
        Context context = weatherService.appContext;
        try {
            // A null query throws here, inside the try, and is handled by the catch like any other
            // failure.
            String clean = query.trim();
            String key = WeatherService.normalizeKey(clean);
            // isWeek is true when the normalized key contains any of several fixed phrases or
            // "week". isTomorrow is checked separately, so both can be true and both are passed to
            // fetchForecast.
            boolean isWeek = key.contains("\u043d\u0430 \u043d\u0435\u0434\u0435\u043b\u044e")
                    || key.contains("\u043d\u0430 \u0442\u0438\u0436\u0434\u0435\u043d\u044c")
                    || key.contains("\u0442\u0438\u0436\u0434\u0435\u043d\u044c")
                    || key.contains("\u043d\u0435\u0434\u0435\u043b\u044e")
                    || key.contains("week");
            boolean isTomorrow = key.contains("\u0437\u0430\u0432\u0442\u0440\u0430") || key.contains("tomorrow");
            String location = WeatherService.parseLocationQuery(clean);
            String city;
            boolean usingLastCity;
            // The place comes from the query first, then from the saved last_city, and only when
            // both are empty from detectLocation. For example, a query naming no place with
            // last_city "Lviv" calls resolveCity("Lviv", language) and logs savedCity=true.
            if (TextUtils.isEmpty(location)) {
                SharedPreferences prefs = context.getSharedPreferences("tz_weather", Context.MODE_PRIVATE);
                city = prefs.getString("last_city", "");
                usingLastCity = !TextUtils.isEmpty(city);
            } else {
                city = location;
                usingLastCity = false;
            }
            Place place = TextUtils.isEmpty(city) ? weatherService.detectLocation() : WeatherService.resolveCity(city, language);
            String placeName = place.city;
            // last_city is written only when the query itself named a place and resolution
            // returned a name. A remembered or auto-detected place therefore never overwrites it.
            if (!TextUtils.isEmpty(location) && !TextUtils.isEmpty(placeName)) {
                context.getSharedPreferences("tz_weather", Context.MODE_PRIVATE).edit().putString("last_city", placeName).apply();
            }
            WeatherReport report = WeatherService.fetchForecast(place, isWeek, isTomorrow);
            StringBuilder sb = new StringBuilder();
            sb.append("weather_done elapsed_ms=").append(System.currentTimeMillis() - startedAt);
            sb.append(" auto=").append(place.detected);
            sb.append(" explicitCity=").append(!TextUtils.isEmpty(location));
            sb.append(" savedCity=").append(usingLastCity);
            String cityForLog;
            // The city in the log has its spaces normalized and is capped at 120 characters; a
            // null name logs as empty.
            if (placeName == null) {
                cityForLog = "";
            } else {
                cityForLog = WeatherService.normalizeSpaces(placeName);
                if (cityForLog.length() > 120) {
                    cityForLog = cityForLog.substring(0, 120);
                }
            }
            sb.append(" city=").append(cityForLog);
            TzDiagnosticsUtil.appendDiagnosticLog(context, sb.toString());
            MainActivity.getMainHandler(activity).post(new ActivityTask(callback, generation, label, report, 4));
        } catch (Exception e) {
            // The log copy of the message is capped at 120 characters. The message posted to the
            // UI falls back to the exception class name when empty and is capped at 160, so a
            // 200-character message posts only its first 160 characters.
            String logMessage = "";
            String rawMessage = e.getMessage();
            if (rawMessage != null) {
                logMessage = WeatherService.normalizeSpaces(rawMessage);
                if (logMessage.length() > 120) {
                    logMessage = logMessage.substring(0, 120);
                }
            }
            TzDiagnosticsUtil.appendDiagnosticLog(context, "weather_error elapsed_ms=" + (System.currentTimeMillis() - startedAt) + " message=" + logMessage);
            String message = e.getMessage();
            if (TextUtils.isEmpty(message)) {
                message = e.getClass().getSimpleName();
            }
            if (message.length() > 160) {
                message = message.substring(0, 160);
            }
            // This second log line uses the activity as its context and passes the message through
            // sanitizeForLog.
            TzDiagnosticsUtil.appendDiagnosticLog(activity, "weather_failed generation=" + generation + " error=" + MainActivity.sanitizeForLog(message));
            MainActivity.getMainHandler(activity).post(new ActivityTask(callback, generation, label, message, 5));
        }
    }

    /**
     * Loads full details for one suggestion in a single request, appending credits, videos, images
     * and reviews. Each path inside the method ends by handing a card to update. An empty id, a
     * non-2xx status or an exception falls back to toCard(suggestion), so the caller gets the
     * basic card instead of nothing.
     */
    private void fetchTmdbDetails() {
        MovieSuggestion suggestion = (MovieSuggestion) this.second;
        MovieDetailsUpdater callback = (MovieDetailsUpdater) this.callback;
        String language = (String) this.first;
        TmdbSearcher tmdbSearcher = (TmdbSearcher) this.owner;
        Context context = tmdbSearcher.appContext;
        long startedAt = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            String type = suggestion.mediaType;
            String id = suggestion.tmdbId;
            // Only a media type equal to "tv", in any case, uses the tv endpoint; null or any
            // other value uses movie.
            String media = "tv".equalsIgnoreCase(type) ? "tv" : "movie";
            if (TextUtils.isEmpty(id)) {
                callback.update(TmdbSearcher.toCard(suggestion));
                return;
            }
            // The language is normalized first and then URL-encoded for the query string.
            connection = tmdbSearcher.openTmdbConnection(("tv".equals(media) ? "https://api.themoviedb.org/3/tv/" : "https://api.themoviedb.org/3/movie/") + id + "?api_key=" + tmdbSearcher.apiKey() + "&language=" + URLEncoder.encode(TmdbSearcher.normalizeLanguage(language), StandardCharsets.UTF_8.name()) + "&append_to_response=credits,videos,images,reviews");
            int status = connection.getResponseCode();
            String raw = TmdbSearcher.readStream(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            ServerSession.clearOnAuthFailure(context, status, raw);
            if (status >= 200 && status < 300) {
                callback.update(TmdbSearcher.parseDetails(new JSONObject(raw), media, suggestion));
                return;
            }
            TzDiagnosticsUtil.appendDiagnosticLog(context, "tmdb_details_http_error elapsed_ms=" + (System.currentTimeMillis() - startedAt) + " code=" + status + " id=" + id);
            callback.update(TmdbSearcher.toCard(suggestion));
        } catch (Exception e) {
            TzDiagnosticsUtil.appendDiagnosticLog(context, "tmdb_details_exception elapsed_ms=" + (System.currentTimeMillis() - startedAt) + " id=" + suggestion.tmdbId + " error=" + TmdbSearcher.errorMessage(e));
            callback.update(TmdbSearcher.toCard(suggestion));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Gathers "recommendations" and "similar" for one title into one map, sorts them by the value
     * FieldExtractor(2) reads, highest first, and returns at most 24 suggestions through
     * onSimilarLoaded.
     */
    private void fetchRecommendations() {
        String language = (String) this.first;
        TmdbSearcher tmdbSearcher = (TmdbSearcher) this.owner;
        long startedAt = System.currentTimeMillis();
        MovieSuggestion source = (MovieSuggestion) this.second;
        String tmdbId = source.tmdbId;
        InputSource2 callback = (InputSource2) this.callback;
        Context context = tmdbSearcher.appContext;
        try {
            // Without an id no request is made, and an empty list is delivered as a normal result.
            if (TextUtils.isEmpty(tmdbId)) {
                callback.onSimilarLoaded(Collections.emptyList());
                return;
            }
            String mediaType = "tv".equalsIgnoreCase(source.mediaType) ? "tv" : "movie";
            String normalizedLang = TmdbSearcher.normalizeLanguage(language);
            // Both addRelated calls fill the same map, so an entry under a key that is already
            // present does not produce a second card. Insertion order keeps recommendations ahead
            // of similar ones.
            LinkedHashMap<String, CacheEntry2> results = new LinkedHashMap<>();
            tmdbSearcher.addRelated(mediaType, source.tmdbId, "recommendations", normalizedLang, results, source);
            tmdbSearcher.addRelated(mediaType, source.tmdbId, "similar", normalizedLang, results, source);
            ArrayList<CacheEntry2> cards = new ArrayList<>(results.values());
            // Collections.sort is stable, so cards with equal values keep their map order after
            // the descending sort.
            Collections.sort(cards, Comparator.comparingDouble(new FieldExtractor(2)).reversed());
            ArrayList<MovieSuggestion> result = new ArrayList<>();
            // The loop stops at 24 results; for example, 30 merged cards yield the 24 highest, and
            // 10 cards yield all 10.
            for (int index = 0; index < cards.size() && result.size() < 24; index++) {
                result.add(cards.get(index).suggestion);
            }
            TzDiagnosticsUtil.appendDiagnosticLog(context, "tmdb_similar_done elapsed_ms=" + (System.currentTimeMillis() - startedAt) + " id=" + tmdbId + " media=" + mediaType + " count=" + result.size());
            callback.onSimilarLoaded(result);
        } catch (Exception e) {
            TzDiagnosticsUtil.appendDiagnosticLog(context, "tmdb_similar_exception elapsed_ms=" + (System.currentTimeMillis() - startedAt) + " id=" + tmdbId + " error=" + TmdbSearcher.errorMessage(e));
            // Unlike the details fetch, failures here go to onError instead of producing a
            // fallback result.
            callback.onError(TmdbSearcher.errorMessage(e));
        }
    }

    /**
     * Asks the watch-availability service, in "get" mode, about one title for the listed apps'
     * package names. Reply items are matched back to those apps by package name and converted to
     * SearchResult entries, which go to onWatchCache together with the server's cached flag.
     */
    private void fetchWatchCache() {
        MovieSuggestion item = (MovieSuggestion) this.first;
        List<SearchSuggestion> apps = (List) this.second;
        MovieDetailsUpdater callback = (MovieDetailsUpdater) this.callback;
        WatchAvailabilityClient watchAvailabilityClient = (WatchAvailabilityClient) this.owner;
        Context context = watchAvailabilityClient.context;
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject();
            request.put("mode", "get");
            request.put("tmdbId", WatchAvailabilityClient.trimOrEmpty(item.tmdbId));
            request.put("title", WatchAvailabilityClient.trimOrEmpty(item.title));
            request.put("originalTitle", WatchAvailabilityClient.trimOrEmpty(item.originalTitle));
            request.put("year", WatchAvailabilityClient.trimOrEmpty(item.year));
            String mediaType = item.mediaType;
            // When mediaType is empty, an item whose type is "series", in any case, is sent as
            // "tv"; anything else is sent as "movie".
            if (TextUtils.isEmpty(mediaType)) {
                mediaType = "series".equalsIgnoreCase(item.type) ? "tv" : "movie";
            }
            request.put("mediaType", mediaType);
            // The language comes from the device's default locale, not from a caller-supplied
            // value.
            request.put("language", Locale.getDefault().toLanguageTag());
            request.put("deviceId", TzDiagnosticsUtil.stableDeviceId(context));
            request.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            request.put("profile", DeviceProfile.detectProfile(context).displayName);
            request.put("appVersion", "2.1.33-tvquick");
            request.put("appVersionCode", 245);
            JSONArray packages = new JSONArray();
            // Null apps and apps with an empty package name are skipped. A null list throws here
            // and ends in onError.
            for (SearchSuggestion app : apps) {
                if (app != null && !TextUtils.isEmpty(app.packageName)) {
                    packages.put(app.packageName);
                }
            }
            request.put("packages", packages);
            connection = watchAvailabilityClient.openPostConnection(request.toString().getBytes(StandardCharsets.UTF_8));
            int status = connection.getResponseCode();
            String raw = WatchAvailabilityClient.readStream(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            ServerSession.clearOnAuthFailure(context, status, raw);
            JSONObject json = new JSONObject(raw);
            if (status < 200 || status >= 300 || !json.optBoolean("ok", false)) {
                // The error text is the reply's "error" field, or "HTTP <status>" when that field
                // is missing. For example, a 503 gives "HTTP 503", and a 200 reply with ok false
                // gives "HTTP 200".
                String error = json.optString("error", "HTTP " + status);
                callback.onError(error);
                return;
            }
            // If two apps share a package name, the later one replaces the earlier in the map, so
            // reply items match the later app.
            LinkedHashMap<String, SearchSuggestion> appMap = new LinkedHashMap<>();
            for (SearchSuggestion app : apps) {
                if (app != null && !TextUtils.isEmpty(app.packageName)) {
                    appMap.put(app.packageName, app);
                }
            }
            ArrayList<SearchResult> cleanedResult = new ArrayList<>();
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject cacheItem = items.optJSONObject(index);
                    if (cacheItem != null) {
                        // Reply items whose package name matches no listed app, and items that
                        // fromJson turns into null, are dropped.
                        SearchSuggestion app = appMap.get(cacheItem.optString("packageName", ""));
                        if (app != null) {
                            SearchResult result = WatchAvailabilityClient.fromJson(app, cacheItem, item);
                            if (result != null) {
                                cleanedResult.add(result);
                            }
                        }
                    }
                }
            }
            // The cached flag is false when _meta is missing.
            boolean cached = json.optJSONObject("_meta") != null && json.optJSONObject("_meta").optBoolean("cached", false);
            StringBuilder sb = new StringBuilder();
            sb.append("watch_cache_fetch_done elapsed_ms=").append(System.currentTimeMillis() - start);
            sb.append(" count=").append(cleanedResult.size());
            sb.append(" cached=").append(cached);
            sb.append(" tmdb=").append(WatchAvailabilityClient.abbreviate(item.tmdbId));
            sb.append(" title=").append(WatchAvailabilityClient.abbreviate(item.title));
            TzDiagnosticsUtil.appendDiagnosticLog(context, sb.toString());
            callback.onWatchCache(cleanedResult, cached);
        } catch (Exception e) {
            TzDiagnosticsUtil.appendDiagnosticLog(context, "watch_cache_fetch_error elapsed_ms=" + (System.currentTimeMillis() - start) + " message=" + WatchAvailabilityClient.errorMessage(e));
            callback.onError(WatchAvailabilityClient.errorMessage(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reports an internal ADB failure only once: compareAndSet lets only a run that finds the
     * shared flag false go on, and later runs with the same flag do nothing. The winning run
     * removes the pending TimeoutTask from the main handler so it no longer fires, then shows the
     * failure text in the status view and as a long toast.
     */
    private void handleInternalAdbFailure() {
        StatusReporter holder = (StatusReporter) this.owner;
        AtomicBoolean done = (AtomicBoolean) this.second;
        if (done.compareAndSet(false, true)) {
            MainActivity activity = (MainActivity) holder.activity;
            MainActivity.getMainHandler(activity).removeCallbacks((TimeoutTask) this.callback);
            String message = MainActivity.internalAdbFailureText(activity, (String) this.first);
            MainActivity.getStatusView(activity).setText(message);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Forwards the source type, query text and item list to MainActivity.identifyMedia for the
     * callback's activity.
     */
    private void handleMediaIdentification() {
        MainActivity activity = (MainActivity) ((LocalMediaTmdbCallback) this.owner).activity;
        List items = (List) this.callback;
        MainActivity.identifyMedia(activity, (SourceType) this.second, (String) this.first, items);
    }

    /**
     * Chooses the suggestion to key on: the list's first element, unless the list is null or empty
     * or that element is null, in which case first is used. It then stores the LocalMediaItem from
     * callback in the activity's local media map under keyFor and refreshes that suggestion.
     */
    private void handleMovieSaved() {
        AuthKeyManager manager = (AuthKeyManager) this.owner;
        List<MovieSuggestion> list = (List) this.second;
        MovieSuggestion suggestion;
        if (list == null || list.isEmpty() || list.get(0) == null) {
            suggestion = (MovieSuggestion) this.first;
        } else {
            suggestion = list.get(0);
        }
        MainActivity activity = (MainActivity) manager.owner;
        MainActivity.getLocalMediaMap(activity).put(MainActivity.keyFor(activity, suggestion), (LocalMediaItem) this.callback);
        MainActivity.refreshSuggestion(activity, suggestion);
    }
}
