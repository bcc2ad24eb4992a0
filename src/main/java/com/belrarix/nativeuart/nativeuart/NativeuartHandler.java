/*
 * Turns serial-status Handler messages into UnitySendMessage calls on the game object named at
 * construction, choosing the target method by the message's what code and passing a string
 * payload. Read data is also forwarded to the SerialManager object's DataParsing method.
 */
package com.belrarix.nativeuart.nativeuart;

import android.os.Handler;
import android.os.Message;

import com.belrarix.nativeuart.nativeuartUSB.Constants;
import com.unity3d.player.UnityPlayer;

public class NativeuartHandler extends Handler {
    String UnityObjName;

    public NativeuartHandler(String UnityObj) {
        UnityObjName = UnityObj;
    }

    public void handleMessage(Message msg) {
        // Codes not listed are ignored; every case except the count casts obj to String.
        switch (msg.what) {
            case Constants.MSG_DEVICE_COUNT:
                // arg1 carries the count; for example 3 becomes "3 device(s) found " followed by a
                // newline.
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgDeviceCount", Integer.toString(msg.arg1) + " device(s) found \n");
                break;
            case Constants.MSG_DEVICE_INFO:
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgDeviceInfo", (String)msg.obj);
                break;
            case Constants.MSG_DEVICE_CONNECT:
                UnityPlayer.UnitySendMessage(UnityObjName,"MsgDeviceConnect", (String)msg.obj);
                break;
            case Constants.MSG_READ_DATA_COUNT:
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgReadDataCount", (String)msg.obj);
                break;
            case Constants.MSG_READ_DATA:
                // A read message with a null payload is dropped; others reach both receivers in
                // turn.
                if(msg.obj != null){

                    UnityPlayer.UnitySendMessage(UnityObjName, "MsgReadData", (String)msg.obj);
                    UnityPlayer.UnitySendMessage("SerialManager", "DataParsing", (String)msg.obj);
                }

                break;
            case Constants.MSG_SERIAL_ERROR:
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgSerlalError", (String)msg.obj);
                break;
        }
    }
}
