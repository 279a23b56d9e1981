/*
 * Shows one pet shop's profile, fetched from the app server by the petshop_id intent extra, and
 * lets the user rate and review the shop, vote on other reviews, open its photos, promotions, map
 * location and dialer, and upload a photo. onCreate binds views and listeners, and every onResume
 * calls loadDetail, which posts get_petshop_detail and, on success, stores the JSON in
 * petshopDetail and renders it through showDetail. Rating input goes through
 * showRatingDialog to submitComment or deleteComment, which patch the views in place and keep
 * hasOwnComment in step with the server. Photo upload runs showPhotoSourceDialog, a gallery or
 * camera activity, onActivityResult, showUploadPreview and uploadPhoto in that order, all sharing
 * the temp file held in photoFile.
 */
package com.dravotec.petnfans.activity.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.community.PhotoImageViewPagerActivity;
import com.dravotec.petnfans.activity.promotion.PromotionList2Activity;
import com.dravotec.petnfans.session.ApiUrls;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.BitmapSaver;
import com.dravotec.petnfans.util.ConfirmDialog;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.ProgressDialogHelper;
import com.dravotec.petnfans.util.RatingDialog;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.CircularImageView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single pet shop. Its state lives in petshopDetail, hasOwnComment and photoFile, and
 * all server calls report back through callbacks that touch the views bound in
 * bindViews.
 */
public class ShopProfileActivity extends BaseActivity  {

    /**
     * Read from the petshop_id intent extra in onCreate and sent with every request. The click
     * listener fields below read it at click time, so they see the value set in onCreate.
     */
    private String petshopId;
    /**
     * Last successful get_petshop_detail response, replaced on every reload. The address and phone
     * click handlers read content.petshop from it, so before the first load finishes they have no
     * data to work with.
     */
    private JSONObject petshopDetail;
    private ViewAnimator viewAnimator;
    private LinearLayout retryButtonLayout;
    private ImageButton addressCopyButton;
    private TextView titleTextView,addressTextView,websiteTextView,phoneTextView,
            rankTextView,photoCountTextView,commentCountTextView,detailTextView,
            commentNameTextView,commentDateTextView,commentMsgTextView,
            rankThisShopTextView;
    private CircularImageView commentIcon;
    private ImageView petshopImageView;
    private FrameLayout imageFrameLayout, commentFrameLayout;
    private LinearLayout photoHolderLayout,commentHolderLayout,promotionHolderLayout,
            allCommentLayout,allPhotoLayout;
    private RatingBar userRankBar, commentRatingBar;
    private Button editReviewButton;
    private ProgressBar commentProgressBar;
    /**
     * True while the server holds a review by this user for this shop. It is set from
     * my_petshop_comment on render and flipped by submit and delete, and it decides whether the
     * comment count moves and which layout a failed request restores.
     */
    private boolean hasOwnComment = false;

    /**
     * The three request codes are distinct so that onActivityResult can tell a camera, gallery or
     * crop result apart.
     */
    private int cameraRequestCode = 1;
    private int pickRequestCode = 0;
    private int cropRequestCode = 2;
    /**
     * Temp file created by pickFromGallery or takePhoto before the external activity starts. The
     * camera writes into it, the gallery result is copied into it, and the preview and upload both
     * read it.
     */
    private File photoFile;
    /**
     * Progress dialog for uploadPhoto. It starts with the resize message set in onCreate, and
     * uploadPhoto's onStart switches it to the upload message.
     */
    private ProgressDialogHelper uploadProgress;
    private ConfirmDialog previewDialog;

    /**
     * Passes the app name string resource to BaseActivity. Nothing else is set up here.
     */
    public ShopProfileActivity() {
        super(R.string.app_name);
    }

    /**
     * Calls unbindDrawables, inherited from BaseActivity, on the root view after the superclass
     * teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.rootView));
    }



    /**
     * Reloads the shop on every resume, not only the first one. Returning from the photo, comment
     * or promotion screens therefore fetches fresh counts, comments and photos.
     */
    @Override
    protected void onResume() {
        // Reports this lifecycle step to Firebase Performance's AppStartTrace under this class's
        // name, before the superclass runs.
        AppStartTrace.setLauncherActivityOnResumeTime(
                "com.dravotec.petnfans.activity.shop.ShopProfileActivity");
        super.onResume();
        loadDetail(petshopId);
    }



