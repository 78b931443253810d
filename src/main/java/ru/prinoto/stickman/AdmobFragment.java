/*
 * Supplies one AdView that every instance of the fragment shares through a static field. It is
 * inflated on the first onCreateView and returned again afterwards, detached from its old parent
 * in onDestroyView, and loaded with a keyword-tagged request by refresh.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdmobFragment extends Fragment {
	
	public static final boolean ON = true;
	
	private static AdView mAd;
	
	public static long mLastLoaded = 0;
	public static final int REFRESH_PERIOD = 60;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mAd == null) { 
			mAd = (AdView) inflater.inflate(R.layout.ad_fragment, null);
		}
		
		return mAd;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A view can have only one parent, so the shared ad is detached here before a later
		// onCreateView hands it to a new container.
		if (mAd != null) {
			ViewGroup parentViewGroup = (ViewGroup) mAd.getParent(); 
		    if (parentViewGroup != null) { 
		    	parentViewGroup.removeAllViews(); 
		    }
		}
	}
	
	public void refresh() {
		// Does nothing until some instance has inflated the ad.
		if (mAd != null) {
			AdRequest.Builder b = new AdRequest.Builder(); 
			b.addKeyword("cartoons");
			b.addKeyword("creative");
			b.addKeyword("draw");
			b.addKeyword("kids");
		    mAd.loadAd(b.build());
		}
	}
	
	
	
}
