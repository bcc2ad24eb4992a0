/*
 * Checks KeyboardPlugin under Robolectric, reading UnityPlayer.messages as the record of what
 * reaches Unity. Setup binds the plug-in to the test activity and names
 * KeyboardManager.OnKeyboardEvent as the receiver. Teardown stops monitoring and clears the
 * physical-key flag, because the plug-in is driven through static calls and would otherwise carry
 * both into the next test. The main looper is advanced by hand so that delayed messages can be
 * timed to the millisecond.
 */
package com.belrarix.nativeuart.keyboard;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belrarix.nativeuart.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeyboardPluginTest extends UnityHost {
    @Before
    public void start() {
        KeyboardPlugin.initialize(activity);
        KeyboardPlugin.setUnityCallback("KeyboardManager", "OnKeyboardEvent");
    }

    @After
    public void stop() {
        KeyboardPlugin.stopMonitoring();
        KeyboardPlugin.resetPhysicalKeyDetection();
    }

    private InputDevice keyboard(int id, String name) {
        // The device is external, alphabetic and a keyboard source, so only its id or its name
        // decides whether it counts.
        InputDevice device = new InputDevice.Builder().setId(id).setName(name).setExternal(true)
                .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build();
        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(device);
        return device;
    }

    private void usbBroadcast(String action) {
        activity.sendBroadcast(new Intent(action));
        // Idles 499 ms, one short of the 500 ms delay, so the caller can see that nothing was sent
        // yet and then step the last millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
    }

    @Test
    public void usbAttachAndDetachAreSentAfter500ms() {
        KeyboardPlugin.startMonitoring();
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertTrue(UnityPlayer.messages.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("[KeyboardManager OnKeyboardEvent DEVICE_CONNECTED]", UnityPlayer.messages.toString());
        keyboard(7, "USB Keyboard");
        assertTrue(KeyboardPlugin.onKeyEvent(KeyEvent.KEYCODE_A, 7));
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Detaching clears the physical-key flag at once, before the delayed DEVICE_DISCONNECTED
        // arrives. That message lands at index 2, after DEVICE_CONNECTED and PHYSICAL_KEY_INPUT.
        assertFalse(KeyboardPlugin.wasPhysicalKeyDetected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("KeyboardManager OnKeyboardEvent DEVICE_DISCONNECTED", UnityPlayer.messages.get(2));

        KeyboardPlugin.stopMonitoring();
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After stopMonitoring, an attach plus a full second of idling adds nothing, so the count
        // stays at three.
        assertEquals(3, UnityPlayer.messages.size());
    }

    @Test
    public void onlyPhysicalAlphabeticKeyboardKeysCount() {
        keyboard(7, "USB Keyboard");
        // Id 99 was never registered and -1 names no device, so neither key counts or sends a
        // message.
        assertFalse(KeyboardPlugin.onKeyEvent(KeyEvent.KEYCODE_A, 99));
        assertFalse(KeyboardPlugin.onKeyEvent(KeyEvent.KEYCODE_A, -1));
        assertFalse(KeyboardPlugin.wasPhysicalKeyDetected());
        assertTrue(KeyboardPlugin.onKeyEvent(KeyEvent.KEYCODE_A, 7));
        assertTrue(KeyboardPlugin.wasPhysicalKeyDetected());
        assertEquals("[KeyboardManager OnKeyboardEvent PHYSICAL_KEY_INPUT]", UnityPlayer.messages.toString());
        KeyboardPlugin.resetPhysicalKeyDetection();
        assertFalse(KeyboardPlugin.wasPhysicalKeyDetected());
    }

    @Test
    public void externalKeyboardExcludesVirtualAndBuiltInNames() {
        keyboard(8, "Virtual Keyboard");
        keyboard(9, "Built-in Keyboard");
        // Both are external alphabetic keyboards, so their names alone keep them from counting.
        assertFalse(KeyboardPlugin.isExternalKeyboardConnected());
        KeyboardPlugin.startMonitoring();
        keyboard(10, "USB Keyboard");
        assertTrue(KeyboardPlugin.isExternalKeyboardConnected());
        assertEquals("{\"externalKeyboardConnected\":true,\"physicalKeyDetected\":false,\"monitoring\":true}", KeyboardPlugin.getStatus());
    }

    @Test
    public void systemKeyboardCanBeShownAndHidden() {
        EditText field = new EditText(activity);
        activity.setContentView(field);
        // Visibility is read only after the main looper idles, so show and hide may be posted
        // rather than done at once.
        shadowOf(activity).setCurrentFocus(field);
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        KeyboardPlugin.showSystemKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyboard.isSoftInputVisible());
        KeyboardPlugin.hideSystemKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard.isSoftInputVisible());
    }

    @Test
    public void systemKeyboardWithHardwareIsSetThroughTheRootShell() throws Exception {
        KeyboardPlugin.enableSystemKeyboardWithHardware();
        // A value of 1 enables and 0 disables the secure setting show_ime_with_hard_keyboard,
        // which is written through the root shell.
        awaitRootCommand("settings put secure show_ime_with_hard_keyboard 1");
        KeyboardPlugin.disableSystemKeyboardWithHardware();
        awaitRootCommand("settings put secure show_ime_with_hard_keyboard 0");
    }
}
