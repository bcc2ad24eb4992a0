/*
 * Sets up the activity, a loopback USB device and a battery broadcast, then splits each script
 * line into words with WORD and lets call() find a public static method by name and argument
 * count, converting each word to its parameter type. Idling the main looper after every line
 * delivers what handlers were sent during the call or a sleep before the next line runs.
 */
package com.belrarix.nativeuart.example;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.belrarix.nativeuart.nativeuartUSB.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example, not a test: does Unity's part and no more. Under Robolectric it starts MainActivity,
 * sets UnityPlayer.currentActivity to it, then runs the script named by -Dscript, one call a line:
 * "class method [args]" (class relative to com.belrarix.nativeuart), invoking the public static
 * method by name as Unity's AndroidJavaClass.CallStatic does and printing what it returns.
 * "sleep ms" waits, then runs what was posted to the main looper. The USB host bridge finds one
 * loopback serial device, and the device holds its sticky battery broadcast (level 45 of 100), as a
 * real device does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackUsbSerial.class)
public class UnityCalls {
    /**
     * A word is either a double-quoted run, whose spaces are kept and whose quotes are dropped, or
     * a run of non-spaces. Wifi.NetworkUtil ConnectWifi "My Home" x gives four words, the third
     * being My Home, and "" gives an empty word.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoopbackUsbSerial.attach(UnityPlayer.currentActivity);
        UnityPlayer.currentActivity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            List<String> words = new ArrayList<>();
            Matcher m = WORD.matcher(line);
            while (m.find()) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            // Blank lines and lines whose first word starts with # are skipped without being
            // echoed.
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (words.get(0).equals("sleep")) {
                Thread.sleep(Long.parseLong(words.get(1)));
            } else {
                // The first two words are the class and the method, so every call line needs both;
                // the rest become the arguments.
                Object result = call("com.belrarix.nativeuart." + words.get(0), words.get(1), words.subList(2, words.size()));
                // int arrays print their elements, byte arrays only their length, and anything
                // else its toString(), with null printed as null.
                System.out.println("= " + (result instanceof int[] ? Arrays.toString((int[]) result)
                        : result instanceof byte[] ? ((byte[]) result).length + " bytes" : result));
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    private static Object call(String className, String name, List<String> args) throws Exception {
        // Of overloads such as RunApp(int) and RunApp(String), the one with fewer String
        // parameters is tried first.
        Method[] methods = Class.forName(className).getMethods();
        // The sort is stable, so methods with equal String counts keep getMethods() order. For
        // "RunApp 5", RunApp(int) parses 5 and is invoked; for "RunApp abc" its parse throws
        // NumberFormatException and RunApp(String) is tried next.
        Arrays.sort(methods, Comparator.comparingLong(m -> Arrays.stream(m.getParameterTypes()).filter(String.class::equals).count()));
        for (Method method : methods) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers()) || types.length != args.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            try {
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(types[i], args.get(i));
                }
            } catch (NumberFormatException e) {
                continue;
            }
            return method.invoke(null, values);
        }
        throw new NoSuchMethodException(className + "." + name + " with " + args.size() + " argument(s)");
    }

    private static Object convert(Class<?> type, String arg) {
        if (type == int.class) {
            return Integer.parseInt(arg);
        } else if (type == boolean.class) {
            // Never fails: any word but true, in any letter case, gives false.
            return Boolean.parseBoolean(arg);
        } else if (Context.class.isAssignableFrom(type)) {
            return UnityPlayer.currentActivity;
        }
        return arg;
    }
}
