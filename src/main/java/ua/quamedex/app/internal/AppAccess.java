package ua.quamedex.app.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The licence gate. Pro-code activation stores the licence in prefs "feature_gate" only when the
 * vendor's licence endpoint accepts the code; the widget and its search need that licence.
 */
public final class AppAccess {
    private AppAccess() {}

    public static boolean isLicensed(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("feature_gate", Context.MODE_PRIVATE);
        return !TextUtils.isEmpty(prefs.getString("license_email", ""))
                && !TextUtils.isEmpty(prefs.getString("license_key", ""))
                && !TextUtils.isEmpty(prefs.getString("license_token", ""));
    }

    public static boolean canShowWidget(Context ctx) { return isLicensed(ctx); }

    public static boolean blocksWidgetSearch(Activity activity) { return !isLicensed(activity); }
}
