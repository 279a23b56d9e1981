package com.dravotec.petnfans.community;

import static android.os.Looper.getMainLooper;
import static com.dravotec.petnfans.TestSupport.back;
import static com.dravotec.petnfans.TestSupport.click;
import static com.dravotec.petnfans.TestSupport.next;
import static com.dravotec.petnfans.TestSupport.send;
import static com.dravotec.petnfans.TestSupport.post;
import static com.dravotec.petnfans.TestSupport.server;
import static com.dravotec.petnfans.TestSupport.signUp;
import static com.dravotec.petnfans.TestSupport.type;
import static com.dravotec.petnfans.TestSupport.visible;
import static com.dravotec.petnfans.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.CommunityMainActivity;
import com.dravotec.petnfans.activity.LaunchActivity;
import com.dravotec.petnfans.activity.community.CommunityAppFeedDetailActivity;
import com.dravotec.petnfans.activity.community.CommunityCreatePostActivity;
import com.dravotec.petnfans.activity.community.CommunityCreatePostPetResultActivity;
import com.dravotec.petnfans.activity.community.NearbyFriendActivity;
import com.dravotec.petnfans.activity.community.CommunityBaseGridList;
import com.dravotec.petnfans.activity.community.CommunityPetImageGrid;
import com.dravotec.petnfans.activity.community.CommunityProfile;
import com.dravotec.petnfans.activity.community.CommunityProfileBaseListView;
import com.dravotec.petnfans.activity.community.CommunityUserProfile;
import com.dravotec.petnfans.activity.community.PhotoImageViewPagerActivity;
import com.dravotec.petnfans.activity.petmanagement.PetManagementActivity;
import com.dravotec.petnfans.activity.petmanagement.PetManagementEditPetActivity;
import com.dravotec.petnfans.camera.FastCapActivity;
import com.dravotec.petnfans.camera.FastCapturePreviewActivity;
import com.dravotec.petnfans.multiple.photo.MultiplePickCustomGalleryActivity;
import com.dravotec.petnfans.session.UserPrefs;
import com.dravotec.petnfans.util.StringUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;


