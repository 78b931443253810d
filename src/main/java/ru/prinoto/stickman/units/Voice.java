/*
 * Keeps the speed a voice was recorded at and derives an audio rate for a scene from it.
 */
package ru.prinoto.stickman.units;

import com.google.inject.internal.Preconditions;

public class Voice {

	private int mRecordedIn;
	
	/** You shouldn't need to construct Voice yourself */
	Voice(int origSpeed) {
		mRecordedIn = origSpeed;
	}

	public int getOrigSpeed() {
		// Throws IllegalStateException when the recorded speed is 0.
		Preconditions.checkState(mRecordedIn != 0);
		return mRecordedIn;
	}
	
	public int calcAudioRate(Scene scene) {
		// Integer math: speed 2 with 3 interframes gives 2 * 11025 / 4 = 5512.
		return mRecordedIn * 11025 / (scene.mInterframesNum + 1);
	}

}
