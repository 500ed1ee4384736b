/*
 * Supplies the /active path, and an endpoint step that appends only the timestamp t and then the
 * default signature.
 */
package jp.co.belvotor.eeatsdk.url;

import android.content.Context;

import jp.co.belvotor.eeatsdk.NetworkUtils;

/**
 * アクティブユーザー通知のURL。
 */
public class ActiveUserUrlBuilder extends UrlBuilder {

	public ActiveUserUrlBuilder(Context context){
		super(context);
	}

	@Override
	public String buildPath(){
		return "/active";
	}

	@Override
	public String buildEndpoint(String url){
		url = NetworkUtils.appendParam(url, "t", timestamp);
		// 署名は Crypto でエンコード済み
		return url + "&sig=" + buildDefaultSignature();
	}
}
