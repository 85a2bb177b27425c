// Stands in for the device's process start (robolectric.properties: application=device.DeviceApplication): the framework installs the AndroidKeyStore provider, the system TV provider is there and the search service knows only the apps installed later, before the app runs.
package device;

import android.app.Application;

public final class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.install();
        TvProviderStandIn.install();
        SearchManagerStandIn.searchables.clear();
        super.onCreate();
    }
}
