/*
 * Shows one of seven kinds of server-backed list, chosen by the launching intent's action string,
 * with the ids to query taken from a JSON string passed as the json extra. onCreate reads the
 * action and JSON, sets the title and row-click listener, shows ViewAnimator child 1 and calls the
 * matching load method. Each load method fills RequestParams and hands them to sendRequest, which
 * posts through AppServerClient. On success, sendRequest wraps the content array in a
 * FriendAdapter or FansAdapter and keeps its Filter for the action-bar SearchView. The retry
 * button and pull-to-refresh rerun the same loader, and tapping a row opens a profile screen with
 * that row's JSON.
 */
package com.dravotec.petnfans.activity.community;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.adapter.FansAdapter;
import com.dravotec.petnfans.adapter.FriendAdapter;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.StringUtils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnQueryTextListener so the text typed into the action-bar SearchView drives the
 * current adapter's Filter; the activity registers itself in onCreateOptionsMenu.
 */
public class CommunityProfileBaseListView extends BaseActivity implements
        SearchView.OnQueryTextListener {

    private PullToRefreshListView listView;

    /**
     * Picks the list kind and is compared against the same seven strings in onCreate, in both
     * reload handlers and in onResult, so a new kind needs a branch in all four places.
     */
    private String action;
    /**
     * Parsed from the json extra and supplies the ids the loaders send (user_id, pet_id,
     * activity_id or activity_comment_id) and the pet_name used in one title; stays null if
     * parsing throws JSONException.
     */
    private JSONObject intentJson;
    /**
     * Holds the content array from the latest successful result; it is replaced on each result and
     * handed to the new adapter.
     */
    private JSONArray contentArray;

    /**
     * Null until the first successful result; each result replaces it with a new FriendAdapter or
     * FansAdapter, and both row click listeners read their items from it.
     */
    BaseAdapter adapter;
    /**
     * Taken from the current adapter, so it is null before the first result and onQueryTextChange
     * ignores typing until the list has loaded.
     */
    Filter filter;
    /**
     * Child 1 is displayed while a request runs, 0 once the list is filled, 2 after onError and 3
     * after onFailure.
     */
    private ViewAnimator viewAnimator;
    /**
     * Tapping it switches back to child 1 and reruns the loader for the current action.
     */
    private LinearLayout retryLayout;

    public CommunityProfileBaseListView() {
        super("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records this activity's onCreate time with Firebase Performance's AppStartTrace before
        // any other work.
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.community.CommunityProfileBaseListView");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_profile_base);
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // In DISABLED mode a pull gesture does not start a refresh, though the OnRefreshListener
        // set below still maps each action to its loader.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);
        retryLayout = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
        retryLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Child 1 is shown before the reload so the retry view goes away while the request
                // runs; ACTION_PETNFANSCHANNEL reuses loadUserPetList, as it does in onCreate.
                viewAnimator.setDisplayedChild(1);
                if (action.equals("ACTION_FANSLIST")) {
                    loadFansList();
                } else if (action.equals("ACTION_USERLIKEFANSLIST")) {
                    loadFansLikeList();
                } else if (action.equals("ACTION_USERFIRENTDLIST")) {
                    loadFriendList();
                } else if (action.equals("ACTION_USERPETLIST")) {
                    loadUserPetList();
                } else if (action.equals("ACTION_ACTIVITYLIKELIST")) {
                    loadActivityLikeList();
                } else if (action.equals("ACTION_PETNFANSCHANNEL")) {
                    loadUserPetList();
                } else if (action.equals("ACTION_COMMENTLIKELIST")) {
                    loadCommentLikeList();
                }

            }
        });

        // Uses the same action-to-loader mapping as the retry button; an unknown action leaves
        // child 1 displayed and sends no request.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                viewAnimator.setDisplayedChild(1);
                if (action.equals("ACTION_FANSLIST")) {
                    loadFansList();
                } else if (action.equals("ACTION_USERLIKEFANSLIST")) {
                    loadFansLikeList();
                } else if (action.equals("ACTION_USERFIRENTDLIST")) {
                    loadFriendList();
                } else if (action.equals("ACTION_USERPETLIST")) {
                    loadUserPetList();
                } else if (action.equals("ACTION_ACTIVITYLIKELIST")) {
                    loadActivityLikeList();
                } else if (action.equals("ACTION_PETNFANSCHANNEL")) {
                    loadUserPetList();
                } else if (action.equals("ACTION_COMMENTLIKELIST")) {
                    loadCommentLikeList();
                }
            }
        });

        try {
            // The listeners above read action only when they fire, so assigning it here, after
            // they are attached, is enough; every loader and onResult need both action and
            // intentJson set by this point.
            action = getIntent().getAction();
            intentJson = new JSONObject(getIntent().getStringExtra("json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Child 1 stays displayed until onResult, onError or onFailure switches it.
        viewAnimator.setDisplayedChild(1);

        // Each branch sets the title, attaches userItemClickListener for FriendAdapter lists or
        // profileItemClickListener for FansAdapter lists, and starts the matching load; an action
        // not listed leaves child 1 shown with no request.
        if (action.equals("ACTION_FANSLIST")) {
            setTitle(R.string.common_fans);
            listView.setOnItemClickListener(userItemClickListener);
            loadFansList();
        } else if (action.equals("ACTION_USERLIKEFANSLIST")) {
            setTitle(R.string.activity_community_favorite_star);
            listView.setOnItemClickListener(profileItemClickListener);
            loadFansLikeList();
        } else if (action.equals("ACTION_USERFIRENTDLIST")) {
            setTitle(R.string.activity_community_friend);
            listView.setOnItemClickListener(userItemClickListener);
            loadFriendList();
        } else if (action.equals("ACTION_USERPETLIST")) {
            setTitle(R.string.common_pet);
            listView.setOnItemClickListener(profileItemClickListener);
            loadUserPetList();
        } else if (action.equals("ACTION_ACTIVITYLIKELIST")) {
            // The title inserts the intent JSON's pet_name after StringUtils.decode; if pet_name
            // is missing, the JSONException skips both the listener and the load, leaving child 1
            // displayed.
            try {
                setTitle(String.format(getString(R.string.people_who_like_this), StringUtils.decode(intentJson
                        .getString("pet_name"))));
                listView.setOnItemClickListener(userItemClickListener);
                loadActivityLikeList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (action.equals("ACTION_PETNFANSCHANNEL")) {
            setTitle(R.string.petnfans_official);
            listView.setOnItemClickListener(profileItemClickListener);
            loadUserPetList();
        } else if (action.equals("ACTION_COMMENTLIKELIST")) {
            setTitle("");
            listView.setOnItemClickListener(userItemClickListener);
            loadCommentLikeList();
        }
    }

    /**
     * Inflates the search menu, binds its SearchView to this activity's searchable info and
     * recolours the SearchView's own text, search and close child views for the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.base_menu_item_search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getApplicationContext(), CommunityProfileBaseListView.class)));

        TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        searchText.setTextColor(Color.WHITE);
        searchText.setHint("");
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
        searchIcon.setImageResource(R.drawable.ic_search_white);

        ImageView closeIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeIcon.setImageResource(R.drawable.ic_close_white_24dp);

        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returning false leaves submit handling to SearchView itself; filtering already happens on
     * every text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // With no filter yet there is nothing to apply, but returning true still marks the change
        // as handled.
        if (filter == null) {
            return true;
        }
        // Empty text, including a cleared box, reaches the filter as null rather than as an empty
        // string.
        if (TextUtils.isEmpty(newText)) {
            filter.filter(null);
        } else {
            filter.filter(newText);
        }
        return true;
    }

    /**
     * Sends mode get_friend_list with the intent JSON's user_id as target_user_id and the
     * UserPreferences id as user_id; unlike the other loaders it leaves displayOptions as it was.
     */
    private void loadFriendList() {
        RequestParams params = new RequestParams();
        try {
            // If user_id is absent, the exception is printed and the request still goes out
            // without target_user_id.
            params.put("target_user_id", intentJson.getString("user_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("mode", "get_friend_list");
        params.put("app_id", "2");
        params.put("user_id", UserPreferences.getUserId(context));
        sendRequest(params);
    }

    /**
     * Sends mode get_fans_list_2 with the intent JSON's user_id as target_user_id.
     */
    private void loadFansLikeList() {
        RequestParams params = new RequestParams();
        // Both puts share one try, so a missing user_id key in the intent JSON also drops the
        // UserPreferences user_id from the request.
        try {
            params.put("target_user_id", intentJson.getString("user_id"));
            params.put("user_id", UserPreferences.getUserId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("mode", "get_fans_list_2");
        params.put("app_id", "2");
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_bg)
                .showImageForEmptyUri(R.drawable.photo_owner)
                .showImageOnFail(R.drawable.photo_owner)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        sendRequest(params);
    }

    /**
     * Sends mode get_fans_list for the intent JSON's pet_id; the UserPreferences id is put first,
     * so it is sent even if pet_id is missing.
     */
    private void loadFansList() {
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(context));
        params.put("mode", "get_fans_list");
        params.put("app_id", "2");
        try {
            params.put("pet_id", intentJson.getString("pet_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // displayOptions, inherited from BaseActivity, is set before sendRequest, and photo_owner
        // is shown for empty or failed image loads.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_bg)
                .showImageForEmptyUri(R.drawable.photo_owner)
                .showImageOnFail(R.drawable.photo_owner)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        sendRequest(params);
    }

    /**
     * Serves both ACTION_USERPETLIST and ACTION_PETNFANSCHANNEL, sending get_user_pet_list with
     * the intent JSON's user_id as target_user_id.
     */
    private void loadUserPetList() {
        RequestParams params = new RequestParams();
        params.put("mode", "get_user_pet_list");
        params.put("app_id", "2");
        try {
            params.put("user_id", UserPreferences.getUserId(context));
            params.put("target_user_id", intentJson.getString("user_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Pet lists fall back to photo_pet instead of photo_owner for empty or failed images.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_bg)
                .showImageForEmptyUri(R.drawable.photo_pet)
                .showImageOnFail(R.drawable.photo_pet).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        sendRequest(params);
    }

    /**
     * Sends mode get_activity_like_list for the intent JSON's activity_id; user_id is put first,
     * so it survives a missing activity_id.
     */
    private void loadActivityLikeList() {
        RequestParams params = new RequestParams();
        params.put("mode", "get_activity_like_list");
        params.put("app_id", "2");
        try {
            params.put("user_id", UserPreferences.getUserId(context));
            params.put("activity_id", intentJson.getString("activity_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_bg)
                .showImageForEmptyUri(R.drawable.photo_owner)
                .showImageOnFail(R.drawable.photo_owner).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        sendRequest(params);
    }

    /**
     * Sends mode get_comment_like_list for the intent JSON's activity_comment_id; a missing key is
     * only printed and the request goes out without it.
     */
    private void loadCommentLikeList() {
        RequestParams params = new RequestParams();
        params.put("mode", "get_comment_like_list");
        params.put("app_id", "2");

        try {
            params.put("user_id", UserPreferences.getUserId(context));
            params.put("activity_comment_id", intentJson.getString("activity_comment_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_bg)
                .showImageForEmptyUri(R.drawable.photo_owner)
                .showImageOnFail(R.drawable.photo_owner).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        sendRequest(params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the superclass teardown, the rootView layout is passed to the inherited
        // unbindDrawables, and then a garbage collection is requested.
        unbindDrawables(findViewById(R.id.rootView));
        System.gc();
    }

    /**
     * Posts one request per call through a fresh AppServerClient. The callbacks can arrive after
     * the user leaves, so each one first returns if listView or context is null, the activity is
     * finishing or the destroyed flag is set.
     */
    private void sendRequest(RequestParams params) {
        AppServerClient client = new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    if (listView == null || context == null || isFinishing() || destroyed) {
                        return;
                    }
                    // On a network failure this shows a toast, switches to child 3 and ends any
                    // refresh indicator.
                    Toast.makeText(context, "Network Problem", Toast.LENGTH_LONG).show();
                    viewAnimator.setDisplayedChild(3);
                    listView.onRefreshComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                try {
                    if (listView == null || context == null || isFinishing() || destroyed) {
                        return;
                    }
                    // On a server-reported error this switches to child 2 with no toast.
                    viewAnimator.setDisplayedChild(2);
                    listView.onRefreshComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(JSONObject result) {
                try {
                    if (context == null || isFinishing() || destroyed || listView == null) {
                        return;
                    }
                    try {
                        // A result without a content array throws JSONException, which is printed
                        // and leaves the displayed child unchanged.
                        contentArray = result.getJSONArray("content");
                        Logger.debug(logTag, contentArray.toString());

                        // ACTION_USERFIRENTDLIST, ACTION_FANSLIST, ACTION_ACTIVITYLIKELIST and
                        // ACTION_COMMENTLIKELIST get a FriendAdapter, and the other three get a
                        // FansAdapter with false. Each branch refetches filter from the new
                        // adapter so that search runs over the newest data.
                        if (action.equals("ACTION_USERFIRENTDLIST")) {

                            adapter = new FriendAdapter(context, contentArray);
                            filter = ((FriendAdapter) adapter).getFilter();

                            listView.setAdapter(adapter);
                        } else if (action.equals("ACTION_USERLIKEFANSLIST")) {// 我收藏的明星
                            adapter = new FansAdapter(context, contentArray, false);
                            filter = ((FansAdapter) adapter).getFilter();
                            listView.setAdapter(adapter);
                        } else if (action.equals("ACTION_FANSLIST")) {                    //ID 的 粉丝列表
                            adapter = new FriendAdapter(context, contentArray);
                            filter = ((FriendAdapter) adapter).getFilter();

                            listView.setAdapter(adapter);
                        } else if (action.equals("ACTION_USERPETLIST")) { // list of 仔仔
                            adapter = new FansAdapter(context, contentArray, false);
                            filter = ((FansAdapter) adapter).getFilter();

                            listView.setAdapter(adapter);
                        } else if (action.equals("ACTION_ACTIVITYLIKELIST")) { // list of people like
                            adapter = new FriendAdapter(context, contentArray);
                            filter = ((FriendAdapter) adapter).getFilter();

                            listView.setAdapter(adapter);
                        } else if (action.equals("ACTION_PETNFANSCHANNEL")) {
                            adapter = new FansAdapter(context, contentArray, false);
                            filter = ((FansAdapter) adapter).getFilter();

                            listView.setAdapter(adapter);
                        } else if (action.equals("ACTION_COMMENTLIKELIST")) {
                            adapter = new FriendAdapter(context, contentArray);
                            filter = ((FriendAdapter) adapter).getFilter();

                            listView.setAdapter(adapter);
                        } else {
                            // An unrecognised action returns before the child switch, so child 1
                            // stays displayed.
                            return;
                        }

                        // The list (child 0) is revealed only after the adapter is attached.
                        viewAnimator.setDisplayedChild(0);
                        listView.onRefreshComplete();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(logTag, e.toString());
                }
            }

        }); //end of api listener

        client.post(params);

    }

    /**
     * Opens CommunityProfile for rows of FansAdapter lists and passes the row's JSONObject as the
     * json extra.
     */
    AdapterView.OnItemClickListener profileItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                // position counts the header row the pull-to-refresh list adds, so tapping the
                // first data row (position 1) reads adapter item 0.
                JSONObject json = (JSONObject) adapter.getItem(position - 1);
                Logger.debug(logTag, json.toString());
                Intent intent = new Intent(context, CommunityProfile.class);
                intent.putExtra("json", json.toString());
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Does the same lookup as profileItemClickListener but opens CommunityUserProfile; any
     * exception, such as an item that is not a JSONObject, is printed and nothing opens.
     */
    AdapterView.OnItemClickListener userItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                JSONObject json = (JSONObject) adapter.getItem(position - 1);
                Logger.debug(logTag, json.toString());
                Intent intent = new Intent(context, CommunityUserProfile.class);
                intent.putExtra("json", json.toString());
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    protected void onResume() {
        // Records the resume time with AppStartTrace before the superclass call, as onCreate does
        // for its own time.
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.community.CommunityProfileBaseListView");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Records the start time the same way, before super.onStart.
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.community.CommunityProfileBaseListView");
        super.onStart();
    }
}
