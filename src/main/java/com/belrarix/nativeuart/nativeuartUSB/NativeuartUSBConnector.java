/*
 * Connects the first USB device that has a bulk IN/OUT interface and carries commands both ways.
 * findDriver() reports each step to the listener and, once the interface is claimed and the line
 * coding sent, starts a ReadThread that posts received '{...}' commands to the handler.
 * sendCommand() writes to the OUT endpoint, and finalize() tears everything down so findDriver()
 * can connect again. A non-null mConnection is the connected state.
 */
package com.belrarix.nativeuart.nativeuartUSB;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;

import com.belrarix.nativeuart.nativeuart.NativeuartCommand;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Talks to the first attached USB serial device (CDC-ACM) through Android's USB host API: the
 * listener gets what happens on the caller's thread, the handler what the read thread posts.
 */
public class NativeuartUSBConnector {
    private static final String ACTION_USB_PERMISSION = "com.belrarix.nativeuart.USB_PERMISSION";

    // CDC SET_LINE_CODING: 115200 baud (little endian), 1 stop bit, no parity, 8 data bits.
    private static final byte[] LINE_CODING = {(byte) 0x00, (byte) 0xC2, (byte) 0x01, (byte) 0x00, 0, 0, 8};

    private Context mContext;
    private NativeuartUSBListener mListener;
    private Handler mHandler;

    UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;
    private ReadThread mReadThread;

    public NativeuartUSBConnector(Context context, NativeuartUSBListener listener, Handler handler) {
        mContext = context;
        mListener = listener;
        mHandler = handler;
    }

