/*
 * Binds a JSONArray of pets into grid rows that show the name, nickname, fan count, order and
 * photo, and lets the user toggle being a fan of a pet. A tap on a row's fans box first passes the
 * isClickAllowed debounce and a connectivity check. It then flips the star and updates is_fans and
 * fans_count in the shared pets array at once, and addFans posts the change to the server.
 * Whatever the server answers, the optional VoteMainActivity is asked to show loading and reload
 * campaign details, and the session fans are refreshed. The context must be an Activity, because
 * rows are inflated through its layout inflater.
 */
package com.dravotec.petnfans.activity.vote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks.ApiCallback;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.AppSessionUtil;
import com.dravotec.petnfans.util.NetworkUtil;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.FlipImageView;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VotePetListAdapter extends BaseAdapter {
	private Context context;
	private JSONArray pets;

	/* Addtional */
	private Date lastClickTime;
	/**
	 * Set only by the three-argument constructor; when it is null, taps skip the vote-finished
	 * warning and the reload after the request.
	 */
	private VoteMainActivity mainActivity;

	static class PetViewHolder {
		TextView nameView;
		TextView nicknameView;
		TextView fansCountView;
		TextView orderView;
		ImageView petImageView;
		ImageView badgeView;
		FlipImageView fansButton;
		LinearLayout fansBox;
		LinearLayout userBox;
	}

	/**
	 * Shows a loading placeholder while the photo downloads and photo_pet when the URI is empty or
	 * the load fails. Photos are cached in memory and on disk and decoded as RGB_565, which takes
	 * two bytes per pixel.
	 */
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public VotePetListAdapter(Context context, JSONArray pets) {
		this.context = context;
		this.pets = pets;

		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.photo_pet)
				.showImageOnFail(R.drawable.photo_pet)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

	}

	public VotePetListAdapter(Context context, JSONArray pets, VoteMainActivity activity) {
		this.context = context;
		this.pets = pets;
		this.mainActivity = activity;

		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.photo_pet)
				.showImageOnFail(R.drawable.photo_pet)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

	}

	@Override
	public int getCount() {
		// Rows map one-to-one onto pets, so setPets must be followed by notifyDataSetChanged for a
		// new array to show.
		return pets.length();
	}

	public void setPets(JSONArray petArray) {
		this.pets = petArray;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		PetViewHolder holder = null;

		// Only a new row pays for the inflation, the view lookups and the flip setup; a recycled
		// row reuses the holder stored in its tag.
		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.gridview_pet_row, parent, false);

			holder = new PetViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.textView3);
			holder.nicknameView = (TextView) convertView.findViewById(R.id.textView2);
			holder.fansCountView = (TextView) convertView.findViewById(R.id.textView4);
			holder.orderView = (TextView) convertView.findViewById(R.id.textView1);
			holder.petImageView = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.badgeView = (ImageView) convertView.findViewById(R.id.imageView2);
			holder.fansButton = (FlipImageView) convertView.findViewById(R.id.imageView3);

			holder.fansButton.setDrawable(context.getResources().getDrawable(R.drawable.star_request01));
			holder.fansButton.setFlippedDrawable(context.getResources().getDrawable(R.drawable.star_request02));

			holder.fansButton.setInterpolator(new AnticipateOvershootInterpolator());
			holder.fansButton.setRotationXEnabled(false);
			holder.fansButton.setRotationYEnabled(false);
			holder.fansButton.setRotationZEnabled(false);
			holder.fansButton.setRotationReversed(true);
			// The star is made non-clickable, and it is flipped only through setFlipped from the
			// fansBox listener below.
			holder.fansButton.setClickable(false);
			holder.fansButton.setDuration(300);

			holder.fansBox = (LinearLayout) convertView.findViewById(R.id.linearlayout_fans_box);
			holder.userBox = (LinearLayout) convertView.findViewById(R.id.linearlayout_user_box);

			convertView.setTag(holder);
		} else {
			holder = (PetViewHolder) convertView.getTag();
		}

		try {
			final JSONObject pet = pets.getJSONObject(position);

			holder.nameView.setText(StringUtils.decode(pet.getString("name")));
			holder.nicknameView.setText(StringUtils.decode(pet.getString("nickname")));
			holder.fansCountView.setText(pet.getString("fans_count"));

			holder.orderView.setText(pet.getString("order"));

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			ViewGroup.LayoutParams param = holder.petImageView.getLayoutParams();
			// Makes the photo height half the screen width minus 12 px; for example, a 1080 px
			// wide screen gives 528 px.
			param.height = (screenWidth / 2) - 12;

			imageLoader.displayImage(pet.getString("image"), holder.petImageView, imageOptions);

			// The second argument is false here and true in the click handler, which separates
			// restoring state while binding from toggling on a tap.
			if (pet.getString("is_fans").equals("0")) {
				holder.fansButton.setFlipped(false, false);
			} else {
				holder.fansButton.setFlipped(true, false);
			}

			// The holder variable is reassigned above, so the anonymous listener needs this final
			// copy to reach the row's views.
			final PetViewHolder holderRef = holder;

			// The listener is replaced on every bind, so a recycled row always acts on its current
			// position.
			holder.fansBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// prevent double click
					if (!isClickAllowed())
						return;

					if (!NetworkUtil.isConnected(context)) {
						ToastUtil.showToast(context, context.getResources().getString(R.string.warning_network_problem));
						return;
					}

					try {
						Logger.debug("***VotePetListAdapter***", pet.getString("pet_id"));

						// The values are read through pets at click time, so earlier toggles are
						// counted. For example, fans_count "12" with is_fans "0" becomes is_fans
						// "1" and fans_count 13, which getString shows as "13".
						int fansCount = Integer.parseInt(pets.getJSONObject(position).getString("fans_count"));

						if (pets.getJSONObject(position).getString("is_fans").equals("0")) {
							pets.getJSONObject(position).put("is_fans", "1");
							pets.getJSONObject(position).put("fans_count", fansCount + 1);
							holderRef.fansButton.setFlipped(true, true);
						} else {
							pets.getJSONObject(position).put("is_fans", "0");
							pets.getJSONObject(position).put("fans_count", fansCount - 1);
							holderRef.fansButton.setFlipped(false, true);
						}
						holderRef.fansCountView.setText(pets.getJSONObject(position).getString("fans_count"));

						if (mainActivity != null) {
							mainActivity.warnIfVoteFinished();
						}

						// The request is sent after the local change, so the star and count change
						// before the server answers.
						addFans(position);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * The first call seeds the last time 5000 ms in the past, so the first tap always passes.
	 * Every call stores its own time, including rejected ones. For taps at 0, 300 and 800 ms, the
	 * first passes, the second is rejected (300 ≤ 400) and the third passes (500 > 400).
	 */
	private boolean isClickAllowed() {
		if (lastClickTime == null) {
			lastClickTime = new Date();
			lastClickTime.setTime(new Date().getTime() - 5000);
		}

		Date now = new Date();
		// prevent double click
		boolean allowed = (now.getTime() - lastClickTime.getTime()) > 400;
		lastClickTime = now;

		return allowed;
	}

	/**
	 * Posts a set_add_fans request with the user's id and token and the pet's pet_id; this same
	 * call is used for both adding and removing a fan. If pet_id cannot be read, the request is
	 * still sent without it.
	 */
	private void addFans(int position) {
		final JSONObject pet;
		try {
			pet = pets.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		RequestParams params = new RequestParams();
		params.put("user_id", UserPreferences.getUserId(context));
		params.put("mode", "set_add_fans");
		params.put("app_id", "2");
		params.put("user_token", UserPreferences.getUserToken(context));

		try {
			params.put("pet_id", pet.getString("pet_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AppServerClient client = new AppServerClient(context, new ApiCallback() {

			@Override
			public void onSuccess() {
				Logger.debug("***VotePetListAdapter***", "onComplete");
				try {
					if (mainActivity != null) {
						mainActivity.showLoading();
						mainActivity.loadCampaignDetails();
					}
					AppSessionUtil.refreshFans(context);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(int statusCode, String message) {
				try {
					if (mainActivity != null) {
						mainActivity.showLoading();
						mainActivity.loadCampaignDetails();
					}
					AppSessionUtil.refreshFans(context);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable t) {
				try {
					if (mainActivity != null) {
						mainActivity.showLoading();
						mainActivity.loadCampaignDetails();
					}
					AppSessionUtil.refreshFans(context);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		Logger.debug("***VotePetListAdapter***", "onStart");
		client.post(params);

	}

}
