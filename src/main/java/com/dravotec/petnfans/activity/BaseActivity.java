package com.dravotec.petnfans.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravotec.loginlibrary.utils.MessageHelper;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.coin.CoinResultActivity;
import com.dravotec.petnfans.activity.petmanagement.PetManagementActivity;
import com.dravotec.petnfans.activity.register.InviteFriendActivity;
import com.dravotec.petnfans.activity.service.ServicesSearchMainActivity;
import com.dravotec.petnfans.activity.user.UserProfileActivity;
import com.dravotec.petnfans.activity.vote.VoteResultListActivity;
import com.dravotec.petnfans.util.NetworkUtil;
import com.dravotec.petnfans.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base of the app's screens: the title, the shared image loader, progress dialogs, the network check, and the slide
 * menu to the top-level pages on the screens that ask for it.
 */
public class BaseActivity extends AppCompatActivity {

    private static final Class<?>[] MENU_PAGES = {ServicesSearchMainActivity.class, SettingActivity.class,
            PetManagementActivity.class, UserProfileActivity.class, CoinResultActivity.class, VoteResultListActivity.class,
            InviteFriendActivity.class};
    private static final int[] MENU_TITLES = {R.string.menu_service_search, R.string.menu_setting,
            R.string.menu_pet_management, R.string.silde_menu_title_personal_info, R.string.menu_coin, R.string.menu_vote,
            R.string.menu_invite_friend};

    public Context context;
    public String tag;
    public String logTag;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;
    public Dialog progressDialog;
    public Dialog loadingDialog;
    public boolean destroyed = false;
    public String requestId = "";

    public boolean isTopLevelPage = false;
    public boolean isSlideMenuPage = false;
    public boolean showSlideMenu = false;
    public boolean useLeftMenu = false;
    public boolean showHomeAsUp = false;
    public boolean receiveNetworkEvents = false;

    private final int titleResId;
    private final String title;
    private DrawerLayout drawerLayout;
    private long lastClickTime;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isNetworkAvailable()) {
                ToastUtil.showNetworkError(context);
            }
        }
    };

    public BaseActivity(int titleResId) {
        this.titleResId = titleResId;
        this.title = null;
    }

    public BaseActivity(String title) {
        this.titleResId = 0;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        tag = logTag = getClass().getSimpleName();
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_bg)
                .showImageForEmptyUri(R.drawable.image_loading_bg)
                .showImageOnFail(R.drawable.image_loading_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        progressDialog = MessageHelper.createProgressDialog(this);
        loadingDialog = MessageHelper.createProgressDialog(this);

        if (titleResId != 0) {
            setTitle(titleResId);
        } else if (title != null && !title.isEmpty()) {
            setTitle(title);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (hasSlideMenu() || showHomeAsUp)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (receiveNetworkEvents) {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        if (receiveNetworkEvents) {
            unregisterReceiver(networkReceiver);
        }
        super.onDestroy();
    }

    private boolean hasSlideMenu() {
        return isTopLevelPage || isSlideMenuPage || showSlideMenu || useLeftMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        if (!hasSlideMenu()) {
            super.setContentView(layoutResID);
            return;
        }
        FrameLayout content = new FrameLayout(this);
        getLayoutInflater().inflate(layoutResID, content, true);
        setContentView(content);
    }

    @Override
    public void setContentView(View view) {
        if (!hasSlideMenu()) {
            super.setContentView(view);
            return;
        }
        drawerLayout = new DrawerLayout(this);
        drawerLayout.addView(view, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        String[] titles = new String[MENU_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(MENU_TITLES[i]);
        }
        ListView menu = new ListView(this);
        menu.setId(R.id.slide_menu);
        menu.setBackgroundColor(Color.WHITE);
        menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                drawerLayout.closeDrawers();
                if (!MENU_PAGES[position].isInstance(BaseActivity.this)) {
                    Intent intent = new Intent(context, MENU_PAGES[position]);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 260, getResources().getDisplayMetrics()),
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.START;
        drawerLayout.addView(menu, params);
        super.setContentView(drawerLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout != null) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
                return true;
            }
            if (showHomeAsUp) {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Whether the device has a network connection. */
    public boolean isNetworkAvailable() {
        return NetworkUtil.isConnected(this);
    }

    /** False for a click that comes within a second of the last one. */
    public boolean checkClickInterval() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /** Whether a user is logged in. */
    public boolean checkLogin() {
        return !UserPreferences.getUserId(context).equals("0");
    }

    /** Releases the drawables and listeners of a view tree. */
    public void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
