package ru.prinoto.stickman.editor2.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands of the current drawing, in the order they were committed. The screen that owns the
 * drawing puts a new instance into sInstance.
 */
public class CommandManagerImplementation {

	public static CommandManagerImplementation sInstance;

	private List<BezierCommand> mCommands = new ArrayList<BezierCommand>();

	public void commitCommand(BezierCommand command) {
		mCommands.add(command);
	}

	public void clear() {
		mCommands.clear();
	}

	public List<BezierCommand> getCommands() {
		return mCommands;
	}
}
