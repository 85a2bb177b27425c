package ua.quamedex.app.search2;

/** How an AI request's results are shown (J6, issue 6). */
public final class AiMode {
}
