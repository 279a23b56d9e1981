/*
 * Backs a list that mixes pet rows and section header rows, all read from one JSON array of
 * objects. An entry whose isSection value is missing or JSON null is a pet row (view type 0), and
 * any other entry is a header (type 1). getView asks getItemViewType for the type, inflates the
 * matching layout only when no recycled view is given, and keeps that layout's child views in a
 * ViewHolder stored as the view's tag. It then binds the entry's fields on every call, loading pet
 * photos through the shared image loader with the options built in the constructor.
 */
package com.dravotec.petnfans.activity.vote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.widgets.CircularImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VotePetAdapter extends BaseAdapter {

    private Context context;
    private JSONArray pets;
    private DisplayImageOptions displayOptions;
    /**
     * Shared singleton; it must be initialised before getView displays any image, and the
     * application class does that in onCreate.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Caches one row's child views: pet rows fill nameText, statusText, photo and actionButton,
     * while header rows fill only nameText and sectionLayout.
     */
    static class ViewHolder {
        TextView nameText;
        TextView statusText;
        CircularImageView photo;
        ImageButton actionButton;

        /** section **/
        LinearLayout sectionLayout;
    }

    @Override
    public Object getItem(int position) {
        return getPet(position);
    }

    /**
     * Keeps the array reference itself, not a copy, and builds the display options once: a loading
     * placeholder, photo_pet when the URL is empty or loading fails, memory and disk caching, EXIF
     * orientation applied, and RGB_565 decoding, which uses 2 bytes per pixel instead of 4.
     */
    public VotePetAdapter(Context mContext, JSONArray petArray) {
        context = mContext;
        pets = petArray;

        // init image loader
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading_bg)
                .showImageForEmptyUri(R.drawable.photo_pet)
                .showImageOnFail(R.drawable.photo_pet)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
    @Override
    public int getCount() {
        // Header rows count as well as pet rows, since both live in the same array.
        return pets.length();
    }


    /**
     * Returns null instead of throwing when the index is out of range or the entry is not a JSON
     * object.
     */
    public JSONObject getPet(int position) {

        try {
            return pets.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }


    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {

        try {
            // Pet rows (no isSection value) can be clicked and headers cannot; if the entry cannot
            // be read, the row counts as enabled.
            if (pets.getJSONObject(position).isNull("isSection") == true) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }

        return false;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // Uses the same test as isEnabled, giving 0 for a pet row and 1 for a header; an
            // unreadable entry falls back to 0 and is drawn as a pet row.
            if (pets.getJSONObject(position).isNull("isSection") == true) {
                return 0;
            } else {
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so the list only hands back a
        // recycled view built for the same type.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();

            if (type == 0) {
                // The cast means the adapter must be constructed with an Activity context, or this
                // line throws ClassCastException.
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.listview_vote_my_pet_row, parent, false);

                holder.nameText = (TextView)convertView.findViewById(R.id.textView2);
                holder.photo = (CircularImageView)convertView.findViewById(R.id.circularImageView);
                holder.actionButton = (ImageButton)convertView.findViewById(R.id.imageButton1);
                holder.statusText = (TextView)convertView.findViewById(R.id.textView3);

            } else if (type == 1) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.listivew_friend_section, parent, false);

                holder.nameText = (TextView)convertView.findViewById(R.id.textView1);
                holder.sectionLayout = (LinearLayout)convertView.findViewById(R.id.linearLayout);
            }

            // Storing the holder lets a recycled view skip the findViewById lookups.
            convertView.setTag(holder);

        } else {
            // view re-cycled
            holder = (ViewHolder)convertView.getTag();
        }

            try {

                JSONObject info = pets.getJSONObject(position);

                if (type == 0){

                    //pet row
                    holder.nameText.setText(StringUtils.decode(info.getString("name")));
                    imageLoader.displayImage(info.getString("image"), holder.photo, displayOptions);
                    // Clears any grey background that a recycled row kept from a disqualified pet,
                    // because statuses 0 and 1 never set a background.
                    convertView.setBackground(null);
                    // Status 0 shows the next button and 1 the delete button; 2, 3 and 4 all grey
                    // the row, show the disqualified text and hide the button.
                    if (info.getString("campaign_status").equals("0")) {
                        holder.actionButton.setImageResource(R.drawable.button_next);
                        holder.statusText.setVisibility(View.GONE);
                        holder.actionButton.setVisibility(View.VISIBLE);



                    } else if (info.getString("campaign_status").equals("1")) {
                        holder.actionButton.setImageResource(R.drawable.button_delete);
                        holder.statusText.setVisibility(View.GONE);
                        holder.actionButton.setVisibility(View.VISIBLE);

                    } else if (info.getString("campaign_status").equals("2")) {
                        convertView.setBackgroundColor(Color.parseColor("#D4D4D4"));
                        holder.statusText.setText(R.string.vote_edit_pet_disqualified);
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.actionButton.setVisibility(View.GONE);

                    } else if (info.getString("campaign_status").equals("3")) {
                        convertView.setBackgroundColor(Color.parseColor("#D4D4D4"));
                        holder.statusText.setText(R.string.vote_edit_pet_disqualified);
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.actionButton.setVisibility(View.GONE);
                    } else if (info.getString("campaign_status").equals("4")) {
                        convertView.setBackgroundColor(Color.parseColor("#D4D4D4"));
                        holder.statusText.setText(R.string.vote_edit_pet_disqualified);
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.actionButton.setVisibility(View.GONE);
                    }

                } else if (type == 1) {

                    //section row
                    holder.nameText.setText(info.getString("title"));

                    // TextColor and BGColor hold hex digits without the leading hash, so FF0000
                    // becomes #FF0000 before Color.parseColor reads it.
                    holder.nameText.setTextColor(Color.parseColor("#" + info.getString("TextColor")));

                    holder.sectionLayout.setBackgroundColor(Color.parseColor("#" + info.getString("BGColor")));

                }

            } catch (JSONException e) {
                // A missing key stops binding at that point, and the view is still returned with
                // whatever was set before it.
                e.printStackTrace();
            }

        return convertView;
    }







}
