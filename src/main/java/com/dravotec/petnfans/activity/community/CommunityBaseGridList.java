/*
 * Shows a four-column grid of fans, favorite stars, friends or pets, picked by the launching
 * Intent's action. onCreate parses the "json" extra and shows ViewAnimator child 1 while a request
 * is pending. It then calls one of four loaders. Each loader fills RequestParams, sets the
 * inherited displayOptions and passes a mode number to requestGridData. On success,
 * requestGridData gives the response's "content" array to ImageGridAdapter. The mode tells the
 * adapter which JSON keys to draw. onItemClick matches the same action strings to open a profile
 * with the tapped item's JSON.
 */
package com.dravotec.petnfans.activity.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.widgets.CircularImageView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityBaseGridList extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Read from the Intent in onCreate and compared against four literal strings in onCreate, the
	 * retry handler and onItemClick; an action matching none of them loads nothing and ignores
	 * taps.
	 */
	private String action;
	GridView gridView;
	private LinearLayout retryButton;
	/**
	 * Latest "content" array from the server; the adapter draws from the same array, so a grid
	 * position indexes straight into it in onItemClick.
	 */
	JSONArray items;
	/**
	 * Parsed "json" extra; the loaders read "pet_id" or "user_id" from it.
	 */
	JSONObject requestJson;
	private ViewAnimator viewAnimator;

	public CommunityBaseGridList() {
		super("Grid");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing gridView below also makes late server callbacks return early, since each one
		// checks gridView for null first.
		unbindDrawables(findViewById(R.id.rootView));
		requestJson = null;
		items = null;

		gridView = null;
		System.gc();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.community.CommunityBaseGridList");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_base_grid_list);
		viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);
		gridView = (GridView) findViewById(R.id.gridView1);

		gridView.setNumColumns(4);

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// Column width is a quarter of the screen, e.g. 1080 px wide gives 270 px columns.
		int size = metrics.widthPixels / 4;
		retryButton = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry shows child 1 again and repeats the same action dispatch as the first load
				// below.
				viewAnimator.setDisplayedChild(1);
				if (action.equals("ACTION_FANSLIST")) {
					setTitle(R.string.common_fans);
					loadFansList();
				} else if (action.equals("ACTION_USERLIKEFANSLIST")) {
					setTitle(R.string.activity_community_favorite_star);
					loadFavoriteStars();
				} else if (action.equals("ACTION_USERFIRENTDLIST")) {
					setTitle(R.string.activity_community_friend);
					loadFriendList();
				} else if (action.equals("ACTION_USERPETLIST")) {
					setTitle(R.string.common_pet);
					loadUserPets();
				}

			}
		});

		gridView.setColumnWidth(size);
		gridView.setOnItemClickListener(this);



		try {
			action = getIntent().getAction();
			// If the extra fails to parse, the JSONException is caught below and no loader runs.
			requestJson = new JSONObject(getIntent().getStringExtra("json"));
			viewAnimator.setDisplayedChild(1);
			if (action.equals("ACTION_FANSLIST")) {
				setTitle(R.string.common_fans);
				loadFansList();
			} else if (action.equals("ACTION_USERLIKEFANSLIST")) {
				setTitle(R.string.activity_community_favorite_star);
				loadFavoriteStars();
			} else if (action.equals("ACTION_USERFIRENTDLIST")) {
				setTitle(R.string.activity_community_friend);
				loadFriendList();
			} else if (action.equals("ACTION_USERPETLIST")) {
				setTitle(R.string.common_pet);
				loadUserPets();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadFansList() {
		RequestParams params = new RequestParams();
		// Fans are fetched for the logged-in user plus the pet_id from the extra. If pet_id is
		// missing, the error is only logged and the request is still sent without it.
		params.put("user_id", UserPreferences.getUserId(context));
		params.put("mode", "get_fans_list");
		params.put("app_id", "2");
		try {
			params.put("pet_id", requestJson.getString("pet_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Empty or failed owner avatars fall back to photo_owner; the adapter later reads these
		// options for every row.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.photo_owner)
				.showImageOnFail(R.drawable.photo_owner).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)

				.build();
		// Mode 0 makes the adapter show "nickname" and "profile_image".
		requestGridData(params, 0);
	}

	private void loadFavoriteStars() {

		RequestParams params = new RequestParams();
		try {
			// Unlike the fans list, user_id here is taken from the extra, not from
			// UserPreferences.
			params.put("user_id", requestJson.getString("user_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("mode", "get_fans_list_2");
		params.put("app_id", "2");
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.photo_owner)
				.showImageOnFail(R.drawable.photo_owner).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Mode 2 makes the adapter show "name" and "image".
		requestGridData(params, 2);
	}

	private void loadFriendList() {
		RequestParams params = new RequestParams();
		try {
			// The extra's user_id is sent as target_user_id, and the logged-in user as user_id.
			params.put("target_user_id", requestJson.getString("user_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("mode", "get_friend_list");
		params.put("app_id", "2");
		params.put("user_id", UserPreferences.getUserId(context));
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.photo_owner)
				.showImageOnFail(R.drawable.photo_owner).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Mode 1 makes the adapter show "nickname" and "image".
		requestGridData(params, 1);
	}

	private void loadUserPets() {
		RequestParams params = new RequestParams();
		params.put("mode", "get_user_pet_list");
		params.put("app_id", "2");
		try {
			params.put("user_id", UserPreferences.getUserId(context));
			params.put("target_user_id", requestJson.getString("user_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Pets use photo_pet as the empty or failed placeholder instead of photo_owner.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.photo_pet)
				.showImageOnFail(R.drawable.photo_pet).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		requestGridData(params, 3);
	}

	// mode: 0 = fans, 1 = friends, 2 = favorite stars, 3 = user pets
	private void requestGridData(RequestParams params, final int mode) {
		// Builds a client whose callbacks update the grid, then posts the params.
		AppServerClient client = new AppServerClient(context,
				new ActivityCallbacks.ApiResultListener() {

					@Override
					public void onResult(JSONObject object) {
						try {
							// Drops responses that arrive after the screen is finishing or
							// destroyed, so nothing touches released views.
							if(context==null||isFinishing()||destroyed||gridView==null){
								return;
							}
							try {
								// If "content" is missing, the exception is logged and the loading
								// child stays shown.
								items = object.getJSONArray("content");
								gridView.setAdapter(new ImageGridAdapter(context,items,mode));
								viewAnimator.setDisplayedChild(0);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						try {
							if (gridView != null && context != null
									&& !isFinishing()) {
								if(destroyed){
									return;
								}
								// A network failure shows a toast and child 3; a server-reported
								// error (onError) shows child 2 with no toast.
								Toast.makeText(context, "Network Problem",
										Toast.LENGTH_LONG).show();
								viewAnimator.setDisplayedChild(3);

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onError(int serverErrorCode,
							String serverErrorMessage) {
						try {
							if (gridView != null && context != null
									&& !isFinishing()) {
								if(destroyed){
									return;
								}
								viewAnimator.setDisplayedChild(2);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		client.post(params);
	}

	/**
	 * Binds each element of the given array to a row, choosing JSON keys by mode.
	 */
	public class ImageGridAdapter extends BaseAdapter
	{

		private Context context;
		private int mode;
		private JSONArray items;
		/**
		 * Keeps its own reference to the array it was built with, so later reassignment of the
		 * outer items does not change an existing adapter.
		 */
		public ImageGridAdapter(Context context,JSONArray items,int mode)
		{
			this.context=context;
			this.items=items;
			this.mode=mode;
		}

		@Override
		public int getCount() {
			return items.length();
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up from the array by position in onItemClick, so items and ids are
			// not exposed here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflation uses the outer activity's context cast to Activity; sizing below runs
				// only for newly inflated rows, and recycled rows keep it.
				convertView = ((Activity) CommunityBaseGridList.this.context).getLayoutInflater().inflate(
						R.layout.gridview_community_profile_row, parent, false);
				holder = new ViewHolder();
				holder.nameLabel = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.avatarImage = (CircularImageView) convertView
						.findViewById(R.id.circularImageView1);
				WindowManager windowManager = (WindowManager) CommunityBaseGridList.this.context
						.getSystemService(Context.WINDOW_SERVICE);
				android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(metrics);
				// The avatar is a square 12 px narrower than a column, e.g. 270 − 12 = 258 px on a
				// 1080 px screen.
				int imageWidth = (((metrics.widthPixels) / 4) - 12);
				holder.avatarImage.setLayoutParams(new LinearLayout.LayoutParams(
						imageWidth, imageWidth));
				holder.avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Border is 8 dp converted to pixels for the current density.
				holder.avatarImage.setBorderWidth((int) DensityUtil.dpToPx(context, 8));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				// Mode 0 (fans) shows "nickname" and "profile_image". A missing key in any branch
				// is logged and leaves the row showing its previous content.
				if(mode==0)
				{
					holder.nameLabel.setText(StringUtils.decode(items
							.getJSONObject(position).getString("nickname")));
					imageLoader.displayImage(
							items.getJSONObject(position).getString(
									"profile_image"), holder.avatarImage,
							displayOptions);
				}
				else if(mode==2)
				{
					holder.nameLabel.setText(StringUtils.decode(items
							.getJSONObject(position).getString("name")));
					imageLoader.displayImage(
							items.getJSONObject(position).getString(
									"image"), holder.avatarImage,
							displayOptions);
				}
				else if(mode==1)
				{
					holder.nameLabel.setText(StringUtils.decode(items
							.getJSONObject(position).getString("nickname")));
					imageLoader.displayImage(
							items.getJSONObject(position).getString(
									"image"), holder.avatarImage,
							displayOptions);
				}
				else if(mode==3)
				{
					holder.nameLabel.setText(StringUtils.decode(items
							.getJSONObject(position).getString("name")));
					imageLoader.displayImage(
							items.getJSONObject(position).getString(
									"image"), holder.avatarImage,
							displayOptions);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Fans and friends open CommunityUserProfile; favorite stars and pets open
		// CommunityProfile, each with the tapped element as JSON.
		if (action.equals("ACTION_FANSLIST")) {

			Intent intent = new Intent(context, CommunityUserProfile.class);
			try {
				intent.putExtra("json", items.getJSONObject(position)
						.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			finish();
		} else if (action.equals("ACTION_USERLIKEFANSLIST")) {
			Intent intent = new Intent(context, CommunityProfile.class);
			try {
				intent.putExtra("json", items.getJSONObject(position)
						.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			finish();
		} else if (action.equals("ACTION_USERFIRENTDLIST")) {
			// The friends branch does not call finish, so Back returns to this grid; the other
			// three close it.
			Intent intent = new Intent(context, CommunityUserProfile.class);
			try {
				intent.putExtra("json", items.getJSONObject(position)
						.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} else if (action.equals("ACTION_USERPETLIST")) {
			Intent intent = new Intent(context, CommunityProfile.class);
			try {
				intent.putExtra("json", items.getJSONObject(position)
						.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			finish();
		}
	}

	/**
	 * Caches the two view lookups per row so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView nameLabel;
		CircularImageView avatarImage;
	}
	@Override
	protected void onResume() {
		// Records the lifecycle time with Firebase Performance's AppStartTrace under this class
		// name before the superclass runs.
		AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.community.CommunityBaseGridList");
		super.onResume();
	}
	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.community.CommunityBaseGridList");
		super.onStart();
	}
}
