package ru.prinoto.stickman.vp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;

/**
 * Queues video encoding jobs (START_ACTION, with the extras FramesGeneratorService puts in:
 * commands, pending, fullpath, appname, progress_message, finish_message, notif_id, no_queue ...)
 * and hands each one to a free ProcessingService, ProcessingService1 or ProcessingService2. Those
 * run in their own processes (:remote1..3) and report back with FINISHED_ACTION when their job
 * is over, which frees the slot for the next job.
 */
public class ProcessingControlService extends Service {
	private static final String TAG = "ProcessingControlService";

	public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";
	static final String FINISHED_ACTION = "ru.prinoto.stickman.vp.FINISHED_ACTION";
	static final String EXTRA_SLOT = "slot";

	private static final Class<?>[] PROCESSORS = new Class<?>[] {
			ProcessingService.class, ProcessingService1.class, ProcessingService2.class
	};

	private final boolean[] mBusy = new boolean[PROCESSORS.length];
	private final LinkedList<Bundle> mQueue = new LinkedList<Bundle>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (START_ACTION.equals(intent.getAction()) && intent.getExtras() != null) {
				Bundle job = intent.getExtras();
				// A no_queue job does not wait behind the jobs already queued.
				if (job.getBoolean("no_queue", false)) {
					mQueue.addFirst(job);
				} else {
					mQueue.addLast(job);
				}
				Log.d(TAG, "Queued " + job.getString("name"));
			} else if (FINISHED_ACTION.equals(intent.getAction())) {
				int slot = intent.getIntExtra(EXTRA_SLOT, -1);
				if (slot >= 0 && slot < mBusy.length) {
					mBusy[slot] = false;
				}
			}
		}

		dispatch();

		if (mQueue.isEmpty() && !anyBusy()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Gives queued jobs, oldest first, to the free processing services.
	 */
	private void dispatch() {
		for (int slot = 0; slot < PROCESSORS.length && !mQueue.isEmpty(); slot++) {
			if (!mBusy[slot]) {
				Bundle job = mQueue.removeFirst();
				Intent i = new Intent(this, PROCESSORS[slot]);
				i.setAction(START_ACTION);
				i.putExtras(job);
				i.putExtra(EXTRA_SLOT, slot);
				mBusy[slot] = true;
				startService(i);
				Log.d(TAG, "Job " + job.getString("name") + " goes to " + PROCESSORS[slot].getSimpleName());
			}
		}
	}

	private boolean anyBusy() {
		for (boolean busy : mBusy) {
			if (busy) return true;
		}
		return false;
	}
}
