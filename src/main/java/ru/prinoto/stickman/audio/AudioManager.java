package ru.prinoto.stickman.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.StickmanApp;

/**
 * Records, plays, saves and loads the sound of the scene being edited (the AudioData given to
 * setData). A voice is recorded from the microphone as 16-bit mono PCM at SAMPLE_RATE and kept as a
 * WAV file; it is saved into a scene archive as "voice.wav". Music is a file of any format the
 * platform plays, saved into the archive as "music" plus its extension. Embedded songs are the assets
 * music/&lt;name&gt;.mp3.
 */
public class AudioManager {

	public static enum MODE {
		NO, VOICE, MUSIC
	}

	private static final String TAG = "stickman.AudioManager";

	private static final int SAMPLE_RATE = 22050;
	private static final int WAV_HEADER_SIZE = 44;

	private static AudioManager sInstance;

	private AudioData mData;

	/** Length of the scene's voice in ms, given by setModeVoice */
	private long mVoiceLength;

	private Thread mRecordThread;
	private Thread mVoicePlayThread;
	private MediaPlayer mMusicPlayer;

	private AudioManager() {
	}

	public static synchronized AudioManager getInstance() {
		if (sInstance == null) {
			sInstance = new AudioManager();
		}
		return sInstance;
	}

	/**
	 * Makes data the sound that is played, recorded and saved.
	 */
	public void setData(AudioData data) {
		mData = data;
	}

	public MODE getMode() {
		return mData == null ? MODE.NO : mData.mMode;
	}

	public boolean hasVoiceRecorded() {
		return getMode() == MODE.VOICE && mData.isValid();
	}

	public boolean hasMusicSelected() {
		return getMode() == MODE.MUSIC && mData.isValid();
	}

	/**
	 * Neither a recorded voice nor music.
	 */
	public boolean hasNothing() {
		return !hasVoiceRecorded() && !hasMusicSelected();
	}

	public void setModeNoAudio(AudioData data) {
		data.mMode = MODE.NO;
		data.mMusicPath = null;
		data.mVoicePath = null;
	}

	public void setModeMusic(String path, AudioData data) {
		data.mMode = MODE.MUSIC;
		data.mMusicPath = path;
	}

	/**
	 * Switches the current data to voice, lengthMs long.
	 * @param newBuffer true drops the voice recorded so far, false keeps it
	 */
	public void setModeVoice(boolean newBuffer, long lengthMs) {
		mData.mMode = MODE.VOICE;
		if (newBuffer) {
			mData.mVoicePath = null;
		}
		mVoiceLength = lengthMs;
	}

	/**
	 * Starts recording the voice, or playing the voice or the music, from timeMs on.
	 */
	public void startAtTime(long timeMs, boolean record) {
		stopAll();
		if (record) {
			if (getMode() == MODE.VOICE) {
				startRecording(timeMs);
			}
		} else if (hasVoiceRecorded()) {
			startVoice(mData.mVoicePath, timeMs);
		} else if (hasMusicSelected()) {
			startMusic(getMusicFullPath(mData), timeMs);
		}
	}

	/**
	 * Stops playing; a recording goes on.
	 */
	public void stopPlaying() {
		if (mVoicePlayThread != null) {
			mVoicePlayThread.interrupt();
			mVoicePlayThread = null;
		}
		if (mMusicPlayer != null) {
			try {
				mMusicPlayer.stop();
			} catch (IllegalStateException e) {
			}
			mMusicPlayer.release();
			mMusicPlayer = null;
		}
	}

	/**
	 * Stops playing and recording. A recording is written to its file before this returns.
	 */
	public void stopAll() {
		stopPlaying();
		if (mRecordThread != null) {
			mRecordThread.interrupt();
			try {
				mRecordThread.join(3000);
			} catch (InterruptedException e) {
			}
			mRecordThread = null;
		}
	}

	private void startRecording(long timeMs) {
		final AudioData data = mData;
		final int start = (int) (timeMs * SAMPLE_RATE / 1000);
		final short[] samples = new short[(int) (mVoiceLength * SAMPLE_RATE / 1000)];
		// the recording goes over the voice recorded before
		if (data.mVoicePath != null) {
			short[] old = readWav(data.mVoicePath);
			if (old != null) {
				System.arraycopy(old, 0, samples, 0, Math.min(old.length, samples.length));
			}
		}

		mRecordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				short[] buffer = new short[Math.max(bufferSize, 1024)];
				AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer.length * 2);
				int pos = start;
				try {
					recorder.startRecording();
					while (!Thread.currentThread().isInterrupted() && pos < samples.length) {
						int read = recorder.read(buffer, 0, Math.min(buffer.length, samples.length - pos));
						if (read > 0) {
							System.arraycopy(buffer, 0, samples, pos, read);
							pos += read;
						} else if (read < 0) {
							break;
						}
					}
					recorder.stop();
				} catch (IllegalStateException e) {
					Log.e(TAG, "cannot record", e);
				} finally {
					recorder.release();
				}

