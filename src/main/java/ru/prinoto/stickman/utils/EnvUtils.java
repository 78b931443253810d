/*
 * Wraps Android storage state, alert dialogs and package and resource lookups behind static calls.
 * The storage check drives the USB dialog: checkForUsbTurnedOn shows it only when external storage
 * is not mounted.
 */
package ru.prinoto.stickman.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.StickmanApp;

/**
 * Static helpers for storage, dialogs and app info; the device checks come from the commons
 * EnvUtils. Several read StickmanApp.sInstance, so they work only after it is set.
 */
public class EnvUtils extends com.lansatro.commons.utils.EnvUtils {

    public static String getStorage() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static void showUsbDialog(Activity act, DialogInterface.OnClickListener okListener) {
        // Non-cancelable, so the user must press OK; with a null listener OK only dismisses the
        // dialog.
        AlertDialog dialog = new AlertDialog.Builder(act).
                setPositiveButton("OK", okListener == null ? new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        } : okListener).
                setMessage(act.getString(R.string.turn_off_usb)).
                setCancelable(false).create();
        dialog.show();
    }

    /**
     * 
     * @param act
     * @return true, если USB вкючен
     */
    public static boolean checkForUsbTurnedOn(Activity act) {
        // Unmounted external storage is taken as the sign that USB storage mode is on, so the
        // result is the inverse of isStorageAvailable.
        if (EnvUtils.isStorageAvailable()) {
            return false;
        } else {
            EnvUtils.showUsbDialog(act, null);
            return true;
        }
    }

    public static void showNetworkError(final Activity hostActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setTitle(R.string.network_error);
        builder.setMessage(R.string.check_conn);
        // Pressing OK finishes the host activity, so this error ends the screen that showed it.
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                hostActivity.finish();
            }
        });
        builder.create().show();
    }

    public static boolean isStorageAvailable() {
        // Only the fully mounted state counts; read-only and every other state return false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getVersion() {
        Context ctx = StickmanApp.sInstance;
        // Stays "unknown" if the package manager cannot find this app's own package.
        String version = "unknown";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static String getDeviceId() {
        // Returns this fixed string, not a value read from the device.
        return "android_id";
    }

    /**
     * @return lowercase two-letter ISO-3166 country code of the locale.
     */
    public static String getLocale() {
        return StickmanApp.sInstance.getResources().getConfiguration().locale.getCountry().toLowerCase();
    }

    public static String getDi() {
        // Returns the characters of StickmanApp.sAndroidId in reverse order, e.g. "abc12" becomes
        // "21cba".
        StringBuilder b = new StringBuilder();
        b.append(StickmanApp.sAndroidId);
        return b.reverse().toString();
    }
}
