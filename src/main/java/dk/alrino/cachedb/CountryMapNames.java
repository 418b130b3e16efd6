/*
 * Matches country names against map filenames and turns map filenames into display names in the
 * device language. Every comparison goes through normalize, which drops a .map suffix, case,
 * accents and punctuation, so "Czech Republic", "czech-republic.map" and "czechrepublic" compare
 * equal. Region and legacy map names come from string resources, and other names are resolved
 * through the ISO country list by two- or three-letter code or by English or Danish name. Alias
 * sets are cached per normalized country in a concurrent map shared by all callers.
 */
package dk.alrino.cachedb;

import android.content.Context;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Maps localized country names and map files to map filenames. */
final class CountryMapNames {
	private static final Locale DANISH = Locale.forLanguageTag("da");
	/**
	 * Thread-safe cache of immutable alias sets; entries are only added, never removed.
	 */
	private static final Map<String, Set<String>> ALIAS_CACHE = new ConcurrentHashMap<>();
	/**
	 * Keys are normalized names without .map; they are checked before the ISO country loop.
	 */
	private static final Map<String, Integer> MAP_NAME_RESOURCES = Map.ofEntries(
			Map.entry("africa", R.string.map_name_africa),
			Map.entry("asia", R.string.map_name_asia),
			Map.entry("australiaoceania", R.string.map_name_australiaoceania),
			Map.entry("centralamerica", R.string.map_name_centralamerica),
			Map.entry("europe", R.string.map_name_europe),
			Map.entry("northamerica", R.string.map_name_northamerica),
			Map.entry("southamerica", R.string.map_name_southamerica),
			Map.entry("greatbritain", R.string.map_name_greatbritain),
			Map.entry("irelandandnorthernireland", R.string.map_name_irelandandnorthernireland),
			Map.entry("czechrepublic", R.string.map_name_czechrepublic),
			Map.entry("macedonia", R.string.map_name_macedonia),
			Map.entry("bosniaherzegovina", R.string.map_name_bosniaherzegovina));
	static String displayName(Context context, String filename) {
		if (filename == null || filename.isBlank()) return filename;
		// The suffix check ignores case, but a matched suffix is re-appended in lower case, so
		// "Denmark.MAP" comes back ending in ".map".
		boolean extension = filename.toLowerCase(Locale.ROOT).endsWith(".map");
		String base = extension ? filename.substring(0, filename.length() - 4) : filename;
		String key = normalize(base);
		Integer specialized = MAP_NAME_RESOURCES.get(key);
		if (specialized != null)
			return context.getString(specialized) + (extension ? ".map" : "");
		for (String code : Locale.getISOCountries()) {
			Locale locale = new Locale("", code);
			if (key.equals(normalize(code)) || key.equals(normalize(locale.getISO3Country()))
					|| key.equals(normalize(locale.getDisplayCountry(Locale.ENGLISH)))
					|| key.equals(normalize(locale.getDisplayCountry(DANISH)))) {
				// The name is shown in the first locale of the app's current configuration,
				// whichever language was used to match it.
				return locale.getDisplayCountry(context.getResources().getConfiguration().getLocales().get(0))
						+ (extension ? ".map" : "");
			}
		}
		// Unrecognized names are returned exactly as given, including the original suffix case.
		return filename;
	}
	static Set<String> aliases(String country) {
		// Building aliases walks every ISO country, so cache them per normalized country name.
		String key = normalize(country);
		// A name that normalizes to empty, such as null or punctuation only, yields an empty set
		// and is not cached.
		return key.isEmpty() ? Set.of() : ALIAS_CACHE.computeIfAbsent(key, CountryMapNames::buildAliases);
	}
	private static Set<String> buildAliases(String key) {
		Set<String> aliases = new HashSet<>();
		aliases.add(key);
		for (String code : Locale.getISOCountries()) {
			Locale locale = new Locale("", code);
			if (key.equals(normalize(code)) || key.equals(normalize(locale.getISO3Country()))
					|| key.equals(normalize(locale.getDisplayCountry(Locale.ENGLISH)))
					|| key.equals(normalize(locale.getDisplayCountry(DANISH)))) {
				// Only the English display name is added, so Danish input "Tyskland" yields the
				// aliases "tyskland" and "germany".
				aliases.add(normalize(locale.getDisplayCountry(Locale.ENGLISH)));
			}
		}
		// Legacy map spellings are added when an English name matches, so "czechia" also matches
		// "czechrepublic.map".
		if (aliases.contains("czechia")) aliases.add("czechrepublic");
		if (aliases.contains("northmacedonia")) aliases.add("macedonia");
		if (aliases.contains("bosniaandherzegovina")) aliases.add("bosniaherzegovina");
		if (aliases.contains("unitedkingdom")) aliases.add("greatbritain");
		if (aliases.contains("ireland")) aliases.add("irelandandnorthernireland");
		return Set.copyOf(aliases);
	}
	static boolean matches(String country, String filename) {
		return matchesAliases(aliases(country), filename);
	}
	static boolean matchesAliases(Set<String> aliases, String filename) {
		return aliases.contains(normalize(filename));
	}
	private static String normalize(String value) {
		if (value == null) return "";
		// The suffix is removed before punctuation is stripped; otherwise the dot would go and
		// "map" would stay in the key.
		value = value.toLowerCase(Locale.ROOT).replaceFirst("\\.map$", "");
		// NFD splits accented letters into a base letter plus combining marks, which are removed,
		// so "é" becomes "e"; a letter such as "ø" has no decomposition and is dropped by the next
		// line.
		value = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		return value.replaceAll("[^a-z0-9]", "");
	}
	private CountryMapNames() {}
}
