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
    /** The settings' choices in their order: automatic, Danish, English. */
    static final String[] TAGS = {"", "da", "en"};

    static String current(Context context) {
        return context.getSharedPreferences("cachedb", Context.MODE_PRIVATE).getString(KEY, "");
    }

    /** Stores the choice and applies it; the open screens are then recreated in that language. */
    static void set(Context context, String tag) {
        if (!java.util.List.of(TAGS).contains(tag)) throw AppError.argument(R.string.error_invalid_app_language);
        context.getSharedPreferences("cachedb", Context.MODE_PRIVATE).edit().putString(KEY, tag).commit();
        apply(context.getApplicationContext());
    }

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
     * Resources in the chosen language for texts not shown through an activity (the download
     * service's notifications). Made once per choice.
     */
    static final class BackgroundResources {
        private String tag;
        private Resources resources;

        Resources get(Context context, Resources base) {
            String chosen = current(context);
            if (chosen.isEmpty()) return base;
            if (!chosen.equals(tag)) {
                Configuration configuration = new Configuration(base.getConfiguration());
                configuration.setLocales(LocaleList.forLanguageTags(chosen));
                resources = context.createConfigurationContext(configuration).getResources();
                tag = chosen;
            }
            return resources;
        }
    }

    private AppLanguage() {
    }
}
