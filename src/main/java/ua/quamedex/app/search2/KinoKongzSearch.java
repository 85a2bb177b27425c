/*
 * Looks up movies by search query on one fixed site. It fetches the search page, replays the
 * lazy-load request that the page's Livewire component would make, and parses up to eight results
 * from the returned HTML. search drives the flow: sendRequest fetches the page and its cookies,
 * and regexes pull out the component snapshot, the lazy-load argument, the CSRF token and the
 * update URI. A POST then sends these back with the same cookies. The HTML in the JSON reply is
 * parsed by parseLivewireHtml using ResultPatterns. All members are static and keep no state
 * between calls.
 */
package ua.quamedex.app.search2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KinoKongzSearch {
    // Livewire component that loads the search results lazily: snapshot and lazy-load argument
    public static final Pattern lazyLoadPattern = Pattern.compile("<div[^>]+wire:snapshot=\\\"([^\\\"]+)\\\"[^>]+x-intersect=\\\"\\$wire\\.__lazyLoad\\(&#039;([^&]+)&#039;\\)\\\"", Pattern.CASE_INSENSITIVE);

    /**
     * search sends this token back in the X-CSRF-TOKEN header of the POST.
     */
    public static final Pattern csrfTokenPattern = Pattern.compile("data-csrf=\\\"([^\\\"]+)\\\"");

    /**
     * This is the endpoint that receives the update POST; search resolves it against the site
     * root.
     */
    public static final Pattern updateUriPattern = Pattern.compile("data-update-uri=\\\"([^\\\"]+)\\\"");

    /**
     * Returns an empty list when the page has no lazy-load component, or when the snapshot or the
     * update URI is empty. A non-2xx status throws IllegalStateException from sendRequest, and a
     * reply that is not JSON throws JSONException.
     */
    public static List<MovieItem> search(String query) throws IOException, JSONException {
        // Form encoding is used, so the query "a b" is sent as q=a+b.
        String searchUrl = "https://x.kinokongz.cam" + "/search?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8.name());
        HttpResult page = sendRequest("GET", searchUrl, null, null, null, null);
        Matcher lazyLoad = lazyLoadPattern.matcher(page.body);
        if (!lazyLoad.find()) return Collections.emptyList();
        // The attribute values are HTML-escaped in the page, so they are decoded before JSONObject
        // applies its own escaping.
        String snapshot = unescapeHtml(lazyLoad.group(1));
        String payload = unescapeHtml(lazyLoad.group(2));
        // A missing token becomes an empty string, and sendRequest then leaves out the header.
        String csrf = unescapeHtml(first(csrfTokenPattern.matcher(page.body == null ? "" : page.body)));
        String updateUri = unescapeHtml(first(updateUriPattern.matcher(page.body == null ? "" : page.body)));
        if (snapshot.isEmpty() || updateUri.isEmpty()) return Collections.emptyList();
        // Livewire update request that triggers the component's lazy load
        JSONObject component = new JSONObject();
        component.put("snapshot", snapshot);
        component.put("updates", new JSONObject());
        JSONArray calls = new JSONArray();
        JSONObject call = new JSONObject();
        call.put("path", "");
        call.put("method", "__lazyLoad");
        call.put("params", new JSONArray().put(payload));
        calls.put(call);
        component.put("calls", calls);
        // The body is
        // {"components":[{"snapshot":…,"updates":{},"calls":[{"path":"","method":"__lazyLoad","params":[payload]}]}]}.
        JSONObject body = new JSONObject().put("components", new JSONArray().put(component));
        // An absolute update URI stays as it is, while a path such as /update becomes a full URL
        // on the site host.
        String absoluteUpdateUrl = new URL(new URL("https://x.kinokongz.cam"), updateUri).toString();
        // The non-null referer makes sendRequest add the X-Livewire and Origin headers, and the
        // page cookies keep the request in the same session.
        HttpResult lazy = sendRequest("POST", absoluteUpdateUrl, body.toString(), csrf, page.cookies, searchUrl);
        JSONObject root = new JSONObject(lazy.body);
        // If any level is missing (the array, its first element, effects or html), the result is
        // an empty string and so an empty list.
        JSONObject firstComponent = root.optJSONArray("components") == null ? null : root.optJSONArray("components").optJSONObject(0);
        JSONObject effects = firstComponent == null ? null : firstComponent.optJSONObject("effects");
        String html = effects == null ? "" : effects.optString("html", "");
        return parseLivewireHtml(html);
    }

    /**
     * Scans the cards in order and stops at eight items. Cards with no id or no title are skipped,
     * and so is any card whose id was already seen.
     */
    private static List<MovieItem> parseLivewireHtml(String html) {
        ArrayList<MovieItem> out = new ArrayList<>();
        if (html == null || html.isEmpty()) return out;
        HashSet<String> seen = new HashSet<>();
        Matcher cards = ResultPatterns.cardPattern.matcher(html);
        while (cards.find() && out.size() < 8) {
            String card = cards.group(1);
            Matcher idMatcher = ResultPatterns.idPattern.matcher(card);
            Matcher titleMatcher = ResultPatterns.titlePattern.matcher(card);
            // Short-circuit order means seen.add runs only after both the id and the title match,
            // so a skipped card never marks its id as seen.
            if (!idMatcher.find() || !titleMatcher.find() || !seen.add(idMatcher.group(1))) continue;
            Matcher qualityMatcher = ResultPatterns.qualityPattern.matcher(card);
            Matcher hrefMatcher = ResultPatterns.hrefPattern.matcher(card);
            String id = idMatcher.group(1);
            // Strips tags; only &amp; and &quot; are decoded in titles.
            String title = ResultPatterns.tagPattern.matcher(titleMatcher.group(1) == null ? "" : titleMatcher.group(1)).replaceAll("").replace("&amp;", "&").replace("&quot;", "\"").trim();
            // A card with a missing or non-numeric quality gets 0.
            int quality = qualityMatcher.find() ? safeInt(qualityMatcher.group(1)) : 0;
            // A relative link such as film/12 resolves to the site root plus /film/12. A missing
            // or malformed link gives an empty string.
            String href = hrefMatcher.find() ? safeUrl(hrefMatcher.group(1)) : "";
            out.add(new MovieItem(quality, id, title, href));
        }
        return out;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty, non-numeric or out-of-range
     * text such as 3000000000, and each of these returns 0.
     */
    private static int safeInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static String safeUrl(String rawHref) {
        try {
            // The trailing slash makes the root act as a directory, so relative paths resolve
            // beneath it.
            return URI.create("https://x.kinokongz.cam".concat("/")).resolve(rawHref).toString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Decodes only these five entities. Because &amp; is replaced after &quot; but before &lt;,
     * the text &amp;quot; ends as &quot;, while &amp;lt; ends as <.
     */
    public static String unescapeHtml(String value) {
        return value
                .replace("&quot;", "\"")
                .replace("&amp;", "&")
                .replace("&#039;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">");
    }

    /**
     * Gives group 1 of the first match, or an empty string, so callers never receive null.
     */
    private static String first(Matcher matcher) {
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Sends one blocking request and returns the UTF-8 body together with the response cookies. A
     * non-null body turns on output with a JSON content type.
     */
    public static HttpResult sendRequest(String method, String rawUrl, String body, String csrf, String cookie, String referer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
        // The limits are 8 s to connect and 14 s per read. A timeout surfaces as an IOException.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(14000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json,text/html");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android TV) SYVOLIX/2");
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        if (csrf != null && !csrf.isEmpty()) connection.setRequestProperty("X-CSRF-TOKEN", csrf);
        if (referer != null && !referer.isEmpty()) {
            connection.setRequestProperty("X-Livewire", "true");
            connection.setRequestProperty("Origin", "https://x.kinokongz.cam");
            connection.setRequestProperty("Referer", referer);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
        }
        int code = connection.getResponseCode();
        // For non-2xx codes the error body is read, which drains the connection. getErrorStream
        // can return null, and the body then stays empty.
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        String response = "";
        if (stream != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            // responses are capped at 2 MiB
            try {
                while ((read = stream.read(chunk)) >= 0) {
                    // The check runs before each write, so exactly 2,097,152 bytes are accepted
                    // and one more byte throws. The finally block still closes the stream.
                    if (buffer.size() + read > 2 * 1024 * 1024) throw new IllegalStateException("response too large");
                    buffer.write(chunk, 0, read);
                }
            } finally {
                stream.close();
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            response = buffer.toString(StandardCharsets.UTF_8.name());
        }
        if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
        // name=value pairs of the Set-Cookie headers, joined for a later Cookie header
        String cookies = "";
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection puts the status line under the null key.
            if (header.getKey() == null) continue;
            if ("set-cookie".equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
                StringBuilder sb = new StringBuilder();
                for (String value : header.getValue()) {
                    if (sb.length() > 0) sb.append("; ");
                    // Only the text before the first semicolon is kept, so "sid=abc; Path=/" gives
                    // "sid=abc", and several cookies join as "a=1; b=2".
                    sb.append(value.split(";", 2)[0]);
                }
                cookies = sb.toString();
            }
        }
        // cookies is empty when no Set-Cookie header came back, and a later call with it then
        // sends no Cookie header.
        return new HttpResult(response, cookies);
    }
}
