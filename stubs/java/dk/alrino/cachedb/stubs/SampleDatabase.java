package dk.alrino.cachedb.stubs;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stands in for the GSAK desktop program: builds `<folder>/<name>/sqlite.db3` from stubs/gsak-sample.sql, the
 * small sample database that the tests and the start open. Statements in the script end with ';' at a line's end.
 */
public final class SampleDatabase {

    public static final Path SCRIPT = Path.of(System.getProperty("stubs.dir", "stubs"), "gsak-sample.sql");

    /** Writes the sample database to folder/name/sqlite.db3 and returns that file. */
    public static File create(File folder, String name) throws IOException {
        File file = new File(new File(folder, name), "sqlite.db3");
        file.getParentFile().mkdirs();
        file.delete();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            StringBuilder statement = new StringBuilder();
            for (String line : Files.readAllLines(SCRIPT, StandardCharsets.UTF_8)) {
                if (statement.length() == 0 && line.startsWith("--")) continue;
                statement.append(line).append('\n');
                if (line.endsWith(";")) { db.execSQL(statement.toString()); statement.setLength(0); }
            }
        }
        return file;
    }

    private SampleDatabase() {}
}
