/*
 * Runs the app's startup sequence off the UI thread and then builds the main screen from its
 * result. doInBackground takes a command string: "1" fetches a decode key, takes the user-agent
 * suffix from it, ensures the T_KAKIN row and checks for a stored account, while "2" uses the
 * account already on the activity; both reach loadConfigAndMenus once an account is known.
 * loadConfigAndMenus downloads the settings and option-menu XML, syncs PUSH_OPT with the
 * configured push items, checks the app version and obtains a push id if none is stored. It
 * returns a status string that onPostExecute, on the UI thread, turns into a fatal error or an
 * account chooser, or else uses to configure the WebView, toolbar button and layout.
 */
package jp.co.torvavel.hanshinvdaily;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.android.billingclient.api.v_2;
import loader.XmlLoader;
import permission.PermissionRequester;

public final class StartupTask extends AsyncTask<String, Void, String> {
	public HvdActivity activity;
	public Resources resources;
	public String account;
	public boolean pushEnabled;
	/**
	 * Created per command in doInBackground and passed to d() in its finally block, so it is only
	 * used during the background run.
	 */
	public v_2 database;
	/**
	 * Set by loadConfigAndMenus, possibly to null, and copied to the activity in onPostExecute.
	 */
	public AppSettings config;
	public OptionMenuItem[] menus;
	/**
	 * Counts one-second waits for push registration; it starts at 0 and the wait loop stops once
	 * it reaches 10.
	 */
	public int retryCount;
	
	public StartupTask(HvdActivity context, Resources res) {
		this.account = "";
		this.database = null;
		this.config = null;
		this.menus = null;
		this.retryCount = 0;
		
		this.activity = context;
		this.resources = res;
	}

	// creates the T_KAKIN row when the table is still empty
	public final void insertDefaultKakinRow() {
		Cursor cursor = ((SQLiteDatabase) this.database.b).rawQuery(String.format("SELECT COUNT(*) FROM %s;", "T_KAKIN"), null);
		int count = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		// Only an empty table gets the default row, so calling this on every startup keeps a
		// single row. The char '0' formats as "0", and INSDAT is the current local time as 14
		// digits in yyyyMMddHHmmss form.
		if (count == 0) {
			String insDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
			String sql = String.format("INSERT INTO %s (KAKIN_FLG, INSDAT) VALUES('%s', '%s');", "T_KAKIN", '0', insDate);
			((SQLiteDatabase) this.database.b).execSQL(sql);
		}
	}

	@Override
    public final String doInBackground(String... param) {
    	String result = "";
    	
    	String command = "";
    	try {
    		// An empty parameter array throws here; the finally block still runs, with database
    		// still null.
    		command = param[0];

    		String key = "";
    		if ("1".equals (command)){
    			RsaKeyFetcher keyFetcher = new RsaKeyFetcher(this.activity);
    			key = keyFetcher.getDecodeKey();
    			// The fetcher's failure strings "-14", "-15" and "-16" pass straight to
    			// onPostExecute, which turns them into fatal errors 14, 15 and 16.
    			if (key == "-14"){
    				result = "-14";
    				return result;
    			}else if (key == "-15"){
    				result = "-15";
    				return result;
    			}else if (key == "-16"){
    				result = "-16";
    				return result;
    			}

    			// The key needs at least three &-separated fields, each with a value after its
    			// first =. For a key a=x&b=y&c=z the suffix becomes y. A missing field or value,
    			// or a null key, throws and becomes DECRYPTION_EXCEPTION, fatal error 17.
    			try { //user-agent-suffix情報を取り出す (3項目すべて必須)
    				String[] columns = key.split("&");

    				String fullUserAgent = columns[0].split("=")[1];
    				this.activity.userAgentSuffix = columns[1].split("=")[1];
    				String docomo2 = columns[2].split("=")[1];

    			}catch (Exception e){
    				result = "DECRYPTION_EXCEPTION";
    				return result;
    			}


    			// Created only after the key checks pass, so the early returns above leave
    			// database null and the finally block skips it.
    			this.database = new v_2(this.activity);
    			this.insertDefaultKakinRow();

    			// Decides further down whether loadConfigAndMenus waits for push registration.
    			this.pushEnabled = this.activity.playServicesAvailable;

    			this.getVersionCode();
    			this.account = this.database.f();
    			
    			// An empty stored account gives status 1, which sends the UI to the account
    			// chooser. Any other account loads the config and menus under it.
    			int status = 0;
    			if (this.account.equals("")) { status = 1; }
    			switch (status) {
	    			
	    			case 1:
		    			//display account select dialog.....
	    				result = "DISPLAY_ACCOUNT_SELECT_DIALOG";
		    			break;
		    			
	    			case -1:
		    			result = "ACCOUNT_ERROR";
	    				break;
	    				
	    			case 0:
		    			result = this.loadConfigAndMenus();
	    				break;
		    			
	    			default:
	    				result = "CALLED_FROM_UNKNOWN";
		    			break;
    			}
    		}else if ("2".equals(command)){
    			// Command "2" skips the key fetch and the T_KAKIN check, and it takes the account
    			// from the activity rather than from the database.
    			this.database = new v_2(this.activity);
    			this.account = this.activity.accountName;
    			result = this.loadConfigAndMenus();
    		}else{
    			result = "CALLED_FROM_UNKNOWN";
    		}
    			
		}finally{
			// Calls d() on every exit from the command branches, including early returns and
			// exceptions, but only once a v_2 exists.
			if (this.database != null){
				this.database.d();
			}
		}

    	return result;
    }

