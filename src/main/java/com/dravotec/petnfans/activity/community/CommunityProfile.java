/*
 * Shows a community profile screen for either a pet or a user, chosen by isUserProfile, with a
 * header of details above a paged feed list. onCreate wires the header views, reads the target id
 * from the "json" intent extra and calls loadPetDetail or loadUserDetail. On success the detail is
 * stored in profileData and bound into the header by bindPetDetail or bindUserDetail. loadFeed
 * then fetches the first page, which sendFeedRequest puts into a new CommunityStatusAdapter, and
 * scrolling to the last item pages older entries through loadMoreFeed, using the last entry of
 * feeds as a cursor. Follow and friend taps update profileData and the header at once and then
 * post the change; server callbacks return early once the activity is finishing or onDestroy has
 * cleared pullToRefreshListView.
 */
package com.dravotec.petnfans.activity.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks.ApiCallback;
import com.dravotec.petnfans.activity.ActivityCallbacks.ApiResultListener;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.petmanagement.PetManagementEditPetActivity;
import com.dravotec.petnfans.activity.user.UserProfileActivity;
import com.dravotec.petnfans.adapter.CommunityStatusAdapter;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.session.UserPrefs;
import com.dravotec.petnfans.util.AppSessionUtil;
import com.dravotec.petnfans.util.BlurUtil;
import com.dravotec.petnfans.util.ConfirmDialog;
import com.dravotec.petnfans.util.JsonArrayUtils;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.NetworkUtil;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.ShareHelper;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.CircularImageView;

import cz.msebera.android.httpclient.Header;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the four header buttons; see onClick.
 */