    /**
     * Opens the first attached device, sets 115200 8N1 and starts reading. Without permission it
     * asks for it and reports an error, so a later call can try again. Does nothing while
     * connected.
     */
    public void findDriver() {
        if (mConnection != null) {
            return;
        }
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        mListener.onReceive(Constants.MSG_DEVICE_COUNT, devices.size(), 0, null, null);
        if (devices.isEmpty()) {
            mListener.onReceive(Constants.MSG_SERIAL_ERROR, 0, 0, "Error: Cannot find usb serial device \n", null);
            return;
        }
        // HashMap values come in no set order, so with several devices any one of them may be
        // taken.
        UsbDevice device = devices.values().iterator().next();
        mListener.onReceive(Constants.MSG_DEVICE_INFO, 0, 0, String.format("%s vendor %04x product %04x \n",
                device.getDeviceName(), device.getVendorId(), device.getProductId()), null);
        if (!manager.hasPermission(device)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
            // The user's answer arrives later, so this call still ends with an error, and
            // findDriver() must be called again once permission is granted.
            manager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            mListener.onReceive(Constants.MSG_SERIAL_ERROR, 0, 0, "Error: No permission for usb serial device \n", null);
            return;
        }

        // The data interface has a bulk IN and a bulk OUT endpoint. The line coding goes to the
        // communication interface where there is one.
        int control = -1;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control < 0) {
                control = intf.getId();
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // With several bulk endpoints of one direction, the last one in the interface
                    // is kept.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            // The first interface with both directions wins; later ones are skipped because
            // mInterface is already set.
            if (in != null && out != null && mInterface == null) {
                mInterface = intf;
                mEndpointIn = in;
                mEndpointOut = out;
            }
        }
        UsbDeviceConnection connection = mInterface == null ? null : manager.openDevice(device);
        // force detaches any kernel driver from the interface. On failure the connection is closed
        // and mInterface cleared, so a retry searches the interfaces afresh instead of keeping an
        // old choice.
        if (connection == null || !connection.claimInterface(mInterface, true)) {
            if (connection != null) {
                connection.close();
            }
            mInterface = null;
            mListener.onReceive(Constants.MSG_SERIAL_ERROR, 0, 0, "Error: Cannot open usb serial device \n", null);
            return;
        }
        // Sent to the communication interface found above, or to the data interface when there is
        // none, as with the loopback device's interface 0.
        connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, 0x20, 0,
                control < 0 ? mInterface.getId() : control, LINE_CODING, LINE_CODING.length, 1000);
        // Set only after the claim and the line coding, so sendCommand() and the guard at the top
        // never see a half-opened connection.
        mConnection = connection;
        mReadThread = new ReadThread(connection, mEndpointIn);
        mReadThread.start();
        mListener.onReceive(Constants.MSG_DEVICE_CONNECT, 0, 0, "true", null);
    }

    public void sendCommand(String command) {
        byte[] bytes = command.getBytes();
        // A null connection reports the same error as a failed transfer; any non-negative byte
        // count counts as sent.
        if (mConnection == null || mConnection.bulkTransfer(mEndpointOut, bytes, bytes.length, 1000) < 0) {
            mListener.onReceive(Constants.MSG_SERIAL_ERROR, 0, 0, "Error: Failed in sending command \n", null);
        }
    }

    /**
     * Stops the read thread, releases the interface and closes the connection. Does nothing when
     * nothing is open.
     */
    @Override
    public void finalize() {
        if (mReadThread != null) {
            // Interrupting first makes the reader's isInterrupted() check end its loop once
            // closing the connection wakes it from requestWait().
            mReadThread.interrupt();
            mReadThread = null;
        }
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
        // Cleared even when nothing was open, so the next findDriver() picks the interface anew.
        mInterface = null;
    }

    /**
     * Reads the IN endpoint a packet at a time and posts each '{...}' command, by the same rules as
     * the internal UART's reader: a second '{' inside a command and a '}' outside one are dropped,
     * and so are bytes outside braces.
     */
    private class ReadThread extends Thread {
        private final UsbDeviceConnection mReadConnection;
        private final UsbEndpoint mReadEndpoint;
        private final UsbRequest mRequest = new UsbRequest();
        /**
         * Result of setting up the request; run() returns at once when it failed.
         */
        private final boolean mInitialized;
        private final NativeuartCommand mCmd = new NativeuartCommand();

        // The request is set up on the caller's thread, so data sent once the device is reported
        // connected is read.
        ReadThread(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            mReadConnection = connection;
            mReadEndpoint = endpoint;
            mInitialized = mRequest.initialize(connection, endpoint);
        }

        @Override
        public void run() {
            if (!mInitialized) {
                return;
            }
            // One buffer the size of one packet, 64 bytes with the loopback device, reused for
            // every read.
            ByteBuffer buffer = ByteBuffer.allocate(mReadEndpoint.getMaxPacketSize());
            // Kept across packets, so a command split over two reads is still assembled.
            boolean isBufferStart = false;
            try {
                while (!isInterrupted()) {
                    buffer.clear();
                    // Only one request is queued, so requestWait() returning anything else, or the
                    // thread having been interrupted meanwhile, ends the reader.
                    if (!mRequest.queue(buffer) || mReadConnection.requestWait() != mRequest || isInterrupted()) {
                        return;
                    }
                    // After the request completes, the position is the number of bytes received.
                    int size = buffer.position();
                    mHandler.sendMessage(mHandler.obtainMessage(Constants.MSG_READ_DATA_COUNT, size, 0, size + " buffer received \n"));
                    for (int i = 0; i < size; i++) {
                        // The byte is sign-extended: bytes 0x80 to 0xFF become chars U+FF80 to
                        // U+FFFF, which can never be a brace.
                        char c = (char) buffer.get(i);
                        // A '{' is kept only outside a command and any other char only inside one.
                        // "x{a{b}}y" posts "{ab}", while x, the second '{', the last '}' and y are
                        // dropped.
                        if (c == '{' ? !isBufferStart : isBufferStart) {
                            mCmd.addChar(c);
                            isBufferStart = c != '}';
                            if (c == '}') {
                                mHandler.sendMessage(mHandler.obtainMessage(Constants.MSG_READ_DATA, 0, 0, mCmd.toString()));
                                // Cleared after the post, since the message holds the String made
                                // by toString(), not the buffer.
                                mCmd.initialize();
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                // A closed connection ends the reader.
            } finally {
                mRequest.close();
            }
        }
    }
}
