/*
 * Shows a list of vote result rows, each one a single text line picked by the user's language
 * setting. The context must be an Activity, because rows are inflated through its layout inflater.
 */
package com.dravotec.petnfans.activity.vote;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravotec.petnfans.R;
import com.dravotec.loginlibrary.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteResultAdapter extends BaseAdapter {
	private Context context;
	private JSONArray items;

	private static class ResultViewHolder {
		TextView titleView;
	}

	public VoteResultAdapter(Context context, JSONArray items) {
		this.context = context;
		this.items = items;

	}

	@Override
	public int getCount() {
		return items.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when convertView is null; a recycled row reuses the holder
		// stored in its tag.
		ResultViewHolder holder = null;

		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.listview_vote_result_row, parent, false);

			holder = new ResultViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.textView1);

			convertView.setTag(holder);
		} else {
			holder = (ResultViewHolder) convertView.getTag();
		}

		try {
			JSONObject item = items.getJSONObject(position);

			// For language "zh" the text field is shown. For any other language, en_text is shown
			// when it is present and not JSON null, and text otherwise.
			if (UserPreferences.getLanguage(context).equals("zh")) {
				holder.titleView.setText(item.getString("text"));
			} else {
				if (!item.isNull("en_text")) {
					holder.titleView.setText(item.getString("en_text"));
				} else {
					holder.titleView.setText(item.getString("text"));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}
}
