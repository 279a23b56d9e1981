/*
 * Shows a list of pet shops from one of three server queries, or from a JSON array passed in the
 * launching intent, and opens a shop's profile when a row is tapped. The intent action picks the
 * query (keyword search, promotion or gift). Each query method shows a loading child of the
 * ViewAnimator, posts its parameters through AppServerClient and, on success, stores the "content"
 * array in shops and calls populateList. populateList shows the first 20 shops in displayedShops,
 * and a scroll listener then calls loadMore to append 20 more at a time. The loading flag and
 * loadedCount are shared between the scroll listener and loadMore so that only one append runs per
 * threshold.
 */
package com.dravotec.petnfans.activity.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.shop.ShopProfileActivity;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.widgets.CircularImageView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesSearchShopListActivity extends BaseActivity {
    private LinearLayout retryLayout;
    private String action;
    private String json;
    private ViewAnimator viewAnimator;
    /**
     * shops is the full result array; displayedShops is the part handed to the adapter, always a
     * prefix of shops, so a list position indexes both arrays the same way.
     */
    private JSONArray shops, displayedShops;
    private ListView listView;

    private ServicesSearchShopListActivity.ShopListAdapter adapter;
    /**
     * Number of rows currently shown, used as the scroll threshold; it stays at its default 0 when
     * populateList shows every shop at once.
     */
    int loadedCount;
    /**
     * Set by the scroll listener before loadMore and cleared only when loadMore actually appends,
     * so once every shop is shown it stays true and scrolling no longer calls loadMore.
     */
    boolean loading = false;
    /**
     * Controls the visibility of the list/map toggle in onCreateOptionsMenu; it becomes true only
     * after a shop array has been parsed.
     */
    boolean hasResults = false;

    /**
     * Starts as an empty string rather than null because onCreateOptionsMenu calls equals on it
     * even when the list came from the json extra.
     */
    String servicesIndex = "";
    String areaIndex;
    String regionIndex;
    String shopName;
    String rankIndex;
    String promotionId;
    String giftId;

    /**
     * Passes the search result string resource to BaseActivity's constructor.
     */
    public ServicesSearchShopListActivity() {
        super(R.string.services_search_result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds drawables from the root view first, then drops the raw and parsed shop data so
        // the destroyed activity no longer holds it.
        unbindDrawables(findViewById(R.id.rootView));
        json = null;
        shops = null;
        displayedShops = null;
    }

    @Override
    protected void onStart() {
        // Records lifecycle timestamps for Firebase Performance's app start trace before the super
        // call; onResume and onCreate do the same.
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.service.ServicesSearchShopListActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.service.ServicesSearchShopListActivity");
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.service.ServicesSearchShopListActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_search_shop_list);

        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);
        retryLayout = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
        // The action is read unconditionally and compared with equals later, so callers are
        // expected to set one of the three SEARCH_ACTION values.
        action = getIntent().getAction();

        // don't load from the server if we are given the shop list as JSON
        json = getIntent().getStringExtra("json");

        if (json == null) {
            // Each action reads only its own extras and starts its own request; an action that
            // matches none of the three leaves the loading state untouched and sends no request.
            if (action.equals("SEARCH_ACTION_KEY")) {
                servicesIndex = getIntent().getStringExtra("servicesIndex");
                areaIndex = getIntent().getStringExtra("areaIndex");
                regionIndex = getIntent().getStringExtra("regionIndex");
                shopName = getIntent().getStringExtra("shop_name");
                rankIndex = getIntent().getStringExtra("rankIndex");
                searchShops();
            } else if (action.equals("SEARCH_ACTION_PROMOTION")) {
                promotionId = getIntent().getStringExtra("promotionID");
                loadPromotionShops();
            } else if (action.equals("SEARCH_ACTION_GIFT")) {
                giftId = getIntent().getStringExtra("giftID");
                loadGiftShops();
            }
            Logger.debug(logTag, "search");

            // Retry repeats the same request for the current action; it does nothing while the
            // network is unavailable, so the user can tap it again later.
            retryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isNetworkAvailable()) {
                        return;
                    }

                    if (action.equals("SEARCH_ACTION_KEY")) {
                        searchShops();
                    } else if (action.equals("SEARCH_ACTION_PROMOTION")) {
                        loadPromotionShops();
                    } else if (action.equals("SEARCH_ACTION_GIFT")) {
                        loadGiftShops();
                    }
                }
            });
        } else {
            // In the json path no request is made and no retry listener is set; a malformed string
            // is only logged, which leaves the list empty and the map toggle hidden.
            try {
                shops = new JSONArray(json);
                populateList();
                hasResults = true;
                invalidateOptionsMenu();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void populateList() {
        // shops holds all shops
        // displayedShops only holds some

        try {
            // displayOptions and imageLoader are inherited fields; the options built here are used
            // by the adapter for every row icon, with a placeholder while loading and a fallback
            // for empty or failed URLs.
            displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_loading_bg).showImageForEmptyUri(R.drawable.icon_no_this_shop)
                    .showImageOnFail(R.drawable.icon_no_this_shop).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();

            JSONArray allShops = this.shops;
            this.displayedShops = new JSONArray();
            listView = (ListView) findViewById(R.id.listView1);
            // show the first 20 shops, the rest are added while scrolling
            if (allShops.length() > 20) {
                for (int i = 0; i < 20; i++) {
                    this.displayedShops.put(allShops.get(i));
                }
                loadedCount = 20;
            } else {
                this.displayedShops = this.shops;
            }
            // A new adapter is created on every call, so a repeated successful request replaces
            // the list rather than appending to it.
            adapter = new ShopListAdapter(this.displayedShops, context);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires once the last visible row reaches loadedCount. Example with 45 shops:
                    // after 20 are shown, scrolling so that row 20 is reached loads rows 20–39,
                    // the next reach loads 40–44, and the next leaves loading set because nothing
                    // is left.
                    if (firstVisibleItem + visibleItemCount >= loadedCount && !loading) {
                        loading = true;
                        loadMore();

                    }

                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Clicks read from shops rather than the adapter; this works because displayedShops is a
        // prefix of shops, so a position maps to the same shop in both.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ShopProfileActivity.class);
                try {
                    String shopId = shops.getJSONObject(position).getString("petshop_id");
                    String name = shops.getJSONObject(position).getString("name");
                    String lang = null;
                    lang = UserPreferences.getLanguage(context);

                    // For Chinese the local name is used; for any other language en_name is used
                    // unless it is JSON null, in which case it falls back to name. The adapter
                    // uses the same rule.
                    if (lang.equals("zh")) {
                        name = shops.getJSONObject(position).getString("name");
                    } else {
                        if (shops.getJSONObject(position).isNull("en_name"))
                            name = shops.getJSONObject(position).getString("name");
                        else
                            name = shops.getJSONObject(position).getString("en_name");
                    }

                    intent.putExtra("petshop_id", shopId);
                    intent.putExtra("name", name);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadMore() {
        try {
            // Appends to the same JSONArray instance the adapter holds, so notifyDataSetChanged is
            // enough to show the new rows.
            JSONArray displayedShops = this.displayedShops;
            // When no shops remain, the method returns without clearing loading, which permanently
            // stops further calls from the scroll listener.
            if (shops.length() > loadedCount) {

                // append the next 20 shops after the ones already shown
                int shopsSize = displayedShops.length();
                for (int i = 0; i < 20; i++) {
                    // JSONArray.isNull is also true for an index past the end, so the last batch
                    // can be shorter than 20 without an exception; real JSON null entries are
                    // skipped the same way.
                    if (!shops.isNull(shopsSize + i)) {
                        displayedShops.put(shops.get(shopsSize + i));
                    }

                }
                // Taking the length instead of adding 20 keeps the threshold equal to the actual
                // row count when the last batch is short or entries were skipped.
                loadedCount = displayedShops.length();
                adapter.notifyDataSetChanged();
                // Cleared only after a successful append, so the scroll listener can trigger the
                // next batch at the new threshold.
                loading = false;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds each JSON shop object to a recycled row through a ViewHolder; the array it holds grows
     * in place as loadMore appends.
     */
    private class ShopListAdapter extends BaseAdapter {
        private JSONArray shops;
        private Context context;

        public ShopListAdapter(JSONArray shops, Context context) {
            this.shops = shops;
            this.context = context;
        }

        @Override
        public int getCount() {
            return shops.length();
        }

        @Override
        public Object getItem(int position) {
            // No item object or id is provided; click handling works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated and their child views looked up once, then reused through the tag
            // on later calls.
            if (rowView == null) {
                rowView = ((Activity) context).getLayoutInflater().inflate(R.layout.listview_services_search_shop_list_row, parent, false);

                holder = new ViewHolder();
                holder.photo = (CircularImageView) rowView.findViewById(R.id.post_info_imageview_pet_icon);
                holder.nameText = (TextView) rowView.findViewById(R.id.textView1);
                holder.typeText = (TextView) rowView.findViewById(R.id.textView2);
                holder.districtText = (TextView) rowView.findViewById(R.id.textView3);
                holder.typeIconsLayout = (LinearLayout) rowView.findViewById(R.id.linearlayout1);
                holder.rankText = (TextView) rowView.findViewById(R.id.textView4);
                holder.commentText = (TextView) rowView.findViewById(R.id.textView5);
                holder.ratingBar = (RatingBar) rowView.findViewById(R.id.ratingbar1);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            try {
                // A missing required key such as small_icon, district, ranking, comment_count or
                // petshop_type throws JSONException; the exception is logged and any fields set
                // before it stay on the row.
                JSONObject shop = shops.getJSONObject(position);
                String lang = null;
                lang = UserPreferences.getLanguage(context);
                if (lang.equals("zh")) {
                    holder.nameText.setText(shop.getString("name"));
                } else {
                    if (shop.isNull("en_name"))
                        holder.nameText.setText(shop.getString("name"));
                    else
                        holder.nameText.setText(shop.getString("en_name"));
                }
                imageLoader.displayImage(shop.getString("small_icon"), holder.photo, displayOptions);

                holder.districtText.setText(PetUtils.getRegionStringByIndex(context, shop.getString("district")));
                holder.rankText.setText(getString(R.string.services_search_rank) + " " + shop.getString("ranking"));
                // The ranking string is both shown as text and parsed as a float for the rating
                // bar.
                holder.ratingBar.setRating(Float.valueOf(shop.getString("ranking")));
                holder.commentText.setText(getString(R.string.shop_comment) + " " + shop.getString("comment_count"));

                // Recycled rows still hold the type icons of the shop they showed before, so they
                // are cleared before this shop's icons are added.
                holder.typeIconsLayout.removeAllViews();
                String finalShopTypeString = "";
                JSONArray types = shop.getJSONArray("petshop_type");
                for (int j = 0; j < types.length(); j++) {
                    // The separator is added after every type except the last. Example: types "1"
                    // and "3" give the two type labels joined by a single comma, with no trailing
                    // comma.
                    if (j + 1 == types.length()) {
                        finalShopTypeString += PetUtils.getShopTypeStringByIndex(context, types.getString(j));
                    } else {
                        finalShopTypeString += PetUtils.getShopTypeStringByIndex(context, types.getString(j)) + ",";
                    }

                    // Each icon is a 40dp square converted to pixels, while the 8-unit side
                    // margins are passed as raw pixels.
                    int size = (int) DensityUtil.dpToPx(context, 40);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    lp.setMargins(8, 0, 8, 0);
                    ImageView typeIcon = new ImageView(context);
                    typeIcon.setLayoutParams(lp);
                    typeIcon.setAdjustViewBounds(true);
                    // The same type string is parsed as an int to choose the icon; any value
                    // outside the known cases gets the default shop icon.
                    typeIcon.setImageResource(getShopTypeIcon(Integer.parseInt(types.getString(j))));

                    holder.typeIconsLayout.addView(typeIcon);
                }

                holder.typeText.setText(finalShopTypeString);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return rowView;
        }
    }

    /**
     * Caches the row's child views so getView does not search the row layout again on every bind.
     */
    public static class ViewHolder {
        public CircularImageView photo;
        public TextView nameText;
        public TextView districtText;
        public LinearLayout typeIconsLayout;
        public TextView rankText;
        public TextView typeText;
        public LinearLayout contentLayout;
        public RatingBar ratingBar;
        public TextView commentText;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.base_refresh_menu, menu);

        // Both refresh items from the shared menu are always hidden; only the list/map toggle can
        // be visible here.
        menu.findItem(R.id.base_menu_item_refresh).setVisible(false);
        menu.findItem(R.id.menu_refresh).setVisible(false);
        // A services index of "8" always hides the map toggle; otherwise it is shown only once
        // results exist, which is why the result handlers call invalidateOptionsMenu after setting
        // hasResults.
        if (servicesIndex.equals("8")) {
            menu.findItem(R.id.base_menu_item_view_as_list_or_map).setVisible(false);
        } else {
            menu.findItem(R.id.base_menu_item_view_as_list_or_map).setVisible(hasResults);
            menu.findItem(R.id.base_menu_item_view_as_list_or_map).setIcon(R.drawable.ic_action_map);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug(logTag, "onOptionsItemSelected");
        switch (item.getItemId()) {

            case R.id.base_menu_item_view_as_list_or_map:
                // Forwards the same action and its parameters so the map activity can run the same
                // query.
                Intent intent = new Intent(context, ServicesSearchMapViewActivity.class);
                intent.setAction(action);
                if (action.equals("SEARCH_ACTION_KEY")) {
                    intent.putExtra("servicesIndex", servicesIndex);
                    intent.putExtra("areaIndex", areaIndex);
                    intent.putExtra("regionIndex", regionIndex);
                    intent.putExtra("shop_name", shopName);
                    intent.putExtra("rankIndex", rankIndex);
                } else if (action.equals("SEARCH_ACTION_PROMOTION")) {
                    intent.putExtra("promotionID", promotionId);
                } else if (action.equals("SEARCH_ACTION_GIFT")) {
                    // The gift id is forwarded under the key "gift_id", while onCreate reads it
                    // from "giftID".
                    intent.putExtra("gift_id", giftId);
                }

                startActivity(intent);
                break;

        }

        // Every selection, including the map toggle, still goes on to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    private void searchShops() {
        // Child 1 is shown while the request runs. Success switches to child 0, a server-reported
        // error to child 2 and a transport failure to child 3, and the other two query methods
        // follow the same scheme.
        viewAnimator.setDisplayedChild(1);

        RequestParams param = new RequestParams();
        param.put("app_id", "2");
        param.put("user_id", UserPreferences.getUserId(this));
        param.put("mode", "get_petshop_search");

        // Only filters that are present and non-empty are sent, so an empty field means no filter
        // and not a match on an empty value.
        if (servicesIndex != null && !servicesIndex.equals("")) {
            param.put("shop_type", servicesIndex);
        }
        if (areaIndex != null && !areaIndex.equals("")) {
            param.put("zone", areaIndex);
        }
        if (regionIndex != null && !regionIndex.equals("")) {
            param.put("district", regionIndex);
        }
        // The name is trimmed before both the check and the send. Example: "  Paws " is sent as
        // "Paws", and a name of only spaces is not sent at all.
        if (shopName != null && !shopName.trim().equals("") && !shopName.trim().isEmpty()) {
            param.put("shop_name", shopName.trim());
        }
        if (rankIndex != null && !rankIndex.equals("")) {
            param.put("ranking", rankIndex);
        }

        // The listener methods update the views directly; each body is wrapped so an exception
        // there is logged instead of propagating.
        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    viewAnimator.setDisplayedChild(3);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.debug(logTag, "onFail" + ex.toString());
                }
            }

            @Override
            public void onError(int statusCode, String content) {
                try {
                    Logger.debug(logTag, content);
                    viewAnimator.setDisplayedChild(2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.debug(logTag, "onError" + ex.toString());
                }
            }

            @Override
            public void onResult(JSONObject response) {
                try {
                    // The whole result replaces shops before populateList rebuilds the adapter,
                    // and the menu is rebuilt afterwards so the map toggle shows.
                    shops = response.getJSONArray("content");
                    populateList();
                    hasResults = true;
                    invalidateOptionsMenu();
                    viewAnimator.setDisplayedChild(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.debug(logTag, "onComplete" + ex.toString());
                }
            }
        }).post(param);
    }

    /**
     * Same request and response flow as searchShops, but sends a fixed mode and the promotion id
     * without any search filters.
     */
    private void loadPromotionShops() {
        viewAnimator.setDisplayedChild(1);

        RequestParams param = new RequestParams();
        param.put("app_id", "2");
        param.put("user_id", UserPreferences.getUserId(this));
        param.put("mode", "get_promotion_shop_list");
        param.put("promotion_id", promotionId);

        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    viewAnimator.setDisplayedChild(3);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.debug(logTag, "onFail" + ex.toString());
                }
            }

            @Override
            public void onError(int statusCode, String content) {
                try {
                    Logger.debug(logTag, content);
                    viewAnimator.setDisplayedChild(2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.debug(logTag, "onError" + ex.toString());
                }
            }

            @Override
            public void onResult(JSONObject response) {
                try {
                    shops = response.getJSONArray("content");
                    populateList();
                    hasResults = true;
                    invalidateOptionsMenu();
                    viewAnimator.setDisplayedChild(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.debug(logTag, "onComplete" + ex.toString());
                }
            }
        }).post(param);
    }

    /**
     * Same request and response flow as searchShops, but sends a fixed mode and the gift id read
     * from the intent.
     */
    private void loadGiftShops() {
        viewAnimator.setDisplayedChild(1);

        RequestParams param = new RequestParams();
        param.put("app_id", "2");
        param.put("user_id", UserPreferences.getUserId(this));
        param.put("mode", "get_gift_petshop");
        param.put("gift_id", giftId);

        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    viewAnimator.setDisplayedChild(3);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.debug(logTag, "onFail" + ex.toString());
                }
            }

            @Override
            public void onError(int statusCode, String content) {
                try {
                    Logger.debug(logTag, content);
                    viewAnimator.setDisplayedChild(2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.debug(logTag, "onError" + ex.toString());
                }
            }

            @Override
            public void onResult(JSONObject response) {
                try {
                    shops = response.getJSONArray("content");
                    populateList();
                    hasResults = true;
                    invalidateOptionsMenu();
                    viewAnimator.setDisplayedChild(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.debug(logTag, "onComplete" + ex.toString());
                }
            }
        }).post(param);
    }

    /**
     * Maps a numeric shop type to its icon resource; the adapter calls it for each type in a
     * shop's petshop_type array.
     */
    public static int getShopTypeIcon(int type) {
        switch (type) {

            case 0:
                return R.drawable.shop_type_icon_clinic_24;
            //Clinic
            case 1:
                return R.drawable.shop_type_icon_clinic;
            //Shop
            case 2:
                return R.drawable.shop_type_icon_shop;
            //Cafe
            case 3:
                return R.drawable.shop_type_icon_cafe;
            //Park
            case 4:
                return R.drawable.shop_type_icon_park;
            //Hotel
            case 5:
                return R.drawable.shop_type_icon_hotel;
            //Hospice
            case 6:
                return R.drawable.shop_type_icon_hospice;
            //van
            case 7:
                return R.drawable.shop_type_icon_van;
            //online
            case 8:
                return R.drawable.shop_type_icon_onlineshop;
            // Unlisted type numbers, including negative ones, fall back to the generic shop icon,
            // so callers always get a valid resource.
            default:
                return R.drawable.shop_type_icon_shop;
        }
    }

}
