/*
 * Accumulates one command's characters in a public StringBuffer; toString() copies out what has
 * been collected, and initialize() clears it by resetting the length, keeping the buffer.
 */
package com.belrarix.nativeuart.nativeuart;

/**
 * Collects the characters of one '{...}' command for a reader. initialize() empties it for the
 * next command.
 */
public class NativeuartCommand {
    public StringBuffer mStringBuffer = new StringBuffer();

    public void addChar(char c) {
        mStringBuffer.append(c);
    }

    public void initialize() {
        mStringBuffer.setLength(0);
    }

    @Override
    public String toString() {
        return mStringBuffer.toString();
    }
}
