/*
 * Shows one gift from the coin gift box, built from the JSON passed in the "json" extra, and
 * handles it in one of two modes chosen by the intent action. In redeem mode the user edits the
 * mailing address, name and phone, confirms them in a dialog, and submitRedeem posts them to the
 * server. With action "SHOW_RECORD" the gift is already redeemed: loadRedeemAddress fetches the
 * stored mailing details, editing is turned off, and the action box deletes the record instead.
 * The shared giftUnchanged flag records whether a redeem or delete has succeeded, and exitScreen
 * reads it to decide where the user goes when leaving.
 */
package com.dravotec.petnfans.activity.coin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.html.span.render.HtmlSpanner;
import com.html.span.render.HtmlTagHandler;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.BaseEditTextActivity;
import com.dravotec.petnfans.util.ConfirmDialog;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseActivity for context, tag, progressDialog, imageLoader, displayOptions, requestId
 * and unbindDrawables.
 */
public class CoinGiftRedemptionMethod1Activity extends BaseActivity {

    /**
     * Stays true until a redeem or delete request succeeds. exitScreen then takes the user back to
     * CoinGiftBoxActivity instead of just finishing.
     */
    private boolean giftUnchanged = true;
    /**
     * Parsed from the "json" extra in onCreate. Every server call reads its "user_gift_id" from
     * here.
     */
    private JSONObject giftJson;
    private LinearLayout productCard;
    private ImageView productImageView;
    private TextView productNameView;
    private TextView productInfo1View;
    private TextView productInfo2View;
    private TextView productExpiryView;
    private RatingBar ratingBar;


    private LinearLayout actionBox;

    private TextView actionTitleView;

    /**
     * Raw mailing values used for validation and requests. They start empty, are loaded from
     * stored receiver preferences in redeem mode, and are replaced by editor results in
     * onActivityResult.
     */
    private String mailAddress = "";
    private String mailName = "";
    private String mailPhone = "";

    /**
     * Show the mailing details. The confirm dialog and the saved preferences copy their text, not
     * the raw fields.
     */
    private TextView mailAddressView;
    private TextView mailNameView;
    private TextView mailPhoneView;

    /**
     * Edit icons beside each mailing row. They are hidden in record mode and after a successful
     * redeem, once the details can no longer change.
     */
    private ImageView mailAddressButton;
    private ImageView mailNameButton;
    private ImageView mailPhoneButton;

    private LinearLayout retryButtonLayout;
    /**
     * In record mode child 1 is shown while the stored address loads, and child 0 once the server
     * answers.
     */
    private ViewAnimator viewAnimator;
    /**
     * Recreated on each showConfirmDialog call unless one is already showing. The redeem success
     * callback dismisses it.
     */
    private ConfirmDialog confirmDialog;

    /**
     * Passes the screen title resource to BaseActivity.
     */
    public CoinGiftRedemptionMethod1Activity() {
        super(R.string.coin_cash_coupon_redeem_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and releases drawables from the tree under rootView, then
        // asks the VM for a garbage collection.
        unbindDrawables(findViewById(R.id.rootView));
        System.gc();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes this activity's fully qualified class name to the Firebase performance start
        // trace before the lifecycle call. onStart and onResume do the same.
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.coin.CoinGiftRedemptionMethod1Activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_gift_redemption_method1);
        // Must follow setContentView because it looks up views. It also reads the intent action to
        // decide whether the mailing rows are editable.
        initFields();

        productCard = (LinearLayout) findViewById(R.id.product_card);
        productImageView = (ImageView) findViewById(R.id.product_imageview);
        productNameView = (TextView) findViewById(R.id.product_name_textview);
        productInfo1View = (TextView) findViewById(R.id.product_info_1_textview);
        productInfo2View = (TextView) findViewById(R.id.product_info_2_textview);
        productExpiryView = (TextView) findViewById(R.id.product_expiry_textview);

        ratingBar = (RatingBar) findViewById(R.id.ratingBar);

        actionBox = (LinearLayout) findViewById(R.id.linearlayout_action_box);

        actionTitleView = (TextView) findViewById(R.id.textview_action_title);
        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);


