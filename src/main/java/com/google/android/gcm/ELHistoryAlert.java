/*
 * Shows a push notification as an alert dialog, at most once in a row per push ID. Both entry
 * points compare the ID with the last shown ID kept in SharedPreferences, and save the new ID
 * before building the dialog. showAlert works on the first history entry and skips it when it is
 * already read. When the entry has a URL, the dialog offers an open button, and its buttons pass
 * the push ID, URL and window type to the registered HistoryAlertCallbacks. showPushAlert shows a
 * plain OK dialog with no callback.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class ELHistoryAlert extends Activity{

	Context context;
	ELPushHistory[] pushHistory;
	static String CancelMessage = "キャンセル";
	static String OpenMessage = "内容を見る";
	static String OKMessage = "OK";
	
	private HistoryAlertCallbacks historyAlertCallbacks;

	public ELHistoryAlert(ELPushHistory[] pushHistory, Context con) {
		// A null array leaves the field unset; showAlert reads index 0, so it needs a non-empty
		// array.
		if(pushHistory!=null){
			this.pushHistory = pushHistory;
		}
		this.context = con;
	}
	
	public interface HistoryAlertCallbacks {
		public void alreadyReadPush(String _pushId,String url,String lpWindow);
	}
	
	public void setHistoryAlertCallbacks(HistoryAlertCallbacks historyAlertCallbacks){
		this.historyAlertCallbacks = historyAlertCallbacks;
	}
	
	public void showAlert() {

		final ELPushHistory history = pushHistory[0];

		String alreadyRead = history.getAlreadyRead();
		// A missing read flag counts as unread; only "1", in any case, suppresses the dialog.
		if(alreadyRead == null){
			alreadyRead = "0";
		}

		//プッシュが既読かチェック。続いて前回の表示したプッシュではないかチェック。両方チェックOKの場合のみアラート表示
		if(!alreadyRead.equalsIgnoreCase("1")){
			// This check stops the same push from popping up twice: with "p7" saved and "p7" in
			// history, nothing shows. The ID is saved before showing, so a dismissed dialog is not
			// shown again either.
			if(!getLastShowPushId().equalsIgnoreCase(history.getPushId())){
				//表示するプッシュIDを保存
				saveLastShowPushId(history.getPushId());

				String pushMsg = history.getMessage();
				String pushTitle = history.getTitle();
				final String landingUrl = history.getLandingUrl();
				final String linkUrl = history.getLinkUrl();

				//WebView使用判定フラグ
				String _lpWindow = history.getLpWindow();
				if(_lpWindow == null){
					_lpWindow="";
				}
				final String lpWindowType = _lpWindow;
				//URLがある場合は内容を見るボタン付きで表示
				if ((landingUrl.length() > 0) || (linkUrl.length() > 0)) {
					// Either URL being non-empty gives the open button; length() is called on
					// both, so both must be non-null here.
					new AlertDialog.Builder(context)
						.setTitle(pushTitle)
						.setMessage(pushMsg)
						.setPositiveButton(OpenMessage,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// The landing URL wins; the link URL is used only when the
										// landing URL is empty.
										String _url = landingUrl;
										if(_url.length() == 0){
											_url = linkUrl;
										}
										callResponceApi(history.getPushId(), _url ,lpWindowType);
									}
								}
							)
						.setNegativeButton(CancelMessage, null).show();

				}
				//URLがない場合(アプリ内の表示のみ）
				else {
					new AlertDialog.Builder(context)
						.setTitle(pushTitle)
						.setMessage(pushMsg)
						.setPositiveButton(OKMessage,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// With no URL the callback still fires, with null URL and
										// window type, so the push is still reported.
										callResponceApi(history.getPushId(), null ,null);
									}
								}
							).show();
				}
			}
		}
	}

	public void showPushAlert(String pushId, String pushTitle, String pushMsg){
		if(getLastShowPushId().equalsIgnoreCase(pushId)){
			return;
		}

		//表示するプッシュIDを保存
		saveLastShowPushId(pushId);

		new AlertDialog.Builder(context)
			.setTitle(pushTitle)
			.setMessage(pushMsg)
			.setPositiveButton(OKMessage, null)
			.show();
	}

	/**
	 * Requires a callback set through setHistoryAlertCallbacks before any dialog button is tapped.
	 */
	public void callResponceApi(String pushId,String url,String lpWindow){
		this.historyAlertCallbacks.alreadyReadPush(pushId,url,lpWindow);
	}
	
	// 直前に表示したプッシュIDを保存
	public void saveLastShowPushId(String pushId) {
		String LAST_SHOW_PUSH_ID_PREFERENCES = "KEY_LAST_SHOW_PUSH_ID_PREFERENCES";
		String LAST_SHOW_PUSH_ID = "KEY_LAST_SHOW_PUSH_ID";

		SharedPreferences preferences = context.getSharedPreferences(
				LAST_SHOW_PUSH_ID_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(LAST_SHOW_PUSH_ID, pushId);
		// commit writes synchronously, so the saved ID is in place before the dialog appears and
		// before the next comparison reads it.
		editor.commit();
	}

	// 直前に表示したプッシュIDを取得
	public String getLastShowPushId() {
		String ret = "";
		String LAST_SHOW_PUSH_ID_PREFERENCES = "KEY_LAST_SHOW_PUSH_ID_PREFERENCES";
		String LAST_SHOW_PUSH_ID = "KEY_LAST_SHOW_PUSH_ID";

		SharedPreferences preferences = context.getSharedPreferences(
				LAST_SHOW_PUSH_ID_PREFERENCES, Activity.MODE_PRIVATE);
		// Defaults to an empty string, so callers can call equalsIgnoreCase on the result
		// directly.
		ret = preferences.getString(LAST_SHOW_PUSH_ID, "");

		return ret;
	}
}
