/*
 * Supplies rows for the channel list from three parallel arrays of names, URLs and image URLs.
 * Each row shows a name, its URL, its own position as text, and an image loaded by Picasso, or the
 * launcher icon when the image entry is empty. The activity reads the position text back on a
 * click to choose the channel.
 */
package com.garsavan.tvitalia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class listAdapter extends BaseAdapter {

    private Context context;
    private String[] names, urls, images;

    listAdapter(Context context, String[] names, String[] urls, String[] images) {
        this.context = context;
        this.names = names;
        this.urls = urls;
        this.images = images;
    }

    @Override
    public int getCount() {
        // The row count follows urls, so names and images must be at least as long.
        return urls.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object or id. Clicks read the position from the row's text instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holds a row's child views. It is stored as the row's tag so that recycled rows skip the
     * lookups.
     */
    class OneItem {
        TextView itemName, itemUrl, itemPosition;
        ImageView itemImage;
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OneItem item;
        View itemView;

        // A null convertView means there is no row to recycle, so one is inflated and its views
        // are looked up once.
        if (convertView == null) {
            item = new OneItem();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.item, null);

            item.itemName = itemView.findViewById(R.id.itemName);
            item.itemUrl = itemView.findViewById(R.id.itemUrl);
            item.itemPosition = itemView.findViewById(R.id.itemPosition);
            item.itemImage = itemView.findViewById(R.id.itemImage);

            itemView.setTag(item);
        } else {
            item = (OneItem) convertView.getTag();
            itemView = convertView;
        }

        try {
            item.itemName.setText(this.names[position]);
            item.itemUrl.setText(this.urls[position]);
            // The position is written as text, and the activity's click handler parses it back
            // into the channel index.
            item.itemPosition.setText(position + "");
        } catch (Exception ex){
            // A failure in any setText is only logged with the names length and the position. The
            // row is still returned.
            Log.e("ERRORTUT", "length="+this.names.length + "\nposition=" + position);
        }
        // An empty image entry shows the launcher icon instead of loading through Picasso.
        if(!images[position].equals(""))
            Picasso.get().load(images[position]).into(item.itemImage);
        else
            item.itemImage.setImageResource(R.mipmap.ic_launcher);
        return itemView;
    }
}
