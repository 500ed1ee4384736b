/*
 * Supplies the /conversion path and the conversion query, appended in a fixed order: cid, then uid
 * and num when present, then t, then sig.
 */
package jp.co.belvotor.eeatsdk.url;

import android.content.Context;

import jp.co.belvotor.eeatsdk.NetworkUtils;

/**
 * 成果通知のURL。成果ID(cid)、ユーザーID(uid、あるときだけ)、個数(num、あるときだけ)と署名を付ける。
 */
public class ConversionUrlBuilder extends UrlBuilder {
	private final String cid;
	private final String uid;
	private final Integer number;

	public ConversionUrlBuilder(Context context, String cid, String uid, Integer number){
		super(context);
		this.cid = cid;
		this.uid = uid;
		this.number = number;
	}

	@Override
	public String buildPath(){
		return "/conversion";
	}

	@Override
	public String buildEndpoint(String url){
		// An empty uid counts as absent. The same flag goes to buildSignature, so the uid in the
		// query and the signature call stay in step.
		boolean withUserId = uid != null && !uid.equals("");
		url = NetworkUtils.appendParam(url, "cid", cid);
		if(withUserId) url = NetworkUtils.appendParam(url, "uid", uid);
		if(number != null) url = NetworkUtils.appendParam(url, "num", String.valueOf(number));
		url = NetworkUtils.appendParam(url, "t", timestamp);
		// 署名は Crypto でエンコード済み
		return url + "&sig=" + buildSignature(withUserId);
	}
}
