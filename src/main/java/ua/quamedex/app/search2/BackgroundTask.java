package ua.quamedex.app.search2;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Work run on its own thread, selected by kind. Kind 8 (TzDiagnosticsUtil.recordUsage) sends one
 * usage event, {"action": first, "data": second}, to the usage endpoint; a failed send is dropped,
 * since the caller has already stamped the throttle window.
 */
public final class BackgroundTask implements Runnable {
    private static final String USAGE_ENDPOINT = "https://brightwave.example/tzsearch/usage.php";

    public final Object owner;
    public final Object first;
    public final Object second;
    public final int kind;

    public BackgroundTask(Object owner, Object first, Object second, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8:
                sendUsage();
                break;
            default:
                // J4 placeholder: kind 9 (WatchAvailabilityClient's store) joins with issue 5.
                break;
        }
    }

    private void sendUsage() {
        try {
            JSONObject event = new JSONObject();
            event.put("action", first);
            event.put("data", second == null ? new JSONObject() : second);
            byte[] payload = event.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(USAGE_ENDPOINT).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception ignored) {
        }
    }
}
