/*
 * Turns Messages posted by the reader thread and by writeSerial into UnitySendMessage calls on the
 * looper of the thread that built the handler. Each case casts msg.obj to String and sends it to a
 * named method of the "Nativeuart" object. MSG_DEVICE_COUNT is the exception: it formats msg.arg1.
 */
package com.belrarix.nativeuart.nativeuartUSB2;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

public class NativeuartUSBHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case Constants.MSG_SERIAL_ERROR:
            // The method-name strings must match the receiving Unity script exactly, including
            // "MsgSerlalError" as spelled.
            UnityPlayer.UnitySendMessage("Nativeuart","MsgSerlalError",(String)msg.obj);
            break;
        case Constants.MSG_DEVICE_COUNT:
            // For example, arg1 = 2 sends "2 device(s) found \n". msg.obj is not used here.
            UnityPlayer.UnitySendMessage("Nativeuart","MsgDeviceCount",Integer.toString(msg.arg1) + " device(s) found \n");
            break;
        case Constants.MSG_DEVICE_INFO:
        	UnityPlayer.UnitySendMessage("Nativeuart","MsgDeviceInfo",(String)msg.obj);
            break;
        case Constants.MSG_DEVICE_CONNECT:
        	UnityPlayer.UnitySendMessage("Nativeuart","MsgDeviceConnect",(String)msg.obj);
            break;
        case Constants.MSG_READ_DATA_COUNT:
        	UnityPlayer.UnitySendMessage("Nativeuart","MsgReadDataCount",(String)msg.obj);
            break;
        case Constants.MSG_READ_DATA:
                // A read-data message with a null obj is dropped, so no null string reaches Unity.
                if ( msg.obj != null)
                	UnityPlayer.UnitySendMessage("Nativeuart","MsgReadData",(String)msg.obj);
            break;
        // Any other code is ignored, including MSG_FATAL_ERROR_FINISH_APP.
        default:
            break;
        }
    }
}
