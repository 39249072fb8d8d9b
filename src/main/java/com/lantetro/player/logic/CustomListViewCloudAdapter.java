/*
 * Binds RowItemCloud entries to rows inflated from the row_cloud layout, with the same theming and
 * selection handling as the other list adapters. A map keyed by position records the selected
 * rows. The set, remove and clear methods update it and call notifyDataSetChanged so the list
 * redraws, and getView shades the rows found in it. Theme and text size are read from default
 * shared preferences on each getView call, so a change applies on the next redraw.
 */
package com.lantetro.player.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetro.player.R;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CustomListViewCloudAdapter extends ArrayAdapter<RowItemCloud> {

	Context context;
	Context c;
	String theme;

	private SharedPreferences getPreferences;

	/**
	 * Holding a key means selected; a stored value is always true, because unselecting removes the
	 * key.
	 */
	private HashMap<Integer, Boolean> musicSelection = new HashMap<Integer, Boolean>();

	public CustomListViewCloudAdapter(Context context, int resourceId,
			List<RowItemCloud> items) {
		super(context, resourceId, items);
		this.context = context;
		this.c = context;

		getPreferences = PreferenceManager.getDefaultSharedPreferences(context);

	}

	/**
	 * A true value marks the row as selected; false unselects it.
	 */
	public void setNewMusicSelection(int position, boolean value) {
		if (value) {
			musicSelection.put(position, value);
		} else {
			musicSelection.remove(position);
		}
		notifyDataSetChanged();
	}

	public boolean isMusicPositionChecked(int position) {
		Boolean result = musicSelection.get(position);
		// Absent positions return false instead of unboxing a null.
		return result == null ? false : result;
	}

	public Set<Integer> getMusicCurrentCheckedPosition() {
		// The returned key set is a live view of this map, but clearMusicSelection replaces the
		// map, so a set taken before clearing keeps the old positions.
		return musicSelection.keySet();
	}

	public void removeMusicSelection(int position) {
		musicSelection.remove(position);
		notifyDataSetChanged();
	}

	public void clearMusicSelection() {
		// A new map is assigned rather than cleared in place, so sets returned earlier are not
		// emptied.
		musicSelection = new HashMap<Integer, Boolean>();
		notifyDataSetChanged();
	}

	static class ViewHolder {
		ImageView imageView;
		TextView txtTitle;
		TextView txtDesc;
		TextView txtDetail;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		RowItemCloud rowItem = getItem(position);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The holder caches the child views on first inflation so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_cloud, null);
			holder = new ViewHolder();

			holder.txtDetail = (TextView) convertView
					.findViewById(R.id.detailRightCloud);

			holder.txtDesc = (TextView) convertView
					.findViewById(R.id.detailCloud);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.rowtextCloud);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.iconCloud);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String theme = getPreferences.getString("theme", "1");

		// Every theme other than "1" gets the card background and black text; "1", the default,
		// gets a transparent background.
		if (!theme.contentEquals("1")) {
			convertView.setBackgroundResource(R.layout.bg_card);
			holder.txtTitle.setTextColor(Color.parseColor("#000000"));
			holder.txtDesc.setTextColor(Color.parseColor("#000000"));
			holder.txtDetail.setTextColor(Color.parseColor("#000000"));
		} else {
			// A reset is needed because the recycled view may have been shaded for a selected row
			// elsewhere in the list.
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		// The selection shading is applied after the theme background so it wins.
		if (musicSelection.get(position) != null) {
			if (!theme.contentEquals("1")) {
				convertView.setBackgroundResource(R.layout.bg_card_dark);
			} else {
				convertView.setBackgroundColor(Color.parseColor("#707070"));
			}
		}

		holder.txtDetail.setText(rowItem.getDetail());
		holder.txtDesc.setText(rowItem.getDesc());
		holder.txtTitle.setText(rowItem.getTitle());
		holder.imageView.setImageDrawable(rowItem.getImageId());

		// Text sizes in sp for sizeList "1", "2" (default) and "3" are 14/10, 16/12 and 17/13 for
		// title/details; other values keep whatever size the view already had.
		String defaultAlbum = getPreferences.getString("sizeList", "2");

		if (defaultAlbum.contentEquals("2")) {
			holder.txtTitle.setTextSize(16);
			holder.txtDesc.setTextSize(12);
			holder.txtDetail.setTextSize(12);
		} else if (defaultAlbum.contentEquals("3")) {
			holder.txtTitle.setTextSize(17);
			holder.txtDesc.setTextSize(13);
			holder.txtDetail.setTextSize(13);
		} else if (defaultAlbum.contentEquals("1")) {
			holder.txtTitle.setTextSize(14);
			holder.txtDesc.setTextSize(10);
			holder.txtDetail.setTextSize(10);
		}

		return convertView;
	}
}
