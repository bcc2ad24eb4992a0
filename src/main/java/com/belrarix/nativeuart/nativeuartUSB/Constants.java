/*
 * Message codes shared by the connector, listener and handler: error codes are negative, device
 * codes 1 to 12, read-data codes 21 and 22.
 */
package com.belrarix.nativeuart.nativeuartUSB;

public class Constants {

    public static final int MSG_SERIAL_ERROR        = -1;
    public static final int MSG_FATAL_ERROR_FINISH_APP = -2;

    public static final int MSG_DEVICE_COUNT        = 1;

    public static final int MSG_DEVICE_INFO         = 11;
    public static final int MSG_DEVICE_CONNECT      = 12;

    public static final int MSG_READ_DATA_COUNT     = 21;
    public static final int MSG_READ_DATA           = 22;

}
