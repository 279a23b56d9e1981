/*
 * Search-filter screen for services where the user picks a service type, area, region and rank,
 * each in its own ServicesSearchResultActivity launched for a result, and can type a shop name.
 * onActivityResult stores each returned index and label in the matching field and TextView. It
 * keeps area and region consistent: a new area clears the region, and a chosen region can set its
 * area. openShopList packs the current indices and name into an Intent for
 * ServicesSearchShopListActivity. An empty string in an index field means no filter and is shown
 * as the "all" label; resetFilters restores that state and runs at the end of onCreate so the
 * labels start filled.
 */
package com.dravotec.petnfans.activity.service;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.petmanagement.PetManagementSelectResultActivity;
import com.dravotec.petnfans.util.Logger;

public class ServicesSearchMainActivity extends BaseActivity {

    private FrameLayout searchLayout;
    private LinearLayout serviceLayout;
    private LinearLayout areaLayout;
    private LinearLayout regionLayout;
    private LinearLayout rankLayout;

    private TextView serviceText;
    private TextView regionText;
    private TextView areaText;
    private TextView rankText;

    private ImageView selectedImage;

    private Button resetButton;

    private EditText shopNameInput;

    /**
     * An empty string means the filter is unset. Values come from the TAG_SEND_INDEX extra of a
     * picker result.
     */
    private String serviceIndex = "";
    private String areaIndex = "";
    private String regionIndex = "";
    private String rankIndex = "";


