/*
 * Holds one library video and round-trips it through JSON. toJson writes each field under a key
 * named after it, and fromJson reads the same keys back. The source type travels as its enum
 * constant name. Renaming a SourceType constant therefore makes previously stored items come back
 * null from fromJson.
 */
package ua.quamedex.app.search2;

import org.json.JSONException;
import org.json.JSONObject;

/** One indexed video of the local media library, kept as JSON in the library's "items" pref. */
public final class LocalMediaItem {
    public final SourceType sourceType;
    public final String sourceId;
    public final String title;
    public final String originalTitle;
    public final String details;
    public final String url;
    public final String imageUrl;
    public final long indexedAt;

    public LocalMediaItem(SourceType sourceType, String sourceId, String title, String originalTitle, String details, String url, String imageUrl, long indexedAt) {
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.title = title;
        this.originalTitle = originalTitle;
        this.details = details;
        this.url = url;
        this.imageUrl = imageUrl;
        this.indexedAt = indexedAt;
    }

    /**
     * JSONObject.put with a null value drops the key, so a null field is simply absent and reads
     * back as "".
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // name() pairs with valueOf in fromJson; the two must stay symmetric.
        o.put("sourceType", sourceType.name());
        o.put("sourceId", sourceId);
        o.put("title", title);
        o.put("originalTitle", originalTitle);
        o.put("details", details);
        o.put("url", url);
        o.put("imageUrl", imageUrl);
        o.put("indexedAt", indexedAt);
        return o;
    }

    /** A null object, or one without a known source type, gives null. */
    public static LocalMediaItem fromJson(JSONObject o) {
        if (o == null) return null;
        SourceType type;
        // A missing key reads as "", which valueOf rejects with IllegalArgumentException, so such
        // an entry is dropped as null.
        try { type = SourceType.valueOf(o.optString("sourceType", "")); } catch (IllegalArgumentException e) { return null; }
        // Every other field is lenient: a missing string becomes "" and a missing indexedAt
        // becomes 0.
        return new LocalMediaItem(type, o.optString("sourceId", ""), o.optString("title", ""), o.optString("originalTitle", ""), o.optString("details", ""), o.optString("url", ""), o.optString("imageUrl", ""), o.optLong("indexedAt", 0L));
    }
}
