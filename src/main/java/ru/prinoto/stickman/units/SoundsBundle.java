/*
 * Holds at most one Voice; setVoice replaces any earlier one and removeVoice leaves getVoice
 * returning null.
 */
package ru.prinoto.stickman.units;

public class SoundsBundle {
	
	private Voice mVoice;

	public void setVoice(int origSpeed) {
		mVoice = new Voice(origSpeed);
	}
	
	public Voice getVoice() {
		return mVoice;
	}
	
	public void removeVoice() {
		mVoice = null;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
}
