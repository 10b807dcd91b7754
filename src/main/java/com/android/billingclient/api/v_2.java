/*
 * Reads and writes the app's SQLite tables for account, settlement and push ID data. Every
 * database method reaches the database by casting b to SQLiteDatabase, so those methods work only
 * on an instance built with the one-argument constructor, and d must be called when done.
 * Single-value reads share first, which turns a missing row or a NULL value into an empty string.
 * Stored times are text in yyyyMMddHHmmss form, produced by stamp.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.torvavel.hanshinvdaily.DatabaseHelper;
import jp.co.torvavel.hanshinvdaily.PurchaseInfo;
import jp.co.torvavel.hanshinvdaily.PushItem;

/**
 * 課金情報DBヘルパー
 *
 * As the app's database helper, b is the open SQLiteDatabase and c its DatabaseHelper. The billing
 * client keeps one as its broadcast manager, with b its Context and c its z_2 receiver.
 */
public final class v_2 {

	public Object b;
	public Object c;

	public v_2(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		this.c = helper;
		// getWritableDatabase creates or upgrades the file on first use, and the handle stays open
		// until d closes the helper.
		this.b = helper.getWritableDatabase();
	}

	/**
	 * Both values are stored untyped. Because b is not a SQLiteDatabase here, any database method
	 * on such an instance fails with a ClassCastException.
	 */
	public v_2(Context context, Object receiver) {
		this.b = context;
		this.c = receiver;
	}

	private SQLiteDatabase db() {
		return (SQLiteDatabase) this.b;
	}

	// 先頭行の1列目を取得する(無い場合は空文字)
	private String first(String sql, String... args) {
		Cursor cursor = db().rawQuery(sql, args);
		try {
			// A NULL column counts the same as no row, so callers never receive null. An empty
			// PUSHID_INFO and a NULL REGID both come back as "".
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				return cursor.getString(0);
			}
			return "";
		} finally {
			// Closing in finally releases the cursor on the early return and also when getString
			// throws.
			cursor.close();
		}
	}

	private static String stamp(long millis) {
		// Formats in the device's default time zone with ASCII digits. A new formatter is made per
		// call because SimpleDateFormat instances are not thread-safe to share.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(millis));
	}

	// PUSHID_INFOの1行を用意する
	public final void preparePushIdRow() {
		// COUNT(*) reads back as text, so an empty table gives "0". Any other count leaves the
		// table alone, which keeps it at the single row that the UPDATEs without WHERE clauses
		// rely on.
		if (first("SELECT COUNT(*) FROM PUSHID_INFO;").equals("0")) {
			db().execSQL("INSERT INTO PUSHID_INFO (REGID, REGID_OLD, REGID_APPVER, REGID_INSDAT, REGID_ENDDAT) VALUES(?, ?, ?, ?, ?);",
					new Object[]{"", "", 0, "", ""});
		}
	}

	// 登録済みのIDと異なる場合は旧IDとして保持する
	public final void keepOldRegId(String regId) {
		String old = getRegId();
		// Skips when nothing is stored yet ("") or the ID is unchanged, so REGID_OLD only receives
		// a different earlier value. This must run before updateRegId overwrites REGID, because it
		// reads the current value.
		if (!old.equals("") && !old.equals(regId)) {
			// With no WHERE clause, this updates every row of PUSHID_INFO.
			db().execSQL("UPDATE PUSHID_INFO set REGID_OLD=?;", new Object[]{old});
		}
	}

	/**
	 * Closing the helper also closes the database held in b, so the instance cannot run queries
	 * afterwards.
	 */
	public final void d() {
		((DatabaseHelper) this.c).close();
	}

	/**
	 * Removes every settlement row.
	 */
	public final void e() {
		db().execSQL("DELETE FROM T_SETTLE;");
	}

	/**
	 * Returns "" when no account row exists. n stores this value as the USER_ID of each new
	 * settlement.
	 */
	public final String f() {
		return first("SELECT USER_ID FROM ACCOUNT_INFO;");
	}

	public final ArrayList<PurchaseInfo> getPurchaseInfos() {
		ArrayList<PurchaseInfo> list = new ArrayList<>();
		// Because dates are fixed-width digit strings, text order on END_DATE matches time order,
		// so the list runs from the earliest end to the latest.
		Cursor cursor = db().rawQuery("SELECT ORDER_ID, BUY_DATE, END_DATE FROM T_SETTLE ORDER BY END_DATE;", null);
		while (cursor.moveToNext()) {
			PurchaseInfo info = new PurchaseInfo();
			info.orderId = cursor.getString(0);
			info.startDate = cursor.getString(1);
			info.endDate = cursor.getString(2);
			list.add(info);
		}
		cursor.close();
		return list;
	}

	public final String getLastEndDate() {
		// DESC puts the latest end date in the first row, which is the only row first reads. With
		// no settlements the result is "".
		return first("SELECT END_DATE FROM T_SETTLE ORDER BY END_DATE DESC;");
	}

	public final String i() {
		return first("SELECT PURCHASED_MODE FROM ACCOUNT_INFO;");
	}

	public final String getPushId() {
		return first("SELECT PUSHID FROM PUSHID_INFO;");
	}

	public final ArrayList<PushItem> getPushItems() {
		ArrayList<PushItem> list = new ArrayList<>();
		// Only rows whose END_FLG is '0' are listed, in ascending ORDER_NUM.
		Cursor cursor = db().rawQuery("SELECT ID, NAME, ORDER_NUM, ONNOFF_OPT FROM PUSH_OPT WHERE END_FLG = ? ORDER BY ORDER_NUM;",
				new String[]{"0"});
		while (cursor.moveToNext()) {
			PushItem item = new PushItem(cursor.getInt(0));
			item.name = cursor.getString(1);
			item.order = cursor.getInt(2);
			item.onOff = cursor.getString(3);
			list.add(item);
		}
		cursor.close();
		return list;
	}

	public final String getRegId() {
		return first("SELECT REGID FROM PUSHID_INFO;");
	}

	public final void n(String productId, String orderId, long buyMillis, long endMillis, String state, String token) {
		// USER_ID is looked up through f at insert time, so it is "" if no account is stored.
		// Purchase, end and insert times are all converted to stamp strings.
		db().execSQL("INSERT INTO T_SETTLE (USER_ID, ORDER_ID, SHOHIN_ID, BUY_DATE, END_DATE, PURCHASE_STATE, INSDAT, PURCHASE_TOKEN)"
				+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?);",
				new Object[]{f(), orderId, productId, stamp(buyMillis), stamp(endMillis),
						state, stamp(System.currentTimeMillis()), token});
	}

	public final void updateRegId(String regId, int appVersion, String endDate) {
		// preparePushIdRow guarantees one row exists. Without it, the UPDATE below would match
		// nothing on an empty table and the new ID would be lost.
		preparePushIdRow();
		db().execSQL("UPDATE PUSHID_INFO set REGID=?, REGID_APPVER=?, REGID_INSDAT=?, REGID_ENDDAT=?;",
				new Object[]{regId, appVersion, stamp(System.currentTimeMillis()), endDate});
	}
}
