package com.dravotec.petnfans.activity.community;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravotec.loginlibrary.utils.PermissionHelper;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.camera.FastCapActivity;
import com.dravotec.petnfans.multiple.photo.MultiplePickCustomGalleryActivity;
import com.dravotec.petnfans.session.ApiUrls;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.ProgressDialogHelper;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityCreatePostActivity extends BaseActivity {

    /** Photos shown as a collage. */
    public static final int defaultDisplayType = 0;
    /** Burst frames shown as one animation, `duration` ms a frame. */
    public static final int singleDisplayType = 1;

    private static final int REQUEST_PET = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int PERMISSION_GALLERY = 3;
    private static final int PERMISSION_CAMERA = 4;
    private static final String[] GALLERY_PERMISSIONS = {Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    private JSONObject pet;
    private final ArrayList<String> photoPaths = new ArrayList<>();
    private int displayType = defaultDisplayType;
    private int duration = 100;

    private ImageView petImage;
    private TextView petName;
    private EditText textInput;
    private LinearLayout photoLayout;
    private PermissionHelper permissionHelper;
    private ProgressDialogHelper progressHelper;

    public CommunityCreatePostActivity() {
        super(R.string.activity_community_create_post_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_create_post);
        permissionHelper = new PermissionHelper(this);

        petImage = (ImageView) findViewById(R.id.activity_community_create_post_pet_image);
        petName = (TextView) findViewById(R.id.activity_community_create_post_pet_name);
        textInput = (EditText) findViewById(R.id.activity_community_create_post_text);
        photoLayout = (LinearLayout) findViewById(R.id.activity_community_create_post_photos);

        findViewById(R.id.activity_community_create_post_pet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, CommunityCreatePostPetResultActivity.class), REQUEST_PET);
            }
        });
        findViewById(R.id.activity_community_create_post_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionHelper.hasPermissions(GALLERY_PERMISSIONS)) {
                    openGallery();
                } else {
                    permissionHelper.requestPermissions(GALLERY_PERMISSIONS, PERMISSION_GALLERY);
                }
            }
        });
        findViewById(R.id.activity_community_create_post_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionHelper.hasPermissions(CAMERA_PERMISSIONS)) {
                    startActivity(new Intent(context, FastCapActivity.class));
                } else {
                    permissionHelper.requestPermissions(CAMERA_PERMISSIONS, PERMISSION_CAMERA);
                }
            }
        });

        String petJson = getIntent().getStringExtra("json");
        if (petJson != null) {
            try {
                showPet(new JSONObject(petJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        readFastCapture(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readFastCapture(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.rootView));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_use_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.base_menu_item_send) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showToast(context, R.string.permission_denied_image_select_content);
                return;
            }
        }
        if (requestCode == PERMISSION_GALLERY) {
            openGallery();
        } else if (requestCode == PERMISSION_CAMERA) {
            startActivity(new Intent(context, FastCapActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PET) {
            try {
                showPet(new JSONObject(data.getStringExtra("json")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_GALLERY) {
            String[] paths = data.getStringArrayExtra("all_path");
            if (paths == null) {
                return;
            }
            photoPaths.clear();
            for (String path : paths) {
                if (path != null) {
                    photoPaths.add(path);
                }
            }
            displayType = defaultDisplayType;
            showPhotos();
        }
    }

    private void openGallery() {
        JSONArray selected = new JSONArray();
        if (displayType == defaultDisplayType) {
            for (String path : photoPaths) {
                selected.put(path);
            }
        }
        Intent intent = new Intent("com.dravotec.petnfans.ACTION_MULTIPLE_PICK");
        intent.setClass(context, MultiplePickCustomGalleryActivity.class);
        intent.putExtra("json", selected.toString());
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    private void readFastCapture(Intent intent) {
        if (!"ACTION_FAST_CAP".equals(intent.getAction())) {
            return;
        }
        try {
            JSONArray frames = new JSONArray(intent.getStringExtra("all_path"));
            photoPaths.clear();
            for (int i = 0; i < frames.length(); i++) {
                photoPaths.add(frames.getString(i));
            }
            displayType = singleDisplayType;
            duration = intent.getIntExtra("duration", 100);
            showPhotos();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPet(JSONObject pet) {
        this.pet = pet;
        petName.setText(StringUtils.decode(pet.optString("name")));
        imageLoader.displayImage(pet.optString("image"), petImage, displayOptions);
    }

    private void showPhotos() {
        photoLayout.removeAllViews();
        int size = (int) DensityUtil.dpToPx(context, 80);
        for (String path : photoPaths) {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(0, 0, size / 10, 0);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageLoader.displayImage("file://" + path, imageView, displayOptions);
            photoLayout.addView(imageView);
        }
    }

    private void send() {
        if (pet == null) {
            ToastUtil.showToast(context, R.string.warning_please_select_your_pet);
            return;
        }
        if (textInput.getText().toString().trim().isEmpty() && photoPaths.isEmpty()) {
            ToastUtil.showToast(context, R.string.activity_community_create_post_empty);
            return;
        }
        if (!isNetworkAvailable()) {
            ToastUtil.showToast(context, R.string.warning_network_problem);
            return;
        }
        ArrayList<File> files = new ArrayList<>();
        for (String path : photoPaths) {
            files.add(new File(path));
        }
        uploadListener.onFilesReady(files);
    }

    private final ActivityCallbacks.MultiUploadListener uploadListener = new ActivityCallbacks.MultiUploadListener() {
        @Override
        public void onFilesReady(ArrayList<File> files) {
            final ActivityCallbacks.MultiUploadListener listener = this;
            RequestParams params = new RequestParams();
            params.put("mode", "set_apps_feed");
            params.put("app_id", "2");
            params.put("user_id", UserPreferences.getUserId(context));
            params.put("user_token", UserPreferences.getUserToken(context));
            params.put("pet_id", pet.optString("pet_id"));
            params.put("activity_description", StringUtils.encode(textInput.getText().toString().trim()));
            params.put("display_type", "" + displayType);
            params.put("duration", "" + duration);
            if (!files.isEmpty()) {
                JSONArray ratios = new JSONArray();
                for (File file : files) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), bounds);
                    ratios.put(bounds.outWidth > 0 && bounds.outHeight > 0
                            ? "" + (double) bounds.outWidth / bounds.outHeight : "1");
                }
                params.put("ratio", ratios.toString());
                try {
                    params.put("photo", files.toArray(new File[0]));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(context, R.string.warning_error);
                    return;
                }
            }

            progressHelper = new ProgressDialogHelper(context);
            progressHelper.setMessage(R.string.activity_community_create_post_uploading);
            progressHelper.setMax(100);
            progressHelper.setCancelable(false);
            progressHelper.show();

            AppServerClient.createClient(context).post(ApiUrls.getBaseUrl(), params, new AsyncHttpResponseHandler() {
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    if (totalSize > 0) {
                        listener.onProgress(100.0 * bytesWritten / totalSize);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    listener.onUploaded(new String(responseBody));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    listener.onFailed(getString(R.string.warning_network_problem));
                }
            });
        }

        @Override
        public void onProgress(Double value) {
            if (!destroyed) {
                progressHelper.setProgress(value.intValue());
            }
        }

        @Override
        public void onUploaded(String datas) {
            if (destroyed) {
                return;
            }
            try {
                if (!new JSONObject(datas.trim()).getString("rscode").equals("0")) {
                    onFailed(getString(R.string.warning_error));
                    return;
                }
            } catch (JSONException e) {
                onFailed(getString(R.string.warning_error));
                return;
            }
            progressHelper.dismiss();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CoummunityRefresh-Event"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("RefrestProfilePage"));
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFailed(String msg) {
            if (destroyed) {
                return;
            }
            progressHelper.dismiss();
            ToastUtil.showToast(context, msg);
        }
    };
}
