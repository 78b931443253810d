package ru.prinoto.stickman;

import ru.prinoto.stickman.editor2.skeleton.EditView;

/**
 * Fills and handles a context menu on behalf of the activity that opens it. The API is the one of
 * EditView.IContextMenuCallback: onContextItemSelected(MenuItem) and addMenuItems(ContextMenu).
 */
public interface IContextMenuCallback extends EditView.IContextMenuCallback {
}
