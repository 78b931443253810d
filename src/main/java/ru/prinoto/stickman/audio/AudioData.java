package ru.prinoto.stickman.audio;

import java.io.File;

/**
 * The sound of a scene: nothing, a recorded voice or a music file. The voice is kept as a WAV file,
 * the music as a file of its own format; AudioManager records, plays, saves and loads them.
 */
public class AudioData {

	public AudioManager.MODE mMode = AudioManager.MODE.NO;

	/** Full path of the music file, for MUSIC mode */
	public String mMusicPath;

	/** Full path of the recorded voice (WAV), for VOICE mode; null until something is recorded */
	String mVoicePath;

	/**
	 * Whether the file the mode needs is there.
	 */
	public boolean isValid() {
		switch (mMode) {
		case VOICE:
			return mVoicePath != null && new File(mVoicePath).exists();
		case MUSIC:
			return mMusicPath != null && new File(mMusicPath).exists();
		default:
			return true;
		}
	}
}
