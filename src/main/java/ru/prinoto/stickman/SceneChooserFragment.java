/*
 * Lets the user page through new-scene packs in a NewSceneChooser, with previous and next buttons
 * that are shown or hidden to match the current page. Choosing a pack records the time it was
 * first opened in default shared preferences. It then starts MainActivity with the pack name as
 * EXTRA_LOAD_NEW and as the only entry in EXTRA_PACKS. openMatureScene adds an age check through
 * AgeAskingDialog before opening a pack. Activity results are forwarded to that dialog, and the
 * view fields are injected by RoboGuice.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lansatro.commons.utils.Analytics;

import greendroid.widget.PagedView;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.social.AgeAskingDialog;
import ru.prinoto.stickman.widgets.NewSceneChooser;

public class SceneChooserFragment extends RoboFragment implements View.OnClickListener {

    @InjectView(R.id.next_scene)
    private ImageButton mNextScene;
    @InjectView(R.id.prev_scene) private ImageButton mPrevScene;
    @InjectView(R.id.land_new) private NewSceneChooser mNewButton;
    /**
     * The key is this prefix plus the pack name, for example "first_launch_newstickman".
     */
    private static final String FIRST_LAUNCH_PREFIX = "first_launch_";
    /**
     * Null until openMatureScene runs; kept so onActivityResult can forward results to the dialog.
     */
    private AgeAskingDialog mAgeAskingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_lay_new_scene, null);
    }
    
    private void openMatureScene(final String name) {
        // A new dialog is made on every call, even when the age is already accepted, so results
        // always go to the latest one.
        mAgeAskingDialog = new AgeAskingDialog(new AgeAskingDialog.Callback() {
            @Override
            public void onResult(boolean res) {
                if (res) {
                    openCommonScene(name);
                } else {
                    // On refusal nothing opens; the failure is only logged.
                    Log.e("Scene Chooser", "age confirmation failed");
                }
            }
        }, this);
        if (!AgeAskingDialog.ageIsAccepted()) {
            mAgeAskingDialog.show(getActivity().getSupportFragmentManager(), "dialog");
        } else {
            openCommonScene(name);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mAgeAskingDialog != null) {
            mAgeAskingDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void openCommonScene(String name) {
        Analytics.event("choose_pack", "open", name);

        Intent i = new Intent(getActivity(), MainActivity.class);
        i.putExtra(MainActivity.EXTRA_LOAD_NEW, name);
        i.putExtra(MainActivity.EXTRA_PACKS, new String[] { name });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // remember when each pack was opened for the first time
        if (!prefs.contains(FIRST_LAUNCH_PREFIX + name)) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong(FIRST_LAUNCH_PREFIX + name, System.currentTimeMillis());
            ed.commit();
        }

        startActivity(i);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // RoboFragment injects the annotated views in its onViewCreated, so this call must come
        // before any use of the button fields.
        super.onViewCreated(view, savedInstanceState);

        mNewButton.setOnItemClickListener(new NewSceneChooser.OnItemClickListener() {
            @Override
            public void onItemClicked(String name) {
                SceneChooserFragment.this.openCommonScene(name);
            }
        });

        mNewButton.setOnPageChangeListener(new PagedView.OnPagedViewChangeListener() {
            @Override
            public void onStopTracking(PagedView pagedView) {

            }

            @Override
            public void onStartTracking(PagedView pagedView) {

            }

            @Override
            public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
                // The first page hides previous and the last hides next. For example, with 5
                // pages, page 4 hides next. With a single page, page 0 takes the first branch, so
                // next stays visible.
                if (newPage == 0) {
                    mPrevScene.setVisibility(View.GONE);
                    mNextScene.setVisibility(View.VISIBLE);
                } else if (newPage == pagedView.getPageCount() - 1) {
                    mNextScene.setVisibility(View.GONE);
                    mPrevScene.setVisibility(View.VISIBLE);
                } else {
                    mNextScene.setVisibility(View.VISIBLE);
                    mPrevScene.setVisibility(View.VISIBLE);
                }
            }
        });

        // Starts with previous hidden, as for page 0; the page listener is already attached when
        // scrollToPack is called.
        mPrevScene.setVisibility(View.GONE);
        mPrevScene.setOnClickListener(this);
        mNextScene.setOnClickListener(this);
        mNewButton.scrollToPack("newstickman");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prev_scene:
                mNewButton.smoothScrollToPrevious();
                break;
            case R.id.next_scene:
                mNewButton.smoothScrollToNext();
                break;
        }
    }

    public void update() {
        // Refreshes the chooser by calling update on its adapter directly.
        mNewButton.mAdapter.update();
    }
}
