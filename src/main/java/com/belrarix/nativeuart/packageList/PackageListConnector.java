/*
 * Each call starts su, writes the command line and exit to its input, and waits. AppRun() reports
 * the shell's exit status, and the other methods build their command lines for it, quoting the
 * values passed in.
 */
package com.belrarix.nativeuart.packageList;

import android.app.Activity;

import com.belrarix.nativeuart.nativeuartUSB2.Constants;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Runs PackageList's commands through the root shell, each in a shell of its own that is waited
 * for.
 */
public class PackageListConnector {
    private Activity mContext;
    private PackageListHandler mHandler;

    public PackageListConnector(Activity context, PackageListHandler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * @return true when the command exits 0
     */
    public boolean AppRun(String command) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // Written as is, so the shell interprets it; callers quote values themselves.
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.close();
            // exit with no argument returns the status of the last command, so this is true
            // exactly when the command ended with 0.
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Posts "Success" or "Fail" to the handler as MSG_READ_DATA and returns it.
     */
    public String RunIsProcess(String command) {
        String result = AppRun(command) ? "Success" : "Fail";
        // Posted before returning, so the handler gets the same text the caller does.
        mHandler.sendMessage(mHandler.obtainMessage(Constants.MSG_READ_DATA, 0, 0, result));
        return result;
    }

    public boolean SetPermission(String packageName) {
        return AppRun("pm grant " + shellQuote(packageName) + " android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Deletes this app's saved settings.
     */
    public void RemoveConfig() {
        AppRun("rm -rf " + shellQuote(new File(mContext.getApplicationInfo().dataDir, "shared_prefs").getPath()));
    }

    public void DropCaches() {
        // Both commands run in one shell line; AppRun's result is dropped here.
        AppRun("sync; echo 3 > /proc/sys/vm/drop_caches");
    }

    private static String shellQuote(String s) {
        // A single quote becomes '\'' inside single quotes, so it's turns into 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
