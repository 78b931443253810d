/*
 * Broadcast receiver whose onReceive only writes an info log line, so a received broadcast
 * triggers no other action.
 */
package ru.prinoto.stickman.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class PlzReturnReceiver extends BroadcastReceiver {

    private static final String TAG = "PlzReturnReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "not showing notifications");
    }

    private boolean checkNotificationsAreOn(Context ctx) {
        // Notifications count as on unless the noNotif preference is true.
        return !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("noNotif", false);
    }

}
