/*
 * Shows the rules of one campaign, given by the CAMPAIGNID extra, and lets the user enter the pet
 * from the pet_id extra into it. onCreate wires the views and calls loadCampaignRules, which posts
 * get_campaign_rules. On success it renders the HTML rules and tints the title, background, action
 * bar, join button and agree icon from hex colours in the response. The agree toggle flips the
 * agreed flag. The join button needs agreed to be true and a dialog confirmation before
 * joinCampaign posts set_join_campaign, and after a successful join the screen closes. The toggle
 * tints its icon with themeColor, which only a successful rules load sets.
 */
package com.dravotec.petnfans.activity.vote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteRoleActivity extends BaseActivity {
    private String campaignId;
    private String petId;
    private LinearLayout joinButton;
    private LinearLayout agreeToggle;
    private LinearLayout retryButton;
    private ViewAnimator animator;
    private TextView rulesText;
    private TextView themeTitleText;
    private ImageView agreeIcon;
    /**
     * A hex colour without the leading '#', taken from the rules response's theme_color. The
     * toggle uses it again to tint each icon it swaps in.
     */
    private String themeColor;
    /**
     * Only the agree toggle changes this flag. The join button checks it before showing the
     * confirmation dialog.
     */
    private boolean agreed = false;


    public VoteRoleActivity() {
        super(R.string.vote_title_about_campaign);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unbindDrawables(this.findViewById(R.id.rootView));
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.vote.VoteRoleActivity");
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.vote.VoteRoleActivity");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_vote_role);
        this.rulesText = (TextView) this.findViewById(R.id.textView2);
        this.joinButton = (LinearLayout) this.findViewById(R.id.linearlayout1);
        this.themeTitleText = (TextView) this.findViewById(R.id.textView4);
        this.animator = (ViewAnimator) this.findViewById(R.id.viewAnimator1);
        this.agreeToggle = (LinearLayout) this.findViewById(R.id.linearlayout2);
        this.agreeIcon = (ImageView) this.findViewById(R.id.imageView1);
        this.retryButton = (LinearLayout) this.findViewById(R.id.viewanimator_retry_button);
        this.campaignId = this.getIntent().getStringExtra("CAMPAIGNID");
        if (this.campaignId == null) {
            // finish() only asks for the activity to close, so the rest of onCreate still runs.
            this.finish();
        }
        this.petId = this.getIntent().getStringExtra("pet_id");
        // Without a pet_id the screen only displays the rules: the toggle and the join button are
        // hidden, so joinCampaign cannot be reached.
        if (this.petId == null) {
            this.agreeToggle.setVisibility(View.GONE);
            this.joinButton.setVisibility(View.GONE);
        } else {
            this.agreeToggle.setVisibility(View.VISIBLE);
            this.joinButton.setVisibility(View.VISIBLE);
        }
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline the retry tap does nothing.
                if (!VoteRoleActivity.this.isNetworkAvailable())
                    return;
                VoteRoleActivity.this.loadCampaignRules();
            }
        });
        this.agreeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Drawable image;
                // Turning agreement off shows ic_agree01 and turning it on shows ic_agree02. With
                // SRC_ATOP the theme colour is drawn only over the icon's opaque pixels, so the
                // icon keeps its shape.
                if (VoteRoleActivity.this.agreed == true) {
                    VoteRoleActivity.this.agreed = false;
                    image = VoteRoleActivity.this.context.getResources().getDrawable(R.drawable.ic_agree01);
                    image.setColorFilter(Color.parseColor("#" + VoteRoleActivity.this.themeColor), PorterDuff.Mode.SRC_ATOP);
                    VoteRoleActivity.this.agreeIcon.setImageDrawable(image);
                } else {
                    VoteRoleActivity.this.agreed = true;
                    image = VoteRoleActivity.this.context.getResources().getDrawable(R.drawable.ic_agree02);
                    image.setColorFilter(Color.parseColor("#" + VoteRoleActivity.this.themeColor), PorterDuff.Mode.SRC_ATOP);
                    VoteRoleActivity.this.agreeIcon.setImageDrawable(image);
                }
            }
        });
        this.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user has not agreed, only a toast appears and no request is sent.
                if (VoteRoleActivity.this.agreed) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            VoteRoleActivity.this.context);
                    builder.setTitle(R.string.common_warning);
                    builder.setMessage(R.string.warning_vote_is_join_campaign);
                    // A null listener means Cancel just closes the dialog.
                    builder.setNegativeButton(R.string.common_cancel, null);
                    builder.setPositiveButton(R.string.common_determine,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button of the confirmation dialog sends
                                    // the join request.
                                    VoteRoleActivity.this.joinCampaign();
                                }
                            });
                    builder.show();
                } else {
                    ToastUtil.showToast(VoteRoleActivity.this.context, VoteRoleActivity.this.getResources().getString(R.string.warning_vote_please_agree));
                }
            }
        });
        this.loadCampaignRules();
    }

    private void loadCampaignRules() {
        // Shown before the rules request. The callbacks move the animator to child 0, 2 or 3.
        this.animator.setDisplayedChild(1);
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "get_campaign_rules");
        params.put("app_id", "2");
        params.put("campaign_id", this.campaignId);
        AppServerClient client = new AppServerClient(this.context, new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    Logger.debug(VoteRoleActivity.this.tag, response.toString());
                    // Unlike the list screen, only context is checked here, so the views are
                    // assumed to still exist.
                    if (VoteRoleActivity.this.context == null)
                        return;

                    try {
                        // A missing key throws a JSONException, which the inner catch prints; the
                        // code then still reaches setDisplayedChild(0) with the theme only partly
                        // applied. A colour string that Color.parseColor cannot read throws
                        // IllegalArgumentException instead; the outer catch handles it and the
                        // animator stays on child 1.
                        JSONObject content = response.getJSONObject("content");
                        String rules = content.getString("campaign_rules");
                        // Html.fromHtml turns the markup into styled text, and
                        // ScrollingMovementMethod lets the TextView scroll its own content without
                        // a ScrollView.
                        VoteRoleActivity.this.rulesText.setText(Html.fromHtml(rules));
                        VoteRoleActivity.this.rulesText
                                .setMovementMethod(new ScrollingMovementMethod());
                        // Each server colour gets a '#' prefix before parsing, so a theme_color of
                        // "3366CC" becomes "#3366CC".
                        VoteRoleActivity.this.themeTitleText.setTextColor(Color.parseColor("#" + content.getString("theme_color")));
                        (VoteRoleActivity.this.findViewById(R.id.rootView)).setBackgroundColor(Color.parseColor("#" + content.getString("bg_color")));
                        VoteRoleActivity.this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + content.getString("theme_color"))));
                        // The select-box shape gets a 2dp stroke in the theme colour, converted to
                        // whole pixels, and becomes the join button's background below.
                        GradientDrawable shape = (GradientDrawable) VoteRoleActivity.this.getResources().getDrawable(R.drawable.star_search_select_box);
                        shape.setStroke((int) DensityUtil.dpToPx(VoteRoleActivity.this.context, 2), Color.parseColor("#" + content.getString("theme_color")));
                        // Stored only after the parse calls above succeed, so the toggle reuses a
                        // colour already known to parse.
                        VoteRoleActivity.this.themeColor = content.getString("theme_color");
                        Drawable image = VoteRoleActivity.this.context.getResources().getDrawable(R.drawable.ic_agree01);
                        image.setColorFilter(Color.parseColor("#" + VoteRoleActivity.this.themeColor), PorterDuff.Mode.SRC_ATOP);
                        VoteRoleActivity.this.agreeIcon.setImageDrawable(image);
                        VoteRoleActivity.this.joinButton.setBackground(shape);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Also reached after a JSONException from the inner block, which makes the
                    // content view visible even if the rules or colours were not applied.
                    VoteRoleActivity.this.animator.setDisplayedChild(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                try {
                    if (VoteRoleActivity.this.context == null)
                        return;

                    // Child 2 is used for server-reported errors, and child 3 for transport
                    // failures.
                    VoteRoleActivity.this.animator.setDisplayedChild(2);
                    Logger.debug(VoteRoleActivity.this.tag, errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                try {
                    if (VoteRoleActivity.this.context == null)
                        return;

                    VoteRoleActivity.this.animator.setDisplayedChild(3);
                    Logger.debug(VoteRoleActivity.this.tag, error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        client.post(params);
    }

    private void joinCampaign() {
        // The dialog cannot be cancelled, so it stays until a callback dismisses it. If the
        // activity is already finishing or destroyed, the callback returns before dismissing it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "set_join_campaign");
        params.put("app_id", "2");
        params.put("campaign_id", this.campaignId);
        params.put("pet_id", this.petId);
        // The join request sends the user token and pet_id, which the rules request does not.
        params.put("user_token", UserPreferences.getUserToken(this));

        // ApiCallback reports only success or failure, with no response body, unlike the listener
        // used for loading the rules.
        AppServerClient client = new AppServerClient(this, new ActivityCallbacks.ApiCallback() {
            @Override
            public void onSuccess() {
                // destroyed and context come from BaseActivity. This guard skips all UI work once
                // the activity is finishing or gone.
                if (isFinishing() || destroyed || context == null) {
                    return;
                }
                VoteRoleActivity.this.progressDialog.dismiss();
                ToastUtil.showToast(VoteRoleActivity.this.context, VoteRoleActivity.this.getResources().getString(R.string.warning_vote_join_campaign_success));
                // On success the screen closes, so the user goes back to the previous activity.
                VoteRoleActivity.this.finish();
            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                if (isFinishing() || destroyed || context == null) {
                    return;
                }
                VoteRoleActivity.this.progressDialog.dismiss();
                // Server errors show the generic warning string. Transport failures below use
                // ToastUtil.showError instead.
                ToastUtil.showToast(VoteRoleActivity.this.context, R.string.warning_error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                if (isFinishing() || destroyed || context == null) {
                    return;
                }
                VoteRoleActivity.this.progressDialog.dismiss();
                ToastUtil.showError(VoteRoleActivity.this.context);
            }

        });
        client.post(params);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.vote.VoteRoleActivity");
        super.onStart();
    }
}
