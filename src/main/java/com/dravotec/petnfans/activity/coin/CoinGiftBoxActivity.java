/*
 * Shows the user's gift box as a grid of gifts and a detail card for the selected gift, and lets
 * the user redeem, open, call about or delete that gift. Loading the list fills GiftAdapter and
 * selects the first item, and each selection starts a detail request whose response fills the card
 * and then picks the action controls from the gift's mode and status. The shared state is
 * selectedPosition (an index into the adapter's current, possibly filtered list) and giftDetail
 * (the last detail record). Redeem and delete requests both act on the item at selectedPosition,
 * so they rely on it still matching the detail that is shown.
 */
package com.dravotec.petnfans.activity.coin;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.etsy.android.grid.StaggeredGridView;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks.ApiResultListener;
import com.dravotec.petnfans.activity.ActivityCallbacks.IntSelectListener;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.service.ServicesSearchShopListActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.session.UserPrefs;
import com.dravotec.petnfans.util.ConfirmDialog;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.ToastUtil;

import com.html.span.render.HtmlSpanner;
import com.html.span.render.HtmlTagHandler;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinGiftBoxActivity extends BaseActivity {

	/**
	 * Content object of the most recent accepted detail response; the action listeners and
	 * updateActionButtons read their fields from it.
	 */
	private JSONObject giftDetail;
	/**
	 * Gift type list parsed from a stored preference in onCreate; it stays null if that string is
	 * not a valid JSON array.
	 */
	private JSONArray giftTypes;
	private GiftCategoryPopup categoryPopup;
	private FrameLayout actionBox;
	private TextView actionTitle;

	private ViewAnimator listAnimator;
	private ViewAnimator detailAnimator;
	private LinearLayout retryLayout;

	private SeekBar seekBar;
	private StaggeredGridView gridView;
	private GiftAdapter giftAdapter;
	private LinearLayout productCard;
	private FrameLayout seekBarContainer;
	/**
	 * Set while a drag that began on the thumb is in progress, so moves that leave the thumb
	 * bounds are still passed to the SeekBar.
	 */
	private boolean seekBarTouched = false;
	/**
	 * Resting progress the slider starts at and returns to whenever a slide is not completed.
	 */
	private int seekBarStart = 5;
	private ImageView productImage;
	private TextView productNameTextView;
	private TextView productInfo1TextView;
	private TextView productInfo2TextView;
	private TextView productExpiryTextView;
	private LinearLayout shopLayout;
	private RatingBar ratingBar;
	/**
	 * Index into the adapter's current list, not the full list, so it has to be reset whenever
	 * that list changes.
	 */
	private int selectedPosition = 0;
	/**
	 * Gift id for the shop search, kept from the last detail record that had a non-null gift_id;
	 * an empty value disables the shop link.
	 */
	private String giftId = "";

	private boolean sortMenuVisible = false;

	public CoinGiftBoxActivity() {
		super(R.string.coin_gift_title);
	}

	/**
	 * Caches the views of one grid cell, so recycled cells skip the findViewById lookups.
	 */
	private class GiftViewHolder {
		private ImageView giftImage;
		private ImageView ringImage;
		private FrameLayout backgroundFrame;
		private FrameLayout statusFrame;
		private TextView statusText;
	}

	@Override
	protected void onDestroy() {
		// Runs the base teardown first, then passes the root view to the inherited
		// unbindDrawables.
		super.onDestroy();
		unbindDrawables(this.findViewById(R.id.rootView));
		System.gc();
	}

	@Override
	protected void onResume() {
		// Reports this activity's resume to Firebase Performance's AppStartTrace before the normal
		// resume runs.
		AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.coin.CoinGiftBoxActivity");
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so getIntent returns it, then reloads the whole list, which
		// selects the first gift again.
		setIntent(intent);
		loadUserGifts();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reports the create time to AppStartTrace before the base setup.
		AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.coin.CoinGiftBoxActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coin_gift_box);

		Logger.debug(logTag, UserPrefs.getString(context, "com.dravotec.petnfans.PROPERTY_APP_GIFT_TYPE_LIST"));

		try {
			// A parse failure is only logged, so any later use of giftTypes must allow for null.
			this.giftTypes = new JSONArray(UserPrefs.getString(context, "com.dravotec.petnfans.PROPERTY_APP_GIFT_TYPE_LIST"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		listAnimator = (ViewAnimator) this.findViewById(R.id.viewAnimator1);
		detailAnimator = (ViewAnimator) this.findViewById(R.id.viewAnimator);
		retryLayout = (LinearLayout) this.findViewById(R.id.viewanimator_retry_button);
		gridView = (StaggeredGridView) this.findViewById(R.id.grid_view);
		productCard = (LinearLayout) this.findViewById(R.id.product_card);

		productImage = (ImageView) findViewById(R.id.product_imageview);
		productNameTextView = (TextView) findViewById(R.id.product_name_textview);
		productInfo1TextView = (TextView) findViewById(R.id.product_info_1_textview);
		productInfo2TextView = (TextView) findViewById(R.id.product_info_2_textview);
		productExpiryTextView = (TextView) findViewById(R.id.product_expiry_textview);
		shopLayout = (LinearLayout) findViewById(R.id.product_shop_textView);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		actionBox = (FrameLayout) findViewById(R.id.FrameLayout_gift_action_box);
		actionTitle = (TextView) findViewById(R.id.FrameLayout_gift_action_box_title);

		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		// Parks the thumb at the resting value, which is 5 on a scale that the release check
		// treats as complete above 90.
		seekBar.setProgress(seekBarStart);
		// Only let the slider move when the drag starts on its thumb
		seekBar.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the SeekBar handle the event, and returning true consumes
				// it, so a tap or drag that starts away from the thumb cannot jump the slider.
				if (seekBar.getThumb().getBounds()
						.contains((int) event.getX(), (int) event.getY())) {
					Logger.debug(logTag, "contains");
					seekBarTouched = true;
					return false;
				} else if (seekBarTouched) {
					return false;
				} else {
					Logger.debug(logTag, "!contains");
					seekBarTouched = false;
					return true;
				}
			}
		});
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				Logger.debug(logTag, "onStopTrackingTouch");
				seekBarTouched = false;
				// A release past 90 counts as a completed slide and asks for confirmation; the bar
				// is left where it is until the dialog answers.
				if (bar.getProgress() > 90) {
					Logger.debug(logTag, "OKOK");
					showConfirmRedeemDialog();
				} else {
					// Any shorter slide springs back: for example, a release at 60 animates the
					// progress from 60 down to 5 over 200 ms.
					ValueAnimator anim = ValueAnimator.ofInt(
							bar.getProgress(), seekBarStart);
					anim.setDuration(200);

					anim.addUpdateListener(new AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							int animProgress = (Integer) valueAnimator
									.getAnimatedValue();
							seekBar.setProgress(animProgress);
						}
					});
					anim.start();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				Logger.debug(logTag, "onStartTrackingTouch");
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress,
					boolean fromUser) {
				if (fromUser) {
					Logger.debug(logTag, "onProgressChanged" + progress + ":"
							+ bar.getProgress());
				}
			}

		});
		seekBarContainer = (FrameLayout) this
				.findViewById(R.id.FrameLayout_seekbar);

		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Tapping the gift that is already selected does nothing, so its detail is not
				// fetched again.
				if (position == selectedPosition) {
					return;
				}

				// While offline the tap is ignored and the current selection stays.
				if (!isNetworkAvailable()) {
					return;
				}

				selectGift(position);
			}

		});

		retryLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isNetworkAvailable()) {
					return;
				}
				// Retries the full list load, which also resets the selection to the first gift.
				loadUserGifts();
			}
		});

		shopLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!giftId.equals("")) {
					Logger.debug(logTag, giftId);
					Intent intent = new Intent(context,
							ServicesSearchShopListActivity.class);
					intent.setAction("SEARCH_ACTION_GIFT");
					intent.putExtra("giftID", giftId);
					startActivity(intent);
				}
			}
		});

		productCard.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a dialog built from the last loaded detail record.
				new ProductDetailDialog(giftDetail, context).show();

			}
		});

		categoryPopup = new GiftCategoryPopup(context,
				new IntSelectListener() {

					@Override
					public void onSelected(int selectedType) {

						// Clears the highlight on the current item before filtering, because the
						// filtered list may no longer hold that item at the same index;
						// filterByGiftType sets it again when the list does not change.
						giftAdapter.setGiftSelected(selectedPosition, false);

						Logger.debug(logTag, "giftCategoryPopUpWindow: onItemClick");
						giftAdapter.filterByGiftType(selectedType);
					}

				});

		loadUserGifts();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The sort item stays hidden until a non-empty list has loaded, because sortMenuVisible is
		// only set to true in the success path of loadUserGifts.
		getMenuInflater().inflate(R.menu.coin_gift_box_menu, menu);

		MenuItem sorts = menu.findItem(R.id.coin_gift_box_menu_sort);
		sorts.setVisible(sortMenuVisible);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Logger.debug(logTag, "onOptionsItemSelected");
		int id = item.getItemId();

		if (id == R.id.coin_gift_box_menu_sort) {
			// The category popup is anchored to the menu item's view, and a second tap while it is
			// open does nothing.
			View anchor = findViewById(R.id.coin_gift_box_menu_sort);
			if (!categoryPopup.isShowing()) {
				categoryPopup.showAt(anchor);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each show*Action method restyles the single action box and swaps its click listener, so only
	 * one action is offered at a time.
	 */
	private void showCheckCouponAction() {
		actionBox.setBackgroundColor(Color.WHITE);
		actionTitle.setText(R.string.coin_cash_coupon_redeem_action_check_coupon);
		actionTitle.setTextColor(getResources().getColor(R.color.app_main_color));
		actionBox.setOnClickListener(checkCouponClickListener);
		actionBox.setVisibility(View.VISIBLE);
	}

	private void showRedeemAction() {
		actionBox.setBackgroundResource(R.drawable.coin_contact_us_box);
		actionTitle.setText(R.string.coin_cash_coupon_redeem_action);
		actionTitle.setTextColor(Color.WHITE);
		actionBox.setOnClickListener(redeemClickListener);
		actionBox.setVisibility(View.VISIBLE);
	}

	private void showDeleteAction() {
		actionBox.setBackgroundResource(R.drawable.coin_delete_gift_box);
		actionTitle.setText(R.string.coin_delete_gift);
		actionTitle.setTextColor(Color.WHITE);
		actionBox.setOnClickListener(deleteClickListener);
		actionBox.setVisibility(View.VISIBLE);
	}

	private void showContactUsAction() {
		actionBox.setBackgroundResource(R.drawable.coin_contact_us_box);
		actionTitle.setText(R.string.coin_product_contact_us);
		actionTitle.setTextColor(Color.WHITE);
		actionBox.setOnClickListener(contactClickListener);
		actionBox.setVisibility(View.VISIBLE);
	}

	private void showLinkAction() {
		actionBox.setBackgroundResource(R.drawable.coin_contact_us_box);
		actionTitle.setText(R.string.coin_cash_coupon_redeem_action);
		actionTitle.setTextColor(Color.WHITE);
		actionBox.setOnClickListener(linkClickListener);
		actionBox.setVisibility(View.VISIBLE);
	}

	/**
	 * Chooses the controls from the detail's mode and the list item's status. Mode 0 uses the
	 * slider while status is 0, mode 1 offers a contact action, mode 5 offers redeem and then
	 * check coupon, mode 6 opens a link, and status 3 (or 1 in modes 0 and 1) offers delete. For
	 * example, mode "5" with status 1 shows the check coupon action.
	 */
	private void updateActionButtons() {
		try {
			int status = giftAdapter.getGiftItem(selectedPosition).status;
			if (giftDetail.getString("mode").equals("0")) {
				// Statuses other than 0, 1 and 3 match no branch here, so the controls keep
				// whatever state they had before.
				if (status == 3 || status == 1) {
					seekBarContainer.setVisibility(View.GONE);
					showDeleteAction();
				} else if (status == 0) {
					actionBox.setVisibility(View.GONE);
					resetSeekBar();
				}
			} else if (giftDetail.getString("mode").equals("1")) {
				seekBarContainer.setVisibility(View.GONE);
				if (status == 3 || status == 1) {
					showDeleteAction();
				} else if (status == 0) {
					showContactUsAction();
				}
			} else if (giftDetail.getString("mode").equals("5")) {
				seekBarContainer.setVisibility(View.GONE);
				if (status == 3) {
					showDeleteAction();
				} else if (status == 0) {
					showRedeemAction();
				} else if (status == 1) {
					showCheckCouponAction();
				}
			} else if (giftDetail.getString("mode").equals("6")) {
				seekBarContainer.setVisibility(View.GONE);
				if (status == 3) {
					showDeleteAction();
				} else if (status == 0) {
					showLinkAction();
				} else if (status == 1) {
					showDeleteAction();
				}
			} else {
				ToastUtil.showToast(context, getString(R.string.warning_error));
				seekBarContainer.setVisibility(View.GONE);
				actionBox.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Rebuilds the options menu after every update, whichever branch was taken.
		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// The back key closes an open category popup first and only leaves the activity when none
		// is showing.
		if (categoryPopup.isShowing()) {
			categoryPopup.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	private void deleteGift() {
		// The progress dialog is not cancelable, which blocks input until the request ends in a
		// result, failure or error.
		progressDialog.setCancelable(false);
		progressDialog.show();

		RequestParams requestParams = new RequestParams();
		requestParams.put("mode", "set_del_user_gift");
		requestParams.put("user_id", UserPreferences.getUserId(context));
		requestParams.put("user_token", UserPreferences.getUserToken(context));
		requestParams.put("user_gift_id",
				giftAdapter.getGiftItem(selectedPosition).userGiftId);
		// Sends the request id from the latest detail request, since this method does not generate
		// a new one.
		requestParams.put("request_id", requestId);

		AppServerClient asc = new AppServerClient(context,
				new ApiResultListener() {

					@Override
					public void onResult(JSONObject response) {

						Logger.debug(logTag, response.toString());

						// Removes the item from the local list only once the server has answered,
						// using the index that was selected when the request was sent.
						giftAdapter.removeGift(selectedPosition);

						if (giftAdapter.getCount() == 0) {
							progressDialog.cancel();

							// An emptied list switches to the same child that is shown for an
							// empty gift box.
							listAnimator.setDisplayedChild(2);
						} else {

							// Selects the first remaining item directly instead of through
							// selectGift, because the old index may now be out of range or point
							// at a different gift.
							selectedPosition = 0;
							loadGiftDetail(0);
							giftAdapter.setGiftSelected(0, true);

							giftAdapter.notifyDataSetChanged();
							progressDialog.cancel();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] result, Throwable error) {
						Logger.debug(logTag, error.toString());
						progressDialog.cancel();
						ToastUtil.showHttpError(context, statusCode);

					}

					@Override
					public void onError(int statusCode, String message) {
						Logger.debug(logTag, message);
						progressDialog.cancel();
					}
				});
		asc.post(requestParams);
	}

	private void loadGiftDetail(int position) {
		Logger.debug(logTag, "getGiftDetail " + position);
		// Child 1 of the detail animator is shown while loading, child 0 on success, and child 2
		// on any failure.
		detailAnimator.setDisplayedChild(1);
		// A new id for each call lets onResult drop replies to earlier selections, so only the
		// newest selection fills the card.
		requestId = PetUtils.generateRequestId();

		RequestParams requestParams = new RequestParams();
		requestParams.put("mode", "get_gift_detail");
		requestParams.put("user_id", UserPreferences.getUserId(context));
		requestParams.put("user_token", UserPreferences.getUserToken(context));
		requestParams.put("user_gift_id", giftAdapter.getGiftItem(position).userGiftId);
		requestParams.put("request_id", requestId);

		AppServerClient asc = new AppServerClient(context, new ApiResultListener() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable error) {
				Logger.debug(logTag, error.toString());
				detailAnimator.setDisplayedChild(2);
			}

			@Override
			public void onError(int statusCode, String message) {
				Logger.debug(logTag, message);
				detailAnimator.setDisplayedChild(2);

			}

			@Override
			public void onResult(JSONObject response) {
				Logger.debug(logTag, response.toString());
				try {
					// Ignore responses to an older detail request
					if (!response.getString("request_id").equals(requestId)) {
						return;
					}

					JSONObject giftRecord = response.getJSONObject("content");
					// Stored before the views are filled, so a later exception still leaves
					// giftDetail pointing at this record.
					giftDetail = giftRecord;

					imageLoader.displayImage(giftRecord.getString("gift_image"), productImage, displayOptions);
					ratingBar.setRating(giftRecord.getInt("ranking"));
					productInfo1TextView.setText(getString(R.string.coin_product_redeem_code) + "\n" + giftRecord.getString("redeem_code"));
					try {
						// Trims end_time from a date-and-time value to the date alone; if the text
						// does not parse, the expiry line keeps its previous text and the card is
						// still shown.
						String reg = "yyyy-MM-dd HH:mm:ss";
						SimpleDateFormat sdf = new SimpleDateFormat(reg);

						SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
						Date date = sdf.parse(giftRecord.getString("end_time"));
						String formattedDate = sdf2.format(date);
						productExpiryTextView.setText(getString(R.string.coin_product_expiry_date) + formattedDate);
					} catch (ParseException pe) {
						pe.printStackTrace();
					}
					// English uses the en_ fields, and every other language setting falls back to
					// the name and short_description fields.
					if (UserPreferences.getLanguage(context).equals("en")) {
						productNameTextView.setText(giftRecord.getString("en_name"));
						HtmlTagHandler htmlTagHandler = new HtmlTagHandler();
						Spannable spannable = new HtmlSpanner(htmlTagHandler).fromHtml(giftRecord.getString("en_short_description"));

						productInfo2TextView.setText(spannable);
						productInfo2TextView.setVisibility(View.VISIBLE);
					} else {
						HtmlTagHandler htmlTagHandler = new HtmlTagHandler();
						Spannable spannable = new HtmlSpanner(htmlTagHandler)
								.fromHtml(giftRecord
										.getString("short_description"));
						Logger.debug("TESTING", spannable.toString());
						productInfo2TextView.setText(spannable);
						productInfo2TextView.setVisibility(View.VISIBLE);
						productNameTextView.setText(giftRecord.getString("name"));
					}

					// A null gift_id leaves giftId unchanged, so it can still hold the id of a
					// previously shown gift.
					if (!giftRecord.isNull("gift_id")) {
						giftId = giftRecord.getString("gift_id");
					}

					detailAnimator.setDisplayedChild(0);

					// Runs only when every field above was read, because any exception jumps to
					// the failure child.
					updateActionButtons();
				} catch (Exception e) {
					e.printStackTrace();
					detailAnimator.setDisplayedChild(2);
				}

			}
		});
		asc.post(requestParams);
	}

	private void showConfirmRedeemDialog() {
		// Not cancelable, so the user must choose one of the two buttons and the slider cannot be
		// left stranded past the threshold.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(com.dravotec.petnfans.R.string.common_warning);
		builder.setMessage(com.dravotec.petnfans.R.string.coin_confirm_get_gift_msg);
		// The positive answer sits on the negative button slot and cancel on the neutral slot;
		// only cancel returns the slider to its resting value.
		builder.setNegativeButton(com.dravotec.petnfans.R.string.common_yes,
				new AlertDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						redeemGift();
					}
				});
		builder.setNeutralButton(com.dravotec.petnfans.R.string.common_cancel,
				new AlertDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						resetSeekBar();
					}
				});
		builder.show();
	}

	OnClickListener linkClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			try {
				// Opens the detail's link field with ACTION_VIEW; a missing field is only logged
				// and nothing opens.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(giftDetail.getString("link")));
				startActivity(browserIntent);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	};

	OnClickListener redeemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context,
					CoinGiftRedemptionMethod1Activity.class);
			// Passes the whole detail record as a JSON string; the empty action tells the
			// redemption screen to start a redemption.
			intent.putExtra("json", giftDetail.toString());
			intent.setAction("");
			startActivity(intent);
		}
	};

	OnClickListener checkCouponClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context,
					CoinGiftRedemptionMethod1Activity.class);
			intent.putExtra("json", giftDetail.toString());
			// Same screen and payload as redeemClickListener, but the SHOW_RECORD action tells it
			// to show the existing record.
			intent.setAction("SHOW_RECORD");
			startActivity(intent);
		}
	};

	OnClickListener deleteClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final ConfirmDialog confirmDialog = new ConfirmDialog(context);
			confirmDialog
					.setTitle(com.dravotec.petnfans.R.string.coin_cash_coupon_redeem_confirm_alert_delete_title);
			confirmDialog.setType(ConfirmDialog.DialogType.TYPE_TEXT_TWO_BUTTON);
			confirmDialog.setPositiveListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
					// The delete request starts only after the user confirms in the dialog.
					deleteGift();
				}
			});
			confirmDialog.show();
		}
	};

	OnClickListener contactClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			try {
				final ConfirmDialog dialog = new ConfirmDialog(context);
				// Fills the format string with the redeem code and the phone number; if either
				// field is missing the dialog is never shown.
				dialog.setMessage(Html.fromHtml(String.format(getString(R.string.coin_warning_record_redeem_code), giftDetail.getString("redeem_code"), giftDetail.getString("phone"))));
				dialog.setPositiveText(R.string.coin_product_call_now);
				dialog.setType(ConfirmDialog.DialogType.TYPE_TEXT_TWO_BUTTON);
				dialog.setCancelable(false);
				dialog.setPositiveListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// ACTION_DIAL opens the dialer with the number filled in and does not
							// place the call; the dialog stays open behind it.
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + giftDetail.getString("phone")));
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				dialog.setNegativeListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private void redeemGift() {
		progressDialog.setCancelable(false);
		progressDialog.show();

		RequestParams requestParams = new RequestParams();
		requestParams.put("mode", "set_redeem_user_gift");
		requestParams.put("user_id", UserPreferences.getUserId(context));
		requestParams.put("user_token", UserPreferences.getUserToken(context));
		// Uses the item at selectedPosition when the request is sent, and sends no request id.
		requestParams.put("user_gift_id",
				giftAdapter.getGiftItem(selectedPosition).userGiftId);

		AppServerClient asc = new AppServerClient(context,
				new ApiResultListener() {

					@Override
					public void onResult(JSONObject response) {

						progressDialog.cancel();

						// On success the item is marked redeemed locally, so updateActionButtons
						// switches the controls, for example to check coupon for mode 5.
						giftAdapter.setGiftStatus(selectedPosition, 1);
						giftAdapter.notifyDataSetChanged();

						updateActionButtons();
						Logger.debug(logTag, response.toString());

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] result, Throwable error) {

						// On failure the slider goes back to its resting value so the user can try
						// again.
						resetSeekBar();

						progressDialog.cancel();

						ToastUtil.showHttpError(context, statusCode);

					}

					@Override
					public void onError(int statusCode, String message) {
						resetSeekBar();
						progressDialog.cancel();
					}
				});
		asc.post(requestParams);
	}

	/**
	 * Shows the slider at its resting value and hides the action box, the state used for an
	 * unredeemed mode 0 gift.
	 */
	private void resetSeekBar() {
		seekBarContainer.setVisibility(View.VISIBLE);
		seekBar.setProgress(seekBarStart);
		actionBox.setVisibility(View.GONE);
	}

	private void loadUserGifts() {

		// List animator children: 1 while loading, 0 for the grid, 2 for an empty list, a server
		// error or a bad response, and 3 for an HTTP failure.
		listAnimator.setDisplayedChild(1);

		RequestParams requestParams = new RequestParams();
		requestParams.put("mode", "get_user_gift");
		requestParams.put("user_id", UserPreferences.getUserId(context));
		requestParams.put("user_token", UserPreferences.getUserToken(context));

		AppServerClient asc = new AppServerClient(context, new ApiResultListener() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable error) {
				Logger.debug(logTag, error.toString());
				listAnimator.setDisplayedChild(3);
			}

			@Override
			public void onError(int statusCode, String message) {
				Logger.debug(logTag, message);
				listAnimator.setDisplayedChild(2);
			}

			@Override
			public void onResult(JSONObject response) {

				try {
					ArrayList<CoinProductItem> arrayList = parseGifts(response.getJSONObject("content").getJSONArray("gift"));
					if (arrayList.size() == 0) {
						listAnimator.setDisplayedChild(2);
						return;
					}
					// Each successful load builds a new adapter, which drops any type filter that
					// was active.
					giftAdapter = new GiftAdapter(arrayList, context);
					gridView.setAdapter(giftAdapter);

					// Selecting index 0 also clears the flag at the old selectedPosition, which,
					// on a fresh adapter, sets the first item's flag false before setting it true
					// again.
					selectGift(0);

					sortMenuVisible = true;
					invalidateOptionsMenu();
					listAnimator.setDisplayedChild(0);
				} catch (JSONException e) {
					e.printStackTrace();
					listAnimator.setDisplayedChild(2);
				}
			}
		});
		asc.post(requestParams);
	}

	/**
	 * Moves the highlight from the old index to the new one, redraws the grid and fetches the new
	 * detail; the caller must ensure giftPosition is valid in the current list.
	 */
	public void selectGift(int giftPosition) {

		giftAdapter.setGiftSelected(selectedPosition, false);
		selectedPosition = giftPosition;
		giftAdapter.setGiftSelected(giftPosition, true);
		giftAdapter.notifyDataSetChanged();
		loadGiftDetail(giftPosition);

	}

	/**
	 * Sets the title to the matching type's English or Chinese name and highlights that row in the
	 * popup, or restores the default title for all types, then selects the item at selectedPos.
	 */
	public void showFilteredType(int selectedPos, int selectedType) {
		if (selectedType != GiftCategoryPopup.ALL_TYPES) {
			try {
				// Every entry whose id matches is applied in turn, so if there are duplicates the
				// last one sets the title and popup row.
				for (int i = 0; i < giftTypes.length(); i++) {
					JSONObject giftType = giftTypes.getJSONObject(i);

					if (giftType.getInt("gift_type_id") == selectedType) {

						if (UserPreferences.getLanguage(context).equals("en")) {
							setTitle(giftType.getString("en_type"));
						} else {
							setTitle(giftType.getString("zh_type"));
						}

						categoryPopup.selectCategory(i);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			setTitle(R.string.coin_gift_title);
		}
		selectGift(selectedPos);
	}

	/**
	 * Holds the full gift list and the subset currently shown, and swaps between them when a type
	 * filter is applied.
	 */
	private class GiftAdapter extends BaseAdapter {

		private ArrayList<CoinProductItem> gifts;
		private ArrayList<CoinProductItem> allGifts;
		private LayoutInflater inflater;
		private Context context;
		// 999 means no type filter
		private int filterType = GiftCategoryPopup.ALL_TYPES;

		public GiftAdapter(ArrayList<CoinProductItem> list, Context context) {
			super();
			this.gifts = new ArrayList<>();
			this.allGifts = new ArrayList<>();
			// Both fields end up referring to the passed list, so until a type filter is applied
			// the shown and full lists are the same object.
			this.gifts = list;
			this.allGifts = list;
			this.context = context;
			inflater = ((Activity) context).getLayoutInflater();

		}

		@Override
		public int getCount() {
			return gifts.size();
		}

		public CoinProductItem getGiftItem(int position) {

			// An index outside the current list returns null after logging, instead of throwing.
			try {
				return gifts.get(position);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public Object getItem(int position) {
			return getGiftItem(position);
		}

		@Override
		public long getItemId(int i) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GiftViewHolder holder;

			if (convertView == null) {

				// Cell size is computed once per new cell from the screen width: a quarter of the
				// width minus 35 dp, for example 270 - 105 = 165 px on a 1080 px wide screen where
				// 35 dp is 105 px.
				WindowManager wm = (WindowManager) this.context
						.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);

				int width = (metrics.widthPixels / 4)
						- (int) DensityUtil.dpToPx(this.context, 35);

				convertView = inflater.inflate(R.layout.grid_coin_gift_box,
						parent, false);
				holder = new GiftViewHolder();
				holder.giftImage = (ImageView) convertView
						.findViewById(R.id.circularImageView2);
				holder.ringImage = (ImageView) convertView
						.findViewById(R.id.circularImageView3);
				holder.backgroundFrame = (FrameLayout) convertView
						.findViewById(R.id.FrameLayout_bg);
				holder.statusFrame = (FrameLayout) convertView
						.findViewById(R.id.frameLayout_status_bg);
				holder.statusText = (TextView) convertView
						.findViewById(R.id.textView_status_text);

				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.giftImage
						.getLayoutParams();
				layoutParams.width = width;
				layoutParams.height = width;
				holder.giftImage.setLayoutParams(layoutParams);

				FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) holder.ringImage
						.getLayoutParams();
				layoutParams2.width = width;
				layoutParams2.height = width;
				holder.ringImage.setLayoutParams(layoutParams2);

				LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) holder.backgroundFrame
						.getLayoutParams();
				// The background frame is 15 dp larger than the image in each direction, so at
				// that density it is 165 + 45 = 210 px.
				layoutParams3.width = width
						+ (int) DensityUtil.dpToPx(this.context, 15);
				layoutParams3.height = width
						+ (int) DensityUtil.dpToPx(this.context, 15);
				holder.backgroundFrame.setLayoutParams(layoutParams3);

				convertView.setTag(holder);
			} else {

				holder = (GiftViewHolder) convertView.getTag();
			}
			try {

				CoinProductItem productItem = gifts.get(position);
				// The selected flag on the item drives the frame's selected drawable state, which
				// is how the current choice is highlighted.
				holder.backgroundFrame.setSelected(productItem.selected);

				if (productItem.status == 0) // unredeemed
				{
					holder.ringImage.setVisibility(View.GONE);
					holder.statusFrame.setVisibility(View.GONE);
				} else if (productItem.status == 1) // redeemed
				{
					holder.ringImage.setVisibility(View.VISIBLE);
					holder.statusFrame.setBackgroundResource(R.drawable.gift_redeemed_ring);
					holder.statusFrame.setVisibility(View.VISIBLE);
					holder.statusText.setText("R");
				} else if (productItem.status == 3) // expired
				{
					holder.ringImage.setVisibility(View.VISIBLE);
					holder.statusFrame.setBackgroundResource(R.drawable.gift_expired_ring);
					holder.statusFrame.setVisibility(View.VISIBLE);
					holder.statusText.setText("E");
				}

				// Loads the image into the view for every bind, recycled cells included, so a
				// reused cell shows the new item's picture.
				imageLoader.displayImage(productItem.imageUrl, holder.giftImage, displayOptions);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public void setGiftStatus(int selectedPosition, int status) {
			// Goes through the activity's adapter field, so it changes the item at that index in
			// the list currently shown.
			CoinGiftBoxActivity.this.giftAdapter.getGiftItem(selectedPosition).status = status;
		}

		public void removeGift(int giftPosition) {
			// Removes the item at that index from the shown list and then removes the same object
			// from the full list.
			allGifts.remove(gifts.remove(giftPosition));
		}

		public void setGiftSelected(int giftPosition, boolean selected) {
			try {
				// A bad index is logged and ignored, so callers may pass a stale selectedPosition.
				gifts.get(giftPosition).selected = selected;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Re-applying the current filter only restores the highlight. A new type builds a fresh
		 * subset from the full list; for example, asking for a type with no gifts shows a toast
		 * and keeps the current list and filter.
		 */
		private void filterByGiftType(int type) {

			if (this.filterType == type) {
				setGiftSelected(selectedPosition, true);
				return;
			}

			if (type == GiftCategoryPopup.ALL_TYPES) {
				// Restoring all types puts the full list back and highlights the popup's first
				// row, then selects index 0 through the activity.
				gifts = allGifts;
				notifyDataSetChanged();
				this.filterType = type;
				CoinGiftBoxActivity.this.categoryPopup.selectCategory(0);
				if (context instanceof CoinGiftBoxActivity){
					((CoinGiftBoxActivity) context).showFilteredType(0, type);
				}
				return;
			}

			ArrayList<CoinProductItem> arrayList = new ArrayList<CoinProductItem>();

			for (int i = 0; i < allGifts.size(); i++) {
				if (allGifts.get(i).giftTypeId == type) {
					arrayList.add(allGifts.get(i));
				}
			}

			if (arrayList.size() == 0) {
				ToastUtil.showToast(this.context,
						R.string.coin_product_not_found);
				setGiftSelected(selectedPosition, true);
			} else {
				this.filterType = type;
				gifts = arrayList;
				notifyDataSetChanged();
				// The activity reselects index 0, because the old selectedPosition refers to the
				// list from before the filter.
				if (context instanceof CoinGiftBoxActivity){
					((CoinGiftBoxActivity) context).showFilteredType(0, type);
				}
			}
		}
	}

	/**
	 * Turns each JSON entry into an unselected CoinProductItem; an entry missing any required
	 * field is skipped, so the result can be shorter than the input or empty.
	 */
	public ArrayList<CoinProductItem> parseGifts(JSONArray jsonArray) {
		ArrayList<CoinProductItem> arrayList = new ArrayList<CoinProductItem>();

		for (int i = 0; i < jsonArray.length(); i++) {
			CoinProductItem ci = new CoinProductItem();

			try {
				JSONObject jobject = jsonArray.getJSONObject(i);
				Logger.debug(logTag, jobject.toString());
				ci.selected = false;
				ci.giftId = jobject.getString("gift_id");
				ci.userGiftId = jobject.getString("user_gift_id");
				ci.imageUrl = jobject.getString("image");
				ci.status = jobject.getInt("status");
				ci.giftTypeId = jobject.getInt("gift_type_id");
				arrayList.add(ci);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return arrayList;
	}

	@Override
	protected void onStart() {
		// Reports the start time to AppStartTrace before the base onStart.
		AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.coin.CoinGiftBoxActivity");
		super.onStart();
	}
}
