package ru.prinoto.stickman;

import android.os.Bundle;
import android.widget.FrameLayout;

import roboguice.activity.RoboFragmentActivity;

import ru.prinoto.stickman.units.UPoint;

/**
 * Phone host of ItemChooserFragment2. Extras "x" and "y" give the insertion point in scene
 * coordinates. The fragment adds the picked item to the current scene itself and then finishes
 * this activity.
 */
public class ItemChooser extends RoboFragmentActivity {

	private static final String TAG_ITEMS = "items";

	private ItemChooserFragment2 mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout cont = new FrameLayout(this);
		cont.setId(R.id.fragment_cont);
		setContentView(cont);

		mFragment = (ItemChooserFragment2) getSupportFragmentManager().findFragmentByTag(TAG_ITEMS);
		if (mFragment == null) {
			mFragment = new ItemChooserFragment2();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_cont, mFragment, TAG_ITEMS)
				.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fragment's view exists only from here on, and init needs it.
		int x = getIntent().getIntExtra("x", 0);
		int y = getIntent().getIntExtra("y", 0);
		mFragment.init(new UPoint(x, y));
	}
}
