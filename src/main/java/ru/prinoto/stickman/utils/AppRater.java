/*
 * Counts app launches in its own preferences file and shows a rating dialog every third launch
 * until the user rates or declines. offer is the per-launch entry point: it updates the counter
 * and may open the dialog. isGoingToShow makes the same prediction without writing anything. A
 * rating or the don't-ask button sets a flag that makes both methods return false from then on.
 */
package ru.prinoto.stickman.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import com.lansatro.commons.utils.Analytics;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.StickmanApp;

public class AppRater {
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    private final static String PREF_NAME = "apprater";
    private final static String DONT_ASK = "dontask";
    private final static String LAUNCH_COUNT = "launch_count";
    private final static String FIRST_LAUNCH = "date_firstlaunch";

    public static boolean offer(final Context context) {
        boolean res = false;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Once the flag is set the counter stops changing too, because this return comes before
        // the increment.
        if (prefs.getBoolean(DONT_ASK, false)) {
            return false;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Increment launch counter
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        editor.putLong(LAUNCH_COUNT, launchCount);
        editor.commit();

        // Get date of first launch
        Long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
        // The first call stores the current time instead of prompting. Later calls prompt when the
        // counter is a multiple of 3, so launches 3, 6 and 9 show the dialog. The stored time is
        // not read anywhere else in this class.
        if (firstLaunch == 0) {
            editor.putLong(FIRST_LAUNCH, System.currentTimeMillis());
            editor.commit();
        } else {
            // Prompt on every LAUNCHES_UNTIL_PROMPT-th launch
            if (launchCount != 0 && launchCount % LAUNCHES_UNTIL_PROMPT == 0) {
                showRateDialog(context, editor);
                res = true;
            }
        }
        return res;
    }

    /**
     * Runs the same check as offer without incrementing, so it answers for the launch that offer
     * will count next; for a stored count of 2 it returns true. It skips the first-launch branch.
     */
    public static boolean isGoingToShow() {
        SharedPreferences prefs = StickmanApp.sInstance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_ASK, false)) {
            return false;
        }
        // Launch counter as it will be after the next increment
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;

        // Prompt on every LAUNCHES_UNTIL_PROMPT-th launch
        if (launchCount != 0 && launchCount % LAUNCHES_UNTIL_PROMPT == 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the dialog from the apprater layout. Choosing any rating or pressing the don't-ask
     * button sets the flag and dismisses the dialog, so it closes after one choice.
     */
    public static void showRateDialog(final Context context,
            final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.apprater);
        dialog.setTitle(context.getString(R.string.plzfeedback));

        RatingBar bar = (RatingBar)dialog.findViewById(R.id.ratingBar);
        bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                    boolean fromUser) {

                // Treats 4 stars and up as good and opens the store page, when an app can open
                // it. Lower ratings open an email chooser instead.
                if (rating >= 3.9f) {
                    Intent i = new Intent();
                    i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                    i.setAction(Intent.ACTION_VIEW);
                    try {
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no store app on this device
                    }
                    Analytics.event("ui", "app_rater", "good");
                } else {
                    Intent emailIntent = new Intent(
                            Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", "feedback@mail.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.appname));

                    context.startActivity(
                            Intent.createChooser(emailIntent, context.getString(R.string.whattodo)));
                    Analytics.event("ui", "app_rater", "bad");
                }
                dontAsk(context);// Then we never show the dialog again.
                dialog.dismiss();
            }

        });

        Button dontAsk = (Button)dialog.findViewById(R.id.dontask);

        dontAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dontAsk(context);
                Analytics.event("ui", "app_rater", "dont_ask");
                dialog.dismiss();
            }
        });
        // Touching outside does not close the dialog. The back key still can, and then no flag is
        // set, so the dialog is offered again on a later third launch.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Writes the flag into the same apprater preferences file that offer and isGoingToShow read,
     * committing synchronously.
     */
    private static void dontAsk(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(DONT_ASK, true);
        editor.commit();
    }

}
