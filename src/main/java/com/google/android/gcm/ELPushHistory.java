/*
 * Holds one push history record as plain strings, one per column of the push table. All fields are
 * set by the constructor, and only the read flag can change afterwards.
 */
package com.google.android.gcm;

public class ELPushHistory{

	private String date ;
	private String pushId;
	private String title;
	private String message;
	private String linkUrl;
	private String landingUrl;
    private String lpWindow;
    private String cvUrl; 
    private String cvLimitTime;
    /**
     * Callers treat "1", in any case, as read; null or any other value counts as unread.
     */
    private String alreadyRead;

	public ELPushHistory(String _date, String _pushId, String _title,
						String _msg, String _linkUrl, String _lndngUrl,
						String _lpWindow, String _cvUrl, String _cvLimitTime, String _alreadyRead) {
		date = _date;
		pushId = _pushId; 
		title = _title; 
		message = _msg; 
		linkUrl = _linkUrl; 
		landingUrl = _lndngUrl;
		lpWindow = _lpWindow;
		cvUrl = _cvUrl; 
		cvLimitTime = _cvLimitTime;
		alreadyRead = _alreadyRead;
	}
	
	public String getDate() {return date; }
	
	public String getPushId() {return pushId; }
	
	public String getTitle() {return title; }
	
	public String getMessage() {return message; }
	
	public String getLinkUrl() {return linkUrl; }
	
	public String getLandingUrl() {return landingUrl; }
	
	public String getLpWindow() {return lpWindow; }
	
	public String getCvUrl() {return cvUrl; }
	
	public String getCvLimitTime() {return cvLimitTime; }
	
	public String getAlreadyRead(){return alreadyRead;}
	
	/**
	 * Changes only this object; openWebView reports the read to ELPush in a separate call.
	 */
	public void setAlreadyRead(String _alreadyRead)  { alreadyRead = _alreadyRead; }

}
