// The README's start command: runs the app under Robolectric (its host) as a new user would start it, with the
// stand-ins of stubs/, and writes a PNG of the screen. Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package dk.alrino.cachedb.stubs;

import dk.alrino.cachedb.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProviderQuery.class, ShadowAllFilesAccess.class}, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        File maps = new File("target/standin-maps");
        MapServerStandin.populate(maps);
        MapServerStandin server = MapServerStandin.start(maps);
        try {
            AppHost.prepare();
            ActivityController<MainActivity> app = AppHost.firstStart();
            // The phone's GPS gives its first fix once the list shows: Robolectric hands a location only to the
            // listeners already registered, and the app registers during its start.
            AppHost.locate(55.6761, 12.5683);
            System.out.println("App screen: " + AppHost.screenshot(app.get(), "start"));
        } finally {
            server.stop();
        }
    }
}
