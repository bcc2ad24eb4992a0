/*
 * Opens the port once at 115200 baud and hands the same Uart to every later caller until
 * closeSerialPort() closes it and clears the field.
 */
package com.belrarix.nativeuart.nativeuart;

import java.io.File;
import java.security.InvalidParameterException;

/**
 * Keeps the one open serial port. An empty path throws InvalidParameterException ("Error: 2"), a
 * port that can't be opened SecurityException ("Error: 0").
 */
public class Application {
    private Uart mSerialPort = null;

    public Uart getSerialPort(String path) {
        // The path is only checked and used while no port is open; later calls ignore it.
        if (mSerialPort == null) {
            if (path == null || path.length() == 0) {
                throw new InvalidParameterException("Error: 2");
            }
            mSerialPort = new Uart(new File(path), 115200);
        }
        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }
}
