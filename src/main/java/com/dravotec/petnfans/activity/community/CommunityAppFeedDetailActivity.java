package com.dravotec.petnfans.activity.community;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.adapter.CommunityStatusAdapter;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityAppFeedDetailActivity extends BaseActivity {

    private String activityId;
    private ListView listView;
    private ViewAnimator viewAnimator;

    public CommunityAppFeedDetailActivity() {
        super(R.string.activity_community_app_feed_detail_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_app_feed_detail);

        activityId = getIntent().getStringExtra("activity_id");
        if (activityId == null) {
            finish();
            return;
        }

        listView = (ListView) findViewById(R.id.listView);
        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);
        LinearLayout retryButton = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFeed();
            }
        });
        loadFeed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.rootView));
    }

    private void loadFeed() {
        viewAnimator.setDisplayedChild(1);
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(context));
        params.put("mode", "get_single_apps_feed");
        params.put("app_id", "2");
        params.put("activity_id", activityId);
        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onResult(JSONObject obj) {
                if (destroyed) {
                    return;
                }
                try {
                    listView.setAdapter(new CommunityStatusAdapter(context, obj.getJSONArray("content"),
                            "ACTION_SINGLEFEED"));
                    viewAnimator.setDisplayedChild(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewAnimator.setDisplayedChild(2);
                }
            }

            @Override
            public void onError(int code, String errorMsg) {
                if (!destroyed) {
                    viewAnimator.setDisplayedChild(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!destroyed) {
                    viewAnimator.setDisplayedChild(3);
                }
            }
        }).post(params);
    }
}
