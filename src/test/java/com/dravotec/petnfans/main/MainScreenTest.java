package com.dravotec.petnfans.main;

import static android.os.Looper.getMainLooper;
import static com.dravotec.petnfans.TestSupport.next;
import static com.dravotec.petnfans.TestSupport.post;
import static com.dravotec.petnfans.TestSupport.server;
import static com.dravotec.petnfans.TestSupport.signUp;
import static com.dravotec.petnfans.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.CommunityMainActivity;
import com.dravotec.petnfans.activity.coin.CoinResultActivity;
import com.dravotec.petnfans.activity.vote.VoteMainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import petserver.Mode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Makes an existing account the device's user, as a login would. */
    private void logIn(String userId) {
        UserPreferences.saveUserInfo(app, server().user(userId));
    }

    private String newPet(String name) throws Exception {
        return post("set_new_pet", "name", name, "description", "", "custom_data_json",
                "{\"Type\":\"dog\",\"Sex\":\"boy\",\"Breed\":\"1\"}").getJSONObject("content").getString("pet_id");
    }

    private String newPost(String petId, String text) throws Exception {
        return post("set_apps_feed", "pet_id", petId, "activity_description", text, "display_type", "0",
                "duration", "100").getJSONObject("content").getJSONObject("activity_data").getString("activity_id");
    }

    private CommunityMainActivity openMain() {
        CommunityMainActivity main = Robolectric.buildActivity(CommunityMainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100)); // the tabs load after a delay
        return main;
    }

    private View page(CommunityMainActivity main, int tab) {
        Fragment fragment = main.getSupportFragmentManager().getFragments().get(tab);
        return fragment.getView();
    }

    private static ListAdapter rows(PullToRefreshListView list) {
        ListAdapter adapter = list.getRefreshableView().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static View row(PullToRefreshListView list, int position) {
        return rows(list).getView(position, null, list.getRefreshableView());
    }

    /** A pull to refresh, as the user's drag ends it. */
    @SuppressWarnings("unchecked")
    private static void pull(PullToRefreshListView list) throws Exception {
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(list)).onRefresh(list);
    }

    private static void tap(View row, int id) throws Exception {
        Thread.sleep(450); // the rows ignore taps within 400 ms of the last one
        assertTrue(row.findViewById(id).performClick());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void feedTabListsPostsAndActsOnRows() throws Exception {
        String ann = signUp("Ann");
        String annPost = newPost(newPet("Mimi"), "hello");
        String ben = signUp("Ben");
        String benPet = newPet("Bobo");
        String benPost = newPost(benPet, "mine");
        String annPet = server().post(annPost).getString("pet_id");

        CommunityMainActivity main = openMain();
        PullToRefreshListView list = (PullToRefreshListView) page(main, 0).findViewById(R.id.community_listView);
        waitFor(() -> rows(list).getCount() >= 2);
        View annRow = row(list, 1);

        tap(annRow, R.id.post_info_frameLayout_cute_box);
        waitFor(() -> server().post(annPost).getJSONArray("likes").toString().contains("\"" + ben + "\""));
        tap(annRow, R.id.imageButton1);
        waitFor(() -> server().pet(annPet).getJSONObject("fans").has(ben));

        tap(row(list, 0), R.id.post_info_frameLayout_share_box);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        tap(annRow, R.id.imageButton2); // another's post: "hide post" hides it for Ben alone
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        tap(row(list, 0), R.id.imageButton2); // own post: "delete post"
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        waitFor(() -> server().post(benPost) == null && server().post(annPost).getJSONArray("hidden").length() == 1);
        newPost(benPet, "later");
        pull(list);
        waitFor(() -> !list.isRefreshing()
                && ((TextView) row(list, 0).findViewById(R.id.expandableTextView1)).getText().toString().equals("later"));
        Field shown = rows(list).getClass().getDeclaredField("feedArray");
        shown.setAccessible(true);
        assertTrue(!shown.get(rows(list)).toString().contains("\"activity_id\":\"" + annPost + "\""));
        logIn(ann);
        assertTrue(post("get_apps_feed").getJSONArray("content").toString().contains("\"activity_id\":\"" + annPost + "\""));
    }

    @Test
    public void errorReplyStopsTheSpinner() throws Exception {
        signUp("Lonely");
        CommunityMainActivity main = openMain();
        View feed = page(main, 0);
        PullToRefreshListView list = (PullToRefreshListView) feed.findViewById(R.id.community_listView);
        tap(feed, R.id.relativeB); // stars I follow: none
        ViewAnimator states = (ViewAnimator) feed.findViewById(R.id.viewAnimator1);
        waitFor(() -> states.getDisplayedChild() == 2);
        pull(list);
        assertTrue(list.isRefreshing());
        waitFor(() -> !list.isRefreshing());
    }

    @Test
    public void bannersAndCampaignTeaserOpenTheirScreens() throws Exception {
        signUp("Viewer");
        newPost(newPet("Coco"), "a post so that the feed has a first page");
        CommunityMainActivity main = openMain();
        View feed = page(main, 0);
        waitFor(() -> feed.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        android.support.v4.view.ViewPager banners = (android.support.v4.view.ViewPager) feed.findViewById(R.id.pager);
        assertTrue(banners.findViewWithTag("0").performClick()); // mode 9: the coin lobby
        assertEquals(CoinResultActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(feed.findViewById(R.id.imageView1).performClick());
        Intent vote = shadowOf(main).getNextStartedActivity();
        assertEquals(VoteMainActivity.class.getName(), vote.getComponent().getClassName());
        assertEquals(server().data().getJSONObject("campaign").getString("campaign_id"), vote.getStringExtra("CAMPAIGNID"));
    }

    @Test
    public void searchTabFindsPetsAndFollowsThem() throws Exception {
        signUp("Owner");
        String pet = newPet("Snowball");
        String fan = signUp("Seeker");
        CommunityMainActivity main = openMain();
        main.setCurrentTab(1);
        View search = page(main, 1);
        tap(search, R.id.relativeB);
        ((android.widget.EditText) search.findViewById(R.id.svNameEditText)).setText("snow");
        tap(search, R.id.svSearchButton);
        PullToRefreshListView list = (PullToRefreshListView) search.findViewById(R.id.community_listView);
        waitFor(() -> rows(list) != null && rows(list).getCount() == 1);
        assertEquals(1, main.getCurrentTab());
        ListAdapter found = rows(list);
        tap(row(list, 0), R.id.linearLayout1);
        waitFor(() -> server().pet(pet).getJSONObject("fans").has(fan));
        assertEquals("1", ((JSONObject) found.getItem(0)).getString("fans_count"));
    }

    @Test
    public void aPullWhileOlderPostsLoadLeavesLoadingOlderPostsWorking() throws Exception {
        signUp("Ann");
        String pet = newPet("Mimi");
        for (int i = 0; i < 12; i++) newPost(pet, "post " + i);
        CommunityMainActivity main = openMain();
        PullToRefreshListView list = (PullToRefreshListView) page(main, 0).findViewById(R.id.community_listView);
        waitFor(() -> rows(list).getCount() == 10);
        Field listener = PullToRefreshAdapterViewBase.class.getDeclaredField("mOnLastItemVisibleListener");
        listener.setAccessible(true);
        PullToRefreshBase.OnLastItemVisibleListener end = (PullToRefreshBase.OnLastItemVisibleListener) listener.get(list);
        int[] older = {0};
        Mode[] feed = new Mode[1];
        feed[0] = server().mode("get_apps_feed", r -> {
            if (r.get("ordering").equals("past")) older[0]++;
            return feed[0].handle(r);
        });
        try {
            end.onLastItemVisible();
            pull(list); // before the older posts arrive
            waitFor(() -> !list.isRefreshing() && older[0] == 1);
            Thread.sleep(200);
            shadowOf(getMainLooper()).idle();
            end.onLastItemVisible();
            waitFor(() -> older[0] == 2);
        } finally {
            server().mode("get_apps_feed", feed[0]);
        }
    }

    @Test
    public void friendsTabShowsTheFriendsWhenLeftForRequestsAtOnce() throws Exception {
        String ann = signUp("Ann");
        String ben = signUp("Ben");
        post("set_add_friend", "target_user_id", ann);
        logIn(ann);
        post("set_accept_friend", "target_user_id", ben);
        CommunityMainActivity main = openMain();
        main.setCurrentTab(2);
        View friends = page(main, 2);
        PullToRefreshListView list = (PullToRefreshListView) friends.findViewById(R.id.listView);
        ViewAnimator states = (ViewAnimator) friends.findViewById(R.id.viewAnimator1);
        Thread.sleep(350); // the requests tab opens first; with none it goes on to sent and suggested ones
        friends.findViewById(R.id.relativeA).performClick();
        waitFor(() -> states.getDisplayedChild() == 0 && rows(list).getCount() == 1);
    }

    @Test
    public void friendsTabAcceptsARequest() throws Exception {
        String ann = signUp("Ann");
        String ben = signUp("Ben");
        logIn(ann);
        post("set_add_friend", "target_user_id", ben);
        logIn(ben);
        CommunityMainActivity main = openMain();
        main.setCurrentTab(2);
        PullToRefreshListView list = (PullToRefreshListView) page(main, 2).findViewById(R.id.listView);
        waitFor(() -> rows(list) != null && rows(list).getCount() >= 2); // section title + Ann
        assertEquals(View.VISIBLE, main.findViewById(R.id.friendBadgeTextView).getVisibility());
        tap(row(list, 1), R.id.button1);
        waitFor(() -> post("get_friend_list").toString().contains("\"" + ann + "\""));
    }

    @Test
    public void notificationsTabShowsAndMarksRead() throws Exception {
        String ann = signUp("Ann");
        String annPost = newPost(newPet("Mimi"), "hello");
        signUp("Ben");
        post("set_apps_feed_like", "activity_id", annPost, "table", "activity_like");
        logIn(ann);
        CommunityMainActivity main = openMain();
        waitFor(() -> main.findViewById(R.id.notificationBadgeTextView).getVisibility() == View.VISIBLE);
        assertEquals("1", ((android.widget.TextView) main.findViewById(R.id.notificationBadgeTextView)).getText());
        main.setCurrentTab(3);
        assertEquals(View.GONE, main.findViewById(R.id.notificationBadgeTextView).getVisibility());
        PullToRefreshListView list = (PullToRefreshListView) page(main, 3).findViewById(R.id.listView);
        waitFor(() -> rows(list) != null && rows(list).getCount() == 1);
        ListView view = list.getRefreshableView();
        view.performItemClick(view.getAdapter().getView(1, null, view), 1, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(annPost, detail.getStringExtra("activity_id"));
        waitFor(() -> post("get_apps_notification").getJSONArray("content").getJSONObject(0).getString("readed").equals("1"));
    }

    @Test
    public void commentsAreAddedLikedAndDeleted() throws Exception {
        signUp("Ann");
        String annPost = newPost(newPet("Mimi"), "hello");
        String ben = signUp("Ben");
        CommunityMainActivity main = openMain();
        PullToRefreshListView feed = (PullToRefreshListView) page(main, 0).findViewById(R.id.community_listView);
        waitFor(() -> rows(feed).getCount() >= 1);
        View postRow = row(feed, 0);
        tap(postRow, R.id.post_info_frameLayout_comment_box);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.editText1)).setText("so cute");
        assertTrue(dialog.findViewById(R.id.button1).performClick());
        PullToRefreshListView comments = (PullToRefreshListView) dialog.findViewById(R.id.listView);
        waitFor(() -> rows(comments) != null && rows(comments).getCount() == 1);
        JSONObject comment = post("get_single_apps_feed", "activity_id", annPost).getJSONArray("content")
                .getJSONObject(0).getJSONArray("comment").getJSONObject(0);
        assertEquals(ben, comment.getString("user_id"));

        View commentRow = row(comments, 0);
        tap(commentRow, R.id.textView8); // like the comment
        waitFor(() -> post("get_comment_like_list", "activity_comment_id", comment.getString("activity_comment_id"))
                .toString().contains("\"" + ben + "\""));
        tap(commentRow, R.id.linearlayout_howmanylikebox); // who liked it
        assertEquals("ACTION_COMMENTLIKELIST", shadowOf(main).getNextStartedActivity().getAction());

        ListView list = comments.getRefreshableView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        waitFor(() -> post("get_single_apps_feed", "activity_id", annPost).getJSONArray("content")
                .getJSONObject(0).isNull("comment"));
        String count = ((android.widget.TextView) row(feed, 0).findViewById(R.id.post_info_textview_comments_count))
                .getText().toString().trim();
        assertTrue(count, count.startsWith("0 "));
    }

    @Test
    public void aLikeIsTakenBackInTheCommentsBeforeTheyArrive() throws Exception {
        signUp("Ann");
        String annPost = newPost(newPet("Mimi"), "hello");
        post("set_apps_feed_like", "activity_id", annPost);
        signUp("Ben");
        post("set_apps_feed_like", "activity_id", annPost);
        CommunityMainActivity main = openMain();
        PullToRefreshListView feed = (PullToRefreshListView) page(main, 0).findViewById(R.id.community_listView);
        waitFor(() -> rows(feed).getCount() >= 1);
        assertTrue(row(feed, 0).findViewById(R.id.post_info_frameLayout_comment_box).performClick());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.post_info_imageview_cute).performClick());
        waitFor(() -> post("get_single_apps_feed", "activity_id", annPost).getJSONArray("content").getJSONObject(0)
                .getJSONObject("activity_data").getString("likes").equals("1"));
    }
}
