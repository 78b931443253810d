package ru.prinoto.stickman;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Facebook friends in extra "API_RESPONSE" (the "me/friends" answer with name and
 * picture). Picking one returns RESULT_OK with the friend's picture URL as the intent data.
 */
public class FriendsList extends ListActivity {

	private List<String> mPictures = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> names = new ArrayList<String>();
		try {
			JSONArray friends = new JSONObject(getIntent().getStringExtra("API_RESPONSE")).getJSONArray("data");
			for (int i = 0; i < friends.length(); i++) {
				JSONObject friend = friends.getJSONObject(i);
				names.add(friend.optString("name"));
				// Older answers give the picture as a URL string, newer ones as {data: {url}}.
				JSONObject pic = friend.optJSONObject("picture");
				mPictures.add(pic != null ? pic.optJSONObject("data").optString("url") : friend.optString("picture"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent result = new Intent();
		result.setData(Uri.parse(mPictures.get(position)));
		setResult(RESULT_OK, result);
		finish();
	}
}
