/*
 * Shows conversion progress and, once the result is known, the actions for the finished video. The
 * owning ConvertingActivity calls setInfo to size the bar, setPercent for each tick,
 * showFinishMessage once at the end and setOngoingNotificationVisible when it leaves the
 * foreground. Stop and cancelling the dialog both call back into that activity. On success the
 * video is registered in the MediaStore, and share and play use that Uri.
 */
package ru.prinoto.stickman;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import roboguice.util.Ln;

import ru.prinoto.stickman.units.Scene;

public class ConvertingProgressDialog extends Dialog implements View.OnClickListener {
	private ProgressBar mProgressBar;
	private NotificationManager mNotifMan;
	private TextView mPercentage, mMessage;
	private LinearLayout mShareLay;
	private Button mStop, mPreview, mShare;
	private ImageButton mFb;
	private int mOverallTicks = 100;
	private String mFilename;
	private String mSavedName;
	private Uri mUri;
	private Scene mCurrentScene;
	/**
	 * Scale from frame count to total ticks: frames fill about three quarters of the bar, and the
	 * rest is left for ticks read from the pipe after the frames are done.
	 */
	private static final float MAGIC_KOEFF_WO_AUDIO = 1.35f;
	
	/**
	 * Same id as ConvertingActivity.ONGOING_PROGRESS_ID, which cancels this notification.
	 */
	public static final int ONGOING_PROGRESS_ID = 53;
	private Notification mNotification;

	protected ConvertingProgressDialog(Context context, Scene scene) {
		super(context);
		setContentView(R.layout.converting_progress);
		mProgressBar = (ProgressBar)findViewById(R.id.progress);
		mPercentage = (TextView)findViewById(R.id.progress_percent);
		mStop = (Button)findViewById(R.id.stop_conv);
		mPreview = (Button)findViewById(R.id.converted_preview);
		mShare = (Button)findViewById(R.id.converted_share);
		mMessage = (TextView)findViewById(R.id.message_conv);
		mFb = (ImageButton)findViewById(R.id.converted_fb);
		mShareLay = (LinearLayout)findViewById(R.id.share_lay);
		
		// Cancelling the dialog, for example with Back, stops the conversion and closes the owner
		// activity.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelConverting();
				closeActivity();
			}
		});
		
		mStop.setOnClickListener(this);
		mPreview.setOnClickListener(this);
		mShare.setOnClickListener(this);
		mFb.setOnClickListener(this);
		mMessage.setText(R.string.preparing);
		mNotifMan = (NotificationManager)context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mCurrentScene = scene;
	}

	public synchronized void setInfo(int frNumber, String filename) {
		// Example: 200 frames give (int)(1.35 * 200) = 270 ticks, so the generator alone brings
		// the bar to 74%.
		mOverallTicks = (int)(MAGIC_KOEFF_WO_AUDIO * frNumber);
		
		mProgressBar.setMax(mOverallTicks);	
		mFilename = filename;
	}

	public void setPercent(int ticks) {
		mProgressBar.setProgress(ticks);
		// Integer percent of the estimated total, clamped because ticks can pass that estimate;
		// with 270 total ticks, 135 ticks show 50%.
		int percent = ticks * 100 / mOverallTicks;
		if (percent > 100)
			percent = 100;
		mPercentage.setText(percent + "%");
		mMessage.setText(R.string.gen_frames);
		// The notification is updated only on tick counts divisible by five, and only while one is
		// shown.
		if (mNotification != null && ticks % 5 == 0) {
			String msg = String.format("Done %d%%", percent);
			mNotification.contentView.setTextViewText(R.id.ongoing_text, msg);
			mNotification.contentView.setProgressBar(R.id.ongoing_progress, 100, percent, false);
			mNotifMan.notify(ONGOING_PROGRESS_ID, mNotification);
		}
	}
	
	private void closeActivity() {
		// Needs setOwnerActivity to have been called; ConvertingActivity does this right after
		// construction.
		getOwnerActivity().finish();
	}

	private void cancelConverting() {
		((ConvertingActivity) getOwnerActivity()).stopConverting();
	}

	public void showFinishMessage(boolean result, String name) {
		if (result) {
			mMessage.setText(getContext().getString(R.string.video_saved_as) + " "
					+ StickmanApp.getVideoForName(name));
			mSavedName = StickmanApp.getVideoForName(name);
		} else {
			mMessage.setText(R.string.converting_failed);
		}
		// A failed conversion has no video to preview or share.
		mShareLay.setVisibility(result ? View.VISIBLE : View.GONE);
		mStop.setVisibility(View.GONE);
		mPercentage.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		// The video is registered only on success, so mUri is set exactly when the share buttons
		// are visible.
		if (result) {
			makeUri();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.stop_conv:
			cancelConverting();
			break;
		case R.id.converted_preview:
			play();
			break;
		case R.id.converted_fb:
			postOnFb();
			break;
		case R.id.converted_share:
			share();
			break	;
		default:
				break;
		}
	}
	
	private void postOnFb() {	
		Intent upload = new Intent(getContext(), FbAuthActivity.class);
		upload.putExtra(FbAuthActivity.EXTRA_UPLOAD, mFilename);
		getContext().startActivity(upload);
	}
	
	private void makeUri() {
		ContentValues content = new ContentValues(5);
        
        content.put(MediaStore.Video.Media.TITLE, "Test");;
        // DATE_ADDED is stored in seconds, hence milliseconds divided by 1000.
        content.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        content.put(MediaStore.Video.Media.DISPLAY_NAME, "stickman");
        // DATA points the entry at the saved file path.
        content.put(MediaStore.Video.Media.DATA, mSavedName);
        ContentResolver resolver = getContext().getContentResolver();
        mUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
	}

	private void share() {
		// Asks the media scanner to scan the Uri before offering it to other apps.
		getContext().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mUri));
		Ln.i("Sharing uri: " + mUri);
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.setType("video/mp4");
		share.putExtra(Intent.EXTRA_STREAM, mUri);
		try {
			getContext().startActivity(
					Intent.createChooser(share, "Upload video via:"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getContext(), "cannot share", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void play() {
		Intent i = new Intent(getContext(), VideoPlayer.class);
		i.putExtra("play", mFilename);
		// mUri comes from makeUri, which runs when showFinishMessage reports success, the same
		// moment the preview button is shown.
		i.putExtra("play_uri", mUri.toString());
		getContext().startActivity(i);
	}
	
	public void setOngoingNotificationVisible(boolean isVisible) { 
		Context c = getContext();
		// The notification is built only once; while it exists, setPercent keeps updating it.
		if (isVisible && mNotification == null) {
			Intent notificationIntent = new Intent(c, ConvertingActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent startMain = PendingIntent.getActivity(c, 0,
					notificationIntent, 0);
			
			mNotification = new Notification(
					R.drawable.icon, null, 0);
			// The ongoing flag keeps the notification from being swiped away while work continues.
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotification.contentIntent = startMain;

			RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.ongoing_notification_content);
			views.setImageViewResource(R.id.ongoing_icon, R.drawable.icon);
			views.setTextViewText(R.id.ongoing_title, c.getString(R.string.appname));
			views.setTextViewText(R.id.ongoing_text, getContext().getString(R.string.creating_video));
			views.setProgressBar(R.id.ongoing_progress, 100, 0, false);
			mNotification.contentView = views;
			mNotifMan.notify(ONGOING_PROGRESS_ID, mNotification);
		} else if (!isVisible && mNotification != null) {
			mNotifMan.cancel(ONGOING_PROGRESS_ID);
			mNotification = null;
		}
	}
}
