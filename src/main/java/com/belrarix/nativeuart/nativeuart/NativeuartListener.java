/*
 * Turns a connect or error code into a UnitySendMessage call on the Unity object named at
 * construction, passing message as the text; MsgSerlalError is the method name sent for errors.
 */
package com.belrarix.nativeuart.nativeuart;

import com.belrarix.nativeuart.nativeuartUSB.Constants;
import com.unity3d.player.UnityPlayer;

/**
 * Same routing as NativeuartHandler, but called directly on the caller's thread. The text comes in
 * message.
 */
public class NativeuartListener {
    String UnityObjName;

    public NativeuartListener(String UnityObj) {
        UnityObjName = UnityObj;
    }

    public void onReceive(int what, int arg1, int arg2, String message, Object obj) {
        // Every other what value is ignored, as are arg1, arg2 and obj.
        switch (what) {
            case Constants.MSG_DEVICE_CONNECT:
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgDeviceConnect", message);
                break;
            case Constants.MSG_SERIAL_ERROR:
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgSerlalError", message);
                break;
        }
    }
}
