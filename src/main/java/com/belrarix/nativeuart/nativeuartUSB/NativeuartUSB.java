/*
 * Static Unity bridge for the USB serial path, with all state held in static fields. initialize
 * builds the listener, handler and connector once, guarded by a null mListener, and calls
 * findDriver. Connect, disconnect and send forward to the shared connector. GetPhoneBattery reads
 * the current battery broadcast and reports a percentage to the "Nativeuart" object. AppQuit
 * releases the connector and nulls the references so initialize can run again.
 */
package com.belrarix.nativeuart.nativeuartUSB;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

public class NativeuartUSB {

    // Messages...
    // 1. error message
    // 2. listDevice count (int)
    // 3. listDevice information (String)
    // 4. lineReceived, String (JSON format {})


    static NativeuartUSBConnector mSerialConn;
    static NativeuartUSBListener mListener;
    static NativeuartUSBHandler mHandler;
    static Activity mContext;
    public static void initialize() {
        if (mListener == null) {
            UnityPlayer.UnitySendMessage("Nativeuart", "MsgInitialize", "SerialInit");
            mContext = UnityPlayer.currentActivity;
            mListener = new NativeuartUSBListener();
            mHandler = new NativeuartUSBHandler();

            mSerialConn = new NativeuartUSBConnector(mContext, mListener, mHandler);
            mSerialConn.findDriver();



        } else {
            UnityPlayer.UnitySendMessage("Nativeuart", "MsgInitialize", "mListener not null");
        }
    }

    public static void NativeuartUSBDisconnect() {
        // Like AppQuit, this needs initialize to have run, since mSerialConn is not checked.
        mSerialConn.finalize();
    }
    public static void NativeuartUSBConnect() {
        mSerialConn.findDriver();
    }

    public static void NativeuartUSBSend(String message) {
        if (mSerialConn != null) {
            mSerialConn.sendCommand(message);
        }
    }

    /**
     * Built on the first battery query and reused.
     */
    static IntentFilter ifilter;

    public static void GetPhoneBattery()
    {
        if(ifilter==null){
            ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        }
        // With a null receiver this registers nothing and returns the sticky
        // ACTION_BATTERY_CHANGED intent holding the current status; it needs mContext from
        // initialize.
        Intent batteryStatus =mContext.registerReceiver(null,ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,-1);

        // Level 50 with scale 100 gives 0.5, which the int cast below turns into 50 and the format
        // turns into "l050"; fractions are truncated, not rounded.
        float batteryPct = level / (float)scale;

        UnityPlayer.UnitySendMessage("Nativeuart", "SetPhoneBattery", String.format("l%03d",(int)(batteryPct*100)));


    }

    public static void AppQuit() {
        mSerialConn.finalize();
        mContext = null;
        mListener = null;
        mSerialConn = null;
        mHandler = null;
    }
}
