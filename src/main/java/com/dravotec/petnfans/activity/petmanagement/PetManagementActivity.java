/*
 * Shows the signed-in user's pets fetched from the app server and lets the user open, pick, edit
 * or delete one. onResume calls loadPetList, which posts get_user_pet_list, keeps the returned
 * "content" array in pets, caches it in UserPrefs, binds a new PetListAdapter and flips the
 * ViewAnimator from loading to list. Tapping a row either returns the pet's JSON to the caller
 * (pickMode) or opens its community profile. deletePet posts set_del_pet and reloads the list on
 * success. Every server callback first checks isDestroyed and the views, because a response can
 * arrive after the screen is gone.
 */
package com.dravotec.petnfans.activity.petmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.adapter.PetListAdapter;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.CommunityMainActivity;
import com.dravotec.petnfans.activity.community.CommunityProfile;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.session.UserPrefs;
import com.dravotec.petnfans.util.ConfirmDialog;
import com.dravotec.petnfans.util.AppSessionUtil;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PetManagementActivity extends BaseActivity {

    private ListView petListView; // 養寵物清單物件
    private PetListAdapter adapter;// 養寵物清單轉接器
    /**
     * Switches between content states: child 1 while the list is loading, 0 once it is bound, 2
     * after an onError callback and 3 after an onFailure callback from the server client.
     */
    private ViewAnimator viewAnimator;

    private LinearLayout retryButton;

    /**
     * When true, tapping a row sends that pet's JSON back to the calling activity as the result,
     * instead of opening its profile.
     */
    public boolean pickMode = false;

    /**
     * Last pet array returned by the server. Row positions index straight into it, which works
     * because the adapter is built from this same array. Cleared in onDestroy.
     */
    JSONArray pets;// 寵物資料Array
    /**
     * While true, row taps are ignored, and a successful reload rebuilds the options menu.
     */
    public boolean menuVisible = false;
    /**
     * Set in onDestroy; the server callbacks check it so a response arriving after teardown
     * doesn't touch views.
     */
    public boolean isDestroyed = false;
    // 判斷是否為新用戶
    public boolean isNewUser = false;

    /**
     * Default entry point: uses the my-pet title and marks the page as top level.
     */
    public PetManagementActivity() {
        super(R.string.silde_menu_title_my_pet);
        isTopLevelPage = true;
    }

    /**
     * Lets a caller supply a different title; isTopLevelPage is not set here.
     */
    public PetManagementActivity(int titleResId) {
        super(titleResId);
    }

    public PetManagementActivity(String title) {
        super(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.petmanagement.PetManagementActivity");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pet_management);

        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);

        // The new-user flag comes from the TAG_IS_NEW extra and defaults to false. It hides the up
        // arrow here and blocks the back key in onBackPressed, while the skip menu item still
        // jumps home.
        isNewUser = this.getIntent().getBooleanExtra("TAG_IS_NEW", false);

        // 新用戶時調整 ActionBar 設定
        if (isNewUser) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Click listener for retry button
        retryButton = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry re-runs the whole fetch, which first switches back to the loading child.
                loadPetList();
            }
        });

        petListView = (ListView) findViewById(R.id.pet_management_listview);

        petListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps are ignored while menuVisible is true; position is used directly as the
                // index into pets.
                if (!menuVisible) {

                    // Pick mode: the selected pet's JSON goes back under the "json" extra with
                    // RESULT_OK and this screen closes. On a JSON error the stack trace is printed
                    // and the screen stays open.
                    if (pickMode) {
                        try {
                            Bundle bundle = new Bundle();
                            Logger.info(tag, pets.getJSONObject(position).toString());
                            bundle.putString("json",
                                    pets.getJSONObject(position).toString());

                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        // Browse mode: opens the pet's profile with its JSON. If the lookup fails,
                        // the profile is still started, just without the "json" extra.
                        Intent intent = new Intent(context, CommunityProfile.class);
                        try {
                            intent.putExtra("json", pets.getJSONObject(position).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(intent);
                    }
                }
            }
        });
        findViewById(R.id.navgationview).setVisibility(View.GONE);

    }

    @Override
    public void onBackPressed() {

        // New users cannot leave with the back key; everyone else gets normal back handling.
        if (isNewUser) {
            // 不可用手機返回鍵
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Add opens the editor in create mode; skip goes home. The item is passed on to the base
        // class in every case, so its own handling runs too.
        if (item.getItemId() == R.id.pet_menu_add) {
            Logger.debug(tag, "pet_menu_add");
            openCreatePet();
        } else if (item.getItemId() == R.id.register_menu_skip) {
            Logger.debug(tag, "register_menu_skin");
            // 直接轉跳至首頁
            goHome();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.petmanagement.PetManagementActivity");

        super.onResume();

        // reset viewanimator
        viewAnimator.setDisplayedChild(1);

        // get pet list
        loadPetList();
    }

    // activity生命週期結束時，釋放記憶體
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set right after the base teardown so late server callbacks stop early. pets is then
        // dropped and drawables are unbound before the explicit GC request.
        isDestroyed = true;
        Logger.debug(tag, "onDestroy");
        // 釋放記憶體
        pets = null;
        unbindDrawables(findViewById(R.id.rootView));

        System.gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pet_management_menu, menu);

        return true;
    }

    // 跳轉至首頁
    private void goHome() {

        // CLEAR_TASK with NEW_TASK makes the main activity the root of a fresh task, so back from
        // home cannot reach this screen. finish() closes this instance explicitly.
        Intent intent = new Intent(this, CommunityMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        finish();

    }

    private void openCreatePet() {
        Intent intent = new Intent(this.context, PetManagementEditPetActivity.class);
        // The editor is opened with action ACTION_CREATE_PET and no pet id, whereas editPet uses
        // ACTION_EDIT_PET plus the id.
        intent.setAction("ACTION_CREATE_PET");
        startActivity(intent);
    }

    // 提示是否確認刪除寵物檔案
    public void confirmDelete(final int position) {

        // deletePet runs only from the positive button, after the dialog is dismissed. position is
        // kept as given and read against pets when the button is pressed.
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage(R.string.warning_ensure_delete_pet);
        dialog.setType(ConfirmDialog.DialogType.TYPE_TEXT_TWO_BUTTON);
        dialog.setPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deletePet(position);
            }
        });
        dialog.show();
    }

    // 刪除寵物檔案
    public void deletePet(int position) {

        // Looks up the pet at position and returns silently if there is none. Otherwise it posts
        // set_del_pet with its pet_id and the user's id and token, and shows the progress dialog
        // until a callback arrives.
        Logger.debug(tag, "deletePet" + position);

        JSONObject pet;
        try {
            pet = this.pets.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("mode", "set_del_pet");
        params.put("user_token", UserPreferences.getUserToken(context));

        try {
            // If pet_id is missing, the error is printed and the request goes out without it.
            params.put("pet_id", pet.get("pet_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        progressDialog.show();

        AppServerClient client = new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    // Each callback returns early if the activity is finishing, destroyed or its
                    // list view is gone, leaving the dialog untouched.
                    if (context == null || isFinishing() || isDestroyed || petListView == null) {
                        return;
                    }
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onError(int status, String message) {

                try {
                    if (context == null || isFinishing() || isDestroyed || petListView == null) {
                        return;
                    }
                    progressDialog.dismiss();

                    ToastUtil.showToast(PetManagementActivity.this,
                            R.string.warning_error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(JSONObject response) {

                try {
                    if (context == null || isFinishing() || isDestroyed
                            || petListView == null) {
                        return;
                    }

                    progressDialog.dismiss();
                    // On success the list is fetched again rather than removing the row locally,
                    // and the community feed is asked to refresh as well.
                    loadPetList();

                    AppSessionUtil.refreshCommunityFeed(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        client.post(params);
    }

    // 進行編輯寵物
    public void editPet(int position) {
        // Resolves the pet id at position and opens the editor in edit mode with it under
        // TAG_pet_id. Returns silently if the row or its pet_id can't be read.
        String petId;

        try {
            JSONObject pet = this.pets.getJSONObject(position);
            petId = pet.getString("pet_id");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Logger.debug(tag, "editPet" + position + "id " + petId);

        Intent intent = new Intent(this.context, PetManagementEditPetActivity.class);

        intent.setAction("ACTION_EDIT_PET");

        intent.putExtra("TAG_pet_id", petId);

        startActivity(intent);
    }

    // 取得寵物清單檔案
    private void loadPetList() {
        Logger.debug(tag, "getPetList");

        // No progress dialog is used here; the ViewAnimator's loading child shows the pending
        // state. The current user is sent as both requester and target.
        viewAnimator.setDisplayedChild(1);

        RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("user_id", UserPreferences.getUserId(this));
        params.put("target_user_id", UserPreferences.getUserId(this));
        params.put("mode", "get_user_pet_list");

        AppServerClient client = new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onFailure(int status, Header[] headers, byte[] responseBody, Throwable e) {
                try {
                    if (context == null || isFinishing() || isDestroyed || petListView == null) {
                        return;
                    }

                    viewAnimator.setDisplayedChild(3);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onError(int status, String message) {

                try {
                    if (context == null || isFinishing() || isDestroyed || petListView == null) {
                        return;
                    }

                    // An API error shows child 2 and clears the cached pet-list string, so no
                    // stale list is kept.
                    viewAnimator.setDisplayedChild(2);

                    UserPrefs.putString(
                            context,
                            "com.dravotec.petnfans.PROPERTY_APP_USERPETLIST", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(JSONObject response) {
                try {
                    Logger.debug(tag, "PetList  onComplete");

                    if (null == context || isDestroyed || petListView == null) {
                        return;
                    }
                    Logger.debug(tag, "PetList ! return");

                    try {

                        // The "content" array replaces pets and is cached as a string in
                        // UserPrefs. A fresh adapter is bound on each load, and the profile page
                        // is asked to refresh.
                        pets = response.getJSONArray("content");

                        // 儲存狀態
                        UserPrefs.putString(
                                context,
                                "com.dravotec.petnfans.PROPERTY_APP_USERPETLIST", pets
                                        .toString());

                        adapter = new PetListAdapter(PetManagementActivity.this, pets);
                        petListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        viewAnimator.setDisplayedChild(0);

                        AppSessionUtil.refreshProfilePage(context);

                        // 重新建置menu
                        if (menuVisible) {
                            // Rebuilds the options menu only while menuVisible is set.
                            PetManagementActivity.this.invalidateOptionsMenu();
                        }

                    } catch (JSONException e) {
                        // If "content" is missing, the error is printed and the view stays on the
                        // loading child.
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        client.post(params);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.petmanagement.PetManagementActivity");

        super.onStart();
    }
}