    @Override
    public final void onPostExecute(String result)
    {
		super.onPostExecute(result);

        if(this.activity == null){
        	return;
        }
		// Error results stop here before any screen is built. The fatal codes are 14–16 for key
		// errors, 17 for a bad key format, 0 for an account error, 2 for "-2", 21 for config, 24
		// for an outdated app and 1 for a missing menu.
		if (result == "-14"){
			this.activity.showFatalError(this.activity, 14);
			return;
		}else if (result == "-15"){
			this.activity.showFatalError(this.activity, 15);
			return;
		}else if (result == "-16"){
			this.activity.showFatalError(this.activity, 16);
			return;
		}else if ((result == "DECRYPTION_EXCEPTION")){
			this.activity.showFatalError(this.activity, 17);
			return;
		}else if (result == "CALLED_FROM_UNKNOWN"){
			//Nothing to do here?
			return;
		}else if (result == "DISPLAY_ACCOUNT_SELECT_DIALOG"){
			//display account select dialog.....
			AccountManager accountManager = AccountManager.get(this.activity);
			// Offers only Google accounts and always prompts, even with a single account; request
			// code 42 identifies the answer in the activity.
			Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
			this.activity.startActivityForResult(intent, 42);
			return;
		}else if (result == "ACCOUNT_ERROR"){
			this.activity.showFatalError(this.activity, 0);
			return;
		}else if (result == "-2"){
			this.activity.showFatalError(this.activity, 2);
			return;
		}else if (result == "XML_CONFIG_ERROR"){
			this.activity.showFatalError(this.activity, 21);
			return;
		}else if (result == "NEED_VERSIONUP" ){
			this.activity.showFatalError(this.activity, 24);
			return;
		}else if (result == "MENU_HTML_NOT_FOUND") {
			this.activity.showFatalError(this.activity, 1);
			return;
		}else if (result == "-25"){
			HvdActivity.showErrorMessage(this.activity, 26);
		}

		// On the "" and "-25" paths, both config and menus are non-null here.
		this.activity.accountName = this.account;
		this.activity.menuItems = this.menus;
		this.activity.purchaseInfo = this.config;

		this.activity.webView.clearCache(true);
		this.activity.webView.clearFormData();
		this.activity.webView.clearHistory();
		this.activity.webView.getSettings().setJavaScriptEnabled(true);
		this.activity.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Page JavaScript reaches javaScriptObject under the name held in the
		// java_script_interface_name resource.
		String javaScriptInterfaceName = this.activity.getResources().getString(R.string.java_script_interface_name);
		this.activity.webView.addJavascriptInterface(this.activity.javaScriptObject, javaScriptInterfaceName);
		this.activity.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		this.activity.webView.getSettings().setDomStorageEnabled(true);// WebStorageの使用を許可

		// userAgent keeps the WebView's default string; the suffix from the decoded key is
		// appended only to the value the WebView sends.
		this.activity.userAgent = this.activity.webView.getSettings().getUserAgentString();

		this.activity.webView.getSettings().setUserAgentString(this.activity.userAgent + this.activity.userAgentSuffix);

		ProgressChromeClient chromeClient = new ProgressChromeClient(this.activity);
		this.activity.webView.setWebChromeClient(chromeClient);

		// WebViewClientの設定
		WebViewClient webViewClient =  new AppWebViewClient(this.activity);
		this.activity.webView.setWebViewClient(webViewClient);
		
        this.activity.toolbarButton = new ImageButton(this.activity);

        // Toolbar button settings
        this.activity.toolbarButton.setOnClickListener(new ButtonClickListener(this.activity));
        this.activity.toolbarButton.setOnTouchListener(new ImageTouchListener(this.activity));

        this.activity.toolbarButton.setImageResource(R.drawable.btn_reload);
        // Drawn at half opacity (128 of 255) and hidden until other code shows it.
        this.activity.toolbarButton.setImageAlpha(128);
        
        this.activity.toolbarButton.setBackground(null);
        this.activity.toolbarButton.setVisibility(View.INVISIBLE);
        
        // On API 33 and above, notifications need a runtime permission. It is requested, with
        // request code 1, only when it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	if (this.activity.checkPermission(Manifest.permission.POST_NOTIFICATIONS,
        			android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            	PermissionRequester.request(1, this.activity, new String[]{Manifest.permission.POST_NOTIFICATIONS});
            }
        }
        // loadConfigAndMenus sets mode to -1 when push registration is not confirmed; any non-zero
        // mode shows message 26.
        if (this.activity.mode != 0){
			HvdActivity.showErrorMessage(this.activity.webView.getContext(), 26);
		}
        
        this.activity.restorePurchases();
        String kakinInsDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
        // The UPDATE has no WHERE clause, so every T_KAKIN row is reset to flag "0" with the
        // current time; an empty table is left unchanged.
        String kakinSql = String.format("UPDATE %s set KAKIN_FLG='%s', INSDAT='%s';", "T_KAKIN", "0", kakinInsDate);
        ((SQLiteDatabase) this.activity.dbHelper.b).execSQL(kakinSql);

		// The WebView is added first and the reload button after it, so the button draws on top,
		// anchored bottom-right.
		FrameLayout rootLayout = new FrameLayout(this.activity);
		this.activity.setContentView(rootLayout);

        rootLayout.addView(this.activity.webView);

        // Toolbar button settings
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        rootLayout.addView(this.activity.toolbarButton, params);

		// Menus were only just assigned, so the options menu is rebuilt from them.
		this.activity.invalidateOptionsMenu();
    }

	/**
	 * Returns "" on success, "-25" when no push id was fetched, or NEED_VERSIONUP,
	 * MENU_HTML_NOT_FOUND or XML_CONFIG_ERROR. It writes config and menus as it goes and needs
	 * database to be open.
	 */
	public final String loadConfigAndMenus() {
		String result = "";
		SettingsParser settingParser = new SettingsParser(this.activity);
		Element dom = null;
		OptionMenuParser optionMenuParser = null;
		XmlPullParser parser = null;
		
		try {
			String configUrl = settingParser.context.getResources().getString(R.string.default_domain) + settingParser.settingUrl;
			dom = XmlLoader.loadDocument(this.activity, configUrl);
			// A null document from the default domain triggers one retry on the sub domain. If
			// that also fails, message 21 is shown and XML_CONFIG_ERROR follows below. An
			// exception skips any remaining fallback and leaves dom null.
			if (dom == null) {
				// fall back to the sub domain
				configUrl = settingParser.context.getResources().getString(R.string.sub_domain) + settingParser.settingUrl;
				dom = XmlLoader.loadDocument(settingParser.context, configUrl);
				if (dom == null) {
					HvdActivity.showErrorMessage(settingParser.context, 21);
				}
			}
		} catch (Exception e) {
		} 
		
		AppSettings new_config = null;
		if (dom != null) {
			try {
				new_config = settingParser.parseSettings(dom);
			} catch (Exception e) {
			}
		}
		// Assigned even when parsing failed, so a failed run clears an earlier config.
		this.config = new_config;
		
		if (new_config != null) {
			new_config.userAgentSuffix = this.activity.userAgentSuffix;
			String endTime = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
			// Every PUSH_OPT row is marked ended before the loop revives the ones still
			// configured, so IDs that left the config keep END_FLG "1". These timestamps use
			// yyyyMMdd HHmmss with a space, unlike the 14-digit form used for T_KAKIN.
			String endSql = String.format("UPDATE %s set END_FLG='%s', UPDATE_TIME='%s';", "PUSH_OPT", "1", endTime);
			((SQLiteDatabase) this.database.b).execSQL(endSql);
			PushItem pushItem;
			boolean item_exists;
			for (int i = 0; i < this.config.pushItems.size(); i ++) {
				pushItem = this.config.pushItems.get(i);
				String countSql = String.format("SELECT COUNT(*) FROM %s WHERE ID = ?;", "PUSH_OPT");
				Cursor cursor = ((SQLiteDatabase) this.database.b).rawQuery(countSql, new String[]{String.valueOf(pushItem.number)});
				int count = 0;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						count = cursor.getInt(0);
					}
					cursor.close();
				}
				item_exists = count != 0;
				// An existing ID keeps its ONNOFF_OPT, so its on/off setting survives. Only name,
				// order, END_FLG and UPDATE_TIME are refreshed.
				if (item_exists) {
					String updateTime = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
					((SQLiteDatabase) this.database.b).execSQL(
							"UPDATE PUSH_OPT set NAME=?, ORDER_NUM=?, END_FLG=?, UPDATE_TIME=? WHERE ID=?;",
							new Object[]{pushItem.name, pushItem.order, "0", updateTime, pushItem.number});
				} else {
					// A new ID is inserted switched on ("1") and sets forceRegister on the
					// activity.
					this.activity.forceRegister = true;
					String createTime = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
	    			((SQLiteDatabase) this.database.b).execSQL(
	    					"INSERT INTO PUSH_OPT (ID, NAME, ORDER_NUM, ONNOFF_OPT, END_FLG, CREATE_TIME, UPDATE_TIME) VALUES(?, ?, ?, ?, ?, ?, ?);",
	    					new Object[]{pushItem.number, pushItem.name, pushItem.order, "1", "0", createTime, createTime});
				}
			}
			// check app version
			boolean app_upgrade = false;
			try {
	        	// Versions are compared numerically, segment by segment. For example, config
	        	// "2.10" against installed "2.9" needs an update because 9 < 10, and "2.1" against
	        	// "2.1.5" does not. A segment the installed version lacks counts as 0, so config
	        	// "2.1.1" against "2.1" needs one. A non-numeric segment throws, and app_upgrade then
	        	// stays false.
	        	String[] config_app_version = this.config.version.split("\\.");
				PackageManager pm = this.activity.getPackageManager();
	        	PackageInfo packageInfo = pm.getPackageInfo(this.activity.getPackageName(), PackageManager.GET_META_DATA);
	        	String[] current_app_version = packageInfo.versionName.split("\\.");
	        	int config_cur, installed_cur;
	        	for (int i = 0;i < config_app_version.length; i ++) {
	        		config_cur = Integer.parseInt(config_app_version[i]);
	        		installed_cur = i < current_app_version.length ? Integer.parseInt(current_app_version[i]) : 0;
	        		if (installed_cur < config_cur) {
	        			app_upgrade = true;
	        			break;
	        		} else if (installed_cur > config_cur) {
						break;
					}
	        	}
			} catch (Exception e) {
			}
			
			// An outdated app returns here, before the menu is loaded or any push id is requested.
			if (app_upgrade) {
				result = "NEED_VERSIONUP";
			} else {
				optionMenuParser = new OptionMenuParser(this.activity);
				try {
					parser = XmlLoader.loadPullParser(optionMenuParser.context,
							optionMenuParser.context.getResources().getString(R.string.default_domain) + optionMenuParser.optionMenuUrl);
					// Same fallback as the settings load. Only the three listed exception types
					// are caught, and they leave parser null.
					if (parser == null) {
						// fall back to the sub domain
						parser = XmlLoader.loadPullParser(optionMenuParser.context,
								optionMenuParser.context.getResources().getString(R.string.sub_domain) + optionMenuParser.optionMenuUrl);
					}
				} catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
				}

				OptionMenuItem[] new_menus = null;
				if (parser != null) {
					try {
						new_menus = optionMenuParser.parseOptionMenu(parser);
					} catch (Exception e) {
					}
				}
				this.menus = new_menus;

				if (new_menus != null) {
					// preparePushIdRow runs before getPushId, and again before the UPDATE below.
					// That UPDATE has no WHERE clause and so writes every PUSHID_INFO row.
					this.database.preparePushIdRow();
					if (this.database.getPushId().isEmpty()) {

						String uri = this.resources.getString(R.string.default_domain) + this.resources.getString(R.string.push_id_url);

						String pushId = "";
						try {
							// Posts p1 set to the current 14-digit timestamp, with 10-second
							// connect and read timeouts. Redirects are not followed, so a redirect
							// status yields no id.
							URL url = new URL(uri);
							HttpURLConnection urlCon = (HttpURLConnection)url.openConnection();
							urlCon.setRequestMethod("POST");
							urlCon.setDoOutput(true);
							urlCon.setInstanceFollowRedirects(false);

							Date date = new Date(System.currentTimeMillis());
							String postStr = "p1="+new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
							urlCon.setConnectTimeout(10000);
							urlCon.setReadTimeout(10000);
							urlCon.connect();

							OutputStream os = urlCon.getOutputStream();
							os.write(postStr.getBytes());
							os.close();

							InputStream in = null;
							// If getInputStream throws, the error stream is taken instead. The
							// finally block then checks the response code, and only a 200 response
							// body is read.
							try {
								in = urlCon.getInputStream();
							} catch(IOException ignore){
								in = urlCon.getErrorStream();
							}finally{
								int status = urlCon.getResponseCode();
								String msg = urlCon.getResponseMessage();

								if (status == HttpURLConnection.HTTP_OK){
						        	BufferedInputStream bis = null;
						        	ByteArrayOutputStream data = null;
						        	bis = new BufferedInputStream(in);
						        	data = new ByteArrayOutputStream();
						        	int byteSize = 1024;
						        	byte[] buf = new byte[byteSize];
						        	for(;;){
						        		int size = bis.read(buf);
						        		if(size < 0){
						        			break;
						        		}
						        		data.write(buf, 0, size);
						        	}

						        	// The body is decoded as Shift_JIS. The id is everything from
						        	// the first "An@" onward, with each CRLF pair removed:
						        	// "ok\r\nAn@12\r\n" yields "An@12". Without the marker, pushId
						        	// stays empty.
						        	String response = data.toString("SJIS");
						        	bis.close();
						        	data.close();
						        	urlCon.disconnect();

						        	int cnt = response.indexOf("An@");

					        		if (cnt!=-1){
					        			pushId = response.substring((response.indexOf("An@"))).replace("\r\n", "");
									}
								}else{
									urlCon.disconnect();
								}
							}
						}catch(Exception e){
							// Any failure is only logged; pushId stays empty and "-25" follows.
							Log.e("AsyncHttpTask", e.toString());
						}

						// "-25" returns before the registration wait, so mode is not changed on
						// this path.
						if (pushId.isEmpty()){
							return "-25";
						}else{
							this.database.preparePushIdRow();
							String pushIdInsDate = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
							((SQLiteDatabase) this.database.b).execSQL(
									"UPDATE PUSHID_INFO set PUSHID=?, PUSHID_INSDAT=?;",
									new Object[]{pushId, pushIdInsDate});
				    	}
			        }

					if (this.pushEnabled) {
						// wait up to 10 seconds for the push registration
						do {
							try {
								Thread.sleep(1000);
								this.retryCount ++;
							} catch (InterruptedException e) {
							}
						} while (this.activity.registrationStatus == 0 && this.retryCount < 10);
						// Success with mode unchanged needs a non-empty registration id and at
						// least one PUSH_OPT row. Every other outcome falls through and sets mode
						// to -1, which makes onPostExecute show message 26.
						if (this.activity.registrationId != null && this.activity.registrationId != "" && this.pushEnabled) {
							Cursor cursor = ((SQLiteDatabase) this.database.b).rawQuery(String.format("SELECT COUNT(*) FROM %s;", "PUSH_OPT"), null);
							int count = 0;
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									count = cursor.getInt(0);
								}
								cursor.close();
							}
							if (count != 0) {
								return "";
							}
						}
						this.activity.mode = -1;
						result = "";
					} else {
						// With push disabled there is no wait, and mode stays as it was.
						result = "";
					}

				} else {
					result = "MENU_HTML_NOT_FOUND";
				}
			}
		} else {
			result = "XML_CONFIG_ERROR";
		}
		return result;
	}

	/**
	 * Returns the installed versionCode, or -1 after logging when the package lookup fails.
	 */
	public final int getVersionCode(){
		try {
			PackageManager pm = this.activity.getPackageManager();
	        PackageInfo packageInfo = pm.getPackageInfo(this.activity.getPackageName(), PackageManager.GET_META_DATA);
	        return packageInfo.versionCode;
		} catch (Exception e) {
			Log.e("AsyncHttpTask","getVersionCode:" + e);
			return -1;
		}
    }
}
