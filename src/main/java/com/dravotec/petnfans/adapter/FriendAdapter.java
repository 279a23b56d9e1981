/*
 * Backs a friend list that mixes user rows and section header rows in one JSONArray, telling them
 * apart by whether an object has a non-null isSection value. getView inflates one of two layouts
 * per view type and fills user rows with the nickname, avatar, mutual-friend count and a strip of
 * device images. It also shows action buttons chosen by the row's mode string: cancel for sent
 * requests, accept and reject for received ones, and add for suggestions. Each button is debounced
 * by isClickAllowed; its handler checks connectivity, builds RequestParams and passes them to
 * sendRequest, which adds the token, posts, and refreshes the session friend list on success or
 * error. data is the shown array and allItems the filter source, and appendItems, prependItems and
 * getFilter reassign them.
 */
package com.dravotec.petnfans.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.community.CommunityUserProfile;
import com.dravotec.petnfans.fragment.FriendFragment;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.AppSessionUtil;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.JsonArrayUtils;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.NetworkUtil;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.CircularImageView;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendAdapter extends BaseAdapter implements Filterable {
	private ImageLoader imageLoader = ImageLoader.getInstance();

	Context context;
	/**
	 * data and allItems start as the same array. Only data is replaced by filtering, while
	 * appendItems and prependItems reset both.
	 */
	JSONArray data;
	JSONArray allItems;

	/**
	 * Stays null when the two-argument constructor is used; sendRequest then shows no loading
	 * state.
	 */
	private FriendFragment fragment;

	private DisplayImageOptions displayOptions;
	private Date lastClickTime;

	public FriendAdapter(Context context, JSONArray data) {
		super();

		this.context = context;
		this.data = data;
		this.allItems = data;

		// Uses the owner photo for an empty or failed avatar URI, unlike the device images bound
		// in getView.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.photo_owner)
				.showImageOnFail(R.drawable.photo_owner).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public FriendAdapter(Context context, JSONArray data, FriendFragment fragment) {
		super();

		this.context = context;
		this.data = data;
		this.allItems = data;

		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.photo_owner)
				.showImageOnFail(R.drawable.photo_owner).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		return getJsonObject(position);
	}

	public JSONObject getJsonObject(int position) {
		JSONObject jsonObject = null;

		try {
			jsonObject = data.getJSONObject(position);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * View type 0 is a user row and 1 a section row. This count must cover every value
	 * getItemViewType returns, so that ListView only hands back a recycled view of the same
	 * layout.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean isUserRow = false;

		try {
			// isNull is true when isSection is missing or JSON null, which marks a user row.
			// Section rows are therefore disabled, so the list does not treat them as clickable.
			isUserRow = data.getJSONObject(position).isNull("isSection");
		} catch (JSONException e) {
			e.printStackTrace();
			return true;
		}

		if (isUserRow) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getItemViewType(int position) {
		boolean isUserRow = false;

		try {
			// Same test as isEnabled: 0 for a user row, 1 for a section row, and 0 if the row
			// cannot be read.
			isUserRow = data.getJSONObject(position).isNull("isSection");
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}

		if (isUserRow) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView;

		FriendViewHolder viewHolder;

		int itemViewType = getItemViewType(position);

		// A non-null convertView is taken to already have this position's layout, which holds
		// because ListView recycles views by view type.
		if (convertView == null) {
			viewHolder = new FriendViewHolder();

			if (itemViewType == 0) {
				rowView = ((Activity) context).getLayoutInflater().inflate(
						R.layout.listview_friend_row, parent, false);

				viewHolder.titleView = (TextView) rowView
						.findViewById(R.id.textView2);
				viewHolder.subtitleView = (TextView) rowView
						.findViewById(R.id.textView3);
				viewHolder.avatarView = (CircularImageView) rowView
						.findViewById(R.id.circularImageView);
				viewHolder.acceptButton = (Button) rowView
						.findViewById(R.id.button1);
				viewHolder.cancelButton = (Button) rowView
						.findViewById(R.id.Button01);
				viewHolder.addButton = (Button) rowView
						.findViewById(R.id.button2);
				viewHolder.deviceLayout = (LinearLayout) rowView
						.findViewById(R.id.linearlayout1);
				viewHolder.waitingCancelButton = (Button) rowView
						.findViewById(R.id.button3);

			} else if (itemViewType == 1) {

				rowView = ((Activity) context).getLayoutInflater().inflate(
						R.layout.listivew_friend_section, parent, false);
				viewHolder.titleView = (TextView) rowView
						.findViewById(R.id.textView1);
			} else {
				rowView = null;
			}

			rowView.setTag(viewHolder);

		} else {
			rowView = convertView;
			viewHolder = (FriendViewHolder) convertView.getTag();
		}

		try {
			final JSONObject jsonObject = data.getJSONObject(position);

			if (itemViewType == 0) {
				viewHolder.titleView.setText(StringUtils.decode(jsonObject
						.getString("nickname")));
				imageLoader.displayImage(jsonObject.getString("image"),
						viewHolder.avatarView, displayOptions);

				// Made visible first, because a recycled row may have hidden its subtitle.
				viewHolder.subtitleView.setVisibility(View.VISIBLE);

				// A missing or null same_friend, or a value of "0" or "", hides the subtitle. A
				// value such as "3" shows "3 " followed by the common-friend label.
				if (!jsonObject.isNull("same_friend")) {
					if (jsonObject.getString("same_friend").equals("0")
							|| jsonObject.getString("same_friend").isEmpty()) {
						viewHolder.subtitleView.setVisibility(View.GONE);
					} else {
						viewHolder.subtitleView.setText(jsonObject
								.getString("same_friend")
								+ " "
								+ context
										.getResources()
										.getString(
												R.string.activity_community_feed_fans_common_friend));
					}
				} else {
					viewHolder.subtitleView.setVisibility(View.GONE);
				}

				/*
				 * set device zone
				 */
				if (!jsonObject.isNull("device")) {
					JSONArray device = jsonObject.getJSONArray("device");
					// Clears the images a recycled row added for its previous user before adding
					// this user's devices.
					viewHolder.deviceLayout.removeAllViews();
					viewHolder.deviceLayout.setVisibility(View.VISIBLE);

					// Built on every bind; a failed device image shows the loading background
					// rather than the pet photo.
					DisplayImageOptions deviceDisplayOptions = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.image_loading_bg)
							.showImageForEmptyUri(R.drawable.photo_pet)
							.showImageOnFail(R.drawable.image_loading_bg)
							.cacheInMemory(true).cacheOnDisk(true)
							.considerExifParams(true)
							.bitmapConfig(Bitmap.Config.RGB_565).build();

					for (int i = 0; i < device.length(); i++) {
						CircularImageView deviceImageView = new CircularImageView(
								context);
						deviceImageView.setBorderWidth(0);

						// Each device image is 100 dp square at screen density, with weight 1 so
						// the images share the row width, and a 5 dp left margin.
						int width = (int) DensityUtil.dpToPx(context, 100);
						int height = width;

						LinearLayout.LayoutParams deviceImageViewLayoutParams = new LinearLayout.LayoutParams(
								width, height, 1f);
						deviceImageViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
						deviceImageViewLayoutParams
								.setMargins(
										(int) DensityUtil.dpToPx(context, 5),
										0,
										0,
										0);
						deviceImageView
								.setLayoutParams(deviceImageViewLayoutParams);
						deviceImageView
								.setMaxHeight(deviceImageViewLayoutParams.height);
						deviceImageView
								.setMaxWidth(deviceImageViewLayoutParams.width);
						deviceImageView
								.setMinimumHeight(deviceImageViewLayoutParams.height);
						deviceImageView
								.setMinimumWidth(deviceImageViewLayoutParams.width);
						deviceImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageLoader.displayImage(device.getJSONObject(i)
								.getString("image"), deviceImageView,
								deviceDisplayOptions);
						viewHolder.deviceLayout.addView(deviceImageView);
					}

					// Tapping the device strip opens CommunityUserProfile, passing the row read at
					// click time as a JSON string under "json".
					viewHolder.deviceLayout
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									try {
										JSONObject selectedJsonObject = data
												.getJSONObject(position);
										Intent intent = new Intent(context,
												CommunityUserProfile.class);
										intent.putExtra("json",
												selectedJsonObject.toString());
										context.startActivity(intent);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});

				} else {
					viewHolder.deviceLayout.setVisibility(View.GONE);
				}

				/*
				 * process confirm and reject action
				 */

				if (!jsonObject.isNull("mode")) {

					// Each mode string shows its own buttons and hides the rest; a mode matching
					// none of the three leaves the buttons as the recycled row had them.
					if (jsonObject.getString("mode").equals(
							"get_friend_waiting_answer_list")) {
						viewHolder.acceptButton.setVisibility(View.GONE);
						viewHolder.cancelButton.setVisibility(View.GONE);
						viewHolder.addButton.setVisibility(View.GONE);
						viewHolder.waitingCancelButton
								.setVisibility(View.VISIBLE);
						viewHolder.waitingCancelButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if(!isClickAllowed())
											return;
										
										Logger.debug("***FriendAdapter***", "cancelWaitinAnswerListOnClickListener");
										sendCancelFriendRequest(position);
									}
								});

					} else if (jsonObject.getString("mode").equals(
							"get_friend_request_list")) {
						viewHolder.acceptButton.setVisibility(View.VISIBLE);
						viewHolder.cancelButton.setVisibility(View.VISIBLE);
						viewHolder.addButton.setVisibility(View.GONE);
						viewHolder.waitingCancelButton.setVisibility(View.GONE);
						viewHolder.acceptButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if(!isClickAllowed())
											return;
										
										Logger.debug("***FriendAdapter***", "confirmFriendRequestOnClickListener");
										
										acceptFriendRequest(position);
									}
								});
						viewHolder.cancelButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if(!isClickAllowed())
											return;
										
										Logger.debug("***FriendAdapter***", "cancelFriendRequestOnClickListener");
										
										rejectFriendRequest(position);
									}
								});
					} else if (jsonObject.getString("mode").equals(
							"get_suggest_friend")) {
						viewHolder.acceptButton.setVisibility(View.GONE);
						viewHolder.cancelButton.setVisibility(View.GONE);
						viewHolder.waitingCancelButton.setVisibility(View.GONE);
						viewHolder.addButton.setVisibility(View.VISIBLE);
						viewHolder.addButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if(!isClickAllowed())
											return;
										
										Logger.debug("***FriendAdapter***", "addFriendOnClickListener");
										sendFriendRequest(position);
									}
								});
					}
				} else {
					// Rows without a mode show no action buttons.
					viewHolder.acceptButton.setVisibility(View.GONE);
					viewHolder.cancelButton.setVisibility(View.GONE);
					viewHolder.addButton.setVisibility(View.GONE);
					viewHolder.waitingCancelButton.setVisibility(View.GONE);
				}

			} else if (itemViewType == 1) {
				// Section titles are shown as-is, without StringUtils.decode.
				viewHolder.titleView.setText(jsonObject.getString("title"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rowView;
	}

	/**
	 * Sends set_cancel_friend_request with the current user as user_id and the row's user as
	 * target_user_id.
	 */
	private void sendCancelFriendRequest(int position) {
		Logger.debug("***FriendAdapter***", position + "");
		if (!NetworkUtil.isConnected(context)) {
			ToastUtil.showToast(context,
					context.getResources().getString(R.string.warning_network_problem));
			return;
		}

		RequestParams rp = new RequestParams();
		rp.put("user_id", UserPreferences.getUserId(context));

		try {
			rp.put("target_user_id", data.getJSONObject(position).getString(
					"user_id"));
		} catch (JSONException e1) {
			// A row without user_id is only logged; the request is still posted without
			// target_user_id.
			e1.printStackTrace();
		}

		rp.put("mode", "set_cancel_friend_request");
		rp.put("app_id", "2");

		sendRequest(rp);

	}

	/**
	 * Sends set_accept_friend with the current user as user_id and the row's user as
	 * target_user_id.
	 */
	private void acceptFriendRequest(int position) {
		if (!NetworkUtil.isConnected(context)) {
			ToastUtil.showToast(context,
					context.getResources().getString(R.string.warning_network_problem));
			return;
		}

		RequestParams rp = new RequestParams();
		rp.put("user_id", UserPreferences.getUserId(context));

		try {
			rp.put("target_user_id", data.getJSONObject(position).getString(
					"user_id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		rp.put("mode", "set_accept_friend");
		rp.put("app_id", "2");

		sendRequest(rp);
	}

	/**
	 * Sends the same mode as sendCancelFriendRequest but with the ids in swapped keys: the current
	 * user goes in target_user_id and the row's user in user_id.
	 */
	private void rejectFriendRequest(int position) {
		if (!NetworkUtil.isConnected(context)) {
			ToastUtil.showToast(context,
					context.getResources().getString(R.string.warning_network_problem));
			return;
		}
		RequestParams rp = new RequestParams();

		rp.put("target_user_id", UserPreferences.getUserId(context));

		try {
			rp.put("user_id", data.getJSONObject(position).getString("user_id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		rp.put("mode", "set_cancel_friend_request");
		rp.put("app_id", "2");

		sendRequest(rp);
	}

	/**
	 * Sends set_add_friend with the current user as user_id and the row's user as target_user_id.
	 */
	private void sendFriendRequest(int position) {
		if (!NetworkUtil.isConnected(context)) {
			ToastUtil.showToast(context,
					context.getResources().getString(R.string.warning_network_problem));
			return;
		}

		RequestParams rp = new RequestParams();
		rp.put("user_id", UserPreferences.getUserId(context));
		try {
			rp.put("target_user_id", data.getJSONObject(position).getString(
					"user_id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		rp.put("mode", "set_add_friend");
		rp.put("app_id", "2");

		sendRequest(rp);
	}

	/**
	 * Adds the user token, shows the fragment's loading state when there is one, and posts.
	 * Success and error both refresh the session friend list unless the context is null.
	 */
	private void sendRequest(RequestParams rp) {
		rp.put("user_token", UserPreferences.getUserToken(context));
		if (fragment != null) {
			fragment.showLoading();
		}
		AppServerClient client = new AppServerClient(context,
				new ActivityCallbacks.ApiCallback() {

					@Override
					public void onSuccess() {
						try {
							if (context == null)
								return;

							AppSessionUtil.refreshFriendList(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(int status, String message) {
						Logger.debug("***FriendAdapter***", message);
						try {
							if (context == null)
								return;

							AppSessionUtil.refreshFriendList(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// On failure the list is not refreshed; the fragment is only switched back to
					// its content, and any exception there is only logged.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						try {
							fragment.showContent();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		client.post(rp);
	}

	/**
	 * Replaces data with data followed by items and points allItems at the result, so any filtered
	 * view is replaced by the full combined list. notifyDataSetChanged is not called here, so the
	 * caller must do it.
	 */
	public void appendItems(JSONArray items) {

		try {
			synchronized (data) {
				data = JsonArrayUtils.concat(data, items);
				allItems = data;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same as appendItems but puts items before the current data.
	 */
	public void prependItems(JSONArray items) {

		try {
			synchronized (data) {
				data = JsonArrayUtils.concat(items, data);
				allItems = data;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same debounce as in FansAdapter but with a 400 ms gap. For example, clicks at 0 and 350 ms
	 * give true then false, and lastClickTime still moves to 350.
	 */
	private boolean isClickAllowed() {
		if (lastClickTime == null) {
			lastClickTime = new Date();
			lastClickTime.setTime(new Date().getTime() - 5000);
		}

		Date currentTime = new Date();
		long diff = currentTime.getTime() - lastClickTime.getTime();
		lastClickTime = currentTime;

		if (diff > 400) {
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

				// A null or empty constraint restores allItems; otherwise rows whose decoded
				// nickname contains the constraint, ignoring case, are kept in order.
				if (constraint == null || constraint.length() == 0) {
					results.values = allItems;
					results.count = allItems.length();

				} else {
					JSONArray newList = new JSONArray();
					try {
						for (int i = 0; i < allItems.length(); i++) {
							// optString gives "" instead of throwing for rows without a nickname,
							// such as section rows, so one such row does not end the loop.
							String name = allItems.getJSONObject(i).optString(
									"nickname");

							if (StringUtils.decode(name).toLowerCase()
									.contains(constraint.toString().toLowerCase())) {
								newList.put(allItems.getJSONObject(i));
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
				// Only data is replaced; allItems remains the source for the next filter pass.
				data = (JSONArray) results.values;
				notifyDataSetChanged();
			}

		};
		return filter;
	}

	/**
	 * Section rows fill only titleView; the other fields are set only for user rows.
	 */
	static class FriendViewHolder {
		TextView titleView;
		TextView subtitleView;
		CircularImageView avatarView;
		Button acceptButton;
		Button cancelButton;
		Button addButton;
		Button waitingCancelButton;
		LinearLayout deviceLayout;
	}

}
