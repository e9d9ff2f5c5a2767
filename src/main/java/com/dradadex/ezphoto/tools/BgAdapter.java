/*
 * Supplies the rows of a list of background choices, each showing a thumbnail and name from a copy
 * of the given SaveActivity.BackgroundData list. Tapping a row stores its index in selPos,
 * refreshes the list so the highlight moves, then hands the index to the activity. Row three opens
 * the gallery and any other row applies that background. Each getView pass reads selPos to decide
 * the row's frame, text colour and mask.
 */
package com.dradadex.ezphoto.tools;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradadex.ezphoto.R;

import java.util.ArrayList;
import java.util.List;

public class BgAdapter extends BaseAdapter {
    /**
     * The constructor fills this with a new list, so adding to or removing from the caller's list
     * later does not change the rows.
     */
    ArrayList<SaveActivity.BackgroundData> listData;
    private SaveActivity activity;
    /**
     * Index of the highlighted row, where -1 means nothing is selected yet.
     */
    int selPos = -1;

    /**
     * notifyDataSetChanged makes every visible row rebind, so the old row loses its highlight and
     * the new one gains it.
     */
    public void setSelectPos(int pos) {
        this.selPos = pos;
        this.notifyDataSetChanged();
    }

    public BgAdapter(SaveActivity context, List<SaveActivity.BackgroundData> arr) {
        this.activity = context;
        this.selPos = -1;
        listData = new ArrayList<>();
        listData.addAll(arr);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder;


        // Inflating and finding child views happens only for a new row, and recycled rows reuse
        // the holder stored in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(activity, R.layout.item_bg_image, null);
            holder.liItem = convertView.findViewById(R.id.liItem);
            holder.img_thumb = convertView.findViewById(R.id.img_thumb);
            holder.txt_name = convertView.findViewById(R.id.tv_name);
            holder.viewMask = convertView.findViewById(R.id.ivMask);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final SaveActivity.BackgroundData item = (SaveActivity.BackgroundData) getItem(position);

        // The listener is set again on each bind because a recycled row may now stand for a
        // different position.
        holder.liItem .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectPos(position);
                // the third entry opens the gallery instead of applying a preset background
                if (position == 2) {
                    activity.gotoGallery();
                } else {
                    activity.setBackground(position);
                }
            }
        });

        // With selPos 3, row 3 gets the selected frame, orange text and no mask, while every other
        // row is white and masked.
        if (selPos == -1) {
            holder.liItem.setBackgroundResource(R.drawable.background_unselect);
            holder.viewMask.setVisibility(View.VISIBLE);
        } else {
            if (selPos == position) {
                holder.liItem.setBackgroundResource(R.drawable.background_select);
                holder.txt_name.setTextColor(0xFFDE5025);
                holder.viewMask.setVisibility(View.GONE);
            } else {
                holder.liItem.setBackgroundResource(R.drawable.background_unselect);
                holder.txt_name.setTextColor(Color.WHITE);
                holder.viewMask.setVisibility(View.VISIBLE);
            }
        }
        holder.txt_name.setText(item.getName());
        holder.img_thumb.setImageResource(item.getListImg());
        return convertView;
    }

    class ViewHolder {
        ImageView img_thumb;
        RelativeLayout liItem;
        TextView txt_name;
        ImageView viewMask;
    }
}
