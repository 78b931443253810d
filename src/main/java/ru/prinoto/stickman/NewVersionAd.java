/*
 * Shows a dialog offering a newer app in the store: a picture, an HTML text that includes the
 * current manifest item count, and OK and do-not-remind buttons. Tapping the picture or OK stores
 * DO_NOT_REMIND, opens the store page and logs the choice. Do-not-remind stores the same key and
 * logs its own event. Showing the dialog also logs an event, and NewLandingScreen2 checks the
 * stored key before calling this again.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.Fonts;

import ru.prinoto.stickman.units.Manifest;

public class NewVersionAd {

    public static final String DO_NOT_REMIND = "new_version_ad.no_remind";

    /**
     * Shows the dialog unconditionally and returns true every time; the DO_NOT_REMIND check is
     * done by the caller.
     */
    public static boolean showIfNeeded(final Context ctx){

                final View.OnClickListener onOk = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any exception, such as no activity being able to handle the store
                        // intent, is printed and swallowed. The key is saved before the launch, so
                        // the offer will not come back even if the launch fails.
                        try {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
                            // Only the key's presence is read elsewhere, so the stored value does
                            // not matter; apply writes asynchronously.
                            preferences.edit().putString(DO_NOT_REMIND, "a").apply();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.lansatro.animation2"));
                            ctx.startActivity(intent);
                            Analytics.event("NEWVERSION","offer","ok");
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                };

                View root = LayoutInflater.from(ctx).inflate(R.layout.new_version_ad, null);
                TextView tw = (TextView)root.findViewById(R.id.new_version_text);
                ImageView iv = (ImageView)root.findViewById(R.id.new_version_pic);
                iv.setOnClickListener(onOk);

                // The string resource is a format pattern with one placeholder, filled with the
                // manifest item count, and the result is then parsed as HTML.
                String html = String.format(ctx.getString(R.string.try_new_version_rich), Manifest.getInstance().getItemsNumber());
                tw.setText(Html.fromHtml(html));
                tw.setTypeface(Fonts.getTypeface(false));
                tw.setTextColor(Color.WHITE);

                AlertDialog.Builder b = new AlertDialog.Builder(ctx);
                b.setView(root);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reuses the picture's click handler, which never reads its View argument,
                        // so passing null works.
                        onOk.onClick(null);
                    }
                });
                b.setNegativeButton(R.string.do_not_remind, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
                        // Writes the same key as the OK path, so either button stops the offer
                        // from being shown again.
                        preferences.edit().putString(DO_NOT_REMIND, "a").apply();
                        Analytics.event("NEWVERSION","offer","dontremind");
                    }
                });
                b.create().show();
                Analytics.event("NEWVERSION","offer","shown");
                return true;
            }
}
