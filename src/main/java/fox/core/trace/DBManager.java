/*
 * Stores batches of Recorder objects in the "trace" table and hands them back oldest first,
 * deleting whatever it returns. add refuses a batch when the table already holds more than maxSize
 * rows. poll reads up to limit rows and deletes them in one transaction, so each stored row is
 * returned by poll only once.
 */
package fox.core.trace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DBManager {

    private static Logger logger = LoggerFactory.getLogger(DBManager.class);

    private DBHelper dbHelper;

    private String tableName = "trace";

    private int maxSize = 5000;

    public DBManager(Context context, int maxSize) {
        // Schema version 2 is passed to DBHelper; a database created with an older version is
        // dropped and recreated.
        dbHelper = new DBHelper(context, tableName, 2);
        this.maxSize = maxSize;
    }

    /**
     * 插入列表数据到数据库
     *
     * @param list 实体对象数据列表
     */
    public boolean add(List<Recorder> list) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Rows are counted by fetching every _id, and the cap is only checked before inserting.
        // For example, with maxSize 5000 and 5000 rows stored, a batch of 300 is accepted and
        // leaves 5300 rows; only the next call is refused.
        Cursor cursor = db.query(tableName, new String[]{"_id"}, null, null, null, null, null);
        if (cursor.getCount() > maxSize) {
            cursor.close();
            logger.warn(String.format("database row is override size[%s]", maxSize));
            return false;
        } else {
            cursor.close();
        }

        db.beginTransaction();//开始事务
        try {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                ContentValues contentValues = new ContentValues();
                Recorder rec = list.get(i);
                contentValues.put("name", rec.name);
                contentValues.put("type", rec.type);
                contentValues.put("data", rec.data);
                contentValues.put("keywords", rec.keywords);
                contentValues.put("time", rec.time);

                // insertOrThrow aborts the loop on any failed insert; the finally block then ends
                // the transaction without the success flag, so the whole batch rolls back.
                db.insertOrThrow(tableName, null, contentValues);// 如果表名错误则会抛异常
            }

            db.setTransactionSuccessful();//设置事务标志为成功，不设置会自动回滚不提交
        } finally {
            db.endTransaction();//结束事务
        }

        return true;
    }

    /**
     * 查询并删除List中包含的信息
     *
     * @return 数据
     */
    public synchronized List<Recorder> poll(int limit) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

        List<Recorder> list = new ArrayList<>();

        // Rows are ordered by _id ascending and capped at limit, so the oldest records come first.
        Cursor cursor = sqLiteDatabase.query(tableName, new String[]{"_id", "name", "type", "data", "keywords", "time"},
                null, null, null, null, "_id", String.valueOf(limit));

        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                String type = cursor.getString(2);
                String data = cursor.getString(3);
                String keywords = cursor.getString(4);
                String time = cursor.getString(5);

                list.add(new Recorder(id, name, type, data, keywords, time));

            } while (cursor.moveToNext());
        }
        cursor.close();

        int size = list.size();
        if (size > 0) {
            sqLiteDatabase.beginTransaction();
            try {
                for (int i = 0; i < size; i++) {
                    Recorder recorder = list.get(i);
                    String id = String.valueOf(recorder.id);
                    // All deletes share one transaction, so either every returned row is removed
                    // or none is.
                    sqLiteDatabase.delete(tableName, "_id = ?", new String[]{id});
                }
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                sqLiteDatabase.endTransaction();
            }
        }
        return list;
    }

    /**
     * 关闭数据库
     */
    public void closeDB() {
        dbHelper.getWritableDatabase().close();
    }
}
