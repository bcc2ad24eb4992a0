package com.belrarix.nativeuart.nativeuartUSB2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Talks to the serial device through its file path TTYSx and a long-lived su shell used for stty
 * and poweroff.
 */
public class NativeuartUSBConnector {
    static String		TAG				= "BELRARIX";
    
	private ReadThread mReadThread = null;
	private boolean mStopSerial = false;
	public String TTYSx = "";

	private Context mContext;
	private NativeuartUSBListener mListener = null;
    private Handler mHandler;

	Process mProcess;
	
    public NativeuartUSBConnector(Context context,NativeuartUSBListener listener, Handler handler) {
        mContext = context;
        mListener = listener;
        mHandler = handler;
        try {
        	// One root shell is kept for the connector's life, and setBaudRate and powerOff write
        	// to its stdin. If exec fails, mProcess stays null and both report the missing shell
        	// as an IOException.
        	mProcess = Runtime.getRuntime().exec("su");
        }
        catch (IOException e) {
        }

    }

    /**
     * Reads one chunk of at most 128 bytes from TTYSx and feeds each byte, cast to char, to a
     * fresh NativeuartUSBCommand.
     */
    void append()throws IOException {
        int read = -1, i;
        byte[] buf = new byte[128];
        File ttysx_file = new File(TTYSx);

        FileInputStream ttysx_stream = new FileInputStream(ttysx_file);
        NativeuartUSBCommand cmd = new NativeuartUSBCommand();
        Arrays.fill(buf, (byte)0);
        read = ttysx_stream.read(buf);
        if (read > 0) {
            for (i = 0; i < read; i++) {
                cmd.addChar((char)buf[i]);
            }
        }
        ttysx_stream.close();
    }

    /**
	 * write to usb serial connector
	 * 
	 * @param message
	 *            string
	 */
	public void writeSerial(final String message) {
            try {
                BufferedWriter bw;
                // The file is opened and closed on each call, so each message is flushed when
                // closed. FileWriter uses the platform default charset.
                bw = new BufferedWriter(new FileWriter (TTYSx));
                bw.write(message);
                bw.close();
            } 
            catch (IOException e) {
                // Errors are posted through the handler, so Unity receives them on the handler's
                // thread rather than the caller's.
                Message msg = mHandler.obtainMessage(Constants.MSG_SERIAL_ERROR, 0, 0,"Error # run: " + e.toString() + "\n");
                mHandler.sendMessage(msg);
            }
	}

	/**
	 * set baud rate of usb serial connector
	 * 
	 */
	public void setBaudRate() {
            try {
		File ttysx = new File(TTYSx);

		// A missing device file reports an error and returns without starting the read thread or
		// sending MSG_DEVICE_CONNECT.
		if (!ttysx.exists()) {
			mListener.onReceive(Constants.MSG_SERIAL_ERROR,0,0,"Error: Cannot search usb serial connector \n",null);
			return;
		}
				
                     // Sets 115200 baud with stty in the root shell. Newlines are removed from the
                     // path and it is single-quoted so it stays one argument.
                     String command = "stty -F " + shellQuote(TTYSx.replace("\n", "")) + " 115200\n";
                     if (mProcess == null) throw new IOException("no root shell");
                     OutputStream stdin = mProcess.getOutputStream();                         
                     stdin.write(command.getBytes());
                     stdin.flush();
                     // Gives the shell 100 ms to apply the setting before reads begin. Nothing
                     // confirms that stty finished.
                     Thread.sleep(100);
                }
                catch (IOException e) {
               }
                catch (InterruptedException e) {
                     e.printStackTrace();
                }

                // Also reached after an IOException from the stty write, or without a root shell,
                // so "true" is reported whenever the device file exists.
                mStopSerial = false;
                startThread();
		mListener.onReceive(Constants.MSG_DEVICE_CONNECT,0,0,"true",null);
	}
	
	/**
	 * insmod ftdi_sio module
	 * 
	 */
	public void insmodFtdi() {

            try {
            	Process p = Runtime.getRuntime().exec("su");
                // Uses its own su process, destroyed after 100 ms, so the module load shares
                // nothing with mProcess.
                String command = "insmod /system/lib/modules/ftdi_sio.ko\n";
                OutputStream stdin = p.getOutputStream();                         
	            stdin.write(command.getBytes());
	            stdin.flush();
	            Thread.sleep(100);
	            p.destroy();
            }
            catch (IOException e) {
		e.printStackTrace();
            }
            catch (InterruptedException e) {
		e.printStackTrace();
            }
	}
	public void setDevice(String s) {
	}

