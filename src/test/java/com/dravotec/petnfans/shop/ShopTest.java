package com.dravotec.petnfans.shop;

import static android.os.Looper.getMainLooper;
import static com.dravotec.petnfans.TestSupport.back;
import static com.dravotec.petnfans.TestSupport.click;
import static com.dravotec.petnfans.TestSupport.next;
import static com.dravotec.petnfans.TestSupport.post;
import static com.dravotec.petnfans.TestSupport.server;
import static com.dravotec.petnfans.TestSupport.signUp;
import static com.dravotec.petnfans.TestSupport.type;
import static com.dravotec.petnfans.TestSupport.visible;
import static com.dravotec.petnfans.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.service.ServicesSearchMainActivity;
import com.dravotec.petnfans.activity.service.ServicesSearchMapViewActivity;
import com.dravotec.petnfans.activity.service.ServicesSearchResultActivity;
import com.dravotec.petnfans.activity.service.ServicesSearchShopListActivity;
import com.dravotec.petnfans.activity.shop.ShopCommentActivity;
import com.dravotec.petnfans.activity.shop.ShopInfoActivity;
import com.dravotec.petnfans.activity.shop.ShopPhotoActivity;
import com.dravotec.petnfans.activity.shop.ShopProfileActivity;
import com.dravotec.petnfans.activity.shop.ShopPromotionDetailActivity;
import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void searchByServiceAndAreaListsTheMatchingShops() throws Exception {
        signUp("Searcher");
        ServicesSearchMainActivity main = Robolectric.buildActivity(ServicesSearchMainActivity.class).setup().get();
        click(main, R.id.ss_linearlayout0);
        choose(next(main, ServicesSearchResultActivity.class), "Pet Shop");
        click(main, R.id.ss_linearlayout1);
        choose(next(main, ServicesSearchResultActivity.class), "Kowloon");
        assertEquals("Pet Shop", text(main, R.id.ss_textView2));
        assertEquals("Kowloon", text(main, R.id.ss_textView4));
        click(main, R.id.ss_FrameLayout1);
        ServicesSearchShopListActivity list = next(main, ServicesSearchShopListActivity.class);
        assertEquals(names("Mong Kok Pet Grooming", "Hung Hom Pet Supplies"), shown(list));

        type(main, R.id.ss_editText1, "no such shop");
        click(main, R.id.ss_FrameLayout1);
        ServicesSearchShopListActivity none = next(main, ServicesSearchShopListActivity.class);
        waitFor(() -> animator(none) == 2);
    }

    @Test
    public void mapShowsTheResultsAndAnInfoWindowOpensTheShop() throws Exception {
        signUp("Mapper");
        UserPreferences.saveUserInfo(app, new JSONObject(UserPreferences.getUserJson(app)).put("location", "99999")); // no region picked
        ServicesSearchShopListActivity list = searchList("2", "1");
        shown(list);
        shadowOf(list).clickMenuItem(R.id.base_menu_item_view_as_list_or_map);
        ServicesSearchMapViewActivity mapScreen = next(list, ServicesSearchMapViewActivity.class);
        MapFragment fragment = (MapFragment) mapScreen.getFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 2);
        List<String> titles = new ArrayList<>();
        for (Marker m : map[0].getMarkers()) titles.add(m.getTitle());
        assertEquals(names("Mong Kok Pet Grooming", "Hung Hom Pet Supplies"), titles);
        Marker marker = map[0].getMarkers().get(0);
        assertEquals(22.3193, marker.getPosition().latitude, 1e-6);
        assertEquals(marker.getPosition().latitude, map[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(16f, map[0].getCameraPosition().zoom, 0);

        marker.showInfoWindow();
        ViewGroup mapView = (ViewGroup) fragment.getView();
        View window = mapView.getChildAt(mapView.getChildCount() - 1);
        assertEquals("Mong Kok Pet Grooming", ((TextView) window.findViewById(R.id.textView1)).getText().toString());
        window.performClick();
        ShopProfileActivity profile = next(mapScreen, ShopProfileActivity.class);
        assertEquals("3", profile.getIntent().getStringExtra("petshop_id"));
        waitFor(() -> animator(profile) == 0);
        assertEquals("Mong Kok Pet Grooming", text(profile, R.id.shop_title_textview));
    }

    @Test
    public void listShowsTwentyRowsAtATimeAndOpensAShop() throws Exception {
        signUp("Scroller");
        JSONArray shops = server().data().getJSONObject("shops").getJSONArray("petshops");
        int before = shops.length();
        try {
            for (int i = 0; i < 25; i++) {
                shops.put(new JSONObject(shops.getJSONObject(0).toString()).put("petshop_id", "h" + i)
                        .put("name", "Hospice " + i).put("en_name", "Hospice " + i).put("petshop_type", new JSONArray().put("6")));
            }
            ServicesSearchShopListActivity list = searchList("6", "");
            ListView listView = (ListView) list.findViewById(R.id.listView1);
            waitFor(() -> animator(list) == 0);
            assertEquals(20, listView.getAdapter().getCount());
            listView.setSelection(19);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(25, listView.getAdapter().getCount());

            shadowOf(listView).performItemClick(24);
            ShopProfileActivity profile = next(list, ShopProfileActivity.class);
            assertEquals("h24", profile.getIntent().getStringExtra("petshop_id"));
            assertEquals("Hospice 24", profile.getIntent().getStringExtra("name"));
        } finally {
            while (shops.length() > before) shops.remove(before);
        }
    }

    @Test
    public void profileShowsTheShopAndTheOwnReviewIsWrittenEditedAndDeleted() throws Exception {
        signUp("Critic");
        ShopProfileActivity profile = profile("1");
        assertEquals("Pet Paradise", text(profile, R.id.shop_title_textview));
        assertEquals("G/F, 500 Hennessy Road, Causeway Bay", text(profile, R.id.shop_address_textview));
        assertEquals("2345 6781", text(profile, R.id.shop_phone_textview));
        assertEquals("https://petparadise.example", text(profile, R.id.shop_webstie_textview));
        assertEquals("20% off grooming", text(((ViewGroup) profile.findViewById(R.id.shop_promotion_holder_linearlayout)).getChildAt(0), R.id.textView1));
        int count = Integer.parseInt(text(profile, R.id.total_comment_textview));

        RatingBar bar = (RatingBar) profile.findViewById(R.id.shop_user_rank_ratingbar);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 0, true);
        assertNull(ShadowDialog.getLatestDialog());
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.rating_dialog_save).performClick();
        waitFor(() -> visible(profile, R.id.linearlayout_shop_comment_box) && !visible(profile, R.id.progressbar_shop_comment));
        assertEquals(4f, ((RatingBar) profile.findViewById(R.id.shop_comment_ratingbar)).getRating(), 0);
        assertEquals(String.valueOf(count + 1), text(profile, R.id.total_comment_textview));
        assertEquals(app.getString(R.string.shop_your_review), text(profile, R.id.Textview_rank_this_shop));

        click(profile, R.id.Button_edit_review);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.rating_dialog_comment)).setText("Friendly staff");
        edit.findViewById(R.id.rating_dialog_save).performClick();
        waitFor(() -> "Friendly staff".equals(text(profile, R.id.shop_comment_msg)) && !visible(profile, R.id.progressbar_shop_comment));
        JSONObject mine = post("get_petshop_detail", "petshop_id", "1").getJSONObject("content").getJSONObject("my_petshop_comment");
        assertEquals("Friendly+staff", mine.getString("comment"));
        assertEquals(String.valueOf(count + 1), text(profile, R.id.total_comment_textview));

        click(profile, R.id.Button_edit_review);
        ShadowDialog.getLatestDialog().findViewById(R.id.rating_dialog_delete).performClick();
        waitFor(() -> visible(profile, R.id.shop_user_rank_ratingbar));
        assertFalse(visible(profile, R.id.linearlayout_shop_comment_box));
        assertEquals(String.valueOf(count), text(profile, R.id.total_comment_textview));
        assertTrue(post("get_petshop_detail", "petshop_id", "1").getJSONObject("content").isNull("my_petshop_comment"));
    }

    @Test
    public void anotherUsersReviewIsMarkedUseful() throws Exception {
        signUp("Groomer fan");
        post("set_petshop_comment", "petshop_id", "2", "comment", "Great+vets", "ranking", "4.0");
        signUp("Reader");
        ShopProfileActivity profile = profile("2");
        View row = ((ViewGroup) profile.findViewById(R.id.shop_comment_holder_linearlayout)).getChildAt(0);
        assertEquals("Great vets", text(row, R.id.shop_comment_msg));
        row.findViewById(R.id.imageButton1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> app.getString(R.string.shop_comment_success).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject review = post("get_petshop_comment", "petshop_id", "2").getJSONArray("content").getJSONObject(0);
        assertEquals("1", review.getString("good"));
    }

    @Test
    public void allReviewsListTheShopsReviewsAndARefusedVoteShowsNoThanks() throws Exception {
        signUp("Writer");
        post("set_petshop_comment", "petshop_id", "4", "comment", "Tasty+treats", "ranking", "3.0");
        signUp("Stale session");
        ShopProfileActivity profile = profile("4");
        click(profile, R.id.shop_all_comment);
        ShopCommentActivity comments = next(profile, ShopCommentActivity.class);
        waitFor(() -> animator(comments) == 0);
        ListView list = (ListView) comments.findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Tasty treats", text(row, R.id.shop_comment_msg));

        UserPreferences.saveUserInfo(app, new JSONObject().put("user_id", UserPreferences.getUserId(app))
                .put("user_token", "expired").put("nickname", "").put("profile_image", ""));
        row.findViewById(R.id.imageButton1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("0", post("get_petshop_comment", "petshop_id", "4").getJSONArray("content").getJSONObject(0).getString("good"));
    }

    @Test
    public void uploadedPhotosShowInTheShopsPhotoGrid() throws Exception {
        signUp("Photographer");
        ActivityController<ShopProfileActivity> controller = Robolectric.buildActivity(ShopProfileActivity.class,
                new Intent(app, ShopProfileActivity.class).putExtra("petshop_id", "3")).setup();
        ShopProfileActivity profile = controller.get();
        waitFor(() -> animator(profile) == 0);
        upload(profile);
        assertEquals(app.getString(R.string.shop_wait_admin_approve),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_message)).getText().toString());
        upload(profile);

        controller.pause().resume();
        LinearLayout strip = (LinearLayout) profile.findViewById(R.id.shop_photo_holder_linearlayout);
        waitFor(() -> strip.getChildCount() == 2);
        assertEquals(0, ((LinearLayout.LayoutParams) strip.getChildAt(0).getLayoutParams()).leftMargin);
        assertEquals(10, ((LinearLayout.LayoutParams) strip.getChildAt(1).getLayoutParams()).leftMargin);
        assertEquals("2", text(profile, R.id.total_image_textview));

        click(profile, R.id.shop_all_photo);
        ShopPhotoActivity photos = next(profile, ShopPhotoActivity.class);
        waitFor(() -> animator(photos) == 0);
        assertEquals(2, ((StaggeredGridView) photos.findViewById(R.id.grid_view)).getAdapter().getCount());
    }

    @Test
    public void aRefusedUploadKeepsThePreviewOpen() throws Exception {
        signUp("Guest");
        ShopProfileActivity profile = profile("3");
        UserPreferences.saveUserInfo(app, new JSONObject().put("user_id", "0").put("nickname", "").put("profile_image", ""));
        Dialog preview = pick(profile);
        preview.findViewById(R.id.confirm_dialog_positive).performClick();
        waitFor(() -> app.getString(R.string.warning_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(preview.isShowing());
    }

    @Test
    public void sharedTextCarriesTheWebsiteOnlyWhenTheShopHasOne() throws Exception {
        signUp("Sharer");
        ShopProfileActivity park = profile("6");
        click(park, R.id.shop_address_copy_button);
        String text = shadowOf(park).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("Website: https://saikungdogpark.example"));
        assertFalse(text, text.contains("Tel:"));

        ShopProfileActivity hospital = profile("2");
        click(hospital, R.id.shop_address_copy_button);
        text = shadowOf(hospital).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("Tel: 2345 6782\n"));
        assertFalse(text, text.contains("Website:"));
    }

    @Test
    public void aCouponOpensItsPromotionWithItsShops() throws Exception {
        signUp("Bargain hunter");
        ShopProfileActivity profile = profile("5");
        View coupon = ((ViewGroup) profile.findViewById(R.id.shop_promotion_holder_linearlayout)).getChildAt(0);
        coupon.findViewById(R.id.framelayout).performClick();
        ShopPromotionDetailActivity promotion = next(profile, ShopPromotionDetailActivity.class);
        waitFor(() -> animator(promotion) == 0);
        assertEquals("20% off grooming", text(promotion, R.id.textView1));
        assertEquals("For new customers", text(promotion, R.id.textView2));
        ViewGroup shops = (ViewGroup) promotion.findViewById(R.id.linearlayout_shop_holder);
        assertEquals(3, shops.getChildCount());
        assertEquals("Pet Paradise", text(shops.getChildAt(0), R.id.textView1));

        click(promotion, R.id.linearlayout_shop_all_shop);
        ServicesSearchShopListActivity list = next(promotion, ServicesSearchShopListActivity.class);
        assertEquals(names("Pet Paradise", "Mong Kok Pet Grooming", "Sha Tin Pet Hotel"), shown(list));
    }

    @Test
    public void aWebsiteWithoutASchemeOpensAsAWebPage() throws Exception {
        JSONObject shop = new JSONObject().put("sh_name", "Pet Paradise").put("sh_longitude", "114.17").put("sh_latitude", "22.31")
                .put("sh_address", "").put("sh_website", "www.petparadise.example").put("sh_tel1", "").put("sh_image", "");
        ShopInfoActivity info = Robolectric.buildActivity(ShopInfoActivity.class,
                new Intent(app, ShopInfoActivity.class).putExtra("json", shop.toString())).setup().get();
        assertTrue(((View) info.findViewById(R.id.shopinfo_textview_shop_website).getParent()).performClick());
        assertEquals(Uri.parse("http://www.petparadise.example"), shadowOf(info).getNextStartedActivity().getData());
    }

    // ---- helpers

    private ShopProfileActivity profile(String petshopId) throws Exception {
        Intent intent = new Intent(app, ShopProfileActivity.class).putExtra("petshop_id", petshopId).putExtra("name", "Shop");
        ShopProfileActivity profile = Robolectric.buildActivity(ShopProfileActivity.class, intent).setup().get();
        waitFor(() -> animator(profile) == 0);
        return profile;
    }

    private ServicesSearchShopListActivity searchList(String service, String area) {
        Intent intent = new Intent(app, ServicesSearchShopListActivity.class).setAction("SEARCH_ACTION_KEY")
                .putExtra("servicesIndex", service).putExtra("areaIndex", area).putExtra("regionIndex", "")
                .putExtra("shop_name", "").putExtra("rankIndex", "");
        return Robolectric.buildActivity(ServicesSearchShopListActivity.class, intent).setup().get();
    }

    /** Picks a picture from the gallery for the shop and returns the upload preview. */
    private Dialog pick(ShopProfileActivity profile) throws Exception {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), gallery);
        shadowOf(profile).clickMenuItem(R.id.profile_add_photo);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(app.getCacheDir(), "shop.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).callOnActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        return ShadowDialog.getLatestDialog();
    }

    /** Uploads a picture through the preview and waits for the thanks. */
    private void upload(ShopProfileActivity profile) throws Exception {
        Dialog preview = pick(profile);
        preview.findViewById(R.id.confirm_dialog_positive).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != preview
                && ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_message) != null);
        assertFalse(preview.isShowing());
    }

    /** Taps the item of a ServicesSearchResultActivity list with that English name and hands the result back. */
    private static void choose(ServicesSearchResultActivity result, String name) throws Exception {
        ListView list = (ListView) result.findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((JSONObject) list.getAdapter().getItem(i)).getString("en").equals(name)) {
                shadowOf(list).performItemClick(i);
                back(result);
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /** The shop names a loaded shop list shows. */
    private static List<String> shown(ServicesSearchShopListActivity list) throws Exception {
        waitFor(() -> animator(list) == 0);
        ListView listView = (ListView) list.findViewById(R.id.listView1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            names.add(text(listView.getAdapter().getView(i, null, listView), R.id.textView1));
        }
        return names;
    }

    private static int animator(Activity activity) {
        return ((ViewAnimator) activity.findViewById(R.id.viewAnimator1)).getDisplayedChild();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> names(String... names) {
        return new ArrayList<>(java.util.Arrays.asList(names));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
