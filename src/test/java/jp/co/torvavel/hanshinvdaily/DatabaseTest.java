package jp.co.torvavel.hanshinvdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database is created fresh or upgraded. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ");", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(1));
            }
        }
        return names;
    }

    /** A database left by an older version of the app. */
    private SQLiteDatabase oldDatabase(int version, boolean withPushTable) {
        // The file name must match the one DatabaseHelper opens, or the helper would create a new
        // file instead of upgrading this one.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("hanshinvdaily.db"), null);
        if (withPushTable) {
            db.execSQL("create table PUSHID_INFO(REGID integer not null,REGID_OLD text not null,REGID_APPVER integer not null,"
                    + "REGID_INSDAT text not null,REGID_ENDDAT text not null);");
        }
        // setVersion stores SQLite's user_version. The helper compares it with its own version, 3,
        // to decide whether to upgrade.
        db.setVersion(version);
        db.close();
        return new DatabaseHelper(context).getWritableDatabase();
    }

    @Test
    public void freshDatabaseHasEveryTable() {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        // Checks the exact names and order of the ACCOUNT_INFO columns, not just that they are
        // present.
        assertEquals(Arrays.asList("USER_ID", "INSDAT", "REGID", "REGID_APPVER", "REGID_INSDAT", "PUSH_ENDDAT", "PURCHASED_MODE"),
                columns(db, "ACCOUNT_INFO"));
        assertTrue(columns(db, "T_SETTLE").contains("PURCHASE_TOKEN"));
        assertEquals(2, columns(db, "T_KAKIN").size());
        assertTrue(columns(db, "PUSHID_INFO").containsAll(Arrays.asList("PUSHID", "PUSHID_INSDAT")));
        assertEquals(7, columns(db, "PUSH_OPT").size());
        assertEquals(3, db.getVersion());
    }

    @Test
    public void upgradeFromVersion1AddsThePushIdColumns() {
        SQLiteDatabase db = oldDatabase(1, true);
        // The five old columns remain in place, and PUSHID and PUSHID_INSDAT are appended after
        // them.
        assertEquals(Arrays.asList("REGID", "REGID_OLD", "REGID_APPVER", "REGID_INSDAT", "REGID_ENDDAT", "PUSHID", "PUSHID_INSDAT"),
                columns(db, "PUSHID_INFO"));
    }

    @Test
    public void upgradeFromVersion2WithoutThePushTableCreatesIt() {
        // A version-2 file without PUSHID_INFO still ends up with the table and at version 3.
        SQLiteDatabase db = oldDatabase(2, false);
        assertTrue(columns(db, "PUSHID_INFO").containsAll(Arrays.asList("REGID", "PUSHID", "PUSHID_INSDAT")));
        assertEquals(3, db.getVersion());
    }
}
