/*
 * Validates the host app's setup before the SDK is used: the client site id, Google Play services
 * availability, two network permissions, the AppUri and the secret key. The constructor caches the
 * permissions the package requests. runAllChecks then runs each check; each one logs OK or NG and
 * may append a message to the shared errors list. Finally reportResult logs an overall verdict
 * from that list.
 */
package jp.co.belvotor.eeatsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

public class ManifestChecker {
	Context context;
	String[] declaredPermissions;
	/**
	 * Holds messages from failed checks. Nothing in this class clears it, so repeated runAllChecks
	 * calls keep adding to it, and the verdict in reportResult covers all of them.
	 */
	ArrayList<String> errors = new ArrayList<String>();

	/**
	 * 
	 * @param context : アクティビティ
	 */
	public ManifestChecker(Context context){
		this.context = context;
		declaredPermissions = loadRequestedPermissions();
	}

	//	                             Old    New
	//	                              F      F    =>    F
	//	                              F      T    =>    F
	//the output formula is:        T      F    =>    F
	//	                              T      T    =>    T
	//
	private boolean combine(boolean old, boolean New){
		// This is a logical AND. The check is passed in as an argument, so it has already run and
		// logged before this is called.
		if(!New) return false;
		return old;
	}

	private boolean checkSecretKey(){
		String key = NetworkUtils.getSecretKey(context);
		if(key == null || key.equals("")){
			errors.add("EeatSecretKeyが設定されていません");
			EeatLogger.simpled("AppUri eeat Secret key : NG!");
			EeatLogger.simpled("Error! SecretKeyが設定されていません。暗号化が必要な場合は設定をしてください。");
			return false;
		}
		EeatLogger.simpled("EeatCryptoKey check : OK!");
		return true;
	}

	private String[] loadRequestedPermissions(){
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		// Android leaves this null when the manifest requests no permissions, and hasPermission
		// then treats every permission as missing.
		return pi.requestedPermissions;
	}

	private boolean checkPermissions(){
		String permissions[] = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"};

		ArrayList<String> unsetPermissions = new ArrayList<String>();
		for(String p : permissions){	
			if(!hasPermission(p)){
				unsetPermissions.add(p);
			}
		}

		if(unsetPermissions.size() == 0){
			EeatLogger.simpled("Permission check : OK!");
			return true;
		} else{
			EeatLogger.simpled("Permission check : NG!");
			StringBuilder errorMessage = new StringBuilder();
			for(String p : unsetPermissions){
				errorMessage.append("permission " + p + "が設定されていません");
				EeatLogger.simpled("Error! permission " + p + "が設定されていません");
			}
			// All missing permissions are joined into a single errors entry, so two missing
			// permissions still count as one error.
			errors.add(new String(errorMessage));
			return false;
		}
	}

	private boolean checkAppUri(){
		String appUri = NetworkUtils.getAppUri(context);
		if(appUri == null || appUri.equals("")){
			errors.add("AppUriが設定されていません");
			EeatLogger.simpled("AppUri check : NG!");
			EeatLogger.simpled("Error! AppUriが設定されていません");
			return false;
		}
		EeatLogger.simpled("AppUri check : OK!");
		return true;
	}

	private boolean checkGooglePlayServices(){
		try{
			int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			if(available != ConnectionResult.SUCCESS){
				errors.add("Google Play Serciceがインストールされていません");
				EeatLogger.simpled("GooglePlayService check : NG!");
				EeatLogger.simpled("Error! Google Play Serciceがインストールされていません");
				return false;
			}
		} catch(Exception e){
			EeatLogger.simpled("GooglePlayService check : NG!");
			EeatLogger.simpled("Error! Google Play Serciceがインストールされていません");
			return false;
		}
		EeatLogger.simpled("GooglePlayService check : OK!");
		return true;
	}

	private boolean checkCsid(){
		String csid = NetworkUtils.getClientSiteId(context);
		// The value must be present, must not be exactly "00000000" (rejected here even though it
		// would parse), and must parse as an int: "12345678" passes, while "12a" fails in parseInt
		// below.
		if(csid == null || csid.equals("") || csid.equals("00000000")){
			errors.add("csidがAndroidManifestに正しく記載されていません");
			EeatLogger.simpled("csid check : NG!");
			EeatLogger.simpled("Error! csidがAndroidManifestに正しく記載されていません");
			return false;
		}
		try{
			Integer.parseInt(csid);
		} catch(NumberFormatException e){
			errors.add("csidがAndroidManifestに正しく記載されていません");
			EeatLogger.simpled("csid check : NG!");
			EeatLogger.simpled("Error! csidがAndroidManifestに正しく記載されていません");
			return false;
		}
		EeatLogger.simpled("csid check : OK!");
		return true;
	}

	public boolean runAllChecks(){
		boolean result = true;
		// Every check runs and logs even after an earlier one fails, because each call is
		// evaluated before combine. The result is true only if all five return true.
		result = combine(result, checkCsid());
		result = combine(result, checkGooglePlayServices());
		result = combine(result, checkPermissions());
		result = combine(result, checkAppUri());
		result = combine(result, checkSecretKey());
		reportResult();
		return result;
	}

	public boolean hasPermission(String permission){
		// Matching is exact and case-sensitive against the requested permissions loaded at
		// construction.
		if(permission == null || context == null || declaredPermissions == null) return false;
		for(String perm: declaredPermissions){
			if(perm.equals(permission)) return true;
		}
		return false;
	}

	public void reportResult(){
		EeatLogger.simpled(errors.size() > 0 ? "AndroidManifest check failed!" : "AndroidManifest check successful!");
	}
}
