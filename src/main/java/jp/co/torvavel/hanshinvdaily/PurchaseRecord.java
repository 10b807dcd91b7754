/*
 * Plain mutable holder of purchase fields. The class neither fills nor checks them, so strings
 * start null and purchaseTime starts at zero.
 */
package jp.co.torvavel.hanshinvdaily;

/**
 * APIを利用しての購入情報および同期用レコード
 */
public final class PurchaseRecord
{
	public String orderId;
	public String productId;
	public long purchaseTime;
	public String purchaseState;
	public String token;
	public String developerPayload;
	public String purchaseDate;
	public String expiryDate;
	public String price;
}
