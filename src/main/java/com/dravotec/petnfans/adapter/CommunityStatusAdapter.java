/*
 * Binds a JSON feed of pet posts to list rows and handles the actions on each row: like, comment,
 * follow, share, delete, and opening profiles and photos. getView reads each row from feedArray by
 * position and fills a recycled ViewHolder. It then lays out up to five photos or a looping frame
 * animation and wires click listeners. The listeners edit the same JSON objects in place and then
 * post to the server, so the screen changes without waiting for a reply. The comment dialog keeps
 * its views in adapter fields shared with loadSingleFeed and its callbacks, and a request id drops
 * stale replies.
 */
package com.dravotec.petnfans.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.CommunityMainActivity;
import com.dravotec.petnfans.activity.community.CommunityCreatePostActivity;
import com.dravotec.petnfans.activity.community.CommunityProfile;
import com.dravotec.petnfans.activity.community.CommunityProfileBaseListView;
import com.dravotec.petnfans.activity.community.CommunityUserProfile;
import com.dravotec.petnfans.activity.community.PhotoImageViewPagerActivity;
import com.dravotec.petnfans.hooks.NoopHooks;
import com.dravotec.petnfans.util.AppSessionUtil;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.JsonArrayUtils;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.NetworkUtil;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.ShareHelper;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.CircularImageView;
import com.dravotec.petnfans.widgets.ExpandableTextView;
import com.dravotec.petnfans.widgets.FlipImageView;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context passed to every constructor must be an Activity, because getView, showCommentDialog,
 * openPhotoViewer and loadAnimatedFrames cast it to one.
 */
public class CommunityStatusAdapter extends BaseAdapter {
    /**
     * Highest position that has played the zoom-in animation. It starts at -1 so row 0 animates,
     * and a row animates only when binding reaches a larger position than any before, so scrolling
     * back up does not replay it.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Backing data for the list. Each entry is a post object with is_like, is_fans, fans_count,
     * is_join_campaign and photo at the top level and the post details under activity_data.
     * Listeners change these objects directly. Deleting a row and appendFeeds replace the array
     * reference.
     */
    JSONArray feedArray;
    CommentAdapter commentAdapter;
    /**
     * Comments from the last single-feed reply for the open dialog, or null when the post has
     * none. Long-click deletion reads a comment from it by index and rebuilds it after a removal.
     */
    JSONArray commentArray;
    /**
     * Fields from here down to likeListButtonLayout hold views of the comment dialog now open.
     * Only one dialog's views are tracked: opening another overwrites them, and dismissing sets
     * the list, empty text, input and send button back to null.
     */
    private PullToRefreshListView commentListView;
    private TextView emptyTextView;
    /**
     * Id of the latest single-feed request. Replies that carry a different id are ignored, so an
     * older reply cannot overwrite a newer load.
     */
    private String requestId;
    private EditText commentInput;
    private ImageButton sendButton;
    private TextView likeListTextView;
    private FlipImageView cuteFlipImage;
    /**
     * HTML of the like list from the last server reply. Toggling the like inside the dialog edits
     * it locally by adding or removing the localized "you" string.
     */
    private String likeListHtml = "";
    private LinearLayout likeListLayout;
    private ImageView likeListArrow;
    private ViewAnimator viewAnimator;
    private LinearLayout retryButton;
    private LinearLayout likeListButtonLayout;

    /**
     * Photo JSON key used by layoutPhotos. It is reassigned on each layout call, to full_url or
     * thumb_url, from the platform check and the Wi-Fi state.
     */
    String imageUrlKey = "full_url";
    String thumbImageUrlKey = "thumb_url";
    String fullImageUrlKey = "full_url";
    Context context;
    /**
     * Time of the last tap seen by canTriggerAction. Rejected taps update it as well.
     */
    Date lastClickTime;
    /**
     * When true, openPetProfile shakes the tapped view instead of opening a profile.
     */
    boolean clickDisabled = false;
    android.support.v4.app.FragmentManager fragmentManager;
    PullToRefreshListView feedListView;
    /**
     * Screen mode. "ACTION_SINGLEFEED" hides the options button and refreshes the community feed
     * after a follow. "ACTION_PETPROFILE" hides the follow star and turns profile taps into a
     * shake. It defaults to the empty string so the equals checks have a value when the mode is
     * not set.
     */
    String actionType = "";
    /**
     * Shared Universal Image Loader singleton, used for the pet icons, the grid photos and the
     * frame bitmaps.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Maps a position, as a string, to the holder bound for an animated-frame post at that
     * position, so loadAnimatedFrames can reach the row's views. A later bind of the same position
     * replaces the entry.
     */
    private HashMap<String, ItemHolder> viewHolderCache = new HashMap<>();
    /**
     * Last four positions passed to getView, oldest first.
     */
    private ArrayList<Integer> recentPositions = new ArrayList<>();

