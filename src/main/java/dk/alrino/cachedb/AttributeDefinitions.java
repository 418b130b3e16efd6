/*
 * Builds the list of attribute definitions shown to the user, with names translated and sorted
 * alphabetically, from a fixed table of ids and string resources. sorted turns each VALUES row
 * into a Definition, looks up its name through the given Context, and marks hasNo when the id is
 * listed in HAS_NO. It then orders the list by the device's first locale and returns it. Both
 * tables are static and only read, so every call starts from the same data.
 */
package dk.alrino.cachedb;

import android.content.Context;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import static java.util.stream.Collectors.toCollection;

final class AttributeDefinitions {
    /**
     * Only static members are used, so instances are never created.
     */
    private AttributeDefinitions() {
    }

    /**
     * Every Definition built by sorted has hasYes set to true; hasNo is true only for ids listed
     * in HAS_NO.
     */
    record Definition(int id, String name, boolean hasYes, boolean hasNo) {
    }

    static List<Definition> sorted(final Context context) {
        // Each row is {id, string resource id}. The rows are collected into an ArrayList because
        // the sort below changes the list in place.
        final List<Definition> result = VALUES.stream().map((final int[] definition) -> new Definition(definition[0],
                context.getString(definition[1]), true, HAS_NO.contains(definition[0]))).collect(toCollection(ArrayList::new));
        // Collator applies the ordering rules of the first configured locale, which can differ
        // from plain String ordering by character code.
        final Collator collator = Collator.getInstance(context.getResources().getConfiguration().getLocales().get(0));
        // List.sort is stable, so two entries whose translated names compare equal keep their
        // VALUES order.
        result.sort(Comparator.comparing(Definition::name, collator));
        // The copy is unmodifiable, so callers cannot reorder or change the returned list.
        return List.copyOf(result);
    }

    /**
     * These are the ids whose definitions get hasNo set to true. Set.of rejects duplicate elements
     * when the class loads, so each id must appear only once.
     */
    private static final Set<Integer> HAS_NO = Set.of(
            1, 6, 7, 8, 9, 10, 13, 14, 15, 17, 24, 25, 27, 28, 29, 30, 31, 32,
            33, 34, 35, 36, 37, 38, 40, 41, 46, 47, 52, 53, 54, 55, 56, 57, 58, 59, 62, 63, 64, 65, 66);

    /**
     * The row order here does not affect the result, because sorted reorders by name. Ids 16 and
     * 68 are left out, which matches the gaps that AttributeIcons.indexFor skips, so adding an id
     * means updating that mapping too.
     */
    private static final List<int[]> VALUES = List.of(
            new int[] { 1, R.string.attribute_name_1 },
            new int[] { 2, R.string.attribute_name_2 },
            new int[] { 3, R.string.attribute_name_3 },
            new int[] { 4, R.string.attribute_name_4 },
            new int[] { 5, R.string.attribute_name_5 },
            new int[] { 6, R.string.attribute_name_6 },
            new int[] { 7, R.string.attribute_name_7 },
            new int[] { 8, R.string.attribute_name_8 },
            new int[] { 9, R.string.attribute_name_9 },
            new int[] { 10, R.string.attribute_name_10 },
            new int[] { 11, R.string.attribute_name_11 },
            new int[] { 12, R.string.attribute_name_12 },
            new int[] { 13, R.string.attribute_name_13 },
            new int[] { 14, R.string.attribute_name_14 },
            new int[] { 15, R.string.attribute_name_15 },
            // 16 missing
            new int[] { 17, R.string.attribute_name_17 },
            new int[] { 18, R.string.attribute_name_18 },
            new int[] { 19, R.string.attribute_name_19 },
            new int[] { 20, R.string.attribute_name_20 },
            new int[] { 21, R.string.attribute_name_21 },
            new int[] { 22, R.string.attribute_name_22 },
            new int[] { 23, R.string.attribute_name_23 },
            new int[] { 24, R.string.attribute_name_24 },
            new int[] { 25, R.string.attribute_name_25 },
            new int[] { 26, R.string.attribute_name_26 },
            new int[] { 27, R.string.attribute_name_27 },
            new int[] { 28, R.string.attribute_name_28 },
            new int[] { 29, R.string.attribute_name_29 },
            new int[] { 30, R.string.attribute_name_30 },
            new int[] { 31, R.string.attribute_name_31 },
            new int[] { 32, R.string.attribute_name_32 },
            new int[] { 33, R.string.attribute_name_33 },
            new int[] { 34, R.string.attribute_name_34 },
            new int[] { 35, R.string.attribute_name_35 },
            new int[] { 36, R.string.attribute_name_36 },
            new int[] { 37, R.string.attribute_name_37 },
            new int[] { 38, R.string.attribute_name_38 },
            new int[] { 39, R.string.attribute_name_39 },
            new int[] { 40, R.string.attribute_name_40 },
            new int[] { 41, R.string.attribute_name_41 },
            new int[] { 42, R.string.attribute_name_42 },
            new int[] { 43, R.string.attribute_name_43 },
            new int[] { 44, R.string.attribute_name_44 },
            new int[] { 45, R.string.attribute_name_45 },
            new int[] { 46, R.string.attribute_name_46 },
            new int[] { 47, R.string.attribute_name_47 },
            new int[] { 48, R.string.attribute_name_48 },
            new int[] { 49, R.string.attribute_name_49 },
            new int[] { 50, R.string.attribute_name_50 },
            new int[] { 51, R.string.attribute_name_51 },
            new int[] { 52, R.string.attribute_name_52 },
            new int[] { 53, R.string.attribute_name_53 },
            new int[] { 54, R.string.attribute_name_54 },
            new int[] { 55, R.string.attribute_name_55 },
            new int[] { 56, R.string.attribute_name_56 },
            new int[] { 57, R.string.attribute_name_57 },
            new int[] { 58, R.string.attribute_name_58 },
            new int[] { 59, R.string.attribute_name_59 },
            new int[] { 60, R.string.attribute_name_60 },
            new int[] { 61, R.string.attribute_name_61 },
            new int[] { 62, R.string.attribute_name_62 },
            new int[] { 63, R.string.attribute_name_63 },
            new int[] { 64, R.string.attribute_name_64 },
            new int[] { 65, R.string.attribute_name_65 },
            new int[] { 66, R.string.attribute_name_66 },
            new int[] { 67, R.string.attribute_name_67 },
            // 68 missing
            new int[] { 69, R.string.attribute_name_69 },
            new int[] { 70, R.string.attribute_name_70 },
            new int[] { 71, R.string.attribute_name_71 },
            new int[] { 72, R.string.attribute_name_72 });
}