import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private static final String DOG = "{\"Type\":\"dog\",\"Sex\":\"boy\",\"Breed\":\"1\",\"Age\":\"2020-01-01\",\"Game\":\"\",\"Toy\":\"\",\"Food\":\"\"}";
    private static final String CAT = "{\"Type\":\"cat\",\"Sex\":\"girl\",\"Breed\":\"1\",\"Age\":\"2021-05-05\",\"Game\":\"\",\"Toy\":\"\",\"Food\":\"\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    private String newPet(String name, String custom) throws Exception {
        return post("set_new_pet", "name", name, "description", "", "custom_data_json", custom)
                .getJSONObject("content").getString("pet_id");
    }

    /** A post by the device's user, with photos, sent as the new-post screen sends it. */
    private String newPost(String petId, String text, File... photos) throws Exception {
        RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("mode", "set_apps_feed");
        params.put("user_id", UserPreferences.getUserId(app));
        params.put("user_token", UserPreferences.getUserToken(app));
        params.put("pet_id", petId);
        params.put("activity_description", StringUtils.encode(text));
        params.put("display_type", "0");
        params.put("duration", "100");
        if (photos.length > 0) params.put("photo", photos);
        return send(params).getJSONObject("content").getJSONObject("activity_data").getString("activity_id");
    }

    /** A JPEG file of one colour. */
    private File photo(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Intent json(Class<?> type, String json) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("json", json);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static ListView list(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int shown(Activity activity) {
        return ((ViewAnimator) activity.findViewById(R.id.viewAnimator1)).getDisplayedChild();
    }

    /** Clicks the list's row at an adapter position (headers included), as a tap would. */
    private static void tapRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(getMainLooper()).idle();
    }

    private static void tap(View row, int id) throws Exception {
        Thread.sleep(450); // feed rows ignore taps within 400 ms of the last one
        assertTrue(row.findViewById(id).performClick());
        shadowOf(getMainLooper()).idle();
    }

    /** A finger drawn across most of the view, left to right. */
    private static void swipeRight(View view) {
        float y = view.getHeight() / 2f, from = view.getWidth() * 0.1f, to = view.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** The intent of the screen the activity started last. */
    private static Intent lastStarted(Activity activity) {
        Intent last = null;
        for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) last = i.intent;
        return last;
    }

    private CommunityMainActivity openMain() {
        CommunityMainActivity main = Robolectric.buildActivity(CommunityMainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100)); // the tabs load after a delay
        return main;
    }

    private static View page(CommunityMainActivity main, int tab) {
        Fragment fragment = main.getSupportFragmentManager().getFragments().get(tab);
        return fragment.getView();
    }

    private static CommunityProfile loaded(CommunityProfile profile, String title) throws Exception {
        waitFor(() -> title.equals(String.valueOf(profile.getTitle())));
        return profile;
    }

    @Test
    public void petProfileFromFeedAndSearchFollowsAndShowsFansAndPhotos() throws Exception {
        signUp("Ann");
        String petId = post("set_new_pet", "name", "Zephyrine", "description", StringUtils.encode("Loves frisbees"),
                "custom_data_json", CAT).getJSONObject("content").getString("pet_id"); // a name no other test gives
        newPost(petId, "two photos", photo("wide", 40, 20, Color.RED), photo("tall", 20, 40, Color.BLUE));
        String ben = signUp("Ben");

        CommunityMainActivity main = openMain();
        ListView feed = ((PullToRefreshListView) page(main, 0).findViewById(R.id.community_listView)).getRefreshableView();
        waitFor(() -> rows(feed).getCount() > 0);
        tap(rows(feed).getView(0, null, feed), R.id.post_info_textview_pet_name);
        CommunityProfile profile = loaded(next(main, CommunityProfile.class), "Zephyrine");
        assertEquals("0 " + app.getString(R.string.activity_community_feed_fans_count), text(profile, R.id.textView3));
        assertEquals("Domestic Shorthair", text(profile, R.id.textView4)); // a cat's breed, from the cat list
        assertEquals(app.getString(R.string.activity_community_profile_age) + " 2021-05-05", text(profile, R.id.textView5));
        click(profile, R.id.more_desc_linearlayout);
        View description = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Loves frisbees", text(description, R.id.confirm_dialog_message));

        click(profile, R.id.framelayout3); // follow
        assertEquals("1 " + app.getString(R.string.activity_community_feed_fans_count), text(profile, R.id.textView3));
        waitFor(() -> server().pet(petId).getJSONObject("fans").has(ben));
        click(profile, R.id.framelayout3); // unfollow
        assertEquals("0 " + app.getString(R.string.activity_community_feed_fans_count), text(profile, R.id.textView3));
        waitFor(() -> !server().pet(petId).getJSONObject("fans").has(ben));
        click(profile, R.id.framelayout3);
        waitFor(() -> server().pet(petId).getJSONObject("fans").has(ben));

        click(profile, R.id.button3);
        CommunityProfileBaseListView fans = next(profile, CommunityProfileBaseListView.class);
        ListView fanRows = list(fans, R.id.listView);
        waitFor(() -> rows(fanRows) != null && rows(fanRows).getCount() == 1);
        assertEquals("Ben", text(rows(fanRows).getView(0, null, fanRows), R.id.textView2));

        click(profile, R.id.button2);
        CommunityPetImageGrid grid = next(profile, CommunityPetImageGrid.class);
        AdapterView<?> photos = (AdapterView<?>) grid.findViewById(R.id.gridView1);
        waitFor(() -> photos.getAdapter() != null && shown(grid) == 0);
        assertEquals(2, photos.getAdapter().getCount());
        tapRow(photos, 1);
        PhotoImageViewPagerActivity viewer = next(grid, PhotoImageViewPagerActivity.class);
        assertEquals("2 / 2", String.valueOf(viewer.getTitle()));
        swipeRight(viewer.findViewById(R.id.photo_image_view_pager_pager));
        assertEquals("1 / 2", String.valueOf(viewer.getTitle()));

        View search = page(main, 1);
        assertTrue(search.findViewById(R.id.relativeB).performClick());
        ((TextView) search.findViewById(R.id.svNameEditText)).setText("zephyr");
        Thread.sleep(350); // the tab ignores taps within 300 ms of the last one
        assertTrue(search.findViewById(R.id.svSearchButton).performClick());
        ListView found = ((PullToRefreshListView) search.findViewById(R.id.community_listView)).getRefreshableView();
        waitFor(() -> rows(found) != null && rows(found).getCount() == 1);
        tapRow(found, 1);
        CommunityProfile fromSearch = loaded(next(main, CommunityProfile.class), "Zephyrine");
        assertEquals("1 " + app.getString(R.string.activity_community_feed_fans_count), text(fromSearch, R.id.textView3));
    }

    @Test
    public void userProfileAddsFriendAndListsTheUsersPets() throws Exception {
        String ann = signUp("Ann");
        String mimi = newPet("Mimi", CAT);
        newPet("Bobo", DOG);
        signUp("Ben");

        CommunityProfile pet = loaded(open(CommunityProfile.class, json(CommunityProfile.class, "{\"pet_id\":\"" + mimi + "\"}")), "Mimi");
        click(pet, R.id.linearLayout_own);
        CommunityUserProfile user = next(pet, CommunityUserProfile.class);
        loaded(user, "Ann");
        assertEquals(app.getString(R.string.common_in) + " Southern " + app.getString(R.string.activity_profile_life),
                text(user, R.id.region_textView1)); // signed up in region 3
        click(user, R.id.framelayout3);
        waitFor(() -> post("get_user_detail", "target_user_id", ann).getJSONObject("content").getString("is_friend").equals("2"));

        click(user, R.id.button2);
        CommunityProfileBaseListView pets = next(user, CommunityProfileBaseListView.class);
        ListView petRows = list(pets, R.id.listView);
        waitFor(() -> rows(petRows) != null && rows(petRows).getCount() == 2);
        assertEquals("Mimi", text(rows(petRows).getView(0, null, petRows), R.id.textView2));
        assertEquals("Bobo", text(rows(petRows).getView(1, null, petRows), R.id.textView2));
    }

    @Test
    public void ownPetProfileOpensTheEditScreenWithThatPet() throws Exception {
        signUp("Ann");
        String mimi = newPet("Mimi", CAT);
        CommunityProfile profile = loaded(open(CommunityProfile.class, json(CommunityProfile.class, "{\"pet_id\":\"" + mimi + "\"}")), "Mimi");
        shadowOf(profile).clickMenuItem(R.id.profile_edit_info);
        PetManagementEditPetActivity edit = next(profile, PetManagementEditPetActivity.class);
        waitFor(() -> text(edit, R.id.textview_petname).equals("Mimi"));
        assertEquals("2021-05-05", text(edit, R.id.textview_age));
    }

    @Test
    public void postDetailOpensFromADeepLinkAndFromANotification() throws Exception {
        String ann = signUp("Ann");
        String postId = newPost(newPet("Mimi", CAT), "hello detail");
        signUp("Ben");
        post("set_apps_feed_like", "activity_id", postId, "table", "activity_like");
        post("set_comment", "activity_id", postId, "content", StringUtils.encode("so cute"));
        UserPreferences.saveUserInfo(app, server().user(ann));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        LaunchActivity launch = open(LaunchActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.api.example/share_apps_feed/" + postId)));
        CommunityAppFeedDetailActivity detail = next(launch, CommunityAppFeedDetailActivity.class);
        waitFor(() -> shown(detail) == 0);
        ListView list = (ListView) detail.findViewById(R.id.listView);
        View row = rows(list).getView(0, null, list);
        assertEquals("hello detail", text(row, R.id.expandableTextView1));
        assertEquals("1 " + app.getString(R.string.activity_community_feed_fans_cutes), text(row, R.id.post_info_textview_cute_count));
        assertTrue(row.findViewById(R.id.post_info_frameLayout_comment_box).performClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView comments = ((PullToRefreshListView) dialog.findViewById(R.id.listView)).getRefreshableView();
        waitFor(() -> rows(comments) != null && rows(comments).getCount() == 1);
        assertEquals("so cute", text(rows(comments).getView(0, null, comments), R.id.textView2));
        assertTrue(dialog.findViewById(R.id.linear_like_list_button).performClick());
        CommunityProfileBaseListView likers = next(detail, CommunityProfileBaseListView.class);
        ListView likerRows = list(likers, R.id.listView);
        waitFor(() -> rows(likerRows) != null && rows(likerRows).getCount() == 1);
        assertEquals("Ben", text(rows(likerRows).getView(0, null, likerRows), R.id.textView2));

        CommunityMainActivity main = openMain();
        ListView notes = ((PullToRefreshListView) page(main, 3).findViewById(R.id.listView)).getRefreshableView();
        waitFor(() -> rows(notes) != null && rows(notes).getCount() == 2);
        tapRow(notes, 1);
        assertEquals(postId, next(main, CommunityAppFeedDetailActivity.class).getIntent().getStringExtra("activity_id"));
    }

    @Test
    public void petProfileSharesItsShareWordsInTheAppLanguage() throws Exception {
        signUp("Ann");
        String mimi = newPet("Mimi", CAT);
        app.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE).edit()
                .putString("com.dravotec.petnfans.PROPERTY_APP_LANGUAGE", "zh").commit();
        CommunityProfile profile = loaded(open(CommunityProfile.class, json(CommunityProfile.class, "{\"pet_id\":\"" + mimi + "\"}")), "Mimi");
        click(profile, R.id.framelayout2);
        Intent share = lastStarted(profile).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("快來看看Mimi！ https://www.api.example/sharelink/" + mimi, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPetWithoutPostsShowsTheNoPostsLineAndAnEmptyPhotoGrid() throws Exception {
        String ann = signUp("Ann");
        String mimi = newPet("Mimi", CAT);
        CommunityProfile profile = loaded(open(CommunityProfile.class, json(CommunityProfile.class, "{\"pet_id\":\"" + mimi + "\"}")), "Mimi");
        waitFor(() -> visible(profile, R.id.warning1));
        CommunityPetImageGrid grid = open(CommunityPetImageGrid.class, json(CommunityPetImageGrid.class,
                "{\"pet_id\":\"" + mimi + "\",\"target_user_id\":\"" + ann + "\"}"));
        waitFor(() -> shown(grid) == 2);
    }

    @Test
    public void officialAccountsGetTheirActionBarColourAndAnUnknownUserShowsTheEmptyView() throws Exception {
        signUp("Ann");
        CommunityUserProfile profile = open(CommunityUserProfile.class, json(CommunityUserProfile.class, "{\"user_id\":\"403\"}"));
        View bar = profile.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.getBackground().draw(new Canvas(drawn));
        assertEquals(Color.parseColor("#E0475F"), drawn.getPixel(1, 1));
        waitFor(() -> shown(profile) == 2);
    }

    @Test
    public void gridListShowsTheUsersPetsAndOpensOne() throws Exception {
        String ann = signUp("Ann");
        newPet("Mimi", CAT);
        newPet("Bobo", DOG);
        CommunityBaseGridList grid = open(CommunityBaseGridList.class, json(CommunityBaseGridList.class,
                "{\"user_id\":\"" + ann + "\"}").setAction("ACTION_USERPETLIST"));
        GridView cells = (GridView) grid.findViewById(R.id.gridView1);
        waitFor(() -> shown(grid) == 0);
        assertEquals("Bobo", text(cells.getAdapter().getView(1, null, cells), R.id.textView1));
        tapRow(cells, 1);
        loaded(next(grid, CommunityProfile.class), "Bobo");
    }

    @Test
    public void deletedPostShowsThePostDeletedView() throws Exception {
        signUp("Ann");
        String postId = newPost(newPet("Mimi", CAT), "soon gone");
        post("set_del_apps_feed", "activity_id", postId);
        CommunityAppFeedDetailActivity detail = open(CommunityAppFeedDetailActivity.class,
                new Intent(app, CommunityAppFeedDetailActivity.class).putExtra("activity_id", postId));
        waitFor(() -> shown(detail) == 2);
    }

    @Test
    public void emptyPostIsNotSent() throws Exception {
        signUp("Ann");
        newPet("Mimi", CAT);
        JSONObject pet = post("get_user_pet_list").getJSONArray("content").getJSONObject(0);
        CommunityCreatePostActivity create = open(CommunityCreatePostActivity.class, json(CommunityCreatePostActivity.class, pet.toString()));
        shadowOf(create).clickMenuItem(R.id.base_menu_item_send);
        assertEquals(app.getString(R.string.activity_community_create_post_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(!create.isFinishing());
    }

    /** The device's photos as the media store lists them. */
    public static class Media extends ContentProvider {
        static final List<File> photos = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
            for (int i = 0; i < photos.size(); i++) cursor.addRow(new Object[] {photos.get(i).getPath(), i + 1});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void newPostWithTwoGalleryPhotosShowsOnTopOfTheFeedAndOnThePetsProfile() throws Exception {
        signUp("Ann");
        newPet("Mimi", CAT);
        String bobo = newPet("Bobo", DOG);
        Media.photos.clear();
        Media.photos.add(photo("red", 40, 20, Color.RED));
        Media.photos.add(photo("green", 20, 20, Color.GREEN));
        Media.photos.add(photo("blue", 20, 40, Color.BLUE));
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);

        PetManagementActivity pets = open(PetManagementActivity.class, new Intent(app, PetManagementActivity.class));
        ListView petRows = (ListView) pets.findViewById(R.id.pet_management_listview);
        waitFor(() -> petRows.getAdapter() != null && petRows.getAdapter().getCount() == 2);
        tapRow(petRows, 0);
        CommunityProfile mimi = loaded(next(pets, CommunityProfile.class), "Mimi");
        shadowOf(mimi).clickMenuItem(R.id.community_menu_new_post);
        CommunityCreatePostActivity create = next(mimi, CommunityCreatePostActivity.class);
        assertEquals("Mimi", text(create, R.id.activity_community_create_post_pet_name));

        click(create, R.id.activity_community_create_post_pet);
        CommunityCreatePostPetResultActivity pick = next(create, CommunityCreatePostPetResultActivity.class);
        ListView pickRows = (ListView) pick.findViewById(R.id.pet_management_listview);
        waitFor(() -> pickRows.getAdapter() != null && pickRows.getAdapter().getCount() == 2);
        tapRow(pickRows, 1);
        back(pick);
        assertEquals("Bobo", text(create, R.id.activity_community_create_post_pet_name));

        click(create, R.id.activity_community_create_post_gallery);
        MultiplePickCustomGalleryActivity gallery = next(create, MultiplePickCustomGalleryActivity.class);
        GridView grid = (GridView) gallery.findViewById(R.id.gridGallery);
        waitFor(() -> grid.getAdapter().getCount() == 3); // newest first: blue, green, red
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(gallery).clickMenuItem(R.id.base_menu_item_send);
        back(gallery);
        assertEquals(2, ((ViewGroup) create.findViewById(R.id.activity_community_create_post_photos)).getChildCount());
        type(create, R.id.activity_community_create_post_text, "walk in the park");
        shadowOf(create).clickMenuItem(R.id.base_menu_item_send);
        waitFor(create::isFinishing);

        JSONObject top = post("get_apps_feed").getJSONArray("content").getJSONObject(0);
        assertEquals(bobo, top.getJSONObject("activity_data").getString("pet_id"));
        assertEquals("2.0", top.getJSONArray("photo").getJSONObject(0).getString("ratio")); // red first, as picked
        assertEquals("0.5", top.getJSONArray("photo").getJSONObject(1).getString("ratio"));
        CommunityMainActivity main = openMain();
        ListView feed = ((PullToRefreshListView) page(main, 0).findViewById(R.id.community_listView)).getRefreshableView();
        waitFor(() -> rows(feed) != null && rows(feed).getCount() > 0);
        assertEquals("walk in the park", text(rows(feed).getView(0, null, feed), R.id.expandableTextView1));
        CommunityProfile profile = loaded(open(CommunityProfile.class, json(CommunityProfile.class, "{\"pet_id\":\"" + bobo + "\"}")), "Bobo");
        ListView posts = list(profile, R.id.community_listView);
        waitFor(() -> rows(posts) != null && rows(posts).getCount() == 1);
        assertEquals("walk in the park", text(rows(posts).getView(0, null, posts), R.id.expandableTextView1));
    }

    @Test
    public void theGalleryNumbersPickedPhotosWithoutGapsWhenAnEarlierOneIsGone() throws Exception {
        File red = photo("red", 20, 20, Color.RED), green = photo("green", 20, 20, Color.GREEN), blue = photo("blue", 20, 20, Color.BLUE);
        Media.photos.clear();
        Media.photos.add(green);
        Media.photos.add(blue);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent("com.dravotec.petnfans.ACTION_MULTIPLE_PICK").setClass(app, MultiplePickCustomGalleryActivity.class)
                .putExtra("json", new JSONArray().put(red.getPath()).put(blue.getPath()).toString()); // red was picked, then deleted
        MultiplePickCustomGalleryActivity gallery = Robolectric.buildActivity(MultiplePickCustomGalleryActivity.class, intent).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gridGallery);
        waitFor(() -> grid.getAdapter().getCount() == 2); // blue, green
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        shadowOf(gallery).clickMenuItem(R.id.base_menu_item_send);
        assertEquals(Arrays.asList(blue.getPath(), green.getPath()),
                Arrays.asList(shadowOf(gallery).getResultIntent().getStringArrayExtra("all_path")));
    }

    /** The JPEG encoding of camera frames, which the host has no native code for: NV21 to RGB, then Bitmap.compress. */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int width = image.getWidth(), height = image.getHeight();
            byte[] yuv = image.getYuvData();
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int uv = width * height + (y / 2) * width + (x & ~1);
                    int l = yuv[y * width + x] & 0xff, v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
                    argb[y * width + x] = Color.rgb(clamp(l + 1.402f * v), clamp(l - 0.344f * u - 0.714f * v), clamp(l + 1.772f * u));
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
            Bitmap part = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
            return part.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(float value) {
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    @Test
    @Config(shadows = JpegYuvImage.class)
    public void newPostFromACaptureBurstSendsItsFramesAsOneAnimation() throws Exception {
        signUp("Ann");
        newPet("Mimi", CAT);
        JSONObject pet = post("get_user_pet_list").getJSONArray("content").getJSONObject(0);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        ActivityController<CommunityCreatePostActivity> controller = Robolectric.buildActivity(CommunityCreatePostActivity.class,
                json(CommunityCreatePostActivity.class, pet.toString())).setup();
        CommunityCreatePostActivity create = controller.get();
        click(create, R.id.activity_community_create_post_camera);
        FastCapActivity camera = next(create, FastCapActivity.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {9.8f, 0, 0}).setTimestamp(1).build()); // held in landscape
        shadowOf(getMainLooper()).idle();
        assertTrue(!visible(camera, R.id.disable_camera_framelayout));
        // animations off, as on a test device: the progress ring's frames would otherwise run the clock to the end at once
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));
        click(camera, R.id.button_capture);
        byte[] frame = new byte[640 * 480 * 3 / 2]; // the camera's preview size, NV21
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < 12; i++) {
            camera.onPreviewFrame(frame, null);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        FastCapturePreviewActivity preview = next(camera, FastCapturePreviewActivity.class);
        int frames = new JSONArray(preview.getIntent().getStringExtra("json")).length();
        assertTrue(frames >= 10);
        shadowOf(preview).clickMenuItem(R.id.base_menu_item_send);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no GIF
        shadowOf(getMainLooper()).idle();
        controller.newIntent(lastStarted(preview)); // back on top, as SINGLE_TOP | CLEAR_TOP does
        assertEquals(frames, ((ViewGroup) create.findViewById(R.id.activity_community_create_post_photos)).getChildCount());
        type(create, R.id.activity_community_create_post_text, "zoomies");
        shadowOf(create).clickMenuItem(R.id.base_menu_item_send);
        waitFor(create::isFinishing);

        JSONObject top = post("get_apps_feed").getJSONArray("content").getJSONObject(0);
        assertEquals("1", top.getJSONObject("activity_data").getString("display_type"));
        assertEquals("100", top.getJSONObject("activity_data").getString("duration"));
        assertEquals(frames, top.getJSONArray("photo").length());
    }

    @Test
    public void nearbyFriendsShowAFriendWithARegionAsAMarker() throws Exception {
        String ann = signUp("Ann");
        signUp("Ben"); // signed up in region 3
        post("set_add_friend", "target_user_id", ann);
        String ben = UserPreferences.getUserId(app);
        UserPreferences.saveUserInfo(app, server().user(ann));
        post("set_accept_friend", "target_user_id", ben);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        UserPrefs.putBoolean(app, "com.dravotec.petnfans.APP_SETTING_SHARE_LOCATION", true);

        CommunityMainActivity main = openMain();
        Thread.sleep(350); // the tab ignores taps within 300 ms of the last one
        assertTrue(page(main, 2).findViewById(R.id.relativeC).performClick());
        NearbyFriendActivity nearby = next(main, NearbyFriendActivity.class);
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) nearby.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1);
        Marker marker = map[0].getMarkers().get(0);
        assertEquals("Ben", marker.getTitle());
        assertEquals(22.2470, marker.getPosition().latitude, 1e-6);
        assertEquals(114.1580, marker.getPosition().longitude, 1e-6);
    }
}
