package com.lanravo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.lanravo.model.Match;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's SQLite store, "lanravo.db". Each model class registered with {@link #register} has its
 * own table of rows keyed by id, each row tied to the match it belongs to and holding the model's
 * JSON. Tables are made when the database is opened, so a class registered later still gets one.
 */
public class LanravoDBHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "lanravo.db";
    private static final int DATABASE_VERSION = 1;
    static final String COLUMN_ID = "id";
    static final String COLUMN_MATCH_ID = "match_id";
    static final String COLUMN_DATA = "data";

    /**
     * Iteration works on a snapshot, so register may run while tables are being made, cleared or
     * deleted from. Registering a class twice keeps one entry.
     */
    private static final Set<Class<?>> sModelClasses = new CopyOnWriteArraySet<>();
    private static LanravoDBHelper sInstance;

    private final Context mContext;

    private LanravoDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /** Declares the model classes the store keeps. */
    public static void register(Class<?>... modelClasses) {
        for (Class<?> modelClass : modelClasses) {
            sModelClasses.add(modelClass);
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single helper. It holds the application
     * context, so no activity is kept alive by the singleton.
     */
    public static synchronized LanravoDBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LanravoDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The table of a model class, quoted: "Match" is an SQL keyword. */
    static String tableName(Class<?> modelClass) {
        // For example, Match gives the table "match" in quotes. Locale.US keeps the lowercasing
        // the same on every device locale.
        return "\"" + modelClass.getSimpleName().toLowerCase(Locale.US) + "\"";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on every open, so a class registered after the file already existed still gets its
        // table. IF NOT EXISTS makes repeating this harmless.
        super.onOpen(db);
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The store is a cache of server data: a new layout starts empty.
        for (Class<?> modelClass : sModelClasses) {
            // Only tables of classes registered by now are dropped.
            db.execSQL("DROP TABLE IF EXISTS " + tableName(modelClass));
        }
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        for (Class<?> modelClass : sModelClasses) {
            createTable(db, modelClass);
        }
    }

    private static void createTable(SQLiteDatabase db, Class<?> modelClass) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName(modelClass) + " (" + COLUMN_ID
                + " TEXT PRIMARY KEY, " + COLUMN_MATCH_ID + " TEXT, " + COLUMN_DATA + " TEXT)");
    }

    // Matches kept until their score is reported (AbortObserver)
    private static final Gson GSON = new Gson();

    /** The match table, registered and made even when the database was opened before. */
    private SQLiteDatabase matchTable() {
        // A second register is a no-op. createTable covers a database that was opened, and so ran
        // onOpen, before Match was registered.
        register(Match.class);
        SQLiteDatabase db = getWritableDatabase();
        createTable(db, Match.class);
        return db;
    }

    /** Stores a match under its id, replacing an earlier copy. */
    public void saveMatch(Match match) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, match.getId());
        // A match's own row carries its id as match_id, so deleteMatch removes it along with the
        // rows tied to it.
        values.put(COLUMN_MATCH_ID, match.getId());
        values.put(COLUMN_DATA, GSON.toJson(match));
        // REPLACE deletes the old row and inserts a new one, which gets a new rowid, so a
        // saved-again match moves to the end of getMatches.
        matchTable().insertWithOnConflict(tableName(Match.class), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored matches, oldest first. */
    public List<Match> getMatches() {
        List<Match> matches = new ArrayList<>();
        try (Cursor cursor = matchTable().query(tableName(Match.class), new String[] {COLUMN_DATA},
                null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                matches.add(GSON.fromJson(cursor.getString(0), Match.class));
            }
        }
        return matches;
    }

    /** Removes a match and everything stored for it. */
    public void deleteMatch(String matchId) {
        SQLiteDatabase db = getWritableDatabase();
        // Only tables of registered classes are searched.
        for (Class<?> modelClass : sModelClasses) {
            db.delete(tableName(modelClass), COLUMN_MATCH_ID + " = ?", new String[] {matchId});
        }
    }

    /** Empties every table. */
    public void clearDB() {
        SQLiteDatabase db = getWritableDatabase();
        for (Class<?> modelClass : sModelClasses) {
            db.delete(tableName(modelClass), null, null);
        }
    }

    /** Empties every table if the database file exists; never creates it. */
    public void clearDBOnExists() {
        // getWritableDatabase would create the file, so it is checked first and a device without a
        // database stays without one.
        if (mContext.getDatabasePath(DATABASE_NAME).exists()) {
            clearDB();
        }
    }
}
