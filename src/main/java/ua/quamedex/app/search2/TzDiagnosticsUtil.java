/*
 * Collects device, settings, permission, audio, voice-log and installed-package snapshots into one
 * JSON diagnostic report, rates it with buildDiagnosis, and shares it or POSTs it. It also turns
 * video file paths into ranked search-title candidates, caches a device signing key and signs with
 * it, and supplies byte-array, endian and binary-field arithmetic helpers. buildDiagnosis reads
 * keys by the names the collectors write, so renaming a key on one side changes the verdict
 * without any error. Shared state is the rolling log file in app storage (written by
 * appendDiagnosticLog, counted by buildVoiceHealth), the static key material guarded by
 * AUTH_V2_KEY_LOCK, and the per-action timestamps in the "usage" preferences.
 */
package ua.quamedex.app.search2;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.quamedex.app.MainActivity;

public final class TzDiagnosticsUtil {
    /**
     * Report upload target. uploadDiagnostics posts to it and also repeats it in the success line
     * it appends to the diagnostic log.
     */
    private static final String DIAGNOSTIC_ENDPOINT = "https://brightwave.example/tzsearch/diagnostics.php";

    /**
     * Name of the private SharedPreferences file that getKeyMaterial hands to both AppSettings and
     * AuthKeyStore, so both read and write the same store.
     */
    private static final String AUTH_V2_KEY_PREFS = "auth_v2_key_material";

    /** A video file's extension (the media library's kinds), cut from file names before parsing. */
    private static final String MEDIA_EXTENSION = "(?i)(?<=.)\\.(mkv|mp4|avi|mov|m4v|ts|m2ts|webm|wmv|flv)$";

    /**
     * Filled lazily by getKeyMaterial while it holds AUTH_V2_KEY_LOCK, then reused for the rest of
     * the process. A write made outside that lock would bypass the one-time resolution.
     */
    public static AiAnswerCallback keyMaterial;

    /**
     * keyId that was last written to the diagnostic log. getKeyMaterial compares against it, so
     * the backend line is logged once per distinct key rather than on every call.
     */
    public static String cachedKeyId = "";

    /**
     * Monitor for keyMaterial and cachedKeyId. getKeyMaterial holds it while calling
     * appendDiagnosticLog, which then takes the class monitor, so the nesting order is this lock
     * first and the class lock second.
     */
    public static final Object AUTH_V2_KEY_LOCK = new Object();

    // Plaintext block that is DES-encrypted with the password halves.
    public static final byte[] lmMagic = {75, 71, 83, 33, 64, 35, 36, 37};

