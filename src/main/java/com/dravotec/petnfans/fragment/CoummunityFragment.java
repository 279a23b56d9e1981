/*
 * Shows a community feed with three tabs (app, fans and friend feeds) in a pull-to-refresh list
 * whose header holds a banner pager and a campaign image. Tab taps, pull-to-refresh, the retry
 * view and scrolling to the last item each call the loader for currentTab. A full load replaces
 * the list through bindFeed, while a load-more request sends the last item's timestamp as a cursor
 * and appends the reply. The callbacks share currentTab, feedArray, hasMore, loadingMore and
 * requestId, and each loader stamps a fresh requestId so a reply echoing an older id is dropped.
 * One second after the view is built, onClick(layoutA) selects the first tab.
 */
package com.dravotec.petnfans.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.vote.VoteMainActivity;
import com.dravotec.petnfans.adapter.BannerPagerAdapter;
import com.dravotec.petnfans.adapter.CommunityStatusAdapter;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.JsonArrayUtils;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.BannerViewPage;
import com.viewpagerindicator.CirclePageIndicator;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoummunityFragment extends BaseFragment implements
        View.OnClickListener, OnResumeFragmentListener {
    /**
     * Children as used here: 0 shows the list (bindFeed), 1 is shown while a full load runs, 2
     * after a server error for the current tab, and 3 after a network failure, where the retry
     * view reloads the current tab.
     */
    private ViewAnimator viewAnimator;
    private PullToRefreshListView listView;
    /**
     * Items currently bound for currentTab; the last element's activity_data.activity_last_updated
     * is the cursor for the next page. It stays null until a first full load binds, and load-more
     * does nothing while it is null.
     */
    private JSONArray feedArray;
    private CommunityStatusAdapter feedAdapter;
    private View rootView;
    /**
     * 0 = app feed, 1 = fans feed, 2 = friend feed; only onClick sets it. Response handlers check
     * it so a reply for a tab that is no longer selected does not replace or extend the list.
     */
    private int currentTab;
    /**
     * True only while a load-more request is outstanding, so reaching the last item again does not
     * send a second page request.
     */
    private Boolean loadingMore = false;
    /**
     * Turns false when a load-more request gets a server error; tab taps, pull-to-refresh and the
     * retry view set it back to true.
     */
    private Boolean hasMore = true;
    private BannerViewPage bannerPager;
    private CirclePageIndicator pageIndicator;
    private ImageView bannerImage;
    /**
     * Campaign object from the last app-feed response that carried one; the banner image click
     * handler reads its mode and content.
     */
    private JSONObject campaign;
    private String campaignId;
    private LinearLayout retryLayout;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("***CoummunityFragment***", "onCreate");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("***CoummunityFragment***", "onResume");
		// Unregistering before registering keeps the receiver from being added twice when onResume
		// runs repeatedly.
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(feedReceiver);
		registerFeedReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug("***CoummunityFragment***", "onPause"); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug("***CoummunityFragment***", "onDestroy");
		// The receiver is not removed in onPause, so a broadcast that arrives while the fragment
		// is paused still reloads the app feed.
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(feedReceiver);
		releaseViews(rootView);
		feedArray=null;
    
	}

	// Reloads the app feed when a "CoummunityRefresh-Event" broadcast arrives
	private BroadcastReceiver feedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("***CoummunityFragment***", "onReceive");
			// Only the app tab reacts; a broadcast while the fans or friend tab is shown is
			// ignored.
			if (currentTab == 0)
				loadAppFeed(false);
		}
	};

