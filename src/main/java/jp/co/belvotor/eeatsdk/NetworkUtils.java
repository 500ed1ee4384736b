/*
 * Reads the SDK settings from the manifest's application meta-data, gathers device values and
 * appends URL-encoded query parameters. Every config getter goes through getMetaData, which
 * fetches ApplicationInfo again on each call and returns null when the key or the whole bundle is
 * absent. appendParam picks ? or & by whether the URL already has a ?, so builders can chain calls
 * on a bare URL and get one valid query.
 */
package jp.co.belvotor.eeatsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 送信先とアプリの設定(AndroidManifestのapplicationのmeta-data)、端末情報、URLの組み立て。
 */
public class NetworkUtils {

	public static String getClientSiteId(Context context){
		return getMetaData(context, "EeatCsid");
	}

	public static String getAppUri(Context context){
		return getMetaData(context, "EeatAppUri");
	}

	public static String getSecretKey(Context context){
		return getMetaData(context, "EeatSecretKey");
	}

	public static String getConnectHost(Context context){
		return getMetaData(context, "EeatConnectHost");
	}

	public static String getConnectProtocol(Context context){
		return getMetaData(context, "EeatConnectProtocol");
	}

	/**
	 * meta-data の値を文字列で返す。数字だけの値は aapt が整数にするので String.valueOf で戻す。
	 * 設定がなければ null。
	 */
	public static String getMetaData(Context context, String name){
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data at all, so it is checked
			// before get.
			Object value = info.metaData == null ? null : info.metaData.get(name);
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			EeatLogger.d(e.getMessage());
			return null;
		}
	}

	/**
	 * name=value をエンコードして ? か & で後ろに付ける。null の値は空文字で送る。
	 */
	public static String appendParam(String url, String name, String value){
		try {
			return url + (url.contains("?") ? "&" : "?") + URLEncoder.encode(name, "UTF-8") + "="
					+ URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			EeatLogger.d(e.getMessage());
			// On this path the URL comes back without the parameter.
			return url;
		}
	}

	/**
	 * 広告IDのサービスは使えないため、端末の ANDROID_ID を使う。
	 */
	public static String getAdId(Context context){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getCarrierCode(Context context){
		// The system service may be missing, for example on a device with no telephony.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = manager == null ? null : manager.getNetworkOperator();
		// Returns empty rather than null, so callers can append the value directly.
		return operator == null ? "" : operator;
	}

	public static String getOsName(Context context){
		return "android";
	}

	public static String getDeviceModel(){
		return Build.MODEL;
	}

	public static String withDebugFlag(String url, boolean isTestMode){
		// Outside test mode the URL is returned unchanged.
		if(!isTestMode) return url;
		return appendParam(url, "debug", "1");
	}
}
