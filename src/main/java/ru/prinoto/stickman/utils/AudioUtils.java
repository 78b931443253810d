package ru.prinoto.stickman.utils;

import ru.prinoto.stickman.StickmanApp;

public class AudioUtils {

	/**
	 * Music file extensions looked for inside saved scenes, with the leading dot.
	 */
	public static final String[] SUPPORTED_FORMATS = {".mp3", ".ogg", ".m4a", ".aac", ".wav"};

	/**
	 * The approved voice track of the current scene. Read after the application has set
	 * INTERNAL_AUDIO_DIR.
	 */
	public static final String VOICE_PATH = StickmanApp.INTERNAL_AUDIO_DIR + "/voice.wav";
}
