package com.belrarix.nativeuart.nativeuartUSB2;

import com.belrarix.nativeuart.nativeuart.NativeuartCommand;

/**
 * Collects characters exactly as the internal UART's NativeuartCommand does.
 */
public class NativeuartUSBCommand extends NativeuartCommand {
}
