package com.google.android.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * EEPUSHライブラリです。 HistoryAlert機能、WebView機能
 * を使用する場合にこのクラスを利用します
 *
 */
public class ELPush implements ELConversion.ConversionCallbacks, ELHistoryAlert.HistoryAlertCallbacks {

	/**
	 * EEPUSHページを読み込むビューを受け取るコールバックが利用するメソッドです
	 * webview上にpushHisotry機能を表示する場合にこのメソッドをinterfaceで定義して
	 * ELPushライブラリで起動させることで指定されたURLの表示が可能となります
	 */
	public interface ELPushWebViewCallBack {
		/**
		 * Called with the URL as received when window type "0" arrives while the WebView screen is on
		 * top.
		 */
		public void webReload(String url);

	}

	// 本番環境
	private static final String PROD_BASE_URL = "https://eepush.jp/api/";

	// テスト環境
	private static final String TEST_BASE_URL = "https://test.eepush.jp/api/";

	// 開発環境
	private static final String DEV_BASE_URL = "http://172.16.88.131:8082/api/";

	// eepushに登録済みのアプリケーションID
	private String sAppId;

	// eepushに登録済みのデバイストークン
	private String sDeviceId;

	// eepushに登録済みのアプリコード
	private String sAppCd;

	// Android OS 識別コード
	private static final String OS_TYPE = "2";

	// コンテキスト
	private Context context;

	// Activity
	private Activity rootActivity;

	// WebView
	private WebView webView;

	// WebView表示用コールバック
	private ELPushWebViewCallBack elPushWebViewCallBack;

	// NotificationManager
	private NotificationManager manager;

	// CVコンバージョンタイマーインターバル
	private int cvDataTimerInterval;

	// handler
	private Handler handler;

	// CV処理クラス
	private ELConversion conversion;

	/**
	 * Read by getBaseUrl: "development" and "test" select those servers, and any other value,
	 * including this empty default, selects production. It is also passed to ELListActivity and
	 * ELWebActivity as the KEY_ENVIRONMENT extra.
	 */
	private String environment = "";

	// 一時的にCV情報取得を行うかどうかを判定するフラグ
	private String checkCVTemporarily = null;

	// 排他制御用Object
	private static final Object lock = new Object();

	// 履歴保存期間
	private static int HISTORY_SAVE_DAY_LIMIT = -90;

	// 最大履歴取得件数
	private static int MAX_NUMBER_OF_HISTORY_DISPLAY = 100;

	/**
	 * Holds only the receiver created last. The 5-argument constructor assigns it three times
	 * (once in init and twice after it), so the earlier receivers stay registered but can no
	 * longer be reached through this field.
	 */
	public BroadcastReceiver receiver;

	// function設定ID
	private static final String KEY_FUNCTION_SET = "KEY_FUNCTION_SET";
	// function設定　SharedPreferences
	private static final String KEY_FUNCTION_SET_PREFERENCES = KEY_FUNCTION_SET
			+ "_PREFERENCES";
	// function設定　コンバージョン取得を行う
	private static final String FUNCTION_ALL = "3";

	// バッジ表示用TextView
	private TextView badgeTextView;

	// 履歴アラート用
	private Boolean showAlertFlag = false;

	// 履歴リストがトップ画面か選別用
	private Boolean isRootHistoryListView = false;

	// Webviewがトップ画面かの選別用
	private Boolean isRootWebView = false;

	// 復帰用フラグ
	private Boolean isRestart = true;

	// インテントへ遷移するかどいか
	private Boolean intentAfterFlag = false;

	/**
	 * Registers none of the openlp or openWebview receivers that the 5-argument constructor adds,
	 * so an instance built here does not react to those broadcasts.
	 */
	public ELPush(Activity context, String appId, String deviceId, String appCd) {
		// cvDataTimerInterval still holds the field default of 0 at this point, so init stores 0
		// as the conversion timer interval.
		init(context, appId, deviceId, appCd, cvDataTimerInterval);
	}

