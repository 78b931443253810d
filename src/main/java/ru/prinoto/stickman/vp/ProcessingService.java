package ru.prinoto.stickman.vp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.vp.encoder.Encoder;

/**
 * Runs one encoding job given by ProcessingControlService: the encoder command lines ("commands")
 * run one after the other on a worker thread while an ongoing notification (notif_id, appname,
 * progress_message) is shown. When all succeed and the output ("fullpath") exists, the finish
 * notification (finish_message) replaces it and the job's PendingIntent ("pending") is sent;
 * otherwise a failure notification is shown. STOP_ACTION kills a running encoder.
 * ProcessingService1 and ProcessingService2 are the same service in other processes.
 */
public class ProcessingService extends Service {
	private static final String TAG = "ProcessingService";

	public static final String STOP_ACTION = "ru.prinoto.stickman.vp.STOP_ACTION";

	private Handler mHandler;
	private Encoder mEncoder;
	private int mSlot = -1;
	private int mLastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLastStartId = startId;
		if (intent != null && ProcessingControlService.START_ACTION.equals(intent.getAction())) {
			startJob(intent);
		} else if (intent != null && STOP_ACTION.equals(intent.getAction())) {
			stopJob();
		}
		return START_NOT_STICKY;
	}

	private void startJob(Intent job) {
		mSlot = job.getIntExtra(ProcessingControlService.EXTRA_SLOT, -1);
		final String[] commands = job.getStringArrayExtra("commands");
		final String fullpath = job.getStringExtra("fullpath");
		final String appName = job.getStringExtra("appname");
		final String finishMessage = job.getStringExtra("finish_message");
		final int notifId = job.getIntExtra("notif_id", 1);
		final PendingIntent pending = job.getParcelableExtra("pending");

		startForeground(notifId, buildNotification(appName, job.getStringExtra("progress_message"), true));

		final Encoder encoder = new Encoder();
		mEncoder = encoder;
		new Thread("encoder") {
			@Override
			public void run() {
				boolean ok = commands != null;
				if (ok) {
					for (String command : commands) {
						Log.d(TAG, "Encoding: " + command);
						if (!encoder.run(command)) {
							ok = false;
							break;
						}
					}
				}
				if (fullpath != null && !new File(fullpath).exists()) {
					ok = false;
				}
				final boolean success = ok;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onJobFinished(encoder, success, appName, finishMessage, notifId, pending);
					}
				});
			}
		}.start();
	}

	private void onJobFinished(Encoder encoder, boolean success, String appName, String finishMessage,
			int notifId, PendingIntent pending) {
		// A job stopped with STOP_ACTION has been wound up already.
		if (mEncoder != encoder) {
			return;
		}
		mEncoder = null;
		stopForeground(true);

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (success) {
			nm.notify(notifId, buildNotification(appName, finishMessage, false));
			if (pending != null) {
				try {
					pending.send();
				} catch (PendingIntent.CanceledException e) {
					Log.e(TAG, "The finish intent was cancelled", e);
				}
			}
		} else {
			nm.notify(notifId, buildNotification(appName, getString(R.string.converting_failed), false));
		}

		reportFinished();
		// Stops only when no newer job or stop request has arrived meanwhile.
		stopSelf(mLastStartId);
	}

	/**
	 * Kills the running encoder, if any, and frees this service's slot.
	 */
	private void stopJob() {
		if (mEncoder != null) {
			Log.d(TAG, "Stopping the encoder");
			mEncoder.stop();
			mEncoder = null;
			stopForeground(true);
			reportFinished();
		}
		stopSelf(mLastStartId);
	}

	private void reportFinished() {
		if (mSlot >= 0) {
			Intent i = new Intent(this, ProcessingControlService.class);
			i.setAction(ProcessingControlService.FINISHED_ACTION);
			i.putExtra(ProcessingControlService.EXTRA_SLOT, mSlot);
			startService(i);
			mSlot = -1;
		}
	}

	private Notification buildNotification(String title, String text, boolean ongoing) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon_gray_small)
				.setContentTitle(title)
				.setContentText(text)
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing);
		if (ongoing) {
			builder.setProgress(0, 0, true);
		}
		return builder.build();
	}
}
