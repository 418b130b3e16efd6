/*
 * Finds which .map files in the chosen map folder cover a coordinate, and adds a file to the
 * selected map set. When a country is wanted, each candidate is first filtered by
 * MapMetadata.belongsTo. It is then opened with mapsforge to test its bounding box. Results are
 * sorted by URI string, so their order is stable. matchingLocal first reads the folder as a plain
 * directory when all-files access allows it, and otherwise falls back to the document-tree
 * listing.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.reader.MapFile;

final class MapCoverage {
    private MapCoverage() {}
    static boolean contains(Context c, Uri uri, double lat, double lon) {
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            // MapFile needs a FileInputStream, so a URI served through any other stream type
            // counts as not covering; any open or parse error also gives false.
            if (!(in instanceof FileInputStream s)) return false;
            MapFile map = new MapFile(s);
            // Only the file's bounding box is tested, not whether map data exists at that exact
            // point.
            try { return map.boundingBox().contains(new LatLong(lat, lon)); } finally { map.close(); }
        } catch (Exception e) { return false; }
    }
    static List<Uri> availableAt(Context c, double lat, double lon) { return availableAt(c, lat, lon, null, null); }
    static List<Uri> matchingLocal(Context c, double lat, double lon, String country, String region) {
        List<Uri> out = new ArrayList<>(); Uri tree = MapSelection.root(c); File directory = localDirectory(tree);
        if (directory != null) { File[] files = directory.listFiles((d,n) -> n.toLowerCase(Locale.ROOT).endsWith(".map")); if (files != null) {
                // Rebuilds a tree document URI from the tree's document id plus the file name, so
                // both branches return the same kind of URI.
                for (File file : files) { Uri u = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree) + "/" + file.getName());
                    if (MapMetadata.belongsTo(c, u, file.getName(), country, region) && contains(c, u, lat, lon)) out.add(u); }
                // Returning here skips the slower DocumentFile listing whenever the direct
                // directory could be listed.
                out.sort(Comparator.comparing(Uri::toString)); return out; } }
        DocumentFile root = tree == null ? null : DocumentFile.fromTreeUri(c, tree); if (root == null || !root.canRead()) return out;
        for (DocumentFile d : root.listFiles()) if (d.isFile() && d.getName() != null && d.getName().toLowerCase(Locale.ROOT).endsWith(".map")) { Uri u = d.getUri(); if (MapMetadata.belongsTo(c, u, d.getName(), country, region) && contains(c, u, lat, lon)) out.add(u); }
        out.sort(Comparator.comparing(Uri::toString)); return out;
    }
    private static File localDirectory(Uri tree) {
        // Without all-files access the File API can't list the folder, so null sends the caller to
        // the document listing.
        try { if (tree == null || !Environment.isExternalStorageManager()) return null; String id = DocumentsContract.getTreeDocumentId(tree);
            // Only primary external-storage tree ids, of the form primary:relative/path, can be
            // mapped to a File.
            if (!"com.android.externalstorage.documents".equals(tree.getAuthority()) || !id.startsWith("primary:")) return null;
            File base = Environment.getExternalStorageDirectory().getCanonicalFile(), dir = new File(base, id.substring("primary:".length())).getCanonicalFile();
            // Canonical paths resolve .. and links, so a directory that ends up outside external
            // storage is rejected; LinkageError is caught too, so a missing platform call also
            // yields null.
            return dir.toPath().startsWith(base.toPath()) && dir.isDirectory() ? dir : null;
        } catch (Exception | LinkageError e) { return null; }
    }
    static List<Uri> availableAt(Context c, double lat, double lon, String country, String region) {
        List<Uri> out = new ArrayList<>(); Uri tree = MapSelection.root(c); DocumentFile root = tree == null ? null : DocumentFile.fromTreeUri(c, tree);
        if (root == null || !root.canRead()) return out;
        // A null country skips the metadata filter; this is how the three-argument overload lists
        // every covering map.
        for (DocumentFile d : root.listFiles()) if (d.isFile() && d.getName() != null && d.getName().toLowerCase(Locale.ROOT).endsWith(".map") && (country == null || MapMetadata.belongsTo(c, d.getUri(), country, region)) && contains(c, d.getUri(), lat, lon)) out.add(d.getUri());
        out.sort(Comparator.comparing(Uri::toString)); return out;
    }
    /**
     * Adds uri to the current selection in a fresh set, so duplicates collapse, and removes the
     * map_uri key in the same edit.
     */
    static void activate(Context c, Uri uri) { Set<String> all = new HashSet<>(); for (Uri u : MapSelection.selected(c)) all.add(u.toString()); all.add(uri.toString()); c.getSharedPreferences(MapSelection.PREFS, Context.MODE_PRIVATE).edit().putStringSet(MapSelection.MAP_URIS, all).remove("map_uri").apply(); }
}
