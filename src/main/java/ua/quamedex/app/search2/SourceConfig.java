/*
 * Immutable settings for one indexed source, normalized in the constructor and converted to and
 * from JSON. The constructor replaces nulls with defaults, trims text fields except the password,
 * and derives id and name when they are empty. fromJson reads every key with a default and passes
 * the values through the same constructor, so a parsed object gets the same defaults. toJson
 * writes every field, including the stored password.
 */
package ua.quamedex.app.search2;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SourceConfig {
    public final StorageType type;
    public final String url;
    public final String id;
    public final String name;
    public final String username;
    public final String password;
    public final String domain;
    public final long lastIndexedAt;
    public final int lastCount;
    public SourceConfig(String id, StorageType type, String name, String url, String username, String password, String domain, long lastIndexedAt, int lastCount) {
        // Type and url are normalized first because the id and name defaults below read this.type
        // and this.url, not the raw arguments.
        this.type = type == null ? StorageType.SAMBA : type;
        this.url = url == null ? "" : url.trim();
        // An empty id is derived from the type and url, so the same source gets the same id each
        // time.
        this.id = TextUtils.isEmpty(id) ? computeId(this.type, this.url) : id;
        // The default name is "DLNA" or "Storage" for those types; otherwise it is the url, or
        // "Samba" when the url is empty.
        this.name = TextUtils.isEmpty(name) ? (this.type == StorageType.DLNA ? "DLNA" : this.type == StorageType.STORAGE ? "Storage" : TextUtils.isEmpty(this.url) ? "Samba" : this.url) : name.trim();
        this.username = username == null ? "" : username.trim();
        this.password = password == null ? "" : password;
        this.domain = domain == null ? "" : domain.trim();
        this.lastIndexedAt = lastIndexedAt;
        // Negative counts are stored as 0.
        this.lastCount = Math.max(0, lastCount);
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("type", type.name());
        o.put("name", name);
        o.put("url", url);
        o.put("username", username);
        o.put("password", password);
        o.put("domain", domain);
        o.put("lastIndexedAt", lastIndexedAt);
        o.put("lastCount", lastCount);
        return o;
    }

    public static SourceConfig fromJson(JSONObject o) {
        if (o == null) return null;
        StorageType type = StorageType.SAMBA;
        // An unknown type string makes valueOf throw IllegalArgumentException, which is caught, so
        // the type stays SAMBA.
        try { type = StorageType.valueOf(o.optString("type", "SAMBA")); } catch (IllegalArgumentException ignored) { }
        return new SourceConfig(o.optString("id", ""), type, o.optString("name", ""), o.optString("url", ""), o.optString("username", ""), o.optString("password", ""), o.optString("domain", ""), o.optLong("lastIndexedAt", 0L), o.optInt("lastCount", 0));
    }

    /**
     * The url is trimmed and lower-cased before hashing, so " //Host/Share " and "//host/share" of
     * the same type give the same id. The result is the hex form of a 32-bit String hash, so
     * different sources can collide.
     */
    public static String computeId(StorageType type, String url) { return Integer.toHexString((type.name() + ":" + (url == null ? "" : url.trim().toLowerCase())).hashCode()); }
}
