/*
 * Shows a pet shop's address, website and phone from a JSON string passed in the json extra, and
 * turns each of them into an external intent. onCreate fills the text views and writes "--" for
 * any missing or empty value. openWebsite and openPhone treat that same "--" text as meaning no
 * value, so the placeholder and those checks must change together. openMap builds a geo query from
 * the stored coordinates and the shop name.
 */
package com.dravotec.petnfans.activity.shop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopInfoActivity extends BaseActivity {

    /**
     * Kept from onCreate for openMap; they stay null if parsing fails.
     */
    private String shopName, longitude, latitude;

    private TextView websiteView,telView,addressView;

    private ImageView profileImageView;

    public ShopInfoActivity() {
        super(R.string.app_name);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.shop.ShopInfoActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_info);
        this.addressView = (TextView)this.findViewById(R.id.shopinfo_textview_shop_address);
        this.websiteView = (TextView)this.findViewById(R.id.shopinfo_textview_shop_website);
        this.telView = (TextView)this.findViewById(R.id.shopinfo_textview_shop_tel);
        this.profileImageView = (ImageView)this.findViewById(R.id.shopinfo_imageview_profileimage);
        Intent intent = getIntent();
        try {
            // Malformed json, or a missing sh_name, sh_longitude or sh_latitude key, throws
            // JSONException; the catch logs it, and the views after the failing step stay unset.
            JSONObject petshopData = new JSONObject(intent.getStringExtra("json"));
            Logger.debug(tag, petshopData.toString());
            this.shopName = petshopData.getString("sh_name");
            this.longitude = petshopData.getString("sh_longitude");
            this.latitude = petshopData.getString("sh_latitude");
            setTitle(shopName);
            if (petshopData.isNull("sh_address") || petshopData.getString("sh_address").equals("")) {
                this.addressView.setText("--");
            } else {
                this.addressView.setText(petshopData.getString("sh_address"));
            }

            // A website that is present but empty shows "--"; any other string, with or without a
            // scheme, is shown as is and resolved later in openWebsite.
            if ( !petshopData.isNull("sh_website") ) {
                if (petshopData.getString("sh_website").equals("") && petshopData.getString("sh_website") != null) {
                    this.websiteView.setText("--");
                } else {
                    this.websiteView.setText(petshopData.getString("sh_website"));
                }
            } else {
                this.websiteView.setText("--");
            }

            if (petshopData.isNull("sh_tel1") || petshopData.getString("sh_tel1").equals("")) {
                this.telView.setText("--");
            } else {
                this.telView.setText(petshopData.getString("sh_tel1"));
            }
            // With no image, the view keeps whatever the layout gave it.
            if (!petshopData.getString("sh_image").equals("") && petshopData.getString("sh_image") != null) {
                this.imageLoader.displayImage(petshopData.getString("sh_image"), this.profileImageView, this.displayOptions);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug(tag, e.toString());
        }
    }

    /**
     * Takes a View so it fits the signature Android uses for layout onClick handlers.
     */
    public void openMap(View view) {
        Logger.debug(tag, "openMap " + this.longitude);
        // The 0,0 centre with a q query searches for the coordinates and labels the pin; latitude
        // 25.0, longitude 121.5 and the name Paws give geo:0,0?q=25.0,121.5 (Paws).
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + this.latitude + "," + this.longitude + " (" + this.shopName + ")"));
        startActivity(intent);
    }

    public void openWebsite(View view) {
        if (!this.websiteView.getText().toString().equals("--")) {
            Uri website = Uri.parse(this.websiteView.getText().toString());
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, website.getScheme() == null ? Uri.parse("http://" + website) : website);
            startActivity(browserIntent);
        }
    }

    public void openPhone(View view) {
        if (!this.telView.getText().toString().equals("--")) {
            // ACTION_DIAL opens the dialer with the number filled in, and the user still has to
            // place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + this.telView.getText().toString()));
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.shop.ShopInfoActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.shop.ShopInfoActivity");
        super.onStart();
    }
}
