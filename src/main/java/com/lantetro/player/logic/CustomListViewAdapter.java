/*
 * Binds RowItem entries to list rows, styling each row from shared preferences and shading the
 * positions the user has selected. Selection lives in a map keyed by row position. The set, remove
 * and clear methods change that map and call notifyDataSetChanged so the list redraws, and getView
 * reads the same map. The theme and text-size preferences are read again on every getView call, so
 * a change shows on the next redraw.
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

public class CustomListViewAdapter extends ArrayAdapter<RowItem> {

	Context context;
	Context c;
	String theme;

	private SharedPreferences getPreferences;

	/**
	 * A position counts as selected only while it is a key here; the values are always true,
	 * because passing false removes the key instead.
	 */
	private HashMap<Integer, Boolean> musicSelection = new HashMap<Integer, Boolean>();

	public CustomListViewAdapter(Context context, int resourceId,
			List<RowItem> items) {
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
		// A position missing from the map reads as unselected rather than null.
		return result == null ? false : result;
	}

	public Set<Integer> getMusicCurrentCheckedPosition() {
		// The key set is a live view of the current map, so it tracks later changes until
		// clearMusicSelection swaps in a new map; after that, a set fetched earlier no longer
		// changes.
		return musicSelection.keySet();
	}

	public void removeMusicSelection(int position) {
		musicSelection.remove(position);
		notifyDataSetChanged();
	}

	public void clearMusicSelection() {
		// A fresh map replaces the old one, so sets handed out earlier keep their old contents.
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
		RowItem rowItem = getItem(position);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// New views are inflated once and their child views cached in a ViewHolder tag; recycled
		// views reuse that holder instead of searching the layout again.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row, null);
			holder = new ViewHolder();

			holder.txtDetail = (TextView) convertView
					.findViewById(R.id.detailRight);

			holder.txtDesc = (TextView) convertView.findViewById(R.id.detail);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.rowtext);
			holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String theme = getPreferences.getString("theme", "1");

		// Any theme value other than "1" gets the card background and black text; the default "1"
		// uses a transparent background.
		if (!theme.contentEquals("1")) {
			convertView.setBackgroundResource(R.layout.bg_card);
			holder.txtTitle.setTextColor(Color.parseColor("#000000"));
			holder.txtDesc.setTextColor(Color.parseColor("#000000"));
			holder.txtDetail.setTextColor(Color.parseColor("#000000"));
		} else {
			// The background is reset every time because a recycled view may still carry the
			// selection shading from another position.
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		// This check runs after the theme background is set, so selection shading overrides it.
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

		// A sizeList of "1", "2" or "3" gives title/detail sizes of 14/10, 16/12 or 17/13 sp, with
		// "2" as the default; any other value leaves the sizes unchanged.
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
