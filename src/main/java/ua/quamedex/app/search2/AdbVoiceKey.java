package ua.quamedex.app.search2;

/** A captured remote voice key (ClickDispatcher 2); its members come with the voice-key job (J10). */
public final class AdbVoiceKey {
}
