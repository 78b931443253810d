/*
 * Shows a promotional dialog that plays a bundled raw video on repeat, shows an HTML-formatted
 * string resource and offers a button. All views are looked up from the root kept by onCreateView
 * once onViewCreated runs. The button logs an analytics event and then calls EnvUtils.installRigid
 * with the host activity.
 */
package ru.prinoto.stickman;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;

public class RigidAd extends DialogFragment {

  private View mRoot;
  private TextView mText;
  private ImageButton mDownload;
  private VideoView mVideo;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with no parent, so no container layout params apply; the root is kept so
    // onViewCreated can find the child views.
    mRoot = inflater.inflate(R.layout.rigid_ad, null);
    return mRoot;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Works here because the dialog sets its content view only after onViewCreated, and a window
    // feature must be requested before that happens.
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

    mText = (TextView) mRoot.findViewById(R.id.rigid_text);
    mDownload = (ImageButton) mRoot.findViewById(R.id.rigid_dl);
    mVideo = (VideoView) mRoot.findViewById(R.id.rigid_vid);

    // The android.resource scheme takes the package name and a resource id.
    String vpath = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.rigid_video;
    mVideo.setVideoURI(Uri.parse(vpath));
    mVideo.start();

    // loop the promo video
    mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mediaPlayer) {
        // Calling start() after completion plays the clip again from the beginning.
        mVideo.start();
      }
    });

    // fromHtml turns any markup in the string resource into styled text.
    mText.setText(Html.fromHtml(getString(R.string.ad_rigid)));
    mDownload.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The event is logged before the install hand-off, so it is recorded even if that call
        // fails.
        Analytics.event("ads", "rigid_ad_market", "");
        EnvUtils.installRigid(getActivity());
      }
    });
  }
}
