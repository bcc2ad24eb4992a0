/*
 * Wraps a serial device file: the constructor opens it and then sets up the line through su.
 * getInputStream() and getOutputStream() give streams over the one file descriptor, and close()
 * ends both.
 */
package com.belrarix.nativeuart.nativeuart;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * One serial port: the device file opened once for reading and writing, set to the baud rate in
 * raw mode through the root shell. Reads go through a channel of their own, so closing the port or
 * interrupting the reader ends a blocked read without holding up a write.
 */
public class Uart {
    private RandomAccessFile mFile;
    private FileChannel mReadChannel;

    public Uart(File device, int baudrate) {
        try {
            // A file that can't be read or written fails here with SecurityException "Error: 0",
            // the same as one that fails to open.
            if (!device.canRead() || !device.canWrite()) {
                throw new IOException("no access to " + device);
            }
            mFile = new RandomAccessFile(device, "rw");
            // A FileChannel is interruptible: interrupting a thread blocked in its read, or
            // closing the channel from another thread, makes that read throw.
            mReadChannel = new FileInputStream(mFile.getFD()).getChannel();
        } catch (IOException e) {
            throw new SecurityException("Error: 0");
        }
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // Newlines are stripped and the path is single-quoted, so it reaches stty as one word
            // on one command line. If su or stty fails, the port stays open as it is.
            os.writeBytes("stty -F " + shellQuote(device.getPath().replace("\n", "")) + " " + baudrate + " raw\n");
            os.writeBytes("exit\n");
            os.close();
            process.waitFor();
        } catch (IOException e) {
        } catch (InterruptedException e) {
        }
    }

    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public InputStream getInputStream() {
        return Channels.newInputStream(mReadChannel);
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(mFile.getFD());
        } catch (IOException e) {
            return null;
        }
    }

    public void close() {
        try {
            mReadChannel.close();
            mFile.close();
        } catch (IOException e) {
        }
    }
}
