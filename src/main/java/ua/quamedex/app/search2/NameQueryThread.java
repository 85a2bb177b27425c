/*
 * Runs one name lookup on its own thread and leaves either the result array or an
 * UnknownHostException in public fields for the starter to read. It reports completion through the
 * shared tracker by decrementing pendingCount and waking one waiter.
 */
package ua.quamedex.app.search2;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NameQueryThread extends Thread {
    public NameQueryThread(ParamSet tracker, String host, int nameType, InetAddress address, SmbClient resolver) {
        super(DiagnosticLog.concat("JCIFS-QueryThread: ", host));
        this.tracker = tracker;
        this.host = host;
        this.nameType = nameType;
        this.address = address;
        this.resolver = resolver;
    }

    public UnknownHostException failure;
    public final String host;
    public final InetAddress address;
    public final int nameType;
    public TvSearchMarker[] results = null;
    public final SmbClient resolver;
    public final ParamSet tracker;

    @Override
    public final void run() {
        try {
            try {
                this.results = resolver.engine.lookupAll(this.host, this.nameType, this.address);
            } catch (UnknownHostException uhe) {
                this.failure = uhe;
            } catch (Exception ex) {
                // Any other exception is wrapped, so callers only need to check one failure type.
                this.failure = new UnknownHostException(ex.getMessage());
            }
        } finally {
            // The decrement runs in finally under the tracker's lock, so a waiter counting down
            // pendingCount is woken even when the lookup throws.
            synchronized (this.tracker) {
                this.tracker.pendingCount--;
                this.tracker.notify();
            }
        }
    }
}
