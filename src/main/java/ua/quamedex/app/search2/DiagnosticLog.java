package ua.quamedex.app.search2;

/**
 * Labels the diagnostics log and stored settings use, and text helpers for log lines and request bodies.
 */
public final class DiagnosticLog {
    /** Auth v2 key backends: 1 = AndroidKeyStore key, 2 = software key wrapped by a keystore AES key. */
    public static final int[] BACKENDS = {1, 2};

    private DiagnosticLog() {
    }

    /** Stored as the backend marker, so a label never changes. */
    public static String backendLabel(int backend) {
        switch (backend) {
            case 1: return "android_keystore";
            case 2: return "wrapped";
            default: return "unknown_" + backend;
        }
    }

    /** Appends a, then b, and returns the builder's whole text. */
    public static String concat(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
