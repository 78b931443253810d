package ru.prinoto.stickman.editor2.tools;

/**
 * Holds the tool the drawing surface currently works with.
 */
public class ToolsManager {

	public enum TOOL {
		BEZIER
	}

	private static BezierTool sCurrentTool;

	/**
	 * Makes a fresh tool of the given kind current. It edits no command until startEditCommand.
	 */
	public static void setTool(TOOL tool) {
		switch (tool) {
		case BEZIER:
			sCurrentTool = new BezierTool();
			break;
		}
	}

	public static BezierTool getCurrentTool() {
		return sCurrentTool;
	}
}
