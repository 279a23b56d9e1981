/*
 * Screen for creating a new pet profile or editing an existing one, chosen by the launching
 * Intent's action. In edit mode it posts a get_pet_detail request, and the reply fills both the
 * visible labels and the code strings the screen keeps for each field. Each field row opens a
 * picker or text-edit screen through startActivityForResult with its own request code, and
 * onActivityResult writes the returned code and label back into that field. The photo flow runs a
 * permission check, then a source dialog, then a gallery copy or camera capture into
 * tempImageFile, then a square crop. The finish menu item runs submitPet, which validates the
 * fields and posts them all with mode set_new_pet.
 */
package com.dravotec.petnfans.activity.petmanagement;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.johnpersano.supertoasts.library.SuperToast;

import lib.toast.styled.StyledToast;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dravotec.loginlibrary.utils.PermissionHelper;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.BaseEditTextActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.AppSessionUtil;
import com.dravotec.petnfans.util.BitmapSaver;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.CircularImageView;

import cz.msebera.android.httpclient.Header;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此 Activity 的職責如下：<br>
 * 新增或修改寵物資料
 */
public class PetManagementEditPetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * All three runtime permissions are checked and requested together, and the image source
     * dialog opens only when none of them is denied.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private LinearLayout foodLayout, toyLayout, gameLayout;
    private LinearLayout sexLayout, typeLayout, ageLayout, descLayout, breedLayout;
    private FrameLayout nameLayout;
    private TextView foodText, toyText, gameText;
    private TextView sexText, typeText, breedText, ageText, descText, nameText;
    private Button moreButton;

    // The circular image view for profile image of pet
    private CircularImageView profileImage;
    // The string contains the info of the pet
    private String foodCode, toyCode, gameCode;
    /**
     * Holds a yyyy-MM-dd string from the date picker, or the server's Age value when editing.
     */
    private String breedCode, birthday;
    private String sexCode, typeCode;
    /**
     * Stays null when creating; in edit mode it is set from the Intent extra, and submitPet sends
     * pet_id only when it is non-null.
     */
    private String petId = null;
    private String action;
    private String petName, petDesc;
    /**
     * Checks and requests the runtime permissions listed in PERMISSIONS for checkPhotoPermission.
     */
    private PermissionHelper permissionHelper;

    /**
     * Holds the first element of the detail response's content array while editing.
     */
    private JSONObject petJson;

    /**
     * Receives the gallery copy or camera output and is handed to the crop screen; it is reset to
     * croppedImageFile whenever a capture, pick or crop is cancelled or fails, so the last good
     * image is what gets uploaded.
     */
    private File tempImageFile;
    /**
     * Last file that came back from a successful crop; null until the first one succeeds.
     */
    private File croppedImageFile;
    /**
     * Set when a server image is bound or a crop succeeds; submitPet refuses to send without it.
     */
    private Boolean hasImage = false;
    private boolean moreExpanded = false;
    /**
     * Read by onCreateOptionsMenu; kept false while the detail request is in flight so the form
     * cannot be submitted half loaded.
     */
    private boolean menuFinishVisible = true;

    /**
     * Child 1 is shown from the start; create mode switches to child 0 at once, edit mode only
     * after the detail response arrives.
     */
    private ViewAnimator viewAnimator;

    /**
     * Passes the default title resource to BaseActivity; create mode replaces it in onCreate.
     */
    public PetManagementEditPetActivity() {
        super(R.string.activity_petmanagement_edit_pet);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases drawables under the root view once the activity is torn down.
        unbindDrawables(findViewById(R.id.rootView));
        System.gc();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records this activity's onCreate time for app start tracing, before the superclass runs.
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.petmanagement.PetManagementEditPetActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pet_management_edit_pet);

        permissionHelper = new PermissionHelper(this);
        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);
        // Starts on child 1 so edit mode shows it until the detail request returns.
        viewAnimator.setDisplayedChild(1);

        // Initialize data
        foodCode = toyCode = gameCode = breedCode = birthday = typeCode = sexCode = petName = petDesc = "";


        profileImage = (CircularImageView) findViewById(R.id.pet_management_circularImageView_profile_image);
        profileImage.setOnClickListener(this);
        sexText = (TextView) findViewById(R.id.textview_petsex);
        typeText = (TextView) findViewById(R.id.textview_pettype);
        sexLayout = (LinearLayout) findViewById(R.id.framelayout_petsex);
        typeLayout = (LinearLayout) findViewById(R.id.framelayout_pettype);
        sexLayout.setOnClickListener(this);
        typeLayout.setOnClickListener(this);

        breedText = (TextView) findViewById(R.id.textview_breed);
        ageText = (TextView) findViewById(R.id.textview_age);
        breedLayout = (LinearLayout) findViewById(R.id.framelayout_petbreed);
        ageLayout = (LinearLayout) findViewById(R.id.framelayout_age);
        breedLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);

        descText = (TextView) findViewById(R.id.textview_petdesc);
        descLayout = (LinearLayout) findViewById(R.id.framelayout_petdesc);
        descLayout.setOnClickListener(this);

        nameText = (TextView) findViewById(R.id.textview_petname);
        nameLayout = (FrameLayout) findViewById(R.id.framelayout_petname);
        nameLayout.setOnClickListener(this);
        // This view shares the profile image's click branch, so both start the photo permission
        // check.
        findViewById(R.id.imageView9).setOnClickListener(this);

        foodText = (TextView) findViewById(R.id.textview_petfood);
        gameText = (TextView) findViewById(R.id.textview_petgame);
        toyText = (TextView) findViewById(R.id.textview_pettoy);
        foodLayout = (LinearLayout) findViewById(R.id.framelayout_petfood);
        gameLayout = (LinearLayout) findViewById(R.id.framelayout_petgame);
        toyLayout = (LinearLayout) findViewById(R.id.framelayout_pettoy);
        foodLayout.setOnClickListener(this);
        gameLayout.setOnClickListener(this);
        toyLayout.setOnClickListener(this);

        action = getIntent().getAction();
        // Without an action the screen cannot tell create from edit mode, so it closes at once.
        if (action == null) {
            finish();
            return;
        }
        // Create mode needs no server data, so the form is shown straight away under the create
        // title.
        if (action.equals("ACTION_CREATE_PET")) {
            setTitle(R.string.activity_petmanagement_create_pet);
            viewAnimator.setDisplayedChild(0);
        } else if (action.equals("ACTION_EDIT_PET")) {
            // Enter detail mode


            // Get the pet id from previous page
            String myPetId = getIntent().getStringExtra("TAG_pet_id");
            // The request is sent with the local id; the field is assigned just after, which only
            // affects later submission.
            loadPetDetail(myPetId);

            petId = myPetId;
        }
    }

    /**
     * Fills the form from a get_pet_detail response. Each step reads with getString, so a missing
     * key throws JSONException. That stops binding at that point and leaves the remaining fields
     * with their earlier values, and the error is only logged.
     */
    private void bindPetDetail(JSONObject response) {

        try {
            JSONArray content = response.getJSONArray("content");

            Logger.debug(logTag, response.toString());

            petJson = content.getJSONObject(0);


            // Image loader options: a loading placeholder, the default pet photo when the URL is
            // empty or loading fails, memory and disk caching, EXIF rotation, and RGB_565 bitmaps,
            // which use half the memory of ARGB_8888.
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.image_loading_bg)
                    .showImageForEmptyUri(R.drawable.photo_pet)
                    .showImageOnFail(R.drawable.photo_pet)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            // An existing server image satisfies submitPet's image check, so editing does not
            // force choosing a new photo.
            hasImage = true;
            String imageUrl = petJson.getString("full_image");
            imageLoader.displayImage(imageUrl, profileImage, displayOptions);

            // The name of the pet
            petName = StringUtils.decode(petJson.getString("name"));
            nameText.setText(petName);

            // The desciption of the pet
            petDesc = StringUtils.decode(petJson.getString("description"));
            descText.setText(petDesc);

            // Gets the pet info from custom data
            JSONObject customData = new JSONObject(petJson.getString("custom_data_json"));

            // Sets the birthday and age of the pet
            birthday = customData.getString("Age");
            String age = customData.getString("Age");
            ageText.setText(age);


            // 寵物遊戲
            if (!customData.getString("Game").trim().isEmpty()) {
                gameCode = customData.getString("Game");
                gameText.setText(PetUtils.getGameString(context, customData.getString("Game")));
            }

            // 寵物玩具
            if (!customData.getString("Toy").trim().isEmpty()) {
                toyCode = customData.getString("Toy");
                toyText.setText(PetUtils.getToyString(context, customData.getString("Toy")));
            }

            // Sets the pet sex
            if (customData.getString("Sex").trim().equals("boy") || customData.getString("Sex").trim().equals("0")) {
                sexCode = "0";
                sexText.setText(PetUtils.getPetSexStringByIndex(context, sexCode));
            } else {
                sexCode = "1";
                sexText.setText(PetUtils.getPetSexStringByIndex(context, sexCode));
            }


            // Sets the pet type
            if (customData.getString("Type").trim().equals("dog") || customData.getString("Type").trim().equals("0")) {
                typeCode = "0";
                typeText.setText(PetUtils.getPetTypeStringByIndex(context, typeCode));
            } else {
                typeCode = "1";
                typeText.setText(PetUtils.getPetTypeStringByIndex(context, typeCode));
            }

            // 寵物飼料
            if (!customData.getString("Food").trim().isEmpty()) {
                if (typeCode.equals("0")) {
                    foodText.setText(PetUtils.getFoodString(context, customData.getString("Food"), "1"));
                } else {
                    foodText.setText(PetUtils.getFoodString(context, customData.getString("Food"), "0"));
                }
                foodCode = customData.getString("Food");
            }


            // The breed label also depends on typeCode, and unlike Game, Toy and Food, Breed is
            // read without a blank check.
            if (typeCode.equals("0")) {
                breedText.setText(PetUtils.getBreedString(context, customData.getString("Breed"), "1"));
            } else {
                breedText.setText(PetUtils.getBreedString(context, customData.getString("Breed"), "0"));
            }
            // Shows the breed row, which depends on a known type.
            breedLayout.setVisibility(View.VISIBLE);
            breedCode = customData.getString("Breed");


        } catch (JSONException e) {
            Logger.debug(logTag, e.toString());
        }
    }

    /**
     * Requests one pet's details and shows them through bindPetDetail; on any failure the screen
     * shows an error toast and closes.
     */
    private void loadPetDetail(String petId) {

        Logger.debug(logTag, petId);


        // Skips the request if the activity is already going away.
        if (context == null || isFinishing() || destroyed) {
            return;
        }
        menuFinishVisible = false;
        // Makes the framework call onCreateOptionsMenu again, which now hides the finish item.
        invalidateOptionsMenu();


        final RequestParams params = new RequestParams();
        // Request keys for the server's get_pet_detail mode; the response is handed to
        // bindPetDetail.
        params.put("app_id", "2");
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "get_pet_detail");
        params.put("pet_id", petId);

        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onResult(JSONObject response) {
                try {
                    // The reply can arrive after the activity is finishing or destroyed, and this
                    // guard keeps it from touching dead views.
                    if (context == null || isFinishing() || destroyed) {
                        return;
                    }
                    if (viewAnimator == null) {
                        return;
                    }
                    // Switches to the form, binds the data, then shows the finish item again, so
                    // it returns only once the fields are filled.
                    viewAnimator.setDisplayedChild(0);
                    bindPetDetail(response);
                    menuFinishVisible = true;
                    invalidateOptionsMenu();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                try {
                    ToastUtil.showToast(context, getResources().getString(R.string.warning_error));
                    finish();
                    Logger.debug(logTag, error.toString() + (responseBytes == null ? "" : new String(responseBytes)) + " " + statusCode);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, String content) {
                // A server-reported error is handled like a transport failure: toast, then close.
                try {
                    ToastUtil.showToast(context, getResources().getString(R.string.warning_error));
                    finish();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }

        }).post(params);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it
        // is present.
        getMenuInflater().inflate(R.menu.base_finish_menu, menu);

        MenuItem finishItem = menu.findItem(R.id.base_finish_menu_finish);
        // Visibility follows menuFinishVisible each time the menu is rebuilt through
        // invalidateOptionsMenu.
        finishItem.setVisible(menuFinishVisible);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The finish item triggers submitPet, and the superclass handler still runs for every
        // item, this one included.
        if (item.getItemId() == R.id.base_finish_menu_finish) {
            submitPet();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request codes: 0 gallery, 1 camera, 2 crop, 3 breed, 4 food, 5 game, 6 toy, 7 name, 8 sex, 9
     * type, 10 description. The photo codes are handled whatever the result code; the rest act
     * only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // 拍照
            if (resultCode == RESULT_OK) {
                // The camera wrote straight into tempImageFile through EXTRA_OUTPUT, so cropping
                // can start at once.
                cropTempImage();
            } else {
                Logger.debug(logTag, "!RESULT_OK");
                // On cancel, goes back to the last cropped file, or null if none has succeeded
                // yet.
                tempImageFile = croppedImageFile;
            }
        } else if (requestCode == 0) {
            // 取圖片
            if (resultCode == RESULT_OK) {
                try {
                    // The gallery returns a content URI, so its bytes are copied into
                    // tempImageFile, because the crop screen takes a file path.
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());
                    FileOutputStream fileOutputStream = new FileOutputStream(tempImageFile);
                    BitmapSaver.copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();

                    cropTempImage();
                } catch (Exception e) {
                    Logger.error(logTag, "Error while creating temp file", e);
                    // Any read or write error restores the last cropped file instead of keeping a
                    // partial copy.
                    tempImageFile = croppedImageFile;
                }
            } else {
                Logger.debug(logTag, "!RESULT_OK");
                tempImageFile = croppedImageFile;
            }
        } else if (requestCode == 2) {
            // 裁剪之圖片
            if (resultCode == RESULT_OK) {
                final String path = data.getStringExtra("image-path");
                // With no path returned, the result is ignored and the current image stays.
                if (path == null) {
                    return;
                }

                // Decode the final image to bitmap and set the profile image
                BitmapSaver.compressImage(tempImageFile);
                Bitmap profileImageBitmap = BitmapFactory.decodeFile(tempImageFile.getPath());
                profileImage.setImageBitmap(profileImageBitmap);

                hasImage = true;
                // Remembers this file as the last good image, for the restores after later
                // cancels.
                croppedImageFile = tempImageFile;
            } else {
                tempImageFile = croppedImageFile;
            }
        }else if (requestCode == 3 && resultCode == RESULT_OK) {
            // 品種
            Bundle bundle = data.getExtras();

            if (bundle != null) {
                // Selection screens return the code under TAG_SEND_INDEX and the display label
                // under TAG_TEXT.
                breedCode = bundle.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);

                breedText.setText(bundle.getString(PetManagementSelectResultActivity.TAG_TEXT));
            }
        }else if (requestCode == 4 && resultCode == RESULT_OK) {// 飼料
            Bundle bundle = data.getExtras();

            if (bundle != null) {
                foodCode = bundle.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
                foodText.setText(bundle.getString(PetManagementSelectResultActivity.TAG_TEXT));
            }
        }else if (requestCode == 5 && resultCode == RESULT_OK) {// 遊戲
            Bundle bundle = data.getExtras();

            if (bundle != null) {
                gameCode = bundle.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
                gameText.setText(bundle.getString(PetManagementSelectResultActivity.TAG_TEXT));
            }
        }else if (requestCode == 6 && resultCode == RESULT_OK) {// 玩具
            Bundle bundle = data.getExtras();

            if (bundle != null) {
                toyCode = bundle.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
                toyText.setText(bundle.getString(PetManagementSelectResultActivity.TAG_TEXT));
            }
        }else if (requestCode == 7 && resultCode == RESULT_OK) {// 名字
            Bundle bundle = data.getExtras();

            if (bundle != null) {
                // The text editor returns its value under RESULT_TEXT.
                petName = bundle.getString("RESULT_TEXT");
                nameText.setText(petName);
            }
        }else if (requestCode == 8 && resultCode == RESULT_OK) {// 性別
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                sexText.setText(bundle.getString(PetManagementSelectResultActivity.TAG_TEXT));
                sexCode = bundle.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
            }
        }else if (requestCode == 9 && resultCode == RESULT_OK) {// 種類
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                typeText.setText(bundle.getString(PetManagementSelectResultActivity.TAG_TEXT));

                // The comparison runs before typeCode is overwritten. Changing the type, for
                // example from "0" to "1", clears the breed, because breed lists are chosen per
                // type; submitPet then asks for a breed again.
                if(!bundle.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX).equals(typeCode)){
                    breedCode = "";
                    breedText.setText(breedCode);
                }
                breedLayout.setVisibility(View.VISIBLE);
                typeCode = bundle.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
            }
        }else if (requestCode == 10 && resultCode == RESULT_OK) {// 描述
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                petDesc = bundle.getString("RESULT_TEXT");
                descText.setText(petDesc);
            }
        }

    }

    /**
     * Option order matters: index 0 is the gallery and index 1 the camera, matching the options
     * array.
     */
    private void showImageSourceDialog() {
        final String[] options = {getResources().getString(R.string.common_choose_from_gallery), getResources().getString(R.string.common_take_photo_with_camera)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.common_select);

        builder.setItems(options, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    pickImageFromGallery();
                    dialog.dismiss();
                } else if (item == 1) {
                    captureImageFromCamera();
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);

        // Goes ahead only if some app handles ACTION_PICK. A fresh temp file is created first, and
        // if creation fails, nothing is launched.
        if (intent.resolveActivity(getPackageManager()) != null) {
            tempImageFile = null;
            try {
                tempImageFile = BitmapSaver.createImageFile(context);
            } catch (IOException ex) {
            }

            // Continue only if the File was successfully created
            if (tempImageFile != null) {
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            }
        }
    }

    private void captureImageFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Needs both a camera app and a new temp file before launching.
        if (intent.resolveActivity(getPackageManager()) != null) {
            tempImageFile = null;
            try {
                tempImageFile = BitmapSaver.createImageFile(context);
            } catch (IOException ex) {
            }

            // Continue only if the File was successfully created
            if (tempImageFile != null) {
                // A FileProvider URI lets the camera app write into the app's file; the authority
                // must match a provider declared with the package name plus ".provider".
                Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                        tempImageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, 1);
            }
        }
    }

    // Opens the crop screen for the temp image with a 1:1 aspect ratio
    private void cropTempImage() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempImageFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // The crop result returns with request code 2 and is read back from tempImageFile in
        // onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; each launching branch uses the request code handled
        // in onActivityResult.
        if (v.getId() == R.id.framelayout_petfood) {
            // 寵物飼料
            Logger.debug(logTag, "pet_management_edit_pet_button_food");

            Intent i = new Intent(this, PetManagementSelectResultActivity.class);
            // Type "0" opens the dog food list; anything else, including "" before a type is
            // chosen, opens the cat food list.
            if (typeCode.equals("0")) {
                i.setAction("ACTION_DOG_FOOD");
            } else {
                i.setAction("ACTION_CAT_FOOD");
            }
            startActivityForResult(i, 4);

        } else if (v.getId() == R.id.framelayout_petbreed) {

            // 寵物品種
            Logger.debug(logTag, "pet_management_breed");

            // A breed list exists only per type, so a breed cannot be chosen before the type.
            if (typeCode.equals("")) {
                ToastUtil.showToast(context, getString(R.string.warning_please_select_pet_type));
                return;
            }

            Intent i = new Intent(this, PetManagementSelectResultActivity.class);
            if (typeCode.equals("0")) {
                i.setAction("ACTION_DOG_BREED");
            } else {
                i.setAction("ACTION_CAT_BREED");
            }

            startActivityForResult(i, 3);

        } else if (v.getId() == R.id.framelayout_age) {

            // 寵物生日
            Logger.debug(logTag, "pet_management_age");

            // The picker opens on today's date.
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int tempYear, int monthOfYear, int dayOfMonth) {
                    // DatePicker months are zero-based, hence the +1; for example year 2020,
                    // monthOfYear 2 and dayOfMonth 5 give "2020-03-05".
                    birthday = tempYear + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth);
                    ageText.setText(tempYear + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth));
                }
            }, year, month, day);

            // Capping the picker at the current time stops future birthdays from being picked.
            dialog.getDatePicker().setMaxDate(new Date().getTime());
            dialog.show();

        } else if (v.getId() == R.id.pet_management_edit_pet_button_more) {

            // 更多資訊
            if (moreExpanded) {
                moreButton.setBackgroundResource(R.drawable.enter_info_more_default);
                moreExpanded = false;
            } else {
                moreButton.setBackgroundResource(R.drawable.enter_info_more_oressed);
                moreExpanded = true;
            }
        } else if (v.getId() == R.id.framelayout_petgame) {

            // 寵物遊戲
            Intent i = new Intent(this, PetManagementSelectResultActivity.class);
            i.setAction("ACTION_GAME");
            startActivityForResult(i, 5);

        } else if (v.getId() == R.id.framelayout_pettoy) {

            // 寵物玩具
            Intent i = new Intent(this, PetManagementSelectResultActivity.class);
            i.setAction("ACTION_TOY");
            startActivityForResult(i, 6);

        } else if (v.getId() == R.id.pet_management_circularImageView_profile_image
                || v.getId() == R.id.imageView9) {
            checkPhotoPermission();

        } else if (v.getId() == R.id.framelayout_petname) {//名字

            // Single-line name editor limited to 20 characters, with empty input not allowed;
            // submitPet checks the 20 limit again after trimming.
            Intent intent = new Intent(context, BaseEditTextActivity.class);
            intent.putExtra("title", getString(R.string.warning_please_enter_your_pet_name));
            intent.putExtra("text", petName);
            intent.putExtra("BOOLEAN_SINGLE_LINE", true);
            intent.putExtra("INT_TEXT_LENGTH", 20);
            intent.putExtra("BOOLEAN_ALLOW_NULL", false);

            startActivityForResult(intent, 7);

        } else if(v.getId() == R.id.framelayout_pettype){

            Intent i = new Intent(this, PetManagementSelectResultActivity.class);
            i.setAction("ACTION_PET_TYPE");
            startActivityForResult(i, 9);

        } else if(v.getId() == R.id.framelayout_petsex){

            Intent i = new Intent(this, PetManagementSelectResultActivity.class);
            i.setAction("ACTION_PET_SEX");
            startActivityForResult(i, 8);

        }else if(v.getId() == R.id.framelayout_petdesc){
            // Description editor capped at 100 characters and 3 lines.
            Intent intent = new Intent(context, BaseEditTextActivity.class);
            intent.putExtra("title", getString(R.string.activity_petmanagement_about_pet));
            intent.putExtra("text", petDesc);
            intent.putExtra("INT_TEXT_LENGTH", 100);
            intent.putExtra("INT_TEXT_MAX_LINE", 3);

            startActivityForResult(intent, 10);
        }
    }

    /**
     * 檢查各個欄位填寫與否，並送出資訊至 Server
     */
    private void submitPet() {

        // Checks run in a fixed order: image, name, sex, type, breed, birthday, then name length.
        // The first failure shows a toast and stops. Food, game, toy and description are optional.
        if (!hasImage) {
            ToastUtil.showToast(this, R.string.warning_please_select_pet_image);
            return;
        }
        if (petName.trim().equals("")) {
            ToastUtil.showToast(this, R.string.warning_please_enter_your_pet_name);
            return;
        }


        if (sexCode.trim().equals("")) {
            ToastUtil.showToast(this, R.string.warning_please_select_pet_sex);
            return;
        }
        if (typeCode.trim().equals("")) {
            ToastUtil.showToast(this, R.string.warning_please_select_pet_type);
            return;
        }

        if (breedCode.equals("")) {
            ToastUtil.showToast(this, R.string.warning_please_select_pet_breed);
            return;
        }

        if (birthday.equals("")) {
            ToastUtil.showToast(this, R.string.warning_please_enter_your_pet_birthday);
            return;
        }

        // Length is measured after trimming, so surrounding spaces do not count toward the 20.
        if (petName.trim().length() > 20) {
            ToastUtil.showToast(this, R.string.warning_name_length_too_long);
            return;
        }

        final RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "set_new_pet");
        params.put("user_token", UserPreferences.getUserToken(context));

        // Only when petId equal to null can we adding a pet
        if (petId != null) {
            // Create and edit use the same mode, and they differ only in whether pet_id is
            // present.
            params.put("pet_id", petId);
        }

        params.put("name", StringUtils.encode(petName.trim()));
        params.put("description", StringUtils.encode(petDesc.trim()));


        try {
            // Sends tempImageFile, which after a cancelled pick or crop has been restored to the
            // last cropped file.
            params.put("image", tempImageFile);
        } catch (FileNotFoundException e) {
        }

        JSONObject customData = new JSONObject();

        try {
            // Custom data uses the same keys bindPetDetail reads, with the sex and type codes
            // turned back into words.
            customData.put("Age", birthday.toLowerCase());

            // 男生 "boy" 0 女生 "girl" 1
            if (sexCode.equals("0")) {
                customData.put("Sex", "boy");
            } else {
                customData.put("Sex", "girl");
            }
            customData.put("Breed", StringUtils.encode(breedCode));
            // Concatenating "" turns the code into a string; a null code would be sent as "null".
            customData.put("Game", gameCode+"");
            customData.put("Toy", toyCode+"");

            customData.put("Food", foodCode+"");

            // 狗 "dog" 0 貓 "cat" 1
            if (typeCode.equals("0")) {
                customData.put("Type", "dog");
            } else {
                customData.put("Type", "cat");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.debug(logTag, customData.toString());
        params.put("custom_data_json", customData.toString());

        // The progress dialog cannot be cancelled, which keeps the user on the screen until the
        // upload answers.
        progressDialog.show();
        progressDialog.setCancelable(false);

        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onResult(JSONObject response) {
                try {
                    if (context == null || isFinishing() || destroyed) {
                        return;
                    }
                    progressDialog.dismiss();
                    // On success, asks the profile page and the community feed to refresh before
                    // closing.
                    AppSessionUtil.refreshProfilePage(context);
                    AppSessionUtil.refreshCommunityFeed(context);
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                try {
                    if (context == null || isFinishing() || destroyed) {
                        return;
                    }
                    // On failure the screen stays open with its fields intact so the user can
                    // submit again.
                    progressDialog.dismiss();
                    ToastUtil.showToast(context, R.string.warning_network_problem);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, String content) {
                try {
                    if (context == null || isFinishing() || destroyed) {
                        return;
                    }
                    // Server-reported errors are logged with their status, then shown as a general
                    // error toast.
                    Logger.debug(logTag, content + ":" + statusCode);

                    progressDialog.dismiss();
                    ToastUtil.showToast(PetManagementEditPetActivity.this, R.string.warning_error);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }).post(params);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 comes from checkPhotoPermission; any denied result shows a retry dialog,
        // otherwise the image source dialog opens.
        switch (requestCode) {
            case 0:
                List<Integer> permissionList = new ArrayList<>();
                for(int result : grantResults){
                    permissionList.add(result);
                }
                if(permissionList.contains(PackageManager.PERMISSION_DENIED)){
                    new MaterialDialog.Builder(context)
                            .title(R.string.permission_denied_alert_title)
                            .content(R.string.permission_denied_image_select_content)
                            .positiveText(R.string.permission_denied_alert_retry)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
                                    // Rationale is true for all three only while the system can
                                    // still ask for them, so the request is made again; otherwise
                                    // the user is told to enable them and sent to this app's
                                    // settings page.
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(PetManagementEditPetActivity.this, Manifest.permission.CAMERA)
                                            && ActivityCompat.shouldShowRequestPermissionRationale(PetManagementEditPetActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            && ActivityCompat.shouldShowRequestPermissionRationale(PetManagementEditPetActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                        Logger.debug("onRequestPermissionsResult", "DENIED");
                                        checkPhotoPermission();
                                    }else{
                                        // Devices on API 25 or lower get a SuperToast, and newer
                                        // ones get a StyledToast after its config is reset.
                                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                                            SuperToast.create(context, getString(R.string.permssion_denied_alert_remind_open), 2750).show();
                                        } else {
                                            StyledToast.Config.reset();
                                            StyledToast.info(context, getString(R.string.permssion_denied_alert_remind_open), 1000, true).show();
                                        }
                                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        i.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivityForResult(i, 4);
                                    }
                                }
                            })
                            .show();
                }else {
                    showImageSourceDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void checkPhotoPermission() {
        // With every permission granted, the source dialog opens at once; otherwise the request's
        // answer arrives in onRequestPermissionsResult under code 0.
        if(permissionHelper.hasPermissions(PERMISSIONS)){
            showImageSourceDialog();
        }else{
            permissionHelper.requestPermissions(PERMISSIONS, 0);
        }
    }

    @Override
    protected void onResume() {
        // Records the resume time for app start tracing before the superclass runs.
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.petmanagement.PetManagementEditPetActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Records the start time for app start tracing before the superclass runs.
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.petmanagement.PetManagementEditPetActivity");
        super.onStart();
    }
}
