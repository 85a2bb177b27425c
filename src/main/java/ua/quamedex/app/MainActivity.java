package ua.quamedex.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import ua.quamedex.app.internal.EditorActionHandler;
import ua.quamedex.app.search2.ActivityAnimationListener;
import ua.quamedex.app.search2.AdbVoiceKey;
import ua.quamedex.app.search2.Announcement;
import ua.quamedex.app.search2.AppUpdater;
import ua.quamedex.app.search2.ClickDispatcher;
import ua.quamedex.app.search2.DialogClickHandler;
import ua.quamedex.app.search2.DismissListener;
import ua.quamedex.app.search2.SearchSuggestion;
import ua.quamedex.app.search2.TzDiagnosticsUtil;
import ua.quamedex.app.search2.UpdateInfo;
import ua.quamedex.app.search2.ViewClickDispatcher;

/**
 * The start: the main screen (query box, status line, search/voice/AI buttons, drawer) built in
 * code. Every member the other files call is a public static taking the activity.
 */
public final class MainActivity extends Activity {
    public static final String ACTION_WIDGET_SUBMIT = "ua.quamedex.app.WIDGET_SUBMIT";
    public static final String EXTRA_WIDGET_AI = "ua.quamedex.app.WIDGET_AI";

    public final Handler handler = new Handler(Looper.getMainLooper());
    public FrameLayout root;
    public GradientDrawable ambient;
    public EditText queryInput;
    public TextView statusView;
    public TextView progressView;
    public LinearLayout drawer;
    public LinearLayout results;
    public ValueAnimator ambientAnimator;
    public ValueAnimator searchProgressAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildMainScreen();
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        if (ambientAnimator != null) ambientAnimator.cancel();
        if (searchProgressAnimator != null) searchProgressAnimator.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void buildMainScreen() {
        root = new FrameLayout(this);
        ambient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF0B1A20, 0xFF10232B, 0xFF16323C});
        root.setBackground(ambient);

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(dp(this, 32), dp(this, 24), dp(this, 32), dp(this, 16));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(createButton(this, tr(this, "menu"), new ViewClickDispatcher(this, 0)));
        queryInput = new EditText(this);
        queryInput.setTextColor(0xFFFFFFFF);
        queryInput.setHintTextColor(0xFFB5C7CE);
        queryInput.setHint(tr(this, "query_hint"));
        queryInput.setSingleLine(true);
        queryInput.setTextSize(20f);
        queryInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryInput.setOnEditorActionListener(new EditorActionHandler(this, 0));
        bar.addView(queryInput, new LinearLayout.LayoutParams(0, -2, 1f));
        bar.addView(createButton(this, tr(this, "search"), v -> submitQuery(this, false)));
        bar.addView(createButton(this, tr(this, "voice"), v -> startVoiceInput(this)));
        bar.addView(createButton(this, tr(this, "ai"), v -> submitQuery(this, true)));
        main.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        statusView = createTextView(this, tr(this, "status_ready"));
        statusView.setTextColor(0xFFB5C7CE);
        main.addView(statusView);
        progressView = createTextView(this, "");
        progressView.setVisibility(View.GONE);
        main.addView(progressView);

        ScrollView scroll = new ScrollView(this);
        results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(results);
        main.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(main, new FrameLayout.LayoutParams(-1, -1));

        drawer = new LinearLayout(this);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setPadding(dp(this, 16), dp(this, 24), dp(this, 16), dp(this, 16));
        drawer.setBackgroundColor(0xF0081418);
        String[] labels = {"drawer_search", "drawer_library", "drawer_history", "drawer_settings",
                "drawer_voice", "drawer_diagnostics", "drawer_updates", "drawer_close"};
        int[] actions = {2, 3, 22, 1, 25, 26, 5, 4};
        for (int i = 0; i < actions.length; i++) {
            drawer.addView(createButton(this, tr(this, labels[i]), new ViewClickDispatcher(this, actions[i])),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        drawer.setVisibility(View.GONE);
        root.addView(drawer, new FrameLayout.LayoutParams(dp(this, 300), -1, Gravity.START));
        setContentView(root);

        ambientAnimator = ValueAnimator.ofFloat(0f, 1f);
        ambientAnimator.setDuration(12000);
        ambientAnimator.setRepeatMode(ValueAnimator.REVERSE);
        ambientAnimator.setRepeatCount(ValueAnimator.INFINITE);
        ambientAnimator.addUpdateListener(new ActivityAnimationListener(this, 0));
        ambientAnimator.start();
        queryInput.requestFocus();
    }

    /** WIDGET_SUBMIT carries the widget's query; WIDGET_AI sends it to the assistant instead. */
    public void handleIntent(Intent intent) {
        if (intent != null && ACTION_INSTALL_STATUS.equals(intent.getAction())) { handleInstallStatus(this, intent); return; }
        if (intent == null || !ACTION_WIDGET_SUBMIT.equals(intent.getAction())) return;
        String query = intent.getStringExtra("query");
        if (TextUtils.isEmpty(query)) return;
        queryInput.setText(query);
        queryInput.setSelection(query.length());
        submitQuery(this, intent.getBooleanExtra(EXTRA_WIDGET_AI, false));
    }

    // ---- common infrastructure -------------------------------------------------------------

    public static Handler getMainHandler(MainActivity act) { return act.handler; }

    public static EditText getQueryInput(MainActivity act) { return act.queryInput; }

    public static TextView getStatusView(MainActivity act) { return act.statusView; }

    public static TextView getStatusText(MainActivity act) { return getStatusView(act); }

    public static void setStatus(MainActivity act, String text) { act.statusView.setText(text); }

    /** Localised text of string resource {@code key} in the app's language; the key if it has none. */
    public static String invokeTr(MainActivity act, String key) { return tr(act, key); }

    public static String tr(Context ctx, String key) {
        int id = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
        if (id == 0) return key;
        String language = getLanguage(ctx);
        if (language.isEmpty()) return ctx.getString(id);
        Configuration config = new Configuration(ctx.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return ctx.createConfigurationContext(config).getString(id);
    }

    /** The language chosen in the settings ("uk", "ru", "en"), or "" for the device's. */
    public static String getLanguage(Context ctx) {
        return ctx.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("language", "");
    }

    public static int invokeDp(MainActivity act, int dp) { return dp(act, dp); }

    public static int dp(Context ctx, int dp) { return Math.round(dp * ctx.getResources().getDisplayMetrics().density); }

    public static TextView createTextView(MainActivity act, String text) {
        TextView view = new TextView(act);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(16f);
        view.setPadding(0, dp(act, 6), 0, dp(act, 6));
        return view;
    }

    public static Button createButton(MainActivity act, String text, View.OnClickListener listener) {
        Button button = new Button(act);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }

    /** A dialog whose custom view ends with a Close button (ViewClickDispatcher's default action). */
    public static AlertDialog showPanel(MainActivity act, String title, LinearLayout content) {
        AlertDialog[] holder = new AlertDialog[1];
        content.addView(createButton(act, tr(act, "close"), new ViewClickDispatcher(holder, -1)));
        ScrollView scroll = new ScrollView(act);
        scroll.addView(content);
        holder[0] = new AlertDialog.Builder(act).setTitle(title).setView(scroll).create();
        holder[0].show();
        return holder[0];
    }

    public static LinearLayout panelLayout(MainActivity act) {
        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(act, 24), dp(act, 12), dp(act, 24), dp(act, 12));
        return layout;
    }

    public static void closeDialog(AlertDialog[] holder, View view) {
        if (holder[0] != null) holder[0].dismiss();
    }

    /** Placeholder of a job that is not joined yet: names the job in the status line. */
    public static void pending(MainActivity act, String job) { setStatus(act, tr(act, "not_available") + " (" + job + ")"); }

    // ---- J1 main screen: drawer, animations, query entry ------------------------------------

    public static void openPrimary(MainActivity act, View view) {
        boolean open = act.drawer.getVisibility() != View.VISIBLE;
        act.drawer.setVisibility(open ? View.VISIBLE : View.GONE);
        if (open) act.drawer.getChildAt(0).requestFocus();
    }

    public static void closeDrawer(MainActivity act, View view) {
        act.drawer.setVisibility(View.GONE);
        act.queryInput.requestFocus();
    }

    public static void openSearch(MainActivity act, View view) {
        closeDrawer(act, view);
        act.queryInput.selectAll();
    }

    /** Settings panel: one button per setting, each wired to its ViewClickDispatcher action. */
    public static void openSettings(MainActivity act, View view) {
        closeDrawer(act, view);
        LinearLayout layout = panelLayout(act);
        String[] labels = {"settings_language", "settings_tmdb_key", "settings_tmdb_toggle", "settings_clear_caches",
                "settings_recents", "settings_media_folder", "settings_storage", "settings_samba", "settings_media_server",
                "settings_disconnect_dlna", "settings_renderer", "settings_scan", "settings_archive", "settings_random",
                "settings_partner_qr", "settings_version", "settings_update", "settings_reset"};
        int[] actions = {11, 19, 14, 20, 21, 8, 13, 15, 23, 12, 9, 16, 7, 18, 17, 24, 10, 6};
        for (int i = 0; i < actions.length; i++) {
            layout.addView(createButton(act, tr(act, labels[i]), new ViewClickDispatcher(act, actions[i])));
        }
        layout.addView(createButton(act, tr(act, "settings_pro_code"), v -> openProCodeDialog(act)));
        showPanel(act, tr(act, "drawer_settings"), layout);
    }

    /** Ambient background: the gradient's middle colour drifts slowly between two shades. */
    public static void onAmbientAnimationUpdate(MainActivity act, ValueAnimator animator) {
        float f = (Float) animator.getAnimatedValue();
        int mid = 0xFF000000 | (Math.round(0x10 + 0x08 * f) << 16) | (Math.round(0x23 + 0x10 * f) << 8) | Math.round(0x2B + 0x12 * f);
        act.ambient.setColors(new int[]{0xFF0B1A20, mid, 0xFF16323C});
    }

    /** Search progress: a row of dots that fills while a search runs. */
    public static void invokeAnimateSimpleSearchProgress(MainActivity act, ValueAnimator animator) {
        int dots = 1 + Math.round(((Float) animator.getAnimatedValue()) * 4);
        act.progressView.setText(tr(act, "searching") + " " + "●●●●●".substring(0, dots));
    }

    public static void startSearchProgress(MainActivity act) {
        act.progressView.setVisibility(View.VISIBLE);
        if (act.searchProgressAnimator == null) {
            act.searchProgressAnimator = ValueAnimator.ofFloat(0f, 1f);
            act.searchProgressAnimator.setDuration(1200);
            act.searchProgressAnimator.setRepeatCount(ValueAnimator.INFINITE);
            act.searchProgressAnimator.addUpdateListener(new ActivityAnimationListener(act, 1));
        }
        act.searchProgressAnimator.start();
    }

    public static void stopSearchProgress(MainActivity act) {
        if (act.searchProgressAnimator != null) act.searchProgressAnimator.cancel();
        act.progressView.setVisibility(View.GONE);
    }

    /** Search button, IME action and WIDGET_SUBMIT: the query goes to the title search or the assistant. */
    public static void submitQuery(MainActivity act, boolean ai) {
        String query = act.queryInput.getText().toString().trim();
        if (query.isEmpty()) { act.queryInput.requestFocus(); return; }
        if (ai) sendAiPrompt(act, query); else runSearchQuery(act, query);
    }

    // ---- J2 title search -------------------------------------------------------------------

    public static void runSearchQuery(MainActivity act, String query) { setStatus(act, query); } // J2 placeholder

    // ---- J3 title details --------------------------------------------------------------------

    public static void handleMovieDetailsDismiss(MainActivity act, AlertDialog details, DialogInterface dialog) { } // J3 placeholder

    // ---- J5 app search -----------------------------------------------------------------------

    public static void runProviderTimeoutRecord(MainActivity act, SearchSuggestion provider, DialogInterface dialog, int which) { pending(act, "J5"); }

    // ---- J6 AI assistant -------------------------------------------------------------------

    public static void sendAiPrompt(MainActivity act, String prompt) { setStatus(act, prompt); } // J6 placeholder

    // ---- J9 voice input ----------------------------------------------------------------------

    public static void startVoiceInput(MainActivity act) { pending(act, "J9"); }

    public static void openVoiceSettings(MainActivity act, View view) { pending(act, "J10"); }

    public static void onAdbVoiceKeyConfirm(MainActivity act, AdbVoiceKey key, DialogInterface dialog, int which) { pending(act, "J10"); }

    public static void handleVoiceModeSwitchClick(MainActivity act, String mode, DialogInterface dialog, int which) { pending(act, "J9"); }

    public static void voiceModeSwitchChosen(MainActivity act, String mode, DialogInterface dialog, int which) { pending(act, "J9"); }

    // ---- J12-J15 media library ----------------------------------------------------------------

    public static void openLibrary(MainActivity act, View view) { pending(act, "J15"); }

    public static void archiveNow(MainActivity act, View view) { pending(act, "J15"); }

    public static void changeMediaFolder(MainActivity act, View view) { pending(act, "J14"); }

    public static void openRenderPicker(MainActivity act, View view) { pending(act, "J15"); }

    public static void disconnectDlna(MainActivity act, View view) { pending(act, "J13"); }

    public static void openStorageSettings(MainActivity act, View view) { pending(act, "J14"); }

    public static void editSambaPassword(MainActivity act, View view) { pending(act, "J12"); }

    public static void browseSambaFolder(EditText target, String path, DialogInterface dialog, int which) { } // J12 placeholder

    public static void scan(MainActivity act, View view) { pending(act, "J15"); }

    public static void playRandomPick(MainActivity act, View view) { pending(act, "J15"); }

    public static void changeMediaServer(MainActivity act, View view) { pending(act, "J13"); }

    // ---- J16 history ------------------------------------------------------------------------

    public static void changeRecents(MainActivity act, View view) { pending(act, "J16"); }

    public static void showHistory(MainActivity act, View view) { pending(act, "J16"); }

    // ---- J17 app update ---------------------------------------------------------------------

    public static final String ACTION_INSTALL_STATUS = "ua.quamedex.app.action.INSTALL_STATUS";

    /** The version the last check found newer than this app, for the update dialog. */
    public UpdateInfo updateInfo;

    @SuppressWarnings("deprecation")
    public static int appVersionCode(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; } catch (PackageManager.NameNotFoundException e) { return 0; }
    }

    public static String appVersionName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) { return ""; }
    }

    /** Drawer "Check for updates": asks the update server off the main thread; only a newer version is offered. */
    public static void checkForUpdates(MainActivity act, View view) {
        closeDrawer(act, view);
        setStatus(act, tr(act, "update_checking"));
        String language = requestLanguage(act);
        new Thread(() -> {
            try {
                UpdateInfo info = AppUpdater.fetchVersionInfo(language);
                act.handler.post(() -> {
                    if (info.versionCode <= appVersionCode(act)) { setStatus(act, tr(act, "update_none")); return; }
                    setStatus(act, tr(act, "update_available") + ": " + info.versionName);
                    new AlertDialog.Builder(act).setTitle(tr(act, "update_available")).setMessage(info.versionName)
                            .setPositiveButton(tr(act, "update_details"), new ClickDispatcher(act, info, -1))
                            .setNegativeButton(tr(act, "close"), null).show();
                });
            } catch (Exception e) {
                act.handler.post(() -> setStatus(act, tr(act, "update_check_failed") + ": " + AppUpdater.errorMessage(e)));
            }
        }, "tz-update-check").start();
    }

    public static void invokeShowUpdateDialog(MainActivity act, UpdateInfo info, DialogInterface dialog, int which) {
        act.updateInfo = info;
        openUpdateDialog(act, null);
    }

    /** Version, size and notes of the version found, with Install; before any newer version is found it checks first. */
    public static void openUpdateDialog(MainActivity act, View view) {
        UpdateInfo info = act.updateInfo;
        if (info == null) { checkForUpdates(act, view); return; }
        StringBuilder text = new StringBuilder(info.versionName + " (" + info.versionCode + "), " + Formatter.formatShortFileSize(act, info.size));
        for (String note : info.notes) text.append("\n• ").append(AppUpdater.sanitizeNote(note));
        new AlertDialog.Builder(act).setTitle(tr(act, "update_title")).setMessage(text)
                .setPositiveButton(tr(act, "update_install"), (dialog, which) -> installUpdate(act, info))
                .setNegativeButton(tr(act, "close"), null).show();
    }

    /** Downloads the APK off the main thread and installs it only when its SHA-256 is the announced one. */
    public static void installUpdate(MainActivity act, UpdateInfo info) {
        if (TextUtils.isEmpty(info.apkUrl)) { setStatus(act, tr(act, "update_no_apk")); return; }
        setStatus(act, tr(act, "update_downloading"));
        AppUpdater updater = new AppUpdater(act);
        new Thread(() -> {
            String status;
            try {
                File apk = updater.downloadApk(info);
                // sha256Hex is upper-case; servers usually write lower-case.
                if (!AppUpdater.sha256Hex(apk).equalsIgnoreCase(info.sha256)) {
                    apk.delete();
                    status = tr(act, "update_checksum_mismatch");
                } else {
                    updater.installApk(apk);
                    status = tr(act, "update_installing");
                }
            } catch (Exception e) {
                status = tr(act, "update_failed") + ": " + AppUpdater.errorMessage(e);
            }
            String shown = status;
            act.handler.post(() -> setStatus(act, shown));
        }, "tz-update-install").start();
    }

    /** INSTALL_STATUS from the installer session: the system confirmation when it needs the user, else the outcome. */
    public static void handleInstallStatus(MainActivity act, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            act.startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
            setStatus(act, tr(act, "update_confirm"));
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            setStatus(act, tr(act, "update_installed"));
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            setStatus(act, tr(act, "update_failed") + (TextUtils.isEmpty(message) ? "" : ": " + message));
        }
    }

    /** Settings "App version". */
    public static void refreshAppVersion(MainActivity act, View view) {
        settingDone(act, tr(act, "settings_version") + ": " + appVersionName(act) + " (" + appVersionCode(act) + ")");
    }

    // ---- J18 announcements ------------------------------------------------------------------

    /** The announcements last fetched (NetworkTask kind 2), in the server's order. */
    public ArrayList<Announcement> announcements = new ArrayList<>();

    /** From the fetch thread: keeps the list and shows the first announcement not seen yet. */
    @SuppressWarnings("unchecked")
    public static void showAnnouncements(MainActivity act, ArrayList items) {
        act.handler.post(() -> {
            act.announcements = items;
            showNextAnnouncement(act);
        });
    }

    /** From the fetch thread: keeps the list without showing anything. */
    @SuppressWarnings("unchecked")
    public static void refreshAnnouncements(MainActivity act, ArrayList items) {
        act.handler.post(() -> act.announcements = items);
    }

    public static Set<String> seenAnnouncements(Context ctx) {
        return ctx.getSharedPreferences("announcements", MODE_PRIVATE).getStringSet("seen", Collections.emptySet());
    }

    /** One announcement at a time; Open (ClickDispatcher 3) when it has a page; closing it marks it seen (DismissListener 1). */
    public static void showNextAnnouncement(MainActivity act) {
        Set<String> seen = seenAnnouncements(act);
        for (Announcement a : act.announcements) {
            if (seen.contains(a.id)) continue;
            AlertDialog.Builder builder = new AlertDialog.Builder(act).setTitle(a.title).setMessage(a.text)
                    .setNegativeButton(tr(act, "close"), null).setOnDismissListener(new DismissListener(act, a, 1));
            if (!a.url.isEmpty()) builder.setPositiveButton(tr(act, "announcement_open"), new ClickDispatcher(act, a, 3));
            builder.show();
            return;
        }
    }

    public static void invokeShowRemoteAnnouncement(MainActivity act, Announcement a, DialogInterface dialog, int which) {
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(a.url)));
    }

    /** A closed announcement is not shown again; the next unseen one follows. */
    public static void handleAnnouncementDismiss(MainActivity act, Announcement a, DialogInterface dialog) {
        Set<String> seen = new HashSet<>(seenAnnouncements(act));
        seen.add(a.id);
        act.getSharedPreferences("announcements", MODE_PRIVATE).edit().putStringSet("seen", seen).apply();
        showNextAnnouncement(act);
    }

    // ---- J19 diagnostics --------------------------------------------------------------------

    /** The voice-setup report in a dialog; Upload and Share go to handleDiagnosticsClick (DialogClickHandler 0). */
    public static void showDiagnostics(MainActivity act, View view) {
        closeDrawer(act, view);
        String report = TzDiagnosticsUtil.buildDiagnosticReport(act);
        TextView text = createTextView(act, report);
        text.setTextSize(12f);
        text.setPadding(dp(act, 24), dp(act, 12), dp(act, 24), dp(act, 12));
        ScrollView scroll = new ScrollView(act);
        scroll.addView(text);
        DialogClickHandler handler = new DialogClickHandler(0, report, act);
        new AlertDialog.Builder(act).setTitle(tr(act, "drawer_diagnostics")).setView(scroll)
                .setPositiveButton(tr(act, "diagnostics_upload"), handler)
                .setNeutralButton(tr(act, "diagnostics_share"), handler)
                .setNegativeButton(tr(act, "close"), null)
                .show();
    }

    /** Share hands the report to an ACTION_SEND chooser; Upload posts a fresh report off the main thread. */
    public static void handleDiagnosticsClick(MainActivity act, String report, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            act.startActivity(TzDiagnosticsUtil.buildShareIntent(report));
            return;
        }
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        setStatus(act, tr(act, "diagnostics_uploading"));
        new Thread(() -> {
            String status;
            try {
                TzDiagnosticsUtil.uploadDiagnostics(act);
                status = tr(act, "diagnostics_uploaded");
            } catch (Exception e) {
                status = tr(act, "diagnostics_upload_failed") + ": " + e.getMessage();
            }
            String shown = status;
            act.handler.post(() -> setStatus(act, shown));
        }, "tz-diagnostics-upload").start();
    }

    // ---- J20 settings -----------------------------------------------------------------------

    /** The language the requests send: the one chosen in the settings, else the device's. */
    public static String requestLanguage(Context ctx) {
        String language = getLanguage(ctx);
        return language.isEmpty() ? Locale.getDefault().getLanguage() : language;
    }

    /** TmdbSearcher's api_key: the user's own key while it is set and switched on, else "" (the proxy adds its key). */
    public static String getTmdbApiKey(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("ui", MODE_PRIVATE);
        return prefs.getBoolean("tmdb_key_enabled", false) ? prefs.getString("tmdb_api_key", "") : "";
    }

    /** A setting's outcome, in the status line and as a toast over the settings panel. */
    public static void settingDone(MainActivity act, String text) {
        setStatus(act, text);
        Toast.makeText(act, text, Toast.LENGTH_SHORT).show();
    }

    /** Settings "Language": uk, ru or en; the main screen is built again in it. */
    public static void changeLanguage(MainActivity act, View view) {
        String[] codes = {"uk", "ru", "en"};
        new AlertDialog.Builder(act).setTitle(tr(act, "settings_language"))
                .setItems(new String[]{"Українська", "Русский", "English"}, (dialog, which) -> {
                    act.getSharedPreferences("ui", MODE_PRIVATE).edit().putString("language", codes[which]).apply();
                    rebuildScreen(act);
                }).show();
    }

    /** The main screen again, in the current language, keeping the query. */
    public static void rebuildScreen(MainActivity act) {
        String query = act.queryInput.getText().toString();
        act.ambientAnimator.cancel();
        act.buildMainScreen();
        act.queryInput.setText(query);
    }

    /** Settings "Own TMDB key". */
    public static void editTmdbKey(MainActivity act, View view) {
        SharedPreferences prefs = act.getSharedPreferences("ui", MODE_PRIVATE);
        EditText input = new EditText(act);
        input.setSingleLine(true);
        input.setText(prefs.getString("tmdb_api_key", ""));
        new AlertDialog.Builder(act).setTitle(tr(act, "settings_tmdb_key")).setView(input)
                .setPositiveButton(tr(act, "save"), (dialog, which) -> {
                    prefs.edit().putString("tmdb_api_key", input.getText().toString().trim()).apply();
                    settingDone(act, tr(act, "tmdb_key_saved"));
                })
                .setNegativeButton(tr(act, "close"), null).show();
    }

    /** Settings "Use own TMDB key": switches it on and off. */
    public static void toggleTmdbKey(MainActivity act, View view) {
        SharedPreferences prefs = act.getSharedPreferences("ui", MODE_PRIVATE);
        boolean on = !prefs.getBoolean("tmdb_key_enabled", false);
        prefs.edit().putBoolean("tmdb_key_enabled", on).apply();
        settingDone(act, tr(act, "settings_tmdb_toggle") + ": " + tr(act, on ? "on" : "off"));
    }

    /** Settings "Clear caches": the app's cache folder, downloaded updates included. */
    public static void resetCachesSettings(MainActivity act, View view) {
        deleteContents(act.getCacheDir());
        settingDone(act, tr(act, "caches_cleared"));
    }

    /** Settings "Reset app", after a confirmation: all preferences, databases and files go, and the screen starts anew. */
    public static void resetApp(MainActivity act, View view) {
        new AlertDialog.Builder(act).setTitle(tr(act, "settings_reset")).setMessage(tr(act, "reset_confirm"))
                .setPositiveButton(tr(act, "reset"), (dialog, which) -> {
                    String[] prefs = new File(act.getApplicationInfo().dataDir, "shared_prefs").list();
                    for (String name : prefs == null ? new String[0] : prefs) {
                        if (name.endsWith(".xml")) act.getSharedPreferences(name.substring(0, name.length() - 4), MODE_PRIVATE).edit().clear().commit();
                    }
                    for (String database : act.databaseList()) act.deleteDatabase(database);
                    deleteContents(act.getFilesDir());
                    deleteContents(act.getCacheDir());
                    rebuildScreen(act);
                    settingDone(act, tr(act, "reset_done"));
                })
                .setNegativeButton(tr(act, "close"), null).show();
    }

    public static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) deleteContents(file);
            file.delete();
        }
    }

    // ---- J21 licence --------------------------------------------------------------------------

    private static final String LICENSE_ENDPOINT = "https://sampleco.example/tzsearch/license.php";

    /** Settings "Pro code": OK sends the code (ClickDispatcher 4). */
    public static void openProCodeDialog(MainActivity act) {
        EditText input = new EditText(act);
        input.setSingleLine(true);
        input.setHint(tr(act, "pro_code_hint"));
        new AlertDialog.Builder(act).setTitle(tr(act, "settings_pro_code")).setView(input)
                .setPositiveButton(tr(act, "pro_code_activate"), new ClickDispatcher(act, input, 4))
                .setNegativeButton(tr(act, "close"), null).show();
    }

    /** Sends the code off the main thread; only the licence server's acceptance stores the licence and unlocks the widget. */
    public static void onProCodeActivationInput(MainActivity act, EditText input, DialogInterface dialog, int which) {
        String code = input.getText().toString().trim();
        if (code.isEmpty()) return;
        setStatus(act, tr(act, "pro_code_checking"));
        new Thread(() -> {
            String status;
            try {
                JSONObject licence = requestLicence(act, code);
                act.getSharedPreferences("feature_gate", MODE_PRIVATE).edit()
                        .putString("license_email", licence.getString("licenseEmail"))
                        .putString("license_key", licence.getString("licenseKey"))
                        .putString("license_token", licence.getString("licenseToken")).commit();
                AppWidgetManager widgets = AppWidgetManager.getInstance(act);
                new StefaniaWidget().onUpdate(act, widgets, widgets.getAppWidgetIds(new ComponentName(act, StefaniaWidget.class)));
                status = tr(act, "pro_code_accepted");
            } catch (Exception e) {
                status = tr(act, "pro_code_refused") + ": " + AppUpdater.errorMessage(e);
            }
            String shown = status;
            act.handler.post(() -> setStatus(act, shown));
        }, "tz-licence").start();
    }

    /** POSTs the code to the licence server; anything but a 2xx reply with ok:true throws with the server's error. */
    public static JSONObject requestLicence(Context ctx, String code) throws Exception {
        byte[] body = new JSONObject().put("code", code).put("deviceId", TzDiagnosticsUtil.stableDeviceId(ctx))
                .put("appVersion", appVersionName(ctx)).put("appVersionCode", appVersionCode(ctx))
                .toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(LICENSE_ENDPOINT).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int status = connection.getResponseCode();
            String raw = TzDiagnosticsUtil.readStreamAsString(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject reply = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            if (status < 200 || status >= 300 || !reply.optBoolean("ok", false)) throw new IOException(reply.optString("error", "HTTP " + status));
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    /** Settings "Partner QR": shows or hides the partner's QR image under the button. */
    public static void togglePartnerQr(MainActivity act, View view) {
        ViewGroup panel = (ViewGroup) view.getParent();
        View shown = panel.findViewWithTag("partner_qr");
        if (shown != null) { panel.removeView(shown); return; }
        ImageView qr = new ImageView(act);
        qr.setTag("partner_qr");
        qr.setImageResource(R.drawable.partner_qr);
        qr.setContentDescription(tr(act, "settings_partner_qr"));
        panel.addView(qr, panel.indexOfChild(view) + 1, new LinearLayout.LayoutParams(-2, -2));
    }
}
