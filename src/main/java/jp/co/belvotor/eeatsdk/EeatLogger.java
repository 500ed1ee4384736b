/*
 * Writes SDK log lines under the one tag EeatSdk: d goes through a shared DebugLogger whose tag is
 * set once in the static block, and simpled goes straight to android.util.Log.
 */
package jp.co.belvotor.eeatsdk;

import android.util.Log;

import jp.co.belvotor.eeatsdk.log.DebugLogger;

/**
 * SDK内のログ出力。d は呼び出し元付きの詳細ログ、simpled は1行だけのログ。
 */
public class EeatLogger {
	private static final String TAG = "EeatSdk";
	private static final DebugLogger logger = new DebugLogger();

	static {
		logger.setTag(TAG);
	}

	public static void d(String message){
		// 例外のメッセージなど null も文字列として出す
		logger.logDebug(String.valueOf(message));
	}

	public static void simpled(String message){
		Log.d(TAG, message);
	}
}
