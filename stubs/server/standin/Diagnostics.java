// Stands in for the vendor's diagnostics service: report upload and usage events.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Map;

import standin.StandInServer.Exchange;
import standin.StandInServer.Reply;

public final class Diagnostics {
    private static final int MAX_EVENTS = 200;
    private static final Deque<Object> EVENTS = new ArrayDeque<>();

    static {
        StandInServer.onReset(Diagnostics::clear);
    }

    private Diagnostics() {}

    /** POST of a JSON object is accepted; the server keeps it as the route's last body (/_control/last). */
    static Reply report(Exchange ex) {
        return "POST".equals(ex.method()) && Json.object(ex.text()) != null ? ok() : invalid();
    }

    /** POST of a JSON object: appended to the bounded event list; GET lists them as {"events":[...]}. */
    static Reply usage(Exchange ex) {
        if ("GET".equals(ex.method())) {
            synchronized (EVENTS) {
                return Reply.json(200, Json.obj("events", new ArrayList<>(EVENTS)));
            }
        }
        Map<String, Object> m = "POST".equals(ex.method()) ? Json.object(ex.text()) : null;
        if (m == null) return invalid();
        synchronized (EVENTS) {
            EVENTS.addLast(m);
            while (EVENTS.size() > MAX_EVENTS) EVENTS.removeFirst();
        }
        return ok();
    }

    private static void clear() {
        synchronized (EVENTS) { EVENTS.clear(); }
    }

    private static Reply ok() { return Reply.json(200, Json.obj("ok", true)); }

    private static Reply invalid() { return Reply.json(400, Json.obj("ok", false, "error", "invalid json")); }
}
