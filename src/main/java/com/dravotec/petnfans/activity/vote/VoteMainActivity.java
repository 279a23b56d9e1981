/*
 * Shows one voting campaign. It reads the campaign id from the launching intent and asks the app
 * server for the campaign's details each time the activity resumes. The reply fills a staggered
 * grid whose header holds the banner, the join and rules buttons, the user's own pet rows and a
 * link to past results. The ViewAnimator moves from its loading child to the content child or to
 * one of two error children as the request ends. bindCampaignDetails stores themeColor before
 * buildVoteRows tints the share buttons with it. It also stores petList, which the grid's item
 * clicks index.
 */
package com.dravotec.petnfans.activity.vote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.etsy.android.grid.StaggeredGridView;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.CommunityMainActivity;
import com.dravotec.petnfans.activity.community.CommunityProfile;
import com.dravotec.petnfans.activity.petmanagement.PetManagementActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.session.UserPrefs;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.CircularImageView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteMainActivity extends BaseActivity {

    private LinearLayout userPetLayout;
    private StaggeredGridView gridView;
    private ViewAnimator viewAnimator;

    private VotePetListAdapter petAdapter;
    /**
     * Pets from the user_pet array, built into header rows by buildVoteRows.
     */
    private JSONArray userPets;
    /**
     * Pets shown in the grid body; item clicks read it at position - 1 because the header takes
     * position 0.
     */
    private JSONArray petList;

    private String campaignId;
    /**
     * Hex digits without a leading '#', taken from campaign_detail; every use prefixes '#' before
     * Color.parseColor, so "FF6600" becomes "#FF6600".
     */
    private String themeColor;

    /**
     * Replaced with a fresh list each time buildVoteRows runs, so it holds only the rows of the
     * latest response.
     */
    private ArrayList<VoteRowHolder> rowHolders = new ArrayList<>();
    private LinearLayout rowContainer;

    private LayoutInflater layoutInflater;
    private TextView joinButton;
    private TextView rulesButton;
    private ImageView bannerImage;
    /**
     * The "content" object of the last successful reply; bindCampaignDetails returns at once while
     * it is null.
     */
    private JSONObject content;
    private LinearLayout retryButton;
    /**
     * Starts false; set only when the reply carries can_vote, and left unchanged when that key is
     * absent or null.
     */
    private boolean voteFinished = false;
    private boolean canJoin;
    private LinearLayout joinLayout;
    private LinearLayout resultsLayout;

    public VoteMainActivity() {
        super(R.string.app_name);
        useLeftMenu = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // gridView is cleared after teardown so that server callbacks arriving later find it null
        // and return without touching views.
        unbindDrawables(findViewById(R.id.rootView));
        gridView = null;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.vote.VoteMainActivity");
        super.onResume();
        // Reloads the campaign every time the activity comes to the foreground, so details, pets
        // and join state follow changes made on other screens.
        loadCampaignDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.vote.VoteMainActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_main);

        if (getIntent().getStringExtra("CAMPAIGNID") == null) {
            finish();
        }
        campaignId = getIntent().getStringExtra("CAMPAIGNID");

        layoutInflater = ((Activity) context).getLayoutInflater();
        gridView = (StaggeredGridView) findViewById(R.id.grid_view);
        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);

        // The header is inflated without a parent and added to the grid as a header view, so it
        // scrolls with the pets and takes adapter position 0.
        View headerView = layoutInflater.inflate(
                R.layout.listview_header_vote, null, false);
        rowContainer = (LinearLayout) headerView
                .findViewById(R.id.linearlayout01);
        joinButton = (TextView) headerView.findViewById(R.id.textView3);
        rulesButton = (TextView) headerView.findViewById(R.id.textView4);
        bannerImage = (ImageView) headerView.findViewById(R.id.imageView1);
        joinLayout = (LinearLayout) headerView.findViewById(R.id.linearlayout02);
        userPetLayout = (LinearLayout) headerView.findViewById(R.id.linearlayout03);
        // Stays hidden until a reply contains a non-null user_pet array.
        userPetLayout.setVisibility(View.GONE);
        resultsLayout = (LinearLayout) headerView.findViewById(R.id.linearlayout1);
        resultsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VoteResultListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        gridView.addHeaderView(headerView);

        retryButton = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying sends the same details request again, but only when isNetworkAvailable()
                // returns true.
                if (!isNetworkAvailable())
                    return;
                loadCampaignDetails();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                Logger.debug(logTag, position + "");

                // position 0 is the header view
                if (position == 0) {
                    return;
                }

                // The header shifts every pet by one, so tapping grid position 3 opens the profile
                // of petList[2], passing the whole pet object as a JSON string.
                try {
                    Logger.debug(logTag, petList.getJSONObject(position - 1).getString("pet_id"));
                    Intent intent = new Intent(context, CommunityProfile.class);
                    intent.putExtra("json", petList.getJSONObject(position - 1).toString());
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.vote_search_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.base_menu_item_search:
                // SINGLE_TOP with CLEAR_TOP brings an existing CommunityMainActivity to the top
                // instead of stacking a new copy, and the action tells it to open its search view.
                Intent intent = new Intent(this, CommunityMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("NOTIFICATION_ACTION_SEARCH_VIEW");
                startActivity(intent);
                return true;
            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates one header row per pet in array and appends it to rowContainer, binding name,
     * order, fan count, avatar, a tinted share button and a row click that opens the pet's
     * profile.
     */
    private void buildVoteRows(JSONArray array) {
        rowHolders = new ArrayList<VoteRowHolder>();
        unbindDrawables(rowContainer);
        // One options object serves every avatar; RGB_565 uses two bytes per pixel, and photo_pet
        // replaces empty or failing image URIs.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_bg)
                .showImageForEmptyUri(R.drawable.photo_pet)
                .showImageOnFail(R.drawable.photo_pet).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        for (int i = 0; i < array.length(); i++) {
            View singleRow = layoutInflater.inflate(
                    R.layout.listview_header_vote_row, null, false);
            VoteRowHolder holder = new VoteRowHolder();
            holder.nameView = (TextView) singleRow.findViewById(R.id.textView3);
            holder.orderView = (TextView) singleRow.findViewById(R.id.textView1);
            holder.fansCountView = (TextView) singleRow
                    .findViewById(R.id.textView4);
            holder.avatarImage = (CircularImageView) singleRow
                    .findViewById(R.id.circularImageView);
            holder.shareButton = (ImageButton) singleRow
                    .findViewById(R.id.imageButton1);

            holder.rowLayout = (LinearLayout) singleRow.findViewById(R.id.linearlayout01);

            try {
                // Declared final per iteration so each row's share and click listeners keep their
                // own pet object.
                final JSONObject pet = array.getJSONObject(i);
                holder.nameView.setText(StringUtils.decode(pet.getString("name")));
                holder.orderView.setText(pet.getString("order"));
                holder.fansCountView.setText(pet.getString("fans_count"));
                imageLoader.displayImage(pet.getString("image"),
                        holder.avatarImage, displayOptions);


                // SRC_ATOP paints the theme colour over the icon's opaque pixels; themeColor must
                // already be set, which bindCampaignDetails does before it calls this method.
                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_vote_button_share);
                drawable.setColorFilter(Color.parseColor("#" + themeColor), PorterDuff.Mode.SRC_ATOP);
                holder.shareButton.setImageDrawable(drawable);
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Logger.debug(logTag, "shareButton " + pet.getString("pet_id"));
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // The Chinese share text is chosen only when the app language
                            // is exactly "zh"; every other value takes share_word_en.
                            if (UserPreferences.getLanguage(context).equals("zh")) {
                                sendIntent.putExtra(Intent.EXTRA_TEXT, StringUtils.decode(pet.getString("share_word_zh")));
                            } else {
                                sendIntent.putExtra(Intent.EXTRA_TEXT, StringUtils.decode(pet.getString("share_word_en")));
                            }
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Logger.debug(logTag, pet.getString("pet_id"));
                            Intent intent = new Intent(context, CommunityProfile.class);
                            intent.putExtra("json", pet.toString());
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
            rowHolders.add(holder);
            rowContainer.addView(singleRow);
        }
    }

    /**
     * Posts a get_campaign_details request for campaignId and shows the loading child unless it is
     * already on screen; the reply is handled asynchronously by the listener below.
     */
    public void loadCampaignDetails() {
        if (viewAnimator.getDisplayedChild() != 1) {
            viewAnimator.setDisplayedChild(1);
        }

        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "get_campaign_details");
        params.put("app_id", "2");
        params.put("campaign_id", campaignId);

        // onFailure shows child 3, onError shows child 2, and onResult stores the reply's content
        // and binds it, which ends on child 0.
        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] response, Throwable throwable) {
                try {
                    // Every callback checks context and gridView first, so a reply arriving after
                    // onDestroy changes nothing.
                    if (context == null || gridView == null) {
                        return;
                    }
                    viewAnimator.setDisplayedChild(3);
                    Logger.debug(logTag, throwable.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                try {
                    if (context == null || gridView == null) {
                        return;
                    }
                    viewAnimator.setDisplayedChild(2);
                    Logger.debug(logTag, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(JSONObject result) {
                try {
                    Logger.debug(logTag, result.toString());
                    if (context == null || gridView == null) {
                        return;
                    }
                    try {
                        // A reply without a "content" object throws here, leaving the view on
                        // whatever child it showed before.
                        content = result.getJSONObject("content");
                        bindCampaignDetails();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).post(params);
    }

    /**
     * Applies the stored reply in a fixed order: campaign colours, flags and listeners first, then
     * the user's pet rows that depend on themeColor, then the grid adapter, and finally the
     * content child.
     */
    private void bindCampaignDetails() {
        if (context == null || gridView == null || content == null) {
            return;
        }
        try {

            if (!content.isNull("campaign_detail")) {
                final JSONObject campaignDetail = content.getJSONObject("campaign_detail");
                this.setTitle(campaignDetail.getString("top_title"));

                imageLoader.displayImage(campaignDetail.getString("banner_image"), bannerImage, displayOptions);
                // Each colour key is expected as bare hex digits; the '#' is added here before
                // parsing.
                joinButton.setBackgroundColor(Color.parseColor("#" + campaignDetail.getString("join_button_color")));
                rulesButton.setBackgroundColor(Color.parseColor("#" + campaignDetail.getString("rules_button_color")));
                findViewById(R.id.rootView).setBackgroundColor(Color.parseColor("#" + campaignDetail.getString("bg_color")));
                // Stored for buildVoteRows, which runs later in this same method when user_pet is
                // present.
                themeColor = campaignDetail.getString("theme_color");
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + campaignDetail.getString("theme_color"))));
                joinLayout.setBackgroundColor(Color.parseColor("#" + campaignDetail.getString("theme_color")));
                Logger.debug(logTag, campaignDetail.toString());

                if (!campaignDetail.isNull("can_vote")) {
                    if (campaignDetail.getString("can_vote").equals("1")) {
                        voteFinished = false;
                    } else {
                        voteFinished = true;
                    }
                }

                // can_join "0" makes the join button only show a toast and leaves joinLayout with
                // no click action; any other value lets both start joining.
                if (campaignDetail.getString("can_join").equals("0")) {
                    canJoin = false;
                    joinButton.setOnClickListener(cannotJoinClickListener);
                    joinLayout.setOnClickListener(null);

                } else {
                    canJoin = true;
                    joinButton.setOnClickListener(joinClickListener);
                    joinLayout.setOnClickListener(joinClickListener);
                }

                // Past results are hidden only for show_old "0"; any other value shows them.
                if (campaignDetail.getString("show_old").equals("0")) {
                    resultsLayout.setVisibility(View.GONE);
                } else {
                    resultsLayout.setVisibility(View.VISIBLE);
                }

                rulesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // campaignId is read when the button is tapped, and a null id makes the
                        // tap do nothing.
                        if (campaignId == null) {
                            return;
                        }
                        Intent intent = new Intent(context, VoteRoleActivity.class);
                        intent.putExtra("CAMPAIGNID", campaignId);
                        startActivity(intent);
                    }
                });
            }


            if (!content.isNull("user_pet")) {
                userPetLayout.setVisibility(View.VISIBLE);
                userPets = content.getJSONArray("user_pet");
                buildVoteRows(userPets);
            } else {
                userPetLayout.setVisibility(View.GONE);
            }
            if (!content.isNull("pet_list")) {

                petList = content.getJSONArray("pet_list");

                // The adapter is created once and handed this activity; later replies swap its
                // data with setPets and notifyDataSetChanged, keeping the grid's existing adapter.
                if (petAdapter == null) {
                    petAdapter = new VotePetListAdapter(context, petList, this);
                    gridView.setAdapter(petAdapter);
                } else {
                    petAdapter.setPets(petList);
                    petAdapter.notifyDataSetChanged();
                }
            }
            else {
                // A missing pet_list replaces the adapter with one over an empty array, so pets
                // from an earlier reply disappear.
                petList = new JSONArray();
                petAdapter = new VotePetListAdapter(context, petList, this);
                gridView.setAdapter(petAdapter);
            }

            // Reached only when no JSONException was thrown; a failing key leaves the loading
            // child on screen.
            viewAnimator.setDisplayedChild(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the same child that loadCampaignDetails shows while a request is running.
     */
    public void showLoading() {
        viewAnimator.setDisplayedChild(1);
    }


    /**
     * Joining needs the user's stored pet list to parse as a JSON array; the parsed array itself
     * is discarded. If parsing fails, a dialog offers to open PetManagementActivity; otherwise
     * VoteUserPetList opens for this campaign.
     */
    View.OnClickListener joinClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (campaignId == null) {
                return;
            }

            String petListString = UserPrefs.getString(context, "com.dravotec.petnfans.PROPERTY_APP_USERPETLIST");
            try {
                JSONArray userPetList = new JSONArray(petListString);
            } catch (JSONException e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.common_warning);
                builder.setMessage(R.string.warning_no_pet);
                builder.setNeutralButton(
                        R.string.common_determine,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Intent intent = new Intent(context, PetManagementActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            }
                        }
                );
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.show();
                return;
            }

            Intent intent = new Intent(context, VoteUserPetList.class);
            intent.putExtra("CAMPAIGNID", campaignId);
            startActivity(intent);
        }
    };

    /**
     * Set on the join button when can_join is "0"; it only shows a toast.
     */
    View.OnClickListener cannotJoinClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (campaignId == null) {
                return;
            }
            ToastUtil.showToast(context, R.string.vote_can_not_join_campaign);
        }
    };

    /**
     * Keeps the views of one header row found in buildVoteRows, so the row's data and listeners
     * can be bound without looking them up again.
     */
    static class VoteRowHolder {
        TextView nameView;
        TextView orderView;
        TextView fansCountView;
        CircularImageView avatarImage;
        ImageButton shareButton;
        LinearLayout rowLayout;
    }

    /**
     * Shows a toast only when the last reply carried a can_vote value other than "1"; before any
     * reply, or when can_vote is absent, nothing is shown.
     */
    public void warnIfVoteFinished() {
        Logger.debug(logTag, "checkIsFinishVote");
        if (voteFinished) {
            Logger.debug(logTag, "popup warning");
            ToastUtil.showToast(context, this.getResources().getString(R.string.warning_vote_finish));
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.vote.VoteMainActivity");
        super.onStart();
    }
}
