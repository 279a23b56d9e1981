/*
 * Lists the shops taking part in one promotion, whose id arrives as the "pmt_id" intent extra, and
 * lets the user filter them by zone or by nearness. All four filter buttons share one click
 * handler. It highlights the pressed button and builds request parameters, and both zone and
 * nearby requests end in fetchShops. When a response arrives, fetchShops replaces the shared shops
 * array and the list adapter together. Tapping a row reads the shop at that position from the same
 * array and passes it as JSON to ShopInfoActivity.
 */
package com.dravotec.petnfans.activity.promotion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.adapter.ShopListAdapter;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.shop.ShopInfoActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionShopActivity extends BaseActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private Button hkButton, kwButton, ntButton, nearbyButton;
    private String promotionId;
    private ListView shopListView;
    /**
     * The last list received from the server. The row click handler indexes into it by position,
     * so it must always be the same array the current adapter was built from.
     */
    private JSONArray shops;
    private ShopListAdapter adapter;
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_LOW_POWER);
    LocationManager locationManager;
    /**
     * Set only in the nearby branch of onClick. getNearbyShop reads it without a null check, so it
     * must only be called after that check passes.
     */
    Location lastLocation;
    TextView emptyTextView;

    public PromotionShopActivity() {
        super(R.string.activity_promotion_shop);
    }

    public void onCreate(Bundle savedInstanceState) {
        // Reports this activity's creation time to the Firebase Performance app-start trace before
        // the superclass runs.
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.promotion.PromotionShopActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_shop);
        this.hkButton = (Button) findViewById(R.id.promotion_shop_button_hk);
        this.kwButton = (Button) findViewById(R.id.promotion_shop_button_kw);
        this.ntButton = (Button) findViewById(R.id.promotion_shop_button_nt);
        this.nearbyButton = (Button) findViewById(R.id.promotion_shop_button_nearby);
        this.emptyTextView = (TextView) findViewById(R.id.textView1);
        this.hkButton.setOnClickListener(this);
        this.kwButton.setOnClickListener(this);
        this.ntButton.setOnClickListener(this);
        this.nearbyButton.setOnClickListener(this);
        this.locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.promotionId = getIntent().getStringExtra("pmt_id");
        this.shopListView = (ListView) findViewById(R.id.promotion_shop_listview);
        // The row position maps directly to an index in shops. If reading that index fails, for
        // example because the position is beyond the array, the JSONException is printed and
        // nothing opens.
        this.shopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent i = new Intent(PromotionShopActivity.this.context, ShopInfoActivity.class);
                    i.putExtra("json", PromotionShopActivity.this.shops.getJSONObject(position).toString());
                    PromotionShopActivity.this.startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Goes through the same handler as a real tap, so at start the first zone button is
        // highlighted and its shops are requested.
        onClick(this.hkButton);
    }

    public void onClick(View view) {
        // Resets every button to yellow and then marks the pressed one white, so exactly one
        // button looks selected after any click.
        this.hkButton.setBackgroundResource(R.color.yellow);
        this.kwButton.setBackgroundResource(R.color.yellow);
        this.ntButton.setBackgroundResource(R.color.yellow);
        this.nearbyButton.setBackgroundResource(R.color.yellow);
        view.setBackgroundResource(R.color.White);
        switch (view.getId()) {
            case R.id.promotion_shop_button_hk:
                // Each zone button sends its own zone string unchanged as the "zone" parameter.
                requestShopsByZone("香港", false);
                return;
            case R.id.promotion_shop_button_kw:
                requestShopsByZone("九龍", false);
                return;
            case R.id.promotion_shop_button_nt:
                requestShopsByZone("新界", false);
                return;
            case R.id.promotion_shop_button_nearby:
                getSystemService(Context.LOCATION_SERVICE);
                // Takes the network provider's cached fix without requesting a new one. This is
                // null if that provider has no fix yet, and that case is routed to the dialog
                // below.
                this.lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (this.lastLocation != null) {
                    getNearbyShop("");
                    return;
                }
                showGpsDisabledDialog();
                return;
            default:
                return;
        }
    }

    /**
     * Sends the user id, the promotion id and the zone. Passing false makes fetchShops read the
     * reply's "shop_list" key.
     */
    public void requestShopsByZone(String zone, boolean exactMatch) {
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(this.context));
        params.put("pmt_id", this.promotionId);
        params.put("zone", zone);
        fetchShops(params, false, "");
    }

    /**
     * Coordinates are sent as decimal strings built by concatenation, so a longitude of 114.17
     * becomes "114.17". Passing true makes fetchShops read the reply's "content" key.
     */
    public void getNearbyShop(String name) {
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(this.context));
        params.put("pmt_id", this.promotionId);
        Logger.debug(this.tag, "" + this.lastLocation.getLongitude());
        Logger.debug(this.tag, "" + this.lastLocation.getLatitude());
        params.put("longitude", "" + this.lastLocation.getLongitude());
        params.put("latitude", "" + this.lastLocation.getLatitude());
        fetchShops(params, true, "");
    }

    /**
     * isKeyContent picks the response shape. When it is true, "content" must be present or parsing
     * throws. When it is false, an absent or null "shop_list" leaves an empty array, shows the
     * empty text and still installs an empty adapter, which clears the previous list.
     */
    private void fetchShops(RequestParams params, final boolean isKeyContent, String url) {
        new AsyncHttpClient().get(url, params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Decoded with the platform default charset.
                String content = new String(response);
                Logger.debug(PromotionShopActivity.this.tag, content);
                try {
                    JSONObject result = new JSONObject(content.trim());
                    JSONArray array = new JSONArray();
                    if (isKeyContent) {
                        array = result.getJSONArray("content");
                        PromotionShopActivity.this.emptyTextView.setVisibility(View.GONE);
                    } else if (result.isNull("shop_list")) {
                        PromotionShopActivity.this.emptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        array = result.getJSONArray("shop_list");
                        PromotionShopActivity.this.emptyTextView.setVisibility(View.GONE);
                    }
                    // The data array and the adapter are swapped together so that row clicks index
                    // the rows actually shown.
                    PromotionShopActivity.this.shops = array;
                    PromotionShopActivity.this.adapter = new ShopListAdapter(PromotionShopActivity.this.context, array);
                    PromotionShopActivity.this.shopListView.setAdapter(PromotionShopActivity.this.adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    PromotionShopActivity.this.emptyTextView.setVisibility(View.VISIBLE);
                }
            }

            // An HTTP error or a connection failure shows a toast and the empty text. The previous
            // list stays in place.
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                Logger.debug(PromotionShopActivity.this.tag, throwable.toString() + " " + statusCode);
                ToastUtil.showToast(PromotionShopActivity.this.context, "Network problem");
                PromotionShopActivity.this.emptyTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Back cannot dismiss this dialog. "Yes" opens the system location settings without reloading
     * anything. "No" goes back to the first zone.
     */
    private void showGpsDisabledDialog() {
        new AlertDialog.Builder(this).setMessage("Your GPS seems to be disabled, do you want to enable it?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PromotionShopActivity.this.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Routing through onClick both re-highlights the first zone button and reloads its
                // shops, so the nearby button does not stay marked.
                PromotionShopActivity.this.onClick(PromotionShopActivity.this.hkButton);
            }
        }).create().show();
    }

    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.promotion.PromotionShopActivity");
        super.onStart();
    }

    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.promotion.PromotionShopActivity");
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * These Google API client and location-listener callbacks only log or do nothing. The nearby
     * list depends on the LocationManager fix read in onClick.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.debug(this.tag, "onConnectionFailed");
    }

    public void onConnected(Bundle bundle) {
        Logger.debug(this.tag, "onConnected");
    }

    public void onConnectionSuspended(int i) {
    }

    public void onLocationChanged(Location location) {
    }
}
