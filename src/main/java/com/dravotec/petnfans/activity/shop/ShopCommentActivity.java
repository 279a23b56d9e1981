/*
 * Shows the comments for one pet shop and lets the user vote other people's comments useful or
 * useless. onCreate reads the petshop_id extra, builds the avatar image options and wires the
 * retry button, then calls loadComments. loadComments posts a get_petshop_comment request and
 * moves the ViewAnimator between its content, pending, error and failure children. A successful
 * result is wrapped in CommentAdapter, which binds each JSON comment to a recycled row and opens a
 * two-choice dialog from the vote button. The choice is sent through the static voteComment, which
 * shows feedback only on success.
 */
package com.dravotec.petnfans.activity.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.widgets.CircularImageView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCommentActivity extends BaseActivity {

    /**
     * Child 0 holds the list, child 1 is shown while a request is pending, child 2 after onError
     * and child 3 after onFailure, as loadComments sets them.
     */
    private ViewAnimator viewAnimator;

    private ListView commentList;

    private String petshopId;

    /**
     * Last successful response; its content array is what the adapter shows.
     */
    private JSONObject commentData;

    private LinearLayout retryButton;

    /**
     * Stored as each row's tag so that recycled rows skip the findViewById lookups.
     */
    public static class ShopCommentHolder {
        CircularImageView icon;

        TextView name;

        TextView message;

        TextView date;

        TextView usefulCount;

        TextView uselessCount;

        RatingBar ratingBar;

        ImageButton usefulButton;

        /**
         * Wraps the vote controls and is hidden on rows written by the current user.
         */
        LinearLayout otherLayout;
    }

    public ShopCommentActivity() {
        super(R.string.shop_comment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Records the resume time for Firebase Performance's app start trace, keyed by this class
        // name, before the base class runs.
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.shop.ShopCommentActivity");
        super.onResume();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.shop.ShopCommentActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_comment);
        // Avatar options: a placeholder while loading, and the owner photo when the URL is empty
        // or the load fails; images are cached in memory and on disk and decoded as RGB_565, which
        // uses two bytes per pixel instead of four.
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_bg)
                .showImageForEmptyUri(R.drawable.photo_owner)
                .showImageOnFail(R.drawable.photo_owner)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The shop whose comments are requested; every load sends it as petshop_id.
        this.petshopId = getIntent().getStringExtra("petshop_id");
        if (petshopId == null) {
            finish();
        }
        Logger.debug(tag, petshopId);
        this.viewAnimator = (ViewAnimator)this.findViewById(R.id.viewAnimator1);
        this.commentList = (ListView)this.findViewById(R.id.listView1);
        this.retryButton = (LinearLayout)this.findViewById(R.id.viewanimator_retry_button);
        this.retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a network the tap does nothing, and the current error or failure child
                // stays visible.
                if (!isNetworkAvailable()) {
                    return;
                }
                ShopCommentActivity.this.loadComments();
            }
        });
        loadComments();
    }

    private void loadComments() {
        // Show the pending child until one of the callbacks below replaces it.
        this.viewAnimator.setDisplayedChild(1);
        RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "get_petshop_comment");
        params.put("petshop_id", petshopId);
        new AppServerClient(this.context, new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ShopCommentActivity.this.viewAnimator.setDisplayedChild(3);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                ShopCommentActivity.this.viewAnimator.setDisplayedChild(2);
            }

            @Override
            public void onResult(JSONObject result) {
                // The content child is shown before the array is read, so a response without a
                // content array leaves the list with its previous adapter, or none, and only
                // prints the exception.
                ShopCommentActivity.this.viewAnimator.setDisplayedChild(0);
                ShopCommentActivity.this.commentData = result;
                try {
                    // Each load builds a fresh adapter that replaces any earlier one, so a retry
                    // rebuilds the whole list.
                    ShopCommentActivity.this.commentList.setAdapter(new CommentAdapter(context, commentData.getJSONArray("content")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).post(params);
    }

    /**
     * Binds rows straight from the JSONArray by index; getItem and getItemId return fixed
     * placeholders, so nothing may rely on item lookups or stable ids.
     */
    private class CommentAdapter extends BaseAdapter {

        private Context context;

        private JSONArray comments;

        public CommentAdapter(Context context, JSONArray data) {
            this.context = context;
            this.comments = data;
        }

        @Override
        public int getCount() {
            return this.comments.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            final ShopCommentHolder holder;
            if (view == null) {
                // On a row's first use, inflate it without attaching it to the parent, because
                // ListView adds the row itself, and cache its children in a holder.
                view = ((Activity)this.context).getLayoutInflater().inflate(R.layout.listview_shop_comment_row, parent, false);
                holder = new ShopCommentHolder();
                holder.icon = (CircularImageView)view.findViewById(R.id.shop_comment_icon);
                holder.name = (TextView)view.findViewById(R.id.shop_comment_name);
                holder.message = (TextView)view.findViewById(R.id.shop_comment_msg);
                holder.date = (TextView)view.findViewById(R.id.shop_comment_date);
                holder.ratingBar = (RatingBar)view.findViewById(R.id.shop_comment_ratingbar);
                holder.usefulButton = (ImageButton)view.findViewById(R.id.imageButton1);
                holder.otherLayout = (LinearLayout)view.findViewById(R.id.otherLinearLayout);
                holder.usefulCount = (TextView)view.findViewById(R.id.shop_comment_useful_count);
                holder.uselessCount = (TextView)view.findViewById(R.id.shop_comment_useless_count);
                view.setTag(holder);
            } else {
                holder = (ShopCommentHolder)view.getTag();
            }

            try {
                // Dialog labels, in the order the choice handler maps to votes: index 0 is useful
                // and index 1 is useless.
                final String[] options = new String[] {
                        ShopCommentActivity.this.getResources().getString(R.string.shop_comment_useful),
                        ShopCommentActivity.this.getResources().getString(R.string.shop_comment_useless)
                };
                // Own comments cannot be rated
                if (this.comments.getJSONObject(position).getString("user_id").equals(UserPreferences.getUserId(this.context))) {
                    // A row whose user_id key is missing throws here, and the rest of that row
                    // keeps whatever the recycled view last showed.
                    holder.otherLayout.setVisibility(View.GONE);
                } else {
                    holder.otherLayout.setVisibility(View.VISIBLE);
                }
                // Kept final so the click listener below votes for this row's comment even after
                // scrolling rebinds the view.
                final JSONObject comment = this.comments.getJSONObject(position);
                ShopCommentActivity.this.imageLoader.displayImage(this.comments.getJSONObject(position).getString("profile_image"), holder.icon, ShopCommentActivity.this.displayOptions);
                holder.name.setText(StringUtils.decode(this.comments.getJSONObject(position).getString("nickname")));
                // Blank or whitespace-only comments hide the message line; any other comment is
                // shown untrimmed after decoding.
                if (this.comments.getJSONObject(position).getString("comment").trim().isEmpty() || this.comments.getJSONObject(position).getString("comment").trim().equals("")) {
                    holder.message.setVisibility(View.GONE);
                } else {
                    holder.message.setVisibility(View.VISIBLE);
                    holder.message.setText(StringUtils.decode(this.comments.getJSONObject(position).getString("comment")));
                }
                holder.date.setText(PetUtils.getTimeAgo(this.comments.getJSONObject(position).getString("last_updated"), this.context));
                // ranking arrives as a string and is parsed to a float, so "4" sets a rating of
                // 4.0.
                holder.ratingBar.setRating(Float.valueOf(this.comments.getJSONObject(position).getString("ranking")));
                // Visibility is reset on every bind because a recycled row may carry the previous
                // row's state; uselessCount is hidden here and never made visible, so its text
                // below is set but not shown.
                holder.usefulCount.setVisibility(View.VISIBLE);
                holder.uselessCount.setVisibility(View.GONE);
                // A good value of "" or "0" hides the count; "3" shows "3 " followed by the
                // useful-by-user string.
                if (this.comments.getJSONObject(position).getString("good").equals("") || this.comments.getJSONObject(position).getString("good").equals("0")) {
                    holder.usefulCount.setVisibility(View.GONE);
                    holder.usefulCount.setText("0");
                } else {
                    holder.usefulCount.setText(this.comments.getJSONObject(position).getString("good") + " " + ShopCommentActivity.this.getString(R.string.shop_comment_useful_by_user));
                }
                if (this.comments.getJSONObject(position).getString("bad").equals("")) {
                    holder.uselessCount.setText("0");
                } else {
                    holder.uselessCount.setText(this.comments.getJSONObject(position).getString("bad") + " bad");
                }
                // The listener is replaced on each bind, so a recycled button never keeps the
                // previous row's comment.
                holder.usefulButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            Logger.debug(tag, comment.getString("user_id"));
                            AlertDialog.Builder builder = new AlertDialog.Builder(CommentAdapter.this.context);
                            builder.setTitle(R.string.shop_comment_useful_title);
                            builder.setItems(options, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index into options: 0 sends good=1 and 1 sends
                                    // good=0, while dismissing the dialog sends nothing.
                                    switch (which) {
                                    case 0:
                                        try {
                                            ShopCommentActivity.voteComment(CommentAdapter.this.context, UserPreferences.getUserId(CommentAdapter.this.context), comment.getString("comment_id"), UserPreferences.getUserToken(CommentAdapter.this.context), "1");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 1:
                                        try {
                                            ShopCommentActivity.voteComment(CommentAdapter.this.context, UserPreferences.getUserId(CommentAdapter.this.context), comment.getString("comment_id"), UserPreferences.getUserToken(CommentAdapter.this.context), "0");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                }
                            });
                            builder.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }

    }

    /**
     * Posts one vote as mode set_petshop_comment_comment with the caller's id and token; good is
     * "1" for useful or "0" for useless. Only onResult shows a toast, because onError and
     * onFailure are empty, so a rejected or failed vote gives no feedback. The list is not
     * reloaded here, so the shown counts change only on the next load.
     */
    public static void voteComment(Context context, String userId, String commentId, String userToken, String good) {
        try {
            RequestParams params = new RequestParams();
            params.put("app_id", "2");
            params.put("user_id", userId);
            params.put("mode", "set_petshop_comment_comment");
            params.put("comment_id", commentId);
            params.put("good", good);
            params.put("user_token", userToken);
            new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {
                @Override
                public void onResult(JSONObject obj) {
                    ToastUtil.showToast(context, context.getResources().getString(R.string.shop_comment_success));
                }

                @Override
                public void onError(int code, String errorMsg) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            }).post(params);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // Records the start time for the app start trace before the base onStart.
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.shop.ShopCommentActivity");
        super.onStart();
    }
}
