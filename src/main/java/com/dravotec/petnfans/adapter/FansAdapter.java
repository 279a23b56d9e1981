/*
 * Backs a list of fan rows held in a JSONArray, optionally ranked, where each row shows a name,
 * nickname, fan count and avatar plus a star that toggles fan status. getView binds a recycled row
 * through FansViewHolder and attaches a row click listener. That listener debounces through
 * isClickAllowed, checks connectivity, flips is_fans and adjusts fans_count in the row's JSON
 * object, then calls toggleFans to post the change and refresh the session's fan data. fans is the
 * array shown and allFans the unfiltered source; getFilter swaps fans for a filtered subset, so
 * positions in getView, getItem and toggleFans index the currently filtered list.
 */
package com.dravotec.petnfans.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.AppSessionUtil;
import com.dravotec.petnfans.util.NetworkUtil;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.CircularImageView;
import com.dravotec.petnfans.widgets.FlipImageView;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansAdapter extends BaseAdapter implements Filterable {

	/**
	 * Shared loader instance; each avatar request made in getView goes through it with
	 * displayOptions.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	Context context;
	/**
	 * fans and allFans start as the same array passed to the constructor. Only fans is replaced by
	 * filtering, and filtered arrays hold the same JSONObject instances, so is_fans and fans_count
	 * edits made through fans also show up in allFans.
	 */
	JSONArray fans;
	JSONArray allFans;
	private DisplayImageOptions displayOptions;

	/**
	 * Time of the last click seen by isClickAllowed, whether that click was accepted or not; null
	 * until the first click.
	 */
	private Date lastClickTime;
	/**
	 * When true, each row shows its 1-based position as a rank.
	 */
	boolean showIndex = false;
	private String logTag = "***FansAdapter***";

	public FansAdapter(Context context, JSONArray fans, boolean showIndex) {
		super();

		this.context = context;
		this.fans = fans;
		this.allFans = fans;
		this.showIndex = showIndex;

		// Shows a loading placeholder, falls back to the pet photo for an empty or failed URI, and
		// caches in memory and on disk; RGB_565 uses 2 bytes per pixel instead of the 4 of
		// ARGB_8888.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.photo_pet)
				.showImageOnFail(R.drawable.photo_pet).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return fans.length();
	}

	@Override
	public Object getItem(int position) {
		return getJsonObject(position);
	}

	public JSONObject getJsonObject(int position) {
		JSONObject jsonObject = null;

		try {
			jsonObject = fans.getJSONObject(position);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		final FansViewHolder viewHolder;

		// Only a freshly inflated row finds its views and sets up the flip star; a recycled row
		// reuses the holder stored in its tag.
		if (view == null) {
			view = ((Activity) context).getLayoutInflater().inflate(
					R.layout.listview_fans_row, parent, false);

			viewHolder = new FansViewHolder();

			viewHolder.nameView = (TextView) view.findViewById(R.id.textView2);
			viewHolder.nicknameView = (TextView) view
					.findViewById(R.id.textView3);
			viewHolder.fansCountView = (TextView) view
					.findViewById(R.id.textView4);
			viewHolder.indexView = (TextView) view.findViewById(R.id.textView1);
			viewHolder.avatarView = (CircularImageView) view
					.findViewById(R.id.circularImageView);
			viewHolder.fansButton = (FlipImageView) view
					.findViewById(R.id.imageView1);

			viewHolder.fansButton.setDrawable(context.getResources().getDrawable(
					R.drawable.star_request01));
			viewHolder.fansButton.setFlippedDrawable(context.getResources()
					.getDrawable(R.drawable.star_request02));
			viewHolder.fansButton
					.setInterpolator(new AnticipateOvershootInterpolator());
			viewHolder.fansButton.setRotationXEnabled(false);
			viewHolder.fansButton.setRotationYEnabled(false);
			viewHolder.fansButton.setRotationZEnabled(false);
			viewHolder.fansButton.setRotationReversed(true);
			// Taps are handled by the row layout listener set on every bind, not by the star
			// itself.
			viewHolder.fansButton.setClickable(false);
			viewHolder.fansButton.setDuration(300);

			viewHolder.rowLayout = (LinearLayout) view
					.findViewById(R.id.linearLayout1);

			view.setTag(viewHolder);
		} else {
			viewHolder = (FansViewHolder) view.getTag();
		}

		if (showIndex) {

			viewHolder.indexView.setVisibility(View.VISIBLE);

			// The first three positions get the main color. For example, position 2 prints "3" in
			// the main color, while position 3 prints "4" in the sub text color.
			if (position == 0 || position == 1 || position == 2) {
				viewHolder.indexView.setTextColor(context.getResources()
						.getColor(R.color.app_main_color));
			} else {
				viewHolder.indexView.setTextColor(context.getResources()
						.getColor(R.color.app_main_sub_text_color));
			}
		} else {
			viewHolder.indexView.setVisibility(View.GONE);
		}

		try {
			final FlipImageView starButton = viewHolder.fansButton;

			// An is_fans of "0" shows the star unflipped and any other value flipped; it is set on
			// every bind so a recycled row never keeps the previous row's star state.
			if (fans.getJSONObject(position).getString("is_fans")
					.equals("0")) {
				starButton.setFlipped(false, false);
			} else {
				starButton.setFlipped(true, false);
			}

			viewHolder.nameView.setText(StringUtils.decode(fans
					.getJSONObject(position).getString("name")));
			viewHolder.nicknameView.setText(StringUtils.decode(fans
					.getJSONObject(position).getString("nickname")));
			viewHolder.fansCountView.setText(fans.getJSONObject(position)
					.getString("fans_count"));
			imageLoader.displayImage(fans.getJSONObject(position).getString(
					"image"), viewHolder.avatarView, displayOptions);

			viewHolder.indexView.setText(position + 1 + "");

			// A new listener is set on every bind, so a recycled row acts on the position it now
			// shows.
			viewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!isClickAllowed())
						return;

					if (!NetworkUtil.isConnected(context)) {
						ToastUtil.showToast(
								context,
								context.getResources().getString(
										R.string.warning_network_problem));
						return;
					}

					try {
						// The JSON and the star are updated before the server answers. For
						// example, is_fans "0" with fans_count "12" becomes "1" and 13, and a
						// second click turns it back to "0" and 12.
						int currentFansCount = Integer.parseInt(fans
								.getJSONObject(position).getString("fans_count"));

						if (fans.getJSONObject(position).getString("is_fans")
								.equals("0")) {

							fans.getJSONObject(position).put("is_fans", "1");
							fans.getJSONObject(position).put("fans_count",
									currentFansCount + 1);

							viewHolder.fansButton.setFlipped(true, true);

						} else {
							fans.getJSONObject(position).put("is_fans", "0");
							fans.getJSONObject(position).put("fans_count",
									currentFansCount - 1);

							viewHolder.fansButton.setFlipped(false, true);
						}

						viewHolder.fansCountView.setText(fans
								.getJSONObject(position)
								.getString("fans_count"));

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Runs even when the local JSON update above threw, so the request still goes
					// out.
					toggleFans(position);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * Posts set_add_fans with the user id, token and the row's pet_id; the same mode is sent
	 * whether the star was turned on or off. Each of the three callbacks calls refreshFans inside
	 * its own try, so a failing refresh is only logged.
	 */
	private void toggleFans(final int position) {

		JSONObject jsonObject = null;
		try {
			jsonObject = fans.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
			// Without the row object there is no pet_id, so nothing is posted.
			return;
		}

		RequestParams rp = new RequestParams();
		rp.put("user_id", UserPreferences.getUserId(context));
		rp.put("mode", "set_add_fans");
		rp.put("app_id", "2");
		rp.put("user_token", UserPreferences.getUserToken(context));
		try {
			rp.put("pet_id", jsonObject.getString("pet_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AppServerClient client = new AppServerClient(context,
				new ActivityCallbacks.ApiCallback() {

					@Override
					public void onSuccess() {

						try {
							AppSessionUtil.refreshFans(context);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						try {
							AppSessionUtil.refreshFans(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(int status, String message) {
						try {
							AppSessionUtil.refreshFans(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		client.post(rp);

	}

	/**
	 * Returns true only if more than 300 ms passed since the previous click. For example, clicks
	 * at 0, 250 and 500 ms give true, false, false, because each click moves lastClickTime,
	 * including rejected ones.
	 */
	private boolean isClickAllowed() {
		if (lastClickTime == null) {
			lastClickTime = new Date();
			// The first click is measured against a time 5000 ms earlier, so it always passes.
			lastClickTime.setTime(new Date().getTime() - 5000);
		}

		Date currentTime = new Date();
		long diff = currentTime.getTime() - lastClickTime.getTime();
		lastClickTime = currentTime;

		if (diff > 300) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				// A null or empty constraint restores the full list; otherwise rows whose decoded
				// name contains the constraint, ignoring case, are kept in order, e.g. "bo" keeps
				// "Bobby".
				if (constraint == null || constraint.length() == 0) {
					results.values = allFans;
					results.count = allFans.length();

				} else {
					JSONArray newList = new JSONArray();
					try {
						for (int i = 0; i < allFans.length(); i++) {
							String name = allFans.getJSONObject(i).getString(
									"name");

							if (StringUtils.decode(name).toLowerCase()
									.contains(constraint.toString().toLowerCase())) {
								newList.put(allFans.getJSONObject(i));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					results.values = newList;
					results.count = newList.length();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Only fans is replaced; allFans stays the source for the next filter pass.
				fans = (JSONArray) results.values;
				notifyDataSetChanged();
			}

		};
		return filter;
	}

	/**
	 * Caches a row's child views in its tag so getView does not look them up again on reuse.
	 */
	static class FansViewHolder {

		TextView indexView;
		TextView nameView;
		TextView nicknameView;
		TextView fansCountView;
		CircularImageView avatarView;
		FlipImageView fansButton;
		LinearLayout rowLayout;
	}
}
