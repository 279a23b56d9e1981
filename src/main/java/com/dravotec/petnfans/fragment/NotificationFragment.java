/*
 * Shows the signed-in user's app notifications in a pull-to-refresh list, fetched from the app
 * server with mode get_apps_notification and app_id 2. loadNotifications replaces the whole list
 * and adds the response's new-notification count to a stored total that drives the badge on tab 3.
 * loadMoreNotifications pages older items by sending the last row's last_updated value. The
 * fragment and its NotificationAdapter each keep a notification array, and both are updated when a
 * page is appended or a row is marked read. A ViewAnimator switches between the list, a loading
 * view and two error views, and every network callback returns early once onDestroy has cleared
 * listView.
 */
package com.dravotec.petnfans.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks.ApiResultListener;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.CommunityMainActivity;
import com.dravotec.petnfans.activity.community.CommunityAppFeedDetailActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.JsonArrayUtils;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.CircularImageView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends BaseFragment implements
        OnResumeFragmentListener {

    private PullToRefreshListView listView;
    private NotificationAdapter adapter;
    /**
     * Current list data as parsed from the server; null until the first load returns and again
     * after onDestroy, and set to an empty array when a full load fails.
     */
    private JSONArray notifications;
    private View rootView;
    /**
     * Child 0 shows the list, child 1 is shown while a full load runs, child 2 after a
     * server-reported error and child 3 after a transport failure.
     */
    private ViewAnimator viewAnimator;
    private LinearLayout retryButtonContainer;

    /**
     * Guards loadMoreNotifications against overlapping page requests; it is set before the request
     * and cleared in each callback that runs while the view still exists.
     */
    private Boolean loadingMore = false;
    /**
     * Cleared when a page request returns an error, which stops further paging; loadNotifications
     * sets it back to true.
     */
    private Boolean hasMoreItems = true;

    /**
     * Values matched against each row's type field in the item click handler.
     */
    private final String notificationTypeOne = "1";
    private final String notificationTypeTwo = "2";
    private final String notificationTypeThree = "3";
    private final String notificationTypeFour = "4";
    private final String notificationTypeFive = "5";
    private final String notificationTypeSix = "6";
    private final String notificationTypeSeven = "7";

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume so the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                refreshReceiver);
        Logger.debug("***NotificationFragment***", "onDestroy");
        releaseViews(rootView);
        // Every network callback tests listView for null, so clearing it here makes responses that
        // arrive after destruction do nothing.
        listView = null;
        notifications = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("***NotificationFragment***", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("***NotificationFragment***", "onResume");
        // Unregistering first means repeated resumes leave one registration instead of stacking
        // duplicates.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                refreshReceiver);
        registerRefreshReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Logger.debug("***NotificationFragment***", "onCreateView");

        rootView = inflater.inflate(R.layout.fragment_notification, container,
                false);
        viewAnimator = (ViewAnimator) rootView
                .findViewById(R.id.viewAnimator1);

        retryButtonContainer = (LinearLayout) rootView
                .findViewById(R.id.viewanimator_retry_button);
        retryButtonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When shouldAcceptClick returns false the tap is ignored.
                if (!shouldAcceptClick())
                    return;
                // Show child 1 while the request runs.
                viewAnimator.setDisplayedChild(1);
                loadNotifications();
            }
        });

        listView = (PullToRefreshListView) rootView
                .findViewById(R.id.listView);

        // Empty labels leave the pull-to-refresh header without any text.
        listView.getLoadingLayoutProxy().setLastUpdatedLabel("");
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.setRefreshing();
                loadNotifications();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // position - 1 turns the list position into the array index, so list position 1
                // reads element 0; a click at position 0 asks for index -1, which throws and is
                // caught below.
                try {
                    Logger.info("***NotificationFragment***", notifications
                            .getJSONObject(position - 1).toString());

                    // Types 1 and 2 are passed to CommunityMainActivity when that is the host and
                    // do nothing under any other activity; types 3, 4, 5 and post_news open the
                    // feed detail screen with the row's activity_id; 6, 7 and unknown types open
                    // nothing but still go on to the read marking.
                    if (notifications.getJSONObject(position - 1).getString("type")
                            .equals(notificationTypeOne)) {
                        if (getActivity() instanceof CommunityMainActivity) {
                            ((CommunityMainActivity) getActivity()).openTypeOneNotification();
                        }
                    } else if (notifications.getJSONObject(position - 1).getString(
                            "type").equals(notificationTypeTwo)) {
                        if (getActivity() instanceof CommunityMainActivity) {
                            ((CommunityMainActivity) getActivity()).openTypeTwoNotification();
                        }
                    } else if (notifications.getJSONObject(position - 1).getString(
                            "type").equals(notificationTypeThree)) {
                        Intent intent = new Intent(getActivity(),
                                CommunityAppFeedDetailActivity.class);
                        intent.putExtra(
                                "activity_id",
                                notifications.getJSONObject(position - 1).getString(
                                        "activity_id"));
                        getActivity().startActivity(intent);
                    } else if (notifications.getJSONObject(position - 1).getString(
                            "type").equals(notificationTypeFour)) {
                        Intent intent = new Intent(getActivity(),
                                CommunityAppFeedDetailActivity.class);
                        intent.putExtra(
                                "activity_id",
                                notifications.getJSONObject(position - 1).getString(
                                        "activity_id"));
                        getActivity().startActivity(intent);
                    } else if (notifications.getJSONObject(position - 1).getString(
                            "type").equals(notificationTypeFive)) {
                        Intent intent = new Intent(getActivity(),
                                CommunityAppFeedDetailActivity.class);
                        intent.putExtra(
                                "activity_id",
                                notifications.getJSONObject(position - 1).getString(
                                        "activity_id"));
                        getActivity().startActivity(intent);
                    } else if (notifications.getJSONObject(position - 1).getString(
                            "type").equals(notificationTypeSix)) {
                    } else if (notifications.getJSONObject(position - 1).getString(
                            "type").equals(notificationTypeSeven)) {
                    } else if (notifications.getJSONObject(position - 1).getString(
                            "type").equals("post_news")) {
                        Intent intent = new Intent(getActivity(),
                                CommunityAppFeedDetailActivity.class);
                        intent.putExtra(
                                "activity_id",
                                notifications.getJSONObject(position - 1).getString(
                                        "activity_id"));
                        getActivity().startActivity(intent);
                    }

                    // The row is marked read in the fragment's array here and in the adapter's
                    // array below, so a later redraw keeps the read colour.
                    if (notifications.getJSONObject(position - 1).getString("readed")
                            .equals("0")) {
                        notifications.getJSONObject(position - 1).put("readed", "1");
                    }

                    // Reports the read state to the server; this AppServerClient is built without
                    // a listener, so the reply is not handled here.
                    RequestParams params = new RequestParams();
                    params.put("user_id",
                            UserPreferences.getUserId(getActivity()));
                    params.put("mode", "set_apps_notification_readed");
                    params.put("app_id", "2");
                    params.put("id", notifications.getJSONObject(position - 1)
                            .getString("id"));
                    new AppServerClient(getActivity()).post(params);

                    // 改變Row的底色
                    view.setBackgroundColor(Color.rgb(247, 247, 247));
                    adapter.markAsRead(position - 1);
                } catch (JSONException e) {
                    // A missing field, such as a row without readed or id, skips every later step,
                    // including the server call and the background change.
                    e.printStackTrace();
                }

            }

        });

        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // After a page request has returned an error, reaching the end requests nothing
                // more until a full reload.
                if (!hasMoreItems)
                    return;
                loadMoreNotifications();
            }
        });

        // Start on the loading child and fetch the first page as soon as the view exists.
        viewAnimator.setDisplayedChild(1);
        loadNotifications();

        return rootView;
    }

    /**
     * Fetches the newest notifications and replaces the list and adapter; each success also adds
     * the response's no_notifications to the stored count.
     */
    private void loadNotifications() {
        // A full reload allows paging again even after an earlier page error.
        hasMoreItems = true;
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(getActivity()));
        params.put("mode", "get_apps_notification");
        params.put("app_id", "2");

        new AppServerClient(getActivity(), new ApiResultListener() {

            @Override
            public void onResult(JSONObject response) {

                try {
                    // getActivity is null once the fragment is detached; either check drops a
                    // response that arrives too late.
                    if (listView == null || getActivity() == null)
                        return;
                    try {
                        notifications = response.getJSONArray("content");

                        // A new adapter is built on each full load, so pages appended to the old
                        // one are dropped.
                        adapter = new NotificationAdapter(getActivity(),
                                notifications);
                        listView.setAdapter(adapter);
                        listView.onRefreshComplete();
                        viewAnimator.setDisplayedChild(0);

                        if (getActivity() instanceof CommunityMainActivity) {
                            CommunityMainActivity activity = (CommunityMainActivity) getActivity();
                            // The stored count accumulates across loads: 95 already stored plus a
                            // no_notifications of 10 stores 105 and, away from tab 3, the badge
                            // shows 99; a sum of 0 or less hides the badge.
                            int oldValue = NotificationCountStore
                                    .getNotificationCount(getActivity());
                            int newValue = response.getInt("no_notifications");
                            int sumValue = oldValue + newValue;
                            Logger.debug("***NotificationFragment***", "no_notifications: "
                                    + response.getInt("no_notifications"));
                            Logger.debug(
                                    "***NotificationFragment***",
                                    "Location value: "
                                            + NotificationCountStore
                                            .getNotificationCount(getActivity()));
                            Logger.debug("***NotificationFragment***", "sum value: "
                                    + sumValue);

                            NotificationCountStore.setNotificationCount(getActivity(),
                                    sumValue);

                            // The badge of tab 3 is capped at 99
                            if (activity.getCurrentTab() != 3) {
                                // While tab 3 is the current tab the sum is still stored but the
                                // badge is left unchanged.
                                if (sumValue > 0) {
                                    if (sumValue >= 99) {
                                        activity.setTabBadgeVisibility(View.VISIBLE, 3);
                                        activity.setTabBadgeCount(99, 3);
                                    } else {
                                        activity.setTabBadgeVisibility(View.VISIBLE, 3);
                                        activity.setTabBadgeCount(sumValue, 3);
                                    }
                                } else {
                                    activity.setTabBadgeVisibility(View.GONE, 3);
                                }
                            }

                        }
                    } catch (JSONException e) {
                        // A missing content key lands here before the list changes; a missing
                        // no_notifications key lands here after the list is shown, leaving the
                        // count unchanged.
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(int code, String message) {
                try {
                    if (listView == null || getActivity() == null)
                        return;

                    // An empty array rather than null lets onResumeFragment reload, because its
                    // length is zero.
                    notifications = new JSONArray();
                    viewAnimator.setDisplayedChild(2);
                    listView.onRefreshComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] response, Throwable error) {
                try {
                    if (listView == null || getActivity() == null)
                        return;

                    notifications = new JSONArray();
                    listView.onRefreshComplete();
                    // Same reset as onError, but a transport failure shows child 3.
                    viewAnimator.setDisplayedChild(3);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).post(params);
    }

    /**
     * Requests the page older than the last row, sending its last_updated value with ordering
     * past, and appends the result to both the fragment's and the adapter's arrays.
     */
    private void loadMoreNotifications() {

        // Before the first load or after onDestroy there is no last row to page from.
        if (notifications == null)
            return;

        if (loadingMore) {
            return;
        }
        loadingMore = true;

        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(getActivity()));
        params.put("mode", "get_apps_notification");
        params.put("app_id", "2");
        // With an empty array the lookup at index -1 throws and is caught, so the request is sent
        // without last_updated.
        try {

            Logger.info("***NotificationFragment***", notifications
                    .getJSONObject((notifications.length() - 1)).getString(
                            "last_updated"));
            params.put(
                    "last_updated",
                    notifications.getJSONObject((notifications.length() - 1))
                            .getString("last_updated"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        params.put("ordering", "past");

        new AppServerClient(getActivity(), new ApiResultListener() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    if (listView == null || getActivity() == null)
                        return;

                    // Reset before parsing so a malformed reply still permits the next page
                    // request.
                    loadingMore = false;
                    try {
                        JSONArray appendArray = response.getJSONArray("content");
                        // The fragment's array and the adapter's array are each extended with the
                        // same page, which keeps the click handler's index lookups in line with
                        // the rows drawn.
                        notifications = JsonArrayUtils.concat(
                                notifications, appendArray);
                        adapter.appendNotifications(appendArray);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String message) {
                try {
                    if (listView == null || getActivity() == null)
                        return;

                    loadingMore = false;
                    // An error reply is taken as the end of the list: a toast is shown and
                    // hasMoreItems is cleared.
                    ToastUtil
                            .showToast(
                                    getActivity(),
                                    getResources()
                                            .getString(
                                                    R.string.warning_no_last_update));
                    hasMoreItems = false;
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] response, Throwable error) {
                try {
                    if (listView == null || getActivity() == null)
                        return;

                    // A transport failure leaves hasMoreItems set, so the page is requested again
                    // the next time the last row becomes visible.
                    ToastUtil.showError(getActivity());
                    loadingMore = false;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).post(params);
    }

    /**
     * Binds the notification array to rows; the context must be an Activity because getView casts
     * it to get a LayoutInflater.
     */
    private class NotificationAdapter extends BaseAdapter {

        private Context context;
        private JSONArray notifications;

        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions displayOptions;

        public NotificationAdapter(Context context, JSONArray notifications) {
            super();
            this.context = context;
            this.notifications = notifications;

            // Rows with no thumbnail URL or a failed image show photo_owner; RGB_565 uses two
            // bytes per pixel instead of four, and images are cached in memory and on disk.
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.image_loading_bg)
                    .showImageForEmptyUri(R.drawable.photo_owner)
                    .showImageOnFail(R.drawable.photo_owner)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        @Override
        public int getCount() {
            // Row count follows the adapter's own array, which appendNotifications grows.
            return notifications.length();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId carry no data; the click handler reads the fragment's array by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are recycled: a view is inflated and its ViewHolder stored as the tag only when
            // no old row is passed in.
            if (convertView == null) {
                // create the row view.
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                convertView = inflater.inflate(
                        R.layout.listview_notification_row, parent, false);

                // setup the view holder
                holder = new ViewHolder();
                holder.avatarImage = (CircularImageView) convertView
                        .findViewById(R.id.circularImageView);

                holder.titleText = (TextView) convertView
                        .findViewById(R.id.textView2);

                holder.dateText = (TextView) convertView
                        .findViewById(R.id.textView3);

                holder.rowLayout = (LinearLayout) convertView
                        .findViewById(R.id.linearlayout);

                // set the view holder
                convertView.setTag(holder);
            } else {
                // get the holder from the old row
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject rowJson = notifications.getJSONObject(position);

                imageLoader.displayImage(rowJson.getString("user_thumbnail"),
                        holder.avatarImage, this.displayOptions);

                // The title is decoded by StringUtils.decode and then rendered as HTML, so markup
                // in it is styled rather than shown as text.
                holder.titleText.setText(Html.fromHtml(StringUtils.decode(rowJson
                        .getString("title"))));
                // last_updated is shown as a relative time by PetUtils.getTimeAgo.
                holder.dateText.setText(PetUtils.getTimeAgo(
                        rowJson.getString("last_updated"), context));

                // Both branches set a colour because a recycled row may still carry the previous
                // row's background: read rows get 247,247,247 and unread rows 202,232,228.
                if (rowJson.getString("readed").equals("1")) {
                    holder.rowLayout.setBackgroundColor(Color.rgb(247, 247, 247));
                } else {
                    holder.rowLayout.setBackgroundColor(Color.rgb(202, 232, 228));
                }

            } catch (JSONException e) {
                // A missing field leaves this row's remaining views as the recycled row had them.
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Stores the concatenation of the current array and the new page; on JSONException the
         * array stays as it was.
         */
        public void appendNotifications(JSONArray appendArray) {
            try {
                notifications = JsonArrayUtils
                        .concat(notifications,
                                appendArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Sets readed to 1 so the next getView for this index draws the read colour.
         */
        public void markAsRead(int position) {
            try {
                notifications.getJSONObject(position).put("readed", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Caches the row's child views so findViewById runs only when a row is inflated.
         */
        private class ViewHolder {
            CircularImageView avatarImage;
            TextView titleText;
            TextView dateText;
            LinearLayout rowLayout;
        }

    }

    /**
     * Reloads only when nothing is loaded yet or the last result was empty, and keeps a non-empty
     * list as it is; viewAnimator is null until onCreateView has run, and then nothing happens.
     */
    @Override
    public void onResumeFragment() {

        Logger.debug("***NotificationFragment***", "onResumeFragment");

        if (viewAnimator != null) {
            if (notifications == null) {
                viewAnimator.setDisplayedChild(1);
                loadNotifications();
            } else {
                if (notifications.length() > 0) {
                    // Do Nothing
                } else {
                    viewAnimator.setDisplayedChild(1);
                    loadNotifications();
                }
            }
        }

    }

    /**
     * Reloads the full list when a local broadcast with action RefreshNotificationPage arrives
     * while registered, between onResume and onDestroy.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("***NotificationFragment***",
                    "onReceive" + intent.getAction());
            if (intent.getAction().equals("RefreshNotificationPage")) {
                loadNotifications();
            }
        }
    };

    /**
     * Registers with LocalBroadcastManager, so only broadcasts sent within the app's own process
     * reach the receiver.
     */
    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("RefreshNotificationPage");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                refreshReceiver, filter);
    }
}
