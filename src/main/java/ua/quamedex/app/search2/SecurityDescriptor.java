/*
 * Acts as a setup callback whose only working hook is onDone; status and failure messages are
 * dropped. onDone posts a PostTask with code 1 for the stored listener to the main handler of that
 * listener's activity.
 */
package ua.quamedex.app.search2;

import ua.quamedex.app.MainActivity;

// One class serving several roles; the meaning of data depends on type.
public final class SecurityDescriptor implements SetupCallback {
    public final int type;
    public Object data;

    public SecurityDescriptor(int type) {
        this.type = type;
    }

    public SecurityDescriptor(KeyCaptureListener listener) {
        this.type = 0;
        this.data = listener;
    }

    @Override
    public void onStatus(String output) {
    }

    @Override
    public void onDone() {
        // This needs data to hold a KeyCaptureListener, as the listener constructor sets it, or
        // the cast or the field access throws.
        KeyCaptureListener listener = (KeyCaptureListener) this.data;
        MainActivity.getMainHandler(listener.activity).post(new PostTask(listener, 1));
    }

    @Override
    public void onFailure(String error) {
    }
}
