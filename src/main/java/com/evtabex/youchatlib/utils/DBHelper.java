/*
 * Wraps one SQLite file held as a static singleton: init must run once after YouChatManager has
 * its app context, and getInstance returns null before that. onCreate builds both tables the first
 * time the file is opened, and insert, update and delete forward to the writable database. Every
 * select path runs raw SQL and turns each row into a model through a reflectively made instance's
 * readFromCursor. Callers pass where clauses in two styles, with or without the WHERE keyword,
 * depending on the method.
 */
package com.evtabex.youchatlib.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtabex.youchatlib.YouChatManager;
import com.evtabex.youchatlib.models.BaseItem;
import com.evtabex.youchatlib.models.ChatMessage;
import com.evtabex.youchatlib.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The local SQLite store holding the CHAT_MESSAGE and USER tables. Rows are read back through each
 * model's own readFromCursor.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "youchat.db";
    private static final int DATABASE_VERSION = 1;

    private static DBHelper mInstance;

    private DBHelper() {
        super(YouChatManager.getInstance().getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Opens the store of the context YouChatManager.init was given.
     */
    public static void init() {
        mInstance = new DBHelper();
        // Opening the writable database here forces onCreate on a fresh file, so both tables exist
        // before any query rather than being made lazily on first use.
        mInstance.getWritableDatabase();
    }

    public static DBHelper getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ChatMessage.createTable(db, true);
        User.createTable(db, true);
    }

    /**
     * With a single schema version nothing is migrated; raising DATABASE_VERSION would leave
     * existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    public int update(String table, ContentValues values, String where, String... args) {
        return getWritableDatabase().update(table, values, where, args);
    }

    public int delete(String table, String where, String... args) {
        return getWritableDatabase().delete(table, where, args);
    }

    public int getRowCount(String table) {
        // An empty where string makes the query SELECT COUNT(*) FROM the table followed by a
        // space, which counts every row.
        return getRowCount(table, "", null);
    }

    /**
     * The where clause, if any, begins with "WHERE ".
     */
    public int getRowCount(String table, String where, String[] args) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " " + where, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The where clause has no "WHERE ". Returns the first matching row, or null.
     */
    public <T extends BaseItem> T selectUnique(String table, Class<T> clazz, String where) {
        List<T> items = select(clazz, "SELECT * FROM " + table + " WHERE " + where + " LIMIT 1", null);
        return items.isEmpty() ? null : items.get(0);
    }

    public <T extends BaseItem> List<T> selectList(String table, Class<T> clazz) {
        return select(clazz, "SELECT * FROM " + table, null);
    }

    /**
     * The where clause begins with "WHERE "; size rows are read from offset on.
     */
    public <T extends BaseItem> List<T> selectListWithPaging(String table, Class<T> clazz, int offset, int size, String where, String[] args) {
        // args must be non-null, so pass an empty array when there are no parameters; with args
        // {"x"}, size 10 and offset 20 the bound array is {"x", "10", "20"}, matching the trailing
        // LIMIT ? OFFSET ? in that order.
        String[] pagedArgs = new String[args.length + 2];
        System.arraycopy(args, 0, pagedArgs, 0, args.length);
        pagedArgs[args.length] = String.valueOf(size);
        pagedArgs[args.length + 1] = String.valueOf(offset);
        return select(clazz, "SELECT * FROM " + table + " " + where + " LIMIT ? OFFSET ?", pagedArgs);
    }

    private <T extends BaseItem> List<T> select(Class<T> clazz, String sql, String[] args) {
        List<T> items = new ArrayList<T>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            // A single instance from the no-argument constructor serves as reader for every row,
            // and the list keeps whatever each readFromCursor call returns. A missing or
            // inaccessible constructor surfaces as IllegalStateException, and the cursor is closed
            // either way.
            T reader = clazz.getDeclaredConstructor().newInstance();
            while (cursor.moveToNext()) {
                items.add(clazz.cast(reader.readFromCursor(cursor, 0)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return items;
    }
}
