package dk.alrino.cachedb;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class GsakDatabase implements AutoCloseable {

    private final SQLiteDatabase database;
    /**
     * Absolute path of the file currently attached under the alias search_index, or null before
     * the first attach; attachSearchIndex compares against it to skip a repeat attach or to detach
     * a different file first.
     */
    private String attachedSearchIndex;

    public GsakDatabase(File file) {
        database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        // If validation throws, the connection is closed before rethrowing, because a failed
        // constructor leaves the caller no object to close.
        try {
            validate();
        } catch (RuntimeException error) {
            database.close();
            throw error;
        }
    }

    private void validate() {
        // The presence of a table named Caches is the only check made; the other tables used later
        // (CacheMemo, LogsAll, Waypoints and so on) are only touched by the queries that read
        // them.
        try (Cursor cursor = database.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='Caches'", null)) {
            if (!cursor.moveToFirst()) {
                // AppError.argument must yield an unchecked exception, since validate declares no
                // throws clause and the constructor catches only RuntimeException.
                throw AppError.argument(R.string.error_not_a_gsak_database);
            }
        }
    }

    /**
     * Same as the overload below, with no cancellation signal.
     */
    public Page listCaches(File searchIndex, String query, FilterPreferences.State filter, boolean filtered,
                    String order, Double latitude, Double longitude, int limit, int offset,
                    List<MarkingPreferences.Rule> markingRules) {
        return listCaches(searchIndex, query, filter, filtered, order, latitude, longitude, limit, offset,
                markingRules, null);
    }

    /**
     * Returns one page of caches in the requested order. The total is counted only when offset is
     * 0 and is -1 otherwise, so callers keep the total from the first page.
     */
    public Page listCaches(File searchIndex, String query, FilterPreferences.State filter, boolean filtered,
                    String order, Double latitude, Double longitude, int limit, int offset,
                    List<MarkingPreferences.Rule> markingRules, CancellationSignal cancellation) {
        List<CacheItem> caches = new ArrayList<>();
        List<String> where = new ArrayList<>();
        List<String> params = new ArrayList<>();
        String join = "";
        // The index is joined when a text query is present or when DISTANCE ordering has both
        // coordinates, because the S columns used for matching and for X/Y/Z live there; the inner
        // JOIN leaves out caches that have no index row.
        if (!TextUtils.isEmpty(query) || ("DISTANCE".equals(order) && latitude != null && longitude != null)) {
            attachSearchIndex(searchIndex);
            join = "JOIN search_index.cache_search S ON S.Code=C.Code ";
        }
        if (!TextUtils.isEmpty(query)) {
            where.add("(S.CodeSearch LIKE ? OR S.NameSearch LIKE ?)");
            // The normalized query is wrapped in % for a substring match, and the same pattern is
            // bound twice, once for each placeholder.
            String value = DatabaseMirror.normalize(query);
            params.add("%" + value + "%");
            params.add("%" + value + "%");
        }
        // Parameter order must follow placeholder order in the final SQL: query patterns, then the
        // filter's parameters, then the three distance values, then LIMIT and OFFSET. The
        // all-markings condition is passed only when filtered is true; the selected-markings
        // condition is null when no markings are selected.
        FilterPreferences.addCondition(filter,
                where,
                params,
                filtered ? allMarkingsCondition(database, markingRules) : null,
                selectedMarkingsCondition(database, markingRules, filter.markings()));
        // Ends with a space because ORDER BY is appended directly after it.
        String condition = where.isEmpty() ? "" : "WHERE " + String.join(" AND ", where) + " ";
        String orderBy;
        if ("DISTANCE".equals(order) && latitude != null && longitude != null) {
            // Turns the position into a unit vector (cos lat·cos lon, cos lat·sin lon, sin lat).
            // Its dot product with the stored S.X, S.Y, S.Z is the cosine of the angle between the
            // points, so negating it sorts nearest first. Example: at 0°,0° the vector is (1,0,0);
            // a cache there scores -1 and comes first, while one at the antipode scores +1 and
            // comes last.
            double latitudeRadians = Math.toRadians(latitude);
            double longitudeRadians = Math.toRadians(longitude);
            orderBy = "-(S.X*?+S.Y*?+S.Z*?)";
            params.add(Double.toString(Math.cos(latitudeRadians) * Math.cos(longitudeRadians)));
            params.add(Double.toString(Math.cos(latitudeRadians) * Math.sin(longitudeRadians)));
            params.add(Double.toString(Math.sin(latitudeRadians)));
        } else if ("DISTANCE".equals(order)) {
            orderBy = "C.Distance";
        } else switch (order) {
            case "DIFFICULTY" -> orderBy = "C.Difficulty DESC,C.Name COLLATE NOCASE";
            case "TERRAIN" -> orderBy = "C.Terrain DESC,C.Name COLLATE NOCASE";
            // COALESCE and CAST make missing favorite counts sort as 0 and compare values as
            // integers rather than as text.
            case "FAVORITES" -> orderBy = "CAST(COALESCE(C.FavPoints,0) AS INTEGER) DESC,C.Name COLLATE NOCASE";
            case "CODE" -> orderBy = "C.Code COLLATE NOCASE";
            default -> orderBy = "C.Name COLLATE NOCASE";
        }
        // LIMIT and OFFSET are bound last because they are the final two placeholders.
        params.add(Integer.toString(limit));
        params.add(Integer.toString(offset));
        // The column order must match read(). Slots 9 and 10 (description, hints) are empty
        // strings and slots 17 and 18 (original coordinates) are 0 to keep list rows light. Slot
        // 28 is the customRuleExpression result. The trailing Code tie-break keeps paging order
        // stable when sort keys are equal, and is left out when Code is already the sort key.
        String sql = "SELECT C.Code,C.Name,C.CacheType,C.Container,C.Difficulty,C.Terrain,C.Latitude,C.Longitude,"
                + "C.OwnerName,'','',C.Found,C.Archived,C.TempDisabled,C.HasCorrected,C.UserFlag,C.FavPoints,0,0,"
                + "C.PlacedBy,C.PlacedDate,C.State,C.County,C.DNF,C.FTF,C.IsPremium,C.IsOwner,C.HasTravelBug,"
                + customRuleExpression(database, markingRules)
                + " FROM "
                + "Caches C "
                + join
                + condition
                + "ORDER BY " + orderBy
                + ("CODE".equals(order) ? "" : ",C.Code COLLATE NOCASE")
                + " LIMIT ? OFFSET ?";
        // The cancellation signal lets a caller abort a long query; Android then throws
        // OperationCanceledException out of the query.
        try (Cursor cursor = database.rawQuery(sql, params.toArray(new String[0]), cancellation)) {
            while (cursor.moveToNext()) {
                caches.add(read(cursor));
            }
        }
        // The count runs as a second query with the same filters, so the total reflects all
        // matches, not just this page.
        int total = offset == 0 ? countCaches(searchIndex, query, filter, filtered, markingRules, cancellation) : -1;
        return new Page(caches, total);
    }

    /**
     * Public overload without cancellation.
     */
    public int countCaches(File searchIndex, String query, FilterPreferences.State filter, boolean filtered,
                    List<MarkingPreferences.Rule> markingRules) {
        return countCaches(searchIndex, query, filter, filtered, markingRules, null);
    }

    /**
     * Rebuilds the same filter as listCaches, so any change to the WHERE logic there must be
     * mirrored here or totals and pages disagree. The index is joined only for a text query, since
     * nothing is ordered.
     */
    private int countCaches(File searchIndex, String query, FilterPreferences.State filter, boolean filtered,
                    List<MarkingPreferences.Rule> markingRules, CancellationSignal cancellation) {
        List<String> where = new ArrayList<>();
        List<String> params = new ArrayList<>();
        String join = "";
        if (!TextUtils.isEmpty(query)) {
            attachSearchIndex(searchIndex);
            join = "JOIN search_index.cache_search S ON S.Code=C.Code ";
            where.add("(S.CodeSearch LIKE ? OR S.NameSearch LIKE ?)");
            String value = DatabaseMirror.normalize(query);
            params.add("%" + value + "%");
            params.add("%" + value + "%");
        }
        FilterPreferences.addCondition(filter,
                where,
                params,
                filtered ? allMarkingsCondition(database, markingRules) : null,
                selectedMarkingsCondition(database, markingRules, filter.markings()));
        // No trailing space is needed because nothing follows the condition.
        String condition = where.isEmpty() ? "" : "WHERE " + String.join(" AND ", where);
        int total = 0;
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM Caches C " + join + condition,
                params.toArray(new String[0]), cancellation)) {
            // COUNT(*) returns exactly one row; the guard just leaves total at 0 if none arrives.
            if (cursor.moveToFirst()) total = cursor.getInt(0);
        }
        return total;
    }

    /**
     * Attaching is idempotent per path. A different path first detaches the old one, because the
     * alias search_index can be bound to only one file at a time. ATTACH takes no bound parameter
     * here, so the path is embedded as an escaped SQL string literal.
     */
    private void attachSearchIndex(File searchIndex) {
        String path = searchIndex.getAbsolutePath();
        if (path.equals(attachedSearchIndex)) return;
        if (attachedSearchIndex != null) database.execSQL("DETACH DATABASE search_index");
        database.execSQL("ATTACH DATABASE " + DatabaseUtils.sqlEscapeString(path) + " AS search_index");
        attachedSearchIndex = path;
    }

    /**
     * Returns the full row, including memo description and hints and the original coordinates, or
     * null when the code is absent. LEFT JOIN keeps a cache with no memo row, giving empty
     * strings, and the final 0 fills the rule-index slot.
     */
    public CacheItem find(String code) {
        String sql = "SELECT C.Code,C.Name,C.CacheType,C.Container,C.Difficulty,C.Terrain,C.Latitude,C.Longitude,"
                + "C.OwnerName,COALESCE(M.LongDescription,''),COALESCE(M.Hints,''),"
                + "C.Found,C.Archived,C.TempDisabled,C.HasCorrected,C.UserFlag,C.FavPoints,C.LatOriginal,"
                + "C.LonOriginal,C.PlacedBy,C.PlacedDate,C.State,C.County,C.DNF,C.FTF,C.IsPremium,C.IsOwner,"
                + "C.HasTravelBug,0 "
                + "FROM Caches C "
                + "LEFT JOIN CacheMemo M ON M.Code=C.Code "
                + "WHERE C.Code=?";
        try (Cursor c = database.rawQuery(sql, new String[]{code})) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    /**
     * Returns an empty string both when no memo row exists and when Hints is null.
     */
    public String hint(String code) {
        try (Cursor c = database.rawQuery("SELECT COALESCE(Hints,'') FROM CacheMemo WHERE Code=?", new String[]{code})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * Same fallback as hint: empty string for a missing row or a null column.
     */
    public String shortDescription(String code) {
        try (Cursor c = database.rawQuery("SELECT COALESCE(ShortDescription,'') FROM CacheMemo WHERE Code=?", new String[]{code})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * The third column is an empty string because all these logs share the one cache; ordered by
     * descending log id.
     */
    public List<LogItem> logs(String code) {
        List<LogItem> result = new ArrayList<>();
        try (Cursor c = database.rawQuery("SELECT lLogId,lParent,'',lType,lBy,lDate,lTime,COALESCE(lText,'')"
                        + " FROM LogsAll WHERE lParent=? ORDER BY lLogId DESC",
                new String[]{code})) {
            while (c.moveToNext()) result.add(readLog(c));
        }
        return result;
    }

    /**
     * Only logs with a negative id, newest first by lDate then lTime as stored. LEFT JOINs keep a
     * log whose cache or memo row is missing, with an empty name or text.
     */
    public List<LogItem> localLogs() {
        List<LogItem> result = new ArrayList<>();
        String sql = "SELECT L.lLogId,L.lParent,COALESCE(C.Name,''),L.lType,L.lBy,L.lDate,L.lTime,"
                + "COALESCE(M.lText,'') FROM Logs L "
                + "LEFT JOIN LogMemo M ON M.lParent=L.lParent AND M.lLogId=L.lLogId "
                + "LEFT JOIN Caches C ON C.Code=L.lParent "
                + "WHERE L.lLogId<0 ORDER BY L.lDate DESC,L.lTime DESC";
        try (Cursor c = database.rawQuery(sql, null)) {
            while (c.moveToNext()) result.add(readLog(c));
        }
        return result;
    }

    /**
     * Column positions shared by logs and localLogs: id, parent code, cache name, type, author,
     * date, time, text.
     */
    private static LogItem readLog(Cursor c) {
        return new LogItem(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                c.getString(4), c.getString(5), c.getString(6), c.getString(7));
    }

    /**
     * The comment join matches on both parent and waypoint code. A non-zero cByUser becomes true,
     * and a missing comment becomes an empty string.
     */
    public List<WaypointItem> waypoints(String code) {
        List<WaypointItem> result = new ArrayList<>();
        String sql = "SELECT W.cCode,W.cName,W.cType,W.cLat,W.cLon,W.cByUser,COALESCE(M.cComment,'') "
                + "FROM Waypoints W LEFT JOIN WayMemo M ON M.cParent=W.cParent AND M.cCode=W.cCode "
                + "WHERE W.cParent=? ORDER BY W.cCode";
        try (Cursor c = database.rawQuery(sql, new String[]{code})) {
            while (c.moveToNext()) result.add(new WaypointItem(
                    c.getString(0), c.getString(1), c.getString(2),
                    c.getDouble(3), c.getDouble(4), c.getInt(5) != 0, c.getString(6)));
        }
        return result;
    }

    /**
     * Images come back in table rowid order.
     */
    public List<ImageItem> images(String code) {
        List<ImageItem> result = new ArrayList<>();
        try (Cursor c = database.rawQuery("SELECT iName,iDescription,iImage FROM CacheImages"
                + " WHERE iCode=? ORDER BY rowid", new String[]{code})) {
            while (c.moveToNext()) result.add(new ImageItem(c.getString(0), c.getString(1), c.getString(2)));
        }
        return result;
    }

    public List<AttributeItem> attributes(String code) {
        List<AttributeItem> result = new ArrayList<>();
        // Attribute id 42 sorts after all others, and the rest sort by ascending id; a non-zero
        // aInc marks the attribute as included.
        String sql = "SELECT aId,aInc FROM Attributes WHERE aCode=? "
                + "ORDER BY CASE WHEN aId=42 THEN 1 ELSE 0 END,aId";
        try (Cursor c = database.rawQuery(sql, new String[]{code})) {
            while (c.moveToNext()) {
                result.add(new AttributeItem(c.getInt(0), c.getInt(1) != 0));
            }
        }
        return result;
    }

    public List<CustomRuleField> customRuleFields() {
        return customRuleFields(database);
    }

    /**
     * Static so that callers holding only a SQLiteDatabase can use it; returns an empty list when
     * there is no Custom table. Each column other than cCode is sampled and classified as boolean
     * or not.
     */
    static List<CustomRuleField> customRuleFields(SQLiteDatabase database) {
        List<CustomRuleField> result = new ArrayList<>();
        try (Cursor available = database.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name='Custom'", null)) {
            if (!available.moveToFirst()) return result;
        }

        List<String> names = new ArrayList<>();
        List<String> types = new ArrayList<>();
        try (Cursor columns = database.rawQuery("PRAGMA table_info(Custom)", null)) {
            while (columns.moveToNext()) {
                String name = columns.getString(1);
                // cCode is the key that links Custom rows to Caches.Code, so it is never offered
                // as a field.
                if ("cCode".equalsIgnoreCase(name)) continue;
                names.add(name);
                types.add(columns.isNull(2) ? "" : columns.getString(2));
            }
        }
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            List<String> values = new ArrayList<>();
            // Names are bracket-quoted with ] doubled, so a column name containing ] stays one
            // identifier.
            String quoted = name.replace("]", "]]");
            // Reads at most four distinct trimmed, lowercased values. Example: an INTEGER column
            // holding 0 and 1 samples ["0","1"] and is classified as boolean.
            String sql = "SELECT DISTINCT LOWER(TRIM(CAST([" + quoted + "] AS TEXT)))"
                    + " FROM Custom WHERE [" + quoted + "] IS NOT NULL LIMIT 4";
            try (Cursor distinct = database.rawQuery(sql, null)) {
                while (distinct.moveToNext()) values.add(distinct.getString(0));
            }
            boolean booleanValue = isBooleanCustomField(types.get(i), values);
            // The stored spelling is preferred for true and false: observed {"yes","no"} gives
            // trueValue "yes" and falseValue "no", and anything else defaults to "1" and "0".
            result.add(new CustomRuleField(name,
                    booleanValue,
                    values.contains("true") ? "true" : values.contains("yes") ? "yes" : "1",
                    values.contains("false") ? "false" : values.contains("no") ? "no" : "0"));
        }
        return result;
    }

    /**
     * When the cache has no Custom row, every boolean field is reported unchecked.
     * getColumnIndexOrThrow throws if a field name is not a column of the selected row.
     */
    public List<CustomBooleanField> customBooleanFields(String code) {
        List<CustomRuleField> fields = customRuleFields().stream().filter(CustomRuleField::booleanValue).toList();
        List<CustomBooleanField> result = new ArrayList<>();
        if (fields.isEmpty()) return result;

        try (Cursor row = database.rawQuery("SELECT * FROM Custom WHERE cCode=?", new String[]{code})) {
            boolean found = row.moveToFirst();
            for (CustomRuleField field : fields) {
                String value = found ? row.getString(row.getColumnIndexOrThrow(field.name())) : null;
                String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
                result.add(new CustomBooleanField(field, Set.of("1", "true", "yes").contains(normalized)));
            }
        }
        return result;
    }

    /**
     * Lists non-boolean columns, other than cCode, whose declared type gives SQLite text affinity.
     */
    static List<String> customTextFieldNames(SQLiteDatabase database) {
        Set<String> booleanFields = new HashSet<>();
        for (CustomRuleField field : customRuleFields(database)) {
            if (field.booleanValue()) booleanFields.add(field.name());
        }
        List<String> result = new ArrayList<>();
        try (Cursor columns = database.rawQuery("PRAGMA table_info(Custom)", null)) {
            while (columns.moveToNext()) {
                String name = columns.getString(1);
                String type = columns.getString(2).toUpperCase(Locale.ROOT);
                if ("cCode".equalsIgnoreCase(name) || booleanFields.contains(name)) continue;
                // Follows SQLite's affinity order: a type containing INT has integer affinity even
                // if it also contains CHAR, so it is excluded.
                if (!type.contains("INT") && (type.contains("CHAR") || type.contains("CLOB") || type.contains("TEXT"))) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    /**
     * Returns one entry per text column; values are null when the cache has no Custom row.
     */
    public List<CustomTextField> customTextFields(String code) {
        List<String> names = customTextFieldNames(database);
        List<CustomTextField> fields = new ArrayList<>();
        if (names.isEmpty()) return fields;
        try (Cursor row = database.rawQuery("SELECT * FROM Custom WHERE cCode=?", new String[]{code})) {
            boolean found = row.moveToFirst();
            for (String name : names) {
                fields.add(new CustomTextField(name,
                        found ? row.getString(row.getColumnIndexOrThrow(name)) : null));
            }
        }
        return fields;
    }

    /**
     * Blank values are ignored, and every remaining value must be one of the six accepted
     * spellings. Then a declared BOOL or BIT type suffices, otherwise both halves of one pair must
     * appear. Example: observed {"1"} is false for INTEGER but true for BOOLEAN; an empty sample
     * is true only for a BOOL or BIT type.
     */
    static boolean isBooleanCustomField(String declaredType, List<String> values) {
        Set<String> observed = new HashSet<>();
        for (String value : values) {
            if (value != null && !value.isBlank()) observed.add(value.trim().toLowerCase(Locale.ROOT));
        }
        if (!Set.of("0", "1", "false", "true", "no", "yes").containsAll(observed)) return false;
        String type = declaredType == null ? "" : declaredType.toUpperCase(Locale.ROOT);
        return type.contains("BOOL")
                || type.contains("BIT")
                || observed.containsAll(Set.of("0", "1"))
                || observed.containsAll(Set.of("false", "true"))
                || observed.containsAll(Set.of("no", "yes"));
    }

    /**
     * Builds localized "label value" lines for one cache. Blank values, unchecked booleans and
     * non-boolean values equal to "0" are skipped, and a checked boolean shows the localized yes.
     */
    public List<String> customFields(Context context, String code) {
        List<String> result = new ArrayList<>();
        try (Cursor available = database.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name='Custom'", null)) {
            if (!available.moveToFirst()) return result;
        }
        List<String> columns = new ArrayList<>();
        try (Cursor existing = database.rawQuery("PRAGMA table_info(Custom)", null)) {
            while (existing.moveToNext()) {
                String name = existing.getString(1);
                if (!"cCode".equalsIgnoreCase(name)) columns.add(name);
            }
        }
        if (columns.isEmpty()) return result;
        Set<String> booleanFields = new HashSet<>();
        for (CustomRuleField field : customRuleFields()) if (field.booleanValue()) booleanFields.add(field.name());
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) sql.append(',');
            sql.append('[').append(columns.get(i).replace("]", "]]")).append(']');
        }
        sql.append(" FROM Custom WHERE cCode=?");
        try (Cursor fields = database.rawQuery(sql.toString(), new String[]{code})) {
            // A cache with no Custom row yields an empty list.
            if (!fields.moveToFirst()) return result;
            for (int i = 0; i < columns.size(); i++) {
                String value = fields.isNull(i) ? "" : fields.getString(i);
                if (value.isBlank()) continue;
                if (booleanFields.contains(columns.get(i))) {
                    boolean checked = Set.of("1", "true", "yes").contains(value.trim().toLowerCase(Locale.ROOT));
                    if (!checked) continue;
                    value = context.getString(R.string.yes);
                } else if ("0".equals(value)) {
                    continue;
                }
                result.add(context.getString(R.string.display_label_value, columns.get(i), value));
            }
        }
        return result;
    }

    public String userNote(String code) {
        try (Cursor c = database.rawQuery("SELECT COALESCE(UserNote,'') FROM CacheMemo WHERE Code=?",
                new String[]{code})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private CacheItem read(Cursor c) {
        return new CacheItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                c.getDouble(4), c.getDouble(5), c.getDouble(6), c.getDouble(7),
                c.getString(8), c.getString(9), c.getString(10),
                c.getInt(11) != 0, c.getInt(12) != 0, c.getInt(13) != 0,
                c.getInt(14) != 0, c.getInt(15) != 0, c.getInt(16),
                c.getDouble(17), c.getDouble(18),
                c.getString(19), c.getString(20), c.getString(21), c.getString(22),
                c.getInt(23) != 0, c.getInt(24) != 0, c.getInt(25) != 0,
                c.getInt(26) != 0, c.getInt(27) != 0, c.getInt(28));
    }

    /**
     * Returns null when nothing is selected, meaning no marking filter. Otherwise each selected
     * built-in key or enabled rule adds one alternative and they are ORed. If selection yields no
     * alternatives, "0=1" matches nothing rather than everything.
     */
    static String selectedMarkingsCondition(SQLiteDatabase database,
                                            List<MarkingPreferences.Rule> rules,
                                            Set<String> selectedKeys) {
        if (selectedKeys.isEmpty()) return null;
        List<String> alternatives = new ArrayList<>();
        if (selectedKeys.contains("FOUND")) {
            alternatives.add("C.Found<>0");
        }
        if (selectedKeys.contains("UNAVAILABLE")) {
            alternatives.add("(C.Archived<>0 OR C.TempDisabled<>0)");
        }
        if (selectedKeys.contains("OWNED")) {
            alternatives.add("C.IsOwner<>0");
        }
        if (selectedKeys.contains("FLAGGED")) {
            alternatives.add("C.UserFlag<>0");
        }
        List<MarkingPreferences.Rule> selectedRules = rules == null ? List.of() : rules.stream()
                .filter(rule -> rule.enabled() && selectedKeys.contains(MarkingPreferences.filterKey(rule)))
                .toList();
        // Query custom markings once for all selected custom filters.
        if (!selectedRules.isEmpty()) {
            List<String> columns = customRuleColumns(database);
            for (MarkingPreferences.Rule rule : selectedRules) {
                String match = customRuleMatch(columns, rule);
                if (match != null) alternatives.add(match);
            }
        }
        return alternatives.isEmpty() ? "0=1" : "(" + String.join(" OR ", alternatives) + ")";
    }

    /**
     * Matches caches that are not found, archived or disabled and that are flagged or match an
     * enabled quick-filter rule. rules must not be null, since it is iterated without a check.
     */
    static String allMarkingsCondition(SQLiteDatabase database, List<MarkingPreferences.Rule> rules) {
        StringBuilder markings = new StringBuilder("(C.UserFlag<>0");
        List<String> columns = customRuleColumns(database);
        for (MarkingPreferences.Rule rule : rules) {
            if (!rule.enabled() || !rule.quickFilter()) continue;
            String match = customRuleMatch(columns, rule);
            if (match != null) markings.append(" OR ").append(match);
        }
        markings.append(')');
        return "C.Found=0 AND C.Archived=0 AND C.TempDisabled=0 AND " + markings;
    }

    /**
     * Builds a CASE whose value is the 1-based list index of the first enabled, matchable rule
     * that matches, or 0. Disabled rules keep their slot. Example: [A disabled, B enabled] gives
     * "CASE WHEN <B> THEN 2 ELSE 0 END". "0" is returned when nothing applies and still fills
     * result slot 28.
     */
    static String customRuleExpression(SQLiteDatabase database, List<MarkingPreferences.Rule> rules) {
        if (rules == null || rules.isEmpty()) return "0";
        List<String> columns = customRuleColumns(database);
        if (columns.isEmpty()) return "0";
        StringBuilder result = new StringBuilder("CASE ");
        boolean any = false;
        for (int index = 0; index < rules.size(); index++) {
            MarkingPreferences.Rule rule = rules.get(index);
            if (!rule.enabled()) continue;
            String match = customRuleMatch(columns, rule);
            if (match == null) continue;
            result.append("WHEN ").append(match).append(" THEN ").append(index + 1).append(' ');
            any = true;
        }
        if (!any) return "0";
        result.append("ELSE 0 END");
        return result.toString();
    }

    /**
     * Returns every Custom column name, cCode included, or an empty list when the table is absent.
     */
    private static List<String> customRuleColumns(SQLiteDatabase database) {
        List<String> columns = new ArrayList<>();
        try (Cursor available = database.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name='Custom'", null)) {
            if (!available.moveToFirst()) return columns;
        }
        try (Cursor existing = database.rawQuery("PRAGMA table_info(Custom)", null)) {
            while (existing.moveToNext()) columns.add(existing.getString(1));
        }
        return columns;
    }

    /**
     * Looks up the rule's field case-insensitively and returns null if the column is missing or
     * the rule has no terms. "*" matches any non-blank value; other terms are case-insensitive
     * substring LIKEs embedded as escaped literals, and all terms are ORed. The subquery refers to
     * alias C, so it only works inside a query on Caches C. Example: field Color, terms ["red"]
     * gives EXISTS(... LOWER(CAST(U.[Color] AS TEXT)) LIKE '%red%').
     */
    private static String customRuleMatch(List<String> columns, MarkingPreferences.Rule rule) {
        String column = null;
        for (String existing : columns) {
            if (existing.equalsIgnoreCase(rule.field())) {
                column = existing;
                break;
            }
        }
        List<String> terms = MarkingPreferences.terms(rule.values());
        if (column == null || terms.isEmpty()) return null;
        String value = "CAST(U.[" + column.replace("]", "]]") + "] AS TEXT)";
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < terms.size(); index++) {
            if (index > 0) text.append(" OR ");
            String term = terms.get(index);
            if ("*".equals(term)) {
                text.append("TRIM(").append(value).append(")<>''");
            } else {
                text.append("LOWER(").append(value).append(") LIKE ")
                        .append(DatabaseUtils.sqlEscapeString("%" + term.toLowerCase(Locale.ROOT) + "%"));
            }
        }
        return "EXISTS(SELECT 1 FROM Custom U WHERE U.cCode=C.Code AND (" + text + "))";
    }

    /**
     * Closing the connection also releases any attached search index.
     */
    @Override
    public void close() {
        database.close();
    }

    /**
     * trueValue and falseValue carry the spelling seen in the column, for writing or matching that
     * field.
     */
    public record CustomRuleField(String name,
                           boolean booleanValue,
                           String trueValue,
                           String falseValue) {
    }

    public record CustomBooleanField(CustomRuleField field, boolean checked) {
    }

    public record CustomTextField(String name, String value) {
    }

    /**
     * total is -1 for pages fetched with a non-zero offset.
     */
    public record Page(List<CacheItem> caches, int total) {
    }
}
