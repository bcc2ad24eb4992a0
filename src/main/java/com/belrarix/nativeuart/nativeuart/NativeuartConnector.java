/*
 * Holds one serial port at a time. Connect gets a port from Application by path, takes its streams
 * and starts ReadThread, which frames incoming bytes from '{' to '}' and posts each frame to the
 * handler as MSG_READ_DATA. Connection status and errors go straight to the listener instead. The
 * reader stops when its thread is interrupted, when mIsRun is cleared or when a read fails. The
 * shutdown, reboot and tap helpers each pipe a command into a new su shell.
 */
package com.belrarix.nativeuart.nativeuart;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.belrarix.nativeuart.nativeuartUSB.Constants;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.Arrays;

public class NativeuartConnector extends Activity{
    protected Application mApplication;
    private Uart mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    /**
     * Set by Connect and cleared by OnDisconnect, onDestroy, LogError or a failed read; ReadThread
     * checks it after every read.
     */
    private boolean mIsRun =false;
    private Context mContext;
    private Handler mHandler;
    private NativeuartListener mListener;
    /**
     * Only stores its collaborators; no port is opened until Connect.
     */
    public NativeuartConnector(Context _context, NativeuartListener _listener, Handler _handler){
        mContext = _context;
        mListener = _listener;
        mHandler = _handler;
    }
    /**
     * Both insmod paths are tried, so the module loads from whichever partition holds it.
     * Failures, including a missing su, are ignored. Closing its input ends the shell after the
     * commands; the 100 ms sleep gives it time to run them before Connect opens the port.
     */
    public void insmodFtdi() {
        try{
            Process process = null;
            DataOutputStream os = null;

            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("insmod /system/lib/modules/ftdi_sio.ko"+"\n");
            os.writeBytes("insmod /vendor/lib/modules/ftdi_sio.ko"+"\n");
            os.close();
            Thread.sleep(100);
        }catch (IOException ex){
        }catch (InterruptedException e) {
        }
    }
    /**
     * Every call creates a new Application; a port still open is closed first, with its reader.
     * SecurityException is reported as "Error: 0" and InvalidParameterException as "Error: 2".
     * Other exceptions reach the caller.
     */
    public void Connect(String path) {
        // Any earlier port and its reader are shut down before a new one is opened.
        if (this.mSerialPort != null) {
            OnDisconnect();
        }
        this.mApplication = new Application();
        try {
            this.mSerialPort = this.mApplication.getSerialPort(path);
            this.mOutputStream = this.mSerialPort.getOutputStream();
            this.mInputStream = this.mSerialPort.getInputStream();

            this.mIsRun = true;
            this.mReadThread = new ReadThread();
            this.mReadThread.start();
            // Reported through the listener on this thread, not through the handler.
            this.mListener.onReceive(Constants.MSG_DEVICE_CONNECT, 0, 0, "true", null);
        } catch (SecurityException e) {
            LogError(0);
            return;
        } catch (InvalidParameterException e) {
            LogError(2);
            return;
        }
    }
    /**
     * Code 0 comes from a SecurityException in Connect and code 2 from an
     * InvalidParameterException; e.g. code 2 sends "Error: 2\n".
     */
    private void LogError(int i) {
        finish();
        this.mIsRun = false;
        this.mListener.onReceive(Constants.MSG_SERIAL_ERROR, 0, 0, "Error: " + i + "\n", null);
    }
    public void onSendCommand(String command) {
        // A null command, or a call before any Connect, is silently ignored.
        if (this.mSerialPort != null && command != null) {
            try {
                // getBytes() uses the platform default charset, so non-ASCII text is sent in that
                // encoding.
                this.mOutputStream.write(command.getBytes());
            } catch (IOException e) {
                this.mListener.onReceive(Constants.MSG_SERIAL_ERROR, 0, 0, "Failed in sending command. : IO Exception \n", null);
            }
        }
    }
    @Override
    protected void onDestroy() {
        this.mIsRun = false;
        if (this.mReadThread != null) {
            this.mReadThread.interrupt();
        }
        mApplication.closeSerialPort();
        mSerialPort = null;
        super.onDestroy();
    }
    /**
     * Uses mApplication, so it needs a prior Connect. Nulling mReadThread means the next Connect
     * starts a new reader.
     */
    public void OnDisconnect() {
        this.mIsRun = false;
        // interrupt() alone may not wake a blocking read; the reader also stops on the next mIsRun
        // check or when closing the port makes the read fail.
        if (this.mReadThread != null) {
            this.mReadThread.interrupt();
        }
        mApplication.closeSerialPort();
        mSerialPort = null;
        mReadThread = null;
    }
    public void shutdown() {
        Process process = null;
        DataOutputStream os = null;
        try{
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // The su process is not waited for or closed; write errors are ignored.
            os.writeBytes("svc power shutdown"+"\n");
            os.flush();
        }catch (IOException e) {
        }
    }
    public void reboot() {
        Process process = null;
        DataOutputStream os = null;
        try{
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("reboot"+"\n");
            os.flush();
        } catch (IOException e) {
        }
    }
    public void fullScreenMode() throws IOException, InterruptedException {
        Process process = null;
        OutputStream out = null;
        process = Runtime.getRuntime().exec("su");
        out = process.getOutputStream();
        // Taps fixed screen coordinates; the 100 ms sleep gives the shell time to run the tap
        // before destroy() kills it.
        out.write("input tap 656 146\n".getBytes());
        out.flush();
        Thread.sleep(100);
        process.destroy();
    }
    /**
     * One reader per connection. Frame state lives in local variables and mCmd, so a command split
     * across several reads is still put together.
     */
    private class ReadThread extends Thread {
        private NativeuartCommand mCmd;

