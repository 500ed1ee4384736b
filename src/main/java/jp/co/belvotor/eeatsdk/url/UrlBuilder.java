/*
 * Base class for building SDK request URLs. buildRequestUrl stamps the time and joins scheme, host
 * and the subclass's path. It then appends version, csid and im, lets the subclass add its own
 * parameters, and finally appends device info and the debug flag. buildSignature signs that stamp
 * with the app's secret key.
 */
package jp.co.belvotor.eeatsdk.url;

import android.content.Context;
import android.provider.Settings;

import jp.co.belvotor.eeatsdk.Crypto;
import jp.co.belvotor.eeatsdk.NetworkUtils;
import jp.co.belvotor.eeatsdk.TestFlags;

abstract public class UrlBuilder {
	/**
	 * These are static, so host and scheme are read once from the first instance's context and
	 * shared by every subclass afterwards.
	 */
	static String host;
	static String scheme;
	protected Context context;

	public UrlBuilder(Context context){
		this.context = context;
		if(host == null){
			host = NetworkUtils.getConnectHost(context);
		}
		if(scheme == null){
			scheme = NetworkUtils.getConnectProtocol(this.context);
		}
	}

	public abstract String buildEndpoint(String url);

	public abstract String buildPath();

	public String withVersion(String url){
		return NetworkUtils.appendParam(url, "ver", "7.4.0");
	}

	protected String withDeviceInfo(String url){
		url = NetworkUtils.appendParam(url, "upid", NetworkUtils.getAdId(this.context));
		url = NetworkUtils.appendParam(url, "carrier", NetworkUtils.getCarrierCode(this.context));
		url = NetworkUtils.appendParam(url, "os_type", NetworkUtils.getOsName(this.context));
		url = NetworkUtils.appendParam(url, "model", NetworkUtils.getDeviceModel());
		return url;
	}

	protected String withCsidAndImei(String url){
		url = withVersion(url);
		url = NetworkUtils.appendParam(url, "csid", NetworkUtils.getClientSiteId(this.context));
		url = NetworkUtils.appendParam(url, "im", NetworkUtils.getAdId(this.context));
		return url;
	}

	public String timestamp;
	/**
	 * Reads timestamp, so call it after buildRequestUrl to sign the same time. With false the
	 * plain text is "<timestamp>:<adId>:7.4.0:<csid>"; with true the ad id part is left out.
	 */
	public String buildSignature(Boolean withUserID){
		String secret = NetworkUtils.getSecretKey(this.context);
		// No secret key gives an empty signature, not null.
		if(secret == null || secret.equals("")) return "";
		StringBuilder plain = new StringBuilder();
		plain.append(timestamp);
		plain.append(":");
		if(!withUserID)	plain.append(NetworkUtils.getAdId(this.context)).append(":");
		plain.append("7.4.0:").append(NetworkUtils.getClientSiteId(this.context));
		return Crypto.hmacSha256Base64(new String(plain), secret);
	}

	public String buildDefaultSignature(){
		return buildSignature(false);
	}

	public String buildRequestUrl(){
		// Seconds since the epoch, set before any parameter is added so the URL and a later
		// signature share the same value.
		timestamp = String.valueOf(System.currentTimeMillis()/1000);
		String url = scheme + "://" + host + buildPath();
		url = withCsidAndImei(url);
		url = buildEndpoint(url);
		url = withDeviceInfo(url);
		url = NetworkUtils.withDebugFlag(url, TestFlags.isTestMode);
		return url;
	}

	// The AES key and IV are the app's own settings (meta-data under these names), not constants
	// in the SDK. Without them the result is null.
	final static String KEY = "EeatAesKey";
	final static String IV = "EeatAesIv";
	public String encryptedAndroidId(){
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// AES needs a key of 16, 24 or 32 bytes and a 16-byte IV. Any other size makes
		// aesEncryptHex catch the failure and return null.
		return Crypto.aesEncryptHex(androidId, NetworkUtils.getMetaData(context, KEY),
				NetworkUtils.getMetaData(context, IV));
	}
}
