/*
 * Creates and migrates the app's SQLite schema through the platform SQLiteOpenHelper: onCreate
 * builds five tables on a fresh file, and onUpgrade runs when the stored schema version is below
 * VERSION. Each CREATE or ALTER statement runs in its own transaction, so a failing statement
 * rolls back only itself and its exception still propagates. The upgrade path touches only
 * PUSHID_INFO, creating it when absent and then adding its two push-id columns.
 */
package jp.co.torvavel.hanshinvdaily;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String NAME = "hanshinvdaily.db";
	/**
	 * Stored schema version. Raising it makes SQLiteOpenHelper call onUpgrade with the old number
	 * on the next open, so each new migration step needs a matching oldVersion check there.
	 */
	private static final int VERSION = 3;
	
	public DatabaseHelper(Context context) {
		super(context, NAME, null, VERSION);
	}
	
	/**
	 * Builds the whole current schema, including the PUSHID and PUSHID_INSDAT columns that
	 * onUpgrade adds for older files, so a fresh install never goes through onUpgrade.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		
		db.beginTransaction();
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("create table ");
			buf.append("ACCOUNT_INFO");
			buf.append("(");
			buf.append("USER_ID text not null");
			buf.append(",INSDAT text not null");
			buf.append(",REGID text");
			buf.append(",REGID_APPVER text");
			buf.append(",REGID_INSDAT text");
			buf.append(",PUSH_ENDDAT text");
			buf.append(",PURCHASED_MODE text not null");
			buf.append(");");
			db.execSQL(buf.toString());
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
		
		db.beginTransaction();
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("create table ");
			buf.append("T_SETTLE");
			buf.append("(");
			buf.append("USER_ID text not null");
			buf.append(",ORDER_ID text not null");
			buf.append(",SHOHIN_ID text not null");
			buf.append(",BUY_DATE text not null");
			buf.append(",END_DATE text not null");
			buf.append(",PURCHASE_STATE text not null");
			buf.append(",INSDAT text not null");
			buf.append(", PURCHASE_TOKEN text ");
			buf.append(");");
			db.execSQL(buf.toString());
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}

		db.beginTransaction();
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("create table ");
			buf.append("T_KAKIN");
			buf.append("(");
			buf.append("KAKIN_FLG text not null");
			buf.append(",INSDAT text not null");
			buf.append(");");
			db.execSQL(buf.toString());
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
		
		db.beginTransaction();
		try {
			StringBuilder buf = new StringBuilder();
			// Unlike the other four statements, this one tolerates an existing table; the others
			// fail if their table is already present.
			buf.append("create table if not exists ");
			buf.append("PUSHID_INFO");
			buf.append("(");
			buf.append("REGID text");
			buf.append(",REGID_OLD text");
			buf.append(",REGID_APPVER text");
			buf.append(",REGID_INSDAT text");
			buf.append(",REGID_ENDDAT text");
			buf.append(", PUSHID text");
			buf.append(",PUSHID_INSDAT text");
			buf.append(");");
			db.execSQL(buf.toString());
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
		
		db.beginTransaction();
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("create table ");
			buf.append("PUSH_OPT");
			buf.append("(");
			// ID has no unique constraint, so one row per ID holds only because
			// StartupTask.loadConfigAndMenus counts matching rows before it inserts.
			buf.append("ID integer not null");
			buf.append(",NAME text not null");
			buf.append(",ORDER_NUM integer not null");
			buf.append(",ONNOFF_OPT text not null");
			buf.append(",END_FLG text not null");
			buf.append(",CREATE_TIME text not null");
			buf.append(",UPDATE_TIME text not null");
			buf.append(");");
			db.execSQL(buf.toString());
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}

    }
	
	/**
	 * The table is created first because the ALTER statements below need PUSHID_INFO to exist.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("create table if not exists ");
			buf.append("PUSHID_INFO");
			buf.append("(");
			// This schema differs from onCreate's: REGID and REGID_APPVER are integer, all five
			// columns are not null, and the two push-id columns come from the block below.
			buf.append("REGID integer not null");
			buf.append(",REGID_OLD text not null");
			buf.append(",REGID_APPVER integer not null");
			buf.append(",REGID_INSDAT text not null");
			buf.append(",REGID_ENDDAT text not null");
			buf.append(");");
			db.execSQL(buf.toString());
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
		
		// Files at version 1 or 2 get PUSHID and PUSHID_INSDAT. Each ALTER TABLE adds one column,
		// hence two statements.
		if (oldVersion < 3) {
			db.beginTransaction();
			try {
				StringBuilder buf = new StringBuilder();
				buf.append("alter table ");
				buf.append("PUSHID_INFO");
				buf.append(" add column");
				buf.append(" PUSHID");
				buf.append(" text;");
				db.execSQL(buf.toString());
				db.setTransactionSuccessful();
			}finally {
				db.endTransaction();
			}
			db.beginTransaction();
			try {
				StringBuilder buf = new StringBuilder();
				buf.append("alter table ");
				buf.append("PUSHID_INFO");
				buf.append(" add column");
				buf.append(" PUSHID_INSDAT");
				buf.append(" text;");
				db.execSQL(buf.toString());
				db.setTransactionSuccessful();
			}finally {
				db.endTransaction();
			}
		}
	}
	
}
