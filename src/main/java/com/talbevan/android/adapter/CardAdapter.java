/*
 * Renders cards as list rows, each with an image and an optional expiration date. A card whose
 * status is not 1 also gets a dimmed image and a status label. getView inflates a fresh row per
 * call and reads the card at that position from the list shared with the superclass.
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
import com.talbevan.android.db.pojo.Card;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

public class CardAdapter extends ArrayAdapter<Card> {
	private Context context;
	private ArrayList<Card> cards;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public CardAdapter(Context context, int textViewResourceId, ArrayList<Card> objects) {
		super(context, textViewResourceId, objects);
		cards = objects;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context);
	}

	@Override
	public Card getItem(int position) {
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = inflater.inflate(R.layout.card_item, null);
		ImageView pic = (ImageView) vi.findViewById(R.id.avatar);
		ImageView arrow = (ImageView) vi.findViewById(R.id.arrow);
		TextView label = (TextView) vi.findViewById(R.id.stateMsg);
		TextView expiredFrom = (TextView) vi.findViewById(R.id.expirationDate);

		Card card = cards.get(position);
		// A non-empty URL containing "http" is used as is. Anything else is prefixed with the
		// appURL string, so "img/c.png" becomes appURL followed by "img/c.png".
		if (card.getCardImgUrl() != null && !card.getCardImgUrl().equalsIgnoreCase("")
				&& card.getCardImgUrl().contains("http")) {
			imageLoader.DisplayImage(card.getCardImgUrl(), pic);
		} else {
			imageLoader.DisplayImage(context.getString(R.string.appURL) + card.getCardImgUrl(), pic);
		}

		if (card.getStatus() != 1) {
			// This int overload takes 0 to 255, so 40 leaves the image mostly transparent.
			pic.setAlpha(40);

			// Status 0 or 4 shows cardExpired when an expiration date is set and already past, and
			// regMsg otherwise. Status 2 shows cardValidation. Any other status other than 1 keeps
			// cardEnabled.
			int resText = R.string.cardEnabled;
			if (card.getStatus() == 0 || card.getStatus() == 4) {
				// An expiration of 0 means no date, so such a card never counts as expired.
				if (card.getExpirationDate() != 0 && (card.getExpirationDate() <= new Date().getTime())) {
					resText = R.string.cardExpired;
				} else {
					resText = R.string.regMsg;
				}
			} else if (card.getStatus() == 2) {
				resText = R.string.cardValidation;
			}
			label.setText(resText);
			label.setVisibility(View.VISIBLE);
		}
		// The date line appears only when an expiration is set, using the same 0-means-none rule.
		if (card.getExpirationDate() != 0) {
			expiredFrom.setText(context.getString(R.string.expiredFrom) + " "
					+ EvletoMGR.dateForCard(new Date(card.getExpirationDate())));
			expiredFrom.setVisibility(View.VISIBLE);
		}
		// The row arrow is hidden when the isTablet boolean resource is true.
		if (context.getResources().getBoolean(R.bool.isTablet)) {
			arrow.setVisibility(View.GONE);
		}
		return vi;
	}
}
