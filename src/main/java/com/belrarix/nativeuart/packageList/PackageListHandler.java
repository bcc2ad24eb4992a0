package com.belrarix.nativeuart.packageList;

import com.belrarix.nativeuart.nativeuartUSB2.NativeuartUSBHandler;

/**
 * Routes PackageList's answers to the Unity object "Nativeuart" as NativeuartUSBHandler does.
 */
public class PackageListHandler extends NativeuartUSBHandler {
}
