/*
 * Sends one user rating for a search result to a remote service as a signed JSON POST and reports
 * the outcome through the callback. The request carries the prompt, language, rating, result
 * count, optional suggestion details, app version and device identity. The body is signed and the
 * connection prepared before the body is written. The status and body are then read, and both are
 * handed to ServerSession.clearOnAuthFailure. A 2xx reply with ok true has its ratingStats saved
 * through the parser and passed to onSuccess. Any other reply or any Exception calls onError, and
 * the connection is disconnected on every path.
 */
package ua.quamedex.app.search2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class RatingRequest implements Runnable {
    public final SearchResultParser parser;
    public final String prompt;
    public final String language;
    public final int rating;
    public final int resultCount;
    public final MovieSuggestion suggestion;
    public final RatingCallback callback;

    public RatingRequest(SearchResultParser searchResultParser, String prompt, String language, int rating, int resultCount, MovieSuggestion movieSuggestion, RatingCallback ratingCallback) {
        this.parser = searchResultParser;
        this.prompt = prompt;
        this.language = language;
        this.rating = rating;
        this.resultCount = resultCount;
        this.suggestion = movieSuggestion;
        this.callback = ratingCallback;
    }

    @Override
    public final void run() {
        Context context = this.parser.appContext;
        // The start time feeds the elapsed_ms value in each diagnostic log line.
        long startedAt = System.currentTimeMillis();
        HttpURLConnection httpURLConnection = null;
        try {
            JSONObject request = new JSONObject();
            request.put("action", "rate");
            request.put("kind", "item");
            // A null prompt becomes empty, and a null or empty language becomes auto, so both
            // fields are always present.
            request.put("prompt", this.prompt != null ? this.prompt : "");
            request.put("language", !TextUtils.isEmpty(language) ? language : "auto");
            request.put("rating", rating);
            request.put("resultCount", resultCount);
            // Suggestion fields are sent only when a suggestion exists. Otherwise the success log
            // uses empty strings for title and tmdb.
            if (suggestion != null) {
                request.put("title", suggestion.title);
                request.put("originalTitle", suggestion.originalTitle);
                request.put("year", suggestion.year);
                request.put("type", suggestion.type);
                request.put("mediaType", suggestion.mediaType);
                request.put("tmdbId", suggestion.tmdbId);
                request.put("genres", suggestion.genres);
                request.put("searchQuery", suggestion.searchQuery);
                request.put("tmdbQuery", suggestion.tmdbQuery);
            }
            request.put("appVersion", "2.1.33-tvquick");
            request.put("appVersionCode", 245);
            request.put("deviceId", TzDiagnosticsUtil.stableDeviceId(context));
            request.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            request.put("profile", DeviceProfile.detectProfile(context).displayName);
            // The body is encoded to UTF-8 once, so the same bytes are both signed and written.
            byte[] bytes = request.toString().getBytes(StandardCharsets.UTF_8);
            httpURLConnection = AiAdvisorHelper.openConnection("https://service.example/tvsearch/ai-search-v24-smart-navigator.php");
            httpURLConnection.setConnectTimeout(8000);
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            httpURLConnection.setRequestProperty("Accept", "application/json");
            httpURLConnection.setRequestProperty("User-Agent", "ACME-TV-Search/2.1.33-tvquick");
            // Signing uses the exact bytes written below. Its result goes to
            // ensureServerAuthorized for the ai scope before the body is written.
            TzDiagnosticsUtil.ensureServerAuthorized("ai", ServerSession.signRequest(context, httpURLConnection, bytes, "ai"));
            AiAdvisorHelper.prepareConnection(httpURLConnection);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            try {
                outputStream.write(bytes);
            } catch (Throwable writeError) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable closeError) {
                        writeError.addSuppressed(closeError);
                    }
                }
                throw writeError;
            }
            outputStream.close();
            int responseCode = httpURLConnection.getResponseCode();
            // Non-2xx codes read the error stream instead, since getInputStream throws for error
            // statuses.
            boolean success = responseCode >= 200 && responseCode < 300;
            String body = SearchResultParser.readStream(success ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream());
            ServerSession.clearOnAuthFailure(context, responseCode, body);
            // A body that is not valid JSON throws here and lands in the Exception branch.
            JSONObject response = new JSONObject(body);
            // Both a 2xx status and ok true are required. A 2xx reply with ok missing or false is
            // reported as an error, with the message chosen by status code.
            if (success && response.optBoolean("ok", false)) {
                TzDiagnosticsUtil.appendDiagnosticLog(context, new StringBuilder().append("ai_item_rating_sent elapsed_ms=").append(System.currentTimeMillis() - startedAt).append(" rating=").append(rating).append(" resultCount=").append(resultCount).append(" title=").append(suggestion != null ? suggestion.title : "").append(" tmdb=").append(suggestion != null ? suggestion.tmdbId : "").toString());
                callback.onSuccess(this.parser.saveRatingStats(response.optJSONObject("ratingStats")));
            } else {
                String unavailableMessage = SearchResultParser.unavailableMessage(responseCode);
                TzDiagnosticsUtil.appendDiagnosticLog(context, "ai_item_rating_error elapsed_ms=" + (System.currentTimeMillis() - startedAt) + " code=" + responseCode + " message=" + unavailableMessage);
                callback.onError(unavailableMessage);
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } catch (Exception e) {
            // Any Exception, including network, signing, JSON or callback failures, is logged and
            // reported with one fixed retry message.
            TzDiagnosticsUtil.appendDiagnosticLog(context, "ai_item_rating_exception elapsed_ms=" + (System.currentTimeMillis() - startedAt) + " message=" + "NOVA temporarily unavailable. Please retry.");
            callback.onError("NOVA temporarily unavailable. Please retry.");
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } catch (Throwable error) {
            // Throwables that are not Exceptions still disconnect first, then propagate unchanged.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            throw error;
        }
    }
}
