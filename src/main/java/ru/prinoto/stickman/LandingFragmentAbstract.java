/*
 * Base class for landing-screen fragments: it wires the load, editor and settings buttons to open
 * SavedChooser, Adminka and Settings, and lowers the controls block according to the header image.
 * Subclasses supply a layout that contains the injected ids.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lansatro.commons.utils.Analytics;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.widgets.NewSceneChooser;

public abstract class LandingFragmentAbstract extends RoboFragment implements View.OnClickListener  {

	protected View mRoot;

	@InjectView(R.id.land_new) protected NewSceneChooser mChooser;
	@InjectView(R.id.home_editor) protected Button mEditor;
	@InjectView(R.id.home_load) protected Button mLoad;
	@InjectView(R.id.home_settings) protected Button mSettings;


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The super call must come first, because RoboGuice fills the @InjectView fields there,
		// before they are used below.
		super.onViewCreated(view, savedInstanceState);
		mLoad.setOnClickListener(this);
		mSettings.setOnClickListener(this);
		mEditor.setOnClickListener(this);

		mRoot = view;

		// push the controls down by a quarter of the header height
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.header_head);
		View controls = mRoot.findViewById(R.id.landing_controls);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controls.getLayoutParams();
		// The bitmap is decoded only to read its height; for example, a 200 px header gives a 50
		// px top margin, plus a fixed 10 px right margin.
		params.setMargins(0, bm.getHeight()/4, 10, 0);

	}



	@Override
	public void onClick(View v) {
		// One Intent serves all three buttons; an unmatched id starts nothing, and only the load
		// button logs an analytics event.
		Intent i = new Intent();
		switch (v.getId()) {
			case R.id.home_load:
				Analytics.event("ui2", "home_load", "");
				i.setClass(getActivity(), SavedChooser.class);
				startActivity(i);
				break;

			case R.id.home_editor:
				i.setClass(getActivity(), Adminka.class);
				startActivity(i);
				break;

			case R.id.home_settings:
				i.setClass(getActivity(), Settings.class);
				startActivity(i);
				break;
		}
	}

}