	private static String shellQuote(String s) {
		// Wraps s in single quotes and turns each ' into '\'' so the shell sees one literal word.
		// For example, a'b becomes 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * finalize usb serial connector
	 * 
	 */
	@Override
	public void finalize() {
		try {
			// Only stops the read thread. The root shell is released separately by StopProcess.
			stopThread();
		} catch (Exception e) {
			mListener.onReceive(Constants.MSG_SERIAL_ERROR,0,0,"Error: Cannot finalize usb serial connector \n" + e.toString() + "\n",null);
		}
	}
	
	/**
	 * start reading thread
	 * 
	 */
	private void startThread() {
		// At most one reader thread runs. A call while one is running does nothing.
		if ( mReadThread == null || !mReadThread.isAlive() ) {
			mStopSerial = false;
			mReadThread = new ReadThread();
			mReadThread.start();
			mListener.onReceive(Constants.MSG_DEVICE_INFO,0,0,"Start usb serial thread \n",null);
		}
	}

	/**
	 * stop reading thread
	 * 
	 */
	public void stopThread() {
		mListener.onReceive(Constants.MSG_DEVICE_INFO,0,0,"STOP usb serial thread \n",null);
		// The thread checks the flag and the interrupt only between reads, so a blocked readLine
		// keeps it running after mReadThread is cleared.
		mStopSerial = true;
        if ( mReadThread != null )
        	mReadThread.interrupt();
        mReadThread = null;
	}

                                                 
       public void StopProcess() {   
              if(mProcess != null)
              {
                 mProcess.destroy();
              }  
              // After this, mProcess is null, so powerOff and setBaudRate need a new connector.
              mProcess = null; 
        }  
	
        public void powerOff() { 
            try{             // Execute command                                                                                   
                 if (mProcess == null) throw new IOException("no root shell");
                 DataOutputStream os = new DataOutputStream(mProcess.getOutputStream());                                                
                 // Written to the root shell from the constructor. Without it, or if the write
                 // fails, the error is reported.
                 os.writeBytes("poweroff\n");                                                                                     
                 os.flush();
                                               
	    }
	    catch(IOException e){
		mListener.onReceive(Constants.MSG_SERIAL_ERROR,0,0,"Error: Cannot power off \n" + e.toString() + "\n",null);
	    }
        }
    /**
	 * reading thread
	 * 
	 */
    public class ReadThread extends Thread {
		private boolean mKillSign = false;
		
		/**
		 * initialize the variable(s)
		 */
		private void initializeThread() {
		}
		
		/**
		 * finalize the variable(s)
		 */
		private void finalizeThread() {
		}

		/**
		 * set kill bit
		 */
		public void setKillSign(boolean value) {
			mKillSign = value;
		}	    	
        @Override
        public void run() {
            BufferedReader br = null;

            try {
               // The device stays open while it gives lines, so every line of one read is
               // delivered. After end of file it is closed and opened again.
               while ( true ) {
                    if (Thread.interrupted()) {
                        return;
                    }
                          if (br == null) {
                                FileReader fr = new FileReader(TTYSx);
                                br = new BufferedReader(fr);
                          }
                          if ((line = br.readLine()) != null) {
                                Message msg = mHandler.obtainMessage(Constants.MSG_READ_DATA,0,0,line);
                                mHandler.sendMessage(msg);
                          } else {
                                br.close();
                                br = null;
                          }
                    // Checked after each read, so a stop request takes effect once the current
                    // readLine returns.
                    if ( mStopSerial == true ) {
                          return;
                    }
               }
            }
            catch (IOException e) {
                    // Any IO error ends the thread and is reported to Unity. A later connect starts
                    // another.
                    mStopSerial = true;
                    Message msg = mHandler.obtainMessage(Constants.MSG_SERIAL_ERROR,0,0,"Error # run: " + e.toString() + "\n");
                    mHandler.sendMessage(msg);
                    e.printStackTrace();
            }
            finally {
                    try {
                          if (br != null) br.close();
                    }
                    catch (IOException e) {
                    }
            }
        }
        String line;
    }
}
