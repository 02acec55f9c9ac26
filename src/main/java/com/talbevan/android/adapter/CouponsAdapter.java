/*
 * Binds a list of coupons to list rows. Each getView call inflates a new coupon_item row and loads
 * the coupon image through an ImageLoader. It then shows or hides the expiry fields and labels the
 * row from the coupon's status code. The adapter keeps the same list it hands to ArrayAdapter, so
 * getItem and getView read the items the superclass holds.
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
import com.talbevan.android.db.pojo.Coupon;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;

import java.util.ArrayList;

public class CouponsAdapter extends ArrayAdapter<Coupon> {
	private Context context;
	private ArrayList<Coupon> coupons;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public CouponsAdapter(Context context, int row, ArrayList<Coupon> items) {
		super(context, row, items);
		this.coupons = items;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context);
	}

	public Coupon getItem(int position) {
		return coupons.get(position);
	}

	/**
	 * The id is only the position, so a given coupon's id changes if it moves in the list.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and every row is inflated anew, so the status backgrounds set
		// below never carry over from another coupon.
		View vi = inflater.inflate(R.layout.coupon_item, null);
		ImageView pic = (ImageView) vi.findViewById(R.id.avatar);
		TextView spendit = (TextView) vi.findViewById(R.id.spendit);
		TextView expire = (TextView) vi.findViewById(R.id.expire);
		TextView expirelbl= (TextView) vi.findViewById(R.id.expirelbl);

		Coupon coupon = coupons.get(position);       		

		// A URL containing "http" is used as is. Any other value is appended to the appURL string
		// resource, so a relative path such as "img/c1.png" becomes appURL followed by
		// "img/c1.png".
		if ( coupon.getCouponImgUrl() != null && !coupon.getCouponImgUrl().equalsIgnoreCase("") && coupon.getCouponImgUrl().contains("http"))
			imageLoader.DisplayImage(coupon.getCouponImgUrl(), pic);
		else
			imageLoader.DisplayImage(context.getString(R.string.appURL)+coupon.getCouponImgUrl(), pic);

		// An expiry of zero means no expiry, and both the label and the value are removed from the
		// layout with GONE rather than left blank.
		if(coupon.getExpire() != 0)
		{
			expirelbl.setVisibility(View.VISIBLE);
			expire.setVisibility(View.VISIBLE);
			expire.setText(EvletoMGR.dateFormatterFidelity(coupon.getExpire()));
		}
		else
		{
			expirelbl.setVisibility(View.GONE);
			expire.setVisibility(View.GONE);
		}
			
		// Status 0 keeps the layout's default background, 1 and 2 switch to red or blue bordered
		// backgrounds, and any other code leaves the spendit text as inflated.
		if(coupon.getStatus() == 0)
			spendit.setText(context.getString(R.string.valid));
		else if(coupon.getStatus() == 1)
		{
			spendit.setText(context.getString(R.string.spent));
			spendit.setBackgroundResource(R.drawable.border_one_no_radius_red);
		}
		else if(coupon.getStatus() == 2)
		{
			spendit.setText(context.getString(R.string.sending));
			spendit.setBackgroundResource(R.drawable.border_one_no_radius_blue);
		}

		
		return vi;
	}
}