@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Logger.debug("***CoummunityFragment***", "onCreateView");
		rootView = inflater.inflate(R.layout.fragment_community, container,
				false);
		viewAnimator = (ViewAnimator) rootView
				.findViewById(R.id.viewAnimator1);

		initViews(rootView);

		retryLayout = (LinearLayout) rootView
                .findViewById(R.id.viewanimator_retry_button);
		retryLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(shouldAcceptClick() == false) return;
				// Shows the loading child and resets hasMore so paging works again after an
				// earlier end-of-feed error, then fully reloads the current tab.
				viewAnimator.setDisplayedChild(1);
				hasMore = true;
				switch (currentTab) {
				case 0:
					loadAppFeed(false);
					break;
				case 1:
					loadFansFeed(false);
					break;
				case 2:
					loadFriendFeed(false);
					break;
				}
				
			}
			
		});
		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.community_listView);
		// Blanks all four pull-to-refresh labels so the indicator shows no text.
		listView.getLoadingLayoutProxy().setLastUpdatedLabel("");
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");

		ListView refreshableView = listView.getRefreshableView();
		// The header is added to the inner ListView so it scrolls with the feed; the pager,
		// indicator and image start hidden and are shown only when an app-feed response carries
		// banners or a campaign.
		View v = inflater.inflate(R.layout.listview_header_banner, null, false);
		refreshableView.addHeaderView(v);
		bannerPager = (BannerViewPage) v.findViewById(R.id.pager);
		pageIndicator = (CirclePageIndicator) v
				.findViewById(R.id.pageindicator);
		pageIndicator.setVisibility(View.GONE);
		bannerPager.setVisibility(View.GONE);
		bannerImage = (ImageView) v.findViewById(R.id.imageView1);
		bannerImage.setVisibility(View.GONE);
		bannerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Mode "0" opens the vote screen for the stored campaignId, mode "1" shows the
					// campaign's HTML "content" in a dialog, and a null or any other mode does
					// nothing.
					if (campaign.isNull("mode") != true) {
						if (campaign.getString("mode").equals("0")) {
							Intent intent = new Intent(getActivity(),
									VoteMainActivity.class);
							// With CLEAR_TOP, a VoteMainActivity already in the task is reused and
							// the activities above it are finished, instead of another copy being
							// stacked.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("CAMPAIGNID", campaignId);
							getActivity().startActivity(intent);
							getActivity()
									.overridePendingTransition(
											R.anim.push_left_in,
											R.anim.push_left_out);
						} else if (campaign.getString("mode").equals("1")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setMessage(Html.fromHtml(campaign
									.getString("content")));
							builder.setNegativeButton(R.string.common_determine,
									null);
							builder.show();
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.setRefreshing();
				// A pull resets both paging flags, so an end-of-feed state or a stuck page request
				// does not block paging after the refresh.
				hasMore = true;
				loadingMore = false;
				switch (currentTab) {
				case 0:
					loadAppFeed(false);
					break;
				case 1:
					loadFansFeed(false);
					break;
				case 2:
					loadFriendFeed(false);
					break;
				}
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Pages only while the feed has not reached its end and no page request is in
				// flight.
				if (hasMore) {
					if (loadingMore)
						return;
					if (hasMore) {
						Logger.info("***CoummunityFragment***", "onScroll refresh");
						switch (currentTab) {
						case 0:
							loadAppFeed(true);
							break;
						case 1:
							loadFansFeed(true);
							break;
						case 2:
							loadFriendFeed(true);
							break;
						}
					}
				}
			}
		});
		// The Handler is made on the UI thread, so the tap on the first tab runs there after 1000
		// ms and loads the app feed the same way a user tap would.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onClick(layoutA);
			}
		}, 1000);
		return rootView;
	}

	private void loadAppFeed(final Boolean loadMore) {
		// Every call, including load-more, replaces requestId, so only the reply to the most
		// recent request from any of the three loaders is applied; a reply with no "request_id" is
		// not filtered.
		requestId=PetUtils.generateRequestId();
		RequestParams params = new RequestParams();
		params.put("user_id", UserPreferences.getUserId(getActivity()));
		params.put("mode", "get_apps_feed");
		params.put("app_id", "2");
		params.put("request_id", requestId);

		// false means a full load that replaces the list; true means a page request that appends
		// to feedArray.
		if (loadMore == false) {
			AppServerClient httpClient = new AppServerClient(getActivity(),
					new ActivityCallbacks.ApiResultListener() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] errorResponse, Throwable e) {
							if (listView == null
									|| getActivity() == null)
								return;
							// A network failure shows the retry child whatever the tab, while a
							// server error shows child 2 only if the app tab is still current;
							// both stop the pull indicator.
							viewAnimator.setDisplayedChild(3);
							listView.onRefreshComplete();
						}

						@Override
						public void onError(int errorCode, String message) {
							if (listView == null
									|| getActivity() == null)
								return;
							if (currentTab == 0)
								viewAnimator.setDisplayedChild(2);
							listView.onRefreshComplete();
						}

						@Override
						public void onResult(JSONObject response) {
							JSONArray jArray;
								try {
									// ignore responses to an outdated request
									if(response.isNull("request_id")==false&&requestId.equals(response.getString("request_id"))==false)return;
									
									// Stops once the fragment is detached or its views are gone,
									// so no UI is touched after that.
									if (getActivity() == null
											|| listView == null)
										return;
									// Banner and campaign are applied before the tab check, so
									// they update even if the user switched tabs meanwhile; the
									// content replaces the list only while currentTab is still 0.
									if (response.isNull("banner") != true)
										showBanner(response
												.getJSONArray("banner"));
									else {
										pageIndicator.setVisibility(View.GONE);
										bannerPager.setVisibility(View.GONE);
									}
									showCampaign(response);
									listView.onRefreshComplete();
									switch (currentTab) {
									case 0:
										jArray = response
												.getJSONArray("content");
										bindFeed(jArray);
										break;
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}

							
						}
					});
			httpClient.post(params);

		} else {
			// With no bound feed there is no cursor, so nothing is sent and loadingMore stays
			// false.
			if (feedArray == null)
				return;
			loadingMore = true;
			try {
				// Example: if the last item's activity_last_updated is T, the request carries
				// last_updated=T and ordering "past". An empty feedArray (index -1) or missing
				// keys throws JSONException, which is caught, and the request is still posted
				// without a cursor.
				params.put(
						"last_updated",
						feedArray
								.getJSONObject(feedArray.length() - 1)
								.getJSONObject("activity_data")
								.getString("activity_last_updated"));
				Logger.info(
						"***CoummunityFragment***",
						"requestLastUpdate"
								+ feedArray
										.getJSONObject(feedArray.length() - 1)
										.getJSONObject("activity_data")
										.getString("activity_last_updated"));
				params.put("ordering", "past");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			AppServerClient httpClient = new AppServerClient(getActivity(),
					new ActivityCallbacks.ApiResultListener() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] errorResponse, Throwable e) {
							if (listView == null
									|| getActivity() == null)
								return;
							// A network failure only clears loadingMore, so reaching the end of
							// the list again retries the same page.
							loadingMore = false;
						}

						@Override
						public void onError(int errorCode, String message) {
							if (listView == null
									|| getActivity() == null)
								return;
							// A server error is treated as the end of the feed: hasMore stays
							// false until a refresh, retry or tab tap.
							loadingMore = false;
							ToastUtil.showToast(
									getActivity(),
									getResources().getString(
											R.string.warning_no_last_update));
							hasMore = false;
						}

						@Override
						public void onResult(JSONObject response) {

								try {
									if(response.isNull("request_id")==false&&requestId.equals(response.getString("request_id"))==false)return;
									
									if (getActivity() == null
											|| listView == null)
										return;
									// loadingMore is cleared before the tab check, so a page that
									// arrives after a tab switch is dropped without blocking later
									// paging.
									loadingMore = false;
									switch (currentTab) {
									case 0:
										JSONArray jArray = response
												.getJSONArray("content");
										// feedArray is kept in step with the adapter so the next
										// cursor comes from the newest appended item.
										feedArray = JsonArrayUtils.concat(
												feedArray, jArray);
										feedAdapter.appendFeeds(jArray);
										feedAdapter.notifyDataSetChanged();
										break;
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}

							
						}
					});
			httpClient.post(params);
		}
	}

	/**
	 * Replaces feedArray with the new items and builds a fresh adapter rather than appending, then
	 * switches to the list child.
	 */
	private void bindFeed(JSONArray jArray) {

		if (listView == null
				|| getActivity() == null)
			return;
		feedArray = jArray;
		feedAdapter = new CommunityStatusAdapter(getActivity(),
				feedArray, getFragmentManager(), listView);
		listView.setAdapter(feedAdapter);
		viewAnimator.setDisplayedChild(0);

	}

	/**
	 * Same flow as loadAppFeed with mode "get_fans_feed" and target_user_id set to the user's own
	 * id. Its full-load reply skips banner and campaign handling and is applied only while
	 * currentTab is 1.
	 */
	private void loadFansFeed(final boolean loadMore) {
		requestId=PetUtils.generateRequestId();
		RequestParams params = new RequestParams();
		params.put("user_id", UserPreferences.getUserId(getActivity()));
		params.put("mode", "get_fans_feed");
		params.put("app_id", "2");
		params.put("target_user_id", UserPreferences.getUserId(getActivity()));
		params.put("request_id", requestId);
		if (loadMore == false) {
			AppServerClient httpClient = new AppServerClient(getActivity(),
					new ActivityCallbacks.ApiResultListener() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] errorResponse, Throwable e) {
							if (listView == null
									|| getActivity() == null)
								return;
							viewAnimator.setDisplayedChild(3);
							listView.onRefreshComplete();
						}

						@Override
						public void onError(int errorCode, String message) {
							if (listView == null
									|| getActivity() == null)
								return;
							// Shows the error child only if the fans tab is still selected, so a
							// late error does not cover another tab's list.
							if (currentTab == 1)
								viewAnimator.setDisplayedChild(2);
							listView.onRefreshComplete();
						}

						@Override
						public void onResult(JSONObject response) {
							JSONArray jArray;
								try {
									if(response.isNull("request_id")==false&&requestId.equals(response.getString("request_id"))==false)return;
									
									if (getActivity() == null
											|| listView == null)
										return;
									listView.onRefreshComplete();
									switch (currentTab) {
									case 1:
										jArray = response
												.getJSONArray("content");
										bindFeed(jArray);
										break;
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}

							
						}
					});
			httpClient.post(params);

		} else {
			if (feedArray == null)
				return;
			loadingMore = true;
			try {
				params.put(
						"last_updated",
						feedArray
								.getJSONObject(feedArray.length() - 1)
								.getJSONObject("activity_data")
								.getString("activity_last_updated"));
				Logger.info(
						"***CoummunityFragment***",
						"requestLastUpdate"
								+ feedArray
										.getJSONObject(feedArray.length() - 1)
										.getJSONObject("activity_data")
										.getString("activity_last_updated"));
				params.put("ordering", "past");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			AppServerClient httpClient = new AppServerClient(getActivity(),
					new ActivityCallbacks.ApiResultListener() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] errorResponse, Throwable e) {
							if (listView == null
									|| getActivity() == null)
								return;
							loadingMore = false;
						}

						@Override
						public void onError(int errorCode, String message) {
							if (listView == null
									|| getActivity() == null)
								return;
							loadingMore = false;
							ToastUtil.showToast(
									getActivity(),
									getResources().getString(
											R.string.warning_no_last_update));
							hasMore = false;
						}

						@Override
						public void onResult(JSONObject response) {

								try {
									if(response.isNull("request_id")==false&&requestId.equals(response.getString("request_id"))==false)return;
									
									if (getActivity() == null
											|| listView == null)
										return;
									loadingMore = false;
									switch (currentTab) {
									case 1:
										JSONArray jArray = response
												.getJSONArray("content");
										feedArray = JsonArrayUtils.concat(
												feedArray, jArray);
										feedAdapter.appendFeeds(jArray);
										feedAdapter.notifyDataSetChanged();
										break;
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}

							
						}
					});
			httpClient.post(params);
		}
	}

	/**
	 * Same flow as loadFansFeed with mode "get_friend_feed"; replies are applied only while
	 * currentTab is 2.
	 */
	private void loadFriendFeed(final boolean loadMore) {
		requestId=PetUtils.generateRequestId();
		RequestParams params = new RequestParams();
		params.put("user_id", UserPreferences.getUserId(getActivity()));
		params.put("mode", "get_friend_feed");
		params.put("app_id", "2");
		params.put("target_user_id", UserPreferences.getUserId(getActivity()));
		params.put("request_id", requestId);
		if (loadMore == false) {
			AppServerClient httpClient = new AppServerClient(getActivity(),
					new ActivityCallbacks.ApiResultListener() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] bytes, Throwable e) {
							if (listView == null
									|| getActivity() == null)
								return;
							viewAnimator.setDisplayedChild(3);
							listView.onRefreshComplete();
						}

						@Override
						public void onError(int errorCode, String message) {
							if (listView == null
									|| getActivity() == null)
								return;
							if (currentTab == 2)
								viewAnimator.setDisplayedChild(2);
							listView.onRefreshComplete();
						}

						@Override
						public void onResult(JSONObject response) {
							JSONArray jArray;

								try {
									if(response.isNull("request_id")==false&&requestId.equals(response.getString("request_id"))==false)return;
									
									if (getActivity() == null
											|| listView == null)
										return;
									listView.onRefreshComplete();
									switch (currentTab) {
									case 2:
										jArray = response
												.getJSONArray("content");
										bindFeed(jArray);
										break;
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}

							
						}
					});
			httpClient.post(params);

		} else {
			if (feedArray == null)
				return;
			loadingMore = true;
			try {
				params.put(
						"last_updated",
						feedArray
								.getJSONObject(feedArray.length() - 1)
								.getJSONObject("activity_data")
								.getString("activity_last_updated"));
				Logger.info(
						"***CoummunityFragment***",
						"requestLastUpdate"
								+ feedArray
										.getJSONObject(feedArray.length() - 1)
										.getJSONObject("activity_data")
										.getString("activity_last_updated"));
				params.put("ordering", "past");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			AppServerClient httpClient = new AppServerClient(getActivity(),
					new ActivityCallbacks.ApiResultListener() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] bytes, Throwable e) {
							if (listView == null
									|| getActivity() == null)
								return;
							loadingMore = false;
						}

						@Override
						public void onError(int errorCode, String message) {
							if (listView == null
									|| getActivity() == null)
								return;
							loadingMore = false;
							ToastUtil.showToast(
									getActivity(),
									getResources().getString(
											R.string.warning_no_last_update));
							hasMore = false;
							// The server message is logged only on this load-more error path.
							Logger.debug("***CoummunityFragment***",message);
						}

						@Override
						public void onResult(JSONObject response) {

								try {
									if(response.isNull("request_id")==false&&requestId.equals(response.getString("request_id"))==false)return;
									
									if (getActivity() == null
											|| listView == null)
										return;
									loadingMore = false;
									Logger.debug("***CoummunityFragment***",
											"onComplete");
									Logger.debug("***CoummunityFragment***",
											response.toString());
									switch (currentTab) {
									case 2:
										JSONArray jArray = response
												.getJSONArray("content");
										feedArray = JsonArrayUtils.concat(
												feedArray, jArray);
										feedAdapter.appendFeeds(jArray);
										feedAdapter.notifyDataSetChanged();
										break;
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}

							
						}
					});
			httpClient.post(params);
		}
	}

	/**
	 * A non-null "campaign" shows the header image and stores campaign_id for the vote screen;
	 * otherwise the image is hidden and the previous campaign field stays set, unreachable because
	 * the image cannot be tapped.
	 */
	private void showCampaign(JSONObject result) {
		DisplayImageOptions options;
		try {
			if (result.isNull("campaign") != true) {
				campaign = result.getJSONObject("campaign");
				Logger.debug("***CoummunityFragment***", campaign.toString());
				bannerImage.setVisibility(View.VISIBLE);
				// One placeholder drawable covers loading, empty URI and failure; RGB_565 uses 2
				// bytes per pixel instead of 4, at the cost of alpha.
				options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.image_loading_bg)
						.showImageForEmptyUri(R.drawable.image_loading_bg)
						.showImageOnFail(R.drawable.image_loading_bg)
						.cacheInMemory(true).cacheOnDisk(true)
						.considerExifParams(true)
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				ImageLoader.getInstance().displayImage(
						campaign.getString("banner_image"), bannerImage,
						options);
				// If "banner_image" or "campaign_id" is missing, the JSONException is caught after
				// the image was made visible, and campaignId keeps its earlier value.
				campaignId = campaign.getString("campaign_id");
			} else {

				bannerImage.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new adapter for every app-feed response, so the banner pages always match the
	 * latest reply.
	 */
	private void showBanner(JSONArray banners) {
		BannerPagerAdapter bannerAdapter = new BannerPagerAdapter(
				getActivity(), banners);
		// Keeps up to 20 pages on each side of the current one alive, so swiping through a short
		// banner list does not rebuild pages.
		bannerPager.setOffscreenPageLimit(20);
		bannerPager.setAdapter(bannerAdapter);

		bannerPager.stopAutoScroll();
		bannerPager.startAutoScroll();
		pageIndicator.setFillColor(getResources().getColor(
				R.color.app_main_color));
		pageIndicator.setPageColor(Color.GRAY);
		pageIndicator.setStrokeColor(Color.GREEN);
		pageIndicator.setStrokeWidth(0);
		pageIndicator.setRadius((int) DensityUtil.dpToPx(getActivity(),
				10));
		// The indicator is bound only after the pager has an adapter, which CirclePageIndicator
		// requires.
		pageIndicator.setViewPager(bannerPager);
		pageIndicator.setVisibility(View.VISIBLE);
		bannerPager.setVisibility(View.VISIBLE);
	}

	/**
	 * A tab tap resets paging, highlights the tapped tab, empties the list and shows the loading
	 * child, then sets currentTab from the view id and starts a full load. Any other id leaves
	 * currentTab as it was and starts no load, so the loading child stays shown.
	 */
	@Override
	public void onClick(View view) {
		if(shouldAcceptClick() == false) return;
		hasMore = true;
		loadingMore = false;
		resetTabs();
		highlightTab(view);
		onHide();
		// Emptying the adapter at once hides the previous tab's items while the new tab loads;
		// feedArray itself is not cleared until bindFeed runs.
		listView.setAdapter(new CommunityStatusAdapter(getActivity(),
				new JSONArray()));
		viewAnimator.setDisplayedChild(1);
		switch (view.getId()) {
		case R.id.relativeA:
			currentTab = 0;
			loadAppFeed(false);
			break;
		case R.id.relativeB:
			currentTab = 1;
			loadFansFeed(false);
			break;
		case R.id.relativeC:
			currentTab = 2;
			loadFriendFeed(false);
			break;
		}

	}

	/**
	 * The filter action must match the action string used by the broadcast's sender, or onReceive
	 * never fires.
	 */
	private void registerFeedReceiver() {
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(feedReceiver,
						new IntentFilter("CoummunityRefresh-Event"));
	}

	@Override
	public void onResumeFragment() {
		
	}
}