        retryButtonLayout = (LinearLayout) findViewById(R.id.viewanimator_retry_button);


        // Any exception in this block, such as a missing extra, bad JSON or a missing key, is only
        // printed and stops the rest of the product card. The mode branch below still runs.
        try {
            giftJson = new JSONObject(getIntent().getStringExtra("json"));
            // The confirm listener is attached only after the JSON parses. Record mode replaces it
            // with the delete listener further down.
            actionBox.setOnClickListener(confirmClickListener);

            Logger.debug(tag, "json: " + getIntent().getStringExtra("json"));

            imageLoader.displayImage(giftJson.getString("gift_image"),
                    productImageView,
                    displayOptions);

            // The integer "ranking" value becomes the star count.
            ratingBar.setRating(giftJson.getInt("ranking"));

            // The label and the redeem code are joined with a newline, so the code sits on its own
            // line.
            productInfo1View.setText(this.getString(R.string.coin_product_redeem_code) + "\n" + giftJson.getString("redeem_code"));
            try {
                // "end_time" is parsed with the full date-time pattern and reformatted with the
                // date-only pattern, which drops the time of day. A parse failure only leaves the
                // expiry text unset.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");

                productExpiryView.setText(this.getString(R.string.coin_product_expiry_date) + format2.format(format.parse(giftJson.getString("end_time"))));
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            // The stored language "en" selects the en_name and en_short_description keys. Any
            // other language uses name and short_description. Either description is HTML rendered
            // into a Spannable.
            if (UserPreferences.getLanguage(context).equals("en")) {
                productNameView.setText(giftJson.getString("en_name"));
                HtmlTagHandler htmlTagHandler = new HtmlTagHandler();
                Spannable productInfo2 = new HtmlSpanner(htmlTagHandler).fromHtml(giftJson.getString("en_short_description"));
                productInfo2View.setText(productInfo2);
                productInfo2View.setVisibility(View.VISIBLE);

            } else {
                HtmlTagHandler htmlTagHandler = new HtmlTagHandler();
                Spannable productInfo2 = new HtmlSpanner(htmlTagHandler).fromHtml(giftJson.getString("short_description"));
                productInfo2View.setText(productInfo2);
                productInfo2View.setVisibility(View.VISIBLE);

                productNameView.setText(giftJson.getString("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // "SHOW_RECORD" opens an already redeemed gift. The loading child is shown, the saved
        // address is fetched, the action box becomes a delete button, and the edit icons are
        // hidden. initFields has already skipped the row click listeners for this action.
        if (this.getIntent().getAction().equals("SHOW_RECORD")) {
            viewAnimator.setDisplayedChild(1);
            loadRedeemAddress();
            actionBox.setOnClickListener(deleteClickListener);
            actionBox.setBackgroundResource(R.drawable.deline_button_bg);
            actionTitleView.setText(R.string.coin_cash_coupon_redeem_finish_delete_now);
            mailAddressButton.setVisibility(View.GONE);
            mailNameButton.setVisibility(View.GONE);
            mailPhoneButton.setVisibility(View.GONE);


        } else {

            // In redeem mode the raw fields take the stored receiver values so that validation and
            // the request see them even if the user never opens an editor. The views show the
            // decoded form.
            mailAddress = UserPreferences.getReceiverAddress(context);
            mailName = UserPreferences.getReceiverName(context);
            mailPhone = UserPreferences.getReceiverPhone(context);
            mailAddressView.setText(StringUtils.decode(mailAddress));
            mailNameView.setText(StringUtils.decode(mailName));
            mailPhoneView.setText(StringUtils.decode(mailPhone));


        }


    }

    /**
     * A field initializer, so it exists before onCreate assigns it to the action box.
     */
    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showConfirmDialog();
        }
    };

    /**
     * Validates that the address and the name are not blank, in that order, and shows a toast for
     * the first one that fails. The phone is not checked here. Values are encoded with
     * StringUtils.encode before posting. A gift without "user_gift_id" returns before any progress
     * dialog appears.
     */
    private void submitRedeem() {
        if (mailAddress.trim().equals("")) {
            ToastUtil.showToast(context, getString(R.string.coin_cash_coupon_redeem_warning_please_enter_address));

        } else if (mailName.trim().equals("")) {
            ToastUtil.showToast(context, getString(R.string.coin_cash_coupon_redeem_warning_please_enter_name));

        } else {
            RequestParams params = new RequestParams();
            params.put("mode", "set_redeem_user_gift");
            params.put("user_id", UserPreferences.getUserId(context));
            params.put("user_token", UserPreferences.getUserToken(context));
            params.put("address", StringUtils.encode(mailAddress));
            params.put("user_phone", StringUtils.encode(mailPhone));
            params.put("nickname", StringUtils.encode(mailName));
            try {
                params.put("user_gift_id", giftJson.getString("user_gift_id"));
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // The progress dialog cannot be cancelled, so the user cannot act again while the
            // request is in flight.
            progressDialog.setCancelable(false);
            progressDialog.show();
            new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {
                @Override
                public void onResult(JSONObject responseBody) {
                    // On success the details are locked: icons are hidden, the three rows are
                    // disabled so they can no longer be tapped, the visible text is saved as the
                    // new receiver preferences, and the action box switches to the exit listener.
                    mailAddressButton.setVisibility(View.GONE);
                    mailNameButton.setVisibility(View.GONE);
                    mailPhoneButton.setVisibility(View.GONE);
                    progressDialog.cancel();
                    // Marks the gift as changed so exitScreen returns to the gift box, where the
                    // list can reflect the redemption.
                    giftUnchanged = false;
                    ToastUtil.showToast(context, getString(R.string.coin_cash_coupon_redeem_success));
                    UserPreferences.setReceiverName(context, mailNameView.getText().toString());
                    UserPreferences.setReceiverAddress(context, mailAddressView.getText().toString());
                    UserPreferences.setReceiverPhone(context, mailPhoneView.getText().toString());

                    actionBox.setOnClickListener(exitClickListener);
                    actionBox.setBackgroundResource(R.drawable.deline_button_bg);
                    actionTitleView.setText(R.string.coin_cash_coupon_redeem_finish_exit_now);
                    findViewById(R.id.linearlayout_mail_address).setEnabled(false);
                    findViewById(R.id.linearlayout_mail_name).setEnabled(false);
                    findViewById(R.id.linearlayout_mail_number).setEnabled(false);
                    confirmDialog.dismiss();

                    Logger.debug(tag, responseBody.toString());

                }

                // Only the progress dialog is closed. The confirm dialog stays open, so the user
                // can press confirm again to retry.
                @Override
                public void onFailure(int statusCode,
                                      Header[] headers,
                                      byte[] responseBody,
                                      Throwable error) {
                    progressDialog.cancel();
                    ToastUtil.showHttpError(context, statusCode);
                }

                // A server-reported error shows a generic failure toast. The mailing rows stay
                // editable.
                @Override
                public void onError(int errorCode, String errorMsg) {
                    ToastUtil.showToast(context, getString(R.string.coin_cash_coupon_redeem_fail));
                    progressDialog.cancel();

                }
            }).post(params);
        }
    }

    /**
     * Fetches the mailing details saved with this redeemed gift ("get_user_gift_address"). It
     * fills the three views from the "content" object's address, nickname and user_phone values,
     * decoding each. Any HTTP failure or server error closes the screen.
     */
    private void loadRedeemAddress() {

        RequestParams params = new RequestParams();
        params.put("mode", "get_user_gift_address");
        params.put("user_id", UserPreferences.getUserId(context));
        params.put("user_token", UserPreferences.getUserToken(context));
        try {
            params.put("user_gift_id", giftJson.getString("user_gift_id"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Without a gift id nothing is sent, and the view animator stays on the loading child.
            return;
        }


        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onResult(JSONObject responseBody) {
                try {

                    // Switches off the loading child before parsing, so a malformed body still
                    // reveals the content view, with the rows left as initFields filled them.
                    viewAnimator.setDisplayedChild(0);
                    JSONObject address = responseBody.getJSONObject("content");
                    mailAddressView.setText(StringUtils.decode(address.getString("address")));
                    mailNameView.setText(StringUtils.decode(address.getString("nickname")));
                    mailPhoneView.setText(StringUtils.decode(address.getString("user_phone")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                Logger.debug(tag, responseBody.toString());
            }

            @Override
            public void onFailure(int statusCode,
                                  Header[] headers,
                                  byte[] responseBody,
                                  Throwable error) {

                ToastUtil.showHttpError(context, statusCode);
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                ToastUtil.showToast(context, getString(R.string.warning_error));
                finish();

            }
        }).post(params);


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow follows the same exit path as the back button.
        if (item.getItemId() == android.R.id.home) {
            exitScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is routed through exitScreen so that a completed redeem or delete sends the user to the
     * gift box.
     */
    @Override
    public void onBackPressed() {
        exitScreen();
    }

    /**
     * If nothing changed, finish returns to the previous screen. Otherwise CoinGiftBoxActivity is
     * started with CLEAR_TOP and SINGLE_TOP, which removes the activities above an existing gift
     * box instance and delivers the intent to that instance instead of stacking a new one.
     */
    private void exitScreen() {
        if (giftUnchanged) {
            finish();
        } else {
            Intent intent = new Intent(context, CoinGiftBoxActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Receives the editor results: request code 99 is the address, 98 the name and 97 the phone.
     * Each one reads "RESULT_TEXT", updates both the raw field and its view, and saves the text to
     * the matching receiver preference. Cancelled editors (any result other than RESULT_OK) change
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 99) {
                Bundle extras = data.getExtras();
                mailAddress = extras.getString("RESULT_TEXT");
                mailAddressView.setText(mailAddress);
                UserPreferences.setReceiverAddress(context, mailAddressView.getText().toString());
            } else if (requestCode == 98) {
                Bundle extras = data.getExtras();
                mailName = extras.getString("RESULT_TEXT");
                mailNameView.setText(mailName);
                UserPreferences.setReceiverName(context, mailNameView.getText().toString());
            } else if (requestCode == 97) {
                Bundle extras = data.getExtras();
                mailPhone = extras.getString("RESULT_TEXT");
                mailPhoneView.setText(mailPhone);
                UserPreferences.setReceiverPhone(context, mailPhoneView.getText().toString());
            }

        }
    }

    /**
     * Deletes the redeemed gift record ("set_del_user_gift"). A fresh request id is generated,
     * stored in the inherited requestId and sent with the call. On success the flag is cleared and
     * exitScreen moves to the gift box. A server error is only logged.
     */
    private void deleteGift() {
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestParams params = new RequestParams();

        params.put("mode", "set_del_user_gift");
        params.put("user_id", UserPreferences.getUserId(context));
        params.put("user_token", UserPreferences.getUserToken(context));
        try {
            params.put("user_gift_id", giftJson.getString("user_gift_id"));
        } catch (JSONException e) {

            e.printStackTrace();
            // The progress dialog was already shown above, so this early return must cancel it.
            progressDialog.cancel();
            return;
        }
        requestId = PetUtils.generateRequestId();
        params.put("request_id", requestId);


        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onResult(JSONObject responseBody) {
                Logger.debug(tag, responseBody.toString());
                progressDialog.cancel();
                giftUnchanged = false;
                exitScreen();
            }

            @Override
            public void onFailure(int statusCode,
                                  Header[] headers,
                                  byte[] responseBody,
                                  Throwable error) {
                Logger.debug(tag, error.toString());
                progressDialog.cancel();
                ToastUtil.showHttpError(context, statusCode);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Logger.debug(tag, errorMsg);
                progressDialog.cancel();


            }
        }).post(params);


    }

    /**
     * Binds the mailing views and icons, then fills them with the decoded stored receiver details.
     * Click handlers are attached only outside record mode. Each handler opens
     * BaseEditTextActivity seeded with the current raw value and a distinct request code that
     * onActivityResult matches.
     */
    private void initFields() {
        mailAddressView = (TextView) findViewById(R.id.textview_mail_address);
        mailNameView = (TextView) findViewById(R.id.textview_mail_name);
        mailPhoneView = (TextView) findViewById(R.id.textview_mail_phone);

        mailAddressButton = (ImageView) findViewById(R.id.imageButton_mail_address);
        mailNameButton = (ImageView) findViewById(R.id.imageButton_mail_name);
        mailPhoneButton = (ImageView) findViewById(R.id.imageButton_mail_phone);

        mailAddressView.setText(StringUtils.decode(UserPreferences.getReceiverAddress(context)));
        mailNameView.setText(StringUtils.decode(UserPreferences.getReceiverName(context)));
        mailPhoneView.setText(StringUtils.decode(UserPreferences.getReceiverPhone(context)));

        // Mailing details can only be edited before the gift is redeemed
        if (!this.getIntent().getAction().equals("SHOW_RECORD")) {
            findViewById(R.id.linearlayout_mail_address).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            BaseEditTextActivity.class);
                    intent.putExtra("title", getString(R.string.user_receive_addree_title));
                    intent.putExtra("text", mailAddress);
                    // Address and name pass false for BOOLEAN_ALLOW_NULL. The phone editor omits
                    // that key.
                    intent.putExtra("BOOLEAN_ALLOW_NULL", false);
                    intent.putExtra("KEYBOARD_TYPE", "TYPE_CAP_WORDS");


                    startActivityForResult(intent, 99);
                }
            });

            findViewById(R.id.linearlayout_mail_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            BaseEditTextActivity.class);
                    intent.putExtra("title", getString(R.string.user_receive_name_title));
                    intent.putExtra("text", mailName);
                    intent.putExtra("BOOLEAN_ALLOW_NULL", false);
                    intent.putExtra("KEYBOARD_TYPE", "TYPE_CAP_WORDS");


                    startActivityForResult(intent, 98);
                }
            });

