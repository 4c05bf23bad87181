/*
 * Looks up this app's own package info in the package manager to report its version code and name.
 */
package solbeto.com.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed app's own version, as its manifest gives it.
 */
public class UpDataVersion {

    public static int getVerCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails this gives -1, and getVerName gives an empty name.
            return -1;
        }
    }

    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
