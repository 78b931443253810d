package ru.prinoto.stickman;

import android.app.Activity;
import android.os.Bundle;

import com.lansatro.commons.utils.Market;

/**
 * Old purchase screen for the scene in extra "scene": hands over to the store's buy screen and
 * closes.
 */
public class Buy extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(Market.startBuyActivity(getIntent().getStringExtra("scene")));
		finish();
	}
}