    // default constructor
    public CommunityStatusAdapter(Context context, JSONArray objects) {
        // Plain constructor. actionType stays empty, so the options button and the follow star are
        // both shown.
        this.context = context;
        this.feedArray = objects;
        // Image options: image_loading_bg while loading and on failure, photo_pet for an empty
        // URI, caching in memory and on disk, rotation from EXIF, and RGB_565 decoding, which uses
        // two bytes per pixel instead of four for ARGB_8888.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_bg)
                .showImageForEmptyUri(R.drawable.photo_pet)
                .showImageOnFail(R.drawable.image_loading_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Variant that also stores the fragment manager and the feed's pull-to-refresh list.
     * actionType stays empty.
     */
    public CommunityStatusAdapter(Context context, JSONArray objects, android.support.v4.app.FragmentManager fragmentManager, PullToRefreshListView feedListView) {
        this.context = context;
        this.feedArray = objects;
        this.fragmentManager = fragmentManager;
        this.feedListView = feedListView;
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_bg)
                .showImageForEmptyUri(R.drawable.photo_pet)
                .showImageOnFail(R.drawable.image_loading_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    // overload constructor
    public CommunityStatusAdapter(Context context, JSONArray objects, String actionType) {
        this.context = context;
        this.feedArray = objects;
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_bg)
                .showImageForEmptyUri(R.drawable.photo_pet)
                .showImageOnFail(R.drawable.image_loading_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The third constructor is the only one that sets a screen mode.
        this.actionType = actionType;
    }

    public int getCount() {
        // The count is the live length of feedArray, so appends and deletions show up after
        // notifyDataSetChanged.
        return feedArray.length();
    }

    public Object getItem(int position) {
        // Rows are not exposed as items. Code that needs a post reads feedArray by position.
        return null;
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(final int position, View view, final ViewGroup parent) {

        // Keeps a sliding window of positions: after a fifth add, the oldest is removed, so the
        // list holds at most four.
        recentPositions.add(position);
        if (recentPositions.size() > 4) {
            recentPositions.remove(0);
        }
        final ViewHolder holder; // view lookup cache stored in tag

        if (view == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // Inflates the row without attaching it; the ListView attaches the returned view
            // itself.
            view = inflater.inflate(R.layout.listview_community_row_6, parent, false);

            holder = new ViewHolder();
            holder.verticalLayout = (LinearLayout) view.findViewById(R.id.community_image_linearlayout_vertical);
            holder.horizontalSub1 = (LinearLayout) view.findViewById(R.id.community_image_linearlayout_horizontal_sub1);
            holder.horizontalSub2 = (LinearLayout) view.findViewById(R.id.community_image_linearlayout_horizontal_sub2);
            holder.horizontalLayout = (LinearLayout) view.findViewById(R.id.community_image_linearlayout_horizontal);

            holder.verticalSub1 = (LinearLayout) view.findViewById(R.id.community_image_linearlayout_vertical_sub1);
            holder.verticalSub2 = (LinearLayout) view.findViewById(R.id.community_image_linearlayout_vertical_sub2);
            holder.petNameView = (TextView) view.findViewById(R.id.post_info_textview_pet_name);
            holder.fansCountView = (TextView) view.findViewById(R.id.post_info_textview_fans_count);
            holder.lastUpdateView = (TextView) view.findViewById(R.id.post_info_textview_last_update);
            holder.petIconView = (CircularImageView) view.findViewById(R.id.post_info_imageview_pet_icon);
            holder.descriptionView = (ExpandableTextView) view.findViewById(R.id.expandableTextView1);
            holder.cuteCountView = (TextView) view.findViewById(R.id.post_info_textview_cute_count);
            holder.commentCountView = (TextView) view.findViewById(R.id.post_info_textview_comments_count);
            holder.cuteBox = (FrameLayout) view.findViewById(R.id.post_info_frameLayout_cute_box);
            holder.commentBox = (FrameLayout) view.findViewById(R.id.post_info_frameLayout_comment_box);
            holder.shareBox = (FrameLayout) view.findViewById(R.id.post_info_frameLayout_share_box);
            holder.cuteTextView = (TextView) view.findViewById(R.id.post_info_textview_cute);
            holder.cuteImageView = (FlipImageView) view.findViewById(R.id.post_info_imageview_cute);
            holder.rootLayout = (LinearLayout) view.findViewById(R.id.rootCommunityListView);
            holder.fastCapLayout = (LinearLayout) view.findViewById(R.id.community_fast_cap_linearlayout);
            holder.fastCapImage = (ImageView) view.findViewById(R.id.community_fast_cap_linearlayout_imageView);
            // The like icon is set up once for each inflated view: icon_cute_02 when unflipped,
            // icon_cute when flipped, no axis rotation, reversed, 350 ms. It is not clickable
            // itself, so taps fall through to cuteBox.
            holder.cuteImageView.setDrawable(context.getResources().getDrawable(R.drawable.icon_cute_02));
            holder.cuteImageView.setFlippedDrawable(context.getResources().getDrawable(R.drawable.icon_cute));
            holder.cuteImageView.setInterpolator(new AnticipateOvershootInterpolator());
            holder.cuteImageView.setRotationXEnabled(false);
            holder.cuteImageView.setRotationYEnabled(false);
            holder.cuteImageView.setRotationZEnabled(false);
            holder.cuteImageView.setRotationReversed(true);
            holder.cuteImageView.setClickable(false);
            holder.cuteImageView.setDuration(350);
            holder.optionButton = (ImageButton) view.findViewById(R.id.imageButton2);
            holder.followButton = (ImageButton) view.findViewById(R.id.imageButton1);
            holder.joinCampaignButton = (ImageButton) view.findViewById(R.id.imageButton3);
            // The holder stored in the tag lets a recycled view skip every findViewById lookup.
            view.setTag(holder);

        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            holder = (ViewHolder) view.getTag();
        }

        //remove all views
        if (holder.horizontalSub1.getChildCount() > 0) {
            // A recycled row still holds the image views added for its previous post. Without this
            // clearing, the new photos would be appended after the old ones.
            holder.horizontalSub1.removeAllViews();
        }
        if (holder.horizontalSub2.getChildCount() > 0) {
            holder.horizontalSub2.removeAllViews();
        }
        if (holder.verticalSub1.getChildCount() > 0) {
            holder.verticalSub1.removeAllViews();
        }
        if (holder.verticalSub2.getChildCount() > 0) {
            holder.verticalSub2.removeAllViews();
        }

        // Re-show every container a previous post may have hidden. The photo binders below then
        // hide whatever this post does not use.
        holder.verticalLayout.setVisibility(View.VISIBLE);
        holder.horizontalLayout.setVisibility(View.VISIBLE);
        holder.horizontalSub1.setVisibility(View.VISIBLE);
        holder.horizontalSub2.setVisibility(View.VISIBLE);
        holder.verticalSub1.setVisibility(View.VISIBLE);
        holder.verticalSub2.setVisibility(View.VISIBLE);
        holder.descriptionView.setVisibility(View.VISIBLE);

        // preset
        holder.optionButton.setVisibility(View.VISIBLE);
        // The campaign button and the animated-frame area start hidden. Only is_join_campaign and
        // the single display type show them again.
        holder.joinCampaignButton.setVisibility(View.GONE);
        holder.fastCapLayout.setVisibility(View.GONE);
        holder.fastCapImage.setVisibility(View.GONE);

        // revert to original settings
        LinearLayout.LayoutParams linearLayoutParam = (LinearLayout.LayoutParams) holder.verticalSub1.getLayoutParams();
        // verticalSub1 is put back to full width and wrap-content height on every bind.
        linearLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        linearLayoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.verticalSub1.setLayoutParams(linearLayoutParam);

        // Only animate the views that appear for the first time
        if (PetUtils.isAtLeastJellyBeanMr1() && (position > lastAnimatedPosition)) {
            Animation anim = null;
            anim = AnimationUtils.loadAnimation(context, R.anim.zoon_in);
            view.startAnimation(anim);
            lastAnimatedPosition = position;
        }

        // All click listeners are recreated on each bind, so they capture this bind's position and
        // holder, not those of the row that last used the view. Share decodes
        // activity_data.android_sharelink with StringUtils before passing it to ShareHelper.
        holder.shareBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    Logger.debug("***CoummunityStatusAdapter***", feedArray.getJSONObject(position).toString());
                    ShareHelper shareHelper = new ShareHelper(context);

                    shareHelper.share(StringUtils.decode(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("android_sharelink")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        holder.cuteBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A tap within 400 ms of the previous gated tap is dropped. This keeps a
                    // double tap from liking and unliking at once.
                    if (!canTriggerAction()) return;
                    int likeCount;
                    // likes is stored as a string and parsed here before it is changed by one.
                    likeCount = Integer.valueOf(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("likes"));

                    // Stops any flip still running before the new state is set.
                    holder.cuteImageView.clearFlipAnimation();

                    // Like toggle, example: is_like "0" with likes "4" becomes is_like "1", likes
                    // "5" and the text "5 …", with a shake and an animated flip. Tapping again
                    // takes it back to "0" and "4", turns the text gray and flips back.
                    if (feedArray.getJSONObject(position).getString("is_like").equals("0")) {

                        feedArray.getJSONObject(position).put("is_like", "1");
                        feedArray.getJSONObject(position).getJSONObject("activity_data").put("likes", "" + (likeCount + 1));
                        holder.cuteCountView.setText((likeCount + 1) + " " + context.getResources().getString(R.string.activity_community_feed_fans_cutes));
                        holder.cuteTextView.setTextColor(context.getResources().getColor(R.color.app_main_color));

                        Animation anim = null;
                        anim = AnimationUtils.loadAnimation(context, R.anim.shake_up);
                        holder.cuteCountView.startAnimation(anim);
                        holder.cuteTextView.startAnimation(anim);

                        holder.cuteImageView.setFlipped(true, true);
                    } else {

                        feedArray.getJSONObject(position).put("is_like", "0");
                        feedArray.getJSONObject(position).getJSONObject("activity_data").put("likes", "" + (likeCount - 1));
                        holder.cuteCountView.setText((likeCount - 1) + " " + context.getResources().getString(R.string.activity_community_feed_fans_cutes));
                        holder.cuteTextView.setTextColor(context.getResources().getColor(R.color.Gray));

                        holder.cuteImageView.setFlipped(false, true);

                    }

                    // The row is updated before the request. The same request is posted for like
                    // and unlike, with no direction in the parameters.
                    sendLikeRequest(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("activity_id"), position);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        holder.commentBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The comment box and the comment count both open the dialog for this post.
                    // The row's holder is passed so the dialog can update the row's counts and
                    // like icon.
                    showCommentDialog(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("activity_id"), position, holder);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        holder.commentCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showCommentDialog(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("activity_id"), position, holder);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        holder.petNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pet name and the pet icon both go through openPetProfile, which decides
                // between opening a profile and shaking.
                openPetProfile(v, position);
            }
        });

        holder.petIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPetProfile(v, position);
            }
        });

        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("***CoummunityStatusAdapter***", "followButton");

                // Follow and unfollow share the same 400 ms tap gate as likes.
                if (!canTriggerAction()) return;
                try {
                    // Flips is_fans on this row and sets the star. updateFanStatus then updates
                    // every row of the same pet_id, including fans_count.
                    if (feedArray.getJSONObject(position).getString("is_fans").equals("0")) {
                        // add data
                        feedArray.getJSONObject(position).put("is_fans", "1");
                        holder.followButton.setImageResource(R.drawable.feed_star_v1_02);
                        updateFanStatus(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("pet_id"), "1");
                    } else {
                        // remove data
                        feedArray.getJSONObject(position).put("is_fans", "0");
                        holder.followButton.setImageResource(R.drawable.feed_star_v1_01);
                        updateFanStatus(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("pet_id"), "0");
                    }

                    // Rebinding redraws the other visible posts of the same pet with the new star
                    // and fans count.
                    notifyDataSetChanged();
                    // followPet posts mode set_add_fans for both follow and unfollow.
                    followPet(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("pet_id")); // inform the server
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Single-feed mode hides the options button. The VISIBLE preset near the top of getView
        // restores it for recycled rows in other modes.
        if (actionType.equals("ACTION_SINGLEFEED")) {
            holder.optionButton.setVisibility(View.GONE);
        }

        holder.optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("***CoummunityStatusAdapter***", "optionButton");
                Logger.debug("***CoummunityStatusAdapter***", "" + parent.getChildCount());
                // Debug log of the list's child view types.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    Logger.debug("***CoummunityStatusAdapter***", "" + parent.getChildAt(i).getClass().getSimpleName());
                }

                String[] items = null;

                try {
                    // The menu depends on whether activity_data.user_id equals the signed-in user.
                    // Either way it holds exactly one entry, at index 0. If the JSON read fails,
                    // items stays null.
                    if ((feedArray.getJSONObject(position).getJSONObject("activity_data").getString("user_id")).equals(UserPreferences.getUserId(context))) {
                        items = new String[1];
                        items[0] = context.getResources().getString(R.string.activity_community_feed_fans_delete_post);
                    } else {
                        items = new String[1];
                        items[0] = (context.getResources().getString(R.string.activity_community_feed_fans_block_post));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        try {
                            // Delete
                            if (which == 0) {
                                // Choosing the entry at index 0 posts the deletion at once. The
                                // row slides out, and it is removed from the data only when the
                                // animation ends.
                                deleteFeed(position, feedArray.getJSONObject(position).getJSONObject("activity_data").getString("activity_id"));

                                // Work on the animation
                                Animation animationOut = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
                                animationOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // The array is rebuilt without the row, and the new array
                                        // replaces feedArray. Later rows shift down: with 5 rows,
                                        // deleting 2 turns rows 3 and 4 into 2 and 3. Listeners
                                        // bound before the rebind still hold the old positions
                                        // until notifyDataSetChanged rebinds them.
                                        List<JSONObject> list = toJsonObjectList(feedArray);
                                        list.remove(position);
                                        feedArray = new JSONArray();
                                        for (JSONObject jsonObject : list) {
                                            feedArray.put(jsonObject);
                                        }
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                // Runs the slide on the row's root layout, so the whole post moves
                                // out.
                                holder.rootLayout.startAnimation(animationOut);

                                dialog.dismiss();
                            }
                            else if (which == 1) {
                                dialog.dismiss();
                            }
                            else {
                                dialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
            }
        });

        try {
            // The campaign button is shown only when is_join_campaign is present, not null and not
            // "0". A missing key hides it the same way as "0".
            if (!(feedArray.getJSONObject(position).isNull("is_join_campaign"))) {
                if (feedArray.getJSONObject(position).getString("is_join_campaign").equals("0")) {
                    holder.joinCampaignButton.setVisibility(View.GONE);
                } else {
                    holder.joinCampaignButton.setVisibility(View.VISIBLE);
                }
            } else {
                holder.joinCampaignButton.setVisibility(View.GONE);
            }

            // Any is_fans value other than "0" counts as followed and shows the filled star.
            if (!feedArray.getJSONObject(position).getString("is_fans").equals("0")) {
                holder.followButton.setImageResource(R.drawable.feed_star_v1_02);
            } else {
                holder.followButton.setImageResource(R.drawable.feed_star_v1_01);
            }

            // The name and description are decoded with StringUtils. activity_last_updated is
            // turned into relative text by PetUtils.getTimeAgo.
            holder.petNameView.setText(StringUtils.decode(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("name")));
            holder.fansCountView.setText(feedArray.getJSONObject(position).getString("fans_count") + " " + context.getResources().getString(R.string.activity_community_feed_fans_count));
            holder.lastUpdateView.setText(PetUtils.getTimeAgo(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("activity_last_updated"), context));
            // A blank or whitespace-only description hides the view. Recycled rows were set back
            // to VISIBLE above, so a later post with text shows it again.
            if (feedArray.getJSONObject(position).getJSONObject("activity_data").getString("activity_description").trim().equals("")) {
                holder.descriptionView.setVisibility(View.GONE);
            } else {
                holder.descriptionView.setText(StringUtils.decode(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("activity_description")));
            }
            holder.cuteCountView.setText(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("likes") + " " + context.getResources().getString(R.string.activity_community_feed_fans_cutes));
            // The comment count has three leading spaces. The dialog code writes the count in the
            // same format when it changes it.
            holder.commentCountView.setText("   " + feedArray.getJSONObject(position).getJSONObject("activity_data").getString("comment_count") + " " + context.getResources().getString(R.string.activity_community_feed_fans_comments));

            // The pet avatar comes from activity_data.image and uses the shared display options.
            imageLoader.displayImage(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("image"), holder.petIconView, displayOptions);

            // The like state is set without animation (second argument false), so scrolling
            // rebinds do not replay the flip.
            if (feedArray.getJSONObject(position).getString("is_like").equals("0")) {
                holder.cuteTextView.setTextColor(context.getResources().getColor(R.color.Gray));
                holder.cuteImageView.setFlipped(false, false);
            } else {
                holder.cuteTextView.setTextColor(context.getResources().getColor(R.color.app_main_color));
                holder.cuteImageView.setFlipped(true, false);
            }

            // Inside a pet profile the follow star is hidden for every row.
            if (actionType.equals("ACTION_PETPROFILE")) {
                holder.followButton.setVisibility(View.GONE);
            }

            // Photo

            if (!feedArray.getJSONObject(position).isNull("photo")) {
                // Photo posts are dispatched on activity_data.display_type. A null value or the
                // default type gets the photo grid. The single type gets a looping frame
                // animation. Any other value binds no photos, and the emptied grid containers stay
                // visible.
                if (feedArray.getJSONObject(position).getJSONObject("activity_data").isNull("display_type")) {
                    bindPhotos(holder, feedArray.getJSONObject(position).getJSONArray("photo"), position);
                } else if (feedArray.getJSONObject(position).getJSONObject("activity_data").getString("display_type").equals(CommunityCreatePostActivity.defaultDisplayType + "")) {
                    bindPhotos(holder, feedArray.getJSONObject(position).getJSONArray("photo"), position);
                } else if (feedArray.getJSONObject(position).getJSONObject("activity_data").getString("display_type").equals(CommunityCreatePostActivity.singleDisplayType + "")) {
                    // keep the holder by position so the frame loader can reach it
                    ItemHolder itemHolder = new ItemHolder();
                    // The holder is cached under this position so loadAnimatedFrames can find the
                    // row's frame views.
                    itemHolder.setHolder(holder);
                    viewHolderCache.put("" + position, itemHolder);
                    // duration is the time each frame is shown, in milliseconds. An empty value
                    // means 100 ms. For example, "250" shows each frame for 250 ms.
                    if (feedArray.getJSONObject(position).getJSONObject("activity_data").getString("duration").equals("")) {
                        loadAnimatedFrames(position, feedArray.getJSONObject(position).getJSONArray("photo"), 100);

                    } else {
                        loadAnimatedFrames(position, feedArray.getJSONObject(position).getJSONArray("photo"), Integer.parseInt(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("duration")));
                        Logger.debug("duration", feedArray.getJSONObject(position).getJSONObject("activity_data").getString("duration"));
                    }

                }
            } else {
                // A post with no photo key, or a null one, hides both grid containers.
                holder.horizontalLayout.setVisibility(View.GONE);
                holder.verticalLayout.setVisibility(View.GONE);
                Logger.info("***CoummunityStatusAdapter***", "photo Null");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Builds one grid cell. Min and max size are both pinned to the layout params, so
     * adjustViewBounds cannot grow or shrink the cell. A null scaleType keeps the ImageView
     * default, which only the single-image layout uses. A tap opens the viewer on row masterIndex
     * at photoIndex.
     */
    private ImageView createPhotoView(String url, LinearLayout.LayoutParams layoutParams, ImageView.ScaleType scaleType, int masterIndex, int photoIndex) {

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(layoutParams);
        imageView.setMaxHeight(layoutParams.height);
        imageView.setMaxWidth(layoutParams.width);
        imageView.setMinimumHeight(layoutParams.height);
        imageView.setMinimumWidth(layoutParams.width);
        imageView.setAdjustViewBounds(true);
        if (scaleType != null)
            imageView.setScaleType(scaleType);
        imageLoader.displayImage(url, imageView, displayOptions);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoViewer(masterIndex, photoIndex);
            }
        });

        return imageView;
    }

    /**
     * Chooses the grid shape for a photo post and hands it to layoutPhotos.
     */
    private void bindPhotos(ViewHolder holder, JSONArray photos, int position) {

        // An empty photo array hides both grids and adds nothing.
        if (photos.length() == 0) {
            holder.horizontalLayout.setVisibility(View.GONE);
            holder.verticalLayout.setVisibility(View.GONE);
            return;
        }

        int endIndex = 0;

        // endIndex is the index of the last photo shown, so at most five are drawn. Examples: 1
        // photo gives 0, 3 photos give 2, 7 photos give 4.
        if (photos.length() > 4) {
            endIndex = 4; //pick first 5
        } else {
            endIndex = photos.length() - 1;
        }

        try {

            // With three or more photos, the first photo's ratio (width over height) chooses the
            // shape: 1.5 lays out horizontally, 0.75 vertically. One or two photos always take the
            // horizontal path. If the ratio cannot be read, the JSONException is caught and no
            // photos are added.
            if (endIndex >= 2) {
                Double ratio = Double.parseDouble(photos.getJSONObject(0).getString("ratio"));
                // follow the ratio of the first picture.
                if (ratio >= 1) {
                    // horizontal
                    layoutPhotos(holder, endIndex, photos, 1, position, ratio);
                } else if (ratio < 1) {
                    // vertical
                    layoutPhotos(holder, endIndex, photos, 0, position, ratio);
                }
            } else {
                // single image.
                layoutPhotos(holder, endIndex, photos, 1, position, Double.parseDouble(photos.getJSONObject(0).getString("ratio")));
            }

        } catch (JSONException e) {
        }

    }

    /**
     * Adds image cells to the row's containers. isHorizontal is 1 for the horizontal family and 0
     * for the vertical one. endIndex picks the arrangement, and masterIndex is the feed position
     * passed to each cell for the photo viewer.
     */
    private void layoutPhotos(ViewHolder holder, int endIndex, JSONArray photos, int isHorizontal, int masterIndex, double ratio) {
        // Before Jelly Bean MR1, thumbnails are used. On later versions, full images load on Wi-Fi
        // and thumbnails on other networks.
        if (!PetUtils.isAtLeastJellyBeanMr1()) {
            imageUrlKey = thumbImageUrlKey;
        } else {
            if (NetworkUtil.isWifiConnected(context)) {
                imageUrlKey = fullImageUrlKey;
            } else {
                imageUrlKey = thumbImageUrlKey;
            }
        }

        // Sizes come from the whole display. For example, on a 1080x1920 screen, maxWidth is 1080
        // and defaultHeight is 960.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int maxWidth = metrics.widthPixels;
        int defaultHeight = metrics.heightPixels / 2;

        try {
            // Horizontal
            if (isHorizontal == 1) {
                // The horizontal path hides horizontalLayout and fills horizontalSub1 and
                // horizontalSub2.
                holder.horizontalLayout.setVisibility(View.GONE);

                if (endIndex == 0) { // single image

                    // A single image keeps its own aspect at full width. For example, 1080 / 1.5
                    // gives 720 px high. The cast truncates any fraction.
                    int endHeight = (int) (maxWidth / ratio);
                    Logger.debug("ratio", "" + ratio);
                    Logger.debug("maxWidth", "" + maxWidth);
                    Logger.debug("endHight", "" + endHeight);
                    LinearLayout.LayoutParams leftParam = new LinearLayout.LayoutParams(maxWidth, endHeight);
                    leftParam.gravity = Gravity.CENTER_VERTICAL;
                    leftParam.setMargins(0, 0, 0, 3);
                    holder.horizontalSub1.addView(createPhotoView(photos.getJSONObject(0).getString(imageUrlKey), leftParam, null, masterIndex, 0));
                    holder.horizontalSub2.setVisibility(View.GONE);
                    holder.horizontalLayout.setVisibility(View.GONE);

                } else if (endIndex == 1) { // two image

                    // Two images sit side by side in sub1, each half the width by half the screen
                    // height (540x960 on 1080x1920), cropped to fill. The right one has a 3 px
                    // left margin as a gutter.
                    LinearLayout.LayoutParams leftParam = new LinearLayout.LayoutParams(maxWidth / 2, defaultHeight);
                    leftParam.gravity = Gravity.CENTER_VERTICAL;
                    leftParam.setMargins(0, 0, 0, 3);
                    LinearLayout.LayoutParams rightParam = new LinearLayout.LayoutParams(maxWidth / 2, defaultHeight);
                    rightParam.gravity = Gravity.CENTER_VERTICAL;
                    rightParam.setMargins(3, 0, 0, 3);

                    holder.horizontalSub1.addView(createPhotoView(photos.getJSONObject(0).getString(imageUrlKey), leftParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 0));
                    holder.horizontalSub1.addView(createPhotoView(photos.getJSONObject(1).getString(imageUrlKey), rightParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 1));
                    holder.horizontalSub2.setVisibility(View.GONE);
                    holder.horizontalLayout.setVisibility(View.GONE);

                } else if (endIndex == 2) { // three image

                    // Three images: one full-width top image in sub1, and two half-width cells
                    // one-third of defaultHeight high in sub2 (540x320 on 1080x1920). Weight 1
                    // shares any leftover width equally.
                    LinearLayout.LayoutParams topParam = new LinearLayout.LayoutParams(maxWidth, defaultHeight);
                    topParam.gravity = Gravity.CENTER_VERTICAL;
                    LinearLayout.LayoutParams bottomLeftParam = new LinearLayout.LayoutParams(maxWidth / 2, defaultHeight / 3, 1);
                    bottomLeftParam.gravity = Gravity.CENTER_VERTICAL;
                    LinearLayout.LayoutParams bottomParam = new LinearLayout.LayoutParams(maxWidth / 2, defaultHeight / 3, 1);
                    bottomLeftParam.gravity = Gravity.CENTER_VERTICAL;
                    bottomParam.setMargins(3, 0, 0, 0);
                    holder.horizontalSub1.addView(createPhotoView(photos.getJSONObject(0).getString(imageUrlKey), topParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 0)); // sub1 is top
                    holder.horizontalSub2.addView(createPhotoView(photos.getJSONObject(1).getString(imageUrlKey), bottomLeftParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 1));
                    holder.horizontalSub2.addView(createPhotoView(photos.getJSONObject(2).getString(imageUrlKey), bottomParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 2));

                } else if (endIndex == 3) { // four image

                    // Four images: a full-width top image, and three bottom cells a third of the
                    // width and a third of defaultHeight high (360x320 on 1080x1920), each with a
                    // 3 px left gutter.
                    LinearLayout.LayoutParams topParam = new LinearLayout.LayoutParams(maxWidth, defaultHeight);
                    topParam.gravity = Gravity.CENTER_VERTICAL;
                    new LinearLayout.LayoutParams(maxWidth / 3, defaultHeight / 3, 1).gravity = Gravity.CENTER_VERTICAL;
                    LinearLayout.LayoutParams bottomParam = new LinearLayout.LayoutParams(maxWidth / 3, defaultHeight / 3, 1);
                    bottomParam.gravity = Gravity.CENTER_VERTICAL;
                    bottomParam.setMargins(3, 0, 0, 0);

                    holder.horizontalSub1.addView(createPhotoView(photos.getJSONObject(0).getString(imageUrlKey), topParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 0)); // sub1 is top
                    holder.horizontalSub2.addView(createPhotoView(photos.getJSONObject(1).getString(imageUrlKey), bottomParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 1));
                    holder.horizontalSub2.addView(createPhotoView(photos.getJSONObject(2).getString(imageUrlKey), bottomParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 2));
                    holder.horizontalSub2.addView(createPhotoView(photos.getJSONObject(3).getString(imageUrlKey), bottomParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 3));

                } else if (endIndex == 4) { // five image

                    // Five images: two half-width top cells half of defaultHeight high (540x480),
                    // and three bottom cells a third wide and a third high (360x320). topParam1
                    // has the 6 px left margin, and it goes on the second top image.
                    LinearLayout.LayoutParams topParam1 = new LinearLayout.LayoutParams(maxWidth / 2, defaultHeight / 2, 1);
                    topParam1.gravity = Gravity.CENTER_VERTICAL;
                    topParam1.setMargins(6, 0, 0, 0);
                    LinearLayout.LayoutParams topParam2 = new LinearLayout.LayoutParams(maxWidth / 2, defaultHeight / 2, 1);
                    topParam2.gravity = Gravity.CENTER_VERTICAL;
                    LinearLayout.LayoutParams bottomLeftParam = new LinearLayout.LayoutParams(maxWidth / 3, defaultHeight / 3, 1);
                    bottomLeftParam.gravity = Gravity.CENTER_VERTICAL;
                    LinearLayout.LayoutParams bottomParam = new LinearLayout.LayoutParams(maxWidth / 3, defaultHeight / 3, 1);
                    bottomParam.gravity = Gravity.CENTER_VERTICAL;
                    bottomParam.setMargins(3, 0, 0, 0);
                    holder.horizontalSub1.addView(createPhotoView(photos.getJSONObject(0).getString(imageUrlKey), topParam2, ImageView.ScaleType.CENTER_CROP, masterIndex, 0));
                    holder.horizontalSub1.addView(createPhotoView(photos.getJSONObject(1).getString(imageUrlKey), topParam1, ImageView.ScaleType.CENTER_CROP, masterIndex, 1));
                    holder.horizontalSub2.addView(createPhotoView(photos.getJSONObject(2).getString(imageUrlKey), bottomLeftParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 2));
                    holder.horizontalSub2.addView(createPhotoView(photos.getJSONObject(3).getString(imageUrlKey), bottomParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 3));
                    holder.horizontalSub2.addView(createPhotoView(photos.getJSONObject(4).getString(imageUrlKey), bottomParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 4));

                }

            }

            // Vertical
            else {
                // The vertical path hides verticalLayout and fills verticalSub1 on the left and
                // verticalSub2 on the right.
                holder.verticalLayout.setVisibility(View.GONE);

                // bindPhotos sends only three or more photos down the vertical path, so endIndex 0
                // or 1 arrives here only from other callers.
                if (endIndex == 0 || endIndex == 1) {
                    // nothing to lay out for one or two images
                } else if (endIndex == 2) { // three image

                    // Three images: a large left image in sub1, and two stacked cells in sub2,
                    // each a third of the width and half of defaultHeight high. The first stacked
                    // cell has a 3 px bottom gap.
                    LinearLayout.LayoutParams leftParam = new LinearLayout.LayoutParams(maxWidth, defaultHeight);
                    leftParam.gravity = Gravity.CENTER_VERTICAL;
                    LinearLayout.LayoutParams rightBottomParam = new LinearLayout.LayoutParams(maxWidth / 3, defaultHeight / 2, 1);
                    rightBottomParam.gravity = Gravity.CENTER_VERTICAL;
                    LinearLayout.LayoutParams rightParam = new LinearLayout.LayoutParams(maxWidth / 3, defaultHeight / 2, 1);
                    rightParam.setMargins(0, 0, 0, 3);

                    holder.verticalSub1.addView(createPhotoView(photos.getJSONObject(0).getString(imageUrlKey), leftParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 0)); // sub1 is left
                    holder.verticalSub2.addView(createPhotoView(photos.getJSONObject(1).getString(imageUrlKey), rightParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 1));
                    holder.verticalSub2.addView(createPhotoView(photos.getJSONObject(2).getString(imageUrlKey), rightBottomParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 2));

                } else if (endIndex == 3) { // four image

                    // Four images: a large left image, and three stacked right cells a third wide
                    // and a third of defaultHeight high. The first two stacked cells keep a 3 px
                    // bottom gap.
                    LinearLayout.LayoutParams leftParam = new LinearLayout.LayoutParams(maxWidth, defaultHeight);
                    leftParam.gravity = Gravity.CENTER_VERTICAL;
                    LinearLayout.LayoutParams rightBottomParam = new LinearLayout.LayoutParams(maxWidth / 3, defaultHeight / 3, 1);
                    rightBottomParam.gravity = Gravity.CENTER_VERTICAL;
                    LinearLayout.LayoutParams rightParam = new LinearLayout.LayoutParams(maxWidth / 3, defaultHeight / 3, 1);
                    rightParam.setMargins(0, 0, 0, 3);

                    holder.verticalSub1.addView(createPhotoView(photos.getJSONObject(0).getString(imageUrlKey), leftParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 0)); // sub1 is left
                    holder.verticalSub2.addView(createPhotoView(photos.getJSONObject(1).getString(imageUrlKey), rightParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 1));
                    holder.verticalSub2.addView(createPhotoView(photos.getJSONObject(2).getString(imageUrlKey), rightParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 2));
                    holder.verticalSub2.addView(createPhotoView(photos.getJSONObject(3).getString(imageUrlKey), rightBottomParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 3));

                } else if (endIndex == 4) { // five image

                    // Five images: two left cells each half of defaultHeight high, the first with
                    // a 6 px bottom gap, and three right cells a third wide and a third high.
                    LinearLayout.LayoutParams leftParam2 = new LinearLayout.LayoutParams(maxWidth, defaultHeight / 2, 1);
                    leftParam2.gravity = Gravity.CENTER_VERTICAL;
                    LinearLayout.LayoutParams leftParam1 = new LinearLayout.LayoutParams(maxWidth, defaultHeight / 2, 1);
                    leftParam2.gravity = Gravity.CENTER_VERTICAL;
                    leftParam1.setMargins(0, 0, 0, 6);
                    LinearLayout.LayoutParams rightBottomParam = new LinearLayout.LayoutParams(maxWidth / 3, defaultHeight / 3, 1);
                    leftParam2.gravity = Gravity.CENTER_VERTICAL;
                    LinearLayout.LayoutParams rightParam = new LinearLayout.LayoutParams(maxWidth / 3, defaultHeight / 3, 1);
                    leftParam2.gravity = Gravity.CENTER_VERTICAL;
                    rightParam.setMargins(0, 0, 0, 3);

                    holder.verticalSub1.addView(createPhotoView(photos.getJSONObject(0).getString(imageUrlKey), leftParam1, ImageView.ScaleType.CENTER_CROP, masterIndex, 0));
                    holder.verticalSub1.addView(createPhotoView(photos.getJSONObject(1).getString(imageUrlKey), leftParam2, ImageView.ScaleType.CENTER_CROP, masterIndex, 1));
                    holder.verticalSub2.addView(createPhotoView(photos.getJSONObject(2).getString(imageUrlKey), rightParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 2));
                    holder.verticalSub2.addView(createPhotoView(photos.getJSONObject(3).getString(imageUrlKey), rightParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 3));
                    holder.verticalSub2.addView(createPhotoView(photos.getJSONObject(4).getString(imageUrlKey), rightBottomParam, ImageView.ScaleType.CENTER_CROP, masterIndex, 4));

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the next page to the current posts. The adapter is not notified here, so new rows
     * show only after the caller calls notifyDataSetChanged.
     */
    public void appendFeeds(JSONArray objects) {
        try {
            feedArray = JsonArrayUtils.concat(feedArray, objects);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the full-screen comment dialog for one post. It starts a load of the post's comments
     * and like list, and wires send, delete-own-comment, like and like-list actions. Changes made
     * in the dialog are written back to the feed row through holder and feedArray at position.
     */
    private void showCommentDialog(final String activityId, final int position, final ViewHolder holder) {
        NoopHooks.onEvent(context, "8");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.dialog_comment, null, false);

        // Records when a comment dialog was last opened on the main activity.
        if (context instanceof CommunityMainActivity)
            ((CommunityMainActivity) context).lastCommentDialogTime = new Date();

        Dialog commentDialog = new Dialog(context, R.style.My_Dialog);
        commentDialog.setContentView(popUpView);
        Activity activity = ((Activity) (context));

        // The dialog fills the display. SOFT_INPUT_ADJUST_RESIZE resizes its window when the
        // keyboard opens, so the input row stays visible.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        commentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        commentDialog.getWindow().setLayout(width, height);

        commentListView = (PullToRefreshListView) popUpView.findViewById(R.id.listView);
        emptyTextView = (TextView) popUpView.findViewById(R.id.textView1);
        retryButton = (LinearLayout) popUpView.findViewById(R.id.viewanimator_retry_button);
        // Pull-to-refresh is turned off; the comment list only scrolls.
        commentListView.setMode(PullToRefreshBase.Mode.DISABLED);
        commentListView.getRefreshableView().setFastScrollEnabled(true);
        commentInput = (EditText) popUpView.findViewById(R.id.editText1);
        sendButton = (ImageButton) popUpView.findViewById(R.id.button1);
        likeListTextView = (TextView) popUpView.findViewById(R.id.textView_like_list);
        likeListLayout = (LinearLayout) popUpView.findViewById(R.id.linearLayout_like_list);
        likeListButtonLayout = (LinearLayout) popUpView.findViewById(R.id.linear_like_list_button);
        // The like-list button stays invisible until the first load returns.
        likeListButtonLayout.setVisibility(View.INVISIBLE);
        likeListArrow = (ImageView) popUpView.findViewById(R.id.like_list_arrow_imageview);
        viewAnimator = (ViewAnimator) popUpView.findViewById(R.id.viewAnimator2);
        // The dialog's like icon is set up like the row icon, so the two flip the same way.
        cuteFlipImage = (FlipImageView) popUpView.findViewById(R.id.post_info_imageview_cute);
        cuteFlipImage.setDrawable(context.getResources().getDrawable(R.drawable.icon_cute_02));
        cuteFlipImage.setFlippedDrawable(context.getResources().getDrawable(R.drawable.icon_cute));
        cuteFlipImage.setInterpolator(new AnticipateOvershootInterpolator());
        cuteFlipImage.setRotationXEnabled(false);
        cuteFlipImage.setRotationYEnabled(false);
        cuteFlipImage.setRotationZEnabled(false);
        cuteFlipImage.setRotationReversed(true);
        cuteFlipImage.setClickable(false);
        cuteFlipImage.setDuration(350);

        // Send stays disabled until a load succeeds; onResult enables it.
        sendButton.setEnabled(false);
        commentListView.getRefreshableView().setItemsCanFocus(true);
        commentListView.getRefreshableView().setFastScrollEnabled(true);

        // Retry reloads only when the loading child (index 1) is not already shown, so repeated
        // taps do not stack requests. Across this dialog, child 1 is shown while loading, 0 when
        // comments are shown, 2 with the empty text and 3 on failure.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewAnimator.getDisplayedChild() != 1) {
                    viewAnimator.setDisplayedChild(1);
                    loadSingleFeed(activityId, holder, false);
                }
            }
        });

        // On dismiss the dialog's view tree is stripped and the dialog fields are nulled.
        // Callbacks that arrive later check commentListView for null and stop.
        commentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Dialog dialogView = (Dialog) dialog;
                recycleViewTree(dialogView.findViewById(R.id.rootView));
                commentAdapter = null;
                commentListView = null;
                emptyTextView = null;
                commentInput = null;
                sendButton = null;
                System.gc();
            }
        });

