/*
 * Reads a settings XML element into the shared AppSettings.instance, overwriting its fields in
 * place and returning that same object. It walks the update, ver, push, product and google
 * children in order, so a missing element or a bad value stops the walk at that point. The push
 * and product lists are replaced only when at least one item or info element is found; otherwise
 * the previous lists stay. Any exception shows an error with code 22 and still returns the partly
 * updated settings.
 */
package jp.co.torvavel.hanshinvdaily;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.MiscUtils;

public final class SettingsParser
{
	public String settingUrl = "";

	public MiscUtils xmlHelper;

	public Context context;

	public SettingsParser(HvdActivity context)
	{
		super();
		this.context = context;
		settingUrl = context.getResources().getString(R.string.setting_url);
		xmlHelper = new MiscUtils();
	}

	public final AppSettings parseSettings(Element element)
	{
		AppSettings settings = AppSettings.instance;
		Log.d("test", "doParseSetting: ");
		try
		{
			Element parentElement;

			parentElement = xmlHelper.getChildElement(element, "update");
			// The update time is read but not stored.
			xmlHelper.getChildText(parentElement, "time");

			parentElement = xmlHelper.getChildElement(element, "ver");
			settings.version = xmlHelper.getChildText(parentElement, "need");

			parentElement = xmlHelper.getChildElement(element, "push");
			// getElementsByTagName matches item elements at any depth under push, not only direct
			// children.
			NodeList children = parentElement.getElementsByTagName("item");
			String strNumber, strOrder;
			if (children != null && children.getLength() > 0)
			{
				ArrayList<PushItem> pushItems = new ArrayList<PushItem>(5);
				for (int i = 0; i < children.getLength(); i++)
				{
					Node node = children.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						parentElement = (Element)node;

						strNumber = xmlHelper.getChildText(parentElement, "number");
						// Number and order must be decimal integers; anything else throws and
						// aborts the rest of the parse. onOff is left at its empty default.
						int number = Integer.parseInt(strNumber);

						strOrder = xmlHelper.getChildText(parentElement, "order");
						int order = Integer.parseInt(strOrder);

						PushItem item = new PushItem(number);
						item.name = xmlHelper.getChildText(parentElement, "name");
						item.order = order;

						pushItems.add(item);
					}
				}

				settings.pushItems = pushItems;
			}

			parentElement = xmlHelper.getChildElement(element, "product");
			children = parentElement.getElementsByTagName("info");
			if (children != null && children.getLength() > 0)
			{
				String strDateFrom, strDateTo, strProductId, strPrice;
				DateFormat dfBefore, dfAfter;
				Date dateFrom, dateTo;
				ArrayList<ProductInfo> products = new ArrayList<ProductInfo>(2);
				for (int i = 0; i < children.getLength(); i++)
				{
					Node node = children.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						parentElement = (Element)node;

						// The new ProductInfo's default window is replaced just below by the
						// parsed from and to values.
						ProductInfo productInfo = new ProductInfo();

						strDateFrom = xmlHelper.getChildText(parentElement, "from");
						dfBefore = new SimpleDateFormat("yyyyMMddHHmmss");
						// Strict parsing rejects out-of-range fields, such as a month of 13,
						// instead of rolling them over.
						dfBefore.setLenient(false);
						dateFrom = dfBefore.parse(strDateFrom);
						productInfo.startDate = dateFrom;

						strDateTo = xmlHelper.getChildText(parentElement, "to");
						dfAfter = new SimpleDateFormat("yyyyMMddHHmmss");
						dfAfter.setLenient(false);
						dateTo = dfAfter.parse(strDateTo);
						productInfo.endDate = dateTo;

						strProductId = xmlHelper.getChildText(parentElement, "id");
						productInfo.productId = strProductId;

						strPrice = xmlHelper.getChildText(parentElement, "price");
						int price = Integer.parseInt(strPrice);
						productInfo.price = price;

						products.add(productInfo);
					}
				}

				settings.productInfos = products;
			}

			parentElement = xmlHelper.getChildElement(element, "google");
			String strAddHour = xmlHelper.getChildText(parentElement, "addhour");
			settings.addHour = Integer.parseInt(strAddHour);

			String strRestoreMin = xmlHelper.getChildText(parentElement, "restoremin");
			// Multiplying by long values keeps the product in long; for example, restoremin "5"
			// gives 5 * 60 * 1000 = 300000 ms.
			settings.restoreIntervalMs = Integer.parseInt(strRestoreMin) * 60L * 1000L;

		}
		catch (Exception e)
		{
			// Fields set before the failure keep their new values, and later ones keep their
			// previous values.
			ActivityHolder.activity.showFatalError(this.context, 22);
		}
		return settings;
	}

}