public class CommunityProfile extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Holds the header and the feed rows; onDestroy sets it to null, and callbacks treat null as a
	 * sign the screen is gone.
	 */
	private PullToRefreshListView pullToRefreshListView;

	/**
	 * Replaced by a new instance on each first-page load and appended to by loadMoreFeed.
	 */
	private CommunityStatusAdapter adapter;
	
	private TextView nameText;
	private TextView nicknameText;
	/**
	 * Shown only when the first-page feed request returns an API error, and hidden again by the
	 * next successful page.
	 */
	private TextView emptyWarningText;

	/**
	 * Displays "<count> <label>"; followClickListener keeps it in step with fans_count in
	 * profileData.
	 */
	private TextView fansCountText;
	
	// a TextView on the top screen area
	private TextView breedText;
	
	// a TextView on the top screen area
	private TextView ageText;
	
	/**
	 * Hidden for pets; in user mode it shows a sentence built from the user's location.
	 */
	private TextView regionText;

	// a CircularImageView at top screen
	private CircularImageView profileImageView;

	// a ImageView at top screen
	private ImageView backgroundImageView;

	// a ImageView at top screen
	private ImageView headerImageView;

	// a ImageView on the top screen		
	private ImageView genderImageView;
	
	
	// a ImageButton at top screen
	private ImageButton actionButton;
	
	// a ImageButton at top screen
	private ImageButton campaignButton;
	
	
	//a LinearLayout at top screen 
	private LinearLayout ownerLayout;
	
	//a LinearLayout at top screen 
	private LinearLayout petInfoLayout;
	
	//a ViewAnimator at top screen 
	private ViewAnimator viewAnimator;
	
	/**
	 * Repeats the detail request for the current mode after an error.
	 */
	private LinearLayout retryButton;

	//a FrameLayout at top screen 
	private FrameLayout shareLayout;
	
	//a FrameLayout at top screen 
	private FrameLayout followLayout;

	//a ImageView at the content of the framelayout object, located at the bottom of the header
	private ImageView button1Image;
	
	//a ImageView at the content of the framelayout object, located at the bottom of the header
	private ImageView button2Image;
	
	//a ImageView at the content of the framelayout object, located at the bottom of the header
	private ImageView button3Image;
	
	//a ImageView at the content of the framelayout object, located at the bottom of the header
	private ImageView button4Image;
	
	//a TextView at the content of the framelayout object, located at the bottom of the header
	private TextView button1Text;
	
	//a TextView at the content of the framelayout object, located at the bottom of the header
	private TextView button2Text;
	
	//a TextView at the content of the framelayout object, located at the bottom of the header
	private TextView button3Text;
	
	//a TextView at the content of the framelayout object, located at the bottom of the header
	private TextView button4Text;
	
	//a FrameLayout at the content of the framelayout object, located at the bottom of the header
	private FrameLayout button1;
	
	//a FrameLayout at the content of the framelayout object, located at the bottom of the header
	private FrameLayout button2;
	
	//a FrameLayout at the content of the framelayout object, located at the bottom of the header
	private FrameLayout button3;
	
	//a FrameLayout at the content of the framelayout object, located at the bottom of the header
	private FrameLayout button4;
	
	//a LinearLayout at the content of the framelayout object, located at the bottom of the header
	private LinearLayout moreDescLayout;
	
	//a integer relating to resouce Drawable id
	int backgroundDrawables[] = {R.drawable.profile_bg_01, R.drawable.profile_bg_02};

	/**
	 * Last detail object from the server, null until a detail load succeeds. The click listeners
	 * read and write its is_fans, is_friend and fans_count strings in place, so it is the local
	 * record for those toggles until the next reload.
	 */
	JSONObject profileData;
	/**
	 * Mirrors the rows held by the adapter; its last element supplies the paging cursor in
	 * loadFeed.
	 */
	private JSONArray feeds;

	/**
	 * Chooses user mode or pet mode; onCreate reads it while building the header, so it must hold
	 * its final value before onCreate runs.
	 */
	public boolean isUserProfile = false;

	/**
	 * True while a paging request is in flight; blocks a second one.
	 */
	private Boolean isLoadingMore = false;

	/**
	 * Set to false after an API error on either the first page or a later page; pull-to-refresh
	 * and follow taps set it back to true.
	 */
	private Boolean hasMoreFeeds = true;

	/**
	 * pet_id from the intent in pet mode; stays an empty string in user mode.
	 */
	private String petId = "";
	/**
	 * In user mode this comes from the intent; in pet mode it is replaced by the owner's user_id
	 * from get_pet_detail.
	 */
	private String targetUserId = "";

	/**
	 * True from a pull-to-refresh until the first-page result or failure arrives; paging is
	 * blocked meanwhile.
	 */
	private Boolean isRefreshing = false;

	public CommunityProfile() {
		super("");

		receiveNetworkEvents = true;
	}

	@Override
	protected void onResume() {
		// Reports this lifecycle step to the Firebase Performance app-start trace before the
		// framework callback runs.
		AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.community.CommunityProfile");
		super.onResume();
		
		// The receiver stays registered through onPause and is removed only in onDestroy.
		// Unregistering first keeps a single registration when onResume runs again, and
		// LocalBroadcastManager ignores a receiver that was never registered.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
		registerRefreshReceiver();
	}

	/**
	 * Reloads the header, and through it the first feed page, when a local broadcast with action
	 * RefrestProfilePage arrives. Child 1 is shown first, matching the state used during the
	 * initial load.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			viewAnimator.setDisplayedChild(1);
			if (isUserProfile) {
				loadUserDetail();
			} else {
				loadPetDetail();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.community.CommunityProfile");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		
		this.pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.community_listView);
		// DISABLED turns off the pull gesture; feed reloads come from detail loads, button1 and
		// follow taps.
		this.pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

		this.viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);

		retryButton = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
		
		// Shows child 1 again and repeats the detail request for the current mode; on success that
		// chain reloads the feed as well.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewAnimator.setDisplayedChild(1);
				if (isUserProfile) {
					loadUserDetail();
				} else {
					loadPetDetail();
				}
			}
		});

		
		// Stamps the last-updated label with the current abbreviated date and time, then reloads
		// the first page.
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the
				// list here.
				String label = DateUtils.formatDateTime(context,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the
				// LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                refreshView.setRefreshing();

				// isRefreshing must be set before loadFeed so onLastItemVisible does not start
				// paging against a list about to be replaced. hasMoreFeeds is re-armed because the
				// fresh first page can have older entries again.
				isRefreshing = true;
				loadFeed(false);
				hasMoreFeeds = true;
			}
		});

		// Paging starts only when the end of the list is visible, more pages are expected, and
		// neither a page request nor a refresh is in flight.
		this.pullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Make sure we only load more if there is no refreshes going
				// on

				if (hasMoreFeeds && !isLoadingMore && !isRefreshing) {
					loadFeed(true);
				}
			}
		});
		ListView listView = pullToRefreshListView.getRefreshableView();
		
		// The header is inflated without a parent and added as a list header so it scrolls with
		// the feed. It is added here, before any setAdapter call in sendFeedRequest, which older
		// ListView versions require.
		View header = ((Activity) context).getLayoutInflater()
				.inflate(R.layout.listview_community_profile_header, null, false);
		listView.addHeaderView(header);

		// These lookups all go through header, because the views live in the inflated header
		// layout and not in the activity layout.
		button4 = (FrameLayout) header.findViewById(R.id.button4);
		button1 = (FrameLayout) header.findViewById(R.id.button1);
		button2 = (FrameLayout) header.findViewById(R.id.button2);
		button3 = (FrameLayout) header.findViewById(R.id.button3);
		
		button1Image = (ImageView) header.findViewById(R.id.button1image);
		button2Image = (ImageView) header.findViewById(R.id.button2image);
		button3Image = (ImageView) header.findViewById(R.id.button3image);
		button4Image = (ImageView) header.findViewById(R.id.button4image);
		
		button1Text = (TextView) header.findViewById(R.id.button1text);
		button2Text = (TextView) header.findViewById(R.id.button2text);
		button3Text = (TextView) header.findViewById(R.id.button3text);
		button4Text = (TextView) header.findViewById(R.id.button4text);
		
		
		nameText = (TextView) header.findViewById(R.id.TextView01);
		nicknameText = (TextView) header.findViewById(R.id.textView2);
		profileImageView = (CircularImageView) header.findViewById(R.id.imageView2);
		backgroundImageView = (ImageView) header.findViewById(R.id.imageView1);
		headerImageView = (ImageView) header.findViewById(R.id.imageView3);
		actionButton = (ImageButton) header.findViewById(R.id.imageButton1);
		followLayout = (FrameLayout) header.findViewById(R.id.framelayout3);

		//LinearLayout
		ownerLayout = (LinearLayout) header.findViewById(R.id.linearLayout_own);
		petInfoLayout = (LinearLayout) header.findViewById(R.id.linearLayout_petInfobox);

		// TextView of headerView
		fansCountText = (TextView) header.findViewById(R.id.textView3);
		breedText = (TextView) header.findViewById(R.id.textView4);
		ageText = (TextView) header.findViewById(R.id.textView5);

		
		genderImageView = (ImageView) header.findViewById(R.id.imageView6);

		shareLayout = (FrameLayout) header.findViewById(R.id.framelayout2);
		// Share, campaign and description views start hidden. shareLayout is made visible in the
		// pet branch of the intent parsing below, and campaignButton and moreDescLayout in
		// bindPetDetail when the data calls for them.
		shareLayout.setVisibility(View.GONE);

		regionText = (TextView) header.findViewById(R.id.region_textView1);

		campaignButton = (ImageButton) header.findViewById(R.id.imageButton3);
		campaignButton.setVisibility(View.GONE);

		moreDescLayout = (LinearLayout) header.findViewById(R.id.more_desc_linearlayout);
		moreDescLayout.setVisibility(View.GONE);

		// In user mode one of backgroundDrawables is picked at random; with two entries,
		// nextInt(2) yields 0 or 1. Pet mode instead gets a blurred copy of the pet image in
		// bindPetDetail.
		if (isUserProfile) {

			Random random = new Random();

			// pick a random background drawable
			int index = random.nextInt(backgroundDrawables.length);

			backgroundImageView.setImageDrawable(getResources().getDrawable(backgroundDrawables[index]));
		}

		// Opens the photo viewer with a one-element array whose thumb, original and full URLs are
		// all the same profile or pet image. User mode stops with a toast when profile_image is
		// empty. If a key is missing, the JSONException is logged and the viewer still opens with
		// whatever fields were already put.
		profileImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkUtil.isConnected(context)) {
					ToastUtil.showToast(
							context,
							context.getResources().getString(
									R.string.warning_network_problem));
					return;
				}
				Logger.debug(tag, "profileImageView");
				JSONArray json = new JSONArray();
				JSONObject photo = new JSONObject();
				try {
					if (isUserProfile) {
						if (profileData.getString("profile_image").equals("")) {
							ToastUtil.showToast(context,
									getString(R.string.warning_user_photo_null));
							return;
						}
						photo.put("thumb_url",
								profileData.getString("profile_image"));
						photo.put("original_url",
								profileData.getString("profile_image"));
						photo.put("full_url",
								profileData.getString("profile_image"));

					} else {
						photo.put("thumb_url",
								profileData.getString("image"));
						photo.put("original_url",
								profileData.getString("image"));
						photo.put("full_url",
								profileData.getString("image"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				json.put(photo);

				Intent intent = new Intent(context,
						PhotoImageViewPagerActivity.class);
				intent.putExtra("json", json.toString());
				context.startActivity(intent);
			}
		});

		emptyWarningText = (TextView) header.findViewById(R.id.warning1);
		// Pet mode uses three buttons (feed, photos, fans) and hides button4; user mode uses four
		// (feed, pets, favorites, friends). onClick maps the same ids to different screens in each
		// mode.
		if(!isUserProfile){
			button4.setVisibility(View.GONE);
			button1Text.setText(R.string.profile_news);
			button2Text.setText(R.string.common_photo);
			button3Text.setText(R.string.common_fans);
			button1Image.setImageResource(R.drawable.icon_m_feed);
			button2Image.setImageResource(R.drawable.icon_m_photos);
			button3Image.setImageResource(R.drawable.icon_m_star);
		}else{
			button1Text.setText(R.string.profile_news);
			button2Text.setText(R.string.common_pet);
			button3Text.setText(R.string.activity_community_favorite_star);
			button4Text.setText(R.string.activity_community_friend);
			button1Image.setImageResource(R.drawable.icon_m_feed);
			button2Image.setImageResource(R.drawable.icon_m_pets);
			button3Image.setImageResource(R.drawable.icon_m_star);
			button4Image.setImageResource(R.drawable.icon_m_fd);
		}
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		button4.setOnClickListener(this);


		// Child 1 is shown while the first detail request runs. The feed callbacks later switch to
		// 0, and detail errors and failures switch to 2 or 3.
		this.viewAnimator.setDisplayedChild(1);

		try {
			// The caller passes a JSON string extra: user mode reads user_id from it and pet mode
			// reads pet_id. Without the extra nothing is loaded and the animator stays on child 1.
			String jsonString = getIntent().getStringExtra("json");
			if (jsonString != null) {
				JSONObject jsonObj = new JSONObject(jsonString);
				Logger.debug(tag, jsonObj.toString());
				if (isUserProfile) {

					this.targetUserId = jsonObj.getString("user_id");
					// For these two user ids the action bar gets a solid #E0475F background
					// instead of the default.
					if (this.targetUserId.equals("403") || this.targetUserId.equals("352")) {

						ColorDrawable cd = new ColorDrawable(
								Color.parseColor("#E0475F"));
						getSupportActionBar().setBackgroundDrawable(cd);

					}
					loadUserDetail();
				} else {

					this.petId = jsonObj.getString("pet_id");

					// The pet's owner id is not in the extra; loadPetDetail's result fills it in
					// before the first feed request.
					loadPetDetail();
					if (this.petId == null) {
						this.finish();
					}
					shareLayout.setVisibility(View.VISIBLE);

					String action = this.getIntent().getAction();
					if (action != null) {
						// When the activity is started with action URL-OPEN, the success-add-fans
						// toast is shown; any exception from the string lookup is ignored.
						if (action.equals("URL-OPEN")) {
							Logger.info(tag, action);

							try {
								ToastUtil
										.showToast(context,
												this.getResources()
														.getString(
																R.string.warning_success_add_fans));
							} catch (Exception e) {

							}
						}
					}

				}
			} else {
				Logger.debug(tag, "json String Null");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Load feed
	 */
	private void loadFeed(Boolean loadMore) {
		// With loadMore false this requests the newest page through sendFeedRequest. With loadMore
		// true it adds the activity_last_updated of the last entry in feeds plus ordering past,
		// then hands off to loadMoreFeed. For example, with 20 entries loaded the cursor comes
		// from feeds index 19. If feeds is empty, index -1 throws JSONException, which is logged
		// and no request is sent.
		RequestParams parameters = new RequestParams();
		parameters.put("user_id", UserPreferences.getUserId(context));

		parameters.put("mode", "get_apps_feed");
		parameters.put("app_id", "2");
		try {
			if (!isUserProfile) {

				// Pet mode sends both the owner id and pet_id. targetUserId is the owner only
				// after loadPetDetail has stored it, which is why the pet flow calls loadFeed from
				// that result.
				parameters.put("target_user_id", targetUserId);
				parameters.put("pet_id", petId);

			} else {
				parameters.put("target_user_id", targetUserId);
			}


			if (loadMore) {
				parameters.put("last_updated", feeds
						.getJSONObject(feeds.length() - 1)
						.getJSONObject("activity_data")
						.getString("activity_last_updated"));
				Logger.debug(tag, "requestLastUpdate" + feeds
						.getJSONObject(feeds.length() - 1)
						.getJSONObject("activity_data")
						.getString("activity_last_updated"));

				parameters.put("ordering", "past");
				loadMoreFeed(parameters);
				return;
			}


		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		sendFeedRequest(parameters);

	}

	/**
	 * Posts a first-page request. On result it replaces the adapter with a new one over content,
	 * so any paged entries are dropped, and reassigns feeds to the same array so the paging cursor
	 * matches the rows shown.
	 */
	private void sendFeedRequest(RequestParams parameters) {

		AppServerClient asc = new AppServerClient(context,
				new ApiResultListener() {

					@Override
					public void onError(int statusCode, String errorString) {
						try {
							// Every callback bails out once the activity is finishing or
							// destroyed. onDestroy clears pullToRefreshListView, so the null check
							// also catches responses that arrive late.
							if (pullToRefreshListView == null || context == null || isFinishing()
									|| destroyed) {
								return;
							}

							// An API error is shown as an empty list with the warning text, and
							// paging stays off until the next reload.
							viewAnimator.setDisplayedChild(0);

							pullToRefreshListView.onRefreshComplete();
							isLoadingMore = false;
							hasMoreFeeds = false;
							isRefreshing = false;
							adapter = new CommunityStatusAdapter(context, new JSONArray());
							pullToRefreshListView.setAdapter(adapter);
							emptyWarningText.setVisibility(View.VISIBLE);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable e) {
						try {
							if (pullToRefreshListView == null || context == null || isFinishing()
									|| destroyed) {
								return;
							}

							Logger.info(tag, "onFail:" + e.toString());

							pullToRefreshListView.onRefreshComplete();
							// A transport failure switches to child 2 and leaves the current
							// adapter and hasMoreFeeds as they were.
							viewAnimator.setDisplayedChild(2);
							isRefreshing = false;
							// process the error
						} catch (Exception e2) {
							try {
								e2.printStackTrace();
							} catch (Exception e3) {
							}
						}
					}

					@Override
					public void onResult(JSONObject json) {
						try {
							if (pullToRefreshListView == null || context == null || isFinishing()
									|| destroyed) {
								return;
							}

							// A successful page hides any empty warning left by an earlier API
							// error and switches the animator back to child 0.
							emptyWarningText.setVisibility(View.GONE);

							viewAnimator.setDisplayedChild(0);
							pullToRefreshListView.onRefreshComplete();

							try {
								JSONArray content = json
										.getJSONArray("content");
								feeds = content;

								if (isUserProfile) {
									// Pet mode passes ACTION_PETPROFILE to the adapter; user mode
									// uses the two-argument constructor.
									adapter = new CommunityStatusAdapter(context, feeds);
								} else {
									adapter = new CommunityStatusAdapter(context, feeds, "ACTION_PETPROFILE");
								}
								
								isRefreshing = false;

								pullToRefreshListView.setAdapter(adapter);
							} catch (JSONException e) {
								// process fail
								e.printStackTrace();
							}
						} catch (Exception e) {
							try {
								e.printStackTrace();
							} catch (Exception e2) {

							}
						}
					}

				});

		asc.post(parameters);
	}

	/**
	 * Posts a paging request built by loadFeed and appends non-empty pages to both feeds and the
	 * adapter. The flag is checked and set before the post, so repeated triggers from
	 * onLastItemVisible send one request until a callback clears it.
	 */
	private void loadMoreFeed(RequestParams parameters) {
		if (isLoadingMore)
			return;
		isLoadingMore = true;
		AppServerClient asc = new AppServerClient(context,
				new ApiResultListener() {

					@Override
					public void onResult(JSONObject json) {
						try {
							if (pullToRefreshListView == null || context == null || isFinishing()
									|| destroyed) {
								return;
							}

							isLoadingMore = false;

							try {
								JSONArray content = json
										.getJSONArray("content");
								Logger.debug(tag, content.toString());

								// An empty page serializes as [] and leaves the list untouched.
								// hasMoreFeeds stays true, so the next time the last item becomes
								// visible another page request goes out.
								if (content.toString().equals("[]") == false) {

									// If JSONArray content has data, then update the feed
									feeds = JsonArrayUtils.concat(feeds, content);

									adapter.appendFeeds(content);
									adapter.notifyDataSetChanged();
								}

							} catch (JSONException e) {
								// process fail
								e.printStackTrace();
							}
						} catch (Exception e) {
							try {
								e.printStackTrace();
							} catch (Exception e2) {

							}
						}
					}

					@Override
					public void onError(int statusCode, String errorString) {
						try {
							if (pullToRefreshListView == null || context == null || isFinishing()
									|| destroyed) {
								return;
							}

							// An API error while paging shows a toast and ends paging for this
							// list. Pull-to-refresh or a follow tap turns paging back on.
							isLoadingMore = false;

							ToastUtil
									.showToast(context,
											getResources()
													.getString(
															R.string.warning_no_last_update));
							hasMoreFeeds = false;

						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable e) {

						try {
							if (pullToRefreshListView == null || context == null || isFinishing()
									|| destroyed) {
								return;
							}

							// A transport failure only clears the in-flight flag, so paging is
							// retried the next time the last item is visible.
							isLoadingMore = false;

						} catch (Exception e2) {
							e2.printStackTrace();

						}

					}
				});
		asc.post(parameters);
	}

	
	/**
	 * Add friend
	 */
	private void sendFriendRequest() {
		// Shows the request toast at once, then posts set_add_friend from the current user to
		// targetUserId. Success, failure and API error each call AppSessionUtil.refreshFriendList,
		// so cached friend data is reloaded whatever the outcome.
		ToastUtil.showToast(
				context,
				getResources().getString(
						R.string.warning_request_friend));

		RequestParams parameters = new RequestParams();

		parameters.put("user_id", UserPreferences.getUserId(context));
		parameters.put("target_user_id", targetUserId);
		parameters.put("mode", "set_add_friend");
		parameters.put("app_id", "2");

		AppServerClient asc = new AppServerClient(context,
				new ApiCallback() {

					@Override
					public void onSuccess() {
						try {


							AppSessionUtil.refreshFriendList(context);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable error) {
						try {
							AppSessionUtil.refreshFriendList(context);
						} catch (Exception e) {
							try {
								e.printStackTrace();
							} catch (Exception e2) {

							}
						}

					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						try {


							AppSessionUtil.refreshFriendList(context);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		asc.post(parameters);
	}

	
	/**
	 * Posts set_add_fans for petId with the user token. followClickListener sends this same mode
	 * for both directions of its toggle, after it has already changed profileData and the header.
	 * Every outcome refreshes the community feed and fans caches; none of them touches
	 * profileData.
	 */
	private void sendFansRequest() {



		RequestParams parameters = new RequestParams();

		parameters.put("user_id", UserPreferences.getUserId(context));
		parameters.put("mode", "set_add_fans");
		parameters.put("app_id", "2");
		parameters.put("pet_id", petId);
		parameters.put("user_token", UserPreferences.getUserToken(context));

		AppServerClient asc = new AppServerClient(context,
				new ApiCallback() {

					@Override
					public void onSuccess() {
						try {



							AppSessionUtil.refreshCommunityFeed(context);

							AppSessionUtil.refreshFans(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable error) {
						try {

							AppSessionUtil.refreshCommunityFeed(context);

							AppSessionUtil.refreshFans(context);
						} catch (Exception e) {
							try {
								e.printStackTrace();
							} catch (Exception e2) {

							}
						}

					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						try {


							AppSessionUtil.refreshCommunityFeed(context);

							AppSessionUtil.refreshFans(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
		asc.post(parameters);
	}
	
	/**
	 * Cancel request
	 */
	private void cancelFriendRequest() {
		// Compared with sendFriendRequest, the ids are swapped: the current user goes in
		// target_user_id and the profile's user in user_id. Every outcome refreshes the friend
		// list.
		RequestParams parameters = new RequestParams();

		parameters.put("target_user_id", UserPreferences.getUserId(context));
		parameters.put("user_id", targetUserId);
		parameters.put("mode", "set_cancel_friend_request");
		parameters.put("app_id", "2");

		AppServerClient asc = new AppServerClient(context,
				new ApiCallback() {

					@Override
					public void onSuccess() {
						try {
							AppSessionUtil.refreshFriendList(context);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable error) {
						try {
							AppSessionUtil.refreshFriendList(context);

						} catch (Exception e) {
							try {
								e.printStackTrace();
							} catch (Exception e2) {

							}
						}

					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						try {
							AppSessionUtil.refreshFriendList(context);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		asc.post(parameters);
	}

	
	/**
	 * Friend toggle for user mode; bindUserDetail attaches it to followLayout. It keys on the
	 * is_friend string in profileData: 0 sends a request and marks the state 2, 1 asks to confirm
	 * a cancel, and 2 or 3 do nothing.
	 */
	View.OnClickListener friendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (!NetworkUtil.isConnected(context)) {
				ToastUtil.showToast(
						context,
						context.getResources().getString(
								R.string.warning_network_problem));
				return;
			}

			try {
				if (profileData.getString("is_friend").equals("0")) {
					sendFriendRequest();
					// profileData and the button image change before the server answers. The
					// refreshes in the request callbacks do not update them.
					profileData.put("is_friend", "2");
					actionButton.setImageResource(R.drawable.fd_request_large_03);
				} else if (profileData.getString("is_friend").equals("1")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.warning_cancel_friend);

					// The confirming action is attached to the negative button slot with the
					// determine label. The positive slot, labelled cancel, only closes the dialog.
					builder.setNegativeButton(R.string.common_determine,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									cancelFriendRequest();
									try {
										profileData.put("is_friend", "0");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									actionButton.setImageResource(R.drawable.fd_request_large_01);
								}
							});
					builder.setPositiveButton(R.string.common_cancel,
							null);
					builder.show();
				} else if (profileData.getString("is_friend").equals("2")) {

				} else if (profileData.getString("is_friend").equals("3")) {

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Fan toggle for pet mode. It flips is_fans in profileData, swaps the star image and moves
	 * fans_count by one, then reloads the feed and sends the change. Example: is_fans 0 with
	 * fans_count 12 becomes is_fans 1 and fans_count 13, shown as 13 followed by the fans label; a
	 * second tap returns to 0 and 12.
	 */
	View.OnClickListener followClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (!NetworkUtil.isConnected(context)) {
				ToastUtil.showToast(
						context,
						context.getResources().getString(
								R.string.warning_network_problem));
				return;
			}

			if (!checkLogin()) {
				return;
			}
			
			Logger.debug(tag, "followButton");

			try {
				int fansCount;
				if (profileData.getString("is_fans").equals("0")) {
					
					profileData.put("is_fans", "1");

					actionButton.setImageResource(R.drawable.star_request02);
					ToastUtil.showToast(
							context,
							getResources().getString(
									R.string.warning_success_add_fans));

					fansCount = Integer.parseInt(profileData.getString("fans_count"))+1;
					fansCountText.setText(fansCount + " "
							+ context.getResources().getString(
									R.string.activity_community_feed_fans_count));
					
					// The new count is written back as a string, so the next tap parses the
					// updated value instead of the server's original.
					profileData.put("fans_count", ""+fansCount);
				} else {

					profileData.put("is_fans", "0");


					actionButton.setImageResource(R.drawable.star_request01);

					fansCount = Integer.parseInt(profileData.getString("fans_count"))-1;
					fansCountText.setText(fansCount + " "
							+ context.getResources().getString(
									R.string.activity_community_feed_fans_count));
					
					profileData.put("fans_count", ""+fansCount);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

			// The feed is reloaded and paging re-armed before the fans request is posted, so this
			// first-page request does not wait for set_add_fans.
			AppSessionUtil.refreshCommunityFeed(context);
			loadFeed(false);
			
			hasMoreFeeds = true;
			sendFansRequest();
		}
	};

	
	/**
	 * unbindDrawables works on the whole root view. Clearing pullToRefreshListView afterwards is
	 * what makes pending server callbacks and the bind methods return early. The receiver
	 * registered in onResume is removed here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug(tag, "onDestroy");

		unbindDrawables(findViewById(R.id.rootView));
		pullToRefreshListView = null;
		
		LocalBroadcastManager.getInstance(context)
		.unregisterReceiver(refreshReceiver);
		System.gc();
	}

	/**
	 * Both items start hidden and are shown only when the current user is targetUserId: pet mode
	 * shows new post and edit, user mode shows edit only. In pet mode targetUserId is empty until
	 * loadPetDetail's result calls invalidateOptionsMenu, so this method runs again with the owner
	 * id.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pet_user_profile_memu, menu);
		menu.findItem(R.id.community_menu_new_post).setVisible(false);
		menu.findItem(R.id.profile_edit_info).setVisible(false);

		if (!isUserProfile) {

			if (UserPreferences.getUserId(context).equals(
					targetUserId)) {
				menu.findItem(R.id.community_menu_new_post).setVisible(
						true);
				menu.findItem(R.id.profile_edit_info).setVisible(true);
			}

		} else {

			if (UserPreferences.getUserId(context)
					.equals(targetUserId)) {
				menu.findItem(R.id.profile_edit_info).setVisible(true);
			}

		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// New post is ignored in user mode. In pet mode it looks up petId in the pet list cached
		// under PROPERTY_APP_USERPETLIST and passes the matching entry to
		// CommunityCreatePostActivity. With no match it falls through to the superclass.
		if (item.getItemId() == R.id.community_menu_new_post) {
			if (isUserProfile) {
				return true;
			}

			JSONArray petList;
			try {
				petList = new JSONArray(
						UserPrefs.getString(context,
								"com.dravotec.petnfans.PROPERTY_APP_USERPETLIST"));
				for (int i = 0; i < petList.length(); i++) {

					JSONObject obj = petList.getJSONObject(i);

					if (obj.get("pet_id").equals(petId)) {
						// Create an intent and kick off the intent
						Intent intent = new Intent(context,
								CommunityCreatePostActivity.class);
						intent.putExtra("json", obj.toString());

						startActivity(intent);

						return true;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (item.getItemId() == R.id.profile_edit_info) {

			// Edit opens the user profile editor or, for a pet, the pet editor with
			// ACTION_EDIT_PET and the pet id. CLEAR_TOP reuses an instance already in the task and
			// closes the activities above it.
			if (isUserProfile) {
				// Create an intent and kick off the intent
				Intent intent = new Intent(context,
						UserProfileActivity.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				
			} else {

				// Create an intent and kick off the intent
				Intent intent = new Intent(context,
						PetManagementEditPetActivity.class);
				intent.setAction("ACTION_EDIT_PET");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				intent.putExtra("TAG_pet_id", petId);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}


		}

		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Listens for the local RefrestProfilePage action; onResume calls this after an unregister.
	 */
	private void registerRefreshReceiver() {
		IntentFilter filter = new IntentFilter("RefrestProfilePage");
		LocalBroadcastManager.getInstance(context)
				.registerReceiver(refreshReceiver, filter);
	}

	/**
	 * Posts get_pet_detail for petId. On result it takes the first object of content as
	 * profileData and sets targetUserId to the pet's owner. It then binds the header, refreshes
	 * the menu and only then loads the feed, because both the menu and the feed request depend on
	 * the owner id. A failure shows child 3 and an API error child 2; both leave the previous
	 * profileData in place.
	 */
	private void loadPetDetail() {
		RequestParams params = new RequestParams();

		params.put("app_id", "2");
		params.put("user_id", UserPreferences.getUserId(this));
		params.put("mode", "get_pet_detail");
		params.put("pet_id", petId);

		AppServerClient asc = new AppServerClient(context,
				new ApiResultListener() {

					@Override
					public void onFailure(int statusCode,
							Header[] headers, byte[] response, Throwable error) {
						try {

							if (context == null || isFinishing() || destroyed
									|| pullToRefreshListView == null) {
								return;
							}
							viewAnimator.setDisplayedChild(3);

						} catch (Exception e) {
							try {
								e.printStackTrace();
							} catch (Exception e2) {

							}
						}

					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						try {

							Logger.info(tag, errorMessage);

							if (context == null || isFinishing() || destroyed
									|| pullToRefreshListView == null) {
								return;
							}
							viewAnimator.setDisplayedChild(2);

						} catch (Exception e) {
							try {
								e.printStackTrace();
							} catch (Exception e2) {

							}
						}
					}

					@Override
					public void onResult(JSONObject json) {
						try {

							if (context == null || isFinishing() || destroyed
									|| pullToRefreshListView == null) {
								return;
							}

							try {
								JSONArray content = json
										.getJSONArray("content");
								profileData = content.getJSONObject(0);
								targetUserId = profileData
										.getString("user_id");
								bindPetDetail(profileData);

								invalidateOptionsMenu();

								loadFeed(false);
							} catch (JSONException e) {
								// process fail
								e.printStackTrace();
							}
						} catch (Exception e) {
							try {
								e.printStackTrace();
							} catch (Exception e2) {

							}
						}
					}

				});

		asc.post(params);
	}

	/**
	 * Fills the header from a pet detail object. A missing key stops binding at that point through
	 * the outer JSONException handler, leaving the later views and listeners as they were.
	 */
	private void bindPetDetail(final JSONObject pet) {
		if (context == null || isFinishing() || destroyed || pullToRefreshListView == null) {
			return;

		}

		// displayOptions is inherited state, rebuilt here for the circular pet photo: RGB_565
		// decoding, EXACTLY scaling, and photo_pet for empty or failed URIs.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.photo_pet)
				.showImageOnFail(R.drawable.photo_pet).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		try {

			regionText.setVisibility(View.GONE);
			setTitle(StringUtils.decode(pet.getString("name")));
			nicknameText.setText(StringUtils.decode(pet.getString("nickname")));
			nameText.setText(StringUtils.decode(pet.getString("name")));

			Logger.info(tag, "profileImageView height:"
					+ profileImageView.getLayoutParams().height + " width:"
					+ profileImageView.getLayoutParams().width);

			// description section
			if (!pet.getString("description").trim().equals("")) {
				moreDescLayout.setVisibility(View.VISIBLE);

			}

			moreDescLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					try {
						Logger.info(tag, "Description:" + pet.getString("description"));
						ConfirmDialog dialog = new ConfirmDialog(context);
						if (!pet.getString("description").trim()
								.equals("")) {
							dialog.setMessage(StringUtils.decode(pet.getString("description")));
						} else {
							dialog.setMessage("No description");
						}

						dialog.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			// Loads the pet image into the circular view; the background copy is loaded separately
			// below.
			imageLoader.displayImage(pet.getString("image"), profileImageView,
					displayOptions);

			shareLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						ShareHelper shareHelper = new ShareHelper(context);

						// Share text follows the app language: zh uses share_word_zh, and every
						// other value uses share_word_en.
						if (UserPreferences.getLanguage(context).equals("zh")) {
							shareHelper.share(StringUtils.decode(pet
									.getString("share_word_zh")));
						} else {
							shareHelper.share(StringUtils.decode(pet
									.getString("share_word_en")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			// The same image is loaded a second time as ARGB_8888, without EXIF handling, for the
			// background. Above JELLY_BEAN (API 17 and up) BlurUtil blurs it with radius 5; older
			// levels show it unblurred. A load failure leaves the background unchanged.
			DisplayImageOptions options = new DisplayImageOptions.Builder()

					.showImageOnLoading(R.drawable.image_loading_bg)
					.showImageForEmptyUri(R.drawable.photo_pet)
					.showImageOnFail(R.drawable.photo_pet).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(false)
					.bitmapConfig(Bitmap.Config.ARGB_8888).build();

			try {
				imageLoader.loadImage(pet.getString("image"),
						options, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(final String imageUri,
									final View view) {

							}

							@Override
							public void onLoadingFailed(final String imageUri,
									final View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(final String imageUri,
									final View view, final Bitmap loadedImage) {
								try {
									// Blur the background image on newer SDKs
									if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

										Bitmap blurredBitmap = BlurUtil.blur(
												context, loadedImage, 5);
										backgroundImageView.setImageBitmap(blurredBitmap);
									} else{
										backgroundImageView.setImageBitmap(loadedImage);
									}
								} catch(Exception e){
									e.printStackTrace();
								}

							}

							@Override
							public void onLoadingCancelled(final String imageUri,
									final View view) {

							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any is_fans value other than 0 shows the filled star, matching the else branch of
			// followClickListener.
			if (pet.getString("is_fans").equals("0")) {

				actionButton.setImageResource(R.drawable.star_request01);

			} else {
				actionButton.setImageResource(R.drawable.star_request02);
			}

			// The campaign button is shown only when is_join_campaign is present, non-null and not
			// 0.
			if (!pet.isNull("is_join_campaign")) {

				
				if (pet.getString("is_join_campaign").equals("0")) {
					campaignButton.setVisibility(View.GONE);
				} else {
					campaignButton.setVisibility(View.VISIBLE);
				}
			} else {
				campaignButton.setVisibility(View.GONE);
			}

			// custom_data_json holds a nested JSON string with Type, Breed, Age and Sex. If any of
			// those is missing, binding ends through the JSONException handler.
			JSONObject customdata = new JSONObject(
					pet.getString("custom_data_json"));

			fansCountText.setText(pet.getString("fans_count")
					+ " "
					+ context.getResources().getString(
							R.string.activity_community_feed_fans_count));

			// PetUtils.getBreedString gets 0 for cat and 1 for every other Type. Sex girl gives
			// the female icon, and any other value gives the male one.
			if (customdata.getString("Type").equals("cat")) {
				breedText.setText(PetUtils.getBreedString(context,customdata.getString("Breed"),"0"));
			} else {
				breedText.setText(PetUtils.getBreedString(context,customdata.getString("Breed"),"1"));
			}

			ageText.setText(getResources().getString(
					R.string.activity_community_profile_age)
					+ " " + customdata.getString("Age"));

			if (customdata.getString("Sex").equals("girl")) {
				genderImageView.setImageResource(R.drawable.female);
			} else {
				genderImageView.setImageResource(R.drawable.male);
			}

			followLayout.setOnClickListener(followClickListener);

			// The owner row opens the owner's user profile with targetUserId, which loadPetDetail
			// set before calling this method.
			ownerLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							CommunityUserProfile.class);
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("user_id",
								targetUserId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					intent.putExtra("json", jsonObject.toString());
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}

			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts get_user_detail for targetUserId. Unlike the pet flow, content is a single object
	 * here, and targetUserId is left as it came from the intent. A result binds the header, then
	 * loads the feed; a failure shows child 3 and an API error child 2.
	 */
	private void loadUserDetail() {

		RequestParams params = new RequestParams();

		params.put("app_id", "2");
		params.put("user_id", UserPreferences.getUserId(this));
		params.put("mode", "get_user_detail");
		params.put("target_user_id", targetUserId);

		AppServerClient asc = new AppServerClient(context,
				new ApiResultListener() {

					@Override
					public void onFailure(int statusCode,
							Header[] headers, byte[] response, Throwable error) {
						try {

							if (context == null || isFinishing() || destroyed
									|| pullToRefreshListView == null) {
								return;
							}
							viewAnimator.setDisplayedChild(3);

						} catch (Exception e) {
							try {
								e.printStackTrace();
							} catch (Exception e2) {

							}
						}

					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						try {

							Logger.info(tag, errorMessage);

							if (context == null || isFinishing() || destroyed
									|| pullToRefreshListView == null) {
								return;
							}
							viewAnimator.setDisplayedChild(2);

						} catch (Exception e) {
							try {
								e.printStackTrace();
							} catch (Exception e2) {

							}
						}
					}

					@Override
					public void onResult(JSONObject json) {
						try {

							if (context == null || isFinishing() || destroyed
									|| pullToRefreshListView == null) {
								return;
							}

							try {
								profileData = json.getJSONObject("content");
								bindUserDetail(profileData);

								loadFeed(false);
							} catch (JSONException e) {
								// process fail
								e.printStackTrace();
							}
						} catch (Exception e) {
							try {
								e.printStackTrace();
							} catch (Exception e2) {

							}
						}
					}
				});

		asc.post(params);

	}

	/**
	 * Fills the header for a user: profile image with a photo_owner fallback, nickname as title
	 * and name, and a location sentence. Pet-only views are hidden.
	 */
	private void bindUserDetail(final JSONObject user) {
		if (context == null || isFinishing() || destroyed || pullToRefreshListView == null) {
			return;
		}

		displayOptions = new DisplayImageOptions.Builder()

				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.photo_owner)
				.showImageOnFail(R.drawable.photo_owner).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		try {

			imageLoader.displayImage(user.getString("profile_image"),
					profileImageView, displayOptions);

			setTitle(StringUtils.decode(user.getString("nickname")));
			nameText.setText(StringUtils.decode(user.getString("nickname")));
			regionText.setText(StringUtils.decode(user.getString("nickname")));

			// Remove some non reference information
			petInfoLayout.setVisibility(View.GONE);
			nicknameText.setVisibility(View.GONE);
			regionText.setVisibility(View.VISIBLE);
			fansCountText.setVisibility(View.GONE);
			breedText.setVisibility(View.GONE);
			ageText.setVisibility(View.GONE);

			// The final region text is the common_in label, the region PetUtils returns for the
			// location index, and the activity_profile_life label, joined by spaces. It replaces
			// the nickname set just above.
			regionText.setText(getResources().getString(
					R.string.common_in)
					+ " "
					+ PetUtils.getRegionStringByIndex(context,
							user.getString("location")) + " "
					+ getResources().getString(R.string.activity_profile_life));	


			// if this user is myself
			if (UserPreferences.getUserId(context).equals(user
					.getString("user_id"))) {
				actionButton.setVisibility(View.GONE);
			}else if (user.getString(
					"is_friend").equals("0")) {
				actionButton.setImageResource(R.drawable.fd_request_large_01);
			} else if (user.getString(
					"is_friend").equals("1")) {
				actionButton.setImageResource(R.drawable.fd_request_large_02);
			} else if (user.getString("is_friend")
					.equals("2")) {
				actionButton.setImageResource(R.drawable.fd_request_large_03);
			} else if (user.getString("is_friend")
					.equals("3")) {
				actionButton.setImageResource(R.drawable.fd_request_large_03);
			}

			// followLayout is switched to the friend toggle and the owner row loses its click
			// listener, reversing what bindPetDetail sets.
			followLayout.setOnClickListener(friendClickListener);
			
			ownerLayout.setOnClickListener(null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every header button needs checkLogin to pass. button1 reloads the first feed page. button2
	 * opens the user's pet list or the pet's image grid, and button3 the user's like/fans list or
	 * the pet's fans list. button4, visible only in user mode, opens the friend list. Each screen
	 * gets its ids in a json extra and its mode in the intent action.
	 */
	@Override
	public void onClick(View v) {
		if (!checkLogin()) {
			return;
		}
		if (v.getId() == R.id.button1) {

			loadFeed(false);

		}else if (v.getId() == R.id.button2) {

			if (isUserProfile) {
				Intent intent = new Intent(context,
						CommunityProfileBaseListView.class);
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("user_id",
							targetUserId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("json", jsonObject.toString());
				intent.setAction("ACTION_USERPETLIST");
				context.startActivity(intent);

			} else {

				Intent intent = new Intent(context, CommunityPetImageGrid.class);
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("pet_id", petId);
					jsonObject.put("target_user_id", targetUserId);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("json", jsonObject.toString());

				context.startActivity(intent);

			}
		} else if (v.getId() == R.id.button3) {

			
			if (isUserProfile) {
				Intent intent = new Intent(context,
						CommunityProfileBaseListView.class);
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("user_id",
							targetUserId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("json", jsonObject.toString());
				intent.setAction("ACTION_USERLIKEFANSLIST");
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(context,
						CommunityProfileBaseListView.class);
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("pet_id", petId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("json", jsonObject.toString());
				intent.setAction("ACTION_FANSLIST");
				context.startActivity(intent);
			}

		} else if (v.getId() == R.id.button4) {
			Intent intent = new Intent(context,
					CommunityProfileBaseListView.class);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("user_id",
						targetUserId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("json", jsonObject.toString());
			intent.setAction("ACTION_USERFIRENTDLIST");
			context.startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		// Records the start step for the Firebase app-start trace before the framework callback
		// runs.
		AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.community.CommunityProfile");
		super.onStart();
	}

}
