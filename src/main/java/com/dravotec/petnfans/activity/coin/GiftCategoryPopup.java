package com.dravotec.petnfans.activity.coin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.session.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gift box's category filter: "all" (row 0) and the gift types kept in PROPERTY_APP_GIFT_TYPE_LIST. A tap hands
 * the type's gift_type_id, or 999 for all, to the listener.
 */
public class GiftCategoryPopup {

    public static final int ALL_TYPES = 999;

    private final Context context;
    private final ActivityCallbacks.IntSelectListener listener;
    private final ListView listView;
    private final PopupWindow popupWindow;
    private final List<Integer> typeIds = new ArrayList<>();
    private int selectedRow = 0;

    public GiftCategoryPopup(Context context, ActivityCallbacks.IntSelectListener listener) {
        this.context = context;
        this.listener = listener;
        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listView.setItemChecked(selectedRow, true);
                popupWindow.dismiss();
                GiftCategoryPopup.this.listener.onSelected(typeIds.get(position));
            }
        });
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
                context.getResources().getDisplayMetrics());
        popupWindow = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void showAt(View anchor) {
        loadTypes();
        listView.setItemChecked(selectedRow, true);
        if (anchor != null) {
            popupWindow.showAsDropDown(anchor);
        } else {
            popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.TOP | Gravity.END,
                    0, 0);
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /** Marks a row as the current filter: 0 is "all", row i + 1 the i-th gift type. */
    public void selectCategory(int row) {
        selectedRow = row;
        if (listView.getAdapter() != null && row < listView.getAdapter().getCount()) {
            listView.setItemChecked(row, true);
        }
    }

    private void loadTypes() {
        List<String> names = new ArrayList<>();
        typeIds.clear();
        names.add(context.getString(R.string.gift_category_popup_all));
        typeIds.add(ALL_TYPES);
        boolean english = "en".equals(UserPreferences.getLanguage(context));
        try {
            JSONArray types = new JSONArray(UserPrefs.getString(context,
                    "com.dravotec.petnfans.PROPERTY_APP_GIFT_TYPE_LIST"));
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.getJSONObject(i);
                names.add(type.getString(english ? "en_type" : "zh_type"));
                typeIds.add(type.getInt("gift_type_id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, names));
    }
}
