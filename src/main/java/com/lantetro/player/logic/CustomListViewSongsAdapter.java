/*
 * Binds RowItemSongs entries to rows from the row_songs layout and tracks which positions the user
 * has selected. The selection map is changed only through the set, remove and clear methods, and
 * each of them calls notifyDataSetChanged so getView repaints the rows. getView reads theme and
 * text-size preferences afresh on every call and shades the rows whose positions are in the map.
 * Because the map is keyed by position, the shading follows positions, not particular items.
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

public class CustomListViewSongsAdapter extends ArrayAdapter<RowItemSongs> {

	Context context;
	Context c;
	String theme;

	private SharedPreferences getPreferences;

	/**
	 * A key present means selected; false is never stored, since unselecting removes the key.
	 */
	private HashMap<Integer, Boolean> musicSelection = new HashMap<Integer, Boolean>();

	public CustomListViewSongsAdapter(Context context, int resourceId,
			List<RowItemSongs> items) {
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
		// Unselected positions have no entry, so null is mapped to false here.
		return result == null ? false : result;
	}

	public Set<Integer> getMusicCurrentCheckedPosition() {
		// The set is a live view of the map current at the time of the call; clearMusicSelection
		// replaces the map, leaving older sets holding stale positions.
		return musicSelection.keySet();
	}

	public void removeMusicSelection(int position) {
		musicSelection.remove(position);
		notifyDataSetChanged();
	}

	public void clearMusicSelection() {
		// Replacing the map instead of clearing it means sets returned earlier are left untouched.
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
		RowItemSongs rowItem = getItem(position);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only new rows are inflated and have their views looked up; recycled rows reuse the
		// cached holder from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_songs, null);
			holder = new ViewHolder();

			holder.txtDetail = (TextView) convertView
					.findViewById(R.id.detailRightSongs);

			holder.txtDesc = (TextView) convertView
					.findViewById(R.id.detailSongs);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.rowtextSongs);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.iconSongs);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String theme = getPreferences.getString("theme", "1");

		// Theme "1" (the default) gives a transparent row; any other value gives the card
		// background with black text.
		if (!theme.contentEquals("1")) {
			convertView.setBackgroundResource(R.layout.bg_card);
			holder.txtTitle.setTextColor(Color.parseColor("#000000"));
			holder.txtDesc.setTextColor(Color.parseColor("#000000"));
			holder.txtDetail.setTextColor(Color.parseColor("#000000"));
		} else {
			// The background has to be reset because a recycled view might still show another
			// row's selection shading.
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		// The shading runs last so it replaces the theme background on selected rows.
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

		// sizeList "1", "2" (default) and "3" map to title/detail sizes of 14/10, 16/12 and 17/13
		// sp; any other value leaves the current sizes.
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
