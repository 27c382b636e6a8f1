/*
 * Supplies a ListView with menu titles held in a String array, reusing row views through a
 * ViewHolder stored in each row's tag. Each bind resets the title size, text, icon visibility and
 * layout params, because a recycled row may come from any position. The first two rows show fixed
 * icons; later rows hide the icon and stretch the title to fill the row.
 */
package com.quatalor.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.core.R;

/**
 * This class definition is custom adapter class for Menu list view.
 * With generic function methods.
 */
public class FMenuListviewAdapter extends BaseAdapter {
    private Context mContext = null;
    private String[] menuItems = null;
    private LayoutInflater inflater = null;

    public FMenuListviewAdapter(Context context, String[] elementList) {
        mContext = context;
        if(null != elementList)
            menuItems = elementList;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return menuItems.length;
    }

    @Override
    public Object getItem(final int position) {
        return menuItems[position];
    }

    @Override
    public long getItemId(final int position) {
        // The id is the hash of the title, so two identical titles share an id.
        return menuItems[position].hashCode();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            row = inflater.inflate(R.layout.f_row_menu, parent, false);
            holder = new ViewHolder();

            holder.txtTitle = (TextView) row
                    .findViewById(R.id.txtField);
            holder.imgIcon = (ImageView) row
                    .findViewById(R.id.f_img_icon);
            // Captured once from the inflated layout so each bind can restore the original title
            // params.
            holder.titleParams = holder.txtTitle.getLayoutParams();

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final String menuName = menuItems[position];
        holder.txtTitle.setTextSize(14);
        holder.txtTitle.setText(menuName);
        holder.imgIcon.setVisibility(View.GONE);
        // A recycled row may carry the full-size params of a later row
        holder.txtTitle.setLayoutParams(holder.titleParams);
        // Icons depend only on position: position 0 shows the profile icon and position 1 shows
        // the history icon.
        if (position == 0) {
            holder.imgIcon.setImageResource(R.drawable.f_menu_profileicon);
            holder.imgIcon.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            holder.imgIcon.setImageResource(R.drawable.f_menu_historyclock);
            holder.imgIcon.setVisibility(View.VISIBLE);
        } else {
            // From position 2 onward the title fills the row in both directions with zero margins,
            // since no icon is shown.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            holder.txtTitle.setLayoutParams(params);
        }
        return row;
    }

    class ViewHolder {
        TextView txtTitle;
        ImageView imgIcon;
        ViewGroup.LayoutParams titleParams;
    }

    /**
     * Set the elements for the list adapter.
     *
     * @param elementList elements for which should show the list
     */
    public void setElementData(String[] elementList) {
        // A null array is ignored. No notifyDataSetChanged is called here, so the caller must
        // refresh the list.
        if (null != elementList)
            menuItems = elementList;
    }


}
