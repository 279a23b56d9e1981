/*
 * Shows the user's coin balance, today's gain, a newest-first transaction history and a list of
 * notice banners, all filled from one get_user_balance request, and lets the user switch between
 * the history and notice lists. Once a balance reply has carried a rand_gift_mark, the egg image
 * opens a pet-type selection dialog; confirming it posts set_user_gift and hands the reply to
 * CoinLuckyDrawActivity. The menu opens either a full-screen rules dialog, filled by a
 * get_gift_rules request through RoleAdapter, or CoinGiftBoxActivity. Both ViewAnimators use the
 * same child order: 1 while a request runs, 0 for content, 2 for an unreadable reply or API error,
 * and 3 for an HTTP failure.
 */
package com.dravotec.petnfans.activity.coin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dravotec.loginlibrary.LoginVerifyMainActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks.ApiResultListener;
import com.dravotec.petnfans.activity.ActivityCallbacks.ScrollChangeListener;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.session.UserPrefs;
import com.dravotec.petnfans.util.ConfirmDialog;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.StickyScrollView;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinResultActivity extends BaseActivity {

	private LinearLayout historyList;
	private ListView roleList;
	private TextView balanceText, todayChangeText;
	

	private StickyScrollView scrollView;

	private ImageView eggImage;
	private FrameLayout postFrame, historyFrame;
	private TextView postTitle, historyTitle;
	private LinearLayout postList;
	/**
	 * mainAnimator switches the page between its request states; roleAnimator does the same inside
	 * the rules dialog and is rebound each time that dialog is built.
	 */
	private ViewAnimator mainAnimator, roleAnimator;
	private LinearLayout retryButton, roleRetryButton;
	private LinearLayout actionBar;
	
	/**
	 * Replaced with a new Dialog on every showRoleDialog call and read by its close button.
	 */
	private Dialog roleDialog;
	/**
	 * Set by loadBalance just before showPosts runs, so showPosts can rely on it being non-null.
	 */
	private JSONArray notices;	
	/**
	 * Stays empty until a balance reply has a non-null rand_gift_mark, and a later reply without
	 * that key keeps the earlier value. It gates the egg click and is formatted into the lucky
	 * draw dialog message.
	 */
	String randGiftMark = "";
	/**
	 * Kept so showPetTypeDialog can refuse to open a second dialog while one is showing, and so
	 * the button listeners can dismiss it.
	 */
	private ConfirmDialog luckyDrawDialog;
	
	/**
	 * Hands the page title resource to BaseActivity.
	 */
	public CoinResultActivity() {
		super(R.string.coin_result_page_title);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passes the layout root to BaseActivity's unbindDrawables once the activity is being
		// destroyed.
		unbindDrawables(findViewById(R.id.rootView));		
		
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.coin.CoinResultActivity");
		super.onResume();
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lucky_draw_menu, menu);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see this newest intent instead of the one the
		// activity was created with; the reload then refreshes balance, history and notices.
		setIntent(intent);
		Logger.debug(logTag, "onNewIntent");
		loadBalance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		
		if (item.getItemId() == R.id.lucky_draw_menu_info) {
			showRoleDialog();
			return true;			
		}
		
		if (item.getItemId() == R.id.lucky_draw_menu_gift) {
			Intent intent = new Intent(this, CoinGiftBoxActivity.class);
			startActivity(intent);
			return true;			
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.coin.CoinResultActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coin_result);
		
		// Starts a gift-type load on a client built without a listener, so nothing on this page
		// waits for or reads its result.
		AppServerClient appClient = new AppServerClient(context);
		appClient.loadGiftTypes();
		
		mainAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);
		retryButton = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
		scrollView = (StickyScrollView) findViewById(R.id.ScrollView);
		
		initViews();
		
		scrollView.setOnStickyScrollChangeListener(new ScrollChangeListener() {
			@Override
			public void onScrollChanged(StickyScrollView sender, int l, int t, int oldl, int oldt) {
				
				// A rising scroll offset means the content is moving up: the egg is dimmed to
				// alpha 100 of 255. Any other change, including an equal offset, restores full
				// opacity.
				if (t > oldt) {
					eggImage.setImageAlpha(100);
				} else {
					eggImage.setImageAlpha(255);
				}
				
			}
		});
				
		loadBalance();
		
		retryButton = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While offline the retry tap is ignored and the animator keeps showing its error
				// child.
				if (!isNetworkAvailable()) {
					return;
				}
										
				loadBalance();
			}
		});
	}
	
	/**
	 * Binds the views and wires the two header frames as tabs: each colours its own title with the
	 * main colour, greys the other, shows only its list and then scrolls the tab bar up.
	 */
	private void initViews() {
		eggImage = (ImageView) findViewById(R.id.imageView_get_egg);
		postFrame = (FrameLayout) findViewById(R.id.framelayout_post);
		historyFrame = (FrameLayout) findViewById(R.id.framelayout_history);
		postTitle = (TextView) findViewById(R.id.post_title_textview);
		historyTitle = (TextView) findViewById(R.id.history_title_textview);
		postList = (LinearLayout) findViewById(R.id.postlist_linearlayout);
		historyList = (LinearLayout) findViewById(R.id.historylist_linearlayout);
		actionBar = (LinearLayout) findViewById(R.id.linearlayout_actionbar);
		
		balanceText = (TextView) findViewById(R.id.textView2);
		todayChangeText = (TextView) findViewById(R.id.textView4);


		// Set OnClickListener
		postFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				postTitle.setTextColor(getResources().getColor(R.color.app_main_color));
				historyTitle.setTextColor(getResources().getColor(R.color.Gray));

				postList.setVisibility(View.VISIBLE);
				historyList.setVisibility(View.GONE);
				
				// Scrolling to the action bar keeps the newly shown list starting just below the
				// tab headers.
				scrollToActionBar();
			}

		});

		historyFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				postTitle.setTextColor(getResources().getColor(R.color.Gray));
				historyTitle.setTextColor(getResources().getColor(R.color.app_main_color));

				postList.setVisibility(View.GONE);
				historyList.setVisibility(View.VISIBLE);
				
				scrollToActionBar();
			}
		});
		
		eggImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				
				// Without a gift mark from the server the egg only shows a toast; the selection
				// dialog needs the mark for its message.
				if (randGiftMark.equals("")) {
					ToastUtil.showToast(context, R.string.coin_get_egg_coming_soon);
				} else {
					
					showPetTypeDialog();
					
				}
			}
		});

		// Both lists stay hidden until a balance reply fills them.
		postList.setVisibility(View.GONE);
		historyList.setVisibility(View.GONE);

	}
	
	/**
	 * Rebuilds the notice list from notices, loading each entry's banner_image URL into its own
	 * inflated row. An entry whose lookup throws is skipped and the others are still added.
	 * Afterwards the post tab is selected, so every balance reply carrying notices switches the
	 * page to that tab.
	 */
	private void showPosts() {

		LayoutInflater inflater = ((Activity) context).getLayoutInflater();

		postList.removeAllViews();

		for (int i = 0; i < notices.length(); i++) {
			try {

				View view = inflater.inflate(R.layout.list_coin_post, null, false);

				ImageView banner = (ImageView) view.findViewById(R.id.post_imageview);

				imageLoader.displayImage(notices.getJSONObject(i).getString("banner_image"), banner, displayOptions);

				postList.addView(view);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		postTitle.setTextColor(getResources().getColor(R.color.app_main_color));
		historyTitle.setTextColor(getResources().getColor(R.color.Gray));

		postList.setVisibility(View.VISIBLE);
		historyList.setVisibility(View.GONE);
	}

	/**
	 * data maps date keys to arrays of transactions. The list is cleared first, then each date
	 * gets a header row followed by one row per transaction, dates newest first.
	 */
	private void showHistory(JSONObject data) {

		historyList.removeAllViews();

		LayoutInflater inflater = ((Activity) context).getLayoutInflater();

		JSONArray names = data.names();
		// names() gives null for an object with no keys; the list has already been cleared, so the
		// history simply ends up empty.
		if (names == null) {
			return;
		}
		List<String> dates = new ArrayList<String>();

		for (int i = 0; i < names.length(); i++) {
			try {
				dates.add(names.getString(i));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// The comparator never returns 0: it gives -1 when the first date is later and 1
		// otherwise, so later days sort first. Comparing a later day with an earlier one gives -1,
		// and the reverse gives 1. A key that does not parse as yyyy-MM-dd also gives 1.
		Collections.sort(dates, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareDates((String) o1, (String) o2);
			}

			public int compareDates(String firstDate, String secondDate) {

				try {

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date date1 = sdf.parse(firstDate);
					Date date2 = sdf.parse(secondDate);

					if ((date1.getTime() - date2.getTime()) > 0) {
						return -1;
					} else {
						return 1;
					}

				}

				catch (ParseException e1) {
					e1.printStackTrace();
				}

				return 1;
			}
		});

		// Copies the sorted keys into a JSONArray so the loop below can read them with getString.
		JSONArray inverse = new JSONArray();
		for (String date : dates)
			inverse.put(date);

		for (int i = 0; i < inverse.length(); i++) {
			try {
				View date = inflater.inflate(R.layout.list_coin_history_header, null, false);

				TextView dateText = (TextView) date.findViewById(R.id.textView2);
				dateText.setText(inverse.getString(i));
				historyList.addView(date);

				// Each date key is looked up again in data to get that day's transactions.
				JSONArray list = data.getJSONArray(inverse.getString(i));

				for (int j = 0; j < list.length(); j++) {

					View view = inflater.inflate(R.layout.list_coin_history, null, false);

					ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
					TextView description = (TextView) view.findViewById(R.id.textView1);
					TextView amount = (TextView) view.findViewById(R.id.textView2);

					imageLoader.displayImage(list.getJSONObject(j).getString("mode_icon"), icon, displayOptions);

					// Only the language value zh picks description_zh; every other value uses
					// description_en.
					if ((UserPreferences.getLanguage(context)).equals("zh")) {
						description.setText(list.getJSONObject(j).getString("description_zh"));
					} else {
						description.setText(list.getJSONObject(j).getString("description_en"));
					}

					// amount arrives as a string and is parsed to an int to pick the sign format.
					// With a unit string U, 10 shows "+ 10 U", -25 has its minus stripped and
					// shows "- 25 U", and 0 shows "0 U".
					int coins = Integer.parseInt(list.getJSONObject(j).getString("amount"));

					if (coins > 0) {
						amount.setText("+ " + coins + " " + getString(R.string.coin_history_p_coin));
					} else if (coins < 0) {
						amount.setText("- " + ("" + coins).replace("-", "") + " " + getString(R.string.coin_history_p_coin));
					} else {
						amount.setText(coins + " " + getString(R.string.coin_history_p_coin));
					}

					historyList.addView(view);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * The scroll is posted to the view's queue, so it runs after the click handler has returned
	 * instead of inside it.
	 */
	private void scrollToActionBar() {
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.smoothScrollTo(0, actionBar.getTop());
			}
		});
	}

	/**
	 * Fetches get_user_balance with the stored user id and token and fills the balance, today's
	 * change, gift mark, history and notices from its content object. Child 1 is shown until one
	 * of the callbacks picks another child.
	 */
	private void loadBalance() {
		
		mainAnimator.setDisplayedChild(1);
		
		RequestParams params = new RequestParams();
		params.put("user_id", UserPreferences.getUserId(context));
		params.put("mode", "get_user_balance");
		params.put("user_token", UserPreferences.getUserToken(context));
		
		AppServerClient appClient = new AppServerClient(context, new ApiResultListener() {
			@Override
			public void onResult(JSONObject result) {
				try {					
					
					
					// A change of exactly 1 uses the single-coin string and any larger value uses
					// the plural string; 3, for example, is formatted into it as "3". Zero or less
					// hides the line. Html.fromHtml lets these string resources carry markup.
					int change = result.getJSONObject("content").getInt("today_change");
					
					if(change>0){
						todayChangeText.setVisibility(View.VISIBLE);
						if(change==1){
							todayChangeText.setText(Html.fromHtml(String.format(getString(R.string.coin_user_today_get_one), change+"")));
						}else{
							todayChangeText.setText(Html.fromHtml(String.format(getString(R.string.coin_user_today_get), change+"")));
						}						
					}else{
						todayChangeText.setVisibility(View.GONE);
					}			
					balanceText.setText(result.getJSONObject("content").getString("balance"));
					
					if(!result.getJSONObject("content").isNull("rand_gift_mark")){
						randGiftMark = result.getJSONObject("content").getString("rand_gift_mark");
					}													
					
					// transactions and notices are optional. When absent, the matching list keeps
					// whatever an earlier load put in it.
					if (!result.getJSONObject("content").isNull("transactions")) {

						JSONObject transactions = result.getJSONObject("content").getJSONObject("transactions");						
						
						showHistory(transactions);
					}

					if (!result.getJSONObject("content").isNull("notices")) {

						notices = result.getJSONObject("content").getJSONArray("notices");
												
						showPosts();
					}
					
					// Content is shown only after every step above has succeeded. A missing
					// content, today_change or balance key jumps to child 2 instead.
					mainAnimator.setDisplayedChild(0);

				} catch (JSONException e) {					
					e.printStackTrace();
					mainAnimator.setDisplayedChild(2);
				}
			}

			@Override
			public void onError(int code, String message) {
				
				mainAnimator.setDisplayedChild(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Transport failures get their own child, 3, apart from server-reported errors.
				mainAnimator.setDisplayedChild(3);
				
			}
		});
		appClient.post(params);
	}
	
	/**
	 * Builds a fresh full-screen rules dialog on each call, wires its close and retry buttons,
	 * shows it and then starts loading the rules into it.
	 */
	private void showRoleDialog() {
		roleDialog = new Dialog(context, R.style.Dialog_coin_role);

		LayoutInflater inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View mainView = inflater.inflate(R.layout.alert_coin_role, null, false);

		roleList = (ListView) mainView.findViewById(R.id.listView1);
		roleAnimator = (ViewAnimator) mainView.findViewById(R.id.ViewAnimator01);
		roleRetryButton = (LinearLayout) mainView.findViewById(R.id.viewanimator_retry_button);

		View closeButton = mainView.findViewById(R.id.framelayout_close);

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				roleDialog.dismiss();
			}
		});
		
		roleRetryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isNetworkAvailable()) {
					return;
				}
										
				loadGiftRules();
			}
		});

		roleDialog.setContentView(mainView);
		roleDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// On dismissal the drawables under the dialog's root view are passed to unbindDrawables,
		// as onDestroy does for the page.
		roleDialog.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Dialog d = (Dialog) dialog;
				View v = d.findViewById(R.id.rootView);
				unbindDrawables(v);
			}
		});
		
		roleDialog.show();

		// Loading starts after show, so the dialog is already visible with roleAnimator on child 1
		// while the request runs.
		loadGiftRules();
	}	
	
	private void onGiftConfirmed() {
		requestLuckyDraw();
	}
	
	
	/**
	 * Users whose registration flag is "0" get only a prompt leading to LoginVerifyMainActivity,
	 * and no request is sent. All other users post set_user_gift with the chosen petType.
	 */
	private void requestLuckyDraw() {
		
		if(UserPreferences.getIsRegist(context).equals("0")){//沒有綁email
			
			final ConfirmDialog confirmDialog = new ConfirmDialog(context);
			confirmDialog.setMessage(R.string.login_error_please_verify_account);
			confirmDialog.setType(ConfirmDialog.DialogType.TYPE_TEXT_TWO_BUTTON);
			confirmDialog.setPositiveListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context, LoginVerifyMainActivity.class);					
					startActivity(intent);
				}
			});

			confirmDialog.show();
		}else{
			// The loading dialog cannot be cancelled, so it must be dismissed in each of the three
			// callbacks below.
			loadingDialog.show();
			loadingDialog.setCancelable(false);
			
			RequestParams params = new RequestParams();
			params.put("user_id", UserPreferences.getUserId(context));
			params.put("mode", "set_user_gift");
			params.put("user_token", UserPreferences.getUserToken(context));
			params.put("pet_type",  petType+"");
			
			AppServerClient appClient = new AppServerClient(context, new ApiResultListener() {
				@Override
				public void onResult(JSONObject result) {
					Logger.debug(logTag, result.toString());
					
					try {
						
						// The next screen gets the content object as a JSON string,
						// mark.change_mark, and petType as a string. If any of these keys is
						// missing, no screen opens, but the loading dialog is still dismissed.
						Intent intent = new Intent(context, CoinLuckyDrawActivity.class);
						intent.putExtra("json", result.getJSONObject("content").toString());
						intent.putExtra("change_mark", result.getJSONObject("mark").getString("change_mark"));				
						intent.putExtra("petSelect", petType+"");	
						startActivity(intent);
						
					} catch (JSONException e) {					
						e.printStackTrace();
					}
					loadingDialog.dismiss();
				}
	
				@Override
				public void onError(int code, String message) {
					Logger.debug(logTag, message);
					loadingDialog.dismiss();
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Logger.debug(logTag, error.toString());
					loadingDialog.dismiss();
					// Only transport failures get a toast; server-reported errors are just logged.
					ToastUtil.showHttpError(context, statusCode);					
				}
			});			
			appClient.post(params);
		}
	}
	
	/**
	 * Requests get_gift_rules with only the user id and mode, with no token. A successful reply
	 * replaces the list's adapter with one built from content.
	 */
	private void loadGiftRules() {

		roleAnimator.setDisplayedChild(1);
		
		RequestParams params = new RequestParams();
		params.put("user_id", UserPreferences.getUserId(context));
		params.put("mode", "get_gift_rules");
		
		AppServerClient appClient = new AppServerClient(context, new ApiResultListener() {
			@Override
			public void onResult(JSONObject result) {
				try {
					
					roleList.setAdapter(new RoleAdapter(result.getJSONArray("content")));
					roleAnimator.setDisplayedChild(0);
				} catch (JSONException e) {					
					e.printStackTrace();
					roleAnimator.setDisplayedChild(2);
				}
			}

			@Override
			public void onError(int code, String message) {
				roleAnimator.setDisplayedChild(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				roleAnimator.setDisplayedChild(3);
				
			}
		});
		appClient.post(params);
	}
	
	/**
	 * Binds each rule object to a row showing its icon, localized description, day_limit and
	 * signed amount. The image options show one placeholder while loading, for an empty URI and on
	 * failure, cache in memory and on disk, and decode as RGB_565.
	 */
	public class RoleAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private JSONArray rules;
		private DisplayImageOptions options;

		public RoleAdapter(JSONArray rules) {
			this.rules = rules;

			inflater = ((Activity) context).getLayoutInflater();
			
			options = new DisplayImageOptions.Builder()
	                .showImageOnLoading(R.drawable.image_loading_bg) 
	                .showImageForEmptyUri(R.drawable.image_loading_bg)
	                .showImageOnFail(R.drawable.image_loading_bg)
	                .cacheInMemory(true)
	                .cacheOnDisk(true)
	                .considerExifParams(true)
	                .bitmapConfig(Bitmap.Config.RGB_565) 
	                .build();
		}

		@Override
		public int getCount() {
			return rules.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				return rules.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
				// getItem returns null for an entry that is not a JSON object.
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// New rows are inflated and their views cached in a ViewHolder tag; recycled rows
			// reuse that holder, so findViewById runs once per row view.
			if (convertView == null) {
				inflater = ((Activity) context).getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_coin_role, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.description = (TextView) convertView.findViewById(R.id.textView1);
				holder.dayLimit = (TextView) convertView.findViewById(R.id.textView2);
				holder.amount = (TextView) convertView.findViewById(R.id.textView3);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				JSONObject rule = rules.getJSONObject(position);
				
				imageLoader.displayImage(rule.getString("mode_icon"), holder.icon, options);

				if ((UserPreferences.getLanguage(context)).equals("zh")) {
					holder.description.setText(rule.getString("description_zh"));
				} else {
					holder.description.setText(rule.getString("description_en"));
				}
				
				// Unlike the history, amounts here carry no unit: 5 shows "+ 5", -5 shows "- 5"
				// and 0 shows "0".
				int coins = Integer.parseInt(rule.getString("amount"));

				if (coins > 0) {
					holder.amount.setText("+ " + coins);
				} else if (coins < 0) {
					String str = ("" + coins).replace("-", "");
					holder.amount.setText("- " + str);
				} else {
					holder.amount.setText("0");
				}
				
				holder.dayLimit.setText(rule.getString("day_limit"));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		private class ViewHolder {
			private ImageView icon;
			private TextView description;
			private TextView dayLimit;
			private TextView amount;
		}
	}
	
	/**
	 * Written by showPetTypeDialog and its two toggles and read by requestLuckyDraw. It is 1 when
	 * only the filled cat image is visible, 2 when only the filled dog image is, 999 when both
	 * are, and 0 when neither is.
	 */
	int petType = 0;
	/**
	 * Opens the pet-type dialog. Its starting selection comes from the stored pet list, the two
	 * frames toggle the selection, and the positive button passes the result on to
	 * onGiftConfirmed.
	 */
	private void showPetTypeDialog() {
		if (luckyDrawDialog != null && luckyDrawDialog.isShowing()) {
			return;
		}
		
		luckyDrawDialog = new ConfirmDialog(CoinResultActivity.this.context);		
		View contentView = getLayoutInflater().inflate(R.layout.alertview_lucky_draw_select_pet_type, null);

		// Back presses and outside touches are ignored, so only the two buttons close the dialog.
		luckyDrawDialog.setCancelable(false);
		luckyDrawDialog.setCanceledOnTouchOutside(false);
		
		luckyDrawDialog.setType(ConfirmDialog.DialogType.TYPE_TEXT_TWO_BUTTON);
		
		final ImageView dogEmptyImage = (ImageView) contentView.findViewById(R.id.imageView0);
		final ImageView catEmptyImage = (ImageView) contentView.findViewById(R.id.imageView1);
		final ImageView dogImage = (ImageView) contentView.findViewById(R.id.ImageView01);
		final ImageView catImage = (ImageView) contentView.findViewById(R.id.ImageView11);
		final FrameLayout dogFrame = (FrameLayout) contentView.findViewById(R.id.dogFramelayout);
		final FrameLayout catFrame = (FrameLayout) contentView.findViewById(R.id.catFrameLayout);
		
		// Reset before parsing, so a parse failure or an empty pet list leaves 0.
		petType = 0;
		try {
			// The stored pet list is a JSON array whose entries hold a custom_data_json string; a
			// Type of "dog" counts as dog and any other Type counts as cat.
			JSONArray petList = new JSONArray(UserPrefs.getString(context, "com.dravotec.petnfans.PROPERTY_APP_USERPETLIST"));			
			ArrayList<String> type = new ArrayList<>();
			
			for(int i =0 ; i< petList.length(); i++){
				JSONObject customData = new JSONObject(petList.getJSONObject(i).getString("custom_data_json"));				
				if(customData.getString("Type").equals("dog")){
					type.add("dog");
				}else{
					type.add("cat");
				}
				Logger.debug(logTag, customData.toString());
			}
			// Owning both kinds gives 0, only dogs gives 1, and only cats gives 2.
			if(type.contains("dog") && type.contains("cat")){
				petType = 0;
			}else if(type.contains("dog") && !type.contains("cat")){
				petType = 1;
			}else if(!type.contains("dog") && type.contains("cat")){
				petType = 2;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		
		// The starting petType picks which filled image is shown. For 1, the filled cat image is
		// shown in place of the empty one; for 2, the filled dog image is. A user owning only dogs
		// therefore starts with petType 1 and the cat image filled.
		if(petType == 0){
			catImage.setVisibility(View.GONE);
			dogImage.setVisibility(View.GONE);
		}else if(petType == 1){
			catImage.setVisibility(View.VISIBLE);
			catEmptyImage.setVisibility(View.GONE);
		}else if(petType == 2){
			dogImage.setVisibility(View.VISIBLE);
			dogEmptyImage.setVisibility(View.GONE);					
		}

		
		// Each tap flips the dog's filled and empty images, then recomputes petType from the two
		// filled images using the same rule as the cat frame below.
		dogFrame.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Logger.debug(logTag, "dogImageView");				
						
				if(dogImage.getVisibility()==View.VISIBLE){
					dogImage.setVisibility(View.GONE);
					dogEmptyImage.setVisibility(View.VISIBLE);					
				}else{
					dogImage.setVisibility(View.VISIBLE);
					dogEmptyImage.setVisibility(View.GONE);	
				}
				
				if(catImage.getVisibility()==View.VISIBLE && dogImage.getVisibility()==View.VISIBLE){
					petType = 999;
				}else if(catImage.getVisibility()==View.VISIBLE && dogImage.getVisibility()==View.GONE){
					petType = 1;
				}else if(catImage.getVisibility()==View.GONE && dogImage.getVisibility()==View.VISIBLE){
					petType = 2;
				}else{
					petType = 0;
				}			
			}
		});
		
		catFrame.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Logger.debug(logTag, "catImageView");				
						
				if(catImage.getVisibility()==View.VISIBLE){
					catImage.setVisibility(View.GONE);
					catEmptyImage.setVisibility(View.VISIBLE);			
				}else{
					catImage.setVisibility(View.VISIBLE);
					catEmptyImage.setVisibility(View.GONE);	
				}
				
				if(catImage.getVisibility()==View.VISIBLE && dogImage.getVisibility()==View.VISIBLE){
					petType = 999;
				}else if(catImage.getVisibility()==View.VISIBLE && dogImage.getVisibility()==View.GONE){
					petType = 1;
				}else if(catImage.getVisibility()==View.GONE && dogImage.getVisibility()==View.VISIBLE){
					petType = 2;					
				}else{
					petType = 0;
				}		
			}
		});
		
		// The gift mark is formatted into the confirmation text, which is then converted back to a
		// plain string.
		luckyDrawDialog.setMessage(Html.fromHtml(String.format(getString(R.string.coin_warning_luckydraw_confrim_button), randGiftMark))+"");
		
		luckyDrawDialog.setPositiveListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
								
				// While both images are filled, confirming only shows a toast and the dialog stays
				// open; any other state dismisses it and starts the request.
				if(petType==999){
					ToastUtil.showToast(context, getString(R.string.coin_lucky_draw_select_gift_tyoe));
				}else{
					luckyDrawDialog.dismiss();
					onGiftConfirmed();
				}				
			}
		});

		luckyDrawDialog.setNegativeListener(new OnClickListener() { //不繼續執行
			@Override
			public void onClick(View v) {
				luckyDrawDialog.dismiss();
			}
		});

		// The selection layout becomes the dialog's content before it is shown.
		luckyDrawDialog.setContentView(contentView);
		luckyDrawDialog.show();
	}

	@Override
	protected void onStart() {
		// Records the activity's start time with Firebase Performance's app start trace before the
		// base class runs.
		AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.coin.CoinResultActivity");
		super.onStart();
	
	}   
	
}
