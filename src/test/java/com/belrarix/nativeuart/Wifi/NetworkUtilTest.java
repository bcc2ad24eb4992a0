/*
 * Tests NetworkUtil's static API against Robolectric's Wi-Fi, connectivity and Bluetooth shadows.
 * setUp() points NetworkUtil's static wifiManager and mContext at this activity's services by
 * reflection, so tests can call it without initialize(). Each test then makes a call and waits for
 * the Unity message "WifiManager <method> <text>", a root command or the backup file, since
 * results come from other threads. tearDown() unregisters the receivers and deletes the backup so
 * tests don't see each other's state.
 */
package com.belrarix.nativeuart.Wifi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belrarix.nativeuart.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkUtilTest extends UnityHost {
    /**
     * The Wi-Fi backup that NetworkUtil reads and writes: the SSID on the first line, the password
     * on the second.
     */
    private static final File BACKUP = new File("/data/local/tmp/wifi_backup.txt");
    private WifiManager wifi;
    private ShadowWifiManager shadowWifi;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        BACKUP.getParentFile().mkdirs();
        // Deleted before each test so that restore and connect start with no backup.
        BACKUP.delete();
        wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowWifi = shadowOf(wifi);
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The application context's WifiManager is the same object the shadow is taken from, so
        // NetworkUtil sees what the tests set.
        ReflectionHelpers.setStaticField(NetworkUtil.class, "wifiManager", wifi);
        ReflectionHelpers.setStaticField(NetworkUtil.class, "mContext", activity.getApplicationContext());
    }

    @After
    public void tearDown() {
        NetworkUtil.unregisterNetworkReceiver();
        NetworkUtil.unregisterScanReceiver();
        ReflectionHelpers.setStaticField(NetworkUtil.class, "wifiStateReceiver", null);
        BACKUP.delete();
    }

    /**
     * Makes both WifiManager and ConnectivityManager report a Wi-Fi connection to ssid with
     * network id 1 and RSSI -60.
     */
    private void connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setRssi(-60);
        shadowWifi.setConnectionInfo(info);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * ScanResult's fields are public, so a result is built by setting them. The capabilities
     * string decides Encrypted, as the expected texts show: [ESS] gives No, while [WPA2-PSK] and
     * [WEP] give Yes.
     */
    private static ScanResult scan(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    private static void awaitCondition(Callable<Boolean> condition) throws Exception {
        awaitCondition(condition, () -> "condition not met");
    }

    /** After this broadcast, nothing more reaches Unity. */
    private void assertSilent(Intent broadcast) throws Exception {
        // Messages are cleared first. The 200 ms sleep lets any thread started by a receiver post
        // its answer, and idling delivers it, so silence is checked after both.
        UnityPlayer.messages.clear();
        activity.sendBroadcast(broadcast);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void initializeRegistersReceiversAndRunsRootCommands() throws Exception {
        BluetoothAdapter bluetooth = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth starts off, so the isEnabled wait proves that initialize() turned it on.
        shadowOf(bluetooth).setEnabled(false);
        NetworkUtil.initialize(activity);
        awaitCondition(bluetooth::isEnabled);
        // Both commands are looked for anywhere in the log, so their order isn't checked.
        awaitRootCommand("settings put global auto_time 0");
        awaitRootCommand("/system/bin/service call ethernet 4 i32 1");
        // No active network was set in this test, so the change is reported as Disconnect.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitMessage("WifiManager OnNetworkStatusChanged Disconnect");
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        awaitMessage("WifiManager OnWifiStateChanged Enabled");

        NetworkUtil.unregisterNetworkReceiver();
        // Only the network receiver is removed before the silence check.
        assertSilent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void currentWifiInfoDescribesTheConnection() {
        // Before connectedTo() there is no connection info, so the fixed text comes back.
        assertEquals("No Wi-Fi connection.", NetworkUtil.getCurrentWifiInfo());
        connectedTo("Home");
        shadowWifi.setScanResults(Arrays.asList(scan("Home", "[WPA2-PSK-CCMP]", -60)));
        // The SSID is shown with quotes, RSSI -60 reads as Fair, and the WPA2 scan result gives
        // Encrypted: Yes.
        assertEquals("SSID: \"Home\", Signal Strength: Fair, Encrypted: Yes", NetworkUtil.getCurrentWifiInfo());
    }

    @Test
    public void scanListsStrongestFirst() throws Exception {
        // Given in the order -95, -40, -75 and expected as -40 Strong, -75 Weak, -95 Very Weak, so
        // the list is sorted by level, highest first, whatever the input order.
        shadowWifi.setScanResults(Arrays.asList(scan("Open", "[ESS]", -95), scan("Near", "[WPA2-PSK]", -40), scan("Far", "[WEP]", -75)));
        NetworkUtil.scanWifi();
        String list = "WifiManager ScanWifiListValue SSID: Near, Encrypted: Yes, Signal Strength: Strong\n"
                + "SSID: Far, Encrypted: Yes, Signal Strength: Weak\nSSID: Open, Encrypted: No, Signal Strength: Very Weak\n";
        // startScan() posted one broadcast to the main looper: it runs once the receiver is there,
        // and is the only one for this list (each broadcast sorts the shadow's one list in a thread).
        Intent results = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        awaitCondition(() -> shadowOf(activity.getApplication()).hasReceiverForIntent(results));
        awaitMessage(list);
        // startScan() posts none for an empty list, so this one is sent by hand.
        shadowWifi.setScanResults(Arrays.<ScanResult>asList());
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        awaitMessage("WifiManager ScanWifiListValue No Wi-Fi networks found.");
        NetworkUtil.unregisterScanReceiver();
        assertSilent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Test
    public void connectWifiSavesTheBackup() throws Exception {
        // The apostrophe checks that the password reaches the backup literally.
        NetworkUtil.ConnectWifi("Home", "it's secret");
        awaitMessage("WifiManager OnWifiConnectResult Success");
        awaitCondition(() -> BACKUP.exists() && BACKUP.length() > 0);
        assertEquals(Arrays.asList("Home", "it's secret"), Files.readAllLines(BACKUP.toPath(), StandardCharsets.UTF_8));
        // Connecting added exactly one configured network.
        assertEquals(1, wifi.getConfiguredNetworks().size());

        // Cleared so the second wait can't be met by the first Success.
        UnityPlayer.messages.clear();
        NetworkUtil.ConnectWifi_NonPassword("Cafe");
        awaitMessage("WifiManager OnWifiConnectResult Success");
        // A network without a password is saved with the __NO_PASSWORD__ line in place of one,
        // replacing the earlier backup.
        awaitCondition(() -> Files.readAllLines(BACKUP.toPath(), StandardCharsets.UTF_8).equals(Arrays.asList("Cafe", "__NO_PASSWORD__")));
    }

    @Test
    public void restoreReconnectsFromTheBackupWhenNotConnected() throws Exception {
        // The backup is written by hand and no connection is set, so restoreWifiIfNeeded() finds
        // the device disconnected.
        Files.write(BACKUP.toPath(), "Saved\nsecret\n".getBytes(StandardCharsets.UTF_8));
        NetworkUtil.restoreWifiIfNeeded();
        awaitCondition(() -> wifi.getConfiguredNetworks().size() == 1);
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        // SSID and key are stored in quotes, as WifiConfiguration expects.
        assertEquals("\"Saved\"", config.SSID);
        assertEquals("\"secret\"", config.preSharedKey);
        NetworkUtil.clearWifiBackup();
        assertFalse(BACKUP.exists());
    }

    @Test
    public void statusConnectionAndTypeAreSent() throws Exception {
        NetworkUtil.WifiOnOff(false);
        NetworkUtil.getWifiStatus();
        awaitMessage("WifiManager OnWifiStatusFetched Enabled");
        connectedTo("Home");
        // The SSID comparison is case-sensitive: Home matches, home doesn't.
        NetworkUtil.isWifiConnected("Home");
        awaitMessage("WifiManager OnWifiConnectedStatus Connected");
        NetworkUtil.isWifiConnected("home");
        awaitMessage("WifiManager OnWifiConnectedStatus Not Connected");
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        // Giving the active network an Ethernet transport makes the reported type Ethernet.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        NetworkUtil.getNetworkType();
        awaitMessage("WifiManager OnNetworkTypeFetched Ethernet");
        assertTrue(NetworkUtil.HasWifiAdapter());
    }

    @Test
    public void savedNetworksCanBeReconnectedAndRemoved() throws Exception {
        // false while no network with this SSID is saved.
        assertFalse(NetworkUtil.connectIfSavedAndConnect("Home"));
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Home\"";
        int id = wifi.addNetwork(config);
        assertTrue(NetworkUtil.connectIfSavedAndConnect("Home"));
        // Connecting enables the saved network's id.
        assertTrue(shadowWifi.isNetworkEnabled(id));
        NetworkUtil.removeNetworkBySSID("Home");
        // Removal is awaited, as it may finish on another thread.
        awaitCondition(() -> wifi.getConfiguredNetworks().isEmpty());
    }
}