        commentDialog.show();

        // replace object replacement characters with spaces
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().contains("\ufffc")) {
                    return source.toString().replace('\ufffc', ' ');
                }
                return null;
            }
        };

        commentInput.setFilters(new InputFilter[]{filter});

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("***CoummunityStatusAdapter***", "onClick");

                // Send goes through the same 400 ms tap gate, then needs a connection.
                if (!canTriggerAction()) return;

                if (!NetworkUtil.isConnected(context)) {
                    ToastUtil.showToast(context, context.getResources().getString(R.string.warning_network_problem));
                    return;
                }

                // Blank input is dropped. The server gets StringUtils-encoded text, while the
                // local preview below uses the raw trimmed text.
                if (commentInput.getText().toString().trim().equals("")) return;
                postComment(activityId, StringUtils.encode(commentInput.getText().toString()), holder);
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // A local comment is built and shown at once. last_updated uses the yyyy-MM-dd
                // HH:mm:ss pattern in GMT, and display_time uses the localized "just" string.
                JSONObject jsonObject = new JSONObject();
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                    String lastUpdated = dateFormat.format(new Date());

                    jsonObject.put("is_friend", "0");
                    jsonObject.put("nickname", UserPreferences.getUserNickname(context));
                    jsonObject.put("content", commentInput.getText().toString().trim());
                    jsonObject.put("user_thumbnail", UserPreferences.getUserProfileImage(context));
                    jsonObject.put("last_updated", lastUpdated);
                    jsonObject.put("display_time", context.getResources().getString(R.string.common_just));
                    jsonObject.put("location", UserPreferences.getUserRegion(context));
                    jsonObject.put("user_id", UserPreferences.getUserId(context));
                    jsonObject.put("wallpaper", "");
                    jsonObject.put("is_likes", "3");
                    jsonObject.put("likes", "0");

                    // If the dialog is still alive, the comment is appended, the list scrolls to
                    // the end and the count goes up. For example, "7" becomes "8" in both the JSON
                    // and the row. If the dialog is gone, this returns early, and the input is not
                    // cleared even though the post was already sent.
                    if ((commentAdapter != null) && (commentListView != null)) {
                        commentAdapter.addComment(jsonObject);
                        commentAdapter.notifyDataSetChanged();
                        commentListView.getRefreshableView().smoothScrollToPosition(commentAdapter.getCount());
                        viewAnimator.setDisplayedChild(0);

                        int count = Integer.parseInt(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("comment_count")) + 1;
                        feedArray.getJSONObject(position).getJSONObject("activity_data").put("comment_count", "" + count);
                        holder.commentCountView.setText("   " + count + " " + context.getResources().getString(R.string.activity_community_feed_fans_comments));
                    } else {
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Clears the input after the local comment is added.
                commentInput.setText("");
            }
        });

        // Shows the loading child before the first fetch.
        viewAnimator.setDisplayedChild(1);
        loadSingleFeed(activityId, holder, false);

        // Keeps the feed position under another name, because the long-click listener's own local
        // position hides the outer one.
        final int feedPosition = position;
        commentListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int listPosition, long id) {
                // The list reports positions shifted by one, so the first comment arrives as 1.
                // Anything at 0 or below is ignored.
                final int position = listPosition - 1;
                if (position < 0) return false;
                Logger.debug("***CoummunityStatusAdapter***", "onItemLongClick");
                if (commentArray != null) {
                    try {
                        final JSONObject jsonObject = commentArray.getJSONObject(position);
                        Logger.debug("***CoummunityStatusAdapter***", jsonObject.toString());
                        // Only comments whose user_id matches the signed-in user offer a delete
                        // menu. Others return false without a menu.
                        if (jsonObject.getString("user_id").equals(UserPreferences.getUserId(context))) {
                            String[] items = null;

                            items = new String[1];
                            items[0] = context.getResources().getString(R.string.common_delete);

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {

                                        // Delete removes the comment from the adapter, posts
                                        // set_del_comment and rebuilds commentArray without it.
                                        // The row count and the feed JSON are then set from the
                                        // new length, so 5 comments become "4" in both places.
                                        commentAdapter.removeComment(position);
                                        try {
                                            deleteComment(jsonObject.getString("activity_comment_id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        List<JSONObject> list = toJsonObjectList(commentArray);
                                        list.remove(position);
                                        commentArray = new JSONArray();
                                        for (JSONObject jsonObject : list) {
                                            commentArray.put(jsonObject);
                                        }
                                        holder.commentCountView.setText("   " + commentArray.length() + " " + context.getResources().getString(R.string.activity_community_feed_fans_comments));
                                        try {
                                            feedArray.getJSONObject(feedPosition).getJSONObject("activity_data").put("comment_count", "" + commentArray.length());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        dialog.dismiss();
                                    }
                                }
                            });
                            builder.show();
                        } else {
                            return false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Logger.debug("***CoummunityStatusAdapter***", "onItemLongClick");
                return false;
            }
        });

        // Opens the list of users who liked this post, passing activity_id and the pet name as
        // JSON with action ACTION_ACTIVITYLIKELIST.
        likeListButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("ActivityId", activityId);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("activity_id", activityId);
                    jsonObject.put("pet_name", feedArray.getJSONObject(position).getJSONObject("activity_data").getString("name"));
                    // need to put activity_id and pet_name
                    Intent intent = new Intent(context, CommunityProfileBaseListView.class);
                    intent.putExtra("json", jsonObject.toString());
                    intent.setAction("ACTION_ACTIVITYLIKELIST");
                    context.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The dialog icon starts in the row icon's state, without animation.
        if (holder.cuteImageView.isFlipped()) {
            cuteFlipImage.setFlipped(true, false);
        } else {
            cuteFlipImage.setFlipped(false, false);
        }
        cuteFlipImage.setVisibility(View.VISIBLE);

        cuteFlipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog like toggle changes the same JSON as the row toggle. It updates
                    // the row's count, color and icon without animation, and flips the dialog icon
                    // with animation.
                    if (!canTriggerAction()) return;
                    int likeCount = Integer.valueOf(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("likes"));

                    holder.cuteImageView.clearFlipAnimation();
                    if (feedArray.getJSONObject(position).getString("is_like").equals("0")) {
                        feedArray.getJSONObject(position).put("is_like", "1");
                        feedArray.getJSONObject(position).getJSONObject("activity_data").put("likes", "" + (likeCount + 1));
                        holder.cuteCountView.setText((likeCount + 1) + " " + context.getResources().getString(R.string.activity_community_feed_fans_cutes));
                        holder.cuteTextView.setTextColor(context.getResources().getColor(R.color.app_main_color));
                        holder.cuteImageView.setFlipped(true, false);

                        cuteFlipImage.setFlipped(true, true);

                        // Like-list text when liking: if likes was 0 before, it is rebuilt as the
                        // "you like this" sentence with the pet name. Otherwise the localized
                        // "you" string is put in front of the last like-list HTML.
                        if (likeCount == 0) {
                            String petName = feedArray.getJSONObject(position).getJSONObject("activity_data").getString("name");
                            likeListTextView.setText(Html.fromHtml(String.format(context.getResources().getString(R.string.you_like_this), StringUtils.decode(petName))));
                        } else {
                            String html = likeListTextView.getContext().getString(R.string.comment_you);
                            likeListHtml = html + " " + likeListHtml;
                            likeListTextView.setText(Html.fromHtml(likeListHtml));
                        }
                    } else {

                        feedArray.getJSONObject(position).put("is_like", "0");
                        feedArray.getJSONObject(position).getJSONObject("activity_data").put("likes", "" + (likeCount - 1));
                        holder.cuteCountView.setText((likeCount - 1) + " " + context.getResources().getString(R.string.activity_community_feed_fans_cutes));
                        holder.cuteTextView.setTextColor(context.getResources().getColor(R.color.Gray));
                        holder.cuteImageView.setFlipped(false, false);

                        cuteFlipImage.setFlipped(false, true);

                        // Unliking: if likes was 1 before, no likers remain and the "be the first"
                        // sentence is shown. Otherwise the "you" string is removed from the
                        // like-list HTML.
                        if (likeCount == 1) {
                            String petName = feedArray.getJSONObject(position).getJSONObject("activity_data").getString("name");
                            likeListTextView.setText(Html.fromHtml(String.format(context.getResources().getString(R.string.be_the_first_to_like_this), StringUtils.decode(petName))));
                        } else {
                            Logger.debug("***CoummunityStatusAdapter***", likeListHtml);
                            String html = likeListTextView.getContext().getString(R.string.comment_you);
                            likeListHtml = likeListHtml.replace(html, "");
                            likeListTextView.setText(Html.fromHtml(likeListHtml));
                        }
                    }
                    // Posts the same like request as the row toggle, with no direction.
                    sendLikeRequest(feedArray.getJSONObject(position).getJSONObject("activity_data").getString("activity_id"), position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // getInt also parses likes when it is stored as a numeric string. A post that is not
            // liked and has zero likes starts with the "be the first" prompt.
            int likeCount = feedArray.getJSONObject(position).getJSONObject("activity_data").getInt("likes");
            if (feedArray.getJSONObject(position).getString("is_like").equals("0") && likeCount == 0) {
                String petName = feedArray.getJSONObject(position).getJSONObject("activity_data").getString("name");
                likeListTextView.setText(Html.fromHtml(String.format(context.getResources().getString(R.string.be_the_first_to_like_this), StringUtils.decode(petName))));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one post with its comments and like list, and fills the dialog views. scrollToLast
     * moves the list to the end after loading; the reload after posting a comment uses it. Results
     * reach only the dialog fields, so a call after dismissal returns in the callbacks.
     */
    private void loadSingleFeed(String activityId, final ViewHolder holder, final boolean scrollToLast) {
        // A fresh id is stored and also set as the list's tag. The failure callbacks compare the
        // tag, and onResult compares the id in the reply.
        requestId = PetUtils.generateRequestId();
        commentListView.setTag("" + requestId);

        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(context));
        params.put("mode", "get_single_apps_feed");
        params.put("app_id", "2");
        Logger.debug("***CoummunityStatusAdapter***", activityId);
        params.put("activity_id", "" + activityId);
        params.put("request_id", requestId);

        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    // context or commentListView is null once the dialog is dismissed, so late
                    // failures are dropped.
                    if ((context == null) || (commentListView == null))
                        return;
                    // Only the latest request may switch the dialog to the error child.
                    if (commentListView.getTag().equals(requestId)) {
                        viewAnimator.setDisplayedChild(3);
                    }
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }

            @Override
            public void onResult(JSONObject responseJson) {
                try {
                    if ((context == null) || (commentListView == null)) return;
                    // A reply with no request_id is accepted. A reply with a different one is
                    // dropped as stale.
                    if (!responseJson.isNull("request_id")) {
                        Logger.debug("***CoummunityStatusAdapter***", "request_Id" + requestId);
                        Logger.debug("***CoummunityStatusAdapter***", responseJson.getString("request_id"));

                        if (!requestId.equals(responseJson.getString("request_id"))) {
                            Logger.debug("***CoummunityStatusAdapter***", "!request_Id.equals(object.getString(request_id))");
                            return;
                        }
                    }

                    // The send button is enabled only after a reply for the latest request
                    // arrives.
                    sendButton.setEnabled(true);

                    try {
                        // The post is the first element of the reply's content array.
                        JSONObject contentObj = responseJson.getJSONArray("content").getJSONObject(0);
                        Logger.debug("***CoummunityStatusAdapter***", responseJson.toString());
                        likeListButtonLayout.setVisibility(View.VISIBLE);
                        likeListLayout.setVisibility(View.INVISIBLE);

                        // The like list shows when like_list_button_en is present. Text is set
                        // only when likes is above 0, in English when the language is "en" and
                        // from the _zh field otherwise. The chosen HTML is also kept for local
                        // edits.
                        if (!contentObj.isNull("like_list_button_en")) {
                            if (contentObj.getInt("likes") > 0) {
                                if (UserPreferences.getLanguage(context).equals("en")) {
                                    likeListTextView.setText(Html.fromHtml(contentObj.getString("like_list_button_en")));
                                    likeListHtml = contentObj.getString("like_list_button_en");
                                } else {
                                    likeListTextView.setText(Html.fromHtml(contentObj.getString("like_list_button_zh")));
                                    likeListHtml = contentObj.getString("like_list_button_zh");
                                }
                            }
                            likeListLayout.setVisibility(View.VISIBLE);
                        } else {
                            likeListLayout.setVisibility(View.GONE);
                        }
                        // When comments are present, the server list replaces commentArray, and
                        // the row's count is set to its length. This also replaces any local
                        // comment appended on send.
                        if (!contentObj.isNull("comment")) {
                            commentArray = contentObj.getJSONArray("comment");
                            holder.commentCountView.setText("   " + commentArray.length() + " " + context.getResources().getString(R.string.activity_community_feed_fans_comments));

                            // first time
                            if (commentAdapter == null) {
                                // The adapter is created once for each dialog, after dismissal
                                // sets it to null. Its listener receives a comment index and opens
                                // that commenter's profile from commentArray.
                                commentAdapter = new CommentAdapter(context, contentObj.getJSONArray("comment"));
                                commentAdapter.setCommentListener(new ActivityCallbacks.IntCountListener() {
                                    @Override
                                    public void onCountChanged(int commentIndex) {
                                        Logger.info("***CoummunityStatusAdapter***", "setOnDisplayShowMoreTextViewIsClickedListener onIsClicked " + commentIndex);

                                        if (commentArray != null) {
                                            try {
                                                JSONObject commentJSONObject = commentArray.getJSONObject(commentIndex);
                                                JSONObject userJson = new JSONObject();

                                                userJson.put("user_id", commentJSONObject.getString("user_id"));
                                                Logger.debug("commentJsonArray", userJson.toString());
                                                Intent intent = new Intent(context, CommunityUserProfile.class);
                                                intent.putExtra("json", userJson.toString());
                                                context.startActivity(intent);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                commentListView.setAdapter(commentAdapter);
                            } else {
                                // Later loads reuse the adapter and replace its comments.
                                commentAdapter.setComments(contentObj.getJSONArray("comment"));
                            }
                            if (scrollToLast)
                                commentListView.getRefreshableView().smoothScrollToPosition(commentAdapter.getCount());
                            viewAnimator.setDisplayedChild(0);
                        } else {
                            Logger.info("***CoummunityStatusAdapter***", "isNull");
                            commentAdapter = new CommentAdapter(context, new JSONArray());
                            commentArray = null;
                            commentListView.setAdapter(commentAdapter);
                            emptyTextView.setText(R.string.activity_community_feed_fans_no_comments);
                            viewAnimator.setDisplayedChild(2);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(int statusCode, String message) {
                try {
                    if ((context == null) || (commentListView == null))
                        return;
                    Logger.debug("***CoummunityStatusAdapter***", statusCode + "-" + message);
                    if (commentListView.getTag().equals(requestId)) {
                        viewAnimator.setDisplayedChild(3);
                        Logger.debug("***CoummunityStatusAdapter***", statusCode + "-" + message);
                        // post deleted
                        if (statusCode == 200) {
                            emptyTextView.setText(R.string.warning_sigle_app_feed_post_delete);
                        }
                        commentAdapter = new CommentAdapter(context, new JSONArray());
                        commentListView.setAdapter(commentAdapter);
                        viewAnimator.setDisplayedChild(2);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).post(params);
    }

    /**
     * Posts a new comment. content is already encoded by the caller. On success the dialog reloads
     * with scrollToLast, so the server's list replaces the local preview. A failed request shows
     * the generic error toast.
     */
    private void postComment(String activityId, String content, final ViewHolder holder) {
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(context));
        params.put("mode", "set_comment");
        params.put("app_id", "2");
        params.put("activity_id", "" + activityId);
        params.put("content", content);

        new AppServerClient(context, new ActivityCallbacks.ApiCallback() {
            @Override
            public void onSuccess() {
                try {
                    // A new id is set here, and loadSingleFeed then sets its own; replies for
                    // either older id are dropped.
                    requestId = PetUtils.generateRequestId();
                    loadSingleFeed(activityId, holder, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    ToastUtil.showError(context);
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }

            @Override
            public void onError(int apiCode, String errorMessage) {

            }
        }).post(params);
    }

    /**
     * Posts a like change with no callback, so the row state set by the caller stays as it is
     * whatever the reply.
     */
    private void sendLikeRequest(String activityId, final int position) {
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(context));
        params.put("mode", "set_apps_feed_like");
        params.put("app_id", "2");
        params.put("activity_id", "" + activityId);
        params.put("table", "activity_like");

        new AppServerClient(context).post(params);
    }

    /**
     * Opens the photo pager for one post. It passes the post's whole photo array as JSON and the
     * tapped index under SELECTINDEX, with a zoom-in and fade-out transition. A post without
     * photos opens nothing.
     */
    private void openPhotoViewer(int position, int clickedIndex) {
        try {
            if (!feedArray.getJSONObject(position).isNull("photo")) {
                Logger.debug("***CoummunityStatusAdapter***", feedArray.getJSONObject(position).getJSONArray("photo").toString());
                Intent intent = new Intent(context, PhotoImageViewPagerActivity.class);
                intent.putExtra("json", feedArray.getJSONObject(position).getJSONArray("photo").toString());
                intent.putExtra("SELECTINDEX", clickedIndex);

                Activity activity = (Activity) context;
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.zoon_in, R.anim.view_an_fade_out);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the pet's profile from activity_data.pet_id. Inside a pet profile, or while
     * clickDisabled is set, it plays a shake on the tapped view and returns instead.
     */
    private void openPetProfile(View view, int position) {
        JSONObject petJson = new JSONObject();
        try {
            // shake instead of opening when already in the pet profile
            if (!actionType.equals("ACTION_PETPROFILE") && !clickDisabled) {
                Logger.info("***CoummunityStatusAdapter***", feedArray.getJSONObject(position).toString());
                petJson.put("pet_id", feedArray.getJSONObject(position).getJSONObject("activity_data").getString("pet_id"));
            } else {
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(context, CommunityProfile.class);
        intent.putExtra("json", petJson.toString());

        context.startActivity(intent);
    }

    /**
     * Posts the deletion of a post by activity_id with no callback. The caller removes the row
     * locally after its animation.
     */
    private void deleteFeed(int position, String activityId) {
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(context));
        params.put("mode", "set_del_apps_feed");
        params.put("app_id", "2");
        params.put("activity_id", activityId);

        new AppServerClient(context).post(params);
    }

    /**
     * Copies a JSONArray into a list of its objects. Entries that are not JSON objects are
     * skipped, so the list can be shorter than the array. An empty array gives an empty list.
     */
    public static List<JSONObject> toJsonObjectList(JSONArray array) {
        int length = array.length();
        List<JSONObject> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Tap gate for likes, follows and sends. The first call sets the previous tap 5000 ms in the
     * past, so it passes. Each call then stores the current time, even when it rejects. Example:
     * taps at 0, 300 and 800 ms give diffs of 5000, 300 and 500, so the second tap is dropped and
     * the other two pass.
     */
    private boolean canTriggerAction() {
        boolean canTrigger = true;
        long timeDiff;
        if (lastClickTime == null) {
            lastClickTime = new Date();
            Date past = new Date();
            lastClickTime.setTime(past.getTime() - 5000);
        }

        Date currentTime = new Date();
        timeDiff = currentTime.getTime() - lastClickTime.getTime();
        lastClickTime = currentTime; // assign current time to the new last time.

        // ignore taps within 400 ms of the previous one
        if (timeDiff <= 400) {
            canTrigger = false;
        }

        return canTrigger;
    }

    /**
     * Posts the follow change for a pet with the user token. On success, failure and error alike
     * it refreshes the fans data, and in single-feed mode also the community feed, so other
     * screens reload from the server after any outcome.
     */
    private void followPet(String petId) {
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(context));
        params.put("mode", "set_add_fans");
        params.put("app_id", "2");
        params.put("pet_id", petId);
        params.put("user_token", UserPreferences.getUserToken(context));

        new AppServerClient(context, new ActivityCallbacks.ApiCallback() {
            @Override
            public void onSuccess() {
                try {
                    if (actionType.equals("ACTION_SINGLEFEED"))
                        AppSessionUtil.refreshCommunityFeed(context);
                    AppSessionUtil.refreshFans(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    if (actionType.equals("ACTION_SINGLEFEED"))
                        AppSessionUtil.refreshCommunityFeed(context);
                    AppSessionUtil.refreshFans(context);
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }

            @Override
            public void onError(int apiCode, String errorMessage) {
                try {
                    if (actionType.equals("ACTION_SINGLEFEED"))
                        AppSessionUtil.refreshCommunityFeed(context);
                    AppSessionUtil.refreshFans(context);
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        }).post(params);
    }

    private void deleteComment(String activityCommentId) {
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(context));
        params.put("mode", "set_del_comment");
        params.put("app_id", "2");
        params.put("activity_comment_id", activityCommentId);

        new AppServerClient(context).post(params);
    }

    /**
     * Applies a follow change to every post of the same pet. Each match gets is_fans set and
     * fans_count moved by one: "10" becomes "11" for "1" and "9" for "0". A row whose JSON cannot
     * be read is skipped, and the loop goes on.
     */
    private void updateFanStatus(String petId, String fanStatus) {
        for (int i = 0; i < feedArray.length(); i++) {
            try {
                if (feedArray.getJSONObject(i).getJSONObject("activity_data").getString("pet_id").equals(petId)) {
                    feedArray.getJSONObject(i).put("is_fans", fanStatus);
                    int fansCount = Integer.parseInt(feedArray.getJSONObject(i).getString("fans_count"));
                    if (fanStatus.equals("1")) {
                        fansCount += 1;
                    } else {
                        fansCount -= 1;
                    }
                    feedArray.getJSONObject(i).put("fans_count", "" + fansCount);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Strips a view tree so its drawables and bitmaps can be freed. Background callbacks are
     * detached, ImageView bitmaps are cleared, and child groups are handled recursively. Children
     * are removed from every group except AdapterViews, because AdapterView.removeAllViews throws
     * UnsupportedOperationException.
     */
    public void recycleViewTree(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recycleViewTree(group.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }

    }

    /**
     * Caches the views of one feed row.
     */
    static class ViewHolder {
        LinearLayout verticalLayout;
        LinearLayout horizontalLayout;

        LinearLayout verticalSub1;
        LinearLayout verticalSub2;
        LinearLayout horizontalSub1;
        LinearLayout horizontalSub2;

        LinearLayout rootLayout;

        TextView petNameView;
        TextView fansCountView;
        TextView lastUpdateView;
        CircularImageView petIconView;
        ExpandableTextView descriptionView;
        TextView cuteCountView;
        TextView commentCountView;
        TextView cuteTextView;
        ImageButton optionButton;
        ImageButton followButton;
        ImageButton joinCampaignButton;
        FlipImageView cuteImageView;
        FrameLayout cuteBox;
        FrameLayout commentBox;
        FrameLayout shareBox;
        LinearLayout fastCapLayout;
        ImageView fastCapImage;
    }

    /**
     * Image display options, built in every constructor and shared by avatars, grid cells and
     * frame loads.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Shows a post as a looping frame animation in the row's fast cap area. It loads every
     * original_url bitmap and builds the animation only once the last one arrives, with each frame
     * shown for duration ms. The row's views are looked up through viewHolderCache, so getView
     * must cache the holder for this position first.
     */
    private void loadAnimatedFrames(final int position, final JSONArray photos, final int duration) {
        if (photos == null) {
            viewHolderCache.get("" + position).getHolder().horizontalLayout.setVisibility(View.GONE);
            viewHolderCache.get("" + position).getHolder().verticalLayout.setVisibility(View.GONE);
            return;
        }
        // An empty photo array hides the grids and the frame area alike.
        if (photos.length() == 0) {
            viewHolderCache.get("" + position).getHolder().horizontalLayout.setVisibility(View.GONE);
            viewHolderCache.get("" + position).getHolder().verticalLayout.setVisibility(View.GONE);
            viewHolderCache.get("" + position).getHolder().fastCapLayout.setVisibility(View.GONE);
            return;
        }
        final ImageView view;
        // The frame image replaces both grids for this row.
        view = viewHolderCache.get("" + position).getHolder().fastCapImage;
        viewHolderCache.get("" + position).getHolder().horizontalLayout.setVisibility(View.GONE);
        viewHolderCache.get("" + position).getHolder().verticalLayout.setVisibility(View.GONE);
        viewHolderCache.get("" + position).getHolder().fastCapLayout.setVisibility(View.VISIBLE);

        // A photo entry without original_url is skipped, so it adds no frame.
        final ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < photos.length(); i++) {
            try {
                urls.add(photos.getJSONObject(i).getString("original_url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // the last url marks when every frame has been loaded
        view.setTag(urls.get(urls.size() - 1));


        // The frame area spans the screen width, and its height follows the first photo's ratio.
        // For example, 1080 / 0.75 gives 1440 px. If the ratio is missing, the height stays 0.
        Activity activity = (Activity) context;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double finalHeight = 0;

        try {
            double ratio = photos.getJSONObject(0).getDouble("ratio");
            finalHeight = metrics.widthPixels / ratio;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sizes the frame container. The row's layout params are edited in place and applied
        // again.
        LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) viewHolderCache.get("" + position).getHolder().fastCapLayout.getLayoutParams();
        frameParams.width = metrics.widthPixels;
        frameParams.height = (int) finalHeight;
        viewHolderCache.get("" + position).getHolder().fastCapLayout.setLayoutParams(frameParams);

        // The image is inset by 10 dp in total, half on each side. At density 3 that is 30 px:
        // 1050 px wide with 15 px margins on a 1080 px screen.
        int padding = (int) DensityUtil.dpToPx(context, 10);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = metrics.widthPixels - padding;
        layoutParams.height = frameParams.height - padding;
        layoutParams.leftMargin = padding / 2;
        layoutParams.topMargin = padding / 2;
        layoutParams.rightMargin = padding / 2;
        layoutParams.bottomMargin = padding / 2;

        view.setLayoutParams(layoutParams);


        // Shared by all the load listeners of this call. They collect results as loads finish, in
        // any order.
        final ArrayList<String> loadedUrls = new ArrayList<>();
        final HashMap<String, Bitmap> bitmaps = new HashMap<>();
        for (int index = 0; index < urls.size(); index++) {
            try {
                imageLoader.loadImage(urls.get(index), displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View _view, Bitmap loadedImage) {
                        // Bitmaps are keyed by the URL's index, so frames play in list order
                        // whatever order the loads finish in. For example, three loads completing
                        // 2, 0, 1 still give frames 0, 1, 2. The animation is built only when the
                        // count of loaded URLs reaches the URL count and the last URL, kept in the
                        // view's tag, is among them.
                        loadedUrls.add(imageUri);
                        bitmaps.put("" + urls.indexOf(imageUri), loadedImage);
                        if (loadedUrls.size() >= urls.size() && loadedUrls.contains("" + view.getTag())) {
                            AnimationDrawable frameAnimation =
                                    new AnimationDrawable();

                            // One frame is added for each loaded bitmap, each with the same
                            // duration.
                            for (int frame = 0; frame < loadedUrls.size(); frame++) {
                                frameAnimation.addFrame(new BitmapDrawable(context.getResources(), bitmaps.get("" + frame)), duration);
                            }
                            // setOneShot(false) makes the animation loop. start is posted so it
                            // runs after the new background is in place on the UI thread.
                            frameAnimation.setOneShot(false);
                            view.setBackground(frameAnimation);

                            // Start the animation (looped playback).
                            view.post(new Runnable() {
                                public void run() {
                                    ((AnimationDrawable) view.getBackground()).start();
                                }
                            });

                            view.setVisibility(View.VISIBLE);

                            // Clears the collections once the animation is built.
                            loadedUrls.clear();
                            bitmaps.clear();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("***CoummunityStatusAdapter***", e.toString());
            }
        }
    }

}