    /**
     * Passes the title resource to BaseActivity and marks the page as one reached from the slide
     * menu.
     */
    public ServicesSearchMainActivity() {
        super(R.string.silde_menu_title_service_search);
        isSlideMenuPage = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.ss_rootView));
    }

    @Override
    protected void onStart() {
        // The trace call comes before super so the recorded time is taken before the base class's
        // own start work.
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.service.ServicesSearchMainActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.service.ServicesSearchMainActivity");
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.service.ServicesSearchMainActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_search_main);

        serviceLayout = (LinearLayout)findViewById(R.id.ss_linearlayout0);
        areaLayout = (LinearLayout)findViewById(R.id.ss_linearlayout1);
        regionLayout = (LinearLayout)findViewById(R.id.ss_linearlayout2);
        rankLayout = (LinearLayout)findViewById(R.id.ss_LinearLayout01);

        searchLayout = (FrameLayout)findViewById(R.id.ss_FrameLayout1);

        resetButton = (Button)findViewById(R.id.ss_button1);

        shopNameInput = (EditText)findViewById(R.id.ss_editText1);

        selectedImage = (ImageView)findViewById(R.id.ss_imageView1);

        serviceText = (TextView)findViewById(R.id.ss_textView2);
        regionText = (TextView)findViewById(R.id.ss_textView6);
        areaText = (TextView)findViewById(R.id.ss_textView4);
        rankText = (TextView)findViewById(R.id.ss_TextView01);

        // Each picker uses its own request code, matched in onActivityResult: 0 service, 1 region,
        // 2 area, 3 rank.
        serviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ServicesSearchResultActivity.class);
                intent.setAction("SEARCH_ACTION_SERVICES");
                ServicesSearchMainActivity.this.startActivityForResult(intent, 0);
            }
        });

        regionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ServicesSearchResultActivity.class);
                intent.setAction("SEARCH_ACTION_REGION");

                // Passing the current area lets the region picker list only regions of that area.
                // With no area chosen, all regions are listed.
                if(areaIndex != null && areaIndex != "") {
                    intent.putExtra("areaIndex", areaIndex);
                }
                ServicesSearchMainActivity.this.startActivityForResult(intent, 1);
            }
        });

        areaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ServicesSearchResultActivity.class);
                intent.setAction("SEARCH_ACTION_AREA");
                ServicesSearchMainActivity.this.startActivityForResult(intent, 2);
            }
        });

        // Tapping the search area and pressing the keyboard search key both open the shop list
        // with the same filters.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShopList();
            }

        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilters();
            }
        });

        shopNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.debug(logTag, "" + actionId);
                // Only the IME search action is consumed; returning false leaves other actions to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    openShopList();
                    return true;
                }
                return false;
            }
        });

        rankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ServicesSearchResultActivity.class);
                intent.setAction("SEARCH_ACTION_RANK");
                ServicesSearchMainActivity.this.startActivityForResult(intent, 3);
            }
        });

        // Runs after every view is found, because resetFilters writes to the TextViews and the
        // image.
        resetFilters();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed with any result code other than RESULT_OK leaves the filters as they
        // were.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                serviceIndex = bundle.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
                String returnName = bundle.getString(PetManagementSelectResultActivity.TAG_TEXT);
                // The services picker sends TAGIMAGE only when the chosen item has an image;
                // without it the icon is hidden.
                String tagImage = bundle.getString("TAGIMAGE");
                serviceText.setText(returnName);
                if(tagImage != null) {
                    // getIdentifier maps the drawable name sent by the picker to a resource id in
                    // this package.
                    int drawableId = context.getResources().getIdentifier(tagImage, "drawable", context.getPackageName());
                    selectedImage.setImageResource(drawableId);
                    selectedImage.setVisibility(View.VISIBLE);
                } else {
                    selectedImage.setVisibility(View.GONE);
                }
                Logger.debug(logTag, serviceIndex + " : "+ returnName + " : " + tagImage);
            }
        }
        else if (requestCode == 2 && resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
            if (bundle != null) {
                // A new area invalidates any region picked earlier, so the region goes back to the
                // all label and an empty index.
                areaIndex = bundle.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
                String returnName = bundle.getString(PetManagementSelectResultActivity.TAG_TEXT);
                areaText.setText(returnName);

                Logger.debug(logTag, areaIndex + ":" + returnName);

                regionText.setText(getResources().getString(R.string.services_all));
                regionIndex = "";
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
            if (bundle != null) {
                regionIndex = bundle.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
                String returnName = bundle.getString(PetManagementSelectResultActivity.TAG_TEXT);
                regionText.setText(returnName);
                Logger.debug(logTag, regionIndex + ":" + returnName);
                // The region picker adds area_index and area_name when the chosen region belongs
                // to a known area, so the area field follows the region. For example, choosing a
                // region whose area_index is "3" sets areaIndex to "3".
                String tempAreaIndex = bundle.getString("area_index");
                if(tempAreaIndex != null) {
                    areaIndex = bundle.getString("area_index");
                    areaText.setText(bundle.getString("area_name"));
                }
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
            if (bundle != null) {
                rankIndex = bundle.getString(PetManagementSelectResultActivity.TAG_SEND_INDEX);
                String returnName = bundle.getString(PetManagementSelectResultActivity.TAG_TEXT);
                rankText.setText(returnName);
                Logger.debug(logTag, rankIndex + ":" + returnName);
            }
        }
        Logger.debug(logTag, serviceIndex + "|" + areaIndex + "|" + regionIndex);
    }

    /**
     * Clears all four indices and shows the all label on every field. The shop name stays as
     * typed.
     */
    private void resetFilters(){
        serviceIndex = "";
        areaIndex = "";
        regionIndex = "";
        rankIndex = "";
        String text = getResources().getString(R.string.services_all);
        serviceText.setText(text);
        regionText.setText(text);
        areaText.setText(text);
        rankText.setText(text);
        selectedImage.setVisibility(View.GONE);
        Logger.debug(logTag, serviceIndex + "|" + areaIndex + "|" + regionIndex);
    }

    /**
     * Every key is always set on the Intent, as an empty string when its filter is unset.
     */
    private void openShopList(){
        Intent intent = new Intent(context, ServicesSearchShopListActivity.class);
        intent.setAction("SEARCH_ACTION_KEY");
        if(!serviceIndex.equals("") && serviceIndex != null) {
            intent.putExtra("servicesIndex", serviceIndex);
        }else {
            intent.putExtra("servicesIndex", "");
        }
        if(!areaIndex.equals("") && areaIndex != null) {
            intent.putExtra("areaIndex", areaIndex);
        }else {
            intent.putExtra("areaIndex", "");
        }
        if(!regionIndex.equals("") && regionIndex != null) {
            intent.putExtra("regionIndex", regionIndex);
        }else {
            intent.putExtra("regionIndex", "");
        }
        // The check uses the trimmed text but the untrimmed text is sent: "  " sends "", while "
        // Pet " sends " Pet " with its spaces.
        if(!shopNameInput.getText().toString().trim().equals("") && !shopNameInput.getText().toString().trim().isEmpty()) {
            intent.putExtra("shop_name", shopNameInput.getText().toString());
        }else {
            intent.putExtra("shop_name", "");
        }

        if(!rankIndex.equals("") && rankIndex != null) {
            intent.putExtra("rankIndex", rankIndex);
        }else {
            intent.putExtra("rankIndex", "");
        }
        // Started without a result request, so nothing comes back here and the filters stay as
        // they were.
        startActivity(intent);
    }
}
