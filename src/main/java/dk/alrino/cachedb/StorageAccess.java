package dk.alrino.cachedb;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Maps a document picked through the storage access framework to a plain file, so SQLite can
 * open it in place.
 */
final class StorageAccess {

    /**
     * The File for a document on the primary external storage volume (document id
     * "primary:&lt;path&gt;") when the app may read it directly: with all-files access or when the
     * file is readable anyway. Null otherwise; the caller then works on a copy.
     */
    static File primaryFile(Context context, DocumentFile document) {
        Uri uri = document.getUri();
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority())) return null;
        String id = DocumentsContract.getDocumentId(uri);
        if (!id.startsWith("primary:")) return null;
        File file = new File(Environment.getExternalStorageDirectory(), id.substring("primary:".length()));
        return Environment.isExternalStorageManager() || file.canRead() ? file : null;
    }

    private StorageAccess() {
    }
}
