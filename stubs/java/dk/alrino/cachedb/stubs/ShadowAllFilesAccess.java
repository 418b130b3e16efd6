// Stand-in for the phone's "all files access" setting: Robolectric's Environment has no storage volumes, so
// Environment.isExternalStorageManager() fails there; this answers with the setting instead (off until granted).
package dk.alrino.cachedb.stubs;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class ShadowAllFilesAccess extends ShadowEnvironment {
    public static boolean granted;

    @Implementation
    protected static boolean isExternalStorageManager() {
        return granted;
    }
}
