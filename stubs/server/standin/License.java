// Stands in for the vendor's licence server (license.php): it refuses every pro code.
package standin;

import java.util.Map;

import standin.StandInServer.Exchange;
import standin.StandInServer.Reply;

public final class License {
    private License() {}

    /** POST JSON {code, deviceId, appVersion, appVersionCode}: 403 {ok:false, error} for any code, 400 without one. */
    static Reply activate(Exchange ex) {
        Map<String, Object> in = Json.object(ex.text());
        if (in == null || String.valueOf(in.getOrDefault("code", "")).isBlank())
            return Reply.json(400, Json.obj("ok", false, "error", "code required"));
        return Reply.json(403, Json.obj("ok", false, "error", "code not accepted"));
    }
}
