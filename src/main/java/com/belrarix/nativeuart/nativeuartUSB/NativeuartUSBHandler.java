/*
 * Delivers each message on the looper of the thread that created it and passes it to a method on
 * the Unity object "Nativeuart" chosen by msg.what. The text comes from msg.obj, except for the
 * device count, which is built from arg1. Unknown codes are ignored.
 */
package com.belrarix.nativeuart.nativeuartUSB;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

public class NativeuartUSBHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Constants.MSG_SERIAL_ERROR:
                UnityPlayer.UnitySendMessage("Nativeuart", "MsgSerlalError", (String)msg.obj);
                break;

            case Constants.MSG_DEVICE_COUNT:
                // arg1 of 2 sends "2 device(s) found \n".
                UnityPlayer.UnitySendMessage("Nativeuart", "MsgDeviceCount", Integer.toString(msg.arg1) + " device(s) found "+ "\n");
                break;

            case Constants.MSG_DEVICE_INFO:
                UnityPlayer.UnitySendMessage("Nativeuart", "MsgDeviceInfo", (String)msg.obj);
                break;

            case Constants.MSG_DEVICE_CONNECT:
                UnityPlayer.UnitySendMessage("Nativeuart", "MsgDeviceConnect", (String)msg.obj);
                break;

            // Received data counter
            case Constants.MSG_READ_DATA_COUNT:
                // Unlike the listener, the text here comes from obj, not from arg1.
                UnityPlayer.UnitySendMessage("Nativeuart", "MsgReadDataCount", (String)msg.obj);
                break;

            case Constants.MSG_READ_DATA:
                // A null payload sends nothing to Unity.
                if(msg.obj != null){
                    UnityPlayer.UnitySendMessage("Nativeuart", "MsgReadData", (String)msg.obj);
                }
                break;

        }
    }

}
