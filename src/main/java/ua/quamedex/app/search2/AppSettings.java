package ua.quamedex.app.search2;

import android.content.SharedPreferences;

/**
 * The auth v2 key settings (prefs auth_v2_key_material): "backend" holds the label of the backend
 * whose key is the device identity, "native_blocked" that the keystore key could not be made.
 */
public final class AppSettings {
    public final SharedPreferences prefs;

    public AppSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Written at once (commit), since the marker decides which key the next start loads. */
    public void storeAuthLabel(String label) {
        prefs.edit().putString("backend", label).commit();
    }
}
