/*
 * Lets a new user attach a profile photo to the name chosen on the previous screen and register it
 * with the server, or continue without a photo. A permission-gated tap launches the camera
 * (request 1) or the gallery (request 0), and either result lands in the shared photoFile. That
 * file goes to a square crop (request 2), after which the screen switches to its photo-selected
 * state. uploadProfile then sends the name and region, with or without the photo, through UserApi
 * and stores the returned user info. Three panels (select photo, selected photo, done) are shown
 * one at a time, and the activity ends with RESULT_OK.
 */
package com.dravotec.loginlibrary;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dravotec.loginlibrary.utils.FileHelper;
import com.dravotec.loginlibrary.utils.HttpHelper;
import com.dravotec.loginlibrary.utils.MessageHelper;
import com.dravotec.loginlibrary.utils.PermissionHelper;
import com.dravotec.loginlibrary.utils.SGINetworkCircularImageView;
import com.dravotec.loginlibrary.utils.ServerConfig;
import com.dravotec.loginlibrary.utils.UserApi;
import com.dravotec.loginlibrary.utils.UserPreferences;

import cz.msebera.android.httpclient.Header;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginProfileActivity extends LoginBaseActivity
{
    /**
     * One file carries the whole photo pipeline: camera output, gallery copy, crop input and
     * upload payload. Its path is saved under "photo_file" in onSaveInstanceState and restored in
     * onCreate, so a recreated activity still finds it when results arrive.
     */
    private File photoFile;
    private PermissionHelper permissionHelper;

    private TextView userNameTextView;
    private TextView titleTextView;
    private SGINetworkCircularImageView profileImage;
    private ImageView backgroundImage;

    private ProgressBar progressBar;
    private String userName = "";
    private String profileImageUrl = "";
    /**
     * Stays "99999" unless a stored user supplies a region; it is sent with either registration
     * call.
     */
    private String region = "99999";
    /**
     * Read from the "TAG_IS_EXITTING" extra and false when the extra is absent. When true, Done
     * finishes without uploading and back is ignored.
     */
    public boolean isExistingUser = true;
    /**
     * Becomes true only after a crop result is shown and false again in resetToChoosePhoto. It
     * picks which register call is made and which state follows an upload.
     */
    private Boolean hasPhoto = false;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    /**
     * checkPermissions passes only when all three are granted, so the camera and gallery both need
     * the full set.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.loginlibrary.LoginProfileActivity");
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.loginlibrary.LoginProfileActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register_profile_info);
        // Restores the photo path saved by onSaveInstanceState, so crop and upload keep working
        // after recreation.
        if (savedInstanceState != null && savedInstanceState.getString("photo_file") != null) {
            photoFile = new File(savedInstanceState.getString("photo_file"));
        }

        permissionHelper = new PermissionHelper(this);

        backgroundImage = (ImageView) findViewById(R.id.bg);

        // For app id 3 the background and the five action labels use the alternative theme. Other
        // ids keep the layout defaults.
        if(ServerConfig.getAppId(context) == 3){
            backgroundImage.setImageResource(R.drawable.login_bg_petble);
            ((TextView) findViewById(R.id.doneTextView)).setTextColor(Color.parseColor("#00C1EC"));
            ((TextView) findViewById(R.id.retakeTextView)).setTextColor(Color.parseColor("#00C1EC"));
            ((TextView) findViewById(R.id.uploadTextView)).setTextColor(Color.parseColor("#00C1EC"));
            ((TextView) findViewById(R.id.takePhotoTextView)).setTextColor(Color.parseColor("#00C1EC"));
            ((TextView) findViewById(R.id.chooseExistingTextView)).setTextColor(Color.parseColor("#00C1EC"));
        }

        // ImageLoader is a singleton and must be initialised before displayImage is called below.
        // This runs on every create.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();

        profileImage = (SGINetworkCircularImageView) findViewById(R.id.sgi_register_circularImageView_profile_image);
        userNameTextView = (TextView) findViewById(R.id.textview_user_name);
        titleTextView = (TextView) findViewById(R.id.profileTitleTextVIew);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.White), PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.GONE);
        isExistingUser = getIntent().getBooleanExtra("TAG_IS_EXITTING", false);

        // The default_profile drawable covers loading, an empty URL and failure, so the circle
        // never shows blank. RGB_565 stores two bytes per pixel instead of four.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_profile)                    // 설정하지 않으면 기본 이미지 바꾸기지 않음
                .showImageForEmptyUri(R.drawable.default_profile)            // 설정하지 않으면 기본 이미지 바꾸기지 않음
                .showImageOnFail(R.drawable.default_profile)                // 설정하지 않으면 기본 이미지 바꾸기지 않음
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // A stored user id other than "0" means the user is already registered. The saved
        // nickname, image and region are shown, and the screen jumps straight to the done state.
        if(!UserPreferences.getUserId(context).equals("0")) {
            userName = UserPreferences.getUserNickname(context);
            profileImageUrl = UserPreferences.getUserProfileImage(context);
            region = UserPreferences.getUserRegion(context);
            userNameTextView.setText(UserApi.urlDecode(userName));
            imageLoader.displayImage(profileImageUrl, profileImage, imageOptions);

            showRegistrationDone();
        }else{
            // A new user's name comes from LoginUserNameActivity, already trimmed there. Only the
            // select-photo panel stays visible.
            userName = getIntent().getStringExtra("TAG_USER_NAME");
            userNameTextView.setText(UserApi.urlDecode(userName));

            findViewById(R.id.selectedPhotoLinearLayout).setVisibility(View.GONE);
            findViewById(R.id.doneLinearLayout).setVisibility(View.GONE);
        }

        // When permissions are missing, the click only starts the request, so the user must tap
        // again after granting.
        findViewById(R.id.takePhotoLinearLayout).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if (checkPermissions()) {
                    takePhoto();
                }
            }
        });

        findViewById(R.id.chooseExistingLinearLayout).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if (checkPermissions()) {
                    pickFromGallery();
                }
            }
        });

        // Skipping the photo shows the done panel without uploading. Done then calls uploadProfile
        // with hasPhoto false.
        findViewById(R.id.doThisLaterLinearyLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegistrationDone();
            }
        });

        // Tapping the chosen photo uploads it. On success the done panel appears.
        findViewById(R.id.selectedPhotoLinearLayout).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                uploadProfile();
            }
        });

        findViewById(R.id.doneLinearLayout).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // After a photo upload succeeds, or for an existing user, Done simply returns
                // RESULT_OK. Otherwise it registers without a photo, and success finishes the
                // activity.
                if (hasPhoto || isExistingUser) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    uploadProfile();
                }
            }
        });

        findViewById(R.id.retakephotoLinearLayout).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Asks for confirmation before throwing away the chosen photo. The negative
                // callback is empty.
                new MaterialDialog.Builder(context)
                .title(R.string.warning_title)
                .content(R.string.warning_confirm_retake_photo)
                .positiveText(R.string.login_determine)
                .positiveColor(Color.parseColor("#0085DE"))
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        resetToChoosePhoto();
                    }
                })
                .negativeText(R.string.login_cancel)
                .negativeColor(Color.parseColor("#0085DE"))
                .onNegative(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                    }
                })
                .show();

            }
        });
    }

    /**
     * Final state: only the done panel is shown, with the finished-registration title.
     */
    private void showRegistrationDone(){
        findViewById(R.id.selectedPhotoLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.selectPhotoLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.doneLinearLayout).setVisibility(View.VISIBLE);
        titleTextView.setText(R.string.login_finish_regist_message);
    }

    /**
     * Back to the start: hasPhoto is cleared and the circle shows the default image again.
     * photoFile keeps its path until the next take or pick replaces it.
     */
    private void resetToChoosePhoto(){
        findViewById(R.id.selectedPhotoLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.selectPhotoLinearLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.doneLinearLayout).setVisibility(View.GONE);
        hasPhoto = false;
        profileImage.setImageResource(R.drawable.default_profile);
        titleTextView.setText(R.string.login_choose_profile_image);
    }

    /**
     * Shows only the selected-photo panel, which uploads when tapped.
     */
    private void showPhotoSelected() {
        findViewById(R.id.selectedPhotoLinearLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.selectPhotoLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.doneLinearLayout).setVisibility(View.GONE);
        titleTextView.setText(R.string.login_finish_regist_you_are_all_set);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Suppresses the transition animation when this screen is left.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results of any request stop here, so the screen and photoFile stay
        // as they were.
        if (resultCode != RESULT_OK) {
            return;
        }

        // 1: camera, 0: gallery, 2: crop
        if (requestCode == 1
                && resultCode == RESULT_OK) {
            // The camera already wrote into photoFile through EXTRA_OUTPUT, so crop can read it
            // directly.
            if (resultCode == RESULT_OK) {
                this.cropPhoto();
            }

        } else if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The gallery returns a content URI, and its bytes are copied into the photoFile
                // created in pickFromGallery before cropping. If opening or copying throws, crop
                // is not started.
                try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                     FileOutputStream fileOutputStream = new FileOutputStream(photoFile)) {
                    FileHelper.copyStream(inputStream, fileOutputStream);

                    this.cropPhoto();

                } catch (Exception e) {
                }

            }

        } else if (requestCode == 2
                && resultCode == RESULT_OK) {
            if (resultCode == RESULT_OK) {

                // A crop result without "image-path" is ignored.
                if (data.getStringExtra("image-path") == null) {
                    return;
                }
                FileHelper.copyToPicturesDir(photoFile);
                // The bitmap is decoded from photoFile's path on disk and shown in the circle.
                // hasPhoto then enables the upload path.
                Bitmap photo = BitmapFactory.decodeFile(photoFile.getPath());

                profileImage.setImageBitmap(photo);
                hasPhoto = true;
                showPhotoSelected();
            } else {
                if (!hasPhoto) {
                    photoFile = null;
                }
            }

        }
    }// onActivityResult

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path is saved only once a file exists; onCreate checks for the key's absence.
        if (photoFile != null) {
            outState.putString("photo_file", photoFile.getPath());
        }
    }

    private void pickFromGallery() {
        // Create an intent with action as ACTION_PICK
        Intent intent = new Intent(Intent.ACTION_PICK);
        // When no app handles the intent, nothing happens.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Cleared first so that if file creation throws, photoFile stays null and no picker
            // starts.
            photoFile = null;
            try {
                photoFile = FileHelper.createImageFile(context);
            } catch (IOException ex) {
            }

            if (photoFile != null) {

                intent.setType("image/*");
                startActivityForResult(intent, 0);

            }
        }
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            photoFile = null;
            try {
                photoFile = FileHelper.createImageFile(context);
            } catch (IOException ex) {
            }
            if (photoFile != null) {
                // The camera gets a FileProvider URI whose authority is the package name plus
                // ".provider". It must match a provider declared for this app.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", photoFile));
                startActivityForResult(intent, 1);
            }
        }
    }

    private void cropPhoto() {
        Intent intent = new Intent(this, CropImage.class);
        // The crop screen receives the file path and a 1:1 aspect with scaling, giving a square
        // image. Its result arrives as request 2.
        intent.putExtra("image-path", photoFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, 2);

    }

    private void uploadProfile() {
        // Done is disabled and the selected panel hidden while the request runs, to stop a second
        // submit. Each callback below re-enables Done and hides the progress bar.
        findViewById(R.id.doneLinearLayout).setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.selectedPhotoLinearLayout).setVisibility(View.GONE);

        UserApi api = new UserApi(context);
        HttpHelper.ProgressCallback responseHandler = new HttpHelper.ProgressCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                findViewById(R.id.doneLinearLayout).setEnabled(true);
                progressBar.setVisibility(View.GONE);
                profileImage.setAlpha(1f);

                try {
                    // The server's "content" object is saved as the current user. If it is
                    // missing, the exception is only printed, and the screen stays put with Done
                    // enabled again.
                    JSONObject content = response.getJSONObject("content");
                    UserPreferences.saveUserInfo(context, content);

                    // With a photo, the user sees the done panel and leaves through Done. Without
                    // one, the activity finishes here.
                    if(hasPhoto) {
                        showRegistrationDone();
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                findViewById(R.id.doneLinearLayout).setEnabled(true);
                progressBar.setVisibility(View.GONE);
                profileImage.setAlpha(1f);
                MessageHelper.showErrorToast(context, statusCode);

                // A failed photo upload returns to the selected panel so the same file can be
                // resent. A photo-less failure stays on the done panel.
                if(hasPhoto) {
                    showPhotoSelected();
                } else {
                    showRegistrationDone();
                }
            }

            @Override
            public void onProgress(long uploadCount, long fileLength) {
            }

            // Server-reported errors get a dialog with the message and the same state recovery as
            // onFailure.
            @Override
            public void onError(final int code, final String message) {
                findViewById(R.id.doneLinearLayout).setEnabled(true);
                progressBar.setVisibility(View.GONE);
                profileImage.setAlpha(1f);
                MessageHelper.buildDialog(context, message).show();

                if(hasPhoto) {
                    showPhotoSelected();
                } else {
                    showRegistrationDone();
                }
            }
        };

        if(hasPhoto) {
            // The name sent is the displayed text, which is the URL-decoded form of userName.
            api.registerUserWithImage(userNameTextView.getText().toString(), region, photoFile, responseHandler);
        } else {
            api.registerUser(userNameTextView.getText().toString(), region, responseHandler);
        }
    }

    @Override
    public void onBackPressed() {

        findViewById(R.id.doneLinearLayout).getVisibility();
        // Back is swallowed once a photo is chosen or for an existing user. Otherwise the default
        // back finishes without setting RESULT_OK.
        if(hasPhoto) {
            return;
        }
        if(isExistingUser){
            return;
        }
        super.onBackPressed();
    }

    /********************************************
     * Permission
     ********************************************/
    private boolean checkPermissions() {
        // Requests all three permissions with code 0 when any is missing, and reports false so the
        // caller waits.
        if (permissionHelper.hasPermissions(REQUIRED_PERMISSIONS)) {
            return true;
        } else {
            permissionHelper.requestPermissions(REQUIRED_PERMISSIONS, 0);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // The results are boxed into a list only so contains can test for any denial. For
                // example, granted, denied, granted shows the dialog.
                List<Integer> grantResultList = new ArrayList<>();
                for(int grantResult : grantResults) {
                    grantResultList.add(grantResult);
                }

                if(grantResultList.contains(PackageManager.PERMISSION_DENIED)) {
                    new MaterialDialog.Builder(context)
                            .title(R.string.permission_denied_alert_title)
                            .content(R.string.permission_denied_image_select_content)
                            .positiveText(R.string.permission_denied_alert_retry)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // If Android will still show a rationale for all three, the
                                    // request is simply retried. Otherwise, as after "don't ask
                                    // again", the app's settings page opens with code 4, which
                                    // onActivityResult has no branch for.
                                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(LoginProfileActivity.this,
                                            android.Manifest.permission.CAMERA)
                                            && android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(LoginProfileActivity.this,
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            && android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(LoginProfileActivity.this,
                                            android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                            ) {
                                        checkPermissions();
                                    }else {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, 4);
                                    }
                                }
                            })
                            .show();
                }

                return;
            }
            // Request codes other than 0 go to the base class.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.loginlibrary.LoginProfileActivity");
        super.onStart();
    }
}
