// Stand-in for the native ffmpeg-like encoder that the video processing services loaded (the
// native binary is not available here). It runs Debian's /usr/bin/ffmpeg with the arguments of
// one command line and tells whether it succeeded.
package ru.prinoto.stickman.vp.encoder;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Encoder {
	private static final String TAG = "Encoder";
	public static final String FFMPEG = "/usr/bin/ffmpeg";

	private Process mProcess;
	private boolean mStopped;

	/**
	 * Runs ffmpeg with the command line's arguments (separated by spaces) and waits for it.
	 *
	 * @return true when ffmpeg ended with exit code 0 and was not stopped
	 */
	public boolean run(String commandLine) {
		List<String> args = new ArrayList<String>();
		args.add(FFMPEG);
		for (String arg : commandLine.trim().split("\\s+")) {
			if (arg.length() > 0) {
				args.add(arg);
			}
		}
		ProcessBuilder pb = new ProcessBuilder(args);
		pb.redirectErrorStream(true);
		// ffmpeg reads keys from its input; it gets none.
		pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));

		Process process;
		try {
			synchronized (this) {
				if (mStopped) {
					return false;
				}
				process = pb.start();
				mProcess = process;
			}
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			String last = null;
			while ((line = out.readLine()) != null) {
				last = line;
			}
			out.close();
			int code = process.waitFor();
			if (code != 0) {
				Log.e(TAG, "ffmpeg exited with " + code + ": " + last);
			}
			synchronized (this) {
				return code == 0 && !mStopped;
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot run " + FFMPEG, e);
			return false;
		} catch (InterruptedException e) {
			stop();
			return false;
		}
	}

	/**
	 * Ends the running ffmpeg, if any; later run() calls fail at once.
	 */
	public synchronized void stop() {
		mStopped = true;
		if (mProcess != null) {
			mProcess.destroy();
		}
	}
}
