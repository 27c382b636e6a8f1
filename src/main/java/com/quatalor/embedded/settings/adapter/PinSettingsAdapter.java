/*
 * Shows settings rows in a RecyclerView, each built from a SettingsListItem with a title,
 * description, numeric id and checked state. onCreateViewHolder inflates a row and sends taps on
 * the whole row to the listener given to the constructor. onBindViewHolder fills in the text,
 * hides empty fields and shows a switch only on the row whose id is 3. Switch changes go to a
 * separate OnCheckChangedListener, which can be attached later. Each row view is tagged with its
 * position so a click handler can find its item through getItem.
 */
package com.quatalor.embedded.settings.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quatalor.core.R;

import java.util.ArrayList;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

/**
 * The adapter to render settings menu items in a RecyclerView
 */
public class PinSettingsAdapter extends RecyclerView.Adapter<PinSettingsAdapter.ViewHolder> {

	public static class SettingsListItem {
		String title, desc;
		int id;
		boolean isChecked = false;

		public SettingsListItem(int itemId, String title, String desc, boolean isChecked) {
			super();
			this.title = title;
			this.desc = desc;
			this.id = itemId;
			this.isChecked = isChecked;
		}

		public int getId() {
			return id;
		}

		public boolean isChecked() {
			return isChecked;
		}

	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView mTextTitle;
		public TextView mTextDesc;
        public SwitchCompat switchCompat;
		public View mView;

		/**
		 * Looks up the row's child views once per inflated row; listener must be non-null, or a
		 * row tap throws a NullPointerException.
		 */
		public ViewHolder(View itemView, final SettingsListItemClicked listener) {
			super(itemView);

			mTextTitle = (TextView) itemView.findViewById(R.id.fe_txt_title);
			mTextDesc = (TextView) itemView.findViewById(R.id.fe_txt_desc);
            switchCompat = (SwitchCompat) itemView.findViewById(R.id.switchPin);
			mView = itemView;

			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onMenuItemClicked(v);
				}
			});

		}
	}

	public interface SettingsListItemClicked {
		public void onMenuItemClicked(View v);
	}

	public interface OnCheckChangedListener {
		public void onChecked(CompoundButton buttonView, boolean isChecked);
	}

	ArrayList<SettingsListItem> menuItems = new ArrayList<>();
	SettingsListItemClicked mMenuListClickedlistener;
	OnCheckChangedListener onCheckChangedListener;
    AuthenticationStore store;

	/**
	 * The caller's list is kept, not copied, and is a raw ArrayList, so any element that is not a
	 * SettingsListItem fails with a ClassCastException in onBindViewHolder.
	 */
	public PinSettingsAdapter(Context context, ArrayList menuItems, SettingsListItemClicked listener) {
		this.menuItems = menuItems;
		this.mMenuListClickedlistener = listener;
        store = AuthenticationStore_.getInstance_(context);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View menuItemRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.fe_menu_item_row, parent, false);
		return new ViewHolder(menuItemRow, mMenuListClickedlistener);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		SettingsListItem item = menuItems.get(position);
		// A null, empty or whitespace-only title such as "  " is hidden with GONE, so it takes no
		// space in the row.
		if (item.title != null && item.title.trim().length() > 0) {
			holder.mTextTitle.setText(item.title);
			holder.mTextTitle.setVisibility(View.VISIBLE);
		} else {
			holder.mTextTitle.setVisibility(View.GONE);
		}

		if (item.desc != null && item.desc.trim().length() > 0) {
			holder.mTextDesc.setText(item.desc);
			holder.mTextDesc.setVisibility(View.VISIBLE);
		} else {
			holder.mTextDesc.setVisibility(View.GONE);
		}

		// Only the "enable PIN" item shows a switch
		if (item.id == 3) {
            // The listener is set after the state, so showing the state does not count as a tap.
            holder.switchCompat.setOnCheckedChangeListener(null);
            holder.switchCompat.setChecked(item.isChecked);
            holder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The field is read at tap time, so a listener set after binding still gets
                    // changes, and with none set the change is dropped.
                    if (onCheckChangedListener != null) {
                        onCheckChangedListener.onChecked(buttonView, isChecked);
                    }
                }
            });
            holder.switchCompat.setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so every bind sets the switch visibility; without this branch a
            // reused row could keep the switch from the id-3 row.
            holder.switchCompat.setVisibility(View.GONE);
        }
        // The click listener receives only the View, so this tag is how a handler recovers the
        // bound position; it is reset on each bind because recycled views move.
        holder.mView.setTag(position);
	}

    public void setOnCheckedChangedListener(OnCheckChangedListener listener) {
        this.onCheckChangedListener = listener;
    }

	@Override
	public int getItemCount() {
		return menuItems.size();
	}

	public SettingsListItem getItem(int position) {
		return menuItems.get(position);
	}
}
