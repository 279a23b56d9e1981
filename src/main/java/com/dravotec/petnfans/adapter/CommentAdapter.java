/*
 * Binds a JSON array of comments to list rows, showing nickname, decoded content, relative time,
 * avatar and a like counter with a like toggle. Tapping the like toggle changes the row's JSON and
 * labels at once, then posts the change through AppServerClient; tapping the counter opens the
 * list of likers, and tapping the avatar or nickname opens the commenter's profile. The comments
 * array is owned by the adapter and changed in place by likes, addComment and removeComment, while
 * setComments replaces it. A shared timestamp throttles like taps across all rows.
 */
package com.dravotec.petnfans.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.community.CommunityProfileBaseListView;
import com.dravotec.petnfans.activity.community.CommunityUserProfile;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.widgets.CircularImageView;
import com.dravotec.petnfans.widgets.ExpandableTextView;

import cz.msebera.android.httpclient.Header;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {

   /**
    * Always null; rows read their data straight from the comments array by position.
    */
   @Override
   public Object getItem(int position) {
      return null;
   }

   @Override
   public long getItemId(int position) {
      return 0;
   }

   Context context;
   JSONArray comments;

   private ImageLoader imageLoader = ImageLoader.getInstance();
   private DisplayImageOptions imageOptions;

   /**
    * The context must be an Activity, because getView casts it to get a LayoutInflater.
    */
   public CommentAdapter( Context context, JSONArray comments ) {
      this.context = context;
      this.comments = comments;

      // Unlike the loading placeholder, a missing or failed avatar shows the owner photo drawable.
      imageOptions = new DisplayImageOptions.Builder().showImageOnLoading( R.drawable.image_loading_bg) //
         .showImageForEmptyUri( R.drawable.photo_owner) //
         .showImageOnFail( R.drawable.photo_owner) //
         .cacheInMemory( true) //
         .cacheOnDisk( true) //
         .considerExifParams( true) //
         .bitmapConfig( Bitmap.Config.RGB_565 ) 
         .build();
   }

   @Override
   public int getCount() {
      return this.comments.length();
   }

   @Override
   public View getView( final int position, View view, ViewGroup parent ) {


      ViewHolder holder;

      // Recycled rows reuse their ViewHolder from the tag, so every field and listener below is
      // set again on each bind to avoid showing an older row's state.
      if ( view == null ) {
         // The view is not a recycled one: we have to inflate
         view = ( (Activity) this.context ).getLayoutInflater().inflate( R.layout.listview_comment_row, parent, false);

         holder = new ViewHolder();

         holder.nickname = (TextView) view.findViewById( R.id.textView1);
         holder.content = (ExpandableTextView) view.findViewById( R.id.textView2);
         holder.date = (TextView) view.findViewById( R.id.textView3);

         holder.avatar = (CircularImageView) view.findViewById(R.id.circularImageView1);

         holder.likesCount = (TextView) view.findViewById(R.id.textView10);
         holder.likeButton = (TextView) view.findViewById(R.id.textView8);
         holder.likesBox = (LinearLayout) view.findViewById(R.id.linearlayout_howmanylikebox);
         holder.likeBox = (LinearLayout) view.findViewById(R.id.comment_like_box_linearlayout);
         view.setTag( holder);

      } else
         holder = (ViewHolder) view.getTag();

      try {
         // Any missing field in this object aborts the rest of the bind for this row, leaving
         // whatever the recycled view last showed.
         final JSONObject item = comments.getJSONObject( position);

         holder.nickname.setText( StringUtils.decode( item.getString( "nickname" ) ) );
         holder.content.setText( "" + StringUtils.decode( item.getString( "content" ) ) );
         holder.date.setText(PetUtils.getTimeAgo(item.getString("last_updated"), context));


         imageLoader.displayImage( item.getString( "user_thumbnail" ), holder.avatar, imageOptions);

         // A null or absent "likes" hides the whole like area, so rows without like data get no
         // like listeners.
         if ( item.isNull( "likes" ) == false ) {
            holder.likeBox.setVisibility(View.VISIBLE);
            holder.likesCount.setText("" + item.getInt( "likes" ));
            //--點讚

            holder.likeButton.setText( "" );
            // is_likes 0 means not liked, 3 shows a disabled placeholder, and any other value is
            // treated as liked.
            if ( item.getInt( "is_likes" ) == 0) {
               holder.likeButton.setText( "可愛" );
               holder.likeButton.setEnabled( true );
            } else if ( item.getInt( "is_likes" ) == 3) {
               holder.likeButton.setText( "--" );
               holder.likeButton.setEnabled( false );
            } else {
               holder.likeButton.setText( "取消可愛" );
               holder.likeButton.setEnabled( true );
            }

            holder.likesBox.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  try {
                     // With zero or fewer likes there are no likers to list, so the tap is
                     // ignored.
                     if ( item.getInt( "likes" ) <= 0 ) {
                        return ;
                     }
                     try {
                        JSONObject params = new JSONObject();
                        params.put( "activity_comment_id", item.getString( "activity_comment_id" ));

                        // The activity receives the comment id as a JSON string and uses the
                        // action string to choose which list to load.
                        Intent intent = new Intent( context, CommunityProfileBaseListView.class );
                        intent.putExtra( "json", params.toString() );
                        intent.setAction( "ACTION_COMMENTLIKELIST" );
                        context.startActivity(intent);
                     } catch (JSONException e) {
                        e.printStackTrace();
                     }
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
               }
            });

            //--某則貼文:點讚
            final ViewHolder likeHolder = holder;
            holder.likeButton.setOnClickListener( new View.OnClickListener() {
               @Override
               public void onClick( View v ) {
                  try {

                     // A tap within 400 ms of the previous like tap on any row is dropped.
                     if ( !isClickAllowed() ){
                        return ;
                     }

                     // Toggles locally before the request is sent: with likes 5 and is_likes 0 it
                     // writes "1" and "6" and shows 6; the values are stored as strings, which
                     // getInt still parses on later reads.
                     if ( item.getInt( "is_likes" ) == 0) {
                        int likeCount = item.getInt( "likes" ) + 1;

                        // item was fetched from the same position at bind time, so while the array
                        // is unchanged these writes land on the object the next click reads.
                        comments.getJSONObject( position).put( "is_likes", "1" );
                        comments.getJSONObject( position).put( "likes", "" + likeCount );
                        likeHolder.likesCount.setText("" + likeCount);
                        likeHolder.likeButton.setText("取消可愛");
                     } else {
                        int likeCount = item.getInt( "likes" ) - 1;
                        comments.getJSONObject( position).put( "is_likes", "0" );
                        comments.getJSONObject( position).put( "likes", "" + likeCount );
                        likeHolder.likesCount.setText("" + likeCount);
                        likeHolder.likeButton.setText("可愛");
                     }

                     // Both liking and unliking send the same request; nothing in it says which
                     // direction was chosen.
                     sendCommentLike(item.getString("activity_comment_id"));

                  } catch (JSONException e) {
                     e.printStackTrace();
                  }


               }
            } );

         } else {
            //--無static 資訊:隱藏
            holder.likeBox.setVisibility(View.GONE);
         }

         holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               //Activity_User_Profile
               try {
                  JSONObject params = new JSONObject();
                  params.put("user_id", item.getString( "user_id" ));
                  Intent intent = new Intent( context, CommunityUserProfile.class);
                  intent.putExtra( "json", params.toString() );
                  context.startActivity( intent);
               } catch (JSONException e) {
                  e.printStackTrace();
               }
            }
         });

         holder.nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               //Activity_User_Profile
               try {
                  JSONObject params = new JSONObject();
                  params.put("user_id", item.getString( "user_id" ));
                  Intent intent = new Intent( context, CommunityUserProfile.class);
                  intent.putExtra( "json", params.toString() );
                  context.startActivity( intent);
               } catch (JSONException e) {
                  e.printStackTrace();
               }

            }
         });

         holder.content.setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick( View v ) {
               Logger.debug("***CommentAdapter***", "commentTextView onLongClick");
               return false;
            }
         } );

         // The listener is given the row position so it can tell which comment the content view
         // reports on.
         if ( this.commentListener != null ) {
            holder.content.setCommentListener( this.commentListener, position );
         }

      } catch ( JSONException e ) {
         e.printStackTrace();
      }

      return view;
   }

   /**
    * Posts the user id, mode "set_comment_like", app id "2" and the comment id; a result is only
    * logged, and errors and failures are ignored.
    */
   private void sendCommentLike(final String commentId){
      RequestParams params = new RequestParams();
      params.put( "user_id", UserPreferences.getUserId( context ) );
      params.put( "mode", "set_comment_like" );
      params.put( "app_id", "2" );
      params.put( "activity_comment_id", commentId);

      ActivityCallbacks.ApiResultListener listener = new ActivityCallbacks.ApiResultListener() {
         @Override
         public void onResult(JSONObject json) {
            Logger.debug("***CommentAdapter***", json.toString());
         }

         @Override
         public void onError(int statusCode, String statusMessage) {

         }

         @Override
         public void onFailure(int statusCode, Header[] headers,
                               byte[] response, Throwable throwable) {
         }
      };
      new AppServerClient( context, listener ).post(params);
   }


   /**
    * Caches a row's child views so findViewById runs only when a row is first inflated.
    */
   static class ViewHolder {

      TextView nickname;
      ExpandableTextView content;
      TextView date;
      CircularImageView avatar;

      TextView likesCount;
      TextView likeButton;
      LinearLayout likesBox;
      LinearLayout likeBox;


   }

   /**
    * Appends without calling notifyDataSetChanged, so the list shows the new row only after the
    * caller refreshes it.
    */
   public void addComment( JSONObject comment ) {
      this.comments.put( comment );
   }

   /**
    * Rebuilds the array without the removed row, so rows after it shift down one index; a position
    * outside the list throws from list.remove.
    */
   public void removeComment( int position ) {
      List<JSONObject> list = CommunityStatusAdapter.toJsonObjectList( this.comments );
      list.remove( position );
      this.comments = new JSONArray();
      for ( JSONObject row : list ) {
         this.comments.put( row );
      }
      notifyDataSetChanged();
   }

   /**
    * Replaces the array reference instead of copying it, so later likes write into the caller's
    * array.
    */
   public void setComments( JSONArray comments ) {
      this.comments = comments;
      notifyDataSetChanged();
   }

   private ActivityCallbacks.IntCountListener commentListener;
   public void setCommentListener( ActivityCallbacks.IntCountListener commentListener ) {
      this.commentListener = commentListener;
   }

   //-----防連按, 若<0.4s 則取消此次點擊
   Date lastClickTime;
   /**
    * The first call seeds a time 5 s in the past so the first tap passes. Every call, rejected or
    * not, moves lastClickTime to now, so taps 300 ms apart keep being rejected until a gap longer
    * than 400 ms.
    */
   private boolean isClickAllowed(){
      if ( lastClickTime == null ) {
         lastClickTime = new Date();
         lastClickTime.setTime( new Date().getTime() - 5000 );
      }
      Date now = new Date();
      long elapsed = now.getTime() - lastClickTime.getTime();
      lastClickTime = now;
      return elapsed > 400;

   }

}
