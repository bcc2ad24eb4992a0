/*
 * Checks the Nativeuart bridge against a port file from fifo, through the text it sends to Unity
 * and the commands it hands the root shell. What is written to the port comes back as a read, so
 * one file checks both sending and receiving. The bridge lives in the static mSerialConn, so
 * teardown quits it whenever a test leaves one behind.
 */
package com.belrarix.nativeuart.nativeuart;

import com.belrarix.nativeuart.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NativeuartTest extends UnityHost {
    @After
    public void quit() {
        if (Nativeuart.mSerialConn != null) {
            Nativeuart.AppQuit();
        }
    }

    private File connect() throws Exception {
        File port = fifo("uart");
        Nativeuart.initialize(port.getPath());
        awaitMessage("NativeInternaluart MsgDeviceConnect true");
        return port;
    }

    @Test
    public void initializeOpensThePortAtBaudRate() throws Exception {
        File port = connect();
        assertEquals("NativeInternaluart MsgInitialize msg : SerialInit", UnityPlayer.messages.get(0));
        // The path is single-quoted for the shell, and the port is set to 115200 baud in raw mode.
        awaitRootCommand("stty -F '" + port.getPath() + "' 115200 raw");
        // A second initialize while the bridge exists reports its listener instead of building a
        // new one.
        Nativeuart.initialize(port.getPath());
        awaitMessage("NativeInternaluart MsgInitialize msg : mListener not null");
        assertEquals(35, Nativeuart.GetSDKVer());
    }

    @Test
    public void receivedBracesBecomeCommands() throws Exception {
        File port = connect();
        try (FileOutputStream device = new FileOutputStream(port)) {
            device.write("}x{hel".getBytes(StandardCharsets.US_ASCII));
            device.flush();
            // The pause splits {hello} over two reads, so a partial frame must be kept between
            // them.
            Thread.sleep(200);
            device.write("lo}y{a{b}".getBytes(StandardCharsets.US_ASCII));
        }
        awaitMessage("NativeInternaluart MsgReadData {hello}");
        awaitMessage("SerialManager DataParsing {hello}");
        awaitMessage("NativeInternaluart MsgReadData {ab}");
        // Text outside braces ('}', 'x', 'y') is dropped, and the extra '{' in '{a{b}' is skipped,
        // giving {ab}. A total of six messages leaves none for the dropped characters.
        assertEquals(6, UnityPlayer.messages.size());
    }

    @Test
    public void sentTextGoesOutOnThePort() throws Exception {
        connect();
        Nativeuart.NativeuartSend("{ping}");
        awaitMessage("NativeInternaluart MsgReadData {ping}");
    }

    @Test
    public void disconnectClosesAndConnectReopens() throws Exception {
        connect();
        Nativeuart.NativeuartDisconnect();
        Nativeuart.NativeuartSend("{lost}");
        UnityPlayer.messages.clear();
        Nativeuart.NativeuartConnect();
        awaitMessage("NativeInternaluart MsgDeviceConnect true");
        Nativeuart.NativeuartSend("{again}");
        awaitMessage("NativeInternaluart MsgReadData {again}");
        // Text sent while disconnected is dropped, not queued: after reconnecting, only {again} is
        // read back.
        assertFalse(UnityPlayer.messages.toString().contains("lost"));
    }

    @Test
    public void appQuitFinishesTheActivityAndForgetsTheBridge() throws Exception {
        File port = connect();
        Nativeuart.AppQuit();
        assertTrue(activity.isFinishing());
        assertNull(Nativeuart.mSerialConn);
        UnityPlayer.messages.clear();
        // After AppQuit, a new initialize starts from SerialInit again rather than reporting the
        // old listener.
        Nativeuart.initialize(port.getPath());
        awaitMessage("NativeInternaluart MsgInitialize msg : SerialInit");
        awaitMessage("NativeInternaluart MsgDeviceConnect true");
    }

    @Test
    public void portErrorsAreReported() throws Exception {
        Nativeuart.initialize("");
        awaitMessage("NativeInternaluart MsgSerlalError Error: 2\n");
        // Quitting between the two calls clears the bridge, so the second path is tried afresh. An
        // empty path and a missing directory give different error codes.
        Nativeuart.AppQuit();
        Nativeuart.initialize("target/no-such-dir/ttyS1");
        awaitMessage("NativeInternaluart MsgSerlalError Error: 0\n");
    }

    @Test
    public void usbPathLoadsTheFtdiModuleFirst() throws Exception {
        Nativeuart.initialize("target/no-such-dir/ttyUSB0");
        // A path containing ttyUSB makes the bridge load ftdi_sio from both the system and the
        // vendor module folders, even when the port is missing.
        awaitRootCommand("insmod /system/lib/modules/ftdi_sio.ko");
        awaitRootCommand("insmod /vendor/lib/modules/ftdi_sio.ko");
    }

    @Test
    public void powerAndTapCommandsReachTheRootShell() throws Exception {
        connect();
        Nativeuart.Shutdown();
        Nativeuart.Reboot();
        Nativeuart.FullScreenModeCheckCilck();
        awaitRootCommand("svc power shutdown");
        awaitRootCommand("reboot");
        awaitRootCommand("input tap 656 146");
    }

    @Test
    public void readFileReturnsTheLastLine() throws Exception {
        File file = new File("target/readfile.txt");
        Files.write(file.toPath(), "first\nlast\n".getBytes(StandardCharsets.UTF_8));
        // The trailing newline adds no empty last line, and a missing file gives an empty string.
        assertEquals("last", Nativeuart.ReadFile(file.getPath()));
        assertEquals("", Nativeuart.ReadFile("target/no-such-file"));
    }
}
