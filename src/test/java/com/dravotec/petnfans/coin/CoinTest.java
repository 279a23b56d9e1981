package com.dravotec.petnfans.coin;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import com.dravotec.loginlibrary.LoginVerifyMainActivity;
import com.dravotec.loginlibrary.utils.HttpHelper;
import com.dravotec.loginlibrary.utils.UserApi;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.TestSupport;
import com.dravotec.petnfans.activity.BaseEditTextActivity;
import com.dravotec.petnfans.activity.coin.CoinGiftBoxActivity;
import com.dravotec.petnfans.activity.coin.CoinGiftRedemptionMethod1Activity;
import com.dravotec.petnfans.activity.coin.CoinLuckyDrawActivity;
import com.dravotec.petnfans.activity.coin.CoinResultActivity;
import com.dravotec.petnfans.activity.coin.ProductDetailDialog;
import com.dravotec.petnfans.activity.service.ServicesSearchShopListActivity;
import com.dravotec.petnfans.session.UserPrefs;
import com.etsy.android.grid.StaggeredGridView;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import petserver.Mode;
import petserver.PetServer;

@RunWith(RobolectricTestRunner.class)
public class CoinTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void english() {
        UserPreferences.setLanguage(app, "en");
    }

    @After
    public void restoreCatalogue() throws Exception {
        server().data().getJSONObject("coins").put("valid_days", 30);
    }

    @Test
    public void lobbyShowsBalanceHistoryAndRules() throws Exception {
        String userId = signUp("Coco");
        addPets(2);
        ActivityController<CoinResultActivity> lobby = openLobby();
        CoinResultActivity screen = lobby.get();
        assertEquals("40", server().user(userId).getString("mark"));
        assertEquals("40", text(screen, R.id.textView2));
        assertEquals("You got 40 P-Coins today", text(screen, R.id.textView4));

        click(screen, R.id.framelayout_history);
        assertTrue(visible(screen, R.id.historylist_linearlayout));
        ViewGroup history = screen.findViewById(R.id.historylist_linearlayout);
        assertEquals(3, history.getChildCount()); // the day, then its two gains
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                ((TextView) history.getChildAt(0).findViewById(R.id.textView2)).getText().toString());
        assertEquals("Add a pet", ((TextView) history.getChildAt(1).findViewById(R.id.textView1)).getText().toString());
        assertEquals("+ 20 P-Coins", ((TextView) history.getChildAt(1).findViewById(R.id.textView2)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.lucky_draw_menu_info);
        Dialog rules = ShadowDialog.getLatestDialog();
        ListView list = rules.findViewById(R.id.listView1);
        waitFor(() -> list.getAdapter() != null);
        JSONArray expected = server().data().getJSONObject("coins").getJSONArray("rules");
        assertEquals(expected.length(), list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Add a pet", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals("+ 20", ((TextView) row.findViewById(R.id.textView3)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void drawTakesCoinsShowsThePrizeRedrawsOnceThenConfirms() throws Exception {
        String userId = signUp("Bobo");
        addPets(2);
        verifyPhone();
        ActivityController<CoinResultActivity> lobby = openLobby();
        click(lobby.get(), R.id.imageView_get_egg);
        Dialog choose = ShadowDialog.getLatestDialog();
        TextView cost = choose.findViewById(R.id.confirm_dialog_message);
        assertEquals("Draw for 30 P-Coins", cost.isShown() ? cost.getText().toString() : "(hidden)");
        choose.findViewById(R.id.catFrameLayout).performClick(); // marks cats as not wanted: dog gifts
        choose.findViewById(R.id.confirm_dialog_positive).performClick();

        CoinLuckyDrawActivity draw = next(lobby.get(), CoinLuckyDrawActivity.class);
        assertEquals("10", server().user(userId).getString("mark"));
        assertEquals("10", UserPrefs.getPetCoins(app));
        assertEquals("30 P-Coins spent on the lucky draw", ShadowToast.getTextOfLatestToast());
        JSONObject prize = new JSONObject(draw.getIntent().getStringExtra("json"));
        assertEquals("dog", prize.getString("pet_type"));

        VideoView video = draw.findViewById(R.id.videoView);
        assertEquals("android.resource://com.dravotec.petnfans/" + R.raw.coin_lucky_draw, shadowOf(video).getVideoURIString());
        assertFalse(visible(draw, R.id.lucky_draw_result_root));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(visible(draw, R.id.lucky_draw_result_root));
        assertEquals(prize.getString("en_name"), text(draw, R.id.lucky_draw_product_name_textview));
        click(draw, R.id.giftbox_framelayout);
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card instanceof ProductDetailDialog);
        assertEquals(prize.getString("en_name"),
                ((TextView) card.findViewById(R.id.dialog_product_detail_name)).getText().toString());
        card.dismiss();

        click(draw, R.id.lucky_draw_redraw_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        waitFor(() -> !draw.progressDialog.isShowing());
        assertEquals("0", server().user(userId).getString("mark"));
        assertFalse(visible(draw, R.id.lucky_draw_result_root)); // the clip plays again
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        JSONObject second = post("get_user_gift").getJSONObject("content").getJSONArray("gift").getJSONObject(0);
        JSONObject gift = catalogueGift(second.getString("gift_id"));
        assertEquals(gift.getString("en_name"), text(draw, R.id.lucky_draw_product_name_textview));
        assertEquals(1, post("get_user_gift").getJSONObject("content").getJSONArray("gift").length());

        click(draw, R.id.lucky_draw_confirm_button);
        Intent back = shadowOf(draw).getNextStartedActivity();
        assertEquals(CoinResultActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        assertTrue(draw.isFinishing());
        lobby.newIntent(back);
        waitFor(() -> text(lobby.get(), R.id.textView2).equals("0"));
    }

    @Test
    public void giftBoxListsTheGiftShowsItsDetailAndFilters() throws Exception {
        signUp("Momo");
        addPets(2);
        JSONObject prize = post("set_user_gift", "pet_type", "2").getJSONObject("content");
        ActivityController<CoinResultActivity> lobby = openLobby();
        waitFor(() -> !UserPrefs.getString(app, "com.dravotec.petnfans.PROPERTY_APP_GIFT_TYPE_LIST").isEmpty());
        shadowOf(lobby.get()).clickMenuItem(R.id.lucky_draw_menu_gift);
        CoinGiftBoxActivity box = next(lobby.get(), CoinGiftBoxActivity.class);
        waitForDetail(box);
        assertEquals(1, grid(box).getAdapter().getCount());
        assertEquals(prize.getString("en_name"), text(box, R.id.product_name_textview));
        String expiry = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
        assertEquals("Expiry date: " + expiry, text(box, R.id.product_expiry_textview));
        assertTrue(text(box, R.id.product_info_1_textview).matches("Redeem code:\n[A-Z0-9]{8}"));

        JSONArray types = server().data().getJSONObject("coins").getJSONArray("gift_types");
        int own = 0, none = 0;
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getInt("gift_type_id") == prize.getInt("gift_type_id")) own = i;
            else none = i;
        }
        chooseCategory(box, none + 1); // row 0 is "all"
        assertEquals("No gifts of this type", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid(box).getAdapter().getCount());
        assertEquals("Gift Box", box.getTitle().toString());
        chooseCategory(box, own + 1);
        assertEquals(types.getJSONObject(own).getString("en_type"), box.getTitle().toString());
        assertEquals(1, grid(box).getAdapter().getCount());
        chooseCategory(box, 0);
        assertEquals("Gift Box", box.getTitle().toString());
        assertEquals(1, grid(box).getAdapter().getCount());
    }

    @Test
    public void theGiftsShopsAreListed() throws Exception {
        signUp("Fifi");
        addPets(2);
        JSONObject prize = post("set_user_gift", "pet_type", "2").getJSONObject("content"); // a gift used in shops
        CoinGiftBoxActivity box = Robolectric.buildActivity(CoinGiftBoxActivity.class).setup().get();
        waitForDetail(box);
        click(box, R.id.product_shop_textView);
        ServicesSearchShopListActivity shops = next(box, ServicesSearchShopListActivity.class);
        assertEquals("SEARCH_ACTION_GIFT", shops.getIntent().getAction());
        assertEquals(prize.getString("gift_id"), shops.getIntent().getStringExtra("giftID"));
        waitFor(() -> ((ViewAnimator) shops.findViewById(R.id.viewAnimator1)).getDisplayedChild() == 0);
        ListView list = shops.findViewById(R.id.listView1);
        JSONArray ids = catalogueGift(prize.getString("gift_id")).getJSONArray("petshop_ids");
        assertEquals(ids.length(), list.getAdapter().getCount());
        JSONArray all = server().data().getJSONObject("shops").getJSONArray("petshops");
        String first = null;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("petshop_id").equals(ids.getString(0))) {
                first = all.getJSONObject(i).getString("en_name");
            }
        }
        assertEquals(first, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void redeemByMailThenCheckAndDeleteTheRecord() throws Exception {
        signUp("Lulu");
        addPets(2);
        String userGiftId = post("set_user_gift", "pet_type", "1").getJSONObject("content").getString("user_gift_id");
        ActivityController<CoinGiftBoxActivity> boxController = Robolectric.buildActivity(CoinGiftBoxActivity.class).setup();
        CoinGiftBoxActivity box = boxController.get();
        waitForDetail(box);
        assertEquals("Redeem", text(box, R.id.FrameLayout_gift_action_box_title));
        click(box, R.id.FrameLayout_gift_action_box);
        CoinGiftRedemptionMethod1Activity redeem = next(box, CoinGiftRedemptionMethod1Activity.class);

        click(redeem, R.id.linearlayout_action_box);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm_dialog_positive).performClick();
        assertEquals("Please enter the delivery address", ShadowToast.getTextOfLatestToast());
        confirm.findViewById(R.id.confirm_dialog_negative).performClick();

        edit(redeem, R.id.linearlayout_mail_address, "1 Harbour Road");
        edit(redeem, R.id.linearlayout_mail_name, "Kim Lee");
        click(redeem, R.id.linearlayout_action_box);
        Dialog confirm2 = ShadowDialog.getLatestDialog();
        assertEquals("1 Harbour Road", ((TextView) confirm2.findViewById(R.id.textView21)).getText().toString());
        confirm2.findViewById(R.id.confirm_dialog_positive).performClick();
        waitFor(() -> "Redeemed! Your gift is on its way".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", status(userGiftId));
        assertEquals("Done", text(redeem, R.id.textview_action_title));

        click(redeem, R.id.linearlayout_action_box);
        backToGiftBox(redeem, boxController);
        assertEquals("R", statusRing(box));
        assertEquals("Check coupon", text(box, R.id.FrameLayout_gift_action_box_title));

        click(box, R.id.FrameLayout_gift_action_box);
        CoinGiftRedemptionMethod1Activity record = next(box, CoinGiftRedemptionMethod1Activity.class);
        assertEquals("SHOW_RECORD", record.getIntent().getAction());
        waitFor(() -> ((ViewAnimator) record.findViewById(R.id.viewAnimator1)).getDisplayedChild() == 0);
        assertEquals("1 Harbour Road", text(record, R.id.textview_mail_address));
        assertEquals("Kim Lee", text(record, R.id.textview_mail_name));

        click(record, R.id.linearlayout_action_box); // delete
        waitFor(record::isFinishing);
        backToGiftBox(record, boxController);
        assertEquals(2, ((ViewAnimator) box.findViewById(R.id.viewAnimator1)).getDisplayedChild()); // no gifts
        assertEquals("No gifts yet", post("get_user_gift").getString("error"));
    }

    @Test
    public void tooFewCoinsCannotDraw() throws Exception {
        String userId = signUp("Pip");
        verifyPhone();
        ActivityController<CoinResultActivity> lobby = openLobby();
        click(lobby.get(), R.id.imageView_get_egg);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        waitFor(() -> !lobby.get().loadingDialog.isShowing());
        assertEquals("Not enough P-Coins: the draw needs 30, you have 0", ShadowToast.getTextOfLatestToast());
        TestSupport.assertNoScreenStarted(lobby.get());
        assertEquals("0", server().user(userId).getString("mark"));
    }

    @Test
    public void anUnverifiedUserIsSentToVerifyBeforeDrawing() throws Exception {
        String userId = signUp("Nana");
        addPets(2);
        ActivityController<CoinResultActivity> lobby = openLobby();
        click(lobby.get(), R.id.imageView_get_egg);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Please verify your account first",
                ((TextView) prompt.findViewById(R.id.confirm_dialog_message)).getText().toString());
        prompt.findViewById(R.id.confirm_dialog_positive).performClick();
        next(lobby.get(), LoginVerifyMainActivity.class);
        assertEquals("40", server().user(userId).getString("mark"));
    }

    @Test
    public void aSecondRedrawIsRefusedWithTheServersMessage() throws Exception {
        String userId = signUp("Gigi");
        addPets(3);
        JSONObject reply = post("set_user_gift", "pet_type", "1");
        Intent intent = new Intent(app, CoinLuckyDrawActivity.class) // as the lobby starts it
                .putExtra("json", reply.getJSONObject("content").toString())
                .putExtra("change_mark", reply.getJSONObject("mark").getString("change_mark"))
                .putExtra("petSelect", "1");
        CoinLuckyDrawActivity draw = Robolectric.buildActivity(CoinLuckyDrawActivity.class, intent).setup().get();
        click(draw, R.id.lucky_draw_redraw_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        waitFor(() -> !draw.progressDialog.isShowing());
        assertEquals("20", server().user(userId).getString("mark"));
        click(draw, R.id.lucky_draw_redraw_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        waitFor(() -> !visible(draw, R.id.lucky_draw_redraw_button));
        assertEquals("You cannot draw again for this gift", ShadowToast.getTextOfLatestToast());
        assertEquals("20", server().user(userId).getString("mark"));
    }

    @Test
    public void aShopGiftIsRedeemedBySlidingAndAnExpiredOneCanOnlyBeDeleted() throws Exception {
        signUp("Kiki");
        addPets(3);
        String userGiftId = post("set_user_gift", "pet_type", "2").getJSONObject("content").getString("user_gift_id");
        ActivityController<CoinGiftBoxActivity> boxController = Robolectric.buildActivity(CoinGiftBoxActivity.class).setup();
        CoinGiftBoxActivity box = boxController.get();
        waitForDetail(box);
        assertTrue(visible(box, R.id.FrameLayout_seekbar));
        assertFalse(visible(box, R.id.FrameLayout_gift_action_box));
        slideToRedeem(box);
        waitFor(() -> "1".equals(status(userGiftId)));
        waitFor(() -> "R".equals(statusRing(box)));
        assertEquals("Delete gift", text(box, R.id.FrameLayout_gift_action_box_title));

        server().data().getJSONObject("coins").put("valid_days", -1);
        post("set_user_gift", "pet_type", "2");
        boxController.newIntent(new Intent(app, CoinGiftBoxActivity.class));
        waitForDetail(box);
        assertEquals("E", statusRing(box));
        assertFalse(visible(box, R.id.FrameLayout_seekbar));
        assertEquals("Delete gift", text(box, R.id.FrameLayout_gift_action_box_title));
    }

    @Test
    public void aGiftDeletedWhileFilteredStaysGoneUnderAll() throws Exception {
        signUp("Dodo");
        addPets(3);
        post("set_user_gift", "pet_type", "1");
        JSONObject cat = post("set_user_gift", "pet_type", "2").getJSONObject("content");
        CoinResultActivity lobby = openLobby().get();
        waitFor(() -> !UserPrefs.getString(app, "com.dravotec.petnfans.PROPERTY_APP_GIFT_TYPE_LIST").isEmpty());
        CoinGiftBoxActivity box = Robolectric.buildActivity(CoinGiftBoxActivity.class).setup().get();
        waitForDetail(box);
        JSONArray types = server().data().getJSONObject("coins").getJSONArray("gift_types");
        int row = 0;
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getInt("gift_type_id") == cat.getInt("gift_type_id")) row = i + 1;
        }
        chooseCategory(box, row);
        waitForDetail(box);
        int filtered = grid(box).getAdapter().getCount();
        assertEquals(cat.getString("en_name"), text(box, R.id.product_name_textview)); // the newest comes first
        slideToRedeem(box);
        waitFor(() -> visible(box, R.id.FrameLayout_gift_action_box));
        click(box, R.id.FrameLayout_gift_action_box);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        waitFor(() -> grid(box).getAdapter().getCount() == filtered - 1);
        chooseCategory(box, 0);
        assertEquals(1, grid(box).getAdapter().getCount());
        assertEquals(1, post("get_user_gift").getJSONObject("content").getJSONArray("gift").length());
    }

    @Test
    public void aUserWithNoHistoryNorGiftsSeesTheLobbyAndAnEmptyGiftBox() throws Exception {
        signUp("Nono");
        Mode balance = server().mode("get_user_balance", r -> PetServer.ok(PetServer.json("balance", "0", "today_change", 0,
                "rand_gift_mark", JSONObject.NULL, "transactions", new JSONObject(), "notices", new JSONArray())));
        Mode gifts = server().mode("get_user_gift", r -> PetServer.ok(PetServer.json("gift", new JSONArray())));
        try {
            CoinResultActivity lobby = openLobby().get();
            assertEquals("0", text(lobby, R.id.textView2));
            CoinGiftBoxActivity box = Robolectric.buildActivity(CoinGiftBoxActivity.class).setup().get();
            waitFor(() -> ((ViewAnimator) box.findViewById(R.id.viewAnimator1)).getDisplayedChild() == 2);
        } finally {
            server().mode("get_user_balance", balance);
            server().mode("get_user_gift", gifts);
        }
    }

    // ---- helpers

    /** Adds pets through the app's client (each new pet earns coins by the operator's rules). */
    private void addPets(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            post("set_new_pet", "name", "Rex" + i, "description", "", "custom_data_json", "{\"Type\":\"dog\"}");
        }
    }

    /** Verifies the signed-up user's account with a phone code, as the login module's verify screens do. */
    private void verifyPhone() throws Exception {
        String phone = String.format("6%07d", Integer.parseInt(UserPreferences.getUserId(app)));
        boolean[] sent = {false};
        new UserApi(app).registerByPhone(phone, "0", new Saver() {
            @Override
            public void onSuccess(JSONObject response) {
                sent[0] = true;
            }
        });
        waitFor(() -> sent[0]);
        new UserApi(app).verifyUser("phone", phone, server().codeFor(phone), "0", new Saver());
        waitFor(() -> UserPreferences.getIsRegist(app).equals("1"));
    }

    private ActivityController<CoinResultActivity> openLobby() throws Exception {
        ActivityController<CoinResultActivity> lobby = Robolectric.buildActivity(CoinResultActivity.class).setup();
        waitFor(() -> ((ViewAnimator) lobby.get().findViewById(R.id.viewAnimator1)).getDisplayedChild() == 0);
        return lobby;
    }

    private static void waitForDetail(CoinGiftBoxActivity box) throws Exception {
        waitFor(() -> ((ViewAnimator) box.findViewById(R.id.viewAnimator1)).getDisplayedChild() == 0
                && ((ViewAnimator) box.findViewById(R.id.viewAnimator)).getDisplayedChild() == 0);
    }

    private static StaggeredGridView grid(CoinGiftBoxActivity box) {
        return box.findViewById(R.id.grid_view);
    }

    /** The status letter on the selected (first) cell as the grid shows it, "" if none. */
    private static String statusRing(CoinGiftBoxActivity box) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a layout pass
        View cell = grid(box).getChildAt(0);
        return shown(cell, R.id.frameLayout_status_bg)
                ? ((TextView) cell.findViewById(R.id.textView_status_text)).getText().toString() : "";
    }

    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Drags the slider to the end and says yes to the confirmation. */
    private static void slideToRedeem(CoinGiftBoxActivity box) {
        SeekBar seekBar = box.findViewById(R.id.seekBar1);
        seekBar.setProgress(95);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "yes"
    }

    private static void chooseCategory(CoinGiftBoxActivity box, int row) {
        shadowOf(box).clickMenuItem(R.id.coin_gift_box_menu_sort);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Edits one mailing field through the text editor screen. */
    private static void edit(CoinGiftRedemptionMethod1Activity redeem, int row, String value) throws Exception {
        click(redeem, row);
        BaseEditTextActivity editor = next(redeem, BaseEditTextActivity.class);
        type(editor, R.id.activity_base_edit_text_edittext, value);
        shadowOf(editor).clickMenuItem(R.id.base_finish_menu_finish);
        TestSupport.back(editor);
    }

    /** The redemption screen left for the gift box (SINGLE_TOP | CLEAR_TOP): the box gets it as a new intent. */
    private static void backToGiftBox(Activity from, ActivityController<CoinGiftBoxActivity> box) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(CoinGiftBoxActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(from.isFinishing());
        box.newIntent(intent);
        waitForDetailOrEmpty(box.get());
    }

    private static void waitForDetailOrEmpty(CoinGiftBoxActivity box) throws Exception {
        waitFor(() -> {
            int list = ((ViewAnimator) box.findViewById(R.id.viewAnimator1)).getDisplayedChild();
            return list == 2 || list == 0 && ((ViewAnimator) box.findViewById(R.id.viewAnimator)).getDisplayedChild() == 0;
        });
    }

    private String status(String userGiftId) throws Exception {
        JSONArray gifts = post("get_user_gift").getJSONObject("content").getJSONArray("gift");
        for (int i = 0; i < gifts.length(); i++) {
            if (gifts.getJSONObject(i).getString("user_gift_id").equals(userGiftId)) {
                return gifts.getJSONObject(i).getString("status");
            }
        }
        return null;
    }

    private static JSONObject catalogueGift(String giftId) throws Exception {
        JSONArray gifts = server().data().getJSONObject("coins").getJSONArray("gifts");
        for (int i = 0; i < gifts.length(); i++) {
            if (gifts.getJSONObject(i).getString("gift_id").equals(giftId)) return gifts.getJSONObject(i);
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Keeps the user of a successful login reply, as the login screens do. */
    private class Saver implements HttpHelper.ResponseCallback {
        @Override
        public void onSuccess(JSONObject response) {
            UserPreferences.saveUserInfo(app, response.optJSONObject("content"));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            throw new AssertionError(error);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            throw new AssertionError(errorMessage);
        }
    }
}
