/*
 * Checks the NativeuartUSB bridge with a device from LoopbackUsbSerial on Robolectric's shadow
 * UsbManager. It reads both the messages sent to Unity and the shadow connection's incoming and
 * outgoing data. The connect helper waits for MsgDeviceConnect and returns the shadow of the open
 * mConnection, so a test can push packets in and read bytes out. The bridge is the static
 * mSerialConn, so teardown quits any bridge a test leaves.
 */
package com.belrarix.nativeuart.nativeuartUSB;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;

import com.belrarix.nativeuart.UnityHost;
import com.belrarix.nativeuart.example.LoopbackUsbSerial;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NativeuartUSBTest extends UnityHost {
    @After
    public void quit() {
        if (NativeuartUSB.mSerialConn != null) {
            NativeuartUSB.AppQuit();
        }
    }

    private ShadowUsbDeviceConnection connect() throws Exception {
        LoopbackUsbSerial.attach(activity);
        NativeuartUSB.initialize();
        awaitMessage("Nativeuart MsgDeviceConnect true");
        return shadowOf(NativeuartUSB.mSerialConn.mConnection);
    }

    @Test
    public void initializeOpensTheAttachedDevice() throws Exception {
        connect();
        assertEquals(Arrays.asList("Nativeuart MsgInitialize SerialInit", "Nativeuart MsgDeviceCount 1 device(s) found \n",
                "Nativeuart MsgDeviceInfo /dev/bus/usb/001/002 vendor 2341 product 0043 \n",
                "Nativeuart MsgDeviceConnect true"), UnityPlayer.messages);
        NativeuartUSB.NativeuartUSBConnect();
        // Connecting again while the device is already open adds no message, so the count stays at
        // the four that initialize sent.
        assertEquals(4, UnityPlayer.messages.size());
    }

    @Test
    public void initializeWithoutDeviceReportsAnError() throws Exception {
        NativeuartUSB.initialize();
        awaitMessage("Nativeuart MsgDeviceCount 0 device(s) found \n");
        // With no attached device, the bridge reports a count of 0 and then a search error.
        awaitMessage("Nativeuart MsgSerlalError Error: Cannot find usb serial device \n");
    }

    @Test
    public void withoutPermissionItAsksAndConnectTriesAgain() throws Exception {
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        UsbDevice device = LoopbackUsbSerial.device();
        // Passing false registers the device without permission, so initialize reports the
        // permission error. Once permission is granted, NativeuartUSBConnect opens the device
        // without another initialize.
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
        NativeuartUSB.initialize();
        awaitMessage("Nativeuart MsgSerlalError Error: No permission for usb serial device \n");
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        NativeuartUSB.NativeuartUSBConnect();
        awaitMessage("Nativeuart MsgDeviceConnect true");
    }

    @Test
    public void receivedPacketsAreCountedAndFramed() throws Exception {
        ShadowUsbDeviceConnection device = connect();
        // The packet is padded with zero bytes to PACKET_SIZE, which the count message shows as
        // 64. The leading x and the padding stay out of the frame {hi}.
        byte[] packet = Arrays.copyOf("x{hi}".getBytes(StandardCharsets.US_ASCII), LoopbackUsbSerial.PACKET_SIZE);
        device.writeIncomingData(packet);
        awaitMessage("Nativeuart MsgReadDataCount 64 buffer received \n");
        awaitMessage("Nativeuart MsgReadData {hi}");
    }

    @Test
    public void sentTextReachesTheDevice() throws Exception {
        ShadowUsbDeviceConnection device = connect();
        NativeuartUSB.NativeuartUSBSend("{ping}");
        byte[] sent = new byte[6];
        // The first six outgoing bytes are exactly {ping}.
        device.readOutgoingData(sent);
        assertEquals("{ping}", new String(sent, StandardCharsets.US_ASCII));
    }

    @Test
    public void disconnectClosesAndConnectOpensAgain() throws Exception {
        connect();
        NativeuartUSB.NativeuartUSBDisconnect();
        // Disconnecting drops only the device connection. mSerialConn stays, so
        // NativeuartUSBConnect can reopen it, and the new mConnection needs its own shadow.
        assertNull(NativeuartUSB.mSerialConn.mConnection);
        UnityPlayer.messages.clear();
        NativeuartUSB.NativeuartUSBConnect();
        awaitMessage("Nativeuart MsgDeviceConnect true");
        byte[] packet = Arrays.copyOf("{again}".getBytes(StandardCharsets.US_ASCII), LoopbackUsbSerial.PACKET_SIZE);
        shadowOf(NativeuartUSB.mSerialConn.mConnection).writeIncomingData(packet);
        awaitMessage("Nativeuart MsgReadData {again}");
    }

    @Test
    public void batteryLevelIsSentAsPercent() throws Exception {
        NativeuartUSB.initialize();
        // The broadcast is sticky, so it is still there when GetPhoneBattery runs afterwards.
        // Level 45 on a scale of 100 is reported as l045, zero-padded to three digits.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        NativeuartUSB.GetPhoneBattery();
        awaitMessage("Nativeuart SetPhoneBattery l045");
    }

    @Test
    public void appQuitClosesTheDeviceAndForgetsTheBridge() throws Exception {
        connect();
        NativeuartUSB.AppQuit();
        assertNull(NativeuartUSB.mSerialConn);
        UnityPlayer.messages.clear();
        connect();
        // After AppQuit, a new initialize builds a fresh bridge, so SerialInit is again the first
        // message.
        assertEquals("Nativeuart MsgInitialize SerialInit", UnityPlayer.messages.get(0));
    }
}
