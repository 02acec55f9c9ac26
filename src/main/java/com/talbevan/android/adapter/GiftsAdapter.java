/*
 * Lists gifts with their image, description, point cost and, when set, an expiry date. A "get it"
 * marker shows only if the gift costs no more than the card score given to the constructor. Rows
 * are inflated anew on every getView call and items are read from the constructor's list.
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
import com.talbevan.android.db.pojo.Gift;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

public class GiftsAdapter extends ArrayAdapter<Gift> {
	private Context context;
	private ArrayList<Gift> gifts;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private int cardScore;

	public GiftsAdapter(Context context, int row, ArrayList<Gift> items, int cardScore) {
		super(context, row, items);
		this.gifts = items;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context);
		this.cardScore = cardScore;
	}

	public Gift getItem(int position) {
		return gifts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = inflater.inflate(R.layout.gift_item, null);
		ImageView pic = (ImageView) vi.findViewById(R.id.avatar);
		TextView descr = (TextView) vi.findViewById(R.id.descr);
		TextView points = (TextView) vi.findViewById(R.id.points);
		TextView getit = (TextView) vi.findViewById(R.id.getit);
		TextView expirationDate =(TextView) vi.findViewById(R.id.expirationDate);

		Gift gift = gifts.get(position);       		

		// A URL containing "http" loads directly, and anything else is appended to the appURL
		// resource.
		if ( gift.getGiftImgUrl() != null && !gift.getGiftImgUrl().equalsIgnoreCase("") && gift.getGiftImgUrl().contains("http"))
			imageLoader.DisplayImage(gift.getGiftImgUrl(), pic);
		else
			imageLoader.DisplayImage(context.getString(R.string.appURL)+gift.getGiftImgUrl(), pic);

		descr.setText(gift.getDescr());


		// A cost of zero or less shows empty text; otherwise the text is the points label, a space
		// and the number.
		points.setText(gift.getPoints()>0?context.getString(R.string.points)+" "+gift.getPoints():"");

		// The comparison is inclusive: with cardScore 100, a gift costing exactly 100 points still
		// shows getit.
		if(gift.getPoints() <= cardScore)	
			getit.setVisibility(View.VISIBLE);

		else	
			getit.setVisibility(View.GONE);
		
		// Zero means no expiry. Any other value is read as epoch milliseconds for the Date, and
		// otherwise the view keeps its layout visibility.
		if(gift.getExpirationDate()!=0)
		{
			expirationDate.setText(context.getString(R.string.expiredFrom)+" "+EvletoMGR.dateForCard(new Date(gift.getExpirationDate())));
			expirationDate.setVisibility(View.VISIBLE);
		}

		return vi;
	}
}
