/*
 * Forwards the connector's status calls to Unity at once, on the caller's thread, using the same
 * "Nativeuart" method names as the handler. Most codes send str. MSG_DEVICE_COUNT and
 * MSG_READ_DATA_COUNT format arg1 instead, and MSG_READ_DATA sends obj.
 */
package com.belrarix.nativeuart.nativeuartUSB2;

import com.unity3d.player.UnityPlayer;

public class NativeuartUSBListener{
    public void onReceive(int what,int arg1, int arg2, String str, Object obj) {
        switch (what) {
        case Constants.MSG_SERIAL_ERROR:
            UnityPlayer.UnitySendMessage("Nativeuart","MsgSerlalError",str);
            break;
        // The fatal-error code is accepted but sends nothing to Unity.
        case Constants.MSG_FATAL_ERROR_FINISH_APP:
            break;
        case Constants.MSG_DEVICE_COUNT:
            UnityPlayer.UnitySendMessage("Nativeuart","MsgDeviceCount",Integer.toString(arg1) + " device(s) found \n");
            break;
        case Constants.MSG_DEVICE_INFO:
        	UnityPlayer.UnitySendMessage("Nativeuart","MsgDeviceInfo",str);
            break;
        case Constants.MSG_DEVICE_CONNECT:
        	UnityPlayer.UnitySendMessage("Nativeuart","MsgDeviceConnect",str);
            break;
        case Constants.MSG_READ_DATA_COUNT:
        	// The count comes from arg1, not str. For example, arg1 = 64 sends "64 buffer received
        	// \n".
        	UnityPlayer.UnitySendMessage("Nativeuart","MsgReadDataCount",Integer.toString(arg1) + " buffer received \n");
            break;
        case Constants.MSG_READ_DATA:
                // Read data is taken from obj, not str. A null obj sends nothing.
                if ( obj != null)
                	UnityPlayer.UnitySendMessage("Nativeuart","MsgReadData",(String)obj);
            break;
        default:
            break;
        }
    }
}
