// Stands in for the weather and geo services: ipapi.co, ipwho.is, Nominatim reverse/search, Open-Meteo geocoding and forecast, from stubs/cities.json.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Exchange;
import standin.StandInServer.Reply;

/**
 * Answers the IP-location, Nominatim and Open-Meteo endpoints from the single table in
 * cities.json, which is parsed on first use and then kept in memory. City lookups compare names
 * after fold() normalises them, and distances use the haversine formula on a 12742 km Earth
 * diameter. The forecast values come from a hashed model, so the same place and date give the same
 * daily values on every call.
 */
public final class Weather {
    /**
     * Only these five current variables and the four daily ones below are accepted, whereas
     * Open-Meteo accepts many more; any other name gets the 400 error from forecast().
     */
    private static final Set<String> CURRENT = Set.of("temperature_2m", "apparent_temperature", "relative_humidity_2m", "weather_code", "wind_speed_10m");
    private static final Set<String> DAILY = Set.of("weather_code", "temperature_2m_max", "temperature_2m_min", "precipitation_probability_max");
    private static Map<String, Object> table;

    private Weather() {}

    /** ipapi.co/json/: this machine's place (the table's "here"), English names. */
    static Reply ipapi(Exchange ex) throws IOException {
        // Unlike ipapi.co and ipwho.is, which locate the caller's IP address, both endpoints
        // ignore the request and answer the table's "here" city.
        Map<String, Object> c = here(), k = country(c);
        return Reply.json(200, Json.obj("city", pick(c.get("names"), List.of(), "en"), "region", pick(c.get("region"), List.of(), "en"),
                "country", c.get("cc"), "country_name", pick(k.get("names"), List.of(), "en"), "country_code", c.get("cc"),
                "latitude", c.get("lat"), "longitude", c.get("lon"), "timezone", k.get("tz")));
    }

    /** ipwho.is/: the same place in ipwho.is's field names. */
    static Reply ipwho(Exchange ex) throws IOException {
        Map<String, Object> c = here(), k = country(c);
        return Reply.json(200, Json.obj("success", true, "country", pick(k.get("names"), List.of(), "en"), "country_code", c.get("cc"),
                "region", pick(c.get("region"), List.of(), "en"), "city", pick(c.get("names"), List.of(), "en"),
                "latitude", c.get("lat"), "longitude", c.get("lon"), "timezone", Json.obj("id", k.get("tz"))));
    }

    /** Nominatim reverse?lat&lon[&accept-language]: the nearest table city within 100 km, else {"error":"Unable to geocode"}. */
    static Reply reverse(Exchange ex) throws IOException {
        Double lat = num(ex.param("lat")), lon = num(ex.param("lon"));
        if (lat == null || lon == null)
            return Reply.json(400, Json.obj("error", Json.obj("code", 400, "message", "Need coordinates or OSM object to lookup.")));
        Map<String, Object> c = nearest(lat, lon);
        if (c == null || km(c, lat, lon) > 100) return Reply.json(200, Json.obj("error", "Unable to geocode"));
        List<String> langs = langs(ex);
        Map<String, Object> place = place(c, langs);
        String name = (String) place.get("name"), region = pick(c.get("region"), langs, lang(c));
        Map<String, Object> address = Json.obj("city", name);
        if (!region.equals(name)) address.put("state", region);
        address.put("country", pick(country(c).get("names"), langs, lang(c)));
        address.put("country_code", ((String) c.get("cc")).toLowerCase(Locale.ROOT));
        place.put("address", address);
        return Reply.json(200, place);
    }

    /** Nominatim search?q[&limit&accept-language]: an array of the cities named q (name, other spelling or inflected form). */
    static Reply search(Exchange ex) throws IOException {
        List<Object> out = new ArrayList<>();
        int limit = Math.max(1, Math.min(40, parseInt(ex.param("limit"), 10)));
        for (Map<String, Object> c : find(ex.param("q"), true, false)) {
            if (out.size() < limit) out.add(place(c, langs(ex)));
        }
        return Reply.json(200, out);
    }

