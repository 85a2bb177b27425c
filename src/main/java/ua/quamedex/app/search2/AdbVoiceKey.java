package ua.quamedex.app.search2;

/** A captured remote key that starts voice input; scanCode is 0 when the device reports none. */
public final class AdbVoiceKey {
    public final int keyCode;
    public final int scanCode;

    public AdbVoiceKey(int keyCode, int scanCode) {
        this.keyCode = keyCode;
        this.scanCode = scanCode;
    }
}
