/*
 * Builds a three-tab landing screen: a ViewPager backed by the inner adapter, with a
 * TabPageIndicator bound to it as the tab strip. The adapter creates or recovers the page
 * fragments and keeps the activity's references to them current. The context menu handlers then
 * act on the saved-scene chooser held in mSavedChooser.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lansatro.commons.utils.UIUtils;

import roboguice.activity.RoboFragmentActivity;

import ru.prinoto.stickman.tabs.TabPageIndicator;

public class TabLandingActivity extends RoboFragmentActivity {
	
	/**
	 * Tab titles in page order; the array's length also sets the page count.
	 */
	private static final String[] CONTENT = new String[] { "Create", "Load", "Discover"};

    /**
     * Both references are set by the adapter and stay null until the matching page has been built
     * or restored.
     */
    private SceneChooserFragment mSceneChooser;
    private SavedChooserFragment mSavedChooser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        UIUtils.basicWindowSetup(this);
		setContentView(R.layout.landing_3);
		FragmentPagerAdapter adapter = new GoogleMusicAdapter(getSupportFragmentManager());

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);

        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
	}
	
	class GoogleMusicAdapter extends FragmentPagerAdapter {
        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only position 0 yields the scene chooser; every other position gets a new
            // SavedChooserFragment, which replaces the reference used by the context menu.
            if (position == 0) {
                mSceneChooser = new SceneChooserFragment();
                return mSceneChooser;
            } else {
                mSavedChooser = new SavedChooserFragment();
                return mSavedChooser;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the fragment manager restored skips getItem, so the saved list is taken here.
            Object f = super.instantiateItem(container, position);
            if (f instanceof SavedChooserFragment) {
                mSavedChooser = (SavedChooserFragment) f;
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased when shown, so position 1 displays LOAD.
            return CONTENT[position % CONTENT.length].toUpperCase();
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo contextMenuInfo) {
		// The row view's tag must hold its list position as an Integer. That position becomes the
		// group id of all three items, so the selection handler can tell which row was pressed.
		int pos = (Integer) view.getTag();

        menu.add(pos, 0, 0, getString(R.string.open));
        menu.add(pos, 1, 0, getString(R.string.delete));
        menu.add(pos, 2, 0, getString(R.string.share));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // Item ids 0, 1 and 2 match open, delete and share as added above. With no saved chooser
        // yet the selection is swallowed, since true is returned either way.
        if (mSavedChooser != null) {
            String name = mSavedChooser.getNameByPosition(item.getGroupId());
            if (item.getItemId() == 0) {
                mSavedChooser.openSceneByName(name);
            } else if (item.getItemId() == 1) {
                mSavedChooser.deleteScene(name);
            } else if (item.getItemId() == 2){
                mSavedChooser.share(name);
            }
        }
        return true;
	}
}
