package com.dravotec.petnfans.activity.promotion;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The redemption receipt to show at the shop: the product and a countdown (extra {@code timer}, in ms); the screen
 * closes when the time runs out.
 */
public class PromotionReceiptActivity extends BaseActivity {

    public static final long RECEIPT_TIMEOUT_MS = 3 * 60 * 1000L;

    private CountDownTimer countDownTimer;

    public PromotionReceiptActivity() {
        super(R.string.activity_promotion_receipt_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_receipt);

        try {
            JSONObject receipt = new JSONObject(getIntent().getStringExtra("json"));
            ((TextView) findViewById(R.id.activity_promotion_receipt_textview_pd_name))
                    .setText(receipt.getString("pd_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final TextView timerText = (TextView) findViewById(R.id.activity_promotion_receipt_textview_timer);
        countDownTimer = new CountDownTimer(getIntent().getLongExtra("timer", RECEIPT_TIMEOUT_MS), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = (millisUntilFinished + 999) / 1000;
                timerText.setText(getString(R.string.activity_promotion_receipt_time_left, seconds / 60,
                        seconds % 60));
            }

            @Override
            public void onFinish() {
                finish();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }
}