        private ReadThread() {
            this.mCmd = new NativeuartCommand();
        }

        @Override
        public void run() {
            // Each read returns at most 128 bytes.
            byte[] buffer = new byte[128];
            boolean _bIsBufferStart = false;
            // The interrupt flag is only checked between reads, not while a read blocks.
            while (!isInterrupted()) {
                int size;
                try {
                    if (mInputStream == null) {
                        return;
                    }
                    Arrays.fill(buffer, (byte) 0);
                    // At end of stream this returns -1, so no characters are processed and the
                    // loop only stops if mIsRun is false.
                    size = mInputStream.read(buffer);
                    if (size > 0) {

                        // collect the characters from '{' to '}' into one command
                        for (int i = 0; i < size; i++) {
                            // The byte is sign-extended, so bytes above 0x7F become chars from
                            // U+FF80 up rather than Latin-1 characters.
                            char currentChar = (char) buffer[i];

                            if (currentChar == '{') {
                                // A second '{' inside an open frame is dropped, so nested braces
                                // are not tracked; the first '}' closes the frame.
                                if (!_bIsBufferStart) {
                                    _bIsBufferStart = true;
                                    mCmd.addChar(currentChar);
                                }
                            } else if (currentChar == '}') {
                                // A '}' outside a frame is ignored, as is every other character
                                // outside a frame.
                                if (_bIsBufferStart) {
                                    mCmd.addChar(currentChar);
                                    if (mCmd.mStringBuffer != null) {
                                        // For input "xx{a:1}yy", only "{a:1}" has been added to
                                        // mCmd, and the message carries mCmd.toString().
                                        mHandler.sendMessage(mHandler.obtainMessage(Constants.MSG_READ_DATA, 0, 0, mCmd.toString()));
                                        mCmd.initialize();
                                    }

                                    // The frame closes even when mStringBuffer is null and no
                                    // message is sent.
                                    _bIsBufferStart = false;
                                }
                            } else {
                                if (_bIsBufferStart) {
                                    mCmd.addChar(currentChar);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any read failure, including the one caused by closing the port, ends the
                    // thread.
                    mIsRun = false;
                    return;
                }
                if (!mIsRun) {
                    return;

                }
            }
        }
    }
}
