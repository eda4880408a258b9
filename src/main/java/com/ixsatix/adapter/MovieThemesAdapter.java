/*
 * Lists movie themes, each row showing a name and a downloaded thumbnail, and highlights the row
 * whose position equals selectedItemNumber. Setting the themes or the selected position redraws
 * the list. Until themes are set, the adapter reports one row, which gets only its highlight state
 * and no content.
 */
package com.ixsatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.model.HCMovieFilter;
import com.ixsatix.utilities.CustomBaseAdapter;
import com.ixsatix.utilities.ImageLoader;

import java.util.ArrayList;

public class MovieThemesAdapter extends CustomBaseAdapter {

	private LayoutInflater inflater;
	
	private ArrayList<HCMovieFilter> themes;
	private ImageLoader serverThumbsLoader;
	/**
	 * A row position, not a theme ID. It defaults to 0, so the first row starts highlighted.
	 */
	private int selectedItemNumber = 0;
	
	public MovieThemesAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		serverThumbsLoader = new ImageLoader();
	}
	
	public ArrayList<HCMovieFilter> getThemes() {
		return themes;
	}
	
	public void setThemes(ArrayList<HCMovieFilter> themes) {
		this.themes = themes;
		notifyDataSetChanged();
	}

	public int getSelectedItemNumber() {
		return selectedItemNumber;
	}

	public void setSelectedItemNumber(int selectedItemNumber) {
		this.selectedItemNumber = selectedItemNumber;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Reports one placeholder row while themes is null.
		return themes != null ? themes.size() : 1;
	}

	@Override
	public Object getItem(int item) {
		// Null for the placeholder row or for any position past the end.
		return themes != null && themes.size() > item ? themes.get(item) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// This can be null for the placeholder row.
		HCMovieFilter curTheme = (HCMovieFilter) getItem(position);

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.movie_themes_list_item, null);
			
			holder.imgThumb = (ImageView) convertView.findViewById(R.id.img_movie_themes_thumb);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_movie_themes_name);
			holder.highlighting = convertView.findViewById(R.id.lt_movie_themes_highlighting);
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Set on every bind, because a recycled row keeps its old visibility. With
		// selectedItemNumber 2, only position 2 shows the highlight.
		if (selectedItemNumber == position) {
			holder.highlighting.setVisibility(View.VISIBLE);
		} else {
			holder.highlighting.setVisibility(View.GONE);
		}

		// With no theme, a recycled row keeps its previous name and thumbnail.
		if (curTheme != null) {
			holder.imgThumb.setTag(curTheme);
			holder.txtName.setText(curTheme.getDisplayName());
			serverThumbsLoader.downloadImage(curTheme.getThumbURL(), holder.imgThumb);
		}

		return convertView;
	}
	
	private static class ViewHolder {
		public ImageView imgThumb;
		public TextView txtName;
		public View highlighting;
	}
}
