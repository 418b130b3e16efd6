/*
 * Stores the cache filter in SharedPreferences and turns it into an SQL condition with positional
 * arguments on a caches table aliased as C. load reads every key with a default (all types, ranges
 * 1 to 5, empty sets), save writes the same keys back, and isDefault tests a State against those
 * defaults. addCondition appends at most one parenthesized condition to the caller's list. It
 * pushes each "?" value onto args in the same order its placeholder appears, so the caller must
 * keep conditions and args in step.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class FilterPreferences {
    /**
     * Name of the preference file; renaming it makes load fall back to every default.
     */
    static final String PREFS = "cache_filters_v2";
    /**
     * Selecting every one of these means no type clause at all; DH and GP each expand to two
     * stored codes in addCondition.
     */
    static final String[] TYPE_VALUES = {"T","U","M","R","E","C","Z","J","B","V","W","I","A","DH","F","X","L","GP"};
    static final String[] SIZE_VALUES = {"Micro","Small","Regular","Large","Other","Virtual","Not chosen"};
    private FilterPreferences() {}
    /**
     * For found, status, sizes, corrected, attributes and markings, an empty set means no
     * restriction, but an empty types set matches nothing.
     */
    record State(Set<String> types, Set<String> found, Set<String> status, Set<String> sizes, float difficultyMin, float difficultyMax, float terrainMin, float terrainMax, Set<String> corrected, int favoriteMin, boolean includeCorrected, boolean includeFlagged, Set<String> attributes, boolean attributesAll, Set<String> markings, String ownerQuery, boolean ownerExclude, boolean includeChallenges, boolean includeBonus) {
/**
 * Shorter constructors chain to longer ones, filling the missing trailing fields with empty sets,
 * an empty owner query or false.
 */
State(Set<String> types, Set<String> found, Set<String> status, Set<String> sizes, float difficultyMin, float difficultyMax, float terrainMin, float terrainMax, Set<String> corrected, int favoriteMin, boolean includeCorrected, boolean includeFlagged) {
    this(types, found, status, sizes, difficultyMin, difficultyMax, terrainMin, terrainMax, corrected, favoriteMin, includeCorrected, includeFlagged, Set.of(), false, Set.of(), "", false);
}
State(Set<String> types, Set<String> found, Set<String> status, Set<String> sizes, float difficultyMin, float difficultyMax, float terrainMin, float terrainMax, Set<String> corrected, int favoriteMin, boolean includeCorrected, boolean includeFlagged, Set<String> attributes, boolean attributesAll) {
    this(types, found, status, sizes, difficultyMin, difficultyMax, terrainMin, terrainMax, corrected, favoriteMin, includeCorrected, includeFlagged, attributes, attributesAll, Set.of(), "", false);
}
State(Set<String> types, Set<String> found, Set<String> status, Set<String> sizes, float difficultyMin, float difficultyMax, float terrainMin, float terrainMax, Set<String> corrected, int favoriteMin, boolean includeCorrected, boolean includeFlagged, Set<String> attributes, boolean attributesAll, Set<String> markings, String ownerQuery, boolean ownerExclude) {
    this(types, found, status, sizes, difficultyMin, difficultyMax, terrainMin, terrainMax, corrected, favoriteMin, includeCorrected, includeFlagged, attributes, attributesAll, markings, ownerQuery, ownerExclude, false);
}
State(Set<String> types, Set<String> found, Set<String> status, Set<String> sizes, float difficultyMin, float difficultyMax, float terrainMin, float terrainMax, Set<String> corrected, int favoriteMin, boolean includeCorrected, boolean includeFlagged, Set<String> attributes, boolean attributesAll, Set<String> markings, String ownerQuery, boolean ownerExclude, boolean includeChallenges) {
    this(types, found, status, sizes, difficultyMin, difficultyMax, terrainMin, terrainMax, corrected, favoriteMin, includeCorrected, includeFlagged, attributes, attributesAll, markings, ownerQuery, ownerExclude, includeChallenges, false);
}
    }
    static State load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key starts empty here and is filled with every type below, after the Y
        // migration has run on stored values only.
        Set<String> types = prefs.contains("types") ? set(prefs, "types") : new HashSet<>();
        // the old type code Y is stored as I
        if (types.remove("Y")) types.add("I");
        if (!prefs.contains("types")) types.addAll(Arrays.asList(TYPE_VALUES));
        return new State(types,
            set(prefs, "found"),
            set(prefs, "status"),
            set(prefs, "sizes"),
            prefs.getFloat("difficulty_min", 1), prefs.getFloat("difficulty_max", 5),
            prefs.getFloat("terrain_min", 1), prefs.getFloat("terrain_max", 5),
            set(prefs, "corrected"),
            prefs.getInt("favorite_min", 0),
            prefs.getBoolean("include_corrected", false),
            prefs.getBoolean("include_flagged", false),
            set(prefs, "attributes"),
            prefs.getBoolean("attributes_all", false),
            set(prefs, "markings"),
            prefs.getString("owner_query", ""),
            prefs.getBoolean("owner_exclude", false),
            prefs.getBoolean("include_challenges", false),
            prefs.getBoolean("include_bonus", false));
    }
    /**
     * Floats are compared exactly with 1 and 5, as load writes them. attributesAll and
     * ownerExclude are not checked because they only matter when attributes or ownerQuery are set.
     */
    static boolean isDefault(State state) {
        return state.types().containsAll(Arrays.asList(TYPE_VALUES)) && state.types().size() == TYPE_VALUES.length
            && state.found().isEmpty() && state.status().isEmpty() && state.sizes().isEmpty()
            && state.difficultyMin() == 1 && state.difficultyMax() == 5 && state.terrainMin() == 1 && state.terrainMax() == 5
            && state.corrected().isEmpty() && state.favoriteMin() == 0 && !state.includeCorrected() && !state.includeFlagged()
            && !state.includeChallenges() && !state.includeBonus()
            && state.attributes().isEmpty() && state.markings().isEmpty() && state.ownerQuery().isBlank();
    }
    /**
     * Copies into a mutable HashSet because the set returned by getStringSet must not be modified,
     * and load changes types in place.
     */
    private static Set<String> set(SharedPreferences prefs, String key) { return new HashSet<>(prefs.getStringSet(key, Set.of())); }
    /**
     * apply commits asynchronously, so a load right after save in the same process still sees the
     * new values through the shared in-memory preferences.
     */
    static void save(Context context, State state) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet("types", state.types())
            .putStringSet("found", state.found())
            .putStringSet("status", state.status())
            .putStringSet("sizes", state.sizes())
            .putFloat("difficulty_min", state.difficultyMin())
            .putFloat("difficulty_max", state.difficultyMax())
            .putFloat("terrain_min", state.terrainMin())
            .putFloat("terrain_max", state.terrainMax())
            .putStringSet("corrected", state.corrected())
            .putInt("favorite_min", state.favoriteMin())
            .putBoolean("include_corrected", state.includeCorrected())
            .putBoolean("include_flagged", state.includeFlagged())
            .putStringSet("attributes", state.attributes())
            .putBoolean("attributes_all", state.attributesAll())
            .putStringSet("markings", state.markings())
            .putString("owner_query", state.ownerQuery())
            .putBoolean("owner_exclude", state.ownerExclude())
            .putBoolean("include_challenges", state.includeChallenges())
            .putBoolean("include_bonus", state.includeBonus())
            .apply();
    }
    static void addCondition(State state, List<String> conditions, List<String> args) {
        addCondition(state, conditions, args, null, null);
    }
    static void addCondition(State state, List<String> conditions, List<String> args, String quickCondition) {
        addCondition(state, conditions, args, quickCondition, null);
    }
    /**
     * Both optional conditions are inserted as SQL text without arguments. markingsCondition is
     * used only when markings are selected.
     */
    static void addCondition(State state, List<String> conditions, List<String> args, String quickCondition, String markingsCondition) {
        // a quick condition replaces all stored filter criteria
        if (quickCondition != null && !quickCondition.isBlank()) {
            // An early return adds no args, so the quick condition must not contain placeholders.
            conditions.add("(" + quickCondition + ")");
            return;
        }
        List<String> parts = new ArrayList<>();
        // With markings selected but no condition supplied, "0=1" makes the whole normal filter
        // match nothing.
        if (!state.markings().isEmpty()) parts.add(markingsCondition == null ? "0=1" : markingsCondition);
        if (!state.ownerQuery().isBlank()) {
            // Include means the query occurs in either owner field (OR of >0); exclude means it
            // occurs in neither (AND of =0). For query " Bob " the same trimmed "Bob" is bound
            // twice, once per placeholder.
            String wanted = state.ownerExclude() ? "=0" : ">0";
            parts.add("(instr(lower(coalesce(C.OwnerName,'')),lower(?))" + wanted +
                (state.ownerExclude() ? " AND " : " OR ") +
                "instr(lower(coalesce(C.PlacedBy,'')),lower(?))" + wanted + ")");
            args.add(state.ownerQuery().trim()); args.add(state.ownerQuery().trim());
        }
        // combined filter values stand for two cache type codes
        Set<String> types = new HashSet<>();
        // For example, the selection {DH, T} becomes the codes {D, H, T}.
        for (String t : state.types()) {
            if ("DH".equals(t)) { types.add("D"); types.add("H"); }
            else if ("GP".equals(t)) { types.add("G"); types.add("P"); }
            else types.add(t);
        }
        // The all-selected test looks at the unexpanded selection, so it compares like with like
        // against TYPE_VALUES.
        if (state.types().isEmpty()) parts.add("0=1");
        else if (!state.types().containsAll(Arrays.asList(TYPE_VALUES))) in(parts, args, "C.CacheType", types);

        // Each chosen found state becomes one alternative, and group ORs them, so choosing FOUND
        // and OWNED gives "(C.Found<>0 OR C.IsOwner<>0)".
        List<String> found = new ArrayList<>();
        if (state.found().contains("FOUND")) found.add("C.Found<>0");
        if (state.found().contains("NOT_FOUND")) found.add("C.Found=0 AND C.IsOwner=0");
        if (state.found().contains("OWNED")) found.add("C.IsOwner<>0");
        group(parts, found);

        List<String> status = new ArrayList<>();
        if (state.status().contains("ACTIVE")) status.add("C.Archived=0 AND C.TempDisabled=0");
        if (state.status().contains("DISABLED")) status.add("C.Archived=0 AND C.TempDisabled<>0");
        if (state.status().contains("ARCHIVED")) status.add("C.Archived<>0");
        group(parts, status);

        in(parts, args, "C.Container", state.sizes());
        // A bound is added only when the range is narrower than 1 to 5. Values are bound as text,
        // so 1.5 is passed as "1.5".
        if (state.difficultyMin() > 1 || state.difficultyMax() < 5) { parts.add("C.Difficulty BETWEEN ? AND ?"); args.add(Float.toString(state.difficultyMin())); args.add(Float.toString(state.difficultyMax())); }
        if (state.terrainMin() > 1 || state.terrainMax() < 5) { parts.add("C.Terrain BETWEEN ? AND ?"); args.add(Float.toString(state.terrainMin())); args.add(Float.toString(state.terrainMax())); }
        // Only a single choice filters: YES requires corrected coordinates and any other lone
        // value requires none. Both or neither add nothing.
        if (state.corrected().size() == 1) parts.add(state.corrected().contains("YES") ? "C.HasCorrected<>0" : "C.HasCorrected=0");
        if (state.favoriteMin() > 0) { parts.add("C.FavPoints>=?"); args.add(Integer.toString(state.favoriteMin())); }
        addAttributes(state, parts, args);
        // The include options widen the result. For parts [A, B] with includeFlagged, the result
        // is "((A) AND (B) OR C.UserFlag<>0)", so flagged caches pass even when they fail A. With
        // no parts, normal is "1=1", so every row matches. Nothing is added when there are no
        // parts and no include options.
        if (!parts.isEmpty() || state.includeCorrected() || state.includeFlagged() || state.includeChallenges() || state.includeBonus()) {
            String normal = parts.isEmpty() ? "1=1" : "(" + String.join(") AND (", parts) + ")";
            List<String> extras = new ArrayList<>();
            extras.add(normal);
            if (state.includeCorrected()) extras.add("C.HasCorrected<>0");
            if (state.includeFlagged()) extras.add("C.UserFlag<>0");
            // The challenge and bonus extras use literals and bind no arguments, keeping args
            // aligned with the placeholders already added in parts.
            if (state.includeChallenges()) extras.add("(C.CacheType COLLATE NOCASE='U' AND instr(lower(coalesce(C.Name,'')),'challenge')>0)");
            if (state.includeBonus()) extras.add("(C.CacheType COLLATE NOCASE='U' AND instr(lower(coalesce(C.Name,'')),'bonus')>0)");
            conditions.add("(" + String.join(" OR ", extras) + ")");
        }
    }
    /**
     * Each entry has the form "id:sign". "+" requires the attribute to be present with a nonzero
     * aInc, and any other sign requires aInc=0. Entries without a colon or a numeric id are
     * dropped.
     */
    private static void addAttributes(State state, List<String> parts, List<String> args) {
        if (state.attributes().isEmpty()) return;
        List<String> matches = new ArrayList<>();
        List<String> entries = new ArrayList<>(state.attributes());
        // Sorting fixes the clause order, so the same selection always yields the same SQL and
        // argument order.
        entries.sort(String::compareTo);
        for (String value : entries) {
            String[] split = value.split(":", 2);
            if (split.length != 2) continue;
            try {
                int id = Integer.parseInt(split[0]);
                boolean positive = "+".equals(split[1]);
                matches.add("EXISTS (SELECT 1 FROM Attributes AF WHERE AF.aCode=C.Code AND AF.aId=? AND AF.aInc" + (positive ? "<>0" : "=0") + ")");
                // The argument is added only after the id has parsed, so a skipped entry leaves
                // neither a placeholder nor an argument behind.
                args.add(Integer.toString(id));
            } catch (NumberFormatException ignored) {
                // entries without a numeric id are skipped
            }
        }
        // attributesAll picks whether every listed attribute must match or any one is enough.
        if (!matches.isEmpty()) parts.add("(" + String.join(state.attributesAll() ? " AND " : " OR ", matches) + ")");
    }
    /**
     * Every placeholder is an identical "?", so the set's iteration order only has to agree
     * between the two uses here, and an empty set adds nothing.
     */
    private static void in(List<String> clauses, List<String> args, String column, Set<String> values) {
        if (values.isEmpty()) return;
        clauses.add(column + " COLLATE NOCASE IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
        args.addAll(values);
    }
    /**
     * An empty list adds nothing, so an unchecked group never restricts the result.
     */
    private static void group(List<String> clauses, List<String> alternatives) {
        if (!alternatives.isEmpty()) clauses.add("(" + String.join(" OR ", alternatives) + ")");
    }
}
