/*
 * Checks the path-based NativeuartUSB bridge against a port file from fifo, which gives back what
 * is written to it. Each connect starts a reader thread, announced by a MsgDeviceInfo message. The
 * bridge also holds a root shell process, mProcess, which stty and power off go through. The
 * bridge is the static mSerialConn, so teardown quits any that a test leaves.
 */
package com.belrarix.nativeuart.nativeuartUSB2;

import android.os.Process;

import com.belrarix.nativeuart.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NativeuartUSBTest extends UnityHost {
    @After
    public void quit() {
        if (NativeuartUSB.mSerialConn != null) {
            NativeuartUSB.AppQuit();
        }
    }

    private File connect() throws Exception {
        File port = fifo("tty");
        NativeuartUSB.initialize(port.getPath());
        awaitMessage("Nativeuart MsgDeviceInfo Start usb serial thread \n");
        awaitMessage("Nativeuart MsgDeviceConnect true");
        return port;
    }

    @Test
    public void initializeSetsTheBaudRateAndStartsReading() throws Exception {
        File port = connect();
        // The single-quoted path is set to 115200 baud.
        awaitRootCommand("stty -F '" + port.getPath() + "' 115200");
    }

    @Test
    public void missingPortIsReportedAndNotRead() throws Exception {
        NativeuartUSB.initialize("target/no-such-tty");
        awaitMessage("Nativeuart MsgSerlalError Error: Cannot search usb serial connector \n");
        // A missing port stops initialize before any reader thread starts.
        assertFalse(UnityPlayer.messages.toString().contains("Start usb serial thread"));
    }

    @Test
    public void eachLineReadIsSent() throws Exception {
        File port = connect();
        try (FileOutputStream device = new FileOutputStream(port)) {
            device.write("hello\nworld\n".getBytes(StandardCharsets.US_ASCII));
        }
        // Each newline-ended line becomes its own MsgReadData message, without the newline.
        awaitMessage("Nativeuart MsgReadData hello");
        awaitMessage("Nativeuart MsgReadData world");
    }

    @Test
    public void sentTextIsWrittenToThePort() throws Exception {
        connect();
        NativeuartUSB.NativeuartUSBSend("ping");
        awaitMessage("Nativeuart MsgReadData ping");
    }

    /** Connects again and waits for a new reader to read what is sent. */
    private static void connectStartsReadingAgain() throws Exception {
        UnityPlayer.messages.clear();
        NativeuartUSB.NativeuartUSBConnect();
        awaitMessage("Nativeuart MsgDeviceInfo Start usb serial thread \n");
        NativeuartUSB.NativeuartUSBSend("again");
        awaitMessage("Nativeuart MsgReadData again");
    }

    @Test
    public void disconnectStopsReadingAndConnectStartsAgain() throws Exception {
        connect();
        NativeuartUSB.NativeuartUSBDisconnect();
        // Disconnecting ends the reader thread, announced with STOP, before the helper connects
        // again.
        awaitMessage("Nativeuart MsgDeviceInfo STOP usb serial thread \n");
        connectStartsReadingAgain();
    }

    @Test
    public void connectRestartsAReaderThatEndedOnAnError() throws Exception {
        File port = new File("target", "tty");
        port.delete();
        // A plain file, not a fifo, lets initialize succeed. Deleting it under the running reader
        // makes the reader fail with a FileNotFoundException naming the path. The new fifo gives
        // the next connect a port to open, and connect must start a new reader even though the old
        // one ended on its own.
        assertTrue(port.createNewFile());
        NativeuartUSB.initialize(port.getPath());
        awaitMessage("Nativeuart MsgDeviceConnect true");
        assertTrue(port.delete());
        awaitMessage("Nativeuart MsgSerlalError Error # run: java.io.FileNotFoundException: " + port.getPath() + " (No such file or directory)\n");
        fifo("tty");
        connectStartsReadingAgain();
    }

    @Test
    public void powerOffReachesTheRootShell() throws Exception {
        connect();
        NativeuartUSB.PowerOff();
        awaitRootCommand("poweroff");
        // Without a root shell the port still connects, and a power off is reported as failed.
        NativeuartUSB.mSerialConn.StopProcess();
        UnityPlayer.messages.clear();
        NativeuartUSB.NativeuartUSBConnect();
        awaitMessage("Nativeuart MsgDeviceConnect true");
        NativeuartUSB.PowerOff();
        // The error text and the IOException's text are joined on separate lines.
        awaitMessage("Nativeuart MsgSerlalError Error: Cannot power off \njava.io.IOException: no root shell\n");
    }

    @Test
    public void appQuitEndsTheRootShellAndKillsTheProcess() throws Exception {
        connect();
        // The shell is kept before AppQuit nulls mSerialConn, so the test can still wait for it to
        // exit.
        java.lang.Process shell = NativeuartUSB.mSerialConn.mProcess;
        NativeuartUSB.AppQuit();
        assertNull(NativeuartUSB.mSerialConn);
        // AppQuit also kills the app's own process, which ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(shell.waitFor(5, TimeUnit.SECONDS));
    }
}
