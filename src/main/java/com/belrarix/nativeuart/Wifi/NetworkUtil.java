/*
 * Connects a Unity game to the device's Wi-Fi, connectivity and Bluetooth services, often through
 * root shell commands run with `su`. `initialize` must run first. It caches the application
 * context and the `WifiManager` and registers two broadcast receivers. It then starts background
 * threads that change system settings, switch Wi-Fi on, reconnect the last saved network from a
 * root-owned backup file, and switch Bluetooth on. Most public methods do their work on a new
 * worker thread and report the result to Unity with `UnitySendMessage` on the main thread, instead
 * of returning it. A successful connect writes the SSID and password to the backup file, and the
 * restore path reads them back when the device is not on Wi-Fi.
 */
package com.belrarix.nativeuart.Wifi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";
    /**
     * Because this is false, `logD` prints nothing, but most logging in the class calls `Log.d` or
     * `Log.e` directly and does not depend on this flag.
     */
    private static final boolean DEBUG = false;

    /**
     * Set only in `initialize` and left null if that lookup throws. Almost every method checks it
     * for null and then quietly does nothing or reports a negative result.
     */
    private static WifiManager wifiManager;
    /**
     * Holds the application context set by `initialize`. All three receivers are registered
     * against it, and the main-thread `Handler` instances are built from its looper.
     */
    private static Context mContext;

    /**
     * A non-null receiver field means registration was attempted, so the register methods return
     * early instead of registering twice. The unregister methods reset the field to null so a
     * later call can register again.
     */
    private static BroadcastReceiver networkReceiver;
    private static BroadcastReceiver scanReceiver;
    private static BroadcastReceiver wifiStateReceiver;

    /**
     * Name of the Unity game object that receives the callbacks. `ConnectWifi` and
     * `ConnectWifi_NonPassword` write the name as a literal instead of reading this field.
     */
    private static String sendObjectName = "WifiManager";
    
    /**
     * The backup file holds two lines: the SSID, then the password or the `__NO_PASSWORD__`
     * marker. It is read and written only through root shell commands.
     */
    private static final String WIFI_BACKUP_PATH = "/data/local/tmp/wifi_backup.txt";

    /* ---------------------------------------------------------------------- */
    /* Log Helper */
    /* ---------------------------------------------------------------------- */
    private static void logD(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    /* ---------------------------------------------------------------------- */
    /* Root Command Helper (uid 지원) */
    /* ---------------------------------------------------------------------- */
    private static String suUid(int uid, String cmd) {
        // Runs `cmd` with `sh -c` under `su` as the given uid and returns everything the process
        // printed, each line ending in a newline. It returns null if the process cannot start or
        // its output cannot be read. The exit status is not checked, so a failing command still
        // returns its output. The call blocks until the process exits, so it should not run on the
        // main thread.
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder("su", String.valueOf(uid), "sh", "-c", cmd);
            // Merging stderr into stdout means the single read loop below drains both streams, and
            // any error text ends up in the returned string.
            pb.redirectErrorStream(true);
            p = pb.start();

            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line).append('\n');
            }
            // Reading to end of stream comes first; the wait only collects the exit of a process
            // whose output is already consumed.
            p.waitFor();
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "suUid exec failed: " + e);
            return null;
        } finally {
            // Runs on success and on failure, so the child process is always released, even when
            // reading threw.
            if (p != null) p.destroy();
        }
    }
    
    /* ---------------------------------------------------------------------- */
    /* WiFi Backup/Restore */
    /* ---------------------------------------------------------------------- */
    // 와이파이 백업 저장 (비밀번호 있음)
    private static void saveWifiBackup(String ssid, String password) {
        try {
            // `umask 077` comes before the redirect so that a newly created file gets owner-only
            // permissions. Both values are quoted so spaces or quotes reach `printf` as single
            // arguments. For SSID `Home` and password `a b`, the file contains `Home\na b\n`.
            suUid(0, "umask 077; printf '%s\\n%s\\n' " + shellQuote(ssid) + " " + shellQuote(password)
                    + " > " + WIFI_BACKUP_PATH);
            // `umask` only affects newly created files, so this explicit `chmod` also tightens a
            // backup file that already existed with other permissions.
            suUid(0, "chmod 600 " + WIFI_BACKUP_PATH);
            Log.d(TAG, "WiFi backup saved: " + ssid);
        } catch (Exception e) {
            Log.e(TAG, "saveWifiBackup error: " + e);
        }
    }

    // 와이파이 백업 저장 (비밀번호 없음 - Open 네트워크)
    private static void saveWifiBackupNoPassword(String ssid) {
        try {
            // Writes the marker in place of a password so the file keeps its two-line shape. The
            // restore path turns the marker back into a null password.
            suUid(0, "umask 077; printf '%s\\n%s\\n' " + shellQuote(ssid) + " " + shellQuote("__NO_PASSWORD__")
                    + " > " + WIFI_BACKUP_PATH);
            suUid(0, "chmod 600 " + WIFI_BACKUP_PATH);
            Log.d(TAG, "WiFi backup saved (no password): " + ssid);
        } catch (Exception e) {
            Log.e(TAG, "saveWifiBackupNoPassword error: " + e);
        }
    }

    // 셸 인자용 작은따옴표 인용
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each inner `'` into `'\''`, which closes the
        // quote, adds an escaped quote and reopens it. For example, `it's` becomes `'it'\''s'`.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // 백업 파일이 존재하는지 확인
    private static boolean hasWifiBackup() {
        // `exists` is printed only when the path is a regular file. A null result, for example
        // when `su` could not start, counts as no backup.
        String result = suUid(0, "[ -f " + WIFI_BACKUP_PATH + " ] && echo exists");
        return result != null && result.contains("exists");
    }

    // 와이파이 연결 상태 확인 후 필요시 백업에서 복원
    private static void restoreWifiIfNeededSync() {
        try {
            // 먼저 현재 WiFi 상태 확인
            if (wifiManager != null) {
                WifiInfo currentWifi = wifiManager.getConnectionInfo();
                // A network id of -1 means the device is not associated with any configured
                // network, so the method goes on to the restore.
                if (currentWifi != null && currentWifi.getNetworkId() != -1) {
                    String currentSsid = currentWifi.getSSID();
                    // Wi-Fi reports `<unknown ssid>` when the SSID is not available. Treating that
                    // value as "not connected" lets the restore run instead of returning early.
                    if (currentSsid != null && !currentSsid.equals("<unknown ssid>") && !currentSsid.isEmpty()) {
                        Log.d(TAG, "WiFi already connected: " + currentSsid);
                        return;
                    }
                }
            }

            // WiFi 미연결 상태면 백업에서 복원
            if (!hasWifiBackup()) {
                Log.d(TAG, "No WiFi backup found");
                return;
            }

            String content = suUid(0, "cat " + WIFI_BACKUP_PATH);
            if (content == null || content.trim().isEmpty()) {
                Log.d(TAG, "WiFi backup is empty");
                return;
            }

            // The whole text is trimmed before splitting, and each line is trimmed again below, so
            // surrounding whitespace in a stored SSID or password is not kept. For example,
            // `Home\nsecret\n` gives `["Home", "secret"]`.
            String[] lines = content.trim().split("\n");
            // An empty password saved through `saveWifiBackup` produces `Home\n\n`. After trimming
            // that is a single line, so it ends here as invalid.
            if (lines.length < 2) {
                Log.d(TAG, "WiFi backup format invalid");
                return;
            }

            String ssid = lines[0].trim();
            String password = lines[1].trim();

            Log.d(TAG, "Restoring WiFi: " + ssid);
            
            // The marker becomes a null password, which makes `connectWifiInternal` configure an
            // open network.
            if ("__NO_PASSWORD__".equals(password)) {
                // `saveBackup` is false so a restore does not rewrite the file it has just read.
                connectWifiInternal(ssid, null, false);
            } else {
                connectWifiInternal(ssid, password, false);
            }

        } catch (Exception e) {
            Log.e(TAG, "restoreWifiIfNeededSync error: " + e);
        }
    }

    // 와이파이 복원 (비동기)
    public static void restoreWifiIfNeeded() {
        // `restoreWifiIfNeededSync` makes several blocking `su` calls, so it runs on its own
        // thread and this method returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                restoreWifiIfNeededSync();
            }
        }).start();
    }

    // 백업 파일 삭제
    public static void clearWifiBackup() {
        // Runs on the caller's thread and blocks until `rm` finishes. The log line is written
        // whether or not the removal worked.
        suUid(0, "rm -f " + WIFI_BACKUP_PATH);
        Log.d(TAG, "WiFi backup cleared");
    }

    // Initialize method
    public static void initialize(Context context) {
        // Uses the application context rather than the passed-in one, so the static field does not
        // keep an activity alive.
        mContext = context.getApplicationContext();
        
        try {
            // The `Throwable` is caught so the receivers below still get registered. In that case
            // `wifiManager` stays null.
            wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        } catch (Throwable e) {
            Log.e(TAG, "initialize() WifiManager error: " + e);
        }
        
        // Both receivers are registered on the caller's thread before any background thread
        // starts. The threads below are independent, and nothing orders them against each other.
        registerNetworkReceiver();
        registerWifiStateReceiver();

        // 자동 시간 비활성화 (root 브릿지 강제 UID=0 사용)
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Writes the global `auto_time` setting as uid 0 on a separate thread, because
                // `suUid` blocks until the shell exits.
                suUid(0, "settings put global auto_time 0");
            }
        }).start();

        // Ethernet 자동 연결 강제 (Root)
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the ethernet service call as uid 1000. Its output and exit status are
                // discarded.
                suUid(1000, "/system/bin/service call ethernet 4 i32 1");
            }
        }).start();
        
        // WiFi 복원
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean wifiOn = false;
                try {
                    // Any error in this check leaves `wifiOn` false, which sends the code down the
                    // enable-then-wait path.
                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        wifiOn = true;
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "isWifiEnabled check error: " + e);
                }

                if (wifiOn) {
                    // WiFi가 이미 켜져 있으면 즉시 백업 복구 시도
                    Log.d(TAG, "WiFi already on, restoring immediately");
                    restoreWifiIfNeededSync();
                } else {
                    // WiFi가 꺼져 있으면 켜기 먼저 시도 -> 잠시 대기 -> 복구
                    Log.d(TAG, "WiFi off, enabling first");
                    // `ensureWifiOn` returns once the enable request has been issued, not once
                    // Wi-Fi is actually up.
                    ensureWifiOn();
                    
                    // WiFi가 켜질 때까지 잠시 대기 (실제 상태 변화 감지 없이 시간 기반 대기)
                    try { Thread.sleep(2000); } catch (Exception ignore) {}
                    
                    // Runs after a fixed 2000 ms sleep that is not tied to the
                    // `WIFI_STATE_CHANGED` broadcast. By this time the SSID check inside may see
                    // Wi-Fi enabled but not yet associated.
                    restoreWifiIfNeededSync();
                }
            }
        }).start();

        // Bluetooth 자동 켜기
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread, so a slow Bluetooth service lookup does not hold up
                // `initialize`.
                ensureBluetoothOn();
            }
        }).start();
    }

    /**
     * Unlike most public methods here, this one answers synchronously. The SSID comes straight
     * from `WifiInfo` and so may still carry its surrounding double quotes, for example `SSID:
     * "Home", Signal Strength: Fair, Encrypted: Yes`.
     */
    public static String getCurrentWifiInfo() {
        try {
            if (wifiManager == null) return "No Wi-Fi connection.";
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null || wifiInfo.getNetworkId() == -1) {
                return "No Wi-Fi connection.";
            }

            String ssid = wifiInfo.getSSID();
            // RSSI is in dBm; -65, for example, maps to `Fair`.
            int signalStrength = wifiInfo.getRssi();
            String signalStrengthStr = getSignalStrengthDescription(signalStrength);

            // Quotes are stripped because scan results store SSIDs without them. If the latest
            // scan does not contain this SSID, the result reads "Encrypted: No".
            boolean isEncrypted = isWifiEncrypted(stripQuotes(ssid));

            return "SSID: " + ssid +
                   ", Signal Strength: " + signalStrengthStr +
                   ", Encrypted: " + (isEncrypted ? "Yes" : "No");
        } catch (Throwable e) {
            Log.e(TAG, "getCurrentWifiInfo() error: " + e);
            return "No Wi-Fi connection.";
        }
    }

    private static void registerNetworkReceiver() {
        // Prevents a second registration; `unregisterNetworkReceiver` clears the field so a later
        // registration can happen.
        if (networkReceiver != null) return;

        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The connectivity lookup runs on a worker thread, and only the final
                // `UnitySendMessage` is posted back to the main looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                            // Stays `Disconnect` when there is no connected active network, and
                            // also when the active network is neither Wi-Fi nor Ethernet, for
                            // example mobile data.
                            String status = "Disconnect";

                            if (cm != null) {
                                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                if (activeNetwork != null && activeNetwork.isConnected()) {
                                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                                        status = "Wifi";
                                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                                        status = "Ethernet";
                                    }
                                }
                            }

                            final String finalStatus = status;
                            new Handler(mContext.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Sends one of exactly three strings: `Wifi`, `Ethernet` or
                                    // `Disconnect`.
                                    UnityPlayer.UnitySendMessage(sendObjectName, "OnNetworkStatusChanged", finalStatus);
                                }
                            });
                        } catch (Throwable e) {
                            Log.e(TAG, "networkReceiver error: " + e);
                        }
                    }
                }).start();
            }
        };

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        try {
            // If registration throws, the error is only logged. The field is already non-null, so
            // a later call to this method will not try again.
            mContext.registerReceiver(networkReceiver, filter);
        } catch (Throwable e) {
            Log.e(TAG, "registerNetworkReceiver() error: " + e);
        }
    }

    private static void registerWifiStateReceiver() {
        if (wifiStateReceiver != null) return;

        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the state extra falls back to `WIFI_STATE_UNKNOWN`, which
                // maps to `Unknown` below.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                String state;
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        state = "Enabled";
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        state = "Disabled";
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        state = "Enabling";
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        state = "Disabling";
                        break;
                    default:
                        state = "Unknown";
                        break;
                }
                // The state mapping is cheap, so this receiver does its work directly on the
                // receiver thread instead of starting a worker.
                Log.d(TAG, "WiFi State Changed: " + state);

                final String finalState = state;
                // Posting to the main looper puts the Unity callback on the main thread, as in the
                // other receivers.
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage(sendObjectName, "OnWifiStateChanged", finalState);
                    }
                });
            }
        };

        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        try {
            mContext.registerReceiver(wifiStateReceiver, filter);
        } catch (Throwable e) {
            Log.e(TAG, "registerWifiStateReceiver() error: " + e);
        }
    }

    /**
     * `synchronized` because `scanWifi` calls this from a new thread each time. Without it, two
     * concurrent calls could both pass the null check and register two receivers.
     */
    private static synchronized void registerScanReceiver() {
        if (scanReceiver != null) return;

        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter matches only this action; the check also ignores any other intent
                // delivered to the receiver.
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<ScanResult> scanResults = null;
                                if (wifiManager != null) {
                                    scanResults = wifiManager.getScanResults();
                                }

                                // Null or empty results send a single fixed message in place of
                                // the list, on the same Unity method.
                                if (scanResults == null || scanResults.isEmpty()) {
                                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UnityPlayer.UnitySendMessage(sendObjectName, "ScanWifiListValue", "No Wi-Fi networks found.");
                                        }
                                    });
                                    return;
                                }

                                // Sorts by signal level, highest first. For example, -40 comes
                                // before -75, and equal levels compare as 0.
                                Collections.sort(scanResults, new Comparator<ScanResult>() {
                                    @Override
                                    public int compare(ScanResult result1, ScanResult result2) {
                                        if (result1.level == result2.level) return 0;
                                        return (result1.level < result2.level) ? 1 : -1;
                                    }
                                });

                                StringBuilder wifiList = new StringBuilder();
                                for (ScanResult result : scanResults) {
                                    String name = result.SSID;
                                    // Missing capabilities count as an empty string, so such a
                                    // network is reported as unencrypted.
                                    String capabilities = result.capabilities != null ? result.capabilities : "";
                                    
                                    int level = result.level;
                                    // Any capability string containing `WEP` or `WPA` gives `Yes`.
                                    // Because `WPA` is a substring of `WPA2` and `WPA3`, the last
                                    // two checks never change the result. A string like `[ESS]`
                                    // gives `No`.
                                    boolean isEncrypted = capabilities.contains("WEP") ||
                                                          capabilities.contains("WPA") ||
                                                          capabilities.contains("WPA2") ||
                                                          capabilities.contains("WPA3");

                                    String signalStrength;
                                    // Uses the same inclusive bounds as
                                    // `getSignalStrengthDescription`: -90 gives Very Weak, -70
                                    // gives Weak, -50 gives Fair and -49 gives Strong.
                                    if (level <= -90) signalStrength = "Very Weak";
                                    else if (level <= -70) signalStrength = "Weak";
                                    else if (level <= -50) signalStrength = "Fair";
                                    else signalStrength = "Strong";

                                    // Adds one newline-terminated line per network, so Unity
                                    // receives the whole sorted list as a single multi-line
                                    // string.
                                    wifiList.append("SSID: ").append(name)
                                            .append(", Encrypted: ").append(isEncrypted ? "Yes" : "No")
                                            .append(", Signal Strength: ").append(signalStrength)
                                            .append("\n");
                                }
                                
                                // Posts through `UnityPlayer.currentActivity`, unlike the
                                // receivers above, which post through a `Handler`.
                                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(sendObjectName, "ScanWifiListValue", wifiList.toString());
                                    }
                                });
                            } catch (Throwable e) {
                                Log.e(TAG, "scanReceiver error: " + e);
                            }
                        }
                    }).start();
                }
            }
        };

        try {
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            mContext.registerReceiver(scanReceiver, filter);
        } catch (Throwable e) {
            Log.e(TAG, "registerScanReceiver() error: " + e);
        }
    }

    /**
     * Despite its name, this method returns nothing. It always sends exactly one
     * `OnNetworkTypeFetched` message, with `Unknown` when lookup fails or no transport matches.
     */
    public static void getNetworkType() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String networkType = "Unknown";
                try {
                    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (cm != null) {
                        // On API 23 and above it checks the active network's transports in this
                        // order: Wi-Fi, Ethernet, cellular. Any other transport, or missing
                        // capabilities, leaves `Unknown`.
                        if (Build.VERSION.SDK_INT >= 23) {
                            Network network = cm.getActiveNetwork();
                            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                            if (capabilities != null) {
                                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                    networkType = "Wi-Fi";
                                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                    networkType = "Ethernet";
                                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                    networkType = "Cellular";
                                }
                            }
                        } else {
                            // API < 23 fallback
                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                            // Unlike the network receiver, this fallback does not check
                            // `isConnected`, so a connecting network can already report its type
                            // here.
                            if (activeNetwork != null) {
                                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                                    networkType = "Cellular";
                                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                                    networkType = "Wi-Fi";
                                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                                    networkType = "Ethernet";
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "getNetworkType() error: " + e);
                }

                // The catch above does not skip this step, so Unity still gets a reply after an
                // error.
                final String finalType = networkType;
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage(sendObjectName, "OnNetworkTypeFetched", finalType);
                    }
                });
            }
        }).start();
    }

    public static void unregisterNetworkReceiver() {
        // The `finally` clears the field even when unregistering throws, so the next registration
        // builds a fresh receiver.
        if (networkReceiver != null) {
            try {
                mContext.unregisterReceiver(networkReceiver);
            } catch (Throwable e) {
                Log.e(TAG, "unregisterNetworkReceiver() error: " + e);
            } finally {
                networkReceiver = null;
            }
        }
    }

    public static void unregisterScanReceiver() {
        // Clearing the field lets the next `scanWifi` register a new scan receiver.
        if (scanReceiver != null) {
            try {
                mContext.unregisterReceiver(scanReceiver);
            } catch (Throwable e) {
                Log.e(TAG, "unregisterScanReceiver() error: " + e);
            } finally {
                scanReceiver = null;
            }
        }
    }

    /**
     * Uses the first scan result whose SSID matches exactly and case-sensitively. With no match,
     * no scan list or no manager, the result is false.
     */
    private static boolean isWifiEncrypted(String ssid) {
        try {
            if (wifiManager == null) return false;
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults == null) return false;

            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult result = scanResults.get(i);
                if (result.SSID != null && result.SSID.equals(ssid)) {
                    String capabilities = result.capabilities != null ? result.capabilities : "";
                    return capabilities.contains("WEP") ||
                           capabilities.contains("WPA") ||
                           capabilities.contains("WPA2") ||
                           capabilities.contains("WPA3");
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "isWifiEncrypted() error: " + e);
        }
        return false;
    }

    /**
     * The scan receiver stays registered after the first call. Every later
     * `SCAN_RESULTS_AVAILABLE` broadcast, from this scan or any other, then sends a list to Unity
     * until `unregisterScanReceiver` runs.
     */
    public static void scanWifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (wifiManager == null) return;
                    // The boolean from `startScan` is ignored. Results reach Unity only through
                    // the scan receiver.
                    wifiManager.startScan();
                    registerScanReceiver();
                } catch (Throwable e) {
                    Log.e(TAG, "scanWifi() error: " + e);
                }
            }
        }).start();
    }

    /**
     * Sends nothing to Unity. It matches the quoted form because saved configurations store ASCII
     * SSIDs wrapped in double quotes.
     */
    public static void removeNetworkBySSID(final String ssid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (wifiManager == null) return;
                    List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                    if (configs != null) {
                        for (int i = 0; i < configs.size(); i++) {
                            WifiConfiguration wifiConfig = configs.get(i);
                            // Only the first matching configuration is removed; the `break` leaves
                            // any later duplicate in place.
                            if (("\"" + ssid + "\"").equals(wifiConfig.SSID)) {
                                wifiManager.removeNetwork(wifiConfig.networkId);
                                wifiManager.saveConfiguration();
                                break;
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "removeNetworkBySSID() error: " + e);
                }
            }
        }).start();
    }

    /**
     * Missing manager and errors both report `Disabled`, so Unity always gets exactly one reply.
     */
    public static void getWifiStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean enabled = false;
                try {
                    if (wifiManager != null) {
                        enabled = wifiManager.isWifiEnabled();
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "getWifiStatus() error: " + e);
                }
                final boolean enabledFlag = enabled;
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage(sendObjectName, "OnWifiStatusFetched", enabledFlag ? "Enabled" : "Disabled");
                    }
                });
            }
        }).start();
    }

    /**
     * Reports `Connected` only when the active network is Wi-Fi and its unquoted SSID equals
     * `targetSSID` exactly, including case.
     */
    public static void isWifiConnected(final String targetSSID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean connected;
                boolean temp = false;
                try {
                    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = (cm != null) ? cm.getActiveNetworkInfo() : null;
                    if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiInfo wifiInfo = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
                        String currentSSID = (wifiInfo != null) ? stripQuotes(wifiInfo.getSSID()) : null;
                        // A null or unknown SSID compares as not equal, so the result stays false.
                        temp = currentSSID != null && currentSSID.equals(targetSSID);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "isWifiConnected() error: " + e);
                }
                connected = temp;
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage(sendObjectName, "OnWifiConnectedStatus", connected ? "Connected" : "Not Connected");
                    }
                });
            }
        }).start();
    }

    /**
     * Sends no reply to Unity. The resulting state change reaches Unity through the Wi-Fi state
     * receiver's `OnWifiStateChanged` message.
     */
    public static void WifiOnOff(final boolean wifiOnOff) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (wifiManager == null) return;

                    // Android 10(API 29)+는 사용자 승인 없이 setWifiEnabled()로 강제 ON/OFF 불가
                    if (Build.VERSION.SDK_INT < 29) {
                        wifiManager.setWifiEnabled(wifiOnOff);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "WifiOnOff() error: " + e);
                }
            }
        }).start();
    }

    // 와이파이 연결 (saveBackup이 true이고 연결 성공 시 백업 저장)
    private static void connectWifiInternal(String ssid, String password, boolean saveBackup) {
        // Shares the add/enable/reconnect sequence of the public connect methods but sends no
        // Unity callback. It picks a PSK or an open configuration from `password`.
        try {
            if (wifiManager == null) return;
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // SSID and passphrase are wrapped in double quotes, the form `WifiConfiguration` uses
            // for ASCII values.
            wifiConfig.SSID = "\"" + ssid + "\"";

            if (password != null && !password.isEmpty()) {
                wifiConfig.preSharedKey = "\"" + password + "\"";
            } else {
                // A null or empty password produces an open network with key management `NONE`.
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            if (configs != null) {
                // Removes every saved configuration with this SSID, not just the first, so the one
                // added below is the only entry left.
                for (WifiConfiguration config : configs) {
                    if (("\"" + ssid + "\"").equals(config.SSID)) {
                        wifiManager.removeNetwork(config.networkId);
                    }
                }
            }

            // A -1 id from a failed add still flows through the calls below, and the backup is
            // skipped only by the check further down.
            int netId = wifiManager.addNetwork(wifiConfig);
            wifiManager.disconnect();
            // Passing `true` makes this network the only enabled one. The `disconnect` first drops
            // the current association so that `reconnect` moves to the new network.
            boolean enabled = wifiManager.enableNetwork(netId, true);
            boolean reconnected = wifiManager.reconnect();
            // `saveConfiguration` is called only below API 26.
            if (Build.VERSION.SDK_INT < 26) {
                wifiManager.saveConfiguration();
            }

            // These booleans only show that the requests were accepted, not that the device
            // actually associated, so a backup can be written before the link comes up.
            if (saveBackup && netId != -1 && enabled && reconnected) {
                if (password != null && !password.isEmpty()) {
                    saveWifiBackup(ssid, password);
                } else {
                    saveWifiBackupNoPassword(ssid);
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "connectWifiInternal() error: " + e);
        }
    }

    /**
     * Always sends exactly one `OnWifiConnectResult` message, `Success` or `Failed`. `Success`
     * means the same accepted-requests condition used in `connectWifiInternal`.
     */
    public static void ConnectWifi(final String ssid, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "Failed";
                try {
                    if (wifiManager != null) {
                        WifiConfiguration wifiConfig = new WifiConfiguration();
                        wifiConfig.SSID = "\"" + ssid + "\"";
                        // The password is always set as a PSK, even when empty: an empty password
                        // becomes `""`, a quoted empty string.
                        wifiConfig.preSharedKey = "\"" + password + "\"";

                        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                        if (configs != null) {
                            for (WifiConfiguration config : configs) {
                                if (("\"" + ssid + "\"").equals(config.SSID)) {
                                    wifiManager.removeNetwork(config.networkId);
                                }
                            }
                        }

                        int netId = wifiManager.addNetwork(wifiConfig);
                        wifiManager.disconnect();
                        boolean enabled = wifiManager.enableNetwork(netId, true);
                        boolean reconnected = wifiManager.reconnect();
                        if (Build.VERSION.SDK_INT < 26) {
                            wifiManager.saveConfiguration();
                        }

                        if (netId != -1 && enabled && reconnected) {
                            result = "Success";
                            // Overwrites any earlier backup, so the file always holds the most
                            // recent successful connect.
                            saveWifiBackup(ssid, password);
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "ConnectWifi() error: " + e);
                }

                final String finalResult = result;
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage("WifiManager", "OnWifiConnectResult", finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Open-network version of `ConnectWifi`; its backup stores the no-password marker.
     */
    public static void ConnectWifi_NonPassword(final String ssid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "Failed";
                try {
                    if (wifiManager != null) {
                        WifiConfiguration wifiConfig = new WifiConfiguration();
                        wifiConfig.SSID = "\"" + ssid + "\"";
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                        if (configs != null) {
                            for (WifiConfiguration config : configs) {
                                if (("\"" + ssid + "\"").equals(config.SSID)) {
                                    wifiManager.removeNetwork(config.networkId);
                                }
                            }
                        }

                        int netId = wifiManager.addNetwork(wifiConfig);
                        wifiManager.disconnect();
                        boolean enabled = wifiManager.enableNetwork(netId, true);
                        boolean reconnected = wifiManager.reconnect();
                        if (Build.VERSION.SDK_INT < 26) {
                            wifiManager.saveConfiguration();
                        }

                        if (netId != -1 && enabled && reconnected) {
                            result = "Success";
                            saveWifiBackupNoPassword(ssid);
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "ConnectWifi_NonPassword() error: " + e);
                }

                final String finalResult = result;
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage("WifiManager", "OnWifiConnectResult", finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Synchronous and limited to configurations that are already saved. It uses the first matching
     * entry and writes no backup and no Unity message.
     */
    public static boolean connectIfSavedAndConnect(String ssid) {
        try {
            if (wifiManager == null) return false;
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks == null) return false;

            for (int i = 0; i < configuredNetworks.size(); i++) {
                WifiConfiguration config = configuredNetworks.get(i);
                if (("\"" + ssid + "\"").equals(config.SSID)) {
                    boolean enabled = wifiManager.enableNetwork(config.networkId, true);
                    boolean reconnected = wifiManager.reconnect();
                    return enabled && reconnected;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "connectIfSavedAndConnect() error: " + e);
        }
        return false;
    }

    /**
     * Checks the package feature flag first, then the cached manager, then a fresh manager lookup.
     */
    public static boolean HasWifiAdapter() {
        try {
            // Returning here means `mContext` is non-null by the time the fresh lookup at the end
            // runs.
            if (mContext == null) return false;

            PackageManager packageManager = mContext.getPackageManager();
            if (packageManager != null) {
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "HasWifiAdapter() error: " + e);
        }

        if (wifiManager != null) {
            return true;
        }

        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wm != null;
    }

    private static String stripQuotes(String raw) {
        if (raw == null) return null;
        // For `"Home"` in quotes this returns `Home`. A lone `"` starts and ends with a quote but
        // is shorter than 2 characters, so it is returned unchanged.
        if (raw.startsWith("\"") && raw.endsWith("\"") && raw.length() >= 2) {
            return raw.substring(1, raw.length() - 1);
        }
        return raw;
    }

    private static void ensureWifiOn() {
        try {
            // Returns at once if Wi-Fi is already on; otherwise it only issues requests and does
            // not wait for them.
            if (wifiManager != null && wifiManager.isWifiEnabled()) return;

            if (Build.VERSION.SDK_INT < 29) {
                if (wifiManager != null) {
                    wifiManager.setWifiEnabled(true);
                }
            } else {
                // The `||` runs the `cmd wifi` form only when `svc` exits non-zero. The following
                // command also sets the global `wifi_on` setting.
                suUid(0, "svc wifi enable || cmd -w wifi set-wifi-enabled enabled");
                suUid(0, "settings put global wifi_on 1");
            }
        } catch (Throwable e) {
            Log.e(TAG, "ensureWifiOn() error: " + e);
        }
    }

    private static void ensureBluetoothOn() {
        try {
            BluetoothAdapter adapter = null;
            // From API 18 the adapter comes from `BluetoothManager`, before that from the static
            // default adapter.
            if (Build.VERSION.SDK_INT >= 18) {
                BluetoothManager bm =
                        (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bm != null) adapter = bm.getAdapter();
            } else {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
            // Does nothing when the device has no adapter or Bluetooth is already enabled.
            if (adapter == null || adapter.isEnabled()) return;

            // A failing `enable()` is swallowed here, so it is not even logged.
            try { adapter.enable(); } catch (Throwable t) { /* ignore */ }
        } catch (Throwable e) {
            Log.e(TAG, "ensureBluetoothOn() error: " + e);
        }
    }

    /**
     * RSSI thresholds with inclusive upper bounds. For example, -90 gives Very Weak, -75 gives
     * Weak, -50 gives Fair and -30 gives Strong.
     */
    private static String getSignalStrengthDescription(int level) {
        if (level <= -90) return "Very Weak";
        else if (level <= -70) return "Weak";
        else if (level <= -50) return "Fair";
        else return "Strong";
    }
}
