/*
 * Manages which .map documents the app uses. The chosen URIs live as a string set in the shared
 * cachedb preferences, and the candidates are the .map entries directly inside the root tree
 * folder. selected intersects the saved set with files that still exist, while saved returns it
 * unfiltered, both sorted by URI text. show lists the candidates in a multi-choice dialog labelled
 * through displayName and MapMetadata, then writes the ticked set on save and passes it to the
 * callback. When the folder has no maps, it offers the download screen instead.
 */
package dk.alrino.cachedb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class MapSelection {
    static final String PREFS = "cachedb";
    static final String MAP_URIS = "map_uris";
    static final String MAP_ROOT_URI = "map_root_uri";

    interface Callback {
        void selected(List<Uri> maps);
    }

    // Falls back to the general root folder when no map folder was chosen.
    static Uri root(Context context) {
        String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(MAP_ROOT_URI, null);
        if (value == null)
            value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("root_uri", null);
        return value != null ? Uri.parse(value) : null;
    }

    static List<Uri> selected(Context context) {
        Set<String> values = savedUris(context);
        Set<String> existing = new HashSet<>();
        Uri rootUri = root(context);
        DocumentFile root = rootUri == null ? null : DocumentFile.fromTreeUri(context, rootUri);
        // Only .map files directly in the root folder count, matched case-insensitively;
        // subfolders are not searched.
        if (root != null && root.canRead())
            for (DocumentFile file : root.listFiles())
                if (file.isFile() && file.getName() != null
                        && file.getName().toLowerCase(Locale.ROOT).endsWith(".map"))
                    existing.add(file.getUri().toString());
        // Saved URIs whose file is gone or lies outside the current root are dropped, and the rest
        // are sorted by URI text.
        return values.stream().filter(existing::contains).sorted().map(Uri::parse).toList();
    }

    static List<Uri> saved(Context context) {
        return savedUris(context).stream().sorted().map(Uri::parse).toList();
    }

    // Reads the saved selection, migrating the older single-map setting.
    private static Set<String> savedUris(Context context) {
        Set<String> values = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(MAP_URIS, Set.of());
        // An empty set falls back to the legacy map_uri string, which every write below removes so
        // it cannot come back.
        if (values.isEmpty()) {
            String old = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("map_uri", null);
            if (old != null) values = Set.of(old);
        }
        return values;
    }

    static boolean replaceSelected(Context context, Uri before, Uri after) {
        if (before == null || after == null) return false;
        // Copied first because the set returned by getStringSet must not be modified.
        Set<String> values = new HashSet<>(savedUris(context));
        // Returns false when before was not selected, leaving the preferences untouched.
        if (!values.remove(before.toString())) return false;
        values.add(after.toString());
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet(MAP_URIS, values).remove("map_uri").apply();
        return true;
    }

    static int availableCount(Context context) {
        Uri root = root(context);
        DocumentFile directory = root == null ? null : DocumentFile.fromTreeUri(context, root);
        // No root, a missing folder or one without read access all give 0.
        if (directory == null || !directory.canRead()) return 0;
        int count = 0;
        for (DocumentFile file : directory.listFiles())
            if (file.isFile() && file.getName() != null && file.getName().toLowerCase(Locale.ROOT).endsWith(".map"))
                count++;
        return count;
    }

    static void show(Activity activity, Callback callback) {
        show(activity, null, callback);
    }

    static void show(Activity activity, String countryName, Callback callback) {
        Uri root = root(activity);
        DocumentFile directory = root == null ? null : DocumentFile.fromTreeUri(activity, root);
        List<DocumentFile> files = new ArrayList<>();
        if (directory != null && directory.canRead())
            for (DocumentFile file : directory.listFiles())
                if (file.isFile() && file.getName() != null && file.getName().toLowerCase(Locale.ROOT).endsWith(".map"))
                    files.add(file);
        // Sorted by lower-case name so the dialog order ignores letter case; names are non-null
        // after the filter above.
        files.sort(Comparator.comparing(file -> file.getName().toLowerCase(Locale.ROOT)));
        if (files.isEmpty()) {
            new AppDialogBuilder(activity)
                    .setTitle(R.string.choose_map)
                    .setMessage(activity.getString(R.string.no_map_files_download_question))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.download_map, (dialog, which) -> openDownloadBrowser(activity, countryName))
                    .show();
            return;
        }

        Set<String> saved = new HashSet<>();
        // Ticks are seeded from selected, so saved maps no longer in the folder are not shown and
        // are dropped on save.
        for (Uri uri : selected(activity)) saved.add(uri.toString());
        String[] names = files.stream().map(file -> displayName(activity, file)).toArray(String[]::new);
        boolean[] selected = new boolean[files.size()];
        for (int i = 0; i < files.size(); i++)
            selected[i] = saved.contains(files.get(i).getUri().toString());
        new AppDialogBuilder(activity)
                .setTitle(R.string.choose_map)
                .setMultiChoiceItems(names, selected, (dialog, which, checked) -> selected[which] = checked)
                .setNeutralButton(R.string.download_new_map, (dialog, which) -> openDownloadBrowser(activity, countryName))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    Set<String> choices = new HashSet<>();
                    for (int i = 0; i < files.size(); i++)
                        if (selected[i]) choices.add(files.get(i).getUri().toString());
                    // Saving with nothing ticked stores an empty set, and because map_uri is
                    // removed no legacy map is restored.
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putStringSet(MAP_URIS, choices).remove("map_uri").apply();
                    if (callback != null)
                        callback.selected(choices.stream().sorted().map(Uri::parse).toList());
                })
                .show();
    }

    private static void openDownloadBrowser(Activity activity, String countryName) {
        Intent download = new Intent(activity, MapDownloadActivity.class);
        if (countryName != null && !countryName.isBlank())
            download.putExtra("suggestCountry", countryName);
        activity.startActivity(download);
    }

    static String displayName(Context context, DocumentFile file) {
        MapMetadata.Info metadata = MapMetadata.read(context, file.getUri());
        String country = metadata.country();
        String region = metadata.region();
        if (country == null || country.isBlank()) {
            String fileName = file.getName();
            if (fileName == null) return context.getString(R.string.unknown_map);
            // The .map suffix is stripped, the name goes through CountryMapNames.displayName, and
            // dashes and underscores become spaces.
            String raw = CountryMapNames.displayName(context, fileName.replaceFirst("(?i)\\.map$", "")).replace('-', ' ').replace('_', ' ');
            if (raw.isEmpty()) return context.getString(R.string.unknown_map);
            // Only the first character is upper-cased; the rest keeps its case.
            return raw.substring(0, 1).toUpperCase(Locale.ROOT) + raw.substring(1);
        }
        country = CountryMapNames.displayName(context, country);
        if (region != null && !region.isBlank()) {
            // A region such as north-holland becomes North holland and is joined with the country
            // through the map_region_country string.
            region = region.replace('-', ' ').replace('_', ' ');
            region = region.substring(0, 1).toUpperCase(Locale.ROOT) + region.substring(1);
            return context.getString(R.string.map_region_country, region, country);
        }
        return country;
    }

    private MapSelection(){}
}
