/*
 * Collects security-related device settings into SecureSettingsModel rows, each holding a label
 * resource, an Intent that opens the matching settings screen, a boolean state and a subheading.
 * getSettings(Context) asks helpers that return Boolean, where null means the setting is
 * unsupported and its row is left out. The unknown-sources row is always added. The Wi-Fi row is
 * added only when Wi-Fi is on and connected, and its state comes from isSecure, which matches
 * getCurrentSsid against the configured networks and classifies each match with getSecurity.
 */
package com.dalsafen.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalsafen.androidantimalware.R;
import com.dalsafen.data.model.Global;
import com.dalsafen.data.model.SecureSettingsModel;

import java.util.ArrayList;
import java.util.List;

public class SecureSettingsScanner {

	public SecureSettingsScanner() {

	}

	@SuppressWarnings("deprecation")
	public static ArrayList<SecureSettingsModel> getSettings(Context cntx) {

		Intent intent;
		ArrayList<SecureSettingsModel> arrList = new ArrayList<>();

		Boolean unknownSource = getUnknownSourcesEnabled(cntx);
		//unknown
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && !android.os.Build.MANUFACTURER.contains("Amazon")) {
			intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
			arrList.add(new SecureSettingsModel(R.string.installing_apps_from_unknown_sources, intent, unknownSource, ""));
		} else {
			intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
			arrList.add(new SecureSettingsModel(R.string.installing_apps_from_unknown_sources, intent, unknownSource, ""));
		}

		//developmentMode
		Boolean devMode = getDevelopmentEnabled(cntx);
		if (devMode != null) {
			intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
			arrList.add(new SecureSettingsModel(R.string.development_mode, intent, devMode.booleanValue(), ""));
		}

		//nfc
		Boolean nfcEnabled = getNfcEnabled(cntx);
		if (nfcEnabled != null) {
			intent = new Intent(Settings.ACTION_NFC_SETTINGS);
			arrList.add(new SecureSettingsModel(R.string.nfc, intent, nfcEnabled.booleanValue(), ""));
		}
		// The same NFC state also fills the Android Beam row, so both rows appear or are omitted
		// together.
		if (nfcEnabled != null) {
			intent = new Intent(Settings.ACTION_NFC_SETTINGS);
			arrList.add(new SecureSettingsModel(R.string.android_beam, intent, nfcEnabled.booleanValue(), ""));

		}

		Boolean secured = isSecure(cntx);


		ConnectivityManager connectionManager = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		WifiManager wifiManager = (WifiManager) cntx.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled() && networkInfo.isConnected()) {
			if (secured != null) {
				intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				String encrypted = cntx.getResources().getString(R.string.wifi_subheading);
				arrList.add(new SecureSettingsModel(R.string.wifi, intent, secured.booleanValue(), encrypted));
			}

		}


		return arrList;
	}

	private static Boolean getDevelopmentEnabled(Context context) {
		// Returns null before Honeycomb and on Amazon or Fujitsu devices; otherwise it reads the
		// Global key from API 17 on and the Secure key before that.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && !android.os.Build.MANUFACTURER.contains("Amazon")
				&& !android.os.Build.MANUFACTURER.equalsIgnoreCase("FUJITSU")) {

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
				return getSettings(context, android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
			else
				return getSettings(context, android.provider.Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED);

		} else
			return null;
	}

	/**
	 * Returns null when the device lacks GPS; otherwise true when the allowed location providers
	 * string contains "gps".
	 */
	private static Boolean getGpsEnabled(Context context) {
		if (context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
			String gpsStatus = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return Boolean.valueOf(gpsStatus.contains("gps"));
		} else
			return null;
	}

	private static Boolean getNfcEnabled(Context context) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
			return null;

		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		// null means unsupported: no NFC adapter, or an API level below Jelly Bean.
		if (nfcAdapter == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			return null;
		else
			return Boolean.valueOf(nfcAdapter.isEnabled());
	}

	@SuppressWarnings("deprecation")
	private static Boolean getUnknownSourcesEnabled(Context context) {

		// From Android O the answer is this app's own canRequestPackageInstalls permission. If
		// that call throws, the method falls through to reading the Global setting key.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			try {
				return Boolean.valueOf(context.getPackageManager().canRequestPackageInstalls());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return getSettings(context, android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS);
		} else {
			return getSettings(context, android.provider.Settings.Global.INSTALL_NON_MARKET_APPS);
		}
	}

	private static boolean getSettings(Context context, String setting) {
		// Missing settings default to 0, so only a stored value of exactly 1 counts as enabled.
		return (android.provider.Settings.Secure.getInt(context.getContentResolver(), setting, 0) == 1);
	}

	//Returns Current SSID
	public static String getCurrentSsid(Context context) {

		// Stays empty when the active network is absent, is not Wi-Fi, is not connected, reports
		// no SSID, or when any exception occurs.
		String ssid = "";
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				if (networkInfo.isConnected()) {

					final WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					final WifiInfo wifiInfo = wifimanager.getConnectionInfo();
					//Added check for both
					if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
						ssid = wifiInfo.getSSID();
					}
				}
			}
		} catch (Exception ex) {
			Global.log("SecureSettingsScanner class  Exception " + ex.getMessage());
			ex.printStackTrace();
		}
		return ssid;

	}

	public static boolean isSecure(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

		if (!wifiManager.isWifiEnabled()) {
			return false;
		}

		boolean isSecured = false;
		String currentSsid = SecureSettingsScanner.getCurrentSsid(ctx);
		// The placeholder Android returns when the real SSID is not available is treated as not
		// secured.
		if (currentSsid.equalsIgnoreCase("<unknown ssid>")) {
			return false;
		} else {
			List<WifiConfiguration> netList = wifiManager.getConfiguredNetworks();
			for (WifiConfiguration config : netList) {
				// Both values come from the Wi-Fi framework in the same form, so plain equals is
				// used. Every configured network with that SSID is checked, and any one that
				// matches the condition below sets the result.
				if (config.SSID.equals(currentSsid)) {
					if (getSecurity(config) == WifiConfiguration.SECURITY_TYPE_OPEN)
						isSecured = true;
				}
			}
			return isSecured;
		}
	}

	/**
	 * Returns PSK (2) for WPA_PSK, EAP (3) for WPA_EAP or IEEE8021X, WEP (1) when a WEP key is set,
	 * and OPEN (0) otherwise. The checks run in that order, so a config allowing both PSK and EAP
	 * returns PSK.
	 */
	public static int getSecurity(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return WifiConfiguration.SECURITY_TYPE_PSK;
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return WifiConfiguration.SECURITY_TYPE_EAP;
		}
		// Only slot 0 of wepKeys is inspected, so a key stored only in another slot yields OPEN.
		return (config.wepKeys[0] != null) ? WifiConfiguration.SECURITY_TYPE_WEP : WifiConfiguration.SECURITY_TYPE_OPEN;
	}
}
