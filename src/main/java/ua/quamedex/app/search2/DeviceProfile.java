/*
 * Works out a voice-input profile for the current TV box and produces a warning when audio routing
 * looks wrong. detectProfile builds one lower-case identity string from Build fields and system
 * properties, checks for two groups of installed packages, and sets an Android 14-or-later flag.
 * It then walks an ordered chain of substring and SDK tests and returns the first profile that
 * matches. getCompatibilityWarning and hasUsbMicOnly call detectProfile again on every call and
 * compare its result with the audio devices AudioManager reports. The remaining static helpers map
 * a profileId to a family name, a number or a "P%03d" code, so all of these lookups depend on the
 * exact id strings created in detectProfile.
 */
package ua.quamedex.app.search2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.Locale;

import ua.quamedex.app.MainActivity;

/**
 * Holds one profile per call; all fields are final and the constructor stores its arguments
 * without checks, so a profile never changes after detectProfile returns it.
 */
public final class DeviceProfile {
    /**
     * Key for every id-based lookup in this class (family, number, USB voice set, warning
     * branches); several ids are compared as exact strings or by prefix, so renaming one changes
     * those results.
     */
    public final String profileId;
    public final String displayName;
    /**
     * Values produced by detectProfile are "google", "katniss", "default", "intent" and "auto";
     * nothing here interprets them beyond storing them.
     */
    public final String recognizerType;
    /**
     * detectProfile only ever passes 1, 2 or 3 here.
     */
    public final int tier;
    /**
     * In detectProfile only the "kickpi_kp1_android14" branch sets voiceSetupFlag to true, and
     * accessibilityInterceptEnabled is true only in the two branches whose id is "realtek_gx1" and
     * in the "skyworth_gt1_rtd1325" branch.
     */
    public final boolean systemVoiceEnabled;
    public final boolean accessibilityInterceptEnabled;
    public final boolean voiceSetupFlag;
    public final String description;

    /**
     * Argument order is id, display name, recognizer type, tier, then the three flags, then the
     * description; every call in detectProfile passes them positionally, so adding or reordering
     * parameters means updating every branch.
     */
    public DeviceProfile(String profileId, String displayName, String recognizerType, int tier,
                  boolean systemVoiceEnabled, boolean accessibilityInterceptEnabled,
                  boolean voiceSetupFlag, String description) {
        this.profileId = profileId;
        this.displayName = displayName;
        this.recognizerType = recognizerType;
        this.tier = tier;
        this.systemVoiceEnabled = systemVoiceEnabled;
        this.accessibilityInterceptEnabled = accessibilityInterceptEnabled;
        this.voiceSetupFlag = voiceSetupFlag;
        this.description = description;
    }