				if (pos > start) {
					File file = new File(StickmanApp.INTERNAL_AUDIO_DIR, "voice_" + System.currentTimeMillis() + ".wav");
					try {
						writeWav(samples, file);
						if (data.mVoicePath != null) {
							new File(data.mVoicePath).delete();
						}
						data.mVoicePath = file.getAbsolutePath();
					} catch (IOException e) {
						Log.e(TAG, "cannot write the voice", e);
					}
				}
			}
		});
		mRecordThread.start();
	}

	private void startVoice(final String path, final long timeMs) {
		mVoicePlayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				short[] samples = readWav(path);
				if (samples == null) {
					return;
				}
				int rate = readWavRate(path);
				int bufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				AudioTrack track = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, rate,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
						Math.max(bufferSize, 2048), AudioTrack.MODE_STREAM);
				int pos = (int) (timeMs * rate / 1000);
				int chunk = Math.max(bufferSize / 2, 1024);
				try {
					track.play();
					while (!Thread.currentThread().isInterrupted() && pos < samples.length) {
						int written = track.write(samples, pos, Math.min(chunk, samples.length - pos));
						if (written <= 0) {
							break;
						}
						pos += written;
					}
					track.stop();
				} catch (IllegalStateException e) {
					Log.e(TAG, "cannot play the voice", e);
				} finally {
					track.release();
				}
			}
		});
		mVoicePlayThread.start();
	}

	private void startMusic(String path, long timeMs) {
		mMusicPlayer = new MediaPlayer();
		try {
			mMusicPlayer.setDataSource(path);
			mMusicPlayer.prepare();
			mMusicPlayer.seekTo((int) timeMs);
			mMusicPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + path, e);
			mMusicPlayer.release();
			mMusicPlayer = null;
		}
	}

	/**
	 * Writes the current voice, as WAV, to the stream (an archive entry).
	 */
	public void writeAudioBuffer(ZipOutputStream zos) throws IOException {
		copy(mData.mVoicePath, zos);
	}

	/**
	 * Writes the music file of data to the stream (an archive entry).
	 */
	public void writeMusic(ZipOutputStream zos, AudioData data) throws IOException {
		copy(getMusicFullPath(data), zos);
	}

	/**
	 * Copies the voice of data to dir/voice.wav.
	 * @return the copy's path, or null when it could not be written
	 */
	public String saveVoice(AudioData data, File dir) {
		File dst = new File(dir, "voice.wav");
		OutputStream os = null;
		try {
			os = new FileOutputStream(dst);
			copy(data.mVoicePath, os);
			return dst.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "cannot save the voice", e);
			return null;
		} finally {
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * Takes the voice from the given entry of a scene archive.
	 */
	public void loadRecordedVoice(String archivePath, String entry, AudioData data) throws IOException {
		File file = new File(StickmanApp.INTERNAL_AUDIO_DIR, "voice_" + System.currentTimeMillis() + ".wav");
		extract(archivePath, entry, file);
		data.mMode = MODE.VOICE;
		data.mVoicePath = file.getAbsolutePath();
	}

	/**
	 * Takes the music from the given entry of a scene archive.
	 */
	public void loadMusicFromArchive(String archivePath, String entry, AudioData data) throws IOException {
		int dot = entry.lastIndexOf('.');
		String ext = dot == -1 ? "" : entry.substring(dot);
		File file = new File(StickmanApp.INTERNAL_AUDIO_DIR, "music_" + System.currentTimeMillis() + ext);
		extract(archivePath, entry, file);
		setModeMusic(file.getAbsolutePath(), data);
	}

	public static String getMusicFullPath(AudioData data) {
		return data.mMusicPath;
	}

	/**
	 * Extension of the music file with its dot, e.g. ".mp3"; empty when the name has none.
	 */
	public static String getMusicFormat(AudioData data) {
		String name = new File(data.mMusicPath).getName();
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot);
	}

	/**
	 * Copies the embedded song (assets music/&lt;name&gt;.mp3) to the music dir once.
	 * @return path of the copy, or "" when the song cannot be provided
	 */
	public static String ensureEmbeddedSong(String name) {
		File file = new File(StickmanApp.MUSIC, name + ".mp3");
		if (!file.exists()) {
			try {
				IOUtils.copyFromAssets(StickmanApp.sInstance.getAssets(), "music/" + name + ".mp3", file.getAbsolutePath());
			} catch (IOException e) {
				Log.e(TAG, "no embedded song " + name, e);
				file.delete();
				return "";
			}
		}
		return file.getAbsolutePath();
	}

	private static void extract(String archivePath, String entry, File dst) throws IOException {
		ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(archivePath, entry);
		OutputStream os = new FileOutputStream(dst);
		try {
			bos.writeTo(os);
		} finally {
			os.close();
		}
	}

	private static void copy(String path, OutputStream os) throws IOException {
		InputStream is = new FileInputStream(path);
		try {
			IOUtils.copy(is, os);
		} finally {
			is.close();
		}
	}

	/**
	 * 16-bit mono PCM WAV.
	 */
	private static void writeWav(short[] samples, File file) throws IOException {
		int dataSize = samples.length * 2;
		byte[] out = new byte[WAV_HEADER_SIZE + dataSize];
		writeAscii(out, 0, "RIFF");
		writeInt(out, 4, 36 + dataSize);
		writeAscii(out, 8, "WAVE");
		writeAscii(out, 12, "fmt ");
		writeInt(out, 16, 16);
		writeShort(out, 20, 1); // PCM
		writeShort(out, 22, 1); // mono
		writeInt(out, 24, SAMPLE_RATE);
		writeInt(out, 28, SAMPLE_RATE * 2);
		writeShort(out, 32, 2);
		writeShort(out, 34, 16);
		writeAscii(out, 36, "data");
		writeInt(out, 40, dataSize);
		for (int i = 0; i < samples.length; i++) {
			writeShort(out, WAV_HEADER_SIZE + i * 2, samples[i]);
		}
		OutputStream os = new FileOutputStream(file);
		try {
			os.write(out);
		} finally {
			os.close();
		}
	}

	/**
	 * Samples of a 16-bit mono WAV written by writeWav; null when it cannot be read.
	 */
	private static short[] readWav(String path) {
		File file = new File(path);
		DataInputStream dis = null;
		try {
			byte[] bytes = new byte[(int) file.length()];
			dis = new DataInputStream(new FileInputStream(file));
			dis.readFully(bytes);
			int dataStart = findData(bytes);
			if (dataStart < 0) {
				return null;
			}
			int count = (bytes.length - dataStart) / 2;
			short[] samples = new short[count];
			for (int i = 0; i < count; i++) {
				int p = dataStart + i * 2;
				samples[i] = (short) ((bytes[p] & 0xff) | (bytes[p + 1] << 8));
			}
			return samples;
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + path, e);
			return null;
		} finally {
			IOUtils.closeQuietly(dis);
		}
	}

	private static int readWavRate(String path) {
		byte[] header = new byte[28];
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(path));
			dis.readFully(header);
			return (header[24] & 0xff) | (header[25] & 0xff) << 8 | (header[26] & 0xff) << 16 | (header[27] & 0xff) << 24;
		} catch (IOException e) {
			return SAMPLE_RATE;
		} finally {
			IOUtils.closeQuietly(dis);
		}
	}

	/**
	 * Offset of the samples: just past the "data" chunk header.
	 */
	private static int findData(byte[] bytes) {
		int pos = 12;
		while (pos + 8 <= bytes.length) {
			String id = new String(bytes, pos, 4);
			int size = (bytes[pos + 4] & 0xff) | (bytes[pos + 5] & 0xff) << 8 | (bytes[pos + 6] & 0xff) << 16 | (bytes[pos + 7] & 0xff) << 24;
			if ("data".equals(id)) {
				return pos + 8;
			}
			pos += 8 + size;
		}
		return -1;
	}

	private static void writeAscii(byte[] out, int pos, String s) {
		for (int i = 0; i < 4; i++) {
			out[pos + i] = (byte) s.charAt(i);
		}
	}

	private static void writeInt(byte[] out, int pos, int v) {
		out[pos] = (byte) v;
		out[pos + 1] = (byte) (v >> 8);
		out[pos + 2] = (byte) (v >> 16);
		out[pos + 3] = (byte) (v >> 24);
	}

	private static void writeShort(byte[] out, int pos, int v) {
		out[pos] = (byte) v;
		out[pos + 1] = (byte) (v >> 8);
	}
}
