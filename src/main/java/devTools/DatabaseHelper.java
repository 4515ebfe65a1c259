package devTools;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The app's local SQLite database. Its tables and first-run rows ship in assets/database.sql,
 * one statement a line, and are created the first time the database is opened.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "paptap.db";
    private static final int DATABASE_VERSION = 1;
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("database.sql"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line must be one whole statement. A statement split over lines reaches
                // execSQL in pieces, and a comment line is skipped only when "--" starts it with
                // no spaces before it.
                if (!line.trim().isEmpty() && !line.startsWith("--")) {
                    db.execSQL(line);
                }
            }
        } catch (IOException e) {
            // onCreate runs inside the open's transaction, so throwing rolls back what already ran
            // and the next open creates the database again.
            throw new SQLException("database.sql could not be read", e);
        }
    }

    /**
     * While DATABASE_VERSION stays 1 this is never called. Raising the version keeps the old
     * tables as they are unless statements are added here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs a statement that returns no rows. Returns "" when it ran, else the error's message.
     */
    public String executeSql(String sql) {
        try {
            getWritableDatabase().execSQL(sql);
            return "";
        } catch (SQLException e) {
            Log.e(TAG, sql, e);
            return e.getMessage();
        }
    }

    /**
     * Returns the rows of a query, the cursor already on its first row.
     */
    public Cursor rawQuery(String sql) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        // The caller owns the cursor and must close it. With no rows moveToFirst fails and the
        // cursor stays before the first row, so check getCount before reading.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Returns the first column of the first row as text, or "" when there is no row or it is NULL.
     */
    public String querySingleValue(String sql) {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        }
    }

    /**
     * Returns the first column of the first row as a number, or 0 when there is none.
     */
    public int queryInt(String sql) {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            // No row gives 0, which callers cannot tell from a stored 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
