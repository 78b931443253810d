/*
 * Lists every purchase row from PurchaseDatabase by its _id, each with a delete button, under a
 * header whose spinner picks a catalog id and whose add button inserts that id. The spinner's
 * selection listener stores the chosen id in mId, and the add button reads it later. The database
 * opened in onCreate is shared by all these handlers until onDestroy closes it. After each insert,
 * Manifest.prepareAll is called.
 */
package ru.prinoto.stickman;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;

import roboguice.activity.RoboListActivity;

import ru.prinoto.stickman.bullying.PurchaseDatabase;
import ru.prinoto.stickman.units.Manifest;

public class Adminka extends RoboListActivity implements AdapterView.OnItemSelectedListener {

	@Inject SceneManager mSceneManager;
	PurchaseDatabase mPurchaseDatabase;
	
	ListAdapter mAdapter;
	CatalogAdapter mSpinAdapter;
	
	/**
	 * Last catalog id chosen in the spinner. Only onItemSelected writes it and the add button
	 * reads it, so an insert uses whatever entry is selected at click time.
	 */
	private String mId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		mPurchaseDatabase = new PurchaseDatabase(Adminka.this);

		Cursor cur = mPurchaseDatabase.queryAllPurchasedItems();
		// Handing the cursor to the activity ties its deactivation and closing to the activity
		// lifecycle. The true flag below asks CursorAdapter to requery when the content changes.
		startManagingCursor(cur);
		mAdapter = new CursorAdapter(this, cur, true) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return LayoutInflater.from(Adminka.this).inflate(R.layout.adminka_elem, null);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				// Kept final so the click listener can capture it. Each bind installs a fresh
				// listener that carries the id of the row now shown, so a recycled view never
				// deletes its previous row.
				final String id = cursor.getString(cursor.getColumnIndex("_id"));
				TextView tw = (TextView)  view.findViewById(R.id.adm_tw);
				tw.setText(id);
				Button del = (Button) view.findViewById(R.id.adm_del);
				del.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mPurchaseDatabase.deletePurchase(id);
						notifyDataSetInvalidated();
					}
				});
			}
		};
		
		View header = LayoutInflater.from(this).inflate(R.layout.aminka_header, null);
		Spinner spin = (Spinner) header.findViewById(R.id.adm_sel);
		Button add = (Button) header.findViewById(R.id.adm_add);
		
		mSpinAdapter = new CatalogAdapter(this);  
		spin.setAdapter(mSpinAdapter);
		spin.setOnItemSelectedListener(this);
		
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPurchaseDatabase.insertPurchase(mId);
				Manifest.getInstance().prepareAll();
			}
		});
		
		// On older platform versions a header view must be added before setAdapter, so this order
		// matters.
		getListView().addHeaderView(header);
		
		getListView().setAdapter(mAdapter);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mPurchaseDatabase.close();
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		mId = mSpinAdapter.getItem(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	private class CatalogAdapter extends ArrayAdapter<String> {
		
		private List<String> mCatalog = Arrays.asList(new String[] {
				"all", "christmas", "newstickman", "editor", "lansatro.pc", "combo_rigid"
		});
	
	
		public CatalogAdapter(Context context) {
			super(context, android.R.layout.simple_spinner_item);
			
			for (String cat : mCatalog) {
				add(cat);
			}
			
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}		
		  
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			final View view = super.getDropDownView(position, convertView, parent);
			// Copies the adapter's isEnabled result onto each drop-down row, so an entry reported
			// as disabled is also drawn disabled.
			view.setEnabled(isEnabled(position)); 
			
			return view;
		}
		
	}

}
