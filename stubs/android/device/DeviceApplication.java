// Stands in for the device's process start (robolectric.properties: application=device.DeviceApplication): the framework installs the AndroidKeyStore provider before the app runs.
package device;

import android.app.Application;

public final class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.install();
        super.onCreate();
    }
}
