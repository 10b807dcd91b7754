/*
 * Holds one purchasable product's validity window, id and price. The constructor fills a very wide
 * default window using the same 14-digit pattern the settings parser uses, and declares
 * ParseException.
 */
package jp.co.torvavel.hanshinvdaily;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ProductInfo
{
	public Date startDate;
	public Date endDate;
	public String productId;
	public int price;

	public ProductInfo() throws ParseException
	{
		// 既定値として全期間を有効とする
		DateFormat dfAfter = new SimpleDateFormat("yyyyMMddHHmmss");
		this.startDate = dfAfter.parse("19000101000000");
		this.endDate = dfAfter.parse("29991231235959");
		this.productId = "";
		this.price = 0;
	}
}
