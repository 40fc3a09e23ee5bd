package com.pridebex.memefollower.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store. Its favorite table holds the ids of the favorite posts.
 */
public class FollowMemeSQLite extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "followmeme.db";
    private static final int DATABASE_VERSION = 1;
    private static final String FAVORITE_TABLE = "favorite";

    private static FollowMemeSQLite instance;

    private FollowMemeSQLite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the one open instance, opening it on the first call after a reset.
     */
    public static synchronized FollowMemeSQLite getInstance(Context context) {
        if (instance == null) {
            instance = new FollowMemeSQLite(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Closes and drops the instance, so that the next getInstance opens the store anew.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + FAVORITE_TABLE + " (post_id TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_TABLE);
        onCreate(db);
    }

    public boolean isFavoriteEmpty() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), FAVORITE_TABLE) == 0;
    }

    public boolean isItemExistsInFavoriteTable(String postId) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + FAVORITE_TABLE + " WHERE post_id = ?", new String[]{postId});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