	public ELPush(Activity context, String appId, String deviceId,
			String appCd, int cvDataTimerInterval) {
		// init has to run first, because it sets context and handler, and registerAppReceiver and
		// the receivers below use both.
		init(context, appId, deviceId, appCd, cvDataTimerInterval);

		// LP表示用のBroadcastReceiverを登録
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The WebView is opened 500 ms later on the handler's thread, not inside onReceive
				// itself.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// WebView表示、ステータス処理を実施
						showWebView(intent.getStringExtra("URL"), ELConst.LP_WINDOW_WEB_VIEW, false);
					}
				}, 500);

			}
		};
		IntentFilter filter = new IntentFilter("jp.eepush.action.openlp");
		registerAppReceiver(receiver, filter);

		// Same handling without the delay. showWebView sends this openWebview action itself when
		// the history list or the WebView screen is on top, so this receiver is the one that picks
		// those URLs up.
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// WebView表示、ステータス処理を実施
				showWebView(intent.getStringExtra("URL"), ELConst.LP_WINDOW_WEB_VIEW, false);
			}
		};
		IntentFilter filterWebview = new IntentFilter(
				"jp.eepush.action.openWebview");
		registerAppReceiver(receiver, filterWebview);

	}

	/**
	 * アプリ内からのブロードキャストのみを受け取るレシーバーを登録します
	 *
	 * @param receiver
	 * @param filter
	 */
	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		// From API 33 (TIRAMISU) a receiver registered at run time must declare whether it is
		// exported, and RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older
		// versions have no such flag and use the two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.context.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Constructor for a plain Context such as a service. It stores the credentials and a Handler
	 * but sets neither rootActivity nor any receiver, so the alert and the Activity-based branches
	 * of showWebView only log or do nothing for this instance. Any exception here, such as a null
	 * argument reaching URLEncoder, is only printed, which leaves the later fields unset.
	 */
	public ELPush(Context context, String appId, String deviceId, String appCd) {
		try {
			// The fields hold the encoded form because getByteArrayFromURL puts them into request
			// headers unchanged.
			this.sAppId = URLEncoder.encode(appId, "UTF-8");
			this.sDeviceId = URLEncoder.encode(deviceId, "UTF-8");
			this.sAppCd = URLEncoder.encode(appCd, "UTF-8");

			this.context = context;
			manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// A Handler built without arguments binds to the Looper of the calling thread, so
			// every handler.post in this class runs on the thread that created the object.
			handler = new Handler();

			// アプリケーションIDとデバイストークンを保存
			saveAppInfo();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * WebViewを表示させるコールバックを定義するメソッドです
	 *
	 * @param elPushWebViewCallBack
	 */
	public void setELPushWebViewCallBacks(
			ELPushWebViewCallBack elPushWebViewCallBack) {
		this.elPushWebViewCallBack = elPushWebViewCallBack;
	}

	/**
	 * ELPushクラスを初期化します
	 *
	 * @param context
	 * @param appId
	 * @param deviceToken
	 * @param appCode
	 * @param cvDataTimerInterval
	 */
	public void init(Activity context, String appId, String deviceToken,
			String appCode, int cvDataTimerInterval) {
		try {
			this.sAppId = URLEncoder.encode(appId, "UTF-8");
			this.sDeviceId = URLEncoder.encode(deviceToken, "UTF-8");
			this.sAppCd = URLEncoder.encode(appCode, "UTF-8");

			this.context = context;
			// rootActivity is needed by the push alert in getPushExDo and by every branch of
			// showWebView that starts an Activity, sends a broadcast or finishes the screen.
			this.rootActivity = context;
			this.cvDataTimerInterval = cvDataTimerInterval;

			manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			handler = new Handler();

			// アプリケーションIDとデバイストークンを保存
			saveAppInfo();

			// Reacts to the broadcast sent by onMessage. isRestart is true only between onResume
			// and onPause, so a push that arrives while the Activity is paused is picked up by the
			// showHistoryAlert call in onResume instead.
			this.receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (isRestart == true) {
						showHistoryAlert(context);
					}

				}
			};

			// Push通知時にPush履歴を読み込むイベント
			IntentFilter filter = new IntentFilter(
					"jp.eepush.action.push.notification");
			registerAppReceiver(receiver, filter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 復帰時に履歴アラートを表示させるメソッドです
	 */
	public void onResume(Activity context) {
		// Turns the receiver from init back on and refreshes history, badge and alert at once,
		// which covers pushes that arrived while the Activity was paused.
		isRestart = true;
		showHistoryAlert(context);
	}

	/**
	 * 一時停止時に復帰用フラグを解除します
	 */
	public void onPause(Activity context) {
		isRestart = false;
	}

	/**
	 * Push履歴画面を起動させます
	 */
	public void showPushHistory() {
		// Marks that a library screen is being opened, so the next showHistoryAlert run clears the
		// flag and skips its alert instead of showing one over the list.
		intentAfterFlag = true;
		Intent intent = new Intent(context, ELListActivity.class);
		intent.putExtra("KEY_ENVIRONMENT", environment);
		context.startActivity(intent);
	}

	/**
	 * アプリケーションIDとデバイストークンを保存します
	 */
	private void saveAppInfo() throws UnsupportedEncodingException {
		SharedPreferences pref = context.getSharedPreferences(
				"KEY_APP_INFO_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Stored as the app passed them: every reader encodes them once again for the headers.
		editor.putString("KEY_ARCHIVE_APPLICATION_ID", URLDecoder.decode(sAppId, "UTF-8"));
		editor.putString("KEY_ARCHIVE_DEVICE_TOKEN", URLDecoder.decode(sDeviceId, "UTF-8"));
		editor.putString("KEY_ARCHIVE_APPLICATION_AUTH_CODE", URLDecoder.decode(sAppCd, "UTF-8"));
		// commit writes synchronously, so another instance can read the credentials as soon as
		// this returns.
		editor.commit();
		// From a constructor, environment is still "" here, so this overwrites any stored
		// environment with the empty string until setEnvironment is called again.
		saveEnvironment(environment);
	}

	/**
	 * アプリケーションIDとデバイストークンを読み込みます
	 */
	private void loadAppInfo() {
		SharedPreferences pref = context.getSharedPreferences(
				"KEY_APP_INFO_PREFERENCES", Context.MODE_PRIVATE);

		// The empty defaults turn a missing entry into an empty header value rather than null.
		String sAppId = pref.getString("KEY_ARCHIVE_APPLICATION_ID",
				"");
		String sDeviceId = pref.getString(
				"KEY_ARCHIVE_DEVICE_TOKEN", "");
		String sAppCd = pref.getString(
				"KEY_ARCHIVE_APPLICATION_AUTH_CODE", "");
		try {
			this.sAppId = URLEncoder.encode(sAppId, "UTF-8");
			this.sDeviceId = URLEncoder.encode(sDeviceId, "UTF-8");
			this.sAppCd = URLEncoder.encode(sAppCd, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * eepushの画面へ遷移したことを設定します
	 *
	 * @param intentAfterFlag
	 */
	public void setIntentAfterFlag(Boolean intentAfterFlag) {
		this.intentAfterFlag = intentAfterFlag;
	}

	/**
	 * PushHistory一覧が最上位ビューかどうかをセットします
	 *
	 * @param isRootHistoryListView
	 */
	public void setIsRootHistoryListView(Boolean isRootHistoryListView) {
		this.isRootHistoryListView = isRootHistoryListView;
	}

	/**
	 * Webviewが最上位ビューかどうかをセットします Webviewが表示されたときにTrueを渡して下さい
	 *
	 * @param isRootWebView
	 */
	public void setIsRootWebView(Boolean isRootWebView) {
		this.isRootWebView = isRootWebView;
	}

	/**
	 * アプリ内に表示させたいPush通知履歴の件数を設定します
	 *
	 * @param displayNumber
	 */
	public void setHistoryDisplayNumeber(int displayNumber) {
		// Read by getNumbrOfHistoryDisplay, which treats 0 as "not set", so passing 0 brings back
		// the default of 100. Negative values are stored unchanged.
		SharedPreferences preferences = context
				.getSharedPreferences("KEY_APP_INFO_PREFERENCES",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("KEY_HISTORY_DISPLAY_NUMBER", displayNumber);
		editor.commit();
	}

	/**
	 * 環境変数を設定します 本番環境→ production テスト環境→ test 開発環境→ development
	 * の順で定義します
	 *
	 * @param environmentCode
	 */
	public void setEnvironment(String environmentCode) {
		// getBaseUrl reads the field, not the stored copy, so requests from this instance switch
		// servers at once. The stored copy is what loadEnvironment returns.
		saveEnvironment(environmentCode);
		this.environment = environmentCode;
	}

	/**
	 * LP表示用のWebViewを設定します
	 *
	 * @param webView
	 */
	public void setWebview(WebView webView) {
		this.webView = webView;
	}

	/**
	 * 環境設定に応じたベースURLを返します 本番環境、テスト環境、開発環境の切り替えが可能となります
	 *
	 * @return BASE_URL
	 */
	private String getBaseUrl() {
		String BASE_URL = null;
		// Matching is case-sensitive. For example, "development" gives the manifest value or
		// DEV_BASE_URL, "test" gives TEST_BASE_URL, and "", "production" or "Test" give
		// PROD_BASE_URL.
		if (environment.equals("development")) {
			BASE_URL = getDevelopmentBaseUrl();
		} else if (this.environment.equals("test")) {
			BASE_URL = TEST_BASE_URL;
		} else {
			BASE_URL = PROD_BASE_URL;
		}
		return BASE_URL;
	}

	/**
	 * 開発環境のベースURLを返します AndroidManifestのmeta-data "eepush-development-url"
	 * があればその値、なければ DEV_BASE_URL です
	 */
	private String getDevelopmentBaseUrl() {
		try {
			// metaData is filled only when GET_META_DATA is requested; if the bundle is null,
			// DEV_BASE_URL is used.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				// The default argument covers a manifest that has meta-data but no entry under
				// this key.
				return info.metaData.getString("eepush-development-url", DEV_BASE_URL);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return DEV_BASE_URL;
	}

	/**
	 * 環境変数を保持保存します
	 *
	 * @param environmentCode
	 */
	private void saveEnvironment(String environmentCode) {
		SharedPreferences pref = context.getSharedPreferences(
				"KEY_ENVIRONMENT_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("KEY_ENVIRONMENT", environmentCode);
		editor.commit();
	}

	/**
	 * 環境変数を読み込みます
	 */
	public String loadEnvironment() {
		SharedPreferences pref = context.getSharedPreferences(
				"KEY_ENVIRONMENT_PREFERENCES", Context.MODE_PRIVATE);
		String sEnvironment = pref.getString("KEY_ENVIRONMENT", "");
		return sEnvironment;
	}

	/**
	 * 指定されたURLからのbyteデータ取得を行います
	 *
	 * @param _pUrl
	 *            URL
	 * @param _pPostData
	 *            POST値
	 * @return バイトデータ
	 */
	private byte[] getByteArrayFromURL(String _pUrl, String _pPostData) {
		// Sends one POST request and returns the whole response body; every server call in this
		// class uses it. Any failure is wrapped in a RuntimeException, so callers either catch
		// Exception or let it escape.
		HttpURLConnection huc = null;
		InputStream is = null;
		ByteArrayOutputStream bais = null;
		try {
			// The 1024-byte buffer is reused for every read, and the size of the response is not
			// limited.
			byte[] bytes = new byte[1024];
			Log.d("ELPush", _pUrl);
			if (_pPostData != null) {
				Log.d("ELPush", _pPostData);
			}
			// If any credential field is null or empty, the decoded copies saved by saveAppInfo
			// are reloaded and encoded again before the headers are set.
			if (sAppId == null || sAppId.length() == 0 || sDeviceId == null
					|| sDeviceId.length() == 0 || sAppCd == null
					|| sAppCd.length() == 0) {
				loadAppInfo();
			}

			OutputStreamWriter myOutWriter = null;
			URL url = new URL(_pUrl);
			// The credentials travel as headers, so _pPostData carries only the parameters of the
			// individual call.
			huc = (HttpURLConnection) url.openConnection();
			huc.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			huc.setRequestProperty("AppliId",
					sAppId);
			huc.setRequestProperty("DeviceId",
					sDeviceId);
			huc.setRequestProperty("AppliCode",
					sAppCd);
			huc.setRequestProperty("OsType",
					OS_TYPE);
			// setDoOutput(true) must come before connect. A body is always written, and it is
			// empty when _pPostData is null.
			huc.setRequestMethod("POST");
			huc.setDoOutput(true);
			huc.connect();

			// 出力ストリームを取得 出力データ設定
			myOutWriter = new OutputStreamWriter(huc.getOutputStream());
			if (_pPostData != null) {
				myOutWriter.write(_pPostData);
			}
			myOutWriter.flush();

			is = huc.getInputStream();

			// HttpURLConnection.getInputStream throws an IOException for HTTP error statuses, and
			// that surfaces as the RuntimeException below.
			bais = new ByteArrayOutputStream();
			// read returns -1 at the end of the stream and may return fewer than 1024 bytes, so
			// only the first r bytes of each chunk are copied.
			while (true) {
				int r = is.read(bytes);
				if (r == -1)
					break;
				bais.write(bytes, 0, r);
			}
			byte[] retBytes = bais.toByteArray();
			myOutWriter.close();
			return retBytes;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			// Errors during cleanup are also rethrown, and such an exception replaces the value
			// being returned.
			try {
				if (huc != null) {
					huc.disconnect();
				}
				if (is != null)
					is.close();
				if (bais != null)
					bais.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		}

	}

	/**
	 * アプリ起動時に呼び出します 起動情報を送信した後、function設定とPush履歴を取得します
	 *
	 * @param _pAppVersion
	 *            アプリバージョン
	 * @param _pDownloadMode
	 *            ダウンロードモード
	 * @param showAlertFlag
	 *            履歴アラート表示フラグ
	 * @return 戻りコード
	 */
	public String startApp(String _pAppVersion, int _pDownloadMode,
			Boolean showAlertFlag) {
		// Returns the text of the last Code element before </Status>, or "" if the reply has none
		// or the request failed. A missing version returns "2010" at once, and in that case
		// neither the function set nor the history is fetched. The requests run on the calling
		// thread, and Android does not allow network I/O on the main thread.
		String sRet = "";
		try {
			if (_pAppVersion == null || _pAppVersion.equals("")) {
				sRet = "2010";
				return sRet;
			}
			String _pPostData = "";
			// Spaces and dots are replaced before encoding. For example, a model "AB C.1" is sent
			// as agent=AB-C_1, and release "13.0" as osv=Android-13_0.
			_pPostData += "agent=";
			_pPostData += URLEncoder.encode(
					android.os.Build.MODEL.replace(" ", "-").replace(".", "_"),
					"UTF-8");
			_pPostData += "&osv=";
			_pPostData += URLEncoder.encode(
					"Android-"
							+ android.os.Build.VERSION.RELEASE.replace(".", "_"),
					"UTF-8");
			_pPostData += "&appv=";
			_pPostData += URLEncoder.encode(_pAppVersion, "UTF-8");
			// Only mode 1 adds dl=1; any other value leaves the parameter out.
			if (_pDownloadMode == 1) {
				_pPostData += "&dl=1";
			}

			XmlPullParser parser = Xml.newPullParser();
			byte[] bytes = getByteArrayFromURL(
					getBaseUrl() + "start.php", _pPostData);
			String xmlStr = new String(bytes, "UTF-8");
			parser.setInput(new StringReader(xmlStr));
			int evtType = parser.getEventType();
			boolean tagFlag = false;
			// Parsing stops at </Status> or at the end of the document, and a later Code element
			// overwrites an earlier one.
			while (evtType != XmlPullParser.END_DOCUMENT && !tagFlag) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("Code")) {
						sRet = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if (tag.equalsIgnoreCase("Status")) {
						tagFlag = true;
					}
					break;
				default:
					break;
				}
				evtType = parser.next();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached even when the start request failed, because the catch above only logs. The
		// function set is fetched before the history, so the CV timer is already running, if
		// enabled, when history is stored.
		getFunctionSetData();

		getPushHistoryData();

		if (showAlertFlag) {
			// The thread only posts to handler, so the badge and the alert run on the Handler's
			// thread; showHistoryAlert downloads the history once more before showing anything.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// UIスレッドで実行
					handler.post(new Runnable() {

						@Override
						public void run() {
							// アラート、バッチナンバー設定
							setHistoryBadgeNumber(badgeTextView);
							showHistoryAlert(context);
						}
					});
				}
			});
			thread.start();
		}
		return sRet;
	}

	/**
	 * ユーザIDの登録を行います 引数が空の場合は"2010"を返します また通信に失敗した場合は例外がスローされます
	 *
	 * @param _pAppUserId
	 *            ユーザID
	 * @return 戻りコード
	 */
	public String updateUserId(String _pAppUserId) {
		// Unlike startApp, request and parse failures escape as RuntimeException. An ID made only
		// of spaces counts as blank and returns "2010" without a request.
		String sRet = "";
		try {
			if (_pAppUserId == null || _pAppUserId.trim().equals("")) {
				sRet = "2010";
				return sRet;
			}
			String pPostData = "";
			// URLEncoder turns spaces into '+', so the user ID "a b" is sent as
			// com=update_uid&userid=a+b.
			pPostData += "com=";
			pPostData += "update_uid";
			pPostData += "&userid=";
			pPostData += URLEncoder.encode(_pAppUserId, "UTF-8");

			XmlPullParser parser = Xml.newPullParser();
			byte[] bytes = getByteArrayFromURL(
					getBaseUrl() + "updateuid.php", pPostData);
			String xmlStr = new String(bytes, "UTF-8");
			parser.setInput(new StringReader(xmlStr));
			int evtType = parser.getEventType();
			boolean tagFlag = false;
			while (evtType != XmlPullParser.END_DOCUMENT && !tagFlag) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("Code")) {
						sRet = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if (tag.equalsIgnoreCase("Status")) {
						tagFlag = true;
					}
					break;
				default:
					break;
				}
				evtType = parser.next();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
		return sRet;
	}

	/**
	 * ユーザープロパティをセットします
	 *
	 * @param userPropertyMap
	 * @return 戻りコード
	 */
	public String updatePropoerties(Map<String, String> userPropertyMap) {
		// Returns the last Code before </Status>, "" when there is none, and "9999" when anything
		// throws, including a failed request.
		String sRet;
		try {
			// A null map sends a request that contains only com and an empty names list.
			if (userPropertyMap == null) {
				userPropertyMap = new HashMap<String, String>();
			}
			StringBuilder sbValue = new StringBuilder();
			StringBuilder sbName = new StringBuilder();
			// Names and values come from the same loop, so their orders match, although HashMap
			// order itself is not fixed. For example, {age=30, city=""} gives
			// com=userproperty&age=30&names=age; city is skipped because its value is empty.
			for (String key : userPropertyMap.keySet()) {
				String propertyValue = userPropertyMap.get(key);
				if (propertyValue == null || propertyValue.length() <= 0)
					continue;
				String name = URLEncoder.encode(key, "UTF-8");
				sbName.append(name).append(',');
				sbValue.append('&').append(name).append('=')
						.append(URLEncoder.encode(propertyValue, "UTF-8"));
			}
			// Drops the trailing comma after the last name.
			if (sbName.length() > 0)
				sbName.delete(sbName.length() - 1, sbName.length());

			String sPData = "com=userproperty";
			sPData += sbValue;
			sPData += "&names=";
			sPData += sbName;

			XmlPullParser parser = Xml.newPullParser();
			byte[] bytes = getByteArrayFromURL(
					getBaseUrl() + "userproperty.php", sPData);
			String xmlStr = new String(bytes, "UTF-8");
			parser.setInput(new StringReader(xmlStr));
			int evtType = parser.getEventType();
			sRet = "";

			boolean tagFlag = false;
			while (evtType != XmlPullParser.END_DOCUMENT && !tagFlag) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("Code")) {
						sRet = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if (tag.equalsIgnoreCase("Status")) {
						tagFlag = true;
					}
					break;
				default:
					break;
				}
				evtType = parser.next();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			sRet = "9999";
		}
		return sRet;
	}

	/**
	 * function設定を取得します
	 */
	public void getFunctionSetData() {
		// Only the first function_set element is used: it is saved, the CV timer is started, and
		// parsing stops. A reply without this element leaves the stored value as it was.
		try {
			XmlPullParser parser = Xml.newPullParser();
			byte[] bytes = getByteArrayFromURL(getBaseUrl() + "v2/functionset.php", null);
			String xmlStr = new String(bytes, "UTF-8");
			parser.setInput(new StringReader(xmlStr));
			int evtType = parser.getEventType();
			boolean tagFlag = false;
			while (evtType != XmlPullParser.END_DOCUMENT && !tagFlag) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					Log.d("XmlPullParserSample", "Start tag " + tag);
					if (tag.equalsIgnoreCase("function_set")) {
						String sFunctionSet = parser.nextText();
						Log.d("XmlPullParserSample", sFunctionSet);
						// function設定をSharedPreferencesに保存
						SharedPreferences pref = context
								.getSharedPreferences(
										KEY_FUNCTION_SET_PREFERENCES,
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString(KEY_FUNCTION_SET, sFunctionSet);
						editor.commit();
						tagFlag = true;
						// Must come after the commit, because isCVFunction reads the stored value
						// to decide whether the timer starts.
						startGetCvDataTimerInterval();
					}
					break;
				default:
					break;
				}
				evtType = parser.next();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * コンバージョン情報を取得するfunction設定かの判別を行います
	 */
	public Boolean isCVFunction() {
		// Compares case-insensitively with FUNCTION_ALL; an empty or missing stored value gives
		// false.
		SharedPreferences pref = context.getSharedPreferences(
				KEY_FUNCTION_SET_PREFERENCES, Context.MODE_PRIVATE);
		String received_functionSet = pref.getString(KEY_FUNCTION_SET, "");
		if (received_functionSet.equalsIgnoreCase(FUNCTION_ALL)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * CV機能が有効な場合にCVデータ取得のタイマーを開始します
	 */
	public void startGetCvDataTimerInterval() {
		// Every call builds a new ELConversion and replaces the field; the previous instance is
		// not stopped here.
		if (isCVFunction()) {
			// CV　タイマー起動
			conversion = new ELConversion(context);
			conversion.setConversionCallbacks(this);
			conversion.checkConversionApiLastAccess();
			conversion.setTimer(cvDataTimerInterval);
		}
	}

	/**
	 * サーバーからPush履歴を取得し、未保存のものをデータベースに保存します
	 */
	public void getPushHistoryData() {
        // The static lock is shared with getPushExDo across all instances, so through this class a
        // history download and a push-detail write never change tbl_push at the same time.
        synchronized (lock) {
			try {
                XmlPullParser parser = Xml.newPullParser();
                byte[] bytes = getByteArrayFromURL(
                        getBaseUrl() + "v2/push_history.php", null);
                String xmlStr = new String(bytes, "UTF-8");
                parser.setInput(new StringReader(xmlStr));
                int evtType = parser.getEventType();

                boolean tagFlag = false;

                // The database is opened before parsing and closed at the end. An exception
                // anywhere in between jumps to the outer catch.
                ELSQLiteOpenHelper dbHelper = new ELSQLiteOpenHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                while (evtType != XmlPullParser.END_DOCUMENT && !tagFlag) {

                    switch (evtType) {
                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            // Data holds a JSON array of push objects. An empty Data element means
                            // there is no history and ends parsing.
                            if (tag.equalsIgnoreCase("Data")) {
                                String dataString = parser.nextText();
                                if (dataString == null || dataString.length() == 0) {
                                    tagFlag = true;
                                    break;
                                }

                                if (dataString != null) {
                                    JSONArray dataArray = new JSONArray(dataString);
                                    for (int i = 0; i < dataArray.length(); i++) {

                                        JSONObject item = dataArray.getJSONObject(i);
                                        // The positions come from convertPushHistoryData: 0 push
                                        // ID, 1 message, 2 title, 3 created date, 4 read flag, 5
                                        // link, 6 landing page, 7 window type, 8 CV URL, 9 CV
                                        // limit time.
                                        String[] data = convertPushHistoryData(item);
                                        boolean storedFlag = false;

                                        StringBuilder duplicateCheckSqlSb = new StringBuilder();
                                        duplicateCheckSqlSb.append(" select *")
                                                .append(" from").append(" tbl_push")
                                                .append(" where").append(" pushid = ?");

                                        // データベースを検索し、保存済みのデータがないか確認
                                        try {
                                            // Pushes that are already stored, for example by
                                            // getPushExDo, are skipped, so a read flag set on the
                                            // device is not replaced by the server's copy. A
                                            // failed lookup leaves the for loop, and the remaining
                                            // items of the array are not stored.
                                            Cursor cursor = db.rawQuery(
                                                    duplicateCheckSqlSb.toString(),
                                                    new String[] { data[0] });
                                            if (cursor.getCount() > 0)
                                                storedFlag = true;
                                            cursor.close();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            break;
                                        }

                                        // 保存されていなければ保存
                                        if (storedFlag == false) {
                                            // The server sends yyyy-MM-dd HH:mm:ss, which is
                                            // rewritten as yyyy/MM/dd HH:mm:ss, the form that
                                            // getPushHistory and setHistoryBadgeNumber compare as
                                            // text. A date that does not parse throws and ends the
                                            // whole download through the outer catch; rows
                                            // inserted before it stay in place.
                                            SimpleDateFormat oldfmt = new SimpleDateFormat(
                                                    "yyyy-MM-dd HH:mm:ss");
                                            Date creatDate = oldfmt.parse(data[3]);
                                            SimpleDateFormat sdf = new SimpleDateFormat(
                                                    "yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                                            String getDt = sdf.format(creatDate);
                                            db.close();
                                            dbHelper = new ELSQLiteOpenHelper(context);
                                            db = dbHelper.getWritableDatabase();
                                            ContentValues values = new ContentValues();
                                            values.put("getdt", getDt);
                                            values.put("pushid", data[0]);
                                            values.put("msg", data[1]);
                                            values.put("title", data[2]);
                                            values.put("already_read", data[4]);
                                            values.put("link_url", data[5]);
                                            values.put("lndng_url", data[6]);
                                            values.put("lp_window", data[7]);
                                            values.put("cv_url", data[8]);
                                            values.put(
                                                    "cv_limit_time", data[9]
                                            );
                                            try {
                                                db.insert(
                                                        "tbl_push",
                                                        null,
                                                        values
                                                );
                                            } catch (Exception ex) {
                                                db.close();
                                                ex.printStackTrace();
                                                continue;
                                            }
                                        }
                                    }
                                    // Set after the whole array, so only the first non-empty Data
                                    // element is processed.
                                    tagFlag = true;
                                }
                                break;
                            }

                        default:
                            break;
                    }
                    evtType = parser.next();
                }
                db.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
	}

	/**
	 * JSONObjectの変換処理を行います
	 *
	 */
	public String[] convertPushHistoryData(JSONObject item) {
		// Missing keys and JSON nulls both leave "", so the returned array never holds null.
		String PUSH_ID_KEY = "";
		String MSG_KEY = "";
		String MSG_TITLE_KEY = "";
		String CREATED_DATE_KEY = "";
		String ALREADY_READ_KEY = "";
		String LINK_URL_KEY = "";
		String LANDING_PAGE_URL_KEY = "";
		String LP_WINDOW_KEY = "";
		String CV_URL_KEY = "";
		String CV_LIMIT_TIME_KEY = "";

		String PUSH_ID = "";
		String MSG = "";
		String MSG_TITLE = "";
		String CREATED_DATE = "";
		String ALREADY_READ = "";
		String LINK_URL = "";
		String LANDING_PAGE_URL = "";
		String LP_WINDOW = "";
		String CV_URL = "";
		String CV_LIMIT_TIME = "";

		try {
			PUSH_ID_KEY = "PushID";
			MSG_KEY = "Message";
			MSG_TITLE_KEY = "Title";
			CREATED_DATE_KEY = "CreateDate";
			ALREADY_READ_KEY = "AlreadyRead";
			LINK_URL_KEY = "LinkURL";
			LANDING_PAGE_URL_KEY = "LandingPageURL";
			LP_WINDOW_KEY = "LpWindow";
			CV_URL_KEY = "CvUrl";
			CV_LIMIT_TIME_KEY = "CvLimitTime";

			if (!item.isNull(PUSH_ID_KEY))
				PUSH_ID = item.getString(PUSH_ID_KEY);
			if (!item.isNull(MSG_KEY))
				MSG = item.getString(MSG_KEY);
			if (!item.isNull(MSG_TITLE_KEY))
				MSG_TITLE = item.getString(MSG_TITLE_KEY);
			if (!item.isNull(CREATED_DATE_KEY))
				CREATED_DATE = item.getString(CREATED_DATE_KEY);
			if (!item.isNull(ALREADY_READ_KEY))
				ALREADY_READ = item.getString(ALREADY_READ_KEY);
			if (!item.isNull(LINK_URL_KEY))
				LINK_URL = item.getString(LINK_URL_KEY);
			if (!item.isNull(LANDING_PAGE_URL_KEY))
				LANDING_PAGE_URL = item.getString(LANDING_PAGE_URL_KEY);
			if (!item.isNull(LP_WINDOW_KEY))
				LP_WINDOW = item.getString(LP_WINDOW_KEY);
			if (!item.isNull(CV_URL_KEY))
				CV_URL = item.getString(CV_URL_KEY);
			if (!item.isNull(CV_LIMIT_TIME_KEY))
				CV_LIMIT_TIME = item.getString(CV_LIMIT_TIME_KEY);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Ten elements in a fixed order. getPushHistoryData reads them by position, so changing
		// this order changes which column each field is written to.
		String[] strBuf = { PUSH_ID, MSG, MSG_TITLE, CREATED_DATE,
				ALREADY_READ, LINK_URL, LANDING_PAGE_URL, LP_WINDOW, CV_URL,
				CV_LIMIT_TIME };
		return strBuf;
	}

	/**
	 * Push地表詳細を返します
	 *
	 * @param pPushId
	 * @return[0]: Code<br>
	 *          [1]: Title<br>
	 *          [2]: Message<br>
	 *          [3]: LinkURL<br>
	 *          [4]: LandingPageURL<br>
	 *          [5]: LpWindow
	 *          [6]: CvUrl<br>
	 *          [7]: CvLimitTime<br>
	 */
	public String[] getPushEx(String pPushId, Context context) {
		// Clears intentAfterFlag, so a skip left over from an earlier screen launch does not carry
		// over. Passing true lets a push without a URL show its own alert and sets showAlertFlag,
		// which makes the next history alert skip once.
		intentAfterFlag = false;
		return getPushExDo(pPushId, context, true);
	}

	/**
	 * Push地表詳細を返します(アラートを表示しない)
	 *
	 * @param pPushId
	 * @return[0]: Code<br>
	 *          [1]: Title<br>
	 *          [2]: Message<br>
	 *          [3]: LinkURL<br>
	 *          [4]: LandingPageURL<br>
	 *          [5]: LpWindow
	 *          [6]: CvUrl<br>
	 *          [7]: CvLimitTime<br>
	 */
	public String[] getPushExNotAlert(String pPushId, Context context) {

		// Passes false, so no push alert is shown and showAlertFlag is cleared, which lets the
		// next history alert through. intentAfterFlag is left unchanged.
		return getPushExDo(pPushId, context, false);
	}

	/**
	 * Push地表詳細を返します 引数にて指定したUniqueIDのPushの詳細情報を返します
	 *
	 * @param _pPushId
	 * @param _isAlert
	 *            アラート表示フラグ
	 * @return 地表データ
	 */
	public String[] getPushExDo(String _pPushId, Context context,
			final Boolean _isAlert) {
		// Holds the lock shared with getPushHistoryData for the whole request, parse and database
		// work. showAlertFlag is stored first and is read later by the delayed alert in
		// showHistoryAlert.
		synchronized (lock) {
			// アラートフラグ設定
			showAlertFlag = _isAlert;

			// 通知領域クリア
			if (manager != null)
				manager.cancelAll();

			// 戻り値初期化
			String[] sRet = new String[8];
			// Every slot starts as "", so callers can read any index even when the server leaves
			// out a tag or the method returns early.
			for (int i = 0; i < sRet.length; i++)
				sRet[i] = "";
			String cvUrl = null;
			String cvLimitTime = null;

			try {
				// A missing ID returns "2010" in slot 0 without any request.
				if (_pPushId == null || _pPushId.equals("")) {
					sRet[0] = "2010";
					return sRet;
				}
				String _pPostData = "";
				_pPostData += "id=";
				_pPostData += URLEncoder.encode(_pPushId, "UTF-8");

				XmlPullParser parser = Xml.newPullParser();

				byte[] bytes = null;
				// A failed request is only logged here and leaves bytes null. The String
				// constructor below then throws, and the outer catch rethrows that as a
				// RuntimeException.
				try {
					bytes = getByteArrayFromURL(
							getBaseUrl() + "response.php",
							_pPostData);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String xmlStr = new String(bytes, "UTF-8");
				parser.setInput(new StringReader(xmlStr));
				int evtType = parser.getEventType();
				boolean tagFlag = false;
				// Parsing ends at </push_asp>. Each known element fills one slot, and a repeated
				// element overwrites it.
				while (evtType != XmlPullParser.END_DOCUMENT && !tagFlag) {
					switch (evtType) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						String nextStr;
						if (tag.equalsIgnoreCase("Code")) {
							nextStr = parser.nextText();
							sRet[0] = nextStr;
						} else if (tag
								.equalsIgnoreCase("Title")) {
							nextStr = parser.nextText();
							sRet[1] = nextStr;
						} else if (tag
								.equalsIgnoreCase("Message")) {
							nextStr = parser.nextText();
							sRet[2] = nextStr;
						} else if (tag
								.equalsIgnoreCase("LinkURL")) {
							nextStr = parser.nextText();
							// Html.fromHtml turns entities into characters, so "a?x=1&amp;y=2"
							// becomes "a?x=1&y=2" before the URL is used.
							sRet[3] = Html.fromHtml(nextStr).toString();
						} else if (tag
								.equalsIgnoreCase("LandingPageURL")) {
							nextStr = parser.nextText();
							sRet[4] = Html.fromHtml(nextStr).toString();
						} else if (tag
								.equalsIgnoreCase("LpWindow")) {
							nextStr = parser.nextText();
							sRet[5] = nextStr;
						} else if (tag
								.equalsIgnoreCase("CvUrl")) {
							nextStr = parser.nextText();
							// cvUrl becomes non-null as soon as a CvUrl element is seen, even if
							// its text is empty.
							sRet[6] = Html.fromHtml(nextStr).toString();
							cvUrl = sRet[6];
						} else if (tag
								.equalsIgnoreCase("CvLimitTime")) {
							nextStr = parser.nextText();
							sRet[7] = nextStr;
							cvLimitTime = sRet[7];
						}
						break;
					case XmlPullParser.END_TAG:
						tag = parser.getName();
						if (tag.equalsIgnoreCase("push_asp")) {
							tagFlag = true;
						}
						break;
					default:
						break;
					}
					evtType = parser.next();
				}
				// Only code "1" stores the push and opens a URL or an alert. Any other code
				// returns the parsed array without a database write.
				if (sRet[0].equalsIgnoreCase("1")) {
					if ((cvUrl != null) && (cvLimitTime != null)
							&& isCVFunction()) {
						// A new ELConversion replaces the field here as well.
						conversion = new ELConversion(context);
						conversion.setConversionCallbacks(this);
						conversion
								.addPushConversionUrl(_pPushId, cvUrl,
										cvLimitTime);
					}
					boolean storedFlag = false;
					SQLiteDatabase db;

					String duplicateCheckSql = " select *" + " from"
							+ " tbl_push" + " where" + " pushid = ?";

					ELSQLiteOpenHelper dbHelper = new ELSQLiteOpenHelper(
							context);
					db = dbHelper.getWritableDatabase();

					// データベースを検索し、保存済みのデータがないか確認
					try {
						// The same pushid lookup as in getPushHistoryData. A failed lookup counts
						// as "not stored" and leads to an insert.
						Cursor cursor = db.rawQuery(duplicateCheckSql,
								new String[] { _pPushId });
						if (cursor.getCount() > 0)
							storedFlag = true;
						cursor.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// A push seen for the first time is inserted as already read, with the current
					// local time in the yyyy/MM/dd form used for history rows. An existing row
					// only gets already_read set to "1".
					if (storedFlag == false) {

						Locale locale = Locale.getDefault();
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm:ss", locale);
						String getDt = sdf.format(new Date());

						db.close();
						dbHelper = new ELSQLiteOpenHelper(context);
						db = dbHelper.getWritableDatabase();

						ContentValues values = new ContentValues();
						values.put("getdt", getDt);
						values.put("pushid", _pPushId);
						values.put("title", sRet[1] + "");
						values.put("msg", sRet[2] + "");
						values.put("link_url", sRet[3] + "");
						values.put("lndng_url", sRet[4] + "");
						values.put("lp_window", sRet[5] + "");
						values.put("cv_url", sRet[6] + "");
						values.put("cv_limit_time",
								sRet[7] + "");
						values.put("already_read", "1");

						try {
							db.insert("tbl_push", null,
									values);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						db = dbHelper.getWritableDatabase();

						ContentValues values = new ContentValues();
						values.put("already_read", "1");

						String whereClause = "pushid = ?";
						try {
							db.update("tbl_push", values,
									whereClause, new String[] { _pPushId });
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					db.close();
				} else {
					return sRet;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
			String sURL = "";
			// The landing page wins: when both URLs are present, sURL ends up as sRet[4]. The "" +
			// guard never sees null, because every slot was initialised.
			if (("" + sRet[3]).length() > 0) {
				sURL = sRet[3];
			}
			if (("" + sRet[4]).length() > 0) {
				sURL = sRet[4];
			}
			if (!sURL.equals("")) {
				Log.d("EEPUSH", sURL);
				final String _lpWindow = sRet[5];
				final String _sURL = sURL;

				// UIスレッドで実行
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the Handler's thread, because showWebView starts Activities or
						// touches the WebView.
						showWebView(_sURL, _lpWindow, false);
					}
				});

			} else {
				final String title = sRet[1];
				final String message = sRet[2];
				// UIスレッドで実行
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Without a URL, the title and message are shown as an alert, but only
						// when an Activity was given (5-argument constructor) and the caller asked
						// for alerts.
						if (rootActivity != null && _isAlert == true) {
							ELHistoryAlert alert = new ELHistoryAlert(null,
									rootActivity);
							// アラート表示
							alert.showPushAlert(_pPushId, title, message);
						}

					}
				});
			}
			return sRet;
		}
	}

	/**
	 * データベースから保存期間内のPush履歴を取得し、保存期間を過ぎた履歴を削除します
	 *
	 * @return 地表履歴
	 */
	public ELPushHistory[] getPushHistory(Context context, int order, int limit) {
		String orderStr;
		// Order 1 sorts oldest first; any other value sorts newest first.
		if (order == 1) {
			orderStr = "asc";
		} else {
			orderStr = "desc";
		}
		Calendar cal1;
		Date date = new Date();
		cal1 = Calendar.getInstance();
		cal1.setTime(date);
		// HISTORY_SAVE_DAY_LIMIT is negative, so this goes 90 days back. Because the timestamps
		// are yyyy/MM/dd HH:mm:ss, comparing them as strings in SQL follows time order.
		cal1.add(Calendar.DATE, HISTORY_SAVE_DAY_LIMIT);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.getDefault());
		String beforeDate = sdf.format(cal1.getTime());

		try {

			StringBuilder sbSql = new StringBuilder();
			sbSql.append(" select *").append(" from")
					.append(" tbl_push");
			sbSql.append(" where");
			sbSql.append(" getDt " + "> '" + beforeDate + "'");
			sbSql.append(" order by");
			sbSql.append(" getdt ".concat(orderStr));
			// limit is added to the SQL as a number. In SQLite, 0 returns no rows (so this method
			// returns null), and a negative value removes the limit.
			sbSql.append(" limit " + limit);

			ELSQLiteOpenHelper dbHelper = new ELSQLiteOpenHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				Cursor cursor = db.rawQuery(sbSql.toString(), null);
				// An empty window returns null rather than an empty array, and the clean-up delete
				// below is skipped.
				if (cursor.getCount() == 0) {
					cursor.close();
					return null;
				}

				ELPushHistory[] itemArray = new ELPushHistory[cursor.getCount()];
				int i = 0;
				while (cursor.moveToNext()) {
					// Columns 1 to 10 are passed by position and column 0 is skipped, so this
					// depends on the column order of tbl_push.
					itemArray[i] = new ELPushHistory(cursor.getString(1),
							cursor.getString(2), cursor.getString(3),
							cursor.getString(4), cursor.getString(5),
							cursor.getString(6), cursor.getString(7),
							cursor.getString(8), cursor.getString(9),
							cursor.getString(10));
					i++;
				}
				cursor.close();
				// Rows older than the window are deleted only after a successful read.
				db.delete("tbl_push",
						"getDt" + " < '"
								+ beforeDate + "'", null);
				return itemArray;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			} finally {
				db.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * CV URL一覧を取得して保存します<br>
	 * cv_url_android_1 - cv_url_android_5
	 */
	@Override
	public void getConversionData(String pPath) {
		// Collects the text of cv_url_android_1 to cv_url_android_5 in document order until
		// </push_asp>, then gives the list to saveCvList, even when parsing stopped early. A
		// RuntimeException from the request is not caught here and escapes before saveCvList is
		// called.
		ArrayList<String> data = new ArrayList<String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			byte[] bytes = getByteArrayFromURL(getBaseUrl() + pPath, null);
			String xmlStr = new String(bytes, "UTF-8");
			parser.setInput(new StringReader(xmlStr));
            int evtType = parser.getEventType();
            boolean tagFlag = false;
            while (evtType != XmlPullParser.END_DOCUMENT && !tagFlag) {
                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        Log.d("callbackMethod", tag);
                        String nextStr;

                        if (tag.equalsIgnoreCase("cv_url_android_1")) {
                            try {
                                nextStr = parser.nextText();
                                data.add(nextStr);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (tag.equalsIgnoreCase("cv_url_android_2")) {
                            try {
                                nextStr = parser.nextText();
                                data.add(nextStr);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (tag.equalsIgnoreCase("cv_url_android_3")) {
                            try {
                                nextStr = parser.nextText();
                                data.add(nextStr);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (tag.equalsIgnoreCase("cv_url_android_4")) {
                            try {
                                nextStr = parser.nextText();
                                data.add(nextStr);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (tag.equalsIgnoreCase("cv_url_android_5")) {
                            try {
                                nextStr = parser.nextText();
                                data.add(nextStr);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();
                        if (tag.equalsIgnoreCase("push_asp")) {
                            tagFlag = true;
                        }
                        break;
                    default:
                        break;
                }
                try {
                    evtType = parser.next();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// Relies on conversion being the ELConversion that this object was registered with as its
		// callback.
		conversion.saveCvList(data);
	}

	/**
	 * CVヒット情報を送信します 戻り値はありません
	 */
	@Override
	public void postCvHitData(String pPath, String pUrl, String pPushId) {
		// The reply is read only as far as </push_asp> and nothing from it is used. A failed
		// request just returns.
		try {
			XmlPullParser parser = Xml.newPullParser();

			String pPostData = null;

			String url = getBaseUrl() + pPath;
			// For example, push ID "12" and URL "a b" give pushId=12&url=a+b.
			if (pPushId != null) {
				pPostData = "pushId="
						+ URLEncoder.encode(pPushId, "UTF-8");
			}
			if (pUrl != null) {
				pPostData += "&url="
						+ URLEncoder.encode(pUrl, "UTF-8");
			}

			byte[] bytes = null;
			try {
				bytes = getByteArrayFromURL(url, pPostData);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			String xmlStr = new String(bytes, "UTF-8");
			parser.setInput(new StringReader(xmlStr));
            int evtType = parser.getEventType();
            boolean tagFlag = false;
            while (evtType != XmlPullParser.END_DOCUMENT && !tagFlag) {
                switch (evtType) {
                    case XmlPullParser.END_TAG:
                        String tag = parser.getName();
                        if (tag.equalsIgnoreCase("push_asp")) {
                            tagFlag = true;
                        }
                        break;
                    default:
                        break;
                }
                try {
                    evtType = parser.next();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * CV判定を行います 直前と同じ値で呼ばれた場合は何も行いません
	 *
	 * @param checkCVTemporarily
	 */
	public void checkCV(String checkCVTemporarily) {
		// Does nothing unless the stored function set equals FUNCTION_ALL. The last value is
		// remembered, so two calls in a row with the same string run only one check.
		if (isCVFunction()) {
			if (this.checkCVTemporarily == null
					|| !checkCVTemporarily.equals(this.checkCVTemporarily)) {
				this.checkCVTemporarily = checkCVTemporarily;
				if (conversion != null) {
					conversion.checkCV(checkCVTemporarily);
				} else {
					// When no timer-owned ELConversion exists, a temporary one handles this single
					// check and is not kept.
					ELConversion newConversion = new ELConversion(context);
					newConversion.setConversionCallbacks(this);
					newConversion.checkCV(checkCVTemporarily);
				}
			}
		}
	}

	/**
	 * 履歴からタップされた場合に既読ステータスを更新し、 紐づくCV情報を取得しコンバージョン処理を行う処理です
	 *
	 * @param _pushId
	 */
	public void alreadyReadPushHistory(final Context _context,
			final String _pushId) {
		// Replaces conversion on the calling thread. The network and database work then runs on a
		// new thread, because getPushExNotAlert makes a request.
		conversion = new ELConversion(_context);
		conversion.setConversionCallbacks(this);
		conversion.checkConversionApiLastAccess();

		Thread mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// When the code is "1", getPushExNotAlert has already marked the push read, or
					// inserted it as read. The update below repeats that and then reads the stored
					// CV columns.
					String[] resultCd = getPushExNotAlert(_pushId, _context);
					Log.d("getPushEx ResultCd:", resultCd[0]);
					Log.d("getPushEx Title:", resultCd[1]);
					Log.d("getPushEx Message:", resultCd[2]);
					Log.d("getPushEx LinkURL:", resultCd[3]);
					Log.d("getPushEx LandingURL:", resultCd[4]);
					Log.d("getPushEx LpWindow:", resultCd[5]);
					String cvUrl = null;
					String cvLimitTime = null;
					if (resultCd[0]
							.equalsIgnoreCase("1")) {
						ELSQLiteOpenHelper dbHelper = new ELSQLiteOpenHelper(
								_context);
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("already_read", "1");
						String whereClause = "pushid = ?";
						try {
							db.update(
									"tbl_push", values,
									whereClause, new String[] { _pushId });
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						StringBuilder sbCVSql = new StringBuilder();
						sbCVSql.append(" select *").append(" from");
						sbCVSql.append(" tbl_push");
						sbCVSql.append(" where");
						sbCVSql.append(" pushid = ?");
						try {
							Cursor cursor = db.rawQuery(
									sbCVSql.toString(), new String[] { _pushId });
							if (cursor.getCount() > 0) {
								// 既読ステータス取得
								while (cursor.moveToNext()) {
									// Columns 8 and 9 are read by position; if several rows match,
									// the last one wins.
									cvUrl = cursor.getString(8);
									cvLimitTime = cursor.getString(9);
								}
								// Empty strings are rejected here, unlike getPushExDo, which
								// accepts any CvUrl it has seen.
								if ((cvUrl != null)
										&& (cvUrl.length() > 0)
										&& (cvLimitTime != null)
										&& (cvLimitTime.length() > 0)
										&& isCVFunction()) {
									conversion.addPushConversionUrl(
											_pushId, cvUrl, cvLimitTime);
								}
							}
							cursor.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							db.close();
							// バッジ表示更新
							handler.post(new Runnable() {

								@Override
								public void run() {
									// Posted to the Handler because the badge is a view and must
									// be updated on that thread.
									setHistoryBadgeNumber(badgeTextView);
								}
							});
						}
					}

				} catch (Exception e) {
					e.getStackTrace();
					Log.w("getPush Error!:", e.getMessage());
				}

			}
		});
		mThread.start();
	}

	/**
	 * Push履歴を取得し、履歴アラートを表示します
	 */
	public void showHistoryAlert(Context context) {
		// Replaces manager with one from the given context and clears all notifications before the
		// history is refreshed.
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();

		// getPushHistoryData and the database read run off the calling thread; only the badge and
		// the alert go back through handler.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 過去履歴全取得
				getPushHistoryData();

				// Takes the newest getNumbrOfHistoryDisplay entries. With no stored history the
				// method ends without a badge update or an alert.
				ELPushHistory[] list = getPushHistory(context,
						0, getNumbrOfHistoryDisplay());
				if (list != null) {
					// After a library screen, browser or WebView was opened, one refresh passes
					// without an alert and clears the flag.
					if (intentAfterFlag == true) {
						intentAfterFlag = false;
						return;
					}
					// UIスレッドで実行
					handler.post(new Runnable() {

						@Override
						public void run() {
							// アラート表示
							setHistoryBadgeNumber(badgeTextView);
							// The alert waits one more second and appears only if showAlertFlag is
							// false. The flag is reset either way, so one getPushEx call
							// suppresses exactly one history alert.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {

									if (showAlertFlag == false) {
										ELHistoryAlert alert = new ELHistoryAlert(
												list, context);
										// Taps in the alert come back through alreadyReadPush.
										alert.setHistoryAlertCallbacks(ELPush.this);
										alert.showAlert();
									}
									showAlertFlag = false;
								}
							}, 1000);
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Push通知の受信をブロードキャストで通知します
	 *
	 */
	public static void onMessage(Context context) {
		// Static, so code that receives pushes can call it without an ELPush instance. The
		// receiver registered in init then shows the history alert if the Activity is between
		// onResume and onPause.
		context.sendBroadcast(new Intent(
				"jp.eepush.action.push.notification"));
	}

	/**
	 * 履歴アラートの押下時に履歴を読み込み既読ステータスの更新及びCV処理の実行を行います
	 *
	 */
	@Override
	public void alreadyReadPush(final String _sPushId, String _sUrl,
			String _sLpWindow) {
		// The Handler is created on the thread that calls this callback, and the new thread only
		// posts back to it. alreadyReadPushHistory therefore runs on that thread and starts its
		// own worker.
		Handler handler = new Handler();
		final String _pushId = _sPushId;
		final Context _context = context;
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// UIスレッドで実行
				handler.post(new Runnable() {

					@Override
					public void run() {
						// 既読ステータス更新
						alreadyReadPushHistory(_context, _pushId);
					}
				});

			}
		});
		thread.start();
	}

	/**
	 * resultCodeが100の場合に受け取ったURLを表示します WebViewを表示させたいアクティビティから呼んでください
	 */
	public void showWebView(int requestCode, int resultCode, Intent intent) {
		if (null != intent) {
			Bundle bundle = intent.getExtras();

			// Only HISTORY_INTENT_NUMBER results are handled. The URL and the window type come
			// from the URL and lpWindowType extras.
			switch (resultCode) {
			case ELConst.HISTORY_INTENT_NUMBER:
				this.showWebView((String) bundle.get("URL"),
						(String) bundle.get("lpWindowType"), false);
				break;
			}
		}
	}

	/**
	 * LPのウィンドウ種別に応じてURLを表示します
	 */
	public void showWebView(String sURL, String lpWindowType, Boolean isPush) {
		Log.d("EEPUSH", "showWebView:" + sURL);
		// Window types are compared case-insensitively. LP_WINDOW_POP_UP opens ELWebActivity or
		// reloads the WebView screen on top. LP_WINDOW_WEB_VIEW loads into the configured WebView,
		// or forwards the URL by broadcast when a library screen is on top. LP_WINDOW_BROWSER
		// opens the system browser. Any other type, or a null URL or type, does nothing.
		if (null != sURL && null != lpWindowType) {
			try {
				if (lpWindowType
						.equalsIgnoreCase(ELConst.LP_WINDOW_POP_UP)) {// Webview起動
					if (null != sURL) {
						// When the WebView screen is on top and a callback is set, the URL goes to
						// webReload instead of starting another Activity.
						if (isRootWebView && elPushWebViewCallBack != null) {
							elPushWebViewCallBack.webReload(sURL); // URLからWebView表示
							return;
						}

						if (rootActivity != null) {
							// Every launch sets intentAfterFlag, so the alert of the next
							// showHistoryAlert run is skipped.
							intentAfterFlag = true;
							Intent intent = new Intent(rootActivity,
									ELWebActivity.class);
							intent.putExtra("URL", sURL);
							intent.putExtra("KEY_ENVIRONMENT", environment);
							rootActivity.startActivity(intent);
						} else {
							Log.e("ELPush", "rootActivityが設定されていません");
						}
					}
				} else {
					if (lpWindowType
							.equalsIgnoreCase(ELConst.LP_WINDOW_WEB_VIEW)) { // 設定済みWebViewで表示
						// While the history list is on top, the URL is sent again as openWebview
						// and rootActivity is finished; the receiver from the 5-argument
						// constructor handles that broadcast.
						if (isRootHistoryListView) {
							Intent intent = new Intent(
									"jp.eepush.action.openWebview");
							intent.putExtra("URL", sURL);
							rootActivity.sendBroadcast(intent);
							rootActivity.finish();
							return;
						}

						// While the WebView screen is on top, two broadcasts go out, the
						// notification.webview action and openWebview, before rootActivity is
						// finished.
						if (isRootWebView) {
							Intent intent = new Intent(
									"jp.eepush.action.push.notification.webview");
							intent.putExtra("URL", sURL);
							rootActivity.sendBroadcast(intent);

							Intent intent2 = new Intent(
									"jp.eepush.action.openWebview");
							intent2.putExtra("URL", sURL);
							rootActivity.sendBroadcast(intent2);
							rootActivity.finish();
							return;
						}

						// In any other case the URL is loaded into the WebView given to
						// setWebview.
						if (webView != null) {
							intentAfterFlag = true;
							webView.loadUrl(sURL); // WebView表示
						} else {
							Log.e("ELPush", "webViewが設定されていません");
						}
					} else {
						if (lpWindowType
								.equalsIgnoreCase(ELConst.LP_WINDOW_BROWSER)) { // システムのブラウザ起動
							// Uri.parse does not validate the URL. If no app can open it,
							// startActivity throws, and the catch below logs that.
							Uri uri = Uri.parse(sURL);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							if (rootActivity != null) {
								intentAfterFlag = true;
								rootActivity.startActivity(intent);
							} else {
								Log.e("ELPush", "rootActivityが設定されていません");
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 未読件数をバッジに表示します
	 */
	public void setHistoryBadgeNumber(TextView textView) {
		// A non-null view is remembered for later refreshes, which startApp and
		// alreadyReadPushHistory trigger through badgeTextView. A null view does nothing, so the
		// badge is never updated until a view has been given once.
		if (textView != null) {
			badgeTextView = textView;
		}
		if (textView != null) {
			try {
				// Counts unread rows among the newest getNumbrOfHistoryDisplay pushes in the
				// 90-day window, ordered by pushid. For example, with a limit of 100, 150 rows in
				// the window and 3 unread rows among the 100 highest pushids, the badge shows 3.
				StringBuilder sbSql = new StringBuilder(
						"select count(*) from (select *from(select *from tbl_push");
				Calendar cal1;
				Date date = new Date();
				cal1 = Calendar.getInstance();
				cal1.setTime(date);
				cal1.add(Calendar.DATE, HISTORY_SAVE_DAY_LIMIT);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss", Locale.getDefault());
				String beforeDate = sdf.format(cal1.getTime());
				int maxHistoryNumber = getNumbrOfHistoryDisplay();
				sbSql.append(" where getDt > '" + beforeDate + "'").append(
						" order by pushid desc limit " + maxHistoryNumber)
						.append(" offset 0) where already_read != '1')");
				ELSQLiteOpenHelper dbHelper = new ELSQLiteOpenHelper(context);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {

					Cursor cursor = db.rawQuery(sbSql.toString(), null);
					while (cursor.moveToNext()) {
						int badgeNumber = cursor.getInt(0);
						// A count of 0 hides the badge with INVISIBLE, so it keeps its space in
						// the layout.
						if (badgeNumber == 0) {
							textView.setVisibility(View.INVISIBLE);
						} else {
							if (badgeNumber > 0) {
								textView.setVisibility(View.VISIBLE);
								textView.setText(String.valueOf(badgeNumber));
							}
						}
					}
					cursor.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ロードヒストリーの表示数を取得します ユーザーデフォルト値が指定されていない場合は標準表示件数をセットします
	 */
	public int getNumbrOfHistoryDisplay() {
		SharedPreferences pref = context.getSharedPreferences(
				"KEY_APP_INFO_PREFERENCES", Context.MODE_PRIVATE);
		int displayNumber = pref
				.getInt("KEY_HISTORY_DISPLAY_NUMBER", 0);
		// 0 is also the default for a missing key, so both an unset value and an explicit 0 give
		// MAX_NUMBER_OF_HISTORY_DISPLAY (100).
		if (displayNumber == 0) {
			displayNumber = MAX_NUMBER_OF_HISTORY_DISPLAY;
		}
		return displayNumber;
	}

}
