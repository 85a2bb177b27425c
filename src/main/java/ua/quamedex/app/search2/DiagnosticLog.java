package ua.quamedex.app.search2;

/** Text helpers for log lines and request bodies. */
public final class DiagnosticLog {
    private DiagnosticLog() {
    }

    /** Appends a, then b, and returns the builder's whole text. */
    public static String concat(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
