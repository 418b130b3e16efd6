package dk.alrino.cachedb;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

/**
 * The app language chosen in the settings: prefs "cachedb", key "app_language", "" for the
 * system language, or a language tag ("da", "en").
 */
final class AppLanguage {

    private static final String KEY = "app_language";

    /**
     * AppCompat shows the activities in the chosen language. The application's own resources,
     * which serve text outside activities, are set too; a system configuration change resets
     * them, which is why CacheDbApplication calls this again from onConfigurationChanged.
     */
    static void apply(Context context) {
        String tag = context.getSharedPreferences("cachedb", Context.MODE_PRIVATE).getString(KEY, "");
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag));
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocales(tag.isEmpty()
                ? Resources.getSystem().getConfiguration().getLocales()
                : LocaleList.forLanguageTags(tag));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Held by CacheDbApplication and MapDownloadService for resources in the chosen language
     * outside activities; nothing reads it yet.
     */
    static final class BackgroundResources {
    }

    private AppLanguage() {
    }
}
