/*
 * Static helpers for Unity that list installed apps and read their label, version and icon. They
 * also build shell command strings that PackageListConnector runs to launch, uninstall, install
 * and move app data. initialize must run first: GetList needs mContext, and the command methods
 * return false or "Fail", or do nothing, while mPackageListConn is null. GetList refills the
 * shared list, and each index-taking method reads that same list, so an index is valid only until
 * the next GetList. Each path or package argument goes through shellQuote, and each whole command
 * has its newlines removed before it runs.
 */
package com.belrarix.nativeuart.packageList;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;

import com.belrarix.nativeuart.nativeuartUSB2.Constants;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageList {
    static Activity           mContext         = null;
    /**
     * Holds the latest getInstalledApplications result. Indices returned by GetList point into
     * this full list.
     */
    static List<ApplicationInfo> list		   = null;
    static String filter = "";    
    /**
     * Set by GetList. Before that, GetIcon and GetAPPInfo fail inside their try blocks and return
     * null or "{}".
     */
    static PackageManager pm		   = null;

    static PackageListConnector mPackageListConn              = null;
    static PackageListHandler   mPackageListHandler = null;

    /** get icon state
     * @param info	ApplicationInfo
     * @return 	icon
     */
    public byte[] getIcon(PackageManager pm,ApplicationInfo info) {
        try {
            // An icon that is not a BitmapDrawable throws ClassCastException, which is caught, and
            // null is returned.
            Bitmap bmIcon = ((BitmapDrawable)pm.getApplicationIcon(info)).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            return byteArray;
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] getIcon(Drawable drawable_icon) {
        try {
            // Same PNG encoding as the public overload, but it takes an already loaded Drawable.
            Bitmap bmIcon = ((BitmapDrawable)drawable_icon).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            return byteArray;
        } catch (Exception e) {
            return null;
        }
    }

    /** get package state
     * @param info	ApplicationInfo
     * @return 	package state
     */

    public boolean isSystem(ApplicationInfo info) {
        // Tests the FLAG_SYSTEM bit of the flags field.
        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
            return true;
        else
            return false;
    }


    /** get icon state
     * @param idx	List
     * @return 	icon
     */
    public static byte[] GetIcon(int idx) {
        try {
            // Both a bad index and a call before GetList throw inside the try, so the method
            // returns null.
            Bitmap bmIcon = ((BitmapDrawable)list.get(idx).loadIcon(pm)).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            return byteArray;    
        }
        catch(Exception e) {
            return null;
        }
    }

    /** get package information
     * @param idx	List
     * @return 	json string of package information
     */
    public static String GetAPPInfo(int idx) {
        // The object is created before the try, so any failure returns what was put so far.
        // Because all values are read before the first put, a failed lookup returns "{}".
        JSONObject object = new JSONObject();

        try {
            String packageName=list.get(idx).packageName;
            String name=String.valueOf(list.get(idx).loadLabel(pm));
            // getPackageInfo is called with flags 0 for each field. className,
            // manageSpaceActivityName and name may be null, and JSONObject.put with a null value
            // leaves that key out.
            String ver=pm.getPackageInfo(packageName,0).versionName;
            String className=pm.getPackageInfo(packageName,0).applicationInfo.className;
            String activity=pm.getPackageInfo(packageName,0).applicationInfo.manageSpaceActivityName;
            String activityName=pm.getPackageInfo(packageName,0).applicationInfo.name;

            try {
                object.put("package", packageName);
                object.put("name", name);
                object.put("ver", ver);
                object.put("className", className);
                object.put("activity",activity);
                object.put("activityName",activityName);
            } catch (JSONException e) {
            	return object.toString();
            }

        }
        catch(Exception e) {
            return object.toString();
        }        
        return object.toString();
    }

    /** initialize
     * @return 	true
     */
    public static boolean initialize() {
        // Repeated calls keep the existing connector and handler, and the method returns true in
        // every case.
        if (mPackageListConn == null) {
            mContext = UnityPlayer.currentActivity;
            mPackageListHandler = new PackageListHandler();
            mPackageListConn = new PackageListConnector(mContext,mPackageListHandler);
        }
        return true;
    }

    /** get execute package list. with filter
     * @param s	package name filter
     * @return 	list index array
     */

    public static int[] GetList(String s) {
        // The filter is prefixed with a dot. For example, s = "game" gives ".game", which matches
        // "com.belrarix.game.x". An empty s gives ".", which matches any name that contains a dot.
        filter="."+s;
        pm = mContext.getPackageManager();
        // The old list is cleared and replaced, so indices from an earlier call now refer to the
        // new list.
        if ( list != null) {
            list.clear();
        }
        list = null;
        list = pm.getInstalledApplications(0);

        List<Integer> idxlist = new ArrayList<Integer>();
        for (int i = 0; i < list.size();i++) {
            // Indices are positions in the full list, not in the filtered subset, so callers pass
            // them back to the index methods unchanged.
            if (list.get(i).packageName.contains(filter)) {
                idxlist.add(i);
            }
        }

        int ret_array[] = new int [idxlist.size()];
        for (int i = 0; i < ret_array.length;i++) {
            ret_array[i] = idxlist.get(i);
        }

        idxlist.clear();

        return ret_array;
    }

    /** run execute application
     * @param idx	List index
     * @return result of the launch command
     */
    public static boolean RunApp(int idx) {
        if (mPackageListConn != null) {
            try {
                // The component is the package plus "/com.unity3d.player.UnityPlayerActivity",
                // quoted as one argument. Unlike the String overloads, no LAUNCHER category is
                // added. A bad index is caught and gives false.
                String cmd = new StringBuffer().append("am start -a android.intent.action.MAIN -n ").append(shellQuote(list.get(idx).packageName + "/com.unity3d.player.UnityPlayerActivity")).toString().replace("\n", "");
                return mPackageListConn.AppRun(cmd);
            }
            catch(Exception e) {
            }
        }  
        return false;
    }

    /** run execute application
     * @param packageName	package name
     * @return result of the launch command
     */
    public static boolean RunApp(String packageName) {
        if (mPackageListConn != null) {
            try {
                // Same as the index overload, but the package name comes from the caller and the
                // LAUNCHER category is added.
                String cmd = new StringBuffer().append("am start -a android.intent.action.MAIN -n ").append(shellQuote(packageName + "/com.unity3d.player.UnityPlayerActivity")).append(" -c android.intent.category.LAUNCHER").toString().replace("\n", "");
                return mPackageListConn.AppRun(cmd);
            }
            catch(Exception e) {
            }
        }  
        return false;
    }

    /** run execute application
     * @param packageName package name
     * @param className activity name
     * @return result of the launch command
     */
    public static boolean RunApp(String packageName,String className) {
        if (mPackageListConn != null) {
            try {
                // packageName and className are joined with no separator, so className must begin
                // with "/". For example, "pkg" and "/.Main" give "pkg/.Main".
                String cmd = new StringBuffer().append("am start -a android.intent.action.MAIN -n ").append(shellQuote(packageName + className)).append(" -c android.intent.category.LAUNCHER").toString().replace("\n", "");
                return mPackageListConn.AppRun(cmd);
            }
            catch(Exception e) {
            }
        }  
        return false;
    }


    public static boolean writeExternalStorage(String packageName) {
    	// Returns the connector's SetPermission result, or false before initialize.
    	if(mPackageListConn != null)
    		return mPackageListConn.SetPermission(packageName);

    	return false;
    }
    public static boolean writeExternalStorage(int idx) {
    	if(mPackageListConn != null)
    		return mPackageListConn.SetPermission(list.get(idx).packageName);

    	return false;
    }
    
    /** delete execute application
     * @param packageName	package name
     */
    public static void DeleteApk(String packageName) {
        if (mPackageListConn != null) {
            try {
            	StringBuffer cmd=new StringBuffer();
            	// The first 17 characters of packageName are replaced by "com.belrarix.game". For
            	// example, "com.belrarix.game.x" maps to .../Android/data/com.belrarix.game.x.
            	String dataurl = "/storage/emulated/0/Android/data/com.belrarix.game" + packageName.substring(17);
            	File file = new File(dataurl);
            	// The data directory is moved to ATS/Temp only if it exists. It is joined with
            	// "&&", so the uninstall runs only if the move succeeds.
            	if(file.exists())
            	{
            		cmd.append("mv ");
            		cmd.append(shellQuote(dataurl));
            		cmd.append(" /storage/emulated/0/ATS/Temp && ");
            	}
                
            	cmd.append("pm uninstall ");
                cmd.append(shellQuote(packageName));

                String command = cmd.toString().replace("\n","");
                
                // The result of AppRun is discarded. A packageName shorter than 17 characters
                // throws in substring, and that exception is caught and printed.
                mPackageListConn.AppRun(command);

            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** remove config
     */
    public static void RemoveConfig() {
        if (mPackageListConn != null) {
            try {
                // Exceptions from the connector are only printed.
                mPackageListConn.RemoveConfig();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

    }
    /** install apk
     * @param apkPath
     */
    public static String InstallAPK(String apkPath) {
    	
        if (mPackageListConn != null) {
            try {
            	StringBuffer cmd=new StringBuffer();
            	// Skips the first 33 characters of apkPath and removes ".apk". For example, a
            	// 33-character directory followed by ".x.apk" yields ".x", giving the package
            	// com.belrarix.game.x.
            	String suffix=apkPath.substring(33).replace(".apk", "");
            	String dataurl = "/storage/emulated/0/Android/data/com.belrarix.game" + suffix;
            	File file = new File(dataurl);
            	// When the data directory exists, the command reads "mv data temp && pm uninstall
            	// pkg; pm install apk && rm apk". A failed move skips the uninstall, but the ";"
            	// still lets the install run.
            	if(file.exists())
            	{
            		cmd.append("mv ");
            		cmd.append(shellQuote(dataurl));
            		cmd.append(" /storage/emulated/0/ATS/Temp && ");
            	}
                
            	cmd.append("pm uninstall " + shellQuote("com.belrarix.game" + suffix));

                // The install runs whether or not the uninstall succeeds, since a fresh install
                // has nothing to uninstall; the APK is removed only after the install succeeds.
                cmd.append("; pm install ");
                cmd.append(shellQuote(apkPath));
                
                cmd.append(" && rm ");
                cmd.append(shellQuote(apkPath));

                String command = cmd.toString().replace("\n","");
                // Returns the connector's result string unchanged. Only an exception, or a null
                // connector, takes the "Fail" path.
                return mPackageListConn.RunIsProcess(command);
            }
            catch (Exception e) {
            	// "Fail" is posted as MSG_READ_DATA through the package-list handler and is also
            	// returned.
            	Message msg = mPackageListHandler.obtainMessage(Constants.MSG_READ_DATA,0,0,"Fail");
         	    mPackageListHandler.sendMessage(msg);
         	    return "Fail";
            }
               
        }
    	Message msg = mPackageListHandler.obtainMessage(Constants.MSG_READ_DATA,0,0,"Fail");
 	    mPackageListHandler.sendMessage(msg);
 	    return "Fail";
    }
    
    /** move data
     * @param suffix
     */
    public static String MoveData(String suffix) {
        if (mPackageListConn != null) {
            try {
            	StringBuffer cmd=new StringBuffer();
            	// The package suffix ".x", for example, moves ATS/Temp/com.belrarix.game.x back
            	// into Android/data, undoing the backup made in InstallAPK and DeleteApk.
            	String mfile="/storage/emulated/0/ATS/Temp/com.belrarix.game"+suffix;
            	// dfile is a fixed path, so it is appended without quoting.
            	String dfile="/storage/emulated/0/Android/data";                

                cmd.append("mv ");
                cmd.append(shellQuote(mfile));

                cmd.append(" ");
                cmd.append(dfile);
                
                String command = cmd.toString().replace("\n","");

                // The command is "mv 'ATS/Temp/com.belrarix.game<suffix>'
                // /storage/emulated/0/Android/data", and its result comes back as a string.
                return mPackageListConn.RunIsProcess(command);
            }
            catch (Exception e) {
            	// Failure is reported the same way as in InstallAPK: "Fail" is posted and
            	// returned.
            	Message msg = mPackageListHandler.obtainMessage(Constants.MSG_READ_DATA,0,0,"Fail");
         	    mPackageListHandler.sendMessage(msg);
         	    return "Fail";
            }
            
        }
    	Message msg = mPackageListHandler.obtainMessage(Constants.MSG_READ_DATA,0,0,"Fail");
 	    mPackageListHandler.sendMessage(msg);
 	    return "Fail";
    }
    
    /** uninstall apk
     */
    public static String UninstallAPK() {
        // Runs nothing and returns lowercase "fail", unlike the "Fail" returned by the other
        // methods.
        return "fail";
    }

    private static String shellQuote(String s) {
        // Wraps the string in single quotes and turns each embedded quote into '\''. For example,
        // a'b becomes 'a'\''b', which the shell reads as one argument.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public static void AllInstall() {
    }

    /** clear application
     */
    public static void AppQuit() {
        // The references are cleared before runFinalization, and then the app's own process is
        // killed, so nothing after this line runs.
        mContext = null;
        mPackageListConn = null;
        pm = null;

        System.runFinalization();

        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void restartApp()
	{
	    // Does nothing until initialize has set mContext. System.exit runs right after the restart
	    // intent is sent.
	    if(mContext != null)
	    {
			final Intent intent = Intent.makeRestartActivityTask(mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName()).getComponent());
		    mContext.startActivity(intent);
		    System.exit(0);		    
	    }
	}

    public static void CleanRam() {
        if (mPackageListConn != null) {
            try
            {
                // Exceptions from the connector are only printed, and nothing is returned to
                // Unity.
                mPackageListConn.DropCaches();               
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

}
