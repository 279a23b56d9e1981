package com.dravotec.petnfans.activity.coin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * A prize's card in full: image, name, rating and description. Takes a gift detail (image under gift_image) or a
 * lucky-draw prize (image under image).
 */
public class ProductDetailDialog extends Dialog {

    private final JSONObject product;
    private boolean closeable = false;

    public ProductDetailDialog(JSONObject product, Context context) {
        super(context);
        this.product = product;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_product_detail);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(closeable);

        View closeView = findViewById(R.id.dialog_product_detail_close);
        closeView.setVisibility(closeable ? View.VISIBLE : View.GONE);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        boolean english = "en".equals(UserPreferences.getLanguage(getContext()));
        ImageLoader.getInstance().displayImage(product.optString(product.has("gift_image") ? "gift_image" : "image"),
                (ImageView) findViewById(R.id.dialog_product_detail_image));
        ((RatingBar) findViewById(R.id.dialog_product_detail_rating)).setRating(product.optInt("ranking"));
        ((TextView) findViewById(R.id.dialog_product_detail_name)).setText(text("name", english));
        ((TextView) findViewById(R.id.dialog_product_detail_description))
                .setText(Html.fromHtml(text("short_description", english)));
    }

    private String text(String key, boolean english) {
        if (english || product.isNull(key)) {
            return product.optString("en_" + key);
        }
        return product.optString(key);
    }
}
