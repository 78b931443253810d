package ru.prinoto.stickman.utils.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A plain file list for picking one file. It starts at the external storage root; tapping a
 * folder opens it, ".." goes up, and tapping a file returns RESULT_OK with the extras "path"
 * (absolute path) and "name" (file name). Back cancels.
 */
public class ExFilePickerActivity extends Activity {

	private static final String EXTRA_PATH = "path";
	private static final String EXTRA_NAME = "name";

	private static final String UP = "..";

	private ListView mList;
	private File mDir;
	private final List<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList = new ListView(this);
		setContentView(mList);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = mFiles.get(position);
				if (f.isDirectory()) {
					open(f);
				} else {
					Intent data = new Intent();
					data.putExtra(EXTRA_PATH, f.getAbsolutePath());
					data.putExtra(EXTRA_NAME, f.getName());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});

		setResult(RESULT_CANCELED);
		open(Environment.getExternalStorageDirectory());
	}

	/**
	 * Lists the folder: ".." first when there is a parent, then folders, then files, each by
	 * name. Hidden entries are left out.
	 */
	private void open(File dir) {
		File[] content = dir.listFiles();
		if (content == null) {
			// Not readable: stay where we are.
			if (mDir != null) {
				return;
			}
			content = new File[0];
		}
		mDir = dir;
		setTitle(dir.getAbsolutePath());

		Arrays.sort(content, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});

		mFiles.clear();
		List<String> labels = new ArrayList<String>();
		File parent = dir.getParentFile();
		if (parent != null) {
			mFiles.add(parent);
			labels.add(UP);
		}
		for (File f : content) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			mFiles.add(f);
			labels.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}
}
