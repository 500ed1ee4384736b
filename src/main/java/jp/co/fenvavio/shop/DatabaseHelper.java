/*
 * Keeps push-notification history in a single table in info.db and offers insert, unread count, a
 * newest-first list and mark-read. Each method opens the database itself through
 * getReadableDatabase or getWritableDatabase, so callers only construct the helper and call it.
 * InfoActivity closes it with try-with-resources after each use. Read state is stored as an
 * integer, 0 for unread and 1 for read, and is mapped to and from Info's boolean.
 */
package jp.co.fenvavio.shop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 受信したPush通知の履歴を保存するDB。
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "info.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "info";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // is_read defaults to 0, so rows start unread. Autoincrement gives later inserts larger
        // _id values, which the "_id desc" order in getAllRows relies on for newest first.
        db.execSQL("create table " + TABLE_NAME + " ("
                + " _id integer primary key autoincrement,"
                + " push_id text,"
                + " title text,"
                + " message text,"
                + " created_at text,"
                + " url text,"
                + " is_read integer not null default 0)");
    }

    /**
     * Does nothing, so raising DATABASE_VERSION alone leaves the existing table and its columns as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // 1件追加する（idは自動採番）
    public long addRow(Info info) {
        ContentValues values = new ContentValues();
        values.put("push_id", info.getPushId());
        values.put("title", info.getTitle());
        values.put("message", info.getMessage());
        values.put("created_at", info.getCreatedAt());
        values.put("url", info.getUrl());
        values.put("is_read", info.isRead() ? 1 : 0);
        // Info's id is not used here, because _id is assigned by SQLite. insert returns the new
        // row id, or -1 if the insert fails.
        return getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    // 未読件数
    public long getUnreadCount() {
        // Selection args are strings. The column's integer affinity lets "0" match the stored 0.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_NAME, "is_read = ?", new String[]{"0"});
    }

    // 全件を新しい順に取得
    public List<Info> getAllRows() {
        List<Info> rows = new ArrayList<>();
        // The column order fixes the cursor indexes 0 to 6 read below. try-with-resources closes
        // the cursor even if reading a row throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE_NAME,
                new String[]{"_id", "push_id", "title", "message", "created_at", "url", "is_read"},
                null, null, null, null, "_id desc")) {
            while (cursor.moveToNext()) {
                rows.add(new Info(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6) != 0));
            }
        }
        return rows;
    }

    // 既読にする
    public void markAsRead(int id) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        // An id with no matching row changes nothing and raises no error.
        getWritableDatabase().update(TABLE_NAME, values, "_id = ?", new String[]{String.valueOf(id)});
    }
}
