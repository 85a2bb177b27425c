/*
 * Sends one rating as a signed JSON POST and reports the outcome through RatingCallback. It does
 * blocking network I/O on whichever thread runs it. The body carries the prompt, language, rating,
 * result count, app version, device id, device model and detected profile. A 2xx reply with ok set
 * to true logs timing, saves the returned ratingStats through the helper, and passes the result to
 * onSuccess. Every other reply or exception is logged and reported to onError. The connection is
 * disconnected in every case.
 */
package ua.quamedex.app.search2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class RatingSubmitTask implements Runnable {

    public final SearchResultParser helper;
    public final int rating;
    public final int resultCount;
    public final String prompt;
    public final String language;
    public final RatingCallback callback;

    public RatingSubmitTask(
            SearchResultParser helper,
            String prompt,
            String language,
            int rating,
            int resultCount,
            RatingCallback callback
    ) {
        this.helper = helper;
        this.prompt = prompt;
        this.language = language;
        this.rating = rating;
        this.resultCount = resultCount;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The helper's context serves device id lookup, profile detection, signing, session
        // clearing and every log line.
        Context context = helper.appContext;
        // Each log line reports time since this point as elapsed_ms, including the exception path.
        long startedAt = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("action", "rate");
            body.put("prompt", prompt != null ? prompt : "");
            // A null prompt is sent as an empty string; a null or empty language is sent as auto.
            body.put("language", TextUtils.isEmpty(language) ? "auto" : language);
            body.put("rating", rating);
            body.put("resultCount", resultCount);
            body.put("appVersion", "2.1.33-tvquick");
            body.put("appVersionCode", 245);
            body.put("deviceId", TzDiagnosticsUtil.stableDeviceId(context));
            body.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("profile", DeviceProfile.detectProfile(context).displayName);
            // The body is serialized once, and this same array is both signed and written, so the
            // signature covers exactly the bytes sent.
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            conn = AiAdvisorHelper.openConnection("https://search.example/ai-search-v24-smart-navigator.php");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "EXAMPLECO-TV-Search/2.1.33-tvquick");
            // Signing and headers come before getOutputStream, because HttpURLConnection does not
            // allow request properties to be set once it has connected.
            TzDiagnosticsUtil.ensureServerAuthorized("ai", ServerSession.signRequest(context, conn, bytes, "ai"));
            AiAdvisorHelper.prepareConnection(conn);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            int code = conn.getResponseCode();
            // Non-2xx replies are read from the error stream so the server's message body can
            // still be parsed.
            InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            String response = SearchResultParser.readStream(stream);
            // This runs before JSON parsing, so session clearing happens even when the reply is
            // not valid JSON.
            ServerSession.clearOnAuthFailure(context, code, response);
            // A non-JSON reply throws here and ends up in the generic error branch.
            JSONObject json = new JSONObject(response);
            // Success needs both a 2xx code and ok true. A 2xx reply with ok missing or false
            // takes the error path, with a message chosen from the code.
            if (code >= 200 && code < 300 && json.optBoolean("ok", false)) {
                TzDiagnosticsUtil.appendDiagnosticLog(context, "ai_rating_sent elapsed_ms=" + (System.currentTimeMillis() - startedAt)
                        + " rating=" + rating + " resultCount=" + resultCount);
                callback.onSuccess(helper.saveRatingStats(json.optJSONObject("ratingStats")));
                return;
            }
            String message = SearchResultParser.unavailableMessage(code);
            TzDiagnosticsUtil.appendDiagnosticLog(context, "ai_rating_error elapsed_ms=" + (System.currentTimeMillis() - startedAt)
                    + " code=" + code + " message=" + message);
            callback.onError(message);
        } catch (Exception e) {
            TzDiagnosticsUtil.appendDiagnosticLog(context, "ai_rating_exception elapsed_ms=" + (System.currentTimeMillis() - startedAt)
                    + " message=STEFANIA temporarily unavailable. Please retry.");
            callback.onError("STEFANIA temporarily unavailable. Please retry.");
        } finally {
            // conn is still null if the failure happened before openConnection returned.
            if (conn != null) conn.disconnect();
        }
    }
}