    /**
     * Returns the first warning that applies, or "" when none applies or when anything throws,
     * because every step sits inside a catch-all for Throwable.
     */
    public static String getCompatibilityWarning(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // Without an AudioManager there are no devices to inspect, so the method returns ""
            // before detecting the profile.
            if (am == null) return "";
            // Recomputes the profile each time: system-property reflection and package lookups run
            // again on every call, with no caching.
            DeviceProfile profile = detectProfile(ctx);
            boolean usbAudioInput = false;
            boolean usbMicInput = false;
            boolean bluetoothAudioInput = false;
            // One pass over the input devices sets three independent flags; a single device can
            // set more than one of them, since a USB device with a matching name counts as both
            // usbMicInput and usbAudioInput.
            AudioDeviceInfo[] inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
            for (AudioDeviceInfo input : inputs) {
                // A Bluetooth SCO input is the only type counted as a Bluetooth microphone here.
                if (input.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    bluetoothAudioInput = true;
                }
                // The flag is named for USB but also turns true for a wired-headset input, so the
                // later "no microphone" warnings stay quiet when such an input exists.
                if (input.getType() == AudioDeviceInfo.TYPE_USB_DEVICE || input.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || input.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    usbMicInput = true;
                }
                // Stricter than the previous test: the type must be USB and the name or address
                // must match the patterns in isUsbAudioInput.
                if (isUsbAudioInput(input)) {
                    usbAudioInput = true;
                }
            }
            // Checked first, so on a USB voice profile a USB input that has no USB output gets
            // this message, even if a later branch would also match; hasUsbMicOnly repeats this
            // same test.
            if (isUsbVoiceProfile(profile) && usbAudioInput && !hasUsbAudioOutput(am)) {
                return "NEXON X11/RTD1325: подключенный USB-донгл определяется как USB-Audio вход без USB-аудиовыхода и может ломать голос/звук. Без root обычное приложение не может отвязать snd-usb-audio; отключите аудио-интерфейс донгла через root/ADB или используйте донгл без USB-Audio.";
            }
            // Reached only when the USB check did not return, and shared by the GX1-style ids,
            // including the one detectProfile also gives to the SK2 Android 14 branch.
            if ("realtek_gx1".equals(profile.profileId) || "skyworth_gt1_rtd1325".equals(profile.profileId)) {
                if (!usbMicInput) {
                    return "Realtek/GX1: не видно USB-аудио входа пульта. Распознавание может ждать голос, но не получать звук. Перепривяжите пульт/приемник, перезагрузите Google TV Remote Service или временно отключите сторонние перехватчики кнопок.";
                }
            }
            // A prefix test, so it covers every id that starts with "xiaomi_mibox" (the Mi Box 3,
            // Mi Box 4 and generic Mi Box ids), but not the "xiaomi_mitv" or "xiaomi_android14"
            // ids.
            if (profile.profileId.startsWith("xiaomi_mibox") && !usbMicInput && !bluetoothAudioInput) {
                return "Xiaomi Mi Box: не видно аудио микрофона пульта. Перепривяжите Bluetooth-пульт, проверьте батарейки/микрофон пульта и перезагрузите бокс.";
            }
            if ("ugoos_sk1_android11_usearch".equals(profile.profileId) && !usbMicInput && !bluetoothAudioInput) {
                return "UGOOS SK1: микрофон пульта не виден как USB/Bluetooth/WIRED аудиовход. Если голос не распознается, используйте системное окно голосового ввода или другой пульт.";
            }
            // Applies on any profile: it warns when A2DP output is on and an SCO input is listed,
            // but SCO itself is not active.
            if (am.isBluetoothA2dpOn() && bluetoothAudioInput && !am.isBluetoothScoOn()) {
                return "Bluetooth audio is connected; remote microphone may be routed incorrectly.";
            }
        } catch (Throwable ignored) {
        }
        // Also the result after any exception swallowed above.
        return "";
    }

    /**
     * The first matching branch wins and later branches are never tried, so the order of the
     * if-blocks is part of the logic. For example, an identity holding "gt1", "skyworth" and
     * "rtd1325" returns "skyworth_gt1_rtd1325" because that branch runs before the broader
     * "rtd1325" branch. The method never returns null; the last line always yields "generic".
     */
    public static DeviceProfile detectProfile(Context ctx) {
        // Joins about twenty identity sources with spaces and lower-cases them with Locale.ROOT,
        // which is why every token passed to containsAny is lower-case; a property that cannot be
        // read adds "", which leaves two spaces in a row.
        String identity = (Build.MANUFACTURER + " "
                + Build.BRAND + " "
                + Build.MODEL + " "
                + Build.DEVICE + " "
                + Build.PRODUCT + " "
                + Build.BOARD + " "
                + Build.HARDWARE + " "
                + Build.DISPLAY + " "
                + Build.FINGERPRINT + " "
                + getSystemProperty("ro.product.manufacturer") + " "
                + getSystemProperty("ro.product.brand") + " "
                + getSystemProperty("ro.product.model") + " "
                + getSystemProperty("ro.product.device") + " "
                + getSystemProperty("ro.product.name") + " "
                + getSystemProperty("ro.vendor.product.manufacturer") + " "
                + getSystemProperty("ro.vendor.product.brand") + " "
                + getSystemProperty("ro.vendor.product.model") + " "
                + getSystemProperty("ro.vendor.product.device") + " "
                + getSystemProperty("ro.vendor.build.fingerprint") + " "
                + getSystemProperty("ro.bootimage.build.fingerprint")).toLowerCase(Locale.ROOT);
        boolean hasUsearch = isPackageInstalled(ctx, "com.uapplication.search")
                || isPackageInstalled(ctx, "com.ugoos.suggestions");
        // Used only inside ugosModel, as one way to qualify a device that also has the search app.
        boolean hasSlimbox = isPackageInstalled(ctx, "com.slimbox.tv.settings")
                || isPackageInstalled(ctx, "com.slimbox.tvlauncher.overlay")
                || isPackageInstalled(ctx, "com.slimbox.tvlauncher");
        // A null release string becomes "" so the startsWith tests below never throw.
        String release = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE.toLowerCase(Locale.ROOT);
        // True if any of several sources reports 14, 15 or 16: SDK_INT of 34 or more, the
        // "ro.build.version.sdk" property parsed to at least 34 (an unreadable value parses to 0),
        // or a release string starting with "14", "15" or "16". For example, SDK_INT 33 with the
        // property "34" still gives true, while release "13" with the property "33" gives false.
        boolean android14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || parseSdkProperty(getSystemProperty("ro.build.version.sdk")) >= 34
                || release.startsWith("14")
                || release.startsWith("15")
                || release.startsWith("16")
                || getSystemProperty("ro.build.version.release").toLowerCase(Locale.ROOT).startsWith("14")
                || getSystemProperty("ro.build.version.release").toLowerCase(Locale.ROOT).startsWith("15")
                || getSystemProperty("ro.build.version.release").toLowerCase(Locale.ROOT).startsWith("16");
        // Plain substring tokens: short ones such as "sk1" or "am7" match anywhere in the
        // identity, including inside longer words or fingerprints.
        boolean ugoosFormat = containsAny(identity,
                "ugoos", "sk1", "sk2", "sk4", "x5m", "am8", "am7",
                "device/sk1", "device/sk2", "device/sk4", "device/x5m", "device/am8", "device/am7",
                "product/sk1", "product/sk2", "product/sk4", "product/x5m", "product/am8", "product/am7");
        // USearch present on a SlimBox/X96-style port or a firmware that names itself UGOOS-like
        boolean ugosModel = hasUsearch
                && (hasSlimbox
                || containsAny(identity, "x96", "x96max", "x96 max", "x96max+", "x96 max+")
                || containsAny(identity, "m200", "s905x5m", "slimbox", "slim box")
                || (containsAny(identity, "model-x3", "model x3", "x3 model-x3", "x3_model")
                && containsAny(identity, "amlogic", "s905"))
                || containsAny(identity, "ugos", "u-goos", "yugos", "югос"));
        // The earliest branch, so an identity containing "nexon x11" or "ross" never reaches the
        // plain "x11" or GX1 tests below.
        if (containsAny(identity, "nexon x11", "ross")) {
            return new DeviceProfile(
                    "nexon_x11_adb",
                    "NEXON X11 / ADB",
                    "google",
                    2,
                    true,
                    false,
                    false,
                    "NEXON X11 при настройке через ADB использует старый X11-сценарий: назначение ассистента и перехват кнопки при необходимости. Если USB-донгл определяется как USB-Audio без выхода, обычное приложение не может отключить его аудио-драйвер без root/privileged ADB.");
        }
        // Requires SDK_INT of 25 or lower, so the same identity on a newer release falls through
        // to later branches.
        if (containsAny(identity, "openbox", "as4k", "as4k ci pro") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return new DeviceProfile(
                    "openbox_as4k_android7_katniss",
                    "OpenBox AS4K / Android 7",
                    "katniss",
                    1,
                    false,
                    false,
                    false,
                    "OpenBox AS4K CI Pro на Android 7 из отзывов слышит голос в Katniss, но не в общем Google recognizer. Используем Katniss/system voice и не трогаем ADB/Accessibility.");
        }
        // Comes before the GX1 and Realtek tests, so an identity that contains both "x11" and
        // "rtd1325" gets "x11".
        if (containsAny(identity, "x11", "x96 x11", "x11pro", "x11 pro", "rt-x2", "rt x2", "rtx2")) {
            return new DeviceProfile(
                    "x11",
                    "X11 / RT-X2",
                    "google",
                    2,
                    true,
                    false,
                    false,
                    "X11/RT-X2 часто не отдают кнопку микрофона приложению без включенного перехвата через спецвозможности. Внутренний ADB также проверяет локальный порт 1325.");
        }
        // Needs exactly SDK 30; other TCL releases fall through to the generic branches.
        if (containsAny(identity, "tcl") && Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            return new DeviceProfile(
                    "tcl_android11_katniss",
                    "TCL Android TV / Android 11",
                    "katniss",
                    2,
                    true,
                    false,
                    false,
                    "TCL Android 11 из отчетов часто дает ERROR_NETWORK/ERROR_INSUFFICIENT_PERMISSIONS через Google recognizer. Начинаем с Katniss и держим перехват кнопки включенным.");
        }
        // Both groups must match: a model token and a brand or chip token; "gt1" on its own is not
        // enough.
        if (containsAny(identity, "uhd streaming stb", "uhd google tv stb", "gt1")
                && containsAny(identity, "skyworthdigital", "skyworth", "rtd1325")) {
            return new DeviceProfile(
                    "skyworth_gt1_rtd1325",
                    "Skyworth GT1 / UHD Streaming STB",
                    "default",
                    3,
                    true,
                    true,
                    false,
                    "Рабочий профиль для Skyworth GT1/UHD Streaming STB на RTD1325: назначаем приложение ассистентом, а распознавание запускаем через системный SpeechRecognizer. Текущий Katniss recognizer открывает правильный аудиоканал пульта.");
        }
        // Catches every remaining identity with these chip or model tokens, including "rtd1325"
        // devices that failed the two-group test above.
        if (containsAny(identity, "gx1", "realtek", "rtd1319", "rtd1325", "rtd1619")) {
            return new DeviceProfile(
                    "realtek_gx1",
                    "Realtek / GX1",
                    "default",
                    3,
                    true,
                    true,
                    false,
                    "Для Realtek/GX1 назначаем приложение ассистентом, а распознавание запускаем через системный SpeechRecognizer. Текущий Katniss recognizer чаще открывает правильный аудиоканал пульта, чем прямой Google TTS recognizer.");
        }
        // Gated on SDK_INT alone rather than the android14 flag, so a release that reports 14 only
        // through properties does not qualify.
        if (containsAny(identity, "kickpi", "kp1") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new DeviceProfile(
                    "kickpi_kp1_android14",
                    "Kickpi KP1 / Android 14",
                    "intent",
                    1,
                    false,
                    false,
                    true,
                    "Kickpi KP1 на Android 14 из отчетов отказывает внутреннему ADB. Не назначаем автоматически, открываем системный выбор голосового ввода.");
        }
        // Matched on identity tokens only, with no SDK check; the leading spaces in " once/once"
        // and " device/once" keep those tokens from matching in the middle of a word.
        if (containsAny(identity, "mibox3", "mi box 3", " once/once", " device/once", "product/once")
                || containsAny(identity, "xiaomi mibox3", "xiaomi mibox 3", "mibox3")) {
            return new DeviceProfile(
                    "xiaomi_mibox3_android9_katniss_no_accessibility",
                    "Xiaomi Mi Box 3 / Android 9",
                    "katniss",
                    3,
                    true,
                    false,
                    false,
                    "Mi Box 3 / once на Android 9 из рабочих отчетов стабильно слышит через Katniss, когда пульт виден как Xiaomi Remote/WIRED_HEADSET. Наш Accessibility-перехват выключаем, чтобы не цеплять OK и лишние кнопки.");
        }
        if (containsAny(identity, "mibox4", "mi box 4", " oneday/oneday", " device/oneday", "product/oneday")
                || containsAny(identity, "xiaomi mibox4", "xiaomi mibox 4", "mibox4")) {
            return new DeviceProfile(
                    "xiaomi_mibox4_android9_google_accessibility",
                    "Xiaomi Mi Box 4 / Android 9",
                    "google",
                    2,
                    true,
                    false,
                    false,
                    "Mi Box 4 на Android 9 обычно видит микрофон пульта как Xiaomi RC/WIRED_HEADSET. Используем Google recognizer и спецвозможности для голосовой кнопки.");
        }
        // The second operand catches any identity containing "xiaomi" on SDK 30 that the Mi Box 3
        // and Mi Box 4 branches did not already take.
        if ((containsAny(identity, "mitv-ayfr0", "mitv-afkr0", " soul ", " jaws ")
                || (containsAny(identity, "xiaomi") && Build.VERSION.SDK_INT == Build.VERSION_CODES.R))
        ) {
            return new DeviceProfile(
                    "xiaomi_mitv_android11_google_no_accessibility",
                    "Xiaomi Mi TV / Android 11",
                    "google",
                    3,
                    true,
                    false,
                    false,
                    "Xiaomi Android 11: Google recognizer стабильнее открывает аудиоканал. Katniss на части MiTV-AYFR0/Mi Stick 4K возвращает ERROR_AUDIO при выданном разрешении микрофона.");
        }
        // Must run before the next branch, which matches any "xiaomi" identity with the android14
        // flag and would otherwise take these models too.
        if (containsAny(identity, "xiaomi") && android14 && containsAny(identity, "mitv-afmu0", "twilight")) {
            return new DeviceProfile(
                    "xiaomi_mitv_afmu0_android14_google",
                    "Xiaomi MiTV-AFMU0 / Android 14",
                    "google",
                    2,
                    true,
                    false,
                    false,
                    "Проверенный профиль Xiaomi MiTV-AFMU0/twilight Android 14: Google TTS recognizer открывает микрофон, а голосовая кнопка после перезагрузки держится через Accessibility-перехват.");
        }
        if (containsAny(identity, "xiaomi") && android14) {
            return new DeviceProfile(
                    "xiaomi_android14_google",
                    "Xiaomi Android TV / Android 14",
                    "google",
                    2,
                    true,
                    false,
                    false,
                    "Xiaomi Android 14 использует Google recognizer и держит голосовую кнопку через Accessibility-перехват, потому что после перезагрузки global search может слетать.");
        }
        // Takes any remaining Mi Box identity, for example one on a release other than 9, 11 or
        // 14.
        if (containsAny(identity, "mi box", "mibox")) {
            return new DeviceProfile(
                    "xiaomi_mibox_generic_accessibility",
                    "Xiaomi Mi Box",
                    "google",
                    2,
                    true,
                    false,
                    false,
                    "Общий профиль Mi Box: Google recognizer и спецвозможности для голосовой кнопки.");
        }
        // "km6" is in both lists, so an identity containing "km6" passes alone; "mecool" also
        // needs an Amlogic chip token.
        if (containsAny(identity, "mecool", "km6")
                && containsAny(identity, "amlogic", "s905", "km6")) {
            return new DeviceProfile(
                    "mecool_km6_android10_katniss",
                    "MECOOL KM6 / Android 10",
                    "auto",
                    1,
                    true,
                    false,
                    false,
                    "KM6/P016 слышит микрофон, но часть свежих отчетов получает ERROR_NO_MATCH через Katniss. Начинаем с auto, чтобы приложение закрепило реально успешный распознаватель после первого удачного поиска.");
        }
        if (hasUsearch && Build.VERSION.SDK_INT == Build.VERSION_CODES.R && ugoosFormat
                && containsAny(identity, "sk1", "skybox")) {
            return new DeviceProfile(
                    "ugoos_sk1_android11_usearch",
                    "UGOOS SK1 / Android 11 / USearch",
                    "intent",
                    3,
                    false,
                    false,
                    false,
                    "UGOOS SK1 Android 11 содержит USearch/com.uapplication.search. Не трогаем voice_interaction_service и выключаем наш Accessibility-перехват; начинаем с системного окна голосового ввода, потому что Katniss часто не получает звук пульта.");
        }
        // SDK 28 or lower, and the identity must contain "am6"; note that "am6" is not among the
        // ugoosFormat tokens, so another token must match as well.
        if (hasUsearch && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ugoosFormat && containsAny(identity, "am6")) {
            return new DeviceProfile(
                    "ugoos_am6_android9_usearch",
                    "UGOOS AM6 / Android 9 / USearch",
                    "intent",
                    3,
                    false,
                    false,
                    false,
                    "UGOOS AM6 Android 9 из диагностики лучше работает через системное окно распознавания Katniss/USearch. ADB-назначение и Accessibility не трогаем, чтобы не ломать OEM-голос.");
        }
        // Takes every remaining search-app device at SDK 30 or below that matches either format
        // test; as a result, the later "ugoos_android11" branch only sees devices without the
        // search packages.
        if (hasUsearch && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && (ugosModel || ugoosFormat)) {
            return new DeviceProfile(
                    "ugoos_usearch_vendor_voice",
                    "UGOOS/USearch vendor voice",
                    "intent",
                    3,
                    false,
                    false,
                    false,
                    "Прошивка содержит USearch/com.ugoos.suggestions или com.uapplication.search. Наш Accessibility-перехват выключаем: на TOX3/X96-портах он мешает OK/меню, а голос надежнее работает через системное окно OEM/USearch, а не прямой Katniss.");
        }
        // Reuses the id "realtek_gx1", so the warning, USB voice, family and number lookups treat
        // this device exactly like the GX1 branch above, although its recognizer type is "intent".
        if (ugoosFormat && android14 && containsAny(identity, "sk2")) {
            return new DeviceProfile(
                    "realtek_gx1",
                    "UGOOS SK2 / GX1 profile",
                    "intent",
                    3,
                    true,
                    true,
                    false,
                    "UGOOS SK2 на Android 14 ведем как GX1/Realtek: системное окно голосового ввода, ADB-назначение ассистента и Realtek/GX1 remote-service fix.");
        }
        // Takes every remaining device with the format tokens and the android14 flag, which is why
        // only "sk2" was split out before it.
        if (ugoosFormat && android14) {
            return new DeviceProfile(
                    "ugoos_android14",
                    "UGOOS Android 14",
                    "intent",
                    1,
                    false,
                    false,
                    false,
                    "UGOOS SK1/X5M/AM8/SK4 и другие UGOOS на Android 14, кроме SK2: не назначаем через ADB автоматически и используем системный режим голоса. Так пульт UR02/родной UGOOS поднимает свой аудиомаршрут вместо прямого Katniss/SpeechRecognizer.");
        }
        // SDK_INT of 31 or more together with the ugosModel test; the hasUsearch check is already
        // part of ugosModel.
        if (hasUsearch && ugosModel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new DeviceProfile(
                    "ugoos_port_android12_plus_usearch",
                    "UGOOS/SlimBox port Android 12+ / USearch",
                    "intent",
                    3,
                    false,
                    false,
                    false,
                    "X96/S905X5M/SlimBox-порты с USearch ведут себя ближе к UGOOS: не назначаем ассистент через ADB и выключаем наш Accessibility-перехват. Системный выбор голосового ввода открываем только вручную, чтобы не провоцировать возврат в настройки при айромыши/сторонних пультах.");
        }
        if (hasUsearch && android14 && !ugoosFormat) {
            return new DeviceProfile(
                    "usearch_android14_system_voice",
                    "USearch Android 14 / system voice",
                    "intent",
                    3,
                    false,
                    false,
                    false,
                    "На Android 14 с USearch используем системный режим голоса и не назначаем assistant через ADB: именно системный сценарий поднимает аудиомаршрут пульта.");
        }
        // Catch-all for the search packages: every device with either package ends at or before
        // this line, so no later branch sees one.
        if (hasUsearch) {
            return new DeviceProfile(
                    "usearch_installed_soft",
                    "USearch detected / non-UGOOS",
                    "google",
                    3,
                    true,
                    false,
                    false,
                    "На устройстве найден USearch, но это не Android 14. Оставляем прежний мягкий профиль: Google recognizer, ADB-назначение и выключенный Accessibility-перехват.");
        }
        // Both groups must match; the leading spaces in " x4" and " x8" keep those tokens from
        // matching in the middle of a word.
        if (containsAny(identity, "allwinner", "sun50", "athena", "apollo")
                && containsAny(identity, "nexon x4", "nexon x8", " x4", " x8")) {
            return new DeviceProfile(
                    "allwinner_nexon_android12",
                    "Allwinner NEXON X4/X8",
                    "auto",
                    1,
                    true,
                    false,
                    false,
                    "На Allwinner NEXON root/keylayout-fix переводит кнопку микрофона в SEARCH. После этого работает обычный assistant + Katniss recognizer; спецвозможности включайте только вручную.");
        }
        // "x4" has no leading space here and needs an Amlogic chip token; Allwinner X4 identities
        // were already taken just above.
        if (containsAny(identity, "x4") && containsAny(identity, "amlogic", "s905", "s905x", "s905w", "s905y")) {
            return new DeviceProfile(
                    "x4",
                    "X4 / Amlogic X4",
                    "google",
                    1,
                    true,
                    false,
                    false,
                    "На X4 сначала используем Google recognizer. Если подключены Bluetooth-наушники, они могут перехватывать аудиомаршрут.");
        }
        // The bare token "w2" matches any identity containing those two characters, for example
        // inside a longer model name.
        if (containsAny(identity, "tanix_w2", "tanix w2", "w2")) {
            return new DeviceProfile(
                    "tanix_w2",
                    "Tanix W2",
                    "google",
                    1,
                    true,
                    false,
                    false,
                    "На Tanix W2 микрофон обычно работает, а ошибки чаще приходят от распознавания речи.");
        }
        // Reached only without the search packages, because every search-app device has already
        // returned.
        if (ugoosFormat && Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            return new DeviceProfile(
                    "ugoos_android11",
                    "UGOOS Android 11",
                    "intent",
                    1,
                    false,
                    false,
                    false,
                    "UGOOS Android 11 из отчетов нестабилен через внутренний ADB и Google recognizer. Сначала используем системный диалог распознавания/голосового ввода.");
        }
        // Takes all remaining identities with the format tokens, so no later branch sees one.
        if (ugoosFormat) {
            return new DeviceProfile(
                    "ugoos_generic",
                    "UGOOS",
                    "auto",
                    1,
                    false,
                    false,
                    false,
                    "UGOOS: не назначаем через ADB автоматически. Сначала используем родной системный выбор голосового приложения.");
        }
        // The bare "g1" token matches anywhere in the identity, so this branch runs before the
        // broader checks below.
        if (containsAny(identity, "sdmc", "g1")) {
            return new DeviceProfile(
                    "sdmc_g1",
                    "SDMC G1",
                    "google",
                    3,
                    true,
                    false,
                    false,
                    "SDMC G1 стабильно распознавал голос через Google recognizer.");
        }
        // Needs a model or chip token and also a brand token; "rocktek" and "rt-g2" appear in both
        // lists, so either one passes alone.
        if (containsAny(identity, "rt-g2", "rocktek", "sei804rt", "yyj")
                && containsAny(identity, "sei robotics", "rocktek", "rt-g2")) {
            return new DeviceProfile(
                    "sei_rocktek_g2",
                    "SEI Robotics / RockTek G2",
                    "google",
                    3,
                    true,
                    false,
                    false,
                    "Проверенный профиль для G2/RT-G2: Google recognizer, назначение ассистента через ADB, спецвозможности выключены.");
        }
        // The second group uses delimiters around "k9" so that the token only matches as a
        // separate word in the identity.
        if (containsAny(identity, "kinhank", "ba003")
                || containsAny(identity, " k9 ", " k9/", " k9-")) {
            return new DeviceProfile(
                    "kinhank_k9_ba003",
                    "KINHANK K9 / BA003",
                    "katniss",
                    3,
                    false,
                    false,
                    false,
                    "KINHANK K9/BA003 может маскироваться под Google/redfin в fingerprint. По отчетам голос работает через Katniss/TVQuick, поэтому не назначаем ADB-ассистент и не включаем наш Accessibility-перехват.");
        }
        // Runs after the K9 branch because that device's fingerprint can contain "google" and
        // would otherwise land here.
        if (containsAny(identity, "google", "chromecast", "sabrina", "boreal")) {
            return new DeviceProfile(
                    "google_tv",
                    "Google TV",
                    "google",
                    3,
                    true,
                    false,
                    false,
                    "На Google TV не включаем спецвозможности автоматически, чтобы не ловить лишние системные окна после перезагрузки.");
        }
        // Chip-family fallback for anything not matched by model above.
        if (containsAny(identity, "amlogic", "s905", "s922", "a311d")) {
            return new DeviceProfile(
                    "amlogic_generic",
                    "Amlogic Android TV",
                    "google",
                    1,
                    true,
                    false,
                    false,
                    "Для Amlogic сначала назначаем ассистент и Google recognizer; перехват кнопки включаем только если кнопка не приходит.");
        }
        // "rk3" matches any identity containing that prefix, for example in a chip name.
        if (containsAny(identity, "rockchip", "rk3")) {
            return new DeviceProfile(
                    "rockchip_generic",
                    "Rockchip Android TV",
                    "google",
                    1,
                    true,
                    false,
                    false,
                    "Для Rockchip используем общий профиль с Google recognizer.");
        }
        // Reached when no branch matched; this id maps to family "generic" and number 1.
        return new DeviceProfile(
                "generic",
                "Generic Android TV",
                "google",
                1,
                true,
                false,
                false,
                "Общий профиль: назначить ассистент и использовать Google recognizer.");
    }

    /**
     * Returns false for a null context and for any missing package or runtime failure, so a caller
     * never sees an exception.
     */
    public static boolean isPackageInstalled(Context ctx, String packageName) {
        if (ctx == null) return false;
        try {
            // Flags 0 ask for basic package info only; a successful return is the only thing
            // tested.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return false;
        }
    }

    private static int parseSdkProperty(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Case-sensitive substring search that stops at the first hit; an empty token would always
     * match, and a null identity would throw.
     */
    public static boolean containsAny(String identity, String... values) {
        for (String value : values) {
            if (identity.contains(value)) return true;
        }
        return false;
    }

    /**
     * Only USB device and USB headset output types count; an HDMI or built-in speaker output is
     * ignored.
     */
    public static boolean hasUsbAudioOutput(AudioManager am) {
        AudioDeviceInfo[] outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo out : outputs) {
            if (out.getType() == AudioDeviceInfo.TYPE_USB_DEVICE
                    || out.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Boolean form of the first test in getCompatibilityWarning: true only on a USB voice profile
     * with a USB audio input and no USB audio output. The activity is only used as a Context, and
     * any exception gives false.
     */
    public static boolean hasUsbMicOnly(MainActivity activity) {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            DeviceProfile profile = detectProfile(activity);
            // Returns before listing devices when the profile is not one of the USB voice ids.
            if (!isUsbVoiceProfile(profile)) return false;
            for (AudioDeviceInfo input : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                // The output list is queried again for each matching input; the result does not
                // depend on the input.
                if (isUsbAudioInput(input) && !hasUsbAudioOutput(am)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Combines device type with name and address patterns; null gives false.
     */
    public static boolean isUsbAudioInput(AudioDeviceInfo input) {
        if (input == null) return false;
        // A wired headset or Bluetooth input gives false here regardless of its name.
        if (input.getType() != AudioDeviceInfo.TYPE_USB_DEVICE
                && input.getType() != AudioDeviceInfo.TYPE_USB_HEADSET) {
            return false;
        }
        // Both sides are lower-cased with Locale.ROOT so the patterns below can stay lower-case.
        String name = input.getProductName() == null
                ? "" : input.getProductName().toString().toLowerCase(Locale.ROOT);
        // getAddress exists only from API 28, so earlier releases use "" and only the name
        // patterns can match.
        String address = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && input.getAddress() != null
                ? input.getAddress().toLowerCase(Locale.ROOT)
                : "";
        // Example: a USB_DEVICE input named "USB-Audio - Dongle" becomes "usb-audio - dongle" and
        // matches the first pattern; a USB_HEADSET with an unrelated name and a different address
        // gives false.
        return name.contains("usb-audio")
                || name.contains("usb audio")
                || name.contains("usb composite")
                || address.contains("card=1;device=0");
    }

    /**
     * Exact id match against five ids; the profile must not be null.
     */
    public static boolean isUsbVoiceProfile(DeviceProfile profile) {
        return "nexon_x11_apk".equals(profile.profileId)
                || "nexon_x11_adb".equals(profile.profileId)
                || "x11".equals(profile.profileId)
                || "realtek_gx1".equals(profile.profileId)
                || "skyworth_gt1_rtd1325".equals(profile.profileId);
    }

    /**
     * Zero-pads the number to three digits: "realtek_gx1" gives 8 and "P008", while "generic" or
     * any unknown id gives 1 and "P001".
     */
    public static String getProfileCode(String profileId) {
        return String.format(Locale.US, "P%03d", getProfileNumber(profileId));
    }

    /**
     * Groups ids by exact value or prefix, in order, and the first match wins.
     */
    public static String getProfileFamily(String profileId) {
        // Null, empty and "generic" all map to "generic" before any prefix test runs.
        if (profileId == null || profileId.length() == 0 || "generic".equals(profileId)) {
            return "generic";
        }
        // "nexon_x11_adb" matches through the prefix; the Allwinner id is listed by name because
        // it does not start with "nexon".
        if (profileId.startsWith("nexon") || "x11".equals(profileId) || "allwinner_nexon_android12".equals(profileId)) {
            return "nexon";
        }
        // Covers every id beginning "ugoos" or "usearch", which takes in all search-app and format
        // branches except the SK2 one, whose id is "realtek_gx1".
        if (profileId.startsWith("ugoos") || profileId.startsWith("usearch")) {
            return "ugoos_usearch";
        }
        if (profileId.startsWith("xiaomi")) {
            return "xiaomi";
        }
        // The SK2 Android 14 profile also lands here because it shares the "realtek_gx1" id.
        if ("realtek_gx1".equals(profileId) || "skyworth_gt1_rtd1325".equals(profileId)) {
            return "realtek_rtd1325";
        }
        // Listed by exact id, so a new Amlogic-based profile has to be added here by name.
        if ("mecool_km6_android10_katniss".equals(profileId) || "amlogic_generic".equals(profileId) || "tanix_w2".equals(profileId) || "x4".equals(profileId)) {
            return "amlogic";
        }
        if ("sei_rocktek_g2".equals(profileId) || "google_tv".equals(profileId)) {
            return "google_tv";
        }
        if ("rockchip_generic".equals(profileId) || "kinhank_k9_ba003".equals(profileId)) {
            return "rockchip";
        }
        if ("openbox_as4k_android7_katniss".equals(profileId)) {
            return "legacy_android";
        }
        // Ids not listed, such as "tcl_android11_katniss", "kickpi_kp1_android14" and "sdmc_g1",
        // end up here.
        return "other";
    }

    /**
     * Each id detectProfile can return has its own number from 2 to 34, roughly in the order of
     * its branches; "generic", null and any unknown id all give 1.
     */
    public static int getProfileNumber(String profileId) {
        if ("nexon_x11_apk".equals(profileId)) return 2;
        if ("nexon_x11_adb".equals(profileId)) return 3;
        if ("x11".equals(profileId)) return 4;
        if ("openbox_as4k_android7_katniss".equals(profileId)) return 5;
        if ("tcl_android11_katniss".equals(profileId)) return 6;
        if ("skyworth_gt1_rtd1325".equals(profileId)) return 7;
        if ("realtek_gx1".equals(profileId)) return 8;
        if ("kickpi_kp1_android14".equals(profileId)) return 9;
        if ("xiaomi_mibox3_android9_katniss_no_accessibility".equals(profileId)) return 10;
        if ("xiaomi_mibox4_android9_google_accessibility".equals(profileId)) return 11;
        if ("xiaomi_mitv_android11_google_no_accessibility".equals(profileId)) return 12;
        if ("xiaomi_mitv_afmu0_android14_google".equals(profileId)) return 13;
        if ("xiaomi_android14_google".equals(profileId)) return 14;
        if ("xiaomi_mibox_generic_accessibility".equals(profileId)) return 15;
        if ("mecool_km6_android10_katniss".equals(profileId)) return 16;
        if ("ugoos_sk1_android11_usearch".equals(profileId)) return 17;
        if ("ugoos_am6_android9_usearch".equals(profileId)) return 18;
        if ("ugoos_usearch_vendor_voice".equals(profileId)) return 19;
        if ("ugoos_android14".equals(profileId)) return 20;
        if ("ugoos_port_android12_plus_usearch".equals(profileId)) return 21;
        if ("usearch_android14_system_voice".equals(profileId)) return 22;
        if ("usearch_installed_soft".equals(profileId)) return 23;
        if ("allwinner_nexon_android12".equals(profileId)) return 24;
        if ("x4".equals(profileId)) return 25;
        if ("tanix_w2".equals(profileId)) return 26;
        if ("ugoos_android11".equals(profileId)) return 27;
        if ("ugoos_generic".equals(profileId)) return 28;
        if ("sdmc_g1".equals(profileId)) return 29;
        if ("sei_rocktek_g2".equals(profileId)) return 30;
        if ("kinhank_k9_ba003".equals(profileId)) return 31;
        if ("google_tv".equals(profileId)) return 32;
        if ("amlogic_generic".equals(profileId)) return 33;
        if ("rockchip_generic".equals(profileId)) return 34;
        // The same fallback value as "generic", so codes alone cannot tell the two apart.
        return 1;
    }

    /**
     * Reads a system property through reflection on the hidden
     * android.os.SystemProperties.get(key, default), with "" as the default; a missing class, a
     * missing method, an access error or a null value all give "", never null.
     */
    public static String getSystemProperty(String key) {
        try {
            // The class is looked up on every call; detectProfile makes about fifteen such calls
            // each time it runs.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method get = systemProperties.getMethod("get", String.class, String.class);
            // The receiver is null because get is a static method.
            Object value = get.invoke(null, key, "");
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    public final boolean isXiaomiAndroid14Google() {
        return "xiaomi_mitv_afmu0_android14_google".equals(profileId)
                || "xiaomi_android14_google".equals(profileId);
    }

}
