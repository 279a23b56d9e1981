/*
 * Builds the pages of a banner carousel from a JSON array, one page per banner object, each
 * showing the object's "banner_image" URL. A tap on the image reads the banner's "mode" integer
 * and either opens an in-app screen with ids taken from the banner, shows its HTML "content" in a
 * ConfirmDialog, or opens its "url" in a browser. The adapter holds the array passed in, so the
 * page count follows that array's length.
 */
package com.dravotec.petnfans.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravotec.loginlibrary.LoginVerifyMainActivity;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.coin.CoinResultActivity;
import com.dravotec.petnfans.activity.community.CommunityAppFeedDetailActivity;
import com.dravotec.petnfans.activity.community.CommunityProfile;
import com.dravotec.petnfans.activity.community.CommunityUserProfile;
import com.dravotec.petnfans.activity.shop.ShopProfileActivity;
import com.dravotec.petnfans.activity.shop.ShopPromotionDetailActivity;
import com.dravotec.petnfans.activity.vote.VoteMainActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerPagerAdapter extends PagerAdapter {
   private Context context;
   private JSONArray banners;
   private LayoutInflater inflater;
   private DisplayImageOptions imageOptions;

   /**
    * The context must be able to start activities and create dialogs, since every banner tap uses
    * it for that.
    */
   public BannerPagerAdapter( Context context, JSONArray banners) {
      this.banners = banners;
      this.context = context;

      inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

      // The same placeholder drawable is used while loading, for an empty URI and on failure;
      // images are cached in memory and on disk, and decoded as RGB_565.
      imageOptions = new DisplayImageOptions.Builder().showImageOnLoading( R.drawable.image_loading_bg) //
         .showImageForEmptyUri( R.drawable.image_loading_bg) //
         .showImageOnFail( R.drawable.image_loading_bg) //
         .cacheInMemory( true) //
         .cacheOnDisk( true) //
         .considerExifParams( true) //
         .bitmapConfig( Bitmap.Config.RGB_565) 
         .build();

   }

   // page count
   @Override
   public int getCount() {
      // One page per element of the banner array; an empty array gives a pager with no pages.
      return this.banners.length();
   }

   // whether the view belongs to the page object
   @Override
   public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the inflated page view itself as the page key, so identity
      // comparison matches them.
      return view == object;
   }

   // creates the page at the given position
   @Override
   public Object instantiateItem(ViewGroup container, final int position) {
      // 取得新的view物件
      View view = inflater.inflate( R.layout.pager_item, container, false );

      try {
         // The final local is captured by the click listener below, so a tap reads the banner that
         // was bound when the page was created.
         final JSONObject banner = this.banners.getJSONObject( position);

         ImageView imageView = (ImageView) view.findViewById( R.id.imageView);
         ImageLoader.getInstance().displayImage( banner.getString( "banner_image" ), imageView, imageOptions);
         // Tags the image with its position as a string, e.g. "2" for the third banner.
         imageView.setTag( "" + position);

         imageView.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // A missing or mistyped field only prints a stack trace, and the tap does nothing.
               try {
                  Intent intent;

                  // Modes 0, 1 and 3 to 10 are handled; mode 2 and any other value fall through
                  // with no action.
                  switch ( banner.getInt( "mode" )) {
                     //Vote Campaign
                     case 0:
                        intent = new Intent( context, VoteMainActivity.class);
                        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra( "CAMPAIGNID", banner.getString( "campaign_id" ));
                        context.startActivity( intent);
                        break;
                     //PopupWindow
                     case 1:
                        ConfirmDialog dialog = new ConfirmDialog( context );
                        // The "content" string is treated as HTML, so markup in it is rendered as
                        // formatted text in the dialog.
                        dialog.setMessage( Html.fromHtml(banner.getString( "content" )));
                        dialog.show();
                        break;

                     case 3:
                        //shop profile
                        intent = new Intent( context, ShopProfileActivity.class);
                        String petshopId  = banner.getString( "petshop_id" );
                        // Chinese users get "name"; other languages get "en_name" unless it is
                        // null, e.g. language "en" with en_name null falls back to "name".
                        String name  = UserPreferences.getLanguage( context ).equals( "zh" ) ? banner.getString( "name" ) : ( banner.isNull( "en_name" ) ? banner.getString( "name" ) : banner.getString( "en_name" ) );
                        intent.putExtra( "petshop_id", petshopId );
                        intent.putExtra( "name", name );
                        context.startActivity(intent);
                        break;

                     case 4:
                        //shop promotion
                        intent = new Intent( context, ShopPromotionDetailActivity.class);
                        intent.putExtra( "promotion_id", banner.getString( "promotion_id" ) );
                        context.startActivity( intent);
                        break;

                     case 5:
                        //activity detail
                        intent = new Intent( context, CommunityAppFeedDetailActivity.class);
                        intent.putExtra( "activity_id", banner.getString( "activity_id" ) );
                        context.startActivity( intent);
                        break;

                     case 6:
                        //Activity_pet_profile
                        intent = new Intent( context, CommunityProfile.class);
                        // Passes the whole banner object as a JSON string, so the profile screen
                        // reads whatever fields it needs from the banner itself.
                        intent.putExtra( "json", banner.toString() );
                        context.startActivity( intent);
                        break;

                     case 7:
                        //Activity_User_Profile
                        intent = new Intent( context, CommunityUserProfile.class);
                        intent.putExtra( "json", banner.toString() );
                        context.startActivity( intent);
                        break;

                     case 8:
                        //browser
                        Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( banner.getString( "url" ) ));
                        context.startActivity(browserIntent);
                        break;

                     case 9:
                        //Coin Lobby
                        intent = new Intent( context, CoinResultActivity.class);
                        context.startActivity(intent);
                        break;

                     case 10:
                        //Activity_Login
                        intent = new Intent( context, LoginVerifyMainActivity.class);
                        context.startActivity(intent);
                        break;
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
               }
            }
         });

      } catch (JSONException e) {
         // If reading the banner fails, the page is still added with no listener attached when the
         // failure comes before setOnClickListener.
         e.printStackTrace();
      }

      // The view is both added to the container and returned as the key that isViewFromObject and
      // destroyItem receive.
      container.addView(view);
      return view;
   }

   // removes the page at the given position
   @Override
   public void destroyItem(ViewGroup container, int position, Object object) {
      // The object is the page view returned by instantiateItem, so removing it detaches that page
      // from the pager.
      container.removeView( (LinearLayout)object);
   }

}
