package com.dravotec.petnfans.activity.register;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dravotec.loginlibrary.utils.FileHelper;
import com.dravotec.loginlibrary.utils.HttpHelper;
import com.dravotec.loginlibrary.utils.MessageHelper;
import com.dravotec.loginlibrary.utils.PermissionHelper;
import com.dravotec.loginlibrary.utils.UserApi;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.BaseEditTextActivity;
import com.dravotec.petnfans.activity.petmanagement.PetManagementSelectResultActivity;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile form: nickname, photo and region, sent with the login module's {@code set_new_user}. A new
 * registration by default; in edit mode (set by subclasses) it starts from the saved profile.
 */
public class RegisterProfileInfoActivity extends BaseActivity {

    private static final String[] PHOTO_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_GALLERY = 0;
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_CROP = 2;
    private static final int REQUEST_NICKNAME = 3;
    private static final int REQUEST_REGION = 4;
    private static final int REQUEST_SETTINGS = 5;

    protected boolean editMode = false;
    protected boolean isNewUser = true;

    private PermissionHelper permissionHelper;
    private ImageView photoView;
    private TextView nicknameText;
    private TextView regionText;
    private File pendingFile;
    private File photoFile;
    private String nickname = "";
    private String region = "";

    public RegisterProfileInfoActivity() {
        this(R.string.register_title);
    }

    public RegisterProfileInfoActivity(int titleRes) {
        super(titleRes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showHomeAsUp = !isNewUser;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_profile_info);

        permissionHelper = new PermissionHelper(this);
        photoView = (ImageView) findViewById(R.id.activity_register_profile_info_imageview_photo);
        nicknameText = (TextView) findViewById(R.id.activity_register_profile_info_textview_nickname);
        regionText = (TextView) findViewById(R.id.activity_register_profile_info_textview_region);

        if (editMode) {
            nickname = UserApi.urlDecode(UserPreferences.getUserNickname(context));
            region = UserPreferences.getUserRegion(context);
            imageLoader.displayImage(UserPreferences.getUserProfileImage(context), photoView, displayOptions);
        }
        nicknameText.setText(nickname);
        regionText.setText(PetUtils.getRegionStringByIndex(context, region));

        findViewById(R.id.activity_register_profile_info_photo_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionHelper.hasPermissions(PHOTO_PERMISSIONS)) {
                    showPhotoSourceDialog();
                } else {
                    permissionHelper.requestPermissions(PHOTO_PERMISSIONS, 0);
                }
            }
        });
        findViewById(R.id.activity_register_profile_info_nickname_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BaseEditTextActivity.class);
                intent.putExtra("title", getString(R.string.activity_register_profile_info_nickname));
                intent.putExtra("text", nickname);
                intent.putExtra("BOOLEAN_SINGLE_LINE", true);
                intent.putExtra("INT_TEXT_LENGTH", 20);
                intent.putExtra("BOOLEAN_ALLOW_NULL", false);
                startActivityForResult(intent, REQUEST_NICKNAME);
            }
        });
        findViewById(R.id.activity_register_profile_info_region_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PetManagementSelectResultActivity.class);
                intent.setAction("ACTION_REGION");
                startActivityForResult(intent, REQUEST_REGION);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.rootView));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_send_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.base_menu_item_send) {
            submitProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isNewUser) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_GALLERY) {
            try {
                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                FileOutputStream outputStream = new FileOutputStream(pendingFile);
                FileHelper.copyStream(inputStream, outputStream);
                outputStream.close();
                inputStream.close();
                cropPendingFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CAMERA) {
            cropPendingFile();
        } else if (requestCode == REQUEST_CROP) {
            if (data.getStringExtra("image-path") == null) {
                return;
            }
            photoFile = pendingFile;
            photoView.setImageBitmap(BitmapFactory.decodeFile(photoFile.getPath()));
        } else if (requestCode == REQUEST_NICKNAME) {
            nickname = data.getStringExtra("RESULT_TEXT");
            nicknameText.setText(nickname);
        } else if (requestCode == REQUEST_REGION) {
            region = data.getStringExtra(PetManagementSelectResultActivity.TAG_SEND_INDEX);
            regionText.setText(data.getStringExtra(PetManagementSelectResultActivity.TAG_TEXT));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (permissionHelper.hasPermissions(PHOTO_PERMISSIONS)) {
            showPhotoSourceDialog();
            return;
        }
        new MaterialDialog.Builder(context)
                .title(R.string.permission_denied_alert_title)
                .content(R.string.permission_denied_image_select_content)
                .positiveText(R.string.permission_denied_alert_retry)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        for (String permission : PHOTO_PERMISSIONS) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterProfileInfoActivity.this,
                                    permission)) {
                                permissionHelper.requestPermissions(PHOTO_PERMISSIONS, 0);
                                return;
                            }
                        }
                        ToastUtil.showToast(context, R.string.permssion_denied_alert_remind_open);
                        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)), REQUEST_SETTINGS);
                    }
                })
                .show();
    }

    private void showPhotoSourceDialog() {
        String[] options = {getString(R.string.common_choose_from_gallery),
                getString(R.string.common_take_photo_with_camera)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_select)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            pickFromGallery();
                        } else {
                            takePhoto();
                        }
                    }
                })
                .show();
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null && createPendingFile()) {
            startActivityForResult(intent, REQUEST_GALLERY);
        }
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null && createPendingFile()) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context,
                    getApplicationContext().getPackageName() + ".provider", pendingFile));
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    private boolean createPendingFile() {
        try {
            pendingFile = FileHelper.createImageFile(context);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void cropPendingFile() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", pendingFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, REQUEST_CROP);
    }

    private void submitProfile() {
        if (nickname == null || nickname.trim().isEmpty()) {
            ToastUtil.showToast(context, R.string.activity_register_profile_info_warning_nickname);
            return;
        }
        if (!isNetworkAvailable()) {
            ToastUtil.showNetworkError(context);
            return;
        }
        progressDialog.setCancelable(false);
        progressDialog.show();

        HttpHelper.ResponseCallback callback = new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (destroyed) {
                    return;
                }
                progressDialog.dismiss();
                try {
                    UserPreferences.saveUserInfo(context, response.getJSONObject("content"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(context, R.string.warning_error);
                    return;
                }
                if (editMode) {
                    ToastUtil.showToast(context, R.string.warning_update_success);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("RefrestProfilePage"));
                }
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (destroyed) {
                    return;
                }
                progressDialog.dismiss();
                MessageHelper.showErrorToast(context, statusCode);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (destroyed) {
                    return;
                }
                progressDialog.dismiss();
                ToastUtil.showToast(context, errorMessage);
            }
        };

        UserApi api = new UserApi(context);
        if (photoFile != null) {
            api.registerUserWithImage(nickname, region, photoFile, callback);
        } else {
            api.registerUser(nickname, region, callback);
        }
    }
}
