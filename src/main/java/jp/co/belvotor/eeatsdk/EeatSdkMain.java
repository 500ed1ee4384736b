/*
 * Public entry points pick a URL builder for a conversion or an active-user report, then send the
 * request on a new thread for each call. The URL is built on the caller's thread, so only the
 * finished string crosses to the worker. The response code is read only to complete the request
 * and log it.
 */
package jp.co.belvotor.eeatsdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.belvotor.eeatsdk.url.ActiveUserUrlBuilder;
import jp.co.belvotor.eeatsdk.url.ConversionUrlBuilder;
import jp.co.belvotor.eeatsdk.url.UrlBuilder;

/**
 * 計測SDKの入口。URLは呼び出したスレッドで組み立て、送信は別スレッドで行う。
 * 送信の失敗はログに出すだけで、呼び出し元には投げない。
 */
public class EeatSdkMain {

	/**
	 * 成果(コンバージョン)を送る。uid が空でなければユーザーIDとして送る。
	 */
	public static void sendConversion(Context context, String cid, String uid){
		// A null number makes ConversionUrlBuilder leave the num parameter out.
		send(new ConversionUrlBuilder(context, cid, uid, null));
	}

	/**
	 * 成果(コンバージョン)を個数付きで送る。
	 */
	public static void sendConversion(Context context, String cid, String uid, int number){
		// The int is boxed to a non-null Integer, so num is always sent, even when it is 0.
		send(new ConversionUrlBuilder(context, cid, uid, number));
	}

	/**
	 * アクティブユーザーを送る。
	 */
	public static void sendActiveUser(Context context){
		send(new ActiveUserUrlBuilder(context));
	}

	private static void send(UrlBuilder builder){
		final String url = builder.buildRequestUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					// getResponseCode is what actually connects and sends the default GET, because
					// openConnection alone does not.
					EeatLogger.d("response " + connection.getResponseCode() + " : " + url);
				} catch (IOException e) {
					EeatLogger.simpled("Error! send failed : " + url + " : " + e);
				} finally {
					// Disconnect runs in finally, so the connection is released after both a
					// response and an IOException.
					if(connection != null) connection.disconnect();
				}
			}
		}).start();
	}
}
