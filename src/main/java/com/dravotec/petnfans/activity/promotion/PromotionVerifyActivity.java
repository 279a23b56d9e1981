/*
 * Shows one promotion's product and shop, taken from the JSON passed as the "json" intent extra.
 * The menu's enter item submits a claim using ids read from that same JSON. On success, the server
 * reply, with the product name copied in, is passed to PromotionReceiptActivity along with a
 * timeout value. This screen then finishes, so going back skips it. promotionData is shared state:
 * it is set in onCreate and read again by submitVerification and its response handler.
 */
package com.dravotec.petnfans.activity.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionVerifyActivity extends BaseActivity {
    private TextView productNameView, shopNameView, shopAddressView, shopPhoneView;
    private ImageView productImageView;
    /**
     * Parsed once in onCreate. It supplies both the displayed fields and the ids for the request.
     */
    private JSONObject promotionData;

    public PromotionVerifyActivity() {
        super(R.string.activity_promotion_ensure_get_gift);
    }

    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.promotion.PromotionVerifyActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_verify);
        productNameView = (TextView) findViewById(R.id.promotion_verify_textview_pd_name);
        shopNameView = (TextView) findViewById(R.id.promotion_verify_textview_shop_name);
        shopAddressView = (TextView) findViewById(R.id.promotion_verify_textview_shop_address);
        shopPhoneView = (TextView) findViewById(R.id.promotion_verify_textview_shop_phone);
        productImageView = (ImageView) findViewById(R.id.promotion_verify_imageview_pd_image);
        Intent intent = getIntent();
        try {
            // Fields are filled in order and a missing key stops the filling at that point. For
            // example, if "sh_address" is missing, the name fields stay set while the address,
            // phone and image stay blank.
            promotionData = new JSONObject(intent.getStringExtra("json"));
            productNameView.setText(promotionData.getString("pd_name"));
            shopNameView.setText(promotionData.getString("sh_name"));
            shopAddressView.setText(promotionData.getString("sh_address"));
            shopPhoneView.setText(promotionData.getString("sh_tel1"));
            imageLoader.displayImage(promotionData.getString("pd_image"), productImageView, displayOptions);
        } catch (JSONException e) {
            Logger.debug(tag, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Only the enter item triggers a submission, but every item is still passed to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.base_enter_menu_enter:
                Logger.debug(this.tag, "OK");
                submitVerification();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true is what makes the inflated menu display.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_enter_menu, menu);
        return true;
    }

    /**
     * All four ids are required. If any one is missing, the method returns before showing progress
     * or sending anything.
     */
    private void submitVerification() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(this.context));
        try {
            params.put("pmt_id", this.promotionData.getString("pmt_id"));
            params.put("pd_id", this.promotionData.getString("pd_id"));
            params.put("sh_id", this.promotionData.getString("sh_id"));
            params.put("pmt_code", this.promotionData.getString("pmt_code"));
        } catch (JSONException e1) {
            e1.printStackTrace();
            return;
        }
        // A non-cancelable progress dialog keeps the user from sending a second claim while this
        // one is in flight.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        client.get("", params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String content = new String(response);
                try {
                    // The reply must be a JSON object. If it is not, the progress dialog is
                    // dismissed and the user stays on this screen with no message.
                    JSONObject receipt = new JSONObject(content);
                    // The product name comes from the local data rather than from the reply.
                    receipt.put("pd_name", PromotionVerifyActivity.this.promotionData.getString("pd_name"));
                    Intent i = new Intent(PromotionVerifyActivity.this, PromotionReceiptActivity.class);
                    i.putExtra("timer", PromotionReceiptActivity.RECEIPT_TIMEOUT_MS);
                    i.putExtra("json", receipt.toString());
                    PromotionVerifyActivity.this.startActivity(i);
                    PromotionVerifyActivity.this.finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs whether or not the parse succeeded, so the blocking dialog always closes
                // after a response.
                PromotionVerifyActivity.this.progressDialog.dismiss();
            }

            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // The progress dialog is dismissed before the error dialog appears, so the two
                // never stack.
                PromotionVerifyActivity.this.progressDialog.dismiss();
                ToastUtil.showErrorDialog(PromotionVerifyActivity.this.getLayoutInflater(), PromotionVerifyActivity.this.context, throwable.toString());
                // no response body is delivered when the connection itself fails
                Logger.debug(PromotionVerifyActivity.this.tag, statusCode + (response == null ? "" : new String(response)));
            }
        });
    }

    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.promotion.PromotionVerifyActivity");
        super.onResume();
    }

    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.promotion.PromotionVerifyActivity");
        super.onStart();
    }
}
