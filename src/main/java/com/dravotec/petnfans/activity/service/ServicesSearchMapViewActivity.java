/*
 * Shows pet shops as map markers and lists details for whichever marker is tapped. The shop list
 * comes either from a JSON array passed in the launching intent or from one of three server
 * requests chosen by the intent action. Each request puts the result in shops, centers the camera
 * on the first entry and calls setupMapListeners. onMapReady also calls setupMapListeners once the
 * map exists. After that, every camera move waits for a 500 ms pause and then calls updateMarkers,
 * which redraws only the shops near the camera target by adding and removing markers in
 * shopMarkers.
 */
package com.dravotec.petnfans.activity.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.community.MarkerInfo;
import com.dravotec.petnfans.activity.shop.ShopProfileActivity;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.CircularImageView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesSearchMapViewActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Search filters copied from the intent for SEARCH_ACTION_KEY; searchShops sends each one only
     * when it is non-null and non-empty.
     */
    String shopType = "";
    String areaIndex = "";
    String regionIndex = "";
    String shopName = "";
    String rankIndex = "";
    /**
     * The intent action picks the loader in onCreate and also selects a branch inside
     * loadPromotionShops' result handler.
     */
    private String searchAction;
    private GoogleMap map;
    String promotionId;
    String giftId;
    /**
     * Distance limit in metres used by filterNearbyShops; the camera listener resets it on each
     * move, from 4000 when zoomed out down to 500 at zoom 17 and above.
     */
    private int nearbyRadius = 4000;
    /**
     * defaultZoom is the level every camera jump uses; minZoom is the floor the camera listener
     * snaps back to.
     */
    private int defaultZoom = 16;
    private int minZoom = 13;
    /**
     * With fewer shops than this, filterNearbyShops skips the distance check and every shop gets a
     * marker.
     */
    private int nearbyThreshold = 50;
    LocationManager locationManager;
    /**
     * Full result set from the intent or the server; filterNearbyShops reads it and each loader's
     * onResult replaces it.
     */
    private JSONArray shops;
    /**
     * Markers currently on the map, each paired with its shop JSON; updateMarkers replaces this
     * list on every refresh, and the info-window callbacks search it.
     */
    ArrayList<MarkerInfo> shopMarkers = new ArrayList<>();
    /**
     * Controls whether the refresh item with its progress view is shown; setupMapListeners clears
     * it, so it stays visible only until the first listener setup.
     */
    private boolean refreshEnabled = true;
    /**
     * Holds the pending debounce timer, so that a new camera move can cancel the timer for the
     * previous move.
     */
    CountDownTimer zoomTimer;

    public ServicesSearchMapViewActivity() {
        super(R.string.services_search_result);
    }

    @Override
    protected void onDestroy() {
        // Views are unbound and the marker list is dropped; the timer and listener callbacks check
        // destroyed and isFinishing before they touch the map, and addMarker and updateMarkers
        // stop if map is null.
        super.onDestroy();

        unbindDrawables(findViewById(R.id.rootView));
        map = null;
        shopMarkers.clear();
        shopMarkers = null;


    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.service.ServicesSearchMapViewActivity");
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.base_refresh_menu, menu);

        // The refresh item shows an indeterminate progress layout as its action view while
        // refreshEnabled is true, so it acts as a loading indicator until setupMapListeners hides
        // it.
        menu.findItem(R.id.menu_refresh).setVisible(refreshEnabled);
        menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        menu.findItem(R.id.base_menu_item_refresh).setVisible(false);
        menu.findItem(R.id.base_menu_item_view_as_list_or_map).setVisible(false);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.service.ServicesSearchMapViewActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_map);
        // A "json" extra means the shop list is already known and no request is made; the map
        // fragment's async callback will then draw it.
        String jsonStr = getIntent().getStringExtra("json");
        MapFragment mapFrag = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFrag.getMapAsync(this);
        searchAction = getIntent().getAction();
        // Only the three actions below start a request; any other action with no json extra leaves
        // shops unset.
        if (jsonStr == null) {
            if (searchAction.equals("SEARCH_ACTION_KEY")) {
                shopType = getIntent().getStringExtra("servicesIndex");
                areaIndex = getIntent().getStringExtra("areaIndex");
                regionIndex = getIntent().getStringExtra("regionIndex");
                shopName = getIntent().getStringExtra("shop_name");
                rankIndex = getIntent().getStringExtra("rankIndex");
                searchShops();
            } else if (searchAction.equals("SEARCH_ACTION_PROMOTION")) {
                promotionId = getIntent().getStringExtra("promotionID");
                loadPromotionShops();
            } else if (searchAction.equals("SEARCH_ACTION_GIFT")) {
                giftId = getIntent().getStringExtra("gift_id");
                loadGiftShops();
            }
        } else {
            // A malformed JSON extra ends the activity, because there would be nothing to show.
            try {
                shops = new JSONArray(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
                finish();
            }
        }

    }

    /**
     * Installs the map listeners and draws markers around the device location. It runs from
     * onMapReady and again from each loader's onResult, so markers are drawn whichever of the map
     * and the data is ready last.
     */
    private void setupMapListeners() {
        // Hiding the refresh item and invalidating the menu makes onCreateOptionsMenu run again
        // with refreshEnabled false.
        refreshEnabled = false;
        invalidateOptionsMenu();
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning true consumes the click, so the map does not try to move to a location
                // it does not have. Returning false lets the map do its default centering.
                if (PetUtils.getCurrentLocation(context) == null) {
                    showGpsWarning();
                    return true;
                }
                return false;
            }
        });

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(final CameraPosition position) {
                Logger.debug(tag, position.toString());
                if (context != null && !isFinishing() && !destroyed) {
                    if (map != null) {

                        // Zooming out past minZoom is undone; for example, a pinch to zoom 12
                        // animates back to 13, and that animation fires this listener again.
                        if (position.zoom < minZoom) {
                            map.animateCamera(CameraUpdateFactory.zoomTo(minZoom));
                        }
                        // The thresholds build on each other: zoom 15.5 passes the 14 and 15
                        // checks and stops at 2000 m, and zoom 18 ends at 500 m.
                        nearbyRadius = 4000;
                        if (position.zoom >= 14f)
                            nearbyRadius = 3000;
                        if (position.zoom >= 15f) nearbyRadius = 2000;
                        if (position.zoom >= 16f) nearbyRadius = 1000;

                        if (position.zoom >= 17f) nearbyRadius = 500;

                        Logger.debug(tag, position.zoom + " " + nearbyRadius);
                        // Debounce: each move cancels the previous timer, so updateMarkers runs
                        // only after the camera has stayed still for 500 ms. The 100 ms ticks do
                        // nothing.
                        if (zoomTimer != null) {
                            Logger.debug(tag, "count Down cancel");
                            zoomTimer.cancel();
                        }
                        zoomTimer = new CountDownTimer(500, 100) {
                            public void onTick(long millisUntilFinished) {

                            }

                            public void onFinish() {
                                Logger.debug(tag, "count Down onFinish + " + position.target.latitude + ":" + position.target.longitude);

                                if (context != null && !isFinishing() && !destroyed) {
                                    if (map != null) {
                                        // The provider string only labels the Location; only the
                                        // latitude and longitude set next are used, by distanceTo
                                        // in filterNearbyShops.
                                        Location location = new Location("1");
                                        location.setLatitude(position.target.latitude);
                                        location.setLongitude(position.target.longitude);
                                        updateMarkers(location);
                                    }
                                }
                            }
                        };
                        zoomTimer.start();
                    }
                }


            }
        });

        // The first marker pass is centered on the device location rather than the camera target.
        updateMarkers(PetUtils.getCurrentLocation(context));

    }

    /**
     * Brings the markers in line with the shops near centerPoint and reinstalls the info-window
     * adapter and click listener. Example: markers A and B exist and the nearby list is B and C.
     * A's map marker is removed, B's MarkerInfo is kept, and C is added through addMarker.
     */
    private void updateMarkers(Location centerPoint) {

        try {
            // First pass: collect the existing MarkerInfo objects whose title matches a petshop_id
            // in the nearby list. A shop with a bad entry is skipped without stopping the others.
            JSONArray nearbyShopList = filterNearbyShops(centerPoint);
            Logger.debug(tag, " " + nearbyShopList.length());
            ArrayList<MarkerInfo> tempShopMarkers = new ArrayList<>();
            for (int i = 0; i < nearbyShopList.length(); i++) {
                try {
                    JSONObject obj = nearbyShopList.getJSONObject(i);
                    String shopId = obj.getString("petshop_id");

                    for (MarkerInfo marker : shopMarkers) {
                        if (marker.getTitle().equals(shopId)) {
                            tempShopMarkers.add(marker);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // Remove markers that are no longer in range
            for (MarkerInfo marker : shopMarkers) {
                // The existing markers that were not collected are taken off the map before the
                // list is swapped.
                if (!tempShopMarkers.contains(marker))
                    marker.getMarker().remove();
            }
            shopMarkers.clear();
            shopMarkers = tempShopMarkers;

            // Second pass: add a marker only for nearby shops that have none yet, so markers that
            // stay in range are not redrawn. The map check stops the loop if the activity was
            // destroyed partway through.
            for (int i = 0; i < nearbyShopList.length(); i++) {
                JSONObject obj = nearbyShopList.getJSONObject(i);
                if (map == null) return;
                String shopId = obj.getString("petshop_id");
                boolean exists = false;
                for (MarkerInfo marker : shopMarkers) {
                    if (marker.getTitle().equals(shopId)) {
                        exists = true;
                    }
                }
                if (!exists) addMarker(obj);

            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called again on every refresh, so the adapter and click listener always close over the
        // current shopMarkers field rather than an old list.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker mapMarker) {
                try {
                    View v = ((Activity) context).getLayoutInflater()
                            .inflate(R.layout.listview_services_search_shop_list_row, null, false);
                    JSONObject obj = null;
                    // Finds the shop for the tapped marker by comparing each entry's subtitle with
                    // the map marker's id, which addMarker stored as MarkerInfo's fourth argument.
                    for (MarkerInfo marker : shopMarkers) {
                        if (marker.getSubtitle().equals(mapMarker.getId())) {
                            obj = marker.getJson();
                        }
                    }
                    // Returning null here, or after any exception below, makes the map fall back
                    // to getInfoContents, which also returns null, so the default bubble with the
                    // marker title is shown.
                    if (obj == null) return null;
                    ServicesSearchShopListActivity.ViewHolder holder = new ServicesSearchShopListActivity.ViewHolder();
                    holder.photo = ((CircularImageView) v.findViewById(R.id.post_info_imageview_pet_icon));
                    holder.nameText = ((TextView) v.findViewById(R.id.textView1));
                    holder.typeText = ((TextView) v.findViewById(R.id.textView2));
                    holder.districtText = ((TextView) v.findViewById(R.id.textView3));
                    holder.contentLayout = ((LinearLayout) v.findViewById(R.id.shop_info_onclick));
                    holder.typeIconsLayout = ((LinearLayout) v.findViewById(R.id.linearlayout1));
                    holder.rankText = ((TextView) v.findViewById(R.id.textView4));
                    holder.commentText = ((TextView) v.findViewById(R.id.textView5));
                    holder.ratingBar = ((RatingBar) v.findViewById(R.id.ratingbar1));
                    holder.photo.setVisibility(View.GONE);
                    String name = "";
                    // The Chinese locale always uses "name". Other locales use "en_name" unless it
                    // is JSON null. addMarker and the click listener use the same rule.
                    if (UserPreferences.getLanguage(context).equals("zh")) {
                        name = obj.getString("name");
                    } else {
                        if (obj.isNull("en_name"))
                            name = obj.getString("name");
                        else
                            name = obj.getString("en_name");
                    }
                    holder.nameText.setText(name);
                    holder.districtText.setText(PetUtils.getRegionStringByIndex(context, obj.getString("district")));
                    holder.rankText.setText(getString(R.string.services_search_rank) + " " + obj.getString("ranking"));
                    // The ranking arrives as a string and is parsed for the rating bar; a value
                    // that is not a number throws and the bubble falls back to the default.
                    holder.ratingBar.setRating(Float.valueOf(obj.getString("ranking")));
                    holder.commentText.setText(getString(R.string.shop_comment) + " " + obj.getString("comment_count"));
                    JSONArray typeArray = obj.getJSONArray("petshop_type");

                    String typeString = "";
                    // Builds a comma-joined list of type labels with no trailing comma. For types
                    // "1" and "3" the text is label1,label3. It also adds one 40 dp icon for each
                    // type to the icon row.
                    for (int j = 0; j < typeArray.length(); j++) {
                        if (j + 1 == typeArray.length())
                            typeString += PetUtils.getShopTypeStringByIndex(context, typeArray.getString(j));
                        else
                            typeString += PetUtils.getShopTypeStringByIndex(context, typeArray.getString(j)) + ",";

                        int iconSize = (int) DensityUtil.dpToPx(context, 40);
                        LinearLayout.LayoutParams layoutParams =
                                new LinearLayout.LayoutParams(iconSize, iconSize);
                        layoutParams.setMargins(8, 0, 8, 0);
                        ImageView image = new ImageView(context);
                        image.setLayoutParams(layoutParams);
                        image.setAdjustViewBounds(true);
                        image.setImageResource(ServicesSearchShopListActivity.getShopTypeIcon(Integer.parseInt(typeArray.getString(j))));
                        holder.typeIconsLayout.addView(image);
                    }
                    holder.typeText.setText(typeString);
                    return v;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker mapMarker) {

                // Return null to indicate that the default window (white bubble)
                // should be used
                return null;
            }
        });

        // Tapping the bubble opens the shop profile, passing the shop id and the name chosen by
        // the locale rule.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker mapMarker) {
                try {
                    JSONObject obj = null;
                    for (MarkerInfo marker : shopMarkers) {
                        if (marker.getSubtitle().equals(mapMarker.getId())) {
                            obj = marker.getJson();
                        }
                    }
                    if (obj == null) return;
                    Intent intent = new Intent(context, ShopProfileActivity.class);
                    intent.putExtra("petshop_id", obj.getString("petshop_id"));
                    if (UserPreferences.getLanguage(context).equals("zh")) {
                        intent.putExtra("name", obj.getString("name"));
                    } else {
                        if (obj.isNull("en_name")) {
                            intent.putExtra("name", obj.getString("name"));
                        } else {
                            intent.putExtra("name", obj.getString("en_name"));
                        }
                    }
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Places one marker for a shop's JSON and records it in shopMarkers. A parse or JSON failure
     * skips this shop only.
     */
    private void addMarker(JSONObject obj) {
        try {
            if (map == null) return;
            LatLng location = new LatLng(Double.parseDouble(obj.getString("latitude")),
                    Double.parseDouble(obj.getString("longitude")));

            JSONArray shopTypes = obj.getJSONArray("petshop_type");
            // Only the first entry of petshop_type picks the pin icon; an empty array throws here
            // and no marker is added.
            int type = Integer.parseInt(shopTypes.getString(0));
            int iconRes = R.drawable.tag_shop;

            // Type 2 and any value not listed get tag_shop; for example, type 5 gets tag_hotel.
            switch (type) {

                case 0:
                    iconRes = R.drawable.tag_clinic_24;
                    break;
                case 1:
                    iconRes = R.drawable.tag_clinic;
                    break;
                case 3:
                    iconRes = R.drawable.tag_cafe;
                    break;
                case 4:
                    iconRes = R.drawable.tag_park;
                    break;
                case 5:
                    iconRes = R.drawable.tag_hotel;
                    break;
                case 6:
                    iconRes = R.drawable.tag_hospice;
                    break;
                case 7:
                    iconRes = R.drawable.tag_van;
                    break;
                case 8:
                    iconRes = R.drawable.tag_onlineshop;
                    break;
                case 2:
                default:
                    iconRes = R.drawable.tag_shop;
                    break;
            }
            String shopName = "";
            if (UserPreferences.getLanguage(context).equals("zh")) {
                shopName = obj.getString("name");
            } else {
                if (obj.isNull("en_name"))
                    shopName = obj.getString("name");
                else
                    shopName = obj.getString("en_name");
            }
            // The marker title is the display name, which the default bubble shows when the custom
            // info window returns null.
            Marker marker = map.addMarker(new MarkerOptions().position(location)
                    .title(shopName)
                    .icon(BitmapDescriptorFactory.fromResource(iconRes)));

            // The shop id and the marker's id are both stored: updateMarkers matches entries by
            // getTitle() against petshop_id, and the info-window code matches them by
            // getSubtitle() against Marker.getId().
            MarkerInfo markInfo = new MarkerInfo(marker, obj.getString("petshop_id"), obj, marker.getId());
            shopMarkers.add(markInfo);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The dialog cannot be dismissed by tapping outside it; the user must open the location
     * settings or cancel.
     */
    private void showGpsWarning() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.common_warning);
        dialog.setMessage(R.string.warning_no_gps);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.common_determine,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }
        );
        dialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );
        dialog.show();
    }

    /**
     * Returns the shops to draw around centerPoint. Below nearbyThreshold entries, the whole array
     * is returned as is, and centerPoint is not read. Otherwise only shops within nearbyRadius
     * metres are kept; for example, at zoom 16 with 120 shops, only those within 1000 m remain.
     */
    private JSONArray filterNearbyShops(Location centerPoint) {

        try {
            JSONArray shopList = shops;
            if (shopList.length() < nearbyThreshold) return shopList;

            JSONArray list = new JSONArray();
            for (int j = 0; j < shopList.length(); j++) {
                JSONObject obj = shopList.getJSONObject(j);
                Location shopLocation = new Location("locationA");
                shopLocation.setLatitude(Double.parseDouble(obj.getString("latitude")));
                shopLocation.setLongitude(Double.parseDouble(obj.getString("longitude")));

                // Location.distanceTo gives metres, the same unit as nearbyRadius.
                double distance = centerPoint.distanceTo(shopLocation);
                if (distance > nearbyRadius) continue;
                list.put(obj);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only after a JSONException; updateMarkers then fails on length() and its outer
        // catch skips the marker pass.
        return null;
    }

    /**
     * Sends the keyword search. On success the camera jumps to the first result and the listeners
     * are set up; an empty result throws on getJSONObject(0) and is logged, so no listeners are
     * installed from here.
     */
    private void searchShops() {

        Logger.debug(tag, "search2");
        RequestParams param = new RequestParams();
        param.put("app_id", "2");
        param.put("user_id", UserPreferences.getUserId(this));
        param.put("mode", "get_petshop_search");
        if (shopType != null && !shopType.equals(""))
            param.put("shop_type", shopType);
        if (areaIndex != null && !areaIndex.equals(""))
            param.put("zone", areaIndex);
        if (regionIndex != null && !regionIndex.equals(""))
            param.put("district", regionIndex);
        // The name is trimmed before the empty check, so a name of only spaces sends no shop_name.
        if (shopName != null && !shopName.trim().equals("") && !shopName.trim().isEmpty())
            param.put("shop_name", shopName.trim());
        if (rankIndex != null && !rankIndex.equals(""))
            param.put("ranking", rankIndex);
        // The API reports HTTP failures and server errors apart; both only show a toast, and shops
        // keeps its earlier value.
        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                try {
                    ToastUtil.showHttpError(context, statusCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(tag, "onFail" + e.toString());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

                try {
                    ToastUtil.showToast(context, R.string.warning_no_record);
                    Logger.debug(tag, errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(tag, "onError" + e.toString());
                }

            }

            @Override
            public void onResult(JSONObject response) {
                try {
                    shops = response.getJSONArray("content");

                    JSONObject obj = shops.getJSONObject(0);
                    Logger.debug(tag, Double.parseDouble(obj.getString("latitude")) + ":" + Double.parseDouble(obj.getString("longitude")));
                    LatLng location = new LatLng(Double.parseDouble(obj.getString("latitude")), Double.parseDouble(obj.getString("longitude")));
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, defaultZoom));
                    setupMapListeners();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(tag, "onComplete" + e.toString());
                }


            }
        })
                .post(param);

    }

    /**
     * Requests the shops taking part in the given promotion and then runs the same steps after
     * success as searchShops.
     */
    private void loadPromotionShops() {
        RequestParams param = new RequestParams();
        param.put("app_id", "2");
        param.put("user_id", UserPreferences.getUserId(this));
        param.put("mode", "get_promotion_shop_list");
        param.put("promotion_id", promotionId);
        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                try {
                    ToastUtil.showHttpError(context, statusCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(tag, "onFail" + e.toString());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

                try {
                    ToastUtil.showToast(context, R.string.warning_no_record);
                    Logger.debug(tag, errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(tag, "onError" + e.toString());
                }

            }

            @Override
            public void onResult(JSONObject response) {
                try {
                    shops = response.getJSONArray("content");

                    // Both branches do the same thing. This loader is started only for
                    // SEARCH_ACTION_PROMOTION, so the second branch is the one reached from
                    // onCreate, and setupMapListeners runs even if neither branch matches.
                    if (searchAction.equals("SEARCH_ACTION_KEY")) {
                        JSONObject obj = shops.getJSONObject(0);
                        Logger.debug(tag, Double.parseDouble(obj.getString("latitude")) + ":" + Double.parseDouble(obj.getString("longitude")));
                        LatLng location = new LatLng(Double.parseDouble(obj.getString("latitude")), Double.parseDouble(obj.getString("longitude")));
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, defaultZoom));
                    } else if (searchAction.equals("SEARCH_ACTION_PROMOTION")) {
                        JSONObject obj = shops.getJSONObject(0);
                        Logger.debug(tag, Double.parseDouble(obj.getString("latitude")) + ":" + Double.parseDouble(obj.getString("longitude")));
                        LatLng location = new LatLng(Double.parseDouble(obj.getString("latitude")), Double.parseDouble(obj.getString("longitude")));
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, defaultZoom));
                    }

                    setupMapListeners();

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(tag, "onComplete" + e.toString());
                }


            }
        })
                .post(param);

    }

    /**
     * Requests the shops linked to the given gift id; on success it centers on the first shop and
     * sets up the listeners, like searchShops.
     */
    private void loadGiftShops() {
        RequestParams param = new RequestParams();
        param.put("app_id", "2");
        param.put("user_id", UserPreferences.getUserId(this));
        param.put("mode", "get_gift_petshop");
        param.put("gift_id", giftId);
        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                try {
                    ToastUtil.showHttpError(context, statusCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(tag, "onFail" + e.toString());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

                try {
                    ToastUtil.showToast(context, R.string.warning_no_record);
                    Logger.debug(tag, errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(tag, "onError" + e.toString());
                }

            }

            @Override
            public void onResult(JSONObject response) {
                try {
                    shops = response.getJSONArray("content");

                    JSONObject obj = shops.getJSONObject(0);
                    Logger.debug(tag, Double.parseDouble(obj.getString("latitude")) + ":" + Double.parseDouble(obj.getString("longitude")));
                    LatLng location = new LatLng(Double.parseDouble(obj.getString("latitude")), Double.parseDouble(obj.getString("longitude")));
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, defaultZoom));
                    setupMapListeners();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(tag, "onComplete" + e.toString());
                }


            }
        })
                .post(param);

    }

    /**
     * Centers the camera at defaultZoom on the device location. If that is unknown, it uses the
     * location of the region index stored under "location" in the saved user JSON.
     */
    private void moveToCurrentLocation() {
        Location currentLocation = PetUtils.getCurrentLocation(context);
        if (currentLocation != null) {

            Logger.debug(tag, "" + currentLocation.toString());
            LatLng location = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, defaultZoom));
        } else {
            // A stored profile that is not valid JSON, or a region that is not a number, leaves
            // the camera where it is.
            try {
                JSONObject obj = new JSONObject(UserPreferences.getUserJson(context));
                Logger.debug(tag, obj.toString());
                Location loc = PetUtils.getRegionLocation(Integer.parseInt(obj.getString("location")), context);
                if (loc != null) { // a user without a region (none picked at sign-up) has no place to start from
                    LatLng location = new LatLng(loc.getLatitude(), loc.getLongitude());
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, defaultZoom));
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs once the map fragment is ready; only from here on is map non-null, and the listeners,
     * the zoom timer and the loaders' camera moves all rely on it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMyLocationEnabled(true);
        locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        // Listeners come before the initial camera move, so the camera listener is already in
        // place when moveToCurrentLocation animates the camera.
        setupMapListeners();
        moveToCurrentLocation();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.service.ServicesSearchMapViewActivity");
        super.onStart();
    }
}