    /**
     * Sixteen bytes with every bit set.
     */
    public static final byte[] fullMaskBlock = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    };

    /**
     * Picks the formulas used by invertElement, multiply and reduce: 0 selects one set and any
     * other value selects the default set. It is fixed at construction.
     */
    public final int variant;

    public TzDiagnosticsUtil(int variant) {
        this.variant = variant;
    }

    /**
     * Copies all of src into dest starting at dest[offset], checking every bound before writing
     * anything, so a failed call leaves dest untouched. Example: offset 2 with a 3-byte src fills
     * dest[2..4] of a 5-byte dest, while a 4-byte dest throws because 3 + 2 > 4. A null dest fails
     * with NullPointerException at dest.length.
     */
    public static void copyInto(int offset, byte[] dest, byte[] src) {
        if (src == null) {
            throw new NullPointerException("src == null");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset hast to be >= 0");
        }
        if (src.length + offset > dest.length) {
            throw new IllegalArgumentException("src length + offset must not be greater than size of destination");
        }
        for (int i = 0; i < src.length; i++) {
            dest[offset + i] = src[i];
        }
    }

    /**
     * Lists every installed service that answers the speech RecognitionService intent as a JSON
     * object holding package, class, export flag, required permission (empty when none), a
     * "package/class" component string and a label. Entries without serviceInfo are skipped, and a
     * label that fails to load becomes "" so that one bad package cannot abort the report.
     */
    public static JSONArray queryRecognitionServices(MainActivity act) throws JSONException {
        JSONArray out = new JSONArray();
        PackageManager pm = act.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent("android.speech.RecognitionService"),
                PackageManager.GET_META_DATA);
        for (ResolveInfo info : services) {
            if (info.serviceInfo == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("package", info.serviceInfo.packageName);
            item.put("name", info.serviceInfo.name);
            item.put("exported", info.serviceInfo.exported);
            item.put("permission", info.serviceInfo.permission == null ? "" : info.serviceInfo.permission);
            item.put("component", info.serviceInfo.packageName + "/" + info.serviceInfo.name);
            try {
                CharSequence label = info.loadLabel(pm);
                item.put("label", label == null ? "" : label.toString());
            } catch (Exception ignored) {
                item.put("label", "");
            }
            out.put(item);
        }
        return out;
    }

    /**
     * Returns to - from bytes starting at data[from], padding with zeros when data ends first.
     * Example: from 2, to 6 on a 4-byte array copies data[2..3] and leaves the last two bytes 0.
     * to < from throws with the message "from > to".
     */
    public static byte[] copyRange(int from, byte[] data, int to) {
        int length = to - from;
        if (length < 0) {
            throw new IllegalArgumentException(new StringBuffer().append(from).append(" > ").append(to).toString());
        }
        byte[] copy = new byte[length];
        System.arraycopy(data, from, copy, 0, Math.min(data.length - from, length));
        return copy;
    }

    /**
     * Returns the remainder of a divided by b as binary polynomials.
     * Example: 11 (x^3 + x + 1) mod 3 (x + 1) gives 1. b == 0 prints an error and returns 0, and a
     * == 0 returns 0.
     */
    public static int gfRemainder(int a, int b) {
        if (b == 0) {
            System.err.println("Error: to be divided by 0");
            return 0;
        }
        // Each pass XORs in b shifted so that its top bit lines up with a's top bit, which clears
        // that bit of a. The loop stops once a's degree falls below b's. Trace for 11 mod 3: 1011
        // ^ 1100 = 0111, then 0111 ^ 0110 = 0001, and degree 0 is below 1.
        while (highestBitIndex(a) >= highestBitIndex(b)) {
            a = a
                    ^ (b << (highestBitIndex(a) - highestBitIndex(b)));
        }
        return a;
    }

    /**
     * Counts non-overlapping occurrences of marker in text, scanning left to right with indexOf.
     * An empty or null text or marker gives 0. Example: "ab ab ab" with marker "ab" gives 3.
     */
    public static int countOccurrences(String text, String marker) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(marker)) {
            return 0;
        }
        int count = 0;
        int pos = 0;
        while (true) {
            pos = text.indexOf(marker, pos);
            if (pos < 0) {
                break;
            }
            count++;
            // Moving past the whole marker is what makes matches non-overlapping: "aaa" with
            // marker "aa" counts 1, not 2.
            pos += marker.length();
        }
        return count;
    }

    /**
     * Returns normally when authorized is true; otherwise it throws an IOException whose message
     * names the trimmed host, or "server" when the host is blank. A null host throws
     * NullPointerException at trim() in the failing case only.
     */
    public static void ensureServerAuthorized(String host, boolean authorized) throws IOException {
        if (!authorized) {
            String shownHost = host.trim().isEmpty() ? "server" : host.trim();
            throw new IOException(BinaryCodec.join("server authorization unavailable: ", shownHost));
        }
    }

    /**
     * Reads a Settings.Secure string. It returns null when the key is unset, and "error:" plus the
     * exception message when the read throws, so callers must handle both null and that error
     * text.
     */
    public static String readSecureSetting(Context ctx, String key) {
        try {
            return Settings.Secure.getString(ctx.getContentResolver(), key);
        } catch (Exception e) {
            return "error:" + e.getMessage();
        }
    }

    /**
     * Builds a signed 16-bit value from val[2] (high byte) and val[3] (low byte); the positions
     * are fixed and there is no offset parameter. Example: {?, ?, 0x12, 0x34} gives 0x1234.
     */
    public static short readBigEndianShort(byte[] val) {
        return (short) ((val[2] & 0xFF) << 8 | (val[3] & 0xFF));
    }

    /**
     * Replaces each '.', '_', '-' and '+' with a space so that the word-boundary regexes used in
     * title cleaning can see the separate tokens. Example: "A.B_C-D+E" becomes "A B C D E". null
     * becomes "".
     */
    public static String normalizeSeparators(String s) {
        if (s == null) {
            return "";
        }
        return s.replace('.', ' ')
                .replace('_', ' ')
                .replace('-', ' ')
                .replace('+', ' ');
    }

    /**
     * Reads two bytes, low byte first. Example: {0x34, 0x12} at offset 0 gives 0x1234.
     */
    public static short readLittleEndianShort(byte[] val, int offset) {
        return (short) ((val[offset] & 0xFF) | ((val[offset + 1] & 0xFF) << 8));
    }

    /**
     * Snapshots the assistant, voice, search and accessibility secure settings, the app's own
     * voice key-code settings, and three global microphone and provisioning settings. Each value
     * is a string, null, or "error:…"; buildDiagnosis reads "enabledAccessibilityServices",
     * "assistant", "microphoneMute" and "micToggle" from this object by exactly these key names.
     */
    public static JSONObject collectSettings(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("assistant", readSecureSetting(act, "assistant"));
        out.put("voiceInteractionService", readSecureSetting(act, "voice_interaction_service"));
        out.put("voiceRecognitionService", readSecureSetting(act, "voice_recognition_service"));
        out.put("voiceInputService", readSecureSetting(act, "voice_input_service"));
        out.put("voiceInputApp", readSecureSetting(act, "voice_input_app"));
        out.put("voiceSearchService", readSecureSetting(act, "voice_search_service"));
        out.put("voiceSearchApp", readSecureSetting(act, "voice_search_app"));
        out.put("searchAssistant", readSecureSetting(act, "search_assistant"));
        out.put("enabledAccessibilityServices", readSecureSetting(act, "enabled_accessibility_services"));
        out.put("accessibilityEnabled", readSecureSetting(act, "accessibility_enabled"));
        out.put("customVoiceKeyCodes", readSecureSetting(act, "ua_tv_search_voice_keycodes"));
        out.put("customVoiceScanCodes", readSecureSetting(act, "ua_tv_search_voice_scancodes"));
        out.put("microphoneMute", readGlobalSetting(act, "microphone_mute"));
        out.put("micToggle", readGlobalSetting(act, "mic_toggle_enabled"));
        out.put("deviceProvisioned", readGlobalSetting(act, "device_provisioned"));
        return out;
    }

    /**
     * Assembles four bytes, least significant first, into an int. Example: {0x78, 0x56, 0x34,
     * 0x12} gives 0x12345678. Masking each byte with 0xff stops sign extension from smearing ones
     * into the higher bytes.
     */
    public static int readIntLittleEndian(byte[] b, int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8) | ((b[offset + 2] & 0xff) << 16)
                | ((b[offset + 3] & 0xff) << 24);
    }

    /**
     * Wraps a plain-text SEND intent carrying the report and a fixed subject in a system chooser.
     * NEW_TASK is set on the inner intent so the intent can also be started from a non-activity
     * context.
     */
    public static Intent buildShareIntent(String text) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", "BRIGHTWAVE TV Search diagnostic");
        intent.putExtra("android.intent.extra.TEXT", text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Intent.createChooser(intent, "BRIGHTWAVE diagnostic");
    }

    /**
     * Returns the index of the highest set bit, or -1 for 0, by counting unsigned right shifts
     * until nothing is left. Examples: 1 gives 0 and 0x80 gives 7. A negative value takes all 32
     * shifts and gives 31, because >>> shifts in zeros.
     */
    public static int highestBitIndex(int value) {
        int index = -1;
        for (; value != 0; value >>>= 1) {
            index++;
        }
        return index;
    }

    /**
     * Produces "TZ-" followed by the first 6 bytes of the SHA-256 of the UTF-8 text as 12
     * uppercase hex digits. null is hashed as "". Because of the truncation, distinct inputs can
     * collide; any digest failure yields the fixed "TZ-UNKNOWN".
     */
    public static String safeHash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("TZ-");
            for (int i = 0; i < 6 && i < bytes.length; i++) {
                hex.append(String.format(Locale.US, "%02X", bytes[i]));
            }
            return hex.toString();
        } catch (Exception e) {
            return "TZ-UNKNOWN";
        }
    }

    /**
     * Short fingerprint of text for usage events: the text is lower-cased with the root locale and
     * trimmed, and String.hashCode is rendered in hex, so "Dune " and "dune" give the same value.
     * A null value throws NullPointerException; the callers in this class only pass non-empty
     * text.
     */
    public static String hashText(String value) {
        return Integer.toHexString(value.toLowerCase(Locale.ROOT).trim().hashCode());
    }

    /**
     * Identity block without raw identifiers: the Android ID and build fingerprint appear only as
     * safeHash values, next to the combined stableId and a model key built from manufacturer,
     * brand, model and hardware.
     */
    public static JSONObject buildDeviceIdentity(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        String androidId = readSecureSetting(act, "android_id");
        String fingerprint = Build.FINGERPRINT;
        out.put("stableId", stableDeviceId(act));
        out.put("androidIdHash", safeHash(androidId));
        out.put("fingerprintHash", safeHash(fingerprint));
        String raw = Build.MANUFACTURER + "_" + Build.BRAND + "_" + Build.MODEL + "_" + Build.HARDWARE;
        // Each run of characters outside letters, digits, '.', '_' and '-' becomes a single '_'.
        // Example: "Acme Co_Acme_TV Box 4_hw" becomes "Acme_Co_Acme_TV_Box_4_hw".
        out.put("modelKey", raw == null ? "" : raw.replaceAll("[^A-Za-z0-9._-]+", "_"));
        return out;
    }

    /**
     * Signs the UTF-8 bytes of message with SHA256withECDSA using the private key held in the
     * cached key material, and returns the signature as single-line Base64. getKeyMaterial may
     * resolve the key on first use, which explains the long throws list. The cast requires the
     * material's signer to be a KeyEntry whose key is a PrivateKey.
     */
    public static String signWithDeviceKey(Context ctx, String message) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableEntryException, CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        KeyEntry entry = (KeyEntry) getKeyMaterial(ctx).signer;
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) entry.key);
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * Raw build identifiers and OS level, unhashed, next to the same stableId that
     * buildDeviceIdentity writes.
     */
    public static JSONObject buildDeviceInfo(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("stableId", stableDeviceId(act));
        out.put("manufacturer", Build.MANUFACTURER);
        out.put("brand", Build.BRAND);
        out.put("model", Build.MODEL);
        out.put("device", Build.DEVICE);
        out.put("product", Build.PRODUCT);
        out.put("hardware", Build.HARDWARE);
        out.put("board", Build.BOARD);
        out.put("fingerprint", Build.FINGERPRINT);
        out.put("display", Build.DISPLAY);
        out.put("androidRelease", Build.VERSION.RELEASE);
        out.put("sdk", Build.VERSION.SDK_INT);
        out.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        return out;
    }

    /**
     * Records an error event that carries only the prompt's length and hashText fingerprint, never
     * the prompt itself. Null mode and message become "", and an empty prompt gets an empty hash.
     * A JSON failure is ignored so the event is still sent with whatever fields were set. There is
     * no throttling, because the interval is 0.
     */
    public static void logError(Context ctx, String prompt, String mode, String message) {
        JSONObject data = new JSONObject();
        try {
            data.put("mode", mode == null ? "" : mode);
            data.put("promptLength", prompt == null ? 0 : prompt.length());
            data.put("promptHash", TextUtils.isEmpty(prompt) ? "" : hashText(prompt));
            data.put("message", message == null ? "" : message);
        } catch (Exception ignored) {
        }
        recordUsage(ctx, "stefania_error", data, 0);
    }

    /**
     * Joins the Android ID setting and eight Build fields with '|' and hashes the result with
     * safeHash. The ID therefore stays the same across calls until one of these inputs changes. A
     * null setting concatenates as the text "null", and a failed read contributes its "error:…"
     * string.
     */
    public static String stableDeviceId(Context ctx) {
        String raw = readSecureSetting(ctx, "android_id") + "|"
                + Build.MANUFACTURER + "|"
                + Build.BRAND + "|"
                + Build.MODEL + "|"
                + Build.DEVICE + "|"
                + Build.PRODUCT + "|"
                + Build.HARDWARE + "|"
                + Build.BOARD + "|"
                + Build.FINGERPRINT;
        return safeHash(raw);
    }

    /**
     * Returns the cleaned text that comes before the first year from 1900 to 2039. Example:
     * "Alien.1979.Directors.Cut" gives cleanFileName("Alien.") = "Alien". With no year, or a year
     * at the very start, the result is "".
     */
    public static String titleBeforeYear(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        Pattern pattern = Pattern.compile("\\b(19\\d{2}|20[0-3]\\d)\\b");
        Matcher matcher = pattern.matcher(value);
        if (!matcher.find()) {
            return "";
        }
        return cleanFileName(value.substring(0, matcher.start()));
    }

    /**
     * Turns the collected sections into a list of {severity, code, message} items and a summary.
     * Missing keys fall back to defaults chosen so that absent data does not raise alarms, except
     * the permission check, where a missing value counts as denied. The summary is "ok" only when
     * the sole item is the fallback "ok" entry, which is added just when no check fired, so any
     * real finding makes it "needs_attention".
     */
    public static JSONObject buildDiagnosis(MainActivity act,
                                            JSONObject appInfo,
                                            JSONObject profile,
                                            JSONObject settings,
                                            JSONObject permissions,
                                            JSONObject audio,
                                            JSONObject voiceHealth,
                                            JSONObject environment) throws JSONException {
        JSONObject diagnosis = new JSONObject();
        JSONArray issues = new JSONArray();
        String packageName = act.getPackageName();
        // True when the build-name literal contains "tvquick". It switches on two checks below and
        // switches off the check that the assistant route points at this app.
        boolean expectTvQuick = "2.1.33-tvquick".toLowerCase(Locale.ROOT).contains("tvquick");
        String enabledServices = settings.optString("enabledAccessibilityServices", "");
        boolean tvQuickDetected = environment.optBoolean("tvQuickActions", false)
                || containsIgnoreCase(enabledServices, "dev.vodik7.tvquickactions");
        String assistant = settings.optString("assistant", "");
        String voiceInteractionService = settings.optString("voiceInteractionService", "");
        String voiceSearchApp = settings.optString("voiceSearchApp", "");
        // 166 is the minimum build number. buildDiagnosticReport passes 245, so this item appears
        // only if that figure drops below 166 or the caller passes another appInfo.
        if (appInfo.optInt("versionCode", 0) < 166) {
            addDiagnosis(issues, "critical", "old_app_version",
                    "Installed build is older than the TVQuick integration baseline. Update before comparing voice/search bugs.");
        }
        // The default of -1 differs from PERMISSION_GRANTED (0), so a missing value is reported as
        // denied.
        if (permissions.optInt("recordAudioPermission", -1) != PackageManager.PERMISSION_GRANTED) {
            addDiagnosis(issues, "critical", "microphone_permission_denied",
                    "Android RECORD_AUDIO permission is not granted for the app.");
        }
        Object appOp = permissions.opt("recordAudioAppOp");
        // collectPermissions stores an "error:…" string when the app-op query throws. That string
        // is not a Number, so this check skips it instead of misreading it.
        if (appOp instanceof Number && ((Number) appOp).intValue() != AppOpsManager.MODE_ALLOWED) {
            addDiagnosis(issues, "warning", "microphone_appop_not_allowed",
                    "Record-audio app-op is not allowed. Android privacy settings may still block the microphone.");
        }
        // Any one signal is enough: AudioManager reports the mic muted, the global mute setting is
        // "1", or the mic toggle setting is "0". Null or error settings match none of these
        // literals.
        if (audio.optBoolean("microphoneMute", false)
                || "1".equals(settings.optString("microphoneMute", ""))
                || "0".equals(settings.optString("micToggle", ""))) {
            addDiagnosis(issues, "critical", "global_microphone_blocked",
                    "Global microphone privacy/mute switch looks disabled. Recognition can start but receive no sound.");
        }
        JSONObject inputSummary = audio.optJSONObject("inputSummary");
        // The default of 1 means a summary without "total" is not read as zero inputs. When
        // AudioManager was unavailable there is no summary at all and the check is skipped.
        if (inputSummary != null && inputSummary.optInt("total", 1) == 0) {
            addDiagnosis(issues, "critical", "no_audio_inputs",
                    "Android reports no audio input devices. Voice recognition will not hear the remote.");
        }
        if (profile.optBoolean("x11UsbAudioDongleProblem", false)) {
            addDiagnosis(issues, "critical", "x11_usb_audio_dongle_breaks_voice",
                    "NEXON X11/RTD1325 sees the USB dongle as an input-only USB-Audio device. This can steal/break the voice route; app-only builds cannot unbind snd-usb-audio without root or privileged ADB.");
        }
        // Flags the app's own accessibility service being enabled on a build that leaves button
        // routing to the other package. The test is a plain substring match of this package name
        // in the enabled-services list.
        if (enabledServices.contains(packageName) && expectTvQuick) {
            addDiagnosis(issues, "warning", "own_accessibility_enabled_on_tvquick_build",
                    "The app accessibility interceptor is enabled, but this build expects TVQuick to handle the button. Disable our accessibility service if OK/airmouse starts opening menus.");
        }
        if (expectTvQuick && !tvQuickDetected) {
            addDiagnosis(issues, "info", "tvquick_not_detected",
                    "TVQuickActions package is not detected. Button routing depends on the system assistant choice or manual launch.");
        }
        // Applies only when expectTvQuick is false. It warns when none of the assistant, voice
        // interaction or voice search settings mention this package, compared case-insensitively.
        if (!expectTvQuick && !containsIgnoreCase(assistant, packageName)
                && !containsIgnoreCase(voiceInteractionService, packageName)
                && !containsIgnoreCase(voiceSearchApp, packageName)) {
            addDiagnosis(issues, "warning", "assistant_route_not_ours",
                    "System voice/search route is not assigned to BRIGHTWAVE TV Search.");
        }
        int starts = voiceHealth.optInt("voiceStarts", 0);
        int results = voiceHealth.optInt("voiceResults", 0);
        int errors = voiceHealth.optInt("voiceErrors", 0);
        int beginning = voiceHealth.optInt("voiceBeginning", 0);
        // Fires when the recognizer was started, ended with errors, and never reported speech or a
        // result. Example: 3 starts, 0 beginnings, 0 results and 2 errors fires; a single
        // voice_results line does not.
        if (starts > 0 && results == 0 && beginning == 0 && errors > 0) {
            addDiagnosis(issues, "warning", "recognizer_started_but_heard_nothing",
                    "Voice recognizer starts but does not detect speech. Check remote microphone route, paired remotes, and Android microphone privacy.");
        }
        // Realtek/GX1 profile with neither an external voice input (Bluetooth SCO, USB or wired)
        // nor a built-in mic. It needs a summary, so it stays silent when audio data is missing.
        if ("Realtek/GX1".equals(profile.optString("chipset"))
                && inputSummary != null
                && inputSummary.optInt("externalVoiceInputs", 0) == 0
                && inputSummary.optInt("builtIn", 0) == 0) {
            addDiagnosis(issues, "warning", "realtek_no_remote_audio_input",
                    "Realtek/GX1 profile has no visible USB/Bluetooth/built-in mic input. Remote voice may need pairing/service reset or the Realtek/GX1 fix.");
        }
        if (issues.length() == 0) {
            addDiagnosis(issues, "ok", "no_obvious_local_blocker",
                    "No obvious local blocker found in app permissions, audio inputs, or voice route snapshot.");
        }
        // issues.length() == 1 alone would be true for a single real finding, so the severity of
        // that single item is checked as well.
        diagnosis.put("summary", issues.length() == 1 && "ok".equals(issues.optJSONObject(0).optString("severity"))
                ? "ok"
                : "needs_attention");
        diagnosis.put("items", issues);
        return diagnosis;
    }

    /**
     * Writes the low len bytes of val most significant first. Example: len 2 with 0x1234 gives
     * {0x12, 0x34}. A len above 8 gives leading zero bytes, because >>> runs val down to 0.
     */
    public static byte[] longToBytes(int len, long val) {
        byte[] b = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            b[i] = (byte) val;
            val >>>= 8;
        }
        return b;
    }

    /**
     * Writes val most significant byte first into head[0..3], with no offset parameter. Example:
     * 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
     */
    public static void intToBytesBigEndian(byte[] head, int val) {
        head[0] = (byte) ((val >> 24) & 0xff);
        head[1] = (byte) ((val >> 16) & 0xff);
        head[2] = (byte) ((val >> 8) & 0xff);
        head[3] = (byte) (val & 0xff);
    }

    /**
     * Queues a usage event on a new background thread using the application context, so the
     * caller's context is not kept alive by the thread. A null context or empty action is dropped.
     * A positive minIntervalMs makes repeated events of the same action within that window be
     * dropped.
     */
    public static void recordUsage(Context ctx, String action, JSONObject data, long minIntervalMs) {
        if (ctx == null || TextUtils.isEmpty(action)) {
            return;
        }
        Context appContext = ctx.getApplicationContext();
        if (minIntervalMs > 0) {
            SharedPreferences prefs = appContext.getSharedPreferences("usage", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            String key = "last_" + action;
            // The per-action timestamp is stored only when an event goes through, so dropped calls
            // do not push the window forward. Example: with 60000 ms and an event sent at t, a
            // call at t + 30000 is dropped and a call at t + 61000 is sent.
            if (now - prefs.getLong(key, 0) < minIntervalMs) {
                return;
            }
            prefs.edit().putLong(key, now).apply();
        }
        // One thread per event; the thread name carries the action for debugging. BackgroundTask
        // receives the data object itself, so the caller should not change it after this call.
        new Thread(new BackgroundTask(appContext, action, data, 8), "tz-usage-" + action).start();
    }

    /**
     * Writes integer least significant byte first at out[offset..offset+3]. Example: 0x12345678
     * gives {0x78, 0x56, 0x34, 0x12}.
     */
    public static void intToBytesLittleEndian(int integer, byte[] out, int offset) {
        out[offset] = (byte) (integer & 255);
        out[offset + 1] = (byte) ((integer >> 8) & 255);
        out[offset + 2] = (byte) ((integer >> 16) & 255);
        out[offset + 3] = (byte) ((integer >> 24) & 255);
    }

    /**
     * Swaps rows and columns, taking the column count from the first row, so the input must be
     * non-empty and rectangular. Example: a 2×3 input gives a 3×2 result with m2[j][i] = m1[i][j].
     * An empty outer array throws at m1[0].
     */
    public static short[][] transposeMatrix(short[][] m1) {
        short[][] m2 = new short[m1[0].length][m1.length];
        for (int i = 0; i < m1.length; i++) {
            for (int j = 0; j < m1[0].length; j++) {
                m2[j][i] = m1[i][j];
            }
        }
        return m2;
    }

    /**
     * Records which of three groups of known packages is installed (an accessibility-button
     * helper, an alternative search app, third-party launchers) as booleans plus a short "flags"
     * array. buildDiagnosis reads "tvQuickActions" from this object.
     */
    public static JSONObject buildEnvironment(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray flags = new JSONArray();
        boolean tvQuick = isAnyPackageInstalled(act,
                "dev.vodik7.tvquickactions",
                "dev.vodik7.tvquickactions.pro",
                "dev.vodik7.tvquickactions.free",
                "dev.vodik7.tvquickactions2");
        boolean usearch = isAnyPackageInstalled(act,
                "com.uapplication.search",
                "com.ugoos.suggestions");
        boolean thirdPartyLauncher = isAnyPackageInstalled(act,
                "com.spocky.projengmenu",
                "com.spocky.projengmenu.pro",
                "me.efesser.flauncher",
                "com.flauncher",
                "ca.dstudio.atvlauncher.free",
                "ca.dstudio.atvlauncher.pro",
                "com.atvlauncher",
                "com.dstudio.atvlauncher",
                "dxidev.sideloadchannel",
                "com.amazon.tv.launcher");
        out.put("tvQuickActions", tvQuick);
        out.put("usearch", usearch);
        out.put("thirdPartyLauncher", thirdPartyLauncher);
        if (tvQuick) flags.put("tvquick");
        if (usearch) flags.put("usearch");
        if (thirdPartyLauncher) flags.put("launcher");
        out.put("flags", flags);
        return out;
    }

    /**
     * Builds the report and POSTs it as UTF-8 JSON in a single request. The call does network I/O
     * on the calling thread, which Android forbids on the main thread, so callers must run it
     * elsewhere. If report building fails, the body is the plain failure text even though the
     * content type says JSON.
     */
    public static void uploadDiagnostics(MainActivity act) throws IOException {
        String json = buildDiagnosticReport(act);
        HttpURLConnection connection = (HttpURLConnection) new URL(DIAGNOSTIC_ENDPOINT).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("User-Agent", "BRIGHTWAVE-TV-Search/2.1.33-tvquick");
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        // Declaring the exact byte count lets the body be streamed with a Content-Length header
        // instead of being buffered or chunked.
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(payload);
        }
        // getResponseCode waits for the server's reply. Any status outside 200–299 throws
        // IllegalStateException, which is not an IOException, so callers that catch only
        // IOException will not catch it.
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code < 200 || code >= 300) {
            throw new IllegalStateException(BinaryCodec.joinInt(code, "HTTP "));
        }
        appendDiagnosticLog(act, "diagnostic_upload_ok endpoint=" + DIAGNOSTIC_ENDPOINT
                + " bytes=" + payload.length);
    }

    /**
     * Writes msg to logcat, then appends it with a millisecond local timestamp to a log file that
     * is capped at 60000 characters. A null context or empty message still reaches logcat but not
     * the file. Each call reads and rewrites the whole file, so the cost grows with file size up
     * to that cap.
     */
    public static void appendDiagnosticLog(Context ctx, String msg) {
        Log.d("TZ_DIAG", msg);
        if (ctx == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // The class monitor serializes writers within this process only. buildVoiceHealth and
        // buildDiagnosticReport read the same file without taking it.
        synchronized (TzDiagnosticsUtil.class) {
            try {
                File log = new File(ctx.getFilesDir(), "technzon-diagnostic.log");
                String existing = readFileText(log);
                String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                        .format(new Date()) + " " + msg + "\n";
                String next = existing + line;
                // Keep only the newest part of the log.
                if (next.length() > 60000) {
                    next = next.substring(next.length() - 60000);
                }
                // The whole file is rewritten (append mode is off) because trimming may have
                // dropped its start. Example: 59990 existing characters plus a 30-character line
                // drop the first 20 characters, which can leave a partial first line.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(log, false))) {
                    writer.write(next);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Signs a fixed probe text with the private key and verifies it with the public key, both
     * using SHA256withECDSA. A mismatched pair throws SecurityException. Keys that are not EC fail
     * earlier with InvalidKeyException.
     */
    public static void verifyKeyPair(KeyPair pair) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        byte[] probe = "tz-auth-v2-key-pair-check".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(probe);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(probe);
        if (!verifier.verify(signature)) {
            throw new SecurityException("auth v2 key pair verification failed");
        }
    }

    /**
     * Moves bit i of the low 16 bits to bit 2i, leaving zeros in between. This is how a binary
     * polynomial is squared before reduction. Example: 0b1011 (11) becomes 0b1000101 (69). Each
     * step doubles the gap, and its mask clears the bits that overlap.
     */
    public static int spreadBits(int x) {
        x &= 0xFFFF;
        x = (x | (x << 8)) & 0x00FF00FF;
        x = (x | (x << 4)) & 0x0F0F0F0F;
        x = (x | (x << 2)) & 0x33333333;
        x = (x | (x << 1)) & 0x55555555;
        return x;
    }

    /**
     * Records a recognizer failure with its source, numeric code, name, whether speech was heard,
     * and peak RMS. It is sent without throttling, and JSON errors are ignored, leaving a partial
     * object.
     */
    public static void logVoiceError(Context ctx, String source, int error, String errorName, boolean hadSpeech, float maxRms) {
        JSONObject data = new JSONObject();
        try {
            data.put("source", source);
            data.put("error", error);
            data.put("name", errorName == null ? "" : errorName);
            data.put("heardSpeech", hadSpeech);
            data.put("maxRms", maxRms);
        } catch (Exception ignored) {
        }
        recordUsage(ctx, "voice_error", data, 0);
    }

    /**
     * Strict slice: returns size bytes from src[offset], and throws instead of padding when the
     * range passes the end. Compare copyRange, which pads with zeros. Example: offset 1 and size 3
     * on a 4-byte array is allowed; size 4 throws.
     */
    public static byte[] copyOfRange(int offset, byte[] src, int size) {
        if (src == null)
            throw new NullPointerException("src == null");
        if (offset < 0)
            throw new IllegalArgumentException("offset hast to be >= 0");
        if (size < 0)
            throw new IllegalArgumentException("length hast to be >= 0");
        if (offset + size > src.length)
            throw new IllegalArgumentException(
                    "offset + length must not be greater then size of source array");
        byte[] ret = new byte[size];
        for (int i = 0; i < size; i++) {
            ret[i] = src[offset + i];
        }
        return ret;
    }

    /**
     * Derives voice-button configuration from the app's "voice_key" preferences and the matching
     * secure settings, and counts marker strings in the whole diagnostic log file. Because the log
     * is capped, these are counts over recent history only, and buildDiagnosis relies on
     * voiceStarts, voiceResults, voiceErrors and voiceBeginning.
     */
    public static JSONObject buildVoiceHealth(MainActivity act) throws JSONException {
        JSONObject health = new JSONObject();
        String log = readFileText(new File(act.getFilesDir(), "technzon-diagnostic.log"));
        SharedPreferences prefs = act.getSharedPreferences("voice_key", Context.MODE_PRIVATE);
        String keyCodes = prefs.getString("key_codes", "");
        String scanCodes = prefs.getString("scan_codes", "");
        String secureKeyCodes = readSecureSetting(act, "ua_tv_search_voice_keycodes");
        String secureScanCodes = readSecureSetting(act, "ua_tv_search_voice_scancodes");

        // True when any of the four key-code or scan-code sources holds text. An "error:…" from a
        // failed secure-setting read also counts as configured.
        health.put("buttonConfigured",
                !TextUtils.isEmpty(keyCodes)
                        || !TextUtils.isEmpty(scanCodes)
                        || !TextUtils.isEmpty(secureKeyCodes)
                        || !TextUtils.isEmpty(secureScanCodes));
        health.put("separateBinderEnabled", prefs.getBoolean("separate_binder_enabled", false));
        health.put("lastKeyCode", prefs.getInt("last_key_code", -1));
        health.put("lastScanCode", prefs.getInt("last_scan_code", -1));
        health.put("prefKeyCodes", keyCodes == null ? "" : keyCodes);
        health.put("prefScanCodes", scanCodes == null ? "" : scanCodes);
        health.put("secureKeyCodes", secureKeyCodes == null ? "" : secureKeyCodes);
        health.put("secureScanCodes", secureScanCodes == null ? "" : secureScanCodes);
        // Markers are plain substrings, so the counters overlap. Example: one line
        // "voice_intent_result resultCode=0 count=0" adds 1 to voiceIntentResults, 1 to
        // voiceIntentCanceled and 1 to voiceIntentEmpty.
        health.put("accessibilityKeyEvents", countOccurrences(log, "accessibility_key"));
        health.put("captureVoiceKeyEvents", countOccurrences(log, "capture_voice_key"));
        health.put("voiceStarts", countOccurrences(log, "voice_start requested"));
        health.put("voiceReady", countOccurrences(log, "voice_ready"));
        health.put("voiceBeginning", countOccurrences(log, "voice_beginning"));
        health.put("voiceResults", countOccurrences(log, "voice_results"));
        health.put("voiceErrors", countOccurrences(log, "voice_error"));
        health.put("voiceIntentStarts", countOccurrences(log, "voice_intent_fallback_start"));
        health.put("voiceIntentResults", countOccurrences(log, "voice_intent_result"));
        health.put("voiceIntentCanceled", countOccurrences(log, "voice_intent_result resultCode=0"));
        health.put("voiceIntentEmpty", countOccurrences(log, "voice_intent_result resultCode=0 count=0"));
        health.put("noMatch", countOccurrences(log, "ERROR_NO_MATCH"));
        health.put("noSpeechHeardFalse", countOccurrences(log, "heard=false"));
        health.put("watchdogNoReady", countOccurrences(log, "voice_watchdog_no_ready"));
        health.put("watchdogReadyTimeout", countOccurrences(log, "voice_watchdog_ready_timeout"));
        return health;
    }

    /**
     * Depth-first, pre-order search that returns the view itself when it is an ImageView,
     * otherwise the first ImageView among its children in child order, or null. A null view is
     * neither type and gives null.
     */
    public static ImageView findImageView(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = findImageView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Lists the activities that answer each assist and search intent. Each call passes a fresh
     * Intent because queryActivities adds a category to the Intent it is given.
     */
    public static JSONObject buildIntentHandlers(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("ASSIST", queryActivities(act, new Intent(Intent.ACTION_ASSIST)));
        out.put("VOICE_ASSIST", queryActivities(act, new Intent(Intent.ACTION_VOICE_ASSIST)));
        out.put("GLOBAL_SEARCH", queryActivities(act, new Intent("android.search.action.GLOBAL_SEARCH")));
        out.put("WEB_SEARCH", queryActivities(act, new Intent("android.speech.action.WEB_SEARCH")));
        out.put("SEARCH", queryActivities(act, new Intent(Intent.ACTION_SEARCH)));
        return out;
    }

    /**
     * Same listing and failure handling as queryRecognitionServices, for services that answer the
     * VoiceInteractionService intent.
     */
    public static JSONArray queryVoiceInteractionServices(MainActivity act) throws JSONException {
        JSONArray out = new JSONArray();
        PackageManager pm = act.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent("android.service.voice.VoiceInteractionService"),
                PackageManager.GET_META_DATA);
        for (ResolveInfo info : services) {
            if (info.serviceInfo == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("package", info.serviceInfo.packageName);
            item.put("name", info.serviceInfo.name);
            item.put("exported", info.serviceInfo.exported);
            item.put("permission", info.serviceInfo.permission == null ? "" : info.serviceInfo.permission);
            item.put("component", info.serviceInfo.packageName + "/" + info.serviceInfo.name);
            try {
                CharSequence label = info.loadLabel(pm);
                item.put("label", label == null ? "" : label.toString());
            } catch (Exception ignored) {
                item.put("label", "");
            }
            out.put(item);
        }
        return out;
    }

    /**
     * Records a recognized query as its length and hashText fingerprint only, without throttling.
     * A null query gives length 0 and an empty hash.
     */
    public static void logVoiceSuccess(Context ctx, String source, String query) {
        JSONObject data = new JSONObject();
        try {
            data.put("source", source);
            data.put("queryLength", query == null ? 0 : query.length());
            data.put("queryHash", TextUtils.isEmpty(query) ? "" : hashText(query));
        } catch (Exception ignored) {
        }
        recordUsage(ctx, "voice_success", data, 0);
    }

    /**
     * Formats an ASN.1-style tag, where tagClass is the masked class bits of an identifier byte.
     * Example: (0x80, 3) gives "[CONTEXT 3]". Any value other than 0x40, 0x80 or 0xC0, including
     * 0, is labeled UNIVERSAL.
     */
    public static String tagName(int tagClass, int tagNumber) {
        String prefix;
        switch (tagClass) {
            case 0x40:
                prefix = "[APPLICATION ";
                break;
            case 0x80:
                prefix = "[CONTEXT ";
                break;
            case 0xC0:
                prefix = "[PRIVATE ";
                break;
            default:
                prefix = "[UNIVERSAL ";
                break;
        }
        return prefix + tagNumber + "]";
    }

    /**
     * Checks that the pair matches before anything else, so a mismatched pair never produces
     * material. It then derives the key ID from the encoded public key and packages backend,
     * keyId, the encoded public key and a KeyEntry that wraps the private key.
     */
    public static AiAnswerCallback createKeyMaterial(int backend, KeyPair pair)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        verifyKeyPair(pair);
        byte[] encoded = pair.getPublic().getEncoded();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(encoded);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            hex.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        // Lowercase hex of the SHA-256 digest, always 64 characters for a 32-byte digest. The same
        // public key gives the same ID on every call, which getKeyMaterial relies on to log only
        // key changes.
        String keyId = hex.toString();
        PrivateKey key = pair.getPrivate();
        return new AiAnswerCallback(backend, keyId, encoded, new KeyEntry(key, 2));
    }

    /**
     * Same byte order as intToBytesLittleEndian: the lowest byte goes to output[offset]. Casting
     * to byte keeps just the low 8 bits of each shifted value.
     */
    public static void writeIntLittleEndian(int x, byte[] output, int offset) {
        output[offset + 0] = (byte) x;
        output[offset + 1] = (byte) (x >>> 8);
        output[offset + 2] = (byte) (x >>> 16);
        output[offset + 3] = (byte) (x >>> 24);
    }

    /**
     * Decodes the same little-endian layout as readIntLittleEndian, with the OR grouped
     * differently. Example: {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
     */
    public static int decodeIntLittleEndian(byte[] b, int offset) {
        int low = b[offset] & 0xff;
        int lower = (b[offset + 1] & 0xff) << 8 | low | (b[offset + 2] & 0xff) << 16;
        return (b[offset + 3] & 0xff) << 24 | lower;
    }

    /**
     * Adds CATEGORY_DEFAULT to the caller's Intent before querying, which changes that Intent and
     * limits results to activities that declare the default category. Each match becomes package,
     * class, export flag, a "package/class" component string and a label; entries without
     * activityInfo are skipped.
     */
    public static JSONArray queryActivities(MainActivity act, Intent base) throws JSONException {
        JSONArray out = new JSONArray();
        PackageManager pm = act.getPackageManager();
        base.addCategory(Intent.CATEGORY_DEFAULT);
        for (ResolveInfo info : pm.queryIntentActivities(base, PackageManager.GET_META_DATA)) {
            if (info.activityInfo == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("package", info.activityInfo.packageName);
            item.put("name", info.activityInfo.name);
            item.put("exported", info.activityInfo.exported);
            item.put("component", info.activityInfo.packageName + "/" + info.activityInfo.name);
            try {
                CharSequence label = info.loadLabel(pm);
                item.put("label", label == null ? "" : label.toString());
            } catch (Exception ignored) {
                item.put("label", "");
            }
            out.put(item);
        }
        return out;
    }

    /**
     * Cleans rawTitle and adds it when it keeps at least 3 characters. When a year is given and
     * the normalized title lacks it, "title year" is added as well. Example: ("Dune.2021.1080p",
     * "2021") cleans to "Dune", then adds "Dune" and "Dune 2021". addUniqueTitle drops duplicates.
     */
    public static void addCandidate(ArrayList<String> out, String rawTitle, String year) {
        String cleaned = cleanFileName(rawTitle);
        if (TextUtils.isEmpty(cleaned)) {
            return;
        }
        if (cleaned.length() < 3) {
            return;
        }
        addUniqueTitle(cleaned, out);
        if (!TextUtils.isEmpty(year) && !normalizeTitle(cleaned).contains(year)) {
            addUniqueTitle(cleaned + " " + year, out);
        }
    }

    /**
     * Appends one {severity, code, message} object to the array. The array is changed in place,
     * and insertion order is the order the checks ran.
     */
    public static void addDiagnosis(JSONArray array, String severity, String code, String message) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("severity", severity);
        item.put("code", code);
        item.put("message", message);
        array.put(item);
    }

    /**
     * Global-settings counterpart of readSecureSetting, with the same null and "error:…" results.
     */
    public static String readGlobalSetting(MainActivity act, String key) {
        try {
            return Settings.Global.getString(act.getContentResolver(), key);
        } catch (Exception e) {
            return "error:" + e.getMessage();
        }
    }

    /**
     * Returns true at the first package that resolves, so later names are not queried. A name that
     * is not found, or a runtime failure from the package manager, counts as not installed. With
     * no names the result is false.
     */
    public static boolean isAnyPackageInstalled(MainActivity ctx, String... packages) {
        for (String packageName : packages) {
            try {
                ctx.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            }
        }
        return false;
    }

    /**
     * Seeds with length + 1 and walks from the last byte to the first, computing h = h * 257 ^
     * byte with the sign-extended byte and int overflow. Examples: an empty array gives 1, and {1}
     * gives 2 * 257 ^ 1 = 515. null gives 0.
     */
    public static int hashBytes(byte[] bytes) {
        if (bytes == null)
            return 0;
        int normHash = (bytes.length + 1);
        for (int i = bytes.length - 1; i >= 0; i--)
            normHash = (normHash * 257) ^ bytes[i];
        return normHash;
    }

    /**
     * Adds title unless its normalized form is shorter than 3 characters or matches the normalized
     * form of an entry already in the list. This makes the list unique by normalized form while
     * keeping the first spelling seen. The stored text has its whitespace runs collapsed and
     * trimmed.
     */
    public static void addUniqueTitle(String title, ArrayList<String> out) {
        String norm = normalizeTitle(title);
        if (TextUtils.isEmpty(norm) || norm.length() < 3) {
            return;
        }
        for (String old : out) {
            if (normalizeTitle(old).equals(norm)) {
                return;
            }
        }
        out.add(title == null ? "" : title.replaceAll("\\s+", " ").trim());
    }

    /**
     * Snapshots every input device the system reports, with ID, name, descriptor, hex source mask,
     * keyboard type and USB-style vendor and product IDs. An ID whose device disappears between
     * the two calls is skipped.
     */
    public static JSONArray collectInputDevices() throws JSONException {
        JSONArray out = new JSONArray();
        int[] ids = InputDevice.getDeviceIds();
        for (int id : ids) {
            InputDevice dev = InputDevice.getDevice(id);
            if (dev == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("name", dev.getName());
            item.put("descriptor", dev.getDescriptor());
            item.put("sources", "0x" + Integer.toHexString(dev.getSources()));
            item.put("keyboardType", dev.getKeyboardType());
            item.put("vendorId", dev.getVendorId());
            item.put("productId", dev.getProductId());
            // "external" here means not virtual, so built-in physical devices also count as
            // external.
            item.put("external", !dev.isVirtual());
            out.put(item);
        }
        return out;
    }

    /**
     * True when index fits in a tree of 2^height leaves. Example: height 3 accepts 0..7 and
     * rejects 8. A negative index throws instead of returning false.
     */
    public static boolean indexInRange(int height, long index) {
        if (index < 0)
            throw new IllegalStateException("index must not be negative");
        return index < 1L << height;
    }

    /**
     * Describes each device with ID, type code and name, direction flags, product name and
     * address. A null array gives an empty one, not an error.
     */
    public static JSONArray describeAudioDevices(AudioDeviceInfo[] devices) throws JSONException {
        JSONArray out = new JSONArray();
        if (devices == null) {
            return out;
        }
        for (AudioDeviceInfo device : devices) {
            JSONObject item = new JSONObject();
            item.put("id", device.getId());
            item.put("type", device.getType());
            item.put("typeName", audioTypeName(device.getType()));
            item.put("source", device.isSource());
            item.put("sink", device.isSink());
            item.put("productName", device.getProductName() == null ? "" : device.getProductName().toString());
            // getAddress only exists from API 28, so older systems report "".
            item.put("address", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && device.getAddress() != null
                    ? device.getAddress()
                    : "");
            out.put(item);
        }
        return out;
    }

    /**
     * Names the audio types this class tallies, plus A2DP and telephony. Any other code gets its
     * label from BinaryCodec.joinInt with the number and the "TYPE_" prefix.
     */
    private static String audioTypeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB_DEVICE";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB_HEADSET";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
                return "REMOTE_SUBMIX";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "TELEPHONY";
            default:
                return BinaryCodec.joinInt(type, "TYPE_");
        }
    }

    /**
     * Returns the last path segment after converting backslashes to slashes and dropping trailing
     * slashes. Examples: "C:\Movies\Dune\" gives "Dune"; "/" stays "/" in the loop, and the text
     * after its only slash is "".
     */
    public static String baseName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        path = path.replace('\\', '/');
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Reports the audio mode, routing flags and input and output device lists, plus a per-type
     * tally of inputs that buildDiagnosis reads. When there is no AudioManager, only "available":
     * false is written and there is no inputSummary.
     */
    public static JSONObject collectAudioState(Context ctx) throws JSONException {
        JSONObject out = new JSONObject();
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            out.put("available", false);
            return out;
        }
        out.put("available", true);
        out.put("mode", audioManager.getMode());
        out.put("microphoneMute", audioManager.isMicrophoneMute());
        out.put("bluetoothScoOn", audioManager.isBluetoothScoOn());
        out.put("bluetoothA2dpOn", audioManager.isBluetoothA2dpOn());
        out.put("wiredHeadsetOn", audioManager.isWiredHeadsetOn());
        AudioDeviceInfo[] inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        out.put("inputDevices", describeAudioDevices(inputs));

        int total = 0;
        int builtIn = 0;
        int wired = 0;
        int usb = 0;
        int bluetoothSco = 0;
        int remoteSubmix = 0;
        if (inputs != null) {
            for (AudioDeviceInfo device : inputs) {
                total++;
                int type = device.getType();
                switch (type) {
                    case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                        builtIn++;
                        break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        bluetoothSco++;
                        break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        wired++;
                        break;
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        usb++;
                        break;
                    case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
                        remoteSubmix++;
                        break;
                    default:
                        break;
                }
            }
        }
        JSONObject summary = new JSONObject();
        summary.put("total", total);
        summary.put("builtIn", builtIn);
        summary.put("bluetoothSco", bluetoothSco);
        summary.put("usb", usb);
        summary.put("wired", wired);
        summary.put("remoteSubmix", remoteSubmix);
        // Built-in mics and remote submix are left out. Example: inputs of one built-in mic and
        // one remote submix give total 2, builtIn 1 and externalVoiceInputs 0.
        summary.put("externalVoiceInputs", bluetoothSco + usb + wired);
        out.put("inputSummary", summary);
        out.put("outputDevices", describeAudioDevices(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)));
        return out;
    }

    /**
     * Returns the process-wide key material, resolving it once through AuthKeyManager on first
     * use. If resolution throws, the field stays null and the next call tries again. The local
     * copy taken inside the lock is what gets returned.
     */
    public static AiAnswerCallback getKeyMaterial(Context context) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableEntryException, CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        AiAnswerCallback material;
        synchronized (AUTH_V2_KEY_LOCK) {
            if (keyMaterial == null) {
                Context appContext = context.getApplicationContext();
                SharedPreferences settings = appContext.getSharedPreferences(AUTH_V2_KEY_PREFS, Context.MODE_PRIVATE);
                AppSettings keySettings = new AppSettings(settings);
                // The same preferences object backs both AppSettings and AuthKeyStore, and the
                // application context is used so that no activity is kept alive by the cache.
                AuthKeyManager keyManager = new AuthKeyManager(keySettings, new ResumeDecoder(1, (byte) 0), new AuthKeyStore(appContext, settings));
                keyMaterial = keyManager.resolve();
            }
            // The backend line is logged once per distinct keyId, so a key change also shows up in
            // the diagnostic log.
            if (!keyMaterial.keyId.equals(cachedKeyId)) {
                cachedKeyId = keyMaterial.keyId;
                appendDiagnosticLog(context, "auth_v2_key_backend backend=" + DiagnosticLog.backendLabel(keyMaterial.backend) + " keyId=" + keyMaterial.keyId);
            }
            material = keyMaterial;
        }
        return material;
    }

    /**
     * String form of collectAudioState for log lines. A failure becomes "audio_error=" plus the
     * message, so callers never have to handle an exception.
     */
    public static String describeAudioState(Context context) {
        try {
            return collectAudioState(context).toString();
        } catch (Exception e) {
            return "audio_error=" + e.getMessage();
        }
    }

    /**
     * Multiplies a and b as binary polynomials modulo p by shift-and-add: for each set bit of a,
     * XOR in the current b, then double b and reduce it. Trace with p = 11 (x^3+x+1), a = 3 and b
     * = 6: r = 6, b becomes 12 ^ 11 = 7; r = 6 ^ 7 = 1. The result is 1.
     */
    public static int gfMultiply(int a, int b, int p) {
        a = gfRemainder(a, p);
        b = gfRemainder(b, p);
        int r = 0;
        if (b == 0) {
            return r;
        } else {
            // j is p's top bit. Once doubling makes b reach it, XOR with p brings b back below the
            // degree of p.
            int j = 1 << highestBitIndex(p);
            for (int i = a; i != 0; i >>>= 1) {
                r ^= (i & 1) == 1 ? b : 0;
                b <<= 1;
                b = b >= j ? b ^ p : b;
            }
            return r;
        }
    }

    /**
     * Runs every collector, judges the results with buildDiagnosis, and joins them, with the
     * installed-package list and the raw log text, into one JSON document indented by 2 spaces.
     * Any exception anywhere returns a one-line failure message instead of partial JSON, so
     * callers receive text that is not JSON in that case.
     */
    public static String buildDiagnosticReport(MainActivity act) {
        try {
            JSONObject root = new JSONObject();

            JSONObject appInfo = new JSONObject();
            appInfo.put("package", act.getPackageName());
            appInfo.put("versionName", "2.1.33-tvquick");
            // This figure is what buildDiagnosis compares with its 166 minimum.
            appInfo.put("versionCode", 245);
            appInfo.put("apkOnly", false);

            JSONObject deviceIdentity = buildDeviceIdentity(act);
            JSONObject deviceInfo = buildDeviceInfo(act);
            JSONObject profile = buildProfile(act);
            JSONObject settings = collectSettings(act);
            JSONObject permissions = collectPermissions(act);
            JSONObject audio = collectAudioState(act);
            JSONObject voiceHealth = buildVoiceHealth(act);
            JSONObject environment = buildEnvironment(act);

            root.put("app", appInfo);
            root.put("deviceIdentity", deviceIdentity);
            root.put("device", deviceInfo);
            root.put("profile", profile);
            root.put("settings", settings);
            root.put("permissions", permissions);
            root.put("audio", audio);
            root.put("voiceHealth", voiceHealth);
            // The diagnosis is built from the very objects stored above, so the verdict and the
            // data it was drawn from in the report always match.
            root.put("diagnosis", buildDiagnosis(act,
                    appInfo, profile, settings, permissions, audio, voiceHealth, environment));
            root.put("inputDevices", collectInputDevices());
            root.put("recognitionServices", queryRecognitionServices(act));
            root.put("voiceInteractionServices", queryVoiceInteractionServices(act));
            root.put("voiceIntentHandlers", buildIntentHandlers(act));
            root.put("environment", environment);
            root.put("packages", collectPackages(act));
            // The log file is read a second time here, after buildVoiceHealth, so a line appended
            // between the two reads can appear in events without being counted.
            root.put("events", readFileText(new File(act.getFilesDir(), "technzon-diagnostic.log")));
            return root.toString(2);
        } catch (Exception e) {
            return "BRIGHTWAVE diagnostic build failed: " + e.getMessage();
        }
    }

    /**
     * Folds the first size bytes into a long, most significant first. Example: {0x01, 0x02} with
     * size 2 gives 0x0102. With size above 8 the early bytes shift out of the long.
     */
    public static long readBigEndianLong(byte[] x, int size) {
        if (x == null)
            throw new NullPointerException("in == null");
        long y = 0;

        for (int i = 0; i < size; i++) {
            y = y << 8 | (x[i] & 0xFF);
        }
        return y;
    }

    /**
     * Comparison key used for de-duplication and generic-word checks. It removes accents by NFD
     * decomposition, lower-cases, maps a few Cyrillic letters to their base forms, and turns
     * everything outside Latin a–z, Cyrillic а–я and digits into spaces. Example: "Amélie (2001)"
     * gives "amelie 2001".
     */
    public static String normalizeTitle(String s) {
        if (s == null) {
            return "";
        }

        String str = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                .replace('і', 'и')
                .replace('ї', 'и')
                .replace('є', 'е');

        // Letters outside both ranges, such as Greek, become spaces here, which is why the
        // Ukrainian-specific letters are mapped first.
        str = str.replaceAll("[^a-zа-я0-9]+", " ");
        return str.trim().replaceAll("\\s+", " ");
    }

    /**
     * Classifies the device by substring tests on the lower-cased manufacturer, brand, model,
     * device, hardware and fingerprint. The first family that matches wins, so a string that
     * contains both "rtd" and "amlogic" is reported as Realtek/GX1. Anything unmatched falls back
     * to the generic label.
     */
    public static String detectChipset() {
        String s = (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL + " "
                + Build.DEVICE + " " + Build.HARDWARE + " " + Build.FINGERPRINT)
                .toLowerCase(Locale.ROOT);
        if (s.contains("realtek") || s.contains("rtd") || s.contains("gx1")) {
            return "Realtek/GX1";
        }
        if (s.contains("amlogic") || s.contains("s905") || s.contains("s922") || s.contains("a311d")) {
            return "Amlogic";
        }
        if (s.contains("rockchip") || s.contains("rk3")) {
            return "Rockchip";
        }
        if (s.contains("google") || s.contains("chromecast") || s.contains("sabrina")) {
            return "Google TV";
        }
        return "Generic Android TV";
    }

    /**
     * Alternative key that keeps accents (NFKC composes instead of stripping) and removes any
     * 1900–2099 year, bare or in parentheses, before turning non-letters and non-digits into
     * spaces. Example: "Léon (1994)" gives "léon".
     */
    public static String normalizeTitleNfkc(String s) {
        if (s == null) {
            return "";
        }
        String str = Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        str = str.replaceAll("\\((?:19|20)\\d{2}\\)", " ");
        str = str.replaceAll("\\b(?:19|20)\\d{2}\\b", " ");
        str = str.replaceAll("[^\\p{L}\\p{N}]+", " ");
        return str.trim().replaceAll("\\s+", " ");
    }

    /**
     * Lighter cleanup than cleanFileName: separators become spaces, bracketed and parenthesized
     * parts go, and years from 1900 to 2039 are removed. Example: "The_Thing.(Remastered).1982"
     * gives "The Thing".
     */
    public static String cleanTitle(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String out = normalizeSeparators(value);
        out = out.replaceAll("\\[[^\\]]*\\]", " ");
        out = out.replaceAll("\\([^)]*\\)", " ");
        out = out.replaceAll("\\b(19\\d{2}|20[0-3]\\d)\\b", " ");
        return out == null ? "" : out.replaceAll("\\s+", " ").trim();
    }

    /**
     * Reduces a path or file name to a bare title by URL-decoding, keeping the last segment and
     * dropping a video extension. Domains, bracket groups, episode markers, quality and codec
     * tags, language, service and tracker words, years, part and disc markers, and long hex tokens
     * are then removed. Example: "Dune.Part.Two.2024.2160p.WEB-DL.x265-GROUP.mkv" gives "Dune Part
     * Two".
     */
    public static String cleanFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        if (fileName == null) {
            fileName = "";
        } else {
            try {
                // URLDecoder also turns '+' into a space. Malformed escapes throw, and the catch
                // then keeps the text as it was.
                fileName = URLDecoder.decode(fileName, "UTF-8");
            } catch (Exception ignored) {
            }
        }
        String name = baseName(fileName);
        if (TextUtils.isEmpty(name)) {
            name = "";
        } else {
            // Only a video extension is cut, so "The.Matrix" keeps "Matrix"; ".mkv" stays whole.
            name = name.replaceFirst(MEDIA_EXTENSION, "");
        }
        // Domains, brackets and a release group after the year ("x264-GROUP") are stripped before
        // dots and dashes turn into spaces. A domain ends its dotted run, so "Back.to.the" is none.
        String out = normalizeSeparators(name.replaceAll("(?i)\\bwww\\.[a-z0-9.-]+\\b", " ")
                .replaceAll("(?i)\\b[a-z0-9.-]+\\.(com|net|org|tv|me|to|ru|ua)\\b(?!\\.)", " ")
                .replaceAll("(?i)(?<=\\b(19\\d{2}|20[0-3]\\d)\\b.{0,80})-\\s*[a-z0-9_]{2,24}$", " ")
                .replaceAll("\\[[^\\]]*\\]", " ")
                .replaceAll("\\{[^}]*\\}", " ")
                .replaceAll("\\([^)]*\\)", " "));
        // Episode and season markers are removed from the title here. parseMediaName extracts the
        // same pattern separately into its season field.
        out = out.replaceAll("(?i)\\b(S\\d{1,2}E\\d{1,2}|\\d{1,2}x\\d{1,2}|S\\d{1,2}|E\\d{1,2}|season\\s*\\d+\\s*episode\\s*\\d+|season\\s*\\d+|episode\\s*\\d+|серия\\s*\\d+|сезон\\s*\\d+)\\b", " ");
        out = out.replaceAll("(?i)\\b(2160p|1440p|1080p|720p|576p|480p|4k|uhd|fhd|hd|sd|hdr10\\+?|hdr|sdr|dv|dolby\\s*vision|hdrip|bdrip|bdremux|bluray|blu[- ]?ray|web[- ]?dl|webrip|web|dvdrip|tvrip|satrip|iptvrip|hdtv|camrip|cam|ts|tc|r5|xvid|divx|x264|x265|h264|h265|hevc|avc|av1|aac|ac3|eac3|truehd|atmos|dts|flac|mp3|ddp?\\+?|5\\.1|7\\.1|10bit|8bit|proper|repack|rerip|remux|extended|unrated|theatrical|director.?s.cut|open\\s*matte|imax|hybrid|criterion)\\b", " ");
        out = out.replaceAll("(?i)\\b(ukr|ukrainian|українська|украинский|ua|rus|russian|русский|ru|eng|english|en|multi|mvo|dvo|avo|dub|dubbed|sub|subs|subbed|subtitles|forced|original)\\b", " ");
        out = out.replaceAll("(?i)\\b(amzn|amazon|prime|nf|netflix|hmax|hbo|max|itunes|atvp|apple\\s*tv|dsnp|disney|hulu|paramount|peacock|kinopoisk|ivi|okko|megogo|sweet\\s*tv|plex|jellyfin|emby|dlna|upnp|samba|smb|nas|server|media\\s*server|zimaos|zima\\s*os|movies?\\s+anywhere|video\\s*station)\\b", " ");
        out = out.replaceAll("(?i)\\b(rutracker|toloka|hurtom|nnmclub|megapeer|kinozal|tracker|torrent|seedbox|release|selezen|hdrezka|rezka|lostfilm|newstudio|baibako|alexfilm|kubik|ultradox|qqss44|viruseproject|hamsterstudio)\\b", " ");
        out = out.replaceAll("\\b(19\\d{2}|20[0-3]\\d)\\b", " ");
        out = out.replaceAll("(?i)\\b(cd\\s*\\d+|part\\s*\\d+|disc\\s*\\d+|sample|trailer|extra|extras|bonus)\\b", " ");
        // Runs of 8 or more hex digits, such as "a1b2c3d4", are dropped. This also removes plain
        // numbers of 8 or more digits.
        out = out.replaceAll("(?i)\\b[a-f0-9]{8,}\\b", " ");
        out = out.replaceAll("[(){}\\[\\]]", " ");
        return out == null ? "" : out.replaceAll("\\s+", " ").trim();
    }

    /**
     * Lists at most 420 installed packages in the order the package manager returns them, each
     * with version name, version code, a system-app flag and label. The cap keeps the report size
     * bounded on devices with many packages.
     */
    public static JSONArray collectPackages(MainActivity act) throws JSONException {
        JSONArray out = new JSONArray();
        PackageManager pm = act.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        int count = 0;
        for (PackageInfo pkg : packages) {
            if (count >= 420) {
                break;
            }
            JSONObject item = new JSONObject();
            item.put("package", pkg.packageName);
            item.put("versionName", pkg.versionName == null ? "" : pkg.versionName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The long version code is available from API 28 and takes precedence there; older
                // systems fall back to the int field.
                item.put("versionCode", pkg.getLongVersionCode());
            } else {
                item.put("versionCode", pkg.versionCode);
            }
            item.put("system", (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            CharSequence label = pkg.applicationInfo.loadLabel(pm);
            item.put("label", label == null ? "" : label.toString());
            out.put(item);
            count++;
        }
        return out;
    }

    /**
     * Shallow copy that passes null through, unlike copyBytes, which throws on null.
     */
    public static byte[] cloneBytes(byte[] value) {
        return value == null ? null : value.clone();
    }

    /**
     * Parses a media path into a display title, the extension-less file title, the first year, the
     * first season or episode marker, and an ordered list of de-duplicated title candidates.
     * Example: "/storage/Movies/Dune (2021)/Dune.2021.1080p.mkv" gives title "Dune", year "2021",
     * season "" and candidates ["Dune", "Dune 2021"].
     */
    public static ActivityHolder parseMediaName(String path) {
        if (path == null) {
            path = "";
        } else {
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (Exception ignored) {
            }
        }
        String fileName = baseName(path);
        String fileTitle;
        if (TextUtils.isEmpty(fileName)) {
            fileTitle = "";
        } else {
            fileTitle = fileName.replaceFirst(MEDIA_EXTENSION, "");
        }
        String dirTitle;
        if (!TextUtils.isEmpty(path)) {
            String trimmed = path.replace('\\', '/');
            while (trimmed.endsWith("/") && trimmed.length() > 1) {
                trimmed = trimmed.substring(0, trimmed.length() - 1);
            }
            int slash = trimmed.lastIndexOf('/');
            // The parent folder's name is used only when a slash appears after index 0, so
            // "/Dune.mkv" and "Dune.mkv" give an empty folder title.
            if (slash > 0) {
                dirTitle = baseName(trimmed.substring(0, slash));
            } else {
                dirTitle = "";
            }
        } else {
            dirTitle = "";
        }
        String fullTitle = fileTitle + " " + dirTitle;
        String year;
        if (TextUtils.isEmpty(fullTitle)) {
            year = "";
        } else {
            // The file title is searched before the folder title, so a year in the file name wins
            // over one in the folder name.
            Matcher matcher = Pattern.compile("\\b(19\\d{2}|20[0-3]\\d)\\b").matcher(fullTitle);
            year = matcher.find() ? matcher.group(1) : "";
        }
        String season;
        if (TextUtils.isEmpty(fileTitle)) {
            season = "";
        } else {
            Pattern pattern = Pattern.compile(
                    "(?i)\\b(S\\d{1,2}E\\d{1,2}|\\d{1,2}x\\d{1,2}|"
                            + "S\\d{1,2}|E\\d{1,2}|season\\s*\\d+\\s*episode\\s*\\d+|"
                            + "season\\s*\\d+|episode\\s*\\d+|серия\\s*\\d+|"
                            + "сезон\\s*\\d+)\\b");
            Matcher matcher = pattern.matcher(fileTitle);
            // The stored value is the matched marker text as written, for example "S01E02" or
            // "сезон 2", not a parsed number.
            season = matcher.find() ? matcher.group(1) : "";
        }
        // Candidates are added in order of preference: cleaned file title, text before the year,
        // text before the first quality tag, bracket contents, then the same two forms of the
        // folder name. The first suitable entry below becomes the title.
        ArrayList<String> candidates = new ArrayList<String>();
        addCandidate(candidates, cleanFileName(fileTitle), year);
        addCandidate(candidates, titleBeforeYear(fileTitle), year);
        String beforeQuality;
        if (!TextUtils.isEmpty(fileTitle)) {
            String cut = normalizeSeparators(fileTitle);
            Pattern rx = Pattern.compile(
                    "(?i)\\b(2160p|1440p|1080p|720p|576p|480p|4k|uhd|fhd|hd|sd|"
                            + "hdr10\\+?|hdr|sdr|dv|dolby\\s*vision|hdrip|bdrip|bdremux|"
                            + "bluray|blu[- ]?ray|web[- ]?dl|webrip|web|dvdrip|tvrip|"
                            + "satrip|iptvrip|hdtv|camrip|cam|ts|tc|r5|xvid|divx|x264|"
                            + "x265|h264|h265|hevc|avc|av1|aac|ac3|eac3|truehd|atmos|"
                            + "dts|flac|mp3|ddp?\\+?|5\\.1|7\\.1|10bit|8bit|proper|repack|"
                            + "rerip|remux|extended|unrated|theatrical|director.?s.cut|"
                            + "open\\s*matte|imax|hybrid|criterion)\\b");
            Matcher matcher = rx.matcher(cut);
            // A quality tag starting before index 3 would leave too short a prefix to be a title,
            // so it yields no candidate.
            if (matcher.find() && matcher.start() >= 3) {
                beforeQuality = cleanFileName(cut.substring(0, matcher.start()));
            } else {
                beforeQuality = "";
            }
        } else {
            beforeQuality = "";
        }
        addCandidate(candidates, beforeQuality, year);
        if (!TextUtils.isEmpty(fileTitle)) {
            // Text of 3 to 80 characters inside [] or () becomes a candidate unless its normalized
            // form names a resolution, codec, rip or language tag. This can recover, for example,
            // an original-language title written in brackets.
            Pattern bracketPattern = Pattern.compile("\\[([^\\]]{3,80})\\]|\\(([^)]{3,80})\\)");
            Matcher bracketMatcher = bracketPattern.matcher(fileTitle);
            while (bracketMatcher.find()) {
                String part = bracketMatcher.group(1) == null ? bracketMatcher.group(2) : bracketMatcher.group(1);
                if (TextUtils.isEmpty(part)) {
                    continue;
                }
                String norm = normalizeTitle(part);
                if (!TextUtils.isEmpty(norm)
                        && !norm.matches(".*\\b(1080p|720p|2160p|web|rip|x264|x265|hevc|aac|dts|ukr|rus|eng|multi)\\b.*")
                        && norm.length() >= 3) {
                    addCandidate(candidates,
                            cleanFileName(part), year);
                }
            }
        }
        addCandidate(candidates, cleanFileName(dirTitle), year);
        addCandidate(candidates, titleBeforeYear(dirTitle), year);
        String safeTitle = "";
        boolean found = false;
        // Picks the first candidate that is at least 3 characters long after normalization and is
        // not a generic folder word such as "movie", "film" or "video". This keeps folder names
        // like "Movies" from becoming the title.
        for (String candidate : candidates) {
            String norm = normalizeTitle(candidate);
            if (norm.length() >= 3
                    && !"movie".equals(norm)
                    && !"movies".equals(norm)
                    && !"film".equals(norm)
                    && !"video".equals(norm)
                    && !"serial".equals(norm)
                    && !"season".equals(norm)
                    && !"фильм".equals(norm)
                    && !"фильмы".equals(norm)
                    && !"фільм".equals(norm)
                    && !"відео".equals(norm)) {
                safeTitle = candidate;
                found = true;
                break;
            }
        }
        // When every candidate is generic, the first one is used anyway. The next three fallbacks
        // only apply when no candidate exists at all, trying lighter cleanups of the folder and
        // file titles before the raw file title.
        if (!found) {
            safeTitle = !candidates.isEmpty() ? candidates.get(0) : "";
        }
        if (TextUtils.isEmpty(safeTitle)) {
            safeTitle = cleanTitle(dirTitle);
        }
        if (TextUtils.isEmpty(safeTitle)) {
            safeTitle = cleanTitle(fileTitle);
        }
        if (TextUtils.isEmpty(safeTitle)) {
            safeTitle = fileTitle;
        }
        // Ensures the chosen title is also in the candidate list; addUniqueTitle makes this a
        // no-op when it is already there.
        if (!TextUtils.isEmpty(safeTitle)) {
            addCandidate(candidates, safeTitle, year);
        }
        return new ActivityHolder(safeTitle, fileTitle, year, season, candidates);
    }

    /**
     * Shallow copy that passes null through.
     */
    public static short[] cloneShorts(short[] value) {
        return value == null ? null : value.clone();
    }

    /**
     * Records the RECORD_AUDIO permission check (0 when granted) and the record-audio app-op mode
     * for this app's UID. A missing AppOpsManager is recorded as -999 and a thrown query as an
     * "error:…" string. buildDiagnosis accepts a Number for the app-op check and ignores anything
     * else.
     */
    public static JSONObject collectPermissions(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("recordAudioPermission", act.checkSelfPermission("android.permission.RECORD_AUDIO"));
        try {
            AppOpsManager appOps = (AppOpsManager) act.getSystemService(Context.APP_OPS_SERVICE);
            int op = appOps == null ? -999 : appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_RECORD_AUDIO,
                    android.os.Process.myUid(),
                    act.getPackageName());
            out.put("recordAudioAppOp", op);
        } catch (Exception e) {
            out.put("recordAudioAppOp", "error:" + e.getMessage());
        }
        return out;
    }

    /**
     * Copies x into a new array of the same length. A null input throws instead of returning null.
     */
    public static byte[] copyBytes(byte[] x) {
        if (x == null)
            throw new NullPointerException("in == null");
        byte[] y = new byte[x.length];
        System.arraycopy(x, 0, y, 0, x.length);
        return y;
    }

    /**
     * Describes the matched device profile: label, support number, code, group, voice mode, note,
     * compatibility warning and USB-dongle flag, plus the detected chipset and a recommendation
     * chosen by chipset. buildDiagnosis reads "chipset" and "x11UsbAudioDongleProblem" from this
     * object.
     */
    public static JSONObject buildProfile(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        DeviceProfile profile = DeviceProfile.detectProfile(act);
        String label = profile.displayName;
        out.put("detected", label);
        String id = profile.profileId;
        out.put("supportIndex", DeviceProfile.getProfileNumber(id));
        out.put("supportCode", DeviceProfile.getProfileCode(id));
        out.put("supportGroup", DeviceProfile.getProfileFamily(id));
        out.put("supportLabel", DeviceProfile.getProfileCode(id) + " · " + label);
        out.put("chipset", detectChipset());
        out.put("id", id);
        out.put("voiceMode", profile.recognizerType);
        out.put("ownRecognitionBridge", false);
        out.put("pinGlobalSearchActivity", profile.isXiaomiAndroid14Google());
        out.put("note", profile.description);
        String compatWarning = DeviceProfile.getCompatibilityWarning(act);
        if (!TextUtils.isEmpty(compatWarning)) {
            out.put("audioWarning", compatWarning);
        }
        out.put("x11UsbAudioDongleProblem", DeviceProfile.hasUsbMicOnly(act));
        // detectChipset depends only on Build fields, so the repeated calls agree with the
        // "chipset" value written above.
        if ("Realtek/GX1".equals(detectChipset())) {
            out.put("recommendation", "Use Realtek/GX1 remote voice fix and Google recognizer.");
        } else if ("Amlogic".equals(detectChipset())) {
            out.put("recommendation", "Use Accessibility key interception if the mic button is not routed to assistant.");
        } else {
            out.put("recommendation", "Use Google recognizer and check global microphone privacy toggle.");
        }
        return out;
    }

    /**
     * Checks every row for null before allocating, so bad input throws without producing a partial
     * copy. Each row is then copied into a new array of the same length; rows of different lengths
     * are kept as they are.
     */
    public static byte[][] deepCopy(byte[][] in) {
        if (in == null) {
            throw new NullPointerException("in has null pointers");
        }
        for (byte[] row : in) {
            if (row == null) {
                throw new NullPointerException("in has null pointers");
            }
        }
        byte[][] out = new byte[in.length][];
        for (int i = 0; i < in.length; i++) {
            out[i] = new byte[in[i].length];
            System.arraycopy(in[i], 0, out[i], 0, in[i].length);
        }
        return out;
    }

    /**
     * Reads until end of stream in 4 KB chunks and returns everything read. A read of 0 bytes just
     * loops again. The stream is left open for the caller to close.
     */
    public static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer, 0, buffer.length)) >= 0) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Joins two arrays into a new one. If either is null, a copy of the other is returned, so two
     * nulls give null. Example: {1, 2} and {3} give {1, 2, 3}.
     */
    public static byte[] concatBytes(byte[] a, byte[] b) {
        if (a == null) {
            return cloneBytes(b);
        }

        if (b == null) {
            return cloneBytes(a);
        }

        byte[] output = new byte[a.length + b.length];
        System.arraycopy(a, 0, output, 0, a.length);
        System.arraycopy(b, 0, output, a.length, b.length);
        return output;
    }

    /**
     * Reads until len bytes are in buf or the stream ends, and returns the count actually read,
     * which is less than len only at end of stream. Example: a 3-byte stream with len 5 returns 3.
     */
    public static int readFully(InputStream in, byte[] buf, int len)
            throws IOException {
        int readc, count = 0;

        while (count < len && (readc = in.read(buf, count, len - count)) >= 0) {
            count += readc;
        }

        return count;
    }

    /**
     * Joins three arrays in order. Null parts are skipped through concatBytes, so only all three
     * null gives null.
     */
    public static byte[] concatThreeBytes(byte[] a, byte[] b, byte[] c) {
        if (a == null) {
            return concatBytes(b, c);
        }

        if (b == null) {
            return concatBytes(a, c);
        }

        if (c == null) {
            return concatBytes(a, b);
        }

        byte[] output = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, output, 0, a.length);
        System.arraycopy(b, 0, output, a.length, b.length);
        System.arraycopy(c, 0, output, a.length + b.length, c.length);

        return output;
    }

    /**
     * Reads the whole stream as UTF-8 text and always closes it, including on failure, because the
     * try-with-resources owns the passed stream. A null stream gives "".
     */
    public static String readStreamAsString(InputStream input) throws IOException {
        if (input == null)
            return "";
        try (InputStream stream = input) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[2048];
            while ((nRead = stream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Case-insensitive substring test using root-locale lower-casing. Either argument null gives
     * false.
     */
    public static boolean containsIgnoreCase(String value, String part) {
        return value != null && part != null
                && value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /**
     * Reads a text file line by line, ending every line with '\n', so CRLF endings come back as LF
     * and a final newline is always present. A missing file gives "", and a read error returns
     * what was read up to that point.
     */
    public static String readFileText(File file) {
        if (!file.isFile()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        } catch (Exception ignored) {
        }
        return out.toString();
    }

    /**
     * Variant 0 raises x to the power 4094 through an addition chain: x3 = x^3 and x15 = x^15,
     * then x^255 (four squarings times x15), x^1023 (two squarings times x3), x^2047 (one squaring
     * times x) and a final squaring. An input of 0 gives 0. The other variant combines
     * multiplyNarrow, multiplyWide and reduce(spreadBits(...)) squarings instead.
     */
    public final short invertElement(short x) {
        switch (variant) {
            case 0:
                {
                    short x3 = multiply(squareModulo(x), x);
                    short x15 = multiply(squareModulo(squareModulo(x3)), x3);
                    return squareModulo(multiply(squareModulo(multiply(squareModulo(squareModulo(multiply(
                            squareModulo(squareModulo(squareModulo(squareModulo(x15)))), x15))), x3)), x));
                }
            default:
                {
                    // This chain mixes the narrow and wide multipliers. The final multiplyNarrow
                    // by 1 passes the result through the narrow folding and reduce once more
                    // before it is returned.
                    short square = multiplyNarrow(x, x);
                    short product = multiplyWide(square, square);
                    return multiplyNarrow(multiplyWide(reduce(spreadBits(reduce(spreadBits(multiplyWide(
                            reduce(spreadBits(reduce(spreadBits(product)))), product))))), product), (short) 1);
                }
        }
    }

    /**
     * Carry-less multiplication: each set bit i of y XORs in x shifted left by i, because (1 << i
     * & y) * x is either 0 or x << i. Only y's low 12 bits (variant 0) or 13 bits (otherwise) are
     * used. Example: 3 × 3 gives 5, not 9.
     */
    public final short multiply(short x, short y) {
        switch (variant) {
            case 0:
                {
                    int z = (y & 1) * x;
                    for (int i = 1; i < 12; i++) {
                        z ^= (1 << i & y) * x;
                    }
                    return reduce(z);
                }
            default:
                {
                    int z = (y & 1) * x;
                    for (int i = 1; i < 13; i++) {
                        z ^= (1 << i & y) * x;
                    }
                    return reduce(z);
                }
        }
    }

    /**
     * Folds an unreduced product back into the element width, 12 bits for variant 0 and 13 bits
     * otherwise, by XORing shifted copies of its high bits into the low bits.
     */
    public final short reduce(int x) {
        switch (variant) {
            case 0:
                // Keeps the low 12 bits and XORs in the higher bits shifted down by 12 and by 9,
                // so a bit at position 12 + k lands on bits k and k + 3. Bits 21–23 would land at
                // 12–14 after the 9-shift, so the 18 and 21 shifts fold them again. Example:
                // 0x1000 gives 0x9.
                return (short) (x >>> 21 ^ (x & 0xfff ^ x >>> 12 ^ (0x1ff000 & x) >>> 9 ^ (0xe00000 & x) >>> 18));
            default:
                {
                    // A bit at position 13 + k lands on bits k, k + 1, k + 3 and k + 4. Anything
                    // pushed past bit 12 by that is folded once more as carry. Example: 0x2000
                    // gives 0x1B.
                    int high = x >>> 13;
                    int folded = high << 4 ^ high << 3 ^ high << 1;
                    int carry = folded >>> 13;
                    return (short) (high ^ x & 0x1fff ^ carry ^ folded & 0x1fff ^ (carry << 4 ^ carry << 3 ^ carry << 1));
                }
        }
    }

    /**
     * Squares an element by spreading its bits, which squares it as a polynomial, and then
     * reducing. Example: 0b11 spreads to 0b101, and reduce leaves 5 unchanged.
     */
    public short squareModulo(short x) {
        return reduce(spreadBits(x));
    }

    /**
     * Builds a second copy of x 21 bits up, then sums products of b, shifted by matching amounts,
     * with masked pairs of bits from that spread value. Bits under 0x1ffff80000000000 and then
     * 0x7fffc000000 are folded down by shifts of 18, 20, 24 and 26, and only the low 26 bits reach
     * reduce.
     */
    public short multiplyWide(short x, short y) {
        long a = x;
        long b = y;
        long spread = a ^ a << 21;
        long product = (b << 15) * (spread & 0x200000020L) ^ ((b << 18) * (0x40L & a) ^ (0x10000001L & spread) * b
                ^ (b << 3) * (0x20000002L & spread) ^ (b << 6) * (0x40000004L & spread) ^ (b << 9) * (0x80000008L & spread)
                ^ (b << 12) * (0x100000010L & spread));
        long high = 0x1ffff80000000000L & product;
        long folded = product ^ (high >>> 26 ^ (high >>> 18 ^ high >>> 20 ^ high >>> 24));
        long middle = 0x7fffc000000L & folded;
        return reduce((int) (folded ^ (middle >>> 26 ^ (middle >>> 18 ^ middle >>> 20 ^ middle >>> 24))) & 0x3ffffff);
    }

    /**
     * Same scheme as multiplyWide with a 7-bit spread and narrower masks. One fold of the bits
     * under 0x1ffc000000 by the same four shifts is done before the low 26 bits reach reduce.
     */
    public short multiplyNarrow(short x, short y) {
        long a = x;
        long b = y;
        long spread = a ^ a << 7;
        long product = (b << 5) * (spread & 0x80020L) ^ ((b << 6) * (0x40L & a) ^ (0x4001L & spread) * b
                ^ (b << 1) * (0x8002L & spread) ^ (b << 2) * (0x10004L & spread) ^ (b << 3) * (0x20008L & spread)
                ^ (b << 4) * (0x40010L & spread));
        long high = 0x1ffc000000L & product;
        return reduce((int) (product ^ (high >>> 26 ^ (high >>> 18 ^ high >>> 20 ^ high >>> 24))) & 0x3ffffff);
    }
}
