/*
 * Shows a coin lucky draw. A bundled video plays first, then a result panel fades in with the
 * drawn product, which arrives as a JSON intent extra. onCreate must call setupVideo and initViews
 * before bindProductInfo and playVideo, since those two assign the views that later steps use. The
 * user can confirm, open product details, or redraw. A redraw posts to the server, replaces
 * productJson and changeMark, rebinds the panel and replays the video. videoPlaying and
 * videoPosition carry playback state across onPause and onResume.
 */
package com.dravotec.petnfans.activity.coin;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.loopj.android.http.RequestParams;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.util.ConfirmDialog;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.ToastUtil;

import com.html.span.render.HtmlSpanner;
import com.html.span.render.HtmlTagHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinLuckyDrawActivity extends BaseActivity {

	private VideoView videoView;
	private JSONObject productJson;
	private LinearLayout resultLayout;

	private TextView productNameView;
	private TextView productDescView;
	private ImageView productImageView;
	private ImageView bottomImageView;
	private RatingBar ratingBar;

	/**
	 * Both are overwritten in onCreate from the intent extras. They are read again by
	 * requestRedraw and by the redraw dialog text.
	 */
	private String petType = "0";
	private String changeMark = "0";
	/**
	 * Playback offset saved in onPause. Zero means there is nothing to resume; the completion
	 * listener resets it to zero.
	 */
	private int videoPosition = 0;

	/**
	 * True from playVideo until the video completes.
	 */
	private boolean videoPlaying = false;

	public CoinLuckyDrawActivity() {
		super("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view reference is dropped after the base class teardown, and the root view's
		// drawables are released too.
		videoView = null;
		unbindDrawables(findViewById(R.id.rootView));
		System.gc();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coin_luckydraw);

		// A malformed json extra is only logged, leaving productJson unset; bindProductInfo then
		// fails inside its own catch.
		try {
			productJson = new JSONObject(getIntent().getStringExtra("json"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		petType = getIntent().getStringExtra("petSelect");
		changeMark = getIntent().getStringExtra("change_mark");

		// setupVideo assigns videoView and initViews assigns resultLayout, and playVideo needs
		// both, so this order must be kept.
		setupVideo();
		initViews();
		bindProductInfo();
		playVideo();
	}

	/**
	 * Back is ignored, so this screen is left only through the confirm button.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Hides the result panel and restarts the clip. It runs at creation and after each successful
	 * or partly parsed redraw reply.
	 */
	private void playVideo() {
		videoView.setVisibility(View.VISIBLE);
		resultLayout.setVisibility(View.GONE);
		videoPlaying = true;
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is saved only while playing. A pause after completion keeps videoPosition
		// at zero, so onResume does not replay a finished clip.
		if (videoPlaying) {
			videoPosition = videoView.getCurrentPosition();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Zero is skipped on the first resume because onCreate has already started playback.
		if (videoPosition != 0) {
			Logger.debug(logTag, "videoPostition:" + videoPosition);
			videoView.setVisibility(View.VISIBLE);
			videoView.seekTo(videoPosition);
			videoView.start();
		}
	}

	private void initViews() {
		resultLayout = (LinearLayout) findViewById(R.id.lucky_draw_result_root);

		productImageView = (ImageView) findViewById(R.id.lucky_draw_product_imageView);
		productNameView = (TextView) findViewById(R.id.lucky_draw_product_name_textview);
		productNameView.setGravity(Gravity.CENTER);
		productDescView = (TextView) findViewById(R.id.lucky_draw_product_other_textview);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		bottomImageView = (ImageView) findViewById(R.id.imageview_buttom);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomImageView
				.getLayoutParams();
		// The bottom image spans the screen width, and its height is scaled by PetUtils.scaleValue
		// from 105 and 320 against that width.
		params.width = metrics.widthPixels;
		params.height = PetUtils.scaleValue(105, 320, metrics.widthPixels);
		bottomImageView.setLayoutParams(params);

		findViewById(R.id.lucky_draw_confirm_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// SINGLE_TOP with CLEAR_TOP brings an existing CoinResultActivity in the
						// task to the front and clears the activities above it. finish() then
						// closes this screen.
						Intent i = new Intent(context, CoinResultActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				});

		findViewById(R.id.lucky_draw_redraw_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final ConfirmDialog dialog = new ConfirmDialog(context);
						dialog.setCancelable(false);
						// changeMark fills the format placeholder in both strings, and the results
						// are rendered as HTML.
						dialog.setMessage(Html.fromHtml(String.format(
								getString(R.string.coin_warning_redraw_msg),
								changeMark)));
						dialog.setPositiveText(Html.fromHtml(String.format(
								getString(R.string.coin_warning_luckydraw_confrim_button),
								changeMark)));
						dialog.setType(ConfirmDialog.DialogType.TYPE_TEXT_TWO_BUTTON);
						dialog.setNegativeListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.setPositiveListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// 重新抽獎
								requestRedraw();
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
		findViewById(R.id.giftbox_framelayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// productJson is read at click time, so after a redraw the dialog shows
						// the new product.
						ProductDetailDialog dialog = new ProductDetailDialog(
								productJson, context);
						dialog.setCloseable(true);
						dialog.show();
					}
				});
	}

	/**
	 * For English the en_ fields are used. Otherwise the localized name and description are used,
	 * each falling back to its en_ field when missing or JSON null. Any missing required key
	 * throws, is caught, and leaves later fields unset.
	 */
	private void bindProductInfo() {
		try {
			imageLoader.displayImage(productJson.getString("image"),
					productImageView, displayOptions);
			ratingBar.setRating(productJson.getInt("ranking"));
			if (UserPreferences.getLanguage(context).equals("en")) {
				productNameView.setText(productJson.getString("en_name"));
				HtmlTagHandler handler = new HtmlTagHandler();
				Spannable span = new HtmlSpanner(handler).fromHtml(productJson
						.getString("en_short_description"));
				productDescView.setText(span);
			} else {
				if (productJson.isNull("name")) {
					productNameView.setText(productJson.getString("en_name"));
				} else {
					productNameView.setText(productJson.getString("name"));
				}
				HtmlTagHandler handler = new HtmlTagHandler();
				if (productJson.isNull("short_description")) {
					Spannable span = new HtmlSpanner(handler).fromHtml(productJson
							.getString("en_short_description"));
					productDescView.setText(span);
				} else {
					Spannable span = new HtmlSpanner(handler).fromHtml(productJson
							.getString("short_description"));
					productDescView.setText(span);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sizeVideoView() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		// The video height is scaled by PetUtils.scaleValue from 580 and 320 against the screen
		// width.
		int height = PetUtils.scaleValue(580, 320, width);
		// videoView is first assigned here, so this method must run before anything touches the
		// video.
		videoView = (VideoView) findViewById(R.id.videoView);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView
				.getLayoutParams();
		params.width = width;
		params.height = height;
		videoView.setLayoutParams(params);
	}

	private void setupVideo() {
		sizeVideoView();
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// The panel fades in over 300 ms with a decelerating curve. The video stays
				// visible until the fade ends and is set GONE in onAnimationEnd.
				resultLayout.setVisibility(View.VISIBLE);

				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				// Clearing the state here stops onPause and onResume from restarting a finished
				// clip.
				videoPlaying = false;
				videoPosition = 0;
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(300);
				resultLayout.setAnimation(anim);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						videoView.setVisibility(View.GONE);
					}
				});
				anim.start();
			}
		});
		// Points the VideoView at the raw resource coin_lucky_draw inside this app's package.
		Uri uri = Uri.parse("android.resource://" + getPackageName()
				+ "/" + R.raw.coin_lucky_draw);
		videoView.setVideoURI(uri);
	}

	/**
	 * Posts mode set_change_user_gift with the user id, token, pet type and the current product's
	 * user_gift_id. Without that id the request is never sent and the progress dialog is closed.
	 */
	private void requestRedraw() {
		progressDialog.setCancelable(false);
		progressDialog.show();

		RequestParams param = new RequestParams();
		param.put("user_id", UserPreferences.getUserId(context));
		param.put("mode", "set_change_user_gift");
		param.put("user_token",
				UserPreferences.getUserToken(context));
		param.put("pet_type", petType + "");
		try {
			param.put("user_gift_id",
					productJson.getString("user_gift_id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
			progressDialog.dismiss();
			return;
		}

		new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

			@Override
			public void onResult(JSONObject result) {
				Logger.debug(logTag, result.toString());
				progressDialog.dismiss();
				try {
					// A result of "1" means the redraw was refused. The redraw button is hidden,
					// the server's error text is toasted, and the method returns before replaying
					// the video.
					if (!result.isNull("result")
							&& result.getString("result")
									.equals("1")) {
						findViewById(R.id.lucky_draw_redraw_button)
								.setVisibility(View.GONE);
						ToastUtil.showToast(context,
								result.getString("error"));
						return;
					}

					// If content is missing, the old productJson stays and is bound again below.
					try {
						productJson = result
								.getJSONObject("content");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					petType = petType + "";
					// The new change_mark becomes the price text in the next redraw dialog. If
					// mark is missing, the JSONException skips bindProductInfo.
					changeMark = result
							.getJSONObject("mark").getString(
									"change_mark");

					bindProductInfo();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The replay runs for every reply that is not "1", even when parsing above failed.
				playVideo();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// On a transport failure the status code picks the error toast. onError below only
				// closes the progress dialog.
				progressDialog.dismiss();
				ToastUtil.showHttpError(context, statusCode);
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				progressDialog.dismiss();
			}
		}).post(param);
	}
}
