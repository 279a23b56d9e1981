/*
 * Shows one pet-shop promotion fetched from the app server, using the promotion id passed in the
 * launching intent. onCreate binds the views, wires the retry button and calls
 * loadPromotionDetail. That method posts the request, and its callback stores the reply in
 * promotionDetail and then calls showPromotionDetail. showPromotionDetail fills the text and
 * images, picking localized fields, and inflates rows for up to three participating shops. The
 * ViewAnimator child index tracks state: 1 while loading, 2 on a server-reported error, 3 on a
 * failed request, and 0 once the content has been rendered.
 */
package com.dravotec.petnfans.activity.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.dravotec.petnfans.activity.service.ServicesSearchShopListActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.widgets.CircularImageView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopPromotionDetailActivity extends BaseActivity {

	private ImageView bannerImage;
	private ImageView smallIconImage;
	private TextView titleText;
	private TextView subtitleText;
	private TextView validUntilText;
    private TextView descriptionText;
    private LinearLayout allShopsLayout;
    private LinearLayout shopListHolder;
    
    /**
     * Read from the "promotion_id" intent extra; it is sent with the request and passed on to the
     * full shop list.
     */
    private String promotionId;
    /**
     * The whole server reply, kept from onResult so that showPromotionDetail can read both
     * "content.promotion" and "content.petshop" from it.
     */
    private JSONObject promotionDetail;
    
	private ViewAnimator viewAnimator;
	private LinearLayout retryButton;
	
	/**
	 * Passes the shop_coupon string resource to the BaseActivity constructor.
	 */
	public ShopPromotionDetailActivity() {
		super(R.string.shop_coupon);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		View view = findViewById(R.id.rootView);
		// The root view is passed to the inherited unbindDrawables only after super.onDestroy has
		// run.
		unbindDrawables(view);
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.shop.ShopPromotionDetailActivity");
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.shop.ShopPromotionDetailActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_promotion_detail);

		promotionId = getIntent().getStringExtra("promotion_id");
		// Without an id there is nothing to request, so the activity is asked to close.
		if(promotionId == null) finish();
		
		viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);
		retryButton = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {      			
			@Override
			public void onClick(View v) {
				// When the device is offline, a tap on retry does nothing and the current
				// ViewAnimator child stays shown.
				boolean isOnline = isNetworkAvailable();
				if(!isOnline)
					return;
				
				loadPromotionDetail();
			}
		});
		
		// Views must be bound before loading, because the callback of loadPromotionDetail writes
		// into these fields.
		bindViews();
		loadPromotionDetail();
	}
	
	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.shop.ShopPromotionDetailActivity");
		super.onStart();
	}
	
	/**
	 * Also used by the retry button, so each call resets the animator to the loading child before
	 * posting again.
	 */
	private void loadPromotionDetail() {
        viewAnimator.setDisplayedChild(1);

    	RequestParams params = new RequestParams();
        // The request carries a fixed app id, the stored user id, the server mode name and the
        // promotion id.
        params.put("app_id", "2");
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "get_petshop_promotion_detail");
        params.put("promotion_id", promotionId);
        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                viewAnimator.setDisplayedChild(3);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Errors reported by the server show child 2, while transport failures in
                // onFailure show child 3, so the two cases get different screens.
                viewAnimator.setDisplayedChild(2);
            }

            @Override
            public void onResult(JSONObject jsonObject) {
                promotionDetail = jsonObject;
                showPromotionDetail();
            }
        }).post(params);
	}
	
	private void bindViews() {
        bannerImage = (ImageView) findViewById(R.id.imageView1);
        smallIconImage = (ImageView) findViewById(R.id.ImageView01);
        titleText = (TextView) findViewById(R.id.textView1);
        subtitleText = (TextView) findViewById(R.id.textView2);
        validUntilText = (TextView) findViewById(R.id.textView3);
        descriptionText = (TextView) findViewById(R.id.textView5);
        shopListHolder = (LinearLayout) findViewById(R.id.linearlayout_shop_holder);
        allShopsLayout = (LinearLayout) findViewById(R.id.linearlayout_shop_all_shop);
    }
	
    /**
     * Reads "content.promotion[0]" for the header fields. For each text field, the base field is
     * used when the language is "zh" or when the English variant is null, and the en_ variant
     * otherwise. The JSONException catch sits before setDisplayedChild(0), so the content child is
     * shown even if parsing stops partway, with only the fields filled so far.
     */
    private void showPromotionDetail(){
		try {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            JSONObject promotion = promotionDetail.getJSONObject("content").getJSONArray("promotion").getJSONObject(0);

            imageLoader.displayImage(promotion.getString("small_icon"), smallIconImage, displayOptions);

            // With language "en" and "en_field1" set to null, the title falls back to "field1";
            // with language "zh", "field1" is used even when "en_field1" exists.
            if(UserPreferences.getLanguage(context).equals("zh"))
                titleText.setText(promotion.getString("field1"));
            else if(promotion.isNull("en_field1"))
                titleText.setText(promotion.getString("field1"));
            else
                titleText.setText(promotion.getString("en_field1"));

			
			if(UserPreferences.getLanguage(context).equals("zh"))
				subtitleText.setText(promotion.getString("field2"));
			else if(promotion.isNull("en_field2"))
				subtitleText.setText(promotion.getString("field2"));
			else
				subtitleText.setText(promotion.getString("en_field2"));
			
			// Joins the localized "valid until" label and the raw "enddate" string with a single
			// space.
			validUntilText.setText(getResources().getString(R.string.shop_coupon_valid_until) + " " + promotion.getString("enddate"));

			if(UserPreferences.getLanguage(context).equals("zh"))
				descriptionText.setText(Html.fromHtml(promotion.getString("description")));
			else if(promotion.isNull("en_description"))
                descriptionText.setText(Html.fromHtml(promotion.getString("description")));
			else
				descriptionText.setText(Html.fromHtml(promotion.getString("en_description")));
			
            imageLoader.displayImage(promotion.getString("full_image"), bannerImage, displayOptions);
            
    		// The full list is opened by searching with the SEARCH_ACTION_PROMOTION action and the
    		// same promotionId, not by passing the shops already loaded here.
    		allShopsLayout.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				try {
						Intent intent = new Intent(context, ServicesSearchShopListActivity.class);
						intent.setAction("SEARCH_ACTION_PROMOTION");
						intent.putExtra("promotionID", promotionId);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}      			
    		});            
            
        	JSONObject content = promotionDetail.getJSONObject("content");
        	// A null or missing "petshop" leaves the shop holder empty and the "all shops" link in
        	// its layout-defined state.
        	if(!content.isNull("petshop")) {
                JSONArray petshops = promotionDetail.getJSONObject("content").getJSONArray("petshop");
                
                // The "all shops" link is shown only when three or more shops came back; for
                // example, 2 shops hide it and 5 show it.
                if(petshops.length() >= 3)
                	allShopsLayout.setVisibility(View.VISIBLE);
                else
                	allShopsLayout.setVisibility(View.GONE);

                for(int i = 0; i < petshops.length(); ++i) {
                	// Only indices 0, 1 and 2 are inflated, so at most three rows are added to
                	// shopListHolder.
                	if(i < 3) {
                        View v = inflater.inflate(R.layout.listview_services_search_shop_list_row, null, false);
                        final JSONObject shop = petshops.getJSONObject(i);

                        // Reuses the row holder type of the shop list screen so that the same row
                        // layout is filled in the same way here.
                        final ServicesSearchShopListActivity.ViewHolder holder = new ServicesSearchShopListActivity.ViewHolder();
                        holder.photo = (CircularImageView) v.findViewById(R.id.post_info_imageview_pet_icon);
                        holder.nameText = (TextView) v.findViewById(R.id.textView1);
                        holder.typeText = (TextView) v.findViewById(R.id.textView2);
                        holder.districtText = (TextView) v.findViewById(R.id.textView3);
                        holder.contentLayout = (LinearLayout) v.findViewById(R.id.shop_info_onclick);
                        holder.typeIconsLayout = (LinearLayout) v.findViewById(R.id.linearlayout1);
                        holder.rankText = (TextView) v.findViewById(R.id.textView4);
                        holder.commentText = (TextView) v.findViewById(R.id.textView5);
                        holder.ratingBar = (RatingBar) v.findViewById(R.id.ratingbar1);

                        if(UserPreferences.getLanguage(context).equals("zh"))
                            holder.nameText.setText(shop.getString("name"));
                        else if(shop.isNull("en_name"))
                        	holder.nameText.setText(shop.getString("name"));
                        else
                            holder.nameText.setText(shop.getString("en_name"));

                        // Each shop row builds its own options, which show a loading drawable
                        // while fetching and the no-photo drawable for an empty URI or a failed
                        // load.
                        DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.image_loading_bg) // resource or drawable
                        .showImageForEmptyUri(R.drawable.shop_no_photo) // resource or drawable
                        .showImageOnFail(R.drawable.shop_no_photo) // resource or drawable
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                        imageLoader.displayImage(shop.getString("small_icon"), holder.photo, photoOptions);
                        
                        holder.districtText.setText(PetUtils.getRegionStringByIndex(context, shop.getString("district")));
                        holder.rankText.setText(getString(R.string.services_search_rank) + " " + shop.getString("ranking"));
                        // The "ranking" string is parsed to a float for the stars and is also
                        // shown as text in the line above.
                        holder.ratingBar.setRating(Float.valueOf(shop.getString("ranking")));
                        holder.commentText.setText(getString(R.string.shop_comment) + " " + shop.getString("comment_count"));
                        
                        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                			@Override
                			public void onClick(View view) {
                				try {
	            					Intent intent = new Intent(context, ShopProfileActivity.class);
	            					// The shop id and the base "name" field, not the localized
	            					// one, are passed to the profile screen.
	            					intent.putExtra("petshop_id", shop.getString("petshop_id"));
	            					intent.putExtra("name", shop.getString("name"));
	            					startActivity(intent);
                				} catch(JSONException e) {
                					e.printStackTrace();
                				}
                			}
                		});

                		// Builds a comma-separated label list with no trailing comma, so two types
                		// give "label0,label1". Each pass also appends one icon.
                		String shopTypes = "";
                		JSONArray petshopType = shop.getJSONArray("petshop_type");
                		for(int j=0; j<petshopType.length(); ++j) {
                			if(j + 1 == petshopType.length()) {
                				shopTypes = shopTypes + PetUtils.getShopTypeStringByIndex(context, petshopType.getString(j));
                			} else {
                				shopTypes = shopTypes + PetUtils.getShopTypeStringByIndex(context, petshopType.getString(j)) + ",";
                			}

                			// The icons are 40dp squares converted to pixels, and setMargins takes
                			// raw pixels, so the 8-pixel side gap does not scale with density.
                			LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams((int)DensityUtil.dpToPx(context, 40), (int)DensityUtil.dpToPx(context, 40));
                            lp.setMargins(8, 0, 8, 0);
    
                	        ImageView iconImage = new ImageView(context);
                	        iconImage.setLayoutParams(lp);
                	        iconImage.setAdjustViewBounds(true);
                	        // The type string must parse as an integer; it is looked up twice,
                	        // once as a label and once as an icon resource.
                	        iconImage.setImageResource(ServicesSearchShopListActivity.getShopTypeIcon(Integer.parseInt(petshopType.getString(j))));
                			
                			holder.typeIconsLayout.addView(iconImage);
                		}
                		holder.typeText.setText(shopTypes);
	                    shopListHolder.addView(v);    			                		
                	}

                	// Ends the loop once i reaches 4, so no more than the first five array entries
                	// are visited.
                	if(i > 3)
                		break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    	
		// Runs after both success and a caught JSONException, and switches to the content child.
		viewAnimator.setDisplayedChild(0);
    }
    
}
