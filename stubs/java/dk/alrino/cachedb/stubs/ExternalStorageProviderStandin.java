// Stand-in for Android's external storage documents provider (authority com.android.externalstorage.documents):
// document ids "primary:<path>" below Environment.getExternalStorageDirectory(), as the folder pickers return them, and
// "1234-5678:<path>" of a removable volume (an SD card, SD_CARD), a folder of its own beside the primary one.
// Tests call register() and carry @Config(shadows = ShadowDocumentsProviderQuery.class).
package dk.alrino.cachedb.stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProviderStandin extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /** The SD card's volume id; StorageAccess hands out no files of it, so its databases open as verified copies. */
    public static final String SD_CARD = "1234-5678";
    /**
     * Both volumes always exist here, whatever storage is present, whereas the real provider
     * builds its roots from the storage volumes that are mounted.
     */
    private static final String[] VOLUMES = {"primary", SD_CARD};
    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    /**
     * Registers the provider for the running test (Robolectric forgets providers between tests). It must be exported
     * with MANAGE_DOCUMENTS, so Robolectric.setupContentProvider cannot be used.
     */
    public static ExternalStorageProviderStandin register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        return Robolectric.buildContentProvider(ExternalStorageProviderStandin.class).create(info).get();
    }

    /** A volume's root folder (like /storage/emulated/0 and /storage/1234-5678 on a phone); null for an unknown id. */
    public static File volume(String id) {
        File primary = Environment.getExternalStorageDirectory();
        // The SD card is a plain folder named by its id beside the primary directory, not a
        // separate mount as on a phone.
        return "primary".equals(id) ? primary : SD_CARD.equals(id) ? new File(primary.getParentFile(), SD_CARD) : null;
    }

    /** The document id of a file on a volume, e.g. "primary:maps/denmark.map" or "1234-5678:GSAK". */
    public static String documentId(File file) {
        String path = file.getAbsolutePath();
        for (String id : VOLUMES) {
            String base = volume(id).getAbsolutePath();
            if (path.equals(base) || path.startsWith(base + "/")) return id + ":" + (path.equals(base) ? "" : path.substring(base.length() + 1));
        }
        throw new IllegalArgumentException("not on a volume: " + file);
    }

    @Override
    public boolean onCreate() {
        // Does nothing and reports success; the real provider loads its storage volumes when it is
        // created.
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        for (String id : VOLUMES) c.newRow().add(Root.COLUMN_ROOT_ID, id)
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD | Root.FLAG_LOCAL_ONLY)
                .add(Root.COLUMN_TITLE, id.equals(SD_CARD) ? "SD card" : "Internal storage")
                .add(Root.COLUMN_DOCUMENT_ID, id + ":");
        return c;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        row(c, file(documentId));
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) for (File child : children) row(c, child);
        return c;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /** Like the real provider, a taken name gets " (1)", " (2)" ... before its extension. */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File parent = file(parentDocumentId);
        boolean dir = Document.MIME_TYPE_DIR.equals(mimeType);
        int dot = displayName.lastIndexOf('.');
        String stem = dir || dot <= 0 ? displayName : displayName.substring(0, dot), ext = displayName.substring(stem.length());
        File file = new File(parent, displayName);
        for (int n = 1; file.exists(); n++) file = new File(parent, stem + " (" + n + ")" + ext);
        try {
            if (dir ? !file.mkdir() : !file.createNewFile()) throw new FileNotFoundException("cannot create " + file);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return documentId(file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!delete(file(documentId))) throw new FileNotFoundException("cannot delete " + documentId);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File from = file(documentId), to = new File(from.getParentFile(), displayName);
        if (to.exists() || !from.renameTo(to)) throw new FileNotFoundException("cannot rename " + documentId + " to " + displayName);
        return documentId(to);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            String parent = file(parentDocumentId).getCanonicalPath(), child = file(documentId).getCanonicalPath();
            return child.startsWith(parent.endsWith("/") ? parent : parent + "/");
        } catch (IOException e) {
            return false;
        }
    }

    private static File file(String documentId) throws FileNotFoundException {
        int colon = documentId == null ? -1 : documentId.indexOf(':');
        File root = colon < 0 ? null : volume(documentId.substring(0, colon));
        if (root == null) throw new FileNotFoundException("unknown document " + documentId);
        File file = new File(root, documentId.substring(colon + 1));
        if (!file.exists()) throw new FileNotFoundException("missing document " + documentId);
        return file;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        return file.delete();
    }

    private static void row(MatrixCursor c, File file) {
        boolean dir = file.isDirectory();
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = dir ? Document.MIME_TYPE_DIR : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Flags are set without checking whether the file can be written, unlike the real
        // provider, which offers write, create, delete and rename only for writable files.
        int flags = dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, type != null ? type : "application/octet-stream")
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_SIZE, dir ? null : file.length())
                .add(Document.COLUMN_FLAGS, flags | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME);
    }
}