            findViewById(R.id.linearlayout_mail_number).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            BaseEditTextActivity.class);
                    intent.putExtra("title", getString(R.string.user_receive_phone_title));
                    intent.putExtra("text", mailPhone);
                    intent.putExtra("KEYBOARD_TYPE", "TYPE_PHONE_NUMBER");
                    intent.putExtra("BOOLEAN_SINGLE_LINE", true);
                    // The phone editor gets 8 both as INT_TEXT_LENGTH and as
                    // INT_LEAST_TEXT_LENGTH, along with a phone keyboard and single-line input.
                    intent.putExtra("INT_TEXT_LENGTH", 8);
                    intent.putExtra("INT_LEAST_TEXT_LENGTH", 8);
                    startActivityForResult(intent, 97);
                }
            });
        }
    }

    /**
     * Returns early while a dialog is already showing, so repeated taps cannot stack dialogs.
     * Otherwise it builds a non-cancellable two-button dialog that copies the three visible
     * mailing texts.
     */
    private void showConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }

        confirmDialog = new ConfirmDialog(context);
        View promptsView = getLayoutInflater().inflate(R.layout.alertview_confirm_redeem_cash_coupon, null);
        confirmDialog.setCancelable(false);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setType(ConfirmDialog.DialogType.TYPE_TEXT_TWO_BUTTON);

        TextView confirmNameView = (TextView) promptsView.findViewById(R.id.textView17);
        TextView confirmPhoneView = (TextView) promptsView.findViewById(R.id.textView19);
        TextView confirmAddressView = (TextView) promptsView.findViewById(R.id.textView21);

        confirmAddressView.setText(mailAddressView.getText().toString());
        confirmPhoneView.setText(mailPhoneView.getText().toString());
        confirmNameView.setText(mailNameView.getText().toString());


        // The positive button leaves the dialog open. submitRedeem's success callback dismisses
        // it, and a failed validation or request keeps it visible.
        confirmDialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRedeem();

            }
        });

        confirmDialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });


        confirmDialog.setContentView(promptsView);
        confirmDialog.show();


    }

    /**
     * Used only in record mode. A single tap sends the delete request with no confirmation step.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteGift();
        }
    };

    /**
     * Installed after a successful redeem, so the action box then leaves through exitScreen with
     * giftUnchanged already false.
     */
    View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitScreen();
        }
    };

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.coin.CoinGiftRedemptionMethod1Activity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.coin.CoinGiftRedemptionMethod1Activity");
        super.onStart();
    }
}
