/*
 * Lists saved scenes through a ScenesAdapter and opens the one tapped in MainActivity, passing its
 * archive path as EXTRA_LOAD_PATH. A long press shows a context menu with open, delete and share.
 * Adapter items are strings: one starting with "/" is used as a full path, and anything else is
 * treated as an archive file name. The adapter is handed over through
 * onRetainNonConfigurationInstance, so a recreated activity reuses it instead of building a new
 * one. Share copies the archive into the temp images directory and sends that copy with an
 * ACTION_SEND chooser.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.UIUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import roboguice.activity.RoboListActivity;

public class SavedChooser extends RoboListActivity {
    
    /**
     * Menu item ids; onCreateContextMenu adds entries for OPEN, DELETE and SHARE, and
     * onContextItemSelected switches on these same values.
     */
    private final static int OPEN = 0;
    private final static int DELETE = 1;
    private final static int PREVIEW = 4;
    private final static int SHARE = 3;
    
    /**
     * Positions must stay stable: a deleted entry is blanked to "" rather than removed, so later
     * rows keep their index.
     */
    protected ScenesAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.basicWindowSetup(this);
        setContentView(R.layout.saved_chooser);
        
        // Non-null only when the activity is recreated after a configuration change; it is then
        // the adapter returned by onRetainNonConfigurationInstance.
        Object data = getLastNonConfigurationInstance();
        if(data == null) {
            mAdapter = new ScenesAdapter(this);
        }
        else {
            mAdapter = (ScenesAdapter) data;
        }
        setListAdapter(mAdapter);
        
        getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The order arguments 0, 1 and 3 set the display order of the three entries.
                menu.add(0, OPEN, 0, R.string.open);
                menu.add(0, DELETE, 1, R.string.delete);
                menu.add(0, SHARE, 3, R.string.share);
            }
        });
        
        getListView().setItemsCanFocus(true);
        
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Example: "walk.ats" does not start with "/", so ".ats" is stripped to give "walk", and
        // StickmanApp.getSaveArchiveName("walk") builds the path to open.
        String load = (String) mAdapter.getItem(position);
        if (load.startsWith("/")) {
            openSceneByPath(load);
        } else {
            openSceneByName(extractArchiveName(load));
        }
    }
    
    private void openSceneByName(String name) {
        openSceneByPath(StickmanApp.getSaveArchiveName(name));
    }
    
    private void openSceneByPath(String path) {
        Intent i = new Intent(SavedChooser.this, MainActivity.class);
        i.putExtra(MainActivity.EXTRA_LOAD_PATH, path);
        startActivity(i);
    }
    
    private void deleteScene(int pos, String name) {
        // The name is the stored file name, including its extension. On success the row is blanked
        // and the list redrawn; on failure only a toast is shown.
        File f = new File(StickmanApp.SAVED_DIR + "/" + name);
        if (f.delete()) {
            mAdapter.setItem(pos, "");
            mAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(SavedChooser.this, "Deleting failed", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mAdapter;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // info.position is the row that was long-pressed, and it indexes the same adapter the list
        // shows.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        String name = (String) getListAdapter().getItem(info.position);
        switch (aItem.getItemId()) {
            case OPEN:
                openSceneByName(name);
                break;
            case DELETE:
                deleteScene(info.position, name);
                break;
            case SHARE:
                share(name);
                break;
            case PREVIEW:{
                Intent i = new Intent(SavedChooser.this, FullPreview.class);
                i.putExtra(FullPreview.EXTRA_PREVIEW_SAVED, name);
                startActivity(i);
                break;
                }
        }
        // Returns false for every choice, so the selection is not reported as consumed.
        return false;
    }
    
    static String extractArchiveName(String aName) {
        // replace removes every ".ats", not just a trailing one; for example "a.ats.ats" becomes
        // "a".
        return aName.replace(".ats", "");
    }
    
    private void share(String name) {

        // The archive path is rebuilt from the bare name, and the copy keeps the original file
        // name inside the temp images directory.
        String fullpath = StickmanApp.getSaveArchiveName(extractArchiveName(name));
        String temppath = StickmanApp.TEMP_IMAGES_DIR + "/" + name;
        
        File targ = new File(temppath);
        try {
            targ.createNewFile();
            IOUtils.copy(new FileInputStream(new File(fullpath)), new FileOutputStream(targ));
        } catch (IOException e) {
            // A copy failure is only printed; the share intent below is still sent, pointing at
            // whatever file exists at temppath.
            e.printStackTrace();
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("application/x-zip-compressed");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Animating Touch Saved");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "extra text");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + temppath));
        startActivity(Intent.createChooser(emailIntent, "Send the file to developers"));

    }
}