    /** Open-Meteo geocoding v1/search?name[&count&language]: {"results":[...]} by name or other spelling, or name prefix (3+ letters); no "results" when none. */
    static Reply geocode(Exchange ex) throws IOException {
        String name = ex.param("name") == null ? "" : ex.param("name").trim();
        List<String> lang = List.of(ex.param("language") == null ? "en" : ex.param("language").toLowerCase(Locale.ROOT));
        int count = Math.max(1, Math.min(100, parseInt(ex.param("count"), 10)));
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> c : name.length() < 2 ? List.<Map<String, Object>>of() : find(name, false, name.length() >= 3)) {
            if (results.size() == count) break;
            // The id is the table index plus 700000 rather than a GeoNames id as Open-Meteo gives,
            // and the result has no population, elevation or feature_code.
            results.add(Json.obj("id", 700000 + cities().indexOf(c), "name", pick(c.get("names"), lang, "en"),
                    "latitude", c.get("lat"), "longitude", c.get("lon"), "country_code", c.get("cc"), "timezone", country(c).get("tz"),
                    "country", pick(country(c).get("names"), lang, "en"), "admin1", pick(c.get("region"), lang, "en")));
        }
        return Reply.json(200, results.isEmpty() ? Json.obj("generationtime_ms", 0.1) : Json.obj("results", results, "generationtime_ms", 0.1));
    }

    /**
     * Open-Meteo v1/forecast?latitude&longitude&current=..&daily=..&timezone&forecast_days: the asked variables
     * of a deterministic model (a seasonal curve by latitude plus variation hashed from the 0.01° cell and the date).
     */
    static Reply forecast(Exchange ex) throws IOException {
        Double lat = num(ex.param("latitude")), lon = num(ex.param("longitude"));
        if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180)
            return error("Latitude must be in range of -90 to 90° and longitude in range of -180 to 180°.");
        int days = parseInt(ex.param("forecast_days") == null ? "7" : ex.param("forecast_days"), -1);
        if (days < 0 || days > 16) return error("Forecast days is invalid. Allowed range 0 to 16.");
        List<String> current = vars(ex.param("current")), daily = vars(ex.param("daily"));
        for (String v : current) if (!CURRENT.contains(v)) return error("Cannot initialize ForecastVariable from invalid String value " + v + " for key current");
        for (String v : daily) if (!DAILY.contains(v)) return error("Cannot initialize ForecastVariableDaily from invalid String value " + v + " for key daily");
        ZoneId zone = zone(lat, lon);
        LocalDateTime now = LocalDateTime.now(zone).withSecond(0).withNano(0);
        now = now.withMinute(now.getMinute() / 15 * 15);
        // Unlike Open-Meteo, the reply echoes the asked coordinates instead of snapping them to a
        // model grid point, and it has no elevation, current_units or daily_units.
        Map<String, Object> out = Json.obj("latitude", lat, "longitude", lon,
                "utc_offset_seconds", zone.getRules().getOffset(Instant.now()).getTotalSeconds(), "timezone", zone.getId());
        if (!current.isEmpty()) {
            double[] d = day(lat, lon, now.toLocalDate());
            double hour = now.getHour() + now.getMinute() / 60.0;
            double t = d[0] + (d[1] - d[0]) * (1 - Math.cos(2 * Math.PI * (hour - 4) / 24)) / 2;
            Map<String, Object> m = Json.obj("time", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")), "interval", 900);
            for (String v : current) m.put(v, switch (v) {
                case "temperature_2m" -> round(t);
                case "apparent_temperature" -> round(t - d[4] / 8);
                case "relative_humidity_2m" -> (int) d[5];
                case "weather_code" -> (int) d[2];
                default -> round(d[4]);
            });
            out.put("current", m);
        }
        if (!daily.isEmpty()) {
            List<Object> dates = new ArrayList<>();
            List<double[]> model = new ArrayList<>();
            for (int i = 0; i < days; i++) {
                dates.add(now.toLocalDate().plusDays(i).toString());
                model.add(day(lat, lon, now.toLocalDate().plusDays(i)));
            }
            Map<String, Object> m = Json.obj("time", dates);
            for (String v : daily) {
                List<Object> values = new ArrayList<>();
                for (double[] d : model) values.add(switch (v) {
                    case "temperature_2m_min" -> round(d[0]);
                    case "temperature_2m_max" -> round(d[1]);
                    case "weather_code" -> (int) d[2];
                    default -> (int) d[3];
                });
                m.put(v, values);
            }
            out.put("daily", m);
        }
        return Reply.json(200, out);
    }

    /** {min, max, WMO code, precipitation probability %, wind km/h, humidity %} of one day at a place. */
    private static double[] day(double lat, double lon, LocalDate date) {
        double a = Math.abs(lat), season = -Math.cos(2 * Math.PI * (date.getDayOfYear() - 18) / 365.25) * Math.signum(lat);
        double mean = 27 - 0.38 * a + 0.3 * a * season + 8 * (noise(lat, lon, date, 1) - 0.5);
        double spread = 5 + 6 * noise(lat, lon, date, 2), r = noise(lat, lon, date, 3), p = noise(lat, lon, date, 4);
        boolean cold = mean <= 0;
        int code = r < .30 ? 0 : r < .45 ? 1 : r < .58 ? 2 : r < .70 ? 3 : r < .76 ? 45
                : r < .86 ? (cold ? 71 : 61) : r < .93 ? (cold ? 73 : 63) : r < .97 ? (cold ? 75 : 80) : (cold ? 75 : 95);
        int precip = (int) Math.round(code == 0 ? 5 * p : code <= 3 ? 5 + 20 * p : code == 45 ? 10 + 20 * p
                : code == 61 || code == 71 ? 40 + 30 * p : 70 + 30 * p);
        double wind = 4 + 26 * noise(lat, lon, date, 5);
        double humidity = Math.min(100, Math.round(45 + 35 * noise(lat, lon, date, 6) + precip / 5.0));
        return new double[] {mean - spread / 2, mean + spread / 2, code, precip, wind, humidity};
    }

    private static double noise(double lat, double lon, LocalDate date, int salt) {
        long h = Math.round(lat * 100) * 0x9E3779B97F4A7C15L + Math.round(lon * 100) * 0xC2B2AE3D27D4EB4FL
                + date.toEpochDay() * 0x165667B19E3779F9L + salt;
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return ((h ^ (h >>> 33)) >>> 11) * 0x1.0p-53;
    }

    /** timezone=auto, as the app asks: the zone of the nearest table city within 1000 km, else a whole-hour offset from the longitude. */
    private static ZoneId zone(double lat, double lon) throws IOException {
        Map<String, Object> c = nearest(lat, lon);
        if (c != null && km(c, lat, lon) < 1000) return ZoneId.of((String) country(c).get("tz"));
        return ZoneId.ofOffset("GMT", ZoneOffset.ofHours((int) Math.round(lon / 15)));
    }

    /** A Nominatim place as format=jsonv2 gives it; names in the asked languages, else the local ones. */
    private static Map<String, Object> place(Map<String, Object> c, List<String> langs) throws IOException {
        String name = pick(c.get("names"), langs, lang(c)), region = pick(c.get("region"), langs, lang(c));
        String display = name + (region.equals(name) ? "" : ", " + region) + ", " + pick(country(c).get("names"), langs, lang(c));
        // Unlike a real Nominatim jsonv2 result, this has no osm_type, osm_id, boundingbox or
        // importance, and place_id is the table index plus 100000.
        return Json.obj("place_id", 100000 + cities().indexOf(c), "lat", String.format(Locale.ROOT, "%.7f", num(c.get("lat"))),
                "lon", String.format(Locale.ROOT, "%.7f", num(c.get("lon"))), "category", "place",
                "type", "city", "addresstype", "city", "name", name, "display_name", display);
    }

    /** Cities whose name or other spelling (or, with forms, inflected form) equals q, then those whose name begins with it. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> find(String q, boolean forms, boolean prefix) throws IOException {
        String f = fold(q);
        List<Map<String, Object>> exact = new ArrayList<>(), begins = new ArrayList<>();
        if (f.isEmpty()) return exact;
        for (Map<String, Object> c : cities()) {
            List<String> names = new ArrayList<>(((Map<String, String>) c.get("names")).values());
            List<String> all = new ArrayList<>(names);
            all.addAll((List<String>) c.get("alt"));
            if (forms) all.addAll((List<String>) c.get("forms"));
            if (all.stream().anyMatch(n -> fold(n).equals(f))) exact.add(c);
            else if (prefix && names.stream().anyMatch(n -> fold(n).startsWith(f))) begins.add(c);
        }
        exact.addAll(begins);
        return exact;
    }

    /** Case, ё/е, ї/і/i, apostrophes and punctuation do not count. */
    private static String fold(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replace('ё', 'е').replace('ї', 'i').replace('і', 'i')
                .replaceAll("['’ʼ`]", "").replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static Map<String, Object> nearest(double lat, double lon) throws IOException {
        Map<String, Object> best = null;
        for (Map<String, Object> c : cities()) if (best == null || km(c, lat, lon) < km(best, lat, lon)) best = c;
        return best;
    }

    private static double km(Map<String, Object> c, double lat, double lon) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(num(c.get("lat")));
        double dp = p2 - p1, dl = Math.toRadians(num(c.get("lon")) - lon);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    /** The accept-language parameter, else the Accept-Language header, as primary language subtags. */
    private static List<String> langs(Exchange ex) {
        String list = ex.param("accept-language") != null ? ex.param("accept-language") : ex.header("Accept-Language");
        List<String> out = new ArrayList<>();
        if (list != null) for (String part : list.split(",")) {
            String tag = part.split(";")[0].trim().toLowerCase(Locale.ROOT).split("[-_]")[0];
            if (!tag.isEmpty()) out.add(tag);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static String pick(Object names, List<String> langs, String fallback) {
        Map<String, Object> m = (Map<String, Object>) names;
        for (String l : langs) if (m.get(l) != null) return (String) m.get(l);
        return (String) (m.get(fallback) != null ? m.get(fallback) : m.get("en"));
    }

    private static String lang(Map<String, Object> c) throws IOException { return (String) country(c).get("lang"); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> country(Map<String, Object> c) throws IOException {
        return (Map<String, Object>) ((Map<String, Object>) table().get("countries")).get(c.get("cc"));
    }

    private static Map<String, Object> here() throws IOException {
        List<Map<String, Object>> c = find((String) table().get("here"), false, false);
        if (c.isEmpty()) throw new IllegalStateException("no city 'here' in cities.json");
        return c.get(0);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> cities() throws IOException { return (List<Map<String, Object>>) table().get("cities"); }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, Object> table() throws IOException {
        if (table == null) table = (Map<String, Object>) Json.parse(Files.readString(StandIns.stub("cities.json")));
        return table;
    }

    private static List<String> vars(String list) {
        List<String> out = new ArrayList<>();
        if (list != null) for (String v : list.split(",")) if (!v.trim().isEmpty()) out.add(v.trim());
        return out;
    }

    private static Double num(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            double d = v == null ? Double.NaN : Double.parseDouble(v.toString().trim());
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int parseInt(String v, int fallback) {
        try { return v == null ? fallback : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    private static double round(double v) { return Math.round(v * 10) / 10.0; }

    private static Reply error(String reason) { return Reply.json(400, Json.obj("error", true, "reason", reason)); }
}
