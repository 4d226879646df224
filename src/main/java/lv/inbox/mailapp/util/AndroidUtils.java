/*
 * Android device and platform helpers. They cover network state checks, API-level comparisons, a
 * hashed device identifier, device descriptors and the push-registration payload built from them.
 * getGCMRegister combines getId, getDeviceName and getAppVerionCode with a Play services check,
 * and AppConf also calls getId and getAppVerionCode. The class keeps no state beyond its log tag;
 * each method reads Build fields or system services on every call.
 */
package lv.inbox.mailapp.util;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.inbox.mailapp.rest.model.GCMRegister;

public class AndroidUtils {
	private static final String TAG = AndroidUtils.class.getName();

	/**
	 * Returns true unconditionally, with no build-type check.
	 */
	public static boolean isReleaseBuild() {
		return true;
	}

	/**
	 * Any state without a connected Wi-Fi network counts as mobile data, so this also returns true
	 * when there is no connection at all or the Wi-Fi entry is null.
	 */
	public static boolean isMobileData(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi == null || !wifi.isConnected();
	}

	/**
	 * False when no mobile network entry exists; otherwise it reports the roaming flag of that
	 * entry, whether or not it is the active network.
	 */
	public static boolean isDataRoaming(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobile != null && mobile.isRoaming();
	}

	/**
	 * Case-insensitive, so "Xiaomi" and "XIAOMI" both match.
	 */
	public static boolean isXiaomi(){
		return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}


	public static void addDarkThemeWebView(WebSettings settings) {
			if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
				// Algorithmic darkening is chosen only when the WebView supports it and the device
				// runs Android 10 (API 29) or later; otherwise force-dark is switched on. Without
				// FORCE_DARK support the settings are left untouched.
				if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING) && AndroidUtils.isPost10()) {
					WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true);
				} else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
					WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
				}
			}
	}


	public static int getFlag(){
		// From Android 12 (S), a PendingIntent needs an explicit mutability flag, so FLAG_MUTABLE
		// is added there; earlier versions get FLAG_UPDATE_CURRENT alone.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			return  PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT;
		} else {
			return  PendingIntent.FLAG_UPDATE_CURRENT;
		}
	}

	@SuppressLint({ "HardwareIds" })
	public static String getId(Context context) {
		// Get unique id
		String id = "";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// The telephony device id is tried first. A SecurityException is swallowed silently
			// and any other throwable is logged; either way id keeps its previous value.
			try {
				@SuppressWarnings("deprecation")
				String devId = tm.getDeviceId();
				id = devId;


			} catch (SecurityException e) {

			} catch (Throwable e) {
				Log.e(TAG, "Could not retrieve device id", e);
			}

		}
		// A null or empty telephony id falls back to ANDROID_ID, and if reading that throws,
		// Build.getSerial() is used instead.
		if (id == null || id.length() == 0) {
			try {
				id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Throwable e) {
				Log.e(TAG, "Could not retrieve androidID", e);
				id = Build.getSerial();
			}
		}
		// Whichever source supplied the id, it is returned only after passing through
		// StringUtils.sha1Encode.
		return StringUtils.sha1Encode(id);
	}

	public static String getDeviceName() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		return manufacturer + " " + model;
	}

	/**
	 * Builds a fresh map of Build fields as strings, keyed by field name, plus two fixed
	 * app-version entries.
	 */
	public static Map<String, String> getDeviceInfo() {
		Map<String, String> out = new HashMap<String, String>();
		out.put("BOARD", Build.BOARD);
		out.put("BOOTLOADER", Build.BOOTLOADER);
		out.put("BRAND", Build.BRAND);
		out.put("CPU_ABI", Build.CPU_ABI);
		out.put("CPU_ABI2", Build.CPU_ABI2);
		out.put("DEVICE", Build.DEVICE);
		out.put("DISPLAY", Build.DISPLAY);
		out.put("FINGERPRINT", Build.FINGERPRINT);
		out.put("HARDWARE", Build.HARDWARE);
		out.put("HOST", Build.HOST);
		out.put("MANUFACTURER", Build.MANUFACTURER);
		out.put("MODEL", Build.MODEL);
		out.put("PRODUCT", Build.PRODUCT);
		out.put("SERIAL", Build.SERIAL);
		out.put("TAGS", Build.TAGS);
		out.put("TYPE", Build.TYPE);
		out.put("Build.VERSION.CODENAME", Build.VERSION.CODENAME);
		out.put("Build.VERSION.RELEASE", Build.VERSION.RELEASE);
		out.put("Build.VERSION.SDK_INT", Integer.toString(Build.VERSION.SDK_INT));
		out.put("pk.inbox.mailapp.VERSION_CODE", "211060930");
        out.put("pk.inbox.mailapp.VERSION_NAME", "6.9.30");
		return out;

	}

	/**
	 * These API-level checks compare SDK_INT with a VERSION_CODES constant. The isPre methods use
	 * strict less-than and the isPost methods use greater-or-equal, so isPost10 is already true on
	 * API 29 itself.
	 */
	public static boolean isPreHoneyComb() {
		return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isGooglePlayHuaweiMobileServicesAvailable(Context context){
		// Google Play services is checked first, and HMS is queried only when that check fails,
		// because of the short-circuit ||.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS ||
				HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS;
	}

	public static boolean isPreICS() {
		return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

    public static boolean isPreJB() {
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

	public static boolean isPostKitKat(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isPost9(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
	}

	public static boolean isPost10(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	public static boolean isPost33(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
	}

	public static boolean isPostO(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public static boolean isPostLollipop(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isPostM(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isPostNougat(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}


	/**
	 * Looks up this app's own package. A NameNotFoundException yields 0, which then also appears
	 * in the user agent built by AppConf.
	 */
	public static int getAppVerionCode(Context context) {

		try {

			int flag = PackageManager.GET_CONFIGURATIONS;

			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName,
					flag);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static GCMRegister getGCMRegister(String regid, Context ctx, List<String> mailAddresses) {

		// The last argument is "GOOGLE" when Play services reports SUCCESS and "HMS" otherwise.
		// getId runs on every call, repeating the telephony and settings lookups.
		return new GCMRegister(regid,
				AndroidUtils.getId(ctx), AndroidUtils.getDeviceName(),
				AndroidUtils.getAppVerionCode(ctx), mailAddresses,
				GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS ? "GOOGLE" : "HMS");


	}

	public static boolean hasReadContactsPerm(Context context){
		// Below Android 6 (M), permissions are granted at install time, so this returns true
		// without asking ContextCompat.
		return !AndroidUtils.isPostM() || ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Unlike getAppVerionCode, this lets NameNotFoundException propagate to the caller.
	 */
	public static PackageInfo getApplicationInfo(Context context) throws PackageManager.NameNotFoundException {
		int flag = PackageManager.GET_CONFIGURATIONS;

		return context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName,flag);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network is considered; the state of other networks is ignored.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check
		// if we are connected
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
