package ua.quamedex.app.search2;

/**
 * Back-off of the session enrolment (ServerSession.backoff): no attempt before blockedUntil
 * (SystemClock.elapsedRealtime ms); a pending approval or keystore failure blocks for retryDelayMs.
 */
public final class AuthBackoff {
    public long blockedUntil;
    public long retryDelayMs = 60_000L;
}
