package com.dravotec.petnfans.pets;

import static android.os.Looper.getMainLooper;
import static com.dravotec.petnfans.TestSupport.back;
import static com.dravotec.petnfans.TestSupport.click;
import static com.dravotec.petnfans.TestSupport.next;
import static com.dravotec.petnfans.TestSupport.server;
import static com.dravotec.petnfans.TestSupport.type;
import static com.dravotec.petnfans.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dravotec.petnfans.R;
import com.dravotec.petnfans.TestSupport;
import com.dravotec.petnfans.activity.BaseEditTextActivity;
import com.dravotec.petnfans.activity.CommunityMainActivity;
import com.dravotec.petnfans.activity.petmanagement.PetManagementActivity;
import com.dravotec.petnfans.activity.petmanagement.PetManagementEditPetActivity;
import com.dravotec.petnfans.activity.petmanagement.PetManagementSelectResultActivity;
import com.dravotec.petnfans.activity.register.RegisterPetManagementActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class PetsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addAPetWithAPhotoEditItsBreedThenDeleteIt() throws Exception {
        String owner = TestSupport.signUp("Owner");
        ActivityController<PetManagementActivity> controller = Robolectric.buildActivity(PetManagementActivity.class).setup();
        PetManagementActivity pets = controller.get();
        waitFor(() -> shownChild(pets) == 0);

        shadowOf(pets).clickMenuItem(R.id.pet_menu_add);
        PetManagementEditPetActivity edit = next(pets, PetManagementEditPetActivity.class);
        pickPhoto(edit, R.id.imageView9);
        enterText(edit, R.id.framelayout_petname, "Bobo");
        choose(edit, R.id.framelayout_pettype, "Dog");
        choose(edit, R.id.framelayout_petsex, "Boy");
        choose(edit, R.id.framelayout_petbreed, "Shiba Inu");
        setBirthday(edit, 2020, 4, 1);
        shadowOf(edit).clickMenuItem(R.id.base_finish_menu_finish);
        waitFor(edit::isFinishing);

        controller.pause().resume();
        waitFor(() -> petList(pets).getCount() == 1);
        View row = row(pets, 0);
        assertEquals("Bobo", ((TextView) row.findViewById(R.id.pet_list_adapter_name)).getText().toString());
        JSONObject pet = server().pet(petId(pets, 0));
        assertEquals(owner, pet.getString("user_id"));
        JSONObject custom = new JSONObject(pet.getString("custom_data_json"));
        assertEquals("2020-05-01", custom.getString("Age"));
        assertEquals("dog", custom.getString("Type"));
        assertEquals("boy", custom.getString("Sex"));
        assertEquals("4", custom.getString("Breed"));
        try (InputStream in = new URL(pet.getString("image")).openStream()) {
            Bitmap photo = BitmapFactory.decodeStream(in);
            assertEquals(photo.getWidth(), photo.getHeight());
        }
        String image = pet.getString("image");

        row.findViewById(R.id.pet_list_adapter_edit).performClick();
        PetManagementEditPetActivity again = next(pets, PetManagementEditPetActivity.class);
        waitFor(() -> ((ViewAnimator) again.findViewById(R.id.viewAnimator1)).getDisplayedChild() == 0);
        assertEquals("Bobo", text(again, R.id.textview_petname));
        assertEquals("Shiba Inu", text(again, R.id.textview_breed));
        choose(again, R.id.framelayout_petbreed, "Pomeranian");
        shadowOf(again).clickMenuItem(R.id.base_finish_menu_finish);
        waitFor(again::isFinishing);
        assertEquals("2", new JSONObject(server().pet(petId(pets, 0)).getString("custom_data_json")).getString("Breed"));
        assertEquals(image, server().pet(petId(pets, 0)).getString("image"));

        controller.pause().resume();
        waitFor(() -> petList(pets).getCount() == 1);
        String petId = petId(pets, 0);
        row(pets, 0).findViewById(R.id.pet_list_adapter_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm_dialog_positive).performClick();
        assertFalse(confirm.isShowing());
        waitFor(() -> server().pet(petId) == null && petList(pets).getCount() == 0);
    }

    @Test
    public void afterSignUpAFirstPetTurnsSkipIntoFinishToTheMainScreen() throws Exception {
        TestSupport.signUp("Newbie");
        ActivityController<RegisterPetManagementActivity> controller = Robolectric.buildActivity(
                RegisterPetManagementActivity.class, new Intent().putExtra("TAG_IS_NEW", true)).setup();
        RegisterPetManagementActivity pets = controller.get();
        waitFor(() -> shownChild(pets) == 0);
        assertEquals(app.getString(R.string.menu_item_skip), skipTitle(pets));
        pets.onBackPressed();
        assertFalse(pets.isFinishing());

        shadowOf(pets).clickMenuItem(R.id.pet_menu_add);
        PetManagementEditPetActivity edit = next(pets, PetManagementEditPetActivity.class);
        pickPhoto(edit, R.id.pet_management_circularImageView_profile_image);
        enterText(edit, R.id.framelayout_petname, "Mimi");
        choose(edit, R.id.framelayout_pettype, "Cat");
        choose(edit, R.id.framelayout_petsex, "Girl");
        choose(edit, R.id.framelayout_petbreed, "Mixed breed");
        setBirthday(edit, 2021, 0, 15);
        shadowOf(edit).clickMenuItem(R.id.base_finish_menu_finish);
        waitFor(edit::isFinishing);

        controller.pause().resume();
        waitFor(() -> petList(pets).getCount() == 1);
        assertEquals(app.getString(R.string.common_finish), skipTitle(pets));
        shadowOf(pets).clickMenuItem(R.id.register_menu_skip);
        next(pets, CommunityMainActivity.class);
        assertTrue(pets.isFinishing());
    }

    @Test
    public void aNewPetNeedsAPhotoAndATypeBeforeItsBreed() throws Exception {
        TestSupport.signUp("Careful");
        PetManagementEditPetActivity edit = Robolectric.buildActivity(PetManagementEditPetActivity.class,
                new Intent("ACTION_CREATE_PET")).setup().get();
        click(edit, R.id.framelayout_petbreed);
        assertEquals(app.getString(R.string.warning_please_select_pet_type), ShadowToast.getTextOfLatestToast());
        TestSupport.assertNoScreenStarted(edit);

        enterText(edit, R.id.framelayout_petname, "Nameless");
        shadowOf(edit).clickMenuItem(R.id.base_finish_menu_finish);
        assertEquals(app.getString(R.string.warning_please_select_pet_image), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aCancelledPhotoPickKeepsThePetsPhoto() throws Exception {
        TestSupport.signUp("Owner");
        String petId = TestSupport.post("set_new_pet", "name", "Kiki", "description", "",
                "custom_data_json", "{\"Age\":\"2019-01-01\",\"Sex\":\"girl\",\"Breed\":\"3\",\"Game\":\"\",\"Toy\":\"\","
                        + "\"Food\":\"\",\"Type\":\"dog\"}").getJSONObject("content").getString("pet_id");
        server().pet(petId).put("image", "https://www.api.example/uploads/kiki.png");
        PetManagementEditPetActivity edit = Robolectric.buildActivity(PetManagementEditPetActivity.class,
                new Intent("ACTION_EDIT_PET").putExtra("TAG_pet_id", petId)).setup().get();
        waitFor(() -> ((ViewAnimator) edit.findViewById(R.id.viewAnimator1)).getDisplayedChild() == 0);

        startPhotoPick(edit, R.id.imageView9);
        shadowOf(edit).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
        shadowOf(edit).clickMenuItem(R.id.base_finish_menu_finish);
        waitFor(edit::isFinishing);
        assertEquals("https://www.api.example/uploads/kiki.png", server().pet(petId).getString("image"));
    }

    @Test
    public void thePickerFiltersAsYouType() throws Exception {
        PetManagementSelectResultActivity select = Robolectric.buildActivity(PetManagementSelectResultActivity.class,
                new Intent("ACTION_DOG_BREED")).setup().get();
        ListView list = (ListView) select.findViewById(R.id.base_select_listview);
        assertTrue(list.getAdapter().getCount() > 1);
        select.onQueryTextChange("shiba");
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals("Shiba Inu", shadowOf(select).getResultIntent().getStringExtra(PetManagementSelectResultActivity.TAG_TEXT));
        assertEquals("4", shadowOf(select).getResultIntent().getStringExtra(PetManagementSelectResultActivity.TAG_SEND_INDEX));
    }

    @Test
    public void deletingAPetThatIsGoneShowsAnError() throws Exception {
        TestSupport.signUp("Owner");
        String petId = TestSupport.post("set_new_pet", "name", "Gone", "description", "", "custom_data_json", "{}")
                .getJSONObject("content").getString("pet_id");
        PetManagementActivity pets = Robolectric.buildActivity(PetManagementActivity.class).setup().get();
        waitFor(() -> petList(pets).getCount() == 1);
        TestSupport.post("set_del_pet", "pet_id", petId);
        row(pets, 0).findViewById(R.id.pet_list_adapter_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        waitFor(() -> app.getString(R.string.warning_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server().pet(petId));
    }

    // ---- the screen's own steps

    private static int shownChild(PetManagementActivity pets) {
        return ((ViewAnimator) pets.findViewById(R.id.viewAnimator1)).getDisplayedChild();
    }

    private static ListView petList(PetManagementActivity pets) {
        return (ListView) pets.findViewById(R.id.pet_management_listview);
    }

    private static View row(PetManagementActivity pets, int position) {
        ListView list = petList(pets);
        return list.getAdapter().getView(position, null, list);
    }

    private static String petId(PetManagementActivity pets, int position) throws Exception {
        return ((JSONObject) petList(pets).getAdapter().getItem(position)).getString("pet_id");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CharSequence skipTitle(RegisterPetManagementActivity pets) {
        Menu menu = new RoboMenu(pets);
        pets.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.register_menu_skip).getTitle();
    }

    /** Taps the row, picks the item with that English name in the picker, and hands the result back. */
    private static void choose(Activity edit, int rowId, String name) throws Exception {
        click(edit, rowId);
        PetManagementSelectResultActivity select = next(edit, PetManagementSelectResultActivity.class);
        ListView list = (ListView) select.findViewById(R.id.base_select_listview);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((JSONObject) adapter.getItem(i)).getString("en").equals(name)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                back(select);
                assertEquals(name, text(edit, rowId == R.id.framelayout_pettype ? R.id.textview_pettype
                        : rowId == R.id.framelayout_petsex ? R.id.textview_petsex : R.id.textview_breed));
                return;
            }
        }
        fail("no " + name);
    }

    private static void enterText(Activity edit, int rowId, String text) throws Exception {
        click(edit, rowId);
        BaseEditTextActivity editor = next(edit, BaseEditTextActivity.class);
        type(editor, R.id.activity_base_edit_text_edittext, text);
        shadowOf(editor).clickMenuItem(R.id.base_finish_menu_finish);
        back(editor);
    }

    private static void setBirthday(Activity edit, int year, int month, int day) {
        click(edit, R.id.framelayout_age);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the photo, allows the camera and storage, and chooses the gallery; returns the gallery request. */
    private ShadowActivity.IntentForResult startPhotoPick(Activity edit, int photoId) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), gallery);
        click(edit, photoId);
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(source).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        return pick;
    }

    /** Picks a wide picture from the gallery and crops it. */
    private void pickPhoto(Activity edit, int photoId) throws Exception {
        ShadowActivity.IntentForResult pick = startPhotoPick(edit, photoId);
        File picked = new File(app.getCacheDir(), "picked.png");
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        back(next(edit, CropImage.class));
    }
}
