package ru.prinoto.stickman.units;

import java.util.LinkedList;

/**
 * Undo history of a scene: snapshots of frames taken before they were changed, and frames that
 * were deleted with their former positions. undo() takes back the latest step.
 */
public class UndoManager {

	private static final int MAX_STEPS = 30;

	public static interface Callback {
		/** A deleted frame was put back */
		void onFrameAdded();
		/** The last step was taken back, nothing is left to undo */
		void onClean();
	}

	private static class Step {
		/** Frame to restore, or the deleted frame to put back */
		Frame mFrame;
		/** State of mFrame before the change; null for a deleted frame */
		Frame mSnapshot;
		/** Former position of a deleted frame */
		int mIndex;
	}

	private final Scene mScene;
	private final LinkedList<Step> mSteps = new LinkedList<Step>();
	private Callback mCallback;

	public UndoManager(Scene scene) {
		mScene = scene;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public boolean isUndoAvailable() {
		return !mSteps.isEmpty();
	}

	/**
	 * Remembers the frame's current state, to be restored by undo().
	 */
	public void addUndoFrame(Frame frame) {
		Step step = new Step();
		step.mFrame = frame;
		try {
			step.mSnapshot = (Frame) frame.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		push(step);
	}

	/**
	 * Remembers a frame that is being deleted from the given position.
	 */
	public void addUndoDeleteFrame(Frame frame, int index) {
		Step step = new Step();
		step.mFrame = frame;
		step.mIndex = index;
		push(step);
	}

	private void push(Step step) {
		mSteps.addLast(step);
		if (mSteps.size() > MAX_STEPS) {
			mSteps.removeFirst();
		}
	}

	/**
	 * Takes back the latest step and shows the frame it concerns.
	 */
	public void undo() {
		if (mSteps.isEmpty()) {
			return;
		}
		Step step = mSteps.removeLast();
		if (step.mSnapshot == null) {
			mScene.insertFrame(step.mFrame, step.mIndex);
			if (mScene.getFrames().contains(step.mFrame)) {
				mScene.setCurrentFrame(step.mFrame);
			}
			if (mCallback != null) {
				mCallback.onFrameAdded();
			}
		} else if (mScene.getFrames().contains(step.mFrame)) {
			step.mFrame.readUndoStateFrom(step.mSnapshot);
			mScene.setCurrentFrame(step.mFrame);
		}
		if (mSteps.isEmpty() && mCallback != null) {
			mCallback.onClean();
		}
	}
}
