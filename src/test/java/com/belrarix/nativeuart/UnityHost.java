/*
 * Each test starts MainActivity as the current Unity activity and clears the recorded messages and
 * the root-shell log, so its waits see only its own output. The await helpers poll instead of
 * blocking, because the plug-in answers from background threads and through handlers on the main
 * looper.
 */
package com.belrarix.nativeuart;

import android.app.Activity;
import android.os.Looper;

import com.belrarix.nativeuart.nativeuartUSB.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that call the plug-in as Unity does: MainActivity as UnityPlayer.currentActivity,
 * the answers read from the UnityPlayer stand-in and the root commands from the root-shell log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHost {
    protected static final File ROOT_LOG = new File("target/root-shell.log");
    protected Activity activity;

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        ROOT_LOG.delete();
    }

    /** Polls the condition for up to 5 s, then fails with what it was waiting for. */
    protected static void awaitCondition(Callable<Boolean> condition, Callable<String> waitingFor) throws Exception {
        // 500 polls 10 ms apart give the 5 s; the condition is evaluated once more for the
        // assertion.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(waitingFor.call(), condition.call());
    }

    /** Runs what was posted to the main looper until the message "object method text" arrives. */
    protected static void awaitMessage(String message) throws Exception {
        awaitCondition(() -> {
            // Idling inside the condition delivers messages posted by other threads between polls,
            // not only those queued at the first poll.
            shadowOf(Looper.getMainLooper()).idle();
            return UnityPlayer.messages.contains(message);
        }, () -> "no message \"" + message + "\" in " + UnityPlayer.messages);
    }

    /** Waits until the root shell has been given this command line. */
    protected static void awaitRootCommand(String command) throws Exception {
        // The appended newline means the command must end a line of the log.
        awaitCondition(() -> rootCommands().contains(command + "\n"), () -> "no root command \"" + command + "\" in:\n" + rootCommands());
    }

    protected static String rootCommands() throws Exception {
        // A missing log reads as empty.
        return ROOT_LOG.exists() ? new String(Files.readAllBytes(ROOT_LOG.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A FIFO, which is a loopback serial port once it is opened for reading and writing. */
    protected static File fifo(String name) throws Exception {
        File file = new File("target", name);
        file.delete();
        // Needs mkfifo on the host. Opened read-write, as Uart opens its device, a FIFO returns
        // what was written to it.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }
}
