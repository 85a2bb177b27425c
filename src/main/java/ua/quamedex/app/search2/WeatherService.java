/*
 * Finds a place and fetches its weather from public JSON web services over blocking HTTP calls. A
 * place comes either from the device or from a typed or spoken query. For the device, the newest
 * last known fix is named through Nominatim reverse geocoding, and ipapi.co and then ipwho.is
 * serve as IP fallbacks. For a query, parseLocationQuery and cleanLocationName reduce it to a
 * name, and resolveCity tries a built-in city table, then Open-Meteo geocoding, then Nominatim
 * search. fetchForecast turns a Place into a WeatherReport from Open-Meteo, while describeWeather
 * and weatherIcon map its numeric weather codes to words and symbols. Every network call except
 * the Nominatim search goes through fetchJsonObject and readStream.
 */
package ua.quamedex.app.search2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.quamedex.app.MainActivity;

public final class WeatherService {
    /**
     * Only the application context is kept, not the activity; detectLocation is its only reader,
     * using it for permission checks and the location service.
     */
    public final Context appContext;

    public WeatherService(MainActivity activity) {
        this.appContext = activity.getApplicationContext();
    }

    /**
     * Tries device location, then ipapi.co, then ipwho.is, and returns the first that yields
     * coordinates, always flagged as detected. The device step runs only if fine or coarse
     * permission is granted. Failures in the first two steps are swallowed. Only the last lookup
     * can throw to the caller: an IOException or JSONException, an IllegalStateException on a
     * non-2xx status, or one when the service reports success false.
     */
    public final Place detectLocation() throws IOException, JSONException {
        Place devicePlace = null;
        if (appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
                if (manager != null) {
                    // Newest last known fix across all enabled providers
                    Location best = null;
                    // getProviders(true) lists only enabled providers; the loop keeps the fix with
                    // the largest timestamp, so a network fix at time 1500 beats a GPS fix at 1000
                    // whatever their accuracy.
                    for (String provider : manager.getProviders(true)) {
                        // The try sits inside the loop, so a SecurityException from one provider
                        // skips only that provider and the others are still read.
                        try {
                            Location candidate = manager.getLastKnownLocation(provider);
                            if (candidate == null) continue;
                            if (best == null || candidate.getTime() > best.getTime()) {
                                best = candidate;
                            }
                        } catch (SecurityException ignored) {
                        }
                    }
                    if (best != null) {
                        Place reversed = reverseGeocode(best.getLatitude(), best.getLongitude());
                        // When reverse geocoding returns null, the device coordinates are still
                        // used, with an empty city and country.
                        devicePlace = reversed != null ? reversed : new Place("", "", best.getLatitude(), best.getLongitude(), true);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // A device fix always wins over IP geolocation, so the network services below are
        // contacted only when there is no permission, no fix or an error.
        if (devicePlace != null) return devicePlace;
        // Fall back to IP-based geolocation
        try {
            JSONObject json = fetchJsonObject(10000, 14000, "https://ipapi.co/json/");
            // The NaN defaults let a missing or non-numeric field be told apart from a real 0.0
            // coordinate.
            double lat = json.optDouble("latitude", Double.NaN);
            double lon = json.optDouble("longitude", Double.NaN);
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                return new Place(json.optString("city", ""), json.optString("country_name", ""), lat, lon, true);
            }
        } catch (Exception ignored) {
        }
        // This last source is outside any catch, so its errors are what the caller sees when every
        // source has failed.
        JSONObject json = fetchJsonObject(10000, 14000, "https://ipwho.is/");
        // The default of true accepts a body that lacks the success field; only an explicit false
        // ends the call.
        if (!json.optBoolean("success", true)) {
            throw new IllegalStateException("location unavailable");
        }
        return new Place(json.optString("city", ""), json.optString("country", ""), json.optDouble("latitude"), json.optDouble("longitude"), true);
    }

    /**
     * Looks up the address at the given point with zoom 10 and returns it with the same
     * coordinates and detected set. Any exception, including an HTTP error status or unparsable
     * JSON, turns into a null return instead of being thrown.
     */
    public static Place reverseGeocode(double latitude, double longitude) {
        try {
            JSONObject json = fetchJsonObject(
                    10000,
                    14000,
                    "https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=10&lat="
                            + latitude
                            + "&lon="
                            + longitude
            );
            JSONObject address = json.optJSONObject("address");
            String city = "";
            String country = "";
            if (address != null) {
                // The chain goes from most to least specific and keeps the first non-empty field;
                // an address with only village and state yields the village.
                city = address.optString("city", "");
                if (city.isEmpty()) city = address.optString("town", "");
                if (city.isEmpty()) city = address.optString("village", "");
                if (city.isEmpty()) city = address.optString("municipality", "");
                if (city.isEmpty()) city = address.optString("county", "");
                if (city.isEmpty()) city = address.optString("state", "");
                country = address.optString("country", "");
            }
            return new Place(city, country, latitude, longitude, true);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Days requested: weekly gives 7, otherwise tomorrow gives 2 (today and tomorrow), otherwise
     * 3, so weekly overrides tomorrow. With timezone=auto the daily dates are local to the place.
     * Missing values become NaN or -1 rather than errors. An IllegalStateException is thrown only
     * when both the current block and every daily row are absent.
     */
    public static WeatherReport fetchForecast(Place place, boolean weekly, boolean tomorrow) throws IOException, JSONException {
        int days = weekly ? 7 : (tomorrow ? 2 : 3);
        JSONObject json = fetchJsonObject(
                12000,
                18000,
                "https://api.open-meteo.com/v1/forecast?latitude="
                        + place.latitude
                        + "&longitude="
                        + place.longitude
                        + "&current=temperature_2m,apparent_temperature,relative_humidity_2m,weather_code,wind_speed_10m&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max&timezone=auto&forecast_days="
                        + days
        );
        JSONObject current = json.optJSONObject("current");
        JSONObject daily = json.optJSONObject("daily");
        ArrayList<DailyForecast> outlook = new ArrayList<>();
        if (daily != null) {
            JSONArray times = daily.optJSONArray("time");
            JSONArray codes = daily.optJSONArray("weather_code");
            JSONArray maxTemps = daily.optJSONArray("temperature_2m_max");
            JSONArray minTemps = daily.optJSONArray("temperature_2m_min");
            JSONArray precip = daily.optJSONArray("precipitation_probability_max");
            // The time array alone sets the row count. A shorter or missing companion array gives
            // its sentinel for the affected rows: with 3 times and 2 precipitation values, row
            // three gets -1.
            int length = times == null ? 0 : times.length();
            for (int index = 0; index < length; index++) {
                // Arguments pass the minimum before the maximum, in the reverse of the order the
                // arrays were read above.
                outlook.add(new DailyForecast(
                        times.optString(index, ""),
                        codes == null ? -1 : codes.optInt(index, -1),
                        minTemps == null ? Double.NaN : minTemps.optDouble(index, Double.NaN),
                        maxTemps == null ? Double.NaN : maxTemps.optDouble(index, Double.NaN),
                        precip == null ? -1 : precip.optInt(index, -1)
                ));
            }
        }
        if (current == null && outlook.isEmpty()) {
            throw new IllegalStateException("weather data unavailable");
        }
        // City, country and the detected flag come from the Place, not the response, and both
        // request flags are copied so the report records how the outlook was asked for.
        return new WeatherReport(
                place.city,
                place.country,
                place.detected,
                weekly,
                tomorrow,
                current == null ? Double.NaN : current.optDouble("temperature_2m", Double.NaN),
                current == null ? Double.NaN : current.optDouble("apparent_temperature", Double.NaN),
                current == null ? -1 : current.optInt("relative_humidity_2m", -1),
                current == null ? Double.NaN : current.optDouble("wind_speed_10m", Double.NaN),
                current == null ? -1 : current.optInt("weather_code", -1),
                outlook
        );
    }

    /**
     * Builds an ordered list of spellings, then runs three passes over the whole list: the offline
     * table, Open-Meteo geocoding and Nominatim search. The first hit wins, and its Place has
     * detected set to false. An HTTP or network error in either online pass ends the call with
     * that exception instead of moving to the next spelling. IllegalStateException("city not
     * found") is thrown when nothing matches.
     */
    public static Place resolveCity(String rawQuery, String language) throws IOException, JSONException {
        String cleaned = cleanLocationName(rawQuery);
        // LinkedHashSet keeps insertion order and drops exact duplicates. The cleaned text is
        // tried first, then the text without a word for city, then the aliases, and "Kyiv" and
        // "kyiv" would both stay.
        LinkedHashSet<String> attempts = new LinkedHashSet<>();
        if (!TextUtils.isEmpty(cleaned)) attempts.add(cleaned);
        // A null rawQuery comes back from cleanLocationName as an empty string, so cleaned is
        // never null here.
        String localeCleaned = cleaned.replaceAll("(?iu)\\b(город|місто|city)\\b", "").trim();
        if (!TextUtils.isEmpty(localeCleaned)) attempts.add(localeCleaned);
        // Spelling variants of well-known cities are queried as well
        LinkedHashSet<String> aliases = new LinkedHashSet<>();
        // Matching below is whole-string equality on the lowercased, space-collapsed text, so
        // "kyiv" matches while "kyiv ukraine" matches nothing in these lists.
        String normalizedLookup = normalizeKey(localeCleaned);
        // Each group adds the Ukrainian, Russian and Latin spellings, so an inflected input such
        // as "києві" also produces the plain forms Київ, Киев, Kyiv and Kiev for the later passes.
        if (matchesAny(normalizedLookup, "запорожье", "запорожье украина", "запорожью", "запоріжжя", "запоріжжі", "запоріжжю", "запорiжжя", "zaporizhzhia", "zaporozhye", "zaporizhia")) {
            aliases.add("Запоріжжя");
            aliases.add("Запорожье");
            aliases.add("Zaporizhzhia");
            aliases.add("Zaporozhye");
        }
        if (matchesAny(normalizedLookup, "киев", "киеве", "киеву", "київ", "києві", "києву", "kiev", "kyiv")) {
            aliases.add("Київ");
            aliases.add("Киев");
            aliases.add("Kyiv");
            aliases.add("Kiev");
        }
        if (matchesAny(normalizedLookup, "одесса", "одессе", "одессу", "одеса", "одесі", "одесу", "odesa", "odessa")) {
            aliases.add("Одеса");
            aliases.add("Одесса");
            aliases.add("Odesa");
            aliases.add("Odessa");
        }
        if (matchesAny(normalizedLookup, "днепр", "днепре", "днепру", "дніпро", "дніпрі", "дніпру", "dnipro", "dnepr")) {
            aliases.add("Дніпро");
            aliases.add("Днепр");
            aliases.add("Dnipro");
            aliases.add("Dnepr");
        }
        if (matchesAny(normalizedLookup, "львов", "львове", "львову", "львів", "львові", "львову", "lviv", "lvov")) {
            aliases.add("Львів");
            aliases.add("Львов");
            aliases.add("Lviv");
            aliases.add("Lvov");
        }
        if (matchesAny(normalizedLookup, "харьков", "харькове", "харькову", "харків", "харкові", "харкову", "kharkiv", "kharkov")) {
            aliases.add("Харків");
            aliases.add("Харьков");
            aliases.add("Kharkiv");
            aliases.add("Kharkov");
        }
        if (matchesAny(normalizedLookup, "чернигов", "чернигове", "чернигову", "чернігів", "чернігові", "чернігову", "chernihiv", "chernigov")) {
            aliases.add("Чернігів");
            aliases.add("Чернигов");
            aliases.add("Chernihiv");
            aliases.add("Chernigov");
        }
        if (matchesAny(normalizedLookup, "караганда", "караганде", "караганді", "karaganda")) {
            aliases.add("Караганда");
            aliases.add("Karaganda");
        }
        // Aliases are appended after the user's own text, so they are tried only after it in every
        // pass.
        for (String alias : aliases) {
            if (!TextUtils.isEmpty(alias)) attempts.add(alias);
        }

        // Known cities resolve to fixed coordinates without a network lookup
        ArrayList<String> queries = new ArrayList<>(attempts);
        // The offline pass needs no network; a known city returns fixed coordinates at once.
        for (String value : queries) {
            // The text is lowercased and ё and ї are folded to е and і; anything but letters,
            // digits and spaces is stripped, so "Одеса!" becomes "одеса".
            String query = normalizeKey(value).replace('ё', 'е').replace('ї', 'і').replaceAll("[^\\p{L}\\p{N} ]+", "").trim();
            // Only a language starting with uk gets Ukrainian names; every other language, English
            // included, gets the Russian spellings.
            boolean ukrainian = language != null && language.toLowerCase(Locale.US).startsWith("uk");
            Place known = null;
            if (matchesAny(query, "запорожье", "запорожью", "запоріжжя", "запоріжжі", "запоріжжю", "запорiжжя", "запорожье украина", "запоріжжя україна", "zaporizhzhia", "zaporozhye", "zaporizhia")) {
                known = new Place(ukrainian ? "Запоріжжя" : "Запорожье", ukrainian ? "Україна" : "Украина", 47.85167, 35.11714, false);
            } else if (matchesAny(query, "киев", "киеве", "киеву", "київ", "києві", "києву", "kiev", "kyiv")) {
                known = new Place(ukrainian ? "Київ" : "Киев", ukrainian ? "Україна" : "Украина", 50.4501, 30.5234, false);
            } else if (matchesAny(query, "днепр", "днепре", "днепру", "дніпро", "дніпрі", "дніпру", "dnipro", "dnepr", "dnipropetrovsk", "днепропетровск")) {
                known = new Place(ukrainian ? "Дніпро" : "Днепр", ukrainian ? "Україна" : "Украина", 48.4647, 35.0462, false);
            } else if (matchesAny(query, "харьков", "харькове", "харькову", "харків", "харкові", "харкову", "kharkiv", "kharkov")) {
                known = new Place(ukrainian ? "Харків" : "Харьков", ukrainian ? "Україна" : "Украина", 49.9935, 36.2304, false);
            } else if (matchesAny(query, "одесса", "одессе", "одессу", "одеса", "одесі", "одесу", "odesa", "odessa")) {
                known = new Place(ukrainian ? "Одеса" : "Одесса", ukrainian ? "Україна" : "Украина", 46.4825, 30.7233, false);
            } else if (matchesAny(query, "львов", "львове", "львову", "львів", "львові", "львову", "lviv", "lvov")) {
                known = new Place(ukrainian ? "Львів" : "Львов", ukrainian ? "Україна" : "Украина", 49.8397, 24.0297, false);
            } else if (matchesAny(query, "чернигов", "чернигове", "чернигову", "чернігів", "чернігові", "чернігову", "chernihiv", "chernigov")) {
                known = new Place(ukrainian ? "Чернігів" : "Чернигов", ukrainian ? "Україна" : "Украина", 51.4982, 31.2893, false);
            } else if (matchesAny(query, "караганда", "караганде", "караганді", "karaganda")) {
                known = new Place("Караганда", "Казахстан", 49.8060, 73.0850, false);
            }
            if (known != null) return known;
        }

        // The request language is cut down to uk, ru or en: null becomes en, "uk-UA" becomes uk
        // and "de" becomes en.
        String lang = language == null ? "en" : language.toLowerCase(Locale.US);
        String uiLang = lang.startsWith("uk") ? "uk" : (lang.startsWith("ru") ? "ru" : "en");
        // Up to three results are requested but only the first is used. An empty list or a first
        // result without coordinates moves on to the next spelling, and a missing name falls back
        // to the query text.
        for (String value : queries) {
            String query = value == null ? "" : value;
            String url = "https://geocoding-api.open-meteo.com/v1/search?count=3&format=json&language="
                    + URLEncoder.encode(uiLang, "UTF-8")
                    + "&name="
                    + URLEncoder.encode(query, "UTF-8");
            JSONObject json = fetchJsonObject(12000, 18000, url);
            JSONArray results = json.optJSONArray("results");
            if (results == null || results.length() == 0) continue;
            JSONObject first = results.optJSONObject(0);
            if (first == null || !first.has("latitude") || !first.has("longitude")) continue;
            return new Place(
                    first.optString("name", query),
                    first.optString("country", ""),
                    first.optDouble("latitude"),
                    first.optDouble("longitude"),
                    false
            );
        }

        // This pass opens its own connection because the search answers with a JSON array, which
        // fetchJsonObject would try to parse as an object.
        for (String value : queries) {
            String query = value == null ? "" : value;
            String url = "https://nominatim.openstreetmap.org/search?format=jsonv2&limit=5&accept-language="
                    + URLEncoder.encode(uiLang, "UTF-8")
                    + "&q="
                    + URLEncoder.encode(query, "UTF-8");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(18000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "ACMEVISION-TV-Search/2.1.33-tvquick");
                int code = connection.getResponseCode();
                // The error body is read before the status check throws; no catch exists here, so
                // that exception leaves resolveCity entirely.
                InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
                String body = readStream(stream);
                if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
                JSONArray results = new JSONArray(body);
                // continue inside the try still runs the finally block, so the connection is
                // disconnected before the next spelling.
                if (results.length() == 0) continue;
                for (int index = 0; index < results.length(); index++) {
                    JSONObject item = results.optJSONObject(index);
                    if (item == null) continue;
                    String addresstype = normalizeKey(item.optString("addresstype", ""));
                    String type = normalizeKey(item.optString("type", ""));
                    String cls = normalizeKey(item.optString("class", ""));
                    // A result counts as a settlement or area if any one of the three fields
                    // matches; class "boundary" alone is enough. When none of the up to five
                    // results qualifies, the loop moves to the next spelling.
                    boolean cityLike = matchesAny(addresstype, "city", "town", "village", "hamlet", "municipality", "suburb", "district", "county", "state", "administrative")
                            || matchesAny(type, "city", "town", "village", "hamlet", "municipality", "suburb", "administrative")
                            || matchesAny(cls, "place", "boundary");
                    if (!cityLike) continue;
                    double latitude = item.optDouble("lat", Double.NaN);
                    double longitude = item.optDouble("lon", Double.NaN);
                    if (Double.isNaN(latitude) || Double.isNaN(longitude)) continue;
                    // display_name is comma-separated: the first segment becomes the city and the
                    // last the country, so "Lviv, Lviv Oblast, Ukraine" gives Lviv and Ukraine. A
                    // name made only of commas splits into an empty array, and then the query is
                    // used as the city.
                    String display = item.optString("display_name", query);
                    String[] parts = display.split(",");
                    String city = parts.length > 0 ? parts[0].trim() : query;
                    String country = parts.length > 0 ? parts[parts.length - 1].trim() : "";
                    return new Place(city, country, latitude, longitude, false);
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        throw new IllegalStateException("city not found");
    }

    /**
     * Sends a GET with the given timeouts, an Accept header for JSON and a fixed User-Agent, then
     * parses the body as a single JSON object. A non-2xx status throws IllegalStateException("HTTP
     * " + code), and a body that is not an object throws JSONException. The finally block
     * disconnects on every path.
     */
    public static JSONObject fetchJsonObject(int connectTimeoutMs, int readTimeoutMs, String urlText) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlText).openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ACMEVISION-TV-Search/2.1.33-tvquick");
            // getResponseCode sends the request. For error statuses getInputStream would throw, so
            // the error stream is read instead.
            int code = connection.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            String body = readStream(stream);
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            return new JSONObject(body);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A null stream, which getErrorStream can return, gives an empty string. Otherwise the stream
     * is read to its end in 8 KB chunks and decoded as UTF-8 whatever charset the response
     * declares. The stream is not closed here.
     */
    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int length;
        // read returns -1 only at the end of the stream, so a zero-length read simply loops again.
        while ((length = stream.read(chunk)) >= 0) {
            buffer.write(chunk, 0, length);
        }
        return buffer.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Strips self-references such as "my city", time words, one leading preposition and trailing
     * punctuation. For example, "in Lviv today?" loses "today", giving "in Lviv ?", then "in ",
     * giving "Lviv ?", then "?", and after trim it returns "Lviv".
     */
    public static String cleanLocationName(String input) {
        String value = normalizeSpaces(input);
        value = value.replaceAll("(?iu)\\b(моем городе|моєму місті|моем місті|my city|my town)\\b", "");
        value = value.replaceAll("(?iu)\\b(сейчас|зараз|сьогодні|сегодня|today|now|на завтра|завтра|tomorrow|на неделю|на тиждень|на week|неделю|тиждень|this week)\\b", "");
        // replaceFirst anchored at the start removes only a leading preposition, so a name
        // containing "in" later on is left alone.
        value = value.replaceFirst("(?iu)^\\s*(в|во|у|in|for)\\s+", "");
        value = value.replaceAll("[?.!,]+$", "");
        return value.trim();
    }

    /**
     * Maps Open-Meteo weather codes to a coarse word in Ukrainian, Russian or English, picked by
     * language prefix. Codes 51–67 and 80–82 all count as rain, and anything from 95 up is a
     * thunderstorm. Other codes, including the -1 sentinel, give the generic word for weather.
     */
    public static String describeWeather(int code, String language) {
        boolean ukrainian = language != null && language.toLowerCase(Locale.US).startsWith("uk");
        boolean russian = language != null && language.toLowerCase(Locale.US).startsWith("ru");
        if (code == 0) return ukrainian ? "ясно" : (russian ? "ясно" : "clear");
        if (code == 1 || code == 2 || code == 3) return ukrainian ? "мінлива хмарність" : (russian ? "переменная облачность" : "partly cloudy");
        if (code == 45 || code == 48) return ukrainian ? "туман" : (russian ? "туман" : "fog");
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return ukrainian ? "дощ" : (russian ? "дождь" : "rain");
        if (code >= 71 && code <= 77) return ukrainian ? "сніг" : (russian ? "снег" : "snow");
        if (code >= 95) return ukrainian ? "гроза" : (russian ? "гроза" : "thunderstorm");
        return ukrainian ? "погода" : (russian ? "погода" : "weather");
    }

    /**
     * Temperature takes precedence over the code: code 0 at 35 degrees gives the fire symbol, and
     * at -10 the snowflake. A NaN temperature skips this check, and the code ranges then match
     * describeWeather.
     */
    public static String weatherIcon(int code, double temperature) {
        if (!Double.isNaN(temperature)) {
            if (temperature >= 32.0) return "🔥";
            if (temperature <= -8.0) return "❄";
        }
        if (code == 0) return "☀";
        if (code == 1 || code == 2 || code == 3) return "⛅";
        if (code == 45 || code == 48) return "🌫";
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return "🌧";
        if (code >= 71 && code <= 77) return "🌨";
        if (code >= 95) return "⛈";
        return "🌡";
    }

    /**
     * Searches the lowercased text for each fixed phrase in list order and takes everything after
     * the first one found from the original-case text, then cleans it. For example, "weather
     * tomorrow in Kyiv" contains no "weather in ", so "weather tomorrow in " matches and "Kyiv" is
     * returned. Longer phrases such as "покажи погоду в городе " are listed before their shorter
     * forms so they win.
     */
    public static String parseLocationQuery(String raw) {
        String query = normalizeSpaces(raw);
        String lower = query.toLowerCase(Locale.ROOT);
        String[] prefixes = new String[] {
                "покажи погоду в городе ",
                "покажи погоду в ",
                "покажи погоду во ",
                "покажи погоду у місті ",
                "покажи погоду у ",
                "показати погоду у місті ",
                "показати погоду у ",
                "показати погоду в ",
                "погода в городе ",
                "погода в ",
                "погода во ",
                "какая погода в ",
                "какая погода во ",
                "прогноз погоды в ",
                "погода завтра в ",
                "погода на неделю в ",
                "погода у місті ",
                "погода у ",
                "погода в ",
                "яка погода у ",
                "яка погода в ",
                "прогноз погоди у ",
                "прогноз погоди в ",
                "погода завтра у ",
                "погода завтра в ",
                "погода на тиждень у ",
                "погода на тиждень в ",
                "weather in ",
                "weather for ",
                "forecast in ",
                "forecast for ",
                "weather tomorrow in ",
                "weather this week in ",
        };
        for (String prefix : prefixes) {
            int index = lower.indexOf(prefix);
            if (index >= 0) {
                String candidate = query.substring(index + prefix.length()).trim();
                return cleanLocationName(candidate);
            }
        }
        // With no phrase found, one leading command word and then one leading time word are
        // removed, so "weather tomorrow Odesa" becomes "tomorrow Odesa" and then "Odesa".
        String tail = query.replaceFirst("(?iu)^\\s*(покажи\\s+погоду|показати\\s+погоду|прогноз\\s+погоды|прогноз\\s+погоди|погода|погоду|weather|forecast)\\s*", "");
        tail = tail.replaceFirst("(?iu)^\\s*(сейчас|зараз|сьогодні|сегодня|today|now|завтра|tomorrow|на\\s+неделю|на\\s+тиждень|week)\\s*", "").trim();
        tail = cleanLocationName(tail);
        // An empty rest, or a self-reference left over after cleaning such as "мой город", yields
        // an empty string, meaning no place was named.
        if (!tail.isEmpty() && !tail.matches("(?iu)^(мой\\s+город|мо[єе]\\s+місто|мо[йє]\\s+город|my\\s+city|my\\s+town)$")) return tail;
        return "";
    }

    public static String normalizeSpaces(String value) {
        // A null input becomes an empty string, so every caller can go on without null checks;
        // runs of whitespace collapse to one space.
        return value == null ? "" : value.trim().replaceAll("\\s+", " ");
    }

    public static String normalizeKey(String value) {
        // Locale.ROOT keeps lowercasing the same whatever the device locale, for example for the
        // Turkish dotted I.
        return normalizeSpaces(value).toLowerCase(Locale.ROOT);
    }

    /**
     * Exact, case-sensitive equality, so callers pass normalizeKey output. That output is never
     * null, which matters because a null value would throw here.
     */
    public static boolean matchesAny(String value, String... variants) {
        for (String variant : variants) {
            if (value.equals(variant)) return true;
        }
        return false;
    }

}
