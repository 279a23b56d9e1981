package com.dravotec.petnfans.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravotec.petnfans.R;
import com.dravotec.petnfans.widgets.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopListAdapter extends BaseAdapter {
    private final Context context;
    private final JSONArray shops;

    public ShopListAdapter(Context context, JSONArray shops) {
        this.context = context;
        this.shops = shops;
    }

    @Override
    public int getCount() {
        return shops.length();
    }

    @Override
    public Object getItem(int position) {
        return shops.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.listview_services_search_shop_list_row, parent, false);
            holder = new ViewHolder();
            holder.photo = (CircularImageView) view.findViewById(R.id.post_info_imageview_pet_icon);
            holder.nameText = (TextView) view.findViewById(R.id.textView1);
            holder.addressText = (TextView) view.findViewById(R.id.textView3);
            holder.telText = (TextView) view.findViewById(R.id.textView4);
            view.findViewById(R.id.textView2).setVisibility(View.GONE);
            view.findViewById(R.id.textView5).setVisibility(View.GONE);
            view.findViewById(R.id.ratingbar1).setVisibility(View.GONE);
            view.findViewById(R.id.linearlayout1).setVisibility(View.GONE);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        try {
            JSONObject shop = shops.getJSONObject(position);
            holder.nameText.setText(shop.getString("sh_name"));
            holder.addressText.setText(shop.getString("sh_address"));
            holder.telText.setText(shop.getString("sh_tel1"));
            ImageLoader.getInstance().displayImage(shop.getString("sh_image"), holder.photo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    private static class ViewHolder {
        CircularImageView photo;
        TextView nameText;
        TextView addressText;
        TextView telText;
    }
}
