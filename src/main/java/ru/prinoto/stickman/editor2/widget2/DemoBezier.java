package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lansatro.fingerpaint.R;

/**
 * Tutorial for the outline cut: plays the demo pictures in a loop next to the explaining text.
 * The screen that shows it listens to mOkay, the "got it" button.
 */
public class DemoBezier extends FrameLayout {

	private static final int FRAME_MS = 700;

	public View mOkay;

	private AnimationDrawable mDemo = new AnimationDrawable();

	public DemoBezier(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.demo_bezier, this);
		mOkay = findViewById(R.id.got_it);

		int[] frames = new int[] {R.drawable.demo_bez1, R.drawable.demo_bez2, R.drawable.demo_bez3,
				R.drawable.demo_bez4, R.drawable.demo_bez5, R.drawable.demo_bez6, R.drawable.demo_bez7,
				R.drawable.demo_bez8};
		for (int frame : frames) {
			mDemo.addFrame(getResources().getDrawable(frame), FRAME_MS);
		}
		mDemo.setOneShot(false);
		((ImageView) findViewById(R.id.demo_show)).setImageDrawable(mDemo);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// plays only while it can be seen; the first call may come from the View constructor,
		// before mDemo exists
		if (mDemo == null) {
			return;
		}
		if (isShown()) {
			mDemo.start();
		} else {
			mDemo.stop();
		}
	}
}
