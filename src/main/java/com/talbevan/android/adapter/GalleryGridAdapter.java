/*
 * Fills a grid with gallery items, each showing a title and an image. The images come from an
 * ImageLoader built with the fixed value from getResizeScaling. getView inflates a new
 * gallery_item view on every call and reads items from the list given to the constructor.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Gallery;
import com.talbevan.android.utility.imageloader.ImageLoader;

import java.util.ArrayList;

public class GalleryGridAdapter extends ArrayAdapter<Gallery> {
	private ArrayList<Gallery> gallerys;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public GalleryGridAdapter(Context context, int textViewResourceId,ArrayList<Gallery> gallerys) {
		super(context, textViewResourceId, gallerys);
		this.gallerys = gallerys;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(context,getResizeScaling());
	}
	
	/**
	 * A fixed value passed to the ImageLoader constructor; ImageLoader defines how it is used.
	 */
	private int getResizeScaling() {
		return 4;
	}

	public Gallery getItem(int position) {
		return gallerys.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Gallery gallery = gallerys.get(position);

		View vi = inflater.inflate(R.layout.gallery_item, null);
		ImageView pic = (ImageView) vi.findViewById(R.id.gallery_image);
		TextView title = (TextView) vi.findViewById(R.id.gallery_title);

		title.setText(gallery.getTitolo());

		// A null or empty URL skips loading and leaves the ImageView as inflated. Other URLs are
		// passed unchanged, with no base prefix.
		if ( gallery.getUrlImg()!= null && !gallery.getUrlImg().equalsIgnoreCase("")) 
				imageLoader.DisplayImage(gallery.getUrlImg(), pic);		

		return vi;
	}
}
