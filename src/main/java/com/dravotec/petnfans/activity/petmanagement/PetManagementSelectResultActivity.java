/*
 * Lets the user pick one entry from a bundled JSON list, chosen by the intent action, and returns
 * it to the caller. onCreate maps the action to a raw resource through loadRawJson, drops the
 * leading region entries, and sorts the items by their "zh" or "en" text according to the language
 * preference. It then binds them to SelectResultAdapter. Typing in the menu's search view calls
 * onQueryTextChange, which runs the adapter's Filter. publishResults swaps the shown array while
 * allData keeps the full sorted list. Tapping a row returns its localized text and its "index"
 * value with RESULT_OK.
 */
package com.dravotec.petnfans.activity.petmanagement;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PetManagementSelectResultActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    // 把值傳回上一層的key值

    public static String TAG_TEXT = "TAGTEXT";
    /**
     * TAG_TEXT carries the chosen item's localized text and TAG_SEND_INDEX its "index" value.
     */
    public static String TAG_SEND_INDEX = "TAGSENDINDEX";
    public static String CH_TEXT = "CHTEXT";
    public static String EN_TEXT = "ENTEXT";
    private ListView listView;
    /**
     * Single Filter taken from the adapter in onCreate; the search box drives it.
     */
    Filter filter;
    // 選項menu
    private SelectResultAdapter adapter;
    /**
     * Entries loaded from the raw resource, later replaced by the sorted copy that the adapter
     * holds as its full list.
     */
    private JSONArray items;
    String action;

    public PetManagementSelectResultActivity() {
        super(R.string.common_select);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.petmanagement.PetManagementSelectResultActivity");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_select_result);

        // A missing action closes the screen at once, before any list is built.
        action = this.getIntent().getAction();
        Logger.debug(tag, action);
        if (null == action) {
            finish();
            return;
        }

        // Each supported action maps to one bundled JSON array resource.
        if (action.equals("ACTION_DOG_BREED")) {
            items = loadRawJson(R.raw.action_dog_breed_json);
        } else if (action.equals("ACTION_CAT_BREED")) {
            items = loadRawJson(R.raw.action_cat_breed_json);
        } else if (action.equals("ACTION_DOG_FOOD")) {
            items = loadRawJson(R.raw.action_dog_food_json);
        } else if (action.equals("ACTION_CAT_FOOD")) {
            items = loadRawJson(R.raw.action_cat_food_json);
        } else if (action.equals("ACTION_GAME")) {
            items = loadRawJson(R.raw.action_game_json);
        } else if (action.equals("ACTION_TOY")) {
            items = loadRawJson(R.raw.action_toy_json);
        } else if (action.equals("ACTION_REGION")) {
            items = loadRawJson(R.raw.action_region_json);

            // 略過前 18 筆地區資料
            JSONArray tmp = new JSONArray();
            // Keeps entries from index 18 onward in file order; a 20-entry array, for example,
            // leaves 2. Unreadable entries are skipped.
            for (int i = 18; i < items.length(); i++) {
                try {
                    tmp.put(items.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            items = tmp;
        } else if (action.equals("ACTION_PET_SEX")) {
            items = loadRawJson(R.raw.action_pet_sex_json);
        } else if (action.equals("ACTION_PET_TYPE")) {
            items = loadRawJson(R.raw.action_pet_type_json);
        }

        // Copies the objects into a list so Collections.sort can order them; entries that aren't
        // objects are dropped here.
        List<JSONObject> jsons = new ArrayList<JSONObject>();

        for (int i = 0; i < items.length(); i++) {

            try {
                jsons.add(items.getJSONObject(i));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Collections.sort(jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                String lhsText = "";
                String rhsText = "";
                try {
                    // The sort key is "en" only when the language preference is exactly "en"; any
                    // other value sorts by "zh". String.compareTo orders by UTF-16 code units, not
                    // by locale. If a key is missing, the text not yet read stays empty and sorts
                    // ahead of non-empty text.
                    String key = "zh";
                    if (UserPreferences.getLanguage(context).equals("en")) {
                        key = "en";
                    }

                    lhsText = lhs.getString(key);
                    rhsText = rhs.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return lhsText.compareTo(rhsText);

            }
        });

        // Rebuilds the array in sorted order; this array becomes the adapter's full data set.
        items = new JSONArray();

        for (JSONObject item : jsons) {
            items.put(item);
        }
        Logger.debug(tag, items.toString());
        // Bind the list view to the adapter
        listView = (ListView) findViewById(R.id.base_select_listview);
        adapter = new SelectResultAdapter(this, items);

        // Taken once, since getFilter builds a new Filter on every call.
        filter = adapter.getFilter();

        listView.setAdapter(adapter);
        listView.refreshDrawableState();

        listView.setTextFilterEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                Bundle bundle = new Bundle();
                // The row is looked up through the adapter, so while a filter is active pos refers
                // to the filtered list, not the full one.
                final JSONObject item = adapter.getItemAt(pos);
                try {
                    // The display text is "zh" only when the language is exactly "zh", otherwise
                    // "en". On a JSON error the result is still sent, without the keys not yet
                    // set.
                    if (UserPreferences.getLanguage(context).equals("zh")) {
                        bundle.putString(TAG_TEXT, item.getString("zh"));
                    } else {
                        bundle.putString(TAG_TEXT, item.getString("en"));
                    }

                    bundle.putString(TAG_SEND_INDEX, item.getString("index"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.base_search_menu, menu);

        // Ties the search view to this activity's searchable configuration and recolors its text
        // and icons through the support SearchView's internal ids. Typing is routed to
        // onQueryTextChange.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(
                R.id.base_menu_item_search).getActionView();
        searchView
                .setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        TextView textView = (TextView) searchView
                .findViewById(R.id.search_src_text);
        textView.setTextColor(Color.WHITE);
        textView.setHint("");
        ImageView search = (ImageView) searchView
                .findViewById(R.id.search_button);
        search.setImageResource(R.drawable.ic_search_white);
        ImageView close = (ImageView) searchView
                .findViewById(R.id.search_close_btn);
        close.setImageResource(R.drawable.ic_close_white_24dp);
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Holds two arrays: allData, the full sorted list that filtering always starts from, and
     * displayedData, what the list shows. Both start as the same array.
     */
    private class SelectResultAdapter extends BaseAdapter implements Filterable {
        private final Context context;
        private JSONArray displayedData;
        private JSONArray allData;

        public Object getItem(int position) {
            return getItemAt(position);
        }

        public SelectResultAdapter(Context context, JSONArray data) {
            this.context = context;
            this.displayedData = data;
            allData = data;
        }

        public int getCount() {
            return displayedData.length();
        }

        /**
         * Every row reports id 0; clicks rely on positions.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a fresh row on each call and shows its "zh" or "en" text by the same language
         * rule as the click handler.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.base_select_result_row,
                    parent, false);

            TextView title = (TextView) rowView
                    .findViewById(R.id.base_select_result_title);

            try {

                if (UserPreferences.getLanguage(context).equals("zh")) {
                    title.setText(displayedData.getJSONObject(pos).getString(
                            "zh"));
                } else {
                    title.setText(displayedData.getJSONObject(pos).getString(
                            "en"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowView;
        }

        public Filter getFilter() {

            Filter filter = new Filter() {

                // Runs on the UI thread: replaces the shown array with the filter result and
                // redraws the list.
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    displayedData = (JSONArray) results.values;
                    SelectResultAdapter.this.notifyDataSetChanged();
                }

                // An empty or null constraint restores allData. Otherwise an item matches if its
                // en or zh text contains the query, ignoring case; the query "ca" matches an en
                // text of "Cat". A JSON error stops the scan and keeps the matches found so far.
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    if (constraint == null || constraint.length() == 0) {
                        results.values = allData;
                        results.count = allData.length();
                    } else {

                        JSONArray filterList = new JSONArray();
                        try {
                            for (int i = 0; i < allData.length(); i++) {
                                final String en = allData.getJSONObject(i)
                                        .getString("en");
                                final String zh = allData.getJSONObject(i)
                                        .getString("zh");
                                if (en.toLowerCase()
                                        .contains(constraint.toString().toLowerCase())
                                        || zh
                                        .toLowerCase()
                                        .contains(constraint.toString().toLowerCase())) {
                                    filterList.put(allData.getJSONObject(i));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        results.values = filterList;
                        results.count = filterList.length();
                    }
                    return results;
                }
            };

            return filter;
        }

        /**
         * Returns null if position is out of range or the entry is not an object.
         */
        public JSONObject getItemAt(int position) {
            try {
                return displayedData.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // An empty query passes null, which performFiltering treats as "show everything".
        if (TextUtils.isEmpty(query)) {
            filter.filter(null);
        } else {
            filter.filter(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit to SearchView's default handling; filtering already
        // happens as the user types.
        return false;
    }

    /**
     * Reads the raw resource as UTF-8, joins the lines without separators and parses the text as a
     * JSON array. An I/O error becomes a RuntimeException; malformed JSON is printed and yields
     * null.
     */
    private JSONArray loadRawJson(int resId) {
        try {
            InputStream inputStream = getResources().openRawResource(resId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String jsonString = "";
            String line = "";
            while ((line = reader.readLine()) != null) {
                jsonString += line;
            }
            reader.close();

            // Parse into JSONArray
            return new JSONArray(jsonString);

        } catch (IOException e) {
            System.out.println("Error reading file");

            throw new RuntimeException("Error reading file : " + e.getMessage(),
                    e);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.petmanagement.PetManagementSelectResultActivity");

        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.petmanagement.PetManagementSelectResultActivity");

        super.onStart();
    }
}
