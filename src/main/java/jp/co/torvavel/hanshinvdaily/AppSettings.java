/*
 * Holds the app-wide settings in one shared static instance that SettingsParser fills in place and
 * AppWebViewClient reads. memberStatus starts at "-1", which the web client treats as a non-member
 * because only "1" counts.
 */
package jp.co.torvavel.hanshinvdaily;

import java.util.ArrayList;

public final class AppSettings
{
	public static AppSettings instance = new AppSettings();

	public String version;
	public String memberStatus;
	public String userAgentSuffix;
	public ArrayList<PushItem> pushItems = null;
	public ArrayList<ProductInfo> productInfos = null;
	public int addHour = 0;
	public long restoreIntervalMs = 60L * 1000L;	// 初期値として1.0min

	public AppSettings()
	{
		this.version = "1.00";
		this.pushItems = new ArrayList<PushItem>(5);

		this.productInfos = new ArrayList<ProductInfo>(2);

		this.memberStatus = "-1";
		this.userAgentSuffix = "";
	}
}
