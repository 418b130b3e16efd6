// Robolectric test shadow for android.provider.DocumentsProvider: ShadowContentResolver calls the provider's old
// 5-argument query, which DocumentsProvider rejects; a phone's ContentResolver passes a Bundle instead, as done here.
// Activate with @Config(shadows = ShadowDocumentsProviderQuery.class) (STANDIN-NOTES §3 pitfall 1).
package dk.alrino.cachedb.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProviderQuery {
    @RealObject private DocumentsProvider real;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CancellationSignal cancellationSignal) {
        return real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), cancellationSignal);
    }
}
