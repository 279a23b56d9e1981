/*
 * Shows the pets that have joined one voting campaign. The campaign id comes from the launching
 * intent, and each resume posts a get_campaign_join request whose "content" array fills a
 * staggered grid through a new VotePetListAdapter. A ViewAnimator shows loading, content or error
 * children as the request ends.
 */
package com.dravotec.petnfans.activity.vote;

import android.os.Bundle;
import android.widget.ViewAnimator;

import com.etsy.android.grid.StaggeredGridView;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.Logger;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VotePetListActivity extends BaseActivity {

    private StaggeredGridView gridView;
    private ViewAnimator viewAnimator;

    private VotePetListAdapter petAdapter;
    /**
     * Holds the latest reply's "content" array, replaced on every successful load.
     */
    private JSONArray petList;

    private String campaignId;

    public VotePetListActivity() {
        super(R.string.app_name);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.vote.VotePetListActivity");
        super.onResume();
        loadCampaignPets();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.vote.VotePetListActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_pet_list);
        campaignId = getIntent().getStringExtra("CAMPAIGNID");

        // Without a campaign id the activity finishes and returns before looking up views, so no
        // request is made for it.
        if (campaignId == null) {
            finish();
            return;
        }

        gridView = (StaggeredGridView) findViewById(R.id.grid_view);
        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);

    }

    /**
     * Shows the loading child and posts the join-list request; onFailure shows child 3, onError
     * child 2, and a parsed reply child 0.
     */
    private void loadCampaignPets() {
        viewAnimator.setDisplayedChild(1);

        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "get_campaign_join");
        params.put("app_id", "2");
        params.put("campaign_id", campaignId);

        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // These guards keep a late reply from touching views once the context or the grid
                // is gone.
                if (context == null || gridView == null) {
                    return;
                }
                viewAnimator.setDisplayedChild(3);
                Logger.debug(logTag, error.toString());
            }

            @Override
            public void onError(int statusCode, String message) {
                if (context == null || gridView == null) {
                    return;
                }
                viewAnimator.setDisplayedChild(2);
                Logger.debug(logTag, message);
            }

            @Override
            public void onResult(JSONObject result) {
                Logger.debug(logTag, result.toString());
                if (context == null || gridView == null) {
                    return;
                }
                try {
                    petList = result.getJSONArray("content");
                    Logger.debug(logTag, petList.toString());
                    // A new adapter is built for every reply, so each resume replaces the grid's
                    // data outright; if "content" is not an array, the no-record child is shown.
                    petAdapter = new VotePetListAdapter(context, petList);
                    gridView.setAdapter(petAdapter);

                    viewAnimator.setDisplayedChild(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewAnimator.setDisplayedChild(2);
                }
            }

        }).post(params);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.vote.VotePetListActivity");
        super.onStart();
    }
}
