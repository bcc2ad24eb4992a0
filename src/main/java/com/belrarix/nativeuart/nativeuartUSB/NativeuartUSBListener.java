/*
 * Gives the same Unity routing as the handler but runs right away on the calling thread. The text
 * comes from message for errors, device info and connect status, from arg1 for both counts, and
 * from obj for read data.
 */
package com.belrarix.nativeuart.nativeuartUSB;

import com.unity3d.player.UnityPlayer;

public class NativeuartUSBListener {

    public void onReceive(int messageCode, int arg1, int arg2, String message, Object obj) {
        switch (messageCode) {
            case Constants.MSG_SERIAL_ERROR:
                UnityPlayer.UnitySendMessage("Nativeuart", "MsgSerlalError", message);
                break;

            // 참고사항
            // 1. arg1: send device count
            case Constants.MSG_DEVICE_COUNT:
                UnityPlayer.UnitySendMessage("Nativeuart", "MsgDeviceCount", Integer.toString(arg1) + " device(s) found "+ "\n");

                break;

            case Constants.MSG_DEVICE_INFO:
                UnityPlayer.UnitySendMessage("Nativeuart", "MsgDeviceInfo", message);

                break;

            case Constants.MSG_DEVICE_CONNECT:

                UnityPlayer.UnitySendMessage("Nativeuart", "MsgDeviceConnect", message);


                break;

            // Received data counter
            case Constants.MSG_READ_DATA_COUNT:

                // arg1 of 128 sends "128 buffer received \n"; the message argument is ignored
                // here.
                UnityPlayer.UnitySendMessage("Nativeuart", "MsgReadDataCount", Integer.toString(arg1) + " buffer received "+ "\n");

                break;

            // obj : 입력 받은 문자열
            case Constants.MSG_READ_DATA:
                // Read data is taken from obj, which must be a String; a null obj sends nothing.
                if(obj != null){
                    UnityPlayer.UnitySendMessage("Nativeuart", "MsgReadData", (String)obj);

                }
                break;

        }
    }

}
