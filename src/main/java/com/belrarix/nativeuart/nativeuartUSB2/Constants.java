package com.belrarix.nativeuart.nativeuartUSB2;

/**
 * Message codes shared by handler and listener: negative codes are errors, 1x codes are device
 * events, 2x codes are read events.
 */
public class Constants {
	public static final int MSG_SERIAL_ERROR = -1;	// error message
	public static final int MSG_FATAL_ERROR_FINISH_APP = -2;// fatal error
	public static final int MSG_DEVICE_COUNT = 1;	// device count message
	public static final int MSG_DEVICE_INFO = 11;	// device info message
	public static final int MSG_DEVICE_CONNECT = 12;// device connect message
	public static final int MSG_READ_DATA_COUNT = 21;	// read data count message
	public static final int MSG_READ_DATA = 22;			// read data message
}
