/*
 * Fetches the campaign list from the app server and shows it, then opens the chosen campaign in
 * VoteMainActivity. Each onResume calls loadCampaignList, which sets the ViewAnimator to child 1
 * and posts a get_campaign_list request. The response callback then switches the animator to child
 * 0 with a fresh adapter on success, to child 2 on a server error, or to child 3 on a transport
 * failure. Row clicks read campaign_id from the campaigns array at the clicked position, so that
 * array and the adapter must come from the same response.
 */
package com.dravotec.petnfans.activity.vote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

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

public class VoteResultListActivity extends BaseActivity {
    private ListView listView;
    private ViewAnimator animator;
    private LinearLayout retryButton;
    /**
     * Replaced by each successful load and passed to the adapter, so list positions index directly
     * into it.
     */
    private JSONArray campaigns;
    private VoteResultAdapter adapter;

    public VoteResultListActivity() {
        super(R.string.vote_title_result_activiy);
        this.showHomeAsUp = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unbindDrawables(this.findViewById(R.id.rootView));
        // The response callbacks return early when listView is null, so a reply arriving after
        // destruction touches no views.
        this.listView = null;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.vote.VoteResultListActivity");
        super.onResume();
        // Reloads on every resume, so the list is refreshed when the user returns from a campaign
        // screen.
        this.loadCampaignList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.vote.VoteResultListActivity");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_vote_result);
        this.listView = (ListView) this.findViewById(R.id.listView1);
        this.animator = (ViewAnimator) this.findViewById(R.id.viewAnimator1);
        this.retryButton = (LinearLayout) this.findViewById(R.id.viewanimator_retry_button);
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline the tap does nothing and the animator stays on its current child.
                if (!VoteResultListActivity.this.isNetworkAvailable())
                    return;
                VoteResultListActivity.this.loadCampaignList();
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(VoteResultListActivity.this.context, VoteMainActivity.class);
                // CLEAR_TOP makes an instance of VoteMainActivity that is already in the task come
                // to the front, and the activities above it are removed, rather than stacking a
                // second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    // If the object has no campaign_id, the JSONException is only printed and the
                    // activity still starts without a CAMPAIGNID extra.
                    intent.putExtra("CAMPAIGNID", VoteResultListActivity.this.campaigns.getJSONObject(position).getString("campaign_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                VoteResultListActivity.this.startActivity(intent);
                VoteResultListActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    private void loadCampaignList() {
        // Shown before the request. Each callback below replaces it, except when parsing fails.
        this.animator.setDisplayedChild(1);
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "get_campaign_list");
        params.put("app_id", "2");
        AppServerClient client = new AppServerClient(this.context, new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    Logger.debug(VoteResultListActivity.this.tag, response.toString());
                    // Drops responses that arrive after onDestroy.
                    if (VoteResultListActivity.this.context == null || VoteResultListActivity.this.listView == null)
                        return;

                    try {
                        // If "content" is missing or is not an array, the inner catch prints the
                        // error and the animator stays on child 1.
                        VoteResultListActivity.this.campaigns = response.getJSONArray("content");
                        Logger.debug(VoteResultListActivity.this.tag, VoteResultListActivity.this.campaigns.toString());
                        VoteResultListActivity.this.adapter = new VoteResultAdapter(VoteResultListActivity.this.context, VoteResultListActivity.this.campaigns);
                        VoteResultListActivity.this.listView.setAdapter(VoteResultListActivity.this.adapter);
                        VoteResultListActivity.this.animator.setDisplayedChild(0);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                try {
                    if (VoteResultListActivity.this.context == null || VoteResultListActivity.this.listView == null)
                        return;

                    // Child 2 is used for errors reported by the server, and child 3 for transport
                    // failures.
                    VoteResultListActivity.this.animator.setDisplayedChild(2);
                    Logger.debug(VoteResultListActivity.this.tag, errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                try {
                    if (VoteResultListActivity.this.context == null || VoteResultListActivity.this.listView == null)
                        return;

                    VoteResultListActivity.this.animator.setDisplayedChild(3);
                    Logger.debug(VoteResultListActivity.this.tag, error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        client.post(params);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.vote.VoteResultListActivity");
        super.onStart();
    }
}
