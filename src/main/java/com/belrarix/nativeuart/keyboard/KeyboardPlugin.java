/*
 * Bridges Android keyboard and USB device state to a Unity game object through static entry
 * points. initialize must run first: it creates the single shared instance and sets the static
 * context and main-thread handler that the other paths read. startMonitoring registers that
 * instance as an input-device listener and a USB broadcast receiver. Their callbacks, and
 * onKeyEvent when a key arrives from a non-virtual alphabetic keyboard, push string events through
 * sendToUnity to the object and method stored by setUnityCallback. The physicalKeyDetected flag is
 * shared between those callbacks and the query, reset and status methods, while soft-keyboard
 * requests run on the main thread and the two settings toggles run a su command on a background
 * thread.
 */
package com.belrarix.nativeuart.keyboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Unity용 키보드 플러그인
 * USB 키보드 연결/물리키 감지/시스템 키보드 제어
 */
public class KeyboardPlugin implements InputManager.InputDeviceListener {
    private static final String TAG = "KeyboardPlugin";
    
    /**
     * Single shared instance, created lazily by initialize and kept across repeated calls; static
     * entry points that need it return early or false while it is null.
     */
    private static KeyboardPlugin instance;
    private static Context context;
    /**
     * Bound to the main looper in initialize together with context, so it is non-null whenever
     * context is; showSystemKeyboard and hideSystemKeyboard rely on that by checking only context
     * before posting.
     */
    private static Handler mainHandler;
    
    // Unity 콜백 정보
    private static String unityGameObject;
    /**
     * Both callback strings must be set before any event reaches Unity; sendToUnity drops messages
     * without logging while either is null.
     */
    private static String unityCallbackMethod;
    
    // 물리키 감지 플래그
    private boolean physicalKeyDetected = false;
    
    // 리시버
    private BroadcastReceiver usbReceiver;
    /**
     * Keeps the context the receiver was registered on, so unregistering uses that one even if a
     * later initialize replaces the static context.
     */
    private Context usbReceiverContext;
    private InputManager inputManager;
    
    // 모니터링 상태
    private boolean isMonitoring = false;
    
    /**
     * 초기화
     */
    public static void initialize(Context ctx) {
        // A second initialize keeps the existing instance, so its flag and monitoring state
        // survive, while context and handler are replaced.
        if (instance == null) {
            instance = new KeyboardPlugin();
        }
        context = ctx;
        mainHandler = new Handler(Looper.getMainLooper());
        Log.d(TAG, "KeyboardPlugin initialized");
    }
    
    /**
     * Unity 콜백 설정
     */
    public static void setUnityCallback(String gameObject, String callbackMethod) {
        unityGameObject = gameObject;
        unityCallbackMethod = callbackMethod;
        Log.d(TAG, "Unity callback set: " + gameObject + "." + callbackMethod);
    }
    
    /**
     * 모니터링 시작
     */
    public static void startMonitoring() {
        // Monitoring needs both the instance and a context, because startMonitoringInternal reads
        // the static context for the input service and receiver registration.
        if (instance == null || context == null) {
            Log.e(TAG, "Not initialized");
            return;
        }
        instance.startMonitoringInternal();
    }
    
    /**
     * 모니터링 중지
     */
    public static void stopMonitoring() {
        if (instance != null) {
            instance.stopMonitoringInternal();
        }
    }
    
