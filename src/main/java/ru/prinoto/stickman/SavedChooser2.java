/*
 * Hosts a SavedChooserFragment in an empty frame and handles the context menu for its rows. The
 * fragment tags a long-pressed row with its position. That position becomes the menu group id, so
 * the selected item maps back to a file name, which is then opened or deleted through the
 * fragment.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

public class SavedChooser2 extends FragmentActivity {

  private SavedChooserFragment mFrag;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.empty_frame);

    // On re-creation the fragment manager restores the fragment itself.
    mFrag = (SavedChooserFragment) getSupportFragmentManager().findFragmentById(R.id.empty_frame);
    if (mFrag == null) {
      mFrag = new SavedChooserFragment();
      getSupportFragmentManager().beginTransaction()
          .add(R.id.empty_frame, mFrag)
          .commit();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    // The tag is the adapter position, which the fragment's long-click listener sets before it
    // opens this menu.
    int pos = (Integer) view.getTag();
    // Item ids 0 and 1 match SavedChooserFragment.OPEN and DELETE, the values compared in
    // onContextItemSelected.
    menu.add(pos, 0, 0, getString(R.string.open));
    menu.add(pos, 1, 0, getString(R.string.delete));
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The group id carries the row position; the name comes back with its ".ats" extension, which
    // is the form deleteScene expects.
    String name = mFrag.getNameByPosition(item.getGroupId());
    if (item.getItemId() == SavedChooserFragment.OPEN) {
      mFrag.openSceneByName(name);
    } else if (item.getItemId() == SavedChooserFragment.DELETE) {
      mFrag.deleteScene(name);
    }

    // Returns true for every item, so the selection counts as handled here.
    return true;
  }

}
