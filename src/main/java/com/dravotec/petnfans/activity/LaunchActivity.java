package com.dravotec.petnfans.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dravotec.loginlibrary.LoginMainActivity;
import com.dravotec.loginlibrary.LoginVerifyActivity;
import com.dravotec.loginlibrary.utils.PermissionHelper;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks.ApiCallback;
import com.dravotec.petnfans.activity.ActivityCallbacks.ApiResultListener;
import com.dravotec.petnfans.activity.community.CommunityAppFeedDetailActivity;
import com.dravotec.petnfans.activity.community.CommunityProfile;
import com.dravotec.petnfans.activity.register.InviteFriendActivity;
import com.dravotec.petnfans.activity.register.RegisterPetManagementActivity;
import com.dravotec.petnfans.hooks.NoopHooks;
import com.dravotec.petnfans.session.UserPrefs;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import lib.toast.styled.StyledToast;

import org.json.JSONObject;

public class LaunchActivity extends BaseActivity {
	private TextView statusText;
	private String action;

	// Private Properties
	String registrationId;
	private Handler handler = new Handler();

	public LaunchActivity() {
		super(R.string.app_name);
	}

	private PermissionHelper permissionHelper;

	private static final String[] CONTACTS_PERMISSIONS = {"android.permission.READ_CONTACTS"};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.rootView));
		System.gc();
		Logger.info(tag, "onDestroy");
	}

	@Override
	protected void onResume() {
		
		AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.LaunchActivity");

		super.onResume();
	}

	// Check Server Status
	private void checkServerAndProceed() {
		DensityUtil.init(context);

		if (isNetworkAvailable()) {
			// Make sure server is available
			new AppServerClient(this, new ApiCallback() {

				@Override
				public void onSuccess() {
					// Then make sure the user id is valid
					new AppServerClient(LaunchActivity.this,
							new ApiCallback() {

								@Override
								public void onSuccess() {
									registerDeviceToken();
								}

								@Override
								public void onError(int statusCode,
										String errorMessage) {
									registerDeviceToken();
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] bodyBytes,
										Throwable throwable) {
									Logger.info(tag, "checkUserId statusCode:"
											+ statusCode);

									if (statusCode == 500) {
										ToastUtil.showServerError(LaunchActivity.this);
									} else if (statusCode == 11) {
										ToastUtil.showServerError(LaunchActivity.this);
									} else {
										ToastUtil
												.showAlert(LaunchActivity.this,
														R.string.warning_network_problem,
														new View.OnClickListener() {

															@Override
															public void onClick(
																	View arg0) {
																System.exit(0);
															}
														});
									}
								}
							}).checkUser();

				}

				@Override
				public void onError(int statusCode, String errorMessage) {
					Logger.info(tag, "checkServerStatus statusCode:"
							+ errorMessage);

					if (statusCode == 300) {
						ToastUtil.showUpdateRequired(LaunchActivity.this);
					} else {
						ToastUtil.showServerError(LaunchActivity.this);
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] bodyBytes, Throwable throwable) {
					Logger.info(tag, "checkServerStatus onFail :" + statusCode);

					if (statusCode == 500) {
						ToastUtil.showServerError(LaunchActivity.this);
					} else if (statusCode == 11) {
						ToastUtil.showServerError(LaunchActivity.this);
					} else {
						ToastUtil
								.showAlert(LaunchActivity.this,
										R.string.warning_network_problem,
										new View.OnClickListener() {

											@Override
											public void onClick(View arg0) {
												System.exit(0);

											}
										});
					}
				}

			}).checkAppSetting();
			return;

		} else {
			Logger.info(tag, "!isOnline");
			// Not Online
			AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
			builder.setTitle(R.string.warning_please_check_wifi_or_3g_setting);

			builder.setNegativeButton(R.string.common_close,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							LaunchActivity.this.finish();
						}
					}).show();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.LaunchActivity");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		UserPreferences.initLanguage(context);

		// 設置背景圖檔
		ImageView backgroundImageView = (ImageView) findViewById(R.id.imageView1);
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.image_loading_bg)
				.showImageOnFail(R.drawable.image_loading_bg).cacheInMemory(false)
				.cacheOnDisk(false).considerExifParams(false)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();

		if(UserPreferences.getLanguage(context).equals("zh")){
			String imageUrl = "drawable://2131165451";
			imageLoader.displayImage(imageUrl, backgroundImageView, displayOptions);
		}else{
			String imageUrl = "drawable://2131165450";
			imageLoader.displayImage(imageUrl, backgroundImageView, displayOptions);
		}
	
		NoopHooks.onStart(this.getApplicationContext());

		statusText = (TextView) findViewById(R.id.textView2);

		action = getIntent().getAction();
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		getSupportActionBar().hide();

		
		permissionHelper = new PermissionHelper(this);
		requestContactsPermission();

	}

	// For Google Push Notification
	private void registerDeviceToken() {
		Logger.debug(tag, "registerDeviceToken");
		if (checkGooglePlayServices()) {
			registrationId = loadRegistrationId(context);
			Logger.debug(tag, "---------" + registrationId);
			if (registrationId.equals("")) {
				Logger.debug(tag, "regid.isEmpty() || regid.equals()");
				obtainPushToken();
			} else {
				startIntentActivity();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			builder.setTitle(R.string.warning_please_update_google_play);
			builder.setNegativeButton(R.string.common_close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LaunchActivity.this.finish();
						}
					}).show();
		}
	}

	private void startIntentActivity() {

		Intent intent = null;
		Logger.info(tag, UserPrefs.getAppVersionCode(context) + "startIntentActivity");

		if (!UserPreferences.getUserId(this).equals("0")) {
			try {
			List<String> dataList = getIntent().getData().getPathSegments();
			
				// "sharelink", shareId (pet_id)
				String openType = dataList.get(dataList.size() - 2);
				Logger.debug(tag, openType);

				String shareId = dataList.get(dataList.size() - 1);
				int targetId = openType.equals("invitiation") ? 0 : Integer.parseInt(shareId);

				if (openType.equals("sharelink")) {
					/* 轉跳去entry page */
					JSONObject json = new JSONObject();
					json.put("pet_id", "" + targetId);
					intent = new Intent(context, CommunityProfile.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("json", json.toString());
					intent.setAction("URL-OPEN");
					addFansThenStart(intent, targetId);
					return;
				} else if (openType.equals("share_apps_feed")) {
					/* 轉跳去entry page */
					intent = new Intent(context, CommunityAppFeedDetailActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("activity_id", "" + targetId);
				} else if (openType.equals("invitiation")) {
					/* 轉跳去entry page */
					intent = new Intent(context, InviteFriendActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("STRING_INVITIATION_CODE", shareId);
				}else {
					throw new IllegalArgumentException("unknown link: " + openType);
				}
			} catch (Exception e) {
				Logger.debug(tag, e.toString());
				/*轉跳去社群首頁  其他通知*/
				intent = new Intent(this, CommunityMainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				if (action != null) {
					intent.setAction(action);
					Logger.debug(tag, action);
				}
			}

			startActivity(intent);
			finish();
			return ;
		}

		/**
		 *  check if unfinish phone or email registration
		 */
		if (UserPreferences.getLoginStatus(context).equals("APP_STATUS_SMS_VERIFICATION")) {
			Intent loginIntent = new Intent(this, LoginVerifyActivity.class);
			loginIntent.setAction("phone");
			loginIntent.putExtra("json", UserPreferences.getLoginStatusJson(context));
			loginIntent.putExtra("JSON_COUNT_DOWN_TIME", UserPreferences.getVerificationTimer(context));
			startActivityForResult(loginIntent, 96);
		} 
		
		else if (UserPreferences.getLoginStatus(context).equals("APP_STATUS_EMAIL_VERIFICATION")) {
			Intent loginIntent = new Intent(this, LoginVerifyActivity.class);
			loginIntent.setAction("email");
			loginIntent.putExtra("json", UserPreferences.getLoginStatusJson(context));
			loginIntent.putExtra("JSON_COUNT_DOWN_TIME", UserPreferences.getVerificationTimer(context));
			startActivityForResult(loginIntent, 96);
		} 
		
		else {
			Intent loginIntent = new Intent(this, LoginMainActivity.class);
			startActivityForResult(loginIntent, 96);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug(tag, "onActivityResult Login Success and set up profile success");
		Logger.debug(tag, "resultCode" + resultCode);
		Logger.debug(tag, "requestCode" + requestCode);

		if (requestCode == 96 ) {
			if (resultCode == Activity.RESULT_OK) {
				Logger.debug(tag, "Login Success and set up profile success");
				UserPrefs.putBoolean(context, "com.dravotec.petnfans.PROPERTY_APP_UPLOAD_CONTACT", true);
				AppServerClient.uploadContacts(getApplicationContext());
				
				/**註冊 寵物**/
				Intent rpmIntent = new Intent(this,RegisterPetManagementActivity.class);
				rpmIntent.putExtra("TAG_IS_NEW" ,true );
				startActivity(rpmIntent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				finish();
			} else {
				finish();
			}
		}else if (requestCode == 4) {
			
			if (resultCode == Activity.RESULT_OK) {
				checkServerAndProceed();
			} else {
				finish();
			}
		}
	}

	// For push notification
	/**
	 * Gets the current registration ID for application on the push service, if there
	 * is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String loadRegistrationId(Context context) {

		// Get Registration Id saved in shared preferences and compare app
		// version
		String registrationId = UserPreferences.getRegId(context);
		Logger.debug(tag, "registrationId:" + registrationId);

		if (registrationId.isEmpty() || registrationId.equals("")) {
			Logger.debug(tag, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = UserPrefs.getInt(context, "appVersion");
		int currentVersion = UserPrefs.getAppVersionCode(context);
		Logger.debug(tag, "registeredVersion:" + registeredVersion + " currentVersion:"  + currentVersion);

		if (registeredVersion != currentVersion) {
			Logger.debug(tag, "App version changed.");
			return "";
		}
		
		if(UserPreferences.getUserId(context).equals("0")){
			return "";
		}
		return registrationId;
	}

	private void saveRegistrationId(String deviceToken) {
		SharedPreferences prefs = UserPrefs.getPrefs(context);
		if (prefs == null) {
			return;
		}
		if (deviceToken == null) {
			return;
		}
		int appVersion = UserPrefs.getAppVersionCode(context);
		Logger.debug(tag, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("appVersion", appVersion);
		editor.commit();
		UserPreferences.setRegId(context, deviceToken);
	}

	private boolean checkGooglePlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();
			} else {
				Logger.debug(tag, "This device is not supported.");
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.warning_not_support_device);
				builder.setNegativeButton(R.string.common_close,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								LaunchActivity.this.finish();
							}
						}).show();
			}
			return false;
		}
		return true;

	}

	private void obtainPushToken() {

		String token = FirebaseInstanceId.getInstance().getToken();
		if (token != null) {
			Logger.debug("Token", token);
			saveRegistrationId(token);
			handler.post(sendDeviceTokenTask);
		}
		startIntentActivity();
	}

	private void addFansThenStart(final Intent intent, final int id) {
		Logger.debug(tag, "setAddFans");

		final RequestParams params = new RequestParams();
		params.put("user_id", UserPreferences.getUserId(context));
		params.put("mode", "set_add_fans");
		params.put("app_id", "2");
		params.put("pet_id", "" + id);
		params.put("is_fans", "1");
		params.put("user_token", UserPreferences.getUserToken(context));

		new AppServerClient(context, new ApiResultListener() {

			@Override
			public void onResult(JSONObject response) {
				try {
					Logger.debug(tag, "onComplete");
					startActivity(intent);
					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(int statusCode, String errorMessage) {
				try {
					Logger.debug(tag, "onError");
					startActivity(intent);
					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] bodyBytes, Throwable throwable) {
				try {
					Logger.debug(tag, "onFail");
					startActivity(intent);
					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}).post(params);
	}

	private Runnable sendDeviceTokenTask = new Runnable() {

		@Override
		public void run() {

			if (UserPreferences.getUserId(getApplicationContext()).equals("0")) {
				return;
			}

			RequestParams params = new RequestParams();
			params.put("app_id", "2");
			params.put("mode", "set_device_token");
			params.put("user_id",
					UserPreferences.getUserId(getApplicationContext()));
			params.put("device_token",
					UserPreferences.getRegId(getApplicationContext()));

			new AppServerClient(getApplicationContext()).post(params);
		}

	};

	private void requestContactsPermission() {
		if (!permissionHelper.hasPermissions(CONTACTS_PERMISSIONS)) {
			permissionHelper.requestPermissions(CONTACTS_PERMISSIONS, 0);
		}
		else {
			checkServerAndProceed();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != 0) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else {
			List<Integer> list = new ArrayList<>();
			for (int i : grantResults) {
				list.add(i);
			}
			if (list.contains(PackageManager.PERMISSION_DENIED)) {

				new MaterialDialog.Builder(context)
						.title(R.string.permission_denied_alert_title)
						.content(R.string.permission_denied_contacts_select_content)
						.positiveText(R.string.permission_denied_alert_retry)
						.onPositive((dialog, which) -> {
							if (ActivityCompat.shouldShowRequestPermissionRationale(LaunchActivity.this, android.Manifest.permission.READ_CONTACTS)) {
								Logger.debug("onRequestPermissionsResult", "DENIED");
								requestContactsPermission();
							} else {
								if (Build.VERSION.SDK_INT < 25) {
									SuperToast.create(context, getString(R.string.permssion_denied_alert_remind_open), 2750).show();
								} else {
									StyledToast.Config.reset();
									StyledToast.makeText(context, getString(R.string.permssion_denied_alert_remind_open), 2750).show();
								}
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivityForResult(intent, 4);
							}
						})
						.show();
			}
			else {

				checkServerAndProceed();
			}
		}
	}

	@Override
	protected void onStart() {
		
		AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.LaunchActivity");
		
		super.onStart();
	}

	
	
	
}
