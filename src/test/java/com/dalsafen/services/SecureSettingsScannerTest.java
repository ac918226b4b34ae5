/*
 * Robolectric tests of SecureSettingsScanner.getSettings, which lists security-related settings
 * entries, and of its Wi-Fi security checks. The first test turns on unknown-source installs,
 * developer options and NFC and expects four entries in a fixed order. The second sets up a
 * connected Wi-Fi network and expects it as the last entry, then steps one WifiConfiguration
 * through the security types that getSecurity reports.
 */
package com.dalsafen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.dalsafen.androidantimalware.R;
import com.dalsafen.data.model.SecureSettingsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecureSettingsScannerTest {

    /**
     * Robolectric creates a new application for each test, so settings made in one test do not
     * carry over to the other.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Checks an entry by its title string id, the action of the settings screen it opens and its
     * state; the subheading is checked separately.
     */
    private static void assertEntry(SecureSettingsModel entry, int title, String action, boolean enabled) {
        assertEquals(title, entry.getTitle());
        assertEquals(action, entry.getIntent().getAction());
        assertEquals(enabled, entry.isEnabled());
    }

    @Test
    public void listsUnknownSourcesDevelopmentModeAndNfcInOrder() {
        // Makes the package manager report that this app may request installs, which the
        // unknown-sources entry reflects.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // A device hands Secure calls for this moved setting on to Global; Robolectric keeps the two apart.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // NFC has to be present as a feature and also enabled on the adapter.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);

        List<SecureSettingsModel> settings = SecureSettingsScanner.getSettings(context);

        // Exactly four entries, and none of them for Wi-Fi, since this test sets up no Wi-Fi
        // connection.
        assertEquals(4, settings.size());
        assertEntry(settings.get(0), R.string.installing_apps_from_unknown_sources, Settings.ACTION_SECURITY_SETTINGS, true);
        assertEntry(settings.get(1), R.string.development_mode, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, true);
        assertEntry(settings.get(2), R.string.nfc, Settings.ACTION_NFC_SETTINGS, true);
        // Android Beam opens the same NFC settings screen as the NFC entry.
        assertEntry(settings.get(3), R.string.android_beam, Settings.ACTION_NFC_SETTINGS, true);
    }

    @Test
    public void wifiEntryFollowsTheConnectedNetworksSecurity() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned on and reported as connected, both as the Wi-Fi network and as the
        // active network.
        wifiManager.setWifiEnabled(true);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivityManager).setActiveNetworkInfo(wifi);
        // The connection info and a saved configuration share the SSID, which ties the connection
        // to that configuration.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifiManager).setConnectionInfo(info);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = info.getSSID();
        config.networkId = wifiManager.addNetwork(config);

        List<SecureSettingsModel> settings = SecureSettingsScanner.getSettings(context);
        SecureSettingsModel entry = settings.get(settings.size() - 1);
        // The network has no keys yet, and its entry is expected to be enabled and to show the
        // Wi-Fi subheading.
        assertEntry(entry, R.string.wifi, Settings.ACTION_WIFI_SETTINGS, true);
        assertEquals(context.getString(R.string.wifi_subheading), entry.getSubHeading());

        // A configuration with no keys and no key management counts as open.
        assertEquals(WifiConfiguration.SECURITY_TYPE_OPEN, SecureSettingsScanner.getSecurity(config));
        config.wepKeys[0] = "\"secret\"";
        // A WEP key alone makes it WEP.
        assertEquals(WifiConfiguration.SECURITY_TYPE_WEP, SecureSettingsScanner.getSecurity(config));
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        // WPA_EAP key management is reported ahead of the WEP key.
        assertEquals(WifiConfiguration.SECURITY_TYPE_EAP, SecureSettingsScanner.getSecurity(config));
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // When both the EAP and the PSK bits are set, PSK is reported.
        assertEquals(WifiConfiguration.SECURITY_TYPE_PSK, SecureSettingsScanner.getSecurity(config));
        wifiManager.updateNetwork(config);
        assertFalse(SecureSettingsScanner.isSecure(context));
    }
}
