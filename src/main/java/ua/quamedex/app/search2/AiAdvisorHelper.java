package ua.quamedex.app.search2;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the app's own servers' requests.
 */
public final class AiAdvisorHelper {
    private static final String ANNOUNCEMENTS_ENDPOINT = "https://sampleco.example/tzsearch/announcements.php";

    private AiAdvisorHelper() {}

    /**
     * The vendor's announcements for this app version, in the given language (NetworkTask kind 2).
     * A non-2xx reply throws; items without an id are skipped.
     */
    public static ArrayList<Announcement> fetchAnnouncements(Context context, String appVersion, String language) throws Exception {
        String url = ANNOUNCEMENTS_ENDPOINT + "?appVersion=" + URLEncoder.encode(appVersion == null ? "" : appVersion, StandardCharsets.UTF_8.name())
                + "&language=" + URLEncoder.encode(language == null ? "" : language, StandardCharsets.UTF_8.name());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "SAMPLECO-TV-Search/2.1.33-tvquick");
        ArrayList<Announcement> announcements = new ArrayList<>();
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
            JSONArray items = new JSONObject(TzDiagnosticsUtil.readStreamAsString(connection.getInputStream())).optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || item.optString("id", "").isEmpty()) continue;
                announcements.add(new Announcement(item.optString("id"), item.optString("title", ""), item.optString("text", ""), item.optString("url", "")));
            }
        } finally {
            connection.disconnect();
        }
        TzDiagnosticsUtil.appendDiagnosticLog(context, "announcements_fetched count=" + announcements.size());
        return announcements;
    }

    /** A connection to one of the app's servers (TMDB proxy, AI); the caller sets method, timeouts and headers. */
    public static HttpURLConnection openConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /** The last step before a signed request's body goes out: a signed request is one-time, so never cached. */
    public static void prepareConnection(HttpURLConnection connection) {
        connection.setUseCaches(false);
    }

    /**
     * The text the device key signs for an auth v2 challenge, one field a line, in the order
     * given; the session server rebuilds it the same way.
     */
    public static String buildSignaturePayload(String scheme, String purpose, String challengeId, String nonce,
            String expiresAt, String deviceId, String keyId) {
        return scheme + "\n" + purpose + "\n" + challengeId + "\n" + nonce + "\n" + expiresAt + "\n" + deviceId + "\n" + keyId;
    }
}
