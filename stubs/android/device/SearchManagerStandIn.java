// Stands in for the TV's search service (SearchManagerService; Robolectric's SearchManager knows no searchable app): getSearchableInfo answers what the installed stand-in apps declare. Registered in src/test/resources/robolectric.properties (shadows=).
package device;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

@Implements(SearchManager.class)
public class SearchManagerStandIn extends ShadowSearchManager {
    /** The searchable of each installed app's search activity; DeviceApplication empties it before each app start. */
    public static final Map<ComponentName, SearchableInfo> searchables = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        return component == null ? null : searchables.get(component);
    }
}
