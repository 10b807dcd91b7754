/*
 * Builds the option menu tree from a pull-parsed markup stream in which div elements are told
 * apart by their first attribute value. A div whose value is exactly "option_menu" opens the
 * top-level block. Its depth, and the depth of its item divs, decide whether later "sub" divs open
 * a sub block or count as sub items. Field divs such as item_id, menu and url fill either the
 * current OptionMenuItem or the current SubMenuItem, depending on whether the top-level block is
 * still open. Each item div's end tag stores the filled object and starts a new one. The top-level
 * array must exist before any sub block closes, because sub blocks attach to it by matching
 * sub_menu names.
 */
package jp.co.torvavel.hanshinvdaily;

import android.content.Context;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public final class OptionMenuParser
{
	public String optionMenuUrl = "";
	public Context context;

	public OptionMenuParser(HvdActivity context)
	{
		super();
		this.context = context;
		// optionMenuUrl is read from resources here; parseOptionMenu does not use it.
		optionMenuUrl = context.getResources().getString(R.string.option_menu_url);
	}

	///////////////////////////////////////////////////////////////////////////
	// parseOptionMenu
	//
	// オプションメニューパース
	//
	// option_menu 要素の終了時にメニュー配列を作成し、
	// 同じ階層の sub を含む要素の子要素をサブメニューとして
	// sub_menu の値が一致するメニューに割り当てる
	//
	///////////////////////////////////////////////////////////////////////////
	public final OptionMenuItem[] parseOptionMenu(XmlPullParser parser)
	{
		OptionMenuItem[] menus = null;
		ArrayList<OptionMenuItem> menuList = new ArrayList<OptionMenuItem>();
		OptionMenuItem menu = new OptionMenuItem();
		ArrayList<SubMenuItem> subMenuList = new ArrayList<SubMenuItem>();
		SubMenuItem subMenu = new SubMenuItem();

		try {
			// Parsing starts from whatever event the caller left the parser on and runs until
			// END_DOCUMENT.
			int eventType = parser.getEventType();

			// The end-tag branch compares against these two depths to tell block ends from item
			// ends.
			int menuDepth = 0;
			int itemDepth = 0;
			int subMenuItemCount = 0;
			int menuItemCount = 0;

			boolean isOption = false;
			String subMenuName = "";

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if (name.equals("div"))
						{
							String attrId;
							// Only the first attribute is read, so the matching value must come
							// first. A div with no attributes throws, and the catch below ends
							// parsing.
							attrId = parser.getAttributeValue(0);
							// The order of these tests matters. Exact "option_menu" is checked
							// before the contains test, and "sub_menu" before the broader
							// contains("sub"), so a sub_menu field is not taken for a sub block.
							// For example, "option_menu_2" counts one more top-level item and
							// records its depth.
							if (attrId.equals("option_menu"))
							{
								isOption = true;
								menuDepth = parser.getDepth();
							} else if (attrId.contains("option_menu"))
							{
								menuItemCount += 1;
								itemDepth = parser.getDepth();
							} else if (attrId.equals("item_id"))
							{
								if (isOption) {
									// next() here consumes the text event, and the loop's own
									// next() then moves past it. Text that is not an integer
									// throws into the catch.
									if (parser.next() == XmlPullParser.TEXT)
										menu.id = Integer.parseInt(parser.getText());
									} else {
										if (parser.next() == XmlPullParser.TEXT)
											subMenu.id = Integer.parseInt(parser.getText());
									}
								} else if (attrId.equals("menu"))
								{
									if (isOption) {
										if (parser.next() == XmlPullParser.TEXT) menu.name = parser.getText();
									} else {
										if (parser.next() == XmlPullParser.TEXT) subMenu.name = parser.getText();
									}
								} else if (attrId.equals("icon"))
								{
									// アイコン番号は保持しない（数値であることのみ確認）
									if (parser.next() == XmlPullParser.TEXT) Integer.parseInt(parser.getText());
								} else if (attrId.equals("url"))
								{
									if (isOption) {
										if (parser.next() == XmlPullParser.TEXT) {
											// A value of "none" is kept as is; any other text,
											// such as "/news", becomes home_domain followed by
											// "/news".
											if(!parser.getText().equals("none"))
												menu.url = this.context.getResources().getString(R.string.home_domain) + parser.getText();
											else
												menu.url = parser.getText();
										}
									} else {
										if (parser.next() == XmlPullParser.TEXT) {
											if(!parser.getText().equals("none"))
												subMenu.url = this.context.getResources().getString(R.string.home_domain) + parser.getText();
											else
												subMenu.url = parser.getText();
										}
									}
								} else if (attrId.equals("sub_menu"))
								{
									if (parser.next() == XmlPullParser.TEXT) menu.subMenuName = parser.getText();
								} else if (attrId.contains("sub"))
								{
									// A "sub" div at the top-level block's depth opens a sub menu
									// block named by its attribute value; at item depth it counts
									// one more sub item.
									if (menuDepth == parser.getDepth()) {
										subMenuName = attrId;
									} else if (itemDepth == parser.getDepth()) {
										subMenuItemCount += 1;
									}
								}
							}
							break;
						case XmlPullParser.END_TAG:

							if (parser.getName().equals("div"))
							{
								if (menuDepth == parser.getDepth())
								{
									if (isOption)
									{
										// The length comes from the counted item divs, so it must
										// match the number of items added at their end tags. If
										// fewer were added, get throws and the catch runs.
										menus = new OptionMenuItem[menuItemCount];
										for (int i = 0; i < menuItemCount; i++) {
											menus[i] = menuList.get(i);
										}
										isOption = false;
									} else
									{
										SubMenuItem[] subMenus = new SubMenuItem[subMenuItemCount];
										for (int i = 0; i < subMenuItemCount; i++) {
											subMenus[i] = subMenuList.get(i);
										}
										// If a sub block closes before the top-level block, menus
										// is still null, and this loop throws into the catch.
										for (int i = 0; i < menus.length; i++) {
											if (subMenuName.equals(menus[i].subMenuName)) {
												// Every menu whose subMenuName equals the block name
												// shares this same array.
												menus[i].subItems = subMenus;
											}
										}
										// These resets let the next sub block start from an empty
										// list and a zero count.
										subMenuList.clear();
										subMenuName = "";
										subMenuItemCount = 0;
									}
								} else if (itemDepth == parser.getDepth()) {
									if (isOption)
									{
										// isOption picks the target list: item ends inside the
										// top-level block go to menuList, and later ones go to
										// subMenuList.
										menuList.add(menu);
										menu = new OptionMenuItem();
									} else {
										subMenuList.add(subMenu);
										subMenu = new SubMenuItem();
									}
								}
							}
							break;
					}
					//逐次読み込み
					eventType = parser.next();
				}
			}
			catch (Exception ex){
				// On any failure, an error is shown with code 2 and menus is returned as it
				// stands, which is null if the top-level block never closed.
				ActivityHolder.activity.showFatalError(this.context, 2);
			}

			return menus;
		}
}
