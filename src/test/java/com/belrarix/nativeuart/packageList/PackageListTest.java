/*
 * Checks PackageList against packages installed on Robolectric's shadow PackageManager. It looks
 * at the JSON info, the icon bytes, the root shell commands and files under /storage/emulated/0.
 * Setup installs two packages, both labelled Game with version 1.2, and finds GAME's index in
 * PackageList.list with GetList; most calls take either that index or the package name. Teardown
 * clears the static mPackageListConn and removes the data and backup folders, since some commands
 * move them on the real file system.
 */
package com.belrarix.nativeuart.packageList;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;

import com.belrarix.nativeuart.UnityHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PackageListTest extends UnityHost {
    private static final String GAME = "com.belrarix.game.x";
    /**
     * DATA is the app's folder under Android/data. BACKUP is where DeleteApk moves that data and
     * where MoveData restores it from.
     */
    private static final File DATA = new File("/storage/emulated/0/Android/data/" + GAME);
    private static final File BACKUP = new File("/storage/emulated/0/ATS/Temp/" + GAME);
    /**
     * The index of GAME in PackageList.list, set during setup.
     */
    private int game;

    @Before
    public void install() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        for (String name : new String[] {GAME, "com.othergame"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionName = "1.2";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.nonLocalizedLabel = "Game";
            info.applicationInfo.className = name + ".App";
            pm.installPackage(info);
        }
        // Only GAME gets an icon: a 4 by 4 bitmap, checked by its width in iconIsPng.
        pm.setUnbadgedApplicationIcon(GAME, new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        PackageList.initialize();
        int[] found = PackageList.GetList("game");
        // Both package names and both labels contain "game", yet only one index comes back, and it
        // must be GAME's.
        assertEquals(1, found.length);
        game = found[0];
        assertEquals(GAME, PackageList.list.get(game).packageName);
        new File("/storage/emulated/0/ATS/Temp").mkdirs();
        DATA.getParentFile().mkdirs();
    }

    @After
    public void forget() throws Exception {
        PackageList.mPackageListConn = null;
        new ProcessBuilder("rm", "-rf", DATA.getPath(), BACKUP.getPath()).start().waitFor();
    }

    @Test
    public void appInfoIsJson() throws Exception {
        JSONObject info = new JSONObject(PackageList.GetAPPInfo(game));
        assertEquals(GAME, info.getString("package"));
        assertEquals("Game", info.getString("name"));
        assertEquals("1.2", info.getString("ver"));
        assertEquals(GAME + ".App", info.getString("className"));
        // An index with no package gives an empty JSON object.
        assertEquals("{}", PackageList.GetAPPInfo(999));
    }

    @Test
    public void iconIsPng() {
        byte[] png = PackageList.GetIcon(game);
        assertEquals(4, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void runAppStartsUnityActivity() throws Exception {
        assertTrue(PackageList.RunApp(game));
        assertTrue(PackageList.RunApp(GAME));
        assertTrue(PackageList.RunApp(GAME, "/.Main"));
        // By index, the command has no LAUNCHER category; by name, it adds one. Both start
        // UnityPlayerActivity unless a component such as /.Main is given, which is appended to the
        // package. Each command ends with exit.
        assertEquals("am start -a android.intent.action.MAIN -n '" + GAME + "/com.unity3d.player.UnityPlayerActivity'\nexit\n"
                + "am start -a android.intent.action.MAIN -n '" + GAME + "/com.unity3d.player.UnityPlayerActivity' -c android.intent.category.LAUNCHER\nexit\n"
                + "am start -a android.intent.action.MAIN -n '" + GAME + "/.Main' -c android.intent.category.LAUNCHER\nexit\n", rootCommands());
    }

    @Test
    public void writeExternalStorageGrantsByNameAndIndex() throws Exception {
        assertTrue(PackageList.writeExternalStorage("it's"));
        assertTrue(PackageList.writeExternalStorage(game));
        // Names are single-quoted, so it's is written as 'it'\''s': the quote is closed around an
        // escaped one.
        awaitRootCommand("pm grant 'it'\\''s' android.permission.WRITE_EXTERNAL_STORAGE");
        awaitRootCommand("pm grant '" + GAME + "' android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Test
    public void deleteApkBacksUpItsDataFirst() throws Exception {
        PackageList.DeleteApk(GAME);
        awaitRootCommand("pm uninstall '" + GAME + "'");
        assertTrue(DATA.mkdir());
        PackageList.DeleteApk(GAME);
        // With no data folder, DeleteApk only uninstalls. Once DATA exists, it is moved to the
        // Temp folder first, and && runs the uninstall only if the move succeeds.
        awaitRootCommand("mv '" + DATA + "' /storage/emulated/0/ATS/Temp && pm uninstall '" + GAME + "'");
        assertFalse(DATA.exists());
        assertTrue(BACKUP.isDirectory());
    }

    @Test
    public void installApkReplacesTheAppAndRemovesTheFile() throws Exception {
        File apk = new File("target/install-downloads-folder1/.x.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile() || apk.exists());
        assertEquals("Success", PackageList.InstallAPK(apk.getPath()));
        // The uninstall names GAME, the installed package ending in .x, to match the file name
        // .x.apk. The file is removed only when pm install succeeds. The file is gone after the
        // first call, and the second call returns Fail; each result is also sent to Unity as
        // MsgReadData.
        awaitRootCommand("pm uninstall '" + GAME + "'; pm install '" + apk + "' && rm '" + apk + "'");
        assertFalse(apk.exists());
        assertEquals("Fail", PackageList.InstallAPK(apk.getPath()));
        awaitMessage("Nativeuart MsgReadData Success");
        awaitMessage("Nativeuart MsgReadData Fail");
    }

    @Test
    public void moveDataRestoresTheBackup() throws Exception {
        assertTrue(BACKUP.mkdir());
        assertEquals("Success", PackageList.MoveData(".x"));
        assertTrue(DATA.isDirectory());
        // The backup is moved back to DATA, and with it gone a second call returns Fail.
        assertEquals("Fail", PackageList.MoveData(".x"));
    }

    @Test
    public void removeConfigDeletesSavedSettings() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertTrue(prefs.edit().putString("a", "b").commit());
        File folder = new File(activity.getApplicationInfo().dataDir, "shared_prefs");
        assertTrue(folder.isDirectory());
        PackageList.RemoveConfig();
        assertFalse(folder.exists());
    }

    @Test
    public void cleanRamDropsCaches() throws Exception {
        PackageList.CleanRam();
        awaitRootCommand("sync; echo 3 > /proc/sys/vm/drop_caches");
    }

    @Test
    public void appQuitForgetsAndKillsTheProcess() {
        PackageList.AppQuit();
        assertNull(PackageList.mPackageListConn);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // After AppQuit, the bridge is gone and the process is marked killed, and RunApp then
        // returns false.
        assertFalse(PackageList.RunApp(GAME));
    }
}
