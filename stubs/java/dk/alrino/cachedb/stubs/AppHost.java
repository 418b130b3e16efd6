// The app's host under Robolectric: what the phone and its user give the app at its start. It lays the sample GSAK
// database into the external storage that the documents provider stand-in serves, starts MainActivity, answers its
// folder picker with that folder, chooses the database and waits until the list shows; it also writes screenshots.
package dk.alrino.cachedb.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import dk.alrino.cachedb.MainActivity;
import dk.alrino.cachedb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public final class AppHost {
    /** The folder the user picks: it holds Sample/sqlite.db3. */
    public static final String FOLDER = "GSAK";

    /** The sample database at external storage GSAK/Sample/sqlite.db3, the provider registered, location granted. */
    public static File prepare() throws IOException {
        ExternalStorageProviderStandin.register();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return SampleDatabase.create(new File(Environment.getExternalStorageDirectory(), FOLDER), "Sample");
    }

    /** Places the phone at a position (Copenhagen's town hall square by default in the start). */
    public static void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** First start as a new user with the sample database's folder GSAK of the phone's storage. */
    public static ActivityController<MainActivity> firstStart() {
        return firstStart(new File(Environment.getExternalStorageDirectory(), FOLDER));
    }

    /**
     * First start as a new user: grant access to the folder (on a volume of the provider stand-in), choose its first
     * database, wait for the list. Notices (news, reminders) that come up meanwhile stay on top; {@link #dialog} finds
     * the asked-for dialog beneath them.
     */
    public static ActivityController<MainActivity> firstStart(File folder) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        dialog(activity.getString(R.string.grant_access)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerFolderPicker(activity, DocumentsContract.buildTreeDocumentUri(ExternalStorageProviderStandin.AUTHORITY,
                ExternalStorageProviderStandin.documentId(folder)));
        chooseItem(dialog(null), 0);
        idle(() -> listCount(activity) > 0);
        return controller;
    }

    /** Answers the OPEN_DOCUMENT_TREE request that the activity started with the given tree, with a persistable grant. */
    public static void answerFolderPicker(Activity activity, Uri tree) {
        ShadowActivity shadow = shadowOf(activity);
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.intent.getAction())) continue;
            shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
            idle();
            return;
        }
        throw new IllegalStateException("no folder picker was opened");
    }

    /**
     * Waits for a showing dialog whose positive button reads positive, or (positive null) one that shows a list, and
     * returns it.
     */
    public static AlertDialog dialog(String positive) {
        AlertDialog[] found = new AlertDialog[1];
        idle(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (!(shown instanceof AlertDialog alert) || !alert.isShowing()) continue;
                boolean match = positive == null ? alert.getListView() != null && alert.getListView().getCount() > 0
                        : alert.getButton(DialogInterface.BUTTON_POSITIVE) != null
                        && positive.contentEquals(alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
                if (match) found[0] = alert;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps a row of the dialog's list. */
    public static void chooseItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    public static int listCount(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.cacheList);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Runs the main looper until the condition holds; background work of the app runs meanwhile (20 s at most). */
    public static void idle(BooleanSupplier until) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (until.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into a PNG (native graphics) and returns the file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return file;
    }

    private AppHost() {}
}
