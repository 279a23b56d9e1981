package com.dravotec.petnfans.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.petmanagement.PetManagementActivity;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.widgets.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PetListAdapter extends BaseAdapter {
    private final PetManagementActivity activity;
    private final JSONArray pets;
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.image_loading_bg)
            .showImageForEmptyUri(R.drawable.photo_pet)
            .showImageOnFail(R.drawable.photo_pet).cacheInMemory(true)
            .cacheOnDisk(true).considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    public PetListAdapter(PetManagementActivity activity, JSONArray pets) {
        this.activity = activity;
        this.pets = pets;
    }

    @Override
    public int getCount() {
        return pets.length();
    }

    @Override
    public Object getItem(int position) {
        return pets.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.pet_list_adapter_row, parent, false);
            holder = new ViewHolder();
            holder.image = (CircularImageView) view.findViewById(R.id.pet_list_adapter_image);
            holder.name = (TextView) view.findViewById(R.id.pet_list_adapter_name);
            holder.edit = view.findViewById(R.id.pet_list_adapter_edit);
            holder.delete = view.findViewById(R.id.pet_list_adapter_delete);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        try {
            JSONObject pet = pets.getJSONObject(position);
            holder.name.setText(StringUtils.decode(pet.getString("name")));
            ImageLoader.getInstance().displayImage(pet.optString("image"), holder.image, displayOptions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.editPet(position);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.confirmDelete(position);
            }
        });
        return view;
    }

    private static class ViewHolder {
        CircularImageView image;
        TextView name;
        View edit;
        View delete;
    }
}