    /**
     * The views must be bound here, before onResume, because loadDetail calls viewAnimator at once
     * and its callbacks render into the bound views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(
                "com.dravotec.petnfans.activity.shop.ShopProfileActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_profile);

        petshopId = getIntent().getStringExtra("petshop_id");
        this.setTitle(getIntent().getStringExtra("name"));
        // finish() only schedules the activity to close. The lines after it still run, so the
        // views and listeners are bound even when no id was passed.
        if( petshopId == null )
            finish();
        uploadProgress = new ProgressDialogHelper(context);
        uploadProgress.setMessage(R.string.common_upload_photo_resize);
        bindViews();
    }

    /**
     * Looks up every view used by the screen and attaches all static click and rating listeners.
     * It runs once from onCreate, before any data is loaded.
     */
    private void bindViews() {
        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);
        imageFrameLayout = (FrameLayout) findViewById(R.id.framelayout_image);
        commentFrameLayout = (FrameLayout) findViewById(R.id.framelayout_comment);
        allPhotoLayout = (LinearLayout) findViewById(R.id.shop_all_photo);
        allCommentLayout = (LinearLayout) findViewById(R.id.shop_all_comment);
        photoHolderLayout = (LinearLayout)findViewById(R.id.shop_photo_holder_linearlayout);
        commentHolderLayout = (LinearLayout)findViewById(R.id.shop_comment_holder_linearlayout);
        promotionHolderLayout = (LinearLayout)findViewById(R.id.shop_promotion_holder_linearlayout);
        addressCopyButton = (ImageButton)findViewById(R.id.shop_address_copy_button);
        // Shares the shop as plain text through ACTION_SEND. The text is built from what is
        // currently displayed, not from petshopDetail, so it reflects the last render. Any
        // exception, for example when no share target exists, is only printed.
        addressCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    String address = getString(R.string.setting_contact_us_address) + addressTextView.getText().toString() + "\n";
                    // The phone line is omitted when the phone view shows empty text, the website
                    // line when the website view shows "--". The phone line ends in a newline.
                    String phone = phoneTextView.getText().toString().equals("") ? "" : getString(R.string.setting_contact_us_tel) + phoneTextView.getText().toString() + "\n";
                    String website = websiteTextView.getText().toString().equals("--") ? "" : getString(R.string.shop_share_text_website) + websiteTextView.getText().toString();
                    sendIntent.putExtra(Intent.EXTRA_TEXT, titleTextView.getText().toString() + "\n" + address + phone + website);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        titleTextView = (TextView) findViewById(R.id.shop_title_textview);
        addressTextView = (TextView) findViewById(R.id.shop_address_textview);
        websiteTextView = (TextView) findViewById(R.id.shop_webstie_textview);
        phoneTextView = (TextView) findViewById(R.id.shop_phone_textview);
        rankTextView = (TextView) findViewById(R.id.shop_rank_textview);
        photoCountTextView = (TextView) findViewById(R.id.total_image_textview);
        commentCountTextView = (TextView) findViewById(R.id.total_comment_textview);
        detailTextView = (TextView) findViewById(R.id.shop_detail_textview);
        petshopImageView = (ImageView) findViewById(R.id.imageView1);
        userRankBar = (RatingBar) findViewById(R.id.shop_user_rank_ratingbar);
        // The header image and the all-photos row both open ShopPhotoActivity, and the comment
        // frame, the all-comments row and the comment list all open ShopCommentActivity, through
        // the shared listener fields.
        imageFrameLayout.setOnClickListener(photoClickListener);
        allPhotoLayout.setOnClickListener(photoClickListener);
        commentFrameLayout.setOnClickListener(commentClickListener);
        allCommentLayout.setOnClickListener(commentClickListener);
        commentHolderLayout.setOnClickListener(commentClickListener);
        // Only a change made by the user opens the dialog. When the cancel handler resets the bar
        // with setRating(0), fromUser is false, so no new dialog opens. A user rating of 0 is
        // ignored as well. The dialog opens without a comment field.
        userRankBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (!fromUser)
                    return;
                if (rating != 0)
                    showRatingDialog(rating,false,null);
            }
        });

        rankThisShopTextView = (TextView) findViewById(R.id.Textview_rank_this_shop);
        commentIcon = (CircularImageView) findViewById(R.id.shop_comment_icon);
        commentNameTextView = (TextView) findViewById(R.id.shop_comment_name);
        commentMsgTextView = (TextView) findViewById(R.id.shop_comment_msg);
        commentDateTextView = (TextView) findViewById(R.id.shop_comment_date);
        commentRatingBar = (RatingBar) findViewById(R.id.shop_comment_ratingbar);
        commentProgressBar = (ProgressBar) findViewById(R.id.progressbar_shop_comment);
        editReviewButton = (Button) findViewById(R.id.Button_edit_review);
        // Reopens the rating dialog with the current own-review rating and message, this time with
        // the comment field shown and the save button label.
        editReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatingDialog(commentRatingBar.getRating(), true,commentMsgTextView.getText().toString());

            }
        });

        // The own-review header is filled once with the user's profile image and nickname.
        // Later renders only change its rating, message and date.
        imageLoader.displayImage(UserPreferences.getUserProfileImage(context),commentIcon,displayOptions);
        commentNameTextView.setText(UserPreferences.getUserNickname(context));
        retryButtonLayout = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
        // Retries the detail load from the error or failure page, but only when isNetworkAvailable(),
        // inherited from BaseActivity, returns true.
        retryButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNetworkAvailable())
                    return;
                loadDetail(petshopId);
            }
        });

        // Opens a geo: URI centred on 0,0 with a query of "lat,lng (name)" taken from
        // content.petshop, so a map app drops a labelled pin at the shop's coordinates.
        findViewById(R.id.shop_address_linearlayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject content = petshopDetail.getJSONObject("content");
                    JSONObject shop = content.getJSONObject("petshop");
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q="+shop.getString("latitude")+","+shop.getString("longitude")+" (" + shop.getString("name")+ ")");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the dialer prefilled with the raw phone value from petshopDetail. ACTION_DIAL only
        // fills in the number and does not place the call.
        findViewById(R.id.shop_phone_linearlayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject content = petshopDetail.getJSONObject("content");
                    JSONObject shop = content.getJSONObject("petshop");
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + shop.getString("phone")));
                    startActivity(phoneIntent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Renders the whole of petshopDetail: header fields, other
     * users' comments, photos, promotions and the user's own review. Every section reads content
     * from the response. A JSONException or any other exception stops rendering at that point,
     * leaving later sections as they were, and the content page is still shown at the end.
     */
    private void showDetail() {
        try {
            LayoutInflater inflater = (((Activity) context).getLayoutInflater());
            JSONObject content = petshopDetail.getJSONObject("content");
            JSONObject shop = content.getJSONObject("petshop");
            // When the app language is "zh", the plain name is used. For any other
            // value, en_name is used, falling back to name when en_name is null. The description
            // and the promotion fields below follow the same rule.
            if (UserPreferences.getLanguage(context).equals("zh"))
                titleTextView.setText(shop.getString("name"));
            else {
                if (shop.isNull("en_name"))
                    titleTextView.setText(shop.getString("name"));
                else
                    titleTextView.setText(shop.getString("en_name"));
            }
            // Unlike the name, the address has no fallback. For any value other than "zh",
            // en_address is read directly, and a missing key throws here and aborts the rest of
            // the render.
            if (UserPreferences.getLanguage(context).equals("zh"))
                addressTextView.setText(shop.getString("address"));
            else
                addressTextView.setText(shop.getString("en_address"));
            addressTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            // An empty website string is shown as "--" instead of leaving the view blank.
            if (shop.getString("website").equals("") || shop.getString("website").isEmpty())
                websiteTextView.setText("--");
            else
                websiteTextView.setText(shop.getString("website"));

            phoneTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            phoneTextView.setText(shop.getString("phone").trim());
            rankTextView.setText(shop.getString("ranking"));
            photoCountTextView.setText(shop.getString("photo_count"));
            commentCountTextView.setText(shop.getString("comment_count"));
            if (UserPreferences.getLanguage(context).equals("zh"))
                detailTextView.setText(shop.getString("description"));
            else{
                if (shop.isNull("en_description"))
                    detailTextView.setText(shop.getString("description"));
                else
                    detailTextView.setText(shop.getString("en_description"));
            }

            // The header banner shows a placeholder while loading, and the no-shop banner when the
            // URL is empty or loading fails. The image is cached in memory and on disk and decoded
            // as RGB_565, which uses half the memory of ARGB_8888.
            DisplayImageOptions bannerOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.image_loading_bg) // resource
                    // or
                    // drawable
                    .showImageForEmptyUri(R.drawable.banner_no_this_shop) // resource
                    // or
                    // drawable
                    .showImageOnFail(R.drawable.banner_no_this_shop) // resource or
                    // drawable
                    .cacheInMemory(true).cacheOnDisk(true)
                    .considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            imageLoader.displayImage(shop.getString("images"), petshopImageView, bannerOptions);
            // Other users' comments come from content.petshop_comment. The list is cleared first
            // so that a reload on resume does not duplicate rows.
            if (petshopDetail.getJSONObject("content").isNull("petshop_comment")==false) {
                final JSONArray comments = petshopDetail.getJSONObject("content").getJSONArray("petshop_comment");
                final String[] labels = {getResources().getString(R.string.shop_comment_useful), getResources().getString(R.string.shop_comment_useless)};
                findViewById(R.id.shop_other_comment_box).setVisibility(View.VISIBLE);
                commentHolderLayout.removeAllViews();
                for (int i = 0; i < comments.length(); i++) {
                    // The user's own comment is skipped here because it is shown in the separate
                    // own-review box from my_petshop_comment. If that skipped entry is the only
                    // one, for example a list of length 1 holding just the user's comment, the
                    // other-comments box is hidden. With two entries where one is the user's, the
                    // box stays visible with one row.
                    if (comments.getJSONObject(i).getString("user_id").equals(UserPreferences.getUserId(context)) == false){
                        View v = inflater.inflate(R.layout.listview_shop_comment_row, null);
                        // Reuses ShopCommentActivity's row holder and the same row layout, so
                        // these rows look like the full comment list.
                        ShopCommentActivity.ShopCommentHolder commentHolder = new ShopCommentActivity.ShopCommentHolder();
                        commentHolder.icon = (CircularImageView) v.findViewById(R.id.shop_comment_icon);
                        commentHolder.name = (TextView) v.findViewById(R.id.shop_comment_name);
                        commentHolder.message = (TextView) v.findViewById(R.id.shop_comment_msg);
                        commentHolder.date = (TextView) v.findViewById(R.id.shop_comment_date);
                        commentHolder.ratingBar = (RatingBar) v.findViewById(R.id.shop_comment_ratingbar);
                        commentHolder.usefulButton = (ImageButton) v.findViewById(R.id.imageButton1);
                        commentHolder.otherLayout = (LinearLayout) v.findViewById(R.id.otherLinearLayout);
                        commentHolder.usefulCount = (TextView) v.findViewById(R.id.shop_comment_useful_count);
                        commentHolder.uselessCount = (TextView) v.findViewById(R.id.shop_comment_useless_count);

                            commentHolder.otherLayout.setVisibility(View.VISIBLE);
                        final int index = i;
                        // Tapping the vote button offers useful or useless. Choice 0 sends "1" and
                        // choice 1 sends "0" to ShopCommentActivity.voteComment for this row's
                        // comment_id. The dialog callback's own parameter i hides the loop
                        // variable, so the row is found through the captured index.
                        commentHolder.usefulButton.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.shop_comment_useful_title);
                                builder.setItems(labels, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        switch (i){
                                            case 0:
                                                try {
                                                    ShopCommentActivity.voteComment(context,
                                                            UserPreferences.getUserId(context),
                                                            comments.getJSONObject(index).getString("comment_id"),
                                                            UserPreferences.getUserToken(context),"1");
                                                } catch(JSONException e){
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case 1:
                                                try {
                                                    ShopCommentActivity.voteComment(context,
                                                            UserPreferences.getUserId(context),
                                                            comments.getJSONObject(index).getString("comment_id"),
                                                            UserPreferences.getUserToken(context),"0");
                                                } catch(JSONException e){
                                                    e.printStackTrace();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                builder.show();
                            }
                        });

                        DisplayImageOptions photo_owner_options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(R.drawable.image_loading_bg) // resource
                                // or
                                // drawable
                                .showImageForEmptyUri(R.drawable.photo_owner) // resource
                                // or
                                // drawable
                                .showImageOnFail(R.drawable.photo_owner) // resource or
                                // drawable

                                .cacheInMemory(true).cacheOnDisk(true)
                                .considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                                .bitmapConfig(Bitmap.Config.RGB_565).build();
                        // Reviewer avatars fall back to the photo_owner drawable when the URL is
                        // empty or fails to load.
                        imageLoader.displayImage(comments.getJSONObject(i).getString("profile_image"), commentHolder.icon, photo_owner_options);
                        commentHolder.name.setText(StringUtils.decode(comments.getJSONObject(i).getString("nickname")));
                        // A comment that is blank after trimming hides the message view, so a
                        // rating-only review shows no empty line.
                        if (comments.getJSONObject(i).getString("comment").trim().isEmpty() || comments.getJSONObject(i).getString("comment").trim().equals(""))
                            commentHolder.message.setVisibility(View.GONE);
                        else
                            commentHolder.message.setText(StringUtils.decode(comments.getJSONObject(i).getString("comment")));
                        commentHolder.date.setText(PetUtils.getTimeAgo(comments.getJSONObject(i).getString("last_updated"), context));
                        // Float.valueOf throws on a ranking that is not numeric. The outer catch
                        // ends the render there, and the remaining rows and sections are left
                        // unrendered.
                        commentHolder.ratingBar.setRating(Float.valueOf(comments.getJSONObject(i).getString("ranking")));

                        // The useful count starts visible and the useless count starts hidden for
                        // every row. The useless text is still filled in below but stays hidden.
                        commentHolder.usefulCount.setVisibility(View.VISIBLE);
                        commentHolder.uselessCount.setVisibility(View.GONE);

                        // A good value of "" or "0" hides the useful count. Otherwise a value such
                        // as "3" is shown as "3 " followed by the useful-by-user label.
                        if (comments.getJSONObject(i).getString("good").equals("") || comments.getJSONObject(i).getString("good").equals("0")) {
                            commentHolder.usefulCount.setVisibility(View.GONE);
                            commentHolder.usefulCount.setText("0");
                        } else {
                            commentHolder.usefulCount.setText(comments.getJSONObject(i).getString("good") + " " + getString(R.string.shop_comment_useful_by_user));
                        }
                        if (comments.getJSONObject(i).getString("bad").equals(""))
                            commentHolder.uselessCount.setText("0");
                        else
                            commentHolder.uselessCount.setText(comments.getJSONObject(i).getString("bad") + " bad");

                        commentHolderLayout.addView(v);
                    } else if(comments.length() == 1) {
                        findViewById(R.id.shop_other_comment_box).setVisibility(View.GONE);
                    }
                }
            }
            else{
                findViewById(R.id.shop_other_comment_box).setVisibility(View.GONE);
            }
            // Photos come from content.petshop_photo. Each one becomes an ImageView sized by
            // DensityUtil.dpToPx(context, 400), cast to int for both width and height, with weight
            // 1, centred vertically in the holder row.
            if (petshopDetail.getJSONObject("content").isNull("petshop_photo")==false) {
                final JSONArray photos = petshopDetail.getJSONObject("content").getJSONArray("petshop_photo");
                int displaySize = (int) DensityUtil.dpToPx(context, 400);
                photoHolderLayout.removeAllViews();
                photoHolderLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.shop_photo_box_part1).setVisibility(View.VISIBLE);
                findViewById(R.id.shop_photo_box_part2).setVisibility(View.VISIBLE);

                for (int i = 0; i < photos.length(); i++) {
                    // Each image has its own LayoutParams. From the second image on, setMargins
                    // gives it a 10 px left margin.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displaySize, displaySize, 1);
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;
                    ImageView img = new ImageView(context);
                    img.setAdjustViewBounds(true);
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (i >= 1) {
                        layoutParams.setMargins(10, 0, 0, 0);
                        img.setLayoutParams(layoutParams);
                    } else {
                        img.setLayoutParams(layoutParams);
                    }
                    imageLoader.displayImage(photos.getJSONObject(i).getString("full_url"), img, displayOptions);
                    photoHolderLayout.addView(img);
                    final int index = i;
                    // Tapping a photo opens the viewer with the whole photo array as JSON and
                    // SELECTINDEX set to this photo's position. For example, tapping the third
                    // image opens the viewer at index 2.
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(context, PhotoImageViewPagerActivity.class);
                            i.putExtra("json", photos.toString());
                            i.putExtra("SELECTINDEX", index);
                            context.startActivity(i);
                        }
                    });
                }

            }
            else{
                photoHolderLayout.setVisibility(View.GONE);
                findViewById(R.id.shop_photo_box_part1).setVisibility(View.GONE);
                findViewById(R.id.shop_photo_box_part2).setVisibility(View.GONE);
            }
            // Promotions are rendered as coupon rows reusing PromotionList2Activity's holder.
            // Their icons are not given the EXACTLY scale type that the other image options use.
            if (petshopDetail.getJSONObject("content").isNull("promotion")==false) {
                final JSONArray promotion = petshopDetail.getJSONObject("content").getJSONArray("promotion");
                findViewById(R.id.shop_promotion_box).setVisibility(View.VISIBLE);
                promotionHolderLayout.removeAllViews();
                DisplayImageOptions photo_owner_options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.image_loading_bg) // resource
                        // or
                        // drawable
                        .showImageForEmptyUri(R.drawable.photo_owner) // resource
                        // or
                        // drawable
                        .showImageOnFail(R.drawable.photo_owner) // resource or
                        // drawable

                        .cacheInMemory(true).cacheOnDisk(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
                for (int i = 0; i < promotion.length(); i++) {
                    View v = inflater.inflate(R.layout.listview_shop_coupon_row, null,false);
                    // The row's JSONObject is final so the click listener can pass it on to
                    // openPromotion later.
                    final JSONObject object = promotion.getJSONObject(i);
                    PromotionList2Activity.ViewHolder viewholder = new PromotionList2Activity.ViewHolder();
                    viewholder.icon = (ImageView) v
                            .findViewById(R.id.imageView1);
                    viewholder.field1Text = (TextView) v
                            .findViewById(R.id.textView1);
                    viewholder.field2Text = (TextView) v
                            .findViewById(R.id.textView2);
                    viewholder.validUntilText = (TextView) v
                            .findViewById(R.id.textView3);
                    viewholder.frame = (FrameLayout) v
                            .findViewById(R.id.framelayout);
                    imageLoader.displayImage(
                            object.getString("small_icon"),
                            viewholder.icon, photo_owner_options);

                    if (UserPreferences.getLanguage(context).equals("zh"))
                        viewholder.field1Text.setText(object.getString("field1"));
                    else {
                        if (object.isNull("en_field1"))
                            viewholder.field1Text.setText(object.getString("field1"));
                        else
                            viewholder.field1Text.setText(object.getString("en_field1"));
                    }
                    if (UserPreferences.getLanguage(context).equals("zh"))
                        viewholder.field2Text.setText(object.getString("field2"));
                    else {
                        if (object.isNull("en_field2"))
                            viewholder.field2Text.setText(object.getString("field2"));
                        else
                            viewholder.field2Text.setText(object.getString("en_field2"));
                    }
                    // The end date string is shown as received, after the valid-until label and a
                    // space.
                    viewholder.validUntilText.setText(getResources().getString(R.string.shop_coupon_valid_until) + " " + object.getString("enddate"));

                    viewholder.frame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                openPromotion(object.getString("promotion_id"),object.getString("mode"),object);
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    });
                    promotionHolderLayout.addView(v);
                }
            }
            else{
                findViewById(R.id.shop_promotion_box).setVisibility(View.GONE);
            }
            // content.my_petshop_comment decides the own-review state. When present, the rating
            // bar for new ratings is hidden and the review box shows the stored rating, message
            // and relative date. When absent, the box is hidden and the empty rating bar is shown.
            if (petshopDetail.getJSONObject("content").isNull("my_petshop_comment")==false) {
                hasOwnComment = true;
                commentProgressBar.setVisibility(View.GONE);
                findViewById(R.id.linearlayout_shop_comment_box).setVisibility(View.VISIBLE);
                userRankBar.setVisibility(View.GONE);
                JSONObject ownComment = petshopDetail.getJSONObject("content").getJSONObject("my_petshop_comment");
                commentRatingBar.setRating(Float.valueOf(ownComment.getString("ranking")));
                // A blank message both hides and clears the text view, so the edit dialog opened
                // from editReviewButton is prefilled with an empty comment.
                if(!ownComment.getString("comment").trim().equals("") && !ownComment.getString("comment").trim().isEmpty()) {
                    commentMsgTextView.setVisibility(View.VISIBLE);
                    commentMsgTextView.setText(StringUtils.decode(ownComment.getString("comment")));
                } else {
                    commentMsgTextView.setVisibility(View.GONE);
                    commentMsgTextView.setText("");
                }
                commentDateTextView.setText(PetUtils.getTimeAgo(ownComment.getString("last_updated"),context));
                rankThisShopTextView.setText(R.string.shop_your_review);
            } else{
                hasOwnComment = false;
                commentProgressBar.setVisibility(View.GONE);
                findViewById(R.id.linearlayout_shop_comment_box).setVisibility(View.GONE);
                userRankBar.setVisibility(View.VISIBLE);
            }
        } catch(JSONException e){
            e.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
        // Always runs, even after a caught exception, so the loading page is replaced by the
        // content page even when the render stopped partway.
        viewAnimator.setDisplayedChild(0);
    }

    /**
     * Builds a RatingDialog starting from the given rating. With hasComment false, the comment
     * field is hidden, which is the quick-rating path. With true, the save label is used and any
     * non-null comment is prefilled.
     */
    private void showRatingDialog(float rating, boolean hasComment,String comment){
        Logger.debug(logTag, ""+rating);
        RatingDialog ratingDialog =new RatingDialog(context,rating);
        if(hasComment) {
            ratingDialog.setSaveButtonText(R.string.shop_rank_comment_box_save);
            if(comment != null)
                ratingDialog.setCommentText(comment);
        }
        else {
            ratingDialog.setCommentVisibility(View.GONE);
        }
        // Cancelling resets the new-rating bar to 0 so a dismissed rating is not left showing as
        // if it were saved.
        ratingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                userRankBar.setRating(0);
            }
        });
        // On save, the input areas are swapped for the progress bar before the request goes out,
        // and submitComment's callbacks restore the layout.
        ratingDialog.setValueListener(new ActivityCallbacks.ValueListener() {
            @Override
            public void onValue(String comment, float rating) {
                Logger.debug(logTag, comment+":"+rating);
                userRankBar.setVisibility(View.GONE);
                commentProgressBar.setVisibility(View.VISIBLE);
                findViewById(R.id.linearlayout_shop_comment_box).setVisibility(View.GONE);
                submitComment(comment, rating);
            }
        });
        // The dialog's done callback deletes the user's review. The progress bar is shown and
        // deleteComment hides the review box.
        ratingDialog.setDoneListener(new ActivityCallbacks.DoneListener() {
            @Override
            public void onDone() {
                commentProgressBar.setVisibility(View.VISIBLE);
                deleteComment();
            }
        });
        ratingDialog.show();
    }

    /**
     * Posts set_petshop_comment with the encoded comment and the rating as a float string, for
     * example 4.0f sent as "4.0". The same call both creates and updates the user's review.
     * AppServerClient reports through onFailure, onError or onResult.
     */
    private void submitComment(final String comment, final float rating){
        RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "set_petshop_comment");
        params.put("petshop_id", petshopId);
        params.put("user_token", UserPreferences.getUserToken(this));
        params.put("comment", StringUtils.encode(comment+""));
        params.put("ranking", rating + "");
        new AppServerClient(context, new ActivityCallbacks.ApiResultListener(){
            @Override
            public void onFailure(int statusCode,
                                  Header[] headers, byte[] responseBody,
                                  Throwable error) {
                try {
                    ToastUtil.showHttpError(context, statusCode);
                    // After a failed request, the layout goes back to the state before the dialog:
                    // the review box if a review exists, otherwise the empty rating bar.
                    if (hasOwnComment) {
                        commentProgressBar.setVisibility(View.GONE);
                        findViewById(R.id.linearlayout_shop_comment_box).setVisibility(View.VISIBLE);
                        userRankBar.setVisibility(View.GONE);
                    } else {
                        commentProgressBar.setVisibility(View.GONE);
                        findViewById(R.id.linearlayout_shop_comment_box).setVisibility(View.GONE);
                        userRankBar.setVisibility(View.VISIBLE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(int code, String message) {
                try {
                    ToastUtil.showToast(context, getResources().getString(R.string.warning_error));
                    if (hasOwnComment) {
                        commentProgressBar.setVisibility(View.GONE);
                        findViewById(R.id.linearlayout_shop_comment_box).setVisibility(View.VISIBLE);
                        userRankBar.setVisibility(View.GONE);
                    } else {
                        commentProgressBar.setVisibility(View.GONE);
                        findViewById(R.id.linearlayout_shop_comment_box).setVisibility(View.GONE);
                        userRankBar.setVisibility(View.VISIBLE);
                        // Only onError also resets the rating bar to 0. The onFailure path leaves
                        // the bar with its last rating.
                        userRankBar.setRating(0);
                    }
                }catch (Resources.NotFoundException e){
                    e.printStackTrace();
                }

            }
            @Override
            public void onResult(JSONObject json) {
                try {
                    commentProgressBar.setVisibility(View.GONE);
                    findViewById(R.id.linearlayout_shop_comment_box).setVisibility(View.VISIBLE);
                    commentRatingBar.setRating(rating);
                    if(comment.trim().equals("")||comment == null) {
                        commentMsgTextView.setVisibility(View.GONE);
                        commentMsgTextView.setText("");
                    } else {
                        commentMsgTextView.setVisibility(View.VISIBLE);
                        commentMsgTextView.setText(comment);
                    }
                    commentDateTextView.setText(R.string.common_just);
                    userRankBar.setVisibility(View.GONE);
                    rankThisShopTextView.setText(R.string.shop_your_review);
                    // The count grows only when this was the first review. Editing an existing
                    // review keeps it unchanged: "12" becomes "13" on the first save and stays
                    // "13" on later edits. hasOwnComment is then set so later saves count as
                    // edits.
                    if(hasOwnComment == false){
                        int oldCount = Integer.parseInt(commentCountTextView.getText().toString());
                        oldCount+=1;
                        commentCountTextView.setText("" + oldCount);
                    }
                    ToastUtil.showToast(context, getResources().getString(R.string.shop_comment_success));
                    hasOwnComment = true;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).post(params);
    }

    /**
     * Hides the review box right away and posts set_del_petshop_comment. On failure or error the
     * box is shown again. On success the screen returns to the unrated state.
     */
    private void deleteComment(){
        findViewById(R.id.linearlayout_shop_comment_box).setVisibility(View.GONE);
        RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "set_del_petshop_comment");
        params.put("petshop_id", petshopId);
        params.put("user_token", UserPreferences.getUserToken(this));
        new AppServerClient(context, new ActivityCallbacks.ApiResultListener(){
            @Override
            public void onFailure(int statusCode,
                                  Header[]headers, byte[] responseBody,
                                  Throwable error) {
                try {
                    ToastUtil.showHttpError(context, statusCode);
                    commentProgressBar.setVisibility(View.GONE);
                    findViewById(R.id.linearlayout_shop_comment_box).setVisibility(View.VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(int code, String message) {
                try{
                    ToastUtil.showToast(context, getResources().getString(R.string.warning_error));
                    commentProgressBar.setVisibility(View.GONE);
                    findViewById(R.id.linearlayout_shop_comment_box).setVisibility(View.VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            @Override
            public void onResult(JSONObject json) {
                try {
                    commentProgressBar.setVisibility(View.GONE);
                    findViewById(R.id.linearlayout_shop_comment_box).setVisibility(View.GONE);
                    userRankBar.setVisibility(View.VISIBLE);
                    userRankBar.setRating(0);
                    rankThisShopTextView.setText(R.string.shop_rank_this_shop);
                    // The count drops only when a review was known to exist. For example "13"
                    // becomes "12", and hasOwnComment is cleared so a second delete cannot lower
                    // it again.
                    if(hasOwnComment == true){
                        int oldCount = Integer.parseInt(commentCountTextView.getText().toString());
                        oldCount-=1;
                        commentCountTextView.setText("" + oldCount);
                    }
                    hasOwnComment = false;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).post(params);
    }


    /**
     * Acts on the promotion's mode. Mode "1" opens its full_image in the photo viewer, mode "2"
     * does nothing, and any other mode opens ShopPromotionDetailActivity for the promotion_id.
     */
    private void openPromotion(String promotionId, String mode, JSONObject object) {
        Logger.debug(logTag,promotionId);
        Logger.debug(logTag,mode);
        Logger.debug(logTag, object.toString());
        try {
            if(mode.equals("1")) {
                // The viewer expects an array of photo objects, so a one-element array is built
                // with original_url, thumb_url and full_url all set to the same full_image. No
                // SELECTINDEX is passed.
                JSONObject o = new JSONObject();
                o.put("original_url",object.getString("full_image"));
                o.put("thumb_url", object.getString("full_image"));
                o.put("full_url", object.getString("full_image"));
                JSONArray folder = new JSONArray();
                folder.put(o);
                Intent showPhoto = new Intent(context, PhotoImageViewPagerActivity.class);
                showPhoto.putExtra("json", folder.toString());
                context.startActivity(showPhoto);
            }
            else if(mode.equals("2")){

            }
            else {
                Intent intent = new Intent(context, ShopPromotionDetailActivity.class);
                intent.putExtra("promotion_id", promotionId);
                context.startActivity(intent);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Shows the animator's loading child (1), then posts get_petshop_detail. Server errors show
     * child 2, transport failures show child 3, and a result is stored and rendered, which ends on
     * child 0.
     */
    private void loadDetail(String petshopId){
        viewAnimator.setDisplayedChild(1); //load viewanimator
        RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "get_petshop_detail");
        params.put("petshop_id", petshopId);
        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onFailure(int statusCode,
                    Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    if (context != null)
                        viewAnimator.setDisplayedChild(3);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(int code, String message) {
                try {
                    if (context != null)
                        viewAnimator.setDisplayedChild(2);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onResult(JSONObject results) {
                try{
                    // Each callback checks context before touching views, in case the request
                    // completes while the activity is going away.
                    if(context != null) {
                        petshopDetail = results;
                        showDetail();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }).post(params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.shop_profile_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The add-photo item opens the source chooser. Every item, this one included, is still passed
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.profile_add_photo) {
            Logger.debug(logTag, "onClick");
            showPhotoSourceDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers two choices: index 0 picks from the gallery and index 1 takes a photo with the
     * camera. Each choice dismisses the dialog after starting its flow.
     */
    private void showPhotoSourceDialog() {
        String[] options = { getResources().getString(R.string.common_choose_from_gallery), getResources().getString(R.string.common_take_photo_with_camera) };

        AlertDialog.Builder builder = new AlertDialog.Builder(ShopProfileActivity.this);
        builder.setTitle(R.string.common_select);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    pickFromGallery();
                    dialog.dismiss();
                } else if (item == 1) {
                    takePhoto();
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Creates the temp file before starting ACTION_PICK, so onActivityResult has a file to copy
     * the picked image into. If no app handles the pick, or the file cannot be created, nothing
     * starts and nothing is reported.
     */
    private void pickFromGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        if (pickIntent.resolveActivity(getPackageManager()) != null) {
            photoFile = null;
            try {
                photoFile = BitmapSaver.createImageFile(context); // create a
                // temp file
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, pickRequestCode);
            }
        }
    }

    /**
     * The camera is told through EXTRA_OUTPUT to write straight into photoFile. That is why the
     * camera result in onActivityResult only needs to show the preview and never reads the
     * returned data.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            photoFile = null;
            try {
                photoFile = BitmapSaver.createImageFile(context); // create a
                // temp file
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, cameraRequestCode);
            }
        }
    }

    /**
     * Shows the picked or captured file in a confirm dialog before uploading. The image view is
     * set to half the display height, for example 960 px on a 1920 px tall screen. The dialog
     * cannot be cancelled or closed by touching outside it, so only its two buttons close it.
     */
    private void showUploadPreview(){
        previewDialog = new ConfirmDialog(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.shop_upload_image_preview, null);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
        imageView.getLayoutParams().height = height/2;
        imageLoader.displayImage("file://"+photoFile.getPath(),imageView,displayOptions);
        previewDialog.setType(ConfirmDialog.DialogType.TYPE_TEXT_TWO_BUTTON);
        previewDialog.setContentView(view);
        previewDialog.setCancelable(false);
        previewDialog.setCanceledOnTouchOutside(false);
        previewDialog.setNegativeListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                previewDialog.dismiss();
            }
        });
        previewDialog.setPositiveText(R.string.shop_upload);
        // The right button starts the upload. The dialog stays open until the upload succeeds, and
        // a failure leaves it open so the user can retry or close it.
        previewDialog.setPositiveListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                uploadPhoto();
            }
        });
        previewDialog.show();
    }

    /**
     * Uploads photoFile as a multipart field named origin_url with set_petshop_photo. It posts
     * directly with an AsyncHttpClient from AppServerClient.createClient instead of post, so the
     * reply's rscode is read here.
     */
    private void uploadPhoto(){

        try {
            RequestParams params = new RequestParams();
            // Adding the file comes before show(), so if the file is missing the
            // FileNotFoundException is caught before any progress dialog appears.
            params.put("origin_url", photoFile);
            params.put("app_id", "2");
            params.put("user_id", UserPreferences.getUserId(context));
            params.put("mode", "set_petshop_photo");
            params.put("petshop_id", petshopId);
            String url = ApiUrls.getBaseUrl();
            AsyncHttpClient client = AppServerClient.createClient(context);
            // The dialog is shown with its resize message first. onStart switches it to the upload
            // message when the request actually begins.
            uploadProgress.setCancelable(false);
            uploadProgress.show();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode,
                                      Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    Logger.debug(logTag, error.toString()+" "+statusCode);
                    Logger.w(logTag, "onFailure");
                    uploadProgress.dismiss();
                    ToastUtil.showToast(context, R.string.warning_network_problem);
                }
                @Override
                public void onStart(){
                    super.onStart();
                    Logger.debug(logTag, "start Post");
                    uploadProgress
                            .setMessage(R.string.common_upload_photo_upload);
                }
                @Override
                public void onSuccess(int statusCode,
                                      Header[] headers, byte[] responseBody) {
                    // When the server accepts the photo both dialogs close, and a confirmation says
                    // the photo is waiting for admin approval. The profile is not reloaded here.
                    uploadProgress.dismiss();
                    try {
                        if (!new JSONObject(new String(responseBody)).getString("rscode").equals("0")) {
                            ToastUtil.showToast(context, R.string.warning_error);
                            return;
                        }
                    } catch (JSONException e) {
                        ToastUtil.showToast(context, R.string.warning_error);
                        return;
                    }
                    previewDialog.dismiss();
                    ConfirmDialog confirmDialog= new ConfirmDialog(context);
                    confirmDialog.setMessage(R.string.shop_wait_admin_approve);
                    confirmDialog.show();
                    Logger.debug(logTag, new String(responseBody));
                }
                // The percentage is bytesWritten over totalSize times 100, cast to int. For
                // example, 512 of 2048 bytes gives 0.25 × 100 = 25. When bytesWritten reaches
                // totalSize the dialog is marked done.
                @Override
                public void onProgress( long bytesWritten,
                                        long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    uploadProgress.setMax(100);
                    uploadProgress
                            .setProgress((int) (((double) bytesWritten / (double) totalSize) * 100));

                    if (bytesWritten >= totalSize) {
                        uploadProgress.setDone(true);
                    }
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on RESULT_OK, so cancelled pickers leave photoFile unused. The camera result goes
     * straight to the preview because the image is already in photoFile. A gallery result is
     * copied into photoFile first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
                if (resultCode == RESULT_OK) {
                    showUploadPreview();
                }
            } else if (requestCode == pickRequestCode) {

                if (resultCode == RESULT_OK) {

                    InputStream stream = null;
                    // The picked content URI is read through the ContentResolver and copied into
                    // the temp file, so the preview and upload can treat gallery and camera images
                    // the same way. Any failure is logged and no preview is shown.
                    try {
                        // Copy the picked image into the temp file.
                        stream = getContentResolver().openInputStream(
                                data.getData());

                        // Create an output stream to write the image into.
                        FileOutputStream output = new FileOutputStream(photoFile);

                        // Copy the stream into the output stream.
                        BitmapSaver.copyStream(stream, output);

                        // Close the streams.
                        output.close();
                        stream.close();
                        showUploadPreview();
                    } catch (Exception e) {
                        Logger.error(logTag, "Error while creating temp file", e);
                    }

                }
            } else if (requestCode == cropRequestCode) {
                if (resultCode == RESULT_OK) {
                    if (resultCode == RESULT_OK) {
                        // A crop result without an image-path extra is ignored. Otherwise
                        // photoFile is passed to BitmapSaver.compressImage.
                        if (data.getStringExtra("image-path") == null) {
                            return;
                        }
                        BitmapSaver.compressImage(photoFile);
                        BitmapFactory.decodeFile(photoFile.getPath());
                    }
                }
            }
        }
    }

    /**
     * Opens the shop's photo list. It is shared by the header image and the all-photos row.
     */
    View.OnClickListener photoClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ShopPhotoActivity.class);
            intent.putExtra("petshop_id",petshopId);
            startActivity(intent);
        }
    };

    /**
     * Opens the shop's full comment list. It is shared by the comment frame, the all-comments row
     * and the comment holder.
     */
    View.OnClickListener commentClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ShopCommentActivity.class);
            intent.putExtra("petshop_id",petshopId);
            startActivity(intent);
        }
    };

    /**
     * Reports the start step to AppStartTrace under this class's name before the superclass runs,
     * in the same way as onCreate and onResume.
     */
    @Override
    protected void onStart(){
        AppStartTrace.setLauncherActivityOnStartTime(
                "com.dravotec.petnfans.activity.shop.ShopProfileActivity");
        super.onStart();
    }
}