    /**
     * 물리 키 입력 처리
     * 
     * @param keyCode 키 코드 (로그 출력용)
     * @param deviceId 입력이 발생한 디바이스 ID
     * @return 물리 키보드 입력으로 판별되면 true
     */
    public static boolean onKeyEvent(int keyCode, int deviceId) {
        if (instance == null) return false;
        
        // deviceId로 장치 정보 조회
        if (deviceId > 0) {
            // Device ids of zero or less skip the lookup and return false; for example deviceId 0
            // yields false without touching the flag.
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device != null) {
                // 가상 디바이스가 아니고, 키보드 타입이면 물리 키보드
                if (!device.isVirtual() && (device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
                    // Only the alphabetic keyboard type counts, so a non-virtual device that
                    // reports keyboard source but a non-alphabetic keyboard type returns false.
                    if (device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                        Log.d(TAG, "Physical keyboard input detected: keyCode=" + keyCode + " device=" + device.getName());
                        // The flag stays true until resetPhysicalKeyDetection, an input device
                        // removal or a USB detach clears it, and the event is sent to Unity on
                        // every qualifying key, not only the first.
                        instance.physicalKeyDetected = true;
                        sendToUnity("PHYSICAL_KEY_INPUT");
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * 물리키 감지 여부 확인
     */
    public static boolean wasPhysicalKeyDetected() {
        return instance != null && instance.physicalKeyDetected;
    }
    
    /**
     * 물리키 감지 플래그 초기화
     */
    public static void resetPhysicalKeyDetection() {
        if (instance != null) {
            instance.physicalKeyDetected = false;
            Log.d(TAG, "Physical key detection reset");
        }
    }
    
    /**
     * 외부 키보드 연결 확인
     */
    public static boolean isExternalKeyboardConnected() {
        // Returns true on the first device that is non-virtual, has the keyboard source bits, is
        // alphabetic, and whose lowercased name contains neither "virtual" nor "built-in"; with no
        // such device it returns false.
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device != null && !device.isVirtual()) {
                boolean hasKeyboard = (device.getSources() & InputDevice.SOURCE_KEYBOARD) 
                    == InputDevice.SOURCE_KEYBOARD;
                
                if (hasKeyboard) {
                    boolean isAlphabeticKeyboard = (device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC);
                    
                    if (isAlphabeticKeyboard) {
                        // The name check is a second filter beside isVirtual(): a device named
                        // "Built-in Keyboard" passes the flag checks but is excluded here.
                        String deviceName = device.getName().toLowerCase();
                        boolean isVirtual = deviceName.contains("virtual");
                        boolean isBuiltIn = deviceName.contains("built-in");
                        
                        if (!isVirtual && !isBuiltIn) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * 시스템 키보드 표시
     */
    public static void showSystemKeyboard() {
        if (context == null) return;
        
        // The soft-input call is posted to the main looper, so this method may be called from any
        // thread and returns before the request is made.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) 
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    
                    // The request needs the context to be an Activity with a focused view;
                    // otherwise nothing is shown, yet the log line below still reports the
                    // request.
                    if (imm != null && context instanceof Activity) {
                        View view = ((Activity) context).getCurrentFocus();
                        if (view != null) {
                            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                    
                    Log.d(TAG, "System keyboard show requested");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to show system keyboard: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 시스템 키보드 숨김
     */
    public static void hideSystemKeyboard() {
        if (context == null) return;
        
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) 
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    
                    if (imm != null && context instanceof Activity) {
                        View view = ((Activity) context).getCurrentFocus();
                        if (view != null) {
                            // Flags 0 applies no extra conditions to hiding the keyboard for the
                            // focused view's window.
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    
                    Log.d(TAG, "System keyboard hide requested");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to hide system keyboard: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 하드웨어 키보드가 있어도 시스템 키보드 표시 (루팅 필요)
     */
    public static void enableSystemKeyboardWithHardware() {
        // Writes the value through a su shell on a background thread, so the log below is written
        // before the command runs and whether or not it succeeds.
        executeRootCommand("settings put secure show_ime_with_hard_keyboard 1");
        Log.d(TAG, "System keyboard enabled with hardware");
    }
    
    /**
     * 하드웨어 키보드 있을 때 시스템 키보드 숨김 (루팅 필요)
     */
    public static void disableSystemKeyboardWithHardware() {
        executeRootCommand("settings put secure show_ime_with_hard_keyboard 0");
        Log.d(TAG, "System keyboard disabled with hardware");
    }
    
    /**
     * 현재 상태 반환
     */
    public static String getStatus() {
        // Builds a one-line JSON object; for example a connected keyboard, no key yet and active
        // monitoring give
        // {"externalKeyboardConnected":true,"physicalKeyDetected":false,"monitoring":true}.
        // Connection is recomputed on each call, while the other two read stored state and are
        // false without an instance.
        boolean connected = isExternalKeyboardConnected();
        boolean physicalKey = (instance != null && instance.physicalKeyDetected);
        boolean monitoring = (instance != null && instance.isMonitoring);
        
        return String.format("{\"externalKeyboardConnected\":%b,\"physicalKeyDetected\":%b,\"monitoring\":%b}",
            connected, physicalKey, monitoring);
    }
    
    // ===== 내부 메서드 =====
    
    private void startMonitoringInternal() {
        // Prevents registering the listener and receiver twice; a second start only logs a
        // warning.
        if (isMonitoring) {
            Log.w(TAG, "Already monitoring");
            return;
        }
        
        // InputManager 리스너
        inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        if (inputManager != null) {
            // Passing mainHandler delivers the added, removed and changed callbacks on the main
            // thread.
            inputManager.registerInputDeviceListener(this, mainHandler);
        }
        
        // USB 이벤트 리스너
        registerUsbReceiver();
        
        isMonitoring = true;
        Log.d(TAG, "Monitoring started");
    }
    
    private void stopMonitoringInternal() {
        // Stopping when not monitoring does nothing, so repeated stop calls have no effect.
        if (!isMonitoring) return;
        
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(this);
        }
        
        unregisterUsbReceiver();
        
        isMonitoring = false;
        Log.d(TAG, "Monitoring stopped");
    }
    
    private void registerUsbReceiver() {
        // A new receiver is built on every start; it captures this instance so the detach branch
        // can clear physicalKeyDetected.
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    Log.d(TAG, "USB device attached");
                    // 딜레이를 두고 Unity에 연결 이벤트 전달
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendToUnity("DEVICE_CONNECTED");
                        }
                    }, 500);
                    
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Log.d(TAG, "USB device detached");
                    // The flag is cleared at once, while the disconnect message follows 500 ms
                    // later.
                    physicalKeyDetected = false;
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendToUnity("DEVICE_DISCONNECTED");
                        }
                    }, 500);
                }
            }
        };
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbReceiverContext = context;
        // Only attach and detach actions reach onReceive, matching the two branches above.
        context.registerReceiver(usbReceiver, filter);
    }
    
    private void unregisterUsbReceiver() {
        if (usbReceiver != null) {
            try {
                // Any exception here is logged and swallowed, and the reference is cleared either
                // way so a later start builds a fresh receiver.
                usbReceiverContext.unregisterReceiver(usbReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Error unregistering receiver: " + e.getMessage());
            }
            usbReceiver = null;
        }
    }
    
    // InputDeviceListener implementation
    @Override
    public void onInputDeviceAdded(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        Log.d(TAG, "Input device added: " + (device != null ? device.getName() : "unknown"));
        // Every added input device of any kind sends DEVICE_CONNECTED immediately, with no
        // keyboard filtering.
        sendToUnity("DEVICE_CONNECTED");
    }
    
    @Override
    public void onInputDeviceRemoved(int deviceId) {
        Log.d(TAG, "Input device removed: " + deviceId);
        // Any removal clears the physical-key flag, even when the removed device was not the
        // keyboard that set it.
        physicalKeyDetected = false;
        sendToUnity("DEVICE_DISCONNECTED");
    }
    
    @Override
    public void onInputDeviceChanged(int deviceId) {
        // Changes are only logged; Unity receives no event.
        Log.d(TAG, "Input device changed: " + deviceId);
    }
    
    /**
     * Unity로 메시지 전송
     */
    private static void sendToUnity(String message) {
        if (unityGameObject != null && unityCallbackMethod != null) {
            try {
                // Reflection으로 UnityPlayer.UnitySendMessage 호출
                Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                java.lang.reflect.Method method = unityPlayerClass.getMethod(
                    "UnitySendMessage", String.class, String.class, String.class);
                method.invoke(null, unityGameObject, unityCallbackMethod, message);
                
                Log.d(TAG, "Sent to Unity: " + message);
            } catch (Exception e) {
                Log.e(TAG, "Failed to send to Unity: " + e.getMessage());
            }
        }
    }
    
    private static void executeRootCommand(final String command) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Feeds the command and then exit to the su shell's standard input; closing
                    // the stream before waitFor ends its input. Exceptions are only logged, and
                    // the exit status is not checked.
                    Process p = Runtime.getRuntime().exec("su");
                    java.io.DataOutputStream os = new java.io.DataOutputStream(p.getOutputStream());
                    
                    os.writeBytes(command + "\n");
                    os.writeBytes("exit\n");
                    os.flush();
                    os.close();
                    
                    p.waitFor();
                } catch (Exception e) {
                    Log.e(TAG, "Root command failed: " + e.getMessage());
                }
            }
        }).start();
    }
}
