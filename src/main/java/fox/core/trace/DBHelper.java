/*
 * Opens the shared "fox.db" SQLite database and creates one table, named by the caller, that holds
 * trace records with an autoincrement id and text columns for name, type, data, keywords and time.
 */
package fox.core.trace;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "fox.db";

    private String tableName;

    public DBHelper(Context context, String tableName, int DBVersion) {
        super(context, DATABASE_NAME, null, DBVersion);
        this.tableName = tableName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = String.format("CREATE TABLE IF NOT EXISTS %s(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name VARCHAR(250), " +
                "type VARCHAR(50), " +
                "data TEXT, " +
                "keywords TEXT, " +
                "time VARCHAR(250))", tableName);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table along with all its rows before recreating it, so stored
        // records do not survive a version change.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", tableName));
        onCreate(db);
    }
}
