/*
 * Backs a list view of LikeItem rows. Items are appended with addItem and shown after refresh.
 * getView binds each row's two images and two texts from its item. A tap on a row is passed, with
 * its position and holder, to the listener set by setOnItemClickListener.
 */
package com.torrora.android.sdk.gift.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.gift.model.LikeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the like gift list; a tap on a row goes to the ItemClickListener.
 */
public class LikeGiftAdapter extends BaseAdapter {
    public interface ItemClickListener {
        void onItemClick(int position, View v, ViewHolder holder);
    }

    /**
     * Caches a row's four child views in the row's tag, so rebinding a recycled row skips
     * findViewById.
     */
    public static class ViewHolder {
        public ImageView praise;
        public TextView title;
        public TextView subtitle;
        public ImageView unfini;
    }

    public final Context context;
    public final List<LikeItem> items = new ArrayList<>();
    public ItemClickListener listener;

    public LikeGiftAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void addItem(LikeItem item) {
        // Adding does not notify the list, so callers call refresh after a batch of additions.
        items.add(item);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LikeItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means there is no row to reuse, so the layout is inflated and its
        // holder stored as the tag. Otherwise the holder comes from the reused row's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.hw_item_like_gift, parent, false);
            holder = new ViewHolder();
            holder.praise = convertView.findViewById(R.id.iv_praise);
            holder.title = convertView.findViewById(R.id.tv_main);
            holder.subtitle = convertView.findViewById(R.id.tv_sub);
            holder.unfini = convertView.findViewById(R.id.iv_unfini);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LikeItem item = items.get(position);
        holder.praise.setImageResource(item.getPraise());
        holder.title.setText(item.getTitle());
        holder.subtitle.setText(item.getSubtitle());
        holder.unfini.setImageResource(item.getUnfini());
        // The click listener is set again on each bind, so a recycled row reports its current
        // position, not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so taps made before setOnItemClickListener
                // do nothing.
                if (listener != null) {
                    listener.onItemClick(position, v, holder);
                }
            }
        });
        return convertView;
    }
}
