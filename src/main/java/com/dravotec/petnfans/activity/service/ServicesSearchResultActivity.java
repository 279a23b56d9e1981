/*
 * Picker list shown for one of four actions named by the Intent: area, region, service type or
 * rank. onCreate loads the matching raw JSON array, trims and filters it for regions, appends an
 * "all" entry with empty indices, and binds it to a ResultListAdapter. The SearchView in the
 * action bar sends each text change to the adapter's Filter, which narrows the shown items by
 * English or Chinese name. Tapping a row returns the localized name and index, plus extra data for
 * services and regions, through setResult(RESULT_OK), then closes the screen.
 */
package com.dravotec.petnfans.activity.service;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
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
import com.dravotec.petnfans.activity.petmanagement.PetManagementSelectResultActivity;
import com.dravotec.petnfans.util.PetUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesSearchResultActivity extends BaseActivity implements SearchView.OnQueryTextListener{
    private String action;
    private ListView listView;
    private ResultListAdapter adapter;

    private JSONArray items;
    /**
     * Taken once from the adapter in onCreate; onQueryTextChange relies on onCreate having run
     * first.
     */
    Filter filter;

    public ServicesSearchResultActivity() {
        super(R.string.app_name);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.rootView));
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.service.ServicesSearchResultActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.service.ServicesSearchResultActivity");
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.service.ServicesSearchResultActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_search_result);
        // The action decides which raw list is loaded and which index key a row returns.
        action = this.getIntent().getAction();
        if (action == null) {
            finish();
        }
        if (action.equals("SEARCH_ACTION_AREA")) {
            items = PetUtils.readRawJsonArray(context, R.raw.action_area_json);
            setTitle(R.string.services_search_arge);
        } else if (this.action.equals("SEARCH_ACTION_REGION")) {
            JSONArray allRegions = PetUtils.readRawJsonArray(context, R.raw.action_region_json);
            // regions start at index 18 of the raw list
            JSONArray regions = new JSONArray();
            // Keeps entries from position 18 onward. A raw list of 25 entries yields 7 regions,
            // positions 18 to 24, and a list of 18 or fewer yields none.
            for(int i = 18; i < allRegions.length(); i++ ){
                try {
                    regions.put(allRegions.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            items = regions;
            setTitle(R.string.services_search_region);

            String areaIndex = this.getIntent().getStringExtra("areaIndex");
            // Keeps only regions whose area_index equals the area the caller passed. An entry
            // without area_index throws, is logged and is left out while the loop continues.
            if(areaIndex != null && !areaIndex.equals("")) {
                JSONArray jsonArray = new JSONArray();
                for(int i=0; i<items.length(); i++) {
                    try {
                        JSONObject region = items.getJSONObject(i);
                        if(region.getString("area_index").equals(areaIndex)) {
                            jsonArray.put(region);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                items = jsonArray;
            }
        } else if (action.equals("SEARCH_ACTION_SERVICES")) {
            items = PetUtils.readRawJsonArray(context, R.raw.action_services_json);
            setTitle(R.string.services_search_type);
        } else if (action.equals("SEARCH_ACTION_RANK")) {
            items = PetUtils.readRawJsonArray(context, R.raw.action_rank_index_json);
            setTitle(R.string.services_search_rank);
        } else {
            finish();
        }
        // The all entry goes last, with empty index and area_index, so choosing it returns "" and
        // the caller treats that filter as unset. Its values are single-quoted text, so a label
        // containing a single quote makes parsing fail and the list is shown without it.
        try {
            // add all
            items.put(new JSONObject("{'index':'','zh':'"+getResources().getString(R.string.services_all)+"','en':'"+getResources().getString(R.string.services_all)+"','area_index':''}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listView = ((ListView) findViewById(R.id.listView1));
        // The adapter gets the same JSONArray as items, so the appended all entry is also part of
        // the unfiltered list that the filter restores.
        adapter = new ResultListAdapter(items,
                ServicesSearchResultActivity.this.context, action);
        listView.setAdapter(adapter);
        filter = adapter.getFilter() ;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The bundle is filled field by field. A JSONException part-way is logged, and the
                // partly filled bundle is still returned with RESULT_OK.
                Bundle bundle = new Bundle();
                try {
                    // The position refers to the adapter's current, possibly filtered list, which
                    // is why the row is read through the adapter.
                    JSONObject item = adapter.getJsonItem(position);
                    // The language setting picks which name is returned; any value other than "zh"
                    // returns the English name.
                    if(UserPreferences.getLanguage(context).equals("zh")){
                        bundle.putString(PetManagementSelectResultActivity.TAG_TEXT, item.getString("zh"));
                    }else {
                        bundle.putString(PetManagementSelectResultActivity.TAG_TEXT, item.getString("en"));
                    }
                    // Area rows return area_index as their index, so that value can later match
                    // the area_index of region entries.
                    if(action.equals("SEARCH_ACTION_AREA")) {
                        bundle.putString(PetManagementSelectResultActivity.TAG_SEND_INDEX, item.getString("area_index"));
                    }else {
                        bundle.putString(PetManagementSelectResultActivity.TAG_SEND_INDEX, item.getString("index"));
                    }
                    // Only service rows send an image name. A missing or JSON-null image sends no
                    // TAGIMAGE.
                    if(action.equals("SEARCH_ACTION_SERVICES")){
                        if(!item.isNull("image")) {
                            bundle.putString("TAGIMAGE", item.getString("image"));
                        }
                    }
                    if(action.equals("SEARCH_ACTION_REGION")) {
                        // also return the area that the chosen region belongs to
                        String index =  item.getString("area_index");
                        // Looks up the region's area in the area list. If several areas share the
                        // index the last match wins, and with none areaName stays null.
                        String areaName = null;
                        JSONArray areas = PetUtils.readRawJsonArray(context, R.raw.action_area_json);
                        for(int i = 0; i < areas.length(); i++ ){
                            JSONObject area = areas.getJSONObject(i);
                            if(area.getString("area_index").equals(index)) {
                                if(UserPreferences.getLanguage(context).equals("zh")){
                                    areaName =  area.getString("zh");
                                }else {
                                    areaName =  area.getString("en");
                                }
                            }
                        }
                        // Area extras are sent only when a match is found and the index is
                        // non-empty. The all entry, whose area_index is "", sends none.
                        if(areaName != null && !index.equals("")) {
                            bundle.putString("area_index", index);
                            bundle.putString("area_name", areaName);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent();
                intent.putExtras(bundle);
                ServicesSearchResultActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.base_menu_item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Connects the SearchView to this activity's searchable configuration, then restyles its
        // text and icons in white for the toolbar.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getApplicationContext(), ServicesSearchResultActivity.class)));
        TextView text = (TextView) searchView.findViewById(R.id.search_src_text);
        text.setTextColor(Color.WHITE);
        text.setHint("");

        ImageView magImage = (ImageView) searchView.findViewById(R.id.search_button);
        magImage.setImageResource(R.drawable.ic_search_white);

        ImageView closeImage = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeImage.setImageResource(R.drawable.ic_close_white_24dp);
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves a submit to the SearchView's default handling; filtering already
        // happens as the user types.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query filters with null, which the filter treats as a request for every
        // original item.
        if (TextUtils.isEmpty(newText)) {
            filter.filter(null);
        }
        else {
            filter.filter(newText);
        }
        return true;
    }

    private static class ViewHolder {

        TextView label;

        ImageView icon;

    }

    /**
     * items is the list currently shown and originalItems is the full list. Both start as the same
     * array, and publishResults replaces only items, so clearing the query restores the full list.
     */
    private class ResultListAdapter extends BaseAdapter implements Filterable {

        private Context context;

        private String action;

        private JSONArray items;

        private JSONArray originalItems ;

        public ResultListAdapter(JSONArray tempList, Context context,
                                 String action) {
            this.items = tempList;

            this.context = context;

            this.action = action;
            originalItems = tempList;
        }

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public Object getItem(int position) {
            return getJsonItem(position);
        }

        /**
         * Returns null when the position is outside the current items.
         */
        public JSONObject getJsonItem(int position) {
            JSONObject item = null;
            try {
                item = items.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled: a new row is inflated only when none is passed in, and its
            // view lookups are kept in a ViewHolder tag.
            if (convertView == null) {
                // The cast requires the adapter's context to be an Activity, as the one passed
                // from onCreate is.
                convertView = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.listview_services_search_result_row,
                                parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.imageView1);
                holder.label = (TextView) convertView
                        .findViewById(R.id.textView1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject item = items.getJSONObject(position);
                if(UserPreferences.getLanguage(context).equals("zh")) {
                    holder.label.setText(item.getString("zh"));
                } else {
                    holder.label.setText(item.getString("en"));
                }
                // Icons appear only in the services list and only for items with an image name.
                // Other rows are set to GONE explicitly, which also resets recycled rows.
                if (action.equals("SEARCH_ACTION_SERVICES")) {
                    if(item.isNull("image")) {
                        holder.icon.setVisibility(View.GONE);
                    } else {
                        holder.icon.setVisibility(View.VISIBLE);
                        int drawableId = context.getResources().getIdentifier(item.getString("image"), "drawable", context.getPackageName());
                        holder.icon.setImageResource(drawableId);
                    }
                } else {
                    holder.icon.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Each call builds a new Filter; the activity keeps the one it got in onCreate.
            Filter filter = new Filter() {

                // matches the query case-insensitively against both the English and Chinese names
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();

                    // A null or empty constraint returns the full original list.
                    if (constraint != null && constraint.length() != 0) {

                        JSONArray matches = new JSONArray();
                        try {
                            for (int i = 0; i < originalItems.length(); i++) {
                                String service_en =  originalItems.getJSONObject(i).getString("en");
                                String service_zh =  originalItems.getJSONObject(i).getString("zh");

                                // The query is matched case-insensitively as a substring, so "CAT"
                                // matches an item whose English name is "Pet Cat Hotel". Both
                                // names are read with getString, so an item missing either name
                                // throws, the loop stops, and the matches found so far are kept.
                                if (service_en.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                        service_zh.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                    matches.put(originalItems.getJSONObject(i));
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        results.values = matches;
                        results.count = matches.length();

                    }else {

                        results.values = originalItems;
                        results.count = originalItems.length();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // performFiltering runs off the main thread and publishResults runs on it, so
                    // items is swapped only here, just before the list redraws.
                    items = (JSONArray) results.values;
                    notifyDataSetChanged();
                }
            };
            return filter;
        }


    }

}
