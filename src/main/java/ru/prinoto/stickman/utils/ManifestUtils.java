/*
 * Grants items as rewards and shows them. Rewarded full names persist as a JSON string array under
 * one default-preferences key. rewardWithItem appends to that array and asks the Manifest
 * singleton to prepare everything again, while getRewardItems reads it back. checkRandomRewards
 * picks up to three locked items of a pack with lookForRewardItems, rewards each one, and shows
 * their thumbnails in a dialog.
 */
package ru.prinoto.stickman.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.ScrProps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;

public class ManifestUtils {
	
	private static final String TAG = "ManifestUtils";
	private static final String PREF_REWARD_ITEMS = "reward_items";
	
	/**
	 * Initialized when the class loads, so StickmanApp.sInstance must be set before first use.
	 */
	private static final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
	
	public static void rewardWithItem(String fullname) {
		ArrayList<String> items = getRewardItems();
		// A name already present is skipped, so rewarding it twice writes nothing and skips the
		// refresh.
		if (items.indexOf(fullname) == -1) {
			items.add(fullname);
			String[] arr = new String[items.size()];
			String string = StickmanApp.sGson.toJson(items.toArray(arr), String[].class);
			sPrefs.edit().putString(PREF_REWARD_ITEMS, string)
				.commit();
			Log.d(TAG, string);
			Manifest.getInstance().prepareAll();
		}
	}
	
	public static ArrayList<String> getRewardItems() {
		ArrayList<String> list = new ArrayList<String>();
		String items = sPrefs.getString(PREF_REWARD_ITEMS, "");
		// An absent key gives the empty default and so an empty list.
		if (!TextUtils.isEmpty(items)) {
			String[] array = StickmanApp.sGson.fromJson(items, String[].class);
			Collections.addAll(list, array);
		}
		return list;
	}
	
	public static List<Manifest.Item> checkRandomRewards(Context ctx, String packName) {
		List<Manifest.Item> itemsToReward = lookForRewardItems(packName, 3);
		// With no candidates, nothing is rewarded and no dialog appears; the empty list is still
		// returned.
		if (!itemsToReward.isEmpty()) {
			for (Manifest.Item item : itemsToReward) {
				ManifestUtils.rewardWithItem(item.makeFullName());
			}
			
			ManifestUtils.showUnlockedItemsMessage(ctx, itemsToReward);
		}
		return itemsToReward;
	}
	
    public static List<Manifest.Item> lookForRewardItems(String packName, int num) {
        Manifest manifest = Manifest.getInstance();
        Manifest.Pack pack = manifest.getPack(packName);
        if (pack == null) {
        	return Collections.emptyList();
        }
        LinkedList<Manifest.Item> toUnlock = new LinkedList<Manifest.Item>();
        
        List<Manifest.Item> lockedItemsOfThePack = pack.getLockedItems();

        // With 2 locked items and num 3, both are taken. With 5 locked items, the loop shuffles
        // and takes the head until 3 distinct items are collected, so a draw can hit an item
        // already chosen and be repeated. An unknown pack gives an empty list.
        if (lockedItemsOfThePack.size() <= num) {
            for (Manifest.Item it : lockedItemsOfThePack) {
                toUnlock.add(it);
            }
        } else {
            while (toUnlock.size() != num) {
                // Shuffles the list returned by getLockedItems in place.
                Collections.shuffle(lockedItemsOfThePack);
                Manifest.Item rnd = lockedItemsOfThePack.get(0);
                if (!toUnlock.contains(rnd)) {
                    toUnlock.add(rnd);
                }
            }
        }
        return toUnlock;
    }
    
    
    public static void showUnlockedItemsMessage(Context ctx, List<Manifest.Item> items) {
    	View root = LayoutInflater.from(ctx).inflate(R.layout.unlocked_items_reward, null);
    	
    	TextView tw = (TextView) root.findViewById(R.id.unlocked_items_text);
    	tw.setTypeface(Fonts.getTypeface(true));
    	
    	LinearLayout cont = (LinearLayout) root.findViewById(R.id.unlocked_items_cont);
    	
    	for (Manifest.Item it : items) {
    		ImageView imgView = new ImageView(ctx);
    		imgView.setBackgroundColor(Color.WHITE);
            // The same params are set on the view and passed to addView, giving each thumbnail a
            // scaled 10-unit right margin.
            ViewGroup.MarginLayoutParams pars = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pars.setMargins(0, 0, ScrProps.scale(10), 0);
       		imgView.setLayoutParams(pars);

    		// Each thumbnail is at least item_thumb_size in both width and height and is stretched
    		// to fit by FIT_XY.
    		int size = (int)ctx.getResources().getDimension(R.dimen.item_thumb_size);
    		imgView.setMinimumWidth(size);
    		imgView.setMinimumHeight(size);
       		imgView.setScaleType(ImageView.ScaleType.FIT_XY);
    		
    		Bitmap thumb = Manifest.getInstance().getThumb(it);
    		imgView.setImageBitmap(thumb);
    		cont.addView(imgView, pars);	
    	}
    	
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setView(root);
		// The empty listener still gives the dialog an OK button; AlertDialog dismisses itself on
		// the click.
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		b.create().show();
    }

}
