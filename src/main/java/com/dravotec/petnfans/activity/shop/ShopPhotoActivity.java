/*
 * Shows a pet shop's photos in a staggered grid and hands a tapped photo's position to
 * PhotoImageViewPagerActivity. onCreate reads petshop_id, wires the retry button and item clicks,
 * then calls loadPhotos. loadPhotos posts get_petshop_photo and moves the ViewAnimator between
 * content (0), pending (1), error (2) and failure (3). The response is kept in photoData, and its
 * content array feeds both the grid adapter and the pager intent, so click positions index the
 * same array the grid shows.
 */
package com.dravotec.petnfans.activity.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.etsy.android.grid.StaggeredGridView;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.community.GridImageAdapter;
import com.dravotec.petnfans.activity.community.PhotoImageViewPagerActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopPhotoActivity extends BaseActivity {

    private StaggeredGridView gridView;

    private ViewAnimator viewAnimator;

    private String petshopId;

    /**
     * Set only in onResult; before that the grid has no adapter and so no items to click.
     */
    private JSONObject photoData;

    private LinearLayout retryButton;

    public ShopPhotoActivity() {
        super(R.string.shop_photo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the layout root to BaseActivity's unbindDrawables after the base teardown has
        // run.
        unbindDrawables(findViewById(R.id.rootView));
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.shop.ShopPhotoActivity");
        super.onResume();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Records the create time for Firebase Performance's app start trace before the base
        // onCreate.
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.shop.ShopPhotoActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_photo);
        this.petshopId = getIntent().getStringExtra("petshop_id");
        if (this.petshopId == null) {
            finish();
        }
        this.viewAnimator = (ViewAnimator)this.findViewById(R.id.viewAnimator1);
        this.retryButton = (LinearLayout)this.findViewById(R.id.viewanimator_retry_button);
        this.retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a network the tap does nothing, and the error or failure child stays
                // visible.
                if (!isNetworkAvailable()) {
                    return;
                }
                loadPhotos();
            }
        });
        this.gridView = (StaggeredGridView)this.findViewById(R.id.grid_view);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent(context, PhotoImageViewPagerActivity.class);
                    // The pager gets the whole content array as a JSON string plus SELECTINDEX,
                    // the grid position; tapping the third photo sends the full array with index
                    // 2.
                    intent.putExtra("json", photoData.getJSONArray("content").toString());
                    intent.putExtra("SELECTINDEX", position);
                    context.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
        loadPhotos();
    }

    private void loadPhotos() {
        // Show the pending child until a callback below replaces it.
        this.viewAnimator.setDisplayedChild(1);
        RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "get_petshop_photo");
        params.put("petshop_id", this.petshopId);
        new AppServerClient(this.context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Each callback guards its view change with a broad catch, so any exception there
                // only prints a stack trace.
                try {
                    ShopPhotoActivity.this.viewAnimator.setDisplayedChild(3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                try {
                    ShopPhotoActivity.this.viewAnimator.setDisplayedChild(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(JSONObject result) {
                try {
                    ShopPhotoActivity.this.viewAnimator.setDisplayedChild(0);
                    ShopPhotoActivity.this.photoData = result;
                    // A response without a content array leaves the content child showing with the
                    // previous adapter, or none, while photoData is already replaced, so a later
                    // click throws and is caught.
                    ShopPhotoActivity.this.gridView.setAdapter(new GridImageAdapter(context, ShopPhotoActivity.this.photoData.getJSONArray("content")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).post(params);
    }

    @Override
    protected void onStart() {
        // Records the start time for the app start trace before the base onStart.
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.shop.ShopPhotoActivity");
        super.onStart();
    }
}
