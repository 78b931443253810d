// Stand-in for android-remote-stacktrace's com.nullwire.trace.ExceptionHandler (published as
// source only, not on Maven Central). It records uncaught exceptions as stack trace files in the
// app's private files folder; "sending" the logs only writes them to the log, nothing goes to a
// server.
package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ExceptionHandler {
	private static final String TAG = "ExceptionHandler";
	private static final String SUFFIX = ".stacktrace";

	private static File sTraceDir;

	/**
	 * Installs the recording handler (once) in front of the current default handler.
	 *
	 * @return true when stack traces from earlier crashes are waiting
	 */
	public static boolean register(Context context) {
		synchronized (ExceptionHandler.class) {
			if (sTraceDir == null) {
				sTraceDir = new File(context.getFilesDir(), "traces");
				sTraceDir.mkdirs();
				final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						saveTrace(ex);
						if (previous != null) {
							previous.uncaughtException(thread, ex);
						}
					}
				});
			}
		}
		return getTraces().length > 0;
	}

	/**
	 * Writes the waiting stack traces to the log and deletes them.
	 */
	public static void offerSendLogs(Context context) {
		for (File f : getTraces()) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(f));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					sb.append(line).append('\n');
				}
				in.close();
				Log.w(TAG, "Stack trace from an earlier crash:\n" + sb);
			} catch (IOException e) {
				Log.w(TAG, "Cannot read " + f, e);
			}
			f.delete();
		}
	}

	public static void deleteLogs() {
		for (File f : getTraces()) {
			f.delete();
		}
	}

	private static void saveTrace(Throwable ex) {
		try {
			File f = new File(sTraceDir, System.currentTimeMillis() + SUFFIX);
			PrintWriter out = new PrintWriter(new FileWriter(f));
			ex.printStackTrace(out);
			out.close();
		} catch (IOException e) {
			Log.w(TAG, "Cannot save stack trace", e);
		}
	}

	private static File[] getTraces() {
		if (sTraceDir == null) {
			return new File[0];
		}
		File[] files = sTraceDir.listFiles();
		if (files == null) {
			return new File[0];
		}
		int n = 0;
		for (File f : files) {
			if (f.getName().endsWith(SUFFIX)) n++;
		}
		File[] traces = new File[n];
		n = 0;
		for (File f : files) {
			if (f.getName().endsWith(SUFFIX)) traces[n++] = f;
		}
		return traces;
	}
}
