package ru.prinoto.stickman.editor2.utils;

/**
 * The editor's constants: the app's own ones plus the app hosting the editor.
 */
public interface Constants extends ru.prinoto.stickman.utils.Constants {

	/**
	 * Apps the editor can run in. RIGID takes drawn pictures as they are, without Stickman's
	 * backgrounds.
	 */
	enum HOST_APP {
		STICKMAN, RIGID
	}

	HOST_APP sHostApp = HOST_APP.STICKMAN;
}
