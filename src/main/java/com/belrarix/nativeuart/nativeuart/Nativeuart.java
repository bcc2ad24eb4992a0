/*
 * Static bridge that Unity calls to drive one serial port. initialize records the device path and,
 * on its first run only, builds the listener, handler and connector and opens the port, first
 * loading the FTDI module when the path contains "USB". The other entry points forward to the
 * shared connector. All except NativeuartSend assume initialize has already run. AppQuit closes
 * the port, finishes the activity and nulls every static reference, so a later initialize builds
 * everything again. ReadFile stands apart from the serial state.
 */
package com.belrarix.nativeuart.nativeuart;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Nativeuart {
   /**
    * Kept so NativeuartConnect can reopen the same device with no argument.
    */
   static String devPath = "";
    public static int GetSDKVer() {
        return Build.VERSION.SDK_INT;
    }
    static NativeuartConnector mSerialConn;
    static NativeuartListener mListener;
    static NativeuartHandler mHandler;
    static Activity mContext;
    public static void initialize(String path) {
        devPath = path;
        // The match is case-sensitive and may occur anywhere in the path, so "/dev/ttyUSB0"
        // selects the FTDI step.
        boolean isUSB = path.contains("USB");
        // A null mListener is the only-once guard. devPath is set above the guard, so a repeat
        // call changes the stored path but reconnects nothing until NativeuartConnect runs.
        if (mListener == null) {
            UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgInitialize", "msg : SerialInit");
            mContext = UnityPlayer.currentActivity;
            mListener = new NativeuartListener("NativeInternaluart");
            mHandler = new NativeuartHandler("NativeInternaluart");
            mSerialConn = new NativeuartConnector(mContext, mListener, mHandler);
            if(isUSB)
                mSerialConn.insmodFtdi();
            NativeuartConnect();
        } else {
            UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgInitialize", "msg : mListener not null");
        }
    }
    public static void NativeuartDisconnect() {
        // mSerialConn is not null-checked here, so this needs initialize to have run and AppQuit
        // not to have cleared it.
        mSerialConn.OnDisconnect();
    }
    public static void NativeuartConnect() {
        mSerialConn.Connect(devPath);
    }

    public static void NativeuartSend(String str) {
        if (mSerialConn != null) {
            mSerialConn.onSendCommand(str);
        }
    }
    public static void AppQuit() {
        // If the disconnect throws, control jumps to the catch and the static fields keep their
        // old values.
        try {
           NativeuartDisconnect();
           mContext.finishAffinity();
           mContext = null;
           mListener = null;
           mSerialConn = null;
           mHandler = null;
        }catch (Exception e){
            Log.d("err","AppQuit err");
            e.printStackTrace();
        }
    }
    public static void FullScreenModeCheckCilck() {
        try {
            mSerialConn.fullScreenMode();
        } catch (IOException e){
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public static void Shutdown() {
        mSerialConn.shutdown();
    }
    public static void Reboot() {
        mSerialConn.reboot();
    }
    /**
     * Prints each line to standard output and returns the last one. A missing file returns the
     * empty string.
     */
    static public String ReadFile(String filePath) {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        String lastLine="";
        try {
            File file = new File(filePath);
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            // lastLine is assigned after each pass, so when readLine returns null it holds the
            // final line read; an empty file leaves it as "".
            for (String line; (line = bufferedReader.readLine()) != null; lastLine = line)
            {
                System.out.println(line);
            }
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            return lastLine;
        }
        catch (FileNotFoundException e) {
            // A missing or unopenable file yields "" because nothing was read yet.
            return lastLine;
        }catch (IOException e){
            // On a read error the lines read so far are kept, and the last of them is returned
            // below.
            System.out.println(e);
        }
        return lastLine;
    }
}
