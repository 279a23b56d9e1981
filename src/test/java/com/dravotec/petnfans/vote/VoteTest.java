package com.dravotec.petnfans.vote;

import static com.dravotec.petnfans.TestSupport.click;
import static com.dravotec.petnfans.TestSupport.next;
import static com.dravotec.petnfans.TestSupport.post;
import static com.dravotec.petnfans.TestSupport.server;
import static com.dravotec.petnfans.TestSupport.signUp;
import static com.dravotec.petnfans.TestSupport.visible;
import static com.dravotec.petnfans.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dravotec.petnfans.R;
import com.dravotec.petnfans.TestSupport;
import com.dravotec.petnfans.activity.CommunityMainActivity;
import com.dravotec.petnfans.activity.vote.VoteMainActivity;
import com.dravotec.petnfans.activity.vote.VoteResultListActivity;
import com.dravotec.petnfans.activity.vote.VoteRoleActivity;
import com.dravotec.petnfans.activity.vote.VoteUserPetList;
import com.dravotec.petnfans.fragment.CoummunityFragment;
import com.dravotec.petnfans.session.UserPrefs;
import com.dravotec.petnfans.widgets.FlipImageView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class VoteTest {
    private static final String RUNNING = "1";
    private static final String FINISHED = "2";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theFeedsCampaignTeaserOpensTheRunningCampaignWithItsEntriesAndVotes() throws Exception {
        signUp("Olive");
        String rex = pet("Rex", "dog");
        post("set_join_campaign", "campaign_id", RUNNING, "pet_id", rex);
        post("set_apps_feed", "pet_id", rex, "activity_description", "Vote for Rex!"); // a feed to show the teaser on
        signUp("Vera");
        post("set_add_fans", "pet_id", rex);

        CommunityMainActivity main = Robolectric.buildActivity(CommunityMainActivity.class).setup().get();
        View feed = feedFragment(main).getView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the feed opens its first tab after a second
        waitFor(() -> feed.findViewById(R.id.imageView1).getVisibility() == View.VISIBLE);
        assertTrue(feed.findViewById(R.id.imageView1).performClick());
        VoteMainActivity vote = next(main, VoteMainActivity.class);
        assertEquals(RUNNING, vote.getIntent().getStringExtra("CAMPAIGNID"));

        View cell = waitForCell(vote, "Rex");
        assertEquals("Cutest pet contest", vote.getTitle().toString());
        assertEquals("Olive", text(cell, R.id.textView2));
        assertEquals("1", text(cell, R.id.textView4));
        assertTrue(((FlipImageView) cell.findViewById(R.id.imageView3)).isFlipped());
    }

    @Test
    public void votingRaisesThePetsCountAndVotingAgainLowersIt() throws Exception {
        signUp("Owen");
        String max = pet("Max", "dog");
        post("set_join_campaign", "campaign_id", RUNNING, "pet_id", max);
        signUp("Vic");
        VoteMainActivity vote = openCampaign(RUNNING).get();
        assertEquals("0", text(waitForCell(vote, "Max"), R.id.textView4));

        vote(vote, "Max");
        assertEquals(1, server().pet(max).getJSONObject("fans").length());
        View cell = waitForCell(vote, "Max");
        assertEquals("1", text(cell, R.id.textView4));
        assertTrue(((FlipImageView) cell.findViewById(R.id.imageView3)).isFlipped());

        Thread.sleep(450); // the grid's double-tap guard
        vote(vote, "Max");
        assertEquals(0, server().pet(max).getJSONObject("fans").length());
        assertEquals("0", text(waitForCell(vote, "Max"), R.id.textView4));
        assertFalse(((FlipImageView) waitForCell(vote, "Max").findViewById(R.id.imageView3)).isFlipped());
    }

    @Test
    public void joiningOwnPetNeedsTheRulesAgreedThenListsItAmongTheEntriesAndJoined() throws Exception {
        signUp("Jo");
        pet("Biscuit", "dog");
        cachePetList();
        ActivityController<VoteMainActivity> campaign = openCampaign(RUNNING);
        waitForCell(campaign.get(), "Biscuit", false);
        click(campaign.get(), R.id.textView3);
        ActivityController<VoteUserPetList> mine = open(campaign.get(), VoteUserPetList.class);
        clickPet(mine.get(), "Biscuit");
        VoteRoleActivity rules = next(mine.get(), VoteRoleActivity.class);
        waitFor(() -> ((ViewAnimator) rules.findViewById(R.id.viewAnimator1)).getDisplayedChild() == 0);
        assertTrue(((TextView) rules.findViewById(R.id.textView2)).getText().toString().startsWith("Cutest pet contest"));

        click(rules, R.id.linearlayout1);
        assertEquals(app.getString(R.string.warning_vote_please_agree), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        click(rules, R.id.linearlayout2);
        click(rules, R.id.linearlayout1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(rules::isFinishing);
        assertEquals(app.getString(R.string.warning_vote_join_campaign_success), ShadowToast.getTextOfLatestToast());

        mine.pause().resume();
        assertEquals("1", waitForPet(mine.get(), "Biscuit").getString("campaign_status"));
        assertEquals(app.getString(R.string.vote_edit_pet_joined_pet), section(mine.get(), "Biscuit"));

        campaign.pause().resume();
        waitForCell(campaign.get(), "Biscuit");
        campaign.pause().resume(); // own entries are listed once, however often the page reloads
        waitForCell(campaign.get(), "Biscuit");
        ViewGroup ownRows = (ViewGroup) campaign.get().findViewById(R.id.linearlayout03).findViewById(R.id.linearlayout01);
        assertTrue(visible(campaign.get(), R.id.linearlayout03));
        assertEquals(1, ownRows.getChildCount());
        assertEquals("Biscuit", text(ownRows, R.id.textView3));
    }

    @Test
    public void givingUpTheEntryMovesItBackToNotJoined() throws Exception {
        signUp("Gil");
        String bo = pet("Bo", "dog");
        post("set_join_campaign", "campaign_id", RUNNING, "pet_id", bo);
        VoteUserPetList mine = Robolectric.buildActivity(VoteUserPetList.class,
                new Intent().putExtra("CAMPAIGNID", RUNNING)).setup().get();
        assertEquals(app.getString(R.string.vote_edit_pet_joined_pet), section(mine, "Bo"));

        clickPet(mine, "Bo");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.warning_vote_give_up_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> waitForPet(mine, "Bo").getString("campaign_status").equals("0"));
        assertEquals(app.getString(R.string.vote_edit_pet_not_join_pet), section(mine, "Bo"));
        assertNull(entry(RUNNING, bo));
    }

    @Test
    public void pastResultsOpenAFinishedCampaignWithItsRanking() throws Exception {
        signUp("Pam");
        VoteMainActivity running = openCampaign(RUNNING).get();
        waitFor(() -> running.findViewById(R.id.linearlayout1) != null && visible(running, R.id.linearlayout1));
        click(running, R.id.linearlayout1);
        VoteResultListActivity results = next(running, VoteResultListActivity.class);
        ListView list = (ListView) results.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Summer pet contest", text(list.getChildAt(0), R.id.textView1));

        list.performItemClick(list.getChildAt(0), 0, 0);
        VoteMainActivity finished = next(results, VoteMainActivity.class);
        assertEquals(FINISHED, finished.getIntent().getStringExtra("CAMPAIGNID"));
        assertEquals("1", text(waitForCell(finished, "Lucky"), R.id.textView1));
        assertEquals("57", text(waitForCell(finished, "Lucky"), R.id.textView4));
        assertEquals("2", text(waitForCell(finished, "Momo"), R.id.textView1));
        assertEquals("2", text(waitForCell(finished, "Coco"), R.id.textView1));
        assertEquals("4", text(waitForCell(finished, "Bean"), R.id.textView1));
        assertEquals("Summer pet contest", finished.getTitle().toString());
    }

    @Test
    public void aPetOfAnotherTypeIsShownDisqualifiedAndCannotJoin() throws Exception {
        signUp("Cleo");
        String tom = pet("Tom", "cat");
        pet("Fido", "dog");
        VoteUserPetList mine = Robolectric.buildActivity(VoteUserPetList.class,
                new Intent().putExtra("CAMPAIGNID", RUNNING)).setup().get();
        assertEquals("2", waitForPet(mine, "Tom").getString("campaign_status"));
        View tomRow = row(mine, "Tom");
        assertEquals(app.getString(R.string.vote_edit_pet_disqualified), text(tomRow, R.id.textView3));
        clickPet(mine, "Tom");
        assertEquals(app.getString(R.string.warning_vote_not_right_pet_type), ShadowToast.getTextOfLatestToast());
        TestSupport.assertNoScreenStarted(mine);

        // a recycled row shows the pet it is bound to, not the one it showed before
        ListView list = (ListView) mine.findViewById(R.id.listView1);
        int fido = position(mine, "Fido");
        View reused = list.getAdapter().getView(fido, tomRow, list);
        assertEquals("Fido", text(reused, R.id.textView2));
        assertNull(reused.getBackground());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.imageButton1).getVisibility());

        assertEquals("This pet cannot join this campaign",
                post("set_join_campaign", "campaign_id", RUNNING, "pet_id", tom).getString("error"));
        assertNull(entry(RUNNING, tom));
    }

    @Test
    public void aFinishedCampaignCannotBeJoined() throws Exception {
        signUp("Ned");
        String nala = pet("Nala", "dog");
        cachePetList();
        VoteMainActivity finished = openCampaign(FINISHED).get();
        waitForCell(finished, "Lucky");
        click(finished, R.id.textView3);
        assertEquals(app.getString(R.string.vote_can_not_join_campaign), ShadowToast.getTextOfLatestToast());
        TestSupport.assertNoScreenStarted(finished);
    }

    // ---- helpers

    /** A new pet of the signed-in user, made as the pet editor sends it; returns its id. */
    private static String pet(String name, String type) throws Exception {
        return post("set_new_pet", "name", name, "description", "",
                "custom_data_json", new JSONObject().put("Type", type).toString()).getJSONObject("content").getString("pet_id");
    }

    /** Keeps the user's pet list on the device, as the pet management screen does when it loads it. */
    private void cachePetList() throws Exception {
        JSONArray pets = post("get_user_pet_list").getJSONArray("content");
        UserPrefs.putString(app, "com.dravotec.petnfans.PROPERTY_APP_USERPETLIST", pets.toString());
    }

    private static ActivityController<VoteMainActivity> openCampaign(String id) {
        return Robolectric.buildActivity(VoteMainActivity.class, new Intent().putExtra("CAMPAIGNID", id)).setup();
    }

    /** Like TestSupport.next, but keeps the controller, for screens that come back to the front. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    private static Fragment feedFragment(CommunityMainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CoummunityFragment) return f;
        }
        throw new AssertionError("no feed");
    }

    /** The pet's row in get_campaign_details of the signed-in user, null if it is no entry. */
    private static JSONObject entry(String campaignId, String petId) throws Exception {
        JSONArray pets = post("get_campaign_details", "campaign_id", campaignId).getJSONObject("content").getJSONArray("pet_list");
        for (int i = 0; i < pets.length(); i++) {
            if (pets.getJSONObject(i).getString("pet_id").equals(petId)) return pets.getJSONObject(i);
        }
        return null;
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** The campaign grid's cell of the named pet, once the page has loaded and shows it. */
    private static View waitForCell(VoteMainActivity vote, String name) throws Exception {
        return waitForCell(vote, name, true);
    }

    private static View waitForCell(VoteMainActivity vote, String name, boolean present) throws Exception {
        ViewAnimator animator = (ViewAnimator) vote.findViewById(R.id.viewAnimator1);
        View[] cell = new View[1];
        waitFor(() -> {
            cell[0] = animator.getDisplayedChild() == 0 ? cell(vote, name) : null;
            return animator.getDisplayedChild() == 0 && (cell[0] != null) == present;
        });
        return cell[0];
    }

    private static View cell(VoteMainActivity vote, String name) {
        ViewGroup grid = (ViewGroup) vote.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i).findViewById(R.id.linearlayout_fans_box) == null ? null : grid.getChildAt(i);
            if (v != null && text(v, R.id.textView3).equals(name)) return v;
        }
        return null;
    }

    /** Taps the star of the named pet and waits until the vote is answered and the page has reloaded. */
    private void vote(VoteMainActivity vote, String name) throws Exception {
        boolean[] answered = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answered[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("RefrestFansList"));
        View cell = waitForCell(vote, name);
        String before = text(cell, R.id.textView4);
        assertTrue(cell.findViewById(R.id.linearlayout_fans_box).performClick());
        // the count changes at once, before the server answers
        assertEquals(String.valueOf(Integer.parseInt(before) + (((FlipImageView) cell.findViewById(R.id.imageView3)).isFlipped() ? 1 : -1)),
                text(cell, R.id.textView4));
        waitFor(() -> answered[0]);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        waitForCell(vote, name);
    }

    /** The named pet's entry in the own-pets list, once it has loaded. */
    private static JSONObject waitForPet(VoteUserPetList mine, String name) throws Exception {
        waitFor(() -> position(mine, name) >= 0);
        ListView list = (ListView) mine.findViewById(R.id.listView1);
        return (JSONObject) list.getAdapter().getItem(position(mine, name));
    }

    private static int position(VoteUserPetList mine, String name) throws Exception {
        ListView list = (ListView) mine.findViewById(R.id.listView1);
        if (((ViewAnimator) mine.findViewById(R.id.viewAnimator1)).getDisplayedChild() != 0 || list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            JSONObject pet = (JSONObject) list.getAdapter().getItem(i);
            if (pet.isNull("isSection") && pet.getString("name").equals(name)) return i;
        }
        return -1;
    }

    /** The title of the section the named pet is listed under. */
    private static String section(VoteUserPetList mine, String name) throws Exception {
        ListView list = (ListView) mine.findViewById(R.id.listView1);
        for (int i = waitForPet(mine, name) == null ? -1 : position(mine, name); i >= 0; i--) {
            JSONObject row = (JSONObject) list.getAdapter().getItem(i);
            if (!row.isNull("isSection")) return row.getString("title");
        }
        return null;
    }

    private static View row(VoteUserPetList mine, String name) throws Exception {
        ListView list = (ListView) mine.findViewById(R.id.listView1);
        int p = position(mine, name);
        View v = list.getChildAt(p - list.getFirstVisiblePosition());
        assertNotNull(v);
        return v;
    }

    private static void clickPet(VoteUserPetList mine, String name) throws Exception {
        waitForPet(mine, name);
        ListView list = (ListView) mine.findViewById(R.id.listView1);
        int p = position(mine, name);
        assertTrue(list.performItemClick(row(mine, name), p, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
