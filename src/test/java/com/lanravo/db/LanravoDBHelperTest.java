package com.lanravo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lanravo.model.Match;
import com.lanravo.model.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanravoDBHelperTest {
    private static void insert(SQLiteDatabase db, Class<?> cls, String id, String matchId) {
        ContentValues values = new ContentValues();
        values.put(LanravoDBHelper.COLUMN_ID, id);
        values.put(LanravoDBHelper.COLUMN_MATCH_ID, matchId);
        values.put(LanravoDBHelper.COLUMN_DATA, "{}");
        db.insertOrThrow(LanravoDBHelper.tableName(cls), null, values);
    }

    private static long rows(SQLiteDatabase db, Class<?> cls) {
        return DatabaseUtils.queryNumEntries(db, LanravoDBHelper.tableName(cls));
    }

    @Test
    public void clearOnExistsLeavesNoFileAndDeleteMatchKeepsOtherMatches() {
        Context context = RuntimeEnvironment.getApplication();
        LanravoDBHelper.register(Match.class, Player.class);
        LanravoDBHelper helper = LanravoDBHelper.getInstance(context);

        helper.clearDBOnExists();
        assertFalse(context.getDatabasePath("lanravo.db").exists());

        SQLiteDatabase db = helper.getWritableDatabase();
        insert(db, Match.class, "m1", "m1");
        insert(db, Match.class, "m2", "m2");
        insert(db, Player.class, "11", "m1");
        insert(db, Player.class, "21", "m2");

        helper.deleteMatch("m1");
        assertEquals(1, rows(db, Match.class));
        assertEquals(1, rows(db, Player.class));

        helper.clearDBOnExists();
        assertEquals(0, rows(db, Match.class) + rows(db, Player.class));
    }
}
