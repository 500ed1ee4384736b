/*
 * Shows a landing page URL from the intent in a WebView with back, forward, reload and close
 * buttons. It builds an ELPush from credentials kept in preferences and registers itself as that
 * object's web view callback, so ELPush can have it load another URL through webReload. The inner
 * WebViewClient shows a progress dialog when a page starts and closes it on finish or error. On
 * every finished page it passes the URL to ELPush.checkCV.
 */
package com.google.android.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class ELWebActivity extends Activity implements ELPush.ELPushWebViewCallBack{

	/**
	 * The empty defaults are replaced in onCreate by preference values, which are null when a key
	 * is missing.
	 */
	private String regId = "";
	private String appId = "";
	private String code = "";
	private WebView webView;  
	private ProgressDialog progressDialog;
	/**
	 * Kept so the inner client can show the progress dialog on this activity.
	 */
	private Activity elWebActivity;
	private ELPush elPushUtil;

    protected void onCreate(Bundle _savedInstanceState){
		super.onCreate(_savedInstanceState);
		//画面の生成とレイアウトの定義
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature just above must stay before this call, or Android throws.
		setContentView(getResourcesId("el_activity_web", "layout"));
		String userAgentSuffix = null;
		try {
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null)
			{
				// Read from application meta-data; without the key or any meta-data, the user
				// agent stays unchanged.
				userAgentSuffix = appInfo.metaData.getString("eepush-useragent-suffix");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String sharePrefName = "KEY_APP_INFO_PREFERENCES";
		SharedPreferences preferences =
				getSharedPreferences(sharePrefName, Activity.MODE_PRIVATE);
		Map<String, ?> appinfo = preferences.getAll();
		regId = (String) appinfo.get("KEY_ARCHIVE_DEVICE_TOKEN");
		appId = (String) appinfo.get("KEY_ARCHIVE_APPLICATION_ID");
		code = (String) appinfo.get("KEY_ARCHIVE_APPLICATION_AUTH_CODE");
		elWebActivity = this;
		
		Intent intentData = super.getIntent();
		String _environment = intentData.getStringExtra("KEY_ENVIRONMENT");
		// Built after the credentials are read, since they go to its constructor.
		this.elPushUtil = new ELPush(this,appId,regId,code);
		this.elPushUtil.setEnvironment(_environment);
		this.elPushUtil.setIsRootWebView(true);
		this.elPushUtil.setELPushWebViewCallBacks(this);

		//urlをセット
		String url = intentData.getStringExtra("URL");

		//Webview初期化
		webView = findViewById(getResourcesId("webView1", "id"));    
		webView.setAlwaysDrawnWithCacheEnabled(true);    
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database and cache paths are folders named after the package under the app's files
		// directory.
		webView.getSettings().setDatabasePath(getFilesDir().getPath() + "/" + getPackageName() + "/database");
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		// 8*1024*1024 is 8,388,608 bytes, an 8 MiB cache.
		webView.getSettings().setAppCacheMaxSize(8*1024*1024);
		webView.getSettings().setAppCachePath(getFilesDir().getPath() + "/" + getPackageName() + "/cache");
		// Pages in this WebView cannot load file URLs.
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setSaveFormData(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		
		//内部リンク、タグのリンクをWEBVIEW内でリンク
		webView.setWebViewClient(new MyWebViewClient());

		//UAは任意のUAを設定。Defaultの後ろに追加する
		if(userAgentSuffix != null && userAgentSuffix.length() > 0){
			String userAgent = webView.getSettings().getUserAgentString();
			webView.getSettings().setUserAgentString(userAgent + userAgentSuffix);
		}
		// Loads whatever the URL extra holds; ELListActivity passes a non-empty landing or link
		// URL here.
		webView.loadUrl(url);

		//Webview内ボタン
		final Button backButton = findViewById(getResourcesId("btnBack", "id"));
		final Button nextButton = findViewById(getResourcesId("btnNext", "id"));
		final Button reloadButton = findViewById(getResourcesId("btnReload", "id"));
		final Button closeButton = findViewById(getResourcesId("btnClose", "id"));

		//ボタン押下処理
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});

		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
    
    //プログレス設定
  	class MyWebViewClient extends WebViewClient {
  		@Override
  		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
  			closeProgressDialog();
        }

  		@Override
  		public void onPageFinished(WebView view, String url){
  			closeProgressDialog();
  			// checkCV runs after the dialog is closed, once for each finished page.
  			super.onPageFinished(view, url);
  			//CVチェック
  			elPushUtil.checkCV(url);
  		}
  		
  		@Override
  		public void onPageStarted(WebView view, String url, Bitmap favicon){
  			super.onPageStarted(view, url, favicon);
  			// The null check keeps a single dialog even when several page starts arrive before a
  			// finish.
  			if(progressDialog == null){
  	           	progressDialog = ProgressDialog.show(elWebActivity, "", "loading...", false);
  			}
  		}
  	}

  	@Override
	protected void onResume() {
		super.onResume();
		this.elPushUtil.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.elPushUtil.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver held by ELPush when the screen is destroyed.
		unregisterReceiver(this.elPushUtil.receiver);
	}
	
  	//リソースIDを名前から取得
    public int getResourcesId(String Name,String Type) { return super.getResources().getIdentifier(Name, Type, getPackageName());    }

	//プログレスバー非表示
    private void closeProgressDialog(){
    	// dismiss can throw, for instance once the window is gone. The field is cleared either
    	// way, so the next page start can show a fresh dialog.
    	if(progressDialog != null){
			try{
				progressDialog.dismiss();
			 }catch (Throwable th) { progressDialog = null; return; } 
			progressDialog = null;
    	}
    }

  	@Override
	public void webReload(String url) {
  		// Called by ELPush through the callback set in onCreate; it loads the URL in the same
  		// WebView.
  		webView.loadUrl(url);
		
	}
}
