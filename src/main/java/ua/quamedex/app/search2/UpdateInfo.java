package ua.quamedex.app.search2;

import java.util.ArrayList;

/** One version announced by the update server (AppUpdater.fetchVersionInfo). */
public final class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String apkUrl;
    // The announced SHA-256 of the APK, in whatever case the server writes it.
    public final String sha256;
    public final long size;
    public final ArrayList<String> notes;

    public UpdateInfo(int versionCode, String versionName, String apkUrl, String sha256, long size, ArrayList<String> notes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.size = size;
        this.notes = notes;
    }
}
