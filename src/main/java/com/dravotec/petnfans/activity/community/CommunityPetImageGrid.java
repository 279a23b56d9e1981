/*
 * Shows one pet's photos in a staggered grid, loaded from the app server with target_user_id and
 * pet_id taken from the "json" extra. onCreate wires retry and tap handlers, sets image options,
 * shows ViewAnimator child 1 and starts the load. A successful response stores content.photo in
 * photos and builds a GridImageAdapter from it. A tap sends the whole photo array and the tapped
 * index to PhotoImageViewPagerActivity.
 */
package com.dravotec.petnfans.activity.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.etsy.android.grid.StaggeredGridView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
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

public class CommunityPetImageGrid extends BaseActivity {

	StaggeredGridView gridView;
	/**
	 * Parsed "json" extra; supplies target_user_id and pet_id for the request.
	 */
	JSONObject petJson;
	/**
	 * Photo array from the last successful load; the tap handler sends it whole.
	 */
	JSONArray photos;
	private ViewAnimator viewAnimator;
	private LinearLayout retryButton;
	public CommunityPetImageGrid() {
		super(R.string.common_photo);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.community.CommunityPetImageGrid");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_pet_image_grid);

		try {
			petJson = new JSONObject(getIntent().getStringExtra("json"));
			Logger.debug(logTag, petJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		gridView = (StaggeredGridView) findViewById(R.id.gridView1);
		viewAnimator=(ViewAnimator) findViewById(R.id.viewAnimator1);
		retryButton=(LinearLayout) findViewById(R.id.viewanimator_retry_button);
		// Retry shows child 1 again and reloads with the same params.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewAnimator.setDisplayedChild(1);
				loadPetPhotos();
			}
		});
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int itemSize = metrics.widthPixels / 3;

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				Intent intent = new Intent(context, PhotoImageViewPagerActivity.class);
				// Sends the full array plus SELECTINDEX so the pager can start at the tapped photo
				// and move across the rest.
				intent.putExtra("json", photos.toString());
				intent.putExtra("SELECTINDEX", position);
				context.startActivity(intent);

			}
		});

		// Empty or failed photos fall back to picture_deisable; options must be set before the
		// adapter draws rows.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.picture_deisable)
				.showImageOnFail(R.drawable.picture_deisable)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		viewAnimator.setDisplayedChild(1);
		loadPetPhotos();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing photos and petJson releases the response and extra once the screen is gone.
		unbindDrawables(findViewById(R.id.rootView));
		photos=null;
		petJson=null;
		System.gc();
	}
	private void loadPetPhotos() {
		RequestParams params = new RequestParams();
		params.put("user_id", UserPreferences.getUserId(context));
		params.put("mode", "get_user_pet_photo");
		params.put("app_id", "2");
		try {
			// A missing key is only logged; the request is still sent without it.
			params.put("target_user_id", petJson.getString("target_user_id"));
			params.put("pet_id", petJson.getString("pet_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppServerClient client=new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

			@Override
			public void onResult(JSONObject object) {
				try {
					// Skips updates once the screen is finishing or destroyed.
					if(gridView==null||context==null||isFinishing()||destroyed){
						return;
					}
					try {
						// photos is kept for the tap handler, while the adapter is built from a
						// second read of the same path.
						photos = object.getJSONObject("content").getJSONArray(
								"photo");
						gridView.setAdapter(new GridImageAdapter(context, object.getJSONObject("content")
								.getJSONArray("photo")));
						viewAnimator.setDisplayedChild(0);
					} catch (JSONException e) {
						e.printStackTrace();
						// A response without content.photo shows child 2, the same view as a
						// server-reported error.
						viewAnimator.setDisplayedChild(2);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					if(gridView==null||context==null||isFinishing()||destroyed){
						return;
					}
					// Network failure shows child 3, with no toast on this screen.
					viewAnimator.setDisplayedChild(3);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onError(int serverErrorCode, String serverErrorMessage) {
				try {
					if(gridView==null||context==null||isFinishing()||destroyed){
						return;
					}
					viewAnimator.setDisplayedChild(2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		client.post(params);
	}
	@Override
	protected void onResume() {
		// Records the lifecycle time with AppStartTrace before the superclass runs.
		com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.community.CommunityPetImageGrid");
		super.onResume();
	}
	@Override
	protected void onStart() {
		com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.community.CommunityPetImageGrid");
		super.onStart();
	}
}
