/*
 * Builds one USB device for Robolectric and, as the shadow of every UsbDeviceConnection, sends the
 * bridge's bulk writes back as bulk input. attach() registers device() with the UsbManager, so
 * NativeuartUSBConnector.findDriver() finds it, has permission and opens it. Its claimInterface()
 * call then lands here and starts the echo thread, which reads the shadow's outgoing stream and
 * feeds the incoming data that the connector's ReadThread waits for.
 */
package com.belrarix.nativeuart.example;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB serial device of the USB host bridge, which can't be attached here: one
 * CDC-ACM device on Robolectric's UsbManager, with a bulk IN and a bulk OUT endpoint and permission
 * granted. As a shadow of its connection it loops back: what the bridge writes comes back as its
 * input, padded to the packet size.
 */
@Implements(UsbDeviceConnection.class)
public class LoopbackUsbSerial extends ShadowUsbDeviceConnection {
    /**
     * Max packet size of both endpoints: the connector's ReadThread allocates read buffers of this
     * size, and every echoed packet is exactly this long.
     */
    public static final int PACKET_SIZE = 64;

    /** The device: one data interface with a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice device() {
        // The only interface is of the CDC data class, so findDriver() finds no communication
        // interface and sends its line coding to this interface's id 0.
        UsbInterface data = new UsbInterface(0, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // The connector tells the two endpoints apart by getDirection() and keeps this interface
        // because it has one bulk endpoint of each direction.
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Example", "Loopback serial", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Attaches the device to the context's UsbManager, permission granted. */
    public static void attach(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device(), true);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        boolean claimed = super.claimInterface(intf, force);
        final InputStream outgoing = getOutgoingDataStream();
        Thread loopback = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] packet = new byte[PACKET_SIZE];
                try {
                    // Zero-filling after each write keeps bytes of a longer earlier chunk out of a
                    // shorter one. A 3-byte write "{a}" comes back as those 3 bytes and 61 zeros,
                    // which the connector's reader drops as bytes outside braces.
                    for (int n; (n = outgoing.read(packet)) > 0; Arrays.fill(packet, (byte) 0)) {
                        writeIncomingData(packet);
                    }
                } catch (IOException e) {
                    // The interface was released.
                }
            }
        });
        loopback.setDaemon(true);
        loopback.start();
        return claimed;
    }
}
