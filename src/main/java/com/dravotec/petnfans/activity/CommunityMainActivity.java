package com.dravotec.petnfans.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.adapter.MainPagerAdapter;
import com.dravotec.petnfans.fragment.FriendFragment;
import com.dravotec.petnfans.fragment.NotificationCountStore;
import com.dravotec.petnfans.fragment.OnResumeFragmentListener;

import java.util.Date;

/**
 * The main screen: four tabs (0 feed, 1 search and fans, 2 friends, 3 notifications), count badges on tabs 2 and 3.
 */
public class CommunityMainActivity extends BaseActivity {

    public Date lastCommentDialogTime;

    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private MainPagerAdapter adapter;
    private TextView[] badges;

    public CommunityMainActivity() {
        super(R.string.app_name);
        isTopLevelPage = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_main);

        badges = new TextView[] {null, null, (TextView) findViewById(R.id.friendBadgeTextView),
                (TextView) findViewById(R.id.notificationBadgeTextView)};
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(3);
        adapter = new MainPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTabIcons(position);
                if (position == 3) {
                    NotificationCountStore.setNotificationCount(context, 0);
                    setTabBadgeVisibility(View.GONE, 3);
                }
                Fragment fragment = adapter.getItem(position);
                if (fragment instanceof OnResumeFragmentListener && fragment.isAdded()) {
                    ((OnResumeFragmentListener) fragment).onResumeFragment();
                }
            }
        });
        showTabIcons(0);
        handleAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleAction(intent);
    }

    private void handleAction(Intent intent) {
        if ("NOTIFICATION_ACTION_SEARCH_VIEW".equals(intent.getAction())) {
            setCurrentTab(1);
        }
    }

    /** The strip shows each tab's icon; the selected tab gets its selected icon. */
    private void showTabIcons(int selected) {
        ViewGroup tabViews = (ViewGroup) tabs.getChildAt(0);
        for (int i = 0; i < tabViews.getChildCount(); i++) {
            ((ImageButton) tabViews.getChildAt(i)).setImageResource(
                    i == selected ? adapter.getPageIconResIdSelected(i) : adapter.getPageIconResId(i));
        }
    }

    public int getCurrentTab() {
        return pager.getCurrentItem();
    }

    public void setCurrentTab(int tab) {
        pager.setCurrentItem(tab);
    }

    public void setTabBadgeVisibility(int visibility, int tab) {
        if (badges[tab] != null) {
            badges[tab].setVisibility(visibility);
        }
    }

    public void setTabBadgeCount(int count, int tab) {
        if (badges[tab] != null) {
            badges[tab].setText(String.valueOf(count));
        }
    }

    /** A friend notification: the friends tab, refreshed. */
    public void openTypeOneNotification() {
        openFriendTab();
    }

    /** A friend-request notification: the friends tab, refreshed. */
    public void openTypeTwoNotification() {
        openFriendTab();
    }

    private void openFriendTab() {
        ((FriendFragment) adapter.getItem(2)).setPendingRefresh(true);
        setCurrentTab(2);
    }

    @Override
    protected void onDestroy() {
        unbindDrawables(findViewById(R.id.rootView));
        super.onDestroy();
    }
}
