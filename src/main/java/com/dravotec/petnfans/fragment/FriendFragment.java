/*
 * Shows the user's friends in a pull-to-refresh list with two tabs and a nearby-map shortcut,
 * switching a ViewAnimator between content (0), loading (1), a child shown when nothing loaded (2)
 * and a child shown on network failure (3). Tab 0 loads the friend list in one request. Tab 1
 * chains three requests: incoming requests, then the waiting-answer list, then suggestions, each
 * adding a titled section to both friendList and the adapter. All requests share the requestId
 * field, so a response that echoes an older id is dropped. Callbacks return early once onDestroy
 * has nulled listView or the fragment is detached, and local broadcasts trigger reloads while the
 * receiver is registered.
 */
package com.dravotec.petnfans.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.dravotec.loginlibrary.utils.PermissionHelper;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.CommunityMainActivity;
import com.dravotec.petnfans.activity.SettingActivity;
import com.dravotec.petnfans.activity.community.CommunityUserProfile;
import com.dravotec.petnfans.activity.community.NearbyFriendActivity;
import com.dravotec.petnfans.adapter.FriendAdapter;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.session.UserPrefs;
import com.dravotec.petnfans.util.JsonArrayUtils;
import com.dravotec.petnfans.util.LoadingDialogs;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendFragment extends BaseFragment implements View.OnClickListener, OnResumeFragmentListener {

    /**
     * Both coarse and fine location must be granted before the nearby map opens, and this same
     * array is passed when asking for them.
     */
    private static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private PullToRefreshListView listView;
    private LinearLayout retryLayout;
    private ViewAnimator viewAnimator;
    private FriendAdapter friendAdapter;
    /**
     * 0 while the friend-list tab is selected and 1 for the request tab. Callbacks re-check it, so
     * a response that arrives after a tab switch is not drawn into the wrong tab.
     */
    private int tabIndex;
    /**
     * Holds the rows the list shows, in the same order, so an item click can index it. It is
     * replaced on each load and set to null in onDestroy.
     */
    JSONArray friendList = new JSONArray();
    private View rootView;
    private PermissionHelper permissionHelper;

    /**
     * Unregistering before registering keeps a single registration across repeated resumes;
     * LocalBroadcastManager ignores the removal of a receiver that is not registered. The receiver
     * stays registered through onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("***FriendFragment***", "onResume");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        registerRefreshReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("***FriendFragment***", "onPause");
    }

    /**
     * Nulling listView here makes any pending network callbacks return early, because each one
     * checks listView before touching views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("***FriendFragment***", "onDestroy");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        releaseViews(rootView);
        listView = null;
        friendList = null;
        locationManager = null;
    }

    /**
     * Wires the views and listeners, then picks the starting tab after 2 seconds. permissionHelper
     * is created last and is used only by openNearbyMap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("***FriendFragment***", "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_friend, container, false);
        viewAnimator = (ViewAnimator) rootView.findViewById(R.id.viewAnimator1);
        initViews(rootView);

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        dialog = LoadingDialogs.create(getActivity());

        listView = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        // Pull gestures start disabled; the refresh listener below stays attached for whenever
        // refreshing is triggered.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        retryLayout = (LinearLayout) rootView.findViewById(R.id.viewanimator_retry_button);
        // Retry shows the loading child and reloads whichever tab is current. shouldAcceptClick
        // can drop the tap, and a tabIndex other than 0 or 1 reloads nothing.
        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!shouldAcceptClick()) return;
                viewAnimator.setDisplayedChild(1);
                switch (tabIndex) {
                    case 0:
                        loadFriendList();
                        break;
                    case 1:
                        loadFriendRequests();
                        break;
                }
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the header with the refresh moment, as an abbreviated date plus time,
                // before reloading the current tab.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                switch (tabIndex) {
                    case 0:
                        loadFriendList();
                        break;
                    case 1:
                        loadFriendRequests();
                        break;
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A list position is one greater than its friendList index, so tapping
                    // position 1 reads element 0. The chosen object goes to the profile screen as
                    // a JSON string under "json", and an out-of-range index is caught as a
                    // JSONException.
                    JSONObject obj = friendList.getJSONObject(position - 1);
                    Intent intent = new Intent(getActivity(), CommunityUserProfile.class);
                    intent.putExtra("json", obj.toString());
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Compares the first visible row with the value from the previous callback. A
                // rise, for example from 3 to 4, calls onShow; a fall calls onHide; an unchanged
                // index calls neither.
                if (lastFirstVisibleItem != firstVisibleItem) {
                    if (lastFirstVisibleItem < firstVisibleItem) {
                        onShow();
                    } else {
                        onHide();
                    }
                    lastFirstVisibleItem = firstVisibleItem;
                }
            }
        });

        //default tab B
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 2 seconds after view creation. If pendingRefresh is true it opens tab A,
                // otherwise tab B, and in both cases it goes through onClick, so the same
                // shouldAcceptClick check applies.
                if (pendingRefresh) {
                    onClick(layoutA);
                } else {
                    onClick(layoutB);
                }
            }
        }, 2000);

        permissionHelper = new PermissionHelper((Activity) getContext());

        return rootView;
    }

    /**
     * Without both location permissions it requests them with request code 0. With them, the
     * share-location preference decides between opening the nearby screen and showing an alert
     * whose tap opens settings.
     */
    private void openNearbyMap() {
        if (permissionHelper.hasPermissions(locationPermissions)) {
            if (UserPrefs.getBoolean(getActivity(), "com.dravotec.petnfans.APP_SETTING_SHARE_LOCATION")) {
                Intent intent = new Intent(getActivity(), NearbyFriendActivity.class);
                getActivity().startActivity(intent);
            } else {
                ToastUtil.showAlert(getActivity(), R.string.warning_request_open_share_location, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), SettingActivity.class);
                        // CLEAR_TOP reuses a settings screen already on the back stack instead of
                        // stacking a new one. The slide-left animation is applied right after the
                        // start.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                });
            }
        } else {
            permissionHelper.requestPermissions(locationPermissions, 0);
        }
    }

    /**
     * Handles the three tab areas: A selects tab 0 and loads friends, B selects tab 1 and starts
     * the request chain, and C opens the map without changing tabIndex. onHide runs on every
     * accepted click.
     */
    @Override
    public void onClick(View v) {
        if (!shouldAcceptClick()) return;
        onHide();
        final int id = v.getId();
        if (id == R.id.relativeA) {
            viewAnimator.setDisplayedChild(1);
            // tabIndex is set before loading because the load's callbacks compare against it to
            // decide whether to accept the response.
            tabIndex = 0;
            loadFriendList();
            resetTabs();
            highlightTab(v);
        } else if (id == R.id.relativeB) {
            tabIndex = 1;
            loadFriendRequests();
            resetTabs();
            highlightTab(v);
        } else if (id == R.id.relativeC) {
            Logger.debug("***FriendFragment***", "map");
            openNearbyMap();
        }
    }

    /**
     * Last step of the tab-1 chain. It runs only while tab 1 is selected, takes a fresh requestId,
     * and on success appends a titled suggestions section after whatever the earlier steps placed
     * in friendList.
     */
    private void loadSuggestedFriends(){
        Logger.debug("***FriendFragment***", "getSuggestFriend");
        if (tabIndex != 1) {
            return;
        }
        requestId = PetUtils.generateRequestId();
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(getActivity()));
        params.put("mode", "get_suggest_friend");
        params.put("app_id", "2");
        params.put("request_id", requestId);
        new AppServerClient(getActivity(), new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    if (listView == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    // When nothing is shown yet, a failed suggestion request switches to child 2.
                    // If friendList is null, child 3 appears instead. A non-empty list stays on
                    // screen.
                    if (friendList != null) {
                        if (friendList.length() <= 0) {
                            viewAnimator.setDisplayedChild(2);
                        }
                    } else {
                        viewAnimator.setDisplayedChild(3);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                try {
                    if (listView == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    if (friendList != null) {
                        if (friendList.length() <= 0) {
                            viewAnimator.setDisplayedChild(2);
                        }
                    }
                    Logger.debug("getSuggestFriend onComplete", message);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResult(JSONObject object) {
                try {
                    if (listView == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        // A response without request_id passes this check. One carrying the id of
                        // an older request, for example after the user tapped a tab again, is
                        // ignored.
                        if (!object.isNull("request_id")) {
                            if (!requestId.equals(object.getString("request_id"))) {
                                return;
                            }
                        }
                        if (tabIndex == 1) {
                            // re-check if currently tab B, load suggest friends
                            if (listView.isRefreshing()) {
                                listView.onRefreshComplete();
                            }
                            if (viewAnimator.getDisplayedChild() != 0)
                                viewAnimator.setDisplayedChild(0);
                            // A row with isSection "1" is a header. For example, a content of 4
                            // suggestions adds 5 rows, header first, to both the adapter and
                            // friendList, which keeps click indexes aligned.
                            JSONObject section = new JSONObject();
                            section.put("isSection", "1");
                            section.put("title", getResources().getString(R.string.activity_community_feed_fans_suggest_friends));
                            JSONArray sectionList = new JSONArray();
                            sectionList.put(section);

                            JSONArray suggestFriendList = JsonArrayUtils.concat(sectionList, object.getJSONArray("content"));
                            friendAdapter.appendItems(suggestFriendList);
                            friendAdapter.notifyDataSetChanged();
                            friendList = JsonArrayUtils.concat(friendList, suggestFriendList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.debug("***FriendFragment***", e.toString());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }).post(params);
    }

    /**
     * First step of the tab-1 chain. It resets friendList, binds a new adapter, shows loading and
     * fetches incoming requests. Success and server error both continue to loadWaitingAnswers,
     * while a network failure shows child 3 and ends the chain.
     */
    private void loadFriendRequests() {
        Logger.debug("***FriendFragment***", "getFriendRequest");
        // requestId is replaced before the guards, so even a call that returns early invalidates
        // responses still in flight.
        requestId = PetUtils.generateRequestId();
        if (getActivity() == null) {
            return;
        }
        if (listView == null) {
            return;
        }
        if (viewAnimator.getDisplayedChild() != 1)
            viewAnimator.setDisplayedChild(1);
        friendList = new JSONArray();
        friendAdapter = new FriendAdapter(getActivity(), friendList, this);
        listView.setAdapter(friendAdapter);

        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(getActivity()));
        params.put("mode", "get_friend_request_list");
        params.put("app_id", "2");
        params.put("request_id", requestId);
        new AppServerClient(getActivity(), new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    if (listView == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    // Hides the tab badge at index 2 when the host activity is a
                    // CommunityMainActivity.
                    if (getActivity() instanceof CommunityMainActivity) {
                        ((CommunityMainActivity) getActivity()).setTabBadgeVisibility(View.GONE, 2);
                    }
                    viewAnimator.setDisplayedChild(3);
                    listView.onRefreshComplete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                try {
                    if (listView == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    listView.onRefreshComplete();
                    // A server error is treated as having no pending requests: the local count and
                    // the activity badge are hidden, but the chain still continues.
                    setViewVisibility(numberB, View.GONE);
                    if (getActivity() instanceof CommunityMainActivity) {
                        ((CommunityMainActivity) getActivity()).setTabBadgeVisibility(View.GONE, 2);
                    }
                    loadWaitingAnswers();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResult(JSONObject object) {
                try {
                    if (listView == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        Logger.debug("object.getString(request_id)", requestId + ":" + object.getString("request_id"));
                        if (!object.isNull("request_id")) {
                            if (!requestId.equals(object.getString("request_id"))) {
                                return;
                            }
                        }
                        if (tabIndex == 1) {
                            JSONObject section = new JSONObject();
                            section.put("isSection", "1");
                            section.put("title", getResources().getString(R.string.activity_community_feed_fans_invite_friends));
                            setViewVisibility(numberB, View.VISIBLE);
                            // The badge shows the number of request entries; for example, 3
                            // entries put "3" on numberB and count 3 on the activity's tab 2.
                            setViewText(numberB, object.getJSONArray("content").length() + "");
                            if (getActivity() instanceof CommunityMainActivity) {
                                ((CommunityMainActivity) getActivity()).setTabBadgeVisibility(View.VISIBLE, 2);
                                ((CommunityMainActivity) getActivity()).setTabBadgeCount(object.getJSONArray("content").length(), 2);
                            }
                            JSONArray sectionList = new JSONArray();
                            sectionList.put(section);

                            // friendList becomes the header plus the requests, and the same rows
                            // are appended to the adapter created at the start of this method.
                            friendList = JsonArrayUtils.concat(sectionList, object.getJSONArray("content"));
                            friendAdapter.appendItems(friendList);
                            friendAdapter.notifyDataSetChanged();

                            listView.onRefreshComplete();
                            viewAnimator.setDisplayedChild(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.debug("***FriendFragment***", e.toString());
                    }
                    // This call sits outside the JSON try block, so a malformed body still moves
                    // the chain on. A stale request_id returns before reaching it, which ends that
                    // chain.
                    loadWaitingAnswers();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }).post(params);
    }

    /**
     * Second step of the tab-1 chain, run only while tab 1 is selected. Success, error and failure
     * all move on to loadSuggestedFriends, so suggestions load even when this list fails.
     */
    private void loadWaitingAnswers() {
        Logger.debug("***FriendFragment***", "getFriendWaitingAnswerList");
        if (tabIndex != 1) {
            return;
        }
        requestId = PetUtils.generateRequestId();
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(getActivity()));
        params.put("mode", "get_friend_waiting_answer_list");
        params.put("app_id", "2");
        params.put("request_id", requestId);
        new AppServerClient(getActivity(), new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    if (listView == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    loadSuggestedFriends();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                try {
                    if (listView == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    loadSuggestedFriends();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResult(JSONObject object) {
                try {
                    if (listView == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        if (!object.isNull("request_id")) {
                            if (!requestId.equals(object.getString("request_id"))) {
                                return;
                            }
                        }
                        if (tabIndex == 1) {
                            // re-check if currently tab B
                            if (listView.isRefreshing()) {
                                listView.onRefreshComplete();
                            }
                            if (viewAnimator.getDisplayedChild() != 0)
                                viewAnimator.setDisplayedChild(0);
                            JSONObject section = new JSONObject();
                            section.put("isSection", "1");
                            section.put("title", getResources().getString(R.string.activity_community_feed_fans_request_has_been_sent));
                            JSONArray sectionList = new JSONArray();
                            sectionList.put(section);
                            // This section goes in front: both friendList and the adapter get the
                            // header plus waiting entries prepended. Once the chain finishes, the
                            // order is waiting, then requests, then suggestions.
                            JSONArray waitingAnswerList = JsonArrayUtils.concat(sectionList, object.getJSONArray("content"));
                            friendList = JsonArrayUtils.concat(waitingAnswerList, friendList);
                            friendAdapter.prependItems(waitingAnswerList);
                            friendAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.debug("***FriendFragment***", e.toString());
                    }
                    loadSuggestedFriends();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }).post(params);
    }

    /**
     * Loads tab 0. It shows loading and fetches the friend list; on success it replaces friendList
     * with the response content and builds a new adapter on it. A server error shows child 2 and a
     * network failure shows child 3.
     */
    private void loadFriendList() {
        if (getActivity() == null) {
            return;
        }
        if (listView == null) {
            return;
        }
        viewAnimator.setDisplayedChild(1);
        requestId = PetUtils.generateRequestId();
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(getActivity()));
        params.put("mode", "get_friend_list");
        params.put("app_id", "2");
        params.put("request_id", requestId);
        new AppServerClient(getActivity(), new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    if (listView == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    viewAnimator.setDisplayedChild(3);
                    listView.onRefreshComplete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                try {
                    if (listView == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    // The child 2 state is drawn only if tab 0 is still selected, whereas
                    // onFailure shows child 3 whatever tab is current.
                    if (tabIndex == 0) {
                        listView.onRefreshComplete();
                        viewAnimator.setDisplayedChild(2);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResult(JSONObject object) {
                try {
                    try {
                        if (!object.isNull("request_id")) {
                            if (!requestId.equals(object.getString("request_id"))) {
                                return;
                            }
                        }
                        // Here friendList is the raw content array with no section rows, so a
                        // click position minus one maps directly to a friend.
                        if (tabIndex == 0) {
                            friendList = object.getJSONArray("content");
                            listView.setAdapter(new FriendAdapter(getActivity(), friendList, FriendFragment.this));
                            listView.onRefreshComplete();
                            viewAnimator.setDisplayedChild(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.debug("***FriendFragment***", e.toString());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).post(params);
    }

    /**
     * "RefreshFriendRequest" switches to tab B through onClick, and "RefrestFriendList" reloads
     * whichever tab is current. Any other action is ignored.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("***FriendFragment***", "onReceive" + intent.getAction());
            if (intent.getAction().equals("RefreshFriendRequest")) {
                onClick(layoutB);
            } else if (intent.getAction().equals("RefrestFriendList")) {
                switch (tabIndex) {
                    case 0:
                        loadFriendList();
                        break;
                    case 1:
                        loadFriendRequests();
                        break;
                }
            }
        }
    };

    /**
     * Both action strings must match what senders broadcast through LocalBroadcastManager, and
     * only in-process broadcasts reach this receiver.
     */
    private void registerRefreshReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RefreshFriendRequest");
        intentFilter.addAction("RefrestFriendList");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, intentFilter);
    }

    /**
     * dialog is created in onCreateView; locationManager is set there and cleared to null in
     * onDestroy.
     */
    Dialog dialog;
    LocationManager locationManager;

    /**
     * Both helpers return without doing anything until onCreateView has set viewAnimator.
     */
    public void showLoading() {
        if (viewAnimator == null) return;
        viewAnimator.setDisplayedChild(1);
    }

    public void showContent() {
        if (viewAnimator == null) return;
        viewAnimator.setDisplayedChild(0);
    }

    /**
     * Read only once, 2 seconds after onCreateView, to choose tab A over tab B; changing it after
     * that has no effect on the shown view.
     */
    public boolean pendingRefresh = false;

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    /**
     * Left empty; the resume work happens in onResume.
     */
    @Override
    public void onResumeFragment() {

    }
}
