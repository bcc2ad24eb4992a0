/*
 * Static entry points that Unity calls to drive a single serial connector on one tty path.
 * initialize builds the listener, handler and connector once, loads the ftdi module and sets the
 * baud rate, which also starts the reader thread. Every later call (connect, disconnect, send,
 * power off, quit) works on the shared static mSerialConn, so initialize must run first, because
 * disconnect, connect and AppQuit use it without a null check. Status and read data go back to the
 * Unity object "Nativeuart" through UnitySendMessage, either directly or through the handler.
 */
package com.belrarix.nativeuart.nativeuartUSB2;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativeuartUSB {
    static NativeuartUSBConnector mSerialConn              = null;
    static Activity           mContext             = null;
    static NativeuartUSBListener mListener             = null;
    static NativeuartUSBHandler mHandler              = null;
    static String devPath="";
    
    /** get android sdk version
     * @return sdk version
     */
    public static int GetSDKVer() {
        return Build.VERSION.SDK_INT;
    }

    /** initialize serial class and run thread
     * @param path	ttys path
     */
    public static void initialize(String path) {
    	// devPath is updated on every call, but the connector's TTYSx is set only on the first
    	// call, so a later path is not applied.
    	devPath=path;
        // mListener acts as the once-only flag, and only AppQuit clears it.
        if (mListener == null) {

            UnityPlayer.UnitySendMessage("Nativeuart","MsgInitialize","SerialInit");
            mContext = UnityPlayer.currentActivity;
            mListener = new NativeuartUSBListener();
            mHandler = new NativeuartUSBHandler();
            // The connector's constructor starts the root shell that setBaudRate and powerOff
            // later write to.
            mSerialConn = new NativeuartUSBConnector(mContext,mListener,mHandler);
            mSerialConn.TTYSx=devPath;
            // The module is loaded before setBaudRate, which reports an error and returns without
            // starting the reader if the device file is missing.
            mSerialConn.insmodFtdi();
            mSerialConn.setBaudRate();
        }
        else {
            UnityPlayer.UnitySendMessage("Nativeuart","MsgInitialize","mListener not null");
        }
    }

    /** stops connection of usb serial connector
     */
    public static void 	NativeuartUSBDisconnect() {
    	// Only the reader thread is stopped. The root shell stays, so NativeuartUSBConnect can run
    	// stty again and start a new reader.
    	mSerialConn.finalize();
    }

    /** connects usb serial connector
     */
    public static void 	NativeuartUSBConnect() {
    	// setBaudRate starts a new reader only if no reader thread is alive.
    	mSerialConn.setBaudRate();
    }

    /** write a message to the usb serial connector
     * @param message	message to send
     */
    public static void NativeuartUSBSend(final String message) {
        // Each send opens and closes the device file. A write error reaches Unity through the
        // handler as MSG_SERIAL_ERROR.
        if ( mSerialConn != null )
        	mSerialConn.writeSerial(message);
    }
    
    
    public static void PowerOff() {
    	if(mSerialConn!=null)
    	{
    		mSerialConn.powerOff();
    	}
    }
    
    public static void AppQuit()
    {
        try
        {
        	// The reader is stopped before the root shell is destroyed, then the references are
        	// dropped. Any exception is only logged.
        	mSerialConn.finalize();
        	mSerialConn.StopProcess();
            mContext = null;
            mListener = null;
            mSerialConn = null;
            mHandler = null;

            System.gc();

            // Killing the app's own process ends the app, so no code after this line runs.
            android.os.Process.killProcess(android.os.Process.myPid());
            
        }
        catch(Exception e)
        {
            Log.d("err", "AppQuit err");
            e.printStackTrace();
        }
    }
}
