/*
 * Dialog fragment advertising another app: it shows an HTML-formatted text from resources, and its
 * download button logs an analytics event and passes the host activity to
 * EnvUtils.installPodzalivka.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;

public class PodzalivkaAd extends DialogFragment {
	
	private TextView mText;
	private ImageButton mDownload;
	private ImageView mScr;
	private View mRoot;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so layout parameters declared on the layout root are not
		// applied.
		mRoot = inflater.inflate(R.layout.podzalivka_ad, null);
		return mRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// DialogFragment sets the dialog's content only after onViewCreated, and a window feature
		// has to be requested before the content is set.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mText = (TextView) mRoot.findViewById(R.id.podzalivka_text);
		mDownload = (ImageButton)mRoot.findViewById(R.id.podzalivka_dl);
		mScr = (ImageView)mRoot.findViewById(R.id.podzalivka_scr);
		mText.setText(Html.fromHtml(getString(R.string.ad_podzalivka)));
		
		mDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Analytics.event("ads","podzalivka_ad_market","");
				// getActivity() is the host activity while the fragment is attached, which is the
				// case while its button can be tapped.
				EnvUtils.installPodzalivka(getActivity());
			}
		});
	}
	
}
