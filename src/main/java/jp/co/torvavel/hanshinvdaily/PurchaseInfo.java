/*
 * Holds one settlement's order ID and its start and end stamps as text. formatDate turns a stamp's
 * first eight digits into a slashed date.
 */
package jp.co.torvavel.hanshinvdaily;

/**
 * T_SETTLEの購入期間(日時はyyyyMMddHHmmss形式のまま保持する)
 */
public final class PurchaseInfo
{
	public String orderId = "";
	public String startDate = "";
	public String endDate = "";

	/**
	 * yyyyMMddHHmmss を yyyy/MM/dd に変換する(8桁に満たない場合はそのまま)
	 */
	public static String formatDate(String date)
	{
		if (date == null || date.length() < 8) {
			return date;
		}
		// For example, "12345678…" becomes "1234/56/78". A seven-character input such as "1234567"
		// is returned unchanged.
		return date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
	}
}
